package com.nordedex.components;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

/**
 * A task that can report its progress to a {@link jebl.util.ProgressListener}.
 *
 * @param <T> The return type of the task
 */
public interface ProgressTask<T> {
    /**
     * Runs the task and reports to the given listener; a failure surfaces as a
     * DocumentOperationException.
     */
    T run(ProgressListener progress) throws DocumentOperationException;
}
