package smx.tracker;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarFile;

import javax.swing.JComponent;
import javax.swing.JFrame;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.tracker.event.AlarmListener;
import smx.tracker.event.ApplicationListener;
import smx.tracker.event.AvailableListener;
import smx.tracker.event.BkndMeasureDataListener;
import smx.tracker.event.BusyListener;
import smx.tracker.event.ChangeListener;
import smx.tracker.event.CommandCompleteListener;
import smx.tracker.event.ConnectListener;
import smx.tracker.event.DiagnosticListener;
import smx.tracker.event.EventListenerList;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataListener;
import smx.tracker.event.ProbeButtonListener;
import smx.tracker.event.StatusListener;
import smx.tracker.event.VideoDataListener;

/**
 * <code>Tracker</code> class provides the interface to the enable the user to
 * interact with Tracker and its peripherals The interface defines basic
 * procedure to send commands and read data from the Tracker.
 * 
 */

public class Tracker {

	private CommandThread trackerMgr;

	private TrackerInterface trackerIntf;

	// Used for Thread transactions
	private EventListenerList exclusiveListenerList = new EventListenerList();

	private TrackerApp trackerApp;
	/**
	 * The three no-UI parameter strings are also how startApplicationFrame and the abort methods
	 * recognise a no-UI run. Changing one changes that matching.
	 */
	private final String NO_UI_SELF_COMP_COMPIT_PARAMS = new String(
	"-a SELF_COMP_NO_UI -fselfcomp= , continue_on");

	/**
	 * Constants for using the compit application
	 * */
	private long startingTimeForNoUIComp = 0;
	private final String NO_UI_QUICK_COMP_COMPIT_PARAMS = new String(
	"-a QUICK_COMP_NO_UI -fquickcomp= , continue_on");
	private final String NO_UI_AAC_COMPIT_PARAMS = new String(
	"-a AAC_NO_UI -faac= , continue_on");
	private final int MAX_NUMBER_OF_REPEATABILITY_CHECKS_FOR_AAC = 10;
	private final double MAX_REPEATABILITY_TOLERANCE_FOR_AAC = 0.000005;
	private String noUIAppParams = null;

	// tracker discovery response prefixes and timeouts
	private static final String OLD_RESP = "Tracker IP Resp";
	/**
	 * Replies are told apart by these prefixes; everything after them is parsed by position.
	 */
	private static final String NEW_RESP = "TrackerV2 network response";
	/**
	 * Receive timeouts in milliseconds. The short one is tried first and the long one only when
	 * nothing matched.
	 */
	private static final int SHORT_TIME_OUT = 300;
	private static final int LONG_TIME_OUT = 3000;

	// Tracker Configuration parameters
	private boolean threadTransactionInProgress = false;
	/**
	 * The thread holding exclusive access, or null. While it is set, other threads are refused by
	 * doThreadTransaction and counted as busy.
	 */
	private java.lang.Thread exclusiveThread = null;
	/**
	 * The default for most commands: true waits for the reply, false returns at once. Several
	 * commands ignore it and always wait.
	 */
	private boolean blockingFlag = false;
	private boolean bkndMeasureBlockingFlag = false;
	private boolean factoryBkndMeasureBlockingFlag = false;
	/**
	 * Event rates start at 1, one event per sample; the setters refuse values below 1.
	 */
	private int measureEventRate = 1;
	private int bkndMeasureEventRate = 1;
	private int factoryBkndMeasureEventRate = 1;

	private void init(TrackerInterface comm) {
		trackerIntf = comm;
		trackerMgr = new CommandThread(trackerIntf);
	}

	/**
	 * Create an Tracker communication object using the specified
	 * TrackerInterface.
	 * 
	 * @param comm
	 *			Allows the user to extend tracker command set or Extend
	 *			the tracker class.
	 * 
	 * @exception TrackerException
	 */
	public Tracker(TrackerInterface comm) throws TrackerException {
		// Initialize members:
		init(comm);
	}

	/**
	 * Creates an Tracker communication object
	 * 
	 * @param trk_name
	 *			Name of the tracker class, or the tracker's IP address or
	 *			serial number.
	 * 
	 * @exception ClassLoadException
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: the tracker type
	 *				could not be identified
	 */
	public Tracker(String trk_name) throws TrackerException {

		logLine((new Date()).toString());

		if (null != trk_name) {
			trk_name = trk_name.trim();
			this.trackerType = trk_name;
		}

		Class tracker;
		try {
			// The name is first tried as a class name under smx.tracker. Only when no such class
			// exists is it treated as an IP address or serial number.
			tracker = Class.forName("smx.tracker." + trk_name);
		} catch (ClassNotFoundException cnfe) {
			// maybe it's an IP address or a serial number
			String[] trk_type_ip;
			// find out type of tracker and IP Address to try to connect to
			trk_type_ip = getTrackerIPAndType(trk_name, true);
			if (null == trk_type_ip) {
				formatter.applyPattern(res
						.getString("Failed_To_Identify_Tracker_Type"));
				throw new TrackerException(formatter
						.format(new Object[] { trk_name }));
			}
			String new_trk_name = trk_type_ip[0];

			this.trackerType = trk_type_ip[0].trim();
			// Kept for connect(), which uses it when no address is passed.
			ipAddressToUse = trk_type_ip[1];

			try {
				tracker = Class.forName("smx.tracker." + new_trk_name);
			} catch (ClassNotFoundException cnfe2) {
				throw new ClassLoadException();
			}

		}

		try {
			// The class needs an accessible no-argument constructor. Access and instantiation
			// errors become ClassLoadException, and a class that is not a TrackerInterface fails
			// the cast with ClassCastException.
			init( (TrackerInterface) tracker.newInstance());
		} catch (IllegalAccessException e) {
			throw new ClassLoadException();
		} catch (InstantiationException e) {
			throw new ClassLoadException();
		}
	}

	@Override
	protected void finalize() {
		// Stops the command thread when this object is collected.
		trackerMgr.shutdown();
	}

	/**
	 * Busy when any thread transaction is running, the command thread reports busy, or exclusive
	 * access belongs to a thread other than t. With t null, any exclusive holder counts as busy,
	 * the caller included.
	 */
	private boolean localBusy(Thread t) {
		return threadTransactionInProgress || trackerMgr.isBusy() ||
		(null != exclusiveThread && t != exclusiveThread);
	}

	/**
	 * Sets the blocking state for all commands according to the blocking
	 * flag given.
	 * 
	 * @param block
	 *			Set to true if user wants commands to be synchronous.
	 *			Set to false if user wants commands to be
	 *			asynchronous.
	 * 
	 * @exception InterfaceBusyException
	 *				Possible cause for InterfaceBusyException: 1)
	 *				Tried to change mode while a transaction is in
	 *				progress.
	 * 
	 * @exception TrackerException
	 */
	public synchronized void setBlocking(boolean block)
	throws TrackerException {
		// Refused while busy for this thread or while a measurement is running.
		if (localBusy(java.lang.Thread.currentThread()) ||
				trackerMgr.measureInProgress()) {
			throw new InterfaceBusyException
			(res.getString("Transaction_Or_Measurement_In_Progress"));
		}
		blockingFlag = block;
	}

	/**
	 * Returns the blocking state.
	 * 
	 * @return The blocking state. Returns true if the command sending is set
	 *		 to be synchronous; false otherwise.
	 */
	public boolean getBlocking() {
		return blockingFlag;
	}

	/**
	 * Sets the blocking state for background measurement according to the
	 * blocking flag given.
	 * 
	 * @param block
	 *			Set to true if user wants commands to be synchronous.
	 *			Set to false if user wants commands to be
	 *			asynchronous.
	 * 
	 * @exception InterfaceBusyException
	 *				Possible cause for InterfaceBusyException: 1)
	 *				Tried to change mode while a transaction is in
	 *				progress.
	 * 
	 * @exception TrackerException
	 */
	public void setBkndMeasureBlocking(boolean block) throws TrackerException {
		synchronized (this) {
			if (localBusy(java.lang.Thread.currentThread()) ||
					trackerMgr.bkndMeasureInProgress()) {
				throw new InterfaceBusyException
				(res.getString("Bkgnd_Measurements_In_Progress"));
			}
		}
		bkndMeasureBlockingFlag = block;
	}

	/**
	 * Returns the blocking state for background measurement.
	 * 
	 * @return The blocking state. Returns true if the background measure
	 *		 sample sending is set to be synchronous; false otherwise.
	 */
	public boolean getBkndMeasureBlocking() {
		return bkndMeasureBlockingFlag;
	}

	/**
	 * Sets the blocking state for factory background measurement according to the
	 * blocking flag given.
	 * 
	 * @param block
	 *			Set to true if user wants commands to be synchronous.
	 *			Set to false if user wants commands to be
	 *			asynchronous.
	 * 
	 * @exception InterfaceBusyException
	 *				Possible cause for InterfaceBusyException: 1)
	 *				Tried to change mode while a transaction is in
	 *				progress.
	 * 
	 * @exception TrackerException
	 */
	public void setFactoryBkndMeasureBlocking(boolean block) throws TrackerException {
		synchronized (this) {
			if (localBusy(java.lang.Thread.currentThread()) ||
					trackerMgr.factoryBkndMeasureInProgress()) {
				throw new InterfaceBusyException
				(res.getString("Factory_Bkgnd_Measurement_In_Progress"));
			}
		}
		factoryBkndMeasureBlockingFlag = block;
	}

	/**
	 * Returns the blocking state for factory background measurement.
	 * 
	 * @return The blocking state. Returns true if the background measure
	 *		 sample sending is set to be synchronous; false otherwise.
	 */
	public boolean getFactoryBkndMeasureBlocking() {
		return factoryBkndMeasureBlockingFlag;
	}

	/**
	 * Sets the rate for sending out measure samples for the measure
	 * operation
	 * 
	 * The rate is based on the rate of measurement. For example,"1" means
	 * the rate of measurement data events being sent out is every 1
	 * measurement data.
	 * 
	 * @param rate
	 *			the rate at which measure data events are sent out.
	 * 
	 * @exception InterfaceBusyException
	 *				Possible cause for InterfaceBusyException: 1)
	 *				Tried to change mode while a transaction or a
	 *				measurement is in progress.
	 * 
	 * @exception IllegalArgumentException
	 *				If rate is less than 1.
	 * 
	 * @exception TrackerException
	 */
	public void setMeasureEventRate(int rate) throws TrackerException {
		// The rate is checked before the busy check, so a bad rate fails with
		// IllegalArgumentException even while busy.
		if (rate <= 0) {
			throw new IllegalArgumentException();
		}

		synchronized (this) {
			if (localBusy(java.lang.Thread.currentThread()) ||
					trackerMgr.measureInProgress()) {
				throw new InterfaceBusyException
				(res.getString("Measurements_In_Progress"));
			}
		}
		measureEventRate = rate;
	}

	/**
	 * Returns the rate at which distance measure samples are sent to the
	 * registered listeners.
	 * 
	 * @return The rate for sending out measure samples.
	 */
	public int getMeasureEventRate() {
		return measureEventRate;
	}

	/**
	 * Sets the rate for sending out measure samples for the background
	 * measure operation
	 * 
	 * <p>
	 * The rate is based on the rate of measurement. For example, "1" means
	 * the rate of measurement data events being sent out is every 1
	 * measurement data.
	 * 
	 * @param rate
	 *			the rate at which measure data events are sent out.
	 * 
	 * @exception InterfaceBusyException
	 *				Possible cause for InterfaceBusyException: 1)
	 *				Tried to change mode while a transaction is in
	 *				progress or while a background measurement is in
	 *				progress.
	 * 
	 * @exception IllegalArgumentException
	 *				If rate is less than 1.
	 * 
	 * @exception TrackerException
	 */
	public void setBkndMeasureEventRate(int rate) throws TrackerException {
		if (rate <= 0) {
			throw new IllegalArgumentException();
		}

		synchronized (this) {
			if (localBusy(java.lang.Thread.currentThread()) ||
					trackerMgr.bkndMeasureInProgress()) {
				throw new InterfaceBusyException
				(res.getString("Bkgnd_Measurements_In_Progress"));
			}
		}
		bkndMeasureEventRate = rate;
	}

	/**
	 * Returns the rate at which background distance measure samples are sent
	 * to the registered listeners.
	 * 
	 * @return The rate for sending out background measure samples.
	 */
	public int getBkndMeasureEventRate() {
		return bkndMeasureEventRate;
	}

	/**
	 * Sets the rate for sending out measure samples for the factory background
	 * measure operation
	 * 
	 * <p>
	 * The rate is based on the rate of measurement. For example, "1" means
	 * the rate of measurement data events being sent out is every 1
	 * measurement data.
	 * 
	 * @param rate
	 *			the rate at which measure data events are sent out.
	 * 
	 * @exception InterfaceBusyException
	 *				Possible cause for InterfaceBusyException: 1)
	 *				Tried to change mode while a transaction is in
	 *				progress or while a background measurement is in
	 *				progress.
	 * 
	 * @exception IllegalArgumentException
	 *				If rate is less than 1.
	 * 
	 * @exception TrackerException
	 */
	public void setFactoryBkndMeasureEventRate(int rate) throws TrackerException {
		if (rate <= 0) {
			throw new IllegalArgumentException();
		}

		synchronized (this) {
			if (localBusy(java.lang.Thread.currentThread()) ||
					trackerMgr.factoryBkndMeasureInProgress()) {
				throw new InterfaceBusyException
				(res.getString("Factory_Bkgnd_Measurement_In_Progress"));
			}
		}
		factoryBkndMeasureEventRate = rate;
	}

	/**
	 * Returns the rate at which factory background distance measure samples
	 * are sent to the registered listeners.
	 * 
	 * @return The rate for sending out factory background measure samples.
	 */
	public int getFactoryBkndMeasureEventRate() {
		return factoryBkndMeasureEventRate;
	}

	/**
	 * Returns the Version of the API, if available.
	 * 
	 * @return The VersionInfo object representing the API version number. It
	 *		 returns 0.0.0.0 if the API version information cannot be
	 *		 parsed.
	 */
	public VersionInfo version() {
		return createVersionInformation("Driver_b5.1.8.3");
	}

	private VersionInfo createVersionInformation(String version) {
		int major = 0;
		int minor = 0;
		int maintenance = 0;
		int build = 0;
		String releaseDesignator = "";
		try {
			if (-1 != version.indexOf('_')) {
				version = version
				.substring(version.lastIndexOf('_') + 1);
			}
			// the first character selects the release designator
			String lowerCaseVersion = version.toLowerCase(Locale.ENGLISH);
			// Any other first character, digits included, gives "vRelease". An empty string makes
			// charAt throw, so every value keeps its initial state, the "" designator included.
			switch (lowerCaseVersion.charAt(0)) {
			case 'a':
				releaseDesignator = "Alpha";
				break;
			case 'b':
				releaseDesignator = "Beta";
				break;
			case 'x':
				releaseDesignator = "xDevelopment";
				break;
			default:
				releaseDesignator = "vRelease";
				break;
			}
			// if we have a letter prefix in the version.
			String numbersOnlyVersion = lowerCaseVersion;
			// A leading digit stays part of the major number, so "5.1" gives 5 and 1.
			try {
				// a letter prefix makes this throw, so skip the prefix
				Integer.parseInt(lowerCaseVersion.substring(0,1));
			} catch (NumberFormatException nfe) {
				// skip the prefix character.
				numbersOnlyVersion = lowerCaseVersion.substring(1);
			}
			StringTokenizer st;
			st = new StringTokenizer(numbersOnlyVersion,".");
			if (st.hasMoreTokens()) {
				major = Integer.parseInt(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				minor = Integer.parseInt(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				maintenance = Integer.parseInt(st.nextToken());
			}
			if (st.hasMoreTokens()) {
				// a build part that is not a number is reported as 9999
				try {
					build = Integer.parseInt(st.nextToken());
				} catch (Exception e) {
					// A non-numeric build part becomes 9999. A non-numeric major, minor or
					// maintenance part instead ends parsing, keeping the values read so far.
					build = 9999;
				}
			}
		} catch (Exception e) {
			// return what was parsed so far
		}
		return new VersionInfo(major,minor,maintenance,build,releaseDesignator);
	}

	/**
	 * The single path for sending commands, and only one runs at a time. A second caller, or any
	 * thread other than the exclusive holder, gets InterfaceBusyException at once instead of
	 * waiting. args[0] is the command code. With block false the reply is not read here and null
	 * is returned; the matching readBuffered method collects it later.
	 */
	private Object[] doThreadTransaction(
			Object[] args,
			boolean block)
	throws TrackerException {

		Object[] retObjArray = null;

		synchronized (this) {
			// Check to see if another thread transaction is progress
			// Also, check to see if an exclusive thread existed and
			// if it is the
			// same as the current thread
			if (threadTransactionInProgress
					|| (null != exclusiveThread && java.lang.Thread
							.currentThread()
							!= exclusiveThread)) {
				throw new InterfaceBusyException
				(res.getString("Transaction_In_Progress_Or_Exclusive_Access"));
			}

			// Mark the flag to block other thread transactions
			threadTransactionInProgress = true;
		}

		try {
			trackerMgr.SendCommand(args);
			if (block) {
				retObjArray = trackerMgr.ReceiveResponse();

				// A failure reply carries the exception as its first element, and it is rethrown
				// as is.
				if (retObjArray[0] instanceof TrackerException)
					throw (TrackerException) retObjArray[0];
			}
		} catch (IOException e) {
			throw new TrackerException
			(res.getString("IO_Exception_Doing_Thread_Transaction"));
		} catch (java.lang.InterruptedException e) {
			throw new TrackerException
			(res.getString("Interrupted_Exception_Doing_Thread_Transaction"));
		} finally {
			// The flag is cleared on every exit, exceptions included, and waiters are woken.
			// setExclusiveAccess loops on this flag and would otherwise wait forever.
			synchronized (this) {
				// Clear the flag to allow other thread transactions
				threadTransactionInProgress = false;
				this.notifyAll();
			}
		}

		return retObjArray;
	}

	/**
	 * Allows a thread to stop all other threads from using the object.
	 * This is necessary when a thread needs to perform a command sequence
	 * that must be atomic.
	 * 
	 * <p>
	 * A good practice is to use try/finally to clear the exclusive access:
	 * <BR>
	 * <code>
	 * <BR> trk.setExclusiveAccess();
	 * <BR> try {
	 * <BR>    // commands
	 * <BR> }
	 * <BR> finally {
	 * <BR>   trk.clearExclusiveAccess();
	 * <BR> }
	 * <BR> 
	 * </code>
	 * 
	 * @exception InterfaceBusyException
	 *				Possible cause for InterfaceBusyException: 1) Another
	 *				thread already has exclusive access 2) The command
	 *				thread is busy
	 * 
	 * @exception TrackerException
	 */
	public synchronized void setExclusiveAccess() throws TrackerException {
		// If there is a current thread transaction, wait until it is complete
		while (threadTransactionInProgress) {
			try {
				// wait() releases the lock so the running transaction can clear its flag.
				// Interruptions are ignored and the flag is checked again.
				wait();
			} catch (InterruptedException ie) {
			}
		}

		if (null != exclusiveThread || trackerMgr.isBusy()) {
			throw new InterfaceBusyException
			(res.getString("Other_Thread_Has_Exclusive_Access_Or_Command_Thread_Busy"));
		}
		// Set before the transaction so that the exclusive check in doThreadTransaction lets this
		// thread through. The lock on this object stays held while the command runs, so other
		// synchronized methods wait for it.
		exclusiveThread = java.lang.Thread.currentThread();
		// Uses the same command code as clearExclusiveAccess; the Boolean tells setting from
		// clearing.
		Object[] args = { new Integer(CommandThread.SET_EXCLUSIVE_ACCESS), new Boolean(true) };
		boolean accessSet = false;
		try {
			doThreadTransaction(args, true);
			accessSet = true;
		} finally {
			if (!accessSet)
				exclusiveThread = null;
		}
	}

	/**
	 * Allows a thread to free up the object so that other threads could
	 * access it.
	 * 
	 * @exception InterfaceBusyException
	 *				If another thread (other than the current thread
	 *				already has exclusive access.
	 * 
	 * @exception TrackerException
	 */
	public synchronized void clearExclusiveAccess()
	throws TrackerException {
		// With no holder, any thread may clear; only a different holding thread is refused.
		if (null != exclusiveThread &&
				java.lang.Thread.currentThread()
				!= exclusiveThread)
			throw new InterfaceBusyException
			(res.getString("Another_Thread_Has_Exclusive_Access"));
		// Cleared before the transaction so the holder check in doThreadTransaction no longer
		// applies.
		exclusiveThread = null;
		Object[] args = { new Integer(CommandThread.SET_EXCLUSIVE_ACCESS), new Boolean(false) };
		doThreadTransaction(args, true);
	}

	/**
	 * Checks to see if an exclusive thread has access to the object.
	 * 
	 * @return true if an thread is assigned to exclusive access; false
	 *		 otherwise.
	 */
	public synchronized boolean exclusiveAccessSet() {
		return (null != exclusiveThread);
	}

	/**
	 * Checks to see if the current thread has exclusive access to the
	 * object.
	 * 
	 * @return true if the current thread has exclusive access; false
	 *		 otherwise.
	 */
	public synchronized boolean exclusiveAccessForCurrentThread() {
		return (java.lang.Thread.currentThread() == exclusiveThread);
	}

	/**
	 * Checks to see if a thread transaction plus a command transaction is in
	 * progress.
	 * 
	 * @return true if a transaction is in progress; false if not.
	 */
	public synchronized boolean busy() {
		// Null matches no thread, so exclusive access held by the caller itself still reports
		// busy.
		return localBusy(null);
	}

	/**
	 * Checks to see if a thread transaction plus a command transaction is in
	 * progress, while considering the fact that the current thread may be
	 * the exclusive thread. Useful for methods which are called by a
	 * listener
	 * 
	 * @return true if a transaction or a command is in progress; false if
	 *		 not.
	 */
	public synchronized boolean busyForCurrentThread() {
		return localBusy(java.lang.Thread.currentThread());
	}

	/**
	 * connects to a Tracker
	 * 
	 * @param tracker
	 *			Either IPAddress, or srNum
	 * 
	 * @param userName,
	 *			Name of the user that is accessing the Tracker
	 * 
	 * @param passw,
	 *			Password of the user
	 * 
	 * @exception InterfaceBusyException
	 *				If another thread (other than the current thread has
	 *				exclusive access.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void connect(String tracker, String userName, String passw)
	throws TrackerException {
		// Null values are passed on untrimmed; non-null ones lose surrounding blanks.
		if (null != tracker)
			tracker = tracker.trim();
		if (null != userName)
			userName = userName.trim();
		if (null != passw)
			passw = passw.trim();

		Object[] args = {
				new Integer(CommandThread.CONNECT), tracker, userName,
				passw };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Disconnects from the Tracker
	 * 
	 * @exception InterfaceBusyException
	 *				If another thread (other than the current thread) has
	 *				exclusive access.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void disconnect() throws TrackerException {
		Object[] args = { new Integer(CommandThread.DISCONNECT) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Initializes the tracker with the ADM turned on.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void initialize() throws TrackerException {
		initialize(true);
	}

	/**
	 * Initializes the tracker.
	 * 
	 * @param admOn
	 *			determines whether the ADM will be turned on (if the
	 *			tracker is ADMCapable)
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void initialize(boolean admOn) throws TrackerException {
		Object[] args = { new Integer(CommandThread.INITIALIZE),
				new Boolean(admOn) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Initializes the tracker using smart warmup, with the ADM turned on.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void initializeSmart() throws TrackerException {
		initializeSmart(true);
	}

	/**
	 * Initializes the tracker using smart warmup.
	 * 
	 * @param admOn
	 *			determines whether the ADM will be turned on (if the
	 *			tracker is ADMCapable)
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void initializeSmart(boolean admOn) throws TrackerException {
		Object[] args = { new Integer(CommandThread.INITIALIZE_SMART),
				new Boolean(admOn) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * The toggle Sight Orientation method will cause the tracker to toggle
	 * between forwardsight and backsight orientation.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void toggleSightOrientation() throws TrackerException {
		Object[] args = { new Integer(CommandThread.TOGGLE_SIGHT_ORIENTATION) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Orients the Tracker to a specified Horizontal Angle, Vertical Angle
	 * and radius from the origin
	 * 
	 * @param horz
	 *			Horizontal Angle
	 * 
	 * @param vert
	 *			Vertical Angle
	 * 
	 * @param rad
	 *			radius from the origin
	 * 
	 * @param notify
	 *			true, if listeners should get notified
	 * 
	 * @exception InterfaceBusyException
	 *				If another thread (other than the current thread) has
	 *				exclusive access.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed. 3) The angles are invalid
	 */
	public void move(double horz, double vert, double rad, boolean notify)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.MOVE), new Double(horz),
				new Double(vert), new Double(rad), new Boolean(notify) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Moves the Tracker to the given azimuth, zenith and radius.
	 * 
	 * @param az
	 *			azimuth value
	 * 
	 * @param zen
	 *			zenith value
	 * 
	 * @param rad
	 *			radius value
	 * 
	 * @param notify
	 *			true, if listeners should get notified
	 * 
	 * @param sightOffset
	 *			true, if sight offset should be applied.
	 * 
	 * @exception InterfaceBusyException
	 *				If another thread (other than the current thread) has
	 *				exclusive access.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command failed.
	 *				3) The angles are invalid
	 */
	public void move(double az, double zen, double rad, boolean notify,
			boolean sightOffset) throws TrackerException {
		// Same command code as the four-argument move; the extra sightOffset value distinguishes
		// the call.
		Object[] args = { new Integer(CommandThread.MOVE), new Double(az),
				new Double(zen), new Double(rad), 
				new Boolean(notify), new Boolean(sightOffset) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Orient Tracker to its Home (zero) position
	 * 
	 * @param notify
	 *			true, if listeners should get notified
	 * 
	 * @exception InterfaceBusyException
	 *				If another thread (other than the current thread) has
	 *				exclusive access.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void home(boolean notify) throws TrackerException {
		Object[] args = { new Integer(CommandThread.HOME), new Boolean(notify) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Searches for a target within a radius from the present pointing
	 * location.
	 * 
	 * @param searchRadius
	 *			The search radius.
	 * 
	 * @param sphericalRadius
	 *			Target spherical radius
	 * 
	 * @exception InterfaceBusyException
	 *				If another thread (other than the current thread) has
	 *				exclusive access.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed. 3) The radius is invalid
	 */
	public void search(double searchRadius, int sphericalRadius)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.SEARCH),
				new Double(searchRadius),
				new Integer(sphericalRadius) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Searches for a target within the area given by two search radii.
	 * 
	 * @param searchRadius1
	 *			The first search radius.
	 * 
	 * @param searchRadius2
	 *			The second search radius.
	 * 
	 * @param sphericalRadius
	 *			Target spherical radius
	 * 
	 * @exception InterfaceBusyException
	 *				If another thread (other than the current thread) has
	 *				exclusive access.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed. 3) The radius is invalid or zero.
	 */
	public void search(double searchRadius1, double searchRadius2,
			int sphericalRadius) throws TrackerException {
		// All search overloads share one command code and differ only in the number and types of
		// the values after it.
		Object[] args = { new Integer(CommandThread.SEARCH),
				new Double(searchRadius1),
				new Double(searchRadius2),
				new Integer(sphericalRadius) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Searches for a target within the area given by two search radii.
	 * 
	 * @param searchRadius1
	 *			The first search radius.
	 * 
	 * @param searchRadius2
	 *			The second search radius.
	 * 
	 * @exception InterfaceBusyException
	 *				If another thread (other than the current thread) has
	 *				exclusive access.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed. 3) The radius is invalid or zero.
	 */
	public void search(double searchRadius1, double searchRadius2)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.SEARCH),
				new Double(searchRadius1),
				new Double(searchRadius2) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Searches for a target within a radius from the present pointing
	 * location.
	 * 
	 * @param searchRadius
	 *			The search radius.
	 * 
	 * @exception InterfaceBusyException If another thread (other than the
	 *				current thread) has exclusive access.
	 * 
	 * @exception TrackerException
	 */
	public void search(double searchRadius) throws TrackerException {
		Object[] args = { new Integer(CommandThread.SEARCH),
				new Double(searchRadius) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Changes the motor state of the Tracker.
	 * 
	 * @param onOff
	 *			If true, the motors are turned on, otherwise they are
	 *			turned off.
	 * 
	 * @exception TrackerException
	 */
	public void changeMotorState(boolean onOff) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_MOTOR_STATE),
				new Boolean(onOff) };
		// Always waits for the reply, whatever the blocking setting.
		doThreadTransaction(args, true);
	}

