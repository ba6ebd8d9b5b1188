/*
 * Adapts SplitTask to work whose slices can throw DocumentOperationException. Each slice runs
 * through runWithPossibleException(current, threadCount). The first exception any slice throws is
 * stored in a shared AtomicReference, and the failing slice yields null.
 * runWithPossibleException() rethrows that exception after every slice has finished. Plain run()
 * is blocked, so callers must go through runWithPossibleException().
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The same as a {@link SplitTask} only with the ability to take an exception
 */
public abstract class SplitTaskWhichThrowsDocumentOperationException<ResultType> extends SplitTask<ResultType> {
    /**
     * Holds only the first failure across all threads, because compareAndSet from null ignores
     * later ones.
     */
    private AtomicReference<DocumentOperationException> exception = new AtomicReference<DocumentOperationException>();

    /**
     * Calls the no-argument SplitTask constructor, which uses one slice per available processor.
     */
    protected SplitTaskWhichThrowsDocumentOperationException() {
    }

    protected SplitTaskWhichThrowsDocumentOperationException(int threads) {
        super(threads);
    }

    @Override
    public final ResultType run(int current, int threadCount) {
        try {
            return runWithPossibleException(current, threadCount);
        } catch (DocumentOperationException e) {
            exception.compareAndSet(null, e);
            return null;
        }
    }

    public abstract ResultType runWithPossibleException(int current, int threadCount)
            throws DocumentOperationException;

    public List<ResultType> runWithPossibleException() throws DocumentOperationException {
        List<ResultType> r = super.run();
        DocumentOperationException e = exception.get();
        if (e != null) {
            throw e;
        }
        return r;
    }

    @Override
    public List<ResultType> run() {
        throw new IllegalStateException("You could call runWithPossibleException instead");
    }
}
