package smx.tracker;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;

import smx.ftp.CypherFtp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

// Manages measurement, background measurement, and asynchronous data transfer with the tracker
// over FTP and UDP/TCP sockets.
public class TrackerCypher implements TrackerInterface {

	////////////////////////////////////////////////////////////////
	// FTP stuff
	private CypherFtp ftpClient = null;

	////////////////////////////////////////////////////////////////
	// state variables

	private int bkndMeasureTypeList[] = null;
	private boolean bkndReadInProgress = false;
	private boolean bkndGeneralMeasureFlag = false;
	private Filter bkndMeasureFilter = null;

	private int factoryBkndMeasureTypeList[] = null;
	private boolean factoryBkndReadInProgress = false;
	private boolean factoryBkndGeneralMeasureFlag = false;
	private Filter factoryBkndMeasureFilter = null;


	private DatagramSocket dgSocket = null;
	private DatagramSocket bkndDgSocket = null;
	private DatagramSocket asyncSocket = null;
	private DatagramSocket factoryBkndDgSocket = null;
	private DatagramPacket packet = null;
	private DatagramPacket bkndPacket = null;
	private DatagramPacket factoryBkndPacket = null;
	private ServerSocket asyncTcpSocket = null;

	private byte[] buf = null;
	private byte[] bkndBuf = null;
	private byte[] factoryBkndBuf = null;

	private boolean asyncReadInProgress = false;
	private boolean asyncReadInterrupted = false;
	private boolean isAsyncTcp = false;
	private int numTriesTcpServerLeft = 100;

	// A list of DataTag objects that are used to perform point measurements.
	private DataTag[] pointMeasurementTags = new DataTag[6];

	private boolean bkndMeasureInProgress = false;

	private boolean factoryBkndMeasureInProgress = false;

///////////////////////////////////////////////////////////////
	boolean sixDofCapableTrk=false;

