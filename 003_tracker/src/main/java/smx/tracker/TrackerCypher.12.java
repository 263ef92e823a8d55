package smx.tracker;
import java.util.Date;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

/**
 * Class: TrackerCypher Purpose: Interface to Tracker with Cypher systems
 * 
 */
public class TrackerCypher implements TrackerInterface {

    // the FTP client interface
    private CypherFtp ftpClient = null;

    // True if communicating with the tracker
    private boolean cmdInProgress = false;

    // cache old tags for performance
    private MeasureCfg oldmeasureCfg = null;
    /**
     * Each cached tag array is kept alongside its config, and disconnectFtp clears all of them
     * together.
     */
    private DataTag[] oldmeasureTags = null;
    private MeasureCfg oldbkndMeasureCfg = null;
    private DataTag[] oldbkndMeasureTags = null;
    private MeasureCfg oldfactoryBkndMeasureCfg = null;
    private DataTag[] oldfactoryBkndMeasureTags = null;

    // last MCU firmware version read from the tracker
    private long MCUVersionNumber = 0;

    // has factory done a connect to the tracker?
    private boolean factoryConnect = false;
    // and then did they disconnect?
    private boolean factoryDisconnect = false;
    // IP Address to use (might be static or the IP that we are currently
    // connected with)
    private String ipAddressToUse = null;
    /**
     * Set true only by factoryDisconnect(String) after a factory login with the given password
     * succeeds; connectFtp sets it back to false.
     */
    private boolean localFactoryAccess = false;

    /**
     * Checks whether the last angular accuracy check passed and was run after
     * the tracker was initialized.
     * 
     * @return true if the last AAC ran after initialization and passed
     * @throws TrackerException
     */
    @Override
    public boolean didAACPassSinceInitialization() throws TrackerException {
        ApplicationResults results = applicationResults("AngularAccuracy");
        long aacTime = results.getTime();
        // The result time is taken as seconds since the epoch and scaled to the milliseconds that
        // Date expects.
        Date aacDate = new Date(aacTime * 1000L);
        log("Last AAC: " + results.getResult() + ", ran @ : " + results.getTime()
                + " Date: " + aacDate.toString() + " (Details:"
                + results.getDetails() + ")");
        Object[] powerupTime = getTrackerPowerupTime();
        boolean passed = false;
        // When nothing was read the method returns false without throwing.
        if (powerupTime != null) {
            if (!((Boolean) powerupTime[0]).booleanValue()) {
                log("Failed to get the tracker start up time. Possible communication issue.");
                throw new TrackerException(Tracker.res
                        .getString("Failed_Communication_Issue"));
            }
            // seconds since the tracker was powered on
            long poweredOnSeconds = ((Long) powerupTime[1]).longValue();
            long now = System.currentTimeMillis();
            // seconds after power on at which the tracker was initialized
            long initSeconds = -1L;
            // Starts as not initialized, so a two-entry reply without init data ends with passed
            // false, never true.
            int initStatus = 1;
            if (powerupTime.length > 2) {
                initSeconds = ((Long) powerupTime[2]).longValue();
                initStatus = ((Integer) powerupTime[3]).intValue();
            }
            log("Tracker Powered on since @ " + poweredOnSeconds
                    + " seconds, in other words @ "
                    + new Date(now - poweredOnSeconds * 1000L).toString());
            if (initStatus != 0) {
                log("Tracker is not initialized yet!");
            } else {
                // Initialization time as wall clock: now minus the seconds between init and now.
                // With 3600 s powered on and init at 600 s, init was 3000 s ago, so initMillis =
                // now - 3,000,000.
                long initMillis = now - (poweredOnSeconds - initSeconds) * 1000L;
                log("Tracker initialized @ " + initSeconds
                        + " seconds since powered on, in other words @ "
                        + new Date(initMillis).toString());
                // Both sides are in milliseconds. An AAC stamped at or after the init moment
                // counts; an earlier one is ignored even if it passed.
                if (aacTime * 1000L >= initMillis) {
                    if (results.getResult().trim().equalsIgnoreCase("pass")) {
                        log("Last AAC since initializing the tracker passed, so OK to use the tracker :) .");
                        passed = true;
                    } else {
                        passed = false;
                        log("Last AAC that was run after initializing the tracker failed. Re-run AAC.");
                    }
                } else {
                    passed = false;
                    log("Tracker accuracy is not checked since initializing the tracker. Run AAC.");
                }
            }
        }
        return passed;
    }

