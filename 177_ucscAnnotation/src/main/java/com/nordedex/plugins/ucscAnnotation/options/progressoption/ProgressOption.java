/*
 * Shows a task's progress inside an options panel as one of five views: blank, spinner, progress
 * bar, finished, or warning. Work reports through the listener returned by getProgressListener,
 * and each model change asks for a throttled refresh run through ThreadUtilities. refreshState
 * works out the current state from the started flag, the model's progress and errorMessage. It
 * replaces the panel contents only when that state changes. start must be called before anything
 * but the blank view can show, and complete and showError set progress to 1, which yields Finished
 * or Failed.
 */
package com.nordedex.plugins.ucscAnnotation.options.progressoption;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ucscAnnotation.options.progressoption.ProgressState.StateEnum;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * An option that shows a progress bar, and has a {@link ProgressListener} to set the progress.
 * 
 */
public class ProgressOption extends Options.Option<String, JPanel> {
    private ProgressModel progressModel;
    private JPanel panel;

    private long lastUpdateTime = 0L;
    private String errorMessage = null;
    private Throwable error = null;

    /**
     * Begins as NotStarted so that refreshState rebuilds the panel only once the derived state
     * differs from it.
     */
    private ProgressState state = new ProgressState.NotStartedState();
    private boolean started = false;
    
    public void showError(String errorMessage, Throwable error) {
        // complete runs first because it clears errorMessage and refreshes to Finished. The
        // message stored afterwards then survives, and the second refresh sees progress 1 with a
        // message, which gives Failed.
        complete();
        this.errorMessage = errorMessage;
        this.error = error;
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                refreshState();
            }
        });
    }

    public ProgressOption(String name, String label, String defaultValue) {
        super(name, label, defaultValue);
        this.progressModel = new ProgressModel();
        this.progressModel.addListener(new SimpleListener() {
            public void objectChanged() {
                scheduleRefresh(); // Might be being called from a thread other than the Swing thread.  So we schedule on the Swing thread.
            }
        });
    }
    
    public void complete() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                progressModel.setProgress(1);
                errorMessage = null;
                ProgressOption.this.refreshState();
            }
        });
    }

    /**
     * Clears any stored message unless the state is Failed or Finished, and builds a new view only
     * on a state change. It always revalidates, so a known-progress bar picks up the latest
     * fraction even when the view is kept.
     */
    private synchronized void refreshState() {
        StateEnum stateEnum = currentState();
        if(stateEnum != ProgressState.StateEnum.Failed && stateEnum != ProgressState.StateEnum.Finished) {
            errorMessage = null;
        }

        if(state == null || stateEnum != state.state) {
            state = createState(stateEnum);
            state.showIn(panel);
        }
        state.revalidatePanel(panel);
    }

    /**
     * The checks run in order: not started, then negative progress, then any fraction other than
     * exactly 1.0. For example, 0.5 gives KnownProgress, 1.0 with no message gives Finished, and
     * 1.0 with a message gives Failed.
     */
    private StateEnum currentState() {
        if(!started) {
            return StateEnum.NotStarted;
        }
        if(progressModel.isIndeterminate()) {
            return StateEnum.IndeterminateProgress;
        }
        else if(progressModel.getProgress() != 1.0) {
            return StateEnum.KnownProgress;
        }
        else {
            return errorMessage == null ? StateEnum.Finished : StateEnum.Failed;
        }
    }

    private ProgressState createState(StateEnum state) {
        switch(state) {
            case NotStarted:
                errorMessage = null;
                return new ProgressState.NotStartedState();
            case IndeterminateProgress:
                errorMessage = null;
                return new ProgressState.IndeterminateState();
            case KnownProgress:
                errorMessage = null;
                return new ProgressState.KnownProgressState(progressModel);
            case Finished:
                return new ProgressState.FinishedState();
            // Failed reaches this branch, which reads the errorMessage and error stored by
            // showError.
            default:
                return new ProgressState.FailedState(errorMessage, error);
        }
    }

    private void scheduleRefresh() {
        // Drops any refresh asked for within 500 ms of the last scheduled one. For example,
        // changes at 0, 200 and 600 ms schedule refreshes only at 0 and 600.
        if(System.currentTimeMillis() - lastUpdateTime < 500) {
            return;
        }

        Runnable refresh = new Runnable() {
            public void run() {
                refreshState();
            }
        };
        lastUpdateTime = System.currentTimeMillis();
        ThreadUtilities.invokeNowOrLater(refresh);
    }

    public String parseValue(String value) {
        return value;
    }

    protected void setValueOnPanel(JPanel panel, String value) {
        //do nothing
    }

    protected JPanel createPanel() {
        panel = new GPanel(new BorderLayout());
        // Fills the new panel with the current state's view. panel is null before this point, and
        // ProgressState ignores a null panel.
        scheduleRefresh();
        return panel;
    }

    public ProgressListener getProgressListener(){
        return progressModel;
    }

    public void start(){
        // Must be true before the refresh below, otherwise currentState keeps returning
        // NotStarted.
        started = true;

        progressModel.setIndeterminateProgress();
        errorMessage = null;
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                ProgressOption.this.refreshState();
            }
        });
    }

    @Override
    protected JComponent createComponent() {
        return createPanel();
    }

    @Override
    protected void setValueOnComponent(JComponent component, Object value) {
        setValueOnPanel((JPanel)component, (String)value);
    }

    @Override
    public Object getValueFromString(String s) {
        return parseValue(s);
    }

}
