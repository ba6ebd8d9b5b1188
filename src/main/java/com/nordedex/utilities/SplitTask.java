/*
 * Runs one piece of work split into threadCount slices and gathers one result per slice. run()
 * starts a new thread for each slice from 1 upward and runs slice 0 on the calling thread. It then
 * waits on a CountDownLatch for the other slices and returns the results in slice order.
 * Subclasses implement run(current, threadCount) and use the two numbers to pick which share of
 * the work a slice does.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SplitTask<ResultType> {
    private final int threadCount;
    public SplitTask() {
        this(getNumberOfProcessors());
    }
    public SplitTask(boolean multithread) {
        this(multithread ? getNumberOfProcessors() : 1);
    }

    /**
     * Falls back to 1 whenever SystemUtilities.isJava6OrLater() returns false.
     */
    public static int getNumberOfProcessors() {
        return SystemUtilities.isJava6OrLater() ? Runtime.getRuntime().availableProcessors() : 1;
    }

    public SplitTask(int threads) {
        this.threadCount = threads;
    }

    public abstract ResultType run(int current, int threadCount);

    public List<ResultType> run() {
        final List<ResultType> returner = new ArrayList<ResultType>(threadCount);
        for(int i = 0;i < threadCount;i++) {
            returner.add(null);
        }
        // The latch counts only the background threads, since slice 0 runs on the calling thread;
        // a thread count of 0 or less makes the count negative, and the CountDownLatch constructor
        // then throws IllegalArgumentException.
        final CountDownLatch latch = new CountDownLatch(threadCount-1);
        final AtomicReference<Throwable> exceptionCaughtInBackground = new AtomicReference<Throwable>(null);
        for(int i = 1;i < threadCount;i++) {
            final int index = i;
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        ResultType result = SplitTask.this.run(index, threadCount);
                        synchronized (returner) {
                            returner.set(index, result);
                        }
                    } catch(Throwable t2) {
                        //let the main thread recover from an exception
                        exceptionCaughtInBackground.compareAndSet(null, t2);
                    } finally {
                        latch.countDown();
                    }
                }
            };
            new Thread(r).start();
        }
        ResultType result0 = SplitTask.this.run(0, threadCount);
        synchronized (returner) {
            returner.set(0, result0);
        }
        try {
            latch.await();
        } catch(InterruptedException interrupted) {
            throw new RuntimeException(interrupted);
        }
        // Only the first background failure is kept and rethrown wrapped; an exception from slice
        // 0 leaves run() earlier, without waiting on the latch.
        Throwable backgroundException = exceptionCaughtInBackground.get();
        if(backgroundException != null) {
            throw new RuntimeException(backgroundException);
        }
        return returner;
    }
}
