package smx.tracker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import smx.ftp.Ftp;
import smx.ftp.FtpException;
import smx.ftp.FtpIOException;
import smx.ftp.FtpNoResponseException;

/**
 * Commands go over the FTP control connection; background measurement data and async messages come
 * back as UDP datagrams to local sockets whose address is sent in those commands. The regular (1)
 * and factory (2) background channels each have their own socket, type list, filter and flags.
 */
public class TrackerVector implements TrackerInterface {

  /**
   * Flags and sockets are changed under this object's lock; datagram reads run outside it.
   */
  private Ftp ftpClient = null;
  private int[] bkndMeasureTypeList = null;
  private boolean bkndReadInProgress = false;
  private boolean bkndGeneralMeasureFlag = false;
  private Filter bkndMeasureFilter = null;

  private int[] factoryBkndMeasureTypeList = null;
  private boolean factoryBkndReadInProgress = false;
  private boolean factoryBkndGeneralMeasureFlag = false;
  private Filter factoryBkndMeasureFilter = null;

  private DatagramSocket bkndDgSocket = null;
  private DatagramSocket asyncSocket = null;
  private DatagramSocket factoryBkndDgSocket = null;

  private DatagramPacket bkndPacket = null;
  private DatagramPacket asyncPacket = null;
  private DatagramPacket factoryBkndPacket = null;

  private byte[] bkndBuf = null;
  private byte[] asyncBuf = null;
  private byte[] factoryBkndBuf = null;

  private BufferedReader asyncInput = null;

  private boolean asyncReadInProgress = false;
  private boolean asyncReadInterrupted = false;

  private boolean bkndMeasureInProgress = false;
  private boolean factoryBkndMeasureInProgress = false;

  /**
   * Indexed by diagnostic code; the value is the type passed to Diagnostic.
   */
  private static final int[] diagMap = { 0, 8, 8, 8, 8, 8, 1, 4, 5, 8, 8, 3, 6, 8 };

  private synchronized void localStartBkndMeasure(final MeasureCfg cfg, final DataTag[] arg, final boolean isStdDev, final boolean factory)
      throws TrackerException {

    readyForCommand();

    // The argument file, like the channel number, is 1 for regular and 2 for factory measurement.
    String fileName = "\\data\\bkndmeas1.arg";

    if (factory) {
      if (isFactoryBkndMeasuring()) {
        throw new InterfaceBusyException(Tracker.res.getString("Factory_Bkgnd_Measurement_In_Progress"));
      }
      fileName = "\\data\\bkndmeas2.arg";
    } else {
      if (isBkndMeasuring()) {
        throw new InterfaceBusyException(Tracker.res.getString("Bkgnd_Measurements_In_Progress"));
      }
    }

    final Object dgType = checkAndSendCFGData(cfg, arg, true, factory, ftpClient, fileName);

    final int resp = receiveBkndMeasurementData(ftpClient, factory);

    // Only reply 200 counts as started.
    if (resp != 200) {
      throw exceptionFromResponse(ftpClient, resp);
    }

    // The type list and filter are replaced only when checkAndSendCFGData returns one; otherwise
    // those of the previous measurement stay in use. The flags are always set.
    if (factory) {
      if (null != dgType) {
        factoryBkndMeasureTypeList = (int[]) dgType;
        factoryBkndMeasureFilter = cfg.getFilter();
      }
      factoryBkndGeneralMeasureFlag = isStdDev;
      factoryBkndMeasureInProgress = true;
    } else {
      if (null != dgType) {
        bkndMeasureTypeList = (int[]) dgType;
        bkndMeasureFilter = cfg.getFilter();
      }
      bkndGeneralMeasureFlag = isStdDev;
      bkndMeasureInProgress = true;
    }
  }

  private boolean isBkndMeasuring() {
    return bkndMeasureInProgress;
  }

  private boolean isFactoryBkndMeasuring() {
    return factoryBkndMeasureInProgress;
  }

