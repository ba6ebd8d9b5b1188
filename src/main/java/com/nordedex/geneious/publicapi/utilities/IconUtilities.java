package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.virion.jam.util.IconUtils;

/**
 * Provides convenience methods for reading, loading and manipulating icons.
 *
 */
public class IconUtilities {
    private static final Logger logger = Logger.getLogger(IconUtilities.class.getName());

    private IconUtilities() {
        // Private constructor to prevent clients from constructing utility class
    }

    /**
     * Concurrent map, so lookups need no lock. It holds entries under both given names and
     * resolved paths, and nothing is ever removed.
     */
    private static Map<String, Image> imageCache = new ConcurrentHashMap<String, Image>();

    /**
     * Returns a new {@link Image} identical to {@code image}, except that
     * saturation has been adjusted by a factor of {@code amount}.
     *
     * @param amount How much to adjust each pixel's saturation. 1 = no change, 0 = grayscale.
     * @return A new image with saturation adjusted.
     */
    @SuppressWarnings("SameParameterValue")
    public static Image alterSaturation(Image image, double amount) {
        // The source is fully loaded first, so the filter sees complete pixel data.
        IconUtilities.waitForImageToLoad(image);
        SaturationImageFilter filter = new SaturationImageFilter(amount);
        // createImage over a FilteredImageSource is lazy; the filter runs when the new image is
        // produced.
        return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), filter));
    }

    /**
     * Force {@code image} to load. This method will block until the image is loaded.
     */
     public static void waitForImageToLoad(Image image) {
        // The lock is released before waiting, so a slow load does not block other threads. Two
        // threads may then both wait on the same image, and the second put just stores true again.
        synchronized (loadedImages) {
            if (loadedImages.containsKey(image)) {
                return;
            }
        }
        // MediaTracker needs a Component; a throwaway Panel serves.
        MediaTracker tracker = new MediaTracker(new Panel());
        tracker.addImage(image, 0);
        try {
            // An interrupt ends the wait early, and the image is still recorded as loaded below.
            tracker.waitForAll();
        } catch (InterruptedException e) {
            //we swallow exceptions.
        }
        synchronized (loadedImages) {
            loadedImages.put(image, true);
        }
    }

    private static int counter = 0;
    /**
     * Both maps are updated under one lock so name and icons stay paired. A later registration
     * under the same name replaces the first in iconsByName, but the earlier Icons keeps its
     * reverse entry.
     */
    private static void register(String iconsName, Icons icons) {
        synchronized (iconsByName) {
            iconsByName.put(iconsName, icons);
            namesByIcons.put(icons, iconsName);
        }
    }

    private static Map<GeneiousActionOptions.Category, StandardIcons> categoryIcons = new HashMap<GeneiousActionOptions.Category, StandardIcons>();

    /**
     * Get the name for a given set of {@link Icons}.
     * <p/>
     * If the {@link Icons} cannot be found in the {@link #namesByIcons} map then it will be added and assigned a unique name.
     * @param icons The {@link Icons} you want to find the name for
     * @return The name of the given {@link Icons}
     */
    public static String getIconsName(Icons icons) {
        synchronized (iconsByName) {
            String name = namesByIcons.get(icons);
            if(name == null) {
                //we haven't loaded this, so we give it a made up name
                name = "zzz-" + icons.getId();
                register(name, icons);
            }
            return name;
        }
    }

    /**
     * Returns an {@link Icons} object by loading the icon file specified by {@code iconName}. All this should be used
     * when building icons to be registered with {@link com.nordedex.geneious.publicapi.plugin.GeneiousService#getIcons(String)}.
     *
     *
     * @param iconNameOrPath The full path to an icon, for example "/icons/myIcon16.png".  If {@code iconName} exists as a
     * path on its own it will be used without looking in the JAR file.
     * Prefer {@link #getIconsFromJar(Class, String)} or {@link #getIconsFromJar(Class, String, String)} instead.
     * @return  An {@link Icons} object built from the icon file. This will not be null.
     * @throws NullPointerException If {@code iconName} is null
     * @see #getIcons(String, String)
     */
    public static Icons getIcons(String iconNameOrPath) {
        Icons icon;

        // The lock covers only the lookup. Loading runs outside it, so concurrent callers for one
        // name may each build an Icons, and the last register wins.
        synchronized (iconsByName) {
            icon = iconsByName.get(iconNameOrPath);
        }
        if (icon != null) {
            return icon;
        } else {
            // loadIcon returns null for a missing file, and that null goes into Icons as is.
            icon = new Icons(loadIcon(iconNameOrPath));
            register(iconNameOrPath, icon);
            return icon;
        }
    }

    /**
     * Build an {@link Icons} object with a set specified icon files
     * <p/>
     * The result is registered under the first name, so later calls with the same first name return the cached icons.
     * @param iconNamesOrPaths An array of icon names you want to load into an {@link Icons}. Should be passed in order with the smallest icon first
     * @return An {@link Icons} object built from the specified icon files, or null if any of them could not be loaded
     */
    public static Icons getIcons(String... iconNamesOrPaths) {
        if(iconNamesOrPaths == null || iconNamesOrPaths.length == 0) {
            throw new IllegalArgumentException("You must specify at least one icon name or path");
        }
        Icons icon;

        synchronized (iconsByName) {
            // The cache is keyed by the first name only, so a later call sharing that first name
            // gets the earlier icons whatever the other names are.
            icon = iconsByName.get(iconNamesOrPaths[0]);
        }
        if (icon != null) {
            return icon;
        } else {
            Icon[] icons = new Icon[iconNamesOrPaths.length];
            for(int i = 0; i < iconNamesOrPaths.length; i++) {
                Icon loadedIcon = loadIcon(iconNamesOrPaths[i]);
                // One missing file aborts the whole set with null and registers nothing.
                if(loadedIcon == null) {
                    return null;
                }
                icons[i] = loadedIcon;
            }
            icon = new Icons(icons);
            register(iconNamesOrPaths[0], icon);
            return icon;
        }
    }

    /**
     * Loads icons based on a name prefix and the naming convention 'my-icon16.png', 'my-icon24.png' etc.
     * <br/>
     * Consider using {@link #getIconsFromJar(Class, String)} or {@link #getIconsFromJar(Class, String, String)} instead.
     *
     * @param prefix the file name prefix shared by the icon files
     * @return the loaded icons, or null if none of the icon files could be loaded
     */
    public static Icons getIconsFromPrefix(String prefix) {
        final int[] iconSizes = new int[]{16, 24, 32, 48, 64};
        Icons icon;
        synchronized (iconsByName) {
            icon = iconsByName.get(prefix);
        }
        if (icon != null) {
            return icon;
        } else {
            String[] iconNames = new String[iconSizes.length];
            for (int i = 0; i < iconSizes.length; i++) {
                // For example, prefix "my-icon" on Unix gives "/my-icon16.png" up to
                // "/my-icon64.png". The leading separator keeps getImage from resolving the names
                // under user.dir.
                iconNames[i] = File.separator + prefix + String.valueOf(iconSizes[i]) + ".png";
            }
            boolean found = false;
            Icon[] iconsFound = new Icon[iconNames.length];
            for (int i = 0; i < iconNames.length; i++) {
                ImageIcon image = loadIcon(iconNames[i]);
                if (image != null) {
                    found = true;
                    iconsFound[i] = image;
                } else {
                    // A missing size leaves a null slot, so slots still line up with iconSizes.
                    iconsFound[i] = null;
                }
            }

            // null comes back only when all five sizes are missing; nothing is registered then, so
            // a later call tries again.
            if (!found) {
                return null;
            } else {
                Icons icons = new Icons(iconsFound);
                register(prefix, icons);
                return icons;

            }
        }
    }

    public static Icons getIcons(String smallIconNameOrPath, String largeIconNameOrPath) {
        Icons icon;
        synchronized (iconsByName) {
            icon = iconsByName.get(smallIconNameOrPath);
        }
        if (icon != null) {
            return icon;
        } else {
            icon = new Icons(loadIcon(smallIconNameOrPath), loadIcon(largeIconNameOrPath));
            register(smallIconNameOrPath, icon);
            return icon;
        }
    }

    /**
     * This map's monitor also guards namesByIcons.
     */
    private static final Map<String, Icons> iconsByName = new HashMap<String, Icons>();

    /**
     * Returns an {@link Icons} object by loading the icon specified by {@code iconPath} from inside {@code clazz}'s JAR file.
     *
     * @param clazz The class used to determine which JAR file is used to load {@code iconPath}
     * @param iconNameOrPath The file name (e.g. "myIcon16.png") of the icon or the full path (e.g. "/myIcons/myIcon16.png" or "myIcons/myIcons/myIcon16.png")
     * @return An {@link Icons} object built from the icon. This will not be null.
     * @see #getIconsFromJar(Class, String, String)
     */
    public static Icons getIconsFromJar(Class clazz, String iconNameOrPath) {
        // This result is neither cached nor registered; every call builds a new Icons.
        Icon icon = IconUtils.getIcon(clazz, iconNameOrPath);
        return new Icons(icon);
    }

    /**
     * Build an {@link Icons} object from all icon files specified.
     * For example getIconsFromJar(MyClass.class, "/myIcon16.png", "/myIcon32.png", "/myIcon16.png", "/myIcon48.png")
     * will create an Icons object of size 16 (twice), 32 and 48
     *
     * @param clazz The class in which to search for the named icons
     * @param iconPaths An array of names or paths of icons to be added to the {@link Icons}.
     *
     * @return An {@link Icons} object containing all specified icons.
     * @throws IllegalArgumentException If any of the icons cannot be found
     */
    public static Icons getIconsFromJar(Class clazz, String... iconPaths){
        Icon[] icons = new Icon[iconPaths.length];
        for (int i = 0; i < iconPaths.length; i++) {
            Icon icon = IconUtils.getIcon(clazz, iconPaths[i]);
            if(icon == null) {
                throw new IllegalArgumentException("Cannot find icon " + iconPaths[i]);
            }
            icons[i] = icon;

        }
        return new Icons(icons);
    }

    /**
     * Returns an {@link Icons} object by loading the icon specified by {@code iconPath} from inside {@code clazz}'s JAR file.
     * Allows you to specify both large and small icons.
     *
     * @param clazz The class used to determine which JAR file is used to load {@code iconPath}
     * @param smallIconNameOrPath The path or file name of the small icon.
     * @param largeIconNameOrPath The path or file name of the large icon.
     * @return An {@link Icons} object built from the small and large icons. This will not be null.
     * @see #getIconsFromJar(Class, String)
     */
    public static Icons getIconsFromJar(Class clazz, String smallIconNameOrPath, String largeIconNameOrPath){
        // Unlike the varargs overload, this does not check for missing icons.
        Icon smallIcon = IconUtils.getIcon(clazz, smallIconNameOrPath);
        Icon largeIcon = IconUtils.getIcon(clazz, largeIconNameOrPath);
        return new Icons(smallIcon, largeIcon);
    }
    /**
     * Returns an {@link Image} object by loading the file specified by {@code iconPath} from inside {@code clazz}'s JAR file.
     *
     * @param clazz The class used to determine which JAR file is used to load {@code iconPath}
     * @param imageFilePath The path to an image file (e.g. {code /icons/someIcon.png})
     * @return Returns an {@link Image} from inside a Jar file.
     * @see #getIconsFromJar(Class, String, String)
     */
    public static Image getImageFromJar(Class clazz, String imageFilePath){
        return IconUtils.getImage(clazz, imageFilePath);
    }

    static ImageIcon loadIcon(String iconFileName) {
        Image image = getImage(iconFileName);
        if(image == null) {
            return null;
        }
        // On Java 11 or later, up to five fresh ImageIcons are built from the same Image.
        // ImageIcon reports a negative height when loading failed, and null is returned if every
        // attempt does.
        int TRIES;
        if (SystemUtilities.isJava11OrLater()) {
            TRIES = 5;
        } else {
            TRIES = 1;
        }

        for (int i = 0; i < TRIES; i++) {
            ImageIcon returnableImage = new ImageIcon(image);
            // retry until the icon reports a valid height
            if (returnableImage.getIconHeight() >= 0) {
                return returnableImage;
            }
        }
        return null;
    }

    /**
     * Names without the platform separator resolve to user.dir/resources/images/name, e.g.
     * "star.png" to "<user.dir>/resources/images/star.png". If that file is missing, the classpath
     * resource "/images/" + name is tried. The result is cached under both the resolved path and
     * the name as passed.
     */
    public static Image getImage(String iconFileName) {
        Image image = imageCache.get(iconFileName);
        if (image != null) {
            return image;
        }
        String original = iconFileName;
        // Only the platform separator counts, so on Windows a name containing "/" but no "\" is
        // still resolved under user.dir.
        if (!iconFileName.contains(File.separator)) {
            iconFileName = userImagePath(iconFileName);
        }

        File file = new File(iconFileName);
        if (!file.exists()) {
            File resource;
            try {
                resource = FileUtilities.getResourceForClass(IconUtilities.class, "/images/" + original);
            } catch (IllegalStateException ex) {
                logger.warning("Could not find image file: " + iconFileName);
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Missing Image", null, Dialogs.DialogIcon.INFORMATION);
                // The dialog is non-modal, so the caller gets null without waiting for it to be
                // dismissed.
                options.setModal(false);
                Dialogs.showDialog(options, "Could not find image file: " + iconFileName);
                return null;
            }
            iconFileName = resource.getAbsolutePath();
        }
        image = Toolkit.getDefaultToolkit().createImage(iconFileName);
        if (image != null) {
            imageCache.put(iconFileName, image);
            if(!iconFileName.equals(original)) {
                imageCache.put(original, image);
            }
        }
        return image;
    }

    private static String userImagePath(String resource) {
        return System.getProperty("user.dir") + File.separator +
                "resources" + File.separator + "images" + File.separator + resource;
    }

    /**
     * Entries stay until clearUrlCache empties the map.
     */
    private static Map<Icon, URL> urlByIcon = Collections.synchronizedMap(new HashMap<Icon, URL>());

    static void clearUrlCache() {
        urlByIcon.clear();
    }

    public static String createIconHtmlTag(Icons icon, int size) {
        // The icon is chosen at size times the highest DPI scale, but the tag declares the logical
        // size. For example, size 16 at scale 2.0 uses a 32-pixel icon; at 1.5 the cast gives 24.
        Icon actualIcon = icon.getIcon((int)(size * SystemUtilities.getHighestDPIScale()));
        URL iconUrl = IconUtilities.createIconUrl(actualIcon);
        return "<img width="+size+" height="+size+" src="+iconUrl+"</img>";
    }

    public static URL createIconUrl(Icon icon) {
        // new BufferedImage rejects non-positive sizes. Empty or missing icons instead get a URL
        // to a file that is never created.
        if(icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <=0){
            try {
                return new File("thisFileDoesntExist.png").toURI().toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        {
            final URL existingUrl;
            // The lookup and the later put are separate steps, so two threads may each write a
            // temporary file for one icon.
            existingUrl = urlByIcon.get(icon);
            if (existingUrl != null) {
                return existingUrl;
            }
        }

        BufferedImage bufferedImage = toBufferedImage(icon);

        try {
            File temporaryImageFile = FileUtilities.createTempFile("tempImage", ".png", false);
            final URL iconURL = temporaryImageFile.toURI().toURL();

            writeImage(bufferedImage, "png", temporaryImageFile);

            // The URL is cached only after the write completes; after an IOException nothing is
            // cached and the next call tries again.
            urlByIcon.put(icon, iconURL);

            return iconURL;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                return new File("thisFileDoesntExist.png").toURI().toURL();
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private static BufferedImage toBufferedImage(Icon icon) {
        // TYPE_4BYTE_ABGR keeps the icon's transparency.
        BufferedImage bufferedImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = bufferedImage.getGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return bufferedImage;
    }

    private static boolean writeImage(RenderedImage image, String formatName, File output)
                            throws IOException {
        if (output == null) {
            throw new IllegalArgumentException("output == null!");
        }

        ImageOutputStream stream;

        try {
            // The stream writes over an existing file without truncating it, so the old file is
            // deleted first to leave no stale bytes after the new image.
            output.delete();
            stream = ImageIO.createImageOutputStream(output);
        } catch (IOException e) {
            throw new IIOException("Can't create output stream!", e);
        }

        // createImageOutputStream returns null when no stream provider accepts the file.
        if (stream == null) {
            throw new IOException("No image output stream found");
        }

        try {
            return ImageIO.write(image, formatName, stream);
        } finally {
            // The stream is closed even when the write throws.
            stream.close();
        }
    }

    public static Icons getCategoryDefaultIcons(GeneiousActionOptions.Category category) {
        // Categories without a mapping fall back to the icons for Category.None.
        StandardIcons icons = categoryIcons.get(category);
        if(icons == null) {
            icons = categoryIcons.get(GeneiousActionOptions.Category.None);
        }
        return icons.getIcons();
    }

    private static Map<String, Icons> greyedOutIconsByKey = new HashMap<String, Icons>();
    private static Map<Icons, Icons> greyedOutOriginals = new HashMap<Icons, Icons>();

    /**
     * If the specified icon was a grayed out version returned by {@link #createGrayedOutIcons(Icons, double, float)},
     * returns its original icon.  If not, returns the same icon.
     *
     * @param icons The icon you want to check for an original version.
     * @return The original version of the icon, or the same icon if there was no original.
     */
    public static Icons getGrayedOutIconsOriginal(Icons icons) {
        Icons original = greyedOutOriginals.get(icons);
        return original != null ? original : icons;
    }

    /**
     * Creates grayed out icons (images) given an icon (image) and a double. A greyed out icon means that
     * we take all icons and make them faded out a bit, if saturationAdjustment is 0 then we turn it to greyscale. The
     * alpha argument is a factor by which the icon's alpha is multiplied.
     * <p/>
     * When not called on the event dispatch thread, the given icons are returned unchanged.
     *
     * @param icons Icons object that we want to create a greyed out version for
     * @param saturationAdjustment A measure of how much we want to make it go grey.
     * @param alpha A factor by which the icon's alpha is multiplied
     * @return Returns an Icons object which is the greyed out version of the Icons that was passed in.
     */
    public static Icons createGrayedOutIcons(Icons icons, double saturationAdjustment, float alpha) {
        if (icons.getOriginalIcon() == null) {
            return emptyIcons;
        }
        // A width of -1 means the image never loaded. With -ea the assertion fails; without it,
        // the empty icons are returned.
        if (icons.getOriginalIcon().getIconWidth() == -1) {
            assert false : "Icon with width -1";
            return emptyIcons;
        }
        // The greyed-out caches are plain HashMaps, so they are only read and written on the event
        // dispatch thread; on any other thread the input comes back unchanged.
        if (!EventQueue.isDispatchThread()) {
            return icons;
        }
        // Key example: icons named "star" with 0.5 and 0.7f give "star,0.5,0.7". getIconsName may
        // register a new "zzz-" name as a side effect.
        String greyedOutKey = getIconsName(icons) + "," + saturationAdjustment + "," + alpha;
        if (greyedOutIconsByKey.get(greyedOutKey) != null) {
            return greyedOutIconsByKey.get(greyedOutKey);
        }

        Icons greyedOutIcons = icons.asGreyedOut(saturationAdjustment, alpha);
        greyedOutIconsByKey.put(greyedOutKey, greyedOutIcons);

        // Register the greyed out icons under a name derived from the original's name
        String originalName = getIconsName(icons);
        // The name leaves out the adjustment and the alpha, so different greyings of the same
        // icons replace each other in iconsByName, while each keeps its own namesByIcons entry.
        register(originalName + ".saturation", greyedOutIcons);
        return greyedOutIcons;
    }


    private static class SaturationImageFilter extends RGBImageFilter {

        private double amount;

        public SaturationImageFilter(double amount) {
            this.amount = amount;
            // filterRGB depends only on the colour, never on x or y, so AWT may filter an indexed
            // palette once instead of filtering every pixel.
            canFilterIndexColorModel = true;
        }


        @Override
        public int filterRGB(int x, int y, int rgb) {
            int a = (rgb >> 24) & 0xff;
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;

            int gray = (r+g+b)/3;

            // This is a linear blend between each channel and the grey mean. For r=200, g=100, b=0
            // the grey is 100; amount 0.5 gives 150, 100, 50. Amounts above 1 push channels away
            // from grey, e.g. amount 2 gives r=300 and b=-100, which the clamp below turns into
            // 255 and 0.
            r = (int) (gray*(1-amount) + r*(amount));
            g = (int) (gray*(1-amount) + g*(amount));
            b = (int) (gray*(1-amount) + b*(amount));

            // Alpha is carried over unchanged, and each colour channel is clamped to 0..255 before
            // it is packed.
            return (a << 24) | (Math.max(0,Math.min(255,r)) << 16) | (Math.max(0,Math.min(255,g)) << 8) | Math.max(0,Math.min(255,b));
        }
    }

    private static Icons emptyIcons = new Icons((Icon)null);


    public static Image createImageFromIcon(Icon icon) {
        // The icon must report a positive width and height, or the BufferedImage constructor
        // throws.
        Image image =
                new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                        BufferedImage.TYPE_4BYTE_ABGR);

        Graphics g = image.getGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return image;
    }


    /**
     * Weak keys let recorded images be garbage collected. All access synchronises on this map.
     */
    private static final WeakHashMap<Image, Boolean> loadedImages = new WeakHashMap<Image, Boolean>();
    private static final Map<Icons, String> namesByIcons = new HashMap<Icons, String>();
    static {
        for (StandardIcons standardIcons : StandardIcons.values()) {
            // Standard icons are named by their toString() value, so getIconsName returns that
            // name for them instead of inventing a "zzz-" one.
            namesByIcons.put(standardIcons.getIcons(), standardIcons.toString());
        }
        categoryIcons.put(GeneiousActionOptions.Category.None, StandardIcons.star);
        categoryIcons.put(GeneiousActionOptions.Category.Alignment, StandardIcons.alignment);
        categoryIcons.put(GeneiousActionOptions.Category.TreeBuilding, StandardIcons.tree);
        categoryIcons.put(GeneiousActionOptions.Category.GenomeVsGenomeAlignment, StandardIcons.alignment);
        categoryIcons.put(GeneiousActionOptions.Category.StructureAlignment, StandardIcons.alignment);
    }

    private static final Map<Map.Entry<Image, java.awt.Color>, Image> colouredImages = new HashMap<Map.Entry<Image, java.awt.Color>, Image>();
    public static Image getColoredImage(Image image, java.awt.Color c) {
        // SimpleEntry equality compares both image and colour, so each pair gets its own cached
        // result. Entries are never removed.
        Image colouredImage = colouredImages.get(new AbstractMap.SimpleEntry<Image, Color>(image, c));
        if(colouredImage != null) {
            return colouredImage;
        }
        float[] hsv = new float[3];
        Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsv);
        final float hue = hsv[0];
        final float saturation = hsv[1];
        float v = hsv[2];

        final boolean isGrey = isGrayscale(image);

        final float avgBrightness = averageBrightness(image);
        // Dims the image only when the target is darker than the image's average. For example, v
        // 0.4 against an average of 0.8 gives adjustedV 0.5 and scale 1 - 0.5/4 = 0.875. Because v
        // is never negative, an average of 0 never reaches the division, and scale stays within
        // 0.75 to 1.
        final float adjustedV = v < avgBrightness ? v/avgBrightness : 1;
        final float scale = 1 - (1 - adjustedV) / 4;

        RGBImageFilter filter = new RGBImageFilter() {
            @Override
            public int filterRGB(int x, int y, int rgb) {
                float[] argb = new float[3];
                Color.RGBtoHSB((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, argb);
                float saturationToUse = argb[1];
                float brightness;
                // A grey source is tinted: it takes the target's saturation and keeps each pixel's
                // own brightness. A coloured source keeps its own saturation unless the target is
                // grey, and is darkened by scale.
                if(isGrey) {
                    saturationToUse = saturation;
                    brightness = argb[2];
                } else {
                    if(saturation == 0) {
                        saturationToUse = 0;
                    }
                    brightness = argb[2]*scale;
                }
                // HSBtoRGB sets alpha to 0xff, so it is masked off and the source pixel's alpha is
                // put back.
                return (Color.HSBtoRGB(hue, saturationToUse, brightness) & 0xffffff) + (rgb & 0xff000000);
            }
        };
        FilteredImageSource fis = new FilteredImageSource(image.getSource(), filter);
        Image newImage =  Toolkit.getDefaultToolkit().createImage(fis);
        colouredImages.put(new AbstractMap.SimpleEntry<Image, Color>(image, c), newImage);
        return newImage;
    }

    private static boolean isGrayscale(Image image) {
        waitForImageToLoad(image);
        int height = image.getWidth(null);
        int width = image.getWidth(null);
        // Images reporting no positive size count as grey.
        if(height <= 0 || width <= 0) {
           return true;
        }
        BufferedImage bufferedImage = new BufferedImage(height, width, BufferedImage.TYPE_4BYTE_ABGR);

        Graphics g = bufferedImage.getGraphics();
        g.drawImage(image, 0, 0, null);

        float[] argb = new float[3];
        for(int i = 0; i<height; i++) {
            for(int j=0; j<width; j++) {
                int pixel = bufferedImage.getRGB(i, j);
                int alpha = (pixel >> 25) & 0xff;
                if(alpha > 0) {
                    Color.RGBtoHSB((pixel >> 16) & 0xff, (pixel >> 8) & 0xff, pixel & 0xff, argb);
                    // A single pixel with saturation above zero makes the whole image non-grey.
                    if(argb[1] > 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static float averageBrightness(Image image) {
        waitForImageToLoad(image);
        int height = image.getWidth(null);
        int width = image.getWidth(null);
        // Returns the mean HSB brightness, 0 to 1, over the counted pixels, or 0 when there is no
        // size or no pixel is counted.
        if(height <= 0 || width <= 0) {
           return 0;
        }
        BufferedImage bufferedImage = new BufferedImage(height, width, BufferedImage.TYPE_4BYTE_ABGR);

        Graphics g = bufferedImage.getGraphics();
        g.drawImage(image, 0, 0, null);
        double totalBrightness = 0;
        int numPointsIncluded = 0;
        float[] argb = new float[3];
        for(int i = 0; i<height; i++) {
            for(int j=0; j<width; j++) {
                int pixel = bufferedImage.getRGB(i, j);
                int alpha = (pixel >> 25) & 0xff;
                if(alpha > 0) {
                    Color.RGBtoHSB((pixel >> 16) & 0xff, (pixel >> 8) & 0xff, pixel & 0xff, argb);
                    totalBrightness += argb[2];
                    numPointsIncluded++;
                }
            }
        }
        return numPointsIncluded == 0 ? 0 : (float)(totalBrightness/numPointsIncluded);
    }
}
