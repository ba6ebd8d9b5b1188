package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

/**
 * A button panel for use at the bottom of Dialogs
 */
public class DialogButtonPanel extends GPanel {
    
    /**
     * Created once in the constructor; OK is always present, whatever the platform.
     */
    private final GButton okButton;
    private final GButton cancelButton;
    private final List<GButton> allButtons = new ArrayList<GButton>();

    /**
     * @param affirmativeAction normally something that will proceed with the dialog (happens when the user clicks "OK"/"Proceed"/"OK").  Must not be null.
     * @param cancelAction if null, no button will be added
     * @param extraActions any additional actions you wish to include in the dialog.
     */
    public DialogButtonPanel(Action affirmativeAction, Action cancelAction, Action... extraActions) {
        this(affirmativeAction, -1, cancelAction, -1, extraActions);
    }

    /**
     * @param affirmativeAction normally something that will proceed with the dialog (happens when the user clicks "OK"/"Proceed"/"OK").  Must not be null.
     * @param okButtonMnemonic mnemonic to be added the affirmative button.  -1 for none.
     * @param cancelAction if null, no button will be added
     * @param cancelButtonMnemonic mnemonic to be added the cancel button.  -1 for none.
     * @param extraActions any additional actions you wish to include in the dialog.
     */
    DialogButtonPanel(Action affirmativeAction, int okButtonMnemonic, Action cancelAction, int cancelButtonMnemonic, Action... extraActions) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        if(affirmativeAction == null) {
            throw new IllegalArgumentException("affirmativeAction cannot be null");
        }
        for(Action action : extraActions) {
            if(action == null) {
                throw new IllegalArgumentException("cannot have a null extraAction");
            }
        }
        // The leading glue takes all spare width, so the buttons sit at the right edge of the
        // panel.
        add(Box.createHorizontalGlue());
        setBorder(new EmptyBorder(5, 0, 5, 0));
        okButton = createButton(affirmativeAction);
        if(okButtonMnemonic >= 0) {
            okButton.setMnemonic(okButtonMnemonic);
        }
        if(cancelAction != null) {
            cancelButton = createButton(cancelAction);
            if(cancelButtonMnemonic >= 0) {
                cancelButton.setMnemonic(cancelButtonMnemonic);
            }
        }
        else {
            cancelButton = null;
        }
        // Extra buttons are created before the platform branch so both orderings add the same
        // instances.
        GButton[] buttons = new GButton[extraActions.length];
        for (int i = 0; i < extraActions.length; i++) {
            Action extraAction = extraActions[i];
            buttons[i] = createButton(extraAction);
        }
        // On Mac the order is cancel, extras, OK, so OK is rightmost; elsewhere it is OK, extras,
        // cancel. allButtons is filled in step with the add calls so that getAllButtons matches
        // the display order.
        if(SystemUtilities.isMac()) {
            if(cancelButton != null) {
                add(cancelButton);
                allButtons.add(cancelButton);
            }
            allButtons.addAll(Arrays.asList(buttons));
            for (GButton button : buttons) {
                add(Box.createHorizontalStrut(5));
                add(button);
            }
            add(Box.createHorizontalStrut(5));
            add(okButton);
            allButtons.add(okButton);
        }
        else {
            add(okButton);
            allButtons.add(okButton);
            allButtons.addAll(Arrays.asList(buttons));
            for (int i = 0; i < buttons.length; i++) {
                GButton button = buttons[i];
                add(Box.createHorizontalStrut(5));
                add(button);
            }
            if(cancelButton != null) {
                add(Box.createHorizontalStrut(5));
                add(cancelButton);
                allButtons.add(cancelButton);
            }
        }
    }

    private GButton createButton(Action action) {
        GButton button = new GButton(action);
        // A minimum width of 0 lets BoxLayout narrow the button when space is short, while its
        // height stays at the preferred height.
        button.setMinimumSize(new Dimension(0, button.getPreferredSize().height));
        return button;
    }

    //keep components from shrinking below their preferred size
    @Override
    public void add(Component comp, Object constraints) {
        // The minimum is pinned to the preferred size measured at the moment of adding; later text
        // or font changes do not update it.
        comp.setMinimumSize(comp.getPreferredSize());
        super.add(comp, constraints);
    }

    /**
     * Returns the button that will execute the "OK"/"Proceed" action passed into the constructor.
     * @return the affirmative button
     */
    public JButton getAffirmativeButton() {
        return okButton;
    }

    /**
     * Returns the button that will execute the "Cancel" action passed into the constructor.  May return null if no cancel action was specified in the constructor.
     * @return a GButton
     */
    public JButton getCancelButton() {
        // Null when the constructor was given no cancelAction.
        return cancelButton;
    }

    /**
     * Returns all buttons in the order they are displayed (left to right) with respect to the current OS.
     * @return a list of buttons
     */
    public List<GButton> getAllButtons() {
        // Holds OK, the extras and cancel (if any) in display order; this is the panel's own list.
        return allButtons;
    }
}
