package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Helpers for showing {@link Options} outside an operation.
 */
public class OptionsUtilities {

    /**
     * Shows options read-only, for example the values stored with a document's history. Every
     * option is disabled and the dialog has only an OK button, so the values are neither edited
     * nor saved as the user's preferences.
     */
    public static void showUneditableOptionsDialogs(Options options) {
        options.setEnabled(false);
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Options"), options.getPanel());
    }
}
