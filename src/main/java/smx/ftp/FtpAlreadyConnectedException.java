/*
 * Subclass of FtpException without state; it can only be thrown empty, with no message.
 */
package smx.ftp;

public class FtpAlreadyConnectedException extends FtpException {
    public FtpAlreadyConnectedException() {
    }
}
