/*
 * Lets a plain string be evaluated. Each evaluate call wraps the string in a fresh TextCursor and
 * hands it to the stored expression's parse.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;

import unnamed.Expression;

/**
 * Convenience class to evaluate an expression.
 */
public class Evaluator<E>  {

    private Expression<E> parser;

    public Evaluator(Expression<E> parser) {
        this.parser = parser;
    }



    public E evaluate(String source) throws ParsingFailedException {
        return parser.parse(new TextCursor(source));
    }
}
