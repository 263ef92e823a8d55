package smx.tracker;

import java.io.IOException;

import smx.tracker.event.AlarmEvent;
import smx.tracker.event.AlarmListener;
import smx.tracker.event.ChangeEvent;
import smx.tracker.event.ChangeListener;
import smx.tracker.event.DiagnosticEvent;
import smx.tracker.event.DiagnosticListener;
import smx.tracker.event.EventListenerList;
import smx.tracker.event.ProbeButtonEvent;
import smx.tracker.event.ProbeButtonListener;
import smx.tracker.event.StatusEvent;
import smx.tracker.event.StatusListener;
import smx.utility.ThreadComm;

/**
 * This class initiates listening and dispatching of all asynchronous messages coming from
 * the tracker: diagnostics, status messages, alarms, and callbacks.
 * The <code>trackerIntf</code> variable is the interface to the tracker library. The
 * <code>asyncListenerList</code> variable contains all asynchronous listeners as added or
 * removed by the user. The dispatching of messages is done in this separate thread. The
 * thread can be suspended and resumed as required, as well as shut down once it is not needed.
 * <p><b></b>
 */
class AsyncThread implements Runnable {

  	/* Shutdown requested flag. */
	private boolean shutdown = false;

	/* TrackerInterface variable used to access the tracker functions. */
	private TrackerInterface trackerIntf = null;
	
	/* The container with all user-added listeners to asynchronous messages. */
	private EventListenerList asyncListenerList;
	
	/* The thread that performs the communication with the tracker. */
	private Thread thread;

	/* Synchronization variable for the thread exit. */
	private int [] threadExitLock = new int[1];

	/* Request/reply buffer used to synchronize the caller and the thread. */
	private ThreadComm startStop = new ThreadComm();

	/* Synchronization variable for idling the thread. */
	private int [] threadSuspendLock = new int[1];

	/* Suspension requested toggler. */
	private boolean stopAsyncActivity = false;
	
	/* Message dispatching frozen flag. */
	private boolean eventsFrozen = false;
	
	/* Constructor that also starts the thread. */
	AsyncThread(TrackerInterface trackerIntf, EventListenerList asyncListenerList) {
		this.trackerIntf = trackerIntf;
		this.asyncListenerList= asyncListenerList;

		// Zero means the thread has not exited; releaseAllLocks sets it to 1 when run() finishes.
		threadExitLock[0] = 0;
	
		this.thread = new Thread(this, "Async Thread");
	
		// A daemon thread does not keep the JVM alive if shutdown() is never called.
		this.thread.setDaemon(true);
	
		// The thread starts inside the constructor, so run() may begin before the caller gets the
		// reference.
		this.thread.start(); //calls run
	}

	public boolean isBusy() {
		// True while a start or stop request sits in startStop and has not yet been consumed by
		// the thread.
		return(this.startStop.isFull());
	}
	
	/**
	 * Wakes up the idling thread and enables the dispatching of asynchronous messages.
	 */
	public void startAsync() {
		try {
			// A true request lets run() pass its browse() check and begin reading messages; the
			// request stays in the buffer, since browse() does not consume it.
			this.startStop.send(new Boolean[]{new Boolean(true)});
		} catch (IOException e) {
            PrintException.print(e);
        }
	}

