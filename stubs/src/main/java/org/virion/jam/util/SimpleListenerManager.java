/*
 * Stand-in for org.virion.jam.util.SimpleListenerManager, outside code that no registry serves
 * (Debian's jam.jar has no such class): keeps a list of SimpleListeners and tells them of a change.
 */
package org.virion.jam.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners of one object and fires them in the order they were added. A listener may
 * add or remove listeners while being fired; that takes effect from the next fire.
 * <p>
 * A manager is itself a SimpleListener, so it can be registered to pass a change on.
 */
public class SimpleListenerManager implements SimpleListener {

    private final List<SimpleListener> listeners = new CopyOnWriteArrayList<SimpleListener>();

    public void add(SimpleListener listener) {
        listeners.add(listener);
    }

    public void remove(SimpleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Calls objectChanged on every listener.
     */
    public void fire() {
        for (SimpleListener listener : listeners) {
            listener.objectChanged();
        }
    }

    public void objectChanged() {
        fire();
    }
}
