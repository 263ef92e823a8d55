/*
 * Carries no detail beyond its type; its only constructor takes no arguments.
 */
package smx.ftp;

public class FtpBusyException extends FtpException {
    public FtpBusyException() {
    }
}
