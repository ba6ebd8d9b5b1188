/*
 * Plugin descriptor that gives the host a display name, description, version and supported API
 * range, and contributes one document viewer factory.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class TextViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Text Viewer";
    }

    public String getDescription() {
        return "A viewer which shows a simply text view of any document type";
    }

    public String getVersion() {
        return "5.1.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is returned as an int, unlike the string lower bound below.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a fresh one-element array holding a new factory instance.
        return new DocumentViewerFactory[] {new TextViewerFactory()};
    }
}
