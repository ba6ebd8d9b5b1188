/*
 * Base for per-residue color lookups: each subclass maps one residue character to a Color through
 * colorFor and labels itself through getName, and toString returns that name so a scheme shows by
 * name wherever its string form is used. The public fields are a shared palette that subclasses
 * pick from. Because they are instance fields, each scheme object gets its own set.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

/**
 * A collection of colors to use for residues in a sequence.
 */
public abstract class ColorScheme {
    /**
     * darker() scales each component by 0.7, so these shades are computed once, when the scheme
     * object is built.
     */
    public Color darkGreen = Color.green.darker();
    public Color darkRed = Color.red.darker();
    public Color darkBlue = Color.blue.darker();
    public Color darkYellow = Color.yellow.darker();
    public Color green = Color.green;
    public Color lightRed = new Color(255, 120, 120);
    public Color lightBlue = new Color(120, 120, 255);
    public Color yellow = Color.yellow;
    public Color oliveDrab = new Color(107, 142, 35);
    public Color saddleBrown = new Color(139, 69, 19);
    public Color cadetBlue = new Color(95, 158, 160);
    public Color seaGreen = new Color(46, 139, 87);
    public Color maroon = new Color(176, 48, 96);
    public Color mediumVioletRed = new Color(199, 21, 133);
    public Color salmon = new Color(250, 128, 114);
    public Color sandyBrown = new Color(244, 164, 96);
    public Color steelBlue = new Color(70, 130, 180);
    public Color darkGoldenrod = new Color(184, 134, 11);
    public Color deepGreen = new Color(0, 100, 0);
    public Color greenYellow = new Color(173, 255, 47);
    public Color paleGoldenrod = new Color(240, 230, 140);
    public Color lightSkyBlue = new Color(135, 206, 250);
    /**
     * Most subclasses here return null for characters outside their table, so callers must handle
     * a null color.
     */
    public abstract Color colorFor(char base);
    
    public abstract String getName();
    
    @Override
    public String toString() {
        return getName();
    }
}
