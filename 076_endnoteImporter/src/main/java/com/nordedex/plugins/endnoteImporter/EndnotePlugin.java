/*
 * Registers Endnote import and export with the plugin host by holding one importer and one
 * anonymous exporter in field arrays, which the getters return as they are, so the host gets the
 * same instances on every call. The exporter accepts a selection of publication documents and
 * passes the target file, the documents and the progress listener straight to EndnoteExporter,
 * without using the options argument. The other methods report the name, description, version and
 * API range.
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

public class EndnotePlugin extends NordedexGeneiousPlugin {

    DocumentFileImporter[] importers = new DocumentFileImporter[]{ new Endnote8Importer() };

    DocumentFileExporter[] exporters = new DocumentFileExporter[]{
        new DocumentFileExporter() {

            // Requires at least one PublicationDocument, with Integer.MAX_VALUE as the upper
            // bound, so in practice any number above zero is allowed.
            DocumentSelectionSignature[] signatures = new DocumentSelectionSignature[] {
                    new DocumentSelectionSignature(PublicationDocument.class, 1, Integer.MAX_VALUE)
            };

            @Override
            public String getFileTypeDescription() {
                return "Endnote 8.0";
            }

            @Override
            public String getDefaultExtension() {
                return ".xml";
            }

            @Override
            public String getUniqueId() {
                return "endnote";
            }


            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return signatures;
            }

            @Override
            public void export(File file, PluginDocument[] documents, ProgressListener progressListener,
                               Options options) throws IOException {
                EndnoteExporter.exportDocuments(file, documents, progressListener);
            }
        }
    };

    public String getName() {
        return "Endnote import/export";
    }

    public String getDescription() {
        return "Provides import and export functions for Endnote 8.0 libraries.";
    }

    public String getVersion() {
        return "6.1.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }



    public String getMinimumApiVersion() {
        return "4.618";
    }

    /**
     * Returns the field array itself rather than a copy, so every caller shares one instance.
     */
    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return importers;
    }
}
