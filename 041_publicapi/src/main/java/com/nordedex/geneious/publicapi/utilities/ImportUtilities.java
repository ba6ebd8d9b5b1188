package com.nordedex.geneious.publicapi.utilities;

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
 * Static facade. Every call forwards to the implementation supplied through setImplementation; any
 * call made before that throws NullPointerException, because the field is still null.
 */
public class ImportUtilities {
    /**
     * AskUser is the type used by the overload that takes no import type.
     */
    public enum ImportDocumentType {
        Alignment,
        Sequences,
        AskUser
    }
    public enum ActionWhenInvalid {
        DiscardSequence,
        ReplaceInvalidBases,
        ReplaceInvalidBasesWithGaps,
        RemoveInvalidBases,
        ImportWithInvalidBases
    }

    /**
     * Package-private, so only classes in this package can supply an implementation. One
     * list-based method serves every callback overload below.
     */
    interface Implementation {
        List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener toNotify) throws IOException, DocumentImportException;
        SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener toNotify) throws IOException, DocumentImportException;
        List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ActionWhenInvalid whenInvalid, ProgressListener toNotify) throws IOException, DocumentImportException;
        void importDocuments(
                List<File> file,
                DocumentFileImporter.ImportCallback callback,
                ActionWhenInvalid whenInvalid,
                ImportDocumentType importType,
                SequenceDocument.Alphabet alphabet,
                ProgressListener toNotify) throws IOException, DocumentImportException;
    }

    /**
     * null until setImplementation runs; every import method depends on it being set first.
     */
    private static Implementation implementation;

    private ImportUtilities() {     // prevent instantiation
    }

    /**
     * Imports all DNA or RNA sequences from the given fasta file.
     *
     * @param fastaFile      the fasta file to import sequences from
     * @param alphabet       only sequences from the given alphabet will be imported
     * @param toNotify       a progress listener to notify of progress.  This may be null.
     * @return the list of documents successfully imported
     * @throws IOException if there is a problem reading the fasta file.
     * @throws DocumentImportException         if the fasta file cannot be parsed.
     */
    public static List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, final ProgressListener toNotify) throws IOException, DocumentImportException {
        // The listener is forwarded as is, including when it is null.
        return implementation.importFastaSequences(fastaFile, alphabet, toNotify);
    }

    /**
     * Imports an alignment from the given fasta file.  It is assumed that all sequences in a given fasta file should belong to the
     * same alignment.
     *
     * @param fastaFile the fasta file to import an alignment from.  This file <i>must</i> contain all the sequences
     *                  that are to belong to the same alignment.
     * @param alphabet  only alignments of the given alphabet will be imported
     * @param toNotify  a progress listener to notify of progress.  This may be null.
     * @return the imported gapped alignment
     * @throws IOException if there is a problem reading the fasta file
     * @throws DocumentImportException if the fasta file cannot be parsed
     */
    public static SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, final ProgressListener toNotify) throws IOException, DocumentImportException{
        // The listener is forwarded as is, including when it is null.
        return implementation.importFastaAlignment(fastaFile, alphabet, toNotify);
    }

    /**
     * Imports documents from the specified file using the given importer.
     *
     * @param file the file to import documents from
     * @param importer the importer to use
     * @param whenInvalid what to do if sequence data is invalid
     * @param toNotify a progress listener to be notified of progress
     * @return the list of documents imported from the file
     * @throws IOException if there is a problem reading the file
     * @throws DocumentImportException if there is a problem creating the list of documents
     */
    public static  List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ActionWhenInvalid whenInvalid, ProgressListener toNotify) throws IOException, DocumentImportException {
        // Returns the implementation's list as given, with no copy.
        return implementation.importDocuments(file, importer, whenInvalid, toNotify);
    }

    /**
     * Imports documents from the specified file and notifies the ImportCallback as documents are created.
     *
     * @param file the file to import documents from
     * @param callback the callback to notify as documents are imported from the file
     * @param whenInvalid what to do if sequence data is invalid
     * @param toNotify a progress listener to be notified of progress
     * @throws IOException if there is a problem reading the file
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException if there is a problem creating the documents in the file
     */
    public static void importDocuments(File file, DocumentFileImporter.ImportCallback callback, ActionWhenInvalid whenInvalid, ProgressListener toNotify) throws IOException, DocumentImportException {
        // The import type defaults to AskUser.
        importDocuments(file, callback, whenInvalid, ImportDocumentType.AskUser, toNotify);
    }

    /**
     *  Imports documents from the specified file and notifies the ImportCallback as documents are created.
     * @param file the file to import documents from
     * @param callback the callback to notify as documents are imported from the file
     * @param whenInvalid what to do if sequence data is invalid
     * @param importDocumentType whether to import the documents as Alignments or Sequences
     * @param toNotify a progress listener to be notified of progress
     * @throws IOException if there is a problem reading the file
     *  @throws DocumentImportException if there is a problem creating the documents in the file
     */
    public static void importDocuments(
            File file,
            DocumentFileImporter.ImportCallback callback,
            ActionWhenInvalid whenInvalid,
            ImportDocumentType importDocumentType,
            ProgressListener toNotify) throws IOException, DocumentImportException {
        // The single file is wrapped in an immutable one-element list. The alphabet is null, which
        // per the documentation lets the importer detect it.
        implementation.importDocuments(Collections.singletonList(file), callback, whenInvalid, importDocumentType, null, toNotify);
    }

    /**
     * Imports documents from the specified file and notifies the ImportCallback as documents are created.
     *
     * @param file the file to import documents from
     * @param callback the callback to notify as documents are imported from the file
     * @param whenInvalid what to do if sequence data is invalid
     * @param importAs whether to import the documents as Alignments or Sequences
     * @param forCreatingSequences alphabet to use for newly created sequences.
     * <p>
     * Pass null either to let {@link DocumentFileImporter} detect alphabet automatically or if you don't intend to import any new sequences.
     * </p>
     * @param toNotify a progress listener to be notified of progress
     * @throws IOException if there is a problem reading the file
     *  @throws DocumentImportException if there is a problem creating the documents in the file
     */
    public static void importDocuments(
            File file,
            DocumentFileImporter.ImportCallback callback,
            ActionWhenInvalid whenInvalid,
            ImportDocumentType importAs,
            SequenceDocument.Alphabet forCreatingSequences,
            ProgressListener toNotify) throws IOException, DocumentImportException {
        // Same as the overload above, but passes the caller's alphabet through; null keeps
        // automatic detection.
        implementation.importDocuments(Collections.singletonList(file), callback, whenInvalid, importAs, forCreatingSequences, toNotify);
    }

    /**
     * Imports documents from the specified {@code files} and notifies the {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback}
     * as documents are created.
     *
     * @param files the files to import documents from
     * @param callback the callback to notify as documents are imported from the file
     * @param whenInvalid what to do if sequence data is invalid
     * @param importAs whether to import the documents as Alignments or Sequences
     * @param forCreatingSequences alphabet to use for newly created sequences.
     * <p>
     * Pass null either to let {@link DocumentFileImporter} detect alphabet automatically or if you don't intend to import any new sequences.
     * </p>
     * @param toNotify a progress listener to be notified of progress
     * @throws IOException if there is a problem reading the file
     *  @throws DocumentImportException if there is a problem creating the documents in the file
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void importDocuments(List<File> files, DocumentFileImporter.ImportCallback callback, ActionWhenInvalid whenInvalid, ImportDocumentType importAs, SequenceDocument.Alphabet forCreatingSequences, ProgressListener toNotify) throws IOException, DocumentImportException {
        // The list and every argument are passed through unchanged.
        implementation.importDocuments(files, callback, whenInvalid, importAs, forCreatingSequences, toNotify);
    }

    /**
     * Replaces any previous implementation, so all imports after this call go to the new one.
     */
    static void setImplementation(Implementation implementation) {
        ImportUtilities.implementation = implementation;
    }

}
