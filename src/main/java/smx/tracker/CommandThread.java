/*
 * Runs tracker commands one at a time on a dedicated daemon thread. Callers queue an Object[]
 * whose element 0 is an Integer command code through SendCommand. run() takes it, calls the
 * matching TrackerInterface method and posts a one-element result array (a value, null or a
 * TrackerException) on the response queue, then fires CommandComplete and Busy events. A
 * successful CONNECT creates the measurement, background, factory-background, async and video
 * workers, which share this object's listener lists, and starts a reachability monitor. abort(),
 * shutdown() and the completion step in run() coordinate through this object's monitor and the
 * commandInProgress and abortInProgress flags.
 */
package smx.tracker;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import smx.tracker.event.AlarmListener;
import smx.tracker.event.ApplicationEvent;
import smx.tracker.event.ApplicationListener;
import smx.tracker.event.AvailableEvent;
import smx.tracker.event.AvailableListener;
import smx.tracker.event.BkndMeasureDataListener;
import smx.tracker.event.BusyEvent;
import smx.tracker.event.BusyListener;
import smx.tracker.event.ChangeListener;
import smx.tracker.event.CommandCompleteEvent;
import smx.tracker.event.CommandCompleteListener;
import smx.tracker.event.ConnectEvent;
import smx.tracker.event.ConnectListener;
import smx.tracker.event.DiagnosticListener;
import smx.tracker.event.EventListenerList;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataListener;
import smx.tracker.event.ProbeButtonListener;
import smx.tracker.event.StatusListener;
import smx.tracker.event.VideoDataListener;
import smx.utility.ThreadComm;

/**
 * This class runs as a thread that processes TrackerInterface calls, so that
 * command processing takes place on a different thread than the GUI thread.
 */
class CommandThread implements Runnable
{
  /**
   * Bit that marks a command code as abortable. run() tests (ABORTABLE_FLAG & commandType) ==
   * ABORTABLE_FLAG. For example, INITIALIZE = 0x10000003 has the bit and CONNECT = 1 does not.
   * While an abort is pending, run() replaces an abortable command with NULL_COMMAND, and abort()
   * calls trackerIntf.abort() only while an abortable command is executing.
   */
  public static final int ABORTABLE_FLAG = 0x10000000;
  /**
   * Code 0 is never passed to the tracker. run() reports it as an AbortedException when an abort
   * is pending and as an unexpected command otherwise. It is also the starting value of
   * lastCommandExecuted, so ReceiveSpecificResponse(0) can match before any real command has run.
   */
  public static final int NULL_COMMAND = 0;
  /**
   * Adds a started TrackerApp to a container. The constructor schedules the work itself, so
   * constructing the object is the whole call and startApplication keeps no reference to it.
   */
  private class AddApp implements Runnable
  {
    private TrackerApp app;
    private JComponent component;
    private int index;
    private String appName;
    private String appParameters;
    private Thread noUIThread;
    AddApp(TrackerApp i_app, JComponent i_component, int i_index, 
      String i_appName, String i_appParameters)
    {
      app = i_app;
      component = i_component;
      index = i_index;
      appName = i_appName;
      appParameters = i_appParameters;
      // The "no_ui" check ignores case, using Locale.ENGLISH so the default locale cannot change
      // how the letters map. When the parameters contain "no_ui", the add runs on a new daemon
      // thread; otherwise it runs later on the Swing event thread. appParameters must not be null,
      // or toLowerCase throws here on the command thread.
      if ( -1 == appParameters.toLowerCase(Locale.ENGLISH).indexOf("no_ui") )
      {
        SwingUtilities.invokeLater(this);
      }
      else
      {
        noUIThread = new Thread(this,"No UI Worker Thread");
        noUIThread.setDaemon(true);
        noUIThread.start();
      }
    }
    
    /**
     * The app is inserted at the requested index and repainted before waitUntilStable blocks. The
     * application-started event is fired only after that wait returns, so listeners learn of the
     * start only once the app reports itself stable.
     */
    public void run()
    {
      component.add(app,index);
      component.repaint();
      app.waitUntilStable();
      fireApplication(appName,true);
    }
  }
  
  /**
   * Removes a stopped TrackerApp from its parent container. As with AddApp, the constructor queues
   * the work on the Swing event thread.
   */
  private class RemoveApp implements Runnable
  {
    private TrackerApp app;
    RemoveApp(TrackerApp i_app)
    {
      app = i_app;
      SwingUtilities.invokeLater(this);
    }
    
    public void run()
    {
      // The parent is read when the queued task runs, not when it is queued. The app must still be
      // inside a JComponent at that time, or the cast or the remove call fails on the event
      // thread.
      JComponent parent = (JComponent) (app.getParent());
      parent.remove(app);
      parent.repaint();
    }
  }
  
  /**
   * Command codes carried in args[0]. Codes that also carry ABORTABLE_FLAG keep their sequence
   * number in the low bits: WRITE_FILE 0x1000001F is slot 31, READ_FILE 0x10000020 is slot 32 and
   * INITIALIZE_SMART 0x10000040 is slot 64. Every code appears as a case label in run(), so two
   * equal codes would not compile.
   */
  public static final int CONNECT = 1;
  public static final int DISCONNECT = 2;
	/**
	 * The sequence number 3 plus ABORTABLE_FLAG, so a pending abort skips an INITIALIZE that has
	 * not started yet.
	 */
	public static final int INITIALIZE = 0x10000003;
  public static final int TOGGLE_SIGHT_ORIENTATION = 0x10000004;
  public static final int MOVE = 0x10000005;
  public static final int HOME = 0x10000006;
  public static final int WRITE_ONE_TIME_DATA = 7;
  public static final int READ_ONE_TIME_DATA = 8;
  public static final int GENERAL_COMMAND = 0x10000009;
  public static final int START_MEASURE = 10;
  public static final int STOP_MEASURE = 11;
  public static final int SEARCH = 0x1000000C;
  public static final int START_BKND_MEASURE = 13;
  public static final int STOP_BKND_MEASURE = 14;
  public static final int START_ASYNC = 15;
  public static final int STOP_ASYNC = 16;
  public static final int MEASURE_LEVEL = 0x10000011;
  public static final int MEASURE_MATERIAL_TEMPERATURE = 18;
  public static final int CHANGE_MOTOR_STATE = 19;
  public static final int CHANGE_TRACKING_STATE = 20;
  public static final int CHANGE_DISTANCE_MEASURE_MODE = 21;
  public static final int CHANGE_TARGET_TYPE = 22;
  public static final int START_APPLICATION = 23;
  public static final int CHECK_CONNECTED = 24;
  public static final int CHECK_TARGET_PRESENT = 25;
  public static final int CHECK_TARGET_VALID = 26;
  public static final int CHECK_MOTORS_ON = 27;
  public static final int CHECK_TRACKING_ON = 28;
  public static final int CHECK_ADM_CAPABLE = 29;
  public static final int CHECK_INTERFEROMETER_CAPABLE = 30;
  public static final int WRITE_FILE = 0x1000001F;
  public static final int READ_FILE = 0x10000020;
  public static final int SET_ALARM_CFG = 33;
  public static final int GET_ALARM_CFG = 34;
  public static final int DIAGNOSTIC_HISTORY = 35;
  public static final int ALARM_HISTORY = 36;
  public static final int STATUS_HISTORY = 37;
  public static final int SET_EXCLUSIVE_ACCESS = 38;
  public static final int GET_DISTANCE_MODE = 39;
  public static final int GET_TARGET_TYPE = 40;
  public static final int CHECK_BACKSIGHT_ORIENTATION = 50;
  public static final int CHECK_LEVEL_CAPABLE = 51;
  public static final int CHECK_INITIALIZED = 52;
  public static final int GET_EXT_TEMP_TYPE = 53;
  public static final int SET_EXT_TEMP_TYPE = 54;
  public static final int CHECK_TEMP_CFG = 55;
  public static final int SAMPLE_RATE = 56;
  public static final int CHECK_STANDARD_PRIVILEGE = 57;
  public static final int CHECK_ADMIN_PRIVILEGE = 58;
  public static final int CHECK_FACTORY_PRIVILEGE = 59;
  public static final int MEASURE_EXT_TEMPERATURE_SENSOR = 60;
  public static final int GET_NUM_EXT_TEMP_SENSORS = 61;
  public static final int START_FACTORY_BKND_MEASURE = 62;
  public static final int STOP_FACTORY_BKND_MEASURE = 63;
  public static final int INITIALIZE_SMART = 0x10000040;
  public static final int FACTORY_CONNECT = 65;
  public static final int FACTORY_DISCONNECT = 66; 
  public static final int CHANGE_AIR_TEMP_HARDWARE = 67;
  public static final int CHANGE_AIR_PRES_HARDWARE = 68;
  public static final int CHANGE_HUMIDITY_HARDWARE = 69;
  public static final int CHANGE_AIR_TEMP_MANUAL = 70;
  public static final int CHANGE_AIR_PRES_MANUAL = 71;
  public static final int CHANGE_HUMIDITY_MANUAL = 72;
  public static final int START_VIDEO = 73;
  public static final int STOP_VIDEO = 74;
  public static final int CHANGE_GESTURE_STATE = 75;  
  public static final int CHECK_GESTURE_STATE_ON = 76;
  public static final int CHECK_WIRELESS_CAPABLE = 77;
  public static final int CHECK_VIDEO_CAPABLE = 78;
  public static final int CHECK_GESTURES_CAPABLE = 79;
  public static final int SEARCH_USING_CAMERA = 80;
  public static final int CHECK_ANGULAR_ACCURACY_ERROR = 81;
  public static final int GET_APPLICATION_RESULTS = 82;
  public static final int CHECK_ADM_AGAINST_IFM = 83;
  public static final int GET_SERIAL_NUMBER=84;
  public static final int GET_WEATHER_INFO=85;
  public static final int CHANGE_LED_STATE = 86;
  public static final int READY_TO_INITIALIZE = 87;
  public static final int RELEASE_LOCK = 88;
  public static final int START_SLEW = 89;
  public static final int STOP_SLEW = 90;
  public static final int GET_STABILITY_WAIT_STATE = 91;
  public static final int HOME_IF_TARGET_PRESENT = 92;
  public static final int RESET_CAMERAS = 93;
  public static final int COMBO_SEARCH = 94;
  public static final int COMBO_SEARCH_INTERNAL = 95;
  public static final int DID_LAST_AAC_SINCE_INIT_PASS = 96;
  public static final int GET_BATTERY_CHARGE_REMAINING = 97;
  public static final int CHANGE_BATTERY_ALARM_CFG = 98;
  public static final int GET_BATTERY_ALARM_CFG = 99;  
  public static final int GET_BATTERY_STATE = 100;
  public static final int CHANGE_POWER_BUTTON_STATE = 101;
  public static final int GET_POWER_BUTTON_STATE = 102;
  public static final int REBOOT_TRACKER = 103;
  public static final int GET_FOLLOW_ME_MODE = 104;
  public static final int CHANGE_FOLLOW_ME_MODE = 105;
  public static final int GET_FOLLOW_ME_SEARCH_RADIUS = 106; 
  public static final int CHANGE_FOLLOW_ME_SEARCH_RADIUS = 107;
  public static final int CHECK_FOLLOW_ME_CAPABLE = 108;
  public static final int CHECK_SIX_DOF_CAPABLE = 109;
  public static final int GET_AVAILABLE_PROBES = 110;
  public static final int ADD_NEW_PROBE = 111;
  public static final int MODIFY_PROBE = 112;
  public static final int REMOVE_PROBE = 113;
  public static final int GET_ACTIVE_PROBE = 114;
  public static final int CHANGE_ACTIVE_PROBE = 115;
  public static final int GET_ACTIVE_PROBE_ADAPTER= 116;
  public static final int CHECK_PROBE_ADAPTER_CONNECTED = 117;
  public static final int CHECK_SMART_PROBE_CONNECTED = 118;
  public static final int CALC_PROBE_CALIBRATION_PARAMS = 119;
  public static final int UPDATE_PROBE_CALIBRATION = 120;
  public static final int CALC_PROBE_COMPENSATION_PARAMS = 121;
  public static final int CALC_ISO_PROBE_CALIBRATION_PARAMS = 122;
  public static final int CHECK_SIXDOF_ENABLED = 123;
  public static final int CHANGE_SIXDOF_ENABLE_STATE = 124;
  public static final int PROBE_BATTERY_CHARGE_REMAINING = 125;
  public static final int ENABLE_PROBE_BUTTON_EVENTS = 126;
  public static final int REMOVE_ALL_PROBES = 127;
  public static final int REMOVE_ALL_FACTORY_PROBES = 128;
  public static final int UPDATE_PROBE_COMPENSATION = 129;
  public static final int GET_FOLLOW_ME_PASSIVE_TO_ACTIVE_DELAY = 130;
  public static final int SET_FOLLOW_ME_PASSIVE_TO_ACTIVE_DELAY = 131;
  public static final int GET_IP_ADDRESS=132;
  public static final int PROBE_BATTERY_STATE = 133;
  public static final int PROBE_BATTERY_STATE_CHANGE_EVENT_SUPPORTED = 134;
  public static final int WIRLESS_STATE_CHANGE_SUPPORTED = 135;
  public static final int CHANGE_WIRELESS_STATE = 136;
  public static final int CHECK_WIRELESS_ON = 137;
  public static final int CHANGE_LASER_STATE = 138;
  public static final int CHECK_LASER_ON = 139;
  public static final int RUN_AUTOMATED_COMP = 140;
  public static final int HOME_REQUIRED = 141;
  public static final int AUTOMATED_COMP_REQUIRED = 142;
  public static final int TRK_BATTERY_EVENT_CAPABLE = 143;
  public static final int AUTO_COMP_CAPABLE = 144;
  
