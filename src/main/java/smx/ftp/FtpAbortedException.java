/*
 * Adds no fields or message to FtpException, so callers can tell it apart only by its type.
 */
package smx.ftp;

public class FtpAbortedException extends FtpException {
    public FtpAbortedException() {
    }
}