	/**
	 * Suspends the idling thread and disables the dispatching of asynchronous messages.
	 */
	public void stopAsync() {

		// This flag must be set before waiting, because run() checks it at the top of the loop and
		// only then calls suspendAsync, which releases this wait.
		this.stopAsyncActivity = true;
		
		synchronized(this.threadSuspendLock) {
			try {
				// If the thread has already signalled (value 1), no wait happens; either way the
				// flag is reset to 0 so the next stopAsync blocks again.
				if (this.threadSuspendLock[0] == 0) {
					this.threadSuspendLock.wait();
				}
				this.threadSuspendLock[0] = 0;
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Suspends the thread. This method is solely for the internal use.
	 */
	private void suspendAsync() {

		try {
			// Consumes the pending request, so the browse() in run() blocks until a new startAsync
			// or shutdown request arrives.
			this.startStop.receive();
		} catch (IOException e) {
            PrintException.print(e);
		}
		
		// Cleared before notifying, so the loop does not suspend a second time for the same stop
		// request.
		this.stopAsyncActivity = false;
		
		synchronized(this.threadSuspendLock) {
			this.threadSuspendLock[0]= 1;
			this.threadSuspendLock.notify();
		}
	}


    /**
     * During dispatching, we may need to freeze dispatching temporarily, until later
     */
	public synchronized void freezeEvents() {
		this.eventsFrozen= true;
	}
	
    /**
     * Allows dispatching threads to resume
     */
	public synchronized void unfreezeEvents()  {
		this.eventsFrozen= false;
		
		// Wakes one thread blocked in a fire method; the others wait on the same monitor, and
		// since each fire method holds the lock, only one dispatch runs at a time.
		notify();
	}

    /**
	 * Updates the listener list after the user has added or removed a listener.
	 * @param asyncListenerList the <code>smx.tracker.event.EventListenerList</code> object containing
	 * all asynchronous message listeners.
	 */
	public synchronized void updateListeners(EventListenerList asyncListenerList) {
		this.asyncListenerList= asyncListenerList;
	}
    
      /**
	 * Passes all diagnostics to the user. The <code>diagnostic</code>
	 * variable contains all information returned from the tracker either
	 * as a reply to the user command or spontaneously.
	 */
	private synchronized void fireDiagnostic(Diagnostic diagnostic) {
        // The loop re-checks the flag after every wakeup, so dispatching resumes only once
        // unfreezeEvents has cleared it.
        if (eventsFrozen) {
            do {
                try {
                	wait();
                } catch (InterruptedException err) {
                    // ignoring
                }
            } while (eventsFrozen);
		}
       
		DiagnosticEvent diagnosticEvent = new DiagnosticEvent(this, diagnostic);

		Object[] listenerList = this.asyncListenerList.getListenerList();

		int asyncVectorSize = listenerList.length;

		// The listener array holds pairs of class and listener, hence the step of 2 with the
		// listener at ii+1.
		for (int ii = 0; ii < asyncVectorSize; ii = ii+ 2) {
	   		if (listenerList[ii] == DiagnosticListener.class) {
         		((DiagnosticListener) listenerList[ii+ 1]).diagnosticReported(diagnosticEvent);
			}
		}
	}


	/**
	 * Passes all status messages to the user. The <code>status</code>
	 * variable contains all information returned from the tracker either
	 * as a reply to the user command or spontaneously.
	 */
	private synchronized void fireStatus(Status status) {
        if (eventsFrozen) {
            do {
                try {
                	wait();
                } catch (InterruptedException err) {
                    // ignoring
                }
            } while (eventsFrozen);
		}
		
		StatusEvent statusEvent = new StatusEvent(this, status);

		Object[] listenerList = this.asyncListenerList.getListenerList();

		int asyncVectorSize = listenerList.length;

		for (int ii = 0; ii < asyncVectorSize; ii = ii+ 2) {
	   		if (listenerList[ii] == StatusListener.class) {
         		((StatusListener) listenerList[ii+ 1]).statusChanged(statusEvent);
			}
		}
	}


	/**
	 * Creates an instance of the AlarmEvent class and passes it to the user as an alarm notification.
	 * The <code>alarm</code> variable contains information about the alarm/callback that
	 * caused its generation.
	 * @param alarm the alarm object containing the information about the alarm/callback that has
	 * been generated.
	 */
	private synchronized void fireAlarm(Alarm alarm) {
        if (eventsFrozen) {
            do {
                try {
                	wait();
                } catch (InterruptedException err) {
                    // ignoring
                }
            } while (eventsFrozen);
		}
        
		AlarmEvent alarmEvent = new AlarmEvent(this, alarm);
       
		Object[] listenerList = this.asyncListenerList.getListenerList();

		int asyncVectorSize = listenerList.length;

		for (int ii = 0; ii < asyncVectorSize; ii = ii+ 2) {
	   		if (listenerList[ii] == AlarmListener.class) {
         		((AlarmListener) listenerList[ii+ 1]).alarmChanged(alarmEvent);
			}
		}
	}


	/**
	 * Creates an instance of the ChangeEvent class and passes it to the user as an change notification.
	 * The <code>change</code> variable contains information about the callback that
	 * caused its generation.
	 * @param change the change object containing the information about the callback that has
	 * been generated.
	 */
	private synchronized void fireChange(Change change) {
        if (eventsFrozen) {
            do {
                try {
                	wait();
                } catch (InterruptedException err) {
                    // ignoring
                }
            } while (eventsFrozen);
		}
        
		ChangeEvent changeEvent = new ChangeEvent(this, change);

		Object[] listenerList = this.asyncListenerList.getListenerList();

		int asyncVectorSize = listenerList.length;

		for (int ii = 0; ii < asyncVectorSize; ii = ii+ 2) {
	   		if (listenerList[ii] == ChangeListener.class) {
         		((ChangeListener) listenerList[ii+ 1]).changeOccurred(changeEvent);
			}
		}
	}

	private synchronized void fireProbeChange(ProbeButtonChange change) {
        if (eventsFrozen) {
            do {
                try {
                	wait();
                } catch (InterruptedException err) {
                    // ignoring
                }
            } while (eventsFrozen);
		}
        
        // Codes 21 to 24 map to button IDs 0 to 3; code 23, for example, gives button 2. Codes
        // outside that range are dropped silently.
        int code = change.getAlarmNumber();
        boolean state = change.getState();
        change.getID();
        double timeStamp = change.getTimeStamp();
        String trkSpecifics = change.getTrackerSpecifics();

        int buttonID = 0;
		if (code >= AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START && code <= AlarmIndex.PROBE_BUTTON_ALARM_INDEX_END) {
			buttonID = code-(AlarmIndex.PROBE_BUTTON_ALARM_INDEX_START);
		
			// button state: 0 when released, 1 when pressed
			ProbeButtonEvent probeButtonEvent = new ProbeButtonEvent(this, buttonID, timeStamp, (false == state?0:1), trkSpecifics);

			Object[] listenerList = this.asyncListenerList.getListenerList();

			int asyncVectorSize = listenerList.length;

			for (int ii = 0; ii < asyncVectorSize; ii = ii+ 2) {
				if (listenerList[ii] == ProbeButtonListener.class) {
					((ProbeButtonListener) listenerList[ii+ 1]).buttonStatusChanged(probeButtonEvent);
				}
			}
		}
	}
	
	/**
	 * This method is running inside a thread. If there is no data, it polls for data.
	 * Primary objective is to listen unsolicited diagnostic, status, alarm and events from tracker.
	 */
	public void run() {
		try {
			while (!this.shutdown){
				
				if (this.stopAsyncActivity) {
					this.suspendAsync();
				}
				
				// A false request, as sent by shutdown, makes the loop skip reading; the shutdown
				// flag then ends it.
				if (!((Boolean)(this.startStop.browse()[0])).booleanValue()) {
					continue;
				}
		
				AsyncMsg message = null;
				
				try {
					message = this.trackerIntf.readAsyncMsg();
				} catch (TrackerException e) {
					// Read failures are skipped and polling goes on; an exception here never ends
					// the thread.
					continue;
				} 
					
				try {
					if (message instanceof Diagnostic) {
						this.fireDiagnostic((Diagnostic)message);
					}
		
					if (message instanceof Status) {
			 			// Status messages with code 0 are not passed to listeners.
			 			if (((Status)message).getCode() != 0) {
		 					this.fireStatus((Status)message);
    					}
					}
		
					if (message instanceof Alarm) {
						this.fireAlarm((Alarm)message);
					}
		
					if (message instanceof Change) {
							this.fireChange((Change)message);
					}
					
					if (message instanceof ProbeButtonChange) {
						this.fireProbeChange((ProbeButtonChange)message);
					}
				} catch (Exception e) {
					;
				}
				
			}
		} catch (Exception e) {//shouldn't happen
			System.err.println("Strange Async exp : "+e.toString());
		} finally {
			// Runs on every exit path, so threads in stopAsync or shutdown are released even after
			// an unexpected exception.
			this.releaseAllLocks(); 
		}
	}
	
	private void releaseAllLocks() {
		synchronized(this.threadSuspendLock) {
			this.threadSuspendLock[0]= 1;
			this.threadSuspendLock.notify();
		}

		synchronized(this.threadExitLock) {
			this.threadExitLock[0]= 1;
			this.threadExitLock.notifyAll();
		}
	}
	
	/**
	 * Initiates shutdown of the thread and waits for the thread to exit.
	 */
	public void shutdown() {
		// The flag is set before the request is sent, so the loop sees it once browse() returns.
		this.shutdown = true;

		Boolean[] request = {new Boolean(false) };
	
		try {
			this.startStop.send(request);
		} catch (IOException e) {
            PrintException.print(e);
		}

		// Waits at most 10 seconds; if the thread is still inside a blocking read, shutdown
		// returns while the thread may still be alive.
		this.waitTillShutDown();
		
		// The buffer is flushed only after the wait, so the false request stays visible to run()
		// until then.
		this.startStop.flush();
	}

	private void waitTillShutDown() {
		synchronized (this.threadExitLock) {
				try {
				if (this.threadExitLock[0] == 0) {
					// wait at most 10 seconds for the thread to exit
					this.threadExitLock.wait(10000);
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
