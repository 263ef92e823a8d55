package smx.ftp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

import smx.utility.LittleEndianInputStream;
import smx.utility.LittleEndianOutputStream;

public class Ftp {

	// -------------------------
	// Static State and Literals
	// -------------------------

	// ---- Public Literals ----

	// ======== Connected To Remote Server
	public static final int OPENING_DATA_CONNECTION = 150;
	public static final int COMMAND_OK = 200;
	public static final int CONNECT_OK = 210;
	public static final int GOODBYE = 221;
	public static final int DATA_PORT_CLOSED = 226;
	public static final int USER_LOGGED_IN = 230;
	public static final int NEED_PASSWORD = 331;
	public static final int DATA_PORT_CLOSED_ABNORMALLY = 426;
	public static final int USER_NOT_LOGGED_IN = 530;
	public static final int COMMAND_FAILED = 556;

	// ======== Broken Connection To Remote Server
	public static final int OUT_OF_SESSIONS = 421;

	// ---- Constants ----

	// ======== command port port to use for ftp on server
	private static final int COMMAND_PORT = 21;

	// ======== commandState states

	// no command started
	protected static final int READY_FOR_COMMAND = 0;

	// a command has been sent
	protected static final int WAITING_FOR_COMMAND_RESPONSE = 1;

	// another thread wants to abort the command/response sequence
	protected static final int WAITING_FOR_OTHER_THREAD_TO_ABORT = 2;

	// the other threads aborting the ftp, so now it's time to abort it
	protected static final int THREAD_ABORT_COMPLETE = 3;

	// -- states on the transitions to READY_FOR_COMMAND --

	// we have transitioned from WAITING_FOR_COMMAND_RESPONSE to READY_FOR_COMMAND
	// by aborting the command sequence
	private static final int WAITING_FOR_ABORT_RESPONSE = 4;

	// we have transitioned from THREAD_ABORT_COMPLETE to READY_FOR_COMMAND
	// with a relatively clean abort
	private static final int ABORT_COMPLETE = 5;

	// we have transitioned from WAITING_FOR_ABORT_RESPONSE or ABORT_COMPLETE
	// to a relatively clean READY_FOR_COMMAND state
	// NO SUCH STATE.  THIS TRANSITION OCCURS VIA ERROR EXCEPTION

	//
	// ftp state variables
	//

	// ======== Socket and IO state
	protected Socket commandSocket;
	protected Socket dataSocket;

	// buffered and insulated readers and writers for the command channel
	protected BufferedReader commandInput;
	protected BufferedWriter commandOutput;

	// buffered and insulated readers and writers for the data channel
	private InputStream dataRawInput;
	private OutputStream dataRawOutput;
	private BufferedReader dataTextReader;
	private PrintWriter dataTextWriter;
	private DataInput dataInput;
	private DataOutput dataOutput;

	// COMMAND_POLL_TIMEOUT constant in command response sequences
	// In theory, it should be set to inf, but having a polling
	// system avoids the need to synchronize/lock around any of
	// the command/abort pairs.  This makes the management a
	// whole lot cleaner.  The COMMAND_POLL_TIMEOUT should be
	// small enough to give reasonable response
	protected static final int COMMAND_POLL_TIMEOUT = 500;

	// commandState is the state of the conversation with the server over the command
	// socket.  The value is one of the states.
	// READY means that the ftp is ready to send more commands
	// WAITING_FOR_COMMAND_RESPONSE  means that a command has been sent, but not all of
	//   the responses have been received from the server and no other thread wants to abort this.
	// WAITING_FOR_OTHER_THREAD_TO_ABORT  means that a command has been sent, but not all of
	//   the responses have been received from the server and some other thread
	//   wants to abort this.
	// THREAD_ABORT_COMPLETE means that the reading thread has stopped and the aborting thread may proceed
	protected int commandState = READY_FOR_COMMAND;

	// responseIsInterrupted is set to true to allow abort of the getResponse call.  This is not perfect,
	// but it's okay.
	protected boolean responseIsInterrupted = false;

	// dataTransferInProgress is a flag that indicates if the data transfer is in flux.  This is used
	// to prevent a sendByte or whatever from being called during an abort, etc.
	private boolean dataTransferInProgress = false;

	// ftp orientation
	private boolean isLittleEndianData = false;

	// last response returned from the command channel
	private String lastCommandResponse = null;

	// debugging output file
	PrintWriter debugWriter = null;

	// ======== State Management

	public Ftp(boolean isLittleEndianData) {
		setDataOrientation(isLittleEndianData);
	}

	public Ftp() {
		this(false);
	}

	// ======== Connection and Login Management

