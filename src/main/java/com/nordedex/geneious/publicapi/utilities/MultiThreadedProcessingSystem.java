package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base class for creating systems for applying an operation to items in parallel.
 * It provides a way of performing an operation on many items in parallel using threads.
 * Subclasses of this implement the process() method to apply the operation to a single item.
 */
public abstract class MultiThreadedProcessingSystem<T> {

    /**
     * Guards the ring indexes, batchStates, counters and stored errors that add, the workers and
     * waitForCompletion share.
     */
    private final Object lock = new Object();
    private boolean threadsStarted = false;
    private Thread[] threads;
    private long submittedCount = 0;
    private String threadNamePrefix;
    private int valuesPerBacklogEntry;
    //number of individual values that need processing and haven't had finishedProcessing(List<T>) called on them yet.
    private long pendingValueCount = 0;
    /**
     * submittedCount is incremented before it is compared, so with 1000 the first 999 items run on
     * the caller's thread.
     */
    private int thresholdToStartThreads = 1000;
    private boolean waitingForCompletion = false;
    private DocumentOperationException processingException = null;
    private Throwable processingError = null;
    private boolean finished;
    private int activeThreads = 0;
    private long lastActivityTime;
    private boolean loggingLocked;
    private boolean logging = false;

    /**
     * The first call fixes the logging flag. After it, setLogging throws.
     */
    private boolean isLogging2() {
        loggingLocked = true;
        return logging;
    }

    public void setLogging(boolean logging) {
        if(loggingLocked) {
            throw new IllegalStateException("setLogging must be called before isLogging()");
        }
        this.logging = logging;
    }

    private long startTime;

    private long addLockWaitTime;
    private long addWaitTime;

    private long processLockWaitTime1;
    private long processLockWaitTime2;
    private long processLockWaitTime3;
    private long processWaitTime;
    private long processTime;
    private long batchCount = 0;
    private long finishProcessingTime;


    /**
     * Indexed by the first position of a slot, so only multiples of valuesPerBacklogEntry are ever
     * used.
     */
    private byte[] batchStates;
    private static final int SLOT_FREE = 0;
    private static final int SLOT_FILLED = 1;
    private static final int SLOT_PROCESSING = 2;

    /**
     * Ring of slots. writeIndex is the slot add is filling, readIndex the next slot a worker
     * processes, and finishIndex the oldest slot still waiting for finishedProcessing.
     */
    private T[] backlog;
    private int readIndex;
    private int writeIndex;
    private int finishIndex;
    private int bufferedCount;

    private long idleDurationBeforeCancellingThreads = 10000;
    static final long DEFAULT_IDLE_DURATION_MS = 10000;

    /**
     *   Constructs a new multi-threaded processing system.
     *   <p>
     *     This will set up a backlog of items that need processing, called <em>slots</em>.
     *     Each <em>batch</em> will be of a certain size and consist of a sequential series of slots.
     *     This allows items to be sent to threads in batches,and for threads only to compete for access once per batch rather than once per item.
     *     Batches are saved back to the same slots, preserving the input item order in the output.
     *   </p>
     *
     * @param threadNamePrefix prefix to give thread names of threads created by this class
     * @param maxBacklogSize the maximum number or batches that we will allow to build up waiting to be processed. Also known as the size of the backlog.
     * @param valuesPerBacklogEntry the number of items in a batch. Also know as size of a slot.
     *                              1 item corresponds to doing one process() call per thread wakeup, 2 two etc.
     * @param numberOfProcessingThreads the number of processing threads
     */
    public MultiThreadedProcessingSystem(String threadNamePrefix, final int maxBacklogSize, final int valuesPerBacklogEntry, int numberOfProcessingThreads) {
        this.threadNamePrefix = threadNamePrefix;
        this.valuesPerBacklogEntry = valuesPerBacklogEntry;
        // One slot always stays empty to tell a full ring from an empty one. With a single slot,
        // add would wait for ever.
        if(maxBacklogSize < 2) {
            throw new IllegalArgumentException("maxBacklogSize must be at least 2");
        }
        // For example, maxBacklogSize 4 and valuesPerBacklogEntry 10 give 40 entries with slots
        // starting at 0, 10, 20 and 30.
        backlog = (T[])new Object[maxBacklogSize*valuesPerBacklogEntry];
        batchStates = new byte[maxBacklogSize*valuesPerBacklogEntry];
        threads = new Thread[numberOfProcessingThreads];

        startTime = System.nanoTime();
    }

