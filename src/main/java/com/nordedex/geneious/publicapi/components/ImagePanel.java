package com.nordedex.geneious.publicapi.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Shows an image at its own size; with no image the panel takes no space.
 */
public class ImagePanel extends JPanel {
    private Image image;

    public ImagePanel(Image image) {
        setOpaque(false);
        setImage(image);
    }

    /**
     * Shows another image (or none, if null) and resizes to fit it.
     */
    public void setImage(Image image) {
        this.image = image;
        Dimension size = image == null ? new Dimension(0, 0) : new Dimension(Math.max(0, image.getWidth(this)), Math.max(0, image.getHeight(this)));
        setPreferredSize(size);
        setMinimumSize(size);
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image != null) {
            g.drawImage(image, 0, (getHeight() - image.getHeight(this)) / 2, this);
        }
    }
}
