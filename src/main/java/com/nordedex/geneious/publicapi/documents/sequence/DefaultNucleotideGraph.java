/*
 * Holds and builds per-residue quality values, chromatogram positions and four-trace chromatogram
 * data for nucleotide sequences, and converts between this form and a byte-packed quality-only
 * form. The factory methods choose the form: with no traces, no positions and every quality in
 * 0..255 they return a CompactQualityOnlyGraph or CompactQualityOnlyGraphWithEndGaps; otherwise
 * they return a DefaultNucleotideGraph. In a DefaultNucleotideGraph the per-residue arrays cover
 * only the residues between the end gaps, and the leading and trailing gap counts make up the rest
 * of sequenceLength. Static helpers copy any NucleotideGraph into arrays, insert gaps,
 * reverse-complement and change end gaps. writeObject and readObject share one binary layout: a
 * flag byte, then either gap counts and a byte array, or four header ints and length-prefixed int
 * arrays.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.io.IOException;
import java.util.Arrays;

import jebl.evolution.sequences.Nucleotides;

/**
 * Class that contains the data used to draw graphs and colour bars for nucleotide sequence documents.
 */
public final class DefaultNucleotideGraph implements ExtendedNucleotideGraph {
    /**
     * Indexed by nucleotide state number and then by graph position; null as a whole or a null row
     * means no trace for that state. The set* methods pass this same reference to the new
     * instance.
     */
    private final int[][] chromatogramValues;
    /**
     * One entry per residue between the end gaps, so its length plus both gap counts must equal
     * sequenceLength, which the constructor checks; null means no positions.
     */
    private final int[] chromatogramPositionsForResidues;
    /**
     * Same length rule as the positions array; null means no qualities.
     */
    private final int[] sequenceQualities;
    /**
     * Number of graph positions; reverseComplement uses it to mirror residue positions onto the
     * reversed trace.
     */
    private final int chromatogramLength;
    /**
     * Counts the leading and trailing gaps as well as the residues held in the arrays.
     */
    private final int sequenceLength;
    /**
     * Residue indices below this count read as Integer.MIN_VALUE; the constructor rejects negative
     * values.
     */
    private final int leadingGapsLength;
    /**
     * This many indices at the end of the sequence read as Integer.MIN_VALUE; the constructor
     * rejects negative values.
     */
    private final int trailingGapsLength;

    public int getLeadingGapsLength() {
        return leadingGapsLength;
    }

    public int getTrailingGapsLength() {
        return trailingGapsLength;
    }

    /**
     * Returns the values in the chromatogram.
     *
     * @return an array of arrays indexed by nucleotide and then by graph position.
     */
    public static int[][] getChromatogramValues(NucleotideGraph graph) {
        // One row per state number 0 to 3; a row stays null where the graph has no trace for that
        // state, as the overload returns.
        int[][] result = new int[4][];
        for (int i = 0; i < 4; i++) {
            result[i] = getChromatogramValues(graph, i);
        }
        return result;
    }

    /**
     * Returns the values for a particular nucleotide of the chromatogram
     *
     * @param nucleotideStateNumber the index into the array of chromatogram values.
     * @return the values for the given nucleotide
     */
    public static int[] getChromatogramValues(NucleotideGraph graph, int nucleotideStateNumber) {
        int[] result;
        // Returns null rather than an empty array when the state has no trace.
        if (!graph.hasChromatogramValues(nucleotideStateNumber)) {
            result = null;
        } else {
            int graphLength = graph.getChromatogramLength();
            // Checked before allocating, so a bad length gives this message rather than a
            // NegativeArraySizeException.
            if (graphLength < 0) {
                throw new IllegalArgumentException("Graph has negative length: " + graphLength + ". Class: " + graph.getClass());
            }
            result = new int[graphLength];
            // Reads each value through the interface, so any implementation can be copied; the
            // result is a new array.
            for (int j = 0; j < graphLength; j++) {
                result[j] = graph.getChromatogramValue(nucleotideStateNumber, j);
            }
        }
        return result;
    }

    /**
     * Returns an array containing the chromatogram positions that each of the residues in the
     * sequence pertains to.
     *
     * @return an array indexed by residue index containing the chromatogram position for that residue.
     */
    public static int[] getChromatogramPositionsForResidues(NucleotideGraph graph) {
        // Covers the full sequence including end-gap residues, which a DefaultNucleotideGraph
        // reports as Integer.MIN_VALUE.
        return getChromatogramPositionsForResidues(graph, 0, graph.getSequenceLength());
    }

    /**
     * Half-open range [startIndex, endIndex): start 2 and end 5 give three entries, for residues
     * 2, 3 and 4. When there are no positions it returns null without checking the range.
     */
    public static int[] getChromatogramPositionsForResidues(NucleotideGraph graph, int startIndex, int endIndex) {
        int[] result;
        if (!graph.hasChromatogramPositionsForResidues()) {
            result = null;
        } else {
            int sequenceLength = graph.getSequenceLength();
            // Checked before allocating so endIndex - startIndex can never be negative.
            checkIndexInRange(startIndex, endIndex, sequenceLength);
            result = new int[endIndex - startIndex];
            for (int i = startIndex; i < endIndex; i++) {
                result[i - startIndex] = graph.getChromatogramPositionForResidue(i);
            }
        }
        return result;
    }

    /**
     * Returns an array containing the qualities of the residues
     *
     * @return an array indexed by residue index containing the qualities of the residues
     */
    public static int[] getSequenceQualities(NucleotideGraph graph) {
        return getSequenceQualities(graph, 0, graph.getSequenceLength());
    }

