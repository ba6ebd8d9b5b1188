package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.samimporter.Orientation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import net.sf.samtools.SAMReadGroupRecord;

/**
 * Used to gather stats to be reported in the read groups header
 */
class ReadGroupStats {

    private final Orientation.Tally orientationCounts = new Orientation.Tally();
    private SAMReadGroupRecord readGroupRecord = null;
    /**
     * A long keeps the running sum of read lengths from overflowing int on large groups.
     */
    long totalInsertSize = 0;
    int pairCount = 0;

    SAMReadGroupRecord getReadGroup() {
        return readGroupRecord;
    }

    /**
     * Called once from each mate, so a pair is added twice. Lengths 100 and 150 give
     * totalInsertSize 500 and pairCount 4, so the average is 125.
     */
    void addPair(Orientation orientation, int leftInternalSequenceLength, int rightInternalSequenceLength) {
        orientationCounts.add(orientation.ordinal());
        totalInsertSize += (leftInternalSequenceLength + rightInternalSequenceLength);
        pairCount += 2;   //incrementing twice for the two mates in a pair
    }

    /**
     * @return the most common orientation among the pairs added to this read group
     */
    Orientation getOrientation() {
        return orientationCounts.getMostCommon();
    }

    /**
     * Configures this read group stats for a particular sam read group
     * @param id the id of this read group. Should be unique.
     * @param library the sample name of this read group.
     * @param mateExpectedDistance the key of this read group: the expected mate distance, or -1 for unpaired reads.
     */
    void configure(String id, String library, int mateExpectedDistance) {
        Orientation orientation = orientationCounts.getMostCommon();
        SAMReadGroupRecord readGroupRecord = new SAMReadGroupRecord(id);
        readGroupRecord.setSample(library);
        // A group with no pairs, such as the unpaired group, gets no predicted insert size, so
        // pairCount is never zero in the division.
        if(pairCount != 0) {
            readGroupRecord.setPredictedMedianInsertSize(predictMedianInsertSize(mateExpectedDistance, orientation));
        }
        this.readGroupRecord = readGroupRecord;
    }


    /**
     * Calculates the predicted median insert/fragment length based on the orientation of the mate pairs and their
     * average length. The algorithm is as follows:<br>
     * For Read Groups detected as containing pairs in the forward forward orientation:
     * <code>mateExpectedDistance - (totalInsertSize/pairCount)</code>. Where totalInsertSize is sum of the internal lengths of
     * both sides of the mate pair.<br>
     * For Read Groups detected as containing pairs in the away orientation:
     * <code>mateExpectedDistance - (2 * totalInsertSize/pairCount)</code><br>
     * For all other read groups: <code>mateExpectedDistance</code>
     * @param mateExpectedDistance  the expected distance between the mates of this read group
     * @param orientation the orientation of the pairs in this read group
     */
    private int predictMedianInsertSize(int mateExpectedDistance, Orientation orientation) {
        // Integer division truncates, e.g. 501 / 4 gives 125. With an expected distance of 500 and
        // both mates forward, the prediction is then 375.
        int averageInsertLength = (int) (totalInsertSize / pairCount);
        if(orientation == Orientation.BOTH_FORWARD) {
            return mateExpectedDistance - averageInsertLength;

        } else if(orientation == Orientation.AWAY) {
            return mateExpectedDistance - 2*averageInsertLength;
        }
        return mateExpectedDistance;

    }


    /**
     * Creates read groups for a document. Unpaired reads are placed in a read group at the key -1, paired reads
     * are grouped by their expected mate distance.
     *
     * @param selection The sequence data to group
     * @return a map of group distances to the read group stats for that group
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     */
    static Map<Integer, ReadGroupStats> createReadGroups(AnnotatedPluginDocument selection) throws DocumentOperationException {
        // Index i in this list must match read i in PairedReads, because both are read by the same
        // index below.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{selection}, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        Map<Integer, ReadGroupStats> readGroups = new HashMap<Integer, ReadGroupStats>();

        // A document that is not paired reads puts all its reads in the single group at -1.
        if(!(selection.getDocument() instanceof PairedReads)) {
            readGroups.put(-1, new ReadGroupStats());
        } else {
            PairedReads pairedReads = (PairedReads) selection.getDocument();
            for(int i = 0; i < sequences.size(); i++) {
                int mateIndex = pairedReads.getMateIndex(i);
                int mateExpectedDistance;

                // A mate index of -1 marks a read with no mate.
                if(mateIndex == -1) {
                    mateExpectedDistance = -1;
                    if (readGroups.get(mateExpectedDistance) == null) {
                        ReadGroupStats group = new ReadGroupStats();
                        readGroups.put(mateExpectedDistance, group);
                    }
                } else {
                    mateExpectedDistance = pairedReads.getMateExpectedDistance(i);
                    // Groups are keyed by absolute distance, so a negative expected distance joins
                    // the group of the matching positive one.
                    ReadGroupStats group = readGroups.get(Math.abs(mateExpectedDistance));
                    if (group == null) {
                        group = new ReadGroupStats();
                        readGroups.put(Math.abs(mateExpectedDistance), group);
                    }

                    int mateDistance = pairedReads.getMateExpectedDistance(mateIndex);
                    Orientation orientation;
                    if(pairedReads instanceof SequenceAlignmentDocument) {
                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pairedReads;
                        SequenceDocument seq1 = alignment.getSequence(i);
                        boolean seq1Reversed = SequenceExtractionUtilities.isReversedSequence(seq1);
                        SequenceDocument seq2 = alignment.getSequence(mateIndex);
                        boolean seq2Reversed = SequenceExtractionUtilities.isReversedSequence(seq2);

                        // Mates on the same strand count as both forward. Otherwise the reversed
                        // mate lying left of the other (fewer leading gaps) gives AWAY. When both
                        // start at the same column, the result depends on which mate is read i.
                        if (seq1Reversed == seq2Reversed) {
                            orientation = Orientation.BOTH_FORWARD;
                        } else { // one read is to be reverse complemented
                            int seq1LeadingGaps = seq1.getCharSequence().getLeadingGapsLength();
                            int seq2LeadingGaps = seq2.getCharSequence().getLeadingGapsLength();
                            orientation = seq1Reversed == (seq1LeadingGaps < seq2LeadingGaps) ? Orientation.AWAY : Orientation.TOWARDS;
                        }

                    } else {
                        // Without alignment positions, the signs of the two expected distances
                        // pick the orientation. Index 0 is both positive, 1 is exactly one not
                        // positive and 2 is neither, so the declaration order of Orientation
                        // decides the result.
                        orientation = Orientation.values()[(mateExpectedDistance > 0 ? 0 : 1) + (mateDistance > 0 ? 0 : 1)];
                    }

                    group.addPair(orientation,
                            sequences.get(i).getCharSequence().getInternalSequenceLength(),
                            sequences.get(mateIndex).getCharSequence().getInternalSequenceLength());
                }
            }
        }
        // Paired groups are numbered in HashMap iteration order, not by distance, and the unpaired
        // group takes no number. Ids include the document name so groups from separate documents
        // stay apart in the shared header.
        int count = 1;
        for(Map.Entry<Integer, ReadGroupStats> entry : readGroups.entrySet()) {
            String readGroupName = entry.getKey() == -1 ? "Unpaired reads" : "Paired Group " + count++ + "";
            entry.getValue().configure(readGroupName + " in " +selection.getName(), selection.getName(), entry.getKey());
        }
        return readGroups;
    }
}
