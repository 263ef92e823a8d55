package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

/**
 * Provides the java interface to the Cypher tracker. 
 */
public class TrackerCypher implements TrackerInterface
{
    /***************************************************************
     * 	GLOBALS
     **************************************************************/
    private CypherFtp ftpClient = null;	// FTP client

    private DatagramSocket asyncSocket = null;	//UDP socket for async msgs
    private DatagramPacket asyncPacket = null;	// datagram packet


    private ServerSocket asyncTcpSocket = null;	//the TCP server socket, accepting clients, for handling 
				// Asynch messagees 
    private Socket asyncTcpClientSocket = null;	//the socket for the the asynch communication 
    
    private byte asyncBuf[] = null;		// buffer for receiving data
    private BufferedReader asyncInput = null;
    
    /**
     * Set while a reader is inside readAsyncMsg; the reader's loop ends once asyncReadInterrupted
     * is set, and its finally block waits until that flag is cleared.
     */
    private boolean asyncReadInProgress = false;// true if readAsyncMsg was called and
	            // has not returned
    private boolean asyncReadInterrupted = false;// when set, ends the current readAsyncMsg
    private boolean isAsyncTcp = false; //true if async messages arrive over TCP, false for UDP

    // An array matching the diagnostic error codes with our diagnostic numbers.
    private static final int diagMap[] = {
	0,			// index 0 is not used
	8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8
    };

    private static final int changeMap[] = {
	0,			// index 0 is not used
	2, 1, 4, 3
    };

    private static final int statusMap[] = {
	0,			// index 0 is not used
	1, 2, 21, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 18, 16, 17, 19, 20, 0, 22, 23, 24
    };
    
    /**
     * The last reported battery states; -1 means nothing has been reported yet.
     */
    private int bat1State = -1;
    private int bat2State = -1;

    Probe changeProbe = null;

    /**
     * Reads the change history.
     * Retrieves file EVENTHST.DAT over the FTP connection.  The
     * file is loaded into an array of Change objects and returned to the calling thread.
     * @return An array of Change objects representing the history of the unit.
     * @exception NotConnectedException There is no connection to the unit.
     * @exception InterfaceBusyException The interface is currently in use.
     * @exception NoDataAvailableException No change could be found in the file.
    */
    private Change[] changeHistory() throws TrackerException
    {
	// Every element is a Change, since getHistory keeps only lines whose parsed class equals the
	// requested type.
	Object changeObj[] = getHistory("\\message\\eventhst.dat", Change.class);
	int len = changeObj.length;
	Change ret[] = new Change[len];
	for (int i = 0; i < len; i++)
	{
	    ret[i] = (Change) changeObj[i];
	}
	return ret;
    }

    /**
     * Stops the asynchronous process over UDP.
     * Sends the asyncmsg command to the unit and closes the UDP socket.
     * @exception NotConnectedException The is no connection to the unit.
     * @exception InterfaceBusyException The interface is currently in use.
    */
    private synchronized void stopAsyncUdp() throws TrackerException
    {
	readyForCommand();
	if (false == asyncUdpRunning())
	    return;		// already completed, don't throw exc

	try
	{
	    // Sends asyncmsg with a timeout of 10000 to stop the unit sending. After an I/O failure
	    // the socket stays open, so the session still counts as running. With no response, the
	    // session is treated as stopped and the socket is closed.
	    executeMeasureCommand(ftpClient, "asyncmsg", 10000);
	    asyncSocket.close();
	    asyncSocket = null;
	    asyncPacket = null;
	}
	catch (FtpIOException e)
	{
	}
	catch (FtpNoResponseException e)
	{
	    asyncSocket.close();
	    asyncSocket = null;
	    asyncPacket = null;
	}
	catch (FtpException e)
	{
    	    throw convertFtpExc(e);
	}
    }
    
