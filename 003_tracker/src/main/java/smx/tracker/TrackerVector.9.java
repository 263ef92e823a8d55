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
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpNoResponseException;

public class TrackerVector implements TrackerInterface
{
    private Ftp ftpClient = null;
    private DatagramSocket dgSocket = null;
    private long MCUVersionNumber = 0;
    private JarClassLoader jarClassLoader = null;
    private Map jarCache = Collections.synchronizedMap(new HashMap(500));

/**
 * Band limits used by smartWarmupWaitState, in the same units as stabilityTime's result.
 */
private static int EXTENDED_THERMAL_TIME = 2700;
private static int LONG_THERMAL_TIME = 1200;
private static int QUICK_THERMAL_TIME = 300;
private static int DONE_THERMAL_TIME = 0;

boolean generalVideoFlag = false;

    boolean videoInProgress = false;
    /**
     * Opens a transfer (150 expected), writes four key=value lines, and always ends the transfer,
     * waiting up to 10 s for 226. The first failure is the one thrown. A failed start throws at
     * once without ending the transfer.
     */
    private void sendVideoCfg(Ftp ftpClient, VideoCfg videoCfg, String videoFileName) throws TrackerException
    {
        TrackerException trackerExc = null;
        try
        {
            int respCode = ftpClient.sendStart(videoFileName);
            if (150 != respCode)
                throw exceptionFromResponse(ftpClient, respCode);
        }
        catch (FtpException ftpExc)
        {
            throw convertFtpExc(ftpExc);
        }
        try
        {
            try
            {
                ftpClient.sendLine("frmrate=" + videoCfg.getFrameRate());                
                ftpClient.sendLine("imgwdth=" + videoCfg.getImageWidth());                
                ftpClient.sendLine("imght=" + videoCfg.getImageHeight());                
                ftpClient.sendLine("camera=" + videoCfg.getCameraInUse());                
            }
            catch (FtpException ftpExc)
            {
                trackerExc = convertFtpExc(ftpExc);
            }
        }
        finally
        {
            try
            {
                int rspCode = ftpClient.sendEnd(10*1000);
                if (226 != rspCode)
                {
                    // A failure while closing is reported only when the lines were sent without
                    // error.
                    if (null == trackerExc)
                    {
                        trackerExc = exceptionFromResponse(ftpClient, rspCode);
                    }
                }
            }
            catch (FtpException ftpExc)
            {
                if (null == trackerExc)
                {
                    trackerExc = convertFtpExc(ftpExc);
                }
            }
        }
        if (null != trackerExc)
            throw trackerExc;
    }

    private int receiveVideoData2(Ftp ftpClient) throws TrackerException
    {
        try
        {
            dgSocket = new DatagramSocket();
            // The datagram socket waits at most 5 s per receive. It stays open in dgSocket after a
            // successful command.
            dgSocket.setSoTimeout(5000);
            int rspCode;
            byte[] ip = ftpClient.getIPAddress().getAddress();
            int portNum = dgSocket.getLocalPort();
            // Java bytes are signed, so each is shifted into 0..255. For example, -64 becomes 192.
            // Only the first four address bytes are used, so the address must be IPv4.
            int[] ipInt = new int[4];
            for(int i=0;i<4;i++) {
                ipInt[i] = (int)(ip[i]);
                if(ipInt[i] < 0)
                    ipInt[i] += 256;
            }
			
            // The address and port go in the h1,h2,h3,h4,p1,p2 form of an FTP PORT argument. Port
            // 5001 is sent as 19,137 (19*256 + 137).
            rspCode = ftpClient.command("video "+ipInt[0]+","+ipInt[1]+","+ipInt[2]+","+ipInt[3]+","+portNum/256+","+portNum%256, 10000);
            return rspCode;
        }
        catch (SocketException gse) 
        {
            if (dgSocket != null)
                dgSocket.close();
            throw new CommunicationException(Tracker.res.getString("Video_Data_Exception"));
        }
        catch (FtpException ftpEx)
        {
            throw convertFtpExc(ftpEx);
        }
    }

    private VideoCfg oldVideoCfg = null;

