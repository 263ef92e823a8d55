package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.JFrame;

import smx.ftp.Ftp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;

/**
 * Implements the TrackerInterface and communicates via FTP with a tracker.
 */
public class TrackerKeystone implements TrackerInterface
{
/**
 * Contains manifest constants representing the bits of a status message
 * element.
 */
    public static class StatusBits
    {
/** Data is in error. */
        public static final int DATA_ERROR = 0x0001;

/** Data is inaccurate. */
        public static final int DATA_INACCURATE = 0x0002;

/** Hardware error. */
        public static final int DATA_HARDWARE_ERROR = 0x0004;

/** Hardware is inaccurate. */
        public static final int DATA_HARDWARE_INACCURATE = 0x0008;

/** Data is not compensated. */
        public static final int DATA_NOT_COMPENSATED = 0x0010;

/** Data is not initialized. */
        public static final int DATA_NOT_INITIALIZED = 0x0020;

/** Manual input is being used in place of hardware. */
        public static final int DATA_MANUAL = 0x0040;

/** Data is disabled. */
        public static final int DATA_DISABLED = 0x0080;

/** Default value being used. */
        public static final int DATA_DEFAULT = 0x0100;

/** Supporting data is inaccurate. */
        public static final int DATA_SUPPORTING_DATA_INACCURATE = 0x0200;

/** Supporting data error. */
        public static final int DATA_SUPPORTING_DATA_ERROR = 0x0400;

/** Adaptive sampling invalid. */
        public static final int DATA_ADAPTIVE_SAMPLING_INVALID = 0x1000;
    }

/** Used internally to specify types of measure values. */
    private static final int UNSIGNED8 = 1;

/** Used internally to specify types of measure values. */
    private static final int UNSIGNED16 = 2;

/** Used internally to specify types of measure values. */
    private static final int UNSIGNED32 = 3;

/** Used internally to specify types of measure values. */
    private static final int DOUBLE = 4;

/** Manifest constant for standard access. */
    private static final int ACCESS_STANDARD = 0;

/** Manifest constant for administrator access. */
    private static final int ACCESS_ADMIN = 1;

/** Manifest constant for factory access. */
    private static final int ACCESS_FACTORY = 2;

/**
 * Index of the jar file names that are read from the tracker.
 * @see #readFile(String, String)
 */
    private static final int JAR_FROM_TRACKER = 0;
/**
 * Index of the jar file names that are read from the local disk.
 * @see #readFile(String, String)
 */
    private static final int JAR_FROM_LOCAL = 1;

/**
 * Contains manifest constants representing the possible states of input
 * selection.
 */
    public static class InputSelect
    {
/** Input is not selected. */
        public static final int NO_SELECTION = 0;

/** Hardware input is selected. */
        public static final int HARDWARE_INPUT = 1;

/** Manual input is selected. */
        public static final int MANUAL_INPUT = 2;
    }

/**
 * Contains manifest constants representing the possible states of alarm
 * selection.
 */
    public static class AlarmSelect
    {
/** No alarm type. */
        public static final int NONE = 0;

/** Deviation alarm. */
        public static final int DEVIATION = 1;

/** High alarm. */
        public static final int HIGH = 2;

/** Low alarm. */
        public static final int LOW = 3;
    }

/** Manifest constants for the point beam state. */
    public static class PointBeamState
    {
/** The point beam is off. */
        public static final int OFF = 0;

/** The point beam is on. */
        public static final int ON = 2;

/** The point beam had an error. */
        public static final int ERROR = 4;
    }

/** Manifest constants for the tracker control state. */
    public static class ControlState
    {
/** The control is off. */
        public static final int OFF = 0;

/** The control is on and unlocked. */
        public static final int ON_UNLOCKED = 1;

/** The control is on and locked. */
        public static final int ON_LOCKED = 2;

/** The control is in manual mode. */
        public static final int MANUAL = 3;

/** The control has had an error. */
        public static final int ERROR = 4;
    }

/**
 * Manifest constants representing the tracker's orientation.
 */
    public static class TrackerOrientation
    {
/** z is up. */
        public static final int Z_UP = 0;

/** z is down. */
        public static final int Z_DOWN = 1;

/** y is up. */
        public static final int Y_UP = 2;

/** y is down. */
        public static final int Y_DOWN = 3;

/** x is down. */
        public static final int X_DOWN = 4;

/** x is up. */
        public static final int X_UP = 5;
    }

/**
 * Manifest constants for the stability of the internal temperature.
 */
    public static class InternalTemperatureStability
    {
/** The internal temperature is not stable. */
        public static final int NOT_STABLE = 0;

/** The internal temperature is stable. */
        public static final int STABLE = 1;

/** Cannot determine the internal temperature stability. */
        public static final int CANNOT_DETERMINE_STABILITY = 2;
    }

/** Manifest constants for the motor state. */
    public static class MotorState
    {
        /**
         * Values of servo.motor_state.current. Only ON and OFF can count as initialized.
         */
        public static final int OFF = 0;
        public static final int ON = 1;
        public static final int FULL_MANUAL_CONTROL = 2;
        public static final int TORQUE_MANUAL_CONTROL = 3;
        public static final int FAILED = 4;
        public static final int NEVER_INITIALIZED = 5;
        public static final int FULL_MANUAL_FAILED = 6;
        public static final int FULL_MANUAL_NEVER_INITIALIZED = 7;
        public static final int INITIALIZING = 8;
    }

    /**
     * Values of servo.tracking_mode, where ON is 0 and OFF is 1.
     */
    public static class TrackingMode
    {
        public static final int ON = 0;
        public static final int OFF = 1;
    }

    /**
     * Values of system.orientation, read by backsightOrientation().
     */
    public static class FBSightMode
    {
        public static final int FRONTSIGHT = 0;
        public static final int BACKSIGHT = 1;
    }

    /**
     * Codes of target.type, decoded by constructTargetType.
     */
    public static class TypeOfTarget
    {
        public static final int SMR_3_2 = 0;
        public static final int MIRROR = 1;
        public static final int SMR_1_2 = 2;
        public static final int SMR_7_8 = 3;
        public static final int SMR_USER = 4;
        public static final int SMR_3_2_WINDOWED = 5;
        public static final int SMR_7_8_WINDOWED = 6;
    }

    /**
     * Codes of system.distance_mode, decoded by constructDistanceMode.
     */
    public static class DistanceMeasureMode
    {
        public static final int USER_SPECIFIED = 0;
        public static final int IFM_ONLY = 1;
        public static final int IFM_SET_BY_ADM = 2;
        public static final int ADM_ONLY = 3;
    }

/**
 * Contains manifest constants for target states.
 */
    public static class TargetState
    {
/** There is no target present. */
        public static final int NO_TARGET = 0;

/** There is a target present, but there is a very marginal reflection. */
        public static final int MARGINAL_TARGET = 1;

/** A target is present. */
        public static final int TARGET_PRESENT = 2;
    }

    /**
     * Codes of weather.device.temperature.ext<n>.type.
     */
    public static class TempSensorType
    {
        public static final int NONE = 0;
        public static final int AIR = 1;
        public static final int MATERIAL = 2;
    }

/** Manifest constants for the ADM state. */
    public static class ADMState
    {
        public static final int FINE = 0;
        public static final int COARSE = 1;
        public static final int FORCED_FINE = 2;
        public static final int FORCED_COARSE = 3;
        public static final int ERROR = 4;
    }

/** Sample rate per second for measurements, both points and quick-measure. */
    private final static int TRACKER_SAMPLES_PER_SECOND = 1024;

    /**
     * Exit codes kept in AppRec.
     */
    public static class ApplicationExitCode
    {
               public static final int CLOSED = 0;
                public static final int CANCELLED = 1;
               public static final int RUNNING = 2;
        public static final int NEVER_RUN = 3;
               public static final int UNSUPPORTED = 4;
    }

    /**
     * Result codes of the system.*.result.value tags. Unknown values are reported like
     * RECOMMANDATION.
     */
    public static class ApplicationResultCode
    {
        public static final int PASS = 0;
        public static final int FAIL = 1;
        public static final int RECOMMANDATION = 2;
    }

    public static class TRACKER_TYPE
    {
        public static final int IFM = 0x01;
        public static final int ADM = 0x02;
        public static final int NO_FINE_LEVEL = 0x04;
public static final int ADVANTAGE = 0x08;
public static final int X = 0x010;
public static final int CAMERA = 0x020;
public static final int FORCE_V3 = 0x040;
    }

/** Manifest constants representing the various ADM alignment types. */
public static class ADM_ALIGNMENT
    {
    /**
     * Values of system.adm_alignment.value; COLINEAR enables ADM-only mode.
     */
    public static final int PEAK = 0;
    public static final int COLINEAR = 1;
    }

    public static class AlarmOutput
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

/** Manifest constants for the state of azimuth post thermal compensation. */
    public static class AzPostThermalCompState
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

/** Manifest constants for the state of adaptive gain control. */
    public static class AutoGainAdjustState
    {
/** Adaptive gain control is disabled. */
        public static final int DISABLE = 0;

/** Adaptive gain control is enabled. */
        public static final int ENABLE = 1;
    }

/** Manifest constants for the state of payload thermal compensation. */
    public static class PayloadThermalCompState
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    /** Manifest constants for the smart warm up scheduler state. */
    public static class SMART_WARMUP_STATE
    {
        public static final int DEFAULT = 0;
        public static final int IN_PROGRESS = 1;
        public static final int DONE = 2;
        public static final int TERMINATE = 3;
        public static final int ERROR = 4;
    }

    /** Manifest constants for the smart warm up firmware control option. */
    public static class SmartWarmUpState
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

/** Manifest constants for the state of on-tracker target thermal compensation. */
    public static class OnTrackerTargetThermalCompState
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

/** Manifest constants for the state of ADM autoadjust. */
    public static class ADMAutoAdjustState
    {
/** ADM autoadjust is disabled. */
        public static final int DISABLE = 0;

/** ADM autoadjust is enabled. */
        public static final int ENABLE = 1;
    }

/** Manifest constants for the state of ADM velocity compensation. */
    public static class ADMVelocityCompState
    {
/** ADM velocity compensation is disabled. */
        public static final int DISABLE = 0;

/** ADM velocity compensation is enabled. */
        public static final int ENABLE = 1;
    }

/** Manifest constants for the state of Encoder improve. */
    public static class EncoderImproveState
    {
/** Encoder Improvement is disabled. */
        public static final int DISABLE = 0;

/** Encoder Improvement is enabled. */
        public static final int ENABLE = 1;
    }

/** Maps firmware diagnostic codes to diagnostic types. */
    private final static int[] diagMap = {0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8};

/** Maps firmware change codes to change types. */
    private final static int[] changeMap = {0, 2, 1, 4, 3};

/** Maps firmware status codes to status types. */
    private final static int[] statusMap = {0, 1, 2, 21, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 18, 16,
        17, 19, 20, 0, 22, 23, 24};

/**
 * The buffer size to use when transferring a file via the FTP connection.
 */
    private static final int FILE_XFER_BUFFER_SIZE = 1200;

    /** The minimum value to use for a possibly unknown timeout. */
    private final static int TRACKER_COMMAND_MIN_TIME_OUT = 15000;

    /**
     * Maximum value to set for altimeter air pressure. */
    private final static double MAX_AIR_PRESSURE_VALUE = 900.0;

    /**
     * Minimum value to set for altimeter air pressure. */
    private final static double MIN_AIR_PRESSURE_VALUE = 225.0;

    /**
     * Maximum value to set for air temperature. */
    private final static double MAX_AIR_TEMP_VALUE = 60;

    /**
     * Minimum value to set for air temperature. */
    private final static double MIN_AIR_TEMP_VALUE = -20;

    /**
     * Maximum value to set for humidity. */
    private final static double MAX_HUMIDITY_VALUE = 100.0;

    /**
     * Minimum value to set for humidity. */
    private final static double MIN_HUMIDITY_VALUE = 0.0;

    /**
     * The amount of time in milliseconds to sleep before sending the &quot;savecfg&quot; command.
     */
    private final static int SAVE_CFG_SLEEP_TIME = 10000;

    /**
 * Keeps track of the communication status with the tracker.
 */
    private Ftp ftpClient = null;
/**
 * Application records from capability.dat and Apps.txt. Null until the first connect() fills it.
 */
private LinkedList maintainApp = null;
    /**
     * Directory holding tracker.jar, set by loadLocalApp. Local jar paths are joined to it.
     */
    private String fileDirectory = "";
    private int[] measureTypeList = null;
    private boolean generalMeasureFlag = false;
    private boolean readInProgress = false;
    private Filter measureFilter = null;
    private int[] bkndMeasureTypeList = null;
    private boolean bkndReadInProgress = false;
    private boolean bkndGeneralMeasureFlag = false;
    private Filter bkndMeasureFilter = null;
    private int[] factoryBkndMeasureTypeList = null;
    private boolean factoryBkndReadInProgress = false;
    private boolean factoryBkndGeneralMeasureFlag = false;
    private Filter factoryBkndMeasureFilter = null;
    /**
     * True only while executeTrackerCommand has a command out. Read by abort() and
     * readyForCommand().
     */
    private boolean cmdInProgress = false;
    private String ipAddressToUse = null;
    private DatagramSocket dgSocket = null;
    private DatagramSocket bkndDgSocket = null;
    private DatagramSocket asyncSocket = null;
    private DatagramSocket factoryBkndDgSocket = null;
    private DatagramPacket packet = null;
    private DatagramPacket bkndPacket = null;
    private DatagramPacket asyncPacket = null;
    private DatagramPacket factoryBkndPacket = null;
    /**
     * Receive timeout for every datagram socket. A timeout only triggers a connection check in
     * receiveDgPacket.
     */
    private final int DATAGRAM_SOCKET_TIMEOUT = 5000;
    private byte[] buf = null;
    private byte[] bkndBuf = null;
    private byte[] asyncBuf = null;
    private byte[] factoryBkndBuf = null;
    private BufferedReader asyncInput = null;
    private boolean asyncReadInProgress = false;
    private boolean asyncReadInterrupted = false;
    /**
     * Set from the user name at connect. cleanupInterface resets it to STANDARD, but
     * factoryDisconnect does not.
     */
    private int accessLevel = ACCESS_STANDARD;
    private boolean isADMCapable = false;
    private boolean isLevelCapable = false;
    private boolean isIFMCapable = false;
    private boolean isADMOnlyCapable = false;
    private boolean isADMScanCapable = false;
    private boolean is_1_5_WindowedSMRTargetCapable = false;
    private boolean is_7_8_WindowedSMRTargetCapable = false;
    private boolean isResultReportCapable = false;
    // There is no explicit way to query this option; it is detected by checking whether the
    // corresponding tag is available.
    private boolean isAdaptiveFilterCapable = false;
    // hold tag Ids for point measures.
    private DataTag pointMeasurementTags[] = new DataTag[6];

    // Instance variables for description of ongoing measures
    private boolean measureInProgress = false;
    private boolean bkndMeasureInProgress = false;
    private boolean factoryBkndMeasureInProgress = false;

    // Save prior measurement configurations for reuse when possible.
    private MeasureCfg oldmeasureCfg = null; // A make of StartTrigger and ContinueTrigger
    private DataTag[] oldmeasureTags = null; // Points to measure
    private int[]  oldmeasureTypeList = null; // Types of measure points
    private MeasureCfg oldbkndMeasureCfg = null;
    private DataTag[] oldbkndMeasureTags = null;
    private int[]  oldbkndMeasureTypeList = null; // Types of measure points
    private MeasureCfg oldfactoryBkndMeasureCfg = null;
    private DataTag[] oldfactoryBkndMeasureTags = null;
    private int[]  oldfactoryBkndMeasureTypeList = null;
    private long MCUVersionNumber = 0;
    private JarClassLoader jarClassLoader = null;

    /**
     * Synchronized map from jar name to open JarFile, shared by all applications of this
     * connection and emptied by closeCachedJars.
     */
    private Map jarCache = Collections.synchronizedMap( new HashMap(500) );

    private boolean factoryConnect = false;

    /**
     * Starts false, so factoryConnect is refused until factoryDisconnect has been called once.
     */
    private boolean factoryDisconnect = false;

    private boolean JRE16 = false;

    // holds all temp filenames created for downloaded jars
    ArrayList tmpDownloadedJarsPath = new ArrayList(10);

    Random generator = new Random();

