package smx.tracker;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import smx.ftp.Ftp;
import smx.ftp.FtpException;

public class TrackerVector implements TrackerInterface
{
  private Ftp ftpClient = null;
  private boolean cmdInProgress = false;
  private long MCUVersionNumber = 0L;
  private boolean printOutput = false; // Console printout debugging command.

  private void runEncoderLineJumpCorrection() throws TrackerException
  {
    int encoderTicksToMove = 2; // How far below the reference position to move, in encoder ticks
    int encCompenCorrectionReads = 25000; // Maximum number of readings to collect.
    int encoderTicksPerTurn = 8192; // The number of encoder ticks in one turn
    int numberOfEmptyReadsToFailEncLineJumpCorrection = 25; //the number of empty reads to have before we consider the tracker to be in a state that we cannot return data

    // Check for compensation values on the tracker
    boolean compensationRun = true;
    // A TrackerException from this read is taken to mean the tracker holds no compensation values.
    // The method then returns without error and without moving the tracker.
    try
    {
      // read dummy value from tracker to check for compensation
      readOneTimeData(new DataTag[]
      {
        new DataTagDouble("servo.compensation.azimuth.ref.value")
      });
    }
    catch (TrackerException err)
    {
      compensationRun = false;
    }

    if (!compensationRun)
    {
      return;
    }

    PrintWriter out = null;
    // The capacity matches the 25000-read cap, although the loop can add one sample more before
    // stopping.
    ArrayList<MeasureData> day = new ArrayList<MeasureData>(encCompenCorrectionReads);
    try
    {
      try
      {
        // log data to show machine state at time of data collection. for debugging.
        String logDir = "StartupChecks";
        getLogFileEnvPath(logDir + "\\" + logDir + "Log.txt");
        log(out, "");
        String LogStartTime = (new Date()).toString();
        log(out, "Initialize Driver " + LogStartTime);
      }
      catch (Exception ex)
      {
      }

      String driverVersion = "Driver_a5.1.0.latest";

      int[] MCUVerCorrection = convertToVersionNumber(MCUVersionNumber);

      String MCUVersion = MCUVerCorrection[0] + "." + MCUVerCorrection[1] + "." + MCUVerCorrection[2] + "." + MCUVerCorrection[3];
      log(out, "MCU " + MCUVersion + " Driver " + driverVersion);

      //get values to see if compensation has ever been run
      DataTag[] z = new DataTag[]
      {
        new DataTagUnsigned32("servo.compensation.azimuth.ip.value"),
        new DataTagDouble("servo.compensation.azimuth.iv.value"),
        new DataTagDouble("servo.compensation.azimuth.ref.value"),

        new DataTagUnsigned32("servo.compensation.zenith.ip.value"),
        new DataTagDouble("servo.compensation.zenith.iv.value"),
        new DataTagDouble("servo.compensation.zenith.ref.value")
      };

      Object[] zres = readOneTimeData(z);
      if (((Long) zres[0]).longValue() +
          ((Double) zres[1]).doubleValue() +
          ((Double) zres[2]).doubleValue() +
          ((Long) zres[0]).longValue() +
          ((Double) zres[1]).doubleValue() +
          ((Double) zres[2]).doubleValue() == 0)
      {
        log(out, "Encoder Line jump compensation has not been run on this tracker. Cannot execute line jump in driver");
        return;
      }

      // OK, set up!
      trackerCommand("debug on enc", 180000);

      //get current azimuth and zenith index offsets from MCU
      DataTag[] w = new DataTag[]
      {
        new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
        new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value")
      };
      Object[] res1 = readOneTimeData(w);
      if (out != null)
      {
        double AzIndexOffset = ((Double) res1[0]).doubleValue();
        double ZeIndexOffset = ((Double) res1[1]).doubleValue();
        log(out, "Az Offset: " + AzIndexOffset + " Ze Offset: " + ZeIndexOffset);
      }

      DataTag[] x = new DataTag[]
      {
        new DataTagDouble("servo.compensation.azimuth.ref.value"),
        new DataTagDouble("servo.compensation.zenith.ref.value")
      };

      //Get current Azimuth and Zenith reference from MCU
      Object[] res3 = readOneTimeData(x);
      double Az_ref = ((Double) res3[0]).doubleValue();
      // Target sits 2 encoder ticks below the reference: 2 * 2π / 8192 ≈ 0.001534 rad, so a
      // reference of 1.0 gives 0.998466. The same offset is applied to zenith on line 123.
      double Az_moveto = Az_ref - encoderTicksToMove * (2d * Math.PI) / encoderTicksPerTurn;
      double Ze_ref = ((Double) res3[1]).doubleValue();
      double Ze_moveto = Ze_ref - encoderTicksToMove * (2d * Math.PI) / encoderTicksPerTurn;

      log(out, "Az ref: " + Az_ref + " Ze ref: " + Ze_ref);

      //execute the move for azimuth and zenith
      String move = "moveaxis " + Az_moveto + " " + Ze_moveto + " a";
      log(out, move);
      trackerCommand(move, 180000);

      //Building datatag array for data logging
      DataTag[] tags =
      {
        new DataTagUnsigned32("servo.index_latched.azimuth.value"),
          new DataTagDouble("position_device.azimuth_encoder.reading.value"),
          new DataTagDouble("position_device.azimuth_encoder.head1.input.sin.value"),
          new DataTagDouble("position_device.azimuth_encoder.head1.input.cos.value"),
          new DataTagDouble("position_device.azimuth_encoder.head2.input.sin.value"),
          new DataTagDouble("position_device.azimuth_encoder.head2.input.cos.value"),
          new DataTagDouble("position_device.azimuth_encoder.head3.input.sin.value"),
          new DataTagDouble("position_device.azimuth_encoder.head3.input.cos.value"),

          new DataTagUnsigned32("servo.index_latched.zenith.value"),
          new DataTagDouble("position_device.zenith_encoder.reading.value"),
          new DataTagDouble("position_device.zenith_encoder.head1.input.sin.value"),
          new DataTagDouble("position_device.zenith_encoder.head1.input.cos.value"),
          new DataTagDouble("position_device.zenith_encoder.head2.input.sin.value"),
          new DataTagDouble("position_device.zenith_encoder.head2.input.cos.value"),
          new DataTagDouble("position_device.zenith_encoder.head3.input.sin.value"),
          new DataTagDouble("position_device.zenith_encoder.head3.input.cos.value"),

          new DataTagDouble("servo.data.azimuth.command_pos"),
          new DataTagDouble("servo.data.zenith.command_pos")

      };

      MeasureCfg cfg2 = new MeasureCfg
        (
           1,
           new NullFilter(),
           new NullStartTrigger(),
           new IntervalTrigger(0.004)
        );

      //starting mcu background measurement 
      startFactoryBkndMeasure(cfg2, tags);

      trackerCommand("slew 0.00005 0.00005 100", 180000);    //az angle, ze angle, radius
      log(out, "Executed slew");

      boolean azLeadingEdgeFound = false;
      boolean azTrailingEdgeFound = false;
      boolean zeLeadingEdgeFound = false;
      boolean zeTrailingEdgeFound = false;

      // how many consecutive readings at index (0, 0) after all edges were found.
      int count = 0;
      //the number of empty reads, where no data is returned. used to determine if the MCU connection is in an unrecoverable state.
      int emptyReads = 0;
      MeasureData[] day3;
      while (true)
      {
        // Fails only after more than 25 consecutive empty reads, so the 26th in a row ends the
        // run. Any returned sample resets the counter to zero on line 198.
        if (emptyReads > numberOfEmptyReadsToFailEncLineJumpCorrection)
        {
          log(out, "Initialize failed. Could not obtain background data");
          return;
        }
        try
        {
          day3 = readFactoryBkndMeasureData(1);
        }
        catch (NoDataAvailableException e)
        {
          emptyReads++;
          continue;
        }
        emptyReads = 0;
        // Every returned sample is kept, including those before any edge is found. The kernel
        // later receives the whole traverse.
        day.add(day3[0]);

        //aditional logging
        long AzIndex = ((Long) day3[0].getDataElement(0)).longValue();
        // Element positions follow the order of tags: 0 is the azimuth latch and 8 the zenith
        // latch. Reordering tags means updating these indexes and the k sequence on lines 304-323.
        long ZeIndex = ((Long) day3[0].getDataElement(8)).longValue();

        // check Azimuth edges
        if (AzIndex == 1 && !azLeadingEdgeFound)
        {
          azLeadingEdgeFound = true;
          log(out, "azLeadingEdgeFound");
        }
        if (AzIndex == 0 && azLeadingEdgeFound && !azTrailingEdgeFound)
        {
          azTrailingEdgeFound = true;
          log(out, "azTrailingEdgeFound");
        }

        // check Zenith Edges
        if (ZeIndex == 1 && !zeLeadingEdgeFound)
        {
          zeLeadingEdgeFound = true;
          log(out, "zeLeadingEdgeFound");
        }
        if (ZeIndex == 0 && zeLeadingEdgeFound & !zeTrailingEdgeFound)
        {
          zeTrailingEdgeFound = true;
          log(out, "zeTrailingEdgeFound");
        }

        // A leading edge is the first sample whose latched index is 1. A trailing edge is the
        // first sample with index 0 after that. Once all four edges are seen, 1001 consecutive
        // samples with both indexes at 0 end collection; any nonzero index restarts the count.
        if (azLeadingEdgeFound && azTrailingEdgeFound && zeLeadingEdgeFound && zeTrailingEdgeFound)
        {
          if (AzIndex == 0 && ZeIndex == 0)
          {
            count++;
          }
          else
          {
            count = 0;
          }
          if (count > 1000)
          {
            break;
          }
        }

        // Check and see if we are in an infinite loop
        if (day.size() > encCompenCorrectionReads)
        {
          break;
        }
      }

      // Stopped before the data is processed, so no further samples arrive while day is converted
      // into arrays.
      stopFactoryBkndMeasure();
      log(out, "stopMeasure");

      trackerCommand("debug off enc", 180000);
      trackerCommand("slew 0 0 0", 180000);
      log(out, "stop slew");

      //allow for motor state change to proceed
      try
      {
        // Gives the motor state change 2000 ms before the calculation. An interrupt is swallowed
        // and not restored.
        Thread.sleep(2000);
      }
      catch (InterruptedException e)
      {
      }

      log(out, "save data");

      // Make sure we have found leading and trailing edges for this part of calculation to proceed.
      if (!azLeadingEdgeFound || !azTrailingEdgeFound || !zeLeadingEdgeFound || !zeTrailingEdgeFound)
      {
        log(out, "Initialize failed, Failed to find latch");
        throw new TrackerException(Tracker.res.getString("Failed_to_Find_Latch"));
      }

      // group az and ze with the raw data in the respective group.
      long[] AzLatchIndex = new long[day.size()];
      double[] AzEncoderReading = new double[day.size()];
      double[] AzHead1Sin = new double[day.size()];
      double[] AzHead1Cos = new double[day.size()];
      double[] AzHead2Sin = new double[day.size()];
      double[] AzHead2Cos = new double[day.size()];
      double[] AzHead3Sin = new double[day.size()];
      double[] AzHead3Cos = new double[day.size()];

      long[] ZeLatchIndex = new long[day.size()];
      double[] ZeEncoderReading = new double[day.size()];
      double[] ZeHead1Sin = new double[day.size()];
      double[] ZeHead1Cos = new double[day.size()];
      double[] ZeHead2Sin = new double[day.size()];
      double[] ZeHead2Cos = new double[day.size()];
      double[] ZeHead3Sin = new double[day.size()];
      double[] ZeHead3Cos = new double[day.size()];

      double[] AzCommandPosition = new double[day.size()];
      double[] ZeCommandPosition = new double[day.size()];

      //Assign Data to arrays for processing data
      for (int i = 0; i < day.size(); i++)
      {
        // The k++ order must match the tag array exactly. The unsigned 32-bit tags are read back
        // as Long and the others as Double, so a mismatch fails with ClassCastException.
        MeasureData data = (MeasureData) day.get(i);
        int k = 0;
        AzLatchIndex[i] = ((Long) data.getDataElement(k++)).longValue();      //0
        AzEncoderReading[i] = ((Double) data.getDataElement(k++)).doubleValue();      //1
        AzHead1Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //2
        AzHead1Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //3
        AzHead2Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //4
        AzHead2Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //5
        AzHead3Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //6
        AzHead3Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //7

        ZeLatchIndex[i] = ((Long) data.getDataElement(k++)).longValue();      //8
        ZeEncoderReading[i] = ((Double) data.getDataElement(k++)).doubleValue();      //9
        ZeHead1Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //10
        ZeHead1Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //11
        ZeHead2Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //12
        ZeHead2Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //13
        ZeHead3Sin[i] = ((Double) data.getDataElement(k++)).doubleValue();            //14
        ZeHead3Cos[i] = ((Double) data.getDataElement(k++)).doubleValue();            //15

        AzCommandPosition[i] = ((Double) data.getDataElement(k++)).doubleValue();
        ZeCommandPosition[i] = ((Double) data.getDataElement(k++)).doubleValue();
      }

      //Pull values from MCU to log data values -- Az
      DataTag[] getAzData = new DataTag[]
      {
        new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
          new DataTagDouble("servo.compensation.azimuth.ref.value"),
          new DataTagDouble("servo.compensation.azimuth.iv.value"),
          new DataTagUnsigned32("servo.compensation.azimuth.ip.value")
      };

      Object[] getAzDataResult = readOneTimeData(getAzData);

      log(out, "Values being sent to math Az");
      log(out, "Index Offset " + getAzDataResult[0] + " Az ref " + getAzDataResult[1] + " Az iv " + getAzDataResult[2] + " Az ip " + getAzDataResult[3]);

      // Ask encoder calculation kernel for az offset to write back to the MCU
      double offsetToWrite = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse
        (
           "azimuth",
           out,
           ((Double) getAzDataResult[0]).doubleValue(), //Index_offset
           ((Double) getAzDataResult[1]).doubleValue(), //az ref 
           ((Double) getAzDataResult[2]).doubleValue(), //az iv
           (int) (((Long) getAzDataResult[3]).longValue()), //az ip
           AzEncoderReading,
           AzLatchIndex,
           AzHead1Sin,
           AzHead1Cos,
           AzHead2Sin,
           AzHead2Cos,
           AzHead3Sin,
           AzHead3Cos,
           AzCommandPosition
        );

      //Pull values from MCU to log data values -- Ze
      DataTag[] getZeData = new DataTag[]
      {
        new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
          new DataTagDouble("servo.compensation.zenith.ref.value"),
          new DataTagDouble("servo.compensation.zenith.iv.value"),
          new DataTagUnsigned32("servo.compensation.zenith.ip.value")
      };

      Object[] getZeDataResult = readOneTimeData(getZeData);

      log(out, "Values being sent to math Ze");
      log(out, "Index Offset " + getZeDataResult[0] + " Ze ref " + getZeDataResult[1] + " Ze iv " + getZeDataResult[2] + " Ze ip " + getZeDataResult[3]);

      // Ask encoder calculation kernel for ze offset to write back to the MCU
      double offsetToWriteZe = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse
        (
           "zenith",
           out,
           ((Double) getZeDataResult[0]).doubleValue(), //Index_offset
           ((Double) getZeDataResult[1]).doubleValue(), //ze ref 
           ((Double) getZeDataResult[2]).doubleValue(), //ze iv
           (int) (((Long) getZeDataResult[3]).longValue()), //ze ip
           ZeEncoderReading,
           ZeLatchIndex,
           ZeHead1Sin,
           ZeHead1Cos,
           ZeHead2Sin,
           ZeHead2Cos,
           ZeHead3Sin,
           ZeHead3Cos,
           ZeCommandPosition
        );

      // Tags for writing the new offsets and their timestamps back to the MCU
      DataTag[] writeOffsetToEncoder = new DataTag[]
      {
        new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
          new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
          new DataTagUnsigned32("position_device.azimuth_encoder.compensation.index_offset.time.value"),
          new DataTagUnsigned32("position_device.zenith_encoder.compensation.index_offset.time.value"),
      };

      // Motors are switched off for the offset write and switched back on both after success (line
      // 429) and after a failed write (line 424). The caller always sees motors on when a
      // TrackerException comes from the write itself.
      log(out, "Turn motors off before writing values");
      changeMotorState(false);

      log(out, "Update new Values");

      long timestampZe = System.currentTimeMillis() / 1000L;

      double newAzOffset = offsetToWrite;
      double newZeOffset = offsetToWriteZe;

      log(out, "New Az Offset: " + newAzOffset + " New Ze Offset: " + newZeOffset + " timestamp: " + timestampZe);

      try
      {
        // Values are matched to writeOffsetToEncoder by position: az offset, ze offset, az time,
        // ze time. Both timestamps carry the same whole-second epoch value taken on line 408.
        writeOneTimeData(writeOffsetToEncoder, new Object[]{new Double(newAzOffset), new Double(newZeOffset), new Long(timestampZe), new Long(timestampZe)});
        log(out, "Updated new Values");
      }
      catch (TrackerException e)
      {
        log(out, "Failed to update new Values");
        // Turn the motors back on before reporting the failure.
        changeMotorState(true);
        throw new TrackerException(Tracker.res.getString("Failed_To_Update_Line_Jump_Correction_Values"));
      }

      log(out, "Turning motors on");
      changeMotorState(true);
    }
    finally
    {
      log(out, "in finally");
      // The finally block runs on every exit, including the quiet returns on lines 92 and 187 and
      // any thrown exception. The stop, debug-off and zero-slew commands therefore always go out,
      // and on success they repeat those already sent on lines 252-256.
      stopFactoryBkndMeasure(); // make sure the background measurement is stopped in every case
      trackerCommand("debug off enc", 180000);
      trackerCommand("slew 0 0 0", 180000);
      day.clear();
      if (out != null)
      {
        out.flush();
        out.close();
      }
    }

  }

