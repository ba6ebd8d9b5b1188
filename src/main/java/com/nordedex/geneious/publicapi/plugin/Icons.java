/*
 * Holds the source icons for one item and serves icons at requested sizes. Each size is taken from
 * an exact square match or scaled smoothly from the largest square source, or else from the
 * tallest icon. When the highest display DPI scale is above 1, results are RetinaIcon wrappers
 * that pair a high-resolution image with a standard one and paint the sharper one through a scaled
 * transform. Identity is a name-based UUID over all source pixels, so instances built from
 * identical pixels are equal. Scaled and colored results are cached per instance. A static flag
 * can forbid building new instances, and a nested LookAndFeel wrapper keeps disabled RetinaIcons
 * in both resolutions.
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
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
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
 * A set of icons for an item at one or more sizes, from which icons of other sizes are scaled and cached on demand.
 *
 */
public class Icons {
    /**
     * Upper bound on the size getIcon will produce; a request for 200 is served at 128.
     */
    private static final int MAX_SIZE = 128;
    /**
     * Cap on each dimension when getOriginalIcon scales up for a scale factor above 1.
     */
    private static final int MAX_DIMENSION = 2048;
    /**
     * Square icons.
     */
    private Map<Integer, Icon> squareIcons = new HashMap<Integer, Icon>();
    /**
     * These are icons of any height and width
     */
    private Map<Integer, Icon> iconsBySize = new LinkedHashMap<Integer, Icon>(); // LinkedHashMap so inserts in defined order and not hash order

    /**
     * Fixed at construction from the pixel content of iconsBySize, and the sole basis of equals
     * and hashCode.
     */
    private final String id;
    /**
     * The tallest icon supplied to a constructor. Because the comparison is strict, the first of
     * several equally tall icons is kept.
     */
    private Icon originalIcon;
    //maps static icon size to icon of that size;
    private Map<Integer, Icon> cachedIconsBySize = new HashMap<Integer, Icon>();


    /**
     * Keyed by the size exactly as passed to getIcon(int, Color), before clamping, so sizes 200
     * and 128 occupy separate entries even though they yield the same base icon.
     */
    private Map<ColorAndSize, Icon> colorCache = new HashMap<ColorAndSize, Icon>();


    /**
     * Holder class so the panel is created only on the first scaleImage call and then shared by
     * every MediaTracker.
     */
    private static class PointlessJPanelHolder {
        //needed for MediaTracker
        public static final JPanel pointlessPanelForMediaTracker = new JPanel();
    }

    public String getId() {
        return id;
    }

