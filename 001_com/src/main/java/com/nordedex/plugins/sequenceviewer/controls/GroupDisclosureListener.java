/*
 * Keeps a group panel's visibility, and its saved expansion preference under the group name, in
 * step with its disclosure button. Opening also scrolls the annotations panel to show the newly
 * visible group.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

import org.virion.jam.disclosure.DisclosureListener;

class GroupDisclosureListener implements DisclosureListener {

    final JPanel panel;
    final Preferences preferences;
    final String groupName;
    final AnnotationControls owner;
    GroupDisclosureListener(AnnotationControls owner, JPanel panel, Preferences preferences, String groupName) {
        this.owner = owner;
        this.panel = panel;
        this.preferences = preferences;
        this.groupName = groupName;
    }

    public void opening(Component c) {
    }

    public void opened(Component c) {
        panel.setVisible(true);
        // scroll down...
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                owner.annotationsPanel.scrollRectToVisible(panel.getBounds());
            }
        });
        // Saved under the group name in the expansion node, which buildGroupPanels reads as the
        // initial state.
        preferences.putBoolean(groupName, true);
    }

    public void closing(Component c) {
    }

    public void closed(Component c) {
        panel.setVisible(false);
        preferences.putBoolean(groupName, false);
    }
}
