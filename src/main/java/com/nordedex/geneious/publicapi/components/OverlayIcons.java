/*
 * Builds an icon set by painting a base icon and then each overlay icon on top of it, with
 * positions and sizes given as fractions of the base icon. The static get method caches instances
 * keyed by the base followed by its overlays. The constructors flatten a base that is already an
 * OverlayIcons into its own base and overlay list before storing them. The 16, 24 and 32 pixel
 * icons are built lazily by createIcons, each wrapped in an OverlayIcon that does the actual
 * painting at draw time.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Layers Icons on top of each other
 */
public class OverlayIcons extends Icons {

    /**
     * Specifies the position and size of the icons in the overlay. For each parameter, 1 means the full height
     * or width of the icon.
     */
    private static class OverlayProperties {

        /**
         * getIconWidth and getIconHeight multiply the base icon's own width and height by these,
         * so 1.5 on a 16 pixel base gives a 24 pixel canvas.
         */
        private final double overallWidthFraction; //overallWidthFraction and overallHeightFraction allow you resize the entire icon
        private final double overallHeightFraction;

        /**
         * The size fraction times the base icon's width gives the side of the square the base is
         * painted in, and the centres are fractions of the overall canvas; for example, size .5
         * and centre .5 on a 16 pixel base give an 8 pixel square starting at offset 4.
         */
        private final double baseIconSizeFraction;
        private final double baseIconCenterX;
        private final double baseIconCenterY;

        /**
         * The overlay size is also measured against the base icon's width, not the overall canvas,
         * and it applies to every overlay.
         */
        private final double overlaySizeFraction;
        private final double overlayCenterX;
        private final double overlayCenterY;

        /**
         * Defaults paint the base and every overlay at full size and centred, so overlays cover
         * the base exactly.
         */
        public OverlayProperties() {
            overallWidthFraction = 1;
            overallHeightFraction = 1;
            baseIconSizeFraction = 1;
            baseIconCenterX = .5;
            baseIconCenterY = .5;
            overlaySizeFraction = 1;
            overlayCenterX = .5;
            overlayCenterY = .5;
        }

        public OverlayProperties(double overallWidthFraction, double overallHeightFraction, double baseIconSizeFraction,
                                 double baseIconCenterX, double baseIconCenterY, double overlaySizeFraction,
                                 double overlayCenterX, double overlayCenterY) {
            this.overallWidthFraction = overallWidthFraction;
            this.overallHeightFraction = overallHeightFraction;
            this.baseIconSizeFraction = baseIconSizeFraction;
            this.baseIconCenterX = baseIconCenterX;
            this.baseIconCenterY = baseIconCenterY;
            this.overlaySizeFraction = overlaySizeFraction;
            this.overlayCenterX = overlayCenterX;
            this.overlayCenterY = overlayCenterY;
        }

    }

    private Icon icon32 = null;
    private Icon icon24 = null;
    private Icon icon16 = null;

    private final Icons baseIcons;
    private final Icons[] overlayIcons;
    private final OverlayProperties overlayProperties;

    /**
     * Keys are compared with List.equals, so the same icons in a different order make a separate
     * entry.
     */
    private static Map<List<Icons>, OverlayIcons> iconCache = Collections.synchronizedMap(new HashMap<List<Icons>, OverlayIcons>());

    /**
     * Returns an overlay icon consisting of a base icon with several icons overlaid on it.  Finds an overlaying icon if
     * it exists in the cache or creates it otherwise.
     *
     * @param baseIcons Base Icons
     * @param overlayIcons Icons to overlay
     * @return an overlay icon consisting of a base icon with several icons overlaid on it
     */
    public static OverlayIcons get(Icons baseIcons, Icons... overlayIcons) {
        // Only the default OverlayProperties reach this cache; the constructors that take custom
        // fractions bypass it.
        List<Icons> iconList = new ArrayList<Icons>();
        iconList.add(baseIcons);
        iconList.addAll(Arrays.asList(overlayIcons));
        OverlayIcons icons = iconCache.get(iconList);
        if (icons == null) {
            icons = new OverlayIcons(baseIcons, overlayIcons);
            iconCache.put(iconList, icons);
        }
        return icons;
    }