    /**
     * Same half-open range and null contract as the positions overload above.
     */
    public static int[] getSequenceQualities(NucleotideGraph graph, int startIndex, int endIndex) {
        int[] result;
        if (!graph.hasSequenceQualities()) {
            result = null;
        } else {
            int sequenceLength = graph.getSequenceLength();
            checkIndexInRange(startIndex, endIndex, sequenceLength);
            result = new int[endIndex - startIndex];
            for (int i = startIndex; i < endIndex; i++) {
                result[i - startIndex] = graph.getSequenceQuality(i);
            }
        }
        return result;
    }

    /**
     * Enforces 0 <= startIndex <= endIndex <= sequenceLength; startIndex equal to endIndex passes
     * and yields an empty array.
     */
    private static void checkIndexInRange(int startIndex, int endIndex, int sequenceLength) {
        if(startIndex < 0) {
            throw new IllegalArgumentException("startIndex=" + startIndex);
        }
        if(endIndex > sequenceLength) {
            throw new IllegalArgumentException("endIndex=" + endIndex + " but expected<=" + sequenceLength);
        }
        if(startIndex > endIndex) {
            throw new IllegalArgumentException("startIndex=" + startIndex + " endIndex=" + endIndex);
        }
    }

    /**
     * Allows creation of a new instance of NucleotideGraph which has the same graph as the object
     * on which this method is called, except that it's sequence qualities are replaced with the
     * array in this method's parameter.
     *
     * @param newQualities an array containing a quality for each residue in a nucleotide sequence.
     * @return a new instance of DefaultNucleotideGraph with new qualities
     */
    public DefaultNucleotideGraph setSequenceQualities(int[] newQualities) {
        // Goes through the five-argument constructor, so the new instance has no end gaps and
        // newQualities must hold exactly sequenceLength entries or the constructor throws; the
        // other arrays are passed by reference.
        return new DefaultNucleotideGraph(chromatogramValues, chromatogramPositionsForResidues, newQualities, sequenceLength, chromatogramLength);
    }

    /**
     * Allows creation of a new instance of NucleotideGraph which has the same graph as the object
     * on which this method is called, except that it's chromatogram positions for residues are
     * replaced with the array in this method's parameter.
     *
     * @param newSitePositions an array containing the chromatogram positions for each residue
     * @return a new instance of DefaultNucleotideGraph with new chromatogram positions for residues
     */
    public DefaultNucleotideGraph setChromatogramPositionsForResidues(int[] newSitePositions) {
        // Same rule as setSequenceQualities: there are no end gaps, so newSitePositions must have
        // sequenceLength entries.
        return new DefaultNucleotideGraph(chromatogramValues, newSitePositions, sequenceQualities, sequenceLength, chromatogramLength);
    }

    /**
     * Allows creation of a new instance of NucleotideGraph which has the same graph as the object
     * on which this method is called, except that it's chromatogram values graphs are replaced
     * with the arrays in this method's parameter.
     *
     * @param newGraphValues an array of arrays containing graph values for each of the 4 nucleotides
     * @return a new instance of DefaultNucleotideGraph with new chromatogram values
     */
    public DefaultNucleotideGraph setChromatogramValues(int[][] newGraphValues) {
        // The chromatogram length is kept, so the new trace rows are expected to match it; the
        // constructor does not check this.
        return new DefaultNucleotideGraph(newGraphValues, chromatogramPositionsForResidues, sequenceQualities, sequenceLength, chromatogramLength);
    }

    /**
     * The source is read through its getters over the full range with zero gap counts, so any
     * end-gap entries of the source become Integer.MIN_VALUE values inside the copied arrays.
     */
    private DefaultNucleotideGraph(NucleotideGraph graph) {
        this(getChromatogramValues(graph), getChromatogramPositionsForResidues(graph),
                getSequenceQualities(graph), graph.getSequenceLength(), graph.getChromatogramLength());
    }

    public static NucleotideGraph createNucleotideGraph(int[][] chromatogramValues, int[] chromatogramPositionsForResidues,
                                                 int[] sequenceQualities, int sequenceLength, int chromatogramLength,
                                                 int leadingGapsLength, int trailingGapsLength) {
        return createExtendedNucleotideGraph(chromatogramValues, chromatogramPositionsForResidues,
                sequenceQualities, sequenceLength, chromatogramLength, leadingGapsLength, trailingGapsLength);
    }

    /**
     * Picks the compact form only when there are no traces, no positions and the non-null
     * qualities all fit in 0..255. For example, qualities {20, 30, 255} with no gaps give a
     * CompactQualityOnlyGraph, while {20, 300} give a DefaultNucleotideGraph. The compact forms do
     * not receive sequenceLength or chromatogramLength.
     */
    static ExtendedNucleotideGraph createExtendedNucleotideGraph(int[][] chromatogramValues, int[] chromatogramPositionsForResidues,
                                                         int[] sequenceQualities, int sequenceLength, int chromatogramLength,
                                                         int leadingGapsLength, int trailingGapsLength)
    {
        if(!hasChromatogramValues(chromatogramValues) && chromatogramPositionsForResidues == null && allByteSizedValues(sequenceQualities)) {
            // A positive count at either end selects the end-gap variant.
            if(leadingGapsLength <= 0 && trailingGapsLength <= 0) {
                return new CompactQualityOnlyGraph(asBytes(sequenceQualities));
            }
            else {
                return new CompactQualityOnlyGraphWithEndGaps(asBytes(sequenceQualities), leadingGapsLength, trailingGapsLength);
            }
        }
        else {
            return new DefaultNucleotideGraph(chromatogramValues, chromatogramPositionsForResidues, sequenceQualities,
                    sequenceLength, chromatogramLength, leadingGapsLength, trailingGapsLength);
        }
    }