  private void log(String logThis)
  {
    if (printOutput)
    {
    }
  }

  /**
   * Write the string to the output stream if it is open and pass it on to log(String).
   **/
  private void log(PrintWriter out, String logThis)
  {
    // Lines go to the file only while a writer is open; every message is also passed on to
    // log(String).
    if (out != null)
    {
      out.println(logThis);
    }
    log(logThis);
  }

  private void saveRawData(DataTag[] tags, ArrayList measuredData)
  {
    String separator = ",";
    String pathToWriteTime = System.getProperty("user.dir");
    String fileName = "\\linejump.csv";
    try
    {
      File temp = new File(pathToWriteTime + fileName);
      // An existing linejump.csv is renamed with a millisecond suffix, e.g.
      // linejump.csv<millis>.csv. The writer below then normally starts a new file even though it
      // opens in append mode.
      if (temp.exists())
      {
        String currentTime = Long.toString(System.currentTimeMillis());
        String tempPathWithTime = pathToWriteTime + fileName + currentTime + ".csv";
        File tempNew = new File(tempPathWithTime);
        if (temp.exists())
        {
          temp.renameTo(tempNew);
        }
      }
      PrintWriter out = new PrintWriter(new FileWriter(pathToWriteTime + fileName, true), false);
      String headerRow = "TimeStamp" + separator;
      if (out != null)
      {
        for (int i = 0; i < tags.length; i++)
        {
          headerRow += ((DataTag) tags[i]).getName() + separator;
        }
        out.println(headerRow);
        for (int i = 0; i < measuredData.size(); i++)
        {
          MeasureData measurement = (MeasureData) measuredData.get(i);
          String dataLine = measurement.time() + separator;
          // Only Double, Integer and Long elements are written. Any other type is skipped without
          // a separator, which shifts later columns against the header.
          for (int j = 0; j < measurement.getNumDataElements(); j++)
          {
            if (measurement.getDataElement(j) instanceof Double)
            {
              double data = ((Double) measurement.getDataElement(j)).doubleValue();
              dataLine += data + separator;
            }
            else if (measurement.getDataElement(j) instanceof Integer)
            {
              int data = ((Integer) measurement.getDataElement(j)).intValue();
              dataLine += data + separator;
            }
            else if (measurement.getDataElement(j) instanceof Long)
            {
              long data = ((Long) measurement.getDataElement(j)).longValue();
              dataLine += data + separator;
            }

          }
          out.println(dataLine);
        }
        out.println();
        out.flush();
        out.close();
      }
    }
    catch (IOException ie)
    {
    }
  }

