package smx.tracker;
import java.util.Date;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;

public class TrackerCypher implements TrackerInterface {

  private CypherFtp ftpClient = null;

  /**
     * Blocking send
     */
  private void storeOneTimeData(CypherFtp ftpClient, DataTag[] dTags, Object[] values)
      throws TrackerException {
      int nmax_tries = 3;
      TrackerException catEx = null;
      writeOneTimePoints(ftpClient, dTags);
      int i;
      // A failed start (reply other than 150, or an FtpException) is thrown at once without a
      // retry. Only errors while writing the values or at sendEnd lead to another try, up to three
      // in all.
      for (i = 0; i < nmax_tries; ++i) {
          catEx = null;
          try {
              logLine("in storeOneTimeData sendFTPStart : " + (new Date()).toString());
              int code = sendFTPStart(ftpClient, "\\data\\singlbin.dat");
              logLine("out storeOneTimeData sendFTPStart : " + code + ":" + (new Date()).toString());
              if (150 != code) {
                  logLine("storeOneTimeData sendFTPStart exceptionFromResponse : " + (new Date()).toString());
                  throw exceptionFromResponse(ftpClient, code);
              }
          } catch (FtpException e) {
              throw convertFtpExc(e);
          }
          // Each values[m] must be the boxed type that its dtypes[m] code expects (1 Short, 2
          // Integer, 3 Long, 4 Double), or the cast in writeDataElement throws ClassCastException.
          int dtypes[] = createTypeList(dTags);
          logLine("in storeOneTimeData writeDataElement : " + (new Date()).toString());
          try {
              for (int m = 0; m < dTags.length; ++m) {
                  writeDataElement(ftpClient, values[m], dtypes[m]);
              }
              logLine("out storeOneTimeData writeDataElement : " + (new Date()).toString());
          } catch (FtpException e) {
              catEx = convertFtpExc(e);
          } finally {
              try {
                  logLine("in storeOneTimeData sendEnd : " + (new Date()).toString());
                  int code = ftpClient.sendEnd(10000);
                  logLine("out storeOneTimeData sendEnd : " + (new Date()).toString());
                  if (226 != code) {
                      logLine("storeOneTimeData sendEnd exceptionFromResponse: " + (new Date()).toString());
                      // A reply other than 226 replaces any error kept from writing the values.
                      catEx = exceptionFromResponse(ftpClient, code);
                  }
              } catch (FtpException e) {
                  if (null == catEx) {
                      catEx = convertFtpExc(e);
                  }
              }
          }
          if (null == catEx) {
              break;
          }
      }
      // The loop ends with i == nmax_tries only when all three tries failed. A successful try
      // breaks out early with catEx null.
      if (nmax_tries == i && null != catEx) {
          logLine("storeOneTimeData maxtries throw ex: " + (new Date()).toString());
          throw catEx;
      }
  }

  /**
   * Write the given values for the given data tags to the tracker.
   */
  public synchronized void writeOneTimeData(DataTag[] dTags, Object[] values) throws TrackerException {
    readyForCommand();
    storeOneTimeData(this.ftpClient, dTags, values);
  }

  /**
     * Write a value of the given type into the data file. Every element takes 8 bytes.
     */
  private static void writeDataElement(CypherFtp ftpClient, Object value, int type)
      throws FtpException {

      // Every case fills exactly 8 bytes: 1+1+2+4 for type 1, 2+2+4 for type 2, 4+4 for type 3 and
      // one 8-byte double for type 4. readDataElement skips the same padding, so the two methods
      // must change together. An unknown type writes no bytes.
      switch (type) {

          case 1:

              // Only the low 8 bits of the Short are sent. For example, 300 becomes 44.
              byte sx = ((Short) value).byteValue();
              // first byte is character
              ftpClient.sendByte((byte) (sx & 0xff));
              // second byte is zero.
              ftpClient.sendByte((byte) 0);
              // 6 bytes alignment
              ftpClient.sendUnsignedShort(0);
              ftpClient.sendUnsignedInt(0L);
              break;

          case 2:
              ftpClient.sendUnsignedShort(((Integer) value).intValue());
              ftpClient.sendUnsignedShort(0);
              ftpClient.sendUnsignedInt(0L);
              break;

          case 3:
              ftpClient.sendUnsignedInt(((Long) value).longValue());
              ftpClient.sendUnsignedInt(0L);
              break;

          case 4:
              ftpClient.sendDouble(((Double) value).doubleValue());
              break;

          default:
              break;
      } // switch
  }