    /**
     * Serialises every pixel of every icon in iconsBySize as four bytes each, in alpha, red,
     * green, blue order, walking columns outer and rows inner. It then derives a name-based UUID
     * from the bytes. For a 16x16 and a 32x32 icon the buffer holds 16*16*4 + 32*32*4 = 5120
     * bytes.
     */
    private String computeId() {
        // Sized from the icons' reported dimensions; the pixels copied below come from the backing
        // image, which may differ.
        int totalSize = 0;
        for (Icon icon : iconsBySize.values()) {
            totalSize += icon.getIconWidth() * icon.getIconHeight() * 4;
        }
        byte[] allPixels = new byte[totalSize];
        int currentByte = 0;

        for (Icon icon : iconsBySize.values()) {
            Image image;
            if(icon instanceof ImageIcon) {
                image = ((ImageIcon)icon).getImage();
            }
            else {
                // Non-ImageIcon icons are rendered to an image so their pixels can be read.
                image = IconUtilities.createImageFromIcon(icon);
            }
            BufferedImage bufferedImage = null;
            if(image instanceof BufferedImage) {
                bufferedImage = (BufferedImage) image;
            }
            else if(image instanceof ToolkitImage) {
                bufferedImage = ((ToolkitImage)image).getBufferedImage();
            }
            // Images that expose no BufferedImage are drawn into a new ARGB buffer so getRGB can
            // read them.
            if(bufferedImage == null) {
                bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                bufferedImage.getGraphics().drawImage(image, 0, 0, null);
            }

            int width = bufferedImage.getWidth();
            int height = bufferedImage.getHeight();
            for(int x = 0; x < width; x++) {
                for(int y = 0; y < height; y++) {
                    // Raised when the backing images hold more pixels than the icons reported. The
                    // message lists each height key with its icon dimensions to show which icon
                    // disagreed.
                    if(allPixels.length <= currentByte) {
                        String iconDimensions = iconsBySize.entrySet().stream().map(entry ->
                                String.format("%d:%dx%d", entry.getKey(), entry.getValue().getIconWidth(), entry.getValue().getIconHeight())
                        ).collect(Collectors.joining("; "));
                        throw new ArrayIndexOutOfBoundsException(String.format("Had an array of length %d, but the bufferedImage dimensions were %d x %d = %d. X = %d, Y = %d, available icons = %d, icon sizes: %s",
                                allPixels.length, width, height, width * height, x, y, iconsBySize.size(), iconDimensions
                        ));
                    }
                    int arbgPixel = bufferedImage.getRGB(x, y);
                    // Shifting the packed ARGB int and casting keeps the low eight bits, so these
                    // four lines store alpha, red, green and blue.
                    allPixels[currentByte] = (byte) (arbgPixel >> 24);
                    allPixels[currentByte + 1] = (byte) (arbgPixel >> 16);
                    allPixels[currentByte + 2] = (byte) (arbgPixel >> 8);
                    allPixels[currentByte + 3] = (byte) (arbgPixel);
                    currentByte += 4;
                }
            }
        }
        UUID uuid = UUID.nameUUIDFromBytes(allPixels);
        return uuid.toString();
    }

    /**
     * Consistent with equals, since both depend only on the pixel-derived id.
     */
    @Override
    public int hashCode() {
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
     * When disabled, trying to create a new Icons object instead of using one created earlier throws an exception with a helpful message.
     *
     * @param creationDisabled True if icon creation should be disabled
     */
    static void setCreationDisabled(boolean creationDisabled) {
        // Static, so this affects construction of every Icons instance across the process.
        Icons.creationDisabled.set(creationDisabled);
    }

    private static AtomicBoolean creationDisabled = new AtomicBoolean();

    /**
     * @param icon The icon to use.
     */
    public Icons(Icon icon) {
        // Resolves to the two-icon constructor, so the single icon is treated as the large one and
        // the small slot is null.
        this(null, icon);
    }

    /**
     * Rejects a null or empty array, but skips null elements. An array of only nulls therefore
     * builds an instance with no icons and no originalIcon.
     */
    public Icons(Icon... icons) {
        if (icons == null || icons.length == 0) {
            throw new IllegalArgumentException("You must specify at least one icon");
        }
        for (Icon icon : icons) {
            if (icon == null) {
                continue;
            }
            // Checked only on reaching a non-null icon, so an all-null array passes even when
            // creation is disabled.
            if (creationDisabled.get()) {
                throw new IllegalStateException("Should not be creating new icons. These should cached earlier and reused");
            }
            if (originalIcon == null || icon.getIconHeight() > originalIcon.getIconHeight()) {
                originalIcon = icon;
            }

            // Only square icons can later be returned directly or used as scaling sources by size.
            if (icon.getIconHeight() == icon.getIconWidth()) {
                squareIcons.put(icon.getIconHeight(), icon);
            }
            // Keyed by height, so a later icon of the same height replaces an earlier one.
            iconsBySize.put(icon.getIconHeight(), icon);
        }
        id = computeId();
    }

    /**
     * @param iconSmall 16x16 icon
     * @param iconLarge 32x32 icon
     */
    public Icons(Icon iconSmall, Icon iconLarge) {
        // Proceeds when creation is enabled, or when both icons are null even if creation is
        // disabled; otherwise it throws the same error as the varargs constructor.
        if(iconSmall == null && iconLarge == null || !creationDisabled.get()) {
            // A height of -1 marks an icon whose image did not load, and it is dropped like a
            // null.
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
                if (originalIcon == null || icon.getIconHeight() > originalIcon.getIconHeight()) {
                    originalIcon = icon;
                }

                if (icon.getIconHeight() == icon.getIconWidth()) {
                    squareIcons.put(icon.getIconHeight(), icon);
                }
                iconsBySize.put(icon.getIconHeight(), icon);
            }

            id = computeId();
        }
        else {
            throw new IllegalStateException("Should not be creating new icons. These should cached earlier and reused");
        }
    }