  /**
   * Convert a long received from the MCU to the appropriate MCU version.
   **/
  protected int[] convertToVersionNumber(long longRep)
  {
    int[] result = new int[4];
    long mask = 0xFF;
    // Each byte of the low 32 bits becomes one version field, most significant first. For example,
    // 0x05010203 gives {5, 1, 2, 3}; bits above 32 are ignored.
    result[0] = Integer.parseInt(Long.toString((longRep & (mask << 24)) >> 24));
    result[1] = Integer.parseInt(Long.toString((longRep & (mask << 16)) >> 16));
    result[2] = Integer.parseInt(Long.toString((longRep & (mask << 8)) >> 8));
    result[3] = Integer.parseInt(Long.toString(longRep & mask));
    return result;
  }

  /**
   * Return the absolute path of the given sub path below the common application data directory. On Windows XP the last
   * element of the APPDATA path is appended to the ALLUSERSPROFILE directory.
   **/
  private static String getLogFileEnvPath(String subPath)
  {
    String result = "";
    String osAppDataDir = System.getenv("APPDATA");
    String osCommonAppDataDir = System.getenv("ALLUSERSPROFILE");
    if (System.getProperty("os.name").equals("Windows XP"))
    {
      // On Windows XP the last element of APPDATA, including its leading backslash, is appended to
      // ALLUSERSPROFILE. APPDATA must then be set and contain a backslash; otherwise lastIndexOf
      // returns -1 and substring throws.
      int firstSlashAt = osAppDataDir.lastIndexOf("\\");
      String firstPanel = osAppDataDir.substring(firstSlashAt, osAppDataDir.length());
      osCommonAppDataDir += firstPanel;
    }
    // The sub path is joined with backslashes below a fixed vendor folder, so the result is only a
    // Windows-style path.
    result = osCommonAppDataDir + "\\" + "Acme Metrology\\" + subPath;
    return result;
  }