	/**
	 * Changes the tracking state of the Tracker.
	 * 
	 * @param onOff
	 *			If true, the tracking is turned on, otherwise it is
	 *			turned off.
	 * 
	 * @exception TrackerException
	 */
	public void changeTrackingState(boolean onOff) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_TRACKING_STATE),
				new Boolean(onOff) };
		doThreadTransaction(args, true);
	}

	/**
	 * Changes the Distance measure mode of the Tracker.
	 * 
	 * @param dMode
	 *			the distance measure mode
	 * 
	 * @exception TrackerException
	 */
	public void changeDistanceMeasureMode(DistanceMode dMode)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_DISTANCE_MEASURE_MODE), dMode };
		doThreadTransaction(args, true);
	}

	/**
	 * Changes the Target Type of the Tracker.
	 * 
	 * @param targetType
	 * @exception TrackerException
	 */
	public void changeTargetType(TargetType targetType)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_TARGET_TYPE),
				targetType };
		doThreadTransaction(args, true);
	}

	/**
	 * Aborts the present command(s) being executed
	 */
	public void abort() {
		trackerMgr.abort();
	}

	/**
	 * Returns the sample rate of the Tracker.
	 * 
	 * @return Returns the sample rate of the Tracker
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public int sampleRate() throws TrackerException {
		Object[] args = { new Integer(CommandThread.SAMPLE_RATE) };
		Object[] obj_array = doThreadTransaction(args, true);
		return ((Integer) obj_array[0]).intValue();
	}

	/**
	 * Starts a measure point using another Thread.
	 * 
	 * @param cfg
	 *			the Measure Configuration
	 * 
	 * @see MeasureCfg
	 * 
	 * @exception InterfaceBusyException
	 *				If a measurement is in progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void startMeasurePoint(MeasureCfg cfg) throws TrackerException {

		// Refuse to start while a measurement is in progress
		if (trackerMgr.measureInProgress()) {
			throw new InterfaceBusyException
			(res.getString("Measurements_In_Progress"));
		}

		// The second value selects the operation kind: 1 for measure point and 0 for measure with
		// data tags. The stop and read methods check the same kind.
		Object[] args = { new Integer(CommandThread.START_MEASURE),
				new Integer(1),
				new Integer(measureEventRate), cfg };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Stops a measure point using another thread.
	 * 
	 * @exception MeasureTypeException
	 *				If a measurement of another type is in progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void stopMeasurePoint() throws TrackerException {

		// Nothing running is not an error; a running operation of the other kind is.
		if (!trackerMgr.measureInProgress())
			return;

		if (!trackerMgr.measureInProgress(1))
			throw new MeasureTypeException();

		Object[] args = { new Integer(CommandThread.STOP_MEASURE),
				new Integer(1) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Reads the measure point data from the Tracker.
	 * 
	 * @param num_measurements
	 *			Number of measurements to be read
	 * 
	 * @return The array of measure point data objects
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered measurement data
	 *				waiting to be returned.
	 * 
	 */
	public MeasurePointData[] readMeasurePointData(
			int num_measurements)
	throws TrackerException
	{
		MeasurePointData[] measurePoint = null;
		// Valid only while a measure point operation is running. In non-blocking mode the call
		// fails unless at least num_measurements records are already buffered; in blocking mode
		// the count is not checked first. An IOException from the read is also reported as no
		// data.
		if (!trackerMgr.measureInProgress(1) ||
				!blockingFlag &&
				trackerMgr.measureRecordsAvailable() < num_measurements) {
			throw new NoDataAvailableException();
		}

		try {
			measurePoint = trackerMgr
			.readMeasurePointData(num_measurements);

		} catch (IOException e) {
			throw new NoDataAvailableException();
		}

		return measurePoint;
	}

	/**
	 * Checks if a measure point is currently in progress
	 * 
	 * @return true is the measure point operation is in progress; false
	 *		 otherwise.
	 * 
	 * @exception TrackerException
	 */
	public boolean measureInProgress() throws TrackerException {
		return trackerMgr.measureInProgress();
	}

	/**
	 * Reads one measure point from the Tracker.
	 * 
	 * @return The measure point data object
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered measurement data
	 *				waiting to be returned or a measure point operation is
	 *				not in progress
	 * 
	 */
	public MeasurePointData readMeasurePointData()
	throws TrackerException
	{
		MeasurePointData measurePoint = null;

		measurePoint = readMeasurePointData(1)[0];
		return measurePoint;
	}

	/**
	 * Starts a measure point using another Thread, for background
	 * measurement.
	 * 
	 * @param cfg
	 *			the Measure Configuration
	 * 
	 * @see MeasureCfg
	 * 
	 * @exception InterfaceBusyException
	 *				If a background measurement is in progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void startBkndMeasurePoint(MeasureCfg cfg) throws TrackerException {

		// Refuse to start while a background measurement is in progress
		if (trackerMgr.bkndMeasureInProgress()) {
			throw new InterfaceBusyException
			(res.getString("Bkgnd_Measurements_In_Progress"));
		}

		Object[] args = { new Integer(CommandThread.START_BKND_MEASURE),
				new Integer(1),
				new Integer(bkndMeasureEventRate), cfg };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Stops a background measure point using another thread.
	 * 
	 * @exception MeasureTypeException
	 *				If a background measurement of another type is in
	 *				progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void stopBkndMeasurePoint() throws TrackerException {

		if (!trackerMgr.bkndMeasureInProgress())
			return;

		if (!trackerMgr.bkndMeasureInProgress(1))
			throw new MeasureTypeException();

		Object[] args = { new Integer(CommandThread.STOP_BKND_MEASURE),
				new Integer(1) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Reads the background measure point data from the Tracker.
	 * 
	 * @param num_measurements
	 *			Number of measurements to be read
	 * 
	 * @return The array of measure point data objects
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered measurement data
	 *				waiting to be returned.
	 * 
	 */
	public MeasurePointData[] readBkndMeasurePointData(
			int num_measurements)
	throws TrackerException
	{
		MeasurePointData[] measurePoint = null;
		// Applies the same rules as readMeasurePointData, using the background blocking flag and
		// record count.
		if (!trackerMgr.bkndMeasureInProgress(1) ||
				!bkndMeasureBlockingFlag &&
				trackerMgr.bkndMeasureRecordsAvailable() < num_measurements) {
			throw new NoDataAvailableException();
		}

		try {
			measurePoint = trackerMgr
			.readBkndMeasurePointData(num_measurements);

		} catch (IOException e) {
			throw new NoDataAvailableException();
		}

		return measurePoint;
	}

	/**
	 * Reads one background measure point from the Tracker.
	 * 
	 * @return The measure point data object
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered measurement data
	 *				waiting to be returned or a measure point operation is
	 *				not in progress
	 * 
	 */
	public MeasurePointData readBkndMeasurePointData()
	throws TrackerException
	{
		MeasurePointData measurePoint = null;

		measurePoint = readBkndMeasurePointData(1)[0];

		return measurePoint;
	}

	/**
	 * Checks if a background measure point is currently in progress
	 * 
	 * @return true is the measure point operation is in progress; false
	 *		 otherwise.
	 * 
	 * @exception TrackerException
	 */
	public boolean bkndMeasureInProgress() throws TrackerException {
		return trackerMgr.bkndMeasureInProgress();
	}

	/**
	 * Starts an Async operation
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed. 3) The async is already running
	 * 
	 * @see #stopAsync
	 * @see #asyncStarted
	 */
	public void startAsync() throws TrackerException {

		// Starting twice throws, while stopAsync with nothing running simply returns.
		if (trackerMgr.asyncRunning())
			throw new AsyncAlreadyStartedException();

		Object[] args = { new Integer(CommandThread.START_ASYNC) };
		doThreadTransaction(args, true);
	}

	/**
	 * Stops an Async operation
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 * 
	 * @see #startAsync
	 * @see #asyncStarted
	 */
	public void stopAsync() throws TrackerException {

		if (!trackerMgr.asyncRunning())
			return;

		Object[] args = { new Integer(CommandThread.STOP_ASYNC) };
		doThreadTransaction(args, true);
	}

	/**
	 * Checks if the Tracker is in async mode
	 * 
	 * @return true is the Tracker is in async mode;false otherwise.
	 * 
	 * @exception TrackerException
	 * 
	 * @see #stopAsync
	 * @see #startAsync
	 */
	public boolean asyncStarted() throws TrackerException {
		return trackerMgr.asyncRunning();
	}

	/**
	 * Returns the Diagnostic history information
	 * 
	 * @return the Diagnostic History information, or null if no response
	 *		 was waited for.
	 * 
	 * @exception TrackerException
	 */
	public Diagnostic[] diagnosticHistory() throws TrackerException {

		Object[] args = { new Integer(CommandThread.DIAGNOSTIC_HISTORY) };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);
		// Null when blockingFlag was false; the reply is then collected with
		// readBufferedDiagnosticHistory.
		if (null != obj_array) {
			return (Diagnostic[]) obj_array[0];
		}

		return null;
	}

	/**
	 * Reads the buffered diagnostic history of the the Tracker.
	 * 
	 * @return The array of Diagnostic history from the Tracker
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered data waiting to be
	 *				returned.
	 * 
	 */
	public Diagnostic[] readBufferedDiagnosticHistory()
	throws TrackerException {
		Object[] obj_array = null;
		try {
			// The code 35 must match the one diagnosticHistory sends. A missing reply and a reply
			// holding an exception both give NoDataAvailableException.
			if (null == (obj_array = trackerMgr
					.ReceiveSpecificResponse(CommandThread.DIAGNOSTIC_HISTORY))
					|| (obj_array[0] instanceof Exception))
				throw new NoDataAvailableException();
		} catch (IOException io) {
			throw new TrackerException
			(res.getString("IO_Exception_Diagnostic_History"));
		}

		return (Diagnostic[]) obj_array[0];
	}

	/**
	 * Returns the Status history information from the Tracker.
	 * 
	 * @return the Status History information, or null if no response was
	 *		 waited for.
	 * 
	 * @exception TrackerException
	 */
	public Status[] statusHistory() throws TrackerException {

		Object[] args = { new Integer(CommandThread.STATUS_HISTORY) };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);
		if (null != obj_array) {
			return (Status[]) obj_array[0];
		}

		return null;
	}

	/**
	 * Reads the buffered status history from the Tracker.
	 * 
	 * @return The array of Status history from the Tracker
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered data waiting to be
	 *				returned.
	 * 
	 */
	public Status[] readBufferedStatusHistory() throws TrackerException {
		Object[] obj_array = null;
		try {
			if (null == (obj_array = trackerMgr
					.ReceiveSpecificResponse(CommandThread.STATUS_HISTORY))
					|| (obj_array[0] instanceof Exception))
				throw new NoDataAvailableException();
		} catch (IOException io) {
			throw new TrackerException
			(res.getString("IO_Exception_Status_History"));
		}

		return (Status[]) obj_array[0];
	}

	/**
	 * Returns the Alarm history information from the Tracker.
	 * 
	 * @return the Alarm History information, or null if no response was
	 *		 waited for.
	 * 
	 * @exception TrackerException
	 */
	public Alarm[] alarmHistory() throws TrackerException {

		Object[] args = { new Integer(CommandThread.ALARM_HISTORY) };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);
		if (null != obj_array) {
			return (Alarm[]) obj_array[0];
		}

		return null;
	}

	/**
	 * Reads the buffered alarm history from the Tracker.
	 * 
	 * @return The array of alarm history from the Tracker
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered data waiting to be
	 *				returned.
	 * 
	 */
	public Alarm[] readBufferedAlarmHistory() throws TrackerException {
		Object[] obj_array = null;
		try {
			if (null == (obj_array = trackerMgr
					.ReceiveSpecificResponse(CommandThread.ALARM_HISTORY))
					|| (obj_array[0] instanceof Exception))
				throw new NoDataAvailableException();
		} catch (IOException io) {
			throw new TrackerException
			(res.getString("IO_Exception_Alarm_History"));
		}

		return (Alarm[]) obj_array[0];
	}

	/**
	 * Queries the Tracker to check if the communication layer is connected
	 * to the Tracker.
	 * 
	 * @return true, if connected; false, otherwise.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public boolean connected() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_CONNECTED) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			// Queries like this one wait for the reply regardless of the blocking setting. A null
			// reply becomes NoDataAvailableException rather than false.
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Checks to see if a target is present or not.
	 */
	public boolean targetPresent() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_TARGET_PRESENT) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Checks to see if a target is present and able to be located or not.
	 */
	public boolean targetLocationValid() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_TARGET_VALID) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Queries the Tracker to check if the motor state is in ON/OFF state.
	 * 
	 * @return true, if the motor state configuration is ON; false, otherwise.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public boolean motorsOn() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_MOTORS_ON) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Returns true if the tracker has been initialized
	 * 
	 */
	public boolean initialized() throws TrackerException {
		return initialized(true);
	}

	/**
	 * Returns true if the tracker has been initialized
	 * 
	 * @param bClearStatus
	 *			flag passed along with the query
	 */
	public boolean initialized(boolean bClearStatus) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_INITIALIZED), new Boolean(bClearStatus) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Queries the Tracker to check if the tracking state configuration is in
	 * ON/OFF state.
	 * 
	 * @return true, if the tracking is ON; false, otherwise.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public boolean trackingOn() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_TRACKING_ON) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Queries the Tracker to see if the Tracker is ADM capable
	 * 
	 * @return true, if the Tracker is ADM capable; false, otherwise.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public boolean admCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_ADM_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Queries the API to check if only ADM is supported; this doesn't query
	 * the Tracker.
	 */
	public boolean admOnlyCapable() {
		return trackerIntf.admOnlyCapable();
	}

	/**
	 * Queries the Tracker to check if the Tracker is interferometer capable.
	 * 
	 * @return true, if the Tracker has interferometer capability; false,
	 *		 otherwise.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public boolean interferometerCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_INTERFEROMETER_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Queries the Tracker by sending it a request and waiting for response.
	 * 
	 * @return true, if the level hardware is present; false, otherwise.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public boolean levelCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_LEVEL_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Gets the Distance measurement mode of the Tracker
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1)
	 *				Infrastructure failure i.e. IO exceptions 2) A Tracker
	 *				command failed.
	 */
	public DistanceMode distanceMeasureMode() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_DISTANCE_MODE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (DistanceMode) obj_array[0];
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Gets the configured target type
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1)
	 *				Infrastructure failure i.e. IO exceptions 2) A Tracker
	 *				command failed.
	 */
	public TargetType targetType() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_TARGET_TYPE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (TargetType) obj_array[0];
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Queries the Tracker to find out whether tracker is in backsight
	 * orientation or in foward sight orientation.
	 * 
	 * @return true, if tracker is in backsight orientation, false otherwise
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command failed.
	 */
	public boolean backsightOrientation() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_BACKSIGHT_ORIENTATION) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Measures the level of the Tracker.
	 * 
	 * @return the level data, or null if no response was waited for.
	 * 
	 * @exception TrackerException
	 */
	public LevelData measureLevel() throws TrackerException {
		Object[] args = { new Integer(CommandThread.MEASURE_LEVEL) };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);
		if (null != obj_array)
			return (LevelData) obj_array[0];
		else
			return null;
	}

	/**
	 * Reads the buffered level data from the Tracker.
	 * 
	 * @return The level data
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered level data waiting
	 *				to be returned.
	 * 
	 */
	public LevelData readBufferedLevel()
	throws TrackerException {
		Object[] obj_array = null;
		try {
			if (null == (obj_array = trackerMgr
					.ReceiveSpecificResponse(CommandThread.MEASURE_LEVEL))
					|| (obj_array[0] instanceof Exception))
				throw new NoDataAvailableException();
		} catch (IOException io) {
			throw new TrackerException
			(res.getString("IO_Exception_Buffered_Level_Data"));
		}

		return (LevelData) obj_array[0];
	}

	/**
	 * Get Material temperature from the Tracker.
	 * 
	 * @return The MaterialTemperatureData object, or null if no response
	 *		 was waited for.
	 * 
	 * @exception TrackerException
	 */
	public MaterialTemperatureData measureMaterialTemperature()
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.MEASURE_MATERIAL_TEMPERATURE) };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);
		if (null != obj_array)
			return (MaterialTemperatureData) obj_array[0];
		else
			return null;
	}

	/**
	 * Reads the buffered material temperature data from the Tracker.
	 * 
	 * @return The material temperature data from the tracker.
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered data waiting to be
	 *				returned.
	 * 
	 */
	public MaterialTemperatureData readBufferedMaterialTemperature()
	throws TrackerException {
		Object[] obj_array = null;
		try {
			if (null == (obj_array = trackerMgr.ReceiveSpecificResponse
					(CommandThread.MEASURE_MATERIAL_TEMPERATURE))
					|| (obj_array[0] instanceof Exception))
				throw new NoDataAvailableException();
		} catch (IOException io) {
			throw new TrackerException
			(res.getString("IO_Exp_Reading_Buffered_Material_Temperature"));
		}

		return (MaterialTemperatureData) obj_array[0];
	}

	/**
	 * Returns an array of available applications for the tracker
	 * 
	 * @return Array of Strings (names) of the applications that can be
	 *		 started on the current connected tracker
	 * 
	 */
	public String[] availableApplications() throws TrackerException {
		return trackerMgr.availableApplications();
	}

	/**
	 * Starts the named Tracker application in its own frame.
	 * 
	 * @param name
	 *			Name of the application
	 * @param params
	 *			Command string passed to the application
	 * 
	 * @exception TrackerException
	 */
	public void startApplicationFrame(String name, String params)
	throws TrackerException {
		startApplicationFrame(name, params, false, blockingFlag);
	}

	/**
	 * Starts the named Tracker application in its own frame, kept on top of
	 * other windows.
	 * 
	 * @param name
	 *			Name of the application
	 * @param params
	 *			Command string passed to the application
	 * 
	 * @exception TrackerException
	 */
	public void startApplicationFrameAlwaysOnTop(String name, String params)
	throws TrackerException {
		startApplicationFrame(name, params, true, blockingFlag);
	}

	/**
	 * Records something only when a blocking start returned a reply. A no-UI CompIT start keeps
	 * the TrackerApp and its start time for the abort methods, and any other start clears them.
	 * The method then waits until the application is stable.
	 */
	private void startApplicationFrame(
			String appName,
			String params,
			boolean topMost,
			boolean block) throws TrackerException {

		Object[] args = { new Integer(CommandThread.START_APPLICATION),
				appName,
				params,
				this,
				new Boolean(topMost) };
		Object[] obj_array = doThreadTransaction(args, block);

		if (block && null != obj_array) {
			// remember a no-UI CompIT run so that it can be aborted later
			if (appName.equalsIgnoreCase("compit") &&
					(params.
							equalsIgnoreCase(NO_UI_SELF_COMP_COMPIT_PARAMS) ||
							params.startsWith(NO_UI_QUICK_COMP_COMPIT_PARAMS) ||
							params.startsWith(NO_UI_AAC_COMPIT_PARAMS))) {
				// Self compensation must match its parameter string exactly, ignoring case. Quick
				// compensation and AAC only need to start with theirs, because user points can be
				// appended; that prefix test is case-sensitive.
				trackerApp = (TrackerApp) obj_array[0];
				// In whole seconds; abortNoUIComp measures its 10 second minimum from here.
				startingTimeForNoUIComp = System.currentTimeMillis() / 1000L;
			} else
				trackerApp = null;
			//wait for the application to start before we send more commands
			trackerMgr.waitUntilApplicationStable((TrackerApp) obj_array[0]);
		}
	}

	/**
	 * Starts the named Tracker application, positioned relative to the given
	 * frame and component.
	 * 
	 * @param appName
	 *			Name of the application
	 * @param params
	 *			Command string passed to the application
	 * @param frame
	 *			the parent frame
	 * @param comp
	 *			a component that indicates the position within the parent
	 * @param parentPos
	 *			position of the application relative to the parent
	 */
	public void startApplication(
			String appName,
			String params,
			JFrame frame,
			JComponent comp,
			int parentPos) throws TrackerException {

		Object[] args = { new Integer(CommandThread.START_APPLICATION),
				appName,
				params,
				this,
				frame,
				comp,
				new Integer(parentPos) };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);

		// This start does not record a TrackerApp, so the no-UI abort methods do not apply to
		// applications started here.
		if (blockingFlag && null != obj_array) {
			//wait for the application to start before we send more commands
			trackerMgr.waitUntilApplicationStable((TrackerApp) obj_array[0]);
		}
	}

	/**
	 * Modifies the command string of the specified Tracker application
	 * 
	 * @param appName
	 *			Name of the application
	 * @param params
	 *			Command string passed to the application
	 */
	public void modifyApplication(String appName, String params)
	throws TrackerException {
		trackerMgr.modifyApplication(appName, params);
	}
	/**
	 * Stops the named application; same as stopApplication.
	 * 
	 * @see #stopApplication
	 * 
	 * @param name
	 */
	public void stopApplicationFrame(String name)
	throws TrackerException {
		stopApplication(name);
	}

	/**
	 * Stops the named application.
	 * 
	 * @param name
	 *			the name of the application. Use the same string you
	 *			called the startApplication method with.
	 */
	public void stopApplication(String name) throws TrackerException {
		stopApplication(name, true);
	}

	/**
	 * Returns the list of applications by name that have been started.
	 * 
	 * @return Returns the list of applications that have been started
	 */
	public String[] startedApplications() throws TrackerException {
		return trackerMgr.startedApplications();
	}

	/**
	 * Gets notified when a command is completed
	 * 
	 * @param l
	 *			A listener
	 */
	public void addCommandCompleteListener(CommandCompleteListener l) {
		trackerMgr.addCommandCompleteListener(l);
	}

	/**
	 * Removes a CommandComplete listener
	 * 
	 * @param l
	 *			A listener to be removed
	 */
	public void removeCommandCompleteListener(CommandCompleteListener l) {
		trackerMgr.removeCommandCompleteListener(l);
	}

	/**
	 * Gets notified when a Tracker connect/disconnect event occurs
	 * 
	 * @param l
	 *			A listener
	 */
	public void addConnectListener(ConnectListener l) {
		trackerMgr.addConnectListener(l);
	}

	/**
	 * Removes a ConnectListener
	 * 
	 * @param l
	 *			A listener to be removed
	 */
	public void removeConnectListener(ConnectListener l) {
		trackerMgr.removeConnectListener(l);
	}

	/**
	 * Adds a distance measurement listener.
	 * 
	 * @param l
	 *			the measure data listener
	 */
	public synchronized void addMeasureDataListener(MeasureDataListener l) {
		trackerMgr.addMeasureDataListener(l);
	}

	/**
	 * Removes a distance measurement listener.
	 * 
	 * @param l
	 *			the measure data listener.
	 */
	public synchronized void removeMeasureDataListener(MeasureDataListener l) {
		trackerMgr.removeMeasureDataListener(l);
	}

	/**
	 * Adds a measurement listener for the background measurement operation.
	 * 
	 * @param l
	 *			the measure data listener
	 */
	public synchronized void addBkndMeasureDataListener(BkndMeasureDataListener l) {
		trackerMgr.addBkndMeasureDataListener(l);
	}

	/**
	 * Removes a background measurement listener.
	 * 
	 * @param l
	 *			the measure data listener
	 */
	public synchronized void removeBkndMeasureDataListener(BkndMeasureDataListener l) {
		trackerMgr.removeBkndMeasureDataListener(l);
	}

	/**
	 * Adds a measurement listener for the factory background measurement operation.
	 * 
	 * @param l
	 *			the factory background measure data listener
	 */
	public synchronized void addFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener l) {
		trackerMgr.addFactoryBkndMeasureDataListener(l);
	}

	/**
	 * Removes a factory distance measurement listener.
	 * 
	 * @param l
	 *			the factory measure data listener.
	 */
	public synchronized void removeFactoryBkndMeasureDataListener(FactoryBkndMeasureDataListener l) {
		trackerMgr.removeFactoryBkndMeasureDataListener(l);
	}

	/**
	 * Adds a diagnostic event listener.
	 * 
	 * @param l
	 *			the diagnostic listener to be added
	 */
	public synchronized void addDiagnosticListener(DiagnosticListener l) {
		trackerMgr.addDiagnosticListener(l);
	}

	/**
	 * Removes a diagnostic listener
	 * 
	 * @param l
	 *			the diagnostic listener to be removed
	 */
	public synchronized void removeDiagnosticListener(DiagnosticListener l) {
		trackerMgr.removeDiagnosticListener(l);
	}

	/**
	 * Adds a status event listener.
	 * 
	 * @param l
	 *			the status listener to be added
	 */
	public synchronized void addStatusListener(StatusListener l) {
		trackerMgr.addStatusListener(l);
	}

	/**
	 * Removes a status listener
	 * 
	 * @param l
	 *			the status listener to be removed
	 */
	public synchronized void removeStatusListener(StatusListener l) {
		trackerMgr.removeStatusListener(l);
	}

	/**
	 * Adds an alarm event listener.
	 * 
	 * @param l
	 *			the alarm listener to be added
	 */
	public synchronized void addAlarmListener(AlarmListener l) {
		trackerMgr.addAlarmListener(l);
	}

	/**
	 * Removes a alarm listener
	 * 
	 * @param l
	 *			the alarm listener to be removed
	 */
	public synchronized void removeAlarmListener(AlarmListener l) {
		trackerMgr.removeAlarmListener(l);
	}

	/**
	 * Adds a change event listener.
	 * 
	 * @param l
	 *			the change listener to be added
	 */
	public synchronized void addChangeListener(ChangeListener l) {
		trackerMgr.addChangeListener(l);
	}

	/**
	 * Removes a change listener
	 * 
	 * @param l
	 *			the change listener to be removed
	 */
	public synchronized void removeChangeListener(ChangeListener l) {
		trackerMgr.removeChangeListener(l);
	}

	/**
	 * add the BusyListener to get an asynchronous notification of the busy
	 * status of the tracker.
	 * 
	 * 
	 * @param l
	 *			The listener
	 */
	public synchronized void addBusyListener(BusyListener l) {
		trackerMgr.addBusyListener(l);
	}

	/**
	 * removeBusyListener removes the busy listener from the notification
	 * list.
	 * 
	 * @param l
	 *			the listener to be removed
	 */
	public synchronized void removeBusyListener(BusyListener l) {
		trackerMgr.removeBusyListener(l);
	}

	/**
	 * Adds an Application event listener.
	 * 
	 * @param l
	 *			the application listener to be added
	 */
	public synchronized void addApplicationListener(ApplicationListener l) {
		trackerMgr.addApplicationListener(l);
	}

	/**
	 * Removes a application listener
	 * 
	 * @param l
	 *			the application listener to be removed
	 */
	public synchronized void removeApplicationListener(ApplicationListener l) {
		trackerMgr.removeApplicationListener(l);
	}

	/**
	 * The command method sends a Tracker specific command string.
	 * 
	 * @param command
	 *			command recognized by the Tracker
	 * 
	 * @param device
	 *			the device the command is meant for
	 */
	public void command(String command, int device)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.GENERAL_COMMAND),
						command, new Integer(device) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Writes one time data to the Tracker. The data to be written must be
	 * specified using a tag and data array paired list.
	 * 
	 * <p>
	 * Number of tags and data values must match.
	 * 
	 * @param tagList
	 *			set of tag names
	 * @param data
	 *			The object array containing corresponding values for the
	 *			tags in the tagList
	 * 
	 * @exception TrackerException
	 * 
	 * @exception IllegalArgumentException
	 *				if the tag list and the data list differ in size
	 * @see DataTag
	 */
	public void writeOneTimeData(
			DataTag[] tagList, 
			Object[] data) throws TrackerException {

		// Checked here so that a mismatch fails before anything is sent.
		if (tagList.length != data.length)
			throw new IllegalArgumentException
			(res.getString("Tag_List_Data_List_Not_Same_Size"));

		Object[] args = { new Integer(CommandThread.WRITE_ONE_TIME_DATA),
				tagList, data };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Reads one time data from the Tracker. The data to be read must be
	 * specified using a tag list.
	 * 
	 * @param tagList
	 *			set of tag names
	 * 
	 * @return the values read, or null if no response was waited for.
	 * 
	 * @exception TrackerException
	 */
	public Object[] readOneTimeData(DataTag[] tagList)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.READ_ONE_TIME_DATA), tagList };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);
		if (null != obj_array) {
			Object[] retArray = (Object[]) obj_array[0];
			return retArray;
		}
		return null;
	}

	/**
	 * Reads the buffered result of a previous readOneTimeData call.
	 * 
	 * @return An Object array
	 * 
	 * @param tagList
	 *			set of tag names
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered one time data waiting
	 *				to be returned.
	 * 
	 * @exception TrackerException
	 */
	public Object[] readBufferedOneTimeData(DataTag[] tagList)
	throws TrackerException {

		Object[] obj_array = null;
		try {
			if (null == (obj_array = trackerMgr.ReceiveSpecificResponse(CommandThread.READ_ONE_TIME_DATA))
					|| (obj_array[0] instanceof Exception))
				throw new NoDataAvailableException();
		} catch (IOException io) {
			throw new TrackerException
			(res.getString("IO_Exception_Buffered_Level_One_Time_Data"));
		}

		return (Object[]) obj_array[0];
	}

	/**
	 * Start a measure operation using a dedicated Thread.
	 * 
	 * @param cfg
	 *			the Measure Configuration
	 * @param dTagList
	 *			List of data tags for the metadata to be collected
	 * 
	 * @see MeasureCfg
	 * 
	 * @exception InterfaceBusyException
	 *				If a measurement is in progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void startMeasure(
			MeasureCfg cfg, 
			DataTag[] dTagList) throws TrackerException {

		// Refuse to start while a measurement is in progress
		if (trackerMgr.measureInProgress()) {
			throw new InterfaceBusyException
			(res.getString("Measurements_In_Progress"));
		}

		Object[] args = { new Integer(CommandThread.START_MEASURE),
				new Integer(0),
				new Integer(measureEventRate), cfg, dTagList };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Stops a measure operation using a dedicated thread.
	 * 
	 * @exception MeasureTypeException
	 *				If a measurement of another type is in progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void stopMeasure() throws TrackerException {

		if (!trackerMgr.measureInProgress())
			return;

		if (!trackerMgr.measureInProgress(0))
			throw new MeasureTypeException();

		Object[] args = { new Integer(CommandThread.STOP_MEASURE),
				new Integer(0) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Reads the measure data from the Tracker.
	 * 
	 * @param num_measurements
	 *			Number of measurements to be read
	 * 
	 * @return The array of MeasureData objects
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered measurement data
	 *				waiting to be returned.
	 * 
	 */
	public MeasureData[] readMeasureData(
			int num_measurements)
	throws TrackerException {
		MeasureData[] measureData = null;
		// Accepts a running operation of either kind, unlike readMeasurePointData, which requires
		// the measure point kind.
		if (!trackerMgr.measureInProgress() || 
				!blockingFlag && 
				trackerMgr.measureRecordsAvailable() < num_measurements) {
			throw new NoDataAvailableException();
		}

		try {
			measureData = trackerMgr.readMeasureData(num_measurements);
		} catch (IOException e) {
			throw new NoDataAvailableException();
		}

		return measureData;
	}

	/**
	 * Start a measure operation using a dedicated Thread for the background
	 * measurement operation.
	 * 
	 * @param cfg
	 *			the Measure Configuration
	 * @param dTagList
	 *			List of data tags for the metadata to be collected
	 * 
	 * @see MeasureCfg
	 * 
	 * @exception InterfaceBusyException
	 *				If a background measurement is in progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void startBkndMeasure(MeasureCfg cfg, DataTag[] dTagList) throws TrackerException {

		// Refuse to start while a background measurement is in progress
		if (trackerMgr.bkndMeasureInProgress()) {
			throw new InterfaceBusyException
			(res.getString("Bkgnd_Measurements_In_Progress"));
		}

		Object[] args = { new Integer(CommandThread.START_BKND_MEASURE),
				new Integer(0),
				new Integer(bkndMeasureEventRate), cfg, dTagList };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Stops a background measure operation using a dedicated thread.
	 * 
	 * @exception MeasureTypeException
	 *				If a background measurement of another type is in
	 *				progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void stopBkndMeasure() throws TrackerException {

		if (!trackerMgr.bkndMeasureInProgress())
			return;

		if (!trackerMgr.bkndMeasureInProgress(0))
			throw new MeasureTypeException();

		Object[] args = { new Integer(CommandThread.STOP_BKND_MEASURE),
				new Integer(0) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Reads the background measure data from the Tracker.
	 * 
	 * @param num_measurements
	 *			Number of measurements to be read
	 * 
	 * @return The array of MeasureData objects
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered measurement data
	 *				waiting to be returned.
	 * 
	 */
	public MeasureData[] readBkndMeasureData(
			int num_measurements)
	throws TrackerException {
		MeasureData[] measurePoint = null;
		// Requires the kind 0 operation specifically.
		if (!trackerMgr.bkndMeasureInProgress(0) ||
				!bkndMeasureBlockingFlag &&
				trackerMgr.bkndMeasureRecordsAvailable() < num_measurements) {
			throw new NoDataAvailableException();
		}

		try {
			measurePoint = trackerMgr.readBkndMeasureData(num_measurements);

		} catch (IOException e) {
			throw new NoDataAvailableException();
		}

		return measurePoint;
	}

	/**
	 * Starts a factory background measure point using another Thread.
	 * 
	 * @param cfg
	 *			the Measure Configuration
	 * 
	 * @see MeasureCfg
	 * 
	 * @exception InterfaceBusyException
	 *				If a factory background measurement is in progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void startFactoryBkndMeasurePoint(MeasureCfg cfg) throws TrackerException {

		// Refuse to start while a factory background measurement is in progress
		if (trackerMgr.factoryBkndMeasureInProgress()) {
			throw new InterfaceBusyException
			(res.getString("Factory_Bkgnd_Measurement_In_Progress"));
		}

		Object[] args = { new Integer(CommandThread.START_FACTORY_BKND_MEASURE),
				new Integer(1),
				new Integer(factoryBkndMeasureEventRate), cfg };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Stops a factory background measure point using another thread.
	 * 
	 * @exception MeasureTypeException
	 *				If a factory measurement of another type is in
	 *				progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void stopFactoryBkndMeasurePoint() throws TrackerException {

		if (!trackerMgr.factoryBkndMeasureInProgress())
			return;

		if (!trackerMgr.factoryBkndMeasureInProgress(1))
			throw new MeasureTypeException();

		Object[] args = { new Integer(CommandThread.STOP_FACTORY_BKND_MEASURE),
				new Integer(1) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Reads factory background measure point data from the Tracker.
	 * 
	 * @param num_measurements
	 *			Number of measurements to be read
	 * 
	 * @return The array of measure point data objects
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered measurement data
	 *				waiting to be returned.
	 * 
	 */
	public MeasurePointData[] readFactoryBkndMeasurePointData(
			int num_measurements)
	throws TrackerException {
		MeasurePointData[] measurePoint = null;
		if (!trackerMgr.factoryBkndMeasureInProgress(1) ||
				!factoryBkndMeasureBlockingFlag &&
				trackerMgr.factoryBkndMeasureRecordsAvailable() < num_measurements) {
			throw new NoDataAvailableException();
		}

		try {
			measurePoint = trackerMgr
			.readFactoryBkndMeasurePointData(num_measurements);

		} catch (IOException e) {
			throw new NoDataAvailableException();
		}

		return measurePoint;
	}

	/**
	 * Reads one factory background measure point from the Tracker.
	 * 
	 * @return The measure point data object
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered measurement data
	 *				waiting to be returned or a measure point operation is
	 *				not in progress
	 * 
	 */
	public MeasurePointData readFactoryBkndMeasurePointData()
	throws TrackerException
	{
		MeasurePointData measurePoint = null;

		measurePoint = readFactoryBkndMeasurePointData(1)[0];
		return measurePoint;
	}

	/**
	 * Checks if a factory background measurement is currently in progress
	 * 
	 * @return true is the measure point operation is in progress; false
	 *		 otherwise.
	 * 
	 * @exception TrackerException
	 */
	public boolean factoryBkndMeasureInProgress() throws TrackerException {
		return trackerMgr.factoryBkndMeasureInProgress();
	}

	/**
	 * Starts a factory background measure operation using a dedicated Thread.
	 * 
	 * @param cfg
	 *			the Measure Configuration
	 * @param dTagList
	 *			List of data tags for the metadata to be collected
	 * 
	 * @see MeasureCfg
	 * 
	 * @exception InterfaceBusyException
	 *				If a factory background measurement is in progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void startFactoryBkndMeasure(MeasureCfg cfg, 
			DataTag[] dTagList) throws TrackerException {

		// Refuse to start while a factory background measurement is in progress
		if (trackerMgr.factoryBkndMeasureInProgress()) {
			throw new InterfaceBusyException
			(res.getString("Factory_Bkgnd_Measurement_In_Progress"));
		}

		Object[] args = { new Integer(CommandThread.START_FACTORY_BKND_MEASURE),
				new Integer(0),
				new Integer(factoryBkndMeasureEventRate), cfg, dTagList };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Stops a factory background measure operation using a dedicated thread.
	 * 
	 * @exception MeasureTypeException
	 *				If a factory measurement of another type is in
	 *				progress.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void stopFactoryBkndMeasure() throws TrackerException {

		if (!trackerMgr.factoryBkndMeasureInProgress())
			return;

		if (!trackerMgr.factoryBkndMeasureInProgress(0))
			throw new MeasureTypeException();

		Object[] args = { new Integer(CommandThread.STOP_FACTORY_BKND_MEASURE),
				new Integer(0) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Reads factory background measure data from the Tracker.
	 * 
	 * @param num_measurements
	 *			Number of measurements to be read
	 * 
	 * @return The array of MeasureData objects
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered measurement data
	 *				waiting to be returned.
	 * 
	 */
	public MeasureData[] readFactoryBkndMeasureData(
			int num_measurements)
	throws TrackerException {
		MeasureData[] measureData = null;
		if (!trackerMgr.factoryBkndMeasureInProgress(0) ||
				!factoryBkndMeasureBlockingFlag &&
				trackerMgr.factoryBkndMeasureRecordsAvailable() < num_measurements) {
			throw new NoDataAvailableException();
		}

		try {
			measureData = trackerMgr.readFactoryBkndMeasureData(num_measurements);
		} catch (IOException e) {
			throw new NoDataAvailableException();
		}

		return measureData;
	}

	/**
	 * Writes a file to the Tracker.
	 * 
	 * @param localName
	 *			name of the file on the local side
	 * 
	 * @param remoteName
	 *			name of the file on the tracker side
	 * 
	 * @exception TrackerException
	 */
	public void writeFile(
			String localName, 
			String remoteName)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.WRITE_FILE), localName,
				remoteName };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Reads a file from the Tracker.
	 * 
	 * @param localName
	 *			name of the file on the local side
	 * 
	 * @param remoteName
	 *			name of the file on the tracker side
	 * 
	 * @exception TrackerException
	 */
	public void readFile(
			String localName, 
			String remoteName)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.READ_FILE), localName,
				remoteName };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Changes the alarm configuration of the tracker
	 * 
	 * @param alarmNum
	 *			index of the alarm definition
	 * 
	 * @param alarmData
	 *			Data describing the alarm
	 * 
	 * @exception TrackerException
	 */
	public void changeAlarmCfg(int alarmNum, AlarmType alarmData)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.SET_ALARM_CFG),
				new Integer(alarmNum), alarmData };
		doThreadTransaction(args, true);
	}

	/**
	 * Returns the configuration of the requested alarm
	 * 
	 * @param alarmNum
	 *			Index of the alarm
	 * 
	 * @return The AlarmType object which describes the alarm configuration
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public AlarmType alarmCfg(int alarmNum) throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_ALARM_CFG),
				new Integer(alarmNum) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			AlarmType alarmSettings = (AlarmType) obj_array[0];
			return alarmSettings;
		}

		return null;
	}

	/**
	 * Returns the number of external temperature sensors
	 * 
	 * @return The number of external temperature sensors
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public int numExternalTempSensors() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_NUM_EXT_TEMP_SENSORS) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			int num = ((Integer) obj_array[0]).intValue();
			return num;
		}

		return 0;
	}

	/**
	 * Get the type of sensor for a given external temperature sensor.
	 * 
	 * @return The type of the sensor
	 * 
	 * @param sensorNum
	 *			the sensor index
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1)
	 *				Infrastructure failure i.e. IO exceptions 2) A Tracker
	 *				command failed.
	 */
	public ExtTempType externalTempType(int sensorNum)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_EXT_TEMP_TYPE),
				new Integer(sensorNum) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			ExtTempType type = (ExtTempType) obj_array[0];
			return type;
		}

		return null;
	}

	/**
	 * Changes the type of sensor for a given external temperature sensor.
	 * 
	 * @param sensorNum
	 *			Sensor index
	 * 
	 * @param type
	 *			type of device attached
	 * 
	 * @exception TrackerException
	 */
	public void changeExternalTempType(int sensorNum, ExtTempType type)
	throws TrackerException {
		Object[] args = {
				new Integer(CommandThread.SET_EXT_TEMP_TYPE),
				new Integer(sensorNum), type };
		doThreadTransaction(args, true);
	}

	/**
	 * Checks if the temperature sensor type is changeable.
	 * 
	 * @return true if temperature sensor type can be changed and false
	 *		 otherwise.
	 * 
	 * @exception TrackerException
	 */
	public boolean externalTempTypeChangeable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_TEMP_CFG), null, null };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Get the temperature value from the external temperature sensor.
	 * 
	 * @param sensorNum
	 *			the sensor zero based index
	 * 
	 * @return the temperature value for a given sensor, or 0 if no response
	 *		 was waited for.
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1)
	 *				Infrastructure failure i.e. IO exceptions 2) A Tracker
	 *				command failed.
	 */
	public double measureExternalTempSensor(int sensorNum)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.MEASURE_EXT_TEMPERATURE_SENSOR),
				new Integer(sensorNum) };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);
		// With blockingFlag false this returns 0, which cannot be told from a real 0 reading;
		// readBufferedExternalTempSensor then delivers the value.
		if (null != obj_array)
			return ((Double) obj_array[0]).doubleValue();
		else
			return 0;
	}

	/**
	 * Reads the latest external temperature sensor from the Tracker's buffer
	 * 
	 * @see #measureExternalTempSensor
	 * 
	 * @return The sensor's latest known temperature.
	 * 
	 * @exception NoDataAvailableException
	 *				Thrown when there is no buffered external temp waiting
	 *				to be returned.
	 * 
	 */
	public double readBufferedExternalTempSensor()
	throws TrackerException {

		Object[] obj_array = null;
		try {
			if (null == (obj_array = trackerMgr.ReceiveSpecificResponse
					(CommandThread.MEASURE_EXT_TEMPERATURE_SENSOR))
					|| (obj_array[0] instanceof Exception))
				throw new NoDataAvailableException();
		} catch (IOException io) {
			throw new TrackerException
			(res.getString("IO_Exp_Reading_Buffered_External_Temp_Sensor"));
		}

		return ((Double) obj_array[0]).doubleValue();
	}

	/**
	 * Checks if the tracker has standard privilege
	 * 
	 * @exception TrackerException
	 */
	public boolean standardPrivilege() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_STANDARD_PRIVILEGE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Checks if the tracker has admin privilege
	 * 
	 * @exception TrackerException
	 */
	public boolean adminPrivilege() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_ADMIN_PRIVILEGE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Checks if the tracker has factory privilege
	 * 
	 * @exception TrackerException
	 */
	public boolean factoryPrivilege() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_FACTORY_PRIVILEGE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Aborts read file operation
	 */
	public void readFileAbort() {
		trackerMgr.readFileAbort();
	}

	/**
	 * Aborts write file operation
	 */
	public void writeFileAbort() {
		trackerMgr.writeFileAbort();
	}

	/**
	 * Queries whether the Tracker is ADM scan capable
	 * 
	 * @return true, if the Tracker is ADM/scan capable; false, otherwise.
	 * 
	 * @exception TrackerException
	 */
	public boolean admScanCapable() throws TrackerException {
		return trackerIntf.admScanCapable();
	}

	/**
	 * returns an array of available TargetType.
	 */
	public TargetType[] availableTargetType() throws TrackerException {
		return trackerIntf.availableTargetType();
	}

	/**
	 * Gets the weather information from the Tracker
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public WeatherInformation getWeatherInfo() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_WEATHER_INFO) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array)
			return (WeatherInformation) obj_array[0];
		else
			return null;
	}

	/**
	 * Get the Tracker's serial number
	 * 
	 * @return String containing the tracker serial number
	 * 
	 * @exception TrackerException
	 */
	public String getSerialNumber() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_SERIAL_NUMBER) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (String) obj_array[0];
		}
		return null;
	}

	/**
	 * Get the Tracker's IP address as known to the application
	 * 
	 * @return String containing the tracker IP address
	 * 
	 * @exception TrackerException
	 */
	public String getIPAddress() throws TrackerException {
		return trackerIntf.getIPAddress();
	}

	/**
	 * Checks to see if the tracker is ready to be initialized.
	 * 
	 * @param strict
	 *			flag passed along with the query
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command failed.
	 */
	public boolean readyToInitialize(boolean strict)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.READY_TO_INITIALIZE), new Boolean(strict) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}

	/**
	 * Connects to factory stations
	 * 
	 * @param station
	 *			the station to connect to
	 * 
	 * @param userName,
	 *			Name of the user that is accessing the Tracker
	 * 
	 * @param passw,
	 *			Password of the user
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void factoryConnect(String station, String userName, String passw)
	throws TrackerException {
		Object[] args = {
				new Integer(CommandThread.FACTORY_CONNECT),
				station, 
				userName,
				passw };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Disconnects from the factory station
	 * 
	 * @exception TrackerException
	 *				Possible cause for TrackerException: 1) Infrastructure
	 *				failure i.e. IO exceptions 2) A Tracker command
	 *				failed.
	 */
	public void factoryDisconnect() throws TrackerException {
		Object[] args = { new Integer(CommandThread.FACTORY_DISCONNECT) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Stops the application that has been started previously by the
	 * startApplication method.
	 * 
	 * @param name
	 *			Name of the application to be stopped.
	 * 
	 * @param remote
	 *			flag passed along to the application manager
	 * 
	 * @see #startApplication
	 */
	public void stopApplication(String name, boolean remote)
	throws TrackerException {
		trackerMgr.stopApplication(name, remote);
	}

	/**
	 * Stops the named application; same as stopApplication.
	 * 
	 * @param name
	 *			the name of the application. Use the same string you
	 *			called the startApplication method with.
	 * @param remote
	 *			flag passed along to the application manager
	 */
	public void stopApplicationFrame(String name, boolean remote)
	throws TrackerException {
		stopApplication(name, remote);
	}

	/**
	 * Returns the application exit code.
	 * 
	 * @param applicationName
	 *			Name of the application.
	 * 
	 * @return int exit code of the application.
	 */
	public int applicationExitCode(String applicationName)
	throws TrackerException {
		return trackerIntf.applicationExitCode(applicationName);
	}

	/**
	 * Releases the lock on tracker. So, that other clients can connect to it.
	 */
	public void releaseLock() throws TrackerException {
		Object[] args = { new Integer(CommandThread.RELEASE_LOCK) };
		doThreadTransaction(args, true);
	}

	public void startSlew(double x, double y, double z)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.START_SLEW), new Double(x), new Double(y), new Double(z) };
		doThreadTransaction(args, true);
	}

	public void startSlew(double x, double y) throws TrackerException {
		Object[] args = { new Integer(CommandThread.START_SLEW), new Double(x), new Double(y) };
		doThreadTransaction(args, true);
	}

	public void stopSlew() throws TrackerException {
		Object[] args = { new Integer(CommandThread.STOP_SLEW) };
		doThreadTransaction(args, true);
	}

	/**
	 * Checks whether the last angular accuracy check (AAC) ran after the tracker was initialized
	 * and passed.
	 * 
	 * @return true if the last AAC since initialization passed.
	 * @exception TrackerException thrown on failure.
	 */
	public boolean didAACPassSinceInitialization() throws TrackerException {
		Object[] args = { new Integer(CommandThread.DID_LAST_AAC_SINCE_INIT_PASS) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}

	/**
	 * Returns the number of measurements available for local query.
	 */
	public int availableMeasurements() throws TrackerException {
		return trackerMgr.measureRecordsAvailable();
	}

	public void availableBkndMeasurements() throws TrackerException {
		trackerMgr.bkndMeasureRecordsAvailable();
	}

	public boolean isResultReportingCapable() throws TrackerException {
		return trackerIntf.isResultReportingCapable();
	}

	public boolean isAdaptiveFilterCapable() throws TrackerException {
		return trackerIntf.isAdaptiveFilterCapable();
	}

	public ApplicationResults applicationResults(String fileName) throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_APPLICATION_RESULTS), new String(fileName) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			ApplicationResults appResults = (ApplicationResults) obj_array[0];
			return appResults;
		}

		return null;
	}

	public boolean is_1_5_WindowedSMRTargetCapable() throws TrackerException {
		return trackerIntf.is_1_5_WindowedSMRTargetCapable();
	}

	public boolean is_7_8_WindowedSMRTargetCapable() throws TrackerException {
		return trackerIntf.is_7_8_WindowedSMRTargetCapable();
	}

	public MPEResultsData checkAngularAccuracyError(
			SimplePointPairData pointPairs)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_ANGULAR_ACCURACY_ERROR), pointPairs };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (MPEResultsData) obj_array[0];
		}

		return null;
	}

	public MPEResultsData checkADMAgainstIFM(SimplePointPairData pointPairs)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_ADM_AGAINST_IFM), pointPairs };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (MPEResultsData) obj_array[0];
		}

		return null;
	}

	/**
	 * Runs VKT self compensation no UI application startApplicationFrame method
	 * @exception UnsupportedFeatureException thrown if feature is not supported.
	 * **/
	public void runNoUISelfCompensation() throws TrackerException {
		// Needs a TrackerKeystone interface. The start always waits for the reply, so the
		// TrackerApp is recorded even with blocking off. Unlike quick compensation and AAC, this
		// method does not wait for the application to close.
		if (!(trackerIntf instanceof TrackerKeystone) ||
				false == isSelfCompensationNoUICapable())
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));

		startApplicationFrame("CompIT", NO_UI_SELF_COMP_COMPIT_PARAMS, false, true);

		// Set after the start; the abort methods compare it with their own parameter prefix to see
		// which run is active.
		noUIAppParams = NO_UI_SELF_COMP_COMPIT_PARAMS;
	}

	/**
	 * Aborts VKT self compensation No UI application <br>
	 * @return whether or not it succeeded
	 * @exception TrackerException thrown if feature is not supported.
	 * **/
	public boolean abortNoUISelfCompensation() throws TrackerException {

		// Returns false without aborting when the last no-UI run was of another kind.
		if (null != noUIAppParams &&
				noUIAppParams.toLowerCase(Locale.ENGLISH).
				startsWith(NO_UI_SELF_COMP_COMPIT_PARAMS.
						toLowerCase(Locale.ENGLISH)))
			return abortNoUIComp();
		else
			return false;
	}

	/**
	 * Returns if no UI self compensation is supported by this Tracker <br>
	 * @return whether the feature is supported by this Tracker or not
	 * @exception TrackerException thrown on failure.
	 * **/
	public boolean isSelfCompensationNoUICapable() throws TrackerException {
		return trackerIntf.isSelfCompensationNoUICapable();
	}

	/** 
	 * Applies the current temperature readings from the tracker's air temperature sensor to the laser tracker hardware
	 * 
	 * @exception TrackerException thrown on failure.
	 */
	public void changeAirTemperatureToHardware() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_AIR_TEMP_HARDWARE) };
		doThreadTransaction(args, true);
	}

	/** 
	 * Applies the current pressure readings from the tracker's air pressure sensor to the laser tracker hardware
	 * 
	 * @exception TrackerException thrown on failure.
	 */
	public void changeAirPressureToHardware() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_AIR_PRES_HARDWARE) };
		doThreadTransaction(args, true);
	}

	/** 
	 * Applies the current readings from the tracker's humidity sensor to the laser tracker hardware
	 * 
	 * @exception TrackerException thrown on failure.
	 */
	public void changeHumidityToHardware() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_HUMIDITY_HARDWARE) };
		doThreadTransaction(args, true);
	}

	/** 
	 * Sets the laser tracker manual temperature value to the value given
	 * 
	 * @param tempValue - new manual temperature value to apply to the laser tracker hardware
	 * @exception TrackerException thrown on failure.
	 */
	public void changeAirTemperatureToManual(double tempValue) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_AIR_TEMP_MANUAL), new Double(tempValue) };
		doThreadTransaction(args, true);
	}

	/** 
	 * Sets the laser tracker manual air pressure value to the value given
	 * 
	 * @param pressureValue - new manual air pressure value to apply to the laser tracker hardware
	 * @exception TrackerException thrown on failure.
	 */
	public void changeAirPressureToManual(double pressureValue) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_AIR_PRES_MANUAL), new Double(pressureValue) };
		doThreadTransaction(args, true);
	}

	/** 
	 * Sets the laser tracker manual humidity value to the value given
	 * 
	 * @param humidityValue - new manual humidity value to apply to the laser tracker hardware
	 * @exception TrackerException thrown on failure.
	 */
	public void changeHumidityToManual(double humidityValue) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_HUMIDITY_MANUAL), new Double(humidityValue) };
		doThreadTransaction(args, true);
	}


	/**
	 * changes tracker's LED state.
	 * @param ledNumber - which LED this is
	 * @param colorEnum - new color that the LED should be
	 * @exception TrackerException thrown on failure.
	 */
	public void changeLedState(int ledNumber, int colorEnum) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_LED_STATE), 
				new Integer(ledNumber), 
				new Integer(colorEnum) };
		doThreadTransaction(args, true);
	}

	/**
	 * Gets buffered video data from the laser tracker.
	 * <p>
	 * <CENTER><B>NOTE: a call to startVideo() must precede this method.</B></CENTER>
	 * 
	 * @return array of VideoData objects
	 * 
	 * @exception NoDataAvailableException thrown when there is not enough data buffered waiting to be returned.
	 */
	public VideoData[] readVideoData() throws TrackerException {
		VideoData[] videoDataArray = null;
		// Needs video running. In non-blocking mode at least one record must already be buffered.
		if (!trackerMgr.videoInProgress() ||
				!blockingFlag &&
				trackerMgr.videoRecordsAvailable() < 1) {
			throw new NoDataAvailableException();
		}

		try {
			videoDataArray = trackerMgr.readVideoData();
		} catch (IOException e) {
			throw new NoDataAvailableException();
		}

		return videoDataArray;
	}

	/**
	 * Starts receiving video data from the tracker, according to the configuration object given.
	 * 
	 * @param videoConfig configuration object for the video data
	 * 
	 * @exception TrackerException thrown on failure.
	 */
	public void startVideo(VideoCfg videoConfig) throws TrackerException {
		// Refuse to start while video is already being transmitted
		if (trackerMgr.videoInProgress()) {
			throw new InterfaceBusyException
			(res.getString("Video_Transmission_In_Progress"));
		}

		Object[] args = { new Integer(CommandThread.START_VIDEO),
				videoConfig, 
				new Integer[] { new Integer(0), new Integer(1) } };
		doThreadTransaction(args, blockingFlag);

	}

	/**
	 * Stops video data from the laser tracker.
	 * 
	 * @exception TrackerException thrown on failure.
	 */
	public void stopVideo() throws TrackerException {
		if (!trackerMgr.videoInProgress()) {
			return;
		}

		Object[] args = { new Integer(CommandThread.STOP_VIDEO) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Add listener for VideoData events from the laser tracker.
	 * 
	 * @param l listener to add
	 */
	public synchronized void addVideoDataListener(VideoDataListener l) {
		trackerMgr.addVideoDataListener(l);
	}

	/**
	 * Remove listener for VideoData events from the laser tracker.
	 * 
	 * @param l listener to remove
	 */
	public synchronized void removeVideoDataListener(VideoDataListener l) {
		trackerMgr.removeVideoDataListener(l);
	}

	/**
	 * Returns the relevant .jar file for a Tracker application.
	 * 
	 * @param strApplicationName the application name.
	 *
	 * @return JarFile containing the named application.
	 * @exception TrackerException if feature is not supported by this type of tracker, 
	 * or if an error occurs with the actual request.
	 */
	public synchronized JarFile getJarFile(String strApplicationName) throws TrackerException {
		// Only these two interface types can supply the jar file.
		if (trackerIntf instanceof TrackerCypher)
			return ((TrackerCypher)trackerIntf).getJarFile(strApplicationName);
		else if (trackerIntf instanceof TrackerVector) {
			return ((TrackerVector)trackerIntf).getJarFile(strApplicationName);
		} else throw new UnsupportedFeatureException(res.getString("Feature_Supported_For_Vantage_Trackers"));
	}

	/**
	 * Changes laser tracker's gesture state.
	 * 
	 * @param onOff new on/off state for gesture recognition of laser tracker. true means ON, false means OFF.
	 * @exception TrackerException thrown on failure.
	 */
	public void changeGestureState(boolean onOff) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_GESTURE_STATE),
				new Boolean(onOff) };

		doThreadTransaction(args, true);
	}

	/**
	 * Checks whether tracker's gesture recognition is currently on or off.
	 * 
	 * @return state of gesture recognition on laser tracker. true means ON, false means OFF.
	 * @exception TrackerException throws on comm or system failure.
	 */
	public boolean gestureRecognitionOn() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_GESTURE_STATE_ON) };
		Object[] obj_array = doThreadTransaction(args, true);

		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Checks whether tracker is wirelessly-enabled
	 * 
	 * @return whether tracker can do wireless commands or not.
	 * @exception TrackerException throws on communications or system failure.
	 */
	public boolean wirelessCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_WIRELESS_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);

		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Checks whether tracker is capable of video commands
	 * 
	 * @return whether tracker can do video commands or not.
	 * @exception TrackerException thrown on failure.
	 */
	public boolean videoCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_VIDEO_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);

		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Checks whether tracker is capable of recognizing gestures
	 * 
	 * @return whether laser tracker can recognize gestures or not.
	 * @exception TrackerException thrown on failure.
	 */
	public boolean gesturesCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_GESTURES_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);

		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Searches using the tracker's cameras
	 * 
	 * @exception TrackerException
	 */
	public void searchUsingCamera() throws TrackerException {
		Object[] args = { new Integer(CommandThread.SEARCH_USING_CAMERA) };
		doThreadTransaction(args, blockingFlag);
	}

	/**
	 * Aborts VKT quick compensation No UI application
	 * <br>
	 * @return whether it succeeded or not
	 * @exception TrackerException thrown if this fails.
	 * **/
	public boolean abortNoUIQuickCompensation() throws TrackerException {
		if (null != noUIAppParams &&
				noUIAppParams.toLowerCase(Locale.ENGLISH).
				startsWith(NO_UI_QUICK_COMP_COMPIT_PARAMS.
						toLowerCase(Locale.ENGLISH))) // sometimes the parameters can be appended to the string
			return abortNoUIComp();
		else
			return false;
	}

	/**
	 * Returns whether quick compensation is supported by this tracker or not
	 * <br>
	 * @return whether it is supported or not
	 * **/
	public boolean isQuickCompensationNoUICapable() throws TrackerException {
		return trackerIntf.isQuickCompensationNoUICapable();
	}

	/**
	 * runs VKT quick compensation  No UI application<br>
	 * @exception TrackerException thrown if feature is not supported.
	 * **/
	public void runNoUIQuickCompensation() throws TrackerException {
		// Needs a TrackerVector or TrackerCypher interface and support from the tracker.
		if (!((trackerIntf instanceof TrackerVector) ||
				(trackerIntf instanceof TrackerCypher)) ||
				false == isQuickCompensationNoUICapable())
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));

		startApplicationFrame("CompIT", NO_UI_QUICK_COMP_COMPIT_PARAMS, false, true);
		noUIAppParams = NO_UI_QUICK_COMP_COMPIT_PARAMS;
		waitForNoUIAppToClose();
	}

	/**
	 * Aborts VKT AAC No UI application<br>
	 * @return whether the operation succeeded or not
	 * @exception TrackerException thrown if feature is not supported.
	 * **/
	public boolean abortNoUIAAC() throws TrackerException {

		if (null != noUIAppParams &&
				noUIAppParams.toLowerCase(Locale.ENGLISH).
				startsWith(NO_UI_AAC_COMPIT_PARAMS.toLowerCase(Locale.ENGLISH))) // sometimes the parameters can be appended to the string
			return abortNoUIComp();
		else
			return false;

	}

	/**
	 * Returns if no UI AAC is supported by this Tracker <br>
	 * @return whether the feature is supported by this Tracker or not
	 * @exception TrackerException thrown on failure.
	 * **/
	public boolean isAACNoUICapable() throws TrackerException {
		return trackerIntf.isAACNoUICapable();
	}

	/**
	 * Returns if the compensation option is supported by the Tracker for AAC.
	 * 
	 * @return whether the feature is supported by this Tracker or not
	 * **/
	public boolean isNoUIAACWithCompensationOptionSupported() throws TrackerException {
		return trackerIntf.isNoUICompCalCapable();
	}


	/**
	 * Acts only in blocking mode. It waits on the application's exit lock unless the lock's first
	 * element is already non-zero. After such a wait it resets that element to 0 and pauses 5
	 * seconds before returning.
	 */
	private void waitForNoUIAppToClose() {
		if (blockingFlag) {
			synchronized (trackerApp.appExitLock) {
				if (0 == trackerApp.appExitLock[0]) {
					try {
						trackerApp.appExitLock.wait();
					} catch (InterruptedException e) {
					} finally {
						trackerApp.appExitLock[0] = 0;
						try { Thread.sleep(5000); } catch (InterruptedException eFive) { }
					}
				}
			}
		}
	}

	/**
	 * runs VKT  Automated Accuracy Calibration (AAC) No UI application.
	 * @exception TrackerException thrown if feature is not supported.
	 * **/
	public void runNoUIAAC() throws TrackerException {
		if (!((trackerIntf instanceof TrackerVector) ||
				(trackerIntf instanceof TrackerCypher)) ||
				false == isAACNoUICapable()) {
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));
		}

		startApplicationFrame("CompIT", NO_UI_AAC_COMPIT_PARAMS, false, true);
		noUIAppParams = NO_UI_AAC_COMPIT_PARAMS;
		waitForNoUIAppToClose();


	}

	/**
	 * Adds 2π at least once, and keeps adding until the result is above 0: -7 becomes about 5.566
	 * after two turns. Callers pass only negative values.
	 */
	private double makeAnglePositive(double ang) {
		do {
			ang += 2.0 * PI; // add full turns
		} while (!(ang > (0.0))); // until the angle is positive
		return ang;
	}

	/**
	 * Each row becomes its values joined by ", " and ended with ";", so {1, 2, 3} gives "1.0, 2.0,
	 * 3.0;". A null array gives null and an empty one gives "".
	 */
	private String parseNoUIPointsToString(double[][] userPoints) {
		String userPointsInString = null;

		if (null != userPoints) {
			userPointsInString = "";
			for (int ii=0, cntii=userPoints.length; ii < cntii; ii++) {
				for (int jj=0, cntjj=userPoints[ii].length-1; jj < cntjj; jj++) {
					userPointsInString += userPoints[ii][jj] + ", ";
				}
				userPointsInString += userPoints[ii][userPoints[ii].length-1] + ";";
			}
		}
		return userPointsInString;
	}

	/**
	 * Runs VKT  Automated Accuracy Calibration (AAC) No UI application
	 * with the given user points.
	 * 
	 * @param userPointString user point string formatted as
	 * ( horzAng,vertAng,distance[,airParam1,airParam2[,maxIterations[,tolerance]]];... )
	 * An empty or null string runs runNoUIAAC().
	 * @exception TrackerException thrown if feature is not supported.
	 * **/
	public void runNoUIAAC(String userPointString) throws TrackerException {
		runNoUICompCal(userPointString, false, true, false, false); // default values
	}


	/**
	 * Runs VKT  Automated Accuracy Calibration (AAC) No UI application
	 * with the given user points and options.
	 * 
	 * @param userPointString user point string formatted as
	 * ( coord1,coord2,coord3[,airParam1,airParam2[,maxIterations[,tolerance]]];... )
	 * An empty or null string runs runNoUIAAC().
	 * @param areUserPointsReportedInCartesian true if the points are given as x,y,z;
	 * false if they are given as horizontal angle, vertical angle, distance.
	 * @param runWithAirParameters whether the air parameters are used.
	 * @param autoCompensationCalibration whether the compensation option is used.
	 * @param genericAACRepeatedCalibrationMode whether calibration is repeated
	 * (only together with autoCompensationCalibration).
	 * @exception TrackerException thrown if feature is not supported.
	 * **/
	public void runNoUIAACWithCompensationOption(
			String userPointString, 
			boolean areUserPointsReportedInCartesian,
			boolean runWithAirParameters,
			boolean autoCompensationCalibration,
			boolean genericAACRepeatedCalibrationMode)
	throws TrackerException {

		runNoUICompCal(userPointString, areUserPointsReportedInCartesian, runWithAirParameters,
				autoCompensationCalibration, genericAACRepeatedCalibrationMode);
	}

	private void runNoUICompCal(
			String stringUserPoints,
			boolean bUserPointsInCartesian,
			boolean runWithAirParams,
			boolean runCompensationCalibration,
			boolean genericAACRepeatedCalibrationMode)
	throws TrackerException {

		// Null or empty text falls back to runNoUIAAC() without user points.
		if (null != stringUserPoints && 0 != stringUserPoints.length()) {
			int parmCount = 3; // xyz points
			// stringUserPoints format will be "xyz;" for each point
			double[][] userPoints;
			try {
				String[] userPointsInArray = stringUserPoints.split(";");
				// Every row gets seven values: three coordinates, two air parameters, the maximum
				// iterations and the tolerance.
				userPoints = new double[userPointsInArray.length][parmCount + 4]; // maximum parms is 7

				for (int ii=0, cntii=userPointsInArray.length; ii < cntii; ii++) {
					// split into xyz
					String[] xyzInArray = userPointsInArray[ii].split(",");

					// the first three values are the point coordinates
					double[] xyz = {Double.parseDouble(xyzInArray[0].trim()),
							Double.parseDouble(xyzInArray[1].trim()),
							Double.parseDouble(xyzInArray[2].trim())};

					// Cartesian input is converted in place to (azimuth, zenith, radius) before
					// the angle checks below.
					if (bUserPointsInCartesian) pointCartToSphere(xyz);

					// put xyz into points array
					userPoints[ii][0] = xyz[0]; // (horz or x)
					// Negative angles get whole turns of 2π added, so -0.5 becomes about 5.783.
					if (userPoints[ii][0] < 0) 
						userPoints[ii][0] = makeAnglePositive(userPoints[ii][0]);// make angle positive

					userPoints[ii][1] = xyz[1]; // (vert or y)
					if (userPoints[ii][1] < 0) 
						userPoints[ii][1] = makeAnglePositive(userPoints[ii][1]);// make angle positive

					userPoints[ii][2] = xyz[2]; // (dist or z)

					// Reset for each row. The four defaults below leave it at 7, so parmCount-4 to
					// parmCount-1 address indexes 3 to 6.
					parmCount = 3;

					// default optional parameters
					userPoints[ii][parmCount++] = -1;	// air parameter (-1 is none)
					userPoints[ii][parmCount++] = -1;	// air parameter (-1 is none)
					userPoints[ii][parmCount++] = 10.0;	// max iterations
					userPoints[ii][parmCount++] = 0.000005; // accuracy tolerance

					// put values in if needed from string
					if (5 == xyzInArray.length) { // air parameters
						// Optional values are read only when there are exactly 5, 6 or 7 fields:
						// "1,2,3,4,5" gives {1, 2, 3, 4, 5, 10, 0.000005}. Four fields, or more
						// than seven, keep all defaults.
						userPoints[ii][parmCount-4] = Double.parseDouble(xyzInArray[3].trim());
						userPoints[ii][parmCount-3] = Double.parseDouble(xyzInArray[4].trim());
					} else if (6 == xyzInArray.length) { // air parameters and max iterations
						userPoints[ii][parmCount-4] = Double.parseDouble(xyzInArray[3].trim());
						userPoints[ii][parmCount-3] = Double.parseDouble(xyzInArray[4].trim()); 
						userPoints[ii][parmCount-2] = Double.parseDouble(xyzInArray[5].trim());
					} else if (7 == xyzInArray.length) { // air parameters and max iterations and tolerance
						userPoints[ii][parmCount-4] = Double.parseDouble(xyzInArray[3].trim());
						userPoints[ii][parmCount-3] = Double.parseDouble(xyzInArray[4].trim());
						userPoints[ii][parmCount-2] = Double.parseDouble(xyzInArray[5].trim());
						userPoints[ii][parmCount-1] = Double.parseDouble(xyzInArray[6].trim());
					}
				}
			} catch (NumberFormatException nfe) {
				// not a valid number
				throw new TrackerException(res.getString("Invalid_Data_Format"));
			}

			// The rows are formatted back to text there, so the caller's string is not passed on
			// as is.
			runNoUICompCal
			(userPoints, runWithAirParams, runCompensationCalibration, genericAACRepeatedCalibrationMode);
			return;
		}

		runNoUIAAC();
	}

	/**
	 * Makes the same support checks as runNoUIAAC, plus a check for tracker support of the
	 * compensation option when it is requested.
	 */
	private void runNoUICompCal(
			double[][] userPoints, 
			boolean runWithAirParameters,
			boolean runCompensationCalibration,
			boolean genericAACRepeatedCalibrationMode) throws TrackerException {

		if (!((trackerIntf instanceof TrackerVector) ||
				(trackerIntf instanceof TrackerCypher)) ||
				false == isAACNoUICapable()) {
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));
		}

		// the compensation option needs support from the tracker
		if (runCompensationCalibration && false == isNoUIAACWithCompensationOptionSupported()) {
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));
		}

		final String stringUserPoints = parseNoUIPointsToString(userPoints);

		// Example: one point {1, 2, 3, -1, -1, 10, 0.000005}, with air parameters on and no
		// compensation, gives NO_UI_AAC_COMPIT_PARAMS followed directly by "-UserPoints 1.0, 2.0,
		// 3.0, -1.0, -1.0, 10.0, 5.0E-6;@1,0,0". Keeping the AAC prefix lets startApplicationFrame
		// record the run and abortNoUIAAC recognise it.
		if (null != stringUserPoints && stringUserPoints.length() > 0) {
			int useAirParams = (runWithAirParameters ? 1 : 0);
			int userComp = (runCompensationCalibration ? 1 : 0);
			// Repeated calibration counts only together with the compensation option.
			int calRepeatable = ((runCompensationCalibration && genericAACRepeatedCalibrationMode) ? 1 : 0);

			// create app parameters string
			noUIAppParams = NO_UI_AAC_COMPIT_PARAMS + 
			"-UserPoints " + 
			stringUserPoints + 
			"@" + 
			useAirParams + "," + userComp + "," + calRepeatable;
		}

		startApplicationFrame("CompIT", noUIAppParams, false, true);
		waitForNoUIAppToClose();
	}


	/**
	 * Waits until at least 10 seconds have passed since the start: an app started at second 100
	 * and aborted at second 103 sleeps 7 seconds first. Without a recorded TrackerApp it throws
	 * UnsupportedFeatureException; otherwise it returns true.
	 */
	private boolean abortNoUIComp() throws TrackerException {
		if (null != trackerApp) {
			long nCurrentTime = System.currentTimeMillis() / 1000L;
			long nDiffTime = 10L - (nCurrentTime - startingTimeForNoUIComp);

			// let at least 10 seconds pass since the app was started
			if (nDiffTime > 0)
				try { Thread.sleep(nDiffTime * 1000); } catch (InterruptedException e) { }

			trackerApp.abortApp();	
		}
		else
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));

		return true;
	}

	private static void checkAndAddMatchingTrackerToList(
			Vector<Object[]> availableTrackers, 
			String foundTrackerIP,
			String foundTrackerSrNumStr) {

		// check if this serial number is already in the list
		boolean isDuplicate = false;

		// Matching is by serial number, ignoring case. A tracker that answers on several adapters
		// keeps the first IP address seen.
		for (int ii=0, cntii=availableTrackers.size(); ii < cntii; ii++) {
			Object[] trkProperties = availableTrackers.get(ii);
			if (null != trkProperties) {

				// same serial number means we already have it
				if (
						foundTrackerSrNumStr.equalsIgnoreCase((String)trkProperties[1])) {
					isDuplicate = true;
					break;
				}
			}
		}

		// save this IP Address/serialNumber unless it is a duplicate
		if (!isDuplicate) {
			availableTrackers.add(new Object[] { foundTrackerIP, foundTrackerSrNumStr });
		}

	}

	/**
	 * Searches first with the 300 ms receive timeout and, only when nothing matches, again with
	 * 3000 ms. Throws when the host has no IPv4, non-loopback address to search from.
	 */
	private static Object[] getTrackerIPAddressFromSerialNumber(String tag) throws TrackerException {
		Object[] foundTrackerInfo = null;
		Vector<InetAddress> NICsAddresses;

		try {
			NICsAddresses = getNICsHostAddresses();
		} catch (SocketException se) {
			throw new InternalTrackerException(res.getString("Failed_To_Obtain_NIC_Addresses"));
		}
		if (0 == NICsAddresses.size())
			throw new InternalTrackerException(res.getString("Failed_To_Obtain_NIC_Addresses"));
		//Try short timeout
		foundTrackerInfo  = getTrackerIPAddressFromSerialNumber(tag, NICsAddresses, SHORT_TIME_OUT);
		//If not found, try long timeout
		if (null == foundTrackerInfo) {
			foundTrackerInfo = getTrackerIPAddressFromSerialNumber(tag, NICsAddresses, LONG_TIME_OUT);
		}
		return foundTrackerInfo;
	}

	private static Object[] getTrackerIPAddressFromSerialNumber(String tag, Vector<InetAddress> NICsAddresses, int timeOut)
	throws InternalTrackerException, TrackerException, NumberFormatException {
		Object[] foundTrackerInfo = null;
		int port = NEW_PORT;
		String command = "TrackerV2 network command all get wlan0";		
		//Try new commands first
		String group = NEW_GROUP;
		// Attempts run in this order: the new protocol asking for the wlan0 address with strict
		// same-network filtering, then the eth1 address without filtering, then the old protocol.
		// The first attempt with a match wins.
		foundTrackerInfo = getTrackerIPAddressFromSerialNumber(tag, NICsAddresses, port, command, group, timeOut, true);
		if (null == foundTrackerInfo) {
			command = "TrackerV2 network command all get eth1";	
			foundTrackerInfo = getTrackerIPAddressFromSerialNumber(tag, NICsAddresses, port, command, group, timeOut, false);
		} 
		//Try old commands now
		if (null == foundTrackerInfo) {
			port = OLD_PORT;
			command = "Tracker IP Address Identification";
			group = OLD_GROUP;
			foundTrackerInfo = getTrackerIPAddressFromSerialNumber(tag, NICsAddresses, port, command, group, timeOut, false);
		}
		
		return foundTrackerInfo;
	}

	private static Object[] getTrackerIPAddressFromSerialNumber(String serialNumber, Vector<InetAddress> NICsAddresses, int port, String command, String groupName, int timeOut, boolean strict)
	throws InternalTrackerException, TrackerException {
		InetAddress group = null;
		try {
			group = InetAddress.getByName(groupName);
		} catch (UnknownHostException uhe) {
			group = null;
		}
		return getTrackerIPAddressFromSerialNumber(serialNumber, port, group, command, NICsAddresses, timeOut, strict);
	}

	/**
	 * Broadcasts the command on every IPv4 adapter in turn and collects the raw replies, then
	 * keeps those whose serial number ends in the requested digits. Returns {IP address, serial
	 * number} for exactly one match and null for none; several matches throw. An IOException on
	 * any adapter ends the whole search.
	 */
	private static Object[] getTrackerIPAddressFromSerialNumber(String serialNumber, int port, InetAddress group, String command, Vector<InetAddress> NICsAddresses, int timeOut, boolean strict)
	throws InternalTrackerException, TrackerException {
		MulticastSocket msocket;
		int len  = 112;
		//All found trackers
		List<String> foundTrkInfo = new ArrayList<String>();

		//Loop through all adapters and broadcast command
		for (int ii = 0; ii < NICsAddresses.size(); ++ii) {
			InetAddress ipAdd = NICsAddresses.elementAt(ii);
			String dottedString = ipAdd.getHostAddress();
			// The adapter address without its last octet, so "a.b.c.d" becomes "a.b.c"; addToList
			// drops one more part before comparing.
			String currAdd = dottedString.substring(0,dottedString.lastIndexOf("."));

			msocket = null;

			try {
				// Each adapter gets a fresh socket; setInterface makes the group join and the send
				// use that adapter.
				msocket = new MulticastSocket(port);
				msocket.setLoopbackMode(false);
				//find the NIC to use.
				msocket.setInterface(ipAdd);
				msocket.joinGroup(group);                
				DatagramPacket packet = new DatagramPacket(command.getBytes(), command.length(),
						group, port);      
				msocket.send(packet);
				// wait at most timeOut milliseconds for each response
				msocket.setSoTimeout(timeOut);
				boolean timeout = false;
				//Responses from trackers may take a while. Loop until all responses are read.
				while (false == timeout) {
					try {
						// A datagram longer than len bytes is cut to the buffer size.
						byte[] buff= new byte[len];
						packet = new DatagramPacket(buff, buff.length);

						msocket.receive(packet);

						if (null != packet) {
							addToList(currAdd, packet, strict, foundTrkInfo);
						}
					} catch (SocketTimeoutException se) {
						timeout = true;
					}
				}
				msocket.close();
			} catch (IOException ioe) {
				throw new InternalTrackerException(res.getString("Failed_To_Find_Tracker_Using_Broadcast_Address"));
			}
		}
		//end - for each IP Address in NICsAddresses Vector

		//match addresses
		Vector<Object[]> availableTrackers = new Vector<Object[]>(10);
		for (int ii=0, cnt=foundTrkInfo.size(); ii < cnt; ii++) {
			String responseStr = foundTrkInfo.get(ii);

			if (null != responseStr) {

				// New-format reply: after the prefix and one separator character, the
				// space-separated tokens hold the serial number at index 0 and the IP address at
				// index 4.
				if (responseStr.startsWith(NEW_RESP)) {

					String trackerText = responseStr.
					substring(NEW_RESP.length() + 1, 
							responseStr.length());
					String[] tokens = trackerText.split(" ");
					String foundIP = tokens[4];

					String foundSNStr = tokens[0];
					String foundTrackerIP = foundIP; 
					String foundTrackerSrNumStr = foundSNStr; 

					String[] indexes = checkAndGetTrkIndex(serialNumber,foundTrackerSrNumStr);

					// indexes holds {tracker suffix, user suffix} from checkAndGetTrkIndex; equal
					// suffixes mean the tracker matches.
					if (indexes[0].equals(indexes[1])) {
						checkAndAddMatchingTrackerToList(availableTrackers, foundTrackerIP,
								foundTrackerSrNumStr);
					}

				} else if (responseStr.startsWith(OLD_RESP)) {
					//fields are 16 chars wide
					int endSrNum = 16;

					// Old-format reply: the prefix takes 16 characters, followed by fixed
					// 16-character fields: 0 is the IP address, 2 the serial number in dotted
					// form, 3 the WiFi state and 4 the WiFi IP address.
					String trackerText = responseStr.
					substring(16, 
							responseStr.length());
					String foundIP = trackerText.
					substring(endSrNum * 0, endSrNum * 1).trim();
					String foundSerialNumber = trackerText.
					substring(endSrNum * 2, endSrNum * 3).trim();
					
					// The serial field arrives as dot-separated parts and is turned into its
					// decimal number before matching.
					foundSerialNumber = StringToLong(foundSerialNumber);

					String[] indexes = checkAndGetTrkIndex(serialNumber,foundSerialNumber);

					String foundTrackerIP = foundIP; 
					String foundTrackerSrNumStr = foundSerialNumber; 
					
					
					String foundSerialNumberLast3 = indexes[0];
					String userPassedInLast3 = indexes[1];
					// Only replies longer than three fields carry a WiFi state. With "WIFI_ON" the
					// WiFi address replaces the wired one.
					if (trackerText.length() > endSrNum*3 ) {
						String wifiState = trackerText.
						substring(endSrNum * 3, endSrNum * 4).trim();
						//is WiFi on?, then use the WiFi address instead
						if (wifiState.trim().equals("WIFI_ON")) {
							String wifiAdd = trackerText.
							substring(endSrNum * 4, endSrNum * 5).trim();
							
							foundTrackerIP = wifiAdd;
						}
						
					}

					if (foundSerialNumberLast3.equals(userPassedInLast3)) {
						checkAndAddMatchingTrackerToList(availableTrackers, foundTrackerIP,
								foundTrackerSrNumStr);
					}
				}

			}
		}

		// if only one tracker was found, return it
		if (1 == availableTrackers.size())
			return availableTrackers.firstElement();
		// more than one tracker matches the serial number
		else if (availableTrackers.size() > 1) {
			// Different serial numbers end in the same digits, so the caller has to give more
			// digits.
			formatter.applyPattern(res.
					getString("Multiple_Trks_Found_With_Same_Sr_Num"));
			throw new TrackerException(formatter.format(new Object[] {serialNumber}));
		} else {
			return null;
		}
	}

	/**
	 * Returns the trailing digits of the serial number reported by the
	 * tracker and of the one given by the user, cut to the same length.
	 */
	private static String[] checkAndGetTrkIndex(String usrStr, String serverStr) {
		String userLast3 = usrStr;
		String serverLast3 = serverStr;
		int serverLength = serverStr.length();
		// Example: user "1234" and tracker "987651234". The tracker string is cut to its last 4
		// characters, "1234", and the two match. A user string of 3 or fewer characters leaves the
		// tracker string whole, so only an exact match passes. A user string longer than the
		// tracker string is cut to the tracker length. Tracker strings of 3 or fewer characters
		// are never cut.
		if ((serverStr.length() > 3)) {
			int last3 = usrStr.length();
			// a user string longer than the server string is cut to the server length
			if (last3 > serverLength) {
				last3 = serverLength;
				userLast3 = usrStr.substring(usrStr.length() - last3,
						usrStr.length());
			}
			// the server string is cut to the user length
			if (last3 > 3 && last3 <= serverStr.length()) {
				serverLast3 = serverStr.substring(serverStr.length() - last3,
						serverStr.length());
			}
		}

		String[] returnString = { serverLast3, userLast3 };
		return returnString;

	}
	/**
	 * Collects the IPv4, non-loopback addresses of all network interfaces.
	 */
	private static Vector<InetAddress> getNICsHostAddresses() throws SocketException {
		Vector<InetAddress> NICAddresses = new Vector<InetAddress>(10,1);
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) { 
				NetworkInterface cur = interfaces.nextElement();
				Enumeration<InetAddress> addresses = cur.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress currAddress = addresses.nextElement();
					// IPv6 addresses are left out because the callers cut addresses at the last
					// dot.
					if (!(currAddress instanceof Inet6Address) && !currAddress.isLoopbackAddress())
						NICAddresses.addElement(currAddress);
				}
			}
		} catch (SocketException se) {
			throw se;
		}
		return NICAddresses;
	}

	private static String StringToLong(String strAddress) {          
		int[] int_ip = new int[4];          
		StringTokenizer stok = new StringTokenizer(strAddress, ".");          
		int idx = 0;          
		while(stok.hasMoreTokens()) {               
			int_ip[idx++] = (Integer.parseInt(stok.nextToken()));          
		}          
		long l = 0L;          
		for( int i=0; i<4; i++) {               
			l += (long)(int_ip[3-i] * Math.pow(256, i));          
		}          
		return Long.toString(l); 
	} 

	/**
	 * Adds a tracker response to the list, marked with 1 if the tracker is
	 * on the same network as the given adapter; in strict mode responses
	 * from other networks are dropped.
	 */
	private static void addToList(String currAdd, DatagramPacket packet, 
			boolean strict, List<String> foundAddresses) {
		int mask = 0;
		// netAdd keeps the first two octets of the adapter address, and the tracker address is cut
		// the same way below. "Same network" therefore means the first two octets agree: adapter
		// a.b.c.d and tracker a.b.x.y give mask 1.
		String netAdd = currAdd.substring(0, currAdd.lastIndexOf("."));
		// The string spans the whole receive buffer, so unused bytes stay in it as NUL characters
		// ahead of the mask digit appended below.
		String dottedString = 	new String(packet.getData());
		
		if (dottedString.startsWith(OLD_RESP) || dottedString.startsWith(NEW_RESP))  {
			
			String trackerIP = "";
			// In the old format the first 16-character field after the prefix is the IP address.
			if (dottedString.startsWith(OLD_RESP)) {
				//first 16 chars after the prefix are the ip #
				trackerIP = dottedString.
				substring(16, dottedString.length()).
				substring(0,16).trim();
			} else if (dottedString.startsWith(NEW_RESP)) {
				//Ignore failure response
				if ((-1 != dottedString.indexOf("Fail")) || (-1 != dottedString.indexOf("Invalid Format"))){
				return;
				}
				String trackerText = dottedString.
				substring(NEW_RESP.length() + 1, 
						dottedString.length());
				String[] tokens = trackerText.split(" ");
				trackerIP = tokens[4];
				//skip network cards without an address
				if (trackerIP.equalsIgnoreCase("None")) return;
			}
			
			String trkAdd = trackerIP;
			String trkAddNew = trkAdd.substring(0,trkAdd.lastIndexOf("."));
			//this is on the same network
			if (netAdd.equals(trkAddNew.
					substring(0,trkAddNew.lastIndexOf(".")))) {
				mask = 1;
			}
			//Are we strict? Discard IP Addresses on other networks.
			if ((strict) && (0 == mask)) 
				return;
			// Each kept reply gets "1" appended when it comes from the adapter's network and "0"
			// otherwise; strict mode keeps only the "1" replies.
			foundAddresses.add(dottedString + mask);
		}
	}

	/**
	 * Resolves a name or serial number and throws unless the tracker type found equals type,
	 * ignoring case. Returns only the IP address.
	 */
	static String checkAndGetIPAddress(String machineName, String type)
	throws TrackerException {

		//Trim name and continue
		if (null != machineName)
			machineName = machineName.trim();
		String IPAddress;
		String[] trk_type_ip;
		// find out type of tracker and IP Address to try to connect to
		trk_type_ip = getTrackerIPAndType(machineName);

		if (false == trk_type_ip[0].equalsIgnoreCase(type)) {
			formatter.
			applyPattern(res.getString("Illegal_Connection_Attempt_Detected"));
			throw new TrackerException(formatter.
					format(new Object[] { type, type }));
		}
		IPAddress = trk_type_ip[1];
		return IPAddress;
	}

	//Utility method to decide if IP address is valid or not
	static boolean isUserParameterValidIPAddress(String userParam)
	throws TrackerException {

		int totalInts = 4;
		String[] trk_ip;
		trk_ip = userParam.split("\\.");

		int ip[];
		ip = new int[totalInts];

		if (totalInts != trk_ip.length)
			return false;
		try {
			for (int ii = 0; ii < totalInts; ++ii) {
				ip[ii] = Integer.parseInt(trk_ip[ii]);
				if ((ip[ii] < 0) || (ip[ii] > 255))
					throw new ConnectFailedException(res.
							getString("Illegal_IP_Address_Specified"));
			}
		} catch (NumberFormatException ex) {
			return false;
		}
		return true;

	}

	/**
	 * Gets the Tracker Type and it's IP Address
	 * 
	 * @param sr_num
	 *			Tracker Serial Number
	 * 
	 * @return Returns String[] containing Tracker Type and IP Address
	 *		 mapped to sr_num
	 * 
	 * @exception TrackerException
	 *				Possible cause: If Tracker information is not
	 *				available. Could be a problem either in the Tracker or
	 *				the communication medium.
	 */
	private static String[] getTrackerIPAndType(String sr_num) throws TrackerException {
		return getTrackerIPAndType(sr_num, false);
	}

	/**
	 * Returns how far the named application has progressed.
	 * 
	 * @param appName
	 *			the name of the application. Use the same string you
	 *			called the startApplication method with.
	 */
	public int applicationPercentComplete(String appName)
	throws TrackerException {
		return trackerIntf.applicationPercentComplete(appName);
	}

	public int smartWarmupWaitState() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_STABILITY_WAIT_STATE) };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);
		if (null != obj_array) {
			return ((Integer) obj_array[0]).intValue();
		}

		// Returns 0 when blocking is off.
		return 0;
	}

	/**
	 * Orients the Tracker to its Home position
	 * 
	 * @param notify
	 *			true, if listeners should get notified
	 * 
	 * @param checkObstruction
	 *			whether obstructions should be checked
	 */
	public boolean home(boolean notify, boolean checkObstruction)
	throws TrackerException {
		Object[] args = { new Integer(CommandThread.HOME_IF_TARGET_PRESENT), 
				new Boolean(notify),
				new Boolean(checkObstruction) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	/**
	 * Connects to the tracker found when this object was created from an IP
	 * address or a serial number.
	 * 
	 * @exception TrackerException
	 */
	public void connect() throws TrackerException {

		// if this was created from a serial number, then we know the IP to connect to
		if (null == ipAddressToUse) {
			throw new TrackerException
			(res.getString("Cannot_Create_Tracker_Object"));
		} else {
			// Uses the address the constructor found from an IP address or serial number. An
			// object made from a class name has none, and this method throws.
			Object[] args = { new Integer(CommandThread.CONNECT),
					ipAddressToUse, "user", ""};
			doThreadTransaction(args, blockingFlag);
		}


	}

	/**
	 * Resets the tracker's cameras.
	 * 
	 * @exception TrackerException
	 */
	public void resetCameras() throws TrackerException {

		Object[] args = { new Integer(CommandThread.RESET_CAMERAS), null, null };

		doThreadTransaction(args, blockingFlag);
	}


	/**
	 * Combo search using the far field angles only.
	 * 
	 * @param az desired azimuth angle
	 * @param el desired elevation angle
	 * @param checkObstruction whether obstructions should be checked
	 *
	 * @exception TrackerException
	 */
	public void comboSearch(double az, double el, boolean checkObstruction) throws TrackerException {
		this.comboSearch(-1.0d, -1.0d, -1.0d, az, el, checkObstruction); 
	}

	/**
	 * Combo search using the near field values only.
	 * 
	 * @param azNearField desired azimuth angle for the near field camera
	 * @param elNearField desired elevation angle for the near field camera
	 * @param radNearField desired radial coordinate for the near field camera
	 * @param checkObstruction whether obstructions should be checked
	 *
	 * @exception TrackerException
	 */
	public void comboSearch(double azNearField, double elNearField, 
			double radNearField, boolean checkObstruction) throws TrackerException {
		this.comboSearch(azNearField, elNearField, radNearField, -1.0d, -1.0d, checkObstruction); 
	}
	
	/**
	 * Aims the cameras first, and then orients the laser.
	 * 
	 * @param azNearField desired azimuth angle for the near field camera
	 * @param elNearField desired elevation angle for the near field camera
	 * @param radNearField desired radial coordinate for the near field camera
	 * @param azFarField desired azimuth angle for the far field camera
	 * @param elFarField desired elevation angle for the far field camera
	 * @param checkObstruction whether obstructions should be checked
	 *
	 * @exception TrackerException
	 */
	public void comboSearch(double azNearField, double elNearField, double radNearField,
			double azFarField, double elFarField, boolean checkObstruction) throws TrackerException {
		Object[] args = { new Integer(CommandThread.COMBO_SEARCH),
				new Double(azNearField),
				new Double(elNearField),
				new Double(radNearField),
				new Double(azFarField),
				new Double(elFarField),
				new Boolean(checkObstruction) };
		
		doThreadTransaction(args, blockingFlag);
	}
	
	
	/**
	 * Runs the Combo-search routine with the given near field values.
	 *
	 * @exception TrackerException
	 */
	public void comboSearchInternal(double azNearField, double elNearField, double radNearField) throws TrackerException {
		Object[] args = { new Integer(CommandThread.COMBO_SEARCH_INTERNAL),
				new Double(azNearField),
				new Double(elNearField),
				new Double(radNearField) };
		
		doThreadTransaction(args, blockingFlag);
	}
	
	public void comboSearch() throws TrackerException {
		this.comboSearchInternal(-1.0, -1.0, -1.0); 
	
	}

	private String trackerType = "";    
	private String ipAddressToUse = null;


	public String getTrackerType() {
		return this.trackerType;
	}

	/**
	 * formatter is one MessageFormat shared by all instances and static methods. Each use applies
	 * its pattern right before formatting.
	 */
	static TrkSafeResourceBundle res = TrkSafeResourceBundle.getBundle
	("smx.tracker.TrackerBundle", Locale.getDefault());
	static MessageFormat formatter = new MessageFormat("");

	// random sphere measurement support

	private final double PI = 3.141592653589793;
	private final double TINY = 1e-14;

	private static class SphereFit {

		/**
		 * Fits a sphere to the given points and computes the residuals.
		 * <p/>
		 * The method returns a tuple containing:<br/>
		 * sphere center in spherical coordinates (azimuth, zenith, distance)<br/>
		 * sphere radius<br/>
		 * mean residual<br/>
		 * max residual<br/>
		 * standard deviation of the distances to the center<br/>
		 *
		 * @param points
		 *          an array of values as double[n][3]
		 * @param cartesianInput
		 *          true means the point values are (azi[rad],ele[rad],range)
		 *          and are converted first, false means cartesian (x,y,z)
		 * @return the tuple, as double[7]
		 */
		public static double[] computeSphereAndResiduals(double[][] points, boolean cartesianInput) {

			final int N = points.length;
			double msum = 0, mmax=0;
			// With cartesianInput true the rows are converted as (azimuth, zenith, range), with z
			// = range·cos(second value); with false they are used as x, y, z. Residuals are
			// |radius - distance to center|, and the returned mean and maximum are taken over
			// them. The fit needs at least four points that do not lie in one plane.
			double[] distances = new double[N];

			// if values are given in spherical coordinates, convert them to cartesian
			double[][] pointsCart = cartesianInput ? cartesian(points) : points;

			// fit a sphere to the set of points to find its center; calculate the fitting errors
			double[] fit = sphereFit(pointsCart);
			
			for (int i = 0; i < N; ++i) {
				double delX = pointsCart[i][0] - fit[0];
				double delY = pointsCart[i][1] - fit[1];
				double delZ = pointsCart[i][2] - fit[2];
				double dist  = Math.sqrt(delX * delX + delY * delY + delZ * delZ);
				distances[i] = dist;
				double diff = Math.abs(fit[3] - distances[i]);
				if (diff > mmax) mmax = diff;
				msum += diff;
			}

			double[] center = spherical(fit);
			
	
			return new double[] {center[0], center[1], center[2], fit[3], msum / N, mmax, stdDev(distances)};

		}

		/**
		 * Least squares fit of a sphere to a set of points.
		 *
		 * @param points
		 *          input array as double[n][3]
		 * @return the sphere as a tuple: double[4] = {x,y,z,r}
		 */
		private static double[] sphereFit(double[][] points)
		{

			// the matrix that needs to be inverted, and its elements

			final double[][] A = new double[4][4];
			// Algebraic least-squares fit of x²+y²+z² + D·x + E·y + F·z + G = 0. A holds the
			// normal-equation sums for the unknowns (G, D, E, F), and B holds the negated sums of
			// v = x²+y²+z² times 1, x, y and z. The center is -(D, E, F)/2 and r² = |center|² - G.
			// Example: center (1, 2, 3) with radius 2 gives D = -2, E = -4, F = -6 and G = 14 - 4
			// = 10, so r = √(14 - 10) = 2.
			final double[] M = new double [9];

			final double[] B = new double[4];

			final int N = points.length;

			for (int i = 0; i < N; i++) {
				// create symmetrical matrix A
				M[0] += points[i][0];
				M[1] += points[i][1];
				M[2] += points[i][2];
				M[3] += points[i][0] * points[i][0];
				M[4] += points[i][0] * points[i][1];
				M[5] += points[i][0] * points[i][2];
				M[6] += points[i][1] * points[i][1];
				M[7] += points[i][1] * points[i][2];
				M[8] += points[i][2] * points[i][2];

				double v_i = points[i][0] * points[i][0] + points[i][1] * points[i][1] + points[i][2] * points[i][2]; 
				B[0] += v_i;
				B[1] += v_i * points[i][0];
				B[2] += v_i * points[i][1];
				B[3] += v_i * points[i][2];
			}

			A[0][0] = N;
			A[0][1] = M[0];
			A[0][2] = M[1];
			A[0][3] = M[2];
			A[1][0] = M[0];
			A[1][1] = M[3];
			A[1][2] = M[4];
			A[1][3] = M[5];
			A[2][0] = M[1];
			A[2][1] = M[4];
			A[2][2] = M[6];
			A[2][3] = M[7];
			A[3][0] = M[2];
			A[3][1] = M[5];
			A[3][2] = M[7];
			A[3][3] = M[8];

			for (int i = 0; i < B.length; i++) B[i] = -B[i];

			//solve A X = B for X
			final double[] X = solve(A, B); 

			double Cx = -0.5 * X[1];
			double Cy = -0.5 * X[2];
			double Cz = -0.5 * X[3];

			// Degenerate input can make the value under the root negative, which gives NaN rather
			// than an exception.
			double R = Math.sqrt(Cx * Cx + Cy * Cy + Cz * Cz - X[0]);

			return new double[]{ Cx, Cy, Cz, R}; 

		}

		/**
		 * Decides whether more points are needed for a sphere fit. Once there
		 * are more than minPts points, the two points furthest apart are more
		 * than minDist apart and some point lies more than planeDist from the
		 * plane through the chosen triangle, false is returned.
		 *
		 * @param dataArray
		 *          the input data - array of cartesian points
		 * @return true if more data is needed, else false
		 */
		public static boolean needMoreSphereData(ArrayList<double[]> dataArray) {

			// Collection continues until there are more than minPts points, their two furthest
			// points are more than minDist apart, and some point lies more than planeDist from the
			// plane through those two and the point furthest from their line. Distances are in the
			// units of the point coordinates. The pair search covers all pairs, so each call is
			// quadratic in the number of points.
			if (dataArray.size() > minPts) {
				int size = dataArray.size();
				int aMax = -1, bMax = -1;
				double max = 0;
				double[] p1;
				//pick two points
				for (int i = 0; i < size-1; i++) {
					p1 = dataArray.get(i);
					for (int j = i + 1; j < size; j++) {
						double dist = distancePointPoint(p1, dataArray.get(j));
						if (dist > max) {
							// aMax and bMax are indexes to two points that are furthest from one another 
							aMax = i; bMax = j; max = dist;
						}
					}
				}

				// two representative points, point "a" and point "b"
				double[] a = dataArray.get(aMax);
				double[] b = dataArray.get(bMax);

				if (max > minDist) {
					
					max = 0;
					int cMax = -1;

					for (int i = 0, cnt = size; i < cnt; i++) {
						if (i == aMax || i == bMax) continue;
						double dist = distancePointLine(a, b, dataArray.get(i));
						
						if (dist > max) {
							max = dist;
							cMax = i;
						}
					}
					// point c is furthest from the line through a and b
					double[] c = dataArray.get(cMax);

					double[] ca = minus(a, c);
					double[] cb = minus(b, c);
					double[] normal = cross(ca,cb); // the plane of this triangle

					for (int i = 0, cnt = size; i < cnt; i++) {
						if (i == aMax || i == bMax) continue;
						if (i == cMax) continue;
						double[] h = dataArray.get(i);
						double hyp = distancePointPlane(c, normal, h);

						// a point off the plane of the triangle means enough data
						if (hyp > planeDist) {
							return false;
						}
					}
				}
			}

			return true;
		}

		
		/** 
		 * convert from an array of (azi[rad],ele[rad],range) to (x,y,z) 
		 */
		private static double[][] cartesian(double[][] spherical)
		{ 
			final int cnt = spherical.length;
			double[][] cartesian = new double[cnt][3];
			
			for (int i=0;i < cnt; i++) {
				cartesian[i] = cartesian(spherical[i]); 
			}
			return cartesian;
		}
		
		/** 
		 * convert from a tuple of (azi[rad],ele[rad],range) to (x,y,z) 
		 */
		private static double[] cartesian(double[] spherical)
		{ 
			
			// x = r·sinθ·cosφ, y = r·sinθ·sinφ, z = r·cosθ, with φ at index 0 and θ at index 1
			// measured from +z.
			return new double[] { spherical[2] * Math.sin(spherical[1]) * Math.cos(spherical[0])
			                , spherical[2] * Math.sin(spherical[1]) * Math.sin(spherical[0])
			                , spherical[2] * Math.cos(spherical[1])}; 
		}
		
		/**
		 * Convert a cartesian point to spherical coordinates
		 */
		private static double[] spherical(double[] cartesian) {
			
			// The inverse of cartesian: azimuth in (-π, π] and zenith in [0, π]. A point at the
			// origin gives a NaN zenith.
			double d = Math.sqrt(cartesian[0] * cartesian[0] + cartesian[1] * cartesian[1] + cartesian[2] * cartesian[2]);
			double a = Math.atan2(cartesian[1], cartesian[0]);
			double b = Math.acos(cartesian[2] / d);

			return new double[]{a,b,d};
		}

		
		/**
		 * Calculate the average - a convenience method 
		 */
		private static double avg(double[] array) {
			double count = 0;
			for (int i= 0, cnt=array.length; i < cnt; i++) {
				count += array[i];
			}
			double avg = count / (double)array.length;
			return avg;
		}
		
		/**
		 * returns the standard deviation of a list of values 
		 */
		private static double stdDev(double[] array) {
			double x = avg(array);
			double count = 0;
			
			for (int i=0, cnt=array.length; i < cnt; i++) {
				double delta = array[i] - x;
				count += delta * delta;
			}

			// Divides by n (population), not by n - 1.
			return Math.sqrt(count / array.length);

		}


		/** 
		 * distance between two points
		 */
		private static double distancePointPoint(double[]p1, double[]p2)
		{ 
			double[] p1p2 = minus(p1, p2);
			return magnitude(p1p2);
		}

		/**
		 * distance from the line through p1 and p2 to point h 
		 */
		private static double distancePointLine(double[] p1, double[]p2, double[] h)
		{
			double[] hp1 = minus(h, p1);
			double[] hp2 = minus(h, p2);

			// |(h-p1)×(h-p2)| is twice the triangle area, divided here by the base. p1 (0,0,0), p2
			// (2,0,0) and h (1,1,0) give 2 / 2 = 1. Identical p1 and p2 divide by zero.
			double top = magnitude(cross(hp1,hp2));
			double bot = magnitude(minus(p2, p1));
			return top / bot;
		}

		/**
		 * signed distance of point h from the plane through c with the given normal
		 */
		private static double distancePointPlane(double[] c, double[] cable, double[] h)
		{

			double mag = magnitude(cable);
			double nx = cable[0] / mag, ny = cable[1] / mag, nz = cable[2] / mag;
			double[] hMinusC = minus(h, c);

			double hyp = dot(hMinusC, new double[] {nx,ny,nz});

			return hyp;

		}

		private final static double[] minus(double[] a, double[] b) {
			return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
		}

		private static double magnitude(double[] a) {
			return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
		}

		private final static double[] cross(double[] a, double[] b) {
			return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
		}

		private final static double dot(double[] a, double[] b) {
			return a[0]*b[0]+a[1]*b[1]+a[2]*b[2];
		}
		
		
		/**
		 * Thresholds read by needMoreSphereData. They are public and mutable, so a change affects
		 * every caller.
		 */
		public static int minPts = 500;
		public static double minDist = 0.1;
		public static double planeDist = 0.025;


		/**
		 * Solves a x = b using an LU decomposition with partial pivoting.
		 * The matrix a is overwritten.
		 *
		 * @return the solution x
		 */
		private static double[] solve(final double[][] a, final double[] b) { 

			// Assumes a square matrix. a is overwritten with its LU factors; b stays unchanged
			// because the right-hand side is copied into result through piv.
			final int m = a.length;
			final int n = a[0].length;

			// LU decomposition of a in place (Crout/Doolittle)

			final int[] piv = new int[m];        // pivot matrix
			for (int i = 0; i < m; i++) {
				piv[i] = i;
			}

			final double[] LUrowj = new double[m];
			for (int j = 0; j < n; j++) {

				// Make a copy of the j-th column to localize references.
				for (int i = 0; i < m; i++) {
					LUrowj[i] = a[i][j];
				}

				// Apply previous transformations.
				for (int i = 0; i < m; i++) { 

					final double[] LUi = a[i];
					final int kMax = Math.min(i,j);
					double s = 0.0;
					for (int k = 0; k < kMax; k++) {
						s += LUi[k] * LUrowj[k];
					}
					// The reduced value is stored both in the column copy and in a, so the later
					// rows of this column and the pivot search see it.
					LUi[j] = LUrowj[i] -= s;
				}

				// Search lower triangular part for the pivot

				int p = j;
				// Partial pivoting takes the largest magnitude at or below the diagonal as the
				// pivot, which limits rounding growth.
				for (int i = j + 1; i < m; i++) { 
					if (Math.abs(LUrowj[i]) > Math.abs(LUrowj[p])) {
						p = i;
					}
				}

				// Permutate (swap) rows
				if (p != j) {
					for (int k = 0; k < n; k++) {
						final double temp = a[p][k]; a[p][k] = a[j][k]; a[j][k] = temp;
					}
					final int temp = piv[p]; piv[p] = piv[j]; piv[j] = temp;
				}

				// Compute multipliers (diagonal element is used as pivot)
				final boolean nonzero = (j < m) & (a[j][j] != 0.0);
				// A zero pivot skips the scaling; the back substitution then divides by zero and
				// yields infinities or NaN instead of throwing.
				if (nonzero) {
					for (int i = j + 1; i < m; i++) {
						a[i][j] /= a[j][j];
					}
				}
			}

			final double[] result = new double[piv.length];

			for (int i = 0; i < piv.length; i++) {
				result[i] = b[piv[i]];
			}

			// Solve L*Y = B(piv,:)

			for (int k = 0; k < n; k++) {
				// Forward substitution with the unit lower factor, whose diagonal 1s are implicit.
				for (int i = k + 1; i < n; i++) {
					result[i] -= result[k] * a[i][k];
				}
			}
			// Solve U*X = Y
			for (int k = n - 1; k >= 0; k--) {
				// Back substitution with the upper factor, dividing by its diagonal.
				result[k] /= a[k][k];
				for (int i = 0; i < k; i++) {
					result[i] -= result[k] * a[i][k];
				}
			}

			return result;

		}

	}

	
	/**
	 * Converts x, y, z in place to azimuth atan2(y, x) in (-π, π], zenith from +z in [0, π], and
	 * radius. Points on the z axis within 1e-14 are handled first because the azimuth is arbitrary
	 * there and the origin would divide z by a zero radius. The origin gives all zeros and -1; +z
	 * gives (0, 0, z) and -2; -z gives (0, -π, |z|) and -3. The -π becomes π after
	 * makeAnglePositive. runNoUICompCal does not use the return code.
	 */
	private final int pointCartToSphere(double[] xyz)
	{
		// if near origin, system is ill defined, so quick check
		if (Math.abs(xyz[0]) < 1.e-14  && Math.abs(xyz[1]) < 1.e-14)
		{
			if (Math.abs(xyz[2]) < 1.e-14)
			{
				xyz[0] = xyz[1] = xyz[2] = 0.0;   // exactly at origin!
				return -1;
			}

			if (xyz[2] > 0) // on the +z axis
			{
				xyz[0] = xyz[1] = 0.0;
				xyz[2] = (double) xyz[2];
				return -2;
			}
			xyz[0] = 0.0;
			xyz[2] = (double) -xyz[2];
			xyz[1] = -PI;
			return -3;
		}

		double r = get3DPtDistance(xyz);

		xyz[0] = Math.atan2(xyz[1],xyz[0]);    // azimuth

		xyz[1] = Math.acos(xyz[2] / r); // zenith
		xyz[2] = r; // r (radius) = r

		return 0;
	}

	private double get3DPtDistance(double[] pt1) { 
		return Math.sqrt(pt1[0]*pt1[0] + pt1[1]*pt1[1] + pt1[2]*pt1[2]);
	}

	private MeasurePointData hiddenPointMeasurement() throws TrackerException
	{

		boolean oldBlocking = getBlocking();
		boolean doRelease = false;

		if (!exclusiveAccessForCurrentThread()) {
			setExclusiveAccess();
			doRelease = true;
		}

		ArrayList<double[]> pointsAry = null;	// holds xyz {x, y, z}
		try {
			// no filter, no start trigger, and a distance change trigger
			pointsAry = new ArrayList<double[]>();

			setBlocking(true);

			startMeasurePoint(new MeasureCfg(1, new NullFilter(),
					new NullStartTrigger(),
					new DistanceTrigger(.001)));
			int stopped = 0;
			double t = 0;
			while(SphereFit.needMoreSphereData(pointsAry) && stopped != 2) {
				int needed = availableMeasurements();
				if (needed > 0) {
					//grab all measurements available
					MeasurePointData[] pointArray = readMeasurePointData(needed);
					t = pointArray[needed - 1].time(); // last one's time

					for (int i = 0; i < needed; i++) {
						MeasurePointData point = pointArray[i];

						if (point.status() == 2) { stopped = 2; break; }

						// convert to cartesian xyz
						pointsAry.add(new double[] {point.distance() * Math.sin(point.zenith()) * Math.cos(point.azimuth()), // x
								point.distance() * Math.sin(point.zenith()) * Math.sin(point.azimuth()), // y
								point.distance() * Math.cos(point.zenith() )}); // z

						if (point.status() == 1) stopped = 1;
					}
				}

			}


			// want 50 or more measurements about the surface of a sphere
			if (pointsAry.size() < 50)
				throw new TrackerException (res.getString("Not_Enough_Data_To_Compute_Hidden_Point"));

			double[] sphereData = SphereFit.computeSphereAndResiduals(pointsAry.toArray(new double[pointsAry.size()][3]),
					false);

			// flag the result when the residuals are too large
			double sdRange = .000020 + .000005 * sphereData[2];

			if (stopped == 0)
				if (sphereData[4] > .33*sdRange || sphereData[5] > .8*sdRange) 
					stopped = 1;
			
			return new MeasurePointData(t, sphereData[0], sphereData[1], sphereData[2], stopped
					, new MeasurePointStdDev(0,0, sphereData[6]));

		} finally {
			stopMeasurePoint();
			setBlocking(oldBlocking);
			if (doRelease) clearExclusiveAccess();
		}

	}


	/**
	 * Get battery charge remaining
	 * 
	 * @param batteryNum
	 * @return battery charge remaining
	 * @exception TrackerException
	 */
	public int batteryChargeRemaining(int batteryNum) throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_BATTERY_CHARGE_REMAINING), new Integer(batteryNum) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Integer) obj_array[0]).intValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}

	public void factoryDisconnect(String stationName) throws TrackerException {
		Object[] args = { new Integer(CommandThread.FACTORY_DISCONNECT), new String(stationName) };
		doThreadTransaction(args, blockingFlag);
	}
	

	/**
	 * Get battery state
	 * 
	 * @param batteryNum
	 * @return battery state
	 * @exception TrackerException
	 */
	public int batteryState(int batteryNum) throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_BATTERY_STATE), new Integer(batteryNum) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Integer) obj_array[0]).intValue();
		}

		// Default condition
		throw new NoDataAvailableException();
	}
	
	public void changePowerButtonState(boolean pressOn) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_POWER_BUTTON_STATE), new Boolean(pressOn) };
		doThreadTransaction(args, true);
	}
	
	public boolean powerButtonState() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_POWER_BUTTON_STATE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}
	
	public void reboot() throws TrackerException {
		Object[] args = { new Integer(CommandThread.REBOOT_TRACKER) };
		doThreadTransaction(args, true);
	}
	
	public boolean isFollowMeCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_FOLLOW_ME_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}

	public boolean isFollowMeOn() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_FOLLOW_ME_MODE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}
	
	public void changeFollowMeState(boolean followMeState) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_FOLLOW_ME_MODE), new Boolean(followMeState) };
		doThreadTransaction(args, true);
	}
	
	public double getFollowMeSearchRadius() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_FOLLOW_ME_SEARCH_RADIUS) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Double) obj_array[0]).doubleValue();
		}

		throw new NoDataAvailableException();
	}
	
	public void changeFollowMeSearchRadius(double searchRadius) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_FOLLOW_ME_SEARCH_RADIUS), new Double(searchRadius) };
		doThreadTransaction(args, true);
	}
	
	public boolean sixDofCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_SIX_DOF_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}
	
	public Probe[] availableProbes() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_AVAILABLE_PROBES) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (Probe[]) obj_array[0];
		}

		throw new NoDataAvailableException();
	}
	
	public void addProbe(Probe probe) throws TrackerException {
		Object[] args = { new Integer(CommandThread.ADD_NEW_PROBE), probe };
		doThreadTransaction(args, true);
	}
	
	
	public void removeProbe(Probe probe) throws TrackerException {
		Object[] args = { new Integer(CommandThread.REMOVE_PROBE), probe };
		doThreadTransaction(args, true);
	}
	
	
	public void modifyProbe(Probe probe) throws TrackerException {
		Object[] args = { new Integer(CommandThread.MODIFY_PROBE), probe };
		doThreadTransaction(args, true);
	}
	
	public void changeProbe(Probe probe, boolean useTipCompensation) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_ACTIVE_PROBE), probe, new Boolean(useTipCompensation) };
		doThreadTransaction(args, true);
	}
	
	public Probe probe() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_ACTIVE_PROBE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (Probe) obj_array[0]; 
		}

		throw new NoDataAvailableException();
	}
	
	public String probeAdapter() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_ACTIVE_PROBE_ADAPTER) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (String) obj_array[0]; 
		}

		throw new NoDataAvailableException();
	}
	
	public boolean probeAdapterConnected() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_PROBE_ADAPTER_CONNECTED) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}
	
	/**
	 * Adds a probe button event listener for non-factory probes. For factory
	 * probes, use addFactoryProbeButtonListener().
	 * 
	 * @param l
	 *			the probe button listener to be added
	 * 
	 * @throws TrackerException Possible cause for TrackerException: Device not
	 *				   Six DoF Capable
	 */
	public synchronized void addProbeButtonListener(ProbeButtonListener l) throws TrackerException {
		// Checks the capability first, then sends a command before registering. The lock on this
		// object is held through both transactions.
		if (this.sixDofCapable()) {
			doThreadTransaction(new Object[] { new Integer(CommandThread.ENABLE_PROBE_BUTTON_EVENTS) }, true);
			trackerMgr.addProbeButtonListener(l);
		} else {
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));
		}
		
	}

	/**
	 * Removes a probe button listener from a non-factory probe
	 * 
	 * @param l
	 *			the probe button listener to be removed
	 * 
	 * @throws TrackerException Possible cause for TrackerException: Device not
	 *				   Six DoF Capable 
	 */
	public synchronized void removeProbeButtonListener(ProbeButtonListener l) throws TrackerException {
		// Removal also queries the tracker, so it can fail on communication errors.
		if (this.sixDofCapable()) {
			trackerMgr.removeProbeButtonListener(l);
		} else {
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));
		}

	}
	/**
	 * Computes probe compensation parameters from the given scan and
	 * geometries.
	 * 
	 * @exception TrackerException 
	 */
	public ProbeCompensationData calcProbeCompensationParameters(double[] distScan, 
			double[] probe_geometry, 
			double[] lenCal_geometry, 
			double[] znullCal_geometry, 
			double[] ynullCal_geometry, 
			double[] xnullCal_geometry) throws TrackerException {

		Object[] args = { new Integer(CommandThread.CALC_PROBE_COMPENSATION_PARAMS), 
				distScan, 
				probe_geometry, 
				lenCal_geometry,
				znullCal_geometry,
				ynullCal_geometry,
				xnullCal_geometry };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (ProbeCompensationData) obj_array[0];
		}

		throw new NoDataAvailableException();
	}
	
	public ProbeCalibrationData calibrateProbeTip(double[] distScan, 
			double[] probe_geometry, 
			double[] lenCal_geometry, 
			double[] znullCal_geometry, 
			double[] ynullCal_geometry, 
			double[] xnullCal_geometry) throws TrackerException {

		Object[] args = { new Integer(CommandThread.CALC_PROBE_CALIBRATION_PARAMS), 
				distScan, 
				probe_geometry, 
				lenCal_geometry,
				znullCal_geometry,
				ynullCal_geometry,
				xnullCal_geometry };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (ProbeCalibrationData) obj_array[0];
		}

		throw new NoDataAvailableException();
	}
	
	public ProbeCalibrationData calibrateISOProbeTip(double[] distScan, 
			double[] probe_geometry, 
			double[] znull_geometry) throws TrackerException {

		Object[] args = { new Integer(CommandThread.CALC_ISO_PROBE_CALIBRATION_PARAMS), 
				distScan, 
				probe_geometry, 
				znull_geometry };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return (ProbeCalibrationData) obj_array[0];
		}

		throw new NoDataAvailableException();
	}
	
	/**
	 *  Update existing probe compensation for the given probe.
	 *  
	 *  @param probe - probe to update
	 *  @param compData - compensation data with new values
	 *  
	 *  @exception TrackerException
	 */
	public void updateProbeCompensationParameters(final Probe probe, final ProbeCompensationData compData) throws TrackerException {
		
		Object[] args = { new Integer(CommandThread.UPDATE_PROBE_CALIBRATION), 
				probe,
				compData };
		doThreadTransaction(args, true);
	}
	
	public void updateProbeCompensationParameters(final Probe probe, double sphereRad, double rmsSphereFit, double confAngle) 
	throws TrackerException {
		
		Object[] args = { new Integer(CommandThread.UPDATE_PROBE_COMPENSATION), 
				probe,
				new Double(sphereRad),
				new Double(rmsSphereFit),
				new Double(confAngle) };
		doThreadTransaction(args, true);
	}
	
	public boolean sixDofEnabled() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_SIXDOF_ENABLED) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}
	
	public void changeSixDofEnableState(boolean enableState)
			throws TrackerException {
		Object[] args = {
				new Integer(CommandThread.CHANGE_SIXDOF_ENABLE_STATE),
				new Boolean(enableState) };
		doThreadTransaction(args, true);
	}

	/** Returns the probe battery charge remaining.
	 * 
	 * @exception TrackerException - thrown on communication failure or device status failure.
	 * @return charge remaining on probe battery.
	 */
	public int probeBatteryChargeRemaining() throws TrackerException {
		Object[] args = { new Integer(CommandThread.PROBE_BATTERY_CHARGE_REMAINING) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Integer) obj_array[0]).intValue(); 
		}

		throw new NoDataAvailableException();
	}
	
	
	/**
	 * Remove all loaded probes.
	 */
	public void removeAllProbes() throws TrackerException {
		
		Object[] args = { new Integer(CommandThread.REMOVE_ALL_PROBES) };
		doThreadTransaction(args, true);
	}
	
	
	
	/**
	 * Remove all factory loaded probes.
	 */
	public void removeAllFactoryProbes() throws TrackerException {
		
		Object[] args = { new Integer(CommandThread.REMOVE_ALL_FACTORY_PROBES) };
		doThreadTransaction(args, true);
	}
	
	public double getDelayFromPassiveToActiveFollowMe() throws TrackerException {
		Object[] args = { new Integer(CommandThread.GET_FOLLOW_ME_PASSIVE_TO_ACTIVE_DELAY) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Double) obj_array[0]).doubleValue();
		}

		throw new NoDataAvailableException();
	}

	public void setDelayFromPassiveToActiveFollowMe(double secondsToWait) throws TrackerException {
		Object[] args = { new Integer(CommandThread.SET_FOLLOW_ME_PASSIVE_TO_ACTIVE_DELAY),
						  new Double(secondsToWait) };
		doThreadTransaction(args, true);
	}
	
	/**
	 * Adds a probe button event listener for factory probes.
	 * 
	 * @param l
	 *			the probe button listener to be added
	 * 
	 * @throws TrackerException Possible cause for TrackerException: Device not
	 *				   Six DoF Capable 
	 */
	public synchronized void addFactoryProbeButtonListener(ProbeButtonListener l) throws TrackerException {
		if (this.sixDofCapable()) {
			doThreadTransaction(new Object[] { new Integer(CommandThread.ENABLE_PROBE_BUTTON_EVENTS) }, true);
			trackerMgr.addFactoryProbeButtonListener(l);
		} else {
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));
		}
		
	}

	/**
	 * Removes a probe button listener for factory probes.
	 * 
	 * @param l
	 *			the probe button listener to be removed
	 * 
	 * @throws TrackerException Possible cause for TrackerException: Device not
	 *				   Six DoF Capable 
	 */
	public synchronized void removeFactoryProbeButtonListener(ProbeButtonListener l) throws TrackerException {
		if (this.sixDofCapable()) {
			trackerMgr.removeFactoryProbeButtonListener(l);
		} else {
			throw new UnsupportedFeatureException(res.getString("Feature_Not_Supported"));
		}

	}
	
	/** Returns the probe battery state.
	 * 
	 * @exception TrackerException - thrown on communication failure or device status failure.
	 * @return the probe battery state.
	 */
	public int probeBatteryState() throws TrackerException {
		Object[] args = { new Integer(CommandThread.PROBE_BATTERY_STATE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Integer) obj_array[0]).intValue(); 
		}

		throw new NoDataAvailableException();
	}
	/** Returns whether probe battery state change events are supported.
	 * 
	 * @exception TrackerException - thrown on communication failure or device status failure.
	 * @return true if probe battery state change events are supported.
	 */
	public boolean probeBatteryStateChangeEventSupported() throws TrackerException {
		Object[] args = { new Integer(CommandThread.PROBE_BATTERY_STATE_CHANGE_EVENT_SUPPORTED) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue(); 
		}

		throw new NoDataAvailableException();
	}
	/**
	 * Old-format replies use the same 16-character fields as the serial number search. The last
	 * two constructor values are 1 or 0 for WiFi on, and 1 when a WiFi state field was present at
	 * all. For new-format replies, token 1 equal to "wlan0" marks WiFi and the last value is
	 * always 2.
	 */
	private static AvailableTracker[] convertResponseToTracker(List<String> response){
		List<AvailableTracker> availableTrackers = new ArrayList<AvailableTracker>();
		for (int ii=0, cntii=response.size(); ii < cntii; ii++) {
			String trackerResponse = response.get(ii);
			if (null != trackerResponse) {

				String foundIP;
				String foundSNStr;

				//tracker IP response
				if (trackerResponse.startsWith(OLD_RESP)) {
				int isWifiOnBoolean = 0;
				int isWifiFound = 0;
				//fields are 16 chars wide
				int endSrNum = 16;

				String trackerText = trackerResponse.
				substring(16, 
						trackerResponse.length());
				foundIP = trackerText.
				substring(0, endSrNum * 1).trim();
				foundSNStr = trackerText.
				substring(endSrNum * 2, endSrNum * 3).trim();
				if (trackerText.length() > endSrNum*3 ) {
					String wifiState = 
						trackerText.
						substring(endSrNum * 3, endSrNum * 4).trim();
					wifiState = wifiState.trim();
					if ((wifiState.equals("WIFI_ON")) || (wifiState.equals("WIFI_OFF"))) {
						isWifiFound = 1;
						isWifiOnBoolean = ((wifiState.equals("WIFI_ON")) ? 1 : 0);
						String wifiIP = trackerText.substring(endSrNum * 4, endSrNum * 5).trim();
						if (wifiState.equals("WIFI_ON")) 
							foundIP = wifiIP;
					}
				}
				long serial = Long.parseLong(StringToLong(foundSNStr));
				AvailableTracker trkInfo = new AvailableTracker
				(String.valueOf(serial),
						foundIP, isWifiOnBoolean, isWifiFound);
				availableTrackers.add(trkInfo);
				}
				if (trackerResponse.startsWith(NEW_RESP)) {
					String trimResponse = trackerResponse.trim();
					int hasWlan = 0;
					String trackerText = trimResponse.
					                  substring(NEW_RESP.length() + 1, 
							          trimResponse.length());
					String[] tokens = trackerText.split(" ");
	
					String foundSNStr1 = tokens[0];
					if (tokens[1].equalsIgnoreCase("wlan0")) hasWlan = 1;
					foundIP = tokens[4];
					
					AvailableTracker trkInfo = new AvailableTracker
					(String.valueOf(foundSNStr1),
							foundIP, hasWlan, 2);
					availableTrackers.add(trkInfo);
					
				}
				

			}
		}
		AvailableTracker[] trkInfo = new AvailableTracker[availableTrackers.size()];
		for (int ii=0; ii < trkInfo.length; ii++) {
			trkInfo[ii] = availableTrackers.get(ii);
		}
		return trkInfo;
	}
	/**
	 * For each adapter: send the request, read replies until a 3 second quiet gap, then leave the
	 * group and close the socket.
	 */
	private static void availableTrackers(String request, InetAddress group, int port, Vector NICs, List<String> response) throws IOException {
		for (int ii = 0; ii < NICs.size(); ii++) {
			InetAddress ipAdd = (InetAddress) NICs.elementAt(ii);
			String dottedString = ipAdd.getHostAddress();
			String currAdd = dottedString.substring(0,dottedString.lastIndexOf("."));
			MulticastSocket msocket = sendPacket(request, group, ipAdd, port);
			boolean timeout = false;
			while (false == timeout) {
				try {
					byte[] buff= new byte[PACKET_LENGTH];
					DatagramPacket packet = new DatagramPacket(buff, buff.length);

					msocket.receive(packet);

					if (null != packet) {
						addFindTrackersResultToList(currAdd, packet, response);
					}
				} catch (SocketTimeoutException se) {
					timeout = true;
				}
			}
			msocket.leaveGroup(group);
			msocket.close();
		}
	}
	/**
	 * Identical reply strings are stored once; the list is locked while it is checked and
	 * extended.
	 */
	private static void addFindTrackersResultToList(String currAdd, DatagramPacket packet, List<String> list) {
		String dottedString = 	new String(packet.getData());
		if (dottedString.startsWith(OLD_RESP) || dottedString.startsWith(NEW_RESP))  {
		if (dottedString.startsWith(NEW_RESP)) {
			//Ignore failure response
			if ((-1 != dottedString.indexOf("Fail")) || (-1 != dottedString.indexOf("Invalid Format"))){
			return;
			}
		}
			synchronized (list) {
				if (!list.contains(dottedString)){
					list.add(dottedString);
				}
			}
		}
	}
	/**
	 * Returns the socket still joined to the group with a 3 second receive timeout. The caller
	 * must leave the group and close it.
	 */
	private static MulticastSocket sendPacket(String request, InetAddress group, InetAddress ipAdd, int port) throws IOException {
		MulticastSocket msocket = new MulticastSocket(port);
		msocket.setLoopbackMode(false);
		//Find Interface to use.
		msocket.setInterface(ipAdd);
		msocket.joinGroup(group);
		DatagramPacket packet;
		packet = new DatagramPacket(request.getBytes(), request.length(),
				group, port);
		msocket.send(packet);		
		
		msocket.setSoTimeout(LONG_TIME_OUT);
		
		return msocket;
	}
	/**
	 * The all-trackers search reads replies of up to 200 bytes; the serial number search uses a
	 * 112-byte buffer.
	 */
	private static final int PACKET_LENGTH = 200;
	private static final int TIMEOUT = 3000;
	private static final int OLD_PORT = 4000;
	private static final String OLD_GROUP = "224.0.0.40";
	private static final int NEW_PORT = 54000;
	private static final String NEW_GROUP = "239.0.0.40";
	/**
	 * This method can be used to query all available trackers. 
	 * This can be used by APIs when Tracker type is not known.
	 * Application can build a number of Trackers from available trackers.
	 */
	public static AvailableTracker[] availableTrackers() throws IOException {
		// Any exception during the search returns null rather than an empty array.
		long start = 0L;
		
		//Create a Finder to find all trackers (no serial number given)
		FindTrackers ftrkrs = new FindTrackers(null,"",false);
		logLine("---------------------availableTrackers-----------------");
		logLine((new Date()).toString());
		start = System.currentTimeMillis();
		try {
			AvailableTracker[] trks = null;
			//Start finding all trackers and get discovered messages
			Vector<TrkInfo> foundTrackerInfo = ftrkrs.findTrackers()[0];
			//Mark Duplicates
			HashMap<TrkInfo,String> foundMap = new HashMap<TrkInfo,String>();
			for(int counter = 0; counter < foundTrackerInfo.size(); counter++){
				TrkInfo currFoundTrkInfo = foundTrackerInfo.elementAt(counter);  

				foundMap.put(currFoundTrkInfo,
						currFoundTrkInfo.getSrNum());
			}
			//Group the found trackers by serial number
			HashMap<String,List<TrkInfo>> duplicatesMap = new HashMap<String,List<TrkInfo>>();
			for (Iterator it = foundMap.entrySet().iterator(); it.hasNext();) {

				Map.Entry pairs = (Map.Entry)it.next();
				List<TrkInfo> attachedTrackers = new ArrayList<TrkInfo>();
				if (duplicatesMap.containsKey((String)pairs.getValue())) {
					attachedTrackers = duplicatesMap.get((String)pairs.getValue());
				}
				attachedTrackers.add((TrkInfo)pairs.getKey());

				duplicatesMap.put((String)pairs.getValue(), 
						attachedTrackers);
			}
			List<AvailableTracker> availableTrackers = new ArrayList<AvailableTracker>();
			// Each serial number reports one tier of entries: reachable CYPHER_WIFI_PACKET
			// entries; if there are none, reachable CYPHER_WIRED_PACKET entries; if still none,
			// VantageIonInfo entries by WiFi address when reachable and otherwise by wired
			// address. Every entry of the chosen tier is added, so a serial number can appear more
			// than once.
			for (Iterator it = duplicatesMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry currset = (Map.Entry)it.next();
				List attachedTrackers = (List) currset.getValue();
				if (0 < attachedTrackers.size()) {
					boolean found = false;
					for (int counter = 0; counter < attachedTrackers.size(); counter++) {
						TrkInfo trk = (TrkInfo) attachedTrackers.get(counter);

						if ((TrkInfo.CYPHER_WIFI_PACKET == trk.getPacketType()) &&
							(TrkInfo.REACHABLE_YES == ((CypherInfo)trk).isReachable())) {
							availableTrackers.add
							(new AvailableTracker(trk.getSrNum(), trk.getIpAdd(), 
									trk.getConnectionType(), trk.getModelType()));
							found = true;
						}
					}
					if (found) continue;
					for (int counter = 0; counter < attachedTrackers.size(); counter++) {
						TrkInfo trk = (TrkInfo) attachedTrackers.get(counter);
						if ((TrkInfo.CYPHER_WIRED_PACKET == trk.getPacketType()) &&
							(TrkInfo.REACHABLE_YES == ((CypherInfo)trk).isReachable())) {
							availableTrackers.add
							(new AvailableTracker(trk.getSrNum(), trk.getIpAdd(), 
									trk.getConnectionType(), trk.getModelType()));
							found = true;
						}
					}
					if (found) continue;
					for (int counter = 0; counter < attachedTrackers.size(); counter++) {
						TrkInfo trk = (TrkInfo) attachedTrackers.get(counter);
						if (trk instanceof VantageIonInfo) {
							VantageIonInfo vantageS = (VantageIonInfo)trk;
							int wiredReachable = vantageS.isWiredReachable();
							int wifiReachable = TrkInfo.REACHABLE_NO;
							//only model type 1 reports WiFi
							if (vantageS.getModelType() == 1) {
								wifiReachable = vantageS.isWifiReachable();
							}
							if (TrkInfo.REACHABLE_YES == wifiReachable) {
								availableTrackers.add
								(new AvailableTracker(vantageS.getSrNum(), vantageS.getWifiIp(), 
										vantageS.getConnectionType(), vantageS.getModelType()));
							} else if (TrkInfo.REACHABLE_YES == wiredReachable) {
								availableTrackers.add
								(new AvailableTracker(vantageS.getSrNum(),vantageS.getIpAdd(), 
										vantageS.getConnectionType(), vantageS.getModelType()));
							} 
						}
					}
				}
			}
			trks = (AvailableTracker[])availableTrackers.toArray(new AvailableTracker[availableTrackers.size()]);
			int trkLength = trks.length;
			logLine("Num trks: " + trkLength);
			for (int ii = 0; ii < trkLength; ii++) {
				String modelName = "";
				int modeltype = trks[ii].getModelType();
				if (modeltype == 0) modelName = "faro";
				else if (modeltype == 1) modelName = "Vantage";
				else if (modeltype == 2) modelName = "Vantage S";
				String connectType = "";
				int connectiontype = trks[ii].getConnectionType();
				if (connectiontype == 1) connectType = "wifi";
				else if (connectiontype == 0) connectType = "wired";

				logLine((trks[ii].getSerialNum() + "," + trks[ii].getIpAddress() + ","
						+ modelName + "," + connectType));
			}
			// The elapsed time is logged in whole seconds.
			logLine("Time: " + (System.currentTimeMillis() - start)/1000);
			logLine("---------------------done availableTrackers-----------------");
			return trks;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Gets the Tracker Type and it's IP Address
	 * 
	 * @param sr_num
	 *            Tracker Serial Number or IP address
	 * 
	 * @return Returns String[] containing Tracker Type and IP Address
	 *         mapped to sr_num
	 * 
	 * @exception TrackerException
	 *                Possible cause: If Tracker information is not
	 *                available. Could be a problem either in the Tracker or
	 *                the communication medium.
	 */
    private static String[] getTrackerIPAndType(String sr_num, boolean fromConstructor) throws TrackerException
    {
		long start = System.currentTimeMillis();
		boolean userParameterValidIPAddress = isUserParameterValidIPAddress(sr_num.trim());
		String ipAddressToUse = null;
		String wifiIP = null;
		String wiredIP = null; 
		int wifiReachable = 0;
		int wiredReachable = 0;
		String wifiRecommendation = res.getString("For_WiFi_Connection")+": ";
		String wiredRecommendation = res.getString("For_Wired_Connection")+": ";
		boolean trackerFound = false;
		if (userParameterValidIPAddress) {
			ipAddressToUse = sr_num;
			// Connection type values set here are 3 for an address given by the user, 2 for WiFi
			// or link-local, and 1 for wired. trkConnectionType is static, so the last lookup in
			// the process decides what getTrkConnectionType returns.
			trkConnectionType = 3;
		} else {
			if (sr_num.trim().length() < 4) {
				//Let user know serial number is too short
				throw new TrackerException(res.getString("Invalid_Serial_Number"));
			}
			logLine("Searching for: " + sr_num);
			logLine("getTrackerIPAddressFromSerialNumber");
			try {
				try {
					Vector<TrkInfo> list = findIPAddressesFromSerialNumber(sr_num.trim());

					if (0 != list.size()) {
						for (int ii = 0; ii < list.size(); ii++) {
							trackerFound = true;
							// A WiFi entry that discovery reports as unreachable is probed once
							// more with isTrackerReachable; wired entries are not. The
							// recommendation text is added only when both checks fail.
							if (TrkInfo.CYPHER_WIFI_PACKET==list.get(ii).getPacketType()) {
								wifiIP = list.get(ii).getIpAdd();
								wifiReachable = 
									(TrkInfo.REACHABLE_YES == ((CypherInfo)list.get(ii)).isReachable()) ? 1 : 0;
								logLine("WIFI IP found :" + wifiIP);
								if (0 == wifiReachable) {
									// try a ping
									if (isTrackerReachable(wifiIP)) {
										wifiReachable = 1;
										logLine("WIFI IP is reachable");
									} else {
									wifiRecommendation += ((CypherInfo)list.get(ii)).getReachableRecommendation();
									logLine("WIFI IP not reachable because :" + wifiRecommendation );
									}
								} else {
									logLine("WIFI IP is reachable");
								}
							} else	if (TrkInfo.CYPHER_WIRED_PACKET==list.get(ii).getPacketType()) {
								wiredIP = list.get(ii).getIpAdd();	
								logLine("WIRED IP found :" + wiredIP);
								wiredReachable = 
									(TrkInfo.REACHABLE_YES == ((CypherInfo)list.get(ii)).isReachable()) ? 1 : 0;
								if (0 == wiredReachable) {
									wiredRecommendation += ((CypherInfo)list.get(ii)).getReachableRecommendation();
									logLine("WIRED IP not reachable because :" + wiredRecommendation );
								} else {
									logLine("WIRED IP is reachable");
								}
							} else	if (TrkInfo.LEGACY_PACKET==list.get(ii).getPacketType()) {
								// Legacy replies carry both addresses. Only model type 1 reports a
								// WiFi address; the wired address is always taken.
								VantageIonInfo vantageSInfo = ((VantageIonInfo)list.get(ii));
								if (list.get(ii).getModelType() == 1) {
									wifiIP = vantageSInfo.getWifiIp();
									wifiReachable = 
										(TrkInfo.REACHABLE_YES == 
											vantageSInfo.isWifiReachable()) ? 1 : 0;
									logLine("WIFI IP found :" + wifiIP);
									if (0 == wifiReachable) {
										// try a ping
										if (isTrackerReachable(wifiIP)) {
											wifiReachable = 1;
											logLine("WIFI IP is reachable");
										} else {
										wifiRecommendation += 
											vantageSInfo.getWifiReachableRecommendation();
										logLine("WIFI IP not reachable because :" + wifiRecommendation );
										}
									} else {
										logLine("WIFI IP is reachable");
									}
								}
								wiredIP = vantageSInfo.getIpAdd();	
								logLine("WIRED IP found :" + wiredIP);
								wiredReachable = 
									(TrkInfo.REACHABLE_YES == vantageSInfo.isWiredReachable()) ? 1 : 0;
								if (0 == wiredReachable) {
									wiredRecommendation += vantageSInfo.getWiredReachableRecommendation();
									logLine("WIRED IP not reachable because :" + wiredRecommendation );
								} else {
									logLine("WIRED IP is reachable");
								}				
							} 										
						}
						// When several entries of the same kind arrive, the last one read supplies
						// the address and its reachability. WiFi wins over wired only when it is
						// reachable.
						if (0 != wifiReachable) {
							ipAddressToUse = wifiIP;
							trkConnectionType = 2;
						} else if (0 != wiredReachable) {
							ipAddressToUse = wiredIP; 
							trkConnectionType = 1;
						}
					}

				} catch (IOException ioe){
					// Any discovery failure, including the TrackerException built here, is caught
					// by the outer handlers and dropped. The checks below then treat the tracker
					// as not found or unreachable.
					logLine("Exp: Failed to find IP Address from given serial number (" + sr_num +
					")");
					formatter.applyPattern(res.
							getString("Failed_To_Find_IP_Address"));
					throw new TrackerException(
							formatter.format(new Object[] {sr_num}));
				}
			} catch (TrackerException ge) {
				//continue
			} catch (Exception e) {
			}
		}
		boolean linkLocal = false;
		String MoreInfoIPAddress = null;
		if (null != wifiIP) MoreInfoIPAddress = wifiIP;
		if (null != wiredIP) {
			if (null == MoreInfoIPAddress) MoreInfoIPAddress = wiredIP;
			else MoreInfoIPAddress += " & " + wiredIP;
		}
		// The failure message is built up front because several later branches throw it, some with
		// the checklist or the recommendations appended.
		formatter.applyPattern(res.
				getString("Connection_Failed_Serial_Number"));
		String str = 
			formatter.format(new Object[] {sr_num});
		if (null != MoreInfoIPAddress) {
			formatter.applyPattern(res.
				getString("Connection_Failed_Serial_Number_Use_IP"));
			str = formatter.
			  format(new Object[] {sr_num,
					MoreInfoIPAddress});
		} else {
			str+= "."; 
		}
		str +="\n"+res.getString("Recommend_Tracker_Connect")+": ";
		formatter.applyPattern(res.getString("Check_Tracker_Powered_On"));
		String checkList = "\n - " + formatter.
		format(new Object[] {sr_num});
		checkList += "\n - "+res.getString("Checck_Connected_SSID");
		
		if ((false == userParameterValidIPAddress) && 
				(null == ipAddressToUse)) { // we can't find this tracker's IP address

			// The tracker was found by discovery but no address was reachable. The link-local
			// fallback is not tried in this case, and the message lists why each address failed.
			if (true == trackerFound) {
				// there were errors - return them
				if ((null != wifiIP) && (0 == wifiReachable)) {
					str += "\n - "+wifiRecommendation;
				}
				if ((null != wiredIP) && (0 == wiredReachable)) {
					str += "\n - "+wiredRecommendation;
				}
				throw new TrackerException(str);
			}
			//go with Link Local address
			if (false == isTrackerReachable("169.254.1.1")) {
				logLine(str + checkList);
				throw new TrackerException(str + checkList);
			}
			// This point is reached only when discovery found nothing at all. The serial number is
			// checked against this address after the FTP connect.
			ipAddressToUse = "169.254.1.1";
			linkLocal = true;
			trkConnectionType = 2;
		}
 		boolean connected = false;
 		Ftp ftpInstance = new Ftp();
		try {
			logLine("Connecting to tracker using IP address : " + ipAddressToUse);
			ftpInstance.connect(ipAddressToUse, "user", "");
			connected = true;
						
			// An address starting with "169.254.1" may belong to a different tracker. The serial
			// number tag is read and its trailing digits compared. On a mismatch the wired address
			// is used if it was reachable; otherwise the connect fails.
			if ((false == userParameterValidIPAddress) &&
					ipAddressToUse.startsWith("169.254.1")) {
				// check that the tracker at this address has the wanted serial number
				String ReadSN = String.valueOf(((Long) TrackerVector.getTagData
				(ftpInstance, new DataTag[] { new DataTagUnsigned32("system.serial_num.value") } )[0]).longValue());

				//get last few digits of serial number 
				int last3 = ReadSN.length();
				// Both strings are cut to the shorter length. A read value of "987651234" with
				// input "51234" compares "51234" with "51234"; input longer than the read number
				// is cut to the read length.
				int inputSNNum = sr_num.length();
				int sndiff  = Math.min(last3, inputSNNum);
				String lastDigits = ReadSN.substring(last3 - sndiff, last3);
				String useLastDigits = sr_num.substring(inputSNNum - sndiff, inputSNNum);
				if (!lastDigits.endsWith(useLastDigits)) {
					if (0 == wiredReachable) {
						if (linkLocal) {
							logLine(str + checkList);
							throw new TrackerException(str + checkList);
						}
						logLine("PC is connected to the wrong tracker's SSID. " +
								"Connect the PC to the SSID of the tracker whose " +
								"serial number ends in \"" + useLastDigits + "\"");
						formatter.applyPattern(res.getString("PC_Connected_To_Wrong_SSID"));
						throw new TrackerException(
								formatter.format(new Object[] {useLastDigits}));
					}
					ipAddressToUse = wiredIP;
					// RE-try connecting using WIRED IP address
					ftpInstance.disconnect();
					connected = false;
					logLine("RE-trying connecting to tracker using WIRED IP: " + ipAddressToUse);
					ftpInstance.connect(ipAddressToUse, "user", "");
					connected=true;
				}
			}
		} catch (FtpException  ge) {
			// When both addresses were reachable, WiFi was chosen first, so one more attempt goes
			// to the wired address.
			if ((0!=wifiReachable)&& (0!=wiredReachable)) {
				// WiFi was reachable but not connectable: switch to wired IP
				ipAddressToUse = wiredIP;
				logLine("WiFi reachable but not connectable!! " +
				"RE-trying connecting to tracker using WIRED IP: " + ipAddressToUse);
				try {
					ftpInstance.connect(ipAddressToUse, "user", "");
					connected = true;
				} catch (FtpException ge2) {
				}
			}
			if (false == connected){
				logLine("Connect failed");
				// FTP reply code 421 is handled as the tracker having no free sessions, and the
				// message asks for a reboot.
				if (ge instanceof FtpIOException && 
						((FtpIOException)ge).getErrorCode() == Ftp.OUT_OF_SESSIONS) {
					logLine("Out of sessions");
					if (true == userParameterValidIPAddress) {
						logLine("Failed to connect to tracker with ip address \"" +
								sr_num + "\". Please reboot tracker and try again. ");
						formatter.applyPattern(res.
								getString("Connection_Failed_Reboot"));
						throw new TrackerException(
								formatter.format(new Object[] {sr_num}));
					}
					if (linkLocal) {
						logLine(str + checkList);
						throw new TrackerException(str + checkList);
					}
					logLine(str+"\n - Please reboot tracker and try again.");
					throw new TrackerException(str+"\n - "+res.getString("Reboot_Tracker_And_Try"));
				}
				if (linkLocal) {
					logLine(str + checkList);
					throw new TrackerException(str + checkList);
				}
				if (true == userParameterValidIPAddress) {
					logLine("Failed to connect to tracker with ip address \"" +
							sr_num + "\". Please make sure tracker and PC network " +
							"configurations match or try using tracker serial number instead of IP address.");
					formatter.applyPattern(res.
							getString("Failed_To_Connect_IPAddress"));
					throw new TrackerException(
							formatter.format(new Object[] {sr_num}));
				}
				logLine("Failed to find tracker with serial number ending in \""+
						sr_num + "\" (using: " + MoreInfoIPAddress + "). \n" +
								" - Please reboot tracker and try again.");
				formatter.applyPattern(res.
						getString("Failed_To_Find_Trk_With_Sr_Num"));
				throw new TrackerException(
						formatter.format(new Object[] {sr_num, MoreInfoIPAddress}));
			}
		}
		logLine("Reading tag to determine tracker type");
		String[] typeAndAddress;
		try {
			// The type is decided by which tag can be read, tried in a fixed order. The first
			// readable tag wins, so reordering changes the type given to a tracker that answers
			// several of these tags.
			TrackerVector.getTagData(ftpInstance, 
					new DataTag[] {
						new DataTagUnsigned32("system.os_init.time.value")
						});
			return new String[] {"TrackerCypher",ipAddressToUse};
		} catch (TrackerException ge) {
			try {
				//If this is not cypher tracker, this will read
				TrackerVector.getTagData(ftpInstance, 
						new DataTag[] {
							new DataTagDouble("case_temperature.16.reading.value") });
				return new String[] {"TrackerVector",ipAddressToUse};
			} catch (TrackerException ge1) {
				try {
					//Read Keystone tag to see if we are Keystone
					TrackerVector.getTagData(ftpInstance, 
							new DataTag[] {
						new DataTagDouble("target.corrected.distance.value") });
					return new String[] {"TrackerKeystone",ipAddressToUse};
				} catch (TrackerException ge2) {
					try {
						//Read old Keystone tag to see if we are old Keystone
						TrackerVector.getTagData(ftpInstance,
								new DataTag[] {
							new DataTagDouble("dist_corrected.output") });
						typeAndAddress = new String[] {"Tracker4xxx",ipAddressToUse};
					} catch (TrackerException ge3) {
						logLine("Failed to read tag to determine tracker type");
						if (true == userParameterValidIPAddress) {
							logLine("Firewall prevented connecting to tracker with ip address \""+
									sr_num + "\". Please check that the application is added to " +
									"the allowed programs on the firewall for the public network.");
							formatter.applyPattern(res.
									getString("Connect_Failed_IP_Addr_Firewall"));
							throw new TrackerException(
									formatter.format(new Object[] {sr_num}));
						}
						logLine("Firewall prevented connecting to tracker with serial number ending in \""+
								sr_num + "\". Please check that the application is added to " +
								"the allowed programs on the firewall for the public network.");
						formatter.applyPattern(res.
								getString("Connect_Failed_Sr_Num_Firewall"));
						throw new TrackerException(
								formatter.format(new Object[] {sr_num}));
					}
				}
			}
		} finally {
			// The FTP session served only for type detection and is closed here on every path once
			// it was opened.
			if (true == connected) {
				try {
					logLine("Disconnect tracker - Constructor");
					ftpInstance.disconnect();
					logLine("Time Taken: " +
							(System.currentTimeMillis() - start)/1000);
				} catch (FtpException ignore) {
				}
			}
		}
		return typeAndAddress;
    }
    /**
     * Makes one InetAddress.isReachable probe with a 1 second timeout. A null, unresolvable or
     * failing address counts as unreachable.
     */
    private static boolean isTrackerReachable(String ip) {
		if (null == ip) return false;
		boolean ret = false;
		InetAddress saddr;
		try {
			saddr = InetAddress.getByName(ip);
		} catch (UnknownHostException uhe) {
			return false;		
		}
		
		try{
			int TIMEOUT_MILLIS = 1000;
			ret = saddr.isReachable(TIMEOUT_MILLIS);
		} catch (IOException ioe) {
			return false;
		}

		return ret;
	}

    private static Vector <TrkInfo> findIPAddressesFromSerialNumber(String serialNumber) throws Exception {
        
        //Create a Finder to find trackers matching the serial number
        FindTrackers ftrkrs = new FindTrackers(debugWriter,serialNumber, false);
        
        //Start finding now
        Vector v[] = ftrkrs.findTrackers();
        Vector <TrkInfo> foundTrackerInfo = v[0]; 
        int vectorSize = foundTrackerInfo.size();
        //Get the found tracker's IP address
        String foundIPAddress[] = new String[vectorSize];
        for(int counter = 0; counter < vectorSize; counter++){
            TrkInfo currFoundTrkInfo = foundTrackerInfo.get(counter);
            
            foundIPAddress[counter] = currFoundTrkInfo.getIpAdd();
            logLine(currFoundTrkInfo.toString());
    	}
        return foundTrackerInfo;
    }

	// variable used in logLine() method
	private static PrintWriter debugWriter = null;
	/**
	 * Writes only when debugWriter is set; otherwise log lines are dropped.
	 */
	private static void logLine(String line) {
		if (debugWriter != null) debugWriter.println(line);
	}

	/**
	 * Shared by all Tracker objects; each address lookup overwrites it.
	 */
	static private int trkConnectionType = 0;
	/**
	 * Returns whether or not wireless can be toggled on this tracker.
	 * @exception TrackerException thrown if an error prevents this query.
	 * @return whether or not wireless can be turned on or off on this tracker.
	 */
	public boolean wirelessStateChangeSupported() throws TrackerException {
		Object[] args = { new Integer(CommandThread.WIRLESS_STATE_CHANGE_SUPPORTED) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}
		throw new NoDataAvailableException();
	}

	/**
	 * Turns the tracker's wireless on or off.
	 * @param onOff new wireless state
	 * @exception TrackerException thrown on failure.
	 */
	public void changeWirelessState(boolean onOff) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_WIRELESS_STATE), new Boolean(onOff) };
		doThreadTransaction(args, true);
	}

	/**
	 * Returns whether the tracker's wireless is on.
	 * @exception TrackerException thrown on failure.
	 */
	public boolean wirelessOn() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_WIRELESS_ON) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}
		throw new NoDataAvailableException();
	}

	public boolean isCatEyeTargetCapable() throws TrackerException {
		return trackerIntf.isCatEyeTargetCapable();
	}

	/**
	 * Returns whether the tracker's laser is on.
	 * @exception TrackerException thrown on failure.
	 */
	public boolean laserOn() throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHECK_LASER_ON) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}
		throw new NoDataAvailableException();
	}

	/**
	 * Turns the tracker's laser on or off.
	 * @param onOff new laser state
	 * @exception TrackerException thrown on failure.
	 */
	public void changeLaserState(boolean onOff) throws TrackerException {
		Object[] args = { new Integer(CommandThread.CHANGE_LASER_STATE), new Boolean(onOff) };
		doThreadTransaction(args, true);
	}
	
	/**
	 * Returns the connection type found while looking up the tracker.
	 * @return connection type of the Tracker.
	 */
	static int getTrkConnectionType() { 
		return trkConnectionType;
	}
	
	static void setTrkConnectionType(int cnxn) {
		trkConnectionType = cnxn;
	}
	
	public int connectionType() {
		return trackerIntf.connectionType();
	}
	
	/**
	 * Adds an Available listener to the Tracker.
	 * 
	 * @param listener AvailableListener to be added
	 */
	public void addAvailableListener(AvailableListener listener) {
		trackerMgr.addAvailableListener(listener);
	}
	/**
	 * Removes an Available listener from the Tracker
	 * 
	 * @param listener to be removed
	 */
	public void removeAvailableListener(AvailableListener listener) {
		trackerMgr.removeAvailableListener(listener);
	}
	
	public int runAutomatedComp() throws TrackerException {

		Object[] args = { new Integer(CommandThread.RUN_AUTOMATED_COMP) };
		Object[] obj_array = doThreadTransaction(args, blockingFlag);

		if (null != obj_array)
			return ((Integer)obj_array[0]).intValue();
		// Returns -1 when blocking is off; the result then comes from readBufferedAutoCompResult.
		return -1;
	}
	
	public String[] getAvailableLog() {
		return trackerMgr.getAvailableLog();
	}
	
	public boolean homeRequired() throws TrackerException {
		Object[] args = { new Integer(CommandThread.HOME_REQUIRED) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}
	
	public boolean autoCompRequired() throws TrackerException
	{
		Object[] args = { new Integer(CommandThread.AUTOMATED_COMP_REQUIRED) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();		
	}
	
	public boolean autoReconnectCapable() throws TrackerException {
		return trackerIntf.autoReconnectCapable();
	}
	
	public boolean trackerBatteryEventCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.TRK_BATTERY_EVENT_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();
	}
	
	public boolean autoCompCapable() throws TrackerException {
		Object[] args = { new Integer(CommandThread.AUTO_COMP_CAPABLE) };
		Object[] obj_array = doThreadTransaction(args, true);
		if (null != obj_array) {
			return ((Boolean) obj_array[0]).booleanValue();
		}

		throw new NoDataAvailableException();		
	}
	
	public int readBufferedAutoCompResult() throws TrackerException
	{
		// Only for TrackerCypher. The code 140 matches the one runAutomatedComp sends.
		if (trackerIntf instanceof TrackerCypher) {
			Object[] obj_array = null;
			try {
				if (null == (obj_array = trackerMgr.ReceiveSpecificResponse(CommandThread.RUN_AUTOMATED_COMP))
						|| (obj_array[0] instanceof Exception))
					throw new NoDataAvailableException();
			} catch (IOException io) {
				throw new TrackerException
				(res.getString("IO_Exp_Reading_Buffered_Automated_Comp_Result"));
			}

			return ((Integer)obj_array[0]).intValue();
		} throw new UnsupportedFeatureException (res.getString("Feature_Not_Supported"));
	}

}
