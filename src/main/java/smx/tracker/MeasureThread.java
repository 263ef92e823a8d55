package smx.tracker;

import java.io.IOException;
import java.util.ArrayList;

import smx.tracker.event.BkndMeasureDataEvent;
import smx.tracker.event.BkndMeasureDataListener;
import smx.tracker.event.EventListenerList;
import smx.tracker.event.FactoryBkndMeasureDataEvent;
import smx.tracker.event.FactoryBkndMeasureDataListener;
import smx.tracker.event.MeasureDataEvent;
import smx.tracker.event.MeasureDataListener;
import smx.utility.ThreadComm;

/**
 * Allows for the data collection to be in a different thread than the rest of
 * the tracker commands so that you can send coordinate commands while in
 * measurement.
 * 
 * 
 */
class MeasureThread implements Runnable {
	/**
	 * Values stored in measurementType, taken from element 0 of the array given to
	 * startMeasurements; any value other than POINT_MEASUREMENT reads MeasureData.
	 */
	public static final int GENERAL_MEASUREMENT = 0;
	public static final int POINT_MEASUREMENT = 1;

	// reference to interface.
	private TrackerInterface trackerIntf;

	private Thread thread;
	private boolean shutdown;
	private boolean isBknd; // true if backgrounding
	private boolean isFactoryBknd; // true if factory backgrounding
	private boolean eventsFrozen;
	/**
	 * One-element arrays serve as monitor objects plus a flag, so a notify sent before the other
	 * thread waits is not lost: the waiter checks the flag first.
	 */
	private int[] threadExitLock;
	private int[] threadSuspendLock;
	private boolean stopMeasure; // true if needs to be suspended
	private ThreadComm data; // stores data
	private int numRecords; // number of records to take
	private int waitingRecords; // number of records in the queue
	private int measurementType;
	private ThreadComm startStop; // blocks until measure command
	private EventListenerList dataListenerList;
	private ArrayList tempHold;

	/**
	 * Capacity of both the data channel and the overflow list used by localReadData.
	 */
	private final int TEMP_HOLD_SIZE = 50;

	MeasureThread(TrackerInterface m_trackerIntf, boolean m_isBknd,
			boolean m_isFactoryBknd, EventListenerList dataListenerList) {
		// Initializations
		eventsFrozen = false;
		threadExitLock = new int[1];
		threadSuspendLock = new int[1];
		stopMeasure = false;
		startStop = new ThreadComm();
		// Bounded to TEMP_HOLD_SIZE; once full, the measure thread blocks in send until the
		// command thread reads.
		data = new ThreadComm(TEMP_HOLD_SIZE);
		shutdown = false;
		trackerIntf = m_trackerIntf;
		isBknd = m_isBknd;
		isFactoryBknd = m_isFactoryBknd;
		waitingRecords = 0;
		this.dataListenerList = dataListenerList;
		tempHold = new ArrayList(TEMP_HOLD_SIZE);

		threadExitLock[0] = 0;
		thread = new Thread(this, "Measure Thread");
		// Daemon so a measure thread still blocked on the tracker does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void freezeEvents() {
		eventsFrozen = true;
	}

	public synchronized void unfreezeEvents() {
		eventsFrozen = false;
		notify();
	}

	public synchronized void updateListeners(EventListenerList newListenerlist) {
		dataListenerList = newListenerlist;
	}

	/**
	 * Blocks the measure thread, while holding this monitor, until unfreezeEvents clears the flag;
	 * the loop guards against spurious wakeups.
	 */
	private synchronized void fireMeasureData(int records) {
		if (eventsFrozen) {
			do {
				try {
					wait();
				} catch (InterruptedException ie) {
				}
			} while (eventsFrozen);
		}

		MeasureDataEvent de = new MeasureDataEvent(this, records);
		// The list holds class/listener pairs, so even indexes are classes and the next index is
		// the listener.
		Object[] listeners = dataListenerList.getListenerList();
		int listenerslength = listeners.length;
		for (int i = 0; i < listenerslength; i += 2) {
			if (listeners[i] == MeasureDataListener.class) {
				((MeasureDataListener) listeners[i + 1]).dataAvailable(de);
			}
		}
	}

	private synchronized void fireBkndMeasureData(int records) {
		if (eventsFrozen) {
			do {
				try {
					wait();
				} catch (InterruptedException ie) {
				}
			} while (eventsFrozen);
		}

		BkndMeasureDataEvent de = new BkndMeasureDataEvent(this, records);
		Object[] listeners = dataListenerList.getListenerList();
		int listenerslength = listeners.length;
		for (int i = 0; i < listenerslength; i += 2) {
			if (listeners[i] == BkndMeasureDataListener.class) {
				((BkndMeasureDataListener) listeners[i + 1]).dataAvailable(de);
			}
		}
	}

