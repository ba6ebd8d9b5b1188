/*
 * Assembles reads into contigs without a reference sequence. Trimmed reads go into a word index,
 * and each read is scored against the others in parallel; reads with a hit are kept in a sorted
 * set. A greedy loop then repeatedly takes the first read in that set and either starts a contig
 * from two unplaced reads, adds a read to a contig, or merges two contigs, then rescores the read.
 * Callbacks on the BLAST options share the sequences array, contigs and statistics with that loop:
 * they skip matches inside one contig and try joins while scoring. Afterwards the index is
 * dropped, contigs are optionally fine tuned and checked, trimmed ends are restored, and each
 * contig becomes an alignment document, with unplaced reads returned separately.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.SplitTaskWhichThrowsDocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class FastDeNovoAssembly {

    public static final int INTERNAL_DISTANCE = 30;
    /**
     * When true, verifyCorrectnessIfNecessary checks every final contig's consensus after fine
     * tuning and logs how long that took.
     */
    public static boolean CHECK_CONTIG_CORRECTNESS_WHEN_FINISHED = false;

    /**
     * Counters shared by the result callback and the building loop; numberOfContigs and
     * numberOfSequencesNotInContigs also form the loop's stop condition, and toString gives a
     * log-friendly dump.
     */
    private static class AssemblyStatistics {
        long testContigAddCounter;
        long testSequenceAddCounter;
        long iterationCount = 0;
        long createContigCount = 0;
        long addSequenceToContigCount = 0;
        long mergeContigCount = 0;
        long numberOfContigs = 0;
        long numberOfSequencesNotInContigs = 0;

        @Override
        public String toString() {
            return "AssemblyStatistics{" +
                    "testContigAddCounter=" + testContigAddCounter +
                    ", testSequenceAddCounter=" + testSequenceAddCounter +
                    ", iterationCount=" + iterationCount +
                    ", createContigCount=" + createContigCount +
                    ", addSequenceToContigCount=" + addSequenceToContigCount +
                    ", mergeContigCount=" + mergeContigCount +
                    ", numberOfContigs=" + numberOfContigs +
                    ", numberOfSequencesNotInContigs=" + numberOfSequencesNotInContigs +
                    '}';
        }
    }

    @SuppressWarnings({"unchecked", "MismatchedQueryAndUpdateOfCollection"})
    public static FastAssemblyResult fastDeNovoAssembly(final FastReferenceSequenceAssemblyOptions options, List<? extends SequenceDocument> reads, ProgressListener progressListenter) throws DocumentOperationException {
        long start = Logs.start();
        // The weights match, in order, the five beginSubtask calls below: indexing, analyzing,
        // building contigs, fine tuning and creating documents.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListenter, new double[]{10, 20, 55, 5, 10});

        final int readCount = reads.size();
        // a sorted list of all the sequences with a result
        final TreeSet<FastDeNovoAssemblyContigSequence> hits = new TreeSet<FastDeNovoAssemblyContigSequence>();

        // Match reward 5, mismatch penalty -4 for nucleotide scoring.
        final NucleotideScores scores = new NucleotideScores(5F, -4F);
        int indexWordLength = options.getIndexWordLength();
        int wordLengthExtension = options.getWordLengthExtension();


        // Don't create a large index for small assemblies unless the user specifically asked to.
        if(!options.isCustomOptions() && readCount <= 10 && !TestGeneious.isRunningTest()) {
            // Example: 2 reads, longest 3000 bases, word length 14, extension 2; 14 > 12 gives 12,
            // then 2 reads under 5000 bases gives 10, and the extension drops to 0, so the log
            // message is written.
            int maxReadLength = 0;
            for (SequenceDocument read : reads) {
                maxReadLength = Math.max(read.getSequenceLength(), maxReadLength);
            }
            if(maxReadLength < 10000) {
                boolean reducedSize = false;
                if(indexWordLength > 12) {
                    indexWordLength = 12;
                    reducedSize = true;
                }
                if(readCount <= 2 && maxReadLength < 5000 && indexWordLength > 10) {
                    indexWordLength = 10;
                    reducedSize = true;
                }
                if(wordLengthExtension > 0) {
                    wordLengthExtension = 0;
                    reducedSize = true;
                }
                if(reducedSize) {
                    Logs.temp("This assembly is tiny. Overriding index word length to be " + indexWordLength +
                            " and extension to be " + wordLengthExtension + " to avoid overhead of creating a big index");
                }
            }
        }


        // Built after the override above, since the word mapper takes the chosen word length and
        // maximum ambiguity.
        GeneiousBlast blast = new GeneiousBlast(WordMapper.nucleotideMapper(indexWordLength, options.getMaximumAmbiguity()), scores, readCount);

        // A gap size only counts when gaps per read are allowed; otherwise contigs are built with
        // a gap size of 0.
        final int maxGapSize = (options.getMaxGapsPerRead() > 0) ? options.getMaxGapSize() : 0;
        // The contigs object keeps a reference to the index, cleared once fine tuning and
        // verification are done.
        final FastDeNovoAssemblyContigs contigs = new FastDeNovoAssemblyContigs(blast, readCount, maxGapSize);

        blast.setWordSizeExtension(wordLengthExtension);

        blast.setExpansionThresholdRatio(0.9F);

        // Starts from the options shared with reference assembly, then applies the de novo gap
        // limits.
        final GeneiousBlast.BlastOptions blastOptions = FastReferenceSequenceAssembly.createBlastOptions(options);
        blastOptions.setMaxSingleBaseGaps(options.getMaxGapsPerRead());
        if (options.getMaxGapsPerRead() > 0) {
            blastOptions.setMaxGapSize(options.getMaxGapSize());
        }

        // Indexed by read number, which matches the index's sequence IDs because reads are added
        // in the same order below; every slot is filled before any scoring, so the callbacks never
        // see a null entry.
        final FastDeNovoAssemblyContigSequence[] sequences = new FastDeNovoAssemblyContigSequence[readCount];

        final AssemblyStatistics statistics = new AssemblyStatistics();

        blastOptions.setIgnoreSequenceCallback(new GeneiousBlast.BlastOptions.IgnoreSequenceCallback() {
            @Override
            public boolean ignoreSequence(int sequenceBeingUsedAsQuery, int sequenceNumberOfPotentialMatch) {
                // A read never matches itself; reads already in one contig are skipped too, so the
                // search looks past pairs that are already joined.
                if (sequenceBeingUsedAsQuery == sequenceNumberOfPotentialMatch) {
                    return true;
                }
                FastDeNovoAssemblyContigSequence s1 = sequences[sequenceBeingUsedAsQuery];
                FastDeNovoAssemblyContigSequence s2 = sequences[sequenceNumberOfPotentialMatch];
                if(s1.sameContig(s2)) {
                    // don't try and match sequences within the same contig as they are already positioned appropriately
                    return true;
                }
                return false;
            }
        });
        /*
            Handle result from blast.
        */
        blastOptions.setIgnoreResultCallback(new GeneiousBlast.BlastOptions.IgnoreResultCallback() {
            @SuppressWarnings({"SimplifiableIfStatement"})
            @Override
            public boolean ignoreResult(int querySequenceNumber, GeneiousBlast.BlastResult result) {
                final FastDeNovoAssemblyContigSequence s1 = sequences[querySequenceNumber];
                s1.setBlastResult(result, contigs);
                final FastDeNovoAssemblyContigSequence s2 = sequences[result.sequenceID];

                final FastDeNovoAssemblyContig c1 = s1.contig, c2 = s2.contig;
                // Both unplaced: the result is kept, so it can become the read's best hit for the
                // building loop to act on.
                if (c1 == null && c2 == null) {
                    // if both are not yet in a contig, then it isn't an result for anything yet!
                    return false;
                }
                if (c1 == c2) {
                    // if they are both in the same contig, they shouldn't be an result for each other!
                    return true;
                }

                // The larger contig absorbs the smaller one; the boolean before the last is true
                // exactly when the sequence in the receiving contig is the query s1.
                if (c1 != null && c2 != null) {
                    statistics.testContigAddCounter++;

                    // both elements are already positioned in a contig, but not the same contig!
                    if (c1.getSize() > c2.getSize()) {
                        // c1 is bigger, so try to add c2 into c1 first
                        return !c1.addContig(contigs, c2, s1, s2, true, true);
                    } else {
                        // c2 is bigger, so try to add c1 into c2 first
                        return !c2.addContig(contigs, c1, s2, s1, false, true);
                    }

                } else if (c1 != null) {
                    statistics.testSequenceAddCounter++;
                    // s2 isn't in a contig yet, but s1 is
                    boolean couldAdd = c1.addSequence(contigs, s1, s2, true, true);
                    // A result that could be joined is kept; one that could not is ignored.
                    return !couldAdd;
                } else { // c2 != null
                    // s1 isn't in a contig yet, but s2 is
                    boolean couldAdd = c2.addSequence(contigs, s2, s1, false, true);
                    return !couldAdd;
                }
            }
        });


        /*
            Populate data structures with reads.
        */
        for (int i = 0; i < readCount; i++) {
            // The reads list and the sequences array share index i, which createResults relies on
            // to map contig sequences back to documents.
            SequenceDocument read = reads.get(i);

            SequenceCharSequence readCharSequence = read.getCharSequence();

            int numberOfTrimmedLeadingBases = FastReferenceSequenceAssembly.getNumberOfTrimmedBases(read, true);
            int numberOfTrimmedTrailingBases = FastReferenceSequenceAssembly.getNumberOfTrimmedBases(read, false);

            // Example: a 500-base read with 20 leading and 30 trailing trimmed bases keeps bases
            // 20 to 469, 450 in all; reattachTrimmedEnds later restores the full length.
            if(numberOfTrimmedLeadingBases > 0 || numberOfTrimmedTrailingBases > 0) {
                readCharSequence = readCharSequence.subSequence(
                        numberOfTrimmedLeadingBases,
                        readCharSequence.length() - numberOfTrimmedTrailingBases);
            }

            // Adding in loop order makes read i the index's sequence i.
            blast.addSequence(readCharSequence);

            FastDeNovoAssemblyContigSequence c = new FastDeNovoAssemblyContigSequence(i, readCharSequence.length());
            sequences[i] = c;
        }

        compositeProgressListener.beginSubtask("Indexing reads");
        // The index must be finished before any scoring, which starts in the next stage.
        blast.finishedAddingSequences(compositeProgressListener);

        compositeProgressListener.beginSubtask("Analyzing reads");
        // Fills hits with every read that has at least one usable result.
        analyzeReads(compositeProgressListener, readCount, hits, blast, contigs, blastOptions, sequences);

        // All reads start unplaced and no contigs exist, so at first the loop runs while any hit
        // remains.
        statistics.numberOfSequencesNotInContigs = readCount;

        compositeProgressListener.beginSubtask("Building contigs");


        int readsDone = 0;
        long lastProgressMessageTime = System.currentTimeMillis();
        // Stops when no hits remain or when every read is in a single contig. Example: 5 reads;
        // creating one contig leaves 3 unplaced, and the loop goes on.
        while (!hits.isEmpty() && (statistics.numberOfContigs > 1 || statistics.numberOfSequencesNotInContigs > 0)) {
            statistics.iterationCount++;

            final Iterator<FastDeNovoAssemblyContigSequence> iterator = hits.iterator();
            // Takes and removes the best-ranked read; it is added back below only if rescoring
            // finds a new result.
            final FastDeNovoAssemblyContigSequence s1 = iterator.next();
            iterator.remove();

            // The partner is the best hit stored by setBlastResult during the last scoring of s1.
            final FastDeNovoAssemblyContigSequence s2 = sequences[s1.sequenceNumberOfBestHit];
            final FastDeNovoAssemblyContig c1 = s1.contig;
            final FastDeNovoAssemblyContig c2 = s2.contig;
            boolean incrementProgress = false;

            // Four cases; when both reads already share a contig nothing is joined and the read is
            // just rescored below.
            if (c1 == null && c2 == null) {
                // if neither are in a contig, make a new contig!
                if (contigs.addNewContig(s1, s2)) {
                    statistics.createContigCount++;
                    statistics.numberOfSequencesNotInContigs -= 2;
                    statistics.numberOfContigs++;
                    incrementProgress = true;
                }
            } else if (c1 != null && c2 == null) {
                // if one side is in a contig but not the other, attempt to add it to the contig
                if (c1.addSequence(contigs, s1, s2, true, false)) {
                    statistics.addSequenceToContigCount++;
                    incrementProgress = true;
                    statistics.numberOfSequencesNotInContigs -= 1;
                }
            } else if (c1 == null) {
                // if one side is in a contig but not the other, attempt to add it to the contig
                if (c2.addSequence(contigs, s2, s1, false, false)) {
                    statistics.addSequenceToContigCount++;
                    incrementProgress = true;
                    statistics.numberOfSequencesNotInContigs -= 1;
                }
            } else if (c1 != c2) {
                // The number comes from the smaller contig, the one passed into addContig, and it
                // is removed from the list only if the merge succeeds.
                int contigToRemove;
                boolean merged;
                // if both are part of different contigs, attempt to merge them!
                if (c1.getSize() > c2.getSize()) {
                    contigToRemove = s2.contig.contigNumber;
                    merged = c1.addContig(contigs, c2, s1, s2, true, false);
                } else {
                    contigToRemove = s1.contig.contigNumber;
                    merged = c2.addContig(contigs, c1, s2, s1, false, false);
                }
                if (merged) {
                    statistics.mergeContigCount++;
                    contigs.removeContig(contigToRemove);
                    statistics.numberOfContigs--;
                    incrementProgress = true;
                }
            }
            // readsDone counts joins, not reads. Each join lowers unplaced reads plus contigs by
            // one, so with 100 reads at most 99 joins occur and the fraction stays below 1.
            // Messages are limited to one per 100 ms.
            if(incrementProgress) {
                readsDone++;
                double fractionDone =  ((double)readsDone/readCount);
                if(System.currentTimeMillis() - lastProgressMessageTime > 100) {
                    compositeProgressListener.setMessage(String.format("%,d contigs built and %,d sequences remaining", statistics.numberOfContigs, statistics.numberOfSequencesNotInContigs));
                    lastProgressMessageTime = System.currentTimeMillis();
                }
                if(compositeProgressListener.setProgress(fractionDone)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            // Such a read is not rescored and, having just been removed, leaves the hit set for
            // good.
            if (s1.isPositionedAwayFromBothSidesOfContig()) {
                // don't look for further hits for sequences that sit away from both ends of their contig
                continue;
            }
            // Rescoring skips reads now in the same contig, so the read's next best partner
            // elsewhere is found; the callbacks may already join during this call.
            GeneiousBlast.BlastResult result = blast.scoreSequence(s1.sequenceNumber, blastOptions);
            s1.setBlastResult(result, contigs);
            if (result != null) {
                // keep a note of any contigs with undiscovered result in the order of their best result.
                hits.add(s1);
            }
        }
        // drop the reference to the index before the remaining steps
        blast = null;


        // The progress stage starts even when fine tuning is switched off, so the stage weights
        // stay in line.
        compositeProgressListener.beginSubtask("Fine Tuning");
        if (FastDeNovoAssemblyContig.DO_FINE_TUNING) {
            // Try to find mutations and perform realignment
            doFineTuning(compositeProgressListener, contigs);
        }

        verifyCorrectnessIfNecessary(contigs);
        // Cleared only after fine tuning and verification, which both receive the contigs object.
        contigs.blast = null;

        compositeProgressListener.beginSubtask("Creating contig document");
        FastAssemblyResult result = createResults(reads, sequences, contigs, compositeProgressListener);

        Logs.duration(start, 0, "Assemble");

        return result;
    }

    /**
     * Checks run only when the static flag is set, and then cover every contig.
     */
    private static void verifyCorrectnessIfNecessary(FastDeNovoAssemblyContigs contigs) {
        if(CHECK_CONTIG_CORRECTNESS_WHEN_FINISHED) {
            long startVerify = Logs.start();
            for(FastDeNovoAssemblyContig contig : contigs.contigs) {
                contig.verifyConsensusCorrect(contigs);
            }
            Logs.duration(startVerify, 100, "Verify consensus is correct");
        }
    }

    /**
     * Scores all reads in parallel parts by stride: with 3 parts and 7 reads, part 0 takes reads
     * 0, 3 and 6. Each part collects its own hit list, and the lists go into the shared TreeSet on
     * the calling thread once all parts are done.
     */
    private static void analyzeReads(final CompositeProgressListener compositeProgressListener, final int readCount, final TreeSet<FastDeNovoAssemblyContigSequence> hits, final GeneiousBlast blast, final FastDeNovoAssemblyContigs contigs, final GeneiousBlast.BlastOptions blastOptions, final FastDeNovoAssemblyContigSequence[] sequences) throws DocumentOperationException {
        final AtomicInteger doneCount = new AtomicInteger(0);
        SplitTaskWhichThrowsDocumentOperationException<List<FastDeNovoAssemblyContigSequence>> splitTask = new SplitTaskWhichThrowsDocumentOperationException<List<FastDeNovoAssemblyContigSequence>>() {
            @Override
            public List<FastDeNovoAssemblyContigSequence> runWithPossibleException(final int partNumber, int numberOfParts) throws DocumentOperationException {
                List<FastDeNovoAssemblyContigSequence> threadHits = new ArrayList<FastDeNovoAssemblyContigSequence>();
                long lastUpdateTime = System.currentTimeMillis();
                int localDoneCount = 0;
                for(int i = partNumber; i < readCount; i += numberOfParts) {
                    localDoneCount++;
                    if(System.currentTimeMillis() - lastUpdateTime > 100) {
                        // Local counts are added to the shared total about every 100 ms under a
                        // lock; a cancel request stops the part by throwing.
                        synchronized (doneCount) {
                            int done = doneCount.addAndGet(localDoneCount);
                            double fractionDone =  ((double)done / readCount);
                            compositeProgressListener.setMessage(String.format("Analyzed %,d of %,d",done,readCount));
                            if(compositeProgressListener.setProgress(fractionDone)) {
                                throw new DocumentOperationException.Canceled();
                            }
                            localDoneCount = 0;
                        }
                        lastUpdateTime = System.currentTimeMillis();
                    }
                    // initialize an result for each sequence in the contig
                    GeneiousBlast.BlastResult result = blast.scoreSequence(i, blastOptions);
                    final FastDeNovoAssemblyContigSequence c = sequences[i];
                    c.setBlastResult(result, contigs);
                    if (result != null) {
                        // keep a note of any contigs with undiscovered result in the order of their best result.
                        threadHits.add(c);
                    }
                }
                return threadHits;
            }
        };
        for(List<FastDeNovoAssemblyContigSequence> threadHits : splitTask.runWithPossibleException()) {
            hits.addAll(threadHits);
        }
    }

    /**
     * Tunes each contig in its current orientation, then on its reverse complement, then flips it
     * back if most reads are reversed, so most reads end up in forward orientation.
     */
    private static void doFineTuning(ProgressListener progressListener, FastDeNovoAssemblyContigs contigs) throws DocumentOperationException.Canceled {
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, contigs.contigs.size());
        for (int i = 0; i < contigs.contigs.size(); i++) {
            FastDeNovoAssemblyContig contig = contigs.contigs.get(i);
            if(contigs.contigs.size() == 1) {
                compositeProgressListener.beginSubtask("Fine tuning contig");
            } else {
                compositeProgressListener.beginSubtask(String.format("Fine tuning contig %,d of %,d", (i + 1), contigs.contigs.size()));
            }
            // Cancellation is checked once per contig, before its tuning starts.
            if (compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            contig.fineTune(contigs);
            contig.reverseComplement(contigs);
            contig.fineTune(contigs);
            if (contig.areMostSequencesReversed()) {
                contig.reverseComplement(contigs);
            }
        }
    }

    /**
     * Contig i is named "Contig i+1", and contigConsensuses shares its order with contigs; unused
     * reads keep input order.
     */
    @SuppressWarnings({"unchecked"})
    private static FastAssemblyResult createResults(List<? extends SequenceDocument> reads, FastDeNovoAssemblyContigSequence[] sequences, FastDeNovoAssemblyContigs contigs, ProgressListener progress) throws DocumentOperationException.Canceled {
        FastAssemblyResult r = new FastAssemblyResult();

        int numberOfContigs = contigs.contigs.size();

        r.contigs = new ArrayList<SequenceAlignmentDocument>(numberOfContigs);
        r.contigConsensuses = new ArrayList<String>(numberOfContigs);
        r.unusedReads = new ArrayList<NucleotideSequenceDocument>();

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, numberOfContigs);
        for (int i = 0; i < numberOfContigs; i++) {
            if(numberOfContigs > 1) {
                compositeProgressListener.beginSubtask(String.format("Creating contig %,d of %,d", i+1, numberOfContigs));
            } else {
                compositeProgressListener.beginSubtask("Creating contig");
            }

            FastDeNovoAssemblyContig contig = contigs.contigs.get(i);
            SequenceAlignmentDocument c = createContigDocument(contig, sequences, reads, "Contig " + (i + 1), compositeProgressListener);
            r.contigs.add(c);
            r.contigConsensuses.add(contig.getConsensusString());
        }

        for (int i = 0; i < sequences.length; i++) {
            FastDeNovoAssemblyContigSequence sequence = sequences[i];
            // A null contig means the read was never placed by the building loop or the callbacks.
            if (sequence.contig == null) {
                r.unusedReads.add((NucleotideSequenceDocument) reads.get(i));// probably a NucleotideSequenceDocument
            }
        }
        return r;
    }

    /**
     * Restores trimmed ends first so positions and lengths cover whole reads, then sorts rows by
     * position and pads each with leading and trailing gaps, so every row spans from the contig's
     * leftmost to rightmost base.
     */
    private static SequenceAlignmentDocument createContigDocument(final FastDeNovoAssemblyContig contig, FastDeNovoAssemblyContigSequence[] sequences, List<? extends SequenceDocument> reads, String contigDescription, ProgressListener progress) throws DocumentOperationException.Canceled {
        int minIndex = Integer.MAX_VALUE;
        int maxIndexExclusive = Integer.MIN_VALUE;
        final int numberOfSequences = contig.numberOfSequences;
        reattachTrimmedEnds(contig, reads);
        // Sorts only the filled part of the array by start position in the contig.
        Arrays.sort(contig.sequencesInContig, 0, contig.numberOfSequences, new Comparator<FastDeNovoAssemblyContigSequence>() {
            @Override
            public int compare(FastDeNovoAssemblyContigSequence s1, FastDeNovoAssemblyContigSequence s2) {
                return s1.positionInContig - s2.positionInContig;
            }
        });


        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence contigSequence = contig.sequencesInContig[i];
            minIndex = Math.min(minIndex, contigSequence.getLeftHandSidePositionInContig());
            maxIndexExclusive = Math.max(maxIndexExclusive, contigSequence.getRightHandSidePositionInContig() + 1);
        }
        SequenceDocument[] sequenceDocumentsInContig = new SequenceDocument[numberOfSequences];
        CharSequence[] charSequencesInContig = new CharSequence[numberOfSequences];
        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence contigSequence = contig.sequencesInContig[i];
            SequenceDocument doc = reads.get(contigSequence.sequenceNumber);
            // Example: if the bounds are -10 and 50, a row at position 5 with gapped length 40
            // gets 15 leading and 5 trailing gaps.
            int leadingGaps = contigSequence.positionInContig - minIndex;

            CharSequence charSeq = doc.getCharSequence();
            // The full untrimmed read is reverse complemented before its gaps are applied,
            // matching the offsets set in reattachTrimmedEnds.
            if (contigSequence.isReversedInContig) {
                charSeq = SequenceUtilities.reverseComplement(charSeq);
            }
            charSeq = contigSequence.gapsInContig.createGappedSequence(charSeq);

            int trailingGaps = maxIndexExclusive - (contigSequence.positionInContig + contigSequence.getGappedLength());

            sequenceDocumentsInContig[i] = doc;
            charSequencesInContig[i] = SequenceCharSequence.withTerminalGaps(leadingGaps, charSeq, trailingGaps);
        }
        DefaultAlignmentDocument doc = new DefaultAlignmentDocument(
                sequenceDocumentsInContig, charSequencesInContig, null, null, contigDescription, progress);
        // The document build can be cancelled through the listener, so the flag is checked before
        // returning it.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        doc.setContig(true);
        return doc;
    }

    /**
     * Finds reads whose stored length differs from the document length and shifts their start left
     * by the bases that now come first. Example: a forward read at position 100 with 20 leading
     * trimmed bases moves to 80, and its gaps shift by 20. Changes the contig sequences in place.
     */
    private static void reattachTrimmedEnds(FastDeNovoAssemblyContig contig, List<? extends SequenceDocument> reads) {
        final int numberOfSequences = contig.numberOfSequences;
        for (int i = 0; i < numberOfSequences; i++) {
            FastDeNovoAssemblyContigSequence contigSequence = contig.sequencesInContig[i];
            
            SequenceDocument doc = reads.get(contigSequence.sequenceNumber);
            SequenceCharSequence charSeq = doc.getCharSequence();
            if(charSeq.length() != contigSequence.getUngappedLength()) {
                SequenceDocument read = reads.get(contigSequence.sequenceNumber);
                int numberOfTrimmedLeadingBases = FastReferenceSequenceAssembly.getNumberOfTrimmedBases(read, true);
                int numberOfTrimmedTrailingBases = FastReferenceSequenceAssembly.getNumberOfTrimmedBases(read, false);
                // The stored length plus both trimmed ends must equal the full read length.
                assert contigSequence.getUngappedLength() + numberOfTrimmedLeadingBases + numberOfTrimmedTrailingBases == charSeq.length();

                // After reverse complementing, the trimmed trailing bases lie at the left end, so
                // they set the shift instead of the leading ones.
                if (contigSequence.isReversedInContig) {
                    contigSequence.positionInContig -= numberOfTrimmedTrailingBases;
                    contigSequence.gapsInContig = contigSequence.gapsInContig.offsetBy(numberOfTrimmedTrailingBases);
                } else {
                    contigSequence.positionInContig -= numberOfTrimmedLeadingBases;
                    contigSequence.gapsInContig = contigSequence.gapsInContig.offsetBy(numberOfTrimmedLeadingBases);
                }
                contigSequence.length = charSeq.length();
            }

        }
    }
}
