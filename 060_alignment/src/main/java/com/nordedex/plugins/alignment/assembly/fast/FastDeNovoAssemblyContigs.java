/*
 * Keeps every contig of one de novo run in a list indexed by contig number, together with the
 * blast store of reads and the overlap storage shared by the run. addNewContig seeds a contig from
 * two reads joined by their best hit, placing the first at position 0 and evaluating its consensus
 * before it is added. removeContig keeps each stored contig's number equal to its list index.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.blast.GeneiousBlast;

import java.util.ArrayList;
import java.util.List;

class FastDeNovoAssemblyContigs {
    /**
     * Each contig's contigNumber equals its index here; addNewContig and removeContig both keep
     * that true.
     */
    List<FastDeNovoAssemblyContig> contigs;

    private final int numberOfReads;
    public GeneiousBlast blast;
    public final int maxExpansionGapSize;
    public final FastDeNovoAssemblyOverlappingSequences overlappingSequencesStorage;

    FastDeNovoAssemblyContigs(GeneiousBlast blast, int numberOfReads, int maxExpansionGapSize) {
        this.blast = blast;
        this.numberOfReads = numberOfReads;
        this.maxExpansionGapSize = maxExpansionGapSize;
        this.contigs = new ArrayList<FastDeNovoAssemblyContig>(numberOfReads);

        overlappingSequencesStorage = new FastDeNovoAssemblyOverlappingSequences(numberOfReads, 10000, 1000, 100);
    }

    /**
     * -1 stands for no contig and maps to null; any other index must be in range.
     */
    public FastDeNovoAssemblyContig get(int contigNumber) {
        if (contigNumber == -1) {
            return null;
        }
        return contigs.get(contigNumber);
    }

    public boolean addNewContig(FastDeNovoAssemblyContigSequence firstSequence, FastDeNovoAssemblyContigSequence secondSequence) {
        firstSequence.positionInContig = 0;

        // The second read's position is the first read's stored offset of its hit partner, so both
        // share the first read's coordinate frame.
        secondSequence.positionInContig = firstSequence.sequencePositionOfOtherSequenceRelativeToThisSequence;
        firstSequence.isReversedInContig = firstSequence.isReverseHit;

        FastDeNovoAssemblyContig contig = new FastDeNovoAssemblyContig(firstSequence, secondSequence, numberOfReads);
        // Set to the size before the add, so it equals the index the contig lands at.
        contig.contigNumber = contigs.size();
        firstSequence.contig = contig;
        secondSequence.contig = contig;

        // Both reads take their gaps from the first read's best hit, so the first read's hit must
        // describe this pair.
        firstSequence.gapsInContig = firstSequence.bestHitGapsInThisSequence;
        firstSequence.assertGapsAreInRange();
        secondSequence.gapsInContig = firstSequence.bestHitGapsInOtherSequence;
        secondSequence.assertGapsAreInRange();

        contig.minLeftHandPosition = Math.min(firstSequence.getLeftHandSidePositionInContig(), secondSequence.getLeftHandSidePositionInContig());
        contig.maxRightHandPosition = Math.max(firstSequence.getRightHandSidePositionInContig(), secondSequence.getRightHandSidePositionInContig());

        contig.evaluateConsensus(this, contig.minLeftHandPosition, contig.maxRightHandPosition, FastDeNovoAssemblyContig.DO_FINE_TUNING);

        contigs.add(contig);
        return true;
    }

    /**
     * Fills the removed slot with the last contig and renumbers it, so removal is constant time
     * but list order changes; removing the last index just drops it.
     */
    public void removeContig(int contigToRemove) {
        int lastContig = contigs.size() - 1;
        if (contigToRemove < lastContig) {
            FastDeNovoAssemblyContig c = contigs.get(lastContig);
            c.contigNumber = contigToRemove;
            contigs.set(contigToRemove, c);
        }
        contigs.remove(lastContig);
    }
}
