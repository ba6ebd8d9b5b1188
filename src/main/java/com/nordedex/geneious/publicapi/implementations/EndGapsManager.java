package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Quickly finds which sequences of an alignment cover a given residue index, i.e. which sequences have
 * that index between their leading and trailing end gaps. Residue indices are grouped into hash buckets,
 * each holding the indices of all sequences that cover at least part of the bucket.
 *
 * @see SequenceCharSequence
 */
public class EndGapsManager {
    private int[][] coveringSequences;
    private SequenceCharSequence[] sequences;
    private List<SequenceCharSequence> sequencesList;
    private final int hashBitSize;
    private final int numberOfSequences;

    /**
     * Construct an EndGapsManager. All sequences passed in must be of the same length.
     *
     * @param sequences All the sequences we are interested in
     * @param minimumHashSize the minimum number of residue indices that each hash bucket spans.
     */
    public EndGapsManager(SequenceCharSequence[] sequences, int minimumHashSize) {
        this(sequences, minimumHashSize, sequences.length);
    }

    /**
     * Only the first numberOfSequences entries are indexed and length-checked; the array may be
     * longer.
     */
    public EndGapsManager(SequenceCharSequence[] sequences, int minimumHashSize, int numberOfSequences) {
        this(sequences, null, minimumHashSize, numberOfSequences);
    }

    public EndGapsManager(List<SequenceCharSequence> sequences, int minimumHashSize, int numberOfSequences) {
        this(null, sequences, minimumHashSize, numberOfSequences);
    }

    private EndGapsManager(SequenceCharSequence[] sequences, List<SequenceCharSequence> sequencesList, int minimumHashSize, int numberOfSequences) {
        this.sequences = sequences;
        this.sequencesList = sequencesList;
        this.numberOfSequences = numberOfSequences;

        // Rounds log2 up: 100 gives 6, then 64 < 100 raises it to 7, a bucket of 128. A value of 1
        // or less ends at 0, a bucket of 1. The check below also corrects a floating-point log
        // that falls just short for exact powers of two.
        int hashBitSize = (int)(Math.log(minimumHashSize)/Math.log(2)); // integer log base 2
        if(hashBitSize < 0) hashBitSize = 0;
        if((1 << hashBitSize) < minimumHashSize) hashBitSize++;
        this.hashBitSize = hashBitSize;

        // Needs at least one sequence; every bucket is sized against the first sequence's length.
        int length = sequences != null ? sequences[0].length() : sequencesList.get(0).length();
        int maxHash = hash(length-1);
        int[] hashSizes = new int[maxHash+1];
        for(int i = 0; i < numberOfSequences; i++) {
            SequenceCharSequence s = sequences!=null ? sequences[i] : sequencesList.get(i);
            if(s.length() != length) {
                throw new IllegalArgumentException("All sequences must have equal length, but sequence[0].length()=" +length+" and sequence["+i+"].length()="+s.length());
            }
            // A sequence is listed in every bucket touching [leadingGapsLength,
            // trailingGapsStartIndex-1]. With 7 bits, 130 to 299 gives buckets 1 and 2. Buckets
            // are coarse, so a listed sequence may not cover every index in them.
            int hashFrom = hash(s.getLeadingGapsLength());
            int hashTo = hash(s.getTrailingGapsStartIndex()-1);
            for(int hash=hashFrom ;hash<=hashTo; hash++) {
                hashSizes[hash]++;
            }
        }
        // The first pass counted the entries so each bucket gets an exact-size array. The counters
        // are then reset and reused as write positions, which keeps the sequence indices in each
        // bucket ascending.
        coveringSequences = new int[maxHash+1][];
        for(int hash=0; hash <= maxHash; hash++) {
            coveringSequences[hash] = new int[hashSizes[hash]];
            hashSizes[hash] = 0;
        }
        for(int i = 0; i < numberOfSequences;i++) {
            SequenceCharSequence s = sequences!=null ? sequences[i] : sequencesList.get(i);
            int hashFrom = hash(s.getLeadingGapsLength());
            int hashTo = hash(s.getTrailingGapsStartIndex()-1);
            for(int hash=hashFrom ;hash<=hashTo; hash++) {
                int size = hashSizes[hash]++;
                coveringSequences[hash][size] = i;
            }
        }
    }

    public EndGapsManager(SequenceAlignmentDocument alignment, int minimumHashSize) {
        this(getSequences(alignment), minimumHashSize);
    }