	// private utility to parse a response and return the response number
	private int getResponseNum(String response) throws FtpException {
		// Throws NoSuchElementException on a blank line. Replies are expected to start with a
		// numeric code, as in "226 Transfer complete".
		String firstToken = (new StringTokenizer(response)).nextToken();

		int responseNum;
		try {
			responseNum = (Integer.parseInt(firstToken));
		} catch (NumberFormatException e) {
			throw new FtpProtocolException();
		}
		return responseNum;
	}

	// private utility to read an check the command response
	// must be called with a valid commandSocket;
	// acquire command lock *before* calling this routine.
	// throws IOException if the call times out or buffer underrun
	protected int getResponse(int timeoutVal /* in ms*/) throws IOException, FtpException {
		int responseZ;
		// if any socket exception ever occurs, all we can do is blow the
		// connection away.

		logLine("in setSoTimeout: " + (new Date()).toString());
		commandSocket.setSoTimeout(timeoutVal);
		logLine("in readLine: " + (new Date()).toString());

		lastCommandResponse = commandInput.readLine();
		logLine("ftp resp: " + lastCommandResponse + ": " + (new Date()).toString());
		// A multi-line reply starts "nnn-" and ends at the line starting "nnn ".
		if (lastCommandResponse != null && lastCommandResponse.length() > 3 && '-' == lastCommandResponse.charAt(3)) {
			String lastLinePrefix = lastCommandResponse.substring(0, 3) + " ";
			do {
				lastCommandResponse = commandInput.readLine();
				logLine("ftp resp: " + lastCommandResponse + ": " + (new Date()).toString());
			} while (lastCommandResponse != null && !lastCommandResponse.startsWith(lastLinePrefix));
		}
		// A null line means the server closed the command channel.
		if (lastCommandResponse != null) {
			responseZ = getResponseNum(lastCommandResponse);
		} else {
			throw new FtpDataSocketException();
		}
		return (responseZ);
	}

	// getNonAbortableResponse(timeoutVal) gets a response that is not at all aborable.
	// trash all responses between the abort and the response to the abort
	// many servers evidently dump out the rest of the transfer responses.  some may respond
	// twice due to overlaps in timing.

	private int getNonAbortableResponse(int timeoutVal) throws FtpException {
		int ftpResponse;

		try {
			ftpResponse = getResponse(timeoutVal);
		} catch (IOException e) {
			throw new FtpIOException();
		}

		return (ftpResponse);
	}

	// getAbortableResponse(timeoutVal) gets a response that may be aborted.
	// if timeoutVal = 0, then it waits forever
	// ---- Implementation ----
	// calls getResponse with COMMAND_POLL_TIMEOUT

	private int getAbortableResponse(int timeoutVal) throws FtpException {
		// Stays -1 only if the loop exits without a parsed response, which the break after
		// getResponse prevents.
		int ftpResponse = -1;
		int socketTimeout;
		int timer;

		// use a timer to provide a polling interface to find abort requests
		if (0 != timeoutVal) {
			timer = timeoutVal;
		} else {
			timer = COMMAND_POLL_TIMEOUT;
		}

		while (true) {
			// use COMMAND_POLL_TIMEOUT polling interval as the
			// timeout for the socket IO.  COMMAND_POLL_TIMEOUT must be >> than the
			// server response time, or else it will be ok, but
			// will cause a bunch of unnecessary abort-response sequences
			socketTimeout = Math.min(timer, COMMAND_POLL_TIMEOUT);

			try {
				ftpResponse = getResponse(socketTimeout);
				break;
			} catch (InterruptedIOException e) {
				// responseIsInterrupted is checked only when a read times out, so an abort can
				// take up to one poll interval (500 ms) to be noticed.
				if (responseIsInterrupted) {
					throw new FtpAbortedException();
				}
				if (timeoutVal > 0) {
					// If we're outside of the polling timeout, then we will count
					// down the timer, but if we hit zero, we'll throw out
					// a timeout exception.
					// The if statement avoids all attempted timeout arithmetic
					// on busy loops
					timer -= socketTimeout;
					socketTimeout = Math.min(timer, COMMAND_POLL_TIMEOUT);
				}
				// This relies on the timer landing exactly on zero, which the Math.min clamp
				// guarantees for a positive timeoutVal: 1200 becomes 700, then 200, then 0.
				if (0 == timer) {
					throw new FtpNoResponseException();
				}
			} catch (IOException e) {
				throw new FtpIOException();
			}
		}

		return (ftpResponse);
	}

