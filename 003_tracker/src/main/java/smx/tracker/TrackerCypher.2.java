package smx.tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

public class TrackerCypher implements TrackerInterface
{
   private CypherFtp ftpClient = null;

   private int [] measureTypeList = null;
   private boolean generalMeasureFlag = false;
   private boolean readInProgress = false;

   private Filter measureFilter = null;

   private int [] bkndMeasureTypeList = null;
   private boolean bkndReadInProgress = false;
   private boolean bkndGeneralMeasureFlag = false;

   private Filter bkndMeasureFilter = null;

   //This one is for the factory access level
   private int[] factoryBkndMeasureTypeList = null;
   private boolean factoryBkndReadInProgress = false;
   private boolean factoryBkndGeneralMeasureFlag = false;

   private Filter factoryBkndMeasureFilter = null;

   private boolean cmdInProgress = false;

   private DatagramSocket dgSocket = null;
   private DatagramSocket bkndDgSocket = null;
   private DatagramSocket asyncSocket = null;

   //This one is for the factory access level
   private DatagramSocket factoryBkndDgSocket = null;

   private DatagramPacket packet = null;
   private DatagramPacket bkndPacket = null;
   private DatagramPacket asyncPacket = null;

   //This one is for the factory access level
   private DatagramPacket factoryBkndPacket = null;

   private byte [] buf = null;
   private byte [] bkndBuf = null;
   private byte [] asyncBuf = null;

   private byte[] factoryBkndBuf = null;

   private BufferedReader asyncInput = null;
   private boolean asyncReadInProgress = false;
   private boolean asyncReadInterrupted = false;

   private int accessLevel = 0;

   private boolean measureInProgress = false;
   private boolean bkndMeasureInProgress = false;

   //This is for factory access level
    private boolean factoryBkndMeasureInProgress = false;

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

   private Map jarCache = Collections.synchronizedMap(new HashMap(500));
   ArrayList tmpDownloadedJarsPath = new ArrayList(10);

    //6-Dof specific data
   boolean sixDofCapableTrk = false;
   ProbeInfoParser parser = null;
   String genProbeChangeEventTagName = "sixdof.probe_software.change.value";
   boolean genProbeChangeTagSupported = false;
   private static PrintWriter debugWriter = null;
   private static boolean disconnectCalled = false;
   private boolean shortWarmupSupported = false;
   private boolean needHomeSupported = false;

   private void registerTrackerEvents() throws TrackerException
   {
		if(trackerBatteryEventCapable())
		{
   		// The battery alarm values are read before the four battery alarms, 15 to 18, are
   		// registered.
   		readBatteryAlarmValues();
      	registerEvents(15,"system.power.battery1.alarm1.value");
	   	registerEvents(16,"system.power.battery1.alarm2.value");
	   	registerEvents(17,"system.power.battery2.alarm1.value");
      	registerEvents(18,"system.power.battery2.alarm2.value");
      }

      /* Short warmup events */
      if(needHomeSupported)
      {
      	registerEvents(20,"laser.control.need_home.value");
      }

      if(shortWarmupSupported)
      {
      	registerEvents(19,"short.warmup.need_comp.value");
      }		
   }

   private void initSixDof() throws TrackerException {
      // Trackers without 6-DOF capability get no 6-DOF alarms, no parser and no probe reset.
      if (sixDofCapableTrk == false) {
         // don't need to register for any 6-DOF-specific events
         return;
      }
      //register for global events
      registerEvents();

      //we 6DOF capable from here onward
      try
      {
         //create probe info parser object that will be used to
         //get/parse probe info for display in some 6DOF commands
         this.parser = new ProbeInfoParser(this.ftpClient);
         //reset all probes on initialization
         this.resetAllProbes();
      } catch(Exception e) {}
   }

