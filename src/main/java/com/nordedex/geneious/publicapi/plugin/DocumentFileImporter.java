package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Imports documents from files of one format. When the user imports a file the program asks each
 * importer that accepts the file's extension how sure it is that the file is in its format
 * ({@link #tentativeAutoDetect(File, String)}) and imports with the best one.
 */
public abstract class DocumentFileImporter {

    /**
     * How sure an importer is that it can read a file.
     */
    public enum AutoDetectStatus {
        ACCEPT_FILE, MAYBE, REJECT_FILE
    }

    /**
     * @return the extensions (without the dot) of the files this importer reads.
     */
    public abstract String[] getPermissibleExtensions();

    /**
     * @return a description of the format, e.g. "FASTA".
     */
    public abstract String getFileTypeDescription();

    /**
     * @param file          the file.
     * @param fileContentsStart the start of the file's contents.
     * @return whether this importer can read the file.
     */
    public abstract AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart);

    /**
     * Reads the file and hands each document to the callback.
     */
    public abstract void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException;

    /**
     * Reads the file with the values of the options from {@link #getOptions(List, ProgressListener)}.
     * Defaults to {@link #importDocuments(File, ImportCallback, ProgressListener)} for importers
     * without options.
     */
    public void importDocuments(Options options, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importDocuments(file, callback, progressListener);
    }

    /**
     * @return an id that stays the same between sessions. Defaults to the class name.
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    public boolean isProOnly() {
        return false;
    }

    public boolean arePermissibleExtensionsCaseSensitive() {
        return false;
    }

    /**
     * @return options shown before importing the files, or null (the default) if there are none.
     */
    public Options getOptions(List<File> files, ProgressListener progressListener) throws DocumentImportException {
        return null;
    }

    /**
     * For formats spread over several files: the file the others belong to.
     *
     * @return the main one of the files if this importer reads them together, or null (the
     * default) if it reads each file on its own.
     */
    public File getPrimaryFileForMultipleFileImporter(List<File> files) {
        return null;
    }

    /**
     * Reads files that make up one import. Defaults to importing each file in turn.
     */
    public void importDocumentsFromMultipleFiles(List<File> files, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, files.size());
        for (File file : files) {
            composite.beginSubtask();
            importDocuments(file, callback, composite);
            if (composite.isCanceled()) {
                return;
            }
        }
    }

    @Override
    public String toString() {
        return getFileTypeDescription();
    }

    /**
     * Receives the documents an importer reads, as it reads them.
     */
    public static abstract class ImportCallback {

        /**
         * @return the document as added (it may have been stored in a database), or null if it was
         * not added.
         */
        public abstract AnnotatedPluginDocument addDocument(PluginDocument document);

        public abstract AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument);
    }
}
