/*
 * Holds the fixed user-facing text for the simulator's setup panels and dialogs: tab titles and
 * tooltips, dialog titles, button captions, and the validation, confirmation and error messages
 * for trackers, nests, targets, material temperature and noise. It also holds one numeric triple,
 * TMR_LOCATION. The class is final and only declares public static final fields, so callers read
 * the values directly and never create an instance. The arrays are position-based, so an element's
 * meaning comes only from its index.
 */
package smx.tracker.AppsKeystoneSim.SimulatorAPI;

public final class Constants {
  // Tracker panel
  //=============================================================================
  //controlPanelLayout
  public static final String PANEL_TITLE[] = {"Trackers", "Nests", "Targets", "MaterialTemp.", "General"};
  public static final String PANEL_TAB_TIP[] = {"Click here to set up tracker", "Click here to set up nest", "Click here to set up target", 
	                   "Click here to set up temperature", "Click here to set up general information"};

  //TrackerButtonLayout
  public static final String TRACKER_DIALOG_TITLE[] = {"New Tracker", "Move Tracker Absolute Location", "Move Tracker relative Location", "Change IP"};
  public static final String TRACKER_DELETE = "Are you sure you want to delete this tracker?";
  //TrackerPanel
  public static final String TRACKERBUTTON[] = {"New...", "Move Absolute...", "Move Relative...", "Change IP...", "Delete"};
  //TrackerDialog
  public static final String TRACKER_EMPTY = "Please provide a tracker name.";
  public static final String TRACKER_IPEMPTY = "Please provide an IP address";
  public static final String TRACKER_LOC = "Please provide tracker's complete position";
  public static final String TRACKER_NEAR = "This tracker is too close to another tracker, please enter another position.";
  public static final String TRACKER_CLOSE = "This tracker is too close to a nest, please enter another position.";
  public static final String TRACKER_DUPLICATE = "This tracker name already exist, please enter another name";
  public static final String TRACKER_IPDUPLICATE = "This IP address already exist, please enter another IP address";
  public static final String TRACKER_INVALIDIP = "This is an invalid IP address, please enter a valid IP address";
  public static final String TRACKERLIST_EMPTY = "There is no more tracker to delete.";

  //Nest Panel
  //=============================================================================
  //NestButtonLayout
  public static final String NEST_DIALOG_TITLE[] = {"New Nest", "Move Nest Absolute Location", "Move Nest Relative Location"};
  public static final String NEST_DELETE = "The target in this nest will also be deleted, are you sure you want to delete this nest?";
  public static final String NEST_DELETE_NOTARGET = "Are you sure you want to delete this nest?";
  //NestPanel
  public static final String NESTBUTTON[] = {"New...", "Move Absolute...", "Move Relative...", "Delete"};
  //NestDialog
  public static final String NEST_EMPTY = "Please provide a nest name";
  public static final String NEST_LOC = "Please provide nest's complete position";
  public static final String NEST_DUPLICATE = "This nest name already exsit, please enter another name.";
  public static final String NEST_NEAR = "This nest is too close to another nest, please enter another position.";
  public static final String NEST_CLOSE = "This nest is too close to a tracker, please enter another position.";
  public static final String NESTLIST_EMPTY = "There is no nest to delete.";
  public static final String NEST_FRONT= "Please enter a front sight location";

  //Target Panel
  //=============================================================================
  //TargetButtonLayout
  public static final String TARGET_DIALOG_TITLE[] = {"New Target", "Move Target"};
  public static final String TARGET_DELETE = "Are you sure you want to delete this target?";
  //TargetPanel
  public static final String TARGETBUTTON[] = {"New...", "Move...", "Delete", "Toggle Block"};
  //TargetDialog
  public static final String TARGET_EMPTY = "Please provide a target name.";
  public static final String TARGET_DUPLICATE = "This target name already exsit, please enter another name";
  public static final String TARGETLIST_EMPTY = "There is no target to delete.";
  public static final String NO_TARGET = "There is no target to move";

  //Material Temperature Panel
  //=============================================================================
  public static final String MATERIAL_TEMP_TITLE = "Modify Material Temperature";
  public static final String MATERIAL_TEMP_EMPTY = "Please provide a temperature.";
  public static final String MODIFY_NOISE_TITLE = "Modify Noise Level";
  public static final String MODIFY_NOISE_EMPTY = "Please provide complete set of noises";

  // Error,Warning Constants
  //===============================================================================
  public static final String CONFIRM_DELETE = "Delete confirmation";
  public static final String WARN = "Warning";
  public static final String ERR = "Error";
  public static final String FILE_FORMAT_ERROR = "File corruption";
  
  /**
   * The middle element converts 135 degrees to radians, about 2.356. The (double) cast is needed
   * because the integer division 135/180 would give 0.
   */
  public static final double TMR_LOCATION[] = {0, (double)135/180*Math.PI, 0.14};
}
