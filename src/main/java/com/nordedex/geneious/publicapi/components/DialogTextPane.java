package com.nordedex.geneious.publicapi.components;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTextPane;
import javax.swing.UIManager;

/**
 * Read-only text (plain or HTML) for dialogs. The text wraps at the preferred width; the size it
 * asks for stays between the given minimum and maximum.
 */
public class DialogTextPane extends JTextPane {
    private final int preferredWidth;
    private final int minimumHeight;
    private final int maximumWidth;
    private final int maximumHeight;

    /**
     * @param font           the font, or null for the label font.
     * @param preferredWidth the width the text wraps at.
     * @param minimumHeight  the smallest height asked for.
     * @param maximumWidth   the largest width asked for.
     * @param maximumHeight  the largest height asked for.
     * @param selectable     true to let the user select and copy the text.
     * @param text           the text, HTML if it starts with "&lt;html&gt;".
     */
    public DialogTextPane(Font font, int preferredWidth, int minimumHeight, int maximumWidth, int maximumHeight, boolean selectable, String text) {
        this.preferredWidth = preferredWidth;
        this.minimumHeight = minimumHeight;
        this.maximumWidth = maximumWidth;
        this.maximumHeight = maximumHeight;
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        setFont(font != null ? font : UIManager.getFont("Label.font"));
        setEditable(false);
        setFocusable(selectable);
        setOpaque(false);
        setBorder(null);
        addHyperlinkListener(new DefaultHyperlinkListener());
        setText(text);
    }

    @Override
    public void setText(String text) {
        String value = text == null ? "" : text;
        setContentType(value.trim().toLowerCase().startsWith("<html>") ? "text/html" : "text/plain");
        super.setText(value);
        setSize(new Dimension(preferredWidth, Short.MAX_VALUE));
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        setSize(new Dimension(preferredWidth, Short.MAX_VALUE));
        Dimension size = super.getPreferredSize();
        int width = Math.min(maximumWidth, Math.max(size.width, Math.min(preferredWidth, size.width)));
        int height = Math.max(minimumHeight, Math.min(maximumHeight, size.height));
        return new Dimension(width, height);
    }
}
