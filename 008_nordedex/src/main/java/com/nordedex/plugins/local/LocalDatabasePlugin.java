package com.nordedex.plugins.local;

import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

public class LocalDatabasePlugin extends NordedexGeneiousPlugin {
    /**
     * Loaded once per class and shared by every action instance.
     */
    private static Icons addNoteIcon = GuiUtils.getIcon("addNote");
    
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

    @Override
    public GeneiousService[] getServices() {
        // One local service; the null arguments and false flag pass straight to the
        // LocalDatabaseService constructor.
        return new GeneiousService[]{new LocalDatabaseService(null, "Local", null, false)};
    }
    
    public final DocumentAction[] getDocumentActions() {
        return new DocumentAction[] {new DocumentAction() {
            public GeneiousActionOptions getActionOptions() {
                return new GeneiousActionOptions("Add Note",
                        "Add a note to the selected documents",
                        getAddNoteIcon(),
                        null,
                        GeneiousActionOptions.MenuLocation.Tools, 0.3, true, true,
                        null);
            }

            public String getHelp() {
                return null;
            }

            public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                // The note is added off the Swing dispatch thread. It acts only when the selected
                // panel is a DatabaseServicePanel; otherwise nothing happens.
                Utils.invokeLaterOffDispatchThread(new Runnable() {
                    public void run() {
                        ServicePanel panel = ISeekFrame.getInstance().selectedServicePanel;
                        if (panel instanceof DatabaseServicePanel) {
                            ((DatabaseServicePanel)panel).addNote();
                        }    
                    }
                });
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Matches any number of plugin documents, from zero up to Integer.MAX_VALUE.
                return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)};
            }
        }};
    }
    
    public static Icons getAddNoteIcon() {
        return addNoteIcon;
    }
}
