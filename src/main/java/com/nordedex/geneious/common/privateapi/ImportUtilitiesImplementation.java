/*
 * Imports sequence files through the platform's file importers and runs each incoming document
 * through a SequenceImportValidator before keeping it. Every public method wraps the caller's
 * progress listener in a CancellableProgressListener and hands the importer an ImportCallback that
 * validates documents as they arrive. Once the import returns, the method checks the wrapper and
 * throws IOException("Cancelled") if either the caller or a validator cancelled. The two FASTA
 * methods share one static validator that replaces invalid bases, while the general methods build
 * a validator from the caller's ActionWhenInvalid, and the callback form first picks an importer
 * by extension and content sniffing. setImplementation registers an instance with ImportUtilities.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.plugin.SequenceImportValidator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

public class ImportUtilitiesImplementation implements ImportUtilities.ImportImplementation {

    /**
     * Collects validated sequences in the order the importer delivers them; if a validator
     * cancels, the wrapper's flag is set and the method throws instead of returning the partial
     * list.
     */
    public List<SequenceDocument> importFastaSequences(File fileToImport, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, FastaImporter.ImportDocumentType.Sequences);
        final List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        final CancellableProgressListener cancellableProgressListener = new CancellableProgressListener(progressListener);
        importer.importDocuments(fileToImport, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                try {
                    // The cast assumes the Sequences import type yields SequenceDocuments; the
                    // validator's result document is kept rather than the raw one, since the
                    // shared validator is set to replace invalid bases.
                    SequenceImportValidator.ImportResult importResult = validatingImporter.importSequence(null, (SequenceDocument)document);
                    documents.add((SequenceDocument)importResult.getDocument());
                } catch (DocumentImportException.Canceled canceled) {
                    // The callback cannot throw a checked exception, so the cancel is recorded on
                    // the wrapper and turned into an IOException once importDocuments returns.
                    cancellableProgressListener.cancel();
                }
                // Nothing is handed back to the importer; the local list is the only place the
                // document is kept.
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Annotated documents are rejected here, unlike in importFastaAlignment, which
                // unwraps them.
                throw new UnsupportedOperationException();
            }
        }, cancellableProgressListener);
        // True if the caller's listener was cancelled during the import or a validator cancel was
        // recorded.
        if(cancellableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        return documents;
    }


    /**
     * Returns the single validated alignment, or null if the importer delivered none; the
     * AtomicReference is a holder that the anonymous callback can write to.
     */
    public SequenceAlignmentDocument importFastaAlignment(File fileToImport, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        FastaImporter importer = new FastaImporter(alphabet, FastaImporter.ImportDocumentType.Alignment);
        final AtomicReference<SequenceAlignmentDocument> alignment = new AtomicReference<SequenceAlignmentDocument>(null);
        final CancellableProgressListener cancellableProgressListener = new CancellableProgressListener(progressListener);
        importer.importDocuments(fileToImport, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // A second alignment from one file raises an error instead of replacing the first.
                if(alignment.get() != null) {
                    throw new IllegalStateException("Already have an alignment");
                }
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)document;
                try {
                    SequenceImportValidator.ImportResult importResult = validatingImporter.importAlignment(null, alignmentDocument);
                    alignment.set((SequenceAlignmentDocument)importResult.getDocument());
                } catch (DocumentImportException.Canceled canceled) {
                    cancellableProgressListener.cancel();
                }
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                // Unwraps the annotated document so both paths share the single-alignment check
                // and the validation above.
                return addDocument(document.getDocumentOrCrash());
            }
        }, cancellableProgressListener);
        if(cancellableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        return alignment.get();
    }

    /**
     * Validates with the caller's ActionWhenInvalid and keeps annotated documents; documents the
     * validator discards are left out, so the list may be shorter than what the importer read, or
     * empty.
     */
    public List<AnnotatedPluginDocument> importDocuments(File file,
            DocumentFileImporter importer,
            ImportUtilities.ActionWhenInvalid actionWhenInvalid,
            ProgressListener progressListener) throws IOException, DocumentImportException
    {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        final SequenceImportValidator validator = new SequenceImportValidator(new SequenceImportValidator.ValidationChoice(true, actionWhenInvalid));
        final CancellableProgressListener cancellableProgressListener = new CancellableProgressListener(progressListener);
        importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // Plain documents are wrapped first, so the validator always receives an
                // AnnotatedPluginDocument.
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                try {
                    SequenceImportValidator.ImportResult importResult = validator.importDocument(document);
                    // Any result other than DISCARDED contributes its annotated document, which is
                    // the validator's output and not necessarily the input object.
                    if(importResult != SequenceImportValidator.ImportResult.DISCARDED) {
                        documents.add(importResult.getAnnotatedDocument());
                    }
                } catch (DocumentImportException.Canceled canceled) {
                    cancellableProgressListener.cancel();
                }
                return null;
            }
        }, cancellableProgressListener);
        if(cancellableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
        return documents;
    }

    /**
     * Imports a file with the importer that best recognises it, passing each valid document to the callback.
     */
    public void importDocuments(File file, final DocumentFileImporter.ImportCallback callback,
            ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener) throws IOException, DocumentImportException
    {
        // The importer is chosen before anything is imported, so an unrecognised file fails with
        // DocumentImportException rather than producing an empty import.
        DocumentFileImporter importer = findImporter(file);
        if(importer == null) {
            throw new DocumentImportException("No importer can read " + file.getName());
        }
        final SequenceImportValidator validator = new SequenceImportValidator(new SequenceImportValidator.ValidationChoice(true, actionWhenInvalid));
        final CancellableProgressListener cancellableProgressListener = new CancellableProgressListener(progressListener);
        importer.importDocuments(file, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                try {
                    SequenceImportValidator.ImportResult importResult = validator.importDocument(document);
                    if(importResult != SequenceImportValidator.ImportResult.DISCARDED) {
                        // The caller's callback sees only documents the validator kept, and its
                        // return value goes back to the importer; discarded or cancelled documents
                        // yield null.
                        return callback.addDocument(importResult.getAnnotatedDocument());
                    }
                } catch (DocumentImportException.Canceled canceled) {
                    cancellableProgressListener.cancel();
                }
                return null;
            }
        }, cancellableProgressListener);
        if(cancellableProgressListener.isCanceled()) {
            throw new IOException("Cancelled");
        }
    }

    /**
     * @return the importer for the file's extension that accepts its start, else one that may read it, or null
     */
    private static DocumentFileImporter findImporter(File file) throws IOException {
        // Only the characters from one read call, at most 1000, are offered to
        // tentativeAutoDetect; read returns -1 on an empty file, which Math.max turns into length
        // 0 and an empty contentsStart.
        char[] start = new char[1000];
        int length;
        try (Reader reader = new FileReader(file)) {
            length = Math.max(0, reader.read(start));
        }
        String contentsStart = new String(start, 0, length);
        // Lower-casing both the file name and each extension makes the match case-insensitive, so
        // reads.FASTA matches an extension written as fasta.
        String name = file.getName().toLowerCase();
        DocumentFileImporter maybe = null;
        // Importers are tried in the order the registry returns them: the first ACCEPT_FILE wins
        // at once, otherwise the first MAYBE is kept as a fallback, and null results when no
        // importer with a matching extension gives either.
        for (DocumentFileImporter importer : PluginUtilities.getDocumentFileImporters()) {
            boolean extensionMatches = false;
            for (String extension : importer.getPermissibleExtensions()) {
                extensionMatches |= name.endsWith(extension.toLowerCase());
            }
            // Importers whose extensions don't match are never asked to inspect the content.
            if(!extensionMatches) {
                continue;
            }
            DocumentFileImporter.AutoDetectStatus status = importer.tentativeAutoDetect(file, contentsStart);
            if(status == DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE) {
                return importer;
            } else if(status == DocumentFileImporter.AutoDetectStatus.MAYBE && maybe == null) {
                maybe = importer;
            }
        }
        return maybe;
    }

    /**
     * Shared by both FASTA methods across all calls; its ValidationChoice fixes
     * ReplaceInvalidBases whatever the caller wants.
     */
    private static SequenceImportValidator validatingImporter = new SequenceImportValidator(new SequenceImportValidator.ValidationChoice(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));

    public static void setImplementation(){
        ImportUtilities.setImplementation(new ImportUtilitiesImplementation());
    }

    /**
     * Forwards progress values and messages to the wrapped listener and adds a local cancel flag
     * that import callbacks can set, so caller cancellation and validator cancellation both show
     * up through isCanceled.
     */
    private static class CancellableProgressListener extends ProgressListener {
        private final ProgressListener delegate;
        /**
         * Once set it stays true; nothing in the class resets it.
         */
        private boolean cancelled = false;

        CancellableProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        @Override
        protected void _setProgress(double fractionComplete) {
            delegate.setProgress(fractionComplete);
        }

        @Override
        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        @Override
        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled() || cancelled;
        }
    }
}
