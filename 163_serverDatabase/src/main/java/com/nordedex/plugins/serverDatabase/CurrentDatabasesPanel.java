/*
 * Shows a Swing panel with one Remove button for each child node of the given preferences node,
 * and pressing a button deletes that node from the preferences store. Two labels fill the first
 * grid row. A failure to list the children is only printed.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;

class CurrentDatabasesPanel extends GPanel {
    public CurrentDatabasesPanel(Preferences databaseSettings) {
        add(new Label("Temporary way to remove databases =D"));
        add(new Label(", Requires a restart"));
        try {
            String[] children = databaseSettings.childrenNames();
            // One row for each child plus the label row, in two columns; with no children the
            // panel holds only the labels.
            setLayout(new GridLayout(children.length + 1, 2));
            if(children.length == 0) {
                return;
            }
            for(String name : children) {
                final Preferences databasePrefs = databaseSettings.node(name);
                add(new JButton(new AbstractAction("Remove") {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            databasePrefs.removeNode();
                        } catch (BackingStoreException e1) {
                            e1.printStackTrace();
                        }
                    }
                }));
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }
}
