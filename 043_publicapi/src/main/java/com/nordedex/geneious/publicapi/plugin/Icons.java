package com.nordedex.geneious.publicapi.plugin;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons in several sizes - <b>never edit them in place</b> always create a new
 * {@link Icon} based on the previous one.
 */
public class Icons {

    /**
     * Icons - if you specify one like in the single icon constructor, it is
     * used as the large icon and the other sizes will be generated from it.
     */
    private Icon icon32 = null;
    private Icon icon24 = null;
    private Icon icon16 = null;

    /**
     * This is a reference to the icon that was originally passed in.  If we call {@link #generateSizes}
     * then {@link #originalIcon} will not get modified.
     */
    private Icon originalIcon = null;

    /**
     * Counts constructed instances, readable only within the package.
     */
    private static AtomicInteger instanceCount = new AtomicInteger();

    static int getInstanceCount() {
        return instanceCount.get();
    }

    /**
     * Create an Icons with the given icon.
     *
     * @param icon an icon that you would like to have scaled to fit the various sizes
     */
    public Icons(Icon icon) {
        // The single icon becomes the large icon; the small one is generated on demand.
        this(null, icon);

        // If the icon's height is -1, the delegate discarded it and left originalIcon null. This
        // keeps the passed icon retrievable anyway.
        originalIcon = icon;
        instanceCount.incrementAndGet();
    }

    /**
     * Create an Icons with the given icons.
     *
     * @param icon16 The icon should be 16x16 pixels. If it is not it will be scaled,
     *               which may not look very good.
     * @param icon32 icon should be 32x32. If it is not it will be scaled,
     *               which may not look very good.
     */
    public Icons(Icon icon16, Icon icon32) {
        instanceCount.incrementAndGet();
        // icons of unknown size are treated as missing
        if(icon16!=null && icon16.getIconHeight()==-1){
            icon16=null;
        }
        if(icon32!=null && icon32.getIconHeight()==-1){
            icon32=null;
        }
        this.icon32 = icon32;
        // The 24 slot starts as the large icon and is rescaled by generateSizes because its size
        // will not be 24.
        icon24 = icon32;
        this.icon16 = icon16;
        // The original prefers the large icon and falls back to the small one.
        if (icon24 != null) {
            originalIcon = icon24;
        } else {
            originalIcon = this.icon16;
        }
    }

    /**
     * @return an icon of 16x16 pixels suitable for most toolbar and services tree use
     */
    public synchronized Icon getIcon16() {
        // Generation runs at most once; afterwards the stored icon is returned whatever its size.
        if (icon16 == null || (icon16.getIconHeight() != 16 || icon16.getIconWidth() != 16)) {
            generateSizes();
        }
        return icon16;
    }

    /**
     * @return an icon that is suited for use as a 24 x 24 icon.
     */
    public synchronized Icon getIcon24() {
        if (icon24 == null || (icon24.getIconHeight() != 24 || icon24.getIconWidth() != 24)) {
            generateSizes();
        }
        return icon24;
    }

    /**
     * @return an icon that is suited for use as a 32x32 icon.
     */
    public synchronized Icon getIcon32() {
        if (icon32 == null || (icon32.getIconHeight() != 32 || icon32.getIconWidth() != 32)) {
            generateSizes();
        }
        return icon32;
    }

    /**
     * Get the original icon that was passed in.  This method will return the same icon that was passed in to the
     * constructor regardless of whether {@link #getIcon(int)} has been called to generate icons of the various sizes.
     *
     * @return the original icon passed in to this class.
     */
    public Icon getOriginalIcon() {
        return originalIcon;
    }

    /**
     * Get an icon of the specified size. If neither the small nor the large icon has that size, the large icon
     * is scaled to it.
     *
     * @param size the height or width of the requested icon in pixels. Icons are square so both will be equal to this.
     * @return the requested icon, or null if this has no icons
     */
    public synchronized Icon getIcon(int size) {
        // An exact match skips rendering. Icon 24 is not checked, so a request for 24 returns a
        // new scaled icon.
        if(icon16 != null && icon16.getIconHeight() == size && icon16.getIconWidth() == size) {
            return icon16;
        }
        if(icon32 != null && icon32.getIconHeight() == size && icon32.getIconWidth() == size) {
            return icon32;
        }
        // After this, icon32 is null only if both icons were missing.
        generateSizes();
        if(icon32 == null) {
            return null;
        }
        // Draws into an ABGR buffer to keep transparency, then scales smoothly to the requested
        // size.
        Image image = new BufferedImage(icon32.getIconWidth(), icon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = image.getGraphics();
        icon32.paintIcon(null, g, 0, 0);
        g.dispose();
        return new ImageIcon(image.getScaledInstance(size,size, Image.SCALE_SMOOTH));
    }


    private boolean sizesGenerated = false;

    /**
     * Generate different sized icons. If only one size is provided then create the other sizes from it
     */
    private synchronized void generateSizes() {
        // Does nothing if both icons are missing, so every getter then returns null.
        if((icon16 != null || icon32 != null) && !sizesGenerated ) {
            Image image;
            // Only the large icon was given. The 24 slot still refers to it and is scaled down
            // below.
            if (icon16 == null) {
                image =  new BufferedImage(icon32.getIconWidth(), icon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                Graphics g = image.getGraphics();
                icon32.paintIcon(null, g, 0, 0);
                g.dispose();
                icon16 = new ImageIcon(image.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
            }
            else if (icon32 == null) {
                image = new BufferedImage(icon16.getIconWidth(), icon16.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                Graphics g = image.getGraphics();
                icon16.paintIcon(null, g, 0, 0);
                g.dispose();
                icon32 = new ImageIcon(image.getScaledInstance(32, 32, Image.SCALE_SMOOTH));
                icon24 = new ImageIcon(image.getScaledInstance(24, 24, Image.SCALE_SMOOTH));
            }
            else {
                 //Image needed for manual scaling later
                image = new BufferedImage(icon32.getIconWidth(), icon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                Graphics g = image.getGraphics();
                icon32.paintIcon(null, g, 0, 0);
                g.dispose();
            }

            // rescale any icon that does not have its expected size
            if(icon32.getIconHeight() != 32 || icon32.getIconWidth() != 32) {
                icon32 = new ImageIcon(image.getScaledInstance(32,32, Image.SCALE_SMOOTH));
            }
            // With a large icon given, the 24 slot is always rescaled here from the large image.
            if(icon24.getIconHeight() != 24 || icon24.getIconWidth() != 24) {
                icon24 = new ImageIcon(image.getScaledInstance(24,24, Image.SCALE_SMOOTH));
            }
            // A supplied small icon of the wrong size is replaced from the image drawn above,
            // which is the large icon's whenever both were given.
            if(icon16.getIconHeight() != 16 || icon16.getIconWidth() != 16) {
                icon16 = new ImageIcon(image.getScaledInstance(16,16, Image.SCALE_SMOOTH));
            }
            // Marks the sizes as generated, so later calls return at once.
            sizesGenerated = true;
        }
    }


}