	// sendCommand(command) is the interface to sending a command to the ftp
	// IOException results in blowing this connection away, etc.
	// issues correctly formatted command to socket.
	// COMMAND SEQUENCE CHECKING.... ETC. SHOULD BE DONE FUNCTIONALLY
	// BEFORE CALLING THIS ROUTINE
	// must be called with a valid commandSocket; call only when protected by a lock.
	protected void sendCommand(String command) throws FtpException {
		// if any IO exception ever occurs, all we can do is just blow the
		// connection away.
		try {
			commandOutput.write(command);
			commandOutput.write("\r\n");
			commandOutput.flush();
		} catch (InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		}
	}

	protected void flushOldResponses() throws FtpException {
		int unneeded;
		lastCommandResponse = null;

		try {
			// available() counts raw socket bytes, not bytes already held inside commandInput's
			// buffer, so text already pulled into the BufferedReader is not cleared here.
			unneeded = commandSocket.getInputStream().available();
			if (unneeded > 0) {
				commandInput.skip(unneeded);
			}
		} catch (IOException e) {
			throw new FtpIOException();
		}
	}

	// setDataOrientation
	// informs class of byte ordering (vis-a-vis Intel order) for data channel
	public synchronized void setDataOrientation(boolean newSetting) {
		isLittleEndianData = newSetting;
	}

	// =========== Informational Methods ==========

	// getLastResponse(), a public routine,
	// provides the last command response issued
	// IT CAN BE DANGEROUSLY OUT OF DATE SOMETIMES
	// (but it can never lie).
	public String getLastResponse() throws FtpException {
		if (null == lastCommandResponse) {
			throw new FtpNoResponseException();
		}
		return (lastCommandResponse);
	}

	// =========== Command Management Methods ==========

	// commandOnly( command) is for sending one command without
	// waiting for its response; keeps the Ftp in a state that only allows
	// 1. calling responseOnly or 2. aborting and returning to the
	// ready state.
	//
	// If the Ftp has a data socket open or is not ready for a command,
	// it throws FtpBusyException.
	//
	// If sucessful, commandState will only allow responseOnly or abort calls.
	public void commandOnly(String command) throws FtpException {
		synchronized (this) {
			if (null == commandSocket) {
				throw new FtpNotConnectedException();
			}

			// a command only heeds an empty data socket and
			// a ready for command sequence
			if (null != dataSocket) {
				throw new FtpBusyException();
			}
			if (READY_FOR_COMMAND != commandState) {
				throw new FtpBusyException();
			}

			// flush out any remaining old responses
			flushOldResponses();

			// send the command
			sendCommand(command);

			commandState = WAITING_FOR_COMMAND_RESPONSE;
		}
	}

	// responseOnly is method for the response/abort state when no data channel is attached
	// waits for the response from the server.  returns the response number

	// -- Preconditions --
	// commandState = WAITING_FOR_COMMAND_RESPONSE

