package smx.tracker;

import javax.swing.JFrame;

/**
 * TrackerInterface defines the operations available on a tracker.
 */
public interface TrackerInterface {
/**
 * connect establishes the command channel connection.
 *
 * @param hostName Host name/IP address.
 * @param username User name.
 * @param password Password.
 * @exception TrackerException A Connection error.
 */
public void connect(String hostName, String username, String password)
throws smx.tracker.TrackerException;
/**
 * disconnect disconnects the command channel connection.
 * @exception TrackerException A Connection error.
 */
public void disconnect()
throws smx.tracker.TrackerException;
/**
 * trackerCommand sends a command to the controller.
 * @param command the command.
 * @param timeout time to wait for the command, in milliseconds.
 * @exception TrackerException command error.
 */
public void trackerCommand(String command, int timeout)
throws smx.tracker.TrackerException;
/**
 * initialize() performs full initialization of the tracker.
 * @exception TrackerException initialize error.
 */
public void initialize() throws smx.tracker.TrackerException;
/**
 * initialize(boolean rotateOnly) initializes using the rotateOnly flag.
 * @param rotateOnly if true, only the rotate will occur.
 * @exception TrackerException initialize error.
 */
public void initialize(boolean rotateOnly)
throws smx.tracker.TrackerException;
/**
 * initializeSmart() warms up the tracker, initializing it when needed.
 * @exception TrackerException initialize error.
 */
public void initializeSmart()
throws smx.tracker.TrackerException;
/**
 * initializeSmart(boolean rotateOnly) warms up the tracker using the
 * rotateOnly flag.
 * @param rotateOnly if true, only the rotate will occur.
 * @exception TrackerException initialize error.
 */
public void initializeSmart(boolean rotateOnly)
throws smx.tracker.TrackerException;
/**
 * move moves the tracker to the given angles.
 * @exception TrackerException move error.
 */
public void move(
    double horizontalAngle,
    double verticalAngle,
    double verticalOffSet,
    boolean horizontalOVUCorrection)
throws smx.tracker.TrackerException;
/**
 * move moves the tracker to the given angles.
 * @exception TrackerException move error.
 */
public void move(
    double horizontalAngle,
    double verticalAngle,
    double verticalOffSet,
    boolean horizontalOVUCorrection,
    boolean OVUVerticalCorrection)
throws smx.tracker.TrackerException;
/**
 * Moves the tracker home. disconnectStatus is passed through unchanged; the two-argument overload
 * adds the safe-target check.
 */
public void home(boolean disconnectStatus)
throws smx.tracker.TrackerException;
/**
 * toggleSightOrientation toggles the sight orientation to be opposite
 * of its current orientation.
 * @exception TrackerException toggle error.
 */
public void toggleSightOrientation()
throws smx.tracker.TrackerException;
/**
 * Search overload that takes an interval in millimetres and an integer elevation. The other
 * overloads take double angles.
 */
public void search(double intervalMillimeters, int elevationZen)
throws smx.tracker.TrackerException;
/**
 * search performs a search from the tracker's current orientation
 * using the specified parameters.
 * @exception TrackerException search error.
 */
public void search(
    double azimuthForward,
    double elevationZen,
    int axisBias)
throws smx.tracker.TrackerException;
/**
 * search performs a search from the tracker's current orientation
 * using the specified parameters.
 * @exception TrackerException search error.
 */
public void search(double azimuthForward , double elevationZen)
throws smx.tracker.TrackerException;
/**
 * search performs a search from the tracker's current orientation
 * using the specified parameters.
 * @exception TrackerException search error.
 */
public void search(double intervalMillimeters)
throws smx.tracker.TrackerException;
/**
 * changeMotorState turns the motors on or off.
 * @param motorsOn if true, this method turns the motors on.  Otherwise,
 * the motors are turned off.
 */
public void changeMotorState(boolean motorsOn)
throws smx.tracker.TrackerException;
/**
 * changeTrackingState turns tracking on or off.
 * @param trackingOn if true, this method turns tracking on.  Otherwise,
 * tracking is turned off.
 */
public void changeTrackingState(boolean trackingOn)
throws smx.tracker.TrackerException;
/**
 * changeDistanceMeasureMode changes the measure mode of the
 * distance module.
 * @param d an object defining the distance measure mode.
 */
public void changeDistanceMeasureMode(DistanceMode d)
throws smx.tracker.TrackerException;
/**
 * changeTargetType changes the type of target that the tracker is tracking.
 * @param t an object identifying the new target type.
 */
public void changeTargetType(TargetType t)
throws smx.tracker.TrackerException;
/**
 * Method to stop processing of asynchronous commands.
 */
public void abort();
/**
 * sampleRate() returns the sampling rate.
 * @return system sample rate.
 * @exception TrackerException Error indicating sample rate is not set.
 */
public int sampleRate()
  throws smx.tracker.TrackerException;
/**
 * startMeasure starts a continuous measurement of the parameters
 * specified by m.
 * @param m object containing measure parameters.
 * @param t array of objects specifying output data.
 * @exception TrackerException measure error.
 */
public void startMeasure(MeasureCfg m, DataTag[] t)
 throws smx.tracker.TrackerException;
/**
 * readMeasureData reads data of the started measurement.
 * @exception TrackerException measure error.
 */
public MeasureData[] readMeasureData(int tags)
 throws smx.tracker.TrackerException;
/**
 * stopMeasure stops the started measurement.
 * @exception TrackerException.
 */
public void stopMeasure()
 throws smx.tracker.TrackerException;
/**
 * startMeasurePoint starts a point measurement of the parameters
 * specified by m.
 * @param m object containing measure parameters.
 */
public void startMeasurePoint(smx.tracker.MeasureCfg m)
 throws smx.tracker.TrackerException;
/**
 * Reads the data of a point measurement started by startMeasurePoint. tags is passed through as
 * given.
 */
public MeasurePointData[] readMeasurePointData(int tags)
 throws smx.tracker.TrackerException;
/**
 * stopMeasurePoint stops the started point measurement.
 * @exception TrackerException.
 */
public void stopMeasurePoint()
 throws smx.tracker.TrackerException;
/**
 * startBkndMeasure starts a background measurement of the parameters
 * specified by m.
 * @param m object containing measure parameters.
 * @param t array of objects specifying output data.
 * @exception TrackerException measure error.
 */
public void startBkndMeasure(MeasureCfg m, DataTag[] t)
 throws smx.tracker.TrackerException;
/**
 * readBkndMeasureData reads data of the started background measurement.
 * @exception TrackerException measure error.
 */
public MeasureData[] readBkndMeasureData(int tags)
 throws smx.tracker.TrackerException;
/**
 * stopBkndMeasure stops the started background measurement.
 * @exception TrackerException.
 */
public void stopBkndMeasure()
 throws smx.tracker.TrackerException;
/**
 * startBkndMeasurePoint starts a background point measurement of the
 * parameters specified by m.
 * @param m object containing measure parameters.
 * @exception TrackerException measure error.
 */
public void startBkndMeasurePoint(smx.tracker.MeasureCfg m)
 throws smx.tracker.TrackerException;
/**
 * readBkndMeasurePointData reads data of the started background point
 * measurement.
 */
public MeasurePointData[] readBkndMeasurePointData(int tags)
 throws smx.tracker.TrackerException;
/**
 * stopBkndMeasurePoint stops the started background point measurement.
 * @exception TrackerException.
 */
public void stopBkndMeasurePoint()
 throws smx.tracker.TrackerException;
/**
 * startFactoryBkndMeasure starts a factory background measurement of
 * the parameters specified by m.
 * @param m object containing measure parameters.
 * @param t array of objects specifying output data.
 * @exception TrackerException measure error.
 */
public void startFactoryBkndMeasure(MeasureCfg m, DataTag[] t)
  throws smx.tracker.TrackerException;
/**
 * readFactoryBkndMeasureData reads data of the started factory background
 * measurement.
 * @exception TrackerException measure error.
 */
public MeasureData[] readFactoryBkndMeasureData(int m)
 throws smx.tracker.TrackerException;
/**
 * stopFactoryBkndMeasure stops the started factory background measurement.
 * @exception TrackerException.
 */
public void stopFactoryBkndMeasure()
 throws smx.tracker.TrackerException;
/**
 * startFactoryBkndMeasurePoint starts a factory background point
 * measurement of the parameters specified by m.
 * @param m object containing measure parameters.
 * @exception TrackerException measure error.
 */
public void startFactoryBkndMeasurePoint(smx.tracker.MeasureCfg m)
 throws smx.tracker.TrackerException;
/**
 * readFactoryBkndMeasurePointData reads data of the started factory
 * background point measurement.
 * @exception TrackerException.
 */
public MeasurePointData[] readFactoryBkndMeasurePointData(int m)
 throws smx.tracker.TrackerException;
/**
 * stopFactoryBkndMeasurePoint stops the started factory background point
 * measurement.
 * @exception TrackerException.
 */
public void stopFactoryBkndMeasurePoint()
 throws smx.tracker.TrackerException;
/**
 * Begin asynchronous processing on the tracker.
 */
public void startAsync()
 throws smx.tracker.TrackerException;
/**
 * Method to stop asynchronous processing on the tracker.
 */
public void stopAsync()
 throws smx.tracker.TrackerException;
/**
 * readAsyncMsg reads the next asynchronous message.
 */
public AsyncMsg readAsyncMsg()
 throws smx.tracker.TrackerException;
/**
 * diagnosticHistory() returns the list of diagnostics.
 * @return array of objects of type Diagnostic.
 */
public Diagnostic[] diagnosticHistory()
 throws smx.tracker.TrackerException;
/**
 * statusHistory() returns the list of statuses.
 * @return array of objects of type Status.
 */
public Status[] statusHistory()
 throws smx.tracker.TrackerException;
/**
 * alarmHistory() returns the list of alarms.
 * @return array of objects of type Alarm.
 */
public Alarm[] alarmHistory()
 throws smx.tracker.TrackerException;
/**
 * Write tag, value pairs.
 * @param t array of objects describing the payload.
 * @param values array of values describing the payload value.
 * @exception TrackerException GeneralTrackerError.
 */
public void writeOneTimeData(DataTag[] t, Object[] values)
  throws smx.tracker.TrackerException;
/**
 * Read the values of the given tags.
 * @param t array of objects describing the payload.
 * @return array of values for the given tags.
 * @exception TrackerException GeneralTrackerError.
 */
public Object[] readOneTimeData(DataTag[] t)
  throws smx.tracker.TrackerException;
/**
 * connected() returns the status of connection.
 * @return true if connected.
 * @exception TrackerException Error indicating status is not set.
 */
public boolean connected()
  throws smx.tracker.TrackerException;
/**
 * targetPresent() returns whether the target is present.
 * @return true if the target is present.
 * @exception TrackerException Error indicating status is not set.
 */
public boolean targetPresent()
  throws smx.tracker.TrackerException;
/**
 * targetLocationValid() returns whether the target location is valid.
 * @return true if the target location is valid.
 * @exception TrackerException Error indicating status is not set.
 */
public boolean targetLocationValid()
  throws smx.tracker.TrackerException;
/**
 * motorsOn() returns the status of the motors.
 * @return true if the motors are turned on.
 * returns false if the motors are turned off.
 * @exception TrackerException Error indicating status is not set.
 */
public boolean motorsOn()
  throws smx.tracker.TrackerException;
/**
 * initialized() returns the status of initialization.
 * @return true if the tracker is initialized.
 * @exception TrackerException Error indicating status is not set.
 */
public boolean initialized()
  throws smx.tracker.TrackerException;
/**
 * initialized(boolean m) returns the status of initialization.
 * @return true if the tracker is initialized.
 * @exception TrackerException Error indicating status is not set.
 */
public boolean initialized(boolean m)
  throws smx.tracker.TrackerException;
/**
 * trackingOn() returns the status of the tracking mode.
 * @return true if tracking mode is on.
 * returns false if tracking mode is off.
 * @exception TrackerException Error indicating status is not set.
 */
public boolean trackingOn()
  throws smx.tracker.TrackerException;
/**
 * admCapable() returns whether the tracker supports ADM measurements.
 * @return true if ADMs are supported.
 * returns false otherwise.
 * @exception TrackerException communication problem
 */
public boolean admCapable()
  throws smx.tracker.TrackerException;
/**
 * admOnlyCapable() returns whether the tracker supports only ADM
 * measurements.
 */
public boolean admOnlyCapable()
 ;
/**
 * interferometerCapable() returns whether the tracker supports
 * interferometric measurements.
 * @return true if the Tracker is capable of interferometric measurements.
 * returns false otherwise.
 * @exception TrackerException communication problem
 */
public boolean interferometerCapable()
  throws smx.tracker.TrackerException;
/**
 * levelCapable() returns whether the tracker supports level measurements.
 * @return true if the Tracker supports level measurements.
 * returns false otherwise.
 * @exception TrackerException communication problem
 */
public boolean levelCapable()
  throws smx.tracker.TrackerException;
/**
 * distanceMeasureMode() returns the distance measure mode.
 * @return an object specifying the distance measure mode.
 * @exception TrackerException An error has occured.
 */
public DistanceMode distanceMeasureMode()
  throws smx.tracker.TrackerException;
/**
 * targetType() returns the target type.
 * @return the target type.
 * @exception TrackerException An error has occured.
 */
public TargetType targetType()
  throws smx.tracker.TrackerException;
/**
 * backsightOrientation() returns the status of the sight orientation.
 * @return true if the tracker is backsight.
 * returns false if the tracker is foresight.
 * @exception TrackerException Error indicating status is not set.
 */
public boolean backsightOrientation()
  throws smx.tracker.TrackerException;
/**
 * measureLevel() measures the level.
 * @return LevelData object containing the measurement.
 * @exception TrackerException Error indicating the level information
 * could not be returned.
 */
public LevelData measureLevel()
  throws smx.tracker.TrackerException;
/**
 * measureMaterialTemperature() measures the material temperature.
 * @return MaterialTemperatureData object.
 * @exception TrackerException Error indicating data not set.
 */
public MaterialTemperatureData measureMaterialTemperature()
  throws smx.tracker.TrackerException;
/**
 * availableApplications() returns the names of the available applications.
 * @exception TrackerException An error has occured.
 */
public String[] availableApplications()
  throws smx.tracker.TrackerException;
/**
 * startApplication starts the application specified by appName.
 * @param appName MUST be a string that matches the names from available
 * applications
 * @param appParameters defines the parameters to be delivered to the application.
 * The format of these parameters will be as follows:
 * -p1 -p2 -p3 ...
 * @param parentInterferometer the tracker used by the application.
 * @param appFrame the frame of the application.
 * @exception TrackerException An error has occured.
 */
public TrackerApp startApplication(String appName, String appParameters,
    Tracker parentInterferometer, JFrame appFrame)
  throws smx.tracker.TrackerException;
/**
 * Parameters can be varied for an already running application.
 */
public void modifyApplication(String appName, String params)
  throws smx.tracker.TrackerException;
/**
 * stopApplication() stops the application with the name equivalent to appName.
 * @return the stopped TrackerApp object.
 * @param appName MUST be a string that matches the names from available
 * applications
 * @exception TrackerException Error indicating the application could
 * not be stopped.
 */
public TrackerApp stopApplication(String appName)
  throws smx.tracker.TrackerException;
/**
 * startedApplications() returns the names of the running applications.
 * @return string array of running application names.
 */
public String[] startedApplications()
  throws smx.tracker.TrackerException;
/**
 * Write data to a file.
 * @param fileName the path of the file to write data to.
 * @param data the data to write.
 * @exception TrackerException An error has occured.
 */
public void writeFile(String fileName, String data)
  throws smx.tracker.TrackerException;
/**
 * Read data from a file.
 * @param fileName the path of the file to read data from.
 * @exception TrackerException An error has occured.
 */
public void readFile(String fileName, String data)
  throws smx.tracker.TrackerException;
/**
 * changeAlarmCfg changes the alarm configuration.
 * @param lToWhat the alarm configuration type.
 * @exception TrackerException
 */
public void changeAlarmCfg(int whichPin, AlarmType lToWhat)
 throws smx.tracker.TrackerException;
/**
 * alarmCfg returns the alarm configuration.
 * @return the alarm configuration type.
 */
public AlarmType alarmCfg(int whichPin)
 throws smx.tracker.TrackerException;
/**
 * returns the number of external temperature sensors.
 * @exception TrackerException An error has occured.
 */
public int numExternalTempSensors()
 throws smx.tracker.TrackerException;
/**
 * returns the type of the external temperature sensor.
 * @param whichSensor
 */
public ExtTempType externalTempType(int whichSensor)
 throws smx.tracker.TrackerException;
/**
 * changeExternalTempType selects the type of the external
 * temperature sensor.
 * @param lWhat
 */
public void changeExternalTempType(int whichSensor, ExtTempType lWhat)
 throws smx.tracker.TrackerException;
/**
 * returns true if the external sensor types can be changed.
 * @exception TrackerException An error has occured.
 */
public boolean externalTempTypeChangeable()
 throws smx.tracker.TrackerException;
/**
 * measureExternalTempSensor() measures the external temperature sensor.
 * @return temperature as reported by the sensor.
 * @exception TrackerException An error has occured.
 */
public double measureExternalTempSensor(int whichSensor)
 throws smx.tracker.TrackerException;
/**
 * standardPrivilege() returns true if standard privileges are in effect.
 * @exception TrackerException An error has occured.
 */
public boolean standardPrivilege()
  throws smx.tracker.TrackerException;
/**
 * adminPrivilege() returns true if Administrator privileges are in effect.
 * @exception TrackerException An error has occured.
 */
public boolean adminPrivilege()
  throws smx.tracker.TrackerException;
/**
 * factoryPrivilege() returns true if Factory privileges are in effect.
 * @exception TrackerException An error has occured.
 */
public boolean factoryPrivilege()
  throws smx.tracker.TrackerException;
/**
 * cancels the execution of the readFile method.
 */
public void readFileAbort();
/**
 * cancels the execution of the writeFile method.
 */
public void writeFileAbort();
/**
 * Will return whether or not the tracker is ADM Scan Capable
 * @return true if the tracker is ADM Scan Capable
 * @exception TrackerException An error has occured.
 */
public boolean admScanCapable()
  throws smx.tracker.TrackerException;
/**
 * returns all available target types.
 * @exception TrackerException An error has occured.
 */
public TargetType[] availableTargetType()
  throws smx.tracker.TrackerException;
/**
 * Method that returns a WeatherInformation object.
 * @return WeatherInformation describes the weather capabilities of
 * this tracker.
 * @exception TrackerException general tracker exception
 */
public WeatherInformation getWeatherInfo()
  throws smx.tracker.TrackerException;
/**
 * Returns this tracker's serial number.
 * @return String - The serial number
 * @exception TrackerException An error has occured
 */
public String getSerialNumber()
  throws smx.tracker.TrackerException;
/**
 * Returns this tracker's IP address.
 * @return String - The IP address
 * @exception TrackerException An error has occured
 */
public String getIPAddress()
  throws smx.tracker.TrackerException;
/**
 * Returns whether an initialization can be performed.
 * @param rotateOnly if true, only the rotate would occur.
 * @exception TrackerException An error has occured.
 */
public boolean readyToInitialize(boolean rotateOnly)
  throws smx.tracker.TrackerException;
/**
 * factoryConnect establishes a factory connection.
 * @param hostName name of the host.
 * @param username user name.
 * @param password password.
 * @exception TrackerException A Connection error.
 */
public void factoryConnect(String hostName, String username, String password)
  throws smx.tracker.TrackerException;
/**
 * factoryDisconnect disconnects the factory connection.
 * @exception TrackerException A Connection error.
 */
public void factoryDisconnect()
  throws smx.tracker.TrackerException;
/**
 * stopApplication() stops the application with the name equivalent to appName.
 * @param appName MUST be a string that matches the names from available
 * applications
 * @param lForce forces the application to stop.
 * @exception TrackerException Error indicating the application could
 * not be stopped.
 */
public TrackerApp stopApplication(String appName, boolean lForce)
  throws smx.tracker.TrackerException;
/**
 * Get result code of terminated application.
 * @param app MUST be a string that matches the names from available
 * applications
 * @exception TrackerException An error has occured.
 */
int applicationExitCode(String app)
  throws smx.tracker.TrackerException;
/**
 * releaseLock() releases the lock.
 */
public void releaseLock()
  throws smx.tracker.TrackerException;
/**
 * startSlew() slews to the given horizontal and vertical angles in rad
 * at the given rate in rad/sec.
 * @exception TrackerException An error has occured.
 */
public void startSlew(double fHorzAngleRad,double fVertAngleRad, double fSlewRateRadPerSec)
  throws smx.tracker.TrackerException;
/**
 * startSlew() slews to the given horizontal and vertical angles in rad.
 * @exception TrackerException An error has occured.
 */
public void startSlew(double fHorzAngleRad, double fVertAngleRad)
  throws smx.tracker.TrackerException;
/**
 * stopSlew() stops an ongoing slew.
 * @exception TrackerException An error has occured.
 */
public void stopSlew()
  throws smx.tracker.TrackerException;
/**
 * Returns whether this tracker system supports application result reporting.
 * @return true if this tracker system supports result reporting.
 * @exception TrackerException An error has occured.
  */
public boolean isResultReportingCapable()
  throws smx.tracker.TrackerException;
/**
 * Returns whether this tracker system supports adaptive filtering.
 * @return true if this tracker system supports adaptive filtering.
 * @exception TrackerException An error has occured.
  */
public boolean isAdaptiveFilterCapable()
  throws smx.tracker.TrackerException;
/**
 * @param appName MUST be a string that matches the names from available
 *                applications
 * @return results based on type of application
 * @exception TrackerException An error has occured.
 */
public ApplicationResults applicationResults(String appName)
  throws smx.tracker.TrackerException;
/**
 * Returns whether the 1.5 windowed SMR target is supported.
 */
public boolean is_1_5_WindowedSMRTargetCapable()
  throws smx.tracker.TrackerException;
/**
 * Returns whether the 7/8 windowed SMR target is supported.
 */
public boolean is_7_8_WindowedSMRTargetCapable()
  throws smx.tracker.TrackerException;
/**
 * checkADMAgainstIFM() checks the ADM against the interferometer.
 * @param simplePointPairData the measured point pairs.
 * @return the MPEResultsData
 * @exception TrackerException An error has occured.
 */
public MPEResultsData checkADMAgainstIFM(SimplePointPairData simplePointPairData)
  throws smx.tracker.TrackerException;
/**
 * checkAngularAccuracyError() checks the angular accuracy.
 * @param simplePointPairData the measured point pairs.
 * @return the MPEResultsData
 * @exception TrackerException An error has occured.
 */
public MPEResultsData checkAngularAccuracyError(SimplePointPairData simplePointPairData)
  throws smx.tracker.TrackerException;
/**
 * Returns whether self compensation can run without a UI.
 * @exception TrackerException An error has occured.
 */
public boolean isSelfCompensationNoUICapable()
  throws smx.tracker.TrackerException;
/**
 * Air Temperature change to hardware.
 */
public void changeAirTemperatureToHardware()
  throws smx.tracker.TrackerException;
/**
 * Air pressure change to hardware.
 */
public void changeAirPressureToHardware()
  throws smx.tracker.TrackerException;
/**
 * Air humidity change to hardware.
 */
public void changeHumidityToHardware()
  throws smx.tracker.TrackerException;
/**
 * Air Temperature change to Manual.
 */
public void changeAirTemperatureToManual(double d)
  throws smx.tracker.TrackerException;
/**
 * Air pressure change to Manual.
 */
public void changeAirPressureToManual(double d)
  throws smx.tracker.TrackerException;
/**
 * Air humidity change to Manual.
 */
public void changeHumidityToManual(double d)
  throws smx.tracker.TrackerException;
/**
 * changeLedState changes the LED state.
 * @param what identifies the LED to be set.
 * @param onOff On or Off is a 1,0.
 * @exception TrackerException An error has occured.
 */
public void changeLedState(int what, int onOff)
  throws smx.tracker.TrackerException;
/**
 * readVideoData reads the video data.
 * @return the video data.
 * @exception TrackerException An error has occured.
 */
public VideoData[] readVideoData()
  throws smx.tracker.TrackerException;
/**
 * startVideo starts the video.
 * @exception TrackerException An error has occured.
 */
public void startVideo(VideoCfg videoCfg)
  throws smx.tracker.TrackerException;
/**
 * stopVideo stops the video.
 * @exception TrackerException An error has occured.
 */
public void stopVideo()
  throws smx.tracker.TrackerException;
/**
 * changeGestureState changes the gesture recognition state.
 * @param onOff - On or Off is a true,false.
 * @exception TrackerException An error has occured.
 */
public void changeGestureState(boolean onOff)
  throws smx.tracker.TrackerException;
/**
 * Returns whether gesture recognition is on.
 * @exception TrackerException An error has occured.
 */
public boolean gestureRecognitionOn()
  throws smx.tracker.TrackerException;
/**
 * Returns whether the tracker is wireless capable.
 * @exception TrackerException An error has occured.
 */
public boolean wirelessCapable()
  throws smx.tracker.TrackerException;
/**
 * Returns whether the tracker is video capable.
 * @exception TrackerException An error has occured.
 */
public boolean videoCapable()
  throws smx.tracker.TrackerException;
/**
 * Returns whether the tracker system is gesture capable.
 * @exception TrackerException An error has occured.
 */
public boolean gesturesCapable()
    throws smx.tracker.TrackerException;
/**
 * searchUsingCamera searches using the camera.
 * @exception TrackerException An error has occured.
 */
public void searchUsingCamera()
  throws smx.tracker.TrackerException;
/**
 * returns whether Quick Self Compensation can run without a UI.
 */
public boolean isQuickCompensationNoUICapable()
  throws smx.tracker.TrackerException;
/**
 * returns whether Auto Self Compensation can run without a UI.
 */
public boolean isAACNoUICapable()
  throws smx.tracker.TrackerException;
/**
 * returns the current warmup wait state.
 */
public int smartWarmupWaitState()
  throws smx.tracker.TrackerException;
/**
 * home moves the tracker home.  enforceSafeTarget requests that a
 * correct target be present in order to do the home command.
 */
public boolean home(boolean disconnectStatus, boolean enforceSafeTarget)
        throws smx.tracker.TrackerException;
/**
 * returns percent complete of an application.
 * @return percent complete of the application.
 * @param app MUST be a string that matches the names from available
 *                applications
 */
public int applicationPercentComplete(String app)
        throws smx.tracker.TrackerException;
/**
 * Allows the caller to reset all the cameras.
 * @exception TrackerException An error has occured.
 */
public void resetCameras()
        throws smx.tracker.TrackerException;
/**
 * comboSearch performs a combined search.
 * @exception TrackerException
 */
public void comboSearch(double x, double y, double radius, double rate, double delay, boolean lockTarget)
        throws smx.tracker.TrackerException;
/**
 * comboSearchInternal performs a combined search.
 * @exception TrackerException
 */
public void comboSearchInternal(double rate, double d, double n)
        throws smx.tracker.TrackerException;
/**
 * Returns whether self compensation passed since the last initialization.
 * @return true if last Self-compensation was successful.
 * @exception TrackerException general tracker exception.
 */
public boolean didAACPassSinceInitialization()
        throws smx.tracker.TrackerException;
/**
 * Returns whether this tracker can perform a non-UI compensation
 * calibration.
 * @exception TrackerException An error has occured.
 */
public boolean isNoUICompCalCapable()
        throws smx.tracker.TrackerException;
/**
 * Returns battery charge remaining.
 * @exception TrackerException
 */
int batteryChargeRemaining(int battery)
        throws smx.tracker.TrackerException;
/**
 * factoryDisconnect disconnects the factory connection of the given IP address.
 * @exception TrackerException A Connection error.
 */
public void factoryDisconnect(String slaveFactoryIPAddress)
        throws smx.tracker.TrackerException;
/**
 * Returns battery state.
 * @exception TrackerException
 */
int batteryState(int battery)
        throws smx.tracker.TrackerException;
/**
 * changePowerButtonState turns the power button on or off.
 * true is turned on false is turned off
 */
void changePowerButtonState(boolean onOff)
        throws smx.tracker.TrackerException;
/**
 * get power Button State
 */
boolean powerButtonState()
        throws smx.tracker.TrackerException;
/**
 * allows the caller to reboot the tracker.
 */
public void reboot()
        throws smx.tracker.TrackerException;
/**
 * Returns whether the tracker supports Follow Me.
 */
public boolean isFollowMeCapable()
        throws smx.tracker.TrackerException;
/**
 * This method allows the user to turn Follow Me on or off.
 */
public void changeFollowMeState(boolean onOff)
        throws smx.tracker.TrackerException;
/**
 * Returns whether Follow Me is on.
 */
public boolean isFollowMeOn()
        throws smx.tracker.TrackerException;
/**
 * This method shall get the radius used for Follow Me search.
 */
public double getFollowMeSearchRadius()
        throws smx.tracker.TrackerException;
/**
 * This method shall change the radius used for Follow Me search.
 */
public void changeFollowMeSearchRadius(double m)
        throws smx.tracker.TrackerException;
/**
 * returns whether the tracker is 6DOF capable.
 */
public boolean sixDofCapable()
        throws smx.tracker.TrackerException;
/**
 * returns available probes.
 * @return Array of probes
 */
Probe[] availableProbes()
        throws smx.tracker.TrackerException;
/**
 * Add a 6DOF device.
 * @exception TrackerException
 */
public void addProbe(Probe p)
        throws smx.tracker.TrackerException;
/**
 * Remove a 6DOF device.
 * @exception TrackerException
 */
public void removeProbe(Probe p)
        throws smx.tracker.TrackerException;
/**
 * Change the contents of a 6DOF device.
 * @exception TrackerException
 */
public void modifyProbe(Probe p)
        throws smx.tracker.TrackerException;
/**
 * Turn a 6DOF probe on or off.
 * @exception TrackerException
 */
public void changeProbe(Probe p, boolean on)
        throws smx.tracker.TrackerException;
/**
 * Get tracker activated probe;
 * @exception TrackerException
 */
public Probe probe()
        throws smx.tracker.TrackerException;
/**
 * probeAdapter.
 * @exception TrackerException
 */
String probeAdapter()
        throws smx.tracker.TrackerException;
/**
 * probeAdapterConnected.
 * @exception TrackerException
 */
boolean probeAdapterConnected()
        throws smx.tracker.TrackerException;
/**
 * Calculate probe compensation parameters.
 * @exception TrackerException
 */
public ProbeCompensationData calcProbeCompensationParameters(double [] x, double [] y, double [] z, double [] a, double [] b, double [] c)
        throws smx.tracker.TrackerException;
/**
 * Calibrate the probe tip.
 * @exception TrackerException
 */
public ProbeCalibrationData calibrateProbeTip(double [] x, double [] y, double [] z, double [] a, double [] b, double [] c)
        throws smx.tracker.TrackerException;
/**
 * Calibrate the ISO probe tip.
 * @exception TrackerException
 */
public ProbeCalibrationData calibrateISOProbeTip(double [] a, double [] b, double [] c)
        throws smx.tracker.TrackerException;
/**
 * Update device compensation parameters.
 * @exception TrackerException
 */
public void updateProbeCompensationParameters(Probe p, ProbeCompensationData pcd)
        throws smx.tracker.TrackerException;
/**
 * Update probe compensation parameters.
 * @exception TrackerException
 */
public void updateProbeCompensationParameters(Probe probe, double a, double b, double c)
        throws smx.tracker.TrackerException;
/**
 * Returns whether 6DOF capabilities are currently enabled. changeSixDofEnableState switches them
 * on or off.
 */
public boolean sixDofEnabled()
        throws smx.tracker.TrackerException;
/**
 * Enable or Disable 6DOF capabilities.
 * @exception TrackerException
 */
public void changeSixDofEnableState(boolean on)
        throws smx.tracker.TrackerException;
/**
 * probeBatteryChargeRemaining.
 * @exception TrackerException
 */
public int probeBatteryChargeRemaining()
        throws smx.tracker.TrackerException;
/**
 * Get the delay from passive to active follow me.
 * @exception TrackerException
 */
public double getDelayFromPassiveToActiveFollowMe()
        throws smx.tracker.TrackerException;
/**
 * Set the delay from passive to active follow me.
 * @exception TrackerException
 */
public void setDelayFromPassiveToActiveFollowMe(double delay)
        throws smx.tracker.TrackerException;
/**
 * Remove all probes.
 * @exception TrackerException
 */
public void removeAllProbes()
        throws smx.tracker.TrackerException;
/**
 * Remove all factory probes.
 * @exception TrackerException
 */
public void removeAllFactoryProbes()
        throws smx.tracker.TrackerException;
/**
 * Returns probe battery state.
 * @exception TrackerException
 */
public int probeBatteryState()
        throws smx.tracker.TrackerException;
/**
 * Returns whether the tracker supports probe battery state change events.
 * @exception TrackerException
 */
public boolean probeBatteryStateChangeEventSupported()
    throws smx.tracker.TrackerException;
/**
 * Returns whether the tracker supports wireless state changes.
 * @exception TrackerException
 */
public boolean wirelessStateChangeSupported()
    throws smx.tracker.TrackerException;
/**
 * Allows the caller to change the wireless state of the tracker.
 * @param wirelessState On/Off
 * @exception TrackerException
 */
public void changeWirelessState(boolean wirelessState)
        throws smx.tracker.TrackerException;
/**
 * Returns current wireless state of the tracker.
 * @exception TrackerException
 */
public boolean wirelessOn()
        throws smx.tracker.TrackerException;
/**
 * Returns whether the tracker supports the cat eye target.
 * @exception TrackerException
 */
public boolean isCatEyeTargetCapable()
        throws smx.tracker.TrackerException;
} // TrackerInterface
