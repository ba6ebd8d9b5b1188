/*
 * Base class for every residue color scheme: subclasses supply a foreground and background color
 * per character. The position-based methods (foregroundColorAt, backgroundColorAt, residueColorAt)
 * default to those per-character answers, so only schemes that depend on context need to override
 * them. A scheme reporting needsSequenceContext is marked pro-only once, in the constructor,
 * unless FeatureFlags reports the free version. A pro-only scheme then reports itself disabled
 * through isEnabled. The instance color fields form a palette shared by subclasses in this
 * package.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.FeatureFlags;

import java.awt.Color;

public abstract class ColorScheme implements GComboBox.EnabledStateProvider {

    private boolean proOnly;

    protected ColorScheme() {
        // Computed once. needsSequenceContext is a virtual call made before any subclass field is
        // initialized, so overrides must answer without reading their own fields.
        this.proOnly = needsSequenceContext() && !FeatureFlags.isFreeVersion();
    }

    @Override
    public boolean isEnabled() {
        return !proOnly;
    }

    public boolean isProOnly() {
        return proOnly;
    }

    public boolean needsSequenceContext() {
        return false;
    }

    public boolean isSequenceDependent() {
        return false;
    }

    public boolean isSequenceIndependent() {
        return !isSequenceDependent();
    }

    public Color foregroundColorAt(int row, int col, char c) {
        return foregroundColor(c);
    }

    public Color backgroundColorAt(int row, int col, char c) {
        return backgroundColor(c);
    }

    public Color residueColorAt(int row, int col, char c) {
        return residueColor(c);
    }

    /**
     * Null means no color for the whole range; AnnotationColorScheme overrides this to color by
     * annotation.
     */
    public Color sequenceColor(int sequenceIndex, int start, int end, CharSequence sequence) {
        return null;
    }

    public abstract Color foregroundColor(char c);

    public abstract Color backgroundColor(char c);
    
    /**
     * Prefers the background; when it is null, as for '-' or '.' in most schemes, the foreground
     * brightened with Color.brighter is used, and null stays null. For a SequenceColorScheme both
     * are null, so this returns null.
     */
    public Color residueColor(char c) {
        Color background = backgroundColor(c);
        if (background != null) return background;
        Color foreground = foregroundColor(c);
        if (foreground != null) foreground = foreground.brighter();
        return foreground;
    }

    abstract String getDisplayName();

    public String toString(){
        return getDisplayName();
    }

    // If there is no short name, return null.  If the short name can be different from the full name, override this method.
    public String getShortName(){
        return null;
    }



    /**
     * Empty by default, so ColorSchemeRenderer uses backgroundColor of each preview character as
     * its swatch; an override supplies fixed swatch colors by position.
     */
    public Color[] getForegroundColors(){
        return new Color[0];
    }

    /**
     * Also empty by default, so the renderer uses foregroundColor for each preview letter.
     */
    public Color[] getBackgroundColors(){
        return new Color[0];
    }
    /**
     * Package-private palette read by subclasses such as BackgroundColorScheme; each scheme object
     * holds its own Color instances.
     */
    Color darkGreen = Color.GREEN.darker();
    Color darkRed = Color.RED.darker();
    Color darkBlue = Color.BLUE.darker();
    Color darkYellow = new Color(251,231,2).darker();
    Color black = Color.BLACK;
    Color green = Color.GREEN;
    Color rosyRed = new Color(255,120,120);
    Color periwinkle = new Color(120,120,255);
    Color yellow = new Color(251,231,2);
    Color grey = new Color(150, 150,150);
    Color olive = new Color(107, 142, 35);
    Color saddleBrown = new Color(139, 69, 19);
    Color purple = new Color(160, 32, 240);
    Color cadetBlue = new Color(95, 158, 160);
    Color seaGreen = new Color(46, 139, 87);
    Color maroon = new Color(176, 48, 96);
    Color mediumVioletRed = new Color(199, 21, 133);
    Color salmon = new Color(250, 128, 114);
    Color sandyBrown = new Color(244, 164, 96);
    Color steelBlue = new Color(70, 130, 180);
    Color darkGoldenrod = new Color(184, 134, 11);
    Color deepGreen = new Color(0, 100, 0);
    Color greenYellow = new Color(173, 255, 47);
    Color khaki = new Color(240, 230, 140);
    Color lightSkyBlue = new Color(135, 206, 250);

    public Options getOptions() {
        return null;
    }

    public String getHelpText() {
        return null;
    }

    public void refreshOptions() {
        
    }

    public Runnable getConfigureAction() {
        return null;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isAnnotationBased() {
        return false;
    }
}