    /**
     * Reads len point datagrams from the socket chosen by asynchronous and factory, decodes them,
     * and rejects implausible ones. It blocks until len points are accepted or the connection
     * drops.
     */
    private MeasurePointData[] localReadPointData(CypherFtp cypherFtp, int len, Filter filter, boolean asynchronous, boolean factory)
            throws IOException, FtpException {
        int i;
        double latitude, longitude, zoffset, azimuth, alarmElevation;
        int errorBits4, errorBits5, errorBits6;
        boolean isUpToEight = false;
        MeasurePointData[] ret = new MeasurePointData[len];
        // These defaults are what a non-six-DOF point carries; the -1 error bits are only tested
        // when sixDofCapableTrk is true.
        latitude=0;
        longitude=0;
        zoffset=0;
        errorBits4=-1;
        errorBits5=-1;
        errorBits6=-1;

        DataInputStream in;
        int sizeDg = 256;
        // Six-DOF packets carry three more channels plus their std devs, so the receive buffer is
        // doubled.
        if (sixDofCapableTrk) sizeDg = 512;
        for (i = 0; i < len; i++) {
            if (!asynchronous) {
                buf = new byte[sizeDg];
                packet = new DatagramPacket(buf, buf.length);
                receiveDgPacket(dgSocket, packet);
                if (null == packet) {
                    throw new IOException();
                }
                in = new DataInputStream(new ByteArrayInputStream(packet.getData()));
            }
            else if (factory) {
                factoryBkndBuf = new byte[sizeDg];
                factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
                receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
                if (null == factoryBkndPacket) {
                    throw new IOException();
                }
                in = new DataInputStream(new ByteArrayInputStream(factoryBkndPacket.getData()));
            }
            else {
                bkndBuf = new byte[sizeDg];
                bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
                receiveDgPacket(bkndDgSocket, bkndPacket);
                if (null == bkndPacket) {
                    throw new IOException();
                }
                in = new DataInputStream(new ByteArrayInputStream(bkndPacket.getData()));
            }

            // UTC time in seconds and microseconds  2*4 bytes
            double t = in.readInt() + ((long)in.readInt()) / 1.0e6;
            
            // Rotation Ch.1 = azimuth
            azimuth = Math.IEEEremainder(((Double)readDataElement(in, 4)).doubleValue(), 2.0 * Math.PI);
            // readDataElement returns a Double for type 4, an Integer for 2 and a Long for 3, as
            // the casts here require; a different type code would throw ClassCastException.
            int errorBits1 = ((Integer)readDataElement(in, 2)).intValue();

            // Rotation Ch.2 = elevation
            alarmElevation = Math.IEEEremainder(((Double)readDataElement(in, 4)).doubleValue(), 2.0 * Math.PI);
            int errorBits2 = ((Integer)readDataElement(in, 2)).intValue();

            // Range
            double range =((Double)readDataElement(in, 4)).doubleValue();
            int errorBits3 = ((Integer)readDataElement(in, 2)).intValue();
            // Any set bit in the three base channels marks the point in error.
            int allErrorBits = errorBits1 | errorBits2 | errorBits3;

            if (sixDofCapableTrk) {
                long whichTracker = ((Long)readDataElement(in,3)).longValue();
                longitude = ((Double)readDataElement(in, 4)).doubleValue();
                errorBits4 = ((Integer)readDataElement(in, 2)).intValue();
                latitude = ((Double)readDataElement(in, 4)).doubleValue();
                errorBits5 = ((Integer)readDataElement(in, 2)).intValue();
                zoffset = ((Double)readDataElement(in, 4)).doubleValue();
                errorBits6 = ((Integer)readDataElement(in, 2)).intValue();
                // Add new error Bits
                if (whichTracker == 8) {
                    allErrorBits = allErrorBits | errorBits4 | errorBits5 | errorBits6;
                    isUpToEight = true;
                }
            }

            // 0 = no error, 2 = error bit 0 set, 1 = any other error bit set
            int error = 0;

            // Bit 0 wins over the others: 0x0005 gives 2, while 0x0004 gives 1.
            if (allErrorBits != 0) {
                if ((allErrorBits & 0x0001) != 0) {
                    error = 2;
                }
                else {
                    error = 1;
                }
            }

            MeasurePointStdDev stdDev;
            // Std devs are present in the packet only under a StdDevFilter; reading them otherwise
            // would consume bytes that are not there.
            if (filter instanceof StdDevFilter) {
                // read std devs
                double azimuthStd, elevationStd, rangeStd,longStd,latStd,zOffsetStd;

                // Std devs are reduced modulo π and positions modulo 2π; IEEEremainder keeps the
                // result within [-π, π] for 2π, so an azimuth of 7.0 rad becomes about 0.717.
                azimuthStd = Math.IEEEremainder(((Double) readDataElement(in, 4)).doubleValue(), Math.PI);
                // The skips keep the stream aligned with the fixed packet layout; removing or
                // reordering one shifts every later field.
                in.skip(8);
                elevationStd = Math.IEEEremainder(((Double) readDataElement(in, 4)).doubleValue(), Math.PI);
                in.skip(8);
                rangeStd = ((Double) readDataElement(in, 4)).doubleValue();
                // -1 marks extra-channel std devs as absent on trackers without six-DOF
                // capability.
                longStd=-1;latStd=-1;zOffsetStd=-1;
                if (sixDofCapableTrk) {
                    in.skip(8); in.skip(8);
                    longStd = ((Double) readDataElement(in, 4)).doubleValue();
                    in.skip(8);
                    latStd = ((Double) readDataElement(in, 4)).doubleValue();
                    in.skip(8);
                    zOffsetStd = ((Double) readDataElement(in, 4)).doubleValue();
                }
                stdDev = new MeasurePointStdDev(azimuthStd, elevationStd, rangeStd, longStd, latStd, zOffsetStd, sixDofCapableTrk);
            }
            else {
              stdDev = null;
            }

            double minuteTolerance = 1.0e-25;
            double maxRangeSize = 10e9;
            boolean delete;
            delete = false;
            // A channel is dropped only when its own error bits are zero and its value is below
            // 1e-25 in magnitude or above 10e9 (that is 1e10); a value with error bits set is kept
            // so the error can be reported.
            if (Math.abs(azimuth)<minuteTolerance && 0==errorBits1) delete=true;
            else if (Math.abs(alarmElevation)<minuteTolerance && 0==errorBits2) delete=true;
            else if (range<minuteTolerance && 0==errorBits3) delete=true;
            else if (Math.abs(azimuth)>maxRangeSize && 0==errorBits1) delete=true;
            else if (Math.abs(alarmElevation)>maxRangeSize && 0==errorBits2) delete=true;
            else if (range>maxRangeSize && 0==errorBits3) delete=true;
            else if (sixDofCapableTrk && Math.abs(longitude)<minuteTolerance && 0==errorBits4) delete=true;
            else if (sixDofCapableTrk && Math.abs(latitude)<minuteTolerance && 0==errorBits5) delete=true;
            else if (sixDofCapableTrk && Math.abs(zoffset)<minuteTolerance && 0==errorBits6) delete=true;

            if (delete) {
                // A discarded packet does not fill a slot: the index is stepped back, so the loop
                // keeps receiving until len packets have passed the check, however many are
                // dropped.
                i--;
                continue;
            }

            ret[i] = new MeasurePointData(t, azimuth, alarmElevation, range, error, stdDev, longitude, latitude, zoffset, sixDofCapableTrk, isUpToEight);
        }

        return ret;
    }
    
