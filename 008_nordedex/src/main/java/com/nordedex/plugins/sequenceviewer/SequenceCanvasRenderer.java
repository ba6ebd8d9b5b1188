/*
 * Paints a sequence canvas into a Graphics2D: alternating block backgrounds, row names,
 * per-sequence outline, selection and column boxes, annotations, residue characters, position
 * labels and graph rows. render works out which residues the clip area touches and loads that
 * range into one EmphasisedRangeParameters object. That object is then mutated and passed from
 * call to call, so every field a call reads must be set before the call. emphasiseRange splits a
 * range at block boundaries, and drawEmphasisedSpan turns each piece into a pixel box.
 * drawSpanBlock then draws the arrow outline, centre line and column bars, with drawScoredColumns
 * grouping residues that share a pixel into blocks for drawColumnBlock.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.ColorGenerator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Iterator;

public class SequenceCanvasRenderer {
    /**
     * Fill used for the selected residue range of every selected sequence; its outline is drawn in
     * white.
     */
    private static Color selectionColor = Color.BLUE;

    /**
     * Draws the annotations of one sequence, and is called once per sequence from render when
     * annotations are shown.
     */
    private SequenceCanvasAnnotations annotations;
    /**
     * Maps residues to pixel positions and back, and is used for every coordinate this class draws
     * at.
     */
    private SequenceCanvasLocations locations;
    private SequenceCanvas canvas;

    /**
     * Pixels kept clear on each side of an annotation label inside its box.
     */
    private static int labelPadding = 3;
    private SequenceCanvasProperties properties;

    /**
     * Keeps the collaborators only; useResidueGrid is not set until render runs.
     */
    public SequenceCanvasRenderer(SequenceCanvas canvas, SequenceCanvasAnnotations annotations, SequenceCanvasLocations locations, SequenceCanvasProperties properties) {
        this.canvas = canvas;
        this.annotations = annotations;
        this.locations = locations;
        this.properties = properties;
    }

    // true when residues are laid out in wrapped blocks
    private boolean useResidueGrid;

    /**
     * Draws residues fromResidue to toResidue, or the residues under the clip area when
     * fromResidue is negative. useResidueGrid must be set first, because drawBlockBackgrounds and
     * drawSequenceName read it. The range is clamped to 0 and maximumSequenceLength - 1.
     */
    public final void render(Graphics2D graphics, int fromResidue, int toResidue) {
        useResidueGrid = canvas.preferences.wrapInBlocks;

        EmphasisedRangeParameters parameters = new EmphasisedRangeParameters();
        SequenceCanvasSelection selection = canvas.selection;

        Rectangle visibleRect = canvas.getVisibleRect();
        Rectangle graphicsRect = graphics.getClipBounds();
        Logs.debug("graphics clip rectangle =" + graphicsRect);
        Logs.debug("visible clip rectangle =" + visibleRect);

        Rectangle clipRect;
        if (graphicsRect != null) {
            // The clip bounds are copied before the visible rectangle is added, so the
            // Graphics2D's own clip is not changed.
            clipRect = new Rectangle(graphicsRect);
            clipRect.add(visibleRect);
        } else {
            // With no clip, a very large rectangle makes every residue count as visible.
            clipRect = new Rectangle(0, 0, 2147478647, 2147478647);
        }

        Logs.debug("clip rectangle =" + clipRect);

        Point topLeft = clipRect.getLocation();
        int[] topLeftResidueCodes = locations.findResidue(topLeft, false, true);
        // Index 1 of the lookup result is the residue. Stepping one residue back here and one
        // forward below keeps residues that the edges cut through.
        int topLeftResidue = topLeftResidueCodes[1] - 1;

        Point bottomRight = new Point((int)clipRect.getMaxX(), (int)clipRect.getMaxY());
        int[] bottomRightResidueCodes = locations.findResidue(bottomRight, false, true);
        int bottomRightResidue = bottomRightResidueCodes[1] + 1;

        int firstResidue, lastResidue;
        // An explicit range from the caller takes priority over the clip area. In that case
        // position labels outside it are also hidden.
        if (fromResidue >= 0) {
            firstResidue = fromResidue;
            lastResidue = toResidue;
        } else {
            firstResidue = topLeftResidue;
            lastResidue = bottomRightResidue;
        }

        if (firstResidue < 0) {
            firstResidue = 0;
        }
        if (lastResidue >= canvas.maximumSequenceLength) {
            lastResidue = canvas.maximumSequenceLength - 1;
        }
        Logs.debug("visible residues =" + firstResidue + " to " + lastResidue);
        
        parameters.lastResidue = lastResidue;
        parameters.firstResidue = firstResidue;

        parameters.graphics = graphics;

        drawBlockBackgrounds(firstResidue, lastResidue, graphics);

        double characterHeight = properties.fontCharacterWidth;
        double characterWidth = properties.getCharacterWidth();
        // highContrast is true when a full character fits in one residue column. drawResidues is
        // true when a residue is at least one pixel wide; when it is narrower, sequences are drawn
        // as column bars instead.
        boolean highContrast = characterWidth <= properties.residueWidth;
        boolean drawResidues = 1.0 <= properties.residueWidth;
        parameters.drawCentreLine = !highContrast;
        parameters.drawColumns = !drawResidues;

        Logs.debug("draw names now");

        graphics.setColor(Color.BLACK);
        if (canvas.preferences.showNames && canvas.sequenceNameWidth > 0) {
            // Name rows cover the sequences followed by one row per graph scorer, so indices past
            // the last sequence are graph rows.
            int sequenceAxisIndex = canvas.sequences.length + canvas.graphs.scorers.size();
            for (int i = 0; i < sequenceAxisIndex; i++) {
                drawSequenceName(i, firstResidue, lastResidue, graphics);
            }
        }

        Logs.debug("draw sequences and annotations");

        // Each sequence draws three stacked passes with the shared parameters: a black outline
        // with an optional centre line, then the blue selection box, then the column bars when
        // residues are too narrow to draw. Every pass reads the fields set just before it, so the
        // order of these assignments matters.
        for (int s = 0; s < canvas.sequences.length; s++) {
            parameters.sequenceIndex = s;
            parameters.annotationIndex = -1;
            parameters.direction = 0;
            parameters.thickness = properties.residueHeight;
            parameters.label = "";
            parameters.selectionStart = -1;
            // -1 means no selection, and it is left that way for sequences outside the selected
            // rows. drawColumnBlock reads these values to pick white or black bars.
            parameters.selectionEnd = -1;

            parameters.drawCentreLine = !highContrast;
            parameters.drawColumns = false;
            emphasiseRange(canvas, parameters, 0, canvas.sequenceLengths[s] - 1, null, Color.black);

            // The selection spans rows getMinSequence to getMaxSequence, both inclusive.
            if (s <= selection.getMaxSequence() && s >= selection.getMinSequence()) {
                parameters.selectionStart = selection.getMinResidue();
                parameters.selectionEnd = selection.getMaxResidue();
                emphasiseRange(canvas, parameters, selection.getMinResidue(), selection.getMaxResidue(), selectionColor, Color.white);
            }
            parameters.drawColumns = !drawResidues;
            parameters.drawCentreLine = false;
            emphasiseRange(canvas, parameters, 0, canvas.sequenceLengths[s] - 1, null, Color.black);

            parameters.drawColumns = false;
            if (canvas.preferences.showAnnotations) {
                // Annotations are drawn with columns switched off, so their boxes show no bars.
                annotations.drawAnnotations(s, firstResidue, lastResidue, parameters, highContrast);
            }
            parameters.drawColumns = !highContrast;

            parameters.annotationIndex = -1;

            Logs.debug("minSelectedResidue=" + selection.getMinResidue() + " maxSelectedResidue=" + selection.getMaxResidue());

            parameters.direction = 0;

        }

        Font mainFont = properties.residueFont;
        // Scales the font so one character matches the residue width. For example, fontSize 12,
        // residueWidth 4 and characterHeight 8 give a font size of 6.
        double newFontSize = properties.fontSize * properties.residueWidth / characterHeight;
        Font condensedFont = properties.residueFont.deriveFont(((float)newFontSize));
        Font baseFont = condensedFont.deriveFont(Font.PLAIN);

        long drawCharactersStart, drawCharactersFinish, annotationsStart, annotationsFinish, scoresStart, scoresFinish;
        drawCharactersStart = System.currentTimeMillis();

        Logs.debug("time draw characters");

        if (drawResidues) {
            boolean largeFont = characterWidth <= properties.residueWidth;
            // The main font is used when a character fits at full size; otherwise the condensed
            // plain font is used.
            Font font = characterHeight <= properties.residueWidth ? mainFont : baseFont;
            graphics.setFont(font);
            double baseLine = properties.getBaseline(font);
            double fontWidth = SequenceCanvasUtilities.getCharacterWidth(font);
            int fontSize = (int)fontWidth;
            int residueHeight = properties.residueHeight;
            // The clip is widened by one character on the left and right and one residue height on
            // the top and bottom, so characters cut by the clip edge are still painted.
            Rectangle bounds = new Rectangle(
                    (int)clipRect.getMinX() - fontSize,
                    (int)clipRect.getMinY() - residueHeight,
                    (int)clipRect.getWidth() + 2 * fontSize,
                    (int)clipRect.getHeight() + 2 * residueHeight);

            int totalResidues = 0;
            int totalResiduesDrawn = 0;
            for (int s = 0; s < canvas.sequences.length; s++) {
                int startingResidue = firstResidue;
                int endingResidue = lastResidue;
                // Shorter sequences stop at their own last residue instead of the canvas maximum.
                endingResidue = Math.min(endingResidue, canvas.sequenceLengths[s] - 1);

                Logs.debug("drawing from residues " + startingResidue + "to " + endingResidue);
                for (int n = startingResidue; n <= endingResidue; n++) {
                    Point2D location = locations.getResidueLocation(s, n);
                    totalResidues++;
                    if (bounds.contains(location)) {
                        totalResiduesDrawn++;
                        char character = canvas.sequenceCharacters[s][n];
                        double x = location.getX();
                        double y = location.getY();
                        boolean isSelected = false;
                        // A residue is selected only if both its sequence and its position fall
                        // inside the inclusive selection bounds.
                        if (s <= selection.getMaxSequence() && s >= selection.getMinSequence() &&
                                n <= selection.getMaxResidue() && n >= selection.getMinResidue()) {
                            isSelected = true;
                        }

                        Color foreground = canvas.colors.getForeground(character, isSelected);
                        Color background = canvas.colors.getBackground(character, isSelected);
                        if (background != null && isSelected) {
                            background = background.darker();
                        }
                        // With residue colouring off, characters are black on no background. Small
                        // fonts then fall back to the solid boxes below.
                        if (!canvas.preferences.colorResidues) {
                            foreground = Color.BLACK;
                            background = null;
                        }
                        boolean dash = false;
                        if (background == null && !largeFont) {
                            // characters are too small to read, so residues are shown as solid boxes
                            if (character != '-'){
                                background = Color.BLACK;
                                if (isSelected){
                                    background = Color.WHITE;
                                }
                            } else { // a gap: two boxes with an unpainted row between them
                                background = Color.WHITE;
                                if (isSelected){
                                    background = Color.BLUE;
                                }
                                dash = true;
                            }
                        }
                        if (background != null) {
                            if (isSelected) {
                                foreground = Color.WHITE;
                            }
                            // The box is centred on y. For residueHeight 20, delta is 7 and the
                            // box runs from y-7 to y+7, 15 pixels in all.
                            int delta = properties.residueHeight / 2 - 3;
                            graphics.setColor(background);
                            int charWidth = (int)fontWidth + 1;
                            if (dash == true) {
                                // For a gap, the top piece covers y-7 to y-1 and the bottom piece
                                // y+1 to y+8, leaving row y blank so the gap reads as a dash.
                                graphics.fillRect((int)(x - fontWidth / 2), (int)y - delta, charWidth, delta);
                                graphics.fillRect((int)(x - fontWidth / 2), (int)y + 1, charWidth, delta+1);
                            } else {
                                graphics.fillRect((int)(x - fontWidth / 2), (int)y - delta, charWidth, 2 * delta + 1);
                            }
                        } else if (isSelected) {
                            foreground = Color.WHITE;
                        }
                        if (foreground == null) {
                            foreground = Color.BLACK;
                        }
                        graphics.setColor(foreground);
                        // Below this size only the coloured boxes are painted, with no letters.
                        if (largeFont) { // characters are only drawn when they are legible
                            graphics.drawString(String.valueOf(character), (float)(x - fontWidth / 2), (float)(y + baseLine));
                        }
                    }
                }
            }
            Logs.debug("drew " + totalResiduesDrawn + " out of " + totalResidues);
        }
        drawCharactersFinish = System.currentTimeMillis();

        annotationsStart = 0;
        annotationsFinish = 0;
        annotationsStart = System.currentTimeMillis();
        // Arguments are passed end first, matching the parameter order of drawPositionLabels and
        // drawGraphs.
        drawPositionLabels(lastResidue, firstResidue, graphics, fromResidue >= 0);
        annotationsFinish = System.currentTimeMillis();

        scoresStart = System.currentTimeMillis();
        drawGraphs(lastResidue, firstResidue, parameters);
        scoresFinish = System.currentTimeMillis();
    }

    /**
     * Draws one row per graph scorer across the visible range. graphScorer and graphIndex are set
     * for each call and reset afterwards, so later uses of the shared parameters do not draw
     * graphs.
     */
    private void drawGraphs(int endingResidue, int startingResidue, EmphasisedRangeParameters parameters) {
        int rowIndex = 0;
        for (Iterator iterator = canvas.graphs.scorers.iterator(); iterator.hasNext(); rowIndex++) {
            parameters.graphScorer = (GraphScorer)iterator.next();
            parameters.annotationIndex = -1;
            parameters.graphIndex = rowIndex;
            parameters.label = "";
            // No fill colour is passed, so only the scored bars from drawSpanBlock appear on graph
            // rows.
            emphasiseRange(canvas, parameters, startingResidue, endingResidue, null, null);
            parameters.graphScorer = null;
            parameters.graphIndex = -1;
        }
    }

    /**
     * Draws the name of a sequence or graph row at the start of each visible block,
     * or once at the start of the row when residues are not wrapped in blocks.
     */
    private void drawSequenceName(int s, int first, int last, Graphics2D graphics) {
        // The name font's baseline is used as an offset below each row's location, so the name
        // sits on that row.
        Font font = properties.nameFont;
        int residueHeight = (int)properties.getBaseline(font);
        graphics.setFont(font);
        // An index past the truncated name array throws, with the counts in the message.
        if (s >= canvas.truncatedSequenceNames.length) {
            throw new RuntimeException("index =" + s + " of " + canvas.truncatedSequenceNames.length + " sequences =" + canvas.sequences.length);
        }
        int stride = properties.blockSize;
        // Starts at the block that holds the first visible residue and steps one block at a time.
        // For example, blockSize 60 and first 130 give names at residues 120, 180 and so on up to
        // last.
        for (int n = first - first % stride; n <= last; n += stride) {
            n -= n % stride;
            if (!useResidueGrid) {
                // Without wrapping there is one long row, so the name is drawn once at residue 0
                // and the loop stops after it.
                n = 0;
            }
            Point2D location;
            if (s < canvas.sequences.length) {
                location = locations.getResidueLocation(s, n);
            } else {
                // For a graph row, its position is looked up through the last sequence with no
                // annotation and graph index g.
                int g = s - canvas.sequences.length;
                location = locations.getResidueLocation(canvas.sequences.length - 1, n, -1, g);
            }
            int y = (int)location.getY() + residueHeight;
            int x = properties.nameX;
            graphics.drawString(canvas.truncatedSequenceNames[s], x, y);
            if (!useResidueGrid) {
                break;
            }
        }
    }

    /**
     * Does nothing unless residues are wrapped in blocks. Each block's band starts above sequence
     * 0's row by half a row, the top margin and the block spacing, and is getBlockHeight tall
     * across the full canvas width.
     */
    private void drawBlockBackgrounds(int startingResidue, int endingResidue, Graphics2D graphics) {
        if (!useResidueGrid) {
            return;
        }
        for (int n = startingResidue - startingResidue % properties.blockSize; n <= endingResidue; n += properties.blockSize) {
            // Block numbers count from 0, so with blockSize 60 residues 60 to 119 form block 1,
            // which is shaded.
            int block = n / properties.blockSize;
            Point2D location = locations.getResidueLocation(0, n);
            int y1 = (int)((double)location.getY() - properties.getRowHeight(-1) / 2 - properties.getTopMargin() - SequenceCanvasProperties.getBlockSpacing());
            int y2 = y1 + properties.getBlockHeight();
            int width = canvas.getWidth() - 0;
            int height = y2 - y1;

            Rectangle rectangle = new Rectangle(0, y1, width, height);
            // every second block gets a pale background
            if (block % 2 == 1) {
                graphics.setColor(paleBlueColor);
                if (fillPolygons) {
                    graphics.fill(rectangle);
                }
            }
        }
    }

    /**
     * Draws grey residue numbers with tick marks above sequence 0, spaced so labels of the widest
     * number do not overlap.
     */
    private void drawPositionLabels(int endingResidue, int startingResidue, Graphics2D graphics, boolean hideHidden) {
        if (!canvas.preferences.showPositionLabels) {
            return;
        }

        double characterWidth = properties.labelCharacterWidth;
        int canvasWidth = canvas.getWidth();
        // Sizes the spacing from the widest label, including grouping separators. ems is 1.5
        // characters per digit, and at least 10.
        String residueNumberLabel = String.format("%,d", canvas.maximumSequenceLength + 1);
        int ems = 3 * residueNumberLabel.length() / 2;
        if (ems < 10) {
            ems = 10;
        }
        // Converts the label width into residues, at least 10. For example, maximumSequenceLength
        // 12000 gives "12,001", 6 characters, so ems is 9 and is raised to 10. With
        // labelCharacterWidth 7 and residueSpacing 2, period is 35.
        int period = (int)(characterWidth * ems / properties.residueSpacing);
        if (period < 10) {
            period = 10;
        }

        int maxResidue = Math.min(endingResidue + period, canvas.maximumSequenceLength);
        // Starts one below a multiple of period, so the 1-based labels read as multiples of
        // period. For example, startingResidue 100 and period 35 give n = 69, shown as "70".
        // Running to endingResidue + period lets a label just past the range still appear.
        int n = startingResidue - startingResidue % period - 1;

        Logs.debug("drawing position labels from residues " + n + "to " + maxResidue);
        for (; n < maxResidue; n += period) {
            // When the next label would pass the end, this one moves to the last residue. Adding
            // period then ends the loop, so the final label is always the sequence length.
            if (n + period >= canvas.maximumSequenceLength) {
                n = canvas.maximumSequenceLength - 1;
            }
            if (hideHidden) {
                if (n < startingResidue || n > endingResidue) {
                    // In explicit-range mode, labels outside the range are skipped, but n still
                    // steps on.
                    continue;
                }
            }
            int labelResidue = n;
            // The first step can be -1, which is drawn at residue 0 and shown as "1".
            if (n == -1) {
                labelResidue = 0;
            }
            Point2D location = locations.getResidueLocation(0, labelResidue);
            double x = location.getX();
            double y = location.getY();

            residueNumberLabel = String.format("%,d", labelResidue + 1); // insert separators to make it more readable
            int labelWidth = residueNumberLabel.length();
            // The width is estimated from the character count at the label font's character width,
            // not measured.
            double width = labelWidth * characterWidth;
            Font font = properties.labelFont;
            graphics.setFont(font);
            // The tick runs from tickLength above the top of row 0 down to that top edge. The
            // number sits 2 pixels above the tick.
            double baseline2 = y - properties.getRowHeight(-1) / 2;
            double baseline1 = baseline2 - properties.tickLength;
            double baseline = baseline1 - 2;
            graphics.setColor(Color.GRAY);
            // The label is centred on the tick, then shifted back inside the canvas at either
            // edge.
            x -= width / 2;
            if (x + width > canvasWidth) {
                x = canvasWidth - width;
            }
            if (x < 0) {
                x = 0;
            }
            graphics.drawString(residueNumberLabel, (float)x, (float)baseline);

            Line2D.Double line = new Line2D.Double(location.getX(), baseline1, location.getX(), baseline2);
            graphics.draw(line);
            graphics.setColor(Color.BLACK);
        }
    }

    /**
     * Draws an emphasised range of residues, with an arrow head at the end given by the direction.
     * When residues are wrapped in blocks, the range is split at the block boundaries.
     * Half of the thickness parameter is used as the vertical margin around the residues.
     */
    public static void emphasiseRange(
            SequenceCanvas canvas,
            EmphasisedRangeParameters parameters,
            int rangeStartResidue,
            int rangeEndResidue,
            Color fillColor,
            Color edgeColor) {

        Logs.debug("emphasise range " + rangeStartResidue + " to " + rangeEndResidue);
        parameters.canvas = canvas;
        int arrowResidue;
        // A positive direction puts the arrow on the last residue, a negative one on the first,
        // and 0 means no arrow. The arrow residue is taken before clipping, so an arrow end
        // outside the visible range draws no head.
        if (parameters.direction > 0) {
            arrowResidue = rangeEndResidue;
        } else if (parameters.direction < 0) {
            arrowResidue = rangeStartResidue;
        } else {
            arrowResidue = -1;
        }
        parameters.arrowResidue = arrowResidue;

        int startResidue, endResidue;
        // The range is clipped to the visible residues held in parameters.
        startResidue = Math.max(parameters.firstResidue, rangeStartResidue);
        endResidue = Math.min(parameters.lastResidue, rangeEndResidue);

        if (canvas.preferences.wrapInBlocks) {
            for (int start = startResidue; start <= endResidue; ) {
                // end is the last residue of the block holding start. For example, blockSize 10
                // and range 5 to 27 draw 5 to 9 and 10 to 19 here, and 20 to 27 after the loop.
                int end = start - start % canvas.properties.blockSize + canvas.properties.blockSize - 1;
                if (end < endResidue) {
                    drawEmphasisedSpan(canvas, parameters, startResidue, end, fillColor, edgeColor);
                    startResidue = end + 1;
                    start = end + 1;
                } else {
                    break;
                }
            }
        }
        // Draws the last or only piece. When start is past end after clipping, drawEmphasisedSpan
        // is still called with the reversed range.
        drawEmphasisedSpan(canvas, parameters, startResidue, endResidue, fillColor, edgeColor);
    }

    /**
     * Shared drawing switches and colours. fillPolygons gates every fill of boxes and block
     * backgrounds.
     */
    private static boolean fillPolygons = true;
    private static Color whiteColor = Color.WHITE;
    private static Color blackColor = Color.BLACK;
    private static Color orangeColor = Color.ORANGE;
    private static Color darkOrangeColor = Color.ORANGE.darker();
    private static Color blueColor = Color.BLUE;
    private static Color lightBlueColor = new Color(100, 100, 255);
    private static Color paleBlueColor = new Color(240, 240, 255);

    /**
     * Turns a residue span into a pixel box reaching half a residue past each end centre and half
     * of thickness above and below. For example, thickness 16 gives a box from 8 pixels above the
     * start row to 8 below the end row.
     */
    private static void drawEmphasisedSpan(SequenceCanvas canvas, EmphasisedRangeParameters parameters, int startResidue, int endResidue, Color fillColor, Color edgeColor) {
        Point2D startPoint = canvas.locations.getResidueLocation(parameters.sequenceIndex, startResidue, parameters.annotationIndex, parameters.graphIndex);
        Point2D endPoint = canvas.locations.getResidueLocation(parameters.sequenceIndex, endResidue, parameters.annotationIndex, parameters.graphIndex);

        int direction = parameters.direction;
        // The arrow is kept only on the piece whose end is the arrow residue. Other pieces of a
        // block-split range stay square.
        if (direction > 0) {
            if (endResidue != parameters.arrowResidue) {
                direction = 0;
            }
        }
        if (direction < 0) {
            if (startResidue != parameters.arrowResidue) {
                direction = 0;
            }
        }

        int margin = parameters.thickness / 2;
        int lineStart = (int)(startPoint.getX() - canvas.properties.residueWidth / 2);
        int lineEnd = (int)(endPoint.getX() + canvas.properties.residueWidth / 2);
        int lineTop = (int)startPoint.getY() - margin;
        int lineBottom = (int)endPoint.getY() + margin;
        // If the end residue lies above the start, the box cannot be one rectangle. A piece ending
        // at the end point's row is drawn first, then the start row's box is redrawn from
        // lineStart with a height of two margins.
        if (lineBottom < lineTop) {
            int spanTop = lineBottom - margin * 2;
            int spanBottom = lineBottom;
            drawSpanBlock(canvas, parameters, lineEnd, lineEnd, spanTop, spanBottom, direction, fillColor, edgeColor, startResidue, endResidue);
            lineBottom = lineTop + margin * 2;
            lineEnd = lineStart;
        }
        drawSpanBlock(canvas, parameters, lineStart, lineEnd, lineTop, lineBottom, direction, fillColor, edgeColor, startResidue, endResidue);


        if (parameters.label.length() > 0) {
            int labelStart = lineStart;
            // The label starts at the left edge of the visible area when the box begins off
            // screen, so it stays readable while scrolling.
            if (labelStart < canvas.getVisibleRect().getMinX()) {
                labelStart = (int)canvas.getVisibleRect().getMinX();
            }
            int maximumLabelWidth = lineEnd - labelStart;
            maximumLabelWidth -= labelPadding * 2;
            // Labels are drawn only when more than 10 pixels remain after padding. They are cut
            // down to fit, then centred vertically and coloured to contrast with the fill.
            if (maximumLabelWidth > 10) {
                String label = parameters.label;
                label = SequenceCanvasUtilities.truncate(label, canvas.properties.annotationFont, maximumLabelWidth, 1);
                int labelY = (int)((lineTop + lineBottom) / 2 + canvas.properties.getBaseline(canvas.properties.annotationFont));
                Color contrastColor = ColorGenerator.getContrastingColor(fillColor);
                parameters.graphics.setColor(contrastColor);
                parameters.graphics.drawString(label, labelStart + labelPadding, labelY);
            }
        }
    }

    /**
     * Draws one box: scored bars for graph rows, the filled arrow outline, an inner outline for
     * annotations, then the centre line and column bars when nothing overlaps.
     */
    private static void drawSpanBlock(SequenceCanvas canvas, EmphasisedRangeParameters parameters, int lineStart, int lineEnd, int lineTop, int lineBottom, int direction, Color fillColor, Color edgeColor, int startResidue, int endResidue) {
        Graphics2D graphics = parameters.graphics;
        int lineMiddle = (lineTop + lineBottom) / 2;

        if (parameters.graphScorer != null) {
            // Graph bars fill a 12-pixel band centred on the row.
            drawScoredColumns(parameters, lineStart, lineEnd, startResidue, endResidue, lineMiddle - 6, lineMiddle + 6, parameters.graphScorer);
        }

        // The outer outline sits 2 pixels left and 1 right of the span, with a 12-pixel arrow
        // head.
        Polygon polygon = createArrowShape(lineStart - 2, lineEnd + 1, lineTop, lineBottom, 12, direction);
        boolean matched = false;
        Color matchEdgeColor = whiteColor;
        Color selectionEdgeColor = blackColor;
        // A matched annotation gets orange edges. A selected one gets a blue outer edge, and a
        // light blue inner edge unless it is also matched, in which case the inner edge stays dark
        // orange.
        if (parameters.annotationIndex >= 0) {
            if (canvas.selection.getMatchedAnnotation(parameters.sequenceIndex) == parameters.annotationIndex) {
                matched = true;
                matchEdgeColor = orangeColor;
                selectionEdgeColor = darkOrangeColor;
            }
            if (canvas.selection.getSelectedAnnotation(parameters.sequenceIndex) == parameters.annotationIndex) {
                matchEdgeColor = blueColor;
                if (!matched) {
                    selectionEdgeColor = lightBlueColor;
                }
            }
        }

        // With no fill colour, neither the fill nor the outer outline is drawn.
        if (fillColor != null) {
            graphics.setColor(fillColor);
            if (fillPolygons) {
                graphics.fill(polygon);
            }
            graphics.setColor(matchEdgeColor);
            graphics.draw(polygon);
        }

        if (parameters.annotationIndex >= 0) {
            graphics.setColor(selectionEdgeColor);
            // Inner outline, 1 pixel inside the outer one, with a 10-pixel arrow head.
            graphics.draw(createArrowShape(lineStart - 1, lineEnd, lineTop + 1, lineBottom - 1, 10, direction));
        }

        graphics.setColor(edgeColor);

        // The centre line and bars are only drawn for plain sequence rows, or for an annotation
        // when no annotations are expanded and this one overlaps nothing. Graph rows never get
        // them.
        boolean noAnnotationsNearBy = parameters.annotationIndex == -1 || (canvas.annotations.expandedCount == 0 && canvas.annotations.overlapCounts[parameters.sequenceIndex][parameters.annotationIndex] == 0);
        if (parameters.graphScorer != null) {
            noAnnotationsNearBy = false;
        }
        if (parameters.drawCentreLine && noAnnotationsNearBy) {
            graphics.drawLine(lineStart, lineMiddle, lineEnd, lineMiddle);
        }
        if (parameters.drawColumns && noAnnotationsNearBy) {
            drawScoredColumns(parameters, lineStart, lineEnd, startResidue, endResidue, lineTop + 3, lineBottom-3, null);
        }
    }

    /**
     * Packs residues into pixel columns. Consecutive residues whose running pixel position
     * truncates to the same pixel form one block. For example, 10 pixels for residues 0 to 19
     * gives 0.5 pixels per residue. Residue 2 reaches pixel 101, which flushes residues 0 and 1
     * into pixel 100.
     */
    private static void drawScoredColumns(EmphasisedRangeParameters parameters, int lineStart, int lineEnd, int startResidue, int endResidue, int barTop, int barBottom, GraphScorer graphScorer) {
        double pixelsPerResidue;
        // Both counts are inclusive. With more pixels than residues, for example 3 per residue,
        // every residue flushes its own 3-pixel block.
        pixelsPerResidue = (double)(lineEnd - lineStart + 1) / (endResidue - startResidue + 1);
        int barStart = lineStart;
        int spanStart = startResidue;
        double pixelLimit = lineStart;
        Point lastPoint = null;
        int pixelStart;

        for (int residue = startResidue; residue <= endResidue; residue++) {
            pixelStart = (int)pixelLimit;
            if (pixelStart > lineEnd) {
                pixelStart = lineEnd;
            }
            if (pixelStart > barStart) {
                // draw the color block
                int blockEnd = residue - 1;
                // The returned graph peak is carried forward, so consecutive graph blocks are
                // joined by a line.
                lastPoint = drawColumnBlock(parameters, barStart, pixelStart - 1, spanStart, blockEnd, barTop, barBottom, graphScorer, lastPoint);
                spanStart = residue;
                barStart = pixelStart;
            }
            pixelLimit += pixelsPerResidue;
        }
        // The last block runs to lineEnd and takes whatever residues remain.
        drawColumnBlock(parameters, barStart, lineEnd, spanStart, endResidue, barTop, barBottom, graphScorer, lastPoint);
    }

    /**
     * Draws one block and returns the graph peak point used to join the next block, or null when
     * there is no graph point to join from.
     */
    private static Point drawColumnBlock(
            EmphasisedRangeParameters parameters,
            int imageStart,
            int imageEnd,
            int sequenceStart,
            int sequenceEnd,
            int barTop,
            int barBottom,
            GraphScorer graphScorer,
            Point lastPoint) {
        int total = sequenceEnd - sequenceStart + 1;
        // when spaces are shown, the block covers the column of its first residue
        if (parameters.canvas.showSpacesAtThisZoomLevel) {
            // The block's pixels are replaced by one residue width centred on the first residue.
            // The graph line breaks at every multiple of graphSegmentLength, because lastPoint is
            // cleared there.
            Point2D start = parameters.canvas.locations.getResidueLocation(0, sequenceStart, -3);
            int charStart = (int)start.getX();
            int charMiddle = charStart;
            int charWidth = (int)parameters.canvas.properties.residueWidth;
            imageStart = charMiddle - charWidth / 2;
            imageEnd = charMiddle + charWidth / 2;
            if (sequenceStart % parameters.canvas.preferences.graphSegmentLength == 0) {
                lastPoint = null;
            }
        }
        
        if (graphScorer != null) {
            double score = 0;
            int sampleCount = 0;
            // average the scores over a window centred on the block
            int pad = parameters.canvas.preferences.graphWindowSize;
            // Pads the block to graphWindowSize residues, with the odd residue added at the end.
            // For example, window 7 and block 10 to 11 give padTotal 5 and average residues 8 to
            // 14. A block longer than the window gets negative padding and is averaged over a
            // shorter inner stretch.
            int padTotal = pad - (sequenceEnd - sequenceStart + 1);
            int padStart = padTotal / 2;
            int padEnd = padTotal / 2 + padTotal % 2;
            for (int residue = sequenceStart-padStart; residue <= sequenceEnd+padEnd; residue++) {
                // Positions outside the canvas and residues with no score are skipped, so the
                // average uses only real samples.
                if (residue < 0 || residue >= parameters.canvas.maximumSequenceLength) {
                    continue;
                }
                Double value = graphScorer.getScore(residue);
                if (value != null) {
                    score += value;
                    sampleCount++;
                }
            }
            if (sampleCount == 0) {
                // A null return also breaks the line to the next block.
                return null;
            }
            score /= sampleCount;
            Color scoreColor = graphScorer.getColor(score);

            // A score of 0 puts the peak at barBottom and 1 at barTop. For example, barTop 94,
            // barBottom 106 and score 0.5 give 100.
            int scorePeak = (int)(barBottom - (barBottom - barTop) * score);
            // When the previous block ended two pixels to the left, this block grows one pixel
            // left to close the one-pixel hole left by rounding.
            if (lastPoint != null && (int)lastPoint.getX() == imageStart - 2) {
                // compensate for poor resolution
                imageStart -= 1;
            }
            // Wider blocks get a filled bar topped by a black line. A single pixel column is drawn
            // line by line.
            if (imageStart < imageEnd) {
                parameters.graphics.setColor(scoreColor);
                parameters.graphics.fillRect(imageStart, scorePeak, (imageEnd - imageStart + 1), (barBottom - scorePeak + 1));
                parameters.graphics.setColor(Color.BLACK);
                parameters.graphics.drawLine(imageStart, scorePeak, imageEnd, scorePeak);
            } else {
                for (int x = imageStart; x <= imageEnd; x++) {
                    parameters.graphics.setColor(scoreColor);
                    parameters.graphics.drawLine(x, scorePeak, x, barBottom);
                    parameters.graphics.setColor(Color.BLACK);
                    parameters.graphics.drawLine(x, scorePeak, x, scorePeak);
                }
            }
            if ( lastPoint != null ) {
                parameters.graphics.drawLine(
                    (int)lastPoint.getX(), (int)lastPoint.getY(),
                    imageStart, scorePeak
                );
            }
            // The block's right edge and peak are where the next block's join line starts.
            return new Point(imageEnd, scorePeak);
        }

        // Counts gap characters. A block of only gaps draws nothing, blocks without gaps are
        // solid, and mixed blocks are light grey with a break.
        int count = 0;
        for (int residue = sequenceStart; residue <= sequenceEnd; residue++) {
            char character;
            character = parameters.canvas.sequenceCharacters[parameters.sequenceIndex][residue];
            if (character == '-') {
                count++;
            }
        }
        // Selected needs the block to start at or after selectionStart and end before
        // selectionEnd. When both are -1, no block qualifies.
        boolean selected = sequenceStart >= parameters.selectionStart && sequenceEnd < parameters.selectionEnd;
        
        Color columnColor = null;
        if (count == total) {
            return columnColor;
        } else {
            columnColor = selected ? (count == 0 ? Color.WHITE : Color.LIGHT_GRAY) :
                (count == 0 ? Color.BLACK : Color.LIGHT_GRAY);
        }
        parameters.graphics.setColor(columnColor);
        int barMiddle = (barTop + barBottom) / 2;
        int delta = 1;
        for (int x = imageStart; x <= imageEnd; x++) {
            // Blocks with gaps leave the middle pixel row unpainted, so they read as broken bars.
            if (count > 0) {
                parameters.graphics.drawLine(x, barTop, x, barMiddle - delta);
                parameters.graphics.drawLine(x, barMiddle + delta, x, barBottom);
            } else {
                parameters.graphics.drawLine(x, barTop, x, barBottom);
            }
        }
        return null;
    }

    /**
     * Builds a box polygon clockwise from the top left. A nonzero direction turns the left or
     * right end into an arrow head whose tip stays on the original edge. The head's length is
     * clamped to span - 1; for example, left 0, right 8 and arrowSize 12 give 7. Its half-height
     * stays at the requested arrowSize, so the barbs can reach past top and bottom.
     */
    private static Polygon createArrowShape(int left, int right, int top, int bottom, int arrowSize, int direction) {
        Polygon polygon = new Polygon();
        int originalArrowSize = arrowSize;
        int span = right - left;
        if (arrowSize > span - 1) {
            arrowSize = span - 1;
        }
        if (direction < 0) {
            left += arrowSize;
        }
        if (direction > 0) {
            right -= arrowSize;
        }
        int middle = (top + bottom) / 2;

        polygon.addPoint(left, top);
        polygon.addPoint(right, top);
        if (direction > 0) {
            polygon.addPoint(right, middle - originalArrowSize);
            polygon.addPoint(right + arrowSize, middle);
            polygon.addPoint(right, middle + originalArrowSize);
        }
        polygon.addPoint(right, bottom);
        polygon.addPoint(left, bottom);
        if (direction < 0) {
            polygon.addPoint(left, middle + originalArrowSize);
            polygon.addPoint(left - arrowSize, middle);
            polygon.addPoint(left, middle - originalArrowSize);
        }
        return polygon;
    }

    /**
     * Mutable state passed through every range draw. render, drawGraphs and annotation drawing
     * reset the fields they need before each call, because stale values carry over.
     */
    public static class EmphasisedRangeParameters {
        public String label;
        public int thickness;
        public int sequenceIndex;
        public Graphics2D graphics;
        public int firstResidue;
        public int lastResidue;
        public boolean drawColumns;
        /**
         * -1 means no annotation, and graphIndex -1 means not a graph row. Both choose how
         * locations are looked up and which outlines are drawn.
         */
        public int annotationIndex;
        /**
         * The sign gives the arrow side: positive at the end, negative at the start, 0 for none.
         */
        public int direction;
        public int arrowResidue;
        public SequenceCanvas canvas;
        /**
         * Selected residue bounds for column colouring, with -1 when the row is not selected.
         */
        public int selectionStart;
        public int selectionEnd;
        public boolean drawCentreLine;
        public GraphScorer graphScorer;
        public int graphIndex = -1;
    }
}
