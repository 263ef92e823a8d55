package smx.tracker;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;

public class TrackerCypher implements TrackerInterface {
	private CypherFtp ftpClient = null;
	private boolean cmdInProgress = false;
    private DatagramSocket dgSocket = null;
    private JarClassLoader jarClassLoader = null;
    private Map jarCache = Collections.synchronizedMap(new HashMap(500));
	

	//check if CompIT supports self compensation and no UI mode.
	public boolean isSelfCompensationNoUICapable() throws TrackerException {
		Class cls;
		String APP_NAME = "CompIT";
		AppRec appRec = findAppInfo(APP_NAME);
		
        try {
            // The app name is set before loadClass is called; any load failure is reported as not
            // capable.
            jarClassLoader.setAppName(APP_NAME);
			cls = jarClassLoader.loadClass(appRec.fullQualifiedName);
        } catch(FtpException e) {
			return false;
        } catch(TrackerException e) {
			return false;
        } catch(ClassNotFoundException e) {
			return false;
        }
        return isSelfCompNoUISupported(cls);
	}

	private boolean isSelfCompNoUISupported(Class cls) {
		try {
			// A null argument to getMethod means no parameters; any exception or error while
			// looking it up counts as not supported.
			cls.getSuperclass().getMethod("isSelfCompNoUICapable", null);
			return true;
		} catch(Exception e) {
			PrintException.print(e);
		} catch(Error e) {
			PrintException.print(e);
		}
		return false;
	}
	