    /**
     * oldVideoCfg must be non-null here. The configuration is resent only when it differs from the
     * last one recorded.
     */
    private void checkAndSendVideoCFG(VideoCfg videoCfg, Ftp ftpClient, String videoFileName) throws TrackerException
    {
        if (false == oldVideoCfg.equals(videoCfg))
            sendVideoCfg(ftpClient, videoCfg, videoFileName);

        // Stores a copy rather than the caller's object, so later changes to videoCfg cannot mask
        // a difference.
        oldVideoCfg = new VideoCfg(videoCfg.getFrameRate(), videoCfg.getImageWidth(), videoCfg.getImageHeight(), videoCfg.getCameraInUse());    
    }

    @Override
    public synchronized void stopVideo() throws TrackerException
    {

        localStopVideo(true);
    }

    
    /**
     * Closes in this order. If one close throws, the rest are neither closed nor nulled.
     */
    private void cleanupVideoSockets() throws TrackerException
    {
        try
        {
            videoSocket.close();
            videoServerSocket.close();
            videoRawInput.close();
            videoInputStream.close();
            videoSocket = null;
            videoServerSocket = null;
            videoRawInput = null;
            videoInputStream = null;
        }
        catch (IOException e)
        {
            throw new TrackerException(Tracker.res.getString("Failed_To_Close_Video_Sockets"));
        }
    }
    
    /**
     * Does nothing unless video is in progress. The flags are cleared before the sockets are
     * closed, so a close failure still leaves video marked as stopped.
     */
    private synchronized void localStopVideo(boolean bSetVideoOff) throws TrackerException
    {
        if (false == isConnected())
            throw new NotConnectedException();


        if (true == videoInProgress)
        {
            try
            {
                ftpClient.command("video", 10*1000);
                videoInProgress = false;
                generalVideoFlag = false;

                cleanupVideoSockets();
            }
            catch (FtpException ftpExc)
            {
                throw convertFtpExc(ftpExc);
            }
        } // End if (true == videoInProgress)
    }
    
    private ServerSocket videoServerSocket;
    private Socket videoSocket;
    /**
     * Opens a listening socket on an ephemeral port with a backlog of one, tells the tracker where
     * to connect, then waits up to 10 s for that single connection.
     */
    private int beginVideoTransfer(Ftp theFtpClient) throws TrackerException
    {
        int rspCode = 0;
        // A second start is refused while a socket exists or video is flagged in progress.
        if (null == videoSocket && false == videoInProgress)
        {
            try
            {
                videoServerSocket = new ServerSocket(0,1);
                byte[] videoHost = theFtpClient.getIPAddress().getAddress();
                int[] newBytes = new int[4];
                for(int i=0;i<4;i++) {
                    newBytes[i] = (int)(videoHost[i]);
                    if(newBytes[i] < 0)
                        newBytes[i] += 256;
                }
                int localSocket = videoServerSocket.getLocalPort();
                // The command must be sent before accept(), because the tracker is the side that
                // connects.
                rspCode = theFtpClient.command("video "+newBytes[0]+","+newBytes[1]+","+newBytes[2]+","+newBytes[3]+","+localSocket/256+","+localSocket%256, 10000);
                try
                {
                    videoServerSocket.setSoTimeout(10*1000);
                    videoSocket = videoServerSocket.accept();
                    videoSocket.setReceiveBufferSize(65536);
                }
                catch (java.io.IOException ioe)
                {
                    throw new TrackerException(Tracker.res.getString("Video_Problem"));
                }
            }
            catch(Exception ex) {
                PrintException.print(ex);
                throw new TrackerException(ex.getMessage());
            }
        }
        else
        {
            throw new InterfaceBusyException(Tracker.res.getString("Video_Transmission_In_Progress"));
        }
        return rspCode;
    }
    
    private InputStream videoRawInput;
    private DataInputStream videoInputStream;

