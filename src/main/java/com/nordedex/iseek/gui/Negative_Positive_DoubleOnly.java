package com.nordedex.iseek.gui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class Negative_Positive_DoubleOnly extends PlainDocument {
    @Override
    public final void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException {
        try {
            // Pasted text is checked one character at a time. Rejected characters beep and do not
            // move the insert point, so pasting "1a2" at 0 gives "12".
            if (str.length() > 1) {
                // Insert one character at a time after the characters already accepted
                int startLength = getLength();
                for (int i = 0; i < str.length(); i++) {
                    insertString(offs + getLength() - startLength, str.substring(i, i + 1), a);
                }
                return;
            }

            boolean start = offs == 0;
            boolean minus = str.equals("-");
            boolean decimal = str.equals(".");

            boolean hasLittleMinus = getText(0, getLength()).indexOf("-") != -1;
            boolean hasDecimal = getText(0, getLength()).indexOf(".") != -1;

            //Don't let someone put a decimal before a minus
            int minusPos = getText(0, getLength()).indexOf("-");
            // Only one decimal point is allowed, and it must come after any minus. With no minus,
            // minusPos is -1, so any offset passes.
            if (decimal && !hasDecimal && offs > minusPos) {
                super.insertString(offs, str, a);
                return;
            }
            //Don't let them enter more than one - and only at
            //the start
            if (start && !hasLittleMinus || !start && !minus || !hasLittleMinus && !minus) {
                // A non-digit, such as a second ".", makes parseInt throw, which beeps.
                if (!minus)
                    Integer.parseInt(str);
                super.insertString(offs, str, a);
            }
        } catch (NumberFormatException e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
