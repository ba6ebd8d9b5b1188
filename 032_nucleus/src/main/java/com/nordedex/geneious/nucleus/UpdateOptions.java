/*
 * Pairs a flag for setting an import status to complete with the retry options to use. Because the
 * constructor is private, instances come only from the static create factories.
 */
package com.nordedex.geneious.nucleus;

public class UpdateOptions {
    private boolean setToComplete;
    private RetryOptions retryOptions;

    private UpdateOptions() {}

    public boolean isSetImportStatusToComplete() {
        return setToComplete;
    }

    public RetryOptions getRetryOptions() {
        return retryOptions;
    }

    /**
     * Falls back to RetryOptions.getDefaults(), so a caller that gives no retry options gets zero
     * additional retries.
     */
    public static UpdateOptions create(boolean setImportStatusToComplete) {
        return create(setImportStatusToComplete, RetryOptions.getDefaults());
    }

    public static UpdateOptions create(boolean setImportStatusToComplete, RetryOptions retryOptions) {
        UpdateOptions options = new UpdateOptions();
        options.setToComplete = setImportStatusToComplete;
        options.retryOptions = retryOptions;
        return options;
    }
}