    /**
     * The id concatenates the base id and the overlay ids in order and turns the result into a
     * name-based UUID, so equal combinations always yield equal ids.
     */
    public String getId() {
        String id = "OverlayIcons: " + baseIcons.getId();
        for (Icons overlayIcon : overlayIcons) {
            id += overlayIcon.getId();
        }
        return UUID.nameUUIDFromBytes(id.getBytes()).toString();
    }

    public OverlayIcons(Icons baseIcons, Icons... overlayIcons) {
        this(baseIcons, new OverlayProperties(), overlayIcons);
    }

    public OverlayIcons(Icons baseIcons, double overallWidthFraction, double overallHeightFraction,
                        double baseIconSizeFraction, double baseIconCenterX, double baseIconCenterY,
                        double overlaySizeFraction, double overlayCenterX, double overlayCenterY, Icons... overlayIcons)
    {
        this(baseIcons, new OverlayProperties(overallWidthFraction, overallHeightFraction, baseIconSizeFraction, baseIconCenterX,
                baseIconCenterY, overlaySizeFraction, overlayCenterX, overlayCenterY), overlayIcons);
    }

    private OverlayIcons(Icons baseIcons, OverlayProperties overlayProperties, Icons... overlayIcons) {
        // Java requires the super call to come first, so this wraps the unflattened base's
        // original icon before the flattening below runs; when the base has no original icon, null
        // is passed.
        super(baseIcons.getOriginalIcon() != null ? new OverlayIcon(baseIcons.getOriginalIcon(), baseIcons, overlayProperties, null, overlayIcons) : baseIcons.getOriginalIcon());
        // Flattening example: base B with overlays [A], combined with new overlays [C], becomes
        // base B with [A, C]. The inner instance's OverlayProperties are dropped, and this
        // instance's properties apply to all of the overlays.
        if(baseIcons instanceof OverlayIcons) {
            OverlayIcons o = (OverlayIcons)baseIcons;
            baseIcons = o.baseIcons;
            Icons[] newOverlayIcons = new Icons[overlayIcons.length + o.overlayIcons.length];
            System.arraycopy(o.overlayIcons, 0, newOverlayIcons, 0, o.overlayIcons.length);
            System.arraycopy(overlayIcons, 0, newOverlayIcons, o.overlayIcons.length, overlayIcons.length);
            overlayIcons = newOverlayIcons;
        }
        this.baseIcons = baseIcons;
        this.overlayProperties = overlayProperties;
        this.overlayIcons = overlayIcons;
    }

    /**
     * A null base leaves all three icons null. With no overlays, the base's icons are reused as
     * they are. Otherwise each base size that exists is wrapped.
     */
    private void createIcons() {
        if(baseIcons == null) {
            return;
        }
        if(overlayIcons == null || overlayIcons.length == 0) {
            icon16 = baseIcons.getIcon16();
            icon24 = baseIcons.getIcon24();
            icon32 = baseIcons.getIcon32();
            return;
        }
        Icon baseIcon32 = baseIcons.getIcon32();
        Icon baseIcon24 = baseIcons.getIcon24();
        Icon baseIcon16 = baseIcons.getIcon16();
        // A missing base size leaves its field null, so the matching getter calls createIcons
        // again on every call and rebuilds all three wrappers.
        if(baseIcon16 != null) {
            icon16 = new OverlayIcon(baseIcon16, baseIcons, overlayProperties, null, overlayIcons);
        }
        if(baseIcon24 != null) {
            icon24 = new OverlayIcon(baseIcon24, baseIcons, overlayProperties, null, overlayIcons);
        }
        if(baseIcon32 != null) {
            icon32 = new OverlayIcon(baseIcon32, baseIcons, overlayProperties, null, overlayIcons);
        }
    }

    public Icon getIcon16() {
        if(icon16 == null) {
            createIcons();
        }
        return icon16;
    }

    public Icon getIcon24() {
        if(icon24 == null) {
            createIcons();
        }
        return icon24;
    }

    public Icon getIcon32() {
        if(icon32 == null) {
            createIcons();
        }
        return icon32;
    }

