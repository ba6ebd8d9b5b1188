package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;

/**
 * An action of the program itself. It can be semi-disabled: it stays enabled, but running it
 * only shows why it can't run now.
 */
public abstract class NordedexAction extends GeneiousAction {

    private volatile boolean semiDisabled = false;
    private volatile String semiDisabledMessage = null;

    public NordedexAction(GeneiousActionOptions options) {
        super(options);
    }

    /**
     * Does the action; called by actionPerformed unless the action is semi-disabled.
     */
    public abstract void actionDone(ActionEvent e);

    public void actionPerformed(ActionEvent e) {
        if (semiDisabled) {
            Dialogs.showMessageDialog(semiDisabledMessage == null ? getName() + " can't be run now." : semiDisabledMessage);
            return;
        }
        actionDone(e);
    }

    public boolean isSemiDisabled() {
        return semiDisabled;
    }

    public void setSemiDisabled(boolean semiDisabled) {
        this.semiDisabled = semiDisabled;
    }

    /**
     * @param message shown when the semi-disabled action is run
     */
    public void setSemiDisabledMessage(String message) {
        this.semiDisabledMessage = message;
    }
}