  /**
   * Values for args[1] of the measurement start and stop commands. convertToMeasureType accepts
   * only these two values and rejects any other with IllegalArgumentException.
   */
  public static final int GENERAL_MEASUREMENT = 0;
  public static final int POINT_MEASUREMENT = 1;
  
  /**
   * Inbound queue filled by SendCommand and drained by run(). isBusy() also reports true when this
   * queue says it is full.
   */
  private ThreadComm command = new ThreadComm();
  /**
   * Outbound queue. Each executed command sends exactly one array here, and SendCommand flushes it
   * first, so the next ReceiveResponse reads the result of the command just queued.
   */
  private ThreadComm response = new ThreadComm();
  private Thread thread;
  /**
   * Set by shutdown() from another thread. run() checks it only between commands, so a command
   * already executing finishes first.
   */
  private boolean shutdown = false;
  /**
   * Set and cleared inside run()'s synchronized blocks. It covers the span from taking a command
   * off the queue to posting its response.
   */
  private boolean commandInProgress = false;
  /**
   * Set by abort(). It is cleared either by run() after the current command completes, which also
   * notifies the waiting abort(), or by abort() itself after 50 unanswered waits.
   */
  private boolean abortInProgress = false;
  private boolean commandInProgressIsAbortable = false;
  /**
   * All tracker access goes through this interface. Commands reach it on the command thread, while
   * a few methods below call it directly on the caller's thread.
   */
  public TrackerInterface trackerIntf = null;
  /**
   * Holds CommandComplete, Busy, Application, Connect, Available and async-event listeners. The
   * same list is handed to asyncMgr and scanned by the connection monitor thread.
   */
  private EventListenerList listenerList = new EventListenerList();
  /**
   * Holds measurement, background, factory and video data listeners. It is passed to each worker
   * at construction and again after every listener change.
   */
  private EventListenerList dataListenerList = new EventListenerList();
  /**
   * Written under the lock after each command, including commands that failed.
   * ReceiveSpecificResponse compares it with the code the caller asks about.
   */
  private int lastCommandExecuted = NULL_COMMAND;
  /**
   * The five worker references stay null until the first successful CONNECT, and fireConnect(true)
   * replaces them on every connect. The record-count and read methods below dereference them
   * without a null check, so they are usable only after a connect.
   */
  private VideoThread videoMgr = null;
  private MeasureThread measureMgr = null;
  private MeasureThread bkndMeasureMgr = null;
  private MeasureThread factoryBkndMeasureMgr = null;
  private AsyncThread asyncMgr = null;
  /**
   * While true, run() fires no Busy events for ordinary commands. Only SET_EXCLUSIVE_ACCESS
   * changes it, and cleanup() on disconnect resets it to false.
   */
  private boolean exclusiveAccessState = false;
	/**
	 * Probe button listeners set aside by addFactoryProbeButtonListener and put back by
	 * removeFactoryProbeButtonListener.
	 */
	private Object[] probeButtonListeners = null;
	
  /**
   * The command thread starts before the constructor returns, so it may already be waiting on the
   * empty queue when the caller gets the object. Because it is a daemon thread, it does not keep
   * the JVM alive.
   */
  CommandThread(TrackerInterface i_trackerIntf)
  {
    trackerIntf = i_trackerIntf;
    thread = new Thread(this,"Command Thread");
    thread.setDaemon(true);
    thread.start();
  }
  
  /**
   * Delegates to the foreground measurement worker. As with the other record and read methods
   * below, it needs a prior connect.
   */
  public int measureRecordsAvailable()
  {
    return measureMgr.recordsAvailable();
  }
  
  public MeasureData[] readMeasureData(int maxRecords)
    throws java.io.IOException
  {
    return measureMgr.readData(maxRecords);
  }
  
  public int videoRecordsAvailable()
  {
    return videoMgr.recordsAvailable();
  }
  
  public VideoData[] readVideoData()
  throws java.io.IOException
  {
    return videoMgr.readVideoData();
  }
  
  /**
   * Point records come from the same foreground worker as general records. Which of the two reads
   * returns data depends on the type given to START_MEASURE.
   */
  public MeasurePointData[] readMeasurePointData(int maxRecords)
    throws java.io.IOException
  {
    return measureMgr.readPointData(maxRecords);
  }
  
  public int bkndMeasureRecordsAvailable()
  {
    return bkndMeasureMgr.recordsAvailable();
  }
  
  public MeasureData[] readBkndMeasureData(int maxRecords)
    throws java.io.IOException
  {
    return bkndMeasureMgr.readData(maxRecords);
  }
  
  public MeasurePointData[] readBkndMeasurePointData(int maxRecords)
    throws java.io.IOException
  {
    return bkndMeasureMgr.readPointData(maxRecords);
  }
  
  public int factoryBkndMeasureRecordsAvailable()
  {
    return factoryBkndMeasureMgr.recordsAvailable();
  }
  
  public MeasureData[] readFactoryBkndMeasureData(int maxRecords)
    throws java.io.IOException
  {
    return factoryBkndMeasureMgr.readData(maxRecords);
  }
  
  public MeasurePointData[] readFactoryBkndMeasurePointData(int maxRecords)
    throws java.io.IOException
  {
    return factoryBkndMeasureMgr.readPointData(maxRecords);
  }
  
  public synchronized void addCommandCompleteListener(
    CommandCompleteListener listener)
  {
    listenerList.add(CommandCompleteListener.class,listener);
  }
  
  public synchronized void removeCommandCompleteListener(
    CommandCompleteListener listener)
  {
    listenerList.remove(CommandCompleteListener.class,listener);
  }
  
  /**
   * getListenerList returns alternating class and listener entries, so the loop steps by 2 and
   * matches the class by identity. The exception is null when the command succeeded. Listeners run
   * on the command thread while this object's lock is held.
   */
  private synchronized void fireCommandComplete(TrackerException exception)
  {
    // Make a CommandCompleteEvent to pass out...
    CommandCompleteEvent evt = new CommandCompleteEvent(this,exception);
    
    // Get the listener list from the EventListenerList...
    Object[] listeners = listenerList.getListenerList();
    
    // Walk through each listener until we find CommandCompleteListeners.
    // Dispatch a CommandCompleteEvent to each one.
    for ( int i = 0, j = listeners.length; i < j; i += 2 )
    {
      if ( listeners[i] == CommandCompleteListener.class )
      {
        ((CommandCompleteListener)(listeners[i+1]))
          .commandComplete(evt);
      }
    }
  }
  
  public synchronized void addBusyListener(BusyListener listener)
  {
    listenerList.add(BusyListener.class,listener);
  }
  
  public synchronized void removeBusyListener(BusyListener listener)
  {
    listenerList.remove(BusyListener.class,listener);
  }
  
  /**
   * Called from run() with commandMgr true when a command is taken and false after it completes,
   * and from SET_EXCLUSIVE_ACCESS with the new exclusive state. The two measurement flags are
   * sampled from the workers at the time of the call.
   */
  private synchronized void fireBusy(boolean commandMgr,
    boolean measureMgr,
    boolean bkndMeasureMgr)
  {
    // Make a BusyEvent to pass out...
    BusyEvent evt = new BusyEvent(this,commandMgr,measureMgr,bkndMeasureMgr);
    
    // Get the listener list from the EventListenerList...
    Object[] listeners = listenerList.getListenerList();
    
    // Walk through each listener until we find BusyListeners.
    // Dispatch a BusyEvent to each one.
    for ( int i = 0, j = listeners.length; i < j; i += 2 )
    {
      if ( listeners[i] == BusyListener.class )
      {
        ((BusyListener)(listeners[i+1]))
          .stateChanged(evt);
      }
    }
  }
  
