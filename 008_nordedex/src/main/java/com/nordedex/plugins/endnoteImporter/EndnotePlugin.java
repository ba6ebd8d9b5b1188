/*
 * Registers Endnote support with the host: one importer and one exporter, both built once when the
 * plugin is created and returned as the same arrays on every call. The exporter accepts one or
 * more publications and passes the target file and the selected documents straight to
 * Endnote8Exporter.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Publication;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.File;
import java.io.IOException;

public class EndnotePlugin extends NordedexGeneiousPlugin {
    public DocumentFileImporter[] importers = new DocumentFileImporter[]{new Endnote8Importer()};

    public DocumentFileExporter[] exporters = new DocumentFileExporter[]
        {
            new DocumentFileExporter() {
                // At least one and up to Integer.MAX_VALUE Publication documents may be selected.
                public DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(Publication.class, 1, Integer.MAX_VALUE)
                };

                public final String getFileTypeDescription() {
                    // Builds the description from getDefaultExtension, so the description and the
                    // extension stay in step.
                    return Utilities.fileTypeDescriptionWithExtensions("Endnote 8.0", new String[]{this.getDefaultExtension()});
                }

                public final String getDefaultExtension() {
                    return ".xml";
                }

                public final DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                // No checks are made here; all writing is left to Endnote8Exporter.
                public final void export(File file, PluginDocument[] exportDocuments) throws IOException {
                    Endnote8Exporter.export(file, exportDocuments);
                }
            }
        };

    public String getName() {
        return "Endnote";
    }

    public String getDescription() {
        return "Provides import and export functions for Endnote libraries.";
    }

    public final DocumentFileExporter[] getFileExporters() {
        return exporters;
    }

    public final DocumentFileImporter[] getFileImporters() {
        return importers;
    }
}
