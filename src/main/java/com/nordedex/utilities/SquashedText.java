package com.nordedex.utilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class SquashedText {

    private boolean useCache;

    public SquashedText(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Squash up the given text to fit the given dimensions.
     *
     * @param graphics - You should pass the Graphics in here that you want to draw onto, because it is used to define
     *                   the font for drawing this text. Changes to this Graphics are NOT made.
     * @param text - the text to squash
     * @param textColor - the color to make the text
     * @param left - the left-most part of the text will be made to be this close to the left-most point on graphics2D
     * @param top - the top-most part of the text will be made to be this close to the top-most point on graphics2D
     * @param desiredWidth - the text will be squashed or stretched to be this wide
     * @param desiredHeight - the text will be squashed or stretched to be this high
     * @param rotate90Degrees - if true the text will be rotated to vertical before squashing.
     */
    public void drawText(Graphics2D graphics, String text, Color textColor, int left, int top, int desiredWidth, int desiredHeight, boolean rotate90Degrees) {
        TextWithProperties textWithProperties = new TextWithProperties(textColor, text, desiredWidth, desiredHeight, rotate90Degrees);
        if (useCache) {
            BufferedImage bufferedImage = imageCache.get(textWithProperties);
            if (bufferedImage == null) {
                bufferedImage = renderToImage(graphics, textWithProperties);
                imageCache.put(textWithProperties, bufferedImage);
            }
            graphics.translate(left, top);
            graphics.drawImage(bufferedImage, 0, 0, null);
            graphics.translate(-left, -top);
        } else {
            graphics.translate(left, top);
            drawGlyphs(graphics, graphics, textWithProperties);
            graphics.translate(-left, -top);
        }

    }

    private static class TextWithProperties {
        Color color;
        String text;
        int width;
        int height;
        boolean vertical;

        public TextWithProperties(Color color, String text, int width, int height, boolean vertical) {
            this.color = color;
            this.text = text;
            this.width = width;
            this.height = height;
            this.vertical = vertical;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TextWithProperties that = (TextWithProperties) o;

            if (height != that.height) return false;
            if (vertical != that.vertical) return false;
            if (width != that.width) return false;
            if (!color.equals(that.color)) return false;
            if (!text.equals(that.text)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = color.hashCode();
            result = 31 * result + text.hashCode();
            result = 31 * result + width;
            result = 31 * result + height;
            result = 31 * result + (vertical ? 1 : 0);
            return result;
        }
    }

    private Map<TextWithProperties, BufferedImage> imageCache = new HashMap<TextWithProperties, BufferedImage>();


    /**
     * Squash up the given text to fit the given dimensions.
     *
     * @param fontGraphics - You should pass the Graphics in here that you want to render into, because it is used to define
     *                   the font for drawing this text. Changes to this Graphics this method are NOT made.
     * @param target - The target of the drawing operation, onto which the text will be drawn.
     * @param textWithProperties - various properties of how to do the drawing.
     */
    private void drawGlyphs(Graphics2D fontGraphics, Graphics2D target, TextWithProperties textWithProperties) {
        Object oldAntialiasingSetting = target.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        target.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        GlyphVector glyphVector = fontGraphics.getFont().createGlyphVector(fontGraphics.getFontRenderContext(), textWithProperties.text);
        Shape glyphs = glyphVector.getOutline();
        Rectangle2D bounds2D = glyphs.getBounds2D();

        AffineTransform transform = new AffineTransform();
        double widthToScaleToFit = bounds2D.getWidth();
        double heightToScaleToFit = bounds2D.getHeight();

        if (textWithProperties.vertical) {
            double tmp = widthToScaleToFit;
            widthToScaleToFit = heightToScaleToFit;
            heightToScaleToFit = tmp;
        }

        double xScale = textWithProperties.width / widthToScaleToFit;
        double yScale = textWithProperties.height / heightToScaleToFit;

        transform.scale(xScale, yScale);

        if (textWithProperties.vertical) {
            transform.translate(widthToScaleToFit / 2, heightToScaleToFit / 2);
            transform.rotate(-Math.PI / 2);
            transform.translate(-bounds2D.getWidth() / 2, -bounds2D.getHeight() / 2);
        }

        transform.translate(-bounds2D.getMinX(), -bounds2D.getMinY());

        glyphs = transform.createTransformedShape(glyphs);

        target.setPaint(textWithProperties.color);
        target.fill(glyphs);

        target.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasingSetting);
    }

    private BufferedImage renderToImage(Graphics2D fontGraphics, TextWithProperties textWithProperties) {
        BufferedImage bufferedImage = new BufferedImage(textWithProperties.width, textWithProperties.height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics  = (Graphics2D) bufferedImage.getGraphics();

        drawGlyphs(fontGraphics, graphics, textWithProperties);
        graphics.dispose();
        return bufferedImage;
    }
}
