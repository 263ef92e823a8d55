/*
 * Declares the operations a tracker connection offers, with no behaviour of its own. These cover
 * connecting, initializing and pointing the instrument; foreground, background and
 * factory-background measurement; asynchronous messages and histories; capability and state
 * queries; launching and controlling TrackerApp applications; file transfer, alarms, temperature
 * sensors, probes and power. Measurement comes in matching families: each start method takes a
 * MeasureCfg, each read method returns an array of MeasureData or MeasurePointData, and each stop
 * method takes nothing. Almost every method declares TrackerException, whose getCode returns the
 * hash of the exception's simple class name, so callers can tell failures apart by class.
 */
package smx.tracker;

import javax.swing.JFrame;

/**
 * Only abort, admOnlyCapable, readFileAbort, writeFileAbort and connectionType leave out the
 * TrackerException clause, so implementations of those five cannot throw it or any other checked
 * exception, and callers need no try block around them.
 */
public interface TrackerInterface {

	/**
	 * Address, user name and password are plain strings; factoryConnect further down takes the
	 * same three parameters, while disconnect takes none.
	 */
	public void connect(String addressParam, String userNameParam, String passwordParam) throws TrackerException;
	public void disconnect() throws TrackerException;
	public void trackerCommand(String command, int timeout) throws TrackerException;
	public void initialize() throws TrackerException;
	/**
	 * The boolean overload lets the caller pass the flag explicitly, and the no-argument form
	 * leaves it to the implementation; initializeSmart and initialized follow the same pairing.
	 */
	public void initialize(boolean activeSensormodesc) throws TrackerException;
	public void initializeSmart() throws TrackerException;
	public void initializeSmart(boolean activeSensor) throws TrackerException;
	public void move(double az, double ze, double dist, boolean measure) throws TrackerException;
	/**
	 * Adds a retErr flag to the four-argument form; home(boolean) below takes the same kind of
	 * flag on its own.
	 */
	public void move(double az, double ze, double dist, boolean measure, boolean retErr) throws TrackerException;
	/**
	 * Returns void, while the two-flag home further down returns a boolean; both can coexist
	 * because Java overloads differ here by parameter count.
	 */
	public void home(boolean retErr) throws TrackerException;
	public void toggleSightOrientation() throws TrackerException;
	/**
	 * The radius always comes first. Sense is an int and dist a double, so search(r, 5) binds to
	 * this overload, since int is more specific than double, while search(r, 5.0) binds to the
	 * (rad, dist) form.
	 */
	public void search(double rad, int sense) throws TrackerException;
	public void search(double rad, double dist, int sense) throws TrackerException;
	public void search(double rad, double dist) throws TrackerException;
	public void search(double rad) throws TrackerException;
	public void changeMotorState(boolean on) throws TrackerException;
	public void changeTrackingState(boolean on) throws TrackerException;
	public void changeDistanceMeasureMode(DistanceMode distMode)throws TrackerException;
	public void changeTargetType(TargetType targetType)throws TrackerException;
	public void abort();
	public int sampleRate() throws TrackerException;
	/**
	 * The tags array names which values each sample carries; readMeasureData and stopMeasure
	 * complete this family, and startMeasurePoint swaps the tags for point-shaped results.
	 */
	public void startMeasure(MeasureCfg measureCfg, DataTag tags[]) throws TrackerException;
	public MeasureData[] readMeasureData(int numSamp) throws TrackerException;
	public void stopMeasure() throws TrackerException;
	public void startMeasurePoint(MeasureCfg measureCfg)throws TrackerException;
	public MeasurePointData[] readMeasurePointData(int numPoints) throws TrackerException;
	public void stopMeasurePoint()throws TrackerException;
	/**
	 * Mirrors the foreground family with its own start, read and stop methods, returning the same
	 * data types.
	 */
	public void startBkndMeasure(MeasureCfg measureCfg, DataTag tags[])throws TrackerException;
	public MeasureData[] readBkndMeasureData(int numSamp)throws TrackerException;
	public void stopBkndMeasure()throws TrackerException;
	public void startBkndMeasurePoint(MeasureCfg measureCfg) throws TrackerException;
	public MeasurePointData[] readBkndMeasurePointData(int p_numPoints) throws TrackerException;
	public void stopBkndMeasurePoint() throws TrackerException;
	/**
	 * A third copy of the same start, read and stop shape, kept apart from the foreground and
	 * background families by name.
	 */
	public void startFactoryBkndMeasure(MeasureCfg measureCfg, DataTag tags[]) throws TrackerException;
	public MeasureData[] readFactoryBkndMeasureData(int numSamp) throws TrackerException;
	public void stopFactoryBkndMeasure() throws TrackerException;
	public void startFactoryBkndMeasurePoint(MeasureCfg measureCfg) throws TrackerException;
	public MeasurePointData[] readFactoryBkndMeasurePointData(int p_numPoints) throws TrackerException;
	public void stopFactoryBkndMeasurePoint() throws TrackerException;
	public void startAsync() throws TrackerException;
	public void stopAsync() throws TrackerException;
	public AsyncMsg readAsyncMsg() throws TrackerException;
	public Diagnostic[] diagnosticHistory() throws TrackerException;
	public Status[] statusHistory() throws TrackerException;
	public Alarm[] alarmHistory() throws TrackerException;
	/**
	 * Values in mdata go with the tags at the same index.
	 */
	public void writeOneTimeData(DataTag tags[], Object mdata[]) throws TrackerException;
	/**
	 * Takes only the tags and returns an untyped Object array, so callers must cast each element
	 * to the type its tag implies.
	 */
	public Object[] readOneTimeData(DataTag tags[]) throws TrackerException;
	public boolean connected() throws TrackerException;
	public boolean targetPresent() throws TrackerException;
	public boolean targetLocationValid() throws TrackerException;
	public boolean motorsOn() throws TrackerException;
	public boolean initialized() throws TrackerException;
	public boolean initialized(boolean activeSensor) throws TrackerException;
	public boolean trackingOn() throws TrackerException;
	public boolean admCapable() throws TrackerException;
	/**
	 * Declares no exception, unlike admCapable above, so implementations must answer it without a
	 * failing checked call.
	 */
	public boolean admOnlyCapable();
	public boolean interferometerCapable() throws TrackerException;
	public boolean levelCapable() throws TrackerException;
	public DistanceMode distanceMeasureMode() throws TrackerException;
	public TargetType targetType()throws TrackerException;
	public boolean backsightOrientation() throws TrackerException;
	public LevelData measureLevel()throws TrackerException;
	public MaterialTemperatureData measureMaterialTemperature()throws TrackerException;
	public String[] availableApplications()throws TrackerException;
	/**
	 * TrackerApp's own constructor takes the same three kinds of argument: a parameter string, a
	 * Tracker that may be null, and a JFrame.
	 */
	public TrackerApp startApplication(String appName, String searchParam, Tracker trk, JFrame mainWindow)throws TrackerException;
	/**
	 * TrackerApp.modifyParameters, by contrast, takes only a parameter string. Its parser splits
	 * that string on dashes and acts only on options starting with 'u', such as
	 * "-uLength=mm,1000", which names the units and their real value.
	 */
	public void modifyApplication(String appName, String searchParam)throws TrackerException;
	/**
	 * TrackerApp.stop clears the app's tracker and frame, sets appExitLock[0] to 1 and wakes every
	 * thread waiting on that lock.
	 */
	public TrackerApp stopApplication(String appName)throws TrackerException;
	public String[] startedApplications()throws TrackerException;
	public void writeFile(String fileName , String searchPath)throws TrackerException;
	public void readFile(String fileName , String searchPath)throws TrackerException;
	public void changeAlarmCfg(int alarm, AlarmType alarmCfg) throws TrackerException;
	public AlarmType alarmCfg(int alarm)throws TrackerException;
	public int numExternalTempSensors()throws TrackerException;
	public ExtTempType externalTempType(int sensorNum)throws TrackerException;
	public void changeExternalTempType(int sensorNum, ExtTempType extTemp)throws TrackerException;
	public boolean externalTempTypeChangeable()throws TrackerException;
	public double measureExternalTempSensor(int sensorNum) throws TrackerException;
	public boolean standardPrivilege() throws TrackerException;
	public boolean adminPrivilege() throws TrackerException;
	public boolean factoryPrivilege() throws TrackerException;
	public void readFileAbort();
	public void writeFileAbort();
	public boolean admScanCapable() throws TrackerException;
	public TargetType[] availableTargetType() throws TrackerException;
	public WeatherInformation getWeatherInfo()throws TrackerException;
	public String getSerialNumber() throws TrackerException;
	public String getIPAddress() throws TrackerException;
	public boolean readyToInitialize(boolean wakeUp) throws TrackerException;
	public void factoryConnect(String addressParam, String userNameParam, String passwordParam) throws TrackerException;
	public void factoryDisconnect() throws TrackerException;
	
