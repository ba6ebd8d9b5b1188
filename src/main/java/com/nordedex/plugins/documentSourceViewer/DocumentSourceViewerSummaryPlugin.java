/*
 * Registers the summary viewer: one DocumentSourceViewerFactory with summary on, showing what the
 * document table keeps instead of the whole plugin document.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class DocumentSourceViewerSummaryPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Document Summary Source Viewer";
    }

    public String getDescription() {
        return "Shows the XML of the summary each document keeps in the document table";
    }

    public String getVersion() {
        return "5.1.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Passing true selects AnnotatedDocument.toElement; a document that is not an
        // AnnotatedDocument still gets its full XML.
        return new DocumentViewerFactory[] {new DocumentSourceViewerFactory(true)};
    }
}
