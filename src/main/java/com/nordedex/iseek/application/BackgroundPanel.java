package com.nordedex.iseek.application;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that draws an image at its top left corner over its background colour, below its
 * children.
 */
class BackgroundPanel extends JPanel {
    private final Image image;

    BackgroundPanel(Image image, LayoutManager layout) {
        super(layout);
        this.image = image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            g.drawImage(image, 0, 0, this);
        }
    }
}
