package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.internal.ApiException;

import java.io.IOException;

import javax.ws.rs.ProcessingException;

import jebl.util.ProgressListener;

public class RetryExecutor {

    @FunctionalInterface
    protected interface RetryableMethod<Result> {
        /**
         * @param progress A ProgressListener to use for this attempt to run this method.  On retries this is a fresh
         *                 ProgressListener that wraps the original one for cancellation.
         * @return The result of a successful attempt to run this method.
         */
        Result attempt(ProgressListener progress) throws IOException, DocumentOperationException;
    }

    /**
     * Executes a method, with multiple retries as appropriate for transient errors.
     *
     * Retries will only be attempted if isExceptionRetryable() deems the Exception to be suitable for a retry.  See
     * this method for further details.
     *
     * This method will make up to the specified number of sequential attempts to run the given method; it will immediately return
     * the result of any successful attempt to run the method; or, failing that, re-throw the last encountered
     * retryable exception or any other encountered Exception that is not retryable.  If the operation is cancelled,
     * null is returned.
     *
     * @param retryOptions The retry configuration to use.
     * @param retriable Any attempt to run this method will be made via {@link RetryableMethod#attempt}.
     * @param <R> The type of this runs intended result.
     * @return The result of the first successful attempt to run this method.
     * @throws IOException If all possible attempts to run this method fail.  The IOException represents the last encountered exception of potentially multiple encountered exceptions.
     */
    protected static <R> R withRetries(RetryOptions retryOptions, ProgressListener progress, RetryableMethod<R> retriable) throws IOException, DocumentOperationException {

        // At least one attempt is always made; 2 additional retries gives 3 attempts, and a
        // negative value gives 1.
        final int maxAttempts = Math.max(1, retryOptions.getAdditionalRetries() + 1);

        int attemptNumber = 1;
        while (true) {
            // Checked before every attempt; cancellation returns null rather than throwing.
            if(progress.isCanceled()) {
                Logs.warning("Refusing to run API request as provided ProgressListener has been cancelled!");
                return null;
            }

            // Each retry reassigns progress, so wrappers nest and each attempt sees the
            // cancellation of every earlier listener.
            if (attemptNumber != 1) {
                progress.setIndeterminateProgress();
                progress = ProgressListener.forCancelable(progress);
            }
            try {
                return retriable.attempt(progress);
            } catch (Exception e) {
                if (!isExceptionRetryable(e)) {
                    Logs.warning("API request failed with an unexpected/unknown exception: %s", e.toString());
                    throw e;
                } else {
                    // Checked before the attempt limit, so a cancelled stream read is never
                    // retried.
                    if(e instanceof ProcessingException && e.getCause() instanceof ProgressInputStream.ProgressInterruptedIOException) {
                        Logs.warning("API request failed because the operation was cancelled. Aborting retry and returning a `null` result.");
                        return null;
                    }

                    Logs.warning("API request failed with what looks like a transient failure: %s", e.toString());
                    Logs.warning("This was attempt number %d [1-based] of %d", attemptNumber, maxAttempts);
                    // The last retryable exception is rethrown once attempts run out.
                    if (attemptNumber >= maxAttempts) {
                        throw e; // Give up
                    }
                }
            }
            attemptNumber++;
            // attemptNumber is already the upcoming attempt, so the first delay is asked for
            // attempt 2. The algorithm returns seconds, scaled here to milliseconds.
            ThreadUtilities.sleep(1000L * retryOptions.getRetryAlgorithm().getDelayUntilRetryAttempt(attemptNumber, retryOptions.getBaseRetryIntervalS()));
        }

    }

    /**
     * Tests whether or not the given Exception should warrant a retry.
     *
     * ProcessingException and DocumentPartSizeMismatchException are assumed to be transient failures and are retried,
     * as is an {@link ApiException} with a server error status code (5xx).  All other exceptions are non-retryable.
     *
     * @param exception The encountered Exception that would trigger either a retry or abort of the retry process.
     * @return True if the exception represents a presumed transient failure that warrant a retry.
     */
    protected static boolean isExceptionRetryable(Exception exception) {
        // && binds tighter than ||, so the 5xx test applies only to ApiException.
        return exception instanceof ProcessingException ||
                exception instanceof DocumentPartSizeMismatchException ||
                exception instanceof ApiException && (((ApiException) exception).getCode() >= 500);
    }

}
