package com.nordedex.options;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * The UI component representing a {@link Tag}
 *
 * @see TagContext
 */
public abstract class AbstractTagComponent<T extends Tag> extends GPanel {

    /**
     * The tag is fixed at construction, so a component always represents the same tag.
     */
    public final T tag;
    protected final TagContext context;

    /**
     * @param tag the tag this component will visually represent
     * @param context a context object for managing the interaction between this component and its parent container
     */
    protected AbstractTagComponent(final T tag, TagContext context) {
        this.tag = tag;
        this.context = context;
    }

    protected final void paintPlaceholder(Graphics g) {
        // This colour has alpha 70 out of 255, so the placeholder outline is translucent.
        g.setColor(new UI.ThemeInvertedColor(0, 0, 0, 70));
        final float[] dash = {4.0f};
        // The stroke is 1 pixel wide, with dashes of 4 on and 4 off and a miter limit of 5.
        BasicStroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash, 0.0f);
        ((Graphics2D)g).setStroke(dashedStroke);
        // Width - 1 and height - 1 keep the 1-pixel outline inside the component's bounds. Corners
        // use a 7-pixel arc.
        g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
    }

    /**
     * Paint this component as it will appear while it is being dragged
     */
    protected abstract void paintDragged(Graphics g);

    /**
     * Paint this component as it will appear while it is being dragged over the main panel
     *
     * @param g the graphics object to paint with
     * @param mainPanel the content panel containing all the other components
     * @param originalPlaceholder the component in the main panel involved in the drag
     */
    protected void paintOnMainPanel(Graphics g, JPanel mainPanel, Component originalPlaceholder) {}

    /**
     * Update the component's appearance for its enabled state
     *
     * @param enabled the new enabled state of this component
     */
    protected void updateAppearanceForEnabledState(boolean enabled) { }

    /**
     * Reset the dropdown items of this component
     */
    public abstract void resetDropdownItems();

    /**
     * @return whether this component has additional side components
     */
    public abstract boolean hasAdditionalSideComponents();
}
