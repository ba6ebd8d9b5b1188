package com.nordedex.geneious.laf;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

/**
 * Builder for creating FlatLaf-based themes. This class allows theme authors to specify explicit colours and other properties
 * to define a theme.
 * <p/>
 * Use {@link #setLaf(FlatLaf)} to set the base look and feel. It defaults to {@link FlatIntelliJLaf}.
 * <p/>
 * Any colour that is not set falls back to the matching value from the {@link UIManager} defaults.
 */
public class ThemeBuilder {
    /**
     * Default base LAF until setLaf replaces it.
     */
    private FlatLaf themeLaf = new FlatIntelliJLaf();
    private boolean forceDark = false;
    /**
     * Taken from the default LAF when the builder is created. A later setLaf does not change it,
     * so set a name explicitly when the base LAF is replaced.
     */
    private String themeName = themeLaf.getName();
    /**
     * Kept in insertion order. Duplicates and repeated additions are kept as separate entries.
     */
    private final List<Runnable> customizationRunnables = new ArrayList<>();
    /**
     * A colour field left null means "use the fallback" in createColors. Passing null to a setter
     * restores the fallback.
     */
    private Color borderColor;
    private Color outlineColor;
    private Color sidebarColor;
    private Color inputBackground;
    private Color panelBackground;
    private Color textColor;
    private Color labelColor;
    private Color linkColor;
    private Color disabledTextColor;
    private Color hoverBorderColor;
    private Color selectionColor;
    private Color tableBackground;
    private Color accentColor;

    /**
     * The base {@link FlatLaf} LAF used for this theme.
     */
    public ThemeBuilder setLaf(FlatLaf laf) {
        this.themeLaf = laf;
        return this;
    }

    /**
     * Force the Theme to be treated as a dark theme.
     */
    public ThemeBuilder forceDark() {
        // One-way: nothing in this class clears the flag once it is set.
        this.forceDark = true;
        return this;
    }

    /**
     * The name for this theme.
     * <p/>
     * If this is not set the theme name from the FlatLaf instance will be used.
     */
    public ThemeBuilder setThemeName(String themeName) {
        this.themeName = themeName;
        return this;
    }

    /**
     * Provide a {@link Runnable} that customizes the LAF for this theme.
     * <p/>
     * Customizers are kept in the order they are added in.
     */
    public ThemeBuilder addCustomizer(Runnable runnable) {
        customizationRunnables.add(runnable);
        return this;
    }