    @Override
    public VideoData[] readVideoData() throws TrackerException
    {

        VideoData videoData = null;
        long bytesFree = 0;
        VideoData[] video = null;
        int response = 0;
        
        // With no video in progress the result is null, not an empty array.
        if (false == videoInProgress)
            return video;
        else try
        {

            // The streams are created on the first read of a session. cleanupVideoSockets sets
            // them back to null, so the next session wraps its own socket.
            if (null == videoRawInput && null == videoInputStream)
            {
                videoRawInput = videoSocket.getInputStream();
                videoInputStream = new DataInputStream(videoRawInput);
            }
            
            // Polls available() up to 100 times, 100 ms apart, so about 10 s without data ends in
            // NoDataAvailableException.
            int nbrRetries = 0;
            do
            {
                response = videoInputStream.available();
                if (0 < response)
                    break;

                ++nbrRetries;

                try
                {
                    Thread.currentThread().sleep(100);
                } 
                catch (InterruptedException ie) 
                {
                }
            } 
            while (nbrRetries < 100);
            
            if (response <= 0)
                throw new NoDataAvailableException();

            int nVideoType = -1;

            Runtime rtInfo = Runtime.getRuntime();
            long memoryMax = rtInfo.maxMemory();
            long memoryTotal = rtInfo.totalMemory();
            long memoryFree = rtInfo.freeMemory();

            // skip ahead to the magic number that starts a video or target block
            while (true)
            {
                // Each pass consumes four bytes, masks them to an unsigned value and compares its
                // hex text case-insensitively. Any word other than the three markers is discarded
                // and scanning continues until a marker or end of stream, which raises an
                // IOException.
                String strMagErr = Long.toHexString(new Long(videoInputStream.readInt() & 0xffffffffL));

                if (strMagErr.equalsIgnoreCase("12345678"))
                {
                    nVideoType = VideoData.VIDEO_TYPE;
                    break; // break out of while()
                }
                else if (strMagErr.equalsIgnoreCase("12345679") || strMagErr.equalsIgnoreCase("1234567A"))
                {
                    nVideoType = VideoData.TARGET_TYPE;
                    break; // break out of while()
                }
            }//End while
            // After the marker come two unsigned 32-bit words, the block length in bytes and then
            // the timestamp, always in this order.
            Long videoData_ByteLength = new Long(videoInputStream.readInt() & 0xffffffffL);
            Long videoData_TimeStamp = new Long(videoInputStream.readInt() & 0xffffffffL);
            int bytesRead = 0;

            // Heap headroom is max minus used. For example, max 512 MB, total 256 MB and free 56
            // MB leave 312 MB. A length above that, or above Integer.MAX_VALUE, is rejected before
            // allocating.
            long memoryAvailable = memoryMax - (memoryTotal - memoryFree);
            if (videoData_ByteLength.longValue() > Integer.MAX_VALUE || videoData_ByteLength.longValue() > memoryAvailable)
                throw new IOException("Video block length out of range: " + videoData_ByteLength);
            
            int vidLen = (int)videoData_ByteLength.longValue();
            ByteBuffer buf = ByteBuffer.allocate(vidLen);
            bytesFree = vidLen - bytesRead;
            byte[] b = buf.array();
            do
            {
                        /*
                        read blocks of data and copies them to the current byte array.
                        Also lets bytesRead accumulate so we know when we can stop.
                        */
                int nRead;
                // Reads at most 1200 bytes per call. A 3000-byte block takes at least 1200, 1200
                // and 600. read may return fewer bytes, so bytesRead and bytesFree are recomputed
                // each pass.
                if (bytesFree > 1200) {
                    nRead = videoInputStream.read(b, bytesRead, 1200);
                }
                else {
                    nRead = videoInputStream.read(b, bytesRead, (int)bytesFree);
                }
                // A negative count means the stream ended inside a block. The EOFException is
                // reported as Video_IO_Exception.
                if (nRead < 0)
                    throw new EOFException();
                bytesRead += nRead;
                bytesFree = vidLen - bytesRead;
            }
            while (bytesRead < videoData_ByteLength); //keep reading until the whole block has been received.
            // ISO-8859-1 maps each byte to exactly one char. Decoding moves buf's position but
            // leaves the backing array b untouched, so the same bytes are passed as both byte and
            // char data.
            Charset cs = Charset.forName("ISO-8859-1");
            CharBuffer encoded = cs.decode(buf);
            videoData = new VideoData(0, b, encoded.array(), nVideoType, videoData_ByteLength, videoData_TimeStamp);

            buf.clear();
        }
        catch (IOException ioE)
        {
            throw new TrackerException(Tracker.res.getString("Video_IO_Exception"));
        }
        catch (NullPointerException nullExc)
        {
            if (videoInProgress)
            {
                throw new TrackerException(Tracker.res.getString("Video_Socket_Null_Exception"));
            }
            else
            {
                PrintException.print(nullExc);
                throw new TrackerException(Tracker.res.getString("Video_Stopped_No_Video_To_Show"));
            }
        }

        return (new VideoData[]{videoData});
    }

