/*
 * Notifies license-change listeners on the Swing event thread. fireChanged queues one task, which
 * first fires the strongly held listeners and then calls each weakly held one. Strong and weak
 * listeners are registered and removed through separate methods.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.Utils;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class LicenseListeners {
    private static final SimpleListenerManager listeners = new SimpleListenerManager() {
        @Override
        public void fire() {
            // Fails unless called on the dispatch thread, which fireChanged ensures through
            // invokeLater.
            Utils.assertIsDispatchThread();
            super.fire();
        }
    };

    private static final WeakReferenceList<SimpleListener> weakListeners
            = new WeakReferenceList<SimpleListener>();

    static void fireChanged() {
        // Can be called from any thread. Listeners run later on the event dispatch thread, not
        // before this method returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                listeners.fire();

                for(SimpleListener sl : new WeakReferenceList<SimpleListener>(weakListeners)) {
                    sl.objectChanged();
                }
            }
        });
    }

    public static void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SimpleListener listener) {
        listeners.remove(listener);
    }

    public static void addWeakListener(SimpleListener listener) {
        weakListeners.add(listener);
    }

    public static void removeWeakListener(SimpleListener listener) {
        weakListeners.remove(listener);
    }
}
