package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;

import java.awt.Color;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * A SequenceGraph plugin can be used to draw a series of background colors/graphs below/above a series of sequences in the sequence viewer.
 * For example used to draw the %GC profile graph.
 */

public abstract class SequenceGraph {

    /**
     * The callback that enables this class to retrieve information required to know how to draw the graph, e.g. the region of residues being drawn.
     */
    private SequencePropertyRetriever sequencePropertyRetriever;

    /**
     * Color tables indexed by residue character value; either may be null when no scheme has been
     * set.
     */
    private Color[] backgroundColors;
    private Color[] foregroundColors;

    /**
     * The name of this graph.  The name should also be suitable for using as a prefix to describe the
     * annotations if convertible to annotations.
     *
     * @return the graph name.
     */
    public abstract String getName();

    /**
     * The name to be shown in the legend for this graph.  The default implementation simply returns
     * the same as {@link #getName()}.  Override this if you wish the label in the legend to be
     * different.
     * @return the name to be shown in the legend.
     */
    public String getLegendName() {
        return getName();
    }

    /**
     * Returns a description of the output of the graph. You may want to override this to provide
     * greater detail on the implementation of the graph plugin. Additional important information
     * such as the expectation of returned values for each residue, the range of values that may
     * be returned and the interpretation of the underlying values in each graph can also be detailed here.
     *
     * @return the description of the output of the graph.
     */
    public String getDescription() {
        // Null means the graph provides no description, so callers must handle a null result.
        return null;
    }

    // PLUGIN IMPLEMENTORS: SEE DERIVING CLASSES
    /**
     * @return the preferred height in pixels for this graph. This is the height used if the user
     *         has not themselves modified the size of a graph. If the user has modified the size
     *         of a graph, then this overrides the default graph height. The default return value is 25.
     */
    public int getDefaultHeight() {
        // Height in pixels used until the user resizes the graph.
        return 25;
    }

    /**
     * @return The default visibility of this graph. If this is true then the graph will be initially
     *         be visible for a user if present. The default return value is true.
     *         The users visibility option when present choice overrides when present defaults.
     */
    public boolean getDefaultVisibility() {
        return true;
    }

    /**
     * PLUGIN IMPLEMENTORS: See deriving classes. Default implementation results in no
     * scale bar being shown.
     *
     * @return the recommended width in pixels for the graph's scale bar we request Geneious
     *         reserve space to draw.
     */
    public int getScaleBarWidth() {
        // Zero requests no scale bar width.
        return 0;
    }

    /**
     * Draws the scale bar for this graph. The default implementation draws nothing.
     *
     * @param graphics       The canvas on which to draw the scalebar. Note the canvas may have
     *                       already been translated so that you can get away with just drawing at
     *                       (0,0)
     * @param startX         the left column that we consider drawing into. Note the column has already
     *                       been transalted, so you can still just draw at column 0.
     * @param startY         the top row that we consider drawing into. Note the row has already
     *                       been transalted, so you can still just draw at row 0.
     * @param endX           the right column that we consider drawing into.
     * @param endY           the bottom row that we consider drawing into.
     */
    public void drawScaleBar(GeneiousGraphics2D graphics, int startX, int startY, int endX, int endY) {}

    /**
     * @return true if your graph supports Geneious setting the width of the window and you will
     *         regenerate your data as required for the new window width, false otherwise.
     *         For example, the GC content graph supports this behaviour.
     */
    public boolean supportsSlidingWindows() {
        return false;
    }

    /**
     * Display an options panel when clicking the <BR><BR><icon> button next to the graph
     * name in the sequence viewer.
     *
     * @return options to show in a popup, or null if there are none
     */
    public Options getOptions() {
        return null;
    }

    /**
     * @return true if this graph supports rendering large (more than just a few thousand base pairs) regions in one go.
     */
    public boolean supportsRenderingLargeRegions() {
        return false;
    }

    /**
     * Where the graph sits relative to the residue rows; getDefaultLocation returns BELOW_RESIDUES
     * unless overridden.
     */
    public enum Location {
        ABOVE_RESIDUES,
        BELOW_RESIDUES
    }

