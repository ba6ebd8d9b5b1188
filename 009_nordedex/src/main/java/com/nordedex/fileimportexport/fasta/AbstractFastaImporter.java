/*
 * Imports a FASTA-style file in two passes. A session first analyzes the whole file, counting its
 * sequences and deciding whether they form an alignment. The file is then read again, and the
 * duplicate-name tracker turns each record into a sequence document. Depending on the analysis and
 * the requested import type, documents either reach the callback one at a time or are gathered,
 * gap-padded to a common length and delivered as one alignment that the subclass wraps. One
 * tracker serves the importer for its lifetime and is reset before the second pass.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateNameAction;
import com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateNameTracker;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public abstract class AbstractFastaImporter {
    /**
     * Passed to the session this importer creates and fetched back from it, so the analysis pass
     * and the import pass share one tracker.
     */
    private final DuplicateNameTracker duplicateTracker;
    private final SequenceDocument.Alphabet alphabet;
    private final ImportUtilities.ImportDocumentType importDocumentType;
    private final File file;

    public AbstractFastaImporter(DuplicateNameAction duplicateAction, SequenceDocument.Alphabet alphabet, ImportUtilities.ImportDocumentType importDocumentType, File file) {
        this.alphabet = alphabet;
        this.importDocumentType = importDocumentType;
        this.file = file;
        // The file's modification time becomes the date given to created documents, until the
        // tracker clears it on a reset.
        this.duplicateTracker = new DuplicateNameTracker(alphabet, file.getName(), duplicateAction, new Date(file.lastModified()));
    }

    /**
     * A directory is searched for its first child ending in ".txt", in whatever order listFiles
     * returns; a plain file, or a directory with no such child, comes back unchanged.
     */
    private static File findTextFile(File file) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                throw new IOException("Can't list contents of " + file);
            }
            for (File child : files) {
                if (child.getName().endsWith(".txt")) {
                    return child;
                }
            }
        }
        return file;
    }

    public void importFile(ProgressListener progressListener, DocumentFileImporter.ImportCallback callback) throws DocumentImportException, IOException {
        // Progress is split evenly, with the first half for analysis and the second half for
        // whichever import pass runs below.
        CompositeProgressListener listener = new CompositeProgressListener(progressListener, 0.5, 0.5);
        listener.beginSubtask("Analyzing file contents");

        final File dbResultsFile = findTextFile(file);
        SequenceImportSession importSession = createSession(dbResultsFile.getName(), callback, listener, duplicateTracker);
        // The analysis pass must finish before any import, because the sequence count, alignment
        // length and alignment decision used later all come from it.
        importSession.analyzeFile(dbResultsFile, listener);

        if(listener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        // A count of zero stops the import here, before any document reaches the callback.
        if(importSession.getSequenceCount() == 0) {
            throw new DocumentImportException("The file doesn't contain any sequences or all sequences have 0 length");
        }

        if (isAlignment(importSession)) {
            listener.beginSubtask("Importing alignment");
            importAlignment(dbResultsFile, callback, listener, importSession);
        } else {
            listener.beginSubtask("Importing sequences");
            importSequences(dbResultsFile, callback, listener, importSession);
        }
    }

    /**
     * Subclasses can override this to supply a different session; the default uses the importer's
     * alphabet.
     */
    protected SequenceImportSession createSession(final String filename, final DocumentFileImporter.ImportCallback callback, final ProgressListener listener, final DuplicateNameTracker tracker) {
        return new SequenceImportSession(filename, alphabet, callback, listener, tracker);
    }

    private boolean isAlignment(SequenceImportSession importSession) {
        return importSession.isAlignmentType(importDocumentType);
    }

    private void importSequences(File dbResultsFile, final DocumentFileImporter.ImportCallback callback, final ProgressListener listener, final SequenceImportSession session) throws IOException, DocumentImportException {
        final DuplicateNameTracker duplicateTracker = session.getTracker();
        // Clearing the names counted during analysis lets the second pass number duplicates from
        // scratch; false marks the pass as a plain sequence import.
        duplicateTracker.reset(false, session.getAlphabet());
        final AtomicInteger count = new AtomicInteger(0);
        final int input = session.getSequenceCount();
        final SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();
        SequenceReader.readSequences(dbResultsFile, new SequenceDocumentHandler(duplicateTracker) {
            @Override
            protected void handleDocument(SequenceDocument parsedDoc) throws DocumentImportException {
                int p = count.incrementAndGet();
                // Progress updates are thinned as the count grows: every sequence below 1,000,
                // every 100th below 10,000, every 1,000th below 100,000, then every 10,000th. For
                // example, p = 2,500 updates, but p = 2,550 does not.
                if(p < 1000 || (p < 10000 && p % 100 == 0) || (p < 100000 && p % 1000 == 0) || p % 10000 == 0) {
                    listener.setMessage(String.format("Importing sequence %,d of %,d", p, input));
                    // Memory is checked only at these progress points. The check is skipped once
                    // the tracker has counted as many records as the analysis found.
                    if(getCount() < input && lowMemoryChecker.isLowOnMemory()) {
                        throw new DocumentImportException("Not enough memory to import all sequences");
                    }
                }
                callback.addDocument(parsedDoc);
            }
        }, session, listener);
    }

    private void importAlignment(File dbResultsFile, final DocumentFileImporter.ImportCallback callback, final ProgressListener listener, final SequenceImportSession session) throws IOException, DocumentImportException {
        final List<SequenceDocument> parsedDocs = new ArrayList<SequenceDocument>();
        final List<CharSequence> sequences = new ArrayList<CharSequence>();
        final DuplicateNameTracker duplicateTracker = session.getTracker();
        // True marks this as an alignment pass, which the duplicate dialog options receive.
        duplicateTracker.reset(true, session.getAlphabet());
        final SystemUtilities.LowMemoryChecker lowMemoryChecker = new SystemUtilities.LowMemoryChecker();
        SequenceReader.SequenceListener sequenceListener = new SequenceDocumentHandler(duplicateTracker) {
            @Override
            protected void handleDocument(SequenceDocument parsedDoc) throws DocumentImportException {
                // Each sequence is padded with trailing gaps to the alignment length from the
                // analysis. Its document goes into a parallel list at the same index, so sequences
                // and documents stay paired in file order.
                CharSequence alignedSequence = padSequence(parsedDoc.getCharSequence(), session.getAlignmentLength());
                sequences.add(alignedSequence);
                parsedDocs.add(parsedDoc);
                if(getCount() < session.getSequenceCount() && lowMemoryChecker.isLowOnMemory()) {
                    throw new DocumentImportException("Not enough memory to import all sequences in the alignment");
                }
            }
        };
        // Two equal subtasks: the first covers reading the file, the second covers building the
        // alignment document.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, 2);
        SequenceReader.readSequences(dbResultsFile, sequenceListener, session, compositeProgress);

        compositeProgress.beginNextSubtask();

        @SuppressWarnings({"ToArrayCallWithZeroLengthArrayArgument"})
        CharSequence[] seqs = sequences.toArray(new CharSequence[sequences.size()]);
        String alignmentName = FileUtilities.getFileNameWithoutExtension(dbResultsFile);
        if(seqs.length == 0) {
            throw new DocumentImportException("The file has no sequences in it");
        }
        DefaultAlignmentDocument alignmentDoc;
        try {
            alignmentDoc = new DefaultAlignmentDocument(
                    parsedDocs.toArray(new SequenceDocument[parsedDocs.size()]),
                    seqs, null, null, alignmentName,
                    compositeProgress);
        } catch(OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // Cancellation is checked after the build, so a cancelled import never hands an alignment
        // to the callback.
        if(listener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        callback.addDocument(wrapDocument(alignmentDoc));
    }

    /**
     * Subclasses turn the finished alignment into the document given to the callback.
     */
    protected abstract AnnotatedPluginDocument wrapDocument(DefaultAlignmentDocument alignmentDoc);

    /**
     * Sequences already at or beyond the alignment length are returned as they are. A 7-character
     * sequence with an alignment length of 10 gets three '-' appended and is returned in compact
     * form.
     */
    private static CharSequence padSequence(CharSequence sequence, int alignmentLength) {
        int gapsToAdd = alignmentLength - sequence.length();
        if(gapsToAdd <= 0) {
            return sequence;
        }
        StringBuilder padded = new StringBuilder(sequence);
        padded.append((CharSequence) CharSequenceUtilities.repeatedCharSequence("-", gapsToAdd));
        return SequenceBuilder.createCompactCharSequence(padded);
    }

    /**
     * Returns the raw name, without any suffix, of the most recent document the tracker created;
     * it is null before any document exists.
     */
    public String getName() {
        return duplicateTracker.getLastName();
    }

    /**
     * Adapts reader callbacks: each record becomes a document through the tracker before the
     * subclass handles it.
     */
    private static abstract class SequenceDocumentHandler implements SequenceReader.SequenceListener {
        private final DuplicateNameTracker duplicateTracker;

        SequenceDocumentHandler(DuplicateNameTracker duplicateTracker) {
            this.duplicateTracker = duplicateTracker;
        }

        protected abstract void handleDocument(SequenceDocument document) throws DocumentImportException;

        @Override
        public void handleRecord(SequenceReader.SequenceRecord record) throws DocumentImportException {
            SequenceDocument parsedDoc = duplicateTracker.createDocument(record);
            // A null from the tracker drops the record silently, so handleDocument never sees it.
            if(parsedDoc == null) {
                return;
            }
            handleDocument(parsedDoc);
        }

        int getCount() {
            return duplicateTracker.getCount();
        }
    }
}
