package smx.tracker;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpAbortedException;
import smx.ftp.FtpAlreadyConnectedException;
import smx.ftp.FtpBusyException;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;
import smx.ftp.FtpNotConnectedException;

/**
 * Tracker interface implementation that talks to the instrument over an FTP
 * connection and receives measurement data through datagram sockets.
 */
public class TrackerVector implements TrackerInterface {
    /**
     * FTP connection.
     */
    private Ftp ftpClient = null;
    /**
     * Type list of measurement data currently being read.
     */
    private int [] measureTypeList = null;
    /**
     * Flag indicating that a "General Measurement" is currently in progess.
     */
    private boolean generalMeasureFlag = false;
    /**
     * Flag indicating that a read operation is in progress.
     */
    private boolean readInProgress = false;
    /**
     * Filter of "General Measurement" currently in progess.
     */
    private Filter measureFilter = null;
    /**
     * Flag indicating that a generic command is currently in progess.
     */
    private boolean cmdInProgress = false;
    /**
     * Datagram Socket for data reads for general sampling measurements
     */
    private DatagramSocket dgSocket = null;
    /**
     * Datagram Socket for data reads for Background  measurements
     */
    private DatagramSocket bkndDgSocket = null;
    /**
     * Datagram Socket for data reads for Factory Backgroun  measurements
     */
    private DatagramSocket factoryBkndDgSocket = null;
    /**
     * Datagram Packet to get data at a time
     */
    private DatagramPacket packet = null;
    /**
     * Datagram Packet to get data at a time
     */
    private DatagramPacket bkndPacket = null;
    /**
     * Factory Backgroun  packet
     */
    private DatagramPacket factoryBkndPacket = null;
    /**
     * Buffer of Datagram Packet
     */
    private byte [] buf = null;
    /**
     * Buffer of Datagram Packet for Backgroun  messages
     */
    private byte [] bkndBuf = null;
    /**
     * Buffer of Datagram Packet for factory backgrounf message s .
     */
    private byte [] factoryBkndBuf = null;
    /**
     * Data tag currently being used for point measurement.
     */
    private DataTag[] pointMeasurementTags = new DataTag[6];
    // The measure in progress flag. This flag indicates that a "General Measurement" in progess.
    // It is turned on when measure operation is successful and turned off when the measurement is stopped.
    private boolean measureInProgress = false;
    
    /**
    * Common measurement sequence used by the other start?Measure() methods.
     * @param cfg Specifies measurement configuration to use.
     * @param typeList Specifies the type list of measurement data to return.
     * @param generalMeasureFlag
  Specify whether starting a "General Measurement" ?
     * @throws NotConnectedException  The instrument is not connected.
     * @throws InterfaceBusyException  
Another measurement or command is already in progress.
     * @throws TrackerException  
Tracker reports an exception.
     */
    private synchronized void localStartMeasure( MeasureCfg cfg,
                                                 DataTag[] typeList,
                                                 boolean generalMeasureFlag )
                                                 throws TrackerException
    {
        // check for unspecified or preexisting error conditions,
        // and send the measurement configuration to begin the measurement
        readyForCommand();
        int[] sendCfgTypeList;
        // The Java escapes give the instrument path \data\measure.arg.
        Object retVal = checkAndSendCFGData(cfg, typeList, false, false, ftpClient, "\\data\\measure.arg");
        int nRet;
        // The measure command goes only after the configuration transfer has finished. Any reply
        // other than 200 leaves measureInProgress false.
        nRet  = receiveMeasurementData(ftpClient);
        if (nRet != 200) {
            throw exceptionFromResponse(ftpClient, nRet);
        }
        sendCfgTypeList = null;
        if (retVal == null){
            sendCfgTypeList = null;
        }else {
           sendCfgTypeList = (int[])(int[])retVal;
        }
           
        // A null result leaves measureTypeList and measureFilter at their earlier values.
        if ( retVal != null )
        {
            measureTypeList = sendCfgTypeList;
            measureFilter = cfg.getFilter();
        }
        // The mode is recorded so that reads and stops of the other kind are rejected or ignored.
        this.generalMeasureFlag = generalMeasureFlag;
        measureInProgress = true;
    }
    
