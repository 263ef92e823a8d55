package smx.tracker;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Date;

import smx.ftp.CypherFtp;
import smx.ftp.FtpDataSocketException;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

/**
 * Abstracts an InetAddress to a CypherFTP server interface
 *
 */
public class TrackerCypher implements TrackerInterface {

	/** FTP client used for tracker commands */
	private CypherFtp ftpClient = null;
	
	// MCU version number of the connected tracker
	private long MCUVersionNumber = 0;
	
	/**
	 * Raw alarm words from the tracker, decoded into a battery state by getTrkBatteryState.
	 */
	private int bat1Alarm1Value = 0;
	private int bat1Alarm2Value = 0;
	private int bat2Alarm1Value = 0;
	private int bat2Alarm2Value = 0;
	
	/**
	 * -1 until the alarm values have been read once.
	 */
	private int bat1State = -1;
	private int bat2State = -1;
	
	private String ipAddressToUse = null;
	private boolean printOutput = false;
	
	private boolean localFactoryAccess = false;
		
	/** The parser for the parsing the Tracker ProbeInfo, e.g. the list of the 
	 *  probes configured at the tracker
	 */
	 ProbeInfoParser parser = null;
	
	 /**
	  * Tracker data tag for probe change events.
	  */
	 String genProbeChangeEventTagName = "sixdof.probe_software.change.value";
	 Probe changeProbe = null;
	 //The tracker may be of version lower than what the data tag exist and the value of that data
	 //tag is not yet trustworthy
	 boolean genProbeChangeTagSupported = false;
	 
	 /**  The prefix for all the probe adapter names
	  */
	//The prefix will be same for all Probe adapter
	String probeAdapterNamePrefix = "6PRB";
    
  //MCU version number that can be used to test if a tracker supports something or not.
	private int[] mcuVNum;
    
  //tracker power umc version number, -1 means tracker power doesn't support this tag
  private long powerVersionNumber = -1;
  
  boolean isCatEyeTargetCapable = false;
		
	private int connectionType = 0; 
	
	static String sessionId  = ""; 
	boolean sessionIdFound = false;
	
	public static final int MAX_COMMUNICATION_DROP_TRIES = 3;
	/**
	 * Static state shared by all instances and used by the static reconnect paths.
	 * disconnectCalled stops every retry loop.
	 */
	private static String reconnectIp = null; 
	private static String userName = null; 
	private static String password = null;
	private static PrintWriter debugWriter = null;
	private static boolean disconnectCalled = false;
	
	private static boolean communicationDropSupported = false;
	
	/**
	 * Send-type selectors for checkCommunicationAndDoSendCommandOnly; only CMD, SEND_FILE and
	 * RECEIVE_FILE are acted on there.
	 */
	public static int NONE = 1;
	public static int CMD = 2;
	public static int SEND_FILE = 3;
	public static int RECEIVE_FILE = 4;
	public static int DISCONNECT = 5; 
	
	boolean debugLog = false;
	
  /**
   * Timeouts in milliseconds.
   */
  private static final int NOOP_TIMEOUT = 1000;
	private static final int SEND_COMMAND_TIMEOUT = 3000;
	private static final int RECONNECT_TIMEOUT = 20000;
	private static final int RESP_WAIT_TIMEOUT = 15000;
	
	private boolean shortWarmupSupported = false;
	private boolean needHomeSupported = false;
	
