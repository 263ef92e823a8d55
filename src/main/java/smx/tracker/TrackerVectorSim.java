/*
 * Simulates a laser tracker behind TrackerInterface: it keeps trackers, nests and targets read
 * from a settings file, plus a pointing state of azimuth, zenith and several distance fields, and
 * it answers measurement calls from that state with random noise added. The constructor loads the
 * file, moves the nests into the current tracker's frame and fills a tag table. connect then picks
 * a tracker by address and moves the nests again, and motion needs initialize, which sets the
 * initialized and motor flags that move, search and measureLevel check. move and search choose the
 * target whose nest lies at or near the pointing direction, and the inner
 * TrkSimInterfaceImplementer lets a started SimulatorAPI application replace the lists and move
 * nests through the same fields. Long operations sleep in executionDelay, which records the
 * sleeping thread so that abort and the stop methods can interrupt it and wait for its notifyAll.
 */
package smx.tracker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import smx.tracker.AppsKeystoneSim.SimulatorAPI.MaterialTemp;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.Nest;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.Noise;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.Target;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.TrackerSimInterface;
import smx.tracker.AppsKeystoneSim.SimulatorAPI.Trackers;

/**
 * All state sits in instance fields declared at the end of the class, and the public interface
 * methods and the inner TrkSimInterfaceImplementer both read and write them. The object's monitor
 * is used for workingThread, the point queue al and the one-time data table; the pointing fields
 * are plain fields shared by every caller.
 */
public class TrackerVectorSim implements TrackerInterface
{

    //Constructor
    public TrackerVectorSim()
    {
	// A relative path, so FileReader looks the settings file up in the process's working
	// directory; if it cannot be opened, loadData falls back to a single default tracker.
	fileName = "temp.dat";
	simInterface = new TrkSimInterfaceImplementer();
	// The lists and model objects are created before loadData, because loadData writes
	// materialTemp, noise and coordinate in place and its IOException path adds the default
	// tracker and nest to these very lists.
	trackerList = new LinkedList();
	nestList = new LinkedList();
	targetList = new LinkedList();
	materialTemp = new MaterialTemp();
	noise = new Noise();
	tracker = new Trackers();
	target = new Target();
	// If a record runs short of words, the lists made above stay in place empty. Any settings
	// lines already read before that point are still applied.
	loadData(fileName);             //loads trackers, nests, targets and settings
	// The file's nest positions are absolute; connect relocates them for the tracker it connects
	// to. Until then they are relative to the new Trackers made above.
	absNestList = nestList;
	// relocateNestList builds a new nestList out of clones, so absNestList keeps the list with the
	// file's absolute positions and connect can relocate from it again for whichever tracker it
	// picks.
	relocateNestList(nestList);
	// The table filled here fixes the set of tags, because writeOneTimeData only overwrites keys
	// that already exist and readOneTimeData throws for any other name.
	initDatabase();
    }

    //interface specific methods
    //Connection and Shutdown Methods

    public void connect(String ipa, String un, String pw) throws TrackerException
    {
	//throws AlreadyConnectedException, ConnectFailedException
	//already connected so exception
	if (isConnected)
	    throw new AlreadyConnectedException();
	//connects
	int trIndexFound = 0;

	// Every tracker is compared and the loop does not stop at a match, so with duplicate addresses
	// the last matching entry wins; trIndexFound only records that some match was seen. A null ipa
	// throws NullPointerException at the equals call.
	for (int i = 0; i < trackerList.size(); i++) {
	    if (ipa.equals(((Trackers)trackerList.get(i)).getIPAddress())) {
		trIndexFound = 1;
		trackerIndex = i;
	    }
	}
	// With no match, trackerIndex, tracker and the nest positions keep their old values, and
	// ConnectFailedException carries the localized "IpAddress_Not_Found" message.
	if (trIndexFound != 0) {
	    this.ipAddress = ipa;
	    this.userName = un;
	    this.userPassword = pw;
	    // The tracker is the list entry itself; the nests are relocated for it.
	    tracker = (Trackers)trackerList.get(trackerIndex);
	    // Relocating from absNestList rather than nestList starts again from the absolute
	    // positions, so a second connect does not stack one tracker's transform on top of
	    // another's.
	    relocateNestList(absNestList);
	    // The pointing starts from zero with no target, but isInitialized and isMotorOn are left
	    // as they were, so a simulator initialized before connect stays initialized.
	    target = new Target();
	    azimuth = 0;
	    zenith = 0;
	    ADMDistance = 0;
	    baseDistance = 0;
	    distanceDelta = 0;
	    // setAppInfo rebuilds the table of known applications with none running; findAppInfo,
	    // startApplication and the listing methods all read this table.
	    setAppInfo();
	    isConnected = true;
	} else {
	    throw new ConnectFailedException(Tracker.res.getString("IpAddress_Not_Found"));
	}
    }

    /**
     * Throws NotConnectedException when not connected; otherwise resets the pointing state and
     * then releases the application table.
     */
    public void disconnect()
      throws TrackerException
    //throws NotConnectedException
    {
	//not connected so throw exception
	if (!isConnected) {
	    throw new NotConnectedException();
	}
	//disconnects
	tracker = new Trackers();
	target = new Target();
	azimuth = 0;
	zenith = 0;
	ADMDistance = 0;
	baseDistance = 0;
	distanceDelta = 0;
	targetPresent = false;
	targetValid = false;
	// The pointing state is already reset when clearAppInfo runs, so if an application is still
	// running its InterfaceBusyException leaves the state cleared but isConnected still true and
	// the application table intact.
	clearAppInfo();
	isConnected = false;
    }
    //Other Methods

    public void trackerCommand(String cmd, int timeout)
      throws TrackerException
    {
    }

  public void initialize() throws TrackerException
  {
    initialize(true);
  }

  /**
   * Does not check the connection, so the simulator can be initialized before connect.
   * readyToInitialize in this class returns true for either flag value, so each call sleeps and
   * then succeeds.
   */
  public void initialize(boolean waitUntilSmartWarmupComplete) throws TrackerException
  {
    //Simulated delay
    if (readyToInitialize(waitUntilSmartWarmupComplete))
    {
      // executionDelay takes milliseconds, so this simulates a 30 second initialization; abort can
      // cut the sleep short, after which the flags below are still set.
      executionDelay(30000);
      azimuth = 0;
      zenith = 0;
      ADMDistance = 0;
      baseDistance = 0;
      distanceDelta = 0;
      targetPresent = false;
      targetValid = false;
      // These are the two flags that move, search, toggleSightOrientation and measureLevel
      // require; changeMotorState can later clear isMotorOn alone.
      isInitialized = true;
      isMotorOn = true;
    }
    else
    {
      throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
    }
  }

  public void initializeSmart() throws TrackerException
  {
    initializeSmart(true);
  }

  /**
   * Runs the same steps as initialize, with the same 30 second delay; the simulator makes no
   * difference between the two.
   */
  public void initializeSmart(boolean waitUntilSmartWarmupComplete) throws TrackerException
  {
    //Simulated delay
    if (readyToInitialize(waitUntilSmartWarmupComplete))
    {
      executionDelay(30000);
      azimuth = 0;
      zenith = 0;
      ADMDistance = 0;
      baseDistance = 0;
      distanceDelta = 0;
      targetPresent = false;
      targetValid = false;
      isInitialized = true;
      isMotorOn = true;
    }
    else
    {
      throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
    }
  }

    /**
     * Points the simulated tracker, then decides whether a target sits at the new direction and,
     * if so, snaps the pointing onto that target's nest. The fourth argument selects between a
     * relative and an absolute move.
     */
    public void move(double azi, double zen, double d, boolean wait)
      throws TrackerException
    {
	//not initialized or motors off so exception
	if (!isInitialized || !isMotorOn) {
	    // Both flags must be set; initialize sets both and changeMotorState(false) clears the
	    // motor flag.
	    throw new MotorStateException(Tracker.res.getString("Tracker_Is_Not_Initialized"));
	}
	//moves
	executionDelay(2000);

	int TorBS = 0;

	//relative or absolute move
	if (wait) {
	    // With wait true the move is relative: the angles are added to the current ones and d is
	    // added to workingDistance, the distance left by the last move or by
	    // readBkndMeasurePointData.
	    azimuth += azi;
	    zenith += zen;
	    // Only the relative branch offsets the distance; in the absolute branch d is used as
	    // given.
	    d += workingDistance;
	} else {
	    azimuth = azi;
	    zenith = zen;
	}
	// Every distance field is set to the same d and distanceDelta to zero, so until a target is
	// found the reported distance equals the commanded one.
	distanceDelta = 0;
	baseDistance = d;
	ADMDistance = d;
	workingDistance = d;
        // The previous target is dropped before the lookup, so a move away from a nest always
        // loses it even if no new target is found.
        targetPresent = false;
	targetValid = false;
	target = new Target();

	//checks for backsight and if it is backsight it changes it
	if ((zenith >= -Math.PI) && (zenith <= 0)) {
	    // A zenith in [-π, 0] is treated as a backsight pointing and folded into the front form:
	    // azimuth gains π and zenith changes sign, each reduced by IEEEremainder into [-π, π].
	    // Example: azimuth 0.5 and zenith -1.0 become 0.5 + π ≈ 3.64, reduced by 2π to about
	    // -2.64, and zenith 1.0. A zenith of exactly 0 also takes this branch.
	    azimuth += Math.PI;
	    azimuth = Math.IEEEremainder(azimuth, 2 * Math.PI);
	    zenith = -zenith;
	    zenith = Math.IEEEremainder(zenith, 2 * Math.PI);
	    isBacksight = true;
	} else {
	    isBacksight = false;
	}

	// The lookup uses the folded angles, which is the form the relocated nest positions are
	// compared in.
	target = findCurrentTarget(azimuth, zenith);

	// findCurrentTarget returns new Target() when nothing is found, and the class tests for that
	// case by an empty target name.
	if (!target.getTargetName().equals("")) {
	    // Replaces the commanded angles and distance with those of the nest that holds the target,
	    // so a move that lands within reach ends exactly on the nest.
	    setCurrentTargetPosition(d);
	    targetPresent = true;
	    targetValid = true;
	} else {
	    targetPresent = false;
	    targetValid = false;
	}
    }

    //this method assumes that the target has been checked to not be a null target
    private void setCurrentTargetPosition(double d)
    {
	// Every nest whose classmate name equals the target's name is applied in turn, so with
	// duplicates the last one in nestList wins.
	for (int j = 0; j < nestList.size(); j++) {
	    Nest temp = (Nest)nestList.get(j);
	    if (temp.getClassmateName().equals(target.getTargetName())) {
		azimuth = temp.getPosition()[0];
		zenith = temp.getPosition()[1];
		ADMDistance = temp.getPosition()[2];
		distanceDelta = 0;
		// Every assignment to useADM in this class sets ADM_ONLY, so baseDistance follows the nest
		// distance here as well.
		if (useADM == ADM_ONLY)
		    baseDistance = temp.getPosition()[2];
	    }
	}
    }

    /**
     * Returns the target held by a nest within reach of the given angles, or new Target() when
     * there is none or the chosen one is marked "Blocked".
     */
    private Target findCurrentTarget(double azi, double zen)
    {
	double currentx = 0, currenty = 0, nestx = 0, nesty = 0, oldd = 0;
	int newTarget = 1;
	boolean onTarget = false;
	Target quasiTarget = new Target();
	
	for(int j = 0; j < nestList.size(); j++){
	    Nest nestTest = (Nest)nestList.get(j);

	    currentx = azi;
	    currenty = zen;
	    nestx = nestTest.getPosition()[0];
	    nesty = nestTest.getPosition()[1];
	    double currentd = nestTest.getPosition()[2];

	    // The offset is a plain Euclidean distance in (azimuth, zenith), scaled by the nest's
	    // distance to give an arc-length estimate of the miss at that range. Example: both angles
	    // off by 0.001 give √2·0.001 ≈ 0.00141, which at distance 1.0 passes the 0.002 test but at
	    // distance 2.0 becomes 0.00283 and fails.
	    double offsetDistance = Math.sqrt( Math.pow((currentx - nestx),2) + Math.pow((currenty - nesty),2));
	    offsetDistance = offsetDistance*currentd;

	    if (offsetDistance <= 0.002) {
		// A nest with no classmate holds nothing, so it leaves onTarget as it was and the scan
		// moves on.
		if (nestTest.getClassmateName().equals("")) {
		    if(onTarget == false){
			onTarget = false;
		    } 
		} else {
		    // A target is linked to a nest when the target's getClassmate() equals the nest's
		    // name, the reverse direction of the nest naming its classmate.
		    for (int i = 0; i < targetList.size(); i++) {
			Target quasiTargetNew = (Target)targetList.get(i);
			if (quasiTargetNew.getClassmate().equals(nestTest.getNestName())) {
			    // The first linked target found records its nest distance in oldd; a later one
			    // replaces it only if its nest is strictly nearer, and a tie or farther one breaks
			    // out of the target loop for that nest. So the nearest nest in reach wins, earlier
			    // nests win ties, and within one nest the first linked target in targetList is
			    // kept. Example: nests in reach at 2.0 and then 1.5 yield the 1.5 nest's target.
			    if (newTarget == 1) {
				newTarget = 0;
				oldd = currentd;
			    } else {
				if (currentd < oldd) {
				    oldd = currentd;
				} else {
				    break;
				}
			    }
			    quasiTarget = quasiTargetNew;
			    onTarget = true;
			}
		    }
		}
	    }
	}

	if(onTarget == true){
	    // Only the chosen target's status is checked, so a "Blocked" winner yields no target even
	    // when another nest in reach holds an unblocked one.
	    if(quasiTarget.getTargetStatus().equals("Blocked")){
		return new Target();
	    } else {
		return quasiTarget;
	    }
	} else {
	    return new Target();
	}
    }

