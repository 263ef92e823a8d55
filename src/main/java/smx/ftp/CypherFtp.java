package smx.ftp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.util.Date;

public class CypherFtp extends Ftp
{
	/**
	 * Error constants extended
	 */
	public static final int COMMAND_NOT_FOUND = 563;
	public static final int SESSION_NOT_FOUND = 564;
	public static final int CANNOT_OPEN_DATA_CONNECTION = 425;

	/**
	 * Constructs a new CypherFtp object whose data channel uses the byte
	 * order given by 'isLittleEndianData' (see Ftp#setDataOrientation).
	 *
	 * @param isLittleEndianData
	 *            If true binary values on the data channel are read and
	 *            written in little-endian (Intel) order, otherwise in
	 *            big-endian order. False by default.
	 */
	public CypherFtp(boolean isLittleEndianData)
	{
		super(isLittleEndianData);
	}

	/**
	 * Constructor using the default, big-endian data byte order.
	 */
	public CypherFtp()
	{
		this(false);
	}

	/**
	 * Constructs a new CypherFtp object that writes debugging information to
	 * 'debugOut'.
	 *
	 * @param debugOut
	 *            PrintWriter to use for output of debugging information
	 */
	public CypherFtp(PrintWriter debugOut)
	{
		this(false);
		// The writer is set after the chained constructor runs, so it replaces any writer set
		// there.
		debugWriter = debugOut;
	}


	//////////////////////////////////////////////////////////////////////
//
//  Access functions for a higher level application
//
//////////////////////////////////////////////////////////////////////

	/**
	 * Retrieves and returns the response of the remote server.
	 *
	 * @param timeout
	 *            Integer indicating time to wait for a response in milliseconds
	 * @return The integer value of the response. Will be -1 if the wait was
	 *         aborted.
	 * @exception FtpNoResponseException
	 *                Thrown if remote server fails to respond before the
	 *                timeout.
	 * @exception FtpIOException
	 *                Thrown if Ftp object is not connected and tries to
	 *                receive a response.
	 * @see Ftp#responseOnly
	 */
	public int responseOnly(int timeout) throws FtpException
	{
		int retval;

		retval = -1;
		try
		{
			// An aborted wait leaves retval at -1, and the cancel handshake below still runs.
			retval = callGetAbortableResponse(timeout);
		}
		catch (FtpAbortedException e)
		{
			// ignore it
		}
		catch (FtpNotConnectedException e)
		{
			// Resetting the state lets a later command run instead of failing as busy.
			commandState = READY_FOR_COMMAND;
			throw new FtpIOException();
		}
		catch (FtpException e)
		{
			commandState = READY_FOR_COMMAND;
			throw e;
		}

		// commandState is 0 when idle, 1 after a command is sent, 2 when a cancel is waiting and 3
		// once the cancel is acknowledged.
		synchronized (this)
		{
			// a cancel request is waiting for this command to finish
			if (WAITING_FOR_OTHER_THREAD_TO_ABORT == commandState)
			{
				synchronized (this)
				{
					// This tells the waiting canceller that the command has finished, then waits
					// for it to signal back before reporting the abort.
					commandState = THREAD_ABORT_COMPLETE;
					notify();
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}
				throw new FtpAbortedException();
			}
			else
			{
				// The command is complete, so new commands may be sent again.
				commandState = READY_FOR_COMMAND;
			}
		}
		return retval;
	}

	/**
	 * Closes the data socket, then reads the server's reply to the transfer.
	 */
	protected int endTransfer(int timeout) throws FtpException
	{
		// attempt to close the data socket
		synchronized (this)
		{
			// The data socket is closed before waiting so the server can finish the transfer and
			// send its reply.
			if (null != dataSocket)
			{
				try
				{
					dataSocket.close();
				}
				catch (IOException e)
				{
					// Ignore it
				}
			}
		}

		try
		{
			// wait for the server's response to the transfer
			return callGetAbortableResponse(timeout);
		}
		finally
		{
			// The data socket is cleaned up even if the reply times out or fails.
			synchronized (this)
			{
				if (null != dataSocket)
				{
					cleanDataSocket();
				}
			}
		}
	}

	public int commandIgnoreDataSocket(String command, int timeout) throws FtpException
	{
		int response = 0;
		commandOnlyIgnoreDataSocket(command);
		response = responseOnly(timeout);

		// Any reply other than 200 is logged, and it is still returned to the caller.
		if (response != COMMAND_OK)
		{
			logLine("Cypher FTP NOOP response: " + response + " " + new Date().toString());
		}
		return response;
	}

	private void commandOnlyIgnoreDataSocket(String command) throws FtpException
	{
		synchronized (this)
		{
			if (null == commandSocket)
			{
				throw new FtpNotConnectedException();
			}
			// Only one command may be in flight at a time.
			if (READY_FOR_COMMAND != commandState)
			{
				logLine("FtpBusyException Cypher FTP commandOnlyIgnoreDataSocket " + new Date().toString());
				throw new FtpBusyException();
			}

			// Stale replies are discarded so the next reply read belongs to this command.
			flushOldResponses();

			// Send the command
			sendCommand(command);

			// Setting the state marks the command as in flight until responseOnly reads its reply.
			commandState = WAITING_FOR_COMMAND_RESPONSE;
		}
	}

