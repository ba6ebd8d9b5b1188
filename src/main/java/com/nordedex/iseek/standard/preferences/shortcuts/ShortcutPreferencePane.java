/*
 * Keeps a live list of action options, which an ActionsManager listener updates, and a map of
 * shortcut choices the user has made but not yet applied. buildPanel copies the list, drops any
 * pending choices and gives each named action a button; a click opens KeyStrokeChooser with the
 * shortcuts currently taken, counting pending choices, and records the pick. applyChanges goes
 * through the pending choices in the order they were made, sets each as the action's override
 * shortcut and clears the override on any other action whose stored shortcut equals it. The list
 * is guarded by its own lock because listener callbacks change it while the pane copies it.
 */
package com.nordedex.iseek.standard.preferences.shortcuts;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.standard.preferences.AbstractPreferencePane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

/**
 * Lists the named actions with their keyboard shortcuts. A click on a shortcut lets the user
 * choose another; applyChanges stores the choices as the actions' override shortcuts, taking a
 * reassigned shortcut away from the action that held it.
 */
public class ShortcutPreferencePane extends AbstractPreferencePane {
    /**
     * Only read through snapshotActions, which copies it under the same lock the listener uses.
     */
    private final List<GeneiousActionOptions> actions = new ArrayList<GeneiousActionOptions>();
    /**
     * Holds only non-null keystrokes, because a cancelled dialog stores nothing; the insertion
     * order is the order applyChanges uses.
     */
    private final Map<GeneiousActionOptions, KeyStroke> chosen = new LinkedHashMap<GeneiousActionOptions, KeyStroke>();

    public ShortcutPreferencePane() {
        super("Keyboard Shortcuts");
        // Only action events matter here; viewer and annotation generator events carry no
        // shortcuts and are ignored.
        ActionsManager.addActionManagerListener(new ActionsManager.ActionsManagerListener() {
            public void actionAdded(GeneiousAction action) {
                synchronized (actions) {
                    actions.add(action.getOptions());
                }
            }

            public void actionRemoved(GeneiousAction action) {
                synchronized (actions) {
                    actions.remove(action.getOptions());
                }
            }

            public void viewerAdded(DocumentViewerFactory viewerFactory) {
            }

            public void viewerRemoved(DocumentViewerFactory viewerFactory) {
            }

            public void annotationGeneratorAdded(SequenceAnnotationGenerator annotationGenerator) {
            }

            public void annotationGeneratorRemoved(SequenceAnnotationGenerator annotationGenerator) {
            }
        });
    }

    public Icon getIcon() {
        return null;
    }

    /**
     * A pending choice beats the stored shortcut: an action stored with Ctrl+K and a pending
     * Ctrl+J reports Ctrl+J.
     */
    private KeyStroke currentShortcut(GeneiousActionOptions options) {
        return chosen.containsKey(options) ? chosen.get(options) : options.getShortcut();
    }

    /**
     * The shortcuts in use, after the choices not yet applied.
     */
    private Map<KeyStroke, GeneiousActionOptions> shortcutsInUse() {
        // When two actions share a keystroke, the later one in the snapshot overwrites the
        // earlier, so each keystroke maps to one holder.
        Map<KeyStroke, GeneiousActionOptions> inUse = new HashMap<KeyStroke, GeneiousActionOptions>();
        for (GeneiousActionOptions options : snapshotActions()) {
            KeyStroke keyStroke = currentShortcut(options);
            if (keyStroke != null) {
                inUse.put(keyStroke, options);
            }
        }
        return inUse;
    }

    /**
     * Copying under the lock lets callers iterate while the listener adds or removes actions
     * without disturbing the loop.
     */
    private List<GeneiousActionOptions> snapshotActions() {
        synchronized (actions) {
            return new ArrayList<GeneiousActionOptions>(actions);
        }
    }

    public void buildPanel() {
        removeAll();
        // New buttons show stored shortcuts, so choices from an earlier build would no longer
        // match what is displayed.
        chosen.clear();
        for (final GeneiousActionOptions options : snapshotActions()) {
            if (options.getName() == null || options.getName().length() == 0) {
                continue;
            }
            final JButton button = new JButton(shortcutText(options.getShortcut()));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The taken shortcuts are computed at click time, so choices already made on
                    // other buttons count as in use.
                    KeyStroke keyStroke = KeyStrokeChooser.showKeyStrokeDialog(ShortcutPreferencePane.this, shortcutsInUse(), options);
                    if (keyStroke != null) {
                        chosen.put(options, keyStroke);
                        button.setText(shortcutText(keyStroke));
                    }
                }
            });
            addLabeledComponent(options.getName(), button, false);
        }
    }

    private static String shortcutText(KeyStroke keyStroke) {
        return keyStroke == null ? "None" : GuiUtilities.getStringForKeyStroke(keyStroke);
    }

    public boolean applyChanges() {
        for (Map.Entry<GeneiousActionOptions, KeyStroke> entry : chosen.entrySet()) {
            for (GeneiousActionOptions other : snapshotActions()) {
                // Compares against other actions' stored shortcuts, and by identity so the chosen
                // action never clears itself; choosing Ctrl+S for one action while another stores
                // Ctrl+S sets that other's override to null.
                if (other != entry.getKey() && entry.getValue().equals(other.getShortcut())) {
                    other.setOverrideShortcut(null);
                }
            }
            entry.getKey().setOverrideShortcut(entry.getValue());
        }
        // Emptied so that a second apply repeats nothing; the method never rejects a change.
        chosen.clear();
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }
}