    /**
     * Converts the cartesian point to {azimuth, zenith, distance} and delegates to the angle form.
     * cartToSphere returns null for the origin, so x = y = z = 0 makes the array access below
     * throw NullPointerException.
     */
    public void move(double x, double y, double z, boolean isBS, boolean wait)
      throws TrackerException
    {
	// The returned azimuth lies in [-π, π] and zenith in [0, π]; with wait true these angles are
	// added to the current ones, since the angle form treats wait as a relative move.
	double[] back = cartToSphere(x, y, z);
	if (isBS) {
	    isBacksight = isBS;

	}
	move(back[0], back[1], back[2], wait);
    }

    /**
     * Both branches are absolute moves to distance 0.14. The backsight pose has zenith -3π/4,
     * which move folds back to azimuth 0 (π + π reduced by 2π) and zenith 3π/4 with isBacksight
     * set, the same angles as the front pose and as TMR_LOCATION.
     */
    public void home(boolean backsight)
      throws TrackerException
    {
	if (backsight) {
	    move(Math.PI, -3 * Math.PI / 4, 0.14, false);
	} else {
	    move(0, 3 * Math.PI / 4, 0.14, false);
	}
    }

    /**
     * After the 2 second delay only the flag flips and the angles stay put; the flag takes effect
     * when readBkndMeasurePointData converts its readings to backsight form.
     */
    public void toggleSightOrientation()
      throws TrackerException
    {
	//not initialized or motors off so exception
	if (!isInitialized || !isMotorOn) {
	    throw new MotorStateException(Tracker.res.getString("Tracker_Is_Not_Initialized"));
	}
	//moves
	executionDelay(2000);

	//sets
	isBacksight = !isBacksight;
    }

    public boolean backsightOrientation()
      throws TrackerException
    {
	return isBacksight;
    }

    public void search(double w, double h, int n)
      throws TrackerException
    {
	search(w, h);
    }

    /**
     * Searches a field dia wide at the current workingDistance.
     */
    public void search(double dia, int n)
      throws TrackerException
    {
	search(dia, workingDistance);
    }

    /**
     * Looks for the nest nearest the current pointing inside a square angular window of half-width
     * atan(w / h) around azimuth and zenith, where h is the search distance. When a target is
     * already present nothing changes and no exception is thrown.
     */
    public void search(double w, double h)
      throws TrackerException
    {
	//throws MotorStateException, NoTargetException
	//not initialized or motors off so exception
	if (!isInitialized || !isMotorOn) {
	    throw new MotorStateException(Tracker.res.getString("Tracker_Is_Not_Initialized"));
	}
	//moves
	if (targetPresent) {

	} else {
	    // The distances are set to h before the scan, so a failed search leaves them at h.
	    baseDistance = h;
	    distanceDelta = 0;
	    ADMDistance = h;
	    
	    double pickX = 0, pickY = 0, pickD = 0, pickDIST = 0;
	    double newDist = 0, oldDist = 0;
	    int newTarget = 1;
	    boolean onTarget = false;
	    Target quasiTarget = new Target();
	    //search
	    double nestx, nesty;
	    // Example: w 0.1 and h 1.0 give atan(0.1) ≈ 0.0997 rad on each side. h of 0 with positive
	    // w makes w / h infinite and the half-width π/2; w and h both 0 give NaN, no comparison
	    // passes and the search fails.
	    double maxX = azimuth + Math.atan(w / h);
	    double minX = azimuth - Math.atan(w / h);
	    double maxY = zenith + Math.atan(w / h);
	    double minY = zenith - Math.atan(w / h);
	    for (int j = 0; j < nestList.size(); j++) {
		Nest nestTest = new Nest();
		nestTest = (Nest)nestList.get(j);
		
		// Nests without a classmate are passed over before their position is even read.
		if (nestTest.getClassmateName().equals("")) {
		} else {
		    nestx = nestTest.getPosition()[0];
		    nesty = nestTest.getPosition()[1];
		    double nestd = nestTest.getPosition()[2];
		    if ((nestx <= maxX) && (nestx >= minX) && (nesty <= maxY) && (nesty >= minY)) {
			// Unlike findCurrentTarget this offset is not scaled by distance, so the nest nearest
			// in angle wins whatever its range.
			double offsetDistance = Math.sqrt(Math.pow((nestx - azimuth), 2) + Math.pow((nesty - zenith), 2));
			if (newTarget == 1) {
			    newTarget = 0;
			    pickX = nestx;
			    pickY = nesty;
			    pickD = nestd;
			    pickDIST = offsetDistance;
			    // The target loop does not break, so when several targets link to the chosen nest
			    // the last one in targetList is kept.
			    for (int i = 0; i < targetList.size(); i++) {
				Target quasiTargetNew = (Target)targetList.get(i);
				if (quasiTargetNew.getClassmate().equals(nestTest.getNestName())) {
				    quasiTarget = quasiTargetNew;
				}
			    }
			} else {
			    newDist = offsetDistance;
			    oldDist = pickDIST;
			    // Only a strictly smaller offset replaces the pick, so on a tie the nest earlier
			    // in nestList stays.
			    if (newDist < oldDist) {
				pickX = nestx;
				pickY = nesty;
				pickD = nestd;
				pickDIST = newDist;
				for (int i = 0; i < targetList.size(); i++) {
				    Target quasiTargetNew = (Target)targetList.get(i);
				    if (quasiTargetNew.getClassmate().equals(nestTest.getNestName())) {
					quasiTarget = quasiTargetNew;
				    }
				}
			    }
			}
			onTarget = true;
		    }
		}
	    }
	    // The pointing snaps to the picked nest, as setCurrentTargetPosition does after a move.
	    if (onTarget == true) {
		azimuth = pickX;
		zenith = pickY;
		if (useADM == ADM_ONLY) {
		    ADMDistance = pickD;
		    baseDistance = pickD;
		}
		target = quasiTarget;
		targetPresent = true;
		targetValid = true;
	    } else {
		// The state is cleared before throwing, so a caller catching NoTargetException sees no
		// target and the distance h.
		targetPresent = false;
		targetValid = false;
		target = new Target();
		throw new NoTargetException(Tracker.res.getString("Target_Is_Not_Found"));

	    }
	}

    }

    public void search(double dia)
      throws TrackerException
    {
	search(dia, workingDistance);
    }

    /**
     * Needs initialization but not a connection; turning the motors off blocks move and search
     * until they are turned on again.
     */
    public void changeMotorState(boolean on)
      throws TrackerException
    {
	//throws MotorStateException
	//not initialized so exception
	if (!isInitialized) {
	    throw new MotorStateException(Tracker.res.getString("Tracker_Is_Not_Initialized"));
	}
	//turns on and off
	isMotorOn = on;
    }

    /**
     * isTrackingOn is only reported back by trackingOn; no motion or measurement in this class
     * reads it.
     */
    public void changeTrackingState(boolean en)
      throws TrackerException
    {
	isTrackingOn = en;
    }

    /**
     * ADMOnly is the only accepted mode, and any other leaves the current mode in place.
     * distanceMode starts null, so distanceMeasureMode returns null until a call here succeeds.
     */
    public void changeDistanceMeasureMode(DistanceMode mode)
      throws TrackerException
    {
	if (mode instanceof ADMOnly) {
	    useADM = ADM_ONLY;
	    targetValid = true;
	    distanceMode = mode;
	} else {
	    throw new UnsupportedFeatureException(Tracker.res.getString("Mode_Not_Supported"));
	}
    }

  /**
   * Any other TargetType throws UnsupportedFeatureException and leaves targetType, which starts as
   * SMRTargetType(0.0381), unchanged.
   */
  public void changeTargetType(TargetType type)
      throws TrackerException
    {
	if ((type instanceof SMRTargetType) || (type instanceof MirrorTargetType)) {
	    targetType = type;
	} else {
	    throw new UnsupportedFeatureException(Tracker.res.getString("Mode_Not_Supported"));
	}
    }

    public TargetType targetType()
    {
	return targetType;
    }

    public DistanceMode distanceMeasureMode()
    {
	return distanceMode;
    }
    //these next three just return null

    public Alarm[] alarmHistory()
    {
	return null;
    }

    public Status[] statusHistory()
    {
	return null;
    }

    public Diagnostic[] diagnosticHistory()
    {
	return null;
    }

    /**
     * Interrupts the thread sleeping in executionDelay and waits on this monitor until that
     * method's finally block calls notifyAll. wait() releases the monitor, which executionDelay
     * needs before it can notify; when no operation is sleeping the call returns at once.
     */
    public synchronized void abort()
    {
	if (null != workingThread) {
	    workingThread.interrupt();
	    try {
		wait();
	    } catch (InterruptedException e) {
		// Caller was interrupted while waiting for abort to
		// complete.
	    }
	}
    }

    /**
     * A fixed figure; the read methods pace themselves by their continue triggers, not by this
     * rate.
     */
    public int sampleRate()
      throws TrackerException
    {
	return TRACKER_SAMPLES_PER_SECOND;
    }

    /**
     * Only stores the tag list through startBkndMeasure; the values are read later, one snapshot
     * per readMeasureData call.
     */
    public void startMeasure(MeasureCfg conf, DataTag[] list)
      throws TrackerException
    {
	startBkndMeasure(conf, list);
    }

    public MeasureData[] readMeasureData(int nv)
      throws TrackerException
    {
	return readBkndMeasureData(nv);
    }

    public synchronized void stopMeasure()
      throws TrackerException
    {
    }

    public void startMeasurePoint(MeasureCfg conf)
      throws TrackerException
    {
	startBkndMeasurePoint(conf);
    }

    public MeasurePointData[] readMeasurePointData(int nv)
      throws TrackerException
    {
	MeasurePointData[] mpd = new MeasurePointData[nv];
	// The result comes from readBkndMeasurePointData, which may sleep per reading or block for
	// queued points depending on the trigger.
	return readBkndMeasurePointData(nv);
    }

    /**
     * Interrupts any sleeping operation the way abort does, then discards points queued by
     * sendPoints, so a later DistanceTrigger read does not return points from the stopped run.
     */
    public synchronized void stopMeasurePoint()
      throws TrackerException
    {
	if (null != workingThread) {
	    workingThread.interrupt();
	    try {
		wait();
	    } catch (InterruptedException e) {
		// Caller was interrupted while waiting for abort to
		// complete.
	    }
	}
	//clear al if stop is done
	if (al.size() != 0) {
	    al.clear();
	}
    }

    public synchronized void startBkndMeasure(MeasureCfg conf, DataTag dtl[])
      throws TrackerException
    {
	// readBkndMeasureData reads these tags from the table on every call, so a later
	// writeOneTimeData shows up in the next read.
	tagList = dtl;
    }

    /**
     * Reads the tags once, sleeps 2 seconds and fills all nv entries with that same snapshot and a
     * timestamp in seconds. nv of 0 gives an empty array, and a negative nv throws
     * NegativeArraySizeException before anything is read.
     */
    public MeasureData[] readBkndMeasureData(int nv)
      throws TrackerException
    {
	MeasureData[] md = new MeasureData[nv];
	// Throws NoDataAvailableException when startBkndMeasure has not supplied a tag list or a tag
	// is not in the table.
	Object[] obj = readOneTimeData(tagList);
	executionDelay(2000);
	for (int i = 0; i < nv; i++) {
	    md[i] = new MeasureData(System.currentTimeMillis() / 1000.0, obj, null);
	}
	return md;
    }

    public void stopBkndMeasure()
      throws TrackerException
    {
    }

    /**
     * Checks and stores the continue trigger and filter that readBkndMeasurePointData and
     * setSimPosition use.
     */
    public synchronized void startBkndMeasurePoint(MeasureCfg conf)
      throws TrackerException
    {
	ContinueTrigger trigger;
	Filter filter;
	trigger = conf.getContinueTrigger();
	filter = conf.getFilter();
	sampleNum = conf.getSamplesPerObservation();

	// sampleNum and the trigger are stored before the filter is checked, so an unsupported filter
	// throws after conTrigger has already changed.
	if ((trigger instanceof IntervalTrigger) || (trigger instanceof DistanceTrigger) || (trigger instanceof NullContinueTrigger) || (trigger instanceof ExternalContinueTrigger)) {
	    conTrigger = trigger;
	} else {
	    throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Continue_Trigger"));
	}


	if ((filter instanceof AverageFilter) || (filter instanceof NullFilter) || (filter instanceof StdDevFilter) || (filter instanceof AdaptiveFilter)) {
	    filterType = filter;
	} else {
	    throw new UnsupportedFeatureException(Tracker.res.getString("Filter_Is_Not_Supported"));
	}
    }

