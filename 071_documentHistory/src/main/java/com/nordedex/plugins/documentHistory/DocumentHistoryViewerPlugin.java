/*
 * Registers a plugin that adds one document viewer, a history view for a single selected document
 * that is not a folder. The plugin's metadata methods return fixed strings. The plugin and its
 * viewer factory share one help text. The factory's selection signature asks for exactly one
 * PluginDocument. createViewer checks the count again and returns null for folder views before it
 * builds a DocumentHistoryViewer.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Provides a viewer that displays the history of a single selected document (not folders).
 *
 */
public class DocumentHistoryViewerPlugin extends NordedexGeneiousPlugin {
    
    /**
     * HTML fragment using <br> breaks, returned by both the plugin's and the factory's getHelp so
     * both places show the same text.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document.<br><br>" +
            "The exact information displayed is flexible, but is made up of entries each of " +
            "which will always include the time and user responsible for the edit. " +
            "If documents are referenced by the entry their names are displayed as hyperlinks. If option " +
            "values were stored they are recreated in an options panel, which can be displayed by " +
            "clicking the \"Display Options\" button<br><br>" +
            "Saving of history can be disabled for performance or privacy reasons by going to the " +
            "\"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and " +
            "deselecting \"Store history...\"";

    @Override
    public String getName() {
        return "History Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays history for a document";
    }

    @Override
    public String getHelp() {
        return HELP_TEXT;
    }

    @Override
    public String getVersion() {
        return "6.0.6";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.606";
    }

    /**
     * The maximum is an int major version while the minimum above is a string with a minor part,
     * so the accepted range is 4.606 up to anything with major version 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new DocumentViewerFactory() {

            @Override
            public String getName() {
                return "History";
            }

            @Override
            public String getDescription() {
                return "View the history for this document";
            }

            @Override
            public String getHelp() {
                return HELP_TEXT;
            }

            // Returning true flags this viewer as Pro-only.
            @Override
            public boolean isProOnly() {
                return true;
            }

            @Override
            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.INFO;
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                // The two 1 arguments set both the lower and upper bound on matching documents, so
                // the viewer is offered only when exactly one PluginDocument is selected.
                return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
            }

            @Override
            public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
                // Returning null means no history viewer is built for this selection.
                if(documents.length != 1) {
                    return null;
                }
                // Folder views are still PluginDocuments, so they pass the signature and must be
                // excluded here by their document class.
                if(FolderViewDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                    return null;
                }
                // The array is passed whole, and at this point it holds exactly one non-folder
                // document.
                return new DocumentHistoryViewer(documents);
            }
        }};
    }

    
}
