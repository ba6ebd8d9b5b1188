/*
 * Draws an ImageIcon at a fixed logical width, with the height derived from the icon's aspect
 * ratio, and shrinks it further to fit when the panel gets less room. The preferred and minimum
 * sizes report that width and height plus the insets. Painting fits the image into the space
 * inside the insets and converts that size to device pixels using the graphics transform's x
 * scale. It then draws a cached copy made at exactly that pixel size. The copy comes from
 * createScaledImage, which halves the image step by step before one final bilinear resize, so
 * downsampling stays smooth.
 */
package com.nordedex.geneious.publicapi.components;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class ScaledImagePanel extends GPanel {


    /**
     * The source image as taken from the icon; it is only read, never replaced.
     */
    private final Image image;
    /**
     * Target logical width in pixels. Together with height it fixes the aspect ratio used by
     * paintComponent.
     */
    private final int width;
    private final int height;

    /**
     * Cached device-resolution copy of image. It is keyed only by scaledImageWidth, and null until
     * the first successful paint.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private Image scaledImage;
    /**
     * Rendered pixel width that scaledImage was built for; getScaledImage compares against it to
     * decide whether to rebuild.
     */
    private int scaledImageWidth;

    /**
     * Derives height from the icon's ratio. For a 400x200 icon and width 100, height =
     * round(100*200/400) = 50. If either icon dimension is not yet known (zero or negative), the
     * panel falls back to a square of width x width.
     */
    public ScaledImagePanel(ImageIcon image, int width) {
        this.image = image.getImage();
        this.width = width;
        int sourceImageWidth = image.getIconWidth();
        int sourceImageHeight = image.getIconHeight();
        this.height = sourceImageWidth > 0 && sourceImageHeight > 0
                ? Math.round((float) width * sourceImageHeight / sourceImageWidth)
                : width;
    }

    /**
     * Reserves exactly the scaled image plus the border insets. For example, width 100, height 50
     * and 2-pixel insets all round give 104x54.
     */
    @Override
    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }
    
    /**
     * Returning the preferred size keeps layouts from squeezing the panel below the image's full
     * scaled size.
     */
    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }


    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Insets insets = getInsets();
        int availableWidth = getWidth() - insets.left - insets.right;
        int availableHeight = getHeight() - insets.top - insets.bottom;
        // An empty or negative content area leaves nothing to draw, so the method returns before
        // any scaling work.
        if(availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        // Skips painting while the image reports no size. This also keeps toBufferedImage from
        // creating a buffer with a non-positive size, which BufferedImage rejects.
        if(this.image.getWidth(null) <= 0 || this.image.getHeight(null) <= 0) {
            return;
        }
        // Fits the image without distortion. It takes the smaller of the available width and the
        // target width, then reduces further if the height overflows. For example, with width 100,
        // height 50 and 80x30 available, 80 gives a height of 40 > 30, so the height becomes 30
        // and the width round(30*100/50) = 60.
        int drawWidth = Math.min(availableWidth, this.width);
        int drawHeight = Math.round((float) drawWidth * this.height / this.width);
        if(drawHeight > availableHeight) {
            drawHeight = availableHeight;
            drawWidth = Math.round((float) drawHeight * this.width / this.height);
        }

        Graphics2D gfx = (Graphics2D) g.create();
        try {
            // On a display scaled 2x, a 60x30 logical area becomes 120x60 device pixels. The image
            // is rasterized at that size and then drawn into the 60x30 logical rectangle, so it
            // stays sharp.
            double deviceScale = gfx.getTransform().getScaleX();
            int renderedWidth = (int) Math.round(drawWidth * deviceScale);
            int renderedHeight = (int) Math.round(drawHeight * deviceScale);
            gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // Drawing at the insets' top-left corner leaves any leftover space on the right and
            // bottom.
            gfx.drawImage(getScaledImage(renderedWidth, renderedHeight),
                    insets.left,
                    insets.top,
                    drawWidth,
                    drawHeight,
                    this);
        } finally {
            gfx.dispose();
        }
    }

    /**
     * Rebuilds only when the rendered width changes. A repaint at the same size reuses the cached
     * image, so scaling runs once per size rather than on every paint.
     */
    private Image getScaledImage(int renderedWidth, int renderedHeight) {
        if(this.scaledImage != null && this.scaledImageWidth == renderedWidth) {
            return this.scaledImage;
        }
        // A rounded size of zero returns the unscaled source, and the cache is left untouched.
        if(renderedWidth <= 0 || renderedHeight <= 0) {
            return this.image;
        }
        this.scaledImage = createScaledImage(this.image, renderedWidth, renderedHeight);
        this.scaledImageWidth = renderedWidth;
        return this.scaledImage;
    }

    /**
     * Halves repeatedly while both sides are more than twice the target. Each bilinear step then
     * reads from at most about a 2x larger image. For 1000x800 to 100x80, the steps are 500x400,
     * 250x200 and 125x100, then one final resize gives 100x80. When enlarging, the loop does not
     * run and a single resize is done.
     */
    private static BufferedImage createScaledImage(Image source, int targetWidth, int targetHeight) {
        BufferedImage scaled = toBufferedImage(source);
        int currentWidth = scaled.getWidth();
        int currentHeight = scaled.getHeight();
        while(currentWidth > targetWidth * 2 && currentHeight > targetHeight * 2) {
            currentWidth = Math.max(targetWidth, currentWidth / 2);
            currentHeight = Math.max(targetHeight, currentHeight / 2);
            scaled = resize(scaled, currentWidth, currentHeight);
        }
        if(currentWidth != targetWidth || currentHeight != targetHeight) {
            scaled = resize(scaled, targetWidth, targetHeight);
        }
        return scaled;
    }

    /**
     * Produces a new ARGB image so transparency in the source is kept. The source image is left
     * unchanged.
     */
    private static BufferedImage resize(BufferedImage source, int targetWidth, int targetHeight) {
        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D gfx = scaled.createGraphics();
        try {
            gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            gfx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            gfx.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        } finally {
            gfx.dispose();
        }
        return scaled;
    }

    /**
     * Returns a BufferedImage as is. Any other Image is drawn into a new ARGB buffer of its
     * reported size, so the resize steps can read its width and height.
     */
    private static BufferedImage toBufferedImage(Image image) {
        if(image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        BufferedImage buffered = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D gfx = buffered.createGraphics();
        try {
            gfx.drawImage(image, 0, 0, null);
        } finally {
            gfx.dispose();
        }
        return buffered;
    }
}
