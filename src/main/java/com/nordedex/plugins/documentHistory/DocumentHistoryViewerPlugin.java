/*
 * Plugin that registers a single document viewer factory for showing a document's history. The
 * factory accepts exactly one document of any PluginDocument type and ranks its view at low
 * precedence. It marks the view as pro-only, reuses the plugin's help text, and creates a
 * DocumentHistoryViewer for the selection.
 */
package com.nordedex.plugins.documentHistory;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Plugin that displays a panel displaying a document's history
 */
public class DocumentHistoryViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "History Viewer";
    }

    public String getDescription() {
        return "Displays history for a document";
    }

    @Override
    public String getHelp() {
        // HTML help text, shared with the viewer factory below through getHelp.
        return "The Document History Viewer displays a list of changes made to a document." +
                "<br><br>" +
                "The exact information displayed is flexible, but is made up of entries each of " +
                "which will always include the time and user responsible for the edit. If " +
                "documents are referenced by the entry their names are displayed as hyperlinks. " +
                "If option values were stored they are recreated in an options panel, which can " +
                "be displayed by clicking the \"Display Options\" button" +
                "<br><br>" +
                "Saving of history can be disabled for performance or privacy reasons by going to " +
                "the \"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" " +
                "tab and deselecting \"Store history...\"";
    }

    public String getVersion() {
        return "5.1.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {new DocumentViewerFactory() {
            public String getName() {
                return "History";
            }

            public String getDescription() {
                return "View the history for this document";
            }

            public String getHelp() {
                return DocumentHistoryViewerPlugin.this.getHelp();
            }

            @Override
            public boolean isProOnly() {
                return true;
            }

            // Low precedence ranks this view below viewers with higher precedence for the same
            // selection.
            public DocumentViewerFactory.ViewPrecedence getPrecedence() {
                return ViewPrecedence.LOW;
            }

            // One signature: any PluginDocument, with minimum and maximum count both 1, so the
            // view is offered only for a single selected document.
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[] {
                        new DocumentSelectionSignature(PluginDocument.class, 1, 1)
                };
            }

            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
                // Returns null instead of a viewer for any other count, since
                // DocumentHistoryViewer uses only the first document.
                if(annotatedPluginDocuments.length != 1) {
                    return null;
                }

                return new DocumentHistoryViewer(annotatedPluginDocuments);
            }
        }};
    }
}
