/*
 * Subclasses JTextField; each constructor only forwards its arguments to the matching JTextField
 * constructor and adds no behaviour of its own.
 */
package com.nordedex.geneious.publicapi.components;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A text field using the program's look.
 */
public class GTextField extends JTextField {

    public GTextField() {
        super();
    }

    public GTextField(int columns) {
        super(columns);
    }

    public GTextField(String text) {
        super(text);
    }

    public GTextField(String text, int columns) {
        super(text, columns);
    }

    /**
     * The given document holds the field's text, with text as its initial content.
     */
    public GTextField(Document document, String text, int columns) {
        super(document, text, columns);
    }
}