    /**
     * A non-null array whose four rows are all null counts as having no traces; a non-null array
     * is expected to have at least four rows.
     */
    private static boolean hasChromatogramValues(int[][] chromatogramValues) {
        if(chromatogramValues == null) {
            return false;
        }
        else if(chromatogramValues[0] == null && chromatogramValues[1] == null && chromatogramValues[2] == null && chromatogramValues[3] == null) {
            return false;
        }
        return true;
    }

    public static NucleotideGraph createNucleotideGraph(int[][] chromatogramValues, int[] chromatogramPositionsForResidues,
                                                 int[] sequenceQualities, int sequenceLength, int chromatogramLength) {
        return createNucleotideGraph(chromatogramValues, chromatogramPositionsForResidues,
                sequenceQualities, sequenceLength, chromatogramLength, 0, 0);
    }

    /**
     * Counting '-' as a gap, charSequence must have as many non-gap characters as the graph has
     * residues. Its end gaps become the new leading and trailing counts, and the gaps in its
     * internal part are inserted into the per-residue arrays.
     */
    public static ExtendedNucleotideGraph createNucleotideGraphAdjustedForGapInsertion(NucleotideGraph graphToCopy, CharSequence charSequence) {
        SequenceCharSequence sequenceCharSequence = SequenceCharSequence.valueOf(charSequence);
        int gaplessLength  = sequenceCharSequence.length() - CharSequenceUtilities.count('-', sequenceCharSequence);
        if(gaplessLength != graphToCopy.getSequenceLength()) {
            throw new IllegalArgumentException("graphToCopy.getSequenceLength()=" + graphToCopy.getSequenceLength() + " but gapless char sequence length=" + gaplessLength);
        }
        int leadingGapsLength = sequenceCharSequence.getLeadingGapsLength();
        int trailingGapsLength = sequenceCharSequence.getTrailingGapsLength();
        CharSequence internal = sequenceCharSequence.getInternalCharSequence();
        byte[] existingQualities = null;
        // Unwraps the sequence wrapper so the compact type checks below can see the underlying
        // graph.
        if(graphToCopy instanceof DefaultNucleotideGraphSequence) {
            graphToCopy = ((DefaultNucleotideGraphSequence)graphToCopy).getImmutableGraph();
        }
        if(graphToCopy instanceof CompactQualityOnlyGraph) {
            existingQualities = ((CompactQualityOnlyGraph) graphToCopy).qualities;
        }
        if(graphToCopy instanceof CompactQualityOnlyGraphWithEndGaps) {
            existingQualities = ((CompactQualityOnlyGraphWithEndGaps) graphToCopy).qualities;
        }
        // The byte-packed qualities stay compact; gaps inside the sequence get the average of
        // their neighbours.
        if(existingQualities != null) {
            byte[] newQualities = adjustByteSizedQualitiesForGapInsertion(existingQualities, internal);
            if(leadingGapsLength <= 0 && trailingGapsLength <= 0) {
                return new CompactQualityOnlyGraph(newQualities);
            }
            else {
                return new CompactQualityOnlyGraphWithEndGaps(newQualities, leadingGapsLength, trailingGapsLength);
            }
        }
        // Qualities are read over the full range of the source graph.
        int [] qualities = graphToCopy.hasSequenceQualities() ? getSequenceQualities(graphToCopy) : null;
        if(qualities != null) {
            qualities = adjustForGapInsertion(qualities, true, internal);
        }
        int[] chromatogramPositions = graphToCopy.hasChromatogramPositionsForResidues() ? getChromatogramPositionsForResidues(graphToCopy) : null;
        if(chromatogramPositions != null) {
            chromatogramPositions = adjustForGapInsertion(chromatogramPositions, false, internal);
        }
        // A gap that is not flanked by residues on both sides gets Integer.MIN_VALUE, which fails
        // allByteSizedValues and sends the result to DefaultNucleotideGraph.
        if(!graphToCopy.hasChromatogramPositionsForResidues() && !graphToCopy.hasChromatogramValues(0) && !graphToCopy.hasChromatogramValues(1) && !graphToCopy.hasChromatogramValues(2) && !graphToCopy.hasChromatogramValues(3)
            && graphToCopy.hasSequenceQualities() && allByteSizedValues(qualities))
        {
            return new CompactQualityOnlyGraphWithEndGaps(asBytes(qualities), leadingGapsLength, trailingGapsLength);
        }
        else {
            // sequenceLength becomes charSequence.length() with end gaps included, so the
            // constructor needs the adjusted array length plus both gap counts to equal it.
            return new DefaultNucleotideGraph(getChromatogramValues(graphToCopy), chromatogramPositions,
                    qualities, charSequence.length(), graphToCopy.getChromatogramLength(), leadingGapsLength, trailingGapsLength);
        }
    }

