/*
 * Wraps a set of icons so every size request returns the original icon redrawn at its own width
 * and stretched or squeezed to the requested height. For example, a 40x20 original gives 40x16
 * from getIcon16 and 40x32 from getIcon32.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.core.Icons;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class FixedWidthIcons extends Icons {
    public FixedWidthIcons(Icons icons) {
        super(icons.getOriginalIcon());
    }

    @Override
    public final Icon getIcon16() {
        return getScaledIcon(16);
    }

    @Override
    public final Icon getIcon32() {
        return getScaledIcon(32);
    }

    @Override
    public final Icon getOriginalIcon() {
        return super.getOriginalIcon();
    }

    @Override
    public final Icon getIcon(int height) {
        getOriginalIcon().getIconWidth();
        return getScaledIcon(height);
    }

    public final Icon getScaledIcon(int height) {
        Icon originalIcon = getOriginalIcon();
        // The icon is painted into an ARGB buffer of its own size because an Icon need not be an
        // image; the new JLabel only fills paintIcon's component argument.
        Image image = new BufferedImage(originalIcon.getIconWidth(), originalIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        originalIcon.paintIcon(new JLabel(), image.getGraphics(), 0, 0);
        // Only the height is changed, so the width stays fixed and the aspect ratio is not kept.
        return new ImageIcon(image.getScaledInstance(originalIcon.getIconWidth(), height, Image.SCALE_SMOOTH));
    }
}