  public synchronized void addApplicationListener(ApplicationListener listener)
  {
    listenerList.add(ApplicationListener.class,listener);
  }
  
  public synchronized void removeApplicationListener(
    ApplicationListener listener)
  {
    listenerList.remove(ApplicationListener.class,listener);
  }
  
  /**
   * Fires with start true from AddApp.run, on the Swing thread or the no-UI thread, and with start
   * false from stopApplication on the caller's thread.
   */
  private synchronized void fireApplication(String appName, boolean start)
  {
    // Make an ApplicationEvent to pass out...
    ApplicationEvent evt = new ApplicationEvent(this,appName,start);
    
    // Get the listener list from the EventListenerList...
    Object[] listeners = listenerList.getListenerList();
    
    // Walk through each listener until we find ApplicationListeners.
    // Dispatch a ApplicationEvent to each one.
    for ( int i = 0, j = listeners.length; i < j; i += 2 )
    {
      if ( listeners[i] == ApplicationListener.class )
      {
        ((ApplicationListener)(listeners[i+1]))
          .stateChanged(evt);
      }
    }
  }
  
  public synchronized void addConnectListener(ConnectListener listener)
  {
    listenerList.add(ConnectListener.class,listener);
  }
  
  public synchronized void removeConnectListener(ConnectListener listener)
  {
    listenerList.remove(ConnectListener.class,listener);
  }
  
  /**
   * Connect listeners are notified before the workers exist. A data listener added from inside
   * connectionChanged(true) is stored only in dataListenerList and reaches the workers through
   * their constructors.
   */
  private synchronized void fireConnect(boolean connected)
  {
    // Make an ConnectEvent to pass out...
    ConnectEvent evt = new ConnectEvent(this,connected);
    
    // Get the listener list from the EventListenerList...
    Object[] listeners = listenerList.getListenerList();
    
    // Walk through each listener until we find ConnectListeners.
    // Dispatch a ConnectEvent to each one.
    for ( int i = 0, j = listeners.length; i < j; i += 2 )
    {
      if ( listeners[i] == ConnectListener.class )
      {
        ((ConnectListener)(listeners[i+1]))
          .connectionChanged(evt);
      }
    }
    // On connect, fresh workers replace any earlier ones. The three MeasureThread instances differ
    // only in their two flags: factory background (true, true), background (true, false) and
    // foreground (false, false). All of them, plus the video worker, share dataListenerList, while
    // the async worker gets listenerList.
    if(connected)
    {
        factoryBkndMeasureMgr = 
          new MeasureThread(trackerIntf,true, true, dataListenerList);
        bkndMeasureMgr = 
          new MeasureThread(trackerIntf,true, false, dataListenerList);
        measureMgr =
          new MeasureThread(trackerIntf,false, false, dataListenerList);
        asyncMgr = new AsyncThread(trackerIntf, listenerList);
        videoMgr = new VideoThread(trackerIntf,dataListenerList);
        
        try
        {
          // No monitor is started when the interface reports no IP address. A TrackerException
          // here is only printed, so the connect still counts as successful.
          String ipaddr = trackerIntf.getIPAddress();
          if (ipaddr != null)
          {
            // A previous disconnect stopped the monitor; let the new one run.
            stopMonitorThread = false;
            // The monitor thread starts itself inside the constructor and clears the outage log,
            // so each connect begins a new log.
            monitorThread = new ConnectionMonitorThread(ipaddr);
          }
        }
        catch(TrackerException e)
        {
          e.printStackTrace();
        }
    }
    else
    {
        // Disconnecting only raises the stop flag. The monitor loop exits after its current probe
        // and sleep, roughly 200 ms plus up to a 200 ms reachability timeout.
        stopMonitorThread = true;
    }
  }
  
  /**
   * Listener changes follow one sequence: freeze the worker's events, change the shared list, push
   * the list to the worker, then unfreeze so buffered events are delivered to the new set. Before
   * a connect, only the list changes, and the next worker picks it up when it is created.
   */
  public synchronized void addMeasureDataListener(MeasureDataListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != measureMgr )
    {
      measureMgr.freezeEvents();
    }
    // Update the dataListenerList...
    dataListenerList.add(MeasureDataListener.class,listener);
    