    /**
     * Returns the first cache entry whose key ends with jarName, ignoring case. With several
     * matches the winner depends on HashMap order. The English locale keeps the case mapping
     * independent of the default locale.
     */
    JarFile getJarFile(String jarName)
    {
        if (null == jarCache || jarCache.isEmpty())
            return null;

        // toArray copies the keys under the synchronized map's lock, so the loop iterates a
        // snapshot.
        Object[] keyArr = jarCache.keySet().toArray();
        for (int i = 0; i < keyArr.length; ++i)
        {
            if (((String)keyArr[i]).toLowerCase(Locale.ENGLISH).endsWith(jarName.toLowerCase(Locale.ENGLISH)))
            {
                return (JarFile)jarCache.get(keyArr[i]);
            }
        }

        return null;
    }

    /**
     * Enable or disable gesture recognition on the Vector Tracker.
     * @param bRecognition true to turn gesture recognition on, false turns off.
     */

    @Override
    public void changeGestureState(boolean bRecognition)throws TrackerException
    {
        trackerCommand("gesture_ctrl "+(bRecognition?"on":"off"), 6000);
    }
    
    /**
     * Different gesture recognition Modes.
     */
     
    public static class GestureRecognitionMode
    {
        /**
         * Gesture Recognition on the Tracker is ON
         */
        public static final int ON = 1;
        /**
         * Gesture Recognition on the Tracker is OFF
         */
        public static final int OFF = 0;
    }
    /**
     * Queries the Tracker for the current Gesture Recognition status.
     @return true if the gesture recognition is on.
     * @throws TrackerException
     */
     
    @Override
    public boolean gestureRecognitionOn() throws TrackerException
    {
        DataTag[] dTagUIV = new DataTag[]{new DataTagUnsigned32("target_camera.gesture_mode")};
        Object[] values = readOneTimeData(dTagUIV);
        return ((int)(((long)values[0]))) == GestureRecognitionMode.ON;
    }

    /**
     * Queries the Tracker for the wireless capability.
     * @return true if the tracker is wireless capable.
     * @throws TrackerException
     */

    @Override
    public boolean wirelessCapable() throws TrackerException
    {
        // Capability bits of system.serial_type: bit 0 is wireless, bit 2 video, bit 3 gestures. A
        // value of 13 (binary 1101) enables all three.
        final int bitMask = 1;

        DataTag[] dt = {new DataTagUnsigned32("system.serial_type.value")};
        Object[] values = readOneTimeData(dt);
        if((((Long)values[0]).intValue() & bitMask) != 0) return true;
        else return false;
    }

    /**
     * Queries the Tracker for the video capability.
     * @return true if the tracker is video capable.
     * @throws TrackerException
     */

    @Override
    public boolean videoCapable() throws TrackerException
    {
        final int bitMask = 4;

        DataTag[] dt = {new DataTagUnsigned32("system.serial_type.value")};
        Object[] values = readOneTimeData(dt);
        if((((Long)values[0]).intValue() & bitMask) != 0) return true;
        else return false;
    }
    
    /**
     * Queries the Tracker for Gesture capability.
     * @return true if the tracker is Gesture capable.
     * @throws TrackerException
     */

    @Override
    public boolean gesturesCapable() throws TrackerException
    {
        final int bitMask = 8;

        DataTag[] dt = {new DataTagUnsigned32("system.serial_type.value")};
        Object[] values = readOneTimeData(dt);
        if((int)(((Long)values[0]).intValue() & bitMask) != 0) return true;
        else return false;
    }
    
