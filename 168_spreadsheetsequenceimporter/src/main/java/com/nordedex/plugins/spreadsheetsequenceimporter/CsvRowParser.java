package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.y;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns lines from a csv into Strings.
 */
class CsvRowParser extends com.nordedex.utilities.parsing.implementations.g<List<String>> {

    private char delimiter;

    /**
     * Creates {@link com.nordedex.utilities.parsing.implementations.g} that will parse a single row of csv into the
     * column values.  Values may be enclosed in double quotes, in which case the double quotes will be stripped
     * from the output value.  They may not contain the delimiter unless the value is enclosed in double quotes.  If using
     * this constructor the delimiter can only be one character long.
     */
    public CsvRowParser(char delimiter) {
        super();
        this.delimiter = delimiter;
    }


    @Override
    public List<String> a(y input) throws ParsingFailedException {
        List<String> returnStrings = new ArrayList<String>();
        String str;
        int nextChar;
        do {
            input.b();
            nextChar = input.a();
            if (nextChar == '\"') {
                // Start of a quoted string.
                input.a();
                str = readQuoted(input);
                int ch = input.a();
                if (ch != '\"') {
                    throw new SyntaxException("Parsing a quoted string, expected a '\"'", input.b()-1);
                }

            } else {
                input.c();
                str = readUnquoted(input, delimiter);
            }
            input.b();
            nextChar = input.a();
            // A delimiter after a field means another field follows, so "a,b," gives three fields
            // and the last one is empty.
            if (nextChar == delimiter) {
                input.a();
                returnStrings.add(str);
            } else {
                returnStrings.add(str);
                break;
            }
        } while(true);
        if(nextChar == -1) {
            input.c();
            // A row made of one empty field gives an empty list rather than a single empty string.
            if(returnStrings.size() == 1 && returnStrings.get(0).length() == 0) {
                return Collections.emptyList();
            }
            return returnStrings;
        }

        throw new IllegalStateException("Should be at the end of the row if here, but aren't");
    }

    /**
     * Parses a quoted String.  The end quote will be removed.  If there are two quotes in a row within the quoted String
     * they will be turned into one quote.
     * @param input The input stream which should be moved to directly after the opening quote of the string.
     * @return The parsed string.
     */
    private static String readQuoted(y input) {
        StringBuffer sb = new StringBuffer();
        do {
            input.b();
            int ch = input.a();
            // An unterminated quote stops at the end of the row. The caller then reports the
            // missing closing quote as a SyntaxException.
            if(ch == -1) {
                // The end of the string was reached without encountering another quote
                input.a();
                break;
            } else if(ch == '\"') {
                int next = input.a();
                // A quote followed by anything except another quote closes the field. Two quotes
                // in a row become one, so "a""b" reads as a"b.
                if(next == -1 || next != '\"') {
                    // we have hit the end of the string
                    // we call back so that the quote can be checked for as the close of the quoted string
                    input.c();
                    break;
                } else {
                    input.a();
                    sb.append('\"');
                }
            } else {
                input.a();
                sb.append((char)ch);
            }

        } while(true);
        return sb.toString();
    }

    private static String readUnquoted(y input, final char delimiter) throws ParsingFailedException {
        StringBuilder out = new StringBuilder();
        do {
            input.b();
            int ch = input.a();
            if(ch == delimiter || ch == -1) {
                break;
            } else {
                // A bare double quote inside an unquoted field is rejected. A value containing
                // quotes must be quoted as a whole.
                if(ch == '\"') {
                    throw new SyntaxException("Cannot have double quote here", input.b()-1);
                }
                out.append((char)ch);
            }
        } while(true);
        input.c();
        return out.toString();
    }
}