    public TrackerKeystone()
    {
        // The order and types must match localReadPointData. That method reads azimuth, status,
        // zenith, status, distance, status from each packet in exactly this sequence.
        pointMeasurementTags[0] = new DataTagDouble("target.corrected.azimuth.value");
        pointMeasurementTags[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
        pointMeasurementTags[2] = new DataTagDouble("target.corrected.zenith.value");
        pointMeasurementTags[3] = new DataTagUnsigned16("target.corrected.zenith.status");
        pointMeasurementTags[4] = new DataTagDouble("target.corrected.distance.value");
        pointMeasurementTags[5] = new DataTagUnsigned16("target.corrected.distance.status");
    }

/**
 * Class loader over the jar files of tracker applications. Jars are cached in jarCache by name and
 * shared by every application started through this loader, and classes are looked up in all cached
 * jars.
 */
private class JarClassLoader extends SecureClassLoader
{
    public JarClassLoader()
    {
    }

   /**
    * Downloads the application's jar files, either from the local disk (if fromLocal is true)
    * or from the tracker.
    * @param rec
    * @param fromLocal
    * @throws ClassNotFoundException
    * @throws TrackerException
    */
    private void downLoadJarFiles (AppRec rec, boolean fromLocal) throws ClassNotFoundException, TrackerException, FtpException {
        // Each application has two name lists. JAR_FROM_TRACKER holds names from capability.dat
        // and JAR_FROM_LOCAL holds "/apps/..." paths from Apps.txt. Either may be null when the
        // application is known from only one source.
        String tmpjarnames[] = null;
        if(fromLocal){ // load from local
            tmpjarnames = (String[])rec.jarFileName[JAR_FROM_LOCAL];
        }
        else {
            // load from tracker
            tmpjarnames = (String[]) rec.jarFileName[JAR_FROM_TRACKER];
            setIpAddress();
        }

        // A missing list throws ClassNotFoundException, which setAppName answers by trying the
        // other source.
        if (tmpjarnames == null) {
            System.err.println("tmpjarnames == null");
            throw new ClassNotFoundException(
                Tracker.res.getString("Cannot_Find_App_In_Firmware_Or_Local"));
        }

        int size = tmpjarnames.length;
        ArrayList tmpJarFileList = new ArrayList(10); // list of JarFile objects
        ArrayList tmpJarNamesList = new ArrayList(10); // list of jars names
        // load all the jar files into the JarFile class. Error if
        // cannot load.
        for (int i=0; i<size; i++) {
            // A jar already cached under the same name is reused without being fetched again,
            // whichever source it first came from.
            JarFile tmpJarFile = (JarFile) jarCache.get(tmpjarnames[i]);
            JarFile newjf = null;
            if(tmpJarFile == null) {
                // only download a jar that is not in the cache.
                JarURLConnection juc = null;
                try {
                    URL jarurl = null;
                    if (fromLocal) {
                        // Local names already begin with "/apps/", so fileDirectory plus the name
                        // is the jar path.
                        jarurl = new URL("jar:file:/" + fileDirectory + tmpjarnames[i] + "!/");
                    }
                    else { //from tracker
                        // find the temp directory.
                        String tmpdirpath = System.getProperty("java.io.tmpdir");
                        // Tracker jars are copied to a uniquely named file in the system temp
                        // directory and opened from there. The file is deleted by closeCachedJars.
                        String path = tmpdirpath+"\\"+generateJarName();
                        // download the file from the tracker's directory and save it in a
                        // temp directory
                        readFile(path, tmpjarnames[i]);
                        // build the URL
                        jarurl = new URL("jar", "", -1, "file:/"+ path+ "!/");
                        String tempJarFile = path;
                        // store the temp jar file name since we need delete it in disconnect.
                        tmpDownloadedJarsPath.add(tempJarFile);
                    }

                    // read and check to see if the jar files exist
                    juc = (JarURLConnection) jarurl.openConnection();
                    // URL caching is turned off; this class keeps its own cache of open JarFile
                    // objects instead.
                    juc.setUseCaches(false);
                    juc.connect();
                    newjf = juc.getJarFile();
                    // add to tmp list so we can add these to the jarCache
                    tmpJarNamesList.add(tmpjarnames[i]);
                    tmpJarFileList.add(newjf);
                }
                catch (Exception e) {
                    // A failure on any jar aborts the whole set with ClassNotFoundException naming
                    // that jar. Temp copies already downloaded stay listed for deletion.
                    System.err.println("jar downloading error for jar name : "+ tmpjarnames[i]+" " +
                                       "exception = "+e.toString()+" msg = "+ e.getMessage());
                    Tracker.formatter.applyPattern(Tracker.res.getString("Error_Downloading_Jar"));
                    throw new ClassNotFoundException(
                        Tracker.formatter.format(new Object[] { tmpjarnames[i] }));
                }
            }
        } // for
        // set the jars we are trying to use, the names array that corresponds to the jar or jars
        // we're using
        jarNamesToUse = tmpjarnames;

        // alright the jar files exist so now we need cache the jar file.
        for(int i=0; i< tmpJarNamesList.size(); i++){
            // The cache is filled only after every jar of the set has opened, so it never holds
            // part of a failed set.
            jarCache.put(tmpJarNamesList.get(i), tmpJarFileList.get(i));
         }

        int count =0;
        for (Iterator jfe = jarCache.values().iterator(); jfe.hasNext();){
            jfe.next();
            count++;
        }

    }

    /**
    * Sets the application whose jar or jars are to be used. The jars are first downloaded from
    * the source recorded for the application; if that fails, the other source is tried.
    *@param appName the application name
    */
    public void setAppName (String appName)
        throws ClassNotFoundException, TrackerException, FtpException
    {
        AppRec rec = findAppInfo(appName);

        if(rec == null) {
            throw new ClassNotFoundException(appName);
        }
        // find out if we downloading from Local or Tracker
       boolean fromLocal = rec.readFromLocal;
       // There is one fallback only. If the recorded source fails, the other source is tried once
       // and its failure propagates.
       try {
           // try downloading the jar files.
           downLoadJarFiles(rec, fromLocal);
       }
       catch(ClassNotFoundException e){
           // try again but this time the other source
           downLoadJarFiles(rec, !fromLocal);
       }
    }
    /**
     * Resources under smx/tracker/appskeystone/utility come from the first jar in use whose name
     * contains "utility"; all others come from the first jar whose name does not. Returns null
     * when no such jar is cached or on any error.
     */
    public URL getResource (String resourceName) {
        try {
            int which = 0;
            if(resourceName.startsWith("smx/tracker/appskeystone/utility"))
                which = 1;
            JarFile js = null;

            String jtouse[] = jarNamesToUse;
            int size = jtouse.length;

            for (int i=0; i < size; i++)
                {
                    if(which == 1) {
                        if(jtouse[i].indexOf("utility") != -1){
                            js = (JarFile) jarCache.get(jtouse[i]);
                            break;
                        }
                    }
                    else {
                        if(jtouse[i].indexOf("utility") == -1) {
                            js = (JarFile) jarCache.get(jtouse[i]);
                            break;
                        }
                    }
                }

            if (js == null) return null;
            // The URL is built from the JarFile's own path, so for tracker jars it points at the
            // temp copy.
            return new URL ("jar:file:/" + js.getName() + "!/" + resourceName);
        }
        catch (Exception e) {
            System.err.println("ex = "+e.getMessage()+"\ntostr = "+e.toString());
           return null;
        }
    }

   public InputStream getResourceAsStream (String name)
    {
        try {
            JarFile js = null;
            // Every cached jar is searched, not only those of the current application. Map
            // iteration order is unspecified, so when two jars hold the same entry, which one wins
            // is not fixed.
            for(Iterator i = jarCache.values().iterator(); i.hasNext();) {
                 js = (JarFile) i.next();
                 InputStream is = js.getInputStream(new ZipEntry(name));
                 if(is != null){
                     return is;
                 }
            }
            return null;
        }
        catch (IOException e) {
            System.err.println("ex = "+e.getMessage()+"\nnew getResource failed bcoz of Exception "
                               + ": "+e.toString());
            return null;
        }
    }

    /**
     * findClass Finds the specified class in the cached jar files.
     * @param className String the name of the class to find.
     * @return Class the Class object that was found.
     * @throws ClassNotFoundException
     */
    public Class findClass (String className) throws ClassNotFoundException {
        InputStream jcin = null;
       // look for the class in the jar file
       try {
            JarFile js = null;
                     // The class name becomes an entry path: "smx.a.B" becomes "smx/a/B.class".
                     String file = className.replace('.', '/') + ".class";

                     for(Iterator i = jarCache.values().iterator(); i.hasNext(); ){
                            js = (JarFile) i.next();
                            // getInputStream gives null for a name that is not in that jar, so the
                            // loop moves on to the next cached jar.
                            jcin = js.getInputStream(new ZipEntry(file));
                            if(jcin != null) {
                                break;
                            }
                      }
           if (jcin == null) {
              Tracker.formatter.applyPattern(Tracker.res.getString("No_Class_Found"));
              throw new ClassNotFoundException(
                        Tracker.formatter.format(
                        new Object[]{
                        className}));
           }
           byte[] classData = loadClassData(jcin);
           Class cl = defineClass(className, classData, 0, classData.length);
           if (cl == null) {
              Tracker.formatter.applyPattern(Tracker.res.getString("Error_Defining_Class"));
              throw new ClassNotFoundException(
                        Tracker.formatter.format(
                        new Object[]{
                        className}));
           }
           return cl;

       } catch (Exception e) {
           Tracker.formatter.applyPattern(Tracker.res.getString("Error_Accessing_Jar"));
           throw new ClassNotFoundException(Tracker.formatter.format(
                     new Object[]{
                     className}));
       }

    }

    /**
     * loadClassData Loads the class data (the byte code) for use by
     * findClass().
     * @param name InputStream of the class entry to load.
     * @return byte [] the class data.
     * @throws IOException Error reading the class data from the jar file.
     */
    private byte[] loadClassData(InputStream name) throws
        IOException {
        // open the input stream
        InputStream stream = name;
        // figure out how much data to read
        int size = stream.available();
        // The whole class is read into one array whose size comes from available().
        byte buff[] = new byte[size];
        // make sure we're reading in the fill class
        int chunkSize = stream.read(buff, 0, size);
        while (chunkSize < size) {
            // re-read the chunk if we don't get all the data back from the
            // first read
            chunkSize += stream.read(buff, chunkSize, size - chunkSize);
        }
        stream.close();
        return buff;
    }

    /**
     * The address is computed once per loader; later calls keep the first value.
     */
    private void setIpAddress() throws FtpException{

        // get remote ip address of the tracker
        if(ipAddress != null) {
            return;
        }
        // The address is taken from the FTP connection to the tracker.
        InetAddress dataAddr = ftpClient.getRemoteIPAddress();
        byte[] ip = dataAddr.getAddress();
        int[] buffer = new int[4];
        for (int i = 0; i < 4; ++i) {
            buffer[i] = ip[i];
            if (buffer[i] < 0) {
                buffer[i] = buffer[i] + 256; // get unsigned value
            }
        }
        ipAddress = buffer[0] + "." + buffer[1] + "." + buffer[2] + "." + buffer[3];
    }

    // generate a unique jar name for the temp. jar created
    private String generateJarName()
    {
    // The name is "jar_cachefi", then 20 random digits from 1 to 9, then ".tmp".
    String tmpJar = "jar_cachefi", randomno = "";

    for(int i=0; i<20; i++)
    {
        int tmpno = generator.nextInt(9) + 1;
        randomno += tmpno;
    }

    tmpJar = tmpJar + randomno + ".tmp";

    return tmpJar;
    }

    private String jarNamesToUse[] = null;
    private String ipAddress = null;
}


    /**
     * Returns true for 1.6 and later in both version formats. "1.8.0_121" splits to 1 and 8,
     * giving true; "11.0.2" has major 11, giving true; "1.5.0_22" gives false.
     */
    private boolean isUsingJRE16(){
        // check if JRE 1.6 or later is being used.
        int rMajVer = 0, rMinVer = 0 ;
        boolean returnVal = false;
        String[] R_JRE_VER = System.getProperty("java.version").split("[._-]");
        rMajVer = Integer.parseInt(R_JRE_VER[0]);
        if(rMajVer > 1) // major version above 1
           returnVal = true;
        else {
            if(rMajVer == 1) {
                rMinVer = (R_JRE_VER.length > 1) ? Integer.parseInt(R_JRE_VER[1]) : 0;
                if(rMinVer >= 6)   // JRE 1.6
                    returnVal = true;
            }
        }
        return  returnVal;
    }

    /**
     * Function connect
     * Connects the Tracker interface to the tracker.
     * @param ipAddress String
     * @param userName String
     * @param pass String
     *
     * @throws ConnectFailedException Generic error accessing the tracker.
     * @throws AlreadyConnectedException The Tracker is already connected
     * to a real tracker.
     * @throws TrackerException On non-connect-specific error (which are otherwise
     * unspecified) condition
     */
    public synchronized void connect(String ipAddress, String userName,
        String pass) throws TrackerException {
        // The connection is set up in this order: FTP login, firmware version, access level from
        // the user name, application list and optional hardware, then capability probes. Any
        // failure after login closes the session and resets all state before the exception is
        // thrown.
        TrackerException exc = null;
        if (ftpClient != null) {
            throw new AlreadyConnectedException();
        }
        // A string without a dot, or one that does not validate as an address, is resolved as a
        // host name.
        try {
            // check whether an IP address or a hostname was specified
            if (((-1) == ipAddress.indexOf('.'))
                || (false == Tracker.isUserParameterValidIPAddress(ipAddress)) ) {
                // assume the latter
                ipAddress = Tracker.checkAndGetIPAddress(ipAddress,
                    "TrackerKeystone");
            }

            // ftpClient must be set before the readOneTimeData calls below, because their
            // readyForCommand treats a null client as not connected.
            ftpClient = new Ftp();
            ftpClient.connect(ipAddress, userName, pass);
            this.ipAddressToUse = ipAddress;
            jarClassLoader = new JarClassLoader();
        }
        catch (FtpException fe) {
            // After a failed login the client is dropped, so isConnected() stays false and
            // connect() may be called again.
            ftpClient = null; // incase some weird error occurs.
            throw new ConnectFailedException(fe.toString());
        }

        JRE16 = isUsingJRE16();

        // The version read is the first use of the session. A failure here closes it and rethrows
        // the original exception unchanged.
        DataTag[] dt = new DataTag[1];
        dt[0] = new DataTagUnsigned32("system.version.mcu_firmware.num.value");
        try {
            MCUVersionNumber = ((Long) (readOneTimeData(dt)[0])).longValue();
        }
        catch (TrackerException te) {
            try {
                ftpClient.disconnect();
            }
            catch (FtpException fe) {
            }
            cleanupInterface();
            throw te;
        }
        if(JRE16){

            if ((MCUVersionNumber >> 24) < 5)
            {}
        }

        // An invalid user name is only detected here, after the FTP login has already succeeded.
        try { // finish by initialized
            setAccessLevel(userName);
            setAppInfo();
            // ADM-only mode needs the ADM listed as installed in capability.dat and
            // system.adm_alignment equal to COLINEAR.
            isADMOnlyCapable = false;
            if (isADMCapable) {
                DataTag[] anotherdt = new DataTag[1];
                anotherdt[0] = new DataTagUnsigned32(
                    "system.adm_alignment.value");
                if (((Long) (readOneTimeData(anotherdt)[0])).longValue() ==
                    ADM_ALIGNMENT.COLINEAR) {
                    isADMOnlyCapable = true;
                }
            }
            isADMScanCapable = false;
            // get information regarding ADM Scanning Capable
            {
                String tag; // for getting tag
                DataTag[] tempdt = new DataTag[1];
                // The version test is strictly greater than the threshold and also needs the ADM.
                // Scan capability then depends on velocity_comp_flag reading exactly 1.
                if(MCUVersionNumber > 0x03000000 && isADMCapable) {
                    tag = "position_device.adm.velocity_comp_flag" ;
                    tempdt[0] = new DataTagUnsigned32(tag);
                    if (1 == ((Long) (readOneTimeData(tempdt)[0])).longValue() ){
                        isADMScanCapable = true;
                    }
                }
            }//if

            { // Check if Tracker supports 1.5 windowed targets
                is_1_5_WindowedSMRTargetCapable = false;
                // The test is strictly greater, so a firmware reporting exactly this value does
                // not qualify.
                if(MCUVersionNumber > 0x03020000){
                    is_1_5_WindowedSMRTargetCapable = true;
                }
            }//

            { // Check if Tracker supports 7/8 windowed targets
                is_7_8_WindowedSMRTargetCapable = false;
                // The test is strictly greater, as for the 1.5 windowed check.
                if(MCUVersionNumber > 0x05030000){
                    is_7_8_WindowedSMRTargetCapable = true;
                }
            }//

            isResultReportCapable = false;
            { // Check if tracker supports result reporting capabilities
                DataTag[] tempdt = new DataTag[1];
                // Capability is inferred from whether the tag can be read at all; any
                // TrackerException means not capable.
                tempdt[0] = new DataTagUnsigned32("system.aim_it.result.value");
                try {
                    readOneTimeData(tempdt);
                    isResultReportCapable = true;
                }
                catch (TrackerException xe) {
                    isResultReportCapable = false;
                }
            }//


            //------------------------------------------------
            // Makesure IFM_specific tags are present in supported Firmware
            //------------------------------------------------
            { // readOneTimeData(String[] dataTag) is done to test the firmware supports these tags
// Unlike the probes around it, a failure here is not caught locally and ends the connect with
// Could_Not_Obtain_Needed_Info.
readOneTimeData(new DataTag[] {
                        new DataTagDouble("system.spec.ifm.offset.status") });
            }

            isAdaptiveFilterCapable = false;
            //------------------------------------------------
            // Makesure AdaptiveFilter_specific tags are present in
            // supported Firmware
            //------------------------------------------------
            {
                    DataTag[] tempDt = new DataTag[1];

                    // if the 0x40 bit of the serial type is set the firmware has the adaptive
                    // filter; otherwise check for the tag used by the adaptive filter
                    tempDt[0] = new DataTagUnsigned32("system.serial_type.value");

                    if(0 != ( ((Long)readOneTimeData(tempDt)[0]).longValue() & 0x40L ) ) {
                        isAdaptiveFilterCapable = true;
                    }
                    else {

                        tempDt[0] = new DataTagUnsigned32(
                                 "position_device.zenith_encoder.head3.input.sin.value");

                        try {
                            readOneTimeData(tempDt);
                            isAdaptiveFilterCapable = true;
                        }
                        catch (TrackerException xe) {
                            isAdaptiveFilterCapable = false;
                        }
                    }
               }

        }
        catch (ConnectFailedException e) {
            exc = e;
        }
        catch (TrackerException ee) {
            // A ConnectFailedException (bad user name) keeps its own message; any other
            // TrackerException is reported as missing information.
            exc = new ConnectFailedException(Tracker.res.getString(
                "Could_Not_Obtain_Needed_Info"));
        }

        if (exc != null) {
            try {
                ftpClient.disconnect();
            }
            catch (FtpException fe) {
            }
            cleanupInterface();
            throw exc;
        }
    }


    /**
     * Compares two tag lists for equality.
     * @param oldTags Reference tags.
     * @param tags New tags.
     * @return A boolean value indicating whether the two tag lists are equal or not.
     */
    private boolean checkTags(DataTag[] oldTags, DataTag[] tags)
    {
        // Tags are compared by name and position only; checkTypeList covers their classes. null on
        // either side counts as different.
        if ((oldTags == null) || (tags == null))
            return false;
        if (oldTags.length != tags.length)
            return false;
        for (int j = 0; j < tags.length; j++)
        {
            if (!oldTags[j].getName().equals(tags[j].getName()))
                return false;
        }
        return true;
    }

    /**
     * Compares two measure type lists for equality.
     * @param oldTypeList Reference measure type lists.
     * @param typeList New measure type lists.
     * @return A boolean value indicating whether the two measure type lists are equal or not.
     */
    private boolean checkTypeList(int[] oldTypeList, int[] typeList)
    {
        if ((oldTypeList == null) || (typeList == null))
            return false;
        if (oldTypeList.length != typeList.length)
            return false;

        for (int j = 0; j < typeList.length; j++)
        {
            if (oldTypeList[j] != typeList[j])
                return false;
        }
        return true;
    }

    /**
     * Checks to see whether MeasureCfg parameters are the same as the one used before. If they are,
     * nothing will be written to the firmware; otherwise, the MeasureCfg parameters will be sent
     * to the firmware using <em>cfgcmd</em>.
     * @param measureCfg MeasureCfg configuration to be sent to the firmware under consideration.
     * @param measurePoints An array of DataTags defining points to measure.
     * @param bkndOption A boolean option for background measure.
     * @param factoryOption An boolean option for factory right.
     * @param ftpClient Ftp instance for sending commands to firmware.
     * @param cfgcmd cfgcmd Command to be sent to FTP.
     * @return An object containing the measure type list, or null if nothing was sent.
     * @throws TrackerException
     */
    private Object checkAndSendCFGData(MeasureCfg measureCfg, DataTag[] measurePoints,
                                       boolean bkndOption, boolean factoryOption, Ftp ftpClient,
                                       String cfgcmd) throws TrackerException
    {
        // One configuration is cached per slot (foreground, background, factory background). A
        // repeated start with identical settings then skips rewriting the argument file.
        int[] testTypeList = null;
        MeasureCfg testMeasureCfg = null;
        DataTag[] testDataTags = null;
        Object ret = null;

        if (bkndOption)
        {
            if (factoryOption)
            {
                testMeasureCfg = oldfactoryBkndMeasureCfg;
                testDataTags = oldfactoryBkndMeasureTags;
                testTypeList = oldfactoryBkndMeasureTypeList;
            } else
            {
                testMeasureCfg = oldbkndMeasureCfg;
                testDataTags = oldbkndMeasureTags;
                testTypeList = oldbkndMeasureTypeList;
            }
        } else
        {
            testMeasureCfg = oldmeasureCfg;
            testDataTags = oldmeasureTags;
            testTypeList = oldmeasureTypeList;
        }

        // Tags are compared by name and wire type, triggers and filter via equals, plus the
        // samples per observation. Any difference resends the whole configuration.
        int[] newMeasureTypeList = createTypeList(measurePoints);
        // Check for one-to-one matching of old and new parameters.
        if ((testMeasureCfg == null) ||
            !checkTags(testDataTags, measurePoints) ||
            !checkTypeList(testTypeList, newMeasureTypeList) ||
            !testMeasureCfg.getContinueTrigger().equals(
               measureCfg.getContinueTrigger()) ||
            !measureCfg.getFilter().equals(testMeasureCfg.getFilter()) ||
            !testMeasureCfg.getStartTrigger().equals(
                measureCfg.getStartTrigger()) ||
            (testMeasureCfg.getSamplesPerObservation() !=
             measureCfg.getSamplesPerObservation()))
        {
            // Old MeasureCfg parameters don't match new parameters. Let's
            // write the new configuration.
            sendMeasureCfg(ftpClient, measureCfg, measurePoints, cfgcmd);

            // make a separate copy of measureCfg parameters to prevent changes by external methods
            // that use these parameters.
            testTypeList = newMeasureTypeList;
            // New MeasureCfg and DataTag objects are built from the caller's values; the caller's
            // array and config object are not kept as the cache.
            testMeasureCfg = new MeasureCfg(measureCfg.getSamplesPerObservation(),
                                            measureCfg.getFilter(), measureCfg.getStartTrigger(),
                                            measureCfg.getContinueTrigger());
            testDataTags = new DataTag[measurePoints.length];
            for (int i = 0, size = measurePoints.length; i < size; i++)
            {
                if (measurePoints[i] instanceof DataTagDouble)
                {
                    testDataTags[i] = new DataTagDouble(measurePoints[i].getName());
                } else if (measurePoints[i] instanceof DataTagUnsigned16)
                {
                    testDataTags[i] = new DataTagUnsigned16(measurePoints[i].getName());
                } else if (measurePoints[i] instanceof DataTagUnsigned32)
                {
                    testDataTags[i] = new DataTagUnsigned32(measurePoints[i].getName());
                } else if (measurePoints[i] instanceof DataTagUnsigned8)
                {
                    testDataTags[i] = new DataTagUnsigned8(measurePoints[i].getName());
                } else
                {
                    // Only the four DataTag classes can be cached. Any other class throws here,
                    // after the configuration has already been sent.
                    throw new TrackerException(Tracker.res.getString("Unknown_DataTag_Type_Passed"));
                }
            }

            // return type list of new measurement configuration.
            ret = newMeasureTypeList;

            // Save another copy of current MeasureCfg as the one
            //used for comparison.
            if (bkndOption)
            {
                if (factoryOption)
                {
                    oldfactoryBkndMeasureCfg = testMeasureCfg;
                    oldfactoryBkndMeasureTags = testDataTags;
                    oldfactoryBkndMeasureTypeList = testTypeList;
                } else
                {
                    oldbkndMeasureCfg = testMeasureCfg;
                    oldbkndMeasureTags = testDataTags;
                    oldbkndMeasureTypeList = testTypeList;
                }
            } else
            {
                oldmeasureCfg = testMeasureCfg;
                oldmeasureTags = testDataTags;
                oldmeasureTypeList = testTypeList;
            }
        }
        // null means the cached configuration matched and nothing was sent. Callers then keep the
        // type list and filter from the start that did send it.
        return ret;
    }

    /**
     * User names are matched ignoring case, and "factory" and "supervis" both give factory access.
     * Any other name fails the connect.
     */
    private void setAccessLevel(String userName) throws TrackerException {
        // set the access level for this connection
        if (userName.equalsIgnoreCase("user")) {
            accessLevel = ACCESS_STANDARD;
        }
        else if (userName.equalsIgnoreCase("admin")) {
            accessLevel = ACCESS_ADMIN;
        }
        else if (userName.equalsIgnoreCase("factory") ||
                   userName.equalsIgnoreCase("supervis"))
        {
            accessLevel = ACCESS_FACTORY;
        }
        else {
            throw new ConnectFailedException(Tracker.res.getString("Invalid_User_Name"));
        }
    }
/**
 * Gets the current raw sample rate.
 * @return raw sample rate for this tracker.
 * @throws TrackerException
 */
    public int sampleRate() throws TrackerException {
        // A fixed rate, not read from the tracker.
        return TRACKER_SAMPLES_PER_SECOND;
    }
    /**
     * Closes every cached jar, printing and skipping errors, empties the cache and deletes the
     * temporary copies of tracker jars.
     */
    private void closeCachedJars(){
        for(Iterator jfe = jarCache.values().iterator(); jfe.hasNext();){
            try{
                ((JarFile) jfe.next()).close();
            }
            catch(Exception jfex){PrintException.print(jfex);}
        }
        jarCache.clear();
        if(tmpDownloadedJarsPath.size() >0 ) {
        for(int i=0;i< tmpDownloadedJarsPath.size(); i++ ) {
                File f = new File ((String)tmpDownloadedJarsPath.get(i));
                   if(f.exists()){
                           f.delete(); // clean up the resources
                   }
           }
           tmpDownloadedJarsPath.clear();
        }
    }
/**
 * Reset instance variables that no longer have valid values due to a disconnect.
 * @throws TrackerException
 */

    private void cleanupInterface() throws TrackerException
    {
        // ftpClient is cleared first, so isConnected() reports false from here on.
        ftpClient = null;
        closeCachedJars();
        jarClassLoader = null; // set jarClassLoader to null
        measureTypeList = null;
        generalMeasureFlag = false;
        readInProgress = false;
        measureFilter = null;

        bkndMeasureTypeList = null;
        bkndReadInProgress = false;
        bkndGeneralMeasureFlag = false;
        bkndMeasureFilter = null;

        factoryBkndMeasureTypeList = null;
        factoryBkndReadInProgress = false;
        factoryBkndGeneralMeasureFlag = false;
        factoryBkndMeasureFilter = null;

        cmdInProgress = false;
        dgSocket = null;
        bkndDgSocket = null;
        asyncSocket = null;
        factoryBkndDgSocket = null;
        packet = null;
        bkndPacket = null;
        asyncPacket = null;
        factoryBkndPacket = null;
        buf = null;
        bkndBuf = null;
        asyncBuf = null;
        factoryBkndBuf = null;
        asyncInput = null;
        asyncReadInProgress = false;
        asyncReadInterrupted = false;
        accessLevel = ACCESS_STANDARD;
        isADMCapable = false;
        isLevelCapable = false;
        isIFMCapable = false;
        isADMOnlyCapable = false;

        measureInProgress = false;
        bkndMeasureInProgress = false;
        factoryBkndMeasureInProgress = false;
        oldmeasureCfg = null;
        oldmeasureTags = null;
        oldbkndMeasureCfg = null;
        oldbkndMeasureTags = null;
        oldfactoryBkndMeasureCfg = null;
        oldfactoryBkndMeasureTags = null;
    }

    /**
     * Function disconnect
     * Disconnects the Tracker interface from a real, connected tracker.
     * The connection may be re-established later with another call to connect().
     * @throws DisconnectFailedException Generic error accessing the tracker.
     * @throws TrackerException Communication error with the firmware.
     */
    public void disconnect() throws TrackerException {
        // Calling this when not connected does nothing.
        if (!isConnected()) return;

        // clearAppInfo runs first, so a running application makes disconnect throw
        // InterfaceBusyException with the session still open.
        try {
            clearAppInfo();
            ftpClient.disconnect();
            cleanupInterface();
        }
        catch (FtpIOException ioExc) {
            // I/O and no-response errors still count as disconnected and reset the state. Any
            // other FTP error leaves the driver connected.
            cleanupInterface();
        }
        catch (FtpNoResponseException exc) {
            cleanupInterface();
        }
        catch (FtpException exc) {
            throw new DisconnectFailedException();
        }
    }

    /**
     * Function isConnected
     * This function is used internally to verify if there is communication with a tracker.
     * It tracks if the connect() or disconnect() commands have been issued.
     * Return True if the tracker has done connect() and not done disconnect() yet.
     * @return False if disconnecting or no successful connection was made yet.
     */

    private boolean isConnected() {
        return (ftpClient != null);
    }
    /**
     * Function isMeasuring
     * This function is used internally to place some flow restrictions on the Tracker driver.
     * Return true if a quick-measure is in progress.
     * @return while measuring is in progress.
     */
    private boolean isMeasuring()
    {
        return measureInProgress;
    }

    /**
 * Sends a command to the tracker.  Using this function requires familiarity
 * with the serial commands specific to the hardware.
 * @param trackerCmd The command to be sent to the tracker.
 * @param timeOutMilli Milliseconds to wait for the tracker to perform
 * the action before aborting.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException
 */
    public void trackerCommand(String trackerCmd, int timeOutMilli) throws TrackerException {
        // Requested timeouts below 15 s are raised to 15 s, so the 1000, 6000 and 10000 ms values
        // callers pass all become 15000 ms. The search overloads with an explicit timeout call
        // executeTrackerCommand directly and skip this.
        if(timeOutMilli < TRACKER_COMMAND_MIN_TIME_OUT)
            timeOutMilli = TRACKER_COMMAND_MIN_TIME_OUT;
        // savecfg gets a fixed 10 s pause first. An interrupt cuts the pause short and the command
        // is still sent.
        if(trackerCmd.equalsIgnoreCase("savecfg"))
        {
            try {
                Thread.sleep(SAVE_CFG_SLEEP_TIME);
            }
            catch (InterruptedException e)
            { }
        }
        // readyForCommand runs inside executeTrackerCommand, so the savecfg pause happens even
        // when the interface then turns out to be busy.
        executeTrackerCommand(trackerCmd, timeOutMilli);
    }

    /**
     * cmdInProgress is set and cleared under the lock, but the command itself runs outside it.
     * That way abort(), which is synchronized, can get the lock and cancel the command while this
     * thread waits for the reply.
     */
    private void executeTrackerCommand(String trackerCommand, int timeOutMilli)
        throws TrackerException {
        synchronized (this) {
            readyForCommand();
            cmdInProgress = true;
        }
        try {
            int reply = ftpClient.command(trackerCommand, timeOutMilli);
            if (reply != Ftp.COMMAND_OK) {
                throw exceptionFromResponse(ftpClient, reply);
            }
        }
        catch (FtpException exc) {
            throw convertFtpExc(exc);
        }
        finally {
            // The flag is cleared in finally, so a failed or aborted command does not leave the
            // interface marked busy.
            synchronized (this) {
                cmdInProgress = false;
            }
        }
    }

/**
 * Runs the tracker initialization.  Gets the tracker ready to perform measures.
 * @throws CommunicationException Communication error with the firmware.
 * @throws MotorStateException Motors are on and ready for tracking.
 * @throws AbortedException The initialization aborted.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
        public void initialize() throws TrackerException {
        initialize(true);
    }

    /**
     * With force false the command is also refused while smart warm-up is in progress. Either way
     * it is refused when readyToInitialize finds the laser not ready.
     */
    public void initialize(boolean force) throws TrackerException {
        if(!readyToInitialize(force))
            throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
        trackerCommand("init", 180000);
    }

/**
 * Performs the same tasks as the initialize() method, using the smart initialization
 * when the firmware supports it.
 * @throws CommunicationException Communication error with the firmware.
 * @throws MotorStateException Motors are on and ready for tracking.
 * @throws AbortedException The initialization aborted.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
        public void initializeSmart() throws TrackerException {
        initializeSmart(true);
    }

    public void initializeSmart(boolean force) throws TrackerException {
        if(!readyToInitialize(force))
            throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
        // Firmware strictly above the threshold gets "init smart"; anything else gets a plain
        // "init".
        if(MCUVersionNumber > 0x02060000)
            trackerCommand("init smart", 180000);
        else trackerCommand("init", 180000);
    }

/**
 * Moves the beam to a target.
 * There is no check for collision with this method.
 * Also, there is no check to make sure position values are kept within the tracker's
 * range of operation.
 * @param x In Cartesian coordinates, the target X value in meters.
 * <br>In Spherical coordinates, the target azimuth in radians.
 * @param y In Cartesian coordinates, the target Y value in meters.
 * <br>In Spherical coordinates, the target zenith in radians.
 * @param z In Cartesian coordinates, the target Z value in meters.
 * <br>In Spherical coordinates, the distance in meters.
 * @param relative Set to true to indicate relative coordinates.
 * <br>Set to false to indicate absolute coordinates.
 * @throws CommunicationException Communication error with the firmware.
 * @throws MotorStateException Motors need to be turned on and ready for tracking.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
    public void move(double x, double y, double z, boolean relative) throws TrackerException {
        // Coordinates use Java's default double formatting; "r" marks relative and "a" absolute.
        String cmd = "move "
                     + x + " " + y + " " + z
                     + (relative ? " r" : " a");
        // NoTargetException is swallowed, so the move counts as done even when no target is found
        // at the end.
        try {
            trackerCommand(cmd, 15000);
        }
        catch (NoTargetException exc) {
        // absorb this error
        }
    }
/**
 * Moves the beam to a position in front or back sight.
 * There is no check for collision with this method.
 * Also, there is no check to make sure position values are kept within the tracker's
 * range of operation.
 * @param x In Cartesian coordinates, the target X value in meters.
 * <br>In Spherical coordinates, the target azimuth in radians.
 * @param y In Cartesian coordinates, the target Y value in meters.
 * <br>In Spherical coordinates, the target zenith in radians.
 * @param z In Cartesian coordinates, the target Z value in meters.
 * <br>In Spherical coordinates, the distance in meters.
 * @param back Set to true to indicate back sight.
 * <br>Set to false to indicate front sight.
 * @param relative Set to true to indicate relative coordinates.
 * <br>Set to false to indicate absolute coordinates.
 * @throws CommunicationException Communication error with the firmware.
 * @throws MotorStateException Motors need to be turned on and ready for tracking.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
    public void move(double x, double y, double z, boolean back,
                     boolean relative) throws TrackerException {
        // This is the same command with a trailing " b" for back sight or " f" for front sight.
        String cmd = "move "
                     + x + " " + y + " " + z
                     + (relative ? " r" : " a")
                     + (back ? " b" : " f");

        try {
            trackerCommand(cmd, 15000);
        }
        catch (NoTargetException exc) {
        // absorb this error
        }
    }
        /**
         * Moves the head to its home position.
         * @param backsight A boolean indicating if the tracker should line
         * up of the back or front sight.  Back sight is indicated by a
         * true setting.  Front sight is indicated by a false setting.
         * @throws TrackerException Misc. Generic error accessing the tracker.
         */
       public void home(boolean backsight) throws TrackerException {
            String cmd = "home" +
                (backsight ? " b" : "");
            trackerCommand(cmd, 120000);
        }

/**
 * Changes the sighting to either the front or back sight.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
        public void toggleSightOrientation() throws TrackerException
        {
            String cmd = "backsight";
            trackerCommand(cmd, 600000);
        }

/**
 * Searches a rectangular area directly in front of the tracker with the
 * specified width and height.
 * @param lengthA Search range along the azimuth axis.
 * @param lengthZ Search range along the zenith axis.
 * @throws CommunicationException Communication error with the firmware.
 * @throws NoTargetException Target lost while searching.
 * @throws MotorStateException Motor initialization required for tracking.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
        public void search(double lengthA, double lengthZ) throws TrackerException {
            trackerCommand("fr " + lengthA + " " + lengthZ, 600000);
        }

/**
 * Same as search(double, double) but with a caller-specified timeout.
 * @param lengthA Search range along the azimuth axis.
 * @param lengthZ Search range along the zenith axis.
 * @param timeOutMilli Timeout in milliseconds; must be at least 1000.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
        public void search(double lengthA, double lengthZ, int timeOutMilli)
            throws TrackerException {
            // The timeout is checked here instead of clamped, and this path skips the 15 s minimum
            // and the savecfg pause of trackerCommand.
            if (timeOutMilli < 1000)
                throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
            executeTrackerCommand("fr " + lengthA + " " + lengthZ, timeOutMilli);
        }

/**
 * Searches with the given radius and a caller-specified timeout.
 * @param radius Search radius.
 * @param timeOutMilli Timeout in milliseconds; must be at least 1000.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
        public void search(double radius, int timeOutMilli) throws TrackerException {
            // Same rules as the two-length search with a timeout.
            if (timeOutMilli < 1000)
                throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
            executeTrackerCommand("fr " + radius, timeOutMilli);
        }

/**
 * Searches with the given radius.
 * @param radius Search radius.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
        public void search(double radius) throws TrackerException {
            trackerCommand("fr " + radius, 600000);
        }

/**
 * Activates the axes motors during the normal operation of the tracker.
 * @param on A boolean value indicating whether the motors should be activated or deactivated. Set
 * the flag to <code>TRUE</code> to activate the motors.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
    public void changeMotorState(boolean on) throws TrackerException {
        // Turning the motors on always asks for auto_adjust.
        String cmd = "motors " +
            (on ? "on auto_adjust" : "off");
        trackerCommand(cmd, 6000);
    }

/**
 * Starts/pauses tracking the target.
 * @param on A boolean value indicating whether tracking should be turned on or off.
 * @throws MotorStateException Motors need to be turned on.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
    public void changeTrackingState(boolean on) throws TrackerException {
        String cmd = "tracking " +
            (on ? "on" : "off");
        trackerCommand(cmd, 6000);
    }

/**
 * Changes the distance measurement mode of the tracker.
 * @param mode The distance measure mode.
 * @throws CommunicationException Communication error with the firmware.
 * @throws UnsupportedFeatureException This hardware is not available.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see DistanceMode
 *
 */

        public void changeDistanceMeasureMode (
        DistanceMode mode) throws TrackerException {
        String cmd = "dist_mode ";
        // A mode the hardware lacks is refused before any command is sent. The flags come from
        // capability.dat and the alignment read at connect; UserSpecifiedDistance needs no check.
        if (mode instanceof InterferometerOnly) {
           if (!isIFMCapable)
                throw new UnsupportedFeatureException(Tracker.res.getString("IFM_Not_Installed"));
            cmd += "ifm";
            trackerCommand(cmd, 6000);
        }
        else if (mode instanceof ADMOnly) {
           if (!isADMOnlyCapable)
                throw new UnsupportedFeatureException(Tracker.res.getString("ADM_Not_Installed"));
            cmd += "adm auto_adjust";
            trackerCommand(cmd, 6000);
        }
        else if (mode instanceof InterferometerSetByADM) {
                if (!isIFMCapable || !isADMCapable)
                    throw new UnsupportedFeatureException(Tracker.res.getString(
                        "IFM_ADM_Not_Installed"));
            cmd += "ifm/adm auto_adjust";
            trackerCommand(cmd, 6000);
        }
            else if (mode instanceof UserSpecifiedDistance) {
                cmd += "user";
                trackerCommand(cmd, 6000);
            }
            else
                throw new UnsupportedFeatureException(Tracker.res.getString(
                    "Mode_Not_Supported"));
        }

/**
 * Sets the type of target the tracker uses.
 * @param target A TargetType such as SMRTargetType, MirrorTargetType,
 * etc.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TargetType
 */

public void changeTargetType(TargetType target) throws TrackerException {
            String targetType = "";
            if (target instanceof SMRTargetType) {
                double smrDiam = ((SMRTargetType)target).getDiameter();
                // Diameters are in meters and matched by band. 0.038 to 0.0382 selects smr_1_1/2,
                // 0.0126 to 0.0128 selects smr_1/2 and 0.0221 to 0.0223 selects smr_7/8. Any other
                // SMR diameter becomes smr_user.
                if (( smrDiam >= 0.038) && ( smrDiam <= 0.0382)){
                    targetType = "smr_1_1/2";
                }else if (( smrDiam >= 0.0126) && ( smrDiam <= 0.0128)) {
                    targetType = "smr_1/2";
                }else if (( smrDiam >= 0.0221) && ( smrDiam <= 0.0223)) {
                    targetType = "smr_7/8";
                }
                else
                    targetType = "smr_user";
            }
            else if (target instanceof WindowedSMRTargetType) { // windowed type
                double smrDiam = ((WindowedSMRTargetType)target).getDiameter();
                    // Windowed targets must also pass the firmware check. The 7/8 band is only
                    // ±0.000001 around 0.022225, so 0.0222 is refused. A windowed target never
                    // falls back to smr_user.
                    if(is_1_5_WindowedSMRTargetCapable && ( smrDiam >= 0.038) && (smrDiam <=
                                                                                 0.0382) )
                      targetType = "smr_1_1/2_windowed";
                    else
                      if(is_7_8_WindowedSMRTargetCapable && ( smrDiam >= 0.022224) &&
                      (smrDiam <= 0.022226) )
                            targetType = "smr_7/8_windowed";
                      else
                            throw new UnsupportedFeatureException(Tracker.res.getString
                        ("Target_Type_Not_Supported"));
            }
            else if (target instanceof MirrorTargetType) {
                targetType = "mirror";
            }
            else
                throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));
    String cmd = "target " + targetType;
    // The 1000 ms timeout is raised to 15000 ms by trackerCommand.
    trackerCommand(cmd, 1000);
}

