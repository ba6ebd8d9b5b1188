/*
 * Supplies the plugin's name, description and version strings, and registers one viewer factory.
 * The host asks the factory whether it can view a selection, and the factory builds a
 * ChromatogramViewer only for a single document whose wrapped document is a CDSequenceDocument.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.CDSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.PluginDocumentOptionsViewer;
import com.nordedex.geneious.publicapi.plugin.PluginDocumentViewer;
import com.nordedex.geneious.publicapi.plugin.SelectionRange;

public class ChromatogramViewerPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Chromatogram Viewer";
    }

    @Override
    public String getDescription() {
        return "Displays a chromatogram with sequence logos for chromatogram documents.";
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.818";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory factory = new DocumentViewerFactory() {
            public boolean canView(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) {
                // A null array or any count other than one is refused, so multi-document
                // selections never reach this viewer.
                if(documents == null || documents.length != 1) {
                    return false;
                }
                AnnotatedPluginDocument document = documents[0];

                // The test is on the unwrapped document, not on the AnnotatedPluginDocument
                // wrapper.
                return document.getDocument() instanceof CDSequenceDocument;
            }

            public PluginDocumentViewer createViewer(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) {
                // Reads only the first element, so it expects the one-document array that canView
                // accepted; an empty array would throw.
                return new ChromatogramViewer(documents[0]);
            }

            public int getPriorityLevel() {
                // Ranks one step above the lowest priority level.
                return PluginDocumentOptionsViewer.LOWEST_PRIORITY + 1;
            }
        };
        return new DocumentViewerFactory[] {factory};
    }
}
