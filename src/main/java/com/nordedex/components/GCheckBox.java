package com.nordedex.components;

import javax.swing.JCheckBox;

/**
 * A check box with its text, initial state and, optionally, its opacity given in one constructor.
 */
public class GCheckBox extends JCheckBox {
    public GCheckBox(String text) {
        super(text);
    }

    /**
     * @param text the label
     * @param selected whether the box starts ticked
     */
    public GCheckBox(String text, boolean selected) {
        super(text, selected);
    }

    /**
     * @param text the label
     * @param selected whether the box starts ticked
     * @param opaque false to let the background of the panel behind it show through
     */
    public GCheckBox(String text, boolean selected, boolean opaque) {
        super(text, selected);
        setOpaque(opaque);
    }
}
