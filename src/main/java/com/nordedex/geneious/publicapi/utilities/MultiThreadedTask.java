package com.nordedex.geneious.publicapi.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the same piece of work on several threads at once and waits for them all. Each thread is told its index,
 * so that it can take its own share of the work.
 */
public abstract class MultiThreadedTask<T> {
    private final int numberOfThreads;

    /**
     * @param numberOfThreads how many threads run the task
     */
    public MultiThreadedTask(int numberOfThreads) {
        this.numberOfThreads = Math.max(1, numberOfThreads);
    }

    /**
     * Does one thread's share of the work.
     * @param threadIndex the index of this thread, from 0 to totalNumThreads - 1
     * @param totalNumThreads the number of threads running the task
     * @return this thread's result
     */
    public abstract T run(int threadIndex, int totalNumThreads);

    /**
     * Runs the task on all its threads, the last share on the calling thread, and waits for them.
     * An exception thrown by any thread is rethrown here.
     * @return the result of each thread, in thread index order
     */
    public List<T> run() {
        final List<T> results = new ArrayList<T>();
        final Throwable[] failure = new Throwable[1];
        for (int i = 0; i < numberOfThreads; i++) {
            results.add(null);
        }
        Thread[] threads = new Thread[numberOfThreads - 1];
        for (int i = 0; i < threads.length; i++) {
            final int threadIndex = i;
            threads[i] = new Thread(new Runnable() {
                public void run() {
                    try {
                        T result = MultiThreadedTask.this.run(threadIndex, numberOfThreads);
                        synchronized (results) {
                            results.set(threadIndex, result);
                        }
                    } catch (Throwable t) {
                        synchronized (results) {
                            failure[0] = t;
                        }
                    }
                }
            }, getClass().getName() + " " + i);
            threads[i].start();
        }
        T last = run(numberOfThreads - 1, numberOfThreads);
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        synchronized (results) {
            if (failure[0] instanceof RuntimeException) {
                throw (RuntimeException) failure[0];
            } else if (failure[0] instanceof Error) {
                throw (Error) failure[0];
            } else if (failure[0] != null) {
                throw new RuntimeException(failure[0]);
            }
            results.set(numberOfThreads - 1, last);
            return results;
        }
    }

    /**
     * @return the number of processors available to the program
     */
    public static int getNumberOfProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * @return the number of processors, less one when there are more than 4, so a busy task leaves the rest of
     * the program a processor
     */
    public static int getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors() {
        int processors = getNumberOfProcessors();
        return processors > 4 ? processors - 1 : processors;
    }
}
