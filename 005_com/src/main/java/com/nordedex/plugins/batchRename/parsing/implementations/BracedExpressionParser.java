package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import java.util.Map;

import unnamed.Expression;

/**
 * Parses a braced expression.
 *
 * The expression to parse should be an infix expression. Its operands are keyword variables
 * or plain integer literals.
 */
public class BracedExpressionParser extends Parser<String> {

    private Map<String, Expression<?>> variables;

    public BracedExpressionParser(Map<String, Expression<?>> variables) {
        this.variables = variables;
    }

    /**
     * The parser chain is built on each call from the variables map it was given, so entries added
     * to that map later are seen. Operands are keywords or integers joined by infix operators.
     */
    public String parse(TextCursor source) throws ParsingFailedException {

        ParsingUtils.skipWhitespace(source);

        KeywordVariableParser keywordVariableParser = new KeywordVariableParser(variables);



        TermParser termParser = new TermParser(keywordVariableParser, ParsingUtils.integerParser);

        InfixParser infixParser = new InfixParser(termParser);
        return infixParser.parse(source);
    }
}
