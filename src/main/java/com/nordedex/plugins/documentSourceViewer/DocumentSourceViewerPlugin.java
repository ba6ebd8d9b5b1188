/*
 * Registers the full-source viewer: one DocumentSourceViewerFactory with summary off, so the view
 * shows the whole plugin document as XML.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class DocumentSourceViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Document Source Viewer";
    }

    public String getDescription() {
        return "Shows the XML each document is stored as";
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
        // Passing false makes the factory call XMLSerializer.classToXML on the document instead of
        // using the table summary.
        return new DocumentViewerFactory[] {new DocumentSourceViewerFactory(false)};
    }
}