/**
 * Aborts the tracker command that is currently in progress, if any.
 */

public synchronized void abort() {
        // Only tracker commands sent through executeTrackerCommand can be aborted here. Errors
        // from the abort itself are ignored.
        try {
            if (cmdInProgress)
                ftpClient.abort();
        }
        catch(FtpException e) { }
    }

/**
 * Starts a general measurement of the given data tags.
 * @param config A MeasureCfg configuration.
 * @param dataTags An array of data tags to be measured.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#readMeasureData
 * @see TrackerInterface#stopMeasure
 */
    public void startMeasure(MeasureCfg config, DataTag[] dataTags) throws TrackerException {
        localStartMeasure(config, dataTags, true);
    }

    /**
     * Convenience method for starting points and quick-measures.
     */
    private synchronized void localStartMeasure(MeasureCfg config, DataTag[] dataTags,
                                                boolean generalMeasure) throws TrackerException {
        readyForCommand();

        Object result = checkAndSendCFGData(config, dataTags, false, false,
                                            ftpClient, "\\data\\measure.arg");

        // The data stream is requested only after the configuration is in place. The state flags
        // below are set only when the reply is COMMAND_OK.
        int reply = receiveMeasurementData(ftpClient);
        if (reply != Ftp.COMMAND_OK) {
            throw exceptionFromResponse(ftpClient, reply);
        }

        // With a cached configuration the result is null, so measureTypeList and measureFilter
        // stay as set by that earlier start.
        if (result != null)
        {
            measureTypeList = (int[])result;
            measureFilter = config.getFilter();
        }
        // Records whether startMeasure (true) or startMeasurePoint (false) began this measure.
        // Reads and stops of the other kind are refused.
        generalMeasureFlag = generalMeasure;
        measureInProgress = true;
    }

    /**
     * This is the gate for exclusive operations. It fails when not connected, while a foreground
     * measure runs, or while a tracker command is out. Background measures and async listening do
     * not block it.
     */
    private void readyForCommand()
        throws InterfaceBusyException, NotConnectedException {

        if (!isConnected())
            throw new NotConnectedException();
        if (isMeasuring() || cmdInProgress) {
            throw new InterfaceBusyException(Tracker.res.getString("Measure_Or_Cmd_In_Progress"));
        }
    }

    /**
     * Sends a MeasureCfg configuration to the FTP server running on the tracker.
     * @param client Ftp instance to be used.
     * @param measureCfg The MeasureCfg configuration to be sent to the server.
     * @param data_tag_list Data tags to be measured.
     * @param cfgcmd Cfgcmd to be issued to the server.
     * @throws TrackerException
     */
    private void sendMeasureCfg(Ftp client, MeasureCfg measureCfg, DataTag[] data_tag_list,
                               String cfgcmd) throws TrackerException {
        // The argument file is sent as key=value lines in this order: maxobs, nsamps, start
        // trigger, continue trigger, filter, then one tag= line per tag. readData decodes the
        // values of each packet in this same tag order.
        TrackerException exception = null;
        int reply;
        try {
            reply = client.sendStart(cfgcmd);
            if (reply != Ftp.OPENING_DATA_CONNECTION) {
                throw exceptionFromResponse(client, reply);
            }
        }
        catch (FtpException exc) {
            throw convertFtpExc(exc);
        }
        try {
            // maxobs=0 is always sent; nsamps comes from the configuration.
            client.sendLine("maxobs=0");
            client.sendLine(
                "nsamps=" + measureCfg.getSamplesPerObservation());
            sendStartTrigger(client, measureCfg);
            sendContinueTrigger(client, measureCfg);
            sendFilter(client, measureCfg);
            for (int i = 0; i < data_tag_list.length; ++i) {
                client.sendLine("tag=" + data_tag_list[i].getName());
            }
        }
        catch (FtpException exc) {
            exception = convertFtpExc(exc);
        }
        catch (TrackerException except) {
            exception = except;
        }
        finally {
            // The data connection is closed in finally, even after a send error. The first error
            // seen is kept, and a bad close reply only counts when nothing failed earlier.
            try {
                reply = client.sendEnd(10000);
                if ((reply != Ftp.DATA_PORT_CLOSED) && (exception == null)) {
                    exception = exceptionFromResponse(client, reply);
                }
            }
            catch (FtpException exc) {
                if (exception == null) {
                    exception = convertFtpExc(exc);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Issues the measure command so the tracker sends measurements to a local datagram socket.
     * @param client Ftp instance to be used.
     * @throws CommunicationException
     * @throws TrackerException
     * @return the reply code of the command.
     */

    private int receiveMeasurementData(Ftp client) throws TrackerException {

        try {
            // The socket goes into dgSocket before the command is sent, because readData,
            // localReadPointData and localStopMeasure take it from that field. Its 5 s timeout
            // only makes receiveDgPacket wake up to check the connection.
            dgSocket = new DatagramSocket();
            dgSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

            // get remote address
            InetAddress dataAddr = client.getIPAddress();
            byte[] ip = dataAddr.getAddress();
            int localPort = dgSocket.getLocalPort();

            // getAddress() returns signed bytes, so 192 arrives as -64 and 256 is added back. Only
            // the first four bytes are used.
            int[] buffer = new int[4];
            for (int i = 0; i < 4; ++i) {
                buffer[i] = ip[i];
                if (buffer[i] < 0) {
                    buffer[i] = buffer[i] + 256; // get unsigned value
                }
            }

            // The address and port go out in the comma form h1,h2,h3,h4,p1,p2 used by the FTP PORT
            // command. Local port 5000 is sent as 19,136 (5000/256 and 5000%256).
            String cmd = "measure "
                                   + buffer[0] + ","
                                   + buffer[1] + "," + buffer[2] + "," +
                                   buffer[3] + ","
                                   + (localPort / 256) + ","
                                   + (localPort % 256);
            int reply = client.command(cmd, 10000);
            return reply;
        }
        catch (SocketException sockExc) {
            if(dgSocket!=null) dgSocket.close();
            throw new CommunicationException(Tracker.res.getString(
                "Measurement_Data_Exception"));
        }
        catch (FtpException ftpExc) {
            throw convertFtpExc(ftpExc);
        }

    }

    /**
     * Sends the start trigger of a measure configuration to the FTP server.
     * @param client Ftp instance to be used.
     * @param config A MeasureCfg configuration.
     * @throws FtpException
     * @throws TrackerException
     */
    private void sendStartTrigger(Ftp client, MeasureCfg config)
        throws FtpException, TrackerException {
            // Only ExternalStartTrigger and NullStartTrigger are supported. Anything else throws
            // inside sendMeasureCfg, which still closes the data connection.
            StartTrigger startTrig = config.getStartTrigger();
            if (startTrig instanceof ExternalStartTrigger) {
                    client.sendLine("start_type=digio");
                return;
            }
            if (startTrig instanceof NullStartTrigger) {
                client.sendLine("start_type=nopause");
                return;
            }
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Start_Trigger"));
    }

    /**
     * Sends the continue trigger of a measure configuration to the FTP server.
     * @param config A MeasureCfg configuration.
     * @throws TrackerException
     * @throws FtpException
     */
    private void sendContinueTrigger(Ftp client, MeasureCfg config)
        throws FtpException, TrackerException {
            // Interval and distance triggers send their parameter on a second line.
            ContinueTrigger contTrig = config.getContinueTrigger();
            if (contTrig instanceof NullContinueTrigger) {
                client.sendLine("nth_type=noseq");
                return;
            }
            if (contTrig instanceof ExternalContinueTrigger) {
                    client.sendLine("nth_type=digio");
                    return;
                }
            if (contTrig instanceof IntervalTrigger) {
                client.sendLine("nth_type=time");
                client.sendLine("obsrate=" + ((IntervalTrigger)
                    contTrig).getObservationRate());
                return;
            }
            if (contTrig instanceof DistanceTrigger) {
                client.sendLine("nth_type=distance");
                client.sendLine("distance=" + ((DistanceTrigger)
                    contTrig).getDistance());
                return;
            }
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Continue_Trigger"));
    }

    /**
     * Sends the filter of a measure configuration to the FTP server.
     * @param config MeasureCfg instance to be wrote.
     * @throws FtpException
     * @throws TrackerException
     */
    private void sendFilter(Ftp client, MeasureCfg config) throws FtpException ,
                                   TrackerException {
            Filter filter = config.getFilter();
            if (filter instanceof NullFilter) {
                client.sendLine("filter=none");
                return;
            }
            if (filter instanceof AverageFilter) {
                client.sendLine("filter=firstorder");
                return;
            }
            if (filter instanceof StdDevFilter) {
                client.sendLine("filter=stddev");
                return;
            }
            // Adaptive filter lines are only sent when connect found the feature. statusmask is
            // 0xffff unless the filter is an AdaptiveFilterInternal.
            if (filter instanceof AdaptiveFilter) {
                if(isAdaptiveFilterCapable){
                  client.sendLine("filter=adaptive");
                  client.sendLine("sdm=" + ((AdaptiveFilter) filter).getSdm());
                  int statusMask = 0xffff;
                  if(filter instanceof AdaptiveFilterInternal) {
                      statusMask = ((AdaptiveFilterInternal) filter).getStatusMask();
                  }

                  client.sendLine("statusmask=" + statusMask);
                  return;
                  }
                  else {
                      throw new UnsupportedFeatureException(Tracker.res.getString(
                          "Adaptive_Filter_Not_Supported"));
                  }
            }
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Filter"));
    }

    /**
     * Converts the response to the corresponding exception.
     * @param client FTP object to be used.
     * @param response the reply code.
     * @return TrackerException related to the passed response
     */
    private TrackerException exceptionFromResponse(Ftp client, int response) {
        // The last response text becomes the exception message. If it cannot be fetched, the reply
        // code is ignored and a CommunicationException is returned.
        String resp = null;
        try {
            resp = client.getLastResponse();
        }
        catch (FtpException ex) {
            return new CommunicationException(Tracker.res.getString(
                "Unexpected_FTP_Exception_Last_Response"));
        }

        // Reply codes are grouped by kind. COMMAND_FAILED and 558 go on to exceptionFromReason,
        // which reads a hex code from the response text. Unlisted replies become a plain
        // TrackerException carrying the response.
        switch (response) {
            case Ftp.OUT_OF_SESSIONS:
            case 425:
            case 428:
            case 429:
            case 520:
            case Ftp.USER_NOT_LOGGED_IN:
                return new CommunicationException(resp);

            case 450:
            case 452:
            case 454:
            case 455:
            case 456:
            case 555:
                return new InternalTrackerException(resp);

            case 453:
                return new InternalDeviceFailureException(resp);

            case 550:
                return new PermissionException(resp);

            case 552:
            case 557:
                return new FileAccessException(resp);

            case Ftp.COMMAND_FAILED:
            case 558:
                return exceptionFromReason(resp);

            case 500:
            case 501:
            case 503:
                return new BadCommandException(resp);

            case 340:
                return new RequestException(resp);

            default:
                return new TrackerException(resp);
        }
    }

    /**
     * Convert an FtpException to the corresponding TrackerException.
     * @param fExc the FtpException we want to convert.
     * @return the corresponding TrackerException object.
     */
    private TrackerException convertFtpExc(FtpException fExc) {
        // find exception
        try {
            // Rethrowing the exception and catching it again picks the branch by its runtime
            // class. Each subclass must stay above the final FtpException catch, which turns
            // everything else into a CommunicationException.
            throw fExc;
        }

        catch (FtpAbortedException exc) {
            return new AbortedException();
        }

        catch (FtpAlreadyConnectedException exc) {
            return new AlreadyConnectedException();
        }

        catch (FtpBusyException exc) {
            return new InterfaceBusyException(Tracker.res.getString("FTP_Busy"));
        }


        catch (FtpNoResponseException exc) {
            return new NoResponseException();
        }

        catch (FtpNotConnectedException exc) {
            return new NotConnectedException();
        }

        catch (FtpException exc) {
            return new CommunicationException(Tracker.res.getString("Unexpected_FTP_Exception"));
        }

    }


    private TrackerException exceptionFromReason(String exString) {
        int code;
        // The first word of the response is skipped and the second is taken as the code.
        StringTokenizer tokz = new StringTokenizer(exString);

        // skip first word
        tokz.nextToken();

        // get second word, which should be a hex number
        String codeStr = tokz.nextToken();
        try {
            // The code is parsed as hex, but the case labels below are the resulting decimal
            // values. A second word "1E" yields 30 and a TrackingStateException; "0D" yields 13
            // and a NoTargetException.
            code = Integer.parseInt(codeStr, 16);
        }
        catch (NumberFormatException exc) {
            return new CommunicationException(Tracker.res.getString(
                "FTP_Response_String_Not_In_Expected_Format"));
        }

        // The message shows the decimal value, so "1E" is reported as code 30.
        String codedStr = Tracker.res.getString("Code") + ": " + code;
        switch (code) {
            case 1:
                return new DeviceLockedException(codedStr);

            case 18:
                return new DoubleFaultException(codedStr);

            case 30:
                return new TrackingStateException(codedStr);

            case 13:
                return new NoTargetException(codedStr);

            case 48:
            case 2:
            case 4:
            case 9:
            case 17:
            case 3:
            case 8:
            case 16:
            case 12:
            case 14:
            case 10:
            case 11:
            case 25:
                return new InternalTrackerException(codedStr);

            case 27:
            case 49:
                return new DistanceSetException(codedStr);

            case 5:
            case 23:
            case 15:
            case 68:
                return new MotorStateException(codedStr);

            case 6:
            case 19:
                return new LaserStateException(codedStr);

            case 69:
                return new InternalDeviceFailureException(codedStr);

            case 70:
                return new HardwareNotInstalledException(codedStr);
            }
            // Any code not listed becomes a plain TrackerException.
            return new TrackerException(codedStr);
    }

/**
 * Helper function for creating the measureTypeList array for read
 * operation.
 * @param data_tags An array of used data tags.
 * @throws TrackerException
 * @return An integer array of data_tags' length, which represents different
 * data types.
 */
    private int[] createTypeList(DataTag[] data_tags) throws TrackerException {

        // Maps each tag's class to its wire type in tag order. Reads use this list to decode each
        // slot, so the list must stay aligned with the tags.
        int l = data_tags.length;
        int[] typeList = new int[l];

        for (int i = 0; i < l; ++i) {
            if (data_tags[i] instanceof DataTagUnsigned8) {
                typeList[i] = UNSIGNED8;
            }
            else if (data_tags[i] instanceof DataTagUnsigned16) {
                typeList[i] = UNSIGNED16;
            }
            else if (data_tags[i] instanceof DataTagUnsigned32) {
                typeList[i] = UNSIGNED32;
            }
            else if (data_tags[i] instanceof DataTagDouble) {
                typeList[i] = DOUBLE;
            }
            else {
                throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Data_Tag"));
            }
        }

        return typeList;
    }

/**
 * Reads the measured data from the tracker that was configured by
 * calling the <code>startMeasure</code> method.  The operation repeats for as
 * many measured points are asked for.
 * @param numSamples The number of measured samples to read.
 * @throws InterfaceBusyException A measurement read is already in
 * progress.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return the measured data specified by a MeasureCfg configuration,
 * including timestamps and sampling values.
 * @see TrackerInterface#startMeasure
 * @see TrackerInterface#stopMeasure
 */
    public MeasureData[] readMeasureData (int numSamples) throws
    TrackerException {
        MeasureData[] data = null;

        testAndSetReadData (true);
        try {
            data = readData (ftpClient, numSamples, measureTypeList, measureFilter);
        }
        catch (IOException ioExc) {
           throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        }
        catch (FtpException e) {
        	throw convertFtpExc(e);
        }
        finally {
            releaseReadData();
        }

        return data;
    }

    private void testAndSetReadData(boolean generalMeasure)
        throws TrackerException
    {
        synchronized (this) {
            if (!isConnected()) {
                throw new NotConnectedException();
            }
            // A read must match the kind of measure running. readMeasureData needs a startMeasure
            // and readMeasurePointData a startMeasurePoint; anything else throws
            // NoDataAvailableException.
            if (!isMeasuring() || (generalMeasure != generalMeasureFlag)) {
                throw new NoDataAvailableException();
            }
            if (readInProgress) {
                throw new InterfaceBusyException(
                   Tracker.res.getString("Read_In_Progress"));
            }
            // Only one reader at a time. Each read clears the flag again in its finally block.
            readInProgress = true;
        }
    }

    private MeasureData[] readData( Ftp ftp, int numSamples,
                                    int[] typeList, Filter filter )
            throws IOException, FtpException {

        // One datagram is read per sample, so the call blocks until numSamples packets have
        // arrived or the driver disconnects.
        MeasureData[] recArray = new MeasureData[numSamples];

        for (int i = 0; i < numSamples; ++i) {
           // read all data
           if (filter instanceof StdDevFilter) {
               // The buffer holds 8 bytes of timestamp plus 8 per tag. With StdDevFilter a second
               // block of 8 per tag follows for the deviations. Three tags need 32 bytes, or 64
               // with StdDevFilter.
               buf = new byte[((typeList.length * 8) + 8) * 2];
           }
           else {
               buf = new byte[(typeList.length * 8) + 8];
           }
           packet = new DatagramPacket(buf, buf.length);
           receiveDgPacket(dgSocket, packet);
           if(null == packet)
               throw new IOException();

           ByteArrayInputStream bpIn = new ByteArrayInputStream(packet.getData());
           DataInputStream in = new DataInputStream(bpIn);

           Object dataValue[] = new Object[typeList.length];
           Object stdDevValue[] = null;
           // The timestamp is two big-endian ints. The first is used whole and the second is
           // scaled by 1e-6, so 12 and 250000 give 12.25.
           double timeStamp = in.readInt() +
           (in.readInt() / 1.0E+6);
           for (int j = 0; j < typeList.length; ++j) {
                dataValue[j] = readDataElement( in, typeList[j]);
           }
           MeasureStdDev stdDev = null;
           // The deviation block follows the values in the same tag order and uses the same 8-byte
           // slots.
           if (filter instanceof StdDevFilter) {
               stdDevValue = new Object[typeList.length];
               for (int k = 0; k < typeList.length; ++k) {
                   stdDevValue[k] = readDataElement(in, typeList[k]);
               }

               stdDev = new MeasureStdDev(stdDevValue);
           }
           recArray[i] = new MeasureData(timeStamp, dataValue, stdDev);
        }

        return recArray;
    }

    private void releaseReadData() {
            readInProgress = false;
    }

    /**
     * Read a single data element from the stream.
     * @param dataInput input stream of datagram response packet.
     * @param typeCode code that identifies the data type.
     * @throws FtpException
     * @throws IOException
     * @return the data element.
     */
    private Object readDataElement( DataInputStream dataInput, int typeCode )
            throws FtpException, IOException {

        // Every element on the wire takes 8 bytes whatever its type. The value sits at the front
        // and the padding after it is skipped, so the next element starts on the following 8-byte
        // boundary. An unknown type code consumes no bytes and returns null.
        Number num = null;
        switch (typeCode)
        {
            case UNSIGNED8:
                // readByte is signed, so the mask turns 0xF0 (-16) into 240 before it is boxed as
                // a Short. One value byte is followed by 7 bytes of padding.
                int unsigned8 = ((int)dataInput.readByte() & 0xFF);
                num = new Short((short)unsigned8);
                dataInput.skip(7);
                break;


            case UNSIGNED16:
                num = new Integer(dataInput.readUnsignedShort());
                dataInput.skip(6);
                break;

            case UNSIGNED32:
                // The mask keeps all 32 bits unsigned: an int of -1 becomes 4294967295L.
                num = new Long(dataInput.readInt() & 0xFFFFFFFFL);
                dataInput.skip(4);
                break;

            case DOUBLE:
                num = new Double( dataInput.readDouble() );
                break;

            default:
                break;
         }

        return num;
    }


/**
 * Stops the measurement started by <code>startMeasure</code>.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#startMeasure
 * @see TrackerInterface#readMeasureData
 */
    public synchronized void stopMeasure() throws TrackerException {

        localStopMeasure(true);
    }

    /**
     * Convenience method for stopping points and quick-measures.
     */
    private synchronized void localStopMeasure(boolean generalMeasure)
            throws TrackerException {
        if (!isConnected()) {
            throw new NotConnectedException();
       }
        // A stop only applies to the matching kind, so stopMeasure does nothing while a point
        // measure runs.
        if (isMeasuring() && (generalMeasureFlag == generalMeasure)) {
            try {
                // "measure" without an address ends the data stream. I/O and no-response failures
                // still close the socket and mark the measure stopped. Other FTP errors leave it
                // marked running.
                ftpClient.command("measure", 10000);
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            }
            catch (FtpIOException e) {
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            }
            catch (FtpNoResponseException exc) {
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            }
            catch (FtpException e) {
            	throw convertFtpExc(e);
            }
        }
    }

/**
 * Starts the measurement of points (azimuth, zenith and distance with their status).
 * @param measurePoint A MeasureCfg configuration.
 * @throws CommunicationException Communication error with the firmware.
 * @throws MotorStateException Motors must be turned on and ready for
 * tracking.
 * @throws InterfaceBusyException A measurement is already in progress.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#readMeasurePointData
 */

    public void startMeasurePoint(MeasureCfg measurePoint)
                                             throws TrackerException {
       localStartMeasure (measurePoint, pointMeasurementTags, false);
    }

/**
 * Reads the measured point data from the tracker that was configured
 * by calling the startMeasurePoint method.
 * @param numSamples The number of measured samples to read.
 * @throws InterfaceBusyException A measurement read is already in progress.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return An array of MeasurePointData objects with azimuth, zenith, and distance points.
 */

    public MeasurePointData[] readMeasurePointData(int numSamples)
                                         throws TrackerException {

     testAndSetReadData(false);
     try
     {
       return readPointData (ftpClient, numSamples, measureFilter);
     }
     catch (IOException ioExc)
      { throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception")); }
     catch (FtpException e) {
     	 throw convertFtpExc(e);
     }
     finally
     {
        releaseReadData();
     }
    }

    /**
     * General function to read point data from the tracker. This method is used by
     * readPointData and readBkndPointData methods.
     * @param ftpClient Ftp client object of the appropriate Ftp client to be used for the
     * communication.
     * @param numSamples Number of measurements to be downloaded from the tracker.
     * @param measureFilter Filter object used for the measure data stream to be returned.
     * @return array of <code>MeasurePointData</code> objects associated with point data.
     * @throws IOException Thrown in case of any communication problem.
     * @throws FtpException Thrown in case of any Ftp communication problem.
     */
    private MeasurePointData[] localReadPointData(Ftp ftpClient, int numSamples,
           Filter measureFilter, boolean bkndMeasure, boolean factoryBkndOption)
            throws IOException, FtpException {

        // This is shared by foreground, background and factory background point reads. The two
        // flags only choose which socket and buffer fields are used.
        MeasurePointData[] recArray = new MeasurePointData[numSamples];

        for (int i = 0; i < numSamples; ++i) {
           // read all data
           ByteArrayInputStream bpIn
                   = null;
           if (!bkndMeasure) {

               // A 256-byte buffer easily holds one point record. The record is 8 timestamp bytes
               // plus six 8-byte slots (three values, three statuses), 56 bytes in all. With the
               // StdDevFilter tail of three deviations and two skipped slots it is 96 bytes.
               buf = new byte[32 * 8];
               packet = new DatagramPacket(buf, buf.length);
               receiveDgPacket(dgSocket, packet);

               if (null == packet)
                   throw new IOException();

               bpIn = new ByteArrayInputStream(packet.getData());

           }
           else if (factoryBkndOption) {
               factoryBkndBuf = new byte[32 * 8];
               factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
               receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);

               if (null == factoryBkndPacket)
                   throw new IOException();

               bpIn = new ByteArrayInputStream(factoryBkndPacket.getData());
           }
           else {
               bkndBuf = new byte[32 * 8];
               bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
               receiveDgPacket(bkndDgSocket, bkndPacket);

               if (null == bkndPacket)
                   throw new IOException();

               bpIn = new ByteArrayInputStream(bkndPacket.getData());
           }

           DataInputStream in = new DataInputStream(bpIn);

           double timeStamp = in.readInt() +
                              (in.readInt() / 1.0E+6);

           double az = ((Double) readDataElement( in, DOUBLE)).doubleValue();
           // IEEEremainder folds the angle into [-π, π], not [0, 2π): 4.0 rad becomes about -2.283
           // rad, and 7.0 rad becomes about 0.717 rad.
           az = Math.IEEEremainder(az, 2.0*Math.PI); // mod 2pi
           // read azimuth status
           int azStatus = ((Integer) readDataElement( in, UNSIGNED16)).intValue();

           double zen = ((Double) readDataElement( in, DOUBLE)).doubleValue();
           zen = Math.IEEEremainder(zen, 2.0*Math.PI); // mod 2pi
           // read zenith status
           int zenStatus = ((Integer) readDataElement( in, UNSIGNED16)).intValue();

           double dist = ((Double) readDataElement( in, DOUBLE)).doubleValue();
           // read distance status
           int distStatus = ((Integer) readDataElement( in, UNSIGNED16)).intValue();

           // The three statuses are ORed, so a bit set on any one axis flags the whole point.
           int status = azStatus | zenStatus | distStatus;
           // 0 = no error, 1 = inaccurate, 2 = error
           int measureDataStatus = 0;
           boolean validData = true;
           // DATA_ERROR gives status 2 even when DATA_INACCURATE is also set. The
           // adaptive-sampling bit is only looked at with an AdaptiveFilter and when neither of
           // the first two bits is set.
           if((status & StatusBits.DATA_ERROR) != 0) {
               measureDataStatus = 2;
           }
           else if ((status &  StatusBits.DATA_INACCURATE) != 0) {
               measureDataStatus = 1;
           }
           else if ((measureFilter instanceof AdaptiveFilter) &&
           ((status & StatusBits.DATA_ADAPTIVE_SAMPLING_INVALID) != 0)) {
                   measureDataStatus = 1;
           }

           MeasurePointStdDev pointStdDev = null;
           if( measureFilter instanceof StdDevFilter) {
              double azStdDev = ((Double) readDataElement( in, DOUBLE)).doubleValue();
              // A deviation is folded modulo π, which puts it in [-π/2, π/2].
              azStdDev = Math.IEEEremainder(azStdDev, Math.PI); // mod pi
              // An 8-byte slot sits between the azimuth and zenith deviations, and another between
              // zenith and distance. Both are skipped, not decoded.
              in.skip(8); // skip the reserved long

              double zenStdDev = ((Double) readDataElement( in, DOUBLE)).doubleValue();
              zenStdDev = Math.IEEEremainder(zenStdDev, Math.PI); // mod pi
              in.skip(8);

              double distStdDev = ((Double) readDataElement( in, DOUBLE)).doubleValue();

              pointStdDev = new MeasurePointStdDev(azStdDev, zenStdDev, distStdDev);
           }
           // sanity test: with a good status, anything below 1.0e-25 or above 1.0e10 is invalid
           double min = 1.0E-25;
           // && binds tighter than ||, so this is six separate tests. A value is rejected only
           // when its magnitude is outside [1e-25, 1e10] and its own status is 0. Distance is
           // compared without abs, so a distance below 1e-25, including any negative one, with
           // status 0 is rejected.
           double max = 1.0E10;
            if ( (Math.abs(az) < min) && (azStatus == 0) ||
                 (Math.abs(zen) < min) && (zenStatus == 0) ||
                   (dist < min) && (distStatus == 0)
                 || (Math.abs(az) > max) && (azStatus == 0) ||
                 (Math.abs(zen) > max) && (zenStatus == 0) ||
                 (dist > max) && (distStatus == 0) ) {
                validData = false;
            }


            if(validData) {
                recArray[i] = new MeasurePointData(timeStamp, az, zen, dist,
                                                   measureDataStatus, pointStdDev);
            }
            else { // if invalid data try to read next record
                // The rejected packet is dropped and the same slot is filled from the next packet.
                // Exactly numSamples accepted points come back, and the call keeps reading for as
                // long as rejected records keep arriving.
                i--; //decr loop counter
            }
        }
        return recArray;
    }

    /**
     * Reads point data of a point measurement.
     * @param ftpClient
     * @param numSamples
     * @param measureFilter
     * @throws IOException
     * @throws FtpException
     * @return the point data.
     */
    private MeasurePointData[] readPointData(Ftp ftpClient, int numSamples,
                                             Filter measureFilter)
       throws IOException, FtpException {
           return localReadPointData( ftpClient, numSamples, measureFilter, false, false);
    }

/**
 * Stops the measurement of points.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#readMeasurePointData
 */
    public synchronized void stopMeasurePoint() throws TrackerException {
        localStopMeasure(false);
    }

    /**
     * Begins the background measurement of a general group of data points.
     * @param config A MeasureCfg configuration.
     * @param dataTags An array of data tags consisting of points to be
     * measured.
     * @throws CommunicationException Communication error with the firmware.
     * @throws MotorStateException Motors must be turned on and ready for
     *                             tracking.
     * @throws InterfaceBusyException A measurement is already in
     *                                progress.
     * @throws TrackerException Misc. Generic error accessing the tracker.
     * @see TrackerInterface#readBkndMeasureData
     * @see TrackerInterface#stopBkndMeasure
     * @see TrackerInterface#startMeasure
     */
    public synchronized void startBkndMeasure
                             (
                              MeasureCfg config, DataTag[] dataTags)
        throws TrackerException {

        localStartBkndMeasure(config, dataTags, true, false);
    }

    /**
     * Begins the factory background measurement of a general group of data points.
     * @param config A MeasureCfg configuration.
     * @param dataTags An array of data tags consisting of points to be
     * measured.
     * @throws CommunicationException Communication error with the firmware.
     * @throws MotorStateException Motors must be turned on and ready for
     *                             tracking.
     * @throws InterfaceBusyException A measurement is already in
     *                                progress.
     * @throws TrackerException Misc. Generic error accessing the tracker.
     * @see TrackerInterface#readBkndMeasureData
     * @see TrackerInterface#stopBkndMeasure
     * @see TrackerInterface#startMeasure
     */
    public synchronized void startFactoryBkndMeasure
                             (
                              MeasureCfg config, DataTag[] dataTags)
        throws TrackerException {

        localStartBkndMeasure(config, dataTags, true, true);
    }

    /**
     * Convenience method for background measurements.
     */
private synchronized void localStartBkndMeasure
        (
         MeasureCfg config,
         DataTag[] dataTags,
         boolean generalMeasure,
         boolean factoryOption)
        throws TrackerException {

        int reply = 0;

        // Background starts also go through readyForCommand, so they are refused while a
        // foreground measure or a tracker command is running.
        readyForCommand();

        // There are two independent background slots. Slot 1 uses bkndmeas1.arg and "bkndmeasure
        // 1"; the factory slot 2 uses bkndmeas2.arg and "bkndmeasure 2". Each slot refuses a
        // second start while it runs.
        String cfgCmd = "\\data\\bkndmeas1.arg";
        if (factoryOption)
        {
            if (isFactoryBkndMeasuring())
            {
                throw new InterfaceBusyException(
                  Tracker.res.getString("Factory_Bkgnd_Measurement_In_Progress"));
             }
             else
             { cfgCmd = "\\data\\bkndmeas2.arg";}
        }
        else
        {
            if (isBkndMeasuring())
            {
                throw new InterfaceBusyException(
                   Tracker.res.getString("Bkgnd_Measurements_In_Progress"));
            }
        }

        Object result = checkAndSendCFGData(config, dataTags, true, factoryOption,
                                                ftpClient, cfgCmd);

        reply = receiveBkndMeasurementData(ftpClient, factoryOption);
        if (reply != Ftp.COMMAND_OK) {
            throw exceptionFromResponse(ftpClient, reply);
        }

        if (factoryOption)
        {
            if (result != null)
            {
                factoryBkndMeasureTypeList = (int[])result;
                factoryBkndMeasureFilter = config.getFilter();
            }
            factoryBkndGeneralMeasureFlag = generalMeasure;
            factoryBkndMeasureInProgress  = true;
        }
        else
        {
            if (result != null)
            {
                bkndMeasureTypeList = (int[])result;
                bkndMeasureFilter = config.getFilter();
            }
            bkndGeneralMeasureFlag  = generalMeasure;
            bkndMeasureInProgress  = true;
        }

    }

    private boolean isBkndMeasuring()
    {
        return bkndMeasureInProgress;
    }

    private boolean isFactoryBkndMeasuring()
    {
        return factoryBkndMeasureInProgress;
    }

    private int receiveBkndMeasurementData(Ftp ftp, boolean factoryOption)
            throws TrackerException {

        DatagramSocket dgSock = null;
        try {
            dgSock = new DatagramSocket();
            dgSock.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);

            // get remote address
            InetAddress dataAddr = ftp.getIPAddress();
            byte[] ip = dataAddr.getAddress();
            int localPort = dgSock.getLocalPort();

            int[] buffer = new int[4];
            for (int i = 0; i < 4; ++i) {
                buffer[i] = ip[i];
                if (buffer[i] < 0) {
                    buffer[i] = buffer[i] + 256; // get unsigned value
                }
            }

            // This uses the same address form as receiveMeasurementData, prefixed with the slot
            // number.
            String cmd = "bkndmeasure " +
                                   ((factoryOption)? "2 ":"1 ") +
                                   buffer[0] + "," +
                                   buffer[1] + "," + buffer[2] + "," +
                                   buffer[3] + "," +
                                   (localPort / 256) + "," +
                                   (localPort % 256);
            int reply = ftp.command(cmd, 10000);
            // The socket is stored only after the command returns. readBkndData,
            // localReadPointData and localStopBkndMeasure take it from these fields.
            if (factoryOption)
                factoryBkndDgSocket = dgSock;
            else
                bkndDgSocket = dgSock;
            return reply;
        }
        catch (SocketException sockExc) {
            if (dgSock != null)
                dgSock.close();
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        }
        catch (FtpException ftpExc) {
            throw convertFtpExc(ftpExc);
        }

    }
/**
 * Reads background measurement data.
 * @param numSamples The number of measured samples to read.
 * @throws NoDataAvailableException No background measurement is running.
 * @throws InterfaceBusyException Another thread is trying to read
 *                                background measurement data.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return Array of measure data for time stamps and data samples.
 * @see TrackerInterface#startBkndMeasure
 * @see TrackerInterface#stopBkndMeasure
 * @see TrackerInterface#readMeasureData
 */
    public MeasureData[] readBkndMeasureData(int numSamples)
                                         throws TrackerException {

        return localReadBkndMeasureData(numSamples, false);
    }

/**
 * Reads factory background measurement data.
 * @param numSamples The number of measured samples to read.
 * @throws NoDataAvailableException No factory background measurement is running.
 * @throws InterfaceBusyException Another thread is trying to read
 *                                background measurement data.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return Array of measure data for time stamps and data samples.
 * @see TrackerInterface#startFactoryBkndMeasure
 * @see TrackerInterface#stopFactoryBkndMeasure
 * @see TrackerInterface#readMeasureData
 */
    public MeasureData[] readFactoryBkndMeasureData(int numSamples)
                                         throws TrackerException {

        return localReadBkndMeasureData( numSamples, true);
    }

/**
 * General function used for background measure data read operation.
 * The read is retried when an FTP error occurs.
 *
 */
    private MeasureData[] localReadBkndMeasureData(int numSamples, boolean factoryOption)
                                                    throws TrackerException {
        // An FtpException during the read releases the read flag and starts the whole read over,
        // discarding samples already received in this call. An IOException ends the call instead.
        MeasureData[] data = null;
        boolean retry = false;
        do {
            retry = false;
            testAndSetBkndReadData(true, factoryOption);
            try {
                if (factoryOption)
                    data = readBkndData( true, numSamples, factoryBkndMeasureTypeList,
                                         factoryBkndMeasureFilter);
                else
                    data = readBkndData( false, numSamples,
                                         bkndMeasureTypeList, bkndMeasureFilter);
            }
            catch (IOException ioExc) {
                throw new CommunicationException(Tracker.res.getString(
                   "Measurement_Data_Exception"));
            }
            catch (FtpException e) {
                retry = true;
            }
            finally {
                releaseBkndReadData(factoryOption);
            }
        } while (retry);

        return data;
    }

    private void testAndSetBkndReadData(boolean generalMeasure, boolean factoryOption)
        throws TrackerException
    {
        synchronized (this) {
            if (!isConnected())
                throw new  NotConnectedException();

            // General background reads pass generalMeasure true and point background reads pass
            // false. Each must match how its slot was started.
            if (factoryOption)
            {
                if (!isFactoryBkndMeasuring() || (generalMeasure != factoryBkndGeneralMeasureFlag))
                    throw new NoDataAvailableException();

                if (factoryBkndReadInProgress)
                    throw new InterfaceBusyException(
                       Tracker.res.getString("Factory_Background_Read_In_Progress"));
                factoryBkndReadInProgress = true;
            }
            else
            {
                if (!isBkndMeasuring() || (generalMeasure != bkndGeneralMeasureFlag))
                    throw new NoDataAvailableException();

                if (bkndReadInProgress)
                    throw new InterfaceBusyException(
                       Tracker.res.getString("Background_Read_In_Progress"));
                bkndReadInProgress = true;
            }
        }
    }

    /**
     * This blocks until a packet arrives. A receive timeout (SocketTimeoutException is an
     * InterruptedIOException) is not an error. It retries while the driver is still connected and
     * becomes an IOException once ftpClient has been cleared.
     */
    private void receiveDgPacket(DatagramSocket socket, DatagramPacket packet)
                                                                throws IOException
    {
        do {
            try {
                socket.receive(packet);
                return;
            }
            catch (InterruptedIOException e) {
                // socket timed out, should see if still connected
                if (!isConnected())
                    throw new IOException();
            }
        } while (true);
    }
/**
 * This function reads background measurement data received via DatagramPacket objects.
 *
 */
    private MeasureData[] readBkndData( boolean factoryOption, int numSamples,
                                        int[] typeList, Filter filter )
        throws IOException, FtpException  {

        MeasureData[] recArray = new MeasureData[numSamples];

        for (int i = 0; i < numSamples; ++i) {
           // read all data
           ByteArrayInputStream bpIn = null;
            // The packet layout is the same as in readData, on the slot's own socket and buffer.
            if (factoryOption)
            {
                if (filter instanceof StdDevFilter) {
                    factoryBkndBuf = new byte[((typeList.length * 8) + 8) * 2];
                }
                else {
                    factoryBkndBuf = new byte[(typeList.length * 8) + 8];
                }
                factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
                receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
                if(null == factoryBkndPacket)
                    throw new IOException();

               bpIn = new ByteArrayInputStream(factoryBkndPacket.getData());
            }
            else
            {
                if (filter instanceof StdDevFilter) {
                    bkndBuf = new byte[((typeList.length * 8) + 8) * 2];
                }
                else {
                    bkndBuf = new byte[(typeList.length * 8) + 8];
                }
                bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
                receiveDgPacket(bkndDgSocket, bkndPacket);
                if(null == bkndPacket)
                    throw new IOException();

                bpIn = new ByteArrayInputStream(bkndPacket.getData());
            }

           DataInputStream in = new DataInputStream(bpIn);

           Object dataValue[] = new Object[typeList.length];
           Object stdDevValue[] = null;
           double timeStamp = in.readInt() +
           (in.readInt() / 1.0E+6);
           for (int j = 0; j < typeList.length; ++j) {
                dataValue[j] = readDataElement( in, typeList[j]);
           }
           MeasureStdDev stdDev = null;
           if( filter instanceof StdDevFilter) {
               stdDevValue = new Object[typeList.length];
               for (int k = 0; k < typeList.length; ++k) {
                   stdDevValue[k] = readDataElement(in, typeList[k]);
               }

           stdDev = new MeasureStdDev(stdDevValue);
           }
           recArray[i] = new MeasureData(timeStamp, dataValue, stdDev);
        }

        return recArray;
    }

/**
 * Releases the read flag after reading background measurement data.
 */
    private void releaseBkndReadData(boolean factoryOption) {
        synchronized (this) {
            if (factoryOption)
                factoryBkndReadInProgress = false;
            else
                bkndReadInProgress = false;
        }
    }

/**
 * Stops the background measurement.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#readBkndMeasureData
 * @see TrackerInterface#startBkndMeasure
 * @see TrackerInterface#stopMeasure
 */
        public void  stopBkndMeasure() throws TrackerException {

            localStopBkndMeasure(true, false);
        }

        public void  stopFactoryBkndMeasure() throws TrackerException {

            localStopBkndMeasure(true, true);
        }


private synchronized void localStopBkndMeasure(boolean generalMeasure,
                                                boolean factoryOption)
        throws TrackerException {
        if (!isConnected()) {
           throw new  NotConnectedException();
        }
        if (factoryOption)
        {
            if (isFactoryBkndMeasuring() && (generalMeasure == factoryBkndGeneralMeasureFlag)) {
                try {
                    // "bkndmeasure 2" without an address stops slot 2. I/O and no-response errors
                    // still close the socket and mark the slot stopped; other FTP errors leave it
                    // running.
                    ftpClient.command("bkndmeasure 2", 10000);
                    factoryBkndDgSocket.close();
                    factoryBkndPacket = null;
                    factoryBkndMeasureInProgress = false;
                }
                catch (FtpIOException e) {
                    factoryBkndDgSocket.close();
                    factoryBkndPacket = null;
                    factoryBkndMeasureInProgress = false;
                }
                catch (FtpNoResponseException exc) {
                    factoryBkndDgSocket.close();
                    factoryBkndPacket = null;
                    factoryBkndMeasureInProgress = false;
                }
                catch (FtpException e) {
                	throw convertFtpExc(e);
                }
            }
        } else {
            if (isBkndMeasuring() && (generalMeasure == bkndGeneralMeasureFlag)) {
                try {
                    // Slot 1 follows the same rules as slot 2 above.
                    ftpClient.command("bkndmeasure 1", 10000);
                    bkndDgSocket.close();
                    bkndPacket = null;
                    bkndMeasureInProgress = false;
                }
                catch (FtpIOException e) {
                    bkndDgSocket.close();
                    bkndPacket = null;
                    bkndMeasureInProgress = false;
                }
                catch (FtpNoResponseException exc) {
                    bkndDgSocket.close();
                    bkndPacket = null;
                    bkndMeasureInProgress = false;
                }
                catch (FtpException e) {
                	throw convertFtpExc(e);
                }
            }
        }
    }

/**
 * Begins the measurement of background points.
 * @param config A MeasureCfg configuration.
 * @throws CommunicationException Communication error with the firmware.
 * @throws MotorStateException Motors must be turned on and ready for tracking.
 * @throws InterfaceBusyException A measurement is already in
 *                                progress.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
    public synchronized void startBkndMeasurePoint(
                                           MeasureCfg config)
        throws TrackerException {

        localStartBkndMeasurePoint(config, false);
    }


/**
 * Begins the factory measurement of background points.
 * @param config A MeasureCfg configuration.
 * @throws CommunicationException Communication error with the firmware.
 * @throws MotorStateException Motors must be turned on and ready for tracking.
 * @throws InterfaceBusyException A measurement is already in
 *                                progress.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#readFactoryBkndMeasurePointData
 */
    public synchronized void startFactoryBkndMeasurePoint(MeasureCfg config)
        throws TrackerException {

        localStartBkndMeasurePoint(config, true);
    }


/**
 * Starts a background point measure with the fixed six point tags and generalMeasure false. It
 * must be read with the point readers and stopped with the point stop methods.
 */
private synchronized void localStartBkndMeasurePoint(MeasureCfg config, 
                                                                            boolean factoryOption)
        throws TrackerException {

         // ask for point measurements only
         DataTag[] dataTags = new DataTag[6];

          // hold tag Ids for point measures.
          dataTags[0] = new DataTagDouble("target.corrected.azimuth.value");
          // These are the same six tags as pointMeasurementTags, in the same order. Background
          // point packets are decoded by the same localReadPointData.
          dataTags[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
          dataTags[2] = new DataTagDouble("target.corrected.zenith.value");
          dataTags[3] = new DataTagUnsigned16("target.corrected.zenith.status");
          dataTags[4] = new DataTagDouble("target.corrected.distance.value");
          dataTags[5] = new DataTagUnsigned16("target.corrected.distance.status");
          localStartBkndMeasure(config, dataTags, false, factoryOption);
    }

/**
 * Reads background measurement data for point measures.
 * @param numSamples The number of measured samples to read.
 * @throws NoDataAvailableException No background point measurement is running.
 * @throws InterfaceBusyException Another thread is trying to read
 * background measurement data.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return an array of background measure points.
 */

    public MeasurePointData[] readBkndMeasurePointData(int numSamples)
                                                       throws TrackerException {

        testAndSetBkndReadData(false, false);
        try {
            return readBkndPointData( ftpClient, false, numSamples, bkndMeasureFilter);
        }
        catch (IOException ioExc) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        }
        catch (FtpException e) {
        	throw convertFtpExc(e);
        }
        finally {
            releaseBkndReadData(false);
        }
    }


/**
 * Reads factory background measurement data for point measures.
 * @param numSamples The number of measured samples to read.
 * @throws NoDataAvailableException No factory background point measurement is running.
 * @throws InterfaceBusyException Another thread is trying to read
 * background measurement data.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return an array of background measure points.
 * @see TrackerInterface#startFactoryBkndMeasurePoint
 */

    public MeasurePointData[] readFactoryBkndMeasurePointData(int numSamples)
                                                       throws TrackerException {

        testAndSetBkndReadData(false, true);
        try {
            return readBkndPointData( ftpClient, true, numSamples, factoryBkndMeasureFilter);
        }
        catch (IOException ioExc) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        }
        catch (FtpException e) {
        	throw convertFtpExc(e);
        }
        finally {
            releaseBkndReadData(true);
        }
    }

/**
 * Stops the measurement of background points.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#readBkndMeasurePointData
 */
    public void  stopBkndMeasurePoint() throws TrackerException {

        localStopBkndMeasure(false, false);
    }

/**
 * Stops the measurement of factory background points.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#readFactoryBkndMeasurePointData
 */
    public void  stopFactoryBkndMeasurePoint() throws TrackerException {

        localStopBkndMeasure(false, true);
    }

    private MeasurePointData[] readBkndPointData( Ftp ftp, boolean factoryOption,
                                                  int numSamples, Filter measureFilter)
                                                  throws IOException, FtpException {

        return localReadPointData( ftp, numSamples, measureFilter, true, factoryOption);
    }

/**
 * Begins receiving any asynchronously-generated messages
 * from the tracker.
 * A separate thread should call the readAsyncMsg()
 * function.
 * @throws CommunicationException Communication error with the firmware.
 * @throws InterfaceBusyException the interface is already listening.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#readAsyncMsg()
 * @see TrackerInterface#stopAsync()
 */
    public synchronized void startAsync() throws TrackerException {

        int reply = 0;
        byte[] ip;
        // get next unused free port
        int localPort = 0;
        int[] buffer = new int[4];

        readyForCommand();
        // asyncRunning() is true exactly while asyncSocket is non-null.
        if (asyncRunning()) {
            throw new InterfaceBusyException(Tracker.res.getString("Async_Already_Running"));
        }

        try {
            // A fresh socket on a free local port is opened, and that port is sent in the asyncmsg
            // command.
            asyncSocket = new DatagramSocket();
            asyncSocket.setSoTimeout(DATAGRAM_SOCKET_TIMEOUT);
            localPort = asyncSocket.getLocalPort();

            InetAddress dataAddr = ftpClient.getIPAddress();
            ip = dataAddr.getAddress();
            for (int i = 0; i < 4; ++i) {
                buffer[i] = ip[i];
                if (buffer[i] < 0) {
                    buffer[i] = buffer[i] + 256; // get unsigned value
                }
            }
            String command = "asyncmsg "
                                   + buffer[0] + ","
                                   + buffer[1] + "," + buffer[2] + "," +
                                   buffer[3] + "," + (localPort / 256) + "," +
                                   (localPort % 256);
            reply = ftpClient.command(command, 10000);
            asyncReadInterrupted = false;
            asyncReadInProgress = false;
            // The asyncmsg command must answer 228. Any other reply closes the new socket, so
            // asyncRunning() stays false.
            if (reply != 228) {
               asyncSocket.close();
               asyncSocket = null;
               throw exceptionFromResponse(ftpClient, reply);
            }
        }
        catch (FtpException ftpExc) {
            if(asyncSocket!=null) {
                asyncSocket.close();
                asyncSocket = null;
            }
            throw convertFtpExc(ftpExc);
        }
        catch (IOException sockExc) {
            if(asyncSocket!=null) {
                asyncSocket.close();
                asyncSocket = null;
            }
            throw new CommunicationException(Tracker.res.getString("IO_Exception"));
        }
    }


    private boolean asyncRunning() {
        return (asyncSocket != null);
    }

/**
 * Returns the status change history of the connected tracker.
 * @throws CommunicationException Communication error with the firmware.
 * @throws NoDataAvailableException There are no recent changes.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return an array of <code>Status</code> objects.
 */

    public Status[] statusHistory() throws TrackerException {

        Object[] list = getHistory("\\message\\stathst.dat", Status.class);
        Status[] ary = new Status[list.length];

        for (int i = 0, size = list.length; i < size; i++) {
            ary[i] = (Status) list[i];
        }

        return ary;
    }

/**
 * Returns the change history of the connected tracker.
 * @throws CommunicationException Communication error with the firmware.
 * @throws NoDataAvailableException There are no recent changes.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return an array of status changes.
 */
    private Change[] changeHistory()  throws TrackerException {

        Object[] list = getHistory("\\message\\eventhst.dat", Change.class);
        Change[] ary = new Change[list.length];

        for (int i = 0, size = list.length; i < size; i++) {
            ary[i] = (Change) list[i];
        }

        return ary;
    }

/**
 * Stops the receiving of asynchronous messages.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#startAsync
 */
    public synchronized void stopAsync() throws TrackerException {


        readyForCommand();
        // Stopping also goes through readyForCommand, so it fails while a foreground measure or
        // command is running.
        if (!asyncRunning())
            return;

        try {
            // "asyncmsg" without an address stops the messages. I/O and no-response errors still
            // close the socket locally.
            ftpClient.command("asyncmsg", 1000);
            asyncSocket.close();
            asyncSocket = null;
            asyncPacket = null;
        }
        catch (FtpIOException e) {
            asyncSocket.close();
            asyncSocket = null;
            asyncPacket = null;
        }
        catch (FtpNoResponseException exc) {
            asyncSocket.close();
            asyncSocket = null;
            asyncPacket = null;
        }
        catch (FtpException e) {
        	throw convertFtpExc(e);
        }

    }

/**
 * Returns the next asynchronously-generated message.
 * startAsync() must be called before this command can function properly.
 * @throws NoDataAvailableException there is no asynchronously generated
 * message available.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return the next asychronous message.
 * @see TrackerInterface#startAsync
 * @see TrackerInterface#stopAsync
 */
    public AsyncMsg readAsyncMsg() throws TrackerException {

        String line = null;
        AsyncMsg msg = null;

        synchronized (this) {
            if (!asyncRunning())
                throw new NoDataAvailableException();
            asyncReadInProgress = true;
        }

        try {
            // This keeps receiving until a packet yields a message. Only the first line of each
            // 256-byte packet is parsed.
            while (((line == null) || (msg == null)) && !asyncReadInterrupted) {
                try {
                    asyncBuf = new byte[256];
                    asyncPacket = new DatagramPacket(asyncBuf, asyncBuf.length);
                    receiveDgPacket(asyncSocket, asyncPacket);

                    ByteArrayInputStream bpIn = new ByteArrayInputStream(asyncPacket.getData());
                    asyncInput = new BufferedReader(new InputStreamReader(bpIn));

                    line = asyncInput.readLine();
                    msg = convertLineToAsync(line);
                }
                catch (InterruptedIOException e) { }
                catch (IOException ioExc) {
                    throw new NoDataAvailableException();
                }
            }
        }
        finally {
            // asyncReadInProgress is cleared under the lock. This thread then waits as long as
            // asyncReadInterrupted is set, until it is notified.
            synchronized (this) {
                asyncReadInProgress = false;
                while (asyncReadInterrupted) {
                    try { wait(); }
                    catch (InterruptedException ioExc) { }
                }
            }
        }

        return msg;
    }

/**
 * Returns the diagnostics history of the connected tracker.
 * @throws CommunicationException Communication error with the firmware.
 * @throws NoDataAvailableException There are no recent diagnostic
 * messages.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return the array of <code>Diagnostic</code> objects.
 */
    public Diagnostic[] diagnosticHistory() throws TrackerException {

        Object[] list = getHistory("\\message\\diaghst.dat", Diagnostic.class);
        Diagnostic[] ary = new Diagnostic[list.length];

        for (int i = 0, size = list.length; i < size; i++) {
            ary[i] = (Diagnostic) list[i];
        }

        return ary;
    }

    private Object[] getHistory(String  fileName, Class snippetType)
                                                 throws TrackerException {

        AsyncMsg msg;
        int reply;
        TrackerException exception = null;
        ArrayList array = null;

        readyForCommand();

        try {
            array = new ArrayList();
            // This downloads a history file and keeps only the messages whose class is exactly
            // snippetType.
            reply = ftpClient.receiveStart(fileName);
            if (Ftp.OPENING_DATA_CONNECTION != reply)
                throw exceptionFromResponse(ftpClient, reply);

            try {
                // A null line ends the file, and a no-response error while reading is treated the
                // same way. Lines that do not parse are skipped.
                for (String line; (null != (line = ftpClient.receiveLine()));) {
                    try
                    {
                        msg = convertLineToAsync(line);
                        if (snippetType == msg.getClass())
                        {
                            array.add(msg);
                        }
                    }
                    catch (DataFormatException e) // ignore unknown lines
                    { }
                }
            }
            catch (FtpNoResponseException e)
            { } // tracker closed connection when data sent
        }
        catch (FtpException exc) {
            exception = convertFtpExc(exc);
        }
        finally {
            try {
                // A close reply other than DATA_PORT_CLOSED overrides any earlier exception.
                reply = ftpClient.receiveEnd();
                if (Ftp.DATA_PORT_CLOSED != reply) exception = exceptionFromResponse(ftpClient, reply);
            }
            catch (FtpException exc) {
                if (null == exception)
                exception = convertFtpExc(exc);
            }
        }

        if (null != exception) throw exception;
        // An empty result, including a file with only other message kinds, becomes
        // NoDataAvailableException rather than an empty array.
        if ((null == array) || (0 == array.size()))
            throw new NoDataAvailableException();

        return(array.toArray());
    }

/**
 * Converts an AsyncMsg string to its corresponding AsyncMsg object.
 * @param line The asynchronous message string.
 * @return the AsyncMsg object.
 * @throws DataFormatException The string is not formatted
 * properly to convert to an AsyncMsg.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerInterface#readAsyncMsg
 */

    private AsyncMsg convertLineToAsync(String line) throws
        TrackerException {
        AsyncMsg msg = null;

        StringTokenizer tokz = new StringTokenizer(line);
        try {
            // The first character of the first word picks the message kind: D diagnostic, E
            // change, S status, A alarm. A blank line or any other letter ends in
            // DataFormatException.
            char msgChar = tokz.nextToken().charAt(0);
            switch (msgChar) {
                case 'D':
                    msg = convertToDiag(line, tokz);
                    break;

                case 'E':
                    msg = convertToChange(line, tokz);
                    break;

                case 'S':
                    msg = convertToStatus(line, tokz);
                    break;

                case 'A':
                    msg = convertToAlarm(line, tokz);
                    break;
                default:
                     throw new NoSuchElementException();
            }

        }
        catch (NoSuchElementException exc) {
            throw new DataFormatException();
        }

        return msg;
    }

    private Diagnostic convertToDiag(String line, StringTokenizer tokz) {

        // After the letter the line holds the code (hex), param1, param2, task, timestamp
        // (decimal) and reserved (hex). A code outside diagMap maps to 0.
        int diagCode = Integer.parseInt(tokz.nextToken(), 16);
        int diagnostic;

        if ((diagCode >= 0) && (diagCode < diagMap.length)) {
            diagnostic = diagMap[diagCode];
        }
        else {
            diagnostic = 0;
        }


        // The code is written in decimal here even though it was read as hex.
        String comment = "Code=" + diagCode + " ";
        comment += ("Param1=" + tokz.nextToken() + " ");
        comment += ("Param2=" + tokz.nextToken() + " ");
        comment += ("Task=" + tokz.nextToken());


        double timeStamp = Double.parseDouble(tokz.nextToken());
        int reserved = Integer.parseInt(tokz.nextToken(), 16);

        return new Diagnostic( diagnostic, timeStamp, reserved, comment);
    }

    private Change convertToChange(String line, StringTokenizer tokz) {


        // changes from the tracker
        int changeCode = Integer.parseInt(tokz.nextToken(),16);
        // Only the low byte picks the entry: "103" (0x103) becomes 3 and indexes changeMap with 3.
        // A result past the end of changeMap maps to 0.
        changeCode &= 0x000000FF; // strip off all but low-order byte
        int change;
        if ((changeCode >= 0) && (changeCode < changeMap.length)) {
            change = changeMap[changeCode];
        }
        else {
            change = 0;
        }

        // The argument is decimal, unlike the code and reserved fields, which are hex.
        int argument = Integer.parseInt(tokz.nextToken());
        Object argObject = null;
        switch (change) {
            // Types 1 and 2 both give a Boolean but with opposite sense. An argument of 1 means
            // true for type 1, while 0 means true for type 2.
            case 1:
                argObject = new Boolean(1 == argument);
                break;

            case 2:
                argObject = new Boolean(0 == argument);
                break;

            case 3:
                argObject = constructDistanceMode(argument);
                break;

            // A target code this driver does not know leaves the argument null instead of failing
            // the whole line.
            case 4:
                try {
                    argObject = constructTargetType(argument);
                }
                catch (TrackerException exc) { }
                break;

        }

        double time = Double.parseDouble(tokz.nextToken());
        int reserved = Integer.parseInt(tokz.nextToken(), 16);
        return new Change(change, time, reserved, line, argObject);
    }

    /**
     * Line layout is code (hex, low byte only), on/off word, time, reserved (hex). Only "on", in
     * any case, means active.
     */
    private Status convertToStatus(String line, StringTokenizer tokz) {

        int statusCode = Integer.parseInt(tokz.nextToken(), 16);
        statusCode &= 0x000000FF; // mask off all but bottom
        String activation = tokz.nextToken();
        double time = Double.parseDouble(tokz.nextToken());
        int reserved = Integer.parseInt(tokz.nextToken(), 16);

        // check if on
        boolean activate = (0 == activation.compareToIgnoreCase("on"));
        // figure out which status
        int status;
        // Codes beyond statusMap map to 0.
        if ((statusCode >= 0) && (statusCode < statusMap.length)) {
            status = statusMap[statusCode];
        }
        else {
            status = 0;
        }
        return new Status( status, activate, time,
              reserved, line);
    }

    /**
     * Here the alarm number is decimal and reserved is hex. Only "on", in any case, means active.
     */
    private Alarm convertToAlarm(String line, StringTokenizer tokz) {
        int alarmNum = Integer.parseInt(tokz.nextToken());
        String activation = tokz.nextToken();
        double time = Double.parseDouble(tokz.nextToken());
        int reserved = Integer.parseInt(tokz.nextToken(), 16);

        return new Alarm(alarmNum, (0 == activation.compareToIgnoreCase("on")),
            time, reserved, line);
    }

/**
 * Returns the alarm history of the connected tracker.
 * @throws CommunicationException Communication error with the firmware.
* @throws NoDataAvailableException There are no recent alarms.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return the array of <code>Alarm</code> objects.
 */

public Alarm[] alarmHistory() throws TrackerException {
        Object[] list = getHistory("\\message\\alarmhst.dat", Alarm.class);
        Alarm[] ary = new Alarm[list.length];

        // convert to Alarm array
        for (int i = 0, size = list.length; i < size; i++) {
            ary[i] = (Alarm) list[i];
        }

        return ary;
    }

        /**
* Writes data to a tracker.  The data may be time-varying or
* configuration data.
*
* @param dataTags A DataTag[] array consisting of the data tags to be written.
* @param dataItem The values to be written.
* @throws CommunicationException Communication error with the firmware.
* @throws TrackerException Misc. Generic error accessing the tracker.
* @see DataTag
*
*/

public synchronized void writeOneTimeData(
        DataTag[] dataTags, Object[] dataItem) throws TrackerException {
        TrackerException exception = null;
        int reply;

        readyForCommand();
        // The tag list is sent first and the values sent next are matched to it by position.
        // dataItem must therefore have at least as many entries as dataTags, in the same order.
        writeOneTimePoints(dataTags);
        try {
            reply = ftpClient.sendStart("\\data\\singlbin.dat");
            if (Ftp.OPENING_DATA_CONNECTION != reply) {
                throw exceptionFromResponse(ftpClient, reply);
            }
        } // try
        catch (FtpException fex) {
        	throw convertFtpExc(fex);
        }
        // The wire types come from the tags, not from the values, so each dataItem must be boxed
        // to match its tag.
        int[] typeList = createTypeList(dataTags);
        try
        {
            int l = dataTags.length;
            for( int i=0; i<l; ++i )
            {
                writeDataElement( dataItem[i], typeList[i] );
            }
        } // try
        catch (FtpException exc) {
            exception = convertFtpExc(exc);
        }
        finally {
            try
            {
                // sendEnd runs in finally, so the data connection is always closed. A reply other
                // than DATA_PORT_CLOSED replaces any earlier exception.
                reply = ftpClient.sendEnd(10000);
                if (Ftp.DATA_PORT_CLOSED != reply) {
                    exception = exceptionFromResponse(ftpClient, reply);
                }
            }
            catch (FtpException exc)
            {
                if (null == exception) {
                    exception = convertFtpExc(exc);
                }
            }
        } // finally

        if (null != exception) {
           throw exception;
        }
}

    /**
     * This is the outgoing mirror of readDataElement, and every value is zero-padded to 8 bytes.
     * U8 is 1+1+2+4 bytes, U16 is 2+2+4, U32 is 4+4 and DOUBLE is 8. The Object must be the boxed
     * type the tag implies (Short, Integer, Long, Double), otherwise the cast throws
     * ClassCastException.
     */
    private void writeDataElement(Object data, int typeCode) throws FtpException
    {
        switch (typeCode)
        {
            case UNSIGNED8:
                byte unsigned8 = (byte)( ((Short)data).shortValue() & 0xFF );
                ftpClient.sendByte( unsigned8 );
                ftpClient.sendByte( (byte)0 );
                ftpClient.sendUnsignedShort(0);
                ftpClient.sendUnsignedInt(0);
                break;

            case UNSIGNED16:
                ftpClient.sendUnsignedShort(((Integer)data).intValue());
                ftpClient.sendUnsignedShort( 0 );
                ftpClient.sendUnsignedInt(0);
                break;

            case UNSIGNED32:
                ftpClient.sendUnsignedInt(((Long)data).longValue());
                ftpClient.sendUnsignedInt(0);
                break;

            case DOUBLE:
                ftpClient.sendDouble( ((Double)data).doubleValue() );
                break;

            default:
                break;
         } // switch
    }

/**
 * Reads data pertaining to a tag.  If multiple tags are queried, they
 * will be returned in the order they were queried.
 * @param dataTags A queriable data tag object.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return the values read, in the order of the tags.
 * @see DataTag
 */


        public synchronized Object[] readOneTimeData(DataTag[] dataTags)
                                    throws TrackerException {

            TrackerException exception = null;
            int reply;

            // Because of readyForCommand, every one-time read throws InterfaceBusyException while
            // a foreground measure or a command is running. That includes queries such as
            // motorsOn(), targetPresent() and initialized().
            readyForCommand();
            // The tag names go to single.arg first. The values in singlbin.dat are then matched to
            // those tags by position, each in an 8-byte slot.
            writeOneTimePoints(dataTags);
            Object data[] = new Object[dataTags.length];
            int[] typeList = createTypeList(dataTags);
            try {
               reply = ftpClient.receiveStart("\\data\\singlbin.dat");
               if (Ftp.OPENING_DATA_CONNECTION != reply) {
                   throw exceptionFromResponse( ftpClient, reply);
               }
            }
            catch (FtpException fex) {
            	throw convertFtpExc(fex);
            }

            try {
               int l = dataTags.length;
               for( int i=0; i<l; ++i) {
                   // Values come back as Short, Integer, Long or Double according to the DataTag
                   // class, which is why callers cast the results to those types.
                   data[i] = readDataElement( ftpClient, typeList[i]);
               }
            }
            catch (FtpException exc) {
               exception = convertFtpExc(exc);
            }
            finally {
               try {
                   reply = ftpClient.receiveEnd();
                   if (Ftp.DATA_PORT_CLOSED != reply) {
                       exception = exceptionFromResponse(ftpClient, reply);
                   }
               }
               catch (FtpException exc) {
                   if (null == exception) {
                       exception = convertFtpExc(exc);
                   }
               }
            }

            if (null != exception) {
                throw exception;
            }
            return data;
        }

    /**
     * This sends one tag name per line. The close reply only counts when nothing failed while
     * sending.
     */
    private void writeOneTimePoints(DataTag[] dataTags)
        throws TrackerException {

        TrackerException exception = null;
        int reply;
        try {
            reply = ftpClient.sendStart("\\data\\single.arg");
            if (reply != Ftp.OPENING_DATA_CONNECTION) {
               throw exceptionFromResponse( ftpClient, reply);
            }
        }
        catch (FtpException ftpExc) {
        	throw convertFtpExc(ftpExc);
        }

        try {
            for (int i = 0; i < dataTags.length; ++i) {
               ftpClient.sendLine(dataTags[i].getName());
            }
        }
        catch (FtpException exc) {
            exception = convertFtpExc(exc);
        }
        finally {
            try {
                reply = ftpClient.sendEnd(10000);
                if ((reply != Ftp.DATA_PORT_CLOSED) && (exception == null)) {
                    exception = exceptionFromResponse(ftpClient, reply);
                }
            }
            catch (FtpException exc) {
                if (exception == null) {
                    exception = convertFtpExc(exc);
                }
            }
        }

        if (exception != null) {
           throw exception;
        }

    }

    /**
     * This is the same 8-byte slot layout as the datagram version, read from the FTP data
     * connection instead.
     */
    private Object readDataElement (Ftp client, int typeCode)
            throws FtpException {

         Number num = null;
         switch (typeCode)
         {
            case UNSIGNED8:
                int unsigned8 = ((int)client.receiveByte() & 0xFF);
                num = new Short((short)unsigned8);
                client.receiveSkip(7);
                break;

            case UNSIGNED16:
                num = new Integer(client.receiveUnsignedShort());
                client.receiveSkip(6);
                break;

            case UNSIGNED32:
                num = new Long(client.receiveUnsignedInt());
                client.receiveSkip(4);
                break;

            case DOUBLE:
                num = new Double( client.receiveDouble() );
                break;

            default:
                break;
         } // switch
        return num;

    }


/**
 * Returns whether the driver is connected to a tracker.
 * @return A boolean value indicating whether a connection is
 * established. <code>True</code> indicates an established connection.
* @throws TrackerException Unknown error.
 */


        public boolean connected() throws TrackerException {
            return isConnected();
        }


/**
 * Returns a boolean value indicating whether a target is present.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return A boolean value indicating whether a valid target is present.
 * <code>True</code> indicates that a target is present. */
        public boolean targetPresent () throws TrackerException
        {
            DataTag[] dt = new DataTag[1];
            dt[0] = new DataTagUnsigned32("target.state");
            // Only TARGET_PRESENT counts; MARGINAL_TARGET returns false.
            return (((Long) readOneTimeData(dt)[0]).intValue() == TargetState.TARGET_PRESENT);
        }

/**
 * Returns a boolean value indicating whether the target location is valid.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return A boolean value indicating whether a target location is valid.
 * <code>True</code> indicates that azimuth, zenith and distance are valid.
 */
        public boolean targetLocationValid () throws TrackerException
        {
            DataTag[] dts = new DataTag[3];
            dts[0] = new DataTagUnsigned16("target.corrected.azimuth.status");
            dts[1] = new DataTagUnsigned16("target.corrected.zenith.status");
            dts[2] = new DataTagUnsigned16("target.corrected.distance.status");

            Object[] res = readOneTimeData(dts);
            // Valid only when all three statuses are exactly 0. Any bit set, DATA_MANUAL included,
            // counts as invalid.
            return (((Integer)res[0]).intValue() == 0 &&
                    ((Integer)res[1]).intValue() == 0 &&
                    ((Integer)res[2]).intValue() == 0);
        }

/**
 * Returns a boolean value indicating whether the motors are on.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return A boolean value indicating whether the motors are on.
 * <code>True</code> indicates that the tracker motors are turned on.
 */

        public boolean motorsOn () throws TrackerException {
            DataTag[] dt = new DataTag[1];
            dt[0] = new DataTagUnsigned32("servo.motor_state.current");
            // Only MotorState.ON counts; manual, failed and initializing states return false.
            return (((Long)readOneTimeData(dt)[0]).intValue() == MotorState.ON);
        }

/**
 * Returns a boolean value indicating if the tracker is initialized.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return A boolean value of whether the tracker is initialized.
 * <code>True</code> indicates that the tracker is initialized.
 */

        public boolean initialized () throws TrackerException
        {
            return initialized(true);
        }
        public boolean initialized (boolean force) throws TrackerException {
            DataTag[] dts = new DataTag[4];
            DataTag[] dt = new DataTag[1];
            dts[0] = new DataTagUnsigned32("servo.motor_state.current");
            dts[1] = new DataTagUnsigned16("position_device.psd.raw.a.status");
            dts[2] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
            dts[3] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");

            Object[] res = readOneTimeData(dts);
            // Only motor states ON and OFF can count as initialized; any other state returns
            // false.
            if (((Long)res[0]).longValue() == MotorState.ON ||
                ((Long)res[0]).longValue() == MotorState.OFF ) {
               if (0 != (((Integer)res[1]).intValue() & StatusBits.DATA_NOT_INITIALIZED))
                   return false;
               // Bits 0x0001 (DATA_ERROR) and 0x0020 (DATA_NOT_INITIALIZED) are tested on both
               // encoder statuses.
               if (0 != (1 & ((Integer)res[2]).intValue())  || 0 != (0x0020 &
                ((Integer)res[2]).intValue()) ||
                   0 != (1 & ((Integer)res[3]).intValue())  || 0 != (0x0020 &
                ((Integer)res[3]).intValue()))
                    return false;
                // force true skips the zero-correct check. With force false that status must be
                // exactly 0.
                if(force)
                    return true;
                else {
                    dt[0] = new DataTagUnsigned16("system.zero_correct.time.status");
                    int result = ((Integer)readOneTimeData(dt)[0]).intValue();
                    if(result == 0) {
                        return true;
                    }
                }
            }
           return false;
        }

/**
 * Returns a boolean value indicating if the tracker is tracking.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return A boolean value indicating whether the tracker is tracking the target.
 * <code>True</code> indicates that the tracker is tracking.
 */

        public boolean trackingOn () throws TrackerException {
            DataTag[] dt = new DataTag[1];
            dt[0] = new DataTagUnsigned32("servo.tracking_mode");
            // TrackingMode.ON is 0, so a reading of 0 means tracking.
            return ((Long)readOneTimeData(dt)[0]).intValue() == TrackingMode.ON;
        }

/**
 * Returns a boolean value indicating if the tracker contains an ADM.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return A boolean value indicating tracker has an ADM.
 */

        public boolean admCapable () throws TrackerException
        {
            return isADMCapable;
        }

/**
 * Returns a boolean value indicating if the tracker supports the ADM only distance mode.
 * @return A boolean value indicating tracker can do colinear ADM distance measurement.
 */
          public boolean admOnlyCapable () {
           return isADMOnlyCapable;
          }

/**
 * Returns a boolean value indicating if the tracker has an interferometer.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return A boolean value indicating tracker has an interferometer.
 */

        public boolean interferometerCapable () throws TrackerException
        {
            return isIFMCapable;
        }

/**
 * Returns a boolean value indicating if the tracker has a level.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return a boolean value indicating whether the tracker does the level
 * measurement.
 */
        public boolean levelCapable () throws TrackerException
        {
            return isLevelCapable;
        }

/**
 * Returns the current measurement mode of the tracker.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return DistanceMode
 * @see DistanceMode
 */

        public DistanceMode distanceMeasureMode() throws TrackerException
        {
            DataTag[] dt = new DataTag[1];
            dt[0] = new DataTagUnsigned32("system.distance_mode");
            return constructDistanceMode(((Long)readOneTimeData(dt)[0]).intValue());
        }

        private DistanceMode constructDistanceMode(int mode) {
            switch (mode) {
                case DistanceMeasureMode.USER_SPECIFIED:
                    return new UserSpecifiedDistance();

                case DistanceMeasureMode.IFM_SET_BY_ADM:
                    return new InterferometerSetByADM();

                case DistanceMeasureMode.ADM_ONLY:
                    return new ADMOnly();

                case DistanceMeasureMode.IFM_ONLY:
                    return new InterferometerOnly();
            }

            // Unknown mode codes are treated as interferometer only.
            return new InterferometerOnly();
        }

/**
 * Returns the type of target.
 * SMRTargetType with a diameter value of 0 is returned for a user specified SMR.
 * @return TargetType e.g. SMRTargetType,
 * MirrorTargetType, etc.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
        public TargetType targetType () throws TrackerException
        {
            DataTag[] dt = new DataTag[1];
            dt[0] = new DataTagUnsigned32("target.type");
            return constructTargetType(((Long)readOneTimeData(dt)[0]).intValue());
        }
        private TargetType constructTargetType(int targetType) throws TrackerException {
            switch (targetType) {
                case(TypeOfTarget.MIRROR):
                    return new MirrorTargetType();

                case(TypeOfTarget.SMR_1_2 ):
                    return new SMRTargetType(0.0127);

                case(TypeOfTarget.SMR_3_2 ):
                    return new SMRTargetType(0.0381);

                case(TypeOfTarget.SMR_7_8 ):
                    return new SMRTargetType(0.022225);

                // A user SMR is reported with diameter 0.0.
                case(TypeOfTarget.SMR_USER ):
                    return new SMRTargetType(0.0);

                case(TypeOfTarget.SMR_3_2_WINDOWED ):
                    return new WindowedSMRTargetType(0.0381);

                case(TypeOfTarget.SMR_7_8_WINDOWED ):
                    return new WindowedSMRTargetType(0.022225);
                }
            // Unknown target codes throw, and convertToChange relies on this to leave the argument
            // null.
            throw new UnsupportedFeatureException(Tracker.res.getString(
                "Target_Type_Not_Supported"));
        }

/**
 * Returns the current sight orientation.
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return boolean value indicating whether back sight orientation is in
 * effect.
 */
        public boolean backsightOrientation() throws TrackerException
        {
            DataTag[] dt = new DataTag[1];
            dt[0] = new DataTagUnsigned32("system.orientation");
            return (((Long)readOneTimeData(dt)[0]).intValue() == FBSightMode.BACKSIGHT);
        }

// -------------------------------------------------------------------------
// Fine Level support
// -------------------------------------------------------------------------

/**
 * Performs a leveling operation and return the pitch, roll, and yaw of
 * the tracker.
 * @return LevelData object containing information about the pitch, roll, and yaw.
 * @throws CommunicationException Communication error with the firmware.
 * @throws UnsupportedFeatureException This hardware is not available.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see LevelData
 */

    public LevelData measureLevel() throws TrackerException {
        double pitch = 0;
        double roll = 0;
        double yaw = 0;
        int pitchStatus = 0;
        int rollStatus = 0;
        int yawStatus = 0;

        if (!isLevelCapable)
            throw new UnsupportedFeatureException(Tracker.res.getString("Level_Not_Installed"));
        // The level run must finish before the tilt tags are read.
        trackerCommand("level run", 120000);

        DataTag[] dts = new DataTag[6];
        dts[0] = new DataTagDouble("fine_level.tilt.rx.value");
        dts[1] = new DataTagUnsigned16("fine_level.tilt.rx.status");
        dts[2] = new DataTagDouble("fine_level.tilt.ry.value");
        dts[3] = new DataTagUnsigned16("fine_level.tilt.ry.status");
        dts[4] = new DataTagDouble("fine_level.tilt.rz.value");
        dts[5] = new DataTagUnsigned16("fine_level.tilt.rz.status");

        Object[] results = readOneTimeData(dts);

        pitchStatus = ((Integer)results[1]).intValue();
        rollStatus = ((Integer)results[3]).intValue();
        yawStatus = ((Integer)results[5]).intValue();

        // Errors are checked before inaccuracy on all three axes, so one axis in error gives
        // Level_Error even if another is only inaccurate.
        if ((pitchStatus & StatusBits.DATA_ERROR) ==0 &&
            (rollStatus & StatusBits.DATA_ERROR) == 0 &&
            (yawStatus & StatusBits.DATA_ERROR) ==0)
        {
            if ((pitchStatus & StatusBits.DATA_INACCURATE) ==0 &&
                (rollStatus & StatusBits.DATA_INACCURATE) ==0 &&
                (yawStatus & StatusBits.DATA_INACCURATE) ==0)
            {
                pitch = ((Double)results[0]).doubleValue();
                roll = ((Double)results[2]).doubleValue();
                yaw = ((Double)results[4]).doubleValue();
                return new LevelData(pitch, roll, yaw);
            } else {
                throw new InternalDeviceFailureException(Tracker.res.getString("Level_Inaccurate"));
            }
        }
        throw new InternalDeviceFailureException(Tracker.res.getString("Level_Error"));
    }

/**
 * Returns the temperature reading of the material to which the target is attached
 * to.
 *
 * @throws CommunicationException Communication error with the firmware.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see MaterialTemperatureData
 */

public MaterialTemperatureData measureMaterialTemperature()  throws
        TrackerException {
        double materialTemp = 0;
        int materialTempStatus = 0;
        int materialTempCount = 0;

        DataTag[] dts = new DataTag[3];
        dts[0] = new DataTagDouble("weather.current.ext_material.value");
        dts[1] = new DataTagUnsigned16("weather.current.ext_material.status");
        dts[2] = new DataTagUnsigned32("weather.current.ext_material.count");

        Object[] results = readOneTimeData(dts);
        materialTemp = ((Double)results[0]).doubleValue();
        materialTempStatus = ((Integer)results[1]).intValue();
        materialTempCount = (int)((Long)results[2]).longValue();

        // Checks run in this order: no sensor (count 0), disabled, inaccurate, error.
        if (materialTempCount == 0)
            throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Not_Found"));

        if ((materialTempStatus & StatusBits.DATA_DISABLED) != 0)
            throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Disabled"));

        if ((materialTempStatus & StatusBits.DATA_INACCURATE) != 0)
            throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Inaccurate"));

        if ((materialTempStatus & StatusBits.DATA_ERROR) != 0)
            throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Error"));

        return new MaterialTemperatureData(materialTemp, materialTempCount);
    }

/**
 * Invoke a supported tracker-side (internal) or host-side application.
 * The application's jar files are loaded either from the tracker or from the local
 * apps directory.
 * @param appName The name of the application that is about to be run.
 * @param appArg The argument string that is passed to the application.
 * @param tracker The tracker instance that is used by the application for
all of its communication with the tracker.
 * @param screen The screen where all user interaction is handled.
 * @return a new instance of the application.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerApp
 */

 public TrackerApp startApplication(String appName, String appArg,
               Tracker tracker, JFrame screen) throws TrackerException {

     Class[] types = new Class[3];
     Object[] argValues = new Object[3];
     // Starting an application is refused while a foreground measure or a command is in progress.
     readyForCommand();

     // search and return holding app info
     AppRec appRec = findAppInfo(appName);
     // remember where the jars of the first started application come from
     if(initialLocalAppValueSet == false) {
        // The jar source of the first started application is remembered. A later switch of source
        // closes all cached jars and replaces the loader, so classes already loaded from the other
        // source are not reused.
        loadingLocalApp = appRec.readFromLocal;
        initialLocalAppValueSet = true;
     }
     if(loadingLocalApp != appRec.readFromLocal) { // jars come from different path
         // need to do this because we need to reset JarClassLoader object.
         closeCachedJars();
         jarClassLoader = null; // this is how we reset it..
         jarClassLoader = new JarClassLoader(); // get new one ...
         // save the last read source
         loadingLocalApp = appRec.readFromLocal;
     }
     // An application that is already running cannot be started a second time.
     if (appRec.isSet()) {
         throw new ApplicationFailedException(Tracker.res.getString(
              "Application_Already_Running"));

     }

     try {
         // download the jar files of the application
         jarClassLoader.setAppName(appName);
         // now load the class
         Class findApp = jarClassLoader.loadClass(appRec.fullQualifiedName);

/** findApp.getConstructor has three arguments. The first argument is
the application argument, the second argument is the Tracker, and the third
argument is the screen.
*/

        types[0] = String.class;
        types[1] = Tracker.class;
        types[2] = JFrame.class;

         // The application class needs a public constructor taking (String, Tracker, JFrame) in
         // exactly this order.
         Constructor appConstructor = findApp.getConstructor(types);

        argValues[0] = appArg;
        argValues[1] = tracker;
        argValues[2] = screen;

         TrackerApp application = (TrackerApp) appConstructor.newInstance(
              argValues);

         // mark that it is running.
         for (int i = 0; i < maintainApp.size(); i++) {
            // The record is marked running, and set() also sets its exit code to RUNNING.
            AppRec foundApp = (AppRec) maintainApp.get(i);
            if(foundApp.appName.equals(appName)){
                foundApp.set(application);
                maintainApp.set(i, foundApp);
                break;
            }
         }

         return application;
     }
     catch (FtpException fExc) {
         PrintException.print(fExc);
         throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Invoke_Application"));
     }
     catch (ClassNotFoundException nfExc) {
         PrintException.print(nfExc);
         throw new ApplicationFailedException(nfExc.getMessage());
     }
     catch (IllegalAccessException accExc) {
         PrintException.print(accExc);
         throw new ApplicationFailedException(Tracker.res.getString("Illegal_Access"));
     }
     catch (InstantiationException instExc) {
         PrintException.print(instExc);
         throw new ApplicationFailedException(Tracker.res.getString("Instantiation_Failed"));
     }
     catch (NoSuchMethodException noMethExc) {
         PrintException.print(noMethExc);
         throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Get_Constructor"));
     }
     catch (InvocationTargetException invokExc) {
         PrintException.print(invokExc);
         throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Invoke_Application"));
     }
 }

 /**
   * Reads the application list and the optional hardware from the tracker's capability file,
   * then adds the local applications.
   *
   *@throws TrackerException
   */
 private void setAppInfo() throws TrackerException {
     // Reads capability.dat section by section. [APPS] lines have the form name, class, "jar1"
     // "jar2"; [OPTIONAL HARDWARE] lines have the form NAME x 0|1; other sections are skipped.
     // Local applications from Apps.txt are merged in afterwards, even when reading the file
     // failed.
     maintainApp = new LinkedList();

     String line = "";
     int reply;

     try {
         reply = ftpClient.receiveStart("\\signatur\\capability.dat");
         if (Ftp.OPENING_DATA_CONNECTION != reply)
             throw exceptionFromResponse(ftpClient, reply);
     }
     catch (FtpException e) {
         throw convertFtpExc(e);
     }

         try
         {
               String curSection = null;
               // A line containing '[' that ended the previous section is not read again; it is
               // handled as the next header. Blank lines between sections are skipped.
               while( line!=null ) {
                 // a section header that ended the previous section is kept
                 if ( line.indexOf('[')==-1 )
                   line = ftpClient.receiveLine();
                 // match '[' before subsystem name
                 if ( line==null || line.indexOf('[')==-1 )
                   continue;
                 // The text between the first character and ']' is the section name, compared
                 // ignoring case.
                 curSection = line.substring(1, line.indexOf(']'));
                 // if we hit [APPS], switch state and start looking for
                 // filenames.
                 if (curSection.toUpperCase(Locale.ENGLISH).equals("APPS"))
                 {
                String appName = "", classPath = "", classNames = "";
                Object[] jarFileNames2D = null;
                String[] jarFileNames2D1 = null;
                     line = ftpClient.receiveLine();
                     while (!(line == null || line.equals("") || line.indexOf('[') != -1)) {
                              StringTokenizer st = new StringTokenizer(line, ",");
                              appName = st.nextToken().trim();
                              classPath = st.nextToken().trim();
                              classNames = st.nextToken().trim();

                              StringTokenizer st1 = new StringTokenizer(classNames, " ");
                              int numClassNames = st1.countTokens();
                              jarFileNames2D = new Object[2];
                              String tmp = "";
                              jarFileNames2D1 = new String[numClassNames];
                              for (int i = 0; i < numClassNames; i++) {
                                   tmp = st1.nextToken().trim();
                                   // The quotes are stripped, so "a.jar" in quotes becomes a.jar.
                                   // The list is split on spaces first, so jar names cannot
                                   // contain spaces.
                                   jarFileNames2D1[i] = tmp.substring(1, tmp.indexOf('"', 1));
                              }
                              // jarFileNames2D1 will have the jar names for that particular
                              // application
                              // save this info.
                              jarFileNames2D[JAR_FROM_TRACKER] = jarFileNames2D1;
                              // Applications listed by the tracker start with readFromLocal false.
                              AppRec apprec = new AppRec(appName, classPath, jarFileNames2D, false);
                              maintainApp.add(apprec);
                              line = ftpClient.receiveLine();
                         }
                   }
                  //OPTIONAL HARDWARE start
                  else if (curSection.toUpperCase(Locale.ENGLISH).equals("OPTIONAL HARDWARE"))
                  {
                  String optiHardName = "", optiHardInst = "";
                  StringTokenizer st = null;
                  boolean installed = false;
                  line = ftpClient.receiveLine();
                    while (!(line == null || line.equals("") || line.indexOf('[') != -1)) {
                                   st = new StringTokenizer(line, " ");
                                   optiHardName = st.nextToken().trim().toUpperCase(Locale
                                       .ENGLISH);
                                   // The middle word is ignored. Only "0" or "1" in the third word
                                   // changes installed; any other value keeps the setting of the
                                   // previous line.
                                   st.nextToken();
                                   optiHardInst = st.nextToken().trim();
                                   if(optiHardInst.equals("0"))
                                               installed = false;
                                        else if(optiHardInst.equals("1"))
                                               installed = true;

                                   if(optiHardName.equals("IFM")) {
                                               isIFMCapable = installed;
                                   }
                                   else if(optiHardName.equals("ADM")) {
                                               isADMCapable = installed;

                                   }
                                   else if(optiHardName.equals("LEVEL")) {
                                               isLevelCapable = installed;
                                   }
                                   line = ftpClient.receiveLine();
                    } // while
                  }
                  else {
                        // skip the lines of any other section
                        line = ftpClient.receiveLine();
                 while (!(line == null || line.equals("") || line.indexOf('[') != -1)) {
                                line = ftpClient.receiveLine();
                       }
                    }
           }  //while

         } //try for reading.

         catch (FtpException e) {
             // A read error is printed and the partial list is kept, and the connect continues.
             PrintException.print(e);
        }// catch "FtpException".
             finally {
                 try {
                   // receiveEnd is always called so the data connection is closed.
                   ftpClient.receiveEnd(); // no more data needed
                 } catch (FtpException ee) {
                 }
             } // finally
       loadLocalApp();
 } //setAppInfo

 /**
  * Reads the local applications from the Apps.txt file of the local apps directory and adds
  * them to the internal list maintained by the driver.
  */
  private void loadLocalApp () {
          // Reads <dir>/apps/Apps.txt, whose lines have the form name, class, "jar1" "jar2",
          // LOADFIRST=TRUE|FALSE. A missing file or a read error leaves only the tracker's
          // applications.
          String line = "";
          BufferedReader file = null;
          // findClassPath returns null when tracker.jar is not on the class path. The path then
          // becomes "null/apps/Apps.txt", which normally does not exist, and no local applications
          // are added.
          fileDirectory = findClassPath();
          try {
               file = new BufferedReader(new FileReader(fileDirectory + "/apps/Apps.txt"));
               // read the names from the file
               // parse the jar file names from the last part of the stream.
               String loc = "";
               String appName = "", classPath = "", classNames = "";
                boolean fromLocal = false;

                Object[] jarFileNames2D = null;
                String[]    jarFileNames2D1 = null;

               while( (line=file.readLine())!=null )//read a line
               {
                 StringTokenizer st = new StringTokenizer(line, ",");
                appName = st.nextToken().trim();
                classPath = st.nextToken().trim();
                classNames = st.nextToken().trim();
                loc = st.nextToken().trim();

                StringTokenizer st2 = new StringTokenizer(classNames, " ");
                int numClassNames = st2.countTokens();
                String tmp1 = "";
                jarFileNames2D1 = new String[numClassNames];
                for(int i=0; i < numClassNames; i++)
                        {
                        tmp1 = st2.nextToken().trim();
                        jarFileNames2D1[i] = tmp1.substring(1,tmp1.indexOf('"',1));
                        // The "/apps/" prefix is added here so downLoadJarFiles can join the name
                        // to fileDirectory.
                        String tt = "/apps/" + jarFileNames2D1[i];
                        jarFileNames2D1[i] = tt;
                        }
                 StringTokenizer st3 = new StringTokenizer(loc, "=" );
                 String tmp2 = st3.nextToken().trim();
                 // Only the key LOADFIRST with the value TRUE, in any case, makes the local jars
                 // preferred.
                 if(tmp2.toUpperCase(Locale.ENGLISH).equals("LOADFIRST")) {
                         String tmp3 = st3.nextToken().trim();
                       if(tmp3.toUpperCase(Locale.ENGLISH).equals("TRUE")) {
                                fromLocal = true;
                       }
                       else {
                            fromLocal = false;
                       }
                 }
                 else {
                            fromLocal = false;
                 }
                 // An application already listed by the tracker gets the local jars and the
                 // preference added to its record. Otherwise a local-only record is created.
                 boolean searchLocation = false;
                 for(int i =0 ; i < maintainApp.size(); i++) {
                    AppRec apprec = (AppRec)maintainApp.get(i);
                    if(appName.equals(apprec.appName)) {
                        apprec.readFromLocal =  fromLocal;
                        apprec.jarFileName[JAR_FROM_LOCAL] = jarFileNames2D1;
                        searchLocation = true;
                        break;
                    }
                 }
                 if(!searchLocation) { // not found add it to the list
                            jarFileNames2D = new Object[2];
                            jarFileNames2D[JAR_FROM_LOCAL]= jarFileNames2D1;
                            AppRec apps = new AppRec(appName, classPath, jarFileNames2D, true);
                            maintainApp.add(apps);
                 }
               }  //while
               file.close();

              }//try for reading.

              catch (FileNotFoundException e) {
            }// catch "FileNotFoundException".
            catch (IOException e) {
             }// catch "IOEcpetion".

        }   //loadLocalApp

 /**
 * findClassPath returns the directory that contains tracker.jar, taken from the
 * java.class.path property.
 * @return fileDirectory path for the applications jar file, or null if tracker.jar
 * is not on the class path
 */
 private String findClassPath() {
         // Class path entries are split on ';' and their parts on '\\', and the directory is
         // returned with '/' separators. "C:\\lib\\tracker.jar" gives "C:/lib", and a bare
         // "tracker.jar" gives the working directory.
         String curPath = "";
         String tmpPath = "";
         StringTokenizer st = null;
         StringTokenizer st2 = null;
         int cnt  = 0;
         int cnt2 = 0;
         String tmp = "";

        String classPath = System.getProperty("java.class.path");
         st = new StringTokenizer(classPath, ";");
         cnt = st.countTokens();
        for(int i=0; i<cnt; i++)
        {
         curPath = st.nextToken().trim();
         // st2 will be for tracker.jar path
         st2 = new StringTokenizer(curPath, "\\");
         cnt2 = st2.countTokens();
         tmpPath = "";
         for(int j=0; j<cnt2; j++)
                {
                  tmp = st2.nextToken().trim();
                  // The file name is matched ignoring case.
                  if(tmp.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR"))
                        return (tmpPath.length() == 0)
                            ? new File("").getAbsolutePath().replace('\\', '/')
                            : tmpPath.substring(0,tmpPath.length() - 1);
                  else
                        tmpPath = tmpPath + tmp + "/";
                }
        }
      // if you dont find tracker.jar return null
      return null;
 }

 /**
  * clearAppInfo - used at the time of disconnect; the apps information is cleared from
  * the maintainApp list.
  * @throws TrackerException if an application is still running.
  */
  private void clearAppInfo ()
      throws TrackerException
  {
      // maintainApp must have been filled by connect() before this is called.
      if(maintainApp.size() == 0) return;
      for (int i = 0; i < maintainApp.size(); i++) {
          AppRec apprec = (AppRec) maintainApp.get(i);
          if (apprec.isSet()) {
              throw new InterfaceBusyException(Tracker.res.getString("Application_Running"));
          }
      }
    maintainApp.clear();
  }

 /**
  * findAppInfo - returns the application record for the given name. If a second record with
  * the same name reads from local, the first record is set to read from local too.
  * @param appName
  * @throws TrackerException
  * @return the application record.
  */
  private AppRec findAppInfo (String appName)
   throws TrackerException
  {
           AppRec retapp = null;
           AppRec tmpapp = null;
           // see if there is any app with the same appName with the different jarFileName list.

          for (int i = 0; i < maintainApp.size(); i++) {
           // Returns the first record with the name. If the next record with the same name reads
           // from local, the first record is switched to local too; only that one duplicate is
           // checked.
           retapp = (AppRec) maintainApp.get(i);
           if(appName.equals(retapp.appName)) {
                   // search for the similar app in a different location
                   for(int j = i+1; j < maintainApp.size(); j++ ){
                        tmpapp = (AppRec) maintainApp.get(j);
                        if(appName.equals(tmpapp.appName) ) {

                        if(tmpapp.readFromLocal ) {
                                 retapp.readFromLocal = tmpapp.readFromLocal;
                                 }
                        return retapp;
                        }
                 }
           return retapp;
           }
          }
          // Unknown names throw ApplicationFailedException rather than returning null.
          throw new ApplicationFailedException(Tracker.res.getString("Unknown_Application_Name"));
  }

/**
 * Sends new run-time arguments to a running application.
 * @param appName The name of the running application that is to receive this signal.
 * @param appArg The parameter arguments that are to be sent to the running application.
 * @throws ApplicationFailedException Unknown application.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
 public void modifyApplication(String appName, String appArg)
      throws TrackerException {
            synchronized (this) {
                 AppRec ar = findAppInfo(appName);
                 // An application that is not running is ignored without error.
                 if (ar.isSet())
                 {
                      ar.app.modifyParameters(appArg);
                 }
            }

 }


/**
 * Stops the application from running.
 * @param appName The application to be stopped.
 * @return The TrackerApp of the application identified by
the application name, or an empty (null) value if the application is not
currently running.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @see TrackerApp
 */
 public TrackerApp stopApplication(String appName)
                       throws TrackerException {

      return stopApplication(appName, true);
}

/** Calls the application's stop method and clears its record.
*/
private void localStopApplication(AppRec stoprec) {
     // stop() runs before clear(), so clear() can still ask the application for its exit code and
     // results.
     stoprec.app.stop();
     stoprec.clear();
     return;
}

 public TrackerApp stopApplication(String appName, boolean allowRemoteCall) throws
         TrackerException {

      // With allowRemoteCall false the record is stopped even when the driver is no longer
      // connected.
      if ( allowRemoteCall && (!isConnected()) ) {
                 throw new NotConnectedException();
      }
      // search for the proper app with the stopping information
      TrackerApp retVal = null;
      AppRec stoprec = findAppInfo(appName);
      if(stoprec.isSet()) {
              // hold the return value.
              retVal = stoprec.app;
              localStopApplication(stoprec);
      }
    return retVal;
}

/**
 * Reports the exit code of tracker applications.
 * @param appName Tracker application whose exit code is needed.
 * @return Returns an integer containing an application exit code. The various application exit
codes are:
<em><ul>
    <li>0 - Application is deactivated.
    <li>1 - Operator cancelled the application.
    <li>2 - Application is running.
    <li>3 - Application has never run.
    <li>4 - Application is unsupported.
</ul></em>
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
        public int applicationExitCode(String appName) throws
                                      TrackerException {
            // search for the proper app with the exitcode information
            AppRec stoprec = findAppInfo(appName);
            // A running application reports its exit code live; otherwise the code saved when it
            // stopped is returned.
            if(stoprec.app != null) {
                return stoprec.app.applicationExitCode();
            }
            else
                return stoprec.appExitCode;
        } // applicationExitCode

/**
 * Returns a list of all applications that are currently running.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return Returns an array of Strings containing the names of the running applications,
 * or null if none is running.
 * @see smx.tracker.TrackerKeystone#applicationExitCode(String) applicationExitCode
 */
        public String[] startedApplications() throws TrackerException {
        int count =0;
        if(maintainApp.size() == 0) return null;
        for(int i =0; i < maintainApp.size(); i++) {
                AppRec ar = (AppRec) maintainApp.get(i);
                if(ar.isSet()) count++;
               }
               // Returns null rather than an empty array when nothing runs.
               if(count ==0 ) return null;
        String[] appNames = new String[count];
        int cnt =0;
        for (int i = 0; i < maintainApp.size(); i++) {
                      AppRec ar = (AppRec) maintainApp.get(i);
                      if (ar.isSet()) {
                           appNames[cnt] = ar.appName;
                           cnt++;
                      }
                 } //for
        return appNames;
}


/**
 * Returns a list of all applications that can be run.  These list items
 * can be passed to the startApplication function to get a TrackerApp instance for
 * that application.
 *
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return Returns an array of Strings containing application names.
 * @see smx.tracker.TrackerKeystone#applicationExitCode(String) applicationExitCode
 */
  public synchronized String[]
                availableApplications()
throws TrackerException {
    // Lists every known record, running or not. A name recorded twice appears twice.
    String[] appNames = null;
    AppRec ar = null;
    appNames = new String[maintainApp.size()];
    for (int i = 0; i < maintainApp.size(); i++) {
         ar = (AppRec) maintainApp.get(i);
         appNames[i] = ar.appName;
    }
    return appNames;
  }
        /**
         * Copies a local file on the host PC to a file in the tracker file system.
         * The data is sent in blocks of at most 1200 bytes.
    * Note that no operations other than <code>disconnect</code> may be done
    * during this operation.
         * @param localFileName The name of the local file on the host PC.
         * @param trackerFileName The name of the file on the tracker file system where the data will be copied.
         * @throws TrackerException Misc. Generic error accessing the tracker.
         */
public void writeFile
                ( String localFileName,
                  String trackerFileName )
throws TrackerException {
  readyForCommand();
  int r, nBytes, nBlocks;

  byte buf[] = null;
  FileInputStream file = null;
  try {
    file = new FileInputStream(localFileName);
  } catch ( FileNotFoundException fe ) {
        throw new FileAccessException(fe.toString());
  }
  catch (SecurityException se) {
    throw new FileAccessException(se.toString());
  }
  try {
       r = ftpClient.sendStart(trackerFileName);
       if (r != Ftp.OPENING_DATA_CONNECTION)
           throw exceptionFromResponse(ftpClient, r);
     } catch (FtpException exc1) {
       throw convertFtpExc(exc1);
     }
  try {
    // The file is sent in 1200-byte blocks followed by the remainder, so 3000 bytes go out as
    // 1200, 1200 and 600.
    nBytes = file.available();
    nBlocks = nBytes / FILE_XFER_BUFFER_SIZE;
    if (nBlocks > 0) {
       buf = new byte[FILE_XFER_BUFFER_SIZE];
       for ( int i = 0; i < nBlocks; i++ ) {
         file.read(buf);
         ftpClient.sendBuffer(buf);
      }
    }
    nBytes = nBytes % FILE_XFER_BUFFER_SIZE;
    if (nBytes > 0) {
      buf = new byte[nBytes];
      file.read(buf);
      ftpClient.sendBuffer(buf);
    }
  } catch (FtpException e) {
    try {
      // The transfer is aborted on the tracker side before the error is rethrown.
      ftpClient.sendAbort();
    } catch (FtpException ee) { /* ignore */ }
    throw convertFtpExc(e);
  } catch (IOException ee) {
    try {
      ftpClient.sendAbort();
    } catch (FtpException eee) { /* ignore */ }
    throw new FileAccessException(ee.toString());
  } finally {
      try {
        file.close();
      } catch (IOException ie) {
      }
  }
  try {
    // Reached only when every block has been sent.
    r = ftpClient.sendEnd();
    if (r != Ftp.DATA_PORT_CLOSED) {
        throw exceptionFromResponse(ftpClient, r);
    }
  } catch(FtpException feee){
     throw convertFtpExc(feee);
  }
}

/**
 * Copies a file in the tracker file system to a local file on the host PC.
 * The data is received in blocks of at most 1200 bytes.
                          * Note that no operations other than <code>disconnect</code> may be done
                          * during this operation.
 * @param localFileName The name of the file on the host PC that is the destination for the data being transferred.
 * @param trackerFileName The name of the file on the tracker where the data is located.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
public void readFile
                 ( String localFileName,
                   String trackerFileName )
 throws TrackerException {
    readyForCommand();
  TrackerException exception = null;
  int reply, nBytes;
  byte buf[] = new byte [FILE_XFER_BUFFER_SIZE];
  FileOutputStream file = null;
  try {
    // The local file is created or truncated before the transfer starts, so a failed download
    // leaves it empty or partly written.
    file = new FileOutputStream(localFileName, false);
  } catch ( FileNotFoundException fe ) {
    throw new FileAccessException(fe.toString());
  }
  catch (SecurityException e) {
    throw new FileAccessException(e.toString());
  }
  try {
    reply = ftpClient.receiveStart(trackerFileName);
    if (reply != Ftp.OPENING_DATA_CONNECTION)
           throw exceptionFromResponse(ftpClient, reply);
         // Reads until receiveBuffer returns 0 or less.
         do {
        nBytes = ftpClient.receiveBuffer(buf);
      if (nBytes > 0) {
        file.write(buf, 0, nBytes);
      }
    } while (nBytes > 0);
  } catch (FtpException e) {
     exception = convertFtpExc(e);
  } catch (IOException e) {
     exception = new FileAccessException(e.toString());
   } finally {
       try {
        file.close();
      } catch (IOException e) {
      }
       try {
         // receiveEnd runs in finally, and a bad reply overrides an earlier exception.
         reply = ftpClient.receiveEnd();
         if (reply != Ftp.DATA_PORT_CLOSED)
           exception = exceptionFromResponse(ftpClient, reply);
       } catch(FtpException feee) {
         if (null == exception) {
               exception = convertFtpExc(feee);
                }
       }
  }

  if (null != exception) {
    throw exception;
  }
}

/**
 * Abort a read file operation during an interruptible
socket transfer. This call will not completely stop all underlying
  * streaming operations but will
prevent them from blocking forever and invalidating the tracker connection.
 */
public void readFileAbort
                 ( ) {
  // Errors from the abort are ignored.
  try {
    ftpClient.sendAbort();
  }
  catch (FtpException exc) {
  }
}

/**
 * Abort a write file operation during an interruptible
socket transfer. This call will not completely stop all underlying
  * streaming operations but will
prevent them from blocking forever and invalidating the tracker connection.
 */
public void writeFileAbort ( ) {
  try {
    ftpClient.sendAbort();
  }
  catch (FtpException exc) {
  }
}

/**
 * Changes the configuration of an alarm.
 * @param number The alarm number (1 to 8).
 * @param type The alarm type.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
    public void changeAlarmCfg(int number, AlarmType type) throws TrackerException {
        DataTag[] dts = new DataTag[3];
        Object[] data = new Object[3];
        // Alarms are numbered 1 to 8. The tags are alarm.<n>.type, alarm.<n>.setpoint and
        // alarm.<n>.deviation.
        if (number < 1 || number > 8)
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Number"));

        String alarmName = "alarm." + number;
        dts[0] = new DataTagUnsigned32(alarmName + ".type");
        dts[1] = new DataTagDouble(alarmName + ".setpoint");
        dts[2] = new DataTagDouble(alarmName + ".deviation");
        // All three tags are always written. Types that do not use the setpoint or deviation get
        // fixed values in those fields.
        fillAlarmData(type, data);
        writeOneTimeData(dts, data);
    }

    /**
     * data entries follow the tag order of changeAlarmCfg: type, setpoint, deviation.
     */
    private void fillAlarmData(AlarmType type, Object[] data) throws TrackerException {
        if (type instanceof DeviationAlarm) {
            data[0] = new Long(AlarmSelect.DEVIATION);
            data[1] = new Double(((DeviationAlarm) type).getSetPoint());
            data[2] = new Double(((DeviationAlarm) type).getDeviation());
            return;
        }
        if (type instanceof NullAlarm) {
            data[0] = new Long(AlarmSelect.NONE);
            data[1] = new Double(20.0);
            data[2] = new Double(5.0);
            return;
        }
        if (type instanceof HighAlarm) {
            data[0] = new Long(AlarmSelect.HIGH);
            data[1] = new Double(((HighAlarm) type).getSetPoint());
            data[2] = new Double(5.0);
            return;
        }
        if (type instanceof LowAlarm) {
            data[0] = new Long(AlarmSelect.LOW);
            data[1] = new Double(((LowAlarm) type).getSetPoint());
            data[2] = new Double(5.0);
            return;
        }
        throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Type"));
    }

/**
 * Returns the configuration of an alarm.
 * @param number The alarm number (1 to 8).
 * @return the alarm type.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
    public AlarmType alarmCfg(int number) throws TrackerException {
        DataTag[] dts = new DataTag[3];
        if (number < 1 || number > 8)
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Number"));

        String alarmName = "alarm." + number;
        dts[0] = new DataTagUnsigned32(alarmName + ".type");
        dts[1] = new DataTagDouble(alarmName + ".setpoint");
        dts[2] = new DataTagDouble(alarmName + ".deviation");
        return getAlarmType(number, readOneTimeData(dts));
    }

    private AlarmType getAlarmType(int number, Object[] results) throws TrackerException {
        long alarmType = ((Long) results[0]).longValue();
        if (alarmType == AlarmSelect.NONE)
            return new NullAlarm();
        if (alarmType == AlarmSelect.HIGH)
            return new HighAlarm(((Double) results[1]).doubleValue());
        if (alarmType == AlarmSelect.LOW)
            return new LowAlarm(((Double) results[1]).doubleValue());
        if (alarmType == AlarmSelect.DEVIATION)
            return new DeviationAlarm(((Double) results[1]).doubleValue(),
                                      ((Double) results[2]).doubleValue());
        // Unknown type codes read back as NullAlarm.
        return new NullAlarm();
    }

/**
 * Returns the type of an external temperature sensor.
 * @param number The sensor number (1 to 8).
 * @return the sensor type.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
    public ExtTempType externalTempType(int number) throws TrackerException {
        DataTag[] dts = new DataTag[1];
        if (number < 1 || number > 8)
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));

        dts[0] = new DataTagUnsigned32("weather.device.temperature.ext" + number + ".type");
        Object[] results = readOneTimeData(dts);
        // Any code other than AIR or MATERIAL, including NONE, gives NullExtTemp.
        ExtTempType type;
        if (((Long) results[0]).longValue() == TempSensorType.AIR)
            type = new AirExtTemp();
        else if (((Long) results[0]).longValue() == TempSensorType.MATERIAL)
            type = new MaterialExtTemp();
        else
            type = new NullExtTemp();
        return type;
    }

    /**
     * Types cannot be changed here, which matches externalTempTypeChangeable() returning false.
     */
    public void changeExternalTempType(int number, ExtTempType type) throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString(
            "Cannot_Change_External_Temp_Type"));
    }

    public boolean externalTempTypeChangeable() throws TrackerException {
        return false;
    }

    /**
     * This matches the 1 to 8 range checks on sensor numbers.
     */
    public int numExternalTempSensors() throws TrackerException {
        return 8;
    }

/**
 * Measures an external temperature sensor.
 * @param number The sensor number (1 to 8).
 * @return the temperature reading.
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
    public double measureExternalTempSensor(int number) throws TrackerException {
        DataTag[] dts = new DataTag[2];
        if (number < 1 || number > 8)
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));

        dts[0] = new DataTagDouble("weather.device.temperature.ext" + number + ".reading.value");
        dts[1] = new DataTagUnsigned16("weather.device.temperature.ext" + number + ".reading.status");
        Object[] results = readOneTimeData(dts);
        int status = ((Integer) results[1]).intValue();
        // Error is checked before inaccuracy; other status bits are ignored.
        if ((status & StatusBits.DATA_ERROR) != 0)
            throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Error"));
        if ((status & StatusBits.DATA_INACCURATE) != 0)
            throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Inaccurate"));
        return ((Double) results[0]).doubleValue();
    }

    public boolean standardPrivilege() throws TrackerException {
        if (!isConnected())
            throw new NotConnectedException();
        // Levels are ordered STANDARD < ADMIN < FACTORY, so a factory session also passes
        // adminPrivilege() and standardPrivilege().
        return accessLevel >= ACCESS_STANDARD;
    }

    public boolean adminPrivilege() throws TrackerException {
        if (!isConnected())
            throw new NotConnectedException();
        return accessLevel >= ACCESS_ADMIN;
    }

    public boolean factoryPrivilege() throws TrackerException {
        if (!isConnected())
            throw new NotConnectedException();
        return accessLevel >= ACCESS_FACTORY;
    }

    /**
     * Together with loadingLocalApp this tracks the jar source last used by startApplication.
     */
    private boolean initialLocalAppValueSet = false;
    private boolean loadingLocalApp = false;

private class AppRec {
   public String appName;
   public String fullQualifiedName;
   public Object[] jarFileName;
   public TrackerApp app;
   public boolean readFromLocal = false;
   /**
    * NEVER_RUN until the first start, RUNNING while an application is held.
    */
   public int appExitCode = ApplicationExitCode.NEVER_RUN;
   public ApplicationResults appResults;

   public AppRec (String name, String qualName, Object[] jarName, boolean fromLocal)
   {
        appName = name;
        fullQualifiedName = qualName;
        jarFileName = jarName;
        readFromLocal = fromLocal;
        app = null;
        // Results read "Unknown result" with time 0 until the application has stopped once.
        appResults = new ApplicationResults("Unknown result", 0);
   }

   public void set(TrackerApp thisApp)
   {
      app = thisApp;
      appExitCode = ApplicationExitCode.RUNNING;
   }
   /**
    * The last exit code and results are kept after the application object is dropped, for
    * applicationExitCode and getAppResults. If asking fails, the previous values stay.
    */
   public void clear() {
    try {
       if(app != null) {
                appExitCode = app.applicationExitCode();
                appResults = app.applicationResults();
         }
         }
     catch(TrackerException e) { }
       app = null;
   }
   public boolean isSet () { return app!=null; }
 }

    public boolean admScanCapable() throws TrackerException {
    return isADMScanCapable;
    }
    public TargetType[] availableTargetType() throws TrackerException {
       TargetType [] availableTypes = null;
       // Five types are always listed. Each windowed type is added only when the firmware passed
       // its version check at connect.
       int numTypes = 5;
       if (is_1_5_WindowedSMRTargetCapable)
           numTypes ++;
       if (is_7_8_WindowedSMRTargetCapable)
           numTypes ++;
       availableTypes = new TargetType[numTypes];
       int index = 0;
       availableTypes[index++] = new SMRTargetType(0.0381);
       availableTypes[index++] = new MirrorTargetType();
       availableTypes[index++] = new SMRTargetType(0.0127);
       availableTypes[index++] = new SMRTargetType(0.022225);
       availableTypes[index++] = new SMRTargetType(0.0);
       if (is_1_5_WindowedSMRTargetCapable)
           availableTypes[index++] = new WindowedSMRTargetType
           (0.0381);
       if (is_7_8_WindowedSMRTargetCapable)
           availableTypes[index++] = new WindowedSMRTargetType
           (0.022225);
       return availableTypes;
    }
    public WeatherInformation getWeatherInfo () throws TrackerException {
        double airTemp, airPres, humidity;
        long airTempType , airPresType , humidityType;
        int status;

        DataTag[] dts = new DataTag[9];
        dts[0] = new DataTagDouble("weather.current.air_temperature.value");
        dts[1] = new DataTagUnsigned16("weather.current.air_temperature.status");
        dts[2] = new DataTagDouble("weather.current.air_pressure.value");
        dts[3] = new DataTagUnsigned16("weather.current.air_pressure.status");
        dts[4] = new DataTagDouble("weather.current.humidity.value");
        dts[5] = new DataTagUnsigned16("weather.current.humidity.status");
        dts[6] = new DataTagUnsigned32("weather.config.air_temperature.source");
        dts[7] = new DataTagUnsigned32("weather.config.air_pressure.source");
        dts[8] = new DataTagUnsigned32("weather.config.humidity.source");

        Object[] results = readOneTimeData(dts);
        airTemp = ((Double)results[0]).doubleValue();
        airPres = ((Double)results[2]).doubleValue();
        humidity = ((Double)results[4]).doubleValue();
        airTempType = ((Long)results[6]).longValue();
        airPresType = ((Long)results[7]).longValue();
        humidityType = ((Long)results[8]).longValue();
        status = ((Integer)results[1]).intValue() | ((Integer)results[3]).intValue() |
        ((Integer)results[5]).intValue();
        // The three statuses are ORed and DATA_MANUAL is the only bit allowed, so manual inputs
        // are accepted. Otherwise error takes precedence over disabled, then inaccurate, then any
        // other bit.
        if ( 0== (status & ~StatusBits.DATA_MANUAL) ) {
           return new WeatherInformation(airTemp, airPres, humidity,
           airTempType, airPresType, humidityType );
        }
        else if ( (status & StatusBits.DATA_ERROR) != 0 )
            throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Error"));
        else if ( (status & StatusBits.DATA_DISABLED) != 0 )
            throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Disabled"));
        else if ( (status & StatusBits.DATA_INACCURATE) != 0 )
          throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Inaccurate"));
       else
          throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Unknown_Error"));
    }
    /**
     * The prefix is chosen from the serial type bits. Bit 0x0008 is checked first, then
     * adaptive-filter capability, then ADM scan capability, then bit 0x0001. The first branch that
     * applies decides, even when it leaves the prefix empty.
     */
    public String getSerialNumber () throws TrackerException
    {
        DataTag[] dts = new DataTag[4];
        long serial_num;
        long serial_type;
        int serial_num_status;
        int serial_type_status;
        String serialType = "";

        // get the current serial number data
        dts[0] = new DataTagUnsigned32("system.serial_num.value");
        dts[1] = new DataTagUnsigned32("system.serial_type.value");
        dts[2] = new DataTagUnsigned16("system.serial_num.status");
        dts[3] = new DataTagUnsigned16("system.serial_type.status");

        Object[] results = readOneTimeData(dts);
        serial_num = ((Long) results[0]).longValue();
        serial_type = ((Long) results[1]).longValue();
        serial_num_status = ((Integer) results[2]).intValue();
        serial_type_status = ((Integer) results[3]).intValue();

        // Both status tags must be 0 for any prefix to be chosen; otherwise the fallback string is
        // returned.
        if ((0 == serial_num_status) && (0 == serial_type_status))
        {
          // assign serial number type from the serial type bits
          if (0L != (0x0008 & serial_type)) {
            if ((0L != (0x0001 & serial_type)) && (0L == (0x0002 & serial_type)))
              serialType = "L04";
          } else if (isAdaptiveFilterCapable) {
            if (0L != (0x0002 & serial_type)) {
              serialType = "Y01";
              if (0L != (0x0001 & serial_type))
                serialType = "Y02";
            }
          } else if (isADMScanCapable){
          if (0L != (0x0002 & serial_type))
            {
              serialType = "X01";

              if (0L != (0x0001 & serial_type))
                serialType = "X02";
            }
          } else if ( 0L != (0x0001 & serial_type) )
          {
            serialType = "L01";

            if (0L != (0x0002 & serial_type))
              serialType = "L03";
          }
        } // else if both tags returned invalid

        if (serialType == "")
          return new String("Example Tracker");
        else
        {
          // The number is zero-padded to 7 digits after the prefix and "00". Prefix L01 with
          // number 1234 gives "L01" + "00" + "000" + "1234" = "L01000001234". A number with 7 or
          // more digits gets no padding.
          String serialStr = serialType + "00";
          int mult = 7 - ("" + serial_num).length ();

          for (int i = 0; i < mult; i++)
              serialStr = serialStr + "0";
          return serialStr + serial_num;
        }
    }
    // --------------------------------------------------------
    // Convenience query methods to help case in GUI decisions
    // --------------------------------------------------------
    public String getIPAddress() throws TrackerException {
        // The address as given or resolved at connect, null before the first connect.
        return ipAddressToUse;
    }
    // return false if smart warm up in progress...

    public boolean readyToInitialize(boolean force)
      throws TrackerException
    {
            // A failed warm-up read is ignored and the check continues.
            if(!force) {
                DataTag[] dts = new DataTag[1];

                dts[0] = new DataTagUnsigned32("system.smart_warmup.state");
                try {
                    long ret_value = ((Long) readOneTimeData(dts)[0]).longValue();
                    if( ret_value == SMART_WARMUP_STATE.IN_PROGRESS )
                        return false;
                    // else it is in DONE OR TERMINATE OR ERROR OR DEFAULT ...
                }
                catch(TrackerException e){}
            }
            // make sure laser is on for type #02
            DataTag[] dts =  new DataTag[1];

            dts[0] = new DataTagUnsigned32("system.serial_type.value");
            long serialType = ( (Long)readOneTimeData(dts)[0] ).longValue();
            // When bit 0x0001 of the serial type is set, the laser control must be ON_LOCKED;
            // otherwise bit 0x0002 must be set, or the tracker is not ready.
            if (0L != (0x0001 & serialType))
            {
              dts[0] = new DataTagUnsigned32("position_device.interferometer.laser_control.state");
              long laserState = ( (Long)readOneTimeData(dts)[0] ).longValue();

              if( laserState != ControlState.ON_LOCKED)
                return false;
            }
            else if (0L == (0x0002 & serialType))
              return false;
            return true;
    }

    /**
    *       This method calls the ftpClient.connect
    *       with the specified user name directly.
    */
    public synchronized void factoryConnect( String ipAddress, String userName, String pass)
            throws TrackerException
    {
        // A factory-level session must have existed, the driver must be disconnected, and
        // factoryDisconnect() must have been called. Only factoryDisconnect keeps accessLevel; a
        // normal disconnect resets it to STANDARD, after which this call is refused.
        boolean allowExecution = (accessLevel >= ACCESS_FACTORY) ? true : false;
        // if access level is less than 2 i.e factory, don't return
        if(!allowExecution)
          throw new PermissionException(
                Tracker.res.getString("Connect_As_Factory_To_Use_The_Method"));

        if(isConnected())
          throw new TrackerException(
              Tracker.res.getString("Disconnect_As_Factory_To_Use_The_Method"));

        if(factoryDisconnect == false)
           throw new TrackerException(Tracker.res.getString(
               "Connect_Disconnect_With_Right_Methods")); // not disconnected factoryDisconnect.

        // Only the FTP session is opened. Version, capabilities and the application list from
        // connect() are not refreshed.
        ftpClient = new Ftp();
        try {
                  ftpClient.connect(ipAddress, userName, pass);
                  factoryConnect = true;
                  factoryDisconnect = false;
             }
        catch (FtpException fe) {
          ftpClient = null;
          throw new ConnectFailedException(fe.toString());
        }
    }

    /**
    *       This method calls the ftpClient.disconnect directly.
    */
    public void factoryDisconnect( ) throws
        TrackerException
    {
        boolean allowExecution = (accessLevel >= ACCESS_FACTORY) ? true : false;
        // if access level is less than 2 i.e factory, don't return
        if( !allowExecution )
           throw new PermissionException(Tracker.res.getString(
               "Connect_As_Factory_To_Use_The_Method"));

        if(!isConnected())
           throw new TrackerException(Tracker.res.getString(
               "Connect_Disconnect_With_Right_Methods")); // trying to disconnect without
                                                                            //connecting.
        try {

                        // Only the FTP session is closed. Measure state, sockets and applications
                        // stay as they are, apart from the cached configurations cleared below.
                        // I/O and no-response errors leave the driver connected.
                        ftpClient.disconnect();
                        ftpClient = null;
                        factoryDisconnect = true;
                        factoryConnect = false;
                        // the saved measure configurations are no longer valid

                        oldmeasureCfg      = null;
                        oldmeasureTags  = null;
                        oldbkndMeasureCfg = null;
                        oldbkndMeasureTags = null;
                        oldfactoryBkndMeasureCfg  = null;
                        oldfactoryBkndMeasureTags = null;
          }
        catch (FtpIOException ioExc) {
          // -- leave object connected --
        }
                         catch (FtpNoResponseException exc) {
          // -- leave object connected --
        }
        catch (FtpException e) {
            throw new DisconnectFailedException();
        }
    }

    /**
     * The password variant is not supported here.
     */
    public void factoryDisconnect(String pass) throws TrackerException
    {
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    /**
     * The 10 s request is raised to 15 s by trackerCommand.
     */
    public void releaseLock() throws TrackerException
    {
        String command = "release_lock";
        trackerCommand(command, 10000);
    } //end of releaseLock method....


// implements start slew and stop slew

public void startSlew(double vA, double vZ, double timeout)
            throws TrackerException {

        double maxvelocity = 2.0;
        int cmdtimeout = 10000;

     // Both velocities are limited to a magnitude of 2.0, so 2.5 is refused. A timeout of 0 sends
     // the command without a timeout argument, and a negative one is refused.
     if((Math.abs(vA) > maxvelocity) || (Math.abs(vZ) > maxvelocity) )
        throw new TrackerException( Tracker.res.getString("Invalid_Velocity_Value") );

     if(timeout < 0)
        throw new TrackerException( Tracker.res.getString("Invalid_Min_Value_Slew") );

     if(timeout > 0)
          trackerCommand( ("slew "+vA+" "+vZ+" "+timeout) , cmdtimeout);
     else
          trackerCommand( ("slew "+vA+" "+vZ) , cmdtimeout);

}

public void startSlew(double vA, double vZ) throws TrackerException {
        startSlew( vA, vZ, 0.0 );
}

public void stopSlew() throws TrackerException {
        // Stopping is a slew at zero velocity.
        startSlew(0.0,0.0);
}

  /**
   * Determine if the firmware is capable of reporting test results
   *
   */
  public boolean isResultReportingCapable() throws TrackerException{
       return isResultReportCapable;
  }
  public boolean isAdaptiveFilterCapable() throws TrackerException{
       return isAdaptiveFilterCapable;
  }

   /**
   * Return the saved results of the specified application.
   *@param applicationName specifies one of : "Pointing", "AngularAccuracy", "ADM",
   * "HealthChecks", "StartupChecks", "SelfCompensation"
   */
  public ApplicationResults applicationResults(String applicationName)
         throws TrackerException {

      // Needs result reporting, which connect detects by reading system.aim_it.result.value.
      if(!isResultReportCapable)
         throw new UnsupportedFeatureException(Tracker.res.getString
             ("Feature_Not_Supported"));

      DataTag[] dts = null;

      // determine DataTags based on applicationName String
      if(applicationName.equalsIgnoreCase("Pointing")) {
          dts = new DataTag[2];
          dts[0] = new DataTagUnsigned32("system.aim_it.result.value");
          dts[1] = new DataTagUnsigned32("system.aim_it.time.value");
      }
      else if(applicationName.equalsIgnoreCase("AngularAccuracy")) {
          dts = new DataTag[2];
          dts[0] = new DataTagUnsigned32("system.aa_check.result.value");
          dts[1] = new DataTagUnsigned32("system.aa_check.time.value");
      }
      else if(applicationName.equalsIgnoreCase("ADM")) {
          dts = new DataTag[2];
          dts[0] = new DataTagUnsigned32("system.adm_check.result.value");
          dts[1] = new DataTagUnsigned32("system.adm_check.time.value");
      }
      else if( applicationName.equalsIgnoreCase("HealthChecks") ||
               applicationName.equalsIgnoreCase("StartupChecks") ||
               applicationName.equalsIgnoreCase("SelfCompensation")
             ) {
          // These three come from the application records, not from tags.
          return getAppResults( applicationName );
      }
      else
          throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));

      // get the data
      Object[] res = readOneTimeData(dts);
      long result = ((Long)res[0]).longValue();
      long time =  ((Long)res[1]).longValue();
      switch ((int)result) {
          case ApplicationResultCode.PASS: {
            return new ApplicationResults("Pass", time);
          }
          case ApplicationResultCode.FAIL: {
            return new ApplicationResults("Fail", time);
          }
          case ApplicationResultCode.RECOMMANDATION: {
            return new ApplicationResults("Recommendation", time);
          }
          // Any unknown result code is reported as "Recommendation".
          default: {
            return new ApplicationResults("Recommendation", time);
          }
      } // switch
  }

 // calls the proper App to get the results
 private ApplicationResults getAppResults( String appname) throws TrackerException {
    if( (appname.equalsIgnoreCase("HealthChecks") ) ||
          (appname.equalsIgnoreCase("StartupChecks") ) ||
          (appname.equalsIgnoreCase("SelfCompensation"))  )
    {
         // SelfCompensation is looked up under the application name CompIT.
         if( appname.equalsIgnoreCase("SelfCompensation"))
        {
            appname = "CompIT"; // set the correct  app name for searching the app obj
        }
        // A running application is asked directly. One that exited with code 0 or 1 returns its
        // cached results; any other code gives "Unknown result".
        AppRec ar = findAppInfo(appname);
        // The exit code has to be checked to ensure supported results can be queried.
        int code = ar.appExitCode;
        // code 0 = exit normal, 1 = exit cancelled
        if( ar.app != null)
              return ar.app.applicationResults();
        else if (code == 0 || code == 1){
            // return the data from the local cache.
            if(ar.app != null) {
                ar.appResults = ar.app.applicationResults();
             }
             return ar.appResults;
            }
        else { // unsupported
            return new ApplicationResults("Unknown result", 0);
        }
    }
    else { // unsupported
        return new ApplicationResults("Unknown result", 0);
    }
}//end getAppResults

    public boolean is_1_5_WindowedSMRTargetCapable () throws TrackerException {
        return (is_1_5_WindowedSMRTargetCapable);
    }

    public boolean is_7_8_WindowedSMRTargetCapable () throws TrackerException {
        return (is_7_8_WindowedSMRTargetCapable);
    }

    private MPEResultsData getADMError (double admDist, double referenceDist ) throws
    TrackerException {

        double diff = Math.abs( admDist - referenceDist);
        double adm_mpe = calculateADMMPE(admDist);
        // Fields are the absolute difference, the MPE, their ratio, and pass when the difference
        // does not exceed the MPE. With ADM 5.00003 m, reference 5.0 m and MPE 4e-5 m, the
        // difference 3e-5 gives ratio 0.75 and a pass.
        return new MPEResultsData(diff, adm_mpe, diff/adm_mpe, diff <= adm_mpe);
    }

    private MPEResultsData getAACError ( double[] threeDPtFromMirror,
                                         double[] threeDPtFromNormal
                                         ) throws TrackerException {
      double[] error = new double[3];
      error[0] = threeDPtFromMirror[0] - threeDPtFromNormal[0];
      error[1] = threeDPtFromMirror[1] - threeDPtFromNormal[1];
      error[2] = threeDPtFromMirror[2] - threeDPtFromNormal[2];
      // The error is the length of the difference vector between the two Cartesian points. The MPE
      // uses the distance of the mirror point from the origin.
      double combinedError = distanceInSpace( error );
      double aac_mpe =  calculateTransverseMPE( distanceInSpace(threeDPtFromMirror) );
      return new MPEResultsData( combinedError, aac_mpe, combinedError/aac_mpe,
          combinedError <= aac_mpe);
    }
    // compares the distances of the first and the second point against the ADM MPE.
    public MPEResultsData checkADMAgainstIFM( SimplePointPairData data)
    throws TrackerException {
        double[] secondPoint = data.getSecondPoint();
        double[] firstPoint = data.getFirstPoint();
      // Index 2 is the distance of each spherical point. The first point is the ADM value and the
      // second is the reference.
      return getADMError(firstPoint[2], secondPoint[2]);
    }

    /**
     * Converts in place from (azimuth, zenith, distance) to (x, y, z), with zenith measured from
     * the z axis. (0, π/2, 2) becomes (2, 0, 0).
     */
    private void pointSphereToCart( double[] point)
    {
      // convert from spherical to cartesian coordinates
      double azimuth = point[0];
      double zenith = point[1];
      double distance = point[2];
      double temp = Math.sin(zenith);
      point[0] = distance * Math.cos(azimuth) * temp; // x
      point[1] = distance * Math.sin(azimuth) * temp; // y
      point[2] = distance * Math.cos(zenith);         // z
    }

    // gets distance in space.
    private double distanceInSpace( double[] sideLengths) {
     return Math.sqrt((sideLengths[0] * sideLengths[0]) +
                                                                       (sideLengths[1] *
                                                                       sideLengths[1] ) +
                                                                       (sideLengths[2] *
                                                                       sideLengths[2] ) );
    }

    // check for the angular accuracy transverse mpe and figure out if passed or not
  public MPEResultsData checkAngularAccuracyError (SimplePointPairData data)
      throws TrackerException {
      double[] threeDPtFromNormal = data.getSecondPoint();
      double[] threeDPtFromMirror = data.getFirstPoint();
      // convert the points to cartesian coordinates
      pointSphereToCart( threeDPtFromNormal);
      // Both arrays returned by data are overwritten with Cartesian values before comparison.
      pointSphereToCart( threeDPtFromMirror);
      return getAACError( threeDPtFromMirror, threeDPtFromNormal);
  }

  public boolean isSelfCompensationNoUICapable() throws TrackerException {

    final String selfCompApp = "CompIT";
    AppRec ar = findAppInfo( selfCompApp );
    Class findApp = null;

    try {
       // The check loads CompIT's jars into the shared cache as a side effect. Any load failure
       // yields false.
       jarClassLoader.setAppName( selfCompApp );
       findApp = jarClassLoader.loadClass( ar.fullQualifiedName );
       return isSelfCompNoUISupported( findApp );
    }
    catch (ClassNotFoundException ex) { }
    catch (FtpException ex) { }
    catch (TrackerException ex) { }

    return false;
  }

  private boolean isSelfCompNoUISupported( Class app ){
      boolean isSupported = false;
      // find method
      try{
         // The method is looked for on the superclass of the application class; any exception or
         // Error means not supported.
         app.getSuperclass().getMethod( "isSelfCompNoUICapable", null );
         isSupported = true;
      }catch(Exception e){
      PrintException.print(e);
      }catch(Error er){
      PrintException.print(er);
      }
      return isSupported;
  }

    public void changeAirTemperatureToHardware ( )
   throws TrackerException
    {
        DataTag[] dts = new DataTag[1];
        dts[0] = new DataTagUnsigned32("weather.config.air_temperature.source");

        writeOneTimeData(dts, new Object[] {new Long(InputSelect.HARDWARE_INPUT)});
    }

    public void changeAirPressureToHardware ( )
   throws TrackerException
    {
        DataTag[] dts = new DataTag[1];
        dts[0] = new DataTagUnsigned32("weather.config.air_pressure.source");

        writeOneTimeData(dts, new Object[] {new Long(InputSelect.HARDWARE_INPUT)});
    }

    public void changeHumidityToHardware ( )
   throws TrackerException
    {
        DataTag[] dts = new DataTag[1];
        dts[0] = new DataTagUnsigned32("weather.config.humidity.source");

        writeOneTimeData(dts, new Object[] {new Long(InputSelect.HARDWARE_INPUT)});
    }


    public void changeAirTemperatureToManual (double value)
      throws TrackerException
    {
        DataTag[] dts = new DataTag[2];

        // The limits are inclusive, so -20 and 60 are accepted.
        if (value > MAX_AIR_TEMP_VALUE ||
           value < MIN_AIR_TEMP_VALUE){
             throw new TrackerException(Tracker.res.getString(
             "Air_Temperature_Value_Out_Of_Bounds"));
         }

        dts[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
        dts[1] = new DataTagDouble("weather.config.air_temperature.manual");

        // Source and manual value are written in one transfer, source first.
        writeOneTimeData(dts, new Object[] {new Long(InputSelect.MANUAL_INPUT), new Double(value)});
    }

    public void changeAirPressureToManual (double value)
      throws TrackerException
    {
        DataTag[] dts = new DataTag[2];

        // The limits are inclusive, from 225 to 900.
        if (value > MAX_AIR_PRESSURE_VALUE ||
           value < MIN_AIR_PRESSURE_VALUE){
             throw new TrackerException(Tracker.res.getString(
             "Air_Pressure_Value_Out_Of_Bounds"));
         }

        dts[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
        dts[1] = new DataTagDouble("weather.config.air_pressure.manual");

        writeOneTimeData(dts, new Object[] {new Long(InputSelect.MANUAL_INPUT), new Double(value)});
    }

    public void changeHumidityToManual (double value)
      throws TrackerException
    {
        DataTag[] dts = new DataTag[2];

        if (value > MAX_HUMIDITY_VALUE ||
           value < MIN_HUMIDITY_VALUE){
             throw new TrackerException(Tracker.res.getString("Humidity_Value_Out_Of_Bounds"));
         }

        dts[0] = new DataTagUnsigned32("weather.config.humidity.source");
        dts[1] = new DataTagDouble("weather.config.humidity.manual");

        // The caller gives a percentage from 0 to 100 and the tracker receives a fraction, so 45
        // goes out as 0.45.
        writeOneTimeData(dts, new Object[] {new Long(InputSelect.MANUAL_INPUT), new
        Double(value/100)}) ;
    }

    /**
         * Switch on/off the LED associated with the specified probe type.
         * Not supported by this tracker.
         *
         * @param led Specifies which LED to switch on/off
         * @param state : on/off state
         * @throws TrackerException Misc. Generic error accessing the
         *  tracker.
     */
        public void changeLedState(int led, int state)
    throws TrackerException {
      throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    /**
     * Read the video data transmitted by the tracker. Not supported by this tracker.
     *
     * @throws TrackerException Misc. Generic error accessing the tracker.
     * @return array of VideoData objects
     */
        public VideoData[] readVideoData()
    throws TrackerException {
              throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
          }

    /**
     * Start the data transmission by tracker's camera to the host. Not supported by this tracker.
     *
          * @param videocfg : Contains the information about the destination of video data
     * @throws TrackerException : Misc. Generic error accessing the tracker.
     */
        public void startVideo(VideoCfg videocfg)
    throws TrackerException {
          throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
      }

    /**
     * Stop the data transmission by tracker's camera to the host. Not supported by this tracker.
     *
     * @throws TrackerException Misc. Generic error accessing the
     *  tracker.
     */
        public void stopVideo() throws TrackerException {
          throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
      }

    /**
     * Changes the state of the gesture control on the probe, on or off.
     * Not supported by this tracker.
     *
     * @throws TrackerException Misc. Generic error accessing the
     *  tracker.
          * @param value : Boolean value to set the state.
          */
        public void changeGestureState(boolean value)
    throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    /**
     * Determines the state of gesture recognition
     *
     * @throws TrackerException Misc. Generic error accessing the tracker.
     */
        public boolean gestureRecognitionOn()              throws
    TrackerException {
        return false;
    }


    /**
     * Determines if the tracker is wireless
     *
     * @throws TrackerException Misc. Generic error accessing the tracker.
     */
        public boolean wirelessCapable()
    throws TrackerException {
        return false;
      }

    /**
     * Determines if the tracker contains an optional digital video
     * camera.
     *
     * @throws TrackerException Misc. Generic error accessing the tracker.
     */
        public boolean videoCapable()
    throws TrackerException {
        return false;
      }

    /**
     * Camera search. Not supported by this tracker.
     * @param startX        The desired horizontal starting position in the camera image
     * @param startY        The desired vertical starting position in the camera image
     * @param stopX         The desired horizontal end position in the camera image
     * @param stopY         The desired vertical end position in the camera image
     * @param downSample    The downsampling ratio desired
     * @param doPriority    The priority method flag
     * @throws TrackerException Misc. Generic error accessing the tracker.
     */
        public void comboSearch(double startX, double startY,
            double stopX,
            double stopY,
            double downSample,
            boolean doPriority) throws TrackerException {
  throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
    /**
     * Camera search. Not supported by this tracker.
     * @param timeOutMilli Maximum milliseconds before timing out on search

     * @throws TrackerException Misc. Generic error accessing the tracker.
     */
        public void comboSearchInternal (double searchRadius,
         double searchTime,
         double timeOutMilli)
         throws TrackerException {
  throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }


    /*
          * Resets all cameras. Not supported by this tracker.
          *
          * @throws TrackerException Misc. Generic error accessing the tracker.
          */
        public void resetCameras()
    throws TrackerException {
    throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    /**
     * Determines if the tracker contains an optional digital video
     * camera for controlling the eye as a gesture input device.
     *
     * @throws TrackerException Misc. Generic error accessing the tracker.
     */
        public boolean gesturesCapable()
    throws TrackerException {
        return false;
      }

    /**
     * Searches for a target using the camera. Not supported by this tracker.
     *
     * @throws TrackerException Misc. Generic error accessing the tracker.
     */
        public void searchUsingCamera () throws TrackerException {
          throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }


private boolean performanceParametersSetForTracker = false;
private double admMPEOffset = 0.0;
private double admMPEScale  = 0.0;

private double calculateADMMPE( double distance) throws TrackerException {

  // Offset and scale are read once and cached. While both are still 0, the tags are read again on
  // every call.
  if ((admMPEOffset == 0.0) && (admMPEScale == 0.0)) { // get from Tracker
      DataTag[] dts = new DataTag[4];
      int index =0;

      dts[index++] = new DataTagDouble("system.spec.adm.offset.value");
      dts[index++] = new DataTagUnsigned16("system.spec.adm.offset.status");
      dts[index++] = new DataTagDouble("system.spec.adm.scale.value");
      dts[index++] = new DataTagUnsigned16("system.spec.adm.scale.status");

      Object[] results = readOneTimeData( dts );
      if ( null!= results) {
          index=0;
          admMPEOffset = ((Double)results[index++]).doubleValue();
          int offsetStatus = ((Integer)results[index++]).intValue();
          admMPEScale = ((Double)results[index++]).doubleValue();
          int scaleStatus = ((Integer)results[index++]).intValue();
          if ( (0==offsetStatus) && (0==scaleStatus))
              performanceParametersSetForTracker = true;
      }
  }

    // Throws InternalTrackerException unless a read came back with both statuses 0. Otherwise MPE
    // = offset + distance × scale: offset 2e-5, scale 4e-6 and 5 m give 4e-5.
    if (false==performanceParametersSetForTracker )
      throw new InternalTrackerException();

    else
      return admMPEOffset + (distance*admMPEScale);

}

private double transverseMPEOffset = 0.;
private double transverseMPEScale = 0.;

private double calculateTransverseMPE( double distance)
  throws TrackerException
{
      double mpeTransverse = 0.0;

    // Caching works as in calculateADMMPE. The result is twice offset + distance × scale: offset
    // 1e-5, scale 2e-6 and 10 m give 2 × 3e-5 = 6e-5.
    if ( (transverseMPEOffset == 0.) && (transverseMPEScale == 0.) ) {
        DataTag dt[] = new DataTag[4];
        int index = 0;
        dt[index++] = new DataTagDouble("system.spec.transverse.offset.value");
        dt[index++] = new DataTagUnsigned16("system.spec.transverse.offset.status");
        dt[index++] = new DataTagDouble("system.spec.transverse.scale.value");
        dt[index++] = new DataTagUnsigned16("system.spec.transverse.scale.status");

        Object[] results = readOneTimeData(dt);
        if(null!=results) {
            index=0;
            transverseMPEOffset = ((Double)results[index++]).doubleValue();
            int offsetStatus = ((Integer)results[index++]).intValue();
            transverseMPEScale = ((Double)results[index++]).doubleValue();
            int scaleStatus = ((Integer)results[index++]).intValue();
            if( (0 == offsetStatus) && (0 == scaleStatus) )
                performanceParametersSetForTracker = true;
        }
    }

    if (false==performanceParametersSetForTracker )
      throw new InternalTrackerException();

    else
      mpeTransverse = 2* ( transverseMPEOffset  + (distance * transverseMPEScale)  );

    return mpeTransverse;
}
/**
 * Returns 1 if connected, 0 otherwise.
 *
 * @return the connection type
 */
    public int connectionType() {
        int ret_val = 0;
        if(isConnected()) {
           ret_val = 1;
        }
        return ret_val;
    }
/**
 * Not supported in Keystone
 *
 * @throws TrackerException
 * @return false
 */
    public boolean autoCompRequired() throws TrackerException {
        return false;
    }
/**
 * Not supported in Keystone
 *
 * @throws TrackerException
 * @return false
 */
    public boolean homeRequired() throws TrackerException {
        return false;
    }

/**
 * Not supported in Keystone
 *
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return false
 */
        public boolean autoCompCapable() throws TrackerException {
           return false;
      }

    public int runAutomatedComp() throws TrackerException {
      throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

/**
 * Not supported in Keystone
 *
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return false
 */
        public boolean autoReconnectCapable() throws TrackerException {
           return false;
      }


/**
 * Not supported in Keystone
 *
 * @throws TrackerException Misc. Generic error accessing the tracker.
 * @return false
 */
        public boolean trackerBatteryEventCapable() throws TrackerException {
           return false;
      }

    /**
     * Returns state of smart warmup. Not supported in Keystone.
     *
     * @throws TrackerException
     * @see TrackerKeystone.SMART_WARMUP_STATE
     */
    public int smartWarmupWaitState() throws TrackerException {
            throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
         }
    /**
     * Not supported in Keystone
     *
     * @throws TrackerException Misc. Generic error accessing the tracker.
     */
public boolean home(boolean backsite, boolean forcetoFlag) throws TrackerException {
   throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
 }

    /**
     * Not supported in Keystone
     *
     */
    public int applicationPercentComplete( String appName)
      throws TrackerException
    {
           throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
    public boolean isQuickCompensationNoUICapable () throws TrackerException {
     return false;
    }
    public boolean isAACNoUICapable () throws TrackerException {
     return false;
    }

    public boolean didAACPassSinceInitialization() throws TrackerException {
      throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

  public boolean isCatEyeTargetCapable () throws TrackerException {
    return false;
  }

  public boolean isNoUICompCalCapable () throws TrackerException {
      throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
   }

  public int batteryChargeRemaining(int batteryNumber) throws TrackerException {
         throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public int batteryState(int batteryNumber) throws TrackerException {
      throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

/**
 * Changes the power button state. Not supported by this tracker.
 * @param enabled a boolean indicating whether to enable the power button
 *
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
public void changePowerButtonState (boolean enabled) throws TrackerException {
       throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public boolean powerButtonState() throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
      }
      public void reboot( ) throws
        TrackerException
    {
           throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
       }
        public boolean isFollowMeCapable() throws TrackerException{
           return false;
        }
          public void changeFollowMeState(boolean flag) throws
        TrackerException{
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
        }
        public boolean isFollowMeOn() throws TrackerException{
            return(false);
        }
/**
 * Returns the current search area of the Follow Me. Not supported by this tracker.
 *
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
public double getFollowMeSearchRadius() throws TrackerException{
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

/**
 * Changes the current size of the Follow Me search area. Not supported by this tracker.
 *
 * @param value new search area
 *
 * @throws TrackerException Misc. Generic error accessing the tracker.
 */
public void changeFollowMeSearchRadius(double value)
            throws TrackerException{
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

// Methods specific to 6D Tracker.
public boolean sixDofCapable() throws TrackerException {
   return false;
}
public Probe[] availableProbes() throws TrackerException {
      throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public void addProbe(Probe probe) throws TrackerException {
            throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public void removeProbe(Probe probe) throws TrackerException {
         throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public void modifyProbe(Probe probe) throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public void changeProbe(Probe probe, boolean setToAttached)
        throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public Probe probe() throws TrackerException{
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public String probeAdapter() throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public boolean probeAdapterConnected() throws TrackerException {
    return false;
}
public ProbeCompensationData calcProbeCompensationParameters (
        double[] probeToolPoint,
        double[] probeToolNormal,
        double[] point1,
        double[] point2,
        double[] point3,
        double[] point4)
        throws TrackerException{
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public ProbeCalibrationData calibrateProbeTip(
                double[] point1,
                double[] point2,
                double[] point3,
                double[] point4,
                double[] point5,
                double[] point6)
        throws TrackerException{
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public ProbeCalibrationData calibrateISOProbeTip(double[] point1, double[] point2, double[] point3)
        throws TrackerException{
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public void updateProbeCompensationParameters(Probe probe, ProbeCompensationData data)
        throws TrackerException{
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public void updateProbeCompensationParameters(Probe probe, double temp, double
                                                              pressure, double humidity)
        throws TrackerException{
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public void changeSixDofEnableState(boolean newState)
        throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }
public boolean sixDofEnabled()
        throws TrackerException {
    return false;
}

    public int probeBatteryChargeRemaining()
            throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));

    }

	public void removeAllProbes() throws TrackerException {
    	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void removeAllFactoryProbes() throws TrackerException {
    	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

	public double getDelayFromPassiveToActiveFollowMe() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void setDelayFromPassiveToActiveFollowMe(double arg0) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public int probeBatteryState() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean probeBatteryStateChangeEventSupported() throws TrackerException {
		return false;
	}

	public boolean wirelessStateChangeSupported() throws TrackerException {
		return false;
	}

	public void changeWirelessState( boolean arg0 ) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean wirelessOn() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean laserOn() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void changeLaserState( boolean arg0 ) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}
}