    /**
     * Produces nv readings of the current pointing. One noisy position is computed first and
     * reused for every entry; the trigger decides the pacing, except DistanceTrigger, whose
     * entries come from the point queue instead.
     */
    public MeasurePointData[] readBkndMeasurePointData(int nv)
      throws TrackerException
    {
	double x = 0.0, y = 0.0, d = 0.0, r1, r2;
	double[] noisePos = new double[3];
		  
	Random r = new Random();
	// workingDistance is refreshed here from the distance fields, so relative moves and searches
	// that start from it see the last distance measured.
	if (useADM == ADM_ONLY) {
	    workingDistance = ADMDistance;
	} else {
	    workingDistance = baseDistance + distanceDelta;
	}

	double angx, angy, dis;
	angx = azimuth;
	angy = zenith;
	dis = workingDistance;
	
	//set target noise information here
	int targetStatus;
	// noise.getNoise()[0] is used as the half-width of a uniform error on each angle and [1] on
	// the distance; (2r - 1) maps r in [0, 1) to [-1, 1). Example: noise[0] 0.001 and r1 0.75 add
	// 0.0005 to the azimuth.
	if (targetPresent) {
	    //angle noise
	    r1 = r.nextDouble(); // 0 <= r1 < 1
	    angx += noise.getNoise()[0] * (2 * r1 - 1);
	    r2 = r.nextDouble();
	    angy += noise.getNoise()[0] * (2 * r2 - 1);
	    //Distance noise
	    r1 = r.nextDouble();
	    dis += noise.getNoise()[1] * (2 * r1 - 1);
	    //position noise, applied in cartesian coordinates
	    double[] cartPos = sphereToCart(angx, angy, dis);
	    r1 = r.nextDouble();
	    // The third noise value is applied separately to each cartesian axis, so the point is
	    // converted to cartesian form and back around this step.
	    cartPos[0] += noise.getNoise()[2] * (2 * r1 - 1);
	    r2 = r.nextDouble();
	    cartPos[1] += noise.getNoise()[2] * (2 * r2 - 1);
	    r2 = r.nextDouble();
	    cartPos[2] += noise.getNoise()[2] * (2 * r2 - 1);
	    double[] sphPos = cartToSphere(cartPos[0], cartPos[1], cartPos[2]);
	    x = sphPos[0];
	    y = sphPos[1];
	    d = sphPos[2];
	    // When the sight is flipped the reading is reported in backsight form: azimuth shifted by
	    // π and zenith negated, both reduced into [-π, π], the opposite of the fold in move.
	    if (isBacksight) {
		x = Math.IEEEremainder(x + Math.PI, 2 * Math.PI);
		y = Math.IEEEremainder(-y, 2 * Math.PI);
	    }
	} else {
	    // Without a target every reading carries zero coordinates, with status 2 below.
	    x = 0;
	    y = 0;
	    d = 0;
	}
	
	// Status codes: 0 present and valid, 1 present but not valid, 2 not present; targetValid
	// without targetPresent also gives 2.
	if (targetPresent && targetValid) {
	    targetStatus = 0;
	} else if (targetPresent && !targetValid) {
	    targetStatus = 1;
	} else { //must be not present
	    targetStatus = 2;
	}
		  
	MeasurePointData[] mpd = new MeasurePointData[nv];

	if (conTrigger instanceof NullContinueTrigger) {
	    for (int i = 0; i < nv; i++) {
		// sampleNum / 4 is integer division used as milliseconds: 1000 samples per observation
		// give 250 ms per reading, and fewer than 4 give no delay.
		executionDelay(sampleNum / 4);
		mpd[i] = new MeasurePointData(System.currentTimeMillis() / 1000.0, x, y, d, targetStatus, null);

	    }

	} else if (conTrigger instanceof IntervalTrigger) {
	    // getObservationRate is treated as seconds between readings; 0.5 becomes a 500 ms sleep
	    // before each entry, with the product truncated to whole milliseconds.
	    double sleepTime = ((IntervalTrigger)conTrigger).getObservationRate();
	    for (int i = 0; i < nv; i++) {
		executionDelay((int)(sleepTime * 1000));
		mpd[i] = new MeasurePointData(System.currentTimeMillis() / 1000.0, x, y, d, targetStatus, null);

	    }

	} else if (conTrigger instanceof DistanceTrigger) {
	    double[] points = new double[3];
	    for (int i = 0; i < nv; i++) {
		// Each entry blocks in receivePoints until setSimPosition, through sendPoints, has queued
		// a point; these points carry no noise and only the status computed above.
		points = receivePoints();
		mpd[i] = new MeasurePointData(System.currentTimeMillis() / 1000.0, points[0], points[1], points[2], targetStatus, null);
	    }

	}
	return mpd;
    }

    /**
     * The same interrupt-and-wait as abort; unlike stopMeasurePoint it keeps any points still
     * queued.
     */
    public synchronized void stopBkndMeasurePoint()
      throws TrackerException
    {
	if (null != workingThread) {
	    workingThread.interrupt();
	    try {
		wait();
	    } catch (InterruptedException e) {
		// Caller was interrupted while waiting for abort to
		// complete.
	    }
	}
    }

  public synchronized void startAsync() throws TrackerException
    {
    }

    public synchronized void stopAsync()
      throws TrackerException
    {
    }

    /**
     * No asynchronous messages are ever produced, so every read reports that none is available.
     */
    public AsyncMsg readAsyncMsg()
      throws TrackerException
    {
	throw new NoDataAvailableException();
    }

    /**
     * A null tag array throws NoDataAvailableException; value must have at least as many entries
     * as dtl.
     */
    public synchronized void writeOneTimeData(DataTag dtl[], Object[] value)
      throws TrackerException
    {

	if (null == dtl) {
	    throw new NoDataAvailableException();
	}
	int length = dtl.length;
	// Tags are written one at a time, so an unknown tag part way through throws after the earlier
	// ones have already been stored.
	for (int i = 0; i < length; i++) {
	    String tag = dtl[i].getName();
	    if (!database.containsKey(tag)) {
		throw new NoDataAvailableException();
	    }
	    database.put(tag, value[i]);
	}
    }

  /**
   * All or nothing: an unknown tag throws before any value is returned.
   */
  public synchronized Object[] readOneTimeData(DataTag[] tagList)
    throws TrackerException
  {
		      
    if (null == tagList)
	{
	    throw new NoDataAvailableException();
	}
	int length = tagList.length;
	Object[] data = new Object[length];
	for (int i = 0; i < length; i++)
	{
	    String tag = tagList[i].getName();
	      
	    if (!database.containsKey(tag))
	    {
		throw new NoDataAvailableException();
	    }
	    // The stored objects are returned as they are, mostly Double with a few Long entries from
	    // initDatabase.
	    data[i] = database.get(tag);
	}
	return data;
    }

    public boolean connected()
      throws TrackerException
    {
	return isConnected;
    }

    public boolean targetPresent()
      throws TrackerException
    {
	return targetPresent;
    }

    public boolean targetLocationValid()
      throws TrackerException
    {
	return targetValid;
    }

    public boolean motorsOn()
      throws TrackerException
    {
	return isMotorOn;
    }


    public boolean initialized()
    throws TrackerException
    {
    return initialized(true);
    }

  public boolean initialized(boolean waitUntilSmartWarmupComplete)
    throws TrackerException
  {
    return isInitialized;
  }

    public boolean trackingOn()
      throws TrackerException
    {
	return isTrackingOn;
    }

    public boolean admCapable()
      throws TrackerException
    {
	return true;
    }

    public boolean admOnlyCapable()
    {
	return true;
    }

    public boolean interferometerCapable()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean levelCapable()
      throws TrackerException
    {
	return true;
    }

  /**
   * After a 30 second delay, reports the current tracker's rotations about x and y as the level
   * reading, accepted only within ±π/90 each; the third reported value is always 0.0. Example:
   * rotations 0.01 and -0.02 pass, since π/90 ≈ 0.0349.
   */
  public LevelData measureLevel()
    throws TrackerException
 {
    //not initialized or motors off so exception
    if (!isInitialized || !isMotorOn) {
	throw new MotorStateException(Tracker.res.getString("Tracker_Is_Not_Initialized"));
    }
    executionDelay(30000);
    // grab data from tracker
    double x = tracker.getRotation()[0];
    // The rotation comes from the Trackers picked by connect, or the fresh one left by the
    // constructor or by disconnect.
    double y = tracker.getRotation()[1];
    double z = tracker.getRotation()[2]; //not returned
    //check data from tracker
    if ((x <= Math.PI / 90) && (x >= -Math.PI / 90) && (y <= Math.PI / 90) && (y >= -Math.PI / 90)) {
	// Values outside the range throw InternalDeviceFailureException rather than being clamped.
	return new LevelData(x, y, 0.0);
    }
    throw new InternalDeviceFailureException(Tracker.res.getString("Level_Fall_Out_Of_Range"));
}

    public MaterialTemperatureData measureMaterialTemperature()
      throws TrackerException
    {
	// Only the status values 0 and 64 (2 to the 6th) let the temperature through; they come from
	// the MATERIAL_TEMP line or from setSimMaterialTempData.
	if ((0 != materialTemp.getStatus()) && (Math.pow(2, 6) != materialTemp.getStatus())) {
	    throw new InternalDeviceFailureException(Tracker.res.getString("Sensor_Error"));
	}
	double temp = materialTemp.getTemperature();

	return new MaterialTemperatureData(temp, 1);
    }

    /**
     * Requires a connection and a known name, and refuses to start a second instance of an
     * application that is running. The class is loaded by name through reflection and built with a
     * public constructor taking the startup string, lock owner and frame.
     */
    public TrackerApp startApplication(String appName, String startupStr, Tracker lockOwner, JFrame client)
      throws TrackerException
    {
	//not connected so exception
	if (!isConnected)
	    throw new NotConnectedException();

	//start app
	AppRec ar = findAppInfo(appName);
	// A record holding an instance counts as running until stopApplication clears it.
	if (ar.isSet()) {
            throw new ApplicationFailedException(Tracker.res.getString("Application_Already_Running"));
	}
	try {
	    TrackerApp trackerApp;
	    // Only the SimulatorAPI entry gets a fourth constructor argument, a new
	    // TrkSimInterfaceImplementer, through which that application drives this simulator's
	    // fields.
	    if (ar.appName.equals("SimulatorAPI")) {
		// argument types needed by constructor
		Class types[] = { String.class, Tracker.class, JFrame.class, TrackerSimInterface.class };
		// Grab constructor
		Constructor cons = Class.forName(ar.fullyQualifiedName).getConstructor(types);
		// Instantiate trackerApps
		Object[] arguments = { startupStr, lockOwner, client, new TrkSimInterfaceImplementer() };
		trackerApp = (TrackerApp)(cons.newInstance(arguments));
	    } else {
		// argument types needed by constructor
		Class types[] = { String.class, Tracker.class, JFrame.class };
		// Grab constructor
		Constructor cons = Class.forName(ar.fullyQualifiedName).getConstructor(types);
		// Instantiate trackerApps
		Object[] arguments = { startupStr, lockOwner, client };
		// note that this instance is of the parent Trackerapp class
		trackerApp = (TrackerApp)(cons.newInstance(arguments));
	    }
	    // Store new trackerApp and return
	    ar.set(trackerApp);
	    // The instance is stored before returning, so findAppInfo reports it as running and
	    // clearAppInfo refuses to disconnect until it is stopped.
	    return trackerApp;
	} catch (ClassNotFoundException e) {
            // Each reflection failure maps to ApplicationFailedException with its own message key;
            // only that key tells the causes apart.
            throw new ApplicationFailedException(Tracker.res.getString("Class_Not_Found"));
	} catch (IllegalAccessException e) {
            throw new ApplicationFailedException(Tracker.res.getString("Illegal_Access"));      
	} catch (InstantiationException e) {
            throw new ApplicationFailedException(Tracker.res.getString("Instantiation_Failed"));    
	} catch (NoSuchMethodException e) {
            throw new ApplicationFailedException(Tracker.res.getString("Could_No_Get_Constructor"));
	} catch (InvocationTargetException e) {
            throw new ApplicationFailedException(Tracker.res.getString("Could_Not_Invoke_Application"));
	}
    }

    /**
     * The lookup and the call run under this object's monitor. An unknown name throws from
     * findAppInfo; a known application that is not running is left alone without error.
     */
    public void modifyApplication(String appName, String modStr)
      throws TrackerException
    {
	synchronized (this) {
	    AppRec ar = findAppInfo(appName);
	    if (ar.isSet()) {
		ar.app.modifyParameters(modStr);
	    }
	}
    }

    public TrackerApp stopApplication(String appName)
      throws TrackerException
    {
	return stopApplication(appName, true);
    }

  /**
   * Linear search by exact name; i equal to the table length after the loop means no match.
   */
  private AppRec findAppInfo(String appName)
    throws TrackerException
  {
    int i = 0;
    for (i = 0; i < appInfo.length; i++)
      if (appName.equals(appInfo[i].appName))
        break;
    // appInfo is null before the first connect and after disconnect, so a lookup then throws
    // NullPointerException at the loop.
    if (appInfo.length == i)
      throw new ApplicationFailedException(Tracker.res.getString("Unknown_Application_Name"));
    return appInfo[i];
  }

    /**
     * Pairs an application's short name with its fully qualified class name and holds the running
     * instance; a non-null app is what marks the application as started.
     */
    private class AppRec {
	String appName;
	String fullyQualifiedName;
	TrackerApp app;

	AppRec(String appName, String fullyQualifiedName) {
	    this.appName = appName;
	    this.fullyQualifiedName = fullyQualifiedName;
	    app = null;
	}

	void set(TrackerApp app) {
	    this.app = app; 
	}
	void clear() { app = null; }
	boolean isSet() { return (null != app); }
    }
    
    
    /**
     * stop is called before the record is cleared, so if stop throws, the record stays set and the
     * application still counts as running.
     */
    private void localStopApplication(AppRec ar) {
	ar.app.stop();
	ar.clear();
    }

    /**
     * Builds a new table of nine applications, none running; connect calls this each time.
     */
    private void setAppInfo()
     throws TrackerException
    {
	appInfo = new AppRec[9];
	// startApplication matches this name to hand the application the simulator interface.
	appInfo[0] = new AppRec("SimulatorAPI", "smx.tracker.AppsKeystoneSim.SimulatorAPI.SimulatorAPI");
	appInfo[1] = new AppRec("TrackerPad", "smx.tracker.apps4xxx.trackerpad.TrackerPad");
	appInfo[2] = new AppRec("CompIT", "smx.tracker.appskeystone.compit.CompIT");
	appInfo[3] = new AppRec("HealthChecks4xxx", "smx.tracker.apps4xxx.healthchecks.HealthChecks");
	appInfo[4] = new AppRec("MeasurePad", "smx.tracker.apps4xxx.measurepad.MeasurePad");
	appInfo[5] = new AppRec("Diagnostics4xxx", "smx.tracker.apps4xxx.diagnostics.Diagnostics");
	appInfo[6] = new AppRec("Closure", "smx.tracker.appskeystone.closure.Closure");
	appInfo[7] = new AppRec("HealthChecksKeystone", "smx.tracker.appskeystone.healthchecks.HealthChecks");
	appInfo[8] = new AppRec("DiagnosticsKeystone", "smx.tracker.appskeystone.diagnostics.Diagnostics");
    }

