/*
 * Describes a plugin to the host by its name, description, version and supported API range, and
 * supplies a single text viewer factory as its only document viewer.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class TextViewerPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Text Viewer";
    }

    @Override
    public String getDescription() {
        return "A viewer which shows a simply text view of any document type";
    }

    @Override
    public String getVersion() {
        return "4.8.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.10";
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array and a new factory, and the array always holds exactly one
        // entry.
        return new DocumentViewerFactory[] {
                new TextViewerFactory(),
        };
    }
}
