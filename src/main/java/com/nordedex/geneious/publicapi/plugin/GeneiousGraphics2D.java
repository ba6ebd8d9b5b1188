/*
 * Wraps a Graphics2D and passes each call it declares straight to that wrapped graphics, adding
 * one helper, drawStringWithinBounds, that fits text into a box by shrinking the font. All drawing
 * state (font, colour, clip, transform, hints) lives in the wrapped object, so changes made
 * through this wrapper and changes made on the wrapped graphics directly are seen by both.
 * create() wraps the copy it gets back, so child graphics also have the helper.
 */
package com.nordedex.geneious.publicapi.plugin;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Shape;

/**
 * The graphics that {@link SequenceGraph}s draw on: a Graphics2D that passes every call to the
 * graphics it wraps, with extra drawing methods for graphs.
 */
public class GeneiousGraphics2D extends java.awt.Graphics2D {
    /**
     * The only state this class holds: every forwarded call and the helper read and change this
     * object's font, clip and transform.
     */
    private final java.awt.Graphics2D graphics;

    public GeneiousGraphics2D(java.awt.Graphics2D graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws text inside a box, shrinking the font until the text fits; text that can't fit even at
     * a tiny size is not drawn.
     *
     * @param x        the left of the box.
     * @param y        the top of the box.
     * @param centered true to centre the text in the box, false to start it at the left.
     * @return true if the text was drawn.
     */
    public boolean drawStringWithinBounds(String text, int x, int y, int width, int height, boolean centered) {
        // Kept so the caller's font can be put back after drawing; when the method returns, the
        // font is the same as before the call.
        Font originalFont = graphics.getFont();
        Font font = originalFont;
        FontMetrics metrics = graphics.getFontMetrics(font);
        // Steps the font down one point at a time while the text is too wide or its ascent is
        // taller than the box, stopping once the size reaches 4 points. For example, a 12 point
        // text measuring 80 pixels in a 50 pixel box is tried at 11, 10, 9 and so on until it fits
        // or reaches 4. Only the ascent is compared with the height; the descent is not counted.
        while ((metrics.stringWidth(text) > width || metrics.getAscent() > height) && font.getSize2D() > 4) {
            font = font.deriveFont(font.getSize2D() - 1);
            metrics = graphics.getFontMetrics(font);
        }
        // Reached only when the loop stopped at the size floor and the text still does not fit.
        // The font and clip have not been touched yet, so returning here needs no clean-up.
        if (metrics.stringWidth(text) > width || metrics.getAscent() > height) {
            return false;
        }
        // clipRect intersects with the current clip, so the clip is saved first and put back at
        // the end; without that, later drawing by the caller would be cut to this box.
        Shape originalClip = graphics.getClip();
        // Clipping keeps any glyph parts that stick out of the measured bounds inside the box.
        graphics.clipRect(x, y, width, height);
        graphics.setFont(font);
        // Centring splits the free width evenly, rounding down. For example, a box at x = 10 that
        // is 100 wide, with text 60 wide, starts the text at 10 + 40 / 2 = 30.
        int textX = centered ? x + (width - metrics.stringWidth(text)) / 2 : x;
        // Puts the baseline so that the span from ascent to descent sits in the middle of the box.
        // For example, y = 0, height = 20, ascent = 12, descent = 3 gives (20 + 12 - 3) / 2 = 14
        // in integer division, so the glyphs cover roughly 2 to 17.
        int textY = y + (height + metrics.getAscent() - metrics.getDescent()) / 2;
        graphics.drawString(text, textX, textY);
        // The font is restored before the clip. Both are put back so the caller's graphics state
        // after the call matches the state before it.
        graphics.setFont(originalFont);
        graphics.setClip(originalClip);
        return true;
    }

    /**
     * The drawImage overloads return whatever the wrapped graphics returns, which under the
     * Graphics contract tells whether the image was fully drawn yet.
     */
    public boolean drawImage(java.awt.Image p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, java.awt.Color p9, java.awt.image.ImageObserver p10) {
        return graphics.drawImage(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10);
    }

    public boolean drawImage(java.awt.Image p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, java.awt.image.ImageObserver p9) {
        return graphics.drawImage(p0, p1, p2, p3, p4, p5, p6, p7, p8, p9);
    }

    public boolean drawImage(java.awt.Image p0, int p1, int p2, int p3, int p4, java.awt.Color p5, java.awt.image.ImageObserver p6) {
        return graphics.drawImage(p0, p1, p2, p3, p4, p5, p6);
    }

    public boolean drawImage(java.awt.Image p0, int p1, int p2, int p3, int p4, java.awt.image.ImageObserver p5) {
        return graphics.drawImage(p0, p1, p2, p3, p4, p5);
    }

    public boolean drawImage(java.awt.Image p0, int p1, int p2, java.awt.Color p3, java.awt.image.ImageObserver p4) {
        return graphics.drawImage(p0, p1, p2, p3, p4);
    }

    public boolean drawImage(java.awt.Image p0, int p1, int p2, java.awt.image.ImageObserver p3) {
        return graphics.drawImage(p0, p1, p2, p3);
    }

    public boolean drawImage(java.awt.Image p0, java.awt.geom.AffineTransform p1, java.awt.image.ImageObserver p2) {
        return graphics.drawImage(p0, p1, p2);
    }

    /**
     * Tests the shape (outlined when the flag is true) against the rectangle, using the wrapped
     * graphics' transform, stroke and clip.
     */
    public boolean hit(java.awt.Rectangle p0, java.awt.Shape p1, boolean p2) {
        return graphics.hit(p0, p1, p2);
    }

    public java.awt.Color getBackground() {
        return graphics.getBackground();
    }

    public java.awt.Color getColor() {
        return graphics.getColor();
    }

    public java.awt.Composite getComposite() {
        return graphics.getComposite();
    }

    /**
     * Reads the wrapped graphics' font. After drawStringWithinBounds has returned, this is the
     * font that was set before the call.
     */
    public java.awt.Font getFont() {
        return graphics.getFont();
    }

    public java.awt.FontMetrics getFontMetrics(java.awt.Font p0) {
        return graphics.getFontMetrics(p0);
    }

    /**
     * The copy is wrapped again so code that draws on child graphics still gets
     * drawStringWithinBounds. As the Graphics contract sets out, the copy has its own state, so
     * changes to it or disposing it leave this object alone.
     */
    public java.awt.Graphics create() {
        return new GeneiousGraphics2D((java.awt.Graphics2D) graphics.create());
    }

    public java.awt.GraphicsConfiguration getDeviceConfiguration() {
        return graphics.getDeviceConfiguration();
    }

    public java.awt.Paint getPaint() {
        return graphics.getPaint();
    }

    /**
     * Clip queries report the wrapped graphics' clip, including any clipRect made through this
     * wrapper.
     */
    public java.awt.Rectangle getClipBounds() {
        return graphics.getClipBounds();
    }

    public java.awt.RenderingHints getRenderingHints() {
        return graphics.getRenderingHints();
    }

    public java.awt.Shape getClip() {
        return graphics.getClip();
    }

    public java.awt.Stroke getStroke() {
        return graphics.getStroke();
    }

    public java.awt.font.FontRenderContext getFontRenderContext() {
        return graphics.getFontRenderContext();
    }

    public java.awt.geom.AffineTransform getTransform() {
        return graphics.getTransform();
    }

    public java.lang.Object getRenderingHint(java.awt.RenderingHints.Key p0) {
        return graphics.getRenderingHint(p0);
    }

    /**
     * addRenderingHints merges the given hints into the existing ones, while setRenderingHints
     * below replaces them all.
     */
    public void addRenderingHints(java.util.Map<?, ?> p0) {
        graphics.addRenderingHints(p0);
    }

    public void clearRect(int p0, int p1, int p2, int p3) {
        graphics.clearRect(p0, p1, p2, p3);
    }

    public void clip(java.awt.Shape p0) {
        graphics.clip(p0);
    }

    /**
     * Intersects with the current clip and does not replace it; drawStringWithinBounds relies on
     * this and on setClip to restore it.
     */
    public void clipRect(int p0, int p1, int p2, int p3) {
        graphics.clipRect(p0, p1, p2, p3);
    }

    public void copyArea(int p0, int p1, int p2, int p3, int p4, int p5) {
        graphics.copyArea(p0, p1, p2, p3, p4, p5);
    }

    /**
     * Releases the wrapped graphics; neither that object nor this wrapper should be drawn on after
     * this call.
     */
    public void dispose() {
        graphics.dispose();
    }

    public void draw(java.awt.Shape p0) {
        graphics.draw(p0);
    }

    public void drawArc(int p0, int p1, int p2, int p3, int p4, int p5) {
        graphics.drawArc(p0, p1, p2, p3, p4, p5);
    }

    public void drawGlyphVector(java.awt.font.GlyphVector p0, float p1, float p2) {
        graphics.drawGlyphVector(p0, p1, p2);
    }

    public void drawImage(java.awt.image.BufferedImage p0, java.awt.image.BufferedImageOp p1, int p2, int p3) {
        graphics.drawImage(p0, p1, p2, p3);
    }

    public void drawLine(int p0, int p1, int p2, int p3) {
        graphics.drawLine(p0, p1, p2, p3);
    }

    public void drawOval(int p0, int p1, int p2, int p3) {
        graphics.drawOval(p0, p1, p2, p3);
    }

    public void drawPolygon(int[] p0, int[] p1, int p2) {
        graphics.drawPolygon(p0, p1, p2);
    }

    public void drawPolyline(int[] p0, int[] p1, int p2) {
        graphics.drawPolyline(p0, p1, p2);
    }

    public void drawRenderableImage(java.awt.image.renderable.RenderableImage p0, java.awt.geom.AffineTransform p1) {
        graphics.drawRenderableImage(p0, p1);
    }

    public void drawRenderedImage(java.awt.image.RenderedImage p0, java.awt.geom.AffineTransform p1) {
        graphics.drawRenderedImage(p0, p1);
    }

    public void drawRoundRect(int p0, int p1, int p2, int p3, int p4, int p5) {
        graphics.drawRoundRect(p0, p1, p2, p3, p4, p5);
    }

    public void drawString(java.lang.String p0, float p1, float p2) {
        graphics.drawString(p0, p1, p2);
    }

    public void drawString(java.lang.String p0, int p1, int p2) {
        graphics.drawString(p0, p1, p2);
    }

    public void drawString(java.text.AttributedCharacterIterator p0, float p1, float p2) {
        graphics.drawString(p0, p1, p2);
    }

    public void drawString(java.text.AttributedCharacterIterator p0, int p1, int p2) {
        graphics.drawString(p0, p1, p2);
    }

    public void fill(java.awt.Shape p0) {
        graphics.fill(p0);
    }

    public void fillArc(int p0, int p1, int p2, int p3, int p4, int p5) {
        graphics.fillArc(p0, p1, p2, p3, p4, p5);
    }

    public void fillOval(int p0, int p1, int p2, int p3) {
        graphics.fillOval(p0, p1, p2, p3);
    }

    public void fillPolygon(int[] p0, int[] p1, int p2) {
        graphics.fillPolygon(p0, p1, p2);
    }

    public void fillRect(int p0, int p1, int p2, int p3) {
        graphics.fillRect(p0, p1, p2, p3);
    }

    public void fillRoundRect(int p0, int p1, int p2, int p3, int p4, int p5) {
        graphics.fillRoundRect(p0, p1, p2, p3, p4, p5);
    }

    public void rotate(double p0) {
        graphics.rotate(p0);
    }

    public void rotate(double p0, double p1, double p2) {
        graphics.rotate(p0, p1, p2);
    }

    public void scale(double p0, double p1) {
        graphics.scale(p0, p1);
    }

    public void setBackground(java.awt.Color p0) {
        graphics.setBackground(p0);
    }

    /**
     * setClip replaces the clip outright; with a null shape it removes clipping, which is how the
     * helper restores a graphics that had no clip.
     */
    public void setClip(int p0, int p1, int p2, int p3) {
        graphics.setClip(p0, p1, p2, p3);
    }

    public void setClip(java.awt.Shape p0) {
        graphics.setClip(p0);
    }

    public void setColor(java.awt.Color p0) {
        graphics.setColor(p0);
    }

    public void setComposite(java.awt.Composite p0) {
        graphics.setComposite(p0);
    }

    public void setFont(java.awt.Font p0) {
        graphics.setFont(p0);
    }

    public void setPaint(java.awt.Paint p0) {
        graphics.setPaint(p0);
    }

    public void setPaintMode() {
        graphics.setPaintMode();
    }

    public void setRenderingHint(java.awt.RenderingHints.Key p0, java.lang.Object p1) {
        graphics.setRenderingHint(p0, p1);
    }

    public void setRenderingHints(java.util.Map<?, ?> p0) {
        graphics.setRenderingHints(p0);
    }

    public void setStroke(java.awt.Stroke p0) {
        graphics.setStroke(p0);
    }

    /**
     * setTransform replaces the whole transform, while transform, translate, rotate, scale and
     * shear combine with the current one.
     */
    public void setTransform(java.awt.geom.AffineTransform p0) {
        graphics.setTransform(p0);
    }

    /**
     * Switches the wrapped graphics to XOR drawing with the given colour until setPaintMode is
     * called.
     */
    public void setXORMode(java.awt.Color p0) {
        graphics.setXORMode(p0);
    }

    public void shear(double p0, double p1) {
        graphics.shear(p0, p1);
    }

    public void transform(java.awt.geom.AffineTransform p0) {
        graphics.transform(p0);
    }

    public void translate(double p0, double p1) {
        graphics.translate(p0, p1);
    }

    public void translate(int p0, int p1) {
        graphics.translate(p0, p1);
    }

}