    /**
     * Set the idle time elapsed before the threads in this class are cancelled.
     * Must be set before threads are started.
     * @param idleDurationBeforeCancellingThreadsInMilliseconds the duration to wait before cancelling the processing threads
     */
    public void setIdleDurationBeforeCancellingThreads(long idleDurationBeforeCancellingThreadsInMilliseconds) {
        if(threadsStarted) {
            throw new IllegalStateException("setIdleDurationBeforeCancellingThreads must be called before threads are started");
        }
        idleDurationBeforeCancellingThreads = idleDurationBeforeCancellingThreadsInMilliseconds;
    }

    /**
     * Set the number of items to call process with before creating threads.
     *
     * @param thresholdToStartThreads the number of items to process with no threads.
     */
    public void setThresholdToStartThreads(int thresholdToStartThreads) {
        this.thresholdToStartThreads = thresholdToStartThreads;
    }

    private Runnable workerRunnable = new Runnable(){
        @Override
        public void run() {
            while ((!finished)){
                long start = isLogging2() ? System.nanoTime() : 0;
                boolean callFinishedProcessing = false;
                int startBatchIndex;
                synchronized(lock) {
                    if(isLogging2()) {processLockWaitTime1 += System.nanoTime() - start;}

                    if(processingError!=null||processingException!=null) {
                        break;
                    }
                    if(finished) {
                        break;
                    }
                    // Waits while nothing is published and the oldest slot is not ready to finish.
                    // The one-second wait timeout lets the idle check run.
                    while(readIndex == writeIndex && batchStates[finishIndex] != SLOT_FILLED) {
                        // An idle thread exits and lowers activeThreads. Once all have exited, add
                        // processes buffered slots on its own thread.
                        if(idleDurationBeforeCancellingThreads <=SystemUtilities.milliTime()- lastActivityTime) {
                            //timed out
                            activeThreads--;
                            return;
                        }
                        if(processingError!=null||processingException!=null) {
                            return;
                        }
                        if(finished) {
                            return;
                        }
                        try {
                            long start1 = isLogging2() ? System.nanoTime() : 0;
                            lock.wait(1000);
                            if(isLogging2()) {processWaitTime += System.nanoTime() - start1;}
                        } catch (InterruptedException e) {
                            //abort if interrupted
                            return;
                        }
                    }

                    // Finishing takes priority over processing. Only the slot at finishIndex is
                    // finished, and finishIndex only moves after that finish completes, so
                    // finishedProcessing runs one batch at a time and in add order.
                    if(batchStates[finishIndex]==SLOT_FILLED) {
                        callFinishedProcessing = true;
                        // SLOT_PROCESSING stops other threads from finishing the same slot while
                        // this thread works on it outside the lock.
                        batchStates[finishIndex]=SLOT_PROCESSING;
                        startBatchIndex = finishIndex;
                    } else {
                        startBatchIndex = readIndex;
                        readIndex = nextIndex(readIndex);
                    }
                    lastActivityTime = SystemUtilities.milliTime();
                }

                if(!callFinishedProcessing) {
                    long processTimeForPass=0;
                    try
                    {
                        long startTime = isLogging2() ? System.nanoTime() : 0;
                        // The sublist is a view backed by backlog. This is safe outside the lock
                        // because no other thread touches this slot until its state changes.
                        List<T> batch = Arrays.asList(backlog).subList(startBatchIndex, startBatchIndex + valuesPerBacklogEntry);

                        batchProcess(batch);
                        if(isLogging2()) {processTimeForPass = System.nanoTime()-startTime;}

                    } catch (DocumentOperationException e) {
                        // Only the first failure is kept. notifyAll wakes add and
                        // waitForCompletion so that checkForErrors rethrows it.
                        synchronized(lock) {
                            if(processingException==null) {
                                processingException = e;
                            }
                            lock.notifyAll();
                        }
                        break;
                    } catch(Throwable t) {
                        synchronized(lock) {
                            if(processingError==null) {
                                processingError = t;
                            }
                            lock.notifyAll();
                        }
                        break;
                    }
                    start = isLogging2() ? System.nanoTime() : 0;
                    synchronized(lock) {
                        processTime +=processTimeForPass;
                        batchCount++;
                        processLockWaitTime2 += System.nanoTime() - start;
                        //add this slot onto the set of slots that need calling finishedProcessing
                        batchStates[startBatchIndex] = SLOT_FILLED;

                        lastActivityTime = SystemUtilities.milliTime();
                        lock.notifyAll();
                    }
                } else {
                    long processTimeForPass = 0;
                    try
                    {
                        long startTime = isLogging2() ? System.nanoTime() : 0;
                        List<T> batch = Arrays.asList(backlog).subList(startBatchIndex, startBatchIndex + valuesPerBacklogEntry);
                        finishedProcessing(batch);
                        // Clears the slot so the finished items are not held and the slot can be
                        // refilled.
                        for(int i = 0; i < valuesPerBacklogEntry; i++) {
                            backlog[startBatchIndex + i] = null;
                        }
                        if(isLogging2()) {processTimeForPass = System.nanoTime()-startTime;}

                    } catch (DocumentOperationException e) {
                        synchronized(lock) {
                            if(processingException==null) {
                                processingException = e;
                            }
                            lock.notifyAll();
                        }
                        break;
                    } catch(Throwable t) {
                        synchronized(lock) {
                            if(processingError==null) {
                                processingError = t;
                            }
                            lock.notifyAll();
                        }
                        break;
                    }

                    start = isLogging2() ? System.nanoTime() : 0;
                    synchronized(lock) {
                        if(isLogging2()) {
                            processLockWaitTime3 += System.nanoTime() - start;
                            finishProcessingTime += processTimeForPass;
                        }

                        // Advancing finishIndex frees room in the ring, which releases an add
                        // blocked on a full backlog.
                        batchStates[startBatchIndex] = SLOT_FREE;
                        finishIndex = nextIndex(finishIndex);
                        pendingValueCount -= valuesPerBacklogEntry;
                        lastActivityTime = SystemUtilities.milliTime();
                        lock.notifyAll();
                    }
                }
            }
        }
    };