  /**
   * Executes the initialize smart command, waiting if the tracker is not ready, followed by the customInitialize hook
   * if line jump correction is required.
   */
  @Override
  public void initializeSmart() throws TrackerException
  {
    initializeSmart(true);
  }

  /**
   * Executes the initialize smart command followed by the customInitialize hook if line jump correction is required.
   *
   * @param waitIfNotReady passed on to readyToInitialize
   */
  @Override
  public void initializeSmart(boolean waitIfNotReady) throws TrackerException
  {
    // With waitIfNotReady false, a tracker that is not ready fails at once instead of waiting.
    if (!readyToInitialize(waitIfNotReady))
    {
      throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
    }

    // The need for line jump correction is decided before "init smart" is sent. customInitialize
    // runs only if that command returns without throwing.
    boolean lineJumpRequired = shouldRunLineJumpCorrection();

    trackerCommand("init smart", 180000);

    // Execute our own driver-based line jump correction on the MCUs if necessary.
    if (lineJumpRequired)
    {
      customInitialize();
    }
  }

  /**
   * Issue the trackerCommand to move the tracker to the given position, either absolute or relative.
   */
  @Override
  public void move(double azimuth, double zenith, double radius, boolean isRelative) throws TrackerException
  {
    String command = "move " + azimuth + " " + zenith + " " + radius;
    if (isRelative)
    {
      command += " r";
    }
    else
    {
      command += " a";
    }

    // A missing target is not an error for a move, so the call returns normally. All other
    // TrackerExceptions propagate.
    try
    {
      trackerCommand(command, 15000);
    }
    catch (NoTargetException e)
    {
      // No target available; ignored.
    }
  }

