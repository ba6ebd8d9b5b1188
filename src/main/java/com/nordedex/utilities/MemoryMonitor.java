/*
 * The constructor starts a low-priority background thread that wakes every interval milliseconds
 * until interrupted. Depending on collectGarbage, the thread either logs heap figures around a
 * requested garbage collection, or checks Utils.hasMemoryAvailable and shows an HTML warning
 * dialog, limited by a flag and a one-minute gap.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.FocusManager;

/**
 * Monitors memory usage.
 *
 */
public class MemoryMonitor {

    private static final Runtime runtime = Runtime.getRuntime();
    /**
     * Set when a warning is shown and cleared only when hasMemoryAvailable(50L) returns false, so
     * consecutive checks where it returns true produce at most one warning.
     */
    private boolean warningShown = false;
    private long lastWarningTime = 0;   //when last memory Message Box was shown.

    public MemoryMonitor(final int interval, final boolean collectGarbage) {
        Runnable task = new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // An interrupt ends the loop and with it the thread.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (!collectGarbage) {
                        if (!Utils.hasMemoryAvailable(50L)) {
                            warningShown = false;
                        } else if (!warningShown && System.currentTimeMillis() - lastWarningTime > 1 * 60 * 1000 && !(FocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() instanceof Dialog)) {
                            warningShown = true;
                            lastWarningTime = System.currentTimeMillis();
                            GuiUtils.showHtmlMessage(null, "You are running low on memory. This may be due to a large number of search results\n" +
                                    "or large documents. Please clear any large searches and deselect large documents.");
                            // Whenever a dialog loses focus, the one-minute gap restarts from that
                            // moment.
                            FocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
                                public void propertyChange(PropertyChangeEvent evt) {
                                    if (evt.getOldValue() instanceof Dialog) {
                                        lastWarningTime = System.currentTimeMillis();
                                    }
                                }
                            });
                        }
                    } else {
                        Logs.logFineFormatted(
                                "before garbage collection, memory used =%,d maximum =%,d total =%,d free =%,d",
                                getRuntime().totalMemory() - getRuntime().freeMemory(),
                                getRuntime().maxMemory(),
                                getRuntime().totalMemory(),
                                getRuntime().freeMemory());
                        // Heap used is computed as total minus free and logged both before and
                        // after the collection request.
                        getRuntime().gc();
                        Logs.logFineFormatted(
                                "after garbage collection, memory used =%,d maximum =%,d total =%,d free =%,d",
                                getRuntime().totalMemory() - getRuntime().freeMemory(),
                                getRuntime().maxMemory(),
                                getRuntime().totalMemory(),
                                getRuntime().freeMemory());
                    }
                }
            }
        };

        Thread thread = new Thread(task);
        // Minimum priority keeps the monitoring from competing with interactive work.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Returns the Runtime captured once at class load.
     */
    public static Runtime getRuntime() {
        return runtime;
    }
}