	/**
	 * Same as stopApplication above, plus a wait flag.
	 */
	public TrackerApp stopApplication(String appName, boolean wait)throws TrackerException;
	/**
	 * TrackerApp's own applicationExitCode returns 4 unless a subclass overrides it.
	 */
	public int applicationExitCode(String appName)throws TrackerException;
	public void releaseLock()throws TrackerException;
	
	/**
	 * The two-argument overload omits the distance; stopSlew ends either form.
	 */
	public void startSlew(double az, double ze, double dist)throws TrackerException;
	public void startSlew(double az, double ze)throws TrackerException;
	public void stopSlew()throws TrackerException;
	
	public boolean isResultReportingCapable()throws TrackerException;
	public boolean isAdaptiveFilterCapable()throws TrackerException;
	/**
	 * TrackerApp's default applicationResults returns an ApplicationResults built from the
	 * localized "Unknown_Result" text and 0L.
	 */
	public ApplicationResults applicationResults(String appName)throws TrackerException;
	
	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException;
	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException;
	/**
	 * Both accuracy checks take observed point pairs and return MPEResultsData.
	 */
	public MPEResultsData checkADMAgainstIFM(SimplePointPairData observedPoints) throws TrackerException;
	public MPEResultsData checkAngularAccuracyError(SimplePointPairData observedPoints) throws TrackerException;
	public boolean isSelfCompensationNoUICapable()throws TrackerException;
	/**
	 * Each weather quantity has a hardware setter with no argument and a manual setter taking the
	 * value, covering temperature, pressure and humidity.
	 */
	public void changeAirTemperatureToHardware()throws TrackerException;
	public void changeAirPressureToHardware()throws TrackerException;
	public void changeHumidityToHardware()throws TrackerException;
	public void changeAirTemperatureToManual(double value)throws TrackerException;
	public void changeAirPressureToManual(double value)throws TrackerException;
	public void changeHumidityToManual(double value)throws TrackerException;

