package smx.ftp;

/**
 * FTPVersionInfo is a utility class which provides version information: It
 * stores major and minor version number of the FTP client, along with a
 * specialVersionString. All of these are stored on the class level.
 */
public class FTPVersionInfo
{
    /**
     * The FTPClient's major version number.
     */
    public static final int MAJOR_VERSION_NUMBER  = 2;
    /**
     * The FTPClient's minor version number.
     */
    public static final int MINOR_VERSION_NUMBER = 1;
    /**
     * The FTPClient's minor minor version number.
     */
    public static final int MINOR_MINOR_VERSION_NUMBER = 0;
    /**
     * The FTPClient's build version number.
     */
    public static final int BUILD_VERSION_NUMBER = 1;
    /**
     * Special FTPClient version String.
     */
    public static final String SPECIAL_VERSION_STRING = "V";

}
