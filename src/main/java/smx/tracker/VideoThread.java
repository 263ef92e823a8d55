/*
 * Runs a daemon loop that repeatedly reads either video frames or measured target data from the
 * tracker interface, queues each batch in a ThreadComm sized for 50 entries and raises a
 * VideoDataEvent for each batch. Consumers then take records one at a time through readVideoData
 * or readTargetLocationData, which share localReadData. startVideo posts its arguments on the
 * startStop channel, which the loop browses before each read. stopVideo and shutdown coordinate
 * with the loop through one-element int arrays used as a flag plus a monitor. waitingRecords is
 * shared by both threads and guarded by this object's monitor.
 */
package smx.tracker;

import java.io.IOException;
import java.util.ArrayList;

import smx.tracker.event.EventListenerList;
import smx.tracker.event.VideoDataEvent;
import smx.tracker.event.VideoDataListener;
import smx.utility.ThreadComm;

class VideoThread implements Runnable {
    public static final int VIDEO_DATA = 0, TARGET_LOCATION_DATA = 1;
    private ThreadComm data;
    private Thread thread;
    private boolean shutdown;
    private TrackerInterface trackerIntf = null;
    private int numRecords, waitingRecords;
    /**
     * Holds records from a received batch beyond what one read needed; localReadData hands these
     * out first on the next read.
     */
    private ArrayList tempHold;
    private boolean isBknd, isFactoryBknd;
    private int videoDataType;
    private EventListenerList dataListenerList;
    private boolean eventsFrozen = false;
    /**
     * Element 0 becomes 1 once run has ended, so a shutdown call arriving after that does not
     * wait.
     */
    private int[] threadExitLock = new int[1];
    private ThreadComm startStop = new ThreadComm();
    
    private final int TEMP_HOLD_SIZE = 50;
    
    /**
     * Element 0 is set to 1 when the loop has suspended; the flag means a notify that happens
     * before stopVideo starts waiting is not lost.
     */
    private int[] threadSuspendLock = new int[1];
    
    private boolean stopVideo = false;

    VideoThread(TrackerInterface trkIntf, EventListenerList p_dataListenerList) {
        data = new ThreadComm(TEMP_HOLD_SIZE);
        shutdown = false;
        trackerIntf = trkIntf;
        waitingRecords = 0;
        this.dataListenerList = p_dataListenerList;
        tempHold = new ArrayList(TEMP_HOLD_SIZE);
        threadExitLock[0] = 0;

        thread = new Thread(this, "Video Thread");
        thread.setDaemon(true);
        thread.start();
    }
    
    public synchronized void freezeEvents(){
        eventsFrozen = true;
    }
    
    public synchronized void unfreezeEvents(){
        eventsFrozen = false;
        notify();
    }
    
    public synchronized void updateListeners(EventListenerList l){
        dataListenerList = l;
    }