	public void changeLedState(int ledState, int feedback)throws TrackerException;
	public VideoData[] readVideoData()throws TrackerException;
	public void startVideo( VideoCfg videoData)throws TrackerException;
	public void stopVideo()throws TrackerException;
	public void changeGestureState(boolean gestState)throws TrackerException;
	public boolean gestureRecognitionOn()throws TrackerException;
	public boolean wirelessCapable()throws TrackerException;
	public boolean videoCapable()throws TrackerException;
	public boolean gesturesCapable()throws TrackerException;
	public void searchUsingCamera()throws TrackerException;
	public boolean isQuickCompensationNoUICapable()throws TrackerException;
	public boolean isAACNoUICapable()throws TrackerException;
	
	public int smartWarmupWaitState() throws TrackerException;
	
	/**
	 * Returns a boolean, unlike home(boolean) above.
	 */
	public boolean home(boolean workInProgress, boolean flushButtons)throws TrackerException;
	/**
	 * TrackerApp's default applicationPercentComplete throws UnsupportedFeatureException with the
	 * localized "Feature_Not_Supported" text.
	 */
	public int applicationPercentComplete(String appName)throws TrackerException;
	public void resetCameras()throws TrackerException;
	public void comboSearch(double az, double ze, double dist, double rad, double vel, boolean check)throws TrackerException;
	public void comboSearchInternal(double az, double ze, double dist)throws TrackerException;
	public boolean didAACPassSinceInitialization()throws TrackerException;
	public boolean isNoUICompCalCapable()throws TrackerException;
	
