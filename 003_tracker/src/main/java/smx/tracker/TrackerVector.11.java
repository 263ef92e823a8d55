package smx.tracker;

import java.util.Date;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

/**
 * Class that implements the <code>smx.tracker.TrackerInterface</code> dealing directly
 * with a Vector Tracker.
 *
 */


public class TrackerVector implements TrackerInterface {

	private boolean factoryDisconnect = false;

	private Object[] getCameraSearchData(DataTag[] mytags, boolean doAlternateCheck)
		throws TrackerException {
		long astart = System.currentTimeMillis();
		double distance = 0;
		double elevation = 0;
		Object[] data = null;
		long target = 0;
		double tilt = 0;
		boolean noTarget = false;
		int flag = 0;
		try {
			// The pause counts against the 3500 ms budget, because astart is taken before it. An
			// interrupt only cuts the pause short and is not passed on.
			Thread.sleep(500);
		} catch (InterruptedException ie) {
		}
		// poll until a valid target reading arrives or the time limit runs out
		while (System.currentTimeMillis() - astart <= 3500L) {
			// Reset on every pass, so only the last reading decides whether the time limit ran out
			// without a target.
			noTarget = false;
			long count = 0;
			double x = 0;
			double y = 0;
			double z = 0;
			data = readOneTimeData(mytags);
			distance = ((Double) data[0]).doubleValue();
			elevation = ((Double) data[1]).doubleValue();
			count = ((Long) data[2]).longValue();
			tilt = ((Double) data[5]).doubleValue() * 100;
			int tval = ((Long) data[8]).intValue();
			int maxValue = ((Integer) data[4]).intValue();
			// Without the alternate check, a reading with data[8] == 2 and data[4] == 0 ends the
			// search at once with null, not an exception.
			if (false == doAlternateCheck && 2 == tval && 0 == maxValue)
				return null;
			// A reading counts only when distance and elevation are real, non-zero values and
			// data[2] is at least 1.
			if (!Double.isNaN(distance) && !Double.isNaN(elevation)
				&& 0 != distance && 0 != elevation && count >= 1) {
				break;
			} else {
				noTarget = true;
			}
		}
		// && binds tighter than ||, so this is data == null || (noTarget && tilt < 0.05). For
		// example, data[5] = 0.0004 gives tilt 0.04 and throws. data[5] = 0.001 gives tilt 0.1,
		// and the last reading is returned even though no target was found.
		if (null == data || false != noTarget && tilt < 0.05) {
			throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));
		}
		log("Time to get CAM data after a move = "
			+ (System.currentTimeMillis() - astart) + " millis");

		return data;
	}

	public void comboSearch() throws TrackerException {
		comboSearchInternal(-1, -1, -1, -1, -1, true);
	}

	@Override
	public boolean didAACPassSinceInitialization()
		throws TrackerException {
		ApplicationResults results = applicationResults("AngularAccuracy");
		long ltime = results.getTime();
		// The AAC time is in seconds; Date needs milliseconds.
		Date lastRunOn = new Date((long) ltime * 1000);
		log("Last AAC: " + results.getResult() + ", ran @ : " + results.getTime()
			+ " Date: " + lastRunOn.toString() + " (Details:" + results.getDetails() + ")");
		Object[] data = getTrackerPowerupTime();
		if (null != data) {
			// A failed powerup read throws. A null result, meaning the tags could not be read,
			// falls through and returns false.
			if (!((Boolean) data[0]).booleanValue()) {
				log("Failed to get the tracker start up time. Possible communication issue.");
				throw new TrackerException(Tracker.res
					.getString("Failed_Communication_Issue"));
			} else {
				long secondsSinceStart = ((Long) data[1]).longValue();
				long timeNow = System.currentTimeMillis();
				long timeToInit = -1;
				// Stays "not initialized" unless the tag values are present.
				boolean notInitialized = true;
				if (data.length > 2) {
					timeToInit = ((Long) data[2]).longValue();
					notInitialized = ((Integer) data[3]).intValue() != 0;
				}
				log("Tracker Powered on since @ " + secondsSinceStart
					+ " seconds, in other words @ "
					+ (new Date(timeNow - (secondsSinceStart * 1000)).toString()));
				if (!notInitialized) {
					log("Tracker initialized @ "
						+ (timeToInit)
						+ " seconds since powered on, in other words @ "
						+ (new Date(timeNow
							- ((secondsSinceStart - timeToInit) * 1000))
							.toString()));
					// The initialization moment is now minus (secondsSinceStart - timeToInit)
					// seconds. Example: powered on 3600 s ago and initialized 600 s after power-on
					// means initialized 3000 s ago. The last AAC must be no older than that.
					if (ltime * 1000 >= timeNow
						- ((secondsSinceStart - timeToInit) * 1000)) {
						// Trimmed and case-insensitive, so " PASS " also counts.
						if (results.getResult().trim().equalsIgnoreCase(
							"pass")) {
							log("Last AAC since initializing the tracker passed, so OK to use the tracker :) .");
							return true;
						} else {
							log("Last AAC that was run after initializing the tracker failed. Re-run AAC.");
							return false;
						}
					} else {
						log("Tracker accuracy is not checked since initializing the tracker. Run AAC.");
						return false;
					}
				} else {
					log("Tracker is not initialized yet!");
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Returns {Boolean status, Long seconds since power-on (-1 if unread), tag value, tag status},
	 * or null if the tags were not read. Errors are logged and never thrown, so callers must check
	 * the status flag.
	 */
	private Object[] getTrackerPowerupTime() throws TrackerException {
		boolean doneRead = false;
		boolean doneDisconnect = false;
		boolean doneConnect = false;
		long currentSecondsSinceStart = -1;
		Object[] tagData = null;
		Ftp ftpConnection = new Ftp();
		try {
			if (ftpConnection != null) {
				ftpConnection.connect(ipAddressToUse, "factory", "<factory-password>");

				DataTag[] timeTags = new DataTag[2];
				timeTags[0] = new DataTagUnsigned32(
					"system.zero_correct.time.value");
				timeTags[1] = new DataTagUnsigned16(
					"system.zero_correct.time.status");

				readyForCommand();
				// The tags are read before the file. If getTagData throws, tagData stays null and
				// the method returns null.
				tagData = getTagData(ftpConnection, timeTags);

				try {
					// the file holds a "name = seconds" line
					int rt = ftpConnection.receiveStart("\\diagnose\\time.dat");
					try {
						// 150 is the FTP reply that opens the data transfer. Any other reply skips
						// the read, but receiveEnd and disconnect still run.
						if (150 == rt) {
							String line = ftpConnection.receiveLine();
							if (line != null) {
								StringTokenizer st = new StringTokenizer(line,
									"=");
								// Drops the name part: a line "time = 7200" yields 7200. A line
								// without '=' throws NoSuchElementException, and a non-numeric
								// value throws NumberFormatException. Both are caught below and
								// leave doneRead false.
								st.nextToken();
								currentSecondsSinceStart = Long
									.parseLong(st.nextToken().trim());
								doneRead = true;
							}
						}
					} finally {
						ftpConnection.receiveEnd();
						// Set only when receiveEnd returns normally, whatever the reply code was.
						doneConnect = true;
					}
				} finally {
					ftpConnection.disconnect();
					doneDisconnect = true;
				}
			}
		} catch (NumberFormatException nfe) {
			log(nfe.toString());
		} catch (FtpException fe) {
			log(fe.toString());
		} catch (TrackerException te) {
			log(te.toString());
		} catch (Exception e) {
			log(e.toString());
		}

		// All three steps must have finished for the read to count. A missing or unparsable line
		// makes status false even when the tags were read.
		boolean status = (doneRead && doneConnect && doneDisconnect) ? true
			: false;

		if (null != tagData) {
			return new Object[] {Boolean.valueOf(status),
				Long.valueOf(currentSecondsSinceStart), tagData[0], tagData[1]};
		} else {
			return null;
		}
	}

	@Override
	public boolean isNoUICompCalCapable() throws TrackerException {
		try {
			// A null parameter list looks up the no-argument method. Any failure, including a
			// missing method, reports false.
			getCompITSuperClass().getMethod("isNoUICompCalCapable",null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int batteryChargeRemaining(
		int cells) throws TrackerException {
		// Features this tracker lacks throw UnsupportedFeatureException. Capability queries return
		// false instead of throwing.
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean autoReconnectCapable() throws TrackerException {
		return false;
	}

	@Override
	public boolean trackerBatteryEventCapable() throws TrackerException {
		return false;
	}

	@Override
	public boolean autoCompCapable() throws TrackerException {
		return false;
	}

	@Override
	public void factoryDisconnect(String szPassword)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public int batteryState(int cell) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void changePowerButtonState(boolean newState)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean powerButtonState() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void reboot() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean isFollowMeCapable() throws TrackerException {
		return false;
	}

	@Override
	public void changeFollowMeState(boolean newState)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean isFollowMeOn() throws TrackerException {
		return false;
	}

	@Override
	public double getFollowMeSearchRadius()
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void changeFollowMeSearchRadius(double lsr)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean sixDofCapable() throws TrackerException {
		return false;
	}

	@Override
	public Probe[] availableProbes() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void addProbe(Probe newProbe) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void removeProbe(Probe probeToDelete)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void modifyProbe(Probe probeToEdit) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void changeProbe(Probe aProbe, boolean applyingProbeCorr)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public Probe probe() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public String probeAdapter() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean probeAdapterConnected() throws TrackerException {
		return false;
	}

	@Override
	public ProbeCompensationData calcProbeCompensationParameters(
		double[] x, double[] y, double[] z, double[] pitch, double[] roll, double[] yaw)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public ProbeCalibrationData calibrateProbeTip(double[] x, double[] y, double[] z,
		double[] pitch, double[] roll, double[] yaw) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public ProbeCalibrationData calibrateISOProbeTip(double[] x, double[] y,
		double[] z) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void updateProbeCompensationParameters(Probe thePro,
		ProbeCompensationData proCompData) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void updateProbeCompensationParameters(Probe thePro, double str,
		double pivot, double over) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean sixDofEnabled() throws TrackerException {
		return false;
	}

	@Override
	public void changeSixDofEnableState(boolean newState)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public int probeBatteryChargeRemaining() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void removeAllProbes() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void removeAllFactoryProbes() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public double getDelayFromPassiveToActiveFollowMe()
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void setDelayFromPassiveToActiveFollowMe(double delayInSeconds)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public int probeBatteryState() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean probeBatteryStateChangeEventSupported()
		throws TrackerException {
		return false;
	}

	@Override
	public boolean wirelessStateChangeSupported() throws TrackerException {
		return false;
	}

	@Override
	public void changeWirelessState(boolean newSate)
		throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean wirelessOn() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean isCatEyeTargetCapable() throws TrackerException {
		return false;
	}

	@Override
	public boolean laserOn() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public void changeLaserState(boolean val) throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public int connectionType() {
		int connectionType = 0;
		// Reports 0 while disconnected.
		if (isConnected()) {
			connectionType = Tracker.getTrkConnectionType();
		}
		return connectionType;
	}

	@Override
	public int runAutomatedComp() throws TrackerException {
		throw new UnsupportedFeatureException(Tracker.res
			.getString("Feature_Not_Supported"));
	}

	@Override
	public boolean homeRequired() throws TrackerException {
		return false;
	}

	@Override
	public boolean autoCompRequired() throws TrackerException {
		return false;
	}

	private String ipAddressToUse = null;
	private boolean printOutput = false;

}