    /**
     * Refuses with InterfaceBusyException while any application runs, leaving the table in place;
     * otherwise drops it.
     */
    private void clearAppInfo()
      throws TrackerException
    {
	if (null == appInfo) 
	    return;
	for (int i = 0; i < appInfo.length; i++) {
	    if (appInfo[i].isSet()) {
                throw new InterfaceBusyException(Tracker.res.getString("Application_Running"));
	    }
	} 
	// With the table gone, startedApplications returns null.
	appInfo = null;
    }

    /**
     * Lists names in table order; the table exists only while connected, so a call when
     * disconnected throws NullPointerException.
     */
    public String[] availableApplications()
     throws TrackerException
    {
	String[] sa = new String[appInfo.length];
	for (int i = 0; i < appInfo.length; i++)
	    sa[i] = appInfo[i].appName;
	return sa;
    }

    public boolean standardPrivilege()
     throws TrackerException
    {
	//throws NotConnectedException
	if (!isConnected) throw new NotConnectedException();
	// accessLevel is never assigned in this class and keeps its default 0, so standardPrivilege
	// returns true and adminPrivilege and factoryPrivilege return false.
	return (accessLevel >= ACCESS_STANDARD);	
    }

    public boolean adminPrivilege()
     throws TrackerException
    {
	//throws NotConnectedException
	if (!isConnected) throw new NotConnectedException();
	return (accessLevel >= ACCESS_ADMIN);
    }

    public boolean factoryPrivilege()
     throws TrackerException
    {
	//throws NotConnectedException
	if (!isConnected) throw new NotConnectedException();
	return (accessLevel >= ACCESS_FACTORY);     
    }

    /**
     * Returns null rather than an empty array both when disconnected and when nothing is running.
     */
    public String[] startedApplications()
     throws TrackerException
    {
	if (null == appInfo) 
	    return null;    
	// Running applications are counted first so the result array has exactly that length, then
	// filled in table order.
	int count = 0;
	for (int i = 0; i < appInfo.length; i++) {
	    if (appInfo[i].isSet())
		count++;
	}
	if (0 == count)
	    return null;
	String[] sa = new String[count];
	int j = 0;
	for (int i = 0; i < appInfo.length; i++) {
	    if (appInfo[i].isSet()) {
		sa[j] = appInfo[i].appName;
		j++;
	    }
	}
	return sa;
    }

    public synchronized void writeFile(String tFile, String tName)
      throws TrackerException
    {
    }

    public synchronized void readFile(String tFile, String lFile)
      throws TrackerException
    {
    }

    public void changeAlarmCfg(int alarmNum, AlarmType alarmType)
      throws TrackerException
    {
    }

    public AlarmType alarmCfg(int alarmNum)
      throws TrackerException
    {
	return null;
    }

    public int numExternalTempSensors()
      throws TrackerException
    {
	return NUM_EXT_TEMP_SENSORS;
    }

    /**
     * Sensor numbers run from 1 to NUM_EXT_TEMP_SENSORS inclusive; 0 or 5 throws.
     */
    public ExtTempType externalTempType(int tempNum)
      throws TrackerException
    {
    if ((tempNum >= 1) && (tempNum <= NUM_EXT_TEMP_SENSORS))
    {
      return new MaterialExtTemp();
    }
    else
    {
    throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Sensor_Number"));
    }

    }

    public void changeExternalTempType(int sensor, ExtTempType type)
      throws TrackerException
    {
	throw new UnsupportedFeatureException();
    }
    
    public double measureExternalTempSensor(int num)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean externalTempTypeChangeable()
     throws TrackerException
    {
    return false;
  }


    // BEGIN SIM METHODS
    private class TrkSimInterfaceImplementer implements TrackerSimInterface
    {
	/**
	 * As a non-static inner class, each instance reads and writes the enclosing simulator's fields
	 * directly, so calls from the SimulatorAPI application change the state that move, search and
	 * the measure methods see.
	 */
	public TrkSimInterfaceImplementer()
	{	
	}

	/**
	 * Called when the simulator moves a nest. The nest is looked up by name in nestList and the
	 * position read is the one stored in that entry.
	 */
	public void setSimPosition(int nestIndex, Nest nest)
	{
	    double[] newCoords = new double[3];
	    double[] gimbal = new double[3];
	    Target tarTemp;
	    Nest tempNest1;
	    tempNest1 = new Nest();
	    // The pointing is captured before any change, so it serves as the start of the path that
	    // sendPoints queues below.
	    newCoords[0] = azimuth;
	    newCoords[1] = zenith;
	    newCoords[2] = workingDistance;

	    for (int j = 0; j < nestList.size(); j++) {
		tempNest1 = (Nest)nestList.get(j);
		if ((tempNest1.getNestName()).equals(nest.getNestName())) {
		    break;
		}
	    }
	    double[] nestPosition = tempNest1.getPosition();
	    // If the moved nest holds the current target, the tracker follows it: the angles and the
	    // distance move to the nest, as in setCurrentTargetPosition.
	    if (!target.getTargetName().equals("") && target.getTargetName().equals(nest.getClassmateName())) {
		azimuth = nestPosition[0];
		zenith = nestPosition[1];
		ADMDistance = baseDistance = nestPosition[2];
		distanceDelta = 0;
	    } else {
		// When the moved nest does not hold the current target, the current pointing is checked
		// again, for example when the nest has just arrived under the beam.
		tarTemp = findCurrentTarget(azimuth, zenith);
		if (!tarTemp.getTargetName().equals("")) {
		    targetValid = true;
		    target = tarTemp;
		    setCurrentTargetPosition(workingDistance);
		    targetPresent = true;
		    //difference between the target nest distance and the ADM distance
		    for(int jk = 0; jk < nestList.size(); jk++){
			Nest tempNest3 = (Nest)nestList.get(jk);
			if (tempNest3.getClassmateName().equals(target.getTargetName())) {
			    distanceDelta = tempNest3.getPosition()[2] - ADMDistance;
			}
		    }
		} else {
		    targetPresent = false;
		    targetValid = false;
		    target = new Target();
		}
	    }

	    // With a DistanceTrigger, the path from the old pointing to the nest is queued as points
	    // spaced getDistance apart for readBkndMeasurePointData; with other triggers, or none set
	    // yet, nothing is queued.
	    if (conTrigger instanceof DistanceTrigger) {
		double trustRegion = ((DistanceTrigger)conTrigger).getDistance();
		sendPoints(newCoords, nestPosition, trustRegion);
	    }
	}

	/**
	 * Changes the current tracker's pose in place; nestList is not relocated until the next
	 * connect or setSimNestList, so nest angles still reflect the old pose.
	 */
	public void setSimTrkPosition(double[] loc, double[] ang)
	{
	    tracker.setAbsPosition(loc,ang);
	}

	/**
	 * With no current target, looks again at the current pointing. With a target, the pointing
	 * moves onto its nest, unless that nest's name starts with TMR_.
	 */
	public void updateSimPosition()
	{
	    //update nest position when targetList changes
	    if (target.getTargetName().equals("")) {
		target = findCurrentTarget(azimuth, zenith);
		if (!target.getTargetName().equals("")) {
		    setCurrentTargetPosition(workingDistance);
		    targetPresent = true;
		    targetValid = true;
		} else {
		    targetPresent = false;
		    targetValid = false;
		}
	    }

	    Nest temp = new Nest();
	    if (target.getTargetName().equals("")) {

	    } else {
		for (int j = 0; j < nestList.size(); j++) {
		    temp = (Nest)nestList.get(j);
		    if (temp.getClassmateName().equals(target.getTargetName())) {
			break;
		    }
		}
		// TMR_ nests always sit at TMR_LOCATION relative to the tracker, so the pointing is left
		// where it is for them.
		if (temp.getNestName().startsWith("TMR_")) {
		} else {
		    double[] nestPosition = temp.getPosition();
		    azimuth = nestPosition[0];
		    zenith = nestPosition[1];
		    ADMDistance = baseDistance = nestPosition[2];
		    distanceDelta = 0;
		}
	    }   
	}

	/**
	 * A clone is stored rather than the caller's object, so the simulator works on a snapshot
	 * taken at this call.
	 */
	public void setSimMaterialTempData(MaterialTemp temp)
	{
	    materialTemp = (MaterialTemp)temp.clone();
	}

	public void setSimNoiseData(Noise nois)
	{
	    noise = (Noise)nois.clone();
	}

	/**
	 * Replaces all nests. Positions in nests must be absolute, in the form set by coordinate,
	 * because relocateNestList converts them into the tracker's frame.
	 */
	public void setSimNestList(LinkedList nests)
	{
	    // Each nest is cloned into a new list that becomes absNestList, the source that connect
	    // relocates from later.
	    nestList = new LinkedList();
	    Nest newNest;
	    newNest = new Nest();
	    Nest tempNest2;
	    tempNest2 = new Nest();
	    for (int i = 0; i < nests.size(); i++) {
		tempNest2 = (Nest)nests.get(i);
		newNest = (Nest)tempNest2.clone();
		nestList.add(i, newNest);
	    }
	    absNestList = nestList;
	    // relocateNestList writes the tracker-frame positions into further clones, so the absolute
	    // list kept above is what a later connect starts from.
	    relocateNestList(nestList);
	}

	/**
	 * Replaces every target with a clone; the current target keeps referring to its old object
	 * until a lookup picks one from the new list.
	 */
	public void setSimTargetList(LinkedList list)
	{
	    targetList = new LinkedList();
	    Target tlList = new Target();
	    Target temp = new Target();
	    for (int i = 0; i < list.size(); i++) {
		temp = (Target)list.get(i);
		tlList = (Target)temp.clone();
		targetList.add(i, tlList);
	    }
	}

	/**
	 * Cloned like the other lists; connect looks trackers up in this new list by address.
	 */
	public void setSimTrackerList(LinkedList list)
	{
	    trackerList = new LinkedList();
	    Trackers newTrackers;
	    newTrackers = new Trackers();
	    Trackers tempTrackers;
	    tempTrackers = new Trackers();
	    for (int i = 0; i < list.size(); i++) {
		tempTrackers = (Trackers)list.get(i);
		newTrackers = (Trackers)tempTrackers.clone();
		trackerList.add(i, newTrackers);
	    }		 	   
	}

	/**
	 * Sets the target directly by index without moving or changing targetPresent and targetValid;
	 * an index outside targetList throws IndexOutOfBoundsException.
	 */
	public void setSimCurrentTarget(int tarIndex)
	{
	    target = (Target)targetList.get(tarIndex);
	}

	/**
	 * Marks every target named like t as "Blocked" or clears its status, then updates the current
	 * target to match.
	 */
	public void setSimTargetBlocked(boolean rb, Target t)
	{
	    for (int h = 0; h < targetList.size(); h++) {
		Target candidate = (Target)targetList.get(h);
		if (t.getTargetName().equals(candidate.getTargetName())) {
		    if (rb == true) {
			candidate.setTargetStatus("Blocked");
		    } else {
			candidate.setTargetStatus("");
		    }
		}
	    }

	    // Blocking drops the current target only when it is the one named; blocking another target
	    // leaves the state alone.
	    if (rb == true) {
		//check if blocked target is the current target
		if (target.getTargetName().equals("")) {
 
		} else {
		    if (t.getTargetName().equals(target.getTargetName())) {
			targetPresent = false;
			targetValid = false;
			target = new Target();
		    }
		}
	    } else {
		Target onTar = new Target();
		// Unblocking checks the pointing afresh, so it can restore not only the unblocked target
		// but any other one now within reach.
		onTar = findCurrentTarget(azimuth, zenith);
		if (onTar.getTargetName().equals("")) {
		    targetPresent = false;
		    targetValid = false;
		    target = new Target();
		} else {
		    target = onTar;
		    targetPresent = true;
		    setCurrentTargetPosition(workingDistance);
		    // useADM is always ADM_ONLY in this class, so targetValid is set along with
		    // targetPresent.
		    if (useADM == ADM_ONLY) {
			targetValid = true;
		    }
		}
	    }
	}

	/**
	 * Only the current target is dropped when the names match; the target lists themselves are not
	 * changed here.
	 */
	public void deleteSimTarget(Target t)
	{
	    if (t.getTargetName().equals(target.getTargetName())) {
		targetPresent = false;
		targetValid = false;
		target = new Target();
	    }
	}

	/**
	 * Takes effect at the next relocateNestList: 1 means nest positions are already spherical, any
	 * other value that they are cartesian.
	 */
	public void setSimCoordinate(int coord)
	{
	    coordinate = coord;
	}

    }

    //END SIM METHODS

    public void resetCameras()
 throws TrackerException
 {
 throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
}

public void comboSearch(double azi, double zen, double hei, double w, double h, boolean st)
    throws TrackerException
{
throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
}

public void comboSearchInternal(double azi, double zen, double w)
   throws TrackerException
{
throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
}

	

    /**
     * Sleeps for time milliseconds while publishing the current thread in workingThread, so abort
     * and the stop methods can interrupt it.
     */
    private void executionDelay(int time)
      throws TrackerException
    {
	try {
	    try {
		synchronized (this) {
		    workingThread = Thread.currentThread();
		}
		// An interrupt ends the sleep early and returns normally, so the caller carries on with
		// its remaining steps; any other exception from sleep, such as for a negative time,
		// becomes AbortedException.
		Thread.sleep(time);
	    } catch (InterruptedException ie) {
		// Interrupted--we were aborted
	    } catch (Exception e) {
		throw new AbortedException();
	    }
	} finally {
	    // Clearing workingThread and calling notifyAll under the monitor wakes abort,
	    // stopMeasurePoint and stopBkndMeasurePoint from their wait(); this runs on every exit
	    // path.
	    synchronized (this) {
		workingThread = null;
		notifyAll();
	    }
	}
    }

