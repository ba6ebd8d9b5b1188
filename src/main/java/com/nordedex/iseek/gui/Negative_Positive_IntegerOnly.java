/*
 * Limits a text document to digits plus one minus sign at the very start, beeping when a non-digit
 * character is typed.
 */
package com.nordedex.iseek.gui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class Negative_Positive_IntegerOnly extends PlainDocument {
    @Override
    public final void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException {
        try {
            boolean start = offs == 0;
            boolean minus = str.equals("-");

            boolean hasLittleMinus = getText(0, getLength()).indexOf("-") != -1;

            //Don't let them enter more than one - and only at
            //the start
            if (start && !hasLittleMinus || !start && !minus || !hasLittleMinus && !minus) {
                if (!minus)
                    Integer.parseInt(str);
                super.insertString(offs, str, a);
            }
        } catch (NumberFormatException e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