    /**
     * 
     * Throws an exception if an operation cannot be started.
     * @throws InterfaceBusyException 
     */
    private void readyForCommand()
            throws InterfaceBusyException, NotConnectedException {
        // The connection is checked before the busy state, so a disconnected interface reports
        // NotConnectedException even while busy.
        if (!isConnected()) {throw new NotConnectedException();}

        // Only one measurement or command may run at a time on the FTP connection.
        if ( isMeasuring() || cmdInProgress ){
            throw new InterfaceBusyException( Tracker.res.getString( "Measure_Or_Cmd_In_Progress" ) );
        }
    }
    
    /**
     * Selects the measurement parameters and transfers the measurement
     * configuration file from the PC to the instrument.
     * @param p The Ftp primary connection
      * @param cfg
       Indicates how to configure the instrument.
      * @param typeList Indicates type of measurement data to return.
     * @param fullPathName  
Path of the configuration file on the instrument.
     * @throws TrackerException
     */
    private void sendMeasureCfg( Ftp p, MeasureCfg cfg, DataTag[] typeList,
                                 String fullPathName )
                                 throws TrackerException
    {
        TrackerException thrown = null;
        // send to open a file where the measurement arguments will be sent
        try
        {
            int r = p.sendStart( fullPathName );
            // Any reply other than 150 means the file was not opened, and nothing else is sent.
            if ( r != 150 ) // 150: about to open data connection
            {
                throw exceptionFromResponse( p, r );
            }
        }
        catch ( FtpException e )
        {
            throw convertFtpExc( e );
        }

        try
        {
            // send observation arguments
            p.sendLine( "maxobs=0" );              // max obs per measurement
            p.sendLine( "nsamps=" +                // samples per obs
                        cfg.getSamplesPerObservation() );

            // send start trigger
            sendStartTrigger( p, cfg );

            // send continue trigger
            sendContinueTrigger( p, cfg );

            // send filter and related arguments
            sendFilter( p, cfg );

            // send measurement data tags
            for ( int i=0; i < typeList.length; i++ )
            {
                // Tag lines are written in the order of typeList.
                p.sendLine( "tag=" + typeList[i].getName() );
            }
        }
        catch ( FtpException e )
        {
            thrown = convertFtpExc( e );
        }
        catch ( TrackerException e )
        {
            // Unsupported triggers or filters land here, and the transfer is still ended in the
            // finally block.
            thrown = e;
        }
        finally
        {
            // send close/finish (always do this)
            try
            {
                // sendEnd runs even after an error so the file transfer on the instrument is
                // always closed. The 10000 ms is its wait limit.
                int r = p.sendEnd( 10000 );
                // A bad end reply is reported only if nothing failed earlier, so the first error
                // is the one that is thrown.
                if ( r != 226 && thrown == null )       // 226: transfer complete
                {
                    thrown = exceptionFromResponse( p, r );
                }
            }
            catch ( FtpException e )
            {
                // if more than one thing thrown, only throw first one
                if ( thrown == null )
                {
                    thrown = convertFtpExc( e );
                }
            }
        }

        // if any exception was thrown in the process, throw it now
        if ( thrown != null )
        {
            throw thrown;
        }
    }
    
    /**
     * Instructs the instrument to start transmitting measurement data
     * to the PC.
     * @param p 
      The Ftp primary connection
     * @return The FTP response code of the measure command.
     * @throws TrackerException
     */
    private int receiveMeasurementData( Ftp p )
                                           throws TrackerException
    {
        try
        {
            // open socket for data messages
            dgSocket = new DatagramSocket();
            // Without a timeout, a blocking receive would wait forever if the instrument stops
            // sending. With it, a receive gives up after 5 s.
            dgSocket.setSoTimeout(5000);
            // get its address and port number for the tracker to send data messages to
            byte[] ip = p.getIPAddress().getAddress();
            int port = dgSocket.getLocalPort();

            // send address and port in measure command for datagrams
            int[] ipWithoutNegitives = new int[4];
            for ( int w = 0; w < 4; w++ )
            {
                // Java bytes are signed, so octets above 127 come back negative and 256 is added
                // to get the unsigned value. For example, a byte of -64 becomes 192.
                ipWithoutNegitives[w] = ip[w];
                if ( ipWithoutNegitives[w] < 0 )
                {
                    ipWithoutNegitives[w] += 256;
                }
            }

            // The address and port go out as six comma-separated decimal numbers so the instrument
            // knows where to send the data datagrams.
            return p.command(
                        "measure " + ipWithoutNegitives[0] + "," +
                        ipWithoutNegitives[1] + "," +
                        ipWithoutNegitives[2] + "," +
                        ipWithoutNegitives[3] + "," +
                        port/256 + "," +
                        port%256,
                        10000);
        }
        catch ( SocketException e )
        {
            // The socket is closed so its local port is not held after setup fails.
            if ( dgSocket != null )
                dgSocket.close();

            throw new CommunicationException( Tracker.res.getString(
                             "Measurement_Data_Exception" ) );
        }
        catch ( FtpException e )
        {
            throw convertFtpExc( e );
        }
    }
    
