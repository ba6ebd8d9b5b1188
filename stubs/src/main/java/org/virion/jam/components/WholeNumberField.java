/*
 * Stand-in for org.virion.jam.components.WholeNumberField, outside code that no registry serves
 * (Debian's jam.jar has no such class): a text field for a whole number within bounds.
 */
package org.virion.jam.components;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Accepts digits only. The value read back is kept between the minimum and the maximum; an empty
 * field reads as the minimum.
 */
public class WholeNumberField extends JTextField {

    private final int min;
    private final int max;

    public WholeNumberField(int min, int max) {
        this.min = min;
        this.max = max;
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                super.insertString(fb, offset, digitsOf(text), attr);
            }

            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                super.replace(fb, offset, length, digitsOf(text), attrs);
            }
        });
    }

    private static String digitsOf(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    public void setText(int value) {
        setText(Integer.toString(value));
    }

    public void setValue(int value) {
        setText(Math.max(min, Math.min(max, value)));
    }

    public int getValue() {
        String text = getText().trim();
        if (text.length() == 0) {
            return min;
        }
        try {
            return (int) Math.max(min, Math.min(max, Long.parseLong(text)));
        } catch (NumberFormatException e) {
            // more digits than a long holds
            return max;
        }
    }
}
