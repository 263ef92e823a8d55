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
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.SecureClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import smx.ftp.CypherFtp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpDataSocketException;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;

// Manages measurement, background measurement, and asynchronous data transfer with the tracker
// over FTP and UDP/TCP sockets.
/**
 * Provides the java interface to the Cypher tracker.
 * <p>
 * Class: TrackerCypher Purpose: Interface to Tracker with Cypher systems
 * <p>
 * The Cypher class implements the Cypher tracker series.
 * <p>
 * In this tracker series, the client commands the server by writing to a
 * command file via FTP. The client requests data from the server via separate
 * requests to files on the server. The data must be parsed by the tracker
 * class.
 * <p>
 * Abstracts an InetAddress to a CypherFTP server interface
 */
public class TrackerCypher implements TrackerInterface
{

// class variables *****************************************************
    
    //holds either the ip address to use or null
    // IP Address to use (might be static or the IP that we are currently
    // connected with)
    /**
     * getIPAddress returns this as is, so it may be null.
     */
    private String ipAddressToUse = null;
    //MCU version number that can be used to test if a tracker supports something or not.
    private int [] mcuVNum;
    boolean isCatEyeTargetCapable = false; //True, if the firmware supports the CatEye target.
    
// static ***********************************************************    
	/**
	 * Static state shared by all instances and used by the static reconnect paths.
	 * disconnectCalled stops every retry loop.
	 */
	private static String reconnectIp = null;
	private static String userName = null;
	private static String password = null;
	private static PrintWriter debugWriter = null;
	private static boolean communicationDropSupported = false;
	private boolean shortWarmupSupported = false;
	private boolean needHomeSupported = false;


// class variables *******************************************************

    // FTP stuff
    /***************************************************************
     * 	GLOBALS
     **************************************************************/
    // FTP client
    // the FTP client interface
    /**
     * SMART FTP Client
     * <p>
     * FTP client used for tracker commands
     */
    private CypherFtp ftpClient = null;
    private LinkedList maintainApp = null;
    private String fileDirectory = "";
	private int [] measureTypeList = null;
	/**
	 * Flag that indicates if the current measurement is either a
	 * startFactoryBkndMeasure or a startMeasure call.
	 */
	private boolean generalMeasureFlag = false;
	private boolean readInProgress = false;
	private Filter measureFilter = null;

	// state variables
	private int [] bkndMeasureTypeList = null;
	private boolean bkndReadInProgress = false;
	private boolean bkndGeneralMeasureFlag = false;
	private Filter bkndMeasureFilter = null;

	//This one is for the factory access level
	private int [] factoryBkndMeasureTypeList = null;
	private boolean factoryBkndReadInProgress = false;
	private boolean factoryBkndGeneralMeasureFlag = false;
	private Filter factoryBkndMeasureFilter = null;

	// True if communicating with the tracker
	private boolean cmdInProgress = false;
	private DatagramSocket dgSocket = null;
	private DatagramSocket bkndDgSocket = null;
	//UDP socket for async msgs
	private DatagramSocket asyncSocket = null;
	//This one is for the factory access level
	private DatagramSocket factoryBkndDgSocket = null;
	private DatagramPacket packet = null;
	private DatagramPacket bkndPacket = null;
	// datagram packet
	private DatagramPacket asyncPacket = null;
	//This one is for the factory access level
	private DatagramPacket factoryBkndPacket = null;
	//the TCP server socket, accepting clients, for handling
	// Asynch messagees
	private ServerSocket asyncTcpSocket = null;
	//the socket for the the asynch communication
	private Socket asyncTcpClientSocket = null;

	private final int DATAGRAM_SOCKET_TIMEOUT = 5000;
	private byte [] buf = null;
	private byte [] bkndBuf = null;
	// buffer for receiving data
	private byte [] asyncBuf = null;
	private byte [] factoryBkndBuf = null;

	private BufferedReader asyncInput = null;
	// true if readAsyncMsg was called and
	// has not returned
	/**
	 * Set while a reader is inside readAsyncMsg; the reader's loop ends once asyncReadInterrupted
	 * is set, and its finally block waits until that flag is cleared.
	 */
	private boolean asyncReadInProgress = false;
	// when set, ends the current readAsyncMsg
	private boolean asyncReadInterrupted = false;

	private int accessLevel = ACCESS_STANDARD;
	//true if async messages arrive over TCP, false for UDP
	private boolean isAsyncTcp = false;
	private static final int NUM_TRIES_TCP_SERVER = 100;
	private int numTriesTcpServerLeft = NUM_TRIES_TCP_SERVER;
	private static final int TCP_SERVER_PORT = 55555;

    private static final int UNSIGNED8 = 1;
    private static final int UNSIGNED16 = 2;
    private static final int UNSIGNED32 = 3;
    private static final int DOUBLE = 4;

	private static final int ACCESS_STANDARD = 0;
	private static final int ACCESS_ADMIN = 1;
	private static final int ACCESS_FACTORY = 2;

	private static final int JAR_FROM_TRACKER = 0;
	private static final int JAR_FROM_LOCAL = 1;

	// A list of DataTag objects that are used to perform point measurements.
	private DataTag [] pointMeasurementTags = new DataTag[6];

	// flags for taking point measuremnts
	private boolean measureInProgress = false;
	private boolean bkndMeasureInProgress = false;
	//This is for factory access level
	private boolean factoryBkndMeasureInProgress = false;
	// cache old tags for performance
	private MeasureCfg oldmeasureCfg = null;
	/**
	 * Each cached tag array is kept alongside its config, and disconnectFtp clears all of them
	 * together.
	 */
	private DataTag [] oldmeasureTags = null;
	private int [] oldmeasureTypeList = null;
	private MeasureCfg oldbkndMeasureCfg = null;
	private DataTag [] oldbkndMeasureTags = null;
	private int [] oldbkndMeasureTypeList = null;
	private MeasureCfg oldfactoryBkndMeasureCfg = null;
	private DataTag [] oldfactoryBkndMeasureTags = null;
	private int [] oldfactoryBkndMeasureTypeList = null;

	// last MCU firmware version read from the tracker
	// MCU version number of the connected tracker
	private long MCUVersionNumber = 0;

    private JarClassLoader jarClassLoader = null;
    private Map jarCache = Collections.synchronizedMap(new HashMap(500));

 	// has factory done a connect to the tracker?
 	private boolean factoryConnect = false;
 	// and then did they disconnect?
 	private boolean factoryDisconnect = false;
	private int NUM_EXT_TEMP_SENSORS = 4;

    ArrayList tmpDownloadedJarsPath = new ArrayList(10);
    Random generator = new Random();

	private String subCompApp = "";

	// An array matching the diagnostic error codes with our diagnostic numbers.
	// index 0 is not used
	private static final int [] diagMap = {0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8};
	// index 0 is not used
	private static final int [] changeMap = {Change.UNKNOWN, Change.TRACKING_MODE, Change.SIGHT_ORIENTATION, Change.TARGET_TYPE, Change.DISTANCE_MODE};
	// index 0 is not used
	private static final int [] statusMap = {0, 1, 2, 21, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 18, 16, 17, 19, 20, 0, 22,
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

    public static class StatusBits
    {
        public static final int DATA_ERROR = 1;
        public static final int DATA_INACCURATE = 2;
        public static final int DATA_HARDWARE_ERROR = 4;
        public static final int DATA_HARDWARE_INACCURATE = 8;
        public static final int DATA_NOT_COMPENSATED = 16;
        public static final int DATA_NOT_INITIALIZED = 32;
        public static final int DATA_MANUAL = 64;
        public static final int DATA_DISABLED = 128;
        public static final int DATA_DEFAULT = 256;
        public static final int DATA_SUPPORTING_DATA_INACCURATE = 512;
        public static final int DATA_SUPPORTING_DATA_ERROR = 1024;
        public static final int DATA_SIXDOF_NOT_CONNECTED = 2048;
        public static final int DATA_SIXDOF_ERROR = 32768;
    }

    public static class InputSelect
    {
        public static final int NO_SELECTION = 0;
        public static final int HARDWARE_INPUT = 1;
        public static final int MANUAL_INPUT = 2;
    }

    public static class AlarmSelect
    {
        public static final int NONE = 0;
        public static final int DEVIATION = 1;
        public static final int HIGH = 2;
        public static final int LOW = 3;
    }

    public static class PointBeamState
    {
        public static final int OFF = 0;
        public static final int ON = 2;
        public static final int ERROR = 4;
    }

    public static class ControlState
    {
        public static final int OFF = 0;
        public static final int ON_UNLOCKED = 1;
        public static final int ON_LOCKED = 2;
        public static final int MANUAL = 3;
        public static final int ERROR = 4;
    }

    public static class InternalTemperatureStability
    {
        public static final int NOT_STABLE = 0;
        public static final int STABLE = 1;
        public static final int CANNOT_DETERMINE_STABILITY = 2;
    }

    public static class MotorState
    {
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

    public static class TrackingMode
    {
        public static final int ON = 0;
        public static final int OFF = 1;
    }

    public static class FBSightMode
    {
        public static final int FRONTSIGHT = 0;
        public static final int BACKSIGHT = 1;
    }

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

    public static class DistanceMeasureMode
    {
        public static final int USER_SPECIFIED = 0;
        public static final int IFM_ONLY = 1;
        public static final int IFM_SET_BY_ADM = 2;
        public static final int ADM_ONLY = 3;
    }

    public static class TargetState
    {
        public static final int NO_TARGET = 0;
        public static final int MARGINAL_TARGET = 1;
        public static final int TARGET_PRESENT = 2;
    }

    public static class TempSensorType
    {
        public static final int NONE = 0;
        public static final int AIR = 1;
        public static final int MATERIAL = 2;
    }

    public static class TrackerOrientation
    {
        public static final int Z_UP = 0;
        public static final int Z_DOWN = 1;
        public static final int Y_UP = 2;
        public static final int Y_DOWN = 3;
        public static final int X_DOWN = 4;
        public static final int X_UP = 5;
    }

    public static class ADMState
    {
        public static final int FINE = 0;
        public static final int COARSE = 1;
        public static final int FORCED_FINE = 2;
        public static final int FORCED_COARSE = 3;
        public static final int ERROR = 4;
    }

    public static class ADM_ALIGNMENT
    {
        public static final int PEAK = 0;
        public static final int COLINEAR = 1;
    }

    public static class TRACKER_TYPE
    {
        public static final int VANTAGES = 2;
    }

    public static class SMART_WARMUP_STATE
    {
        public static final int DEFAULT = 0;
        public static final int IN_PROGRESS = 1;
        public static final int DONE = 2;
        public static final int TERMINATE = 3;
        public static final int ERROR = 4;
    }

    public static class AlarmOutput
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class AzPostThermalCompState
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class AutoGainAdjustState
    {
        public static final int DISABLE = 0;
        public static final int ENABLE = 1;
    }

    public static class PayloadThermalCompState
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class SmartWarmUpState
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class OnTrackerTargetThermalCompState
    {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class ADMAutoAdjustState
    {
        public static final int DISABLE = 0;
        public static final int ENABLE = 1;
    }

    public static class ADMVelocityCompState
    {
        public static final int DISABLE = 0;
        public static final int ENABLE = 1;
    }

    public static class EncoderImproveState
    {
        public static final int DISABLE = 0;
        public static final int ENABLE = 1;
    }

    public static class ApplicationExitCode
    {
        public static final int CLOSED = 0;
        public static final int CANCELLED = 1;
        public static final int RUNNING = 2;
        public static final int NEVER_RUN = 3;
        public static final int UNSUPPORTED = 4;
    }

    public static class ApplicationResultCode
    {
        public static final int PASS = 0;
        public static final int FAIL = 1;
        public static final int RECOMMANDATION = 2;
    }

    public static class TrackerCapabilities
    {
        public static final int WIRELESS = 1;
        public static final int VIDEO = 4;
        public static final int GESTURES = 8;
        public static final int SIX_DOF = 32;
    }

	/**
	 * These limits define bands: above 2700 gives 1, above 1200 gives 2, above 300 gives 3, and
	 * above 0 gives 4.
	 */
	private static int EXTENDED_THERMAL_TIME = 2700;
	private static int LONG_THERMAL_TIME = 1200;
	private static int QUICK_THERMAL_TIME = 300;
	private static int DONE_THERMAL_TIME = 0;

    public static class BatteryStateInformation
    {
        public static final int OVER_CHARGED_ALARM = 32768;
        public static final int TERMINATE_CHARGE_ALARM = 16384;
        public static final int OVER_TEMP_ALARM = 4096;
        public static final int TERMINATE_DISCHARGE_ALARM = 2048;
        public static final int REMAINING_CAPACITY_ALARM = 512;
        public static final int REMAINING_TIME_ALARM = 256;
        public static final int INITIALIZED = 128;
        public static final int DISCHARGING = 64;
        public static final int FULLY_CHARGED = 32;
        public static final int FULLY_DISCHARGED = 16;
    }

    public static class PowerButtonState
    {
        public static final int ON = 2;
        public static final int OFF = 1;
    }

    public static class SixDofProbeAdapterState
    {
        public static final int CONNECTED = 1;
        public static final int NOT_CONNECTED = 0;
    }

    public static class SmartProbeState
    {
        public static final int CONNECTED = 1;
        public static final int NOT_CONNECTED = 0;
    }

	//6-Dof specific data
	/**
	 * holds 6dof flag
	 */
	boolean sixDofCapableTrk = false;

    public static class ProbePairingState
    {
        public static final int ON = 1;
        public static final int OFF = 0;
    }

    public static class WirelessState
    {
        public static final int ON = 1;
        public static final int OFF = 0;
    }

    public static class LaserState
    {
        public static final int ON = 1;
        public static final int OFF = 0;
    }

    public TrackerCypher()
    {
        pointMeasurementTags[0] = new DataTagDouble("target.corrected.azimuth.value");
        pointMeasurementTags[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
        pointMeasurementTags[2] = new DataTagDouble("target.corrected.zenith.value");
        pointMeasurementTags[3] = new DataTagUnsigned16("target.corrected.zenith.status");
        pointMeasurementTags[4] = new DataTagDouble("target.corrected.distance.value");
        pointMeasurementTags[5] = new DataTagUnsigned16("target.corrected.distance.status");
    }

//   *********************************************************************

    private class JarClassLoader extends SecureClassLoader
    {
        public JarClassLoader()
        {
        }

        private void downLoadJarFiles(AppRec rec, boolean jarTypeToUse)
            throws ClassNotFoundException, TrackerException, FtpException
        {
			String [] tmpjarnames = null;
			if(jarTypeToUse)
			{
				tmpjarnames = (String []) rec.jarFileName[JAR_FROM_LOCAL];
			}
			else
			{
				tmpjarnames = (String []) rec.jarFileName[JAR_FROM_TRACKER];
        		setIpAddress();
			}
        	if(tmpjarnames == null)
        	{
        		System.err.println("tmpjarnames == null");
        		throw new ClassNotFoundException(Tracker.res.getString("Cannot_Find_App_In_Firmware_Or_Local"));
        	}
 			int len = tmpjarnames.length;
 			ArrayList jarFileList = new ArrayList(10);
   	    	ArrayList jarNames =  new ArrayList(10);

			for(int ii=0; ii<len; ++ii)
			{
				JarFile jf = (JarFile)jarCache.get(tmpjarnames[ii]);
				if(jf == null)
				{
					try
					{
						URL url = null;
						if(jarTypeToUse)
						{
							url = new URL("jar:file:/" + fileDirectory + tmpjarnames[ii] + "!/");
							logLine("Download jar: jar:file:/" + fileDirectory + tmpjarnames[ii] + "!/");
						}
						else
						{
				        	String jarName = System.getProperty("java.io.tmpdir");
				        	jarName += "\\" + generateJarName();
    						logLine("Download jar: " + jarName);
        					readFile(jarName, tmpjarnames[ii]);
        					url = new URL("jar", "", -1, "file:/" + jarName + "!/");
        					tmpDownloadedJarsPath.add(jarName);
						}
	                   	JarURLConnection connection = (JarURLConnection)url.openConnection();
		                connection.setUseCaches(false);
		                connection.connect();
   	    		        jf = connection.getJarFile();
                   		jarNames.add(tmpjarnames[ii]);
                   		jarFileList.add(jf);
					}
					catch(Exception exc)
					{
						System.err.println("jar downloading error for jar name : " + tmpjarnames[ii]
							+ " exception = " + exc.toString() + " msg = " + exc.getMessage());
 			            Tracker.formatter.applyPattern(Tracker.res.getString("Error_Downloading_Jar"));
        				throw new ClassNotFoundException(Tracker.formatter.format(new Object[] { tmpjarnames[ii] }));
					}
				}
			}

			jarNamesToUse = tmpjarnames;

            // Add non cached jar for later use.
            for(int ii=0; ii<jarNames.size(); ++ii)
               	jarCache.put(jarNames.get(ii), jarFileList.get(ii));
            int counter = 0;
            for(Iterator mapItr = jarCache.values().iterator(); mapItr.hasNext(); ++counter)
            {
            	JarFile jarf = (JarFile) mapItr.next();
            }
		}

        public void setAppName(String appName)
            throws ClassNotFoundException, TrackerException, FtpException
        {
			AppRec rec = findAppInfo(appName);
			if(rec == null)
				throw new ClassNotFoundException(appName);

			boolean defaultJarType = rec.readFromLocal;
            try
            {
				downLoadJarFiles(rec, defaultJarType);
            }
            catch(ClassNotFoundException exc)
            {
	            if(!defaultJarType)
	            	defaultJarType = true;
    	        else
        	    	defaultJarType = false;
				downLoadJarFiles(rec, defaultJarType);
			}
      	}

        public URL getResource(String name)
        {
        	try
        	{
				boolean getUtilityJar = false;
				if(name.startsWith("smx/tracker/appskeystone/utility"))
					getUtilityJar = true;

				JarFile jar = null;
				String [] tmpNames = jarNamesToUse;
				// Since utility jar file has multiple smx resources we have to search a few jar
				// files, before finding the right for this kind of files.
				int len = tmpNames.length;
				int ii = 0;
           	    for(ii=0; ii<len; ++ii)
           	    {
           	    	boolean utilityFound = (tmpNames[ii].indexOf("utility") != -1);
           	    	if( (getUtilityJar && !utilityFound)
           	    	    || (!getUtilityJar && utilityFound))
           	    	{
		               	continue;
        	        }
            	   	break;
            	}
            	//Now tmpNames[ii] should be the right jar file name.
	            jar = (JarFile)jarCache.get(tmpNames[ii]);

				if(jar == null)
					return null;
               	return new URL("jar:file:/" + jar.getName() + "!/" + name);

            }
            catch(Exception exc)
            {
                System.err.println("ex = " + exc.getMessage() + "\ntostr = " + exc.toString());
            }
            return null;
        }

        public InputStream getResourceAsStream(String name)
        {
            try
            {
                InputStream is = null;
                JarFile jarf = null;

                for(Iterator mapItr = jarCache.values().iterator();
                    mapItr.hasNext(); )
                {
                    jarf = (JarFile) mapItr.next();
                    is = jarf.getInputStream(new ZipEntry(name));
                    if(is != null)
                        return is;
                }
                return null;
            }
             catch(IOException ioe)
            {
                System.err.println("ex = " + ioe.getMessage() + "\nnew getResource failed bcoz of Exception : " + ioe.toString());

            }
            return null;
        }
        public Class findClass(String name) throws ClassNotFoundException
        {
            JarFile jar = null;
            try
            {
                // Get the entry name of the class file
                String entryName = name.replace('.', '/') + ".class";
        	    InputStream in = null;
        	    for(Iterator mapItr = jarCache.values().iterator();
			    mapItr.hasNext(); )
	    	    {
    			    jar = (JarFile) mapItr.next();
		    	    in = jar.getInputStream(new ZipEntry(entryName));
	        	    if(in != null)
			    break;
	        	}
                if(in == null)
                {
                    Tracker.formatter.applyPattern(Tracker.res.getString("No_Class_Found"));
                    throw new ClassNotFoundException(Tracker.formatter.format(new Object[] { name }));
                }
                byte [] classData = loadClassData(in);
                Class klass = defineClass(name,classData,0,classData.length);
                if(klass == null)
                {
                    Tracker.formatter.applyPattern(Tracker.res.getString("Error_Defining_Class"));
                    throw new ClassNotFoundException(Tracker.formatter.format(new Object[] { name }));
                }
                return klass;
            }
            catch(Exception ex)
            {
               Tracker.formatter.applyPattern(Tracker.res.getString("Error_Accessing_Jar"));
               throw new ClassNotFoundException(Tracker.formatter.format(new Object[] { name }));
            }
        }
        private byte [] loadClassData(InputStream in) throws IOException
        {
            int bytesRead = 0;
            int totalBytesRead = 0;
            int st = in.available();
            byte [] classData = new byte[st];
            bytesRead = in.read(classData,0,classData.length);
            totalBytesRead += bytesRead;
            while(totalBytesRead < classData.length)
            {
                bytesRead = in.read(classData,totalBytesRead,classData.length-totalBytesRead);
                totalBytesRead+=bytesRead;
            }
            in.close();
                return classData;
        }
        private void setIpAddress() throws FtpException
        {
        	if(ipAddress != null)
        		return;
           	//get tracker ip address
			byte [] tipnum =  ftpClient.getRemoteIPAddress().getAddress();
			int[] ipint = new int[4];
			for(int ii=0; ii<4; ++ii)
			{
				ipint[ii] = tipnum[ii];
				if(ipint[ii] < 0)
					ipint[ii] = 256 + ipint[ii];
			}
			ipAddress = ipint[0] + "." + ipint[1] + "." + ipint[2] + "."  + ipint[3];
        }
        private String generateJarName()
        {
        	String aa = "jar_cachefv";
        	int aan = 20;
        	for(int ii=0; ii<aan; ++ii)
        	{
        		int nn = generator.nextInt(9) + 1;
        		aa = aa + nn;
        	}
        	aa = aa + ".tmp";
        	return(aa);
        }
        private String [] jarNamesToUse = null;
        private String ipAddress = null;

    }

    synchronized public void connect(String sIPAddress, String username, String password) throws TrackerException
    {
		TrackerException exceptionCaught = null;

		if (ftpClient != null)
		{
			throw new AlreadyConnectedException();
		}

        openDebugLog();

        // resolve the address when it is not a valid dotted IP address
        if (-1 == sIPAddress.indexOf('.')
            || false==Tracker.isUserParameterValidIPAddress(sIPAddress))
        {
            sIPAddress = Tracker.checkAndGetIPAddress( sIPAddress,"TrackerCypher");
        }
		if (Tracker.getTrkConnectionType() == 0)
		{
			Tracker.setTrkConnectionType(3);
		}

        ftpClient = new CypherFtp(TrackerCypher.debugWriter);
        try
        {
            ftpClient.connect(sIPAddress, username, password);
            ipAddressToUse = sIPAddress;
            reconnectIp =  ipAddressToUse;
            disconnectCalled = false; // set by an earlier disconnect; it would stop every reconnect
            
            userName = username;
            TrackerCypher.password = password;
            logLine("------------------------------------------ ");
            logLine("Connect: " + sIPAddress);
            jarClassLoader = new JarClassLoader();
        }
        catch (FtpException exc)
        {
            ftpClient = null;
            throw new ConnectFailedException(exc.toString());
        }

        try
        {
			mcuVNum = getFirmwareVersionNumber();

			if(MCUVersionNumber >= 0x02090000L)
				communicationDropSupported = true;

			if(MCUVersionNumber >= 0x020A0000L)
				shortWarmupSupported = true;

			if(MCUVersionNumber >= 0x02090011L)
				needHomeSupported = true;

            getSessionId();
            checkIfConnectingToTrackerTypeSpecified();
			setAccessLevel(username);

            setAppInfo();

			isCatEyeTargetCapable = false;
			if(MCUVersionNumber >= 0x02060400L)
				isCatEyeTargetCapable = true;

		 	//Set the sixDofCapableTrk flag.
	    	sixDofCapableTrk = sixDofCapable();
            createMeasurePointTags();
			initSixDof();
            registerTrackerEvents();
        }
        catch (ConnectFailedException exc)
        {
			exceptionCaught = exc;
        }
        catch (TrackerException exc)
        {
			exceptionCaught = new ConnectFailedException(Tracker.res.getString("Could_Not_Obtain_Needed_Info"));
        }
        if(exceptionCaught != null)
        {
           	// Disconnect tracker from here.
           	try
           	{
	            ftpClient.disconnect();
            }catch(FtpException exc)
            {
            }
			cleanupInterface();
            throw exceptionCaught;
        }
	}
   /**
    * holds the parsed information from 6PRB info data member
    * <p>
    * The parser for the parsing the Tracker ProbeInfo, e.g. the list of the
    *  probes configured at the tracker
    */
   ProbeInfoParser parser = null;
   /**
    * The interface name to track changes in probe info and version
    * <p>
    * Tracker data tag for probe change events.
    */
   String genProbeChangeEventTagName = "sixdof.probe_software.change.value";
   //The tracker may be of version lower than what the data tag exist and the value of that data
   //tag is not yet trustworthy
   /**
    * Whether the probe change event tag is supported
    */
   boolean genProbeChangeTagSupported = false;
   private static boolean disconnectCalled = false;

   private void registerTrackerEvents() throws TrackerException
   {
		if(trackerBatteryEventCapable())
		{
   		// The battery alarm values are read before the four battery alarms, 15 to 18, are
   		// registered.
   		readBatteryAlarmValues();
      	registerEvents(15,"system.power.battery1.alarm1.value");
	   	registerEvents(16,"system.power.battery1.alarm2.value");
	   	registerEvents(17,"system.power.battery2.alarm1.value");
      	registerEvents(18,"system.power.battery2.alarm2.value");
      }

      /* Short warmup events */
      if(needHomeSupported)
      {
      	registerEvents(20,"laser.control.need_home.value");
      }

      if(shortWarmupSupported)
      {
      	registerEvents(19,"short.warmup.need_comp.value");
      }		
   }

   private void initSixDof() throws TrackerException {
      // Trackers without 6-DOF capability get no 6-DOF alarms, no parser and no probe reset.
      if (sixDofCapableTrk == false) {
         // don't need to register for any 6-DOF-specific events
         return;
      }
      //register for global events
      registerEvents();

      //we 6DOF capable from here onward
      try
      {
         //create probe info parser object that will be used to
         //get/parse probe info for display in some 6DOF commands
         this.parser = new ProbeInfoParser(this.ftpClient);
         //reset all probes on initialization
         this.resetAllProbes();
      } catch(Exception e) {}
   }

   /**
    * Registers and enables events for some data tags.
    *
    * @throws TrackerException If framework entered an unstable state.
    */
   private void registerEvents() throws TrackerException {
      registerEvents(11, "target.type");
      registerEvents(12, "sixdof.probe_adapter.active");

      //register probe software change event
      DataTag[] dataTags = new DataTag[1];
      // A one-time read of the probe software change tag tests whether the tracker has it. If the
      // read fails, alarm 13 is not registered and genProbeChangeTagSupported stays false.
      dataTags[0] = new DataTagUnsigned32(this.genProbeChangeEventTagName);
      try
      {
         this.readOneTimeData(dataTags);
         this.genProbeChangeTagSupported = true;
         registerEvents(13, this.genProbeChangeEventTagName);
      }
      catch(TrackerException exception)
      {
         // tracker doesn't support probe software change event
         // however, we accept this failure quietly
      }

      //register probe adapter battery status change event,
      //which needs firmware 2.61 and later
      if (checkFirmware261AndLater())
      {
         registerEvents(14, "sixdof.probe_adapter.battery.percent_remaining.status");
      }
   }

   /** Registers and enables events for a particular tag. */
   private void registerEvents(int alarmNum, String tagName) throws TrackerException {
      // This builds, for example, "configure_alarm 13 enable sixdof.probe_software.change.value
      // change". Across this class, alarm numbers 11 to 20 are each tied to one tag.
      String str1 = "configure_alarm" + " " + alarmNum;
      String str2 = "enable";
      String str3 = "change";

      this.executeTrackerCommand(str1 + " " + str2 + " " + tagName + " " + str3, 10000);

      return;
   }

   /**
    * Used to compare two arrays of data tags by name.
    *
    * @param cachedTags The cached array of data tags.
    * @param newTags The array of data tags for a measure command.
    *
    * @return Returns true if both arrays are non-null and hold the same tag names, otherwise false.
    */
   private boolean checkTags(DataTag[] cachedTags, DataTag[] newTags) {
      // A null on either side counts as a mismatch. Names are compared position by position, so
      // the same names in a different order also give false.
      if (cachedTags != null && newTags != null) {
         if (cachedTags.length != newTags.length) {
            return false;
         } else {
            for(int i = 0; i < newTags.length; ++i) {
               if (!cachedTags[i].getName().equals(newTags[i].getName())) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Used to compare two arrays of data types.
    *
    * @param cachedTypes The cached array of data types.
    * @param newTypes The array of data types for a measure command.
    *
    * @return Returns true if both arrays are non-null and equal, otherwise false.
    */
   private boolean checkTypeList(int[] cachedTypes, int[] newTypes) {
      // A null on either side counts as a mismatch, and so does any difference in length or order.
      if (cachedTypes != null && newTypes != null) {
         if (cachedTypes.length != newTypes.length) {
            return false;
         } else {
            for(int i = 0; i < newTypes.length; ++i) {
               if (cachedTypes[i] != newTypes[i]) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Sends a measure configuration unless it equals the cached one.
    *
    * @param cfg The measure configuration for a measure command in this invocation.
    * @param tags The data tags for a measure command in this invocation.
    * @param background Whether the request is for a background sequence.
    * @param factory Whether the background request is for the factory access level.
    * @param ftp The ftp client.
    * @param s The command string.
    *
    * @return Returns the new type list if the configuration was sent, otherwise null.
    */
   private Object checkAndSendCFGData(MeasureCfg cfg, DataTag[] tags, boolean background, boolean factory, CypherFtp ftp, String s) throws TrackerException {
            Object ret = null;
            MeasureCfg msrCfg = null;
            DataTag[] tags2 = null;
            int[] type = null;

            if(background)
            {
                if(factory)
                {
                    msrCfg = this.oldfactoryBkndMeasureCfg;
                    tags2 = this.oldfactoryBkndMeasureTags;
                    type = this.oldfactoryBkndMeasureTypeList;
                }
                else
                {
                    msrCfg = this.oldbkndMeasureCfg;
                    tags2 = this.oldbkndMeasureTags;
                    type = this.oldbkndMeasureTypeList;
                }
            }
            else
            {
                msrCfg = this.oldmeasureCfg;
                tags2 = this.oldmeasureTags;
                type = this.oldmeasureTypeList;
            }

            int[] type2 = createTypeList(tags);
            // The config is resent unless all six parts match the cache: the cached config exists,
            // the tag names in order, the type list, the continue trigger, the filter and the
            // start trigger, and samples per observation. The null check comes first, so the first
            // call after connect always sends.
            if(((msrCfg != null) && this.checkTags(tags2, tags)) && this.checkTypeList(type, type2) && msrCfg.getContinueTrigger().equals(cfg.getContinueTrigger()) && (cfg.getFilter().equals(msrCfg.getFilter())) && msrCfg.getStartTrigger().equals(cfg.getStartTrigger()) && (msrCfg.getSamplesPerObservation() == cfg.getSamplesPerObservation()))
            {
                ret = null;
            }
            else
            {
                //send measure cfg to the instr.
                sendMeasureCfg(ftp, cfg, tags, s);

                ret = type2;
                MeasureCfg msrdataCfg = new MeasureCfg(cfg.getSamplesPerObservation(), cfg.getFilter(), cfg.getStartTrigger(), cfg.getContinueTrigger());
                // The cache keeps its own tag objects, rebuilt by type from the names only. This
                // way later changes to the caller's tags cannot alter what the next call compares
                // against.
                DataTag[] tag2 = new DataTag[tags.length];
                for(int i = 0; i < tags.length; ++i)
                {
                    if(tags[i] instanceof DataTagDouble)
                    {
                        tag2[i] = new DataTagDouble(tags[i].getName());
                    }
                    else if(tags[i] instanceof DataTagUnsigned16)
                    {
                        tag2[i] = new DataTagUnsigned16(tags[i].getName());
                    }
                    else if(tags[i] instanceof DataTagUnsigned32)
                    {
                        tag2[i] = new DataTagUnsigned32(tags[i].getName());
                    }
                    else if(tags[i] instanceof DataTagUnsigned8)
                    {
                        tag2[i] = new DataTagUnsigned8(tags[i].getName());
                    }
                    else
                    {
                        // Any tag type outside the four handled above throws here, after the
                        // config has been sent, and the cache keeps its previous entries.
                        String msg = Tracker.res.getString("Unknown_DataTag_Type_Passed");
                        throw new TrackerException(msg);
                    }
                }

                //cache mesasure cfg, mes tags, type list
                if(background)
                {
                    if(factory)
                    {
                        this.oldfactoryBkndMeasureCfg = msrdataCfg;
                        this.oldfactoryBkndMeasureTags = tag2;
                        this.oldfactoryBkndMeasureTypeList = (int[])ret;
                    }
                    else
                    {
                        this.oldbkndMeasureCfg = msrdataCfg;
                        this.oldbkndMeasureTags = tag2;
                        this.oldbkndMeasureTypeList = (int[])ret;
                    }
                }
                else
                {
                    this.oldmeasureCfg = msrdataCfg;
                    this.oldmeasureTags = tag2;
                    this.oldmeasureTypeList = (int[])ret;
                }
            }

            return ret;
   }

   private void setAccessLevel(String userID) throws TrackerException
   {
      // Names are matched ignoring case. "factory" and "supervis" both give level 2, and any other
      // name rejects the connection.
      if (userID.equalsIgnoreCase("user"))
      {
         this.accessLevel = ACCESS_STANDARD;
      }
      else if (userID.equalsIgnoreCase("admin"))
      {
         this.accessLevel = ACCESS_ADMIN;
      }
      else if (userID.equalsIgnoreCase("factory") || userID.equalsIgnoreCase("supervis"))
      {
         this.accessLevel = ACCESS_FACTORY;
      }
      else
      {
         String msg = Tracker.res.getString("Invalid_User_Name");
         throw new ConnectFailedException(msg);   
      }       
   }

   /**
    * Returns the measurement sample rate, which is fixed for this interface.
    *
    * @return The measurement sample rate.
    * @exception TrackerException If framework entered an unstable state.
    */
   @Override
   public int sampleRate() throws TrackerException
   {
      // The same value is returned whatever the tracker or configuration.
      return TRACKER_SAMPLES_PER_SECOND;
   }

   /** Closes the cached jar files and deletes the temporary downloaded jars. */
   private void closeCachedJars()
   {
       // A jar that fails to close is printed and skipped, so the others are still closed.
       for(Iterator it = this.jarCache.values().iterator(); it.hasNext();)
       {
           JarFile jar = (JarFile)it.next();
           try
           {
               jar.close();
           }
           catch(Exception ex)
           {
               PrintException.print(ex);
           }
       }
       
       this.jarCache.clear();         
       
       if(this.tmpDownloadedJarsPath.size() > 0)
       {
           File tempJar = null;
           String tempJarPath = null;
           for(int i = 0; i < this.tmpDownloadedJarsPath.size(); ++i)
            {
               tempJarPath = (String)this.tmpDownloadedJarsPath.get(i);
               // Each recorded temporary jar is deleted if it still exists. The result of delete
               // is not checked, and the path list is cleared anyway.
               tempJar = new File(tempJarPath);
               if(tempJar.exists())
               {
                   tempJar.delete();
               }
            }
           
           this.tmpDownloadedJarsPath.clear();
       }
   }

   /** Nulls out various resources that should be recovered after
    *  interface disconnect. */
   private void cleanupInterface() throws TrackerException
   {
      // With ftpClient null, isConnected() returns false from here on.
      this.ftpClient = null;

      this.closeCachedJars();
      this.jarClassLoader = null;

      this.measureTypeList = null;
      this.generalMeasureFlag = false;
      this.readInProgress = false;
      this.measureFilter = null;
      this.bkndMeasureTypeList = null;
      this.bkndReadInProgress = false;
      this.bkndGeneralMeasureFlag = false;
      this.bkndMeasureFilter = null;

      //Clean up factory sequential info
      this.factoryBkndMeasureTypeList = null;
      this.factoryBkndReadInProgress = false;
      this.factoryBkndGeneralMeasureFlag = false;
      this.factoryBkndMeasureFilter = null;

      this.cmdInProgress = false;
      this.dgSocket = null;
      this.bkndDgSocket = null;
      this.asyncSocket = null;
      this.factoryBkndDgSocket = null;
      this.packet = null;
      this.bkndPacket = null;
      this.asyncPacket = null;
      this.factoryBkndPacket = null;
      this.buf = null;
      this.bkndBuf = null;
      this.asyncBuf = null;
      this.factoryBkndBuf = null;
      this.asyncInput = null;
      this.asyncReadInProgress = false;
      this.asyncReadInterrupted = false;
      this.accessLevel = ACCESS_STANDARD;
      this.measureInProgress = false;
      this.bkndMeasureInProgress = false;

      //Clean up factory sequential info
      this.factoryBkndMeasureInProgress = false;

      // Clearing the cached configs is enough to force a resend after reconnect, because
      // checkAndSendCFGData only skips sending when a cached config is non-null.
      this.oldmeasureCfg = null;
      this.oldmeasureTags = null;
      this.oldbkndMeasureCfg = null;
      this.oldbkndMeasureTags = null;

      //Clean up factory sequential info
      this.oldfactoryBkndMeasureCfg = null;
      this.oldfactoryBkndMeasureTags = null;
      this.oldVideoCfg = null;

      //6DOF
      this.parser = null;
   }

   @Override
   public void disconnect() throws TrackerException
   {
      // A disconnect while not connected returns at once, so repeated calls do nothing.
      if (this.isConnected() == false)
      {
         return;
      }

      logLine ("IN Disconnect");
      // This flag is static, so it is shared by every instance of this class.
      disconnectCalled = true;
      
      try
      {
         clearAppInfo();

         this.ftpClient.disconnect();
         this.cleanupInterface();
      }
      catch(FtpIOException e)
      {
         this.cleanupInterface();
         //Treated as a completed disconnect
         logLine ("IN Disconnect FtpIOException");
         if (debugWriter != null)
             e.printStackTrace(debugWriter);
      }
      catch(FtpNoResponseException ex)
      {
         this.cleanupInterface();
         //Treated as a completed disconnect
         logLine ("IN Disconnect FtpNoResponseException");
         if (debugWriter != null)
             ex.printStackTrace(debugWriter);
      }
      catch(FtpException fex)
      {
         logLine ("IN Disconnect FtpException");
         if (debugWriter != null)
             fex.printStackTrace(debugWriter);
         throw new DisconnectFailedException();
      }
      closeDebugLog();
   }

   private boolean isConnected()
   {
      return this.ftpClient != null;
   }

   private boolean isMeasuring()
   {
      return this.measureInProgress;
   }

   @Override
   public void trackerCommand(String cmd, int timeout) throws TrackerException
   {
      //Commands never wait less than 15 seconds
      if (timeout < TRACKER_COMMAND_MIN_TIME_OUT)
      {
         timeout = TRACKER_COMMAND_MIN_TIME_OUT;
      }

      this.executeTrackerCommand(cmd, timeout);
   }


   private void executeTrackerCommand(String cmd, int timeout) throws TrackerException
   {
      int reply;

      // The ready check and setting cmdInProgress share one lock, so two threads cannot both
      // pass readyForCommand before either marks a command as running.
      synchronized(this)
      {
         this.readyForCommand();
         this.cmdInProgress = true;
      }
      try
      {
         reply = this.executeTrackerCommand(this.ftpClient, cmd, timeout);

         // Only reply 200 counts as success. Any other code becomes an exception built from the
         // FTP client's response.
         if(reply != CypherFtp.COMMAND_OK)
         {
            throw exceptionFromResponse(this.ftpClient, reply);
         }
      }
      catch(FtpException cypherEx)
      {
         throw convertFtpExc(cypherEx);
      }
      finally
      {
         // This runs on every exit, including a non-200 reply or an FTP error, so a failed command
         // never leaves cmdInProgress stuck at true.
         synchronized(this)
         {
            this.cmdInProgress = false;
         }
      }
   }

   // See interface.
   @Override
   public void initialize() throws TrackerException
   {
      initialize(true);
   }

   // See interface.
   @Override
   public void initialize(boolean skipReadyCheck) throws TrackerException
   {
      if ( !readyToInitialize(skipReadyCheck) )
      {
         String msg = Tracker.res.getString("Tracker_Is_Not_Ready");
         throw new TrackerException(msg);
      }

      // The decision uses encoder status read before the init command is sent. The custom routine
      // runs only if that init succeeded, because trackerCommand throws otherwise.
      boolean useCustomInitRoutine = shouldRunLineJumpCorrection();
      this.trackerCommand("init", 180000);

      // custom routine must run after a successful tracker init command
      if (useCustomInitRoutine)
      {
         customInitialize();
      }
   }

    /**
    * Runs the encoder line jump correction and then checks that the
    * custom initialization succeeded.
    *
    * @throws TrackerException If the custom initialization did not succeed.
    */
   private void customInitialize() throws TrackerException {
      // A failure in the correction itself is printed and ignored. Whether initialization passes
      // depends only on customInitialized().
      try {
         runEncoderLineJumpCorrection();
      } catch(Exception exception) {
         PrintException.print(exception);
         // error occured during running line jump correction
         // however, we accept this failure quietly
      }

      boolean success = customInitialized();
      if (success == false) {
         String msg = Tracker.res.getString("Failed_To_Initialize_Tracker");
         throw new TrackerException(msg);
      }
   }

   /**
    * Checks the azimuth and zenith encoder reading status.
    *
    * @return <code>true</code> if both encoder reading status values have
    * bit 0x20 set, otherwise <code>false</code>.
    *
    * @throws TrackerException If framework entered an unstable state.
    */
   private boolean shouldRunLineJumpCorrection() throws TrackerException {
      DataTag[] tags = new DataTag[2];
      tags[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
      tags[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");

      Object[] data = this.readOneTimeData(tags);
      int val = ((Integer)data[0]).intValue();
      int val1 = ((Integer)data[1]).intValue();

      // Both encoders need bit 0x20. For example, 0x24 and 0x20 give true, while 0x24 and 0x04
      // give false. The data array follows the tag order, so index 0 is azimuth and index 1 is
      // zenith.
      return (0x20 & val) != 0 && (0x20 & val1) != 0;
   }
    
    private boolean printOutput = false;
 




    /**
     * Runs the encoder line-jump correction: slews slowly across the index marks while sampling,
     * finds where each axis's index latch rises and falls, and writes new index offsets computed
     * from those samples. It returns quietly if compensation is unsupported, was never run, or
     * background data stops arriving; it throws if no latch is found or the write fails.
     */
    private void runEncoderLineJumpCorrection() throws TrackerException
    {
        final int numRevolutionsToRotate = 2;
        final int maxDataPoints = 25000;
        final int encoderCountsPerRev = 8192;
        final int tolerateNoDataErrors = 25;
        

        boolean compensationSupported = true;
        try
        {
            // This read is only a probe. A TrackerException means the tracker has no compensation
            // data, and the method then does nothing.
            readOneTimeData(new DataTag[] { new DataTagDouble("servo.compensation.azimuth.ref.value") });
        }
        catch (TrackerException e)
        {
            compensationSupported = false;
        }
        if (!compensationSupported)
            return;
        

        
        final int numTrailingDataPts = 1000;
        
        


        double azRef = Double.NaN;
        long azIP = 0;
        double azIV = Double.NaN;
        double azIndexOffset = Double.NaN;

        double zeRef = Double.NaN;
        long zeIP = 0;
        double zeIV = Double.NaN;
        double zeIndexOffset = Double.NaN;
        
        boolean azLeadingEdgeFound = false;
        boolean azTrailingEdgeFound = false;
        boolean zeLeadingEdgeFound = false;
        boolean zeTrailingEdgeFound = false;      
        
        int stopCount = 0;

        
        PrintWriter printWriter = null;
        ArrayList rawData = new ArrayList(maxDataPoints);
        
        try
        {
            try
            {
                String filename = "StartupChecks";
                getLogFileEnvPath(filename + "\\" + filename + "Log.txt");
                String text = "";
                
                log(printWriter,text);
                text = "Initialize Driver " + (new Date()).toString();
                log(printWriter,text);
            }
            catch (Exception e)
            {

            }

            // The MCU version is unpacked one byte per component for the log line.
            int VersionComponents[] = convertToVersionNumber(MCUVersionNumber);
            String text = "MCU " + VersionComponents[0] + "." + VersionComponents[1] + "." +
                          VersionComponents[2] + "." + VersionComponents[3] + 
                          " Driver " + "Driver_b4.3.0.18";
            log(printWriter,text);
            
            
            Object[] data = readOneTimeData(new DataTag[]
                {
                    new DataTagUnsigned32("servo.compensation.azimuth.ip.value"),
                    new DataTagDouble("servo.compensation.azimuth.iv.value"),
                    new DataTagDouble("servo.compensation.azimuth.ref.value"),
                    new DataTagUnsigned32("servo.compensation.zenith.ip.value"),
                    new DataTagDouble("servo.compensation.zenith.iv.value"),
                    new DataTagDouble("servo.compensation.zenith.ref.value")
                });
            double sum = ((Long) data[0]).longValue() + ((Double) data[1]).doubleValue() +
                         ((Double) data[2]).doubleValue() + ((Long) data[0]).longValue() +
                         ((Double) data[1]).doubleValue() + ((Double) data[2]).doubleValue();
            // If the stored compensation values sum to exactly 0, they are taken as never
            // computed. This returns without an exception, so initialization continues. The
            // finally block still sends the stop, debug-off and slew-stop commands.
            if (sum == 0)
            {
                text = "Encoder Line jump compensation has not been run on this tracker. Cannot execute line jump in driver";
                log(printWriter,text);
                return;
            }

            
            trackerCommand("debug on enc", 180000);
            
            data = readOneTimeData(new DataTag[]
                {
                    new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
                    new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value")
                });
            
            if (printWriter != null)
            {
                double azindexoffset = ((Double) data[0]).doubleValue();
                double zeindexoffset = ((Double) data[1]).doubleValue();
                text = "Az Offset: " + azindexoffset  + " Ze Offset: " + zeindexoffset;
                log(printWriter,text);
            }

            data = readOneTimeData(new DataTag[]{
                    new DataTagDouble("servo.compensation.azimuth.ref.value"),            	//azRef
                    new DataTagDouble("servo.compensation.zenith.ref.value")					//zeRef
                });
            
             azRef = ((Double) data[0]).doubleValue();           
             // Target is just below the reference: 2 × 2π / 8192 ≈ 0.001534 rad under azRef or
             // zeRef. Rotating back up from there crosses the index mark.
             double azTo = azRef - (numRevolutionsToRotate * 2*Math.PI / encoderCountsPerRev);
             zeRef = ((Double) data[1]).doubleValue();
             double zeTo = zeRef - (numRevolutionsToRotate * 2*Math.PI / encoderCountsPerRev);
             text = "Az ref: " + azRef + " Ze ref: " + zeRef;
             log(printWriter,text);

             text = "moveaxis " + azTo + " " + zeTo + " a";
             log(printWriter,text);
             trackerCommand(text, 180000);
            
            // Tag order sets the element indexes used below: 0 is the azimuth latch, 8 the zenith
            // latch, and 16 and 17 the command positions. Reordering or inserting tags breaks the
            // reads in the loop and in the unpacking step.
            final DataTag[] tags = new DataTag[] {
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

            final MeasureCfg measureCfg= new MeasureCfg(1,new NullFilter(),new NullStartTrigger(),new IntervalTrigger(0.004));
            startFactoryBkndMeasure(measureCfg, tags);
            // The measurement is started before the slew, so the samples cover the motion from its
            // start.
            trackerCommand("slew 0.00005 0.00005 100", 180000);
            text = "Executed slew";
            log(printWriter,text);

            int collectDataCounter = 0;
            while (true)
            {
                
            	// Only consecutive misses count, because each received sample resets the counter.
            	// There is no wait between attempts, so this limits attempts, not time. The return
            	// still runs the finally block.
            	if(collectDataCounter > tolerateNoDataErrors)
            	{
            		text = "Initialize failed. Could not obtain background data";
            		log(printWriter,text);
            		return;
            	}        	

            	MeasureData[] mData;
            	try
            	{
            		mData = readFactoryBkndMeasureData(1);
            	} catch (NoDataAvailableException e)
            	{
            		collectDataCounter++;
            		continue;
            	}            	
            	
            	collectDataCounter = 0;

            	rawData.add(mData[0]);
            	// index-latched flags of the azimuth and zenith encoders
            	long azLatched = ((Long)mData[0].getDataElement(0)).longValue();
            	long zeLatched = ((Long)mData[0].getDataElement(8)).longValue();
            	
                // The leading edge is the first sample with the latch at 1. The trailing edge is
                // the first 0 after it. Later pulses do not change either flag.
                if ((azLatched == 1) && !azLeadingEdgeFound )
                {
                    azLeadingEdgeFound = true;
                    text = "azLeadingEdgeFound";
                    log(printWriter,text);
                }
                if ((azLatched == 0) && azLeadingEdgeFound && !azTrailingEdgeFound)
                {
                    azTrailingEdgeFound = true;
                    text = "azTrailingEdgeFound";
                    log(printWriter,text);
                }

                if ((zeLatched == 1) && !zeLeadingEdgeFound )
                {
                    zeLeadingEdgeFound = true;
                    text = "zeLeadingEdgeFound";
                    log(printWriter,text);
                }
                if ((zeLatched == 0) && zeLeadingEdgeFound & !zeTrailingEdgeFound)
                {
                    zeTrailingEdgeFound = true;
                    text = "zeTrailingEdgeFound";
                    log(printWriter,text);
                }

                // Only once all four edges are seen, count consecutive samples with both latches
                // at 0; any latched sample resets the count. The loop ends after
                // numTrailingDataPts + 1 = 1001 such samples in a row.
                if (azLeadingEdgeFound && azTrailingEdgeFound && zeLeadingEdgeFound && zeTrailingEdgeFound )
                {
                    if ((azLatched == 0) && (zeLatched == 0))
                    {
                    	stopCount++;                    	
                    }
                    else
                    {
                    	stopCount = 0;
                    }
                    
                    if (stopCount > numTrailingDataPts)
                    {  	
                       	break;
                    }                    
                }


                // The hard cap ends collection at 25001 samples even if the edges were not found.
                // The check after the loop then throws Failed_to_Find_Latch.
                if (rawData.size() > maxDataPoints)
                {
                	break;
                }
            }

            stopFactoryBkndMeasure();
            text = "stopMeasure";
            log(printWriter,text);

            trackerCommand("debug off enc", 180000);

            trackerCommand("slew 0 0 0", 180000);
            text = "stop slew";
            log(printWriter,text);

            try
            {
                // Waits 2 s after stopping the slew before using the data. An interrupt ends the
                // wait early and is ignored.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
            }

            text = "save data";
            log(printWriter,text);

            
            if (azLeadingEdgeFound && azTrailingEdgeFound && zeLeadingEdgeFound && zeTrailingEdgeFound)
            {
            	long[] azLatched = new long[rawData.size()];
            	double[] azEncoder = new double[rawData.size()];
            	double[] azSin1 = new double[rawData.size()];
            	double[] azCos1 = new double[rawData.size()];
            	double[] azSin2 = new double[rawData.size()];
            	double[] azCos2 = new double[rawData.size()];
            	double[] azSin3 = new double[rawData.size()];
            	double[] azCos3 = new double[rawData.size()];

            	long[] zeLatched = new long[rawData.size()];
            	double[] zeEncoder = new double[rawData.size()];
            	double[] zeSin1 = new double[rawData.size()];
            	double[] zeCos1 = new double[rawData.size()];
            	double[] zeSin2 = new double[rawData.size()];
            	double[] zeCos2 = new double[rawData.size()];
            	double[] zeSin3 = new double[rawData.size()];
            	double[] zeCos3 = new double[rawData.size()];

            	double[] azCommPos = new double[rawData.size()];
            	double[] zeCommPos = new double[rawData.size()];

            	
            	for (int i = 0; i < rawData.size(); i++)
            	{
            		// The counter restarts at 0 for every sample, so elements 0 to 15 are read in
            		// tag order. The command positions are read by fixed index instead.
            		int offsetCounter = 0;

            		MeasureData measureData = (MeasureData)rawData.get(i);
    				azLatched[i] = ((Long)measureData.getDataElement(offsetCounter++)).longValue();
    				azEncoder[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				
    				azSin1[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				azCos1[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();

                	azSin2[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	azCos2[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	
                	azSin3[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	azCos3[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				
    				zeLatched[i] = ((Long)measureData.getDataElement(offsetCounter++)).longValue();
    				zeEncoder[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				
    				zeSin1[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				zeCos1[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				
                	zeSin2[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	zeCos2[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	
                	zeSin3[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	zeCos3[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	
                	azCommPos[i] = ((Double)measureData.getDataElement(16)).doubleValue();
                	zeCommPos[i] = ((Double)measureData.getDataElement(17)).doubleValue();
                	
            	}
 
            	// Compensation values are read again after collection, and these are the values
            	// passed to the calculation. The unsigned 32-bit ip arrives as a Long. The (int)
            	// cast keeps its low 32 bits, so values above 2^31 − 1 become negative.
            	data = readOneTimeData(new DataTag[]
           			{
                        new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),      //azIndexOffset						
                        new DataTagDouble("servo.compensation.azimuth.ref.value"),								//azRef
                        new DataTagDouble("servo.compensation.azimuth.iv.value"),				 				//azIV
                        new DataTagUnsigned32("servo.compensation.azimuth.ip.value")							//azIP
           			});

            	                
            	text = "Values being sent to math Az";
            	log(printWriter,text);
            	text = "Index Offset " + data[0] + " Az ref " + data[1] + " Az iv " + data[2] +  " Az ip " + data[3];
            	log(printWriter,text);

            	
            	azIndexOffset = (Double)data[0];
            	azRef = (Double)data[1];
            	azIV = (Double)data[2];
            	azIP = (Long)data[3];
            	
            	
            	double azNewIndxOffset = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse("azimuth",
 						printWriter,
 						azIndexOffset,
 						azRef,
 						azIV,
 						(int)azIP,
 						azEncoder,
 						azLatched,
 						azSin1,
 						azCos1,
 						azSin2,
 						azCos2,
 						azSin3,
 						azCos3,
 						azCommPos);
            	
                data = readOneTimeData(new DataTag[]
            			{
                            new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),    //zeIndexOffset	
                            new DataTagDouble("servo.compensation.zenith.ref.value"),							   //zeRef
                            new DataTagDouble("servo.compensation.zenith.iv.value"),				 			   //zeIV
                            new DataTagUnsigned32("servo.compensation.zenith.ip.value")							   //zeIP
            			});

            	text = "Values being sent to math Ze";
            	log(printWriter,text);
            	text = "Index Offset " + data[0] + " Ze ref " + data[1] + " Ze iv " + data[2] +  " Ze ip " + data[3];
            	log(printWriter,text);

            	zeIndexOffset = (Double)data[0];
            	zeRef = (Double)data[1];
            	zeIV = (Double)data[2];
            	zeIP = (Long)data[3];
            	
            	double zeNewIndxOffset = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse("zenith",
 						printWriter,
 						zeIndexOffset,
 						zeRef,
 						zeIV,
 						(int)zeIP,
 						zeEncoder,
 						zeLatched,
 						zeSin1,
 						zeCos1,
 						zeSin2,
 						zeCos2,
 						zeSin3,
 						zeCos3,
 						zeCommPos);
            	
            	
            	
            	final DataTag[] dataTags = new DataTag[] {
            			new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
            			new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
            			new DataTagUnsigned32("position_device.azimuth_encoder.compensation.index_offset.time.value"),
            			new DataTagUnsigned32("position_device.zenith_encoder.compensation.index_offset.time.value"),
                	};

            	text = "Turn motors off before writing values";
            	log(printWriter,text);
            	// Motors are off while the offsets are written. If the write fails they are
            	// switched back on before the exception is thrown, so neither exit leaves them
            	// off.
            	changeMotorState(false);

                text = "Update new Values";
                log(printWriter,text);
                
                long now = System.currentTimeMillis();
                // Milliseconds become whole seconds, e.g. 12345 ms gives 12. The same value is
                // stored as the time for both axes.
                now = now/1000;
                text = "New Az Offset: " + azNewIndxOffset  + " New Ze Offset: " + zeNewIndxOffset + " timestamp: " + now;
                log(printWriter,text);
                try
                {
                	writeOneTimeData(dataTags, new Object[] { new Double(azNewIndxOffset), new Double(zeNewIndxOffset),
                			new Long(now),new Long(now)});
                	text = "Updated new Values";
                	log(printWriter,text);
                }
                catch(TrackerException e)
                {
                	text = "Failed to update new Values";
                	log(printWriter,text);
                	changeMotorState(true);

                    throw new TrackerException (Tracker.res.getString("Failed_To_Update_Line_Jump_Correction_Values"));
                }
                
            	text = "Turning motors on";
            	log(printWriter,text);
            	changeMotorState(true);
            	return;
            	
            }
            else
            {
            	text = "Initialize failed, Failed to find latch";
            	log(printWriter,text);
                throw new TrackerException (Tracker.res.getString("Failed_to_Find_Latch"));
            }

        }
        finally
        {
        	
        	// Runs on every exit, including the early returns and the thrown exceptions. On the
        	// normal path it repeats the stop and slew commands already sent. An exception from
        	// any of these calls replaces one already being thrown and skips the later steps.
        	String text = "in finally";
        	log(printWriter,text);
        	stopFactoryBkndMeasure();
        	trackerCommand("debug off enc", 180000);
        	trackerCommand("slew 0 0 0", 180000);
        	rawData.clear();
        	if(printWriter != null)
        	{
            	printWriter.flush();
                printWriter.close();        		
        	}
        }
    }
    
    private void log(String logText )
    {
    	if(printOutput)
    	{
    	}
    }

    /**
     * Writes to the file only when a writer is given, then always passes the text on to
     * log(String).
     */
    private void log(PrintWriter printWriter, String logText)
    {
    	if(printWriter != null)
    	{
        	printWriter.println(logText);
    	}
    	log(logText);    	
    }
    
    /**
     * Writes one CSV row per sample: the time, then each element, with a header of TimeStamp and
     * the tag names. An existing file is first renamed by appending the current milliseconds and
     * ".csv", so earlier data is kept. IOException is ignored.
     */
    private void saveRawData(DataTag[] tags,  ArrayList measureData)
    {
    	final String strSeparator =  ",";
    	
        String userDirectory = System.getProperty("user.dir");
        String filename = "\\linejump.csv";
        PrintWriter printWriter = null;

        try
        {

            File file = new File(userDirectory + filename);
            if (file.exists())
            {
            	String stringmillisecond =  Long.toString(System.currentTimeMillis());
                String newfilename = userDirectory + filename + stringmillisecond + ".csv";
                File newfile = new File(newfilename);

                if (file.exists())
                {
                	file.renameTo(newfile);
                }
            }


            printWriter = new PrintWriter(new FileWriter(userDirectory + filename, true), false);


            String headerText = "TimeStamp" + strSeparator;
            if (printWriter != null)
            {
                for (int index = 0; index < tags.length; index++)
                {
                	final DataTag dataTag = tags[index];
                	
                	headerText += dataTag.getName() + strSeparator;
                }

                printWriter.println(headerText);


            	for (int i = 0; i < measureData.size(); i++)
                {


            		MeasureData mData = (MeasureData) measureData.get(i);
                    String dataLine = mData.time() + strSeparator;
                    for (int dataElementIndex = 0; dataElementIndex < mData.getNumDataElements(); dataElementIndex++)
                    {
                        if (mData.getDataElement(dataElementIndex) instanceof Double)
                        {
                            double dataElement = ((Double) mData.getDataElement(dataElementIndex)).doubleValue();
                            dataLine += dataElement + strSeparator;
                        }
                        else if (mData.getDataElement(dataElementIndex) instanceof Integer)
                        {
                            int dataElement = ((Integer) mData.getDataElement(dataElementIndex)).intValue();
                            dataLine += dataElement + strSeparator;
                        }
                        else if (mData.getDataElement(dataElementIndex) instanceof Long)
                        {
                            long dataElement = ((Long) mData.getDataElement(dataElementIndex)).longValue();
                            dataLine += dataElement + strSeparator;
                        }
                    }
                    printWriter.println(dataLine);

                }
            	
                printWriter.println();
                printWriter.flush();
                printWriter.close();
            }
        }
        catch (IOException e)
        {
        }
    }


    /**
     * Converts the version number in from a long to an int[4]
     *
     * @param VersionNumber Version Number packed into a long, one byte per component
     *
     * @return integer array, 4 array elements
     */
    protected int[] convertToVersionNumber(long VersionNumber)
    {
        // Takes the low four bytes, most significant first, e.g. 0x01020304 gives {1, 2, 3, 4}.
        // Bits above 32 are ignored.
        int[] toReturn = new int[4];
        long mask = 0xFF;
        toReturn[0] = Integer.parseInt(Long.toString((VersionNumber & (mask << 24)) >> 24));
        toReturn[1] = Integer.parseInt(Long.toString((VersionNumber & (mask << 16)) >> 16));
        toReturn[2] = Integer.parseInt(Long.toString((VersionNumber & (mask << 8)) >> 8));
        toReturn[3] = Integer.parseInt(Long.toString(VersionNumber & mask));
        return toReturn;
    }
    
    /**
     * Builds ALLUSERSPROFILE + a fixed vendor folder + fileName. Only when os.name is exactly
     * "Windows XP" is the last segment of APPDATA inserted as well, leading backslash included.
     * APPDATA must then be set, and ALLUSERSPROFILE must always be set, or a NullPointerException
     * follows.
     */
    private static String getLogFileEnvPath(String fileName)
    {
      String path = "";
      String stubDir = "";
      stubDir = System.getenv("APPDATA");
      path = System.getenv("ALLUSERSPROFILE");
      String os = null;
      os = System.getProperty("os.name");
      if (os.equals("Windows XP")) {
        int a = 0;
        int b = 0;
        
        a = stubDir.lastIndexOf("\\");
        b = stubDir.length();
        String lastDir = stubDir.substring(a, b);
        path = path.concat(lastDir);
      }
      path = path.concat( "\\Northwind Optics\\");
      path = path.concat(fileName);

      

      return path;
    }    
    

    @Override
    public void initializeSmart() throws TrackerException
    {
        initializeSmart(true);
    }

    @Override
    public void initializeSmart(boolean prismMode) throws TrackerException
    {
        if (!readyToInitialize(prismMode))
        {
            throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
        }

        // The decision is taken before "init smart" runs, so it reflects the tracker's state
        // before initialization.
        final boolean lineJumpCorrectionRequired = shouldRunLineJumpCorrection();
        trackerCommand("init smart", 180000);
        if (lineJumpCorrectionRequired)
        {
        	customInitialize();
        }
    }

    @Override
    public void move(double azimuth, double zenith, double distance, boolean relative) throws
        TrackerException
    {
        String command = "move " + azimuth + " " + zenith + " " + distance +
                         ((relative) ? " r" : " a");
        // A NoTargetException is ignored, so the move counts as done even without a target. Other
        // TrackerExceptions propagate.
        try
        {
            trackerCommand(command, 15000);
        }
        catch (NoTargetException ntge)
        {
        }

    }

    @Override
    public void move(double azimuth, double zenith, double distance, boolean backsight,
	                 boolean relative) throws TrackerException
    {
        String command = "move " + azimuth + " " + zenith + " " + distance +
                         ((relative) ? " r" : " a") + ((backsight) ? " b" : " f");
        try
        {
            trackerCommand(command, 15000);
        }
        catch (NoTargetException ntge)
        {
        }
    }

    /**
     * Drives the tracking mechanism to the home position. If the backsight argument is true, then the tracking
     * mechanism is driven to the backsight side. If the backsight argument is false, then the tracking
     * mechanism is driven to the frontsight side.
     *
     * @param backsight true, if the tracking mechanism should be driven to the backsight side.
     *
     *
     * @throws TrackerException - if any error occurs.
     */
    @Override
    public void home(boolean backsight) throws TrackerException
    {
        trackerCommand ("home" + ((backsight) ? " b" : ""), 120000);
    }

	/**
	 * Toggles the mirror to the opposite sight of its present orientation 
	 **/
	@Override
	public void toggleSightOrientation() throws TrackerException
	{
		trackerCommand("backsight", 600000);
	}

    /**
     * Performs a search for the target within a specified angle or until a
     * timeout occurs.
     *
     * @param angle - the maximum angle to search for the target.
     * @param timeout - the timeout value for the search.
     *
     * @throws TrackerException - If any error occurs or the timeout is below 1000.
     */
    @Override
    public void search(double angle, int timeout) throws TrackerException
    {

        // Timeouts below 1000 are rejected, and 1000 itself is allowed. The overloads without a
        // timeout use 600000.
        if (timeout < 1000)
        {
            throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
        }

        executeTrackerCommand("fr " + angle, timeout);

    }

    @Override
    public void search(double angle1, double angle2, int timeout) throws TrackerException
    {
        if (timeout < 1000)
        {
            throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
        }

        executeTrackerCommand("fr " + angle1 + " " + angle2, timeout);

    }

    @Override
    public void search(double angle1, double angle2) throws TrackerException
    {
        trackerCommand("fr " + angle1 + " " + angle2, 600000);

    }

    @Override
    public void search(double angle) throws TrackerException
    {
        trackerCommand("fr " + angle, 600000);
    }

    @Override
    public void changeMotorState(boolean on) throws TrackerException
    {
        // Switching on always adds auto_adjust; switching off sends only "off".
        trackerCommand("motors " + ((on) ? "on auto_adjust" : "off"), 6000);
    }

    @Override
    public void changeTrackingState(boolean on) throws TrackerException
    {
        trackerCommand("tracking " + ((on) ? "on" : "off"), 6000);
    }

    @Override
    public void changeDistanceMeasureMode(DistanceMode mode) throws TrackerException
    {
        if (mode instanceof ADMOnly)
        {
            trackerCommand("dist_mode adm auto_adjust", 6000);
        }
        else if (mode instanceof UserSpecifiedDistance)
        {
            trackerCommand("dist_mode user", 6000);
        }
        else
        {
            throw new UnsupportedFeatureException(Tracker.res.getString("Mode_Not_Supported"));
        }
    }

    @Override
    public void changeTargetType(TargetType targetType) throws TrackerException
    {
        String params = "";

        if (targetType instanceof SMRTargetType)
        {
            double diameter = ((SMRTargetType) targetType).getDiameter();
            // The bands are inclusive. A plain SMR outside every band falls back to smr_user. A
            // windowed SMR outside its bands is rejected, and its 7/8 band is much narrower
            // (±0.000001) than the plain one (±0.0001).
            if (diameter >= 0.038 &&
                diameter <= 0.0382)
            {
                params = "smr_1_1/2";
            }
            else if (diameter >= 0.0126 &&
                     diameter <= 0.0128)
            {
                params = "smr_1/2";
            }
            else if (diameter >= 0.0221 &&
                     diameter <= 0.0223)
            {
                params = "smr_7/8";
            }
            else
            {
                params = "smr_user";
            }
        }
        else if (targetType instanceof WindowedSMRTargetType)
        {
            double diameter = ((WindowedSMRTargetType) targetType).getDiameter();
            if (diameter >= 0.038 &&
                diameter <= 0.0382)
            {
                params = "smr_1_1/2_windowed";
            }
            else if (diameter >= 0.022224 &&
                     diameter <= 0.022226)
            {
                params = "smr_7/8_windowed";
            }
            else
            {
                throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));
            }
        }
        else if (targetType instanceof MirrorTargetType)
        {
            params = "mirror";
        }
		else if (targetType instanceof CatEyeTargetType)
		{
			// Cat-eye targets are refused unless isCatEyeTargetCapable is set. Offset and diameter
			// are sent as Java's default text for a double.
			if(!isCatEyeTargetCapable)
			{
				throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));								
			}
			CatEyeTargetType catEyetargetType = (CatEyeTargetType) targetType;
			final double NominalOffset = catEyetargetType.getOffset();
			final double diameter = catEyetargetType.getDiameter();
					
			
			
			params = "cateye " + NominalOffset + " " + diameter;			 
		}
		else if (targetType instanceof SixDofTargetType)
		{
			params = "sixdof";			 
		}
		
        else
        {
            throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));
        }

        // The target is set first, then saved. If the target command throws, savecfg is never
        // sent.
        trackerCommand("target " + params, 1000);
        trackerCommand("savecfg", 15000);
    }

    /**
     * The FTP transfer is aborted only while a command is in progress. FtpException is ignored, so
     * abort never throws.
     */
    @Override
    public synchronized void abort()
    {
        try
        {
            if (cmdInProgress)
            {
                ftpClient.abort();
            }
        }
        catch (FtpException e)
        {
        }
    }

    @Override
    public void startMeasure(MeasureCfg measureCfg, DataTag[] dataTags) throws TrackerException
    {
        localStartMeasure(measureCfg, dataTags, true);
    }

    /**
     * Tracker state is changed only after the receive response is 200. If the config step returns
     * null, measureTypeList and measureFilter keep their previous values. Synchronized, so two
     * callers cannot both pass the readiness check.
     */
    private synchronized void localStartMeasure(MeasureCfg measureCfg, DataTag[] dataTags,
                                                boolean genMeasure) throws TrackerException
    {

        logLine("Start Measure: " + new Date().toString());

        readyForCommand();

        logLine("Send Measure Cfg: " + new Date().toString());

        Object measureCfgResult = checkAndSendCFGData(measureCfg, dataTags, false, false, ftpClient, "\\data\\measure.arg");

        logLine("in receiveMeasurementData: " + new Date().toString());

        int response = receiveMeasurementData(ftpClient);

        logLine("out receiveMeasurementData: " + response + " " + new Date().toString());

        if (response != CypherFtp.COMMAND_OK)
        {
            throw exceptionFromResponse(ftpClient, response);
        }

        logLine("after in and out receiveMeasurementData: " + response + " " +
                new Date().toString());

        if (measureCfgResult != null)
        {
            int[] sizeData = (int[]) measureCfgResult;
            measureTypeList = sizeData;
            measureFilter = measureCfg.getFilter();
        }
        generalMeasureFlag = genMeasure;
        measureInProgress = true;

        logLine("out localStartMeasure: " + response + " " + new Date().toString());
    }

    /**
     * Connection is checked before busy state, so a disconnected tracker always reports
     * NotConnectedException.
     */
    private void readyForCommand() throws InterfaceBusyException, NotConnectedException
    {
        if (!isConnected())
        {
            throw new NotConnectedException();
        }
        else if (isMeasuring() || cmdInProgress)
        {
            throw new InterfaceBusyException(Tracker.res.getString("Measure_Or_Cmd_In_Progress"));
        }
        else
        {
            return;
        }
    }

    /**
     * Opens an FTP transfer to the given file and sends the measurement configuration as text
     * lines, then ends the transfer. A 150 reply is required to start and 226 to end.
     */
    private void sendMeasureCfg(CypherFtp ftpClient, 
                                MeasureCfg measureCfg, 
                                DataTag[] measurementTags, 
                                String filename) 
                                    throws TrackerException {

        TrackerException measureEx = null;

        // Sends the configuration up to three times. Only failures after the start reply are
        // retried. A non-150 start reply or an FTP error during the start is thrown at once and
        // ends the loop.
        for (int i = 0; i < 3; i++) {
            measureEx = null;
            try {
                int response;
                logLine("in sendMeasureCfg sendFTPStart : " + (new Date()).toString());
                response = sendFTPStart(ftpClient, filename);
                logLine("in sendMeasureCfg sendFTPStart : " + response + ": " +
                      (new Date()).toString());
                switch (response) {
                    case CypherFtp.OPENING_DATA_CONNECTION:
                        // Connection is established, can send configuration.
                        break;
                    default:
                        logLine("sendMeasureCfg sendFTPStart exceptionFromResponse : " + response + ": " +
                              (new Date()).toString());
                        throw exceptionFromResponse(ftpClient, response);
                }
            } catch (FtpException ftpEx) {

                throw convertFtpExc(ftpEx);

            }

            try {

                logLine("in sendMeasureCfg sendLine : " + (new Date()).toString());
                ftpClient.sendLine("maxobs=0");
                ftpClient.sendLine("nsamps=" + measureCfg.getSamplesPerObservation());
                sendStartTrigger(ftpClient, measureCfg);
                sendContinueTrigger(ftpClient, measureCfg);
                sendFilter(ftpClient, measureCfg);
                // One tag line is sent per tag, in array order. An empty array sends no tag lines.
                for (int j = 0; j < measurementTags.length; ++j) {
                    ftpClient.sendLine("tag=" + measurementTags[j].getName());
                }
                logLine("out sendMeasureCfg sendLine : " + (new Date()).toString());

            } catch (FtpException ftpEx) {

                measureEx = convertFtpExc(ftpEx);

            } catch (TrackerException trackerEx) {

                measureEx = trackerEx;

            } finally {

                try {
                    int response;
                    logLine("in sendMeasureCfg sendEnd : " + (new Date()).toString());
                    // The transfer is ended on the connection held by this object.
                    response = this.ftpClient.sendEnd(10000);
                    logLine("out sendMeasureCfg sendEnd : " + (new Date()).toString());
                    // Keeps only the first error of this attempt. The end command is still sent
                    // after a failed line, so the transfer is closed before the next try.
                    if ((measureEx == null)
                        && (response != CypherFtp.DATA_PORT_CLOSED)) {

                        logLine("sendMeasureCfg sendEnd exceptionFromResponse : " + response + ": " +
                              (new Date()).toString());
                        measureEx = exceptionFromResponse(ftpClient, response);
                    }
                } catch (FtpException ftpEx) {
                    // An earlier error from sending the lines takes precedence over a failure
                    // while ending the transfer.
                    if (measureEx == null) {
                        measureEx = convertFtpExc(ftpEx);
                    }
                }

            } // finally

            if (measureEx != null) {
                if ((i + 1) < 3) {
                    // continue to retry sending measurement cfg.
                } else {
                    // give up trying to send measurement cfg.
                    logLine("sendMeasureCfg max tries throw ex: " +
                          (new Date()).toString());
                    throw measureEx;
                 }
            } else {
                // measurement cfg sent. Don't retry.
                return;
            }
        } // for
    }

    /**
     * Opens a datagram socket and asks the tracker to send measurement data
     * to it.
     *
     * @return the reply code of the measure command.
     * @throws TrackerException if a tracker error occurred.
     *
     */
    private int receiveMeasurementData(CypherFtp ftpClient)
    throws TrackerException {

        int response;
        try {

            dgSocket = new DatagramSocket();
            // A receive on this socket waits at most 5000 ms before a SocketTimeoutException is
            // raised.
            dgSocket.setSoTimeout(5000);

            int[] ipAddr = new int[4];
            byte[] ipBytes = ftpClient.getIPAddress().getAddress();
            int portNum = dgSocket.getLocalPort();
            logLine("Measure port: " + portNum);
            for (int i = 0; i < 4; i++) {
                // Java bytes are signed, so an address byte of -64 becomes 192 after adding 256.
                ipAddr[i] = (int) ipBytes[i];
                if (ipAddr[i] < 0) ipAddr[i] += 256;
            }
            // The address and port are sent as six decimal byte values. For example, port 50000 is
            // sent as 195,80, since 195 * 256 + 80 = 50000.
            String getCmd = "measure "
                + ipAddr[0] + ","
                + ipAddr[1] + ","
                + ipAddr[2] + ","
                + ipAddr[3] + ","
                + (portNum / 256) + ","
                + (portNum % 256);
            response = executeMeasureCommand(ftpClient,
                                             getCmd,
                                             10000);

        } catch (SocketException sockEx) {
        
            if (dgSocket != null) {
                dgSocket.close();
            }
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        
        } catch (FtpException ftpEx) {

            throw convertFtpExc(ftpEx);

        }
        return response;
    }

    private void sendStartTrigger(CypherFtp ftpClient,
                                  MeasureCfg measureCfg) 
                                      throws FtpException,
                                             TrackerException {

        StartTrigger startTrig = measureCfg.getStartTrigger();
        if (startTrig instanceof ExternalStartTrigger) {
           ftpClient.sendLine("start_type=digio");
        } else if (startTrig instanceof NullStartTrigger) {
            ftpClient.sendLine("start_type=nopause");
        } else {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Start_Trigger"));
        }
    }

    private void sendContinueTrigger(CypherFtp ftpClient,
                                     MeasureCfg measureCfg) 
                                         throws FtpException,
                                                TrackerException {

        ContinueTrigger contTrig = measureCfg.getContinueTrigger();
        if (contTrig instanceof NullContinueTrigger) {
            ftpClient.sendLine("nth_type=noseq");
        } else if (contTrig instanceof ExternalContinueTrigger) {
            ftpClient.sendLine("nth_type=digio");
        } else if (contTrig instanceof IntervalTrigger) {
            ftpClient.sendLine("nth_type=time");
            IntervalTrigger intTrig = (IntervalTrigger) contTrig;
            ftpClient.sendLine("obsrate=" + intTrig.getObservationRate());
        } else if (contTrig instanceof DistanceTrigger) {
            ftpClient.sendLine("nth_type=distance");
            DistanceTrigger distTrig = (DistanceTrigger) contTrig;
            ftpClient.sendLine("distance=" + distTrig.getDistance());
        } else {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Continue_Trigger"));
        }
    }

    private void sendFilter(CypherFtp ftpClient,
                            MeasureCfg measureCfg) 
                                throws FtpException,
                                       TrackerException {

        Filter filter = measureCfg.getFilter();
        if (filter instanceof NullFilter) {
           ftpClient.sendLine("filter=none");
        } else if (filter instanceof AverageFilter) {
           ftpClient.sendLine("filter=firstorder");
        } else if (filter instanceof StdDevFilter) {
           ftpClient.sendLine("filter=stddev");
        } else if (filter instanceof AdaptiveFilter) {
           ftpClient.sendLine("filter=adaptive");
           AdaptiveFilter adFilt = (AdaptiveFilter) filter;
           ftpClient.sendLine("sdm=" + adFilt.getSdm());
           // Used when the adaptive filter is not the internal variant, which supplies its own
           // mask.
           int maskVal = 0xFFFF; // Default mask value
           if (filter instanceof AdaptiveFilterInternal) {
               AdaptiveFilterInternal adFiltInt = (AdaptiveFilterInternal) filter;
               maskVal = adFiltInt.getStatusMask();
           }
           ftpClient.sendLine("statusmask=" + maskVal);
        } else if (filter instanceof InterpolationFilter) {
           ftpClient.sendLine("filter=linearinterpolation");
        } else {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Filter"));
        }
    }

    /**
     * Maps an FTP reply code to a tracker exception, using the last reply text as the message. If
     * that text cannot be fetched, a CommunicationException is returned whatever the code.
     */
    private static TrackerException exceptionFromResponse(CypherFtp ftpClient,
                                                          int response) {
        TrackerException excpt;
        String msg;
        try {
            msg = ftpClient.getLastResponse();
            logLine("getLastResponse exceptionFromResponse: " + msg + " : " +
                  (new Date()).toString());
        } catch (FtpException e) {
            logLine("Exception getLastResponse exceptionFromResponse");
            if (debugWriter != null) {
               e.printStackTrace(debugWriter);
            }
            return new CommunicationException(Tracker.res.getString("Unexpected_FTP_Exception_Last_Response"));
        }
        switch (response) {
            case 340:
                excpt = new RequestException(msg);
                break;
            case CypherFtp.OUT_OF_SESSIONS:
            case CypherFtp.CANNOT_OPEN_DATA_CONNECTION:
            case 428:
            case 429:
            case 520:
            case CypherFtp.USER_NOT_LOGGED_IN:
                excpt = new CommunicationException(msg);
                break;
            case 453:
                excpt = new InternalDeviceFailureException(msg);
                break;
            // These replies carry a device reason code in their text, which exceptionFromReason
            // decodes further.
            case CypherFtp.COMMAND_FAILED:
            case 558:
                excpt = exceptionFromReason(msg);
                break;
            case 452:
            case 454:
            case 456:
            case 450:
            case 455:
            case 555:
                excpt = new InternalTrackerException(msg);
                break;
            case 500:
            case 501:
            case 503:
                excpt = new BadCommandException(msg);
                break;
            case 550:
                excpt = new PermissionException(msg);
                break;
            case 552:
            case 557:
                excpt = new FileAccessException(msg);
                break;
            default:
                excpt = new TrackerException(msg);
                break;
        }
        return excpt;
    }

    private static TrackerException convertFtpExc(FtpException ftpEx) {

        try {
            // Rethrowing lets the catch clauses pick the subtype. The specific FTP exceptions must
            // stay before the plain FtpException clause, or they would never be reached.
            throw ftpEx;

        } catch (FtpAbortedException ftpAbortEx) {

            return new AbortedException();

        } catch (FtpAlreadyConnectedException ftpConnEx) {

            return new AlreadyConnectedException();

        } catch (FtpBusyException ftpEx2) {

            return new InterfaceBusyException(Tracker.res.getString("FTP_Busy"));

        } catch (FtpNoResponseException ftpEx2) {
            
            return new NoResponseException();

        } catch (FtpNotConnectedException ftpEx2) {

            return new NotConnectedException();
            
        } catch (FtpException ftpEx2) {

            // A message with no text gets the generic localized message instead.
            if (ftpEx2.getText().equals("")) {
                return new CommunicationException(Tracker.res.getString("Unexpected_FTP_Exception"));
            } else {
                return new CommunicationException(ftpEx2.getText());
            }
        }
    } // convertFtpExc
    
    /**
     * Builds an exception from the hexadecimal reason code in a 556 or 558 reply. Codes with no
     * case fall back to a plain TrackerException.
     */
    private static TrackerException exceptionFromReason(String msg) {

        int code;
        StringTokenizer st = new StringTokenizer(msg);
        st.nextToken();
        String codeStr = st.nextToken();
        try {
            // The message must hold at least two whitespace-separated tokens, and the second is
            // read as hexadecimal. For example, "1B" gives 27, which matches case 0x1B.
            code = Integer.parseInt(codeStr, 0x10);
        } catch (NumberFormatException e) {
            return new CommunicationException(Tracker.res.getString("FTP_Response_String_Not_In_Expected_Format"));
        }
        // The reply text is replaced by the decoded code in decimal. For example, reason 1B is
        // reported as 27.
        msg = Tracker.res.getString("Code") + ": " + code;
        switch (code) {
            case 0x01:
                return new DeviceLockedException(msg);
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x0C:
            case 0x0E:
            case 0x10:
            case 0x11:
            case 0x19:
            case 0x30:
                return new InternalTrackerException(msg);
            case 0x05:
            case 0x0F:
            case 0x17:
            case 0x44:
                return new MotorStateException(msg);
            case 0x06:
            case 0x13:
                return new LaserStateException(msg);
            case 0x0D:
                return new NoTargetException(msg);
            case 0x12:
                return new DoubleFaultException(msg);
            case 0x1B:
            case 0x31:
                return new DistanceSetException(msg);
            case 0x1E:
                return new TrackingStateException(msg);
            case 0x45:
                return new InternalDeviceFailureException(msg);
            case 0x46:
                return new HardwareNotInstalledException(msg);
            case 0x5a:
                return new TrackerException(Tracker.res.getString("ADM_Darklev_Execeded_Threshold"));
            case 0x5d:
                return new TrackerException(Tracker.res.getString("ADM_Failed_To_Stabilize"));
            default:
                return new TrackerException(msg);
        }
    }

    /**
     * Maps each tag class to the type code that readDataElement decodes. Any other tag class is
     * rejected before data is read.
     */
    private static int[] createTypeList(DataTag[] tags) throws TrackerException {

        int[] typeList = new int[tags.length];
        for (int i = 0; i < typeList.length; ++i) {
            if (tags[i] instanceof DataTagUnsigned8) {
                typeList[i] = UNSIGNED8;
            } else if (tags[i] instanceof DataTagUnsigned16) {
                typeList[i] = UNSIGNED16;
            } else if (tags[i] instanceof DataTagUnsigned32) {
                typeList[i] = UNSIGNED32;
            } else if (tags[i] instanceof DataTagDouble) {
                typeList[i] = DOUBLE;
            } else {
                throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Data_Tag"));
            }
        }
        return typeList;
    }



    public MeasureData[] readMeasureData(int observations)
    throws TrackerException {
        MeasureData[] data;
        // Only one read may run at a time. The flag is released in finally even when the read
        // fails.
        testAndSetReadData(true);
        try {
            data = readData(ftpClient, observations, measureTypeList,
                            measureFilter);
        } catch (IOException ioEx) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        } catch (FtpException ftpEx) {
            throw convertFtpExc(ftpEx);
        } finally {
            releaseReadData();
        }
        return data;
    }

    private void testAndSetReadData(boolean measure)
    throws TrackerException {

        synchronized (this) {
            if (!isConnected()) throw new NotConnectedException();
            // The flag separates general measurements (true) from point measurements (false). A
            // read must match the mode of the running measurement.
            if (!isMeasuring() || (measure != generalMeasureFlag)) throw new NoDataAvailableException();
            if (readInProgress) throw new InterfaceBusyException(Tracker.res.getString("Read_In_Progress"));
            // The check and the set happen under the same lock, so a second concurrent read gets
            // InterfaceBusyException. The finally blocks of the callers clear the flag again.
            readInProgress = true;
        }
    }

    /**
     * Receives one datagram per observation, blocking until it arrives or the socket times out.
     * Zero observations return an empty array.
     */
    private MeasureData[] readData(CypherFtp ftpClient,
                                   int observations,
                                   int[] typeList, 
                                   Filter filt)
    throws IOException,
           FtpException {

        long secTime;

        MeasureData[] measureData = new MeasureData[observations];

        for (int i = 0; i < measureData.length; ++i) {
            Object[] returnData;
            double timeStamp;

            if (filt instanceof StdDevFilter) {
                // Each value fills an 8-byte slot, after an 8-byte time stamp. For example, three
                // tags need 3 * 8 + 8 = 32 bytes. A standard deviation filter doubles this to 64,
                // to hold a second set of values.
                buf = new byte[((typeList.length * 8) + 8) * 2];
            } else {
                buf = new byte[(typeList.length * 8) + 8];
            }
            packet = new DatagramPacket(buf, buf.length);

            receiveDgPacket(dgSocket, packet);

            // The buffer is new for each observation, so any bytes a shorter datagram does not
            // fill read as zero.
            ByteArrayInputStream bytes = new ByteArrayInputStream(packet.getData());
            DataInputStream data = new DataInputStream(bytes);

            // Time stamp: seconds followed by microseconds.
            returnData = new Object[typeList.length];
            secTime = data.readInt();
            int microTime = data.readInt();                
            // For example, 100 seconds and 250000 microseconds give 100.25.
            timeStamp = secTime + microTime / 1000000D;
            for (int j = 0; j < typeList.length; j++) {
                returnData[j] = readDataElement(data, typeList[j]);
            }
            MeasureStdDev stdDev = null;
            // If measurement filter is of type StdDevFilter, standard deviation data should be returned
            if (filt instanceof StdDevFilter) {
                Object[] stdDevData = new Object[typeList.length];
                for (int j = 0; j < typeList.length; j++) {
                    stdDevData[j] = readDataElement(data, typeList[j]);
                }
                stdDev = new MeasureStdDev(stdDevData);
            }
            measureData[i] = new MeasureData(timeStamp, returnData, stdDev);
        }
        return measureData;
    }

    private void releaseReadData() {
        readInProgress = false;
    }

    private Object readDataElement(DataInputStream data, int type) 
    throws FtpException, IOException {
        
        Number dataObject = null;
        switch (type) {
            case UNSIGNED8:
                // Masking turns a signed byte of -1 into 255. The skip then moves past the rest of
                // the 8-byte slot.
                short byteData = data.readByte();
                // The byte is read signed but holds an unsigned value.
                byteData = (short) (0x00FF & byteData);
                dataObject = new Short(byteData);
                data.skip(7);
                break;
            case UNSIGNED16:
                int shortData = data.readUnsignedShort();
                dataObject = new Integer(shortData);
                data.skip(6);
                break;
            case UNSIGNED32:
                // The mask gives a value from 0 to 4294967295. The skip then moves past the rest
                // of the 8-byte slot.
                long longData = data.readInt() & 0xFFFFFFFFL; // longs are used as unsigned ints!
                dataObject = new Long(longData);
                data.skip(4);
                break;
            case DOUBLE:
                double doubleData = data.readDouble();
                dataObject = new Double(doubleData);
                break;
            // An unknown type code yields null and consumes no bytes. Codes 1 to 4 are the ones
            // createTypeList produces.
            default:
                break;
        }
        return dataObject;
    }

    /**
     * Stops measurement started with <code>startMeasure</code>.
     *
     * @throws TrackerException if a tracker error occurred.
     */
    public synchronized void stopMeasure() throws TrackerException {
        localStopMeasure(true);
    }

    private synchronized void localStopMeasure(boolean measure)
    throws TrackerException {
        if (!isConnected()) throw new NotConnectedException();
        // Does nothing when no measurement runs, or when the running one is of the other mode.
        if (isMeasuring() && (measure == generalMeasureFlag)) {
            try {
                executeMeasureCommand(ftpClient, "measure", 10000);
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch (FtpIOException fIOEx) {
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch (FtpNoResponseException fNRx) {
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch(FtpException ftpEx) {
                throw convertFtpExc(ftpEx);
            }
        }
    }

    /**
     * Starts a point measurement with the supplied configuration.
     *
     * @param measureCfg the measurement configuration.
     * @throws TrackerException if a tracker error occurred.
     */
    public void startMeasurePoint(MeasureCfg measureCfg) 
                        throws TrackerException {

        localStartMeasure(measureCfg, pointMeasurementTags, false);
    }


    public MeasurePointData[] readMeasurePointData(int observations)
    throws TrackerException {
        MeasurePointData[] data;
        testAndSetReadData(false);
        try {
            data = readPointData(ftpClient, observations, measureFilter);
        } catch (IOException ioEx) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        } catch (FtpException ftpEx) {
            throw convertFtpExc(ftpEx);
        } finally {
            releaseReadData();
        }
        return data;
    }

    /**
     * Reads len point datagrams from the socket chosen by asynchronous and factory, decodes them,
     * and rejects implausible ones. It blocks until len points are accepted or the connection
     * drops.
     */
    private MeasurePointData[] localReadPointData(CypherFtp cypherFtp, int len, Filter filter, boolean asynchronous, boolean factory)
            throws IOException, FtpException {
        int i;
        double latitude, longitude, zoffset, azimuth, alarmElevation;
        int errorBits4, errorBits5, errorBits6;
        boolean isUpToEight = false;
        MeasurePointData[] ret = new MeasurePointData[len];
        // These defaults are what a non-six-DOF point carries; the -1 error bits are only tested
        // when sixDofCapableTrk is true.
        latitude=0;
        longitude=0;
        zoffset=0;
        errorBits4=-1;
        errorBits5=-1;
        errorBits6=-1;

        DataInputStream in;
        int sizeDg = 256;
        // Six-DOF packets carry three more channels plus their std devs, so the receive buffer is
        // doubled.
        if (sixDofCapableTrk) sizeDg = 512;
        for (i = 0; i < len; i++) {
            if (!asynchronous) {
                buf = new byte[sizeDg];
                packet = new DatagramPacket(buf, buf.length);
                receiveDgPacket(dgSocket, packet);
                if (null == packet) {
                    throw new IOException();
                }
                in = new DataInputStream(new ByteArrayInputStream(packet.getData()));
            }
            else if (factory) {
                factoryBkndBuf = new byte[sizeDg];
                factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
                receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
                if (null == factoryBkndPacket) {
                    throw new IOException();
                }
                in = new DataInputStream(new ByteArrayInputStream(factoryBkndPacket.getData()));
            }
            else {
                bkndBuf = new byte[sizeDg];
                bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
                receiveDgPacket(bkndDgSocket, bkndPacket);
                if (null == bkndPacket) {
                    throw new IOException();
                }
                in = new DataInputStream(new ByteArrayInputStream(bkndPacket.getData()));
            }

            // UTC time in seconds and microseconds  2*4 bytes
            double t = in.readInt() + ((long)in.readInt()) / 1.0e6;
            
            // Rotation Ch.1 = azimuth
            azimuth = Math.IEEEremainder(((Double)readDataElement(in, DOUBLE)).doubleValue(), 2.0 * Math.PI);
            // readDataElement returns a Double for type 4, an Integer for 2 and a Long for 3, as
            // the casts here require; a different type code would throw ClassCastException.
            int errorBits1 = ((Integer)readDataElement(in, UNSIGNED16)).intValue();

            // Rotation Ch.2 = elevation
            alarmElevation = Math.IEEEremainder(((Double)readDataElement(in, DOUBLE)).doubleValue(), 2.0 * Math.PI);
            int errorBits2 = ((Integer)readDataElement(in, UNSIGNED16)).intValue();

            // Range
            double range =((Double)readDataElement(in, DOUBLE)).doubleValue();
            int errorBits3 = ((Integer)readDataElement(in, UNSIGNED16)).intValue();
            // Any set bit in the three base channels marks the point in error.
            int allErrorBits = errorBits1 | errorBits2 | errorBits3;

            if (sixDofCapableTrk) {
                long whichTracker = ((Long)readDataElement(in,UNSIGNED32)).longValue();
                longitude = ((Double)readDataElement(in, DOUBLE)).doubleValue();
                errorBits4 = ((Integer)readDataElement(in, UNSIGNED16)).intValue();
                latitude = ((Double)readDataElement(in, DOUBLE)).doubleValue();
                errorBits5 = ((Integer)readDataElement(in, UNSIGNED16)).intValue();
                zoffset = ((Double)readDataElement(in, DOUBLE)).doubleValue();
                errorBits6 = ((Integer)readDataElement(in, UNSIGNED16)).intValue();
                // Add new error Bits
                if (whichTracker == 8) {
                    allErrorBits = allErrorBits | errorBits4 | errorBits5 | errorBits6;
                    isUpToEight = true;
                }
            }

            // 0 = no error, 2 = error bit 0 set, 1 = any other error bit set
            int error = 0;

            // Bit 0 wins over the others: 0x0005 gives 2, while 0x0004 gives 1.
            if (allErrorBits != 0) {
                if ((allErrorBits & 0x0001) != 0) {
                    error = 2;
                }
                else {
                    error = 1;
                }
            }

            MeasurePointStdDev stdDev;
            // Std devs are present in the packet only under a StdDevFilter; reading them otherwise
            // would consume bytes that are not there.
            if (filter instanceof StdDevFilter) {
                // read std devs
                double azimuthStd, elevationStd, rangeStd,longStd,latStd,zOffsetStd;

                // Std devs are reduced modulo π and positions modulo 2π; IEEEremainder keeps the
                // result within [-π, π] for 2π, so an azimuth of 7.0 rad becomes about 0.717.
                azimuthStd = Math.IEEEremainder(((Double) readDataElement(in, DOUBLE)).doubleValue(), Math.PI);
                // The skips keep the stream aligned with the fixed packet layout; removing or
                // reordering one shifts every later field.
                in.skip(8);
                elevationStd = Math.IEEEremainder(((Double) readDataElement(in, DOUBLE)).doubleValue(), Math.PI);
                in.skip(8);
                rangeStd = ((Double) readDataElement(in, DOUBLE)).doubleValue();
                // -1 marks extra-channel std devs as absent on trackers without six-DOF
                // capability.
                longStd=-1;latStd=-1;zOffsetStd=-1;
                if (sixDofCapableTrk) {
                    in.skip(8); in.skip(8);
                    longStd = ((Double) readDataElement(in, DOUBLE)).doubleValue();
                    in.skip(8);
                    latStd = ((Double) readDataElement(in, DOUBLE)).doubleValue();
                    in.skip(8);
                    zOffsetStd = ((Double) readDataElement(in, DOUBLE)).doubleValue();
                }
                stdDev = new MeasurePointStdDev(azimuthStd, elevationStd, rangeStd, longStd, latStd, zOffsetStd, sixDofCapableTrk);
            }
            else {
              stdDev = null;
            }

            double minuteTolerance = 1.0e-25;
            double maxRangeSize = 10e9;
            boolean delete;
            delete = false;
            // A channel is dropped only when its own error bits are zero and its value is below
            // 1e-25 in magnitude or above 10e9 (that is 1e10); a value with error bits set is kept
            // so the error can be reported.
            if (Math.abs(azimuth)<minuteTolerance && 0==errorBits1) delete=true;
            else if (Math.abs(alarmElevation)<minuteTolerance && 0==errorBits2) delete=true;
            else if (range<minuteTolerance && 0==errorBits3) delete=true;
            else if (Math.abs(azimuth)>maxRangeSize && 0==errorBits1) delete=true;
            else if (Math.abs(alarmElevation)>maxRangeSize && 0==errorBits2) delete=true;
            else if (range>maxRangeSize && 0==errorBits3) delete=true;
            else if (sixDofCapableTrk && Math.abs(longitude)<minuteTolerance && 0==errorBits4) delete=true;
            else if (sixDofCapableTrk && Math.abs(latitude)<minuteTolerance && 0==errorBits5) delete=true;
            else if (sixDofCapableTrk && Math.abs(zoffset)<minuteTolerance && 0==errorBits6) delete=true;

            if (delete) {
                // A discarded packet does not fill a slot: the index is stepped back, so the loop
                // keeps receiving until len packets have passed the check, however many are
                // dropped.
                i--;
                continue;
            }

            ret[i] = new MeasurePointData(t, azimuth, alarmElevation, range, error, stdDev, longitude, latitude, zoffset, sixDofCapableTrk, isUpToEight);
        }

        return ret;
    }
    
    private MeasurePointData[] readPointData(CypherFtp cypherFtp, int len, Filter filter)
				throws IOException, FtpException {
        return localReadPointData(cypherFtp, len, filter,false, false);
	}

    @Override
    public synchronized void stopMeasurePoint() throws TrackerException {
				localStopMeasure(false);
		}

	@Override
	public synchronized void startBkndMeasure(MeasureCfg measureCfg,
																						DataTag[] tags)
				throws TrackerException {
				localStartBkndMeasure(measureCfg, tags, true, false);
		}

    @Override
    public synchronized void startFactoryBkndMeasure(MeasureCfg measureCfg, DataTag[] tags)
				throws TrackerException {
		localStartBkndMeasure(measureCfg, tags, true, true);
    }

    private synchronized void localStartBkndMeasure(MeasureCfg measureCfg, DataTag[] tags,
                                                    boolean generalMeasureFlag, boolean factoryMeasureFlag)
            throws TrackerException {
        readyForCommand();

        // Slot 1 is normal and slot 2 is factory, matching the argument to the bkndmeasure
        // command, so both kinds can run at once with separate sockets and state.
        String cfgFileName = "\\data\\bkndmeas1.arg";
        if (factoryMeasureFlag) {
            if (isFactoryBkndMeasuring()) {
                throw new InterfaceBusyException(Tracker.res.getString("Factory_Bkgnd_Measurement_In_Progress"));
            }
            cfgFileName = "\\data\\bkndmeas2.arg";
        }
        else {
            if (isBkndMeasuring()) {
                throw new InterfaceBusyException(Tracker.res.getString("Bkgnd_Measurements_In_Progress"));
            }
        }
        // If tagList is null, the previous type list and filter are left in place.
        Object tagList = checkAndSendCFGData(measureCfg, tags, true, factoryMeasureFlag, ftpClient,cfgFileName);

				int response = receiveBkndMeasurementData(ftpClient, factoryMeasureFlag);

				// State is updated only after a 200 reply; on any other code the measurement is
				// not marked running.
				if( response != CypherFtp.COMMAND_OK ) {
						throw exceptionFromResponse(ftpClient,response);
			  }
				if (factoryMeasureFlag) {
						if( tagList != null ) {
							factoryBkndMeasureTypeList = (int[])tagList;
							factoryBkndMeasureFilter = measureCfg.getFilter();
					}
						factoryBkndGeneralMeasureFlag  = generalMeasureFlag;
						factoryBkndMeasureInProgress = true;
				}
				else {
						if( tagList != null ) {
							bkndMeasureTypeList = (int[])tagList;
							bkndMeasureFilter = measureCfg.getFilter();
					}
						bkndGeneralMeasureFlag  = generalMeasureFlag;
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
   * Opens a UDP socket on a free local port and tells the tracker where to send. The address goes
   * out as four unsigned octets and the port as high byte, low byte; for example, port 50000
   * becomes 195,80.
   */
  private int receiveBkndMeasurementData(CypherFtp cypherFtp, boolean factoryMeasureFlag)
	    throws TrackerException {
        DatagramSocket socket = null;

				try{
						socket = new DatagramSocket();
						// The timeout lets receiveDgPacket recheck the connection every 5 seconds
						// instead of blocking for good.
						socket.setSoTimeout(5000); //wait for 5 sec
						byte[] ipAddr = cypherFtp.getIPAddress().getAddress();

						int port = socket.getLocalPort();
						logLine("Bknd Measure port: " + port);
						int[] addrInt = new int[4];

						for (int i=0; i<4; i++) {
								addrInt[i] = (int)ipAddr[i];
								// Java bytes are signed, so -64 becomes 192.
								if (addrInt[i] <0)
										addrInt[i] += 256; //java byte is signed, read in as unsigned int
						}

			       // The command to measurement data
						String command = "bkndmeasure " + (factoryMeasureFlag ? "2 " : "1 ") + addrInt[0] + "," + addrInt[1] + "," + addrInt[2]
									+ "," + addrInt[3] + "," + port/256 + "," + port%256;

						int response = executeMeasureCommand(cypherFtp, command, 10000);

						// The socket is stored only after the command returns; if the socket setup
						// fails, it is closed before the exception is rethrown.
						if (factoryMeasureFlag) {
								factoryBkndDgSocket = socket;
						}
						else {
								bkndDgSocket = socket;
						}
            return response;
				}
				catch (SocketException e) {
						if (socket != null) {
								socket.close();
						}

						throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
				}
				catch (FtpException e) {
						throw convertFtpExc(e);
				}
	}

	@Override
	public MeasureData[] readBkndMeasureData(int numDataWanted)
				throws TrackerException {
			return localReadBkndMeasureData(numDataWanted,false);
	}

    @Override
    public MeasureData[] readFactoryBkndMeasureData(int numDataWanted)
    throws TrackerException {
        return localReadBkndMeasureData(numDataWanted,true);

	}
    private MeasureData[] localReadBkndMeasureData(int numDataWanted,boolean factory)
            throws TrackerException {
        MeasureData[] data = null;
        boolean retry;
        // Any FtpException repeats the whole read without limit; the finally block releases the
        // read flag first, so the next pass can take it again.
        do {
            retry = false;
            testAndSetBkndReadData(true,factory);
            try {
                if (factory) {
                    data = readBkndData(true, numDataWanted, factoryBkndMeasureTypeList, factoryBkndMeasureFilter);
                }
                else {
                    data = readBkndData(false, numDataWanted, bkndMeasureTypeList, bkndMeasureFilter);
                }
            }
            catch (IOException e) {
                // IOException ends the loop at once with no retry.
                throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
            }
            catch (FtpException e) {
                retry = true;
            }
            finally {
                releaseBkndReadData(factory);
            }
        } while (retry);
        return data;

		}

	/**
	 * Claims the read slot for normal or factory data under the object lock. It fails when that
	 * kind is not running or was started as the other kind (tag versus point, given by
	 * generalMeasureFlag). Every successful call must be paired with releaseBkndReadData in a
	 * finally block, or later reads stay busy.
	 */
	private void testAndSetBkndReadData(boolean generalMeasureFlag,boolean factoryMeasureFlag)
        throws TrackerException {
        synchronized (this) {
            if (!isConnected()) throw new NotConnectedException();
            if (factoryMeasureFlag) {
                if (!isFactoryBkndMeasuring() || generalMeasureFlag != factoryBkndGeneralMeasureFlag) {
                    throw new NoDataAvailableException();
                }
                if (factoryBkndReadInProgress) {
                    throw new InterfaceBusyException(Tracker.res.getString("Factory_Background_Read_In_Progress"));
                }
                factoryBkndReadInProgress = true;
            }
            else {
                if (!isBkndMeasuring() || generalMeasureFlag != bkndGeneralMeasureFlag) {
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
	 * Blocks until a datagram arrives. A receive timeout is retried while still connected and
	 * becomes an IOException once disconnected, so the socket timeout sets how often the
	 * connection is checked. Other IOExceptions propagate.
	 */
	private void receiveDgPacket(DatagramSocket socket, DatagramPacket packet) throws IOException {
			while (true) {
 					try {
 							socket.receive(packet);
 							return;
 					}
 					catch (InterruptedIOException e) {
 							if (!isConnected()) {
 									throw new IOException();
                            }
 				    }
 			}
	}

	/**
	 * Reads len datagrams; each holds an 8-byte time and 8 bytes per tag, doubled when std devs
	 * follow. For example, 3 tags give 32 bytes, or 64 with std devs.
	 */
	private MeasureData[] readBkndData(boolean factoryMeasureFlag,int len,
										int[] measureTypeList, Filter filter)
										throws IOException, FtpException {

			MeasureData[] ret = new MeasureData[len];

				DataInputStream in;

				for (int i=0; i<len; i++) {
					if( factoryMeasureFlag ) {
                        if (filter instanceof StdDevFilter) {
						//std dev reading
						factoryBkndBuf = new byte[2 * (8 + (measureTypeList.length * 8))];
                        }
                        else {
	                    //non-std dev reading
	                    factoryBkndBuf = new byte[8 + (measureTypeList.length * 8)];
                        }
						factoryBkndPacket = new DatagramPacket(factoryBkndBuf,factoryBkndBuf.length);
						receiveDgPacket(factoryBkndDgSocket,factoryBkndPacket);
						if( null == factoryBkndPacket ) throw new IOException();
						in = new DataInputStream(new ByteArrayInputStream(factoryBkndPacket.getData()));
				}
					else {
                        if (filter instanceof StdDevFilter) {
                        //std dev reading
                        bkndBuf = new byte[2 * (8 + (measureTypeList.length * 8))];
                        }
                        else {
                        //non-std dev reading
                        bkndBuf = new byte[8 + (measureTypeList.length * 8)];
                        }
						bkndPacket = new DatagramPacket(bkndBuf,bkndBuf.length);
						receiveDgPacket(bkndDgSocket,bkndPacket);
						if( null == bkndPacket ) throw new IOException();
						in = new DataInputStream(new ByteArrayInputStream(bkndPacket.getData()));
				}

					Object[] values = new Object[measureTypeList.length];

					// UTC time in seconds and microseconds
					double t = in.readInt() + ((long)in.readInt()) / 1.0e6;

					// Values are decoded in measureTypeList order, and std devs follow in the same
					// order.
					for (int j=0; j<measureTypeList.length; j++) {
						values[j] = readDataElement(in, measureTypeList[j]);
					}

                    MeasureStdDev stdDev;
                    if (filter instanceof StdDevFilter) {
                        // read std devs
                        Object[] stdDevs = new Object[measureTypeList.length];
                        for (int j=0; j<measureTypeList.length; j++) {
                            stdDevs[j] = readDataElement(in,measureTypeList[j]);
                        }
                        stdDev = new MeasureStdDev(stdDevs);
                    }
                    else {
                        stdDev = null;
                    }
					ret[i] = new MeasureData(t,values, stdDev);
				}

			return ret;

	}

  private void releaseBkndReadData(boolean factoryMeasureFlag) {
				synchronized (this) {
					if( factoryMeasureFlag )
					factoryBkndReadInProgress = false;
					else
					bkndReadInProgress = false;

				}
	}

		@Override
		public void stopBkndMeasure() throws TrackerException {
				localStopBkndMeasure(true,false);
			}

        @Override
        public void stopFactoryBkndMeasure() throws TrackerException {
		    	localStopBkndMeasure(true,true);

    }

    /**
     * Returns silently if that kind is not running or was started as the other kind. An IO failure
     * or no response still counts as stopped, so the socket is closed and the flag cleared; any
     * other FtpException leaves the measurement marked running.
     */
    synchronized private void localStopBkndMeasure(boolean generalMeasurement, boolean factoryMeasureFlag) throws TrackerException {
        if (!isConnected()) throw new NotConnectedException();
        if (factoryMeasureFlag) {
            if (!isFactoryBkndMeasuring() || generalMeasurement != factoryBkndGeneralMeasureFlag) {
                return;
            }
            try {
                executeMeasureCommand(ftpClient,"bkndmeasure 2",10000);
                factoryBkndDgSocket.close();
                factoryBkndPacket = null;
                factoryBkndMeasureInProgress = false;
            }
            catch (FtpIOException e) {
                // the measurement is treated as stopped
                factoryBkndDgSocket.close();
                factoryBkndPacket = null;
                factoryBkndMeasureInProgress = false;
            }
            catch (FtpNoResponseException e) {
                // the measurement is treated as stopped
                factoryBkndDgSocket.close();
                factoryBkndPacket = null;
                factoryBkndMeasureInProgress = false;
            }
            catch (FtpException e) {
                throw convertFtpExc(e);
            }
        }
        else	{
            if (!isBkndMeasuring() || generalMeasurement != bkndGeneralMeasureFlag) {
                return;
            }
            try {
                executeMeasureCommand(ftpClient,"bkndmeasure 1",10000);
                bkndDgSocket.close();
                bkndPacket = null;
                bkndMeasureInProgress = false;
            }
            catch (FtpIOException e) {
                // the measurement is treated as stopped
                bkndDgSocket.close();
                bkndPacket = null;
                bkndMeasureInProgress = false;
            }
            catch (FtpNoResponseException e) {
                // the measurement is treated as stopped
                bkndDgSocket.close();
                bkndPacket = null;
                bkndMeasureInProgress = false;
            }
            catch (FtpException e) {
                throw convertFtpExc(e);
            }
        }

    }

	@Override
	public synchronized void startBkndMeasurePoint(MeasureCfg measureCfg)
				throws TrackerException {
		localStartBkndMeasurePoint(measureCfg, false);
    }

	@Override
	public synchronized void startFactoryBkndMeasurePoint(MeasureCfg measureCfg)
				throws TrackerException {
			localStartBkndMeasurePoint(measureCfg, true);
	}

    private synchronized void localStartBkndMeasurePoint(MeasureCfg measureCfg,boolean factoryMeasureFlag)
            throws TrackerException {
        // The false flag marks a point measurement, so tag reads and tag stops reject it, and
        // point reads and stops reject tag measurements.
        localStartBkndMeasure(measureCfg,pointMeasurementTags, false,factoryMeasureFlag);
    }

    @Override
    public MeasurePointData[] readBkndMeasurePointData(int numDataWanted)
				throws TrackerException {
			MeasurePointData[] data = null;

			// Point reads require the slot to have been started as a point measurement.
			testAndSetBkndReadData(false,false);
			try {
				data = readBkndPointData(ftpClient,
																 false,numDataWanted,
																 bkndMeasureFilter);
			}
			catch (IOException e) {
				throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
			}
			catch (FtpException e) {
				// Unlike tag reads, point reads do not retry on FtpException; they convert it.
				throw convertFtpExc(e);
			}
			finally {
					releaseBkndReadData(false);
			}

			return data;
		}

	@Override
	public MeasurePointData[] readFactoryBkndMeasurePointData(int numDataWanted)
				throws TrackerException {
			MeasurePointData[] data = null;

			testAndSetBkndReadData(false,true);
			try {
				data = readBkndPointData(ftpClient,
																 true,
																 numDataWanted,
																 factoryBkndMeasureFilter);
			}
			catch (IOException e) {
				throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
			}
			catch (FtpException e) {
				throw convertFtpExc(e);
			}
			finally {
					releaseBkndReadData(true);
			}

			return data;
	}

    @Override
    public void stopBkndMeasurePoint() throws TrackerException {
        localStopBkndMeasure(false,false);
    }

      @Override
      public void stopFactoryBkndMeasurePoint() throws TrackerException {
		this.localStopBkndMeasure(false,true);
      }

     private MeasurePointData[] readBkndPointData(CypherFtp cypherFtp,boolean factory,int len,
															Filter filter)
											throws IOException, FtpException {
        return localReadPointData(cypherFtp, len, filter,true, factory);
    }

	private ServerSocket createServerSocket(int port) throws TrackerException {
			try {
					return new ServerSocket(port);
			}
			catch (IOException e) {
					if (--numTriesTcpServerLeft == 0) {
							numTriesTcpServerLeft = 100;
							throw new CommunicationException(Tracker.res.getString("Tracker_Alarm_Error_No_Port_Available"));
					}
					else {
							return createServerSocket(port+1);
					}
			}
	}

	private synchronized void startAsyncTcp() throws TrackerException {
				readyForCommand();
				if (asyncTcpRunning()) {
					throw new InterfaceBusyException(Tracker.res.getString("Async_Already_Running"));
				}
				try {
						asyncTcpSocket = createServerSocket(55555);
						int port = asyncTcpSocket.getLocalPort();
						logLine("Async TCP port: " + port);
						byte[] ipAddr = ftpClient.getIPAddress().getAddress();
						int addrInt[] = new int[4];

				       	for (int i=0; i<4; i++) {
			             addrInt[i] = (int)ipAddr[i];
			             if (addrInt[i] < 0)
				        		addrInt[i] += 256;
				    	}
						String command = "asyncmsg tcp " + addrInt[0] + "," + addrInt[1] + "," + addrInt[2] + "," + addrInt[3]
										+ "," + (port/256) + "," + (port % 256);

						int response = executeMeasureCommand(ftpClient, command,10000);
						asyncReadInterrupted = false;
						asyncReadInProgress = false;
						if (response != 228) {
								if (response == CypherFtp.COMMAND_FAILED) {
										throw exceptionFromResponse(ftpClient,response);
										}
								else if (response == 501) {
										// If tracker cannot send asynchronous messages via
										// TCP, it returns this code.
										// In this case, revert to UDP.
										isAsyncTcp = false;
										startAsyncUdp();
								}
						}
				}
				catch (FtpException e) {
						if (asyncTcpSocket != null) {
								try {
										asyncTcpSocket.close();
										asyncTcpSocket = null;
								}
								catch (IOException e2) {}
						}

						throw convertFtpExc(e);
				}
	}

	/**
	 * Running means asyncSocket is non-null, so every failure path nulls it to let a later start
	 * try again.
	 */
	private synchronized void startAsyncUdp() throws TrackerException {
				readyForCommand();
				if (asyncUdpRunning()) {
					throw new InterfaceBusyException(Tracker.res.getString("Async_Already_Running"));
				}
				try {
						asyncSocket = new DatagramSocket();
						// The timeout lets receiveDgPacket recheck the connection every 5 seconds.
						asyncSocket.setSoTimeout(5000); //wait for 5 sec
						int port = asyncSocket.getLocalPort();
						logLine("Async UDP port: " + port);
						byte[] ipAddr = ftpClient.getIPAddress().getAddress();
						int addrInt[] = new int[4];

				       	for (int i=0; i<4; i++) {
			             addrInt[i] = (int)ipAddr[i];
			             if (addrInt[i] <0)
				        		addrInt[i] += 256;
				    	}
						String command = "asyncmsg " + addrInt[0] + "," + addrInt[1] + "," + addrInt[2] + "," + addrInt[3]
								       + "," + (port/256) + "," + (port % 256);
						int response = executeMeasureCommand(ftpClient, command,10000);
						// The flags are reset after the command returns, whatever the reply.
						asyncReadInterrupted = false;
						asyncReadInProgress = false;
						// 228 is success; any other code closes the socket and becomes an exception.
						if (response != 228) {
								asyncSocket.close();
								asyncSocket = null;
								throw exceptionFromResponse(ftpClient,response);
								}
				}
				catch (FtpException e) {
						if (asyncSocket != null) {
								asyncSocket.close();
								asyncSocket = null;
						}

						throw convertFtpExc(e);
				}
				catch (IOException e2) {
						if (asyncSocket != null) {
								asyncSocket.close();
								asyncSocket = null;
						}

						throw new CommunicationException(Tracker.res.getString("IO_Exception"));
				}

	}

        @Override
        synchronized public void startAsync() throws TrackerException {
				startAsyncUdp();
        }

	private boolean asyncTcpRunning() {
				return asyncTcpSocket != null;
	}

	/**
	 * Whether async is running depends only on the socket reference, so closing without nulling
	 * would block every later start.
	 */
	private boolean asyncUdpRunning() {
				return asyncSocket != null;
	}


	// Reads the tracker's status history.
	@Override
	public Status[] statusHistory() throws TrackerException {
			// getHistory returns Object[], so each element is cast to build a typed array; an
			// element of another type would throw ClassCastException.
			Object[] history = getHistory("\\message\\stathst.dat",
							  Status.class);

			int len = history.length;
			Status[] ret = new Status[len];

			for (int i=0; i<len; i++) {
					ret[i] = (Status)history[i];
			}

			return ret;
	}
    
    /**
     * The last reported battery states; -1 means nothing has been reported yet.
     * <p>
     * -1 until the alarm values have been read once.
     */
    private int bat1State = -1;
    private int bat2State = -1;

    Probe changeProbe = null;

    /**
     * Reads the change history.
     * Retrieves file EVENTHST.DAT over the FTP connection.  The
     * file is loaded into an array of Change objects and returned to the calling thread.
     * @return An array of Change objects representing the history of the unit.
     * @exception NotConnectedException There is no connection to the unit.
     * @exception InterfaceBusyException The interface is currently in use.
     * @exception NoDataAvailableException No change could be found in the file.
    */
    private Change[] changeHistory() throws TrackerException
    {
	// Every element is a Change, since getHistory keeps only lines whose parsed class equals the
	// requested type.
	Object changeObj[] = getHistory("\\message\\eventhst.dat", Change.class);
	int len = changeObj.length;
	Change ret[] = new Change[len];
	for (int i = 0; i < len; i++)
	{
	    ret[i] = (Change) changeObj[i];
	}
	return ret;
    }

    /**
     * Stops the asynchronous process over UDP.
     * Sends the asyncmsg command to the unit and closes the UDP socket.
     * @exception NotConnectedException The is no connection to the unit.
     * @exception InterfaceBusyException The interface is currently in use.
    */
    private synchronized void stopAsyncUdp() throws TrackerException
    {
	readyForCommand();
	if (false == asyncUdpRunning())
	    return;		// already completed, don't throw exc

	try
	{
	    // Sends asyncmsg with a timeout of 10000 to stop the unit sending. After an I/O failure
	    // the socket stays open, so the session still counts as running. With no response, the
	    // session is treated as stopped and the socket is closed.
	    executeMeasureCommand(ftpClient, "asyncmsg", 10000);
	    asyncSocket.close();
	    asyncSocket = null;
	    asyncPacket = null;
	}
	catch (FtpIOException e)
	{
	}
	catch (FtpNoResponseException e)
	{
	    asyncSocket.close();
	    asyncSocket = null;
	    asyncPacket = null;
	}
	catch (FtpException e)
	{
    	    throw convertFtpExc(e);
	}
    }
    
    private synchronized void stopAsyncTcp() throws TrackerException
    {
	readyForCommand();
	if (false == asyncTcpRunning())
	    return;		// already completed, don't throw exc

	try
	{
	    executeMeasureCommand(ftpClient, "asyncmsg", 10000);
	}
	catch (FtpIOException e)
	{
	}
	catch (FtpNoResponseException e)
	{
	}
	catch (FtpException e)
	{
    	    throw convertFtpExc(e);
	}
	finally
        {
		try
		{
        	asyncTcpClientSocket.close();
        	asyncTcpSocket.close();
    		asyncTcpClientSocket = null;
    		asyncTcpSocket = null;
    	    }
    	    catch (IOException iEx)
    	    {}
   	    }
    }

    /**
     * Stops the asynchronous process.
     * Uses the TCP or the UDP variant, depending on the current connection type.
     * @exception NotConnectedException The is no connection to the unit.
     * @exception InterfaceBusyException The interface is currently in use.
    */    
    @Override
    public synchronized void stopAsync() throws TrackerException
    {
	// The transport chosen by isAsyncTcp must match the session that was started, or the stop sees
	// no running session and returns.
	if (isAsyncTcp)
	    stopAsyncTcp();
	else
	    stopAsyncUdp();
    }

    /**
     * Reads one asynchronous message from the UDP.
     * @return The message received, or null if a tracker battery state did not change.
     * @exception NoDataAvailableException The asynchronous UDP session is not running
     * or the packet could not be read.
     */    
    private AsyncMsg readAsyncMsgUdp() throws TrackerException
    {
	AsyncMsg asyncMsg = null;
	double time = 0.0;
	synchronized(this)
	{
	    // check if we established a session by sending the STartasync command before
	    if (asyncUdpRunning() == false)
		throw new NoDataAvailableException();
	    asyncReadInProgress = true;
	}

	try
	{
	    // read one asynchronous message from the socket 
	    while (asyncMsg == null && false == asyncReadInterrupted)
	    {
	    	// Header layout, big-endian: 2-byte unsigned code, 1-byte percent, 1-byte severity,
	    	// then 8 bytes that hold either an int followed by an ignored int (percent == 1) or a
	    	// double.
	    	try
		{
		    // higher level reading protocol
		    asyncBuf = new byte[256];
		    asyncPacket = new DatagramPacket(asyncBuf, asyncBuf.length);
		
		    receiveDgPacket(asyncSocket, asyncPacket);

		    // interpret asynch message
		    ByteArrayInputStream bis = 
			new ByteArrayInputStream(asyncPacket.getData());
		    // for analysing the msg itself
		    asyncInput = new BufferedReader(new InputStreamReader(bis));
		    // for analysing the header
		    DataInputStream dis = new DataInputStream(bis);

		    //1. message's code
		    int code = (int) dis.readUnsignedShort();//is short in Java and unsigned short in C

		    //2. message's status
		    short percent = (short) ((short)dis.readByte() & 0xFF);

		    //3. message's severity level
		    short severity = (short) ((short)dis.readByte() & 0xFF);

                    double value = 0.0;
		    // i stays 0 when the payload is a double, so every branch that tests i sees 0 in that
		    // case.
		    int i = 0;
		    if (percent == 1)
		    {
		        i=dis.readInt();
		        dis.readInt();	// second word is skipped
    		        value = i;
		    }
		    else
                        value = dis.readDouble();    

		    boolean onOff;
		    onOff = (severity == 1) ? true : false;
		    // Integer division happens before the widening to double, so time is whole seconds;
		    // for example 1500 ms gives 1.0.
		    time = System.currentTimeMillis() / 1000L;
		    switch (code)
		    {
                        case 1:
			case 2:
			    // Code 1 refers to battery 1 and code 2 to battery 2; no alarm is built for a
			    // battery that is not present, and the loop waits for the next packet.
			    int val = (code == 1) ? 1 : 2 ;
                            if (batteryPresent(val) == true)
				asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
			    break;
			case 3:
			   {
			    // The external temperature alarm is raised only when a one-time read of its status
			    // returns 0.
			    int status = ((Integer)readOneTimeData(new DataTag[]{new DataTagUnsigned16("weather.device.temperature.ext1.reading.status")})[0]).intValue();
			    if (0 == status)
				asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
			    break;
			   }
			default:
			    // Any code that matches no branch leaves asyncMsg null, so the loop reads another
			    // message instead of returning.
			    if ((code >= 21) && (code <= 24))
				asyncMsg = new ProbeButtonChange (code, (i!=0), time, -1, Double.toString(value) );
			    else //check for change messages
			    {
				if (code == 11)
				{
				    TargetType tt = constructTargetType(i);
				    asyncMsg = new Change(Change.TARGET_TYPE, time, -1, "TARGET_TYPE change", tt);

				}
				else
				 if (code == 12)
				 {
				     asyncMsg = new Change(Change.PROBE_CONNECTED, time, -1, "PROBE_CONNECTED change", 
                                                                                       new Boolean((i!=0)? true : false));
				 }
				 else                                      
				  if (code == 4) //system battery low has to be issued as a ALARM and not as a change
				  {
                                    asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));   
				  }
			          else      // check for all other change messages
			          {
				      // convert to known message formats
				      if (code == 13)             // reference probe table has changed
				      {
					  if (i == 1)
					  {
					      Probe probe = new Probe(changeProbe);
					      asyncMsg = new Change(Change.PROBE_CHANGE, time, -1, "PROBE_CHANGE change", probe);
					  }
			              }
			              else  // PROBE_BATTERY_STATE_CHANGE
			              if (code == 14)
			              {
					  // A double payload is truncated toward zero here.
					  int batteryState = probeBatteryState((int)value);
					  ProbeBatteryState pbs =  new ProbeBatteryState(batteryState);
					  asyncMsg = new Change(Change.PROBE_BATTERY_STATE_CHANGE, time, -1, "PROBE_BATTERY_STATE_CHANGE change", pbs);		// notify the change
				      }
				      else   // TRACKER_BATTERY_STATE_CHANGE 1
				      if ((code == 15) || (code == 16))
				      {
				          int batState = getTrkBattery1State(code, i);
					  // bat1State starts at -1, so the first report becomes a change unless the
					  // derived state is -1; a repeated state returns null to the caller, and the
					  // finally block still runs.
					  if (bat1State == batState)
					      return null;
					  else
					  {
					      bat1State = batState;
					      BatteryState bs =  new BatteryState(bat1State);
					      asyncMsg = new Change(Change.TRACKER_BATTERY_1_STATE_CHANGE, time, -1, "TRACKER_BATTERY_1_STATE_CHANGE change", bs);	// notify the change
					  }
				      }
				      else  // TRACKER_BATTERY_STATE_CHANGE 2
				      if ((code == 17) || (code == 18))
				      {
					  int batState = getTrkBattery2State(code, i);
					  // Same rule as battery 1, using its own remembered state in bat2State.
					  if (bat2State == batState)
					      return null;
					  else
					  {
					      bat2State = batState;
					      BatteryState bs =  new BatteryState(bat2State);
					      asyncMsg = new Change(Change.TRACKER_BATTERY_2_STATE_CHANGE, time, -1, "TRACKER_BATTERY_2_STATE_CHANGE change", bs);	// notify the change
					  }
				      }
				      else  // RUN_AUTO_COMP
				      if (code == 19)
				      {
					  asyncMsg = new Change(Change.RUN_AUTO_COMP, time, -1, "RUN_AUTO_COMP change", new Boolean(i == 1));
				      }
				      else  // NEED_HOME
				      if (code == 20)
				      {
					  asyncMsg = new Change(Change.NEED_HOME, time, -1, "NEED_HOME change", new Boolean(i != 0));
				      }
				  }

			      }
                    }
		}
		catch (InterruptedIOException wex)
		{
		}
		catch (IOException ioex)
		{
	    	    // Any other I/O failure ends the read; the finally block still runs.
	    	    throw new NoDataAvailableException();
		}
	    }
	}
	finally
	{
	    // The lock is held only while the flags are checked, so a stop can run while a receive is
	    // blocked. Here the reader clears its in-progress flag and does not return until
	    // asyncReadInterrupted is cleared and this object is notified; thread interrupts do not
	    // end the wait.
	    synchronized (this)  // wait for pending stopAsync to finish
	    {
		asyncReadInProgress = false;
		while (asyncReadInterrupted) {
		    try { wait();
		    } catch (InterruptedException iex) {
		    }
		}
	    }
	}
  	return asyncMsg;
    }
        
    //READING TCP 
    private AsyncMsg readAsyncMsgTcp() throws TrackerException
    {
	AsyncMsg asyncMsg = null;
	double time = 0.0;
	synchronized(this)
	{
	    // check if we established a session by sending the STartasync command before
	    if (asyncTcpRunning() == false)
		throw new NoDataAvailableException();
	    asyncReadInProgress = true;
	}

	try
	{
	    // read one asynchronous message from the socket 
	    while (asyncMsg == null && false == asyncReadInterrupted)
	    {
	    	try
		{
		    // higher level reading protocol
	    	    if (asyncTcpClientSocket == null)
		    {
                        if (asyncTcpSocket != null)
                        {
                            asyncTcpClientSocket = asyncTcpSocket.accept();
                        }
                    }
                    // Without a listening socket there is no connection to read from, so null is
                    // returned.
                    if (asyncTcpClientSocket == null)
                        return null;
			    
            	// DataInputStream adds no buffering of its own, so wrapping the socket stream
            	// again for each message loses no bytes.
            	DataInputStream dis = new DataInputStream(asyncTcpClientSocket.getInputStream());

		    //1. message's code
		    int code = 0;
		    code = (int) dis.readUnsignedShort();//is short in Java and unsigned short in C

		    //2. message's status
		    short percent = (short) ((short)dis.readByte() & 0xFF);

		    //3. message's severity level
		    short severity = (short) ((short)dis.readByte() & 0xFF);

                    double value = 0.0;
		    int i = 0;
		    if (percent == 1)
		    {
		        i=dis.readInt();
		        dis.readInt();	// second word is skipped
    		        value = i;
		    }
		    else
                        value = dis.readDouble();    

		    boolean onOff;
		    onOff = (severity == 1) ? true : false;
		    time = System.currentTimeMillis() / 1000L;
		    switch (code)
		    {
                        case 1:
			case 2:
			    int val = (code == 1) ? 1 : 2 ;
                            if (batteryPresent(val) == true)
				asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
			    break;
			case 3:
			   {
			    int status = ((Integer)readOneTimeData(new DataTag[]{new DataTagUnsigned16("weather.device.temperature.ext1.reading.status")})[0]).intValue();
			    if (0 == status)
				asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
			    break;
			   }
			default:
	        	    if ((code >= 21) && (code <= 24))
			    {
				asyncMsg = new ProbeButtonChange (code, (i!=0), time, -1, Double.toString(value));
			    }
			    else //check for change messages
			    {
				// Codes that match no branch, including 19 and 20 on this path, leave asyncMsg
				// null and the loop reads another message.
				if (code == 11)
				{
				    TargetType tt = constructTargetType(i);
				    asyncMsg = new Change(Change.TARGET_TYPE, time, -1, "TARGET_TYPE change", tt);
				}
				else
				 if (code == 12)
				 {
				     asyncMsg = new Change(Change.PROBE_CONNECTED, time, -1, "PROBE_CONNECTED change", new Boolean((i!=0)? true : false));
				 }
				 else                                      
			          if (code == 4) //system battery low has to be issued as a ALARM and not as a change
				  {
                                    asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
				  }
			          else
			          //check for all other change messages
				  {
				      // convert to known message formats
				      if (code == 13)             // reference probe table has changed
				      {
					  if (i == 1)
					  {
						  Probe probe = new Probe(changeProbe);
						  asyncMsg = new Change(Change.PROBE_CHANGE, time, -1, "PROBE_CHANGE change", probe);
					  }
			              }
				      else        // PROBE_BATTERY_STATE_CHANGE
				      if (code == 14)             
				      {
					  int batteryState = probeBatteryState((int)value);
					  ProbeBatteryState pbs =  new ProbeBatteryState(batteryState);
					  asyncMsg = new Change(Change.PROBE_BATTERY_STATE_CHANGE, time, -1, "PROBE_BATTERY_STATE_CHANGE change", pbs);		// notify the change
				      }
				      else   // TRACKER_BATTERY_STATE_CHANGE 1
				      if ((code == 15) || (code == 16))
				      {
				          int batState = getTrkBattery1State(code, i);
					  if (bat1State == batState)
					      return null;
					  else
					  {
					      bat1State = batState;
					      BatteryState bs =  new BatteryState(bat1State);
					      asyncMsg = new Change(Change.TRACKER_BATTERY_1_STATE_CHANGE, time, -1, "TRACKER_BATTERY_1_STATE_CHANGE change", bs);	// notify the change
					  }
				      }
				      else  //TRACKER_BATTERY_STATE_CHANGE 2
				      if ((code == 17) || (code == 18))
				      {
					  int batState = getTrkBattery2State(code, i);
					  if (bat2State == batState)
					      return null;
					  else
					  {
					      bat2State = batState;
					      BatteryState bs =  new BatteryState(bat2State);
					      asyncMsg = new Change(Change.TRACKER_BATTERY_2_STATE_CHANGE, time, -1, "TRACKER_BATTERY_2_STATE_CHANGE change", bs);	// notify the change
					  }
				      }
				  }

			      }
			}
                    }
		    catch (SocketException e)
		    {
		    }
	    	    catch (IOException ioex)
		    {
		    }
		}
	    }
	finally
	{
	    // Same hand-off as the UDP reader: no return until asyncReadInterrupted is cleared and
	    // this object is notified.
	    synchronized (this)  // wait for pending stopAsync to finish
	    {
		asyncReadInProgress = false;
		while (asyncReadInterrupted) {
		    try { wait();
		    } catch (InterruptedException iex) {
		    }
		}
	    }
	}
  	return asyncMsg;
    }
    
    @Override
    public AsyncMsg readAsyncMsg() throws TrackerException
    {
	return (isAsyncTcp) ? readAsyncMsgTcp() : readAsyncMsgUdp();
    }

    /**
     * Reads the diagnostic history.
     * Retrieves file DIAGHST.DAT over the FTP connection.  The
     * file is loaded into an array of Diagnostic objects and returned to the calling thread.
     * @return An array of Diagnostic objects representing the history of the unit.
     * @exception NotConnectedException There is no connection to the unit. 
     * @exception InterfaceBusyException The interface is currently in use. 
     * @exception NoDataAvailableException No diagnostic could be found in the file. 
     */
    @Override
    public Diagnostic[] diagnosticHistory() throws TrackerException
    {
	Object diagObj[] = getHistory("\\message\\diaghst.dat", Diagnostic.class);
	int len = diagObj.length;
	Diagnostic ret[] = new Diagnostic[len];
	for (int i = 0; i < len; i++)
	{
	    ret[i] = (Diagnostic) diagObj[i];
	}
	return ret;
    }


    /**
     * Returns an array of objects.
     * Retrieves the named file over the FTP connection, trying up to three times.  The
     * lines of the file that convert to the passed in object type are returned
     * to the calling thread.
     * @param file The name of the file on the device from which to show the history.
     * @param type The object class of the file elements that are added to the array.
     * @return An array of objects representing the history of the unit.
     */
    private Object[] getHistory(String file, Class type) throws TrackerException
    {
	TrackerException trex = null;	// saved exception
	ArrayList al = null;
	
	readyForCommand();
	int tryCount;
	// Every attempt starts a fresh list, so lines from a failed attempt never mix into a later
	// one. Since tryCount is always below 3 inside the loop, any saved error or an empty list
	// starts another attempt, up to three in all, so the throw inside the loop is never reached:
	// an empty history ends in the NoDataAvailableException after the loop.
	for (tryCount = 0; tryCount < 3; ++tryCount)
	{
	    // construct a new array list
	    trex = null;
	    try
	    {
		al = new ArrayList();
		int reply = receiveFTPStart(ftpClient, file); // list the file contents
		// 150 is the FTP reply that a data transfer is about to start; any other reply ends this
		// attempt through the saved exception.
		if (CypherFtp.OPENING_DATA_CONNECTION != reply) {
		    throw exceptionFromResponse(ftpClient, reply);
		}
		try 
		{
		    while (true) {
			String line = ftpClient.receiveLine();
			if (null == line) {
			    break;
			}
			try {
			    AsyncMsg asyncMsg = convertLineToAsync(line);
			    if (type == asyncMsg.getClass()) {
				al.add(asyncMsg);
			    }
			} catch (DataFormatException e) {
			}
		    }
		} catch (FtpNoResponseException e) {
		}
	    }
	    catch (FtpException e) {
		    trex = convertFtpExc(e);
	    }
	    finally
	    {
		// read the finish response 
		try {
		    // The end reply is read even after a failure, so the control connection stays in step
		    // for the next command. A reply other than 226 replaces an error saved earlier, while
		    // an FTP failure here is kept only if nothing was saved before.
		    int finishReply = ftpClient.receiveEnd();
		    if (CypherFtp.DATA_PORT_CLOSED != finishReply)
			trex = exceptionFromResponse(ftpClient, finishReply);
		} catch (FtpException exc) {
		    if (null == trex)
			trex = convertFtpExc(exc);
		}
	    }
	    // check if we should retry
	    if (null != trex && tryCount < 3)  {
		continue;
	    }

	    if ((null == al) || (0== al.size()))
	    {
		if (tryCount < 3)
		    continue;
	    }

	    if (null != al && 0 != al.size()) {
		return al.toArray();
	    }
	    throw new NoDataAvailableException();
	}
	// at this point we tried 3 times
	if (tryCount == 3  && null != trex)
	    throw trex;
	throw new NoDataAvailableException();
    }

    
    /**
     * Converts a line of data from the asynch file to an asynch object.
     * @param line The line of data from the file used in the conversion
     * @return The asynch object created from the line date.
     */
    private AsyncMsg convertLineToAsync(String line) throws TrackerException
    {
	AsyncMsg asyncMsg = null;
	StringTokenizer st = new StringTokenizer(line);

	// peek at the first character.  This will tell us what kind of message
	// it is.
	try {
	    // The first character of the first token selects the message type. An empty line, too few
	    // tokens or an unknown letter all end as DataFormatException.
	    switch (st.nextToken().charAt(0)) {
	    case 'A': // Alarm
		asyncMsg = convertToAlarm(line, st);
		break;

	    case 'D':	// Diagnostic
		asyncMsg = convertToDiag(line, st);
		break;

	    case 'E':	// Change
		asyncMsg = convertToChange(line, st);
		break;

	    case 'S':	// Status
		asyncMsg = convertToStatus(line, st);
		break;
	    default:
		// unknown message type
		throw new NoSuchElementException();	
	    }
	} catch (NoSuchElementException e) {
	    throw new DataFormatException();
	}
	return asyncMsg;
    }

    /**
     * Converts a line of data from the diagnostic file to a diagnostic object.
     * @param line The line of data from the diagnostic file used in the 
     * conversion
     * @param st The StringTokenizer from which the object will receive its
     * parameters.
     * @return The diagnostic object created from the line date.
     */     
    private Diagnostic convertToDiag(String line, StringTokenizer st)
    {
	// The error code
	int num = Integer.parseInt(st.nextToken(), 16);
	int diagnostic = 0;
	// The first token is hex and picks the mapped diagnostic; codes outside the table map to 0.
	// For example, "B" is 11, giving diagMap[11] = 3.
	if ((num >= 0) && (num < diagMap.length))
	    diagnostic = diagMap[num];
	String task = "Code=" + num + " ";
	task += "Param1=" + st.nextToken() + " ";
	task += "Param2=" + st.nextToken() + " ";
	task += "Task=" + st.nextToken();

	// The time as stored on remote
	double time = Double.parseDouble(st.nextToken());

	// The event id
	int eventId = Integer.parseInt(st.nextToken(), 16);

	return new Diagnostic(diagnostic, time, eventId, task);
    }

    /**
     * Converts a line of data from the event file to a change object.
     * @param line The line of data from the event file used in the 
     * conversion
     * @param st The StringTokenizer from which the object will receive its
     * parameters.
     * @return The change object created from the line date.
     */     
    private Change convertToChange(String line, StringTokenizer st)
    {
	// The changed thing
	int num = 
	    Integer.parseInt(st.nextToken(), 16) & 0x00ff;
	int changeType = 0;
	// Only the low byte of the hex code is used; for example, "0102" masks to 2, giving
	// changeMap[2] = 1. Codes of 5 or more map to 0 and carry a null value.
	if ((num >= 0) && (num < changeMap.length))
	    changeType = changeMap[num];

	// It's new value (param 2)
	int value = Integer.parseInt(st.nextToken());

	// The time as stored on remote (param 3)
	double time = Double.parseDouble(st.nextToken());

	// The event id (param 4)
	int eventId = Integer.parseInt(st.nextToken(), 16);

	// Convert the new value to an object fitting the change type
	Object valObj;
	switch (changeType) {
	// Type 1 is true when the value is 1, and type 2 is true when the value is 0.
	case Change.SIGHT_ORIENTATION:
	  valObj = new Boolean(1 == value);
	  break;
	case Change.TRACKING_MODE:
	  valObj = new Boolean(0 == value);
	  break;
	case Change.DISTANCE_MODE:
	  valObj = constructDistanceMode(value);
	  break;
	case Change.TARGET_TYPE:
	  try
	  {
	    valObj = constructTargetType(value);
	  }
	  catch (TrackerException tex)
	  {
	    // An invalid target type becomes a null value rather than failing the whole line.
	    valObj = null;
	  }
	  break;
	default:
	  valObj = null;
	  break;
	}

	return new Change(changeType, time, eventId, line, valObj);
    }


    /**
     * Converts a line of data from the status file to a status object.
     * @param line The line of data from the status file used in the 
     * conversion
     * @param st The StringTokenizer from which the object will receive its
     * parameters.
     * @return The status object created from the line data.
     */     
    private Status convertToStatus(String line, StringTokenizer st)
    {
	// The status thing (param 1)
	int num = 
	    Integer.parseInt(st.nextToken(), 16) & 0x00ff;
	int status = 0;
	// Only the low byte of the hex code is used; for example, 0x03 gives statusMap[3] = 21, and
	// codes of 24 or more map to 0.
	if ((num >= 0) && (num < statusMap.length))
	    status = statusMap[num];

	// It's new value (param 2)
	String on = st.nextToken();

	// The time as stored on remote (param 3)
	double time = Double.parseDouble(st.nextToken());

	// The event id (param 4)
	int eventId = Integer.parseInt(st.nextToken(), 16);

	// Only "on", in any case, counts as true; any other word is false.
	return new Status(status, (on.compareToIgnoreCase("on")==0), 
	    time, eventId, line);
    }

    /**
     * Converts a line of data from the alarm file to an alarm object.
     * @param line The line of data from the alarm file used in the 
     * conversion
     * @param st The StringTokenizer from which the object will receive its
     * parameters.
     * @return The alarm object created from the line date.
     */     
    private Alarm convertToAlarm(String line, StringTokenizer st)
    {
	// The alarm thing (param 1)
	int alarm = Integer.parseInt(st.nextToken());

	// On or off
	String on = st.nextToken();

	// The time as stored on remote (param 3)
	double time = Double.parseDouble(st.nextToken());

	// The event id (param 4)
	int eventId = Integer.parseInt(st.nextToken(), 16);

	// Unlike the other line types, the alarm number is parsed as decimal, while the event id is
	// hex.
	return new Alarm(alarm, (on.compareToIgnoreCase("on")==0), 
		time, eventId, line);	
    }
    
    /**
     * Reads the alarm history.
     * Retrieves file ALARMHST.DAT over the FTP connection.  The
     * file is loaded into an array of Alarm objects and returned to the calling thread.
     * @return An array of Alarm objects representing the history of the unit.
     * @exception NotConnectedException There is no connection to the unit. 
     * @exception InterfaceBusyException The interface is currently in use. 
     * @exception NoDataAvailableException No alarm could be found in the file. 
     */
    @Override
    public Alarm[] alarmHistory() throws TrackerException
    {
	Object alarmObj[] = getHistory("\\message\\alarmhst.dat", Alarm.class);
	int len = alarmObj.length;
	Alarm ret[] = new Alarm[len];
	for (int i = 0; i < len; i++)
	{
	    ret[i] = (Alarm) alarmObj[i];
	}
	return ret;
    }

  /**
     * Blocking send
     */
  private void storeOneTimeData(CypherFtp ftpClient, DataTag[] dTags, Object[] values)
      throws TrackerException {
      int nmax_tries = 3;
      TrackerException catEx = null;
      writeOneTimePoints(ftpClient, dTags);
      int i;
      // A failed start (reply other than 150, or an FtpException) is thrown at once without a
      // retry. Only errors while writing the values or at sendEnd lead to another try, up to three
      // in all.
      for (i = 0; i < nmax_tries; ++i) {
          catEx = null;
          try {
              logLine("in storeOneTimeData sendFTPStart : " + (new Date()).toString());
              int code = sendFTPStart(ftpClient, "\\data\\singlbin.dat");
              logLine("out storeOneTimeData sendFTPStart : " + code + ":" + (new Date()).toString());
              if (CypherFtp.OPENING_DATA_CONNECTION != code) {
                  logLine("storeOneTimeData sendFTPStart exceptionFromResponse : " + (new Date()).toString());
                  throw exceptionFromResponse(ftpClient, code);
              }
          } catch (FtpException e) {
              throw convertFtpExc(e);
          }
          // Each values[m] must be the boxed type that its dtypes[m] code expects (1 Short, 2
          // Integer, 3 Long, 4 Double), or the cast in writeDataElement throws ClassCastException.
          int dtypes[] = createTypeList(dTags);
          logLine("in storeOneTimeData writeDataElement : " + (new Date()).toString());
          try {
              for (int m = 0; m < dTags.length; ++m) {
                  writeDataElement(ftpClient, values[m], dtypes[m]);
              }
              logLine("out storeOneTimeData writeDataElement : " + (new Date()).toString());
          } catch (FtpException e) {
              catEx = convertFtpExc(e);
          } finally {
              try {
                  logLine("in storeOneTimeData sendEnd : " + (new Date()).toString());
                  int code = ftpClient.sendEnd(10000);
                  logLine("out storeOneTimeData sendEnd : " + (new Date()).toString());
                  if (CypherFtp.DATA_PORT_CLOSED != code) {
                      logLine("storeOneTimeData sendEnd exceptionFromResponse: " + (new Date()).toString());
                      // A reply other than 226 replaces any error kept from writing the values.
                      catEx = exceptionFromResponse(ftpClient, code);
                  }
              } catch (FtpException e) {
                  if (null == catEx) {
                      catEx = convertFtpExc(e);
                  }
              }
          }
          if (null == catEx) {
              break;
          }
      }
      // The loop ends with i == nmax_tries only when all three tries failed. A successful try
      // breaks out early with catEx null.
      if (nmax_tries == i && null != catEx) {
          logLine("storeOneTimeData maxtries throw ex: " + (new Date()).toString());
          throw catEx;
      }
  }

  /**
   * Write the given values for the given data tags to the tracker.
   */
  public synchronized void writeOneTimeData(DataTag[] dTags, Object[] values) throws TrackerException {
    readyForCommand();
    storeOneTimeData(this.ftpClient, dTags, values);
  }

  /**
     * Write a value of the given type into the data file. Every element takes 8 bytes.
     */
  private static void writeDataElement(CypherFtp ftpClient, Object value, int type)
      throws FtpException {

      // Every case fills exactly 8 bytes: 1+1+2+4 for type 1, 2+2+4 for type 2, 4+4 for type 3 and
      // one 8-byte double for type 4. readDataElement skips the same padding, so the two methods
      // must change together. An unknown type writes no bytes.
      switch (type) {

          case UNSIGNED8:

              // Only the low 8 bits of the Short are sent. For example, 300 becomes 44.
              byte sx = ((Short) value).byteValue();
              // first byte is character
              ftpClient.sendByte((byte) (sx & 0xff));
              // second byte is zero.
              ftpClient.sendByte((byte) 0);
              // 6 bytes alignment
              ftpClient.sendUnsignedShort(0);
              ftpClient.sendUnsignedInt(0L);
              break;

          case UNSIGNED16:
              ftpClient.sendUnsignedShort(((Integer) value).intValue());
              ftpClient.sendUnsignedShort(0);
              ftpClient.sendUnsignedInt(0L);
              break;

          case UNSIGNED32:
              ftpClient.sendUnsignedInt(((Long) value).longValue());
              ftpClient.sendUnsignedInt(0L);
              break;

          case DOUBLE:
              ftpClient.sendDouble(((Double) value).doubleValue());
              break;

          default:
              break;
      } // switch
  }

  /**
     * Get named objects from binary interface.
     * 
     */
  static Object[] getTagData(CypherFtp ftpClient, DataTag[] dTags) throws TrackerException {

      Object vals[] = null;
      // No retry at this level. The tag names are sent once, and only the read of the values is
      // retried inside readOneTimePoints.
      int nmax_tries = 1;

      writeOneTimePoints(ftpClient, dTags);
      TrackerException catEx = null;
      for (int i = 0; i < nmax_tries; ++i) {
          catEx = null;
          try {
              vals = readOneTimePoints(ftpClient, dTags);
          } catch (TrackerException e) {
              catEx = e;
          }
          if (null == catEx) {
              break;
          }
      }
      if (null != catEx) {
          throw catEx;
      }
      return vals;
  }

  /**
   * Read the current values of the given data tags from the tracker.
   */
  public synchronized Object[] readOneTimeData(DataTag[] dTags) throws TrackerException {
    readyForCommand();
    return getTagData(this.ftpClient, dTags);
  }

  /**
   * Read the values of the previously sent data tags, retrying up to three times.
   */
  private static Object[] readOneTimePoints(CypherFtp ftpClient, DataTag[] readDTags)
      throws TrackerException {
      TrackerException catEx = null;
      int nmax_tries = 3;
      Object inputVals[] = new Object[readDTags.length];

      int[] inputTypes = createTypeList(readDTags);

      int i;
      for (i = 0; i < nmax_tries; ++i) {
          catEx = null;
          try {
              logLine("in readOneTimePoints receiveFTPStart: " + (new Date()).toString());
              int code = receiveFTPStart(ftpClient, "\\data\\singlbin.dat");
              logLine("out readOneTimePoints receiveFTPStart: " + (new Date()).toString());
              if (CypherFtp.OPENING_DATA_CONNECTION != code) {
                  logLine("readOneTimePoints receiveFTPStart exceptionFromResponse: "
                      + (new Date()).toString());
                  throw exceptionFromResponse(ftpClient, code);
              }
          } catch (FtpException e) {
              throw convertFtpExc(e);
          }
          logLine("in readOneTimePoints readDataElement: " + (new Date()).toString());
          try {
              for (int m = 0; m < readDTags.length; m++) {
                  inputVals[m] = readDataElement(ftpClient, inputTypes[m]);
              }
              logLine("out readOneTimePoints readDataElement: " + (new Date()).toString());
          } catch (FtpException e) {
              catEx = convertFtpExc(e);
          } finally {
              try {
                  logLine("in readOneTimePoints receiveEnd: " + (new Date()).toString());
                  int code = ftpClient.receiveEnd();
                  logLine("out readOneTimePoints receiveEnd: " + (new Date()).toString());
                  // A reply other than 226 replaces any error kept from reading the elements.
                  if (CypherFtp.DATA_PORT_CLOSED != code) {
                      logLine("readOneTimePoints receiveEnd exceptionFromResponse: "
                          + (new Date()).toString());
                      catEx = exceptionFromResponse(ftpClient, code);
                  }
              } catch (FtpException e) {
                  if (null == catEx) {
                      catEx = convertFtpExc(e);
                  }
              }
          }
          if (null == catEx) {
              break;
          }
      }
      if (nmax_tries == i && null != catEx) {
          logLine("readOneTimePoints rmax tries throw trkex: " + (new Date()).toString());
          throw catEx;
      }

      // Holds one boxed value per tag, in tag order, once a try succeeds.
      return inputVals;
  }

  /**
     * Sends the Data Tag which should be read from the Tracker.
     * Retries up to three times.
     * 
     * @param dTags the data tag list
     */
  private static void writeOneTimePoints(CypherFtp ftpClient, DataTag[] dTags)
      throws TrackerException {
      int nmax_tries = 3;
      TrackerException catEx = null;

      int ix;
      for (ix = 0; ix < nmax_tries; ++ix) {
          catEx = null;
          try {
              logLine("in writeOneTimePoints sendFTPStart: " + (new Date()).toString());
              int code = sendFTPStart(ftpClient, "\\data\\single.arg");
              logLine("out writeOneTimePoints sendFTPStart: " + code + " : "
                  + (new Date()).toString());
              if (code != CypherFtp.OPENING_DATA_CONNECTION) {
                  logLine("writeOneTimePoints sendFTPStart exceptionFromResponse: "
                      + (new Date()).toString());
                  throw exceptionFromResponse(ftpClient, code);
              }
          } catch (FtpException e) {
              throw convertFtpExc(e);
          }

          try {
              logLine("in writeOneTimePoints sendLine : " + (new Date()).toString());
              int mm = 0;
              // One tag name per line, which sets the order the tracker later reads or writes the
              // values in.
              for (mm = 0; mm < dTags.length; mm++) {
                  ftpClient.sendLine(dTags[mm].getName());
              }
              logLine("out writeOneTimePoints sendLine : " + (new Date()).toString());
          } catch (FtpException e) {
              catEx = convertFtpExc(e);
          } finally {
              try {
                  logLine("in writeOneTimePoints sendEnd : " + (new Date()).toString());
                  int code = ftpClient.sendEnd(10000);
                  logLine("out writeOneTimePoints sendEnd : " + code + " : "
                      + (new Date()).toString());
                  // Unlike in the data transfers, an earlier send error is kept here. A bad end
                  // reply only counts when nothing failed before it.
                  if (code != CypherFtp.DATA_PORT_CLOSED) {
                      if (null == catEx) {
                          logLine("writeOneTimePoints sendEnd exceptionFromResponse: "
                              + (new Date()).toString());
                          catEx = exceptionFromResponse(ftpClient, code);
                      }
                  }
              } catch (FtpException e) {
                  if (null == catEx) {
                      catEx = convertFtpExc(e);
                  }
              }
          } // try
          if (null == catEx) {
              break;
          }
      }
      if (nmax_tries == ix && null != catEx) {
          logLine("writeOneTimePoints maxtries throw ex: " + (new Date()).toString());
          throw catEx;
      }
  }

  /** Read in a data type from the file */
  private static Object readDataElement(CypherFtp ftpClient, int type) throws FtpException {

      Object vObj = null;
      switch (type) {
          case UNSIGNED8:
              // The mask gives 0..255, and the 7-byte skip consumes the rest of the 8-byte slot.
              short newS = (short) ((short) ftpClient.receiveByte() & 0xff);
              vObj = new Short(newS);
              ftpClient.receiveSkip(7);
              break;

          case UNSIGNED16:
              vObj = new Integer(ftpClient.receiveUnsignedShort());
              ftpClient.receiveSkip(6);
              break;

          case UNSIGNED32:
              vObj = new Long(ftpClient.receiveUnsignedInt());
              ftpClient.receiveSkip(4);
              break;

          case DOUBLE:
              vObj = new Double(ftpClient.receiveDouble());
              break;

          // An unknown type reads no bytes and yields null.
          default:
              break;
      } // switch

      return vObj;
  }

  public boolean connected() throws TrackerException {
    return isConnected();
  }

  /**
   * Return true if the tracker reports a target.
   */
  public boolean targetPresent() throws TrackerException {

      // read targetstate single
      // "target.state";

      DataTag dTa[] = new DataTag[1];
      dTa[0] = new DataTagUnsigned32("target.state");
      Object valA[] = readOneTimeData(dTa);
      // A 32-bit unsigned tag comes back as a Long. State 2 counts as target present.
      int targetState = (int) ((Long) valA[0]).longValue();
      return (targetState == 2);
  }

  /**
   * Determine if the position calculations (corrected Az, Zen, and corrected distance) are valid.
   */
  public boolean targetLocationValid() throws TrackerException {

      DataTag dTa[] = new DataTag[3];
      dTa[0] = new DataTagUnsigned16("target.corrected.azimuth.status");
      dTa[1] = new DataTagUnsigned16("target.corrected.zenith.status");
      dTa[2] = new DataTagUnsigned16("target.corrected.distance.status");
      Object valA[] = readOneTimeData(dTa);
      int azState = ((Integer) valA[0]).intValue();
      int zenState = ((Integer) valA[1]).intValue();
      int distState = ((Integer) valA[2]).intValue();
      // Valid only when all three status words are exactly 0. Any nonzero status on one axis makes
      // the location invalid.
      return (azState == 0 && zenState == 0 && distState == 0);
  }

  /**
   * Return true if the servo motors are on.
   */
  public boolean motorsOn() throws TrackerException {

      DataTag dTa[] = new DataTag[1];
      dTa[0] = new DataTagUnsigned32("servo.motor_state.current");
      Object valA[] = readOneTimeData(dTa);
      int motorState = (int) ((Long) valA[0]).longValue();
      return (motorState == 1);
  }

  public boolean initialized() throws TrackerException {
    return initialized(true);
  }

  /**
   * Return true if the motor state, PSD and encoders report an initialized tracker.
   * When doConnect is false the zero correct time status is checked as well.
   */
  public boolean initialized(boolean doConnect) throws TrackerException {

      DataTag dTa[] = new DataTag[4];
      dTa[0] = new DataTagUnsigned32("servo.motor_state.current");
      dTa[1] = new DataTagUnsigned16("position_device.psd.raw.a.status");
      dTa[2] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
      dTa[3] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
      Object valA[] = readOneTimeData(dTa);

      // Motor states 0 and 1 both count as initialized. Any other value fails at once, before the
      // other statuses are checked.
      boolean motorFlag = (((Long) valA[0]).longValue() == 0 || ((Long) valA[0]).longValue() == 1);
      if (!motorFlag) {
          return false;
      }

      int psdVal = ((Integer) valA[1]).intValue();

      // Bit 0x20 of the PSD status marks the tracker as not initialized.
      if (0 != (psdVal & 0x20)) {
          return false;
      }

      int azVal = ((Integer) valA[2]).intValue();
      // ENCODER_STATUS_UNCALIBRATED = 32; 
      // ENCODER_STATUS_ENCODER_ERROR = 1;

      if (0 != (azVal & 1) || 0 != (azVal & 32)) {
          return false;
      }
      int zenVal = ((Integer) valA[3]).intValue();
      if (0 != (zenVal & 1) || 0 != (zenVal & 32)) {
          return false;
      }

      // This is a second, separate read transaction, done only when doConnect is false.
      if (!doConnect) {
          // check zero correct time status 
          DataTag cs[] = new DataTag[1];
          cs[0] = new DataTagUnsigned16("system.zero_correct.time.status");
          Object vts[] = readOneTimeData(cs);
          int zts = ((Integer) vts[0]).intValue();
          if (0 != zts) {
              return false;
          }
      }
      return true;
  }

  /**
   * Return true if the servo tracking mode is 0 (tracking).
   */
  public boolean trackingOn() throws TrackerException {

      // tracking_mode
      DataTag tm[] = new DataTag[1];

      tm[0] = new DataTagUnsigned32("servo.tracking_mode");
      Object[] a = readOneTimeData(tm);
      return (((Long) a[0]).intValue() == 0);
  }

  /**
   * Return true if the Cypher supports A.D.M.
   */
  public boolean admCapable() throws TrackerException {
    return true;
  }

  /**
   * Return true if the Cypher is an A.D.M. only device.
   */
  public boolean admOnlyCapable() {
      return true;
  }

  /**
   * Return false, the Cypher has no interferometer.
   */
  public boolean interferometerCapable() throws TrackerException {
      return false;
  }

  /**
   * Return true if the Cypher is level capable.
   */
  public boolean levelCapable() throws TrackerException {
    return true;
  }

  /**
   * Return the current distance measurement mode.
   */
  public DistanceMode distanceMeasureMode() throws TrackerException {

      DataTag dm[] = new DataTag[1];
      dm[0] = new DataTagUnsigned32("system.distance_mode");
      Object[] a = readOneTimeData(dm);
      int dmi = (int) ((Long) a[0]).longValue();
      return constructDistanceMode(dmi);
  }

  /**
   * Convert an integer representing the distance measure mode hardware value into
   * a distance mode object.
   */
  private DistanceMode constructDistanceMode(int nDMI) {
      DistanceMode dm = null;
      switch (nDMI) {
          case 0:
              dm = new UserSpecifiedDistance();
              break;
          case 1:
              dm = new InterferometerOnly();
              break;
          case 2:
              dm = new InterferometerSetByADM();
              break;
          case 3:
              dm = new ADMOnly();
              break;
          // Any unrecognized hardware value is mapped to InterferometerOnly.
          default:
              dm = new InterferometerOnly();
              break;
      }
      return dm;
  }

  /**
   * Get the current target type.
   */
  public TargetType targetType() throws TrackerException {

      DataTag tt[] = new DataTag[1];
      tt[0] = new DataTagUnsigned32("target.type");
      Object[] a = readOneTimeData(tt);
      int ttb = (int) ((Long) a[0]).longValue();
      return constructTargetType(ttb);
  }

  /**
   * Construct a target type object given a hardware value.
   */
  private TargetType constructTargetType(int targetVal)
      throws TrackerException {

      TargetType tt = null;

      switch (targetVal) {

          case 0:
              // 1.5 in
              tt = new SMRTargetType(0.0381);
              break;

          case 1:
              tt = new MirrorTargetType();
              break;

          case 2:
              // 0.5 in
              tt = new SMRTargetType(0.0127);
              break;

          case 3:
              // 0.875 in
              tt = new SMRTargetType(0.022225);
              break;

          case 4:
              tt = new SMRTargetType(0.0);
              break;

          case 5:
              tt = new WindowedSMRTargetType(0.0381);
              break;

          case 6:
              tt = new WindowedSMRTargetType(0.022225);
              break;

          case 7:
              // The cat-eye offsets come from a separate call, and the first two array entries are
              // used.
              double[] offsets = getCatEyeTargetOffset();
              tt = new CatEyeTargetType(offsets[0], offsets[1]);
              break;

          case 8:
              tt = new SixDofTargetType();
              break;

          // Hardware values outside 0..8 have no target type and raise an exception.
          default:
              throw new UnsupportedFeatureException(
                  Tracker.res.getString("Target_Type_Not_Supported"));
      }
      return tt;
  }

  /**
   * Get the current orientation of the backsight.
   * Returns true if the system orientation value is 1.
   */
  public boolean backsightOrientation() throws TrackerException {
      DataTag dm[] = new DataTag[1];
      dm[0] = new DataTagUnsigned32("system.orientation");
      Object[] a = readOneTimeData(dm);
      return ((Long) a[0]).intValue() == 1;
  }

  /**
   * Run the level, and return a level data object
   * containing the tilt readings about the X, Y and Z axes.
   */
  public LevelData measureLevel() throws TrackerException {
      DataTag[] dTags = new DataTag[6];
      Object[] values = null;
      double tiltValueX = 0.0;
      double tiltValueY = 0.0;
      double tiltValueZ = 0.0;
      int tiltStatusX = 0;
      int tiltStatusY = 0;
      int tiltStatusZ = 0;

      try {
          this.trackerCommand("level run", 180000);
      } catch (TrackerException ex) {
          // Pull the event return code out of exception.
          String msg = ex.getMessage();
          if (!msg.equals("")) {
              // The event code is the second colon-separated field of the message. For example,
              // "x: 91" gives 91 and reports a tilt over 2 degrees.
              String[] parts = msg.split(":");
              if (parts.length > 1) {
                  int code = -1;
                  try {
                      // An unparsable code stays -1 and falls to the default case, so the original
                      // exception is rethrown.
                      code = Integer.parseInt(parts[1].trim());
                  } catch (Exception e) {
                    
                  }
                  switch (code) {
                      case 36:
                      case 83:
                      case 92:
                          throw new InternalDeviceFailureException(
                              Tracker.res.getString("Level_Error"));
                      case 51:
                          throw new InternalDeviceFailureException(
                              Tracker.res.getString("Failed_To_Measure_Level"));
                      case 91:
                          throw new InternalDeviceFailureException(
                              Tracker.res.getString("Tracker_Tilted_More_Than_2_Degrees"));
                      case 88:
                          throw new InternalDeviceFailureException(
                              Tracker.res.getString("Invalid_Level"));
                      default:
                          // rethrow
                          throw ex;
                  }
              }
          }
      }

      // read the status for various axis.
      dTags[0] = new DataTagDouble("fine_level.tilt.rx.value");
      dTags[1] = new DataTagUnsigned16("fine_level.tilt.rx.status");
      dTags[2] = new DataTagDouble("fine_level.tilt.ry.value");
      dTags[3] = new DataTagUnsigned16("fine_level.tilt.ry.status");
      dTags[4] = new DataTagDouble("fine_level.tilt.rz.value");
      dTags[5] = new DataTagUnsigned16("fine_level.tilt.rz.status");
      values = readOneTimeData(dTags);
      // Cypher level status 
      // LEVEL_TILT_STATUS_INVALID = 1;
      // LEVEL_TILT_STATUS_INACCURATE = 2;
      // LEVEL_TILT_STATUS_VALID = 0;
      tiltStatusX = ((Integer) values[1]).intValue();
      tiltStatusY = ((Integer) values[3]).intValue();
      tiltStatusZ = ((Integer) values[5]).intValue();

      //check level status
      if (0 != (1 & tiltStatusX)
          || 0 != (1 & tiltStatusY)
          || 0 != (1 & tiltStatusZ)) {
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Level_Error"));
      }
      if (0 != (2 & tiltStatusX)
          || 0 != (2 & tiltStatusY)
          || 0 != (2 & tiltStatusZ)) {
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Level_Inaccurate"));
      }
      tiltValueX = ((Double) values[0]).doubleValue();
      tiltValueY = ((Double) values[2]).doubleValue();
      tiltValueZ = ((Double) values[4]).doubleValue();
      return new LevelData(tiltValueX, tiltValueY, tiltValueZ);
  }

  /**
  *  Measure the temperature of the material the tracker is sitting on (on supporting devices).
  */
  public MaterialTemperatureData measureMaterialTemperature()
      throws TrackerException {

      DataTag dTags[] = new DataTag[3];
      Object[] values = null;
      double temperature = 0.0;
      int temperatureStatus = 0;
      int sensorCount = 0;

      dTags[0] = new DataTagDouble("weather.current.ext_material.value");
      dTags[1] = new DataTagUnsigned16("weather.current.ext_material.status");
      dTags[2] = new DataTagUnsigned32("weather.current.ext_material.count");

      values = readOneTimeData(dTags);
      temperature = ((Double) values[0]).doubleValue();
      temperatureStatus = ((Integer) values[1]).intValue();
      sensorCount = (int) ((Long) values[2]).longValue();

      // A count of 0 is checked before any status bit, so a missing sensor always reports
      // Sensor_Not_Found.
      if (sensorCount == 0) { // SENSOR_NOT_FOUND = 0; 
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Sensor_Not_Found")); // Sensor Not Found 
      }

      // MATERIAL_TEMPERATURE_SENSOR_ENABLE status
      // (ENABLE_STATUS_ENABLED = 0;)
      // ENABLE_STATUS_DISABLED = 128;
      if ((temperatureStatus & 128) != 0) { // ENABLE_STATUS_DISABLED = 128; 
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Sensor_Disabled")); // Sensor Disabled 
      }

      // check valid status
      //MATERIAL_TEMPERATURE_CURRENT status
      // TEMPERATURE_SENSOR_INACCURATE = 2; 

      if ((temperatureStatus & 2) != 0) { // TEMPERATURE_SENSOR_INACCURATE = 2; 
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Sensor_Inaccurate"));// Sensor Inaccurate 
      }

      // TEMPERATURE_SENSOR_INOPERATIVE = 1; 
      if ((temperatureStatus & 1) != 0) { // TEMPERATURE_SENSOR_INOPERATIVE = 1; 
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Sensor_Error")); // Sensor Error
      }
      // Built from value[0] and the sensor count, and only after every status check has passed.
      MaterialTemperatureData data = new MaterialTemperatureData(temperature, sensorCount);
      return data;
  }

  // **************************************************************
  // Private members
  // **************************************************************
  private boolean initialLocalAppValueSet = false;

  private boolean loadingLocalApp = false;

    @Override
    public TrackerApp startApplication(String name,
                                       String param,
                                       Tracker tracker,
                                       JFrame mainWindow)
      throws TrackerException
      {
        logLine("Launch application: " + name);
        Class [] argsClass = new Class [3];
        Object [] argsObj = new Object [3];
        readyForCommand();
        AppRec rec =  findAppInfo(name);

        // The first start fixes which source, local or remote, the class loader serves.
        if (false == initialLocalAppValueSet)
          {
            loadingLocalApp = rec.readFromLocal;
            initialLocalAppValueSet = true;
          }

        // Switching source drops the cached jars and the old loader, so classes loaded from the
        // other source are not reused. This happens before the running check below.
        if (loadingLocalApp != rec.readFromLocal)
          {
            closeCachedJars();
            jarClassLoader = null;
            jarClassLoader = new JarClassLoader();
            loadingLocalApp = rec.readFromLocal;
          }

        if (rec.isSet())
          {
            throw new ApplicationFailedException(Tracker.res.getString("Application_Already_Running"));
          }

        try
          {
            jarClassLoader.setAppName(name);
            // The class must offer a public (String, Tracker, JFrame) constructor; without it the
            // start fails with Could_Not_Get_Constructor.
            Class classToLoad = jarClassLoader.loadClass(rec.fullQualifiedName);
            argsClass[0] = String.class;
            argsClass[1] = Tracker.class;
            argsClass[2] = JFrame.class;
            Constructor constructor = classToLoad.getConstructor(argsClass);
            argsObj[0] = param;
            argsObj[1] = tracker;
            argsObj[2] = mainWindow;
            TrackerApp newApp = (TrackerApp) constructor.newInstance(argsObj);
            int loop = 0;
            // The parameter is matched case-insensitively as a substring. QUICK_COMP is checked
            // first, so it wins over AAC or QBC. If none of them occur, subCompApp keeps whatever
            // value it already held.
            if ("CompIT".equalsIgnoreCase(name))
              {
                if (null != param)
                  {
                    if (-1 != param.toUpperCase(Locale.ENGLISH).indexOf("QUICK_COMP"))
                      {
        	            subCompApp = "QuickComp";
                      }
                    else if (-1 != param.toUpperCase(Locale.ENGLISH).indexOf("AAC") ||
                             -1 != param.toUpperCase(Locale.ENGLISH).indexOf("QBC"))
                      {
                        subCompApp = "AngularAccuracy";
                      }
                  }
              }
            // This finds the same first record that findAppInfo returned, because both take the
            // first name match.
            for (loop = 0; loop < maintainApp.size(); loop ++)
              {
                rec = (AppRec) maintainApp.get(loop);
                if (rec.appName.equals(name))
                  {
                    rec.set(newApp);
                    maintainApp.set(loop, rec);
                    if (0 < subCompApp.length())
                      {
                        setSubAppStateForCompIT(newApp);
                      }
                    break;
                  }
              }
            return newApp;
          }
        catch (FtpException fe)
          {
            PrintException.print(fe);
            logLine("Launch application FtpException: " + name);
            throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Invoke_Application"));
          }
        catch(ClassNotFoundException cnfe)
          {
            PrintException.print(cnfe);
            throw new ApplicationFailedException(cnfe.getMessage());
          }
        catch(IllegalAccessException iae)
          {
            PrintException.print(iae);
            throw new ApplicationFailedException(Tracker.res.getString("Illegal_Access"));
          }
        catch(InstantiationException ie)
          {
            PrintException.print(ie);
            throw new ApplicationFailedException(Tracker.res.getString("Instantiation_Failed"));
          }
        catch(NoSuchMethodException nsme)
          {
            PrintException.print(nsme);
            throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Get_Constructor"));
          }
        catch (InvocationTargetException ite)
          {
            PrintException.print(ite);
            throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Invoke_Application"));
          }
      }

    /**
     * Marks the first record named subCompApp as running the given application, or clears it when
     * given null.
     */
    private void setSubAppStateForCompIT(TrackerApp newApp)
      {
		AppRec rec;
		int loop = 0;

        // this loop is used to set the state of the sub applications of CompIT only
        for (loop = 0; loop < maintainApp.size(); loop ++)
          {
            rec = (AppRec) maintainApp.get(loop);
            if (rec.appName.equals(subCompApp))
              {
                if (null != newApp)
                  {
                    rec.set(newApp);
                    maintainApp.set(loop, rec);
                  }
                else
                  {
                    rec.clear();
                  }
                break;
              }
          }
      }

    
    
    private void setAppInfo()
      throws TrackerException
      {
        StringTokenizer tokens, tokens1;
        String appName = "",
               appVersion = "",
               appFileName = "",
               hardwareUnit = "",
               hardwareStatus = "";
        Object[] fileNames = null;
        int regNameIndex = 0;
        Object supportHardware = null;
        String line = "";
        String appData = "";
        
        maintainApp = new LinkedList();
        tokens = null;
        
        try
          {
            // capability.dat is fetched over FTP and must answer 150 to start the transfer; any
            // other reply is turned into a TrackerException before any record is built.
            int response = receiveFTPStart(ftpClient, "\\signatur\\capability.dat");
            
            if (CypherFtp.OPENING_DATA_CONNECTION != response)
              {
                throw exceptionFromResponse(ftpClient, response);
              }
          }
        catch (FtpException fe)
          {
            throw convertFtpExc(fe);
          }
        
        try
          {
            for (         ;
                            null != line;)
              {
                // a section header that ended the previous section is kept
                if (-1 == line.indexOf('['))
                  {
                    line = ftpClient.receiveLine();
                  }
                if (null == line || -1 == line.indexOf('['))
                  {
                    continue;
                  }
                // A section header is assumed to start with '[' at index 0; the text up to ']'
                // names the section, compared case-insensitively.
                appData = line.substring(1, line.indexOf(']'));
                if(appData.toUpperCase(Locale.ENGLISH).equals("APPS"))
                  {
                    appName = "";
                    appVersion = "";
                    appFileName = "";
                    fileNames = null;
                    regNameIndex = 0;
                    supportHardware = null;
                    for (line = ftpClient.receiveLine();
                           null != line && !line.equals("") && -1 == line.indexOf('[');
                           line = ftpClient.receiveLine())
                      {
                        // An APPS line reads "name, version, files". The files field holds
                        // space-separated quoted names, and each one is stripped of its quotes, so
                        // "a.jar" becomes a.jar.
                        tokens = new StringTokenizer(line, ",");
                        appName = tokens.nextToken().trim();
                        appVersion = tokens.nextToken().trim();
                        appFileName = tokens.nextToken().trim();
                        tokens1 = new StringTokenizer(appFileName, " ");
                        int num = tokens1.countTokens();
                        // Slot 0 holds the names from capability.dat and slot 1 the local names
                        // filled in by loadLocalApp; either slot may stay null.
                        fileNames = new Object [2];
                        String [] namesArray = new String[num];
                        for (int loop = 0; loop < num; loop ++)
                          {
                            String tmpFileName = tokens1.nextToken().trim();
                            regNameIndex = tmpFileName.indexOf('"', 1);
                            namesArray[loop] = tmpFileName.substring(1, regNameIndex);
                          }
                        ((Object [])fileNames)[JAR_FROM_TRACKER] = namesArray;
                        AppRec appRec1 = new AppRec(appName, appVersion, fileNames, false);
                        maintainApp.add(appRec1);
                        
                        // CompIT brings four sub-application records that share its version and
                        // file name array. availableApplications hides them, and starting CompIT
                        // marks one of them as running.
                        if ("CompIT".equalsIgnoreCase(appName))
                          {
                            AppRec subApp = null;
                            
                            subApp = new AppRec("Pointing", appVersion, fileNames, false);
                            maintainApp.add(subApp);
                            subApp = new AppRec("AngularAccuracy", appVersion, fileNames, false);
                            maintainApp.add(subApp);
                            subApp = new AppRec("QuickComp", appVersion, fileNames, false);
                            maintainApp.add(subApp);
                            subApp = new AppRec("ADM", appVersion, fileNames, false);
                            maintainApp.add(subApp);
                          }
                        
                        appName = "";
                        appVersion = "";
                        appFileName = "";
                        fileNames = null;
                        regNameIndex = 0;
                      }
                  }
                else if(appData.toUpperCase(Locale.ENGLISH).equals("OPTIONAL HARDWARE"))
                  {
                    hardwareUnit = "";
                    hardwareStatus = "";
                    supportHardware = null;
                    for (line = ftpClient.receiveLine();
                           null != line && !line.equals("") && -1 == line.indexOf('[');
                           line = ftpClient.receiveLine())
                      {
                        tokens = new StringTokenizer(line, " ");
                        hardwareUnit = tokens.nextToken().trim();
                        hardwareUnit.toUpperCase(Locale.ENGLISH);
                        tokens.nextToken();
                        hardwareStatus = tokens.nextToken().trim();
                        if(hardwareStatus.equals("0"))
                          {
                            boolean a = false;
                          }
                        else
                          {
                            boolean a;
                            if(hardwareStatus.equals("1"))
                              {
                                a = true;
                              }
                          }
                      }
                  }
                else
                  {
                   // skip sections that are not evaluated
                   for (line = ftpClient.receiveLine();
                          null != line && !line.equals("") && -1 == line.indexOf('[');
                        line = ftpClient.receiveLine())
                      ;
                   
                  }
              }
           }
        catch (FtpException fe)
          {
            PrintException.print(fe);
          }
        finally
          {
            try
              {
                ftpClient.receiveEnd();
              }
            catch (FtpException fe1)
              {
                // Ignore this error.
              }
          }
        loadLocalApp();
      }

    private void loadLocalApp()
      {
        StringTokenizer tokens, tokens1;
        String appName = "",
                appVersion = "",
                appFileName = "";
        Object[] fileNames = null;
        int regNameIndex = 0;
        String line = "";
        
        // Local jar names get this prefix, and Apps.txt is looked up beneath the directory that
        // holds tracker.jar.
        String appsPath = "/apps/Cypher/";
        
        fileDirectory = findClassPath();
        try
          {
            BufferedReader input = new BufferedReader(new FileReader(fileDirectory + appsPath + "Apps.txt"));
            while ((line = input.readLine()) != null)
              {
                boolean loadApplication = false;
                int num = 0;
                tokens = new StringTokenizer(line, ",");
                appName = tokens.nextToken().trim();
                appVersion = tokens.nextToken().trim();
                appFileName = tokens.nextToken().trim();
                // The fourth field is a "LoadFirst = true" style setting. Any other key, or any
                // value other than TRUE in any case, leaves loadApplication false.
                String tmpCmd = tokens.nextToken().trim(); // like "LoadFirst = true";
                tokens1 = new StringTokenizer(appFileName, " ");
                num = tokens1.countTokens();
                String [] namesArray = new String[num];
                for (int loop = 0; loop < num; loop ++)
                  {
                    String tmpFileName = tokens1.nextToken().trim();
                    regNameIndex = tmpFileName.indexOf('"', 1); // the '"'
                    namesArray[loop] = appsPath + tmpFileName.substring(1, regNameIndex);
                  }
                StringTokenizer cmdTokens = new StringTokenizer(tmpCmd, "=");
                String cmd = cmdTokens.nextToken().trim();
                loadApplication = (cmd.toUpperCase(Locale.ENGLISH).equals("LOADFIRST"))?
                          cmdTokens.nextToken().trim().toUpperCase(Locale.ENGLISH).equals("TRUE"):false;
                int loop = 0;
                // Only the first record with a matching name is updated. Its local jar names go
                // into slot 1, and its flag decides whether it loads from the local files.
                for (loop = 0; loop < maintainApp.size(); loop ++)
                  {
                    AppRec rec = (AppRec) maintainApp.get(loop);
                    if (appName.equals(rec.appName))
                      {
                        rec.readFromLocal = loadApplication;
                        rec.jarFileName[JAR_FROM_LOCAL] = namesArray;
                        break;
                      }
                  }
                // The loop ran to the end without a match, so the application exists only locally.
                // Its slot 0 stays null.
                if (loop == maintainApp.size()) // add new application from local file
                  {
                    fileNames = new Object[2];
                    ((Object [])fileNames)[JAR_FROM_LOCAL] = namesArray;
                    AppRec appRec1 = new AppRec(appName, appVersion, fileNames, loadApplication);
                    maintainApp.add(appRec1);
                  }
              }
            input.close();
          }
        catch (FileNotFoundException fnfe)
          {
          }
        catch (IOException ioe)
          {
          } 
      }

    /**
     * Splits the class path on ';' and '\' and returns the directory of the first entry ending in
     * tracker.jar, case-insensitively. The result uses '/' and has no trailing slash:
     * "C:\prog\tracker.jar" gives "C:/prog". Returns null when no entry matches.
     */
    private String findClassPath()
      {
        String prev = "";
        String tmp;
        StringTokenizer dirs = new StringTokenizer(System.getProperty("java.class.path"), ";");
        StringTokenizer entries;
        int numDirs = dirs.countTokens();
        for (int loop = 0; loop < numDirs; loop ++)
          {
            tmp = dirs.nextToken().trim();
            entries = new StringTokenizer(tmp, "\\");
            int numEntry = entries.countTokens();
            prev = "";
            for (int i = 0; i < numEntry; i ++)
              {
                tmp = entries.nextToken().trim();
                if (tmp.toUpperCase(Locale.ENGLISH).equals("TRACKER.JAR"))
                  {
                    return (prev.length() == 0)
                        ? new File("").getAbsolutePath().replace('\\', '/')
                        : prev.substring(0, prev.length() - 1);
                  }
                prev += tmp + "/";
              }
          }
        return null;
      }

    /**
     * Refuses with InterfaceBusyException while any application is running, so no running
     * application loses its record.
     */
    private void clearAppInfo()
      throws TrackerException
      {
        if (maintainApp.size() == 0)
          {
            return;
          }
        for (int loop = 0; loop < maintainApp.size(); loop ++)
          {
            AppRec checkStatus = (AppRec) maintainApp.get(loop);
            if (checkStatus.isSet())
              {
                throw new InterfaceBusyException(Tracker.res.getString("Application_Running"));
              }
          }
        maintainApp.clear();
      }
    
    /**
     * Returns the first record with this name. If a later record with the same name loads locally,
     * the first record takes over that flag. Throws Unknown_Application_Name when nothing matches.
     */
    private AppRec findAppInfo(String appName)
      throws TrackerException
      {
        int loop = 0;
        int loop1 = 0;
        AppRec rec = null;
        AppRec rec1 = null;
        for (loop = 0; loop < maintainApp.size(); loop ++)
          {
            rec = (AppRec) maintainApp.get(loop);
            if (appName.equals(rec.appName))
              {
                for (loop1 = (loop + 1); loop1 < maintainApp.size(); loop1 ++)
                  {
                    rec1 = (AppRec) maintainApp.get(loop1);
                    if (appName.equals(rec1.appName))
                      {
                        if (rec1.readFromLocal)
                          {
                            rec.readFromLocal = rec1.readFromLocal;
                          }
                        return rec;
                      }
                  }
                return rec;
              }
          }
        
        throw new ApplicationFailedException(Tracker.res.getString("Unknown_Application_Name"));
      }

    @Override
    public void modifyApplication(String name,
                                  String parameter)
     throws TrackerException
      {
        synchronized (this)
          {
            AppRec rec = findAppInfo(name);
            // Changing a stopped application does nothing.
            if (rec.isSet())
              {
                rec.app.modifyParameters(parameter);
              }
          }
      }

    @Override
    public TrackerApp stopApplication(String name)
      throws TrackerException
      {
        return stopApplication(name, true);
      }
    
    private void localStopApplication(AppRec rec)
      {
        rec.app.stop();
        rec.clear(); 
        // Whichever application stops, the sub-application currently named by subCompApp is
        // cleared as well.
        setSubAppStateForCompIT(null);
      }

    /**
     * Returns null, not an empty array, when nothing is running. The first pass only counts the
     * running records to size the result.
     */
    @Override
    public String [] startedApplications()
      throws TrackerException
      {
        String[] result = null;
        if (maintainApp.size() == 0)
          {
            return null;
          }
        int loop = 0;
        int num = 0;
        for (loop = 0; loop < maintainApp.size(); loop ++)
          {
            AppRec rec = (AppRec) maintainApp.get(loop);
            if (rec.isSet())
              {
                num ++;
              }
          }
        if (num == 0)
          {
            return null;
          }
        result = new String [num];
        int i = 0;
        for (loop = 0; loop < maintainApp.size(); loop ++)
          {
            AppRec rec = (AppRec) maintainApp.get(loop);
            if (rec.isSet())
              {
                result[i] = rec.appName;
                i ++;
              }
          }
        return result;
      }

    /**
     * Unlike startedApplications, this returns an empty array when the list is empty.
     */
    @Override
    public synchronized String [] availableApplications()
     throws TrackerException
      {
        String[] result = null;
        ArrayList appsList = new ArrayList();
        for (int loop = 0; loop < maintainApp.size(); loop ++)
          {
            AppRec rec = (AppRec) maintainApp.get(loop);
            // the sub applications of CompIT are not listed
            if (rec.appName.equals("QuickComp") ||
                rec.appName.equals("AngularAccuracy") ||
                rec.appName.equals("Pointing") ||
                rec.appName.equals("ADM"))
              {
              }
            else
              {
                appsList.add(rec.appName);
              }
          }
        result = new String [appsList.size()];
        for (int loop = 0; loop < appsList.size(); loop ++)
          {
            result[loop] = (String) appsList.get(loop);
          }
        appsList = null;
          
        return result;
      }

    @Override
    public void writeFile(String pcFileName, String hhFileName)
      throws TrackerException
      {
        FileInputStream input = null;
        TrackerException rc = null;
        byte[] buffer = null;
        int count = 0;
        int attempt = 0;
        
        readyForCommand();
        
        // Up to three attempts, each reopening the local file. Failing to open it, a start reply
        // other than 150 and a send error all throw at once. Only a failed sendEnd leads to a
        // retry.
        for (attempt = 0; attempt < 3; attempt ++)
          {
        rc = null;
        try
          {
            input = new FileInputStream(pcFileName);
          }
        catch (FileNotFoundException fnfe)
          {
            throw new FileAccessException(fnfe.toString());
          }
        catch (SecurityException se)
          {
            throw new FileAccessException(se.toString());
          }
        
        try
          {
            logLine("in writeFile sendFTPStart : " + new Date().toString());
            int response = sendFTPStart(ftpClient, hhFileName);
            logLine("out writeFile sendFTPStart : " + response + ":" + new Date().toString());
            
            if (CypherFtp.OPENING_DATA_CONNECTION != response)
              {
                logLine("writeFile sendFTPStart exceptionFromResponse: "
                                      + response + ":" + new Date().toString());
                throw exceptionFromResponse(ftpClient, response);
              }
          }
        catch (FtpException fe)
          {
            throw convertFtpExc(fe);
          }
        
        try
          {
            logLine("in writeFile send : " + new Date().toString());
            count = input.available();
            int loop;
            // Sends full 1200-byte blocks and then the remainder, so 3000 bytes go out as 1200,
            // 1200 and 600.
            for (loop = count / FILE_XFER_BUFFER_SIZE;
                 loop > 0;
                 loop --)
              {
                buffer = new byte[FILE_XFER_BUFFER_SIZE];
                input.read(buffer);
                ftpClient.sendBuffer(buffer);
              }
            loop = count % FILE_XFER_BUFFER_SIZE;
            if (loop > 0)
              {
                buffer = new byte[loop];
                input.read(buffer);
                ftpClient.sendBuffer(buffer);
              }
            logLine("out writeFile send : " + new Date().toString());
          }
        catch (FtpException fe)
          {
            // The running transfer is aborted before the original error is rethrown; an error from
            // the abort itself is dropped.
            try
              {
                logLine("in writeFile sendAbort 1 : " + new Date().toString());
                ftpClient.sendAbort();
                logLine("out writeFile sendAbort 1: " + new Date().toString());
              }
            catch (FtpException e1)
              {
                // Ignore the abort error and throw the original error.
              }
            throw convertFtpExc(fe);
          }
        catch (IOException ioe)
          {
            try
              {
                logLine("in writeFile sendAbort 2: " + new Date().toString());
                ftpClient.sendAbort();
                logLine("out writeFile sendAbort 2: " + new Date().toString());
              }
            catch (FtpException e1)
              {
                // Ignore the abort error and throw the original error.
              }
            throw new FileAccessException(ioe.toString());
          }
        finally
          {
            try
              {
                input.close();
              }
            catch(IOException e)
              {
              }
          }
        
        try
          {
            logLine("in writeFile sendEnd : " + new Date().toString());
            int response = ftpClient.sendEnd();
            logLine("out writeFile sendEnd : " + response + ":" + new Date().toString());
            
            // Only a 226 reply confirms the transfer. Anything else is kept in rc and the attempt
            // is repeated.
            if (CypherFtp.DATA_PORT_CLOSED != response)
              {
                logLine("writeFile sendEnd exceptionFromResponse: " + response + ":" + new Date().toString());
                rc = exceptionFromResponse(ftpClient, response);
              }
          }
        catch (FtpException fe)
          {
            rc = convertFtpExc(fe);
          }
        if (null == rc) // Successful
          {
            break;
          }
          }
        
        // rc can only be set here after the third failed attempt, since success breaks out early.
        if ((attempt == 3) && (null != rc))
          {
            logLine("writeFile max tries throwex : " + new Date().toString());          
            throw rc;
          }
      }

     @Override
     public void readFile(String pcFileName, String key)
      throws TrackerException
      {
        FileOutputStream output = null;
        TrackerException rc = null;
        int count = 0;
        int attempt = 0;
        byte[] buffer = new byte[FILE_XFER_BUFFER_SIZE];
        
        readyForCommand();
        
        // Up to three attempts. Each one truncates the local file, so a failed attempt leaves no
        // partial data behind.
        for (attempt = 0; attempt < 3; attempt ++)
          {
        rc = null;
        try
          {
            output = new FileOutputStream(pcFileName, false);
          }
        catch (FileNotFoundException fnfe)
          {
            throw new FileAccessException(fnfe.toString());
          }
        catch (SecurityException se)
          {
            throw new FileAccessException(se.toString());
          }
        
        try
          {
            logLine("in readFile receiveFTPStart : " + new Date().toString());
            int response = receiveFTPStart(ftpClient, key);
            logLine("out readFile receiveFTPStart : " + response + ":" + new Date().toString());
            
            if (CypherFtp.OPENING_DATA_CONNECTION != response)
              {
                logLine(" readFile exceptionFromResponse : " + new Date().toString());
                throw exceptionFromResponse(ftpClient, response);
              }
            logLine("in readFile receiveBuffer : " + new Date().toString());
            do
              {
                // Reads until receiveBuffer returns zero or less. Only the returned count is
                // written, because the last block is usually short.
                count = ftpClient.receiveBuffer(buffer);
                if (0 < count)
                  {
                    output.write(buffer, 0, count);
                  }
              } while (0 < count);
            logLine("out readFile receiveBuffer : " + new Date().toString());
          }
        catch (FtpIOException fie)
          {
            rc = convertFtpExc(fie);
            // continue to clean up.
          }
        catch (FtpException fe)
          {
            rc = convertFtpExc(fe);
            // continue to clean up.
          }
        catch (IOException ioe)
          {
            rc = new FileAccessException(ioe.toString());
            // continue to clean up.
          }
        finally
          {
            try
              {
                output.close();
              }
            catch(IOException e)
              {
              }
            // receiveEnd is always called to close the transfer. A reply other than 226 replaces
            // any earlier error, while an exception from it is kept only when nothing failed
            // before.
            try
              {
                logLine("in readFile receiveEnd : " + new Date().toString());
                int response = ftpClient.receiveEnd();
                logLine("out readFile receiveEnd : " + response + ":" + new Date().toString());
                if (CypherFtp.DATA_PORT_CLOSED != response)
                  {
                    logLine("readFile exceptionFromResponse : " + new Date().toString());
                    rc = exceptionFromResponse(ftpClient, response);
                  }
              }
            catch (FtpException fe)
              {
                if (null == rc)
                  {
                    rc = convertFtpExc(fe);
                  }
              }
          }

        if (null == rc) // Successful
          {
            break;
          }
          }

        if ((attempt == 3) && (null != rc))
          {
            logLine("readFile max tries throw ex : " + new Date().toString());          
            throw rc;
          }
      }
	/**
	 * Lets factoryConnect and factoryDisconnect pass without access level 2.
	 * <p>
	 * Set true only by factoryDisconnect(String) after a factory login with the given password
	 * succeeds; connectFtp sets it back to false.
	 */
	private boolean localFactoryAccess=false;
	
	public void changeAlarmCfg(int index,AlarmType type) throws TrackerException{
		String cmd="";		
		String s1="";
		String s2="";
		
		if (type instanceof DeviationAlarm){ 
			throw new UnsupportedFeatureException(Tracker.res.getString("DeviationAlarm_Not_Supported"));
		}
		
		// Only 1..20 are configurable; 21..24 pass this check but are rejected just below.
		if (index<1 || index >24){
			Tracker.formatter.applyPattern(Tracker.res.getString("Unknown_Alarm_Index_Number"));	
			throw new UnsupportedFeatureException(Tracker.formatter.format(new Object []{new Integer(index)}));			
		}
		if (index>=21 && index <=24){
			Tracker.formatter.applyPattern(Tracker.res.getString("Internal_Alarm_Index_Number"));
			throw new UnsupportedFeatureException(Tracker.formatter.format(new Object []{new Integer(index)}));
		}
		
		if (type instanceof DeviationAlarm){ 
			throw new UnsupportedFeatureException(Tracker.res.getString("Alarm_Not_Supported"));			
		}
		cmd="configure_alarm "+index;
		switch(index){
			// Case 1 falls through to case 2; val selects battery 1 or 2, e.g. index 2 reads
			// "system.power.battery2.percent_remaining.value".
			case 1:;
			case 2:
				int val=1;
				if (index==2)
					val=2;
				if (batteryPresent(val)){
					s1="system.power.battery"+val+".percent_remaining.value";
					s2=getAlarmSetPoint(type, s1, true);
					cmd+=s2;
				}
				else
					throw new InternalDeviceFailureException(Tracker.res.getString("Battery_Not_Present"));
				break;
			case 3:
				DataTag[] temp=new DataTag[1];
				temp[0]=new DataTagUnsigned16("weather.device.temperature.ext1.reading.status");
				Object[] result=readOneTimeData(temp);
				// Any nonzero status bit on ext1 is treated as no sensor.
				int statusFlags = ((Integer)result[0]).intValue();
				if (statusFlags!=0)
					throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Not_Present"));
				s1="weather.device.temperature.ext1.reading.value";
				// Temperature set points keep their fraction; battery set points are truncated.
				s2=getAlarmSetPoint(type, s1, false);
				cmd+=s2;				
				break;
			case 4:
				checkIfSixDofCapable();		
				checkIfProbeAdapterConnected();			
				String s="sixdof.probe_adapter.battery.percent_remaining.value";
				cmd+=getAlarmSetPoint(type, s, true);
				// Example result: "configure_alarm 4 enable
				// sixdof.probe_adapter.battery.percent_remaining.value low 20.0 5".
				cmd+=" "+5;
				break;
			default:	
				// other alarm indices are sent without a set point
				break;
		}
		executeTrackerCommand(cmd,18000);
	}
	/**
	 * Returns a string starting with a space, so it appends directly after "configure_alarm N".
	 * Types other than low, high or null give "". With roundToInteger the int cast truncates
	 * toward zero: 20.7 becomes 20.0 and -3.9 becomes -3.0.
	 */
	private String getAlarmSetPoint(AlarmType type, String temperatureSource, boolean roundToInteger) {
		String setPoint = "";
		if (type instanceof LowAlarm) {
			double setPointVal = ((LowAlarm) type).getSetPoint();
			if (roundToInteger)
				setPointVal = (double) ((int) setPointVal);
			setPoint = " enable " + temperatureSource + " low " + setPointVal;
		}
		if (type instanceof HighAlarm) {
			double setPointVal = ((HighAlarm) type).getSetPoint();
			if (roundToInteger)
				setPointVal = (double) ((int) setPointVal);
			setPoint = " enable " + temperatureSource + " high " + setPointVal;
		} else if (type instanceof NullAlarm) {
			setPoint = " disable";
		}
		return setPoint;
	}
	/**
	 * data needs at least 3 slots: type code (0 none, 1 deviation, 2 high, 3 low), set point, then
	 * deviation or a fixed 5. getAlarmType reads the same layout.
	 */
	private void fillAlarmData(AlarmType type,Object[] data) throws TrackerException{		
		if (type instanceof DeviationAlarm){
			data[0]=new Long(1);//type
			data[1]=new Double(((DeviationAlarm)type).getSetPoint());
			data[2]=new Double(((DeviationAlarm)type).getDeviation());
		}else if (type instanceof NullAlarm){
			data[0]=new Long(0);//type
			data[1]=new Double(20);//static setpoint
			data[2]=new Double(5);
		}else if (type instanceof HighAlarm){
			data[0]=new Long(2);//type
			data[1]=new Double(((HighAlarm)type).getSetPoint());
			data[2]=new Double(5);
		}else if (type instanceof LowAlarm){
			data[0]=new Long(3);//type
			data[1]=new Double(((LowAlarm)type).getSetPoint());
			data[2]=new Double(5);
		}
		else
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Type"));
	}
	/**
	 * Only the type and set point tags are used. Type 1 gives high, 2 gives low, and any other
	 * value gives no alarm. intValue truncates the set point.
	 */
	public AlarmType alarmCfg(int index) throws TrackerException{
		if (index<1 || index >24){
			Tracker.formatter.applyPattern(Tracker.res.getString("Unknown_Alarm_Number"));
			throw new UnsupportedFeatureException(Tracker.formatter.format(new Object[]{new Integer(index)}));	
		}
		DataTag[] temp=new DataTag[4];
		temp[0]=new DataTagUnsigned32("alarm.config."+index+".enabled");//state
		temp[1]=new DataTagUnsigned32("alarm.config."+index+".dbindex");//db index
		temp[2]=new DataTagUnsigned32("alarm.config."+index+".type");//type
		temp[3]=new DataTagDouble("alarm.config."+index+".setpoint");//static setpoint
		Object[] result=readOneTimeData(temp);		
		long l=((Long)result[2]).longValue();
		if (l==1)//high
			return new HighAlarm(((Double)result[3]).intValue());
		else if (l==2)//low
			return new LowAlarm(((Double)result[3]).intValue());
		else		
			return new NullAlarm();		
	}	
	/**
	 * Unknown type codes decode as no alarm instead of throwing.
	 */
	private AlarmType getAlarmType(int index,Object[] data) throws TrackerException{
		long l=((Long)data[0]).longValue();
		if (l==0)//no alarm
			return new NullAlarm();
		if (l==2)//high
			return new HighAlarm(((Double)data[1]).doubleValue());
		if (l==3)//low
			return new LowAlarm(((Double)data[1]).doubleValue());
		if (l==1)//dev
			return new DeviationAlarm(((Double)data[1]).doubleValue(),((Double)data[2]).doubleValue());
		return new NullAlarm();
	}
	public ExtTempType externalTempType(int index) throws TrackerException{
		DataTag[] temp=new DataTag[1];
		String type;
		if (index<1 || index >NUM_EXT_TEMP_SENSORS)
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));
		type="weather.device.temperature.ext"+index+".type";
		temp[0]=new DataTagUnsigned32(type);		
		Object[] result=readOneTimeData(temp);
		ExtTempType ett;
		if (((Long)result[0]).longValue()==1)
			ett=new AirExtTemp();
		else if (((Long)result[0]).longValue()==2)
			ett=new MaterialExtTemp();
		else
			ett=new NullExtTemp();
		return ett;
	}
	public void changeExternalTempType(int index,ExtTempType type) throws TrackerException{
		throw new UnsupportedFeatureException(Tracker.res.getString("Cannot_Change_External_Temp_Type"));
	}
	public boolean externalTempTypeChangeable() throws TrackerException{
		return false;
	}
	public int numExternalTempSensors() throws TrackerException{
		return NUM_EXT_TEMP_SENSORS;
	}
	public double measureExternalTempSensor(int index) throws TrackerException{
		DataTag[] temp=new DataTag[2];
		String s;
		if (index<1 || index >NUM_EXT_TEMP_SENSORS) 
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));
		s="weather.device.temperature.ext"+index+".reading.value";
		temp[0]=new DataTagDouble(s);
		s="weather.device.temperature.ext"+index+".reading.status";
		temp[1]=new DataTagUnsigned16(s);
		Object[] result=readOneTimeData(temp);
		int flags=((Integer)result[1]).intValue();
		// Bit 0x1 means failed and bit 0x2 means predicted. Failure is reported first, and other
		// bits are ignored.
		boolean failed=(flags & 0x1)!=0;
		boolean predicted=(flags & 0x2)!=0;
		if (failed)
			throw new UnsupportedFeatureException(Tracker.res.getString("Sensor_Error"));
		if (predicted)
			throw new UnsupportedFeatureException(Tracker.res.getString("Sensor_Inaccurate"));
		return ((Double)result[0]).doubleValue();
	}	

	/**
	 * Levels are cumulative: 0 standard, 1 admin, 2 factory. Each query requires a connection.
	 */
	public boolean standardPrivilege() throws TrackerException{
		if (!isConnected()) throw new NotConnectedException();
		return accessLevel>=ACCESS_STANDARD;
	}
	public boolean adminPrivilege() throws TrackerException{
		if (!isConnected()) throw new NotConnectedException();
		return accessLevel>=ACCESS_ADMIN;
	}
	public boolean factoryPrivilege() throws TrackerException{
		if (!isConnected()) throw new NotConnectedException();
		return accessLevel>=ACCESS_FACTORY;
	}
	/**
	 * Abort errors are swallowed, so an abort never throws to the caller.
	 */
	public void readFileAbort() {
		try{
			ftpClient.sendAbort();
		}catch(FtpException e){			
		}
	}
	public void writeFileAbort() {
		try{
			ftpClient.sendAbort();
		}catch(FtpException e){			
		}
	}
	
	public boolean admScanCapable() throws TrackerException
	{
		return true;
	}	
	public TargetType[] availableTargetType() throws TrackerException{
		int numTypes=8;
		// Sizes are in metres, e.g. 0.0381 = 1.5 × 0.0254. The array is sized before the cat-eye
		// lookup, so if that lookup throws, no list is returned.
		if (isCatEyeTargetCapable) numTypes+=1;
		TargetType[] tt=new TargetType[numTypes];
		int index=0;
		tt[index++] = new SMRTargetType(0.0381); // 1.5 SMR
		tt[index++] = new MirrorTargetType();
		tt[index++] = new SMRTargetType(0.0127); // 1/2 SMR
		tt[index++] = new SMRTargetType(0.022225); // 7/8 SMR
		tt[index++] = new SMRTargetType(0.); // 0 SMR
		tt[index++] = new WindowedSMRTargetType(0.0381); // 1.5 WindowedSMR
		tt[index++] = new WindowedSMRTargetType(0.022225); // 7/8 WindowedSMR
		tt[index++] = new SixDofTargetType(); // SixDof
		if (isCatEyeTargetCapable) {
			// may throw exception
			double[] d=getCatEyeTargetOffset();
			tt[index++] = new CatEyeTargetType(d[0],d[1]);
		}
		return tt;
	}

	public WeatherInformation getWeatherInfo() throws TrackerException{
		DataTag[] temp=new DataTag[9];
		double temperature=0;
		double pressure=0;
		double humidity=0;
		long temperatureFlags=0, pressureFlags=0, humidityFlags=0;

		temp[0]=new DataTagDouble("weather.current.air_temperature.value");
		temp[1]=new DataTagUnsigned16("weather.current.air_temperature.status");
		temp[2]=new DataTagDouble("weather.current.air_pressure.value");
		temp[3]=new DataTagUnsigned16("weather.current.air_pressure.status");
		temp[4]=new DataTagDouble("weather.current.humidity.value");
		temp[5]=new DataTagUnsigned16("weather.current.humidity.status");
		temp[6]=new DataTagUnsigned32("weather.config.air_temperature.source");
		temp[7]=new DataTagUnsigned32("weather.config.air_pressure.source");
		temp[8]=new DataTagUnsigned32("weather.config.humidity.source");
		
		Object[] result=readOneTimeData(temp);
		
		temperature=((Double)result[0]).doubleValue();
		pressure=((Double)result[2]).doubleValue();
		humidity=((Double)result[4]).doubleValue();
		// The "flags" passed to WeatherInformation are the configured source values, not the
		// status bits.
		temperatureFlags=((Long)result[6]).longValue();
		pressureFlags=((Long)result[7]).longValue();
		humidityFlags=((Long)result[8]).longValue();
		
		int statusFlags=((Integer)result[1]).intValue() | 
						((Integer)result[3]).intValue() |
						((Integer)result[5]).intValue();

		// Statuses are OR-ed, so any sensor's bits count. A result with only 0x40 set is accepted;
		// any other bit is an error. Example: 0x40 | 0x02 = 0x42, which throws Sensor_Inaccurate.
		if (0==(statusFlags & ~0x40))
			return new WeatherInformation(temperature,pressure,humidity, temperatureFlags, pressureFlags, humidityFlags);

 		// Priority when several bits are set: 0x1 first, then 0x80, then 0x2. Anything else gives
 		// the unknown error.
 		if ((statusFlags & 0x1) != 0)
			throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Error"));
		if ((statusFlags & 0x80) != 0)
			throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Disabled"));
		if ((statusFlags & 0x2) != 0)
			throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Inaccurate"));

		throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Unknown_Error"));
	}
	public String getSerialNumber() throws TrackerException{
		DataTag[] temp=new DataTag[4];
		temp[0]=new DataTagUnsigned32("system.serial_num.value");
		temp[1]=new DataTagUnsigned32("system.serial_type.value");
		temp[2]=new DataTagUnsigned16("system.serial_num.status");
		temp[3]=new DataTagUnsigned16("system.serial_type.status");
		Object[] res=readOneTimeData(temp);
		long serialNum=((Long)res[0]).longValue();
		long serialType=((Long)res[1]).longValue();
		int status=((Integer)res[2]).intValue();
		int status1=((Integer)res[3]).intValue();
		String modelId="";
		// A model prefix is used only when both statuses are 0 and bit 0x2 of the serial type is
		// set. Otherwise only the model name is returned, without the number.
		if(0==status && 0==status1 && 0!=(2L&serialType))
		{
			if(sixDofCapableTrk)
				modelId="V30";
			else
				modelId="V20";
		}
		if(modelId=="")
		{
			if(sixDofCapableTrk)
				return new String("VantageS6");
			else
				return new String("VantageS");
		}
		// Pads the number to 7 digits after the prefix, e.g. 1234 on a non-6DoF unit gives "V20" +
		// "00" + "000" + "1234". Numbers with 7 or more digits get no padding.
		String serial=modelId+"00";
		int length=(""+serialNum).length();
		int z=7-length;
		for(int i=0;i<z;i++)
		{
			serial+="0";
		}
		serial+=serialNum;
		return serial;
	}
	public String getIPAddress() throws TrackerException{
		return ipAddressToUse;
	}
	/**
	 * Returns false only when the warmup state reads 1. Skipping the check or a failed read both
	 * yield true.
	 */
	public boolean readyToInitialize(boolean skipWarmupCheck) throws TrackerException{	
		DataTag[] temp=new DataTag[1];		
		if(!skipWarmupCheck)
		{		
			temp[0]=new DataTagUnsigned32("system.smart_warmup.state");
			try{
				Object[] res=readOneTimeData(temp);
				long status=((Long)res[0]).longValue();
				if(status==1)
				{
				 	return false;			
				}
				else
					return true;
			}catch(TrackerException t)
			{
			}
		}
		return true;
	}
	/**
	 * Checks run in order: factory level or localFactoryAccess, then not already connected, then
	 * the factoryDisconnect flag.
	 */
	public synchronized void factoryConnect(String ipAddress,String userName,String password) throws TrackerException{		
    	boolean fact_access = accessLevel>=ACCESS_FACTORY;
        if (localFactoryAccess){ fact_access=true; }

        if (!fact_access) 
			throw new PermissionException(Tracker.res.getString("Connect_As_Factory_To_Use_The_Method"));
        if (isConnected()) 
			throw new TrackerException(Tracker.res.getString("Disconnect_As_Factory_To_Use_The_Method"));
        if (!factoryDisconnect) 
			throw new TrackerException(Tracker.res.getString("Connect_Disconnect_With_Right_Methods"));
        connectFtp(ipAddress,userName,password);
	}
	public void factoryDisconnect() throws TrackerException{
		boolean fact_access = accessLevel>=ACCESS_FACTORY;
        if (localFactoryAccess) { fact_access=true; }

        if (!fact_access)
			throw new PermissionException(Tracker.res.getString("Connect_As_Factory_To_Use_The_Method"));
        if (!isConnected()) 
			throw new TrackerException(Tracker.res.getString("Connect_As_Factory_To_Call_FactoryDisconnect_Method"));
        disconnectFtp();
	}

	public TrackerApp stopApplication(String appName,boolean doTrackerCommand) throws TrackerException{
		if (doTrackerCommand)
			if (!isConnected()) throw new NotConnectedException();
		AppRec r=this.findAppInfo(appName);
		if (r.isSet()==false) 
			return null;
		TrackerApp app = r.app;
		localStopApplication(r);
		return app;
	}
	
	/**
	 * A live app's exit code takes precedence over the stored snapshot.
	 */
	public int applicationExitCode(String appName) throws TrackerException{
		AppRec r = this.findAppInfo(appName);		
		int answer = r.appExitCode;
		if (r.app!=null) 
			answer = r.app.applicationExitCode();
		return answer;
	}
	private class AppRec {
		public String appName;
		public String fullQualifiedName;
		public Object[] jarFileName;
		public boolean readFromLocal = false;
		public TrackerApp app;
		/**
		 * Exit code is 3 before any run and 2 while an app is set; percent is -1 before any run.
		 */
		public int appExitCode = 3;
		public ApplicationResults appResults;
		public int appPercentComplete = -1;
		
		public AppRec(String a,String fqn,Object[] n,boolean local){
			appName = a;
			fullQualifiedName = fqn;
			jarFileName =n;
			readFromLocal=local;
			app=null;
			appResults = new ApplicationResults("Unknown result", 0);	
		}		
		public void set(TrackerApp tapp) { 
			app=tapp; 
			appExitCode = 2;
			appPercentComplete = 1;
		}
		/**
		 * Snapshots exit code, results and percent before dropping the app. If a getter throws,
		 * the later fields keep their old values.
		 */
		public void clear() { 
			try{
				if (app!=null){
					appExitCode = app.applicationExitCode();
					appResults = app.applicationResults();
					appPercentComplete = app.applicationPercentComplete();
				}
			}catch(TrackerException e){
			}			
			app=null; 
		}
		public boolean isSet() { return app!=null; }	
		
		void setAppName(String name){
			appName=name;
		}
	}
	public void releaseLock() throws TrackerException{
		trackerCommand("release_lock",10000);
	}	
	public void startSlew(double elevation,double azimuth,double timeout)throws TrackerException{
		double MAXVALUE=2f;
		int TIMEOUT=10000;
		// Each velocity must satisfy |v| <= 2. A timeout of 0 is left out of the command, and a
		// negative one is rejected.
		if (Math.abs(elevation)>MAXVALUE||Math.abs(azimuth)>MAXVALUE)
			throw new TrackerException(Tracker.res.getString("Invalid_Velocity_Value"));
		else if (timeout < 0)
			throw new TrackerException(Tracker.res.getString("Invalid_Min_Value_Slew"));
		else if (timeout > 0)
			trackerCommand("slew " + elevation + " " + azimuth + " " + timeout, TIMEOUT);
		else
			trackerCommand("slew " + elevation + " " + azimuth, TIMEOUT);
	}
	public void startSlew(double elevationVel, double azimuthVel)throws TrackerException{
		startSlew(elevationVel,azimuthVel,0);
	}
	public void stopSlew() throws TrackerException {
		// Sends "slew 0.0 0.0" with no timeout.
		startSlew(0,0);
	}
	public boolean isResultReportingCapable() throws TrackerException {
		// if this particular tracker isn't capable, then TrackerApp.applicationResults() should throw an exception. 
		return true;
	}	
	public boolean isAdaptiveFilterCapable() throws TrackerException {
		return true;
	}	

	public ApplicationResults applicationResults(String appName) throws TrackerException {
		DataTag[] tag=new DataTag[2];
		AppRec r = this.findAppInfo(appName);
		if (appName.equalsIgnoreCase("Pointing")){
			tag[0]=new DataTagUnsigned32("system.aim_it.result.value");
			tag[1]=new DataTagUnsigned32("system.aim_it.time.value");
			
		}else if (appName.equalsIgnoreCase("AngularAccuracy")){
			tag[0]=new DataTagUnsigned32("system.aa_check.result.value");
			tag[1]=new DataTagUnsigned32("system.aa_check.time.value");				
		}else if (appName.equalsIgnoreCase("ADM")){
			tag[0]=new DataTagUnsigned32("system.adm_check.result.value");
			tag[1]=new DataTagUnsigned32("system.adm_check.time.value");				
		}else if (appName.equalsIgnoreCase("QuickComp")){
			tag[0]=new DataTagUnsigned32("system.quick_comp.result.value");
			tag[1]=new DataTagUnsigned32("system.quick_comp.time.value");				
		}else if (appName.equalsIgnoreCase("HealthChecks")||appName.equalsIgnoreCase("StartupChecks")){
			// These two apps read no tags. Exit codes 0 and 1 return the live or snapshotted
			// results; any other code gives "Unknown result".
			int tempExitCode = r.appExitCode;
			if (r.app!=null) tempExitCode = r.app.applicationExitCode();		
			
			switch(tempExitCode){
				case 0:
					if (r.app!=null) return r.app.applicationResults();
					return r.appResults;
				case 1:
					if (r.app!=null) return r.app.applicationResults();
					return r.appResults;
				default:
					return new ApplicationResults("Unknown result", 0);
			}			
		}
		else
			throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
			
		Object[] results = readOneTimeData(tag);

		long value = ((Long) results[0]).longValue();
		long whenDone = ((Long) results[1]).longValue();
		
		String userMsg = "";
		String firstHalf = "";
		String secondHalf = "";
		String meas = null;
		
		if( null != r && null != r.appResults )
			userMsg = r.appResults.getResult();
		
		// the text after "<appName>-" may hold "<flag>:<measurement>@<message>"
		String[] pieces = userMsg.split(appName+"-");
		if( 2 == pieces.length )
		{
    		secondHalf = pieces[1].trim();
    		
    		// if a '@' is there, then we have a measurement plus a message
    		int at = secondHalf.indexOf('@');
    		if( -1 != at )
    		{
    			String[] s1 = secondHalf.split("@");
    			String[] s2;
    			if( 2 == s1.length )
    			{
	    			s2 = s1;
	    			secondHalf = s1[1].trim();
	    			
	    			try
	    			{
		    			String[] s3 = s2[0].trim().split(":");
		    			if( 2 == s3.length )
		    			{
		    				// firstHalf is set before the parse, so a non-numeric flag still
		    				// prefixes the message; only meas stays null.
		    				firstHalf = s3[0]+":";
		    				// a non-numeric flag leaves the raw measurement unset
		    				Integer.parseInt(s3[0].trim());
		    				meas = s2[0].trim();		    						    				
		    			}
	    			}
	    			catch(NumberFormatException nfe)
	    			{
	    			}	
    			}
    		}    		
		}
		
		String rs = firstHalf+secondHalf;		
		ApplicationResults answer;
		// 0 Pass, 1 Fail, 2 Recommendation; any other value carries no message text.
		switch ((int)value) {
		case 0:
			answer = new ApplicationResults("Pass",rs,whenDone);			
			break;
		case 1:
			answer = new ApplicationResults("Fail", rs,whenDone);
			break;
		case 2:
			answer = new ApplicationResults("Recommendation", rs,whenDone);
			break;
		default:
			answer = new ApplicationResults("Unknown",whenDone);
			break;
		}		
		answer.setRawMeasurements( meas );
		return answer;
	}
	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException {return true;}
	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException {return true;}


	/**
	 * Ratio is error over MPE; the spec is met when error <= MPE. Example: commanded 5.000,
	 * measured 5.003 and MPE 0.005 give error 0.003, ratio 0.6, met.
	 */
	private MPEResultsData getADMError(double commandedDistance, double measuredDistance) throws TrackerException {
		double admError = Math.abs(commandedDistance - measuredDistance);
		double result1 = calculateADMMPE(commandedDistance);
		boolean adm_spec_met = admError <= result1;
		MPEResultsData data = new MPEResultsData(admError, result1, admError / result1, adm_spec_met);
		return data;
	}
	
	private MPEResultsData getAACError(double[] commandedPoint, double[] measuredPoint) throws TrackerException {
		double [] distanceVector = {measuredPoint[0]-commandedPoint[0], measuredPoint[1]-commandedPoint[1], measuredPoint[2]-commandedPoint[2]};
		double aacError = distanceInSpace(distanceVector);
		double commandedDistance = distanceInSpace(commandedPoint);
		// The transverse MPE is evaluated at the commanded point's distance from the origin.
		double result1 = calculateTransverseMPE(commandedDistance);
		boolean aa_spec_met = aacError <= result1;
		MPEResultsData data = new MPEResultsData(aacError, result1, aacError / result1, aa_spec_met);
		return data;
	}
	
	public MPEResultsData checkADMAgainstIFM(SimplePointPairData pointPair) throws TrackerException
	{
		double [] measuredPoint = pointPair.getSecondPoint();
		double [] commandedPoint = pointPair.getFirstPoint();
		// Only element 2 of each point is compared; the first point is commanded and the second is
		// measured.
		double commandedDistance = commandedPoint[2];
		double measuredDistance = measuredPoint[2];
		return getADMError(commandedDistance, measuredDistance);
	}

	/**
	 * Overwrites p in place from [phi, theta, r], with theta measured from +z. Example: phi 0,
	 * theta pi/2 and r 2 give (2, 0, 0).
	 */
	private void pointSphereToCart(double [] p) {
		double phi = p[0];
		double theta = p[1];
		double stheta = Math.sin(theta);
		double r = p[2];
		
		p[0] = r*Math.cos(phi)*stheta;
		p[1] = r*Math.sin(phi)*stheta;
		p[2] = r*Math.cos(theta);
	}
	
	private double distanceInSpace(double[] r) {
		return Math.sqrt(r[0]*r[0]+r[1]*r[1]+r[2]*r[2]);
	}
	
	public MPEResultsData checkAngularAccuracyError(SimplePointPairData pointPair) throws TrackerException {
		double [] measuredPoint = pointPair.getSecondPoint();
		double [] commandedPoint = pointPair.getFirstPoint();
		// Both arrays from pointPair are left holding Cartesian values after this call.
		pointSphereToCart(measuredPoint);
		pointSphereToCart(commandedPoint);
		return getAACError(commandedPoint, measuredPoint);
	}
	

	//check if CompIT supports self compensation and no UI mode.
	public boolean isSelfCompensationNoUICapable() throws TrackerException {
		Class cls;
		String APP_NAME = "CompIT";
		AppRec appRec = findAppInfo(APP_NAME);
		
        try {
            // The app name is set before loadClass is called; any load failure is reported as not
            // capable.
            jarClassLoader.setAppName(APP_NAME);
			cls = jarClassLoader.loadClass(appRec.fullQualifiedName);
        } catch(FtpException e) {
			return false;
        } catch(TrackerException e) {
			return false;
        } catch(ClassNotFoundException e) {
			return false;
        }
        return isSelfCompNoUISupported(cls);
	}

	private boolean isSelfCompNoUISupported(Class cls) {
		try {
			// A null argument to getMethod means no parameters; any exception or error while
			// looking it up counts as not supported.
			cls.getSuperclass().getMethod("isSelfCompNoUICapable", null);
			return true;
		} catch(Exception e) {
			PrintException.print(e);
		} catch(Error e) {
			PrintException.print(e);
		}
		return false;
	}
	
	//switch to hardware air temp/press/humid
	public void changeAirTemperatureToHardware() throws TrackerException
	{
		DataTag[] tag = new DataTag[1];
		
		//change the air_temperature source
		tag[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
		
		writeOneTimeData(tag, new Object[]{ new Long(1) });
	}
	public void changeAirPressureToHardware() throws TrackerException
	{
		DataTag[] tag = new DataTag[1];
		
		//change the air_pressure source
		tag[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
		
		writeOneTimeData(tag, new Object[]{ new Long(1) });
	}
	public void changeHumidityToHardware() throws TrackerException
	{
		DataTag[] tag = new DataTag[1];
		
		//change the humidity source
		tag[0] = new DataTagUnsigned32("weather.config.humidity.source");
		
		writeOneTimeData(tag, new Object[]{ new Long(1) });
	}
	
	//switch to manual/fixed air temp/press/humid and specifies values
	//humidity is given in percent and written to the tracker as percent / 100
	public void changeAirTemperatureToManual(double temp) throws TrackerException
	{
		// Bounds are inclusive; only values strictly outside are rejected.
		if(temp > 60 || temp < -20) {
			throw new TrackerException(Tracker.res.getString("Air_Temperature_Value_Out_Of_Bounds"));
		}
		DataTag[] tag = new DataTag[2];
		
		//change the air_temperature source
		tag[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
		// set the value of the manually input value
		tag[1] = new DataTagDouble("weather.config.air_temperature.manual");
		
		// Source value 2 selects the manual value written with it; the hardware methods write 1.
		writeOneTimeData(tag, new Object[]{ new Long(2), new Double(temp) });
	}
	public void changeAirPressureToManual(double pressure) throws TrackerException
	{
		if(pressure > 900 || pressure < 225) {
			throw new TrackerException(Tracker.res.getString("Air_Pressure_Value_Out_Of_Bounds"));
		}
		DataTag[] tag = new DataTag[2];
		
		//change the air_pressure source
		tag[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
		// set the value of the manually input value
		tag[1] = new DataTagDouble("weather.config.air_pressure.manual");
		
		writeOneTimeData(tag, new Object[]{ new Long(2), new Double(pressure) });
	}
	public void changeHumidityToManual(double humidity) throws TrackerException
	{
		if(humidity > 100 || humidity < 0) {
			throw new TrackerException(Tracker.res.getString("Humidity_Value_Out_Of_Bounds"));
		}
		DataTag[] tag = new DataTag[2];
		
		//change the humidity source
		tag[0] = new DataTagUnsigned32("weather.config.humidity.source");
		// set the value of the manually input value
		tag[1] = new DataTagDouble("weather.config.humidity.manual");
		
		// Percent is stored as a fraction, e.g. 45 becomes 0.45.
		writeOneTimeData(tag, new Object[]{ new Long(2), new Double(humidity / 100) });
	}
	
	//
	//Methods working with LED
	//
	public void changeLedState(int colour, int period) throws TrackerException {
		String unitToChange = "triad";

		String csColour = "";
		// Codes outside the listed cases leave an empty word in the command.
		switch(colour){
			case 0: csColour = "yellow"; break;
			case 1: csColour = "blue"; break;
			case 2: csColour = "blue yellow"; break;
		}
		String csPeriod = "";
		switch(period){
			case 0: csPeriod = "0"; break;
			case 1: csPeriod = "1"; break;
			case 2: csPeriod = "2"; break;
			// Period codes 3 and 4 send 5 and 15, not the code itself.
			case 3: csPeriod = "5"; break;
			case 4: csPeriod = "15"; break;
		}
		trackerCommand("led " + unitToChange + " " + csColour + " " + csPeriod, 180000);
	}
	
	//check if the user chose the right tracker type
	private void checkIfConnectingToTrackerTypeSpecified() throws TrackerException {

		DataTag[] tag = new DataTag[1];
		tag[0] = new DataTagDouble("case_temperature.16.reading.value");
		
		// Any failure reading this tag is reported as a tracker type mismatch, not as the
		// underlying error.
		try {
			readOneTimeData(tag);
		} catch(TrackerException e) {
			throw new ConnectFailedException(Tracker.res.getString("Tracker_Type_And_Tracker_Connected_Not_Same"));
		}
	}

	
	
	//
	//		Methods working with video data
	//

	public void startVideo(VideoCfg vc) throws TrackerException {
		localStartVideo(vc, true);
	}
	
	boolean generalVideoFlag = false;
	boolean videoInProgress = false;
    private synchronized void localStartVideo(VideoCfg vc, boolean flag) throws TrackerException {
		readyForCommand();
			checkAndSendVideoCFG(vc, ftpClient, "\\data\\video.arg");
			int retVal; //will store the ftp response	

		// start the video transfer process
			retVal = beginVideoTransfer(ftpClient);
		
			// 222 is the only reply treated as a successful start.
			if (retVal != 222)
				throw exceptionFromResponse(ftpClient, retVal);
		
			generalVideoFlag = flag;
			videoInProgress = true;
    }
	
	
	private void readyForVideoCommand() throws InterfaceBusyException, NotConnectedException {
		if (!isConnected())
			throw new NotConnectedException();
		
		// A command in progress is checked before a running video, so its busy message wins when
		// both hold.
		if (cmdInProgress)
			throw new InterfaceBusyException(Tracker.res.getString("Command_In_Progress"));
        if (videoInProgress)
            throw new InterfaceBusyException(Tracker.res.getString("Video_In_Progress"));
	}
	
	
	private void sendVideoCfg(CypherFtp ftp, VideoCfg vc, String cmd) throws TrackerException {
		// attempt to send the videocfg to the tracker via
		// a connection I'm just setting up
		
		TrackerException lastExc = null;
		int retVal;
		int retries;

		//try to send to the tracker 3 times
		for(retries = 0; retries<3;retries++) {
			try {
				lastExc = null;
				
				// start the ftp connection
				retVal = sendFTPStart(ftp, cmd);
				
				// The transfer must open with 150 before any setting lines are sent.
				if (retVal != CypherFtp.OPENING_DATA_CONNECTION)
					throw exceptionFromResponse(ftp, retVal);
				
				try {
					// send the wanted videocfg
					ftpClient.sendLine("frmrate=" + vc.getFrameRate());
					ftpClient.sendLine("imgwdth=" + vc.getImageWidth());
					ftpClient.sendLine("imght=" + vc.getImageHeight());
					ftpClient.sendLine("camera=" + vc.getCameraInUse());
				} catch (FtpException e) {
					lastExc = convertFtpExc(e);
				} finally {
					try {
						// end the ftp transmission
						retVal = ftpClient.sendEnd(10000);
						
						if(retVal != CypherFtp.DATA_PORT_CLOSED && lastExc == null) {
							// an error occured when sending settings up
							lastExc = exceptionFromResponse(ftp, retVal);
						}
					} catch (FtpException e) {
						if(lastExc == null)
							lastExc = convertFtpExc(e);
					}
				}
				
				if(lastExc == null) {
					break;
				}
			} catch(FtpException e) {
				throw convertFtpExc(e);
			}
		}
		
		// After a successful attempt the loop breaks with retries below 3, so this throws only
		// when all three attempts failed.
		if(retries == 3 && lastExc != null) {
			throw(lastExc);
		}
	}
	
	
	private int receiveVideoData2(CypherFtp ftp) throws TrackerException {
		try {
			//create the UT socket to communitate with the tracker
            dgSocket = new DatagramSocket();
			// Receives on this socket time out after 5 seconds.
			dgSocket.setSoTimeout(5000);
			
			byte[] ba = (ftp.getIPAddress()).getAddress();
			int port = dgSocket.getLocalPort();
			
			//Strip the ip address from the byte array
			int[] s = new int[4];
			for (int ui = 0; ui < 4; ui++) {
				s[ui] = ba[ui];
				if (s[ui] < 0)
					s[ui] = s[ui] + 256;
			}
			
			//send the start to the tracker
			return executeMeasureCommand(ftp, "click_to_drive "
				+ s[0] + "," + s[1] + "," + s[2] + ","
				+ s[3] + "," + (port/256) + ","
				+ (port%256) , 10000);
		} catch(SocketException se) {
			// The socket is closed only on SocketException; on success it stays open in dgSocket.
			if(dgSocket != null) {
                dgSocket.close();
			}
			throw new CommunicationException(Tracker.res.getString("Video_Data_Exception"));
		} catch(FtpException e) {
			throw convertFtpExc(e);
		}
	}

	private VideoCfg oldVideoCfg = null;

    private Socket videoSocket;
    private ServerSocket videoServerSocket;
    private InputStream videoRawInput;
    private DataInputStream videoInputStream;

	private void checkAndSendVideoCFG(VideoCfg vc, CypherFtp ftp, String cmd) throws TrackerException {
        if(oldVideoCfg == null || !oldVideoCfg.equals(vc)) {
			//only send a new video cfg the first time or if the values are different
			sendVideoCfg(ftp, vc, cmd);
		}
		// Stores a new VideoCfg built from the values, so later changes to the caller's object do
		// not affect the next comparison.
		oldVideoCfg = new VideoCfg(vc.getFrameRate(), vc.getImageWidth(), vc.getImageHeight(), vc.getCameraInUse());
	}
	
    public synchronized void stopVideo() throws TrackerException {
		localStopVideo(true);
	}

	private void cleanupVideoSockets() throws TrackerException {
		try {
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
		} catch(IOException e) {
			throw new TrackerException(Tracker.res.getString("Failed_To_Close_Video_Sockets"));
		}
	}
	
    private synchronized void localStopVideo(boolean flag) throws TrackerException {
		// When connected but no video is running, stopping does nothing.
		if (!isConnected()) {
			throw new NotConnectedException();
		} else if (videoInProgress) {
			try {
				executeMeasureCommand(ftpClient, "target_data", 10000);

				// Flags are cleared before the sockets are closed, so a close failure still leaves
				// video marked as stopped.
				videoInProgress = false;
				generalVideoFlag = false;

				cleanupVideoSockets();
			} catch(FtpException e) {
				throw(convertFtpExc(e));			
			}
		}
	}
	
	//opens a server socket, tells the tracker to send target data to it and waits for the tracker to connect
	private int beginVideoTransfer(CypherFtp ftp) throws TrackerException {
		int retVal = 9;
		// Only one video connection at a time; a second start while a socket exists or video runs
		// is rejected as busy.
		if (null == videoSocket && !videoInProgress) {
			try {
				// Port 0 picks any free port; backlog 1 because only the tracker is expected to
				// connect.
				videoServerSocket = new ServerSocket(0, 1);
				byte[] ba = (ftp.getIPAddress()).getAddress();
				//Strip the ip address from the byte array
				int[] s = new int[4];
				for (int i = 0; i < 4; i++) {
					s[i] = ba[i];
					if (s[i] < 0)
						s[i] = s[i] + 256;
				}
				
				//send the server socket details away
				int sport = videoServerSocket.getLocalPort();
				// The tracker must be told the address before accept, since it is the tracker that
				// connects back.
				retVal = executeMeasureCommand(ftp, "target_data "
				+ s[0] + "," + s[1] + "," + s[2]	+ "," + s[3] + "," + (sport/256) + "," + (sport%256), 10000);
                try {
					// accept gives up after 10 seconds if the tracker never connects.
					videoServerSocket.setSoTimeout(10000);
					videoSocket = videoServerSocket.accept();
					videoSocket.setReceiveBufferSize(65536);                    
                } catch(IOException ex) {
                    throw new TrackerException(Tracker.res.getString("Target_Data_Problem"));
                }
			} catch(Exception ex) {
                PrintException.print(ex);
                throw new TrackerException(ex.getMessage());
			}
		} else {
            throw new InterfaceBusyException(Tracker.res.getString("Video_Transmission_In_Progress"));
		}
		return retVal;
	}



	public VideoData[] readVideoData() throws TrackerException {
        if(false == videoInProgress) {
			//always return null if there is no video in progress
			return null;
		}
		
        VideoData[] vd = null;
        VideoData vdc = null;
        
        double timebase = 0;

		try {
				int ctr = 0;
				long ln;
				int aLen = 0;
                int recWait = 100;
				int type;
				Long len = null;
				Long fid = null;


				if (null == videoRawInput && null == videoInputStream) {
					//setup the streams
					videoRawInput = videoSocket.getInputStream();
					videoInputStream = new DataInputStream(videoRawInput);
				}
				
				ctr = 0;
				// find out if there is anything in the buffer to read
				do {
					aLen = videoInputStream.available();
					if(aLen <= 0) {
						try {
							// this is to get around time outs
							Thread.currentThread().sleep(100);
						} catch (InterruptedException e) {
						}
					}
					ctr++;
				} while(aLen <= 0 && ctr < recWait);

				//check if i actually got anything from the do loop
				if(aLen <= 0) {
                    throw(new NoDataAvailableException());
				}
			
				
				byte[] rawBytes = null;
				int rawByteReadIndex = 0;
				CharBuffer cb = null;
				ByteBuffer bb = null;
                
				int bytesToRead = 0;
				int currentFrameLength = -1;
				String strmCtrlStr = null;

				//memory statistics
				Runtime run = null;
				long maxMemory;
				long allocatedMemory;
				long freeMemory;

				run = Runtime.getRuntime();
				
				maxMemory = run.maxMemory();
				allocatedMemory = run.totalMemory();
				freeMemory = run.freeMemory();

				// The body runs exactly once; each call returns at most one record.
				do {
					//create the record type
					do {
						// Scans forward one 4-byte word at a time until a known record marker
						// appears; any other word is dropped. Only 12345678 (video) and 12345679
						// or 1234567A (target) end the scan.
						ln = videoInputStream.readInt();
						// get rid of unsigned int problems
						ln = ln & 0xffffffffL;
						String hexLongVal = Long.toHexString(new Long(ln));
						// Long.toHexString gives lowercase digits with no leading zeros, so the
						// match ignores case to accept "1234567A".
						if (hexLongVal.equalsIgnoreCase("12345678")) {
							type = VideoData.VIDEO_TYPE;
							break;
						}
						if (hexLongVal.equalsIgnoreCase("12345679")
							|| hexLongVal.equalsIgnoreCase("1234567A")) {
							type = VideoData.TARGET_TYPE;
							break;
						}
					} while (true);

					ln = videoInputStream.readInt();
					len = new Long(ln & 0xffffffffL);

					ln = videoInputStream.readInt();
					fid = new Long(ln & 0xffffffffL);

					//the frame has to fit into an int sized buffer and into the memory still available
					long usableMemory = maxMemory - (allocatedMemory - freeMemory);
					if (len.longValue() > Integer.MAX_VALUE || len.longValue() > usableMemory) {
						throw new TrackerException(Tracker.res.getString("Video_IO_Exception"));
					}
					currentFrameLength = len.intValue();

					//create a buffer with length current
					bb = ByteBuffer.allocate(currentFrameLength);

					bytesToRead = currentFrameLength - rawByteReadIndex;
					rawBytes = bb.array();

					// read may return fewer bytes than asked, so this loops until the whole frame
					// is in; a negative count means the tracker closed the stream mid-frame.
					do {
						//try reading in blocks of 1200 bytes
						int bytesRead;
						if(bytesToRead > 1200) {
							bytesRead = videoInputStream.read(rawBytes, rawByteReadIndex, 1200);
                        } else {
							bytesRead = videoInputStream.read(rawBytes, rawByteReadIndex, bytesToRead);
						}
						if(bytesRead < 0) {
							throw new EOFException();
						}
						rawByteReadIndex += bytesRead;

						//try to read the remaining bytes again
						bytesToRead = currentFrameLength - rawByteReadIndex;
					} while(rawByteReadIndex < len);
					
					//decode each byte to exactly one character
					Charset cs = Charset.forName("ISO-8859-1");
					cb = cs.decode(bb);
					
					if(VideoData.TARGET_TYPE == type) {
						strmCtrlStr = new String(cb.array());
					}

					//now creating the video data 
					vdc = new VideoData(
                        timebase, rawBytes, cb.array(),
						type, len, fid
						);
						bb.clear();
				} while (false);

			} catch (IOException ce) {
                throw new TrackerException(Tracker.res.getString("Video_IO_Exception"));
            } catch (NullPointerException npe) {
				if(videoInProgress) {
					//the video socket is not set to null but is null!
					throw(new TrackerException(Tracker.res.getString("Video_Socket_Null_Exception")));
				} else {
					//no video is in progress and this was thrown because video socket was null
					PrintException.print(npe);
					throw(new TrackerException(Tracker.res.getString("Video_Stopped_No_Video_To_Show")));
				}
		} 
        
		// Always a one-element array when video is running; null only when no video is in
		// progress.
		vd = new VideoData[1];
		vd[0] = vdc;
		
		return vd;
	}

	JarFile getJarFile(String pattern) {
		Object[] keys;
		
		if(null == jarCache || jarCache.isEmpty()) return null;
		
		// Works on a snapshot of the keys, so other threads changing the cache do not disturb the
		// loop.
		keys = jarCache.keySet().toArray();
		
		for(int i = 0; i < keys.length; i++) {
			// Locale.ENGLISH keeps case folding independent of the default locale. The first key
			// whose name ends with the pattern wins; with a hash map, which of several matches
			// comes first is not defined.
			if(((String)keys[i]).toLowerCase(Locale.ENGLISH).endsWith(pattern.toLowerCase(Locale.ENGLISH))) {
				return (JarFile)jarCache.get(keys[i]);
			}
		}
		return null;
	}
	
    public static class GestureRecognitionMode {
        public static final int ON = 1;
        public static final int OFF = 0;
    }
    
    public static class FollowMeMode {
        public static final int ON = 1;
        public static final int OFF = 0;
    }
    
	//user chooses if to have on or off
    public void changeGestureState(boolean turnOn) throws TrackerException {
		
        String cmd = "gesture_ctrl " + (turnOn ? "on" : "off");
		
		DataTag[] tag = new DataTag[1];
		tag[0] = new DataTagUnsigned32("target_camera.gesture_mode");
		// The gesture command goes first; the mode tag is then written and saved with savecfg so
		// the setting persists.
		trackerCommand(cmd, 6000);
		//write the gesture mode, then save it to the configuration
		if (turnOn) {
			writeOneTimeData(tag, new Object[]{ new Long(1) });
		} else {
			writeOneTimeData(tag, new Object[]{ new Long(0) });
		}
		trackerCommand("savecfg", 15000);
    }

	//check to see if gesture recognition is on
    public boolean gestureRecognitionOn() throws TrackerException {
		DataTag[] tag = new DataTag[1];
		tag[0] = new DataTagUnsigned32("target_camera.gesture_mode");
		
        return ((Long)(readOneTimeData(tag)[0])).intValue() == GestureRecognitionMode.ON;
	}

    //read the installed options of the tracker; each bit tells whether a feature is available
	public boolean wirelessCapable() throws TrackerException {
		DataTag[] tag = new DataTag[1];
		
		tag[0] = new DataTagUnsigned32("system.serial_type.value");
		
        // Bit 0x01 of the installed-options value marks wireless support.
        if((((Long)(readOneTimeData(tag)[0])).intValue() & 0x01) == 0) {
			return false;
		} else {
			return true;
		}
	}
	public boolean videoCapable() throws TrackerException {
		DataTag[] tag = new DataTag[1];
		
		tag[0] = new DataTagUnsigned32("system.serial_type.value");
		
        // Bit 0x04 marks video support.
        if((((Long)(readOneTimeData(tag)[0])).intValue() & 0x04) == 0) {
			return false;
		} else {
			return true;
		}
	}
	public boolean gesturesCapable() throws TrackerException {
		DataTag[] tag = new DataTag[1];
		
		tag[0] = new DataTagUnsigned32("system.serial_type.value");
		
        // Bit 0x08 marks gesture support.
        if((((Long)(readOneTimeData(tag)[0])).intValue() & 0x08) == 0) {
			return false;
		} else {
			return true;
		}
	}
	
    public void searchUsingCamera() throws TrackerException {
		if(!videoCapable()) {
			throw new TrackerException(Tracker.res.getString("Video_Disabled_Camera_Search_Not_Supported"));
		}
		
		// Firmware without force-gesture support falls back to the older camera search.
		if (!checkFirmwareValidForForceGesture()) {
			// use old search using camera 
			searchUsingCamera_old();
			return;
		}
		
		if (checkFirmwareValidForAutomationModeAllTargetTypes()) {
			DataTag[] tag = new DataTag[3];
			tag[0] = new DataTagDouble("target_camera.diag.center_smr.x.value");
			tag[1] = new DataTagDouble("target_camera.diag.center_smr.y.value");
			tag[2] = new DataTagDouble("target_camera.diag.center_smr.estimated_distance.value");

			//get the cameras pixels
			Object[] os = readOneTimeData(tag);
			double x = ((Double)(os[0])).doubleValue();
			double y = ((Double)(os[1])).doubleValue();
			double distance = ((Double)(os[2])).doubleValue();
			// Negated comparisons also reject NaN, which plain x < 0 would let through.
			if (!(x >= 0) || !(y >= 0) || !(distance > 0)) {
				throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));
			}
			
			//get compensation parameters
			DataTag[] tag2 = new DataTag[5];
			tag2[0] = new DataTagDouble("servo.data.azimuth.command_pos");
			tag2[1] = new DataTagDouble("servo.data.zenith.command_pos");
			tag2[2] = new DataTagDouble("target_camera.compensation.tracking_center_x.value");
			tag2[3] = new DataTagDouble("target_camera.compensation.tracking_center_y.value");
			tag2[4] = new DataTagDouble("target_camera.compensation.scale_factor.value");
			
			Object os2[] = readOneTimeData(tag2);
			double azimuth = convertXPixelToAzAngle(x, ((Double)(os2[0])).doubleValue(), ((Double)(os2[1])).doubleValue(),
														((Double)(os2[2])).doubleValue(), ((Double)(os2[4])).doubleValue());
			double zenith = convertYPixelToZeAngle(y, ((Double)(os2[1])).doubleValue(), ((Double)(os2[3])).doubleValue(),
															((Double)(os2[4])).doubleValue());
			comboSearchInternal_New(azimuth, zenith, distance, -1.0, -1.0, false, false, 
									((Double)(os2[0])).doubleValue(), ((Double)(os2[1])).doubleValue());
		} else {
			// use "--use_tracking_center" flag here
			String cmd = "force_gesture -1 -1 --no_spiral --use_tracking_center";
			trackerCommand(cmd, 75000);
			if (!targetPresent()) {
				throw new TrackerException(Tracker.res.getString("Cameras_Failed_To_Find_Target"));
			}
		}
    }
	
    public void searchUsingCamera_old() throws TrackerException {
		if(!videoCapable()) {
			throw new TrackerException(Tracker.res.getString("Video_Disabled_Camera_Search_Not_Supported"));
		}
		
		double centerx = 0.0;
		double centery = 0.0;
		// get the target camera center position for use with force_gesture
		DataTag[] tag = new DataTag[3];
        tag[0] = new DataTagDouble("target_camera.diag.center_smr.x.value");
        tag[1] = new DataTagDouble("target_camera.diag.center_smr.y.value");
        tag[2] = new DataTagUnsigned32("target_camera.diag.tgt_count.registered");
        
		int count = 0;
		while (count < 3) {
			Object os[] = readOneTimeData(tag);
            centerx = ((Double)os[0]).doubleValue();
            centery = ((Double)os[1]).doubleValue();
            
            long numPrisms = ((Long)os[2]).longValue();
			// make sure we know where the SMR is
            if (Double.isNaN(centerx) || Double.isNaN(centery) ||
                	centerx == 0.0 || centery == 0.0 || numPrisms < 1) {
				try {
					Thread.sleep(1000);  // wait a second and try again
				} catch (InterruptedException ex) {
				}
				++count;
			} else {
               	break;  // success
			}
		}

		// can we see it yet?
		if (count == 3) {
			throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));
		}

		// now send the command to the Tracker
		int timeout = 10000;
		log("finding targets @(" + centerx + ", " + centery + ")");
        trackerCommand("force_gesture  " + centerx + " " + centery, timeout);
		
		// wait 2 seconds for the targets to be acquired,
		// then check for the target a few times up to "timeout"
		try {
			Thread.sleep(2000);
		} catch (InterruptedException ex) {
		}
		
		final int CHECKPOINTS = 10;
		for (int num = 0; num < CHECKPOINTS; ++num) {
			if (targetPresent()) {
				return;
			} else {
				try {
					Thread.sleep(timeout/CHECKPOINTS);
				} catch (InterruptedException ex) {
				}
			}
		}
		if (!targetPresent()) {
			throw new TrackerException(Tracker.res.getString("Cameras_Failed_To_Find_Target"));
		}
	}
    
    private boolean customInitialized() throws TrackerException {
        DataTag[] mcDT = new DataTag[1];
        mcDT[0] = new DataTagUnsigned32("servo.motor_state.current");
        
        DataTag[] psdDT = new DataTag[1];
        psdDT[0] = new DataTagUnsigned16("position_device.psd.raw.a.status");
        
        DataTag[] encDT = new DataTag[2];
        encDT[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        encDT[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
        
        
        DataTag[] dt = new DataTag[4];
        dt[0] = mcDT[0];
        dt[1] = psdDT[0];
        dt[2] = encDT[0];
        dt[3] = encDT[1];
        Object[] os = readOneTimeData(dt);
        
        // motor: 1 == operational
        if(((Long)os[0]).longValue() != 1) {
            return false;
        }
        // PSD: validity bit (bit 5) == valid (0)
        if(0 != (((Integer)os[1]).intValue() & 0x20)) {
            return false;
        }
        // Encoders:
        //      bit 0  == 0 : valid configuration
        //      bit 5  == 0 : valid data
        if(0 == (1 & ((Integer)os[2]).intValue()) &&
           0 == (0x20 & ((Integer)os[2]).intValue()) &&
           0 == (1 & ((Integer)os[3]).intValue()) &&
           0 == (0x20 & ((Integer)os[3]).intValue())) {
            return true;
        }
        return false;
    }
	
	private boolean performanceParametersSetForTracker = false;
	private double admMPEOffset = 0.0;
	private double admMPEScale = 0.0;
	private double transverseMPEOffset = 0.0;
	private double transverseMPEScale = 0.0;

	// reads the ADM and transverse MPE specs once; throws when the tracker does not report all of them
	private void readTrackerPerformanceParameters() throws TrackerException
	{
		// Both values are read only while offset and scale are still 0.0, so once nonzero values
		// are stored the tracker is never asked again. If the first read returns a nonzero status,
		// the flag stays false and every later call throws.
		if (0.0 == admMPEOffset && 0.0 == admMPEScale)
		{
			Object[] specData = readOneTimeData(new DataTag[] {
					new DataTagDouble("system.spec.adm.offset.value"),
					new DataTagUnsigned16("system.spec.adm.offset.status"),
					new DataTagDouble("system.spec.adm.scale.value"),
					new DataTagUnsigned16("system.spec.adm.scale.status"),
					new DataTagDouble("system.spec.transverse.offset.value"),
					new DataTagUnsigned16("system.spec.transverse.offset.status"),
					new DataTagDouble("system.spec.transverse.scale.value"),
					new DataTagUnsigned16("system.spec.transverse.scale.status")
			});
			if (null != specData)
			{
				int i = 0;
				// The cast order must follow the tag order above. Each status comes back as
				// Integer and each value as Double.
				admMPEOffset = ((Double) specData[i++]).doubleValue();
				int admOffsetStatus = ((Integer) specData[i++]).intValue();
				admMPEScale = ((Double) specData[i++]).doubleValue();
				int admScaleStatus = ((Integer) specData[i++]).intValue();
				transverseMPEOffset = ((Double) specData[i++]).doubleValue();
				int transverseOffsetStatus = ((Integer) specData[i++]).intValue();
				transverseMPEScale = ((Double) specData[i++]).doubleValue();
				int transverseScaleStatus = ((Integer) specData[i++]).intValue();
				// All four statuses must be 0. Otherwise the values are kept but the flag stays
				// false.
				if (0 == admOffsetStatus && 0 == admScaleStatus && 0 == transverseOffsetStatus && 0 == transverseScaleStatus)
				{
					performanceParametersSetForTracker = true;
				}
			}
		}
		if (false == performanceParametersSetForTracker)
			throw new InternalTrackerException();
	}

	private double calculateADMMPE(double distance) throws TrackerException
	{
		readTrackerPerformanceParameters();
		// For example, offset 2, scale 0.5 and distance 10 give 2 + 10 * 0.5 = 7.
		return admMPEOffset + distance * admMPEScale;
	}

	private double calculateTransverseMPE(double distance) throws TrackerException
	{
		readTrackerPerformanceParameters();
		// The transverse value is doubled. With the same numbers, 2 * (2 + 5) = 14.
		return 2.0 * (transverseMPEOffset + distance * transverseMPEScale);
	}

	// loads the CompIT application class through the jar class loader
	private Class getCompITSuperClass() throws TrackerException
	{
		String appName = "CompIT";
		AppRec appRec = findAppInfo(appName);
		try
		{
			jarClassLoader.setAppName(appName);
			// A null appRec or any loading failure surfaces as InternalTrackerException.
			Class compItClass = jarClassLoader.loadClass(appRec.fullQualifiedName);
			compItClass.getSuperclass();
			return compItClass;
		}
		catch (Exception e)
		{
			throw new InternalTrackerException();
		}
	}

	// capable when the CompIT class offers the matching method
	@Override
	public boolean isQuickCompensationNoUICapable() throws TrackerException
	{
		try
		{
			// A null parameter list looks up the no-argument method. A failed lookup yields false
			// rather than an exception.
			getCompITSuperClass().getMethod("isQuickCompNoUICapable", null);
			return true;
		}
		catch (Exception e)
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
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public boolean home(boolean seed, boolean checkTargetLocation ) throws TrackerException
	{
	    int[] firmwareVersion = getFirmwareVersionNumber();
		// Each version component is compared on its own. 1.1.24 takes the old path, while 1.1.25,
		// 1.2.0 and 0.9.30 take the new one, because the third part is not below 25.
		boolean Use_OLD_API = (firmwareVersion[0] <= 1 && firmwareVersion[1] <= 1 && firmwareVersion[2] < 25);

		// older firmware has no target_required option for the home command
		if (Use_OLD_API) {
			home(seed);
			if (checkTargetLocation) return targetLocationValid();
		    return true;
		}

		try
		{
			// For example, both flags give "home b target_required". NoTargetException maps to
			// false.
			String command = "home" + (seed? " b":"")+(checkTargetLocation? " target_required":"");
			trackerCommand(command, 120000);
			return true;
		}
		catch (NoTargetException ntf)
		{
			return false;
		}
	}

	private long stabilityTime() throws TrackerException
	{
		readyForCommand();
		DataTag[] check_stab_tags =  {new DataTagUnsigned32("system.thermal_init.time.value"),
				new DataTagUnsigned32("system.smart_warmup.state")};		
		// while the first tag reads 0 in warmup state 1 its value is not valid yet;
		// poll with a small sleep in the loop below to avoid hammering the data access ...
		int max_loops = 20;
		// Polls at most 20 times with a one second sleep, so about 20 seconds. If the value is
		// still 0 in state 1 after that, the final read below is used anyway.
		for (int i=0; i<max_loops; i++)
		{
			Object[] check_stab_data = readOneTimeData(check_stab_tags);
			long res = ((Long) check_stab_data[0]).longValue();
			long state = ((Long) check_stab_data[1]).longValue();
			if ((res == 0) && (state == 1))
			{
				// re check again for bit of a delay
				try { Thread.sleep(1000); } catch (InterruptedException exc) { }
			}
			else break;
		}
		// now grab the thermal init time value again
		DataTag[] calc_stab_tags =  {new DataTagUnsigned32("system.thermal_init.time.value"),
				new DataTagUnsigned32("system.os_init.time.value")};
		Object[] calc_stab_data = readOneTimeData(calc_stab_tags);
		// The thermal init time is measured from OS init and scaled by 1.024. For example, 1000
		// gives Math.round(1024.0) = 1024. A zero or negative difference gives 0.
		long t = ((Long) calc_stab_data[0]).longValue() - ((Long) calc_stab_data[1]).longValue();
		if (t > 0)
			return Math.round(((t) * 1.024));
		else return (long) 0;
	}

	/*
	 * returns SMART_WARMUP_READY		0  - no need  to seed or warmup etc
	 * 		   SMART_WARMUP_REC_COLD	1  - Recommended to seed and warmup - tracker needs a 45 minutes of warmup, Display COLD or EXTENDED
	 * 		   SMART_WARMUP_REC_LONG	2  - Recommended to seed and warmup - tracker needs a 20 minutes of warmup, Display LONG
	 * 		   SMART_WARMUP_REC_QUICK 	3  - Recommended to seed and warmup - tracker needs a 5 minutes of warmup, Display QUICK
	 * 		   SMART_WARMUP_REC_SEED	4  - Recommended to seed only
	 */
	@Override
	public int smartWarmupWaitState( ) throws TrackerException
	{
		// When the tracker is ready, 0 is returned without reading stability. A stability of
		// exactly 0 also falls through to 0. For example, 1500 gives 2, 2700 gives 2 and 2701
		// gives 1.
		if (!readyToInitialize(false))
		{
			long stabilityValue = stabilityTime();

			if (stabilityValue > EXTENDED_THERMAL_TIME)
				return 1;
			else if ((stabilityValue > LONG_THERMAL_TIME) && (stabilityValue <= EXTENDED_THERMAL_TIME))
				return 2;
			else if ((stabilityValue > QUICK_THERMAL_TIME) && (stabilityValue <= LONG_THERMAL_TIME))
				return 3;
			else if ((stabilityValue > DONE_THERMAL_TIME) && (stabilityValue <= QUICK_THERMAL_TIME))
				return 4;
		}
		return 0;
	}

	boolean printed_once = false;
	@Override
	public int applicationPercentComplete(String problemDomain) throws TrackerException
	{
		AppRec appRec = findAppInfo(problemDomain);
		if (null != appRec && appRec.app != null)
		{
			if (false == printed_once)
			{
				printed_once = true;
				for (int i=0; i<maintainApp.size(); i++)
				{
					AppRec oc = (AppRec)maintainApp.get(i);
				}
			}
			return appRec.app.applicationPercentComplete();
		}
		else
		{
			Tracker.formatter.applyPattern("App_Not_Running");
			throw new TrackerException(Tracker.formatter.format(new Object[] {problemDomain}));
		}
	}

	@Override
	public void resetCameras() throws TrackerException {

		if (!videoCapable())
			throw new TrackerException(Tracker.res.getString("Video_Disabled_Reset_Camera_Not_Supported"));

		// After the reset, the camera is polled once a second for up to 21 seconds.
		executeTrackerCommand("set_camera_mode reset",18000);

		Object[] cameraResetData = new Object[1]; 
		DataTag[] cameraResetTags =  {new DataTagUnsigned32("target_camera.diag.system_ready")};		
		{
			for (int i=0;i<21; i++){
				try { Thread.sleep(1000); } catch (InterruptedException exc) {} // wait for second and get data
				cameraResetData =  readOneTimeData(cameraResetTags); // network access ...
				if (((Long)cameraResetData[0]).longValue() == 1)
					break; // snap out of the loop when you get a 1 right away ...
			}
			// Only a final value of 0 throws. Values other than 0 and 1 pass without an error.
			if ((((Long)cameraResetData[0]).longValue() == 0))  // camera system not ready
				throw new TrackerException(Tracker.res.getString("Failed_To_Reset_Cameras"));
		}
	}

	private void runSpiralSearch(double percent, double probeRangeValue, int timeoutMillis) throws TrackerException
	{
		try
		{
			if (probeRangeValue > 0)
			{
				log("\t SPIRAL with ADM");
				search(percent, probeRangeValue, timeoutMillis);
			}
			else
			{
				log("\t SPIRAL");
				search(percent, timeoutMillis);
			}
		} catch (TrackerException t) { }
	}

    MeasureData extractFactoryBkndDataFromTracker(int mask)
    { 
        MeasureData mdata[] = null;

        try
        {
            // A null result or a TrackerException yields null. Otherwise the first element is
            // returned.
            mdata = readFactoryBkndMeasureData(mask);
   
            if ( mdata == null)
            {
                return null;
            }
        } 
        catch (TrackerException e)
        {
            return null;
        }
        return mdata[0];
    }


	final double MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET = 0.1;	// Practically <=0 almost -> NEEDS MORE STUDY!!!
	final double COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN = 0.007;
	final double COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE = 0.007;

	/**
	 * Returns 0 when the spiral found the target, 1 when it ran without finding it, and -1 when it
	 * was not run. A null stateData is read fresh with tags.
	 */
	int checkAndRunSpiralSearch(Object[] stateData_csss, DataTag[] tags, int timeoutMillis, double range) throws TrackerException
	{
		Object[] stateData = stateData_csss;
		if (null == stateData)
			stateData = readOneTimeData(tags);

		logComboSearch("carss");
		logComboSearch(stateData);

		double psdBeforeSpiral = ((Double)stateData[5]).doubleValue();
		// The PSD arrives as a fraction and is compared in percent, so 0.002 becomes 0.2 and
		// exceeds the 0.1 threshold.
		psdBeforeSpiral *= 100;
		double mc_x_ba_sp = ((Double) stateData[0]).doubleValue();
		double mc_y_ba_sp = ((Double) stateData[1]).doubleValue();

		double mc_adm =  ((Double) stateData[3]).doubleValue();	// to find the spiral factor
		int mc_adm_status =  ((Integer) stateData[4]).intValue();	// to find the spiral factor
		boolean distanceKnown = false;
		// the ADM is usable for the spiral when bit 0 of its status is clear
		if (!((mc_adm_status&1)==1)) {
			distanceKnown = true;
		}
		if (!distanceKnown) {
			// do we have a hint ?
			if (range > 0) {
				distanceKnown = true;
				mc_adm = range;
			}
		}
		log("adm = (" + mc_adm + ", " +mc_adm_status + "), psd% = " + psdBeforeSpiral + ", while camera coords are (" + mc_x_ba_sp + ", " + mc_y_ba_sp + ")" + " - @ (" +  ((Double) stateData[9]).doubleValue() + ", " + ((Double) stateData[10]).doubleValue() + ")");
		if ((psdBeforeSpiral > MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET) || distanceKnown)
		{
			log("INITIATE SPIRAL SEARCH");
			// Both radii are 0.007, so the branches differ only in whether the distance is passed
			// to the search.
			if (distanceKnown)
			{
				// we have a valid mc_adm
				runSpiralSearch(COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN, mc_adm /* applied factor */, timeoutMillis);
			}
			else
			{
				// we don't know the ADM
				runSpiralSearch(COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE, -1 /* do not apply factor */, timeoutMillis);
			}

			Object[] stateDataAfterSpiral = readOneTimeData(tags);
			double psdAfterSpiral = ((Double)stateDataAfterSpiral[5]).doubleValue();
			psdAfterSpiral *= 100;
			int targetState = ((Long) stateDataAfterSpiral[8]).intValue();
			log("\t AFTER SPIRAL, psd% = " + psdAfterSpiral + ", and target state = " + targetState  + " @ (" +  ((Double) stateDataAfterSpiral[9]).doubleValue() + ", " + ((Double) stateDataAfterSpiral[10]).doubleValue() + ")");
			logComboSearch("as-");
			logComboSearch(stateDataAfterSpiral);

			// target state 2: target found
			if (2 == targetState)
			{
				log("\t\t SPIRAL Search FOUND IT!!!");
				return 0;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			return -1;
		}
	}

	private final int COMBO_SPIRAL_SEARCH_TIME_OUT = 10000; 	// mSec

	final double TIGHT_TOLERANCE = 0.005;		// Random Dice Rolls --> NEEDS MORE STUDY
	final double WIDE_TOLERANCE = 0.02;		// Random Dice Rolls --> NEEDS MORE STUDY
	final int FAR_FROM_CENTER_X_PIXEL = 400;		// Random Dice Rolls --> NEEDS MORE STUDY
	final int FAR_FROM_CENTER_Y_PIXEL = 250;		// Random Dice Rolls --> NEEDS MORE STUDY
	final double TOO_FAR_FROM_SEARCH_LOCATION_FOR_SPIRAL = 0.003;		// Random Dice Rolls --> NEEDS MORE STUDY

	PrintWriter combo_search_log_writer = null;
	int combo_writer_step = 1;
	static boolean showed_once = false;

	private void createComboDebugWriter()
	{
		try
		{
			String logFilePath = getLogFileEnvPath("ComboSearch" + "Log.txt");
			// The flag is static, so the dialog appears once per JVM across all instances.
			if (false == showed_once)
			{
				JOptionPane.showMessageDialog(null, logFilePath, "Debug File Location", JOptionPane.ERROR_MESSAGE);
				showed_once = true;
			}
			// The file is opened in append mode without autoflush, so closeComboDebugWriter's
			// flush is needed to write out the lines.
			combo_search_log_writer = new PrintWriter(new FileWriter(logFilePath, true), false);
			log(combo_search_log_writer, "");
			log(combo_search_log_writer, "Combo Search debug info:");
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(null, e, "Error", JOptionPane.ERROR_MESSAGE);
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

	private void logComboSearch(String msg)
	{
		log(combo_search_log_writer, msg);
	}

	// writes one comma separated line of the combo search state data
	private void logComboSearch(Object[] stateData)
	{
		StringBuffer line = new StringBuffer(256);
		line.append(((Double) stateData[0]).doubleValue());
		line.append(',');
		line.append(((Double) stateData[1]).doubleValue());
		line.append(',');
		line.append(((Long) stateData[2]).intValue());
		line.append(',');
		line.append(((Double) stateData[3]).doubleValue());
		line.append(',');
		line.append(((Integer) stateData[4]).intValue());
		line.append(',');
		line.append(((Double) stateData[5]).doubleValue());
		line.append(',');
		line.append(((Double) stateData[6]).doubleValue());
		line.append(',');
		line.append(((Double) stateData[7]).doubleValue());
		line.append(',');
		line.append(((Long) stateData[8]).intValue());
		line.append(',');
		line.append(((Double) stateData[9]).doubleValue());
		line.append(',');
		line.append(((Double) stateData[10]).doubleValue());
		line.append(',');
		line.append(((Long) stateData[11]).intValue());
		line.append(',');
		line.append(((Long) stateData[12]).intValue());
		line.append(',');
		line.append(((Long) stateData[13]).intValue());
		line.append(',');
		line.append(((Long) stateData[14]).intValue());
		line.append(',');
		line.append(((Long) stateData[15]).intValue());
		line.append(',');
		log(combo_search_log_writer, line.toString());
	}

	private final int CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET = 4;

	// waits until the camera search has started and finished again; returns the last target state
	private int waitTillCamerasAreDoneSearching() throws TrackerException
	{
		DataTag[] cameraStateTags = {new DataTagUnsigned32("target_camera.diag.camera_state"),
				new DataTagUnsigned32("target.state")};
		boolean searchStarted = false;
		long startTime = System.currentTimeMillis();
		long elapsed = System.currentTimeMillis() - startTime;
		int targetState = -1;
		// Phase one gives the camera up to 2 s to reach state 4. Phase two waits for it to drop
		// below 4 again. Both phases share the 10 s cap, and the loop always reads at least once.
		while (elapsed < COMBO_SPIRAL_SEARCH_TIME_OUT)
		{
			// elapsed is taken before the read, so one more read can happen after the cap has
			// passed.
			elapsed = System.currentTimeMillis() - startTime;
			Object[] stateData = readOneTimeData(cameraStateTags);
			targetState = ((Long) stateData[1]).intValue();
			int cameraState = ((Long) stateData[0]).intValue();
			log("CAM state: " + cameraState);
			if (!searchStarted && cameraState < CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET)
			{
				try { Thread.sleep(100); } catch (InterruptedException exc) { }
				if (elapsed < 2000)
					continue;
				log("Camera Search state didn't change till min time out");
				break;
			}
			searchStarted = true;
			if (cameraState < CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET)
				break;
		}
		log("\n\t\t\t\t\ttotal time waiting for camera hunt: " + elapsed + ", and the target state value = " + targetState);
		return targetState;
	}

	// converts a camera x pixel to an azimuth angle relative to the current pointing
	private double convertXPixelToAzAngle(double xPixel, double azimuth, double zenith, double centerX, double scaleFactor) throws TrackerException
	{
		// Dividing by sin(zenith) widens azimuth steps toward zenith 0. For example, centerX 500,
		// xPixel 400, scale 0.0001 and zenith pi/2 give azimuth + 0.01.
		return (centerX - xPixel) * scaleFactor / Math.sin(zenith) + azimuth;
	}

	// converts a camera y pixel to a zenith angle relative to the current pointing
	private double convertYPixelToZeAngle(double yPixel, double zenith, double centerY, double scaleFactor) throws TrackerException
	{
		// This equals zenith + (yPixel - centerY) * scaleFactor. For example, centerY 300, yPixel
		// 400 and scale 0.0001 give zenith + 0.01.
		return zenith + (centerY - yPixel) * -scaleFactor;
	}

	private boolean checkIfCameraSearchFoundTargetCloseToNominal(DataTag[] tags, double nominalAz, double nominalZe, double azTolerance,
			double zeTolerance) throws TrackerException
	{
		log("Checking...with tols (" + azTolerance + ", " + zeTolerance + ")");
		Object[] stateData = readOneTimeData(tags);
		double az = ((Double) stateData[9]).doubleValue();
		double ze = ((Double) stateData[10]).doubleValue();
		log("Delta from Nominal : (" + Math.abs(az - nominalAz) + ", " + Math.abs(ze - nominalZe) + ")");
		// Both deltas may equal their tolerance. A NaN delta also passes, because !(NaN > tol) is
		// true.
		if (!(Math.abs(az - nominalAz) > azTolerance) && !(Math.abs(ze - nominalZe) > zeTolerance))
		{
			return true;
		}
		log("Moving back to NOMINAL location");
		// After moving back, false is returned even when the move succeeds.
		executeTrackerCommand("moveaxis " + nominalAz + " " + nominalZe + " a", 15000);
		return false;
	}

	final double TIGHT_TOLERANCE_2_AZ = 0.006;
	final double WIDE_TOLERANCE_2_AZ = 0.01;
	final double TIGHT_TOLERANCE_2 = 0.0035;
	final double WIDE_TOLERANCE_2 = 0.007;
	final int FAR_FROM_CENTER_X_PIXEL_2 = 300;
	final int FAR_FROM_CENTER_Y_PIXEL_2 = 100;

	@Override
	public void comboSearch(double az, double ze, double radius, double known_adm_az, double known_adm_ze, boolean useRange) throws TrackerException
	{
		if (!videoCapable())
			throw new TrackerException(Tracker.res.getString("Video_Disabled_Combo_Search_Not_Supported"));

		boolean logicalUseRange = false;
		double realAz = az;
		double realZe = ze;
		// Old firmware skips all camera data. A negative radius only sets the hint flag.
		if (checkFirmwareValidForAutomationModeAllTargetTypes() == false)
		{
			// do the old way ...
			logicalUseRange = radius < 0; // when something non sensical passed in for the range, use hint = 1 will be sent into the ServoCommand
		}
		else
		{
			DataTag[] camera_display = {
					new DataTagDouble("target_camera.diag.center_smr.x.value"),			/** < X location of the edge of what the camera currently sees */
					new DataTagDouble("target_camera.diag.center_smr.y.value"),			/** < Y location of the edge of what the camera currently sees */
					new DataTagDouble("target_camera.diag.center_smr.estimated_distance.value")		/** < ADM of the smr in the center of the field */
				};
			Object[] sensibleData = readOneTimeData(camera_display);
			
			// NOMINAL, a good reference - it is just used to isolate default or NOMINAL cases from weird ones ...
			final double DO_CHECK = -1.0;
			// The -1 sentinel is matched with a band of plus or minus 0.01. All three of az, ze
			// and radius must be about -1 before the camera position is used.
			if (az < (DO_CHECK+0.01) && az > (DO_CHECK-0.01) && 
					ze < (DO_CHECK+0.01) && ze > (DO_CHECK-0.01) && 
					radius < (DO_CHECK+0.01) && radius > (DO_CHECK-0.01))
			{
				// now get servo system command pos and the center_smr.X.value and center_smr.y.value
				Object[] commandPos = readOneTimeData( new DataTag[] {
						new DataTagDouble("servo.data.azimuth.command_pos"),
						new DataTagDouble("servo.data.zenith.command_pos"),							
				});
				double x_pix = ((Double) sensibleData[0]).doubleValue();
				double y_pix = ((Double) sensibleData[1]).doubleValue();
				// The radius is replaced by the camera's distance estimate. A zero or negative
				// estimate falls through to the default below.
				radius = ((Double) sensibleData[2]).doubleValue();
				// Pixel coordinates are only converted when x is at least 0, y is above 0, the
				// distance is positive, and both known ADM angles are negative. Otherwise the
				// current command position is used.
				if ((x_pix >= 0) && (y_pix > 0) && (radius > 0) && known_adm_az < 0 && known_adm_ze < 0)
				{
					// only if a ADM and X and Y valid!
					Object[] cameraCompData = readOneTimeData( new DataTag[] {
							new DataTagDouble("servo.data.azimuth.command_pos"),
							new DataTagDouble("servo.data.zenith.command_pos"),
							new DataTagDouble("target_camera.compensation.tracking_center_x.value"),
							new DataTagDouble("target_camera.compensation.tracking_center_y.value"),
							new DataTagDouble("target_camera.compensation.scale_factor.value"),
					});

					az = convertXPixelToAzAngle (x_pix, ((Double) cameraCompData[0]).doubleValue(),
							((Double) cameraCompData[1]).doubleValue(),
							((Double) cameraCompData[2]).doubleValue(),
							((Double) cameraCompData[4]).doubleValue());
					ze = convertYPixelToZeAngle (y_pix, ((Double) cameraCompData[1]).doubleValue(),
							((Double) cameraCompData[3]).doubleValue(),
							((Double) cameraCompData[4]).doubleValue());
					realAz = ((Double) commandPos[0]).doubleValue();
					realZe = ((Double) commandPos[1]).doubleValue();
				}
				else
				{
					// cameras don't know what to set the values to ... use the current command position
					az = ((Double) commandPos[0]).doubleValue();
					ze = ((Double) commandPos[1]).doubleValue();
					realAz = ((Double) commandPos[0]).doubleValue();
					realZe = ((Double) commandPos[1]).doubleValue();
				}
			}

			// With no positive radius, the camera estimate is used if it is valid, and otherwise
			// 15.
			if (radius <= 0)
			{
				double x_pixel = ((Double) sensibleData[0]).doubleValue();
				double y_pixel = ((Double) sensibleData[1]).doubleValue();
				double adm = ((Double) sensibleData[2]).doubleValue();

				// if the user didn't pass in a range and the camera thinks
				// that there is a target in the center of the field of view
				// and it has a reasonable distance estimate, use that estimate!
				if((x_pixel >= 0) && (y_pixel >= 0) && (adm > 0))
				{
					radius = adm;
				}
				else
				{
					// we don't know the range and the camera's don't have one!
					// cont with 15 is what it is. Enough to clear!
					radius = 15;
				}					
			}
		}

		comboSearchInternal_New(az, ze, radius, known_adm_az, known_adm_ze, useRange, logicalUseRange, realAz, realZe);
	}

	@Override
	public void comboSearchInternal(double az, double ze, double distance) throws TrackerException
	{
		double realAz = az;
		double realZe = ze;
		if (!videoCapable())
			throw new TrackerException(Tracker.res.getString("Video_Disabled_Combo_Search_Not_Supported"));

		if (checkFirmwareValidForAutomationModeAllTargetTypes() == false)
		{
			// do the old way ...
			comboSearchInternal_New(az, ze, distance, -1, -1, true, true, realAz, realZe);
		}
		else
		{
			DataTag[] camera_display = {
					new DataTagDouble("target_camera.diag.center_smr.x.value"),			/** < X location of the edge of what the camera currently sees */
					new DataTagDouble("target_camera.diag.center_smr.y.value"),			/** < Y location of the edge of what the camera currently sees */
					new DataTagDouble("target_camera.diag.center_smr.estimated_distance.value")		/** < ADM of the smr in the center of the field */
				};
			Object[] sensibleData = readOneTimeData(camera_display);
			
			// NOMINAL, a good reference - it is just used to isolate default or NOMINAL cases from weird ones ...
			final double DO_CHECK = -1.0;
			// Unlike comboSearch, the pixels are converted here without checking them first. A
			// camera distance of zero or less ends in the exception further down.
			if (az < (DO_CHECK+0.01) && az > (DO_CHECK-0.01) && 
					ze < (DO_CHECK+0.01) && ze > (DO_CHECK-0.01) && 
					distance < (DO_CHECK+0.01) && distance > (DO_CHECK-0.01))
			{
				// now get servo system command pos and the camera compensation values
				Object[] cameraCompData = readOneTimeData( new DataTag[] {
						new DataTagDouble("servo.data.azimuth.command_pos"),
						new DataTagDouble("servo.data.zenith.command_pos"),
						new DataTagDouble("target_camera.compensation.tracking_center_x.value"),
						new DataTagDouble("target_camera.compensation.tracking_center_y.value"),
						new DataTagDouble("target_camera.compensation.scale_factor.value"),
				});
				double x_pix = ((Double) sensibleData[0]).doubleValue();
				double y_pix = ((Double) sensibleData[1]).doubleValue();
				distance = ((Double) sensibleData[2]).doubleValue();

				az = convertXPixelToAzAngle (x_pix, ((Double) cameraCompData[0]).doubleValue(),
						((Double) cameraCompData[1]).doubleValue(),
						((Double) cameraCompData[2]).doubleValue(),
						((Double) cameraCompData[4]).doubleValue());
				ze = convertYPixelToZeAngle (y_pix, ((Double) cameraCompData[1]).doubleValue(),
						((Double) cameraCompData[3]).doubleValue(),
						((Double) cameraCompData[4]).doubleValue());
				realAz = ((Double) cameraCompData[0]).doubleValue();
				realZe = ((Double) cameraCompData[1]).doubleValue();
			}
			else if (distance <= 0)
			{
				double x_pixel = ((Double) sensibleData[0]).doubleValue();
				double y_pixel = ((Double) sensibleData[1]).doubleValue();
				double adm = ((Double) sensibleData[2]).doubleValue();

				// if the user didn't pass in a range and the camera thinks
				// that there is a target in the center of the field of view
				// and it has a reasonable distance estimate, use that estimate!
				if((x_pixel >= 0) && (y_pixel >= 0) && (adm > 0))
				{
					distance = adm;
				}
				else
				{
					// we don't know the range and the camera's don't have one!
					// cont with 15 is what it is. Enough to clear!
					distance = 15;
				}					
			}

			// The negated test also rejects a NaN distance.
			if (!(distance > 0))
				throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));

			// use the range, no hint
			comboSearchInternal_New(az, ze, distance, -1, -1, true /* use distance */, false /* don't use hint */, realAz, realZe);
		}
	}

	private final int MAX_TIME_TO_WAIT_FOR_CAMERA_DATA_AFTER_A_MOVE = 3500;

	private Object[] getCameraSearchData(DataTag[] data_tags_internal) throws TrackerException { return getCameraSearchData(data_tags_internal, false); }
	private Object[] getCameraSearchData(DataTag[] data_tags_internal, boolean extendTimeOut) throws TrackerException
	{
		long extendedStartTime = System.currentTimeMillis();
		double psd = 0;
		int target_state = 0;
		int adm_status = 0;
		Object[] read_csr_data_temp = null;
		boolean fail_safe = false;
		long validMeasuresCount_valid = 0;
		double mc_x_ba_sp = 0;
		double mc_y_ba_sp = 0;
		// The start time is taken before this sleep, so the 500 ms counts against the 3500 ms
		// budget.
		try	{ Thread.sleep(500); } catch (InterruptedException exc) { }	// allow 1/2 second for the last command to be processed
		while ((System.currentTimeMillis() - extendedStartTime) <= MAX_TIME_TO_WAIT_FOR_CAMERA_DATA_AFTER_A_MOVE)
		{
			mc_x_ba_sp = 0;
			mc_y_ba_sp = 0;
			fail_safe = false;
			read_csr_data_temp =  readOneTimeData(data_tags_internal);	// network access ...
			mc_x_ba_sp = ((Double) read_csr_data_temp[0]).doubleValue();
			mc_y_ba_sp = ((Double) read_csr_data_temp[1]).doubleValue();
			validMeasuresCount_valid = ((Long) read_csr_data_temp[2]).longValue();   // number of valid measures
			psd =  ((Double) read_csr_data_temp[5]).doubleValue();
			psd *= 100;    // to return a percent
			target_state = ((Long) read_csr_data_temp[8]).intValue(); // to see if target found
			adm_status =  ((Integer) read_csr_data_temp[4]).intValue();	// to find if the ADM was calc from a est or cand
			// target state 2: target found
			if ((extendTimeOut == false) && (target_state == 2 && (0 == adm_status)))
			{
				// found it and don't want to extend the timeout ...
				return null;
			}
			// A reading is not usable while either coordinate is NaN or exactly 0, or no valid
			// measure exists, so polling continues.
			if  (Double.isNaN(mc_x_ba_sp) || Double.isNaN(mc_y_ba_sp) || (mc_x_ba_sp == 0) || (mc_y_ba_sp == 0) || (validMeasuresCount_valid < 1))	{
				fail_safe = true;
			} else break;	// does not seem to need extended time out ...
		}
		// Data is returned when the last read was valid, or after the time budget if the PSD is
		// still at least 0.05 percent. Otherwise it throws, including when the loop never ran.
		if  (null != read_csr_data_temp && (!fail_safe || !(psd < 0.05)))
		{
			log("Time to get CAM data after a move = " + (System.currentTimeMillis() - extendedStartTime) + " millis");
			return read_csr_data_temp;
		}
		else  throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));
	}

    /**
     * Checks whether the last angular accuracy check passed and was run after
     * the tracker was initialized.
     * 
     * @return true if the last AAC ran after initialization and passed
     * @throws TrackerException
     */
    @Override
    public boolean didAACPassSinceInitialization() throws TrackerException {
        ApplicationResults results = applicationResults("AngularAccuracy");
        long aacTime = results.getTime();
        // The result time is taken as seconds since the epoch and scaled to the milliseconds that
        // Date expects.
        Date aacDate = new Date(aacTime * 1000L);
        log("Last AAC: " + results.getResult() + ", ran @ : " + results.getTime()
                + " Date: " + aacDate.toString() + " (Details:"
                + results.getDetails() + ")");
        Object[] powerupTime = getTrackerPowerupTime();
        boolean passed = false;
        // When nothing was read the method returns false without throwing.
        if (powerupTime != null) {
            if (!((Boolean) powerupTime[0]).booleanValue()) {
                log("Failed to get the tracker start up time. Possible communication issue.");
                throw new TrackerException(Tracker.res
                        .getString("Failed_Communication_Issue"));
            }
            // seconds since the tracker was powered on
            long poweredOnSeconds = ((Long) powerupTime[1]).longValue();
            long now = System.currentTimeMillis();
            // seconds after power on at which the tracker was initialized
            long initSeconds = -1L;
            // Starts as not initialized, so a two-entry reply without init data ends with passed
            // false, never true.
            int initStatus = 1;
            if (powerupTime.length > 2) {
                initSeconds = ((Long) powerupTime[2]).longValue();
                initStatus = ((Integer) powerupTime[3]).intValue();
            }
            log("Tracker Powered on since @ " + poweredOnSeconds
                    + " seconds, in other words @ "
                    + new Date(now - poweredOnSeconds * 1000L).toString());
            if (initStatus != 0) {
                log("Tracker is not initialized yet!");
            } else {
                // Initialization time as wall clock: now minus the seconds between init and now.
                // With 3600 s powered on and init at 600 s, init was 3000 s ago, so initMillis =
                // now - 3,000,000.
                long initMillis = now - (poweredOnSeconds - initSeconds) * 1000L;
                log("Tracker initialized @ " + initSeconds
                        + " seconds since powered on, in other words @ "
                        + new Date(initMillis).toString());
                // Both sides are in milliseconds. An AAC stamped at or after the init moment
                // counts; an earlier one is ignored even if it passed.
                if (aacTime * 1000L >= initMillis) {
                    if (results.getResult().trim().equalsIgnoreCase("pass")) {
                        log("Last AAC since initializing the tracker passed, so OK to use the tracker :) .");
                        passed = true;
                    } else {
                        passed = false;
                        log("Last AAC that was run after initializing the tracker failed. Re-run AAC.");
                    }
                } else {
                    passed = false;
                    log("Tracker accuracy is not checked since initializing the tracker. Run AAC.");
                }
            }
        }
        return passed;
    }

    /**
     * @return { success flag, seconds since power on, initialization time,
     *         initialization status } or null if nothing was read
     * @throws TrackerException
     */
    private Object[] getTrackerPowerupTime() throws TrackerException {
        Object[] data = readOneTimeData(new DataTag[] {
                new DataTagUnsigned32("system.os_init.time.value"),
                new DataTagUnsigned32("system.zero_correct.time.value"),
                new DataTagUnsigned16("system.zero_correct.time.status") });
        if (data != null) {
            // Order matters to didAACPassSinceInitialization: os_init time gives seconds since
            // power on, zero_correct time gives the init time, and its status gives the init
            // status. The 32-bit tags come back as Long and the 16-bit tag as Integer, which
            // matches the casts made there.
            return new Object[] { new Boolean(true), (Long) data[0], data[1],
                    data[2] };
        }
        return null;
    }

    /**
     * 
     * @return Boolean isNoUICompCalCapable()
     *         <p>
     *         Returns true if the tracker has NoUICompCal provided as part of
     *         compensation IT, false otherwise
     *         <p>
     * @throws N/A
     */
    @Override
    public boolean isNoUICompCalCapable() throws TrackerException {
        try {
            // Passing null as the parameter types means a method with no parameters is looked up.
            // Any exception gives false, including one thrown by getCompITSuperClass itself.
            getCompITSuperClass().getMethod("isNoUICompCalCapable", null);
            return true;
        }
        // If can't create the method it means the offending function doesn't
        // exist which
        // means you aren't capable.
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Only a status of 0 counts as present; any other status is read as no battery. An unknown
     * number throws before the tracker is read.
     */
    private boolean batteryPresent(int number) throws TrackerException {
        // only batteries 1 and 2 are known
        if (number != 1 && number != 2) {
            throw new UnsupportedFeatureException(Tracker.res
                    .getString("Unknown_Battery_Number"));
        }
        Object[] data = readOneTimeData(new DataTag[] { new DataTagUnsigned16(
                "system.power.battery" + number + ".percent_remaining.status") });
        // normal status is 0
        if (((Integer) data[0]).intValue() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param which
     *            The battery number to access: 1 or 2.
     * @return The percentage of battery life remaining.
     * 
     * @throws TrackerException
     */
    @Override
    public int batteryChargeRemaining(int which) throws TrackerException {
        // throws error if battery isn't present
        if (!batteryPresent(which)) {
            throw new InternalDeviceFailureException(Tracker.res
                    .getString("Battery_Not_Present"));
        }
        Object[] data = readOneTimeData(new DataTag[] {
                new DataTagUnsigned32("system.power.battery" + which
                        + ".percent_remaining.value"),
                new DataTagUnsigned16("system.power.battery" + which
                        + ".percent_remaining.status") });
        // normally status is a 0
        if (((Integer) data[1]).intValue() != 0) {
            throw new InternalDeviceFailureException(Tracker.res
                    .getString("Battery_Error"));
        }
        // Narrowed from the unsigned 32-bit value; a percentage fits in an int.
        return (int) ((Long) data[0]).longValue();
    }

    /**
     * 
     * @param password
     * 
     * @throws TrackerException
     */
    @Override
    public void factoryDisconnect(String password) throws TrackerException {
        CypherFtp client = new CypherFtp();
        try {
            // This throwaway connection only checks the password. A failed login throws
            // PermissionException before any disconnect is done.
            client.connect(ipAddressToUse, "factory", password);
            localFactoryAccess = true;
            client.disconnect();
        } catch (FtpException ex) {
            throw new PermissionException(Tracker.res
                    .getString("Connect_As_Factory_To_Use_The_Method"));
        }
        factoryDisconnect();
    }

    /**
     * 
     * @param which
     *            The battery number to access: 1 or 2.
     * @return A constant indicating a battery state.<br>
     *         TrackerBattery.PRESENT<br>
     *         TrackerBattery.REMOVED<br>
     *         TrackerBattery.LOW_ALARM<br>
     *         TrackerBattery.CRITICAL_ALARM
     * 
     * @throws TrackerException
     */
    @Override
    public int batteryState(int which) throws TrackerException {
        if (!batteryPresent(which)) {
            // battery removed
            return 4;
        }
        Object[] data = readOneTimeData(new DataTag[] {
                new DataTagUnsigned32("system.power.battery" + which
                        + ".alarm1.value"),
                new DataTagUnsigned32("system.power.battery" + which
                        + ".alarm2.value"),
                new DataTagUnsigned16("system.power.battery" + which
                        + ".alarm1.status"),
                new DataTagUnsigned16("system.power.battery" + which
                        + ".alarm2.status") });
        int alarm1Status = ((Integer) data[2]).intValue();
        int alarm2Status = ((Integer) data[3]).intValue();

        if (alarm1Status != 0 || alarm2Status != 0) {
            throw new InternalDeviceFailureException(Tracker.res
                    .getString("Battery_Error"));
        }
        int alarm1Value = (int) (((Long) data[0]).longValue());
        int alarm2Value = (int) (((Long) data[1]).longValue());
        // Both alarm statuses were checked as 0 above. The larger of the two alarm values decides
        // the returned state.
        int alarmValue = (alarm1Value > alarm2Value) ? alarm1Value : alarm2Value;
        return getExtendedTrkBatteryState(alarmValue);
    }

    /**
     * This toggles the power button of the tracker. If true, pressing the power
     * button on the tracker will shut it down
     * 
     * @param enable
     *            To enable the tracker to be powered down by the power button.
     * 
     * @throws TrackerException
     */
    @Override
    public void changePowerButtonState(boolean enable)
            throws TrackerException {
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "system.power.button.value") };
        // 2 enables the power button, 1 disables it
        long value = (enable) ? 2 : 1;
        writeOneTimeData(tag, new Object[] { new Long(value) });
        // need to reload power psoc config
        trackerCommand("savecfg power_psoc", 180000);
    }

    /**
     * Reports if disabling the power button is allowed.
     * 
     * @return true if the power button is currently allowed to shut the tracker off.
     * 
     * @throws TrackerException
     */
    @Override
    public boolean powerButtonState() throws TrackerException {
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "system.power.button.value") };

        Object[] data = readOneTimeData(tag);
        // 2 means the power button is enabled
        if (((Long) data[0]).longValue() == 2) {
            return true;
        }
        return false;
    }

    /**
     * 
     * Connects to ftp to the target.
     */
    private void connectFtp(String ipAddress, String user, String password)
            throws ConnectFailedException {
        // The field is set back to null on failure. The flags change only after a successful
        // connect, and that also clears localFactoryAccess.
        ftpClient = new CypherFtp();
        try {
            ftpClient.connect(ipAddress, user, password);
            if (parser != null) parser = new ProbeInfoParser(ftpClient); // the old one holds the closed connection
            factoryConnect = true;
            factoryDisconnect = false;
            localFactoryAccess = false;
        } catch (FtpException exception) {
            ftpClient = null;
            throw new ConnectFailedException(exception.toString());
        }
    }

    /**
     * 
     * Disconnects ftp to the target.
     */
    private void disconnectFtp() throws DisconnectFailedException {
        // On FtpIOException or FtpNoResponseException nothing below the disconnect runs. The
        // client reference, flags and caches then keep their old values.
        try {
            ftpClient.disconnect();
            ftpClient = null;
            factoryDisconnect = true;
            factoryConnect = false;
            // Cached measure configs and tags are dropped with the connection, so a new connection
            // starts with no cache.
            oldmeasureCfg = null;
            oldmeasureTags = null;
            oldbkndMeasureCfg = null;
            oldbkndMeasureTags = null;
            oldfactoryBkndMeasureCfg = null;
            oldfactoryBkndMeasureTags = null;
        } catch (FtpIOException e) {
            // ignored
        } catch (FtpNoResponseException e) {
            // ignored
        } catch (FtpException e) {
            throw new DisconnectFailedException();
        }
    }

    /**
     * Reboots the tracker.
     * 
     * @throws TrackerException
     */
    @Override
    public void reboot() throws TrackerException {
        // The flag is set and cleared under this object's monitor. The finally block clears it on
        // every exit, including exceptions.
        synchronized (this) {
            cmdInProgress = true;
        }
        try {
            String name = "user";
            String passwd = "";
            if (factoryPrivilege()) {
                name = "factory";
                passwd = System.getProperty("smx.tracker.factoryPassword", "<factory-password>");
            }
            CypherFtp client = new CypherFtp();
            // A separate client with the same credentials carries the reboot command. The main
            // connection is closed below, before the tracker goes down.
            try {
                if (client != null) {
                    client.connect(ipAddressToUse, name, passwd);
                }
            } catch (FtpException ex) {
                throw new TrackerException(
                        Tracker.res
                                .getString("Failed_To_Establish_Communications_To_Reboot_Tracker"));
            }
            // Closing also clears the tag caches. Failures are ignored so the reboot still goes
            // ahead.
            try {
                disconnectFtp();
            } catch (Exception ex) {
            }
            boolean useftp2 = true;
            try {
                if (client != null) {
                    // might take 10 seconds to reboot.
                    int ret = client.command("reboot", 10000);
                    if (ret != CypherFtp.COMMAND_OK) {
                        throw exceptionFromResponse(ftpClient, ret);
                    }
                }
            } catch (Exception ex) {
                useftp2 = false;
                if (client != null) {
                    try {
                        client.disconnect();
                    } catch (FtpException exx) {
                        // just can't disconnect.
                    }
                }
            } finally {
                String error = Tracker.res.getString("Failed_To_Reboot_Tracker");
                boolean status = false;
                // If the reboot command failed, the session is still reconnected, but line 411
                // throws anyway. The caller gets an error with the connection restored.
                if (!useftp2) {
                    try {
                        connectFtp(ipAddressToUse, name, passwd);
                        status = true;
                    } catch (Exception e) {
                        error = Tracker.res
                                .getString("Failed_To_Reboot_Tracker_Communications_Failed");
                    }
                } else {
                    // wait for the tracker to come back up, then reconnect
                    try {
                        // Waits 30 s, then tries up to 15 connects 10 s apart; the sleep also
                        // follows the last failed try. The worst case is 30 + 15 * 10 = 180 s plus
                        // connect time.
                        Thread.sleep(30000);
                    } catch (InterruptedException ie) {
                    }
                    int cnt = 0;
                    while (!status && cnt < 15) {
                        try {
                            connectFtp(ipAddressToUse, name, passwd);
                            status = true;
                        } catch (Exception e) {
                            error = Tracker.res
                                    .getString("Failed_To_Connect_After_Reboot");
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException ie) {
                            }
                        }
                        cnt++;
                    }
                }
                if (!useftp2 || !status) {
                    throw new TrackerException(error);
                }
            }
        } finally {
            synchronized (this) {
                cmdInProgress = false;
            }
        }
        // Runs only when the reconnect succeeded; every failure path has already thrown.
        initSixDof();
        registerTrackerEvents();
    }
    
    private void comboSearchInternal_New(double azimuthGuess, double zenithGuess, 
            double distanceGuess, double azimuthCapture, 
            double zenithCapture, boolean searchPattern, boolean lockOnTarget,
            double az, double ze) throws TrackerException {
        if (!checkFirmwareValidForForceGesture()) {
            throw new TrackerException(Tracker.res
                    .getString("Upgrade_Firmware_Combo_Search"));
        }
        DataTag[] tag = null;
        Object[] data = null;
        double[] bi = new double[2];
        String command = null;
        if (lockOnTarget) {
            command = "force_gesture "; // the lock on target command
        } else {
            command = "force_gesture2 "; // the no lock on target command
        }
        // format of command: force_gesture <az> <ze>
        // --distance <dist> --azimuth_limit <azlimit> --zenith_limit <zelimit>
        // --no_spiral
        tag = new DataTag[] {
                new DataTagDouble("position_device.azimuth_encoder.reading.value"),
                new DataTagDouble("position_device.zenith_encoder.reading.value") };
        // bi holds the encoder angles from before the grab. It is the reference point for the
        // capture window check below.
        data = readOneTimeData(tag);
        bi[0] = ((Double) data[0]).doubleValue();
        bi[1] = ((Double) data[1]).doubleValue();
        // The numbers are added with Java's double formatting, so very small or large values
        // appear in E notation, e.g. 1.0E-4.
        command += azimuthGuess + " " + zenithGuess;
        if (distanceGuess > 0) {
            command += " --distance " + distanceGuess;
        }
        // Limits are sent only when both are positive and the firmware is at least 1.2.
        if (checkFirmwareValidForAzimuthZenithLimitInForceGesture()
                && azimuthCapture > 0 && zenithCapture > 0) {
            command += " --azimuth_limit " + azimuthCapture;
            command += " --zenith_limit " + zenithCapture;
        }
        // Target angles are sent only when the firmware is at least 2.6.
        if (checkFirmwareValidForAzimuthZenithTargetInForceGesture()) {
            command += " --azimuth_target " + az;
            command += " --zenith_target " + ze;
        }
        if (!searchPattern) {
            command += " --no_spiral";
        }
        command += " --use_tracking_center";
        // give it 75 seconds to do the grab
        trackerCommand(command, 25000 * 3);
        if (searchPattern) {
            // search for the target if there is no absolute lock yet
            tag = new DataTag[] { new DataTagUnsigned32(
                    "position_device.adm.state") };
            data = readOneTimeData(tag);
            // A state of 10 is taken as absolute lock. Search failures are ignored because the
            // lock check below decides the outcome.
            if (((Long) data[0]).intValue() != 10) {
                if (distanceGuess > 0) {
                    try {
                        search(0.025, distanceGuess, 5000);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        // Without a distance guess the search uses 15.0 as the distance.
                        search(0.025, 15.0, 5000);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // now make sure an absolute lock was gotten on a target and within the
        // ootLimits
        tag = new DataTag[] { new DataTagUnsigned32("position_device.adm.state") };
        data = readOneTimeData(tag);
        // No target fails at once. A target without lock gets one more read after 500 ms.
        if (!targetPresent()
                || ((Long) data[0]).intValue() != 10) {
            if (!targetPresent()) {
                // don't try again
                throw new TrackerException(
                        Tracker.res.getString("Cameras_Failed_To_Find_Target"));
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            tag = new DataTag[] { new DataTagUnsigned32(
                    "position_device.adm.state") };
            data = readOneTimeData(tag);
            if (!targetPresent()
                    || ((Long) data[0]).intValue() != 10) {
                throw new TrackerException(
                        Tracker.res.getString("Cameras_Failed_To_Find_Target"));
            }
        }
        // The capture window check runs only when both limits are positive.
        if (azimuthCapture > 0 && zenithCapture > 0) {
            double[] center = new double[2];
            // Both guesses negative means no guess was given, so the current encoder angles become
            // the found center.
            if (azimuthGuess < 0 && zenithGuess < 0) {
                tag = new DataTag[] {
                        new DataTagDouble(
                                "position_device.azimuth_encoder.reading.value"),
                        new DataTagDouble(
                                "position_device.zenith_encoder.reading.value") };
                data = readOneTimeData(tag);
                center[0] = ((Double) data[0]).doubleValue();
                center[1] = ((Double) data[1]).doubleValue();
            } else {
                // With a guess, the reference point becomes the requested angles instead of the
                // encoder angles from before the grab.
                bi[0] = azimuthGuess;
                bi[1] = zenithGuess;

                // check to see whether absolute tracking
                tag = new DataTag[] { new DataTagUnsigned32(
                        "position_device.adm.state") };
                data = readOneTimeData(tag);
                if (((Long) data[0]).intValue() == 10) {
                    // get new look angles to target.
                    tag = new DataTag[] {
                            new DataTagDouble("target.corrected.azimuth.value"),
                            new DataTagDouble("target.corrected.zenith.value") };
                    data = readOneTimeData(tag);
                    center[0] = ((Double) data[0]).doubleValue();
                    center[1] = ((Double) data[1]).doubleValue();
                } else {
                    // there is no new target center, so using encoder position
                    tag = new DataTag[] {
                            new DataTagDouble(
                                    "position_device.azimuth_encoder.reading.value"),
                            new DataTagDouble(
                                    "position_device.zenith_encoder.reading.value") };
                    data = readOneTimeData(tag);
                    center[0] = ((Double) data[0]).doubleValue();
                    center[1] = ((Double) data[1]).doubleValue();
                }
            }
            double reqaz = center[0];
            double reqze = center[1];
            // IEEEremainder wraps angles into [-pi, pi]. Wrapping the difference too keeps it
            // short across the seam: reqaz 6.2 and actaz 0.1 give 6.1, which wraps to about
            // -0.1832, so azdiff is 0.1832.
            reqaz = Math.IEEEremainder(reqaz, 2.0 * Math.PI);
            reqze = Math.IEEEremainder(reqze, 2.0 * Math.PI);
            double actaz = bi[0];
            double actze = bi[1];
            actaz = Math.IEEEremainder(actaz, 2.0 * Math.PI);
            actze = Math.IEEEremainder(actze, 2.0 * Math.PI);
            double azdiff = Math.IEEEremainder(reqaz - actaz, 2.0 * Math.PI);
            azdiff = Math.abs(azdiff);
            double zediff = Math.IEEEremainder(reqze - actze, 2.0 * Math.PI);
            zediff = Math.abs(zediff);
            // check to see if the grab took:
            // the initial beam intersect is within the window of
            // azimuthCapture, zenithCapture of the final beam found during force
            // grab
            if (azdiff > azimuthCapture || zediff > zenithCapture) {
                // need to get the new look angles
                tag = new DataTag[] {
                        new DataTagDouble(
                                "position_device.azimuth_encoder.reading.value"),
                        new DataTagDouble(
                                "position_device.zenith_encoder.reading.value") };
                // Second try uses fresh encoder angles against the same reference point; actaz and
                // actze are not recomputed.
                data = readOneTimeData(tag);
                center[0] = ((Double) data[0]).doubleValue();
                center[1] = ((Double) data[1]).doubleValue();
                reqaz = center[0];
                reqze = center[1];
                reqaz = Math.IEEEremainder(reqaz, 2.0 * Math.PI);
                reqze = Math.IEEEremainder(reqze, 2.0 * Math.PI);
                azdiff = Math.IEEEremainder(reqaz - actaz, 2.0 * Math.PI);
                azdiff = Math.abs(azdiff);
                zediff = Math.IEEEremainder(reqze - actze, 2.0 * Math.PI);
                zediff = Math.abs(zediff);
                if (azdiff > azimuthCapture || zediff > zenithCapture) {
                    // move the tracker back to the initial position
                    if (azimuthGuess < 0 && zenithGuess < 0) {
                        String lookAngleCmd = "moveaxis " + bi[0] + " "
                                + bi[1] + " " + 'a'; // 'a' for absolute
                        trackerCommand(lookAngleCmd, 15000);
                    } else {
                        move(bi[0], bi[1], distanceGuess, false);
                    }
                    // now throw the exception
                    String message = Tracker.res
                            .getString("Cameras_Failed_To_Find_Target_OOT");
                    throw new TrackerException(message);
                }
            }
        }
    }
    
    /**
     * True for firmware 1.1.24 or later, compared field by field in order.
     */
    private boolean checkFirmwareValidForForceGesture() throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 1) {
            return false;
        } else if (version[0] == 1) {
            if (version[1] < 1) {
                return false;
            } else if (version[1] == 1) {
                if (version[2] < 24) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * True for firmware 1.2 or later.
     */
    private boolean checkFirmwareValidForFollowMe() throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 1) {
            return false;
        } else if (version[0] == 1) {
            if (version[1] < 2) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Every check reads the tracker again and overwrites MCUVersionNumber with the raw value read.
     */
    private int[] getFirmwareVersionNumber() throws TrackerException {
        DataTag[] tag = new DataTag[] {
                new DataTagUnsigned32("system.version.mcu_firmware.num.value") };
        Object[] data = readOneTimeData(tag);
        MCUVersionNumber = ((Long) data[0]).longValue();
        return convertToVersionNumber(MCUVersionNumber);
    }
    
    /**
     * @return Returns true if the connected tracker supports follow me mode.
     * 
     * @throws TrackerException
     */
    @Override
    public boolean isFollowMeCapable() throws TrackerException {
        return checkFirmwareValidForFollowMe();
    }
    
    /**
     * Returns false if the firmware does not support follow me mode.
     * @return Returns true if this tracker has follow me mode turned on.
     * 
     * @throws TrackerException
     */
    @Override
    public boolean isFollowMeOn() throws TrackerException {
        if (!checkFirmwareValidForFollowMe()) {
            return false;
        }
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "target_camera.use_smartlock_on_beam_break") };
        Object[] data = readOneTimeData(tag);
        // Only exactly 1 counts as on.
        if (((Long) data[0]).intValue() == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * @param enabled Set to true to automatically enabled follow me mode
     * 
     * @throws TrackerException
     */
    @Override
    public void changeFollowMeState(boolean enabled) throws TrackerException {
        if (!checkFirmwareValidForFollowMe()) {
            throw new TrackerException(Tracker.res
                    .getString("Upgrade_Firmware_Follow_Me"));
        }
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "target_camera.use_smartlock_on_beam_break") };
        if (enabled) {
            // 1 turns follow me on and 0 turns it off. savecfg follows with a 15 s timeout.
            writeOneTimeData(tag, new Object[] { new Long(1) });
        } else {
            writeOneTimeData(tag, new Object[] { new Long(0) });
        }
        trackerCommand("savecfg", 15000);
    }
    
    /**
     * The radius of the search area around the target.
     * @return Returns search radius of this tracker.
     * @throws TrackerException
     */
    @Override
    public double getFollowMeSearchRadius() throws TrackerException {
        if (!checkFirmwareValidForFollowMe()) {
            throw new TrackerException(Tracker.res
                    .getString("Upgrade_Firmware_Follow_Me"));
        }
        DataTag[] tag = new DataTag[] { new DataTagDouble(
                "target_camera.smartlock_search_radius_from_center_distance") };
        Object[] data = readOneTimeData(tag);
        return ((Double) data[0]).doubleValue();
    }

    /**
     * @param radius:
     *            The radius of the search area around the target center.
     * 
     * @throws TrackerException
     */
    @Override
    public void changeFollowMeSearchRadius(double radius)
            throws TrackerException {
        if (!checkFirmwareValidForFollowMe()) {
            throw new TrackerException(Tracker.res
                    .getString("Upgrade_Firmware_Follow_Me"));
        }
        // Accepts 0 to 20 inclusive. NaN fails both comparisons and is rejected.
        if (!(radius >= 0.0 && radius <= 20.0)) {
            throw new TrackerException(Tracker.res
                    .getString("Search_Radius_Out_Of_Range_Follow_Me"));
        }
        DataTag[] tag = new DataTag[] { new DataTagDouble(
                "target_camera.smartlock_search_radius_from_center_distance") };
        writeOneTimeData(tag, new Object[] { new Double(radius) });
        trackerCommand("savecfg", 15000);
    }

    /**
     * 
     * @return boolean
     * @throws TrackerException
     */
    private boolean checkFirmwareValidForAzimuthZenithTargetInForceGesture()
            throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 2) {
            return false;
        } else if (version[0] == 2) {
            if (version[1] < 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * @return boolean
     * @throws TrackerException
     */
    private boolean checkFirmwareValidForAzimuthZenithLimitInForceGesture()
            throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 1) {
            return false;
        } else if (version[0] == 1) {
            if (version[1] < 2) {
                return false;
            }
        }
        return true;
    }

    private boolean checkFirmwareValidForAutomationModeAllTargetTypes()
            throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 1) {
            return false;
        } else if (version[0] == 1) {
            if (version[1] < 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines if six degree of freedom is allowed on this tracker. <br>
     * This function is applicable to Cypher only.
     * 
     * @return true if the tracker is six-degree of freedom capable
     * @throws TrackerException
     */
    @Override
    public boolean sixDofCapable() throws TrackerException {
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "system.serial_type.value") };
        Object[] data = readOneTimeData(tag);
        // bit 0x20 marks six degree of freedom support
        int val = ((Long) data[0]).intValue();
        if ((val & 0x20) == 0) {
            return false;
        }
        return true;
    }
       
    /**
     * Tags come in value/status pairs: azimuth at 0-1, zenith at 2-3, distance at 4-5. A six-DOF
     * tracker adds target.type at 6 and the a, b, c pairs at 7-12, giving 13 tags instead of 6.
     */
    private void createMeasurePointTags()
    {
        pointMeasurementTags = new DataTag[6];
     
        // The array length must match the indices filled below. Any tag added here needs both
        // sizes and the index layout adjusted together.
        if (sixDofCapableTrk)
            pointMeasurementTags = new DataTag[13];        
        
        pointMeasurementTags[0] = new DataTagDouble("target.corrected.azimuth.value");
        pointMeasurementTags[1] = new DataTagUnsigned16("target.corrected.azimuth.status"); 
        pointMeasurementTags[2] = new DataTagDouble("target.corrected.zenith.value");
        pointMeasurementTags[3] = new DataTagUnsigned16("target.corrected.zenith.status"); 
        pointMeasurementTags[4] = new DataTagDouble("target.corrected.distance.value");
        pointMeasurementTags[5] = new DataTagUnsigned16("target.corrected.distance.status"); 
        
        if (sixDofCapableTrk)
        {
            pointMeasurementTags[6] = new DataTagUnsigned32("target.type");
            pointMeasurementTags[7] = new DataTagDouble("target.sixdof.a.value");
            pointMeasurementTags[8] = new DataTagUnsigned16("target.sixdof.a.status"); 
            pointMeasurementTags[9] = new DataTagDouble("target.sixdof.b.value");
            pointMeasurementTags[10] = new DataTagUnsigned16("target.sixdof.b.status");
            pointMeasurementTags[11] = new DataTagDouble("target.sixdof.c.value");
            pointMeasurementTags[12] = new DataTagUnsigned16("target.sixdof.c.status"); 
        }
    }

    @Override
    public Probe[] availableProbes() throws TrackerException
    {
        checkIfSixDofCapable();
        resetAllProbes();

        // Probes are read only after the reset check, so the list reflects any reset just made.
        Object probeInfo[][] = parser.getProbes(false); 
        
        int probeInfoLength      = probeInfo.length;
        Probe avlblProbes[]      = new Probe[probeInfoLength];

        for (int i = 0; i < probeInfoLength; i++){
            Object[] aProbeInfo = probeInfo[i];

            avlblProbes[i] = createProbe(aProbeInfo);
        }
        
        return avlblProbes;
    }
    @Override
    public void addProbe(Probe probe) throws TrackerException   
    {       
        checkIfSixDofCapable(); 
        checkIfProbeAdapterConnected();
        
        resetAllProbes();

        String adapterName = probe.getAdapterName();
        
        // Only the connected adapter is available, so this passes only when adapterName equals the
        // connected adapter's serial string.
        checkIfAdapterExists(adapterName);

        // Length is not taken from the caller. It is set to -1 on the object and passed as -1 to
        // the parser, so both agree.
        probe.setLength(-1);
        parser.addProbe(probe.getName(),adapterName,probe.getDiameter(),-1,factoryPrivilege());
    }
    @Override
    public void removeProbe(Probe probe) throws TrackerException
    {        
        checkIfSixDofCapable();
        
        resetAllProbes();
        
        String name        = probe.getName();
        String adapterName = probe.getAdapterName();
        
        parser.removeProbe(name,adapterName);
    }
    
    @Override
    public void modifyProbe(Probe nProbe) throws TrackerException
    {   
        checkIfSixDofCapable();
        
        resetAllProbes();
        
        String originalName = nProbe.getOriginalName();
        String name         = nProbe.getName();
        String adapterName  = nProbe.getAdapterName();
        String originalAdapterName  = nProbe.getOriginalAdapterName();
        double diameter     = nProbe.getDiameter();
        double length       = nProbe.getLength();
        boolean active      = nProbe.active();

        boolean probeUsed =
        parser.modifyProbe(name,originalName,adapterName,originalAdapterName,diameter,length);
        
        //If the active probe has been modified and the probe adapter is 
        //connected, then we need to regenerate a Probe Change Event. 
        if (active && probeAdapterConnected())
        {
            // Assigned before the event is raised, as in changeProbe.
            changeProbe = nProbe;
            generateProbeChangeEvent(1);
        }
        
        if (probeUsed)
        { 
            // The stored original name is updated only when the parser reports the probe as used.
            if (!name.equals(originalName))
                nProbe.setOriginalName(name);
            if (!adapterName.equals(originalAdapterName))
                nProbe.setOriginalName(originalAdapterName);
        }        
    }
    
    @Override
    public void changeProbe(Probe probe,boolean select) throws TrackerException
    {
        checkIfSixDofCapable();
        //This function causes a probe change event to be generated. 
        //This can only be done if the probe adapter is connected.
        checkIfProbeAdapterConnected();

        resetAllProbes();        
        String name        = probe.getName();
        String adapterName = probe.getAdapterName();
        
        // A probe can only be activated or deactivated on the adapter that is currently connected.
        // probeAdapter() returns that adapter's serial-number string.
        if (!probeAdapter().equals(adapterName))
            throw new TrackerException
            (Tracker.res.getString("Cannot_Change_Probe_State"));
        
        parser.changeActiveProbe(name,adapterName,select);
        
        probe.setActive(select);


        DataTag tags[] = 
        {
            new DataTagDouble("sixdof.calibration.tip_vector.x.value"),
            new DataTagDouble("sixdof.calibration.tip_vector.y.value"),
            new DataTagDouble("sixdof.calibration.tip_vector.z.value")
        };
        
        double[] calibValues = parser.getCalibrationValues(name,adapterName);
        
        // The tip vector is written either way. The calibration timestamp is written only when the
        // probe is being selected and is compensated.
        if (select && probe.compensated())
        {
            writeOneTimeData(tags,
                            new Object[]{new Double (calibValues[0]),
                                         new Double (calibValues[1]),
                                         new Double (calibValues[2])});

            DataTag tinfo[] =  
            {
               new DataTagUnsigned32("sixdof.calibration.tip_vector.timestamp.value"),
            };      

            // calibValues[3] is truncated toward zero to fit the unsigned 32-bit timestamp tag.
            // For example, 12345.9 is written as 12345.
            writeOneTimeData(tinfo,new Object[]{new Long((new Double(calibValues[3])).longValue())});
        }
        else
        {
           writeOneTimeData(tags,
                            new Object[]{new Double (calibValues[0]),
                                         new Double (calibValues[1]),
                                         new Double (calibValues[2])});
           
        }
        
        // Assigned before the event is raised. The field holds the last probe for which a change
        // event was raised.
        changeProbe = probe;
        generateProbeChangeEvent(1);        
    }
    
    @Override
    public Probe probe() throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();

        resetAllProbes();        

        // The flag is passed as false, and the active probe is looked up for the connected adapter
        // only.
        boolean orig = false;
        String adapter = probeAdapter();
        return createProbe(parser.getActiveProbe(orig,adapter));
    }
    
    /**
     * Always returns a one-element array holding the serial string of the connected adapter.
     */
    private String[] availableProbeAdapters() throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        //The probe adapter must be connected in order to call this function.
        
        DataTag tag[] = {new DataTagUnsigned32("sixdof.probe_adapter.serial_number.1.value")};
        Object[] serialNum = readOneTimeData(tag);
    
        String sernoStr = ((Long) serialNum[0]).toString();
        sernoStr = getProbeSerialNum(sernoStr);
        
        String[] adapters = {sernoStr};
        
        return adapters;
    }
    
    @Override
    public String probeAdapter() throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        //The probe adapter must be connected in order to call this function. 
        
        DataTag tag[] = {new DataTagUnsigned32("sixdof.probe_adapter.serial_number.1.value")};
        Object[] serialNum = readOneTimeData(tag);
       
        String sernoStr = ((Long) serialNum[0]).toString();
        sernoStr = getProbeSerialNum(sernoStr);

        return sernoStr;
    }

    @Override
    public boolean probeAdapterConnected() throws TrackerException
    {
        boolean adapterConnected = false;

        // A tracker without six-DOF support reports no adapter without reading any tag.
        if (sixDofCapableTrk)
        {
            DataTag tag1[] = {new DataTagUnsigned32("sixdof.probe_adapter.active")};

            Object   connected[] = readOneTimeData(tag1);
            
            long con = (Long)(connected[0]);
            
            // Only a value of exactly 1 counts as connected. Every other value means not
            // connected.
            if (con == 1)
               adapterConnected= true; 
        }
        
        return adapterConnected;
    }

    private void checkIfSixDofCapable() throws TrackerException
    {
        if (!sixDofCapableTrk)
            throw new TrackerException
            (Tracker.res.getString("Not_Six_Dof_Capable"));
    }
    
    private void checkIfAdapterExists(String adapterName) throws TrackerException
    {
        boolean adapterExists = false;
        //This function throws an exception if the adapter is not supported.

        String adapterList[] = availableProbeAdapters();
        for (int i = 0; i < adapterList.length; i++)
        {
            String adapter = adapterList[i];
            if (adapter.equals(adapterName))
            {
                adapterExists = true;
                break;
            }
        }

        if (!adapterExists)
        {
            throw new TrackerException
                 (Tracker.res.getString("Probe_Adapter_Not_Supported"));
        }
    }
    private void checkIfProbeAdapterConnected() throws TrackerException
    {
        if (!probeAdapterConnected())
            throw new TrackerException
             (Tracker.res.getString("Probe_Adapter_Not_Connected"));
    }


    private void resetAllProbes() throws TrackerException
    {
        if (checkIfNeedToResetProbes())
            parser.resetAllProbes();
    }

    private boolean checkIfNeedToResetProbes() throws TrackerException
    {
        //The probes need resetting when bit 0x20 is set in all four
        //tip vector status words.
        
        DataTag tag[] = {new DataTagUnsigned16("sixdof.calibration.tip_vector.x.status"),
                         new DataTagUnsigned16("sixdof.calibration.tip_vector.y.status"),
                         new DataTagUnsigned16("sixdof.calibration.tip_vector.z.status"),
                         new DataTagUnsigned16("sixdof.calibration.tip_vector.timestamp.status")
                        };
        
        Object[] results = readOneTimeData(tag);
        // The casts assume unsigned 16-bit tags are returned as Integer. Unsigned 32-bit tags are
        // read back as Long elsewhere in this class.
        int xStatus = ((Integer)results[0]).intValue();
        int yStatus = ((Integer)results[1]).intValue();
        int zStatus = ((Integer)results[2]).intValue();
        int timestampStatus = ((Integer)results[3]).intValue();
        // All four status words must have bit 0x20 set. For example, 0x20, 0x21, 0x60 and 0x20
        // give true, but 0x20, 0x20, 0x20 and 0x00 give false.
        if ((xStatus & 0x20) != 0  && 
                (yStatus & 0x20) != 0  && 
                (zStatus & 0x20) != 0  && 
                (timestampStatus & 0x20) != 0)
        {
            return true;
        }
        return false;
    }


    private Object[] getSmartProbeInfo() throws TrackerException
    {
        return null;
    }    
    private void addSmartProbe() throws TrackerException
    {
        parser.addSmartProbe("Smart Probe","F_Adapter",2.0,0.0,factoryPrivilege());
        
    }

    /**
     * The array must have exactly this layout: name, adapter, diameter, length, x, y, z,
     * temperature, calibration status, measurement type, calibration date, tip calibration status,
     * tip calibration quality. A wrong type in any slot throws ClassCastException.
     */
    private Probe createProbe(Object probe[])
    {
        String name        = (String)probe[0];
        String adapterName = (String)probe[1];
        double diameter    = ((Double)probe[2]).doubleValue();                    
        double length      = ((Double)probe[3]).doubleValue();
        double x           = ((Double)probe[4]).doubleValue();
        double y           = ((Double)probe[5]).doubleValue();
        double z           = ((Double)probe[6]).doubleValue();
        double temp        = ((Double)probe[7]).doubleValue();
        int calStatus      = ((Integer)probe[8]).intValue();
        int measurementType= ((Integer)probe[9]).intValue();
        double tipCalDate  = ((Double)probe[10]).doubleValue();
        int tipCalStatus   = ((Integer)probe[11]).intValue();
        int tipCalQuality  = ((Integer)probe[12]).intValue();
        
        return new Probe(name,adapterName,diameter,
                          length,x,y,z,temp,calStatus,
                          measurementType,tipCalDate,
                          tipCalStatus,tipCalQuality); 
    }
        
    @Override
    public ProbeCompensationData calcProbeCompensationParameters
    (double x[],double y[],double z[],double a[],double b[],double c[])
    throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        
        // Empty arrays are rejected before lengths are compared, so an all-empty call gets the
        // "length zero" message rather than the mismatch message.
        if (x.length == 0 || 
            y.length == 0 || 
            z.length == 0 ||
            a.length == 0 ||
            b.length == 0 ||
            c.length == 0)
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Length_Arrays_Zero"));
        }
        if (x.length != y.length || 
            x.length != z.length ||
            x.length != a.length ||
            x.length != b.length ||
            x.length != c.length)
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Incorrect_Length_Arrays"));
        }
        
        sendProbeCompensationData(x,y,z,a,b,c);

        Object tipCalculationStatus[] = readProbeCompensationResult();
        
        // Result layout: status, error code, then the six sigma values for x, y, z, a, b, c.
        int calculationStatus      = ((Integer)tipCalculationStatus[0]).intValue();
        int calculationError       = ((Integer)tipCalculationStatus[1]).intValue();
        double sigmaX              = ((Double) tipCalculationStatus[2]).doubleValue();
        double sigmaY              = ((Double) tipCalculationStatus[3]).doubleValue();
        double sigmaZ              = ((Double) tipCalculationStatus[4]).doubleValue();
        double sigmaA              = ((Double) tipCalculationStatus[5]).doubleValue();
        double sigmaB              = ((Double) tipCalculationStatus[6]).doubleValue();
        double sigmaC              = ((Double) tipCalculationStatus[7]).doubleValue();

        // Only error codes 1 and 2 are rejected. Any other code is passed through, with the
        // calculation status, in the returned data.
        if (calculationError == 1)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Insufficient_Data"));
        if (calculationError == 2)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Invalid_Data"));

        // The temperature is read after the calculation succeeds, so it reflects the adapter case
        // at return time.
        DataTag ftemp[] = 
        {
            new DataTagDouble("sixdof.probe_adapter.case_temperature.value")
        };
        Object[] temp = readOneTimeData(ftemp);
        
        double dTemp = ((Double)temp[0]).doubleValue();

        // The result is whole seconds, because the long division truncates before widening to
        // double. For example, 1234567 ms gives 1234.0.
        double dateStamp = System.currentTimeMillis()/1000;
            
        return new ProbeCompensationData(sigmaX,sigmaY,sigmaZ,sigmaA,sigmaB,sigmaC,dTemp,dateStamp,calculationStatus);        
    }

    private void sendISOProbeCalibrationData(double x[],double y[],double z[])
    throws TrackerException
    {               
        //Build the data to be written
        ArrayList strList = new ArrayList(x.length);        
        // Each sample becomes one line, "x,y,z". This is written to the same remote file name as
        // the six-value samples.
        for (int i = 0; i < x.length; i++)
            strList.add(x[i] + "," + y[i] + "," + z[i]);    

        writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", strList);
    }
    
    private void sendProbeCalibrationData(double x[],double y[],double z[],double a[],double b[],double c[])
    throws TrackerException
    {               
        //Build the data to be written
        ArrayList strList = new ArrayList(x.length);        
        // Each sample becomes one line, "x,y,z,a,b,c", in array order. The caller has already
        // checked that all arrays have the same length.
        for (int i = 0; i < x.length; i++)
            strList.add(x[i] + "," + y[i] + "," + z[i] + "," + a[i] + "," + b[i] + "," + c[i]);    

        writeFileContents(ftpClient, "\\data\\raw_tip_samples.dat", strList);
    }

    private Object[] readISOProbeCalibrationResult() throws TrackerException
    {
        Object tipCalculationStatus[] = null;
        String results = readFileContents(ftpClient, "\\data\\iso_calibration.dat");
        // A missing or empty result file is reported separately from a malformed one.
        if (results == null || results.length() ==0)
            throw new TrackerException
            (Tracker.res.getString("Failed_To_Obtain_Calibration_Results"));
        
        //Parse the comma-separated results
        try {
            if (results != null)
            {
                // Expected content is "status,error,sigma", for example "0,0,0.012". Tokens are
                // trimmed, so spaces around commas are accepted.
                StringTokenizer st = new StringTokenizer(results,",");
                int calculationStatus  = Integer.parseInt(st.nextToken().trim());            
                int calculationError   = Integer.parseInt(st.nextToken().trim());
                double sigmaOffDeg     = Double.parseDouble(st.nextToken().trim());
                tipCalculationStatus = new Object[] {new Integer(calculationStatus),            
                                                 new Integer(calculationError),
                                                 new Double(sigmaOffDeg)};
            }
        }
        catch (NumberFormatException nfe)
        {
            //Resulting string is formatted incorrectly.
            throw new TrackerException
                    (Tracker.res.getString("Failed_To_Obtain_Calibration_Results_Invalid_Format"));
        }
        
        return tipCalculationStatus;            
    }
    
    private Object[] readProbeCalibrationResult() throws TrackerException
    {
        Object tipCalculationStatus[] = null;
        String results = readFileContents(ftpClient, "\\data\\tip_calibration.dat");
        if (results == null || results.length() ==0)
            throw new TrackerException
            (Tracker.res.getString("Failed_To_Obtain_Calibration_Results"));
        
        //Parse the comma-separated results
        try {
            if (results != null)
            {
                // Expected content is "status,error,dx,dy,dz", for example "0,0,1.5,-0.2,3.0".
                // Tokens after the fifth are ignored.
                StringTokenizer st = new StringTokenizer(results,",");
                int calculationStatus  = Integer.parseInt(st.nextToken().trim());            
                int calculationError   = Integer.parseInt(st.nextToken().trim());
                double dx              = Double.parseDouble(st.nextToken().trim());
                double dy              = Double.parseDouble(st.nextToken().trim());
                double dz              = Double.parseDouble(st.nextToken().trim());
                tipCalculationStatus = new Object[] {new Integer(calculationStatus),            
                                                 new Integer(calculationError),
                                                 new Double(dx),
                                                 new Double(dy),
                                                 new Double(dz)};
            }
        }
        catch (NumberFormatException nfe)
        {
            //Resulting string is formatted incorrectly.
            throw new TrackerException
                    (Tracker.res.getString("Failed_To_Obtain_Calibration_Results_Invalid_Format"));
        }
        
        return tipCalculationStatus;            
    }
    
    @Override
    public ProbeCalibrationData calibrateProbeTip(double x[],double y[],double z[],double a[],double b[],double c[])
    throws TrackerException
    {   
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        
        if (x.length == 0 || 
            y.length == 0 || 
            z.length == 0 ||
            a.length == 0 ||
            b.length == 0 ||
            c.length == 0    )
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Length_Arrays_Zero"));
        }
        if (x.length != y.length || 
            x.length != z.length ||
            x.length != a.length ||
            x.length != b.length ||
            x.length != c.length)
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Incorrect_Length_Arrays"));
        }

        sendProbeCalibrationData(x,y,z,a,b,c);
        Object tipCalculationStatus[] = readProbeCalibrationResult();
        int calculationStatus      = ((Integer)tipCalculationStatus[0]).intValue();
        int calculationError       = ((Integer)tipCalculationStatus[1]).intValue();
        double dx                  = ((Double) tipCalculationStatus[2]).doubleValue();
        double dy                  = ((Double) tipCalculationStatus[3]).doubleValue();
        double dz                  = ((Double) tipCalculationStatus[4]).doubleValue();

        if (calculationError == 1)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Insufficient_Data"));
        if (calculationError == 2)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Invalid_Data"));

        DataTag ftemp[] = 
        {
            new DataTagDouble("sixdof.probe_adapter.case_temperature.value")
        };
        Object[] temp = readOneTimeData(ftemp);
        
        double dTemp = ((Double)temp[0]).doubleValue();

        double dateStamp = System.currentTimeMillis()/1000;
            
        return new ProbeCalibrationData(dx,dy,dz,dTemp,dateStamp,calculationStatus);        

    }
    
    @Override
    public ProbeCalibrationData calibrateISOProbeTip(double x[],double y[],double z[])
    throws TrackerException
    {                     
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        
        if (x.length == 0 || 
            y.length == 0 || 
            z.length == 0    )
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Length_Arrays_Zero"));
        }
        // Only x, y and z are supplied here. Orientation values are not sent for the ISO
        // calibration.
        if (x.length != y.length || 
            x.length != z.length)
        {   
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Incorrect_Length_Arrays"));
        }
                
        sendISOProbeCalibrationData(x,y,z);
        // The result array has three entries: status, error code and the single sigma value.
        Object tipCalculationStatus[] = readISOProbeCalibrationResult();
        
        int calculationStatus      = ((Integer)tipCalculationStatus[0]).intValue();
        int calculationError       = ((Integer)tipCalculationStatus[1]).intValue();
        double dx                  = ((Double) tipCalculationStatus[2]).doubleValue();

        if (calculationError == 1)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Insufficient_Data"));
        if (calculationError == 2)
            throw new TrackerException
            (Tracker.res.getString("Cannot_Calculate_Calibration_Parameters_Invalid_Data"));

        DataTag ftemp[] = 
        {
            new DataTagDouble("sixdof.probe_adapter.case_temperature.value")
        };
        Object[] temp = readOneTimeData(ftemp);
        
        double dTemp = ((Double)temp[0]).doubleValue();

        double dateStamp = System.currentTimeMillis()/1000;
        
        
        // The single ISO result goes in the first position. -1 fills the y and z positions.
        return new ProbeCalibrationData(dx,-1,-1,dTemp,dateStamp,calculationStatus);        

    }
    
    @Override
    public void updateProbeCompensationParameters
    (Probe probe, double sigmaX,double sigmaY,double sigmaZ)
    throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();
        
        DataTag ftemp[] = 
        {
            new DataTagDouble("sixdof.probe_adapter.case_temperature.value")
        };
        Object[] temp = readOneTimeData(ftemp);
        
        double dTemp = ((Double)temp[0]).doubleValue();

        // Temperature and timestamp are taken now, from the adapter and the clock, not from the
        // caller.
        double dateStamp = System.currentTimeMillis()/1000;

        // The parser is updated before the Probe object. If the parser throws, the object's values
        // stay unchanged.
        parser.updateProbeCalibration
        (probe.getName(),probe.getAdapterName(),sigmaX,sigmaY,sigmaZ,dTemp,dateStamp,true);

        probe.setX(sigmaX);
        probe.setY(sigmaY);
        probe.setZ(sigmaZ);
        probe.setTemp(dTemp);
        probe.setDateOfCalibration(dateStamp);
        probe.setCompensated(true);
    }

    @Override
    public void updateProbeCompensationParameters
    (Probe probe, ProbeCompensationData data)
    throws TrackerException
    {
        checkIfSixDofCapable();
        checkIfProbeAdapterConnected();

        // This overload stores the temperature and time carried in data, without reading the
        // adapter.
        parser.updateProbeCalibration
        (probe.getName(),probe.getAdapterName(),
                         data.x(),data.y(),data.z(),data.temperature(),
                         data.time(),true);

        probe.setX(data.x());
        probe.setY(data.y());
        probe.setZ(data.z());
        probe.setTemp(data.temperature());
        probe.setDateOfCalibration(data.time());
        probe.setCompensated(true);
    }

    private void sendProbeCompensationData_Old
    (double x[],double y[],double z[],double a[],double b[],double c[])
    throws TrackerException
    {                
        TrackerException useException = null;
        
        // Up to three attempts are made, but only failures while sending lines or closing the
        // transfer are retried. A failure to start the transfer (a status other than 150, or an
        // FtpException) is thrown at once with no retry.
        for (int retries = 0; retries < 3; ++retries)
        {
            int status = 0;
            useException = null;
            
            try {
                status = sendFTPStart(ftpClient, "\\data\\raw_tip_samples.dat");
                if (status != CypherFtp.OPENING_DATA_CONNECTION)
                    throw exceptionFromResponse(ftpClient, status);
            } catch (FtpException e) {
                throw convertFtpExc(e);
            }
            
            //Build the data to be written
            try {
                for (int i = 0; i < x.length; i++)
                    ftpClient.sendLine(x[i] + "," + y[i] + "," + z[i] + "," + a[i] + "," + b[i] + "," + c[i]);
            } catch (FtpException e) {
                useException = convertFtpExc(e);
            } finally {
                // sendEnd runs even when a line failed, so every attempt closes its transfer. The
                // first exception of the attempt is kept, and later ones from closing do not
                // replace it.
                try {
                    status = ftpClient.sendEnd(10000);
                    // 226 is the FTP reply for a completed transfer. Any other status counts as a
                    // failure only if nothing failed earlier in this attempt.
                    if (status != CypherFtp.DATA_PORT_CLOSED  &&  useException == null)
                        useException = exceptionFromResponse(ftpClient, status);
                } catch (FtpException e) {
                    if (useException == null)
                        useException = convertFtpExc(e);
                }
            }
            
            // useException is cleared at the top of each attempt, so after the loop it holds only
            // the last attempt's failure.
            if (useException != null)
                continue;
            
            return;
        }
        
        //All three attempts failed
        if (useException != null)
            throw useException;
    }

	//The prefix will be same for all Probe adapter
	/**
	 * The prefix for the Probe (Adapter) serial number
	 * <p>
	 * The prefix for all the probe adapter names
	 */
	String probeAdapterNamePrefix = "6PRB";

	//tracker power umc version number, -1 means tracker power doesn't support this tag
	private long powerVersionNumber = -1;

	static String sessionId = "";
	boolean sessionIdFound = false;

	private Object[] readProbeCompensationResult_old() throws TrackerException {
		TrackerException exception = null;
		Object[] values = null;
		int tries = 0;
		// Up to three attempts. Only errors during or after the transfer count as a retry; a
		// failed start throws at once.
		while (tries < 3) {
			exception = null;
			try {
				int response = receiveFTPStart(ftpClient, "\\data\\tip_compensation.dat");
				// 150 is the FTP reply that the data connection is about to open; any other reply
				// ends the read with an exception.
				if (CypherFtp.OPENING_DATA_CONNECTION != response) {
					throw exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException ex) {
				throw convertFtpExc(ex);
			}
			try {
				while (true) {
					String fileLine = ftpClient.receiveLine();
					if (null == fileLine) {
						break;
					}

					try {
						if (null != fileLine) {

                            int tClass = 0, numSamples = 0;
                            double avgXTop = 0.0, avgYTop = 0., avgZTop = 0.;

                            StringTokenizer st = new StringTokenizer(fileLine, ",");
                            tClass = Integer.parseInt(st.nextToken().trim());
                            numSamples = Integer.parseInt(st.nextToken().trim());
                            avgXTop = Double.parseDouble(st.nextToken().trim());
                            avgYTop = Double.parseDouble(st.nextToken().trim());
                            avgZTop = Double.parseDouble(st.nextToken().trim());

                            // Each parsable line replaces the previous result, so only the last
                            // good line is returned. The order is X, Y, Z, class, sample count.
                            values = new Object[] { new Double(avgXTop), new Double(
                                    avgYTop), new Double(avgZTop), new Integer(tClass),
                                    new Integer(numSamples) };
                        }
					} catch (NumberFormatException ex) {
						// Malformed line ignored
					}
				}
			} catch (FtpNoResponseException ex) {
				/* No response was received; keep the values
                 * read so far.
                 */
			} catch (FtpException ex) {
				exception = convertFtpExc(ex);
			} finally {
				// The transfer is always closed, even after an error, before the next attempt or
				// the return.
				try {
					int response = ftpClient.receiveEnd();
					// 226 is the FTP reply for a completed transfer. Here a bad end reply
					// overwrites any earlier transfer error.
					if (CypherFtp.DATA_PORT_CLOSED != response) {
						exception = exceptionFromResponse(ftpClient, response);
					}
				} catch (FtpException ex) {
					if (null == exception) {
						exception = convertFtpExc(ex);
					}
				}
			}
			if (null != exception) {
				++tries;
			} else {
				break;
			}
		}
		// This holds only when all three attempts ended in an error; the last error is thrown.
		if (tries == 3 && null != exception) {
			throw exception;
		}
		// Null if no line could be parsed.
		return values;
	}

	/**
	 * All six arrays must have at least avgXTop.length entries. Each sample becomes one
	 * comma-separated line, e.g. 1.0,2.0,3.0,4.0,5.0,6.0.
	 */
	private void sendProbeCompensationData(double[] avgXTop, double[] avgYTop, double[] avgZTop, double avgXTarget[], double avgYTarget[], double avgZTarget[]) throws TrackerException {
		ArrayList<String> contents = new ArrayList<String>(avgXTop.length);
		for (int i = 0; i < avgXTop.length; i++) {
			contents.add(avgXTop[i] + "," + avgYTop[i] + "," + avgZTop[i] + "," + avgXTarget[i] + "," + avgYTarget[i] + "," + avgZTarget[i]);
		}

		writeFileContents(ftpClient,
                  "\\data\\raw_tip_samples.dat", contents);
	}

	private Object[] readProbeCompensationResult() throws TrackerException {
		String fileContents = readFileContents(ftpClient, "\\data\\tip_compensation.dat");
		Object[] values = null;
		// An empty result counts as failure, because readFileContents returns an empty string
		// rather than null when nothing is read.
		if (fileContents == null || fileContents.length() == 0) {
			throw new TrackerException("Failed to obtain calibration results");
		}
		try {
            if (null != fileContents) {

                int tClass = 0, numSamples = 0;
                double avgXTop = 0.0, avgYTop = 0., avgZTop = 0.;

				double stdDevXTop = 0.0, stdDevYTop = 0., stdDevZTop = 0.;

                // readFileContents joins lines without separators, so the whole file is parsed as
                // one comma list: class, sample count, three averages, three standard deviations.
                StringTokenizer st = new StringTokenizer(fileContents, ",");
                tClass = Integer.parseInt(st.nextToken().trim());
                numSamples = Integer.parseInt(st.nextToken().trim());
                avgXTop = Double.parseDouble(st.nextToken().trim());
                avgYTop = Double.parseDouble(st.nextToken().trim());
                avgZTop = Double.parseDouble(st.nextToken().trim());

				stdDevXTop = Double.parseDouble(st.nextToken().trim());
				stdDevYTop = Double.parseDouble(st.nextToken().trim());
				stdDevZTop = Double.parseDouble(st.nextToken().trim());

                // This order differs from readProbeCompensationResult_old: class and count come
                // first here.
                values = new Object[] {new Integer(tClass),
                        new Integer(numSamples), new Double(avgXTop),
                        new Double(avgYTop), new Double(avgZTop),
						new Double(stdDevXTop), new Double(stdDevYTop), 
						new Double(stdDevZTop)};
            }
		} catch (NumberFormatException ex) {
			throw new TrackerException("Failed to obtain calibration results in the right format");
		}
		return values;
	}

	static void writeFileContents(CypherFtp ftpClient, String fileName,
                                  ArrayList fileContents) throws TrackerException {

		TrackerException exception = null;
        int tries = 0;
		// Same three-attempt rule as the reads: a failed start throws immediately, while send or
		// end errors are retried.
		while (tries < 3) {
			exception = null;
			try {
				logLine("in writeFileContents sendFTPStart : " + new java.util.Date().toString());
                int response = sendFTPStart(ftpClient, fileName);
				logLine("out writeFileContents sendFTPStart : " + response + ": " + new java.util.Date().toString());
				if (CypherFtp.OPENING_DATA_CONNECTION != response) {
					logLine("writeFileContents sendFTPStart exceptionFromResponse: " + new java.util.Date().toString());
					throw exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException ex) {
				throw convertFtpExc(ex);
			}
			try {
				logLine("in writeFileContents sendLine : " + new java.util.Date().toString());
				for (int i = 0; i < fileContents.size();i++) {
					ftpClient.sendLine((String)fileContents.get(i));
				}
                logLine("out writeFileContents sendLine : " + new java.util.Date().toString());
            } catch (FtpException ex) {
				exception = convertFtpExc(ex);
            } finally {
				try {
					logLine("in writeFileContents sendEnd : " + new java.util.Date().toString());
					// The end of the upload waits with a limit of 10000.
					int response = ftpClient.sendEnd(10000);
					logLine("out writeFileContents sendEnd : " + response + new java.util.Date().toString());
					// The first error is kept; an end-of-transfer error is recorded only if the
					// send itself succeeded.
					if (CypherFtp.DATA_PORT_CLOSED != response && null == exception) {
						logLine("writeFileContents sendEnd exceptionFromResponse: " + new java.util.Date().toString());
						exception = exceptionFromResponse(ftpClient, response);
					}
				} catch (FtpException ex) {
					if (null == exception) {
						exception = convertFtpExc(ex);
					}
                }
			}
            if (null != exception) {
				++tries;
            } else {
                break;
            }
		}
		if (tries == 3 && null != exception) {
				logLine("writeFileContents throw ex max tries: " + new java.util.Date().toString());
				throw exception;
		}
	}

	/**
	 * @param ftpClient
	 * @param fileName
	 * @return file contents or an empty string
	 */
	static String readFileContents(CypherFtp ftpClient, String fileName) throws TrackerException {
		String result = "";
		TrackerException exception = null;
        int tries = 0;
        while (tries < 3) {
			exception = null;
			int response;
			try {
				logLine("in readFileContents receiveFTPStart: " + new java.util.Date().toString());
                response = receiveFTPStart(ftpClient, fileName);
				logLine("out readFileContents after receiveFTPStart: " + response + " " + new java.util.Date().toString());
				if (CypherFtp.OPENING_DATA_CONNECTION != response) {
					logLine("readFileContents throw exceptionFromResponse receiveFTPStart: " + response + " " + new java.util.Date().toString());
					throw exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException ex) {
				throw convertFtpExc(ex);
			}
			try {
				logLine("in readFileContents receiveLine: " + response + " " + new java.util.Date().toString());
				try {
					while (true) {
						String fileLine = ftpClient.receiveLine();
						if (null == fileLine) {
							break;
						}
						// Lines are concatenated with no newline between them.
						result = result + fileLine;
					}
				} catch (FtpNoResponseException ex) {
	                /* No response was received; keep what
	                 * was read so far.
	                 */
				}
				logLine("out readFileContents receiveLine: " + response + " " + new java.util.Date().toString());
			} catch (FtpException ex) {
				exception = convertFtpExc(ex);
			} finally {
				try {
					logLine("in readFileContents receiveEnd: " + new java.util.Date().toString());
					int endResponse = ftpClient.receiveEnd();
					logLine("out readFileContents receiveEnd: " + endResponse + " " + new java.util.Date().toString());
					if (CypherFtp.DATA_PORT_CLOSED != endResponse) {
						logLine("readFileContents throw exceptionFromResponse receiveEnd: " + endResponse + " " + new java.util.Date().toString());
						exception = exceptionFromResponse(ftpClient, endResponse);
					}
				} catch (FtpException ex) {
					if (null == exception) {
						exception = convertFtpExc(ex);
					}
				}
            }
            if (null != exception) {
				++tries;
            } else {
                break;
            }
		}
		if (tries == 3 && null != exception) {
				logLine("readFileContents throw ex max tries: " + new java.util.Date().toString());
				throw exception;
		}
		return result;

	}

	@Override
	public boolean sixDofEnabled() throws TrackerException {
		Object[] values = readOneTimeData(new DataTag[] {
			new DataTagUnsigned32("sixdof.probe_adapter.pairing.enable.value")});
		// Only the value 1 counts as enabled.
		if (((Long) values[0]).intValue() == 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void changeSixDofEnableState(boolean state) throws TrackerException {
		checkIfSixDofCapable();
		writeOneTimeData(new DataTag[] {new DataTagUnsigned32("sixdof.probe_adapter.pairing.enable.value")}, new Object[] {new Long(state?1:0)} );
		trackerCommand("savecfg",15000);
	}

	@Override
	public int probeBatteryChargeRemaining() throws TrackerException {

		checkIfSixDofCapable();
		checkIfProbeAdapterConnected(); //throws exception if not

		Object[] values = readOneTimeData(new DataTag[] {
			new DataTagUnsigned32("sixdof.probe_adapter.battery.percent_remaining.value"),
			new DataTagUnsigned16("sixdof.probe_adapter.battery.percent_remaining.status") });

		int intOut = ((Integer)values[1]).intValue();
		// Bit 0x8000 in the status word marks a battery error; a zero status is never treated as
		// an error.
		if ( (intOut != 0) && ((intOut & 0x8000) != 0) ) {
			throw new InternalDeviceFailureException(Tracker.res.getString("Probe_Battery_Error"));
		}

		return (int) ((Long) values[0]).longValue();
	}

	private void generateProbeChangeEvent(long eventBitField) throws TrackerException{
		if(genProbeChangeTagSupported == true)
		{
			// The tag passes through 0 before each value, so two events with the same bit field
			// still produce two changes.
			writeOneTimeData(new DataTag[] {new DataTagUnsigned32(genProbeChangeEventTagName)}, new Object[] {new Long(0)});
			writeOneTimeData(new DataTag[] {new DataTagUnsigned32(genProbeChangeEventTagName)}, new Object[] {new Long(eventBitField)});
		}
	}
	
	private String getProbeSerialNum(String probeId){
		String strSerialPadding = "";
		// Pads the id with leading zeros to seven characters, e.g. "123" gives "6PRB0000123". Ids
		// of seven or more characters get no padding.
		int serialPadSize = 7 - probeId.length();
		for (int i = 0; i < serialPadSize; i++) {
			strSerialPadding = strSerialPadding + "0";
		}
		return probeAdapterNamePrefix+strSerialPadding+probeId;
	}
	
	@Override
		public void removeAllProbes() throws TrackerException {
		if ( !factoryPrivilege() ) {
			throw new PermissionException(Tracker.res.getString("Internal_API_Only"));
		}

		checkIfSixDofCapable();
		parser.removeAllProbes();
	}
	
	@Override
		public void removeAllFactoryProbes() throws TrackerException {
		if ( !factoryPrivilege() ) {
			throw new PermissionException(Tracker.res.getString("Internal_API_Only"));
		}

		checkIfSixDofCapable();
		parser.removeAllFactoryProbes();
	}
	
	@Override
	public double getDelayFromPassiveToActiveFollowMe() throws TrackerException {
		if (checkFirmwareValidForFollowMe() == false) {
			throw new TrackerException(Tracker.res.getString("Upgrade_Firmware_Follow_Me"));
		}

		Object[] values = readOneTimeData( new DataTag[] { new DataTagDouble("target_camera.smartlock_delay_before_restart")});
		return ((Double)values[0]).doubleValue();
	}

	@Override
	public void setDelayFromPassiveToActiveFollowMe(double val) throws TrackerException {
		if (checkFirmwareValidForFollowMe() == false) {
			throw new TrackerException(Tracker.res.getString("Upgrade_Firmware_Follow_Me"));
		}

		// Accepts 0 to 5 inclusive; NaN fails both comparisons and is rejected.
		if (!((val >= 0) && (val <= 5))) {
			throw new TrackerException(Tracker.res.getString("Delay_Out_Of_Range_Passive_to_Active_Follow_Me"));
		}

		writeOneTimeData( new DataTag[] { new DataTagDouble("target_camera.smartlock_delay_before_restart")}, new Object[] {new Double(val)});
		trackerCommand("savecfg",15000);
	}

	@Override
	public int probeBatteryState() throws TrackerException {
		checkIfSixDofCapable();
		checkIfProbeAdapterConnected(); //throws exception if not
		return probeBatteryState(((Integer) (readOneTimeData(new DataTag[] {
						new DataTagUnsigned16("sixdof.probe_adapter.battery.percent_remaining.status")})[0])).intValue());
	}

	private int probeBatteryState(int batteryState) throws TrackerException {

		// 0 when the status is zero, 1 when bit 0x0002 (charging) is set, otherwise 2.
		if (batteryState != 0)
		{
			if ((batteryState & 0x0002) != 0) { //check if charging
				//probe is charging
				return 1;
			}
			else
			{	//probe not charging
				return 2;
			}
		}
		else
		{
			return 0;
		}
	}

	@Override
	public boolean probeBatteryStateChangeEventSupported() throws TrackerException {
		if (this.sixDofCapableTrk && this.checkFirmware261AndLater()) 
			return true;
		else
			return false;
	}


	/**
	 * Compares the first three entries of mcuVNum as major, minor and patch against 2.6.1. mcuVNum
	 * must hold at least three entries.
	 */
	private boolean checkFirmware261AndLater() throws TrackerException {
		if (this.mcuVNum[0] < 2)
			return false;

		if (this.mcuVNum[0] == 2 && this.mcuVNum[1] < 6) 
			return false;

		if (this.mcuVNum[0] == 2 && this.mcuVNum[1] == 6 && this.mcuVNum[2] < 1)	
				return false;

		return true;
	}

	/**
	* changing wireless state is supported if mcu and power firmware version
	* supports it.
	*/
	@Override
	public boolean wirelessStateChangeSupported() throws TrackerException {
		if (this.wirelessCapable() == false) return false;

		long actual_mcu_vers = 0x02060400;
		long actual_power_vers = 0x01130000;
		// -1 marks "not yet read", so the power version is fetched once. A read that yields 0 is
		// cached as 0 and not fetched again.
		if (powerVersionNumber == -1) {
			powerVersionNumber = getPowerVersionNumber();
		}

		// Both thresholds are inclusive, and both the MCU and the power firmware must reach them.
		if (this.MCUVersionNumber >= actual_mcu_vers &&
				this.powerVersionNumber >= actual_power_vers ) {
			return true;
		} else {
			return false;
		}

	}

	/**
	* turn wifi on off
	*/
	@Override
	public void changeWirelessState(boolean state) throws TrackerException{
		if (wirelessCapable() == false)
			throw new TrackerException(Tracker.res.getString("Not_Wireless_Capable"));

		if (wirelessStateChangeSupported() == false)
			throw new UnsupportedFeatureException(Tracker.res.getString("Change_Wireless_State_not_Supported"));

		String cmd;
		if (state)
			cmd = "wifi on";
		else
			cmd = "wifi off";
		// Switching wifi gets a 180000 timeout, far longer than the 15000 used for savecfg.
		int timeout = 180000;
		executeTrackerCommand(cmd, timeout);
	}

	@Override
	public boolean wirelessOn() throws TrackerException {
		if (wirelessCapable() == false)
			return false;

		if (wirelessStateChangeSupported() == false) 
			return false;

		int wirelessStateConstant = 1;

		Object[] values = readOneTimeData( new DataTag[] { new DataTagUnsigned32("system.wifi.configuration.state.value")});
		long val = ((Long)values[0]).longValue();
		// The state value is narrowed to int; only 1 counts as on.
		if ((int)val == wirelessStateConstant) {
			return true;	
		} else {
			return false;
		}
	}

	private long getPowerVersionNumber() throws TrackerException {
		long versionNum = 0;	

		Object[] values = readOneTimeData(new DataTag[] {new DataTagUnsigned32("system.power.psoc_version_dc.value")});

		if (values != null) {
			if (values[0] != null) {
				versionNum = ((Long)values[0]).longValue();
			}
		}

		return versionNum;
	}

	@Override
	public boolean isCatEyeTargetCapable() throws TrackerException {
		return isCatEyeTargetCapable;
	}

	private double[] getCatEyeTargetOffset() throws TrackerException {
		Object[] values = readOneTimeData( new DataTag[] { new DataTagDouble("target.user.radius_offset"),
							new DataTagDouble("target.user.cateye.ball.diameter.value")});
		double dTargetOffset = ((Double)values[0]).doubleValue();
		double dCatEyeBallDia = ((Double)values[1]).doubleValue();

		// Returned in the order offset, then ball diameter.
		return new double[] {dTargetOffset, dCatEyeBallDia};
	}


	private Object[] getSessionId() {
		// Null when communication drop is unsupported; otherwise a pair of {file found, session
		// id}.
		if (!communicationDropSupported) {
			return null;
		}

		boolean bFileFound = false;
		String strOut = "";

		Object[] out = null;

		if (this.ftpClient == null)
		{
			// Without an FTP client, the result is not found with an empty id, and the stored id
			// is left unchanged.
			out = new Object[] { new Boolean(bFileFound), strOut};
			return out;
		}

		try
		{
			int response = this.ftpClient.receiveStart("\\data\\session.dat");
			if (CypherFtp.OPENING_DATA_CONNECTION == response)
			{
				// Only the first line of the session file is used; it can be null if the file is
				// empty.
				strOut = this.ftpClient.receiveLine();
				logLine("SessionID: " + strOut);
			}

		} catch (FtpException ex) {
			// session file could not be read; an empty id is kept
		} finally
		{
			try {
				// The end of the transfer is requested even when the start failed. The file counts
				// as found only on a 226 end reply.
				int response = this.ftpClient.receiveEnd();
				if (CypherFtp.DATA_PORT_CLOSED == response)
				{
					bFileFound = true;
				}

			}
			catch (FtpException ex)
			{
				// file is treated as not found
			}
		}

		// Marked as found even when the file was not, so callers must use the returned flag to
		// tell. sessionId is static and shared by every instance.
		this.sessionIdFound = true;
		this.sessionId = strOut;

		out = new Object[] { new Boolean(bFileFound), strOut};
		return out;
	}


	static void printTime(String prefix)
	{
		Date date = new Date();
		SimpleDateFormat dateFormat =
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String strdate = dateFormat.format(date);

	}
	
	/**
	 * Raw alarm words from the tracker, decoded into a battery state by getTrkBatteryState.
	 */
	private int bat1Alarm1Value = 0;
	private int bat1Alarm2Value = 0;
	private int bat2Alarm1Value = 0;
	private int bat2Alarm2Value = 0;
		
	private int connectionType = 0;
	
	public static final int MAX_COMMUNICATION_DROP_TRIES = 3;
	
	/**
	 * Send-type selectors for checkCommunicationAndDoSendCommandOnly; only CMD, SEND_FILE and
	 * RECEIVE_FILE are acted on there.
	 */
	public static int NONE = 1;
	public static int CMD = 2;
	public static int SEND_FILE = 3;
	public static int RECEIVE_FILE = 4;
	public static int DISCONNECT = 5; 
	
	boolean debugLog = false;
	
  /**
   * Timeouts in milliseconds.
   */
  private static final int NOOP_TIMEOUT = 1000;
	private static final int SEND_COMMAND_TIMEOUT = 3000;
	private static final int RECONNECT_TIMEOUT = 20000;
	private static final int RESP_WAIT_TIMEOUT = 15000;
	
  /**
   * Sends a command or starts a file transfer. When drop handling is off it sends directly and
   * returns -1 for CMD. When it is on, a 1000 ms noop first checks the link, and an IO,
   * data-socket or no-response failure counts as a drop that is retried through a reconnect. Any
   * other FtpException goes straight to the caller.
   */
  private static int checkCommunicationAndDoSendCommandOnly(CypherFtp ftp, String cmd, int sendType) throws TrackerException, FtpException{
    int resp = -1;
    
    if (ftp == null)
      return resp;
    
    if (!communicationDropSupported) {
      if (sendType == CMD) {
        ftp.commandOnly(cmd);
      }
      if (sendType == SEND_FILE) {
        resp = ftp.sendStart(cmd);
      }
      if (sendType == RECEIVE_FILE) {
        resp = ftp.receiveStart(cmd);
      }
      return resp;
    }
    
    boolean drop = false;
    FtpException ex = null;
    int tries = 0;
	  
    try {
      logLine("");
      logLine("Before noop : " + (new Date()).toString());
      int noopResp = ftp.commandIgnoreDataSocket("noop", NOOP_TIMEOUT);
      logLine("After noop: " + noopResp + " : " + (new Date()).toString());
      
      if (sendType == CMD) {
        logLine("Before cmd : " + cmd + ":" + (new Date()).toString());
        ftp.commandOnly(cmd);
        logLine("After cmd : " + cmd + ":" + (new Date()).toString());
      }
      
      if (sendType == SEND_FILE) {
        logLine("Before sendStart : " + cmd + ":" + (new Date()).toString());
        resp = ftp.sendStart(cmd);
        logLine("After sendStart : " + cmd + ":" + (new Date()).toString());
      }
      if (sendType == RECEIVE_FILE) {
        logLine("Before receiveStart : " + cmd + ":" + (new Date()).toString());
        resp = ftp.receiveStart(cmd);
        logLine("After receiveStart : " + cmd + ":" + (new Date()).toString());
      }
    } catch (FtpIOException fio) {
      logLine("Send Command Drop for FtpIOException: " + (new Date()).toString() + " : " + cmd);
      drop = true;
    } catch (FtpDataSocketException fdse) {
      logLine("Send Command Drop for  FtpDataSocketException: " + (new Date()).toString() + " : " + cmd);
      drop = true;
    } catch (FtpNoResponseException fnre) {
    	logLine("***********Send Command Drop FtpNoResponseException: " + (new Date()).toString() + " : " + cmd);
      drop = true;
    } catch (FtpException fe) {
      logLine("Send Command Drop for  FtpException: " + (new Date()).toString() + " : " + cmd);
      throw fe;
    }
    
    if (drop) {
      // the connection dropped: reconnect to the session and send the command again
      tries = 0;
      while(tries < MAX_COMMUNICATION_DROP_TRIES && !disconnectCalled) {
        logLine("Reconnecting..." + cmd + " " + (tries + 1) + " " + (new Date()).toString());
        // The ping budget restarts on every reconnect attempt. Pings go out back to back, each
        // with a 100 ms reachability limit, until one succeeds or 3000 ms pass.
        long startWait = System.currentTimeMillis();
        while(!disconnectCalled) {
          boolean success2 = sendPingRequest(reconnectIp);
          logLine("send command: ping reequest: " + cmd + " " + success2 + " " + new Date().toString());
          if(success2) {break;}
          long timeelapsed = System.currentTimeMillis()-startWait;
          if(timeelapsed>3000){
          	logLine("timeelapsed send command:" + cmd + " " + timeelapsed + " " + new Date().toString());
          	throw new FtpException(Tracker.res.getString("Comm_Failed_Send_Command"));
          }
        }
        if(disconnectCalled){
          return resp;        	
        }
        try{
        logLine("before disconnectBeforeReconnect..." + cmd + " " + (tries + 1) + " " + (new Date()).toString());
        ftp.disconnectBeforeReconnect();
        logLine("after disconnectBeforeReconnect..." + cmd + " " + (tries + 1) + " " + (new Date()).toString());
        } catch (FtpException e) {
	        	e.printStackTrace();
	    }
        try {
        	logLine("before connect to(itr, ip, sessionId) " + (tries + 1) + " " + reconnectIp + "  " + sessionId + " " + (new Date()).toString());
          // The session is rebuilt in two steps: login must answer 230, then "reconnect
          // <sessionId>" must answer 200. Only then is the command sent again.
          resp = ftp.connect(reconnectIp, "reconnect", "");
          logLine("after connect to(itr, ip, resp) " + ((tries + 1)) + "," + reconnectIp + "," + resp + "," + (new Date()).toString());
          if (resp != CypherFtp.USER_LOGGED_IN) {
            throw exceptionFromResponse(ftp, resp);
          }
          logLine("before reconnect to(itr, ip, sessionId, resp) " + ((tries + 1)) + "," + reconnectIp + "," + sessionId+ "," + (new Date()).toString());
          resp = ftp.command("reconnect " + sessionId, RECONNECT_TIMEOUT);  
          logLine("after reconnect to(itr, ip, sessionId, resp) " + ((tries + 1)) + "," + reconnectIp+ "," + sessionId + "," + resp+ "," + (new Date()).toString());
          if (resp != CypherFtp.COMMAND_OK) {
            throw exceptionFromResponse(ftp, resp);
          }           
          
          if (sendType == CMD) {
            logLine("before Tracker Command: " + (tries + 1) + " " + cmd+ " : " + (new Date()).toString());
            ftp.commandOnly(cmd);
            logLine("after Tracker Command: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
          }   
          if (sendType == SEND_FILE) {
            logLine("before Sending sendStart: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
            resp = ftp.sendStart(cmd);
            logLine("after sendStart: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
          }
          if (sendType == RECEIVE_FILE) {
            logLine("before receiveStart: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
            resp = ftp.receiveStart(cmd);
            logLine("after receiveStart: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
          }
          break;
        } catch (FtpIOException fio) {
          ex = fio;
          logLine("Send Command FTPIOExp Try " + (tries + 1) + " " + ex.toString() + " " + (new Date()).toString());
        } catch (FtpDataSocketException fdse) {
          ex = fdse;
          logLine("Send Command FTPDataSocketExp Try " + (tries + 1) + " " + ex.toString() + " " + (new Date()).toString());
        } catch(FtpNoResponseException fnre) {
        	ex = fnre;
        	logLine("*********** Send Command FtpNoResponseException Try " + (tries + 1) + " " + ex.toString() + " " + (new Date()).toString());
        } catch (FtpException fe) {
          ex = fe;
          logLine("Send Command FTPExp Try" + (tries + 1) + " " + ex.toString() + " " + (new Date()).toString());
          throw fe;
        }
        tries++;
      }
      
      // The last drop is rethrown after three failed attempts unless a disconnect was requested.
      if (tries == MAX_COMMUNICATION_DROP_TRIES && ex != null && !disconnectCalled) {
        logLine("Send Command failed 3 attempts: " + ex.toString());
        throw ex;
      }     
    }
      
    // For CMD after a reconnect this holds the reconnect reply 200, not a command response;
    // sendCommand ignores it.
    return resp;
  } 
  
  private static int sendFTPStart(CypherFtp ftp, String cmd) throws FtpException, TrackerException {
   return checkCommunicationAndDoSendCommandOnly(ftp, cmd, SEND_FILE);
  }
  
  private static int receiveFTPStart(CypherFtp ftp, String cmd) throws FtpException, TrackerException {
    return checkCommunicationAndDoSendCommandOnly(ftp, cmd, RECEIVE_FILE);
  }
  
  private int executeMeasureCommand(CypherFtp ftp, String cmd, int timeout) throws FtpException, TrackerException {
	  logLine("Send Measure: " + cmd + " " + new Date().toString());
	  int resp = executeTrackerCommand(ftp, cmd,timeout);
	  logLine("OUT Send Measure: " +  (new Date()).toString());
    return resp;
  }
	
  /**
   * Logging does nothing until openDebugLog has created the writer.
   */
  private static void logLine(String line) {
    if (debugWriter != null) {
      debugWriter.println(line);
    }
  }
  
  private static boolean sendPingRequest(String ip){
  	// With no reconnect address, the ping always fails, and the caller's loop ends only by timeout
  	// or disconnect.
  	if(null == ip)
  		return false;
  	
  	boolean success = false;
  	try {
        // Reachability is given only 100 ms; an IOException counts as unreachable.
        success = InetAddress.getByName(ip).isReachable(100);
      } catch (IOException e) {}

    return success;
  }
  
  /*
   * Reconnects to the tracker session and asks it for the response to the last command,
   * up to MAX_COMMUNICATION_DROP_TRIES times.
   */
  private static int checkCommunicationAndDoGetResponseOnly(CypherFtp ftp, String cmd, int responseTimeout, long startTime) throws TrackerException, FtpException{
	  
	int resp = -1;
	  
    if (ftp == null) {
      return resp;
    }
	logLine("");
    
    boolean success = false;  
    FtpException ex = null;
	  int tries = 0;
	  long timeelapsed=0;
	  
      while(tries < MAX_COMMUNICATION_DROP_TRIES && !disconnectCalled) {
        while(!disconnectCalled) {
          success = sendPingRequest(reconnectIp);
          logLine("get response: ping request: " + success + " " + new Date().toString());
          if(success) {
        	break;
          }
          // startTime comes from the caller, so time spent before the drop also uses up
          // responseTimeout here.
          timeelapsed = System.currentTimeMillis()-startTime;
          if(timeelapsed>responseTimeout){
        	logLine("timeelapsed get respose:" + timeelapsed + " " + new Date().toString()); 
        	throw new FtpException(Tracker.res.getString("Comm_Failed_Get_Response"));
          }
        }
        
        // After a disconnect request the loop stops and -1 is returned instead of an exception.
        if(disconnectCalled){
          return resp;        	
        }
        
        //disconnect
        logLine("Before disconnectBeforeReconnect: " + cmd + " " + (tries + 1) + " " + (new Date()).toString());  
        try{
        	ftp.disconnectBeforeReconnect();
        	logLine("After disconnectBeforeReconnect: " + cmd + " " + (tries + 1) + " " + (new Date()).toString());
        }catch (FtpException e) {
        	e.printStackTrace();
        }
        
        //connect 
        try {
          logLine("before connect to wait for resp " + ((tries + 1)) + " " + reconnectIp + " " + (new Date()).toString());
          resp = ftp.connect(reconnectIp, "reconnect", "");
          logLine("after connect to(itr, ip, response) " + ((tries + 1)) + " " + reconnectIp + " " + resp + " " + (new Date()).toString());
          if (resp != CypherFtp.USER_LOGGED_IN) {
            throw exceptionFromResponse(ftp, resp);
          }
          // Asks the tracker, within the same session, for the response to the command already
          // sent, so the command is not executed twice.
          String cmd2 = "reconn_last_cmd_response " + sessionId + " " + cmd;
        	
          logLine("before " + cmd2 + " " + (tries + 1) + " " + reconnectIp + (new Date()).toString());
          resp = ftp.command(cmd2, RECONNECT_TIMEOUT);  
          logLine("after " + cmd2 + " " + (tries + 1) + " " + reconnectIp + " " + resp + " " + (new Date()).toString());
          if (resp != CypherFtp.COMMAND_OK) {
            throw exceptionFromResponse(ftp, resp);
          }
            
          logLine("before reconnectTrkAndWaitForResp wait for getAbortableResponse: " + (tries + 1) + 
          		" " + responseTimeout + ": " + new Date().toString());
          resp = ftp.responseOnly(responseTimeout);
          logLine("after reconnectTrkAndWaitForResp getAbortableResponse: " + (tries + 1) + 
          		" " + resp + ": " + new Date().toString());
          return resp;
        } catch (FtpIOException fio) {
          ex = fio;
          logLine("FtpIOException reconnectTrkAndWaitForResp" + (tries + 1) + "  " + (new Date()).toString());
        } catch (FtpDataSocketException fdse) {
          ex = fdse;
          logLine("FtpDataSocketException reconnectTrkAndWaitForResp" + (tries + 1) + "  " + (new Date()).toString());
        } catch (FtpNoResponseException fnre) {
        	ex = fnre;
            logLine("**************FtpNoResponseException reconnectTrkAndWaitForResp" + (tries + 1) + "  " + (new Date()).toString());
        } catch (FtpException fe) {
          ex = fe;
          logLine("FtpException reconnectTrkAndWaitForResp" + ex.toString() + " " + (new Date()).toString());
          throw fe;
        }
        tries++;
      }
      
      if (tries == MAX_COMMUNICATION_DROP_TRIES && ex != null && !disconnectCalled) {
        logLine("throw exception reconnectTrkAndWaitForResp failed 3 attempts " + ex.toString());
        throw ex;
      }      
      
    if(resp==-1){
    	logLine("response -1  ");
    }
    logLine("reconnectTrkAndWaitForResp return response: " + resp + " : " + (new Date()).toString());
    return resp;
	  
  
  }
  
  /**
   * Sends a tracker command and waits for its response. If the tracker answers 563,
   * the command is sent once more.
   */
  private int executeTrackerCommand(CypherFtp ftp, String cmd, int timeout) throws FtpException, TrackerException {
    int resp = 0;
    
    if (!communicationDropSupported) {
    	return ftpClient.command(cmd, timeout);	
    }
    
    // At most two sends. If the first answer is 563, counter becomes 1 and the command is resent.
    // A second 563 makes counter 2, so 563 is returned to the caller.
    int tries = 2;
    int counter = 0;
    
    do
    {
    	sendCommand(ftp, cmd);
    	resp = getResponse(ftp, cmd, timeout);
    
		if (resp == CypherFtp.COMMAND_NOT_FOUND) {
			logLine("******************GOT 563 RESPONSE: " + cmd + " : " + (new Date()).toString());
		}
    } while(resp == CypherFtp.COMMAND_NOT_FOUND && ((++counter) < tries) );
 
    return resp;
  } 
   
  
  private int getResponse(CypherFtp ftp, String cmd, int timeout) throws TrackerException, FtpException {
	  int resp = 0;
	  
	  // Taken before waiting so that a reconnect's ping wait is charged against the same overall
	  // timeout as the first wait.
	  long startTime = System.currentTimeMillis(); 
      
      try {
    	  logLine("Before wait for Resp: " + cmd + " : " + (new Date()).toString());
    	  resp = ftp.responseOnly(timeout);
          logLine("After wait for response: " + resp + " : " + (new Date()).toString());
      } catch (FtpException fe) {
    	Object ex = fe;
        if(ex instanceof FtpIOException || ex instanceof FtpNoResponseException) {
          //the connection dropped while waiting; reconnect and ask the tracker for the response
          logLine("Wifi drop when waiting for response: " + (new Date()).toString());
          
          //If the connection drops again, delay for the remaining of the timeout
          //and then try once more.
          
          try{
        	logLine("Before Reconnect and wait for resp  " + (new Date()).toString());
            // A drop while waiting is repaired by reconnecting and asking the tracker to replay
            // the response, not by resending the command.
            resp = checkCommunicationAndDoGetResponseOnly(ftp, cmd, timeout, startTime);
            logLine("After Reconnect and wait for resp  " + (new Date()).toString());
        	return resp;
          }catch (FtpException fe2) {
            if(fe2 instanceof FtpIOException || (Object) fe2 instanceof FtpNoResponseException) {
             //Wait for the rest of the timeout, then reconnect again and ask for the response,
             //If we fail then throw exception back to the caller
        	  logLine("GET RESP Drop 2: " + (new Date()).toString());
        	  if(ex instanceof FtpNoResponseException)
        		  logLine("*******************NO RESP EXP WHILE WAITING FOR RESP SECOND TIME: " + (new Date()).toString());
              // The wait is whatever is left of the original timeout. For example, timeout 3000
              // with 2200 ms already spent gives an 800 ms sleep. If more than the timeout has
              // passed the value is negative, Thread.sleep throws IllegalArgumentException, the
              // catch swallows it, and no delay happens.
              timeout = (int)(timeout - (System.currentTimeMillis() - startTime));
              
              //Delay for the remaining of the timeout
              try {logLine("Waiting for timeout: " + timeout);Thread.sleep(timeout);}catch( Exception e) {}
              long time = System.currentTimeMillis() - startTime;
              logLine("cmd total time taken: " + time);
              logLine("before Reconnect and wait for resp after timeout done " + (new Date()).toString());
              // After the sleep the reconnect gets a fresh RESP_WAIT_TIMEOUT budget counted from
              // now, not from the original start.
              resp = checkCommunicationAndDoGetResponseOnly(ftp, cmd, RESP_WAIT_TIMEOUT, System.currentTimeMillis());
              logLine("after Reconnect and wait for resp after timeout done: " + (new Date()).toString());
              return resp;
            } else {
              logLine("Throw FTP Exception WAIT For cmd resp DROP 2 : " + (new Date()).toString());
              throw fe2;
            }
          }
          
        } else {
          logLine("Throw Exception WAIT For cmd resp Drop1 : " + (new Date()).toString());
          throw fe;
        }
      }
      return resp;
  }
 
  private void sendCommand(CypherFtp ftp, String cmd) throws TrackerException, FtpException {
    try{
      logLine("");
      logLine("Execute Tracker Command: " + cmd + " : " + (new Date()).toString());
      logLine("Before send command: " + cmd + " : " + (new Date()).toString());
      checkCommunicationAndDoSendCommandOnly(ftp, cmd, CMD);
      
      logLine("After send command: " + cmd + " : " + (new Date()).toString());
    } catch (FtpException fe) {
      logLine("Exception send Tracker Command: " + fe.toString() + " : " + (new Date()).toString());
      throw fe;
    }

  }
  
  private void openDebugLog() {
    if (debugLog) {
      String tempDir = null;
      try {
        // The writer is static, so the log file is opened once per process, however many instances
        // connect.
        if (debugWriter == null) {
          tempDir = System.getProperty("java.io.tmpdir");
          File reconLog = new File(tempDir + "\\DriverReconnectLog.txt");
          if (reconLog.exists()) {
            // An existing log is renamed with a millisecond suffix so the previous run's log is
            // kept.
            long time = System.currentTimeMillis();
            reconLog.renameTo(new File(tempDir + "\\DriverReconnectLog" + time + ".txt"));
          }
          reconLog.createNewFile();
          // Opened in append mode with auto-flush, so each line reaches disk even if the process
          // ends abruptly.
          debugWriter = new PrintWriter(new FileWriter(reconLog, true), true);
          debugWriter.println("Start: " + (new Date()).toString());
          debugWriter.println("Version: 5.1.8.1");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void closeDebugLog() {
    if (debugLog) {
      if (debugWriter != null) {
        debugWriter.flush();
        debugWriter.close();
      }
    }
  }
   
	@Override
	public boolean laserOn() throws TrackerException {
   	  Object[] value = readOneTimeData(new DataTag[] {(new DataTagUnsigned32("position_device.pointer_beam.state"))});
   	  // The unsigned 32-bit tag is read back as a Long; 1 means the beam is on.
   	  return (((Long) value[0]).intValue() == 1 ? true : false);
	}

	@Override
	public void changeLaserState(boolean on) throws TrackerException {
   	  trackerCommand("pointer_beam_mode  " + (on ? "on" : "off"),1000);
	}

	@Override
	public int connectionType() {
		// Returns 0 while not connected.
		int conn = 0;
		if (isConnected())
		  	conn = Tracker.getTrkConnectionType();	  
		return conn;
	}
	
    /*
   * Updates the battery 1 alarm value read from the given tag and returns the battery state:
	 *			3 : external power
	 *			2 : critically low
	 *			1 : low
	 *			0 : good
	 *			4 : no battery power info
   */
	private int getTrkBattery1State(int before, int after) {
		// Tag indices other than 15 and 16 leave the stored values as they are, but the state is
		// still recomputed.
		if(before == 15)	//15: system.power.battery1.alarm1.value
			bat1Alarm1Value = after;
		
		if(before == 16)	//16: system.power.battery1.alarm2.value
			bat1Alarm2Value = after;
		
		return getTrkBattery1State();
	}
	
	private int getTrkBattery1State() {
		// Uses the numerically larger of the two alarm words, not a bitwise merge. For example,
		// alarm1 0x0080 and alarm2 0x8000 give 0x8000, which maps to state 3.
		return getTrkBatteryState(bat1Alarm1Value > bat1Alarm2Value ? bat1Alarm1Value : bat1Alarm2Value);
	}
	
	private int getTrkBattery2State(int before, int after) {
		if(before == 17)	//17: system.power.battery2.alarm1.value
			bat2Alarm1Value = after;
		
		if(before == 18)	//18: system.power.battery2.alarm2.value
			bat2Alarm2Value = after;
		
		return getTrkBattery2State();
	}
	
	private int getTrkBattery2State() {
		return getTrkBatteryState(bat2Alarm1Value > bat2Alarm2Value ? bat2Alarm1Value : bat2Alarm2Value);
	}
	
	private int getTrkBatteryState(int val) {
		// Zero from both alarm words means no information, so 4 is returned before the bit tests.
		if (val == 0x00000) {
			return 4;	// no battery power info
		}
		return getExtendedTrkBatteryState(val);
	}
	
    
	/**
	 * The checks run in priority order, so any power-source bit wins over battery level. For
	 * example, 0x8010 gives 3, not 2. If no listed bit is set, 0x0001 gives 1 (bit 7 clear) and
	 * 0x0080 gives 0.
	 */
	private int getExtendedTrkBatteryState(int val) {

		int batteryStatus;
		if ((val & 0x8000) != 0) 
		{
			batteryStatus = 3;		// 0x8000: Sender is using an external power supply.
		}
		else if ((val & 0x4000) != 0) 
		{
			batteryStatus = 3;		// 0x4000: Sender is receiving power inductively through  
														// a charging dish. Battery may or may not be charging.
		}
		else if ((val & 0x1000) != 0) 
		{
			batteryStatus = 3;		// 0x1000: Charger is connected to battery
		}
		else if ((val & 0x0010) != 0) 
		{
			batteryStatus = 2;		// 0x10: Battery life status is critically low
		}
		else if ((val & 0x0080) == 0) 
		{
			batteryStatus = 1;		// warning
		}
		else 
		{
			batteryStatus = 0;		// bit 7 is set, battery life is good, OK
		}
		return batteryStatus;
	}

	/*
	 * reads the battery alarm values from tracker
	 */
	private void readBatteryAlarmValues() throws TrackerException {

		// The order of these tags must match the order of the value fields assigned below.
		Object[] values = readOneTimeData(new DataTag [] {(new DataTagUnsigned32("system.power.battery1.alarm1.value")),
				(new DataTagUnsigned32("system.power.battery1.alarm2.value")),
				(new DataTagUnsigned32("system.power.battery2.alarm1.value")), 
				(new DataTagUnsigned32("system.power.battery2.alarm2.value"))});
		
		// If the read returns null the previous alarm values are kept, and the states are
		// recomputed from them.
		if(values != null) {
			bat1Alarm1Value = ((Long) values[0]).intValue();
			bat1Alarm2Value = ((Long) values[1]).intValue();
			bat2Alarm1Value = ((Long) values[2]).intValue();
			bat2Alarm2Value = ((Long) values[3]).intValue();
		}

		bat1State = getTrkBattery1State();
		bat2State = getTrkBattery2State();
	  }
	

	@Override
	public int runAutomatedComp() throws TrackerException {
		if(shortWarmupSupported) {
      try {
        // Autocomp can run for minutes, hence the 180000 ms timeout. A return of 1 means it
        // completed without error.
        trackerCommand("autocomp",180000);
        return 1;
      } catch(TrackerException te) {
        String errStr = te.getMessage();
        int err = -1;
        if(errStr.equals(""))
          throw te;
        // The tracker error text is split on ":" and the code is taken from the second part. If
        // there is no colon, or the part is not a number, err stays -1 and the original exception
        // is rethrown.
        String[] errValues = errStr.split(":");
        if(errValues.length>1) {
          try{
            err = Integer.parseInt(errValues[1].trim());
          } catch(Exception e) {}
        }
        // Known autocomp error codes become status values for the caller. Unlisted codes fall
        // through and the exception is rethrown.
        switch(err) {
          case 94:
          case 96:
          case 98: return 3;
          case 95:
          case 97:
          case 99: return 4;
          case 100:
          case 101: return 2;
          case 102: return 5;
          case 103: return 6;
          default: 
        }
        throw te;
      }
		} 
		
		// Reached only when short warm-up is unsupported; the message asks for a firmware upgrade.
		throw new UnsupportedFeatureException(Tracker.res.getString("Upgrade_Firmware_Short_WarmUp"));
	}
	
	/*
	 * is homing required
	 */
	@Override
	public boolean homeRequired() throws TrackerException {
		if(needHomeSupported) {
 			// When the firmware lacks this tag, the method reports false instead of reading it.
 			Object[] value = readOneTimeData(new DataTag[] {(new DataTagUnsigned32("laser.control.need_home.value"))});
			return (((Long) value[0]).intValue() == 1 ? true : false);
		}
		return false;
	}
		
	/*
	 * is autocomp required
	 */
	@Override
	public boolean autoCompRequired() throws TrackerException {
		if(shortWarmupSupported) {
 			Object[] value = readOneTimeData(new DataTag[] {(new DataTagUnsigned32("short.warmup.need_comp.value"))});
 			return (((Long) value[0]).intValue() == 1 ? true : false);
		} 
		
		return false;
	}
	
	//this is cypher, communicationDropSupported
	@Override
	public boolean autoReconnectCapable() throws TrackerException {
		return communicationDropSupported;
	}
	
	//see if tracker battery events are available
	@Override
	public boolean trackerBatteryEventCapable() throws TrackerException {
		// The MCU version is compared as one packed number; anything below this value has no
		// battery events.
		if(MCUVersionNumber < 0x02000000)
			return false;
		else
			return true;
	}

	@Override
	public boolean autoCompCapable() throws TrackerException {
		return shortWarmupSupported;
	}
}
