/*
 * Keeps a set of icons keyed by height and serves icons at any requested size up to 128 pixels.
 * getIcon returns an exact square match, or else scales the largest square icon (or the tallest
 * icon) and caches the result per size, with a second cache per color and size. On screens whose
 * scale factor is above 1 it returns RetinaIcon pairs that paint a high-resolution image under a
 * shrinking transform. Equality and hashing use an id, a name-based UUID over the ARGB pixels of
 * every stored icon, computed once at the end of each constructor. A static flag can make
 * construction throw, and a look-and-feel wrapper keeps disabled icons as RetinaIcons.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.ComponentInputMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.LookAndFeel;
import javax.swing.UIDefaults;
import javax.swing.text.JTextComponent;

import sun.awt.image.ToolkitImage;

/**
 * Class for representing a set of icons with an arbitrary resolutions or sizes. Please always create Icons objects as static final fields
 * so that they get reused.
 * <p/>
 * Icons are displayed at sizes of up to 128 pixels.
 */
public class Icons {

    /**
     * getIcon clamps requests to this, so asking for 256 yields a 128 pixel icon.
     */
    private static final int MAX_ICON_SIZE = 128;
    private static final int MAX_DIMENSION = 2048;

    /**
     * Square icons keyed by side length; only these serve as exact matches and as scaling bases in
     * getIcon. A later icon of the same size replaces an earlier one.
     */
    private Map<Integer, Icon> squareIconsBySize = new HashMap<Integer, Icon>();
    /**
     * Every stored icon keyed by height, in insertion order, so computeId reads the pixels in a
     * fixed order. Two Icons built from the same images in a different order can therefore get
     * different ids.
     */
    private Map<Integer, Icon> iconsByHeight = new LinkedHashMap<Integer, Icon>();   //rectangular icons included here
    /**
     * Assigned by computeId as the last step of each constructor, after both maps are filled.
     */
    private final String id;

    /**
     * Scaled icons made by getIcon, keyed by the clamped size; exact square matches are returned
     * directly and not stored here.
     */
    private Map<Integer, Icon> iconsCache = new HashMap<Integer, Icon>();
    /**
     * Keyed by the size as passed to getIcon(int, Color), before clamping, so sizes 200 and 128
     * make separate entries.
     */
    private Map<ColorAndSize, Icon> coloredIconCache = new HashMap<ColorAndSize, Icon>();

    /**
     * Tallest icon seen; on equal heights the first one stays because the comparison is strict.
     */
    private Icon largestIcon = null;
    /**
     * Shared by all instances and threads; while set, constructors throw IllegalStateException.
     */
    private static AtomicBoolean preventCreation = new AtomicBoolean();

    public String getId() {
        return id;
    }