	//switch to hardware air temp/press/humid
	public void changeAirTemperatureToHardware() throws TrackerException
	{
		DataTag[] tag = new DataTag[1];
		
		//change the air_temperature source
		tag[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
		
		writeOneTimeData(tag, new Object[]{ new Long(1) });
	}
	public void changeAirPressureToHardware() throws TrackerException
	{
		DataTag[] tag = new DataTag[1];
		
		//change the air_pressure source
		tag[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
		
		writeOneTimeData(tag, new Object[]{ new Long(1) });
	}
	public void changeHumidityToHardware() throws TrackerException
	{
		DataTag[] tag = new DataTag[1];
		
		//change the humidity source
		tag[0] = new DataTagUnsigned32("weather.config.humidity.source");
		
		writeOneTimeData(tag, new Object[]{ new Long(1) });
	}
	
	//switch to manual/fixed air temp/press/humid and specifies values
	//humidity is given in percent and written to the tracker as percent / 100
	public void changeAirTemperatureToManual(double temp) throws TrackerException
	{
		// Bounds are inclusive; only values strictly outside are rejected.
		if(temp > 60 || temp < -20) {
			throw new TrackerException(Tracker.res.getString("Air_Temperature_Value_Out_Of_Bounds"));
		}
		DataTag[] tag = new DataTag[2];
		
		//change the air_temperature source
		tag[0] = new DataTagUnsigned32("weather.config.air_temperature.source");
		// set the value of the manually input value
		tag[1] = new DataTagDouble("weather.config.air_temperature.manual");
		
		// Source value 2 selects the manual value written with it; the hardware methods write 1.
		writeOneTimeData(tag, new Object[]{ new Long(2), new Double(temp) });
	}
	public void changeAirPressureToManual(double pressure) throws TrackerException
	{
		if(pressure > 900 || pressure < 225) {
			throw new TrackerException(Tracker.res.getString("Air_Pressure_Value_Out_Of_Bounds"));
		}
		DataTag[] tag = new DataTag[2];
		
		//change the air_pressure source
		tag[0] = new DataTagUnsigned32("weather.config.air_pressure.source");
		// set the value of the manually input value
		tag[1] = new DataTagDouble("weather.config.air_pressure.manual");
		
		writeOneTimeData(tag, new Object[]{ new Long(2), new Double(pressure) });
	}
	public void changeHumidityToManual(double humidity) throws TrackerException
	{
		if(humidity > 100 || humidity < 0) {
			throw new TrackerException(Tracker.res.getString("Humidity_Value_Out_Of_Bounds"));
		}
		DataTag[] tag = new DataTag[2];
		
		//change the humidity source
		tag[0] = new DataTagUnsigned32("weather.config.humidity.source");
		// set the value of the manually input value
		tag[1] = new DataTagDouble("weather.config.humidity.manual");
		
		// Percent is stored as a fraction, e.g. 45 becomes 0.45.
		writeOneTimeData(tag, new Object[]{ new Long(2), new Double(humidity / 100) });
	}
	
	//
	//Methods working with LED
	//
	public void changeLedState(int colour, int period) throws TrackerException {
		String unitToChange = "triad";

		String csColour = "";
		// Codes outside the listed cases leave an empty word in the command.
		switch(colour){
			case 0: csColour = "yellow"; break;
			case 1: csColour = "blue"; break;
			case 2: csColour = "blue yellow"; break;
		}
		String csPeriod = "";
		switch(period){
			case 0: csPeriod = "0"; break;
			case 1: csPeriod = "1"; break;
			case 2: csPeriod = "2"; break;
			// Period codes 3 and 4 send 5 and 15, not the code itself.
			case 3: csPeriod = "5"; break;
			case 4: csPeriod = "15"; break;
		}
		trackerCommand("led " + unitToChange + " " + csColour + " " + csPeriod, 180000);
	}
	
	//check if the user chose the right tracker type
	private void checkIfConnectingToTrackerTypeSpecified() throws TrackerException {

		DataTag[] tag = new DataTag[1];
		tag[0] = new DataTagDouble("case_temperature.16.reading.value");
		
		// Any failure reading this tag is reported as a tracker type mismatch, not as the
		// underlying error.
		try {
			readOneTimeData(tag);
		} catch(TrackerException e) {
			throw new ConnectFailedException(Tracker.res.getString("Tracker_Type_And_Tracker_Connected_Not_Same"));
		}
	}

	
	
	//
	//		Methods working with video data
	//

	public void startVideo(VideoCfg vc) throws TrackerException {
		localStartVideo(vc, true);
	}
	
	boolean generalVideoFlag = false;
	boolean videoInProgress = false;
    private synchronized void localStartVideo(VideoCfg vc, boolean flag) throws TrackerException {
		readyForCommand();
			int retVal; //will store the ftp response	

		// start the video transfer process
			retVal = beginVideoTransfer(ftpClient);
		
			// 222 is the only reply treated as a successful start.
			if (retVal != 222)
				throw exceptionFromResponse(ftpClient, retVal);
		
			generalVideoFlag = flag;
			videoInProgress = true;
    }
	
	
	private void readyForVideoCommand() throws InterfaceBusyException, NotConnectedException {
		if (!isConnected())
			throw new NotConnectedException();
		
		// A command in progress is checked before a running video, so its busy message wins when
		// both hold.
		if (cmdInProgress)
			throw new InterfaceBusyException(Tracker.res.getString("Command_In_Progress"));
        if (videoInProgress)
            throw new InterfaceBusyException(Tracker.res.getString("Video_In_Progress"));
	}
	
	
	private void sendVideoCfg(CypherFtp ftp, VideoCfg vc, String cmd) throws TrackerException {
		// attempt to send the videocfg to the tracker via
		// a connection I'm just setting up
		
		TrackerException lastExc = null;
		int retVal;
		int retries;

		//try to send to the tracker 3 times
		for(retries = 0; retries<3;retries++) {
			try {
				lastExc = null;
				
				// start the ftp connection
				retVal = sendFTPStart(ftp, cmd);
				
				// The transfer must open with 150 before any setting lines are sent.
				if (retVal != 150)
					throw exceptionFromResponse(ftp, retVal);
				
				try {
					// send the wanted videocfg
					ftpClient.sendLine("frmrate=" + vc.getFrameRate());
					ftpClient.sendLine("imgwdth=" + vc.getImageWidth());
					ftpClient.sendLine("imght=" + vc.getImageHeight());
					ftpClient.sendLine("camera=" + vc.getCameraInUse());
				} catch (FtpException e) {
					lastExc = convertFtpExc(e);
				} finally {
					try {
						// end the ftp transmission
						retVal = ftpClient.sendEnd(10000);
						
						if(retVal != 226 && lastExc == null) {
							// an error occured when sending settings up
							lastExc = exceptionFromResponse(ftp, retVal);
						}
					} catch (FtpException e) {
						if(lastExc == null)
							lastExc = convertFtpExc(e);
					}
				}
				
				if(lastExc == null) {
					break;
				}
			} catch(FtpException e) {
				throw convertFtpExc(e);
			}
		}
		
		// After a successful attempt the loop breaks with retries below 3, so this throws only
		// when all three attempts failed.
		if(retries == 3 && lastExc != null) {
			throw(lastExc);
		}
	}
	
	
	private int receiveVideoData2(CypherFtp ftp) throws TrackerException {
		try {
			//create the UT socket to communitate with the tracker
            dgSocket = new DatagramSocket();
			// Receives on this socket time out after 5 seconds.
			dgSocket.setSoTimeout(5000);
			
			byte[] ba = (ftp.getIPAddress()).getAddress();
			int port = dgSocket.getLocalPort();
			
			//Strip the ip address from the byte array
			int[] s = new int[4];
			for (int ui = 0; ui < 4; ui++) {
				s[ui] = ba[ui];
				if (s[ui] < 0)
					s[ui] = s[ui] + 256;
			}
			
			//send the start to the tracker
			return executeMeasureCommand(ftp, "click_to_drive "
				+ s[0] + "," + s[1] + "," + s[2] + ","
				+ s[3] + "," + (port/256) + ","
				+ (port%256) , 10000);
		} catch(SocketException se) {
			// The socket is closed only on SocketException; on success it stays open in dgSocket.
			if(dgSocket != null) {
                dgSocket.close();
			}
			throw new CommunicationException(Tracker.res.getString("Video_Data_Exception"));
		} catch(FtpException e) {
			throw convertFtpExc(e);
		}
	}

	private VideoCfg oldVideoCfg = null;

    private Socket videoSocket;
    private ServerSocket videoServerSocket;
    private InputStream videoRawInput;
    private DataInputStream videoInputStream;

	private void checkAndSendVideoCFG(VideoCfg vc, CypherFtp ftp, String cmd) throws TrackerException {
        if(!oldVideoCfg.equals(vc)) {
			//only send a new video cfg if the values are different
			sendVideoCfg(ftp, vc, cmd);
		}
		// Stores a new VideoCfg built from the values, so later changes to the caller's object do
		// not affect the next comparison.
		oldVideoCfg = new VideoCfg(vc.getFrameRate(), vc.getImageWidth(), vc.getImageHeight(), vc.getCameraInUse());
	}
	
    public synchronized void stopVideo() throws TrackerException {
		localStopVideo(true);
	}

	private void cleanupVideoSockets() throws TrackerException {
		try {
			videoSocket.close();
			videoServerSocket.close();
			videoRawInput.close();
			videoInputStream.close();
			videoSocket = null;
			videoServerSocket = null;
			videoRawInput = null;
			videoInputStream = null;
		} catch(IOException e) {
			throw new TrackerException(Tracker.res.getString("Failed_To_Close_Video_Sockets"));
		}
	}
	
    private synchronized void localStopVideo(boolean flag) throws TrackerException {
		// When connected but no video is running, stopping does nothing.
		if (!isConnected()) {
			throw new NotConnectedException();
		} else if (videoInProgress) {
			try {
				executeMeasureCommand(ftpClient, "target_data", 10000);

				// Flags are cleared before the sockets are closed, so a close failure still leaves
				// video marked as stopped.
				videoInProgress = false;
				generalVideoFlag = false;

				cleanupVideoSockets();
			} catch(FtpException e) {
				throw(convertFtpExc(e));			
			}
		}
	}
	
	//opens a server socket, tells the tracker to send target data to it and waits for the tracker to connect
	private int beginVideoTransfer(CypherFtp ftp) throws TrackerException {
		int retVal = 9;
		// Only one video connection at a time; a second start while a socket exists or video runs
		// is rejected as busy.
		if (null == videoSocket && !videoInProgress) {
			try {
				// Port 0 picks any free port; backlog 1 because only the tracker is expected to
				// connect.
				videoServerSocket = new ServerSocket(0, 1);
				byte[] ba = (ftp.getIPAddress()).getAddress();
				//Strip the ip address from the byte array
				int[] s = new int[4];
				for (int i = 0; i < 4; i++) {
					s[i] = ba[i];
					if (s[i] < 0)
						s[i] = s[i] + 256;
				}
				
				//send the server socket details away
				int sport = videoServerSocket.getLocalPort();
				// The tracker must be told the address before accept, since it is the tracker that
				// connects back.
				retVal = executeMeasureCommand(ftp, "target_data "
				+ s[0] + "," + s[1] + "," + s[2]	+ "," + s[3] + "," + (sport/256) + "," + (sport%256), 10000);
                try {
					// accept gives up after 10 seconds if the tracker never connects.
					videoServerSocket.setSoTimeout(10000);
					videoSocket = videoServerSocket.accept();
					videoSocket.setReceiveBufferSize(65536);                    
                } catch(IOException ex) {
                    throw new TrackerException(Tracker.res.getString("Target_Data_Problem"));
                }
			} catch(Exception ex) {
                PrintException.print(ex);
                throw new TrackerException(ex.getMessage());
			}
		} else {
            throw new InterfaceBusyException(Tracker.res.getString("Video_Transmission_In_Progress"));
		}
		return retVal;
	}



	public VideoData[] readVideoData() throws TrackerException {
        if(false == videoInProgress) {
			//always return null if there is no video in progress
			return null;
		}
		
        VideoData[] vd = null;
        VideoData vdc = null;
        
        double timebase = 0;

		try {
				int ctr = 0;
				long ln;
				int aLen = 0;
                int recWait = 100;
				int type;
				Long len = null;
				Long fid = null;


				if (null == videoRawInput && null == videoInputStream) {
					//setup the streams
					videoRawInput = videoSocket.getInputStream();
					videoInputStream = new DataInputStream(videoRawInput);
				}
				
				ctr = 0;
				// find out if there is anything in the buffer to read
				do {
					aLen = videoInputStream.available();
					if(aLen <= 0) {
						try {
							// this is to get around time outs
							Thread.currentThread().sleep(100);
						} catch (InterruptedException e) {
						}
					}
					ctr++;
				} while(aLen <= 0 && ctr < recWait);

				//check if i actually got anything from the do loop
				if(aLen <= 0) {
                    throw(new NoDataAvailableException());
				}
			
				
				byte[] rawBytes = null;
				int rawByteReadIndex = 0;
				CharBuffer cb = null;
				ByteBuffer bb = null;
                
				int bytesToRead = 0;
				int currentFrameLength = -1;
				String strmCtrlStr = null;

				//memory statistics
				Runtime run = null;
				long maxMemory;
				long allocatedMemory;
				long freeMemory;

				run = Runtime.getRuntime();
				
				maxMemory = run.maxMemory();
				allocatedMemory = run.totalMemory();
				freeMemory = run.freeMemory();

				// The body runs exactly once; each call returns at most one record.
				do {
					//create the record type
					do {
						// Scans forward one 4-byte word at a time until a known record marker
						// appears; any other word is dropped. Only 12345678 (video) and 12345679
						// or 1234567A (target) end the scan.
						ln = videoInputStream.readInt();
						// get rid of unsigned int problems
						ln = ln & 0xffffffffL;
						String hexLongVal = Long.toHexString(new Long(ln));
						// Long.toHexString gives lowercase digits with no leading zeros, so the
						// match ignores case to accept "1234567A".
						if (hexLongVal.equalsIgnoreCase("12345678")) {
							type = VideoData.VIDEO_TYPE;
							break;
						}
						if (hexLongVal.equalsIgnoreCase("12345679")
							|| hexLongVal.equalsIgnoreCase("1234567A")) {
							type = VideoData.TARGET_TYPE;
							break;
						}
					} while (true);

					ln = videoInputStream.readInt();
					len = new Long(ln & 0xffffffffL);

					ln = videoInputStream.readInt();
					fid = new Long(ln & 0xffffffffL);

					//the frame has to fit into an int sized buffer and into the memory still available
					long usableMemory = maxMemory - (allocatedMemory - freeMemory);
					if (len.longValue() > Integer.MAX_VALUE || len.longValue() > usableMemory) {
						throw new TrackerException(Tracker.res.getString("Video_IO_Exception"));
					}
					currentFrameLength = len.intValue();

					//create a buffer with length current
					bb = ByteBuffer.allocate(currentFrameLength);

					bytesToRead = currentFrameLength - rawByteReadIndex;
					rawBytes = bb.array();

					// read may return fewer bytes than asked, so this loops until the whole frame
					// is in; a negative count means the tracker closed the stream mid-frame.
					do {
						//try reading in blocks of 1200 bytes
						int bytesRead;
						if(bytesToRead > 1200) {
							bytesRead = videoInputStream.read(rawBytes, rawByteReadIndex, 1200);
                        } else {
							bytesRead = videoInputStream.read(rawBytes, rawByteReadIndex, bytesToRead);
						}
						if(bytesRead < 0) {
							throw new EOFException();
						}
						rawByteReadIndex += bytesRead;

						//try to read the remaining bytes again
						bytesToRead = currentFrameLength - rawByteReadIndex;
					} while(rawByteReadIndex < len);
					
					//decode each byte to exactly one character
					Charset cs = Charset.forName("ISO-8859-1");
					cb = cs.decode(bb);
					
					if(VideoData.TARGET_TYPE == type) {
						strmCtrlStr = new String(cb.array());
					}

					//now creating the video data 
					vdc = new VideoData(
                        timebase, rawBytes, cb.array(),
						type, len, fid
						);
						bb.clear();
				} while (false);

			} catch (IOException ce) {
                throw new TrackerException(Tracker.res.getString("Video_IO_Exception"));
            } catch (NullPointerException npe) {
				if(videoInProgress) {
					//the video socket is not set to null but is null!
					throw(new TrackerException(Tracker.res.getString("Video_Socket_Null_Exception")));
				} else {
					//no video is in progress and this was thrown because video socket was null
					PrintException.print(npe);
					throw(new TrackerException(Tracker.res.getString("Video_Stopped_No_Video_To_Show")));
				}
		} 
        
		// Always a one-element array when video is running; null only when no video is in
		// progress.
		vd = new VideoData[1];
		vd[0] = vdc;
		
		return vd;
	}

	JarFile getJarFile(String pattern) {
		Object[] keys;
		
		if(null == jarCache || jarCache.isEmpty()) return null;
		
		// Works on a snapshot of the keys, so other threads changing the cache do not disturb the
		// loop.
		keys = jarCache.keySet().toArray();
		
		for(int i = 0; i < keys.length; i++) {
			// Locale.ENGLISH keeps case folding independent of the default locale. The first key
			// whose name ends with the pattern wins; with a hash map, which of several matches
			// comes first is not defined.
			if(((String)keys[i]).toLowerCase(Locale.ENGLISH).endsWith(pattern.toLowerCase(Locale.ENGLISH))) {
				return (JarFile)jarCache.get(keys[i]);
			}
		}
		return null;
	}
	
    public static class GestureRecognitionMode {
        public static final int ON = 1;
        public static final int OFF = 0;
    }
    
    public static class FollowMeMode {
        public static final int ON = 1;
        public static final int OFF = 0;
    }
    
	//user chooses if to have on or off
    public void changeGestureState(boolean turnOn) throws TrackerException {
		
        String cmd = "gesture_ctrl " + (turnOn ? "on" : "off");
		
		DataTag[] tag = new DataTag[1];
		tag[0] = new DataTagUnsigned32("target_camera.gesture_mode");
		// The gesture command goes first; the mode tag is then written and saved with savecfg so
		// the setting persists.
		trackerCommand(cmd, 6000);
		//write the gesture mode, then save it to the configuration
		if (turnOn) {
			writeOneTimeData(tag, new Object[]{ new Long(1) });
		} else {
			writeOneTimeData(tag, new Object[]{ new Long(0) });
		}
		trackerCommand("savecfg", 15000);
    }

	//check to see if gesture recognition is on
    public boolean gestureRecognitionOn() throws TrackerException {
		DataTag[] tag = new DataTag[1];
		tag[0] = new DataTagUnsigned32("target_camera.gesture_mode");
		
        return ((Long)(readOneTimeData(tag)[0])).intValue() == GestureRecognitionMode.ON;
	}

    //read the installed options of the tracker; each bit tells whether a feature is available
	public boolean wirelessCapable() throws TrackerException {
		DataTag[] tag = new DataTag[1];
		
		tag[0] = new DataTagUnsigned32("system.serial_type.value");
		
        // Bit 0x01 of the installed-options value marks wireless support.
        if((((Long)(readOneTimeData(tag)[0])).intValue() & 0x01) == 0) {
			return false;
		} else {
			return true;
		}
	}
	public boolean videoCapable() throws TrackerException {
		DataTag[] tag = new DataTag[1];
		
		tag[0] = new DataTagUnsigned32("system.serial_type.value");
		
        // Bit 0x04 marks video support.
        if((((Long)(readOneTimeData(tag)[0])).intValue() & 0x04) == 0) {
			return false;
		} else {
			return true;
		}
	}
	public boolean gesturesCapable() throws TrackerException {
		DataTag[] tag = new DataTag[1];
		
		tag[0] = new DataTagUnsigned32("system.serial_type.value");
		
        // Bit 0x08 marks gesture support.
        if((((Long)(readOneTimeData(tag)[0])).intValue() & 0x08) == 0) {
			return false;
		} else {
			return true;
		}
	}
	
    public void searchUsingCamera() throws TrackerException {
		if(!videoCapable()) {
			throw new TrackerException(Tracker.res.getString("Video_Disabled_Camera_Search_Not_Supported"));
		}
		
		// Firmware without force-gesture support falls back to the older camera search.
		if (!checkFirmwareValidForForceGesture()) {
			// use old search using camera 
			searchUsingCamera_old();
			return;
		}
		
		if (checkFirmwareValidForAutomationModeAllTargetTypes()) {
			DataTag[] tag = new DataTag[3];
			tag[0] = new DataTagDouble("target_camera.diag.center_smr.x.value");
			tag[1] = new DataTagDouble("target_camera.diag.center_smr.y.value");
			tag[2] = new DataTagDouble("target_camera.diag.center_smr.estimated_distance.value");

			//get the cameras pixels
			Object[] os = readOneTimeData(tag);
			double x = ((Double)(os[0])).doubleValue();
			double y = ((Double)(os[1])).doubleValue();
			double distance = ((Double)(os[2])).doubleValue();
			// Negated comparisons also reject NaN, which plain x < 0 would let through.
			if (!(x >= 0) || !(y >= 0) || !(distance > 0)) {
				throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));
			}
			
			//get compensation parameters
			DataTag[] tag2 = new DataTag[5];
			tag2[0] = new DataTagDouble("servo.data.azimuth.command_pos");
			tag2[1] = new DataTagDouble("servo.data.zenith.command_pos");
			tag2[2] = new DataTagDouble("target_camera.compensation.tracking_center_x.value");
			tag2[3] = new DataTagDouble("target_camera.compensation.tracking_center_y.value");
			tag2[4] = new DataTagDouble("target_camera.compensation.scale_factor.value");
			
			Object os2[] = readOneTimeData(tag2);
			double azimuth = convertXPixelToAzAngle(x, ((Double)(os2[0])).doubleValue(), ((Double)(os2[1])).doubleValue(),
														((Double)(os2[2])).doubleValue(), ((Double)(os2[4])).doubleValue());
			double zenith = convertYPixelToZeAngle(y, ((Double)(os2[1])).doubleValue(), ((Double)(os2[3])).doubleValue(),
															((Double)(os2[4])).doubleValue());
			comboSearchInternal_New(azimuth, zenith, distance, -1.0, -1.0, false, false, 
									((Double)(os2[0])).doubleValue(), ((Double)(os2[1])).doubleValue());
		} else {
			// use "--use_tracking_center" flag here
			String cmd = "force_gesture -1 -1 --no_spiral --use_tracking_center";
			trackerCommand(cmd, 75000);
			if (!targetPresent()) {
				throw new TrackerException(Tracker.res.getString("Cameras_Failed_To_Find_Target"));
			}
		}
    }
	
