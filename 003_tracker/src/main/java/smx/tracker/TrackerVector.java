package smx.tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerVector implements TrackerInterface {

    private String ipAddressToUse = null;  // set in connect() from ip address the user has specified

    private Ftp ftpClient = null;          // if null, then disconnected; if non-null,  then connected
    private LinkedList maintainApp = null;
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
    private boolean cmdInProgress = false;
    private DatagramSocket dgSocket = null;
    private DatagramSocket bkndDgSocket = null;
    private DatagramSocket asyncSocket = null;
    private DatagramSocket factoryBkndDgSocket = null;
    private DatagramPacket packet = null;
    private DatagramPacket bkndPacket = null;
    private DatagramPacket asyncPacket = null;
    private DatagramPacket factoryBkndPacket = null;
    private final int DATAGRAM_SOCKET_TIMEOUT = 5000;
    private byte[] buf = null;
    private byte[] bkndBuf = null;
    private byte[] asyncBuf = null;
    private byte[] factoryBkndBuf = null;
    private BufferedReader asyncInput = null;
    private boolean asyncReadInProgress = false;
    private boolean asyncReadInterrupted = false;
    private int accessLevel = 0;
    private static final int UNSIGNED8 = 1;
    private static final int UNSIGNED16 = 2;
    private static final int UNSIGNED32 = 3;
    private static final int DOUBLE = 4;
    private static final int ACCESS_STANDARD = 0;
    private static final int ACCESS_ADMIN = 1;
    private static final int ACCESS_FACTORY = 2;
    private static final int JAR_FROM_TRACKER = 0;
    private static final int JAR_FROM_LOCAL = 1;
    private DataTag[] pointMeasurementTags = new DataTag[6];
    private boolean measureInProgress = false;
    private boolean bkndMeasureInProgress = false;
    private boolean factoryBkndMeasureInProgress = false;
    private MeasureCfg oldmeasureCfg = null;
    private DataTag[] oldmeasureTags = null;
    private int[] oldmeasureTypeList = null;
    private MeasureCfg oldbkndMeasureCfg = null;
    private DataTag[] oldbkndMeasureTags = null;
    private int[] oldbkndMeasureTypeList = null;
    private MeasureCfg oldfactoryBkndMeasureCfg = null;
    private DataTag[] oldfactoryBkndMeasureTags = null;
    private int[] oldfactoryBkndMeasureTypeList = null;
    private long MCUVersionNumber = 0L;
    private JarClassLoader jarClassLoader = null;
    private Map jarCache = Collections.synchronizedMap(new HashMap(500));
    private boolean factoryConnect = false;
    private boolean factoryDisconnect = false;
    private int NUM_EXT_TEMP_SENSORS = 4;
    ArrayList tmpDownloadedJarsPath = new ArrayList(10);
    Random generator = new Random();
    private String subCompApp = "";
    private static final int[] diagMap = {0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8};
    private static final int[] changeMap = {0, 2, 1, 4, 3};
    private static final int[] statusMap = {0, 1, 2, 21, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 18, 16, 17, 19, 20, 0, 22,
            23, 24};
    private static final int FILE_XFER_BUFFER_SIZE = 1200;
    private static final int TRACKER_SAMPLES_PER_SECOND = 1024;
    private static final int TRACKER_COMMAND_MIN_TIME_OUT = 15000;
    private static final double MAX_AIR_PRESSURE_VALUE = 900.0;
    private static final double MIN_AIR_PRESSURE_VALUE = 225.0;
    private static final double MAX_AIR_TEMP_VALUE = 60.0;
    private static final double MIN_AIR_TEMP_VALUE = -20.0;
    private static final double MAX_HUMIDITY_VALUE = 100.0;
    private static final double MIN_HUMIDITY_VALUE = 0.0;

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

    public static class InputSelect
    {
        public static final int NO_SELECTION        = 0;
        public static final int HARDWARE_INPUT      = 1;
        public static final int MANUAL_INPUT        = 2;

    }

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

    public static class TrackingMode{
        public static final int ON  = 0;
        public static final int OFF = 1;

    }

    public static class FBSightMode{
        public static final int FRONTSIGHT = 0;
        public static final int BACKSIGHT = 1;

    }
    public static class TypeOfTarget{
        public static final int SMR_3_2 = 0;
        public static final int MIRROR  = 1;
        public static final int SMR_1_2 = 2;
        public static final int SMR_7_8 = 3;
        public static final int SMR_USER = 4;
        public static final int SMR_3_2_WINDOWED = 5;
        public static final int SMR_7_8_WINDOWED = 6;
    }

    public static class DistanceMeasureMode{
        public static final int USER_SPECIFIED = 0;
        public static final int IFM_ONLY = 1;
        public static final int IFM_SET_BY_ADM = 2;
        public static final int ADM_ONLY = 3;
    }

    public static class TargetState{
        public static final int NO_TARGET = 0;
        public static final int MARGINAL_TARGET = 1;
        public static final int TARGET_PRESENT = 2;
    }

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

    public static class ApplicationExitCode{
        public static final int CLOSED = 0;
        public static final int CANCELLED = 1;
        public static final int RUNNING = 2;
        public static final int NEVER_RUN = 3;
        public static final int UNSUPPORTED = 4;
    }

    public static class ApplicationResultCode{
        public static final int PASS = 0;
        public static final int FAIL = 1;
        public static final int RECOMMANDATION = 2;
    }

    public static class TrackerCapabilities{
        public static final int WIRELESS = 0x0001;
        public static final int VIDEO = 0x0004;
        public static final int GESTURES = 0x0008;
    }

    private static int EXTENDED_THERMAL_TIME = 2700;
    private static int LONG_THERMAL_TIME = 1200;
    private static int QUICK_THERMAL_TIME = 300;
    private static int DONE_THERMAL_TIME = 0;

    public TrackerVector() {
		pointMeasurementTags[0] = new DataTagDouble("target.corrected.azimuth.value");
		pointMeasurementTags[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
		pointMeasurementTags[2] = new DataTagDouble("target.corrected.zenith.value");
		pointMeasurementTags[3] = new DataTagUnsigned16("target.corrected.zenith.status");
		pointMeasurementTags[4] = new DataTagDouble("target.corrected.distance.value");
		pointMeasurementTags[5] = new DataTagUnsigned16("target.corrected.distance.status");
	}

    private class JarClassLoader extends SecureClassLoader {

        public JarClassLoader() {
        }

        private void downLoadJarFiles(AppRec entry, boolean readFromLocal) throws ClassNotFoundException, TrackerException, FtpException {
            String[] tmpjarNames;

            if (readFromLocal)
                tmpjarNames = (String[])entry.jarFileName[1];
            else {
                tmpjarNames = (String[])entry.jarFileName[0];
                setIpAddress();
            }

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
                            u = new URL("jar:file:/" + fileDirectory + tmpjarNames[i] + "!/");
                        } else {
                            String fName = System.getProperty("java.io.tmpdir");
                            fName = fName + "\\" + generateJarName();
                            readFile(fName, tmpjarNames[i]);
                            u = new URL("jar",
					    "",
					    -1,
					    "file:/" +  fName + "!/");
                            tmpDownloadedJarsPath.add(fName);
                        }

                        JarURLConnection uc = (JarURLConnection) u.openConnection();
                        uc.setUseCaches(false);
                        uc.connect();	// get the jar file

                        JarFile jarFile = uc.getJarFile();
                        jarNames.add(tmpjarNames[i]);
                        jarFiles.add(jarFile);
                    } catch (Exception e) {
			System.err.println("jar downloading error for jar name : " + tmpjarNames[i] + " exception = " + e.toString() + " msg = " + e.getMessage());
	    		throw new ClassNotFoundException(Tracker.formmater.format(new Object[] { tmpjarNames[i] }));
                    }
                }
            }

            jarNamesToUse = tmpjarNames;

            for ( int i = 0; i < jarNames.size(); i++)
                jarCache.put(jarNames.get(i),jarFiles.get(i));

            int nEntries = 0;
            
            for (Iterator it =  jarCache.values().iterator(); it.hasNext();) {
                JarFile item = (JarFile) it.next();
                nEntries++;
            }
        }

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

                url = new URL("jar:file:/" + jf.getName() + "!/" + name);
                return url;
            } catch (Exception ex) {
                System.err.println("ex = " + ex.getMessage() + "\ntostr = " + ex.toString());
                return null;
            }
        }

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
                String filename = name.replace('.', '/') + ".class";
                InputStream stream = null;

                for (Iterator it = jarCache.values().iterator(); it.hasNext();) {
                    JarFile item = (JarFile) it.next();
                    stream = item.getInputStream(new ZipEntry(filename));
                    if (stream != null) break;
                }

                if (stream != null) {
                    byte[] data = loadClassData(stream);

                    cls = defineClass(name, data, 0, data.length);
                    if (cls == null) {
                        Tracker.formmater.applyPattern(Tracker.res.getString("Error_Defining_Class"));
                        throw new ClassNotFoundException(Tracker.formmater.format(new Object[] { name }));
                    }
                } else {
                    Tracker.formmater.applyPattern(Tracker.res.getString("No_Class_Found"));
                    throw new ClassNotFoundException(Tracker.formmater.format(new Object[] { name }));
                }
            } catch (Exception ex) {
                Tracker.formmater.applyPattern(Tracker.res.getString("Error_Accessing_Jar"));
                throw new ClassNotFoundException(Tracker.formmater.format(new Object[] { name }));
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

        private void setIpAddress() throws FtpException {
                if ( ipAddress != null)
                return;

            byte temp_addr_bytes[] = ftpClient.getRemoteIPAddress().getAddress();
            int[] addr_bytes = new int[4];
            for (int i = 0; i < 4; i++) {
                addr_bytes[i] = temp_addr_bytes[i];
                if (addr_bytes[i] < 0) addr_bytes[i] += 256;
            };
            ipAddress = addr_bytes[0] + "." + addr_bytes[1] + "."
                    + addr_bytes[2] + "." + addr_bytes[3];
        }
    }

    public synchronized void connect(String ipfaddress, String user, String password) throws TrackerException {
        ConnectFailedException ex = null;
        if (ftpClient != null) {
            throw new AlreadyConnectedException();
        }

        boolean validIPFormat = false;

        if (ipfaddress.indexOf('.') != -1) {
            validIPFormat = Tracker.isUserParameterValidIPAddress(ipfaddress);
        }

        if (false == validIPFormat) {
            ipfaddress = Tracker.checkAndGetIPAddress(ipfaddress, "TrackerVector");
        }

        if (Tracker.getTrkConnectionType() == 0 ) {//set connection type even in case of user connection
            Tracker.setTrkConnectionType(3);
        }

        ftpClient = new Ftp();

        try {
            ftpClient.connect(ipfaddress, user, password);  // if exception thrown gets caught in next catch block
            ipAddressToUse = ipfaddress;
			jarClassLoader = new JarClassLoader();
    	} catch (FtpException e) {
            ftpClient = null;
            throw new ConnectFailedException(e.toString());
        }

        try {
            checkIfConnectingToTrackerTypeSpecified();

			setAccessLevel(user);

			setAppInfo();
        } catch ( ConnectFailedException e ) {
            ex = e;
        } catch ( TrackerException e ) {
            ex = new ConnectFailedException(Tracker.res.getString("Could_Not_Obtain_Needed_Info"));
    	}

        if ( ex != null ) {

            // Disconnect and clean up after a failed connect.

            try {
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


}