    /**
     * By default all sequence graphs are drawn below sequences, for example in the sequence view.
     *
     * @return the default location of the graph relative to the sequences.
     */
    public Location getDefaultLocation() {
        return Location.BELOW_RESIDUES;
    }

    // GRAPH IMPLEMENTORS: SEE DERIVING CLASSES
    /**
     * This return value is used to calculate the progress of a background task.
     *
     * @return An indication of the amount of work needed to perform background calculations for this sequence graph.
     */
    public int getApproximateCalculationWorkRequiredPerResidue() {
        // The default of zero reports no background work for progress purposes.
        return 0;
    }

    /**
     * This method is only used if this sequence graph can perform background calculations as indicated by
     * {@link #getApproximateCalculationWorkRequiredPerResidue()}.
     *
     * @param progress progressListener to notify of progress. This progress listener must
     *                 be checked periodically for isCanceled()
     */
    public void performBackgroundCalculations(ProgressListener progress) {
    }

    /**
     * The char is used directly as an array index. Being unsigned it is never negative, and a
     * missing table or a character past the end of the table gives null, so callers must handle
     * null for unknown residues.
     */
    protected final Color getCurrentBackgroundColorFor(char residue) {
        if (backgroundColors != null && residue < backgroundColors.length) {
            return backgroundColors[residue];
        }
        return null;
    }

    /**
     * Same lookup rules as the background table: null for an unset table or a character beyond its
     * length.
     */
    protected final Color getCurrentForegroundColorFor(char residue) {
        if (foregroundColors != null && residue < foregroundColors.length) {
            return foregroundColors[residue];
        }
        return null;
    }

    /**
     * Stores the given arrays themselves, not copies, so later changes by the caller show up in
     * lookups. Either argument may be null, which makes its lookups return null.
     */
    public final void setCurrentColorScheme(Color[] backgroundColors, Color[] foregroundColors) {
        this.backgroundColors = backgroundColors;
        this.foregroundColors = foregroundColors;
    }

