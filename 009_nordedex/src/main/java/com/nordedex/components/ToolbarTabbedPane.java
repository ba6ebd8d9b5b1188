/*
 * Lays out a toolbar of toggle buttons above a holder that shows exactly one page, acting as a tab
 * switcher. Each button becomes a toggle action, and the action at index i shows tabs.get(i), so
 * buttons and tabs must be in matching order and tabs must have at least as many entries. The
 * constructor picks the first page from a name containing "Geneious", then a stored preference,
 * then the first enabled button, and throws if none can be chosen. Each switch swaps the holder's
 * content, repacks an enclosing dialog and notifies change listeners, who are also notified once
 * after construction.
 */
package com.nordedex.components;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class ToolbarTabbedPane extends JPanel {
    private List<JPanel> pages;
    private GeneiousAction.ToggleAction currentAction;
    private final List<GeneiousAction.ToggleAction> actions = new ArrayList<GeneiousAction.ToggleAction>();

    public ToolbarTabbedPane(List<GeneiousActionOptions> buttons, final List<JPanel> tabs, String toolbarLabel, Preferences preferences, String defaultKey, List<GeneiousActionOptions> disabledButtons) {
        // Keeps the caller's list itself; getSelectedPanel indexes into it.
        this.pages = tabs;
        setOpaque(false);

        // Disabled buttons are matched by identifier, not by object, here and at the fallback
        // checks below.
        List<String> disabledNames = new ArrayList<String>();
        for (GeneiousActionOptions disabledButton : disabledButtons) {
            disabledNames.add(disabledButton.getIdentifier());
        }
        final GPanel optionsHolder = new GPanel(new BorderLayout());
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(preferences, false, true);
        toolbar.setPopupEnabled(false);
        for(final GeneiousActionOptions button : buttons) {
            String name = button.getName();
            // If several names match, the last one becomes currentAction, since each match
            // overwrites it.
            boolean isDefault = name.contains("Geneious");

            double position = button.getMainMenuPosition();
            if(isDefault) {
                // Force the default view first, no matter what the existing preference
                position = 0.01;
            }

            Icons icons;
            if (button.getIcon16() == null) {
                icons = IconUtilities.getCategoryDefaultIcons(button.getCategory());    
            } else {
                icons = new Icons(button.getIcon16(), button.getIcon24());
            }
            final GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new NordedexActionOptions(
                    name,
                    button.getDescription(), icons, null, null, false, false, null, button.isLicensedOnly(), position)) {
                @Override
                public void actionToggled(ActionEvent e, boolean selected) {
                    // Clicking the already selected button would leave nothing selected, so it is
                    // switched back on and no listeners are fired.
                    if (currentAction == this) {
                        setSelected(false);
                        setSelected(true);
                        return;
                    }

                    // currentAction is never null here because the constructor throws otherwise.
                    currentAction.setSelected(false);
                    currentAction = this;
                    // The action's position in actions is the index of its page in tabs.
                    int index = actions.indexOf(this);

                    JPanel newPanel = tabs.get(index);
                    optionsHolder.removeAll();
                    optionsHolder.add(newPanel, BorderLayout.CENTER);

                    optionsHolder.revalidate();
                    optionsHolder.repaint();
                    // Only a JDialog is resized to fit the new page; other windows keep their
                    // size.
                    Window w = SwingUtilities.getWindowAncestor(optionsHolder);
                    if(w instanceof JDialog) {
                        ((JDialog) w).pack();
                    }
                    changeListeners.fire();
                }
            };
            if(isDefault) {
                this.currentAction = action;
            }
            AbstractButton component = toolbar.addAction(action);
            if (disabledNames.contains(button.getIdentifier())) {
                component.setEnabled(false);
            }
            actions.add(action);
        }
        // If nothing is stored under defaultKey, a second key is tried made of defaultKey plus the
        // names of all enabled buttons in order, e.g. "view" with enabled "A" and "B" gives
        // "viewAB".
        StringBuilder key = new StringBuilder(defaultKey);
        String defaultName = preferences.get(key.toString(), null);
        if(defaultName == null) {
            for(GeneiousActionOptions button : buttons) {
                if(!disabledNames.contains(button.getIdentifier())) {
                    key.append(button.getName());
                }
            }
            defaultName = preferences.get(key.toString(), null);
        }
        if(defaultName != null) {
            for(GeneiousAction.ToggleAction action : actions) {
                // A licensed-only action is skipped without a licence; with duplicate names the
                // last match wins.
                if(action.getName().equals(defaultName) && (!action.isLicensedOnly() || License.isLicensed())) {
                    currentAction = action;
                }
            }
        }
        // Also reached when the preferred or "Geneious" button is disabled; the first enabled
        // action then replaces it.
        if(currentAction == null || disabledNames.contains(currentAction.getOptions().getIdentifier())) {
            for(GeneiousAction.ToggleAction action : actions) {
                if(disabledNames.contains(action.getOptions().getIdentifier())) {
                    continue;
                }
                currentAction = action;
                break;
            }
        }

        // Happens when there are no buttons or every button is disabled.
        if (currentAction == null) {
            throw new RuntimeException("current action still null!");
        }

        currentAction.setSelected(true);
        // Deferred because no listener can have been added while the constructor is still running.
        Utils.invokeLater(new Runnable() {
            public void run() {
                changeListeners.fire();
            }
        });
        // tabs.get here needs the same index mapping as in actionToggled.
        optionsHolder.add(tabs.get(actions.indexOf(currentAction)), BorderLayout.CENTER);

        GPanel topPanel = new GPanel(new BorderLayout(5, 0));
        GPanel labelComponent = new GPanel(new BorderLayout(5, 0));
        labelComponent.add(new GLabel(toolbarLabel, false), BorderLayout.WEST);
        labelComponent.add(toolbar, BorderLayout.CENTER);
        topPanel.add(labelComponent, BorderLayout.WEST);
        // An empty panel takes the spare width, so the label and toolbar stay at their preferred
        // width on the left.
        GPanel temporary = new GPanel();
        topPanel.add(temporary, BorderLayout.CENTER);
        // A 1 pixel light gray line under the toolbar, with 3 pixels of space above it.
        topPanel.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, Color.lightGray), new EmptyBorder(0, 0, 3, 0)));

        setLayout(new BorderLayout(0, 5));
        add(topPanel, BorderLayout.NORTH);
        add(optionsHolder, BorderLayout.CENTER);
    }

    /**
     * Returns -1 only if currentAction were not in actions, which the constructor rules out.
     */
    public int getSelectedIndex() {
        return actions.indexOf(currentAction);
    }

    public JPanel getSelectedPanel() {
        return pages.get(getSelectedIndex());
    }

    public GeneiousActionOptions getSelectedButton() {
        return actions.get(getSelectedIndex()).getOptions();
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor's listener code is created.
     */
    private SimpleListenerManager changeListeners = new SimpleListenerManager();

    public void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(SimpleListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Compares identifiers with equals, so each identifier in buttons must be non-null.
     */
    private boolean containsByIdentifier(List<GeneiousActionOptions> buttons, GeneiousActionOptions button) {
        for (GeneiousActionOptions option : buttons) {
            if (option.getIdentifier().equals(button.getIdentifier())) {
                return true;
            }
        }
        return false;
    }
}
