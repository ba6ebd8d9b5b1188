package com.nordedex.geneious.publicapi.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text that leaves out characters XML can't hold, so that what the user types can be saved in XML.
 */
public class ValidXMLText extends PlainDocument {

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        if (text == null) {
            return;
        }
        StringBuilder valid = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || Character.isSurrogate(c)) {
                valid.append(c);
            }
        }
        super.insertString(offset, valid.toString(), attributes);
    }
}
