package com.nordedex.components;

import jam.panels.StatusPanel;
import jam.panels.StatusProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The bar above a document table or at the foot of a dialog: the status of its status provider, an
 * extra message, the document counts, whether the folder is read only, and a busy indicator.
 */
public class StatusBar extends JPanel {

    private final StatusPanel statusPanel = new StatusPanel("");
    private final JLabel extraMessageLabel = new JLabel();
    private final JLabel countsLabel = new JLabel();
    private final JLabel padlockLabel = new JLabel("Read only");
    private final JProgressBar busyBar = new JProgressBar();

    public StatusBar() {
        super(new BorderLayout(0, 0));
        padlockLabel.setToolTipText("The documents here cannot be changed");
        padlockLabel.setVisible(false);
        busyBar.setIndeterminate(true);
        busyBar.setPreferredSize(new Dimension(40, busyBar.getPreferredSize().height));
        busyBar.setVisible(false);
        JPanel eastPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        eastPanel.setOpaque(false);
        eastPanel.add(extraMessageLabel);
        eastPanel.add(countsLabel);
        eastPanel.add(padlockLabel);
        eastPanel.add(busyBar);
        eastPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 2));
        add(statusPanel, BorderLayout.CENTER);
        add(eastPanel, BorderLayout.EAST);
    }

    /**
     * Shows the status of the provider from now on.
     */
    public void setStatusProvider(StatusProvider statusProvider) {
        statusPanel.setStatusProvider(statusProvider);
    }

    public void setPadlockVisible(boolean visible) {
        padlockLabel.setVisible(visible);
    }

    public void setBusy(boolean busy) {
        busyBar.setVisible(busy);
        revalidate();
    }

    /**
     * A message shown beside the status, e.g. from the service; null or empty shows none.
     */
    public void setExtraMessage(String message) {
        extraMessageLabel.setText(message == null ? "" : message);
    }

    /**
     * Shows e.g. "2 of 10 selected (15 total)"; the total is left out when nothing is filtered out.
     */
    public void setDocumentCounts(int selectedCount, int shownCount, int totalCount) {
        String text = selectedCount + " of " + shownCount + " selected";
        if (shownCount != totalCount) {
            text += " (" + totalCount + " total)";
        }
        countsLabel.setText(text);
    }

    /**
     * Clears the status text and the extra message.
     */
    public void clearStatus() {
        statusPanel.statusChanged(StatusPanel.NORMAL, "");
        setExtraMessage(null);
    }
}
