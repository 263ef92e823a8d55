package smx.tracker;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;
import smx.ftp.FtpNoResponseException;

/**
 *
 * The Cypher class implements the Cypher tracker series.
 * <p>
 * In this tracker series, the client commands the server by writing to a
 * command file via FTP. The client requests data from the server via separate
 * requests to files on the server. The data must be parsed by the tracker
 * class.
 * <p>
 *
 */
public class TrackerCypher implements TrackerInterface{

    private CypherFtp ftpClient = null;

    private long MCUVersionNumber = 0;

	/**holds 6dof flag*/
	boolean sixDofCapableTrk = false;

	/**holds the parsed information from 6PRB info data member*/
	ProbeInfoParser parser = null;
	
	/**The interface name to track changes in probe info and version*/
	String genProbeChangeEventTagName = "sixdof.probe_software.change.value";
	
	/**Whether the probe change event tag is supported*/
	boolean genProbeChangeTagSupported = false;

	/**The prefix for the Probe (Adapter) serial number*/
	String probeAdapterNamePrefix = "6PRB";
	private int[] mcuVNum;

	private long powerVersionNumber = -1;

	boolean isCatEyeTargetCapable = false;

	static String sessionId = "";
	boolean sessionIdFound = false;

	private static boolean communicationDropSupported = false;