    /**
     * Always rebuilds the wrappers, then looks for an exact square match in the order 16, 24, 32.
     * With fractions other than 1, the wrapper's dimensions differ from the nominal size and no
     * match may be found.
     */
    public Icon getIcon(int size) {
        createIcons();
        if(icon16 != null && icon16.getIconHeight() == size && icon16.getIconWidth() == size) {
            return icon16;
        }
        if(icon24 != null && icon24.getIconHeight() == size && icon24.getIconWidth() == size) {
            return icon24;
        }
        if(icon32 != null && icon32.getIconHeight() == size && icon32.getIconWidth() == size) {
            return icon32;
        }
        // Without a 32 pixel icon this returns null, even when a 16 or 24 pixel icon exists.
        if(icon32 == null) {
            return null;
        }
        // For example, size 48 paints the 32 pixel icon into an ABGR image of its own dimensions
        // and then scales it smoothly to 48 by 48, even if those dimensions are not square.
        Image temp = new BufferedImage(icon32.getIconWidth(), icon32.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = temp.getGraphics();
        // paintIcon needs a component, so a throwaway JLabel is supplied.
        icon32.paintIcon(new JLabel(), g, 0, 0);
        g.dispose();
        return new ImageIcon(temp.getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

    /**  todo: figure out how to apply the override color to the overlay icons
     * @param size The size to create the icon
     * @param overrideColor The override color.
     * @return An icon with the override colour applied to the base icons
     */
    @Override
    public Icon getIcon(int size, Color overrideColor) {
        // Only the base is drawn in overrideColor, because OverlayIcon passes the colour when it
        // repaints the base, while the overlays are painted with their ordinary icons.
        if(overrideColor != null) {
            return  new OverlayIcon(baseIcons.getIcon(size, overrideColor), baseIcons, overlayProperties, overrideColor, overlayIcons);
        }
        return super.getIcon(size, overrideColor);
    }

    /**
     * The baseIcon field only fixes the dimensions. Painting asks baseIcons and the overlays for
     * fresh icons at the computed pixel sizes.
     */
    static class OverlayIcon implements Icon {

        private final Icon baseIcon;
        private Icons baseIcons;
        private OverlayProperties overlayProperties;
        private Color overrideColor;
        private final Icons[] overlays;

        public OverlayIcon(Icon baseIcon, Icons baseIcons, OverlayProperties overlayProperties, Color overrideColor, Icons... overlays) {
            this.baseIcon = baseIcon;
            this.baseIcons = baseIcons;
            this.overlayProperties = overlayProperties;
            this.overrideColor = overrideColor;
            this.overlays = overlays;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            // With the defaults on a 16 pixel base, baseIconSize is 16 and baseIconX is x + 8 - 8
            // = x, so the base fills the canvas.
            int baseIconSize = (int)(baseIcon.getIconWidth() * overlayProperties.baseIconSizeFraction);
            int baseIconX = (int)(x + overlayProperties.baseIconCenterX * getIconWidth() - baseIconSize/2);
            int baseIconY = (int)(y + overlayProperties.baseIconCenterY * getIconHeight() - baseIconSize/2);

            // This local shadows the field, which is why the overlay size below reads
            // this.baseIcon explicitly.
            Icon baseIcon = overrideColor != null ? baseIcons.getIcon(baseIconSize, overrideColor) : baseIcons.getIcon(baseIconSize);
            baseIcon.paintIcon(c, g, baseIconX, baseIconY);

            int overlaySize = (int)(this.baseIcon.getIconWidth() * overlayProperties.overlaySizeFraction);
            int overlayX = (int)(x + overlayProperties.overlayCenterX * getIconWidth() - overlaySize/2);
            int overlayY = (int)(y + overlayProperties.overlayCenterY * getIconHeight() - overlaySize/2);
            // All overlays share one size and position and are drawn in array order, so later
            // overlays cover earlier ones.
            for (Icons icon : overlays) {
                Icon overlay = icon.getIcon(overlaySize);
                overlay.paintIcon(c, g, overlayX, overlayY);
            }

        }

        public int getIconWidth() {
            // The cast truncates, so a 16 pixel base with a 0.7 fraction gives 11 rather than
            // 11.2.
            return (int) (baseIcon.getIconWidth() * overlayProperties.overallWidthFraction);
        }

        public int getIconHeight() {
            return (int) (baseIcon.getIconHeight() * overlayProperties.overallHeightFraction);
        }
    }

}
