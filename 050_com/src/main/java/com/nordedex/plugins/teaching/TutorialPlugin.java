/*
 * Describes a tutorial plugin to the host application: its name and description, a "Tutorial"
 * document type backed by TutorialPluginDocument, two viewer factories, one importer, one exporter
 * and the accepted host API version range. Each getter builds fresh instances on every call.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

/**
 * The main plugin class for the Geneious Education plugin
 */
public class TutorialPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Geneious Education";
    }

    public String getDescription() {
        return "Provides interactive teaching functionality.";
    }

    public String getHelp() {
        // Null means the plugin supplies no help text.
        return null;
    }

    public String getVersion() {
        return "2024.0.7";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Two factories are offered, one for tutorial documents and one named for blank tutorials.
        return new DocumentViewerFactory[] {new TutorialDocumentViewerFactory(), new BlankTutorialDocumentViewerFactory()};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {new TutorialDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new TutorialPluginDocumentExporter()};
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a version string, while the maximum below is only a major number.
        return "4.202407";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // The document type's icons come from two image files looked up by name.
        return new DocumentType[] {new DocumentType("Tutorial",
                TutorialPluginDocument.class, IconUtilities.getIcons("tutorial16.png", "tutorial32.png"))};
    }
}