  /**
     * Get named objects from binary interface.
     * 
     */
  static Object[] getTagData(CypherFtp ftpClient, DataTag[] dTags) throws TrackerException {

      Object vals[] = null;
      // No retry at this level. The tag names are sent once, and only the read of the values is
      // retried inside readOneTimePoints.
      int nmax_tries = 1;

      writeOneTimePoints(ftpClient, dTags);
      TrackerException catEx = null;
      for (int i = 0; i < nmax_tries; ++i) {
          catEx = null;
          try {
              vals = readOneTimePoints(ftpClient, dTags);
          } catch (TrackerException e) {
              catEx = e;
          }
          if (null == catEx) {
              break;
          }
      }
      if (null != catEx) {
          throw catEx;
      }
      return vals;
  }

  /**
   * Read the current values of the given data tags from the tracker.
   */
  public synchronized Object[] readOneTimeData(DataTag[] dTags) throws TrackerException {
    readyForCommand();
    return getTagData(this.ftpClient, dTags);
  }

  /**
   * Read the values of the previously sent data tags, retrying up to three times.
   */
  private static Object[] readOneTimePoints(CypherFtp ftpClient, DataTag[] readDTags)
      throws TrackerException {
      TrackerException catEx = null;
      int nmax_tries = 3;
      Object inputVals[] = new Object[readDTags.length];

      int[] inputTypes = createTypeList(readDTags);

      int i;
      for (i = 0; i < nmax_tries; ++i) {
          catEx = null;
          try {
              logLine("in readOneTimePoints receiveFTPStart: " + (new Date()).toString());
              int code = receiveFTPStart(ftpClient, "\\data\\singlbin.dat");
              logLine("out readOneTimePoints receiveFTPStart: " + (new Date()).toString());
              if (150 != code) {
                  logLine("readOneTimePoints receiveFTPStart exceptionFromResponse: "
                      + (new Date()).toString());
                  throw exceptionFromResponse(ftpClient, code);
              }
          } catch (FtpException e) {
              throw convertFtpExc(e);
          }
          logLine("in readOneTimePoints readDataElement: " + (new Date()).toString());
          try {
              for (int m = 0; m < readDTags.length; m++) {
                  inputVals[m] = readDataElement(ftpClient, inputTypes[m]);
              }
              logLine("out readOneTimePoints readDataElement: " + (new Date()).toString());
          } catch (FtpException e) {
              catEx = convertFtpExc(e);
          } finally {
              try {
                  logLine("in readOneTimePoints receiveEnd: " + (new Date()).toString());
                  int code = ftpClient.receiveEnd();
                  logLine("out readOneTimePoints receiveEnd: " + (new Date()).toString());
                  // A reply other than 226 replaces any error kept from reading the elements.
                  if (226 != code) {
                      logLine("readOneTimePoints receiveEnd exceptionFromResponse: "
                          + (new Date()).toString());
                      catEx = exceptionFromResponse(ftpClient, code);
                  }
              } catch (FtpException e) {
                  if (null == catEx) {
                      catEx = convertFtpExc(e);
                  }
              }
          }
          if (null == catEx) {
              break;
          }
      }
      if (nmax_tries == i && null != catEx) {
          logLine("readOneTimePoints rmax tries throw trkex: " + (new Date()).toString());
          throw catEx;
      }

      // Holds one boxed value per tag, in tag order, once a try succeeds.
      return inputVals;
  }