    public void searchUsingCamera_old() throws TrackerException {
		if(!videoCapable()) {
			throw new TrackerException(Tracker.res.getString("Video_Disabled_Camera_Search_Not_Supported"));
		}
		
		double centerx = 0.0;
		double centery = 0.0;
		// get the target camera center position for use with force_gesture
		DataTag[] tag = new DataTag[3];
        tag[0] = new DataTagDouble("target_camera.diag.center_smr.x.value");
        tag[1] = new DataTagDouble("target_camera.diag.center_smr.y.value");
        tag[2] = new DataTagUnsigned32("target_camera.diag.tgt_count.registered");
        
		int count = 0;
		while (count < 3) {
			Object os[] = readOneTimeData(tag);
            centerx = ((Double)os[0]).doubleValue();
            centery = ((Double)os[1]).doubleValue();
            
            long numPrisms = ((Long)os[2]).longValue();
			// make sure we know where the SMR is
            if (Double.isNaN(centerx) || Double.isNaN(centery) ||
                	centerx == 0.0 || centery == 0.0 || numPrisms < 1) {
				try {
					Thread.sleep(1000);  // wait a second and try again
				} catch (InterruptedException ex) {
				}
				++count;
			} else {
               	break;  // success
			}
		}

		// can we see it yet?
		if (count == 3) {
			throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));
		}

		// now send the command to the Tracker
		int timeout = 10000;
		log("finding targets @(" + centerx + ", " + centery + ")");
        trackerCommand("force_gesture  " + centerx + " " + centery, timeout);
		
		// wait 2 seconds for the targets to be acquired,
		// then check for the target a few times up to "timeout"
		try {
			Thread.sleep(2000);
		} catch (InterruptedException ex) {
		}
		
		final int CHECKPOINTS = 10;
		for (int num = 0; num < CHECKPOINTS; ++num) {
			if (targetPresent()) {
				return;
			} else {
				try {
					Thread.sleep(timeout/CHECKPOINTS);
				} catch (InterruptedException ex) {
				}
			}
		}
		if (!targetPresent()) {
			throw new TrackerException(Tracker.res.getString("Cameras_Failed_To_Find_Target"));
		}
	}
    
    private boolean customInitialized() throws TrackerException {
        DataTag[] mcDT = new DataTag[1];
        mcDT[0] = new DataTagUnsigned32("servo.motor_state.current");
        
        DataTag[] psdDT = new DataTag[1];
        psdDT[0] = new DataTagUnsigned16("position_device.psd.raw.a.status");
        
        DataTag[] encDT = new DataTag[2];
        encDT[0] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        encDT[1] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
        
        
        DataTag[] dt = new DataTag[4];
        dt[0] = mcDT[0];
        dt[1] = psdDT[0];
        dt[2] = encDT[0];
        dt[3] = encDT[1];
        Object[] os = readOneTimeData(dt);
        
        // motor: 1 == operational
        if(((Long)os[0]).longValue() != 1) {
            return false;
        }
        // PSD: validity bit (bit 5) == valid (0)
        if(0 != (((Integer)os[1]).intValue() & 0x20)) {
            return false;
        }
        // Encoders:
        //      bit 0  == 0 : valid configuration
        //      bit 5  == 0 : valid data
        if(0 == (1 & ((Integer)os[2]).intValue()) &&
           0 == (0x20 & ((Integer)os[2]).intValue()) &&
           0 == (1 & ((Integer)os[3]).intValue()) &&
           0 == (0x20 & ((Integer)os[3]).intValue())) {
            return true;
        }
        return false;
    }
	
	private boolean performanceParametersSetForTracker = false;
	private double admMPEOffset = 0.0;
	private double admMPEScale = 0.0;
	private double transverseMPEOffset = 0.0;
	private double transverseMPEScale = 0.0;
}
