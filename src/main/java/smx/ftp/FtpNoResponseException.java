/*
 * Holds no message or code; only its class distinguishes it from other FtpExceptions.
 */
package smx.ftp;

public class FtpNoResponseException extends FtpException {
    public FtpNoResponseException() {
    }
}
