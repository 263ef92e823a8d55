package smx.tracker;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Date;
import java.util.StringTokenizer;

import smx.ftp.CypherFtp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;

public class TrackerCypher implements TrackerInterface {

    /**
     * Opens an FTP transfer to the given file and sends the measurement configuration as text
     * lines, then ends the transfer. A 150 reply is required to start and 226 to end.
     */
    private void sendMeasureCfg(CypherFtp ftpClient, 
                                MeasureCfg measureCfg, 
                                DataTag[] measurementTags, 
                                String filename) 
                                    throws TrackerException {

        TrackerException measureEx = null;

        // Sends the configuration up to three times. Only failures after the start reply are
        // retried. A non-150 start reply or an FTP error during the start is thrown at once and
        // ends the loop.
        for (int i = 0; i < 3; i++) {
            measureEx = null;
            try {
                int response;
                logLine("in sendMeasureCfg sendFTPStart : " + (new Date()).toString());
                response = sendFTPStart(ftpClient, filename);
                logLine("in sendMeasureCfg sendFTPStart : " + response + ": " +
                      (new Date()).toString());
                switch (response) {
                    case 150:
                        // Connection is established, can send configuration.
                        break;
                    default:
                        logLine("sendMeasureCfg sendFTPStart exceptionFromResponse : " + response + ": " +
                              (new Date()).toString());
                        throw exceptionFromResponse(ftpClient, response);
                }
            } catch (FtpException ftpEx) {

                throw convertFtpExc(ftpEx);

            }

            try {

                logLine("in sendMeasureCfg sendLine : " + (new Date()).toString());
                ftpClient.sendLine("maxobs=0");
                ftpClient.sendLine("nsamps=" + measureCfg.getSamplesPerObservation());
                sendStartTrigger(ftpClient, measureCfg);
                sendContinueTrigger(ftpClient, measureCfg);
                sendFilter(ftpClient, measureCfg);
                // One tag line is sent per tag, in array order. An empty array sends no tag lines.
                for (int j = 0; j < measurementTags.length; ++j) {
                    ftpClient.sendLine("tag=" + measurementTags[j].getName());
                }
                logLine("out sendMeasureCfg sendLine : " + (new Date()).toString());

            } catch (FtpException ftpEx) {

                measureEx = convertFtpExc(ftpEx);

            } catch (TrackerException trackerEx) {

                measureEx = trackerEx;

            } finally {

                try {
                    int response;
                    logLine("in sendMeasureCfg sendEnd : " + (new Date()).toString());
                    // The transfer is ended on the connection held by this object.
                    response = this.ftpClient.sendEnd(10000);
                    logLine("out sendMeasureCfg sendEnd : " + (new Date()).toString());
                    // Keeps only the first error of this attempt. The end command is still sent
                    // after a failed line, so the transfer is closed before the next try.
                    if ((measureEx == null)
                        && (response != 226)) {

                        logLine("sendMeasureCfg sendEnd exceptionFromResponse : " + response + ": " +
                              (new Date()).toString());
                        measureEx = exceptionFromResponse(ftpClient, response);
                    }
                } catch (FtpException ftpEx) {
                    // An earlier error from sending the lines takes precedence over a failure
                    // while ending the transfer.
                    if (measureEx == null) {
                        measureEx = convertFtpExc(ftpEx);
                    }
                }

            } // finally

            if (measureEx != null) {
                if ((i + 1) < 3) {
                    // continue to retry sending measurement cfg.
                } else {
                    // give up trying to send measurement cfg.
                    logLine("sendMeasureCfg max tries throw ex: " +
                          (new Date()).toString());
                    throw measureEx;
                 }
            } else {
                // measurement cfg sent. Don't retry.
                return;
            }
        } // for
    }

