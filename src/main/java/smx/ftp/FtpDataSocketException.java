/*
 * Subclass of FtpException with no fields; a catch can match it only by its class.
 */
package smx.ftp;

public class FtpDataSocketException extends FtpException {
    public FtpDataSocketException() {
    }
}