    /**
     * While events are frozen, the producer thread blocks here; the loop rechecks the flag after
     * each wake so interrupts and spurious wakeups keep it waiting. The listener array holds
     * class/listener pairs, hence the step of 2.
     */
    private synchronized void fireVideoData(int count) {
        if (eventsFrozen){
            while (true){
                try{
                    wait();
                    if (!eventsFrozen) break;
                }catch(InterruptedException ie){
                    
                }
            }
        }
        VideoDataEvent evt = new VideoDataEvent(this);
        Object[] listeners = dataListenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == VideoDataListener.class) {

                ((VideoDataListener) listeners[i + 1]).dataAvailable(evt);
            }
        }
    }

    @Override
    public void run() {

        Object[] varr = null;

        try {

            while (!shutdown) {
                
                // suspendMeasurements takes the pending start arguments off startStop and discards
                // queued data before acknowledging the stop.
                if (stopVideo){
                    suspendMeasurements();
                }

                startStop.browse();

                // A negative record count skips the read and returns to the shutdown check.
                if (numRecords < 0) {
                    continue;
                }

                try {
                    if(TARGET_LOCATION_DATA == this.videoDataType){
                        varr = trackerIntf.readMeasurePointData(numRecords);
	                } else {
	                    varr = trackerIntf.readVideoData();
	                }
                } catch (TrackerException te) {
                    // A failed tracker read drops this pass, and the loop tries again.
                    continue;
                }
                
                data.send(varr);
                
                synchronized (this) {
                    // The count is raised before listeners are told, so recordsAvailable already
                    // includes this batch inside dataAvailable.
                    waitingRecords += numRecords;
                }

                try {
                    fireVideoData(numRecords);
                } catch (Exception e) {
                    PrintException.print(e);
                }
            }

        } catch (Exception e) {

            PrintException.print(e);

        } finally {
            // Runs on normal exit and on exceptions, so threads waiting in stopVideo or shutdown
            // are released either way.
            releaseAllLocks();
        }

        return;
    }
    
    private void releaseAllLocks(){
 
	        synchronized(threadSuspendLock){
		        threadSuspendLock[0] = 1;
		        
		        threadSuspendLock.notify();
	        }
        
        synchronized(threadExitLock){
	        threadExitLock[0] = 1;
	        
	        threadExitLock.notifyAll();
        }
    }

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

    public void startVideo(Object[] args) {
        
        // args[0] must be an Integer holding VIDEO_DATA or TARGET_LOCATION_DATA, and args[1] an
        // Integer record count; both are cast without checks.
        videoDataType = ((Integer)args[0]).intValue();
        numRecords = ((Integer) args[1]).intValue();
        try {
            startStop.send(args);
        } catch (IOException e) {
            PrintException.print(e);
        } 
    }
    
    public void stopVideo(){
        stopVideo = true;
        
        //If the data thread is full, then remove the data
        //and clear the thing.
        //While this is happening, the measure thread will
        //suspend.
        if (data.isFull()){
        	try{
        	    localReadData();
        	}catch (IOException ioe){
        	    System.err.println("Data exception while Command thread tried to remove data to free the Measure Thread");
        	}
        }
        
        //Now wait for the output of the suspension.
        synchronized(threadSuspendLock){
	        try{
		        // Waits only if the loop has not yet acknowledged; if suspendMeasurements already
		        // ran, the flag is 1 and there is no wait.
		        if (threadSuspendLock[0] == 0){
		            threadSuspendLock.wait();
		        }
	        }catch (InterruptedException ie){}
	        
	        // Resetting the flag makes the next stopVideo wait for a fresh acknowledgement.
	        threadSuspendLock[0] = 0;
        }
    }
    
    private void suspendMeasurements(){
        try{
            startStop.receive();
        }catch(IOException ioe){PrintException.print(ioe);}
        clearOldData();
        stopVideo = false;
        
        
        synchronized(threadSuspendLock){
	        threadSuspendLock[0] = 1;
	        
	        //Now that we have cleared everything out,
	        //let the Command thread know we cleared it out.
	        threadSuspendLock.notify();
        }
    }
    
    public int type(){
        return videoDataType;
    }

    private Object[] localReadData() throws IOException {
        // Each read returns exactly one record, so buf always has length 1.
        int recordCount = 1;
        if (recordCount <= 0) {
            return null;
        }

        Object[] buf = null;

        int n, m = 0;
        n = Math.min(tempHold.size(), recordCount);
        if (n > 0) {
        	if(VIDEO_DATA == this.videoDataType){
        		buf = new VideoData[recordCount];
        	} else {
        		buf = new TargetVideoData[recordCount];
        	}
            int i = 0;
            while (i < n) {

                buf[i] = tempHold.remove(0);
                i++;
            }
            m = i;
        }

        while (m < recordCount) {

            Object[] b = data.receive();
            int blen = b.length;
            // A batch that is exactly one record long is returned as received. Example: a batch of
            // 3 puts b[0] in buf and moves b[1] and b[2] to tempHold for the next two reads.
            if (blen == recordCount && 0 == m) {
                
                buf = b;
                break;
            }
            
            if(buf == null){
                if(VIDEO_DATA == this.videoDataType){
                	buf = new VideoData[recordCount];
            	} else {
            		buf = new TargetVideoData[recordCount];
            	}
            }

            for (int i = 0; i < blen; i++) {

                if (m < recordCount) {

                    buf[m] = b[i];
                    m++;

                } else {

                    tempHold.add(b[i]);
                }
            }

        }

        synchronized (this) {
            // Reduced by the records handed out, matching the increase the loop made per batch.
            waitingRecords -= recordCount;
        }

        return buf;
    }
    
    public VideoData[] readVideoData() throws IOException {
        return (VideoData[]) localReadData();
    }
    
    public TargetVideoData[] readTargetLocationData() throws IOException {
        return (TargetVideoData[]) localReadData();
    }    

    public void shutdown() {

        this.shutdown = true;
        Object[] params = new Object[2];
        // These arguments wake the loop from browse so it can see that shutdown is set.
        params[0]=new Integer(-5);
        params[1]=new Integer(-10);
        
        try{
            startStop.send(params);
        }catch(IOException ioe){
            PrintException.print(ioe);
        }
        
        waitTillShutDown();
        
        // Clears whatever start arguments are still queued once the loop has stopped or the wait
        // has timed out.
        startStop.flush();
    }
    
    private void waitTillShutDown(){
        synchronized(threadExitLock){
	        try{
		        if (threadExitLock[0] == 0){
		            // Waits at most 10 seconds for run to end, then continues regardless.
		            threadExitLock.wait(10000);
		        }
	        }catch(InterruptedException ie){}
        }
    }

    public int recordsAvailable() {
        return waitingRecords;
    }
}
