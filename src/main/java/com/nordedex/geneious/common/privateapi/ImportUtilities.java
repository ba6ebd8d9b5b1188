package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Static methods to import documents from files.
 */
public class ImportUtilities {

    /**
     * Installed through setImplementation. Every static method here throws NullPointerException
     * until it is set. There is no once-only guard, so a later call replaces it.
     */
    private static ImportImplementation implementation;

    private ImportUtilities() {

    }

    /**
     * Each public method passes straight through to the implementation; its IOException and
     * DocumentImportException reach the caller unchanged.
     */
    public static List<SequenceDocument> importFastaSequences(File fastaFile,
                                                              SequenceDocument.Alphabet alphabet, final ProgressListener progress) throws IOException, DocumentImportException {
        return implementation.importFastaSequences(fastaFile, alphabet, progress);
    }

    public static SequenceAlignmentDocument importFastaAlignment(final File file, final SequenceDocument.Alphabet alphabet,
                                                                 final ProgressListener progressListener) throws IOException, DocumentImportException {
        return implementation.importFastaAlignment(file, alphabet, progressListener);
    }

    /**
     * Imports a file and returns the imported documents in a list.
     *
     * @param file          the file to import
     * @param importer      the importer to use
     * @param action        the action to perform when invalid characters are found
     * @param progressListener receives callbacks about the progress of the import and can optionally cancel it
     *
     * @return the imported documents
     */
    public static List<AnnotatedPluginDocument> importDocuments(final File file, final DocumentFileImporter importer,
                                                                final ActionWhenInvalid action, final ProgressListener
            progressListener)
            throws IOException, DocumentImportException {
        // Returns all documents as a list, unlike the overload below, which hands them to a
        // callback.
        return implementation.importDocuments(file, importer, action, progressListener);
    }

    /**
     * Imports a file using a callback to specify the imported documents.
     *
     * @param file the file to import
     * @param pluginCallback the callback to pass the imported documents to
     * @param action the action to take if invalid characters are found
     * @param progressListener receives callbacks about the progress of the import and can optionally cancel it
     */
    public static void importDocuments(final File file, final DocumentFileImporter.ImportCallback pluginCallback, final ActionWhenInvalid action, final ProgressListener
                                              progressListener)
            throws IOException, DocumentImportException {
        implementation.importDocuments(file, pluginCallback, action, progressListener);
    }

    /**
     * Package-private, so only classes in this package can install or swap the implementation.
     */
    static void setImplementation(ImportImplementation implementation) {
        ImportUtilities.implementation = implementation;
    }

    /**
     * Passed unchanged to the implementation to choose how invalid characters in imported
     * sequences are handled.
     */
    public enum ActionWhenInvalid {
        DiscardSequence, ReplaceInvalidBases,
        RemoveInvalidBases, ImportWithInvalidBases
    }

    /**
     * Mirrors the static methods one to one.
     */
    interface ImportImplementation {
        List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, final ProgressListener progress)
                throws IOException, DocumentImportException;

        SequenceAlignmentDocument importFastaAlignment(final File file, final SequenceDocument.Alphabet alphabet,
                                                       final ProgressListener progressListener)
                throws IOException, DocumentImportException;

        List<AnnotatedPluginDocument> importDocuments(final File file, final DocumentFileImporter importer,
                                                      final ActionWhenInvalid action, final ProgressListener
                progressListener)
                throws IOException, DocumentImportException;

        void importDocuments(final File file, final DocumentFileImporter.ImportCallback callback,
                                 final ActionWhenInvalid action, final ProgressListener
                    progressListener)
                throws IOException, DocumentImportException;
    }
}