  /**
     * Sends the Data Tag which should be read from the Tracker.
     * Retries up to three times.
     * 
     * @param dTags the data tag list
     */
  private static void writeOneTimePoints(CypherFtp ftpClient, DataTag[] dTags)
      throws TrackerException {
      int nmax_tries = 3;
      TrackerException catEx = null;

      int ix;
      for (ix = 0; ix < nmax_tries; ++ix) {
          catEx = null;
          try {
              logLine("in writeOneTimePoints sendFTPStart: " + (new Date()).toString());
              int code = sendFTPStart(ftpClient, "\\data\\single.arg");
              logLine("out writeOneTimePoints sendFTPStart: " + code + " : "
                  + (new Date()).toString());
              if (code != 150) {
                  logLine("writeOneTimePoints sendFTPStart exceptionFromResponse: "
                      + (new Date()).toString());
                  throw exceptionFromResponse(ftpClient, code);
              }
          } catch (FtpException e) {
              throw convertFtpExc(e);
          }

          try {
              logLine("in writeOneTimePoints sendLine : " + (new Date()).toString());
              int mm = 0;
              // One tag name per line, which sets the order the tracker later reads or writes the
              // values in.
              for (mm = 0; mm < dTags.length; mm++) {
                  ftpClient.sendLine(dTags[mm].getName());
              }
              logLine("out writeOneTimePoints sendLine : " + (new Date()).toString());
          } catch (FtpException e) {
              catEx = convertFtpExc(e);
          } finally {
              try {
                  logLine("in writeOneTimePoints sendEnd : " + (new Date()).toString());
                  int code = ftpClient.sendEnd(10000);
                  logLine("out writeOneTimePoints sendEnd : " + code + " : "
                      + (new Date()).toString());
                  // Unlike in the data transfers, an earlier send error is kept here. A bad end
                  // reply only counts when nothing failed before it.
                  if (code != 226) {
                      if (null == catEx) {
                          logLine("writeOneTimePoints sendEnd exceptionFromResponse: "
                              + (new Date()).toString());
                          catEx = exceptionFromResponse(ftpClient, code);
                      }
                  }
              } catch (FtpException e) {
                  if (null == catEx) {
                      catEx = convertFtpExc(e);
                  }
              }
          } // try
          if (null == catEx) {
              break;
          }
      }
      if (nmax_tries == ix && null != catEx) {
          logLine("writeOneTimePoints maxtries throw ex: " + (new Date()).toString());
          throw catEx;
      }
  }

  /** Read in a data type from the file */
  private static Object readDataElement(CypherFtp ftpClient, int type) throws FtpException {

      Object vObj = null;
      switch (type) {
          case 1:
              // The mask gives 0..255, and the 7-byte skip consumes the rest of the 8-byte slot.
              short newS = (short) ((short) ftpClient.receiveByte() & 0xff);
              vObj = new Short(newS);
              ftpClient.receiveSkip(7);
              break;

          case 2:
              vObj = new Integer(ftpClient.receiveUnsignedShort());
              ftpClient.receiveSkip(6);
              break;

          case 3:
              vObj = new Long(ftpClient.receiveUnsignedInt());
              ftpClient.receiveSkip(4);
              break;

          case 4:
              vObj = new Double(ftpClient.receiveDouble());
              break;

          // An unknown type reads no bytes and yields null.
          default:
              break;
      } // switch

      return vObj;
  }

  public boolean connected() throws TrackerException {
    return isConnected();
  }

  /**
   * Return true if the tracker reports a target.
   */
  public boolean targetPresent() throws TrackerException {

      // read targetstate single
      // "target.state";

      DataTag dTa[] = new DataTag[1];
      dTa[0] = new DataTagUnsigned32("target.state");
      Object valA[] = readOneTimeData(dTa);
      // A 32-bit unsigned tag comes back as a Long. State 2 counts as target present.
      int targetState = (int) ((Long) valA[0]).longValue();
      return (targetState == 2);
  }

  /**
   * Determine if the position calculations (corrected Az, Zen, and corrected distance) are valid.
   */
  public boolean targetLocationValid() throws TrackerException {

      DataTag dTa[] = new DataTag[3];
      dTa[0] = new DataTagUnsigned16("target.corrected.azimuth.status");
      dTa[1] = new DataTagUnsigned16("target.corrected.zenith.status");
      dTa[2] = new DataTagUnsigned16("target.corrected.distance.status");
      Object valA[] = readOneTimeData(dTa);
      int azState = ((Integer) valA[0]).intValue();
      int zenState = ((Integer) valA[1]).intValue();
      int distState = ((Integer) valA[2]).intValue();
      // Valid only when all three status words are exactly 0. Any nonzero status on one axis makes
      // the location invalid.
      return (azState == 0 && zenState == 0 && distState == 0);
  }

