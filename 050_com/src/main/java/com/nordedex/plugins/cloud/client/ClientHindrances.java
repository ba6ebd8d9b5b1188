/*
 * Simulates an unreliable connection for the cloud client by adding latency, fake network drops,
 * fake server errors and forced request reordering, all set through persisted user options. A
 * caller runs applyBeforeRequest just before a request and applyAfterRequest after it, on the same
 * thread. The thread-local barrier index connects the two calls. The two shared barriers pair up
 * concurrent requesting threads so that one thread's whole request finishes before the other's
 * begins.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.internal.ApiException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;
import javax.ws.rs.ProcessingException;

import jebl.math.Random;

public class ClientHindrances extends Options {
    private final IntegerOption latencyMinOption;
    private final IntegerOption latencyMaxOption;
    private final DoubleOption dropChanceOption;
    private final IntegerOption dropRequestsOption;
    private final IntegerOption backEndDownOption;

    private final BooleanOption reorderRequestsOption;
    /**
     * Both barriers have two parties, so exactly two requesting threads must meet at each one
     * before either can continue.
     */
    private final CyclicBarrier beforeRequestBarrier = new CyclicBarrier(2);
    private final CyclicBarrier afterRequestBarrier = new CyclicBarrier(2);

    public ClientHindrances() {
        this.latencyMinOption = addIntegerOption("latencyMin", "Additional Latency (min)", 0);
        this.latencyMaxOption = addIntegerOption("latencyMax", "Additional Latency (max)", 0);
        this.dropChanceOption = addDoubleOption("dropPercentage", "Chance for connection to drop", 0.0, 0.0, 1.0);
        this.dropRequestsOption = addIntegerOption("dropRequests", "Pretend to be offline for this many requests", 0, 0, Integer.MAX_VALUE);
        this.backEndDownOption = addIntegerOption("backEndDown", "Pretend server is down for this many requests", 0,0, Integer.MAX_VALUE);
        beginAlignHorizontally();
        this.reorderRequestsOption = addBooleanOption("latencyReordering", "Reorder requests (Not persistent)", false);
        reorderRequestsOption.setHelp(new StringJoiner("<br>")
                .add("Attempts to reorder requests that are made as if the connection was unreliable.")
                .add("This will make it so that Request A returns before Request B begins")
                .add("")
                .add("Note:")
                .add("- if there are not multiple sources of requests, then Geneious could hang")
                .add("- this setting is <b>not</b> preserved, so that you can login on restart")
                .toString());
        endAlignHorizontally();
        restorePreferences();
        // This runs after restorePreferences, so reordering always starts off, even if a saved
        // value turned it on.
        reorderRequestsOption.setValue(false);
        // Every option change is saved straight away, so the counters that are decremented below
        // also persist.
        addChangeListener(this::savePreferences);
    }

    /**
     * Suppliers are used so that each simulated failure throws a new exception instance with its
     * own stack trace.
     */
    private final List<Supplier<RuntimeException>> networkFailures = Arrays.asList(
            () -> new ProcessingException(new ConnectException("Network is unreachable (connect failed)")),
            () -> new ProcessingException(new UnknownHostException("Pretending to be disconnected from internet")),
            () -> new ProcessingException(new UnknownHostException("Pretending to have DNS failures")),
            () -> new ProcessingException(new ConnectException("Pretending connection dropped while request was processing")),
            () -> new ProcessingException(new SocketTimeoutException("Pretending to have a connection timeout")),
            () -> new ProcessingException(new SocketTimeoutException("Pretending to have a read timeout"))
    );
    private final List<Supplier<RuntimeException>> apiFailures = Arrays.asList(
            () -> new ApiException("message", null, 0, null, null),
            () -> new ApiException("message", null, 502, null, null),
            () -> new ApiException("message", null, 503, null, null),
            () -> new ApiException("message", null, 504, null, null),
            () -> new ApiException("message", null, 500, null, null)
    );

    /**
     * Holds this thread's arrival index at beforeRequestBarrier, or null when the thread took no
     * part in reordering; applyAfterRequest reads it, so both calls must run on the same thread.
     */
    private ThreadLocal<Integer> barrierIndex = new ThreadLocal<>();

    public void applyBeforeRequest() {
        // Clears any index left over from this thread's previous request.
        barrierIndex.set(null);
        if (reorderRequestsOption.getValue()) {
            try {
                // await returns 1 to the first of the two threads to arrive and 0 to the second.
                // The first thread then blocks at afterRequestBarrier until the second thread's
                // request completes, which reverses their order. With only one thread making
                // requests, this blocks indefinitely.
                barrierIndex.set(beforeRequestBarrier.await());
                if(barrierIndex.get() == 1) {
                    afterRequestBarrier.await();
                }
            } catch (InterruptedException | BrokenBarrierException e) {
                // If a barrier fails, the request goes ahead without reordering instead of
                // failing.
                Logs.warning("Cloud: Failed to apply hindrances before request");
            }
        }

        int minLatency = Integer.valueOf(latencyMinOption.getValue());
        int maxLatency = Integer.valueOf(latencyMaxOption.getValue());
        if (minLatency > 0 || maxLatency > 0) {
            // Widens an empty or inverted range so that the nextInt bound stays positive. For
            // example, min 300 and max 0 become max 301, a width of 1, so the latency is always
            // 300 ms.
            if (maxLatency <= minLatency) {
                maxLatency = minLatency + 1;
            }
            int latency = (int) (Random.nextInt(maxLatency - minLatency) + minLatency);
            // Only unusually long delays are reported, to keep the console quiet.
            if(latency > 2000) {
                System.out.println("Adding fake latency of " + latency + "ms");
            }
            ThreadUtilities.sleep(latency);
        }
        // A request is dropped while the forced-offline counter is positive, or at random when
        // nextFloat falls below the configured chance (0.0–1.0).
        boolean drop = dropRequestsOption.getValue() > 0 || Random.nextFloat() < dropChanceOption.getValue();
        if(drop) {
            // The counter belongs to a Swing option, so it is decremented on the event thread
            // instead of here.
            SwingUtilities.invokeLater(() -> dropRequestsOption.setValue(dropRequestsOption.getValue() - 1));
            throw networkFailures.get(Random.nextInt(networkFailures.size())).get();
        }
        // This is checked only when the request was not dropped. Each simulated server-down
        // request uses up one count.
        if(backEndDownOption.getValue() > 0) {
            SwingUtilities.invokeLater(() -> backEndDownOption.setValue(backEndDownOption.getValue() - 1));
            throw apiFailures.get(Random.nextInt(apiFailures.size())).get();
        }
    }


    public void applyAfterRequest() {
        // Only threads that passed through the reordering barrier in applyBeforeRequest meet here.
        // The second thread's arrival releases the first thread, which is blocked in
        // applyBeforeRequest.
        if(barrierIndex.get() != null) {
            try {
                afterRequestBarrier.await();
            } catch (InterruptedException | BrokenBarrierException e) {
                Logs.warning("Cloud: Failed to apply hindrances after request");
            }
        }
    }
}
