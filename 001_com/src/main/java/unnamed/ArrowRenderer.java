/*
 * Draws one annotation interval as a horizontal bar with arrow heads on its directed ends. It has
 * a narrow style with centred heads and a wide style whose heads lean toward one edge depending on
 * context.reversed. drawInterval builds three polygons from the same geometry: a fill, an outer
 * outline shifted one pixel left and up, and an inner outline inset with a smaller head. It fills
 * the first with a gradient or flat colour and strokes the other two. Throughout, context.left is
 * the left x edge and context.y the right x edge, and intervals too short for a body are drawn as
 * a bare triangle, diamond or box.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.FeatureFlags;
import com.nordedex.plugins.sequenceviewer.rendering.GradientPainter;

import java.awt.Polygon;
import java.awt.RenderingHints;

class ArrowRenderer extends AnnotationRenderer{

    /**
     * The narrow style turns off the vertical offset, head doubling, head-width reduction and
     * leaning, and allows bevelled corners.
     */
    private boolean narrow;

    ArrowRenderer(boolean narrow) {
        this.narrow = narrow;
    }

    @Override
    protected int computeOffset(AnnotationRenderer.RenderContext context) {
        if(narrow){
            return 0;
        }

        int low = getIntervalHeight(context)/2-1;
        return context.reversed ? low : -low;
    }

    @Override
    public boolean isDrawable() {
        return true;
    }

    @Override
    public int computeHeight(boolean filled, int letterWidth, double magnitudeChange, int offset, SequenceAnnotationInterval interval){
        return filled ? letterWidth + Math.max(4, letterWidth/2) : 8;
    }

    @Override
    public void drawInterval(RenderContext context){

        int height = getIntervalHeight(context);
        int arrowHeight = arrowHeight(context.filled,context.size,narrow);

        int top = context.centerY - height/2;
        int bottom = context.centerY + height/2;

        // Too short to fit the head plus a 5-pixel body, and not continuing into a neighbouring
        // piece. Example: arrowHeight 12 and width 15 is small since 15 < 17.
        boolean smallInterval = context.y - context.left < arrowHeight + 5 && context.leftOverlap == 0 && context.rightOverlap == 0;

        boolean drawFullArrow = smallInterval && context.direction != SequenceAnnotationInterval.Direction.none;
        // Intervals 8 pixels tall or less never get bevelled corners.
        boolean forceFill = bottom - top <= 8;
        //The order of the drawing calls is important


        //Fill
        Polygon outlinePoly = buildArrowPolygon(context.left, context.y + 1, top + 1, bottom,
                arrowHeight,context.direction, context.leftOverlap, context.rightOverlap, drawFullArrow, forceFill, context);

        //Outline
        Polygon outlineTopLeftPolygon =
                buildArrowPolygon(context.left - 1, context.y + 1, top, bottom, arrowHeight, context.direction, context.leftOverlap, context.rightOverlap, drawFullArrow, forceFill, context);

        //Inner Outline
        Polygon outlineBottomLeftPolygon =
                buildArrowPolygon(context.left, context.y, top + 1, bottom - 1, arrowHeight - 2, context.direction, context.leftOverlap, context.rightOverlap, drawFullArrow, forceFill, context);


        // The current antialias hint is saved so it can be restored after small intervals switch
        // it on.
        Object old = context.graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        if(smallInterval && context.antialias){
            context.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        // Gradient fill applies only to full-size intervals with antialiasing on, a gradient
        // colour set and the feature flag enabled; other cases get a flat fill. Filling before
        // stroking keeps the outlines on top.
        if(!smallInterval && context.antialias && context.gradientColor != null && FeatureFlags.isGradientFillEnabled()){
            GradientPainter.paint(context.fillContext, context.fillColor, context.gradientEnd, outlinePoly, context.gradientColor, context.left, top + 1, context.y, bottom - 1, false);
        }else{
            context.graphics.setColor(context.fillColor);
            context.graphics.fillPolygon(outlinePoly);
        }

        //Draw outlines.
        context.graphics.setColor(context.outlineColor);

        // The outer outline is drawn before the inner one, so the inner colour wins where they
        // overlap.
        context.graphics.drawPolygon(outlineTopLeftPolygon);

        context.graphics.setColor(context.innerOutlineColor);

        context.graphics.drawPolygon(outlineBottomLeftPolygon);

        // Mirrors the earlier condition so the hint is restored exactly when it was changed.
        if(smallInterval && context.antialias ){
            context.graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old);
        }
    }

    /**
     * Gets the width of the arrow head.
     */
    protected int arrowHeight(boolean filled, int letterWidth, boolean narrow){
        // Head length in pixels: the letter width when filled, else 6, doubled for the wide style.
        // Example: filled, letterWidth 8, wide gives 16.
        int basicHeight = filled ? letterWidth : 6;
        return narrow ? basicHeight : basicHeight*2;
    }

    /**
     * Adjusts the width of an arrow
     */
    protected int adjustWidth(int basicHeight){
        // Head half-width from its length: unchanged when narrow, else 60% truncated, so a
        // 12-pixel wide-style head has half-width 7.
        return narrow ? basicHeight : (int)(basicHeight*0.6);
    }

    private Polygon buildArrowPolygon(int left, int y, int top, int bottom, int arrowHeight, SequenceAnnotationInterval.Direction direction, int leftOverlap, int rightOverlap, boolean drawFullArrow, boolean forceFill, RenderContext context){
        Polygon poly = new Polygon();

        // vertical half-extent of the arrow head; arrowHeight stays its horizontal length
        int arrowHalfWidth = adjustWidth(arrowHeight);

        // Wide heads lean: tips sit on the top edge when not reversed and on the bottom edge when
        // reversed.
        boolean leanRight = !narrow && !context.reversed;
        boolean leanLeft = !narrow && context.reversed;

        // Short intervals get no body: a two-way diamond, a one-way triangle, or a plain rectangle
        // for other directions.
        if(drawFullArrow){
            if(direction.isDirectedLeft() || direction.isDirectedRight()){
                int middle = (top + bottom)/2;

                if(narrow){
                    top = middle - arrowHalfWidth;
                    bottom = middle + arrowHalfWidth;
                }else{
                    // Moves middle by half the height onto the top or bottom edge, so the tip lies
                    // on that edge. Example: top 10, bottom 30 gives middle 20, then 10 when
                    // leaning right or 30 otherwise.
                    if(leanRight){
                        middle -= (bottom - top)/2;
                    }else{
                        middle += (bottom - top)/2;
                    }
                }


                // Two-way: narrow draws a full diamond; the wide style drops one centre point,
                // leaving a triangle.
                if(direction.isDirectedLeft() && direction.isDirectedRight()){
                    int centerx = (left + y)/2;
                    if (narrow || leanLeft) {
                        poly.addPoint(centerx, top);
                    }
                    poly.addPoint(y, middle);
                    if (narrow || leanRight) {
                        poly.addPoint(centerx, bottom);
                    }
                    poly.addPoint(left, middle);

                    return poly;
                }else if(direction.isDirectedLeft()){
                    // In the wide style one back corner sits at middle, on the same edge as the
                    // tip, making a right-angled triangle.
                    poly.addPoint(y, !narrow && !leanLeft ? middle : top);
                    poly.addPoint(y, !narrow && !leanRight ? middle : bottom);
                    poly.addPoint(left, middle);

                    return poly;
                }else if(direction.isDirectedRight()){
                    poly.addPoint(left, !narrow && !leanLeft ? middle : top);
                    poly.addPoint(left, !narrow && !leanRight ? middle : bottom);
                    poly.addPoint(y, middle);
                    return poly;
                }
            }else{
                poly.addPoint(left, top);
                poly.addPoint(y, top);
                poly.addPoint(y, bottom);
                poly.addPoint(left, bottom);
                return poly;
            }
        }

        int width = y - left;

        // Clamps the head so at least one pixel of body remains. Example: width 10 and arrowHeight
        // 12 give 9.
        if(arrowHeight > width - 1){
            arrowHeight = width - 1;
        }

        // Depth of the notch drawn at ends that continue into neighbouring pieces: a quarter of
        // the height, e.g. 5 for height 20.
        int miter = (bottom - top)/4;
        // Edges are pulled in by the head length for directed ends, or by the miter for overlap -1
        // on the left or 1 on the right. The heads and notches added below then reach back out to
        // the original edge.
        if(direction.isDirectedLeft()){
            left += arrowHeight;
        }else if(leftOverlap == -1){
            left += miter;
        }

        if(direction.isDirectedRight()){
            y -= arrowHeight;
        }else if(rightOverlap == 1){
            y -= miter;
        }

        int middle = (top + bottom)/2;
        // Bevelled corners apply only in the narrow style, on sides with no head and no overlap,
        // and only when fill is not forced.
        boolean smallLetters = !forceFill && !direction.isDirectedLeft() && leftOverlap == 0 && narrow;
        boolean smallRight = !forceFill && !direction.isDirectedRight() && rightOverlap == 0 && narrow;

        // size of the bevelled corners
        int topLeft = 2;

        //Top left
        if (smallLetters) {
            poly.addPoint(left, top + topLeft);
            poly.addPoint(left + topLeft, top);
        } else {
            poly.addPoint(left, top);
        }

        //Top right
        if (smallRight) {
            poly.addPoint(y - topLeft, top);
            poly.addPoint(y, top + topLeft);
        } else {
            poly.addPoint(y, top);
        }

        //Arrow head/horizontal tip to the right
        if(direction.isDirectedRight()){
            // Narrow heads are symmetric about middle with half-width arrowHalfWidth; wide heads
            // run from the body to a tip on the top edge (leaning right) or the bottom edge.
            if(narrow){
                poly.addPoint(y, middle - arrowHalfWidth);
                poly.addPoint(y + arrowHeight, middle);
                poly.addPoint(y, middle + arrowHalfWidth);
            }else if(leanRight){
                poly.addPoint(y + arrowHeight, top);
                poly.addPoint(y, middle + arrowHalfWidth);
            }else{
                poly.addPoint(y, middle - arrowHalfWidth);
                poly.addPoint(y + arrowHeight, bottom);
            }
        }else if(rightOverlap == 1){
            // Right overlap 1: the edge was moved in by miter, so the outer points return to the
            // original edge and the middle stays indented. Overlap -1 draws the same shape inside
            // the unmoved edge.
            poly.addPoint(y + miter, top + miter);
            poly.addPoint(y, middle);
            poly.addPoint(y + miter, bottom - miter);
        }else if(rightOverlap == -1){
            poly.addPoint(y - miter, top + miter);
            poly.addPoint(y, middle);
            poly.addPoint(y - miter, bottom - miter);
        }

        //Bottom right
        if (smallRight) {
            poly.addPoint(y, bottom - topLeft);
            poly.addPoint(y - topLeft, bottom);
        } else {
            poly.addPoint(y, bottom);
        }
        //Bottom Left
        if (smallLetters) {
            poly.addPoint(left + topLeft, bottom);
            poly.addPoint(left, bottom - topLeft);
            // Repeating the top-left bevel point closes the cut corner back to the start of the
            // outline.
            poly.addPoint(left, top + topLeft);
        } else {
            poly.addPoint(left, bottom);
        }

        //Arrow head/horizontal tip to the left
        if(direction.isDirectedLeft()){
            // Mirror of the right-hand head, with points added bottom to top to keep the clockwise
            // order.
            if(narrow){
                poly.addPoint(left, middle + arrowHalfWidth);
                poly.addPoint(left - arrowHeight, middle);
                poly.addPoint(left, middle - arrowHalfWidth);
            }else if(leanRight){
                poly.addPoint(left, middle + arrowHalfWidth);
                poly.addPoint(left - arrowHeight, top);
            }else{
                poly.addPoint(left - arrowHeight, bottom);
                poly.addPoint(left, middle - arrowHalfWidth);
            }
        }else if(leftOverlap == -1){
            poly.addPoint(left - miter, bottom - miter);
            poly.addPoint(left, middle);
            poly.addPoint(left - miter, top + miter);
        }else if(leftOverlap == 1){
            poly.addPoint(left + miter, bottom - miter);
            poly.addPoint(left, middle);
            poly.addPoint(left + miter, top + miter);
        }
        return poly;
    }
}
