/*
 * Defines one view per stage of a progress display, each tagged with its StateEnum value, which
 * ProgressOption compares to decide whether to swap views. showIn replaces a panel's contents with
 * the state's component in the centre, and revalidatePanel redraws the panel; both do nothing for
 * a null panel. Only the known-progress view reads the model, pushing its fraction into a bar on
 * each revalidate. The failed view wraps the message and error in a warning label.
 */
package com.nordedex.plugins.ucscAnnotation.options.progressoption;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.ucscAnnotation.options.WarningLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

abstract class ProgressState {
    /**
     * Compared with the freshly derived state to decide whether a new view has to be built.
     */
    final StateEnum state;

    enum StateEnum {
        NotStarted, IndeterminateProgress, KnownProgress, Finished, Failed
    }

    abstract Component getComponent();

    void revalidatePanel(JPanel panel) {
        if(panel == null) {
            return;
        }
        panel.revalidate();
        panel.repaint();
    }

    ProgressState(StateEnum state) {
        this.state = state;
    }

    void showIn(JPanel panel) {
        if(panel == null) {
            return;
        }
        panel.removeAll();
        Component component = getComponent();
        if(component != null) {
            panel.add(component, BorderLayout.CENTER);
        }
    }

    static class NotStartedState extends ProgressState {
        NotStartedState() {
            super(StateEnum.NotStarted);
        }

        @Override
        Component getComponent() {
            // A one-space label rather than an empty one keeps a line of text's height, so the
            // panel does not shrink to nothing.
            return new JLabel(" ");
        }
    }

    static class IndeterminateState extends ProgressState {
        /**
         * Built once per state object, so the same animated label is reused on every refresh while
         * progress stays indeterminate.
         */
        private JLabel spinnerLabel = new JLabel(" ", AnimatedIcon.getActivityIcon(), SwingConstants.LEFT);
        IndeterminateState() {
            super(StateEnum.IndeterminateProgress);
        }

        @Override
        Component getComponent() {
            return spinnerLabel;
        }
    }

    private static JProgressBar createProgressBar() {
        // The 0 to 100 range matches the percentage that KnownProgressState computes from the
        // model's fraction.
        JProgressBar progressBar = new JProgressBar(0, 100);
        // The client property asks look-and-feels that support it for the smallest bar size. The
        // width is then fixed at 80 pixels while the default height is kept.
        progressBar.putClientProperty("JComponent.sizeVariant","mini");
        progressBar.setPreferredSize(new Dimension(80, progressBar.getPreferredSize().height));
        return progressBar;
    }

    private static JPanel createProgressPanel(JProgressBar progressBar){
        JPanel panel = new GPanel();
        panel.setLayout(new BorderLayout());
        // West placement keeps the bar at its preferred 80-pixel width instead of stretching it
        // across the panel.
        panel.add(progressBar, BorderLayout.WEST);
        return panel;
    }

    static class KnownProgressState extends ProgressState {
        private JProgressBar progressBar;
        private ProgressModel progress;
        private JPanel panel;

        KnownProgressState(ProgressModel progressModel) {
            super(StateEnum.KnownProgress);
            this.progress = progressModel;
            progressBar = createProgressBar();
            panel = createProgressPanel(progressBar);
        }

        @Override
        Component getComponent() {
            return panel;
        }

        @Override
        void revalidatePanel(JPanel panel) {
            // Truncates the fraction to a whole percent before redrawing, so 0.456 becomes 45 and
            // 1.0 becomes 100.
            progressBar.setValue((int)(progress.getProgress() * 100));
            super.revalidatePanel(panel);
        }
    }

    static class FinishedState extends ProgressState {
        FinishedState() {
            super(StateEnum.Finished);
        }

        @Override
        Component getComponent() {
            return new JLabel(" ");
        }
    }

    static class FailedState extends ProgressState {
        private WarningLabel warningLabel;

        FailedState(String errorMessage, Throwable error) {
            super(StateEnum.Failed);
            warningLabel = new WarningLabel(errorMessage) {
                @Override
                protected void showError(Throwable error) {
                    r.a(error, error instanceof DocumentOperationException, "Error", Dialogs.DialogIcon.INFORMATION);
                }
            };
            warningLabel.setError(error);
        }

        @Override
        Component getComponent() {
            return warningLabel;
        }
    }
}
