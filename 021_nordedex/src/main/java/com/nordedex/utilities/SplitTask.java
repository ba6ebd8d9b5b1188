package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This is an implementation of the Fork-Join pattern where the Join step has no operation.
 *
 * Clients must implement the <tt>run(int, int)</tt> method.
 *
 * The clients <tt>run()</tt> code will be run in <tt>numberOfParts</tt> parallel threads, and should do
 * a simple modulo operation on the loop variable, or similar.
 * For example, the sum of all numbers between 0 and 1000 could be calculated with the following code:
 * <pre> {@code
 *  List<Integer> sums = new SplitTask<Integer>() {
 *      public Integer run(int part, int numberOfParts) {
 *          int sum = 0;
 *          for (int i = part; i < 1000; i+=numberOfParts) {
 *              sum += i;
 *          }
 *          return sum;
 *      }
 *  }.run();
 *
 * } </pre>
 *
 * Part 0 is run on the current thread and <tt>run()</tt> blocks until all parts are finished.
 *
 * This code contains almost no sophistication at all, and will fail in all sorts of annoying ways if
 * the client attempts anything nontrivial in the <tt>run(int, int)</tt> method.
 */
public abstract class SplitTask<ResultType> {

    private final int numberOfParts;
    private final ExecutorService executor;

    public SplitTask() {
        this(getNumberOfProcessors());
    }

    /**
     * @param parallel - split threads if true
     */
    public SplitTask(boolean parallel) {
        this(parallel ? getNumberOfProcessors() : 1);
    }

    public static int getNumberOfProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    public SplitTask(int numberOfParts) {
        this.numberOfParts = numberOfParts;

        if(numberOfParts > 1) {
            this.executor = Executors.newFixedThreadPool(numberOfParts - 1);
        } else {
            this.executor = null;
        }
    }

    /**
     * Override this method with the code that you want to be executed in the separate threads.
     * Take particular care with regard to synchronization.
     *
     * @param part the current part (data segment, for example) being processed
     * @param numberOfParts the total number of parts in this split calculation
     * @return the result of your parallel calculations on this part of the data
     */
    public abstract ResultType run(int part, int numberOfParts);

    /**
     * This method starts the task and blocks until it is finished.
     * After this method returns the run(int, int) method should have been called
     * exactly numberOfParts times.
     *
     * @return A list of all results. Only contains objects if the run(int, int) has non-null
     * return types.
     */
    public List<ResultType> run() {
        List<ResultType> results = new ArrayList<ResultType>(numberOfParts);
        for(int i = 0; i < numberOfParts; i++) {
            results.add(null);
        }
        //execute the given code on different segments in parallel
        for(int i = 1; i < numberOfParts; i++) {
            //If we do not declare this new variable we get an error about using a non-final variable inside an inner class...
            final int partIndex = i;
            Runnable runnable = new Runnable() {
                public void run() {
                    ResultType result = SplitTask.this.run(partIndex, numberOfParts);
                    synchronized(results) {
                        results.set(partIndex, result);
                    }
                }
            };
            executor.execute(runnable);
        }
        ResultType result = run(0, numberOfParts);
        synchronized(results) {
            results.set(0, result);
        }
        //finish up running for each segment
        if(executor != null) {
            executor.shutdown();
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            }
            catch(InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return results;
    }
}