  private int receiveBkndMeasurementData(final Ftp localFtp, final boolean factory) throws TrackerException {
    DatagramSocket dgSocket = null;
    int code;

    try {
      dgSocket = new DatagramSocket();
      // The timeout lets receiveDgPacket return to its isConnected check every five seconds.
      dgSocket.setSoTimeout(5000);
      final byte[] localhostIP = localFtp.getIPAddress().getAddress();
      final int port = dgSocket.getLocalPort();
      final int[] signedIP = new int[4];

      // Java bytes are signed, so address bytes above 127 come back negative and are shifted into
      // 0..255; byte -64 becomes 192.
      for (int i = 0; i < 4; i++) {
        signedIP[i] = localhostIP[i];
        if (signedIP[i] < 0) {
          signedIP[i] += 256;
        }
      }

      // The local address and port go out as six comma-separated decimals, port split into high
      // and low byte; port 5001 is sent as 19,137 (19 * 256 + 137). The leading 1 or 2 picks the
      // regular or factory channel, matching "bkndmeasure 1" and "bkndmeasure 2" used to stop it.
      code = localFtp.command((new StringBuffer()).append("bkndmeasure ").append(factory ? "2 " : "1 ").append(signedIP[0]).append(",").append(signedIP[1])
          .append(",").append(signedIP[2]).append(",").append(signedIP[3]).append(",").append(port / 256).append(",").append(port % 256).toString(),
          10000 * 1); // timeout
    } catch (final SocketException e) {
      if (null != dgSocket) {
        dgSocket.close();
      }
      throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
    } catch (final FtpException e) {
      throw convertFtpExc(e);
    }

    if (factory) {
      factoryBkndDgSocket = dgSocket;
    } else {
      bkndDgSocket = dgSocket;
    }

    return code;
  }

  public MeasureData[] readBkndMeasureData(final int count) throws TrackerException {
    return localReadBkndMeasureData(count, false);
  }

  public MeasureData[] readFactoryBkndMeasureData(final int count) throws TrackerException {
    return localReadBkndMeasureData(count, true);
  }

  /**
   * An FtpException restarts the read from the first record, dropping records already received in
   * that attempt. Each attempt takes and releases the read flag again.
   */
  private MeasureData[] localReadBkndMeasureData(final int count, final boolean factory) throws TrackerException {
    MeasureData[] retval = null;
    boolean retry = false;

    do {
      retry = false;
      // Passing true means only a measurement started with isStdDev true can be read here; point
      // measurements start with false and are read through readBkndMeasurePointData.
      testAndSetBkndReadData(true, factory);
      try {
        if (factory) {
          retval = readBkndData(true, count, factoryBkndMeasureTypeList, factoryBkndMeasureFilter);
        } else {
          retval = readBkndData(false, count, bkndMeasureTypeList, bkndMeasureFilter);
        }
      } catch (final IOException e) {
        throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
      } catch (final FtpException e) {
        retry = true;
      } finally {
        releaseBkndReadData(factory);
      }
    } while (retry);
    return retval;
  }

