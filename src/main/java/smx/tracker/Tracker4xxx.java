/*
 * Drives a tracker through smx.ftp sessions. One main session carries commands, tag reads and
 * writes, file transfers, history downloads and the foreground measurement stream, and each
 * background measurement opens its own extra session. Tag access first uploads a list of tag names
 * to \data\single.arg, then moves their values as fixed 8-byte slots through \data\singlbin.dat.
 * Async messages arrive on a socket the tracker connects back to, and are filtered against the
 * histories read when reporting starts. Most calls pass readyForCommand, so connect must succeed
 * first, and a running foreground measurement or command blocks the rest; Ftp failures and reply
 * codes become TrackerException subclasses.
 */
package smx.tracker;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import smx.ftp.Ftp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;
import smx.utility.ThreadComm;

public class Tracker4xxx implements TrackerInterface
	{
	/**
	 * Main session, non-null exactly while connected, because isConnected tests only this field.
	 * connect sets it before its capability reads, since those reads go through readyForCommand.
	 */
	private Ftp ftpClient = null;
	
	/**
	 * Type codes from createTypeList, one per configured tag in order, which readData uses to
	 * decode each record of the foreground stream.
	 */
	private int measureTypeList[] = null;
	/**
	 * True when the foreground run came from startMeasure and false when it came from
	 * startMeasurePoint; reads and stops are accepted only for the matching kind.
	 */
	private boolean generalMeasureFlag;
	/**
	 * Lets only one reader decode the foreground stream at a time; testAndSetReadData claims it
	 * and releaseReadData clears it.
	 */
	private boolean readInProgress = false;
	/**
	 * Filter of the running foreground configuration; a StdDevFilter makes each record carry a
	 * second set of values that must also be read.
	 */
	private Filter measureFilter = null;

	/**
	 * Same roles as the foreground fields, for the ordinary background run, whose stream lives on
	 * its own session in bkndFtpClient.
	 */
	private int bkndMeasureTypeList[] = null;
	private boolean bkndReadInProgress = false;
	private boolean bkndGeneralMeasureFlag = false;
	private Ftp bkndFtpClient = null;
	private Filter bkndMeasureFilter = null;

	/**
	 * A third independent set for the factory background run, which can be active at the same time
	 * as the ordinary background run.
	 */
	private int factoryBkndMeasureTypeList[] = null;
	private boolean factoryBkndReadInProgress = false;
	private boolean factoryBkndGeneralMeasureFlag = false;
	private Ftp factoryBkndFtpClient = null;
	private Filter factoryBkndMeasureFilter = null;

	/**
	 * Line reader on the socket the tracker connects back to in startAsync; asyncRunning treats
	 * non-null as async reporting on.
	 */
	private BufferedReader asyncInput = null;
	private boolean asyncReadInProgress = false;
	/**
	 * While true, readAsyncMsg blocks in wait() after its read loop ends; startAsync resets it to
	 * false.
	 */
	private boolean asyncReadInterrupted = false;
	/**
	 * Queue for messages this class creates itself on distance-mode and target-type changes;
	 * readAsyncMsg hands these out before reading the socket.
	 */
	private ThreadComm asyncComm = null;

	/**
	 * True only while trackerCommand waits for its reply; abort checks it before aborting the main
	 * session.
	 */
	private boolean cmdInProgress = false;

	/**
	 * Cached at connect by setADMInfo and updated by changeDistanceMeasureMode; when true, move
	 * and search commands get the '?' marker.
	 */
	private boolean isADMEnabled = false;
	private boolean isADMCapable = false;
	private boolean isLevelCapable = false;

	/**
	 * Histories read at startAsync to suppress repeats; each is set to null once its filter
	 * decides later messages are new.
	 */
	private Status[] statusHistoryFilter = null;
	private Alarm[] alarmHistoryFilter = null;
	private Change[] changeHistoryFilter = null;

	/**
	 * One of the ACCESS_ constants, set from the login name as the last step of connect.
	 */
	private int accessLevel;
	
	/**
	 * Type codes chosen by createTypeList and switched on by readDataElement and writeDataElement;
	 * any other code makes readDataElement return null and writeDataElement send nothing.
	 */
	private static final int UNSIGNED8 = 1;
	private static final int UNSIGNED16 = 2;
	private static final int UNSIGNED32 = 3;
	private static final int DOUBLE = 4;

	/**
	 * Fixed six-tag layout for point measurements, in the order readPointData decodes it: azimuth
	 * value and status, elevation value and status, distance value and status.
	 */
	private DataTag[] pointMeasurementTags;
	private boolean measureInProgress = false;
	private boolean bkndMeasureInProgress = false;
	private boolean factoryBkndMeasureInProgress = false;

	/**
	 * Ordered so the privilege checks can use >=: factory passes all three checks, admin the first
	 * two, standard only the first.
	 */
	private static final int ACCESS_STANDARD = 0;
	private static final int ACCESS_ADMIN = 1;
	private static final int ACCESS_FACTORY = 2;

	/**
	 * Tables indexed by the numeric code parsed from an async line; the converters fall back to
	 * type 0 for any code past the end of the table.
	 */
	private static final int[] diagMap = {0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 0, 3, 6, 7, 2, 3, 8};
	private static final int[] changeMap = {0, 2, 1};
	private static final int[] statusMap = {0, 1, 2, 1, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 0, 0, 0, 0, 0,
			0};
	/**
	 * Chunk size for writeFile uploads and size of the receive buffer in readFile.
	 */
	private static final int FILE_XFER_BUFFER_SIZE = 1200;
	private static final int TRACKER_SAMPLES_PER_SECOND = 1000;

	/**
	 * Bit masks tested on tag status words; point and weather reads OR several status words
	 * together before testing them.
	 */
	public static class StatusBits
		{
		public static final int DATA_ERROR		= 0x0002;
		public static final int DATA_INACCURATE	= 0x0004;
		public static final int DATA_MANUAL		= 0x0008;
		public static final int DATA_DISABLED	= 0x0010;
		public static final int DATA_DEFAULT	= 0x0020;
		}

	/**
	 * Values of the input_selector tags of temperature sensors and alarms.
	 */
	public static class InputSelect
		{
		public static final short NO_SELECTION	= 0;
		public static final short HARDWARE_INPUT= 1;
		public static final short MANUAL_INPUT	= 2;
		public static final short DATABASE_POINT= 3;
		}
	
	public static class AlarmSelect
		{
		public static final short NONE			= 0;
		public static final short DEVIATION		= 1;
		public static final short HIGH			= 2;
		public static final short LOW			= 3;
		}
		
	/**
	 * Point numbers written into .point tags; external sensor or alarm n (1 to 8) uses EXT_TEMP_1
	 * + n - 1, so n = 3 gives 30.
	 */
	public static class DatabaseIndex
		{
		public static final int NULL			= 0;
		public static final int EXT_TEMP_1		= 28;
		public static final int AIR_TEMP_1		= 36;
		public static final int MATERIAL_TEMP_1	= 44;
		}

	public static class FBSightMode 
		{
		public static final int FRONTSIGHT		= 0;
		public static final int BACKSIGHT		= 1;
		}

	public static class TMRType
		{
		public static final int TMR_3_2			= 0;
		public static final int TMR_3_2_And_1_2	= 1;
		}

	/**
	 * Values of the target.int_output tag, written by changeTargetType and decoded by targetType.
	 */
	public static class TypeOfTarget
		{
		public static final int SMR_3_2			= 0;
		public static final int MIRROR			= 1;
		public static final int SMR_1_2			= 2;
		public static final int SMR_7_8			= 3;
		public static final int SMR_USER		= 4;
		}

	public static class ShutterState
		{
		public static final int CLOSED			= 0;
		public static final int OPEN			= 1;
		}

	public static class ControlState
		{
		public static final int TRACKING_MODE	= 0;
		public static final int MANUAL_MODE		= 1;
		}

	public static class MotorState
		{
		public static final int OFF				= 0;
		public static final int ON				= 1;
		public static final int FAILED			= 2;
		}

	public static class LaserState
		{
		public static final int OFF				= 0;	
		public static final int UNLOCKED		= 1;	
		public static final int LOCKED			= 2;	
		public static final int FAILURE			= 3;	
		}
		
	/**
	 * Entry of the application table: display name, class to load by reflection, and the running
	 * instance, which is non-null only while started.
	 */
	private class AppRec
		{
		String appName;
		String fullyQualifiedName;
		TrackerApp app;
		
		AppRec(String appName, String fullyQualifiedName)
			{
			this.appName = appName;
			this.fullyQualifiedName = fullyQualifiedName;
			app = null;
			}
			
		void set(TrackerApp app) { this.app = app; }
		void clear() { app = null; }
		boolean isSet() { return null != app; }
		}
		
	private AppRec[] appInfo;
	
	/**
	 * Only builds the point-measurement tag list; no session exists until connect.
	 */
	public Tracker4xxx()
		{
		pointMeasurementTags = new DataTag[6];
		
		pointMeasurementTags[0] = new DataTagDouble("az_corrected.output");
		pointMeasurementTags[1] = new DataTagUnsigned16("az_corrected.status");
		pointMeasurementTags[2] = new DataTagDouble("el_corrected.output");
		pointMeasurementTags[3] = new DataTagUnsigned16("el_corrected.status");
		pointMeasurementTags[4] = new DataTagDouble("dist_corrected.output");
		pointMeasurementTags[5] = new DataTagUnsigned16("dist_corrected.status");
		}
	
	private boolean isConnected()
		{
		return (null != ftpClient);
		}
		
	private boolean isMeasuring()
		{
		return measureInProgress;
		}
	
	private boolean isBkndMeasuring()
		{
		return bkndMeasureInProgress;
		}

	private boolean isFactoryBkndMeasuring()
		{
		return factoryBkndMeasureInProgress;
		}

	/**
	 * Precondition of most calls: NotConnectedException before connect, InterfaceBusyException
	 * while a foreground measurement runs or trackerCommand waits, so one-time tag reads and
	 * writes are refused during a foreground run. Background runs do not block it.
	 */
	private void readyForCommand()
			throws InterfaceBusyException, NotConnectedException
		{
		if( !isConnected() )
			throw new NotConnectedException();
			
		if (isMeasuring() || cmdInProgress)
			throw new InterfaceBusyException(
					Tracker.res.getString("Measure_Or_Cmd_In_Progress"));
		}
					
	/**
	 * Maps an Ftp exception by rethrowing it into catches ordered from specific to general;
	 * FtpException must stay last or it would take every subclass. The result is returned, not
	 * thrown, so callers write throw convertFtpExc(e).
	 */
	private TrackerException convertFtpExc(FtpException e)
		{
		TrackerException te;
		try
			{
			throw e;
			}
		catch (FtpAbortedException ex)
			{
			te = new AbortedException();
			}
		catch (FtpAlreadyConnectedException ex)
			{
			te = new AlreadyConnectedException();
			}
		catch (FtpBusyException ex)
			{
			te = new InterfaceBusyException(Tracker.res.getString("FTP_Busy"));
			}
		catch (FtpNoResponseException ex)
			{
			te = new NoResponseException();
			}
		catch (FtpNotConnectedException ex)
			{
			te = new NotConnectedException();
			}
		catch (FtpException ex)
			{
			te = 
				new CommunicationException(
					Tracker.res.getString("Unexpected_FTP_Exception"));
			}
		return te;
		}
		
	/**
	 * Builds an exception from a reply whose second token is a hexadecimal reason code; the first
	 * token is skipped. Case labels are decimal, so tokens "558 1E ..." give 30, a
	 * TrackingStateException with text "Code: 30". A non-hex token gives CommunicationException,
	 * and an unlisted code a plain TrackerException.
	 */
	private TrackerException exceptionFromReason(String responseStr)
		{
		StringTokenizer st = new StringTokenizer(responseStr);
		int reason;

		try
			{
			st.nextToken();
			reason = Integer.parseInt(st.nextToken(), 16);
			}
		catch (NumberFormatException e)
			{
			return new CommunicationException(Tracker.res.getString(
									"FTP_Response_String_Not_In_Expected_Format"));
			}

		String reasonStr;
		TrackerException exc;
		reasonStr = new String("Code: " + reason);
		
		switch (reason)
			{
			case 1:
				exc = new DeviceLockedException(reasonStr);
				break;
			case 6:
			case 19:
				exc = new LaserStateException(reasonStr);
				break;
			case 7: 
				exc = new ShutterStateException(reasonStr);
				break;
			case 5:
			case 15:
			case 23:
				exc = new MotorStateException(reasonStr);
				break;
			case 30:
				exc = new TrackingStateException(reasonStr);
				break;
			case 13:
				exc = new NoTargetException(reasonStr);
				break;
			case 18:
				exc = new DoubleFaultException(reasonStr);
				break;
			case 22:
			case 2:
			case 9:
			case 3:
			case 4:
			case 10:
			case 25:
			case 43:
			case 45:
			case 48:
			case 50:
			case 8:
			case 11:
			case 12:
			case 14:
			case 16:
			case 17:
			case 20:
			case 29:
			case 31:
			case 33:
			case 34:
			case 35:
				exc = new InternalTrackerException(reasonStr);
				break;
			case 21:
			case 24:
			case 26:
			case 28:
			case 36:
			case 38:
			case 51:
				exc = new InternalDeviceFailureException(reasonStr);
				break;
			case 27:
			case 49:
				exc = new DistanceSetException(reasonStr); 
				break;
			case 32:
			case 37:
			case 39:
			case 40:
			case 44:
			case 46:
			case 47:
			case 52:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
				exc = new UserPromptException(reasonStr);
				break;
			case 41:
			case 42:
			case 61:
				exc = new UserEntryException(reasonStr);
				break;
			default:
				exc = new TrackerException(reasonStr);
				break;
			}

		return exc;
		}

	/**
	 * Chooses the exception class from an unexpected reply code and uses the last reply text as
	 * message; 558 and Ftp.COMMAND_FAILED defer to exceptionFromReason, which reads the reason
	 * inside that text. If the last reply cannot be fetched, a CommunicationException is returned
	 * instead.
	 */
	private TrackerException exceptionFromResponse(Ftp ftpObj, int respCode)
		{
		TrackerException te;
		String lastStr;

		try
			{
			lastStr = ftpObj.getLastResponse();
			}
		catch (FtpException e)
			{
			lastStr = 
				Tracker.res.getString("Unexpected_FTP_Exception_Last_Response");
			return new CommunicationException(lastStr);
			}

		switch (respCode)
			{
			case Ftp.OUT_OF_SESSIONS:
			case 520:
			case 425:
			case 428:
			case 429:
			case Ftp.USER_NOT_LOGGED_IN:
				te = new CommunicationException(lastStr);
				break;
			case 500:
			case 501:
			case 503:
				te = new BadCommandException(lastStr);
				break;
			case 550:
				te = new PermissionException(lastStr);
				break;
			case 450:
				//
				// This case lumps a bunch of different internal code problem
				// responses together
				//
			case 452:
			case 455:
			case 454:
			case 555:
			case 456:
				te = new InternalTrackerException(lastStr);
				break;
			case 552:
			case 557:
				te = new FileAccessException(lastStr);
				break;
			case 340:
				te = new RequestException(lastStr);
				break;
			case 453:
				te = new InternalDeviceFailureException(lastStr);
				break;
			case 558:
			case Ftp.COMMAND_FAILED:
				te = exceptionFromReason(lastStr);
				break;
			default:
				te = new TrackerException(lastStr);
				break;
			}

		return te;
		}
		
	/**
	 * Sends one command line on the main session and expects Ftp.COMMAND_OK. The busy check and
	 * flag set run under the lock but the reply wait does not, so abort() can take the lock and
	 * cancel a long command such as a 300 s search; finally clears the flag on every path.
	 */
	public void trackerCommand(String cmd, int timeout) 
			throws TrackerException
		{
		int resp;
		synchronized(this)
			{
			readyForCommand();
			cmdInProgress = true;
			}
		try
			{
			resp = ftpClient.command(cmd, timeout);
			if (Ftp.COMMAND_OK != resp)
				throw exceptionFromResponse(ftpClient, resp);
			}
		catch (FtpException e)
			{
			throw convertFtpExc(e);
			}
		finally
			{
			synchronized(this)
				{
				cmdInProgress = false;
				}
			}
		}
		
	/**
	 * Reads the firmware word: low byte is the major number, next byte the minor. 0x0702 gives
	 * major 2, minor 7 and passes; 0x0602 gives minor 6 and fails; 0x0003 gives major 3 and passes
	 * whatever the minor.
	 */
	private boolean validRev()
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[1];
		dataList[0] = new DataTagUnsigned32("firmware_rev.int_output");
		Object objs[] = readOneTimeData(dataList);
		long int32 = ((Long)objs[0]).longValue();
		int major = (int)(int32 & 0x00FF);
		int minor = (int)((int32 & 0xFF00) >> 8);
		return (major > 2) || ((2 == major) && (minor >= 7));
		}
		
	/**
	 * ADM counts as installed when adm_state reads 1 or 2, and as enabled only when installed and
	 * adm_auto_adjust also reads 1.
	 */
	private void setADMInfo()
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[2];
		dataList[0] = new DataTagUnsigned32("adm_state.int_output");
		dataList[1] = new DataTagUnsigned32("adm_auto_adjust.int_output");
		Object objs[] = readOneTimeData(dataList);
		isADMCapable =	(1L == ((Long)objs[0]).longValue())
							|| (2L == ((Long)objs[0]).longValue());
		isADMEnabled = isADMCapable && (1L == ((Long)objs[1]).longValue());
		}

	/**
	 * Level support is assumed exactly when the lev_pos_cal status word reads 0.
	 */
	private void setLevelInfo()
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[1];
		dataList[0] = new DataTagUnsigned16("lev_pos_cal.status");
		Object objs[] = readOneTimeData(dataList);
		isLevelCapable =	(0 == ((Integer)objs[0]).intValue());
		}

	/**
	 * Reads the air and material selector/point pairs of all eight sensors in one transfer, four
	 * objects per sensor, so sensor k starts at j = 4k. A pair that is a manual input, or a
	 * database point not aimed at its own sensor, is reset to no selection and point NULL; the
	 * write happens only if something changed.
	 */
	private void cleanupTempTypes()
			throws TrackerException
		{
		DataTag[] dataList;
		Object[] objList;
		
		dataList = new DataTag[32];
		dataList[0] = new DataTagUnsigned8("air_temp_1.input_selector");
		dataList[1] = new DataTagUnsigned16("air_temp_1.point");
		dataList[2] = new DataTagUnsigned8("mat_temp_1.input_selector");
		dataList[3] = new DataTagUnsigned16("mat_temp_1.point");
		dataList[4] = new DataTagUnsigned8("air_temp_2.input_selector");
		dataList[5] = new DataTagUnsigned16("air_temp_2.point");
		dataList[6] = new DataTagUnsigned8("mat_temp_2.input_selector");
		dataList[7] = new DataTagUnsigned16("mat_temp_2.point");
		dataList[8] = new DataTagUnsigned8("air_temp_3.input_selector");
		dataList[9] = new DataTagUnsigned16("air_temp_3.point");
		dataList[10] = new DataTagUnsigned8("mat_temp_3.input_selector");
		dataList[11] = new DataTagUnsigned16("mat_temp_3.point");
		dataList[12] = new DataTagUnsigned8("air_temp_4.input_selector");
		dataList[13] = new DataTagUnsigned16("air_temp_4.point");
		dataList[14] = new DataTagUnsigned8("mat_temp_4.input_selector");
		dataList[15] = new DataTagUnsigned16("mat_temp_4.point");
		dataList[16] = new DataTagUnsigned8("air_temp_5.input_selector");
		dataList[17] = new DataTagUnsigned16("air_temp_5.point");
		dataList[18] = new DataTagUnsigned8("mat_temp_5.input_selector");
		dataList[19] = new DataTagUnsigned16("mat_temp_5.point");
		dataList[20] = new DataTagUnsigned8("air_temp_6.input_selector");
		dataList[21] = new DataTagUnsigned16("air_temp_6.point");
		dataList[22] = new DataTagUnsigned8("mat_temp_6.input_selector");
		dataList[23] = new DataTagUnsigned16("mat_temp_6.point");
		dataList[24] = new DataTagUnsigned8("air_temp_7.input_selector");
		dataList[25] = new DataTagUnsigned16("air_temp_7.point");
		dataList[26] = new DataTagUnsigned8("mat_temp_7.input_selector");
		dataList[27] = new DataTagUnsigned16("mat_temp_7.point");
		dataList[28] = new DataTagUnsigned8("air_temp_8.input_selector");
		dataList[29] = new DataTagUnsigned16("air_temp_8.point");
		dataList[30] = new DataTagUnsigned8("mat_temp_8.input_selector");
		dataList[31] = new DataTagUnsigned16("mat_temp_8.point");
		objList = readOneTimeData(dataList);

		int j=0;
		boolean changed = false;
		for(int k=0; k<8; k++)
			{
			// Sensor k (0-based) must point at EXT_TEMP_1 + k; for k = 2 that is 30, so a database
			// selection pointing at 31 is cleared.
			if (	((InputSelect.DATABASE_POINT == ((Short)objList[j]).intValue()) && 
				(((Integer)objList[j+1]).intValue() != (k+DatabaseIndex.EXT_TEMP_1)))
				|| (InputSelect.MANUAL_INPUT == ((Short)objList[j]).intValue()) )
				{
				objList[j] = new Short((short)(InputSelect.NO_SELECTION));
				objList[j+1] = new Integer(DatabaseIndex.NULL);
				changed = true;
				}
			if (	((InputSelect.DATABASE_POINT == ((Short)objList[j+2]).intValue()) &&
				(((Integer)objList[j+3]).intValue() != (k+DatabaseIndex.EXT_TEMP_1)))
				|| (InputSelect.MANUAL_INPUT == ((Short)objList[j+2]).intValue()) )
				{
				objList[j+2] = new Short((short)(InputSelect.NO_SELECTION));
				objList[j+3] = new Integer(DatabaseIndex.NULL);
				changed = true;
				}
			j += 4;
			}
		if (changed)
			writeOneTimeData(dataList, objList);
		}

	/**
	 * Same cleanup for the eight temperature alarms with two objects per alarm; unlike the sensor
	 * pass, manual selections are left as they are.
	 */
	private void cleanupAlarms()
			throws TrackerException
		{
		DataTag[] dataList;
		Object[] objList;
		
		dataList = new DataTag[16];
		dataList[0] = new DataTagUnsigned8("temp_alarm_1.input_selector");
		dataList[1] = new DataTagUnsigned16("temp_alarm_1.point");
		dataList[2] = new DataTagUnsigned8("temp_alarm_2.input_selector");
		dataList[3] = new DataTagUnsigned16("temp_alarm_2.point");
		dataList[4] = new DataTagUnsigned8("temp_alarm_3.input_selector");
		dataList[5] = new DataTagUnsigned16("temp_alarm_3.point");
		dataList[6] = new DataTagUnsigned8("temp_alarm_4.input_selector");
		dataList[7] = new DataTagUnsigned16("temp_alarm_4.point");
		dataList[8] = new DataTagUnsigned8("temp_alarm_5.input_selector");
		dataList[9] = new DataTagUnsigned16("temp_alarm_5.point");
		dataList[10] = new DataTagUnsigned8("temp_alarm_6.input_selector");
		dataList[11] = new DataTagUnsigned16("temp_alarm_6.point");
		dataList[12] = new DataTagUnsigned8("temp_alarm_7.input_selector");
		dataList[13] = new DataTagUnsigned16("temp_alarm_7.point");
		dataList[14] = new DataTagUnsigned8("temp_alarm_8.input_selector");
		dataList[15] = new DataTagUnsigned16("temp_alarm_8.point");
		objList = readOneTimeData(dataList);

		int j=0;
		boolean changed = false;
		for(int k=0; k<8; k++)
			{
			if (	((InputSelect.DATABASE_POINT == ((Short)objList[j]).intValue()) &&
				(((Integer)objList[j+1]).intValue() != (k+DatabaseIndex.EXT_TEMP_1))) )
				{
				objList[j] = new Short((short)(InputSelect.NO_SELECTION));
				objList[j+1] = new Integer(DatabaseIndex.NULL);
				changed = true;
				}
			j += 2;
			}
		if (changed)
			writeOneTimeData(dataList, objList);
		}

	/**
	 * True only when both arrays are non-null, equal in length, and each position holds tags with
	 * equal names.
	 */
	private boolean checkTags(DataTag[] dataList, DataTag[] tagList)
		{
		if ((null == dataList) || (null == tagList))
			return false;

		if (dataList.length != tagList.length)
			return false;

		for (int j=0; j<tagList.length; j++)
			{
			if (!(dataList[j].getName()).equals(tagList[j].getName()))
				return false;
			}

		return true;
		}

	/**
	 * Uploads the configuration to pathStr on ftpObj and returns the int[] of type codes for
	 * dataList, typed as Object, so callers cast it back.
	 */
	private Object checkAndSendCFGData(MeasureCfg cfg, DataTag[] dataList, 
									boolean backndFile, boolean factoryBackndFile,
									Ftp ftpObj, String pathStr)
			throws TrackerException
		{
		Object mytags;

		mytags = null;

		sendMeasureCfg(ftpObj, cfg, dataList, pathStr);
		mytags = createTypeList(dataList);
		return mytags;
		}

	/**
	 * Case-insensitive: user maps to standard, admin to admin, factory or supervis to factory; any
	 * other name makes connect fail.
	 */
	private void setAccessLevel(String userName)
			throws TrackerException
		{
		if (userName.equalsIgnoreCase("user"))
			{
			accessLevel = ACCESS_STANDARD;
			return;
			}
		
		if (userName.equalsIgnoreCase("admin"))
			{
			accessLevel = ACCESS_ADMIN;
			return;
			}
			
		if (	userName.equalsIgnoreCase("factory") ||
				userName.equalsIgnoreCase("supervis") )
			{
			accessLevel = ACCESS_FACTORY;
			return;
			}

		throw new ConnectFailedException(Tracker.res.getString("Invalid_User_Name"));
		}
	
	/**
	 * The whole sequence runs under the lock. After login the firmware is checked, then capability
	 * flags, application table and sensor/alarm cleanup, and the login name last. On any failure
	 * the session is disconnected and ftpClient reset to null, so the object stays unconnected; a
	 * ConnectFailedException keeps its message, other tracker errors become a generic one.
	 */
	public void connect(String server, String userName, String passWord)
			throws TrackerException
		{
		TrackerException te = null;

		synchronized(this)
			{
			if (null != ftpClient)
				throw new AlreadyConnectedException();

			//
			// Resolve the server name unless it is already given as a
			// numeric IP address
			//
			if ( (-1 == server.indexOf('.')) || 
				(false == Tracker.isUserParameterValidIPAddress(server)) )
				server = Tracker.checkAndGetIPAddress(server, "Tracker4xxx");
			// Data orientation is set before connecting; the background sessions are set up the
			// same way.
			ftpClient = new Ftp();
			ftpClient.setDataOrientation(true);

			try
				{
				ftpClient.connect(server, userName, passWord);
				}
			catch (FtpException e)
				{
				ftpClient = null;
				throw new ConnectFailedException(e.toString());
				}

			try
				{
				if (!validRev())
					te = new ConnectFailedException(
								Tracker.res.getString("Invalid_Firmware_Revision"));
				else
					{
					//
					// Read the ADM and level capabilities
					//
					setADMInfo();
					setLevelInfo();
					//
					// Reset the application info table
					//
					setAppInfo();
					cleanupTempTypes();
					cleanupAlarms();
					
					//
					// Determine the user's privilege level
					//
					setAccessLevel(userName);
					}
				}
			catch (ConnectFailedException e)
				{
				te = e;
				}
			catch (TrackerException e)
				{
				te = new ConnectFailedException(
							Tracker.res.getString("Could_Not_Obtain_Needed_Info"));
				}

			// Disconnect errors are swallowed so the original failure reaches the caller.
			if (null != te)
				{
				try
					{
					ftpClient.disconnect();
					}
				catch (FtpException e)
					{
					//
					// Ignored in this case
					//
					}
				ftpClient = null;
				throw te;
				}
			}
		}
	
	/**
	 * Returns at once without contacting the tracker.
	 */
	public synchronized void factoryConnect(String server, String account, String password)
			throws TrackerException
		{
		//
		// This is ONLY a stub method. Factory Connection is not supported.
		//
		}
		
	public void initialize()
			throws TrackerException
		{
		initialize(true);
		}
		
	/**
	 * Refuses to start unless readyToInitialize sees the shutter open and the laser locked; the
	 * startup calibration then gets a 180 000 ms reply timeout.
	 */
	public void initialize(boolean warmupAuto)
			throws TrackerException
		{
		boolean readyToInit = readyToInitialize(warmupAuto);
		if(!readyToInit)
		{
			throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
		}
		//
		// Make a 3 minute timeout
		//
		String cmd = "calibrate startup";
		trackerCommand(cmd, (180 * 1000));
		}

	public void initializeSmart()
			throws TrackerException
	{
	initializeSmart(true);
	}
		
	/**
	 * Same sequence as initialize(boolean): readiness check, then "calibrate startup" with a 180 s
	 * timeout.
	 */
	public void initializeSmart(boolean warmupAuto)
			throws TrackerException
	{
	boolean readyToInit = readyToInitialize(warmupAuto);
	if(!readyToInit)
	{
		throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
	}
	//
	// Make a 3 minute timeout
	//
	String cmd = "calibrate startup";
	trackerCommand(cmd, (180 * 1000));
	}
	
	/**
	 * Builds for example "moveto 10.0 20.0 5.0? r c3" for a relative move with ADM on; without ADM
	 * the slope has no '?', and absolute moves use a. A NoTargetException is swallowed, so a move
	 * that ends without a target returns normally.
	 */
	public void move(double hzDeg, double vDeg, double slopeM, boolean relative)
			throws TrackerException
		{
		String cmd;
		cmd = "moveto " + hzDeg + " " + vDeg + " " + slopeM
				+ ((isADMEnabled) ? "? " : " ")
				+ ((relative) ? "r" : "a") + " c3";
		try
			{
			trackerCommand(cmd, (15 * 1000));
			}
		catch (NoTargetException e) 
			{
			}
		}
	
	/**
	 * Same command with c4 and f or b appended for front or back sight, e.g. "moveto 0.0 45.0 2.0
	 * a c4 b" with ADM off.
	 */
	public void move(double hzDeg, double vDeg, double slopeM, 
				boolean bkSght, boolean relative)
			throws TrackerException
		{
		String cmd;
		cmd = "moveto " + hzDeg + " " + vDeg + " " + slopeM
				+ ((isADMEnabled) ? "? " : " ")
				+ ((relative) ? "r" : "a") 
				+ " c4 " + ((bkSght) ? "b" : "f");
		try
			{
			trackerCommand(cmd, (15 * 1000));
			}
		catch (NoTargetException e)
			{
			}
		}
	
	/**
	 * Sends "home" or "home b" with a 120 s reply timeout.
	 */
	public void home(boolean bkSght)
			throws TrackerException
		{
		String cmd = "home";
		if (bkSght)
			cmd = cmd + " b";
		trackerCommand(cmd, (120 * 1000));
		}
	
	public void toggleSightOrientation()
			throws TrackerException
		{
		String cmd = "backsight";
		//
		// 5 minute timeout
		//
		trackerCommand(cmd, (300 * 1000));
		//
		// Re-issue the ADM command after changing the sight orientation
		//
		if (isADMEnabled)
			trackerCommand("sd ?", (15 * 1000));
		}
	
	/**
	 * The zone-and-mode and distance-and-mode search forms always throw
	 * UnsupportedFeatureException.
	 */
	public void search(double hZone, double vZone, int mode) 
			throws TrackerException
		{
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
		}
		
	public void search(double approxDist, int searchMode) 
			throws TrackerException
		{
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
		}
		
	/**
	 * Starts a first-reflection search only when targetLocationValid reports a nonzero status;
	 * otherwise it returns without a command. With ADM on, angles 45 and 10 give "fr 45.0 10.0?".
	 */
	public void search(double hzDeg, double vDeg)
			throws TrackerException
		{
		String cmd = null;
		if (!targetLocationValid())
			{
			cmd = "fr " + hzDeg + " " + vDeg + ((isADMEnabled) ? "?" : "");
			//
			// Wait maximum of 5 minutes for first-reflection search
			//
			trackerCommand(cmd, (300 * 1000));
			}
		}
		
	/**
	 * Distance form, e.g. "fr 3.5 ?" with ADM on or "fr 3.5" without; skipped when the location is
	 * already valid.
	 */
	public void search(double approxDist)
			throws TrackerException
		{
		String cmd = null;
		if (!targetLocationValid())
			{
			cmd = "fr " + approxDist + ((isADMEnabled) ? " ?" : "");
			//
			// Wait maximum of 5 minutes for first-reflection search
			//
			trackerCommand(cmd, (300 * 1000));
			}
		}

	/**
	 * "servo on" or "servo off", with a 6 s reply timeout.
	 */
	public void changeMotorState(boolean state)
			throws TrackerException
		{
		String cmd = "servo " + ((state) ? "on" : "off");
		trackerCommand(cmd, (6 * 1000));
		}
		
	/**
	 * "servo track" or "servo notrack", with a 6 s reply timeout.
	 */
	public void changeTrackingState(boolean state)
			throws TrackerException
		{
		String cmd = "servo " + ((state) ? "track" : "notrack");
		trackerCommand(cmd, (6 * 1000));
		}

	/**
	 * Accepts only InterferometerOnly and InterferometerSetByADM, the latter only when ADM is
	 * installed. Returns early if the mode matches the cached flag; otherwise writes
	 * adm_auto_adjust as 1 or 0, queues a Change with code 3 for a running async reader, and
	 * updates isADMEnabled last, so a failed write leaves the cache as it was.
	 */
	public void changeDistanceMeasureMode(DistanceMode mode)
			throws TrackerException
		{
		boolean enabled; 
		if (mode instanceof InterferometerOnly)
			{
			enabled = false;
			}
		else if (mode instanceof InterferometerSetByADM)
			{
			if (!isADMCapable)
				throw new UnsupportedFeatureException(Tracker.res.getString("ADM_Not_Installed"));
			enabled = true;
			}
		else
			throw new UnsupportedFeatureException(Tracker.res.getString("Mode_Not_Supported"));

		//
		// No action required if the mode is not changed
		//
		if (enabled == isADMEnabled)
			return;
					
		DataTag dataList[] = new DataTag[1];
		Object objs[] = new Object[1];
		
		dataList[0] = new DataTagUnsigned32("adm_auto_adjust.int_output");
		objs[0] = new Long((enabled) ? 1 : 0);
		writeOneTimeData( dataList, objs );
		if (asyncRunning())
			{
			objs = new Object[1];
			objs[0] = new Change(	3, 0.0, 0, 
							((enabled) ? "Interferometer Set By ADM" : "Interferometer Only") , mode);
			// A failure on the internal queue is ignored; the tag is already written.
			try	{ asyncComm.send(objs); } catch (IOException e) { }
			}

		isADMEnabled = enabled;
		}
		
	/**
	 * Maps an SMR diameter in metres through tolerance windows: 0.0380 to 0.0382 writes 0, 0.0126
	 * to 0.0128 writes SMR_1_2, 0.0221 to 0.0223 writes SMR_7_8, anything else SMR_USER. So 0.0127
	 * writes 2 and 0.025 writes 4. The change is also queued as a Change with code 4 for a running
	 * async reader.
	 */
	public void changeTargetType(TargetType type)
			throws TrackerException
		{
		long targetTypeValue;

		if (type instanceof SMRTargetType)
			{
			double diameter = ((SMRTargetType)type).getDiameter();
			if ((diameter >= 0.03800) && (diameter <= 0.03820))
				targetTypeValue = (long)TMRType.TMR_3_2;
			else if ((diameter >= 0.01260) && (diameter <= 0.01280))
				targetTypeValue = (long)TypeOfTarget.SMR_1_2;
			else if ((diameter >= 0.02210) && (diameter <= 0.02230))
				targetTypeValue = (long)TypeOfTarget.SMR_7_8;
			else
				targetTypeValue = (long)TypeOfTarget.SMR_USER;
			}
		else if (type instanceof MirrorTargetType)
			{
			targetTypeValue = (long)TypeOfTarget.MIRROR;
			}
		else
			{
			throw new UnsupportedFeatureException(Tracker.res.getString("Mode_Not_Supported"));
			}

		DataTag dataList[] = new DataTag[1];
		Object objs[] = new Object[1];

		dataList[0] = new DataTagUnsigned32("target.int_output");
		objs[0] = new Long(targetTypeValue);
		writeOneTimeData( dataList, objs );
		if (asyncRunning())
			{
			objs = new Object[1];
			objs[0] = new Change(	4, 0.0, 0, "Target Type", type);
			try	{ asyncComm.send(objs); } catch (IOException e) { }
			}
		}

	/**
	 * Synchronized, but trackerCommand releases the lock while waiting, so this can run during a
	 * command; it aborts only then and ignores Ftp failures.
	 */
	public synchronized void abort()
		{
		try
			{
			if (cmdInProgress)
				ftpClient.abort();
			}
		catch(FtpException ignore)
			{
			}
		}

	/**
	 * clearAppInfo runs first and throws InterfaceBusyException while any application is started,
	 * so the session stays open then. A failed Ftp disconnect leaves ftpClient set.
	 */
	public void disconnect()
			throws TrackerException
		{
		if (!isConnected())
			return;
		try
			{
			clearAppInfo();
			ftpClient.disconnect();
			ftpClient = null;
			}
		catch(FtpException e)
			{
			throw new DisconnectFailedException();
			}
		}

	/**
	 * Fixed at 1000 without asking the tracker.
	 */
	public int sampleRate()
			throws TrackerException
		{
		return 1000;
		}
		
	/**
	 * Writes the start_type line of the configuration file; a trigger other than external or null
	 * throws, and sendMeasureCfg still closes the transfer.
	 */
	private void sendStartTrigger( Ftp ftpClient, MeasureCfg cfg ) 
			throws FtpException, TrackerException
		{
		String cmdStr;
		StartTrigger st = cfg.getStartTrigger();
	
		if (st instanceof ExternalStartTrigger)
			{
			cmdStr = "start_type=digio";
			ftpClient.sendLine(cmdStr);
			}
		else if (st instanceof NullStartTrigger)
			{
			cmdStr = "start_type=nopause";
			ftpClient.sendLine(cmdStr);
			}
		else
			{
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Start_Trigger"));
			}
		}

	/**
	 * Interval and distance triggers add a second line with their parameter: an interval rate of
	 * 100 gives "nth_type=time" then "obsrate=100".
	 */
	private void sendContinueTrigger(Ftp ftpClient, MeasureCfg cfg)
			throws FtpException, TrackerException
		{
		String cmdStr;
		ContinueTrigger ct = cfg.getContinueTrigger();
	
		if (ct instanceof NullContinueTrigger)
			{
			cmdStr = "nth_type=noseq";
			ftpClient.sendLine(cmdStr);
			}
		else if (ct instanceof ExternalContinueTrigger)
			{
			cmdStr = "nth_type=digio";
			ftpClient.sendLine(cmdStr);
			}
		else if (ct instanceof IntervalTrigger)
			{
			cmdStr = "nth_type=time";
			ftpClient.sendLine(cmdStr);
			cmdStr = "obsrate=" + ((IntervalTrigger)ct).getObservationRate();
			ftpClient.sendLine(cmdStr);
			}
		else if (ct instanceof DistanceTrigger)
			{
			cmdStr = "nth_type=distance";
			ftpClient.sendLine(cmdStr);
			cmdStr = "distance=" + ((DistanceTrigger)ct).getDistance();
			ftpClient.sendLine(cmdStr);
			}
		else
			{
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Continue_Trigger"));
			}
		}

	/**
	 * Maps the filter class to one line: filter=none, filter=firstorder or filter=stddev; other
	 * filters throw.
	 */
	private void sendFilter(Ftp ftpClient, MeasureCfg cfg) 
			throws FtpException, TrackerException
		{
		String cmdStr;
		Filter ft = cfg.getFilter();

		if (ft instanceof NullFilter)
			{
			cmdStr = "filter=none";
			ftpClient.sendLine(cmdStr);
			}
		else if (ft instanceof AverageFilter)
			{
			cmdStr = "filter=firstorder";
			ftpClient.sendLine(cmdStr);
			}
		else if (ft instanceof StdDevFilter)
			{
			cmdStr = "filter=stddev";
			ftpClient.sendLine(cmdStr);
			}
		else
			{
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Filter"));
			}
		}

	/**
	 * Parallel array of type codes in tag order; an unknown DataTag subclass throws
	 * UnsupportedFeatureException.
	 */
	private int[] createTypeList(DataTag[] dataList)
			throws TrackerException
		{
		int typeArray[] = new int[dataList.length];
		for(int i=0; i<typeArray.length; i++)
			{
			if (dataList[i] instanceof DataTagUnsigned8)
				typeArray[i] = UNSIGNED8;
			else if (dataList[i] instanceof DataTagUnsigned16)
				typeArray[i] = UNSIGNED16;
			else if (dataList[i] instanceof DataTagUnsigned32)
				typeArray[i] = UNSIGNED32;
			else if (dataList[i] instanceof DataTagDouble)
				typeArray[i] = DOUBLE;
			else
				throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Data_Tag"));
			}
			
		return typeArray;
		}
					
	/**
	 * Each tag value fills one 64-bit slot in the stream: a byte plus 7 skipped, a short plus 6,
	 * an int plus 4, or a whole double. Skipping the pad keeps the next read aligned. The byte is
	 * masked to 0..255, so a received 0xF0 becomes 240 rather than -16.
	 */
	private Object readDataElement(Ftp ftpClient, int type)
			throws FtpException
		{
		Object data = null;
		switch(type)
			{
			case UNSIGNED8:
				short idata8 = (short)(ftpClient.receiveByte());
				idata8 &= 0x00FF;
				data = new Short(idata8);
				//
				// Skip extra pad bytes of a 64 bit value
				//
				ftpClient.receiveSkip(7); 
				break;
			case UNSIGNED16:
				int idata16 = (int)(ftpClient.receiveUnsignedShort());
				data = new Integer(idata16);
				//
				// Skip extra pad bytes of a 64 bit value
				//
				ftpClient.receiveSkip(6); 
				break;
			case UNSIGNED32:
				long idata32 = (long)(ftpClient.receiveUnsignedInt());
				data = new Long(idata32);
				//
				// Skip extra pad bytes of a 64 bit value
				//
				ftpClient.receiveSkip(4); 
				break;
			case DOUBLE:
				double ddata = (double)(ftpClient.receiveDouble());
				data = new Double(ddata);
				break;
			}
		return data;
		}
	
	/**
	 * Mirror of readDataElement, always on the main session: each value is padded to 8 bytes, e.g.
	 * an 8-bit value is its byte, a zero byte, a zero short and a zero int. data must be a Short,
	 * Integer, Long or Double matching the tag type, or the cast throws.
	 */
	private void writeDataElement(Object data, int type)
			throws FtpException
		{
		Object byteData = null;
		byte wrByte;
		switch(type)
			{
			case UNSIGNED8:
				wrByte = (byte)(((Short)data).shortValue() & (short)0x00FF);
				ftpClient.sendByte(wrByte);
				//
				// Write 3 extra pad bytes to align on 32 bit boundary
				//
				wrByte = 0;
				ftpClient.sendByte(wrByte);
				ftpClient.sendUnsignedShort(0);
				//
				// Write extra pad bytes of a 64 bit value
				//
				ftpClient.sendUnsignedInt(0); 
				break;
			case UNSIGNED16:
				ftpClient.sendUnsignedShort(((Integer)data).intValue());
				//
				// Write 2 extra pad bytes to align on 32 bit boundary
				//
				ftpClient.sendUnsignedShort(0);
				//
				// Write extra pad bytes of a 64 bit value
				//
				ftpClient.sendUnsignedInt(0); 
				break;
			case UNSIGNED32:
				ftpClient.sendUnsignedInt(((Long)data).longValue());
				// 
				// Write extra pad bytes of a 64 bit value
				//
				ftpClient.sendUnsignedInt(0); 
				break;
			case DOUBLE:
				ftpClient.sendDouble(((Double)data).doubleValue());
				break;
			}
		}
	
	/**
	 * Uploads the configuration as text lines to pathStr in a fixed order: maxobs=0, nsamps, start
	 * trigger, continue trigger, filter, then one point= line per tag, which sets the order of
	 * values in each record. The transfer is closed in finally with a 10000 limit even after a
	 * failure, and the first error is the one thrown.
	 */
	private void sendMeasureCfg(Ftp ftpClient, MeasureCfg cfg, 
								DataTag[] dataList, String pathStr)
			throws TrackerException
		{
		TrackerException te = null;
		int resp;
		
		try
			{
			resp = ftpClient.sendStart(pathStr);
			if (Ftp.OPENING_DATA_CONNECTION != resp)
				throw exceptionFromResponse(ftpClient, resp);
			}
		catch (FtpException e)
			{
			throw convertFtpExc(e);
			}

		try
			{
			ftpClient.sendLine("maxobs=0");
			ftpClient.sendLine("nsamps=" + cfg.getSamplesPerObservation());
			sendStartTrigger(ftpClient, cfg);
			sendContinueTrigger(ftpClient, cfg);
			sendFilter(ftpClient, cfg);
			String cmdStr;
			for (int i=0; i<dataList.length; i++)
				{
				cmdStr = "point=" + dataList[i].getName();
				ftpClient.sendLine(cmdStr);
				}
			}
		catch (FtpException e)
			{
			te = convertFtpExc(e);
			}
		catch (TrackerException e)
			{
			te = e;
			}
		finally
			{
			try
				{
				resp = ftpClient.sendEnd(10000);
				// 226 is the normal code for success
				if (Ftp.DATA_PORT_CLOSED != resp)
					{
					// keep the first error that occurred
					if(null == te)
						{
						te = exceptionFromResponse(ftpClient, resp);
						}
					}
				}
			catch (FtpException e)
				{
				if(null == te)
					{
					te = convertFtpExc(e);
					}
				}
			}

		if(null != te)
			{
			throw te;
			}
		}

	/**
	 * Reads exactly num records. Each starts with two unsigned ints, whole seconds and
	 * microseconds, combined so 12 and 500000 give 12.5 s, then one slot per type code; a
	 * StdDevFilter adds a second full set that becomes the MeasureStdDev. The filter must be the
	 * one the stream was configured with, or the stream loses alignment.
	 */
	private MeasureData [] readData(	Ftp ftpClient, int num, 
										int [] typeList, Filter filter)
			throws FtpException
		{
		MeasureData mdata[] = new MeasureData[num];
		Object objs[];
		double d1, d2;
		MeasureStdDev sdata;

		for (int k=0; k<num; k++)
			{
			objs = new Object[typeList.length];
			d1 = (double)ftpClient.receiveUnsignedInt();
			d2 = (double)ftpClient.receiveUnsignedInt();
			//
			// Convert to seconds
			//
			d2 /= 1.0E6;
			d1 += d2;
			int i = typeList.length;
			int j;
			for(j=0; j<i; j++)
				objs[j] = readDataElement(ftpClient, typeList[j]);
			if (filter instanceof StdDevFilter)
				{
				Object sdObjs[] = new Object[i];
				for (j=0; j<i; j++)
					sdObjs[j] = readDataElement(ftpClient, typeList[j]);
				sdata = new MeasureStdDev(sdObjs);
				}
			else
				sdata = null;
			mdata[k] = new MeasureData(d1, objs, sdata);
			}

		return mdata;
		}
		
	/**
	 * Decodes the fixed six-tag layout of pointMeasurementTags. Angles arrive in arc-seconds and
	 * are wrapped by 1 296 000 (360 × 3600): 1 000 000 becomes -296 000, that is -82.22° or about
	 * -1.435 rad. Distance is divided by 1e6, so 2 500 000 gives 2.5 m. With std dev, the three
	 * values repeat with their status slots skipped.
	 */
	private MeasurePointData[] readPointData(Ftp ftpClient, int num, 
													Filter filter)
			throws FtpException
		{
		MeasurePointData pdata[] = new MeasurePointData[num];
		MeasurePointStdDev sdata;

		for(int k=0; k<num; k++)
			{
			double timeStamp, azDeg, elDeg, distM;
			int azStat, elStat, distStat, dataStat;

			timeStamp = (double)ftpClient.receiveUnsignedInt();
			double tmp = (double)ftpClient.receiveUnsignedInt();
			//
			// Convert to seconds
			//
			tmp /= 1.0E6;
			timeStamp += tmp;

			tmp = ((Double)readDataElement(ftpClient, DOUBLE)).doubleValue();
			//
			// Wrap arc-seconds into +/-180 degrees, then convert to radians
			//
			tmp = Math.IEEEremainder(tmp, 1.296E06);
			tmp /= 3600.0;
			azDeg = Math.toRadians(tmp);
			azStat = ((Integer)readDataElement(ftpClient, UNSIGNED16)).intValue();

			tmp = ((Double)readDataElement(ftpClient, DOUBLE)).doubleValue();
			//
			// Wrap arc-seconds into +/-180 degrees, then convert to radians
			//
			tmp = Math.IEEEremainder(tmp, 1.296E06);
			tmp /= 3600.0;
			elDeg = Math.toRadians(tmp);
			elStat = ((Integer)readDataElement(ftpClient, UNSIGNED16)).intValue();

			tmp = ((Double)readDataElement(ftpClient, DOUBLE)).doubleValue();
			//
			// Convert to meters
			//
			tmp /= 1.0E6;
			distM = tmp; 
			distStat = ((Integer)readDataElement(ftpClient, UNSIGNED16)).intValue();

			// Error wins over inaccuracy: az 0x0004 with el 0x0002 gives 0x0006 and flag 2; 0x0004
			// alone gives 1; no bits gives 0.
			dataStat = azStat | elStat | distStat;
			int asyncStat;
			if (0 != (dataStat & StatusBits.DATA_ERROR))
				asyncStat = 2;
			else if (0 != (dataStat & StatusBits.DATA_INACCURATE))
				asyncStat = 1;
			else
				asyncStat = 0;
			//
			// Process specific StdDev data if requested
			// Must maintain proper read order on all data read from the Tracker
			//
			if (filter instanceof StdDevFilter)
				{
				double azSDDeg, elSDDeg, distSDM;
				
				tmp = ((Double)readDataElement(ftpClient, DOUBLE)).doubleValue();
				//
				// Wrap arc-seconds into +/-180 degrees, then convert to radians
				//
				tmp = Math.IEEEremainder(tmp, 1.296E06);
				tmp /= 3600.0;
				azSDDeg = Math.toRadians(tmp);

				// Each standard-deviation double is followed by an 8-byte slot for its status,
				// which is skipped here, the distance's too. This keeps the stream aligned with
				// the six-tag layout.
				ftpClient.receiveSkip(8);

				tmp = ((Double)readDataElement(ftpClient, DOUBLE)).doubleValue();
				//
				// Wrap arc-seconds into +/-180 degrees, then convert to radians
				//
				tmp = Math.IEEEremainder(tmp, 1.296E06);
				tmp /= 3600.0;
				elSDDeg = Math.toRadians(tmp);

				ftpClient.receiveSkip(8);

				tmp = ((Double)readDataElement(ftpClient, DOUBLE)).doubleValue();
				//
				// Convert to meters
				//
				tmp /= 1.0E6;
				distSDM = tmp; 

				ftpClient.receiveSkip(8);

				sdata = new MeasurePointStdDev(azSDDeg, elSDDeg, distSDM);
				}
			else
				sdata = null;

			pdata[k] = new MeasurePointData(	timeStamp, azDeg, elDeg, 
												distM, asyncStat, sdata);
			}

		return pdata;
		}

	/**
	 * Configures the foreground run through \data\measure.arg on the main session and opens the
	 * \data\measure.dat stream, which stays open until localStopMeasure. measureInProgress is set
	 * only after both succeed, and from then on readyForCommand refuses other main-session calls.
	 */
	private synchronized void localStartMeasure( MeasureCfg cfg, DataTag[] dataList, 
									boolean generalMeas ) 
			throws TrackerException
		{
		readyForCommand();
		int resp;

		try
			{
			//
			// Returns the type list of the configured tags
			//
			Object tagList = checkAndSendCFGData(cfg, dataList, 
										false, false, 
										ftpClient, "\\data\\measure.arg");
			resp = ftpClient.receiveStart("\\data\\measure.dat");
			if (Ftp.OPENING_DATA_CONNECTION != resp)
				throw exceptionFromResponse(ftpClient, resp);

			if (null != tagList)
				{
				measureTypeList = (int[])tagList;
				measureFilter = cfg.getFilter();
				}

			this.generalMeasureFlag = generalMeas;
			measureInProgress = true;
			}
		catch(FtpException e)
			{
			throw convertFtpExc(e);
			}
		}
			
	/**
	 * Claims the foreground read under the lock. readMeasureData needs a startMeasure stream and
	 * readMeasurePointData a startMeasurePoint stream; a mismatch or no run gives
	 * NoDataAvailableException, and a second concurrent reader gets InterfaceBusyException.
	 */
	private void testAndSetReadData(boolean generalMeas) 
			throws TrackerException
		{
		synchronized(this)
			{
			if(!isConnected())
				{
				throw new NotConnectedException();
				}
			if ((!isMeasuring()) || (generalMeas != generalMeasureFlag))
				throw new NoDataAvailableException();

			if (readInProgress)
				throw new InterfaceBusyException(Tracker.res.getString("Read_In_Progress"));
			readInProgress = true;
			}
		}

	/**
	 * Called in finally after each foreground read, so a failed read does not leave the stream
	 * claimed.
	 */
	private void releaseReadData()
		{
		readInProgress = false;
		}
			
	/**
	 * Aborts the open receive on the main session and clears measureInProgress; a stop for the
	 * other kind, or with nothing running, does nothing. If the abort throws, the flag stays set.
	 */
	private synchronized void localStopMeasure( boolean generalMeas ) 
			throws TrackerException
		{
		if(!isConnected())
			{
			throw new NotConnectedException();
			}
		//
		// Only stop a measurement whose general flag matches
		//
		if( isMeasuring() && (this.generalMeasureFlag == generalMeas) )
			{
			try
				{
				ftpClient.receiveAbort();
				measureInProgress = false;
				}
			catch(FtpException e)
				{
				throw convertFtpExc(e);
				}
			}
		}
			
	/**
	 * General run over caller-chosen tags; read it with readMeasureData and end it with
	 * stopMeasure.
	 */
	public void startMeasure(MeasureCfg cfg, DataTag[] dataList) 
			throws TrackerException
		{
		localStartMeasure( cfg, dataList, true );
		}

	/**
	 * Decodes exactly nMaxDataSets records with the type list and filter saved at start.
	 */
	public MeasureData[] readMeasureData(int nMaxDataSets)
			throws TrackerException
		{
		MeasureData data[];

		testAndSetReadData(true);
		try
			{
			data = readData(ftpClient, nMaxDataSets, 
							measureTypeList, measureFilter);
			}
		catch(FtpException e)
			{
			throw convertFtpExc(e);
			}
		finally
			{
			releaseReadData();
			}
		return data;
		}

	public synchronized void stopMeasure() 
			throws TrackerException
		{
		localStopMeasure( true );
		}

	/**
	 * Point runs always use the six fixed tags; read them with readMeasurePointData.
	 */
	public void startMeasurePoint(MeasureCfg cfg) 
			throws TrackerException
		{
		localStartMeasure( cfg, pointMeasurementTags, false );
		}
			
	/**
	 * Uses the saved filter but not measureTypeList, since readPointData assumes the fixed layout.
	 */
	public MeasurePointData[] readMeasurePointData(int nMaxDataSets)
			throws TrackerException
		{
		MeasurePointData data[];

		testAndSetReadData(false);
		try
			{
			data = readPointData(ftpClient, nMaxDataSets, measureFilter);
			}
		catch(FtpException e)
			{
			throw convertFtpExc(e);
			}
		finally
			{
			releaseReadData();
			}

		return data;
		}

	public synchronized void stopMeasurePoint()
			throws TrackerException
		{
		localStopMeasure( false );
		}
			
	/**
	 * Opens a new session to the main session's remote address, as user with an empty password, so
	 * the stream does not tie up the main session. The main session must still be free, and each
	 * of the ordinary and factory kinds allows one run at a time. The configuration goes to
	 * \data\bkndmeas.arg and the stream is \data\bkndmeas.dat on that session, which is stored
	 * only after both succeed.
	 */
	private synchronized void localStartBkndMeasure( MeasureCfg cfg, 
						DataTag[] dataList, boolean generalMeas, boolean factoryMeas ) 
			throws TrackerException
		{
		readyForCommand();
		if (factoryMeas)
			{
			if (isFactoryBkndMeasuring())
				throw new InterfaceBusyException(
						Tracker.res.getString("Factory_Bkgnd_Measurement_In_Progress"));
			}
		else
			{
			if (isBkndMeasuring())
				throw new InterfaceBusyException(
						Tracker.res.getString("Bkgnd_Measurements_In_Progress"));
			}
			
		int resp;

		try
			{
			//
			// Must do a new Connect() to get another Ftp socket
			//
			Ftp localFtpClient = new Ftp();
			localFtpClient.setDataOrientation(true);
			String ipAddr = ftpClient.getRemoteIPAddress().getHostAddress();
			localFtpClient.connect(ipAddr, "user", "");

			//
			// Returns the type list of the configured tags
			//
			Object tagList = null;
			boolean started = false;
			try
				{
				tagList = checkAndSendCFGData(cfg, dataList, 
										true, factoryMeas, 
										localFtpClient, "\\data\\bkndmeas.arg");
				resp = localFtpClient.receiveStart("\\data\\bkndmeas.dat");
				if (Ftp.OPENING_DATA_CONNECTION != resp)
					throw exceptionFromResponse(localFtpClient, resp);
				started = true;
				}
			finally
				{
				//
				// Close the second session if the measurement did not start
				//
				if (!started)
					{
					try
						{
						localFtpClient.disconnect();
						}
					catch (FtpException ignore)
						{
						}
					}
				}

			if (factoryMeas)
				{
				this.factoryBkndFtpClient = localFtpClient;
				if (null != tagList)
					{
					factoryBkndMeasureTypeList = (int[])tagList;
					factoryBkndMeasureFilter = cfg.getFilter();
					}
				this.factoryBkndGeneralMeasureFlag = generalMeas;
				factoryBkndMeasureInProgress = true;
				}
			else
				{
				this.bkndFtpClient = localFtpClient;
				if (null != tagList)
					{
					bkndMeasureTypeList = (int[])tagList;
					bkndMeasureFilter = cfg.getFilter();
					}
				this.bkndGeneralMeasureFlag = generalMeas;
				bkndMeasureInProgress = true;
				}			
			}
		catch(FtpException e)
			{
			throw convertFtpExc(e);
			}
		}
			
	/**
	 * Builds the same six tags as pointMeasurementTags and starts a point-kind background run of
	 * the kind chosen by factoryMeas.
	 */
	public synchronized void localStartBkndMeasurePoint(MeasureCfg cfg, boolean factoryMeas) 
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[6];
		
		dataList[0] = new DataTagDouble("az_corrected.output");
		dataList[1] = new DataTagUnsigned16("az_corrected.status");
		dataList[2] = new DataTagDouble("el_corrected.output");
		dataList[3] = new DataTagUnsigned16("el_corrected.status");
		dataList[4] = new DataTagDouble("dist_corrected.output");
		dataList[5] = new DataTagUnsigned16("dist_corrected.status");

		localStartBkndMeasure(cfg, dataList, false, factoryMeas);
		}

	/**
	 * Background counterpart of testAndSetReadData, with separate flags for the ordinary and
	 * factory runs, so one reader of each can work at once.
	 */
	private void testAndSetBkndReadData(boolean generalMeas, boolean factoryMeas) 
			throws TrackerException
		{
		synchronized(this)
			{
			if(!isConnected())
				{
				throw new NotConnectedException();
				}
				
			if (factoryMeas)
				{
				if ((!isFactoryBkndMeasuring()) || (generalMeas != factoryBkndGeneralMeasureFlag))
					throw new NoDataAvailableException();

				if (factoryBkndReadInProgress)
					throw new InterfaceBusyException(
						Tracker.res.getString("Factory_Background_Read_In_Progress"));
				factoryBkndReadInProgress = true;
				}
			else
				{
				if ((!isBkndMeasuring()) || (generalMeas != bkndGeneralMeasureFlag))
					throw new NoDataAvailableException();

				if (bkndReadInProgress)
					throw new InterfaceBusyException(Tracker.res.getString("Background_Read_In_Progress"));
				bkndReadInProgress = true;
				}
			}
		}

	private void releaseBkndReadData(boolean factoryMeas)
		{
		synchronized(this)
			{
			if(factoryMeas)
				factoryBkndReadInProgress = false;
			else
				bkndReadInProgress = false;
			}
		}

	/**
	 * General background read for either kind; the lock is not held while reading, so a stop can
	 * abort the session mid-read.
	 */
	public MeasureData[] localReadBkndMeasureData( int nMaxDataSets, boolean factoryMeas )
			throws TrackerException
		{
		MeasureData data[] = null;

		boolean retryOnFail = true;
		// An FTP failure while the measurement goes on is thrown. Once the measurement is stopped
		// the read is retried, and the retry throws NoDataAvailableException. The read flag is
		// released and claimed again around each attempt.
		while (retryOnFail)
			{
			retryOnFail = false;
			testAndSetBkndReadData(true, factoryMeas);
			try
				{
				if (factoryMeas)
					data = readData(factoryBkndFtpClient, nMaxDataSets, 
								factoryBkndMeasureTypeList, factoryBkndMeasureFilter);
				else
					data = readData(bkndFtpClient, nMaxDataSets, 
								bkndMeasureTypeList, bkndMeasureFilter);
				}
			catch(FtpException e)
				{
				// A stop holds the lock until its flag is cleared, so this sees the stop's result
				synchronized(this)
					{
					if (factoryMeas ? isFactoryBkndMeasuring() : isBkndMeasuring())
						throw convertFtpExc(e);
					}
				//
				// Retry the read after the measurement was stopped
				//
				retryOnFail = true;
				}
			finally
				{
				releaseBkndReadData(factoryMeas);
				}
			}
		return data;
		}

	/**
	 * Aborts the receive, disconnects the extra session, drops it and clears the flag, in that
	 * order; holding the lock means a reader that failed during the abort sees the cleared flag. A
	 * failure in abort or disconnect leaves the flag set.
	 */
	private synchronized void localStopBkndMeasure( boolean generalMeas, boolean factoryMeas ) 
			throws TrackerException
		{
		if(!isConnected())
			{
			throw new NotConnectedException();
			}

		//
		// Only stop a measurement whose general flag matches
		//
		if (factoryMeas)
			{
			if (isFactoryBkndMeasuring() && (factoryBkndGeneralMeasureFlag == generalMeas))
				{
				try
					{
					factoryBkndFtpClient.receiveAbort();
					factoryBkndFtpClient.disconnect();
					factoryBkndFtpClient = null;
					factoryBkndMeasureInProgress = false;
					}
				catch(FtpException e)
					{
					throw convertFtpExc(e);
					}
				}
			}
		else
			{
			if (isBkndMeasuring() && (bkndGeneralMeasureFlag == generalMeas))
				{
				try
					{
					bkndFtpClient.receiveAbort();
					bkndFtpClient.disconnect();
					bkndFtpClient = null;
					bkndMeasureInProgress = false;
					}
				catch(FtpException e)
					{
					throw convertFtpExc(e);
					}
				}
			}
		}

	/**
	 * Ordinary background run of caller-chosen tags; the factory methods below differ only in
	 * using the factory fields and session.
	 */
	public synchronized void startBkndMeasure(MeasureCfg cfg, DataTag[] dataList) 
			throws TrackerException
		{
		localStartBkndMeasure( cfg, dataList, true, false );
		}

	public MeasureData[] readBkndMeasureData(int nMaxDataSets)
			throws TrackerException
		{
		return localReadBkndMeasureData( nMaxDataSets, false );
		}
		
	public void stopBkndMeasure()
			throws TrackerException
		{
		localStopBkndMeasure( true, false );
		}

	public synchronized void startBkndMeasurePoint(MeasureCfg cfg) 
			throws TrackerException
		{
		localStartBkndMeasurePoint(cfg, false);
		}
			
	/**
	 * Point read of the ordinary background run; unlike the general read it has no retry after a
	 * stop, so every Ftp failure becomes an exception.
	 */
	public MeasurePointData[] readBkndMeasurePointData(int nMaxDataSets)
			throws TrackerException
		{
		MeasurePointData data[] = null;

		testAndSetBkndReadData(false, false);
		try
			{
			data = readPointData(bkndFtpClient, nMaxDataSets, bkndMeasureFilter);
			}
		catch(FtpException e)
			{
			throw convertFtpExc(e);
			}
		finally
			{
			releaseBkndReadData(false);
			}

		return data;
		}

	public void stopBkndMeasurePoint()
			throws TrackerException
		{
		localStopBkndMeasure(false, false);
		}
			
	public synchronized void startFactoryBkndMeasure(MeasureCfg cfg, DataTag[] dataList) 
			throws TrackerException
		{
		localStartBkndMeasure( cfg, dataList, true, true );
		}

	public MeasureData[] readFactoryBkndMeasureData(int nMaxDataSets)
			throws TrackerException
		{
		return localReadBkndMeasureData( nMaxDataSets, true );
		}
		
	public void stopFactoryBkndMeasure()
			throws TrackerException
		{
		localStopBkndMeasure( true, true );
		}

	public synchronized void startFactoryBkndMeasurePoint(MeasureCfg cfg) 
			throws TrackerException
		{
		localStartBkndMeasurePoint(cfg, true);
		}
			
	public MeasurePointData[] readFactoryBkndMeasurePointData(int nMaxDataSets)
			throws TrackerException
		{
		MeasurePointData data[] = null;

		testAndSetBkndReadData(false, true);
		try
			{
			data = readPointData(factoryBkndFtpClient, nMaxDataSets, factoryBkndMeasureFilter);
			}
		catch(FtpException e)
			{
			throw convertFtpExc(e);
			}
		finally
			{
			releaseBkndReadData(true);
			}

		return data;
		}

	public void stopFactoryBkndMeasurePoint()
			throws TrackerException
		{
		localStopBkndMeasure(false, true);
		}

	/**
	 * First half of a one-time access: uploads the tag names, one per line, to \data\single.arg,
	 * which fixes the order of values in the following \data\singlbin.dat transfer. Closing gets a
	 * 10000 limit, and the first error is kept.
	 */
	private void writeOneTimePoints(DataTag[] dataList)
			throws TrackerException
		{
		TrackerException te = null;
		int resp;
		
		try
			{
			resp = ftpClient.sendStart("\\data\\single.arg");
			if (Ftp.OPENING_DATA_CONNECTION != resp)
				throw exceptionFromResponse(ftpClient, resp);
			}
		catch (FtpException e)
			{
			throw convertFtpExc(e);
			}

		try
			{
			int i;
			String cmdStr;
			for(i=0; i<dataList.length; i++)
				{
				cmdStr = dataList[i].getName();
				ftpClient.sendLine(cmdStr);
				}
			}
		catch(FtpException e)
			{
			te = convertFtpExc(e);
			}
		finally
			{
			try
				{
				resp = ftpClient.sendEnd(10000);
				if (Ftp.DATA_PORT_CLOSED != resp)
					{
					if(null == te)
						{
						te = exceptionFromResponse(ftpClient, resp);
						}
					}
				}
			catch (FtpException e)
				{
				if(null == te)
					{
					te = convertFtpExc(e);
					}
				}
			}

		if(null != te)
			{
			throw te;
			}
		}
	
	/**
	 * Writes values in two transfers on the main session: tag names first, then the binary values
	 * in \data\singlbin.dat, one 8-byte slot per tag. datas needs at least as many entries as
	 * dataList, each boxed as its tag type requires.
	 */
	public synchronized void writeOneTimeData(DataTag[] dataList, Object[] datas)
			throws TrackerException
		{
		TrackerException te = null;
		int resp;

		readyForCommand();

		writeOneTimePoints(dataList);
			
		try
			{
			//
			// The values are transferred in binary form
			//
			resp = ftpClient.sendStart("\\data\\singlbin.dat");
			if (Ftp.OPENING_DATA_CONNECTION != resp)
				throw exceptionFromResponse(ftpClient, resp);
			}
		catch (FtpException e)
			{
			throw convertFtpExc(e);
			}

		int i;
		int[] typeArray = createTypeList(dataList);

		try
			{
			for (i=0; i<typeArray.length; i++)
				{
				writeDataElement(datas[i], typeArray[i]);
				}
			}
		catch(FtpException e)
			{
			te = convertFtpExc(e);
			}
		finally
			{
			try
				{
				resp = ftpClient.sendEnd(10000);
				if (Ftp.DATA_PORT_CLOSED != resp)
					te = exceptionFromResponse(ftpClient, resp);
				}
			catch (FtpException e)
				{
				if(null == te)
					te = convertFtpExc(e);
				}
			}

		if(null != te)
			throw te;
		}

	/**
	 * Uploads the names, then receives one slot per tag from \data\singlbin.dat. The result holds
	 * Short, Integer, Long or Double per tag type, so a single DataTagUnsigned32 yields a
	 * one-element array holding a Long. It passes readyForCommand, so it fails while a foreground
	 * run is active.
	 */
	public synchronized Object[] readOneTimeData(DataTag[] dataList)
			throws TrackerException
		{
		TrackerException te = null;
		int resp;

		readyForCommand();

		writeOneTimePoints(dataList);
		Object[] objList = new Object[dataList.length];
		int i;
		int[] typeArray = createTypeList(dataList);

		try
			{
			resp = ftpClient.receiveStart("\\data\\singlbin.dat");
			if (Ftp.OPENING_DATA_CONNECTION != resp)
				throw exceptionFromResponse(ftpClient, resp);
			}
		catch (FtpException e)
			{
			throw convertFtpExc(e);
			}

		try
			{
			for(i=0; i<typeArray.length; i++)
				{
				objList[i] = readDataElement(ftpClient, typeArray[i]);
				}
			}
		catch(FtpException e)
			{
			te = convertFtpExc(e);
			}
		finally
			{
			try
				{
				resp = ftpClient.receiveEnd();
				if (Ftp.DATA_PORT_CLOSED != resp)
					te = exceptionFromResponse(ftpClient, resp);
				}
			catch (FtpException e)
				{
				if(null == te)
					te = convertFtpExc(e);
				}
			}

		if(null != te)
			throw te;

		return objList;
		}

	/**
	 * True only when target_state reads 2.
	 */
	public boolean targetPresent()
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[1];
		dataList[0] = new DataTagUnsigned32("target_state.int_output");
		Object objs[] = readOneTimeData(dataList);
		return ((2L == ((Long)objs[0]).longValue()));
		}

	/**
	 * True only when the azimuth, elevation and distance status words are all 0; the search
	 * methods use this to skip searching.
	 */
	public boolean targetLocationValid()
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[3];
		dataList[0] = new DataTagUnsigned16("az_corrected.status");
		dataList[1] = new DataTagUnsigned16("el_corrected.status");
		dataList[2] = new DataTagUnsigned16("dist_corrected.status");
		Object objs[] = readOneTimeData(dataList);
		return ((((Integer)objs[0]).intValue() == 0) &&
				(((Integer)objs[1]).intValue() == 0) &&
				(((Integer)objs[2]).intValue() == 0));
		}

	public boolean connected()
			throws TrackerException
		{
		return isConnected();
		}
	
	/**
	 * Compares motor_state with MotorState.ON (1).
	 */
	public boolean motorsOn()
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[1];
		dataList[0] = new DataTagUnsigned32("motor_state.int_output");
		Object objs[] = readOneTimeData(dataList);
		return (MotorState.ON == (((Long)objs[0]).intValue()));
		}
	
	public boolean initialized()
			throws TrackerException
		{
		return initialized(true);
		}
	
	/**
	 * Reads motor_state; any value other than 2 counts as initialized.
	 */
	public boolean initialized(boolean warmupAuto)
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[1];
		dataList[0] = new DataTagUnsigned32("motor_state.int_output");
		Object objs[] = readOneTimeData(dataList);
		//
		// Status = 2 means 'Failure' or that the Tracker is not initialized
		//
		return (2 != (((Long)objs[0]).intValue()));
		}
			
	/**
	 * Tracking when control_mode reads TRACKING_MODE (0).
	 */
	public boolean trackingOn()
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[1];
		dataList[0] = new DataTagUnsigned32("control_mode.int_output");
		Object objs[] = readOneTimeData(dataList);
		return (ControlState.TRACKING_MODE == (((Long)objs[0]).intValue()));
		}

	/**
	 * The capability answers come from flags cached at connect, with no new read.
	 */
	public boolean admCapable()
			throws TrackerException
		{
		if (!isConnected())
			throw new NotConnectedException();

		return isADMCapable;
		}
		
	public boolean admOnlyCapable()
		{
		return false;
		}
		
	public boolean interferometerCapable()
			throws TrackerException
		{
		if (!isConnected())
			throw new NotConnectedException();

		return true;
		}

	public boolean levelCapable()
			throws TrackerException
		{
		if (!isConnected())
			throw new NotConnectedException();

		return isLevelCapable;
		}

	/**
	 * Reports the cached flag, not a fresh read of adm_auto_adjust.
	 */
	public DistanceMode distanceMeasureMode()
			throws TrackerException
		{
		DistanceMode dmode;

		if (!isConnected())
			throw new NotConnectedException();

		if (isADMEnabled)
			dmode = new InterferometerSetByADM();
		else
			dmode = new InterferometerOnly();

		return dmode;
		}

	/**
	 * Inverse of changeTargetType: code 0 gives a 0.0381 m SMR, 1 a mirror, 2 0.0127 m, 3 0.022225
	 * m, and user or unknown codes a zero-diameter SMR.
	 */
	public TargetType targetType()
			throws TrackerException
		{	
		DataTag dataList[] = new DataTag[1];
		dataList[0] = new DataTagUnsigned32("target.int_output");
		Object objs[] = readOneTimeData(dataList);
		TargetType ttype;
		
		switch ((int)((Long)objs[0]).longValue())
			{
			case TypeOfTarget.SMR_3_2:
				ttype = new SMRTargetType(0.0381);
				break;
			case TypeOfTarget.MIRROR:
				ttype = new MirrorTargetType();
				break;
			case TypeOfTarget.SMR_1_2:
				ttype = new SMRTargetType(0.0127);
				break;
			case TypeOfTarget.SMR_7_8:
				ttype = new SMRTargetType(0.022225);
				break;
			case TypeOfTarget.SMR_USER:
				//
				// For the USER-defined case, put in an SMR target and a 
				// zero-diameter number
				//
			default:
				ttype = new SMRTargetType(0.0);
			}

		return ttype;
		}
	
	/**
	 * Backsight when fb_sight_mode reads 1.
	 */
	public boolean backsightOrientation()
			throws TrackerException
		{
		DataTag dataList[] = new DataTag[1];
		dataList[0] = new DataTagUnsigned32("fb_sight_mode.int_output");
		Object objs[] = readOneTimeData(dataList);
		return (FBSightMode.BACKSIGHT == ((Long)objs[0]).intValue());
		}

	private boolean asyncRunning()
		{
		return (null != asyncInput);
		}
			
	/**
	 * Reads the status, alarm and change histories to seed the filters; an empty history leaves
	 * its filter null. Then it listens on a system-chosen port with a backlog of 1 and sends
	 * statconn with the address from ftpClient.getIPAddress() and the port split high and low:
	 * port 50000 ends in 195,80. The tracker gets 2 s to connect and 2 s to reply 228; any other
	 * reply closes the reader and throws.
	 */
	public synchronized void startAsync()
			throws TrackerException
		{
		int[] octets = new int[4];
		
		readyForCommand();

		if (asyncRunning())
			throw new InterfaceBusyException(
							Tracker.res.getString("Async_Already_Running"));

		try
			{
			try
				{
				statusHistoryFilter = statusHistory();
				}
			catch (NoDataAvailableException e)
				{
				statusHistoryFilter = null;
				}
			try
				{
				alarmHistoryFilter = alarmHistory();
				}
			catch (NoDataAvailableException e)
				{
				alarmHistoryFilter = null;
				}
			try
				{
				changeHistoryFilter = changeHistory();
				}
			catch (NoDataAvailableException e)
				{
				changeHistoryFilter = null;
				}

			byte [] ip = (ftpClient.getIPAddress()).getAddress();
			for (int i=0; i<4; i++)
				{
				// Java bytes are signed, so an octet read as -64 is shifted to 192.
				octets[i] = ip[i];
				if (octets[i] < 0) octets[i] += 256;
				}

			//	
			// Create the server socket with a queue of only 1 allowed and
			// let the system assign a port; then send the command
			//
			ServerSocket ss = new ServerSocket(0, 1);
			int port = ss.getLocalPort();
			String cmd = "statconn " +	octets[0] + "," + octets[1] + "," 
						+ octets[2] + "," + octets[3] + "," + (port/256) + "," 
						+ (port%256);
			ftpClient.commandOnly(cmd);
					
			//
			// Wait at most 2 seconds for the tracker to connect
			//
			ss.setSoTimeout(2000);
				
			// An accept timeout is an IOException and surfaces as CommunicationException.
			Socket sc = ss.accept();
			//
			// Do not block in BufferedReader.readLine() for longer than
			// 250 milliseconds
			//
			sc.setSoTimeout(250);
			sc.setReceiveBufferSize(500);
			asyncInput = new BufferedReader(new InputStreamReader(sc.getInputStream()));
			asyncReadInterrupted = false;
			asyncReadInProgress = false;
			
			// Read only after the socket is accepted, so both the connection and the reply must
			// arrive within their 2 s limits.
			int resp = ftpClient.responseOnly(2000);
			//
			// A 556 response carries the reason for the failure
			//
			if (228 != resp)
				{
				try
					{
					asyncInput.close();
					}
				catch (IOException ignore)
					{
					}
				asyncInput = null;
				throw exceptionFromResponse(ftpClient, resp);
				}

			// Created only after success; changeDistanceMeasureMode and changeTargetType put
			// Change messages into it.
			asyncComm = new ThreadComm(3);
			}
		catch (FtpException e)
			{
			throw convertFtpExc(e);
			}
		catch (IOException e)
			{
			throw new CommunicationException(
							Tracker.res.getString("IO_Exception"));
			}
		}

	/**
	 * Closing the reader ends async reporting, and asyncRunning turns false once asyncInput is
	 * null; close errors are ignored. It passes readyForCommand, so it throws while a foreground
	 * run or command is active.
	 */
	public synchronized void stopAsync()
			throws TrackerException
		{
		readyForCommand();

		if( !asyncRunning() )
			return;

		try
			{
			asyncInput.close();
			asyncInput = null;
			}
		catch (IOException ignore) 
			{
			}
		}
	
	/**
	 * Parses "D <hex code> <p1> <p2> <task> <time> <hex status>": the code picks the type through
	 * diagMap, 0 when out of range, and the code and three middle tokens go into the text. A
	 * missing token throws NoSuchElementException, which convertLineToAsync turns into
	 * DataFormatException.
	 */
	private Diagnostic convertToDiag( String msgStr, StringTokenizer st)
		{
		int type;
		st.nextToken();
		int code = Integer.parseInt(st.nextToken(), 16);

		if ( (code >= 0) && (code <  diagMap.length) )
			type = diagMap[code];
		else
			type = 0;

		String addInfo = "Code=" + code + " ";
		addInfo += "Param1=" + st.nextToken() + " ";
		addInfo += "Param2=" + st.nextToken() + " ";
		addInfo += "Task=" + st.nextToken();
		double time = Double.parseDouble(st.nextToken());
		int dataStat = Integer.parseInt(st.nextToken(), 16);

		return new Diagnostic(type, time, dataStat, addInfo);
		}
		
	/**
	 * Only the low byte of the code counts, so hex "0102" is 258, becomes 2 and maps to
	 * changeMap[2] = 1. The third token is decimal: type 1 gives true when it is 1, type 2 true
	 * when it is 0, and type 0 leaves the value null.
	 */
	private Change convertToChange(	String msgStr, StringTokenizer st)
		{
		int type;
		st.nextToken();
		int code = Integer.parseInt(st.nextToken(), 16) & 0x00FF;

		if ( (code >= 0) && (code <  changeMap.length) )
			type = changeMap[code];
		else
			type = 0;
			
		int txCode = Integer.parseInt(st.nextToken());
		Boolean value = null;
		switch (type)
			{
			case 1:
				value = new Boolean(1 == txCode);
				break;
			case 2:
				value = new Boolean(0 == txCode);
				break;
			}

		double time = Double.parseDouble(st.nextToken());
		int dataStat = Integer.parseInt(st.nextToken(), 16);

		return new Change(type, time, dataStat, msgStr, value);
		}
		
	/**
	 * State is true only for the word on, in any case; the low byte of the hex code picks the type
	 * through statusMap, 0 beyond the table.
	 */
	private Status convertToStatus( String msgStr, StringTokenizer st)
		{
		int type;
		st.nextToken();
		int code = Integer.parseInt(st.nextToken(), 16) & 0x00FF;
		String state = st.nextToken();
		double time = Double.parseDouble(st.nextToken());
		int dataStat = Integer.parseInt(st.nextToken(), 16);
			
		boolean boolState = (0 == state.compareToIgnoreCase("on"));

		if ( (code >= 0) && (code < statusMap.length) )
			type = statusMap[code];
		else
			type = 0;

		return new Status(type, boolState, time, dataStat, msgStr);
		}
		
	/**
	 * Alarms keep their decimal number as type; no table is used.
	 */
	private Alarm convertToAlarm( String msgStr, StringTokenizer st)
		{
		boolean boolState;
		int type;

		st.nextToken();
		type = Integer.parseInt(st.nextToken());
		String state = st.nextToken();
		double time = Double.parseDouble(st.nextToken());
		int dataStat = Integer.parseInt(st.nextToken(), 16);

		boolState = (0 == state.compareToIgnoreCase("on"));

		return new Alarm(type, boolState, time, dataStat, msgStr);
		}
	
	/**
	 * Dispatches on the first letter of the first token, D, E, S or A; any other letter, a blank
	 * line or missing tokens give DataFormatException.
	 */
	private AsyncMsg convertLineToAsync(String line)
			throws TrackerException
		{
		AsyncMsg async;
		StringTokenizer st = new StringTokenizer(line);
		
		try
			{
			switch (st.nextToken().charAt(0))
				{
				case 'D':
					async = convertToDiag(line, st);
					break;
				case 'E':
					async = convertToChange(line, st);
					break;
				case 'S':
					async = convertToStatus(line, st);
					break;
				case 'A':
					async = convertToAlarm(line, st);
					break;
				default:
					throw new NoSuchElementException();
				}
			}
		catch(NoSuchElementException e)
			{
			throw new DataFormatException();
			}

		return async;
		}
		
	//
	// Suppresses async status messages that repeat entries of the status
	// history read when async reporting was started (returns null then)
	//
	private Status filterStatus(Status status)
		{
		// With history [code 5 on ID 7, code 9 off ID 3], an incoming code 9 ID 3 hits the last
		// entry, which is off, so it is dropped, and since that entry is last and IDs match,
		// filtering ends. A code 5 ID 7 arriving first passes (entry on, same ID) and filtering
		// goes on. A code absent from history passes and ends filtering.
		boolean filterOut = false;
		if (null != statusHistoryFilter)
			{
			int index;
			// The search runs backwards, so the last entry for a code in the history decides.
			for (index=statusHistoryFilter.length - 1; index>=0; index--)
				{
				if (status.getCode() == statusHistoryFilter[index].getCode())
					break;
				}
			//
			// Drop the message if its code is in the history and that entry
			// is off or has a different ID
			//
			boolean matchingID =	(index >= 0) && 
									(statusHistoryFilter[index].getID() == status.getID());
			filterOut =	(index >= 0) && 
				((!statusHistoryFilter[index].getState()) || (!matchingID));
			//
			// Stop filtering once a code is not in the history or the
			// last history entry has been matched
			//
			if ((index < 0) || ((statusHistoryFilter.length - 1) == index))
				{
				if (	(index < 0) || matchingID )
						statusHistoryFilter = null;
				}
			}
		
		if (filterOut)
			return null;

		return status;
		}

	/**
	 * Same rules as filterStatus, keyed by alarm number instead of status code.
	 */
	private Alarm filterAlarm(Alarm alarm)
		{
		boolean filterOut = false;
		if (null != alarmHistoryFilter)
			{
			int index;
			for (index=(alarmHistoryFilter.length - 1); index>=0; index--)
				{
				if (alarm.getAlarmNumber() == 
						alarmHistoryFilter[index].getAlarmNumber())
					break;
				}
			//
			// Drop the message if its alarm number is in the history and
			// that entry is off or has a different ID
			//
			boolean matchingID =	(index >= 0) && 
									(alarmHistoryFilter[index].getID() == alarm.getID());
			filterOut =	(index >= 0) && 
				((!alarmHistoryFilter[index].getState()) || (!matchingID));
			//
			// Stop filtering once an alarm number is not in the history or
			// the last history entry has been matched
			//
			if ((index < 0) || ((alarmHistoryFilter.length - 1) == index))
				{
				if (	(index < 0) || matchingID )
					alarmHistoryFilter = null;
				}
			}
		
		if (filterOut)
			return null;

		return alarm;
		}

	/**
	 * A change is dropped when any history entry has both its code and its ID; the first change
	 * not found ends filtering for good. Unlike the status filter, entry position and state do not
	 * matter.
	 */
	private Change filterChange(Change change)
		{
		boolean filterOut = false;
		if (null != changeHistoryFilter)
			{
			int index = (changeHistoryFilter.length - 1);
			while (index >= 0)
				{
				//
				// Look for a history entry with the same code and ID
				//
				boolean matchingID = (changeHistoryFilter[index].getID() == change.getID());
				if ( (change.getCode() == changeHistoryFilter[index].getCode()) &&
					 matchingID )
					break;
				index--;
				}
			//
			// Drop the message if it is in the history; otherwise stop
			// filtering
			//
			filterOut = (index >= 0);
			if (index < 0)
				changeHistoryFilter = null;
			}
		
		if (filterOut)
			return null;

		return change;
		}

	/**
	 * Returns one message: queued internal Change messages first, then socket lines, parsed and
	 * passed through the history filters. A filtered line yields null and the loop reads again;
	 * each 250 ms timeout raises InterruptedIOException, which is ignored so the loop keeps
	 * waiting. Any other IOException becomes NoDataAvailableException.
	 */
	public AsyncMsg readAsyncMsg()
			throws TrackerException
		{
		AsyncMsg async = null;
		String line = null;
		BufferedReader input; // stopAsync may null asyncInput while this reads: a closed reader ends the read

		synchronized(this)
			{
			if (!asyncRunning())
				throw new NoDataAvailableException();
			asyncReadInProgress = true;
			input = asyncInput;
			}

		try
			{
			while ( ((null == line) || (null == async)) && (!asyncReadInterrupted) )
				{
				try
					{
					if ( !(asyncComm.isEmpty()) )
						{
						Object[] objs = asyncComm.receive();
						async = (AsyncMsg)objs[0];
						//
						// Prevent looping on trivial case
						//
						line = "";
						}
					else
						{
						line = input.readLine();
						async = convertLineToAsync(line);
						if (async instanceof Status)
							async = filterStatus(((Status)async));
						else if (async instanceof Alarm)
							async = filterAlarm((Alarm)async);
						else if (async instanceof Change)
							async = filterChange((Change)async);
						}
					}
				catch (InterruptedIOException e)
					{
					}
				catch (IOException e)
					{
					throw new NoDataAvailableException();
					}
				}
			}
		finally
			{
			// While asyncReadInterrupted is true the reader waits on this object, giving up the
			// lock until notified.
			synchronized(this)
				{
				asyncReadInProgress = false;
				while (asyncReadInterrupted)
					{
					try
						{
						//
						// Wait for resume after an interrupted read
						//
						wait();
						}
					catch(InterruptedException e)
						{
						}
					}
				}
			}

		return async;
		}

	/**
	 * Downloads a history file over the main session and keeps only lines that parse into exactly
	 * msgType, since getClass is compared. Unparsable lines are skipped, an FtpNoResponseException
	 * ends the loop, and receiveEnd runs in every case. An empty result throws
	 * NoDataAvailableException, which startAsync treats as no filter.
	 */
	private Object[] getHistory(String fileName, Class msgType)
			throws TrackerException
		{
		ArrayList list = null;
		TrackerException te = null;
		String line;

		readyForCommand();
		
		int resp;
		try
			{
			list = new ArrayList();
			resp = ftpClient.receiveStart(fileName);
			if (Ftp.OPENING_DATA_CONNECTION != resp)
				throw exceptionFromResponse(ftpClient, resp);

			try
				{
				for	(;;)
					{
					line = ftpClient.receiveLine();
					if (null == line)
						break;
					try
						{
						AsyncMsg async = convertLineToAsync(line);
						if (msgType == async.getClass())
							list.add(async);
						}
					catch(DataFormatException e)
						{
						}
					}
				}
			catch (FtpNoResponseException e)
				{
				//
				// No more lines
				//
				}
			}
		catch(FtpException e)
			{
			te = convertFtpExc(e);
			}
		finally
			{
			try
				{
				resp = ftpClient.receiveEnd();
				if (Ftp.DATA_PORT_CLOSED != resp)
					te = exceptionFromResponse(ftpClient, resp);
				}
			catch (FtpException e)
				{
				if(null == te)
					te = convertFtpExc(e);
				}
			}

		if(null != te)
			throw te;

		if ((null == list) || (0 == list.size()))
			throw new NoDataAvailableException();

		return list.toArray();
		}
	
	/**
	 * Copies the Object[] into a typed array; the status, alarm and change histories below follow
	 * the same pattern.
	 */
	public Diagnostic[] diagnosticHistory()
			throws TrackerException
		{
		Object[] objs = getHistory("\\message\\diaghst.dat", Diagnostic.class);
		int len = objs.length;
		Diagnostic[] list = new Diagnostic[len];
		for (int k=0; k<len; k++)
			list[k] = (Diagnostic)objs[k];
		return list;
		}

	public Status[] statusHistory()
			throws TrackerException
		{
		Object[] objs = getHistory("\\message\\stathst.dat", Status.class);
		int len = objs.length;
		Status[] list = new Status[len];
		for (int k=0; k<len; k++)
			list[k] = (Status)objs[k];
		return list;
		}

	public Alarm[] alarmHistory()
			throws TrackerException
		{
		Object[] objs = getHistory("\\message\\alarmhst.dat", Alarm.class);
		int len = objs.length;
		Alarm[] list = new Alarm[len];
		for (int k=0; k<len; k++)
			list[k] = (Alarm)objs[k];
		return list;
		}

	private Change[] changeHistory()
			throws TrackerException
		{
		Object[] objs = getHistory("\\message\\eventhst.dat", Change.class);
		int len = objs.length;
		Change[] list = new Change[len];
		for (int k=0; k<len; k++)
			list[k] = (Change)objs[k];
		return list;
		}

	/**
	 * Runs "level run" with a 120 s timeout, then reads the two measured tilts in arc-seconds: 36
	 * arc-seconds is 0.01° or about 1.745e-4 rad. The third value is fixed at 0.0.
	 */
	public LevelData measureLevel()
			throws TrackerException
		{
		LevelData level;
		double levelXDeg, levelYDeg, levelAngle;
		
		if (!isLevelCapable)
			throw new UnsupportedFeatureException(
							Tracker.res.getString("Level_Not_Installed"));
							
		String cmd = "level run";
		trackerCommand(cmd, (2 * 60 * 1000));
		DataTag dataList[] = new DataTag[2];
		dataList[0] = new DataTagDouble("last_meas_level_rx.output");
		dataList[1] = new DataTagDouble("last_meas_level_ry.output");

		Object objList[] = readOneTimeData(dataList);
		//
		// Convert arc-seconds to radians
		//
		levelXDeg = Math.toRadians(((Double)objList[0]).doubleValue() / 3600.0);
		levelYDeg = Math.toRadians(((Double)objList[1]).doubleValue() / 3600.0);
		levelAngle = 0.0;

		level = new LevelData(levelXDeg, levelYDeg, levelAngle);

		return level;
		}

	/**
	 * Averages the enabled material sensors among eight; disabled ones are skipped, while an
	 * enabled one with error or inaccuracy fails the whole call. Enabled readings 20.0 and 22.0
	 * give 21.0 over 2 sensors; none enabled throws.
	 */
	public MaterialTemperatureData measureMaterialTemperature()
			throws TrackerException
		{
		MaterialTemperatureData mtd;
		double avgTemp = 0.0;
		int numTemp = 0;
		
		DataTag dataList[] = new DataTag[16];
		dataList[0] = new DataTagDouble("mat_temp_1.output");
		dataList[1] = new DataTagUnsigned16("mat_temp_1.status");
		dataList[2] = new DataTagDouble("mat_temp_2.output");
		dataList[3] = new DataTagUnsigned16("mat_temp_2.status");
		dataList[4] = new DataTagDouble("mat_temp_3.output");
		dataList[5] = new DataTagUnsigned16("mat_temp_3.status");
		dataList[6] = new DataTagDouble("mat_temp_4.output");
		dataList[7] = new DataTagUnsigned16("mat_temp_4.status");
		dataList[8] = new DataTagDouble("mat_temp_5.output");
		dataList[9] = new DataTagUnsigned16("mat_temp_5.status");
		dataList[10] = new DataTagDouble("mat_temp_6.output");
		dataList[11] = new DataTagUnsigned16("mat_temp_6.status");
		dataList[12] = new DataTagDouble("mat_temp_7.output");
		dataList[13] = new DataTagUnsigned16("mat_temp_7.status");
		dataList[14] = new DataTagDouble("mat_temp_8.output");
		dataList[15] = new DataTagUnsigned16("mat_temp_8.status");
		Object objList[] = readOneTimeData(dataList);
		int val;
		
		// k steps over value/status pairs 0, 2, ..., 14, covering all eight sensors.
		for (int k=0; k<15; k+=2)
			{
			val = ((Integer)objList[k+1]).intValue();
			//
			// Only check STATUS from sensors which are enabled
			//
			if (0 == (val & StatusBits.DATA_DISABLED))
				{
				if (0 != (val & StatusBits.DATA_ERROR))
					throw new InternalDeviceFailureException(
							Tracker.res.getString("Sensor_Error"));
				else if (0 != (val & StatusBits.DATA_INACCURATE))
					throw new InternalDeviceFailureException(
							Tracker.res.getString("Sensor_Inaccurate"));
				avgTemp += ((Double)objList[k]).doubleValue();
				numTemp++;
				}
			}

		if (0 == numTemp)
			throw new InternalDeviceFailureException(
						Tracker.res.getString("No_Sensors_Found"));
			
		mtd = new MaterialTemperatureData(avgTemp/numTemp, numTemp);

		return mtd;
		}

	/**
	 * Stops the application and clears its record; the record must hold a running app.
	 */
	private void localStopApplication(AppRec appRec)
		{
		appRec.app.stop();
		appRec.clear();
		}
			
	/**
	 * Rebuilt at each connect with ten fixed entries; CompIT and ADMComp load the same class and
	 * are told apart by the name passed to its constructor.
	 */
	private void setAppInfo()
			throws TrackerException
		{
		appInfo = new AppRec[10];
		appInfo[0] = new AppRec("TrackerPad",
								"smx.tracker.apps4xxx.trackerpad.TrackerPad");
		appInfo[1] = new AppRec("AsyncMsgDisplay", 
								"smx.tracker.apps4xxx.asyncmsgdisplay.AsyncMsgDisplay");
		appInfo[2] = new AppRec("HealthChecks",
								"smx.tracker.apps4xxx.healthchecks.HealthChecks");
		appInfo[3] = new AppRec("MeasurePad",
								"smx.tracker.apps4xxx.measurepad.MeasurePad");
		appInfo[4] = new AppRec("Diagnostics",
								"smx.tracker.apps4xxx.diagnostics.Diagnostics");
		appInfo[5] = new AppRec("Closure",
								"smx.tracker.apps4xxx.closure.Closure");
		appInfo[6] = new AppRec("CompIT", 
								"smx.tracker.apps4xxx.execompit.ExeCompIT");
		appInfo[7] = new AppRec("ADMComp", 
								"smx.tracker.apps4xxx.execompit.ExeCompIT");
		appInfo[8] = new AppRec("StartupChecks",
								"smx.tracker.apps4xxx.startupchecks.StartupChecks");
		appInfo[9] = new AppRec("OperationalChecks",
								"smx.tracker.apps4xxx.operationalchecks.OperationalChecks");
		}
			
	/**
	 * Refuses with InterfaceBusyException while any application is started, leaving the table in
	 * place; otherwise drops it, so lookups need a new connect.
	 */
	private void clearAppInfo()
			throws TrackerException
		{
		//
		// Test if the object is already cleared
		//
		if (null == appInfo)
			return;
			
		for (int i=0; i<appInfo.length; i++)
			{
			if (appInfo[i].isSet())
				throw new InterfaceBusyException(Tracker.res.getString("Application_Running"));
			}

		appInfo = null;
		}

	/**
	 * Lists names in table order, leaving out ADMComp when ADM is not installed, so the array has
	 * 10 or 9 entries.
	 */
	public synchronized String [] availableApplications()
			throws TrackerException
		{
		String names[];
		if (isADMCapable)
			names = new String[appInfo.length];
		else
			names = new String[appInfo.length - 1];

		int j=0;
		for (int i=0; i<appInfo.length; i++)
			{
			//
			// Skip the ADMComp (ADM compensation) application unless the 
			// tracker is ADM-capable
			//
			if (	(!appInfo[i].appName.equals("ADMComp")) ||
					(isADMCapable) )
				{
				names[j++] = appInfo[i].appName;
				}
			}
		
		return names;
		}

	/**
	 * Exact, case-sensitive match; an unknown name throws ApplicationFailedException.
	 */
	private AppRec findAppInfo(String name)
			throws TrackerException
		{
		AppRec appRec;
		int i;
		for (i=0; i<appInfo.length; i++)
			{
			if (name.equals(appInfo[i].appName))
				{
				break;
				}
			}

		if (appInfo.length == i)
			throw new ApplicationFailedException(
						Tracker.res.getString("Unknown_Application_Name"));
		
		appRec = appInfo[i];
		return appRec;
		}
		
	/**
	 * Creates the app by reflection through a public constructor (String, Tracker, JFrame), or for
	 * CompIT and ADMComp (String, Tracker, JFrame, String name, String address). The address is
	 * the remote IP in dotted form, with signed bytes shifted so -64 prints as 192. The record is
	 * marked running only after construction succeeds, and each reflection failure maps to its own
	 * message.
	 */
	public TrackerApp startApplication(	String name, String userName, 
										Tracker tracker, JFrame logger)
			throws TrackerException
		{
		TrackerApp app = null;

		readyForCommand();
		AppRec appRec = findAppInfo(name);

		if (appRec.isSet())
			throw new ApplicationFailedException(
						Tracker.res.getString("Application_Already_Running"));

		try
			{
			Class[] parmTypes;
			
			if (appRec.appName.equals("CompIT") || appRec.appName.equals("ADMComp"))
				{
				parmTypes = new Class[5];
				parmTypes[0] = String.class;
				parmTypes[1] = Tracker.class;
				parmTypes[2] = JFrame.class;
				parmTypes[3] = String.class;
				parmTypes[4] = String.class;
				Constructor c = 
					Class.forName(appRec.fullyQualifiedName).getConstructor(parmTypes);

				Object[] parms = new Object[5];
				parms[0] = userName;
				parms[1] = tracker;
				parms[2] = logger;
				parms[3] = name;

				byte [] ip = ftpClient.getRemoteIPAddress().getAddress();
				int[] octets = new int[4];
				for (int i=0; i<4; i++)
					{
					octets[i] = ip[i];
					if (octets[i] < 0) octets[i] += 256;
					}
				parms[4] = octets[0] + "." + octets[1] + "." + octets[2] + 
							"." + octets[3];
				app = (TrackerApp)c.newInstance(parms);
				}
			else
				{
				parmTypes = new Class[3];
				parmTypes[0] = String.class;
				parmTypes[1] = Tracker.class;
				parmTypes[2] = JFrame.class;
				Constructor c = 
					Class.forName(appRec.fullyQualifiedName).getConstructor(parmTypes);

				Object[] parms = new Object[3];
				parms[0] = userName;
				parms[1] = tracker;
				parms[2] = logger;
				app = (TrackerApp)c.newInstance(parms);
				}

			appRec.set(app);
			}
		catch (ClassNotFoundException e)
			{
			throw new ApplicationFailedException(Tracker.res.getString("Class_Not_Found"));
			}
		catch (IllegalAccessException e)
			{
			throw new ApplicationFailedException(Tracker.res.getString("Illegal_Access"));
			}
		catch (InstantiationException e)
			{
			throw new ApplicationFailedException(Tracker.res.getString("Instantiation_Failed"));
			}
		catch (NoSuchMethodException e)
			{
			throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Get_Constructor"));
			}
		catch (InvocationTargetException e)
			{
			throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Invoke_Application"));
			}
		catch (FtpException e)
			{
			throw new ApplicationFailedException(
								Tracker.res.getString("Failed_To_Construct"));
			}

		return app;
		}
		
	/**
	 * Passes the parameter string to the app if it is running; otherwise does nothing.
	 */
	public void modifyApplication(String name, String parms)
			throws TrackerException
		{
		synchronized(this)
			{
			AppRec appRec = findAppInfo(name);
			if (appRec.isSet())
				appRec.app.modifyParameters(parms);
			}
		}
		
	public TrackerApp stopApplication(String name)
			throws TrackerException
		{
		return stopApplication(name, true);
		}

	/**
	 * Two passes: count running records, then fill an array of exactly that size; returns null,
	 * not an empty array, when none run or before connect.
	 */
	public synchronized String[] startedApplications()
			throws TrackerException
		{
		if (null == appInfo)
			return null;

		int count = 0;
		String[] names;

		for (int i=0; i<appInfo.length; i++)
			{
			if (appInfo[i].isSet())
				{
				count++;
				}
			}

		if (0 == count)
			return null;

		int j=0;
		names = new String[count];
		for (int i=0; i<appInfo.length; i++)
			{
			if (appInfo[i].isSet())
				{
				names[j++] = appInfo[i].appName;
				}
			}

		return names;
		}
			
	/**
	 * Sends a local file in 1200-byte chunks sized from available() at the start: 3000 bytes go as
	 * two full chunks and one of 600. On a transfer or read failure the upload is aborted and the
	 * error thrown; the file is closed in finally, and only a completed loop reaches sendEnd.
	 */
	public void writeFile(String localFile, String remoteFile)
			throws TrackerException
		{
		int resp;
		FileInputStream fis;
		byte [] bytes;

		readyForCommand();

		try
			{
			fis = new FileInputStream(localFile);
			}
		catch(FileNotFoundException e)
			{
			throw new FileAccessException(e.toString());
			}
		catch(SecurityException e)
			{
			throw new FileAccessException(e.toString());
			}

		try
			{
			resp = ftpClient.sendStart(remoteFile);
			if (Ftp.OPENING_DATA_CONNECTION != resp)
				throw exceptionFromResponse(ftpClient, resp);
			}
		catch (FtpException e)
			{
			throw convertFtpExc(e);
			}

		try
			{
			int avail = fis.available();
			int n = avail / FILE_XFER_BUFFER_SIZE;
			int i;
			if (n > 0)
				{
				bytes = new byte[FILE_XFER_BUFFER_SIZE];
				for (i=0; i<n; i++)
					{
					fis.read(bytes);
					ftpClient.sendBuffer(bytes);
					}
				}
			n = avail % FILE_XFER_BUFFER_SIZE;
			if (n > 0)
				{
				bytes = new byte[n];
				fis.read(bytes);
				ftpClient.sendBuffer(bytes);
				}
			}
		catch(FtpException e)
			{
			try
				{
				ftpClient.sendAbort();
				}
			catch(FtpException f)
				{
				}
			finally
				{
				// The throw sits in finally so it happens whether or not the abort succeeds.
				throw convertFtpExc(e);
				}
			}
		catch(IOException e)
			{
			try
				{
				ftpClient.sendAbort();
				}
			catch(FtpException f)
				{
				}
			finally
				{
				throw new FileAccessException(e.toString());
				}
			}
		finally
			{
			try
				{
				if (null != fis)
					fis.close();
				}
			catch (IOException ignore)
				{
				}
			}

		try
			{
			resp = ftpClient.sendEnd();
			if (Ftp.DATA_PORT_CLOSED != resp)
				{
				throw exceptionFromResponse(ftpClient, resp);
				}
			}
		catch (FtpException e)
			{
			throw convertFtpExc(e);
			}
		}
		
	/**
	 * Receives remoteFile into localFile, truncating it first, until receiveBuffer returns 0 or
	 * less. The file is closed and receiveEnd called in finally on every path.
	 */
	public void readFile(String localFile, String remoteFile)
			throws TrackerException
		{
		TrackerException te = null;
		int resp;
		FileOutputStream fos;
		byte[] bytes = new byte[FILE_XFER_BUFFER_SIZE];

		readyForCommand();

		try
			{
			fos = new FileOutputStream(localFile, false);
			}
		catch(FileNotFoundException e)
			{
			throw new FileAccessException(e.toString());
			}
		catch(SecurityException e)
			{
			throw new FileAccessException(e.toString());
			}

		try
			{
			resp = ftpClient.receiveStart(remoteFile);
			if (Ftp.OPENING_DATA_CONNECTION != resp)
				throw exceptionFromResponse(ftpClient, resp);

			int numRead;
			do
				{
				numRead = ftpClient.receiveBuffer(bytes);
				if (numRead > 0)
					fos.write(bytes, 0, numRead);
				} while (numRead > 0);
			}
		catch(FtpException e)
			{
			te = convertFtpExc(e);
			}
		catch(IOException e)
			{
			te = new FileAccessException(e.toString());
			}
		finally
			{
			try
				{
				if (null != fos)
					fos.close();
				}
			catch(IOException ignore)
				{
				}

			try
				{
				resp = ftpClient.receiveEnd();
				if (Ftp.DATA_PORT_CLOSED != resp)
					te = exceptionFromResponse(ftpClient, resp);
				}
			catch (FtpException e)
				{
				if(null == te)
					te = convertFtpExc(e);
				}
			}

		if(null != te)
			throw te;
		}

	/**
	 * Fills five values in the tag order of changeAlarmCfg: selector, alarm type, point, setpoint,
	 * tolerance. Real alarms point at their own sensor, so alarm 3 uses 28 + 3 - 1 = 30; high and
	 * low alarms write tolerance 5.0, and a null alarm writes no selection with setpoint 20.0 and
	 * tolerance 5.0.
	 */
	private void fillAlarmData(int alarmNumber, AlarmType alarm, Object[] objList)
			throws TrackerException
		{
		if (alarm instanceof DeviationAlarm)
			{
			objList[0] = new Short((short)(InputSelect.DATABASE_POINT));
			objList[1] = new Short((short)(AlarmSelect.DEVIATION));
			objList[2] = new Integer(alarmNumber + DatabaseIndex.EXT_TEMP_1 - 1);
			objList[3] = new Double(((DeviationAlarm)alarm).getSetPoint());
			objList[4] = new Double(((DeviationAlarm)alarm).getDeviation());
			}
		else if (alarm instanceof NullAlarm)
			{
			objList[0] = new Short((short)(InputSelect.NO_SELECTION));
			objList[1] = new Short((short)(AlarmSelect.NONE));
			objList[2] = new Integer(DatabaseIndex.NULL);
			objList[3] = new Double(20.);
			objList[4] = new Double(5.);
			}
		else if (alarm instanceof HighAlarm)
			{
			objList[0] = new Short((short)(InputSelect.DATABASE_POINT));
			objList[1] = new Short((short)(AlarmSelect.HIGH));
			objList[2] = new Integer(alarmNumber + DatabaseIndex.EXT_TEMP_1 - 1);
			objList[3] = new Double(((HighAlarm)alarm).getSetPoint());
			objList[4] = new Double(5.);
			}
		else if (alarm instanceof LowAlarm)
			{
			objList[0] = new Short((short)(InputSelect.DATABASE_POINT));
			objList[1] = new Short((short)(AlarmSelect.LOW));
			objList[2] = new Integer(alarmNumber + DatabaseIndex.EXT_TEMP_1 - 1);
			objList[3] = new Double(((LowAlarm)alarm).getSetPoint());
			objList[4] = new Double(5.);
			}
		else
			{
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Type"));
			}
		}

	/**
	 * Accepts alarm numbers 1 to 8 and writes all five tags of temp_alarm_<n> in one transfer.
	 */
	public void changeAlarmCfg(int alarmNumber, AlarmType alarm) 
			throws TrackerException
		{
		if ((alarmNumber < 1) || (alarmNumber > 8))
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Number"));

		String basePoint = "temp_alarm_" + alarmNumber;

		DataTag[] dataList;
		Object[] objList;
		dataList = new DataTag[5];
		objList = new Object[5];

		dataList[0] = new DataTagUnsigned8(basePoint + ".input_selector");
		dataList[1] = new DataTagUnsigned8(basePoint + ".alarm_type");
		dataList[2] = new DataTagUnsigned16(basePoint + ".point");
		dataList[3] = new DataTagDouble(basePoint + ".setpoint");
		dataList[4] = new DataTagDouble(basePoint + ".tolerance");
		fillAlarmData(alarmNumber, alarm, objList);
		writeOneTimeData(dataList, objList);
		}

	/**
	 * An alarm of type none, not a database point, or pointing at another sensor reads back as
	 * NullAlarm, so alarm 2 must point at 29 to be reported.
	 */
	private AlarmType getAlarmType(int alarmNumber, Object[] objList)
			throws TrackerException
		{
		AlarmType alarmType;

		if ( 	(AlarmSelect.NONE == ((Short)objList[1]).shortValue()) ||
				(InputSelect.DATABASE_POINT != ((Short)objList[0]).shortValue()) ||
				((DatabaseIndex.EXT_TEMP_1 + alarmNumber -1) != 
					((Integer)objList[2]).intValue()) )
			alarmType = new NullAlarm();
		else switch ((Short)objList[1])
			{
			case AlarmSelect.HIGH:
				alarmType = new HighAlarm((Double)objList[3]);
				break;
			case AlarmSelect.LOW:
				alarmType = new LowAlarm((Double)objList[3]);
				break;
			case AlarmSelect.DEVIATION:
				alarmType = new DeviationAlarm((Double)objList[3], 
												(Double)objList[4]);
				break;
			case AlarmSelect.NONE:
			default:
				alarmType = new NullAlarm();
				break;
			}

		return alarmType;
		}

	/**
	 * Reads the same five tags that changeAlarmCfg writes.
	 */
	public AlarmType alarmCfg(int alarmNumber) 
			throws TrackerException
		{
		if ((alarmNumber < 1) || (alarmNumber > 8))
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Alarm_Number"));

		String basePoint = "temp_alarm_" + alarmNumber;

		DataTag[] dataList;
		Object[] objList;
		dataList = new DataTag[5];
		objList = new Object[5];

		dataList[0] = new DataTagUnsigned8(basePoint + ".input_selector");
		dataList[1] = new DataTagUnsigned8(basePoint + ".alarm_type");
		dataList[2] = new DataTagUnsigned16(basePoint + ".point");
		dataList[3] = new DataTagDouble(basePoint + ".setpoint");
		dataList[4] = new DataTagDouble(basePoint + ".tolerance");
		objList = readOneTimeData(dataList);

		return getAlarmType(alarmNumber, objList);
		}

	/**
	 * Fixed count matching the 1 to 8 range the sensor methods check.
	 */
	public int numExternalTempSensors()
			throws TrackerException
		{
		return 8;
		}

	/**
	 * Air wins when both selections point at this sensor; sensor 4 must point at 31 to count.
	 */
	public ExtTempType externalTempType(int sensorNumber) 
			throws TrackerException
		{
		if ((sensorNumber < 1) || (sensorNumber > 8))
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));

		String basePoint = "temp_" + sensorNumber;

		DataTag[] dataList;
		Object[] objList;
		dataList = new DataTag[4];

		dataList[0] = new DataTagUnsigned8("air_" + basePoint + ".input_selector");
		dataList[1] = new DataTagUnsigned16("air_" + basePoint + ".point");
		dataList[2] = new DataTagUnsigned8("mat_" + basePoint + ".input_selector");
		dataList[3] = new DataTagUnsigned16("mat_" + basePoint + ".point");
		objList = readOneTimeData(dataList);

		ExtTempType extTempType;

		//
		// Check air temperature first: default to NULL
		//
		if (	(InputSelect.DATABASE_POINT == ((Short)objList[0]).shortValue()) &&
				((DatabaseIndex.EXT_TEMP_1 + sensorNumber - 1) == 
					((Integer)objList[1]).intValue()) )
			extTempType = new AirExtTemp();
		else if ( 	(InputSelect.DATABASE_POINT == ((Short)objList[2]).shortValue()) &&
					((DatabaseIndex.EXT_TEMP_1 + sensorNumber - 1) == 
						((Integer)objList[3]).intValue()) )
			extTempType = new MaterialExtTemp();
		else
			extTempType = new NullExtTemp();

		return extTempType;
		}

	/**
	 * Writes both pairs: the chosen one points at the sensor's index and the other is cleared, so
	 * any other type clears both.
	 */
	public void changeExternalTempType(int sensorNumber, ExtTempType sensorType) 
			throws TrackerException
		{
		if ((sensorNumber < 1) || (sensorNumber > 8))
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));

		String basePoint = "temp_" + sensorNumber;

		DataTag[] dataList;
		Object[] objList;
		dataList = new DataTag[4];
		dataList[0] = new DataTagUnsigned8("air_" + basePoint + ".input_selector");
		dataList[1] = new DataTagUnsigned16("air_" + basePoint + ".point");
		dataList[2] = new DataTagUnsigned8("mat_" + basePoint + ".input_selector");
		dataList[3] = new DataTagUnsigned16("mat_" + basePoint + ".point");
		objList = new Object[4];
		
		if (sensorType instanceof AirExtTemp)
			{
			objList[0] = new Short((short)(InputSelect.DATABASE_POINT));
			objList[1] = new Integer(DatabaseIndex.EXT_TEMP_1 + sensorNumber - 1);
			}
		else
			{
			objList[0] = new Short((short)(InputSelect.NO_SELECTION));
			objList[1] = new Integer(DatabaseIndex.NULL);
			}

		if (sensorType instanceof MaterialExtTemp)
			{
			objList[2] = new Short((short)(InputSelect.DATABASE_POINT));
			objList[3] = new Integer(DatabaseIndex.EXT_TEMP_1 + sensorNumber - 1);
			}
		else
			{
			objList[2] = new Short((short)(InputSelect.NO_SELECTION));
			objList[3] = new Integer(DatabaseIndex.NULL);
			}

		writeOneTimeData(dataList, objList);
		}

	public boolean externalTempTypeChangeable()
			throws TrackerException
		{
		if (!isConnected())
			throw new NotConnectedException();

		return true;
		}

	/**
	 * Needs the air or material selector of this sensor set to database point; the point index is
	 * not compared. Error is tested before inaccuracy, and the value is returned only when neither
	 * bit is set.
	 */
	public double measureExternalTempSensor(int sensorNumber) 
			throws TrackerException
		{
		if ((sensorNumber < 1) || (sensorNumber > 8))
			throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));

		DataTag[] dataList;
		Object[] objList;
		dataList = new DataTag[4];

		dataList[0] = new DataTagDouble("temp_input_" + sensorNumber + ".output");
		dataList[1] = new DataTagUnsigned16("temp_input_" + sensorNumber + ".status");
		dataList[2] = new DataTagUnsigned8("air_temp_" + sensorNumber + ".input_selector");
		dataList[3] = new DataTagUnsigned8("mat_temp_" + sensorNumber + ".input_selector");
		objList = readOneTimeData(dataList);

		//
		// Check whether sensor is not NULL
		//
		boolean s1 = (InputSelect.DATABASE_POINT == ((Short)objList[2]).intValue());
		boolean s2 = (InputSelect.DATABASE_POINT == ((Short)objList[3]).intValue()); 
		if ( s1 || s2 )
			{
			int val = ((Integer)objList[1]).intValue();
			if (0 != (val & StatusBits.DATA_ERROR))
				throw new InternalDeviceFailureException(
						Tracker.res.getString("Sensor_Error"));
			if (0 != (val & StatusBits.DATA_INACCURATE))
				throw new InternalDeviceFailureException(
						Tracker.res.getString("Sensor_Inaccurate"));
			}
		else
			throw new InternalDeviceFailureException(
						Tracker.res.getString("Sensor_Not_Configured"));

		return ((Double)objList[0]).doubleValue();
		}

	/**
	 * Levels are ordered, so an admin login passes the standard and admin checks but not factory.
	 */
	public boolean standardPrivilege()
			throws TrackerException
		{
		if (!isConnected())
			throw new NotConnectedException();
			
		return (accessLevel >= ACCESS_STANDARD);
		}
		
	public boolean adminPrivilege()
			throws TrackerException
		{
		if (!isConnected())
			throw new NotConnectedException();
			
		return (accessLevel >= ACCESS_ADMIN);
		}
		
	public boolean factoryPrivilege()
			throws TrackerException
		{
		if (!isConnected())
			throw new NotConnectedException();
			
		return (accessLevel >= ACCESS_FACTORY);
		}
		

	//
	// Abort routines which do not check the connection
	//
	public void readFileAbort()
		{
		try
			{
			ftpClient.sendAbort();
			}
		catch(FtpException e)
			{
			//
			// Do nothing
			//
			}
		}

	/**
	 * Same call as readFileAbort: sendAbort on the main session with failures swallowed.
	 */
	public void writeFileAbort()
		{
		try
			{
			ftpClient.sendAbort();
			}
		catch(FtpException e)
			{
			//
			// Do nothing
			//
			}
		}

	public boolean admScanCapable()
			throws TrackerException
		{
		return false;
		}

	/**
	 * The same five targets targetType can return, in code order 0 to 4.
	 */
	public TargetType[] availableTargetType()
			throws TrackerException
		{
		//
		// This list is used to populate available target types.
		//
		TargetType ttypes[] = new TargetType[5];
		//
		// For the USER-defined case, put in an SMR target and a zero-diameter
		// number.
		//
		ttypes[0] = new SMRTargetType(0.0381);
		ttypes[1] = new MirrorTargetType();
		ttypes[2] = new SMRTargetType(0.0127);
		ttypes[3] = new SMRTargetType(0.022225);
		ttypes[4] = new SMRTargetType(0.0);
		
		return ttypes;
		}

	/**
	 * ORs the three status words and accepts only the manual bit. Checks run error, disabled,
	 * inaccurate, then a catch-all: 0x0014 has no error bit but the disabled bit, so it throws
	 * Sensor_Disabled; 0x0020 alone reaches Sensor_Unknown_Error; 0x0008 passes.
	 */
	public WeatherInformation getWeatherInfo()
			throws TrackerException
		{
		int status = 0;
		DataTag dataList[] = new DataTag[6];

		dataList[0] = new DataTagDouble("ambient_temp.output");
		dataList[1] = new DataTagUnsigned16("ambient_temp.status");
		dataList[2] = new DataTagDouble("air_pressure.output");
		dataList[3] = new DataTagUnsigned16("air_pressure.status");
		dataList[4] = new DataTagDouble("humidity.output");
		dataList[5] = new DataTagUnsigned16("humidity.status");
		Object objs[] = readOneTimeData(dataList);

		double temperature = ((Double)objs[0]).doubleValue();
		double pressure = ((Double)objs[2]).doubleValue();
		double humidity = ((Double)objs[4]).doubleValue();
		status = (((Integer)objs[1]).intValue()) | (((Integer)objs[3]).intValue()) 
			| (((Integer)objs[5]).intValue());

		// Any status bit other than manual input means a sensor problem
		if((status & ~StatusBits.DATA_MANUAL) != 0)
			{
			if((status & StatusBits.DATA_ERROR) != 0)
				throw new InternalDeviceFailureException(
						Tracker.res.getString("Sensor_Error"));
			if ((status & StatusBits.DATA_DISABLED) != 0)
				throw new InternalDeviceFailureException(
						Tracker.res.getString("Sensor_Disabled"));
			if ((status & StatusBits.DATA_INACCURATE) != 0)
				throw new InternalDeviceFailureException(
						Tracker.res.getString("Sensor_Inaccurate"));
			throw new InternalDeviceFailureException(
					Tracker.res.getString("Sensor_Unknown_Error"));
			}
		else
			{
			return new WeatherInformation(temperature, pressure, humidity);
			}
		}

	/**
	 * Both return the fixed text "4xxx" without reading the tracker.
	 */
	public String getSerialNumber()
			throws TrackerException
		{
		return (new String("4xxx")); 
		}

	public String getIPAddress()
			throws TrackerException
		{
		return (new String("4xxx")); 
		}

	/**
	 * Ready only with shutter_state OPEN (1) and laser LOCKED (2), read together in one transfer.
	 */
	public boolean readyToInitialize(boolean warmupAuto)
			throws TrackerException
		{
		DataTag[] dataList = new DataTag[2];
		dataList[0] = new DataTagUnsigned32("shutter_state.int_output");
		dataList[1] = new DataTagUnsigned32("laser.int_output");
		Object[] objs = readOneTimeData(dataList);

		long shutterState = ((Long)objs[0]).longValue();
		long laserState = ((Long)objs[1]).longValue();
		return ((shutterState == ShutterState.OPEN) && (laserState == LaserState.LOCKED));
		}

	/**
	 * Returns without contacting the tracker.
	 */
	public void factoryDisconnect()
			throws TrackerException
		{
		//
		// This is ONLY a stub method. Factory Connection is not supported.
		//
		}

	/**
	 * Clears the record under the lock but calls stop() after releasing it, so a slow stop does
	 * not hold up other calls; returns null if the app was not running. doIsConnected false skips
	 * the connection check.
	 */
	public TrackerApp stopApplication(	String name, boolean doIsConnected ) 
			throws TrackerException
		{
		TrackerApp theOne;

		if (doIsConnected && !isConnected())
			throw new NotConnectedException();
			
		synchronized(this)
			{
			AppRec appRec = findAppInfo(name);
			if (appRec.isSet())
				{
				theOne = appRec.app;
				appRec.clear();
				}
			else
				return null;
			}

		theOne.stop();
		return theOne;
		}

	/**
	 * Fixed value 4 for any name.
	 */
	public int applicationExitCode(String appName)
			throws TrackerException
		{
		return 4;
		}
				

	/**
	 * From here on, methods answer with fixed values or throw UnsupportedFeatureException without
	 * contacting the tracker.
	 */
	public void releaseLock()
			throws TrackerException
		{
		throw new UnsupportedFeatureException(	
			Tracker.res.getString("Method_Not_Supported_4xxx_Trackers"));
		}
	
	/**
	 * All three slew calls throw.
	 */
	public void startSlew(double azDeg, double elDeg, double distanceM) 
			throws TrackerException
		{
		throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
		}
	
	public void startSlew(double azDegPerSec, double elDegPerSec) 
			throws TrackerException
		{
		throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
		}

	public void stopSlew()
			throws TrackerException
		{
		throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
		}

	/**
	 * Result reporting and adaptive filtering report false.
	 */
	public boolean isResultReportingCapable() throws TrackerException
		{
		return false;
		}

	public boolean isAdaptiveFilterCapable() throws TrackerException
		{
		return false;
		}
		
	public ApplicationResults applicationResults(String appName)
			throws TrackerException
		{
		throw new UnsupportedFeatureException(
				Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
		}
	
	public boolean is_1_5_WindowedSMRTargetCapable()
			throws TrackerException
		{
		return false;
		}
	
	public boolean is_7_8_WindowedSMRTargetCapable()
			throws TrackerException
		{
		return false;
		}
		
	public MPEResultsData checkADMAgainstIFM(SimplePointPairData pointPairData)
			throws TrackerException
		{
		throw new UnsupportedFeatureException(		
				Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
		}

	public MPEResultsData checkAngularAccuracyError(SimplePointPairData pointPairData)
			throws TrackerException
		{
		throw new UnsupportedFeatureException(		
				Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
		}
	
	public boolean isSelfCompensationNoUICapable()
			throws TrackerException
		{
		return false;
		}

	//
	// Weather sensor source selection is not supported on these trackers
	//
	public void changeAirTemperatureToHardware() throws TrackerException
	{
		throw new UnsupportedFeatureException(		
			Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}

	public void changeAirPressureToHardware() throws TrackerException
	{
		throw new UnsupportedFeatureException(		
		Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}
		
	public void changeHumidityToHardware() throws TrackerException
	{
		throw new UnsupportedFeatureException(		
		Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}

	public void changeAirTemperatureToManual(double temperature) throws TrackerException
	{
		throw new UnsupportedFeatureException(		
		Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}

	public void changeAirPressureToManual(double airPressure) throws TrackerException
	{
		throw new UnsupportedFeatureException(		
		Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}

	public void changeHumidityToManual(double humidity) throws TrackerException
	{
		throw new UnsupportedFeatureException(		
		Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}

	public void changeLedState(int led_id, int color) throws TrackerException
	{
		throw new UnsupportedFeatureException(		
		Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}

	public VideoData[] readVideoData() throws TrackerException
	{
		throw new UnsupportedFeatureException(		
		Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}

	public void startVideo(VideoCfg config) throws TrackerException
	{
		throw new UnsupportedFeatureException(		
		Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}

	public void stopVideo() throws TrackerException
	{
		throw new UnsupportedFeatureException(		
		Tracker.res.getString("Feature_Not_Supported_4xxx_Trackers"));
	}

	/**
	 * Gesture, camera and video features throw or report false.
	 */
	public void changeGestureState(boolean on) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
		}

	public boolean gestureRecognitionOn() throws TrackerException {
		return false;
	}

	public boolean wirelessCapable() throws TrackerException {
		return false;	
	}

	public boolean videoCapable() throws TrackerException {
		return false; 
	}

	public boolean gesturesCapable() throws TrackerException {
		return false; 
	}

	public void searchUsingCamera() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean isQuickCompensationNoUICapable() throws TrackerException {
		return false;
	}

	public boolean isAACNoUICapable() throws TrackerException {
		return false;
	}

	public int smartWarmupWaitState() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));	
	}

	/**
	 * This home overload throws, unlike home(boolean).
	 */
	public boolean home(boolean backsight, boolean waitForCompletion) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));	
	}


	public int applicationPercentComplete(String theStr) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));	
	}

	public void resetCameras() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));	
		}

	public void comboSearch(double tx, double ty, double r, double s, double t, boolean b) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));	
	}

	public void comboSearchInternal(double tx, double ty, double theta) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}
	
	public boolean didAACPassSinceInitialization() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}
	
	public boolean isNoUICompCalCapable() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}
	
	public int batteryChargeRemaining(int batteryNumber) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}
	
	/**
	 * This factoryDisconnect overload throws, while factoryDisconnect() returns quietly.
	 */
	public void factoryDisconnect(String server) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public int batteryState(int batteryNumber) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}
	
	public void changePowerButtonState(boolean on) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean powerButtonState() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void reboot() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean isFollowMeCapable() throws TrackerException {
		return false;
	}

	public void changeFollowMeState(boolean on) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean isFollowMeOn() throws TrackerException {
		return false;
	}

	public double getFollowMeSearchRadius() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void changeFollowMeSearchRadius(double newRadiusMetersAtTarget) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean sixDofCapable() throws TrackerException {
		return false;
	}

	/**
	 * Every probe call throws except probeAdapterConnected, which reports false.
	 */
	public Probe[] availableProbes() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void addProbe(Probe p) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void removeProbe(Probe p) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void modifyProbe(Probe p) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void changeProbe(Probe p, boolean updateNow) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public Probe probe() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public String probeAdapter() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean probeAdapterConnected() throws TrackerException {
		return false;
	}
	
	public ProbeCompensationData calcProbeCompensationParameters(double x[], double y[], double z[], double p[], double r[], double h[]) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public ProbeCalibrationData calibrateProbeTip(double x[], double y[], double z[], double p[], double r[], double h[]) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public ProbeCalibrationData calibrateISOProbeTip(double x[], double y[], double z[]) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void updateProbeCompensationParameters(Probe probe, ProbeCompensationData probeCompensationData) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void updateProbeCompensationParameters(Probe probe, double cx, double cy, double cz) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean sixDofEnabled() throws TrackerException {
		return false;
	}

	public void changeSixDofEnableState(boolean enabled) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public int probeBatteryChargeRemaining() throws TrackerException  {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void removeAllProbes() throws TrackerException  {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void removeAllFactoryProbes() throws TrackerException  {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public double getDelayFromPassiveToActiveFollowMe() throws TrackerException  {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public void setDelayFromPassiveToActiveFollowMe(double delayInSec) throws TrackerException  {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public int probeBatteryState() throws TrackerException  {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean probeBatteryStateChangeEventSupported() throws TrackerException  {
		return false;
	}

	public boolean wirelessStateChangeSupported() throws TrackerException  {
		return false;
	}

	public void changeWirelessState(boolean state) throws TrackerException  {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean wirelessOn() throws TrackerException  {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}
	public boolean isCatEyeTargetCapable() throws TrackerException {
		return false;
	}
	
	public boolean laserOn() throws TrackerException  {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}
	
	public void changeLaserState(boolean state) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	/**
	 * Returns 1 while the main session exists, 0 otherwise.
	 */
	public int connectionType() {
		int connType = 0;
		if (isConnected())
			connType = 1;
		return connType;
	}

	/**
	 * Automatic compensation throws, and the related capability queries report false.
	 */
	public int runAutomatedComp() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
	}

	public boolean homeRequired() throws TrackerException {
		return false;
	}

	public boolean autoCompRequired() throws TrackerException {
		return false;
	}

	public boolean autoReconnectCapable() throws TrackerException {
		return false;
	}

	public boolean trackerBatteryEventCapable() throws TrackerException {
		return false;
	}

	public boolean autoCompCapable() throws TrackerException {
		return false;
	}
}
