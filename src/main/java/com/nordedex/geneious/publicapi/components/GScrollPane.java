package com.nordedex.geneious.publicapi.components;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane without a border of its own, so it sits flush in the panel around it.
 */
public class GScrollPane extends JScrollPane {

    public GScrollPane() {
        super();
        setBorder(null);
    }

    public GScrollPane(Component view) {
        super(view);
        setBorder(null);
    }

    public GScrollPane(Component view, int verticalScrollBarPolicy, int horizontalScrollBarPolicy) {
        super(view, verticalScrollBarPolicy, horizontalScrollBarPolicy);
        setBorder(null);
    }
}