    /**
     * Reverses the qualities, reverses and mirrors the positions, moves each trace to its
     * complementary state's row reversed, and swaps the leading and trailing gap counts.
     */
    public static ExtendedNucleotideGraph reverseComplement(NucleotideGraph graphToReverseComplement) {
        if(graphToReverseComplement instanceof CompactQualityOnlyGraph) {
            return new CompactQualityOnlyGraph(reverse(((CompactQualityOnlyGraph)graphToReverseComplement).qualities));
        }
        if(graphToReverseComplement instanceof CompactQualityOnlyGraphWithEndGaps) {
            CompactQualityOnlyGraphWithEndGaps g = (CompactQualityOnlyGraphWithEndGaps) graphToReverseComplement;
            // Leading and trailing counts swap because the sequence is read from the other end.
            return new CompactQualityOnlyGraphWithEndGaps(reverse(g.qualities), g.trailingGapsLength, g.leadingGapsLength);
        }
        int length = graphToReverseComplement.getSequenceLength();
        int leadingGapsLength = getLeadingGapsLength(graphToReverseComplement);
        int trailingGapsLength = getTrailingGapsLength(graphToReverseComplement);
        int chromatogramLength = graphToReverseComplement.getChromatogramLength();

        // Takes only the residues between the end gaps, so the arrays keep the constructor's
        // length rule once the gap counts are swapped.
        int[] qualities = graphToReverseComplement.hasSequenceQualities() ? getSequenceQualities(graphToReverseComplement, leadingGapsLength, length-trailingGapsLength) : null;
        if(qualities != null) {
            qualities = reverse(qualities);
        }
        int[] chromatogramPositions = graphToReverseComplement.hasChromatogramPositionsForResidues() ?
                getChromatogramPositionsForResidues(graphToReverseComplement, leadingGapsLength, length-trailingGapsLength) : null;
        if(chromatogramPositions != null) {
            chromatogramPositions = reverse(chromatogramPositions);
            for(int i=0; i<chromatogramPositions.length; i++) {
                // Mirrors a position onto the reversed trace: with chromatogramLength 1000,
                // position 10 becomes 989.
                chromatogramPositions[i] = chromatogramLength - 1 - chromatogramPositions[i];
            }
        }
        int[][] chromatogramValues = new int[4][];
        for(int i=0; i<4; i++) {
            if(graphToReverseComplement.hasChromatogramValues(i)) {
                // The trace stored for state i goes to the row of its complement, as jebl's
                // Nucleotides reports it.
                chromatogramValues[getComplementaryStateNumber(i)] = reverse(getChromatogramValues(graphToReverseComplement, i));
            }
        }
        // Trailing and leading counts are passed in swapped order to match the reversed arrays.
        return createExtendedNucleotideGraph(chromatogramValues, chromatogramPositions, qualities,
                graphToReverseComplement.getSequenceLength(), graphToReverseComplement.getChromatogramLength(), trailingGapsLength, leadingGapsLength);
    }

    private static int getComplementaryStateNumber(int nucleotideStateNumber) {
        // Converts the index to a jebl state, takes its complement and returns that state's index.
        return Nucleotides.getComplementaryState(Nucleotides.getState(nucleotideStateNumber)).getIndex();
    }

    /**
     * Builds a new array, so the input, which may be shared with a compact graph, is left
     * unchanged.
     */
    private static byte[] reverse(byte[] arrayToReverse) {
        int length = arrayToReverse.length;
        byte[] newArray = new byte[length];
        for (int i = 0; i < length; i++) {
            newArray[length-1-i] = arrayToReverse[i];
        }
        return newArray;
    }

    private static int[] reverse(int[] arrayToReverse) {
        int length = arrayToReverse.length;
        int[] newArray = new int[length];
        for (int i = 0; i < length; i++) {
            newArray[length-1-i] = arrayToReverse[i];
        }
        return newArray;
    }

    /**
     * index points at the next unused entry of arrayForSeq and advances only on non-gap
     * characters. Gaps get Integer.MIN_VALUE, except qualities gaps that have a residue on each
     * side, which get the integer average. For example, qualities {10, 20} with "A-C" give {10,
     * 15, 20}, and positions {5, 9} give {5, MIN_VALUE, 9}. The non-gap count must equal the array
     * length.
     */
    private static int[] adjustForGapInsertion(int[] arrayForSeq, boolean isQualities, CharSequence gappedCharSequence) {
        if(arrayForSeq == null) {
            return null;
        }
        int[] adjusted = new int[gappedCharSequence.length()];
        int index = 0;
        for(int k=0; k<gappedCharSequence.length(); k++) {
            char c = gappedCharSequence.charAt(k);
            if(c == '-') {
                int newValue = Integer.MIN_VALUE;
                // At index 0 or past the last residue one neighbour is missing, so the gap keeps
                // Integer.MIN_VALUE.
                if(isQualities && index != 0 && index != arrayForSeq.length) {
                    newValue = (arrayForSeq[index] + arrayForSeq[index-1])/2;
                }
                adjusted[k] = newValue;
            }
            else {
                adjusted[k] = arrayForSeq[index];
                index++;
            }
        }
        return adjusted;
    }

