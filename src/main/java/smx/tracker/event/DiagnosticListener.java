package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for diagnostics reported by the tracker.
 */
public interface DiagnosticListener extends EventListener {
	/**
	 * Receives each DiagnosticEvent; getDiagnostic gives the reported diagnostic.
	 */
	void diagnosticReported(DiagnosticEvent e);
}
