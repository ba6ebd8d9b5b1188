package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * The tab of a plugin's PluginPreferences: the options panel of editable options built from the
 * values in force, which applyChanges puts in force.
 */
public class PluginPreferencesPane extends AbstractPreferencePane {
    private final PluginPreferences pluginPreferences;
    private Options editedOptions;

    public PluginPreferencesPane(PluginPreferences pluginPreferences) {
        super(pluginPreferences.getTabName());
        this.pluginPreferences = pluginPreferences;
    }

    public Icon getIcon() {
        return null;
    }

    public void buildPanel() {
        removeAll();
        setLayout(new BorderLayout());
        editedOptions = pluginPreferences.createEditableOptions();
        add(editedOptions.getPanel(), BorderLayout.CENTER);
    }

    /**
     * Invalid values are shown and nothing is put in force.
     */
    public boolean applyChanges() {
        if (editedOptions == null) {
            return true;
        }
        String error = editedOptions.verifyOptionsAreValid();
        if (error != null) {
            GuiUtils.showMessage(this, error, "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        pluginPreferences.applyEditedOptions(editedOptions);
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }
}