	private synchronized void fireFactoryBkndMeasureData(int records) {
		if (eventsFrozen) {
			do {
				try {
					wait();
				} catch (InterruptedException ie) {
				}
			} while (eventsFrozen);
		}

		FactoryBkndMeasureDataEvent de = new FactoryBkndMeasureDataEvent(this,
				records);
		Object[] listeners = dataListenerList.getListenerList();
		int listenerslength = listeners.length;
		for (int i = 0; i < listenerslength; i += 2) {
			if (listeners[i] == FactoryBkndMeasureDataListener.class) {
				((FactoryBkndMeasureDataListener) listeners[i + 1])
						.dataAvailable(de);
			}
		}
	}

	@Override
	public void run() {
		Object[] temp = null;
		try {

			// Each pass waits for a request, reads numRecords records into one array, queues it
			// and fires one event.
			while (!shutdown) {
				// Suspend if needed
				if (stopMeasure)
					suspendMeasurements();

				// Prepare to store data
				startStop.browse(); // block until needs work

				// Skip if readData and not readMeasurements
				if (numRecords < 0) {
					continue; // thread is awoke to quit anyway
				}

				if (POINT_MEASUREMENT == measurementType) {
					MeasurePointData[] temp2 = null;
					try {
						if (isBknd) {
							if (isFactoryBknd) {
								temp2 = trackerIntf
										.readFactoryBkndMeasurePointData(numRecords);
							} else {
								temp2 = trackerIntf
										.readBkndMeasurePointData(numRecords);
							}

						} else {
							temp2 = trackerIntf
									.readMeasurePointData(numRecords);
						}
					} catch (TrackerException te) {
						// an empty block tells the reader that the read failed
						data.send(new MeasurePointData[0]);
						continue;
					}
					temp = temp2;
				} else {
					MeasureData[] temp2 = null;
					try {
						if (isBknd) {
							if (isFactoryBknd) {
								temp2 = trackerIntf
										.readFactoryBkndMeasureData(numRecords);
							} else {
								temp2 = trackerIntf
										.readBkndMeasureData(numRecords);
							}
						} else {
							temp2 = trackerIntf.readMeasureData(numRecords);
						}
					} catch (TrackerException te) {
						// an empty block tells the reader that the read failed
						data.send(new MeasureData[0]);
						continue;
					}
					temp = temp2;
				}
				// Notify command thread that there is data to be read
				data.send(temp);

				// This needs to be synced because readData()
				// can change its value during its thread sync.
				synchronized (this) {
					// Added after send, so recordsAvailable never counts records that are not yet
					// queued.
					waitingRecords += numRecords;
				}

				try {
					if (isBknd) {
						if (isFactoryBknd) {
							fireFactoryBkndMeasureData(numRecords);
						} else {
							fireBkndMeasureData(numRecords);
						}
					} else {
						fireMeasureData(numRecords);
					}
				} catch (Exception e) {
					PrintException.print(e);// Catches any exceptions thrown by
											// the listener
					// functions
				}
			} // while

		} catch (Exception e) {
			PrintException.print(e);
			return;// this is a special and should cause the thread to die
		} finally {
			// Wakes any command thread blocked in stopMeasurements or waitTillShutDown, so a dying
			// thread never leaves them waiting.
			releaseAllLocks();
		}
	}

	private void releaseAllLocks() {
		// Release any sync lock on the sleeping commandThread
		synchronized (threadSuspendLock) {
			threadSuspendLock[0] = 1;
			threadSuspendLock.notify();
		}
		synchronized (threadExitLock) {
			threadExitLock[0] = 1;
			threadExitLock.notifyAll();
		}
	}

	// Checks whether a measurement request is still pending
	public boolean isBusy() {
		return startStop.isFull();
	}

	private void clearOldData() {
		data.flush();
		tempHold.clear();
		synchronized (this) {
			waitingRecords = 0;
		}
	}

	// from command thread
	public void startMeasurements(Object[] args) {
		// Element 0 is the measurement type and element 1 the record count; both must be Integer
		// or a ClassCastException is thrown.
		measurementType = ((Integer) args[0]).intValue();
		numRecords = ((Integer) args[1]).intValue();
		try {
			startStop.send(args);
		} catch (IOException ioe) {
			PrintException.print(ioe);
		}
	}