    /**
     * Scales from the full-resolution image of the base icon, unwrapping a RetinaIcon to its
     * high-resolution half. With a DPI scale of 2 and size 16, it returns a RetinaIcon whose
     * standard half is 16x16 and whose high-resolution half is 32x32.
     */
    private Icon createScaledIcon(int size, Icon baseIcon) {
        Image originalImageAtOriginalSize;
        if (baseIcon instanceof RetinaIcon) {
            originalImageAtOriginalSize = IconUtilities.createImageFromIcon(((RetinaIcon)baseIcon).getAtOriginalSize());
        }
        else {
            originalImageAtOriginalSize = IconUtilities.createImageFromIcon(baseIcon);
        }

        double scale = SystemUtilities.getHighestDPIScale();

        // The standard-resolution result; an existing square icon of exactly this size is reused
        // instead of being resampled.
        Icon scaledIcon = getOrCreateScaledIcon(originalImageAtOriginalSize, size);
        if(scale > 1) {
            // The cast truncates, so a scale of 1.5 at size 17 asks for a 25-pixel image.
            Icon originalSizeIcon = getOrCreateScaledIcon(originalImageAtOriginalSize, (int)(size * scale));
            scaledIcon = new RetinaIcon(originalSizeIcon, scaledIcon, scale);
        }
        return scaledIcon;
    }

    /**
     * Always produces a square result, whatever the aspect of the source image.
     */
    private Icon getOrCreateScaledIcon(Image originalImageAtOriginalSize, int size) {
        Icon scaledIcon = squareIcons.get(size);
        if (scaledIcon == null) {
            scaledIcon = new ImageIcon(scaleImage(originalImageAtOriginalSize, size, size));
        }
        return scaledIcon;
    }

    /**
     * Recolors each half of a RetinaIcon separately, keeping its scale factor. Any other icon is
     * rendered to an image, and the color is applied only when it is non-null.
     */
    private static Icon colorIcon(Icon icon, Color newColor) {
        if (icon instanceof RetinaIcon) {
            RetinaIcon retinaIcon = (RetinaIcon)icon;
            ImageIcon originalSize = null, scaledSize = null;
            if (retinaIcon.getAtScaledSize() != null) {
                scaledSize = new ImageIcon(IconUtilities.getColoredImage(retinaIcon.getAtScaledSize().getImage(), newColor));
            }
            if (retinaIcon.getAtOriginalSize() != null) {
                originalSize = new ImageIcon(IconUtilities.getColoredImage(retinaIcon.getAtOriginalSize().getImage(), newColor));
            }

            return new RetinaIcon(originalSize, scaledSize, retinaIcon.getScaleFactor());
        }
        else {
            Image img = IconUtilities.createImageFromIcon(icon);
            if (newColor != null) {
                img = IconUtilities.getColoredImage(img, newColor);
            }
            return new ImageIcon(img);
        }
    }

    /**
     * @param saturationAdjustment The amount to reduce saturation by.  0 is black and white, 1 is normal.
     * @param alpha                The alpha to set the resulting icon [0f - 1f].
     * @return An icon that is a black and white version of this one.
     */
    public Icons asGreyedOut(double saturationAdjustment, float alpha) {
        // Falls back to originalIcon when no icons were stored by height.
        Collection<Icon> icons = iconsBySize.size() > 0 ? iconsBySize.values() : Collections.singleton(originalIcon);
        Icon[] result = new Icon[icons.size()];
        int i = 0;
        for (Icon icon : icons) {
            result[i] = greyOut(saturationAdjustment, alpha, icon);
            i++;
        }
        // Goes through the varargs constructor, so this throws while creation is disabled.
        return new Icons(result);
    }

