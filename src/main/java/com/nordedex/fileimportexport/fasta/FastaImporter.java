/*
 * Imports FASTA files either as one alignment document or as separate sequence documents.
 * importDocuments parses the file twice, each time with a fresh FastaParser. The first pass feeds
 * an AlignmentDetector to count records, measure lengths and guess the alphabet. The second pass
 * either pads and gathers rows into a DefaultAlignmentDocument or passes each sequence to the
 * callback. A fixed document type skips the detector's heuristic, while AskUser defers to
 * looksLikeAlignment, which may show a dialog. Every kept record goes through a
 * SequenceDuplicatesTracker wrapped by SequenceCollector, and progress is split evenly between the
 * two passes.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.SequenceDuplicatesTracker;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class FastaImporter extends DocumentFileImporter {

    public enum ImportDocumentType {
        Alignment,
        Sequences,
        AskUser
    }

    /**
     * null means the alphabet is autodetected. It also changes the description and id, and only
     * such importers take part in tentative detection.
     */
    private SequenceDocument.Alphabet alphabet;
    private String typeDescription;
    private String[] extensions;
    private final ImportDocumentType documentType;
    private final SequenceDuplicatesTracker.DuplicateTreatment duplicateTreatment;

    public FastaImporter(SequenceDocument.Alphabet alphabet, ImportDocumentType documentType) {
        this.alphabet = alphabet;
        this.documentType = documentType;
        // Importers with a fixed document type get DuplicateTreatment(true, false). AskUser
        // importers pass null to the tracker.
        if(documentType != ImportDocumentType.AskUser) {
            this.duplicateTreatment = new SequenceDuplicatesTracker.DuplicateTreatment(true, false);
        } else {
            this.duplicateTreatment = null;
        }
    }

    /**
     * Importers built this way always use AskUser and take their description and id from
     * typeDescription.
     */
    public FastaImporter(SequenceDocument.Alphabet alphabet, String typeDescription, String[] extensions) {
        this(alphabet, ImportDocumentType.AskUser);
        this.typeDescription = typeDescription;
        this.extensions = extensions;
    }

    public String[] getPermissibleExtensions() {
        if(extensions != null) {
            return extensions;
        }
        return new String[]{".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa", ".txt", ".seq"};
    }

    public String getFileTypeDescription() {
        if(typeDescription != null) {
            return typeDescription;
        }
        return "FASTA " + alphabetName();
    }

    private String alphabetName() {
        if(alphabet == null) {
            return "Autodetect";
        }

        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "nucleotide" : "amino acid";
    }

    @Override
    public String getUniqueId() {
        if(typeDescription != null) {
            return "fasta" +  typeDescription;
        }
        return "fasta" + alphabetName();
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String contents) {
        // Importers with a fixed alphabet reject during tentative detection, leaving it to the
        // autodetect importer.
        if(alphabet != null) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return detectFormat(file, contents);
    }

    /**
     * Accepts when the first line that does not start with ';' starts with '>' and the next such
     * line is valid nucleotide or protein after trimming. For example, ">s1" followed by "ACGT" is
     * accepted, and a file starting with "ACGT" is rejected.
     */
    public AutoDetectStatus detectFormat(File file, String contents) {
        AutoDetectStatus status;
        try {
            BufferedReader reader = new BufferedReader(new StringReader(contents));
            String line = reader.readLine();
            while (line != null && line.startsWith(";")) line = reader.readLine();            // Skip initial comments

            if (line == null) {
                status = AutoDetectStatus.REJECT_FILE;
            } else if(!line.startsWith(">")) {
                status = AutoDetectStatus.REJECT_FILE;
            } else {
                line = reader.readLine();
                while (line != null && line.startsWith(";")) line = reader.readLine();        // Skip any comments

                if(line == null || !(isValidSequence(line, SequenceDocument.Alphabet.NUCLEOTIDE) || isValidSequence(line, SequenceDocument.Alphabet.PROTEIN))) {
                    status = AutoDetectStatus.REJECT_FILE;
                } else {
                    status = AutoDetectStatus.ACCEPT_FILE;
                }
            }
        } catch (IOException e) {
            // Any read failure counts as a rejection rather than propagating.
            status =AutoDetectStatus.REJECT_FILE;
        }

        return status;
    }

    private static boolean isValidSequence(String line, SequenceDocument.Alphabet alphabet) {
        // A residue line counts as valid when containsInvalidResidues finds nothing and returns
        // null.
        return SequenceUtilities.containsInvalidResidues(line.trim(), alphabet, true, false) == null;
    }

    public void importDocuments(File file, final ImportCallback callback, final ProgressListener progressListener) throws IOException, DocumentImportException {
        // The first half covers the analysis pass and the second half the import pass.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{0.5, 0.5});
        progress.beginSubtask("Analyzing file contents");
        // The detector may block on a Swing dialog through invokeAndWait, so this must not run on
        // the event dispatch thread.
        Utils.assertIsNotDispatchThread();
        // For a directory, the first listed entry whose name ends in ".txt" is parsed instead. The
        // order of listFiles is not defined, and with no match the directory itself is passed on.
        if (file.isDirectory()) {
            for (File file1 : file.listFiles()) {
                if (file1.getName().endsWith(".txt")) {
                    file = file1;
                    break;
                }
            }
        }
        FastaParser parser = new FastaParser();
        AlignmentDetector alignmentDetector = new AlignmentDetector(alphabet);
        parser.parse(file, alignmentDetector, progress);
        // Cancelling during analysis aborts before any document reaches the callback.
        if (progress.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        if(isAlignmentImport(alignmentDetector)) {
            progress.beginSubtask("Importing alignment");
            importAlignment(file, callback, progress, alignmentDetector);
        } else {
            progress.beginSubtask("Importing sequences");
            importSequences(file, callback, progress, alignmentDetector.getSequenceCount());
        }
    }

    private boolean isAlignmentImport(AlignmentDetector alignmentDetector) {
        // A fixed type bypasses detection, so Alignment imports even a single-sequence file as an
        // alignment.
        if(documentType != ImportDocumentType.AskUser) {
            return documentType == ImportDocumentType.Alignment;
        }

        return alignmentDetector.looksLikeAlignment();
    }

    private void importSequences(File file, final ImportCallback callback, final ProgressListener progressListener, final int sequenceCount) throws IOException, DocumentImportException {
        // For more than 1000 sequences the tracker receives null instead of the file date.
        Date lastModified = sequenceCount > 1000 ? null : new Date(file.lastModified());
        final SequenceDuplicatesTracker duplicateDetector = SequenceDuplicatesTracker.forUnalignedSequences(
                alphabet,
                file.getName(),
                duplicateTreatment,
                lastModified);
        // An AtomicInteger is used because the anonymous collector needs a final holder. It counts
        // only sequences the tracker kept, while sequenceCount comes from the first pass.
        final AtomicInteger count = new AtomicInteger(0);
        SequenceCollector collector = new SequenceCollector(duplicateDetector) {
            protected void onSequence(SequenceDocument sequence) throws DocumentImportException {
                int i = count.incrementAndGet();

                // We don't update the progress as often for larger imports
                if(i < 1000 || (i < 10000 && i % 100 == 0) || i % 1000 == 0)  {
                    // Messages are sent for every sequence up to 999, then for every 100th up to
                    // 9,999, then for every 1000th. So 1,500 sends one and 1,550 does not.
                    progressListener.setMessage(String.format("Importing sequence %,d of %,d", i, sequenceCount));
                }

                callback.addDocument(sequence);
                // The memory check only runs while more sequences remain, so the last sequence
                // never triggers it.
                if(getSequenceCount() < sequenceCount && SystemUtilities.isAvailableMemoryLessThan(40)) {
                    throw new DocumentImportException("Not enough memory to import all sequences");
                }
            }
        };

        FastaParser parser = new FastaParser();
        parser.parse(file, collector, progressListener);
    }

    private void importAlignment(File file, final ImportCallback callback, ProgressListener listener, final AlignmentDetector alignmentDetector) throws IOException, DocumentImportException {
        Date lastModified = new Date(file.lastModified());
        
        final List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        final List<CharSequence> rows = new ArrayList<CharSequence>();
        // Uses the detector's alphabet, which falls back to the guess, whereas the sequences path
        // passes the possibly null field.
        SequenceDuplicatesTracker duplicateDetector = SequenceDuplicatesTracker.forAlignedSequences(
                alignmentDetector.getAlphabet(),
                file.getName(),
                duplicateTreatment,
                lastModified,
                false);
        SequenceCollector collector = new SequenceCollector(duplicateDetector) {
            protected void onSequence(SequenceDocument sequence) throws DocumentImportException {
                // Each row is padded to the first pass's longest length. For a maximum of 12, a
                // row of 10 gains "--". rows and sequences stay index-aligned.
                rows.add(padSequence(sequence.getCharSequence(), alignmentDetector.getMaxLength()));
                sequences.add(sequence);   
                if(getSequenceCount() < alignmentDetector.getSequenceCount() && SystemUtilities.isAvailableMemoryLessThan(40)) {
                    throw new DocumentImportException("Not enough memory to import all sequences in the alignment");
                }
            }
        };

        // 50% for parse, 50% for create alignment
        CompositeProgressListener compositeProgress = new CompositeProgressListener(listener, 2);
        FastaParser parser = new FastaParser();
        parser.parse(file, collector, compositeProgress);
        // Parsing is done, so progress moves to the half covering alignment construction.
        compositeProgress.beginNextSubtask();

        CharSequence[] rowsArray = rows.toArray(new CharSequence[rows.size()]);
        String alignmentName = FileUtilities.getFileNameWithoutExtension(file);
        // This is reached when no record came through onSequence, either from an empty file or
        // because the tracker dropped every record.
        if(rowsArray.length == 0) {
            throw new DocumentImportException("The file has no sequences in it");
        }

        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(
                sequences.toArray(new SequenceDocument[sequences.size()]), 
                rowsArray,
                null,
                null,
                alignmentName, 
                compositeProgress);

        // Checked after construction so a cancelled import adds no document.
        if(listener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }

        callback.addDocument(toAnnotatedDocument(alignmentDocument));
    }

    /**
     * Subclasses can override this to change how the alignment is wrapped before it reaches the
     * callback.
     */
    protected AnnotatedPluginDocument toAnnotatedDocument(DefaultAlignmentDocument alignmentDocument) {
        return DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument);
    }

    /**
     * Returns the input itself when it is already long enough, including when it is longer than
     * length. Otherwise it returns a new builder with '-' appended up to length.
     */
    private static CharSequence padSequence(CharSequence sequence, int length) {
        int padSize = length - sequence.length();
        if(padSize <= 0) {
            return sequence;
        }

        StringBuilder bob = new StringBuilder(sequence);
        bob.append(CharSequenceUtilities.repeatedCharSequence("-", padSize));
        return bob;
    }

    /**
     * Adapts the parser's record callback to tracker output, so subclasses see only the sequences
     * the tracker produced.
     */
    private abstract static class SequenceCollector implements FastaParser.RecordHandler {
        private final SequenceDuplicatesTracker tracker;

        SequenceCollector(SequenceDuplicatesTracker tracker) {
            this.tracker = tracker;
        }

        protected abstract void onSequence(SequenceDocument sequence) throws DocumentImportException;

        public void accept(FastaParser.FastaRecord record) throws DocumentImportException {
            // A null result means the tracker kept no document for this record, so onSequence is
            // skipped.
            SequenceDocument sequence = this.tracker.add(record);
            if(sequence == null) {
                return;
            }
            onSequence(sequence);
        }

        int getSequenceCount() {
            return tracker.getSequenceCount();
        }
    }
}
