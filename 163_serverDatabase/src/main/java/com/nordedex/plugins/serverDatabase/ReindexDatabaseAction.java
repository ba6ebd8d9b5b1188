/*
 * Confirms with the user through a yes/no dialog, then re-indexes the database of the given
 * ServerDatabaseService on a separate ReindexThread while a ProgressFrame shows the work. The
 * dialog warns that cancelling or closing the program discards the indexing. Nothing happens when
 * the user answers no.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

//we want to re-index this database
class ReindexDatabaseAction extends GeneiousAction {
    /**
     * The service whose database is re-indexed; its root unique id names the progress frame and
     * the thread.
     */
    final ServerDatabaseService service;

    ReindexDatabaseAction(ServerDatabaseService service, String name, String description, Icons icons,
            GeneiousActionOptions.Category category, GeneiousActionOptions.MainMenu mainMenuLocation, boolean includeInContextMenu,
            boolean toggleWhenSelected, KeyStroke keyStroke) {
        super(name, description, icons, category, mainMenuLocation, includeInContextMenu, toggleWhenSelected, keyStroke);
        this.service = service;
    }

    public void actionPerformed(ActionEvent e) {
        //ask user if they are really sure
        boolean result = Dialogs.showYesNoDialog("Are you sure you want to re-index this database?  Depending " +
                "on the amount of documents you have, this could possibly take a long time.\n\n  " +
                "However you can still use " + Program.name() +" while the indexing is being done, but if you " +
                "choose to cancel the indexing or close " + Program.name() + " none of the indexing will be applied.",
                "Are you sure?", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
        if(result) {
            final ProgressFrame frame = new ProgressFrame(
                    "Re-indexing all documents in " + service.getRootUniqueId(), "Re-indexing...", 1000, true);

            // Started as its own thread so the calling UI thread returns at once and the program
            // stays usable while indexing runs.
            new ReindexThread(this, "reindexing " + service.getRootUniqueId(), frame).start();
        }
    }
}
