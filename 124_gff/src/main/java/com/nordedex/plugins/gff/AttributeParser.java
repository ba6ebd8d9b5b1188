/*
 * Turns a GFF-style attribute column into a list of string arrays, one per attribute. parse
 * rejects text that JDOM's Verifier flags as invalid character data, then reads the trimmed text
 * in one of two layouts: whitespace-separated key/value tokens with each value ending in ';', or
 * ';'-separated entries each split on '='. The layout is detected once and stored in the instance,
 * so later calls on the same parser reuse it.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.RegexUtilities;
import com.nordedex.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Verifier;

public class AttributeParser {
    /**
     * Stays null until detectSingleLine returns a decision; from then on every parse call uses
     * that layout.
     */
    private Boolean singleLine = null;

    List<String[]> parse(String s) throws DocumentImportException {
        // An empty string yields no attributes before any character check or layout detection
        // runs.
        if("".equals(s)) {
            return Collections.emptyList();
        }
        if(Verifier.checkCharacterData(s) != null) {
            throw new DocumentImportException("The attribute list\"" + s + "\" contains invalid characters");
        }
        String trimmed = s.trim();
        return isSingleLine(trimmed) ? parseSingleLine(trimmed) : parsePairs(trimmed);
    }

    private static class CharSeparator implements StringUtilities.Separator {
        private final char delimiter;

        CharSeparator(char delimiter) {
            this.delimiter = delimiter;
        }

        @Override
        public boolean isDelimiter(char ch) {
            return delimiter == ch;
        }

        @Override
        public boolean isIgnoreEmpty() {
            return false;
        }
    }

    private static String[] splitOn(String s, char delimiter) throws DocumentImportException {
        try {
            // DocumentOperationException from the split is rethrown as an import exception that
            // keeps the cause.
            return StringUtilities.split(s, new CharSeparator(delimiter)).toArray();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * For example "ID=g1;Name=x" gives ["ID","g1"] and ["Name","x"]; each array's length follows
     * the number of '=' in that entry.
     */
    private List<String[]> parsePairs(String s) throws DocumentImportException {
        String[] semicolonsplit = splitOn(s, ';');
        List<String[]> result = new ArrayList<String[]>();
        for(int i = 0; i < semicolonsplit.length; i++) {
            result.add(splitOn(semicolonsplit[i], '='));
        }
        return result;
    }

    private boolean isSingleLine(String s) {
        if(singleLine == null) {
            Boolean singleLineLocalVar = detectSingleLine(s);
            // Undecided input falls back to the pair layout without storing a decision, so the
            // next call tries detection again.
            if(singleLineLocalVar == null) {
                return false;
            }
            singleLine = singleLineLocalVar;
            return singleLineLocalVar;
        }
        return singleLine;
    }

    /**
     * Returns the stored layout decision, or null while none has been made.
     */
    Boolean getSingleLine() {
        return singleLine;
    }

    private static Boolean detectSingleLine(String s) {
        List<String> split = RegexUtilities.split(Pattern.compile("\\s+"), s);
        if(split.isEmpty()) { //Undecided; the format is not cached
            return null;
        }
        if(split.size() % 2 != 0) { //Need an even number of components
            return false;
        }
        // For "gene_id g1; name x;" the four tokens alternate with no ';' at indexes 0 and 2 and a
        // ';' at 1 and 3, so the result is true.
        for(int i = 0; i < split.size(); i++) {
            if(split.get(i).endsWith(";") == (i % 2 == 0)) {
                //odd-indexed components should end with ; even-indexed shouldn't. If not, not single-line
                return false;
            }
        }
        return true;
    }

    private static List<String[]> parseSingleLine(String s) {
        List<String> split = RegexUtilities.split(Pattern.compile("\\s+"), s);
        if(split.size() % 2 != 0) { //Double check. Need equal number of keys & values
            return Collections.emptyList();
        }
        List<String[]> result = new ArrayList<String[]>();
        // Each value drops its last character, the ';' that detection required, so "g1;" becomes
        // "g1".
        for(int i = 0; i < split.size(); i+=2) {
            String valueWithSemicolon = split.get(i+1);
            result.add(new String[]{split.get(i), valueWithSemicolon.substring(0, valueWithSemicolon.length()-1)});
        }
        return result;
    }
}
