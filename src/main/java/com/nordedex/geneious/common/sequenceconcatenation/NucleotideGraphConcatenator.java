/*
 * Merges the graph data of several sequence documents into one DefaultNucleotideGraph: four
 * chromatogram channels, a chromatogram position for each residue, a quality for each residue, and
 * the residue and chromatogram totals. Members that are not NucleotideGraphSequenceDocument still
 * fill their residue slots, with quality 0 and a position taken from the chromatogram seen so far,
 * but add no chromatogram points. Because of this, the per-residue arrays always match the total
 * residue count, and the chromatogram arrays match the summed chromatogram lengths.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

/**
 * internal use
 */
class NucleotideGraphConcatenator {

    /**
     * Each helper walks all sequences again, so residue and chromatogram totals are computed
     * several times for one call.
     */
    static DefaultNucleotideGraph concatenate(SequenceDocument[] sequences) {
       return new DefaultNucleotideGraph(
                concatenateChromatograms(sequences),
                concatenateChromatogramPositions(sequences),
                concatenateQualities(sequences),
               totalLength(sequences),
               totalChromatogramLength(sequences)
            );
    }

    private static int totalLength(SequenceDocument[] nucleotideGraphSequenceDocuments) {
        int totalLength = 0;
        for (SequenceDocument s : nucleotideGraphSequenceDocuments) {
            totalLength += s.getSequenceLength();
        }
        return totalLength;
    }

    private static int totalChromatogramLength(SequenceDocument[] sequences) {
        int chromatogramLength = 0;
        for (SequenceDocument s : sequences) {
            if (s instanceof NucleotideGraphSequenceDocument) {
                chromatogramLength += ((NucleotideGraphSequenceDocument)s).getChromatogramLength();
            }
        }
        return chromatogramLength;
    }

    private static int[] concatenateQualities(SequenceDocument[] sequences) {
        // Sized to the total residue count, and each member writes exactly its own length, so
        // offset ends at the array length.
        int[] qualities = new int[totalLength(sequences)];
        int offset = 0;
        for (SequenceDocument s : sequences) {
            int numResidues = s.getSequenceLength();
            if (hasQualities(s)) {
                NucleotideGraphSequenceDocument nucleotideGraph = (NucleotideGraphSequenceDocument)s;
                for (int i = 0; i < numResidues; i++) {
                    qualities[offset++] = nucleotideGraph.getSequenceQuality(i);
                }
            }
            else {
                for (int i = 0; i < numResidues; i++) {
                    // Used for non-graph members and also for graph members whose
                    // hasSequenceQualities is false.
                    int quality = 0; // give it a zero
                    qualities[offset++] = quality;
                }
            }
        }

        return qualities;
    }

    private static boolean hasQualities(SequenceDocument s) {
        if(!(s instanceof  NucleotideGraphSequenceDocument)) {
            return false;
        }
        return  ((NucleotideGraphSequenceDocument)s).hasSequenceQualities();
    }

    private static int[] concatenateChromatogram(SequenceDocument[] sequences, int channel) {
        // Only graph members add points, so a plain member adds no chromatogram length.
        int[] chromatogram = new int[totalChromatogramLength(sequences)];
        int offset = 0;
        for (SequenceDocument s : sequences) {
            if (s instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument nucleotideGraph = (NucleotideGraphSequenceDocument)s;
                int chromatogramLength = nucleotideGraph.getChromatogramLength();
                for (int i = 0; i < chromatogramLength; i++) {
                    chromatogram[offset++] = nucleotideGraph.getChromatogramValue(channel, i);
                }
            }
        }
        return chromatogram;
    }

    static int[][] concatenateChromatograms(SequenceDocument[] sequences) {
        // Channels 0 to 3 are filled in turn, each a full concatenated trace.
        int[][] chromatograms = new int[4][];
        for (int channel = 0; channel < chromatograms.length; channel++) {
            chromatograms[channel] = concatenateChromatogram(sequences, channel);
        }
        return chromatograms;
    }

    static int[] concatenateChromatogramPositions(SequenceDocument[] sequences) {
        // Running start of the current member's trace within the joined chromatogram.
        int chromatogramSoFar = 0;
        int[] positions = new int[totalLength(sequences)];
        int offset = 0;
        for (SequenceDocument s : sequences) {
            int numResidues = s.getSequenceLength();
            if (s instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument nucleotideGraph = (NucleotideGraphSequenceDocument)s;
                for (int i = 0; i < numResidues; i++) {
                    int chromPos = nucleotideGraph.getChromatogramPositionForResidue(i);
                    // Integer.MIN_VALUE marks a residue with no chromatogram position and is kept
                    // unshifted; other positions move by the trace length already placed.
                    if (chromPos != Integer.MIN_VALUE) {
                        chromPos += chromatogramSoFar;
                    }
                    positions[offset++] = chromPos;
                }
                // Advanced only after the member's residues, so its own positions use its starting
                // offset.
                chromatogramSoFar += nucleotideGraph.getChromatogramLength();
            }
            else {
                for (int i = 0; i < numResidues; i++) {
                    // A plain residue points to the last point of the trace so far, or 0 before
                    // any trace, and a gap gets Integer.MIN_VALUE; for example, after a 200-point
                    // trace a plain residue gets 199.
                    int position = (s.getCharSequence().charAt(i) == '-') ? Integer.MIN_VALUE : (chromatogramSoFar == 0 ? 0 : chromatogramSoFar - 1);
                    positions[offset++] = position;
                }
            }
        }
        return positions;
    }
}