	// -- Postconditions --
	// *) passes back the error code on the command response
	// *) if successful or if the response failed, commandState goes back to READY
	// *) if another thread is going to abort this, then it transitions to the THREAD_ABORT_COMPLETE condition
	public int responseOnly(int timeoutVal) throws FtpException {
		int ftpResponse = -1;

		// in every case, if we can't get a response as announced, then
		// we need to abort the command channel.  In every case, we need to
		// report the error.

		try {
			ftpResponse = getAbortableResponse(timeoutVal);
		} catch (FtpAbortedException e) {
			// the aborting thread takes over the command channel, so we'll just
			// report it at the end
		} catch (FtpException e) {
			// doing an abort even though there's no hope.  this will
			// drain any late responses that may be on the socket
			try {
				// Sent without the lock and without checking the state, as a best effort to make
				// the server flush pending replies. Any failure is swallowed below so that the
				// original exception is the one reported.
				sendCommand("abor");
				// This loop drains replies until 226. If no 226 ever arrives, the read times out
				// after 10 s and the swallowed exception ends the loop.
				while (DATA_PORT_CLOSED != getNonAbortableResponse(10000)) {
				}
			} catch (Exception leaveItCrudded) {
				// hey, we did our best... we'll leave it crudded
			}

			// The state is reset even when the drain failed, so the next command may read stale
			// replies; flushOldResponses in commandOnly discards whatever is already buffered.
			commandState = READY_FOR_COMMAND;
			// throw the important exception: the one explaining
			// why the command execution stopped.
			throw (e);
		}
		// got a response or were aborted.  now, we see whether
		// another thread is aborting
		synchronized (this) {
			// The lock is taken only after the read, so cmdAbort may have moved the state to
			// WAITING_FOR_OTHER_THREAD_TO_ABORT while this thread was blocked reading.
			switch (commandState) {
				case WAITING_FOR_OTHER_THREAD_TO_ABORT :
					// hang around for the other thread to complete the abort sequence
					synchronized (this) {
						// This hands the command channel over to cmdAbort, which is blocked until
						// it sees THREAD_ABORT_COMPLETE. The wait below releases the monitor so
						// cmdAbort can proceed, and cmdAbort's notify in its finally wakes this
						// thread.
						commandState = THREAD_ABORT_COMPLETE;
						notify();
						// hang around until the other thread has transitioned through
						// the ABORT_COMPLETE state
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
					// because of the thread wait, the abort is complete even though we
					// may not have transitioned through it.
					throw new FtpAbortedException();

				default :
					commandState = READY_FOR_COMMAND;
					break;
			}
		}
		return (ftpResponse);
	}

	// command(command) combines commandOnly and responseOnly to allow execution
	// of just one command without a (useful) data channel.  this is mainly for using
	// things like dele

	// This is the main interface for connect, logout, dir, dele, etc.
	public int command(String command, int timeoutVal) throws FtpException {

		// never write the password to the debug log
		String loggedCommand = (null != command && command.startsWith("pass ")) ? "pass ****" : command;
		logLine("Ftp sending command: " + loggedCommand + " " + (new Date()).toString());
		commandOnly(command);
		logLine("Ftp in wait response ");
		int waitResponse = responseOnly(timeoutVal);
		logLine("Ftp out wait response " + waitResponse);
		return (waitResponse);
	}

	// =========== Connection and Login Methods =========

	// connect creates a command channel with the ftp at a particular address,
	// stores the greeting from getResponse in lastCommandResponse and logs in
	public synchronized int connect(String hostName, String hostUserZ, String hostPasswordZ) throws FtpException {
		int ftpResponse;

		// must not be connected.
		if (null != commandSocket) {
			throw new FtpAlreadyConnectedException();
		}

		// must be able to create a valid command socket.
		// the bad configuration consists of the following options:
		// we have an invalid socket (ftp isn't running or the ftp isn't working)
		// we have a protocol error (ftp is running and isn't what we programmed for)
		//
		// all of these errors cause the IOException that connected the FTP to
		// be wrapped into an FtpIOException.  the caller will obviously know from
		// context if it was an invalid parameter or protocol error
		try {
			// create a fresh connection to the Ftp with every pair of readers
			// and writers that may go with it
			commandSocket = new Socket(hostName, COMMAND_PORT);

			InputStream rawInput = commandSocket.getInputStream();
			OutputStream rawOutput = commandSocket.getOutputStream();
			commandInput = new BufferedReader(new InputStreamReader(rawInput));
			commandOutput = new BufferedWriter(new OutputStreamWriter(rawOutput));

			// The greeting is read before commandState is set, because command() would otherwise
			// send "user" ahead of the server's banner.
			ftpResponse = getResponse(10000);

			// check the too many connections cause and the kabnormal connect
			// don't know how to verify a valid connection to the ftp server command channel
			if (this.CONNECT_OK != ftpResponse) {
				commandSocket.close();
				commandSocket = null;
				commandInput = null;
				commandOutput = null;
				throw new FtpIOException(ftpResponse);
			}
			//now we're ready for commands
			commandState = READY_FOR_COMMAND;
		} catch (IOException e) {
			commandSocket = null;
			commandInput = null;
			commandOutput = null;

			throw new FtpIOException();
		}

		// send the user instantly after connect
		ftpResponse = command("user " + hostUserZ, 10000);
		// send the password if needed
		if (NEED_PASSWORD == ftpResponse) {
			ftpResponse = command("pass " + hostPasswordZ, 10000);
		}

		return (ftpResponse);
	}

	// Port tells the Ftp the local IP address and the dataPort
	// where it should open the data connection.  Port performs no accept.
	protected void port(int dataPort) throws FtpException {

		// convert the signed address bytes to unsigned octets
		byte[] inetBytes;
		int[] octets = new int[4];

		inetBytes = commandSocket.getLocalAddress().getAddress();
		// Only the first four bytes are used, so this assumes an IPv4 local address. Java bytes
		// are signed, so 256 is added to negatives: byte -64 becomes 192.
		for (int byteCount = 0; byteCount < 4; byteCount++) {

			octets[byteCount] = inetBytes[byteCount];
			octets[byteCount] += (octets[byteCount] < 0) ? 256 : 0;
		}

		logLine("FTP port num " + dataPort);

		logLine(
			"FTP Create port "
				+ "port "
				+ octets[0]
				+ ","
				+ octets[1]
				+ ","
				+ octets[2]
				+ ","
				+ octets[3]
				+ ","
				+ dataPort
				/ 256
				+ ","
				+ dataPort
				% 256
				+ " "
				+ (new Date()).toString());

		// The PORT argument is h1,h2,h3,h4,p1,p2 with the port split into high and low bytes. For
		// example, 5001 is sent as 19,137 (19*256+137).
		int retForPort =
			command(
				"port "
					+ octets[0]
					+ ","
					+ octets[1]
					+ ","
					+ octets[2]
					+ ","
					+ octets[3]
					+ ","
					+ dataPort
					/ 256
					+ ","
					+ dataPort
					% 256,
				10000);

		logLine("FTP Create port resp: " + retForPort + " " + (new Date()).toString());

	}

	// =========== Data Transfer Supervisory Management ==========

	// beginTransfer is called to complete a data transfer start
	// that is severed into two transactions by going out of the FTP to do
	// IO mediation.  Called with the command channel locked
	// -- Postconditions
	// *) The ftp is ready to start using the io services with the command channel locked
	// *) The response to the data channel port and command may have suceeded, failed or whatever
	// *) dataSocket is a valid socket when the response is OPENING_DATA_CONNECTION, else null
	protected int beginTransfer(String command) throws FtpException {
		int ftpResponse;
		ServerSocket dataServer = null;

		// a data connection is not busy, and there's nobody else talking to the command port
		if (null == dataSocket && READY_FOR_COMMAND == commandState) {
			try {

				// create a data serverSocket for the server to connect to
				dataServer = new ServerSocket(0, 1);
				// PORT must be announced before the transfer command so the server knows where to
				// connect when the command starts.
				port(dataServer.getLocalPort());
				logLine("FTP in commandOnly " + command + " " + (new Date()).toString());
				commandOnly(command);
				logLine("FTP out commandOnly " + command + " " + (new Date()).toString());

				// the command reply is read first; a refused command never opens a data
				// connection. if the response aborts then exceptions fall out
				ftpResponse = responseOnly(10000);
				if (OPENING_DATA_CONNECTION == ftpResponse) {
					// accept gives up after 10 s if the server never connects.
					dataServer.setSoTimeout(10000);
					dataSocket = dataServer.accept();
					dataSocket.setReceiveBufferSize(65536);
				}
				logLine("FTP commandOnly response " + ftpResponse + " " + (new Date()).toString());
			} catch (IOException e) {
				throw new FtpDataSocketException();
			} finally {
				// we don't care anymore about the serverSocket state.  The
				// dataSocket is all we need.  either it's good, or it's not
				try {
					if (null != dataServer) {
						// The listener is needed only for the single accept, and it is closed on
						// every path.
						dataServer.close();
					}
				} catch (IOException e) {
				}
			}
			return (ftpResponse);
		} else {
			logLine("FtpBusyException beginTransfer " + (new Date()).toString());
			throw new FtpBusyException();
		} // already connected
	}

	protected void cleanDataSocket() {
		dataSocket = null;
		dataTextReader = null;
		dataTextWriter = null;
		dataInput = null;
		dataOutput = null;
		dataRawInput = null;
		dataRawOutput = null;
	}

	private int endTransfer() throws FtpException {
		return endTransfer(10000);
	}

	// endTransfer is used to terminate a transfer when the client has no further commands
	// to send to the server.  When this routine is called, the dataSocket is closed
	// and the server response is waited for.
	// ---- Implementation ----
	// calls getResponse with COMMAND_POLL_TIMEOUT

	// -- Preconditions --
	// *) dataSocket is a valid socket.
	// *) The server is in a state that it can return the EOD for putting a stream

	// -- Postconditions --
	// *) The dataSocket is null
	// *) The ftp is ready to commit an abort or another command set to the command channel
	protected int endTransfer(int timeoutVal) throws FtpException {

		// kill the dataSocket.  this is good all around.
		synchronized (this) {
			if (null != dataSocket) {
				try {
					// Closing the data socket signals end of data to the server on a store, which
					// then sends its completion reply.
					dataSocket.close();
				} catch (IOException e) {
					/* who cares what happened. blow off */
				}
			}
		}

		try {
			// This call is made outside the lock so another thread can call abort() while it
			// waits.
			return getAbortableResponse(timeoutVal);
		} finally {
			synchronized (this) {
				if (null != dataSocket) {
					cleanDataSocket();
				}
			}
		}
	}

	// abortTransfer sends an abort to the server, waits for the abort
	// acknowledgement and shuts down the data transfer.
	//
	// -- Preconditions --
	// *) The dataSocket is a valid socket

	// -- Postconditions --
	// *) The dataSocket is null
	// *) The command and data transfers have been nuked to the ground on the server (abor 226)
	// *) The ftp is in a state that it can commit a command to the command channel
	private int abortTransfer() throws FtpException {
		int abortResponse;

		synchronized (this) {
			// Set before "abor" so that a thread polling in getAbortableResponse gives up instead
			// of consuming the abort replies.
			responseIsInterrupted = true;
		}

		try {
			// send abort and wait for reply
			sendCommand("abor");
			// clean up the reponses
			do {
				abortResponse = getNonAbortableResponse(10000);
			} while (DATA_PORT_CLOSED != abortResponse);
		} finally {
			synchronized (this) {
				responseIsInterrupted = false;
				// kill the dataSocket.  this is good all around.
				if (null != dataSocket) {
					try {
						dataSocket.close();
					} catch (IOException e) { /* who cares what happened. kill it dirty */
					}
					cleanDataSocket();
				}
			}
		}
		return (abortResponse);
	}

	private void transferPrologue() throws FtpException {
		// This is a single-entry guard. A second data call made while one is in progress fails at
		// once instead of blocking. Callers hold the monitor.
		if (dataTransferInProgress) {
			throw new FtpBusyException();
		} else {
			dataTransferInProgress = true;
		}
	}

	private void transferEpilogue() {
		dataTransferInProgress = false;
	}

	// ============ File Transfer Initiators and Terminators ==========

	// sendStart(fileName) starts storing the file fileName on the ftp.  if a transfer
	// is already in progress, then it throws an exception
	public synchronized int sendStart(String fileName) throws FtpException {
		int ftpResponse;

		// 
		// do the response/abort sequences for the filename and wait for the command connect
		// to get put into the correct state
		//

		logLine("FTP in sendStart beginTransfer: " + (new Date()).toString());
		ftpResponse = beginTransfer("stor " + fileName);
		logLine("FTP out sendStart beginTransfer: " + ftpResponse + " " + (new Date()).toString());

		try {
			if (OPENING_DATA_CONNECTION == ftpResponse) {
				dataRawOutput = dataSocket.getOutputStream();

				// The autoflush PrintWriter pushes each println to the socket. Binary values go
				// through dataOutput, whose byte order depends on isLittleEndianData.
				dataTextWriter = new PrintWriter(new OutputStreamWriter(dataRawOutput), true);
				if (isLittleEndianData) {
					dataOutput = new LittleEndianOutputStream(dataRawOutput);
				} else {
					dataOutput = new DataOutputStream(dataRawOutput);
				}
			} else {
				// must have aborted the transfer
			}
		} catch (IOException e) {
			logLine("FTP in sendStart IOException: " + (new Date()).toString());
			throw new FtpDataSocketException();
		}
		return ftpResponse;
	}

	public void sendLine(String line) throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		PrintWriter localWriter;
		// The stream is captured under the lock and written outside it, so abortTransfer can close
		// the socket and unblock the writer.
		synchronized (this) {
			if (null == dataTextWriter) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localWriter = dataTextWriter;
		}
		try {
			localWriter.println(line);
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		}
	}