    @Override
    public void searchUsingCamera() throws TrackerException
    {
        // Needs a video-capable tracker. Up to three reads, 1 s apart, must give non-NaN, non-zero
        // centre coordinates and at least one registered target.
        if (!videoCapable())
            throw new TrackerException(Tracker.res.getString("Video_Disabled_Camera_Search_Not_Supported"));

        double avgIco = 0, avgJco = 0;
        long nbrTgts = 0;

        DataTag[] dataTagUIV = {new DataTagDouble("target_camera.diag.center_smr.x.value"), new DataTagDouble("target_camera.diag.center_smr.y.value"), new DataTagUnsigned32("target_camera.diag.tgt_count.registered")};
        int bNbrTries = 0;
        for (; bNbrTries < 3; bNbrTries++)
        {
            Object[] values;

            values = readOneTimeData(dataTagUIV);
            avgIco = ((Double)values[0]).doubleValue();
            avgJco = ((Double)values[1]).doubleValue();
            nbrTgts = ((Long)values[2]).longValue();
            if (Double.isNaN(avgIco) || Double.isNaN(avgJco) || avgIco == 0.0 ||
                    avgJco == 0.0 || nbrTgts < 1)
            {
                try {Thread.sleep(1000);}catch(InterruptedException ie){}
            }
            else
                break;
        }
        
        // bNbrTries reaches 3 only when no read succeeded.
        if (bNbrTries == 3)
            throw new TrackerException(Tracker.res.getString("No_Target_In_Field_Of_View"));

        int timeout=10000;
        log("finding targets @("+avgIco+", "+avgJco+")");

        trackerCommand("force_gesture  "+avgIco+" "+avgJco, timeout);
        
        // After the command it waits 2 s, then checks ten times 1 s apart (10000/10), plus one
        // final check, about 12 s in all.
        try{Thread.sleep(2000);}catch(InterruptedException ie){}
        bNbrTries=10;
        for(int i=0;i<bNbrTries;i++)
        {
            if(targetPresent())
                return;
            try{Thread.sleep(timeout/bNbrTries);}catch(InterruptedException ie){}
        }

        if(!targetPresent())
            throw new TrackerException(Tracker.res.getString("Cameras_Failed_To_Find_Target"));

    }

    /**
     * True only when the motor state is 1, bit 5 (value 32) of the PSD status is clear, and bits 0
     * and 5 of both encoder statuses are clear. 32-bit tags arrive as Long, 16-bit tags as
     * Integer.
     */
    private boolean customInitialized() throws TrackerException
    {
        DataTag[] motorCurrentState = new DataTag[4];
        motorCurrentState[0] = new DataTagUnsigned32("servo.motor_state.current");
        motorCurrentState[1] = new DataTagUnsigned16("position_device.psd.raw.a.status");
        motorCurrentState[2] = new DataTagUnsigned16("position_device.azimuth_encoder.reading.status");
        motorCurrentState[3] = new DataTagUnsigned16("position_device.zenith_encoder.reading.status");
        
        Object[] readValue = readOneTimeData(motorCurrentState);
        if(((Long)readValue[0]).longValue() != 1L)
            return false;
        if(0 != (((Integer)readValue[1]).intValue() & 32L))
            return false;
        if(0 != (1L & ((Integer)readValue[2]).intValue()))
            return false;
        if(0 != (32L & ((Integer)readValue[2]).intValue()))
            return false;
        if(0 != (1L & ((Integer)readValue[3]).intValue()))
            return false;
        if(0 != (32L & ((Integer)readValue[3]).intValue()))
            return false;
        return true;
    }
    
    private boolean performanceParametersSetForTracker = false;
    private double admMPEOffset = 0.0;
    private double admMPEScale = 0.0;
    private double transverseMPEOffset = 0.0;
    private double transverseMPEScale = 0.0;