    /**
     * Converts both spherical endpoints to cartesian, queues floor(length / spacing) points and
     * wakes any reader blocked in receivePoints.
     */
    public synchronized void sendPoints(double[] start, double[] end, double distBetweenPoints)
    {
	double[] cartStart = new double[3];
	double[] cartEnd = new double[3];
	double[] sendPos = new double[3];
	// The same spherical convention as sphereToCart: zenith measured from +z and azimuth from +x
	// in the x-y plane.
	cartStart[0] = start[2] * Math.sin(start[1]) * Math.cos(start[0]);
	cartStart[1] = start[2] * Math.sin(start[1]) * Math.sin(start[0]);
	cartStart[2] = start[2] * Math.cos(start[1]);
	cartEnd[0] = end[2] * Math.sin(end[1]) * Math.cos(end[0]);
	cartEnd[1] = end[2] * Math.sin(end[1]) * Math.sin(end[0]);
	cartEnd[2] = end[2] * Math.cos(end[1]);
	double d1 = Math.pow((cartStart[0] - cartEnd[0]), 2);
	double d2 = Math.pow((cartStart[1] - cartEnd[1]), 2);
	double d3 = Math.pow((cartStart[2] - cartEnd[2]), 2);
	double totalDistance = Math.sqrt(d1 + d2 + d3);
	// The first point is the start itself and the end is never queued. Example: a 0.35 gap along x
	// alone with spacing 0.1 queues three points, at the start and 0.1 and 0.2 beyond it.
	int numberOfPoints = (int)Math.floor((totalDistance / distBetweenPoints));
	for (int i = 0; i < numberOfPoints; i++) {
	    double[] increment = new double[3];
	    for (int j = 0; j < 3; j++) {
		// Each axis steps by the full spacing toward the end's side of the start, and an axis with
		// equal coordinates stays fixed.
		if ((cartEnd[j] - cartStart[j]) > 0) {
		    sendPos[j] = cartStart[j] + (distBetweenPoints) * (i);
		} else if ((cartEnd[j] - cartStart[j]) < 0) {
		    sendPos[j] = cartStart[j] - (distBetweenPoints) * (i);
		} else {
		    sendPos[j] = cartStart[j];
		}
	    }
	    double[] sendPolar = cartToSphere(sendPos[0], sendPos[1], sendPos[2]);
	    // Points are appended at the end and removed from the front by receivePoints, so readers
	    // get them in path order.
	    al.add(sendPolar);
	}
	notifyAll();
    }

    /**
     * Blocks until a point is queued and returns the oldest; wait() releases the monitor so
     * sendPoints can enter and add points.
     */
    public synchronized double[] receivePoints()
    {
	// An interrupt while waiting is caught and the loop waits again, so this only returns once a
	// point arrives.
	while (al.size() == 0) {
	    try {
		wait();
	    } catch (InterruptedException e) {
	    }
	}
	notifyAll();
	return (double[])al.remove(0);
    }

    /**
     * Rebuilds nestList from clones of the nests in list, each converted into spherical
     * coordinates relative to the current tracker.
     */
    public void relocateNestList(LinkedList list)
    {
	nestList = new LinkedList();
	Nest tempNE = new Nest();
	Nest newNE = new Nest();

	for (int j = 0; j < list.size(); j++) {
	    double[] newPosition = new double[3];
	    double[] nestPosition;

	    tempNE = (Nest)list.get(j);
	    newNE = (Nest)tempNE.clone();

	    //position of nest before the transform
	    if (tempNE.getNestName().startsWith("TMR_")) {
		// TMR_ nests always get TMR_LOCATION, whatever position they hold, so they stay at a fixed
		// pose relative to whichever tracker is current.
		nestPosition = TMR_LOCATION;
	    } else {
		nestPosition = newNE.getPosition();
	    }

	    //transform to spherical
	    double[] sphereCoord = new double[3];
	    // coordinate 1 means the stored positions are already {azimuth, zenith, distance};
	    // otherwise they are cartesian and converted first.
	    if (coordinate == 1) {
		sphereCoord = nestPosition;
	    } else {
		//check if TMR
		if (tempNE.getNestName().startsWith("TMR_")) {
		    sphereCoord = nestPosition;
		} else {
		    sphereCoord = cartToSphere(nestPosition[0], nestPosition[1], nestPosition[2]);
		}
	    }
	    //transform from absolutePosition to Relative to tracker position, except for TMR nests
	    if (tempNE.getNestName().startsWith("TMR_")) { 
	    } else {
		// tracker.getPosition() is subtracted as a cartesian point, and getRotation() supplies the
		// x, y, z angles. In the constructor tracker is still the freshly made Trackers; connect
		// relocates the nests again for the one it picks.
		sphereCoord = coordTransferBack(sphereCoord, tracker.getPosition(), tracker.getRotation()); //Absolute tracker position
	    }

	    //SPHERICAL
	    newNE.setAbsPosition(sphereCoord);
	    // Entries keep the order of list, which findCurrentTarget and search rely on to break
	    // ties.
	    nestList.add(j, newNE);
	}
    }

    private double[] backToFront(double azi, double zen, double dist)
    {
	double[] temp = new double[3];
	double nAZI = Math.PI + azi;
	nAZI = Math.IEEEremainder(nAZI, 2 * Math.PI);
	double nZEN = -zen;
	nZEN = Math.IEEEremainder(nZEN, 2 * Math.PI);
	temp[0] = nAZI;
	temp[1] = nZEN;
	temp[2] = dist;
	return temp;
    }

    /**
     * agx is used as the azimuth in the x-y plane from +x and agy as the zenith angle from +z.
     * Example: (0, π/2, 1) maps to about (1, 0, 0).
     */
    private double[] sphereToCart(double agx, double agy, double d)
    {
	double[] retAng = new double[3];
	retAng[0] = d * Math.sin(agy) * Math.cos(agx);
	retAng[1] = d * Math.sin(agy) * Math.sin(agx);
	retAng[2] = d * Math.cos(agy);
	return retAng;
    }

    /**
     * Returns {azimuth, zenith, distance}, the inverse of sphereToCart, with azimuth in [-π, π]
     * and zenith in [0, π]; the origin returns null because no angles are defined there.
     */
    private double[] cartToSphere(double x, double y, double z)
    {
	double[] temp = new double[3];
	if (x != 0) { //Note: This gives us a range for AGX -pi/2 to pi/2
	    temp[0] = Math.atan(y / x);
	    // Example (1, -1, 0): atan gives -π/4, this branch adds π and the y < 0 step below adds
	    // another π, and IEEEremainder removes the 2π total, leaving -π/4.
	    if (((x < 0) && (y >= 0)) || ((x > 0) && (y < 0))) {
		temp[0] += Math.PI;
	    }
	} else {
	    if (y == 0) { //on the z axis
		if (z == 0) { //not defined at origin                                                                                                             
		    return null;
		}
		temp[0] = 0;
	    } else {
		temp[0] = Math.PI / 2;
	    }
	}
	if (y < 0) { //flips the for positive or negative y                                                                                                
	    // Example (-1, -1, 0): atan(1) is π/4, only this step adds π, and 5π/4 reduces to -3π/4.
	    temp[0] += Math.PI;
	}
	// The distance is computed before the zenith because acos needs z divided by it.
	temp[2] = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
	temp[1] = Math.acos(z / temp[2]);
	// IEEEremainder brings the azimuth into [-π, π]; the zenith from acos is already in [0, π] and
	// keeps its value.
	temp[0] = Math.IEEEremainder(temp[0], 2 * Math.PI);
	temp[1] = Math.IEEEremainder(temp[1], 2 * Math.PI);

	return temp;
    }

    //rotates a spherical point by siAng, translates it by siTra and returns it in spherical coordinates
    public double[] coordTransfer(double[] obj, double[] siTra, double[] siAng)
    {
	double[][] rotZ = new double[3][3];
	double[][] rotX = new double[3][3];
	double[][] rotY = new double[3][3];
	double[] result = new double[3];
	double[] local = new double[3];
	// obj is spherical in the same {azimuth, zenith, distance} form that cartToSphere returns.
	local[0] = obj[2] * Math.sin(obj[1]) * Math.cos(obj[0]);
	local[1] = obj[2] * Math.sin(obj[1]) * Math.sin(obj[0]);
	local[2] = obj[2] * Math.cos(obj[1]);
	// rotX rotates about the x axis by siAng[0], rotY about y by siAng[1], and rotZ about z
	// using siAng[2]. Entries that are not set stay 0 from array creation.
	rotX[1][1] = Math.cos(siAng[0]);
	rotX[2][2] = Math.cos(siAng[0]);
	rotX[1][2] = -Math.sin(siAng[0]);
	rotX[2][1] = Math.sin(siAng[0]);
	rotX[0][0] = 1;
	rotY[0][0] = Math.cos(siAng[1]);
	rotY[0][2] = Math.sin(siAng[1]);
	rotY[2][0] = -Math.sin(siAng[1]);
	rotY[2][2] = Math.cos(siAng[1]);
	rotY[1][1] = 1;
	rotZ[0][0] = Math.cos(siAng[2]);
	rotZ[0][1] = Math.sin(siAng[2]);
	rotZ[1][0] = -Math.sin(siAng[2]);
	rotZ[1][1] = Math.cos(siAng[2]);
	rotZ[2][2] = 1;
	// rotZ is applied first, then rotY, then rotX. siTra is added last, in cartesian form, so
	// siTra must be cartesian even though obj is spherical.
	result = MatrixTimesVector(rotZ, local);
	result = MatrixTimesVector(rotY, result);
	result = MatrixTimesVector(rotX, result);
	// The translation is added after all three rotations, so it is not itself rotated.
	for (int i = 0; i < 3; i++) {
	    result[i] += siTra[i];
	}
	double[] finalResult = cartToSphere(result[0], result[1], result[2]);
	return finalResult;
    }




    //translates a spherical point by -siTra, rotates it back by siAng and returns it in spherical coordinates
    private double[] coordTransferBack(double[] obj, double[] siTra, double[] siAng)
    {
	double[][] rotZ = new double[3][3];
	double[][] rotX = new double[3][3];
	double[][] rotY = new double[3][3];
	double[] result = new double[3];
	double[] local = new double[3];
	double[] transLocal = new double[3];
	// Example with zero angles, where only the translation acts: a nest at cartesian (2, 0, 0),
	// passed as {0, π/2, 2}, seen from a tracker at (1, 0, 0) comes out as about {0, π/2, 1}.
	local[0] = obj[2] * Math.sin(obj[1]) * Math.cos(obj[0]);
	local[1] = obj[2] * Math.sin(obj[1]) * Math.sin(obj[0]);
	local[2] = obj[2] * Math.cos(obj[1]);
	rotX[1][1] = Math.cos(siAng[0]);
	rotX[2][2] = Math.cos(siAng[0]);
	rotX[1][2] = Math.sin(siAng[0]);
	rotX[2][1] = -Math.sin(siAng[0]);
	rotX[0][0] = 1;
	rotY[0][0] = Math.cos(siAng[1]);
	rotY[0][2] = -Math.sin(siAng[1]);
	rotY[2][2] = Math.cos(siAng[1]);
	rotY[2][0] = Math.sin(siAng[1]);
	rotY[1][1] = 1;
	rotZ[0][0] = Math.cos(siAng[2]);
	rotZ[0][1] = Math.sin(siAng[2]);
	rotZ[1][0] = -Math.sin(siAng[2]);
	rotZ[1][1] = Math.cos(siAng[2]);
	rotZ[2][2] = 1;
	// This runs coordTransfer's steps in reverse. siTra is subtracted first, then rotX and rotY
	// rotate by the negated angles, then rotZ is applied. siTra must be cartesian;
	// relocateNestList passes the tracker position.
	for (int i = 0; i < 3; i++) {
	    transLocal[i] = local[i] - siTra[i];
	}
	result = MatrixTimesVector(rotX, transLocal);
	result = MatrixTimesVector(rotY, result);
	result = MatrixTimesVector(rotZ, result);
	double[] finalResult = cartToSphere(result[0], result[1], result[2]);
	return finalResult;
    }

    
    /**
     * A fixed 3×3 product; ret starts at 0.0 from array creation, which the += accumulation relies
     * on.
     */
    private double[] MatrixTimesVector(double[][] matrix, double[] vector)
    {
	double[] ret = new double[3];
	for (int i = 0; i < 3; i++) {
	    for (int j = 0; j < 3; j++) {
		ret[i] += matrix[i][j] * vector[j];
	    }
	}
	return ret;     
    }

