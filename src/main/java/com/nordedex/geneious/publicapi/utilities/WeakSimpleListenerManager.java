package com.nordedex.geneious.publicapi.utilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A {@link SimpleListenerManager} that only weakly refers to listeners.
 *
 * This allows us to unregister an object's observers by letting them be garbage collected
 *
 */
public class WeakSimpleListenerManager extends SimpleListenerManager {

    /**
     * Listeners are held weakly and drop out once otherwise unreachable, so callers must keep
     * their own strong reference.
     */
    private final WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();

    @Override
    public void add(SimpleListener simpleListener) {
        listeners.add(simpleListener);
    }

    @Override
    public void remove(SimpleListener simpleListener) {
        listeners.remove(simpleListener);
    }

    @Override
    public void fire() {
        for (SimpleListener listener : listeners.toList()) {
            listener.objectChanged();
        }
    }

    public int size() {
        return listeners.toList().size();
    }

    /**
     * Forwarding a change notification re-fires to this manager's listeners, so it can itself be
     * registered to chain changes.
     */
    @Override
    public void objectChanged() {
        fire();
    }
}
