/*
 * Shows one fixed colour as a filled square with a grey line border. Its tooltip gives the
 * colour's red, green and blue components.
 */
package com.nordedex.geneious.publicapi.utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * One cell of {@link ColorChooserPanel}: a small square filled with its colour.
 */
class ColorSwatch extends JComponent {

    private final Color color;

    ColorSwatch(Color color) {
        this.color = color;
        setPreferredSize(new Dimension(12, 12));
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        setToolTipText(color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
    }

    public Color getColor() {
        return color;
    }

    protected void paintComponent(Graphics g) {
        g.setColor(color);
        // This fills the whole component, including the area under the border. Swing paints the
        // border after paintComponent, so the border stays visible.
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