    /**
     * Treats each byte as an unsigned quality in 0..255 when averaging neighbours across a gap.
     */
    private static byte[] adjustByteSizedQualitiesForGapInsertion(byte[] arrayForSeq, CharSequence gappedCharSequence) {
        if(arrayForSeq == null) {
            return null;
        }
        byte[] adjusted = new byte[gappedCharSequence.length()];
        int index = 0;
        for(int k=0; k<gappedCharSequence.length(); k++) {
            char c = gappedCharSequence.charAt(k);
            if(c == '-') {
                // A byte cannot hold the Integer.MIN_VALUE marker, so a gap with no residue on one
                // side is rejected.
                if(index == 0 || index == arrayForSeq.length) {
                    throw new IllegalArgumentException("Shouldn't have end gaps");
                }
                int value1 = arrayForSeq[index-1];
                // A negative signed byte stands for an unsigned value: -56 is read as 200.
                if(value1 < 0) {
                    value1 += 256;
                }
                int value2 = arrayForSeq[index];
                if(value2 < 0) {
                    value2 += 256;
                }
                // The average of two values at most 255 fits in an unsigned byte: 200 and 100 give
                // 150, stored as -106.
                byte newValue = (byte)((value1+value2)/2);
                adjusted[k] = newValue;
            }
            else {
                adjusted[k] = arrayForSeq[index];
                index++;
            }
        }
        return adjusted;
    }

    public static NucleotideGraph createNucleotideGraph(NucleotideGraph graphToCopy) {
        return createExtendedNucleotideGraph(graphToCopy);
    }

    /**
     * Compact graphs are returned as they are. Any other graph is repacked, with end gaps removed
     * from its arrays and kept as counts, choosing the compact form under the same test as the
     * gap-insertion factory.
     */
    static ExtendedNucleotideGraph createExtendedNucleotideGraph(NucleotideGraph graphToCopy) {
        if(graphToCopy instanceof CompactQualityOnlyGraph || graphToCopy instanceof CompactQualityOnlyGraphWithEndGaps) {
            return (ExtendedNucleotideGraph)graphToCopy;
        }
        int leadingGaps = getLeadingGapsLength(graphToCopy);
        int trailingGaps = getTrailingGapsLength(graphToCopy);
        int sequenceLength = graphToCopy.getSequenceLength();
        // The range excludes the end gaps, so the arrays hold only the residues between them.
        int[] qualities = graphToCopy.hasSequenceQualities() ? getSequenceQualities(graphToCopy, leadingGaps, sequenceLength-trailingGaps) : null;
        int[] chromatogramPositions = graphToCopy.hasChromatogramPositionsForResidues() ? getChromatogramPositionsForResidues(graphToCopy, leadingGaps, sequenceLength-trailingGaps) : null;
        if(!graphToCopy.hasChromatogramPositionsForResidues() && !graphToCopy.hasChromatogramValues(0) && !graphToCopy.hasChromatogramValues(1) && !graphToCopy.hasChromatogramValues(2) && !graphToCopy.hasChromatogramValues(3)
                && graphToCopy.hasSequenceQualities() && allByteSizedValues(qualities))
        {
            if(leadingGaps <= 0 && trailingGaps <= 0) {
                return new CompactQualityOnlyGraph(asBytes(qualities));
            }
            else {
                return new CompactQualityOnlyGraphWithEndGaps(asBytes(qualities), leadingGaps, trailingGaps);
            }
        }
        else {
            return new DefaultNucleotideGraph(getChromatogramValues(graphToCopy), chromatogramPositions,
                    qualities, graphToCopy.getSequenceLength(), graphToCopy.getChromatogramLength(), leadingGaps, trailingGaps);
        }
    }

    /**
     * Keeps the residue data and replaces the end-gap counts. Compact forms reuse the same byte
     * array; the other paths grow or shrink sequenceLength by the change in total gaps.
     */
    public static ExtendedNucleotideGraph createGraphWithAdjustedEndGaps(ExtendedNucleotideGraph originalGraph, int newLeadingGapsLength, int newTrailingGapsLength) {
        byte[] qualities;
        if(originalGraph instanceof CompactQualityOnlyGraph) {
            CompactQualityOnlyGraph graph = (CompactQualityOnlyGraph) originalGraph;
            qualities = graph.qualities;
        }
        else if(originalGraph instanceof CompactQualityOnlyGraphWithEndGaps) {
            CompactQualityOnlyGraphWithEndGaps graph = (CompactQualityOnlyGraphWithEndGaps) originalGraph;
            qualities = graph.qualities;
        }
        else {
            qualities = null;
        }
        // For example, leading 2 and trailing 0 changed to leading 0 and trailing 3 gives 0 - 2 +
        // 3 - 0 = 1, so a length of 10 becomes 11.
        int lengthAdjustment = newLeadingGapsLength - originalGraph.getLeadingGapsLength() + newTrailingGapsLength - originalGraph.getTrailingGapsLength();
        if(qualities != null) {
            // Exactly zero at both ends gives the plain compact form; the end-gap variant is used
            // for anything else.
            if(newLeadingGapsLength == 0 && newTrailingGapsLength == 0) {
                return new CompactQualityOnlyGraph(qualities);
            }
            else {
                return new CompactQualityOnlyGraphWithEndGaps(qualities, newLeadingGapsLength, newTrailingGapsLength);
            }
        }
        if(originalGraph instanceof DefaultNucleotideGraph) {
            DefaultNucleotideGraph graph = (DefaultNucleotideGraph) originalGraph;
            // Reads the fields directly, so the new instance shares the original's arrays.
            return new DefaultNucleotideGraph(graph.chromatogramValues, graph.chromatogramPositionsForResidues,
                    graph.sequenceQualities, graph.sequenceLength + lengthAdjustment, graph.chromatogramLength,
                    newLeadingGapsLength, newTrailingGapsLength);
        }
        else {
            // Other implementations are copied through their getters over their full length before
            // the new gap counts are applied.
            return new DefaultNucleotideGraph(getChromatogramValues(originalGraph), getChromatogramPositionsForResidues(originalGraph),
                    getSequenceQualities(originalGraph), originalGraph.getSequenceLength() + lengthAdjustment, originalGraph.getChromatogramLength(),
                    newLeadingGapsLength, newTrailingGapsLength);

        }
    }