    /**
     * @return { success flag, seconds since power on, initialization time,
     *         initialization status } or null if nothing was read
     * @throws TrackerException
     */
    private Object[] getTrackerPowerupTime() throws TrackerException {
        Object[] data = readOneTimeData(new DataTag[] {
                new DataTagUnsigned32("system.os_init.time.value"),
                new DataTagUnsigned32("system.zero_correct.time.value"),
                new DataTagUnsigned16("system.zero_correct.time.status") });
        if (data != null) {
            // Order matters to didAACPassSinceInitialization: os_init time gives seconds since
            // power on, zero_correct time gives the init time, and its status gives the init
            // status. The 32-bit tags come back as Long and the 16-bit tag as Integer, which
            // matches the casts made there.
            return new Object[] { new Boolean(true), (Long) data[0], data[1],
                    data[2] };
        }
        return null;
    }

    /**
     * 
     * @return Boolean isNoUICompCalCapable()
     *         <p>
     *         Returns true if the tracker has NoUICompCal provided as part of
     *         compensation IT, false otherwise
     *         <p>
     * @throws N/A
     */
    @Override
    public boolean isNoUICompCalCapable() throws TrackerException {
        try {
            // Passing null as the parameter types means a method with no parameters is looked up.
            // Any exception gives false, including one thrown by getCompITSuperClass itself.
            getCompITSuperClass().getMethod("isNoUICompCalCapable", null);
            return true;
        }
        // If can't create the method it means the offending function doesn't
        // exist which
        // means you aren't capable.
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Only a status of 0 counts as present; any other status is read as no battery. An unknown
     * number throws before the tracker is read.
     */
    private boolean batteryPresent(int number) throws TrackerException {
        // only batteries 1 and 2 are known
        if (number != 1 && number != 2) {
            throw new UnsupportedFeatureException(Tracker.res
                    .getString("Unknown_Battery_Number"));
        }
        Object[] data = readOneTimeData(new DataTag[] { new DataTagUnsigned16(
                "system.power.battery" + number + ".percent_remaining.status") });
        // normal status is 0
        if (((Integer) data[0]).intValue() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param which
     *            The battery number to access: 1 or 2.
     * @return The percentage of battery life remaining.
     * 
     * @throws TrackerException
     */
    @Override
    public int batteryChargeRemaining(int which) throws TrackerException {
        // throws error if battery isn't present
        if (!batteryPresent(which)) {
            throw new InternalDeviceFailureException(Tracker.res
                    .getString("Battery_Not_Present"));
        }
        Object[] data = readOneTimeData(new DataTag[] {
                new DataTagUnsigned32("system.power.battery" + which
                        + ".percent_remaining.value"),
                new DataTagUnsigned16("system.power.battery" + which
                        + ".percent_remaining.status") });
        // normally status is a 0
        if (((Integer) data[1]).intValue() != 0) {
            throw new InternalDeviceFailureException(Tracker.res
                    .getString("Battery_Error"));
        }
        // Narrowed from the unsigned 32-bit value; a percentage fits in an int.
        return (int) ((Long) data[0]).longValue();
    }

    /**
     * 
     * @param password
     * 
     * @throws TrackerException
     */
    @Override
    public void factoryDisconnect(String password) throws TrackerException {
        CypherFtp client = new CypherFtp();
        try {
            // This throwaway connection only checks the password. A failed login throws
            // PermissionException before any disconnect is done.
            client.connect(ipAddressToUse, "factory", password);
            localFactoryAccess = true;
            client.disconnect();
        } catch (FtpException ex) {
            throw new PermissionException(Tracker.res
                    .getString("Connect_As_Factory_To_Use_The_Method"));
        }
        factoryDisconnect();
    }

    /**
     * 
     * @param which
     *            The battery number to access: 1 or 2.
     * @return A constant indicating a battery state.<br>
     *         TrackerBattery.PRESENT<br>
     *         TrackerBattery.REMOVED<br>
     *         TrackerBattery.LOW_ALARM<br>
     *         TrackerBattery.CRITICAL_ALARM
     * 
     * @throws TrackerException
     */
    @Override
    public int batteryState(int which) throws TrackerException {
        if (!batteryPresent(which)) {
            // battery removed
            return 4;
        }
        Object[] data = readOneTimeData(new DataTag[] {
                new DataTagUnsigned32("system.power.battery" + which
                        + ".alarm1.value"),
                new DataTagUnsigned32("system.power.battery" + which
                        + ".alarm2.value"),
                new DataTagUnsigned16("system.power.battery" + which
                        + ".alarm1.status"),
                new DataTagUnsigned16("system.power.battery" + which
                        + ".alarm2.status") });
        int alarm1Status = ((Integer) data[2]).intValue();
        int alarm2Status = ((Integer) data[3]).intValue();

        if (alarm1Status != 0 || alarm2Status != 0) {
            throw new InternalDeviceFailureException(Tracker.res
                    .getString("Battery_Error"));
        }
        int alarm1Value = (int) (((Long) data[0]).longValue());
        int alarm2Value = (int) (((Long) data[1]).longValue());
        // Both alarm statuses were checked as 0 above. The larger of the two alarm values decides
        // the returned state.
        int alarmValue = (alarm1Value > alarm2Value) ? alarm1Value : alarm2Value;
        return getExtendedTrkBatteryState(alarmValue);
    }

    /**
     * This toggles the power button of the tracker. If true, pressing the power
     * button on the tracker will shut it down
     * 
     * @param enable
     *            To enable the tracker to be powered down by the power button.
     * 
     * @throws TrackerException
     */
    @Override
    public void changePowerButtonState(boolean enable)
            throws TrackerException {
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "system.power.button.value") };
        // 2 enables the power button, 1 disables it
        long value = (enable) ? 2 : 1;
        writeOneTimeData(tag, new Object[] { new Long(value) });
        // need to reload power psoc config
        trackerCommand("savecfg power_psoc", 180000);
    }

    /**
     * Reports if disabling the power button is allowed.
     * 
     * @return true if the power button is currently allowed to shut the tracker off.
     * 
     * @throws TrackerException
     */
    @Override
    public boolean powerButtonState() throws TrackerException {
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "system.power.button.value") };

