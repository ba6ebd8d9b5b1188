package com.nordedex.utilities;

import javax.swing.SwingUtilities;
import java.util.Map;

/**
 * Watches the Swing event thread and reports a hang when it has not responded for longer than the hang timeout.
 * A daemon thread posts a small task to the event thread every second and notes when the event thread ran it.
 * Each hang is reported once, with the stack traces of all threads, from the watching thread.
 */
public class HangWatcher {
    /**
     * Receives the details of a hang.
     */
    public interface HangHandler {
        /**
         * @param details a description of the hang and the stack traces of all threads
         */
        void handleHang(String details);
    }

    private static final long CHECK_INTERVAL_MILLIS = 1000;

    private final HangHandler handler;
    private volatile long hangTimeout;
    private volatile long lastResponse = System.currentTimeMillis();
    private volatile boolean checkPending = false;

    /**
     * Creates the watcher and starts watching.
     * @param hangTimeout the time in milliseconds the event thread may be unresponsive before a hang is reported
     * @param handler receives each hang
     */
    public HangWatcher(long hangTimeout, HangHandler handler) {
        this.hangTimeout = hangTimeout;
        this.handler = handler;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                watch();
            }
        }, "Hang watcher");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @param hangTimeout the time in milliseconds the event thread may be unresponsive before a hang is reported
     */
    public void setHangTimeout(long hangTimeout) {
        this.hangTimeout = hangTimeout;
    }

    private void watch() {
        final Runnable response = new Runnable() {
            public void run() {
                lastResponse = System.currentTimeMillis();
                checkPending = false;
            }
        };
        boolean reported = false;
        while (true) {
            if (!checkPending) {
                checkPending = true;
                reported = false;
                SwingUtilities.invokeLater(response);
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            long unresponsive = System.currentTimeMillis() - lastResponse;
            if (checkPending && !reported && unresponsive > hangTimeout) {
                reported = true;
                handler.handleHang("The user interface has not responded for " + (unresponsive / 1000) + " seconds.\n\n" + getAllThreadStackTraces());
            }
        }
    }

    /**
     * @return the name, state and stack trace of every live thread
     */
    public static String getAllThreadStackTraces() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            builder.append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                builder.append("\tat ").append(element).append('\n');
            }
            builder.append('\n');
        }
        return builder.toString();
    }
}
