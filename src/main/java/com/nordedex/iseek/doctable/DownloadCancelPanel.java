package com.nordedex.iseek.doctable;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A strip with a button to download the full documents behind the summaries shown and one to
 * cancel the download.
 */
public class DownloadCancelPanel extends JPanel {

    private final JButton downloadButton = new JButton("Download");
    private final JButton cancelButton = new JButton("Cancel");

    public DownloadCancelPanel(ActionListener downloadListener, ActionListener cancelListener) {
        super(new FlowLayout(FlowLayout.TRAILING));
        downloadButton.addActionListener(downloadListener);
        cancelButton.addActionListener(cancelListener);
        add(downloadButton);
        add(cancelButton);
    }

    /**
     * Enables or disables both buttons with the panel.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        downloadButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }
}