    /**
     * Opens a datagram socket and asks the tracker to send measurement data
     * to it.
     *
     * @return the reply code of the measure command.
     * @throws TrackerException if a tracker error occurred.
     *
     */
    private int receiveMeasurementData(CypherFtp ftpClient)
    throws TrackerException {

        int response;
        try {

            dgSocket = new DatagramSocket();
            // A receive on this socket waits at most 5000 ms before a SocketTimeoutException is
            // raised.
            dgSocket.setSoTimeout(5000);

            int[] ipAddr = new int[4];
            byte[] ipBytes = ftpClient.getIPAddress().getAddress();
            int portNum = dgSocket.getLocalPort();
            logLine("Measure port: " + portNum);
            for (int i = 0; i < 4; i++) {
                // Java bytes are signed, so an address byte of -64 becomes 192 after adding 256.
                ipAddr[i] = (int) ipBytes[i];
                if (ipAddr[i] < 0) ipAddr[i] += 256;
            }
            // The address and port are sent as six decimal byte values. For example, port 50000 is
            // sent as 195,80, since 195 * 256 + 80 = 50000.
            String getCmd = "measure "
                + ipAddr[0] + ","
                + ipAddr[1] + ","
                + ipAddr[2] + ","
                + ipAddr[3] + ","
                + (portNum / 256) + ","
                + (portNum % 256);
            response = executeMeasureCommand(ftpClient,
                                             getCmd,
                                             10000);

        } catch (SocketException sockEx) {
        
            if (dgSocket != null) {
                dgSocket.close();
            }
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        
        } catch (FtpException ftpEx) {

            throw convertFtpExc(ftpEx);

        }
        return response;
    }

    private void sendStartTrigger(CypherFtp ftpClient,
                                  MeasureCfg measureCfg) 
                                      throws FtpException,
                                             TrackerException {

        StartTrigger startTrig = measureCfg.getStartTrigger();
        if (startTrig instanceof ExternalStartTrigger) {
           ftpClient.sendLine("start_type=digio");
        } else if (startTrig instanceof NullStartTrigger) {
            ftpClient.sendLine("start_type=nopause");
        } else {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Start_Trigger"));
        }
    }

    private void sendContinueTrigger(CypherFtp ftpClient,
                                     MeasureCfg measureCfg) 
                                         throws FtpException,
                                                TrackerException {

        ContinueTrigger contTrig = measureCfg.getContinueTrigger();
        if (contTrig instanceof NullContinueTrigger) {
            ftpClient.sendLine("nth_type=noseq");
        } else if (contTrig instanceof ExternalContinueTrigger) {
            ftpClient.sendLine("nth_type=digio");
        } else if (contTrig instanceof IntervalTrigger) {
            ftpClient.sendLine("nth_type=time");
            IntervalTrigger intTrig = (IntervalTrigger) contTrig;
            ftpClient.sendLine("obsrate=" + intTrig.getObservationRate());
        } else if (contTrig instanceof DistanceTrigger) {
            ftpClient.sendLine("nth_type=distance");
            DistanceTrigger distTrig = (DistanceTrigger) contTrig;
            ftpClient.sendLine("distance=" + distTrig.getDistance());
        } else {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Continue_Trigger"));
        }
    }

    private void sendFilter(CypherFtp ftpClient,
                            MeasureCfg measureCfg) 
                                throws FtpException,
                                       TrackerException {

        Filter filter = measureCfg.getFilter();
        if (filter instanceof NullFilter) {
           ftpClient.sendLine("filter=none");
        } else if (filter instanceof AverageFilter) {
           ftpClient.sendLine("filter=firstorder");
        } else if (filter instanceof StdDevFilter) {
           ftpClient.sendLine("filter=stddev");
        } else if (filter instanceof AdaptiveFilter) {
           ftpClient.sendLine("filter=adaptive");
           AdaptiveFilter adFilt = (AdaptiveFilter) filter;
           ftpClient.sendLine("sdm=" + adFilt.getSdm());
           // Used when the adaptive filter is not the internal variant, which supplies its own
           // mask.
           int maskVal = 0xFFFF; // Default mask value
           if (filter instanceof AdaptiveFilterInternal) {
               AdaptiveFilterInternal adFiltInt = (AdaptiveFilterInternal) filter;
               maskVal = adFiltInt.getStatusMask();
           }
           ftpClient.sendLine("statusmask=" + maskVal);
        } else if (filter instanceof InterpolationFilter) {
           ftpClient.sendLine("filter=linearinterpolation");
        } else {
            throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Filter"));
        }
    }