    private static SequenceCharSequence[] getSequences(SequenceAlignmentDocument alignment) {
        int numberOfSequences = alignment.getNumberOfSequences();
        SequenceCharSequence[] sequences = new SequenceCharSequence[numberOfSequences];
        int index = 0;
        for(SequenceDocument sequenceDocument : alignment.getSequences()) {
            sequences[index++] = sequenceDocument.getCharSequence();
        }
        return sequences;
    }

    /**
     * Exact test: residueIndex must be in [leadingGapsLength, trailingGapsStartIndex).
     */
    private boolean sequenceCoversResidue(int sequenceIndex, int residueIndex) {
        SequenceCharSequence seq = getSequence(sequenceIndex);
        return residueIndex >= seq.getLeadingGapsLength() &&residueIndex < seq.getTrailingGapsStartIndex();
    }

    public int[] getSequencesCoveringArray(int residueIndex) {
        int[] potentialSequences = coveringSequences[hash(residueIndex)];
        // Counts matches first so the result array has exact size, at the cost of testing each
        // candidate twice.
        int count = 0;
        for(int potentialSequence : potentialSequences) {
            if(sequenceCoversResidue(potentialSequence, residueIndex)) {
                count++;
            }
        }
        int[] results = new int[count];
        count = 0;
        for(int potentialSequence : potentialSequences) {
            if(sequenceCoversResidue(potentialSequence, residueIndex)) {
                results[count++] = potentialSequence;
            }
        }
        return results;
    }

    /**
     * Returns the internal bucket array, not a copy. Callers must not modify it, and it may
     * include sequences that do not cover residueIndex.
     */
    public int[] getPotentialSequencesCoveringArray(int residueIndex){
        return coveringSequences[hash(residueIndex)];
    }

    /**
     * All residues in the specified range will have the same potential sequences array.
     *
     * @param residueIndex The index of the residue we are about to query.
     * @return The lowest index of residue that will return the same potential sequences array as residueIndex
     */
    public int getSamePotentialSequencesLowerBound(int residueIndex){
        // With 7 bits, residue 300 is in bucket 2, whose first index is 256.
        return hash(residueIndex) << hashBitSize;
    }

    /**
     * All residues in the specified range will have the same potential sequences array.
     *
     * @param residueIndex The index of the residue we are about to query.
     * @return One past the highest index of residue that will return the same potential sequences array as residueIndex,
     * capped at the sequence length
     */
    public int getSamePotentialSequencesUpperBoundExclusive(int residueIndex) {
        // With 7 bits, residue 300 gives 256 + 128 = 384, cut to 350 if the sequences are 350
        // long.
        int upperBound = getSamePotentialSequencesLowerBound(residueIndex) + getHashSize();
        if(upperBound > getSequence(0).length()) {
            upperBound = getSequence(0).length();
        }
        return upperBound;
    }    

    public int getHashSize() {
        return 1 << hashBitSize;
    }


    public Iterable<Integer> getSequencesCoveringIterable(final int residueIndex) {
        return new Iterable<Integer>() {
            public Iterator<Integer> iterator() {
                return getSequencesCoveringIterator(residueIndex);
            }
        };
    }


    public Iterator<Integer> getSequencesCoveringIterator(final int residueIndex) {
        final int[] potentialSequences = coveringSequences[hash(residueIndex)];
        return new Iterator<Integer>() {
            // nextIndex always rests on the next covering entry, or on potentialSequences.length
            // when none remain; the initializer positions it before the first hasNext.
            int nextIndex = -1;
            {
                advanceNextIndex();
            }

            public boolean hasNext() {
                return nextIndex < potentialSequences.length;
            }

            private void advanceNextIndex(){
                nextIndex++;
                while (nextIndex < potentialSequences.length){
                    if(sequenceCoversResidue(potentialSequences[nextIndex], residueIndex)) {
                        return;
                    }
                    nextIndex++;
                }
            }

            public Integer next() {
                if (nextIndex >= potentialSequences.length){
                    throw new NoSuchElementException();
                }
                int seq = potentialSequences[nextIndex];
                advanceNextIndex();
                return seq;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Arithmetic shift: a negative index gives a negative bucket, and an index past the last
     * bucket fails on the array lookup, so callers must stay within the sequence length.
     */
    private int hash(int residueIndex) {
        return (residueIndex >> hashBitSize);
    }

    public int getSequenceCount() {
        return numberOfSequences;
    }

    public SequenceCharSequence getSequence(int index) {
        return sequences != null ? sequences[index] : sequencesList.get(index);
    }

    public List<SequenceCharSequence> getSequences() {
        // The array view is backed by the array and may hold more than numberOfSequences entries.
        return sequences != null ? Arrays.asList(sequences) : sequencesList;
    }
}
