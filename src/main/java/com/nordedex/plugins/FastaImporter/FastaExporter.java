/*
 * Writes selected sequences, sequence lists and alignments to a FASTA text file, with one header
 * line and one sequence line for each sequence. getOptions builds a FastaExporterOptions from the
 * selection, and export reads its settings to shape each sequence. Rows made only of gaps may be
 * dropped, and runs of '-' at either end may be replaced with a chosen character. The sequence is
 * put in one case, and editing-history regions can optionally be put in the other. When building
 * the options fails, the IOException travels inside an ExceptionOptions and is rethrown when
 * export starts.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jebl.util.ProgressListener;

public class FastaExporter extends DocumentFileExporter {

    /**
     * Selections the exporter accepts: nucleotide and/or protein sequences, protein sequences
     * alone, or a SequenceAlignmentDocument signature built with bounds 1 and 1.
     */
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
            DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
    };

    public String getFileTypeDescription() {
        return "FASTA";
    }

    public String getDefaultExtension() {
        return ".fasta";
    }

    public String getUniqueId() {
        return "fasta";
    }

    /**
     * Building the options reads the documents and may fail. Instead of failing here, the
     * exception is wrapped so that export can raise it later as an ordinary IOException.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments) {
        try {
            return new FastaExporterOptions(annotatedDocuments);
        } catch (IOException e) {
            return new ExceptionOptions(e);
        }
    }

    /**
     * Carries an IOException from options construction through to export, and adds no options of
     * its own.
     */
    private static class ExceptionOptions extends Options {
        private final IOException e;

        ExceptionOptions(IOException e) {
            this.e = e;
        }
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public void export(File file, AnnotatedPluginDocument[] documents,
                       ProgressListener progress, Options options) throws IOException {

        // This check must come before the cast to FastaExporterOptions below, which would
        // otherwise fail on the wrapper type.
        if(options instanceof ExceptionOptions) {
            throw ((ExceptionOptions) options).e;
        }

        Utils.assertIsNotDispatchThread();

        FastaExporterOptions fastaOptions = (FastaExporterOptions)options;
        // When false, no editing-history intervals are extracted and every sequence is written in
        // a single case.
        boolean hasCaseOptions = fastaOptions.editsInDifferentCase();
        progress.setMessage("Exporting to FASTA");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            for (int i = 0; i < documents.length; i++) {
                PluginDocument aDocument = documents[i].getDocumentOrThrow(IOException.class);
                // Intervals are extracted for this document alone, so the list positions count
                // only this document's sequences, nucleotide lists first and then protein lists; a
                // single sequence therefore uses entry 0.
                List<List<SequenceAnnotationInterval>> intervals = hasCaseOptions ? FastaExporterOptions.extractEditingAnnotationIntervalsFromDocuments(new AnnotatedPluginDocument[]{documents[i]}) : null;
                if(DocumentType.isSequence(aDocument)) {
                    writeSequence(writer, (SequenceDocument)aDocument, hasCaseOptions ? intervals.get(0) : null, fastaOptions);
                } else if(DocumentType.isAlignment(aDocument)) {
                    writeSequences(writer, ((SequenceAlignmentDocument)aDocument).getSequences(), intervals, 0, fastaOptions);
                } else { // Sequence list
                    SequenceListDocument listDocument = (SequenceListDocument)aDocument;
                    // Nucleotide sequences are written first and protein sequences after, matching
                    // the order of the extracted interval lists; the returned index carries on
                    // into the protein pass.
                    int nextIntervalIndex = writeSequences(writer, listDocument.getNucleotideSequences(), intervals, 0, fastaOptions);
                    writeSequences(writer, listDocument.getAminoAcidSequences(), intervals, nextIntervalIndex, fastaOptions);
                }
                writer.flush();
                progress.setProgress(((double)(i)) / documents.length);
            }
        } finally {
            // The writer is closed even when a document throws; if the FileWriter failed to open,
            // writer is still null here.
            GeneralUtilities.attemptClose(writer);
        }
    }

    /**
     * Writes each sequence in order, paired with the interval list at the running index, and
     * returns the index after the last one used so that a following call can continue from it;
     * when intervals is null the index is returned unchanged.
     */
    private static int writeSequences(PrintWriter writer, List<? extends SequenceDocument> sequences, List<List<SequenceAnnotationInterval>> intervals, int index, FastaExporterOptions options) {
        for (SequenceDocument nSequence : sequences) {
            writeSequence(writer, nSequence, intervals == null ? null : intervals.get(index++), options);
        }
        return index;
    }

    private static void writeSequence(PrintWriter writer, SequenceDocument sequence, List<SequenceAnnotationInterval> intervals, FastaExporterOptions options) {
        // A null result means the sequence was all gaps and the options say to remove such rows,
        // so nothing is written for it, not even a header.
        String exportableSequence = getExportedSequence(sequence.getSequenceString(), options);
        if (exportableSequence == null) {
            return;
        }

        // The header is '>' plus the name with spaces turned into underscores, so the identifier
        // ends at the first space, followed by a space and the description, which may be empty.
        writer.println(">" + sequence.getName().replace(' ', '_') + " " + headerDescription(sequence));
        // End gaps are replaced first; replaceEndGaps keeps the length, so interval positions
        // still line up with the string passed to applyEditingCase.
        exportableSequence = applyEditingCase(intervals, exportableSequence, options.exportInUppercase(), sequence.isCircular());
        writer.println(exportableSequence);
    }

    /**
     * Empty when there is no description or when it only repeats the name, so the name is not
     * written twice.
     */
    private static String headerDescription(SequenceDocument sequence) {
        String description = sequence.getDescription();
        if(description == null || description.equals(sequence.getName())) {
            description = "";
        }
        return description;
    }

    private static String getExportedSequence(String sequenceString, FastaExporterOptions options) {
        if(FastaExporterOptions.madeEntirelyOfGaps(sequenceString) && options.removeAllGapSequences()) {
            return null;
        }
        return replaceEndGaps(sequenceString, options.getEndGapsChar());
    }

    /**
     * Replaces each leading and trailing '-' with endGapsChar, one for one, and leaves inner gaps
     * alone; a null character or '-' returns the input unchanged. Example with 'N': "--AC-G--"
     * reaches i=2 after two Ns, the backward scan stops at G with j=5, j becomes 6, "AC-G" is
     * copied and two Ns follow, giving "NNAC-GNN".
     */
    static String replaceEndGaps(String sequenceString, Character endGapsChar) {
        if(endGapsChar != null && endGapsChar != '-') {
            StringBuilder updated = new StringBuilder();
            int length = sequenceString.length();
            int i = 0;
            boolean foundNonEndGap = false;
            while(i < length && !foundNonEndGap) {
                if(sequenceString.charAt(i) == '-') {
                    i++;
                    updated.append(endGapsChar);
                } else {
                    foundNonEndGap = true;
                }
            }
            // Only gaps were seen, so every character has already been replaced; going on would
            // make the substring below run backwards.
            if(!foundNonEndGap) {
                return updated.toString();
            }

            int j = length-1;
            foundNonEndGap = false;
            while(j >= 0 && !foundNonEndGap) {
                if(sequenceString.charAt(j) == '-') {
                    j--;
                } else {
                    foundNonEndGap = true;
                }
            }
            // j now points one past the last residue, which makes it the exclusive end of the
            // substring.
            j++; // we want to have the first gap on the end
            updated.append(sequenceString.substring(i, j));
            while(j < length) {
                updated.append(endGapsChar);
                j++;
            }
            return updated.toString();
        }
        return sequenceString;
    }

    /**
     * Puts the whole sequence in the chosen case, then flips the case of each interval, whose
     * positions are treated as 1-based and inclusive. Example: "acgtac" in upper case with an
     * interval 2..3 gives start 1 and end 2, so "A" + "cg" + "TAC" = "AcgTAC".
     */
    static String applyEditingCase(List<SequenceAnnotationInterval> intervals, String sequence, boolean uppercase, boolean isCircular) {
        sequence = uppercase ? sequence.toUpperCase() : sequence.toLowerCase();
        if(intervals == null || intervals.isEmpty()) {
            return sequence;
        }
        StringBuilder updated = new StringBuilder();
        SequenceAnnotationInterval[] intervalsArray = intervals.toArray(new SequenceAnnotationInterval[intervals.size()]);
        // Sorting by minimum index lets one left-to-right pass copy the unchanged text between
        // intervals; the asserts expect intervals with no direction.
        Arrays.sort(intervalsArray, new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                assert o1.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                assert o2.getDirection().equals(SequenceAnnotationInterval.Direction.none);
                return o1.getMinimumIndex() - o2.getMinimumIndex();
            }
        });

        int last = 0;
        int sequenceLength = sequence.length();
        for(SequenceAnnotationInterval interval : intervalsArray) {
            // Intervals outside the sequence are shifted by whole sequence lengths on circular
            // sequences and skipped on linear ones.
            interval = clipInterval(isCircular, sequenceLength, interval);
            if(interval == null) {
                continue;
            }
            int start = interval.getMinimumIndex() - 1;
            int end = interval.getMaximumIndex() - 1;
            updated.append(sequence.substring(last, start));
            String segment = sequence.substring(start, end+1);
            updated.append(uppercase ? segment.toLowerCase() : segment.toUpperCase());
            last = end+1;
        }
        // Copies whatever follows the last interval, or the whole string if every interval was
        // skipped.
        if(last < sequenceLength) {
            updated.append(sequence.substring(last));
        }

        return updated.toString();
    }

    /**
     * Will offset the interval right or left until its minimum index is within the range [0,sequenceLength],
     * will return null if it cannot be offset such that this is the case
     *
     * @return The given interval offset on a circular sequence, or null if it cannot be offset within the bounds 0 -> sequenceLength (inclusive)
     */
    private static SequenceAnnotationInterval clipInterval(boolean isCircular, int sequenceLength, SequenceAnnotationInterval interval) {
        // On a circular sequence of length 100, a minimum index of -5 moves to 95 after one shift;
        // a linear sequence gives up at once.
        while(interval.getMinimumIndex() < 0) { // Offset to the right until it is within the range
            if(!isCircular) {
                return null;
            }
            interval = interval.offsetBy(sequenceLength);
        }
        while(interval.getMinimumIndex() > sequenceLength) { // Offset to the left until it is within the range
            if(!isCircular) {
                return null;
            }
            interval = interval.offsetBy(-sequenceLength);
        }
        return interval;
    }
}
