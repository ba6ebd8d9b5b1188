package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.Expression;
import unnamed.Function;

/**
 * Implementation of a parser for reading in function calls and calling the function.
 * <p>
 * Arguments, if the function takes any, are given in square brackets separated by commas. The cursor is rolled
 * back if parsing fails.
 */
public class FunctionCallParser<E> extends Parser<E> {
    private Map<String, Expression<?>> variables;
    private Function<E> function;

    public FunctionCallParser(Map<String, Expression<?>> variables, Function<E> function) {
        this.variables = variables;
        this.function = function;
    }

    @Override
    public E parse(TextCursor source) throws ParsingFailedException {

        // Marks before skipping whitespace, so a failure restores the cursor with the spaces as
        // well.
        source.mark();
        try {
            ParsingUtils.skipWhitespace(source);
            E returnValue;

            //if the function takes no arguments
            if (function.argumentParsers().length == 0) {
                // A zero-argument function never reads a bracket, so a '[' that follows is left in
                // the cursor.
                returnValue = function.apply();
            } else {
                List<String> arguments;
                DelimitedListParser argumentListParser = new DelimitedListParser(variables, ',');

                //no argument list given, so use an empty one
                if (source.peek() != '[') {
                    // Without a '[' the function receives no arguments; RegexGroupFunction, for
                    // example, then returns group 0.
                    arguments = Collections.emptyList();
                } else {
                    //parses the bracketed list of arguments, delimited by commas
                    arguments = argumentListParser.parse(source);
                }
                //passes the arguments (if there are any) to the function to be applied
                returnValue = function.apply(arguments.toArray(new String[0]));
            }

            source.commit();
            return returnValue;
        } catch (ParsingFailedException e) {
            // Undoes everything read since the mark before passing the failure on.
            source.rollback();
            throw e;
        }


    }

}
