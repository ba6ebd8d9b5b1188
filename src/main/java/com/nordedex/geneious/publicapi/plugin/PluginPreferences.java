package com.nordedex.geneious.publicapi.plugin;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A tab of the program's preferences that a plugin adds. The values are kept as the user's
 * preferences of the options; {@link #getActiveOptions()} holds the values in force.
 */
public abstract class PluginPreferences<T extends Options> {
    private T activeOptions;
    private final SimpleListenerManager activeOptionsChangedListeners = new SimpleListenerManager();

    /**
     * @return new options for this tab.
     */
    protected abstract T createOptions();

    /**
     * @return the name of the tab.
     */
    public abstract String getTabName();

    /**
     * @return the options with the values in force, restored from the user's preferences on first use.
     */
    public synchronized T getActiveOptions() {
        if (activeOptions == null) {
            activeOptions = createOptions();
            activeOptions.restorePreferences();
        }
        return activeOptions;
    }

    /**
     * @return new options showing the values in force, for the user to edit; pass them to
     * {@link #applyEditedOptions(Options)} to put the changes in force.
     */
    public T createEditableOptions() {
        T options = createOptions();
        options.valuesFromXML(getActiveOptions().valuesToXML("values"));
        return options;
    }

    /**
     * Puts the values of edited options in force, saves them and tells the listeners.
     */
    public void applyEditedOptions(T editedOptions) {
        T newActive = createOptions();
        newActive.valuesFromXML(editedOptions.valuesToXML("values"));
        newActive.savePreferences();
        synchronized (this) {
            activeOptions = newActive;
        }
        activeOptionsChangedListeners.fire();
    }

    /**
     * The listener is told when new values are put in force.
     */
    public void addActiveOptionsChangedListener(SimpleListener listener) {
        activeOptionsChangedListeners.add(listener);
    }

    @Override
    public String toString() {
        return getTabName();
    }
}
