/*
 * Finds repeated stretches within one nucleotide sequence by indexing the sequence with a
 * BLAST-like word search and then querying it against itself. Each hit is turned into a pair of
 * "repeat_region" annotations that share a "Repeat N" group number. Group numbers already present
 * on the sequence are read first. A new hit that touches an interval already in a group joins that
 * group, and only its copies not yet in that group are annotated. The results are returned sorted
 * by interval length, then by position.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

@SuppressWarnings("UnusedDeclaration")
public class RepeatFindingAnnotationGenerator extends SequenceAnnotationGenerator {

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find repeats (Dev Only)").setInPopupMenu(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    public String getHelp() {
        return null;
    }

    /**
     * Exactly one nucleotide sequence can be selected, which is why generateAnnotations only reads
     * documents[0].
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    public String getNameInSequenceViewer() {
        return "Find Repeats (Dev Only)";
    }

    public SequenceAnnotationGroup getGeneratedAnnotationGroup() {
        return new SequenceAnnotationGroup("Repeats", new String[] { "repeat_region" });
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new RepeatOptions();
    }

    /**
     * Holds the user's limits. Their ranges are enforced here: 1 to 999 pairs, 0 to 100 percent
     * mismatches, a minimum length of 4 to 9999, and a word length of 4 to 13.
     */
    static class RepeatOptions extends Options {
        public IntegerOption maxRepeatsToFind;
        public IntegerOption maxMismatchesPercent;
        public IntegerOption minRepeatSize;
        public IntegerOption wordSize;

        public RepeatOptions() {
            maxRepeatsToFind = addIntegerOption("maxRepeats", "Max Repeat Pairs:", 5, 1, 999);
            maxMismatchesPercent = addIntegerOption("maxMismatches", "Max Mismatches %:", 0, 0, 100);
            minRepeatSize = addIntegerOption("minRepeatSize", "Min Repeat Length:", 20, 4, 9999);
            wordSize = addIntegerOption("wordSize", "Word Length:", 11, 4, 13);
            wordSize.setDescription("A BLAST-like search is performed to find repeats. This indicates the BLAST word size, which is the minimum number of identical bases a potential repeat must contain.");
            wordSize.setAdvanced(true);
            setHorizontallyCompact(true);
        }

        /**
         * Caps the word at the minimum repeat length, so even the shortest repeat allowed can
         * still contain a whole seed word. For example, a minimum of 8 and a word length of 11
         * give 8.
         */
        public int getWordSize() {
            return Math.min(minRepeatSize.getValue(), wordSize.getValue());
        }


    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documents, final SelectionRange selectionRange, ProgressListener progressListener, Options baseOptions) throws DocumentOperationException {
        RepeatOptions options = (RepeatOptions) baseOptions;
        SequenceDocument seq = (SequenceDocument) documents[0].getDocument();
        // The generator returns one annotation list per selected document, and only one document
        // is selected.
        return Collections.singletonList(generateAnnotations(progressListener, options, seq));
    }

    /**
     * Builds the repeat annotations for one sequence. The map of existing intervals to group
     * numbers built here is shared with, and updated by, every createAnnotations call.
     */
    public static List<SequenceAnnotation> generateAnnotations(ProgressListener progressListener, RepeatOptions options, SequenceDocument seq) throws DocumentOperationException {
        int nextGroupNumber = 1;
        Map<SequenceAnnotationInterval, Integer> groupNumbers = new HashMap<SequenceAnnotationInterval, Integer>();
        for(SequenceAnnotation sequenceAnnotation : seq.getSequenceAnnotations()) {
            String group = sequenceAnnotation.getQualifierValue("annotation group");
            // Existing repeats are recognised only by an "annotation group" qualifier of the form
            // "Repeat <number>", which createRepeatAnnotation writes. Values whose suffix is not
            // an integer are skipped by the catch below.
            if(group.startsWith("Repeat ")) {
                try {
                    int groupNum = Integer.parseInt(group.substring("Repeat ".length()));
                    for(SequenceAnnotationInterval sequenceAnnotationInterval : sequenceAnnotation.getIntervals()) {
                        groupNumbers.put(sequenceAnnotationInterval, groupNum);
                    }
                    // New groups start above the highest number found. For example, existing
                    // groups 2 and 7 make the first new candidate 8.
                    nextGroupNumber = Math.max(groupNum + 1, nextGroupNumber);
                } catch(NumberFormatException e) {
                    // Ignore
                }
            }
        }
        SequenceCharSequence charSeq = seq.getCharSequence();
        // Progress is split into two halves: building the word index, then running the search.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        // Matches score +5 and mismatches score -4.
        GeneiousBlast blast = new GeneiousBlast(WordMapper.nucleotideMapper(options.getWordSize()), new NucleotideScores(5, -4), 1);
        blast.addSequence(charSeq);
        // The index must be finished before scoreSequence is called. The single added sequence is
        // index 0, and it serves as both database and query.
        blast.finishedAddingSequences(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();

        GeneiousBlast.BlastOptions blastOptions = new GeneiousBlast.BlastOptions();

        final int minMatchLength = options.minRepeatSize.getValue();
        blastOptions.setIgnoreResultCallback(new GeneiousBlast.BlastOptions.IgnoreResultCallback() {
            public boolean ignoreResult(int sequenceBeingUsedAsQuery, GeneiousBlast.BlastResult result) {
                // Hits shorter than the minimum repeat length are dropped during the search, not
                // afterwards.
                return result.matchLength < minMatchLength;
            }
        });
        // With no gaps allowed, both copies of a repeat span exactly matchLength bases, which
        // createAnnotations relies on.
        blastOptions.setMaxGapsPercent(0);
        blastOptions.setMaxMismatchesPercent(options.maxMismatchesPercent.getValue());
        int maxRepeatsToFind = options.maxRepeatsToFind.getValue();
        List<GeneiousBlast.BlastResult> blastResults = blast.scoreSequence(0, blastOptions, maxRepeatsToFind * 2);
        Logs.temp("Got " + blastResults.size() + " blast results");
        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
        for (GeneiousBlast.BlastResult blastResult : blastResults) {
            // Every hit takes the next number as its candidate group, whether or not
            // createAnnotations ends up using an existing group instead.
            results.addAll(createAnnotations(blastResult, charSeq.length(), nextGroupNumber++, groupNumbers));
        }

        // Sorts shortest first, breaking ties by start. For example, [50..69] and [10..29] (both
        // 20 long) come before [5..40], and [10..29] precedes [50..69].
        Collections.sort(results, new Comparator<SequenceAnnotation>() {
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                SequenceAnnotationInterval i1 = o1.getIntervals().get(0);
                SequenceAnnotationInterval i2 = o2.getIntervals().get(0);
                int lengthDiff = i1.getLength() - i2.getLength();
                if (lengthDiff != 0) return lengthDiff;
                return i1.getMinimumIndex() - i2.getMinimumIndex();
            }
        });
        Logs.temp("Got " + results.size() + " annotation results");
        return results;
    }

    /**
     * Turns one hit into up to two annotations, one per copy. Intervals already recorded in the
     * target group are skipped. The map is updated so that later hits in the same run see these
     * intervals.
     */
    private static List<SequenceAnnotation> createAnnotations(GeneiousBlast.BlastResult result, int sequenceLength, int groupNumber, Map<SequenceAnnotationInterval, Integer> groupNumbers) {
        Logs.temp("result=" + result);
        // Converts the 0-based hit start to 1-based inclusive bounds. For example, position 10
        // with length 20 becomes 11..30.
        SequenceAnnotationInterval i1 = new SequenceAnnotationInterval(result.sequencePosition + 1, result.sequencePosition + result.matchLength);
        int queryPos = result.queryPosition;
        if (result.reverse) {
            // The query position of a reverse hit is counted from the other end. With length 100,
            // position 5 and match 20, this gives 100-5-20=75, so the interval is 76..95, running
            // right to left.
            queryPos = sequenceLength - queryPos - result.matchLength;
        }
        SequenceAnnotationInterval i2 = new SequenceAnnotationInterval(queryPos + 1, queryPos + result.matchLength,
                result.reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
        // Puts the leftmost copy first so that the same pair always gets the same ordering.
        if(i1.getMinimumIndex() > i2.getMinimumIndex()) {
            SequenceAnnotationInterval i = i1;
            i1 = i2;
            i2 = i;
        }
        // If the pair reads as left-pointing followed by right-pointing, both intervals are
        // flipped. This keeps one orientation for each inverted pair, so map lookups can find it.
        if(i1.getDirection().isDirectedLeft() && i2.getDirection().isDirectedRight()) {
            i1 = i1.reverse();
            i2 = i2.reverse();
        }
        Logs.temp("Repeat " + i1 + " / " + i2);

        Integer existingGroupForInterval1;
        Integer existingGroupForInterval2;
        existingGroupForInterval1 = groupNumbers.get(i1);
        existingGroupForInterval2 = groupNumbers.get(i2);
        // If neither copy matches as it stands, the flipped forms are tried. When one of those
        // matches, the flipped forms are kept so that the new annotations line up with the stored
        // ones.
        if(existingGroupForInterval1 == null && existingGroupForInterval2 == null) {
            existingGroupForInterval1 = groupNumbers.get(i1.reverse());
            existingGroupForInterval2 = groupNumbers.get(i2.reverse());
            if(existingGroupForInterval1 != null || existingGroupForInterval2 != null) {
                i1 = i1.reverse();
                i2 = i2.reverse();
            }
        }
        // When both copies already belong to different groups, the first copy's group wins. When
        // only one copy has a group, that group is used. Otherwise the fresh candidate number
        // stays.
        if(existingGroupForInterval1 != null && existingGroupForInterval2 != null && !existingGroupForInterval1.equals(existingGroupForInterval2)) {
            groupNumber = existingGroupForInterval1;
        }
        else if(existingGroupForInterval1 != null) {
            groupNumber = existingGroupForInterval1;
        }
        else if(existingGroupForInterval2 != null) {
            groupNumber = existingGroupForInterval2;
        }


        Logs.temp("Repeat " + i1 + " / " + i2 + " group =" + groupNumber);
        Integer newGroupNumber = groupNumber;

        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
        // Annotates a copy only when it is not already recorded under the chosen group. For
        // example, if i2 is already in group 3 and i1 is new, only i1 is added, which lets a third
        // copy join group 3.
        if(!newGroupNumber.equals(groupNumbers.get(i1))) {
            results.add(createRepeatAnnotation(i1, groupNumber, result.matchLength, result.mismatchCount));
            groupNumbers.put(i1, groupNumber);
            Logs.temp("Put1 " + i1 + " as " + groupNumber);
        }
        if(!newGroupNumber.equals(groupNumbers.get(i2))) {
            results.add(createRepeatAnnotation(i2, groupNumber, result.matchLength, result.mismatchCount));
            groupNumbers.put(i2, groupNumber);
            Logs.temp("Put2 " + i2 + " as " + groupNumber);
        }


        return results;
    }

    /**
     * Names the annotation like "Repeat 3 (1,234 bases)". Identical bases are computed as match
     * length minus mismatches. The "annotation group" qualifier written here is the one
     * generateAnnotations parses back on a later run to reuse group numbers.
     */
    static SequenceAnnotation createRepeatAnnotation(SequenceAnnotationInterval interval, int groupNumber, int matchLength, int mismatchCount) {
        SequenceAnnotation anno = new SequenceAnnotation(
                String.format("Repeat %d (%,d bases)", groupNumber, matchLength),
                "repeat_region", interval);
        anno.addQualifier("Identical Bases", StringUtilities.commaFormat(matchLength - mismatchCount));
        if(mismatchCount > 0) {
            anno.addQualifier("Mismatched Bases", "" + mismatchCount);
        }
        anno.addQualifier("annotation group", "Repeat " + groupNumber);

        return anno;
    }
}
