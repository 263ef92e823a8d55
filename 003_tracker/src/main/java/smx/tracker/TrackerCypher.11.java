package smx.tracker;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.LinkedList;
import javax.swing.JOptionPane;

public class TrackerCypher implements TrackerInterface
{
	private LinkedList maintainApp = null;
	private JarClassLoader jarClassLoader = null;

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

	/**
	 * These limits define bands: above 2700 gives 1, above 1200 gives 2, above 300 gives 3, and
	 * above 0 gives 4.
	 */
	private static int EXTENDED_THERMAL_TIME = 2700;
	private static int LONG_THERMAL_TIME = 1200;
	private static int QUICK_THERMAL_TIME = 300;
	private static int DONE_THERMAL_TIME = 0;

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
			Tracker.formmater.applyPattern("App_Not_Running");
			throw new TrackerException(Tracker.formmater.format(new Object[] {problemDomain}));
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
		boolean gispiral_can_be_run = false;
		// the ADM is usable for the spiral when bit 0 of its status is clear
		if (!((mc_adm_status&1)==1)) {
			gispiral_can_be_run = true;
		}
		if (!gispiral_can_be_run) {
			// do we have a hint ?
			if (range > 0) {
				gispiral_can_be_run = true;
				mc_adm = range;
			}
		}
		log("adm = (" + mc_adm + ", " +mc_adm_status + "), psd% = " + psdBeforeSpiral + ", while camera coords are (" + mc_x_ba_sp + ", " + mc_y_ba_sp + ")" + " - @ (" +  ((Double) stateData[9]).doubleValue() + ", " + ((Double) stateData[10]).doubleValue() + ")");
		if ((psdBeforeSpiral > MINIMUM_PSD_REQUIRED_TO_SAY_WE_ARE_ON_THE_TARGET) || gispiral_can_be_run)
		{
			log("INITIATE SPIRAL SEARCH");
			// Both radii are 0.007, so the branches differ only in whether the distance is passed
			// to the search.
			if (gispiral_can_be_run)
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
				Object[] fa_commandData = readOneTimeData( new DataTag[] {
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
					Object[] camera_perfect_intel = readOneTimeData( new DataTag[] {
							new DataTagDouble("servo.data.azimuth.command_pos"),
							new DataTagDouble("servo.data.zenith.command_pos"),
							new DataTagDouble("target_camera.compensation.tracking_center_x.value"),
							new DataTagDouble("target_camera.compensation.tracking_center_y.value"),
							new DataTagDouble("target_camera.compensation.scale_factor.value"),
					});

					az = convertXPixelToAzAngle (x_pix, ((Double) camera_perfect_intel[0]).doubleValue(),
							((Double) camera_perfect_intel[1]).doubleValue(),
							((Double) camera_perfect_intel[2]).doubleValue(),
							((Double) camera_perfect_intel[4]).doubleValue());
					ze = convertYPixelToZeAngle (y_pix, ((Double) camera_perfect_intel[1]).doubleValue(),
							((Double) camera_perfect_intel[3]).doubleValue(),
							((Double) camera_perfect_intel[4]).doubleValue());
					realAz = ((Double) fa_commandData[0]).doubleValue();
					realZe = ((Double) fa_commandData[1]).doubleValue();
				}
				else
				{
					// cameras don't know what to set the values to ... use the current command position
					az = ((Double) fa_commandData[0]).doubleValue();
					ze = ((Double) fa_commandData[1]).doubleValue();
					realAz = ((Double) fa_commandData[0]).doubleValue();
					realZe = ((Double) fa_commandData[1]).doubleValue();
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
	public void comboSearchInternal(double probeDisplace, double searchRange, double mc_adm) throws TrackerException
	{
		double realAz = probeDisplace;
		double realZe = searchRange;
		if (!videoCapable())
			throw new TrackerException(Tracker.res.getString("Video_Disabled_Combo_Search_Not_Supported"));

		if (checkFirmwareValidForAutomationModeAllTargetTypes() == false)
		{
			// do the old way ...
			comboSearchInternal_New(probeDisplace, searchRange, mc_adm, -1, -1, true, true, realAz, realZe);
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
			if (probeDisplace < (DO_CHECK+0.01) && probeDisplace > (DO_CHECK-0.01) && 
					searchRange < (DO_CHECK+0.01) && searchRange > (DO_CHECK-0.01) && 
					mc_adm < (DO_CHECK+0.01) && mc_adm > (DO_CHECK-0.01))
			{
				// now get servo system command pos and the camera compensation values
				Object[] camera_perfect_intel = readOneTimeData( new DataTag[] {
						new DataTagDouble("servo.data.azimuth.command_pos"),
						new DataTagDouble("servo.data.zenith.command_pos"),
						new DataTagDouble("target_camera.compensation.tracking_center_x.value"),
						new DataTagDouble("target_camera.compensation.tracking_center_y.value"),
						new DataTagDouble("target_camera.compensation.scale_factor.value"),
				});
				double x_pix = ((Double) sensibleData[0]).doubleValue();
				double y_pix = ((Double) sensibleData[1]).doubleValue();
				mc_adm = ((Double) sensibleData[2]).doubleValue();

				probeDisplace = convertXPixelToAzAngle (x_pix, ((Double) camera_perfect_intel[0]).doubleValue(),
						((Double) camera_perfect_intel[1]).doubleValue(),
						((Double) camera_perfect_intel[2]).doubleValue(),
						((Double) camera_perfect_intel[4]).doubleValue());
				searchRange = convertYPixelToZeAngle (y_pix, ((Double) camera_perfect_intel[1]).doubleValue(),
						((Double) camera_perfect_intel[3]).doubleValue(),
						((Double) camera_perfect_intel[4]).doubleValue());
				realAz = ((Double) camera_perfect_intel[0]).doubleValue();
				realZe = ((Double) camera_perfect_intel[1]).doubleValue();
			}
			else if (mc_adm <= 0)
			{
				double x_pixel = ((Double) sensibleData[0]).doubleValue();
				double y_pixel = ((Double) sensibleData[1]).doubleValue();
				double adm = ((Double) sensibleData[2]).doubleValue();

				// if the user didn't pass in a range and the camera thinks
				// that there is a target in the center of the field of view
				// and it has a reasonable distance estimate, use that estimate!
				if((x_pixel >= 0) && (y_pixel >= 0) && (adm > 0))
				{
					mc_adm = adm;
				}
				else
				{
					// we don't know the range and the camera's don't have one!
					// cont with 15 is what it is. Enough to clear!
					mc_adm = 15;
				}					
			}

			// The negated test also rejects a NaN mc_adm.
			if (!(mc_adm > 0))
				throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));

			// use the range, no hint
			comboSearchInternal_New(probeDisplace, searchRange, mc_adm, -1, -1, true /* use mc_adm */, false /* don't use hint */, realAz, realZe);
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

}
