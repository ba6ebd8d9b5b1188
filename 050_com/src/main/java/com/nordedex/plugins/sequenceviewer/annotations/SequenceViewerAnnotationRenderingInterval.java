package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import javax.annotation.Nullable;

/**
 * One rendered piece of an annotation. The constructor sets the identity and placement, setLayout
 * sets the pixel geometry, and setText sets the text.
 */
public class SequenceViewerAnnotationRenderingInterval {
    SequenceAnnotationWrapper annotation;
    String typeColoringOverride;

    // The interval we are rendering
    SequenceAnnotationInterval interval;

    // The interval in the source document, in absolute coordinates (will be different to the above interval for
    // annotation types that have intervals relative to an annotation (like viennarna))
    // This can be zero length
    SequenceAnnotationInterval originalInterval;

    // The visible start/end offsets.  This should be empty if this interval is before the start or after the end of the view
    // These are actually greater than start/end offset if interval start/end is outside the view
    int startOffset;
    int endOffset;

    int row;

    boolean aboveResidues;

    boolean renderFaded;
    private final int indexInAnnotation;
    boolean renderAsSelected;
    boolean renderAsMouseOver;
    int primerExtensionLength;

    // when rendering an amino acid annotation, it is possible to introduce a stop codon
    // so we remember where we do it so we can render it
    // there a couple of special cases here because it can get complex
    InvalidStopCodonState invalidStopCodonState = InvalidStopCodonState.NO_INVALID_CODON;

public enum InvalidStopCodonState {
    NO_INVALID_CODON,
    // this interval is an invalid stop codon
    AFTER_INVALID_CODON,
    // the stop codon failure happens after this interval, but the interval has NO text,
    // so we want to show the red invalid stop icon only (we do not set the truncation)
    AFTER_INVALID_CODON_NO_TEXT,
    // we ALREADY show the red invalid stop icon for the sequence, so we do not render anything
    // we set the truncation to the same as AFTER_INVALID_CODON
    AFTER_INVALID_CODON_NO_IMAGE,
    // other cases don't matter, the invalid stop codon is elsewhere, no extra trimmings required
    BEFORE_INVALID_CODON
}

    /**
     * True for all three AFTER states. False for NO_INVALID_CODON and BEFORE_INVALID_CODON.
     */
    public boolean hasInvalidStopCodon(){
        return invalidStopCodonState == InvalidStopCodonState.AFTER_INVALID_CODON || invalidStopCodonState == InvalidStopCodonState.AFTER_INVALID_CODON_NO_TEXT || invalidStopCodonState == InvalidStopCodonState.AFTER_INVALID_CODON_NO_IMAGE;
    }

    // once laidOut is set, these are valid
    boolean laidOut = false;

    private boolean visible = true; // whether to render in the annotation band (eg may invisible when above annotations are used)
    private boolean interactive = true; // whether to listen for mouse interaction or listen for editing commands

    String text; // The text for the rendering interval (not including primer extension markers (though included in start/endOffset)

    // width of leading primer extension markers. This is relative to row.getX(), it is the pixel offset for pixels in either up or down primers where we show hatched areas instead of residues
    // if 0, there are no leading primer extension markers, else there should be
    int textOffset;

    int row2; // which row within the annotation/band to render in

    // pixel bounds for rendering (these may be a marker and not the full width of the annotation, if it is hanging)
    int column;
    int width;

    SequenceAnnotationInterval.Direction direction;

    // pixel bounds beyond which the annotation should be clipped (valid regardless of proximity / truncation etc)
    int leftBound;
    int rightBound;

    double pixelStart; // if cell has odd bounds on left side, need to know how much of first pixel is occupied (for anti aliasing)
    double pixelEnd;  // if cell has odd bounds on right side, need to know how much of first pixel is occupied (for anti aliasing)

    public LayoutAnnotation.Truncation truncation;  // the truncation and position of the text, if needed
    public LayoutAnnotation.LinePosition linePosition;
    boolean modified; // special flag for custom annotations to rerender things
    String label;

    // set when added to layout
    public int index; // the index within the sequence
    public int intervalIndex; // eg, the exon number for code area

    // If this interval is before the start of the annotation, betweenIntervals is true
    // (used for "reverse primers are offset from end of sequence" code)
    final boolean betweenIntervals;  // interval index is not valid when betweenIntervals is true

    /**
     * An interval between intervals is never visible, whatever setVisible was given.
     */
    public boolean isVisible() {
        return visible && !betweenIntervals;
    }

    public void setVisible(boolean val) {
        visible = val;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean val) {
        interactive = val;
    }

    /**
     * With charactersToRemove 3, "promoter" becomes "promo...". A comma is appended only when
     * nothing is removed, and a null truncation returns the text unchanged.
     */
    public String getDisplayText() {
        String result = text;
        if (truncation != null) {
            if (truncation.charactersToRemove > 0) {
                result = result.substring(0, result.length() - truncation.charactersToRemove) + "...";
            } else if (truncation.appendComma) {
                result = result + ",";
            }

        }
        return result;
    }
    /**
     * Identifies an interval across layouts. It is built from originalInterval, so it holds
     * document coordinates.
     */
    public static final class IntervalKey {

        private final int sequenceIndex;
        private final int annotationIndex;
        private final int track; // track number (0 for above annotations, otherwise 1 is the top row of the annotation band)
        private final int index; // interval index for multi-interval annotations
        private final SequenceAnnotationInterval interval; // this interval (for codon frame locatedInAnnotation, this is relative to annotation start, otherwise absolute)
        private final LayoutAnnotation.LinePosition linePosition;
        private final boolean betweenIntervals; // see SequenceViewerAnnotationRenderingInterval#betweenIntervals

