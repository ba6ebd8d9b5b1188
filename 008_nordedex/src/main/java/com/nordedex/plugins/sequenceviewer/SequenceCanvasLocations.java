/*
 * Converts between residue coordinates (sequence, residue index, optional annotation or graph row)
 * and canvas pixel points, in both directions. getPosition builds a y by stacking the top border,
 * the label strip and the heights of earlier sequences, then folds the index into wrapped lines.
 * pointToPosition undoes those steps to recover a sequence, an index and an annotation from a
 * point. Both read metrics from the properties object and layout tables from the annotations
 * object, so they agree only after the zoom and the annotation layout have been computed for the
 * current size.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.sequence.SequenceAnnotation;

import java.awt.Point;
import java.awt.geom.Point2D;

public class SequenceCanvasLocations {
    private SequenceCanvas canvas;
    private SequenceCanvasAnnotations annotations;
    private SequenceCanvasProperties properties;

    public SequenceCanvasLocations(SequenceCanvas canvas, SequenceCanvasAnnotations annotations,
            SequenceCanvasProperties properties) {
        this.annotations = annotations;
        this.canvas = canvas;
        this.properties = properties;
    }

    /**
     * Centre of a residue on its sequence row, with no annotation or graph offset.
     */
    public final Point2D getPosition(int sequence, int index) {
        return getPosition(sequence,index,-1);
    }

    public final Point2D getPosition(final int sequence1,final int index1, final int annotationIndex) {
        return getPosition(sequence1,index1,annotationIndex,-1);
    }

    /**
     * annotationIndex picks an annotation row when zero or more, the bottom of the annotation area
     * when -2, and the residue row when -1. A graphIndex of zero or more puts the point on that
     * graph, below every sequence. A negative sequence gives the origin.
     */
    public final Point2D getPosition(final int sequence1, final int index1, final int annotationIndex, final int graphIndex) {
        if (sequence1 < 0) {
            return new Point(0, 0);
        }
        int sequence = sequence1;
        int index = index1;
        double y = SequenceCanvasProperties.getTopBorder() + properties.getLabelHeight();
        if (graphIndex >= 0){
            // graphs are laid out after all sequences, 15 pixels per graph
            y+=15*graphIndex;
            y+=7.0;
            sequence = canvas.sequences.length;
        } else {
            // getSequenceHeight(-1) is out of range, so it yields the bare residue row height;
            // half of it puts y at the row's vertical centre.
            y+=0.5*properties.getSequenceHeight(-1);
        }
        for (int u = 0; u < sequence; u++) {
            y += properties.getSequenceHeight(u);
        }
        if (annotationIndex >= 0) {
            y += properties.getSequenceHeight(-1)/2;
            y += annotations.topOffset;
            int sp = annotations.annotationHeight/2;
            y += sp;
            // The row comes from the wrapper's layoutIndex, and its pixel offset is that row's
            // entry times the per-sequence row height.
            int annotationRow = annotations.annotationWrappers[sequence][annotationIndex].layoutIndex;
            y += annotations.annotationRows[sequence][annotationRow] * annotations.annotationRowHeights[sequence];
        }
        if (annotationIndex == -2) {
            y += properties.getSequenceHeight(-1)/2;
            y += annotations.annotationAreaHeights[sequence] - annotations.bottomMargin;
        }
        int looseSpaces = 0;

        if (canvas.preferences.wrapping) {
            if (canvas.showSpacesAtThisZoomLevel) {
                // looseSpaces is where this line's first residue falls inside a space block: with
                // 25 characters per line and a space every 10, index 30 starts its line at 25,
                // giving 5, so column 5 gets (5+5)/10 = 1 space before it.
                int nearest = index - (index % properties.charactersPerLine);
                looseSpaces = (nearest) % canvas.preferences.showSpacesEvery;
            }
            // Each wrapped line repeats the whole block of sequences, so y moves down one block
            // height for each earlier line.
            y += (index / properties.charactersPerLine) * properties.getTotalWidth();

            index %= properties.charactersPerLine;

            // the end of a sequence that fills its last line stays on that line
            if (sequence < canvas.sequences.length) {
                // Only an index one past the last residue that lands exactly on a line start is
                // moved back up one line.
                if ((index1 == canvas.sequenceLengths[sequence]) && (index1 % properties.charactersPerLine == 0)) {
                    y -= properties.getTotalWidth();
                    index += 1;
                }
            }
        }
        int o = 0;
        if (canvas.showSpacesAtThisZoomLevel) {
            o = (index + looseSpaces) / canvas.preferences.showSpacesEvery;
        }
        // This is the left edge of the column; adding half the average character width gives the
        // residue's centre.
        double x = properties.leftMargin+ properties.extraIndent + (index * properties.characterWidth) + (o * properties.spaceWidth);
        x += properties.averageCharacterWidth/2;
        return new Point2D.Double(x, y);
    }

    /**
     * Inverse of getPosition, returning {sequence, index, annotation} with annotation -1 when none
     * is hit; a null point gives -1 for all three. alternate snaps to the gap between residues and
     * allows the index one past the end; useMaximumLength clamps against the longest sequence
     * instead of the hit one.
     */
    public final int[] pointToPosition(Point2D p, boolean alternate, boolean useMaximumLength) {
        if (p ==null){
            return new int[]{-1,-1,-1};
        }
        int wrappingOffset = 0;
        int yPos = (int) p.getY();
        if (canvas.preferences.wrapping) {
            // The wrapped line is the point's y divided by the block height, clamped to existing
            // lines; yPos is then made relative to that block.
            int line = (yPos / properties.getTotalWidth());
            if (line < 0) {
                line = 0;
            }
            if (line >= properties.getRowCount()) {
                line = properties.getRowCount() - 1;
            }
            wrappingOffset += line * properties.charactersPerLine;
            yPos -= line * properties.getTotalWidth();
        }
        int offset = yPos - (SequenceCanvasProperties.getTopBorder() + properties.getLabelHeight());
        int sequence = 0;
        // Subtracts sequence heights until the offset falls inside one; a point above the first
        // sequence leaves sequence 0, and one below the last is clamped to the last.
        while(offset >= properties.getSequenceHeight(sequence)){
           offset -=properties.getSequenceHeight(sequence);
           sequence++;
        }
        if (sequence < 0) {
            sequence = 0;
        } else if (sequence >= canvas.sequences.length) {
            sequence = canvas.sequences.length - 1;
        }
        double xPos = p.getX() - properties.leftMargin - properties.extraIndent - (properties.averageCharacterWidth / 2);
        int looseSpaces = 0;
        if (canvas.showSpacesAtThisZoomLevel) {
            if (canvas.preferences.wrapping) {
                looseSpaces = wrappingOffset % canvas.preferences.showSpacesEvery;
            }

            // sub estimates how many characters lie left of the point, counting the line's loose
            // spaces, so the spaces already passed can be taken out of xPos.
            double sub = (xPos + (looseSpaces * properties.characterWidth)) / properties.averageCharacterWidth;
            xPos -= ((int) (sub / canvas.preferences.showSpacesEvery)) * properties.spaceWidth;
        }
        if (alternate) {
            xPos += (properties.characterWidth / 2);
        }
        // xPos is measured from the centre of column 0, so adding half a character and truncating
        // picks the cell under the point; with alternate the extra half shifts this to the nearest
        // boundary between residues.
        int index = (int) ((xPos + (properties.characterWidth / 2)) / properties.characterWidth);
        if (index < 0) {
            index = 0;
        }
        if (canvas.preferences.wrapping) {
            if (alternate) {
                if (index > properties.charactersPerLine) {
                    index = properties.charactersPerLine;
                }
            } else {
                if (index >= properties.charactersPerLine) {
                    index = properties.charactersPerLine - 1;
                }
            }
        }
        index += wrappingOffset;

        if (useMaximumLength) {
            if (index >= canvas.maximumSequenceLength) {
                index = canvas.maximumSequenceLength - 1;
            }
        } else {
            if (alternate) {
                if (index > canvas.sequenceLengths[sequence]) {
                    index = canvas.sequenceLengths[sequence];
                }
            } else {
                if (index >= canvas.sequenceLengths[sequence]) {
                    index = canvas.sequenceLengths[sequence] - 1;
                }
            }
        }

        int annotation = -1;
        if (canvas.preferences.showAnnotations) {
            // Measured from the top of the annotation area, below the residue row.
            int annotationY = offset - annotations.topOffset;
            annotationY -= properties.rowHeight;
            // Walks annotations in draw order and keeps overwriting, so the last one in that order
            // covering both the column and the row wins.
            for (int u = 0; u < annotations.sequenceAnnotations[sequence].length; u++) {
                int annotationIndex = annotations.drawOrder[sequence][u];
                SequenceAnnotation sequenceAnnotation = annotations.sequenceAnnotations[sequence][annotationIndex];
                if (SequenceAnnotation.Utilities.containsOffset(sequenceAnnotation, index + 1)) {
                    int ay = annotations.annotationRows[sequence][annotationIndex] * annotations.annotationRowHeights[sequence];
                    if (annotationY >= ay && annotationY <= (ay + annotations.annotationHeight)) {
                        annotation = sequenceAnnotation.a_2;
                    }
                }
            }
        }
        return new int[]{sequence, index, annotation};
    }

   
}
