/*
 * Carries one render's origin, per-sequence index ranges and the bounds that are cleared to white.
 */
package com.nordedex.plugins.dotplot;

import java.awt.geom.Rectangle2D;

public class RenderOptions {
    public double originX,originY;
    public int startIndex1,startIndex2;
    public int endIndex1,endIndex2;
    public Rectangle2D bounds;
}
