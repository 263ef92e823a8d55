package smx.tracker;

import java.io.BufferedReader;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

/**
 * The TrackerVector class is an implementation of the TrackerInterface.
 */
public class TrackerVector implements TrackerInterface {

    /** FTP client */
    private Ftp ftpClient = null;

    // realtime data members

    /** The List of MeasureCfg data types to measure */
    private int[] measureTypeList = null;

    /* True if reading device and sub device data */
    private boolean generalMeasureFlag = false;

    /** Whether there are measurements going on */
    private boolean readInProgress = false;

    /** The Filter for the General Measure data */
    private Filter measureFilter = null;

    // background processing members

    /** The List of MeasureCfg data types to measure */
    private int[] bkndMeasureTypeList = null;

    /** Accessed from background processing thread only */
    private boolean bkndReadInProgress = false;

    /* True if reading device and sub device data */
    private boolean bkndGeneralMeasureFlag = false;

    /** The Filter for the Background Measure data */
    private Filter bkndMeasureFilter = null;

    // Factory background processing members

    /** The List of MeasureCfg data types to measure */
    private int[] factoryBkndMeasureTypeList = null;

    /** Accessed from Factory background processing thread only */
    private boolean factoryBkndReadInProgress = false;

    /* True if reading device and sub device data */
    private boolean factoryBkndGeneralMeasureFlag = false;

    /** The Filter for the Factory Background Measure data */
    private Filter factoryBkndMeasureFilter = null;

    /** True while a tracker command is being executed */
    private boolean cmdInProgress = false;

    // sockets, packets and buffers
    private DatagramSocket dgSocket = null;

    private DatagramSocket bkndDgSocket = null;

    private DatagramSocket asyncSocket = null;

    private DatagramSocket factoryBkndDgSocket = null;

    private DatagramPacket packet = null;

    private DatagramPacket bkndPacket = null;

    private DatagramPacket asyncPacket = null;

    private DatagramPacket factoryBkndPacket = null;

    private byte[] buf = null;

    private byte[] bkndBuf = null;

    private byte[] asyncBuf = null;

    private byte[] factoryBkndBuf = null;

    // async reads members
    private BufferedReader asyncInput = null;

    private boolean asyncReadInProgress = false;

    private boolean asyncReadInterrupted = false;

    /**
     * 0 for "user", 1 for "admin", 2 for "factory" or "supervis", as set by setAccessLevel.
     */
    private int accessLevel = 0;

    // measurement state flags
    private boolean measureInProgress = false;

    private boolean bkndMeasureInProgress = false;

    private boolean factoryBkndMeasureInProgress = false;

    // old fetched data structures and flags
    private MeasureCfg oldmeasureCfg = null;

    private DataTag[] oldmeasureTags = null;

    private int[] oldmeasureTypeList = null;

    private MeasureCfg oldbkndMeasureCfg = null;

    private DataTag[] oldbkndMeasureTags = null;

    private int[] oldbkndMeasureTypeList = null;

    private MeasureCfg oldfactoryBkndMeasureCfg = null;

    private DataTag[] oldfactoryBkndMeasureTags = null;

    private int[] oldfactoryBkndMeasureTypeList = null;

    private JarClassLoader jarClassLoader = null;

    /**
     * Cache of loaded jar files.
     */
    private Map jarCache = Collections.synchronizedMap(new HashMap<>(500));

    /**
     * Temporary path to downloaded jar files to load with jarClassLoader.
     */
    ArrayList tmpDownloadedJarsPath = new ArrayList<>(10);