    /**
     * Setup for the start trigger.
     * @param p The FTP primary connection.
      * @param cfg
       Indicates how to configure the instrument.
     * @throws FtpException
      * @throws TrackerException
     */
    private void sendStartTrigger( Ftp p, MeasureCfg cfg )
                                   throws FtpException, TrackerException
    {
        StartTrigger st = cfg.getStartTrigger();
        // An unknown trigger type throws before any trigger line is written.
        if ( st instanceof ExternalStartTrigger )
        {
            p.sendLine( "start_type=digio" );
        }
        else if ( st instanceof NullStartTrigger )
        {
            p.sendLine( "start_type=nopause" );
        }
        else
        {
            throw new UnsupportedFeatureException(
                       Tracker.res.getString( "Unknown_Start_Trigger" ) );
        }
    }
    /**
     * Setup for the continue trigger.
     *
     * @param p The FTP primary connection.
      * @param cfg
       Indicates how to configure the instrument.
      * @throws FtpException
      * @throws TrackerException
     */
    private void sendContinueTrigger( Ftp p, MeasureCfg cfg )
                                      throws FtpException, TrackerException
    {
        ContinueTrigger ct = cfg.getContinueTrigger();
        if ( ct instanceof NullContinueTrigger )
        {
            p.sendLine( "nth_type=noseq" );
        }
        else if ( ct instanceof ExternalContinueTrigger )
        {
            p.sendLine( "nth_type=digio" );
        }
        else if ( ct instanceof IntervalTrigger )
        {
            p.sendLine( "nth_type=time" );
            // The interval trigger needs its observation rate on the line after its type.
            p.sendLine( "obsrate=" +
                        ( (IntervalTrigger)ct ).getObservationRate() );
        }
        else if ( ct instanceof DistanceTrigger )
        {
            p.sendLine ( "nth_type=distance" );
            // The distance trigger needs its distance on the line after its type.
            p.sendLine ( "distance=" +
                         ( ( DistanceTrigger ) ct ).getDistance( ) );
        }
        else
        {
            throw new UnsupportedFeatureException(
                       Tracker.res.getString( "Unknown_Continue_Trigger" ) );
        }
    }
    /**
     * Setup the filter control, which selects the filter for data sent back
     * (no filter, average mode, standard deviation mode, or 
      adaptive mode).
     * @param p The Ftp primary connection.
      * @param cfg
       Indicates how to configure the instrument.
      * @throws FtpException
      * @throws TrackerException
     */
    private void sendFilter( Ftp p, MeasureCfg cfg )
                              throws FtpException, TrackerException
    {
        Filter f = cfg.getFilter();
        if ( f instanceof NullFilter )
        {
            p.sendLine( "filter=none" );
        }
        else if ( f instanceof AverageFilter )
        {
            p.sendLine( "filter=firstorder" );
        }
        else if ( f instanceof StdDevFilter )
        {
            p.sendLine( "filter=stddev" );
        }
        else if ( f instanceof AdaptiveFilter )
        {
            p.sendLine( "filter=adaptive" );
            p.sendLine( "sdm=" +
                        ( ( AdaptiveFilter ) f ).getSdm() );
            // all 16 status bits set unless the filter supplies its own mask
            int statusMaskTemp = 65535;
            if (f instanceof AdaptiveFilterInternal){
                AdaptiveFilterInternal f2 = (AdaptiveFilterInternal)f;
                statusMaskTemp = f2.getStatusMask();
            }
            p.sendLine("statusmask=" + statusMaskTemp);
            
        }
        else 
        {
            throw new UnsupportedFeatureException(
                       Tracker.res.getString( "Unknown_Filter" ) );
        }
    }
    
