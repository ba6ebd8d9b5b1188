package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.SyntaxException;

import java.util.Map;

import unnamed.Expression;

/**
 * This parser is the top of the hierarchy and finds where to look for braced expressions.
 *
 * The resulting string will be the text in the cursor that wasn't in a braced expression
 * with the result of each braced expression replacing that braced expression in the text of the
 * source.
 *
 * A backslash escapes the next character, which must be an open brace or another backslash:
 * <code>\{</code> outputs a literal open brace and <code>\\</code> outputs a literal backslash.
 * Any other character after a backslash, or a backslash at the end of the source, is a syntax error.
 */
public class TemplateParser extends Parser<String> {

    private Map<String, Expression<?>> variables;

    public TemplateParser(Map<String, Expression<?>> variables) {
        this.variables = variables;
    }

    /**
     * @param source a cursor containing the text to parse
     * @return a string of the source with any parsed braced expressions replacing themselves in the text.
     * Escaping backslashes will not be present in this output.
     */
    public String parse(TextCursor source) throws ParsingFailedException {

        StringBuffer total = new StringBuffer();
        while (true) {
            int c = source.read();

            if (c == -1) {
                break;
            }
            if (c == '\\') {
                int next;
                // Only '{' and a backslash may follow a backslash. The escaped character is output
                // without its backslash, so backslash-brace gives a literal '{'.
                if ((next = source.read()) == -1 || next == '{' || next == '\\') {
                    if (next == -1) {
                        throw new SyntaxException("Unfinished escape character sequence (expected '{' or '\\')", source.position() - 1);
                    }
                    total.append((char)next);
                } else {
                    throw new SyntaxException("Illegal escape character (expected '{' or '\\')", source.position() - 1);
                }
            } else if (c == '{') {
                // The braced expression stops before its closing brace, and that brace is read and
                // checked here.
                BracedExpressionParser parser = new BracedExpressionParser(variables);
                String result = parser.parse(source);
                // The expression must end exactly at '}'. Anything else, including the end of the
                // source, is an error.
                int afterExpression = source.read();
                if (afterExpression != '}') {
                    throw new SyntaxException("Expected a closing brace '}'", source.position() - 1);
                }

                total.append(result);
            } else {
                // Other characters are copied as-is, including a '}' outside any braces.
                total.append((char)c);
            }

        }
        return total.toString();
    }
}
