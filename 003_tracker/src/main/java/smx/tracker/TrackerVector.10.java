package smx.tracker;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import javax.swing.JOptionPane;

public class TrackerVector implements TrackerInterface
{
	private LinkedList maintainApp = null;

	boolean printed_once = false;

	@Override
	public int applicationPercentComplete(String applicationName)
		throws TrackerException
	{
		AppRec appRec = findAppInfo(applicationName);
		if(null == appRec || appRec.app == null)
		{
			// The pattern must be applied right before format because the formatter is shared
			// through Tracker.
			Tracker.formmater.applyPattern("App_Not_Running");
			throw new TrackerException(Tracker.formmater.format(new Object[]{applicationName}));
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

	   	// The loop below polls system_ready once per second for up to 21 s and stops early at 1;
	   	// interrupts only shorten a pause.
	   	executeTrackerCommand("set_camera_mode reset", 18000);

		final int CAMERAS_RESET_TIME_OUT_SECONDS = 21;
		Object[] outData = null;
		// delay while the cameras reset
		for(int i=0; i<CAMERAS_RESET_TIME_OUT_SECONDS; ++i)
		{
			try
			{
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

		// Only a final value of 0 counts as failure.
		if(((Long)outData[0]).longValue() == 0)
			throw new TrackerException(Tracker.res.getString("Failed_To_Reset_Cameras"));
	}

	private void runSpiralSearch(double _azimuth, double _adm,int _timeOut)
		throws TrackerException
	{
		// Search failures are not passed on; the caller reads the target state afterwards to judge
		// the result.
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

	MeasureData extractFactoryBkndDataFromTracker(int numberOfSamplesDesired)
	{
		MeasureData facData[] = null;
		try
		{
		    facData = readFactoryBkndMeasureData(numberOfSamplesDesired);
		}
		catch(TrackerException x)
		{
			// Null stands for both a failed read and no data, and only the first sample is
			// returned.
			return null;
		}

		if(null == facData)
		{
			return null;
		}
		return facData[0];
	}

	final double MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET = 0.1; // PSD % value, greater than which we know that for sure we are on the target
	final double COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN =  0.007;
	final double COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE =  0.007;

	// tiData may be handed in by the caller; it is read from the tracker when null
	int checkAndRunSpiralSearch(Object[] tiData, DataTag[] tagsTargetInfo, int spiralTimeOut, double distanceForSpiraling)
		throws TrackerException
	{
		if(null == tiData)
			tiData = readOneTimeData(tagsTargetInfo);

		logComboSearch("carss");
		logComboSearch(tiData);

	    // The intensity is read as a fraction, and ×100 turns it into a percent. For example,
	    // 0.002 becomes 0.2%, which is above the 0.1 limit.
	    double psdPercent = ((Double)tiData[5]).doubleValue() * 100.0;
	    double cen_x = ((Double)tiData[0]).doubleValue();
	    double cen_y = ((Double)tiData[1]).doubleValue();
	    double tNx = ((Double)tiData[9]).doubleValue();
	    double tNy = ((Double)tiData[10]).doubleValue();

	    double admReading = ((Double)tiData[3]).doubleValue(); // adm reading
		int admStatus = ((Integer)tiData[4]).intValue(); // adm Status

		// Bit 0 of the ADM status set means the ADM reading cannot be used; a known distance above
		// zero can stand in for it below.
		boolean admViable = (1 == (admStatus& 1)) ? false : true;

		if(!admViable && distanceForSpiraling > 0) // if adm is bad, but distance to target is known
		{
			admReading = distanceForSpiraling;
			admViable = true; // we can now spiral properly
		}

		log("adm = ("+admReading+", "+admStatus+"), psd% = "+psdPercent+", while camera coords are ("+cen_x+", "+cen_y+") - @ ("+tNx+", "+tNy+")");

	    boolean psdOK = psdPercent > MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET;

		// spiral if distance to target was known, and/or if psd is ok
	    if(!psdOK && !admViable)
			return -1; // don't do any spiral search

		// Both radii are 0.007, so only the ADM argument changes between the two calls.
		double searchRadius = COMBO_SPIRAL_RADIUS_WHEN_DISTANCE_IS_NOT_KNOWN;
		log("INITIATE SPIRAL SEARCH");
		if(admViable)
		{
			// use the new distance value if known (even if adm itself is bad)
			searchRadius = COMBO_SPIRAL_RADIUS_WITH_KNOWN_DISTANCE;
			// The radius goes in the first argument. runSpiralSearch uses the ADM variant only
			// when the second argument is above zero, so -1 selects the plain search.
			runSpiralSearch(searchRadius, admReading, spiralTimeOut);
		}
		else
			runSpiralSearch(searchRadius, -1, spiralTimeOut); // distance won't matter, so use any value

		// The target is judged only from this fresh read. The return is -1 when no spiral ran, 0
		// when the target state is 2, and 1 otherwise.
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

	private final int COMBO_SPIRAL_SEARCH_TIME_OUT = 10000;

	final double TIGHT_TOLERANCE = 0.005;
	final double WIDE_TOLERANCE = 0.02; // 1.2 deg

	final int FAR_FROM_CENTER_X_PIXEL = 400;
	final int FAR_FROM_CENTER_Y_PIXEL = 250;

	final double TOO_FAR_FROM_SEARCH_LOCATION_FOR_SPIRAL = 0.003; // 0.17 deg

	PrintWriter combo_search_log_writer = null;

	int combo_writer_step = 1;

	static boolean showed_once = false;

	private void createComboDebugWriter()
	{
		try
		{
			String autoRunLogFileName = getLogFileEnvPath("ComboSearch" + "Log.txt");
			// showed_once is static, so the path dialog appears once per JVM, across all
			// instances.
			if(false == showed_once)
			{
	   			JOptionPane.showMessageDialog(null, autoRunLogFileName, "Debug File Location", JOptionPane.ERROR_MESSAGE);
				showed_once = true;
			}
			// Autoflush is off, so closeComboDebugWriter must flush before closing. If opening
			// fails, the writer stays null and the error is only shown in a dialog.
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
		// The casts must follow the tag types in tagsInfo: Unsigned32 gives Long, Unsigned16
		// (index 4) gives Integer, and Double gives Double.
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

		// This is written as the raw fraction, not ×100 as in checkAndRunSpiralSearch.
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


	private final int CAMERA_GESTURE_STATE_START_LOOKING_FOR_TARGET = 4;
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
		// Until the camera state reaches 4, it is polled every 100 ms for up to 2000 ms. Once it
		// has reached 4, the loop waits for it to drop back below 4. The whole wait is capped at
		// 10000 ms, measured before each read.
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

		// The loop always runs at least once, so this is a state read from the tracker rather than
		// the initial -1.
		return targetState;
	}

	private int searchUsingCamera2(double _center_x, double _center_y)
		throws TrackerException
	{
		log("\n\n\t\tForce Gesture to ("+_center_x+", "+_center_y+")\n\n");
		final int CAMERA_TIME_OUT_SHORTNEEDED_DUE_TO_TRACKER_BUG = 10000;
		int camera_search_passed = -1;
		String command = "force_gesture  " + _center_x + " " + _center_y;
		trackerCommand(command, CAMERA_TIME_OUT_SHORTNEEDED_DUE_TO_TRACKER_BUG);
		return waitTillCamerasAreDoneSearching();
	}

	final double azFactor = 0.0003665;
	final double zeFactor = -0.0003665;

	// input is in radians
	private double convertXPixelToAzAngle(double _center_x, double _thetaAZ, double _thetaZE, double _xPixelPostion, double di_scale_factor) // calculate the azimuth nominal that would align the given x pixel coordinate
		throws TrackerException
	{
		// The offset is (fourth argument − first argument) × scale / sin(zenith). For example, 100
		// pixels × 0.0001 at zenith π/2 adds 0.01 rad. As sin(zenith) nears zero, the offset grows
		// without bound.
		double azTolerance = (_xPixelPostion - _center_x) * di_scale_factor / Math.sin(_thetaZE);

		return _thetaAZ + azTolerance;
	}

	// input is in radians
	private double convertYPixelToZeAngle(double _center_y, double _thetaZE, double _yPixelPostion, double di_scale_factor) // calculate the zenith nominal that would align the given y pixel coordinate
			throws TrackerException
	{
		// Zenith moves opposite to the pixel offset: 50 pixels × 0.0001 subtracts 0.005 rad.
		double zeTolerance = -di_scale_factor * (_yPixelPostion - _center_y);

		return _thetaZE + zeTolerance;
	}

	// see if the found target is within the given tolerances of the nominal angles,
	// otherwise move back to the nominal location
	private boolean checkIfCameraSearchFoundTargetCloseToNominal(DataTag[] tagsTargetInfo, double aznominal, double zenominal, double azTol, double zeTol)
			throws TrackerException
	{
		log("Checking...with tols ("+azTol+", "+zeTol+")");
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
		// azimuth and zenith go into the tolerance slots here, and the search starts from the
		// tracking center without any move.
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
		// A move is made only if at least one value is above zero, so passing -1 for all three
		// searches from the current pointing.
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

	private void comboSearchInternal(double _azimuth0, double _zenith0, double slantDistance, double tolerance_x, double tolerance_y, boolean allowSpiral)
		throws TrackerException
	{
 		// Failure to enter debug mode is ignored. The finally block below tries to leave it on
 		// every exit path, including the early returns and the final throw.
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

			Object []intialData = null;
			try
			{
				// get azimuth and zenith angles, and azimuth nominal and zenith nominal readings
			    intialData = getCameraSearchData(tagsInfo, true);
			}
			catch(TrackerException x)
			{
				// This falls back to a plain read when the camera search data cannot be obtained.
				intialData = readOneTimeData(tagsInfo);
			}

		    double cameraCenterX = ((Double)intialData[0]).doubleValue();
		    double cameraCenterY = ((Double)intialData[1]).doubleValue();
			boolean view_center_coords_used = false;
			if(_azimuth0 <0 && _zenith0 <0)
			{
				// use the tracking center when no coords are given
				_azimuth0 = ((Double)intialData[6]).doubleValue();
				_zenith0 = ((Double)intialData[7]).doubleValue();

				view_center_coords_used = true;
			}

			log("View Center coords ("+_azimuth0+", "+_zenith0+"), while closest target coords are ("+cameraCenterX+", "+cameraCenterY+")\n");

			// The first argument is the search pixel and the fourth is the tracking center, so
			// this gives the encoder angles that would bring the search pixel onto the tracking
			// center.
			double calculated_view_center_azimuth_nominal = convertXPixelToAzAngle(		_azimuth0,		((Double)intialData[9]).doubleValue(),	((Double)intialData[10]).doubleValue(), ((Double)intialData[6]).doubleValue(),	((Double)intialData[16]).doubleValue());
			double calculated_view_center_zenith_nominal = convertYPixelToZeAngle(		_zenith0,		((Double)intialData[10]).doubleValue(),				((Double)intialData[7]).doubleValue(),	((Double)intialData[16]).doubleValue()		);

			double expected_azimuth_nominal = convertXPixelToAzAngle(		cameraCenterX,		((Double)intialData[9]).doubleValue(),	((Double)intialData[10]).doubleValue(), ((Double)intialData[6]).doubleValue(),	((Double)intialData[16]).doubleValue());
			double expected_zenith_nominal = convertYPixelToZeAngle(		cameraCenterY,		((Double)intialData[10]).doubleValue(),				((Double)intialData[7]).doubleValue(),	((Double)intialData[16]).doubleValue()		);

			if(view_center_coords_used) // the view center is where the tracker points now
			{
				calculated_view_center_azimuth_nominal = ((Double)intialData[9]).doubleValue();
				calculated_view_center_zenith_nominal = ((Double)intialData[10]).doubleValue();
			}

			double az_dif = Math.abs(calculated_view_center_azimuth_nominal - expected_azimuth_nominal);
			double ze_dif = Math.abs(calculated_view_center_zenith_nominal - expected_zenith_nominal);

			// This applies only when the tracking center was chosen. The closest target replaces
			// it when its nominals fall within the tight limits (0.006 az, 0.0035 ze).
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
			double azDelta = Math.abs(_azimuth0 - ((Double)intialData[6]).doubleValue());
			double zeDelta = Math.abs(_zenith0 - ((Double)intialData[7]).doubleValue());

			double mytol_az = TIGHT_TOLERANCE_2_AZ;
			double mytol_ze = TIGHT_TOLERANCE_2;

			log("\t\t AZ DELTA Pixels = "+azDelta);
			log("\t\t ZE DELTA Pixels = "+zeDelta);

			double met_factor = 1.2; // widens the wide tolerances by 20%

			// The thresholds are in pixels, not radians. The wide limit is scaled by met_factor
			// (0.01 × 1.2 = 0.012 az, 0.007 × 1.2 = 0.0084 ze), while the log shows the unscaled
			// constant.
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

			boolean found_after_first_search_passed = 2==camera_result;

			// The ADM status is taken right after the first gesture, before any move back to the
			// nominals.
			int last_adm_status = ((Integer)readOneTimeData(tagsInfo)[4]).intValue();

			boolean camera_result_2_before_displacing = false;

			// The check runs on both branches because it also drives the tracker back to the
			// nominals when it is outside tolerance; on the else branch, true means the target was
			// not reported found but the pointing already lies within tolerance.
			if(found_after_first_search_passed)
				found_after_first_search_passed = checkIfCameraSearchFoundTargetCloseToNominal(tagsInfo, calculated_view_center_azimuth_nominal, calculated_view_center_zenith_nominal, mytol_az, mytol_ze);
			else
				camera_result_2_before_displacing = checkIfCameraSearchFoundTargetCloseToNominal(tagsInfo, calculated_view_center_azimuth_nominal, calculated_view_center_zenith_nominal, mytol_az, mytol_ze);

			if(found_after_first_search_passed)
			{
				log("\n\t\t FIRST New CAM Search found it");
			 	if(!allowSpiral)
			 		return;
			 	// Bit 0 of the ADM status set means ADM is not usable. A found target with usable
			 	// ADM ends the search; with bad ADM it goes on to the spiral.
			 	if(0==(last_adm_status&1)) // adm is ok as well
					return;
				log("\t\t PSD is good, but ADM is not, will try SPIRAL");
			}

			boolean skip_second_camera_search_dut_to_found_first_search_passed = false;
			// The second camera search is skipped only when the first left the target state at 1
			// and the pointing is already within tolerance of the nominals.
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

					Object[] genuineResults = getCameraSearchData(tagsInfo);
					if(null==genuineResults)
					{
						int last_adm_status2 = ((Integer)readOneTimeData(tagsInfo)[4]).intValue();
						if(!allowSpiral)
					 		return;
						if(0==(last_adm_status2&1))
							return;
						log("\t\t PSD is good, but ADM is not, will try SPIRAL");
					}

					double azimuthCoord = convertXPixelToAzAngle(	((Double)genuineResults[0]).doubleValue(),		((Double)genuineResults[9]).doubleValue(),		((Double)genuineResults[10]).doubleValue(), ((Double)genuineResults[6]).doubleValue(),	((Double)genuineResults[16]).doubleValue());
					double zenithCoord = convertYPixelToZeAngle(	((Double)genuineResults[1]).doubleValue(),		((Double)genuineResults[10]).doubleValue(),			((Double)genuineResults[7]).doubleValue(),	((Double)genuineResults[16]).doubleValue()		);

					log("NOMINALS for 2nd Search: "+azimuthCoord+" "+zenithCoord+""+"(Diff from previous nominals : ("+(azimuth_nominal-azimuthCoord)+" , "+(zenith_nominal-zenithCoord)+"), pixels for center coords are ("+((Double)genuineResults[0]).doubleValue()+", "+((Double)genuineResults[1]).doubleValue()+")");

					// take the new nominals only if they are close to the previous ones
					boolean nominals_reassigned = false;
					// New nominals are taken only when they lie within the current tolerances of
					// the previous ones; otherwise no second gesture is made.
					if(Math.abs(azimuth_nominal-azimuthCoord) <= mytol_az && Math.abs(zenith_nominal-zenithCoord) <= mytol_ze)
					{
						azimuth_nominal = azimuthCoord;
						zenith_nominal = zenithCoord;
						nominals_reassigned = true;
						log("\t\t RE-ASSIGNED the NOMINALS\n");
					}

					if(nominals_reassigned)
					{
						boolean genuine_rumbus = 2 == searchUsingCamera2(((Double)genuineResults[0]).doubleValue(), ((Double)genuineResults[1]).doubleValue());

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

						if(genuine_rumbus)
							genuine_rumbus = checkIfCameraSearchFoundTargetCloseToNominal(tagsInfo, azimuth_nominal, zenith_nominal, mytol_az, mytol_ze);
						else
							checkIfCameraSearchFoundTargetCloseToNominal(tagsInfo, azimuth_nominal, zenith_nominal, mytol_az, mytol_ze);
						if(genuine_rumbus)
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
	    		camera_gesture_search_passed = 1;
	   	    }

			// A TrackerException in the second camera search blocks the spiral unless a slant
			// distance above zero was given; a spiral result other than 0 also ends in the throw
			// below.
			if(allowSpiral && (camera_gesture_search_passed == 0 || slantDistance>0))
			{
				int spiral_timeout = COMBO_SPIRAL_SEARCH_TIME_OUT;
				int spiral_result = checkAndRunSpiralSearch(null, tagsInfo, spiral_timeout, slantDistance);
				if(0 == spiral_result)
				{
					log("\n\t\t SPIRAL Search found it");
					// After a spiral hit, the pointing must sit within TIGHT_TOLERANCE (0.005) on
					// both axes, not the tolerances used for the camera searches; a miss moves
					// back to the nominals and falls through to the throw.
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
}
