/*
 * Edits a GeneiousPreferences set as text fields and check boxes and saves accepted values in the
 * java.util.prefs user node for this package, under the key code + "." + preference code.
 * buildPanel must run before applyChanges. It makes one editor for each string or check-box
 * preference, seeded from the saved value or else the current one, and records each pair in the
 * two maps that applyChanges walks. applyChanges pushes each editor's value into prefs and saves
 * it only if prefs accepts it.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousCheckBoxPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousStringPreference;
import com.nordedex.utilities.GuiUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class GeneiousPreferencePane extends AbstractPreferencePane {
    private Icon icon;
    private GeneiousPreferences prefs;
    /**
     * Each map links a preference object to its editor. Because they are HashMaps, applyChanges
     * visits them in no set order.
     */
    public Map prefTextField = new HashMap();
	public Map prefCheckBox = new HashMap();
	
	/**
	 * Shared by every pane, whose keys differ only by their code prefix: pane "blast" with
	 * preference "timeout" uses "blast.timeout".
	 */
	private static Preferences userPreferences = Preferences.userNodeForPackage(GeneiousPreferencePane.class);
    private String code;

    public GeneiousPreferencePane(String title, String code, GeneiousPreferences prefs, Icon icon) {
        super(title);
        this.code = code;
        this.icon = icon;
        this.prefs = prefs;
    }

    /**
     * Hands the values saved under "code.prefCode" back to prefs, so a plugin starts with the
     * values last applied in its pane. Null prefs registers nothing.
     */
    public static void registerPreferences(GeneiousPreferences prefs, String code) {
        if (prefs == null) {
            return;
        }
        for (GeneiousPreference pref : prefs.getPreferences()) {
            String key = code + "." + pref.getCode();
            // Only keys already saved are read, so unsaved preferences keep their current value. A
            // saved check-box value other than true or false reads as false.
            if (pref instanceof GeneiousStringPreference && userPreferences.get(key, null) != null) {
                prefs.setValue(pref.getCode(), userPreferences.get(key, null));
            } else if (pref instanceof GeneiousCheckBoxPreference && userPreferences.get(key, null) != null) {
                prefs.setValue(pref.getCode(), userPreferences.getBoolean(key, false));
            }
        }
    }

    public final Icon getIcon() {
        return icon;
    }

    public final void buildPanel(){
        // Clears the old components and map entries so building again does not duplicate editors.
        removeAll();
        prefTextField.clear();
        prefCheckBox.clear();

        for (GeneiousPreference pref : prefs.getPreferences()) {
            JComponent prefEditor;
            // Preferences of any other type get no editor and are never applied.
            if (pref instanceof GeneiousStringPreference) {
                GeneiousStringPreference stringPref = (GeneiousStringPreference)pref;
                String defaultValue = userPreferences.get(code+"."+pref.getCode(), stringPref.getCurrentValue());
                prefEditor = new JTextField(defaultValue, 2);
                this.addComponentWithLabel(pref.getName(), prefEditor, false);
                prefTextField.put(stringPref, prefEditor);
            } else if (pref instanceof GeneiousCheckBoxPreference) {
                GeneiousCheckBoxPreference checkBoxPref = (GeneiousCheckBoxPreference)pref;
                boolean defaultValue = userPreferences.getBoolean(code+"."+pref.getCode(), checkBoxPref.getCurrentValue());
                // The check box carries its own label, so it is added without a separate one.
                prefEditor = new JCheckBox(pref.getName(), defaultValue);
                this.addComponent(prefEditor,false);
                prefCheckBox.put(checkBoxPref, prefEditor);
            }
        }
    }


    /**
     * A null message shows nothing.
     */
    private void showError(String error) {
        if (error != null) {
            GuiUtils.showMessage(this, error, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * A rejected value shows its error message and is not saved, but the remaining values are
     * still applied. Two text fields with one rejected give one error dialog, one saved key and a
     * result of false.
     */
    public final boolean applyChanges() {
        boolean ok = true;
        Iterator iterator = prefTextField.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            GeneiousStringPreference pref = (GeneiousStringPreference)entry.getKey();
            String prefCode = pref.getCode();
            String value = ((JTextField)entry.getValue()).getText();
            String error = prefs.setValue(prefCode, value);
            if (error != null) {
                showError(error);
                ok = false;
            } else {
                userPreferences.put(code+"."+prefCode,value);
            }
        }


		for (Object o : prefCheckBox.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			GeneiousCheckBoxPreference pref = (GeneiousCheckBoxPreference) entry.getKey();
			String prefCode = pref.getCode();
			boolean value = ((JCheckBox) entry.getValue()).isSelected();
			String error = prefs.setValue(prefCode, value);
			if (error != null) {
				showError(error);
				ok = false;
			} else {
				userPreferences.putBoolean(code + "." + prefCode, value);
			}
		}
		return ok;
	}

    @Override
    public final boolean isReadOnly() {
        return false;
    }
}