    private MeasurePointData[] readPointData(CypherFtp cypherFtp, int len, Filter filter)
				throws IOException, FtpException {
        return localReadPointData(cypherFtp, len, filter,false, false);
	}

    @Override
    public synchronized void stopMeasurePoint() throws TrackerException {
				localStopMeasure(false);
		}

	@Override
	public synchronized void startBkndMeasure(MeasureCfg measureCfg,
																						DataTag[] tags)
				throws TrackerException {
				localStartBkndMeasure(measureCfg, tags, true, false);
		}

    @Override
    public synchronized void startFactoryBkndMeasure(MeasureCfg measureCfg, DataTag[] tags)
				throws TrackerException {
		localStartBkndMeasure(measureCfg, tags, true, true);
    }

    private synchronized void localStartBkndMeasure(MeasureCfg measureCfg, DataTag[] tags,
                                                    boolean generalMeasureFlag, boolean factoryMeasureFlag)
            throws TrackerException {
        readyForCommand();

        // Slot 1 is normal and slot 2 is factory, matching the argument to the bkndmeasure
        // command, so both kinds can run at once with separate sockets and state.
        String cfgFileName = "\\data\\bkndmeas1.arg";
        if (factoryMeasureFlag) {
            if (isFactoryBkndMeasuring()) {
                throw new InterfaceBusyException(Tracker.res.getString("Factory_Bkgnd_Measurement_In_Progress"));
            }
            cfgFileName = "\\data\\bkndmeas2.arg";
        }
        else {
            if (isBkndMeasuring()) {
                throw new InterfaceBusyException(Tracker.res.getString("Bkgnd_Measurements_In_Progress"));
            }
        }
        // If tagList is null, the previous type list and filter are left in place.
        Object tagList = checkAndSendCFGData(measureCfg, tags, true, factoryMeasureFlag, ftpClient,cfgFileName);

				int response = receiveBkndMeasurementData(ftpClient, factoryMeasureFlag);

				// State is updated only after a 200 reply; on any other code the measurement is
				// not marked running.
				if( response != 200 ) {
						throw exceptionFromResponse(ftpClient,response);
			  }
				if (factoryMeasureFlag) {
						if( tagList != null ) {
							factoryBkndMeasureTypeList = (int[])tagList;
							factoryBkndMeasureFilter = measureCfg.getFilter();
					}
						factoryBkndGeneralMeasureFlag  = generalMeasureFlag;
						factoryBkndMeasureInProgress = true;
				}
				else {
						if( tagList != null ) {
							bkndMeasureTypeList = (int[])tagList;
							bkndMeasureFilter = measureCfg.getFilter();
					}
						bkndGeneralMeasureFlag  = generalMeasureFlag;
						bkndMeasureInProgress = true;
				}
		}


  private boolean isBkndMeasuring() {
				return bkndMeasureInProgress;
		}

  private boolean isFactoryBkndMeasuring() {
		return factoryBkndMeasureInProgress;
    }

