/*
 * Imports files into sequence, alignment or annotated documents and runs each document an importer
 * produces through a DocumentValidator before keeping or forwarding it. Every import method wraps
 * the caller's progress listener in a CancelableProgressListener and hands an anonymous
 * ImportCallback to an importer. After the importer returns, the method checks the cancel flag
 * first and then any recorded failure. Depending on the method, a validation exception either sets
 * the local cancel flag, which ends in IOException("Cancelled"), or is stored once with
 * compareAndSet and rethrown after the import. setImplementation installs an instance as the
 * backend of ImportUtilities.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationSourceHandler;
import com.nordedex.fileimportexport.annotationimporter.SourceOptions;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.plugin.fileimport.DocumentValidator;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * @see ImportUtilities
 */
public class ImportUtilitiesImplementation implements ImportUtilities.Implementation {

    /**
     * Shared by the two FASTA methods only; it always replaces invalid bases, whereas the other
     * methods build a validator from the caller's ActionWhenInvalid.
     */
    private static DocumentValidator validator = new DocumentValidator(new DocumentValidator.ValidationOptions(true, ImportUtilities.ActionWhenInvalid.ReplaceInvalidBases));

    /**
     * @see ImportUtilities#importFastaSequences(File, SequenceDocument.Alphabet, ProgressListener)
     */
    public List<SequenceDocument> importFastaSequences(final File fastaFile, final SequenceDocument.Alphabet alphabet, final ProgressListener progressListener) throws IOException, DocumentImportException {
        // With the Sequences type, each sequence arrives through addDocument(PluginDocument) and
        // is validated there.
        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.Sequences);
        final List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        // The wrapper lets the callback stop the import even when the caller's listener is not
        // canceled, while isCanceled still reports cancellation by the caller.
        final CancelableProgressListener cancelable = new CancelableProgressListener(progressListener);
        // compareAndSet keeps only the earliest exception; later ones are dropped.
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                try {
                    // The cast assumes the importer delivers only SequenceDocuments. The document
                    // from the result is stored rather than the input, because validation may
                    // return a document with replaced bases.
                    DocumentValidator.ValidationResult b = validator.validatePluginDocument(null, (SequenceDocument)document, false);
                    documents.add((SequenceDocument)b.getPluginDocument());
                } catch (DocumentImportException e) {
                    failure.compareAndSet(null, e);
                    // Only cancellation stops the importer; after any other failure the remaining
                    // sequences are still validated, but the list is discarded when the stored
                    // failure is thrown.
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelable.cancel();
                    }
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
                // This FASTA import path accepts only plain documents; an annotated delivery fails
                // at once.
                throw new UnsupportedOperationException();
            }
        }, cancelable);
        // Cancellation is checked before failure, so a Canceled exception stored in failure
        // surfaces as IOException("Cancelled"). For example, a cancel during validation stores
        // Canceled and sets the flag, and the caller gets the IOException.
        if (cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }

        if(failure.get() != null) {
            throw failure.get();
        }
        // If the file holds no sequences and nothing failed, this is an empty list.
        return documents;
    }

    /**
     * @see ImportUtilities#importFastaAlignment(File, com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet, jebl.util.ProgressListener)
     */
    public SequenceAlignmentDocument importFastaAlignment(final File fastaFile, final SequenceDocument.Alphabet alphabet, final ProgressListener progressListener) throws IOException, DocumentImportException {
        // With the Alignment type, the importer is expected to deliver a single alignment
        // document.
        FastaImporter importer = new FastaImporter(alphabet, ImportUtilities.ImportDocumentType.Alignment);
        // Stays null unless the callback sets it, so the method returns null if no alignment was
        // delivered or validation of it failed.
        final AtomicReference<SequenceAlignmentDocument> alignment = new AtomicReference<SequenceAlignmentDocument>(null);
        final CancelableProgressListener cancelable = new CancelableProgressListener(progressListener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        importer.importDocuments(fastaFile, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // A second delivery is an error; the IllegalStateException propagates out of the
                // callback into the importer.
                if(alignment.get() != null) {
                    throw new IllegalStateException("Already have an alignment");
                }
                SequenceAlignmentDocument document1 = (SequenceAlignmentDocument)document;
                try {
                    DocumentValidator.ValidationResult b = validator.validatePluginDocument(null, document1, false);
                    alignment.set((SequenceAlignmentDocument)b.getPluginDocument());
                } catch (DocumentImportException e) {
                    failure.compareAndSet(null, e);
                    if(e instanceof DocumentImportException.Canceled) {
                        cancelable.cancel();
                    }
                }
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
                 // Annotated deliveries go through the PluginDocument overload, so the
                 // one-alignment rule and validation apply to both kinds.
                 return addDocument(annotatedDocument.getDocumentOrCrash());
            }
        }, cancelable);
        if (cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }

        if(failure.get() != null) {
            throw failure.get();
        }
        return alignment.get();
    }

    /**
     *
     * @param file The file to import.
     * @param importer The importer.
     * @param actionWhenInvalid The action to take when documents are invalid (e.g. contain invalid sequence characters)
     * @param progressListener A progress listener.
     * @return A list of the imported documents.
     * @throws IOException If importing the file encountered an IO problem.
     * @throws DocumentImportException If importing the file encountered an import problem.
     */
    public List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener) throws IOException, DocumentImportException {
        // No option values are passed, so the options come from the importer unchanged, and
        // blank-sequence annotation import is off.
        return importDocuments(file, importer, null, actionWhenInvalid, progressListener, false);
    }

    /**
     * Imports documents.
     *
     * @param file The file to import.
     * @param importer The importer.
     * @param optionValues The values to use for the importer's options (if it has any).
     * @param actionWhenInvalid The action to take when documents are invalid (e.g. contain invalid sequence characters)
     * @param progressListener A progress listener.
     * @param importBlankForAnnotationImporters If true will use blank sequences when importing annotations without reference
     * @return A list of the imported documents.
     * @throws IOException If importing the file encountered an IO problem.
     * @throws DocumentImportException If importing the file encountered an import problem.
     */
    public static List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, Element optionValues, ImportUtilities.ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener, boolean importBlankForAnnotationImporters) throws IOException, DocumentImportException {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        // Built per call, so the caller's ActionWhenInvalid governs what counts as valid, repaired
        // or skipped.
        DocumentValidator validator = new DocumentValidator(new DocumentValidator.ValidationOptions(true, actionWhenInvalid));


        // Splits the caller's progress between two phases weighted 0.1 (getting options) and 0.9
        // (importing); beginSubtask must be called before each phase, in that order.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.1, 0.9);
        compositeProgressListener.beginSubtask();
        Options options = importer.getOptions(Collections.singletonList(file), compositeProgressListener);
        // If getOptions returns null, the supplied option values are ignored and null options go
        // to the importer.
        if(optionValues != null && options != null) {
            options.valuesFromXML(optionValues);
        }

        compositeProgressListener.beginSubtask();
        final CancelableProgressListener cancelable = new CancelableProgressListener(compositeProgressListener);
        final AtomicReference<DocumentImportException> failure = new AtomicReference<DocumentImportException>();
        DocumentFileImporter.ImportCallback callback = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                // Plain documents are wrapped as annotated documents so both kinds share one
                // validation path.
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
                DocumentValidator.ValidationResult b;
                try {
                    b = validator.validateAnnotatedDocument(annotatedDocument);
                } catch (DocumentImportException e) {
                    cancelable.cancel();
                    return null;
                }
                // Skipped documents are neither kept nor counted as failures.
                if (b == DocumentValidator.ValidationResult.SKIPPED) {
                    return null;
                }
                if (b.isValid()) {
                    documents.add(b.getDocument());
                } else {
                    // An invalid document does not stop the import; only the first error message
                    // is kept. After the import that exception is thrown, and the valid documents
                    // collected so far are lost.
                    failure.compareAndSet(null, new DocumentImportException(b.getErrorMessage()));
                }
                return null;
            }
        };

        // In blank mode, the handler sets the source to a null file and declines automatically
        // found documents without asking, so annotations are imported without a chosen source
        // sequence.
        if(importBlankForAnnotationImporters && importer instanceof AnnotationImporter) {
            AnnotationImporter annotationImporter = (AnnotationImporter)importer;
            AnnotationSourceHandler blankAnnotationImporter = new AnnotationSourceHandler(false, true) {
                @Override
                protected void setSourceOptions(ProgressListener progress, SourceOptions sourceDocumentOptions) throws DocumentImportException.Canceled {
                    sourceDocumentOptions.setSource(sourceDocumentOptions.sourceMode, (File)null);
                }

                @Override
                protected boolean queryUserWhetherToUseAutomaticallyFoundDocuments(String message, int count, int sequenceCount, ProgressListener progress) throws DocumentImportException.Canceled
                {
                    return false;
                }
            };
            // The file is passed as the single annotation file, with an empty list for the second
            // file list.
            annotationImporter.importAnnotations(options, callback, cancelable, Collections.singletonList(file), Collections.<File>emptyList(), blankAnnotationImporter);
        }
        else {
            // Otherwise the importer runs directly with the resolved options and the validating
            // callback.
            importer.importDocuments(options, file, callback, cancelable);
        }

        // Same order as the FASTA methods: cancellation wins over a stored validation failure.
        if (cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }

        DocumentImportException e = failure.get();
        if(e != null) {
            throw e;
        }
        return documents;
    }

    /**
     * Streaming variant: validated documents are forwarded to the caller's callback as they arrive
     * instead of being collected. There is no isValid check here; any result other than SKIPPED
     * has its document passed on.
     */
    public void importDocuments(File file, final DocumentFileImporter.ImportCallback callback, final ImportUtilities.ActionWhenInvalid actionWhenInvalid,
                                ImportUtilities.ImportDocumentType importDocumentType, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Fails before any validator, listener or importer is created.
        if(file == null) {
            throw new NullPointerException("File to import is null");
        }
        final DocumentValidator validator = new DocumentValidator(new DocumentValidator.ValidationOptions(true, actionWhenInvalid));
        final CancelableProgressListener cancelable = new CancelableProgressListener(progressListener);
        DocumentFileImporter.ImportCallback callback1 = new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                return addDocument(DocumentUtilities.createAnnotatedPluginDocument(document));
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedDocument) {
                try {
                    DocumentValidator.ValidationResult b = validator.validateAnnotatedDocument(annotatedDocument);
                    if (b != DocumentValidator.ValidationResult.SKIPPED) {
                        callback.addDocument(b.getDocument());
                    }
                } catch (DocumentImportException e) {
                    // A validation exception cancels the import, and the method reports it as
                    // IOException("Cancelled").
                    cancelable.cancel();
                }
                return null;
            }
        };

        // The file, the wrapped callback, the requested document type and the alphabet go to
        // FileImporterManager, which runs the import against the cancelable listener.
        FileImporterManager.importFileWithCallback(file, callback1, importDocumentType, alphabet, cancelable);
        // Nothing is returned; cancellation is the only outcome reported, because no failure is
        // tracked here.
        if(cancelable.isCanceled()) {
            throw new IOException("Cancelled");
        }
    }

    /** Sets the implementation of {@link ImportUtilities}.
    */
    public static void setImplementation() {
        // Instances carry no fields of their own (the FASTA validator is static), so one fresh
        // instance serves every call.
        ImportUtilities.setImplementation(new ImportUtilitiesImplementation());
    }

    /**
     * Forwards progress to a wrapped listener and can additionally be cancelled locally.
     */
    private static class CancelableProgressListener extends ProgressListener {
        private final ProgressListener delegate;
        /**
         * Set only by cancel and never reset, so a canceled wrapper stays canceled; each import
         * call makes its own wrapper.
         */
        private boolean cancelRequested = false;
        
        CancelableProgressListener(ProgressListener internal) {
            delegate = internal;
        }

        /**
         * Progress, indeterminate state and messages pass to the delegate unchanged; only
         * cancellation gets extra local state.
         */
        protected void _setProgress(double fractionCompleted) {
            delegate.setProgress(fractionCompleted);
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        public void cancel() {
            cancelRequested = true;
        }

        @Override
        public boolean isCanceled() {
            // True if either side canceled. For example, if the caller's listener reports false
            // but a validation error called cancel(), this returns true and the importer should
            // stop.
            return delegate.isCanceled() || cancelRequested;
        }
    }
}
