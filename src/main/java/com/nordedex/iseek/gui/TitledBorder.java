/*
 * Paints a grey outline inset by the padding, with a filled title bar across its top and the title
 * in white bold 12-point text. The insets reserve the margin on each side, plus 16 pixels above
 * for the bar.
 */
package com.nordedex.iseek.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class TitledBorder implements Border {
    public String title;
    public Color  titleBackground = Color.LIGHT_GRAY;

    public Insets borderInsets;
    private int padding = 5;
    private int margin = 8;

    public TitledBorder(String title) {
        this.title = title;
        // The top inset is 16 + 8 = 24 and the others are 8, so content clears both the 16-pixel
        // bar and the frame drawn 5 pixels in.
        borderInsets = new Insets(16 + margin, margin, margin, margin);
    }

    public final void paintBorder(Component c, Graphics g,
                            int x, int y, int width, int height) 
    {
        g.setFont(c.getFont().deriveFont(Font.BOLD, 12.0F));

        int fontHeight = 16;

        g.setColor(titleBackground);
        // The bar starts one pixel inside the outline and is 15 pixels high; with a width of 100
        // it spans x+6 to x+93, a width of 100 - 10 - 2 = 88.
        g.fillRect(x + padding + 1, y + padding + 1, width - padding*2 - 2, fontHeight - 1);
        g.setColor(Color.WHITE);
        g.drawString(
                title,
                x + 4 + padding,
                y + fontHeight - 2 + padding);

        g.setColor(Color.GRAY);
        // Each of the four lines stops one pixel short of the corners, which are left unpainted.
        g.drawLine(x + padding,         y + padding + 1,    x + padding,            y + height - padding - 2);
        g.drawLine(x + width - padding - 1, y + padding + 1,    x + width - padding - 1,y + height - padding - 2);
        g.drawLine(x + padding + 1,     y + height - padding - 1, x + width - padding - 2,y + height - padding - 1);
        g.drawLine(x + padding + 1,     y + padding,        x + width - padding - 2,y + padding);
    }

    public final Insets getBorderInsets(Component c) { return borderInsets; }
    /**
     * Not opaque, so whatever is behind shows through the corners and outside the outline.
     */
    public final boolean isBorderOpaque() { return false; }
}
