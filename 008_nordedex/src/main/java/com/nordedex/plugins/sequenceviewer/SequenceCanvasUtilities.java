/*
 * Static helpers for drawing sequence labels: measuring text in a font with an identity transform
 * and no antialiasing or fractional metrics, shortening text with dots to fit a pixel width,
 * padding a set of labels in place to a common width, and fetching the residue string covered by
 * an annotation.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.SequenceDocument;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotation;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class SequenceCanvasUtilities {

    /**
     * Returns text unchanged if it fits; otherwise shortens it until text plus "..." fits, never
     * below minChars characters if it started longer, then tries "...", "..", "." and the bare
     * text in turn, and returns an empty string when none fits.
     */
    public static String truncateText(String text, Font font, int width, int minChars) {
        int size = getStringWidth(text, font);
        if (size <= width) return text;
        while (text.length() > minChars) {
            size = getStringWidth(text + "...", font);
            if (size <= width) break;
            // While well above minChars, six characters are dropped at once when even removing
            // five plus "..." is still too wide, which cuts the number of width measurements.
            if (text.length() > minChars + 6) {
                String shorter = text.substring(0, text.length() - 5) + "...";
                size = getStringWidth(shorter, font);
                if (size > width) {
                    text = text.substring(0, text.length() - 6);
                    continue;
                }
            }
            text = text.substring(0, text.length() - 1);
        }
        size = getStringWidth(text + "...", font);
        if (size <= width) {
            return text + "...";
        } else {
            size = getStringWidth(text + "..", font);
            if (size <= width) return text + "..";
            size = getStringWidth(text + ".", font);
            if (size <= width) {
                return text + ".";
            } else {
                size = getStringWidth(text, font);
                if (size <= width) {
                    return text;
                } else {
                    return "";
                }
            }
        }
    }

    /**
     * Without a font, pads by character count; with one, appends spaces to each string until
     * another space would pass the widest width by more than half a space, and writes the results
     * back into the array.
     */
    public static void alignWidths(Font f, String[] array) {
        if (f == null) {
            padToSameLength(array);
        } else {
            int width = 0;
            int spaceWidth = getStringWidth(" ", f);
            for (String s : array) {
                width = Math.max(width, getStringWidth(s, f));
            }
            int w = 0;
            for (String s : array) {
                while (true) {
                    String s2 = s + " ";
                    if (getStringWidth(s2, f) > width + spaceWidth / 2) {
                        array[w++] = s;
                        break;
                    } else {
                        s = s2;
                    }
                }
            }
        }
    }

    /**
     * Right-pads each string with spaces to the longest length, in place.
     */
    public static void padToSameLength(String[] array) {
        int count = 0;
        for (String s : array) {
            count = Math.max(count, s.length());
        }
        int w = 0;
        for (String s : array) {
            int c = s.length();
            StringBuilder b = new StringBuilder(s);
            for (int i = 0; i < count - c; ++i) {
                b.append(" ");
            }
            array[w++] = b.toString();
        }
    }

    public static int getStringWidth(String text, Font font) {
        Rectangle2D r = font.getStringBounds(text, new FontRenderContext(new AffineTransform(), false, false));
        // Width is truncated to whole pixels.
        return (int) r.getWidth();
    }

    public static double getAverageCharWidth(Font font) {
        // The width of "A" stands in for the average character width, unrounded.
        Rectangle2D r = font.getStringBounds("A", new FontRenderContext(new AffineTransform(), false, false));
        return r.getWidth();
    }

    public static String getAnnotatedSequenceString(Sequence sequence, SequenceAnnotation annotation) {
        // Extracts the annotation's intervals from the sequence through SequenceExtraction and
        // returns the resulting residues.
        SequenceDocument extractedSequence = SequenceExtraction.extractSequence(sequence, null, true, annotation.getIntervals());
        return extractedSequence.getSequenceString();
    }
}
