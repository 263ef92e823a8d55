package smx.tracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerVector implements TrackerInterface
{
	private Ftp ftpClient = null;
	
	//Storage for all connected threads
	private LinkedList maintainApp = null;
	  
	private JarClassLoader jarClassLoader = null;
	
	/* ComputationIT might start another application, if requested. subCompApp
	 * holds the application name of the subapplication which is started.
	 */
	private String subCompApp = "";

	/* Maps the change code delivered by the tracker to the change type */
	private static final int[] changeMap = {0, 2, 1, 4, 3};

	/* Maps the status code delivered by the tracker to the status type */
	private static final int[] statusMap = {
		0, 1, 2, 21, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 18, 16, 17, 19, 20,
		0, 22, 23, 24
	};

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
		// Tokens come in the order code (hex), value (decimal), timestamp, significance (hex). A
		// missing or malformed token throws from the tokenizer or the parser.
		codestr = alarmTokens.nextToken();
		// The code is hex and masked to one byte, so it is always 0..255 and the lower bound test
		// below always holds; codes past the table map to 0. Example: "03" gives changeMap[3] = 4,
		// while "1FF" gives 0xFF = 255, which maps to 0.
		code = Integer.parseInt(codestr, 16) & 0xFF;
		if ((code >= 0) && (code < changeMap.length))
		    change = changeMap[code];
		else
		    change = 0;		
		
		int val = Integer.parseInt(alarmTokens.nextToken());
		
		switch (change) {
			case 1:
				// Change type 1 is true when the value is 1, whereas type 2 below is true when it
				// is 0.
				value = new Boolean(1 == val); 
			break;
			case 2:
				value = new Boolean(0 == val);	
			break;
			case 3: 
				value = constructDistanceMode(val);
			break;
			case 4: 
				try {
					value = constructTargetType(val);
				} catch (TrackerException ee) {
					// An unsupported target type does not fail the message; the change is still
					// returned, with a null value.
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
		// Same token layout as a change message, except that the value token is compared with "on"
		// ignoring case; any other text gives false.
		code = Integer.parseInt(codestr, 16) & 0xFF;
		String val_tok = alarmTokens.nextToken();
		double timestamp = Double.parseDouble(alarmTokens.nextToken());
		int significance = Integer.parseInt(alarmTokens.nextToken(),16);
		boolean value=val_tok.compareToIgnoreCase("on")==0;
		int status;
		// Codes 0..23 go through the table, and code 20 maps to 0 just like an out-of-range code.
		// For example, code 3 gives status 21.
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
		// Unlike change and status codes, the alarm code is decimal and is passed through
		// unmapped.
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
		// getHistory yields Object[], which is copied into a typed array; every element must be an
		// Alarm or the cast throws.
		Alarm[] alams = new Alarm[rtn.length];
		
		for (int a = 0; a < alams.length; a++) {
			alams[a] = (Alarm)rtn[a];
		} // for a
		
		return alams;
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
		// The tag names go to single.arg first, and the values written to singlbin.dat are matched
		// to them by position. So values needs at least tags.length entries, each of the class its
		// type ID expects.
		TrackerException exception = null;
		writeOneTimePoints(connection, tags);
		int response;
		try {
			response = connection.sendStart("\\data\\singlbin.dat");
			// 150 is the FTP reply for an opened data transfer; 226 below is the reply for a
			// completed one.
			if (response != 150)
			throw exceptionFromResponse(connection, response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}

		int[] typIDs=createTypeList(tags);
		try	{
			for (int d = 0; d < tags.length; d++) {
				writeDataElement(connection, values[d], typIDs[d]);
			} // for d
		} catch (FtpException e) {
			exception = convertFtpExc(e);
		} finally {
			// sendEnd runs even after a failed element write, so the transfer is always closed. A
			// non-226 reply replaces an earlier write error, while an exception from sendEnd is
			// kept only when nothing failed before.
			try {
				response = connection.sendEnd(10000);

				if (response != 226)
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
		// The public entry points are synchronized and call readyForCommand before using the
		// shared ftpClient. As a result, the multi-step transfers of two such calls on one
		// instance do not interleave.
		readyForCommand();
		storeOneTimeData(ftpClient, tags, values);
	}

	/**
	 * Helper function for storeOneTimeData.
	 */
	private static void writeDataElement(Ftp connection, Object data, int type) 
	    throws FtpException
	{
		// Every element fills an 8-byte slot so the reader can use fixed offsets. Type 1 sends 1
		// value byte plus 7 zero bytes, type 2 sends 2 plus 6, type 3 sends 4 plus 4, and type 4
		// sends the 8-byte double. An unknown type writes nothing, which shifts every later
		// element in the stream.
		switch(type)
		{
			case 1: // '\001'
			Short tempshort=(Short)data;
			// Only the low byte of the Short is sent, so 300 arrives as 44. The data must be a
			// Short here or the cast throws.
			connection.sendByte((byte)(tempshort.shortValue() & 0xFF));
			connection.sendByte((byte)0);
			connection.sendUnsignedShort(0);
			connection.sendUnsignedInt(0L);
			break;

        case 2: // '\002'
			Integer tempint=(Integer)data;
			connection.sendUnsignedShort(tempint.intValue()); 
			connection.sendUnsignedShort(0);
			connection.sendUnsignedInt(0L);
			break;

        case 3: // '\003'
			Long templong=(Long)data;
			connection.sendUnsignedInt(templong.longValue());
			connection.sendUnsignedInt(0L);
			break;

        case 4: // '\004'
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
		Object[] data=null;
		TrackerException ex=null;
		writeOneTimePoints(connection, tags);
		// The names are sent once and only the read is retried, for at most three attempts. The
		// exception from the last attempt is the one thrown.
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
		return getTagData(ftpClient,tags);
	}

	private static Object[] readOneTimePoints(Ftp connection, 
	    DataTag[] tags) throws TrackerException 
	{
		TrackerException exception = null;
		int response;
		Object[] data = new Object[tags.length];
		Object temp;
	
		int[] typIDs = createTypeList(tags);
		try {
			response=connection.receiveStart("\\data\\singlbin.dat");
			if (response != 150)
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
				// A non-226 closing reply replaces any exception from reading the elements.
				if (response != 226)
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
			if (response != 150) throw exceptionFromResponse(connection, 
                response);
		} catch (FtpException e) {
			throw convertFtpExc(e);
		}
	
		try {
			for(int i = 0; i < tags.length; i++)
				connection.sendLine(tags[i].getName());
		} catch (FtpException e) {
			exception = convertFtpExc(e);
		} finally {
			try {
				response = connection.sendEnd(10000);
				// A bad closing reply is reported only when sending the names did not fail first.
				if (response != 226 && exception == null)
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
		Number data = null;
		// Each case consumes exactly 8 bytes, the layout writeDataElement produces: it reads the
		// value and skips the padding. An unknown type reads nothing and yields null, so the
		// elements after it are read from the wrong offset.
		switch(type)
		{
			case 1: // '\001'
			short tempshort = (short)connection.receiveByte();
			// Keeps only the low 8 bits, so the result is always 0..255; a byte of 0xFF becomes
			// 255 rather than -1.
			tempshort&=0xff;
			data = new Short(tempshort);
			connection.receiveSkip(7);
			break;

			case 2: // '\002'
			data = new Integer(connection.receiveUnsignedShort());
			connection.receiveSkip(6);
			break;

			case 3: // '\003'
			data = new Long(connection.receiveUnsignedInt());
			connection.receiveSkip(4);
			break;

			case 4: // '\004'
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
		// Unsigned32 tags come back as Long and Unsigned16 tags as Integer, matching the casts
		// used throughout. Here state 2 means a target is present.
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
      
      // The location is valid only when all three status words are exactly 0.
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
		// Only motor states 0 and 1 count as initialized.
		if((((Long)rtn1[0]).longValue() != 0)
          && (((Long)rtn1[0]).longValue() != 1))
		  return false;
		// Bit 0x20 in the position-sensor status, or bit 1 or 0x20 in either encoder status, means
		// not initialized.
		if((((Integer)rtn1[1]).intValue() & 0x20) != 0)
			return false;
		if(((((Integer)rtn1[2]).intValue() & 1) != 0) ||
          ((((Integer)rtn1[2]).intValue() & 0x20) != 0) ||
			((((Integer)rtn1[3]).intValue() & 1) != 0) ||
          ((((Integer)rtn1[3]).intValue() & 0x20) != 0))
			return false;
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
	    // Tracking mode 0 means tracking; any other value gives false.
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
		// The 32-bit value is narrowed to int before the lookup.
		return constructDistanceMode((int)((Long) rtn[0]).longValue());
	} // distanceMeasureMode


	/**
	 * Codes outside 0..3 fall back to InterferometerOnly rather than failing.
	 */
	private DistanceMode constructDistanceMode(int i) {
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
		switch(i) {
			case 0: return new SMRTargetType(0.0381);
			case 1: return new MirrorTargetType();
			case 2: return new SMRTargetType(0.0127);
			case 3: return new SMRTargetType(0.022225);
			case 4: return new SMRTargetType(0.0);
			case 5: return new WindowedSMRTargetType(0.0381);
			case 6: return new WindowedSMRTargetType(0.022225);
			// Codes outside 0..6 throw here; convertToChange turns that into a null value.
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
		// Only orientation value 1 gives true.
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

		// The level run completes before the fine_level values are read; 180000 is the timeout
		// handed to trackerCommand.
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
		
		// Bit 1 (error) is checked on all three axes before bit 2 (inaccurate), so an error on any
		// axis wins. The tilt values are read only when all three statuses pass.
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
		
		// Checks run in this order and the first match wins: no sensor, disabled (0x80),
		// inaccurate (2), then error (1). A status with both bits 1 and 2 set therefore reports
		// inaccurate.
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
		readyForCommand();
		String appClassName;
		appClassName = appToStart; 
        AppRec appInfo = findAppInfo(appClassName);
        
        // The first started application fixes whether applications are loaded locally. A later one
        // with a different readFromLocal closes the cached jars and gets a fresh class loader
        // before its class is loaded.
        if (false == initialLocalAppValueSet) {
			/**
			* the initial value of local application is now remembered
			* */
            loadingLocalApp = appInfo.readFromLocal;
            initialLocalAppValueSet=true;
        }
		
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
			Class tracCl;
			Constructor trCo;
			jarClassLoader.setAppName(appToStart);
			tracCl = jarClassLoader.loadClass(appInfo.fullQualifiedName);
			
            Class[] constructorParameters = new Class[3];
            
            constructorParameters[0] = String.class;
            constructorParameters[1] = Tracker.class;
            constructorParameters[2] = JFrame.class;
			// The application class must declare a public constructor taking exactly (String,
			// Tracker, JFrame); otherwise the NoSuchMethodException becomes
			// Could_Not_Get_Constructor.
			trCo = tracCl.getConstructor(constructorParameters);
			
            Object[] cargs = new Object[3];
			cargs[0] = arg;
			cargs[1] = parent;
			cargs[2] = parentFrame;
			rtn = (TrackerApp) trCo.newInstance(cargs);
		
			//Comp IT might start comp IT as a sub application.
            if("CompIT".equalsIgnoreCase(appToStart))
            {
                    if (null != arg) {
                            // Upper-casing with Locale.ENGLISH keeps the match independent of the
                            // default locale. QUICK_COMP is tested first, so an argument
                            // containing both QUICK_COMP and AAC selects QuickComp.
                            if (-1 != arg.toUpperCase(Locale.ENGLISH)
                                            .indexOf("QUICK_COMP")) subCompApp = "QuickComp";
                        else if (-1 != arg.toUpperCase(Locale.ENGLISH)
                                        .indexOf("AAC") ||
                                -1 != arg.toUpperCase(Locale.ENGLISH).indexOf(
                                "QBC")) subCompApp = "AngularAccuracy";
                    }
            }

            AppRec app;
            // The instance is stored in the record whose appName equals appToStart exactly, case
            // included. With no matching record it is returned without being registered.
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
}//TrackerVector
