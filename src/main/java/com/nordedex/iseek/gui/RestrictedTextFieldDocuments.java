package com.nordedex.iseek.gui;

import javax.swing.text.Document;

/**
 * {@code Document} implementations used with restricted text fields.
 *
 */
public class RestrictedTextFieldDocuments {
    /**
     * @return an implementation of {@link Document} for use with text fields which restricts
     * what can be typed into those fields to only integers (both negative and positive)
     */
    public static Document createIntegerOnlyDocument() {
        // Each call returns a new instance, so every text field gets its own document;
        // SearchInputComponent calls this once per field.
        return new Negative_Positive_IntegerOnly();
    }

    /**
     * @return an implementation of {@link javax.swing.text.Document} for use with text fields which restricts
     * what can be typed into those fields to only doubles (both negative and positive).
     */
    public static Document createDoubleOnlyDocument() {
        return new Negative_Positive_DoubleOnly();
    }
}
