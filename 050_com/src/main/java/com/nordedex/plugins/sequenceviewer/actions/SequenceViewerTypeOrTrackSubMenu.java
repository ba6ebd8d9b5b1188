/*
 * Builds a toolbar submenu over a list of toggle actions, with "Show All", "Show Some..." and one
 * item per action, and titles it by how many of those actions are on. setActions rebuilds every
 * item and the title from the list it receives, so it must be called again whenever the actions or
 * their states change. A per-action item turns every other action off, while the "Show Some..."
 * dialog can leave several on at once.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.components.JCheckBoxList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;

public class SequenceViewerTypeOrTrackSubMenu extends GeneiousAction.SubMenu {
    private final String name;
    /**
     * Set by each setActions call; "Show All" reads it at click time and toggles only actions that
     * are still off.
     */
    private List<GeneiousAction.ToggleAction> currentActions;

    public SequenceViewerTypeOrTrackSubMenu(String name, String description, Icons icons, double toolbarPosition) {
        // The submenu starts with no items; setActions then runs with an empty list, which leaves
        // the menu disabled under its plain name.
        super(new GeneiousActionOptions(name, description, icons).setInMainToolbar(true, toolbarPosition), Collections.<GeneiousAction>emptyList());
        this.name = name;
        setActions(new ArrayList<GeneiousAction.ToggleAction>());
    }

    public void setActions(final List<ToggleAction> actions) {
        this.currentActions = actions;
        List<GeneiousAction> items = new ArrayList<GeneiousAction>();
        GeneiousAction showAllAction = new GeneiousAction("Show All") {
            public void actionPerformed(ActionEvent e) {
                for (ToggleAction action : currentActions) {
                    if (!action.isSelected()) {
                        action.actionToggled(e, true);
                    }
                }
            }
        };
        GeneiousAction showSomeAction = new GeneiousAction("Show Some...") {
            public void actionPerformed(ActionEvent e) {
                showSelectSomeDialog(actions);
            }
        };
        // someSelected becomes true only once a second selected action is seen, and
        // singleSelectedName keeps the first. With actions A, B and C: only B on gives "name: B",
        // all three on gives "name: All", A and B on gives "name: Some", and none on gives the
        // plain name. A one-item list whose action is on shows that action's name, not "All".
        boolean allSelected = true;
        boolean someSelected = false;
        String singleSelectedName = null;
        for (ToggleAction action : actions) {
            if(action.isSelected()) {
                if (singleSelectedName == null) {
                    singleSelectedName = action.getName();
                }
                else {
                    someSelected = true;
                }
            } else {
                allSelected = false;
            }
        }
        if(someSelected) {
            singleSelectedName = null;
        }
        if(singleSelectedName != null) {
            setName(this.name + ": " + singleSelectedName);
        } else if(allSelected && !actions.isEmpty()) {
            setName(this.name + ": All");
        } else if(someSelected) {
            setName(this.name + ": Some");
        } else{
            setName(this.name);
        }
        items.add(showAllAction);
        items.add(showSomeAction);
        items.add(new GeneiousAction.Divider());

        for (ToggleAction action : actions) {
            final ToggleAction finalAction = action;

            GeneiousActionOptions actionOptions = finalAction.getOptions();

            String name = actionOptions.getName();
            // Selected actions get a bold label and disabled ones a gray font, with the bold
            // nested inside the gray when both apply.
            if(action.isSelected()) {
                name = "<b>" + name + "</b>";
            }
            if(!action.isEnabled()) {
                name = "<font color='gray'>" + name + "</font>";
            }
            String html = "<html>" + name + "</html>";

            GeneiousActionOptions modifiedOptions = new GeneiousActionOptions(html, actionOptions.getDescription());
            items.add(new GeneiousAction.ToggleAction(modifiedOptions) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    // A click first turns off every other selected action. If the clicked action
                    // was already on, it stays on and only this menu item's own check state is
                    // cleared.
                    for (ToggleAction otherActions : actions) {
                        if (otherActions != finalAction && otherActions.isSelected()) {
                            otherActions.actionToggled(e, false);
                        }
                    }
                    if (!finalAction.isSelected()) {
                        finalAction.actionToggled(e, selected);
                    } else {
                        setSelected(false);
                    }
                }
            });
        }
        setSubMenuActions(items);
        setEnabled(!actions.isEmpty());
    }


    private void showSelectSomeDialog(List<ToggleAction> actions) {
        List<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
        // Check boxes are created in the same order as the actions, so index i in the loop below
        // pairs each box with its action.
        for (ToggleAction action : actions) {
            JCheckBox checkBox = new JCheckBox(action.getName());
            checkBox.setSelected(action.isSelected());
            checkBoxes.add(checkBox);
        }
        JCheckBoxList checkBoxList = new JCheckBoxList(checkBoxes);
        // On OK, only actions whose box differs from their current state are toggled, with a null
        // event; Cancel changes nothing. The title adds "s" to the menu name, so "Track" gives
        // "Select Tracks".
        if(Dialogs.showOkCancelDialog(new JScrollPane(checkBoxList), "Select " + name + "s", null, Dialogs.DialogIcon.NO_ICON)) {
            for (int i=0; i<checkBoxes.size(); i++) {
                JCheckBox checkBox = checkBoxes.get(i);
                ToggleAction action = actions.get(i);
                if(action.isSelected() != checkBox.isSelected()) {
                    action.actionToggled(null, checkBox.isSelected());
                }
            }            
        }
    }
}