    /**
     * Get the leading gaps length for a NucleotideGraph. If the NucleotideGraph is not an ExtendedNucleotideGraph just return 0.
     * @param nucleotideGraph The NucleotideGraph to check
     * @return the leading gaps length for the NucleotideGraph
     */
    private static int getLeadingGapsLength(NucleotideGraph nucleotideGraph) {
        if(nucleotideGraph instanceof ExtendedNucleotideGraph) {
            ExtendedNucleotideGraph extendedNucleotideGraph = (ExtendedNucleotideGraph)nucleotideGraph;
            return extendedNucleotideGraph.getLeadingGapsLength();
        }
        return 0;
    }

    /**
     * Get the trailing gaps length for a NucleotideGraph. If the NucleotideGraph is not an ExtendedNucleotideGraph just return 0.
     * @param nucleotideGraph The NucleotideGraph to check
     * @return the trailing gaps length for the NucleotideGraph
     */
    private static int getTrailingGapsLength(NucleotideGraph nucleotideGraph) {
        if(nucleotideGraph instanceof ExtendedNucleotideGraph) {
            ExtendedNucleotideGraph extendedNucleotideGraph = (ExtendedNucleotideGraph)nucleotideGraph;
            return extendedNucleotideGraph.getTrailingGapsLength();
        }
        return 0;
    }

    /**
     * null returns false, so a graph without qualities never takes the compact path; an empty
     * array returns true.
     */
    private static boolean allByteSizedValues(int[] values) {
        if(values == null) {
            return false;
        }
        for(int value : values) {
            if(value < 0 || value >= 256) {
                return false;
            }
        }
        return true;
    }