    /**
     * Compare two sets of measure parameters to see if they need to be sent out
     * to the tracker.
     * 
     * @param newCfg
     *            the new config to check
     * @param newTags
     *            the new tags to check
     * @param isBackend
     *            use background data members
     * @param isFactory
     *            use factory background data members (with isBackend)
     * @param tmpFtp
     *            the ftp connection to send the config over
     * @param app_track_pad
     *            passed on to sendMeasureCfg()
     * @return null if nothing needs to be sent (parameters match), else,
     *         returns the typeList that got sent.
     * @throws TrackerException
     *             if a problem occurs
     */
    private Object checkAndSendCFGData(MeasureCfg newCfg, DataTag[] newTags, boolean isBackend, boolean isFactory,
                                       Ftp tmpFtp, String app_track_pad) throws TrackerException {
        // Whichever branch applies, these locals point at one of three caches (realtime,
        // background, factory background), each holding the last configuration sent.
        MeasureCfg oldCfg = null;
        DataTag[] oldTags = null;
        int[] typeList = null;
        int[] oldTypeList = null;

        if (isBackend) {
            if (isFactory) {
                oldCfg = oldfactoryBkndMeasureCfg;
                oldTags = oldfactoryBkndMeasureTags;
                oldTypeList = oldfactoryBkndMeasureTypeList;
            }
            else {
                oldCfg = oldbkndMeasureCfg;
                oldTags = oldbkndMeasureTags;
                oldTypeList = oldbkndMeasureTypeList;
            }
        }
        else {
            oldCfg = oldmeasureCfg;
            oldTags = oldmeasureTags;
            oldTypeList = oldmeasureTypeList;
        }

        // check if the values have changed at all since last call
        typeList = createTypeList(newTags);

        // if something has changed, send new params to tracker
        if (oldCfg == null ||
          !checkTags(oldTags, newTags) || !checkTypeList(oldTypeList, typeList) || !oldCfg.getContinueTrigger().equals(
          newCfg.getContinueTrigger()) || !newCfg.getFilter().equals(oldCfg.getFilter()) ||
          !oldCfg.getStartTrigger().equals(newCfg.getStartTrigger()) ||
          oldCfg.getSamplesPerObservation() != newCfg.getSamplesPerObservation()) {

            // The configuration goes out before the cache is rebuilt. If a tag type is unknown
            // below, the exception leaves the old cache in place, so the next call sends again.
            sendMeasureCfg(tmpFtp, newCfg, newTags, app_track_pad);

            // A new MeasureCfg is built rather than keeping the caller's object, so later
            // comparisons do not run against the caller's own instance.
            oldCfg = new MeasureCfg(newCfg.getSamplesPerObservation(), newCfg.getFilter(), newCfg.getStartTrigger(),
              newCfg.getContinueTrigger());
            // Only each tag's concrete type and name are copied. Those are what checkTags is given
            // on the next call.
            oldTags = new DataTag[newTags.length];
            for (int i = 0; i < newTags.length; i++) {
                // unknown tag types throw a TrackerException
                if (newTags[i] instanceof DataTagDouble)
                    oldTags[i] = new DataTagDouble(newTags[i].getName());
                else if (newTags[i] instanceof DataTagUnsigned16)
                    oldTags[i] = new DataTagUnsigned16(newTags[i].getName());
                else if (newTags[i] instanceof DataTagUnsigned32)
                    oldTags[i] = new DataTagUnsigned32(newTags[i].getName());
                else if (newTags[i] instanceof DataTagUnsigned8)
                    oldTags[i] = new DataTagUnsigned8(newTags[i].getName());
                else
                    throw new TrackerException(Tracker.res.getString("Unknown_DataTag_Type_Passed"));
            }
            oldTypeList = typeList;

            // Writes the rebuilt cache back to the same slot it was read from.
            if (isBackend) {
                if (isFactory) {
                    oldfactoryBkndMeasureCfg = oldCfg;
                    oldfactoryBkndMeasureTags = oldTags;
                    oldfactoryBkndMeasureTypeList = oldTypeList;
                }
                else {
                    oldbkndMeasureCfg = oldCfg;
                    oldbkndMeasureTags = oldTags;
                    oldbkndMeasureTypeList = oldTypeList;
                }
            }
            else {
                oldmeasureCfg = oldCfg;
                oldmeasureTags = oldTags;
                oldmeasureTypeList = oldTypeList;
            }

            // A non-null result means a send happened; null means every compared field matched and
            // nothing went out.
            return typeList;
        }
        else
            return null;
    }

    /**
     * Set the access level based on user name.
     */
    private void setAccessLevel(String userName) throws TrackerException {
        // Names match case-insensitively. "factory" and "supervis" both map to level 2. Any other
        // name throws and leaves accessLevel as it was.
        if (userName.equalsIgnoreCase("user"))
            accessLevel = 0;
        else if (userName.equalsIgnoreCase("admin"))
            accessLevel = 1;
        else if (userName.equalsIgnoreCase("factory") || userName.equalsIgnoreCase("supervis"))
            accessLevel = 2;
        else
            throw new ConnectFailedException(Tracker.res.getString("Invalid_User_Name"));
    }

