/*
 * Parses a bracketed list into strings, handing each element to a BracedExpressionParser built
 * from the given element parsers. Elements are split by the optional separator character. With no
 * separator, the list can hold only one element.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.ParsingUtils;
import com.nordedex.plugins.batchRename.parsing.SyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.Parser;

public class ArrayParser extends BaseParser<List<String>> {//parses an array which may potentially contain other arrays

    private Map<String, Parser<?>> elementParsers;
    private Character separator;

    public ArrayParser(Map<String, Parser<?>> elementParsers) {
        this(elementParsers, null);
    }

    public ArrayParser(Map<String, Parser<?>> elementParsers, Character separator) {
        this.elementParsers = elementParsers;
        this.separator = separator;
    }

    @Override
    public List<String> parse(TextCursor cursor) throws ParsingFailedException {
        List<String> rtn = new ArrayList<String>();
        BracedExpressionParser elementParser = new BracedExpressionParser(elementParsers);
        ParsingUtils.skipWhitespace(cursor);
        // The opening bracket must be the first character after whitespace. Every reported error
        // position is that of the character just read.
        if (cursor.read() != '[') {
            throw new SyntaxException("Parsing an array, expected a '['", cursor.getPosition() - 1);
        }
        while(true) {
            ParsingUtils.skipWhitespace(cursor);
            // At least one element is always parsed before a closing bracket is looked for.
            // Whitespace is skipped before each element but not before the character read after
            // it.
            rtn.add(elementParser.parse(cursor));
            int key = cursor.read();
            if (key == -1) {
                throw new SyntaxException("End of source encountered whilst parsing an incomplete array", cursor.getPosition() - 1);
            }
            if (key == ']') {
                break;
            }
            // When the separator is null, any character other than ']' ends parsing with an error,
            // and the message then asks only for ']'.
            if(separator == null || key != separator) {
                throw new SyntaxException("Expected a " + (separator == null ? "" : "'" + separator + "' separator or a ") + "] in array", cursor.getPosition() - 1);
            }
        }
        return rtn;
    }
}