  /**
   * Opens a UDP socket on a free local port and tells the tracker where to send. The address goes
   * out as four unsigned octets and the port as high byte, low byte; for example, port 50000
   * becomes 195,80.
   */
  private int receiveBkndMeasurementData(CypherFtp cypherFtp, boolean factoryMeasureFlag)
	    throws TrackerException {
        DatagramSocket socket = null;

				try{
						socket = new DatagramSocket();
						// The timeout lets receiveDgPacket recheck the connection every 5 seconds
						// instead of blocking for good.
						socket.setSoTimeout(5000); //wait for 5 sec
						byte[] ipAddr = cypherFtp.getIPAddress().getAddress();

						int port = socket.getLocalPort();
						logLine("Bknd Measure port: " + port);
						int[] addrInt = new int[4];

						for (int i=0; i<4; i++) {
								addrInt[i] = (int)ipAddr[i];
								// Java bytes are signed, so -64 becomes 192.
								if (addrInt[i] <0)
										addrInt[i] += 256; //java byte is signed, read in as unsigned int
						}

			       // The command to measurement data
						String command = "bkndmeasure " + (factoryMeasureFlag ? "2 " : "1 ") + addrInt[0] + "," + addrInt[1] + "," + addrInt[2]
									+ "," + addrInt[3] + "," + port/256 + "," + port%256;

						int response = executeMeasureCommand(cypherFtp, command, 10000);

						// The socket is stored only after the command returns; if the socket setup
						// fails, it is closed before the exception is rethrown.
						if (factoryMeasureFlag) {
								factoryBkndDgSocket = socket;
						}
						else {
								bkndDgSocket = socket;
						}
            return response;
				}
				catch (SocketException e) {
						if (socket != null) {
								socket.close();
						}

						throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
				}
				catch (FtpException e) {
						throw convertFtpExc(e);
				}
	}

	@Override
	public MeasureData[] readBkndMeasureData(int numDataWanted)
				throws TrackerException {
			return localReadBkndMeasureData(numDataWanted,false);
	}

    @Override
    public MeasureData[] readFactoryBkndMeasureData(int numDataWanted)
    throws TrackerException {
        return localReadBkndMeasureData(numDataWanted,true);

	}
    private MeasureData[] localReadBkndMeasureData(int numDataWanted,boolean factory)
            throws TrackerException {
        MeasureData[] data = null;
        boolean retry;
        // Any FtpException repeats the whole read without limit; the finally block releases the
        // read flag first, so the next pass can take it again.
        do {
            retry = false;
            testAndSetBkndReadData(true,factory);
            try {
                if (factory) {
                    data = readBkndData(true, numDataWanted, factoryBkndMeasureTypeList, factoryBkndMeasureFilter);
                }
                else {
                    data = readBkndData(false, numDataWanted, bkndMeasureTypeList, bkndMeasureFilter);
                }
            }
            catch (IOException e) {
                // IOException ends the loop at once with no retry.
                throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
            }
            catch (FtpException e) {
                retry = true;
            }
            finally {
                releaseBkndReadData(factory);
            }
        } while (retry);
        return data;

		}

	/**
	 * Claims the read slot for normal or factory data under the object lock. It fails when that
	 * kind is not running or was started as the other kind (tag versus point, given by
	 * generalMeasureFlag). Every successful call must be paired with releaseBkndReadData in a
	 * finally block, or later reads stay busy.
	 */
	private void testAndSetBkndReadData(boolean generalMeasureFlag,boolean factoryMeasureFlag)
        throws TrackerException {
        synchronized (this) {
            if (!isConnected()) throw new NotConnectedException();
            if (factoryMeasureFlag) {
                if (!isFactoryBkndMeasuring() || generalMeasureFlag != factoryBkndGeneralMeasureFlag) {
                    throw new NoDataAvailableException();
                }
                if (factoryBkndReadInProgress) {
                    throw new InterfaceBusyException(Tracker.res.getString("Factory_Background_Read_In_Progress"));
                }
                factoryBkndReadInProgress = true;
            }
            else {
                if (!isBkndMeasuring() || generalMeasureFlag != bkndGeneralMeasureFlag) {
                throw new NoDataAvailableException();
                }
                if (bkndReadInProgress) {
                throw new InterfaceBusyException(Tracker.res.getString("Background_Read_In_Progress"));
                }
                bkndReadInProgress = true;
            }
        }
	}


	/**
	 * Blocks until a datagram arrives. A receive timeout is retried while still connected and
	 * becomes an IOException once disconnected, so the socket timeout sets how often the
	 * connection is checked. Other IOExceptions propagate.
	 */
	private void receiveDgPacket(DatagramSocket socket, DatagramPacket packet) throws IOException {
			while (true) {
 					try {
 							socket.receive(packet);
 							return;
 					}
 					catch (InterruptedIOException e) {
 							if (!isConnected()) {
 									throw new IOException();
                            }
 				    }
 			}
	}

