package com.nordedex.geneious.publicapi.components;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A JLabel which supports small text.
 * By default the text is not small.
 */
public class GLabel extends JLabel {
    private Font originalFont;

    public GLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        setup(false);
    }

    public GLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
        setup(false);
    }

    /**
     * Creates a GLabel of with text that may be set small.
     * @param text The text to set
     * @param small If true then the text will be set small
     */
    public GLabel(String text, boolean small) {
        super(text);
        setup(small);
    }

    /**
     * Creates a STANDARD sized GLabel with the specified text
     * @param text The text to set
     */
    public GLabel(String text) {
        super(text);
        setup(false);
    }

    public GLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
        setup(false);
    }

    public GLabel(Icon image) {
        super(image);
        setup(false);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
    }

    public GLabel() {
        setup(false);
    }

    private void setup(boolean small) {
        originalFont = getFont();
        setSmall(small);
    }

    /**
     * @param small If true then the font for the text displayed will be set to small
     */
    public void setSmall(boolean small) {
        if(small) {
            setFont(originalFont.deriveFont(originalFont.getSize() - 1f));
        } else {
            setFont(originalFont);
        }
    }
}