    private synchronized void stopAsyncTcp() throws TrackerException
    {
	readyForCommand();
	if (false == asyncTcpRunning())
	    return;		// already completed, don't throw exc

	try
	{
	    executeMeasureCommand(ftpClient, "asyncmsg", 10000);
	}
	catch (FtpIOException e)
	{
	}
	catch (FtpNoResponseException e)
	{
	}
	catch (FtpException e)
	{
    	    throw convertFtpExc(e);
	}
	finally
        {
		try
		{
        	asyncTcpClientSocket.close();
        	asyncTcpSocket.close();
    		asyncTcpClientSocket = null;
    		asyncTcpSocket = null;
    	    }
    	    catch (IOException iEx)
    	    {}
   	    }
    }

    /**
     * Stops the asynchronous process.
     * Uses the TCP or the UDP variant, depending on the current connection type.
     * @exception NotConnectedException The is no connection to the unit.
     * @exception InterfaceBusyException The interface is currently in use.
    */    
    @Override
    public synchronized void stopAsync() throws TrackerException
    {
	// The transport chosen by isAsyncTcp must match the session that was started, or the stop sees
	// no running session and returns.
	if (isAsyncTcp)
	    stopAsyncTcp();
	else
	    stopAsyncUdp();
    }

    /**
     * Reads one asynchronous message from the UDP.
     * @return The message received, or null if a tracker battery state did not change.
     * @exception NoDataAvailableException The asynchronous UDP session is not running
     * or the packet could not be read.
     */    
    private AsyncMsg readAsyncMsgUdp() throws TrackerException
    {
	AsyncMsg asyncMsg = null;
	double time = 0.0;
	synchronized(this)
	{
	    // check if we established a session by sending the STartasync command before
	    if (asyncUdpRunning() == false)
		throw new NoDataAvailableException();
	    asyncReadInProgress = true;
	}

	try
	{
	    // read one asynchronous message from the socket 
	    while (asyncMsg == null && false == asyncReadInterrupted)
	    {
	    	// Header layout, big-endian: 2-byte unsigned code, 1-byte percent, 1-byte severity,
	    	// then 8 bytes that hold either an int followed by an ignored int (percent == 1) or a
	    	// double.
	    	try
		{
		    // higher level reading protocol
		    asyncBuf = new byte[256];
		    asyncPacket = new DatagramPacket(asyncBuf, asyncBuf.length);
		
		    receiveDgPacket(asyncSocket, asyncPacket);

		    // interpret asynch message
		    ByteArrayInputStream bis = 
			new ByteArrayInputStream(asyncPacket.getData());
		    // for analysing the msg itself
		    asyncInput = new BufferedReader(new InputStreamReader(bis));
		    // for analysing the header
		    DataInputStream dis = new DataInputStream(bis);

		    //1. message's code
		    int code = (int) dis.readUnsignedShort();//is short in Java and unsigned short in C

		    //2. message's status
		    short percent = (short) ((short)dis.readByte() & 0xFF);

		    //3. message's severity level
		    short severity = (short) ((short)dis.readByte() & 0xFF);

                    double value = 0.0;
		    // i stays 0 when the payload is a double, so every branch that tests i sees 0 in that
		    // case.
		    int i = 0;
		    if (percent == 1)
		    {
		        i=dis.readInt();
		        dis.readInt();	// second word is skipped
    		        value = i;
		    }
		    else
                        value = dis.readDouble();    

		    boolean onOff;
		    onOff = (severity == 1) ? true : false;
		    // Integer division happens before the widening to double, so time is whole seconds;
		    // for example 1500 ms gives 1.0.
		    time = System.currentTimeMillis() / 1000L;
		    switch (code)
		    {
                        case 1:
			case 2:
			    // Code 1 refers to battery 1 and code 2 to battery 2; no alarm is built for a
			    // battery that is not present, and the loop waits for the next packet.
			    int val = (code == 1) ? 1 : 2 ;
                            if (batteryPresent(val) == true)
				asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
			    break;
			case 3:
			   {
			    // The external temperature alarm is raised only when a one-time read of its status
			    // returns 0.
			    int status = ((Integer)readOneTimeData(new DataTag[]{new DataTagUnsigned16("weather.device.temperature.ext1.reading.status")})[0]).intValue();
			    if (0 == status)
				asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
			    break;
			   }
			default:
			    // Any code that matches no branch leaves asyncMsg null, so the loop reads another
			    // message instead of returning.
			    if ((code >= 21) && (code <= 24))
				asyncMsg = new ProbeButtonChange (code, (i!=0), time, -1, Double.toString(value) );
			    else //check for change messages
			    {
				if (code == 11)
				{
				    TargetType tt = constructTargetType(i);
				    asyncMsg = new Change(4, time, -1, "TARGET_TYPE change", tt);

				}
				else
				 if (code == 12)
				 {
				     asyncMsg = new Change(5, time, -1, "PROBE_CONNECTED change", 
                                                                                       new Boolean((i!=0)? true : false));
				 }
				 else                                      
				  if (code == 4) //system battery low has to be issued as a ALARM and not as a change
				  {
                                    asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));   
				  }
			          else      // check for all other change messages
			          {
				      // convert to known message formats
				      if (code == 13)             // reference probe table has changed
				      {
					  if (i == 1)
					  {
					      Probe probe = new Probe(changeProbe);
					      asyncMsg = new Change(6, time, -1, "PROBE_CHANGE change", probe);
					  }
			              }
			              else  // PROBE_BATTERY_STATE_CHANGE
			              if (code == 14)
			              {
					  // A double payload is truncated toward zero here.
					  int batteryState = probeBatteryState((int)value);
					  ProbeBatteryState pbs =  new ProbeBatteryState(batteryState);
					  asyncMsg = new Change(7, time, -1, "PROBE_BATTERY_STATE_CHANGE change", pbs);		// notify the change
				      }
				      else   // TRACKER_BATTERY_STATE_CHANGE 1
				      if ((code == 15) || (code == 16))
				      {
				          int batState = getTrkBattery1State(code, i);
					  // bat1State starts at -1, so the first report becomes a change unless the
					  // derived state is -1; a repeated state returns null to the caller, and the
					  // finally block still runs.
					  if (bat1State == batState)
					      return null;
					  else
					  {
					      bat1State = batState;
					      BatteryState bs =  new BatteryState(bat1State);
					      asyncMsg = new Change(9, time, -1, "TRACKER_BATTERY_1_STATE_CHANGE change", bs);	// notify the change
					  }
				      }
				      else  // TRACKER_BATTERY_STATE_CHANGE 2
				      if ((code == 17) || (code == 18))
				      {
					  int batState = getTrkBattery2State(code, i);
					  // Same rule as battery 1, using its own remembered state in bat2State.
					  if (bat2State == batState)
					      return null;
					  else
					  {
					      bat2State = batState;
					      BatteryState bs =  new BatteryState(bat2State);
					      asyncMsg = new Change(10, time, -1, "TRACKER_BATTERY_2_STATE_CHANGE change", bs);	// notify the change
					  }
				      }
				      else  // RUN_AUTO_COMP
				      if (code == 19)
				      {
					  asyncMsg = new Change(11, time, -1, "RUN_AUTO_COMP change", new Boolean(i == 1));
				      }
				      else  // NEED_HOME
				      if (code == 20)
				      {
					  asyncMsg = new Change(12, time, -1, "NEED_HOME change", new Boolean(i != 0));
				      }
				  }

			      }
                    }
		}
		catch (InterruptedIOException wex)
		{
		}
		catch (IOException ioex)
		{
	    	    // Any other I/O failure ends the read; the finally block still runs.
	    	    throw new NoDataAvailableException();
		}
	    }
	}
	finally
	{
	    // The lock is held only while the flags are checked, so a stop can run while a receive is
	    // blocked. Here the reader clears its in-progress flag and does not return until
	    // asyncReadInterrupted is cleared and this object is notified; thread interrupts do not
	    // end the wait.
	    synchronized (this)  // wait for pending stopAsync to finish
	    {
		asyncReadInProgress = false;
		while (asyncReadInterrupted) {
		    try { wait();
		    } catch (InterruptedException iex) {
		    }
		}
	    }
	}
  	return asyncMsg;
    }
        
    //READING TCP 
    private AsyncMsg readAsyncMsgTcp() throws TrackerException
    {
	AsyncMsg asyncMsg = null;
	double time = 0.0;
	synchronized(this)
	{
	    // check if we established a session by sending the STartasync command before
	    if (asyncTcpRunning() == false)
		throw new NoDataAvailableException();
	    asyncReadInProgress = true;
	}

	try
	{
	    // read one asynchronous message from the socket 
	    while (asyncMsg == null && false == asyncReadInterrupted)
	    {
	    	try
		{
		    // higher level reading protocol
	    	    if (asyncTcpClientSocket == null)
		    {
                        if (asyncTcpSocket != null)
                        {
                            asyncTcpClientSocket = asyncTcpSocket.accept();
                        }
                    }
                    // Without a listening socket there is no connection to read from, so null is
                    // returned.
                    if (asyncTcpClientSocket == null)
                        return null;
			    
            	// DataInputStream adds no buffering of its own, so wrapping the socket stream
            	// again for each message loses no bytes.
            	DataInputStream dis = new DataInputStream(asyncTcpClientSocket.getInputStream());

		    //1. message's code
		    int code = 0;
		    code = (int) dis.readUnsignedShort();//is short in Java and unsigned short in C

		    //2. message's status
		    short percent = (short) ((short)dis.readByte() & 0xFF);

		    //3. message's severity level
		    short severity = (short) ((short)dis.readByte() & 0xFF);

                    double value = 0.0;
		    int i = 0;
		    if (percent == 1)
		    {
		        i=dis.readInt();
		        dis.readInt();	// second word is skipped
    		        value = i;
		    }
		    else
                        value = dis.readDouble();    

		    boolean onOff;
		    onOff = (severity == 1) ? true : false;
		    time = System.currentTimeMillis() / 1000L;
		    switch (code)
		    {
                        case 1:
			case 2:
			    int val = (code == 1) ? 1 : 2 ;
                            if (batteryPresent(val) == true)
				asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
			    break;
			case 3:
			   {
			    int status = ((Integer)readOneTimeData(new DataTag[]{new DataTagUnsigned16("weather.device.temperature.ext1.reading.status")})[0]).intValue();
			    if (0 == status)
				asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
			    break;
			   }
			default:
	        	    if ((code >= 21) && (code <= 24))
			    {
				asyncMsg = new ProbeButtonChange (code, (i!=0), time, -1, Double.toString(value));
			    }
			    else //check for change messages
			    {
				// Codes that match no branch, including 19 and 20 on this path, leave asyncMsg
				// null and the loop reads another message.
				if (code == 11)
				{
				    TargetType tt = constructTargetType(i);
				    asyncMsg = new Change(4, time, -1, "TARGET_TYPE change", tt);
				}
				else
				 if (code == 12)
				 {
				     asyncMsg = new Change(5, time, -1, "PROBE_CONNECTED change", new Boolean((i!=0)? true : false));
				 }
				 else                                      
			          if (code == 4) //system battery low has to be issued as a ALARM and not as a change
				  {
                                    asyncMsg = new Alarm(code, onOff, time, -1, Double.toString(value));
				  }
			          else
			          //check for all other change messages
				  {
				      // convert to known message formats
				      if (code == 13)             // reference probe table has changed
				      {
					  if (i == 1)
					  {
						  Probe probe = new Probe(changeProbe);
						  asyncMsg = new Change(6, time, -1, "PROBE_CHANGE change", probe);
					  }
			              }
				      else        // PROBE_BATTERY_STATE_CHANGE
				      if (code == 14)             
				      {
					  int batteryState = probeBatteryState((int)value);
					  ProbeBatteryState pbs =  new ProbeBatteryState(batteryState);
					  asyncMsg = new Change(7, time, -1, "PROBE_BATTERY_STATE_CHANGE change", pbs);		// notify the change
				      }
				      else   // TRACKER_BATTERY_STATE_CHANGE 1
				      if ((code == 15) || (code == 16))
				      {
				          int batState = getTrkBattery1State(code, i);
					  if (bat1State == batState)
					      return null;
					  else
					  {
					      bat1State = batState;
					      BatteryState bs =  new BatteryState(bat1State);
					      asyncMsg = new Change(9, time, -1, "TRACKER_BATTERY_1_STATE_CHANGE change", bs);	// notify the change
					  }
				      }
				      else  //TRACKER_BATTERY_STATE_CHANGE 2
				      if ((code == 17) || (code == 18))
				      {
					  int batState = getTrkBattery2State(code, i);
					  if (bat2State == batState)
					      return null;
					  else
					  {
					      bat2State = batState;
					      BatteryState bs =  new BatteryState(bat2State);
					      asyncMsg = new Change(10, time, -1, "TRACKER_BATTERY_2_STATE_CHANGE change", bs);	// notify the change
					  }
				      }
				  }

			      }
			}
                    }
		    catch (SocketException e)
		    {
		    }
	    	    catch (IOException ioex)
		    {
		    }
		}
	    }
	finally
	{
	    // Same hand-off as the UDP reader: no return until asyncReadInterrupted is cleared and
	    // this object is notified.
	    synchronized (this)  // wait for pending stopAsync to finish
	    {
		asyncReadInProgress = false;
		while (asyncReadInterrupted) {
		    try { wait();
		    } catch (InterruptedException iex) {
		    }
		}
	    }
	}
  	return asyncMsg;
    }
    
    @Override
    public AsyncMsg readAsyncMsg() throws TrackerException
    {
	return (isAsyncTcp) ? readAsyncMsgTcp() : readAsyncMsgUdp();
    }

    /**
     * Reads the diagnostic history.
     * Retrieves file DIAGHST.DAT over the FTP connection.  The
     * file is loaded into an array of Diagnostic objects and returned to the calling thread.
     * @return An array of Diagnostic objects representing the history of the unit.
     * @exception NotConnectedException There is no connection to the unit. 
     * @exception InterfaceBusyException The interface is currently in use. 
     * @exception NoDataAvailableException No diagnostic could be found in the file. 
     */
    @Override
    public Diagnostic[] diagnosticHistory() throws TrackerException
    {
	Object diagObj[] = getHistory("\\message\\diaghst.dat", Diagnostic.class);
	int len = diagObj.length;
	Diagnostic ret[] = new Diagnostic[len];
	for (int i = 0; i < len; i++)
	{
	    ret[i] = (Diagnostic) diagObj[i];
	}
	return ret;
    }


    /**
     * Returns an array of objects.
     * Retrieves the named file over the FTP connection, trying up to three times.  The
     * lines of the file that convert to the passed in object type are returned
     * to the calling thread.
     * @param file The name of the file on the device from which to show the history.
     * @param type The object class of the file elements that are added to the array.
     * @return An array of objects representing the history of the unit.
     */
    private Object[] getHistory(String file, Class type) throws TrackerException
    {
	TrackerException trex = null;	// saved exception
	ArrayList al = null;
	
	readyForCommand();
	int tryCount;
	// Every attempt starts a fresh list, so lines from a failed attempt never mix into a later
	// one. Since tryCount is always below 3 inside the loop, any saved error or an empty list
	// starts another attempt, up to three in all.
	for (tryCount = 0; tryCount < 3; ++tryCount)
	{
	    // construct a new array list
	    trex = null;
	    try
	    {
		al = new ArrayList();
		int reply = receiveFTPStart(ftpClient, file); // list the file contents
		// 150 is the FTP reply that a data transfer is about to start; any other reply ends this
		// attempt through the saved exception.
		if (150 != reply) {
		    throw exceptionFromResponse(ftpClient, reply);
		}
		try 
		{
		    while (true) {
			String line = ftpClient.receiveLine();
			if (null == line) {
			    break;
			}
			try {
			    AsyncMsg asyncMsg = convertLineToAsync(line);
			    if (type == asyncMsg.getClass()) {
				al.add(asyncMsg);
			    }
			} catch (DataFormatException e) {
			}
		    }
		} catch (FtpNoResponseException e) {
		}
	    }
	    catch (FtpException e) {
		    trex = convertFtpExc(e);
	    }
	    finally
	    {
		// read the finish response 
		try {
		    // The end reply is read even after a failure, so the control connection stays in step
		    // for the next command. A reply other than 226 replaces an error saved earlier, while
		    // an FTP failure here is kept only if nothing was saved before.
		    int finishReply = ftpClient.receiveEnd();
		    if (226 != finishReply)
			trex = exceptionFromResponse(ftpClient, finishReply);
		} catch (FtpException exc) {
		    if (null == trex)
			trex = convertFtpExc(exc);
		}
	    }
	    // check if we should retry
	    if (null != trex && tryCount < 3)  {
		continue;
	    }

	    if ((null == al) || (0== al.size()))
	    {
		if (tryCount < 3)
		    continue;
	    }

	    if (null != al && 0 != al.size()) {
		return al.toArray();
	    }
	    throw new NoDataAvailableException();
	}
	// at this point we tried 3 times
	if (tryCount == 3  && null != trex)
	    throw trex;
	return null;
    }

    
    /**
     * Converts a line of data from the asynch file to an asynch object.
     * @param line The line of data from the file used in the conversion
     * @return The asynch object created from the line date.
     */
    private AsyncMsg convertLineToAsync(String line) throws TrackerException
    {
	AsyncMsg asyncMsg = null;
	StringTokenizer st = new StringTokenizer(line);

	// peek at the first character.  This will tell us what kind of message
	// it is.
	try {
	    // The first character of the first token selects the message type. An empty line, too few
	    // tokens or an unknown letter all end as DataFormatException.
	    switch (st.nextToken().charAt(0)) {
	    case 'A': // Alarm
		asyncMsg = convertToAlarm(line, st);
		break;

	    case 'D':	// Diagnostic
		asyncMsg = convertToDiag(line, st);
		break;

	    case 'E':	// Change
		asyncMsg = convertToChange(line, st);
		break;

	    case 'S':	// Status
		asyncMsg = convertToStatus(line, st);
		break;
	    default:
		// unknown message type
		throw new NoSuchElementException();	
	    }
	} catch (NoSuchElementException e) {
	    throw new DataFormatException();
	}
	return asyncMsg;
    }

    /**
     * Converts a line of data from the diagnostic file to a diagnostic object.
     * @param line The line of data from the diagnostic file used in the 
     * conversion
     * @param st The StringTokenizer from which the object will receive its
     * parameters.
     * @return The diagnostic object created from the line date.
     */     
    private Diagnostic convertToDiag(String line, StringTokenizer st)
    {
	// The error code
	int num = Integer.parseInt(st.nextToken(), 16);
	int diagnostic = 0;
	// The first token is hex and picks the mapped diagnostic; codes outside the table map to 0.
	// For example, "B" is 11, giving diagMap[11] = 3.
	if ((num >= 0) && (num < diagMap.length))
	    diagnostic = diagMap[num];
	String task = "Code=" + num + " ";
	task += "Param1=" + st.nextToken() + " ";
	task += "Param2=" + st.nextToken() + " ";
	task += "Task=" + st.nextToken();

	// The time as stored on remote
	double time = Double.parseDouble(st.nextToken());

	// The event id
	int eventId = Integer.parseInt(st.nextToken(), 16);

	return new Diagnostic(diagnostic, time, eventId, task);
    }

    /**
     * Converts a line of data from the event file to a change object.
     * @param line The line of data from the event file used in the 
     * conversion
     * @param st The StringTokenizer from which the object will receive its
     * parameters.
     * @return The change object created from the line date.
     */     
    private Change convertToChange(String line, StringTokenizer st)
    {
	// The changed thing
	int num = 
	    Integer.parseInt(st.nextToken(), 16) & 0x00ff;
	int changeType = 0;
	// Only the low byte of the hex code is used; for example, "0102" masks to 2, giving
	// changeMap[2] = 1. Codes of 5 or more map to 0 and carry a null value.
	if ((num >= 0) && (num < changeMap.length))
	    changeType = changeMap[num];

	// It's new value (param 2)
	int value = Integer.parseInt(st.nextToken());

	// The time as stored on remote (param 3)
	double time = Double.parseDouble(st.nextToken());

	// The event id (param 4)
	int eventId = Integer.parseInt(st.nextToken(), 16);

	// Convert the new value to an object fitting the change type
	Object valObj;
	switch (changeType) {
	// Type 1 is true when the value is 1, and type 2 is true when the value is 0.
	case 1:
	  valObj = new Boolean(1 == value);
	  break;
	case 2:
	  valObj = new Boolean(0 == value);
	  break;
	case 3:
	  valObj = constructDistanceMode(value);
	  break;
	case 4:
	  try
	  {
	    valObj = constructTargetType(value);
	  }
	  catch (TrackerException tex)
	  {
	    // An invalid target type becomes a null value rather than failing the whole line.
	    valObj = null;
	  }
	  break;
	default:
	  valObj = null;
	  break;
	}

	return new Change(changeType, time, eventId, line, valObj);
    }


    /**
     * Converts a line of data from the status file to a status object.
     * @param line The line of data from the status file used in the 
     * conversion
     * @param st The StringTokenizer from which the object will receive its
     * parameters.
     * @return The status object created from the line data.
     */     
    private Status convertToStatus(String line, StringTokenizer st)
    {
	// The status thing (param 1)
	int num = 
	    Integer.parseInt(st.nextToken(), 16) & 0x00ff;
	int status = 0;
	// Only the low byte of the hex code is used; for example, 0x03 gives statusMap[3] = 21, and
	// codes of 24 or more map to 0.
	if ((num >= 0) && (num < statusMap.length))
	    status = statusMap[num];

	// It's new value (param 2)
	String on = st.nextToken();

	// The time as stored on remote (param 3)
	double time = Double.parseDouble(st.nextToken());

	// The event id (param 4)
	int eventId = Integer.parseInt(st.nextToken(), 16);

	// Only "on", in any case, counts as true; any other word is false.
	return new Status(status, (on.compareToIgnoreCase("on")==0), 
	    time, eventId, line);
    }

    /**
     * Converts a line of data from the alarm file to an alarm object.
     * @param line The line of data from the alarm file used in the 
     * conversion
     * @param st The StringTokenizer from which the object will receive its
     * parameters.
     * @return The alarm object created from the line date.
     */     
    private Alarm convertToAlarm(String line, StringTokenizer st)
    {
	// The alarm thing (param 1)
	int alarm = Integer.parseInt(st.nextToken());

	// On or off
	String on = st.nextToken();

	// The time as stored on remote (param 3)
	double time = Double.parseDouble(st.nextToken());

	// The event id (param 4)
	int eventId = Integer.parseInt(st.nextToken(), 16);

	// Unlike the other line types, the alarm number is parsed as decimal, while the event id is
	// hex.
	return new Alarm(alarm, (on.compareToIgnoreCase("on")==0), 
		time, eventId, line);	
    }
    
    /**
     * Reads the alarm history.
     * Retrieves file ALARMHST.DAT over the FTP connection.  The
     * file is loaded into an array of Alarm objects and returned to the calling thread.
     * @return An array of Alarm objects representing the history of the unit.
     * @exception NotConnectedException There is no connection to the unit. 
     * @exception InterfaceBusyException The interface is currently in use. 
     * @exception NoDataAvailableException No alarm could be found in the file. 
     */
    @Override
    public Alarm[] alarmHistory() throws TrackerException
    {
	Object alarmObj[] = getHistory("\\message\\alarmhst.dat", Alarm.class);
	int len = alarmObj.length;
	Alarm ret[] = new Alarm[len];
	for (int i = 0; i < len; i++)
	{
	    ret[i] = (Alarm) alarmObj[i];
	}
	return ret;
    }


}