    /**
     * The values are read only while both ADM values are still 0.0. All four statuses must be 0
     * before the parameters count as set. Otherwise every call throws InternalTrackerException.
     */
    private void readTrackerPerformanceParameters() throws TrackerException
    {
        if (0.0 == admMPEOffset && 0.0 == admMPEScale)
        {
            Object[] perfParamsObjArr = readOneTimeData(
                    new DataTag[]{
                        new DataTagDouble("system.spec.adm.offset.value"), // index 0
                        new DataTagUnsigned16("system.spec.adm.offset.status"), // index 1
                        new DataTagDouble("system.spec.adm.scale.value"), // index 2
                        new DataTagUnsigned16("system.spec.adm.scale.status"), // index 3
                        new DataTagDouble("system.spec.transverse.offset.value"), // index 4
                        new DataTagUnsigned16("system.spec.transverse.offset.status"), // index 5
                        new DataTagDouble("system.spec.transverse.scale.value"), // index 6
                        new DataTagUnsigned16("system.spec.transverse.scale.status") // index 7
                    }
            );
            if (null != perfParamsObjArr)
            {
                int perfParamObjArrIndex = 0;
                admMPEOffset = ((Double)perfParamsObjArr[perfParamObjArrIndex++]).doubleValue();
                int offsetStatus = ((Integer)perfParamsObjArr[perfParamObjArrIndex++]).intValue();
                admMPEScale = ((Double)perfParamsObjArr[perfParamObjArrIndex++]).doubleValue();
                int scaleStatus = ((Integer)perfParamsObjArr[perfParamObjArrIndex++]).intValue();
                transverseMPEOffset = ((Double)perfParamsObjArr[perfParamObjArrIndex++]).doubleValue();
                int transverseOffsetStatus = ((Integer)perfParamsObjArr[perfParamObjArrIndex++]).intValue();
                transverseMPEScale = ((Double)perfParamsObjArr[perfParamObjArrIndex++]).doubleValue();
                int transverseScaleStatus = ((Integer)perfParamsObjArr[perfParamObjArrIndex++]).intValue();
                if (0 == offsetStatus && 0 == scaleStatus && 0 == transverseOffsetStatus && 0 == transverseScaleStatus)
                    performanceParametersSetForTracker = true;
            }

        }
        if (false == performanceParametersSetForTracker)
        {
            throw new InternalTrackerException();
        }
    }

    /**
     * For example, offset 0.01, scale 0.0002 and range 10 give 0.01 + 10*0.0002 = 0.012.
     */
    private double calculateADMMPE(double range) throws TrackerException
    {
        readTrackerPerformanceParameters();
        double retVal = admMPEOffset + range * admMPEScale;
        return retVal;
    }
    
    private double calculateTransverseMPE(double range) throws TrackerException
    {
        double retVal = 0.0;
        readTrackerPerformanceParameters();
        // The transverse value is doubled. With the same figures the result is 2*(0.012) = 0.024.
        retVal = 2.0 * (transverseMPEOffset + range * transverseMPEScale);
        return retVal;
    }

    /**
     * Any failure to find or load the CompIT class becomes InternalTrackerException.
     */
    private Class getCompITSuperClass() throws TrackerException
    {
        final String appName = "CompIT";
        smx.tracker.TrackerVector.AppRec appRec = findAppInfo(appName);
        try
        {
            jarClassLoader.setAppName(appName);
            Class compITClass = jarClassLoader.loadClass(appRec.fullQualifiedName);
            compITClass.getSuperclass();
            return compITClass;
        }
        catch (Exception ex)
        {
            throw new InternalTrackerException();
        }
    }