  /**
   * Issue the trackerCommand to move the tracker to the given position, either absolute or relative, in back or front
   * sight.
   */
  @Override
  public void move(double azimuth, double zenith, double radius, boolean good, boolean isRelative) throws TrackerException
  {
    String command = "move " + azimuth + " " + zenith + " " + radius;
    if (isRelative)
    {
      command += " r";
    }
    else
    {
      command += " a";
    }

    // good selects back sight ("b"); otherwise front sight ("f") is appended after the r/a flag.
    if (good)
    {
      command += " b";
    }
    else
    {
      command += " f";
    }

    // As with the relative/absolute move, a missing target returns normally here.
    try
    {
      trackerCommand(command, 15000);
    }
    catch (NoTargetException e)
    {
      // No target available; ignored.
    }
  }

  /**
   * Issue the trackerCommand to put the tracker into the home position.
   */
  @Override
  public void home(boolean good) throws TrackerException
  {
    String cmd = "home";
    // Only back sight adds an argument; otherwise plain "home" is sent.
    if (good)
    {
      cmd += " b";
    }
    trackerCommand(cmd, 120000);
  }

  /**
   * Issue the trackerCommand to toggle between front sight and back sight.
   */
  @Override
  public void toggleSightOrientation() throws TrackerException
  {
    trackerCommand("backsight", 600000);
  }