   /**
    * Registers and enables events for some data tags.
    *
    * @throws TrackerException If framework entered an unstable state.
    */
   private void registerEvents() throws TrackerException {
      registerEvents(11, "target.type");
      registerEvents(12, "sixdof.probe_adapter.active");

      //register probe software change event
      DataTag[] dataTags = new DataTag[1];
      // A one-time read of the probe software change tag tests whether the tracker has it. If the
      // read fails, alarm 13 is not registered and genProbeChangeTagSupported stays false.
      dataTags[0] = new DataTagUnsigned32(this.genProbeChangeEventTagName);
      try
      {
         this.readOneTimeData(dataTags);
         this.genProbeChangeTagSupported = true;
         registerEvents(13, this.genProbeChangeEventTagName);
      }
      catch(TrackerException exception)
      {
         // tracker doesn't support probe software change event
         // however, we accept this failure quietly
      }

      //register probe adapter battery status change event,
      //which needs firmware 2.61 and later
      if (checkFirmware261AndLater())
      {
         registerEvents(14, "sixdof.probe_adapter.battery.percent_remaining.status");
      }
   }

   /** Registers and enables events for a particular tag. */
   private void registerEvents(int alarmNum, String tagName) throws TrackerException {
      // This builds, for example, "configure_alarm 13 enable sixdof.probe_software.change.value
      // change". Across this class, alarm numbers 11 to 20 are each tied to one tag.
      String str1 = "configure_alarm" + " " + alarmNum;
      String str2 = "enable";
      String str3 = "change";

      this.executeTrackerCommand(str1 + " " + str2 + " " + tagName + " " + str3, 10000);

      return;
   }

