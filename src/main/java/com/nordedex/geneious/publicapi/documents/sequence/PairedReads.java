package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.PairedReadManager;

/**
 * A list of reads in which a read may have a mate (the other read of a paired-end or mate-pair
 * fragment) at an expected distance from it.
 */
public interface PairedReads {

    /**
     * @param sequenceIndex the index of a read
     * @return the index of the read's mate, or -1 if the read has no mate
     */
    int getMateIndex(int sequenceIndex);

    /**
     * @param sequenceIndex the index of a read
     * @return the expected distance between the read and its mate; 0 means no expected distance
     */
    int getMateExpectedDistance(int sequenceIndex);

    /**
     * @return the pairing of the reads, which changes only into a copy when it is modified
     */
    PairedReadManager getImmutablePairedReadManager();
}