    private int nextIndex(int index) {
        // Wraps to the start. With 40 entries and a step of 10, 30 goes to 0.
        return (index + valuesPerBacklogEntry)%backlog.length;
    }

    /**
     * The buffer and bufferedCount are written outside the lock, so add must be called from one
     * thread only.
     */
    public void add(T input) throws DocumentOperationException {
        if(waitingForCompletion) {
            throw new IllegalStateException("Already waiting on completion");
        }
        submittedCount++;
        // With no threads configured, every item is processed and finished inline.
        if(submittedCount<thresholdToStartThreads||threads.length==0) {
            process(input);
            finishedProcessing(Collections.singletonList(input));
            return;
         }

        // Items gather in the slot at writeIndex and reach workers only when the slot is full.
        backlog[writeIndex + bufferedCount] = input;
        bufferedCount++;
        if(bufferedCount < valuesPerBacklogEntry) {
            return;
        }
        if(!threadsStarted) {
            startThreads();
        }
        long start = isLogging2() ? System.nanoTime() : 0;
        synchronized(lock) {
            // All workers have timed out, so the full slot is processed here and the threads are
            // restarted on a later add.
            if(activeThreads ==0) {
                flushBuffer();
                return;
            }
            lastActivityTime = SystemUtilities.milliTime();
            if(isLogging2()) {addLockWaitTime += System.nanoTime() - start;}
            checkForErrors();


            // The ring is full when the next write slot would be the oldest unfinished one.
            while(nextIndex(writeIndex)==finishIndex) {
                try {
                    long start1 = isLogging2() ? System.nanoTime() : 0;
                    lock.wait(1000);
                    if(isLogging2()) {addWaitTime += System.nanoTime() - start1;}
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                checkForErrors();
            }

            if(activeThreads ==0) {
                 //this means that at this point the threads were active when this was called, but then timed out while waiting.
                flushBuffer();
                return;
             }

            // Moving writeIndex past the slot makes readIndex differ from it, which hands the slot
            // to a worker.
            writeIndex = nextIndex(writeIndex);
            pendingValueCount += valuesPerBacklogEntry;
            bufferedCount = 0;
            lock.notifyAll();
        }
    }

    private void startThreads() {
        lastActivityTime = SystemUtilities.milliTime();
        activeThreads = threads.length;
        threadsStarted = true;
        for(int i = 0; i < threads.length; i++) {
            Thread thread = new Thread( workerRunnable, threadNamePrefix + "Processing." +i);
            threads[i] = thread;
            thread.start();
        }
    }

    /**
     * Override to batch process a set of items.
     *
     * @param batch the items to process
     * @throws DocumentOperationException if processing fails
     */
    protected void batchProcess(List<T> batch) throws DocumentOperationException {
        for(T item : batch) {
            process(item);
        }
    }

    /**
     * Process a single item from the backlog.
     * Attempts to call this method for the same object concurrently are guaranteed not to happen.
     *
     * @param input item to process
     * @throws DocumentOperationException if processing fails
     */
    public abstract void process(T input) throws DocumentOperationException;

    /**
     * Called once process(item) has been called on item.
     * This method is guaranteed that no two calls to it will call it concurrently, making it easier to write this method.
     * Also guaranteed to be called on objects in the order that they were added to this system.
     */
    public void finishedProcessing(T input) throws DocumentOperationException {
    }

    /**
     * Called once process() has been called for all items in the batch
     * For speed, override to do things in batches.
     *
     * @param batch the processed items
     * @throws DocumentOperationException if handling the processed items fails
     */
    public void finishedProcessing(List<T> batch) throws DocumentOperationException {
        for(T item : batch) {
            finishedProcessing(item);
        }
    }

    /**
     * pendingValueCount counts only published slots. A partly filled slot is flushed afterwards on
     * the caller's thread, and then finished tells workers to exit.
     */
    public void waitForCompletion() throws DocumentOperationException {
        // Any later add throws IllegalStateException.
        waitingForCompletion = true;
        synchronized(lock) {
            while (pendingValueCount > 0) {
                checkForErrors();
                try {
                    // No timeout here; the wait relies on workers calling notifyAll after each
                    // finish or failure.
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            checkForErrors();
        }
        flushBuffer();
        synchronized(lock) {
            finished = true;
            lock.notifyAll();
        }

        if(isLogging2()) {
            long totalTime = System.nanoTime() - startTime;
            // Turns nanoseconds into microseconds.
            long denominator = 1000;
            GeneralUtilities.println("Process %s: processLockWaitTime1=%,d processLockWaitTime2=%,d processLockWaitTime3=%,d", threadNamePrefix, processLockWaitTime1/denominator, processLockWaitTime2/denominator,processLockWaitTime3/denominator );
            GeneralUtilities.println("Process %s: addLockWaitTime=%,d addWaitTime=%,d", threadNamePrefix, addLockWaitTime/denominator,addWaitTime/denominator);
            GeneralUtilities.println("Process %s: processTime=%,d (thread-total:%,d , mean=%,d over %,d batches) finishProcessingTime=%,d processWaitForSomethingToDoTime=%,d", threadNamePrefix, totalTime/denominator,processTime/denominator,processTime/(batchCount==0?1:batchCount)/denominator, batchCount, finishProcessingTime/denominator, processWaitTime/denominator);
        }
    }

    private void checkForErrors() throws DocumentOperationException{
        if(processingError!=null) {
            // A non-DocumentOperationException failure from a worker is rethrown unchecked,
            // keeping the original as cause.
            throw new RuntimeException(processingError.getMessage(), processingError);
        }
        if(processingException!=null) {
            throw new DocumentOperationException(processingException.getMessage(), processingException);
        }
    }

    private void flushBuffer() throws DocumentOperationException{
        List<T> temp = new ArrayList<T>();

        for(int i = 0; i < bufferedCount; i++) {
            T o = backlog[readIndex+i];
            backlog[readIndex+i] = null;
            temp.add(o);
        }
        if(!temp.isEmpty()) {
            batchProcess(temp);
        }
        // Runs even when nothing was buffered, so finishedProcessing can receive an empty list.
        finishedProcessing(temp);

        bufferedCount = 0;
        // Resetting these makes later items run inline until the threshold is reached again, and
        // then start new threads.
        submittedCount = 0;
        threadsStarted = false;
    }
}
