package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

/**
 * A piece of work that must run on the Event Dispatch Thread and returns a result, possibly throwing a
 * {@link DocumentOperationException}.
 */
public abstract class EdtTask<T> {

    /** The work itself, run on the EDT with the given progress listener. */
    protected abstract T compute(ProgressListener progressListener) throws DocumentOperationException;

    /**
     * Runs {@link #compute(ProgressListener)} on the EDT (directly if already on it, otherwise waiting for it) and
     * returns its result, rethrowing the checked {@link DocumentOperationException} on the caller's thread.
     */
    public final T runOnEdt(final ProgressListener progressListener) throws DocumentOperationException {
        // The checked exception cannot leave the Runnable, so it is captured here and rethrown
        // after the EDT call returns.
        final AtomicReference<DocumentOperationException> thrown = new AtomicReference<DocumentOperationException>();
        final AtomicReference<T> result = new AtomicReference<T>();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override public void run() {
                try {
                    result.set(compute(progressListener));
                } catch (DocumentOperationException e) {
                    thrown.set(e);
                }
            }
        });
        DocumentOperationException problem = thrown.get();
        // A captured exception takes precedence, so no result is returned once compute has thrown.
        if (problem != null) throw problem;
        // A null from compute is returned as is.
        return result.get();
    }

    /**
     * Runs {@link #compute(ProgressListener)} on the EDT without reporting progress.
     */
    public final T execute() throws DocumentOperationException {
        // ProgressListener.EMPTY rather than null, so compute always gets a usable listener.
        return runOnEdt(ProgressListener.EMPTY);
    }
}
