package com.nordedex.geneious.publicapi.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that lets the background of the panel it sits in show through, so that nested panels
 * match the look of the dialog or viewer around them.
 */
public class GPanel extends JPanel {

    public GPanel() {
        super();
        setOpaque(false);
    }

    public GPanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }
}
