package smx.tracker.event;

import java.util.EventListener;

/**
 * Callback for the end of a command.
 */
public interface CommandCompleteListener extends EventListener {
	/**
	 * Receives each CommandCompleteEvent, whether the command succeeded or failed.
	 */
	void commandComplete(CommandCompleteEvent e);
}
