/*
 * Two static helpers that filter a string character by character, one keeping only characters the
 * XML utility accepts and the other dropping a fixed set of whitespace characters.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.XmlUtilities;

public class TextCleaner {
    private static final String WHITESPACE = " \t\n\r";
    static String stripInvalidXmlChars(CharSequence text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            // Each char is tested on its own, and rejected ones are dropped rather than replaced.
            if (XmlUtilities.isCharacterValidInXml(current)) {
                out.append(current);
            }
        }
        return out.toString();
    }

    /**
     * Only the four characters in WHITESPACE are removed, and other whitespace is kept. For
     * example, "a b\tc\r\n" becomes "abc".
     */
    static String removeWhitespace(String text) {
        StringBuilder out = new StringBuilder();
        for(char character : text.toCharArray()) {
            boolean whitespace = false;
            for(char whitespaceCharacter: WHITESPACE.toCharArray()) {
                if(character == whitespaceCharacter) {
                    whitespace = true;
                    break;
                }
            }
            if(!whitespace) out.append(character);
            
        }
        return out.toString();
    }

}
