/*
 * Registers a teaching plugin with the host application. It reports the plugin's name,
 * description, version and API range, and hands over the parts that make tutorial documents
 * usable: two viewer factories, one importer, one exporter, and a "Tutorial" document type bound
 * to TutorialPluginDocument. Each getter builds new component instances on every call.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class TutorialPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Geneious Education";
    }

    public String getDescription() {
        return "Provides interactive teaching functionality.";
    }

    public String getHelp() {
        return null;
    }

    public String getVersion() {
        return "5.5.9";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new TutorialDocumentViewerFactory(),
                new BlankTutorialDocumentViewerFactory()

        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new TutorialDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {
                new TutorialPluginDocumentExporter()
        };
    }

    /**
     * The minimum is a major.minor string, while the maximum below is only a major number;
     * together they set the declared API range.
     */
    public String getMinimumApiVersion() {
        return "4.59";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // The two icon files are passed as a 16- and 32-pixel pair.
        return new DocumentType[] {new DocumentType("Tutorial", TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))};
    }
}
