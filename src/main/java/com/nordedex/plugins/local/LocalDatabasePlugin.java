/*
 * Registers the local document store with the application. It supplies one service instance named
 * "Local" and one document action that adds a note. The action only forwards the request: off the
 * event dispatch thread it looks up whichever service panel is selected at that moment. It calls
 * addNote only when that panel is a DatabaseServicePanel, so the documents passed to the action
 * are not used directly.
 */
package com.nordedex.plugins.local;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.utilities.Utils;

public class LocalDatabasePlugin extends NordedexGeneiousPlugin {
    /**
     * Loaded once at class initialization and shared by every action through getAddNoteIcon.
     */
    private static Icons addNoteIcon = IconUtilities.getIcons("addNote16.png", "addNote24.png");
    
    public LocalDatabasePlugin() {
    }

    @Override
    public String getName() {
        return "Local Documents";
    }

    @Override
    public String getDescription() {
        return "Provides the Local Documents";
    }

    public String getVersion() {
        return "5.1.7";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public GeneiousService[] getServices() {
        // A new service object is built on every call.
        return new GeneiousService[]{new LocalDatabaseService(null, "Local", null, false)};
    }
    
    public final DocumentAction[] getDocumentActions() {
        return new DocumentAction[] {new DocumentAction() {
            public GeneiousActionOptions getActionOptions() {
                // Appears in the Tools main menu at position 0.3, in the popup menu and in the
                // main toolbar.
                return new GeneiousActionOptions("Add Note",
                        "Add a note to the selected documents",
                        getAddNoteIcon()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.3)
                        .setInPopupMenu(true).setInMainToolbar(true);
            }

            public String getHelp() {
                return null;
            }

            public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                Utils.invokeLaterOffDispatchThread(new Runnable() {
                    public void run() {
                        ServicePanel panel = ServiceRegistry.getInstance().getSelectedServicePanel();
                        // With any other panel selected, the action does nothing.
                        if (panel instanceof DatabaseServicePanel) {
                            ((DatabaseServicePanel)panel).addNote();
                        }    
                    }
                });
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // One signature over PluginDocument, with bounds 0 and Integer.MAX_VALUE.
                return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
            }
        }};
    }
    
    public static Icons getAddNoteIcon() {
        return addNoteIcon;
    }
}