    /**
     * Creates an exception based on an FTP response string.
     *
     * @param p 
    The Ftp primary connection.
     * @param ftpResponse The FTP response.
     * @return A Tracker exception based on the FTP response.
     */
    private static TrackerException exceptionFromResponse( Ftp p,
                                                           int ftpResponse )
    {
        String response;
        try
        {
            // If the last response cannot be fetched, the numeric code is ignored and a
            // CommunicationException is returned.
            response = p.getLastResponse();
        }
        catch ( FtpException e )
        {
            return new CommunicationException(
                      Tracker.res.getString( "Unexpected_FTP_Exception_Last_Response" ) );
        }

        switch ( ftpResponse )
        {
            case 340:
                return new RequestException( response );
            
            case 421: // service not available, closing control connection
            case 425: // cannot open data connection
            case 428:
            case 429:
            case 520:
            case 530:
                return new CommunicationException( response );

            case 450: // requested file action not taken
            case 452:
            case 454:
            case 455:
            case 456:
            case 555:
                return new InternalTrackerException( response );

            case 453:
                return new InternalDeviceFailureException( response );
            
            case 500: // syntax errors, command unrecognized
            case 501: // syntax errors in parameters or arguments
            case 503: // bad sequence of commands
                  return new BadCommandException( response );
            
            case 550: // requested action not taken
                return new PermissionException( response );
            
            case 552: // requested file action aborted (storage allocation)
            case 557:
                return new FileAccessException( response );
            
            case 556:
            case 558:
                // Responses 556 and 558 carry a reason code in their text, and exceptionFromReason
                // turns that code into the more specific exception.
                return exceptionFromReason( response );
            
            default:
                return new TrackerException( response );
        }
    }
    
    /**
     * Converts an FTP exception to a Tracker exception.
     * @param e 
    The FTP exception.
     * @return A Tracker exception.
     */
    private static TrackerException convertFtpExc( FtpException e )
    {
        try
        {
            // Rethrowing and catching dispatches on the runtime subclass. The FtpException catch
            // must stay last, because Java rejects a subclass catch placed after its superclass.
            throw e;
        }
        catch ( FtpAbortedException ae )
        {
            return new AbortedException();
        }
        catch ( FtpAlreadyConnectedException ae )
        {
            return new AlreadyConnectedException();
        }
        catch ( FtpBusyException be )
        {
            return new InterfaceBusyException(
                            Tracker.res.getString( "FTP_Busy" ) );
        }
        catch ( FtpNoResponseException nre )
        {
            return new NoResponseException();
        }
        catch ( FtpNotConnectedException nce )
        {
            return new NotConnectedException();
        }
        catch ( FtpException ie )
        {
            return new CommunicationException(
                              Tracker.res.getString( "Unexpected_FTP_Exception" ) );
        }
    }
    /**
     * Creates an exception based on a Tracker reason string.
     * @param reason The Tracker reason.
     * @return A Tracker exception based on the reason string.
     */
    private static TrackerException exceptionFromReason( String reason )
    {
        // the second token of the reason string is the reason code in hexadecimal
        StringTokenizer st = new StringTokenizer(reason);
        st.nextToken();     // skip first token
        String numberStr = st.nextToken();

        int code;
        try
        {
            // Only bare hex digits parse with radix 16, so "1b" gives 27. A token that keeps a 0x
            // prefix ends up in the NumberFormatException branch below.
            code = Integer.parseInt(numberStr, 16); // 0xXX is a hexadecimal  number
        }
        catch ( NumberFormatException e )
        {
            return new CommunicationException( Tracker.res.getString(
                             "FTP_Response_String_Not_In_Expected_Format" ) );
        }

        // The message shows the code in decimal, so a reason code of 1b is reported as 27.
        String s = Tracker.res.getString( "Code") + ": " + code;
        switch ( code )
        {
            case 0x0001: return new DeviceLockedException( s );     //  1
            case 0x0002: return new InternalTrackerException( s ); //  2
            case 0x0003: return new InternalTrackerException( s ); //  3
            case 0x0004: return new InternalTrackerException( s ); //  4
            case 0x0005: return new MotorStateException( s );      //  5
            case 0x0006: return new LaserStateException( s );      //  6
            case 0x0008: return new InternalTrackerException( s ); //  8
            case 0x0009: return new InternalTrackerException( s ); //  9
            case 0x000a: return new InternalTrackerException( s ); // 10
            case 0x000b: return new InternalTrackerException( s ); // 11
            case 0x000c: return new InternalTrackerException( s ); // 12
            case 0x000d: return new NoTargetException( s );        // 13
            case 0x000e: return new InternalTrackerException( s ); // 14
            case 0x000f: return new MotorStateException( s );      // 15
            case 0x0010: return new InternalTrackerException( s ); // 16
            case 0x0011: return new InternalTrackerException( s ); // 17
            case 0x0012: return new DoubleFaultException( s ); // 18
            case 0x0013: return new LaserStateException( s ); // 19
            case 0x0017: return new MotorStateException( s );    // 23
            case 0x0019: return new InternalTrackerException( s );    // 25
            case 0x001b: return new DistanceSetException( s );    // 27
            case 0x001e: return new TrackingStateException( s );    // 30
            case 0x0030: return new InternalTrackerException( s );    // 48              
            case 0x0031: return new DistanceSetException( s );                         // 49
            case 0x0044: return new MotorStateException( s );  // 68               
            case 0x0045: return new InternalDeviceFailureException( s );
            case 0x0046: return new HardwareNotInstalledException( s );
            // Codes not listed here, such as 7 or 0x14, fall through to a plain TrackerException.
            default:     return new TrackerException( s );
        }
    }
    
