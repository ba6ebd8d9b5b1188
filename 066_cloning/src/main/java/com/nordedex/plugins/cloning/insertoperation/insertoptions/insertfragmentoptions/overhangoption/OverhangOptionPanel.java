/*
 * Shows a short summary of both overhang treatments next to a Modify button. The panel owns a
 * BothOverhangOptions built from the source sequence, and the button opens it in a dialog. When
 * that dialog returns true, notifyChanged refreshes the summary and pushes the treated sequence
 * into the owning OverhangOption as its value.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.JTextComponent;

/**
 * Panel for the dual overhangs option. Displays the current status of overhangs and allows the user
 * to modify their treatment.
 */
class OverhangOptionPanel extends JPanel {

    private final BothOverhangOptions bothOverhangOptions;
    private final JTextComponent jDescription;
    private final OverhangOption jOption;

    OverhangOptionPanel(NucleotideSequenceDocument sourceSequence, OverhangOption jOption) {
        this.jOption = jOption;
        setLayout(new GridBagLayout());
        // The text component and bothOverhangOptions must both exist before setDescriptionText
        // runs below, which fixes the order of these three calls.
        jDescription = getDescriptionComponent();
        bothOverhangOptions = CreateBothOverhangOptions(sourceSequence);
        setDescriptionText();
        JPanel bothOverhangOptionsPanel = new JPanel();
        bothOverhangOptionsPanel.setLayout(new FlowLayout());
        bothOverhangOptionsPanel.add(jDescription);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        // RELATIVE makes the description panel the next-to-last cell of its row and REMAINDER
        // makes the button panel the last, so both sit on one row.
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        add(bothOverhangOptionsPanel, gridBagConstraints);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(getModifyButtonPanel(), gridBagConstraints);
    }

    BothOverhangOptions getBothOverhangOptions() {
        return bothOverhangOptions;
    }

    private BothOverhangOptions CreateBothOverhangOptions(NucleotideSequenceDocument sourceSequence) {
        return new BothOverhangOptions(sourceSequence);
    }

    private void setDescriptionText() {
        jDescription.setText(bothOverhangOptions.describe());
    }

    private JPanel getModifyButtonPanel() {
        JPanel panel = new GPanel();
        JButton modifyButton = new JButton("Modify");
        modifyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The summary and the option value change only when showOptionsDialog returns
                // true.
                if (Dialogs.showOptionsDialog(bothOverhangOptions, "Overhangs", true)) {
                    notifyChanged();
                }
            }
        });
        panel.add(modifyButton);
        return panel;
    }

    /**
     * Refreshes the summary first, then sets the option value to the treated document, which is
     * the untreated source when neither end has a treatment.
     */
    void notifyChanged() {
        setDescriptionText();
        jOption.setValue(bothOverhangOptions.getOverhangSequence());
    }

    private JTextPane getDescriptionComponent() {
        JTextPane textPane = new GTextPane();
        // Read-only and transparent so that the summary, which may contain a newline and a tab,
        // reads like a label.
        textPane.setEditable(false);
        textPane.setOpaque(false);
        return textPane;
    }
}