    /**
     * Get a typical sample rate for use with responseTimeout.
     * 
     * @return sample datarate (data points per second)
     * @throws TrackerException
     *             thrown if a problem occurs getting datarate
     */
    @Override
    public int sampleRate() throws TrackerException {
        // Fixed value, not read from the tracker.
        return 1024;
    }

    /** Clear out any cached jars that may be open */
    private void closeCachedJars() {
        // clean up jars that were used in this session
        for (JarFile jar : (Collection<JarFile>) jarCache.values()) {
            // One jar that fails to close is only logged, so the remaining jars are still closed.
            try {
                jar.close();
            }
            catch (Exception e) {
                // nothing to do about this exception, just print out the stack
                // trace
                PrintException.print(e);
            }
        }
        // Cleared only after every close attempt, so no open jar drops out of the map before being
        // tried.
        jarCache.clear();

        // delete all tmp directories here
        if (tmpDownloadedJarsPath.size() > 0) {
            for (int i = 0; i < tmpDownloadedJarsPath.size(); i++) {
                File tmpFileDir = new File((String) tmpDownloadedJarsPath.get(i));
                // File.delete removes only a file or an empty directory, and its result is ignored
                // here. The path is still dropped from the list below.
                if (tmpFileDir.exists())
                    tmpFileDir.delete();
            }
            tmpDownloadedJarsPath.clear();
        }
    }

    /**
     * Cleanup the interface by resetting states to default.
     */
    private void cleanupInterface() throws TrackerException {
        // Clearing ftpClient first makes isConnected() return false from here on.
        ftpClient = null;
        closeCachedJars();
        jarClassLoader = null;

        measureTypeList = null;
        generalMeasureFlag = false;
        readInProgress = false;
        measureFilter = null;

        bkndMeasureTypeList = null;
        bkndReadInProgress = false;
        bkndGeneralMeasureFlag = false;
        bkndMeasureFilter = null;

        factoryBkndMeasureTypeList = null;
        factoryBkndReadInProgress = false;
        factoryBkndGeneralMeasureFlag = false;
        factoryBkndMeasureFilter = null;

        cmdInProgress = false;

        dgSocket = null;
        bkndDgSocket = null;
        asyncSocket = null;
        factoryBkndDgSocket = null;

        packet = null;
        bkndPacket = null;
        asyncPacket = null;
        factoryBkndPacket = null;

        buf = null;
        bkndBuf = null;
        asyncBuf = null;
        factoryBkndBuf = null;

        asyncInput = null;
        asyncReadInProgress = false;
        asyncReadInterrupted = false;

        accessLevel = 0;

        measureInProgress = false;
        bkndMeasureInProgress = false;
        factoryBkndMeasureInProgress = false;

        // With the cached configs nulled, the next checkAndSendCFGData call on each path sends its
        // configuration again.
        oldmeasureCfg = null;
        oldmeasureTags = null;

        oldbkndMeasureCfg = null;
        oldbkndMeasureTags = null;

        oldfactoryBkndMeasureCfg = null;
        oldfactoryBkndMeasureTags = null;
    }

    /**
     * Disconnects from the tracker. Does nothing if not connected.
     * 
     * @throws DisconnectFailedException
     *             if the ftp connection could not be closed
     */
    @Override
    public void disconnect() throws TrackerException {
        // if currently disconnected, break out
        if (!isConnected())
            return;

        // clearAppInfo runs while the FTP link is still open.
        try {
            clearAppInfo();
            ftpClient.disconnect();
            cleanupInterface();
        }
        catch (FtpIOException f) {
            // IO and no-response errors mean the link is unusable, so local state is reset as if
            // the disconnect had succeeded.
            cleanupInterface();
        }
        catch (FtpNoResponseException f) {
            cleanupInterface();
        }
        catch (FtpException f) {
            // Any other FTP failure skips cleanup, so the interface still counts as connected.
            throw new DisconnectFailedException();
        }
    }

    /**
     * Return whether the interface is currently connected.
     * 
     * @return true if connected
     */
    private boolean isConnected() {
        return ftpClient != null;
    }

