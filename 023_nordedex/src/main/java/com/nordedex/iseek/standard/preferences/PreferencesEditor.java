/*
 * Lets the user edit the raw name/value entries of the user-editable preferences node in an
 * OK/Cancel dialog. The private constructor reads every key of the node into a working list and
 * keeps a snapshot of it. The editor panel edits the working list. Only an OK answer calls save,
 * which writes each current pair and removes keys that were loaded but are no longer listed.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.NameAndValue;
import com.nordedex.components.NameValuePairEditorPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

public class PreferencesEditor extends JPanel {
    private final List<NameAndValue> values = new ArrayList<NameAndValue>();
    /**
     * Snapshot of the pairs as loaded. save uses it to find keys the user deleted. It is a
     * separate list, so rows added to or removed from the working list do not change it.
     */
    private final List<NameAndValue> initialValues;
    private final Preferences prefs = UserEditablePreferences.getUserEditablePreferences();

    private PreferencesEditor() {
        super(new BorderLayout());
        try {
            populateValues(values, prefs);
        } catch (BackingStoreException e) {
            // A failing backing store aborts construction, so no dialog is shown.
            throw new RuntimeException(e);
        }
        initialValues = new ArrayList<NameAndValue>(values);
        NameValuePairEditorPanel panel = new NameValuePairEditorPanel(values, 10, false);

        this.add(new GLabel("<html>This window allows editing of advanced preferences consisting of name/value pairs." +
                " You should only edit these values if you know what you are doing.</html>"), BorderLayout.NORTH);
        this.add(panel, BorderLayout.CENTER);
    }

    public static void showPreferencesEditorDialog() {
        PreferencesEditor editor = new PreferencesEditor();
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Edit Preferences", null, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(800);
        options.setMaxHeight(600);
        if(Dialogs.showDialog(options, editor) == Dialogs.OK) {
            editor.save();
        }
    }

    private void save() {
        // Starts with every loaded key. Each key still present is struck off, so only deleted keys
        // remain.
        Set<String> keysToRemove = new HashSet<String>();
        for(NameAndValue nv : initialValues) {
            keysToRemove.add(nv.getName());
        }
        for (NameAndValue nv : values) {
            prefs.put(nv.getName(), nv.getValue());
            keysToRemove.remove(nv.getName());
        }
        // Example: keys a and b are loaded, and the user deletes b and adds c. Then a and c are
        // put, b remains in the set, and b is removed from the node.
        for(String nv : keysToRemove) {
            prefs.remove(nv);
        }
    }

    private void populateValues(List<NameAndValue> values, Preferences prefs) throws BackingStoreException {
        // With no preferences node the list stays empty, so the editor opens with no rows.
        if(prefs == null) {
            return;
        }
        for(String key : prefs.keys()) {
            values.add(new NameAndValue(key, prefs.get(key, "")));
        }
    }

}
