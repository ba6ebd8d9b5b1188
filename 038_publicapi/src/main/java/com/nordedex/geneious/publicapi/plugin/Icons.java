package com.nordedex.geneious.publicapi.plugin;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Use this class to associate an icon with a plugin. If an icon of the correct dimension is not available the size will be approximated.
 */
public class Icons {
    /**
     * Before initialise() runs, icon24 refers to the same object as icon32 and has whatever size
     * that icon has.
     */
    private Icon icon32 = null;
    private Icon icon24 = null;
    private Icon icon16 = null;
    private Icon originalIcon = null;

    /**
     * Shared across all instances. Atomic because constructors may run on any thread.
     */
    private static AtomicInteger numberOfIconsCreated = new AtomicInteger();

    /**
     * @return The value of the counter of Icons objects created within this JVM lifespan
     */
    static int getNumberOfIconsCreated() {
        return numberOfIconsCreated.get();
    }

    /**
     * Prefer to pass in a 16x16 and a 32x32 icon using the alternate constructor.
     *
     * @param icon the icon of your plugin, used as the large icon
     */
    public Icons(Icon icon) {
        this(null, icon);
        // Keeps the argument as the original, even when the two-argument constructor discarded it
        // for reporting height -1.
        originalIcon = icon;
        numberOfIconsCreated.incrementAndGet();
    }

    /**
     * @param icon16 16x16 icon of your plugin
     * @param icon32 32x32 icon of your plugin
     */
    public Icons(Icon icon16, Icon icon32) {
        numberOfIconsCreated.incrementAndGet();
        // An icon reporting height -1 is dropped and treated as absent. An ImageIcon reports -1
        // when its image failed to load.
        if(icon16 != null && icon16.getIconHeight() == -1) {
            icon16 = null;
        }
        if(icon32 != null && icon32.getIconHeight() == -1) {
            icon32 = null;
        }
        this.icon32 = icon32;
        this.icon24 = icon32;
        this.icon16 = icon16;

        // The larger icon is preferred as the original, and the 16x16 one is used only when no
        // large icon was given.
        if (this.icon24 != null) {
            originalIcon = this.icon24;
        } else {
            originalIcon = this.icon16;
        }
    }

    /**
     * @return 16x16 icon associated with this object.
     */
    public synchronized Icon getIcon16() {
        // If the stored icon is missing or the wrong size, it is regenerated. initialise() runs at
        // most once, and after it all three sizes are exact. If both inputs were absent, this
        // returns null.
        if(icon16 == null || icon16.getIconHeight() != 16 || icon16.getIconWidth() != 16) {
            initialise();
        }
        return icon16;
    }

    /**
     * @return 24x24 icon associated with this object. If none has been specified, a 24x24 will be generated from the available icons.
     */
    public synchronized Icon getIcon24() {
        if(icon24 == null || icon24.getIconHeight() != 24 || icon24.getIconWidth() != 24) {
            initialise();
        }
        return icon24;
    }

    /**
     * @return 32x32 icon associated with this object.  If none has been specified a 32x32 will be generated from the available icons.
     */
    public synchronized Icon getIcon32() {
        if(icon32 == null || icon32.getIconHeight() != 32 || icon32.getIconWidth() != 32) {
            initialise();
        }
        return icon32;
    }

    /**
     * Allows the user of this class to reconstruct these icons if necessary. This icon is the icon that was passed into
     * the constructor when creating this object.
     *
     * @return The icon which was originally passed into the constructor to create this object
     */
    public Icon getOriginalIcon() {
        return originalIcon;
    }

    /**
     * @param size The desired size of the icon.
     * @return An icon of the desired size
     */
    public synchronized Icon getIcon(int size) {
        // An exact-size match returns the stored instance. Any other size is scaled from icon32,
        // producing a new uncached ImageIcon on every call.
        if(icon16 != null && icon16.getIconHeight() == size && icon16.getIconWidth() == size) {
            return icon16;
        }
        if(icon32 != null && icon32.getIconHeight() == size && icon32.getIconWidth() == size) {
            return icon32;
        }
        initialise();
        if(icon32 == null) {
            return null;
        }
        // The icon is painted into an ARGB buffer at its own size and then scaled. For example,
        // getIcon(48) on a 32x32 icon yields a smooth 48x48 upscale.
        BufferedImage bi = new BufferedImage(icon32.getIconWidth(), icon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = bi.getGraphics();
        icon32.paintIcon(null, g, 0, 0);
        g.dispose();

        return new ImageIcon(bi.getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

    private boolean isInitialised = false;
    private synchronized void initialise() {
        // Does nothing when both inputs were absent, which leaves every getter returning null.
        // isInitialised makes later calls no-ops.
        if((icon16 != null || icon32 != null) && !isInitialised) {
            BufferedImage bi;

            // Only the large icon was given, so the 16x16 is derived from it. icon24 still aliases
            // icon32 and is resized below.
            if(icon16 == null) {
                //scale it down
                bi = new BufferedImage(icon32.getIconWidth(), icon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                Graphics g = bi.getGraphics();
                icon32.paintIcon(null, g, 0, 0);
                g.dispose();

                icon16 = new ImageIcon(bi.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
            } else if(icon32 == null) {
                //scale it up
                bi = new BufferedImage(icon16.getIconWidth(), icon16.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                Graphics g = bi.getGraphics();
                icon16.paintIcon(null, g, 0, 0);
                g.dispose();

                icon32 = new ImageIcon(bi.getScaledInstance(32, 32, Image.SCALE_SMOOTH));
                icon24 = new ImageIcon(bi.getScaledInstance(24, 24, Image.SCALE_SMOOTH));
            } else {
                //scale them both
                bi = new BufferedImage(icon32.getIconWidth(), icon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                Graphics g = bi.getGraphics();
                icon32.paintIcon(null, g, 0, 0);
                g.dispose();
            }

            // Normalises sizes. For example, a 64x64 icon32 is replaced by a 32x32 scaled from bi.
            if(icon32.getIconHeight() != 32 || icon32.getIconWidth() != 32) {
                icon32 = new ImageIcon(bi.getScaledInstance(32, 32, Image.SCALE_SMOOTH));
            }
            if(icon24.getIconHeight() != 24 || icon24.getIconWidth() != 24) {
                icon24 = new ImageIcon(bi.getScaledInstance(24, 24, Image.SCALE_SMOOTH));
            }
            if(icon16.getIconHeight() != 16 || icon16.getIconWidth() != 16) {
                icon16 = new ImageIcon(bi.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
            }

            isInitialised = true;
        }
    }
}
