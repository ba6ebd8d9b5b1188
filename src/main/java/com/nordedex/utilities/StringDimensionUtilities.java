/*
 * Measures text with AWT and builds layout helpers on those measurements. Widths come from the
 * visual bounds of a TextLayout and are cached in a shared map keyed by render context, font and
 * text. The map is guarded by locking on itself, and clearTextWidthCache is the only way entries
 * are removed. Padding strings to a common width and trimming text with trailing dots both repeat
 * width lookups, so they rely on that cache.
 */
package com.nordedex.utilities;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

public class StringDimensionUtilities {
    /**
     * Pads the array in place by measured width and falls back to character counts when font is
     * null. A string keeps taking spaces while one more still fits within half a space of the
     * widest string: with maxWidth 50 and spaceWidth 5, integer division gives an allowance of 52.
     */
    public static void padWithSpaces(Font font, String[] strings) {
        if(font == null) {
            padWithSpaces(strings);
            return;
        }
        int maxWidth = 0;
        int spaceWidth = textWidth(" ", font);
        for(String string : strings) {
             maxWidth = Math.max(maxWidth, textWidth(string, font));
        }
        int index = 0;
        for(String string : strings) {
            //pad with spaces
            while(!(textWidth(string + " ", font) > maxWidth + (spaceWidth / 2))) {
                string = string + " ";
            }
            strings[index++] = string;
        }
    }

    /**
     * Pads the array in place to the longest length in characters; for example, "ab" next to
     * "abcde" gains three spaces.
     */
    public static void padWithSpaces(String[] strings) {
        int maxLength = 0;
        for(String string : strings) {
            maxLength = Math.max(maxLength, string.length());
        }
        int index = 0;
        for(String string : strings) {
            int length = string.length();
            StringBuilder stringBuilder = new StringBuilder(string);
            for(int i = 0;i < maxLength - length;i++) {
                stringBuilder.append(" ");
            }
            strings[index++] = stringBuilder.toString();
        }
    }

    public static int fudgedTextWidth2(String string, Font font) {
        return textWidth(string, font) + 10;
    }

    public static int textWidth(String string, Font font) {
        return textWidth(string, font, null);
    }

    /**
     * Rounds the cached double width up, so 12.1 becomes 13; a null g2d measures with an identity
     * transform, with antialiasing and fractional metrics on.
     */
    public static int textWidth(String string, Font font, Graphics2D g2d) {
        return (int)Math.ceil(doubleTextWidth(string, font, g2d));
    }

    public static void clearTextWidthCache() {
        synchronized (textWidthCache) {
            textWidthCache.clear();
        }
    }


    /**
     * Equality and hash cover all three fields. A freshly built FontRenderContext that compares
     * equal therefore hits the same entry. Font, context and text must be non-null, since both
     * methods dereference them.
     */
    public static class TextWidthCacheKey {
        FontRenderContext context;
        Font font;
        String text;

        private TextWidthCacheKey(FontRenderContext context, Font font, String text) {
            this.context = context;
            this.font = font;
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TextWidthCacheKey that = (TextWidthCacheKey) o;

            if (!font.equals(that.font)) return false;
            if (!context.equals(that.context)) return false;
            if (!text.equals(that.text)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = context.hashCode();
            result = 31 * result + font.hashCode();
            result = 31 * result + text.hashCode();
            return result;
        }
    }

    public static final TextWidthResult EMTPY = new TextWidthResult(0d, 0d);
    public static final Map<TextWidthCacheKey, TextWidthResult> textWidthCache = new HashMap<TextWidthCacheKey, TextWidthResult>();

    public static double doubleTextWidth(String string, Font font, Graphics2D g2d) {
        TextWidthResult result = getTextWidthResult(string, font, g2d);
        return result.width;
    }

    public static int getTextInset(String string, Font font, Graphics2D g2d) {
        TextWidthResult result = getTextWidthResult(string, font, g2d);
        return (int) result.inset;
    }

