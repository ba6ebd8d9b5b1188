/*
 * Builds a modal form for an agent that reruns a query on a database service at a chosen interval
 * and stores results in a folder. The constructor blocks in setVisible until the dialog is
 * disposed. The Choose button is the only thing that replaces the destination field after
 * construction. OK refuses a null destination, then closes the dialog and calls createAgent, which
 * reads the spinner, unit combo, check boxes and destination to build a QueryAgent.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.common.privateapi.SmartFolderFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.iseek.plugin.ResultsManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialog that creates an agent running a query on a database service at intervals and
 * storing new results in a destination folder. The constructor shows the dialog and returns once
 * it is closed; on OK the agent is kept by the {@link AgentStore}, enabled, and run at once if asked.
 */
public class CreateAgentDialog extends JDialog {
    /**
     * Parallel to TIME_UNIT_SECONDS: the combo's selected index picks the seconds per unit, so
     * both arrays must keep the same order and length.
     */
    private static final String[] TIME_UNITS = {"Minutes", "Hours", "Days", "Weeks"};
    private static final int[] TIME_UNIT_SECONDS = {60, 60 * 60, 60 * 60 * 24, 60 * 60 * 24 * 7};

    private final DatabaseService databaseService;
    private final Query query;
    private final DocumentOpenerCallback callback;
    /**
     * Starts as the primary local database; it can be null, which is why the label and OK handler
     * check it.
     */
    private WritableDatabaseService destination = CommonUtilities.getPrimaryLocalDatabaseService();

    /**
     * Values 1 to 1000; even 1000 weeks is 604,800,000 seconds, which still fits in an int.
     */
    private final JSpinner frequencyField = new JSpinner(new SpinnerNumberModel(1, 1, 1000, 1));
    private final JComboBox timeUnitCombo = new JComboBox(TIME_UNITS);
    private final JLabel destinationLabel = new JLabel();
    private final JCheckBox cbxStartAgent = new JCheckBox("Run search now", true);
    private final JCheckBox cbxStoreFirstResults = new JCheckBox("Store results of first query", true);
    /**
     * Added to the form only when smart folders are available; otherwise it stays unselected, so
     * createAgent passes false.
     */
    private final JCheckBox cbxSmart = new JCheckBox("Group results into smart folders");

    /**
     * @param callback told about the created agent, or null.
     */
    public CreateAgentDialog(Dialog owner, DatabaseService databaseService, Query query, DocumentOpenerCallback callback) {
        super(owner, "Create Agent", true);
        this.databaseService = databaseService;
        this.query = query;
        this.callback = callback;

        // Index 2 is "Days", so the default interval is one day.
        timeUnitCombo.setSelectedIndex(2); // days
        cbxStoreFirstResults.setToolTipText("If unselected, the agent will ignore any existing documents from your query. " +
                "It will only retrieve documents created in the future.");
        // The first results are only stored when the first search runs now.
        cbxStartAgent.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Both boxes start selected, so this starts enabled. When disabled, its selection
                // is kept but ignored, since createAgent then sets onlyStoreNew to false.
                cbxStoreFirstResults.setEnabled(cbxStartAgent.isSelected());
            }
        });
        JButton chooseButton = new JButton("Choose...");
        chooseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The current destination's ID is passed so the chooser can start from it; a null
                // result (no choice) keeps the previous destination.
                WritableDatabaseService chosen = ResultsManager.selectFolder("Choose Agent Destination", null,
                        destination != null ? destination.getUniqueID() : null, CreateAgentDialog.this, null, null);
                if (chosen != null) {
                    destination = chosen;
                    updateDestinationLabel();
                }
            }
        });
        // Sets the label before pack so the dialog is sized for the real path.
        updateDestinationLabel();

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 4, 4, 4);
        c.gridy = 0;
        panel.add(new JLabel("Search:"), c);
        // REMAINDER ends the row; each following row resets gridwidth to 1 before its first cells.
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(new JLabel("<html><i>" + databaseService.getName() + "</i>: " + query + "</html>"), c);
        c.gridy++;
        c.gridwidth = 1;
        panel.add(new JLabel("Perform search every:"), c);
        panel.add(frequencyField, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(timeUnitCombo, c);
        c.gridy++;
        c.gridwidth = 1;
        panel.add(new JLabel("Save to:"), c);
        panel.add(destinationLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(chooseButton, c);
        c.gridy++;
        panel.add(cbxStartAgent, c);
        c.gridy++;
        panel.add(cbxStoreFirstResults, c);
        if (SmartFolderFactory.hasImplementation()) {
            c.gridy++;
            panel.add(cbxSmart, c);
        }

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Needed because the default destination can be null and the user may never choose
                // one.
                if (destination == null) {
                    Dialogs.showMessageDialog("Please choose a folder to save the agent's results to.", "No Destination", CreateAgentDialog.this, Dialogs.DialogIcon.WARNING);
                    return;
                }
                // The dialog closes first; createAgent, including any immediate run, then
                // continues in this handler on the event thread.
                dispose();
                createAgent();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
        // Modal: this call returns only after OK or Cancel disposes the dialog.
        setVisible(true);
    }

    private void updateDestinationLabel() {
        destinationLabel.setText(destination != null ? destination.getFullPath() : "(none)");
    }

    /**
     * The interval in seconds, e.g. 2 Weeks gives 1209600.
     */
    private int getFrequencySeconds() {
        // The spinner's model holds Integer values; for example, 3 Hours gives 3 × 3600 = 10800.
        return (Integer) frequencyField.getValue() * TIME_UNIT_SECONDS[timeUnitCombo.getSelectedIndex()];
    }

    /**
     * The agent is kept before it is enabled; it runs at once only when asked to.
     */
    private void createAgent() {
        boolean runNow = cbxStartAgent.isSelected();
        // Skipping first results makes sense only for a first run now; when the agent does not run
        // now, it is always false.
        boolean onlyStoreNew = runNow && !cbxStoreFirstResults.isSelected();
        QueryAgent agent = new QueryAgent(query, databaseService, destination, getFrequencySeconds(), onlyStoreNew, cbxSmart.isSelected());
        // AgentStore saves only agents it already holds, so adding it here first lets changes made
        // by enable and the first run be saved.
        AgentStore.addAgent(agent);
        agent.enable();
        if (runNow) {
            agent.runAction(true);
        }
        if (callback != null) {
            // The callback receives the new agent through openDocument.
            callback.openDocument(agent);
        }
    }
}