	public void sendBuffer(byte[] buff) throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		OutputStream localOut;
		synchronized (this) {
			if (null == dataRawOutput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localOut = dataRawOutput;
		}
		// now we can do I/O with the data channel
		try {
			localOut.write(buff);
		} catch (InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // sendBuffer

	public void sendByte(byte byteZ) throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		DataOutput localDataOutput;
		synchronized (this) {
			if (null == dataOutput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localDataOutput = dataOutput;
		}
		// now we can do I/O with the data channel
		try {
			localDataOutput.write(byteZ);
		} catch (InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // sendByte

	public void sendUnsignedShort(int shortZ) throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		DataOutput localDataOutput;
		synchronized (this) {
			if (null == dataOutput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localDataOutput = dataOutput;
		}
		// now we can do I/O with the data channel
		try {
			//write out as a t2 short
			localDataOutput.writeShort((short) shortZ);
		} catch (InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // sendUnsignedShort

	public void sendUnsignedInt(long longZ) throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		DataOutput localDataOutput;
		synchronized (this) {
			if (null == dataOutput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localDataOutput = dataOutput;
		}
		// now we can do I/O with the data channel
		try {
			// (unsigned case) and write the low bytes to unsigned T2 array
			localDataOutput.writeInt((int) longZ);
		} catch (InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // sendUnsignedInt

	public void sendDouble(double doubleZ) throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		DataOutput localDataOutput;
		synchronized (this) {
			if (null == dataOutput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localDataOutput = dataOutput;
		}
		// now we can do I/O with the data channel
		try {
			localDataOutput.writeDouble(doubleZ);
		} catch (InterruptedIOException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // sendDouble

	public int sendEnd() throws FtpException {
		// The 30-minute default (1800000 ms) allows for a server that is slow to confirm a large
		// store.
		return sendEnd(1800000);
	} // sendEnd()

	public int sendEnd(int timeoutVal) throws FtpException {
		synchronized (this) {
			// make sure it's getting ended from a valid send.
			if (null == dataRawOutput) {
				throw new FtpDataSocketException();
			}
		}

		return endTransfer(timeoutVal);

	} // sendEnd(int)

	// sendAbort aborts the file currently being sent
	// and waits for the server's acknowledgement of the abort.
	public int sendAbort() throws FtpException {
		synchronized (this) {
			// make sure it's getting ended from a valid send.
			if (null == dataRawOutput) {
				throw new FtpDataSocketException();
			}
		}
		return abortTransfer();
	} // sendAbort

	public synchronized int receiveStart(String fileName) throws FtpException {

		int ftpResponse;

		logLine("FTP in receiveStart beginTransfer: " + (new Date()).toString());
		ftpResponse = beginTransfer("retr " + fileName);
		logLine("FTP out receiveStart beginTransfer: " + ftpResponse + " " + (new Date()).toString());
		try {
			if (OPENING_DATA_CONNECTION == ftpResponse) {
				// don't let the raw input stream mess with the amount of
				// time it can take.  Sometimes server can take several
				// seconds to respond to an open data connection.
				// Some files can take longer than 10 seconds to receive
				dataSocket.setSoTimeout(0);
				dataRawInput = dataSocket.getInputStream();
				dataTextReader = new BufferedReader(new InputStreamReader(dataRawInput));
				if (isLittleEndianData) {
					dataInput = new LittleEndianInputStream(dataRawInput);
				} else {
					dataInput = new DataInputStream(dataRawInput);
				}
			} else {
				// refused: beginTransfer opened no data connection, so the next transfer can start
			}
		} catch (IOException e) {
			logLine("FTP in receiveStart IOException: " + (new Date()).toString());
			throw new FtpDataSocketException();
		}
		return ftpResponse;
	}

	public synchronized int receiveBytesAvailable() throws FtpException {
		try {
			// A NullPointerException here means no receive is active, and it is turned into
			// FtpDataSocketException.
			return dataRawInput.available();
		} catch (IOException e) {
			throw new FtpIOException();
		} catch (NullPointerException e) {
			throw new FtpDataSocketException();
		}
	}

	public String receiveLine() throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		BufferedReader localReader;
		synchronized (this) {
			if (null == dataTextReader) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localReader = dataTextReader;
		}
		// now we can do I/O with the data channel
		try {
			// Returns null at end of data, not an exception.
			return localReader.readLine();
		} catch (EOFException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // receiveLine

	//returns the number of bytes read. passed buff is filled with all received data.
	public int receiveBuffer(byte[] buff) throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		InputStream localIn;
		synchronized (this) {
			if (null == dataRawInput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localIn = dataRawInput;
		}
		try {
			// return the count of bytes taken
			return localIn.read(buff);
		} catch (EOFException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IO exception
	} // receiveBuffer


	public byte receiveByte() throws FtpException {
		// get the byte for the file and return it.
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		DataInput localInput;
		synchronized (this) {
			if (null == dataInput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localInput = dataInput;
		}
		// now we can do I/O with the data channel
		try {
			return localInput.readByte();
		} catch (EOFException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // receiveByte

	public int receiveUnsignedShort() throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		DataInput localInput;
		synchronized (this) {
			if (null == dataInput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localInput = dataInput;
		}
		// now we can do I/O with the data channel
		try {
			return localInput.readUnsignedShort();
		} catch (EOFException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // receiveUnsignedShort

	public long receiveUnsignedInt() throws FtpException {

		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		DataInput localInput;
		synchronized (this) {
			if (null == dataInput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localInput = dataInput;
		}
		// now we can do I/O with the data channel
		try {
			// Masking with 0xffffffffL keeps the 32 bits unsigned: -1 reads back as 4294967295.
			return (((long) localInput.readInt()) & 0xffffffffL);
		} catch (EOFException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // receiveUnsignedInt

	public double receiveDouble() throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		DataInput localInput;
		synchronized (this) {
			if (null == dataInput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localInput = dataInput;
		}
		// now we can do I/O with the data channel
		try {
			return localInput.readDouble();
		} catch (EOFException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // receiveDouble

	public void receiveSkip(int n) throws FtpException {
		// ---- Protected ----
		// acquire the data channel lock and make sure it's not busy
		InputStream localInput;
		synchronized (this) {
			if (null == dataRawInput) {
				throw new FtpDataSocketException();
			}
			transferPrologue();
			localInput = dataRawInput;
		}
		// now we can do I/O with the data channel
		try {
			// skip may skip fewer than n bytes, and the count skipped is not reported.
			localInput.skip(n);
		} catch (EOFException e) {
			throw new FtpNoResponseException();
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				transferEpilogue();
			}
		} // IOException
	} // receiveSkip


	// receiveEnd() terminates the current receive and returns the server response.
	public int receiveEnd() throws FtpException {

		synchronized (this) {
			// make sure it's getting ended from a valid receive.
			if (null == dataRawInput) {
				throw new FtpDataSocketException();
			}
			// pass through this shim to the general termination
		}
		return endTransfer();

	} // receiveEnd

	// receiveAbort aborts the file currently being received
	// and waits for the server's acknowledgement of the abort.
	public int receiveAbort() throws FtpException {
		synchronized (this) {
			// make sure it's getting ended from a valid receive.
			if (null == dataRawInput) {
				throw new FtpDataSocketException();
			}
		}
		return abortTransfer();
	} // receiveAbort

	// ============== Clean up and Termination Methods ================

	private int cmdAbort() throws FtpException {
		//
		// if no command is in progress there is nothing to abort.  if another
		// thread is waiting for a command response, ask it to stop and wait
		// until it hands over the command channel.
		//
		synchronized (this) {
			// cmdAbort only asks another thread to stop; it never reads a response itself while
			// that thread owns the channel.
			switch (commandState) {
				case READY_FOR_COMMAND :
					// good to go!
					commandState = ABORT_COMPLETE;
					return (DATA_PORT_CLOSED);
				case WAITING_FOR_COMMAND_RESPONSE :
					// another thread is reading the response; interrupt it
					responseIsInterrupted = true;
					commandState = WAITING_FOR_OTHER_THREAD_TO_ABORT;
					break;
				// Any other state means an abort is already under way, so a second aborter is
				// refused.
				default :
					// abort out.
					throw new FtpBusyException();
			}
		}

		try { // transitions to ABORT_COMPLETE or READY if it hits the catch

			synchronized (this) {
				// wait for the reading thread to stop
				while (THREAD_ABORT_COMPLETE != commandState) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// back to work we are.  clean up the command channel.
			responseIsInterrupted = false;

			int ftpResponse;
			sendCommand("abor");
			commandSocket.setSoTimeout(10000);
			// mop the floor clean
			while (DATA_PORT_CLOSED != (ftpResponse = getNonAbortableResponse(10000))) {
			}
			return (ftpResponse);
		} catch (IOException e) {
			throw new FtpIOException();
		} finally {
			synchronized (this) {
				// This is reached on success and on failure alike, so the thread parked in
				// responseOnly is always released. The state is left at ABORT_COMPLETE rather than
				// READY_FOR_COMMAND.
				commandState = ABORT_COMPLETE;
				notify(); // release the thread waiting in responseOnly
			}
		} // ABORT_COMPLETE ?? READY_FOR_COMMAND
	} // cmdAbort

	// forces FTP IO and command processes by the commandState
	// cleans this FTP into a relatively ready state.
	public int abort() throws FtpException {
		try {
			return cmdAbort();
		} finally {
			// abort() completes the move back to READY_FOR_COMMAND. Without this, the
			// ABORT_COMPLETE left by cmdAbort would make every later commandOnly throw
			// FtpBusyException.
			commandState = READY_FOR_COMMAND;
		}
	} // abort

	// terminates FTP session and tears it down
	public synchronized void disconnect() throws FtpException {
		// can't quit twice
		if (null == commandSocket) {
			throw new FtpNotConnectedException();
		}

		try {
			// cmdAbort runs while disconnect holds the monitor. In the waiting case the reader
			// thread needs that same monitor to hand over.
			cmdAbort();
			synchronized (this) {
				// kill the dataSocket.  this is good all around
				if (null != dataSocket) {
					try {
						dataSocket.close();
					} catch (IOException e) {
					}
					cleanDataSocket();
				}
			}
			// tell the server we're leaving
			sendCommand("quit");

			// Hmm... it's not good if this thing doesn't come back...

			while (GOODBYE != getNonAbortableResponse(4000)) {
			}

		} finally {
			try {
				// The command channel is always torn down, even if the abort or quit failed, so
				// connect can be called again afterward.
				commandSocket.close();
			} catch (IOException e) {
			}
			commandSocket = null;
			commandInput = null;
			commandOutput = null;
		}

	}

	//Info and Stats

	public synchronized java.net.InetAddress getIPAddress() throws FtpException {

		if (null == commandSocket) {
			throw new FtpNotConnectedException();
		} else {
			return commandSocket.getLocalAddress();

		}
	}

	public synchronized java.net.InetAddress getRemoteIPAddress() throws FtpException {

		if (null == commandSocket) {
			throw new FtpNotConnectedException();
		} else {
			return commandSocket.getInetAddress();

		}
	}

	protected void logLine(String message) {
		if (null != debugWriter) {
			debugWriter.println(message);
		}
	}
} // class ftp
