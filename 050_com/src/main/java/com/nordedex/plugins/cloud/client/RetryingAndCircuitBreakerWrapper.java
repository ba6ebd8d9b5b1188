/*
 * Wraps a CloudClient so that each request passes through execute, which retries retryable
 * ClientExceptions with capped exponential backoff. When retries run out on a network or
 * server-down error, execute opens a circuit (DISCONNECTED), and later requests then fail
 * immediately without reaching the delegate. While the circuit is open, a background loop on
 * BackoffScheduler keeps calling checkConnection until it succeeds. All threads share one atomic
 * state, and a retry-state event fires only when that state actually changes.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.BackoffScheduler;
import com.nordedex.plugins.cloud.client.exceptions.AlreadyDisconnectedException;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;

import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jebl.math.Random;
import jebl.util.ProgressListener;

public class RetryingAndCircuitBreakerWrapper extends ClientRequestWrapper {
    /**
     * 5 s caps each per-request retry delay; 60 s caps the delay between reconnect attempts.
     */
    private static final long INITIAL_RETRY_DELAY_MILLIS = Duration.ofSeconds(5).toMillis();
    private static final long MAX_RETRY_DELAY_MILLIS = Duration.ofSeconds(60).toMillis();
    /**
     * Message from the last BackendServerDownException seen while reconnecting; null means the
     * disconnection was network-level. execute uses it to choose the exception it throws.
     */
    private String lastErrorMessage;

    public RetryingAndCircuitBreakerWrapper(CloudClient delegate) {
        super(delegate);
    }

    private void scheduleReconnect() {
        // Only the caller that actually switches the state to DISCONNECTED starts a reconnect
        // loop, so concurrent failures do not start several loops.
        boolean noChangeNeeded = markDisconnected();
        if (noChangeNeeded) {
            return;
        }
        // The iterator is unbounded, and the first delay is min(1000, 60000) ms plus random
        // jitter.
        Iterator<Long> iterator = createBackoffIterator(MAX_RETRY_DELAY_MILLIS);
        BackoffScheduler.schedule(() -> attemptReconnect(iterator),
                iterator.next(),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Each failed attempt schedules the next one with the same iterator, so delays keep doubling:
     * 2000, 4000 … up to the 60 s cap.
     */
    private void attemptReconnect(Iterator<Long> iterator) {
        boolean connected = false;
        try {
            transitionToRetrying(null);
            delegate.checkConnection();
            // If we didn't throw then we're ok
            connected = true;
            lastErrorMessage = null;
        } catch (ClientException e) {
            // A server-down error keeps the circuit open and records its message. Any other
            // non-network ClientException means the server answered, so it counts as connected.
            if (e instanceof BackendServerDownException) {
                lastErrorMessage = e.getMessage();
            } else {
                connected = !e.isNetworkConnectionError();
            }
        } finally {
            // The finally block also runs on an unchecked exception, which leaves connected false
            // and schedules another attempt.
            if (connected) {
                markConnected();
            } else {
                markDisconnected();
                Long delay = iterator.next();
                BackoffScheduler.schedule(() -> attemptReconnect(iterator),
                        delay,
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    protected <V> V execute(ProgressListener listener, RequestAction<V> action) throws ClientException {
        // Default of 3 retries when the setting is absent; delays run 1000, 2000, 4000 ms plus
        // jitter, and a fourth would be capped at 5000.
        int maxRetries = UserEditablePreferences.getIntSettingIfNotPresent("Cloud.MaxRetries", 3);
        Iterator<Long> iterator = createBackoffIterator(INITIAL_RETRY_DELAY_MILLIS, maxRetries);
        ProgressListener listener1 = listener;
        while (true) {
            // With the circuit open, the request fails before the action is called.
            if (state.get() == State.DISCONNECTED) {
                if (lastErrorMessage == null) {
                    throw new AlreadyDisconnectedException("Cannot connect to cloud services", true);
                }
                throw new AlreadyDisconnectedException(lastErrorMessage, false);
            }
            try {
                V response = action.perform(listener1);
                // Any successful request closes the circuit, from any state.
                markConnected();
                return response;
            } catch (ClientException ex) {
                boolean shouldRetry = ex.looksRetryable();
                boolean hasMoreRetries = iterator.hasNext();
                if (shouldRetry && hasMoreRetries) {
                    Logs.info("CircuitBreaker: Retrying: " + ex.getUserMessage());
                    // The compare-and-set changes only a CONNECTED state, so a concurrent switch
                    // to DISCONNECTED is not overwritten.
                    transitionToRetrying(State.CONNECTED);
                    // The listener is wrapped only once, on the first retry.
                    if (listener1 == listener) {
                        listener.setIndeterminateProgress();
                        listener1 = ProgressListener.forCancelable(listener);
                    }
                    long sleepMillis = iterator.next();
                    ThreadUtilities.sleep(sleepMillis);
                } else {
                    // Other errors are rethrown without opening the circuit.
                    if (ex.isNetworkConnectionError() || ex instanceof BackendServerDownException) {
                        scheduleReconnect();
                    }
                    throw ex;
                }
            }
        }
    }

    private enum State {
        CONNECTED,
        RETRYING,
        DISCONNECTED
    }

    private final AtomicReference<State> state = new AtomicReference<>(State.CONNECTED);

    /**
     * A null previousState sets RETRYING unconditionally; otherwise it is set only if the current
     * state equals previousState. Both paths fire the event only on a real change.
     */
    private void transitionToRetrying(State previousState) {
        boolean fireEvent;
        if (previousState == null) {
            State actualState = state.getAndSet(State.RETRYING);
            fireEvent = actualState != State.RETRYING;
        } else {
            fireEvent = state.compareAndSet(previousState, State.RETRYING);
            fireEvent = fireEvent && previousState != State.RETRYING;
        }
        if (fireEvent) {
            fireRetryStateChanged(null, ConnectionRetryState.RETRYING);
        }
    }

    private boolean markDisconnected() {
        // Return value is true if no change of state is required
        State actualState = state.getAndSet(State.DISCONNECTED);
        if (actualState != State.DISCONNECTED) {
            fireRetryStateChanged(null, ConnectionRetryState.DISCONNECTED);
        }
        return actualState == State.DISCONNECTED;
    }

    private void markConnected() {
        State actualState = state.getAndSet(State.CONNECTED);
        if (actualState != State.CONNECTED) {
            fireRetryStateChanged(null, ConnectionRetryState.CONNECTED);
        }
    }

    /**
     * -1 attempts means hasNext is always true.
     */
    private Iterator<Long> createBackoffIterator(long maxDelay) {
        return createBackoffIterator(maxDelay, -1);
    }

    private Iterator<Long> createBackoffIterator(long maxDelay, int maxAttempts) {
        return new Iterator<Long>() {
            int attempts = 0;

            @Override
            public boolean hasNext() {
                return maxAttempts < 0 || attempts < maxAttempts;
            }

            @Override
            public Long next() {
                return nextDelay();
            }

            public Long nextDelay() {
                attempts++;
                // Computes (2^attempts × 500) capped at maxDelay, plus up to a second of jitter.
                // For example, attempt 3 gives min(4000, 5000) = 4000 ms plus jitter.
                return Math.min((1L << attempts) * 500L, maxDelay) + Random.nextInt(1000);
            }
        };

    }
}
