package com.nordedex.geneious.publicapi.components;

import javax.swing.JEditorPane;

/**
 * An editor pane that shows HTML in the font of the rest of the program.
 */
public class GEditorPane extends JEditorPane {

    public GEditorPane() {
        super();
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }

    /**
     * @param type the content type, e.g. "text/html".
     * @param text the text to show.
     */
    public GEditorPane(String type, String text) {
        super(type, text);
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    }
}