    // Update the listenerlists.
    if ( null != measureMgr )
    {
      measureMgr.updateListeners(dataListenerList);
      
      // And unfreeze the buffer.
      measureMgr.unfreezeEvents();
    }
  }
  
  /**
   * Mirrors the add method. If the listener was never added, the list is left unchanged, and the
   * worker still receives the list and is unfrozen.
   */
  public synchronized void removeMeasureDataListener(
    MeasureDataListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != measureMgr )
    {
      measureMgr.freezeEvents();
    }
    
    // Update the dataListenerList...
    dataListenerList.remove(MeasureDataListener.class,listener);
    
    // Update the listenerlists.
    if ( null != measureMgr )
    {
      measureMgr.updateListeners(dataListenerList);
      
      // And unfreeze the buffer.
      measureMgr.unfreezeEvents();
    }
  }
  
  /**
   * Same freeze, update, unfreeze sequence, applied to the background measurement worker.
   */
  public synchronized void addBkndMeasureDataListener(
    BkndMeasureDataListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != bkndMeasureMgr )
    {
      bkndMeasureMgr.freezeEvents();
    }
    // Update the dataListenerList...
    dataListenerList.add(BkndMeasureDataListener.class,listener);
    
    // Update the listenerlists.
    if ( null != bkndMeasureMgr )
    {
      bkndMeasureMgr.updateListeners(dataListenerList);
      
      // And unfreeze the buffer.
      bkndMeasureMgr.unfreezeEvents();
    }
  }
  
  public synchronized void removeBkndMeasureDataListener(
    BkndMeasureDataListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != bkndMeasureMgr )
    {
      bkndMeasureMgr.freezeEvents();
    }
    
    // Update the dataListenerList...
    dataListenerList.remove(BkndMeasureDataListener.class,listener);
    
    // Update the listenerlists.
    if ( null != bkndMeasureMgr )
    {
      bkndMeasureMgr.updateListeners(dataListenerList);
      
      // And unfreeze the buffer.
      bkndMeasureMgr.unfreezeEvents();
    }
  }
  
  /**
   * Same sequence for the factory background worker. All three measurement workers share
   * dataListenerList, so each update pushes the full list.
   */
  public synchronized void addFactoryBkndMeasureDataListener(
    FactoryBkndMeasureDataListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != factoryBkndMeasureMgr )
    {
      factoryBkndMeasureMgr.freezeEvents();
    }
    // Update the dataListenerList...
    dataListenerList.add(FactoryBkndMeasureDataListener.class,listener);
    
    // Update the listenerlists.
    if ( null != factoryBkndMeasureMgr )
    {
      factoryBkndMeasureMgr.updateListeners(dataListenerList);
      
      // And unfreeze the buffer.
      factoryBkndMeasureMgr.unfreezeEvents();
    }
  }
  
  public synchronized void removeFactoryBkndMeasureDataListener(
    FactoryBkndMeasureDataListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != factoryBkndMeasureMgr )
    {
      factoryBkndMeasureMgr.freezeEvents();
    }
    
    // Update the dataListenerList...
    dataListenerList.remove(FactoryBkndMeasureDataListener.class,listener);
    
    // Update the listenerlists.
    if ( null != factoryBkndMeasureMgr )
    {
      factoryBkndMeasureMgr.updateListeners(dataListenerList);
      
      // And unfreeze the buffer.
      factoryBkndMeasureMgr.unfreezeEvents();
    }
  }
  
  /**
   * Diagnostic, status, alarm, change and probe button listeners go into listenerList, which is
   * the list asyncMgr was built with. So these methods freeze and update the async worker rather
   * than a data worker.
   */
  public synchronized void addDiagnosticListener(
    DiagnosticListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    // Update the listenerList...
    listenerList.add(DiagnosticListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
  }
  
  public synchronized void removeDiagnosticListener(
    DiagnosticListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    
    // Update the listenerList...
    listenerList.remove(DiagnosticListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
  }
  
  public synchronized void addStatusListener(
    StatusListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    // Update the listenerList...
    listenerList.add(StatusListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
  }
  
  public synchronized void removeStatusListener(StatusListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    
    // Update the listenerList...
    listenerList.remove(StatusListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
  }
  
  public synchronized void addAlarmListener(AlarmListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    // Update the listenerList...
    listenerList.add(AlarmListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
  }
  
  public synchronized void removeAlarmListener(
    AlarmListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    
    // Update the listenerList...
    listenerList.remove(AlarmListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
  }
  
  public synchronized void addChangeListener(ChangeListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    // Update the listenerList...
    listenerList.add(ChangeListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
  }
  
  public synchronized void removeChangeListener(ChangeListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    
    // Update the listenerList...
    listenerList.remove(ChangeListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
  }
  
  /**
   * An identity mapping (0 to 0, 1 to 1) that serves as a validator. Callers that ignore the
   * return value use it only to throw IllegalArgumentException for any other type, such as 2.
   */
  private int convertToMeasureType(int type)
  {
    switch ( type )
    {
      case GENERAL_MEASUREMENT:
        return 0;
      case POINT_MEASUREMENT:
        return 1;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Returns false before the first connect, when no foreground worker exists.
   */
  public boolean measureInProgress()
  {
    if ( null == measureMgr )
    {
      return false;
    }
    return measureMgr.isBusy();
  }
  
  public boolean measureInProgress(int type)
  {
    convertToMeasureType(type);
    // True only when the worker is busy and the running type equals the requested one. For
    // example, with a point measurement running, measureInProgress(GENERAL_MEASUREMENT) returns
    // false.
    return measureInProgress() && ( type == measureMgr.type() );
  }

  public boolean bkndMeasureInProgress()
  {
    if ( null == bkndMeasureMgr )
    {
      return false;
    }
    return bkndMeasureMgr.isBusy();
  }
  
  public boolean bkndMeasureInProgress(int type)
  {
    convertToMeasureType(type);
    return bkndMeasureInProgress() && 
      ( type == bkndMeasureMgr.type() );
  }

  public boolean factoryBkndMeasureInProgress()
  {
    if ( null == factoryBkndMeasureMgr )
    {
      return false;
    }
    return factoryBkndMeasureMgr.isBusy();
  }
  
  public boolean factoryBkndMeasureInProgress(int type)
  {
    convertToMeasureType(type);
    return factoryBkndMeasureInProgress() && 
      ( type == factoryBkndMeasureMgr.type() );
  }

  public boolean asyncRunning()
  {
    if ( null == asyncMgr )
    {
      return false;
    }
    return asyncMgr.isBusy();
  }
  
  /**
   * Not synchronized. It reads commandInProgress and the queue state, so the answer can change
   * right after it returns unless the caller holds this object's lock, as SendCommand and abort
   * do.
   */
  public boolean isBusy()
  {
    return commandInProgress || command.isFull();
  }
  
  /**
   * The busy check and the send happen under the same lock that run() takes when it removes a
   * command, so two callers cannot both pass the check for one free slot. A queue IOException is
   * reported as a busy interface.
   */
  private synchronized void SendCommand(Object[] args, boolean prioritize, 
    int priority)
    throws InterfaceBusyException
  {
    if ( isBusy() || ( abortInProgress ) )
    {
      throw new InterfaceBusyException(Tracker.res.getString("Command_Thread_Busy"));
    }
    
    // Flush any old responses out of the response queue.
    response.flush();
    
    try
    {
      if ( prioritize )
      {
        // The priority is handed to the queue. Ordering by priority is up to ThreadComm.
        command.send(args,priority);
      }
      else
      {
        command.send(args);
      }
    }
    catch ( IOException e )
    {
      throw new InterfaceBusyException(Tracker.res.getString("Queue_Full"));
    }
  }
  
  /**
   * Each public overload expects args[0] to be an Integer command code, with further elements
   * typed as the matching case in run() casts them.
   */
  public void SendCommand(Object[] args)
    throws InterruptedException, InterfaceBusyException
  {
    SendCommand(args,false,0);
  }
  
  public void SendCommand(Object[] args, int priority)
    throws InterruptedException, InterfaceBusyException
  {
    SendCommand(args,true,priority);
  }
  
  //A response contains an argument array of objects.  Each object in the array
  // is either one of the requested data items (if the command executed normally)
  // or an exception object, if one occurred.
  public Object[] ReceiveResponse()
    throws java.io.IOException
  {
    return response.receive();
  }
  
  /**
   * Like ReceiveResponse, but passes the timeout to ThreadComm.receive instead of blocking without
   * limit.
   */
  public Object[] ReceiveResponse(int timeout)
    throws java.io.IOException
  {
    return response.receive(timeout);
  }  
  
  /**
   * Receives the response of a specific command, if that command was the
   * last one executed and its response is already in the response buffer.
   * @param commandId the command whose response is wanted
   * @return the response, or null if it is not available
   * @throws java.io.IOException if the response cannot be received
   * @throws InterfaceBusyException if a command or an abort is in progress
   */
  public synchronized Object[] ReceiveSpecificResponse(int commandId)
    throws java.io.IOException,
    InterfaceBusyException
  {
    if ( isBusy() || ( abortInProgress ) )
    {
      throw new InterfaceBusyException(Tracker.res.getString("Receive_Specific_Response"));
    }    
    // Returns null when another command ran last or its response was already read. For example,
    // after READ_FILE completes, ReceiveSpecificResponse(WRITE_FILE) returns null even though a
    // response is queued.
    if(lastCommandExecuted == commandId && !response.isEmpty())
      return ReceiveResponse();
    return null;
  }
  
  /**
   * args[1] is the Integer measurement type, args[2] a positive Integer, args[3] a MeasureCfg, and
   * args[4] a DataTag[] (read only for general measurements). The tracker is started before the
   * worker, so a TrackerException from the tracker leaves the worker idle. The worker receives
   * {args[1], args[2]}.
   */
  private void startMeasurement(Object[] args, boolean background, 
                                boolean factory)
    throws TrackerException
  {
    // A zero or negative value throws IllegalArgumentException. run() wraps it as a
    // TrackerException whose message ends with the command code.
    if ( ((Integer)(args[2])) <= 0 )
    {
      throw new IllegalArgumentException();
    }
    
    int type = (Integer)(args[1]);
    int measureType = convertToMeasureType(type);
    Object[] threadArgs = new Object[2];
    threadArgs[0] = args[1];
    threadArgs[1] = args[2];
    
    switch ( measureType )
    {
      // convertToMeasureType returns its input, so these case labels are the same constants the
      // caller passed.
      case GENERAL_MEASUREMENT:
        if ( background )
        {
          if ( factory )
            trackerIntf.startFactoryBkndMeasure((MeasureCfg)args[3],
            (DataTag[])(args[4]));
          else
            trackerIntf.startBkndMeasure((MeasureCfg)args[3],
              (DataTag[])(args[4]));
        }
        else
        {
          trackerIntf.startMeasure((MeasureCfg)args[3],
            (DataTag[])(args[4]));
        }
        break;
      case POINT_MEASUREMENT:
        if ( background )
        {
          if ( factory )
          {
            trackerIntf.startFactoryBkndMeasurePoint(
            (MeasureCfg)args[3]);
          }
          else
          {
            trackerIntf.startBkndMeasurePoint(
            (MeasureCfg)args[3]);
          }
        }
        else
        {
          trackerIntf.startMeasurePoint((MeasureCfg)args[3]);
        }
        break;
    }
    // The worker is chosen by the same two flags as the tracker call above, so start and
    // collection always refer to the same stream.
    if ( background )
    {
      if ( factory )
        factoryBkndMeasureMgr.startMeasurements(threadArgs);
      else 
        bkndMeasureMgr.startMeasurements(threadArgs);
    }
    else
    {
      measureMgr.startMeasurements(threadArgs);
    }
  }
  
  /**
   * The tracker is told to stop first, and only then is the worker checked. If the worker is idle
   * or running another type, MeasureTypeException is thrown after the tracker call has already
   * been made, and the worker keeps running.
   */
  private void stopMeasurement(int type, boolean background, boolean factory)
    throws TrackerException
  {
    switch ( type )
    {
      case GENERAL_MEASUREMENT:
        if ( background )
        {
          if ( factory )
          {
            trackerIntf.stopFactoryBkndMeasure();
          }
          else
          {
            trackerIntf.stopBkndMeasure();
          }
        }
        else
        {
          trackerIntf.stopMeasure();
        }
        break;
      case POINT_MEASUREMENT:
        if ( background )
        {
          if ( factory )
          {
            trackerIntf.stopFactoryBkndMeasurePoint();
          }
          else
          {
            trackerIntf.stopBkndMeasurePoint();
          }
        }
        else
        {
          trackerIntf.stopMeasurePoint();
        }
        break;
    }
    if ( background )
    {
      if ( factory )
      {
        if ( ( !factoryBkndMeasureInProgress() ) || 
          ( type != factoryBkndMeasureMgr.type() ) )
        {
          throw new MeasureTypeException();
        }
        factoryBkndMeasureMgr.stopMeasurements();
      }
      else
      {
        if ( ( !bkndMeasureInProgress() ) || 
          ( type != bkndMeasureMgr.type() ) )
        {
          throw new MeasureTypeException();
        }
        bkndMeasureMgr.stopMeasurements();
      }
    }
    else
    {
      if ( ( !measureInProgress() ) || ( type != measureMgr.type() ) )
      {
        throw new MeasureTypeException();
      }
      measureMgr.stopMeasurements();
    }
  }
  
  /**
   * args[1] is validated by convertToMeasureType before any stop call, so an invalid type reaches
   * neither the tracker nor a worker.
   */
  private void stopMeasurement(Object[] args, boolean background,
                               boolean factory)
    throws TrackerException
  {
    stopMeasurement(convertToMeasureType(((Integer)(args[1])).intValue()),
                    background,factory);
  }
  
  /**
   * Throws if async delivery is already running. The tracker side starts before the worker, and
   * asyncMgr must exist, which requires a prior connect.
   */
  private void startAsync()
    throws TrackerException
  {
    if ( asyncRunning() )
    {
      throw new AsyncAlreadyStartedException();
    }
    
    // Start the async manager in the Interface and this Thread...
    trackerIntf.startAsync();
    asyncMgr.startAsync();
  }
  
  /**
   * Silently does nothing when async delivery is not running, so disconnect can call it without
   * checking first.
   */
  private void stopAsync()
    throws TrackerException
  {
    if ( !asyncRunning() )
    {
      return;
    }
    
    // Stop the async manager in the Interface and this Thread...
    trackerIntf.stopAsync();
    asyncMgr.stopAsync();
  }
  
  /**
   * Clearing the field makes asyncRunning() return false and makes the listener methods skip the
   * async worker until the next connect creates one.
   */
  private void killAsyncThread()
  {
    if ( null == asyncMgr )
    {
      return;
    }
    asyncMgr.shutdown();
    asyncMgr = null;
  }
  
  /**
   * Calls shutdown on the given worker. A null worker, as before any connect, is ignored.
   */
  private void killMeasureThread(MeasureThread thread)
  {
    if ( null == thread )
    {
      return;
    }
    thread.shutdown();
    thread = null;
  }
  
  /**
   * Stops the async worker first, then the factory background, background and foreground
   * measurement workers.
   */
  private void killAllThreads()
  {
    killAsyncThread();
    killMeasureThread(factoryBkndMeasureMgr);
    killMeasureThread(bkndMeasureMgr);
    killMeasureThread(measureMgr);
  }
  
  /**
   * Resetting the exclusive-access flag lets Busy events resume after a later reconnect.
   */
  private void cleanup()
    throws TrackerException
  {
    killAllThreads();
    exclusiveAccessState = false;
  }
  
  /**
   * While connected, each step can throw a TrackerException that ends the sequence before
   * fireConnect(false), leaving the connection in place. A started-applications check blocks the
   * disconnect first, then async delivery and any running measurements are stopped before the
   * interface disconnect.
   */
  private void disconnect()
    throws TrackerException
  {
    // If the tracker is no longer connected, only the ConnectEvent is fired.
    if ( trackerIntf.connected() )
    {
      // Any non-null result from the interface blocks the disconnect with InterfaceBusyException.
      if ( null != trackerIntf.startedApplications() )
      {
        throw new InterfaceBusyException(Tracker.res.getString("Applications_Still_Running"));
      }
      
      if ( asyncRunning() )
      {
        stopAsync();
      }
      
      if ( bkndMeasureInProgress() )
      {
        stopMeasurement(bkndMeasureMgr.type(),true, false);
      }
      
      if ( factoryBkndMeasureInProgress() )
      {
        stopMeasurement(factoryBkndMeasureMgr.type(),true, true);
      }

      if ( measureInProgress() )
      {
        stopMeasurement(measureMgr.type(),false, false);
      }
      
      trackerIntf.disconnect();
      cleanup();
    }
    
    // Fired even when the tracker was already disconnected. It also raises stopMonitorThread.
    fireConnect(false);
  }

  /**
   * args[1] is the application name, args[2] its parameter string and args[3] the Tracker. The
   * return happens before AddApp has placed the app in its container, because that step is queued.
   */
  private TrackerApp startApplication(Object[] args)
    throws TrackerException
  {
    JComponent c;
    JFrame f = null;
    int index = 0;
    // Start the application...
    String appName = (String)(args[1]);
    Tracker tracker = (Tracker)args[3];
    TrackerApp app;
    
    // With 7 arguments this is an internal call, and args[4] to args[6]
    //   are the JFrame, JComponent and index to use for viewing this applet.
    // Otherwise args[4] is a boolean of whether or not to show the frame.
    if ( 7 == args.length )
    {
      f = (JFrame)args[4];
      if ( null != f )
      {
        // Bring the application window forward
        f.toFront();
      }
      c = (JComponent)args[5];
      index = ((Integer)args[6]).intValue();
    }
    else 
    {
      // For any other length, args[4] must be a Boolean. A new TrackerAppFrame is built, its app
      // panel becomes the container and the index stays 0.
      boolean showFrame = ((Boolean)args[4]).booleanValue();
      f = new TrackerAppFrame(appName,tracker,showFrame);
      c = ((TrackerAppFrame)f).getAppPanel();
      f.setResizable(true);
      f.toFront();
    }
    
    // The same args[2] string is then lowercased by AddApp, so it must be non-null on both paths.
    app = trackerIntf.startApplication(appName,(String)args[2],tracker,f);
    
    // The call has been made, so just queue a request to add the app
    new AddApp(app,c,index,appName,(String) args[2]);
    
    return app;
  }
  
  /**
   * Blocks the calling thread until the app reports itself stable.
   */
  void waitUntilApplicationStable(TrackerApp app)
  {
    app.waitUntilStable();
  }

  /**
   * This and the next three methods call the interface directly on the caller's thread. They
   * bypass the queue and so are not refused while a command is executing.
   */
  public String[] availableApplications()
    throws TrackerException
  {
    return trackerIntf.availableApplications();
  }
  
  public String[] startedApplications()
    throws TrackerException
  {
    return trackerIntf.startedApplications();
  }
  
  public void modifyApplication(String appName, String params)
    throws TrackerException
  {
    trackerIntf.modifyApplication(appName,params);
  }
  
  public void stopApplication(String appName)
    throws TrackerException
  {
    stopApplication(appName,true);
  }
  
  /**
   * Each pass takes one command, executes it outside the lock, then completes it under the lock. A
   * failure of any kind becomes a TrackerException in the response, so one bad command does not
   * end the loop.
   */
  public void run()
  {
    // args[0] should always be an Integer of the command to execute.
    int commandType = NULL_COMMAND;
    Object[] args;
    Object[] retVal = null;
    TrackerException exception;
    while ( !shutdown )
    {
      // Set for commands whose completion fires no CommandCompleteEvent.
      boolean doNotFireCommandComplete = false;
      boolean doNotFireBusy = false;
      try
      {
        exception = null;
        // Block until another command arrives
        command.browse();

        // Take the command and set commandInProgress while we have the lock
        synchronized ( this ) {
          // Removing the command and setting commandInProgress in one locked block means
          // SendCommand can never see an empty queue and a false commandInProgress between the
          // two.
          args = command.receive();
          commandType = (Integer)args[0];
          retVal = new Object[1];
          retVal[0] = null;
          // For example, MOVE 0x10000005 & 0x10000000 equals the flag, so it is abortable, while
          // STOP_MEASURE 11 & 0x10000000 is 0, so it is not.
          commandInProgressIsAbortable = 
              (ABORTABLE_FLAG == (ABORTABLE_FLAG & commandType));
          commandInProgress = true;
          // If an abort is in progress and this command is "abortable",
          // set the command to NULL_COMMAND so nothing gets done.
          if ( abortInProgress && commandInProgressIsAbortable )
          {
            commandType = NULL_COMMAND;
          }
				
          // no reason to fire busy for set exclusive access
          // commands that will cause a change in the
          // exclusiveAccessState boolean, or while exclusive
          // access is held.
          doNotFireBusy = 
            ( ( SET_EXCLUSIVE_ACCESS == commandType ) ||
              ( exclusiveAccessState ) );
          if ( !doNotFireBusy )
          {
            fireBusy(true,measureInProgress(),bkndMeasureInProgress());
          }
        }
          
        switch ( commandType )
        {
          // A caller that queues code 0 itself gets the unexpected-command error unless an abort
          // happens to be pending.
          case NULL_COMMAND:
            if ( abortInProgress )
            {
              throw new AbortedException();
            }
            throw new TrackerException(
              Tracker.res.getString("Thread_Received_Unexpected_Command"));
          // fireConnect(true), which builds the workers and starts the monitor, runs only if
          // connect returns normally.
          case CONNECT:
            trackerIntf.connect((String) args[1],(String) args[2],(String) args[3]);
            fireConnect(true);
            break;
          case INITIALIZE:
            trackerIntf.initialize((Boolean)args[1]);            
            break;
          case DISCONNECT:
            disconnect();
            break;
          case WRITE_ONE_TIME_DATA:
            trackerIntf.writeOneTimeData((DataTag[])(args[1]),
              (Object[])(args[2]));
            break;
          case READ_ONE_TIME_DATA:
            retVal[0] = trackerIntf.readOneTimeData((DataTag[])(args[1]));
            break;
          case GENERAL_COMMAND:
            trackerIntf.trackerCommand((String)(args[1]),(Integer)(args[2]));
            break;
          case TOGGLE_SIGHT_ORIENTATION:
            trackerIntf.toggleSightOrientation();
            break;
          case INITIALIZE_SMART:
          	trackerIntf.initializeSmart((Boolean)(args[1]));
          	break;
					// Unlike CONNECT, this fires no ConnectEvent, so no workers or monitor are
					// created.
					case FACTORY_CONNECT:
            trackerIntf.factoryConnect((String) args[1],(String) args[2],(String) args[3]);				
						break;
					case FACTORY_DISCONNECT:
            // An optional args[1] string selects the overload that takes an IP address.
            if ( args.length > 1 )
            {
              factoryDisconnect((String)args[1]);
            }
            else
            {
              factoryDisconnect();
            }
						break;
					case MOVE:
            // With six elements, two Boolean flags are passed. Otherwise only args[4] is, and any
            // extra elements are ignored.
            if ( 6 == args.length )
            {
              trackerIntf.move((Double)(args[1]),(Double)(args[2]),
                (Double)(args[3]),(Boolean)args[4],(Boolean)args[5]);
            }
            else
            {
              trackerIntf.move((Double)(args[1]),(Double)(args[2]),
                (Double)(args[3]),(Boolean)args[4]);
            }
            break;
          case SEARCH:
            // The overload is chosen by argument count and type. Four elements call (double,
            // double, int). Three elements call (double, double) when args[2] is a Double, else
            // (double, int). Any other length uses only args[1]. For example, {SEARCH, 0.5, 2000}
            // has an Integer second value and calls search(0.5, 2000).
            if ( 4 == args.length )
            {
              trackerIntf.search(
                ((Double)(args[1])).doubleValue(),
                ((Double)(args[2])).doubleValue(),
                ((Integer)(args[3])).intValue());
            }
            else if ( 3 == args.length )
            {
              if(args[2] instanceof Double)
              {
                trackerIntf.search(
                  ((Double)(args[1])).doubleValue(),
                  ((Double)(args[2])).doubleValue());
              }
              else
              {
                trackerIntf.search(
                  ((Double)(args[1])).doubleValue(),
                  ((Integer)(args[2])).intValue());
              }
            }
            else
            {
              trackerIntf.search(((Double)(args[1])).doubleValue());
            }
            break;
          case SEARCH_USING_CAMERA:            
            trackerIntf.searchUsingCamera();
            break;
          case CHECK_ANGULAR_ACCURACY_ERROR:
          	// This case and the others that set doNotFireCommandComplete still post a response and
          	// still fire Busy events unless those are suppressed. They skip only the
          	// CommandCompleteEvent.
          	doNotFireCommandComplete = true;
          	retVal[0] = trackerIntf.checkAngularAccuracyError(
          	  (SimplePointPairData)args[1]);
          	break;
          case CHECK_ADM_AGAINST_IFM:
            doNotFireCommandComplete = true;
            retVal[0] = trackerIntf.checkADMAgainstIFM(
            (SimplePointPairData)args[1]);
            break;
          case HOME:
        	  trackerIntf.home((Boolean)(args[1]));
        	  break;
          case MEASURE_LEVEL:
            retVal[0] = trackerIntf.measureLevel();
            break;
          case MEASURE_MATERIAL_TEMPERATURE:
            retVal[0] = trackerIntf.measureMaterialTemperature();
            break;
          // All six measurement cases share startMeasurement and stopMeasurement, which differ
          // only in the background and factory flags.
          case START_MEASURE:
            startMeasurement(args,false,false);
            break;
          case STOP_MEASURE:
            stopMeasurement(args,false,false);
            break;
          case START_BKND_MEASURE:
            startMeasurement(args,true,false);
            break;
          case STOP_BKND_MEASURE:
            stopMeasurement(args,true,false);
            break;
          case START_FACTORY_BKND_MEASURE:
            startMeasurement(args,true,true);
            break;
          case STOP_FACTORY_BKND_MEASURE:
            stopMeasurement(args,true,true);
            break;
          case START_ASYNC:
            doNotFireCommandComplete = true;
            startAsync();
            break;
          case STOP_ASYNC:
            doNotFireCommandComplete = true;
            stopAsync();
            break;
          case CHANGE_MOTOR_STATE:
            doNotFireCommandComplete = true;
            trackerIntf.changeMotorState(((Boolean)(args[1])).booleanValue());
            break;
          case CHANGE_TRACKING_STATE:
            doNotFireCommandComplete = true;
            trackerIntf.changeTrackingState(
            ((Boolean)(args[1])).booleanValue());
            break;
          case CHANGE_DISTANCE_MEASURE_MODE:
            doNotFireCommandComplete = true;
            trackerIntf.changeDistanceMeasureMode((DistanceMode)(args[1]));
            break;
          case CHANGE_TARGET_TYPE:
            doNotFireCommandComplete = true;
            trackerIntf.changeTargetType((TargetType)(args[1]));
            break;
          case CHANGE_ACTIVE_PROBE:
            doNotFireCommandComplete = true;
            trackerIntf.changeProbe((Probe)(args[1]), 
            		((Boolean)(args[2])).booleanValue());
            break;                      
          case CHANGE_AIR_TEMP_HARDWARE:
            trackerIntf.changeAirTemperatureToHardware();
            break;    
          case CHANGE_AIR_PRES_HARDWARE:
            trackerIntf.changeAirPressureToHardware();
            break;
          case CHANGE_AIR_TEMP_MANUAL:
            trackerIntf.changeAirTemperatureToManual(
              ((Double)args[1]).doubleValue());
            break;    
          case CHANGE_AIR_PRES_MANUAL:
            trackerIntf.changeAirPressureToManual(
              ((Double)args[1]).doubleValue());
            break;    
          case CHANGE_HUMIDITY_HARDWARE:
            trackerIntf.changeHumidityToHardware();
            break;    
          case CHANGE_HUMIDITY_MANUAL:
            trackerIntf.changeHumidityToManual(
              ((Double)args[1]).doubleValue());
            break;
          // args[1] configures the tracker, and args[2] must be an Object[] that is forwarded
          // unchanged to the video worker.
          case START_VIDEO:
            startVideo(args);
            break;
          case STOP_VIDEO:
            stopVideo();
            break;
          case CHECK_CONNECTED:
            doNotFireCommandComplete = true;
            // Boolean results are boxed because the response carries Objects. A caller unboxes
            // retVal[0] after checking it is not a TrackerException.
            retVal[0] = new Boolean(trackerIntf.connected());
            break;
          case CHECK_TARGET_PRESENT:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.targetPresent());
            break;
          case CHECK_TARGET_VALID:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.targetLocationValid());
            break;
          case CHECK_MOTORS_ON:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.motorsOn());
            break;
          case CHECK_TRACKING_ON:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.trackingOn());
            break;
          case CHECK_ADM_CAPABLE:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.admCapable());
            break;
          case CHECK_INTERFEROMETER_CAPABLE:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(
                            trackerIntf.interferometerCapable());
            break;
          case CHECK_BACKSIGHT_ORIENTATION:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.backsightOrientation());
            break;
          case CHECK_LEVEL_CAPABLE:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.levelCapable());
            break;  
          case CHECK_WIRELESS_CAPABLE:
          	doNotFireCommandComplete = true;
          	retVal[0] = new Boolean(trackerIntf.wirelessCapable());
          	break;     
          case CHECK_VIDEO_CAPABLE:
          	doNotFireCommandComplete = true;
          	retVal[0] = new Boolean(trackerIntf.videoCapable());
          	break;
          case CHECK_GESTURES_CAPABLE:
          	doNotFireCommandComplete = true;
          	retVal[0] = new Boolean(trackerIntf.gesturesCapable());
          	break;
          case DID_LAST_AAC_SINCE_INIT_PASS:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.didAACPassSinceInitialization());
            break;
          case CHECK_INITIALIZED:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(
              trackerIntf.initialized(((Boolean)(args[1])).booleanValue()));
            break;
          case MEASURE_EXT_TEMPERATURE_SENSOR:
            retVal[0] = new Double(trackerIntf.measureExternalTempSensor(((Integer)(args[1])).intValue()));
            break;
          case GET_NUM_EXT_TEMP_SENSORS:
            doNotFireCommandComplete = true;
            retVal[0] = new Integer(trackerIntf.numExternalTempSensors());
            break;
          case GET_WEATHER_INFO:
          	doNotFireCommandComplete = true;
            retVal[0] = trackerIntf.getWeatherInfo();
            break;               
          case GET_EXT_TEMP_TYPE:
            doNotFireCommandComplete = true;
            retVal[0] = trackerIntf.externalTempType(((Integer)(args[1])).intValue());
            break;
          case SET_EXT_TEMP_TYPE:
            doNotFireCommandComplete = true;
            trackerIntf.changeExternalTempType( ((Integer)(args[1])).intValue(), (ExtTempType)(args[2])); 
            break;
          case CHECK_TEMP_CFG:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.externalTempTypeChangeable());
            break;
          case CHECK_STANDARD_PRIVILEGE:
          	doNotFireCommandComplete = true;
          	retVal[0] = new Boolean(trackerIntf.standardPrivilege());
          	break;
          case CHECK_ADMIN_PRIVILEGE:
          	doNotFireCommandComplete = true;
          	retVal[0] = new Boolean(trackerIntf.adminPrivilege());
          	break;
          case CHECK_FACTORY_PRIVILEGE:
          	doNotFireCommandComplete = true;
          	retVal[0] = new Boolean(trackerIntf.factoryPrivilege());
          	break;
          case START_APPLICATION:
            doNotFireCommandComplete = true;
            // The response carries the TrackerApp object, while its insertion into the container
            // happens later through AddApp.
            retVal[0] = startApplication(args);
            break;
          case SAMPLE_RATE:
            doNotFireCommandComplete = true;
            retVal[0] = new Integer(trackerIntf.sampleRate());
            break;
          // Both file commands carry ABORTABLE_FLAG. readFileAbort and writeFileAbort offer
          // direct, unqueued ways to stop them.
          case READ_FILE:
            trackerIntf.readFile((String)(args[1]),(String)(args[2]));
            break;
          case WRITE_FILE:
            trackerIntf.writeFile((String)(args[1]),(String)(args[2]));
            break;
          case SET_ALARM_CFG:
            doNotFireCommandComplete = true;
            trackerIntf.changeAlarmCfg((Integer)(args[1]),
              (AlarmType)(args[2]));
            break;
          case GET_ALARM_CFG:
            doNotFireCommandComplete = true;
            retVal[0] =
              trackerIntf.alarmCfg(((Integer)(args[1])).intValue());
            break;
          case DIAGNOSTIC_HISTORY:
            retVal[0] = trackerIntf.diagnosticHistory();
            break;
          case ALARM_HISTORY:
            retVal[0] = trackerIntf.alarmHistory();
            break;
          case STATUS_HISTORY:
            retVal[0] = trackerIntf.statusHistory();
            break;
          case SET_EXCLUSIVE_ACCESS:
            doNotFireCommandComplete = true;
            boolean exclusiveAccess = ((Boolean)(args[1])).booleanValue();
            // A Busy event fires only when the state actually changes: entering exclusive access
            // reports the command manager busy and leaving reports it idle. Since doNotFireBusy is
            // always true for this command, this is the only Busy event it can produce.
            if ( exclusiveAccessState != exclusiveAccess )
            {
              exclusiveAccessState = exclusiveAccess;
              fireBusy(exclusiveAccess,measureInProgress(),bkndMeasureInProgress());
            }
            break;
          case GET_DISTANCE_MODE:
            doNotFireCommandComplete = true;
            retVal[0] = trackerIntf.distanceMeasureMode();
            break;
          case GET_TARGET_TYPE:
            doNotFireCommandComplete = true;
            retVal[0] = trackerIntf.targetType();
            break;
          case CHANGE_LED_STATE:
            trackerIntf.changeLedState(((Integer)(args[1])).intValue(),
                                       ((Integer)(args[2])).intValue());
            break;
          case READY_TO_INITIALIZE:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(
              trackerIntf.readyToInitialize(((Boolean)(args[1])).booleanValue()));
            break;
          case RELEASE_LOCK:
            trackerIntf.releaseLock();
            break;
          case START_SLEW:
            // Four elements pass three doubles. Otherwise only args[1] and args[2] are used.
            if(4 == args.length)
            {
              trackerIntf.startSlew(((Double)(args[1])).doubleValue(),
                                    ((Double)(args[2])).doubleValue(),
                                    ((Double)(args[3])).doubleValue());
            }
            else
            {
              trackerIntf.startSlew(((Double)(args[1])).doubleValue(),
                                    ((Double)(args[2])).doubleValue());
            }
            break;
          case STOP_SLEW:
            trackerIntf.stopSlew();
            break;
          case GET_STABILITY_WAIT_STATE:
            retVal[0] = new Integer(trackerIntf.smartWarmupWaitState());
            break;
          case HOME_IF_TARGET_PRESENT:
            // Returns the Boolean result of the two-argument home call, unlike HOME, which returns
            // nothing.
            retVal[0] = new Boolean(
              trackerIntf.home(((Boolean)(args[1])).booleanValue(),
                               ((Boolean)(args[2])).booleanValue()));
            break;
          case RESET_CAMERAS:
            trackerIntf.resetCameras();
            break;
          // args[1] to args[5] must be Double and args[6] Boolean, or the casts fail and the error
          // is wrapped by the generic handler.
          case COMBO_SEARCH:
            trackerIntf.comboSearch((Double)(args[1]),(Double)(args[2]),
              (Double)(args[3]),(Double)(args[4]),(Double)(args[5]),
              (Boolean)(args[6]));
            break;
          case COMBO_SEARCH_INTERNAL:
            trackerIntf.comboSearchInternal((Double)(args[1]),
              (Double)(args[2]),(Double)(args[3]));
            break;
          case GET_BATTERY_CHARGE_REMAINING:
          	doNotFireCommandComplete = true;
          	retVal[0] = new Integer(trackerIntf.batteryChargeRemaining(
          	    ((Integer)(args[1])).intValue()));
          	break;
          case GET_BATTERY_STATE:
          	doNotFireCommandComplete = true;
          	retVal[0] = new Integer(trackerIntf.batteryState(
            	    ((Integer)(args[1])).intValue()));
            	break;
          case CHANGE_POWER_BUTTON_STATE:
            doNotFireCommandComplete = true;
            trackerIntf.changePowerButtonState(
                ((Boolean)(args[1])).booleanValue());
            break;
         case GET_POWER_BUTTON_STATE:
           doNotFireCommandComplete = true;
           retVal[0] = new Boolean(trackerIntf.powerButtonState());
           break;
         case REBOOT_TRACKER:
           doNotFireCommandComplete = true;
           trackerIntf.reboot();
           break;
         case GET_FOLLOW_ME_MODE:
           doNotFireCommandComplete = true;
           retVal[0] = new Boolean(trackerIntf.isFollowMeOn());
           break;
         case CHANGE_FOLLOW_ME_MODE:
           doNotFireCommandComplete = true;
           trackerIntf.changeFollowMeState(((Boolean)(args[1])).booleanValue());
           break;
         case GET_FOLLOW_ME_SEARCH_RADIUS:
           doNotFireCommandComplete = true;
           retVal[0] = new Double(trackerIntf.getFollowMeSearchRadius());
           break;
         case CHANGE_FOLLOW_ME_SEARCH_RADIUS:
           doNotFireCommandComplete = true;
           trackerIntf.changeFollowMeSearchRadius(
             ((Double)(args[1])).doubleValue());
           break;
         case CHECK_FOLLOW_ME_CAPABLE:
           doNotFireCommandComplete = true;
           retVal[0] = new Boolean(trackerIntf.isFollowMeCapable());
           break;   
         case CHECK_SIX_DOF_CAPABLE:
          doNotFireCommandComplete = true;
          retVal[0] = new Boolean(trackerIntf.sixDofCapable());
          break;
         case GET_AVAILABLE_PROBES:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.availableProbes();
           break;
         case ADD_NEW_PROBE:
           doNotFireCommandComplete = true;
           trackerIntf.addProbe((Probe)args[1]); 
           break; 
         case MODIFY_PROBE:
           doNotFireCommandComplete = true;
           trackerIntf.modifyProbe((Probe)args[1]); 
           break;
         case REMOVE_PROBE:
           doNotFireCommandComplete = true;
           trackerIntf.removeProbe((Probe)args[1]); 
           break;
         case GET_ACTIVE_PROBE:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.probe();
           break;
         case GET_ACTIVE_PROBE_ADAPTER:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.probeAdapter();
           break;
         case CHECK_PROBE_ADAPTER_CONNECTED:
           doNotFireCommandComplete = true;
           retVal[0] = new Boolean(trackerIntf.probeAdapterConnected());
           break;
         case CALC_PROBE_CALIBRATION_PARAMS:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.calibrateProbeTip(
             (double [])args[1], (double [])args[2], (double [])args[3],
             (double [])args[4], (double [])args[5], (double [])args[6]);
           break;
         case UPDATE_PROBE_CALIBRATION:
           doNotFireCommandComplete = true;
           trackerIntf.updateProbeCompensationParameters((Probe)args[1],
             (ProbeCompensationData)args[2]);
           break;
         case CALC_PROBE_COMPENSATION_PARAMS:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.calcProbeCompensationParameters(
           (double [])args[1], (double [])args[2], (double [])args[3],
           (double [])args[4], (double [])args[5], (double [])args[6]);
           break;
         case CALC_ISO_PROBE_CALIBRATION_PARAMS:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.calibrateISOProbeTip((double [])args[1],
           (double [])args[2], (double [])args[3]);
           break;
         case CHECK_SIXDOF_ENABLED:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.sixDofEnabled();
           break;
         case CHANGE_SIXDOF_ENABLE_STATE:
           doNotFireCommandComplete = true;
           trackerIntf.changeSixDofEnableState((Boolean)args[1]);
           break;
         case PROBE_BATTERY_CHARGE_REMAINING:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.probeBatteryChargeRemaining();
           break;
         case ENABLE_PROBE_BUTTON_EVENTS:
           doNotFireCommandComplete = true;
           // Alarms 21 to 24 report the probe adapter user buttons 1 to 4.
           for(int n=21; n <= 24; n++)
           {
             // For n = 21 the command text is "configure_alarm 21 enable
             // sixdof.probe_adapter.user_button.1.value change". The value 18000 is passed as the
             // second argument, in the same position as GENERAL_COMMAND's args[2].
             String alarmCmd = "configure_alarm " + n + " enable " + 
                 "sixdof.probe_adapter.user_button." + (n-20) + ".value change";
             trackerIntf.trackerCommand(alarmCmd, 18000);
           }
           break;
         case REMOVE_ALL_PROBES:
           doNotFireCommandComplete = true;
           trackerIntf.removeAllProbes();
           break;
         case REMOVE_ALL_FACTORY_PROBES:
           doNotFireCommandComplete = true;
           trackerIntf.removeAllFactoryProbes();
           break;
				 case UPDATE_PROBE_COMPENSATION:
           doNotFireCommandComplete = true;
           trackerIntf.updateProbeCompensationParameters((Probe)args[1],
             ((Double)(args[2])).doubleValue(), 
						 ((Double)(args[3])).doubleValue(), 
						 ((Double)(args[4])).doubleValue());
					break;
				 case GET_FOLLOW_ME_PASSIVE_TO_ACTIVE_DELAY:
           doNotFireCommandComplete = true;
           retVal[0] = new Double(trackerIntf.getDelayFromPassiveToActiveFollowMe());
           break;
				case SET_FOLLOW_ME_PASSIVE_TO_ACTIVE_DELAY:
					doNotFireCommandComplete = true;
           trackerIntf.setDelayFromPassiveToActiveFollowMe(((Double)(args[1])).doubleValue());
					break;
         case GET_IP_ADDRESS:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.getIPAddress();
           break;
         case GET_SERIAL_NUMBER:
           doNotFireCommandComplete = true;
           retVal[0] = trackerIntf.getSerialNumber();
          	break;
          case PROBE_BATTERY_STATE:
            doNotFireCommandComplete = true;
            retVal[0] = trackerIntf.probeBatteryState();
            break;
          case PROBE_BATTERY_STATE_CHANGE_EVENT_SUPPORTED:
            doNotFireCommandComplete = true;
            retVal[0] = trackerIntf.probeBatteryStateChangeEventSupported();
            break;
          case CHANGE_GESTURE_STATE:
            doNotFireCommandComplete = true;
            trackerIntf.changeGestureState(((Boolean)(args[1])).booleanValue());
            break;
          case WIRLESS_STATE_CHANGE_SUPPORTED:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.wirelessStateChangeSupported());
            break;
          case CHANGE_WIRELESS_STATE:
            doNotFireCommandComplete = true;
            trackerIntf.changeWirelessState(((Boolean)(args[1])).booleanValue());
            break;
          case CHECK_WIRELESS_ON:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.wirelessOn());
            break;
          case CHECK_GESTURE_STATE_ON:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.gestureRecognitionOn());
            break;
          case GET_APPLICATION_RESULTS:
            doNotFireCommandComplete = true;
            retVal[0] = trackerIntf.applicationResults((String)(args[1]));
            break;          
          // These five cases return a value yet still fire a CommandCompleteEvent, because they
          // leave doNotFireCommandComplete false.
          case RUN_AUTOMATED_COMP:
            retVal[0] = new Integer(trackerIntf.runAutomatedComp());
            break;
          case HOME_REQUIRED:
            retVal[0] = new Boolean(trackerIntf.homeRequired());
            break; 
          case AUTOMATED_COMP_REQUIRED:
            retVal[0] = new Boolean(trackerIntf.autoCompRequired());
            break;
          case AUTO_COMP_CAPABLE:
            retVal[0] = new Boolean(trackerIntf.autoCompCapable());
            break;
          case TRK_BATTERY_EVENT_CAPABLE:
            retVal[0] = new Boolean(trackerIntf.trackerBatteryEventCapable());
            break;
          case CHANGE_LASER_STATE:
            doNotFireCommandComplete = true;
            trackerIntf.changeLaserState(((Boolean)(args[1])).booleanValue());
            break;
          case CHECK_LASER_ON:
            doNotFireCommandComplete = true;
            retVal[0] = new Boolean(trackerIntf.laserOn());
            break;
          // Unknown codes, including an abortable code with no case, are reported through the
          // response and the events like any other failure.
          default:
            throw new TrackerException(
              Tracker.res.getString("Thread_Received_Unexpected_Command"));
        }
      }
      // Should only catch TrackerExceptions from the calls above.
      catch ( TrackerException e )
      {
        // The exception takes the place of the result, so callers tell success from failure by
        // checking the type of retVal[0].
        retVal[0] = e;
        exception = e;
      }
      catch ( Exception e )
      {
        // Runtime failures such as a wrong argument type or a missing array element are wrapped
        // with the numeric command code appended. For example, a negative count for START_MEASURE
        // yields "java.lang.IllegalArgumentException: 10".
        TrackerException te = 
          new TrackerException(e.toString() + ": " + commandType);
        retVal[0] = te;
        exception = te;
      }
      
      try
      {
        // Completion runs under the lock, so ReceiveSpecificResponse and SendCommand see
        // lastCommandExecuted, commandInProgress and the posted response change together. The
        // response is sent before the CommandCompleteEvent, so a listener can already read it.
        synchronized ( this )
        {
          lastCommandExecuted = commandType;
          commandInProgress = false;
          if ( abortInProgress )
          {
            abortInProgress = false;
            // Wakes an abort() blocked in wait(100) so it can return without waiting for its next
            // timeout.
            this.notify();
          }
          response.send(retVal);
  
          // Now fire an event informing all listeners that a 
          // CommandComplete has arrived with the specified
          // TrackerException.
          if ( !doNotFireCommandComplete )
          {
            fireCommandComplete(exception);
          }
          if ( !doNotFireBusy )
          {
            fireBusy(false,measureInProgress(),bkndMeasureInProgress());
          }
        }
      }
      // ignore IO exceptions
      catch ( IOException ioe ) {}
    }
    
    // Shutting down interface.
    // Disconnect the inferface and close the queues...
    // Ignore exceptions, since we have no one to tell...
    try
    {
      // On exit the tracker is disconnected if still connected. Failures are ignored, for example
      // when applications are still running, and the response queue is closed regardless.
      disconnect();
    }
    catch ( TrackerException e ) {}
    response.close();
  }
  
  /**
   * Not synchronized, so it can run while a command is executing. Closing the command queue ends
   * run()'s wait for new work. A command still running gets one second to finish before the thread
   * is interrupted.
   */
  public void shutdown()
  {
    shutdown = true;
    command.close();
    
    if ( commandInProgress )
    {
      try
      {
        Thread.sleep(1000);
      }
      catch ( InterruptedException e ) {}
    }
    
    if ( commandInProgress )
    {
      thread.interrupt();
    }
  }
  
  /**
   * Does nothing unless the interface is busy and no abort is already pending. It retries up to 50
   * times with 100 ms waits, about five seconds plus the time spent in trackerIntf.abort(), then
   * clears the flag itself if run() has not.
   */
  public void abort()
  {
    int numTries = 0;
    synchronized ( this )
    {
      if ( !abortInProgress && isBusy() )
      {
        abortInProgress = true;
        while ( true )
        {
          numTries++;
          try
          {
            // When the busy state comes only from a queued command, no tracker abort is sent. The
            // raised flag makes run() skip that command if it is abortable.
            if ( commandInProgress && commandInProgressIsAbortable )
            {
              trackerIntf.abort();
              // wait releases this object's monitor, letting run() enter its completion block,
              // clear abortInProgress and call notify.
              wait(100);
            }
            else
            {
              wait(100);
            }
          }
          catch ( InterruptedException e ) {}
          if ( !abortInProgress || ( numTries >= 50 ) ) break;
        }
        if ( abortInProgress )
        {
          abortInProgress = false;
        }
      }
    }
  }
  
  /**
   * Called directly on the caller's thread rather than queued, so it can reach a READ_FILE that is
   * still executing on the command thread.
   */
  public void readFileAbort()
  {
    trackerIntf.readFileAbort();
  }
  
  public void writeFileAbort()
  {
    trackerIntf.writeFileAbort();
  }
  
  private void factoryDisconnect() throws TrackerException
  {
    trackerIntf.factoryDisconnect();
  }
  
  /**
   * The tracker decides whether anything was stopped. A null result means no removal and no event.
   * When an app is returned, the stopped ApplicationEvent fires on the caller's thread right away,
   * possibly before the queued removal from its container has run.
   */
  public void stopApplication(String appName, boolean fireEvent)
    throws TrackerException
  {
    TrackerApp app = trackerIntf.stopApplication(appName,fireEvent);
    if ( null != app )
    {
      // Queue removal of the application from its parent component...
      new RemoveApp(app);

      // Now fire a ApplicationEvent with a boolean of false for not running.
      fireApplication(appName,false);
    }
  }
 
  /**
   * The tracker starts before the worker, so a TrackerException from the tracker leaves the video
   * worker idle.
   */
  private void startVideo(Object[] args)
  throws TrackerException
  {    
    trackerIntf.startVideo((VideoCfg)args[1]);
    Object[] threadArgs = (Object[]) (args[2]);
    videoMgr.startVideo(threadArgs);
  }
  
  /**
   * Stops in the reverse order of startVideo: the worker first, then the tracker.
   */
  private void stopVideo()
  throws TrackerException
  {
    videoMgr.stopVideo();
    trackerIntf.stopVideo();
  }
  
  /**
   * Same freeze, update, unfreeze sequence as the measurement listeners, applied to the video
   * worker, which shares dataListenerList.
   */
  public synchronized void addVideoDataListener(VideoDataListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != videoMgr )
    {
      videoMgr.freezeEvents();
    }
    // Update the dataListenerList...
    dataListenerList.add(VideoDataListener.class,listener);
    
    // Update the listenerlists.
    if ( null != videoMgr )
    {
      videoMgr.updateListeners(dataListenerList);
      
      // And unfreeze the buffer.
      videoMgr.unfreezeEvents();
    }
  }
  
  public synchronized void removeVideoDataListener(
    VideoDataListener listener)
  {
    // Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != videoMgr )
    {
      videoMgr.freezeEvents();
    }
    
    // Update the dataListenerList...
    dataListenerList.remove(VideoDataListener.class,listener);
    
    // Update the listenerlists.
    if ( null != videoMgr )
    {
      videoMgr.updateListeners(dataListenerList);
      
      // And unfreeze the buffer.
      videoMgr.unfreezeEvents();
    }
  }
  
  /**
   * Returns false before the first connect, when no video worker exists.
   */
  public boolean videoInProgress()
  {
    if ( null == videoMgr )
    {
      return false;
    }
    return videoMgr.isBusy();
  }
  
  private void factoryDisconnect(String ipAddress) throws TrackerException
  {
    trackerIntf.factoryDisconnect(ipAddress);
  }
	
	public synchronized void addProbeButtonListener(
		ProbeButtonListener listener)
	{
		// Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    // Update the listenerList...
    listenerList.add(ProbeButtonListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
	}
	
	public synchronized void removeProbeButtonListener(
		ProbeButtonListener listener)
	{
		// Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    
    // Update the listenerList...
    listenerList.remove(ProbeButtonListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
	}
	
	/**
	 * Moves the current probe button listeners aside so that only the factory listener receives
	 * button events. For example, with listeners A and B registered, adding F saves [A, B] and
	 * leaves [F]. A second call before the matching remove overwrites the saved array with [F].
	 */
	public synchronized void addFactoryProbeButtonListener(
		ProbeButtonListener listener)
	{
		// Freeze events while adding or removing event listeners.
    // Buffer returned is being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
		// Save all current listeners
		probeButtonListeners = 
			listenerList.getListeners(ProbeButtonListener.class);
		// Remove all current listeners from the listener list
		for(int i = 0; i < probeButtonListeners.length; i++)
		{
			listenerList.remove(ProbeButtonListener.class, 
				(ProbeButtonListener)probeButtonListeners[i]);
		}

    // Update the listenerList...
		// and add the factory listener
    listenerList.add(ProbeButtonListener.class,listener);
    
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
	}
	
	/**
	 * Must follow addFactoryProbeButtonListener, since it iterates the saved array. Continuing the
	 * example, removing F restores [A, B].
	 */
	public synchronized void removeFactoryProbeButtonListener(
		ProbeButtonListener listener)
	{
		// Freeze events while adding or removing event listeners.
    // Buffer returned is the being events encountered while frozen.
    if ( null != asyncMgr )
    {
      asyncMgr.freezeEvents();
    }
    
    // Update the listenerList...
    listenerList.remove(ProbeButtonListener.class,listener);
		// Add all old listeners
		for(int i=0; i<probeButtonListeners.length; i++)
		{
			listenerList.add(ProbeButtonListener.class,
				(ProbeButtonListener)probeButtonListeners[i]);
		}
    // Update the listenerlists.
    if ( null != asyncMgr )
    {
      asyncMgr.updateListeners(listenerList);
      
      // And unfreeze the buffer.
      asyncMgr.unfreezeEvents();
    }
	}
  
  /**
   * Probes the tracker's reachability about every 200 ms and fires an AvailableEvent to the
   * AvailableListeners in listenerList on each change. It also logs outages in availableList as
   * "downMillis,upMillis" strings.
   */
  private class ConnectionMonitorThread implements Runnable
  {
    String ipAddr = "";
    /**
     * Starts false, so the first reachable probe counts as a change and fires an available event.
     */
    boolean lastState = false;
    /**
     * Holds the start time of the outage in progress, then the finished "down,up" pair just before
     * it is logged.
     */
    String timestamps = "";
    boolean startStore = false;
    
    public ConnectionMonitorThread(String ip) 
    {
      ipAddr = ip;
      
      // The log is shared with the outer object and cleared on each new monitor, that is, on each
      // connect with a known IP address.
      availableList.clear();
      
      Thread availableThread = new Thread(this,"Monitor Thread");
      availableThread.setDaemon(true);
      availableThread.start();
    } 
    
    public void run()
    {
      // Reads the outer stopMonitorThread flag each pass, which fireConnect(false) raises.
      while(!CommandThread.this.stopMonitorThread)
      {
        boolean available = CommandThread.this.sendPingRequest(this.ipAddr);
        if(lastState != available)
        {
          AvailableEvent evt = new AvailableEvent(this,available);
          // Logging starts at the first drop while no timestamp is held and never switches off.
          // For example, starting reachable: a drop at T1 sets timestamps to "T1", recovery at T2
          // logs "T1,T2", and a later drop at T3 resets timestamps to "T3". If the first probe
          // fails, lastState is already false, so nothing fires until the tracker becomes
          // reachable.
          if(timestamps.equals("") && !available)
            startStore = true;
          
          if(startStore)
          {
            // The oldest entry is dropped only when the size exceeds AVAILABLE_LIMIT before a
            // change is handled. With a limit of 50 the log peaks at 51 entries: 50 is kept, one
            // is added, and at 51 one is removed before the next add.
            if(CommandThread.this.availableList.size() > CommandThread.this.AVAILABLE_LIMIT)
              CommandThread.this.availableList.remove(CommandThread.this.availableList.get(0));
            
            if(available)            
            {
              timestamps = timestamps +"," + String.valueOf(System.currentTimeMillis());
              CommandThread.this.availableList.add(timestamps);
            }
            else
              timestamps = String.valueOf(System.currentTimeMillis());              
          }
          
          // Get the listener list from the EventListenerList...
          Object[] listeners = listenerList.getListenerList();

          // Walk through each listener until we find AvailableListeners.
          // Dispatch an AvailableEvent to each one.
          for ( int i = 0, j = listeners.length; i < j; i += 2 )
          {
            if ( listeners[i] == AvailableListener.class )
            {
              ((AvailableListener)(listeners[i+1]))
                .availabilityChanged(evt);
            }
          }          
          lastState = available;
        }
        try
        {
          // Interruptions are ignored. Only the stop flag ends the loop.
          Thread.sleep(200);
        } catch (InterruptedException e) {
        }
      }      
    }
  
  } 
  
  /**
   * A null address reports unreachable. An unresolvable host name or other IOException also
   * reports false. isReachable(200) waits at most 200 ms per probe.
   */
  private boolean sendPingRequest(String ipAddr) 
  {    
    
    if(null==ipAddr)
      return false;
    try 
    { 
      InetAddress address = InetAddress.getByName(ipAddr); 
      boolean isReachable =  address.isReachable(200);

      if (isReachable) 
      { 
        return true;
      } 
      else 
      { 
        return false;
      } 
    } catch (IOException e) 
    { 
      return false;
    } 
  }
  
  /**
   * Available events come from the monitor thread, which exists only after a connect that reported
   * an IP address.
   */
  public void addAvailableListener(AvailableListener listener) 
  {
    listenerList.add(AvailableListener.class,listener); 
  }
  
  public void removeAvailableListener(AvailableListener listener) 
  {
    listenerList.remove(AvailableListener.class,listener);
  }
  
  /**
   * Returns a snapshot array, so later log changes do not affect the caller's copy. Each entry is
   * a "downMillis,upMillis" pair.
   */
  public String[] getAvailableLog() { 
    return availableList.toArray(new String[availableList.size()]); }
  
  /**
   * Replaced on each connect with a known IP address.
   */
  ConnectionMonitorThread monitorThread = null;
  /**
   * Shared by every monitor's loop. fireConnect clears it before starting a monitor and raises it
   * on disconnect.
   */
  boolean stopMonitorThread = false;
  /**
   * Outage-log bound checked in ConnectionMonitorThread.run. The log can reach one entry more than
   * this value.
   */
  int AVAILABLE_LIMIT = 50;
  /**
   * A Vector is synchronized per call, which suits its use by the monitor thread alongside callers
   * of getAvailableLog.
   */
  Vector<String> availableList = new Vector<String>();
}
