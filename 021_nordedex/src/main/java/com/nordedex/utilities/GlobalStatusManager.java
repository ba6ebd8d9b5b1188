package com.nordedex.utilities;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.publicapi.components.GLabel;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import jebl.math.MachineAccuracy;
import jebl.util.ProgressListener;

/**
 * Manages a global application status: tasks report their activity through progress listeners
 * to a shared status component.
 */
public class GlobalStatusManager {
    /**
     * The label to which the messages are set.  Icon is the activity icon
     */
    private static GLabel statusLabel;

    static {
        // A single label is shared by every task. It is created once when the class loads and
        // stays hidden until the first message arrives.
        statusLabel = new GLabel(AnimatedIcon.getActivityIcon());
        statusLabel.setSmall(true);
        statusLabel.setName("Global status label");
        statusLabel.setIconTextGap(7);
        statusLabel.setBorder(new EmptyBorder(1, 0, 1, 0));
        // A zero preferred and minimum width lets the label shrink instead of widening its
        // container. Only the height taken from the text and icon is kept.
        statusLabel.setPreferredSize(new Dimension(0, statusLabel.getPreferredSize().height));
        statusLabel.setMinimumSize(new Dimension(0, statusLabel.getPreferredSize().height));
        statusLabel.setVisible(false);
    }

    /**
     * Return a ProgressListener, which controls the global application status from an arbitrary thread.
     * @return a progress listener which is used to trigger global status reporting.
     *
     */
    public static ProgressListener addTask() {
        return new ProgressListener() {
            protected void _setProgress(double progress) {
                // Only completion hides the label, and the double is compared with a tolerance
                // rather than exactly. Intermediate values change nothing.
                if (MachineAccuracy.same(1.0, progress)) {
                    // Listeners may be called from any thread, so Swing updates are queued onto
                    // the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            statusLabel.setVisible(false);
                        }
                    });
                }
            }
            protected void _setIndeterminateProgress() {
                // Do nothing: we don't support indeterminate progress at the moment
            }
            // Every message shows the label. With several tasks the last message wins, and the
            // first task to finish hides it for all of them.
            protected void _setMessage(final String message) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        statusLabel.setVisible(true);
                        statusLabel.setText(message);
                    }
                });
            }
            // Tasks reported here can never be cancelled through the status.
            public boolean isCanceled() { return false; }
        };
    }

    /**
     * @return The component which displays the status messages
     */
    public static JComponent getStatusComponent() {
        return statusLabel;
    }
}