    /**
     * Maps an FTP reply code to a tracker exception, using the last reply text as the message. If
     * that text cannot be fetched, a CommunicationException is returned whatever the code.
     */
    private static TrackerException exceptionFromResponse(CypherFtp ftpClient,
                                                          int response) {
        TrackerException excpt;
        String msg;
        try {
            msg = ftpClient.getLastResponse();
            logLine("getLastResponse exceptionFromResponse: " + msg + " : " +
                  (new Date()).toString());
        } catch (FtpException e) {
            logLine("Exception getLastResponse exceptionFromResponse");
            if (debugWriter != null) {
               e.printStackTrace(debugWriter);
            }
            return new CommunicationException(Tracker.res.getString("Unexpected_FTP_Exception_Last_Response"));
        }
        switch (response) {
            case 340:
                excpt = new RequestException(msg);
                break;
            case 421:
            case 425:
            case 428:
            case 429:
            case 520:
            case 530:
                excpt = new CommunicationException(msg);
                break;
            case 453:
                excpt = new InternalDeviceFailureException(msg);
                break;
            // These replies carry a device reason code in their text, which exceptionFromReason
            // decodes further.
            case 556:
            case 558:
                excpt = exceptionFromReason(msg);
                break;
            case 452:
            case 454:
            case 456:
            case 450:
            case 455:
            case 555:
                excpt = new InternalTrackerException(msg);
                break;
            case 500:
            case 501:
            case 503:
                excpt = new BadCommandException(msg);
                break;
            case 550:
                excpt = new PermissionException(msg);
                break;
            case 552:
            case 557:
                excpt = new FileAccessException(msg);
                break;
            default:
                excpt = new TrackerException(msg);
                break;
        }
        return excpt;
    }

    private static TrackerException convertFtpExc(FtpException ftpEx) {

        try {
            // Rethrowing lets the catch clauses pick the subtype. The specific FTP exceptions must
            // stay before the plain FtpException clause, or they would never be reached.
            throw ftpEx;

        } catch (FtpAbortedException ftpAbortEx) {

            return new AbortedException();

        } catch (FtpAlreadyConnectedException ftpConnEx) {

            return new AlreadyConnectedException();

        } catch (FtpBusyException ftpEx2) {

            return new InterfaceBusyException(Tracker.res.getString("FTP_Busy"));

        } catch (FtpNoResponseException ftpEx2) {
            
            return new NoResponseException();

        } catch (FtpNotConnectedException ftpEx2) {

            return new NotConnectedException();
            
        } catch (FtpException ftpEx2) {

            // A message with no text gets the generic localized message instead.
            if (ftpEx2.getText().equals("")) {
                return new CommunicationException(Tracker.res.getString("Unexpected_FTP_Exception"));
            } else {
                return new CommunicationException(ftpEx2.getText());
            }
        }
    } // convertFtpExc
    
    /**
     * Builds an exception from the hexadecimal reason code in a 556 or 558 reply. Codes with no
     * case fall back to a plain TrackerException.
     */
    private static TrackerException exceptionFromReason(String msg) {

        int code;
        StringTokenizer st = new StringTokenizer(msg);
        st.nextToken();
        String codeStr = st.nextToken();
        try {
            // The message must hold at least two whitespace-separated tokens, and the second is
            // read as hexadecimal. For example, "1B" gives 27, which matches case 0x1B.
            code = Integer.parseInt(codeStr, 0x10);
        } catch (NumberFormatException e) {
            return new CommunicationException(Tracker.res.getString("FTP_Response_String_Not_In_Expected_Format"));
        }
        // The reply text is replaced by the decoded code in decimal. For example, reason 1B is
        // reported as 27.
        msg = Tracker.res.getString("Code") + ": " + code;
        switch (code) {
            case 0x01:
                return new DeviceLockedException(msg);
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x0C:
            case 0x0E:
            case 0x10:
            case 0x11:
            case 0x19:
            case 0x30:
                return new InternalTrackerException(msg);
            case 0x05:
            case 0x0F:
            case 0x17:
            case 0x44:
                return new MotorStateException(msg);
            case 0x06:
            case 0x13:
                return new LaserStateException(msg);
            case 0x0D:
                return new NoTargetException(msg);
            case 0x12:
                return new DoubleFaultException(msg);
            case 0x1B:
            case 0x31:
                return new DistanceSetException(msg);
            case 0x1E:
                return new TrackingStateException(msg);
            case 0x45:
                return new InternalDeviceFailureException(msg);
            case 0x46:
                return new HardwareNotInstalledException(msg);
            case 0x5a:
                return new TrackerException(Tracker.res.getString("ADM_Darklev_Execeded_Threshold"));
            case 0x5d:
                return new TrackerException(Tracker.res.getString("ADM_Failed_To_Stabilize"));
            default:
                return new TrackerException(msg);
        }
    }

