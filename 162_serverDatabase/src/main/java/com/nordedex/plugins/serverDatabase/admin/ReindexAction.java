/*
 * Menu action that asks the user to confirm re-indexing a named database. On yes, it opens a
 * progress frame and starts a background thread named after the database. The database name is
 * kept so that both the dialog texts and the thread name can show it.
 */
package com.nordedex.plugins.serverDatabase.admin;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

class ReindexAction extends GeneiousAction {
    final String databaseName;

    ReindexAction(String name, String description, Icons icons, GeneiousActionOptions.Category category, GeneiousActionOptions.MainMenu main, boolean isPopup, boolean isToolbar, KeyStroke keyStroke, final String databaseName) {
        super(name, description, icons, category, main, isPopup, isToolbar, keyStroke);
        this.databaseName = databaseName;
    }

    public void actionPerformed(ActionEvent e) {
        // Choosing no returns at once, and neither the progress frame nor the thread is created.
        if(Dialogs.showYesNoDialog("Are you sure you want to re-index this database?  Depending on the amount of documents you have, this could possibly take a long time.\n\n" +
                "  However you can still use "+Program.name()+" while the indexing is being done, but if you choose "+
                "to cancel the indexing or close "+Program.name()+" none of the indexing will be applied.", "Are you sure?",
                GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION)) {
            new ProgressFrame("Re-indexing all documents in " + databaseName, "Re-indexing...", 1000L, true);
            // The thread starts only after the progress frame exists, and it is given this action
            // as its reference.
            new ReindexThread(this, "reindexing " + databaseName).start();
        }
    }
}
