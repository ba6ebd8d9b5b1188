/*
 * Holds one retry setting that is fixed at construction: an algorithm, a count of additional
 * retries and a base interval in seconds. There are getters but no setters.
 */
package com.nordedex.geneious.nucleus;

public class RetryOptions {
    private RetryAlgorithm retryAlgorithm;
    private int additionalRetries;
    private int retryIntervalS;

    public RetryOptions(RetryAlgorithm retryAlgorithm, int additionalRetries, int retryIntervalS) {
        this.retryAlgorithm = retryAlgorithm;
        this.additionalRetries = additionalRetries;
        this.retryIntervalS = retryIntervalS;
    }

    public RetryAlgorithm getRetryAlgorithm() {
        return retryAlgorithm;
    }

    public int getAdditionalRetries() {
        return additionalRetries;
    }

    public int getBaseRetryIntervalS() {
        return retryIntervalS;
    }

    /**
     * The defaults are the linear algorithm, zero additional retries and a zero-second base
     * interval.
     */
    public static RetryOptions getDefaults() {
        return new RetryOptions(RetryAlgorithm.Linear, 0, 0);
    }
}