    /**
     * Return whether the tracker is currently transmitting measurement data.
     * 
     * @return true if the Tracker driver is measuring
     */
    private boolean isMeasuring() {
        // Reflects only the realtime path, not the background ones.
        return measureInProgress;
    }

    /**
     * Send user command to server and wait for a response.
     * 
     * @param cmd
     *            the command to send
     * @param responseTimeout
     *            in milliseconds the command should wait for (at least
     *            15000). Note: The command may block.
     * @throws TrackerException
     *             if the command was not accepted
     */
    @Override
    public void trackerCommand(String cmd, int responseTimeout) throws TrackerException {
        // Enforces a 15000 ms floor, so a request for 5000 ms waits up to 15000 ms.
        if (responseTimeout < 15000) {
            // lower threshold for responseTimeout
            responseTimeout = 15000;
        }
        executeTrackerCommand(cmd, responseTimeout);
    }

    /**
     * Send user command to server and wait for a response.
     * 
     * @param cmd
     *            the command to send
     * @param responseTimeout
     *            in milliseconds the command should wait for. Note: The command
     *            may block.
     * @throws TrackerException
     *             if the command was not accepted or the interface is not
     *             ready for a command
     */
    private void executeTrackerCommand(String cmd, int responseTimeout) throws TrackerException {

        try {
            // Checking readiness and setting the flag under one lock keeps two threads from both
            // passing readyForCommand.
            synchronized (this) {
                readyForCommand();
                cmdInProgress = true;
            }

            // The blocking FTP call runs outside the lock, so other synchronized methods are not
            // held up for the whole timeout.
            int respCode = ftpClient.command(cmd, responseTimeout);
            // Only response code 200 counts as success.
            if (respCode != 200)
                throw exceptionFromResponse(ftpClient, respCode);
        }
        catch (FtpException f) {
            throw convertFtpExc(f);
        }
        finally {
            // Runs on every exit, including exceptions from the command.
            synchronized (this) {
                cmdInProgress = false;
            }
        }
    }

    /**
     * Initialize the tracker using this interface.
     * 
     * @throws TrackerException
     *             thrown if the init command was not accepted
     */
    @Override
    public void initialize() throws TrackerException {
        initialize(true);
    }

    /**
     * Initialize the tracker using this interface. Runs the encoder line jump
     * correction afterwards when both encoder statuses ask for it.
     * 
     * @param initializeOnCondition
     *            passed on to readyToInitialize()
     * @throws TrackerException
     *             thrown with Tracker_Is_Not_Ready if the tracker is not ready
     *             to initialize, or if the init command was not accepted
     */
    @Override
    public void initialize(boolean initializeOnCondition) throws TrackerException {
        if (!readyToInitialize(initializeOnCondition))
            throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));

        // The encoder statuses are read before "init" is sent, so the decision rests on their
        // state before initialization.
        boolean measureCand = shouldRunLineJumpCorrection();

        // Initialization gets 180000 ms (three minutes), well above the 15000 ms floor.
        trackerCommand("init", 180000);

        if (measureCand)
            customInitialize();

    }

    private void customInitialize() throws TrackerException {
        // initialization finished and custom init is required
        try {
            // A failed correction does not end initialization here; customInitialized() below
            // decides the outcome.
            runEncoderLineJumpCorrection();
        }
        catch (Exception e) {
            // a failed correction is only logged
            PrintException.print(e);
        }

        if (!customInitialized())
            throw new TrackerException(Tracker.res.getString("Failed_To_Initialize_Tracker"));
    }

    private boolean shouldRunLineJumpCorrection() throws TrackerException {
        DataTag[] calstatuses = new DataTag[2];
        calstatuses[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        calstatuses[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
        // readData[0] and readData[1] are cast to Integer below, matching the two Unsigned16 tags
        // in the same order.
        Object[] readData = readOneTimeData(calstatuses);
        int azimuthStatus = ((Integer) readData[0]).intValue();
        int zenithStatus = ((Integer) readData[1]).intValue();
        // bit 0x20 set in both encoder statuses
        if (0 != (0x00000020 & azimuthStatus) && 0 != (0x00000020 & zenithStatus))
            return true;
        // Both statuses need bit 0x20. For example, azimuth 0x21 with zenith 0x20 returns true,
        // and azimuth 0x21 with zenith 0x10 returns false.
        return false;
    }

}