	/**
	 * Reads len datagrams; each holds an 8-byte time and 8 bytes per tag, doubled when std devs
	 * follow. For example, 3 tags give 32 bytes, or 64 with std devs.
	 */
	private MeasureData[] readBkndData(boolean factoryMeasureFlag,int len,
										int[] measureTypeList, Filter filter)
										throws IOException, FtpException {

			MeasureData[] ret = new MeasureData[len];

				DataInputStream in;

				for (int i=0; i<len; i++) {
					if( factoryMeasureFlag ) {
                        if (filter instanceof StdDevFilter) {
						//std dev reading
						factoryBkndBuf = new byte[2 * (8 + (measureTypeList.length * 8))];
                        }
                        else {
	                    //non-std dev reading
	                    factoryBkndBuf = new byte[8 + (measureTypeList.length * 8)];
                        }
						factoryBkndPacket = new DatagramPacket(factoryBkndBuf,factoryBkndBuf.length);
						receiveDgPacket(factoryBkndDgSocket,factoryBkndPacket);
						if( null == factoryBkndPacket ) throw new IOException();
						in = new DataInputStream(new ByteArrayInputStream(factoryBkndPacket.getData()));
				}
					else {
                        if (filter instanceof StdDevFilter) {
                        //std dev reading
                        bkndBuf = new byte[2 * (8 + (measureTypeList.length * 8))];
                        }
                        else {
                        //non-std dev reading
                        bkndBuf = new byte[8 + (measureTypeList.length * 8)];
                        }
						bkndPacket = new DatagramPacket(bkndBuf,bkndBuf.length);
						receiveDgPacket(bkndDgSocket,bkndPacket);
						if( null == bkndPacket ) throw new IOException();
						in = new DataInputStream(new ByteArrayInputStream(bkndPacket.getData()));
				}

					Object[] values = new Object[measureTypeList.length];

					// UTC time in seconds and microseconds
					double t = in.readInt() + ((long)in.readInt()) / 1.0e6;

					// Values are decoded in measureTypeList order, and std devs follow in the same
					// order.
					for (int j=0; j<measureTypeList.length; j++) {
						values[j] = readDataElement(in, measureTypeList[j]);
					}

                    MeasureStdDev stdDev;
                    if (filter instanceof StdDevFilter) {
                        // read std devs
                        Object[] stdDevs = new Object[measureTypeList.length];
                        for (int j=0; j<measureTypeList.length; j++) {
                            stdDevs[j] = readDataElement(in,measureTypeList[j]);
                        }
                        stdDev = new MeasureStdDev(stdDevs);
                    }
                    else {
                        stdDev = null;
                    }
					ret[i] = new MeasureData(t,values, stdDev);
				}

			return ret;

	}

  private void releaseBkndReadData(boolean factoryMeasureFlag) {
				synchronized (this) {
					if( factoryMeasureFlag )
					factoryBkndReadInProgress = false;
					else
					bkndReadInProgress = false;

				}
	}

		@Override
		public void stopBkndMeasure() throws TrackerException {
				localStopBkndMeasure(true,false);
			}

        @Override
        public void stopFactoryBkndMeasure() throws TrackerException {
		    	localStopBkndMeasure(true,true);

    }

