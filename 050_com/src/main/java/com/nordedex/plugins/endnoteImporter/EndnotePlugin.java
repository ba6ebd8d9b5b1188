/*
 * Plugin that gives the host one importer and one exporter for reference-library files. The
 * exporter is an anonymous class whose selection signature accepts publication documents. Its
 * export call passes the target file, the chosen documents and the progress listener to a static
 * EndnoteExporter method. Both arrays are built once per plugin instance and returned as they are
 * by their getters.
 */
package com.nordedex.plugins.endnoteImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.PublicationDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Provides import and export functions for Endnote libraries.
 */
public class EndnotePlugin extends NordedexGeneiousPlugin {
    DocumentFileImporter[] importers = new DocumentFileImporter[]{new Endnote8Importer()};
    DocumentFileExporter[] exporters = new DocumentFileExporter[]{new DocumentFileExporter() {
        // Matches a selection of at least one publication document, with Integer.MAX_VALUE as the
        // upper bound, so an empty selection does not match this signature.
        DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PublicationDocument.class, 1, Integer.MAX_VALUE)
        };

        public String getFileTypeDescription() {
            return "Endnote 8.0";
        }

        public String getDefaultExtension() {
            // The leading dot is part of the returned string.
            return ".xml";
        }

        public String getUniqueId() {
            return "endnote";
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return selectionSignatures;
        }

        public void export(File f, PluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws IOException {
            EndnoteExporter.export(f, annotatedDocuments, progressListener);
        }
    }};

    public String getName() {
        return "Endnote import/export";
    }

    public String getDescription() {
        return "Provides import and export functions for Endnote 8.0 libraries.";
    }

    public String getVersion() {
        return "2024.0.7";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202407";
    }

    /**
     * @return The list of exporters this plugin provides.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        // The same array instance is returned on every call, so changes a caller makes to it are
        // seen by later callers.
        return exporters;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Like the exporters, this array is shared rather than copied, and it holds a single
        // importer instance.
        return importers;
    }
}
