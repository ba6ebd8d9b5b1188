/*
 * Wraps another icon set and serves each size request from its original icon, which is painted
 * into an ARGB image and smoothly scaled to the requested height while keeping the original width.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * An Icons that resizes the original icon to be non-square.
 */

public class FixedWidthIcons extends Icons {
    public FixedWidthIcons(Icons original) {
        super(original.getOriginalIcon());
    }

    @Override
    public Icon getIcon16() {
        return getFixedWidthIcon(16, 16);
    }

    public Icon getIcon24() {
        return getFixedWidthIcon(24, 24);
    }

    @Override
    public Icon getIcon32() {
        return getFixedWidthIcon(32, 32);
    }

    @Override
    public Icon getOriginalIcon() {
        return super.getOriginalIcon();
    }

    @Override
    public Icon getIcon(int size) {
        return getFixedWidthIcon(getOriginalIcon().getIconWidth(), size);
    }

    /**
     * Returns null when the original reports width -1. Example: a 40x20 original asked for (16,
     * 16) comes back 40 wide and 16 tall.
     */
    public Icon getFixedWidthIcon(int width, int height) {
        Icon originalIcon = getOriginalIcon();
        if(originalIcon.getIconWidth() == -1) return null;
        Image icon = new BufferedImage(originalIcon.getIconWidth(), originalIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = icon.getGraphics();
        originalIcon.paintIcon(new JLabel(), g, 0, 0);
        g.dispose();
        return new ImageIcon(icon.getScaledInstance(originalIcon.getIconWidth(), height, Image.SCALE_SMOOTH));
    }
}