    /**
     * Returns silently if that kind is not running or was started as the other kind. An IO failure
     * or no response still counts as stopped, so the socket is closed and the flag cleared; any
     * other FtpException leaves the measurement marked running.
     */
    synchronized private void localStopBkndMeasure(boolean generalMeasurment, boolean factoryMeasureFlag) throws TrackerException {
        if (!isConnected()) throw new NotConnectedException();
        if (factoryMeasureFlag) {
            if (!isFactoryBkndMeasuring() || generalMeasurment != factoryBkndGeneralMeasureFlag) {
                return;
            }
            try {
                executeMeasureCommand(ftpClient,"bkndmeasure 2",10000);
                factoryBkndDgSocket.close();
                factoryBkndPacket = null;
                factoryBkndMeasureInProgress = false;
            }
            catch (FtpIOException e) {
                // the measurement is treated as stopped
                factoryBkndDgSocket.close();
                factoryBkndPacket = null;
                factoryBkndMeasureInProgress = false;
            }
            catch (FtpNoResponseException e) {
                // the measurement is treated as stopped
                factoryBkndDgSocket.close();
                factoryBkndPacket = null;
                factoryBkndMeasureInProgress = false;
            }
            catch (FtpException e) {
                throw convertFtpExc(e);
            }
        }
        else	{
            if (!isBkndMeasuring() || generalMeasurment != bkndGeneralMeasureFlag) {
                return;
            }
            try {
                executeMeasureCommand(ftpClient,"bkndmeasure 1",10000);
                bkndDgSocket.close();
                bkndPacket = null;
                bkndMeasureInProgress = false;
            }
            catch (FtpIOException e) {
                // the measurement is treated as stopped
                bkndDgSocket.close();
                bkndPacket = null;
                bkndMeasureInProgress = false;
            }
            catch (FtpNoResponseException e) {
                // the measurement is treated as stopped
                bkndDgSocket.close();
                bkndPacket = null;
                bkndMeasureInProgress = false;
            }
            catch (FtpException e) {
                throw convertFtpExc(e);
            }
        }

    }

	@Override
	public synchronized void startBkndMeasurePoint(MeasureCfg measureCfg)
				throws TrackerException {
		localStartBkndMeasurePoint(measureCfg, false);
    }

	@Override
	public synchronized void startFactoryBkndMeasurePoint(MeasureCfg measureCfg)
				throws TrackerException {
			localStartBkndMeasurePoint(measureCfg, true);
	}

    private synchronized void localStartBkndMeasurePoint(MeasureCfg measureCfg,boolean factoryMeasureFlag)
            throws TrackerException {
        // The false flag marks a point measurement, so tag reads and tag stops reject it, and
        // point reads and stops reject tag measurements.
        localStartBkndMeasure(measureCfg,pointMeasurementTags, false,factoryMeasureFlag);
    }

    @Override
    public MeasurePointData[] readBkndMeasurePointData(int numDataWanted)
				throws TrackerException {
			MeasurePointData[] data = null;

			// Point reads require the slot to have been started as a point measurement.
			testAndSetBkndReadData(false,false);
			try {
				data = readBkndPointData(ftpClient,
																 false,numDataWanted,
																 bkndMeasureFilter);
			}
			catch (IOException e) {
				throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
			}
			catch (FtpException e) {
				// Unlike tag reads, point reads do not retry on FtpException; they convert it.
				throw convertFtpExc(e);
			}
			finally {
					releaseBkndReadData(false);
			}

			return data;
		}

	@Override
	public MeasurePointData[] readFactoryBkndMeasurePointData(int numDataWanted)
				throws TrackerException {
			MeasurePointData[] data = null;

			testAndSetBkndReadData(false,true);
			try {
				data = readBkndPointData(ftpClient,
																 true,
																 numDataWanted,
																 factoryBkndMeasureFilter);
			}
			catch (IOException e) {
				throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
			}
			catch (FtpException e) {
				throw convertFtpExc(e);
			}
			finally {
					releaseBkndReadData(true);
			}

			return data;
	}

    @Override
    public void stopBkndMeasurePoint() throws TrackerException {
        localStopBkndMeasure(false,false);
    }

      @Override
      public void stopFactoryBkndMeasurePoint() throws TrackerException {
		this.localStopBkndMeasure(false,true);
      }

     private MeasurePointData[] readBkndPointData(CypherFtp cypherFtp,boolean factory,int len,
															Filter filter)
											throws IOException, FtpException {
        return localReadPointData(cypherFtp, len, filter,true, factory);
    }

	private ServerSocket createServerSocket(int port) throws TrackerException {
			try {
					return new ServerSocket(port);
			}
			catch (IOException e) {
					if (--numTriesTcpServerLeft == 0) {
							numTriesTcpServerLeft = 100;
							throw new CommunicationException(Tracker.res.getString("Tracker_Alarm_Error_No_Port_Available"));
					}
					else {
							return createServerSocket(port+1);
					}
			}
	}

