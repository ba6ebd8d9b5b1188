package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Writes documents to a file in one format. A subclass overrides one of the export methods.
 */
public abstract class DocumentFileExporter {

    /**
     * @return a description of the format, e.g. "FASTA".
     */
    public abstract String getFileTypeDescription();

    /**
     * @return the extension (with the dot) given to files written.
     */
    public abstract String getDefaultExtension();

    /**
     * @return the selections this exporter can write.
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return an id that stays the same between sessions. Defaults to the class name.
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    public boolean isProOnly() {
        return false;
    }

    /**
     * @return true if the format can't hold everything in the documents, so the user is warned.
     */
    public boolean mayDiscardInformation() {
        return false;
    }

    /**
     * @return options shown before exporting, or null (the default) if there are none.
     */
    public Options getOptions() {
        return null;
    }

    /**
     * Defaults to {@link #getOptions()}.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) {
        return getOptions();
    }

    /**
     * Options for exporting each document to a file of its own. Defaults to
     * {@link #getOptions(AnnotatedPluginDocument...)}.
     */
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documents) {
        return getOptions(documents);
    }

    /**
     * Writes the documents. Defaults to writing their plugin documents with
     * {@link #export(File, PluginDocument[], ProgressListener, Options)}.
     */
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        PluginDocument[] pluginDocuments = new PluginDocument[documents.length];
        for (int i = 0; i < documents.length; i++) {
            pluginDocuments[i] = documents[i].getDocumentOrNull();
            if (pluginDocuments[i] == null) {
                throw new IOException("Could not load " + documents[i].getName());
            }
        }
        export(file, pluginDocuments, progressListener, options);
    }

    /**
     * @throws UnsupportedOperationException if the subclass overrides neither export method.
     */
    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        throw new UnsupportedOperationException(getClass() + " must implement one of the export methods.");
    }

    @Override
    public String toString() {
        return getFileTypeDescription();
    }
}
