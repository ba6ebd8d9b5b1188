/*
 * Paints a frame around a component from eight images loaded once when the class initializes: four
 * corners drawn at their own size and four edges stretched to fill between them. getBorderInsets
 * reserves the same 13 pixels on each side so content stays clear of the frame, and isBorderOpaque
 * returns false so the area under the images is not assumed filled.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.Border;

public class RoundedShadowBorder implements Border {
    private static final Image N = IconUtilities.getImage("borderN.png");
    private static final Image NE = IconUtilities.getImage("borderNE.png");
    private static final Image NW = IconUtilities.getImage("borderNW.png");
    private static final Image E = IconUtilities.getImage("borderE.png");
    private static final Image W = IconUtilities.getImage("borderW.png");
    private static final Image S = IconUtilities.getImage("borderS.png");
    private static final Image SW = IconUtilities.getImage("borderSW.png");
    private static final Image SE = IconUtilities.getImage("borderSE.png");

    /**
     * Serves as both the thickness of each edge strip and the offset of each corner image from the
     * border's far edges.
     */
    private static final int INSET = 13;

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.drawImage(NW, x, y, c);
        // The top strip spans the gap between the corners: for width 100 it starts at x + 13 and
        // is 74 pixels wide.
        g.drawImage(N, x + INSET, y, width - (INSET * 2), INSET, null, c);
        g.drawImage(NE, x + width - INSET, y, c);
        g.drawImage(E, x + width - INSET,  y + INSET, INSET, height - (INSET * 2), null, c);
        g.drawImage(SE, x + width - INSET, y + height - INSET, c);
        g.drawImage(S, x + INSET,  y + height - INSET, width - (INSET * 2), INSET, null, c);
        g.drawImage(SW, x, y + height - INSET,  c);
        g.drawImage(W, x, y + INSET , INSET, height - (INSET * 2), null, c);
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(INSET, INSET, INSET, INSET);
    }

    public boolean isBorderOpaque() {
        return false;
    }
}