	public int batteryChargeRemaining(int battery)throws TrackerException;
	/**
	 * An overload of factoryDisconnect that takes a defaultSlot string.
	 */
	public void factoryDisconnect(String defaultSlot) throws TrackerException;
	public int batteryState(int batNum)throws TrackerException;
	public void changePowerButtonState(boolean state)throws TrackerException;
	public boolean powerButtonState()throws TrackerException;
	public void reboot()throws TrackerException;
	
	public boolean isFollowMeCapable()throws TrackerException;
	public void changeFollowMeState(boolean state)throws TrackerException;
	public boolean isFollowMeOn()throws TrackerException;
	public double getFollowMeSearchRadius()throws TrackerException;
	public void changeFollowMeSearchRadius(double value)throws TrackerException;
	/**
	 * MeasurePointStdDev keeps its own sixDofCapable flag. Its rotation accessors throw
	 * UnsupportedFeatureException when that flag is false, while its azimuth, zenith and distance
	 * accessors always return.
	 */
	public boolean sixDofCapable()throws TrackerException;
	
	public Probe[] availableProbes()throws TrackerException;
	public void addProbe(Probe p) throws TrackerException;
	public void removeProbe(Probe p) throws TrackerException;
	public void modifyProbe(Probe p)throws TrackerException;
	public void changeProbe(Probe p, boolean use)throws TrackerException;
	public Probe probe()throws TrackerException;
	public String probeAdapter()throws TrackerException;
	public boolean probeAdapterConnected()throws TrackerException;
	/**
	 * Takes six double arrays: three for tracker az, ze and dist, and three for the probe
	 * readings; calibrateISOProbeTip below takes only the first three.
	 */
	public ProbeCompensationData calcProbeCompensationParameters(double azParams[], double zeParams[], double distParams[], double probeAzParams[], double probeZeParams[], double probeDistParams[])throws TrackerException;
	public ProbeCalibrationData calibrateProbeTip(double azParams[], double zeParams[], double distParams[], double azProbeParams[], double zeProbeParams[], double distProbeParams[])throws TrackerException;
	public ProbeCalibrationData calibrateISOProbeTip(double azParams[], double zeParams[], double distParams[])throws TrackerException;
	public void updateProbeCompensationParameters(Probe p,ProbeCompensationData comp)throws TrackerException;
	/**
	 * Takes three doubles in place of a ProbeCompensationData object.
	 */
	public void updateProbeCompensationParameters(Probe p, double nx, double ny, double nz)throws TrackerException;
	public boolean sixDofEnabled()throws TrackerException;
	public void changeSixDofEnableState(boolean state)throws TrackerException;
	public int probeBatteryChargeRemaining()throws TrackerException;
	public double getDelayFromPassiveToActiveFollowMe()throws TrackerException;
	public void setDelayFromPassiveToActiveFollowMe(double value)throws TrackerException;
	public void removeAllProbes()throws TrackerException;
	public void removeAllFactoryProbes()throws TrackerException;
	public int probeBatteryState()throws TrackerException;
	public boolean probeBatteryStateChangeEventSupported()throws TrackerException;

	public boolean wirelessStateChangeSupported()throws TrackerException;
	public void changeWirelessState(boolean state)throws TrackerException;
	public boolean wirelessOn()throws TrackerException;
	
    public boolean isCatEyeTargetCapable()throws TrackerException;
    public boolean laserOn()throws TrackerException;
    public void changeLaserState(boolean state)throws TrackerException;
    /**
     * Returns an int and declares no exception, so callers can query it without handling
     * TrackerException.
     */
    public int connectionType();
    
    /**
     * Returns an int result, unlike the boolean queries that follow it.
     */
    public int runAutomatedComp()throws TrackerException;
    public boolean homeRequired()throws TrackerException;
    public boolean autoCompRequired()throws TrackerException;
    public boolean autoReconnectCapable()throws TrackerException;
    public boolean trackerBatteryEventCapable()throws TrackerException;
    public boolean autoCompCapable()throws TrackerException;
}
