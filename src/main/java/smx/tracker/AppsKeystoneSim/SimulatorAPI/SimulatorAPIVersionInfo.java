/*
 * Turns a version tag into a "major.minor.minorminor.build suffix" string, computed once by the
 * static initializer and then served unchanged by getVersionInfo. The parser keeps only the text
 * after the last underscore and reads a letter prefix as the suffix. It then reads up to four
 * dot-separated integers. Any parse failure is swallowed, so the result is always well formed,
 * with zeros for the fields it did not reach.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

import java.util.StringTokenizer;

public class SimulatorAPIVersionInfo {

    // Version placeholder string
    private final static String versionString      = "%R%";

    /**
     * Substituted only when a fourth field exists but is not an integer; for example "1.2.3.rc"
     * yields "1.2.3.9999 ".
     */
    public final static int DUMMY_BUILD_VERSION_NUMBER  = 9999;

    /**
     * Overwritten by the static initializer below, so callers never see this initial value.
     */
    private static String version = "0.0.0.0";
    static {
        version = createVersionInformation(versionString);
    }

    public static String getVersionInfo() { return version; }

    public static String createVersionInformation(String versionString)
    {
        int MAJOR_VERSION_NUMBER      = 0;
        int MINOR_VERSION_NUMBER      = 0;
        int MINOR_MINOR_VERSION_NUMBER= 0;
        int BUILD_VERSION_NUMBER      = 0;
        String SPECIAL_VERSION_STRING = "";

        try {

            // extract the substring after the last _
            if (versionString.indexOf('_') != -1)
                versionString = versionString.substring(versionString.lastIndexOf('_') + 1);

            versionString = versionString.toLowerCase();

            // Only the first character picks the suffix; a digit or any unlisted letter leaves it
            // empty.
            switch (versionString.charAt(0)) {
                case 'a': SPECIAL_VERSION_STRING = "A"; break;
                case 'b': SPECIAL_VERSION_STRING = "B"; break;
                case 'x': SPECIAL_VERSION_STRING = "Development"; break;
                default : SPECIAL_VERSION_STRING = ""; break;
            }

            // remove the leading non-digit character
            String tmp = versionString;
            // Exactly one leading character is dropped, and only when it is not a digit; "xx1.2"
            // keeps "x1.2", whose first field then fails to parse.
            try {
                Integer.parseInt(versionString.substring(0, 1));
            } catch (NumberFormatException e) {
                tmp = versionString.substring(1);
            }
            // Any fields beyond the fourth are ignored.
            StringTokenizer tokens = new StringTokenizer(tmp, ".");
            if (tokens.hasMoreTokens()) MAJOR_VERSION_NUMBER = Integer.parseInt(tokens.nextToken());
            if (tokens.hasMoreTokens()) MINOR_VERSION_NUMBER = Integer.parseInt(tokens.nextToken());
            if (tokens.hasMoreTokens()) MINOR_MINOR_VERSION_NUMBER = Integer.parseInt(tokens.nextToken());
            if (tokens.hasMoreTokens()) {
                try {
                    BUILD_VERSION_NUMBER   = Integer.parseInt(tokens.nextToken());

              }
              // an unparsable build number falls back to the dummy build number
              catch(Exception exp) {

                  BUILD_VERSION_NUMBER = DUMMY_BUILD_VERSION_NUMBER;
              }
            }
        } catch (Exception ex) {
            // ignore it
        }

        return new String(MAJOR_VERSION_NUMBER + "." +
                          MINOR_VERSION_NUMBER + "." +
                          MINOR_MINOR_VERSION_NUMBER + "." +
                          BUILD_VERSION_NUMBER + " " +
                          SPECIAL_VERSION_STRING);

    }
}
