/*
 * ObjectiveButton is a Swing button labelled with the given label plus " Picking Weights" that
 * opens the given objective Options in a dialog when clicked. Before showing the dialog it records
 * each option's value by name. If the dialog returns false, meaning it was cancelled, it writes
 * those values back so that edits made in the dialog do not persist.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;

class ObjectiveButton extends JButton {
    private Options objectiveInput;
    private final String label;

    ObjectiveButton(String label, final Options objectiveInput) {
        this.label = label;
        // The label field must be set before this call, because buttonLabel reads it.
        setText(buttonLabel());
        this.objectiveInput = objectiveInput;
        setToolTipText("Change the weight of parameters used to decide which primers and DNA probes are best");
        // The listener forwards to the button's own public actionPerformed method.
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ObjectiveButton.this.actionPerformed(e);
            }
        });
    }

    private String buttonLabel() {
        return label + " Picking Weights";
    }

    public void actionPerformed(ActionEvent e) {
        Map<String, Object> originalState = new HashMap<String, Object>();
        for(Options.Option option : objectiveInput.getOptions()) {
            originalState.put(option.getName(), option.getValue());
        }
        if(!Dialogs.showOptionsDialog(objectiveInput, buttonLabel(), false, getParent(e))) {
            // Dialog was cancelled, so restore the previous values
            for(Map.Entry<String, Object> entry : originalState.entrySet()) {
                Options.Option option = objectiveInput.getOption(entry.getKey());
                // Options that can no longer be found by name are skipped instead of causing a
                // failure.
                if(option != null) {
                    option.setValue(entry.getValue());
                }
            }
        }
    }

    private JComponent getParent(ActionEvent e) {
        Object source = e.getSource();
        // A source that is not a component gives the dialog a null parent.
        return source instanceof JComponent ? (JComponent)source : null;
    }
}
