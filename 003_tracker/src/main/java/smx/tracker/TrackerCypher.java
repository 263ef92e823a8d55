package smx.tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.JarURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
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

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;

public class TrackerCypher implements TrackerInterface
{

// class variables *****************************************************
    
    private String ipAddressToUse = null;
    private int [] mcuVNum;
    boolean isCatEyeTargetCapable = false; //True, if the firmware supports the CatEye target.
    
// static ***********************************************************    
	private static String reconnectIp = null;
	private static String userName = null;
	private static String password = null;
	private static PrintWriter debugWriter = null;
	private static boolean communicationDropSupported = false;
	private boolean shortWarmupSupported = false;
	private boolean needHomeSupported = false;


// class variables *******************************************************

    private CypherFtp ftpClient = null;
    private LinkedList maintainApp = null;
    private String fileDirectory = "";
	private int [] measureTypeList = null;
	private boolean generalMeasureFlag = false;
	private boolean readInProgress = false;
	private Filter measureFilter = null;

	private int [] bkndMeasureTypeList = null;
	private boolean bkndReadInProgress = false;
	private boolean bkndGeneralMeasureFlag = false;
	private Filter bkndMeasureFilter = null;

	private int [] factoryBkndMeasureTypeList = null;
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
	private ServerSocket asyncTcpSocket = null;
	private Socket asyncTcpClientSocket = null;

	private final int DATAGRAM_SOCKET_TIMEOUT = 5000;
	private byte [] buf = null;
	private byte [] bkndBuf = null;
	private byte [] asyncBuf = null;
	private byte [] factoryBkndBuf = null;

	private BufferedReader asyncInput = null;
	private boolean asyncReadInProgress = false;
	private boolean asyncReadInterrupted = false;

	private int accessLevel = 0;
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

	private DataTag [] pointMeasurementTags = new DataTag[6];

	// flags for taking point measuremnts
	private boolean measureInProgress = false;
	private boolean bkndMeasureInProgress = false;
	private boolean factoryBkndMeasureInProgress = false;
	private MeasureCfg oldmeasureCfg = null;
	private DataTag [] oldmeasureTags = null;
	private int [] oldmeasureTypeList = null;
	private MeasureCfg oldbkndMeasureCfg = null;
	private DataTag [] oldbkndMeasureTags = null;
	private int [] oldbkndMeasureTypeList = null;
	private MeasureCfg oldfactoryBkndMeasureCfg = null;
	private DataTag [] oldfactoryBkndMeasureTags = null;
	private int [] oldfactoryBkndMeasureTypeList = null;

	private long MCUVersionNumber = 0;

    private JarClassLoader jarClassLoader = null;
    private Map jarCache = Collections.synchronizedMap(new HashMap(500));

 	private boolean factoryConnect = false;
 	private boolean factoryDisconnect = false;
	private int NUM_EXT_TEMP_SENSORS = 4;

    ArrayList tmpDownloadedJarsPath = new ArrayList(10);
    Random generator = new Random();

	private String subCompApp = "";

	private static final int [] diagMap = {0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8};
	private static final int [] changeMap = {0, 2, 1, 4, 3};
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
 			            Tracker.formmater.applyPattern(Tracker.res.getString("Error_Downloading_Jar"));
        				throw new ClassNotFoundException(Tracker.formmater.format(new Object[] { tmpjarnames[ii] }));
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
                    Tracker.formmater.applyPattern(Tracker.res.getString("No_Class_Found"));
                    throw new ClassNotFoundException(Tracker.formmater.format(new Object[] { name }));
                }
                byte [] classData = loadClassData(in);
                Class klass = defineClass(name,classData,0,classData.length);
                if(klass == null)
                {
                    Tracker.formmater.applyPattern(Tracker.res.getString("Error_Defining_Class"));
                    throw new ClassNotFoundException(Tracker.formmater.format(new Object[] { name }));
                }
                return klass;
            }
            catch(Exception ex)
            {
               Tracker.formmater.applyPattern(Tracker.res.getString("Error_Accessing_Jar"));
               throw new ClassNotFoundException(Tracker.formmater.format(new Object[] { name }));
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

}