	private synchronized void startAsyncTcp() throws TrackerException {
				readyForCommand();
				if (asyncTcpRunning()) {
					throw new InterfaceBusyException(Tracker.res.getString("Async_Already_Running"));
				}
				try {
						asyncTcpSocket = createServerSocket(55555);
						int port = asyncTcpSocket.getLocalPort();
						logLine("Async TCP port: " + port);
						byte[] ipAddr = ftpClient.getIPAddress().getAddress();
						int addrInt[] = new int[4];

				       	for (int i=0; i<4; i++) {
			             addrInt[i] = (int)ipAddr[i];
			             if (addrInt[i] < 0)
				        		addrInt[i] += 256;
				    	}
						String command = "asyncmsg tcp " + addrInt[0] + "," + addrInt[1] + "," + addrInt[2] + "," + addrInt[3]
										+ "," + (port/256) + "," + (port % 256);

						int response = executeMeasureCommand(ftpClient, command,10000);
						asyncReadInterrupted = false;
						asyncReadInProgress = false;
						if (response != 228) {
								if (response == 556) {
										throw exceptionFromResponse(ftpClient,response);
										}
								else if (response == 501) {
										// If tracker cannot send asynchronous messages via
										// TCP, it returns this code.
										// In this case, revert to UDP.
										isAsyncTcp = false;
										startAsyncUdp();
								}
						}
				}
				catch (FtpException e) {
						if (asyncTcpSocket != null) {
								try {
										asyncTcpSocket.close();
										asyncTcpSocket = null;
								}
								catch (IOException e2) {}
						}

						throw convertFtpExc(e);
				}
	}

	/**
	 * Running means asyncSocket is non-null, so every failure path nulls it to let a later start
	 * try again.
	 */
	private synchronized void startAsyncUdp() throws TrackerException {
				readyForCommand();
				if (asyncUdpRunning()) {
					throw new InterfaceBusyException(Tracker.res.getString("Async_Already_Running"));
				}
				try {
						asyncSocket = new DatagramSocket();
						// The timeout lets receiveDgPacket recheck the connection every 5 seconds.
						asyncSocket.setSoTimeout(5000); //wait for 5 sec
						int port = asyncSocket.getLocalPort();
						logLine("Async UDP port: " + port);
						byte[] ipAddr = ftpClient.getIPAddress().getAddress();
						int addrInt[] = new int[4];

				       	for (int i=0; i<4; i++) {
			             addrInt[i] = (int)ipAddr[i];
			             if (addrInt[i] <0)
				        		addrInt[i] += 256;
				    	}
						String command = "asyncmsg " + addrInt[0] + "," + addrInt[1] + "," + addrInt[2] + "," + addrInt[3]
								       + "," + (port/256) + "," + (port % 256);
						int response = executeMeasureCommand(ftpClient, command,10000);
						// The flags are reset after the command returns, whatever the reply.
						asyncReadInterrupted = false;
						asyncReadInProgress = false;
						// 228 is success and 556 is turned into an exception; any other code
						// leaves the socket open and the call returns normally.
						if (response != 228) {
								if (response == 556) {
										throw exceptionFromResponse(ftpClient,response);
										}
								}
				}
				catch (FtpException e) {
						if (asyncSocket != null) {
								asyncSocket.close();
								asyncSocket = null;
						}

						throw convertFtpExc(e);
				}
				catch (IOException e2) {
						if (asyncSocket != null) {
								asyncSocket.close();
								asyncSocket = null;
						}

						throw new CommunicationException(Tracker.res.getString("IO_Exception"));
				}

	}

        @Override
        synchronized public void startAsync() throws TrackerException {
				startAsyncUdp();
        }

	private boolean asyncTcpRunning() {
				return asyncTcpSocket != null;
	}

	/**
	 * Whether async is running depends only on the socket reference, so closing without nulling
	 * would block every later start.
	 */
	private boolean asyncUdpRunning() {
				return asyncSocket != null;
	}


	// Reads the tracker's status history.
	@Override
	public Status[] statusHistory() throws TrackerException {
			// getHistory returns Object[], so each element is cast to build a typed array; an
			// element of another type would throw ClassCastException.
			Object[] history = getHistory("\\message\\stathst.dat",
							  Status.class);

			int len = history.length;
			Status[] ret = new Status[len];

			for (int i=0; i<len; i++) {
					ret[i] = (Status)history[i];
			}

			return ret;
	}

}
