/*
 * Adds nothing to FtpException beyond a distinct type for catch clauses to match.
 */
package smx.ftp;

public class FtpProtocolException extends FtpException {
    public FtpProtocolException() {
    }
}
