/*
 * A dialog button action that opens the location of the listener's plugin jar file or folder
 * through FileRevealer, then returns true from performed.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class RevealPluginAction extends Dialogs.DialogAction {
    final PluginLocationDialogListener listener;

    RevealPluginAction(PluginLocationDialogListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    public boolean performed(GDialog gDialog) {
        FileRevealer.reveal(listener.plugin.pluginJarFileOrFolder);
        return true;
    }
}