    /**
     * The color to use to draw borders for components and dialogs, e.g. the border around buttons
     * or the border drawn between the toolbar and the rest of the window.
     */
    public ThemeBuilder setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        return this;
    }

    /**
     * The color to use when drawing the outline around an element that has keyboard focus
     */
    public ThemeBuilder setOutlineColor(Color outlineColor) {
        this.outlineColor = outlineColor;
        return this;
    }

    /**
     * The background color to use for the left sidebar panel
     */
    public ThemeBuilder setSidebarColor(Color sidebarColor) {
        this.sidebarColor = sidebarColor;
        return this;
    }

    /**
     * The color to use as the background for text inputs
     */
    public ThemeBuilder setInputBackground(Color inputBackground) {
        this.inputBackground = inputBackground;
        return this;
    }

    /**
     * The background color for the primary window panel
     */
    public ThemeBuilder setPanelBackground(Color panelBackground) {
        this.panelBackground = panelBackground;
        return this;
    }

    /**
     * The default foreground colour
     */
    public ThemeBuilder setTextColor(Color textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * The text colour to use for labels
     */
    public ThemeBuilder setLabelColor(Color labelColor) {
        this.labelColor = labelColor;
        return this;
    }

    /**
     * The text colour to use for links
     */
    public ThemeBuilder setLinkColor(Color linkColor) {
        this.linkColor = linkColor;
        return this;
    }

    /**
     * The text colour to use for text components that are disabled
     */
    public ThemeBuilder setDisabledTextColor(Color disabledTextColor) {
        this.disabledTextColor = disabledTextColor;
        return this;
    }

    /**
     * When an element is hovered, the default border is drawn using this colour
     */
    public ThemeBuilder setHoverBorderColor(Color hoverBorderColor) {
        this.hoverBorderColor = hoverBorderColor;
        return this;
    }

    /**
     * The colour to use as the background when the table cell is selected
     */
    public ThemeBuilder setSelectionColor(Color selectionColor) {
        this.selectionColor = selectionColor;
        return this;
    }

    /**
     * The colour to use as the background for tables
     */
    public ThemeBuilder setTableBackground(Color tableBackground) {
        this.tableBackground = tableBackground;
        return this;
    }

    /**
     * Sets the main accent color for the theme.
     * <p/>
     * If this is not set, the default Geneious accent colour will be used.
     */
    public ThemeBuilder setAccentColor(Color accentColor) {
        this.accentColor = accentColor;
        return this;
    }

    /**
     * Build the {@link GeneiousFlatLafTheme} defined by this builder
     */
    public GeneiousFlatLafTheme build() {
        return new GeneiousFlatLafTheme(this);
    }

    /**
     * The returned object reads the builder fields on every call instead of copying them, so
     * setters called afterwards still change its colours. UIManager fallbacks are also looked up
     * on each call and follow the LAF installed at that moment.
     */
    ThemeColors createColors() {
        // Captured once here. Replacing the LAF with setLaf after this call does not switch the
        // dark and light variants below. This reads only the LAF, not forceDark.
        boolean dark = themeLaf.isDark();
        return new ThemeColors() {
            @Override
            public Color getBorderColor() {
                return borderColor != null ? borderColor : UIManager.getColor("Component.borderColor");
            }

            @Override
            public Color getOutlineColor() {
                // Without an explicit outline colour, focus outlines use the same UIManager key as
                // borders.
                return outlineColor != null ? outlineColor : UIManager.getColor("Component.borderColor");
            }

            @Override
            public Color getSidebarColor() {
                // Color.darker() scales each RGB channel by 0.7, so 242 becomes 169.
                // Panel.background must be defined, because the lookup result is dereferenced.
                return sidebarColor != null ? sidebarColor : UIManager.getColor("Panel.background").darker();
            }

            @Override
            public Color getInputBackground() {
                return inputBackground != null ? inputBackground : UIManager.getColor("TextArea.background");
            }

            @Override
            public Color getPanelBackground() {
                return panelBackground != null ? panelBackground : UIManager.getColor("Panel.background");
            }

            @Override
            public Color getTextColor() {
                return textColor != null ? textColor : UIManager.getColor("TextPane.foreground");
            }

            @Override
            public Color getLabelColor() {
                return labelColor != null ? labelColor : UIManager.getColor("Label.foreground");
            }

            @Override
            public Color getLinkColor() {
                return linkColor != null ? linkColor : UIManager.getColor("Component.linkColor");
            }

            @Override
            public Color getDisabledTextColor() {
                return disabledTextColor != null ? disabledTextColor : UIManager.getColor("Button.disabledText");
            }

            @Override
            public Color getShadowColor() {
                // Fixed greys that ignore UIManager and the setters. The dark variant is slightly
                // darker.
                return dark ? new Color(120, 120, 120) : new Color(135, 135, 135);
            }

            @Override
            public Color getHoverOverlayColor() {
                // Black overlay on light themes, white on dark ones. Alpha 0.055 becomes 14 of
                // 255, a faint tint over whatever lies beneath.
                float brightness = dark ? 1.0f : 0.0f;
                return new Color(brightness, brightness, brightness, 0.055f);
            }

            @Override
            public Color getPressedOverlayColor() {
                // Same overlay colour as hover but more opaque: alpha 0.12 becomes 31 of 255.
                float brightness = dark ? 1.0f : 0.0f;
                return new Color(brightness, brightness, brightness, 0.12f);
            }

            @Override
            public Color getHoverBorderColor() {
                return hoverBorderColor != null ? hoverBorderColor : UIManager.getColor("Button.hoverBorderColor");
            }

            @Override
            public Color getSelectionColor() {
                return selectionColor != null ? selectionColor : UIManager.getColor("Table.selectionBackground");
            }

            @Override
            public Color getTableBackground() {
                return tableBackground != null ? tableBackground : UIManager.getColor("Table.background");
            }

            @Override
            public Color getAccentColor() {
                // Default accent, used when setAccentColor was never called or was given null.
                return accentColor != null ? accentColor : new Color(238, 116, 52);
            }

            @Override
            public Color getErrorBackground() {
                // Message colours have no setters. Backgrounds switch with dark. new Color(int)
                // reads 0xRRGGBB as an opaque colour.
                return dark ? new Color(80, 40, 40) : new Color(0xfce1e1);
            }

            @Override
            public Color getErrorForeground() {
                // Message foregrounds are the same in light and dark themes.
                return new Color(0xee7878);
            }

            @Override
            public Color getWarningBackground() {
                return dark ? new Color(80, 70, 50) : new Color(0xfef9eb);
            }

            @Override
            public Color getWarningForeground() {
                return new Color(0xefa432);
            }

            @Override
            public Color getInfoBackground() {
                return dark ? new Color(50, 70, 80) : new Color(0xeaf9fc);
            }

            @Override
            public Color getInfoForeground() {
                return new Color(0x579be2);
            }

            @Override
            public Color getSuccessBackground() {
                return dark ? new Color(60, 80, 70) : new Color(0xeefbf6);
            }

            @Override
            public Color getSuccessForeground() {
                return new Color(0x4cb051);
            }
        };
    }

    public FlatLaf getLaf() {
        return themeLaf;
    }

    public boolean isForceDark() {
        return forceDark;
    }

    public String getThemeName() {
        return themeName;
    }

    /**
     * Returns the builder's own list, so changes made through it affect the builder.
     */
    public List<Runnable> getCustomizers() {
        return customizationRunnables;
    }
}
