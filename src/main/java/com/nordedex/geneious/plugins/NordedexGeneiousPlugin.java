/*
 * Base for plugins, giving a fixed author string, no help text, and a helper that tells the user a
 * feature needs the pro version.
 */
package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

public abstract class NordedexGeneiousPlugin extends GeneiousPlugin {

    public String getAuthors() {
        return "Example Vendor";
    }

    public String getHelp() {
        return null;
    }

    /**
     * The argument starts the message, as in "X requires the pro version of Geneious"; the dialog
     * is non-modal, so the call returns without waiting for the user.
     */
    public static void tellUserTheyNeedPro(String wouldNeedPro) {
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Exporter not available", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setModal(false);
        String wouldNeedProError = wouldNeedPro + " requires the pro version of Geneious.  " + "Visit <A href=\"http"+"://www.product.example\">http"+"://www.product.example</a> to find out how to purchase Geneious Pro.";
        Dialogs.showDialog(dialogOptions,
                wouldNeedProError);
    }
}