  /**
   * Sends a command or starts a file transfer. When drop handling is off it sends directly and
   * returns -1 for CMD. When it is on, a 1000 ms noop first checks the link, and an IO,
   * data-socket or no-response failure counts as a drop that is retried through a reconnect. Any
   * other FtpException goes straight to the caller.
   */
  private static int checkCommunicationAndDoSendCommandOnly(CypherFtp ftp, String cmd, int sendType) throws TrackerException, FtpException{
    int resp = -1;
    
    if (ftp == null)
      return resp;
    
    if (!communicationDropSupported) {
      if (sendType == CMD) {
        ftp.commandOnly(cmd);
      }
      if (sendType == SEND_FILE) {
        resp = ftp.sendStart(cmd);
      }
      if (sendType == RECEIVE_FILE) {
        resp = ftp.receiveStart(cmd);
      }
      return resp;
    }
    
    boolean drop = false;
    RuntimeException ex = null;
    int tries = 0;
	  
    try {
      logLine("");
      logLine("Before noop : " + (new Date()).toString());
      int noopResp = ftp.commandIgnoreDataSocket("noop", NOOP_TIMEOUT);
      logLine("After noop: " + noopResp + " : " + (new Date()).toString());
      
      if (sendType == CMD) {
        logLine("Before cmd : " + cmd + ":" + (new Date()).toString());
        ftp.commandOnly(cmd);
        logLine("After cmd : " + cmd + ":" + (new Date()).toString());
      }
      
      if (sendType == SEND_FILE) {
        logLine("Before sendStart : " + cmd + ":" + (new Date()).toString());
        resp = ftp.sendStart(cmd);
        logLine("After sendStart : " + cmd + ":" + (new Date()).toString());
      }
      if (sendType == RECEIVE_FILE) {
        logLine("Before receiveStart : " + cmd + ":" + (new Date()).toString());
        resp = ftp.receiveStart(cmd);
        logLine("After receiveStart : " + cmd + ":" + (new Date()).toString());
      }
    } catch (FtpIOException fio) {
      logLine("Send Command Drop for FtpIOException: " + (new Date()).toString() + " : " + cmd);
      drop = true;
    } catch (FtpDataSocketException fdse) {
      logLine("Send Command Drop for  FtpDataSocketException: " + (new Date()).toString() + " : " + cmd);
      drop = true;
    } catch (FtpNoResponseException fnre) {
    	logLine("***********Send Command Drop FtpNoResponseException: " + (new Date()).toString() + " : " + cmd);
      drop = true;
    } catch (FtpException fe) {
      logLine("Send Command Drop for  FtpException: " + (new Date()).toString() + " : " + cmd);
      throw fe;
    }
    
    if (drop) {
      // the connection dropped: reconnect to the session and send the command again
      tries = 0;
      while(tries < MAX_COMMUNICATION_DROP_TRIES && !disconnectCalled) {
        logLine("Reconnecting..." + cmd + " " + (tries + 1) + " " + (new Date()).toString());
        // The ping budget restarts on every reconnect attempt. Pings go out back to back, each
        // with a 100 ms reachability limit, until one succeeds or 3000 ms pass.
        long startWait = System.currentTimeMillis();
        while(!disconnectCalled) {
          boolean success2 = sendPingRequest(reconnectIp);
          logLine("send command: ping reequest: " + cmd + " " + success2 + " " + new Date().toString());
          if(success2) {break;}
          long timeelapsed = System.currentTimeMillis()-startWait;
          if(timeelapsed>3000){
          	logLine("timeelapsed send command:" + cmd + " " + timeelapsed + " " + new Date().toString());
          	throw new FtpException(Tracker.res.getString("Comm_Failed_Send_Command"));
          }
        }
        if(disconnectCalled){
          return resp;        	
        }
        try{
        logLine("before disconnectBeforeReconnect..." + cmd + " " + (tries + 1) + " " + (new Date()).toString());
        ftp.disconnectBeforeReconnect();
        logLine("after disconnectBeforeReconnect..." + cmd + " " + (tries + 1) + " " + (new Date()).toString());
        } catch (FtpException e) {
	        	e.printStackTrace();
	    }
        try {
        	logLine("before connect to(itr, ip, sessionId) " + (tries + 1) + " " + reconnectIp + "  " + sessionId + " " + (new Date()).toString());
          // The session is rebuilt in two steps: login must answer 230, then "reconnect
          // <sessionId>" must answer 200. Only then is the command sent again.
          resp = ftp.connect(reconnectIp, "reconnect", "");
          logLine("after connect to(itr, ip, resp) " + ((tries + 1)) + "," + reconnectIp + "," + resp + "," + (new Date()).toString());
          if (resp != 230) {
            throw exceptionFromResponse(ftp, resp);
          }
          logLine("before reconnect to(itr, ip, sessionId, resp) " + ((tries + 1)) + "," + reconnectIp + "," + sessionId+ "," + (new Date()).toString());
          resp = ftp.command("reconnect " + sessionId, RECONNECT_TIMEOUT);  
          logLine("after reconnect to(itr, ip, sessionId, resp) " + ((tries + 1)) + "," + reconnectIp+ "," + sessionId + "," + resp+ "," + (new Date()).toString());
          if (resp != 200) {
            throw exceptionFromResponse(ftp, resp);
          }           
          
          if (sendType == CMD) {
            logLine("before Tracker Command: " + (tries + 1) + " " + cmd+ " : " + (new Date()).toString());
            ftp.commandOnly(cmd);
            logLine("after Tracker Command: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
          }   
          if (sendType == SEND_FILE) {
            logLine("before Sending sendStart: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
            resp = ftp.sendStart(cmd);
            logLine("after sendStart: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
          }
          if (sendType == RECEIVE_FILE) {
            logLine("before receiveStart: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
            resp = ftp.receiveStart(cmd);
            logLine("after receiveStart: " + (tries + 1) + " " + cmd + " : " + (new Date()).toString());
          }
          break;
        } catch (FtpIOException fio) {
          ex = fio;
          logLine("Send Command FTPIOExp Try " + (tries + 1) + " " + ex.toString() + " " + (new Date()).toString());
        } catch (FtpDataSocketException fdse) {
          ex = fdse;
          logLine("Send Command FTPDataSocketExp Try " + (tries + 1) + " " + ex.toString() + " " + (new Date()).toString());
        } catch(FtpNoResponseException fnre) {
        	ex = fnre;
        	logLine("*********** Send Command FtpNoResponseException Try " + (tries + 1) + " " + ex.toString() + " " + (new Date()).toString());
        } catch (FtpException fe) {
          ex = fe;
          logLine("Send Command FTPExp Try" + (tries + 1) + " " + ex.toString() + " " + (new Date()).toString());
          throw fe;
        }
        tries++;
      }
      
      // Only FtpException subclasses are ever stored in ex, so this cast holds. The last drop is
      // rethrown after three failed attempts unless a disconnect was requested.
      if (tries == MAX_COMMUNICATION_DROP_TRIES && ex != null && !disconnectCalled) {
        logLine("Send Command failed 3 attempts: " + ((FtpException)ex).toString());
        throw ex;
      }     
    }
      
    // For CMD after a reconnect this holds the reconnect reply 200, not a command response;
    // sendCommand ignores it.
    return resp;
  } 
  
  private static int sendFTPStart(CypherFtp ftp, String cmd) throws FtpException, TrackerException {
   return checkCommunicationAndDoSendCommandOnly(ftp, cmd, SEND_FILE);
  }
  
  private static int receiveFTPStart(CypherFtp ftp, String cmd) throws FtpException, TrackerException {
    return checkCommunicationAndDoSendCommandOnly(ftp, cmd, RECEIVE_FILE);
  }
  
  private int executeMeasureCommand(CypherFtp ftp, String cmd, int timeout) throws FtpException, TrackerException {
	  logLine("Send Measure: " + cmd + " " + new Date().toString());
	  int resp = executeTrackerCommand(ftp, cmd,timeout);
	  logLine("OUT Send Measure: " +  (new Date()).toString());
    return resp;
  }
	
  /**
   * Logging does nothing until openDebugLog has created the writer.
   */
  private static void logLine(String line) {
    if (debugWriter != null) {
      debugWriter.println(line);
    }
  }
  
  private static boolean sendPingRequest(String ip){
  	// With no reconnect address, the ping always fails, and the caller's loop ends only by timeout
  	// or disconnect.
  	if(null == ip)
  		return false;
  	
  	boolean success = false;
  	try {
        // Reachability is given only 100 ms; an IOException counts as unreachable.
        success = InetAddress.getByName(ip).isReachable(100);
      } catch (IOException e) {}

    return success;
  }
  
  /*
   * Reconnects to the tracker session and asks it for the response to the last command,
   * up to MAX_COMMUNICATION_DROP_TRIES times.
   */
  private static int checkCommunicationAndDoGetResponseOnly(CypherFtp ftp, String cmd, int responseTimeout, long startTime) throws TrackerException, FtpException{
	  
	int resp = -1;
	  
    if (ftp == null) {
      return resp;
    }
	logLine("");
    
    boolean success = false;  
    RuntimeException ex = null;
	  int tries = 0;
	  long timeelapsed=0;
	  
      while(tries < MAX_COMMUNICATION_DROP_TRIES && !disconnectCalled) {
        while(!disconnectCalled) {
          success = sendPingRequest(reconnectIp);
          logLine("get response: ping request: " + success + " " + new Date().toString());
          if(success) {
        	break;
          }
          // startTime comes from the caller, so time spent before the drop also uses up
          // responseTimeout here.
          timeelapsed = System.currentTimeMillis()-startTime;
          if(timeelapsed>responseTimeout){
        	logLine("timeelapsed get respose:" + timeelapsed + " " + new Date().toString()); 
        	throw new FtpException(Tracker.res.getString("Comm_Failed_Get_Response"));
          }
        }
        
        // After a disconnect request the loop stops and -1 is returned instead of an exception.
        if(disconnectCalled){
          return resp;        	
        }
        
        //disconnect
        logLine("Before disconnectBeforeReconnect: " + cmd + " " + (tries + 1) + " " + (new Date()).toString());  
        try{
        	ftp.disconnectBeforeReconnect();
        	logLine("After disconnectBeforeReconnect: " + cmd + " " + (tries + 1) + " " + (new Date()).toString());
        }catch (FtpException e) {
        	e.printStackTrace();
        }
        
        //connect 
        try {
          logLine("before connect to wait for resp " + ((tries + 1)) + " " + reconnectIp + " " + (new Date()).toString());
          resp = ftp.connect(reconnectIp, "reconnect", "");
          logLine("after connect to(itr, ip, response) " + ((tries + 1)) + " " + reconnectIp + " " + resp + " " + (new Date()).toString());
          if (resp != 230) {
            throw exceptionFromResponse(ftp, resp);
          }
          // Asks the tracker, within the same session, for the response to the command already
          // sent, so the command is not executed twice.
          String cmd2 = "reconn_last_cmd_response " + sessionId + " " + cmd;
        	
          logLine("before " + cmd2 + " " + (tries + 1) + " " + reconnectIp + (new Date()).toString());
          resp = ftp.command(cmd2, RECONNECT_TIMEOUT);  
          logLine("after " + cmd2 + " " + (tries + 1) + " " + reconnectIp + " " + resp + " " + (new Date()).toString());
          if (resp != 200) {
            throw exceptionFromResponse(ftp, resp);
          }
            
          logLine("before reconnectTrkAndWaitForResp wait for getAbortableResponse: " + (tries + 1) + 
          		" " + responseTimeout + ": " + new Date().toString());
          resp = ftp.responseOnly(responseTimeout);
          logLine("after reconnectTrkAndWaitForResp getAbortableResponse: " + (tries + 1) + 
          		" " + resp + ": " + new Date().toString());
          return resp;
        } catch (FtpIOException fio) {
          ex = fio;
          logLine("FtpIOException reconnectTrkAndWaitForResp" + (tries + 1) + "  " + (new Date()).toString());
        } catch (FtpDataSocketException fdse) {
          ex = fdse;
          logLine("FtpDataSocketException reconnectTrkAndWaitForResp" + (tries + 1) + "  " + (new Date()).toString());
        } catch (FtpNoResponseException fnre) {
        	ex = fnre;
            logLine("**************FtpNoResponseException reconnectTrkAndWaitForResp" + (tries + 1) + "  " + (new Date()).toString());
        } catch (FtpException fe) {
          ex = fe;
          logLine("FtpException reconnectTrkAndWaitForResp" + ex.toString() + " " + (new Date()).toString());
          throw fe;
        }
        tries++;
      }
      
      if (tries == MAX_COMMUNICATION_DROP_TRIES && ex != null && !disconnectCalled) {
        logLine("throw exception reconnectTrkAndWaitForResp failed 3 attempts " + ((FtpException)ex).toString());
        throw ex;
      }      
      
    if(resp==-1){
    	logLine("response -1  ");
    }
    logLine("reconnectTrkAndWaitForResp return response: " + resp + " : " + (new Date()).toString());
    return resp;
	  
  
  }
  
  /**
   * Sends a tracker command and waits for its response. If the tracker answers 563,
   * the command is sent once more.
   */
  private int executeTrackerCommand(CypherFtp ftp, String cmd, int timeout) throws FtpException, TrackerException {
    int resp = 0;
    
    if (!communicationDropSupported) {
    	return ftpClient.command(cmd, timeout);	
    }
    
    // At most two sends. If the first answer is 563, counter becomes 1 and the command is resent.
    // A second 563 makes counter 2, so 563 is returned to the caller.
    int tries = 2;
    int counter = 0;
    
    do
    {
    	sendCommand(ftp, cmd);
    	resp = getResponse(ftp, cmd, timeout);
    
		if (resp == 563) {
			logLine("******************GOT 563 RESPONSE: " + cmd + " : " + (new Date()).toString());
		}
    } while(resp == 563 && ((++counter) < tries) );
 
    return resp;
  } 
   
  
  private int getResponse(CypherFtp ftp, String cmd, int timeout) throws TrackerException, FtpException {
	  int resp = 0;
	  
	  // Taken before waiting so that a reconnect's ping wait is charged against the same overall
	  // timeout as the first wait.
	  long startTime = System.currentTimeMillis(); 
      
      try {
    	  logLine("Before wait for Resp: " + cmd + " : " + (new Date()).toString());
    	  resp = ftp.responseOnly(timeout);
          logLine("After wait for response: " + resp + " : " + (new Date()).toString());
      } catch (FtpException fe) {
    	Object ex = fe;
        if(ex instanceof FtpIOException || ex instanceof FtpNoResponseException) {
          //the connection dropped while waiting; reconnect and ask the tracker for the response
          logLine("Wifi drop when waiting for response: " + (new Date()).toString());
          
          //If the connection drops again, delay for the remaining of the timeout
          //and then try once more.
          
          try{
        	logLine("Before Reconnect and wait for resp  " + (new Date()).toString());
            // A drop while waiting is repaired by reconnecting and asking the tracker to replay
            // the response, not by resending the command.
            resp = checkCommunicationAndDoGetResponseOnly(ftp, cmd, timeout, startTime);
            logLine("After Reconnect and wait for resp  " + (new Date()).toString());
        	return resp;
          }catch (FtpException fe2) {
            if(fe2 instanceof FtpIOException || (Object) fe2 instanceof FtpNoResponseException) {
             //Wait for the rest of the timeout, then reconnect again and ask for the response,
             //If we fail then throw exception back to the caller
        	  logLine("GET RESP Drop 2: " + (new Date()).toString());
        	  if(ex instanceof FtpNoResponseException)
        		  logLine("*******************NO RESP EXP WHILE WAITING FOR RESP SECOND TIME: " + (new Date()).toString());
              // The wait is whatever is left of the original timeout. For example, timeout 3000
              // with 2200 ms already spent gives an 800 ms sleep. If more than the timeout has
              // passed the value is negative, Thread.sleep throws IllegalArgumentException, the
              // catch swallows it, and no delay happens.
              timeout = (int)(timeout - (System.currentTimeMillis() - startTime));
              
              //Delay for the remaining of the timeout
              try {logLine("Waiting for timeout: " + timeout);Thread.sleep(timeout);}catch( Exception e) {}
              long time = System.currentTimeMillis() - startTime;
              logLine("cmd total time taken: " + time);
              logLine("before Reconnect and wait for resp after timeout done " + (new Date()).toString());
              // After the sleep the reconnect gets a fresh RESP_WAIT_TIMEOUT budget counted from
              // now, not from the original start.
              resp = checkCommunicationAndDoGetResponseOnly(ftp, cmd, RESP_WAIT_TIMEOUT, System.currentTimeMillis());
              logLine("after Reconnect and wait for resp after timeout done: " + (new Date()).toString());
              return resp;
            } else {
              logLine("Throw FTP Exception WAIT For cmd resp DROP 2 : " + (new Date()).toString());
              throw fe2;
            }
          }
          
        } else {
          logLine("Throw Exception WAIT For cmd resp Drop1 : " + (new Date()).toString());
          throw fe;
        }
      }
      return resp;
  }
 
  private void sendCommand(CypherFtp ftp, String cmd) throws TrackerException, FtpException {
    try{
      logLine("");
      logLine("Execute Tracker Command: " + cmd + " : " + (new Date()).toString());
      logLine("Before send command: " + cmd + " : " + (new Date()).toString());
      checkCommunicationAndDoSendCommandOnly(ftp, cmd, CMD);
      
      logLine("After send command: " + cmd + " : " + (new Date()).toString());
    } catch (FtpException fe) {
      logLine("Exception send Tracker Command: " + fe.toString() + " : " + (new Date()).toString());
      throw fe;
    }

  }
  
  private void openDebugLog() {
    if (debugLog) {
      String tempDir = null;
      try {
        // The writer is static, so the log file is opened once per process, however many instances
        // connect.
        if (debugWriter == null) {
          tempDir = System.getProperty("java.io.tmpdir");
          File reconLog = new File(tempDir + "\\DriverReconnectLog.txt");
          if (reconLog.exists()) {
            // An existing log is renamed with a millisecond suffix so the previous run's log is
            // kept.
            long time = System.currentTimeMillis();
            reconLog.renameTo(new File(tempDir + "\\DriverReconnectLog" + time + ".txt"));
          }
          reconLog.createNewFile();
          // Opened in append mode with auto-flush, so each line reaches disk even if the process
          // ends abruptly.
          debugWriter = new PrintWriter(new FileWriter(reconLog, true), true);
          debugWriter.println("Start: " + (new Date()).toString());
          debugWriter.println("Version: 5.1.8.1");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void closeDebugLog() {
    if (debugLog) {
      if (debugWriter != null) {
        debugWriter.flush();
        debugWriter.close();
      }
    }
  }
   
	@Override
	public boolean laserOn() throws TrackerException {
   	  Object[] value = readOneTimeData(new DataTag[] {(new DataTagUnsigned32("position_device.pointer_beam.state"))});
   	  // The unsigned 32-bit tag is read back as a Long; 1 means the beam is on.
   	  return (((Long) value[0]).intValue() == 1 ? true : false);
	}

	@Override
	public void changeLaserState(boolean on) throws TrackerException {
   	  trackerCommand("pointer_beam_mode  " + (on ? "on" : "off"),1000);
	}

	@Override
	public int connectionType() {
		// Returns 0 while not connected.
		int conn = 0;
		if (isConnected())
		  	conn = Tracker.getTrkConnectionType();	  
		return conn;
	}
	
    /*
   * Updates the battery 1 alarm value read from the given tag and returns the battery state:
	 *			3 : external power
	 *			2 : critically low
	 *			1 : low
	 *			0 : good
	 *			4 : no battery power info
   */
	private int getTrkBattery1State(int before, int after) {
		// Tag indices other than 15 and 16 leave the stored values as they are, but the state is
		// still recomputed.
		if(before == 15)	//15: system.power.battery1.alarm1.value
			bat1Alarm1Value = after;
		
		if(before == 16)	//16: system.power.battery1.alarm2.value
			bat1Alarm2Value = after;
		
		return getTrkBattery1State();
	}
	
	private int getTrkBattery1State() {
		// Uses the numerically larger of the two alarm words, not a bitwise merge. For example,
		// alarm1 0x0080 and alarm2 0x8000 give 0x8000, which maps to state 3.
		return getTrkBatteryState(bat1Alarm1Value > bat1Alarm2Value ? bat1Alarm1Value : bat1Alarm2Value);
	}
	
	private int getTrkBattery2State(int before, int after) {
		if(before == 17)	//17: system.power.battery2.alarm1.value
			bat2Alarm1Value = after;
		
		if(before == 18)	//18: system.power.battery2.alarm2.value
			bat2Alarm2Value = after;
		
		return getTrkBattery2State();
	}
	
	private int getTrkBattery2State() {
		return getTrkBatteryState(bat2Alarm1Value > bat2Alarm2Value ? bat2Alarm1Value : bat2Alarm2Value);
	}
	
	private int getTrkBatteryState(int val) {
		// Zero from both alarm words means no information, so 4 is returned before the bit tests.
		if (val == 0x00000) {
			return 4;	// no battery power info
		}
		return getExtendedTrkBatteryState(val);
	}
	
    
	/**
	 * The checks run in priority order, so any power-source bit wins over battery level. For
	 * example, 0x8010 gives 3, not 2. If no listed bit is set, 0x0001 gives 1 (bit 7 clear) and
	 * 0x0080 gives 0.
	 */
	private int getExtendedTrkBatteryState(int val) {

		int batteryStatus;
		if ((val & 0x8000) != 0) 
		{
			batteryStatus = 3;		// 0x8000: Sender is using an external power supply.
		}
		else if ((val & 0x4000) != 0) 
		{
			batteryStatus = 3;		// 0x4000: Sender is receiving power inductively through  
														// a charging dish. Battery may or may not be charging.
		}
		else if ((val & 0x1000) != 0) 
		{
			batteryStatus = 3;		// 0x1000: Charger is connected to battery
		}
		else if ((val & 0x0010) != 0) 
		{
			batteryStatus = 2;		// 0x10: Battery life status is critically low
		}
		else if ((val & 0x0080) == 0) 
		{
			batteryStatus = 1;		// warning
		}
		else 
		{
			batteryStatus = 0;		// bit 7 is set, battery life is good, OK
		}
		return batteryStatus;
	}

	/*
	 * reads the battery alarm values from tracker
	 */
	private void readBatteryAlarmValues() throws TrackerException {

		// The order of these tags must match the order of the value fields assigned below.
		Object[] values = readOneTimeData(new DataTag [] {(new DataTagUnsigned32("system.power.battery1.alarm1.value")),
				(new DataTagUnsigned32("system.power.battery1.alarm2.value")),
				(new DataTagUnsigned32("system.power.battery2.alarm1.value")), 
				(new DataTagUnsigned32("system.power.battery2.alarm2.value"))});
		
		// If the read returns null the previous alarm values are kept, and the states are
		// recomputed from them.
		if(values != null) {
			bat1Alarm1Value = ((Long) values[0]).intValue();
			bat1Alarm2Value = ((Long) values[1]).intValue();
			bat2Alarm1Value = ((Long) values[2]).intValue();
			bat2Alarm2Value = ((Long) values[3]).intValue();
		}

		bat1State = getTrkBattery1State();
		bat2State = getTrkBattery2State();
	  }
	

	@Override
	public int runAutomatedComp() throws TrackerException {
		if(shortWarmupSupported) {
      try {
        // Autocomp can run for minutes, hence the 180000 ms timeout. A return of 1 means it
        // completed without error.
        trackerCommand("autocomp",180000);
        return 1;
      } catch(TrackerException te) {
        String errStr = te.getMessage();
        int err = -1;
        if(errStr.equals(""))
          throw te;
        // The tracker error text is split on ":" and the code is taken from the second part. If
        // there is no colon, or the part is not a number, err stays -1 and the original exception
        // is rethrown.
        String[] errValues = errStr.split(":");
        if(errValues.length>1) {
          try{
            err = Integer.parseInt(errValues[1].trim());
          } catch(Exception e) {}
        }
        // Known autocomp error codes become status values for the caller. Unlisted codes fall
        // through and the exception is rethrown.
        switch(err) {
          case 94:
          case 96:
          case 98: return 3;
          case 95:
          case 97:
          case 99: return 4;
          case 100:
          case 101: return 2;
          case 102: return 5;
          case 103: return 6;
          default: 
        }
        throw te;
      }
		} 
		
		// Reached only when short warm-up is unsupported; the message asks for a firmware upgrade.
		throw new UnsupportedFeatureException(Tracker.res.getString("Upgrade_Firmware_Short_WarmUp"));
	}
	
	/*
	 * is homing required
	 */
	@Override
	public boolean homeRequired() throws TrackerException {
		if(needHomeSupported) {
 			// When the firmware lacks this tag, the method reports false instead of reading it.
 			Object[] value = readOneTimeData(new DataTag[] {(new DataTagUnsigned32("laser.control.need_home.value"))});
			return (((Long) value[0]).intValue() == 1 ? true : false);
		}
		return false;
	}
		
	/*
	 * is autocomp required
	 */
	@Override
	public boolean autoCompRequired() throws TrackerException {
		if(shortWarmupSupported) {
 			Object[] value = readOneTimeData(new DataTag[] {(new DataTagUnsigned32("short.warmup.need_comp.value"))});
 			return (((Long) value[0]).intValue() == 1 ? true : false);
		} 
		
		return false;
	}
	
	//this is cypher, communicationDropSupported
	@Override
	public boolean autoReconnectCapable() throws TrackerException {
		return communicationDropSupported;
	}
	
	//see if tracker battery events are available
	@Override
	public boolean trackerBatteryEventCapable() throws TrackerException {
		// The MCU version is compared as one packed number; anything below this value has no
		// battery events.
		if(MCUVersionNumber < 0x02000000)
			return false;
		else
			return true;
	}

	@Override
	public boolean autoCompCapable() throws TrackerException {
		return shortWarmupSupported;
	}
	
	
	
}
