/*
 * Builds an alignment document from two or more sequences after the user confirms options in a
 * dialog. Two sequences go to a Needleman-Wunsch linear-space affine aligner, and more go to the
 * Barton-Sternberg multiple aligner. Both run with the same substitution matrix, extended by an
 * extra character set, and the same gap costs. A wrapping progress listener records cancellation
 * so that a cancelled run, or a declined dialog, yields null instead of a document.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.SequenceDocument;
import com.nordedex.geneious.publicapi.sequence.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.sequence.Sequence;

import java.util.List;

import jebl.evolution.align.BartonSternberg;
import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.Scores;
import jebl.util.ProgressListener;

public class AlignmentImplementation {

    public static DefaultAlignmentDocument createAlignment(Sequence[] sequences,
                                                           AnnotatedPluginDocument[] documents,
                                                           ProgressListener progressListener, boolean existingAlignment) {
        if (documents != null) {
            if (sequences == null) {
                // With no sequences given, an array sized to the documents is made and then filled
                // entirely from each document's content.
                sequences = new SequenceDocument[documents.length];
            }
            for (int i = 0; i < sequences.length; i++) {
                // Only null slots are filled, so sequences passed in take precedence over the
                // documents' contents; each filled document must hold a SequenceDocument or the
                // cast fails.
                if (sequences[i] == null) {
                    sequences[i] = (SequenceDocument) documents[i].getDocument();
                }
            }
        }
        // The alphabet comes from the first sequence alone, so at least one sequence is required
        // here, and the pairwise path below also reads index 1.
        Sequence.Alphabet alphabet = Sequence.Utils.getAlphabet(sequences[0]);
        // For example, 2 sequences give pairwise alignment and 3 give multiple alignment.
        boolean isMultipleSequenceAlignment = sequences.length > 2;
        String alignmentType = isMultipleSequenceAlignment ? "multiple alignment" : "Pairwise alignment";
        if(existingAlignment) {
            String existingAlignmentType = isMultipleSequenceAlignment ? "Rebuild or refine multiple alignment" : "Rebuild pairwise alignment";
            alignmentType = existingAlignmentType;
        }
        AlignmentOptions options = new AlignmentOptions(alphabet, isMultipleSequenceAlignment, alignmentType, existingAlignment);
        // Returning null when the dialog is declined means nothing is aligned and no progress is
        // reported.
        if (!options.showDialog()) {
            return null;
        }
        // A one-element array lets the anonymous listener below set the flag, since captured
        // locals cannot be reassigned.
        final boolean[] cancelled = new boolean[] { false };

        Scores substitutionMatrix = options.getScores();
        float gapOpen = (float) options.gapOpen;
        float gapExtend = (float) options.gapExtend;
        boolean freeEndGaps = options.freeEndGaps;
        int windowSize = options.windowSize;
        // Remembers whether the caller cancelled so that the result can be discarded.
        ProgressListener cancellationTrackingListener = new ProgressListener() {
            @Override
            public final boolean setProgress(double progress) {
                boolean cancel = progressListener.setProgress(progress);
                if (cancel) {
                    cancelled[0] = true;
                }
                return cancel;
            }

            @Override
            public final boolean setMessage(String message) {
                return progressListener.setMessage(message);
            }
        };

        Logs.logFineSilently("=" + gapOpen + "," + gapExtend);
        String[] alignedSequences = null;
        // Both aligners and the label below use this extended matrix, whose extra set is the
        // question mark plus A to Z.
        substitutionMatrix = Scores.includeAdditionalCharacters(substitutionMatrix, SUPERSET_CHARACTER_SET);
        if (isMultipleSequenceAlignment) {
            BartonSternberg aligner = new BartonSternberg(substitutionMatrix, gapOpen, gapExtend,windowSize, freeEndGaps);
            List<jebl.evolution.sequences.Sequence> jeblSequences = Sequence.Utils.asJeblSequence(sequences);
            assert !(options.keepOrder && !existingAlignment);
            // No cancellation check is made here; a cancelled multiple alignment is discarded by
            // the check below.
            alignedSequences = aligner.align(jeblSequences, cancellationTrackingListener, options.keepOrder);
        } else {
            NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(substitutionMatrix, gapOpen, gapExtend, freeEndGaps);
            final String sequence1 = sequences[0].getSequenceString();
            final String sequence2 = sequences[1].getSequenceString();
            Logs.logFineSilently("originalSequences =" + sequence1 + "," + sequence2);
            aligner.doAlignment(sequence1, sequence2, cancellationTrackingListener);
            // The match is read only after an uncancelled run.
            if (!cancelled[0]) {
                alignedSequences = aligner.getMatch();
            }
        }
        // A cancelled run returns null even if the aligner produced output.
        if (!cancelled[0]) {
            // For example, gap open 12 and extend 3 give the matrix name followed by " Gap costs:
            // 12.0,3.0", since floats print with a decimal.
            String label = substitutionMatrix.toString() + " Gap costs: " + gapOpen + "," + gapExtend;
            if (freeEndGaps) {
                label += " with free end gaps";
            }
            return new DefaultAlignmentDocument(sequences, documents, alignedSequences, label);
        }
        return null;
    }





    private static final String SUPERSET_CHARACTER_SET = "?ABCDEFGHIJKLMNOPQRSTUVWXYZ";

}
