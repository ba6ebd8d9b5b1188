package com.nordedex.geneious.publicapi.components;

import java.awt.Font;

import javax.swing.JCheckBox;

/**
 * A check box that lets the background behind it show through.
 */
public class GCheckBox extends JCheckBox {

    public GCheckBox() {
        this("", false);
    }

    public GCheckBox(String text) {
        this(text, false);
    }

    public GCheckBox(String text, boolean selected) {
        this(text, selected, false);
    }

    /**
     * @param small true for a check box with a smaller font, e.g. in toolbars.
     */
    public GCheckBox(String text, boolean selected, boolean small) {
        super(text, selected);
        setOpaque(false);
        if (small) {
            Font font = getFont();
            setFont(font.deriveFont(font.getSize2D() - 2));
        }
    }
}
