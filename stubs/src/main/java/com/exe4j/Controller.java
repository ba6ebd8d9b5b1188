/*
 * Stand-in for com.exe4j.Controller, the interface to the native launcher host (exe4j) that starts
 * the program; no registry serves it. Without that launcher no second start is passed on, so the
 * registered listeners are kept but never told.
 */
package com.exe4j;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Controller {

    private static final List<StartupListener> startupListeners = new CopyOnWriteArrayList<StartupListener>();

    private Controller() {
    }

    /**
     * Told when the launcher is started again while the program runs.
     */
    public interface StartupListener {

        /**
         * @param parameters the command line of the new start, as one string
         */
        void startupPerformed(String parameters);
    }

    public static void registerStartupListener(StartupListener listener) {
        startupListeners.add(listener);
    }
}