	private Object[] readProbeCompensationResult_old() throws TrackerException {
		TrackerException exception = null;
		Object[] values = null;
		int tries = 0;
		// Up to three attempts. Only errors during or after the transfer count as a retry; a
		// failed start throws at once.
		while (tries < 3) {
			exception = null;
			try {
				int response = receiveFTPStart(ftpClient, "\\data\\tip_compensation.dat");
				// 150 is the FTP reply that the data connection is about to open; any other reply
				// ends the read with an exception.
				if (150 != response) {
					throw exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException ex) {
				throw convertFtpExc(ex);
			}
			try {
				while (true) {
					String fileLine = ftpClient.receiveLine();
					if (null == fileLine) {
						break;
					}

					try {
						if (null != fileLine) {

                            int tClass = 0, numSamples = 0;
                            double avgXTop = 0.0, avgYTop = 0., avgZTop = 0.;

                            StringTokenizer st = new StringTokenizer(fileLine, ",");
                            tClass = Integer.parseInt(st.nextToken().trim());
                            numSamples = Integer.parseInt(st.nextToken().trim());
                            avgXTop = Double.parseDouble(st.nextToken().trim());
                            avgYTop = Double.parseDouble(st.nextToken().trim());
                            avgZTop = Double.parseDouble(st.nextToken().trim());

                            // Each parsable line replaces the previous result, so only the last
                            // good line is returned. The order is X, Y, Z, class, sample count.
                            values = new Object[] { new Double(avgXTop), new Double(
                                    avgYTop), new Double(avgZTop), new Integer(tClass),
                                    new Integer(numSamples) };
                        }
					} catch (NumberFormatException ex) {
						// Malformed line ignored
					}
				}
			} catch (FtpNoResponseException ex) {
				/* No response was received; keep the values
                 * read so far.
                 */
			} catch (FtpException ex) {
				exception = convertFtpExc(ex);
			} finally {
				// The transfer is always closed, even after an error, before the next attempt or
				// the return.
				try {
					int response = ftpClient.receiveEnd();
					// 226 is the FTP reply for a completed transfer. Here a bad end reply
					// overwrites any earlier transfer error.
					if (226 != response) {
						exception = exceptionFromResponse(ftpClient, response);
					}
				} catch (FtpException ex) {
					if (null == exception) {
						exception = convertFtpExc(ex);
					}
				}
			}
			if (null != exception) {
				++tries;
			} else {
				break;
			}
		}
		// This holds only when all three attempts ended in an error; the last error is thrown.
		if (tries == 3 && null != exception) {
			throw exception;
		}
		// Null if no line could be parsed.
		return values;
	}

	/**
	 * All six arrays must have at least avgXTop.length entries. Each sample becomes one
	 * comma-separated line, e.g. 1.0,2.0,3.0,4.0,5.0,6.0.
	 */
	private void sendProbeCompensationData(double[] avgXTop, double[] avgYTop, double[] avgZTop, double avgXTarget[], double avgYTarget[], double avgZTarget[]) throws TrackerException {
		ArrayList<String> contents = new ArrayList<String>(avgXTop.length);
		for (int i = 0; i < avgXTop.length; i++) {
			contents.add(avgXTop[i] + "," + avgYTop[i] + "," + avgZTop[i] + "," + avgXTarget[i] + "," + avgYTarget[i] + "," + avgZTarget[i]);
		}

		writeFileContents(ftpClient,
                  "\\data\\raw_tip_samples.dat", contents);
	}

	private Object[] readProbeCompensationResult() throws TrackerException {
		String fileContents = readFileContents(ftpClient, "\\data\\tip_compensation.dat");
		Object[] values = null;
		// An empty result counts as failure, because readFileContents returns an empty string
		// rather than null when nothing is read.
		if (fileContents == null || fileContents.length() == 0) {
			throw new TrackerException("Failed to obtain calibration results");
		}
		try {
            if (null != fileContents) {

                int tClass = 0, numSamples = 0;
                double avgXTop = 0.0, avgYTop = 0., avgZTop = 0.;

				double stdDevXTop = 0.0, stdDevYTop = 0., stdDevZTop = 0.;

                // readFileContents joins lines without separators, so the whole file is parsed as
                // one comma list: class, sample count, three averages, three standard deviations.
                StringTokenizer st = new StringTokenizer(fileContents, ",");
                tClass = Integer.parseInt(st.nextToken().trim());
                numSamples = Integer.parseInt(st.nextToken().trim());
                avgXTop = Double.parseDouble(st.nextToken().trim());
                avgYTop = Double.parseDouble(st.nextToken().trim());
                avgZTop = Double.parseDouble(st.nextToken().trim());

				stdDevXTop = Double.parseDouble(st.nextToken().trim());
				stdDevYTop = Double.parseDouble(st.nextToken().trim());
				stdDevZTop = Double.parseDouble(st.nextToken().trim());

                // This order differs from readProbeCompensationResult_old: class and count come
                // first here.
                values = new Object[] {new Integer(tClass),
                        new Integer(numSamples), new Double(avgXTop),
                        new Double(avgYTop), new Double(avgZTop),
						new Double(stdDevXTop), new Double(stdDevYTop), 
						new Double(stdDevZTop)};
            }
		} catch (NumberFormatException ex) {
			throw new TrackerException("Failed to obtain calibration results in the right format");
		}
		return values;
	}

	static void writeFileContents(CypherFtp ftpClient, String fileName,
                                  ArrayList fileContents) throws TrackerException {

		TrackerException exception = null;
        int tries = 0;
		// Same three-attempt rule as the reads: a failed start throws immediately, while send or
		// end errors are retried.
		while (tries < 3) {
			exception = null;
			try {
				logLine("in writeFileContents sendFTPStart : " + new java.util.Date().toString());
                int response = sendFTPStart(ftpClient, fileName);
				logLine("out writeFileContents sendFTPStart : " + response + ": " + new java.util.Date().toString());
				if (150 != response) {
					logLine("writeFileContents sendFTPStart exceptionFromResponse: " + new java.util.Date().toString());
					throw exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException ex) {
				throw convertFtpExc(ex);
			}
			try {
				logLine("in writeFileContents sendLine : " + new java.util.Date().toString());
				for (int i = 0; i < fileContents.size();i++) {
					ftpClient.sendLine((String)fileContents.get(i));
				}
                logLine("out writeFileContents sendLine : " + new java.util.Date().toString());
            } catch (FtpException ex) {
				exception = convertFtpExc(ex);
            } finally {
				try {
					logLine("in writeFileContents sendEnd : " + new java.util.Date().toString());
					// The end of the upload waits with a limit of 10000.
					int response = ftpClient.sendEnd(10000);
					logLine("out writeFileContents sendEnd : " + response + new java.util.Date().toString());
					// The first error is kept; an end-of-transfer error is recorded only if the
					// send itself succeeded.
					if (226 != response && null == exception) {
						logLine("writeFileContents sendEnd exceptionFromResponse: " + new java.util.Date().toString());
						exception = exceptionFromResponse(ftpClient, response);
					}
				} catch (FtpException ex) {
					if (null == exception) {
						exception = convertFtpExc(ex);
					}
                }
			}
            if (null != exception) {
				++tries;
            } else {
                break;
            }
		}
		if (tries == 3 && null != exception) {
				logLine("writeFileContents throw ex max tries: " + new java.util.Date().toString());
				throw exception;
		}
	}

	/**
	 * @param ftpClient
	 * @param fileName
	 * @return file contents or an empty string
	 */
	static String readFileContents(CypherFtp ftpClient, String fileName) throws TrackerException {
		String result = "";
		TrackerException exception = null;
        int tries = 0;
        while (tries < 3) {
			exception = null;
			int response;
			try {
				logLine("in readFileContents receiveFTPStart: " + new java.util.Date().toString());
                response = receiveFTPStart(ftpClient, fileName);
				logLine("out readFileContents after receiveFTPStart: " + response + " " + new java.util.Date().toString());
				if (150 != response) {
					logLine("readFileContents throw exceptionFromResponse receiveFTPStart: " + response + " " + new java.util.Date().toString());
					throw exceptionFromResponse(ftpClient, response);
				}
			} catch (FtpException ex) {
				throw convertFtpExc(ex);
			}
			try {
				logLine("in readFileContents receiveLine: " + response + " " + new java.util.Date().toString());
				try {
					while (true) {
						String fileLine = ftpClient.receiveLine();
						if (null == fileLine) {
							break;
						}
						// Lines are concatenated with no newline between them.
						result = result + fileLine;
					}
				} catch (FtpNoResponseException ex) {
	                /* No response was received; keep what
	                 * was read so far.
	                 */
				}
				logLine("out readFileContents receiveLine: " + response + " " + new java.util.Date().toString());
			} catch (FtpException ex) {
				exception = convertFtpExc(ex);
			} finally {
				try {
					logLine("in readFileContents receiveEnd: " + new java.util.Date().toString());
					int endResponse = ftpClient.receiveEnd();
					logLine("out readFileContents receiveEnd: " + endResponse + " " + new java.util.Date().toString());
					if (226 != endResponse) {
						logLine("readFileContents throw exceptionFromResponse receiveEnd: " + endResponse + " " + new java.util.Date().toString());
						exception = exceptionFromResponse(ftpClient, endResponse);
					}
				} catch (FtpException ex) {
					if (null == exception) {
						exception = convertFtpExc(ex);
					}
				}
            }
            if (null != exception) {
				++tries;
            } else {
                break;
            }
		}
		if (tries == 3 && null != exception) {
				logLine("readFileContents throw ex max tries: " + new java.util.Date().toString());
				throw exception;
		}
		return result;

	}

	@Override
	public boolean sixDofEnabled() throws TrackerException {
		Object[] values = readOneTimeData(new DataTag[] {
			new DataTagUnsigned32("sixdof.probe_adapter.pairing.enable.value")});
		// Only the value 1 counts as enabled.
		if (((Long) values[0]).intValue() == 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void changeSixDofEnableState(boolean state) throws TrackerException {
		checkIfSixDofCapable();
		writeOneTimeData(new DataTag[] {new DataTagUnsigned32("sixdof.probe_adapter.pairing.enable.value")}, new Object[] {new Long(state?1:0)} );
		trackerCommand("savecfg",15000);
	}

	@Override
	public int probeBatteryChargeRemaining() throws TrackerException {

		checkIfSixDofCapable();
		checkIfProbeAdapterConnected(); //throws exception if not

		Object[] values = readOneTimeData(new DataTag[] {
			new DataTagUnsigned32("sixdof.probe_adapter.battery.percent_remaining.value"),
			new DataTagUnsigned16("sixdof.probe_adapter.battery.percent_remaining.status") });

		int intOut = ((Integer)values[1]).intValue();
		// Bit 0x8000 in the status word marks a battery error; a zero status is never treated as
		// an error.
		if ( (intOut != 0) && ((intOut & 0x8000) != 0) ) {
			throw new InternalDeviceFailureException(Tracker.res.getString("Probe_Battery_Error"));
		}

		return (int) ((Long) values[0]).longValue();
	}

	private void generateProbeChangeEvent(long eventBitField) throws TrackerException{
		if(genProbeChangeTagSupported == true)
		{
			// The tag passes through 0 before each value, so two events with the same bit field
			// still produce two changes.
			writeOneTimeData(new DataTag[] {new DataTagUnsigned32(genProbeChangeEventTagName)}, new Object[] {new Long(0)});
			writeOneTimeData(new DataTag[] {new DataTagUnsigned32(genProbeChangeEventTagName)}, new Object[] {new Long(eventBitField)});
		}
	}
	
	private String getProbeSerialNum(String probeId){
		String strSerialPadding = "";
		// Pads the id with leading zeros to seven characters, e.g. "123" gives "6PRB0000123". Ids
		// of seven or more characters get no padding.
		int serialPadSize = 7 - probeId.length();
		for (int i = 0; i < serialPadSize; i++) {
			strSerialPadding = strSerialPadding + "0";
		}
		return probeAdapterNamePrefix+strSerialPadding+probeId;
	}
	
	@Override
		public void removeAllProbes() throws TrackerException {
		if ( !factoryPrivilege() ) {
			throw new PermissionException(Tracker.res.getString("Internal_API_Only"));
		}

		checkIfSixDofCapable();
		parser.removeAllProbes();
	}
	
	@Override
		public void removeAllFactoryProbes() throws TrackerException {
		if ( !factoryPrivilege() ) {
			throw new PermissionException(Tracker.res.getString("Internal_API_Only"));
		}

		checkIfSixDofCapable();
		parser.removeAllFactoryProbes();
	}
	
	@Override
	public double getDelayFromPassiveToActiveFollowMe() throws TrackerException {
		if (checkFirmwareValidForFollowMe() == false) {
			throw new TrackerException(Tracker.res.getString("Upgrade_Firmware_Follow_Me"));
		}

		Object[] values = readOneTimeData( new DataTag[] { new DataTagDouble("target_camera.smartlock_delay_before_restart")});
		return ((Double)values[0]).doubleValue();
	}

	@Override
	public void setDelayFromPassiveToActiveFollowMe(double val) throws TrackerException {
		if (checkFirmwareValidForFollowMe() == false) {
			throw new TrackerException(Tracker.res.getString("Upgrade_Firmware_Follow_Me"));
		}

		// Accepts 0 to 5 inclusive; NaN fails both comparisons and is rejected.
		if (!((val >= 0) && (val <= 5))) {
			throw new TrackerException(Tracker.res.getString("Delay_Out_Of_Range_Passive_to_Active_Follow_Me"));
		}

		writeOneTimeData( new DataTag[] { new DataTagDouble("target_camera.smartlock_delay_before_restart")}, new Object[] {new Double(val)});
		trackerCommand("savecfg",15000);
	}

	@Override
	public int probeBatteryState() throws TrackerException {
		checkIfSixDofCapable();
		checkIfProbeAdapterConnected(); //throws exception if not
		return probeBatteryState(((Integer) (readOneTimeData(new DataTag[] {
						new DataTagUnsigned16("sixdof.probe_adapter.battery.percent_remaining.status")})[0])).intValue());
	}

	private int probeBatteryState(int batteryState) throws TrackerException {

		// 0 when the status is zero, 1 when bit 0x0002 (charging) is set, otherwise 2.
		if (batteryState != 0)
		{
			if ((batteryState & 0x0002) != 0) { //check if charging
				//probe is charging
				return 1;
			}
			else
			{	//probe not charging
				return 2;
			}
		}
		else
		{
			return 0;
		}
	}

	@Override
	public boolean probeBatteryStateChangeEventSupported() throws TrackerException {
		if (this.sixDofCapableTrk && this.checkFirmware261AndLater()) 
			return true;
		else
			return false;
	}


	/**
	 * Compares the first three entries of mcuVNum as major, minor and patch against 2.6.1. mcuVNum
	 * must hold at least three entries.
	 */
	private boolean checkFirmware261AndLater() throws TrackerException {
		if (this.mcuVNum[0] < 2)
			return false;

		if (this.mcuVNum[0] == 2 && this.mcuVNum[1] < 6) 
			return false;

		if (this.mcuVNum[0] == 2 && this.mcuVNum[1] == 6 && this.mcuVNum[2] < 1)	
				return false;

		return true;
	}

	/**
	* changing wireless state is supported if mcu and power firmware version
	* supports it.
	*/
	@Override
	public boolean wirelessStateChangeSupported() throws TrackerException {
		if (this.wirelessCapable() == false) return false;

		long actual_mcu_vers = 0x02060400;
		long actual_power_vers = 0x01130000;
		// -1 marks "not yet read", so the power version is fetched once. A read that yields 0 is
		// cached as 0 and not fetched again.
		if (powerVersionNumber == -1) {
			powerVersionNumber = getPowerVersionNumber();
		}

		// Both thresholds are inclusive, and both the MCU and the power firmware must reach them.
		if (this.MCUVersionNumber >= actual_mcu_vers &&
				this.powerVersionNumber >= actual_power_vers ) {
			return true;
		} else {
			return false;
		}

	}

	/**
	* turn wifi on off
	*/
	@Override
	public void changeWirelessState(boolean state) throws TrackerException{
		if (wirelessCapable() == false)
			throw new TrackerException(Tracker.res.getString("Not_Wireless_Capable"));

		if (wirelessStateChangeSupported() == false)
			throw new UnsupportedFeatureException(Tracker.res.getString("Change_Wireless_State_not_Supported"));

		String cmd;
		if (state)
			cmd = "wifi on";
		else
			cmd = "wifi off";
		// Switching wifi gets a 180000 timeout, far longer than the 15000 used for savecfg.
		int timeout = 180000;
		executeTrackerCommand(cmd, timeout);
	}

	@Override
	public boolean wirelessOn() throws TrackerException {
		if (wirelessCapable() == false)
			return false;

		if (wirelessStateChangeSupported() == false) 
			return false;

		int wirelessStateConstant = 1;

		Object[] values = readOneTimeData( new DataTag[] { new DataTagUnsigned32("system.wifi.configuration.state.value")});
		long val = ((Long)values[0]).longValue();
		// The state value is narrowed to int; only 1 counts as on.
		if ((int)val == wirelessStateConstant) {
			return true;	
		} else {
			return false;
		}
	}

	private long getPowerVersionNumber() throws TrackerException {
		long versionNum = 0;	

		Object[] values = readOneTimeData(new DataTag[] {new DataTagUnsigned32("system.power.psoc_version_dc.value")});

		if (values != null) {
			if (values[0] != null) {
				versionNum = ((Long)values[0]).longValue();
			}
		}

		return versionNum;
	}

	@Override
	public boolean isCatEyeTargetCapable() throws TrackerException {
		return isCatEyeTargetCapable;
	}

	private double[] getCatEyeTargetOffset() throws TrackerException {
		Object[] values = readOneTimeData( new DataTag[] { new DataTagDouble("target.user.radius_offset"),
							new DataTagDouble("target.user.cateye.ball.diameter.value")});
		double dTargetOffset = ((Double)values[0]).doubleValue();
		double dCatEyeBallDia = ((Double)values[1]).doubleValue();

		// Returned in the order offset, then ball diameter.
		return new double[] {dTargetOffset, dCatEyeBallDia};
	}


	private Object[] getSessionId() {
		// Null when communication drop is unsupported; otherwise a pair of {file found, session
		// id}.
		if (!communicationDropSupported) {
			return null;
		}

		boolean bFileFound = false;
		String strOut = "";

		Object[] out = null;

		if (this.ftpClient == null)
		{
			// Without an FTP client, the result is not found with an empty id, and the stored id
			// is left unchanged.
			out = new Object[] { new Boolean(bFileFound), strOut};
			return out;
		}

		try
		{
			int response = this.ftpClient.receiveStart("\\data\\session.dat");
			if (150 == response)
			{
				// Only the first line of the session file is used; it can be null if the file is
				// empty.
				strOut = this.ftpClient.receiveLine();
				logLine("SessionID: " + strOut);
			}

		} catch (FtpException ex) {
			// session file could not be read; an empty id is kept
		} finally
		{
			try {
				// The end of the transfer is requested even when the start failed. The file counts
				// as found only on a 226 end reply.
				int response = this.ftpClient.receiveEnd();
				if (226 == response)
				{
					bFileFound = true;
				}

			}
			catch (FtpException ex)
			{
				// file is treated as not found
			}
		}

		// Marked as found even when the file was not, so callers must use the returned flag to
		// tell. sessionId is static and shared by every instance.
		this.sessionIdFound = true;
		this.sessionId = strOut;

		out = new Object[] { new Boolean(bFileFound), strOut};
		return out;
	}


	static void printTime(String prefix)
	{
		Date date = new Date();
		SimpleDateFormat dateFormat =
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		String strdate = dateFormat.format(date);

	}
}