    public static TextWidthResult getTextWidthResult(String string, Font font, Graphics2D g2d) {
        // Empty text returns zero width and zero inset without measuring, because TextLayout
        // rejects an empty string.
        if(string.length() == 0) {
            return EMTPY;
        }
        FontRenderContext frc = (g2d == null) ? new FontRenderContext(new AffineTransform(), true, true) : g2d.getFontRenderContext();
        TextWidthCacheKey tmp = new TextWidthCacheKey(frc, font, string);
        TextWidthResult cachedResult;
        // The lookup and the store are separate locked blocks, so two threads can both miss and
        // compute the same entry; the later put replaces an equal value.
        synchronized (textWidthCache) {
            cachedResult = textWidthCache.get(tmp);
        }
        if(cachedResult != null) {
            return cachedResult;
        }
        TextLayout tl = new TextLayout(string, font, frc);
        Rectangle2D r = tl.getBounds();
        // The inset is the x of the visual bounds, that is, the gap between the drawing origin and
        // the first inked pixel.
        TextWidthResult calculatedResult = new TextWidthResult(r.getWidth(), r.getX());
        synchronized (textWidthCache) {
            textWidthCache.put(tmp, calculatedResult);
        }
        return calculatedResult;
    }

    public static class TextWidthResult {
        public final double width;
        public final double inset;

        private TextWidthResult(double width, double inset) {
            this.width = width;
            this.inset = inset;
        }
    }
    public static int textHeight(String string, Font font) {
        // The height is truncated by the cast, whereas textWidth rounds up.
        return (int) (font.getStringBounds(string, new FontRenderContext(new AffineTransform(), true, true))).getHeight();
    }

    public static double getFontCharacterWidth(Font font) {
        return font.getStringBounds("A", new FontRenderContext(new AffineTransform(), true, true)).getWidth();
    }

    public static double getFontCharacterHeight(Font font) {
        GlyphVector glyphVector = font.createGlyphVector(new FontRenderContext(new AffineTransform(), true, true),"Q");
        Shape glyph = glyphVector.getOutline();
        Rectangle2D bounds = glyph.getBounds2D();
        return bounds.getHeight();
    }

    public static double getFontBaseOffsetFromCentre(Graphics2D graphics, Font font) {
        FontMetrics fm = graphics.getFontMetrics(font);
        int bottom = fm.getDescent();
        int top = fm.getAscent();
        // The difference is divided as ints before it becomes a double, so an ascent of 13 and a
        // descent of 4 give 4, not 4.5.
        return (top-bottom)/2;
    }

    /**
     * If text fits, it comes back unchanged. Otherwise the result is the longest prefix of at
     * least minCharacters characters followed by "...". At the minimum length it falls back to
     * fewer dots, then the bare prefix, then the empty string.
     */
    public static String trimToWidth(String text, Font font, int width, int minCharacters, Graphics2D g2d) {
        if(width <= 0) {
            return "";
        }
        if(textWidth(text, font, g2d) <= width) {
            return text;
        }
        // The coarse pass chops jump characters at a time while even the shorter text plus "..."
        // is too wide, halving jump each round; for 20 characters and minCharacters 3 the steps
        // are 17, 8, 4 and 2. A minCharacters larger than the text length makes jump negative and
        // skips both loops.
        int jump = text.length() - minCharacters;
        while(jump >= 2) {
            while(text.length() >= minCharacters + jump && textWidth(text.substring(0, text.length() - jump) + "...", font, g2d) > width) {
                text = text.substring(0, text.length() - jump);
            }
            jump /= 2;
        }
        // Drops one character at a time and returns the first prefix whose "..." version fits;
        // reaching minCharacters falls through to the dot fallbacks below.
        while(text.length() > minCharacters) {
            text = text.substring(0, text.length() - 1);
            if(text.length() <= minCharacters) {
                break;
            }
            if(textWidth(text + "...", font, g2d) <= width) {
                return text + "...";
            }
        }
        if(textWidth(text + "...", font, g2d) <= width) {
            return text + "...";
        } else if(textWidth(text + "..", font, g2d) <= width) {
            return text + "..";
        } else if(textWidth(text + ".", font, g2d) <= width) {
            return text + ".";
        } else if(textWidth(text, font, g2d) <= width) {
            return text;
        } else {
            return "";
        }
    }

}
