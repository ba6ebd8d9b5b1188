/*
 * Registers one document viewer factory that offers a "History" view for a single selected
 * document and builds a DocumentHistoryViewer for it. The plugin and its factory share the same
 * help text. The factory's createViewer repeats the one-document check made by its selection
 * signature. It also turns away documents whose class is a FolderViewDocument, returning null in
 * those cases.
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
 * DocumentViewerFactory Plugin which displays the Document History.
 *
 */
public class DocumentHistoryViewerPlugin extends NordedexGeneiousPlugin {
    /**
     * Both the plugin's getHelp and the factory's getHelp return this, so they show identical
     * text; the markup uses HTML line breaks.
     */
    private static final String HELP_TEXT = "The Document History Viewer displays a list of changes made to a document.<br><br>The exact information displayed is flexible, but is made up of entries each of which will always include the time and user responsible for the edit. If documents are referenced by the entry their names are displayed as hyperlinks. If option values were stored they are recreated in an options panel, which can be displayed by clicking the \"Display Options\" button<br><br>Saving of history can be disabled for performance or privacy reasons by going to the \"Tools\" menu, selecting \"Preferences\" then the \"Appearance and Behaviour\" tab and deselecting \"Store history...\"";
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
        return "6.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.618";
    }

    /**
     * Returned as an int major version, unlike the minimum, which is a string that carries a minor
     * part.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array and a new anonymous factory; the factory keeps no state of its
     * own.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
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

                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // Sets both the minimum and maximum count to one with PluginDocument as
                        // the type, so the view applies to exactly one selected document of any
                        // plugin document type.
                        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
                    }

                    @Override
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
                        // Guards against a call with zero or several documents, even though the
                        // signature already limits the count; null means no viewer is made.
                        if(documents.length != 1) {
                            return null;
                        }
                        // isAssignableFrom also matches subclasses of FolderViewDocument, so no
                        // kind of folder view gets a history view.
                        if (FolderViewDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
                            return null;
                        }
                        // The whole array is passed on; by this point it holds exactly one
                        // document.
                        return new DocumentHistoryViewer(documents);
                    }
                }
        };
    }
}