        Object[] data = readOneTimeData(tag);
        // 2 means the power button is enabled
        if (((Long) data[0]).longValue() == 2) {
            return true;
        }
        return false;
    }

    /**
     * 
     * Connects to ftp to the target.
     */
    private void connectFtp(String ipAddress, String user, String password)
            throws ConnectFailedException {
        // The field is set back to null on failure. The flags change only after a successful
        // connect, and that also clears localFactoryAccess.
        ftpClient = new CypherFtp();
        try {
            ftpClient.connect(ipAddress, user, password);
            factoryConnect = true;
            factoryDisconnect = false;
            localFactoryAccess = false;
        } catch (FtpException exception) {
            ftpClient = null;
            throw new ConnectFailedException(exception.toString());
        }
    }

    /**
     * 
     * Disconnects ftp to the target.
     */
    private void disconnectFtp() throws DisconnectFailedException {
        // On FtpIOException or FtpNoResponseException nothing below the disconnect runs. The
        // client reference, flags and caches then keep their old values.
        try {
            ftpClient.disconnect();
            ftpClient = null;
            factoryDisconnect = true;
            factoryConnect = false;
            // Cached measure configs and tags are dropped with the connection, so a new connection
            // starts with no cache.
            oldmeasureCfg = null;
            oldmeasureTags = null;
            oldbkndMeasureCfg = null;
            oldbkndMeasureTags = null;
            oldfactoryBkndMeasureCfg = null;
            oldfactoryBkndMeasureTags = null;
        } catch (FtpIOException e) {
            // ignored
        } catch (FtpNoResponseException e) {
            // ignored
        } catch (FtpException e) {
            throw new DisconnectFailedException();
        }
    }

    /**
     * Reboots the tracker.
     * 
     * @throws TrackerException
     */
    @Override
    public void reboot() throws TrackerException {
        // The flag is set and cleared under this object's monitor. The finally block clears it on
        // every exit, including exceptions.
        synchronized (this) {
            cmdInProgress = true;
        }
        try {
            String name = "user";
            String passwd = "";
            if (factoryPrivilege()) {
                name = "factory";
                passwd = "<factory-password>";
            }
            CypherFtp client = new CypherFtp();
            // A separate client with the same credentials carries the reboot command. The main
            // connection is closed below, before the tracker goes down.
            try {
                if (client != null) {
                    client.connect(ipAddressToUse, name, passwd);
                }
            } catch (FtpException ex) {
                throw new TrackerException(
                        Tracker.res
                                .getString("Failed_To_Establish_Communications_To_Reboot_Tracker"));
            }
            // Closing also clears the tag caches. Failures are ignored so the reboot still goes
            // ahead.
            try {
                disconnectFtp();
            } catch (Exception ex) {
            }
            boolean useftp2 = true;
            try {
                if (client != null) {
                    // might take 10 seconds to reboot.
                    int ret = client.command("reboot", 10000);
                    if (ret != 200) {
                        throw exceptionFromResponse(ftpClient, ret);
                    }
                }
            } catch (Exception ex) {
                useftp2 = false;
                if (client != null) {
                    try {
                        client.disconnect();
                    } catch (FtpException exx) {
                        // just can't disconnect.
                    }
                }
            } finally {
                String error = Tracker.res.getString("Failed_To_Reboot_Tracker");
                boolean status = false;
                // If the reboot command failed, the session is still reconnected, but line 411
                // throws anyway. The caller gets an error with the connection restored.
                if (!useftp2) {
                    try {
                        connectFtp(ipAddressToUse, name, passwd);
                        status = true;
                    } catch (Exception e) {
                        error = Tracker.res
                                .getString("Failed_To_Reboot_Tracker_Communications_Failed");
                    }
                } else {
                    // wait for the tracker to come back up, then reconnect
                    try {
                        // Waits 30 s, then tries up to 15 connects 10 s apart; the sleep also
                        // follows the last failed try. The worst case is 30 + 15 * 10 = 180 s plus
                        // connect time.
                        Thread.sleep(30000);
                    } catch (InterruptedException ie) {
                    }
                    int cnt = 0;
                    while (!status && cnt < 15) {
                        try {
                            connectFtp(ipAddressToUse, name, passwd);
                            status = true;
                        } catch (Exception e) {
                            error = Tracker.res
                                    .getString("Failed_To_Connect_After_Reboot");
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException ie) {
                            }
                        }
                        cnt++;
                    }
                }
                if (!useftp2 || !status) {
                    throw new TrackerException(error);
                }
            }
        } finally {
            synchronized (this) {
                cmdInProgress = false;
            }
        }
        // Runs only when the reconnect succeeded; every failure path has already thrown.
        initSixDof();
        registerTrackerEvents();
    }
    
    private void comboSearchInternal_New(double azimuthGuess, double zenithGuess, 
            double distanceGuess, double azimuthCapture, 
            double zenithCapture, boolean searchPattern, boolean lockOnTarget,
            double az, double ze) throws TrackerException {
        if (!checkFirmwareValidForForceGesture()) {
            throw new TrackerException(Tracker.res
                    .getString("Upgrade_Firmware_Combo_Search"));
        }
        DataTag[] tag = null;
        Object[] data = null;
        double[] bi = new double[2];
        String command = null;
        if (lockOnTarget) {
            command = "force_gesture "; // the lock on target command
        } else {
            command = "force_gesture2 "; // the no lock on target command
        }
        // format of command: force_gesture <az> <ze>
        // --distance <dist> --azimuth_limit <azlimit> --zenith_limit <zelimit>
        // --no_spiral
        tag = new DataTag[] {
                new DataTagDouble("position_device.azimuth_encoder.reading.value"),
                new DataTagDouble("position_device.zenith_encoder.reading.value") };
        // bi holds the encoder angles from before the grab. It is the reference point for the
        // capture window check below.
        data = readOneTimeData(tag);
        bi[0] = ((Double) data[0]).doubleValue();
        bi[1] = ((Double) data[1]).doubleValue();
        // The numbers are added with Java's double formatting, so very small or large values
        // appear in E notation, e.g. 1.0E-4.
        command += azimuthGuess + " " + zenithGuess;
        if (distanceGuess > 0) {
            command += " --distance " + distanceGuess;
        }
        // Limits are sent only when both are positive and the firmware is at least 1.2.
        if (checkFirmwareValidForAzimuthZenithLimitInForceGesture()
                && azimuthCapture > 0 && zenithCapture > 0) {
            command += " --azimuth_limit " + azimuthCapture;
            command += " --zenith_limit " + zenithCapture;
        }
        // Target angles are sent only when the firmware is at least 2.6.
        if (checkFirmwareValidForAzimuthZenithTargetInForceGesture()) {
            command += " --azimuth_target " + az;
            command += " --zenith_target " + ze;
        }
        if (!searchPattern) {
            command += " --no_spiral";
        }
        command += " --use_tracking_center";
        // give it 75 seconds to do the grab
        trackerCommand(command, 25000 * 3);
        if (searchPattern) {
            // search for the target if there is no absolute lock yet
            tag = new DataTag[] { new DataTagUnsigned32(
                    "position_device.adm.state") };
            data = readOneTimeData(tag);
            // A state of 10 is taken as absolute lock. Search failures are ignored because the
            // lock check below decides the outcome.
            if (((Long) data[0]).intValue() != 10) {
                if (distanceGuess > 0) {
                    try {
                        search(0.025, distanceGuess, 5000);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        // Without a distance guess the search uses 15.0 as the distance.
                        search(0.025, 15.0, 5000);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // now make sure an absolute lock was gotten on a target and within the
        // ootLimits
        tag = new DataTag[] { new DataTagUnsigned32("position_device.adm.state") };
        data = readOneTimeData(tag);
        // No target fails at once. A target without lock gets one more read after 500 ms.
        if (!targetPresent()
                || ((Long) data[0]).intValue() != 10) {
            if (!targetPresent()) {
                // don't try again
                throw new TrackerException(
                        Tracker.res.getString("Cameras_Failed_To_Find_Target"));
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            tag = new DataTag[] { new DataTagUnsigned32(
                    "position_device.adm.state") };
            data = readOneTimeData(tag);
            if (!targetPresent()
                    || ((Long) data[0]).intValue() != 10) {
                throw new TrackerException(
                        Tracker.res.getString("Cameras_Failed_To_Find_Target"));
            }
        }
        // The capture window check runs only when both limits are positive.
        if (azimuthCapture > 0 && zenithCapture > 0) {
            double[] center = new double[2];
            // Both guesses negative means no guess was given, so the current encoder angles become
            // the found center.
            if (azimuthGuess < 0 && zenithGuess < 0) {
                tag = new DataTag[] {
                        new DataTagDouble(
                                "position_device.azimuth_encoder.reading.value"),
                        new DataTagDouble(
                                "position_device.zenith_encoder.reading.value") };
                data = readOneTimeData(tag);
                center[0] = ((Double) data[0]).doubleValue();
                center[1] = ((Double) data[1]).doubleValue();
            } else {
                // With a guess, the reference point becomes the requested angles instead of the
                // encoder angles from before the grab.
                bi[0] = azimuthGuess;
                bi[1] = zenithGuess;

                // check to see whether absolute tracking
                tag = new DataTag[] { new DataTagUnsigned32(
                        "position_device.adm.state") };
                data = readOneTimeData(tag);
                if (((Long) data[0]).intValue() == 10) {
                    // get new look angles to target.
                    tag = new DataTag[] {
                            new DataTagDouble("target.corrected.azimuth.value"),
                            new DataTagDouble("target.corrected.zenith.value") };
                    data = readOneTimeData(tag);
                    center[0] = ((Double) data[0]).doubleValue();
                    center[1] = ((Double) data[1]).doubleValue();
                } else {
                    // there is no new target center, so using encoder position
                    tag = new DataTag[] {
                            new DataTagDouble(
                                    "position_device.azimuth_encoder.reading.value"),
                            new DataTagDouble(
                                    "position_device.zenith_encoder.reading.value") };
                    data = readOneTimeData(tag);
                    center[0] = ((Double) data[0]).doubleValue();
                    center[1] = ((Double) data[1]).doubleValue();
                }
            }
            double reqaz = center[0];
            double reqze = center[1];
            // IEEEremainder wraps angles into [-pi, pi]. Wrapping the difference too keeps it
            // short across the seam: reqaz 6.2 and actaz 0.1 give 6.1, which wraps to about
            // -0.1832, so azdiff is 0.1832.
            reqaz = Math.IEEEremainder(reqaz, 2.0 * Math.PI);
            reqze = Math.IEEEremainder(reqze, 2.0 * Math.PI);
            double actaz = bi[0];
            double actze = bi[1];
            actaz = Math.IEEEremainder(actaz, 2.0 * Math.PI);
            actze = Math.IEEEremainder(actze, 2.0 * Math.PI);
            double azdiff = Math.IEEEremainder(reqaz - actaz, 2.0 * Math.PI);
            azdiff = Math.abs(azdiff);
            double zediff = Math.IEEEremainder(reqze - actze, 2.0 * Math.PI);
            zediff = Math.abs(zediff);
            // check to see if the grab took:
            // the initial beam intersect is within the window of
            // azimuthCapture, zenithCapture of the final beam found during force
            // grab
            if (azdiff > azimuthCapture || zediff > zenithCapture) {
                // need to get the new look angles
                tag = new DataTag[] {
                        new DataTagDouble(
                                "position_device.azimuth_encoder.reading.value"),
                        new DataTagDouble(
                                "position_device.zenith_encoder.reading.value") };
                // Second try uses fresh encoder angles against the same reference point; actaz and
                // actze are not recomputed.
                data = readOneTimeData(tag);
                center[0] = ((Double) data[0]).doubleValue();
                center[1] = ((Double) data[1]).doubleValue();
                reqaz = center[0];
                reqze = center[1];
                reqaz = Math.IEEEremainder(reqaz, 2.0 * Math.PI);
                reqze = Math.IEEEremainder(reqze, 2.0 * Math.PI);
                azdiff = Math.IEEEremainder(reqaz - actaz, 2.0 * Math.PI);
                azdiff = Math.abs(azdiff);
                zediff = Math.IEEEremainder(reqze - actze, 2.0 * Math.PI);
                zediff = Math.abs(zediff);
                if (azdiff > azimuthCapture || zediff > zenithCapture) {
                    // move the tracker back to the initial position
                    if (azimuthGuess < 0 && zenithGuess < 0) {
                        String lookAngleCmd = "moveaxis " + bi[0] + " "
                                + bi[1] + " " + 'a'; // 'a' for absolute
                        trackerCommand(lookAngleCmd, 15000);
                    } else {
                        move(bi[0], bi[1], distanceGuess, false);
                    }
                    // now throw the exception
                    String message = Tracker.res
                            .getString("Cameras_Failed_To_Find_Target_OOT");
                    throw new TrackerException(message);
                }
            }
        }
    }
    
    /**
     * True for firmware 1.1.24 or later, compared field by field in order.
     */
    private boolean checkFirmwareValidForForceGesture() throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 1) {
            return false;
        } else if (version[0] == 1) {
            if (version[1] < 1) {
                return false;
            } else if (version[1] == 1) {
                if (version[2] < 24) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * True for firmware 1.2 or later.
     */
    private boolean checkFirmwareValidForFollowMe() throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 1) {
            return false;
        } else if (version[0] == 1) {
            if (version[1] < 2) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Every check reads the tracker again and overwrites MCUVersionNumber with the raw value read.
     */
    private int[] getFirmwareVersionNumber() throws TrackerException {
        DataTag[] tag = new DataTag[] {
                new DataTagUnsigned32("system.version.mcu_firmware.num.value") };
        Object[] data = readOneTimeData(tag);
        MCUVersionNumber = ((Long) data[0]).longValue();
        return convertToVersionNumber(MCUVersionNumber);
    }
    
    /**
     * @return Returns true if the connected tracker supports follow me mode.
     * 
     * @throws TrackerException
     */
    @Override
    public boolean isFollowMeCapable() throws TrackerException {
        return checkFirmwareValidForFollowMe();
    }
    
    /**
     * Returns false if the firmware does not support follow me mode.
     * @return Returns true if this tracker has follow me mode turned on.
     * 
     * @throws TrackerException
     */
    @Override
    public boolean isFollowMeOn() throws TrackerException {
        if (!checkFirmwareValidForFollowMe()) {
            return false;
        }
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "target_camera.use_smartlock_on_beam_break") };
        Object[] data = readOneTimeData(tag);
        // Only exactly 1 counts as on.
        if (((Long) data[0]).intValue() == 1) {
            return true;
        }
        return false;
    }
    
    /**
     * @param enabled Set to true to automatically enabled follow me mode
     * 
     * @throws TrackerException
     */
    @Override
    public void changeFollowMeState(boolean enabled) throws TrackerException {
        if (!checkFirmwareValidForFollowMe()) {
            throw new TrackerException(Tracker.res
                    .getString("Upgrade_Firmware_Follow_Me"));
        }
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "target_camera.use_smartlock_on_beam_break") };
        if (enabled) {
            // 1 turns follow me on and 0 turns it off. savecfg follows with a 15 s timeout.
            writeOneTimeData(tag, new Object[] { new Long(1) });
        } else {
            writeOneTimeData(tag, new Object[] { new Long(0) });
        }
        trackerCommand("savecfg", 15000);
    }
    
    /**
     * The radius of the search area around the target.
     * @return Returns search radius of this tracker.
     * @throws TrackerException
     */
    @Override
    public double getFollowMeSearchRadius() throws TrackerException {
        if (!checkFirmwareValidForFollowMe()) {
            throw new TrackerException(Tracker.res
                    .getString("Upgrade_Firmware_Follow_Me"));
        }
        DataTag[] tag = new DataTag[] { new DataTagDouble(
                "target_camera.smartlock_search_radius_from_center_distance") };
        Object[] data = readOneTimeData(tag);
        return ((Double) data[0]).doubleValue();
    }

    /**
     * @param radius:
     *            The radius of the search area around the target center.
     * 
     * @throws TrackerException
     */
    @Override
    public void changeFollowMeSearchRadius(double radius)
            throws TrackerException {
        if (!checkFirmwareValidForFollowMe()) {
            throw new TrackerException(Tracker.res
                    .getString("Upgrade_Firmware_Follow_Me"));
        }
        // Accepts 0 to 20 inclusive. NaN fails both comparisons and is rejected.
        if (!(radius >= 0.0 && radius <= 20.0)) {
            throw new TrackerException(Tracker.res
                    .getString("Search_Radius_Out_Of_Range_Follow_Me"));
        }
        DataTag[] tag = new DataTag[] { new DataTagDouble(
                "target_camera.smartlock_search_radius_from_center_distance") };
        writeOneTimeData(tag, new Object[] { new Double(radius) });
        trackerCommand("savecfg", 15000);
    }

    /**
     * 
     * @return boolean
     * @throws TrackerException
     */
    private boolean checkFirmwareValidForAzimuthZenithTargetInForceGesture()
            throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 2) {
            return false;
        } else if (version[0] == 2) {
            if (version[1] < 6) {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * @return boolean
     * @throws TrackerException
     */
    private boolean checkFirmwareValidForAzimuthZenithLimitInForceGesture()
            throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 1) {
            return false;
        } else if (version[0] == 1) {
            if (version[1] < 2) {
                return false;
            }
        }
        return true;
    }

    private boolean checkFirmwareValidForAutomationModeAllTargetTypes()
            throws TrackerException {
        int[] version = getFirmwareVersionNumber();
        if (version[0] < 1) {
            return false;
        } else if (version[0] == 1) {
            if (version[1] < 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines if six degree of freedom is allowed on this tracker. <br>
     * This function is applicable to Cypher only.
     * 
     * @return true if the tracker is six-degree of freedom capable
     * @throws TrackerException
     */
    @Override
    public boolean sixDofCapable() throws TrackerException {
        DataTag[] tag = new DataTag[] { new DataTagUnsigned32(
                "system.serial_type.value") };
        Object[] data = readOneTimeData(tag);
        // bit 0x20 marks six degree of freedom support
        int val = ((Long) data[0]).intValue();
        if ((val & 0x20) == 0) {
            return false;
        }
        return true;
    }

}