  /**
   * Execute a search at the given distance.
   *
   * @param radius value in cartesian 3d space from origin
   * @param timeout how long to wait for a target to be found
   */
  @Override
  public void search(double radius, int timeout) throws TrackerException
  {
    // Timeouts below 1000 are rejected and 1000 itself is accepted. The overloads without a
    // timeout use 600000.
    if (timeout < 1000)
    {
      throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
    }
    String command = "fr " + radius;
    executeTrackerCommand(command, timeout);
  }

  /**
   * Execute the full range search for only a specific azimuth.
   */
  @Override
  public void search(double radius, double azimuth, int timeout) throws TrackerException
  {
    // Same lower bound on the timeout as the radius-only search.
    if (timeout < 1000)
    {
      throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
    }
    String command = "fr " + radius + " " + azimuth;
    executeTrackerCommand(command, timeout);
  }

  /**
   * Execute the full range search for only a specific azimuth.
   */
  @Override
  public void search(double radius, double azimuth) throws TrackerException
  {
    String command = "fr " + radius + " " + azimuth;
    trackerCommand(command, 600000);
  }

  /**
   * Execute a full range search at the given distance.
   */
  @Override
  public void search(double radius) throws TrackerException
  {
    String command = "fr " + radius;
    trackerCommand(command, 600000);
  }

