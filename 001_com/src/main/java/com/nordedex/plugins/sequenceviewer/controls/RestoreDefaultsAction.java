/*
 * Dialog button action that, when pressed, resets the Options object given to its constructor to
 * its default values with restoreDefaults, then returns false from performed.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;

class RestoreDefaultsAction extends Dialogs.DialogAction {
    private final Options options;

    RestoreDefaultsAction(SequenceViewerControls$4 this$1, String label, Options options) {
        super(label);
        this.options = options;
    }

    @Override
    public boolean performed(GDialog dialog) {
        options.restoreDefaults();
        return false;
    }
}