  /**
   * At most one reader per channel. Throws NoDataAvailableException when the channel is not
   * measuring or was started for the other kind of read.
   */
  private void testAndSetBkndReadData(final boolean isStdDev, final boolean factory) throws TrackerException {
    synchronized (this) {
      if (!isConnected()) {
        throw new NotConnectedException();
      }
      if (factory) {
        // Factory Background Measurement
        if (!isFactoryBkndMeasuring() || isStdDev != factoryBkndGeneralMeasureFlag) {
          throw new NoDataAvailableException();
        }
        if (factoryBkndReadInProgress) {
          throw new InterfaceBusyException(Tracker.res.getString("Factory_Background_Read_In_Progress"));
        }
        factoryBkndReadInProgress = true;
      } else {
        // Regular Background Measurement
        if (!isBkndMeasuring() || isStdDev != bkndGeneralMeasureFlag) {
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
   * Blocks until a datagram arrives, however long that takes, while the connection holds. The 5000
   * ms socket timeout only wakes this loop to check isConnected; timeouts are never passed to the
   * caller.
   */
  private void receiveDgPacket(final DatagramSocket dgSocket, final DatagramPacket dgPacket) throws IOException {
    while (true) {
      try {
        dgSocket.receive(dgPacket);
        // If we got here, then all is well, return from this method
        return;
      } catch (final InterruptedIOException e) {
        // We've either timed out while waiting to receive a packet
        // or we've run into a problem, check to see if we still need
        // to do this.
        if (!isConnected()) {
          throw new IOException();
        }
      }
    }
  }

  /**
   * Each record is one datagram: an 8-byte timestamp, then 8 bytes per type in typeList, and twice
   * that size with a StdDevFilter. Six types give 56 bytes, or 112 with standard deviations. The
   * stream reads the whole buffer, so the bytes of a shorter datagram that never arrive read as
   * zero.
   */
  private MeasureData[] readBkndData(final boolean factory, final int count, final int[] typeList, final Filter filter) throws IOException, FtpException {
    Object[] nextMeas;
    double timestamp;
    Object[] nextData;
    MeasureStdDev stdDevValues;
    DataInputStream dataDis;

    // count sets the array length; 0 returns an empty array without receiving anything, and a
    // negative count throws NegativeArraySizeException.
    final MeasureData[] mds = new MeasureData[count];

    for (int i = 0; i < count; i++) {
      if (factory) {
        if (filter instanceof StdDevFilter) {
          factoryBkndBuf = new byte[(8 + typeList.length * 8) * 2];
        } else {
          factoryBkndBuf = new byte[8 + typeList.length * 8];
        }
        factoryBkndPacket = new DatagramPacket(factoryBkndBuf, factoryBkndBuf.length);
        receiveDgPacket(factoryBkndDgSocket, factoryBkndPacket);
        // Check packet was actually received
        if (null == factoryBkndPacket) {
          throw new IOException();
        }
        dataDis = new DataInputStream(new ByteArrayInputStream(factoryBkndPacket.getData()));
      } else {
        if (filter instanceof StdDevFilter) {
          bkndBuf = new byte[(8 + typeList.length * 8) * 2];
        } else {
          bkndBuf = new byte[8 + typeList.length * 8];
        }
        bkndPacket = new DatagramPacket(bkndBuf, bkndBuf.length);
        receiveDgPacket(bkndDgSocket, bkndPacket);
        if (null == bkndPacket) {
          throw new IOException();
        }
        dataDis = new DataInputStream(new ByteArrayInputStream(bkndPacket.getData()));
      }

      nextMeas = new Object[typeList.length];
      // Two ints make the timestamp, seconds and then microseconds; 12 and 500000 give 12.5.
      timestamp = dataDis.readInt() + (double) dataDis.readInt() / 1000000;
      for (int j = 0; j < typeList.length; j++) {
        nextMeas[j] = readDataElement(dataDis, typeList[j]);
      }
      stdDevValues = null;
      if (filter instanceof StdDevFilter) {
        nextData = new Object[typeList.length];
        for (int k = 0; k < typeList.length; k++) {
          nextData[k] = readDataElement(dataDis, typeList[k]);
        }
        stdDevValues = new MeasureStdDev(nextData);
      }
      mds[i] = new MeasureData(timestamp, nextMeas, stdDevValues);
    }

    return mds;
  }

  private void releaseBkndReadData(final boolean factory) {
    synchronized (this) {
      if (factory) {
        factoryBkndReadInProgress = false;
      } else {
        bkndReadInProgress = false;
      }
    }
  }

  public void stopBkndMeasure() throws TrackerException {
    localStopBkndMeasure(true, false);
  }

  public void stopFactoryBkndMeasure() throws TrackerException {
    localStopBkndMeasure(true, true);
  }

  /**
   * Stops only a channel started for the same kind (isStdDev); any other call returns without
   * doing anything. Closing the socket also ends a receive blocked in another thread with a
   * SocketException.
   */
  private synchronized void localStopBkndMeasure(final boolean isStdDev, final boolean factory) throws TrackerException {
    if (!isConnected()) {
      throw new NotConnectedException();
    }

    if (factory) {
      if (isFactoryBkndMeasuring() && isStdDev == factoryBkndGeneralMeasureFlag) {
        try {
          ftpClient.command("bkndmeasure 2", 10000 * 1);
          // Close the local DatagramSocket
          factoryBkndDgSocket.close();
          // Prevent access to the terminated measurement data
          factoryBkndPacket = null;
          // We're no longer measuring
          factoryBkndMeasureInProgress = false;
        } catch (final FtpIOException e) {
          // Close the local DatagramSocket
          factoryBkndDgSocket.close();
          // Prevent access to the terminated measurement data
          factoryBkndPacket = null;
          // We're no longer measuring
          factoryBkndMeasureInProgress = false;
        } catch (final FtpNoResponseException e) {
          // Close the local DatagramSocket
          factoryBkndDgSocket.close();
          // Prevent access to the terminated measurement data
          factoryBkndPacket = null;
          // We're no longer measuring
          factoryBkndMeasureInProgress = false;
        } catch (final FtpException e) {
          throw convertFtpExc(e);
        }
      }
    } else {
      if (isBkndMeasuring() && isStdDev == bkndGeneralMeasureFlag) {
        try {
          ftpClient.command("bkndmeasure 1", 10000 * 1);
          // Close the local DatagramSocket
          bkndDgSocket.close();
          // Prevent access to the terminated measurement data
          bkndPacket = null;
          // We're no longer measuring
          bkndMeasureInProgress = false;
        } catch (final FtpIOException e) {
          // Close the local DatagramSocket
          bkndDgSocket.close();
          // Prevent access to the terminated measurement data
          bkndPacket = null;
          // We're no longer measuring
          bkndMeasureInProgress = false;
        } catch (final FtpNoResponseException e) {
          // Close the local DatagramSocket
          bkndDgSocket.close();
          // Prevent access to the terminated measurement data
          bkndPacket = null;
          // We're no longer measuring
          bkndMeasureInProgress = false;
        } catch (final FtpException e) {
          throw convertFtpExc(e);
        }
      }
    }
  }

  public synchronized void startBkndMeasurePoint(final MeasureCfg cfg) throws TrackerException {
    localStartBkndMeasurePoint(cfg, false);
  }

  public synchronized void startFactoryBkndMeasurePoint(final MeasureCfg cfg) throws TrackerException {
    localStartBkndMeasurePoint(cfg, true);
  }

  /**
   * Three corrected values, each followed by its status word. Starting with isStdDev false pairs
   * this with the point read and stop methods.
   */
  private synchronized void localStartBkndMeasurePoint(final MeasureCfg cfg, final boolean factory) throws TrackerException {
    final DataTag[] tl = new DataTag[6];

    tl[0] = new DataTagDouble("target.corrected.azimuth.value");
    tl[1] = new DataTagUnsigned16("target.corrected.azimuth.status");
    tl[2] = new DataTagDouble("target.corrected.zenith.value");
    tl[3] = new DataTagUnsigned16("target.corrected.zenith.status");
    tl[4] = new DataTagDouble("target.corrected.distance.value");
    tl[5] = new DataTagUnsigned16("target.corrected.distance.status");
    localStartBkndMeasure(cfg, tl, false, factory);
  }

  public MeasurePointData[] readBkndMeasurePointData(final int count) throws TrackerException {
    MeasurePointData[] mpds = null;

    testAndSetBkndReadData(false, false);

    try {
      mpds = readBkndPointData(ftpClient, false, count, bkndMeasureFilter);
    } catch (final IOException e) {
      throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
    } catch (final FtpException e) {
      throw convertFtpExc(e);
    } finally {
      releaseBkndReadData(false);
    }
    return mpds;
  }

  public MeasurePointData[] readFactoryBkndMeasurePointData(final int count) throws TrackerException {
    MeasurePointData[] mpds = null;

    testAndSetBkndReadData(false, true);

    try {
      mpds = readBkndPointData(ftpClient, true, count, factoryBkndMeasureFilter);
    } catch (final IOException e) {
      throw new CommunicationException(Tracker.res.getString("Measurement_Data_Exception"));
    } catch (final FtpException e) {
      throw convertFtpExc(e);
    } finally {
      releaseBkndReadData(true);
    }
    return mpds;
  }

  public void stopBkndMeasurePoint() throws TrackerException {
    localStopBkndMeasure(false, false);
  }

  public void stopFactoryBkndMeasurePoint() throws TrackerException {
    localStopBkndMeasure(false, true);
  }

  private MeasurePointData[] readBkndPointData(final Ftp ftp, final boolean factory, final int count, final Filter measureFilter) throws IOException,
      FtpException {
    return localReadPointData(ftp, count, measureFilter, true, factory);
  }

  // Asynchronous support
  public synchronized void startAsync() throws TrackerException {
    readyForCommand();

    if (asyncRunning()) {
      throw new InterfaceBusyException(Tracker.res.getString("Async_Already_Running"));
    }

    try {
      asyncSocket = new DatagramSocket();
      asyncSocket.setSoTimeout(5000);

      int port = asyncSocket.getLocalPort();

      final byte[] localhostIP = ftpClient.getIPAddress().getAddress();
      final int[] signedIP = new int[4];

      for (int i = 0; i < 4; i++) {
        signedIP[i] = localhostIP[i];
        if (signedIP[i] < 0) {
          signedIP[i] += 256;
        }
      }

      int status = ftpClient.command((new StringBuffer()).append("asyncmsg ").append(signedIP[0]).append(",").append(signedIP[1]).append(",").append(
          signedIP[2]).append(",").append(signedIP[3]).append(",").append(port / 256).append(",").append(port % 256).toString(), 10000);

      // Read flags are reset only after the tracker has accepted the new address.
      asyncReadInterrupted = asyncReadInProgress = false;

      // Only reply 556 becomes an exception; any other reply leaves the socket open, so async
      // counts as running.
      if (228 != status) {
        if (556 == status) {
          throw exceptionFromResponse(ftpClient, status);
        }
      }

      // connected
    } catch (final FtpException e) {
      if (null != asyncSocket) {
        asyncSocket.close();
        asyncSocket = null;
      }
      throw convertFtpExc(e);
    } catch (final IOException e) {
      if (null != asyncSocket) {
        asyncSocket.close();
        asyncSocket = null;
      }
      throw new CommunicationException(Tracker.res.getString("IO_Exception"));
    }
  }

  private boolean asyncRunning() {
    // The socket is the running flag; every failure or stop path closes it and sets it to null.
    return null != asyncSocket;
  }

  public Status[] statusHistory() throws TrackerException {
    final Object[] msgs = getHistory("\\message\\stathst.dat", Status.class);
    final int n = msgs.length;
    final Status[] sList = new Status[n];

    for (int i = 0; i < n; i++) {
      sList[i] = (Status) msgs[i];
    }
    return sList;
  }

  private Change[] changeHistory() throws TrackerException {
    final Object[] msgs = getHistory("\\message\\eventhst.dat", Change.class);
    final int n = msgs.length;
    final Change[] cList = new Change[n];

    for (int i = 0; i < n; i++) {
      cList[i] = (Change) msgs[i];
    }
    return cList;
  }

  public synchronized void stopAsync() throws TrackerException {
    readyForCommand();

    if (!asyncRunning()) {
      return;
    }

    try {
      // Sending asyncmsg without an address ends delivery; the local socket is dropped even when
      // the tracker gives no answer.
      ftpClient.command("asyncmsg", 1 * 1000);
      asyncSocket.close();
      asyncSocket = null;
      asyncPacket = null;
    } catch (final FtpIOException e) {
      asyncSocket.close();
      asyncSocket = null;
      asyncPacket = null;
    } catch (final FtpNoResponseException e) {
      asyncSocket.close();
      asyncSocket = null;
      asyncPacket = null;
    } catch (final FtpException e) {
      throw convertFtpExc(e);
    }
  }

  public AsyncMsg readAsyncMsg() throws TrackerException {
    AsyncMsg msg = null;
    String line = null;

    synchronized (this) {
      if (!asyncRunning()) {
        throw new NoDataAvailableException();
      }
      asyncReadInProgress = true;
    }

    try {
      while (null == line || null == msg) {
        // Returns null when interrupted before a message is read.
        if (asyncReadInterrupted) {
          break;
        }
        try {
          // Each message must fit in 256 bytes; the rest of a longer datagram is lost.
          asyncBuf = new byte[256];
          asyncPacket = new DatagramPacket(asyncBuf, asyncBuf.length);
          receiveDgPacket(asyncSocket, asyncPacket);
          asyncInput = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(asyncPacket.getData())));
          line = asyncInput.readLine();
          msg = convertLineToAsync(line);
        } catch (final InterruptedIOException e) {
          // This thread's read request has timed out, this means its
          // time to check the interruption flag again
          continue;
        } catch (final IOException e) {
          throw new NoDataAvailableException();
        }
      }
    } finally {
      synchronized (this) {
        asyncReadInProgress = false;
        // The reader stays here until asyncReadInterrupted is cleared and this object is notified.
        while (asyncReadInterrupted) {
          try {
            wait();
          } catch (final InterruptedException e) {
            // Ignore
          }
        }
      }
    }

    return msg;
  }

  public Diagnostic[] diagnosticHistory() throws TrackerException {
    final Object[] msgs = getHistory("\\message\\diaghst.dat", Diagnostic.class);
    final int n = msgs.length;
    final Diagnostic[] dList = new Diagnostic[n];

    for (int i = 0; i < n; i++) {
      dList[i] = (Diagnostic) msgs[i];
    }
    return dList;
  }

  /**
   * receiveEnd always runs, so the transfer is closed out even after a failed start or read. An
   * FtpException there is kept only when no error is recorded yet; a reply other than 226 replaces
   * any earlier error.
   */
  private Object[] getHistory(final String histFile, final Class msgType) throws TrackerException {
    ArrayList msgs = null;
    TrackerException tExc = null;
    String line;
    AsyncMsg asm;

    readyForCommand();

    try {
      msgs = new ArrayList();

      int status = ftpClient.receiveStart(histFile);

      if (150 != status) {
        throw exceptionFromResponse(ftpClient, status);
      }

      try {
        // Lines that do not parse are skipped, and only messages whose class is exactly msgType
        // are kept.
        while (null != (line = ftpClient.receiveLine())) {
          try {
            asm = convertLineToAsync(line);
            if (msgType == asm.getClass()) {
              msgs.add(asm);
            }
          } catch (final DataFormatException e) {
            // continue
          }
        }
      } catch (final FtpNoResponseException e) {
        // receiveLine timed out while waiting,
        // assume the rest of lines were read successfully
      }

    } catch (final FtpException e) {
      tExc = convertFtpExc(e);
    } finally {
      try {
        // Read the final 226 response of the transfer
        int status = ftpClient.receiveEnd();

        if (226 != status) {
          tExc = exceptionFromResponse(ftpClient, status);
        }
      } catch (final FtpException e) {
        if (null == tExc) {
          tExc = convertFtpExc(e);
        }
      }
    }

    if (null != tExc) {
      throw tExc;
    } else if (null == msgs || 0 == msgs.size()) {
      throw new NoDataAvailableException();
    } else {
      // convert file to entries
      Object msgsObj = msgs.toArray();

      return (Object[]) msgsObj;
    }
  }

  /**
   * Dispatches on the first character of the first token: 'A' alarm, 'D' diagnostic, 'E' change,
   * 'S' status. An empty line or any other letter becomes DataFormatException.
   */
  private AsyncMsg convertLineToAsync(final String line) throws TrackerException {
    AsyncMsg asm = null;
    final StringTokenizer tok = new StringTokenizer(line);

    try {

      switch (tok.nextToken().charAt(0)) {
      default:
        throw new NoSuchElementException();

      case 65:
        asm = convertToAlarm(line, tok);
        break;

      case 68:
        asm = convertToDiag(line, tok);
        break;

      case 69:
        asm = convertToChange(line, tok);
        break;

      case 83:
        asm = convertToStatus(line, tok);
        break;
      }
    } catch (final NoSuchElementException e) {
      throw new DataFormatException();
    }

    return asm;
  }

  /**
   * Fields follow the letter in order: hex code, two parameters, task, timestamp, hex mask. Code
   * "0B" gives type diagMap[11] = 3 and "Code=11" in params; a code outside the table gives type
   * 0.
   */
  private Diagnostic convertToDiag(final String line, final StringTokenizer tok) {
    final int code = Integer.parseInt(tok.nextToken(), 16);
    int type = 0;

    if (code >= 0 && code < diagMap.length) {
      type = diagMap[code];
    } else {
      type = 0;
    }

    String params = (new StringBuffer()).append("Code=").append(code).append(" ").toString();

    params = (new StringBuffer()).append(params).append("Param1=").append(tok.nextToken()).append(" ").toString();
    params = (new StringBuffer()).append(params).append("Param2=").append(tok.nextToken()).append(" ").toString();
    params = (new StringBuffer()).append(params).append("Task=").append(tok.nextToken()).toString();

    final double timestamp = Double.parseDouble(tok.nextToken());
    final int mask = Integer.parseInt(tok.nextToken(), 16);

    return new Diagnostic(type, timestamp, mask, params);
  }

}