    /**
     * Will only be called for graphs of type Sequence Residue graph.
     * The default implementation throws an UnsupportedOperationException.
     *
     * @param sequences        sequences to calculate the graph for
     * @param nucleotideGraphs may be null if not available
     * @param ignoreEndGaps    whether end gaps should be ignored in the calculation
     */
    public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> nucleotideGraphs, boolean ignoreEndGaps) {
        // Residue based graphs must override this; the default fails immediately rather than
        // ignoring the data.
        throw new UnsupportedOperationException("residue based graphs must implement setResidues");
    }

    /**
     * This abstract class provides access to document properties required for drawing, which are independent of the type of sequence document being drawn.
     * Therefore this class provides a common abstract interface to these properties.<BR>
     */
    public static abstract class SequencePropertyRetriever {

        /**
         * The name of a sequence in the implementation specific sense.
         *
         * @param sequenceIndex the index of the sequence (internal use only)
         * @return The implementation specific sequence name.
         */
        public abstract String getSequenceName(int sequenceIndex);

        /**
         * @param sequenceIndex the index of the sequence in question.
         * @return returns true if a sequence is marked as the reference sequence as it appears on the alignment.
         */
        public abstract boolean isReferenceSequnece(int sequenceIndex);

        /**
         * @return the index of the contig reference sequence
         */
        public abstract int getReferenceSequenceIndex();

        /**
         * @param sequenceIndex the sequence index (internal use only)
         * @param residueIndex  residue index (internal use only)
         * @return whether the residue is trimmed or not in a sequence.
         */
        public abstract boolean isTrimmed(int sequenceIndex, int residueIndex);

        /**
         * @param sequenceIndex the sequence index (internal use only)
         * @return the leading trim length.
         */
        public abstract int getLeadingTrimLength(int sequenceIndex);

        /**
         * @param sequenceIndex the sequence index (internal use only)
         * @return the trailing trim length.
         */
        public abstract int getTrailingTrimLength(int sequenceIndex);

        /**
         * @param sequenceIndex the index of the sequence in question.
         * @return true if the sequence, as it will be drawn is reversed,
         *         i.e. its name ends with " (reversed)".
         */
        public boolean isReversedSequence(int sequenceIndex) {
            // Reversal is judged only from the name suffix, so it follows whatever getSequenceName
            // returns.
            return getSequenceName(sequenceIndex).endsWith(" (reversed)");
        }

        /**
         * @param sequenceIndex the sequence index (internal use only)
         * @return A nucleotide sequence graph if available, null otherwise.
         */
        public abstract ExtendedNucleotideGraph getNucleotideGraph(int sequenceIndex);

        /**
         * @return the end gaps manager for the sequences, or null if not available.
         */
        public abstract EndGapsManager getEndGapsManager();

        /**
         * @param sequenceIndex index of the sequence to retrieve the char sequence of.
         * @return the char sequence of the sequence with the given index. Useful if you need
         *         to perform operations directly on the CharSequence, such as determining the gap length
         *         at the ends of the sequence instead of doing brute force method.
         */
        public abstract SequenceCharSequence getSequenceCharSequence(int sequenceIndex);

        /**
         * @return The number of sequences to draw the graph for.
         */
        public int getNumberOfSequences() {
            // Without an end gaps manager the graph is treated as covering a single sequence.
            EndGapsManager endGapsManager = getEndGapsManager();
            if (endGapsManager == null) {
                return 1;
            }
            return endGapsManager.getSequenceCount();
        }

        /**
         * Factory that keeps the alignment-backed implementation package private.
         */
        public static SequencePropertyRetriever forAlignment(SequenceAlignmentDocument alignment) {
            return new SequencePropertiesRetrieverForAlignment(alignment);
        }
    }

    /**
     * @param sequencePropertyRetriever provides a means for this class to retrieve information required for drawing.
     */
    public final void setPropertyRetrievalCallback(SequencePropertyRetriever sequencePropertyRetriever) {
        // Until this is called getSequencePropertyRetriever returns null.
        this.sequencePropertyRetriever = sequencePropertyRetriever;
    }

    /**
     * @return the current callback that this class has been set to.
     */
    public final SequencePropertyRetriever getSequencePropertyRetriever() {
        return sequencePropertyRetriever;
    }

    /**
     * Draw the graph into the specified region using the specified number of values in the prepared
     * data.<BR>
     * NOTE: Implementers should make use of the location of residue data and graph drawing area to avoid drawing the background color for residues that will not be shown.<BR>
     * NOTE: Implementers should note that this method is called repeatedly to scroll the sequence annotation, residue letters and graphic locations will only change with the horizontal scroll, the y coordinate will remain the same.<BR>
     *
     * @param g                         graphics object to draw into
     * @param xstart                    the x pixel location of the start of the drawing region
     * @param ystart                    the y pixel location of the top of the drawing region
     * @param availableGraphicsWidth    full the width of the sequence annotation drawing area (for clipping)
     * @param drawAreaHeight            The height of the drawing region
     * @param firstVisibleBase          The first base which is partially or wholly visible
     * @param lastVisibleBase           The last base which is partially or wholly visible
     * @param residueWidth              number of pixels each residue takes when drawn
     * @param scrollX                   number of pixels from the left edge of the graphics object to the left of the first visible residue
     * @param g2RenderingHintAntialias  the antialiasing rendering hint in the current rendering context
     * @param g2RenderingHintFractional the fractional metrics rendering hint in the current rendering context
     * @param base0Index                the base index to consider as base 0Index in the data array
     */
    public abstract void draw(GeneiousGraphics2D g, int xstart, int ystart, int availableGraphicsWidth, int drawAreaHeight,
                              int firstVisibleBase, int lastVisibleBase, double residueWidth, int scrollX,
                              int g2RenderingHintAntialias, int g2RenderingHintFractional, int base0Index);

    /**
     * Subclasses may override this; the default is false.
     */
    public boolean isProOnly() {
        return false;
    }
}
