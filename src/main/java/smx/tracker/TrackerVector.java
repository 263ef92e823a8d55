/*
 * Drives a laser tracker through one FTP control connection. Commands go out with command(),
 * configuration and one-time values travel as file transfers, and measurement, background and
 * async data come back as UDP datagrams to local sockets whose address and port are embedded in
 * the measure, bkndmeasure and asyncmsg commands. A non-null ftpClient marks the connection, and
 * readyForCommand combines it with cmdInProgress and measureInProgress so only one command or
 * general measurement runs at a time. connect must run first, because it reads the application
 * list that startApplication later loads through the inner jar class loader. Initialization can
 * add an encoder line jump correction, and a camera-and-spiral combo search locates targets.
 */
package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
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
import javax.swing.JOptionPane;
import smx.ftp.Ftp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;

/**
 * The TrackerVector class is an implementation of the TrackerInterface.
 * <p>
 * Tracker interface implementation that talks to the instrument over an FTP
 * connection and receives measurement data through datagram sockets.
 * <p>
 * Commands go over the FTP control connection; background measurement data and async messages come
 * back as UDP datagrams to local sockets whose address is sent in those commands. The regular (1)
 * and factory (2) background channels each have their own socket, type list, filter and flags.
 * <p>
 * Class that implements the <code>smx.tracker.TrackerInterface</code> dealing directly
 * with a Vector Tracker.
 */
public class TrackerVector implements TrackerInterface {

    private String ipAddressToUse = null;  // set in connect() from ip address the user has specified

    /**
     * FTP client
     * <p>
     * FTP connection.
     * <p>
     * Flags and sockets are changed under this object's lock; datagram reads run outside it.
     */
    private Ftp ftpClient = null;          // if null, then disconnected; if non-null,  then connected
    //Storage for all connected threads
    private LinkedList maintainApp = null;
    /**
     * Base directory for local application jars. loadLocalApp sets it from findClassPath, which
     * can return null, and downLoadJarFiles puts it in front of local jar names when it builds
     * jar: URLs.
     */
    private String fileDirectory = "";

    // realtime data members
    /**
     * The List of MeasureCfg data types to measure
     * <p>
     * Type list of measurement data currently being read.
     */
    private int[] measureTypeList = null;
    /* True if reading device and sub device data */
    /**
     * Flag indicating that a "General Measurement" is currently in progess.
     */
    private boolean generalMeasureFlag = false;
    /**
     * Whether there are measurements going on
     * <p>
     * Flag indicating that a read operation is in progress.
     */
    private boolean readInProgress = false;

	/**
	 * The Filter for the General Measure data
	 * <p>
	 * Filter of "General Measurement" currently in progess.
	 */
	private Filter measureFilter = null;

    // background processing members
    /**
     * The List of MeasureCfg data types to measure
     */
    private int[] bkndMeasureTypeList = null;
    /**
     * Accessed from background processing thread only
     */
    private boolean bkndReadInProgress = false;
    /* True if reading device and sub device data */
    private boolean bkndGeneralMeasureFlag = false;
    /**
     * The Filter for the Background Measure data
     */
    private Filter bkndMeasureFilter = null;
    // Factory background processing members
    /**
     * The List of MeasureCfg data types to measure
     */
    private int[] factoryBkndMeasureTypeList = null;
    /**
     * Accessed from Factory background processing thread only
     */
    private boolean factoryBkndReadInProgress = false;
    /* True if reading device and sub device data */
    private boolean factoryBkndGeneralMeasureFlag = false;
    /**
     * The Filter for the Factory Background Measure data
     */
    private Filter factoryBkndMeasureFilter = null;
    /**
     * True while a tracker command is being executed
     * <p>
     * Flag indicating that a generic command is currently in progess.
     */
    private boolean cmdInProgress = false;
    // sockets, packets and buffers
    /**
     * Datagram Socket for data reads for general sampling measurements
     */
    private DatagramSocket dgSocket = null;
    /**
     * Datagram Socket for data reads for Background  measurements
     */
    private DatagramSocket bkndDgSocket = null;
    /**
     * Socket for asynchronous messages. asyncRunning treats non-null as running; startAsync keeps
     * it only after a 228 reply, and stopAsync or a failed start closes and nulls it.
     */
    private DatagramSocket asyncSocket = null;
    /**
     * Datagram Socket for data reads for Factory Backgroun  measurements
     */
    private DatagramSocket factoryBkndDgSocket = null;
    /**
     * Datagram Packet to get data at a time
     */
    private DatagramPacket packet = null;
    /**
     * Datagram Packet to get data at a time
     */
    private DatagramPacket bkndPacket = null;
    /**
     * Rebuilt around a fresh 256-byte asyncBuf for every datagram read in readAsyncMsg, and nulled
     * by stopAsync.
     */
    private DatagramPacket asyncPacket = null;
    /**
     * Factory Backgroun  packet
     */
    private DatagramPacket factoryBkndPacket = null;
    /**
     * Five seconds, the same value passed as a literal to setSoTimeout on each datagram socket
     * opened here; receiveDgPacket turns each expiry into another wait while the interface stays
     * connected.
     */
    private final int DATAGRAM_SOCKET_TIMEOUT = 5000;
    /**
     * Buffer of Datagram Packet
     */
    private byte[] buf = null;
    /**
     * Buffer of Datagram Packet for Backgroun  messages
     */
    private byte[] bkndBuf = null;
    /**
     * Holds one async message datagram; readAsyncMsg parses only the first text line of it.
     */
    private byte[] asyncBuf = null;
    /**
     * Buffer of Datagram Packet for factory backgrounf message s .
     */
    private byte[] factoryBkndBuf = null;
    // async reads members
    private BufferedReader asyncInput = null;
    /**
     * True while readAsyncMsg is inside its receive loop; that method's finally block clears it
     * under this object's lock.
     */
    private boolean asyncReadInProgress = false;
    /**
     * Checked at the top of each receive pass in readAsyncMsg to leave early; while it stays true
     * the reader waits on this object after clearing asyncReadInProgress. startAsync and
     * cleanupInterface reset it to false.
     */
    private boolean asyncReadInterrupted = false;
    /**
     * Set from the login name by setAccessLevel. The privilege checks compare with >=, so a higher
     * level also passes every lower check, and factoryConnect and factoryDisconnect require the
     * factory level.
     */
    private int accessLevel = ACCESS_STANDARD;
    /**
     * Type codes produced by createTypeList. Each element takes an 8-byte slot on the wire, so an
     * UNSIGNED8 is one byte followed by seven padding bytes, while a DOUBLE fills the whole slot.
     */
    private static final int UNSIGNED8 = 1;
    private static final int UNSIGNED16 = 2;
    private static final int UNSIGNED32 = 3;
    private static final int DOUBLE = 4;
    /**
     * Levels are ordered so that ACCESS_FACTORY (2) >= ACCESS_ADMIN (1) >= ACCESS_STANDARD (0),
     * which the >= tests in the privilege methods rely on.
     */
    private static final int ACCESS_STANDARD = 0;
    private static final int ACCESS_ADMIN = 1;
    private static final int ACCESS_FACTORY = 2;
    /**
     * Indices into AppRec.jarFileName: slot 0 holds the jar names listed by the tracker's
     * capability file, slot 1 those from the local application list.
     */
    private static final int JAR_FROM_TRACKER = 0;
    private static final int JAR_FROM_LOCAL = 1;
    /**
     * Data tag currently being used for point measurement.
     */
    private DataTag[] pointMeasurementTags = new DataTag[6];
    // measurement state flags
    // The measure in progress flag. This flag indicates that a "General Measurement" in progess.
    // It is turned on when measure operation is successful and turned off when the measurement is stopped.
    private boolean measureInProgress = false;
    /**
     * Set by localStartBkndMeasure for channel 1 (and by the next field's code for channel 2) once
     * the tracker accepts the start command; cleared by localStopBkndMeasure and cleanupInterface.
     */
    private boolean bkndMeasureInProgress = false;
    private boolean factoryBkndMeasureInProgress = false;
    // old fetched data structures and flags
    private MeasureCfg oldmeasureCfg = null;
    private DataTag[] oldmeasureTags = null;
    private int[] oldmeasureTypeList = null;
    /**
     * Background channel 1 snapshot, used and updated the same way as the general-measurement one
     * above.
     */
    private MeasureCfg oldbkndMeasureCfg = null;
    private DataTag[] oldbkndMeasureTags = null;
    private int[] oldbkndMeasureTypeList = null;
    /**
     * Factory background channel 2 snapshot. factoryDisconnect and cleanupInterface null the cfg
     * and tags so the next start sends the configuration again.
     */
    private MeasureCfg oldfactoryBkndMeasureCfg = null;
    private DataTag[] oldfactoryBkndMeasureTags = null;
    private int[] oldfactoryBkndMeasureTypeList = null;
    /**
     * Packed firmware version read in home(boolean, boolean). convertToVersionNumber splits it
     * into four bytes and the line jump correction logs it, so it stays 0 until that home call
     * runs.
     */
    private long MCUVersionNumber = 0L;
    /**
     * Created by connect and replaced by startApplication when the jar source switches between
     * tracker and local disk; cleanupInterface drops it.
     */
    private JarClassLoader jarClassLoader = null;
    /**
     * Cache of loaded jar files.
     */
    private Map jarCache = Collections.synchronizedMap(new HashMap(500));
    /**
     * Pair of flags for the factory reconnect sequence: factoryConnect refuses to run until
     * factoryDisconnect has set factoryDisconnect to true, and a successful connect flips both.
     */
    private boolean factoryConnect = false;
    private boolean factoryDisconnect = false;
    /**
     * Sensors and alarms are numbered 1 to 4; the sensor and alarm methods reject numbers outside
     * that range.
     */
    private int NUM_EXT_TEMP_SENSORS = 4;
    /**
     * Temporary path to downloaded jar files to load with jarClassLoader.
     */
    ArrayList tmpDownloadedJarsPath = new ArrayList(10);
    /**
     * Source of the random digits in temporary jar file names.
     */
    Random generator = new Random();
    /* ComputationIT might start another application, if requested. subCompApp
     * holds the application name of the subapplication which is started.
     */
    private String subCompApp = "";
    /**
     * Indexed by the hex diagnostic code in convertToDiag; for example code 6 maps to type 1 and
     * code 11 to type 3, and codes outside 0 to 13 map to 0.
     */
    private static final int[] diagMap = {0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8};
    /* Maps the change code delivered by the tracker to the change type */
    private static final int[] changeMap = {Change.UNKNOWN, Change.TRACKING_MODE, Change.SIGHT_ORIENTATION, Change.TARGET_TYPE, Change.DISTANCE_MODE};
    /* Maps the status code delivered by the tracker to the status type */
    private static final int[] statusMap = {0, 1, 2, 21, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 18, 16, 17, 19, 20, 0, 22,
            23, 24};
    /**
     * Chunk size in bytes for writeFile and readFile; for example a 3000-byte file goes out as two
     * 1200-byte buffers and one 600-byte buffer.
     */
    private static final int FILE_XFER_BUFFER_SIZE = 1200;
    /**
     * Returned by sampleRate as the typical data rate for sizing response timeouts.
     */
    private static final int TRACKER_SAMPLES_PER_SECOND = 1024;
    /**
     * Floor applied by trackerCommand. Callers that go straight to executeTrackerCommand, such as
     * search with a timeout or resetCameras, keep their own smaller values.
     */
    private static final int TRACKER_COMMAND_MIN_TIME_OUT = 15000;
    /**
     * Bounds for manual weather entries; changeAirPressureToManual, changeAirTemperatureToManual
     * and changeHumidityToManual test the same numbers written as literals.
     */
    private static final double MAX_AIR_PRESSURE_VALUE = 900.0;
    private static final double MIN_AIR_PRESSURE_VALUE = 225.0;
    private static final double MAX_AIR_TEMP_VALUE = 60.0;
    private static final double MIN_AIR_TEMP_VALUE = -20.0;
    private static final double MAX_HUMIDITY_VALUE = 100.0;
    private static final double MIN_HUMIDITY_VALUE = 0.0;

    /**
     * Bit masks for the 16-bit status words read with the data. getWeatherInfo tests the same
     * 0x0001, 0x0002 and 0x0080 bits and ignores 0x0040, and measureMaterialTemperature treats
     * 0x0080 as disabled.
     */
    public static class StatusBits {
        public static final int DATA_ERROR                   = 0X0001;
        public static final int DATA_INACCURATE              = 0X0002;
        public static final int DATA_HARDWARE_ERROR          = 0X0004;

        public static final int DATA_HARDWARE_INACCURATE     = 0X0008;

        public static final int DATA_NOT_COMPENSATED         = 0X0010;
        public static final int DATA_NOT_INITIALIZED         = 0X0020;
        public static final int DATA_MANUAL                  = 0X0040;
        public static final int DATA_DISABLED                = 0X0080;

        public static final int DATA_DEFAULT                 = 0X0100;

        public static final int DATA_SUPPORTING_DATA_INACCURATE = 0X0200;

        public static final int DATA_SUPPORTING_DATA_ERROR     = 0X0400;
   
    }

    /**
     * Source selections. The weather source tags written in this class use 1 for hardware and 2
     * for manual input, matching these values.
     */
    public static class InputSelect
    {
        public static final int NO_SELECTION        = 0;
        public static final int HARDWARE_INPUT      = 1;
        public static final int MANUAL_INPUT        = 2;

    }

    /**
     * Alarm type codes. fillAlarmData writes 0 for NullAlarm, 1 for deviation, 2 for high and 3
     * for low, and getAlarmType reads them back the same way.
     */
    public static class AlarmSelect
    {
        public static final int NONE                = 0;
        public static final int DEVIATION           = 1;
        public static final int HIGH                = 2;
        public static final int LOW                 = 3;
    }

    public static class PointBeamState{
        public static final int OFF            = 0;
        public static final int ON             = 2;
        public static final int ERROR          = 4;
    }

    public static class ControlState{
        public static final int OFF            = 0;
        public static final int ON_UNLOCKED    = 1;
        public static final int ON_LOCKED      = 2;
        public static final int MANUAL         = 3;
        public static final int ERROR          = 4;

    }

    public static class InternalTemperatureStability
    {
        public static final int NOT_STABLE                  = 0;
        public static final int STABLE                      = 1;
        public static final int CANNOT_DETERMINE_STABILITY  = 2;
    }

    /**
     * Values of servo.motor_state.current. motorsOn and customInitialized treat only 1 as on,
     * while initialized(boolean) also accepts 0.
     */
    public static class MotorState
    {
        public static final int OFF                     = 0;
        public static final int ON                      = 1;
        public static final int FULL_MANUAL_CONTROL     = 2;
        public static final int TORQUE_MANUAL_CONTROL   = 3;
        public static final int FAILED                  = 4;
        public static final int NEVER_INITIALIZED       = 5;
        public static final int FULL_MANUAL_FAILED            = 6;
        public static final int FULL_MANUAL_NEVER_INITIALIZED = 7;
        public static final int INITIALIZING                  = 8;
    }

    /**
     * trackingOn returns true when servo.tracking_mode reads 0, and convertToChange reports
     * tracking as true for value 0; both match ON = 0.
     */
    public static class TrackingMode{
        public static final int ON  = 0;
        public static final int OFF = 1;

    }

    /**
     * backsightOrientation and convertToChange both treat 1 as backsight.
     */
    public static class FBSightMode{
        public static final int FRONTSIGHT = 0;
        public static final int BACKSIGHT = 1;

    }
    /**
     * Indices of target.type. constructTargetType and availableTargetType build target objects in
     * this same order; for example 3 gives an SMR of diameter 0.022225.
     */
    public static class TypeOfTarget{
        public static final int SMR_3_2 = 0;
        public static final int MIRROR  = 1;
        public static final int SMR_1_2 = 2;
        public static final int SMR_7_8 = 3;
        public static final int SMR_USER = 4;
        public static final int SMR_3_2_WINDOWED = 5;
        public static final int SMR_7_8_WINDOWED = 6;
    }

    /**
     * Values of system.distance_mode as decoded by constructDistanceMode; unknown values fall back
     * to interferometer only.
     */
    public static class DistanceMeasureMode{
        public static final int USER_SPECIFIED = 0;
        public static final int IFM_ONLY = 1;
        public static final int IFM_SET_BY_ADM = 2;
        public static final int ADM_ONLY = 3;
    }

    /**
     * targetPresent and the camera search code treat target.state 2 as a found target.
     */
    public static class TargetState{
        public static final int NO_TARGET = 0;
        public static final int MARGINAL_TARGET = 1;
        public static final int TARGET_PRESENT = 2;
    }

    /**
     * externalTempType maps 1 to an air sensor and 2 to a material sensor; any other value is
     * reported as no sensor.
     */
    public static class TempSensorType{
        public static final int NONE = 0;
        public static final int AIR = 1;
        public static final int MATERIAL = 2;
    }

    public static class TrackerOrientation{
        public static final int Z_UP    = 0;
		public static final int Z_DOWN  = 1;
		public static final int Y_UP    = 2;
		public static final int Y_DOWN  = 3;
		public static final int X_DOWN  = 4;
        public static final int X_UP    = 5;
    }

    public static class ADMState{
        public static final int FINE      = 0;
        public static final int COARSE    = 1;
        public static final int FORCED_FINE   = 2;
        public static final int FORCED_COARSE = 3;
        public static final int ERROR     = 4;
    }

    public static class ADM_ALIGNMENT{
        public static final int PEAK = 0;
        public static final int COLINEAR = 1;
    }

    public static class TRACKER_TYPE{
        public static final int VANTAGE = 2;
    }

    /**
     * readyToInitialize returns false only while system.smart_warmup.state reads 1, the
     * IN_PROGRESS value.
     */
    public static class SMART_WARMUP_STATE{
        public static final int DEFAULT = 0;
        public static final int IN_PROGRESS = 1;
        public static final int DONE = 2;
        public static final int TERMINATE = 3;
        public static final int ERROR = 4;
    }

    public static class AlarmOutput {
        public static final int OFF = 0;
        public static final int ON =  1;
    }

	public static class AzPostThermalCompState {
		public static final int OFF = 0;
		public static final int ON	=  1;
	}

	public static class AutoGainAdjustState {
		public static final int DISABLE = 0;
		public static final int ENABLE = 1;
	}

	public static class PayloadThermalCompState {
		public static final int OFF = 0;
		public static final int ON = 1;
	}

    public static class SmartWarmUpState {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

	public static class OnTrackerTargetThermalCompState {
		public static final int OFF = 0;
		public static final int ON	=  1;
	}

    public static class ADMAutoAdjustState {
        public static final int DISABLE = 0;
        public static final int ENABLE = 1;
    }

    public static class ADMVelocityCompState {
        public static final int DISABLE = 0;
        public static final int ENABLE = 1;
    }

    public static class EncoderImproveState {
        public static final int DISABLE = 0;
        public static final int ENABLE = 1;
    }

    /**
     * AppRec starts appExitCode at 3 (NEVER_RUN) and set() changes it to 2 (RUNNING);
     * applicationResults accepts stored results only for 0 or 1.
     */
    public static class ApplicationExitCode{
        public static final int CLOSED = 0;
        public static final int CANCELLED = 1;
        public static final int RUNNING = 2;
        public static final int NEVER_RUN = 3;
        public static final int UNSUPPORTED = 4;
    }

    /**
     * applicationResults maps returned results 0, 1 and 2 to Pass, Fail and Recommendation.
     */
    public static class ApplicationResultCode{
        public static final int PASS = 0;
        public static final int FAIL = 1;
        public static final int RECOMMANDATION = 2;
    }

    /**
     * Bits of system.serial_type.value tested by wirelessCapable, videoCapable and
     * gesturesCapable, which use the masks 1, 4 and 8 written as literals.
     */
    public static class TrackerCapabilities{
        public static final int WIRELESS = 0x0001;
        public static final int VIDEO = 0x0004;
        public static final int GESTURES = 0x0008;
    }

    /**
     * Thresholds in seconds for smartWarmupWaitState: above 2700 gives 1, above 1200 gives 2,
     * above 300 gives 3, above 0 gives 4, and 0 gives 0.
     */
    private static int EXTENDED_THERMAL_TIME = 2700;
    private static int LONG_THERMAL_TIME = 1200;
    private static int QUICK_THERMAL_TIME = 300;
    private static int DONE_THERMAL_TIME = 0;

    /**
     * Point measurements use these six tags as value/status pairs for azimuth, zenith and
     * distance. localReadPointData parses each datagram in exactly this order, so the two must
     * change together.
     */
    public TrackerVector() {
		pointMeasurementTags[0] = new DataTagDouble("target.corrected.azimuth.value");
		pointMeasurementTags[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
		pointMeasurementTags[2] = new DataTagDouble("target.corrected.zenith.value");
		pointMeasurementTags[3] = new DataTagUnsigned16("target.corrected.zenith.status");
		pointMeasurementTags[4] = new DataTagDouble("target.corrected.distance.value");
		pointMeasurementTags[5] = new DataTagUnsigned16("target.corrected.distance.status");
	}

    /**
     * Loads application classes from the JarFiles in jarCache. setAppName must run first so the
     * jars are in the cache and jarNamesToUse is set.
     */
    private class JarClassLoader extends SecureClassLoader {

        public JarClassLoader() {
        }

        /**
         * Resolves every jar named for the app, fetching only those not yet cached, and adds them
         * to jarCache only after all have succeeded. A failure becomes a ClassNotFoundException,
         * so setAppName can try the other source.
         */
        private void downLoadJarFiles(AppRec entry, boolean readFromLocal) throws ClassNotFoundException, TrackerException, FtpException {
            String[] tmpjarNames;

            // entry.jarFileName has two slots: index 1 from the local list, index 0 from the
            // tracker's capability file.
            if (readFromLocal)
                tmpjarNames = (String[])entry.jarFileName[JAR_FROM_LOCAL];
            else {
                tmpjarNames = (String[])entry.jarFileName[JAR_FROM_TRACKER];
                // Tracker jars are copied with readFile over the control connection, which needs
                // the interface to be idle.
                setIpAddress();
            }

            // A null list means the app was not listed for this source; the exception lets
            // setAppName fall back to the other source.
            if (tmpjarNames == null) {

                System.err.println("tmpjarnames == null");
                throw new ClassNotFoundException(Tracker.res.getString("Cannot_Find_App_In_Firmware_Or_Local"));
            }

            int length = tmpjarNames.length;

            ArrayList jarFiles=new ArrayList(10);
            ArrayList jarNames=new ArrayList(10);

            for (int i = 0; i < length; i++) {
                if ( jarCache.get(tmpjarNames[i]) == null) {

                    URL u;
                    try {
                        if ( readFromLocal ) {
                            // Local jars are opened in place under fileDirectory; the names
                            // already begin with the apps subdirectory that loadLocalApp adds.
                            u = new URL("jar:file:/" + fileDirectory + tmpjarNames[i] + "!/");
                        } else {
                            String fName = System.getProperty("java.io.tmpdir");
                            // Each tracker jar is first copied to a uniquely named temporary file,
                            // because the jar: URL below reads from a local file.
                            fName = fName + "\\" + generateJarName();
                            readFile(fName, tmpjarNames[i]);
                            u = new URL("jar",
					    "",
					    -1,
					    "file:/" +  fName + "!/");
                            // Remembered so closeCachedJars can delete the temporary copy.
                            tmpDownloadedJarsPath.add(fName);
                        }

                        JarURLConnection uc = (JarURLConnection) u.openConnection();
                        // With caching off, the JarFile is not shared through the URL handler's
                        // cache; this class owns it and closes it in closeCachedJars.
                        uc.setUseCaches(false);
                        uc.connect();	// get the jar file

                        JarFile jarFile = uc.getJarFile();
                        jarNames.add(tmpjarNames[i]);
                        jarFiles.add(jarFile);
                    } catch (Exception e) {
			System.err.println("jar downloading error for jar name : " + tmpjarNames[i] + " exception = " + e.toString() + " msg = " + e.getMessage());
	    		throw new ClassNotFoundException(Tracker.formatter.format(new Object[] { tmpjarNames[i] }));
                    }
                }
            }

            // The full name list, cached or not, becomes the set that getResource searches.
            jarNamesToUse = tmpjarNames;

            for ( int i = 0; i < jarNames.size(); i++)
                jarCache.put(jarNames.get(i),jarFiles.get(i));

            int nEntries = 0;
            
            for (Iterator it =  jarCache.values().iterator(); it.hasNext();) {
                JarFile item = (JarFile) it.next();
                nEntries++;
            }
        }

        /**
         * Tries the app's preferred source first and the other one on failure; a second
         * ClassNotFoundException propagates to the caller.
         */
        public void setAppName(String appname) throws ClassNotFoundException, TrackerException, FtpException {
            AppRec entry = findAppInfo(appname);

            if (entry == null)
                throw new ClassNotFoundException(appname);

            boolean readFromLocal = entry.readFromLocal;

            try {
                downLoadJarFiles(entry, readFromLocal);
            } catch (ClassNotFoundException ex1) {
                downLoadJarFiles(entry, !readFromLocal);
            }
        }

        /**
         * Returns a jar: URL into the first jar in jarNamesToUse whose name contains utility
         * exactly when the resource path is under the utility package. If the loop finds none or
         * anything fails, the catch returns null.
         */
        public URL getResource(String name) {

            try {
                boolean isUtilityResource = false;
                if (name.startsWith("smx/tracker/appskeystone/utility"))
                    isUtilityResource = true;
                URL url = null;
                String[] listofjars = jarNamesToUse;

                int nJars = listofjars.length;
                int i = 0;

                for (i = 0; i < nJars; i++) {
                    if (isUtilityResource) {
                        if (listofjars[i].indexOf("utility") == -1)
                            continue;
                    } else {
                        if (listofjars[i].indexOf("utility") != -1)
                            continue;
                    }
                    break;
                }

                JarFile jf = (JarFile) jarCache.get(listofjars[i]);
                if (jf == null)
                    return null;

                // The URL is rebuilt from the JarFile's path, so for tracker jars it points at the
                // temporary copy.
                url = new URL("jar:file:/" + jf.getName() + "!/" + name);
                return url;
            } catch (Exception ex) {
                System.err.println("ex = " + ex.getMessage() + "\ntostr = " + ex.toString());
                return null;
            }
        }

        /**
         * Searches every cached jar, not just jarNamesToUse, and returns the first entry found.
         * JarFile.getInputStream gives null for a missing entry, and the map's iteration order
         * decides which jar wins when names are duplicated.
         */
        public InputStream getResourceAsStream(String name) {
            InputStream stream = null;

            try {
                for (Iterator it = jarCache.values().iterator(); it.hasNext();) {
                    JarFile item = (JarFile) it.next();

                    stream = item.getInputStream(new ZipEntry(name));
                    if (stream != null) break;
                }

                return stream;
            } catch (java.io.IOException ex) {
                System.err.println("ex = " + ex.getMessage() + "\nnew getResource failed bcoz of Exception : " + ex.toString());

                return null;
            }
        }

        /**
         * Looks up the class file in the cached jar files and defines the class from its bytes.
         *
         * @param   name    the name of the class.
         * @return     the defined class.
         * @exception  ClassNotFoundException if the class is not found or cannot be read or defined
         */

        public Class findClass(String name) throws ClassNotFoundException {
            Class cls = null;

            try {
                // Turns the class name into an entry path, e.g. a.b.C becomes a/b/C.class; every
                // cached jar is searched in map order.
                String filename = name.replace('.', '/') + ".class";
                InputStream stream = null;

                for (Iterator it = jarCache.values().iterator(); it.hasNext();) {
                    JarFile item = (JarFile) it.next();
                    stream = item.getInputStream(new ZipEntry(filename));
                    if (stream != null) break;
                }

                if (stream != null) {
                    byte[] data = loadClassData(stream);

                    // defineClass ties the class to this loader, so classes it refers to are
                    // resolved through findClass again when the parent cannot find them.
                    cls = defineClass(name, data, 0, data.length);
                    if (cls == null) {
                        Tracker.formatter.applyPattern(Tracker.res.getString("Error_Defining_Class"));
                        throw new ClassNotFoundException(Tracker.formatter.format(new Object[] { name }));
                    }
                } else {
                    Tracker.formatter.applyPattern(Tracker.res.getString("No_Class_Found"));
                    throw new ClassNotFoundException(Tracker.formatter.format(new Object[] { name }));
                }
            } catch (Exception ex) {
                Tracker.formatter.applyPattern(Tracker.res.getString("Error_Accessing_Jar"));
                throw new ClassNotFoundException(Tracker.formatter.format(new Object[] { name }));
            }

            return cls;
        }

        private byte[] loadClassData(InputStream istream) throws java.io.IOException {
            int nbytes = istream.available();
            byte[] data = new byte[nbytes];
            int count = istream.read(data, 0, nbytes);

            while (count < nbytes) {
                count += istream.read(data, count, (nbytes - count));
            }
            istream.close();
            return data;
        }

        /**
         * nextInt(9)+1 yields the digits 1 to 9, so names are jar_cachefv followed by 20 such
         * digits and .tmp.
         */
        private String generateJarName() {
            String s = "jar_cachefv";
            for (int i = 0; i < 20; i++) {
                int digit = generator.nextInt(9) + 1;
                s = s + digit;
            }
            return s + ".tmp";
        }

        private String[] jarNamesToUse = null;
        private String ipAddress = null;

        /**
         * Computed once per loader from the control connection's remote address; later calls
         * return at once.
         */
        private void setIpAddress() throws FtpException {
                if ( ipAddress != null)
                return;

            byte temp_addr_bytes[] = ftpClient.getRemoteIPAddress().getAddress();
            int[] addr_bytes = new int[4];
            for (int i = 0; i < 4; i++) {
                // Java bytes are signed, so adding 256 to negative values gives 0 to 255; e.g. -64
                // becomes 192.
                addr_bytes[i] = temp_addr_bytes[i];
                if (addr_bytes[i] < 0) addr_bytes[i] += 256;
            };
            ipAddress = addr_bytes[0] + "." + addr_bytes[1] + "."
                    + addr_bytes[2] + "." + addr_bytes[3];
        }
    }

    /**
     * Opens the FTP control session, then checks the tracker type, sets the access level and reads
     * the application lists. If any of those steps fails, the session is closed and all state
     * reset before the exception is thrown.
     */
    public synchronized void connect(String ipfaddress, String user, String password) throws TrackerException {
        ConnectFailedException ex = null;
        if (ftpClient != null) {
            throw new AlreadyConnectedException();
        }

        boolean validIPFormat = false;

        // A string containing a dot is checked as an IP address; anything else, or an invalid
        // dotted form, is passed to Tracker.checkAndGetIPAddress to produce one.
        if (ipfaddress.indexOf('.') != -1) {
            validIPFormat = Tracker.isUserParameterValidIPAddress(ipfaddress);
        }

        if (false == validIPFormat) {
            ipfaddress = Tracker.checkAndGetIPAddress(ipfaddress, "TrackerVector");
        }

        // Connection type 0 means unset; a plain user connect records type 3 so that
        // connectionType reports it.
        if (Tracker.getTrkConnectionType() == 0 ) {//set connection type even in case of user connection
            Tracker.setTrkConnectionType(3);
        }

        // ftpClient is assigned before connecting so the follow-up reads below see isConnected as
        // true; a failure sets it back to null.
        ftpClient = new Ftp();

        try {
            ftpClient.connect(ipfaddress, user, password);  // if exception thrown gets caught in next catch block
            ipAddressToUse = ipfaddress;
			// A fresh loader per session, since cleanupInterface drops the previous one.
			jarClassLoader = new JarClassLoader();
    	} catch (FtpException e) {
            ftpClient = null;
            throw new ConnectFailedException(e.toString());
        }

        try {
            // Order matters: the type check reads a one-time tag and fails with
            // ConnectFailedException on the wrong tracker, setAccessLevel rejects unknown user
            // names, and setAppInfo needs the live connection.
            checkIfConnectingToTrackerTypeSpecified();

			setAccessLevel(user);

			setAppInfo();
        } catch ( ConnectFailedException e ) {
            ex = e;
        } catch ( TrackerException e ) {
            // Any other tracker error is reported as a generic connect failure.
            ex = new ConnectFailedException(Tracker.res.getString("Could_Not_Obtain_Needed_Info"));
    	}

        if ( ex != null ) {

            // Disconnect and clean up after a failed connect.

            try {
                // Best-effort close; cleanupInterface then nulls ftpClient whatever happened here.
                ftpClient.disconnect();
            } catch (FtpException fex) {
                // don't do anything, okay if disconnect fails
            }

			cleanupInterface();
            throw ex;
        }
    }


    /** check tag names */
    private boolean checkTags(DataTag[] tags1, DataTag[] tags2) {
        // Check null case.
        if (( tags1 == null) || (tags2 == null )) return false;
        // Check number of entries.
        if ( tags1.length != tags2.length ) return false;
        // Names are compared position by position; a changed tag type with an unchanged name is
        // caught by checkTypeList instead.
        for (int i = 0; i < tags2.length; i++)
            if (!tags1[i].getName().equals(tags2[i].getName())) return false;
        return true;
    }

    private boolean checkTypeList(int[] tags1, int[] tags2) {
        // Check null case.
        if ( tags1 == null || tags2 == null ) return false;
        // Check number of entries.
        if ( tags1.length != tags2.length ) return false;
        for (int i = 0; i < tags2.length; i++)
            if (tags1[i] != tags2[i]) return false;
        return true;
    }

    /**
     * Compare two sets of measure parameters to see if they need to be sent out
     * to the tracker.
     * 
     * @param newCfg
     *            the new config to check
     * @param newTags
     *            the new tags to check
     * @param isBackend
     *            use background data members
     * @param isFactory
     *            use factory background data members (with isBackend)
     * @param tmpFtp
     *            the ftp connection to send the config over
     * @param app_track_pad
     *            passed on to sendMeasureCfg()
     * @return null if nothing needs to be sent (parameters match), else,
     *         returns the typeList that got sent.
     * @throws TrackerException
     *             if a problem occurs
     */
    private Object checkAndSendCFGData(MeasureCfg newCfg, DataTag[] newTags, boolean isBackend, boolean isFactory,
                                       Ftp tmpFtp, String app_track_pad) throws TrackerException {
        MeasureCfg oldCfg = null;
        DataTag[] oldTags = null;
        int[] typeList = null;
        int[] oldTypeList = null;

        // Picks the snapshot for the channel: general, background 1 or factory background 2.
        if (isBackend) {
            if (isFactory) {
                oldCfg = oldfactoryBkndMeasureCfg;
                oldTags = oldfactoryBkndMeasureTags;
                oldTypeList = oldfactoryBkndMeasureTypeList;
            }
            else {
                oldCfg = oldbkndMeasureCfg;
                oldTags = oldbkndMeasureTags;
                oldTypeList = oldbkndMeasureTypeList;
            }
        }
        else {
            oldCfg = oldmeasureCfg;
            oldTags = oldmeasureTags;
            oldTypeList = oldmeasureTypeList;
        }

        // check if the values have changed at all since last call
        typeList = createTypeList(newTags);

        // if something has changed, send new params to tracker
        if (oldCfg == null ||
          !checkTags(oldTags, newTags) || !checkTypeList(oldTypeList, typeList) || !oldCfg.getContinueTrigger().equals(
          newCfg.getContinueTrigger()) || !newCfg.getFilter().equals(oldCfg.getFilter()) ||
          !oldCfg.getStartTrigger().equals(newCfg.getStartTrigger()) ||
          oldCfg.getSamplesPerObservation() != newCfg.getSamplesPerObservation()) {

            // Unchanged parameters skip the upload; any difference in tags, types, triggers,
            // filter or samples per observation sends the whole configuration. createTypeList has
            // already run at this point, so unknown tag types fail before anything is sent.
            sendMeasureCfg(tmpFtp, newCfg, newTags, app_track_pad);

            // The snapshot is rebuilt from the getters into a new MeasureCfg, so later changes to
            // the caller's cfg object do not alter it; the filter and trigger objects are held by
            // reference.
            oldCfg = new MeasureCfg(newCfg.getSamplesPerObservation(), newCfg.getFilter(), newCfg.getStartTrigger(),
              newCfg.getContinueTrigger());
            // Tags are copied by name and concrete type, so a later comparison does not depend on
            // the caller's array.
            oldTags = new DataTag[newTags.length];
            for (int i = 0; i < newTags.length; i++) {
                // unknown tag types throw a TrackerException
                if (newTags[i] instanceof DataTagDouble)
                    oldTags[i] = new DataTagDouble(newTags[i].getName());
                else if (newTags[i] instanceof DataTagUnsigned16)
                    oldTags[i] = new DataTagUnsigned16(newTags[i].getName());
                else if (newTags[i] instanceof DataTagUnsigned32)
                    oldTags[i] = new DataTagUnsigned32(newTags[i].getName());
                else if (newTags[i] instanceof DataTagUnsigned8)
                    oldTags[i] = new DataTagUnsigned8(newTags[i].getName());
                else
                    throw new TrackerException(Tracker.res.getString("Unknown_DataTag_Type_Passed"));
            }
            // A returned type list tells the caller to replace its stored list; a null return
            // tells it to keep the existing one.
            oldTypeList = typeList;

            if (isBackend) {
                if (isFactory) {
                    oldfactoryBkndMeasureCfg = oldCfg;
                    oldfactoryBkndMeasureTags = oldTags;
                    oldfactoryBkndMeasureTypeList = oldTypeList;
                }
                else {
                    oldbkndMeasureCfg = oldCfg;
                    oldbkndMeasureTags = oldTags;
                    oldbkndMeasureTypeList = oldTypeList;
                }
            }
            else {
                oldmeasureCfg = oldCfg;
                oldmeasureTags = oldTags;
                oldmeasureTypeList = oldTypeList;
            }

            return typeList;
        }
        else
            return null;
    }

    /**
     * Set the access level based on user name.
     */
    private void setAccessLevel(String userName) throws TrackerException {
        // Names are matched without regard to case. factory and supervis both map to the factory
        // level, and unknown names fail the connect.
        if (userName.equalsIgnoreCase("user"))
            accessLevel = ACCESS_STANDARD;
        else if (userName.equalsIgnoreCase("admin"))
            accessLevel = ACCESS_ADMIN;
        else if (userName.equalsIgnoreCase("factory") || userName.equalsIgnoreCase("supervis"))
            accessLevel = ACCESS_FACTORY;
        else
            throw new ConnectFailedException(Tracker.res.getString("Invalid_User_Name"));
    }

    /**
     * Get a typical sample rate for use with responseTimeout.
     * 
     * @return sample datarate (data points per second)
     * @throws TrackerException
     *             thrown if a problem occurs getting datarate
     */
    @Override
    public int sampleRate() throws TrackerException {
        return TRACKER_SAMPLES_PER_SECOND;
    }

    /** Clear out any cached jars that may be open */
    private void closeCachedJars() {
        // clean up jars that were used in this session
        for (JarFile jar : (Collection<JarFile>) jarCache.values()) {
            // Closing each JarFile releases its file handle, which lets the temporary copies below
            // be deleted.
            try {
                jar.close();
            }
            catch (Exception e) {
                // nothing to do about this exception, just print out the stack
                // trace
                PrintException.print(e);
            }
        }
        // Emptied so that a later session or source switch downloads or opens the jars again.
        jarCache.clear();

        // delete all tmp directories here
        if (tmpDownloadedJarsPath.size() > 0) {
            for (int i = 0; i < tmpDownloadedJarsPath.size(); i++) {
                // Temporary copies made by downLoadJarFiles; the result of each delete is ignored.
                File tmpFileDir = new File((String) tmpDownloadedJarsPath.get(i));
                if (tmpFileDir.exists())
                    tmpFileDir.delete();
            }
            tmpDownloadedJarsPath.clear();
        }
    }

    /**
     * Cleanup the interface by resetting states to default.
     */
    private void cleanupInterface() throws TrackerException {
        // Nulling ftpClient makes isConnected false, so every method guarded by readyForCommand or
        // isConnected now refuses to run.
        ftpClient = null;
        closeCachedJars();
        jarClassLoader = null;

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

        measureInProgress = false;
        bkndMeasureInProgress = false;
        factoryBkndMeasureInProgress = false;

        // Clearing the snapshots forces the next measurement start to send its configuration
        // again.
        oldmeasureCfg = null;
        oldmeasureTags = null;

        oldbkndMeasureCfg = null;
        oldbkndMeasureTags = null;

        oldfactoryBkndMeasureCfg = null;
        oldfactoryBkndMeasureTags = null;
        // Also forgets the video configuration, so the next startVideo uploads it.
        oldVideoCfg = null;
    }

    /**
     * Disconnects from the tracker. Does nothing if not connected.
     * 
     * @throws DisconnectFailedException
     *             if the ftp connection could not be closed
     */
    @Override
    public void disconnect() throws TrackerException {
        // if currently disconnected, break out
        if (!isConnected())
            return;

        // clearAppInfo throws InterfaceBusyException while any application is running, before the
        // FTP session is touched, so the connection stays open in that case.
        try {
            clearAppInfo();
            ftpClient.disconnect();
            cleanupInterface();
        }
        catch (FtpIOException f) {
            // An I/O or no-response error while closing still counts as disconnected; other FTP
            // errors leave the state intact and report DisconnectFailedException.
            cleanupInterface();
        }
        catch (FtpNoResponseException f) {
            cleanupInterface();
        }
        catch (FtpException f) {
            throw new DisconnectFailedException();
        }
    }

    /**
     * Return whether the interface is currently connected.
     * 
     * @return true if connected
     */
    private boolean isConnected() {
        // The one test of connection state used by the guards throughout this class.
        return ftpClient != null;
    }

    /**
     * Return whether the tracker is currently transmitting measurement data.
     * 
     * @return true if the Tracker driver is measuring
     */
    private boolean isMeasuring() {
        return measureInProgress;
    }

    /**
     * Send user command to server and wait for a response.
     * 
     * @param cmd
     *            the command to send
     * @param responseTimeout
     *            in milliseconds the command should wait for (at least
     *            15000). Note: The command may block.
     * @throws TrackerException
     *             if the command was not accepted
     */
    @Override
    public void trackerCommand(String cmd, int responseTimeout) throws TrackerException {
        // For example, a 6000 ms motor command or a 1000 ms target command runs with 15000 ms.
        if (responseTimeout < TRACKER_COMMAND_MIN_TIME_OUT) {
            // lower threshold for responseTimeout
            responseTimeout = TRACKER_COMMAND_MIN_TIME_OUT;
        }
        executeTrackerCommand(cmd, responseTimeout);
    }

    /**
     * Send user command to server and wait for a response.
     * 
     * @param cmd
     *            the command to send
     * @param responseTimeout
     *            in milliseconds the command should wait for. Note: The command
     *            may block.
     * @throws TrackerException
     *             if the command was not accepted or the interface is not
     *             ready for a command
     */
    private void executeTrackerCommand(String cmd, int responseTimeout) throws TrackerException {

        // The busy check and the claim happen under the lock, but the FTP call below runs outside
        // it, so abort() can take the lock and cancel a long command.
        synchronized (this) {
            readyForCommand();
            cmdInProgress = true;
        }
        try {
            int respCode = ftpClient.command(cmd, responseTimeout);
            // Any reply other than command OK is mapped to a typed TrackerException built from the
            // response text.
            if (respCode != Ftp.COMMAND_OK)
                throw exceptionFromResponse(ftpClient, respCode);
        }
        catch (FtpException f) {
            // FTP-level errors such as an abort or a timeout become their tracker equivalents.
            throw convertFtpExc(f);
        }
        finally {
            // Runs on every exit of a claimed command, including exceptions from the command.
            synchronized (this) {
                cmdInProgress = false;
            }
        }
    }

    /**
     * Initialize the tracker using this interface.
     * 
     * @throws TrackerException
     *             thrown if the init command was not accepted
     */
    @Override
    public void initialize() throws TrackerException {
        initialize(true);
    }

    /**
     * Initialize the tracker using this interface. Runs the encoder line jump
     * correction afterwards when both encoder statuses ask for it.
     * 
     * @param initializeOnCondition
     *            passed on to readyToInitialize()
     * @throws TrackerException
     *             thrown with Tracker_Is_Not_Ready if the tracker is not ready
     *             to initialize, or if the init command was not accepted
     */
    @Override
    public void initialize(boolean initializeOnCondition) throws TrackerException {
        // initialize() passes true, so readyToInitialize skips the smart warmup check and returns
        // true.
        if (!readyToInitialize(initializeOnCondition))
            throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));

