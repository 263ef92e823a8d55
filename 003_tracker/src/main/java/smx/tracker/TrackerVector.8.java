package smx.tracker;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

public class TrackerVector  implements TrackerInterface
{
	  private Ftp ftpClient               = null;
	  private boolean cmdInProgress       = false;
	  private int accessLevel             = 0;
	  private MeasureCfg oldmeasureCfg = null;
	  private DataTag[] oldmeasureTags = null;
	  private MeasureCfg oldbkndMeasureCfg = null;
	  private DataTag[] oldbkndMeasureTags = null;
	  private MeasureCfg oldfactoryBkndMeasureCfg = null;
	  private DataTag[] oldfactoryBkndMeasureTags = null;
	  private JarClassLoader jarClassLoader = null;
	  private boolean factoryConnect = false;
	  private boolean factoryDisconnect = false;

	  private String ipAddressToUse = null;

	  private class AppRec {
		  public String appName;
		  public String fullQualifiedName;
		  public Object[] jarFileName;
		  public TrackerApp app = null;
		  public boolean readFromLocal = false;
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
		   * A running app reports exit code 2 and 1 percent until clear() copies its real values.
		   * The defaults before any set are 3 and -1.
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
			// Abort failures are ignored, so the caller gets no signal if the abort was not sent.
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
		weatherInfoStatus = temperatureReadingStatus | airPressureReadingStatus | humidityReadingStatus;

    	// Status words from all three sensors are OR'd together, so one bad sensor fails the whole
    	// reading. Bit 0x0040 is the only bit tolerated. Any other bit is reported in the order
    	// ERROR, DISABLED, INACCURATE, then unknown.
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

    	if (serialDOS == 0  &&  serialTypeDOS == 0) {
      		// "V01" is produced only when both status words are zero and bit 0x2 of the type is
      		// set. Every other case returns "Vantage".
      		if (systemSerialType != 0x0 && (0x2 & systemSerialType) != 0)
	    		type = "V01";
    	}