    /**
     * The narrowing cast keeps the low 8 bits, so 200 is stored as -56; callers check the range
     * with allByteSizedValues first.
     */
    private static byte[] asBytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for(int i=0; i<values.length; i++) {
            bytes[i] = (byte)values[i];
        }
        return bytes;
    }


    /**
     * Creates a new instance.
     *
     * @param chromatogramValues            values for drawing the chromatogram/4 graph for nucleotides.  Each row
     *                                      contains data corresponding to columns of the sequence data, so
     *                                      <code>chromatogramValues[i]</code> is apt to be of a different size than
     *                                      <code>sequenceQualities</code>.
     * @param chromatogramPositionsForResidues chromatogram positions that each residue in the sequence corresponds to.
     * @param sequenceQualities             quality values indexed by residue index.
     * @param sequenceLength                the length of the sequence
     * @param chromatogramLength            the length of the chromatogram
     */
    public DefaultNucleotideGraph(int[][] chromatogramValues, int[] chromatogramPositionsForResidues, int[] sequenceQualities, int sequenceLength, int chromatogramLength)
    {
        // With zero gaps, every non-null per-residue array must have exactly sequenceLength
        // entries.
        this(chromatogramValues, chromatogramPositionsForResidues, sequenceQualities, sequenceLength, chromatogramLength, 0, 0);
    }

    private DefaultNucleotideGraph(int[][] chromatogramValues, int[] chromatogramPositionsForResidues, int[] sequenceQualities,
                                   int sequenceLength, int chromatogramLength, int leadingGapsLength, int trailingGapsLength)
    {
        this.chromatogramLength = chromatogramLength;
        this.sequenceLength = sequenceLength;
        this.chromatogramValues = chromatogramValues;
        this.chromatogramPositionsForResidues = chromatogramPositionsForResidues;
        this.sequenceQualities = sequenceQualities;
        this.leadingGapsLength = leadingGapsLength;
        this.trailingGapsLength = trailingGapsLength;

        // Gap counts must not be negative; the length checks below depend on this.
        if(leadingGapsLength < 0) {
            throw new IllegalArgumentException("leadingGapsLength=" + leadingGapsLength);
        }
        if(trailingGapsLength < 0) {
            throw new IllegalArgumentException("trailingGapsLength=" + trailingGapsLength);
        }

        // For example, 8 qualities with 2 leading and 1 trailing gaps require sequenceLength 11.
        // Trace rows are not checked against chromatogramLength.
        if(sequenceQualities != null && sequenceQualities.length + leadingGapsLength + trailingGapsLength != sequenceLength) {
            throw new IllegalArgumentException("Expected sequenceQualities.length(" + sequenceQualities.length +")+leadingGapsLength(" + leadingGapsLength + ")+trailingGapsLength(" + trailingGapsLength + ")==sequenceLength(" + sequenceLength + ")");
        }
        if(chromatogramPositionsForResidues != null && chromatogramPositionsForResidues.length + leadingGapsLength + trailingGapsLength != sequenceLength) {
            throw new IllegalArgumentException("Expected chromatogramPositionsForResidues.length(" + chromatogramPositionsForResidues.length +")+leadingGapsLength(" + leadingGapsLength + ")+trailingGapsLength(" + trailingGapsLength + ")==sequenceLength(" + sequenceLength + ")");
        }
    }


    /**
     * Make an instance of this, alternatively for all of the graph data of another <code>NucleotideGraph</code>.
     */
    public static DefaultNucleotideGraph copyOf(NucleotideGraph graph) {
        return new DefaultNucleotideGraph(graph);
    }

    public int getChromatogramLength() {
        return chromatogramLength;
    }

    /**
     * @param nucleotideStateNumber The index of the nucleotide whose value you want.
     * @param graphPosition          The graph position for which to get the value.
     * @return The height of the graph at the {@code graphPosition} derived from the A, C, G or T {@code stateNumber}.
     *         See jebl.evolution.sequences.Nucleotides.getState(int) for what each of the four state numbers map to.
     * @throws UnsupportedOperationException if there are no graph values
     */
    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
        // A missing trace gives UnsupportedOperationException; a position out of range gives an
        // ArrayIndexOutOfBoundsException from the array access.
        if (!hasChromatogramValues(nucleotideStateNumber)) {
            throw new UnsupportedOperationException("No graph values for nucleotide " + nucleotideStateNumber);
        }
        return chromatogramValues[nucleotideStateNumber][graphPosition];
    }

    /**
     * @param nucleotideStateNumber The index of the nucleotide to test
     * @return if there is graph values for the specified state.
     */
    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        // nucleotideStateNumber must be a valid row index when chromatogramValues is non-null; a
        // null array reports false for every state.
        return chromatogramValues != null  && chromatogramValues[nucleotideStateNumber] != null;
    }

    public int getSequenceLength() {
        return sequenceLength;
    }

    /**
     * Maps a padded residue index to an array index. With 2 leading gaps, 5 array entries and
     * sequenceLength 8: index 1 gives MIN_VALUE, index 4 gives array[2], index 7 maps to 5, which
     * is past the array and gives MIN_VALUE, and index 8 throws.
     */
    private int getValueFromArrayCompensatingForEndGaps(int[] array, int residueIndex) {
        if(residueIndex < 0) {
            throw new IndexOutOfBoundsException("Index=" + residueIndex);
        }
        if(residueIndex >= getSequenceLength()) {
            throw new IndexOutOfBoundsException("Index=" + residueIndex + " but expected in range [0," + (getSequenceLength()-1) + "]");
        }
        if(residueIndex < leadingGapsLength) {
            return Integer.MIN_VALUE;
        }
        residueIndex -= leadingGapsLength;
        if(residueIndex >= array.length) {
            return Integer.MIN_VALUE;
        }
        return array[residueIndex];
    }


    /**
     * Returns the chromatogram position that residueIndex maps to.
     * @param residueIndex The index of the residue that you want a chromatogram position for.
     * @return chromatogram position for a given residue.
     * @throws UnsupportedOperationException if there are no chromatogram positions
     * @see NucleotideGraph#hasChromatogramPositionsForResidues()
     */
    public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasChromatogramPositionsForResidues()) {
            throw new UnsupportedOperationException();
        }
        // End-gap residues give Integer.MIN_VALUE instead of a position.
        return getValueFromArrayCompensatingForEndGaps(chromatogramPositionsForResidues, residueIndex);
    }

    /**
     * Returns whether or not this NucleotideGraph has positions for residues in the chromatogram
     * @return whether or not this NucleotideGraph has positions for residues in the chromatogram
     */
    public boolean hasChromatogramPositionsForResidues() {
        return chromatogramPositionsForResidues != null;
    }

    /**
     * @param residueIndex The index of the residue you want the nucleotide guide value for.
     * @return The sequence-specific quality value for a given nucleotide.  Higher values suggest
     *         a higher base-calling confidence or certainty.
     * @throws UnsupportedOperationException if there are no sequenceQualities
     */
    public int getSequenceQuality(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
        if (!hasSequenceQualities()) {
            throw new UnsupportedOperationException("No qualities for residue " + residueIndex);
        }
        // End-gap residues give Integer.MIN_VALUE instead of a quality.
        return getValueFromArrayCompensatingForEndGaps(sequenceQualities, residueIndex);
    }

    public boolean hasSequenceQualities() {
        return sequenceQualities != null;
    }

    /**
     * Flag byte layout: the low four bits hold the version, 0x10 marks a compact graph and 0x20
     * marks the variant with end gaps.
     */
    private static final int BINARY_VERSION = 0;
    private static final int VERSION_MASK = 0x0F;
    private static final int IS_COMPACT_GRAPH_MASK = 0x10;
    private static final int IS_WITH_END_GAPS_MASK = 0x20;
    /**
     * Caps how much readIntArray and readByteArray allocate up front, so a large stored length
     * grows the array only as data is actually read.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Layouts: compact writes the byte count and bytes; with end gaps it first writes the leading
     * and trailing counts; default writes chromatogramLength, sequenceLength and both gap counts,
     * then positions and qualities, then a marker byte and four trace rows. readObject reads in
     * this same order.
     */
    public static void writeObject(GeneiousObjectOutputStream out, NucleotideGraph graph) throws IOException {
        int flags = 0;
        if(!(graph instanceof DefaultNucleotideGraph) && !(graph instanceof CompactQualityOnlyGraph) && !(graph instanceof CompactQualityOnlyGraphWithEndGaps)) {
            // Other implementations are repacked first, so only the three known types reach the
            // branches below.
            graph = createNucleotideGraph(graph);
        }

        if(!(graph instanceof DefaultNucleotideGraph)) {
            flags |= IS_COMPACT_GRAPH_MASK;
        }
        if(graph instanceof CompactQualityOnlyGraphWithEndGaps) {
            flags |= IS_WITH_END_GAPS_MASK;
        }
        // The version bits are left at zero, matching BINARY_VERSION.
        out.writeByte(flags);
        if (graph instanceof CompactQualityOnlyGraph) {
            CompactQualityOnlyGraph g = (CompactQualityOnlyGraph) graph;
            byte[] data = g.qualities;
            out.writeInt(data.length);
            out.write(data);
        }
        else if(graph instanceof CompactQualityOnlyGraphWithEndGaps) {
            CompactQualityOnlyGraphWithEndGaps g = (CompactQualityOnlyGraphWithEndGaps)graph;
            out.writeInt(g.leadingGapsLength);
            out.writeInt(g.trailingGapsLength);
            byte[] data = g.qualities;
            out.writeInt(data.length);
            out.write(data);
        }
        else {
            DefaultNucleotideGraph g = (DefaultNucleotideGraph) graph;
            out.writeInt(g.chromatogramLength);
            out.writeInt(g.sequenceLength);
            out.writeInt(g.leadingGapsLength);
            out.writeInt(g.trailingGapsLength);
            
            writeIntArray(out, g.chromatogramPositionsForResidues);

            writeIntArray(out, g.sequenceQualities);

            // Marker 1 is followed by four rows, each of which may be written as -1 for a null
            // row; marker 0 means no traces.
            if (g.chromatogramValues != null) {
                out.writeByte(1);
                for (int i = 0; i < 4; i++) {
                    writeIntArray(out, g.chromatogramValues[i]);
                }
            } else {
                out.writeByte(0);
            }
        }
    }



    public static ExtendedNucleotideGraph readObject(GeneiousObjectInputStream in) throws IOException {
        // Masking picks out the version and the type bits from the flag byte.
        int flags = in.readByte();
        int version = flags & VERSION_MASK;
        // A version nibble above BINARY_VERSION is rejected before any further bytes are read.
        if (version > BINARY_VERSION) {
            throw new RuntimeException("Core Geneious shouldn't have granted access to future version data");
        } else {
            boolean isCompact = (flags & IS_COMPACT_GRAPH_MASK) != 0;
            boolean isWithEndGaps = (flags & IS_WITH_END_GAPS_MASK) !=0;
            if(isCompact) {
                if(isWithEndGaps) {
                    int leadingGapsLength = in.readInt();
                    int trailingGapsLength = in.readInt();
                    byte[] data = readByteArray(in);
                    return new CompactQualityOnlyGraphWithEndGaps(data, leadingGapsLength, trailingGapsLength);
                }
                else {
                    byte[] data = readByteArray(in);
                    return new CompactQualityOnlyGraph(data);
                }
            }
            else {
                int chromatogramLength = in.readInt();
                int sequenceLength = in.readInt();

                int leadingGapsLength = in.readInt();
                int trailingGapsLength = in.readInt();

                int[] chromatogramPositionsForResidues = readIntArray(in);
                int[] sequenceQualities = readIntArray(in);

                int[][] chromatogramValues = null;

                // Any byte other than 1 means no trace rows follow.
                if (in.readByte() == 1) {
                    chromatogramValues = new int[4][];
                    for (int i = 0; i < 4; i++) {
                        chromatogramValues[i] = readIntArray(in);
                    }
                }
                // The constructor re-checks the stored lengths, so inconsistent data throws
                // IllegalArgumentException rather than IOException.
                return new DefaultNucleotideGraph(chromatogramValues, chromatogramPositionsForResidues, sequenceQualities,
                        sequenceLength, chromatogramLength, leadingGapsLength, trailingGapsLength);
            }
        }
    }

    /**
     * Length -1 stands for null, so a null array and an empty one (length 0) read back
     * differently.
     */
    private static void writeIntArray(GeneiousObjectOutputStream out, int[] array) throws IOException {
        if (array == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(array.length);
            for (int i : array) {
                out.writeInt(i);
            }
        }
    }

    /**
     * Lengths below -1 are rejected. The array starts at no more than READ_CHUNK_SIZE and doubles
     * up to length as values arrive: for 20000 it grows 8192, 16384, 20000. The long arithmetic
     * keeps the doubling from overflowing.
     */
    private static int[] readIntArray(GeneiousObjectInputStream in) throws IOException {
        int length = in.readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0) {
            throw new IOException("Invalid array length: " + length);
        }
        int[] data = new int[Math.min(length, READ_CHUNK_SIZE)];
        for (int i = 0; i < length; i++) {
            if (i == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(length, (long) data.length * 2));
            }
            data[i] = in.readInt();
        }
        return data;
    }

    /**
     * Byte arrays have no null marker, so any negative length is rejected. Data is read in chunks
     * of at most READ_CHUNK_SIZE, each copied into an array that grows as needed.
     */
    private static byte[] readByteArray(GeneiousObjectInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Invalid array length: " + length);
        }
        byte[] data = new byte[Math.min(length, READ_CHUNK_SIZE)];
        int offset = 0;
        while (offset < length) {
            int chunkLength = Math.min(length - offset, READ_CHUNK_SIZE);
            byte[] chunk = new byte[chunkLength];
            in.readFully(chunk);
            if (offset + chunkLength > data.length) {
                // The new size is at least offset + chunkLength, at least double the old size, and
                // at most length.
                data = Arrays.copyOf(data, (int) Math.min(length, Math.max((long) data.length * 2, (long) offset + chunkLength)));
            }
            System.arraycopy(chunk, 0, data, offset, chunkLength);
            offset += chunkLength;
        }
        return data;
    }

    
}