        public IntervalKey(int sequenceIndex, int track, int annotationIndex, int index, SequenceAnnotationInterval interval, LayoutAnnotation.LinePosition linePosition, boolean betweenIntervals) {
            this.sequenceIndex = sequenceIndex;
            this.track = track;
            this.annotationIndex = annotationIndex;
            this.index = index;
            this.interval = interval;
            this.linePosition = linePosition;
            this.betweenIntervals = betweenIntervals;
            // The interval must be non-null, because equals and hashCode dereference it without a
            // check.
            assert(interval != null);
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IntervalKey that = (IntervalKey) o;

            if (annotationIndex != that.annotationIndex) return false;
            if (track != that.track) return false;
            if (betweenIntervals != that.betweenIntervals) return false;
            if (index != that.index) return false;
            if (sequenceIndex != that.sequenceIndex) return false;
            if (linePosition != null ? !linePosition.equals(that.linePosition) : that.linePosition != null) return false;
            if (!interval.equals(that.interval)) return false;

            return true;
        }

        /**
         * Track is not hashed even though equals compares it. Keys that differ only in track share
         * a hash but are still unequal.
         */
        public int hashCode() {
            int result = sequenceIndex;
            result = 31 * result + annotationIndex;
            result = 31 * result + index;
            result = 31 * result + interval.hashCode();
            result = 31 * result + (linePosition != null ? linePosition.hashCode() : 0);
            result = 31 * result + (betweenIntervals ? 1 : 0);
            return result;
        }

        public String toString() {
            return "seq:" + sequenceIndex + " track" + track + " anno:" + annotationIndex + " index:" + index + " interval:" + interval + " linePosition: " + linePosition + " betweenIntervals:" + betweenIntervals;
        }
    }

    public IntervalKey getKey() {
        // Uses indexInAnnotation from the constructor, not intervalIndex from setLayout.
        return new IntervalKey(annotation.getSequenceIndex(), annotation.getTrack().getNumber(), annotation.getAnnotationIndex(), indexInAnnotation, originalInterval, linePosition, betweenIntervals);
    }


    /**
     * @param indexOfIntervalInAnnotation index of this interval within the annotation (0 based)
     * @param intervalToRender interval to render
     * @param originalIntervalDocumentCoordinates interval in document coordinates, if we need to transform locatedInAnnotation=true intervals (eg, codon frames)
     */
    public SequenceViewerAnnotationRenderingInterval(SequenceViewerContext context, SequenceAnnotationWrapper annotation,
                                                     int indexOfIntervalInAnnotation, SequenceAnnotationInterval intervalToRender,
                                                     @Nullable SequenceAnnotationInterval originalIntervalDocumentCoordinates,
                                                     int primerExtensionLength, int startOffset, int endOffset,
                                                     final int annotationRowNumber, final boolean renderFaded,
                                                     final boolean renderAsSelected, final boolean renderAsMouseOver,
                                                     final boolean aboveResidues, final boolean betweenIntervals, final String overrideTypeColoringForThisInterval) {

        this.typeColoringOverride = overrideTypeColoringForThisInterval;

        this.indexInAnnotation = indexOfIntervalInAnnotation;
        this.betweenIntervals = betweenIntervals;
        this.renderAsSelected = renderAsSelected;
        this.renderFaded = renderFaded;
        this.renderAsMouseOver = renderAsMouseOver;

        this.annotation = annotation;
        // Falls back to the rendered interval, so originalInterval is never null when
        // intervalToRender is non-null.
        this.originalInterval = originalIntervalDocumentCoordinates != null ? originalIntervalDocumentCoordinates : intervalToRender;

        this.interval = intervalToRender;
        this.primerExtensionLength = primerExtensionLength;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.row = annotationRowNumber;

        this.aboveResidues = aboveResidues;
    }

    public void setLayout(int row2, int column, int width, int indexInAnnotation, SequenceAnnotationInterval.Direction direction, int leftBound, int rightBound, LayoutAnnotation.LinePosition linePosition) {

        this.row2 = row2;
        // This parameter goes to intervalIndex. The final indexInAnnotation field used by getKey
        // is not changed here.
        this.intervalIndex = indexInAnnotation;
        this.column = column;
        this.width = width;
        this.direction = direction;
        this.leftBound = leftBound;
        this.rightBound = rightBound;

        this.linePosition = linePosition;
    }

    public void setText(boolean hasPrimerExtensionMarkers, double pixelStart, double pixelEnd, String text, String label, int textOffset) {
        // Marks the layout fields as valid. modified is overwritten with the primer-marker flag,
        // clearing any earlier value.
        this.laidOut = true;
        this.modified = hasPrimerExtensionMarkers;
        this.pixelStart = pixelStart;
        this.pixelEnd = pixelEnd;
        this.text = text;
        this.label = label;
        this.textOffset = textOffset;
    }

    /**
     * Must follow setText, because the check reads text.
     */
    public void setTruncation(LayoutAnnotation.Truncation truncation) {
        modified = true;
        this.truncation = truncation;


        // Removing exactly text.length() characters is allowed and displays just "...".
        if (truncation.charactersToRemove > text.length()) {
            throw new IllegalArgumentException("Can't truncate " + truncation.charactersToRemove + " from " + text);
        }
    }


}
