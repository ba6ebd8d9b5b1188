/*
 * Maps reads onto one reference sequence with a word-index aligner and builds a single contig
 * alignment with the reference as row 0. referenceSequenceAssemble indexes the reference and cuts
 * any "trimmed" ends off each read before scoring it. It records, in a map sorted by ungapped
 * reference index, every gap each hit needs in the reference, then builds the gapped reference
 * once. collateResults sorts the mapped reads and pads each with the reference gaps it did not
 * request itself, plus terminal gaps, so all rows share one width. Optional fine tuning runs next,
 * then trimmed ends are reattached and collateSequenceDocuments turns each row into a document
 * wrapped in a contig.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.EndGapsManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.IntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class FastReferenceSequenceAssembly {

    /**
     * One mapped read: its document, its bases in reference orientation with the gaps its hit
     * needed, and its start column. The start column is in ungapped reference coordinates until
     * collateResults shifts it, and is negative when the read overhangs the reference start. The
     * id is the read's index at mapping time and stays fixed after sorting, so gap requests keyed
     * by id still match the right read.
     */
    private static class SequenceAndPosition implements Comparable<SequenceAndPosition> {
        SequenceDocument sequence;
        CharSequence gappedSequence;
        int position;
        int id;
        public boolean reversed = false;

        /**
         * Orders by start position, then puts the shorter gapped sequence first; collateResults
         * depends on position order to sweep the sorted gap list once.
         */
        public int compareTo(SequenceAndPosition o) {
            int diff = this.position - o.position;
            if (diff != 0) return diff;
            return this.gappedSequence.length() - o.gappedSequence.length();
        }
    }

    /**
     * One insertion point in the ungapped reference: index is where the gap goes, and gapSize is
     * the largest size any read requested there. The two parallel IntArrays hold each requesting
     * read id and that read's own size, so each read can later get only the part of the gap it
     * lacks.
     */
    private static class GapToInsertInReferenceSequence {
        int index;
        int gapSize;
        IntArray sequencesRequestingTheGapInsertion = new IntArray(1);
        IntArray sequencesRequestingTheGapInsertionGapSizes = new IntArray(1);

        private GapToInsertInReferenceSequence(int index) {
            this.index = index;
        }

        /**
         * Linear scan over the requesting ids; -1 means this read did not ask for the gap, which
         * collateResults treats as a request of size 0.
         */
        public int indexOfSequence(int id) {
            for (int i = 0; i < sequencesRequestingTheGapInsertion.length; i++) {
                if (sequencesRequestingTheGapInsertion.array[i] == id) return i;
            }
            return -1;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("Index=" + index + " size=" + gapSize);
            for (int i = 0; i < sequencesRequestingTheGapInsertion.length; i++) {
                if (i > 0) b.append("; ");
                b.append("Seq ").append(sequencesRequestingTheGapInsertion.array[i]).append(" Size=")
                        .append(sequencesRequestingTheGapInsertionGapSizes.array[i]);
            }
            return b.toString();
        }
    }

    /**
     * Returns null if the progress listener cancels during mapping, collation or sequence
     * creation, but throws Canceled if cancelled after the alignment document is built. Each read
     * is cast to NucleotideSequenceDocument, so any other document type fails with a
     * ClassCastException.
     */
    public static FastAssemblyResult referenceSequenceAssemble(FastReferenceSequenceAssemblyOptions options,
                                                               SequenceDocument referenceSequence,
                                                               List<? extends SequenceDocument> reads,
                                                               ProgressListener progressListenter) throws DocumentOperationException {
        long totalAssemblyStartTime = System.currentTimeMillis();
        // Six weighted subtasks, in the order they are begun below: indexing, mapping, collating,
        // fine tuning, creating sequences and creating the document.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListenter,
                5, 40, 5, 25, 5, 20);
        compositeProgressListener.beginSubtask("Indexing reference sequence");
        SequenceCharSequence referenceSequenceCharSequence = referenceSequence.getCharSequence();

        //Index the reference sequence
        long indexReferenceSequenceStartTime = System.currentTimeMillis();
        // Match score 5 and mismatch -4; the same scores object is passed to fine tuning so both
        // stages judge bases alike.
        NucleotideScores scores = new NucleotideScores(5, -4);
        GeneiousBlast blaster = new GeneiousBlast(WordMapper.nucleotideMapper(options.getIndexWordLength(), options.getMaximumAmbiguity()), scores, 1);
        blaster.setFilterWordsRepeatedMoreThan(options.getFilterRepeats());
        blaster.setWordSizeExtension(options.getWordLengthExtension());
        blaster.setExpansionThresholdRatio(0.9f);
        // Only the reference is indexed, so every hit's sequence coordinates refer to it.
        blaster.addSequence(referenceSequenceCharSequence);
        blaster.finishedAddingSequences(compositeProgressListener);
        long indexReferenceSequenceDuration = System.currentTimeMillis() - indexReferenceSequenceStartTime;

        //Map all the reads to the reference sequence, one at a time
        FastAssemblyResult results = new FastAssemblyResult();
        results.unusedReads = new ArrayList<SequenceDocument>();
        List<SequenceAndPosition> sequencesInContig = new ArrayList<SequenceAndPosition>();

        int maxOverhangBeforeStartOfReferenceSequence = 0;
        int maxOverHangPastEndOfReferenceSequence = 0;
        GeneiousBlast.BlastOptions blastOptions = createBlastOptions(options);
        // With random tie breaking the seed is fixed at 0, so equally good hits are picked the
        // same way on every run; otherwise the search stops at the first good hit.
        if (options.isRandomChooseBestPosition()) {
            blastOptions.setRandomizerForPickingRandomHitFromAllBestHits(new Random(0));
        } else {
            blastOptions.setReturnFirstGoodHit(true);
        }


        //For each mapped read, record where gaps need to be inserted in the reference sequence and their sizes.
        //Gap indices are relative to the original, ungapped reference sequence.
        SortedMap<Integer, GapToInsertInReferenceSequence> gapsToInsertInReferenceSequence = new TreeMap<Integer, GapToInsertInReferenceSequence>();


        compositeProgressListener.beginSubtask(String.format("Mapping %,d reads to reference sequence", reads.size()));
        long lastProgressTime = 0;
        long startTimeOfReadMapping = System.currentTimeMillis();
        boolean needToReattachTrimmedEnds = false;
        for (int i = 0; i < reads.size(); i++) {
            long now = System.currentTimeMillis();
            // Progress and the matched/unmatched message are refreshed at most every 100 ms to
            // keep listener calls cheap.
            if (now > lastProgressTime + 100) {
                lastProgressTime = now;
                // The counts message is only set from the third read onward.
                if (i >= 2) {
                    String message = String.format("Matched: %,d Unmatched: %,d", sequencesInContig.size(), results.unusedReads.size());
                    compositeProgressListener.setMessage(message);
                }
                // A cancel request ends the whole assembly here with a null result.
                if (compositeProgressListener.setProgress(i / (double)reads.size())) return null;
            }
            NucleotideSequenceDocument read = (NucleotideSequenceDocument)reads.get(i);
            CharSequence readCharSequence = read.getCharSequence();
            // Trimmed ends are removed before mapping so only the untrimmed region is matched; the
            // flag makes reattachTrimmedEnds run later to put them back.
            int numberOfTrimmedLeadingBases = getNumberOfTrimmedBases(read, true);
            int numberOfTrimmedTrailingBases = getNumberOfTrimmedBases(read, false);
            if (numberOfTrimmedLeadingBases > 0 || numberOfTrimmedTrailingBases > 0) {
                 readCharSequence = readCharSequence.subSequence(numberOfTrimmedLeadingBases,
                         readCharSequence.length() - numberOfTrimmedTrailingBases);
                needToReattachTrimmedEnds = true;
            }
            boolean debug = false;
            blastOptions.setDebug(false);
            GeneiousBlast.BlastResult blastResult = blaster.scoreSequence(readCharSequence, blastOptions);
            
            // A missing hit or a score of zero or less sends the read to unusedReads; it gets no
            // id and requests no gaps.
            if (blastResult != null && blastResult.score > 0.0) {
                SequenceAndPosition p = new SequenceAndPosition();
                p.sequence = read;
                // The id equals the read's index in sequencesInContig at this moment, before any
                // sorting.
                p.id = sequencesInContig.size();
                CharSequence readSequence = readCharSequence;
                // For a reverse-strand hit the read is reverse-complemented, so its gapped
                // sequence and all later gap work are in reference orientation.
                if (blastResult.reverse) {
                    readSequence = SequenceUtilities.reverseComplement(readCharSequence);
                    p.reversed = true;
                }

                p.gappedSequence = GeneiousBlast.createGappedSequence(readSequence,
                    blastResult.indicesOfGapsInsertedInQueryHit, blastResult.sizesOfGapsInsertedInQueryHit);

                // A positive queryPosition means the read's first bases lie before the reference
                // start. The aligner must then report sequencePosition 0, else this throws.
                // Example: queryPosition 3 gives position -3, and the largest such overhang
                // becomes the reference row's leading padding.
                p.position = blastResult.sequencePosition;
                if (blastResult.queryPosition > 0) {
                    if (blastResult.sequencePosition != 0) throw new IllegalStateException("blastResult.sequencePosition=" + blastResult.sequencePosition);
                    p.position = -blastResult.queryPosition;
                    if (blastResult.queryPosition > maxOverhangBeforeStartOfReferenceSequence) {
                        maxOverhangBeforeStartOfReferenceSequence = blastResult.queryPosition;
                    }
                }
                // Bases of the read outside the hit are split between the leading overhang and the
                // overhang past the reference end. Example: matchLength 50 with 2 gaps inserted in
                // the read leaves 48 matched read bases; a 60-base read then has 12 unmatched, and
                // with queryPosition 3 the overhang past the end is 9.
                int ungappedMatchLengthOfRead = blastResult.matchLength - GeneiousBlast.BlastResult.totalGaps(blastResult.sizesOfGapsInsertedInQueryHit);
                int lengthOfUnmatchedPortionOfRead = readCharSequence.length() - ungappedMatchLengthOfRead;
                int overhangPastEndOfReferenceSequence = lengthOfUnmatchedPortionOfRead - blastResult.queryPosition;
                if (overhangPastEndOfReferenceSequence > maxOverHangPastEndOfReferenceSequence) {
                    maxOverHangPastEndOfReferenceSequence = overhangPastEndOfReferenceSequence;
                }
                // Gap indices in the hit count earlier gaps in the reference, so subtracting the
                // gaps already taken for this read gives ungapped reference indices that all reads
                // share as keys. Example: sequencePosition 100, gaps at hit indices 10 (size 2)
                // and 20 (size 1) map to keys 110 and 118.
                int totalGapsSoFarToInsertInReferenceSequenceForThisRead = 0;
                for (int j = 0; j < blastResult.indicesOfGapsInsertedInSequenceHit.length; j++) {
                    int indexOfGapToInsertInReferenceSequence = blastResult.sequencePosition +
                            blastResult.indicesOfGapsInsertedInSequenceHit[j] - totalGapsSoFarToInsertInReferenceSequenceForThisRead;
                    int sizeOfGapToInsertInReferenceSequence = blastResult.sizesOfGapsInsertedInSequenceHit[j];
                    totalGapsSoFarToInsertInReferenceSequenceForThisRead += sizeOfGapToInsertInReferenceSequence;
                    // Requests at the same index from different reads are merged into one entry.
                    GapToInsertInReferenceSequence sequencesRequestedGapInsertion = gapsToInsertInReferenceSequence.get(indexOfGapToInsertInReferenceSequence);
                    if (sequencesRequestedGapInsertion == null) {
                        sequencesRequestedGapInsertion = new GapToInsertInReferenceSequence(indexOfGapToInsertInReferenceSequence);
                        gapsToInsertInReferenceSequence.put(indexOfGapToInsertInReferenceSequence, sequencesRequestedGapInsertion);
                    }
                    sequencesRequestedGapInsertion.sequencesRequestingTheGapInsertion.add(p.id);
                    sequencesRequestedGapInsertion.sequencesRequestingTheGapInsertionGapSizes.add(sizeOfGapToInsertInReferenceSequence);
                    // The reference gets the largest size requested at this index, so every read's
                    // insertion fits.
                    sequencesRequestedGapInsertion.gapSize = Math.max(sequencesRequestedGapInsertion.gapSize, sizeOfGapToInsertInReferenceSequence);
                }

                sequencesInContig.add(p);
            } else {
                results.unusedReads.add(read);
            }
        }

        // we now know where all the gaps in the reference sequence need to be inserted. This includes all insertions from all sequences.
        // For each sequence we need to insert into itself, the gaps it needs.

        long readMappingDuration = System.currentTimeMillis() - startTimeOfReadMapping;
        long collateAssemblyStartTime = System.currentTimeMillis();
        Logs.temp("Took %,d ms to map all reads", readMappingDuration);
        
        //Insert all requested gaps into the reference sequence
        CharSequence gappedReferenceSequence = createGappedReferenceSequence(referenceSequenceCharSequence, gapsToInsertInReferenceSequence.values());

        // Column range spanned by the whole contig, from the earliest overhang before the
        // reference to the furthest overhang past its gapped end.
        int minIndex = -maxOverhangBeforeStartOfReferenceSequence;
        int maxIndex = gappedReferenceSequence.length() + maxOverHangPastEndOfReferenceSequence;

        Logs.temp("Stats: " + blastOptions.getStatistics());

        // Row 0 is the reference, so the row array has one more slot than there are mapped reads.
        int numberOfSequencesInContig = sequencesInContig.size();
        SequenceCharSequence[] gappedCharSequences = new SequenceCharSequence[numberOfSequencesInContig + 1];
        compositeProgressListener.beginSubtask("Collating results");

        // The reference row is padded with gaps on both sides to cover all read overhangs.
        gappedCharSequences[0] = SequenceCharSequence.withTerminalGaps(maxOverhangBeforeStartOfReferenceSequence,
                gappedReferenceSequence, maxOverHangPastEndOfReferenceSequence);

        // Fills rows 1..n in sorted read order; false means the user cancelled.
        if(!collateResults(compositeProgressListener, sequencesInContig, gapsToInsertInReferenceSequence, minIndex,
                maxIndex, numberOfSequencesInContig, gappedCharSequences)) return null;

        long collateAssemblyDuration = System.currentTimeMillis() - collateAssemblyStartTime;
        String assemblyDescription = String.format("assembly of %,d reads", numberOfSequencesInContig);
        compositeProgressListener.beginSubtask("Fine tuning " + assemblyDescription);
        long fineTuningStartTime = System.currentTimeMillis();
        String fineTuningInfo = "";
        // Fine tuning works on the rows before trimmed ends are reattached, so it only sees the
        // mapped parts of reads.
        if (options.isDoFineTuning()) {
            fineTuningInfo = fineTuneAssembly(options, scores, gappedCharSequences, compositeProgressListener);
        }
        long fineTuningDuration = System.currentTimeMillis() - fineTuningStartTime;

        // Reattachment may add terminal gaps to every row, including the reference row, so the
        // reference document is only built from row 0 after it.
        if(needToReattachTrimmedEnds) {
            reattachTrimmedEnds(sequencesInContig, gappedCharSequences);
        }

        compositeProgressListener.beginSubtask("Creating contig sequences for " + assemblyDescription);
        SequenceDocument[] sequenceDocumentsInContig = new SequenceDocument[numberOfSequencesInContig + 1];
        // The reference document is rebuilt from its padded row so its annotations and length
        // match the contig columns.
        sequenceDocumentsInContig[0] = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(referenceSequence, gappedCharSequences[0]);
        long createSequencesStartTime = System.currentTimeMillis();

        if(!collateSequenceDocuments(compositeProgressListener, sequencesInContig, numberOfSequencesInContig,
                sequenceDocumentsInContig, gappedCharSequences)) return null;

        long createSequencesDuration = System.currentTimeMillis() - createSequencesStartTime;

        Logs.temp("Construct alignment document now...");
        compositeProgressListener.beginSubtask("Creating document for " + assemblyDescription);
        long createDocumentStartTime = System.currentTimeMillis();
        DefaultAlignmentDocument contig = new DefaultAlignmentDocument(sequenceDocumentsInContig, null, null, null);
        // Cancelling at this stage throws instead of returning null.
        if (compositeProgressListener.isCanceled()) throw new DocumentOperationException.Canceled();
        long createDocumentDuration = System.currentTimeMillis() - createDocumentStartTime;
        contig.setContig(true);
        // The reference is always at row 0 of the contig.
        contig.setContigReferenceSequenceIndex(0);
        results.contigs = Collections.singletonList(
            contig
        );

        long totalAssemblyDuration = System.currentTimeMillis() - totalAssemblyStartTime;
        // Timings of every stage plus the per-method fine tuning times are logged in one line.
        Logs.temp("Took %,d ms to assemble (%,d ms to build index; %,d ms to map reads; %,d ms to collate; %,d to fine tune (%s) %,d to create sequences; %,d to create document", totalAssemblyDuration, indexReferenceSequenceDuration, readMappingDuration,
                collateAssemblyDuration, fineTuningDuration, fineTuningInfo, createSequencesDuration, createDocumentDuration);

        return results;
    }

    /**
     * Sorts reads by position, then walks the gap map in index order once: one cursor tracks gaps
     * before each read's start, and an inner scan covers the gaps that fall inside it. Each read
     * gets the part of each inner gap it did not request, then its start moves into gapped
     * reference coordinates. Finally every read becomes a full-width row with terminal gaps.
     */
    private static boolean collateResults(CompositeProgressListener compositeProgressListener, List<SequenceAndPosition> sequencesInContig, SortedMap<Integer, GapToInsertInReferenceSequence> gapsToInsertInReferenceSequence, int minIndex, int maxIndex, int numberOfSequencesInContig, SequenceCharSequence[] gappedCharSequences) {
        // Sorting reorders sequencesInContig in place; rows 1..n and later steps index reads by
        // this sorted order.
        Collections.sort(sequencesInContig);
        int indexInGapsToInsert = 0;
        int gapsSeenSoFar = 0;
        List<GapToInsertInReferenceSequence> gapsToInsert = new ArrayList<GapToInsertInReferenceSequence>(gapsToInsertInReferenceSequence.values());
        // Sentinel with index Integer.MAX_VALUE stops both while loops after the last real gap
        // without a bounds check.
        GapToInsertInReferenceSequence MAX_VALUE = new GapToInsertInReferenceSequence(Integer.MAX_VALUE);
        GapToInsertInReferenceSequence nextGapToConsider = indexInGapsToInsert < gapsToInsert.size() ? gapsToInsert.get(indexInGapsToInsert) : MAX_VALUE;
        for (int i = 0; i < numberOfSequencesInContig; i++) {
            // Padding reads uses the first half of this subtask's progress.
            if (compositeProgressListener.setProgress(i / (double)numberOfSequencesInContig / 2)) return false;
            SequenceAndPosition sequenceInContig = sequencesInContig.get(i);
            // Gaps at or before the read's start lie ahead of its first base, so they only push
            // its start column right; gapsSeenSoFar sums their sizes. Because reads are sorted,
            // this cursor never moves back.
            while (nextGapToConsider.index <= sequenceInContig.position) {
                gapsSeenSoFar += nextGapToConsider.gapSize;
                indexInGapsToInsert++;
                nextGapToConsider = indexInGapsToInsert < gapsToInsert.size() ? gapsToInsert.get(indexInGapsToInsert) : MAX_VALUE;
            }

            // For each reference gap that falls within this read, insert the part of the gap this read didn't request itself

            IntArray gapsToInsertInThisRead = null;
            IntArray gapsSizesToInsertInThisRead = null;
            // Separate cursor for the gaps inside this read, so the outer cursor stays at the
            // read's start for the next read.
            int indexInGapsToInsert2 = indexInGapsToInsert;

            int numberOfReferenceSequenceGapsInThisRead = 0;
            int numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence = 0;
            GapToInsertInReferenceSequence nextGapToConsiderInsideThisSequence = nextGapToConsider;
            // The read covers its gapped length minus the gaps it added to the reference, since
            // those columns hold read bases with no reference base. The subtraction grows as each
            // gap of this read is passed. Example: position 100, length 50 with one own 2-base
            // request seen so far limits gaps to index below 148.
            while (nextGapToConsiderInsideThisSequence.index < sequenceInContig.position + sequenceInContig.gappedSequence.length() - numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence) {
                int gapSize = nextGapToConsiderInsideThisSequence.gapSize;
                int indexOfThisSequence = nextGapToConsiderInsideThisSequence.indexOfSequence(sequenceInContig.id);
                int thisSequenceGapSize = indexOfThisSequence >= 0 ? nextGapToConsiderInsideThisSequence.sequencesRequestingTheGapInsertionGapSizes.array[indexOfThisSequence] : 0;

                // Example: the reference gap is 3 wide and this read asked for 1, so 2 more gaps
                // go in; a read that asked for nothing gets all 3.
                int extraGapsToInsertIntoRead = gapSize - thisSequenceGapSize;
                if (extraGapsToInsertIntoRead > 0) {
                    if (gapsToInsertInThisRead == null) {
                        gapsToInsertInThisRead = new IntArray(1);
                        gapsSizesToInsertInThisRead = new IntArray(1);
                    }
                    // Offset is in columns of the padded row: the reference offset from the read's
                    // start plus the full width of every reference gap already passed inside this
                    // read.
                    gapsToInsertInThisRead.add(nextGapToConsiderInsideThisSequence.index - sequenceInContig.position + numberOfReferenceSequenceGapsInThisRead);
                    gapsSizesToInsertInThisRead.add(extraGapsToInsertIntoRead);
                }
                // Only this read's own requests are subtracted from its covered span; the full gap
                // width goes into the column offset.
                numberOfGapsThisSequenceHasIntroducedIntoReferenceSequence += thisSequenceGapSize;
                indexInGapsToInsert2++;
                nextGapToConsiderInsideThisSequence = indexInGapsToInsert2 < gapsToInsert.size() ? gapsToInsert.get(indexInGapsToInsert2) : MAX_VALUE;
                numberOfReferenceSequenceGapsInThisRead += gapSize;
            }
            if (gapsToInsertInThisRead != null) {
                sequenceInContig.gappedSequence = GeneiousBlast.createGappedSequence(sequenceInContig.gappedSequence,
                    gapsToInsertInThisRead.array, gapsSizesToInsertInThisRead.array, gapsToInsertInThisRead.length);
            }

            //compact the gapped sequence to save memory
            sequenceInContig.gappedSequence = SequenceBuilder.createCompactCharSequence(sequenceInContig.gappedSequence);
            // Adds every reference gap before the read, turning its start into a column of the
            // gapped reference.
            sequenceInContig.position += gapsSeenSoFar;
        }

        for (int i = 0; i < numberOfSequencesInContig; i++) {
            // Building rows uses the second half of this subtask's progress.
            if (compositeProgressListener.setProgress((i + numberOfSequencesInContig) / (double)numberOfSequencesInContig / 2)) return false;
            SequenceAndPosition p = sequencesInContig.get(i);
            // Rows line up because each starts at its column minus minIndex. Example: minIndex -3,
            // read at column 10 gets 13 leading gaps, and the reference row has 3. Trailing gaps
            // extend every row to maxIndex.
            int leadingGaps = p.position - minIndex;
            int trailingGaps = maxIndex - (p.position + p.gappedSequence.length());
            gappedCharSequences[i + 1] = SequenceCharSequence.withTerminalGaps(leadingGaps,
                    p.gappedSequence, trailingGaps);

        }
        return true;
    }

    /**
     * Turns each padded read row into a new sequence document. It keeps the read's name,
     * annotations and, for graph sequences, its graph, all moved into the row's orientation and
     * gap positions.
     */
    private static boolean collateSequenceDocuments(ProgressListener progressListener, List<SequenceAndPosition>
            sequencesInContig, int numberOfSequencesInContig, SequenceDocument[] sequenceDocumentsInContig,
                                                SequenceCharSequence[] gappedSequences) {
        for (int i = 0; i < numberOfSequencesInContig; i++) {
            if (progressListener.setProgress((i + numberOfSequencesInContig) / (double)numberOfSequencesInContig)) return false;
            SequenceAndPosition p = sequencesInContig.get(i);
            SequenceCharSequence gappedSequence = gappedSequences[i + 1];
            List<SequenceAnnotation> annotations = p.sequence.getSequenceAnnotations();
            NucleotideGraph graph = null;
            String name = p.sequence.getName();
            SequenceDocument newSequence;
            // Reads carrying trace data keep it; a DefaultNucleotideGraphSequence supplies its
            // immutable graph.
            if (p.sequence instanceof NucleotideGraphSequenceDocument) {
                graph = (NucleotideGraphSequenceDocument)p.sequence;
                if (graph instanceof DefaultNucleotideGraphSequence) {
                    graph = ((DefaultNucleotideGraphSequence)graph).getImmutableGraph();
                }
            }
            // For reverse-strand reads the name, annotations and graph are flipped first, against
            // the read's original length, because the row holds the reverse complement.
            if (p.reversed) {
                name = SequenceExtractionUtilities.getReversedSequenceName(name);
                if (!annotations.isEmpty()) {
                    List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(annotations.size());
                    for (SequenceAnnotation sequenceAnnotation : annotations) {
                        // Extracted region annotations are dropped rather than reversed
                        if (!"extracted region".equals(sequenceAnnotation.getType())) {
                            // Each annotation is reversed relative to the full ungapped read
                            // length.
                            newAnnotations.add(sequenceAnnotation.reverse(p.sequence.getSequenceLength(), SequenceDocument.Alphabet.NUCLEOTIDE));
                        }
                    }
                    annotations = newAnnotations;
                }
                if (graph != null) {
                    graph = DefaultNucleotideGraph.reverseComplement(graph);
                }
            }
            // Annotations and graph are adjusted for gaps only after orientation is fixed, so
            // their positions line up with the row including terminal gaps.
            annotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(gappedSequence, annotations);
            if (graph != null) {
                graph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(graph,
                        gappedSequence);
            }
            CharSequence charSequence = SequenceBuilder.createCompactCharSequence(gappedSequence);
            if (graph != null) {
                newSequence = new DefaultNucleotideGraphSequence(name, null, charSequence, null, graph);
            } else {
                newSequence = new DefaultNucleotideSequence(name, charSequence);
            }
            // Assumes both concrete sequence types built above are DefaultSequenceDocument, so
            // annotations can be added after construction.
            if (!annotations.isEmpty()) {
                for (SequenceAnnotation annotation : annotations) {
                    ((DefaultSequenceDocument)newSequence).addSequenceAnnotation(annotation);
                }
            }
            // Row i + 1 maps to document slot i + 1, keeping slot 0 for the reference.
            sequenceDocumentsInContig[i + 1] = newSequence;
        }
        return true;
    }

    /**
     * The trimmed bases were removed from the reads before mapping. This reattaches them, adding terminal gaps
     * to the entire contig where a read needs more room for its trimmed ends.
     */
    private static void reattachTrimmedEnds(List<SequenceAndPosition> sequencesInContig,
                                            SequenceCharSequence[] gappedCharSequences) {
        // Runs twice: the first pass only measures how much extra terminal room any read needs and
        // widens every row by that amount; the second pass writes the bases. Widening all rows
        // before placing any end keeps the columns aligned.
        for (Boolean pass : Arrays.asList(new Boolean[] {true, false})) {

            // In the first pass we ensure the read has enough trailing/leading gaps to allow the ends to be re-attached
            // In the second pass we re-attach the ends
            boolean ensureEnoughGapsPass = pass;

            // we need to ensure that every sequence in the contig has leading or trailing gaps added if one sequence
            // needed a gap added in the first pass. These track the gaps to add in the first pass.
            int leadingGapsToAddToEntireContig = 0;
            int trailingGapsToAddToEntireContig = 0;

            // Rows 1..n match sequencesInContig in its sorted order, and row 0, the reference, is
            // skipped.
            int numberOfReadsInContig = gappedCharSequences.length - 1;
            for (int i = 0; i < numberOfReadsInContig; i++) {
                SequenceAndPosition p = sequencesInContig.get(i);
                SequenceDocument read = p.sequence;
                // The full untrimmed bases come from the document, not from the row.
                SequenceCharSequence readSequence = read.getCharSequence();

                int numberOfTrimmedLeadingBases = getNumberOfTrimmedBases(read, true);
                int numberOfTrimmedTrailingBases = getNumberOfTrimmedBases(read, false);
                if(numberOfTrimmedLeadingBases > 0 || numberOfTrimmedTrailingBases > 0) {

                    SequenceCharSequence trimmedLeadingBases = readSequence.subSequence(0, numberOfTrimmedLeadingBases);
                    SequenceCharSequence trimmedTrailingBases = readSequence.subSequence(
                            readSequence.length() - numberOfTrimmedTrailingBases, readSequence.length());

                    // need to reverse complement read, and swap leading/trailing bases
                    if(p.reversed) {
                        int temp = numberOfTrimmedLeadingBases;
                        numberOfTrimmedLeadingBases = numberOfTrimmedTrailingBases;
                        numberOfTrimmedTrailingBases = temp;

                        SequenceCharSequence tempBases = trimmedLeadingBases;
                        trimmedLeadingBases = (SequenceCharSequence)SequenceUtilities.reverseComplement(trimmedTrailingBases);
                        trimmedTrailingBases = (SequenceCharSequence)SequenceUtilities.reverseComplement(tempBases);
                    }

                    SequenceCharSequence gappedSeq = gappedCharSequences[i + 1];
                    // The row without its terminal gaps; trimmed bases are joined straight onto
                    // its ends.
                    SequenceCharSequence internalSeq = SequenceCharSequence.valueOf(gappedSeq.getInternalCharSequence());

                    int leadingGaps = gappedSeq.getLeadingGapsLength();
                    int trailingGaps = gappedSeq.getTrailingGapsLength();

                    // Example: 5 trimmed leading bases but only 2 leading gaps means 3 more gaps
                    // are needed; zero or less means there is already room.
                    int extraLeadingGapsRequired = numberOfTrimmedLeadingBases - leadingGaps;
                    int extraTrailingGapsRequired = numberOfTrimmedTrailingBases - trailingGaps;

                    // The first pass keeps the largest shortfall over all reads, because one
                    // uniform widening must fit every read.
                    if(ensureEnoughGapsPass) {
                        leadingGapsToAddToEntireContig = Math.max(extraLeadingGapsRequired, leadingGapsToAddToEntireContig);
                        trailingGapsToAddToEntireContig = Math.max(extraTrailingGapsRequired, trailingGapsToAddToEntireContig);

                    } else {

                        // By the second pass the gap counts include the widening from the first
                        // pass, so no read can still lack room.
                        assert extraLeadingGapsRequired <= 0;
                        assert extraTrailingGapsRequired <= 0;

                        if(numberOfTrimmedLeadingBases > 0) {
                            // The trimmed bases take the place of the same number of terminal
                            // gaps, so the row keeps the contig width.
                            leadingGaps -= numberOfTrimmedLeadingBases;
                            internalSeq = internalSeq.insert(0, trimmedLeadingBases);
                        }

                        if(numberOfTrimmedTrailingBases > 0) {
                            trailingGaps -= numberOfTrimmedTrailingBases;
                            internalSeq = internalSeq.insert(internalSeq.length(), trimmedTrailingBases);
                        }

                        gappedCharSequences[i + 1] = SequenceCharSequence.withTerminalGaps(leadingGaps, internalSeq,
                                trailingGaps);
                    }
                }
            }
            // Widens every row, reference included, by the same amounts so column positions stay
            // consistent.
            if(ensureEnoughGapsPass && (leadingGapsToAddToEntireContig > 0 || trailingGapsToAddToEntireContig > 0)) {
                for (int i = 0; i < gappedCharSequences.length; i++) {
                    gappedCharSequences[i] = SequenceCharSequence.withTerminalGaps(
                            leadingGapsToAddToEntireContig, gappedCharSequences[i], trailingGapsToAddToEntireContig);
                }
            }
        }
    }

    /**
     *
     * @param read The read to get the trimmed bases of
     * @param getLeadingRatherThanTrailing true to get the number of leading (5') trimmed bases, false to get the
     *                                     number of trailing (3') trimmed bases
     * @return The number of trimmed leading bases if getLeadingRatherThanTrailing is true and the number of trailing
     * bases if getLeadingRatherThanTrailing is false.
     */
    public static int getNumberOfTrimmedBases(SequenceDocument read,
                                               boolean getLeadingRatherThanTrailing) {
        // Trimmed intervals are 1-based and inclusive: one starting at base 1 sets the leading
        // count to its end, and one ending at the last base sets the trailing count. Example:
        // length 100 and an interval 91..100 gives 10 trailing bases. An interval covering the
        // whole read counts only as leading. When leading plus trailing reaches the read length,
        // e.g. 60 + 50 for 100 bases, everything is reported as leading and trailing becomes 0.
        int leadingBases = 0;
        int trailingBases = 0;

        List<SequenceAnnotation> annotations = read.getSequenceAnnotations();
        if(!annotations.isEmpty()) {
            int sequenceLength = read.getSequenceLength();
            for (SequenceAnnotation annotation : annotations) {
                if("trimmed".equals(annotation.getType())) {
                    for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                        if(interval.getMinimumIndex() == 1) {
                            leadingBases = Math.max(leadingBases, interval.getMaximumIndex());
                        } else if(interval.getMaximumIndex() == sequenceLength) {
                            trailingBases = Math.max(trailingBases, sequenceLength - interval.getMinimumIndex() + 1);
                        }
                    }
                }
            }
            if((trailingBases + leadingBases) >= sequenceLength) {
                leadingBases = sequenceLength;
                trailingBases = 0;
            }
        }
        return getLeadingRatherThanTrailing ? leadingBases : trailingBases;
    }


    /**
     * Builds search options from the assembly options, with a new statistics object that the main
     * method logs after mapping. The maximum gap size is only set when at least one gap per read
     * is allowed.
     */
    static GeneiousBlast.BlastOptions createBlastOptions(FastReferenceSequenceAssemblyOptions options) {
        GeneiousBlast.BlastStatistics statistics = new GeneiousBlast.BlastStatistics();
        GeneiousBlast.BlastOptions blastOptions = new GeneiousBlast.BlastOptions();
        blastOptions.setStatistics(statistics);
        // Hits must extend fully, so each result covers the whole usable read or its overhang,
        // which the overhang arithmetic in the main method assumes.
        blastOptions.setMustExpandFully(true);
        blastOptions.setMaxMismatches(options.getMaxMismatches());
        blastOptions.setMaxSingleBaseGaps(options.getMaxGapsPerRead());
        blastOptions.setMustFindTwoNonOverlappingWordMatches(options.isMustFindTwoNonOverlappingWordMatches());
        blastOptions.setMatchesRequiredAfterGap(options.getMatchesRequiredAfterGap());
        blastOptions.setGapOpenCost(options.getGapOpenCost());
        blastOptions.setGapExtensionCost(options.getGapExtensionCost());
        if (options.getMaxGapsPerRead() > 0) blastOptions.setMaxGapSize(options.getMaxGapSize());
        return blastOptions;
    }

    /**
     * Runs the enabled fine tuning methods in a fixed order for one iteration, all through a
     * single EndGapsManager built over the rows. Returns each method's run time in milliseconds,
     * joined by ";" for the timing log, or an empty string when no method is enabled.
     */
    private static String fineTuneAssembly(FastReferenceSequenceAssemblyOptions options, Scores scores,
            SequenceCharSequence[] gappedCharSequences, ProgressListener fullProgress)
    {
        int fineTuningIterations = 1;
        List<FastReferenceSequenceAssemblyFineTuning.FineTuningMethod> methods = new ArrayList<FastReferenceSequenceAssemblyFineTuning.FineTuningMethod>();
        if (options.isFineTuneMoveReadsToMatchOtherReads()) methods.add(FastReferenceSequenceAssemblyFineTuning.MovingReadsToMatchOtherReads);
        if (options.isFineTuneRemoveNearbyGaps()) methods.add(FastReferenceSequenceAssemblyFineTuning.ShiftingReadSectionsNearMultipleGapsInReference);
        if (options.isFineTuneMoveNearGaps()) methods.add(FastReferenceSequenceAssemblyFineTuning.MovingBasesIntoGaps);

        if (methods.isEmpty()) return "";
        // One progress step per method per iteration.
        int numSteps = fineTuningIterations * methods.size();

        EndGapsManager endGapsManager = new EndGapsManager(gappedCharSequences, 100);
        CompositeProgressListener progress = new CompositeProgressListener(fullProgress, numSteps);
        List<String> times = new ArrayList<String>();
        for (int i = 0; i < fineTuningIterations; i++) {
            for (int j = 0; j < methods.size(); j++) {
                // Steps are numbered from 1 across iterations for the progress message.
                int step = i * methods.size() + j + 1;
                progress.beginSubtask("Step " + step + " of " + numSteps);
                long time = System.currentTimeMillis();
                FastReferenceSequenceAssemblyFineTuning.FineTuningMethod method = methods.get(j);
                method.fineTune(scores, endGapsManager, progress);
                time = System.currentTimeMillis() - time;
                times.add(StringUtilities.commaFormat(time));
            }
        }
        return StringUtilities.join(";", times);
    }

    /**
     * Checks that each row, with '-' characters removed, is exactly as long as its document's
     * sequence, and throws naming the first row that differs.
     */
    private static void checkCorrect(SequenceDocument[] sequenceDocumentsInContig, SequenceCharSequence[] sequencesInContig) {
        for (int i = 0; i < sequenceDocumentsInContig.length; i++) {
            int ungappedLength = sequencesInContig[i].length() - CharSequenceUtilities.count('-', sequencesInContig[i]);
            if (ungappedLength != sequenceDocumentsInContig[i].getSequenceLength()) {
                throw new IllegalStateException("Sequence " + i + " " + sequenceDocumentsInContig[i].getName() + " has changed in length");
            }
        }
    }


    /**
     * Logs a marker line with '*' where every row matches row 0 in that column and a space
     * elsewhere, then each row. Every row must be at least as long as row 0.
     */
    static void logContig(String message, SequenceCharSequence[] contig) {
        Logs.temp(message);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < contig[0].length(); i++) {
            boolean allSame = true;
            for (SequenceCharSequence sequenceCharSequence : contig) {
                if (sequenceCharSequence.charAt(i) != contig[0].charAt(i)) {
                    allSame = false;
                    break;
                }
            }
            if (!allSame) {
                s.append(' ');
            } else {
                s.append('*');
            }
        }
        Logs.temp(s.toString());
        for (SequenceCharSequence sequenceCharSequence : contig) {
            Logs.temp(sequenceCharSequence.toString());
        }
    }

    /**
     * The map values come in ascending index order, so adding the total size of earlier gaps turns
     * each ungapped index into a position in the gapped output. Example: gaps at 10 (size 2) and
     * 20 (size 1) become output positions 10 and 22.
     */
    private static CharSequence createGappedReferenceSequence(SequenceCharSequence referenceSequenceCharSequence, Collection<GapToInsertInReferenceSequence> gapsToInsertInReferenceSequence) {
        int[] gapsToInsertIntoRefSequence = new int[gapsToInsertInReferenceSequence.size()];
        int[] gapsToInsertIntoRefSequenceSize = new int[gapsToInsertInReferenceSequence.size()];
        int index = 0;
        int gapsSoFar = 0;
        for (GapToInsertInReferenceSequence gapToInsertInReferenceSequence : gapsToInsertInReferenceSequence) {
            gapsToInsertIntoRefSequence[index] = gapToInsertInReferenceSequence.index + gapsSoFar;
            gapsToInsertIntoRefSequenceSize[index] = gapToInsertInReferenceSequence.gapSize;
            index++;
            gapsSoFar += gapToInsertInReferenceSequence.gapSize;
        }
        return GeneiousBlast.createGappedSequence(referenceSequenceCharSequence,
                gapsToInsertIntoRefSequence,
                gapsToInsertIntoRefSequenceSize);
    }
}
