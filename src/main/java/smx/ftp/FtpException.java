package smx.ftp;

//!!! Pretty naive implementation.
//    probably better to pass in a more appropriately formatted
//    message to the superclass.


public class FtpException extends java.lang.Exception {	
	/**
	 * Defaults to an empty message when the no-argument constructor is used.
	 */
	String msg="";
	
    public FtpException() {
    }
    
    public FtpException(String errorMessage) {
    	msg = errorMessage;
    }

    public String getText() {
        return msg;
    }
}
