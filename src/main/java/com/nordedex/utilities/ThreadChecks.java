package com.nordedex.utilities;

import javax.swing.SwingUtilities;

/**
 * Checks, while assertions are enabled, that code runs on the thread it must run on.
 */
public class ThreadChecks {

    /**
     * Checks that the caller is on the Swing event dispatch thread, which owns the user interface state.
     */
    public static void checkThread() {
        assert SwingUtilities.isEventDispatchThread() : "Called from " + Thread.currentThread().getName() + " rather than the Swing event thread";
    }
}