  /**
   * Issue the trackerCommand to turn the motors on or off.
   */
  @Override
  public void changeMotorState(boolean turnOn) throws TrackerException
  {
    // Switching motors on also requests auto_adjust; off takes no extra argument.
    trackerCommand("motors " + (turnOn ? "on auto_adjust" : "off"), 6000);
  }

  /**
   * Specify if Tracker Tracking is on or off
   *
   * @exception TrackerException thrown if error has occurred
   */
  @Override
  public void changeTrackingState(boolean isTracking) throws TrackerException
  {
    trackerCommand("tracking " + (isTracking ? "on" : "off"), 6000);
  }

  /**
   * Issue the trackerCommand to change the distance measure mode to ADM only or user specified distance.
   */
  @Override
  public void changeDistanceMeasureMode(DistanceMode distMeasureMode) throws TrackerException
  {
    String command = "";
    // Only ADMOnly and UserSpecifiedDistance are mapped. Any other mode throws before a command is
    // sent.
    if (distMeasureMode instanceof ADMOnly)
    {
      command += "dist_mode adm auto_adjust";
    }
    else if (distMeasureMode instanceof UserSpecifiedDistance)
    {
      command += "dist_mode user";
    }
    else
    {
      throw new UnsupportedFeatureException(Tracker.res.getString("Mode_Not_Supported"));
    }

    trackerCommand(command, 6000);
  }