  /**
   * Return true if the servo motors are on.
   */
  public boolean motorsOn() throws TrackerException {

      DataTag dTa[] = new DataTag[1];
      dTa[0] = new DataTagUnsigned32("servo.motor_state.current");
      Object valA[] = readOneTimeData(dTa);
      int motorState = (int) ((Long) valA[0]).longValue();
      return (motorState == 1);
  }

  public boolean initialized() throws TrackerException {
    return initialized(true);
  }

  /**
   * Return true if the motor state, PSD and encoders report an initialized tracker.
   * When doConnect is false the zero correct time status is checked as well.
   */
  public boolean initialized(boolean doConnect) throws TrackerException {

      DataTag dTa[] = new DataTag[4];
      dTa[0] = new DataTagUnsigned32("servo.motor_state.current");
      dTa[1] = new DataTagUnsigned16("position_device.psd.raw.a.status");
      dTa[2] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
      dTa[3] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
      Object valA[] = readOneTimeData(dTa);

      // Motor states 0 and 1 both count as initialized. Any other value fails at once, before the
      // other statuses are checked.
      boolean motorFlag = (((Long) valA[0]).longValue() == 0 || ((Long) valA[0]).longValue() == 1);
      if (!motorFlag) {
          return false;
      }

      int psdVal = ((Integer) valA[1]).intValue();

      // Bit 0x20 of the PSD status marks the tracker as not initialized.
      if (0 != (psdVal & 0x20)) {
          return false;
      }

      int azVal = ((Integer) valA[2]).intValue();
      // ENCODER_STATUS_UNCALIBRATED = 32; 
      // ENCODER_STATUS_ENCODER_ERROR = 1;

      if (0 != (azVal & 1) || 0 != (azVal & 32)) {
          return false;
      }
      int zenVal = ((Integer) valA[3]).intValue();
      if (0 != (zenVal & 1) || 0 != (zenVal & 32)) {
          return false;
      }

      // This is a second, separate read transaction, done only when doConnect is false.
      if (!doConnect) {
          // check zero correct time status 
          DataTag cs[] = new DataTag[1];
          cs[0] = new DataTagUnsigned16("system.zero_correct.time.status");
          Object vts[] = readOneTimeData(cs);
          int zts = ((Integer) vts[0]).intValue();
          if (0 != zts) {
              return false;
          }
      }
      return true;
  }

  /**
   * Return true if the servo tracking mode is 0 (tracking).
   */
  public boolean trackingOn() throws TrackerException {

      // tracking_mode
      DataTag tm[] = new DataTag[1];

      tm[0] = new DataTagUnsigned32("servo.tracking_mode");
      Object[] a = readOneTimeData(tm);
      return (((Long) a[0]).intValue() == 0);
  }

  /**
   * Return true if the Cypher supports A.D.M.
   */
  public boolean admCapable() throws TrackerException {
    return true;
  }

  /**
   * Return true if the Cypher is an A.D.M. only device.
   */
  public boolean admOnlyCapable() {
      return true;
  }

  /**
   * Return false, the Cypher has no interferometer.
   */
  public boolean interferometerCapable() throws TrackerException {
      return false;
  }

  /**
   * Return true if the Cypher is level capable.
   */
  public boolean levelCapable() throws TrackerException {
    return true;
  }

  /**
   * Return the current distance measurement mode.
   */
  public DistanceMode distanceMeasureMode() throws TrackerException {

      DataTag dm[] = new DataTag[1];
      dm[0] = new DataTagUnsigned32("system.distance_mode");
      Object[] a = readOneTimeData(dm);
      int dmi = (int) ((Long) a[0]).longValue();
      return constructDistanceMode(dmi);
  }