    @Override
    public boolean isQuickCompensationNoUICapable() throws TrackerException
    {
        try
        {
            // A capability is detected by the presence of a public method with no parameters. A
            // null parameter list is treated as empty. Any exception, including a failed class
            // load, yields false.
            getCompITSuperClass().getMethod("isQuickCompNoUICapable", null);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    @Override
    public boolean isAACNoUICapable() throws TrackerException
    {
        try
        {
            getCompITSuperClass().getMethod("isAACNoUICapable", null);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private long stabilityTime() throws TrackerException
    {
        long stabTime = -1;
        long initTime = -1;
    
        int rspCode = 0;
        readyForCommand();

        DataTag[] dtArr = new DataTag[]{new DataTagUnsigned32("system.thermal_init.time.value"),new DataTagUnsigned32("system.smart_warmup.state")};
        int nbrSpins = 0;
        long sws = 0l;
        long tms, ts;
        do
        {
            Object[] values = readOneTimeData(dtArr);
            tms = ((Long)values[0]).longValue();
            sws = ((Long)values[1]).longValue();
            // wait up to 20 s while the thermal init time is 0 and the smart warmup state is 1
            if (0 != tms || 1 != sws)
                break;
            
            ++nbrSpins;
            try{Thread.sleep(1000);}catch(InterruptedException ie){}        
        }
        while (20 > nbrSpins);

        String fileName = "\\diagnose\\time.dat";
        TrackerException tuckerExc = null;
        try
        {
            try
            {
                rspCode = ftpClient.receiveStart(fileName);
                if (150 != rspCode)
                    throw exceptionFromResponse(ftpClient, rspCode);
                // Each line is key=value. The last line with a numeric value sets initTime. If
                // none parses, initTime stays -1 and the offset becomes ts + 1.
                while (true)
                {
                    
                    try
                    {
                        String line = ftpClient.receiveLine();
                        if (null == line)
                            break;
                        else
                        {
                            try
                            {
                                StringTokenizer strtok = new StringTokenizer(line, "=");
                                strtok.nextToken();
                                initTime = Long.parseLong(strtok.nextToken().trim());
                            }
                            catch(NumberFormatException nfe){}
                        }
                        
                    }
                    catch(FtpNoResponseException fnre)
                    {
                        break;
                    }
                
                }
            }
            catch (FtpException fe)
            {
                tuckerExc = convertFtpExc(fe);
            }
        }
        finally
        {
            try
            {
                rspCode = ftpClient.receiveEnd();
                if (226 != rspCode)
                {
                    // Unlike a close exception, a bad close code replaces any earlier error.
                    tuckerExc = exceptionFromResponse(ftpClient, rspCode);
                }
            }
            catch (FtpException fe)
            {
                if (null == tuckerExc)
                    tuckerExc = convertFtpExc(fe);
            }
        }
        if (null != tuckerExc)
            throw tuckerExc;        
        Object[] values = readOneTimeData(new DataTag[]{new DataTagUnsigned32("system.thermal_init.time.value")});
        ts = ((Long)values[0]).longValue();
        
        // The offset is scaled by 1.024 and rounded. For example, ts 5000 and initTime 4000 give
        // 1000, which becomes 1024. Offsets of zero or less give 0.
        long stableTimeOffset = ts - initTime;
        if (stableTimeOffset > 0)
            stabTime = Math.round(stableTimeOffset * 1.024);
        else
            stabTime = 0;

        return stabTime;
    }

    /**
     * Directly homes the Vector Tracker.
     * @return true if homing completed; false if a target was required and none was found.
     * @param homeOnTarget if false the Tracker will simply home at a predetermined position, otherwise, it will home the Target.
     * @param bytesUsed if true a target is required at the home position.
     */
    @Override
    public boolean home(boolean homeOnTarget, boolean bytesUsed)throws TrackerException 
    { 
        boolean oldVersion = false;
        DataTag[] dt = {new DataTagUnsigned32("system.version.mcu_firmware.num.value")};
        Object[] values = readOneTimeData(dt);
        MCUVersionNumber = ((Long)values[0]).longValue();    
        int[] brkDownVer = convertToVersionNumber(MCUVersionNumber);
        // Firmware 1.0.x, and 1.1.x up to 1.1.6, take the older path. Any other major version
        // takes the single-command path.
        if (brkDownVer[0] == 1)
        {
            if (brkDownVer[1] < 1)
            {
                oldVersion = true;
            }
            else if (brkDownVer[1] == 1)
            {
                if (brkDownVer[2] <= 6)
                    oldVersion = true;
            }
        }
        
        if (oldVersion)
        {
            // On the older path, a required target is checked only after homing.
            home (homeOnTarget);
            if (bytesUsed)
                return targetLocationValid();
            else
                return true;
        }
        else
        {
            try
            {
                // The flags are appended to one command, with a 120 s timeout. NoTargetException
                // means a required target was missing.
                trackerCommand("home"+(homeOnTarget?" b":"")+(bytesUsed?" target_required":""),120000);
            }
            catch(NoTargetException nte)
            {
                return false;
            }
            
            return true;
        }
    }
    
    /**
     * Bands of stabilityTime: above 2700 gives 1, 1201 to 2700 gives 2, 301 to 1200 gives 3, and 1
     * to 300 gives 4. Zero, or a tracker already ready to initialize, gives 0. For example, 1500
     * gives 2.
     */
    @Override
    public int smartWarmupWaitState() throws TrackerException
    {
        if (!readyToInitialize(false))
        {
            long tms = stabilityTime();
            if (tms > EXTENDED_THERMAL_TIME)
            {
                return 1;
            }
            else if ( tms > LONG_THERMAL_TIME && tms <= EXTENDED_THERMAL_TIME)
            {
                return 2;
            }
            else if ( tms > QUICK_THERMAL_TIME && tms <= LONG_THERMAL_TIME)
            {
                return 3;
            }
            else if ( tms > DONE_THERMAL_TIME && tms <= QUICK_THERMAL_TIME)
            {
                return 4;
            }
            else 
            {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }

    boolean printed_once = false;
}
