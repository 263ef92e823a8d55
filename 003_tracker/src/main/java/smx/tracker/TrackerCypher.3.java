package smx.tracker;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;

public class TrackerCypher implements TrackerInterface
{

    
    
    /**
     * SMART FTP Client
     */
    private CypherFtp ftpClient = null;

    private int[] measureTypeList = null;

    /**
     * Flag that indicates if the current measurement is either a
     * startFactoryBkndMeasure or a startMeasure call.
     */
    private boolean generalMeasureFlag = false;
    private Filter measureFilter = null;


    private boolean cmdInProgress = false;
    private boolean measureInProgress = false;


    private long MCUVersionNumber = 0;
    
    private boolean printOutput = false;

	boolean isCatEyeTargetCapable = false;
 




    /**
     * Runs the encoder line-jump correction: slews slowly across the index marks while sampling,
     * finds where each axis's index latch rises and falls, and writes new index offsets computed
     * from those samples. It returns quietly if compensation is unsupported, was never run, or
     * background data stops arriving; it throws if no latch is found or the write fails.
     */
    private void runEncoderLineJumpCorrection() throws TrackerException
    {
        final int numRevolutionsToRotate = 2;
        final int maxDataPoints = 25000;
        final int encoderCountsPerRev = 8192;
        final int tolerateNoDataErrors = 25;
        

        boolean compensationSupported = true;
        try
        {
            // This read is only a probe. A TrackerException means the tracker has no compensation
            // data, and the method then does nothing.
            readOneTimeData(new DataTag[] { new DataTagDouble("servo.compensation.azimuth.ref.value") });
        }
        catch (TrackerException e)
        {
            compensationSupported = false;
        }
        if (!compensationSupported)
            return;
        

        
        final int numTrailingDataPts = 1000;
        
        


        double azRef = Double.NaN;
        long azIP = 0;
        double azIV = Double.NaN;
        double azIndexOffset = Double.NaN;

        double zeRef = Double.NaN;
        long zeIP = 0;
        double zeIV = Double.NaN;
        double zeIndexOffset = Double.NaN;
        
        boolean azLeadingEdgeFound = false;
        boolean azTrailingEdgeFound = false;
        boolean zeLeadingEdgeFound = false;
        boolean zeTrailingEdgeFound = false;      
        
        int stopCount = 0;

        
        PrintWriter printWriter = null;
        ArrayList rawData = new ArrayList(maxDataPoints);
        
        try
        {
            try
            {
                String filename = "StartupChecks";
                getLogFileEnvPath(filename + "\\" + filename + "Log.txt");
                String text = "";
                
                log(printWriter,text);
                text = "Initialize Driver " + (new Date()).toString();
                log(printWriter,text);
            }
            catch (Exception e)
            {

            }

            // The MCU version is unpacked one byte per component for the log line.
            int VersionComponents[] = convertToVersionNumber(MCUVersionNumber);
            String text = "MCU " + VersionComponents[0] + "." + VersionComponents[1] + "." +
                          VersionComponents[2] + "." + VersionComponents[3] + 
                          " Driver " + "Driver_b4.3.0.18";
            log(printWriter,text);
            
            
            Object[] data = (Object[]) readOneTimeData(new DataTag[]
                {
                    new DataTagUnsigned32("servo.compensation.azimuth.ip.value"),
                    new DataTagDouble("servo.compensation.azimuth.iv.value"),
                    new DataTagDouble("servo.compensation.azimuth.ref.value"),
                    new DataTagUnsigned32("servo.compensation.zenith.ip.value"),
                    new DataTagDouble("servo.compensation.zenith.iv.value"),
                    new DataTagDouble("servo.compensation.zenith.ref.value")
                });
            double sum = ((Long) data[0]).longValue() + ((Double) data[1]).doubleValue() +
                         ((Double) data[2]).doubleValue() + ((Long) data[0]).longValue() +
                         ((Double) data[1]).doubleValue() + ((Double) data[2]).doubleValue();
            // If the stored compensation values sum to exactly 0, they are taken as never
            // computed. This returns without an exception, so initialization continues. The
            // finally block still sends the stop, debug-off and slew-stop commands.
            if (sum == 0)
            {
                text = "Encoder Line jump compensation has not been run on this tracker. Cannot execute line jump in driver";
                log(printWriter,text);
                return;
            }

            
            trackerCommand("debug on enc", 180000);
            
            data = (Object[]) readOneTimeData(new DataTag[]
                {
                    new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
                    new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value")
                });
            
            if (printWriter != null)
            {
                double azindexoffset = ((Double) data[0]).doubleValue();
                double zeindexoffset = ((Double) data[1]).doubleValue();
                text = "Az Offset: " + azindexoffset  + " Ze Offset: " + zeindexoffset;
                log(printWriter,text);
            }

            data = (Object[]) readOneTimeData(new DataTag[]{
                    new DataTagDouble("servo.compensation.azimuth.ref.value"),            	//azRef
                    new DataTagDouble("servo.compensation.zenith.ref.value")					//zeRef
                });
            
             azRef = ((Double) data[0]).doubleValue();           
             // Target is just below the reference: 2 × 2π / 8192 ≈ 0.001534 rad under azRef or
             // zeRef. Rotating back up from there crosses the index mark.
             double azTo = azRef - (numRevolutionsToRotate * 2*Math.PI / encoderCountsPerRev);
             zeRef = ((Double) data[1]).doubleValue();
             double zeTo = zeRef - (numRevolutionsToRotate * 2*Math.PI / encoderCountsPerRev);
             text = "Az ref: " + azRef + " Ze ref: " + zeRef;
             log(printWriter,text);

             text = "moveaxis " + azTo + " " + zeTo + " a";
             log(printWriter,text);
             trackerCommand(text, 180000);
            
            // Tag order sets the element indexes used below: 0 is the azimuth latch, 8 the zenith
            // latch, and 16 and 17 the command positions. Reordering or inserting tags breaks the
            // reads in the loop and in the unpacking step.
            final DataTag[] tags = new DataTag[] {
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

            final MeasureCfg measureCfg= new MeasureCfg(1,new NullFilter(),new NullStartTrigger(),new IntervalTrigger(0.004));
            startFactoryBkndMeasure(measureCfg, tags);
            // The measurement is started before the slew, so the samples cover the motion from its
            // start.
            trackerCommand("slew 0.00005 0.00005 100", 180000);
            text = "Executed slew";
            log(printWriter,text);

            int collectDataCounter = 0;
            while (true)
            {
                
            	// Only consecutive misses count, because each received sample resets the counter.
            	// There is no wait between attempts, so this limits attempts, not time. The return
            	// still runs the finally block.
            	if(collectDataCounter > tolerateNoDataErrors)
            	{
            		text = "Initialize failed. Could not obtain background data";
            		log(printWriter,text);
            		return;
            	}        	

            	MeasureData[] mData;
            	try
            	{
            		mData = readFactoryBkndMeasureData(1);
            	} catch (NoDataAvailableException e)
            	{
            		collectDataCounter++;
            		continue;
            	}            	
            	
            	collectDataCounter = 0;

            	rawData.add(mData[0]);
            	// index-latched flags of the azimuth and zenith encoders
            	long azLatched = ((Long)mData[0].getDataElement(0)).longValue();
            	long zeLatched = ((Long)mData[0].getDataElement(8)).longValue();
            	
                // The leading edge is the first sample with the latch at 1. The trailing edge is
                // the first 0 after it. Later pulses do not change either flag.
                if ((azLatched == 1) && !azLeadingEdgeFound )
                {
                    azLeadingEdgeFound = true;
                    text = "azLeadingEdgeFound";
                    log(printWriter,text);
                }
                if ((azLatched == 0) && azLeadingEdgeFound && !azTrailingEdgeFound)
                {
                    azTrailingEdgeFound = true;
                    text = "azTrailingEdgeFound";
                    log(printWriter,text);
                }

                if ((zeLatched == 1) && !zeLeadingEdgeFound )
                {
                    zeLeadingEdgeFound = true;
                    text = "zeLeadingEdgeFound";
                    log(printWriter,text);
                }
                if ((zeLatched == 0) && zeLeadingEdgeFound & !zeTrailingEdgeFound)
                {
                    zeTrailingEdgeFound = true;
                    text = "zeTrailingEdgeFound";
                    log(printWriter,text);
                }

                // Only once all four edges are seen, count consecutive samples with both latches
                // at 0; any latched sample resets the count. The loop ends after
                // numTrailingDataPts + 1 = 1001 such samples in a row.
                if (azLeadingEdgeFound && azTrailingEdgeFound && zeLeadingEdgeFound && zeTrailingEdgeFound )
                {
                    if ((azLatched == 0) && (zeLatched == 0))
                    {
                    	stopCount++;                    	
                    }
                    else
                    {
                    	stopCount = 0;
                    }
                    
                    if (stopCount > numTrailingDataPts)
                    {  	
                       	break;
                    }                    
                }


                // The hard cap ends collection at 25001 samples even if the edges were not found.
                // The check after the loop then throws Failed_to_Find_Latch.
                if (rawData.size() > maxDataPoints)
                {
                	break;
                }
            }

            stopFactoryBkndMeasure();
            text = "stopMeasure";
            log(printWriter,text);

            trackerCommand("debug off enc", 180000);

            trackerCommand("slew 0 0 0", 180000);
            text = "stop slew";
            log(printWriter,text);

            try
            {
                // Waits 2 s after stopping the slew before using the data. An interrupt ends the
                // wait early and is ignored.
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
            }

            text = "save data";
            log(printWriter,text);

            
            if (azLeadingEdgeFound && azTrailingEdgeFound && zeLeadingEdgeFound && zeTrailingEdgeFound)
            {
            	long[] azLatched = new long[rawData.size()];
            	double[] azEncoder = new double[rawData.size()];
            	double[] azSin1 = new double[rawData.size()];
            	double[] azCos1 = new double[rawData.size()];
            	double[] azSin2 = new double[rawData.size()];
            	double[] azCos2 = new double[rawData.size()];
            	double[] azSin3 = new double[rawData.size()];
            	double[] azCos3 = new double[rawData.size()];

            	long[] zeLatched = new long[rawData.size()];
            	double[] zeEncoder = new double[rawData.size()];
            	double[] zeSin1 = new double[rawData.size()];
            	double[] zeCos1 = new double[rawData.size()];
            	double[] zeSin2 = new double[rawData.size()];
            	double[] zeCos2 = new double[rawData.size()];
            	double[] zeSin3 = new double[rawData.size()];
            	double[] zeCos3 = new double[rawData.size()];

            	double[] azCommPos = new double[rawData.size()];
            	double[] zeCommPos = new double[rawData.size()];

            	
            	for (int i = 0; i < rawData.size(); i++)
            	{
            		// The counter restarts at 0 for every sample, so elements 0 to 15 are read in
            		// tag order. The command positions are read by fixed index instead.
            		int offsetCounter = 0;

            		MeasureData measureData = (MeasureData)rawData.get(i);
    				azLatched[i] = ((Long)measureData.getDataElement(offsetCounter++)).longValue();
    				azEncoder[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				
    				azSin1[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				azCos1[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();

                	azSin2[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	azCos2[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	
                	azSin3[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	azCos3[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				
    				zeLatched[i] = ((Long)measureData.getDataElement(offsetCounter++)).longValue();
    				zeEncoder[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				
    				zeSin1[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				zeCos1[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
    				
                	zeSin2[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	zeCos2[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	
                	zeSin3[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	zeCos3[i] = ((Double)measureData.getDataElement(offsetCounter++)).doubleValue();
                	
                	azCommPos[i] = ((Double)measureData.getDataElement(16)).doubleValue();
                	zeCommPos[i] = ((Double)measureData.getDataElement(17)).doubleValue();
                	
            	}
 
            	// Compensation values are read again after collection, and these are the values
            	// passed to the calculation. The unsigned 32-bit ip arrives as a Long. The (int)
            	// cast keeps its low 32 bits, so values above 2^31 − 1 become negative.
            	data = (Object[]) readOneTimeData(new DataTag[]
           			{
                        new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),      //azIndexOffset						
                        new DataTagDouble("servo.compensation.azimuth.ref.value"),								//azRef
                        new DataTagDouble("servo.compensation.azimuth.iv.value"),				 				//azIV
                        new DataTagUnsigned32("servo.compensation.azimuth.ip.value")							//azIP
           			});

            	                
            	text = "Values being sent to math Az";
            	log(printWriter,text);
            	text = "Index Offset " + data[0] + " Az ref " + data[1] + " Az iv " + data[2] +  " Az ip " + data[3];
            	log(printWriter,text);

            	
            	azIndexOffset = (Double)data[0];
            	azRef = (Double)data[1];
            	azIV = (Double)data[2];
            	azIP = (Long)data[3];
            	
            	
            	double azNewIndxOffset = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse("azimuth",
 						printWriter,
 						azIndexOffset,
 						azRef,
 						azIV,
 						(int)azIP,
 						azEncoder,
 						azLatched,
 						azSin1,
 						azCos1,
 						azSin2,
 						azCos2,
 						azSin3,
 						azCos3,
 						azCommPos);
            	
                data = (Object[]) readOneTimeData(new DataTag[]
            			{
                            new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),    //zeIndexOffset	
                            new DataTagDouble("servo.compensation.zenith.ref.value"),							   //zeRef
                            new DataTagDouble("servo.compensation.zenith.iv.value"),				 			   //zeIV
                            new DataTagUnsigned32("servo.compensation.zenith.ip.value")							   //zeIP
            			});

            	text = "Values being sent to math Ze";
            	log(printWriter,text);
            	text = "Index Offset " + data[0] + " Ze ref " + data[1] + " Ze iv " + data[2] +  " Ze ip " + data[3];
            	log(printWriter,text);

            	zeIndexOffset = (Double)data[0];
            	zeRef = (Double)data[1];
            	zeIV = (Double)data[2];
            	zeIP = (Long)data[3];
            	
            	double zeNewIndxOffset = EncoderInitializationKernel.EncoderOffsetFromVibratingTraverse("zenith",
 						printWriter,
 						zeIndexOffset,
 						zeRef,
 						zeIV,
 						(int)zeIP,
 						zeEncoder,
 						zeLatched,
 						zeSin1,
 						zeCos1,
 						zeSin2,
 						zeCos2,
 						zeSin3,
 						zeCos3,
 						zeCommPos);
            	
            	
            	
            	final DataTag[] dataTags = new DataTag[] {
            			new DataTagDouble("position_device.azimuth_encoder.compensation.index_offset.value"),
            			new DataTagDouble("position_device.zenith_encoder.compensation.index_offset.value"),
            			new DataTagUnsigned32("position_device.azimuth_encoder.compensation.index_offset.time.value"),
            			new DataTagUnsigned32("position_device.zenith_encoder.compensation.index_offset.time.value"),
                	};

            	text = "Turn motors off before writing values";
            	log(printWriter,text);
            	// Motors are off while the offsets are written. If the write fails they are
            	// switched back on before the exception is thrown, so neither exit leaves them
            	// off.
            	changeMotorState(false);

                text = "Update new Values";
                log(printWriter,text);
                
                long now = System.currentTimeMillis();
                // Milliseconds become whole seconds, e.g. 12345 ms gives 12. The same value is
                // stored as the time for both axes.
                now = now/1000;
                text = "New Az Offset: " + azNewIndxOffset  + " New Ze Offset: " + zeNewIndxOffset + " timestamp: " + now;
                log(printWriter,text);
                try
                {
                	writeOneTimeData(dataTags, new Object[] { new Double(azNewIndxOffset), new Double(zeNewIndxOffset),
                			new Long(now),new Long(now)});
                	text = "Updated new Values";
                	log(printWriter,text);
                }
                catch(TrackerException e)
                {
                	text = "Failed to update new Values";
                	log(printWriter,text);
                	changeMotorState(true);

                    throw new TrackerException (Tracker.res.getString("Failed_To_Update_Line_Jump_Correction_Values"));
                }
                
            	text = "Turning motors on";
            	log(printWriter,text);
            	changeMotorState(true);
            	return;
            	
            }
            else
            {
            	text = "Initialize failed, Failed to find latch";
            	log(printWriter,text);
                throw new TrackerException (Tracker.res.getString("Failed_to_Find_Latch"));
            }

        }
        finally
        {
        	
        	// Runs on every exit, including the early returns and the thrown exceptions. On the
        	// normal path it repeats the stop and slew commands already sent. An exception from
        	// any of these calls replaces one already being thrown and skips the later steps.
        	String text = "in finally";
        	log(printWriter,text);
        	stopFactoryBkndMeasure();
        	trackerCommand("debug off enc", 180000);
        	trackerCommand("slew 0 0 0", 180000);
        	rawData.clear();
        	if(printWriter != null)
        	{
            	printWriter.flush();
                printWriter.close();        		
        	}
        }
    }
    
    private void log(String logText )
    {
    	if(printOutput)
    	{
    	}
    }

    /**
     * Writes to the file only when a writer is given, then always passes the text on to
     * log(String).
     */
    private void log(PrintWriter printWriter, String logText)
    {
    	if(printWriter != null)
    	{
        	printWriter.println(logText);
    	}
    	log(logText);    	
    }
    
    /**
     * Writes one CSV row per sample: the time, then each element, with a header of TimeStamp and
     * the tag names. An existing file is first renamed by appending the current milliseconds and
     * ".csv", so earlier data is kept. IOException is ignored.
     */
    private void saveRawData(DataTag[] tags,  ArrayList measureData)
    {
    	final String strSeparator =  ",";
    	
        String userDirectory = System.getProperty("user.dir");
        String filename = "\\linejump.csv";
        PrintWriter printWriter = null;

        try
        {

            File file = new File(userDirectory + filename);
            if (file.exists())
            {
            	String stringmillisecond =  Long.toString(System.currentTimeMillis());
                String newfilename = userDirectory + filename + stringmillisecond + ".csv";
                File newfile = new File(newfilename);

                if (file.exists())
                {
                	file.renameTo(newfile);
                }
            }


            printWriter = new PrintWriter(new FileWriter(userDirectory + filename, true), false);


            String headerText = "TimeStamp" + strSeparator;
            if (printWriter != null)
            {
                for (int index = 0; index < tags.length; index++)
                {
                	final DataTag dataTag = tags[index];
                	
                	headerText += dataTag.getName() + strSeparator;
                }

                printWriter.println(headerText);


            	for (int i = 0; i < measureData.size(); i++)
                {


            		MeasureData mData = (MeasureData) measureData.get(i);
                    String dataLine = mData.time() + strSeparator;
                    for (int dataElementIndex = 0; dataElementIndex < mData.getNumDataElements(); dataElementIndex++)
                    {
                        if (mData.getDataElement(dataElementIndex) instanceof Double)
                        {
                            double dataElement = ((Double) mData.getDataElement(dataElementIndex)).doubleValue();
                            dataLine += dataElement + strSeparator;
                        }
                        else if (mData.getDataElement(dataElementIndex) instanceof Integer)
                        {
                            int dataElement = ((Integer) mData.getDataElement(dataElementIndex)).intValue();
                            dataLine += dataElement + strSeparator;
                        }
                        else if (mData.getDataElement(dataElementIndex) instanceof Long)
                        {
                            long dataElement = ((Long) mData.getDataElement(dataElementIndex)).longValue();
                            dataLine += dataElement + strSeparator;
                        }
                    }
                    printWriter.println(dataLine);

                }
            	
                printWriter.println();
                printWriter.flush();
                printWriter.close();
            }
        }
        catch (IOException e)
        {
        }
    }


    /**
     * Converts the version number in from a long to an int[4]
     *
     * @param VersionNumber Version Number packed into a long, one byte per component
     *
     * @return integer array, 4 array elements
     */
    protected int[] convertToVersionNumber(long VersionNumber)
    {
        // Takes the low four bytes, most significant first, e.g. 0x01020304 gives {1, 2, 3, 4}.
        // Bits above 32 are ignored.
        int[] toReturn = new int[4];
        long mask = 0xFF;
        toReturn[0] = Integer.parseInt(Long.toString((VersionNumber & (mask << 24)) >> 24));
        toReturn[1] = Integer.parseInt(Long.toString((VersionNumber & (mask << 16)) >> 16));
        toReturn[2] = Integer.parseInt(Long.toString((VersionNumber & (mask << 8)) >> 8));
        toReturn[3] = Integer.parseInt(Long.toString(VersionNumber & mask));
        return toReturn;
    }
    
    /**
     * Builds ALLUSERSPROFILE + a fixed vendor folder + fileName. Only when os.name is exactly
     * "Windows XP" is the last segment of APPDATA inserted as well, leading backslash included.
     * APPDATA must then be set, and ALLUSERSPROFILE must always be set, or a NullPointerException
     * follows.
     */
    private static String getLogFileEnvPath(String fileName)
    {
      String path = "";
      String stubDir = "";
      stubDir = System.getenv("APPDATA");
      path = System.getenv("ALLUSERSPROFILE");
      String os = null;
      os = System.getProperty("os.name");
      if (os.equals("Windows XP")) {
        int a = 0;
        int b = 0;
        
        a = stubDir.lastIndexOf("\\");
        b = stubDir.length();
        String lastDir = stubDir.substring(a, b);
        path = path.concat(lastDir);
      }
      path = path.concat( "\\Northwind Optics\\");
      path = path.concat(fileName);

      

      return path;
    }    
    

    @Override
    public void initializeSmart() throws TrackerException
    {
        initializeSmart(true);
    }

    @Override
    public void initializeSmart(boolean prismMode) throws TrackerException
    {
        if (!readyToInitialize(prismMode))
        {
            throw new TrackerException(Tracker.res.getString("Tracker_Is_Not_Ready"));
        }

        // The decision is taken before "init smart" runs, so it reflects the tracker's state
        // before initialization.
        final boolean lineJumpCorrectionRequired = shouldRunLineJumpCorrection();
        trackerCommand("init smart", 180000);
        if (lineJumpCorrectionRequired)
        {
        	customInitialize();
        }
    }

    @Override
    public void move(double azimuth, double zenith, double distance, boolean relative) throws
        TrackerException
    {
        String command = "move " + azimuth + " " + zenith + " " + distance +
                         ((relative) ? " r" : " a");
        // A NoTargetException is ignored, so the move counts as done even without a target. Other
        // TrackerExceptions propagate.
        try
        {
            trackerCommand(command, 15000);
        }
        catch (NoTargetException ntge)
        {
        }

    }

    @Override
    public void move(double azimuth, double zenith, double distance, boolean backsight,
	                 boolean relative) throws TrackerException
    {
        String command = "move " + azimuth + " " + zenith + " " + distance +
                         ((relative) ? " r" : " a") + ((backsight) ? " b" : " f");
        try
        {
            trackerCommand(command, 15000);
        }
        catch (NoTargetException ntge)
        {
        }
    }

    /**
     * Drives the tracking mechanism to the home position. If the backsight argument is true, then the tracking
     * mechanism is driven to the backsight side. If the backsight argument is false, then the tracking
     * mechanism is driven to the frontsight side.
     *
     * @param backsight true, if the tracking mechanism should be driven to the backsight side.
     *
     *
     * @throws TrackerException - if any error occurs.
     */
    @Override
    public void home(boolean backsight) throws TrackerException
    {
        trackerCommand ("home" + ((backsight) ? " b" : ""), 120000);
    }

	/**
	 * Toggles the mirror to the opposite sight of its present orientation 
	 **/
	@Override
	public void toggleSightOrientation() throws TrackerException
	{
		trackerCommand("backsight", 600000);
	}

    /**
     * Performs a search for the target within a specified angle or until a
     * timeout occurs.
     *
     * @param angle - the maximum angle to search for the target.
     * @param timeout - the timeout value for the search.
     *
     * @throws TrackerException - If any error occurs or the timeout is below 1000.
     */
    @Override
    public void search(double angle, int timeout) throws TrackerException
    {

        // Timeouts below 1000 are rejected, and 1000 itself is allowed. The overloads without a
        // timeout use 600000.
        if (timeout < 1000)
        {
            throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
        }

        executeTrackerCommand("fr " + angle, timeout);

    }

    @Override
    public void search(double angle1, double angle2, int timeout) throws TrackerException
    {
        if (timeout < 1000)
        {
            throw new TrackerException(Tracker.res.getString("Timeout_Out_Of_Bounds"));
        }

        executeTrackerCommand("fr " + angle1 + " " + angle2, timeout);

    }

    @Override
    public void search(double angle1, double angle2) throws TrackerException
    {
        trackerCommand("fr " + angle1 + " " + angle2, 600000);

    }

    @Override
    public void search(double angle) throws TrackerException
    {
        trackerCommand("fr " + angle, 600000);
    }

    @Override
    public void changeMotorState(boolean on) throws TrackerException
    {
        // Switching on always adds auto_adjust; switching off sends only "off".
        trackerCommand("motors " + ((on) ? "on auto_adjust" : "off"), 6000);
    }

    @Override
    public void changeTrackingState(boolean on) throws TrackerException
    {
        trackerCommand("tracking " + ((on) ? "on" : "off"), 6000);
    }

    @Override
    public void changeDistanceMeasureMode(DistanceMode mode) throws TrackerException
    {
        if (mode instanceof ADMOnly)
        {
            trackerCommand("dist_mode adm auto_adjust", 6000);
        }
        else if (mode instanceof UserSpecifiedDistance)
        {
            trackerCommand("dist_mode user", 6000);
        }
        else
        {
            throw new UnsupportedFeatureException(Tracker.res.getString("Mode_Not_Supported"));
        }
    }

    @Override
    public void changeTargetType(TargetType targetType) throws TrackerException
    {
        String params = "";

        if (targetType instanceof SMRTargetType)
        {
            double diameter = ((SMRTargetType) targetType).getDiameter();
            // The bands are inclusive. A plain SMR outside every band falls back to smr_user. A
            // windowed SMR outside its bands is rejected, and its 7/8 band is much narrower
            // (±0.000001) than the plain one (±0.0001).
            if (diameter >= 0.038 &&
                diameter <= 0.0382)
            {
                params = "smr_1_1/2";
            }
            else if (diameter >= 0.0126 &&
                     diameter <= 0.0128)
            {
                params = "smr_1/2";
            }
            else if (diameter >= 0.0221 &&
                     diameter <= 0.0223)
            {
                params = "smr_7/8";
            }
            else
            {
                params = "smr_user";
            }
        }
        else if (targetType instanceof WindowedSMRTargetType)
        {
            double diameter = ((WindowedSMRTargetType) targetType).getDiameter();
            if (diameter >= 0.038 &&
                diameter <= 0.0382)
            {
                params = "smr_1_1/2_windowed";
            }
            else if (diameter >= 0.022224 &&
                     diameter <= 0.022226)
            {
                params = "smr_7/8_windowed";
            }
            else
            {
                throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));
            }
        }
        else if (targetType instanceof MirrorTargetType)
        {
            params = "mirror";
        }
		else if (targetType instanceof CatEyeTargetType)
		{
			// Cat-eye targets are refused unless isCatEyeTargetCapable is set. Offset and diameter
			// are sent as Java's default text for a double.
			if(!isCatEyeTargetCapable)
			{
				throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));								
			}
			CatEyeTargetType catEyetargetType = (CatEyeTargetType) targetType;
			final double NominalOffset = catEyetargetType.getOffset();
			final double diameter = catEyetargetType.getDiameter();
					
			
			
			params = "cateye " + NominalOffset + " " + diameter;			 
		}
		else if (targetType instanceof SixDofTargetType)
		{
			params = "sixdof";			 
		}
		
        else
        {
            throw new UnsupportedFeatureException(Tracker.res.getString("Target_Type_Not_Supported"));
        }

        // The target is set first, then saved. If the target command throws, savecfg is never
        // sent.
        trackerCommand("target " + params, 1000);
        trackerCommand("savecfg", 15000);
    }

    /**
     * The FTP transfer is aborted only while a command is in progress. FtpException is ignored, so
     * abort never throws.
     */
    @Override
    public synchronized void abort()
    {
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

    @Override
    public void startMeasure(MeasureCfg measureCfg, DataTag[] dataTags) throws TrackerException
    {
        localStartMeasure(measureCfg, dataTags, true);
    }

    /**
     * Tracker state is changed only after the receive response is 200. If the config step returns
     * null, measureTypeList and measureFilter keep their previous values. Synchronized, so two
     * callers cannot both pass the readiness check.
     */
    private synchronized void localStartMeasure(MeasureCfg measureCfg, DataTag[] dataTags,
                                                boolean genMeasure) throws TrackerException
    {

        logLine("Start Measure: " + new Date().toString());

        readyForCommand();

        logLine("Send Measure Cfg: " + new Date().toString());

        Object measureCfgResult = checkAndSendCFGData(measureCfg, dataTags, false, false, ftpClient, "\\data\\measure.arg");

        logLine("in receiveMeasurementData: " + new Date().toString());

        int response = receiveMeasurementData(ftpClient);

        logLine("out receiveMeasurementData: " + response + " " + new Date().toString());

        if (response != 200)
        {
            throw exceptionFromResponse(ftpClient, response);
        }

        logLine("after in and out receiveMeasurementData: " + response + " " +
                new Date().toString());

        if (measureCfgResult != null)
        {
            int[] sizeData = (int[]) measureCfgResult;
            measureTypeList = sizeData;
            measureFilter = measureCfg.getFilter();
        }
        generalMeasureFlag = genMeasure;
        measureInProgress = true;

        logLine("out localStartMeasure: " + response + " " + new Date().toString());
    }

    /**
     * Connection is checked before busy state, so a disconnected tracker always reports
     * NotConnectedException.
     */
    private void readyForCommand() throws InterfaceBusyException, NotConnectedException
    {
        if (!isConnected())
        {
            throw new NotConnectedException();
        }
        else if (isMeasuring() || cmdInProgress)
        {
            throw new InterfaceBusyException(Tracker.res.getString("Measure_Or_Cmd_In_Progress"));
        }
        else
        {
            return;
        }
    }

}
