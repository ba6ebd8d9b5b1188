/*
 * Gives a static entry point for importing files into a writable database, into FASTA sequences or
 * alignments, or through a caller-supplied importer or callback. Each public method forwards to
 * one shared Implementation held in a static field and installed through setImplementation; until
 * that call the field is null and any import fails with a NullPointerException. The single-file
 * importDocuments overloads wrap the file in a one-element list and feed the list-based
 * Implementation method, filling in defaults for the missing import type or alphabet. The enums
 * here are passed through unchanged, so their effect is decided by the Implementation.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Provides utility methods for importing documents
 */
public class ImportUtilities {

    /**
     * Never instantiated; every member is reached statically.
     */
    private ImportUtilities() {}

    public enum CreateSequenceListAction {
        CreateSequenceList,
        CreateStandAloneSequences,
        AskUser,
        AskUserOnce
    }

    /**
     * Only this entry point checks its arguments: a null file list or destination fails before the
     * Implementation is touched, while a null action, import type or progress listener is passed
     * straight on.
     */
    public static List<AnnotatedPluginDocument> importFilesToDatabase(List<File> files, WritableDatabaseService destination, CreateSequenceListAction createSequenceListAction, ImportDocumentType importAs, ProgressListener progressListener) throws DocumentImportException{
        if(files == null) {
            throw new NullPointerException("File list to import is null");
        }
        if(destination == null) {
            throw new NullPointerException("import destination is null");
        }
        // Relies on setImplementation having run already; the result list comes from the
        // Implementation as is.
        return implementation.importFilesToDatabase(files, destination, createSequenceListAction, importAs, progressListener);
    }

    public static List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        return implementation.importFastaSequences(fastaFile, alphabet, progressListener);
    }

    public static SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        return implementation.importFastaAlignment(fastaFile, alphabet, progressListener);
    }

    public static List<AnnotatedPluginDocument> importDocuments(File fileToImport, DocumentFileImporter importer, ActionWhenInvalid actionWhenHasInvalidBases, ProgressListener progressListener) throws IOException, DocumentImportException {
        return implementation.importDocuments(fileToImport, importer, actionWhenHasInvalidBases, progressListener);
    }

    /**
     * With no import type given, AskUserIfAmbiguous is used, and the null alphabet in the next
     * overload follows from there.
     */
    public static void importDocuments(File fileToImport, DocumentFileImporter.ImportCallback importCallback, ActionWhenInvalid actionWhenHasInvalidBases, ProgressListener progressListener) throws IOException, DocumentImportException {
        
        importDocuments(fileToImport, importCallback, actionWhenHasInvalidBases, ImportDocumentType.AskUserIfAmbiguous, progressListener);
    }

    public static void importDocuments(File fileToImport, DocumentFileImporter.ImportCallback importCallback, ActionWhenInvalid actionWhenHasInvalidBases, ImportDocumentType importAs, ProgressListener progressListener) throws IOException, DocumentImportException {
        // A null alphabet is passed, so choosing one is left to the Implementation.
        implementation.importDocuments(Collections.singletonList(fileToImport), importCallback, actionWhenHasInvalidBases, importAs, null, progressListener);
    }

    public static void importDocuments(File fileToImport, DocumentFileImporter.ImportCallback importCallback, ActionWhenInvalid actionWhenHasInvalidBases, ImportDocumentType importAs, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        implementation.importDocuments(Collections.singletonList(fileToImport), importCallback, actionWhenHasInvalidBases, importAs, alphabet, progressListener);
    }

    /**
     * No null checks here: a null list or callback reaches the Implementation as given.
     */
    public static void importDocuments(List<File> filesToImport, DocumentFileImporter.ImportCallback importCallback, ActionWhenInvalid actionWhenHasInvalidBases, ImportDocumentType importAs, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        implementation.importDocuments(filesToImport, importCallback, actionWhenHasInvalidBases, importAs, alphabet, progressListener);
    }

    public enum ImportSource {
        DEFAULT,
        PRIMERS
    }

    /**
     * Each deprecated constant behaves like its replacement in the three predicates below:
     * Alignment counts as forced and as alignment, Sequences as forced, and AskUser as ask-user.
     */
    public enum ImportDocumentType {
        AlignmentForced,
        SequencesForced,
        AlignmentIfAmbiguous,
        SequencesIfAmbiguous,
        AskUserIfAmbiguous,
        /**
         * @deprecated use {@link #AlignmentForced} instead
         */
        @Deprecated
        Alignment,
        /**
         * @deprecated use {@link #SequencesForced} instead
         */
        @Deprecated
        Sequences,
        /**
         * @deprecated use {@link #AskUserIfAmbiguous} instead
         */
        @Deprecated
        AskUser;
        
        /**
         * True for four constants. The IfAmbiguous and ask-user types return false, so for example
         * AlignmentIfAmbiguous is not forced even though isAlignment is true for it.
         */
        public boolean isForced() {
            return this == AlignmentForced || this == SequencesForced || this == Alignment || this == Sequences;
        }

        /**
         * AskUserIfAmbiguous and AskUser are neither alignment nor forced. Only isAskUser picks
         * them out, so callers should check isAskUser before treating false here as meaning
         * sequences.
         */
        public boolean isAlignment() {
            return this == AlignmentForced || this == Alignment || this == AlignmentIfAmbiguous;
        }

        public boolean isAskUser() {
            return this == AskUserIfAmbiguous || this == AskUser;
        }
    }

    /**
     * Package-private, so only code in this package can supply the imports. The single-file
     * overloads of the outer class all map onto the list-based importDocuments here.
     */
    interface Implementation {
        List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException;

        SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException;

        List<AnnotatedPluginDocument> importDocuments(File fileToImport, DocumentFileImporter importer, ActionWhenInvalid actionWhenHasInvalidBases, ProgressListener progressListener) throws IOException, DocumentImportException;

        void importDocuments(List<File> filesToImport, DocumentFileImporter.ImportCallback importCallback, ActionWhenInvalid actionWhenHasInvalidBases, ImportDocumentType importAs, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException;

        List<AnnotatedPluginDocument> importFilesToDatabase(List<File> files, WritableDatabaseService destination, CreateSequenceListAction createSequenceListAction, ImportDocumentType importAs, ProgressListener progressListener) throws DocumentImportException;

    }

    /**
     * Shared by all callers in the process, and null until setImplementation is called.
     */
    private static Implementation implementation;

    /**
     * Each call replaces the previous Implementation for every later call of the static methods.
     */
    static void setImplementation(Implementation imp) {
        implementation = imp;
    }

    /**
     * What to do when documents are encountered that have invalid bases.
     */
    public enum ActionWhenInvalid {
        DiscardSequence,
        ReplaceInvalidBases,
        ReplaceInvalidBasesWithGaps,
        RemoveInvalidBases,
        /**
         * Signifies that the document should be imported with the invalid bases intact. How they are handled
         * after import is implementation specific.
         */
        ImportWithInvalidBases
    }
}
