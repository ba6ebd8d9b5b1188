/*
 * Exports the chosen documents to one file by passing them to LocalDatabaseExporterImporter,
 * accepting one or more documents of any PluginDocument type and reporting that nothing is lost.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousFileExporter extends DocumentFileExporter {
    public boolean mayDiscardInformation() {
        return false;
    }

    public String getFileTypeDescription() {
        return "Geneious ";
    }

    public String getDefaultExtension() {
        return ".geneious";
    }

    @Override
    public String getUniqueId() {
        return "geneious";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from 1 up to Integer.MAX_VALUE documents.
        DocumentSelectionSignature signature = new DocumentSelectionSignature(PluginDocument.class,1,Integer.MAX_VALUE);
        return new DocumentSelectionSignature[]{signature};
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] exportDocuments, ProgressListener progressListener, Options ops) throws IOException {
        // Export has to run off the event dispatch thread.
        Utils.assertIsNotDispatchThread();

        // Copied into an ArrayList because the exporter takes a List.
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(exportDocuments));
        // An empty selection is rejected with an IOException before any busy state is set.
        if(documents.size() == 0) {
            throw new IOException("No documents selected");
        }

        // The busy state surrounds the export call.
        GuiUtils.setBusy();
            LocalDatabaseExporterImporter.exportDatabaseDocuments(file, documents, progressListener);
        GuiUtils.clearBusy();
    }
}