        // The encoder statuses are read before init, while they still show whether line jump
        // correction is wanted.
        boolean measureCand = shouldRunLineJumpCorrection();

        // Three minute timeout for the full init.
        trackerCommand("init", 180000);

        if (measureCand)
            customInitialize();

    }

    private void customInitialize() throws TrackerException {
        // initialization finished and custom init is required
        try {
            // A failed correction is logged here rather than ending initialization; the state
            // check below decides the outcome.
            runEncoderLineJumpCorrection();
        }
        catch (Exception e) {
            // a failed correction is only logged
            PrintException.print(e);
        }

        // After the correction the tracker must report motors on and clean PSD and encoder
        // statuses, otherwise initialization is reported as failed.
        if (!customInitialized())
            throw new TrackerException(Tracker.res.getString("Failed_To_Initialize_Tracker"));
    }

    private boolean shouldRunLineJumpCorrection() throws TrackerException {
        DataTag[] calstatuses = new DataTag[2];
        calstatuses[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        calstatuses[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
        Object[] readData = readOneTimeData(calstatuses);
        // Unsigned 16-bit tags come back from readOneTimeData as Integer objects.
        int azimuthStatus = ((Integer) readData[0]).intValue();
        int zenithStatus = ((Integer) readData[1]).intValue();
        // bit 0x20 set in both encoder statuses
        if (0 != (0x00000020 & azimuthStatus) && 0 != (0x00000020 & zenithStatus))
            return true;
        return false;
    }
  private boolean printOutput = false; // Console printout debugging command.

  private void runEncoderLineJumpCorrection() throws TrackerException
  {
    int encoderTicksToMove = 2; // How far below the reference position to move, in encoder ticks
    int encCompenCorrectionReads = 25000; // Maximum number of readings to collect.
    int encoderTicksPerTurn = 8192; // The number of encoder ticks in one turn
    int numberOfEmptyReadsToFailEncLineJumpCorrection = 25; //the number of empty reads to have before we consider the tracker to be in a state that we cannot return data

    // Check for compensation values on the tracker
    boolean compensationRun = true;
    // The compensation tag is read once as a probe; if the tracker rejects it, the correction is
    // skipped silently.
    try
    {
      // read dummy value from tracker to check for compensation
      readOneTimeData(new DataTag[]
      {
        new DataTagDouble("servo.compensation.azimuth.ref.value")
      });
    }
    catch (TrackerException err)
    {
      compensationRun = false;
    }

    if (!compensationRun)
    {
      return;
    }

    PrintWriter out = null;
    // Sized for the largest number of samples the loop below will collect.
    ArrayList<MeasureData> samples = new ArrayList<MeasureData>(encCompenCorrectionReads);
    try
    {
      try
      {
        // log data to show machine state at time of data collection. for debugging.
        String logDir = "StartupChecks";
        getLogFileEnvPath(logDir + "\\" + logDir + "Log.txt");
        log(out, "");
        String LogStartTime = (new Date()).toString();
        log(out, "Initialize Driver " + LogStartTime);
      }
      catch (Exception ex)
      {
      }

      String driverVersion = "Driver_a5.1.0.latest";

      // Splits the packed version into four bytes for the log line; e.g. 0x01020304 gives 1.2.3.4.
      int[] MCUVerCorrection = convertToVersionNumber(MCUVersionNumber);

      String MCUVersion = MCUVerCorrection[0] + "." + MCUVerCorrection[1] + "." + MCUVerCorrection[2] + "." + MCUVerCorrection[3];
      log(out, "MCU " + MCUVersion + " Driver " + driverVersion);

      //get values to see if compensation has ever been run
      DataTag[] z = new DataTag[]
      {
        new DataTagUnsigned32("servo.compensation.azimuth.ip.value"),
        new DataTagDouble("servo.compensation.azimuth.iv.value"),
        new DataTagDouble("servo.compensation.azimuth.ref.value"),

        new DataTagUnsigned32("servo.compensation.zenith.ip.value"),
        new DataTagDouble("servo.compensation.zenith.iv.value"),
        new DataTagDouble("servo.compensation.zenith.ref.value")
      };

      Object[] zres = readOneTimeData(z);
      // If these compensation values add up to zero, compensation is taken as never run, and the
      // correction logs that and returns.
      if (((Long) zres[0]).longValue() +
          ((Double) zres[1]).doubleValue() +
          ((Double) zres[2]).doubleValue() +
          ((Long) zres[0]).longValue() +
          ((Double) zres[1]).doubleValue() +
          ((Double) zres[2]).doubleValue() == 0)
      {
        log(out, "Encoder Line jump compensation has not been run on this tracker. Cannot execute line jump in driver");
        return;
      }

      // OK, set up!
      trackerCommand("debug on enc", 180000);

      //get current azimuth and zenith index offsets from MCU
      DataTag[] w = new DataTag[]
      {
        new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
        new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value")
      };
      // The current index offsets are read only for logging.
      Object[] res1 = readOneTimeData(w);
      if (out != null)
      {
        double AzIndexOffset = ((Double) res1[0]).doubleValue();
        double ZeIndexOffset = ((Double) res1[1]).doubleValue();
        log(out, "Az Offset: " + AzIndexOffset + " Ze Offset: " + ZeIndexOffset);
      }

      DataTag[] x = new DataTag[]
      {
        new DataTagDouble("servo.compensation.azimuth.ref.value"),
        new DataTagDouble("servo.compensation.zenith.ref.value")
      };

      //Get current Azimuth and Zenith reference from MCU
      Object[] res3 = readOneTimeData(x);
      double Az_ref = ((Double) res3[0]).doubleValue();
      // Two ticks below the reference: 2 * 2π / 8192 is about 0.001534 rad, so a reference of 1.0
      // gives a target of about 0.998466.
      double Az_moveto = Az_ref - encoderTicksToMove * (2d * Math.PI) / encoderTicksPerTurn;
      double Ze_ref = ((Double) res3[1]).doubleValue();
      double Ze_moveto = Ze_ref - encoderTicksToMove * (2d * Math.PI) / encoderTicksPerTurn;

      log(out, "Az ref: " + Az_ref + " Ze ref: " + Ze_ref);

      //execute the move for azimuth and zenith
      String move = "moveaxis " + Az_moveto + " " + Ze_moveto + " a";
      log(out, move);
      // The a suffix makes this an absolute axis move to the positions just computed.
      trackerCommand(move, 180000);

      //Building datatag array for data logging
      DataTag[] tags =
      {
        new DataTagUnsigned32("servo.index_latched.azimuth.value"),
          new DataTagDouble("position_device.azimuth_encoder.reading.value"),
          new DataTagDouble("position_device.azimuth_encoder.head1.input.sin.value"),
          new DataTagDouble("position_device.azimuth_encoder.head1.input.cos.value"),
          new DataTagDouble("position_device.azimuth_encoder.head2.input.sin.value"),
          new DataTagDouble("position_device.azimuth_encoder.head2.input.cos.value"),
          new DataTagDouble("position_device.azimuth_encoder.head3.input.sin.value"),
          new DataTagDouble("position_device.azimuth_encoder.head3.input.cos.value"),

          new DataTagUnsigned32("servo.index_latched.zenith.value"),
          new DataTagDouble("position_device.zenith_encoder.reading.value"),
          new DataTagDouble("position_device.zenith_encoder.head1.input.sin.value"),
          new DataTagDouble("position_device.zenith_encoder.head1.input.cos.value"),
          new DataTagDouble("position_device.zenith_encoder.head2.input.sin.value"),
          new DataTagDouble("position_device.zenith_encoder.head2.input.cos.value"),
          new DataTagDouble("position_device.zenith_encoder.head3.input.sin.value"),
          new DataTagDouble("position_device.zenith_encoder.head3.input.cos.value"),

          new DataTagDouble("servo.data.azimuth.command_pos"),
          new DataTagDouble("servo.data.zenith.command_pos")

      };

      // One sample per observation, with no filter or start trigger and an interval trigger of
      // 0.004. The order of the tags above fixes the element indices used below: 0 and 8 are the
      // latch indices, 16 and 17 the commanded positions.
      MeasureCfg cfg2 = new MeasureCfg
        (
           1,
           new NullFilter(),
           new NullStartTrigger(),
           new IntervalTrigger(0.004)
        );

      //starting mcu background measurement 
      startFactoryBkndMeasure(cfg2, tags);

      // A slow slew moves both axes across their index marks while the samples are collected.
      trackerCommand("slew 0.00005 0.00005 100", 180000);    //az angle, ze angle, radius
      log(out, "Executed slew");

      // Each axis must show a leading edge (index 1) and then a trailing edge (back to 0) before
      // sampling can stop.
      boolean azLeadingEdgeFound = false;
      boolean azTrailingEdgeFound = false;
      boolean zeLeadingEdgeFound = false;
      boolean zeTrailingEdgeFound = false;

      // how many consecutive readings at index (0, 0) after all edges were found.
      int count = 0;
      //the number of empty reads, where no data is returned. used to determine if the MCU connection is in an unrecoverable state.
      int emptyReads = 0;
      MeasureData[] batch;
      // Reads one observation per pass. The loop ends after more than 1000 consecutive samples
      // with both indexes at 0 once all four edges are seen, or after 25001 samples, and returns
      // early after 26 empty reads in a row.
      while (true)
      {
        if (emptyReads > numberOfEmptyReadsToFailEncLineJumpCorrection)
        {
          log(out, "Initialize failed. Could not obtain background data");
          return;
        }
        try
        {
          // Blocks until a datagram arrives on channel 2; NoDataAvailableException means the
          // channel is not measuring.
          batch = readFactoryBkndMeasureData(1);
        }
        catch (NoDataAvailableException e)
        {
          emptyReads++;
          continue;
        }
        // A successful read resets the empty-read counter, so only consecutive failures count.
        emptyReads = 0;
        samples.add(batch[0]);

        //aditional logging
        long AzIndex = ((Long) batch[0].getDataElement(0)).longValue();
        // Element 8 is the zenith latch index, an UNSIGNED32 returned as Long.
        long ZeIndex = ((Long) batch[0].getDataElement(8)).longValue();

        // check Azimuth edges
        if (AzIndex == 1 && !azLeadingEdgeFound)
        {
          azLeadingEdgeFound = true;
          log(out, "azLeadingEdgeFound");
        }
        if (AzIndex == 0 && azLeadingEdgeFound && !azTrailingEdgeFound)
        {
          azTrailingEdgeFound = true;
          log(out, "azTrailingEdgeFound");
        }

        // check Zenith Edges
        if (ZeIndex == 1 && !zeLeadingEdgeFound)
        {
          zeLeadingEdgeFound = true;
          log(out, "zeLeadingEdgeFound");
        }
        if (ZeIndex == 0 && zeLeadingEdgeFound & !zeTrailingEdgeFound)
        {
          zeTrailingEdgeFound = true;
          log(out, "zeTrailingEdgeFound");
        }

        if (azLeadingEdgeFound && azTrailingEdgeFound && zeLeadingEdgeFound && zeTrailingEdgeFound)
        {
          // Counts consecutive samples with both indexes at 0; any other sample restarts the
          // count.
          if (AzIndex == 0 && ZeIndex == 0)
          {
            count++;
          }
          else
          {
            count = 0;
          }
          if (count > 1000)
          {
            break;
          }
        }

        // Check and see if we are in an infinite loop
        if (samples.size() > encCompenCorrectionReads)
        {
          break;
        }
      }

      // Stopped before the data is processed, so no further samples arrive while samples is converted
      // into arrays.
      stopFactoryBkndMeasure();
      log(out, "stopMeasure");

      // Encoder debug output and the slew are turned off again; the finally block repeats these
      // steps for the early exits.
      trackerCommand("debug off enc", 180000);
      trackerCommand("slew 0 0 0", 180000);
      log(out, "stop slew");

      //allow for motor state change to proceed
      try
      {
        // Two second pause before the values are read back.
        Thread.sleep(2000);
      }
      catch (InterruptedException e)
      {
      }

      log(out, "save data");

      // Make sure we have found leading and trailing edges for this part of calculation to proceed.
      if (!azLeadingEdgeFound || !azTrailingEdgeFound || !zeLeadingEdgeFound || !zeTrailingEdgeFound)
      {
        log(out, "Initialize failed, Failed to find latch");
        // Without both edges on both axes the collected data cannot locate the index, so
        // initialization fails.
        throw new TrackerException(Tracker.res.getString("Failed_to_Find_Latch"));
      }

      // group az and ze with the raw data in the respective group.
      long[] AzLatchIndex = new long[samples.size()];
      double[] AzEncoderReading = new double[samples.size()];
      double[] AzHead1Sin = new double[samples.size()];
      double[] AzHead1Cos = new double[samples.size()];
      double[] AzHead2Sin = new double[samples.size()];
      double[] AzHead2Cos = new double[samples.size()];
      double[] AzHead3Sin = new double[samples.size()];
      double[] AzHead3Cos = new double[samples.size()];

      long[] ZeLatchIndex = new long[samples.size()];
      double[] ZeEncoderReading = new double[samples.size()];
      double[] ZeHead1Sin = new double[samples.size()];
      double[] ZeHead1Cos = new double[samples.size()];
      double[] ZeHead2Sin = new double[samples.size()];
      double[] ZeHead2Cos = new double[samples.size()];
      double[] ZeHead3Sin = new double[samples.size()];
      double[] ZeHead3Cos = new double[samples.size()];

      double[] AzCommandPosition = new double[samples.size()];
      double[] ZeCommandPosition = new double[samples.size()];

      //Assign Data to arrays for processing data
      for (int i = 0; i < samples.size(); i++)
      {
        MeasureData data = samples.get(i);
        int k = 0;
        // Unpacks in the same order as the tags array; the trailing numbers are those element
        // indices.
        AzLatchIndex[i] = ((Long) data.getDataElement(k++)).longValue();      //0
        AzEncoderReading[i] = ((Double) data.getDataElement(k++)).doubleValue();      //1
        AzHead1Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //2
        AzHead1Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //3
        AzHead2Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //4
        AzHead2Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //5
        AzHead3Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //6
        AzHead3Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //7

        ZeLatchIndex[i] = ((Long) data.getDataElement(k++)).longValue();      //8
        ZeEncoderReading[i] = ((Double) data.getDataElement(k++)).doubleValue();      //9
        ZeHead1Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //10
        ZeHead1Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //11
        ZeHead2Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //12
        ZeHead2Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //13
        ZeHead3Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //14
        ZeHead3Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //15

        AzCommandPosition[i] = ((Double) data.getDataElement(k++)).doubleValue();
        ZeCommandPosition[i] = ((Double) data.getDataElement(k++)).doubleValue();
      }

      //Pull values from MCU to log data values -- Az
      DataTag[] getAzData = new DataTag[]
      {
        new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
          new DataTagDouble("servo.compensation.azimuth.ref.value"),
          new DataTagDouble("servo.compensation.azimuth.iv.value"),
          new DataTagUnsigned32("servo.compensation.azimuth.ip.value")
      };

      // The current azimuth compensation values are fetched again after collection and passed to
      // the kernel with the samples.
      Object[] getAzDataResult = readOneTimeData(getAzData);

      log(out, "Values being sent to math Az");
      log(out, "Index Offset " + getAzDataResult[0] + " Az ref " + getAzDataResult[1] + " Az iv " + getAzDataResult[2] + " Az ip " + getAzDataResult[3]);

      // Ask encoder calculation kernel for az offset to write back to the MCU
      double offsetToWrite = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse
        (
           "azimuth",
           out,
           ((Double) getAzDataResult[0]).doubleValue(), //Index_offset
           ((Double) getAzDataResult[1]).doubleValue(), //az ref 
           ((Double) getAzDataResult[2]).doubleValue(), //az iv
           (int) (((Long) getAzDataResult[3]).longValue()), //az ip
           AzEncoderReading,
           AzLatchIndex,
           AzHead1Sin,
           AzHead1Cos,
           AzHead2Sin,
           AzHead2Cos,
           AzHead3Sin,
           AzHead3Cos,
           AzCommandPosition
        );

      //Pull values from MCU to log data values -- Ze
      DataTag[] getZeData = new DataTag[]
      {
        new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
          new DataTagDouble("servo.compensation.zenith.ref.value"),
          new DataTagDouble("servo.compensation.zenith.iv.value"),
          new DataTagUnsigned32("servo.compensation.zenith.ip.value")
      };

      Object[] getZeDataResult = readOneTimeData(getZeData);

      log(out, "Values being sent to math Ze");
      log(out, "Index Offset " + getZeDataResult[0] + " Ze ref " + getZeDataResult[1] + " Ze iv " + getZeDataResult[2] + " Ze ip " + getZeDataResult[3]);

      // Ask encoder calculation kernel for ze offset to write back to the MCU
      double offsetToWriteZe = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse
        (
           "zenith",
           out,
           ((Double) getZeDataResult[0]).doubleValue(), //Index_offset
           ((Double) getZeDataResult[1]).doubleValue(), //ze ref 
           ((Double) getZeDataResult[2]).doubleValue(), //ze iv
           (int) (((Long) getZeDataResult[3]).longValue()), //ze ip
           ZeEncoderReading,
           ZeLatchIndex,
           ZeHead1Sin,
           ZeHead1Cos,
           ZeHead2Sin,
           ZeHead2Cos,
           ZeHead3Sin,
           ZeHead3Cos,
           ZeCommandPosition
        );

      // Tags for writing the new offsets and their timestamps back to the MCU
      DataTag[] writeOffsetToEncoder = new DataTag[]
      {
        new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
          new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
          new DataTagUnsigned32("position_device.azimuth_encoder.compensation.index_offset.time.value"),
          new DataTagUnsigned32("position_device.zenith_encoder.compensation.index_offset.time.value"),
      };

      log(out, "Turn motors off before writing values");
      // Motors go off before the offsets are written and are turned back on in both the success
      // and the failure path.
      changeMotorState(false);

      log(out, "Update new Values");

      // Seconds since the epoch, stored as the time of both new offsets.
      long timestampZe = System.currentTimeMillis() / 1000L;

      double newAzOffset = offsetToWrite;
      double newZeOffset = offsetToWriteZe;

      log(out, "New Az Offset: " + newAzOffset + " New Ze Offset: " + newZeOffset + " timestamp: " + timestampZe);

      try
      {
        // The value objects must match the tag types for the casts in writeDataElement: two
        // Doubles for the offsets and two Longs for the UNSIGNED32 times.
        writeOneTimeData(writeOffsetToEncoder, new Object[]{new Double(newAzOffset), new Double(newZeOffset), new Long(timestampZe), new Long(timestampZe)});
        log(out, "Updated new Values");
      }
      catch (TrackerException e)
      {
        log(out, "Failed to update new Values");
        // Turn the motors back on before reporting the failure.
        changeMotorState(true);
        // The original write error is replaced by a fixed message once the motors are back on.
        throw new TrackerException(Tracker.res.getString("Failed_To_Update_Line_Jump_Correction_Values"));
      }

      log(out, "Turning motors on");
      changeMotorState(true);
    }
    finally
    {
      // Runs on every exit, including the early returns above; stopping an already stopped channel
      // does nothing because localStopBkndMeasure checks its flag.
      log(out, "in finally");
      stopFactoryBkndMeasure(); // make sure the background measurement is stopped in every case
      trackerCommand("debug off enc", 180000);
      trackerCommand("slew 0 0 0", 180000);
      // Releases up to 25001 buffered samples.
      samples.clear();
      if (out != null)
      {
        out.flush();
        out.close();
      }
    }

  }

  private void log(String logThis)
  {
    if (printOutput)
    {
    }
  }

  /**
   * Write the string to the output stream if it is open and pass it on to log(String).
   **/
  private void log(PrintWriter out, String logThis)
  {
    if (out != null)
    {
      out.println(logThis);
    }
    log(logThis);
  }

  /**
   * Writes samples to linejump.csv in the working directory. An existing file is first renamed by
   * appending the current milliseconds and .csv; then a header of TimeStamp and the tag names is
   * written, followed by one line per sample.
   */
  private void saveRawData(DataTag[] tags, ArrayList measuredData)
  {
    String separator = ",";
    String pathToWriteTime = System.getProperty("user.dir");
    String fileName = "\\linejump.csv";
    try
    {
      File temp = new File(pathToWriteTime + fileName);
      if (temp.exists())
      {
        String currentTime = Long.toString(System.currentTimeMillis());
        String tempPathWithTime = pathToWriteTime + fileName + currentTime + ".csv";
        File tempNew = new File(tempPathWithTime);
        if (temp.exists())
        {
          temp.renameTo(tempNew);
        }
      }
      PrintWriter out = new PrintWriter(new FileWriter(pathToWriteTime + fileName, true), false);
      String headerRow = "TimeStamp" + separator;
      if (out != null)
      {
        for (int i = 0; i < tags.length; i++)
        {
          headerRow += ((DataTag) tags[i]).getName() + separator;
        }
        out.println(headerRow);
        for (int i = 0; i < measuredData.size(); i++)
        {
          MeasureData measurement = (MeasureData) measuredData.get(i);
          String dataLine = measurement.time() + separator;
          // Double, Integer and Long elements are written; Short elements from UNSIGNED8 tags
          // match no branch and add no field.
          for (int j = 0; j < measurement.getNumDataElements(); j++)
          {
            if (measurement.getDataElement(j) instanceof Double)
            {
              double data = ((Double) measurement.getDataElement(j)).doubleValue();
              dataLine += data + separator;
            }
            else if (measurement.getDataElement(j) instanceof Integer)
            {
              int data = ((Integer) measurement.getDataElement(j)).intValue();
              dataLine += data + separator;
            }
            else if (measurement.getDataElement(j) instanceof Long)
            {
              long data = ((Long) measurement.getDataElement(j)).longValue();
              dataLine += data + separator;
            }

          }
          out.println(dataLine);
        }
        out.println();
        out.flush();
        out.close();
      }
    }
    catch (IOException ie)
    {
    }
  }

  /**
   * Convert a long received from the MCU to the appropriate MCU version.
   **/
  protected int[] convertToVersionNumber(long longRep)
  {
    // Each byte of the low 32 bits becomes one part, most significant first: 0x01020304 gives {1,
    // 2, 3, 4}. Bits above 32 are ignored.
    int[] result = new int[4];
    long mask = 0xFF;
    result[0] = Integer.parseInt(Long.toString((longRep & (mask << 24)) >> 24));
    result[1] = Integer.parseInt(Long.toString((longRep & (mask << 16)) >> 16));
    result[2] = Integer.parseInt(Long.toString((longRep & (mask << 8)) >> 8));
    result[3] = Integer.parseInt(Long.toString(longRep & mask));
    return result;
  }

  /**
   * Return the absolute path of the given sub path below the common application data directory. On Windows XP the last
   * element of the APPDATA path is appended to the ALLUSERSPROFILE directory.
   **/
  private static String getLogFileEnvPath(String subPath)
  {
    // Builds ALLUSERSPROFILE plus a fixed directory name plus subPath. On Windows XP the last
    // component of APPDATA, e.g. \Application Data, is first appended to ALLUSERSPROFILE.
    String result = "";
    String osAppDataDir = System.getenv("APPDATA");
    String osCommonAppDataDir = System.getenv("ALLUSERSPROFILE");
    if (System.getProperty("os.name").equals("Windows XP"))
    {
      int firstSlashAt = osAppDataDir.lastIndexOf("\\");
      String firstPanel = osAppDataDir.substring(firstSlashAt, osAppDataDir.length());
      osCommonAppDataDir += firstPanel;
    }
    result = osCommonAppDataDir + "\\" + "Acme Metrology\\" + subPath;
    return result;
  }

  /**
   * Executes the initialize smart command, waiting if the tracker is not ready, followed by the customInitialize hook
   * if line jump correction is required.
   */
  @Override
  public void initializeSmart() throws TrackerException
  {
    initializeSmart(true);
  }

  /**
   * Executes the initialize smart command followed by the customInitialize hook if line jump correction is required.
   *
   * @param waitIfNotReady passed on to readyToInitialize
   */
  @Override
  public void initializeSmart(boolean waitIfNotReady) throws TrackerException
  {
    // initializeSmart() passes true, which skips the warmup check; with false, a tracker whose
    // smart warmup is still in progress is refused.
    if (!readyToInitialize(waitIfNotReady))
    {
      throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
    }

    // Read before the init command, as in initialize.
    boolean lineJumpRequired = shouldRunLineJumpCorrection();

    trackerCommand("init smart", 180000);

    // Execute our own driver-based line jump correction on the MCUs if necessary.
    if (lineJumpRequired)
    {
      customInitialize();
    }
  }

  /**
   * Issue the trackerCommand to move the tracker to the given position, either absolute or relative.
   */
  @Override
  public void move(double azimuth, double zenith, double radius, boolean isRelative) throws TrackerException
  {
    // Builds move <az> <ze> <r> followed by r for relative or a for absolute.
    String command = "move " + azimuth + " " + zenith + " " + radius;
    if (isRelative)
    {
      command += " r";
    }
    else
    {
      command += " a";
    }

    try
    {
      // NoTargetException is swallowed, so a move without a target still returns normally; other
      // errors propagate.
      trackerCommand(command, 15000);
    }
    catch (NoTargetException e)
    {
      // No target available; ignored.
    }
  }

  /**
   * Issue the trackerCommand to move the tracker to the given position, either absolute or relative, in back or front
   * sight.
   */
  @Override
  public void move(double azimuth, double zenith, double radius, boolean good, boolean isRelative) throws TrackerException
  {
    String command = "move " + azimuth + " " + zenith + " " + radius;
    if (isRelative)
    {
      command += " r";
    }
    else
    {
      command += " a";
    }

    // The good flag selects b for backsight or f for frontsight.
    if (good)
    {
      command += " b";
    }
    else
    {
      command += " f";
    }

    try
    {
      trackerCommand(command, 15000);
    }
    catch (NoTargetException e)
    {
      // No target available; ignored.
    }
  }

  /**
   * Issue the trackerCommand to put the tracker into the home position.
   */
  @Override
  public void home(boolean good) throws TrackerException
  {
    String cmd = "home";
    // Appends b for homing in backsight.
    if (good)
    {
      cmd += " b";
    }
    trackerCommand(cmd, 120000);
  }

  /**
   * Issue the trackerCommand to toggle between front sight and back sight.
   */
  @Override
  public void toggleSightOrientation() throws TrackerException
  {
    // Ten minutes are allowed for the sight change.
    trackerCommand("backsight", 600000);
  }

  /**
   * Execute a search at the given distance.
   *
   * @param radius value in cartesian 3d space from origin
   * @param timeout how long to wait for a target to be found
   */
  @Override
  public void search(double radius, int timeout) throws TrackerException
  {
    // Timeouts under one second are rejected. The command goes through executeTrackerCommand, so
    // values from 1000 to 14999 ms are kept rather than raised to 15000.
    if (timeout < 1000)
    {
      throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
    }
    String command = "fr " + radius;
    executeTrackerCommand(command, timeout);
  }

  /**
   * Execute the full range search for only a specific azimuth.
   */
  @Override
  public void search(double radius, double azimuth, int timeout) throws TrackerException
  {
    // Same bounds as the two-argument form; the command adds the azimuth after the radius.
    if (timeout < 1000)
    {
      throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
    }
    String command = "fr " + radius + " " + azimuth;
    executeTrackerCommand(command, timeout);
  }

  /**
   * Execute the full range search for only a specific azimuth.
   */
  @Override
  public void search(double radius, double azimuth) throws TrackerException
  {
    // Without a timeout argument the search gets ten minutes.
    String command = "fr " + radius + " " + azimuth;
    trackerCommand(command, 600000);
  }

  /**
   * Execute a full range search at the given distance.
   */
  @Override
  public void search(double radius) throws TrackerException
  {
    String command = "fr " + radius;
    trackerCommand(command, 600000);
  }

  /**
   * Issue the trackerCommand to turn the motors on or off.
   */
  @Override
  public void changeMotorState(boolean turnOn) throws TrackerException
  {
    // Turning on adds auto_adjust; trackerCommand raises the 6000 ms timeout to 15000.
    trackerCommand("motors " + (turnOn ? "on auto_adjust" : "off"), 6000);
  }

  /**
   * Specify if Tracker Tracking is on or off
   *
   * @exception TrackerException thrown if error has occurred
   */
  @Override
  public void changeTrackingState(boolean isTracking) throws TrackerException
  {
    trackerCommand("tracking " + (isTracking ? "on" : "off"), 6000);
  }

  /**
   * Issue the trackerCommand to change the distance measure mode to ADM only or user specified distance.
   */
  @Override
  public void changeDistanceMeasureMode(DistanceMode distMeasureMode) throws TrackerException
  {
    String command = "";
    // Only ADM-only and user-specified modes can be set; the interferometer modes that
    // distanceMeasureMode can report are refused here.
    if (distMeasureMode instanceof ADMOnly)
    {
      command += "dist_mode adm auto_adjust";
    }
    else if (distMeasureMode instanceof UserSpecifiedDistance)
    {
      command += "dist_mode user";
    }
    else
    {
      throw new UnsupportedFeatureException(Tracker.res.getString("Mode_Not_Supported"));
    }

    trackerCommand(command, 6000);
  }

  /**
   * Issue the trackerCommand to select the target type matching the given target and its diameter.
   */
  @Override
  public void changeTargetType(TargetType target) throws TrackerException
  {
    String targetString = "";
    if (target instanceof SMRTargetType)
    {
      double targetSize = ((SMRTargetType) target).getDiameter();
      // Diameters are matched within narrow bands: 0.0381 selects smr_1_1/2, 0.0127 smr_1/2 and
      // 0.022225 smr_7/8. Any other SMR diameter, including the 0.0 used for the user type,
      // selects smr_user.
      if (targetSize >= 0.0380 && targetSize <= 0.0382)
      {
        targetString = "smr_1_1/2";
      }
      else if (targetSize >= 0.0126 && targetSize <= 0.0128)
      {
        targetString = "smr_1/2";
      }
      else if (targetSize >= 0.0221 && targetSize <= 0.0223)
      {
        targetString = "smr_7/8";
      }
      else
      {
        targetString = "smr_user";
      }
    }
    else if (target instanceof WindowedSMRTargetType)
    {
      double targetSize = ((WindowedSMRTargetType) target).getDiameter();
      // Windowed targets accept only the two listed diameters, with a tighter band around
      // 0.022225, and throw for any other.
      if (targetSize >= 0.0380 && targetSize <= 0.0382)
      {
        targetString = "smr_1_1/2_windowed";
      }
      else if (targetSize >= 0.022224 && targetSize <= 0.022226)
      {
        targetString = "smr_7/8_windowed";
      }
      else
      {
        throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));
      }
    }
    else if (target instanceof MirrorTargetType)
    {
      targetString = "mirror";
    }
    else
    {
      throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));
    }

    // trackerCommand raises the 1000 ms timeout to 15000.
    trackerCommand("target " + targetString, 1000);
  }

  /**
   * Abort the current trackerCommand.
   */
  @Override
  public synchronized void abort()
  {
    try
    {
      // Cancels only while executeTrackerCommand has claimed a command. Because that method
      // releases the lock during the FTP call, this synchronized method can run while the command
      // waits. Abort failures are ignored.
      if (cmdInProgress)
      {
        ftpClient.abort();
      }
    }
    catch (FtpException e)
    {
    }
  }

  /**
   * Start a measurement.
   *
   * @param cfg specifiy what the meta parameters are for this measurement
   * @param tags an array of data tags that specify what numeric versions of the MCU model should be read back as an array of
   *        objects where each numeric value is corresponding to a data tag by way of its position in the array. That is,
   *        tags.get(0) corresponds to data.get(0). MeasureData contains both the time stamp of the data as well as the values
   *        of the data.
   *
   */
  @Override
  public void startMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException
  {
    localStartMeasure(cfg, tags, true);
  }
    
    /**
    * Common measurement sequence used by the other start?Measure() methods.
     * @param cfg Specifies measurement configuration to use.
     * @param typeList Specifies the type list of measurement data to return.
     * @param generalMeasureFlag
  Specify whether starting a "General Measurement" ?
     * @throws NotConnectedException  The instrument is not connected.
     * @throws InterfaceBusyException  
Another measurement or command is already in progress.
     * @throws TrackerException  
Tracker reports an exception.
     */
    private synchronized void localStartMeasure( MeasureCfg cfg,
                                                 DataTag[] typeList,
                                                 boolean generalMeasureFlag )
                                                 throws TrackerException
    {
        // check for unspecified or preexisting error conditions,
        // and send the measurement configuration to begin the measurement
        readyForCommand();
        int[] sendCfgTypeList;
        // Uploads \data\measure.arg only when the configuration differs from the last one sent;
        // the result is the new type list, or null when nothing was sent.
        Object retVal = checkAndSendCFGData(cfg, typeList, false, false, ftpClient, "\\data\\measure.arg");
        int nRet;
        // Opens the local datagram socket and asks the tracker to stream to it; a non-OK reply
        // throws before any flag changes.
        nRet  = receiveMeasurementData(ftpClient);
        if (nRet != Ftp.COMMAND_OK) {
            throw exceptionFromResponse(ftpClient, nRet);
        }
        sendCfgTypeList = null;
        if (retVal == null){
            sendCfgTypeList = null;
        }else {
           sendCfgTypeList = (int[])(int[])retVal;
        }
           
        // A null result means the configuration was unchanged, so measureTypeList and
        // measureFilter from the previous start still describe the datagrams.
        if ( retVal != null )
        {
            measureTypeList = sendCfgTypeList;
            measureFilter = cfg.getFilter();
        }
        // Records whether this is a general or a point measurement, so that only the matching read
        // and stop methods act on it.
        this.generalMeasureFlag = generalMeasureFlag;
        measureInProgress = true;
    }
    
    /**
     * 
     * Throws an exception if an operation cannot be started.
     * @throws InterfaceBusyException 
     */
    private void readyForCommand()
            throws InterfaceBusyException, NotConnectedException {
        // A running general or point measurement counts as busy for every command path, including
        // one-time reads and file transfers; background measurements do not.
        if (!isConnected()) {throw new NotConnectedException();}

        if ( isMeasuring() || cmdInProgress ){
            throw new InterfaceBusyException( Tracker.res.getString( "Measure_Or_Cmd_In_Progress" ) );
        }
    }
    
    /**
     * Selects the measurement parameters and transfers the measurement
     * configuration file from the PC to the instrument.
     * @param p The Ftp primary connection
      * @param cfg
       Indicates how to configure the instrument.
      * @param typeList Indicates type of measurement data to return.
     * @param fullPathName  
Path of the configuration file on the instrument.
     * @throws TrackerException
     */
    private void sendMeasureCfg( Ftp p, MeasureCfg cfg, DataTag[] typeList,
                                 String fullPathName )
                                 throws TrackerException
    {
        // Opens the data transfer for fullPathName, writes the arguments as key=value lines, then
        // closes it. The close runs even after an error, and the first error found is the one
        // thrown.
        TrackerException thrown = null;
        // send to open a file where the measurement arguments will be sent
        try
        {
            int r = p.sendStart( fullPathName );
            if ( r != Ftp.OPENING_DATA_CONNECTION ) // 150: about to open data connection
            {
                throw exceptionFromResponse( p, r );
            }
        }
        catch ( FtpException e )
        {
            throw convertFtpExc( e );
        }

        try
        {
            // send observation arguments
            p.sendLine( "maxobs=0" );              // max obs per measurement
            // maxobs=0 goes first, then the samples per observation; triggers, filter and one tag=
            // line per data tag follow in that order.
            p.sendLine( "nsamps=" +                // samples per obs
                        cfg.getSamplesPerObservation() );

            // send start trigger
            sendStartTrigger( p, cfg );

            // send continue trigger
            sendContinueTrigger( p, cfg );

            // send filter and related arguments
            sendFilter( p, cfg );

            // send measurement data tags
            for ( int i=0; i < typeList.length; i++ )
            {
                p.sendLine( "tag=" + typeList[i].getName() );
            }
        }
        catch ( FtpException e )
        {
            thrown = convertFtpExc( e );
        }
        catch ( TrackerException e )
        {
            thrown = e;
        }
        finally
        {
            // send close/finish (always do this)
            try
            {
                // 226 confirms the upload; any other reply becomes the error only if none occurred
                // earlier.
                int r = p.sendEnd( 10000 );
                if ( r != Ftp.DATA_PORT_CLOSED && thrown == null )       // 226: transfer complete
                {
                    thrown = exceptionFromResponse( p, r );
                }
            }
            catch ( FtpException e )
            {
                // if more than one thing thrown, only throw first one
                if ( thrown == null )
                {
                    thrown = convertFtpExc( e );
                }
            }
        }

        // if any exception was thrown in the process, throw it now
        if ( thrown != null )
        {
            throw thrown;
        }
    }
    
    /**
     * Instructs the instrument to start transmitting measurement data
     * to the PC.
     * @param p 
      The Ftp primary connection
     * @return The FTP response code of the measure command.
     * @throws TrackerException
     */
    private int receiveMeasurementData( Ftp p )
                                           throws TrackerException
    {
        // Replaces dgSocket with a fresh socket on an ephemeral port and sends measure with this
        // host's address and that port in comma form.
        try
        {
            // open socket for data messages
            dgSocket = new DatagramSocket();
            dgSocket.setSoTimeout(5000);
            // get its address and port number for the tracker to send data messages to
            byte[] ip = p.getIPAddress().getAddress();
            int port = dgSocket.getLocalPort();

            // send address and port in measure command for datagrams
            int[] unsignedIp = new int[4];
            for ( int w = 0; w < 4; w++ )
            {
                // Bytes are widened to 0..255; e.g. -64 becomes 192.
                unsignedIp[w] = ip[w];
                if ( unsignedIp[w] < 0 )
                {
                    unsignedIp[w] += 256;
                }
            }

            // The port is split into high and low bytes; e.g. port 50000 is sent as 195,80, since
            // 195*256+80 = 50000.
            return p.command(
                        "measure " + unsignedIp[0] + "," +
                        unsignedIp[1] + "," +
                        unsignedIp[2] + "," +
                        unsignedIp[3] + "," +
                        port/256 + "," +
                        port%256,
                        10000);
        }
        catch ( SocketException e )
        {
            // If the socket cannot be set up, it is closed and a CommunicationException is
            // reported.
            if ( dgSocket != null )
                dgSocket.close();

            throw new CommunicationException( Tracker.res.getString(
                             "Measurement_Data_Exception" ) );
        }
        catch ( FtpException e )
        {
            throw convertFtpExc( e );
        }
    }
    
    /**
     * Setup for the start trigger.
     * @param p The FTP primary connection.
      * @param cfg
       Indicates how to configure the instrument.
     * @throws FtpException
      * @throws TrackerException
     */
    private void sendStartTrigger( Ftp p, MeasureCfg cfg )
                                   throws FtpException, TrackerException
    {
        StartTrigger st = cfg.getStartTrigger();
        // External triggers map to digio, and a null trigger means start with no pause; other
        // types are unsupported.
        if ( st instanceof ExternalStartTrigger )
        {
            p.sendLine( "start_type=digio" );
        }
        else if ( st instanceof NullStartTrigger )
        {
            p.sendLine( "start_type=nopause" );
        }
        else
        {
            throw new UnsupportedFeatureException(
                       Tracker.res.getString( "Unknown_Start_Trigger" ) );
        }
    }
    /**
     * Setup for the continue trigger.
     *
     * @param p The FTP primary connection.
      * @param cfg
       Indicates how to configure the instrument.
      * @throws FtpException
      * @throws TrackerException
     */
    private void sendContinueTrigger( Ftp p, MeasureCfg cfg )
                                      throws FtpException, TrackerException
    {
        ContinueTrigger ct = cfg.getContinueTrigger();
        // Interval triggers also send obsrate, and distance triggers also send distance; unknown
        // continue triggers are unsupported.
        if ( ct instanceof NullContinueTrigger )
        {
            p.sendLine( "nth_type=noseq" );
        }
        else if ( ct instanceof ExternalContinueTrigger )
        {
            p.sendLine( "nth_type=digio" );
        }
        else if ( ct instanceof IntervalTrigger )
        {
            p.sendLine( "nth_type=time" );
            p.sendLine( "obsrate=" +
                        ( (IntervalTrigger)ct ).getObservationRate() );
        }
        else if ( ct instanceof DistanceTrigger )
        {
            p.sendLine ( "nth_type=distance" );
            p.sendLine ( "distance=" +
                         ( ( DistanceTrigger ) ct ).getDistance( ) );
        }
        else
        {
            throw new UnsupportedFeatureException(
                       Tracker.res.getString( "Unknown_Continue_Trigger" ) );
        }
    }
    /**
     * Setup the filter control, which selects the filter for data sent back
     * (no filter, average mode, standard deviation mode, or 
      adaptive mode).
     * @param p The Ftp primary connection.
      * @param cfg
       Indicates how to configure the instrument.
      * @throws FtpException
      * @throws TrackerException
     */
    private void sendFilter( Ftp p, MeasureCfg cfg )
                              throws FtpException, TrackerException
    {
        Filter f = cfg.getFilter();
        // Adaptive filtering sends its sdm value and a status mask; the mask is 65535 unless the
        // filter is an AdaptiveFilterInternal that supplies its own.
        if ( f instanceof NullFilter )
        {
            p.sendLine( "filter=none" );
        }
        else if ( f instanceof AverageFilter )
        {
            p.sendLine( "filter=firstorder" );
        }
        else if ( f instanceof StdDevFilter )
        {
            p.sendLine( "filter=stddev" );
        }
        else if ( f instanceof AdaptiveFilter )
        {
            p.sendLine( "filter=adaptive" );
            p.sendLine( "sdm=" +
                        ( ( AdaptiveFilter ) f ).getSdm() );
            // all 16 status bits set unless the filter supplies its own mask
            int statusMaskTemp = 65535;
            if (f instanceof AdaptiveFilterInternal){
                AdaptiveFilterInternal f2 = (AdaptiveFilterInternal)f;
                statusMaskTemp = f2.getStatusMask();
            }
            p.sendLine("statusmask=" + statusMaskTemp);
            
        }
        else 
        {
            throw new UnsupportedFeatureException(
                       Tracker.res.getString( "Unknown_Filter" ) );
        }
    }
    
    /**
     * Creates an exception based on an FTP response string.
     *
     * @param p 
    The Ftp primary connection.
     * @param ftpResponse The FTP response.
     * @return A Tracker exception based on the FTP response.
     */
    private static TrackerException exceptionFromResponse( Ftp p,
                                                           int ftpResponse )
    {
        String response;
        try
        {
            // The last response text becomes the exception message; if it cannot be fetched, a
            // generic communication error is returned instead.
            response = p.getLastResponse();
        }
        catch ( FtpException e )
        {
            return new CommunicationException(
                      Tracker.res.getString( "Unexpected_FTP_Exception_Last_Response" ) );
        }

        // Maps FTP reply codes to exception classes. COMMAND_FAILED and 558 carry a tracker reason
        // code in the text, decoded by exceptionFromReason; unknown codes give a plain
        // TrackerException.
        switch ( ftpResponse )
        {
            case 340:
                return new RequestException( response );
            
            case Ftp.OUT_OF_SESSIONS: // service not available, closing control connection
            case 425: // cannot open data connection
            case 428:
            case 429:
            case 520:
            case Ftp.USER_NOT_LOGGED_IN:
                return new CommunicationException( response );

            case 450: // requested file action not taken
            case 452:
            case 454:
            case 455:
            case 456:
            case 555:
                return new InternalTrackerException( response );

            case 453:
                return new InternalDeviceFailureException( response );
            
            case 500: // syntax errors, command unrecognized
            case 501: // syntax errors in parameters or arguments
            case 503: // bad sequence of commands
                  return new BadCommandException( response );
            
            case 550: // requested action not taken
                return new PermissionException( response );
            
            case 552: // requested file action aborted (storage allocation)
            case 557:
                return new FileAccessException( response );
            
            case Ftp.COMMAND_FAILED:
            case 558:
                return exceptionFromReason( response );
            
            default:
                return new TrackerException( response );
        }
    }
    
    /**
     * Converts an FTP exception to a Tracker exception.
     * @param e 
    The FTP exception.
     * @return A Tracker exception.
     */
    private static TrackerException convertFtpExc( FtpException e )
    {
        try
        {
            // Rethrowing lets the catch clauses dispatch on the concrete subclass. The specific
            // types are tested first, and the final FtpException clause catches everything else.
            throw e;
        }
        catch ( FtpAbortedException ae )
        {
            return new AbortedException();
        }
        catch ( FtpAlreadyConnectedException ae )
        {
            return new AlreadyConnectedException();
        }
        catch ( FtpBusyException be )
        {
            return new InterfaceBusyException(
                            Tracker.res.getString( "FTP_Busy" ) );
        }
        catch ( FtpNoResponseException nre )
        {
            return new NoResponseException();
        }
        catch ( FtpNotConnectedException nce )
        {
            return new NotConnectedException();
        }
        catch ( FtpException ie )
        {
            return new CommunicationException(
                              Tracker.res.getString( "Unexpected_FTP_Exception" ) );
        }
    }
    /**
     * Creates an exception based on a Tracker reason string.
     * @param reason The Tracker reason.
     * @return A Tracker exception based on the reason string.
     */
    private static TrackerException exceptionFromReason( String reason )
    {
        // the second token of the reason string is the reason code in hexadecimal
        StringTokenizer st = new StringTokenizer(reason);
        // The reason code is the second whitespace-separated token, read as hex: a reason of X 0d
        // gives code 13 and a NoTargetException.
        st.nextToken();     // skip first token
        String numberStr = st.nextToken();

        int code;
        try
        {
            code = Integer.parseInt(numberStr, 16); // 0xXX is a hexadecimal  number
        }
        catch ( NumberFormatException e )
        {
            return new CommunicationException( Tracker.res.getString(
                             "FTP_Response_String_Not_In_Expected_Format" ) );
        }

        // The message shows the code in decimal, e.g. Code: 13.
        String s = Tracker.res.getString( "Code") + ": " + code;
        switch ( code )
        {
            case 0x0001: return new DeviceLockedException( s );     //  1
            case 0x0002: return new InternalTrackerException( s ); //  2
            case 0x0003: return new InternalTrackerException( s ); //  3
            case 0x0004: return new InternalTrackerException( s ); //  4
            case 0x0005: return new MotorStateException( s );      //  5
            case 0x0006: return new LaserStateException( s );      //  6
            case 0x0008: return new InternalTrackerException( s ); //  8
            case 0x0009: return new InternalTrackerException( s ); //  9
            case 0x000a: return new InternalTrackerException( s ); // 10
            case 0x000b: return new InternalTrackerException( s ); // 11
            case 0x000c: return new InternalTrackerException( s ); // 12
            case 0x000d: return new NoTargetException( s );        // 13
            case 0x000e: return new InternalTrackerException( s ); // 14
            case 0x000f: return new MotorStateException( s );      // 15
            case 0x0010: return new InternalTrackerException( s ); // 16
            case 0x0011: return new InternalTrackerException( s ); // 17
            case 0x0012: return new DoubleFaultException( s ); // 18
            case 0x0013: return new LaserStateException( s ); // 19
            case 0x0017: return new MotorStateException( s );    // 23
            case 0x0019: return new InternalTrackerException( s );    // 25
            case 0x001b: return new DistanceSetException( s );    // 27
            case 0x001e: return new TrackingStateException( s );    // 30
            case 0x0030: return new InternalTrackerException( s );    // 48              
            case 0x0031: return new DistanceSetException( s );                         // 49
            case 0x0044: return new MotorStateException( s );  // 68               
            case 0x0045: return new InternalDeviceFailureException( s );
            case 0x0046: return new HardwareNotInstalledException( s );
            default:     return new TrackerException( s );
        }
    }
    
    /**
     * Creates a list of type values for TypeList command.
     * @param typeList The type list of data tags in internal representation.
     * @return integer list representation
     * @throws  UnsupportedFeatureException The data tag is unknown.
     */
    private static int[] createTypeList( DataTag[] typeList )
                                        throws TrackerException
    {
        // Maps each tag's class to its type code, in order; an unknown subclass throws
        // UnsupportedFeatureException.
        int length = typeList.length;
        int[] typeListValues = new int[length];

        for ( int i=0; i<length; i++ )
        {
            if ( typeList[i] instanceof DataTagUnsigned8 )
            {
                typeListValues[i] = UNSIGNED8;
            }
            else if ( typeList[i] instanceof DataTagUnsigned16 )
            {
                typeListValues[i] = UNSIGNED16;
            }
            else if ( typeList[i] instanceof DataTagUnsigned32 )
            {
                typeListValues[i] = UNSIGNED32;
            }
            else if ( typeList[i] instanceof DataTagDouble )
            {
                typeListValues[i] = DOUBLE;
            }
            else
            {
                throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Data_Tag"));
            }
        }

        return typeListValues;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public MeasureData[] readMeasureData(int nObs) throws TrackerException {
        // testAndSetReadData checks for errors and then sets the readInProgress
        // flag to be true so that only one thread is allowed through
        // releaseReadData releases the readInProgress flag for other threads as well
        testAndSetReadData(true);
        // Reads with the type list and filter recorded at the last configuration upload.
        try {
            return readData(ftpClient, nObs, measureTypeList, measureFilter);
        } catch (IOException ie) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        } catch (FtpException fe) {
            throw convertFtpExc(fe);
        } finally {
            // This way regardless of exceptions or whatever,
            // we don't lock up the readInProgress flag.
            releaseReadData();
        }
    }

    /**
     * 
     * Throws an exception if a read cannot be started, otherwise sets the flag that a read is in progress.
     *
     *
     */
    private void testAndSetReadData(boolean generalMeasurementFlag) throws TrackerException {
        // Under the lock, not being connected and having no measurement of the right kind (general
        // versus point) give different exceptions, and a second concurrent reader gets
        // InterfaceBusyException.
        synchronized (this) {
            if (!isConnected()) {
                throw new NotConnectedException();
            }
            if (!isMeasuring() || generalMeasurementFlag != generalMeasureFlag) {
                throw new NoDataAvailableException();
            }
            if (readInProgress) {
                throw new InterfaceBusyException(Tracker.res.getString("Read_In_Progress"));
            }
            readInProgress = true;
        }
    }

    /**
     * Reads a series of observations from a Tracker.
     *
     * @param p The FTP primary connection.
     * @param nObs The number of observations to fetch.
     * @param typeList The type list describing the kind of measurement data.
     * @param filter The measurement filter settings.
     * @return An array containing the observations.
     * @throws IOException
  Error reading socket data.
     * @throws FtpException
     */
    private MeasureData[] readData( Ftp p, int nObs,
                                    int[] typeList, Filter filter )
                                    throws IOException, FtpException
    {
        // Blocks until nObs datagrams have been read; receiveDgPacket keeps waiting across socket
        // timeouts while the interface stays connected.
        MeasureData[] measureData = new MeasureData[nObs];
        

        for ( int i=0; i<nObs; )
        {
            // Each datagram holds an 8-byte timestamp plus 8 bytes per tag, doubled when a
            // standard deviation block follows; e.g. three tags need 32 bytes, or 64 with
            // StdDevFilter.
            if(  filter instanceof StdDevFilter )
            {                                    
                buf = new byte[(typeList.length * 8 + 8)*2];
            }
            else{            
                buf = new byte[typeList.length * 8 + 8];
            }
                packet = new DatagramPacket(buf, buf.length);
                receiveDgPacket(dgSocket, packet);

                ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData()); 
                DataInputStream dis = new DataInputStream(bais);

                
                // The timestamp is whole seconds followed by microseconds, both 32-bit ints; e.g.
                // 12 and 500000 give 12.5.
                Object[] data = new Object[typeList.length];

                // get time
                double time = dis.readInt() + dis.readInt()/1e6;
                // get data fields
                for ( int j = 0; j < typeList.length; j++ )
                {
                    data[j] = readDataElement( dis, typeList[j] );
                }

                MeasureStdDev stdDev = null;
                // With StdDevFilter the second half of the datagram carries one standard deviation
                // per tag, in the same layout.
                if(  filter instanceof StdDevFilter )
                {
                    Object[] data2 = new Object[typeList.length];
                    for ( int j = 0; j < typeList.length; j++ )
                    {
                        data2[j] = readDataElement( dis, typeList[j] );
                    }
                    stdDev = new MeasureStdDev(data2);
                }

                measureData[i] = new MeasureData( time, data, stdDev );
                i++;
        }

        return measureData;
    }
    
    /**
     * Releases the read in progress flag.
     */
    private void releaseReadData()
    {
        // don't lock up future measurements if stop or exception occurs
        readInProgress = false;
    }
    
    /**
     * Parses a data element from the Datagram data.
     *
     * @param dis The DataInputStream to pull info from.
     * @param type The type to get.
     * @return The data object, or null for an unknown type.
     * @throws FtpException
     * @throws IOException  Error reading socket data.
     */
    private Object readDataElement( DataInputStream dis, int type )
                          throws FtpException, IOException
    {
        // Reads one 8-byte slot: UNSIGNED8 takes 1 byte and skips 7, UNSIGNED16 takes 2 and skips
        // 6, UNSIGNED32 takes 4 and skips 4, and DOUBLE takes all 8. An unknown type returns null
        // and reads nothing.
        Number returnValue = null;
        short value9;
        switch ( type )
        {
            case UNSIGNED8:  // byte unsigned
                value9 = dis.readByte();

                // fix to unsigned
                value9 &= (short)0x00ff;
                // The mask turns a signed byte such as -1 into 255.
                returnValue = new Short( value9 );
                dis.skip(7);
                break;
               
            case UNSIGNED16:  // short unsigned
                int value16 = dis.readUnsignedShort();
                returnValue = new Integer( value16 );
                dis.skip(6);
                break;
                
            case UNSIGNED32:  // long unsigned
                long value32 = dis.readInt();
                // readInt is signed, so the mask restores the unsigned value; e.g. -1 becomes
                // 4294967295.
                value32 &= 0x00000000ffffffffL;
                returnValue = new Long( value32 );
                dis.skip(4);
                break;
                
            case DOUBLE:  // double
                double doubleValue = dis.readDouble();
                returnValue = new Double( doubleValue );
                break;
                
            default:
               break;
        }
        return returnValue;
    }
    
  
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public synchronized void stopMeasure() throws TrackerException {
        localStopMeasure(true);
    }

    /**
     * Performs the actual operations of stopping a measurement oper.
     *
     * @param isGeneralStop A flag to indicate whether this stops a general measurement or a point measurement.
     * @throws NotConnectedException The interface not connected.
     * @throws TrackerException
     */
    private synchronized void localStopMeasure(boolean isGeneralStop) throws TrackerException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        // Acts only when a measurement of the requested kind is running; otherwise the call does
        // nothing.
        if (isMeasuring() && this.generalMeasureFlag == isGeneralStop) {
            try {
                // measure with no arguments stops streaming. Closing the socket right after
                // discards any final datagram, and I/O or no-response errors are also treated as
                // stopped.
                ftpClient.command("measure", 10000);
                // close socket immediately for final datagram to get thrown out
                dgSocket.close();
                packet = null;
                // set measure in progress flag to false
                measureInProgress = false;
            } catch (FtpIOException ioError) {
                // exception ok in the middle of a command
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch (FtpNoResponseException fnr) {
                // no response from instrument still ends the measure activity
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch (FtpException fe) {
                throw convertFtpExc(fe);
            }
        }
    } 
    /**
     * {@inheritDoc}
     *
     */
     @Override
     public void startMeasurePoint( MeasureCfg cfg ) throws TrackerException {
        // Point measurements use the six tags set up in the constructor, with the general flag
        // false.
        localStartMeasure( cfg, pointMeasurementTags, false );
     }
      /**
       * Reads a series of observations from a Tracker.
       *
       * @param p The FTP primary connection.
       * @param nObs The number of observations to fetch.
       * @param filter The measurement filter settings.
       * @return An array containing the observations.
       * @throws IOException Error reading socket data.
       * @throws FtpException
       */
      private MeasurePointData[] readPointData( Ftp p, int nObs,
                                                Filter filter  )
                                                throws IOException, FtpException
    {
          return localReadPointData( p, nObs, filter, false, false );
    }
      
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public synchronized void stopMeasurePoint() throws TrackerException {
        localStopMeasure(false);
    }
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public MeasurePointData[] readMeasurePointData(int nObs) throws TrackerException {

        // Only a point measurement (general flag false) passes this check.
        testAndSetReadData(false);
        try {
            return readPointData(ftpClient, nObs, measureFilter);
        } catch (IOException ie) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        } catch (FtpException fe) {
            throw convertFtpExc(fe);
        } finally {
            releaseReadData();
        }
    }

      /**
       * Reads a series of point measurement observations from a Tracker.
       *
       * @param p The FTP primary connection.
       * @param nObs The number of observations to fetch.
       * @param filter The measurement filter settings.
       * @param val If false, read from the general measurement socket; otherwise from a background socket.
       * @param factoryBkndGeneralMeasureFlag
   If true, read from the factory background socket, otherwise from the background socket.
       * @return An array containing the measurement data.
       * @throws IOException Error reading socket data.
       * @throws FtpException
       */
      private MeasurePointData[] localReadPointData( Ftp p, int nObs,
                                                     Filter filter, boolean val, boolean factoryBkndGeneralMeasureFlag )
                                                     throws IOException, FtpException
      {
          // Fills nObs valid observations; a datagram that fails the validity test below is
          // dropped and another one is read.
          int i=0;
          MeasurePointData[] measurePointData = new MeasurePointData[nObs];
          while (i<nObs){
              ByteArrayInputStream bais;  
              // val false reads from the general socket; otherwise factoryBkndGeneralMeasureFlag
              // chooses between the factory and the regular background socket.
              if (!val)   { 
                buf = new byte[ 256 ];
                packet = new DatagramPacket(buf, buf.length);
                receiveDgPacket(dgSocket, packet);
                if (null == packet){
                    throw new IOException();
                }
                bais = new ByteArrayInputStream(packet.getData());  
              }else if (factoryBkndGeneralMeasureFlag){
                factoryBkndBuf = new byte[256];
                factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
                receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
                 if (null == factoryBkndPacket){
                    throw new IOException();
                 }
                bais = new ByteArrayInputStream(factoryBkndPacket.getData());
               }  else  {
                    bkndBuf = new byte[256];
                    bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
                    receiveDgPacket(bkndDgSocket, bkndPacket);
                     if (null == bkndPacket){
                        throw new IOException();
                     }
                bais = new ByteArrayInputStream(bkndPacket.getData());
                }
                DataInputStream dis = new DataInputStream(bais);

                double time = dis.readInt() + dis.readInt()/1e6;
                // Reads with codes 4 (DOUBLE) and 2 (UNSIGNED16) in the constructor's tag order.
                // Angles are wrapped by IEEEremainder into -π..π; e.g. 4.0 becomes about -2.283.
                double newh1 =  Math.IEEEremainder((Double)readDataElement(dis, 4), 2*Math.PI);
                int status1 = (Integer)readDataElement(dis, 2);
                double newh2 =  Math.IEEEremainder((Double)readDataElement(dis, 4), 2*Math.PI); 
                int status2 = (Integer)readDataElement(dis, 2);
                double rangeTemp =(Double)readDataElement(dis, 4);
                int status3 = (Integer)readDataElement(dis, 2);

                // combine the three status words; bit 0 takes precedence over bit 1
                int combinedStatus = status1 | status2 | status3;
                int errorCode;
                // Error bit 1 in any status outranks the inaccurate bit 2: a combined 0x3 gives
                // errorCode 2, 0x2 gives 1, and 0 gives 0.
                if ((combinedStatus & 1) != 0)
                {
                    errorCode = 2;
                }
                else if ((combinedStatus & 2 )!= 0)
                {
                    errorCode = 1;
                }
                else
                {
                    errorCode = 0;
                }
                MeasurePointStdDev stdDev = null;
                // With StdDevFilter, two more doubles are read and wrapped by π, each followed by
                // 8 skipped bytes, and then a standard deviation double is read.
                if(  filter instanceof StdDevFilter )
                 {
                     double horzPositionRad =  Math.IEEEremainder((Double)readDataElement(dis, 4), Math.PI);               
                     dis.skip(8);

                     double vertPositionRad =  Math.IEEEremainder((Double)readDataElement(dis, 4), Math.PI);
                     dis.skip(8);

                     double standardDev = (Double)readDataElement(dis, 4);
                     stdDev = new MeasurePointStdDev(horzPositionRad, vertPositionRad, standardDev);
                 }

                 // values without status that are (near) zero or huge are invalid
                 // and the observation is read again
                 boolean invalid = false;

                 // A zero-status angle whose magnitude is below 1e-25 or above 1e10, or a
                 // zero-status distance below 1e-25 or above 1e10, marks the whole observation
                 // invalid; values with a nonzero status are kept whatever their size.
                 double nearZeroTest = 1e-25;
                 double nearMaxTest = 1e10;
                 if( ( Math.abs(newh1) < nearZeroTest && 0 == status1)
                     || (Math.abs(newh2) < nearZeroTest && 0 == status2 )
                     || (rangeTemp < nearZeroTest && 0 == status3) )
                 {
                     invalid = true;
                 }

                 if( ( Math.abs(newh1) > nearMaxTest && 0 == status1)
                     || (Math.abs(newh2) > nearMaxTest && 0 == status2 )
                     || (rangeTemp > nearMaxTest && 0 == status3) )
                 {
                     invalid = true;
                 }                 
                 
                
                 if( !invalid )
                 {
                    // Only valid observations advance i.
                    measurePointData[i] = new MeasurePointData(time, newh1, newh2, rangeTemp, errorCode, stdDev);
                    i++;
                 }

          }

          
          return measurePointData;
      }
      /**
       * {@inheritDoc}
       *
       */
      @Override
      public synchronized void startBkndMeasure(MeasureCfg cfg, DataTag[] typeList) throws TrackerException {
        // The true flag marks a full-data background measurement, which readBkndMeasureData and
        // stopBkndMeasure expect; point starts pass false.
        localStartBkndMeasure(cfg, typeList, true, false);
      }
      
      /**
       * {@inheritDoc}
       *
       */
       @Override
      public synchronized void startFactoryBkndMeasure(MeasureCfg cfg, DataTag[] typeList) throws TrackerException {
        localStartBkndMeasure(cfg, typeList, true, true);
      }

  /**
   * readyForCommand refuses while a general measurement or a command is running; after that the
   * requested channel must be idle. Channel 1 uses bkndmeas1.arg and channel 2 bkndmeas2.arg on
   * the tracker.
   */
  private synchronized void localStartBkndMeasure(final MeasureCfg cfg, final DataTag[] arg, final boolean isStdDev, final boolean factory)
      throws TrackerException {

    readyForCommand();

    String fileName = "\\data\\bkndmeas1.arg";

    if (factory) {
      if (isFactoryBkndMeasuring()) {
        throw new InterfaceBusyException(Tracker.res.getString("Factory_Bkgnd_Measurement_In_Progress"));
      }
      fileName = "\\data\\bkndmeas2.arg";
    } else {
      if (isBkndMeasuring()) {
        throw new InterfaceBusyException(Tracker.res.getString("Bkgnd_Measurements_In_Progress"));
      }
    }

    // Uploads the channel's configuration only if it changed since the last start on that channel.
    final Object dgType = checkAndSendCFGData(cfg, arg, true, factory, ftpClient, fileName);

    final int resp = receiveBkndMeasurementData(ftpClient, factory);

    if (resp != Ftp.COMMAND_OK) {
      throw exceptionFromResponse(ftpClient, resp);
    }

    // As with general measurements, a null type list leaves the channel's previous list and filter
    // in place.
    if (factory) {
      if (null != dgType) {
        factoryBkndMeasureTypeList = (int[]) dgType;
        factoryBkndMeasureFilter = cfg.getFilter();
      }
      factoryBkndGeneralMeasureFlag = isStdDev;
      factoryBkndMeasureInProgress = true;
    } else {
      if (null != dgType) {
        bkndMeasureTypeList = (int[]) dgType;
        bkndMeasureFilter = cfg.getFilter();
      }
      bkndGeneralMeasureFlag = isStdDev;
      bkndMeasureInProgress = true;
    }
  }

  private boolean isBkndMeasuring() {
    return bkndMeasureInProgress;
  }

  private boolean isFactoryBkndMeasuring() {
    return factoryBkndMeasureInProgress;
  }

  /**
   * Opens a socket for the channel and sends bkndmeasure 1 or 2 with this host's address and the
   * port split into two bytes; the channel's socket field is set only after the command returns a
   * reply.
   */
  private int receiveBkndMeasurementData(final Ftp localFtp, final boolean factory) throws TrackerException {
    DatagramSocket dgSocket = null;
    int code;

    try {
      dgSocket = new DatagramSocket();
      dgSocket.setSoTimeout(5000);
      final byte[] localhostIP = localFtp.getIPAddress().getAddress();
      final int port = dgSocket.getLocalPort();
      final int[] signedIP = new int[4];

      for (int i = 0; i < 4; i++) {
        signedIP[i] = localhostIP[i];
        if (signedIP[i] < 0) {
          signedIP[i] += 256;
        }
      }

      // For example, channel 2 on port 50000 sends bkndmeasure 2 a,b,c,d,195,80, where a to d are
      // this host's address bytes.
      code = localFtp.command((new StringBuffer()).append("bkndmeasure ").append(factory ? "2 " : "1 ").append(signedIP[0]).append(",").append(signedIP[1])
          .append(",").append(signedIP[2]).append(",").append(signedIP[3]).append(",").append(port / 256).append(",").append(port % 256).toString(),
          10000 * 1); // timeout
    } catch (final SocketException e) {
      if (null != dgSocket) {
        dgSocket.close();
      }
      throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
    } catch (final FtpException e) {
      throw convertFtpExc(e);
    }

    if (factory) {
      factoryBkndDgSocket = dgSocket;
    } else {
      bkndDgSocket = dgSocket;
    }

    return code;
  }

  /**
   * Full-data read on channel 1; readFactoryBkndMeasureData does the same on channel 2.
   */
  public MeasureData[] readBkndMeasureData(final int count) throws TrackerException {
    return localReadBkndMeasureData(count, false);
  }

  public MeasureData[] readFactoryBkndMeasureData(final int count) throws TrackerException {
    return localReadBkndMeasureData(count, true);
  }

  /**
   * Reads count observations from a background channel. An FtpException releases the read flag and
   * retries the whole read, while an I/O error becomes a CommunicationException.
   */
  private MeasureData[] localReadBkndMeasureData(final int count, final boolean factory) throws TrackerException {
    MeasureData[] retval = null;
    boolean retry = false;

    do {
      retry = false;
      // Called again on each retry, so a stop between attempts ends the loop with
      // NoDataAvailableException.
      testAndSetBkndReadData(true, factory);
      try {
        if (factory) {
          retval = readBkndData(true, count, factoryBkndMeasureTypeList, factoryBkndMeasureFilter);
        } else {
          retval = readBkndData(false, count, bkndMeasureTypeList, bkndMeasureFilter);
        }
      } catch (final IOException e) {
        throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
      } catch (final FtpException e) {
        retry = true;
      } finally {
        releaseBkndReadData(factory);
      }
    } while (retry);
    return retval;
  }

  /**
   * Same checks as testAndSetReadData, but per channel. isStdDev must match the flag recorded at
   * start, so full-data reads fail on a point measurement and vice versa.
   */
  private void testAndSetBkndReadData(final boolean isStdDev, final boolean factory) throws TrackerException {
    synchronized (this) {
      if (!isConnected()) {
        throw new NotConnectedException();
      }
      if (factory) {
        // Factory Background Measurement
        if (!isFactoryBkndMeasuring() || isStdDev != factoryBkndGeneralMeasureFlag) {
          throw new NoDataAvailableException();
        }
        if (factoryBkndReadInProgress) {
          throw new InterfaceBusyException(Tracker.res.getString("Factory_Background_Read_In_Progress"));
        }
        factoryBkndReadInProgress = true;
      } else {
        // Regular Background Measurement
        if (!isBkndMeasuring() || isStdDev != bkndGeneralMeasureFlag) {
          throw new NoDataAvailableException();
        }
        if (bkndReadInProgress) {
          throw new InterfaceBusyException(Tracker.res.getString("Background_Read_In_Progress"));
        }
        bkndReadInProgress = true;
      }
    }
  }

  /**
   * Socket timeouts arrive as InterruptedIOException and lead to another receive only while the
   * interface stays connected; after disconnect an IOException ends the read. A closed socket
   * raises a SocketException, which this catch does not take.
   */
  private void receiveDgPacket(final DatagramSocket dgSocket, final DatagramPacket dgPacket) throws IOException {
    while (true) {
      try {
        dgSocket.receive(dgPacket);
        // If we got here, then all is well, return from this method
        return;
      } catch (final InterruptedIOException e) {
        // We've either timed out while waiting to receive a packet
        // or we've run into a problem, check to see if we still need
        // to do this.
        if (!isConnected()) {
          throw new IOException();
        }
      }
    }
  }

  /**
   * Same datagram layout as readData: an 8-byte timestamp, one 8-byte slot per tag, and with
   * StdDevFilter a second block of slots.
   */
  private MeasureData[] readBkndData(final boolean factory, final int count, final int[] typeList, final Filter filter) throws IOException, FtpException {
    Object[] nextMeas;
    double timestamp;
    Object[] nextData;
    MeasureStdDev stdDevValues;
    DataInputStream dataDis;

    final MeasureData[] mds = new MeasureData[count];

    for (int i = 0; i < count; i++) {
      if (factory) {
        if (filter instanceof StdDevFilter) {
          factoryBkndBuf = new byte[(8 + typeList.length * 8) * 2];
        } else {
          factoryBkndBuf = new byte[8 + typeList.length * 8];
        }
        factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
        receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
        // Check packet was actually received
        if (null == factoryBkndPacket) {
          throw new IOException();
        }
        dataDis = new DataInputStream(new ByteArrayInputStream(factoryBkndPacket.getData()));
      } else {
        if (filter instanceof StdDevFilter) {
          bkndBuf = new byte[(8 + typeList.length * 8) * 2];
        } else {
          bkndBuf = new byte[8 + typeList.length * 8];
        }
        bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
        receiveDgPacket(bkndDgSocket, bkndPacket);
        if (null == bkndPacket) {
          throw new IOException();
        }
        dataDis = new DataInputStream(new ByteArrayInputStream(bkndPacket.getData()));
      }

      nextMeas = new Object[typeList.length];
      // Seconds plus microseconds; e.g. 7 and 250000 give 7.25.
      timestamp = dataDis.readInt() + (double) dataDis.readInt() / 1000000;
      for (int j = 0; j < typeList.length; j++) {
        nextMeas[j] = readDataElement(dataDis, typeList[j]);
      }
      stdDevValues = null;
      if (filter instanceof StdDevFilter) {
        nextData = new Object[typeList.length];
        for (int k = 0; k < typeList.length; k++) {
          nextData[k] = readDataElement(dataDis, typeList[k]);
        }
        stdDevValues = new MeasureStdDev(nextData);
      }
      mds[i] = new MeasureData(timestamp, nextMeas, stdDevValues);
    }

    return mds;
  }

  private void releaseBkndReadData(final boolean factory) {
    synchronized (this) {
      if (factory) {
        factoryBkndReadInProgress = false;
      } else {
        bkndReadInProgress = false;
      }
    }
  }

  /**
   * Stops with the full-data flag true, matching startBkndMeasure.
   */
  public void stopBkndMeasure() throws TrackerException {
    localStopBkndMeasure(true, false);
  }

  public void stopFactoryBkndMeasure() throws TrackerException {
    localStopBkndMeasure(true, true);
  }

  /**
   * Stops only the requested channel, and only when its kind matches. bkndmeasure 1 or 2 with no
   * address ends streaming, and I/O or no-response errors still count as stopped.
   */
  private synchronized void localStopBkndMeasure(final boolean isStdDev, final boolean factory) throws TrackerException {
    if (!isConnected()) {
      throw new NotConnectedException();
    }

    if (factory) {
      if (isFactoryBkndMeasuring() && isStdDev == factoryBkndGeneralMeasureFlag) {
        try {
          ftpClient.command("bkndmeasure 2", 10000 * 1);
          // Close the local DatagramSocket
          factoryBkndDgSocket.close();
          // Prevent access to the terminated measurement data
          factoryBkndPacket = null;
          // We're no longer measuring
          factoryBkndMeasureInProgress = false;
        } catch (final FtpIOException e) {
          // Close the local DatagramSocket
          factoryBkndDgSocket.close();
          // Prevent access to the terminated measurement data
          factoryBkndPacket = null;
          // We're no longer measuring
          factoryBkndMeasureInProgress = false;
        } catch (final FtpNoResponseException e) {
          // Close the local DatagramSocket
          factoryBkndDgSocket.close();
          // Prevent access to the terminated measurement data
          factoryBkndPacket = null;
          // We're no longer measuring
          factoryBkndMeasureInProgress = false;
        } catch (final FtpException e) {
          throw convertFtpExc(e);
        }
      }
    } else {
      if (isBkndMeasuring() && isStdDev == bkndGeneralMeasureFlag) {
        try {
          ftpClient.command("bkndmeasure 1", 10000 * 1);
          // Close the local DatagramSocket
          bkndDgSocket.close();
          // Prevent access to the terminated measurement data
          bkndPacket = null;
          // We're no longer measuring
          bkndMeasureInProgress = false;
        } catch (final FtpIOException e) {
          // Close the local DatagramSocket
          bkndDgSocket.close();
          // Prevent access to the terminated measurement data
          bkndPacket = null;
          // We're no longer measuring
          bkndMeasureInProgress = false;
        } catch (final FtpNoResponseException e) {
          // Close the local DatagramSocket
          bkndDgSocket.close();
          // Prevent access to the terminated measurement data
          bkndPacket = null;
          // We're no longer measuring
          bkndMeasureInProgress = false;
        } catch (final FtpException e) {
          throw convertFtpExc(e);
        }
      }
    }
  }

  public synchronized void startBkndMeasurePoint(final MeasureCfg cfg) throws TrackerException {
    localStartBkndMeasurePoint(cfg, false);
  }

  public synchronized void startFactoryBkndMeasurePoint(final MeasureCfg cfg) throws TrackerException {
    localStartBkndMeasurePoint(cfg, true);
  }

  private synchronized void localStartBkndMeasurePoint(final MeasureCfg cfg, final boolean factory) throws TrackerException {
    // The same six value/status tags as point measurements, started with the full-data flag false
    // so that only the point read and stop methods apply.
    final DataTag[] tl = new DataTag[6];

    tl[0] = new DataTagDouble("target.corrected.azimuth.value");
    tl[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
    tl[2] = new DataTagDouble("target.corrected.zenith.value");
    tl[3] = new DataTagUnsigned16("target.corrected.zenith.status");
    tl[4] = new DataTagDouble("target.corrected.distance.value");
    tl[5] = new DataTagUnsigned16("target.corrected.distance.status");
    localStartBkndMeasure(cfg, tl, false, factory);
  }

  public MeasurePointData[] readBkndMeasurePointData(final int count) throws TrackerException {
    MeasurePointData[] mpds = null;

    // Point reads require the false flag recorded by the point start.
    testAndSetBkndReadData(false, false);

    try {
      mpds = readBkndPointData(ftpClient, false, count, bkndMeasureFilter);
    } catch (final IOException e) {
      throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
    } catch (final FtpException e) {
      throw convertFtpExc(e);
    } finally {
      releaseBkndReadData(false);
    }
    return mpds;
  }

  public MeasurePointData[] readFactoryBkndMeasurePointData(final int count) throws TrackerException {
    MeasurePointData[] mpds = null;

    testAndSetBkndReadData(false, true);

    try {
      mpds = readBkndPointData(ftpClient, true, count, factoryBkndMeasureFilter);
    } catch (final IOException e) {
      throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
    } catch (final FtpException e) {
      throw convertFtpExc(e);
    } finally {
      releaseBkndReadData(true);
    }
    return mpds;
  }

  public void stopBkndMeasurePoint() throws TrackerException {
    localStopBkndMeasure(false, false);
  }

  public void stopFactoryBkndMeasurePoint() throws TrackerException {
    localStopBkndMeasure(false, true);
  }

  private MeasurePointData[] readBkndPointData(final Ftp ftp, final boolean factory, final int count, final Filter measureFilter) throws IOException,
      FtpException {
    return localReadPointData(ftp, count, measureFilter, true, factory);
  }

  // Asynchronous support
  public synchronized void startAsync() throws TrackerException {
    // Refuses while a general measurement or a command runs, and when an async socket already
    // exists.
    readyForCommand();

    if (asyncRunning()) {
      throw new InterfaceBusyException(Tracker.res.getString("Async_Already_Running"));
    }

    try {
      asyncSocket = new DatagramSocket();
      asyncSocket.setSoTimeout(5000);

      int port = asyncSocket.getLocalPort();

      final byte[] localhostIP = ftpClient.getIPAddress().getAddress();
      final int[] signedIP = new int[4];

      for (int i = 0; i < 4; i++) {
        signedIP[i] = localhostIP[i];
        if (signedIP[i] < 0) {
          signedIP[i] += 256;
        }
      }

      // asyncmsg carries this host's address and the port in comma-separated byte form.
      int status = ftpClient.command((new StringBuffer()).append("asyncmsg ").append(signedIP[0]).append(",").append(signedIP[1]).append(",").append(
          signedIP[2]).append(",").append(signedIP[3]).append(",").append(port / 256).append(",").append(port % 256).toString(), 10000);

      // The read flags start cleared for the new session.
      asyncReadInterrupted = asyncReadInProgress = false;

      // Any reply but 228 closes the socket, so async does not count as running.
      if (228 != status) {
        asyncSocket.close();
        asyncSocket = null;
        throw exceptionFromResponse(ftpClient, status);
      }

      // connected
    } catch (final FtpException e) {
      if (null != asyncSocket) {
        asyncSocket.close();
        asyncSocket = null;
      }
      throw convertFtpExc(e);
    } catch (final IOException e) {
      if (null != asyncSocket) {
        asyncSocket.close();
        asyncSocket = null;
      }
      throw new CommunicationException(Tracker.res.getString("IO_Exception"));
    }
  }

  private boolean asyncRunning() {
    return null != asyncSocket;
  }

  public Status[] statusHistory() throws TrackerException {
    // getHistory keeps only lines whose parsed class is exactly Status.
    final Object[] msgs = getHistory("\\message\\stathst.dat", Status.class);
    final int n = msgs.length;
    final Status[] sList = new Status[n];

    for (int i = 0; i < n; i++) {
      sList[i] = (Status) msgs[i];
    }
    return sList;
  }

  private Change[] changeHistory() throws TrackerException {
    final Object[] msgs = getHistory("\\message\\eventhst.dat", Change.class);
    final int n = msgs.length;
    final Change[] cList = new Change[n];

    for (int i = 0; i < n; i++) {
      cList[i] = (Change) msgs[i];
    }
    return cList;
  }

  public synchronized void stopAsync() throws TrackerException {
    // Uses readyForCommand, so stopping async messages is refused while a general measurement or
    // command is in progress; when async is not running it returns quietly.
    readyForCommand();

    if (!asyncRunning()) {
      return;
    }

    try {
      // asyncmsg with no arguments ends the messages; I/O or no-response errors still close the
      // socket.
      ftpClient.command("asyncmsg", 1 * 1000);
      asyncSocket.close();
      asyncSocket = null;
      asyncPacket = null;
    } catch (final FtpIOException e) {
      asyncSocket.close();
      asyncSocket = null;
      asyncPacket = null;
    } catch (final FtpNoResponseException e) {
      asyncSocket.close();
      asyncSocket = null;
      asyncPacket = null;
    } catch (final FtpException e) {
      throw convertFtpExc(e);
    }
  }

  /**
   * Blocks until one datagram parses into a message. Parse errors from convertLineToAsync
   * propagate as DataFormatException, and the loop also ends early when asyncReadInterrupted is
   * set, returning null.
   */
  public AsyncMsg readAsyncMsg() throws TrackerException {
    AsyncMsg msg = null;
    String line = null;

    // The running check and the in-progress flag are set under the lock; the receive itself runs
    // without it.
    synchronized (this) {
      if (!asyncRunning()) {
        throw new NoDataAvailableException();
      }
      asyncReadInProgress = true;
    }

    try {
      while (null == line || null == msg) {
        if (asyncReadInterrupted) {
          break;
        }
        try {
          asyncBuf = new byte[256];
          asyncPacket = new DatagramPacket(asyncBuf, asyncBuf.length);
          receiveDgPacket(asyncSocket, asyncPacket);
          // Only the first text line of the datagram is parsed.
          asyncInput = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(asyncPacket.getData())));
          line = asyncInput.readLine();
          msg = convertLineToAsync(line);
        } catch (final InterruptedIOException e) {
          // This thread's read request has timed out, this means its
          // time to check the interruption flag again
          continue;
        } catch (final IOException e) {
          throw new NoDataAvailableException();
        }
      }
    } finally {
      // wait() releases the lock; the reader stays in this loop until another thread clears
      // asyncReadInterrupted and notifies on this object.
      synchronized (this) {
        asyncReadInProgress = false;
        while (asyncReadInterrupted) {
          try {
            wait();
          } catch (final InterruptedException e) {
            // Ignore
          }
        }
      }
    }

    return msg;
  }

  public Diagnostic[] diagnosticHistory() throws TrackerException {
    final Object[] msgs = getHistory("\\message\\diaghst.dat", Diagnostic.class);
    final int n = msgs.length;
    final Diagnostic[] dList = new Diagnostic[n];

    for (int i = 0; i < n; i++) {
      dList[i] = (Diagnostic) msgs[i];
    }
    return dList;
  }

  /**
   * Downloads a message history file over the control connection, parses each line and returns
   * only messages whose class equals msgType; lines that fail to parse as a tracker message are
   * skipped.
   */
  private Object[] getHistory(final String histFile, final Class msgType) throws TrackerException {
    ArrayList msgs = null;
    TrackerException tExc = null;
    String line;
    AsyncMsg asm;

    readyForCommand();

    try {
      msgs = new ArrayList();

      // Needs the interface idle, as checked by readyForCommand above.
      int status = ftpClient.receiveStart(histFile);

      if (Ftp.OPENING_DATA_CONNECTION != status) {
        throw exceptionFromResponse(ftpClient, status);
      }

      try {
        // A receive timeout is treated as the end of the file.
        while (null != (line = ftpClient.receiveLine())) {
          try {
            asm = convertLineToAsync(line);
            if (msgType == asm.getClass()) {
              msgs.add(asm);
            }
          } catch (final DataFormatException e) {
            // continue
          }
        }
      } catch (final FtpNoResponseException e) {
        // receiveLine timed out while waiting,
        // assume the rest of lines were read successfully
      }

    } catch (final FtpException e) {
      tExc = convertFtpExc(e);
    } finally {
      try {
        // Read the final 226 response of the transfer
        int status = ftpClient.receiveEnd();

        // A non-226 end reply replaces any earlier error; an FTP error here is kept only if
        // nothing failed before.
        if (Ftp.DATA_PORT_CLOSED != status) {
          tExc = exceptionFromResponse(ftpClient, status);
        }
      } catch (final FtpException e) {
        if (null == tExc) {
          tExc = convertFtpExc(e);
        }
      }
    }

    if (null != tExc) {
      throw tExc;
    } else if (null == msgs || 0 == msgs.size()) {
      // An empty result is reported as NoDataAvailableException rather than as an empty array.
      throw new NoDataAvailableException();
    } else {
      // convert file to entries
      Object msgsObj = msgs.toArray();

      return (Object[]) msgsObj;
    }
  }

  private AsyncMsg convertLineToAsync(final String line) throws TrackerException {
    AsyncMsg asm = null;
    final StringTokenizer tok = new StringTokenizer(line);

    try {

      // Dispatches on the first character: 65 (A) for alarm, 68 (D) for diagnostic, 69 (E) for
      // change and 83 (S) for status. Other leading characters, empty lines and missing fields
      // become DataFormatException.
      switch (tok.nextToken().charAt(0)) {
      default:
        throw new NoSuchElementException();

      case 65:
        asm = convertToAlarm(line, tok);
        break;

      case 68:
        asm = convertToDiag(line, tok);
        break;

      case 69:
        asm = convertToChange(line, tok);
        break;

      case 83:
        asm = convertToStatus(line, tok);
        break;
      }
    } catch (final NoSuchElementException e) {
      throw new DataFormatException();
    }

    return asm;
  }

  private Diagnostic convertToDiag(final String line, final StringTokenizer tok) {
    // After the type come a hex code, two parameters, a task, a decimal timestamp and a hex mask;
    // e.g. D 6 a b c 12.5 1 gives type 1, timestamp 12.5, mask 1 and params Code=6 Param1=a
    // Param2=b Task=c.
    final int code = Integer.parseInt(tok.nextToken(), 16);
    int type = 0;

    if (code >= 0 && code < diagMap.length) {
      type = diagMap[code];
    } else {
      type = 0;
    }

    String params = (new StringBuffer()).append("Code=").append(code).append(" ").toString();

    params = (new StringBuffer()).append(params).append("Param1=").append(tok.nextToken()).append(" ").toString();
    params = (new StringBuffer()).append(params).append("Param2=").append(tok.nextToken()).append(" ").toString();
    params = (new StringBuffer()).append(params).append("Task=").append(tok.nextToken()).toString();

    final double timestamp = Double.parseDouble(tok.nextToken());
    final int mask = Integer.parseInt(tok.nextToken(), 16);

    return new Diagnostic(type, timestamp, mask, params);
  }

	/**
	 * Parses a change message.
	 */
    private Change convertToChange(String changeTokens, StringTokenizer 
		alarmTokens) 
    {
		int change;
		int code;
		Object value;
		String codestr;
		codestr = alarmTokens.nextToken();
		// The code is hex and only its low byte is used. Codes 0 to 4 index changeMap, e.g. code 2
		// gives SIGHT_ORIENTATION, and larger codes give 0.
		code = Integer.parseInt(codestr, 16) & 0xFF;
		if ((code >= 0) && (code < changeMap.length))
		    change = changeMap[code];
		else
		    change = 0;		
		
		int val = Integer.parseInt(alarmTokens.nextToken());
		
		// The value is decoded per change type: backsight is true for 1, tracking is true for 0,
		// distance and target become mode and target objects, and an unsupported target type gives
		// null.
		switch (change) {
			case Change.SIGHT_ORIENTATION:
				value = new Boolean(1 == val); 
			break;
			case Change.TRACKING_MODE:
				value = new Boolean(0 == val);	
			break;
			case Change.DISTANCE_MODE: 
				value = constructDistanceMode(val);
			break;
			case Change.TARGET_TYPE: 
				try {
					value = constructTargetType(val);
				} catch (TrackerException ee) {
					value = null; 
				}
			break;
			default: value = null;
		}
		
		double timestamp=Double.parseDouble(alarmTokens.nextToken());
		int significance = Integer.parseInt(alarmTokens.nextToken(),16);
	 
		return new Change(change, timestamp, significance, changeTokens, value);
    }
   
	/**
	 * Parses a status message.
	 */
	private Status convertToStatus(String changeTokens, StringTokenizer 
	    alarmTokens)
	{
		int code;
		String codestr = alarmTokens.nextToken();
		// Hex code (low byte only), then value, decimal timestamp and hex significance; the value
		// is true when the token is on in any case. Codes 0 to 23 index statusMap, e.g. code 3
		// gives 21.
		code = Integer.parseInt(codestr, 16) & 0xFF;
		String val_tok = alarmTokens.nextToken();
		double timestamp = Double.parseDouble(alarmTokens.nextToken());
		int significance = Integer.parseInt(alarmTokens.nextToken(),16);
		boolean value=val_tok.compareToIgnoreCase("on")==0;
		int status;
		if ((code >= 0) && (code < statusMap.length))
		    status = statusMap[code];
		else
		    status = 0;		
		return new Status(status,value,timestamp,significance,changeTokens);
	}

	/**
	 * Parses an alarm message.
	 */
	private Alarm convertToAlarm(String messageType, StringTokenizer 
	    alarmTokens) 
	{
		// Unlike the other message types, the alarm code is parsed as decimal.
		int code = Integer.parseInt(alarmTokens.nextToken());
		String val_tok = alarmTokens.nextToken();
		double timestamp=Double.parseDouble(alarmTokens.nextToken());
		int significance=Integer.parseInt(alarmTokens.nextToken(),16);
		boolean value=(val_tok.compareToIgnoreCase("on")==0);
		return new Alarm(code,value,timestamp,significance,messageType);
	}
	
	/**
	 * Read the alarm history from the tracker.
	 * 
	 * @return an array containing the Alarm instances read from the
	 *  	tracker's alarm history file
     */
	public Alarm[] alarmHistory() throws TrackerException 
	{
		String newFileName="\\message\\alarmhst.dat";		
	
		Object[] rtn =  getHistory(newFileName, smx.tracker.Alarm.class);
		Alarm[] alarms = new Alarm[rtn.length];
		
		for (int a = 0; a < alarms.length; a++) {
			alarms[a] = (Alarm)rtn[a];
		} // for a
		
		return alarms;
	}
	
	/**
	 * Store data into the tracker one time area.
	 * 
	 * @param tags an array of DataTags which identify the name of the variable
	 * @param values an array of data to be associated with each variable
	 */
	private void storeOneTimeData(Ftp connection, DataTag[] tags, Object[] 
	    values) throws TrackerException
	{
		// Two transfers: the tag names go to single.arg first, then the binary values to
		// singlbin.dat in tag order, each padded to 8 bytes.
		TrackerException exception = null;
		writeOneTimePoints(connection, tags);
		int response;
		try {
			response = connection.sendStart("\\data\\singlbin.dat");
			if (response != Ftp.OPENING_DATA_CONNECTION)
			throw exceptionFromResponse(connection, response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}

		// values needs at least tags.length entries, each of the wrapper type that
		// writeDataElement expects for its tag.
		int[] typIDs=createTypeList(tags);
		try	{
			for (int d = 0; d < tags.length; d++) {
				writeDataElement(connection, values[d], typIDs[d]);
			} // for d
		} catch (FtpException e) {
			exception = convertFtpExc(e);
		} finally {
			try {
				response = connection.sendEnd(10000);

				// Here a non-226 end reply overrides an earlier write error.
				if (response != Ftp.DATA_PORT_CLOSED)
				  exception = exceptionFromResponse(connection, response);

			} catch (FtpException ee) {
				if (exception == null)
					exception = convertFtpExc(ee);
			}
		}
		if (exception != null)
			throw exception;
	}
	
	/**
	 * Public interface for storing data into the tracker one time area.
	 * 
	 * @param tags an array of DataTags which identify the name of the variable
	 * @param values an array of data to be associated with each variable
	 */
	public synchronized void writeOneTimeData(DataTag[] tags, Object[] values) 
	  throws TrackerException
	{
		// Refused while a general measurement or a command is in progress.
		readyForCommand();
		storeOneTimeData(ftpClient, tags, values);
	}

	/**
	 * Helper function for storeOneTimeData.
	 */
	private static void writeDataElement(Ftp connection, Object data, int type) 
	    throws FtpException
	{
		// Pads each value to an 8-byte slot, mirroring readDataElement: UNSIGNED8 as byte, byte,
		// short and int; UNSIGNED16 as two shorts and an int; UNSIGNED32 as two ints. An unknown
		// type writes nothing.
		switch(type)
		{
			case UNSIGNED8: // '\001'
			Short tempshort=(Short)data;
			connection.sendByte((byte)(tempshort.shortValue() & 0xFF));
			connection.sendByte((byte)0);
			connection.sendUnsignedShort(0);
			connection.sendUnsignedInt(0L);
			break;

        case UNSIGNED16: // '\002'
			Integer tempint=(Integer)data;
			connection.sendUnsignedShort(tempint.intValue()); 
			connection.sendUnsignedShort(0);
			connection.sendUnsignedInt(0L);
			break;

        case UNSIGNED32: // '\003'
			Long templong=(Long)data;
			connection.sendUnsignedInt(templong.longValue());
			connection.sendUnsignedInt(0L);
			break;

        case DOUBLE: // '\004'
			Double templong2=(Double)data;
			connection.sendDouble(templong2.doubleValue());
			break;

		default:
			break;
		}
	}
	/**
	 * Read data from a one time block using the given connection.
	 * @param connection the connection to perform the read from
	 * @param tags the one time data for the tracker from which to
	 * 		read data from the one time block.
	 * @return an array of tracker data objects, which correspond to 
	 * 		the one block variable operated on.  Care should be taken to
	 * 		the same tracker instance is used to generate the tags and
	 * 		to create the returned array.
	 */
	static Object[] getTagData(Ftp connection, DataTag[] tags) 
	  throws TrackerException
	{
		// The tag names are uploaded once, then the read of singlbin.dat is tried up to three
		// times; if none succeeds, the last failure is thrown.
		Object[] data=null;
		TrackerException ex=null;
		writeOneTimePoints(connection, tags);
		for(int i=0;i<3;i++)
		{
			ex=null;
			try
			{
				data=readOneTimePoints(connection, tags);
			}
			catch(TrackerException e)
			{
				ex=e;
			}
			if(ex==null)
				break;
		}
		if(ex!=null)
			throw ex; //even after 3 tries
		return data;
	}
		
	/**
	 * Read data from a one time block.
	 * 
	 * @param tags the one time data for the tracker from which to
	 * 		read data from the one time block.
	 * @return an array of tracker data objects, which correspond to 
	 * 		the one block variable operated on.  Care should be taken to
	 * 		the same tracker instance is used to generate the tags and
	 * 		to create the returned array.
	 */
	public synchronized Object[] readOneTimeData(DataTag[] tags) 
	  throws TrackerException
	{
		readyForCommand();
		// The static helper lets the same sequence run over a second connection, as
		// getTrackerPowerupTime does.
		return getTagData(ftpClient,tags);
	}

	private static Object[] readOneTimePoints(Ftp connection, 
	    DataTag[] tags) throws TrackerException 
	{
		TrackerException exception = null;
		int response;
		// Each element is returned as Short, Integer, Long or Double according to its tag type.
		Object[] data = new Object[tags.length];
		Object temp;
	
		int[] typIDs = createTypeList(tags);
		try {
			response=connection.receiveStart("\\data\\singlbin.dat");
			if (response != Ftp.OPENING_DATA_CONNECTION)
			    throw exceptionFromResponse(connection, response);
		} catch (FtpException e) {
			  throw convertFtpExc(e);
		}
	
		try {
			for(int i = 0; i < tags.length; i++)
			{
              temp = readDataElement(connection, typIDs[i]);
              data[i] = temp;
	    	}
	    } catch (FtpException e) {
			exception = convertFtpExc(e);
		} finally {
			try {
				response = connection.receiveEnd();
				// Unlike the upload of tag names, a non-226 end reply here overrides an earlier
				// read error.
				if (response != Ftp.DATA_PORT_CLOSED)
					exception = exceptionFromResponse(connection, response);
			} catch (FtpException e) {
				if(exception == null)
					exception = convertFtpExc(e);
			}
		}
		if (exception != null)
			throw exception;

		return data;    
	}
	
	/**
	 * Sends the names of the requested one time variables to the tracker.
	 */
	private static void writeOneTimePoints(Ftp connection, DataTag[] tags) 
	  throws TrackerException 
	{
		TrackerException exception = null;
		int response;
	
		try {
			response = connection.sendStart("\\data\\single.arg");
			if (response != Ftp.OPENING_DATA_CONNECTION) throw exceptionFromResponse(connection, 
                response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
	
		try {
			// One tag name per line, in the order in which the values are later read or written.
			for(int i = 0; i < tags.length; i++)
				connection.sendLine(tags[i].getName());
		} catch (FtpException e) {
			exception = convertFtpExc(e);
		} finally {
			try {
				response = connection.sendEnd(10000);
				if (response != Ftp.DATA_PORT_CLOSED && exception == null)
					exception = exceptionFromResponse(connection, response);
			} catch (FtpException e) {
				if (exception == null)
					exception = convertFtpExc(e);
			}
		}
		if (exception != null)
			throw exception;
	}

	/**
	 * Helper function for readOneTimePoints
	 */
	private static Object readDataElement(Ftp connection, int type) 
	    throws FtpException
	{
		// Same 8-byte slot layout as the datagram reader, read from the FTP data stream;
		// UNSIGNED32 is returned as Long.
		Number data = null;
		switch(type)
		{
			case UNSIGNED8: // '\001'
			short tempshort = (short)connection.receiveByte();
			tempshort&=0xff;
			data = new Short(tempshort);
			connection.receiveSkip(7);
			break;

			case UNSIGNED16: // '\002'
			data = new Integer(connection.receiveUnsignedShort());
			connection.receiveSkip(6);
			break;

			case UNSIGNED32: // '\003'
			data = new Long(connection.receiveUnsignedInt());
			connection.receiveSkip(4);
			break;

			case DOUBLE: // '\004'
			data = new Double(connection.receiveDouble());
			break;

			default:
			break;
		}
		return data;
	}
	
	/**
	 * Determine if the tracker is conneced.
	 * 
	 * @return true if the interface is connected to the tracker
	 */
	public boolean connected() throws TrackerException
	{
		return isConnected();
	}

	/**
	 * Determine if the tracker has a target present.
	 * 
	 * @return true if the interface has a target present, false otherwise
	 */
	public boolean targetPresent() throws TrackerException 
	{
        DataTag[] who = { new DataTagUnsigned32("target.state") };
		// Value 2 is TargetState.TARGET_PRESENT.
		return ((Long)readOneTimeData(who)[0]).intValue() == 2;
	}
    
    /**
    *targetLocationValid -- determines if the current location
    *information is valid, i.e. the tracker reports no error status
    *for azimuth, zenith and distance.
     */
    public boolean targetLocationValid() throws TrackerException 
    {
      boolean rtn = false;
      DataTag [] tags=
          {
            new DataTagUnsigned16("target.corrected.azimuth.status"),
            new DataTagUnsigned16("target.corrected.zenith.status"),
            new DataTagUnsigned16("target.corrected.distance.status")
          };
          
      Object[] rtns = readOneTimeData(tags);
      
      // All three statuses must be exactly zero; any set bit makes the location invalid.
      if(  ((Integer)rtns[0]).intValue() == 0 
           && ((Integer)rtns[1]).intValue() == 0 
           && ((Integer)rtns[2]).intValue() == 0 ) {
        rtn  = true;
      }
      
      return rtn;  
	}
	     
	/**
	 * Is the tracker motor currently on.
	 * 
	 * @return true if the tracker's motor is currently on
	 */
	public boolean motorsOn() throws TrackerException 
	{
		DataTag [] who;
		Object [] rtn;
		
		who = new DataTag [1];
		who[0] = new DataTagUnsigned32("servo.motor_state.current");
		
		rtn = readOneTimeData(who);	
		// Only motor state 1 counts as on.
		return ((Long) rtn[0]).intValue() == 1;
	}
	
	/**
	 * Is the tracker initialized?  Care should be taken to be certain
	 * that the tracker is synchronized with the tracker application.
	 *
	 * @return true if the tracker is initialized
	 */
	public boolean initialized() throws TrackerException
	{
		return initialized(true);
	}
	
	/**
	 * Is the tracker initialized?  This allows the caller to specify
	 * whether or not ZeroCorrect is required for initialization.
	 *
	 * @param zeroCorrectNeeded flags whether or not ZeroCorrect is required
	 * @return true if the tracker is initialized
	 */
	public boolean initialized(boolean zeroCorrectNeeded) 
	  throws TrackerException 
	{
		DataTag [] who1, who2;
		Object [] rtn1, rtn2;
		
		who1 = new DataTag [4];
		who1[0] = new DataTagUnsigned32("servo.motor_state.current");
		who1[1] = new DataTagUnsigned16("position_device.psd.raw.a.status");
		who1[2] = new DataTagUnsigned16("position_device.azimuth_encoder" +
          ".reading.status");
		who1[3] = new DataTagUnsigned16("position_device.zenith_encoder" +
          ".reading.status");
		
		rtn1 = readOneTimeData(who1);
		// Motor state must be 0 or 1, the PSD status must not have bit 0x20, and neither encoder
		// status may have bit 1 or 0x20.
		if((((Long)rtn1[0]).longValue() != 0)
          && (((Long)rtn1[0]).longValue() != 1))
		  return false;
		if((((Integer)rtn1[1]).intValue() & 0x20) != 0)
			return false;
		if(((((Integer)rtn1[2]).intValue() & 1) != 0) ||
          ((((Integer)rtn1[2]).intValue() & 0x20) != 0) ||
			((((Integer)rtn1[3]).intValue() & 1) != 0) ||
          ((((Integer)rtn1[3]).intValue() & 0x20) != 0))
			return false;
		// The zero-correct status is read only when zeroCorrectNeeded is false, and it must then
		// be 0.
		if(!zeroCorrectNeeded)
		{
			who2 = new DataTag[1];
			who2[0] = new DataTagUnsigned16("system.zero_correct.time.status");
			rtn2 = readOneTimeData(who2);
			if(((Integer)rtn2[0]).intValue() != 0)
				return false;
		}
		return true;
	}

	/**
	 * Is the tracker in tracking mode.  Some users may
	 * make the assumption that only IFM trackers will be accessed, and
	 * that thus the return value may only be false when the tracker
	 * has gone to sleep, etc answers.
	 * 
	 * @return true if the tracker is tracking, false otherwise
	 */
	public boolean trackingOn() throws TrackerException 
	{
      DataTag [] who;
	    Object [] rtn;
	    who = new DataTag [1];
	    who[0] = new DataTagUnsigned32("servo.tracking_mode");

	    rtn = readOneTimeData(who);
	    // servo.tracking_mode 0 means tracking, matching TrackingMode.ON.
	    return ((Long) rtn[0]).intValue()==0;
	}
	
	/**
	 * Is the tracker capable of ADM measurement.
	 * 
	 * @return true if the tracker is capable of ADM measurements, false
	 * 		otherwise
	 */
	public boolean admCapable() throws TrackerException 
	{
		return true;
	}	
	
	/**
	 * Is the tracker capable of ADM measurement.  This checker
	 * allows the caller to determine whether or not the model
	 * of tracker implies that the tracker is capable ADM removing
	 * interferometer positional capability.
	 * 
	 * @return true if the tracker is capbable of ADM measurements only
	 */
	public boolean admOnlyCapable()
	{
		return true;
	}
	
	/**
	 * Is the tracker capable of interferometric measurement.
	 *
	 * @return true if the tracker is capable of interferometer measurements,
	 * 		false otherwise.
	 */
	public boolean interferometerCapable() throws TrackerException
	{
		return false;
	}	

	/**
	 * Is the tracker level sensor in the tracker.
	 * 
	 * @return true if the tracker has a level sensor
	 */
	public boolean levelCapable() throws TrackerException 
	{
		return true;
	}	

	/**
	 * Get the distance measurement mode.
	 * 
	 * @return the currently set measurement mode of type DistanceMode
	 * @throws TrackerException
	 */
	public DistanceMode distanceMeasureMode() throws TrackerException 
	{
		DataTag [] who;
		Object [] rtn;

		who = new DataTag[1];
		who[0] = new DataTagUnsigned32("system.distance_mode");
		
		rtn = readOneTimeData(who);
		return constructDistanceMode((int)((Long) rtn[0]).longValue());
	} // distanceMeasureMode


	private DistanceMode constructDistanceMode(int i) {
		// 0 to 3 map to user, interferometer only, interferometer set by ADM and ADM only; other
		// values fall back to interferometer only.
		switch(i) {
			case 0: return new UserSpecifiedDistance();
			case 1: return new InterferometerOnly();
			case 2: return new InterferometerSetByADM();
			case 3: return new ADMOnly();
		}
		return new InterferometerOnly();
	}
	
	/**
	 * Get the tracker's type of target.
	 * 
	 * @return the type of target currently used by the tracker
	 */
	public TargetType targetType() throws TrackerException 
	{
		DataTag [] who;
		Object [] rtn;

		who = new DataTag[1];
		who[0] = new DataTagUnsigned32("target.type");
		
		rtn = readOneTimeData(who);
		return constructTargetType((int)((Long) rtn[0]).longValue());
	}	

	private TargetType constructTargetType(int i) throws TrackerException {
		// These diameters fall inside the bands of changeTargetType, so a type read here maps back
		// to the same command; SMR_USER comes back with diameter 0.0.
		switch(i) {
			case 0: return new SMRTargetType(0.0381);
			case 1: return new MirrorTargetType();
			case 2: return new SMRTargetType(0.0127);
			case 3: return new SMRTargetType(0.022225);
			case 4: return new SMRTargetType(0.0);
			case 5: return new WindowedSMRTargetType(0.0381);
			case 6: return new WindowedSMRTargetType(0.022225);
			default: throw new UnsupportedFeatureException
			  (Tracker.res.getString("Target_Type_Not_Supported"));
		}			
	}

	/**
	 * Is the backsight on the tracker facing the instrument.
	 *
	 * @return true if the backsights orientation is facing the tracker, false
	 * 		otherwise.
	 */
	public boolean backsightOrientation() throws TrackerException 
	{
		DataTag [] who;
		Object [] rtn;
		who = new DataTag [1];
		who[0] = new DataTagUnsigned32("system.orientation");
	

		rtn = readOneTimeData(who);
		return ((Long) rtn[0]).intValue() == 1;
	}	
	/**
	 * Measure the tracker's internal level sensor values. 
	 * 
	 * @return the value of the levels as a LevelData instance, with 
	 * 		the members of the LevelData instance set to the readings
	 * 		of the instruments level sensor. 
	 */
	public LevelData measureLevel() throws TrackerException 
	{
		double xTilt = 0.0d;
		double yTilt = 0.0d;
		double zTilt = 0.0d;

		int stateX = 0;
		int stateY = 0;
		int stateZ = 0;
		
		Object [] rtn = null;
		DataTag [] who;

		// The level run command runs first so the tilt values read afterwards are current; error
		// bit 1 is checked on all three axes before inaccurate bit 2.
		trackerCommand("level run", 180000);
		who = new DataTag[6];
		who[0] = new DataTagDouble("fine_level.tilt.rx.value");
		who[1] = new DataTagUnsigned16("fine_level.tilt.rx.status");
		who[2] = new DataTagDouble("fine_level.tilt.ry.value");
		who[3] = new DataTagUnsigned16("fine_level.tilt.ry.status");
		who[4] = new DataTagDouble("fine_level.tilt.rz.value");
		who[5] = new DataTagUnsigned16("fine_level.tilt.rz.status");

		rtn = readOneTimeData(who);
		stateX = ((Integer)rtn[1]).intValue() ;
		stateY = ((Integer)rtn[3]).intValue();
		stateZ = ((Integer)rtn[5]).intValue() ;
		
		if ( (stateX & 1) != 0 || (stateY & 1) !=0 || (stateZ & 1) != 0) { 
		    throw new InternalDeviceFailureException( Tracker.res.getString(
                "Level_Error"));
		}
			
		if ( (stateX & 2) != 0 || (stateY & 2) !=0 || (stateZ & 2) != 0) { 
		    throw new InternalDeviceFailureException( Tracker.res.getString(
                "Level_Inaccurate"));
		}	
		
		xTilt = ((Double)rtn[0]).doubleValue();
		yTilt = ((Double)rtn[2]).doubleValue();
		zTilt = ((Double)rtn[4]).doubleValue();
		return new LevelData(xTilt, yTilt, zTilt);
	}
	
	/**
	 * Measure the tracker's integral material temperature sensor.
	 * 
	 * @return the value of the tracker's integral temperature
	 * 		sensor and the sensor count.  Throws an
	 * 		InternalDeviceFailureException if no sensor is found or the
	 * 		sensor reports a failure.
	 */
	public MaterialTemperatureData measureMaterialTemperature() 
	  throws TrackerException
	{
		double temp = 0.0d;
		int stateStatus = 0;
		int countStatus = 0;
		
		Object [] rtn = null;
		DataTag [] who = new DataTag[3];

		who[0] = new DataTagDouble("weather.current.ext_material.value");
		who[1] = new DataTagUnsigned16("weather.current.ext_material.status");
		who[2] = new DataTagUnsigned32("weather.current.ext_material.count");
		
		rtn = readOneTimeData(who);
		
		temp = ((Double)rtn[0]).doubleValue();
		stateStatus = ((Integer)rtn[1]).intValue();
		//count status values are longs
		countStatus = (int)((Long)rtn[2]).longValue();	
		
		// Checked in order: no sensors counted, disabled bit 0x80, inaccurate bit 2, then error
		// bit 1; the first match decides the message.
		if ( countStatus == 0) { 
		    throw new InternalDeviceFailureException( Tracker.res.getString(
                "Sensor_Not_Found"));
		}
		if ( (stateStatus & 0x80) != 0) { 
		    throw new InternalDeviceFailureException( Tracker.res.getString(
                "Sensor_Disabled"));
		}					
		
		if ((stateStatus & 2) != 0) { 
		    throw new InternalDeviceFailureException( Tracker.res.getString(
                "Sensor_Inaccurate"));
		}	

		if ((stateStatus & 1) != 0) { 
		    throw new InternalDeviceFailureException( Tracker.res.getString(
                "Sensor_Error"));
		}					
		
		return new MaterialTemperatureData(temp, countStatus);
	}

    /**
     * variables needed by startApplication.
     * These are used to hinder applications from being started
     * with different LocalApplication values
     */
    private boolean initialLocalAppValueSet = false;
    private boolean loadingLocalApp = false;

	/**
	 * Loads and instantiates the named tracker application.
	 */
	public TrackerApp startApplication(String appToStart, String arg, 
	  Tracker parent,JFrame parentFrame) throws TrackerException
	{
		// Refused while a command or general measurement runs; findAppInfo throws for names not in
		// the application list.
		readyForCommand();
		String appClassName;
		appClassName = appToStart; 
        AppRec appInfo = findAppInfo(appClassName);
        
        // The first application started fixes whether jars are expected from local disk.
        if (false == initialLocalAppValueSet) {
			/**
			* the initial value of local application is now remembered
			* */
            loadingLocalApp = appInfo.readFromLocal;
            initialLocalAppValueSet=true;
        }
		
		// Switching source closes and deletes the cached jars and starts a fresh loader, so
		// classes from the two sources are not mixed.
		if(loadingLocalApp != appInfo.readFromLocal) {		
            closeCachedJars();
            jarClassLoader = null;
			jarClassLoader = new JarClassLoader();
			loadingLocalApp = appInfo.readFromLocal;
		}	
        
        /**
        *check if the application is already running and
        *if it is running then don't start it again.
        */ 
        if (appInfo.isSet()) 
            throw new ApplicationFailedException(Tracker.res.getString(
                "Application_Already_Running"));

		try {
			TrackerApp rtn;
			Class appClass;
			Constructor trCo;
			// Downloads or opens the app's jars, then loads the class named in fullQualifiedName,
			// which setAppInfo and loadLocalApp fill from the second comma-separated field of each
			// application line.
			jarClassLoader.setAppName(appToStart);
			appClass = jarClassLoader.loadClass(appInfo.fullQualifiedName);
			
            Class[] constructorParameters = new Class[3];
            
            constructorParameters[0] = String.class;
            constructorParameters[1] = Tracker.class;
            constructorParameters[2] = JFrame.class;
			// The app class needs a public constructor taking (String, Tracker, JFrame); otherwise
			// NoSuchMethodException is reported as Could_Not_Get_Constructor.
			trCo = appClass.getConstructor(constructorParameters);
			
            Object[] cargs = new Object[3];
			cargs[0] = arg;
			cargs[1] = parent;
			cargs[2] = parentFrame;
			rtn = (TrackerApp) trCo.newInstance(cargs);
		
			//Comp IT might start comp IT as a sub application.
            if("CompIT".equalsIgnoreCase(appToStart))
            {
                    // The argument selects a sub-application: QUICK_COMP gives QuickComp, and AAC
                    // or QBC give AngularAccuracy; matching ignores case through the English
                    // upper-case form.
                    if (null != arg) {
                            if (-1 != arg.toUpperCase(Locale.ENGLISH)
                                            .indexOf("QUICK_COMP")) subCompApp = "QuickComp";
                        else if (-1 != arg.toUpperCase(Locale.ENGLISH)
                                        .indexOf("AAC") ||
                                -1 != arg.toUpperCase(Locale.ENGLISH).indexOf(
                                "QBC")) subCompApp = "AngularAccuracy";
                    }
            }

            AppRec app;
            // Marks the first record with this name as running and, when a sub-application was
            // chosen, marks its record too.
            for(int i = 0; i < maintainApp.size(); i++)
            {
                app = (AppRec)maintainApp.get(i);
                if(app.appName.equals(appToStart))
                {
                    app.set(rtn);
                    maintainApp.set(i, app);
                    //If we have solved the subCompApp before we must set
                    //the state of this application.
                    if(subCompApp.length() > 0)
                    {
                        setSubAppStateForCompIT(rtn);
                    }
                    return rtn;
                }
            }

		return rtn;
		} catch (FtpException e) {
			PrintException.print(e);
			throw new ApplicationFailedException(Tracker.res.getString
			    ("Could_Not_Invoke_Application"));
        } catch(ClassNotFoundException ee) {
			PrintException.print(ee);
			throw new ApplicationFailedException(ee.getMessage());
		} catch(IllegalAccessException eee) {
			PrintException.print(eee);
			throw new ApplicationFailedException(Tracker.res.getString
			  ("Illegal_Access"));
		} catch(InstantiationException eeee) {
			PrintException.print(eeee);
			throw new ApplicationFailedException(Tracker.res.getString
			  ("Instantiation_Failed"));	
		} catch(NoSuchMethodException ef) {
			PrintException.print(ef);
			throw new ApplicationFailedException(Tracker.res.getString
			  ("Could_Not_Get_Constructor"));	
		} catch (InvocationTargetException ei) {
			PrintException.print(ei);
            throw new ApplicationFailedException(Tracker.res.getString
              ("Could_Not_Invoke_Application"));
		}
		
	} 

    /**
     * Updates the first record named subCompApp: it is set with the running app, or cleared
     * (saving its exit state) when app is null.
     */
    private void setSubAppStateForCompIT( TrackerApp app ) {
        for( int i = 0; i < maintainApp.size(); i ++ ) {
            AppRec appRec = (AppRec)maintainApp.get(i);
            if( !appRec.appName.equals( subCompApp ))
                continue;

            if( null != app ) {
                appRec.set( app );
                maintainApp.set( i, appRec );
            }
            else {
                appRec.clear();
            }
            break;
        }
    }

    /**
     * Parses \signatur\capability.dat as an ini-style file. [APPS] lines give name, class name and
     * quoted jar names; [OPTIONAL HARDWARE] lines are tokenized; other sections are skipped.
     * loadLocalApp then merges in the local list.
     */
    private void setAppInfo() throws TrackerException {
        maintainApp = new LinkedList();
        String tempLine = "", appName = "", version = "";

        try {
            int commandResult;
            commandResult = ftpClient.receiveStart
                    ("\\signatur\\capability.dat");
            if (Ftp.OPENING_DATA_CONNECTION != commandResult) {
                throw exceptionFromResponse(ftpClient, commandResult);
            }
        } catch (FtpException e) {
            throw convertFtpExc(e);
        }

        try {
            String section = "";
            do {
                // Ends the read once the data has run out of lines; the do-while never
                // ends any other way.
                if( tempLine == null ) break;
                // A line from the inner loops that still holds a section header is reused here
                // instead of reading a new one.
                if( tempLine.indexOf('[') == -1 )
                    tempLine = ftpClient.receiveLine();
                if( tempLine == null ) break;
                if( tempLine.indexOf('[') == -1 ) continue;

                // The section name between the brackets, compared without regard to case.
                section = tempLine.substring(1,tempLine.indexOf(']'));
                if (section.toUpperCase(Locale.ENGLISH).equals("APPS")) {
                    StringTokenizer tempLine1;
                    StringTokenizer tempLine2;
                    String value1;
                    tempLine = ftpClient.receiveLine();

                    // A section ends at a blank line, at the end of the data or at the next header
                    // line.
                    while ( tempLine != null && !tempLine.equals("") ) {
                        if (tempLine.indexOf('[') != -1)
                            break;
                        else {
                            Object[] AppJarsStr = new Object[2]; 
                            tempLine1 =  new StringTokenizer(tempLine, ",");
                            appName =  tempLine1.nextToken();
                            appName = appName.trim();
                            
                            version = tempLine1.nextToken();
                            version = version.trim();

                            value1 = tempLine1.nextToken();
                            value1 = value1.trim();
                            tempLine2 = new StringTokenizer(value1, " ");
                            AppJarsStr[JAR_FROM_TRACKER] = new String[tempLine2.countTokens()];
                                
                            // Each space-separated jar token is quoted; the quotes are stripped,
                            // e.g. "a.jar" becomes a.jar.
                            for (int k = 0; k < ((String[])AppJarsStr[JAR_FROM_TRACKER]).length; k++) {
                                value1 = tempLine2.nextToken();
                                value1 = value1.trim();
                                ((String[])AppJarsStr[JAR_FROM_TRACKER])[k] = value1.substring(1,value1.indexOf('"',1));
                            }

                            AppRec rec = new AppRec( appName, version, AppJarsStr, false);
                            maintainApp.add(rec);

                            // CompIT brings its sub-applications along, sharing its jars
                            if( "CompIT".equalsIgnoreCase(appName) ) {
                                rec = new AppRec( "Pointing", version, AppJarsStr, false);
                                maintainApp.add(rec);
                                rec = new AppRec( "AngularAccuracy", version, AppJarsStr, false);
                                maintainApp.add(rec);
                                rec = new AppRec( "QuickComp", version, AppJarsStr, false);
                                maintainApp.add(rec);
                                rec = new AppRec( "ADM", version, AppJarsStr, false);
                                maintainApp.add(rec);
                            }
            
                            tempLine = ftpClient.receiveLine();
                        }

                    }
                }
                else if (section.toUpperCase(Locale.ENGLISH).equals("OPTIONAL HARDWARE")){
                    tempLine = ftpClient.receiveLine();
                    String name;
                    StringTokenizer hardStr;
                    int j2;

                    while( tempLine != null && !tempLine.equals("")) {
                        if (tempLine.indexOf('[') != -1) break;
                        else {
                            hardStr = new StringTokenizer(tempLine, " ");
                            name = hardStr.nextToken();
                            name = name.trim().toUpperCase(Locale.ENGLISH);

                            String staticIP = hardStr.nextToken();
                            String compressedDataStore = hardStr.nextToken();
                            compressedDataStore = compressedDataStore.trim(); 
                            if(compressedDataStore.equals("0")){
                                j2=0;
                            } else if( compressedDataStore.equals("1")){
                                j2 =1;
                            }
                            tempLine = ftpClient.receiveLine();
                        }
                    }
                }
                else{
                    tempLine = ftpClient.receiveLine();
                    while (tempLine != null && !tempLine.equals("")) {
                        if (tempLine.indexOf('[') != -1) break; 

                        tempLine = ftpClient.receiveLine();
                    }
                }
            } while(true);

        } catch (FtpException e) {
            // An FTP error while reading ends the parse but is only printed; the application list
            // keeps what was read so far.
            PrintException.print(e);
        } finally {
            try {
                // Closes the transfer; its reply and errors are ignored.
                ftpClient.receiveEnd();
            } catch (FtpException e) {
            }
        }

	loadLocalApp();
    }

    /**
     * Reads Apps.txt from a fixed apps subdirectory under fileDirectory; each line is name, class
     * name, quoted jar list and a LOADFIRST=TRUE or FALSE flag. A missing or unreadable file
     * leaves the list from the tracker as it is.
     */
    private void loadLocalApp() {
        BufferedReader fileReader;
        String tempLine = "", appName = "", version = "";
        String tempLine1 = "", tempLine2 = "";
        String value1 = "";
        Object[] AppJarsStr = null;
        int tt = 0;
        StringTokenizer AppInfoStr = null;
        StringTokenizer jarsStr = null;
        StringTokenizer jarStr  = null;
        int count = 0;
        String dsFileDir = "/apps/Vantage/";
        boolean readFromLocal = false;

        fileDirectory = this.findClassPath();
        try {
            fileReader = new BufferedReader(new FileReader(fileDirectory+dsFileDir+"Apps.txt"));
            while ( (tempLine = fileReader.readLine()) != null) {
                AppJarsStr = new Object[2];
                AppInfoStr =  new StringTokenizer(tempLine, ",");
                appName =  AppInfoStr.nextToken();
                appName = appName.trim();
                version = AppInfoStr.nextToken();
                version = version.trim();

                tempLine1 = AppInfoStr.nextToken();
                tempLine1 = tempLine1.trim();
                tempLine2 = AppInfoStr.nextToken();
                tempLine2 = tempLine2.trim();

                jarsStr = new StringTokenizer(tempLine1, " ");
                AppJarsStr[JAR_FROM_LOCAL] = new String[jarsStr.countTokens()];
                count = ((String[])AppJarsStr[JAR_FROM_LOCAL]).length;
                // Local jar names are stored with the subdirectory prefix, so downLoadJarFiles can
                // append them to fileDirectory.
                for (int j = 0; j < count; j++) {
                    value1 = jarsStr.nextToken();
                    value1 = value1.trim();
                    ((String[])AppJarsStr[JAR_FROM_LOCAL])[j] = dsFileDir + 
                        value1.substring(1,value1.indexOf('"',1));
                }
                
                jarStr = new StringTokenizer( tempLine2, "=");
                // Anything other than LOADFIRST=TRUE, ignoring case, means the tracker's copy is
                // preferred.
                if("LOADFIRST".equals( jarStr.nextToken().trim().toUpperCase(Locale.ENGLISH))) {
                    if("TRUE".equals(jarStr.nextToken().trim().toUpperCase(Locale.ENGLISH)))
                        readFromLocal = true;
                    else
                        readFromLocal = false;
                }
                else
                    readFromLocal = false;
                    
                // An existing record from the tracker list gets the local jars and the preference;
                // an app listed only locally gets a new record.
                for( tt = 0; tt < maintainApp.size(); tt++ ) {
                    AppRec appRec = (AppRec)maintainApp.get(tt);
                    if( appName.equals( appRec.appName ) ) {
                        appRec.readFromLocal = readFromLocal;
                        appRec.jarFileName[JAR_FROM_LOCAL] = ((String[])AppJarsStr[JAR_FROM_LOCAL]);
                        break;
                    }
                }
                    
                if( tt == maintainApp.size() ) {
                    AppRec appRec = new AppRec( appName, version, AppJarsStr, readFromLocal );
                    maintainApp.add(appRec);
                }

            }
        
            fileReader.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    // Returns the directory holding tracker.jar (with '/' separators), or null if it is not on the class path
    private String findClassPath() {
	String classPath = "";
	String separator = "";
	String path = "";

	StringTokenizer tokenizedString1 = null;
	StringTokenizer tokenizedString2 = null;
	classPath = System.getProperty("java.class.path");
	tokenizedString1 = new StringTokenizer(classPath, ";");
	// Splits the class path on ; and each entry on backslashes, building the directory with /
	// separators until a TRACKER.JAR component is found.
	for (int j=0, count1 = tokenizedString1.countTokens(); j<count1; j++) {
	    separator = tokenizedString1.nextToken().trim();

            tokenizedString2 = new StringTokenizer(separator, "\\");
            for (int m=0, count2 = tokenizedString2.countTokens(); m<count2; m++){
                separator = tokenizedString2.nextToken().trim();
                if (separator.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR")){
                    // Drops the trailing '/', e.g. "C:\\x\\tracker.jar" gives "C:/x"; the jar
                    // name alone gives the working directory.
                    if (path.length() == 0)
                        return new File("").getAbsolutePath().replace('\\', '/');
                    path = path.substring(0, path.length()-1);
                    return(path);
                }
                else {
                    path += separator + "/";
                }
            }
            // The partial path is reset before the next class path entry.
            path = "";
	}
	
	return(null);
    }

    private void clearAppInfo() throws TrackerException {
        // Refuses with InterfaceBusyException while any application is running, leaving the list
        // untouched.
        if (maintainApp.size() == 0)
            return;

        for( int i = 0; i < maintainApp.size(); i ++ ) {
            if( ((AppRec)maintainApp.get(i)).isSet() )
                throw new InterfaceBusyException(Tracker.res.getString("Application_Running"));
        }

        maintainApp.clear();
    }

    /**
     * Returns the first record with this exact name; if a later record has the same name and
     * prefers local jars, that preference is copied onto the first. Unknown names throw
     * ApplicationFailedException.
     */
    private AppRec findAppInfo(String appName) 
        throws TrackerException {
        AppRec retval = null;
        AppRec parent = null;
        for (int i = 0; i < maintainApp.size(); i++) {
            retval = (AppRec) maintainApp.get(i);
            if ( appName.equals(retval.appName)) {
                for( int j = i + 1; j < maintainApp.size(); j ++ ) {
                    parent = (AppRec) maintainApp.get(j);
                    if( appName.equals( parent.appName )) {
                        if( parent.readFromLocal )
                            retval.readFromLocal = parent.readFromLocal;
                        return retval;  
                    }
                }
                return retval;
            }
        }
        throw new ApplicationFailedException(Tracker.res.getString("Unknown_Application_Name"));
    }

    public void modifyApplication(String appName, String params) throws TrackerException {
        // Forwards parameters only to a running app; a stopped app is ignored without error.
        synchronized (this) {
            AppRec appRec = findAppInfo(appName);
            if( appRec.isSet() )
                appRec.app.modifyParameters(params);
        }
    }

    public TrackerApp stopApplication(String appName)
        throws TrackerException {
	// Stops with the connection check enabled.
	return stopApplication( appName, true );
    }

    /**
     * stop() runs first so that clear() can record the app's final exit code, results and
     * progress.
     */
    private void localStopApplication(AppRec appRec) {
        appRec.app.stop();
        appRec.clear();
        setSubAppStateForCompIT(null);        
    }


    public String[] startedApplications() throws TrackerException {
        // Returns null rather than an empty array when nothing is running.
        if ( maintainApp.size() == 0 ) return null;

        int count = 0;
        String[] names = null;

        for( int i = 0; i < maintainApp.size(); i ++ )
            if( ((AppRec)maintainApp.get(i)).isSet() )
                count++;

        if( count == 0 ) return null;
        names = new String[count];
        count = 0;
        for( int i = 0; i < maintainApp.size(); i ++ ) {
            AppRec appRec = (AppRec)maintainApp.get(i);
            if( appRec.isSet() ) {
                names[count] = appRec.appName;
                count ++;
            }
        }

        return names;
    }

    public synchronized String[] availableApplications() 
        throws TrackerException {
        String appName;
        ArrayList appArray = new ArrayList();

        // Sub-application names registered alongside their parent application are left out of the
        // list.
        for( int i = 0; i < maintainApp.size(); i ++ ) {
            appName = ((AppRec)maintainApp.get(i)).appName; 
            if( !( appName.equals( "QuickComp") 
                   || appName.equals( "AngularAccuracy") 
                   || appName.equals( "Pointing")
                   || appName.equals( "ADM")) )
                appArray.add( appName );
        }

        String[] appStr = new String[appArray.size()];
        for(int i = 0; i < appArray.size(); i++) {
            appStr[i] = (String)appArray.get(i);
        }

        appArray = null;
        return (appStr);
    }

    public void writeFile(String localFile, String remoteFile) throws TrackerException {
        int commandResult;
        FileInputStream in;

        // Needs the interface idle. The local file is opened before the remote transfer starts, so
        // a missing file fails without touching the tracker.
        this.readyForCommand();

        try {
            in = new FileInputStream(localFile);
        } 
        catch (FileNotFoundException e) {
            throw new FileAccessException(e.toString());
        } 
        catch (SecurityException e) {
            throw new FileAccessException(e.toString());
        }
        
        try {
            commandResult = ftpClient.sendStart(remoteFile);
            if (Ftp.OPENING_DATA_CONNECTION != commandResult) {
                throw exceptionFromResponse(ftpClient, commandResult);
            }
        } 
        catch (FtpException e) {
            throw convertFtpExc(e);
        }
        
        try {
            final int buflen = FILE_XFER_BUFFER_SIZE;
            byte[] buffer;
            // Splits the file into 1200-byte buffers plus a remainder, e.g. 3000 bytes go as two
            // full buffers and then 600 bytes; the length comes from available().
            int filelen = in.available();
            int num_loops = filelen / buflen;
            if(num_loops > 0) {
                buffer = new byte[buflen];
                for(int i = 0; i < num_loops; i++) {
                    in.read(buffer);
                    ftpClient.sendBuffer(buffer);
                }
            }
            int rest = filelen % buflen;
            if(rest > 0) {
                buffer = new byte[rest];
                in.read(buffer);
                ftpClient.sendBuffer(buffer);
            }
        }
        catch (FtpException e) {
            // A failed transfer is aborted on the tracker before the error is thrown.
            try {
                ftpClient.sendAbort();
            } catch (FtpException dummy) {}
            throw convertFtpExc(e);
        }
        catch (IOException e) {
            try {
                ftpClient.sendAbort();
            } catch (FtpException dummy) {}
            throw new FileAccessException(e.toString());
        } 
        finally {
            try {
                in.close();
            } 
            catch (IOException dummy) {
            }
        }
        
        try {
            // 226 confirms the upload.
            commandResult = ftpClient.sendEnd();
            if (Ftp.DATA_PORT_CLOSED != commandResult) {
                throw exceptionFromResponse(ftpClient, commandResult);
            }
        } 
        catch (FtpException e) {
            throw convertFtpExc(e);
        }
    }

    public void readFile(String localFile, String remoteFile)
    throws TrackerException {
        int commandResult;
        TrackerException te = null;

        this.readyForCommand();

        final int buflen = FILE_XFER_BUFFER_SIZE;
        byte[] buffer = new byte[buflen];
        int nbuf;

        FileOutputStream out;
        try {
            out = new FileOutputStream(localFile, false);
        } catch (FileNotFoundException e) {
            throw new FileAccessException(e.toString());
        } catch (SecurityException e) {
            throw new FileAccessException(e.toString());
        }

        try {
            try {
                commandResult = ftpClient.receiveStart(remoteFile);
                if (Ftp.OPENING_DATA_CONNECTION != commandResult) {
                    throw exceptionFromResponse(ftpClient, commandResult);
                }

                // receiveBuffer returns the number of bytes read; zero or less ends the transfer.
                do {
                    nbuf = ftpClient.receiveBuffer(buffer);
                    if(nbuf > 0)
                        out.write(buffer, 0, nbuf);
                } while (nbuf > 0);
            } catch (FtpException e1) {
                te = convertFtpExc(e1);
            } catch (IOException e2) {
                te = new FileAccessException(e2.toString());
            }
        } finally {
            try {
                out.close();
            } catch (IOException E) {
            }

            // A non-226 end reply overrides an earlier error; the local file is closed first
            // either way.
            try {
                commandResult = ftpClient.receiveEnd();
                if (Ftp.DATA_PORT_CLOSED != commandResult) {
                    te = exceptionFromResponse(ftpClient, commandResult);
                }
            } catch (FtpException e) {
                if (te == null)
                    te = convertFtpExc(e);
            }
        }

        if (te != null) {
            throw te;
        }
    }

    public void changeAlarmCfg(int sensor, AlarmType alarm)
    throws TrackerException {
        DataTag[] tempTagsSetGet = new DataTag[3];
        Object[] tempValuesSetGet = new Object[3];
        // Sensors 1 to 4 map to the tags alarm.N.type, .setpoint and .deviation, written together.
        if (sensor < 1 || sensor > NUM_EXT_TEMP_SENSORS) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Number"));
        }
        String tag = "alarm." + sensor;
        tempTagsSetGet[0] = new DataTagUnsigned32(tag + ".type");
        tempTagsSetGet[1] = new DataTagDouble(tag + ".setpoint");
        tempTagsSetGet[2] = new DataTagDouble(tag + ".deviation");
        fillAlarmData(alarm, tempValuesSetGet);
        this.writeOneTimeData(tempTagsSetGet, tempValuesSetGet);
    }

    private void fillAlarmData(AlarmType alarm, Object[] data)
    throws TrackerException {
        // Type codes 0 to 3 match AlarmSelect; unused setpoint or deviation fields are filled with
        // 20 and 5.0.
        if (alarm instanceof DeviationAlarm) {
            data[0] = new Long(1);
            data[1] = new Double(((DeviationAlarm)alarm).getSetPoint());
            data[2] = new Double(((DeviationAlarm)alarm).getDeviation());
	} 
        else if (alarm instanceof NullAlarm) {
            data[0] = new Long(0);
            data[1] = new Double(20);
            data[2] = new Double(5.0);
        } 
        else if (alarm instanceof HighAlarm) {
            data[0] = new Long(2);
            data[1] = new Double(((HighAlarm)alarm).getSetPoint());
            data[2] = new Double(5.0);
        } 
        else if (alarm instanceof LowAlarm) {
            data[0] = new Long(3);
            data[1] = new Double(((LowAlarm)alarm).getSetPoint());
            data[2] = new Double(5.0);
        } 
        else {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Type"));
        }
    }

    public AlarmType alarmCfg(int sensor)
    throws TrackerException {
        DataTag[] tempTagsSetGet = new DataTag[3];
        Object[] tempValuesSetGet = null;
        String tag = "";
        if (sensor < 1 || sensor > NUM_EXT_TEMP_SENSORS) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Number"));
        }
        tag = "alarm." + sensor;
        tempTagsSetGet[0] = new DataTagUnsigned32(tag + ".type");
        tempTagsSetGet[1] = new DataTagDouble(tag + ".setpoint");
        tempTagsSetGet[2] = new DataTagDouble(tag + ".deviation");
        tempValuesSetGet = this.readOneTimeData(tempTagsSetGet);
        return getAlarmType(sensor, tempValuesSetGet);
    }

    private AlarmType getAlarmType(int sensor, Object[] data) 
        throws TrackerException {

        // Reads the type written by fillAlarmData back into an alarm object; unknown types come
        // back as NullAlarm.
        long type = ((Long)data[0]).longValue() ;
	if (type == 0) {
            return new NullAlarm();
	} 
	else if (type == 2) {
            return new HighAlarm(((Double)data[1]).doubleValue());
	} 
	else if (type == 3) {
            return new LowAlarm(((Double)data[1]).doubleValue());
	} 
	else if (type == 1) {
            return new DeviationAlarm(((Double)data[1]).doubleValue(), ((Double)data[2]).doubleValue());
	}
        else { 
            return new NullAlarm();
	}
    }

    public ExtTempType externalTempType(int sensor)
    throws TrackerException {
        DataTag[] tempTagsSetGet = new DataTag[1];
        if (sensor < 1 || sensor > NUM_EXT_TEMP_SENSORS) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));
        }
        String tag = "weather.device.temperature.ext" + sensor + ".type";
        tempTagsSetGet[0] = new DataTagUnsigned32(tag);
        Object[] tempValuesSetGet = this.readOneTimeData(tempTagsSetGet);
        // 1 is an air sensor and 2 a material sensor; any other value means no sensor.
        if (((Long)tempValuesSetGet[0]).longValue() == 1) {
            return new AirExtTemp();
        } 
        else if (((Long)tempValuesSetGet[0]).longValue() == 2) {
            return new MaterialExtTemp();
        } 
        else {
            return new NullExtTemp();
        }
    }

    public void changeExternalTempType(int sensor, ExtTempType type)
    throws TrackerException {
        throw new UnsupportedFeatureException(Tracker.res.getString("Cannot_Change_External_Temp_Type"));
    }

    public boolean externalTempTypeChangeable()
    throws TrackerException {
        return false;
    }

    public int numExternalTempSensors()
    throws TrackerException {
        return NUM_EXT_TEMP_SENSORS;
    }

    public double measureExternalTempSensor(int sensor)
    throws TrackerException {
        DataTag[] tempTagsSetGet = new DataTag[2];
        if (sensor < 1 || sensor > NUM_EXT_TEMP_SENSORS) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));
        }
        tempTagsSetGet[0] = new DataTagDouble("weather.device.temperature.ext" + sensor + ".reading.value");
        tempTagsSetGet[1] = new DataTagUnsigned16("weather.device.temperature.ext" + sensor + ".reading.status");
        Object[] tempValuesSetGet = this.readOneTimeData(tempTagsSetGet);
        // Error bit 1 is checked before inaccurate bit 2, and both are reported as
        // UnsupportedFeatureException.
        int status = (Integer)tempValuesSetGet[1];
        if ((status & 1) != 0) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Sensor_Error"));
        }
        if ((status & 2) != 0) {
            throw new UnsupportedFeatureException(Tracker.res.getString("Sensor_Inaccurate"));
        }
        return ((Double)tempValuesSetGet[0]).doubleValue();
    }

    public boolean standardPrivilege()
    throws TrackerException {
        if (!this.isConnected()) {
            throw new NotConnectedException();
        }
        // accessLevel only takes the values 0 to 2, so this is true whenever the interface is
        // connected.
        return accessLevel >= ACCESS_STANDARD;
    }

    public boolean adminPrivilege()
    throws TrackerException {
        if (!this.isConnected()) {
            throw new NotConnectedException();
        }
        return accessLevel >= ACCESS_ADMIN;
    }

    public boolean factoryPrivilege()
    throws TrackerException {
        if (!this.isConnected()) {
            throw new NotConnectedException();
        }
        return accessLevel >= ACCESS_FACTORY;
    }

	  /**
	   * Record for one available application: which jars to use, whether local jars are preferred,
	   * the running instance if any, and the exit state saved when it stopped.
	   */
	  private class AppRec {
		  public String appName;
		  public String fullQualifiedName;
		  public Object[] jarFileName;
		  public TrackerApp app = null;
		  public boolean readFromLocal = false;
		  /**
		   * 3 is NEVER_RUN until the app is started.
		   */
		  public int appExitCode = 3;
		  public ApplicationResults appResults;
		  public int appPercentComplete = -1;

		  public AppRec(String appName, String fqn, Object[] jarName, boolean readFromLocal) {
			  this.appName = appName;
			  this.fullQualifiedName = fqn;
			  this.jarFileName = jarName;
			  this.readFromLocal = readFromLocal;
			  app = null;
			  appResults = new ApplicationResults("Unknown result",0L);
		  }

		  /**
		   * 2 is RUNNING; progress starts at 1.
		   */
		  public void set(TrackerApp app) {
			  this.app = app;
			  appExitCode = 2;
			  appPercentComplete = 1;
		  }
		  // Copies the app's final state into the fields here before dropping it.
		  public void clear() {
			  try {
			    if (app != null) {
				    appExitCode = app.applicationExitCode();
				    appResults = app.applicationResults();
				    appPercentComplete = app.applicationPercentComplete();
				  }
				} catch (TrackerException e) { }
        app = null;
			}
		  public boolean isSet() { return (app != null); }

		  void setAppName(String appName){
			  this.appName = appName;			  
		  }
	  }

	@Override
  	public void readFileAbort(){
		try {
			// Aborts a transfer in progress on the control connection; errors are ignored.
			ftpClient.sendAbort();
			} catch (FtpException e)   { }
  	}

	@Override
	public void writeFileAbort(){
		try {
			ftpClient.sendAbort();
			} catch (FtpException e)   { }
  	}

	@Override
	public boolean admScanCapable() throws TrackerException {
	  	return true;
	}

	@Override
	public TargetType[] availableTargetType() throws TrackerException {
		// Same order and diameters as constructTargetType, so index i here is target.type i.
		TargetType blank = null;
		TargetType[] targets = new TargetType[7];
		targets[0]           = new SMRTargetType(0.0381);
		targets[1]           = (TargetType)new MirrorTargetType();
		targets[2]           = new SMRTargetType(0.0127);
		targets[3]           = new SMRTargetType(0.022225);
		targets[4]           = new SMRTargetType(0.0);
		targets[5]           = new WindowedSMRTargetType(0.0381);
		targets[6]           = new WindowedSMRTargetType(0.022225);
		return targets;
	}

	@Override
  	public WeatherInformation getWeatherInfo() throws TrackerException {
    	DataTag[] measurements = new DataTag[9];
    	Object[] results;
    	long temperatureSensorType = 0;
    	long airPressureSensorType = 0;
    	long humiditySensorType = 0;
    	double temperatureReading = 0;
    	double pressureReading = 0;
    	double humidityReading = 0;
    	int temperatureReadingStatus = 0;
    	int airPressureReadingStatus = 0;
    	int humidityReadingStatus    = 0;
    	int weatherInfoStatus = 0;
    	WeatherInformation weatherInfo;
    	final int ERROR        = 0x0001;
    	final int INACCURATE   = 0x0002;
    	final int DISABLED     = 0x0080;

    	measurements[0] = (DataTag)new DataTagDouble("weather.current.air_temperature.value");
    	measurements[1] = (DataTag)new DataTagUnsigned16("weather.current.air_temperature.status");
    	measurements[2] = (DataTag)new DataTagDouble("weather.current.air_pressure.value");
    	measurements[3] = (DataTag)new DataTagUnsigned16("weather.current.air_pressure.status");
    	measurements[4] = (DataTag)new DataTagDouble("weather.current.humidity.value");
    	measurements[5] = (DataTag)new DataTagUnsigned16("weather.current.humidity.status");
    	measurements[6] = (DataTag)new DataTagUnsigned32("weather.config.air_temperature.source");
    	measurements[7] = (DataTag)new DataTagUnsigned32("weather.config.air_pressure.source");
    	measurements[8] = (DataTag)new DataTagUnsigned32("weather.config.humidity.source");

    	results = readOneTimeData(measurements);

    	temperatureReading = ((Double)results[0]).doubleValue();
    	pressureReading = ((Double)results[2]).doubleValue();
    	humidityReading = ((Double)results[4]).doubleValue();
    	temperatureSensorType = ((Long)results[6]).longValue();
    	airPressureSensorType = ((Long)results[7]).longValue();
    	humiditySensorType = ((Long)results[8]).longValue();
    	temperatureReadingStatus = ((Integer)results[1]).intValue();
    	airPressureReadingStatus = ((Integer)results[3]).intValue();
    	humidityReadingStatus = ((Integer)results[5]).intValue();
		// The statuses are OR-ed, so a bit set in any one reading counts. Bit 0x0040 alone is
		// ignored: 0x0040 succeeds, while 0x0041 fails with Sensor_Error.
		weatherInfoStatus = temperatureReadingStatus | airPressureReadingStatus | humidityReadingStatus;

    	if ((weatherInfoStatus & (~0x0040)) == 0) {
      		weatherInfo =  new WeatherInformation(temperatureReading, pressureReading, humidityReading,
                   temperatureSensorType, airPressureSensorType, humiditySensorType);
      		return weatherInfo;
    	}
    	else if ((weatherInfoStatus & ERROR) != 0) {
      		throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Error"));
    	}
    	else if ((weatherInfoStatus & DISABLED) != 0) {
      		throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Disabled"));
    	}
    	else if ((weatherInfoStatus & INACCURATE) != 0) {
      		throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Inaccurate"));
    	}
    	else
       		throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Unknown_Error"));
  	}

	@Override
  	public String getSerialNumber() throws TrackerException {
    	DataTag[] measurements = new DataTag[4];
    	Object[] results;
    	long systemSerialNum = 0;
    	long systemSerialType = 0;
    	int serialDOS = 0;
    	int serialTypeDOS = 0;
    	String serialNumber = "";
    	String type = "";
    	String leadingZeros = "";

    	measurements[0] = new DataTagUnsigned32("system.serial_num.value");
    	measurements[1] = new DataTagUnsigned32("system.serial_type.value");
    	measurements[2] = new DataTagUnsigned16("system.serial_num.status");
    	measurements[3] = new DataTagUnsigned16("system.serial_type.status");

    	results = readOneTimeData(measurements);
    	systemSerialNum = ((Long)results[0]).longValue();
    	systemSerialType = ((Long)results[1]).longValue();
    	serialDOS = ((Integer)results[2]).intValue();
    	serialTypeDOS = ((Integer)results[3]).intValue();

    	// A prefixed serial is built only when both statuses are 0 and bit 0x2 of the type is set;
    	// otherwise a fixed name is returned.
    	if (serialDOS == 0  &&  serialTypeDOS == 0) {
      		if (systemSerialType != 0x0 && (0x2 & systemSerialType) != 0)
	    		type = "V01";
    	}

    	if (type == "")
       		return new String("Vantage");
    	else {
      		serialNumber = type;
      		leadingZeros = "00";
      		serialNumber += leadingZeros;
      		// Pads the number to 9 digits after the prefix, using two zeros plus 7 minus its digit
      		// count; e.g. 1234 gives V01000001234.
      		int n = 7-(""+systemSerialNum).length();
      		for (int i=0; i<n; i++)
				leadingZeros += "0";
      		serialNumber = type + leadingZeros + systemSerialNum;
      		return serialNumber;
    	}
  	}


	@Override
    public String getIPAddress() throws TrackerException {
    	return ipAddressToUse;
  	}


	@Override
  	public boolean readyToInitialize(boolean force) throws TrackerException {
    	DataTag[] measurements = new DataTag[1];
    	Object[] wInitialized;

    	// force true skips the check. Otherwise only a warmup state of 1 blocks initialization,
    	// and a failed read is treated as ready.
    	if (!force) {
        	measurements[0] = (DataTag)new DataTagUnsigned32("system.smart_warmup.state");
         	try {
            	wInitialized = readOneTimeData(measurements);
            	long smartWarmupState = ((Long) wInitialized[0]).longValue();
            	if ((smartWarmupState != 1))
                	return true;
            	else
                	return false;
        	} catch (TrackerException e) { return true; }
    	}
      	else
        	return true;
  	}

	@Override
  	public synchronized void factoryConnect(String system, String name, String pass) throws TrackerException {
    	// Requires that a factory-level login happened and that factoryDisconnect closed it; the
    	// access level survives that disconnect because it does not run cleanupInterface.
    	if ((accessLevel < ACCESS_FACTORY))
      		throw new PermissionException(Tracker.res.getString("Connect_As_Factory_To_Use_The_Method"));
    	if (isConnected())
      		throw new TrackerException(Tracker.res.getString("Disconnect_As_Factory_To_Use_The_Method"));
    	if (!factoryDisconnect)
      		throw new TrackerException(Tracker.res.getString("Connect_Disconnect_With_Right_Methods"));

    	ftpClient = new Ftp();
    	try {
      		ftpClient.connect(system, name, pass);
      		factoryConnect = true;
      		factoryDisconnect = false;
		} catch (FtpException e) {
	  		this.ftpClient = null;
	  		throw new ConnectFailedException(e.toString());
		}
  	}

	@Override
  	public void factoryDisconnect() throws TrackerException {
    	if ((accessLevel < ACCESS_FACTORY))
      		throw new PermissionException(Tracker.res.getString("Connect_As_Factory_To_Use_The_Method"));
    	if (!isConnected())
      		throw new TrackerException(Tracker.res.getString("Connect_As_Factory_To_Call_FactoryDisconnect_Method"));
    	// Drops the session and clears the cached configurations so the next measurement start
    	// sends them again; on an I/O or no-response error those fields are left as they were and
    	// no error is reported.
    	try {
      		this.ftpClient.disconnect();
      		this.ftpClient              = null;
      		factoryDisconnect           = true;
      		factoryConnect              = false;
      		oldmeasureCfg               = null;
      		oldmeasureTags              = null;
      		oldbkndMeasureCfg           = null;
      		oldbkndMeasureTags          = null;
      		oldfactoryBkndMeasureCfg    = null;
      		oldfactoryBkndMeasureTags   = null;
    	} catch (FtpIOException e) {
    	} catch (FtpNoResponseException e) {
    	} catch (FtpException e) {
    		throw new DisconnectFailedException();
    	}
  	}

	@Override
  	public TrackerApp stopApplication(String fullQualifiedName, boolean timeout) throws TrackerException {
    	// With timeout true the interface must be connected; with false a running app can be
    	// stopped after disconnect.
    	if (timeout && !isConnected())
      		throw new NotConnectedException();
    	AppRec appRec = findAppInfo(fullQualifiedName);
    	// Returns null when the app is not running.
    	if (!appRec.isSet()) return null;
    	TrackerApp app = appRec.app;
    	localStopApplication(appRec);
    	return app;
  	}

	@Override
  	public int applicationExitCode(String fullQualifiedName) throws TrackerException {
    	AppRec appRec = findAppInfo(fullQualifiedName);
    	// A running app reports its own exit code; otherwise the code saved by clear(), or the
    	// initial NEVER_RUN, is returned.
    	if (appRec.app != null)
			return appRec.app.applicationExitCode();
    	else
			return appRec.appExitCode;
  	}

  @Override
  public void releaseLock() throws TrackerException {
    trackerCommand("release_lock", 10000);
  }

  @Override
  public void startSlew(double vpan, double vtilt, double daccel) throws TrackerException {
	// Velocities are limited to magnitude 2 and the acceleration must not be negative; 0 omits the
	// acceleration argument. 0x2710 is 10000 ms, which trackerCommand raises to 15000.
	double maxVel = 2d;
	int timeout = 0x2710;
	double oMinValue = 0.0;

    if (Math.abs(vpan) > maxVel || Math.abs(vtilt) > maxVel)
      throw new TrackerException(Tracker.res.getString("Invalid_Velocity_Value"));

    if (daccel < oMinValue)
      throw new TrackerException(Tracker.res.getString("Invalid_Min_Value_Slew"));
    if (daccel > 0.0)
      trackerCommand("slew " + vpan + " " + vtilt + " " + daccel, timeout);
    else
      trackerCommand("slew " + vpan + " " + vtilt, timeout);
  }

  @Override
  public void startSlew(double vpan, double vtilt) throws TrackerException {
    startSlew(vpan, vtilt, 0.0);
  }

  @Override
  public void stopSlew() throws TrackerException {
    startSlew(0.0, 0.0);
  }

  @Override
  public boolean isResultReportingCapable() throws TrackerException {
    return true;
  }

	@Override
	public boolean isAdaptiveFilterCapable() throws TrackerException {
    return true;
  }

	@Override
	public ApplicationResults applicationResults(String appName) throws TrackerException {

	  // Sub-applications read a result and time tag pair from the tracker; the two check
	  // applications return stored or live results instead, and other names are unsupported.
	  String result = "";
	  String IFMLevel = "0";
	  String rawMeasurements = null;

	  DataTag[] measurements = new DataTag[2];
	  Object[] results;
	  long returnedResult      = 0;
	  long returnedResultTime = 0;
	  AppRec appRec 		   = null;

	  appRec = findAppInfo(appName);
	  if (appName.equalsIgnoreCase("Pointing")) {
	    measurements[0] = new DataTagUnsigned32("system.aim_it.result.value");
	    measurements[1] = new DataTagUnsigned32("system.aim_it.time.value");
	  } else if (appName.equalsIgnoreCase("AngularAccuracy")) {
	    measurements[0] = new DataTagUnsigned32("system.aa_check.result.value");
	    measurements[1] = new DataTagUnsigned32("system.aa_check.time.value");
	  } else if (appName.equalsIgnoreCase("ADM")) {
	    measurements[0] = new DataTagUnsigned32("system.adm_check.result.value");
	    measurements[1] = new DataTagUnsigned32("system.adm_check.time.value");
	  } else if (appName.equalsIgnoreCase("QuickComp")) {
	    measurements[0] = new DataTagUnsigned32("system.quick_comp.result.value");
	    measurements[1] = new DataTagUnsigned32("system.quick_comp.time.value");
	  } else if (appName.equalsIgnoreCase("HealthChecks") || appName.equalsIgnoreCase("StartupChecks")) {
	    int returnCode = appRec.appExitCode;

        // Try to get latest from the app directly if possible.
        if (appRec.app != null)
	  	  returnCode = appRec.app.applicationExitCode();

        // Stored results are used only when the exit code is 0 or 1 (closed or cancelled); a
        // running or never-run app yields Unknown result.
        if (( (returnCode != 0) && (returnCode != 1) )) return new ApplicationResults("Unknown result",0L);
        else
	    	if (appRec.app != null)
	    		return appRec.app.applicationResults();
	    	else
	    		return appRec.appResults;
	  }
	  else {
	    throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	  }

	  results = readOneTimeData(measurements);
	  returnedResult = ((Long) results[0]).longValue();
	  returnedResultTime = ((Long) results[1]).longValue();

	  	String strs[] = null;
		String endPart = "";
		if (null != appRec && null != appRec.appResults)
			result = appRec.appResults.getResult();
	  	// Extracts details from the stored result text: for AngularAccuracy- 1:abc @ done, the
	  	// part after the app name is split at @, giving endPart 1:done and raw measurements 1:abc.
	  	strs = result.split(appName + "-");
	  	if( strs.length == 2 ){
			endPart = strs[1].trim();		// Chop end lines
			if( -1 != endPart.indexOf( '@' ) )
			{
				strs = endPart.split("@");
				if( strs.length == 2 )
				{
					endPart = strs[1].trim();	// Chop end lines
					try
					{
						String possibleIFM = strs[0].trim(); 
						strs = possibleIFM.split(":");
						if( strs.length == 2 )
						{
							endPart = strs[0] + ":" + endPart;
							int ifm = Integer.parseInt(strs[0].trim());
							if( ifm == 1 )	// Marked as high IFM
								IFMLevel = "1";
							rawMeasurements = possibleIFM;
						}
					}
					catch( NumberFormatException e )
					{
						// Leave result as it was with no IFM info.
					}
				}
			}
		}else
			endPart = "";

	  // Tracker results 0, 1 and 2 map to Pass, Fail and Recommendation with the parsed details
	  // and the time tag; other values give Unknown.
	  switch ((int)returnedResult) {
	    case 0: {
	      ApplicationResults appResults = new ApplicationResults("Pass",endPart,returnedResultTime); 	     
		  appResults.setRawMeasurements(rawMeasurements);
		  return appResults;
      }
      case 1: {
	      ApplicationResults appResults = new ApplicationResults("Fail",endPart,returnedResultTime);
	      appResults.setRawMeasurements(rawMeasurements); 	      
	      return appResults;
      }
      case 2: {
	      ApplicationResults appResults = new ApplicationResults("Recommendation",endPart,returnedResultTime); 	     
		  appResults.setRawMeasurements(rawMeasurements);
	      return appResults; 
      }
    }
    ApplicationResults appResults = new ApplicationResults("Unknown",returnedResultTime);
    appResults.setRawMeasurements(rawMeasurements);
    return appResults;
  }

	@Override
  	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException {
    	return true;
  	}

	@Override
  	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException {
    	return true;
  	}

  	private MPEResultsData getADMError(double distanceFromIFMFile, double reportedDistance) throws TrackerException {
  		// The allowed error is offset + range * scale; e.g. offset 0.00001 and scale 0.000001 at
  		// range 5 give 0.000015, so a difference of 0.00001 has a ratio of about 0.67 and passes.
  		double distanceDiff = Math.abs(distanceFromIFMFile - reportedDistance);
    	double distance 	= (distanceFromIFMFile);
    	double AdmObs       = calculateADMMPE(distance);
    	double admError     = ((distanceDiff)/AdmObs);
    	boolean PassFail	= (distanceDiff <= AdmObs);
    	return (new MPEResultsData(distanceDiff,AdmObs,admError,PassFail));
  	}

  	private MPEResultsData getAACError(double[] cartesians, double[] cartReported) throws TrackerException {
	  	double distanceFromIFMFile = 0;
    	double AcObs               = 0;
    	double angularAccuracyError = 0;
    	boolean PassFail			= true;
    	// The error is the straight-line distance between the two cartesian points, checked
    	// against twice (offset + range * scale) at the first point's range.
    	double x = cartesians[0] - cartReported[0];
    	double y = cartesians[1] - cartReported[1];
    	double z = cartesians[2] - cartReported[2];
    	double[] xyz = new double[3];
    	xyz[0]= x;
    	xyz[1]= y;
    	xyz[2]= z;
    	double distanceDiff = distanceInSpace(xyz);

    	xyz = new double[3];
    	xyz[0] = cartesians[0];
    	xyz[1] = cartesians[1];
    	xyz[2] = cartesians[2];
    	distanceFromIFMFile = distanceInSpace(xyz);
    	AcObs = calculateTransverseMPE(distanceFromIFMFile);
    	angularAccuracyError = (distanceDiff/AcObs);
    	PassFail = (distanceDiff <= AcObs);
    	return (new MPEResultsData(distanceDiff,AcObs,angularAccuracyError,PassFail));
  	}

	@Override
  	public MPEResultsData checkADMAgainstIFM(SimplePointPairData data) throws TrackerException {
    	double[] reportedDistance = data.getSecondPoint();
    	double[] distanceFromIFM = data.getFirstPoint();
    	// Index 2 of each point is its distance; only the distances are compared.
    	double distanceIFM = distanceFromIFM[2];
    	double distanceADM = reportedDistance[2];
    	return (getADMError(distanceIFM, distanceADM));
  	}

  	// Converts (azimuth, elevation, radius) in place to cartesian x, y, z.
  	private void pointSphereToCart(double[] points)
  	{
	    // el is measured from the z axis: az 0, el π/2 and r 2 give (2, 0, 0). The input array is
	    // overwritten with x, y, z.
	    double[] results = new double[3];
	    double az = points[0];
	    double el = points[1];
	    double r = points[2];
	    double s = Math.sin(el);
	    results[0] = (r * Math.cos(az) * s);
	    results[1] = (r * Math.sin(az) * s);
	    results[2] = (r * Math.cos(el));
	    points[0] = results[0];
	    points[1] = results[1];
	    points[2] = results[2];
  	}

	private double distanceInSpace(double[] xyz){
		return Math.sqrt(xyz[0]*xyz[0] + xyz[1]*xyz[1] + xyz[2]*xyz[2] );
	}

	@Override
  	public MPEResultsData checkAngularAccuracyError(SimplePointPairData data) throws TrackerException
  		{
    	double[] points2 = data.getSecondPoint();
    	double[] cartReported = points2;
    	double[] pnts = data.getFirstPoint();
    	double[] cartesians = pnts;
    	// Converts the arrays returned by getSecondPoint and getFirstPoint in place before
    	// comparing them.
    	pointSphereToCart(cartReported);
    	pointSphereToCart(cartesians);
    	return (getAACError(cartesians, cartReported));
  		}

	@Override
  	public boolean isSelfCompensationNoUICapable() throws TrackerException {

	    final String name = "CompIT";
	    AppRec appRec = findAppInfo(name);
	    Class appClass = null;
	    Class clazz = null;

	    try {
	       	// Loading the class is the test; any load or FTP failure reports false.
	       	jarClassLoader.setAppName(name);
	       	clazz = jarClassLoader.loadClass(appRec.fullQualifiedName);              
	       	return isSelfCompNoUISupported(clazz);
	    } catch (FtpException fe)  {
	    		
	    } catch (TrackerException|ClassNotFoundException e) {
	    	
	    }
	    return false;
	}

  
  private boolean isSelfCompNoUISupported(java.lang.Class clazz) {
    try {
      // getMethod with null parameter types looks for a public no-argument method on the
      // superclass; any exception or error means false.
      clazz.getSuperclass().getMethod("isSelfCompNoUICapable",null);
      return true;
    } catch (Exception ex) {
      PrintException.print(ex);
    } catch (Error err) {
      PrintException.print(err);
    }
    return false;
  }

  @Override
  public void changeAirTemperatureToHardware() throws TrackerException {
    DataTag[] dataTag   = new DataTag[1];
    dataTag[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
    // Source 1 selects hardware readings; the manual methods below write 2 plus a value.
    writeOneTimeData(dataTag,new Object[]{new Long(1)});
  }

  @Override
  public void changeAirPressureToHardware() throws TrackerException {
    DataTag[] dataTag   = new DataTag[1];
    dataTag[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
    writeOneTimeData(dataTag,new Object[]{new Long(1)});
  }

  @Override
  public void changeHumidityToHardware() throws TrackerException {
    DataTag[] dataTag   = new DataTag[1];
    dataTag[0] = new DataTagUnsigned32("weather.config.humidity.source");
    writeOneTimeData(dataTag,new Object[]{new Long(1)});
  }

  @Override
  public void changeAirTemperatureToManual(double temperature) throws TrackerException {
    DataTag[] dataTag   = new DataTag[2];
    if ((temperature > 60.0) || (temperature < -20.0))
      throw new TrackerException(Tracker.res.getString("Air_Temperature_Value_Out_Of_Bounds"));
    dataTag[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
    dataTag[1] = new DataTagDouble("weather.config.air_temperature.manual");
    writeOneTimeData(dataTag,new Object[]{new Long(2),new Double(temperature)});
  }

  @Override
  public void changeAirPressureToManual(double pressure) throws TrackerException {
    DataTag[] dataTag   = new DataTag[2];
    if ((pressure > 900.0) || (pressure < 225.0))
      throw new TrackerException(Tracker.res.getString("Air_Pressure_Value_Out_Of_Bounds"));
    dataTag[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
    dataTag[1] = new DataTagDouble("weather.config.air_pressure.manual");
    writeOneTimeData(dataTag,new Object[]{new Long(2),new Double(pressure)});
  }

  @Override
  public void changeHumidityToManual(double humidity) throws TrackerException {
    DataTag[] dataTag   = new DataTag[2];
    if ((humidity > 100) || (humidity < 0))
      throw new TrackerException(Tracker.res.getString("Humidity_Value_Out_Of_Bounds"));
    dataTag[0] = new DataTagUnsigned32("weather.config.humidity.source");
    dataTag[1] = new DataTagDouble("weather.config.humidity.manual");
    // Humidity is passed in percent and stored as a fraction; e.g. 45 becomes 0.45.
    writeOneTimeData(dataTag,new Object[]{new Long(2),new Double(humidity/100)});
  }

	@Override
  	public void changeLedState(int color, int blinkRate) throws TrackerException {
	    String colorCom = "";
   	    String blinkRateCom = "";
   	    String systemLedCommand = "";
   	    String style = "triad";
   	    int timeout = 0x2BF20;

	    // Colors 0 to 2 and blink rates 0 to 4 map to command words, with blink 3 giving 5 and
	    // blink 4 giving 15; other values leave the word empty. 0x2BF20 is 180000 ms.
	    switch (color) {
	      case 0: colorCom = "yellow"; break;
	      case 1: colorCom = "blue"; break;
	      case 2: colorCom = "blue yellow"; break;
	    }

	    switch (blinkRate) {
	      case 0: blinkRateCom = "0"; break;
	      case 1: blinkRateCom = "1"; break;
	      case 2: blinkRateCom = "2"; break;
	      case 3: blinkRateCom = "5"; break;
	      case 4: blinkRateCom = "15"; break;
	    }

	    systemLedCommand = "led " + style + " " + colorCom + " " + blinkRateCom;

	    trackerCommand(systemLedCommand, timeout);
  	}

  	private void checkIfConnectingToTrackerTypeSpecified() throws TrackerException {
	    // A failed read of this tag is taken to mean the connected tracker is not the expected
	    // type, which fails the connect.
	    DataTag[] dataTag = {new DataTagDouble("case_temperature.16.reading.value")};

	    try {
	      readOneTimeData(dataTag);
	    } catch (TrackerException ex) {
	      throw new ConnectFailedException(Tracker.res.getString("Tracker_Type_And_Tracker_Connected_Not_Same"));
	    }
  }

  @Override
  public void startVideo(VideoCfg cfg) throws TrackerException {
    localStartVideo(cfg, true);
  }
  
  /**
   * Set by localStartVideo and cleared by localStopVideo together with videoInProgress, which
   * beginVideoTransfer and readVideoData check.
   */
  boolean generalVideoFlag = false;
  boolean videoInProgress = false;
  private synchronized void localStartVideo(VideoCfg cfg, boolean generalVideoFlag) throws TrackerException {
    // Same busy rules as other commands. The configuration is uploaded only when it has changed,
    // then a TCP server socket is opened for the tracker to connect to, and reply 222 is required.
    readyForCommand();
    checkAndSendVideoCFG(cfg, ftpClient, "\\data\\video.arg");
	int returnResponse = beginVideoTransfer(ftpClient);		
	if (returnResponse != 222) {
		throw TrackerVector.exceptionFromResponse(ftpClient, returnResponse);
	}
	this.generalVideoFlag = generalVideoFlag;
	videoInProgress = true;
  }
  
	private void readyForVideoCommand() throws InterfaceBusyException,
																											NotConnectedException {
		if (!isConnected()) throw new NotConnectedException();
		if (cmdInProgress ) throw new InterfaceBusyException(Tracker.res.getString("Command_In_Progress"));
		if (videoInProgress ) throw new InterfaceBusyException(Tracker.res.getString("Video_In_Progress"));
	}
    private void sendVideoCfg(Ftp ftpClient, VideoCfg videoCfg, String videoFileName) throws TrackerException
    {
        TrackerException trackerExc = null;
        try
        {
            int respCode = ftpClient.sendStart(videoFileName);
            if (Ftp.OPENING_DATA_CONNECTION != respCode)
                throw exceptionFromResponse(ftpClient, respCode);
        }
        catch (FtpException ftpExc)
        {
            throw convertFtpExc(ftpExc);
        }
        try
        {
            try
            {
                // Four key=value lines for frame rate, width, height and camera.
                ftpClient.sendLine("frmrate=" + videoCfg.getFrameRate());                
                ftpClient.sendLine("imgwdth=" + videoCfg.getImageWidth());                
                ftpClient.sendLine("imght=" + videoCfg.getImageHeight());                
                ftpClient.sendLine("camera=" + videoCfg.getCameraInUse());                
            }
            catch (FtpException ftpExc)
            {
                trackerExc = convertFtpExc(ftpExc);
            }
        }
        finally
        {
            try
            {
                int rspCode = ftpClient.sendEnd(10*1000);
                if (Ftp.DATA_PORT_CLOSED != rspCode)
                {
                    if (null == trackerExc)
                    {
                        trackerExc = exceptionFromResponse(ftpClient, rspCode);
                    }
                }
            }
            catch (FtpException ftpExc)
            {
                if (null == trackerExc)
                {
                    trackerExc = convertFtpExc(ftpExc);
                }
            }
        }
        if (null != trackerExc)
            throw trackerExc;
    }

    private int receiveVideoData2(Ftp ftpClient) throws TrackerException
    {
        try
        {
            dgSocket = new DatagramSocket();
            dgSocket.setSoTimeout(5000);
            int rspCode;
            byte[] ip = ftpClient.getIPAddress().getAddress();
            int portNum = dgSocket.getLocalPort();
            int[] ipInt = new int[4];
            for(int i=0;i<4;i++) {
                ipInt[i] = (int)(ip[i]);
                if(ipInt[i] < 0)
                    ipInt[i] += 256;
            }
			
            rspCode = ftpClient.command("video "+ipInt[0]+","+ipInt[1]+","+ipInt[2]+","+ipInt[3]+","+portNum/256+","+portNum%256, 10000);
            return rspCode;
        }
        catch (SocketException gse) 
        {
            if (dgSocket != null)
                dgSocket.close();
            throw new CommunicationException(Tracker.res.getString("Video_Data_Exception"));
        }
        catch (FtpException ftpEx)
        {
            throw convertFtpExc(ftpEx);
        }
    }

    /**
     * Last video configuration uploaded; null forces an upload on the next start.
     */
    private VideoCfg oldVideoCfg = null;

    /**
     * The configuration is sent the first time (oldVideoCfg null) and then only when it differs
     * from the last one recorded.
     */
    private void checkAndSendVideoCFG(VideoCfg videoCfg, Ftp ftpClient, String videoFileName) throws TrackerException
    {
        // Compared with VideoCfg.equals; the snapshot is refreshed after every call.
        if (null == oldVideoCfg || false == oldVideoCfg.equals(videoCfg))
            sendVideoCfg(ftpClient, videoCfg, videoFileName);

        oldVideoCfg = new VideoCfg(videoCfg.getFrameRate(), videoCfg.getImageWidth(), videoCfg.getImageHeight(), videoCfg.getCameraInUse());    
    }

    @Override
    public synchronized void stopVideo() throws TrackerException
    {

        localStopVideo(true);
    }

    
    private void cleanupVideoSockets() throws TrackerException
    {
        try
        {
            // Closes the socket, the server socket and the streams, then forgets them so the next
            // readVideoData opens the input again.
            if (videoSocket != null)
                videoSocket.close();
            if (videoServerSocket != null)
                videoServerSocket.close();
            if (videoRawInput != null)
                videoRawInput.close();
            if (videoInputStream != null)
                videoInputStream.close();
            videoSocket = null;
            videoServerSocket = null;
            videoRawInput = null;
            videoInputStream = null;
        }
        catch (IOException e)
        {
            throw new TrackerException(Tracker.res.getString("Failed_To_Close_Video_Sockets"));
        }
    }
    
    private synchronized void localStopVideo(boolean bSetVideoOff) throws TrackerException
    {
        if (false == isConnected())
            throw new NotConnectedException();


        // Does nothing unless video is running; if the stop command fails, the flags and sockets
        // stay as they were.
        if (true == videoInProgress)
        {
            try
            {
                ftpClient.command("video", 10*1000);
                videoInProgress = false;
                generalVideoFlag = false;

                cleanupVideoSockets();
            }
            catch (FtpException ftpExc)
            {
                throw convertFtpExc(ftpExc);
            }
        } // End if (true == videoInProgress)
    }
    
    private ServerSocket videoServerSocket;
    private Socket videoSocket;
    /**
     * Listens on an ephemeral port with a backlog of 1, sends video with this host's address and
     * port, then waits up to 10 s for the tracker to connect. Any failure becomes a
     * TrackerException carrying the cause's message.
     */
    private int beginVideoTransfer(Ftp theFtpClient) throws TrackerException
    {
        int rspCode = 0;
        if (null == videoSocket && false == videoInProgress)
        {
            try
            {
                videoServerSocket = new ServerSocket(0,1);
                byte[] videoHost = theFtpClient.getIPAddress().getAddress();
                int[] newBytes = new int[4];
                for(int i=0;i<4;i++) {
                    newBytes[i] = (int)(videoHost[i]);
                    if(newBytes[i] < 0)
                        newBytes[i] += 256;
                }
                int localSocket = videoServerSocket.getLocalPort();
                rspCode = theFtpClient.command("video "+newBytes[0]+","+newBytes[1]+","+newBytes[2]+","+newBytes[3]+","+localSocket/256+","+localSocket%256, 10000);
                try
                {
                    videoServerSocket.setSoTimeout(10*1000);
                    videoSocket = videoServerSocket.accept();
                    // A 64 KiB receive buffer for the video stream.
                    videoSocket.setReceiveBufferSize(65536);
                }
                catch (java.io.IOException ioe)
                {
                    throw new TrackerException(Tracker.res.getString("Video_Problem"));
                }
            }
            catch(Exception ex) {
                PrintException.print(ex);
                throw new TrackerException(ex.getMessage());
            }
        }
        else
        {
            throw new InterfaceBusyException(Tracker.res.getString("Video_Transmission_In_Progress"));
        }
        return rspCode;
    }
    
    private InputStream videoRawInput;
    private DataInputStream videoInputStream;

    @Override
    public VideoData[] readVideoData() throws TrackerException
    {

        VideoData videoData = null;
        long bytesFree = 0;
        VideoData[] video = null;
        int response = 0;
        
        // Returns null when no video is running.
        if (false == videoInProgress)
            return video;
        else try
        {

            // The input stream is opened on the first read after the socket was accepted.
            if (null == videoRawInput && null == videoInputStream)
            {
                videoRawInput = videoSocket.getInputStream();
                videoInputStream = new DataInputStream(videoRawInput);
            }
            
            int nbrRetries = 0;
            // Polls available() up to 100 times at 100 ms intervals, about 10 s, before reporting
            // no data.
            do
            {
                response = videoInputStream.available();
                if (0 < response)
                    break;

                ++nbrRetries;

                try
                {
                    Thread.currentThread().sleep(100);
                } 
                catch (InterruptedException ie) 
                {
                }
            } 
            while (nbrRetries < 100);
            
            if (response <= 0)
                throw new NoDataAvailableException();

            int nVideoType = -1;

            Runtime rtInfo = Runtime.getRuntime();
            long memoryMax = rtInfo.maxMemory();
            long memoryTotal = rtInfo.totalMemory();
            long memoryFree = rtInfo.freeMemory();

            // skip ahead to the magic number that starts a video or target block
            while (true)
            {
                // Skips 4-byte words until one equals one of the fixed marker values; the first
                // marker selects video data, the other two target data.
                String strMagErr = Long.toHexString(new Long(videoInputStream.readInt() & 0xffffffffL));

                if (strMagErr.equalsIgnoreCase("12345678"))
                {
                    nVideoType = VideoData.VIDEO_TYPE;
                    break; // break out of while()
                }
                else if (strMagErr.equalsIgnoreCase("12345679") || strMagErr.equalsIgnoreCase("1234567A"))
                {
                    nVideoType = VideoData.TARGET_TYPE;
                    break; // break out of while()
                }
            }//End while
            Long videoData_ByteLength = new Long(videoInputStream.readInt() & 0xffffffffL);
            Long videoData_TimeStamp = new Long(videoInputStream.readInt() & 0xffffffffL);
            int bytesRead = 0;

            // A block is refused when its length exceeds Integer.MAX_VALUE or the heap still
            // available (maximum minus used); e.g. a 512 MB maximum with 300 MB used allows about
            // 212 MB.
            long memoryAvailable = memoryMax - (memoryTotal - memoryFree);
            if (videoData_ByteLength.longValue() > Integer.MAX_VALUE || videoData_ByteLength.longValue() > memoryAvailable)
                throw new IOException("Video block length out of range: " + videoData_ByteLength);
            
            int vidLen = (int)videoData_ByteLength.longValue();
            ByteBuffer buf = ByteBuffer.allocate(vidLen);
            bytesFree = vidLen - bytesRead;
            byte[] b = buf.array();
            do
            {
                        /*
                        read blocks of data and copies them to the current byte array.
                        Also lets bytesRead accumulate so we know when we can stop.
                        */
                int nRead;
                // Reads at most 1200 bytes at a time until the announced length is reached; end of
                // stream throws EOFException.
                if (bytesFree > 1200) {
                    nRead = videoInputStream.read(b, bytesRead, 1200);
                }
                else {
                    nRead = videoInputStream.read(b, bytesRead, (int)bytesFree);
                }
                if (nRead < 0)
                    throw new EOFException();
                bytesRead += nRead;
                bytesFree = vidLen - bytesRead;
            }
            while (bytesRead < videoData_ByteLength); //keep reading until the whole block has been received.
            Charset cs = Charset.forName("ISO-8859-1");
            // ISO-8859-1 decodes each byte to exactly one char.
            CharBuffer encoded = cs.decode(buf);
            videoData = new VideoData(0, b, encoded.array(), nVideoType, videoData_ByteLength, videoData_TimeStamp);

            buf.clear();
        }
        catch (IOException ioE)
        {
            throw new TrackerException(Tracker.res.getString("Video_IO_Exception"));
        }
        catch (NullPointerException nullExc)
        {
            // A null pointer while video is flagged as running is reported as a missing socket;
            // otherwise video was stopped during the read.
            if (videoInProgress)
            {
                throw new TrackerException(Tracker.res.getString("Video_Socket_Null_Exception"));
            }
            else
            {
                PrintException.print(nullExc);
                throw new TrackerException(Tracker.res.getString("Video_Stopped_No_Video_To_Show"));
            }
        }

        return (new VideoData[]{videoData});
    }

    JarFile getJarFile(String jarName)
    {
        // Finds the first cached jar whose key ends with jarName, ignoring case; null if the cache
        // is empty or nothing matches.
        if (null == jarCache || jarCache.isEmpty())
            return null;

        Object[] keyArr = jarCache.keySet().toArray();
        for (int i = 0; i < keyArr.length; ++i)
        {
            if (((String)keyArr[i]).toLowerCase(Locale.ENGLISH).endsWith(jarName.toLowerCase(Locale.ENGLISH)))
            {
                return (JarFile)jarCache.get(keyArr[i]);
            }
        }

        return null;
    }

    /**
     * Enable or disable gesture recognition on the Vector Tracker.
     * @param bRecognition true to turn gesture recognition on, false turns off.
     */

    @Override
    public void changeGestureState(boolean bRecognition)throws TrackerException
    {
        // Sends gesture_ctrl on or off; trackerCommand raises the 6000 ms timeout to 15000.
        trackerCommand("gesture_ctrl "+(bRecognition?"on":"off"), 6000);
    }
    
    /**
     * Different gesture recognition Modes.
     */
     
    public static class GestureRecognitionMode
    {
        /**
         * Gesture Recognition on the Tracker is ON
         */
        public static final int ON = 1;
        /**
         * Gesture Recognition on the Tracker is OFF
         */
        public static final int OFF = 0;
    }
    /**
     * Queries the Tracker for the current Gesture Recognition status.
     @return true if the gesture recognition is on.
     * @throws TrackerException
     */
     
    @Override
    public boolean gestureRecognitionOn() throws TrackerException
    {
        DataTag[] dTagUIV = new DataTag[]{new DataTagUnsigned32("target_camera.gesture_mode")};
        Object[] values = readOneTimeData(dTagUIV);
        // The UNSIGNED32 value arrives as Long and is compared with ON = 1.
        return ((int)(((long)values[0]))) == GestureRecognitionMode.ON;
    }

    /**
     * Queries the Tracker for the wireless capability.
     * @return true if the tracker is wireless capable.
     * @throws TrackerException
     */

    @Override
    public boolean wirelessCapable() throws TrackerException
    {
        final int bitMask = 1;

        DataTag[] dt = {new DataTagUnsigned32("system.serial_type.value")};
        Object[] values = readOneTimeData(dt);
        // Bit 1 of the serial type marks wireless; video and gestures use bits 4 and 8.
        if((((Long)values[0]).intValue() & bitMask) != 0) return true;
        else return false;
    }

    /**
     * Queries the Tracker for the video capability.
     * @return true if the tracker is video capable.
     * @throws TrackerException
     */

    @Override
    public boolean videoCapable() throws TrackerException
    {
        final int bitMask = 4;

        DataTag[] dt = {new DataTagUnsigned32("system.serial_type.value")};
        Object[] values = readOneTimeData(dt);
        if((((Long)values[0]).intValue() & bitMask) != 0) return true;
        else return false;
    }
    
    /**
     * Queries the Tracker for Gesture capability.
     * @return true if the tracker is Gesture capable.
     * @throws TrackerException
     */

    @Override
    public boolean gesturesCapable() throws TrackerException
    {
        final int bitMask = 8;

        DataTag[] dt = {new DataTagUnsigned32("system.serial_type.value")};
        Object[] values = readOneTimeData(dt);
        if((int)(((Long)values[0]).intValue() & bitMask) != 0) return true;
        else return false;
    }
    
    @Override
    public void searchUsingCamera() throws TrackerException
    {
        // Refused on trackers without the video bit.
        if (!videoCapable())
            throw new TrackerException(Tracker.res.getString("Video_Disabled_Camera_Search_Not_Supported"));

        double avgIco = 0, avgJco = 0;
        long nbrTgts = 0;

        DataTag[] dataTagUIV = {new DataTagDouble("target_camera.diag.center_smr.x.value"), new DataTagDouble("target_camera.diag.center_smr.y.value"), new DataTagUnsigned32("target_camera.diag.tgt_count.registered")};
        int bNbrTries = 0;
        // Up to three reads one second apart, until the camera reports a centre that is neither
        // NaN nor zero and at least one registered target; after three failures there is no target
        // in view.
        for (; bNbrTries < 3; bNbrTries++)
        {
            Object[] values;

            values = readOneTimeData(dataTagUIV);
            avgIco = ((Double)values[0]).doubleValue();
            avgJco = ((Double)values[1]).doubleValue();
            nbrTgts = ((Long)values[2]).longValue();
            if (Double.isNaN(avgIco) || Double.isNaN(avgJco) || avgIco == 0.0 ||
                    avgJco == 0.0 || nbrTgts < 1)
            {
                try {Thread.sleep(1000);}catch(InterruptedException ie){}
            }
            else
                break;
        }
        
        if (bNbrTries == 3)
            throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));

        int timeout=10000;
        log("finding targets @("+avgIco+", "+avgJco+")");

        // Forces a gesture at the camera centre, then waits 2 s and polls for a target ten times,
        // 1000 ms apart, before a final check.
        trackerCommand("force_gesture  "+avgIco+" "+avgJco, timeout);
        
        try{Thread.sleep(2000);}catch(InterruptedException ie){}
        bNbrTries=10;
        for(int i=0;i<bNbrTries;i++)
        {
            if(targetPresent())
                return;
            try{Thread.sleep(timeout/bNbrTries);}catch(InterruptedException ie){}
        }

        if(!targetPresent())
            throw new TrackerException(Tracker.res.getString("Cameras_Failed_To_Find_Target"));

    }

    /**
     * Stricter than initialized(): motor state must be exactly 1, while the PSD and encoder bits
     * are checked the same way.
     */
    private boolean customInitialized() throws TrackerException
    {
        DataTag[] motorCurrentState = new DataTag[4];
        motorCurrentState[0] = new DataTagUnsigned32("servo.motor_state.current");
        motorCurrentState[1] = new DataTagUnsigned16("position_device.psd.raw.a.status");
        motorCurrentState[2] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        motorCurrentState[3] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
        
        Object[] readValue = readOneTimeData(motorCurrentState);
        if(((Long)readValue[0]).longValue() != 1L)
            return false;
        if(0 != (((Integer)readValue[1]).intValue() & 32L))
            return false;
        if(0 != (1L & ((Integer)readValue[2]).intValue()))
            return false;
        if(0 != (32L & ((Integer)readValue[2]).intValue()))
            return false;
        if(0 != (1L & ((Integer)readValue[3]).intValue()))
            return false;
        if(0 != (32L & ((Integer)readValue[3]).intValue()))
            return false;
        return true;
    }
    
    /**
     * Performance values cached by readTrackerPerformanceParameters; the flag becomes true only
     * when all four statuses read back as 0.
     */
    private boolean performanceParametersSetForTracker = false;
    private double admMPEOffset = 0.0;
    private double admMPEScale = 0.0;
    private double transverseMPEOffset = 0.0;
    private double transverseMPEScale = 0.0;

    private void readTrackerPerformanceParameters() throws TrackerException
    {
        // The parameters are read while both ADM values are still 0.0; once either is nonzero the
        // read is skipped, so the status flag from the first read decides every later call.
        if (0.0 == admMPEOffset && 0.0 == admMPEScale)
        {
            Object[] perfParamsObjArr = readOneTimeData(
                    new DataTag[]{
                        new DataTagDouble("system.spec.adm.offset.value"), // index 0
                        new DataTagUnsigned16("system.spec.adm.offset.status"), // index 1
                        new DataTagDouble("system.spec.adm.scale.value"), // index 2
                        new DataTagUnsigned16("system.spec.adm.scale.status"), // index 3
                        new DataTagDouble("system.spec.transverse.offset.value"), // index 4
                        new DataTagUnsigned16("system.spec.transverse.offset.status"), // index 5
                        new DataTagDouble("system.spec.transverse.scale.value"), // index 6
                        new DataTagUnsigned16("system.spec.transverse.scale.status") // index 7
                    }
            );
            if (null != perfParamsObjArr)
            {
                int perfParamObjArrIndex = 0;
                admMPEOffset = ((Double)perfParamsObjArr[perfParamObjArrIndex++]).doubleValue();
                int offsetStatus = ((Integer)perfParamsObjArr[perfParamObjArrIndex++]).intValue();
                admMPEScale = ((Double)perfParamsObjArr[perfParamObjArrIndex++]).doubleValue();
                int scaleStatus = ((Integer)perfParamsObjArr[perfParamObjArrIndex++]).intValue();
                transverseMPEOffset = ((Double)perfParamsObjArr[perfParamObjArrIndex++]).doubleValue();
                int transverseOffsetStatus = ((Integer)perfParamsObjArr[perfParamObjArrIndex++]).intValue();
                transverseMPEScale = ((Double)perfParamsObjArr[perfParamObjArrIndex++]).doubleValue();
                int transverseScaleStatus = ((Integer)perfParamsObjArr[perfParamObjArrIndex++]).intValue();
                // All four statuses must be zero for the parameters to be usable; otherwise the
                // MPE calculations throw InternalTrackerException.
                if (0 == offsetStatus && 0 == scaleStatus && 0 == transverseOffsetStatus && 0 == transverseScaleStatus)
                    performanceParametersSetForTracker = true;
            }

        }
        if (false == performanceParametersSetForTracker)
        {
            throw new InternalTrackerException();
        }
    }

    private double calculateADMMPE(double range) throws TrackerException
    {
        readTrackerPerformanceParameters();
        // Linear model; e.g. offset 0.00001, scale 0.000001 and range 5 give 0.000015.
        double retVal = admMPEOffset + range * admMPEScale;
        return retVal;
    }
    
    private double calculateTransverseMPE(double range) throws TrackerException
    {
        double retVal = 0.0;
        readTrackerPerformanceParameters();
        // Twice the linear transverse model; e.g. offset 0.00001, scale 0.000002 and range 5 give
        // 2 * 0.00002 = 0.00004.
        retVal = 2.0 * (transverseMPEOffset + range * transverseMPEScale);
        return retVal;
    }

    private Class getCompITSuperClass() throws TrackerException
    {
        final String appName = "CompIT";
        // Loads the class for the parent application's record through the jar loader; any failure
        // becomes InternalTrackerException.
        smx.tracker.TrackerVector.AppRec appRec = findAppInfo(appName);
        try
        {
            jarClassLoader.setAppName(appName);
            Class compITClass = jarClassLoader.loadClass(appRec.fullQualifiedName);
            compITClass.getSuperclass();
            return compITClass;
        }
        catch (Exception ex)
        {
            throw new InternalTrackerException();
        }
    }

    @Override
    public boolean isQuickCompensationNoUICapable() throws TrackerException
    {
        try
        {
            // getMethod also finds public methods inherited from superclasses, so the capability
            // is reported when the loaded class or one of its ancestors declares it.
            getCompITSuperClass().getMethod("isQuickCompNoUICapable", null);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    @Override
    public boolean isAACNoUICapable() throws TrackerException
    {
        try
        {
            getCompITSuperClass().getMethod("isAACNoUICapable", null);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private long stabilityTime() throws TrackerException
    {
        long stabTime = -1;
        long initTime = -1;
    
        int rspCode = 0;
        // Needs the interface idle for the file transfer below.
        readyForCommand();

        DataTag[] dtArr = new DataTag[]{new DataTagUnsigned32("system.thermal_init.time.value"),new DataTagUnsigned32("system.smart_warmup.state")};
        int nbrSpins = 0;
        long sws = 0l;
        long tms, ts;
        // Waits up to 20 s, polling once a second, while the thermal init time is 0 and the warmup
        // state is 1.
        do
        {
            Object[] values = readOneTimeData(dtArr);
            tms = ((Long)values[0]).longValue();
            sws = ((Long)values[1]).longValue();
            // wait up to 20 s while the thermal init time is 0 and the smart warmup state is 1
            if (0 != tms || 1 != sws)
                break;
            
            ++nbrSpins;
            try{Thread.sleep(1000);}catch(InterruptedException ie){}        
        }
        while (20 > nbrSpins);

        String fileName = "\\diagnose\\time.dat";
        TrackerException trackerExc = null;
        try
        {
            try
            {
                rspCode = ftpClient.receiveStart(fileName);
                if (Ftp.OPENING_DATA_CONNECTION != rspCode)
                    throw exceptionFromResponse(ftpClient, rspCode);
                // Reads name=value lines and keeps the last value that parses as initTime; a
                // receive timeout ends the file.
                while (true)
                {
                    
                    try
                    {
                        String line = ftpClient.receiveLine();
                        if (null == line)
                            break;
                        else
                        {
                            try
                            {
                                StringTokenizer strtok = new StringTokenizer(line, "=");
                                strtok.nextToken();
                                initTime = Long.parseLong(strtok.nextToken().trim());
                            }
                            catch(NumberFormatException nfe){}
                        }
                        
                    }
                    catch(FtpNoResponseException fnre)
                    {
                        break;
                    }
                
                }
            }
            catch (FtpException fe)
            {
                trackerExc = convertFtpExc(fe);
            }
        }
        finally
        {
            try
            {
                rspCode = ftpClient.receiveEnd();
                if (Ftp.DATA_PORT_CLOSED != rspCode)
                {
                    trackerExc = exceptionFromResponse(ftpClient, rspCode);
                }
            }
            catch (FtpException fe)
            {
                if (null == trackerExc)
                    trackerExc = convertFtpExc(fe);
            }
        }
        if (null != trackerExc)
            throw trackerExc;        
        Object[] values = readOneTimeData(new DataTag[]{new DataTagUnsigned32("system.thermal_init.time.value")});
        ts = ((Long)values[0]).longValue();
        
        // The difference is scaled by 1.024 and rounded; e.g. 1500 - 1000 gives 512, and a zero or
        // negative difference gives 0.
        long stableTimeOffset = ts - initTime;
        if (stableTimeOffset > 0)
            stabTime = Math.round(stableTimeOffset * 1.024);
        else
            stabTime = 0;

        return stabTime;
    }

    /**
     * Directly homes the Vector Tracker.
     * @return true if homing completed; false if a target was required and none was found.
     * @param homeOnTarget if false the Tracker will simply home at a predetermined position, otherwise, it will home the Target.
     * @param bytesUsed if true a target is required at the home position.
     */
    @Override
    public boolean home(boolean homeOnTarget, boolean bytesUsed)throws TrackerException 
    { 
        boolean oldVersion = false;
        DataTag[] dt = {new DataTagUnsigned32("system.version.mcu_firmware.num.value")};
        Object[] values = readOneTimeData(dt);
        MCUVersionNumber = ((Long)values[0]).longValue();    
        int[] brkDownVer = convertToVersionNumber(MCUVersionNumber);
        if (brkDownVer[0] == 1)
        {
            if (brkDownVer[1] < 1)
            {
                oldVersion = true;
            }
            else if (brkDownVer[1] == 1)
            {
                if (brkDownVer[2] <= 6)
                    oldVersion = true;
            }
        }
        
        // Older firmware: home, then, when a target is required, report whether the target
        // location is valid.
        if (oldVersion)
        {
            home (homeOnTarget);
            if (bytesUsed)
                return targetLocationValid();
            else
                return true;
        }
        else
        {
            try
            {
                // Newer firmware handles the target requirement itself and signals a missing
                // target with NoTargetException, which becomes false.
                trackerCommand("home"+(homeOnTarget?" b":"")+(bytesUsed?" target_required":""),120000);
            }
            catch(NoTargetException nte)
            {
                return false;
            }
            
            return true;
        }
    }
    
    @Override
    public int smartWarmupWaitState() throws TrackerException
    {
        // The remaining stability time is classified only while smart warmup is in progress;
        // otherwise the result is 0.
        if (!readyToInitialize(false))
        {
            long tms = stabilityTime();
            // For example 3000 s gives 1, 1500 s gives 2, 600 s gives 3 and 100 s gives 4.
            if (tms > EXTENDED_THERMAL_TIME)
            {
                return 1;
            }
            else if ( tms > LONG_THERMAL_TIME && tms <= EXTENDED_THERMAL_TIME)
            {
                return 2;
            }
            else if ( tms > QUICK_THERMAL_TIME && tms <= LONG_THERMAL_TIME)
            {
                return 3;
            }
            else if ( tms > DONE_THERMAL_TIME && tms <= QUICK_THERMAL_TIME)
            {
                return 4;
            }
            else 
            {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }

    boolean printed_once = false;

	@Override
	public int applicationPercentComplete(String applicationName)
		throws TrackerException
	{
		// Requires a running app.
		AppRec appRec = findAppInfo(applicationName);
		if(null == appRec || appRec.app == null)
		{
			Tracker.formatter.applyPattern("App_Not_Running");
			throw new TrackerException(Tracker.formatter.format(new Object[]{applicationName}));
		}

		if(false == printed_once)
		{
			printed_once = true;
			for(int i=0; i<maintainApp.size(); ++i)
			{
				AppRec ar = (AppRec)maintainApp.get(i);
			}
		}

		return appRec.app.applicationPercentComplete();
	}

	@Override
	public void resetCameras() throws TrackerException
	{
		if (false == videoCapable())
			throw new TrackerException(Tracker.res.getString("Video_Disabled_Reset_Camera_Not_Supported"));

	   	// Sent through executeTrackerCommand, so the 18000 ms timeout is kept as is.
	   	executeTrackerCommand("set_camera_mode reset", 18000);

		final int CAMERAS_RESET_TIME_OUT_SECONDS = 21;
		Object[] outData = null;
		// delay while the cameras reset
		for(int i=0; i<CAMERAS_RESET_TIME_OUT_SECONDS; ++i)
		{
			try
			{
				// Polls once a second for up to 21 s and stops as soon as the cameras report ready
				// (1); a value still at 0 afterwards is a failure.
				Thread.sleep(1000);
			}
			catch (InterruptedException interruptedexception) { }

			// try to get data each time - so we know when reset done
			outData = readOneTimeData(
				new DataTag[] {
				new DataTagUnsigned32("target_camera.diag.system_ready")
			});
			if(((Long)outData[0]).longValue() == 1)
				break; // exit as soon as the cameras are initialized
		}

		if(((Long)outData[0]).longValue() == 0)
			throw new TrackerException(Tracker.res.getString("Failed_To_Reset_Cameras"));
	}

	private void runSpiralSearch(double _azimuth, double _adm,int _timeOut)
		throws TrackerException
	{
		// A positive second value is added to the fr command, as in search(radius, azimuth,
		// timeout). Search errors are swallowed, so the caller judges success by reading the
		// target state.
		try
		{
			if(_adm > 0)
			{
				log("\t SPIRAL with ADM");
				search(_azimuth, _adm, _timeOut);
			}
			else
			{
				log("\t SPIRAL");
				search(_azimuth, _timeOut);
			}
		}
		catch(TrackerException x)
	    {
	 	}
	}

	/**
	 * Returns the first of the requested samples, or null if the read fails.
	 */
	MeasureData extractFactoryBkndDataFromTracker(int numberOfSamplesDesired)
	{
		MeasureData facData[] = null;
		try
		{
		    facData = readFactoryBkndMeasureData(numberOfSamplesDesired);
		}
		catch(TrackerException x)
		{
			return null;
		}

		if(null == facData)
		{
			return null;
		}
		return facData[0];
	}

	/**
	 * The PSD intensity is read as a fraction and multiplied by 100 before it is compared with
	 * this percentage.
	 */
	final double MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET = 0.1; // PSD % value, greater than which we know that for sure we are on the target
	final double COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN =  0.007;
	final double COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE =  0.007;

	// tiData may be handed in by the caller; it is read from the tracker when null
	int checkAndRunSpiralSearch(Object[] tiData, DataTag[] tagsTargetInfo, int spiralTimeOut, double distanceForSpiraling)
		throws TrackerException
	{
		// Returns -1 when neither PSD nor distance allows a spiral, 0 when the target state
		// afterwards is 2, and 1 otherwise; the tiData indices follow the 17-tag list in
		// comboSearchInternal.
		if(null == tiData)
			tiData = readOneTimeData(tagsTargetInfo);

		logComboSearch("carss");
		logComboSearch(tiData);

	    double psdPercent = ((Double)tiData[5]).doubleValue() * 100.0;
	    double cen_x = ((Double)tiData[0]).doubleValue();
	    double cen_y = ((Double)tiData[1]).doubleValue();
	    double tNx = ((Double)tiData[9]).doubleValue();
	    double tNy = ((Double)tiData[10]).doubleValue();

	    double admReading = ((Double)tiData[3]).doubleValue(); // adm reading
		int admStatus = ((Integer)tiData[4]).intValue(); // adm Status

		// ADM status bit 1 marks the reading as unusable; a positive known distance is then used
		// in its place.
		boolean admViable = (1 == (admStatus& 1)) ? false : true;

		if(!admViable && distanceForSpiraling > 0) // if adm is bad, but distance to target is known
		{
			admReading = distanceForSpiraling;
			admViable = true; // we can now spiral properly
		}

		log("adm = ("+admReading+", "+admStatus+"), psd% = "+psdPercent+", while camera coords are ("+cen_x+", "+cen_y+") - @ ("+tNx+", "+tNy+")");

	    // For example an intensity of 0.0005 is 0.05 %, below the 0.1 threshold.
	    boolean psdOK = psdPercent > MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET;

		// spiral if distance to target was known, and/or if psd is ok
	    if(!psdOK && !admViable)
			return -1; // don't do any spiral search

		double searchRadius = COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN;
		log("INITIATE SPIRAL SEARCH");
		if(admViable)
		{
			// use the new distance value if known (even if adm itself is bad)
			searchRadius = COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE;
			runSpiralSearch(searchRadius, admReading, spiralTimeOut);
		}
		else
			runSpiralSearch(searchRadius, -1, spiralTimeOut); // distance won't matter, so use any value

		// Read again after the spiral to get the new target state and encoder angles.
		tiData = readOneTimeData(tagsTargetInfo); // read the target info again
	    psdPercent = ((Double)tiData[5]).doubleValue() * 100.0;
	    int targetState = ((Long)tiData[8]).intValue(); // latest target state
	    double spiralCenterX = ((Double)tiData[9]).doubleValue();
	    double spiralCenterY = ((Double)tiData[10]).doubleValue();

		log("\t AFTER SPIRAL, psd% = "+psdPercent+", and target state = "+targetState+" @ ("+spiralCenterX+", "+spiralCenterY+")");

		logComboSearch("as-");
		logComboSearch(tiData);

		if(2 == targetState) // 2 means the target was found
		{
			// search succeeded!
			log("\t\t SPIRAL Search FOUND IT!!!");
			return 0;
		}

		// spiral found nothing ....
		return 1;
	}

	/**
	 * Overall limit in ms for the camera wait loop and for the spiral search timeout.
	 */
	private final int COMBO_SPIRAL_SEARCH_TIME_OUT = 10000;

	/**
	 * TIGHT_TOLERANCE is applied to the encoder angles after a spiral find.
	 */
	final double TIGHT_TOLERANCE = 0.005;
	final double WIDE_TOLERANCE = 0.02; // 1.2 deg

	final int FAR_FROM_CENTER_X_PIXEL = 400;
	final int FAR_FROM_CENTER_Y_PIXEL = 250;

	final double TOO_FAR_FROM_SEARCH_LOCATION_FOR_SPIRAL = 0.003; // 0.17 deg

	PrintWriter combo_search_log_writer = null;

	int combo_writer_step = 1;

	static boolean showed_once = false;

	/**
	 * Opens the debug log in append mode and shows its path in a dialog once per JVM through the
	 * static flag; failures are shown in a dialog.
	 */
	private void createComboDebugWriter()
	{
		try
		{
			String autoRunLogFileName = getLogFileEnvPath("ComboSearch" + "Log.txt");
			if(false == showed_once)
			{
	   			JOptionPane.showMessageDialog(null, autoRunLogFileName, "Debug File Location", JOptionPane.ERROR_MESSAGE);
				showed_once = true;
			}
			combo_search_log_writer = new PrintWriter(new FileWriter(autoRunLogFileName, true), false); // true - append
			log(combo_search_log_writer, "");
			log(combo_search_log_writer, "Combo Search debug info:");
		}
		catch (Exception x)
		{
			JOptionPane.showMessageDialog(null, x, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void closeComboDebugWriter()
	{
		if (null != combo_search_log_writer)
		{
			combo_search_log_writer.flush();
			combo_search_log_writer.close();
			combo_search_log_writer = null;
		}
	}

	private void logComboSearch(String s)
	{
		log(combo_search_log_writer, s);
	}

	private void logComboSearch(Object tiData[])
	{
		// Writes entries 0 to 15 separated by commas; the casts must match the tag types at those
		// indices.
		StringBuffer sb = new StringBuffer(256);
		sb.append(((Double)tiData[0]).doubleValue());
		sb.append(',');
		sb.append(((Double)tiData[1]).doubleValue());
		sb.append(',');
		sb.append(((Long)tiData[2]).intValue());
		sb.append(',');
		sb.append(((Double)tiData[3]).doubleValue());
		sb.append(',');
		sb.append(((Integer)tiData[4]).intValue());
		sb.append(',');

		double psdPercent = ((Double)tiData[5]).doubleValue();
		sb.append(psdPercent);
		sb.append(',');

		sb.append(((Double)tiData[6]).doubleValue()); // tracking center x
		sb.append(',');
		sb.append(((Double)tiData[7]).doubleValue()); // tracking center y
		sb.append(',');

		sb.append(((Long)tiData[8]).intValue());
		sb.append(',');
		sb.append(((Double)tiData[9]).doubleValue());
		sb.append(',');
		sb.append(((Double)tiData[10]).doubleValue());
		sb.append(',');

		sb.append(((Long)tiData[11]).intValue());
		sb.append(',');

		sb.append(((Long)tiData[12]).intValue());
		sb.append(',');
		sb.append(((Long)tiData[13]).intValue());
		sb.append(',');
		sb.append(((Long)tiData[14]).intValue());
		sb.append(',');
		sb.append(((Long)tiData[15]).intValue());
		sb.append(',');

		log(combo_search_log_writer, sb.toString());
	}


	/**
	 * Camera states at or above this value mean the cameras are searching.
	 */
	private final int CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET = 4;
	/**
	 * Polls camera and target state. If the camera state stays below 4 for 2 s, the search is
	 * taken as not started; once it reaches 4 or more, polling continues until it drops below 4 or
	 * 10 s have passed. Returns the last target state, 2 meaning found.
	 */
	private int waitTillCamerasAreDoneSearching()
		throws TrackerException
	{
		DataTag[] tagsFore = new DataTag[] {
			new DataTagUnsigned32("target_camera.diag.camera_state"), // diagnostics camera state
			new DataTagUnsigned32("target.state") };

		boolean cameraStateChanged = false;
		long minTime2WaitForMaintain = 2000; // time to wait for the camera state to change
		long startTime = System.currentTimeMillis();
		long totalElapsedTime = System.currentTimeMillis() - startTime;
		int targetState = -1;
		while(totalElapsedTime < COMBO_SPIRAL_SEARCH_TIME_OUT) // max time out period
		{
			totalElapsedTime = (long) (System.currentTimeMillis() - startTime);
			Object[] data = readOneTimeData(tagsFore);
			targetState = ((Long)(data[1])).intValue();
			int cameraState = ((Long)(data[0])).intValue();

			log("CAM state: "+cameraState);
			if(!cameraStateChanged && cameraState<CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}

			 	if(totalElapsedTime < minTime2WaitForMaintain)
					continue; // wait until desired min waiting time occurs

				log("Camera Search state didn't change till min time out");
				break; // cam search hasn't started, and min time has elapsed
			}

			// camera search has started ....
			cameraStateChanged = true;

			// keep waiting while the cameras are still looking for the target
			if(cameraState<CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET)
				break;
		}
		log("\n\t\t\t\t\ttotal time waiting for camera hunt: "+totalElapsedTime+", and the target state value = "+targetState);

		return targetState;
	}

	private int searchUsingCamera2(double _center_x, double _center_y)
		throws TrackerException
	{
		log("\n\n\t\tForce Gesture to ("+_center_x+", "+_center_y+")\n\n");
		final int CAMERA_TIME_OUT_SHORTNEEDED_DUE_TO_TRACKER_BUG = 10000;
		int camera_search_passed = -1;
		String command = "force_gesture  " + _center_x + " " + _center_y;
		// Points the cameras at the given pixel coordinates, then waits for them to finish;
		// returns the final target state.
		trackerCommand(command, CAMERA_TIME_OUT_SHORTNEEDED_DUE_TO_TRACKER_BUG);
		return waitTillCamerasAreDoneSearching();
	}

	final double azFactor = 0.0003665;
	final double zeFactor = -0.0003665;

	// input is in radians
	private double convertXPixelToAzAngle(double _center_x, double _thetaAZ, double _thetaZE, double _xPixelPostion, double di_scale_factor) // calculate the azimuth nominal that would align the given x pixel coordinate
		throws TrackerException
	{
		// The pixel offset times the scale, divided by sin(zenith), gives the azimuth change; e.g.
		// offset 100, scale 0.0001 and zenith π/2 add 0.01 rad.
		double azTolerance = (_xPixelPostion - _center_x) * di_scale_factor / Math.sin(_thetaZE);

		return _thetaAZ + azTolerance;
	}

	// input is in radians
	private double convertYPixelToZeAngle(double _center_y, double _thetaZE, double _yPixelPostion, double di_scale_factor) // calculate the zenith nominal that would align the given y pixel coordinate
			throws TrackerException
	{
		// Zenith changes by -scale times the pixel offset; e.g. offset 100 and scale 0.0001
		// subtract 0.01 rad.
		double zeTolerance = -di_scale_factor * (_yPixelPostion - _center_y);

		return _thetaZE + zeTolerance;
	}

	// see if the found target is within the given tolerances of the nominal angles,
	// otherwise move back to the nominal location
	private boolean checkIfCameraSearchFoundTargetCloseToNominal(DataTag[] tagsTargetInfo, double aznominal, double zenominal, double azTol, double zeTol)
			throws TrackerException
	{
		log("Checking...with tols ("+azTol+", "+zeTol+")");
		// Entries 9 and 10 are the encoder azimuth and zenith after the search; beyond either
		// tolerance the tracker moves back to the nominal angles and false is returned.
		Object[] post_search_data = readOneTimeData(tagsTargetInfo);
		double target_tNx = ((Double)post_search_data[9]).doubleValue();
		double target_tNy = ((Double)post_search_data[10]).doubleValue();

		log("Delta from Nominal : ("+Math.abs(target_tNx-aznominal)+", "+Math.abs(target_tNy-zenominal)+")");
		if(Math.abs(target_tNx-aznominal) > azTol || Math.abs(target_tNy-zenominal) > zeTol)
		{
			log("Moving back to NOMINAL location");
   			executeTrackerCommand("moveaxis "+aznominal+" "+zenominal+" a", 15000);
			return false;
		}
		return true;
	}

	final double TIGHT_TOLERANCE_2_AZ = 0.006; // 0.35 deg
	final double WIDE_TOLERANCE_2_AZ = 0.01; // 0.6 deg
	final double TIGHT_TOLERANCE_2 = 0.0035; // 0.2 deg
	final double WIDE_TOLERANCE_2 = 0.007; // 0.4 deg

	final int FAR_FROM_CENTER_X_PIXEL_2 = 300;
	final int FAR_FROM_CENTER_Y_PIXEL_2 = 100;

	public void comboSearch(double azimuth, double zenith, boolean allowSpiral)
		throws TrackerException
	{
		comboSearchInternal(-1, -1, -1, azimuth, zenith, allowSpiral);
	}

	public void comboSearch(double azimuth, double zenith, double slantDistanceKnownBefore, boolean allowSpiral)
		throws TrackerException
	{
		double az = -1;
		double ze = -1;
		this.comboSearch(azimuth, zenith, slantDistanceKnownBefore, az, ze, allowSpiral);
	}

	@Override
	public void comboSearch(double azimuth, double zenith, double slantDistanceKnownBefore, double tolerance_x, double tolerance_y, boolean allowSpiral)
		throws TrackerException
	{
		// Moves absolutely to the given position first when any of the three values is positive.
		if(azimuth>0 || zenith>0 || slantDistanceKnownBefore>0)
			this.move(azimuth, zenith, slantDistanceKnownBefore, false);

		comboSearchInternal(-1, -1, slantDistanceKnownBefore, tolerance_x, tolerance_y, allowSpiral);
	}

	@Override
	public void comboSearchInternal(double _azimuth0, double _zenith0, double slantDistance)
		throws TrackerException
	{
		comboSearchInternal(_azimuth0, _zenith0, slantDistance, -1, -1, true);
	}

	/**
	 * Runs up to two camera searches and then an optional spiral search, with debug mode on for
	 * the duration and turned off in finally. Success returns normally; every failing path ends in
	 * Camera_Search_Failed_To_Find_Target.
	 */
	private void comboSearchInternal(double _azimuth0, double _zenith0, double slantDistance, double tolerance_x, double tolerance_y, boolean allowSpiral)
		throws TrackerException
	{
 		int DEBUG_MODE_COUNTS = 5000; // debug command time out

		// START DEBUG MODE
		try
		{
 			trackerCommand("debug on", DEBUG_MODE_COUNTS);
		}
		catch(TrackerException x)
		{
			// debug mode is optional
		}

		try
		{
			// Indices used below: 0 and 1 camera centre, 2 registered count, 3 and 4 ADM value and
			// status, 5 PSD intensity, 6 and 7 tracking centre, 8 target state, 9 and 10 encoder
			// angles, 16 scale factor.
			DataTag[] tagsInfo = new DataTag[]
			{
				new DataTagDouble("target_camera.diag.center_smr.x.value"), // diagnostics found center x
				new DataTagDouble("target_camera.diag.center_smr.y.value"), // diagnostics found center y
			    new DataTagUnsigned32("target_camera.diag.tgt_count.registered"), // registered target count
				new DataTagDouble("position_device.adm.reading.value"), // adm reading
			    new DataTagUnsigned16("position_device.adm.reading.status"), // adm status
			    new DataTagDouble("position_device.psd.reading.intensity.value"), // psd reading
			    new DataTagDouble("target_camera.compensation.tracking_center_x.value"), // tracking center x
			    new DataTagDouble("target_camera.compensation.tracking_center_y.value"), // tracking center y
			    new DataTagUnsigned32("target.state"), // target state
			    new DataTagDouble("position_device.azimuth_encoder.reading.value"), // azimuth angle
			    new DataTagDouble("position_device.zenith_encoder.reading.value"), // zenith angle
			    new DataTagUnsigned32("target_camera.diag.camera_state"),
			    new DataTagUnsigned32("target_camera.diag.pixel_avg.left"),
			    new DataTagUnsigned32("target_camera.diag.pixel_avg.right"),
			    new DataTagUnsigned32("target_camera.diag.tgt_count.left"),
			    new DataTagUnsigned32("target_camera.diag.tgt_count.right"),
			    new DataTagDouble("target_camera.compensation.scale_factor.value") // scale factor for correcting coords
			};

			Object []initialData = null;
			try
			{
				// get azimuth and zenith angles, and azimuth nominal and zenith nominal readings
			    initialData = getCameraSearchData(tagsInfo, true);
			}
			catch(TrackerException x)
			{
				// Falls back to a single plain read when no valid camera data arrives in time.
				initialData = readOneTimeData(tagsInfo);
			}

		    double cameraCenterX = ((Double)initialData[0]).doubleValue();
		    double cameraCenterY = ((Double)initialData[1]).doubleValue();
			boolean view_center_coords_used = false;
			// Without explicit coordinates the tracking centre pixels are used, and the nominal is
			// where the tracker already points.
			if(_azimuth0 <0 && _zenith0 <0)
			{
				// use the tracking center when no coords are given
				_azimuth0 = ((Double)initialData[6]).doubleValue();
				_zenith0 = ((Double)initialData[7]).doubleValue();

				view_center_coords_used = true;
			}

			log("View Center coords ("+_azimuth0+", "+_zenith0+"), while closest target coords are ("+cameraCenterX+", "+cameraCenterY+")\n");

			// Both nominals convert a pixel position to angles using the current encoder angles,
			// the tracking centre and the scale factor.
			double calculated_view_center_azimuth_nominal = convertXPixelToAzAngle(		_azimuth0,		((Double)initialData[9]).doubleValue(),	((Double)initialData[10]).doubleValue(), ((Double)initialData[6]).doubleValue(),	((Double)initialData[16]).doubleValue());
			double calculated_view_center_zenith_nominal = convertYPixelToZeAngle(		_zenith0,		((Double)initialData[10]).doubleValue(),				((Double)initialData[7]).doubleValue(),	((Double)initialData[16]).doubleValue()		);

			double expected_azimuth_nominal = convertXPixelToAzAngle(		cameraCenterX,		((Double)initialData[9]).doubleValue(),	((Double)initialData[10]).doubleValue(), ((Double)initialData[6]).doubleValue(),	((Double)initialData[16]).doubleValue());
			double expected_zenith_nominal = convertYPixelToZeAngle(		cameraCenterY,		((Double)initialData[10]).doubleValue(),				((Double)initialData[7]).doubleValue(),	((Double)initialData[16]).doubleValue()		);

			if(view_center_coords_used) // the view center is where the tracker points now
			{
				calculated_view_center_azimuth_nominal = ((Double)initialData[9]).doubleValue();
				calculated_view_center_zenith_nominal = ((Double)initialData[10]).doubleValue();
			}

			double az_dif = Math.abs(calculated_view_center_azimuth_nominal - expected_azimuth_nominal);
			double ze_dif = Math.abs(calculated_view_center_zenith_nominal - expected_zenith_nominal);

			// If the nearest target lies within the tight tolerances of the view centre, the
			// search aims at that target's pixels and uses its nominals instead.
			if(view_center_coords_used && (az_dif < TIGHT_TOLERANCE_2_AZ) && (ze_dif < TIGHT_TOLERANCE_2))
			{
				// the closest target is near the view center, so search at the target coords instead
				_azimuth0 = cameraCenterX;
				_zenith0 = cameraCenterY;

				calculated_view_center_azimuth_nominal = expected_azimuth_nominal;
				calculated_view_center_zenith_nominal = expected_zenith_nominal;

				log("\t Using Target Center coords instead of View center coords because deltas are ("+az_dif+", "+ze_dif+")");
			}

			log("NOMINALS : "+calculated_view_center_azimuth_nominal+" "+calculated_view_center_zenith_nominal+"\t("+expected_azimuth_nominal+", "+expected_zenith_nominal+")\t Delta : ("+(calculated_view_center_azimuth_nominal-expected_azimuth_nominal)+", "+(calculated_view_center_zenith_nominal-expected_zenith_nominal)+")");

			// pixel distance of the search location from the tracking center
			double azDelta = Math.abs(_azimuth0 - ((Double)initialData[6]).doubleValue());
			double zeDelta = Math.abs(_zenith0 - ((Double)initialData[7]).doubleValue());

			// Tight tolerances apply near the tracking centre; beyond 300 pixels in x or 100 in y
			// the wide tolerance times 1.2 is used, e.g. 0.01 * 1.2 = 0.012 for azimuth. Caller
			// tolerances replace both when both are positive.
			double mytol_az = TIGHT_TOLERANCE_2_AZ;
			double mytol_ze = TIGHT_TOLERANCE_2;

			log("\t\t AZ DELTA Pixels = "+azDelta);
			log("\t\t ZE DELTA Pixels = "+zeDelta);

			double met_factor = 1.2; // widens the wide tolerances by 20%

			if(azDelta > FAR_FROM_CENTER_X_PIXEL_2) // based on pixel count
			{
				mytol_az = WIDE_TOLERANCE_2_AZ * met_factor;

				log("\t\t Using WIDE Tolerance for AZ: "+WIDE_TOLERANCE_2_AZ);
			}
			else
			{
				// use the default value for the tolerance
				log("\t\t Using TIGHT Tolerance for AZ: "+TIGHT_TOLERANCE_2_AZ);
			}

			if(zeDelta > FAR_FROM_CENTER_Y_PIXEL_2)
			{
				mytol_ze = WIDE_TOLERANCE_2 * met_factor;

				log("\t\t Using WIDE Tolerance for ZE: "+WIDE_TOLERANCE_2);
			}
			else
			{
				log("\t\t Using TIGHT Tolerance for ZE: "+TIGHT_TOLERANCE_2);
			}

			// use the tolerances that were passed in if any
			if(tolerance_x>0 && tolerance_y>0)
			{
				mytol_az = tolerance_x;
				mytol_ze = tolerance_y;
			}

			// first camera search
			int camera_result = searchUsingCamera2(_azimuth0, _zenith0);

			// Target state 2 after the first search counts as found only if the encoder angles are
			// also within tolerance of the nominal; otherwise the tracker is moved back.
			boolean found_after_first_search_passed = 2==camera_result;

			int last_adm_status = ((Integer)readOneTimeData(tagsInfo)[4]).intValue();

			boolean camera_result_2_before_displacing = false;

			if(found_after_first_search_passed)
				found_after_first_search_passed = checkIfCameraSearchFoundTargetCloseToNominal(tagsInfo, calculated_view_center_azimuth_nominal, calculated_view_center_zenith_nominal, mytol_az, mytol_ze);
			else
				camera_result_2_before_displacing = checkIfCameraSearchFoundTargetCloseToNominal(tagsInfo, calculated_view_center_azimuth_nominal, calculated_view_center_zenith_nominal, mytol_az, mytol_ze);

			if(found_after_first_search_passed)
			{
				log("\n\t\t FIRST New CAM Search found it");
			 	// Without spiral permission, or with a usable ADM reading (status bit 1 clear),
			 	// the first find is accepted.
			 	if(!allowSpiral)
			 		return;
			 	if(0==(last_adm_status&1)) // adm is ok as well
					return;
				log("\t\t PSD is good, but ADM is not, will try SPIRAL");
			}

			boolean skip_second_camera_search_dut_to_found_first_search_passed = false;
			// If the first search ended in state 1 but close to the nominal, the second camera
			// search is skipped.
			if(camera_result_2_before_displacing && 1 == camera_result)
			{
				skip_second_camera_search_dut_to_found_first_search_passed = true;
				log("\n\t\t SKIPPING 2nd CAM search\n");
			}

			double azimuth_nominal = calculated_view_center_azimuth_nominal;
			double zenith_nominal = calculated_view_center_zenith_nominal;

			int camera_gesture_search_passed = 0; // set to 1 when the second camera search throws

			try
	   		{
				if(!skip_second_camera_search_dut_to_found_first_search_passed)
				{
					try
					{
			 			log("\n\t\tZZZZZZZZZZZZZZZZZZZ....\n");
						Thread.sleep(500);
					}
					catch (InterruptedException interruptedexception) { }

					// Fresh camera data after a half-second pause; null means the target is
					// already locked with a good ADM status.
					Object[] secondSearchData = getCameraSearchData(tagsInfo);
					if(null==secondSearchData)
					{
						int last_adm_status2 = ((Integer)readOneTimeData(tagsInfo)[4]).intValue();
						if(!allowSpiral)
					 		return;
						if(0==(last_adm_status2&1))
							return;
						log("\t\t PSD is good, but ADM is not, will try SPIRAL");
					}

					double azimuthCoord = convertXPixelToAzAngle(	((Double)secondSearchData[0]).doubleValue(),		((Double)secondSearchData[9]).doubleValue(),		((Double)secondSearchData[10]).doubleValue(), ((Double)secondSearchData[6]).doubleValue(),	((Double)secondSearchData[16]).doubleValue());
					double zenithCoord = convertYPixelToZeAngle(	((Double)secondSearchData[1]).doubleValue(),		((Double)secondSearchData[10]).doubleValue(),			((Double)secondSearchData[7]).doubleValue(),	((Double)secondSearchData[16]).doubleValue()		);

					log("NOMINALS for 2nd Search: "+azimuthCoord+" "+zenithCoord+""+"(Diff from previous nominals : ("+(azimuth_nominal-azimuthCoord)+" , "+(zenith_nominal-zenithCoord)+"), pixels for center coords are ("+((Double)secondSearchData[0]).doubleValue()+", "+((Double)secondSearchData[1]).doubleValue()+")");

					// take the new nominals only if they are close to the previous ones
					boolean nominals_reassigned = false;
					// New nominals are accepted only when they lie within the current tolerances
					// of the previous ones, and only then does a second camera search run, checked
					// against tight or caller tolerances.
					if(Math.abs(azimuth_nominal-azimuthCoord) <= mytol_az && Math.abs(zenith_nominal-zenithCoord) <= mytol_ze)
					{
						azimuth_nominal = azimuthCoord;
						zenith_nominal = zenithCoord;
						nominals_reassigned = true;
						log("\t\t RE-ASSIGNED the NOMINALS\n");
					}

					if(nominals_reassigned)
					{
						boolean secondSearchFound = 2 == searchUsingCamera2(((Double)secondSearchData[0]).doubleValue(), ((Double)secondSearchData[1]).doubleValue());

						if(nominals_reassigned)
						{
							mytol_az = TIGHT_TOLERANCE_2_AZ;
							mytol_ze = TIGHT_TOLERANCE_2;
						}
						if(tolerance_x>0 && tolerance_y>0)
						{
							mytol_az = tolerance_x;
							mytol_ze = tolerance_y;
						}

						if(secondSearchFound)
							secondSearchFound = checkIfCameraSearchFoundTargetCloseToNominal(tagsInfo, azimuth_nominal, zenith_nominal, mytol_az, mytol_ze);
						else
							checkIfCameraSearchFoundTargetCloseToNominal(tagsInfo, azimuth_nominal, zenith_nominal, mytol_az, mytol_ze);
						if(secondSearchFound)
						{
							int last_adm_status2 = ((Integer)readOneTimeData(tagsInfo)[4]).intValue();
							if(!allowSpiral)
						 		return;
							if(0==(last_adm_status2&1))
								return;
							log("\t\t PSD is good, but ADM is not, will try SPIRAL");
						}
					}
				}
		    }
			catch(TrackerException x)
	   	   	{
	    		// An exception anywhere in the second stage sets this flag, which disables the
	    		// spiral unless a slant distance is known.
	    		camera_gesture_search_passed = 1;
	   	    }

			// The spiral runs when allowed and either the second stage finished without an
			// exception or a slant distance is known.
			if(allowSpiral && (camera_gesture_search_passed == 0 || slantDistance>0))
			{
				int spiral_timeout = COMBO_SPIRAL_SEARCH_TIME_OUT;
				int spiral_result = checkAndRunSpiralSearch(null, tagsInfo, spiral_timeout, slantDistance);
				// A spiral result counts only if the final angles lie within 0.005 of the
				// nominals.
				if(0 == spiral_result)
				{
					log("\n\t\t SPIRAL Search found it");
					if(checkIfCameraSearchFoundTargetCloseToNominal(tagsInfo, azimuth_nominal, zenith_nominal, TIGHT_TOLERANCE, TIGHT_TOLERANCE))
						return; // we are OK!
				}
			}

			throw new TrackerException(Tracker.res.getString("Camera_Search_Failed_To_Find_Target"));
	   	}
		finally
		{
		    // END DEBUG MODE
			try
			{
	 			// Leaves debug mode on every exit path; errors are ignored.
	 			trackerCommand("debug of",   DEBUG_MODE_COUNTS);
			}
			catch(TrackerException x)
			{
			}
		}
	}

	private final int MAX_TIME_TO_WAIT_FOR_CAMERA_DATA_AFTER_A_MOVE = 3500;
	private Object[] getCameraSearchData(DataTag[] tagsInfo)
		throws TrackerException
	{
		return getCameraSearchData(tagsInfo, false);
	}

	/**
	 * Waits 500 ms, then polls for up to 3.5 s; distance and elevation hold entries 0 and 1, count
	 * holds entry 2, and tilt holds the PSD percentage from entry 5.
	 */
	private Object[] getCameraSearchData(DataTag[] mytags, boolean doAlternateCheck)
		throws TrackerException {
		long astart = System.currentTimeMillis();
		double distance = 0;
		double elevation = 0;
		Object[] data = null;
		long target = 0;
		double tilt = 0;
		boolean noTarget = false;
		int flag = 0;
		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
		}
		// poll until a valid target reading arrives or the time limit runs out
		while (System.currentTimeMillis() - astart <= 3500L) {
			noTarget = false;
			long count = 0;
			double x = 0;
			double y = 0;
			double z = 0;
			data = readOneTimeData(mytags);
			distance = ((Double) data[0]).doubleValue();
			elevation = ((Double) data[1]).doubleValue();
			count = ((Long) data[2]).longValue();
			tilt = ((Double) data[5]).doubleValue() * 100;
			int tval = ((Long) data[8]).intValue();
			int maxValue = ((Integer) data[4]).intValue();
			// Without the alternate check, target state 2 with ADM status 0 returns null, meaning
			// the target is already acquired.
			if (false == doAlternateCheck && 2 == tval && 0 == maxValue)
				return null;
			if (!Double.isNaN(distance) && !Double.isNaN(elevation)
				&& 0 != distance && 0 != elevation && count >= 1) {
				break;
			} else {
				noTarget = true;
			}
		}
		// Throws only when there is no data or when the last reading was invalid and the PSD
		// percentage is below 0.05; otherwise the last data read is returned.
		if (null == data || false != noTarget && tilt < 0.05) {
			throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));
		}
		log("Time to get CAM data after a move = "
			+ (System.currentTimeMillis() - astart) + " millis");

		return data;
	}

	public void comboSearch() throws TrackerException {
		comboSearchInternal(-1, -1, -1, -1, -1, true);
	}

	@Override
	public boolean didAACPassSinceInitialization()
		throws TrackerException {
		// Compares the time of the last AngularAccuracy result with the moment of initialization,
		// derived from the tracker's power-on time.
		ApplicationResults results = applicationResults("AngularAccuracy");
		long ltime = results.getTime();
		Date lastRunOn = new Date(ltime * 1000);
		log("Last AAC: " + results.getResult() + ", ran @ : " + results.getTime()
			+ " Date: " + lastRunOn.toString() + " (Details:" + results.getDetails() + ")");
		Object[] data = getTrackerPowerupTime();
		if (null != data) {
			if (!((Boolean) data[0]).booleanValue()) {
				log("Failed to get the tracker start up time. Possible communication issue.");
				throw new TrackerException(Tracker.res
					.getString("Failed_Communication_Issue"));
			} else {
				long secondsSinceStart = ((Long) data[1]).longValue();
				long timeNow = System.currentTimeMillis();
				long timeToInit = -1;
				boolean notInitialized = true;
				// Entries 2 and 3 are the zero-correct time and its status; status 0 means
				// initialized.
				if (data.length > 2) {
					timeToInit = ((Long) data[2]).longValue();
					notInitialized = ((Integer) data[3]).intValue() != 0;
				}
				log("Tracker Powered on since @ " + secondsSinceStart
					+ " seconds, in other words @ "
					+ (new Date(timeNow - (secondsSinceStart * 1000)).toString()));
				if (!notInitialized) {
					log("Tracker initialized @ "
						+ (timeToInit)
						+ " seconds since powered on, in other words @ "
						+ (new Date(timeNow
							- ((secondsSinceStart - timeToInit) * 1000))
							.toString()));
					// Init moment = now - (seconds since power on - init seconds) * 1000; e.g.
					// powered for 3600 s and initialized at 600 s puts it 3000 s ago, and an AAC
					// result at or after that counts if it reads pass.
					if (ltime * 1000 >= timeNow
						- ((secondsSinceStart - timeToInit) * 1000)) {
						if (results.getResult().trim().equalsIgnoreCase(
							"pass")) {
							log("Last AAC since initializing the tracker passed, so OK to use the tracker :) .");
							return true;
						} else {
							log("Last AAC that was run after initializing the tracker failed. Re-run AAC.");
							return false;
						}
					} else {
						log("Tracker accuracy is not checked since initializing the tracker. Run AAC.");
						return false;
					}
				} else {
					log("Tracker is not initialized yet!");
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Uses a separate FTP connection with the factory login, whose password comes from a system
	 * property, so the reads do not disturb the main session.
	 */
	private Object[] getTrackerPowerupTime() throws TrackerException {
		boolean doneRead = false;
		boolean doneDisconnect = false;
		boolean doneConnect = false;
		long currentSecondsSinceStart = -1;
		Object[] tagData = null;
		Ftp ftpConnection = new Ftp();
		try {
			if (ftpConnection != null) {
				ftpConnection.connect(ipAddressToUse, "factory",
					System.getProperty("smx.tracker.factoryPassword", "<factory-password>"));

				DataTag[] timeTags = new DataTag[2];
				timeTags[0] = new DataTagUnsigned32(
					"system.zero_correct.time.value");
				timeTags[1] = new DataTagUnsigned16(
					"system.zero_correct.time.status");

				// readyForCommand is checked on the main connection, so a busy interface ends the
				// lookup.
				readyForCommand();
				tagData = getTagData(ftpConnection, timeTags);

				try {
					// the file holds a "name = seconds" line
					int rt = ftpConnection.receiveStart("\\diagnose\\time.dat");
					try {
						if (Ftp.OPENING_DATA_CONNECTION == rt) {
							// Only the first line of time.dat is read, taken as name=seconds.
							String line = ftpConnection.receiveLine();
							if (line != null) {
								StringTokenizer st = new StringTokenizer(line,
									"=");
								st.nextToken();
								currentSecondsSinceStart = Long
									.parseLong(st.nextToken().trim());
								doneRead = true;
							}
						}
					} finally {
						ftpConnection.receiveEnd();
						doneConnect = true;
					}
				} finally {
					ftpConnection.disconnect();
					doneDisconnect = true;
				}
			}
		} catch (NumberFormatException nfe) {
			log(nfe.toString());
		} catch (FtpException fe) {
			log(fe.toString());
		} catch (TrackerException te) {
			log(te.toString());
		} catch (Exception e) {
			log(e.toString());
		}

		// True only when the time was parsed, the transfer closed and the connection closed;
		// errors are logged and swallowed.
		boolean status = (doneRead && doneConnect && doneDisconnect) ? true
			: false;

		// Null when the zero-correct tags could not be read; otherwise the status, the seconds
		// since power on (-1 if unread) and the two tag values.
		if (null != tagData) {
			return new Object[] {Boolean.valueOf(status),
				Long.valueOf(currentSecondsSinceStart), tagData[0], tagData[1]};
		} else {
			return null;
		}
	}

	@Override
	public boolean isNoUICompCalCapable() throws TrackerException {
		try {
			getCompITSuperClass().getMethod("isNoUICompCalCapable",null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int batteryChargeRemaining(
		int cells) throws TrackerException {
		// Not supported by this interface.
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean autoReconnectCapable() throws TrackerException {
		return false;
	}

	@Override
	public boolean trackerBatteryEventCapable() throws TrackerException {
		return false;
	}

	@Override
	public boolean autoCompCapable() throws TrackerException {
		return false;
	}

	@Override
	public void factoryDisconnect(String szPassword)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public int batteryState(int cell) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void changePowerButtonState(boolean newState)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean powerButtonState() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void reboot() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean isFollowMeCapable() throws TrackerException {
		return false;
	}

	@Override
	public void changeFollowMeState(boolean newState)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean isFollowMeOn() throws TrackerException {
		return false;
	}

	@Override
	public double getFollowMeSearchRadius()
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void changeFollowMeSearchRadius(double lsr)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean sixDofCapable() throws TrackerException {
		return false;
	}

	@Override
	public Probe[] availableProbes() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void addProbe(Probe newProbe) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void removeProbe(Probe probeToDelete)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void modifyProbe(Probe probeToEdit) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void changeProbe(Probe aProbe, boolean applyingProbeCorr)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public Probe probe() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public String probeAdapter() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean probeAdapterConnected() throws TrackerException {
		return false;
	}

	@Override
	public ProbeCompensationData calcProbeCompensationParameters(
		double[] x, double[] y, double[] z, double[] pitch, double[] roll, double[] yaw)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public ProbeCalibrationData calibrateProbeTip(double[] x, double[] y, double[] z,
		double[] pitch, double[] roll, double[] yaw) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public ProbeCalibrationData calibrateISOProbeTip(double[] x, double[] y,
		double[] z) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void updateProbeCompensationParameters(Probe thePro,
		ProbeCompensationData proCompData) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void updateProbeCompensationParameters(Probe thePro, double str,
		double pivot, double over) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean sixDofEnabled() throws TrackerException {
		return false;
	}

	@Override
	public void changeSixDofEnableState(boolean newState)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public int probeBatteryChargeRemaining() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void removeAllProbes() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void removeAllFactoryProbes() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public double getDelayFromPassiveToActiveFollowMe()
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void setDelayFromPassiveToActiveFollowMe(double delayInSeconds)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public int probeBatteryState() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean probeBatteryStateChangeEventSupported()
		throws TrackerException {
		return false;
	}

	@Override
	public boolean wirelessStateChangeSupported() throws TrackerException {
		return false;
	}

	@Override
	public void changeWirelessState(boolean newState)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean wirelessOn() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean isCatEyeTargetCapable() throws TrackerException {
		return false;
	}

	@Override
	public boolean laserOn() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void changeLaserState(boolean val) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public int connectionType() {
		int connectionType = 0;
		if (isConnected()) {
			connectionType = Tracker.getTrkConnectionType();
		}
		return connectionType;
	}

	@Override
	public int runAutomatedComp() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean homeRequired() throws TrackerException {
		return false;
	}

	@Override
	public boolean autoCompRequired() throws TrackerException {
		return false;
	}
}