    /**
     * Creates a list of type values for TypeList command.
     * @param typeList The type list of data tags in internal representation.
     * @return integer list representation
     * @throws  UnsupportedFeatureException The data tag is unknown.
     */
    private static int[] createTypeList( DataTag[] typeList )
                                        throws TrackerException
    {
        int length = typeList.length;
        int[] typeListValues = new int[length];

        for ( int i=0; i<length; i++ )
        {
            if ( typeList[i] instanceof DataTagUnsigned8 )
            {
                // These codes 1 to 4 are the same type numbers that readDataElement switches on.
                typeListValues[i] = 1;
            }
            else if ( typeList[i] instanceof DataTagUnsigned16 )
            {
                typeListValues[i] = 2;
            }
            else if ( typeList[i] instanceof DataTagUnsigned32 )
            {
                typeListValues[i] = 3;
            }
            else if ( typeList[i] instanceof DataTagDouble )
            {
                typeListValues[i] = 4;
            }
            else
            {
                throw new UnsupportedFeatureException(Tracker.res.getString("Unknown_Data_Tag"));
            }
        }

        return typeListValues;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public MeasureData[] readMeasureData(int nObs) throws TrackerException {
        // testAndSetReadData checks for errors and then sets the readInProgress
        // flag to be true so that only one thread is allowed through
        // releaseReadData releases the readInProgress flag for other threads as well
        testAndSetReadData(true);
        // The flag is cleared in finally, so a failed read does not block later reads.
        try {
            return readData(ftpClient, nObs, measureTypeList, measureFilter);
        } catch (IOException ie) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        } catch (FtpException fe) {
            throw convertFtpExc(fe);
        } finally {
            // This way regardless of exceptions or whatever,
            // we don't lock up the readInProgress flag.
            releaseReadData();
        }
    }

    /**
     * 
     * Throws an exception if a read cannot be started, otherwise sets the flag that a read is in progress.
     *
     *
     */
    private void testAndSetReadData(boolean generalMeasuermentFlag) throws TrackerException {
        synchronized (this) {
            if (!isConnected()) {
                throw new NotConnectedException();
            }
            // A read must match the running measurement's kind. A point read during a general
            // measurement, or the reverse, finds no data.
            if (!isMeasuring() || generalMeasuermentFlag != generalMeasureFlag) {
                throw new NoDataAvailableException();
            }
            if (readInProgress) {
                throw new InterfaceBusyException(Tracker.res.getString("Read_In_Progress"));
            }
            // The flag is set inside the lock, so only one of several threads calling at once gets
            // past this check.
            readInProgress = true;
        }
    }

