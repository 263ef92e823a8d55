package smx.tracker;

import java.util.StringTokenizer;

/**
 * Base class of the errors thrown by the tracker API.
 *
 * A <code>TrackerException</code> is thrown when an exceptional operation occurs. The
 * exception also provides a translated textual description of the error that occurred.
 *
 */
public class TrackerException extends Exception{
	
	//Contains the localized text message for the exception
	private String description = Tracker.res.getString("FARO_Trk_Exp");
	
    /**
     * Construct an exception object with the default description
     **/
    public TrackerException() {
	}
	
	/**
	 * Construct an exception object with the provided description
	 * @param description the textual description of the error
	 **/
	public TrackerException(String description) {

		//create the object and set the member variable
		super(description);
		// Replaces the default localized description set by the field initializer.
		this.description = description;
	}

	/**
	 * get the exception number associated with this exception
	 * @return an integer value for the exception number
	 */ 
	public int getCode() {

		//determine the current class name
		String currentClass = "";
		// Uses the runtime class, so each subclass gets its own code.
		String qualifiedClass = getClass().getName();
		StringTokenizer token = new StringTokenizer(qualifiedClass,".");
		int numberOfTokens = token.countTokens();

		// Keeps only the last dot-separated part, the simple class name.
		for (int i = 0; i < numberOfTokens; i++) {
			currentClass = token.nextToken();
			}
		// The code is the hash of the simple name, so classes with the same simple name in
		// different packages share a code.
		return currentClass.hashCode();
	}
	
	/**
	 * get the exception description text associated with this exception
	 * @return a String object for the detailed description of the exception
	 */ 
	public String getText() {
		return description;
	}
}