    /**
     * Maps each tag class to the type code that readDataElement decodes. Any other tag class is
     * rejected before data is read.
     */
    private static int[] createTypeList(DataTag[] tags) throws TrackerException {

        int[] typeList = new int[tags.length];
        for (int i = 0; i < typeList.length; ++i) {
            if (tags[i] instanceof DataTagUnsigned8) {
                typeList[i] = 1;
            } else if (tags[i] instanceof DataTagUnsigned16) {
                typeList[i] = 2;
            } else if (tags[i] instanceof DataTagUnsigned32) {
                typeList[i] = 3;
            } else if (tags[i] instanceof DataTagDouble) {
                typeList[i] = 4;
            } else {
                throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Data_Tag"));
            }
        }
        return typeList;
    }



    public MeasureData[] readMeasureData(int observations)
    throws TrackerException {
        MeasureData[] data;
        // Only one read may run at a time. The flag is released in finally even when the read
        // fails.
        testAndSetReadData(true);
        try {
            data = readData(ftpClient, observations, measureTypeList,
                            measureFilter);
        } catch (IOException ioEx) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        } catch (FtpException ftpEx) {
            throw convertFtpExc(ftpEx);
        } finally {
            releaseReadData();
        }
        return data;
    }

    private void testAndSetReadData(boolean measure)
    throws TrackerException {

        synchronized (this) {
            if (!isConnected()) throw new NotConnectedException();
            // The flag separates general measurements (true) from point measurements (false). A
            // read must match the mode of the running measurement.
            if (!isMeasuring() || (measure != generalMeasureFlag)) throw new NoDataAvailableException();
            if (readInProgress) throw new InterfaceBusyException(Tracker.res.getString("Read_In_Progress"));
            // The check and the set happen under the same lock, so a second concurrent read gets
            // InterfaceBusyException. The finally blocks of the callers clear the flag again.
            readInProgress = true;
        }
    }

    /**
     * Receives one datagram per observation, blocking until it arrives or the socket times out.
     * Zero observations return an empty array.
     */
    private MeasureData[] readData(CypherFtp ftpClient,
                                   int observations,
                                   int[] typeList, 
                                   Filter filt)
    throws IOException,
           FtpException {

        long secTime;

        MeasureData[] measureData = new MeasureData[observations];

        for (int i = 0; i < measureData.length; ++i) {
            Object[] returnData;
            double timeStamp;

            if (filt instanceof StdDevFilter) {
                // Each value fills an 8-byte slot, after an 8-byte time stamp. For example, three
                // tags need 3 * 8 + 8 = 32 bytes. A standard deviation filter doubles this to 64,
                // to hold a second set of values.
                buf = new byte[((typeList.length * 8) + 8) * 2];
            } else {
                buf = new byte[(typeList.length * 8) + 8];
            }
            packet = new DatagramPacket(buf, buf.length);

            receiveDgPacket(dgSocket, packet);

            // The buffer is new for each observation, so any bytes a shorter datagram does not
            // fill read as zero.
            ByteArrayInputStream bytes = new ByteArrayInputStream(packet.getData());
            DataInputStream data = new DataInputStream(bytes);

            // Time stamp: seconds followed by microseconds.
            returnData = new Object[typeList.length];
            secTime = data.readInt();
            int microTime = data.readInt();                
            // For example, 100 seconds and 250000 microseconds give 100.25.
            timeStamp = secTime + microTime / 1000000D;
            for (int j = 0; j < typeList.length; j++) {
                returnData[j] = readDataElement(data, typeList[j]);
            }
            MeasureStdDev stdDev = null;
            // If measurement filter is of type StdDevFilter, standard deviation data should be returned
            if (filt instanceof StdDevFilter) {
                Object[] stdDevData = new Object[typeList.length];
                for (int j = 0; j < typeList.length; j++) {
                    stdDevData[j] = readDataElement(data, typeList[j]);
                }
                stdDev = new MeasureStdDev(stdDevData);
            }
            measureData[i] = new MeasureData(timeStamp, returnData, stdDev);
        }
        return measureData;
    }

    private void releaseReadData() {
        readInProgress = false;
    }

    private Object readDataElement(DataInputStream data, int type) 
    throws FtpException, IOException {
        
        Number dataObject = null;
        switch (type) {
            case 1:
                // Masking turns a signed byte of -1 into 255. The skip then moves past the rest of
                // the 8-byte slot.
                short byteData = data.readByte();
                // The byte is read signed but holds an unsigned value.
                byteData = (short) (0x00FF & byteData);
                dataObject = new Short(byteData);
                data.skip(7);
                break;
            case 2:
                int shortData = data.readUnsignedShort();
                dataObject = new Integer(shortData);
                data.skip(6);
                break;
            case 3:
                // The mask gives a value from 0 to 4294967295. The skip then moves past the rest
                // of the 8-byte slot.
                long longData = data.readInt() & 0xFFFFFFFFL; // longs are used as unsigned ints!
                dataObject = new Long(longData);
                data.skip(4);
                break;
            case 4:
                double doubleData = data.readDouble();
                dataObject = new Double(doubleData);
                break;
            // An unknown type code yields null and consumes no bytes. Codes 1 to 4 are the ones
            // createTypeList produces.
            default:
                break;
        }
        return dataObject;
    }

    /**
     * Stops measurement started with <code>startMeasure</code>.
     *
     * @throws TrackerException if a tracker error occurred.
     */
    public synchronized void stopMeasure() throws TrackerException {
        localStopMeasure(true);
    }

    private synchronized void localStopMeasure(boolean measure)
    throws TrackerException {
        if (!isConnected()) throw new NotConnectedException();
        // Does nothing when no measurement runs, or when the running one is of the other mode.
        if (isMeasuring() && (measure == generalMeasureFlag)) {
            try {
                executeMeasureCommand(ftpClient, "measure", 10000);
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch (FtpIOException fIOEx) {
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch (FtpNoResponseException fNRx) {
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch(FtpException ftpEx) {
                throw convertFtpExc(ftpEx);
            }
        }
    }

    /**
     * Starts a point measurement with the supplied configuration.
     *
     * @param measureCfg the measurement configuration.
     * @throws TrackerException if a tracker error occurred.
     */
    public void startMeasurePoint(MeasureCfg measureCfg) 
                        throws TrackerException {

        localStartMeasure(measureCfg, pointMeasurementTags, false);
    }


    public MeasurePointData[] readMeasurePointData(int observations)
    throws TrackerException {
        MeasurePointData[] data;
        testAndSetReadData(false);
        try {
            data = readPointData(ftpClient, observations, measureFilter);
        } catch (IOException ioEx) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        } catch (FtpException ftpEx) {
            throw convertFtpExc(ftpEx);
        } finally {
            releaseReadData();
        }
        return data;
    }

    private CypherFtp ftpClient = null;
    private int[] measureTypeList = null;
    private boolean generalMeasureFlag = false;
    private boolean readInProgress = false;
    private Filter measureFilter = null;

    private DatagramSocket dgSocket = null;
    private DatagramPacket packet = null;
    private byte[] buf = null;

    private DataTag[] pointMeasurementTags = new DataTag[6];

    private boolean measureInProgress = false;
    private static PrintWriter debugWriter = null;

}