    /**
     * Reads a series of observations from a Tracker.
     *
     * @param p The FTP primary connection.
     * @param nObs The number of observations to fetch.
     * @param typeList The type list describing the kind of measurement data.
     * @param filter The measurement filter settings.
     * @return An array containing the observations.
     * @throws IOException
  Error reading socket data.
     * @throws FtpException
     */
    private MeasureData[] readData( Ftp p, int nObs,
                                    int[] typeList, Filter filter )
                                    throws IOException, FtpException
    {
        // An nObs of 0 returns an empty array without receiving anything. A negative nObs throws
        // NegativeArraySizeException here.
        MeasureData[] measureData = new MeasureData[nObs];
        

        for ( int i=0; i<nObs; )
        {
            if(  filter instanceof StdDevFilter )
            {                                    
                // Each data element takes an 8-byte slot, and the time takes 8 more bytes. For
                // example, 3 tags need 3*8+8 = 32 bytes. The std-dev filter doubles this to 64
                // because a second set of values follows the first.
                buf = new byte[(typeList.length * 8 + 8)*2];
            }
            else{            
                buf = new byte[typeList.length * 8 + 8];
            }
                packet = new DatagramPacket(buf, buf.length);
                receiveDgPacket(dgSocket, packet);

                ByteArrayInputStream bais = new ByteArrayInputStream(packet.getData()); 
                DataInputStream dis = new DataInputStream(bais);

                
                Object[] data = new Object[typeList.length];

                // get time
                double time = dis.readInt() + dis.readInt()/1e6;
                // get data fields
                for ( int j = 0; j < typeList.length; j++ )
                {
                    data[j] = readDataElement( dis, typeList[j] );
                }

                MeasureStdDev stdDev = null;
                if(  filter instanceof StdDevFilter )
                {
                    Object[] data2 = new Object[typeList.length];
                    for ( int j = 0; j < typeList.length; j++ )
                    {
                        data2[j] = readDataElement( dis, typeList[j] );
                    }
                    stdDev = new MeasureStdDev(data2);
                }

                measureData[i] = new MeasureData( time, data, stdDev );
                i++;
        }

        return measureData;
    }
    
    /**
     * Releases the read in progress flag.
     */
    private void releaseReadData()
    {
        // don't lock up future measurements if stop or exception occurs
        readInProgress = false;
    }
    
    /**
     * Parses a data element from the Datagram data.
     *
     * @param dis The DataInputStream to pull info from.
     * @param type The type to get.
     * @return The data object, or null for an unknown type.
     * @throws FtpException
     * @throws IOException  Error reading socket data.
     */
    private Object readDataElement( DataInputStream dis, int type )
                          throws FtpException, IOException
    {
        Number returnValue = null;
        short value9;
        switch ( type )
        {
            case 1:  // byte unsigned
                // Every element fills an 8-byte slot, so after the value is read the rest of the
                // slot is skipped to reach the next element.
                value9 = dis.readByte();

                // fix to unsigned
                value9 &= (short)0x00ff;
                returnValue = new Short( value9 );
                dis.skip(7);
                break;
               
            case 2:  // short unsigned
                int value16 = dis.readUnsignedShort();
                returnValue = new Integer( value16 );
                dis.skip(6);
                break;
                
            case 3:  // long unsigned
                long value32 = dis.readInt();
                // The mask keeps the low 32 bits as an unsigned value, so -1 becomes 4294967295.
                value32 &= 0x00000000ffffffffL;
                returnValue = new Long( value32 );
                dis.skip(4);
                break;
                
            case 4:  // double
                double doubleValue = dis.readDouble();
                returnValue = new Double( doubleValue );
                break;
                
            // An unknown type consumes no bytes and yields null.
            default:
               break;
        }
        return returnValue;
    }
    
  
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public synchronized void stopMeasure() throws TrackerException {
        localStopMeasure(true);
    }

