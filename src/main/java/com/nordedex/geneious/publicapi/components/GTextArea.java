/*
 * Subclasses JTextArea; each constructor only forwards its text, rows and columns to the matching
 * JTextArea constructor and adds no behaviour of its own.
 */
package com.nordedex.geneious.publicapi.components;

import javax.swing.JTextArea;

/**
 * A text area using the program's look.
 */
public class GTextArea extends JTextArea {

    public GTextArea() {
        super();
    }

    public GTextArea(String text) {
        super(text);
    }

    public GTextArea(int rows, int columns) {
        super(rows, columns);
    }

    public GTextArea(String text, int rows, int columns) {
        super(text, rows, columns);
    }
}