	public void stopMeasurements() {
		stopMeasure = true;
		// When the queue is full the measure thread is blocked in send and cannot reach
		// suspendMeasurements, so one record is taken to free it.
		if (data.isFull()) {
			try {
				// have to read the data to let the measure thread
				// get to the point where it can be stopped in stopAll.
				localReadData(1);
			} catch (IOException e) {
				System.err
						.println("Data exception while Command thread tried to remove data to free the Measure Thread");
			}
		}

		// Block until measure thread completes its stop.
		synchronized (threadSuspendLock) {
			try {
				if (threadSuspendLock[0] == 0) {
					threadSuspendLock.wait();
				}
			} catch (InterruptedException ie) {
			}
			// Reset so the next stop waits again instead of seeing the old release.
			threadSuspendLock[0] = 0; // needs to reset itself
		}
	}

	private void suspendMeasurements() {
		try {
			// Removes the request that browse left pending, so the next browse blocks until a new
			// start.
			startStop.receive();
		} catch (IOException ioe) {
			PrintException.print(ioe);
		}
		// Drops queued and held records so a later start does not return stale data.
		clearOldData();
		stopMeasure = false;

		// Release any sync lock on the commandThread
		synchronized (threadSuspendLock) {
			threadSuspendLock[0] = 1;
			threadSuspendLock.notify();
		}
	}

	public int type() {
		return measurementType;
	}

	/**
	 * Returns exactly requestedRecords items, or null when 0 or less. Records beyond the request
	 * are kept in tempHold for the next call. Example: asking 3 from a queued block of 5 returns 3
	 * and holds 2.
	 */
	private Object[] localReadData(int requestedRecords) throws IOException {
		if (requestedRecords <= 0)
			return null;
		int recordsRead = 0;
		Object[] tempData = null;

		// remove old records within the tempHold Array
		recordsRead = Math.min(tempHold.size(), requestedRecords);

		if (recordsRead > 0) {
			if (POINT_MEASUREMENT == measurementType) {
				// Sized to the full request, not recordsRead, because the while loop fills the
				// rest.
				tempData = new MeasurePointData[requestedRecords];
			} else {
				tempData = new MeasureData[requestedRecords];
			}
			// move the held records into the result
			int i;
			for (i = 0; i < recordsRead; ++i) {
				tempData[i] = tempHold.remove(0);
			}
		}

		// if there is more and/or no data stored in temphold
		Object[] tempLocation = null;
		while (recordsRead < requestedRecords) {
			tempLocation = data.receive();
			int toTake = tempLocation.length;
			if (0 == toTake) {
				throw new IOException("Measurement read failed");
			}

			// A whole block matching the request is returned as is, without copying.
			if (toTake == requestedRecords && 0 == recordsRead) {
				// try to avoid a copy if possible by swapping
				tempData = tempLocation;
				break; // exit while
			}

			// if the storage bank has not initialized yet
			// do so after we know the number of records.
			if (null == tempData) {
				if (POINT_MEASUREMENT == measurementType) {
					tempData = new MeasurePointData[requestedRecords];
				} else {
					tempData = new MeasureData[requestedRecords];
				}
			}
			for (int j = 0; j < toTake; ++j) {
				if (recordsRead < requestedRecords) {
					// Temp store the data results
					tempData[recordsRead] = tempLocation[j];
					++recordsRead;
				} else {
					// store the rest of the data for a later readData
					tempHold.add(tempLocation[j]);
				}
			}
		}

		synchronized (this) {
			// Subtracted after the read, so the count stays above zero while a read is in
			// progress.
			waitingRecords -= requestedRecords; // do at the end in case the
												// thread terminates before

			// the read is done
		}
		return tempData;
	}

	// to handle command thread
	public MeasureData[] readData(int requestedRecords) throws IOException {
		return (MeasureData[]) localReadData(requestedRecords);
	}

	public MeasurePointData[] readPointData(int requestedRecords)
			throws IOException {
		return (MeasurePointData[]) localReadData(requestedRecords);
	}

	public void shutdown() {
		// Set before sending the wake-up, so the loop sees it on the next check.
		shutdown = true;
		// Unlock measure thread if waiting
		// and causes a skip in the while loop
		Object[] o = new Object[2];
		// Negative count makes run skip the pass; see the numRecords < 0 check.
		o[0] = new Integer(-5);
		o[1] = new Integer(-10);
		numRecords = -10;

		try {
			startStop.send(o);
		} catch (IOException ioe) {
			PrintException.print(ioe);
		}
		waitTillShutDown();
		startStop.flush();
	}

	private void waitTillShutDown() {
		synchronized (threadExitLock) {
			try {
				if (threadExitLock[0] == 0) {
					// Waits at most 10 seconds, so shutdown returns even when the measure thread
					// is stuck in a tracker read.
					threadExitLock.wait(10 * 1000);
				}
			} catch (InterruptedException ie) {
			}
		}
	}

	public int recordsAvailable() {
		// Read without locking, so the value may lag a concurrent update.
		return waitingRecords;
	}
}
