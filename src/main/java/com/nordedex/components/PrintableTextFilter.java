package com.nordedex.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * Rejects any edit whose resulting text would hold a character other than tab, newline, carriage
 * return or U+0020 to U+00FF, by throwing BadLocationException.
 */
class PrintableTextFilter extends DocumentFilter { // makes sure only printable text gets inserted.
    
    int lastChar = 0;
    
    public PrintableTextFilter() {
    }
    
    public void insertString( FilterBypass fp, int offset, String string, AttributeSet aset )
                                                       throws BadLocationException {
        // Null inserts are dropped. Others go through replace with length 0, so one check covers
        // both.
        if (string == null) {
            return;
        } else {
            replace(fp, offset, 0, string, aset);
        }
    }

    /**
     * Removes the region of text from <code>offset</code> to
     * <code>offset + length</code> by replacing it with empty text.
     */
    public void remove(FilterBypass fb, int offset,
		  int length) throws BadLocationException {
        // Removal is checked too, so a document already holding a rejected character refuses every
        // edit.
        replace(fb, offset, length, "", null);
    }

    /**
     * Deletes the region of text from <code>offset</code> to
     * <code>offset + length</code>, and replaces it with <code>text</code>,
     * provided the resulting document text contains only printable characters.
     *
     * @param fb     the FilterBypass that can be used to mutate Document
     * @param offset  the offset from begining of document
     * @param length  the length of the region >= 0
     * @param text  the text to replace >= 0
     * @param attrs the attributes of the inserted text
     * @exception BadLocationException  the resulting text contains a character
     *   that is not printable
     * @see DocumentFilter#remove
     * @see DocumentFilter#insertString
     * @see Document#remove
     * @see Document#insertString
     */
    public void replace(FilterBypass fb, int offset, int length, String text,
			AttributeSet attrs) throws BadLocationException {
        // validate the whole resulting text before applying the change
        Document doc = fb.getDocument();
        int docLength = doc.getLength();
        String docText = doc.getText(0, docLength);
        // Example: "abcd" with offset 1, length 2 and text "X" is checked as "aXd".
        String left = docText.substring(0, offset);
        String right = docText.substring(offset + length, docLength);
        // lastChar is the last character of the whole resulting text, 0 when it is empty, and
        // changes only when the check passes.
        lastChar = validateText(left + (text == null ? "" : text) + right, offset);
        fb.replace(offset, length, text, attrs);
    }

    private int validateText(String text, int offset) throws BadLocationException {
        int lastChar = '\0';
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // The exception's offset is the edit offset, not the position of the rejected
            // character.
            if ((c != '\t') && (c != '\n') && (c != '\r') && ((c < ' ') || (c > 255))) {
                throw new BadLocationException(text, offset);
            }
            lastChar = c;
        }
        return lastChar;
    }
}
