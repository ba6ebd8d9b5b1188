package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Several nucleotide graphs joined end to end, as for the regions extracted from one sequence: residue i of
 * the second graph is residue (length of the first) + i of the whole, and its trace positions are shifted by
 * the trace length of the first in the same way.
 */
class ConcatenatedNucleotideGraph implements NucleotideGraph {

    private final List<NucleotideGraph> graphs;
    /**
     * For each graph, the residue and trace position at which it starts in the whole.
     */
    private final int[] sequenceStarts;
    private final int[] chromatogramStarts;
    private final int sequenceLength;
    private final int chromatogramLength;

    ConcatenatedNucleotideGraph(List<NucleotideGraph> graphs) {
        this.graphs = new ArrayList<NucleotideGraph>(graphs);
        sequenceStarts = new int[graphs.size()];
        chromatogramStarts = new int[graphs.size()];
        int sequencePosition = 0;
        int chromatogramPosition = 0;
        for (int i = 0; i < graphs.size(); i++) {
            sequenceStarts[i] = sequencePosition;
            chromatogramStarts[i] = chromatogramPosition;
            sequencePosition += graphs.get(i).getSequenceLength();
            chromatogramPosition += graphs.get(i).getChromatogramLength();
        }
        sequenceLength = sequencePosition;
        chromatogramLength = chromatogramPosition;
    }

    /**
     * @return the index of the graph holding the position, given the start of each graph
     */
    private static int graphIndex(int[] starts, int position, int length) {
        if (position < 0 || position >= length) {
            throw new IndexOutOfBoundsException("position " + position + " is outside 0.." + (length - 1));
        }
        int index = starts.length - 1;
        while (starts[index] > position) {
            index--;
        }
        return index;
    }

    public int getChromatogramValue(int channel, int chromatogramPos) throws IndexOutOfBoundsException {
        int index = graphIndex(chromatogramStarts, chromatogramPos, chromatogramLength);
        return graphs.get(index).getChromatogramValue(channel, chromatogramPos - chromatogramStarts[index]);
    }

    public boolean hasChromatogramValues(int channel) {
        for (NucleotideGraph graph : graphs) {
            if (!graph.hasChromatogramValues(channel)) {
                return false;
            }
        }
        return true;
    }

    public int getChromatogramPositionForResidue(int sequencePos) throws IndexOutOfBoundsException, UnsupportedOperationException {
        int index = graphIndex(sequenceStarts, sequencePos, sequenceLength);
        return chromatogramStarts[index] + graphs.get(index).getChromatogramPositionForResidue(sequencePos - sequenceStarts[index]);
    }

    public boolean hasChromatogramPositionsForResidues() {
        for (NucleotideGraph graph : graphs) {
            if (!graph.hasChromatogramPositionsForResidues()) {
                return false;
            }
        }
        return true;
    }

    public int getSequenceQuality(int sequencePos) throws IndexOutOfBoundsException, UnsupportedOperationException {
        int index = graphIndex(sequenceStarts, sequencePos, sequenceLength);
        return graphs.get(index).getSequenceQuality(sequencePos - sequenceStarts[index]);
    }

    public boolean hasSequenceQualities() {
        for (NucleotideGraph graph : graphs) {
            if (!graph.hasSequenceQualities()) {
                return false;
            }
        }
        return true;
    }

    public int getSequenceLength() {
        return sequenceLength;
    }

    public int getChromatogramLength() {
        return chromatogramLength;
    }
}