  /**
   * Convert an integer representing the distance measure mode hardware value into
   * a distance mode object.
   */
  private DistanceMode constructDistanceMode(int nDMI) {
      DistanceMode dm = null;
      switch (nDMI) {
          case 0:
              dm = new UserSpecifiedDistance();
              break;
          case 1:
              dm = new InterferometerOnly();
              break;
          case 2:
              dm = new InterferometerSetByADM();
              break;
          case 3:
              dm = new ADMOnly();
              break;
          // Any unrecognized hardware value is mapped to InterferometerOnly.
          default:
              dm = new InterferometerOnly();
              break;
      }
      return dm;
  }

  /**
   * Get the current target type.
   */
  public TargetType targetType() throws TrackerException {

      DataTag tt[] = new DataTag[1];
      tt[0] = new DataTagUnsigned32("target.type");
      Object[] a = readOneTimeData(tt);
      int ttb = (int) ((Long) a[0]).longValue();
      return constructTargetType(ttb);
  }

  /**
   * Construct a target type object given a hardware value.
   */
  private TargetType constructTargetType(int targetVal)
      throws TrackerException {

      TargetType tt = null;

      switch (targetVal) {

          case 0:
              // 1.5 in
              tt = new SMRTargetType(0.0381);
              break;

          case 1:
              tt = new MirrorTargetType();
              break;

          case 2:
              // 0.5 in
              tt = new SMRTargetType(0.0127);
              break;

          case 3:
              // 0.875 in
              tt = new SMRTargetType(0.022225);
              break;

          case 4:
              tt = new SMRTargetType(0.0);
              break;

          case 5:
              tt = new WindowedSMRTargetType(0.0381);
              break;

          case 6:
              tt = new WindowedSMRTargetType(0.022225);
              break;

          case 7:
              // The cat-eye offsets come from a separate call, and the first two array entries are
              // used.
              double[] offsets = getCatEyeTargetOffset();
              tt = new CatEyeTargetType(offsets[0], offsets[1]);
              break;

          case 8:
              tt = new SixDofTargetType();
              break;

          // Hardware values outside 0..8 have no target type and raise an exception.
          default:
              throw new UnsupportedFeatureException(
                  Tracker.res.getString("Target_Type_Not_Supported"));
      }
      return tt;
  }

  /**
   * Get the current orientation of the backsight.
   * Returns true if the system orientation value is 1.
   */
  public boolean backsightOrientation() throws TrackerException {
      DataTag dm[] = new DataTag[1];
      dm[0] = new DataTagUnsigned32("system.orientation");
      Object[] a = readOneTimeData(dm);
      return ((Long) a[0]).intValue() == 1;
  }

