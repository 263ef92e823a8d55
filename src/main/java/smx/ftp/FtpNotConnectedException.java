/*
 * Stateless FtpException subclass whose single constructor takes no arguments and sets nothing.
 */
package smx.ftp;

public class FtpNotConnectedException extends FtpException {
    public FtpNotConnectedException() {
    }
}