	public synchronized void disconnectBeforeReconnect() throws FtpException
	{
		logLine("In of Cypher FTP disconnectBeforeReconnect: " + new Date().toString());

		try
		{
			synchronized (this)
			{
				if (null != dataSocket)
				{
					try
					{
						logLine("datasocket close before Cypher FTP ");
						dataSocket.close();
						logLine("datasocket close after Cypher FTP");
					}
					catch (IOException e)
					{
						// ignore for now
					}

					cleanDataSocket();
				}
			}
		}
		finally
		{
			// The finally block closes the command socket even if data socket cleanup throws.
			if (commandSocket != null)
			{
				try
				{
					logLine("commandSocket close before Cypher FTP");
					commandSocket.close();
					logLine("commandSocket close after Cypher FTP");
				}
				catch (IOException e)
				{
					// ignore for now
				}
				// A null commandSocket makes later commands fail with FtpNotConnectedException.
				commandSocket = null;
				commandInput = null;
				commandOutput = null;
			}
		}
		logLine("Out of disconnectBeforeReconnect Cypher FTP: " + new Date().toString());
	}

	/**
	 * Waits in steps of at most 500 ms for a response from the server and
	 * returns it. A step that ends far earlier or later than expected is
	 * treated as a dropped connection.
	 */
	public int getAbortableResponse(int timeout) throws FtpException
	{

		int localtimeout = 0;
		int steptimeout = 0;
		double measuredtimeInMs = 0;
		long startTimeInMs = 0;

		if (0 != timeout)
		{
			localtimeout = timeout;
		}
		else
		{
			localtimeout = COMMAND_POLL_TIMEOUT;
		}

		long localstepwiseTimeInMs = 100;

		while (true)
		{
			// Prevent the timer from counting forever
			steptimeout = Math.min(localtimeout, COMMAND_POLL_TIMEOUT);
			startTimeInMs = System.currentTimeMillis();

			try
			{
				// attempt to read and return a response
				return getResponse(steptimeout);
			}
			catch (InterruptedIOException e)
			{
				measuredtimeInMs = System.currentTimeMillis() - startTimeInMs;

				// A timed-out step should last about its step timeout. Any step more than 100 ms
				// shorter or longer than that counts as a lost connection.
				if ((measuredtimeInMs < (steptimeout - localstepwiseTimeInMs)) || (measuredtimeInMs > (steptimeout + localstepwiseTimeInMs)))
				{
					// we dropped the connection
					logLine("---------------------Cypher FTP wifi drop : " + measuredtimeInMs + " " + new Date().toString());
					throw new FtpNotConnectedException();
				}

				// This is checked only after a step times out, so an abort request takes effect at
				// the next step boundary.
				if (responseIsInterrupted)
				{
					throw new FtpAbortedException();
				}

				// check if user has specified a limited timeout
				if (timeout > 0)
				{
					// set the timeout
					localtimeout -= steptimeout;
					steptimeout = Math.min(localtimeout, COMMAND_POLL_TIMEOUT);
				}

				if (0 == localtimeout)
				{
					// notify failure
					logLine("getAbortableResponse Cypher FTP throw no response exp: " + new Date().toString());
					throw new FtpNoResponseException();
				}
			}
			catch (IOException e)
			{
				logLine("#####################Cypher FTP getAbortableResponse throw IOException: " + new Date().toString());
				throw new FtpIOException();
			}
		}
	}

	private int callGetAbortableResponse(int timeout) throws FtpException
	{
		int retval = -1;
		logLine("in Cypher FTP getAbortableResponse: " + new Date().toString());
		retval = getAbortableResponse(timeout);
		logLine("out Cypher FTP getAbortableResponse: " + new Date().toString());
		return retval;
	}

	protected int beginTransfer(String command) throws FtpException
	{
		try
		{
			int response = super.beginTransfer(command);
			logLine("Cypher FTP commandOnly response " + response + " " + new Date().toString());
			// A 425 reply is turned into an exception, so callers never get it as a return value.
			if (response == CANNOT_OPEN_DATA_CONNECTION)
			{
				logLine("-------------------------Cypher FTP 425 425 425 425 " + new Date().toString());
				throw new FtpDataSocketException();
			}
			return response;
		}
		catch (FtpException e)
		{
			// Every FtpException, including the 425 one above, closes the data socket before it is
			// rethrown.
			try
			{
				if (dataSocket != null)
				{
					logLine("-------------------------Cypher FTP Closing data socket " + new Date().toString());
					dataSocket.close();
					dataSocket = null;
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			throw e;
		}
	}

}