   /**
    * Used to compare two arrays of data tags by name.
    *
    * @param cachedTags The cached array of data tags.
    * @param newTags The array of data tags for a measure command.
    *
    * @return Returns true if both arrays are non-null and hold the same tag names, otherwise false.
    */
   private boolean checkTags(DataTag[] cachedTags, DataTag[] newTags) {
      // A null on either side counts as a mismatch. Names are compared position by position, so
      // the same names in a different order also give false.
      if (cachedTags != null && newTags != null) {
         if (cachedTags.length != newTags.length) {
            return false;
         } else {
            for(int i = 0; i < newTags.length; ++i) {
               if (!cachedTags[i].getName().equals(newTags[i].getName())) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Used to compare two arrays of data types.
    *
    * @param cachedTypes The cached array of data types.
    * @param newTypes The array of data types for a measure command.
    *
    * @return Returns true if both arrays are non-null and equal, otherwise false.
    */
   private boolean checkTypeList(int[] cachedTypes, int[] newTypes) {
      // A null on either side counts as a mismatch, and so does any difference in length or order.
      if (cachedTypes != null && newTypes != null) {
         if (cachedTypes.length != newTypes.length) {
            return false;
         } else {
            for(int i = 0; i < newTypes.length; ++i) {
               if (cachedTypes[i] != newTypes[i]) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Sends a measure configuration unless it equals the cached one.
    *
    * @param cfg The measure configuration for a measure command in this invocation.
    * @param tags The data tags for a measure command in this invocation.
    * @param background Whether the request is for a background sequence.
    * @param factory Whether the background request is for the factory access level.
    * @param ftp The ftp client.
    * @param s The command string.
    *
    * @return Returns the new type list if the configuration was sent, otherwise null.
    */
   private Object checkAndSendCFGData(MeasureCfg cfg, DataTag[] tags, boolean background, boolean factory, CypherFtp ftp, String s) throws TrackerException {
            Object ret = null;
            MeasureCfg msrCfg = null;
            DataTag[] tags2 = null;
            int[] type = null;

            if(background)
            {
                if(factory)
                {
                    msrCfg = this.oldfactoryBkndMeasureCfg;
                    tags2 = this.oldfactoryBkndMeasureTags;
                    type = this.oldfactoryBkndMeasureTypeList;
                }
                else
                {
                    msrCfg = this.oldbkndMeasureCfg;
                    tags2 = this.oldbkndMeasureTags;
                    type = this.oldbkndMeasureTypeList;
                }
            }
            else
            {
                msrCfg = this.oldmeasureCfg;
                tags2 = this.oldmeasureTags;
                type = this.oldmeasureTypeList;
            }

            int[] type2 = createTypeList(tags);
            // The config is resent unless all six parts match the cache: the cached config exists,
            // the tag names in order, the type list, the continue trigger, the filter and the
            // start trigger, and samples per observation. The null check comes first, so the first
            // call after connect always sends.
            if(((msrCfg != null) && this.checkTags(tags2, tags)) && this.checkTypeList(type, type2) && msrCfg.getContinueTrigger().equals(cfg.getContinueTrigger()) && (cfg.getFilter().equals(msrCfg.getFilter())) && msrCfg.getStartTrigger().equals(cfg.getStartTrigger()) && (msrCfg.getSamplesPerObservation() == cfg.getSamplesPerObservation()))
            {
                ret = null;
            }
            else
            {
                //send measure cfg to the instr.
                sendMeasureCfg(ftp, cfg, tags, s);

                ret = type2;
                MeasureCfg msrdataCfg = new MeasureCfg(cfg.getSamplesPerObservation(), cfg.getFilter(), cfg.getStartTrigger(), cfg.getContinueTrigger());
                // The cache keeps its own tag objects, rebuilt by type from the names only. This
                // way later changes to the caller's tags cannot alter what the next call compares
                // against.
                DataTag[] tag2 = new DataTag[tags.length];
                for(int i = 0; i < tags.length; ++i)
                {
                    if(tags[i] instanceof DataTagDouble)
                    {
                        tag2[i] = new DataTagDouble(tags[i].getName());
                    }
                    else if(tags[i] instanceof DataTagUnsigned16)
                    {
                        tag2[i] = new DataTagUnsigned16(tags[i].getName());
                    }
                    else if(tags[i] instanceof DataTagUnsigned32)
                    {
                        tag2[i] = new DataTagUnsigned32(tags[i].getName());
                    }
                    else if(tags[i] instanceof DataTagUnsigned8)
                    {
                        tag2[i] = new DataTagUnsigned8(tags[i].getName());
                    }
                    else
                    {
                        // Any tag type outside the four handled above throws here, after the
                        // config has been sent, and the cache keeps its previous entries.
                        String msg = Tracker.res.getString("Unknown_DataTag_Type_Passed");
                        throw new TrackerException(msg);
                    }
                }

                //cache mesasure cfg, mes tags, type list
                if(background)
                {
                    if(factory)
                    {
                        this.oldfactoryBkndMeasureCfg = msrdataCfg;
                        this.oldfactoryBkndMeasureTags = tag2;
                        this.oldfactoryBkndMeasureTypeList = (int[])ret;
                    }
                    else
                    {
                        this.oldbkndMeasureCfg = msrdataCfg;
                        this.oldbkndMeasureTags = tag2;
                        this.oldbkndMeasureTypeList = (int[])ret;
                    }
                }
                else
                {
                    this.oldmeasureCfg = msrdataCfg;
                    this.oldmeasureTags = tag2;
                    this.oldmeasureTypeList = (int[])ret;
                }
            }

            return ret;
   }

   private void setAccessLevel(String userID) throws TrackerException
   {
      // Names are matched ignoring case. "factory" and "supervis" both give level 2, and any other
      // name rejects the connection.
      if (userID.equalsIgnoreCase("user"))
      {
         this.accessLevel = 0;
      }
      else if (userID.equalsIgnoreCase("admin"))
      {
         this.accessLevel = 1;
      }
      else if (userID.equalsIgnoreCase("factory") || userID.equalsIgnoreCase("supervis"))
      {
         this.accessLevel = 2;
      }
      else
      {
         String msg = Tracker.res.getString("Invalid_User_Name");
         throw new ConnectFailedException(msg);   
      }       
   }

   /**
    * Returns the measurement sample rate, which is fixed for this interface.
    *
    * @return The measurement sample rate.
    * @exception TrackerException If framework entered an unstable state.
    */
   @Override
   public int sampleRate() throws TrackerException
   {
      // The same value is returned whatever the tracker or configuration.
      return 1024;
   }

   /** Closes the cached jar files and deletes the temporary downloaded jars. */
   private void closeCachedJars()
   {
       // A jar that fails to close is printed and skipped, so the others are still closed.
       for(Iterator it = this.jarCache.values().iterator(); it.hasNext();)
       {
           JarFile jar = (JarFile)it.next();
           try
           {
               jar.close();
           }
           catch(Exception ex)
           {
               PrintException.print(ex);
           }
       }
       
       this.jarCache.clear();         
       
       if(this.tmpDownloadedJarsPath.size() > 0)
       {
           File tempJar = null;
           String tempJarPath = null;
           for(int i = 0; i < this.tmpDownloadedJarsPath.size(); ++i)
            {
               tempJarPath = (String)this.tmpDownloadedJarsPath.get(i);
               // Each recorded temporary jar is deleted if it still exists. The result of delete
               // is not checked, and the path list is cleared anyway.
               tempJar = new File(tempJarPath);
               if(tempJar.exists())
               {
                   tempJar.delete();
               }
            }
           
           this.tmpDownloadedJarsPath.clear();
       }
   }

   /** Nulls out various resources that should be recovered after
    *  interface disconnect. */
   private void cleanupInterface() throws TrackerException
   {
      // With ftpClient null, isConnected() returns false from here on.
      this.ftpClient = null;

      this.closeCachedJars();
      this.jarClassLoader = null;

      this.measureTypeList = null;
      this.generalMeasureFlag = false;
      this.readInProgress = false;
      this.measureFilter = null;
      this.bkndMeasureTypeList = null;
      this.bkndReadInProgress = false;
      this.bkndGeneralMeasureFlag = false;
      this.bkndMeasureFilter = null;

      //Clean up factory sequential info
      this.factoryBkndMeasureTypeList = null;
      this.factoryBkndReadInProgress = false;
      this.factoryBkndGeneralMeasureFlag = false;
      this.factoryBkndMeasureFilter = null;

      this.cmdInProgress = false;
      this.dgSocket = null;
      this.bkndDgSocket = null;
      this.asyncSocket = null;
      this.factoryBkndDgSocket = null;
      this.packet = null;
      this.bkndPacket = null;
      this.asyncPacket = null;
      this.factoryBkndPacket = null;
      this.buf = null;
      this.bkndBuf = null;
      this.asyncBuf = null;
      this.factoryBkndBuf = null;
      this.asyncInput = null;
      this.asyncReadInProgress = false;
      this.asyncReadInterrupted = false;
      this.accessLevel = 0;
      this.measureInProgress = false;
      this.bkndMeasureInProgress = false;

      //Clean up factory sequential info
      this.factoryBkndMeasureInProgress = false;

      // Clearing the cached configs is enough to force a resend after reconnect, because
      // checkAndSendCFGData only skips sending when a cached config is non-null.
      this.oldmeasureCfg = null;
      this.oldmeasureTags = null;
      this.oldbkndMeasureCfg = null;
      this.oldbkndMeasureTags = null;

      //Clean up factory sequential info
      this.oldfactoryBkndMeasureCfg = null;
      this.oldfactoryBkndMeasureTags = null;

      //6DOF
      this.parser = null;
   }

   @Override
   public void disconnect() throws TrackerException
   {
      // A disconnect while not connected returns at once, so repeated calls do nothing.
      if (this.isConnected() == false)
      {
         return;
      }

      logLine ("IN Disconnect");
      // This flag is static, so it is shared by every instance of this class.
      disconnectCalled = true;
      
      try
      {
         clearAppInfo();

         this.ftpClient.disconnect();
         this.cleanupInterface();
      }
      catch(FtpIOException e)
      {
         this.cleanupInterface();
         //Treated as a completed disconnect
         logLine ("IN Disconnect FtpIOException");
         if (debugWriter != null)
             e.printStackTrace(debugWriter);
      }
      catch(FtpNoResponseException ex)
      {
         this.cleanupInterface();
         //Treated as a completed disconnect
         logLine ("IN Disconnect FtpNoResponseException");
         if (debugWriter != null)
             ex.printStackTrace(debugWriter);
      }
      catch(FtpException fex)
      {
         logLine ("IN Disconnect FtpException");
         if (debugWriter != null)
             fex.printStackTrace(debugWriter);
         throw new DisconnectFailedException();
      }
      closeDebugLog();
   }

   private boolean isConnected()
   {
      return this.ftpClient != null;
   }

   private boolean isMeasuring()
   {
      return this.measureInProgress;
   }

   @Override
   public void trackerCommand(String cmd, int timeout) throws TrackerException
   {
      //Commands never wait less than 15 seconds
      if (timeout < 15000)
      {
         timeout = 15000;
      }

      this.executeTrackerCommand(cmd, timeout);
   }


   private void executeTrackerCommand(String cmd, int timeout) throws TrackerException
   {
      int reply;

      try
      {
         // The ready check and setting cmdInProgress share one lock, so two threads cannot both
         // pass readyForCommand before either marks a command as running.
         synchronized(this)
         {
            this.readyForCommand();
            this.cmdInProgress = true;
         }

         reply = this.executeTrackerCommand(this.ftpClient, cmd, timeout);

         // Only reply 200 counts as success. Any other code becomes an exception built from the
         // FTP client's response.
         if(reply != 200)
         {
            throw exceptionFromResponse(this.ftpClient, reply);
         }
      }
      catch(FtpException cypherEx)
      {
         throw convertFtpExc(cypherEx);
      }
      finally
      {
         // This runs on every exit, including a non-200 reply or an FTP error, so a failed command
         // never leaves cmdInProgress stuck at true.
         synchronized(this)
         {
            this.cmdInProgress = false;
         }
      }
   }

   // See interface.
   @Override
   public void initialize() throws TrackerException
   {
      initialize(true);
   }

   // See interface.
   @Override
   public void initialize(boolean skipReadyCheck) throws TrackerException
   {
      if ( !readyToInitialize(skipReadyCheck) )
      {
         String msg = Tracker.res.getString("Tracker_Is_Not_Ready");
         throw new TrackerException(msg);
      }

      // The decision uses encoder status read before the init command is sent. The custom routine
      // runs only if that init succeeded, because trackerCommand throws otherwise.
      boolean useCustomInitRoutine = shouldRunLineJumpCorrection();
      this.trackerCommand("init", 180000);

      // custom routine must run after a successful tracker init command
      if (useCustomInitRoutine)
      {
         customInitialize();
      }
   }

    /**
    * Runs the encoder line jump correction and then checks that the
    * custom initialization succeeded.
    *
    * @throws TrackerException If the custom initialization did not succeed.
    */
   private void customInitialize() throws TrackerException {
      // A failure in the correction itself is printed and ignored. Whether initialization passes
      // depends only on customInitialized().
      try {
         runEncoderLineJumpCorrection();
      } catch(Exception exception) {
         PrintException.print(exception);
         // error occured during running line jump correction
         // however, we accept this failure quietly
      }

      boolean success = customInitialized();
      if (success == false) {
         String msg = Tracker.res.getString("Failed_To_Initialize_Tracker");
         throw new TrackerException(msg);
      }
   }

   /**
    * Checks the azimuth and zenith encoder reading status.
    *
    * @return <code>true</code> if both encoder reading status values have
    * bit 0x20 set, otherwise <code>false</code>.
    *
    * @throws TrackerException If framework entered an unstable state.
    */
   private boolean shouldRunLineJumpCorrection() throws TrackerException {
      DataTag[] tags = new DataTag[2];
      tags[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
      tags[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");

      Object[] data = this.readOneTimeData(tags);
      int val = ((Integer)data[0]).intValue();
      int val1 = ((Integer)data[1]).intValue();

      // Both encoders need bit 0x20. For example, 0x24 and 0x20 give true, while 0x24 and 0x04
      // give false. The data array follows the tag order, so index 0 is azimuth and index 1 is
      // zenith.
      return (0x20 & val) != 0 && (0x20 & val1) != 0;
   }
}