  /**
   * Run the level, and return a level data object
   * containing the tilt readings about the X, Y and Z axes.
   */
  public LevelData measureLevel() throws TrackerException {
      DataTag[] dTags = new DataTag[6];
      Object[] values = null;
      double tiltValueX = 0.0;
      double tiltValueY = 0.0;
      double tiltValueZ = 0.0;
      int tiltStatusX = 0;
      int tiltStatusY = 0;
      int tiltStatusZ = 0;

      try {
          this.trackerCommand("level run", 180000);
      } catch (TrackerException ex) {
          // Pull the event return code out of exception.
          String msg = ex.getMessage();
          if (!msg.equals("")) {
              // The event code is the second colon-separated field of the message. For example,
              // "x: 91" gives 91 and reports a tilt over 2 degrees.
              String[] parts = msg.split(":");
              if (parts.length > 1) {
                  int code = -1;
                  try {
                      // An unparsable code stays -1 and falls to the default case, so the original
                      // exception is rethrown.
                      code = Integer.parseInt(parts[1].trim());
                  } catch (Exception e) {
                    
                  }
                  switch (code) {
                      case 36:
                      case 83:
                      case 92:
                          throw new InternalDeviceFailureException(
                              Tracker.res.getString("Level_Error"));
                      case 51:
                          throw new InternalDeviceFailureException(
                              Tracker.res.getString("Failed_To_Measure_Level"));
                      case 91:
                          throw new InternalDeviceFailureException(
                              Tracker.res.getString("Tracker_Tilted_More_Than_2_Degrees"));
                      case 88:
                          throw new InternalDeviceFailureException(
                              Tracker.res.getString("Invalid_Level"));
                      default:
                          // rethrow
                          throw ex;
                  }
              }
          }
      }

      // read the status for various axis.
      dTags[0] = new DataTagDouble("fine_level.tilt.rx.value");
      dTags[1] = new DataTagUnsigned16("fine_level.tilt.rx.status");
      dTags[2] = new DataTagDouble("fine_level.tilt.ry.value");
      dTags[3] = new DataTagUnsigned16("fine_level.tilt.ry.status");
      dTags[4] = new DataTagDouble("fine_level.tilt.rz.value");
      dTags[5] = new DataTagUnsigned16("fine_level.tilt.rz.status");
      values = readOneTimeData(dTags);
      // Cypher level status 
      // LEVEL_TILT_STATUS_INVALID = 1;
      // LEVEL_TILT_STATUS_INACCURATE = 2;
      // LEVEL_TILT_STATUS_VALID = 0;
      tiltStatusX = ((Integer) values[1]).intValue();
      tiltStatusY = ((Integer) values[3]).intValue();
      tiltStatusZ = ((Integer) values[5]).intValue();

      //check level status
      if (0 != (1 & tiltStatusX)
          || 0 != (1 & tiltStatusY)
          || 0 != (1 & tiltStatusZ)) {
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Level_Error"));
      }
      if (0 != (2 & tiltStatusX)
          || 0 != (2 & tiltStatusY)
          || 0 != (2 & tiltStatusZ)) {
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Level_Inaccurate"));
      }
      tiltValueX = ((Double) values[0]).doubleValue();
      tiltValueY = ((Double) values[2]).doubleValue();
      tiltValueZ = ((Double) values[4]).doubleValue();
      return new LevelData(tiltValueX, tiltValueY, tiltValueZ);
  }

  /**
  *  Measure the temperature of the material the tracker is sitting on (on supporting devices).
  */
  public MaterialTemperatureData measureMaterialTemperature()
      throws TrackerException {

      DataTag dTags[] = new DataTag[3];
      Object[] values = null;
      double tilt = 0.0;
      int tiltStatus = 0;
      int cntx = 0;

      dTags[0] = new DataTagDouble("weather.current.ext_material.value");
      dTags[1] = new DataTagUnsigned16("weather.current.ext_material.status");
      dTags[2] = new DataTagUnsigned32("weather.current.ext_material.count");

      values = readOneTimeData(dTags);
      tilt = ((Double) values[0]).doubleValue();
      tiltStatus = ((Integer) values[1]).intValue();
      cntx = (int) ((Long) values[2]).longValue();

      // A count of 0 is checked before any status bit, so a missing sensor always reports
      // Sensor_Not_Found.
      if (cntx == 0) { // SENSOR_NOT_FOUND = 0; 
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Sensor_Not_Found")); // Sensor Not Found 
      }

      // MATERIAL_TEMPERATURE_SENSOR_ENABLE status
      // (ENABLE_STATUS_ENABLED = 0;)
      // ENABLE_STATUS_DISABLED = 128;
      if ((tiltStatus & 128) != 0) { // ENABLE_STATUS_DISABLED = 128; 
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Sensor_Disabled")); // Sensor Disabled 
      }

      // check valid status
      //MATERIAL_TEMPERATURE_CURRENT status
      // TEMPERATURE_SENSOR_INACCURATE = 2; 

      if ((tiltStatus & 2) != 0) { // TEMPERATURE_SENSOR_INACCURATE = 2; 
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Sensor_Inaccurate"));// Sensor Inaccurate 
      }

      // TEMPERATURE_SENSOR_INOPERATIVE = 1; 
      if ((tiltStatus & 1) != 0) { // TEMPERATURE_SENSOR_INOPERATIVE = 1; 
          throw new InternalDeviceFailureException(
              Tracker.res.getString("Sensor_Error")); // Sensor Error
      }
      // Built from value[0] and the sensor count, and only after every status check has passed.
      MaterialTemperatureData data = new MaterialTemperatureData(tilt, cntx);
      return data;
  }

  // **************************************************************
  // Private members
  // **************************************************************
  private boolean initialLocalAppValueSet = false;

  private boolean loadingLocalApp = false;

}
