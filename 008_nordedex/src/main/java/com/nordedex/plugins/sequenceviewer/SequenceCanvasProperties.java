/*
 * Holds the zoom-dependent layout metrics of the sequence canvas, such as character and space
 * widths, characters per line, row height and centring indent, and recomputes them in setZoom.
 * Other classes read these public fields directly, so setZoom must run before positions or sizes
 * are computed. findMinimumZoom bisects the zoom range, calling setZoom at each probe and leaving
 * the metrics at the returned value, and updateSize turns the metrics into the preferred size.
 * getTotalWidth is a vertical size: one block holding every sequence row and graph, repeated once
 * per wrapped line.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Point2D;

public class SequenceCanvasProperties {

    public SequenceCanvas canvas;
    public int residueFontSize = 16;
    public int headerFontSize = 8;
    public int leftMargin;
    public int rightMargin;
    public int rowHeight;
    public int extraIndent;
    public int labelPadding = 3;
    public int gapHeight = 10;
    public double minimumZoom;
    public double spaceWidth;
    public double characterWidth;
    public double averageCharacterWidth;
    public int charactersPerLine;
    private int labelFontSize = 10;
    private double characterSpacingFactor = 1.1f;
    private int minimumRowHeight = 10;
    public final Font canvasFont;
    public final Font residueFont;
    public final Font labelFont;
    public final Font defaultFont;
    public double baseCharacterWidth;
    public double labelCharacterWidth;
    private double baseRowHeight;

    public SequenceCanvasProperties(SequenceCanvas canvas) {
        this.canvas = canvas;
        canvasFont = canvas.getFont();
        defaultFont = canvas.getFont();
        residueFont = new Font("Monospaced", Font.PLAIN, residueFontSize);
        // Base metrics are measured once on the 16-point residue font; setZoom scales them
        // linearly.
        baseCharacterWidth = SequenceCanvasUtilities.getAverageCharWidth(residueFont);
        baseRowHeight = getFontHeight(residueFont);
        labelFont = new Font("Monospaced", Font.PLAIN, labelFontSize);
        labelCharacterWidth = SequenceCanvasUtilities.getAverageCharWidth(labelFont);
    }

    public final double getFontHeight(Font f) {
        FontMetrics fm = canvas.getFontMetrics(f);
        int res = fm.getDescent() + fm.getAscent();
        return res;
    }

    public final double getBaselineOffset(Font f) {
        FontMetrics fm = canvas.getFontMetrics(f);
        // Integer arithmetic: ascent 12 and descent 3 give 4, not 4.5.
        return (fm.getAscent()-fm.getDescent())/2;
    }

    public final void updateMinimumZoom() {
        long timestamp = System.currentTimeMillis();
        // Annotation layout is computed at zoom 1.0 before the search, since exceedsWidth reads
        // sequence heights that include annotation areas.
        canvas.annotations.calculateLayout(1.0);
        minimumZoom = findMinimumZoom(0, 1);
        long laptime = System.currentTimeMillis() - timestamp;
        if (laptime >= 20) {
            Logs.logInfo("took " + laptime + " to calculate minimum Zoom =" + minimumZoom + " Width =" + canvas.getViewportWidth() + " height= " + canvas.getViewportHeight());
        }
    }

    /**
     * Bisects [v1, v2] for the largest zoom at which exceedsWidth is false, stopping once the
     * interval is narrower than v1/100000. A probe that exceeds lowers the upper bound; otherwise
     * the lower bound rises. The final setZoom call leaves the metrics at the returned zoom.
     */
    public final double findMinimumZoom(double v1, double v2) {
        if (v1 > (v2 - v1) * 100000) {
            Logs.logFineSilently("minimum Zoom range " + v1 + " to " + v2);
            if (exceedsWidth(v2)) {
                setZoom(v1, false);
                return v1;
            } else {
                return v2;
            }
        }
        double m = v1 + (v2 - v1) / 2;
        if (exceedsWidth(m)) {
            return findMinimumZoom(v1, m);
        } else {
            return findMinimumZoom(m, v2);
        }

    }

    /**
     * True when the content does not fit at this zoom: with wrapping, when all line blocks
     * together are taller than the viewport; without wrapping, when the first residue fits but the
     * last plus the right margin passes the viewport width. A single wrapped line never exceeds.
     */
    private boolean exceedsWidth(double zoom) {
        setZoom(zoom, false);
        boolean toobig = false;
        if (canvas.preferences.wrapping) {
            int rows = getRowCount();
            if (rows == 1) {
                return false;
            }
            int totalWidth = getTotalWidth();
            toobig = (totalWidth * rows) <= canvas.getViewportHeight();
        } else {
            Point2D firstPosition = canvas.locations.getPosition(0, 0);
            if (firstPosition.getX() + rightMargin <= canvas.getViewportWidth()) {
                Point2D lastPosition = canvas.locations.getPosition(0, canvas.maximumSequenceLength - 1);
                toobig = (lastPosition.getX() + rightMargin <= canvas.getViewportWidth());
            } else {
                return false;
            }
        }
        return (!toobig);
    }

    public final void updateSize() {
        canvas.sequenceViewerPanel.updateLayout();
        int width;
        int height;
        // Wrapping keeps the viewport width and grows down one block per line; otherwise the
        // canvas is one block tall and as wide as the last residue's centre plus the right margin.
        if (canvas.preferences.wrapping) {
            height = getTotalWidth() * getRowCount();
            width = canvas.getViewportWidth();
        } else {
            height = getTotalWidth();
            Point2D p = canvas.locations.getPosition(0, canvas.maximumSequenceLength - 1);
            width = (int) (p.getX() + rightMargin);
        }
        Dimension size = new Dimension(width, height);
        canvas.setPreferredSize(size);
    }

    public final void setZoom(double zoom, boolean log) {
        // Characters sit 10% wider than the font's average width; a block space is one unscaled
        // character width.
        characterWidth = baseCharacterWidth * characterSpacingFactor * zoom;
        spaceWidth = baseCharacterWidth * zoom;
        averageCharacterWidth = characterWidth;

        // Spaces are drawn only when a character is at least getHalfCharacterWidth wide and the
        // preference is on.
        canvas.showSpacesAtThisZoomLevel = characterWidth >= getHalfCharacterWidth() && canvas.preferences.showSpaces;
        if (canvas.showSpacesAtThisZoomLevel) {
            // Spreads one space over each block: character width 11, space 10 and a space every 10
            // give (110 + 10) / 10 = 12.
            averageCharacterWidth = (characterWidth * canvas.preferences.showSpacesEvery + spaceWidth) / canvas.preferences.showSpacesEvery;
        }
        if (log) {
            Logs.logInfo("zoomed =" + zoom + " character width =" + characterWidth);
            Logs.logInfo("average =" + averageCharacterWidth);
            Logs.logInfo("space character =" + spaceWidth);
        }
        int cpl = canvas.getViewportWidth() - leftMargin - rightMargin;
        // Usable width below 10 px is treated as 10.
        if (cpl < 10) {
            cpl = 10;
        }

        // With 600 px usable and an average of 12 this gives 51, which wrapWithSpaces rounds down
        // to 50 so lines end on a block boundary; a result of 0 is raised to 1 below.
        charactersPerLine = 1 + (int) (cpl / averageCharacterWidth);
        if (canvas.preferences.wrapWithSpaces) {
            charactersPerLine -= (charactersPerLine % canvas.preferences.showSpacesEvery);
        }
        if (log) {
            Logs.logInfo(", charactersPerLine =" + charactersPerLine);
        }

        if (charactersPerLine < 1) {
            charactersPerLine = 1;
        
        }
        rowHeight = (int) (baseRowHeight * zoom);
        if (rowHeight < minimumRowHeight) {
            rowHeight = minimumRowHeight;
        }
        
        double rw = charactersPerLine * characterWidth;
        if (canvas.showSpacesAtThisZoomLevel) {
             // Spaces inside one line: 50 characters with a space every 10 give (50 + 8) / 10 = 5
             // when wrapping, and (50 - 1) / 10 = 4 otherwise.
             int rs = ((charactersPerLine + canvas.preferences.showSpacesEvery - 2) / canvas.preferences.showSpacesEvery);
            if(!canvas.preferences.wrapping) {
                rs = (charactersPerLine-1)/canvas.preferences.showSpacesEvery;
            }
            if (log) {
                Logs.logInfo("maximum space is =" + rs);
            }
            rw += rs * spaceWidth;
        }
        if (log) {
            Logs.logInfo("at all =" + rw + " view =" + (canvas.getViewportWidth()) + "," + leftMargin + "," + rightMargin);
        }
        // Half the leftover width centres the row: viewport 720, margins of 50 each and a row of
        // 50 × 11 + 5 × 10 = 600 give 10.
        extraIndent = (int) ((canvas.getViewportWidth() - leftMargin - rightMargin - rw) / 2);
        if (log) {
            Logs.logInfo("extra Indent =" + extraIndent);
        }
    }

    /**
     * Inverse of setZoom, giving the zoom at which this many characters fill the usable width.
     * With 600 px, 50 characters and a space every 10, each block gets 120 px; dividing by 10 ×
     * 1.1 + 1 = 12 gives 10, and the zoom is 10 over the base character width. It uses the
     * showSpaces preference, not whether spaces are shown at the resulting zoom.
     */
    public final double calculateZoom(int charactersPerLine) {
        double width = canvas.getViewportWidth() - leftMargin - rightMargin;
        width /= charactersPerLine;

        double spaceMultiplier;
        if (canvas.preferences.showSpaces) {
            // each block of showSpacesEvery characters is followed by one space
            width *= canvas.preferences.showSpacesEvery;
            spaceMultiplier = canvas.preferences.showSpacesEvery * characterSpacingFactor + 1.0;
        } else {
            spaceMultiplier = characterSpacingFactor;
        }

        width /= spaceMultiplier;
        Logs.logFineSilently("calculateZoom for(" + charactersPerLine + ") with =" + width);
        return width / baseCharacterWidth;
    }

    public final int getTotalWidth() {
        // Borders, label strip, each sequence's height and 15 px per graph.
        int totalWidth = getTopBorder() + getRightBorder()+getLabelHeight();
        for (int t = 0; t < canvas.sequences.length; t++) {
             totalWidth += getSequenceHeight(t);
        }
        int graphHeight = 15;
        totalWidth += graphHeight*canvas.graphs.graphList.size();
        return totalWidth;
    }

    public static int getTopBorder() {
        return 1;
    }

    private static int getRightBorder() {
        return 1;
    }


    private boolean labelHeightCached = false;
    private int cachedLabelHeight = 0;
    /**
     * Computed once from the label font's ascent plus padding, then cached; returns 0 while labels
     * are off, without filling the cache.
     */
    public final int getLabelHeight() {
        if(canvas.preferences.showResiduePositionLabels) {
        if(!labelHeightCached) {
            labelHeightCached = true;
            FontMetrics fm = canvas.getFontMetrics(labelFont);
            int ascent = fm.getAscent();
            cachedLabelHeight = labelPadding + 2 + ascent;
            cachedLabelHeight = cachedLabelHeight - 2;
        }
        return cachedLabelHeight;
        } else {
            return 0;
        }
    }

    /**
     * An index outside the sequence array, such as -1, gives the bare row height, which callers
     * use as the residue row height.
     */
    public final int getSequenceHeight(int sequence) {
        int sequenceHeight = rowHeight;
        if (sequence >= 0 && sequence < canvas.sequences.length) {
            if (canvas.preferences.showAnnotations && canvas.annotations.sequenceAnnotations[sequence].length > 0) {
                sequenceHeight += canvas.annotations.annotationAreaHeights[sequence];
            }
        }
        return sequenceHeight;
    }

    public final int getRowCount() {
         // Ceiling division: 125 residues at 50 per line need 3 lines.
         return (canvas.maximumSequenceLength + charactersPerLine - 1) / charactersPerLine;
    }

    public final int getVisibleRowCount(){
        // Counts whole blocks only; a partly visible block is left out.
        return (canvas.getViewportHeight())/getTotalWidth();
    }

    public final double getHalfCharacterWidth() {
        // With the default font sizes this is 8/16, half the base character width.
        return baseCharacterWidth*headerFontSize/residueFontSize;
    }
}