    /**
     * Performs the actual operations of stopping a measurement oper.
     *
     * @param isGeneralStop A flag to indicate whether this stops a general measurement or a point measurement.
     * @throws NotConnectedException The interface not connected.
     * @throws TrackerException
     */
    private synchronized void localStopMeasure(boolean isGeneralStop) throws TrackerException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        // A stop of the other kind, or a stop with nothing running, is silently a no-op.
        if (isMeasuring() && this.generalMeasureFlag == isGeneralStop) {
            try {
                // The bare "measure" command, with no address, ends the data stream.
                ftpClient.command("measure", 10000);
                // close socket immediately for final datagram to get thrown out
                dgSocket.close();
                packet = null;
                // set measure in progress flag to false
                measureInProgress = false;
            } catch (FtpIOException ioError) {
                // exception ok in the middle of a command
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch (FtpNoResponseException fnr) {
                // no response from instrument still ends the measure activity
                dgSocket.close();
                packet = null;
                measureInProgress = false;
            } catch (FtpException fe) {
                throw convertFtpExc(fe);
            }
        }
    } 
    /**
     * {@inheritDoc}
     *
     */
     @Override
     public void startMeasurePoint( MeasureCfg cfg ) throws TrackerException {
        // false marks this as a point measurement, so only readMeasurePointData and
        // stopMeasurePoint act on it.
        localStartMeasure( cfg, pointMeasurementTags, false );
     }
      /**
       * Reads a series of observations from a Tracker.
       *
       * @param p The FTP primary connection.
       * @param nObs The number of observations to fetch.
       * @param filter The measurement filter settings.
       * @return An array containing the observations.
       * @throws IOException Error reading socket data.
       * @throws FtpException
       */
      private MeasurePointData[] readPointData( Ftp p, int nObs,
                                                Filter filter  )
                                                throws IOException, FtpException
    {
          return localReadPointData( p, nObs, filter, false, false );
    }
      
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public synchronized void stopMeasurePoint() throws TrackerException {
        localStopMeasure(false);
    }
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public MeasurePointData[] readMeasurePointData(int nObs) throws TrackerException {

        // false requires a point measurement to be running.
        testAndSetReadData(false);
        try {
            return readPointData(ftpClient, nObs, measureFilter);
        } catch (IOException ie) {
            throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
        } catch (FtpException fe) {
            throw convertFtpExc(fe);
        } finally {
            releaseReadData();
        }
    }