    /**
     * Sums width times height times 4 bytes over all icons, writes each pixel's ARGB int as four
     * bytes, column by column (x outer, y inner), and hashes the lot with UUID.nameUUIDFromBytes.
     * One 16x16 icon gives 1024 input bytes; identical pixels in the same order give the same id.
     */
    private String computeId() {
        int length = 0;
        for (Icon icon : iconsByHeight.values()) {
            // The buffer is sized from each icon's reported size, while the loop below walks the
            // real image size; the guard further down reports any mismatch.
            length += icon.getIconWidth()*icon.getIconHeight() * 4;
        }
        byte[] idInput = new byte[length];
        int index = 0;
        for (Icon icon : iconsByHeight.values()) {
            Image image;
            if(icon instanceof ImageIcon) {
                image = ((ImageIcon)icon).getImage();
            } else {
                image = IconUtilities.createImageFromIcon(icon);
            }
            BufferedImage bufferedImage = null;
            if(image instanceof BufferedImage) {
                bufferedImage = (BufferedImage) image;
            } else if(image instanceof ToolkitImage) {
                bufferedImage = ((ToolkitImage)image).getBufferedImage();
            }
            // When neither cast gives a BufferedImage, the image is drawn onto a fresh ARGB buffer
            // so getRGB can read it.
            if(bufferedImage == null) {
                bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                bufferedImage.getGraphics().drawImage(image, 0, 0, null);
            }
            int bufferedImageWidth = bufferedImage.getWidth();
            int bufferedImageHeight = bufferedImage.getHeight();
            for (int x = 0; x < bufferedImageWidth; x++) {
                for(int y = 0; y < bufferedImageHeight; y++) {
                    // Since the length and the index are both multiples of 4, checking the index
                    // alone covers all four writes. The message lists each height with its width x
                    // height to show which icon's image disagreed with its reported size.
                    if(idInput.length <= index) {
                        String iconInfo = iconsByHeight.entrySet().stream().map(
                                entry -> String.format("%d:%dx%d", entry.getKey(), entry.getValue().getIconWidth(), entry.getValue().getIconHeight())
                        ).collect(Collectors.joining("; "));
                        throw new ArrayIndexOutOfBoundsException(String.format("Had an array of length %d, but the bufferedImage dimensions were %d x %d = %d. X = %d, Y = %d, available icons = %d, icon sizes: %s",
                                idInput.length, bufferedImageWidth, bufferedImageHeight, bufferedImageWidth*bufferedImageHeight, x, y, iconsByHeight.size(), iconInfo));
                    }
                    int rgb = bufferedImage.getRGB(x, y);
                    // Alpha, red, green, blue, from high byte to low.
                    idInput[index] = (byte) (rgb >> 24);
                    idInput[index + 1] = (byte) (rgb >> 16);
                    idInput[index + 2] = (byte) (rgb >> 8);
                    idInput[index + 3] = (byte) (rgb & 0xFF);
                    index += 4;
                }
            }
        }
        return UUID.nameUUIDFromBytes(idInput).toString();
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, so equal Icons hash alike.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Icons)) return false;
        Icons icons = (Icons) o;
        return Objects.equals(getId(), icons.getId());
    }

    /**
     * Package-private; affects every Icons constructed afterwards, in any thread.
     */
    static void setPreventCreation(boolean preventCreation) {
        Icons.preventCreation.set(preventCreation);
    }


    /**
     * Create an Icons object from an icon.
     *
     * @param icon the icon to use for this Icons object
     */
    public Icons(Icon icon) {
        // Passes the icon as the large one; an icon of height -1 is dropped there, leaving an
        // Icons with no icons whose getIcon returns null.
        this(null, icon);
    }

    /**
     * Null entries are skipped and a later icon with a repeated height replaces the earlier one.
     * An array holding only nulls passes the length check and yields an Icons with no icons.
     */
    public Icons(Icon... icons) {
        // Under tests, only the first two icons are kept.
        if (TestGeneious.isRunningTest()) {
            // only keep the first 2 icons
            Icon[] limitedIcons = new Icon[Math.min(2, icons.length)];
            System.arraycopy(icons, 0, limitedIcons, 0, limitedIcons.length);
            icons = limitedIcons;
        }
        if (icons == null || icons.length == 0) {
            throw new IllegalArgumentException("You must specify at least one icon");
        }
        for (Icon icon : icons) {
            if(icon == null) {
                continue;
            }
            // Checked only after the null skip, so an array of nulls never throws even while
            // creation is prevented.
            if(preventCreation.get()) {
                throw new IllegalStateException("Should not be creating new icons. These should cached earlier and reused");
            }
            if (largestIcon == null || icon.getIconHeight() > largestIcon.getIconHeight()) {
                largestIcon = icon;
            }
            // Rectangular icons go only into iconsByHeight, so getIcon never scales them as a
            // square base.
            if (icon.getIconHeight() == icon.getIconWidth()) {
                //only keep square icons here.
                squareIconsBySize.put(icon.getIconHeight(), icon);
            }
            iconsByHeight.put(icon.getIconHeight(), icon);
        }
        id = computeId();
    }

    public Icons(Icon iconSmall, Icon iconLarge) {
        // Creation goes ahead when both icons are null even while prevented, and otherwise only
        // when not prevented. The small icon is stored first, so on equal heights the large one
        // replaces it in both maps, while largestIcon stays the small one because the comparison
        // is strict.
        if(iconSmall == null && iconLarge == null || !preventCreation.get()) {
            // icons with an unknown height are ignored
            if (iconSmall != null && iconSmall.getIconHeight() == -1) {
                iconSmall = null;
            }
            if (iconLarge != null && iconLarge.getIconHeight() == -1) {
                iconLarge = null;
            }
            for (Icon icon : Arrays.asList(iconSmall, iconLarge)) {
                if (icon == null) {
                    continue;
                }
                if (largestIcon == null || icon.getIconHeight() > largestIcon.getIconHeight()) {
                    largestIcon = icon;
                }
                if (icon.getIconHeight() == icon.getIconWidth()) {
                    //only keep square icons here.
                    squareIconsBySize.put(icon.getIconHeight(), icon);
                }
                iconsByHeight.put(icon.getIconHeight(), icon);
            }
            id = computeId();
        } else {
            throw new IllegalStateException("Should not be creating new icons. These should cached earlier and reused");
        }
    }

    /**
     * Starts from the high-resolution half of a RetinaIcon. On a screen scale of 1.5 with size 16,
     * it builds a 24x24 high-resolution image and a 16x16 standard one, and the RetinaIcon reports
     * 24 / 1.5 = 16.
     */
    private static Icon createScaledIcon(int size, Icon icon) {
        Image image;
        if (icon instanceof RetinaIcon) {
            image = IconUtilities.createImageFromIcon(((RetinaIcon) icon).getAtOriginalSize());
        } else {
            image = IconUtilities.createImageFromIcon(icon);
        }

        double highDpiScale = getScreenScaleFactor();
        if (highDpiScale > 1) {
            return new RetinaIcon(
                    new ImageIcon(scaleImage(image, (int)(size * highDpiScale), (int)(size * highDpiScale))),
                    new ImageIcon(scaleImage(image, size, size)),
                    highDpiScale);
        } else {
            return new ImageIcon(scaleImage(image, size, size));
        }
    }

    /**
     * A RetinaIcon has each half recolored and keeps its scale factor; any other icon is copied to
     * an ImageIcon, recolored only when a color is given.
     */
    private static Icon colorIcon(Icon icon, Color overrideColor) {
        if (icon instanceof RetinaIcon) {
            RetinaIcon retinaIcon = (RetinaIcon) icon;
            ImageIcon originalSize = null;
            ImageIcon atTargetResolution = null;
            if (retinaIcon.getAtScaledSize() != null) {
                atTargetResolution = new ImageIcon(IconUtilities.getColoredImage(retinaIcon.getAtScaledSize().getImage(), overrideColor));
            }
            if (retinaIcon.getAtOriginalSize() != null) {
                originalSize = new ImageIcon(IconUtilities.getColoredImage(retinaIcon.getAtOriginalSize().getImage(), overrideColor));
            }
            // The recolored original-size image goes back in as the high-resolution side, and the
            // scaled one as the standard side.
            return new RetinaIcon(originalSize, atTargetResolution, retinaIcon.getScaleFactor());
        } else {
            Image image = IconUtilities.createImageFromIcon(icon);
            if (overrideColor != null) {
                image = IconUtilities.getColoredImage(image, overrideColor);
            }
            return new ImageIcon(image);
        }
    }



    /**
     * @param saturationAdjustment
     *            The saturation adjustment applied to each icon via
     *            {@link IconUtilities#alterSaturation}.
     * @param alpha
     *            The alpha (opacity) of the icons, where 1 is fully opaque, and
     *            0 is fully transparent.
     * @return A copy of this Icons with each of the contained icons greyed out.
     */
    public Icons asGreyedOut(double saturationAdjustment, final float alpha) {
        // Each icon is painted into an ARGB buffer of its own size with SRC_OVER at the given
        // alpha, and its saturation is then altered. The result goes through the varargs
        // constructor, so it gets its own id and the prevention check applies.
        int i = 0;
        Collection<Icon> iconsToUse = iconsByHeight.size() > 0 ? iconsByHeight.values() : Collections.singleton(largestIcon);
        Icon[] allIconsGrey = new Icon[iconsToUse.size()];
        for (Icon icon : iconsToUse) {
            Image image = new BufferedImage(icon.getIconWidth(),
                    icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

            Graphics2D g = (Graphics2D) image.getGraphics();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    alpha));
            icon.paintIcon(new JLabel(), g, 0, 0);
            // Releases the buffer's graphics before alterSaturation reads the image.
            g.dispose();
            Image returnImage = IconUtilities.alterSaturation(image, saturationAdjustment);
            allIconsGrey[i] = new ImageIcon(returnImage);
            i++;
        }
        return new Icons(allIconsGrey);
    }

    /**
     * Takes the largest scale of all screens, so a 1.0 monitor beside a 2.0 one gives 2.0. It is
     * recomputed on every call, including each cache lookup.
     */
    private static double getScreenScaleFactor() {
        if(Geneious.isHeadless()) {
            return 1.0;
        }
        double highDpiScale = 1.0;
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        if(!environment.isHeadlessInstance()) {
            GraphicsDevice[] devices = environment.getScreenDevices();
            for (GraphicsDevice device : devices) {
                highDpiScale = Math.max(highDpiScale, SystemUtilities.getHighDPIScale(device));
            }
        }
        return highDpiScale;
    }

    public synchronized Icon getIcon16() {
        return getIcon(16);
    }

    public synchronized Icon getIcon24() {
        return getIcon(24);
    }

    public synchronized Icon getIcon32() {
        return getIcon(32);
    }

    /**
     * Get the original icon in this Icons object.  This will be the tallest
     * icon in the Icons object, without any scaling.
     * @return largest icon from Icons object, unscaled.
     * null if no icons
     */
    public Icon getOriginalIconUnscaled() {
        return largestIcon;

    }

    public Icon getOriginalIcon() {
        // Builds a new scaled image on every call; nothing is cached here.
        if (largestIcon != null && GuiUtilities.getScaleFactor() > 1.0f) {
            // scale to the Geneious scale factor, capped at 2048 pixels per dimension
            int newH = Math.min(2048, (int) (largestIcon.getIconHeight() * GuiUtilities.getScaleFactor()));
            int newW = Math.min(2048, (int) (largestIcon.getIconWidth() * GuiUtilities.getScaleFactor()));
            Image img = IconUtilities.createImageFromIcon(largestIcon);
            return new ImageIcon(scaleImage(img, newW, newH));
        }
        return largestIcon;
    }

    /**
     * Method is like getOriginalIcon, but it will scale icon if screen is retina,
     * and it will return a retina icon if device is retina
     * @return icon scaled for retina if necessary.
     * null if no icons
     */
    public Icon getOriginalIconForRetina() {
        // Treats the largest icon as a double-resolution asset of an icon half its height.
        if (largestIcon == null) {
            return null;
        }

        double highDpiScale = getScreenScaleFactor();
        // Integer division: a 64 high icon looks up height 32, of any shape.
        Icon unscaledIcon = iconsByHeight.get(largestIcon.getIconHeight()/2); //icon at half the largest height, can be null
        if (highDpiScale > 1) {
            Icon greatestIcon = largestIcon;
            // At scale 1.5 a 64x64 icon becomes 48x48, and the RetinaIcon then reports 48 / 1.5 =
            // 32.
            if (highDpiScale != 2) {
                // the largest icon is treated as 2x, so rescale it for other scale factors
                Image greatestImage = IconUtilities.createImageFromIcon(greatestIcon);
                Image newImage = greatestImage.getScaledInstance((int) (greatestIcon.getIconWidth() * highDpiScale / 2.0),
                        (int) (greatestIcon.getIconHeight() * highDpiScale / 2.0), Image.SCALE_SMOOTH);
                greatestIcon = new ImageIcon(newImage);
            }
            // A null unscaledIcon makes RetinaIcon derive the standard image by scaling the
            // high-resolution one down.
            return new RetinaIcon(greatestIcon, unscaledIcon, highDpiScale);
        } else if (unscaledIcon != null) {
            return unscaledIcon;
        } else {

            Image image = IconUtilities.createImageFromIcon(largestIcon);
            // Without a stored half-height icon, a 64x48 icon is scaled to 32x24, as a new image
            // on each call.
            return new ImageIcon(scaleImage(image, largestIcon.getIconWidth() / 2, largestIcon.getIconHeight() / 2));
        }
    }

     public Icon getIcon(int size, Color overrideColor)
     {
         // A null result from getIcon(size) is not cached, so it is looked up again on the next
         // call.
         Icon cachedColoredIcon = coloredIconCache.get(new ColorAndSize(overrideColor, size));
         if(cachedColoredIcon == null) {
             Icon icon = getIcon(size);
             if(icon != null) {
                 Icon coloredIcon = colorIcon(icon, overrideColor);
                 coloredIconCache.put(new ColorAndSize(overrideColor, size), coloredIcon);
                 return coloredIcon;
             }
             return null;
         }
         return cachedColoredIcon;
     }


     public synchronized Icon getIcon(int size)
    {
        // Clamping comes before the zero check, so 0 becomes 16.
        size = Math.min(MAX_ICON_SIZE, size);
        if(size == 0) {
            size = 16;
        }

        // The icon getCachedIcon returns is used as is and never stored in iconsCache here.
        Icon cachedIcon = getCachedIcon(size);
        if (cachedIcon != null) {
            return cachedIcon;
        }

        Icon baseIcon;
        // With squares 16 and 48, a request for 24 scales the 48 down and a request for 128 scales
        // it up. A taller rectangular icon is ignored while any square exists.
        if (!squareIconsBySize.isEmpty()) {
            // We don't want to scale up from a non-square base as it will squash the icon
            List<Integer> sizes = new ArrayList<Integer>(squareIconsBySize.keySet());
            Collections.sort(sizes);
            baseIcon = squareIconsBySize.get(sizes.get(sizes.size() - 1));
        }
        else if (largestIcon != null) {
            baseIcon = largestIcon;
        }
        else {
            return null;
        }

        Icon newIcon = createScaledIcon(size, baseIcon);
        // The cached icon keeps the screen scale that held when it was made; later calls for this
        // size return it unchanged.
        iconsCache.put(size, newIcon);
        return newIcon;
    }

    /**
     * Checks the scaled-icon cache first, then stored squares. On a screen scale of 2, size 16
     * needs a stored 32 square, with the stored 16 (or null) as the standard side. A stored 16
     * alone then gives null, so getIcon scales the largest square instead. Each hit builds a new
     * RetinaIcon.
     */
    private Icon getCachedIcon(int size) {
        if (iconsCache.containsKey(size)) {
            return iconsCache.get(size);
        }
        double highDpiScale = getScreenScaleFactor();
        if (highDpiScale > 1) {
            // The product is truncated: scale 1.25 with size 18 looks up 22.
            Icon greatestIcon = squareIconsBySize.get((int) (size * highDpiScale));
            Icon unscaledIcon = squareIconsBySize.get(size);
            if (greatestIcon != null) {
                return new RetinaIcon(greatestIcon, unscaledIcon, highDpiScale);
            }
        } else {
            Icon unscaledIcon = squareIconsBySize.get(size);
            if (unscaledIcon != null) {
                return unscaledIcon;
            }
        }
        return null;
    }

    /**
     * Waits for the image to load through a MediaTracker, then draws a smoothly scaled copy into a
     * new ARGB buffer of exactly width by height. An interruption only ends the wait and drawing
     * goes on.
     */
    private static Image scaleImage(Image image, int width, int height) {
        MediaTracker mediaTracker = new MediaTracker(PointlessJPanelHolder.pointlessPanelForMediaTracker);
        if (image == null) {
            throw new NullPointerException("Image cannot be null");
        }
        mediaTracker.addImage(image, 0);
        try {
            mediaTracker.waitForAll();
        } catch (InterruptedException e) {
            //don't care
        }
        BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = newImage.createGraphics();
        g2d.drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, PointlessJPanelHolder.pointlessPanelForMediaTracker);
        return newImage;
    }

    /**
     * The panel is created on first use, when scaleImage first touches this nested class.
     */
    private static class PointlessJPanelHolder {
        /**
         * Reference component for the {@link java.awt.MediaTracker} used when scaling images.
         */
        public static final JPanel pointlessPanelForMediaTracker = new JPanel();
    }

    /**
     * Pairs a high-resolution image with a standard one and reports its size as the
     * high-resolution size divided by the scale factor. getImage and painting on a standard-scale
     * device use the standard image.
     */
    private static class RetinaIcon extends ImageIcon {

        private final ImageIcon hiResIcon;
        private final ImageIcon stdResIcon;
        private double scaleFactor;

        /**
         * Non-ImageIcon inputs are turned into images. A null standard icon is made by scaling the
         * high-resolution one down, so 32x32 at scale 2 gives 16x16.
         */
        public RetinaIcon(Icon hiResIcon, Icon stdResIcon, double scaleFactor) {
            this.scaleFactor = scaleFactor;

            if (hiResIcon instanceof ImageIcon) {
                this.hiResIcon = (ImageIcon) hiResIcon;
            } else {
                this.hiResIcon = new ImageIcon(IconUtilities.createImageFromIcon(hiResIcon));
            }

            if (stdResIcon != null) {
                if (stdResIcon instanceof ImageIcon) {
                    this.stdResIcon = (ImageIcon)stdResIcon;
                } else {
                    this.stdResIcon = new ImageIcon(IconUtilities.createImageFromIcon(stdResIcon));
                }
            } else {
                // no standard resolution icon given, so scale down the high resolution one
                Image image = this.hiResIcon.getImage();
                Image newImage = image.getScaledInstance(
                        (int) (hiResIcon.getIconWidth() / scaleFactor),
                        (int) (hiResIcon.getIconHeight() / scaleFactor),
                        Image.SCALE_SMOOTH);
                this.stdResIcon = new ImageIcon(newImage);
            }
        }

        public ImageIcon getAtOriginalSize() {
            return hiResIcon;
        }

        public ImageIcon getAtScaledSize() {
            return stdResIcon;
        }

        public double getScaleFactor() {
            return scaleFactor;
        }

        @Override
        public int getIconWidth() {
            // Truncated: 48 / 1.5 gives 32, and 50 / 1.5 gives 33.
            return (int) (hiResIcon.getIconWidth() / scaleFactor);
        }

        @Override
        public int getIconHeight() {
            return (int) (hiResIcon.getIconHeight() / scaleFactor);
        }

        @Override
        public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
            GraphicsConfiguration c2 = null;

            // Falls back to the main frame's configuration when the component is missing or has
            // none; if neither exists the standard image is painted.
            if (c == null || c.getGraphicsConfiguration() == null || c.getGraphicsConfiguration() == null) {

                if (GuiUtilities.getMainFrame() != null) {
                    c2 = GuiUtilities.getMainFrame().getGraphicsConfiguration();
                }
            } else {
                c2 = c.getGraphicsConfiguration();
            }

            // Shrinks the transform by the scale factor and multiplies the position by it, so at
            // scale 2 an x of 10 is drawn at 20 in shrunk space, which lands at logical 10. The
            // old transform is restored so later painting on the same Graphics is unaffected.
            if (c2 != null && SystemUtilities.getHighDPIScale(c2.getDevice()) > 1) {
                Graphics2D g2 = (Graphics2D) g;
                AffineTransform origTransform = g2.getTransform();
                g2.scale(1.0 / scaleFactor, 1.0 / scaleFactor);
                hiResIcon.paintIcon(c, g, (int) (x * scaleFactor), (int) (y * scaleFactor));
                g2.setTransform(origTransform);
            } else {
                stdResIcon.paintIcon(c, g, x, y);
            }
        }

        @Override
        public Image getImage() {
            return stdResIcon.getImage();
        }
    }

    /**
     * Key for the colored cache; a null color is allowed because equals and hashCode use Objects.
     */
    private static class ColorAndSize {
        Color color;
        int size;

        public ColorAndSize(Color aColor, int aSize) {
            color = aColor;
            size = aSize;
        }
        public Color getColor() { return color;}
        public int getSize() { return size;}

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;

            // getClass comparison means only exact ColorAndSize instances can match.
            if (other == null || getClass() != other.getClass()) return false;

            ColorAndSize that = (ColorAndSize) other;
            return this.size == that.size && Objects.equals(this.color, that.color);
        }

        @Override
        public int hashCode() {
            return Objects.hash(color, size);
        }
    }

    /**
     * Wraps a {@link LookAndFeel} so that the disabled icons created for a {@link RetinaIcon}
     * are themselves {@link RetinaIcon}s. Everything else is delegated to the wrapped look and feel.
     */
    static class RetinaIconsLookAndFeelWrapper extends LookAndFeel {
        /**
         * Target of every instance method this wrapper forwards.
         */
        private LookAndFeel wrapped;
        public RetinaIconsLookAndFeelWrapper(LookAndFeel toWrap) {
            wrapped = toWrap;
        }


        /**
         * These static helpers only call LookAndFeel's own static versions; static methods are not
         * overridden, so they never involve the wrapped instance.
         */
        public static void installColors(JComponent c, String defaultBgName, String defaultFgName) {
            LookAndFeel.installColors(c, defaultBgName, defaultFgName);
        }

        public static void installColorsAndFont(JComponent c, String defaultBgName, String defaultFgName, String defaultFontName) {
            LookAndFeel.installColorsAndFont(c, defaultBgName, defaultFgName, defaultFontName);
        }

        public static void installBorder(JComponent c, String defaultBorderName) {
            LookAndFeel.installBorder(c, defaultBorderName);
        }


        public static void uninstallBorder(JComponent c) {
            LookAndFeel.uninstallBorder(c);
        }

        public static void installProperty(JComponent c, String propertyName, Object propertyValue) {
            LookAndFeel.installProperty(c, propertyName, propertyValue);
        }

        public static JTextComponent.KeyBinding[] makeKeyBindings(Object[] keyBindingList) {
            return LookAndFeel.makeKeyBindings(keyBindingList);
        }

        public static InputMap makeInputMap(Object[] keys) {
            return LookAndFeel.makeInputMap(keys);
        }

        public static ComponentInputMap makeComponentInputMap(JComponent c, Object[] keys) {
            return LookAndFeel.makeComponentInputMap(c, keys);
        }

        public static void loadKeyBindings(InputMap retMap, Object[] keys) {
            LookAndFeel.loadKeyBindings(retMap, keys);
        }

        public static Object makeIcon(Class<?> baseClass, String gifFile) {
            return LookAndFeel.makeIcon(baseClass, gifFile);
        }

        @Override
        public LayoutStyle getLayoutStyle() {
            return wrapped.getLayoutStyle();
        }

        @Override
        public void provideErrorFeedback(Component component) {
            wrapped.provideErrorFeedback(component);
        }

        public static Object getDesktopPropertyValue(String systemPropertyName, Object fallbackValue) {
            return LookAndFeel.getDesktopPropertyValue(systemPropertyName, fallbackValue);
        }

        @Override
        public Icon getDisabledIcon(JComponent component, Icon icon) {
            if(icon instanceof RetinaIcon) {
                return new RetinaIcon(
                        wrapped.getDisabledIcon(component, ((RetinaIcon)icon).getAtOriginalSize()),
                        wrapped.getDisabledIcon(component, ((RetinaIcon)icon).getAtScaledSize()),
                        ((RetinaIcon)icon).getScaleFactor());
            }
            return wrapped.getDisabledIcon(component, icon);
        }

        @Override
        public Icon getDisabledSelectedIcon(JComponent component, Icon icon) {
            // The wrapped look and feel is asked with the whole icon first and its answer is kept
            // if already a RetinaIcon. Otherwise a RetinaIcon input is rebuilt from its separately
            // disabled halves and the first answer is discarded.
            Icon retinaIcon = wrapped.getDisabledSelectedIcon(component, icon);
            if(retinaIcon instanceof RetinaIcon) {
                return retinaIcon;
            }
            if(icon instanceof RetinaIcon) {
                return new RetinaIcon(
                        wrapped.getDisabledSelectedIcon(component, ((RetinaIcon)icon).getAtOriginalSize()),
                        wrapped.getDisabledSelectedIcon(component, ((RetinaIcon)icon).getAtScaledSize()),
                        ((RetinaIcon)icon).getScaleFactor());
            }
            return retinaIcon;
        }

        @Override
        public String getName() {
            return wrapped.getName();
        }

        @Override
        public String getID() {
            return wrapped.getID();
        }

        @Override
        public String getDescription() {
            return wrapped.getDescription();
        }

        @Override
        public boolean getSupportsWindowDecorations() {
            return wrapped.getSupportsWindowDecorations();
        }

        @Override
        public boolean isNativeLookAndFeel() {
            return wrapped.isNativeLookAndFeel();
        }

        @Override
        public boolean isSupportedLookAndFeel() {
            return wrapped.isSupportedLookAndFeel();
        }

        /**
         * Forwarded, so installing the wrapper runs the wrapped look and feel's own setup and
         * teardown.
         */
        @Override
        public void initialize() {
            wrapped.initialize();
        }

        @Override
        public void uninitialize() {
            wrapped.uninitialize();
        }

        @Override
        public UIDefaults getDefaults() {
            // Defaults come entirely from the wrapped look and feel, so installing the wrapper
            // changes only disabled-icon handling among the methods shown.
            return wrapped.getDefaults();
        }

        @Override
        public String toString() {
            return wrapped.toString();
        }
    }

}