    public static ImageIcon createGreyedOutIcon(Icon icon) {
        return greyOut(0.3f, 0.3f, icon);
    }

    /**
     * Paints the icon at the given alpha into a transparent ARGB buffer of the same size, then
     * passes that buffer to IconUtilities.alterSaturation.
     */
    private static ImageIcon greyOut(double saturationAdjustment, float alpha, Icon original) {
        Image greyedOutIconImage = new BufferedImage(original.getIconWidth(), original.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) greyedOutIconImage.getGraphics();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        // A throwaway JLabel serves as the component argument to paintIcon.
        original.paintIcon(new JLabel(), g, 0, 0);
        g.dispose();
        greyedOutIconImage = IconUtilities.alterSaturation(greyedOutIconImage, saturationAdjustment);
        return new ImageIcon(greyedOutIconImage);
    }


    /**
     * @return A 16x16 icon for the item
     */
    public synchronized Icon getIcon16() {
        // The sized getters share this instance's monitor with getIcon(int), so the caches they
        // fill are updated under one lock.
        return getIcon(16);
    }

    /**
     * @return A 24x24 icon for the item
     */
    public synchronized Icon getIcon24() {
        return getIcon(24);
    }

    /**
     * @return A 32x32 icon for the item
     */
    public synchronized Icon getIcon32() {
        return getIcon(32);
    }

    public Icon getOriginalIconUnscaled() {
        return originalIcon;
    }