  /**
   * Issue the trackerCommand to select the target type matching the given target and its diameter.
   */
  @Override
  public void changeTargetType(TargetType target) throws TrackerException
  {
    String targetString = "";
    if (target instanceof SMRTargetType)
    {
      double targetSize = ((SMRTargetType) target).getDiameter();
      // The diameter bands are ±0.0001 m around the nominal sizes: 1.5 in = 0.0381 m, 0.5 in =
      // 0.0127 m and 7/8 in = 0.022225 m. Any other plain SMR diameter falls back to smr_user.
      if (targetSize >= 0.0380 && targetSize <= 0.0382)
      {
        targetString = "smr_1_1/2";
      }
      else if (targetSize >= 0.0126 && targetSize <= 0.0128)
      {
        targetString = "smr_1/2";
      }
      else if (targetSize >= 0.0221 && targetSize <= 0.0223)
      {
        targetString = "smr_7/8";
      }
      else
      {
        targetString = "smr_user";
      }
    }
    else if (target instanceof WindowedSMRTargetType)
    {
      // Windowed targets have no user fallback, and the 7/8 band is only ±0.000001 m wide. Any
      // other diameter throws before a command is sent.
      double targetSize = ((WindowedSMRTargetType) target).getDiameter();
      if (targetSize >= 0.0380 && targetSize <= 0.0382)
      {
        targetString = "smr_1_1/2_windowed";
      }
      else if (targetSize >= 0.022224 && targetSize <= 0.022226)
      {
        targetString = "smr_7/8_windowed";
      }
      else
      {
        throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));
      }
    }
    else if (target instanceof MirrorTargetType)
    {
      targetString = "mirror";
    }
    else
    {
      throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));
    }

    trackerCommand("target " + targetString, 1000);
  }

  /**
   * Abort the current trackerCommand.
   */
  @Override
  public synchronized void abort()
  {
    // Synchronized so concurrent abort calls do not overlap. The FTP abort is sent only while
    // cmdInProgress is set, and an FtpException from it is swallowed.
    try
    {
      if (cmdInProgress)
      {
        ftpClient.abort();
      }
    }
    catch (FtpException e)
    {
    }
  }

  /**
   * Start a measurement.
   *
   * @param cfg specifiy what the meta parameters are for this measurement
   * @param tags an array of data tags that specify what numeric versions of the MCU model should be read back as an array of
   *        objects where each numeric value is corresponding to a data tag by way of its position in the array. That is,
   *        tags.get(0) corresponds to data.get(0). MeasureData contains both the time stamp of the data as well as the values
   *        of the data.
   *
   */
  @Override
  public void startMeasure(MeasureCfg cfg, DataTag[] tags) throws TrackerException
  {
    localStartMeasure(cfg, tags, true);
  }

}