    /**
     * Parses a line-based settings file: text after ';' is a comment, blank lines are skipped, up
     * to two double-quoted strings are cut out as the name and then the classmate, and the first
     * remaining word picks the record kind. Trackers, nests and targets are collected in local
     * lists and only installed after the whole file is read, after which each tracker gets a TMR_
     * nest and, if it has a classmate, a linked target.
     */
    public void loadData(String fName)
    {
	//create local variables to hold data
	LinkedList tl = new LinkedList();
	LinkedList nl = new LinkedList();
	LinkedList quasiTarget = new LinkedList();

	try {
	    String line = "";           //to hold data and comments
	    BufferedReader in = new BufferedReader(new FileReader(fName));        

	    while ((line = in.readLine()) != null) {
		String objName = "";
		String objClassMate = "";
		//cut the comment from the input
		int commentInd = line.indexOf(';');
		String testLine;
		// The cut happens before quotes are looked at, so a ';' inside a quoted name also starts a
		// comment.
		if (commentInd != -1) {
		    testLine = line.substring(0, commentInd);
		} else {
		    testLine = line;
		}
		//skip empty lines
		if (testLine.trim().equals("")) {
		    continue;
		}
		//get quoted names and remove them from the line
		int OBJnamIndB = testLine.indexOf('\"', 0);
		int OBJnamIndE = testLine.indexOf('\"', OBJnamIndB + 1);
		String line55;
		// Example: NEST "N1" 1.0 2.0 3.0 "S1" gives objName N1, and after the second cut
		// objClassMate S1, leaving the words NEST 1.0 2.0 3.0. A lone quote without a partner
		// leaves the line and the name unchanged.
		if(OBJnamIndB != -1 && OBJnamIndE != -1){
		    objName = testLine.substring((OBJnamIndB + 1), OBJnamIndE);
		    line55 = testLine.substring(0, OBJnamIndB) + testLine.substring((OBJnamIndE + 1));
		} else {
		    line55 = testLine;
		}
	      
		// The second quoted string is searched in the line with the first already removed.
		int OBJnamIndB2 = line55.indexOf('\"', 0);
		int OBJnamIndE2 = line55.indexOf('\"', OBJnamIndB2 + 1);
		String line56;
		if(OBJnamIndB2 != -1 && OBJnamIndE2 != -1){
		    objClassMate = line55.substring((OBJnamIndB2 + 1), OBJnamIndE2);
		    line56 = line55.substring(0, OBJnamIndB2) + line55.substring((OBJnamIndE2 + 1));
		}else{
		    line56 = line55;
		}
		
		StringTokenizer tokens = new StringTokenizer(line56, " \t\n\r");
		// A line holding only quoted text has no word left, and the NoSuchElementException here,
		// like one from any record short of words, ends parsing; the lists collected so far are
		// then discarded while settings already applied stay.
		String nLine = tokens.nextToken();
	      
		// TRACKER records: the address word, three position numbers and three rotation numbers,
		// with an optional quoted classmate.
		if (nLine.equals("TRACKER")) {
		    Trackers temp = new Trackers();
		    //pull data for temp tracker
		    temp.setName(objName);
		    nLine = tokens.nextToken();
		    temp.setIPAddress(nLine);
		    if(objClassMate != null){
			temp.setClassmate(objClassMate);
		    }
		    //pull position
		    double[] nArray = new double[3];
		    double[] gimbal = new double[3];
		    for (int i = 0; i < 3; i++) {
			// A malformed number throws NumberFormatException, which neither catch clause handles,
			// so it leaves loadData and the constructor.
			nArray[i] = Double.parseDouble(tokens.nextToken());
		    }
		    //pull rotation
		    for (int i = 0; i < 3; i++) {
			gimbal[i] = Double.parseDouble(tokens.nextToken());
		    }

		    temp.setAbsPosition(nArray, gimbal);
		    tl.add(temp);
		} else {
		    // NEST records: three position numbers, read later as spherical or cartesian according
		    // to coordinate.
		    if (nLine.equals("NEST")) {
			Nest temp = new Nest();
			//pull data
			temp.setNestName(objName);
			if (objClassMate != null) {
			    temp.setClassmateName(objClassMate);
			}
			double[] nArray = new double[3];
			for (int i = 0; i < 3; i++) {
			    nArray[i] = Double.parseDouble(tokens.nextToken());
			}
			//set nest
			temp.setAbsPosition(nArray);
			nl.add(temp);       
		    }
		    // TARGET records: the first quoted string is the target name and the second the name
		    // of the nest holding it.
		    if(nLine.equals("TARGET")){
			Target temp = new Target();
			temp.setTargetName(objName);
			temp.setClassmate(objClassMate);
		    
			String dataS = tokens.nextToken();

			// Only the word YES blocks the target; any other word loads it unblocked.
			if(dataS.equals("YES")){
			    temp.setTargetStatus("Blocked");
			} else {
			    temp.setTargetStatus("");
			}
			quasiTarget.add(temp);
		    } else {
			// MATERIAL_TEMP records: a temperature and an integer status, checked later by
			// measureMaterialTemperature.
			if (nLine.equals("MATERIAL_TEMP")) {
			    //set tempsensor data, no spherical conversion
			    String temperature = tokens.nextToken();
			    Double doubTemp = new Double(temperature);
			    materialTemp.setTemperature(doubTemp.doubleValue());
			    String status = tokens.nextToken();
			    materialTemp.setStatus(Integer.parseInt(status));
			} else {

			    if (nLine.equals("NOISE")) {
				double[] dNoise = new double[4];
				// Values are read in groups of four while words remain, so with eight values the
				// second group overwrites the first; a count that is not a multiple of four runs
				// out of words and ends parsing.
				while (tokens.countTokens() != 0) {
				    for (int i = 0; i < 4; i++) {
					String dataS = tokens.nextToken();
					Double dataT = new Double(dataS);
					dNoise[i] = dataT.doubleValue();
				    }
				}
				noise.setNoise(dNoise);
			    } else {
				//system info
				if (nLine.equals("COORDINATE_SYSTEM_TYPE")) {
				    // A missing value leaves coordinate unchanged; a number other than 0 or 1
				    // falls back to 0 and a non-integer throws NumberFormatException.
				    if (tokens.countTokens() == 0) {
				    } else {
					String line2Double = tokens.nextToken();
					Integer dL = new Integer(line2Double);
					coordinate = dL.intValue();
					if ((coordinate < 0) || (coordinate > 1)) {
					    coordinate = 0;
					}
				    }
				} else {
				}                            
			    }
			}
		    }       
		}
	    }
	    // Only after a full read do the parsed lists replace the fields; the reader is closed
	    // first.
	    in.close();
	    //save data to local data structures
	    trackerList = tl;
	    nestList = nl;
	    targetList = quasiTarget;
	    // With no TRACKER records a tracker named DefaultTracker is added so that connect has an
	    // entry to match.
	    if (trackerList.size() == 0) {
		Trackers tempTracker = new Trackers();
		tempTracker.setIPAddress("203.0.113.100");
		tempTracker.setName("DefaultTracker");
		trackerList.add(tempTracker);
		Nest tempNewNest = new Nest();
		tempNewNest.setNestName("TMR_DefaultTracker");
		double[] arr = TMR_LOCATION;
		// TMR_LOCATION is spherical, so with cartesian coordinates (0) it is converted, keeping
		// every stored nest in the file's own form.
		if (coordinate == 0) {
		    arr = sphereToCart(arr[0], arr[1], arr[2]);
		}
		tempNewNest.setAbsPosition(arr);
		nestList.add(tempNewNest);
	    }
	    // Each tracker gets a nest named TMR_ plus its name; relocateNestList later places such
	    // nests at TMR_LOCATION whatever this stored position is.
	    for (int i = 0; i < trackerList.size(); i++) {
		Trackers currentTracker = (Trackers)trackerList.get(i);
		Nest currentTMR = new Nest();
		if (!currentTracker.getClassmate().equals("")) {
		    currentTMR.setClassmateName(currentTracker.getClassmate());
		}
		currentTMR.setNestName("TMR_" + currentTracker.getName());
		double[] arr = TMR_LOCATION;
		if (coordinate == 0) {
		    arr = sphereToCart(arr[0], arr[1], arr[2]);
		}
		currentTMR.setAbsPosition(arr);
		nestList.add(currentTMR);
		Target currentTarget = new Target();
		// A tracker's classmate becomes a target linked back to its TMR_ nest, so
		// findCurrentTarget finds it when the tracker points at TMR_LOCATION.
		if (!currentTracker.getClassmate().equals("")) {
		    currentTarget.setTargetName(currentTracker.getClassmate());
		    currentTarget.setClassmate("TMR_" + currentTracker.getName());
		    targetList.add(currentTarget);
		}
	    }

	} catch (IOException e) {
	    // Reached when the file cannot be opened or read; the default tracker and its nest go into
	    // the lists the constructor created, with TMR_LOCATION always converted to cartesian.
	    Trackers tempTracker = new Trackers();
	    tempTracker.setIPAddress("203.0.113.100");
	    tempTracker.setName("DefaultTracker");
	    trackerList.add(tempTracker);
	    Nest tempNewNest = new Nest();
	    tempNewNest.setNestName("TMR_DefaultTracker");
	    double[] arr = TMR_LOCATION;
	    arr = sphereToCart(arr[0], arr[1], arr[2]);
	    tempNewNest.setAbsPosition(arr);
	    nestList.add(tempNewNest);
	} catch (NoSuchElementException e) {
	}
    }

    /**
     * Writes the trackers, nests, targets and settings to result.dat in the record format loadData
     * reads, with comment lines starting with ';'; an IOException ends the write without a report.
     */
    private void saveData()
    {
	try {
	    // The second argument turns on auto-flush, so every println pushes its line to the file.
	    PrintWriter out = new PrintWriter(new FileWriter("result.dat"), true);

	    out.println(";tracker information");

	    for (int j = 0; j < trackerList.size(); j++) {
		Trackers tempPri = (Trackers)trackerList.get(j);
		out.print("TRACKER \"" + tempPri.getName() + "\" " + tempPri.getIPAddress() + " ");
		double[] tempArr = tempPri.getPosition();
		for (int i = 0; i < 3; i++) {
		    out.print( (new Double(tempArr[i])).toString() + " ");
		}
		tempArr = tempPri.getRotation();
		for (int i = 0; i < 3; i++) {
		    out.print( (new Double(tempArr[i])).toString() + " ");
		}
		//classmate if any
		if(tempPri.getClassmate().equals("")){
		}else{
		    out.print("\"" + tempPri.getClassmate() + "\"");
		}
		out.println("");
	    }

	    out.println(";nest information");
	    //drops the first nest before saving
	    if (nestList.size() == 0) {
	    } else {
		// removeFirst changes nestList itself, so the dropped nest is gone from the simulator as
		// well as from the file.
		nestList.removeFirst();
	    }
	    for (int j = 0; j < nestList.size(); j++) {
	      Nest tempSec = (Nest)nestList.get(j);
	      out.print("NEST \"" + tempSec.getNestName() + "\" ");
	      double[] tempArr = tempSec.getPosition();
	      for (int i = 0; i < 3; i++) {
		out.print( (new Double(tempArr[i])).toString() + " ");
	      }
	      if(tempSec.getClassmateName() != ""){
		out.print("\"" + tempSec.getClassmateName() + "\"");
	      }

	      out.println("");
	    }
	    out.println(";target information");
	    //get rid of the force placed tmr
	    for(int k = 0; k < targetList.size(); k++){
	      Target testTMR = (Target)targetList.get(k);
	      if(testTMR.getClassmate().equals("TMR")){
		targetList.remove(k);
	      }
	    }
	    for(int l = 0; l < targetList.size(); l++){
	      Target tempChar = (Target)targetList.get(l);
	      out.print("TARGET \"" + tempChar.getTargetName() + "\" \"" + tempChar.getClassmate() + "\" ");
	      if(tempChar.getTargetStatus().equals("")){
		out.print("NO");
	      }else{
		out.print("YES");
	      }
	      out.println("");
	    }
	    out.println(";material temperature");
	    out.print("MATERIAL_TEMP " + materialTemp.getTemperature() + " " + materialTemp.getStatus());
	    out.println("");
	    out.println(";noise");
	    out.print("NOISE ");
	    double[] tempArr = noise.getNoise();
	    for (int i = 0; i < 4; i++) {
	      out.print((new Double(tempArr[i])).toString() + " ");
	    }
	    out.println("");
	    out.println(";coordinate system");
	    out.print("COORDINATE_SYSTEM_TYPE " + coordinate);
	    out.println("");
	    
	    out.close();
	  }
	  catch (IOException e) {
	  }
    }