    	if (type == "")
       		return new String("Vantage");
    	else {
      		serialNumber = type;
      		leadingZeros = "00";
      		serialNumber += leadingZeros;
      		// The serial is zero-padded to 7 digits behind a fixed "00". Example: serial 12345
      		// gives n = 2 and "V01" + "0000" + "12345" = "V01000012345". Serials of 7 or more
      		// digits get only the "00".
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

    	if (!force) {
        	measurements[0] = (DataTag)new DataTagUnsigned32("system.smart_warmup.state");
         	try {
            	wInitialized = readOneTimeData(measurements);
            	long smartWarmupState = ((Long) wInitialized[0]).longValue();
            	// Only a warm-up state of exactly 1 blocks initialization. A failed read, or
            	// force, always reports ready.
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
    	if ((accessLevel < 2))
      		throw new PermissionException(Tracker.res.getString("Connect_As_Factory_To_Use_The_Method"));
    	if (isConnected())
      		throw new TrackerException(Tracker.res.getString("Disconnect_As_Factory_To_Use_The_Method"));
    	// factoryDisconnect starts false, so this succeeds only after a successful
    	// factoryDisconnect. A failed connect nulls ftpClient and leaves both flags unchanged.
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
    	if ((accessLevel < 2))
      		throw new PermissionException(Tracker.res.getString("Connect_As_Factory_To_Use_The_Method"));
    	if (!isConnected())
      		throw new TrackerException(Tracker.res.getString("Connect_As_Factory_To_Call_FactoryDisconnect_Method"));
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
    	// timeout only adds a connection check. Without it the stop goes ahead even when
    	// disconnected.
    	if (timeout && !isConnected())
      		throw new NotConnectedException();
    	AppRec appRec = findAppInfo(fullQualifiedName);
    	if (!appRec.isSet()) return null;
    	// The app reference is read before localStopApplication is called, and returned to the
    	// caller. A record with no app gives null.
    	TrackerApp app = appRec.app;
    	localStopApplication(appRec);
    	return app;
  	}

	@Override
  	public int applicationExitCode(String fullQualifiedName) throws TrackerException {
    	AppRec appRec = findAppInfo(fullQualifiedName);
    	// A live app is asked directly. The cached code is used only after clear() has dropped it.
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
	double maxVel = 2d;
	// 0x2710 is 10000, the same timeout that releaseLock uses.
	int timeout = 0x2710;
	double oMinValue = 0.0;

    // Both velocities must lie within ±2. daccel must not be negative, and zero sends the command
    // without an acceleration argument.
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
    // Stopping is a slew at zero velocity, so it passes the same checks and command path.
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

	  String result = "";
	  String IFMLevel = "0";
	  String rawMeasurements = null;

	  DataTag[] measurements = new DataTag[2];
	  Object[] results;
	  long returnedResult      = 0;
	  long returnedResultTime = 0;
	  AppRec appRec 		   = null;

	  // The record is looked up before the name is validated, so an unsupported name still reaches
	  // findAppInfo before the exception below.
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

        // Cached or live results are returned only for exit codes 0 and 1. Any other code,
        // including the AppRec defaults 3 and 2, yields "Unknown result".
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
	  	// Only text after "<appName>-" is parsed, and only when that marker splits the result into
	  	// exactly two parts. Example: "ADM-1:5@ok" gives "1:5@ok", then endPart "1:ok", IFMLevel
	  	// "1" and rawMeasurements "1:5". Text with no '@' is kept whole after trimming.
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
							// endPart is rebuilt before the parse below, so a non-numeric first
							// field still yields "field:tail" but leaves rawMeasurements null.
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

	  // The unsigned 32-bit result is cast to int. 0, 1 and 2 carry the parsed endPart. Any other
	  // code gives "Unknown" with the time only.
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
  		double distanceDiff = Math.abs(distanceFromIFMFile - reportedDistance);
    	double distance 	= (distanceFromIFMFile);
    	// The MPE is based on the IFM distance, not the ADM reading.
    	double AdmObs       = calculateADMMPE(distance);
    	// The error is the ratio of the deviation to the allowed MPE. A value above 1 matches
    	// PassFail being false, and a deviation equal to the MPE passes.
    	double admError     = ((distanceDiff)/AdmObs);
    	boolean PassFail	= (distanceDiff <= AdmObs);
    	return (new MPEResultsData(distanceDiff,AdmObs,admError,PassFail));
  	}

  	private MPEResultsData getAACError(double[] cartesians, double[] cartReported) throws TrackerException {
	  	double distanceFromIFMFile = 0;
    	double AcObs               = 0;
    	double angularAccuracyError = 0;
    	boolean PassFail			= true;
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
    	// The allowed transverse MPE is based on the IFM point's distance from the origin. The
    	// deviation is the straight-line gap between the two points.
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
    	// Only index 2, the radius, is compared. The first point is the IFM reference and the
    	// second is the ADM reading.
    	double distanceIFM = distanceFromIFM[2];
    	double distanceADM = reportedDistance[2];
    	return (getADMError(distanceIFM, distanceADM));
  	}

  	// Converts (azimuth, elevation, radius) in place to cartesian x, y, z.
  	private void pointSphereToCart(double[] points)
  	{
	    double[] results = new double[3];
	    double az = points[0];
	    double el = points[1];
	    // el is taken from the +z axis, because z = r*cos(el). el = 0 puts the point on the z
	    // axis. Angles are in radians, since Math.sin and Math.cos are used.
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
    	// The arrays returned by data are converted in place. No copy is made here, so both points
    	// hold cartesian values after this call.
    	double[] cartReported = points2;
    	double[] pnts = data.getFirstPoint();
    	double[] cartesians = pnts;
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
	       	// The app name is set on the loader before loadClass. Any FTP, tracker or
	       	// class-loading failure reports the capability as absent.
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
      // getMethod finds public methods declared on the superclass or inherited by it. A null
      // parameter list is treated as no parameters, and any Exception or Error is printed and read
      // as unsupported.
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
    // The bounds are inclusive: -20 and 60 are accepted.
    if ((temperature > 60.0) || (temperature < -20.0))
      throw new TrackerException(Tracker.res.getString("Air_Temperature_Value_Out_Of_Bounds"));
    dataTag[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
    dataTag[1] = new DataTagDouble("weather.config.air_temperature.manual");
    // Source 2 and the manual value are written in one call. The hardware setters write source 1
    // alone.
    writeOneTimeData(dataTag,new Object[]{new Long(2),new Double(temperature)});
  }

  @Override
  public void changeAirPressureToManual(double pressure) throws TrackerException {
    DataTag[] dataTag   = new DataTag[2];
    // The bounds are inclusive: 225 and 900 are accepted.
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
    // Humidity is taken as 0 to 100 but written as a fraction. Example: 45 is written as 0.45.
    writeOneTimeData(dataTag,new Object[]{new Long(2),new Double(humidity/100)});
  }

	@Override
  	public void changeLedState(int color, int blinkRate) throws TrackerException {
	    String colorCom = "";
   	    String blinkRateCom = "";
   	    String systemLedCommand = "";
   	    String style = "triad";
   	    // 0x2BF20 is 180000.
   	    int timeout = 0x2BF20;

	    // An unlisted color or blink rate leaves its field empty, and the command is still sent.
	    // Blink codes 3 and 4 map to "5" and "15".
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
	    DataTag[] dataTag = {new DataTagDouble("case_temperature.16.reading.value")};

	    try {
	      // The read is used only as a probe. If it fails, the connected tracker is reported as a
	      // different type from the one requested.
	      readOneTimeData(dataTag);
	    } catch (TrackerException ex) {
	      throw new ConnectFailedException(Tracker.res.getString("Tracker_Type_And_Tracker_Connected_Not_Same"));
	    }
  }

  @Override
  public void startVideo(VideoCfg cfg) throws TrackerException {
    localStartVideo(cfg, true);
  }
  
  boolean generalVideoFlag = false;
  boolean videoInProgress = false;
  private synchronized void localStartVideo(VideoCfg cfg, boolean generalVideoFlag) throws TrackerException {
    readyForCommand();
	int returnResponse = beginVideoTransfer(ftpClient);		
	// Only response 222 starts video. The flags are set after it, so a refused transfer leaves
	// videoInProgress false.
	if (returnResponse != 222) {
		throw TrackerVector.exceptionFromResponse(ftpClient, returnResponse);
	}
	// The parameter shadows the field of the same name, so this.generalVideoFlag is required.
	this.generalVideoFlag = generalVideoFlag;
	videoInProgress = true;
  }
  
	private void readyForVideoCommand() throws InterfaceBusyException,
																											NotConnectedException {
		// The checks run in order: connection first, then a running command, then running video.
		if (!isConnected()) throw new NotConnectedException();
		if (cmdInProgress ) throw new InterfaceBusyException(Tracker.res.getString("Command_In_Progress"));
		if (videoInProgress ) throw new InterfaceBusyException(Tracker.res.getString("Video_In_Progress"));
	}

}