    /**
     * Returns the unscaled original when the GUI scale factor is 1 or less. Otherwise it builds a
     * new scaled copy on each call, clamping each dimension separately. A 1024-high, 512-wide icon
     * at factor 2.5 becomes 2048 high (2560 capped) and 1280 wide.
     */
    public Icon getOriginalIcon() {
        if (originalIcon != null) {
            if (GuiUtilities.getScaleFactor() > 1.0f) {
                int scaledHeight = Math.min(MAX_DIMENSION, (int)(originalIcon.getIconHeight() * GuiUtilities.getScaleFactor()));
                int scaledWidth = Math.min(MAX_DIMENSION, (int)(originalIcon.getIconWidth() * GuiUtilities.getScaleFactor()));
                Image originalImage = IconUtilities.createImageFromIcon(originalIcon);
                return new ImageIcon(scaleImage(originalImage, scaledWidth, scaledHeight));
            }
            else {
               return originalIcon;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Treats the original as a double-resolution image. At DPI scale 2 it becomes the
     * high-resolution half of a RetinaIcon as is. At other scales above 1 it is resized to scale/2
     * of its size, so a 64-high original at scale 1.5 becomes 48 high. At scale 1 or below the
     * result is the stored half-height icon if any, or else the original scaled to half size.
     */
    public Icon getOriginalIconForRetina() {
        if (originalIcon == null) {
            return null;
        }
        double scale = SystemUtilities.getHighestDPIScale();

        // Looked up by half the original's height; it may be null, in which case RetinaIcon
        // derives the standard half itself.
        Icon halfSize = iconsBySize.get(originalIcon.getIconHeight() / 2);

        if(scale > 1.0) {
            Icon originalSize;
            if (scale == 2.0) {
                originalSize = originalIcon;
            }
            else {
                Image originalImageAtOriginalSize = IconUtilities.createImageFromIcon(originalIcon);
                originalImageAtOriginalSize = originalImageAtOriginalSize.getScaledInstance((int)(originalIcon.getIconWidth() * scale / 2), (int)(originalIcon.getIconHeight() * scale / 2), Image.SCALE_SMOOTH);
                originalSize = new ImageIcon(originalImageAtOriginalSize);
            }
            return new RetinaIcon(originalSize, halfSize, scale);
        }
        else if(halfSize != null) {
            return halfSize;
        }
        else {
            Image originalImage = IconUtilities.createImageFromIcon(originalIcon);
            return new ImageIcon(scaleImage(originalImage, originalIcon.getIconWidth() / 2, originalIcon.getIconHeight()/2));
        }
    }

    /**
     * Get an icon of the given size that has had the given color applied over the top
     *
     * @param size          The size of the icon to return
     * @param overrideColor The colour to replace the alpha mask with. A null value implies no colour
     * @return An icon with the same alpha channel as the unscaled icon but colored with the color specified
     */
    public Icon getIcon(int size, Color overrideColor) {
        // Checks the color cache first; a null color is a valid key and yields an uncolored copy.
        Icon cached = colorCache.get(new ColorAndSize(overrideColor, size));
        if (cached != null) {
            return cached;
        }
        Icon baseIcon = getIcon(size);
        // A null base icon, meaning the instance has no icons, is not cached, so later calls try
        // again.
        if (baseIcon  != null) {
            Icon colored = colorIcon(baseIcon, overrideColor);
            colorCache.put(new ColorAndSize(overrideColor, size), colored);
            return colored;
        }
        return null;
    }

    /**
     * Resolves a size as follows. It clamps the size to MAX_SIZE and maps 0 to 16, then tries
     * cached or exact-size square icons. Only after that does it scale a new icon, and it stores
     * that icon for later calls.
     */
    public synchronized Icon getIcon(int size) {
        size = Math.min(MAX_SIZE, size);
        if (size == 0) {
            size = 16;
        }
        Icon cachedIcon = getCachedIcon(size);
        if(cachedIcon != null) {
            return cachedIcon;
        }
        Icon toScaleFrom;
        // Sorting ascending and taking the last key picks the largest square icon as the scaling
        // source.
        if (!squareIcons.isEmpty()) {
            List<Integer> squareKeys = new ArrayList<Integer>(squareIcons.keySet());
            Collections.sort(squareKeys);
            Integer smallestFittingKey = squareKeys.get(squareKeys.size() - 1);
            toScaleFrom = squareIcons.get(smallestFittingKey);
        }
        else if(originalIcon != null){
            toScaleFrom = originalIcon;
        }
        else {
            return null;
        }
        Icon scaledIcon = createScaledIcon(size, toScaleFrom);
        cachedIconsBySize.put(size, scaledIcon);
        return scaledIcon;
    }

    /**
     * An icon found here is cached only when cachedIconsBySize already held it. A matching square
     * icon is returned directly, wrapped in a new RetinaIcon at each call when the DPI scale is
     * above 1.
     */
    private Icon getCachedIcon(int size) {
        if(cachedIconsBySize.containsKey(size)) {
            return cachedIconsBySize.get(size);
        }
        double scale = SystemUtilities.getHighestDPIScale();
        if(scale > 1.0) {
            // At scale 2 and size 16, this needs a stored 32x32 square icon. The 16x16 one may be
            // missing, and then RetinaIcon derives it by downscaling.
            Icon scaledUpIcon = squareIcons.get((int)(size * scale));
            Icon regularIcon = squareIcons.get(size);
            if (scaledUpIcon != null) {
                return new RetinaIcon(scaledUpIcon, regularIcon, scale);
            }
        }
        else {
            Icon correctSizeIcon = squareIcons.get(size);
            if (correctSizeIcon != null) {
                return correctSizeIcon;
            }
        }
        return null;
    }

    /**
     * Waits for the source image to finish loading through a MediaTracker so getScaledInstance
     * draws complete pixels. It then draws the smooth-scaled copy into a new ARGB buffer of the
     * target size.
     */
    private static Image scaleImage(Image originalImage, int width, int height) {
        MediaTracker mediaTracker = new MediaTracker(PointlessJPanelHolder.pointlessPanelForMediaTracker);
        if (originalImage != null) {
            mediaTracker.addImage(originalImage, 0);
        }
        else {
            // A null image is rejected before any loading or scaling is attempted.
            throw new NullPointerException("Image cannot be null");
        }
        try {
            // If interrupted, the wait ends and scaling continues with whatever has loaded; the
            // interrupt status is not restored.
            mediaTracker.waitForAll();
        }
        catch (InterruptedException ignored) {
        }

        BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics  = scaledImage.createGraphics();
        graphics.drawImage(originalImage.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0 , 0, PointlessJPanelHolder.pointlessPanelForMediaTracker);
        return scaledImage;
    }

    /**
     * Pairs a high-resolution image with a standard one and reports the standard size, which is
     * the high-resolution size divided by the scale factor.
     */
    private static class RetinaIcon extends ImageIcon {
        private final ImageIcon hiResIcon;
        private final ImageIcon stdResIcon;
        private double scaleFactor;

        public RetinaIcon(Icon originalSizeIcon, Icon scaledSizeIcon, double scaleFactor) {
            this.scaleFactor = scaleFactor;
            if (originalSizeIcon instanceof ImageIcon) {
                hiResIcon = (ImageIcon)originalSizeIcon;
            }
            else {
                // Non-ImageIcon inputs are rendered to images so both halves can be painted and
                // recolored as ImageIcons.
                hiResIcon = new ImageIcon(IconUtilities.createImageFromIcon(originalSizeIcon));
            }
            if (scaledSizeIcon != null) {
                if (scaledSizeIcon instanceof ImageIcon) {
                    stdResIcon = (ImageIcon)scaledSizeIcon;
                }
                else {
                    stdResIcon = new ImageIcon(IconUtilities.createImageFromIcon(scaledSizeIcon));
                }
            }
            else {
                Image stdResImage = hiResIcon.getImage();
                // With no standard icon supplied, it is derived from the high-resolution one; a
                // 48-pixel side at factor 2 becomes 24.
                stdResImage = stdResImage.getScaledInstance((int)(originalSizeIcon.getIconWidth() / scaleFactor), (int)(originalSizeIcon.getIconHeight() / scaleFactor), Image.SCALE_SMOOTH);
                stdResIcon = new ImageIcon(stdResImage);
            }
        }

        public ImageIcon getAtOriginalSize() {
            return hiResIcon;
        }

        public ImageIcon getAtScaledSize() {
            return stdResIcon;
        }

        public double getScaleFactor() {
            return this.scaleFactor;
        }

        @Override
        public int getIconWidth() {
            // The cast truncates, so a 25-pixel side at factor 1.5 reports 16.
            return (int)(hiResIcon.getIconWidth() / scaleFactor);
        }

        @Override
        public int getIconHeight() {
            return (int)(hiResIcon.getIconHeight() / scaleFactor);
        }

        /**
         * Chooses a resolution from the graphics device in use: the component's configuration
         * first, then the Graphics2D device. The high-resolution image is used only when that
         * device's DPI scale exceeds 1.
         */
        @Override
        public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
            GraphicsConfiguration graphicsConfiguration = null;
            if (c != null && c.getGraphicsConfiguration() != null && c.getGraphicsConfiguration() != null) {
                graphicsConfiguration = (c.getGraphicsConfiguration());
            }
            else if (g instanceof Graphics2D){
                graphicsConfiguration = ((Graphics2D) g).getDeviceConfiguration();
            }
            if(graphicsConfiguration != null && SystemUtilities.getHighDPIScale(graphicsConfiguration.getDevice()) > 1) {
                Graphics2D graphics2D = (Graphics2D) g;
                AffineTransform originalTransform = ((Graphics2D)g).getTransform();
                // Drawing at 1/scaleFactor with coordinates multiplied by scaleFactor puts the
                // image at (x, y) in the caller's space. At factor 2, x = 10 is drawn at 20 in
                // half-scale space. The saved transform is restored afterwards so later painting
                // is unaffected.
                graphics2D.scale(1.0 / scaleFactor, 1.0 / scaleFactor);
                hiResIcon.paintIcon(c, g, (int)(x * scaleFactor), (int)(y * scaleFactor));
                ((Graphics2D)g).setTransform(originalTransform);
            }
            else {
                // The standard image is also used when no device configuration can be found.
                stdResIcon.paintIcon(c, g, x, y);
            }
        }

        @Override
        public Image getImage() {
            return stdResIcon.getImage();
        }
    }

    /**
     * Cache key for colored icons; equality and hashing cover both fields and allow a null color.
     */
    private static class ColorAndSize {
        Color color;
        int size;

        public ColorAndSize(Color color, int size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public int getSize() {
            return size;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColorAndSize that = (ColorAndSize) o;

            return size == that.size && Objects.equals(color, that.color);
        }

        @Override
        public int hashCode() {
            return Objects.hash(color, size);
        }
    }

    /**
     * Forwards every instance method to the wrapped look and feel and republishes LookAndFeel's
     * protected static helpers as public. For RetinaIcons, the disabled-icon methods hand back
     * RetinaIcons rebuilt from each resolution.
     */
    static class RetinaIconsLookAndFeelWrapper extends LookAndFeel {
        private LookAndFeel wrapped;

        public RetinaIconsLookAndFeelWrapper(LookAndFeel toWrap) {
            this.wrapped = toWrap;
        }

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

        public LayoutStyle getLayoutStyle() {
            return wrapped.getLayoutStyle();
        }

        public void provideErrorFeedback(Component component) {
            wrapped.provideErrorFeedback(component);
        }

        public static Object getDesktopPropertyValue(String systemPropertyName, Object fallbackValue) {
            return LookAndFeel.getDesktopPropertyValue(systemPropertyName, fallbackValue);
        }

        public Icon getDisabledIcon(JComponent component, Icon icon) {
            if (icon instanceof RetinaIcon) {
                // Builds the disabled look of each half separately so the result keeps both
                // resolutions and the scale factor.
                return new RetinaIcon(wrapped.getDisabledIcon(component, ((RetinaIcon)icon).getAtOriginalSize()), wrapped.getDisabledSelectedIcon(component, ((RetinaIcon)icon).getAtScaledSize()), ((RetinaIcon)icon).getScaleFactor());
            }
            else {
                return wrapped.getDisabledIcon(component, icon);
            }
        }

        public Icon getDisabledSelectedIcon(JComponent component, Icon icon) {
            // The wrapped result is returned unchanged when it is already a RetinaIcon, or when
            // the input is not one.
            Icon originalResult = wrapped.getDisabledSelectedIcon(component, icon);
            if (originalResult instanceof RetinaIcon) {
                return originalResult;
            }
            else {
                if (icon instanceof RetinaIcon) {
                    // Rebuilds the result from the disabled-selected look of each half, keeping
                    // the input's scale factor.
                    return new RetinaIcon(wrapped.getDisabledSelectedIcon(component, ((RetinaIcon)icon).getAtOriginalSize()), wrapped.getDisabledSelectedIcon(component, ((RetinaIcon)icon).getAtScaledSize()), ((RetinaIcon)icon).getScaleFactor());
                }
            }
            return originalResult;
        }

        public String getName() {
            return wrapped.getName();
        }

        public String getID() {
            return wrapped.getID();
        }

        public String getDescription() {
            return wrapped.getDescription();
        }

        public boolean getSupportsWindowDecorations() {
            return wrapped.getSupportsWindowDecorations();
        }

        public boolean isNativeLookAndFeel() {
            return wrapped.isNativeLookAndFeel();
        }

        public boolean isSupportedLookAndFeel() {
            return wrapped.isSupportedLookAndFeel();
        }

        public void initialize() {
            wrapped.initialize();
        }

        public void uninitialize() {
            wrapped.uninitialize();
        }

        public UIDefaults getDefaults() {
            return wrapped.getDefaults();
        }

        public String toString() {
            return wrapped.toString();
        }
    }
}