    /**
     * Seeds the tag table with fixed values; readOneTimeData and writeOneTimeData accept exactly
     * these keys.
     */
    private void initDatabase() {
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.T0",new Double(0.23546875));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a20",new Double(-0.0512315));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a11",new Double(0.0208004));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.k",new Double(2.0));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a30",new Double(0.00358119));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a21",new Double(-0.00591751));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a00",new Double(-0.0529813));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a01",new Double(0.0226044));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a31",new Double(0.00405172));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a10",new Double(0.672379));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a02",new Double(-0.0269995));
        database.put("Weather.Device.Air Pressure.Compensation.Data Sheet.a12",new Double(0.0024508));
        database.put("Weather.Device.Air Pressure.Reading",new Double(500.0));
        database.put("Weather.Device.Air Pressure.Compensation.Offset",new Double(100.0));
        database.put("Weather.Device.Humidity.Compensation.Data Sheet.Offset",new Double(0.865));
        database.put("Weather.Device.Humidity.Compensation.Data Sheet.Scale",new Double(32.352));
        database.put("System.Stored Location.1 1/2 TMR.Azimuth",new Double(1.5));
        database.put("System.Stored Location.1 1/2 TMR.Zenith",new Double(1.5));
        database.put("System.Stored Location.1 1/2 TMR.Distance",new Double(1.5));
        database.put("System.Stored Location.1 1/2 TMR.Azimuth Backsight",new Double(181.5));
        database.put("System.Stored Location.1 1/2 TMR.Zenith Backsight",new Double(-1.5));
        database.put("System.Stored Location.1 1/2 TMR.Distance Backsight",new Double(1.5));
        database.put("System.Stored Location.1/2 TMR.Azimuth",new Double(0.5));
        database.put("System.Stored Location.1/2 TMR.Zenith",new Double(0.5));
        database.put("System.Stored Location.1/2 TMR.Distance",new Double(0.5));
        database.put("System.Stored Location.1/2 TMR.Azimuth Backsight",new Double(180.5));
        database.put("System.Stored Location.1/2 TMR.Zenith Backsight",new Double(-0.5));
        database.put("System.Stored Location.1/2 TMR.Distance Backsight",new Double(0.5));
	database.put("System.Stored Location.7/8 TMR.Azimuth",new Double(0.875));
        database.put("System.Stored Location.7/8 TMR.Zenith",new Double(0.875));
        database.put("System.Stored Location.7/8 TMR.Distance",new Double(0.875));
        database.put("System.Stored Location.7/8 TMR.Azimuth Backsight",new Double(180.875));
        database.put("System.Stored Location.7/8 TMR.Zenith Backsight",new Double(-0.875));
        database.put("System.Stored Location.7/8 TMR.Distance Backsight",new Double(0.875));
        database.put("System.Stored Location.Cube.Azimuth",new Double(1.0));
        database.put("System.Stored Location.Cube.Zenith",new Double(1.0));
        database.put("System.Stored Location.Cube.Distance",new Double(1.0));
        database.put("System.Stored Location.Cube.Azimuth Backsight",new Double(4.14));
        database.put("System.Stored Location.Cube.Zenith Backsight",new Double(-1.0));
        database.put("System.Stored Location.Cube.Distance Backsight",new Double(1.0));
        database.put("System.Stored Location.Mirror.Azimuth",new Double(2.0));
        database.put("System.Stored Location.Mirror.Zenith",new Double(2.0));
        database.put("System.Stored Location.Mirror.Distance",new Double(2.0));
        database.put("System.Stored Location.Mirror.Azimuth Backsight",new Double(5.14));
        database.put("System.Stored Location.Mirror.Zenith Backsight",new Double(-2.0));
        database.put("System.Stored Location.Mirror.Distance Backsight",new Double(2.0));
        database.put("Position Device.PSD.Raw.A",new Double(0.25));
        database.put("Position Device.PSD.Raw.B",new Double(0.25));
        database.put("Position Device.PSD.Raw.C",new Double(0.25));
        database.put("Position Device.PSD.Raw.D",new Double(0.25));
        database.put("Position Device.PSD.Scale",new Double(0.25));
        database.put("Position Device.Azimuth Encoder.Raw",new Double(0.8));
        database.put("Position Device.Zenith Encoder.Raw",new Double(0.8));
        database.put("Position Device.Azimuth Encoder.Compensation.Map1",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map2",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map3",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map4",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map5",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map6",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map7",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map8",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map9",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map10",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map11",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map12",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map13",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map14",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map15",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map16",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map17",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map18",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map19",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map20",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map21",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map22",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map23",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map24",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map25",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map26",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map27",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map28",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map29",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map30",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map31",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map32",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map33",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map34",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map35",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map36",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map37",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map38",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map39",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map40",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map41",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map42",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map43",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map44",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map45",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map46",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map47",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map48",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map49",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map50",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map51",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map52",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map53",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map54",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map55",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map56",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map57",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map58",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map59",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map60",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map61",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map62",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map63",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map64",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map65",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map66",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map67",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map68",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map69",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map70",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map71",new Double(0.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Map72",new Double(0.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map1",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map2",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map3",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map4",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map5",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map6",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map7",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map8",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map9",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map10",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map11",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map12",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map13",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map14",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map15",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map16",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map17",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map18",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map19",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map20",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map21",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map22",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map23",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map24",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map25",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map26",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map27",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map28",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map29",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map30",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map31",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map32",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map33",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map34",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map35",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map36",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map37",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map38",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map39",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map40",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map41",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map42",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map43",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map44",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map45",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map46",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map47",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map48",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map49",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map50",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map51",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map52",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map53",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map54",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map55",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map56",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map57",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map58",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map59",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map60",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map61",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map62",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map63",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map64",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map65",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map66",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map67",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map68",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map69",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map70",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map71",new Double(90.0));
        database.put("Position Device.Zenith Encoder.Compensation.Map72",new Double(90.0));
	database.put("Standard.Encoder.Raw",new Double(0.0));
        database.put("Weather.Device.Temperature.Ext1.Raw",new Double(25.0));
        database.put("Weather.Device.Temperature.Ext2.Raw",new Double(25.0));
        database.put("Weather.Device.Temperature.Ext3.Raw",new Double(25.0));
        database.put("Weather.Device.Temperature.Ext4.Raw",new Double(25.0));
        database.put("Weather.Device.Temperature.Ext5.Raw",new Double(25.0));
        database.put("Weather.Device.Temperature.Ext6.Raw",new Double(25.0));
        database.put("Weather.Device.Temperature.Ext7.Raw",new Double(25.0));
        database.put("Weather.Device.Temperature.Ext8.Raw",new Double(25.0));
        database.put("Weather.Device.Temperature.Ext1.Compensation.A",new Double(0.1));
        database.put("Weather.Device.Temperature.Ext1.Compensation.B",new Double(0.1));
        database.put("Weather.Device.Temperature.Ext1.Compensation.C",new Double(0.1));
        database.put("Weather.Device.Temperature.Ext2.Compensation.A",new Double(0.2));
        database.put("Weather.Device.Temperature.Ext2.Compensation.B",new Double(0.2));
        database.put("Weather.Device.Temperature.Ext2.Compensation.C",new Double(0.2));
        database.put("Weather.Device.Temperature.Ext3.Compensation.A",new Double(0.3));
        database.put("Weather.Device.Temperature.Ext3.Compensation.B",new Double(0.3));
        database.put("Weather.Device.Temperature.Ext3.Compensation.C",new Double(0.3));
        database.put("Weather.Device.Temperature.Ext4.Compensation.A",new Double(0.4));
        database.put("Weather.Device.Temperature.Ext4.Compensation.B",new Double(0.4));
        database.put("Weather.Device.Temperature.Ext4.Compensation.C",new Double(0.4));
        database.put("Weather.Device.Temperature.Ext5.Compensation.A",new Double(0.5));
        database.put("Weather.Device.Temperature.Ext5.Compensation.B",new Double(0.5));
        database.put("Weather.Device.Temperature.Ext5.Compensation.C",new Double(0.5));
        database.put("Weather.Device.Temperature.Ext6.Compensation.A",new Double(0.6));
        database.put("Weather.Device.Temperature.Ext6.Compensation.B",new Double(0.6));
        database.put("Weather.Device.Temperature.Ext6.Compensation.C",new Double(0.6));
        database.put("Weather.Device.Temperature.Ext7.Compensation.A",new Double(0.7));
        database.put("Weather.Device.Temperature.Ext7.Compensation.B",new Double(0.7));
        database.put("Weather.Device.Temperature.Ext7.Compensation.C",new Double(0.7));
        database.put("Weather.Device.Temperature.Ext8.Compensation.A",new Double(0.8));
        database.put("Weather.Device.Temperature.Ext8.Compensation.B",new Double(0.8));
        database.put("Weather.Device.Temperature.Ext8.Compensation.C",new Double(0.8));
        database.put("Weather.Device.Temperature.Installed.Raw.Value",new Double(25.0));
        database.put("Weather.Device.Temperature.Installed.Raw.Status",new Long(0));
        database.put("Weather.Device.Temperature.Installed.Compensation.A",new Double(0.1));
        database.put("Weather.Device.Temperature.Installed.Compensation.B",new Double(0.1));
        database.put("Weather.Device.Temperature.Installed.Compensation.C",new Double(0.1));
        database.put("System.Device.Temperature.Int1.Raw",new Double(25.0));
        database.put("System.Device.Temperature.Int2.Raw",new Double(25.0));
        database.put("System.Device.Temperature.Int3.Raw",new Double(25.0));
        database.put("System.Device.Temperature.Int4.Raw",new Double(25.0));
        database.put("System.Device.Temperature.Int5.Raw",new Double(25.0));
        database.put("System.Device.Temperature.Int6.Raw",new Double(25.0));
        database.put("System.Device.Temperature.Int7.Raw",new Double(25.0));
        database.put("System.Device.Temperature.Isolator.Raw",new Double(25.0));
        database.put("FanCtrl.1.Temperature.Raw",new Double(25.0));
        database.put("FanCtrl.2.Temperature.Raw",new Double(25.0));
        database.put("FanCtrl.3.Temperature.Raw",new Double(25.0));
        database.put("FanCtrl.4.Temperature.Raw",new Double(25.0));
        database.put("System.Device.Temperature.Int1.Compensation.A",new Double(0.1));
        database.put("System.Device.Temperature.Int1.Compensation.B",new Double(0.1));
        database.put("System.Device.Temperature.Int1.Compensation.C",new Double(0.1));
        database.put("System.Device.Temperature.Int2.Compensation.A",new Double(0.2));
        database.put("System.Device.Temperature.Int2.Compensation.B",new Double(0.2));
        database.put("System.Device.Temperature.Int2.Compensation.C",new Double(0.2));
        database.put("System.Device.Temperature.Int3.Compensation.A",new Double(0.3));
        database.put("System.Device.Temperature.Int3.Compensation.B",new Double(0.3));
        database.put("System.Device.Temperature.Int3.Compensation.C",new Double(0.3));
        database.put("System.Device.Temperature.Int4.Compensation.A",new Double(0.4));
        database.put("System.Device.Temperature.Int4.Compensation.B",new Double(0.4));
        database.put("System.Device.Temperature.Int4.Compensation.C",new Double(0.4));
        database.put("System.Device.Temperature.Int5.Compensation.A",new Double(0.5));
        database.put("System.Device.Temperature.Int5.Compensation.B",new Double(0.5));
        database.put("System.Device.Temperature.Int5.Compensation.C",new Double(0.5));
        database.put("System.Device.Temperature.Int6.Compensation.A",new Double(0.6));
        database.put("System.Device.Temperature.Int6.Compensation.B",new Double(0.6));
        database.put("System.Device.Temperature.Int6.Compensation.C",new Double(0.6));
        database.put("System.Device.Temperature.Int7.Compensation.A",new Double(0.7));
        database.put("System.Device.Temperature.Int7.Compensation.B",new Double(0.7));
        database.put("System.Device.Temperature.Int7.Compensation.C",new Double(0.7));
        database.put("System.Device.Temperature.Isolator.Compensation.A",new Double(0.8));
        database.put("System.Device.Temperature.Isolator.Compensation.B",new Double(0.8));
        database.put("System.Device.Temperature.Isolator.Compensation.C",new Double(0.8));
        database.put("FanCtrl.1.Temperature.Compensation.A",new Double(0.9));
        database.put("FanCtrl.1.Temperature.Compensation.B",new Double(0.9));
        database.put("FanCtrl.1.Temperature.Compensation.C",new Double(0.9));
        database.put("FanCtrl.2.Temperature.Compensation.A",new Double(10.0));
        database.put("FanCtrl.2.Temperature.Compensation.B",new Double(10.0));
        database.put("FanCtrl.2.Temperature.Compensation.C",new Double(10.0));
        database.put("FanCtrl.3.Temperature.Compensation.A",new Double(11.0));
        database.put("FanCtrl.3.Temperature.Compensation.B",new Double(11.0));
        database.put("FanCtrl.3.Temperature.Compensation.C",new Double(11.0));
        database.put("FanCtrl.4.Temperature.Compensation.A",new Double(12.0));
        database.put("FanCtrl.4.Temperature.Compensation.B",new Double(12.0));
        database.put("FanCtrl.4.Temperature.Compensation.C",new Double(12.0));
        database.put("FanCtrl.1.Command Output",new Double(0.1));
        // This key was already put above; HashMap keeps the later value, so the table holds this
        // one. The same holds for the other FanCtrl temperature raws below.
        database.put("FanCtrl.1.Temperature.Raw",new Double(25.1));
        database.put("FanCtrl.1.Set Point",new Double(1.0));
        database.put("FanCtrl.1.P",new Double(1.0));
        database.put("FanCtrl.1.I",new Double(1.0));
        database.put("FanCtrl.1.D",new Double(1.0));
        database.put("FanCtrl.2.Command Output",new Double(0.2));
        database.put("FanCtrl.2.Temperature.Raw",new Double(25.2));
        database.put("FanCtrl.2.Set Point",new Double(2.0));
        database.put("FanCtrl.2.P",new Double(2.0));
        database.put("FanCtrl.2.I",new Double(2.0));
        database.put("FanCtrl.2.D",new Double(2.0));
        database.put("FanCtrl.3.Command Output",new Double(0.3));
        database.put("FanCtrl.3.Temperature.Raw",new Double(25.3));
        database.put("FanCtrl.3.Set Point",new Double(3.0));
        database.put("FanCtrl.3.P",new Double(3.0));
        database.put("FanCtrl.3.I",new Double(3.0));
        database.put("FanCtrl.3.D",new Double(3.0));
        database.put("FanCtrl.4.Command Output",new Double(0.4));
        database.put("FanCtrl.4.Temperature.Raw",new Double(25.4));
        database.put("FanCtrl.4.Set Point",new Double(4.0));
        database.put("FanCtrl.4.P",new Double(4.0));
        database.put("FanCtrl.4.I",new Double(4.0));
        database.put("FanCtrl.4.D",new Double(4.0));
        database.put("FanCtrl.Isolator.Command Output",new Double(0.5));
        database.put("FanCtrl.Isolator.Temperature.Raw",new Double(25.5));
        database.put("FanCtrl.Isolator.Set Point",new Double(5.0));
        database.put("FanCtrl.Isolator.P",new Double(5.0));
        database.put("FanCtrl.Isolator.I",new Double(5.0));
        database.put("FanCtrl.Isolator.D",new Double(5.0));
        database.put("Servo.Data.Azimuth.Command Torque",new Double(0.1));
        database.put("Servo.Data.Azimuth.Command Pos",new Double(0.1));
        database.put("Position Device.Azimuth Encoder.Reading",new Double(0.1));
        database.put("Servo.Tuning.Azimuth.P",new Double(0.1));
        database.put("Servo.Tuning.Azimuth.I",new Double(0.1));
        database.put("Servo.Tuning.Azimuth.D",new Double(0.1));
        database.put("Servo.Tuning.Azimuth.VFF",new Double(0.1));
        database.put("Servo.Data.Zenith.Command Torque",new Double(0.2));
        database.put("Servo.Data.Zenith.Command Pos",new Double(0.2));
        database.put("Position Device.Zenith Encoder.Reading",new Double(0.2));
        database.put("Servo.Tuning.Zenith.P",new Double(0.2));
        database.put("Servo.Tuning.Zenith.I",new Double(0.2));
        database.put("Servo.Tuning.Zenith.D",new Double(0.2));
        database.put("Servo.Tuning.Zenith.VFF",new Double(0.2));
        database.put("Target.Uncorrected.Azimuth",new Double(0.0));
        database.put("Target.Uncorrected.Zenith",new Double(90.0));
        database.put("Position Device.Azimuth Encoder.Compensation.Index Offset",new Double(0.9));
        database.put("Position Device.Zenith Encoder.Compensation.Index Offset",new Double(0.9));
        database.put("Level.Compensation.Data Sheet.Pos Scale",new Double(0.5));
        database.put("Level.Compensation.Data Sheet.Actual Temp",new Double(25.0));
        database.put("Level.Compensation.Data Sheet.Scale Temp",new Double(25.5));
        database.put("Level.Compensation.Data Sheet.Temp Scale",new Double(0.5));
        database.put("Level.Compensation.Data Sheet.Temp Raw",new Double(0.5));
        database.put("Level.Compensation.Data Sheet.1st Order Scale",new Double(0.5));
        database.put("Level.Compensation.Temperature.Scale",new Double(0.5));
        database.put("Level.Compensation.Temperature.Offset",new Double(0.5));
        database.put("Level.Compensation.Scale",new Double(0.5));
        database.put("Level.Compensation.Scale Temperature",new Double(25.5));
        database.put("Level.Compensation.Horizontal Yaw",new Double(0.5));
        database.put("Level.Compensation.Vertical Yaw",new Double(0.5));
        database.put("Coarse Level.Raw.RX",new Double(0.2));
        database.put("Coarse Level.Raw.RY",new Double(0.2));
        database.put("Coarse Level.Compensation.Scale",new Double(0.5));
        database.put("Coarse Level.Compensation.OffsetRX",new Double(0.6));
        database.put("Coarse Level.Compensation.OffsetRY",new Double(0.6));
	// These entries are Long rather than Double, so callers reading them must expect that type.
	database.put("motor_state.int_output",new Long(1));
	database.put("control_mode.int_output",new Long(0));
	database.put("adm_state.int_output",new Long(1));
	database.put("shutter_state.int_output",new Long(1));
	database.put("laser.int_output",new Long(2));
    }

    public void startFactoryBkndMeasure(MeasureCfg conf, DataTag[] list)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
    }

    public MeasureData[] readFactoryBkndMeasureData(int nv)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
    }

    public void stopFactoryBkndMeasure()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
    }

    public void startFactoryBkndMeasurePoint(MeasureCfg conf)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
    }

    public MeasurePointData[] readFactoryBkndMeasurePointData(int nv)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
    }

    public void stopFactoryBkndMeasurePoint()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
    }

    public void readFileAbort()
    {
    }

    public void writeFileAbort()
    {
    }

    public boolean admScanCapable()
      throws TrackerException
    {
	return true;
    }

    public TargetType[] availableTargetType()
      throws TrackerException
    {
	Object unused = null;
	TargetType[] types = new TargetType[7];
	// Index 0 matches the initial targetType; changeTargetType accepts the SMR and mirror entries
	// of this list.
	types[0] = new SMRTargetType(0.0381);
	types[1] = new MirrorTargetType();
	types[2] = new SMRTargetType(0.0127);
	types[3] = new SMRTargetType(0.022225);
	types[4] = new SMRTargetType(0.0);
	types[5] = new WindowedSMRTargetType(0.0381);
	types[6] = new WindowedSMRTargetType(0.022225);
	return types;
    }

    /**
     * A fixed reading, independent of the weather entries in the tag table.
     */
    public WeatherInformation getWeatherInfo()
      throws TrackerException
    {
	return new WeatherInformation(20.0, 760.0, 0.5);
    }

    public String getSerialNumber()
      throws TrackerException
    {
	return new String("Simulator");
    }

    /**
     * Returns a fixed string, not the address given to connect.
     */
    public String getIPAddress()
      throws TrackerException
    {
	return new String("Simulator");
    }

    /**
     * Returns true for either flag value, which is what lets initialize and initializeSmart always
     * proceed.
     */
    public boolean readyToInitialize(boolean waitUntilSmartWarmupComplete)
      throws TrackerException
    {
	return true;
    }

    public void factoryConnect(String ipa, String un, String pw)
      throws TrackerException
    {
    }

    public void factoryDisconnect()
      throws TrackerException
    {
    }

    /**
     * Returns the stopped instance, or null if the application was not running; an unknown name
     * throws from findAppInfo.
     */
    public TrackerApp stopApplication(String appName, boolean checkConnected)
      throws TrackerException
    {
	if (checkConnected && !isConnected)
	    throw new NotConnectedException();
	AppRec ar = findAppInfo(appName);
	// A known application that is not running is not an error, so stopping twice is harmless.
	if (!ar.isSet()) {
	    return null;
	}
	TrackerApp trackerApp = ar.app;
	localStopApplication(ar);
	return trackerApp;
    }

    public int applicationExitCode(String appName)
      throws TrackerException
    {
	return 4;
    }

    public void releaseLock()
      throws TrackerException
    {
    }

    public void startSlew(double azi, double zen, double dist)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
    }

    public void startSlew(double azi, double zen)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
    }

    public void stopSlew()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Method_Not_Supported"));
    }

    public boolean isResultReportingCapable()
      throws TrackerException
    {
	return false;
    }

    public boolean isAdaptiveFilterCapable()
      throws TrackerException
    {
	return false;
    }

    public ApplicationResults applicationResults(String appName)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean is_1_5_WindowedSMRTargetCapable()
      throws TrackerException
    {
	return true;
    }

    public boolean is_7_8_WindowedSMRTargetCapable()
      throws TrackerException
    {
	return true;
    }

    public MPEResultsData checkADMAgainstIFM(SimplePointPairData data)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public MPEResultsData checkAngularAccuracyError(SimplePointPairData data)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean isSelfCompensationNoUICapable()
      throws TrackerException
    {
	return false;
    }

    public void changeAirTemperatureToHardware()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeAirPressureToHardware()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeHumidityToHardware()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeAirTemperatureToManual(double value)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeAirPressureToManual(double value)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeHumidityToManual(double value)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeLedState(int led, int state)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public VideoData[] readVideoData()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void startVideo(VideoCfg conf)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void stopVideo()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeGestureState(boolean on)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean gestureRecognitionOn()
      throws TrackerException
    {
	return false;
    }

    public boolean wirelessCapable()
      throws TrackerException
    {
	return false;
    }

    public boolean videoCapable()
      throws TrackerException
    {
	return false;
    }

    public boolean gesturesCapable()
      throws TrackerException
    {
	return false;
    }

    public void searchUsingCamera()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean isQuickCompensationNoUICapable()
      throws TrackerException
    {
	return false;
    }

    public boolean isAACNoUICapable()
      throws TrackerException
    {
	return false;
    }

    public int smartWarmupWaitState()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean home(boolean backsight, boolean wait)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public int applicationPercentComplete(String appName)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean didAACPassSinceInitialization()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean isNoUICompCalCapable()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public int batteryChargeRemaining(int battery)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void factoryDisconnect(String message)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public int batteryState(int battery)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean sixDofCapable()
      throws TrackerException
    {
	return false;
    }

    public void changePowerButtonState(boolean on)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean powerButtonState()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void reboot()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean isFollowMeCapable()
      throws TrackerException
    {
	return false;
    }

    public void changeFollowMeState(boolean on)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean isFollowMeOn()
      throws TrackerException
    {
	return false;
    }

    public double getFollowMeSearchRadius()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeFollowMeSearchRadius(double radius)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public Probe[] availableProbes()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void addProbe(Probe probe)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void removeProbe(Probe probe)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void modifyProbe(Probe probe)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeProbe(Probe probe, boolean on)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public Probe probe()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public String probeAdapter()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean probeAdapterConnected()
      throws TrackerException
    {
	return false;
    }

    public ProbeCompensationData calcProbeCompensationParameters(double[] set1, double[] set2, double[] set3, double[] set4,
	    double[] set5, double[] set6)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public ProbeCalibrationData calibrateProbeTip(double[] set1, double[] set2, double[] set3, double[] set4,
	    double[] set5, double[] set6)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public ProbeCalibrationData calibrateISOProbeTip(double[] set1, double[] set2, double[] set3)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void updateProbeCompensationParameters(Probe probe, ProbeCompensationData data)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void updateProbeCompensationParameters(Probe probe, double value1, double value2, double value3)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean sixDofEnabled()
      throws TrackerException
    {
	return false;
    }

    public void changeSixDofEnableState(boolean on)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public int probeBatteryChargeRemaining()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void removeAllProbes()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void removeAllFactoryProbes()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public double getDelayFromPassiveToActiveFollowMe()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void setDelayFromPassiveToActiveFollowMe(double delay)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public int probeBatteryState()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean probeBatteryStateChangeEventSupported()
      throws TrackerException
    {
	return false;
    }

    public boolean wirelessStateChangeSupported()
      throws TrackerException
    {
	return false;
    }

    public void changeWirelessState(boolean on)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean wirelessOn()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean isCatEyeTargetCapable()
      throws TrackerException
    {
	return false;
    }

    public boolean laserOn()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public void changeLaserState(boolean on)
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    /**
     * 0 when disconnected and 1 when connected.
     */
    public int connectionType()
    {
	int type = 0;
	if (isConnected) {
	    type = 1;
	}
	return type;
    }

    public int runAutomatedComp()
      throws TrackerException
    {
	throw new UnsupportedFeatureException(Tracker.res.getString("Feature_Not_Supported"));
    }

    public boolean homeRequired()
      throws TrackerException
    {
	return false;
    }

    public boolean autoCompRequired()
      throws TrackerException
    {
	return false;
    }

    public boolean autoReconnectCapable()
      throws TrackerException
    {
	return false;
    }

    public boolean trackerBatteryEventCapable()
      throws TrackerException
    {
	return false;
    }

    public boolean autoCompCapable()
      throws TrackerException
    {
	return false;
    }

    //private variables
    private String ipAddress, userName, userPassword, fileName;
    //variables for holding the connection status
    private boolean isConnected = false, isTrackingOn = false, isMotorOn = false;
    /**
     * targetPresent and targetValid are combined into the status code of readBkndMeasurePointData;
     * isBacksight selects the backsight form of its readings.
     */
    private boolean targetPresent = false, targetValid = false, isBacksight = false, isInitialized = false;
    //variables for holding the set
    private TargetType targetType = new SMRTargetType(0.0381);
    /**
     * Null until changeDistanceMeasureMode accepts a mode.
     */
    private DistanceMode distanceMode;
    private Filter filterType;
    /**
     * Set by startBkndMeasurePoint; readBkndMeasurePointData uses it for pacing and setSimPosition
     * to decide whether to queue path points.
     */
    private ContinueTrigger conTrigger;
    //local data structures
    private LinkedList trackerList, nestList, targetList;
    /** The nests as last read or set, at absolute positions; nestList holds them relocated. */
    private LinkedList absNestList;
    /**
     * materialTemp and noise are filled in place by loadData and replaced by clones from the
     * simulator interface.
     */
    private MaterialTemp materialTemp;
    private Noise noise;
    //Deviceinterfaces
    private Trackers tracker;
    /**
     * The current target; an empty name means there is none.
     */
    private Target target;
    /**
     * 1 when nest positions from the file or the simulator are spherical, any other value for
     * cartesian; read by relocateNestList and by loadData's TMR_ placement.
     */
    private int coordinate;
    /**
     * Samples per observation from the last startBkndMeasurePoint, used only as a delay of
     * sampleNum / 4 ms per reading with NullContinueTrigger.
     */
    private int sampleNum ;
    private int trackerIndex = 0;	    
    private int useADM = ADM_ONLY; //always on 1==ADM_ONLY 
    /**
     * Compared against the ACCESS_ constants by the privilege methods.
     */
    private int accessLevel;
    //used to hold the position and distance in field variables
    private double azimuth, zenith, distanceDelta, workingDistance, baseDistance, ADMDistance;
    /**
     * Queue of spherical points filled by sendPoints and drained by receivePoints, both
     * synchronized on this object; stopMeasurePoint empties it.
     */
    private ArrayList al = new ArrayList();

    /**
     * Tag table keyed by tag name, seeded by initDatabase and read and written through the
     * one-time data methods.
     */
    private HashMap database = new HashMap();

    //for SIMULATOR
    private Thread workingThread = null;
    private TrkSimInterfaceImplementer simInterface;

    // application persistant data storage
    private AppRec[] appInfo;

    // tags for background measurement
    private DataTag[] tagList;

    //Constants
    private static final int ADM_ONLY = 1;
    /**
     * {azimuth, zenith, distance}; home moves to the same values, and relocateNestList gives this
     * pose to every TMR_ nest.
     */
    public static final double[] TMR_LOCATION = {0, 3 * Math.PI / 4, 0.14};	//in spherical
    /**
     * Ordered levels, so each privilege check is a simple greater-or-equal comparison.
     */
    private static final int 	ACCESS_STANDARD = 0,
	ACCESS_ADMIN = 1,
	ACCESS_FACTORY = 2;

    /**
     * Reported by sampleRate only.
     */
    private static final int TRACKER_SAMPLES_PER_SECOND = 4000;

    /**
     * Upper bound of the 1-based sensor numbers accepted by externalTempType.
     */
    private int NUM_EXT_TEMP_SENSORS = 4;

}
