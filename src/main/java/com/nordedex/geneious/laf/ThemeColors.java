package com.nordedex.geneious.laf;

import java.awt.Color;

/**
 * Colours used by Geneious components for the current theme
 */
public interface ThemeColors {

    /**
     * The color to use to draw borders for components and dialogs, e.g. the border around buttons
     * or the border drawn between the toolbar and the rest of the window.
     */
    Color getBorderColor();

    /**
     * The color to use when drawing the outline around an element that has keyboard focus
     */
    Color getOutlineColor();

    /**
     * The background color to use for the left sidebar panel
     */
    Color getSidebarColor();

    /**
     * The color to use as the background for text inputs
     */
    Color getInputBackground();

    /**
     * The background color for the primary window panel
     */
    Color getPanelBackground();

    /**
     * The default text colour
     */
    Color getTextColor();

    /**
     * The text colour to use for labels
     */
    Color getLabelColor();

    /**
     * The text colour to use for links
     */
    Color getLinkColor();

    /**
     * The text colour to use for text components that are disabled
     */
    Color getDisabledTextColor();

    /**
     * The color to use for drawing shadows below certain elements.
     */
    Color getShadowColor();

    /**
     * The color used to draw the highlight when an element is hovered.
     */
    Color getHoverOverlayColor();

    /**
     * The color used to draw the highlight when an element is pressed
     */
    Color getPressedOverlayColor();

    /**
     * When an element is hovered, the default border is drawn using this colour
     */
    Color getHoverBorderColor();

    /**
     * The colour to use as the background when the table cell is selected
     */
    Color getSelectionColor();

    /**
     * The colour to use as the background for tables
     */
    Color getTableBackground();

    /**
     * The main accent color for the theme.
     */
    Color getAccentColor();

    /**
     * Background color to use for error messages.
     */
    Color getErrorBackground();

    /**
     * Foreground color to use for error messages.
     */
    Color getErrorForeground();

    /**
     * Background color to use for warning messages.
     */
    Color getWarningBackground();

    /**
     * Foreground color to use for warning messages.
     */
    Color getWarningForeground();

    /**
     * Background color to use for informative messages.
     */
    Color getInfoBackground();

    /**
     * Foreground color to use for informative messages.
     */
    Color getInfoForeground();

    /**
     * Background color to use for success messages.
     */
    Color getSuccessBackground();

    /**
     * Foreground color to use for success messages.
     */
    Color getSuccessForeground();
}
