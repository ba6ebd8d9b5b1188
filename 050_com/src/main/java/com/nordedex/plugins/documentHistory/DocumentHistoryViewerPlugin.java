/*
 * Registers a plugin whose single viewer factory offers a "History" view for one selected
 * document, built by DocumentHistoryViewer. The plugin and its factory return the same help text.
 * The factory marks the view as pro-only with INFO precedence. It declines to build a viewer for
 * anything but exactly one document, or for folder view documents.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class DocumentHistoryViewerPlugin extends NordedexGeneiousPlugin{

    /**
     * The text contains HTML line breaks and is shared by the plugin's getHelp and the viewer
     * factory's getHelp, so editing it changes both.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document." +
            "<br><br>The exact information displayed is flexible, but is made up of entries each of which will always include " +
            "the time and user responsible for the edit. If documents are referenced by the entry their names are displayed " +
            "as hyperlinks. If option values were stored they are recreated in an options panel, which can be displayed by " +
            "clicking the \"Display Options\" button" +
            "<br><br>Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, " +
            "selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";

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
        return "2024.0.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Returns a new one-element array on every call, holding an anonymous factory that keeps
        // no state of its own.
        return new DocumentViewerFactory[] {
            new DocumentViewerFactory() {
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

                @Override
                public boolean isProOnly() {
                    return true;
                }

                @Override
                public ViewPrecedence getPrecedence() {
                    return ViewPrecedence.INFO;
                }

                public DocumentSelectionSignature[] getSelectionSignatures() {
                    // Declares a selection of one document of any PluginDocument type, with one as
                    // both the lower and upper count.
                    return new DocumentSelectionSignature[]{
                            new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                    };
                }

                @Override
                public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                    // Rechecks the count here because the method can be handed any array; for zero
                    // or several documents it returns null instead of a viewer.
                    if(annotatedDocuments.length != 1){
                        return null;
                    }
                    // isAssignableFrom also catches subclasses of FolderViewDocument, so no
                    // folder-like document gets a history view.
                    if(FolderViewDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                        return null;
                    }
                    // The whole one-element array is passed on, not just its first document.
                    final DocumentHistoryViewer documentHistoryViewer = new DocumentHistoryViewer(annotatedDocuments);
                    return documentHistoryViewer;
                }
            }
        };
    }

}
