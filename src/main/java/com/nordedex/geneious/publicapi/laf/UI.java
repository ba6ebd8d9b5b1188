package com.nordedex.geneious.publicapi.laf;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * The colours components draw with, taken from the installed look and feel so that custom drawing
 * matches the standard components.
 */
public final class UI {
    private UI() {
    }

    private static Color color(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color != null ? color : fallback;
    }

    /**
     * Colours used throughout the program.
     */
    public static final class General {
        private General() {
        }

        public static Color getTextColor() {
            return color("Label.foreground", Color.BLACK);
        }

        /**
         * @return the colour of less important text, e.g. hints.
         */
        public static Color getTextSecondaryColor() {
            return color("Label.disabledForeground", Color.GRAY);
        }

        /**
         * @return the colour of borders and dividers that stand out.
         */
        public static Color getBorderDarkColor() {
            return color("Component.borderColor", color("controlShadow", Color.GRAY));
        }

        /**
         * @return the colour of faint borders and dividers.
         */
        public static Color getBorderLightColor() {
            return color("Separator.foreground", color("controlHighlight", Color.LIGHT_GRAY));
        }

        /**
         * @return the colour that marks the program, e.g. for highlights.
         */
        public static Color getBrandColor() {
            return color("Component.accentColor", color("Table.selectionBackground", new Color(51, 102, 204)));
        }

        public static Color getFirstRowBackgroundColor() {
            return color("Table.background", Color.WHITE);
        }

        /**
         * @return the background of every second row in lists and tables.
         */
        public static Color getAlternateRowBackgroundColor() {
            Color alternate = UIManager.getColor("Table.alternateRowColor");
            if (alternate != null) {
                return alternate;
            }
            Color first = getFirstRowBackgroundColor();
            return new Color(Math.max(0, first.getRed() - 12), Math.max(0, first.getGreen() - 10), Math.max(0, first.getBlue() - 4));
        }

        /**
         * @param rowIndex the row, from 0.
         * @return the background of that row, alternating between the two row colours.
         */
        public static Color getRowBackgroundColor(int rowIndex) {
            return rowIndex % 2 == 0 ? getFirstRowBackgroundColor() : getAlternateRowBackgroundColor();
        }
    }
}
