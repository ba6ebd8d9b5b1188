/*
 * Drives one shared status label that shows a message with an activity or pause icon. addTask
 * creates a Status, makes it current and resets the label to hidden, empty text and the icon for
 * its paused flag. setMessage updates the label on the event thread: a non-empty message reveals
 * the hidden label after a delay, and an empty message hides it. Clicking the label flips the
 * current Status between paused and running, notifies its listeners and swaps the icon.
 */
package com.nordedex.utilities;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class GlobalStatusManager {

    private static Icon activityIcon = AnimatedIcon.getActivityIcon();
    private static Icon pauseIcon = IconUtilities.getIcons("pause16.png").getIcon16();
    private static GLabel statusLabel = new GLabel(activityIcon);


    static {

        statusLabel.setSmall(true);
        statusLabel.setName("Global status label");
        statusLabel.setIconTextGap(7);
        statusLabel.setBorder(new EmptyBorder(1, 0, 1, 0));
        // Preferred and minimum widths of zero keep long messages from widening the layout; the
        // height is kept from the label's own font and border.
        statusLabel.setPreferredSize(new Dimension(0, statusLabel.getPreferredSize().height));
        statusLabel.setMinimumSize(new Dimension(0, statusLabel.getPreferredSize().height));
        statusLabel.setVisible(false);
        statusLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks always act on the most recent Status from addTask, not on the one that
                // set the message.
                currentStatus.togglePaused();
            }
        });
    }

    public static class Status {
        private boolean paused;
        private SimpleListenerManager pausedListeners = new SimpleListenerManager();
        /**
         * A single instance per Status, so the task handed to CallSoon.add is the same one later
         * passed to cancel.
         */
        private Runnable showLabelTask = new Runnable() {
            public void run() {
                statusLabel.setVisible(true);
            }
        };


        public Status(boolean paused) {
            statusLabel.setVisible(false);
            statusLabel.setText("");
            this.paused = paused;
            updateIcon();
        }

        public void setToolTipText(String toolTipText) {
            // The html wrapper makes Swing render any markup in the tooltip.
            statusLabel.setToolTipText("<html>" + toolTipText + "</html>");
        }

        public void setMessage(final String message, final int delay) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The show is scheduled only while the label is hidden; later messages just
                    // replace the text.
                    if (message.length() > 0 && !statusLabel.isVisible()) {
                        CallSoon.add(showLabelTask, delay, false);
                    }
                    statusLabel.setText(message);
                    // An empty message also cancels a pending show, so a label that is still
                    // waiting out its delay stays hidden.
                    if (message.length() == 0) {
                        CallSoon.cancel(showLabelTask);
                        statusLabel.setVisible(false);
                    }
                }
            });
        }

        public void addPausedChangeListener(SimpleListener listener) {
            pausedListeners.add(listener);
        }

        private void togglePaused() {
            paused = !paused;
            // Listeners fire before the icon changes, so they see the new paused value but the old
            // icon.
            pausedListeners.fire();
            updateIcon();
        }

        private void updateIcon() {
            if (paused) {
                statusLabel.setIcon(pauseIcon);
            } else {
                statusLabel.setIcon(activityIcon);
            }
        }
    }

    private static Status currentStatus;

    public static Status addTask(boolean paused) {
        // Replaces the previous Status, which keeps its listeners but no longer receives clicks.
        currentStatus = new Status(paused);
        return currentStatus;
    }

    public static JComponent getStatusComponent() {
        return statusLabel;
    }
}