      /**
       * Reads a series of point measurement observations from a Tracker.
       *
       * @param p The FTP primary connection.
       * @param nObs The number of observations to fetch.
       * @param filter The measurement filter settings.
       * @param val If false, read from the general measurement socket; otherwise from a background socket.
       * @param factoryBkndGeneralMeasureFlag
   If true, read from the factory background socket, otherwise from the background socket.
       * @return An array containing the measurement data.
       * @throws IOException Error reading socket data.
       * @throws FtpException
       */
      private MeasurePointData[] localReadPointData( Ftp p, int nObs,
                                                     Filter filter, boolean val, boolean factoryBkndGeneralMeasureFlag )
                                                     throws IOException, FtpException
      {
          int i=0;
          MeasurePointData[] measurePointData = new MeasurePointData[nObs];
          // i advances only for accepted observations, so the loop can take more packets than
          // nObs.
          while (i<nObs){
              ByteArrayInputStream bais;  
              // val false reads the general measurement socket, and true selects one of the
              // background sockets.
              if (!val)   { 
                buf = new byte[ 256 ];
                packet = new DatagramPacket(buf, buf.length);
                receiveDgPacket(dgSocket, packet);
                if (null == packet){
                    throw new IOException();
                }
                bais = new ByteArrayInputStream(packet.getData());  
              }else if (factoryBkndGeneralMeasureFlag){
                factoryBkndBuf = new byte[256];
                factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
                receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
                 if (null == factoryBkndPacket){
                    throw new IOException();
                 }
                bais = new ByteArrayInputStream(factoryBkndPacket.getData());
               }  else  {
                    bkndBuf = new byte[256];
                    bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
                    receiveDgPacket(bkndDgSocket, bkndPacket);
                     if (null == bkndPacket){
                        throw new IOException();
                     }
                bais = new ByteArrayInputStream(bkndPacket.getData());
                }
                DataInputStream dis = new DataInputStream(bais);

                // A point packet has 8 bytes of time and then three pairs of an 8-byte double and
                // an 8-byte status slot, 56 bytes in all. The std-dev filter adds 40 more bytes,
                // which still fits the 256-byte buffer.
                double time = dis.readInt() + dis.readInt()/1e6;
                // IEEEremainder folds the angle into [-π, π]. For example, 7.0 rad becomes 7 - 2π
                // ≈ 0.717.
                double newh1 =  Math.IEEEremainder((Double)readDataElement(dis, 4), 2*Math.PI);
                // The casts depend on readDataElement returning an Integer for type 2 and a Double
                // for type 4.
                int status1 = (Integer)readDataElement(dis, 2);
                double newh2 =  Math.IEEEremainder((Double)readDataElement(dis, 4), 2*Math.PI); 
                int status2 = (Integer)readDataElement(dis, 2);
                double rangeTemp =(Double)readDataElement(dis, 4);
                int status3 = (Integer)readDataElement(dis, 2);

                // combine the three status words; bit 0 takes precedence over bit 1
                int combinedStatus = status1 | status2 | status3;
                int errorCode;
                // Any set bit 0 in the three status words gives errorCode 2, even when bit 1 is
                // also set. Bit 1 alone gives 1, and neither bit gives 0.
                if ((combinedStatus & 1) != 0)
                {
                    errorCode = 2;
                }
                else if ((combinedStatus & 2 )!= 0)
                {
                    errorCode = 1;
                }
                else
                {
                    errorCode = 0;
                }
                MeasurePointStdDev stdDev = null;
                if(  filter instanceof StdDevFilter )
                 {
                     // With a modulus of π, this angle is folded into [-π/2, π/2] rather than [-π,
                     // π].
                     double horzPositionRad =  Math.IEEEremainder((Double)readDataElement(dis, 4), Math.PI);               
                     dis.skip(8);

                     double vertPositionRad =  Math.IEEEremainder((Double)readDataElement(dis, 4), Math.PI);
                     dis.skip(8);

                     double standardDev = (Double)readDataElement(dis, 4);
                     stdDev = new MeasurePointStdDev(horzPositionRad, vertPositionRad, standardDev);
                 }

                 // values without status that are (near) zero or huge are invalid
                 // and the observation is read again
                 boolean invalid = false;

                 double nearZeroTest = 1e-25;
                 double nearMaxTest = 1e10;
                 // The range test has no Math.abs, so a negative range with a zero status also
                 // counts as invalid.
                 if( ( Math.abs(newh1) < nearZeroTest && 0 == status1)
                     || (Math.abs(newh2) < nearZeroTest && 0 == status2 )
                     || (rangeTemp < nearZeroTest && 0 == status3) )
                 {
                     invalid = true;
                 }

                 if( ( Math.abs(newh1) > nearMaxTest && 0 == status1)
                     || (Math.abs(newh2) > nearMaxTest && 0 == status2 )
                     || (rangeTemp > nearMaxTest && 0 == status3) )
                 {
                     invalid = true;
                 }                 
                 
                
                 // An invalid observation is dropped without advancing i, so the loop keeps
                 // receiving until nObs valid observations have arrived or a receive fails.
                 if( !invalid )
                 {
                    measurePointData[i] = new MeasurePointData(time, newh1, newh2, rangeTemp, errorCode, stdDev);
                    i++;
                 }

          }

          
          return measurePointData;
      }
      /**
       * {@inheritDoc}
       *
       */
      @Override
      public synchronized void startBkndMeasure(MeasureCfg cfg, DataTag[] typeList) throws TrackerException {
        // The final false selects the background socket rather than the factory one.
        localStartBkndMeasure(cfg, typeList, true, false);
      }
      
      /**
       * {@inheritDoc}
       *
       */
       @Override
      public synchronized void startFactoryBkndMeasure(MeasureCfg cfg, DataTag[] typeList) throws TrackerException {
        // The final true selects the factory background socket.
        localStartBkndMeasure(cfg, typeList, true, true);
      }
 
}
