package smx.tracker;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;

public class TrackerCypher implements TrackerInterface{
	private CypherFtp ftpClient=null;
	private int accessLevel=0;
	private boolean factoryConnect=false;
	private boolean factoryDisconnect=false;
	private int NUM_EXT_TEMP_SENSORS=4;
	
	boolean sixDofCapableTrk=false;
	/**
	 * getIPAddress returns this as is, so it may be null.
	 */
	private String ipAddressToUse=null;//holds either the ip address to use or null
	/**
	 * Lets factoryConnect and factoryDisconnect pass without access level 2.
	 */
	private boolean localFactoryAccess=false;	
	boolean isCatEyeTargetCapable=false;
	
	public void changeAlarmCfg(int index,AlarmType type) throws TrackerException{
		String cmd="";		
		String s1="";
		String s2="";
		
		if (type instanceof DeviationAlarm){ 
			throw new UnsupportedFeatureException(Tracker.res.getString("DeviationAlarm_Not_Supported"));
		}
		
		// Only 1..20 are configurable; 21..24 pass this check but are rejected just below.
		if (index<1 || index >24){
			Tracker.formmater.applyPattern(Tracker.res.getString("Unknown_Alarm_Index_Number"));	
			throw new UnsupportedFeatureException(Tracker.formmater.format(new Object []{new Integer(index)}));			
		}
		if (index>=21 && index <=24){
			Tracker.formmater.applyPattern(Tracker.res.getString("Internal_Alarm_Index_Number"));
			throw new UnsupportedFeatureException(Tracker.formmater.format(new Object []{new Integer(index)}));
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
			Tracker.formmater.applyPattern(Tracker.res.getString("Unknown_Alarm_Number"));
			throw new UnsupportedFeatureException(Tracker.formmater.format(new Object[]{new Integer(index)}));	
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
		return accessLevel>=0;
	}
	public boolean adminPrivilege() throws TrackerException{
		if (!isConnected()) throw new NotConnectedException();
		return accessLevel>=1;
	}
	public boolean factoryPrivilege() throws TrackerException{
		if (!isConnected()) throw new NotConnectedException();
		return accessLevel>=2;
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
	public synchronized void factoryConnect(String userName,String password,String farmerNum) throws TrackerException{		
    	boolean fact_access = accessLevel>=2;
        if (localFactoryAccess){ fact_access=true; }

        if (!fact_access) 
			throw new PermissionException(Tracker.res.getString("Connect_As_Factory_To_Use_The_Method"));
        if (isConnected()) 
			throw new TrackerException(Tracker.res.getString("Disconnect_As_Factory_To_Use_The_Method"));
        if (!factoryDisconnect) 
			throw new TrackerException(Tracker.res.getString("Connect_Disconnect_With_Right_Methods"));
        connectFtp(userName,password,farmerNum);
	}
	public void factoryDisconnect() throws TrackerException{
		boolean fact_access = accessLevel>=2;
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
}//end of class
