package com.nordedex.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import jam.controlpalettes.BasicControlPalette;
import org.virion.jam.controlpanels.ControlPalette;

/**
 * A palette of expandable option panels whose settings are kept in a preferences node, so each
 * new palette on the same node starts with the settings last chosen.
 */
public class ExpandableOptionsControlPalette extends BasicControlPalette implements ControlPalette {

    private final Preferences prefs;
    private boolean restoring = false;

    public ExpandableOptionsControlPalette(Preferences prefs) {
        super(200, DisplayMode.INITIALLY_OPEN);
        this.prefs = prefs;
    }

    /**
     * Sets up the controls, then restores the stored settings over their defaults.
     */
    public void initialize() {
        super.initialize();
        Map<String, Object> settings = new LinkedHashMap<String, Object>();
        getSettings(settings);
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            Object value = entry.getValue();
            String stored = prefs.get(entry.getKey(), null);
            if (stored == null || value == null) continue;
            try {
                if (value instanceof Boolean) entry.setValue(Boolean.valueOf(stored));
                else if (value instanceof Integer) entry.setValue(Integer.valueOf(stored));
                else if (value instanceof Double) entry.setValue(Double.valueOf(stored));
                else if (value instanceof String) entry.setValue(stored);
            } catch (NumberFormatException e) {
                // keep the default
            }
        }
        restoring = true;
        try {
            setSettings(settings);
        } finally {
            restoring = false;
        }
    }

    /**
     * Stores the current settings, then tells the listeners.
     */
    public void fireControlsChanged() {
        if (!restoring) {
            Map<String, Object> settings = new LinkedHashMap<String, Object>();
            getSettings(settings);
            for (Map.Entry<String, Object> entry : settings.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Boolean || value instanceof Number || value instanceof String) {
                    prefs.put(entry.getKey(), value.toString());
                }
            }
        }
        super.fireControlsChanged();
    }
}
