package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is a subclass of SplitTask where the client can throw DocumentOperationException.
 * The exception is caught and stored so that it can be reported back to the caller of
 * this classes <tt>runWithPossibleException</tt> method.
 * If more than one DocumentOperationException is thrown only the first will be reported.
 *
 * Under these circumstances the overriden method should be
 * <pre> {@code
 *  public Integer runWithPossibleException(int part, int numberOfParts) throws DocumentOperationException {
 *      // Your code goes here
 *      return ...;
 *  }
 *
 * } </pre>
 * Pay careful attention to the [WithPossibleException] parts - overriding another method
 * may result in unexpected behaviour.
 *
 * @see com.nordedex.utilities.SplitTask
 */
public abstract class SplitTaskWhichThrowsDocumentOperationException<ResultType> extends SplitTask<ResultType> {

    private AtomicReference<DocumentOperationException> exception = new AtomicReference<DocumentOperationException>();

    protected SplitTaskWhichThrowsDocumentOperationException() {
    }

    @Override
    public final ResultType run(int part, int numberOfParts) {
        try {
            return runWithPossibleException(part, numberOfParts);
        } catch (DocumentOperationException e) {
            exception.compareAndSet(null, e);
            return null;
        }
    }

    /**
    * Override this method with the code that you want to be executed in the separate threads.
    * Take particular care with regard to synchronization.
    * This method will save the first (and only the first) DocumentOperationException. It will
    * be rethrown by the <tt>runWithPossibleException()</tt> method in this (caller) thread.
    *
    * @param part the current part (data segment, for example) being processed
    * @param numberOfParts the total number of parts in this split calculation
    * @return the result of your parallel calculations on this part of the data
    * @throws DocumentOperationException
     */
    public abstract ResultType runWithPossibleException(int part, int numberOfParts) throws DocumentOperationException;

    /**
     * This method starts the task and blocks until it is finished.
     * After this method returns the runWithPossibleException(int, int) method should have been called
     * exactly numberOfParts times, and return results for each execution.
     *
     * Any thrown DocumentOperationException is rethrown in this method.
     *
     * @return A list of all results. Only contains objects if the run(int, int) has non-null
     * return types.
     * @throws DocumentOperationException
     */
    public List<ResultType> runWithPossibleException() throws DocumentOperationException {
        List<ResultType> results = super.run();
        DocumentOperationException e = exception.get();
        if(e != null) {
            throw e;
        } 
        return results;
    }

    @Override
    public List<ResultType> run() {
        throw new IllegalStateException("You could call runWithPossibleException instead");
    }
}
