package smx.ftp;

public class FtpIOException extends FtpException {
	/**
	 * The server's reply code, or -1 when the failure carried none.
	 */
	private int errorCode = -1;

    public FtpIOException() {
    }

    public FtpIOException(int replyCode) {
    	errorCode = replyCode;
    }

    /**
     * Returns -1 when the exception was built without a reply code.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
