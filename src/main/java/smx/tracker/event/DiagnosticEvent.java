package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Diagnostic;

/**
 * Event carrying a diagnostic reported by the tracker.
 */
public class DiagnosticEvent extends EventObject {
	private final Diagnostic diagnostic;

	public DiagnosticEvent(Object source, Diagnostic diagnostic) {
		// EventObject throws IllegalArgumentException if source is null.
		super(source);
		this.diagnostic = diagnostic;
	}

	public Diagnostic getDiagnostic() { return diagnostic; }
}
