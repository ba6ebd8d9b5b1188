/*
 * Returns one capturing group from the regex Matcher supplied at construction, chosen by an
 * optional integer argument. The matcher must already hold a match before apply is called.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import java.util.regex.Matcher;

import unnamed.Expression;
import unnamed.Function;

public class RegexGroupFunction implements Function<String> {

    private Matcher matcher;

    public String apply(String... arguments) {

        // With no argument, group 0, the whole match, is chosen.
        int index = arguments.length == 0 ? 0 : Integer.valueOf(arguments[0]);

        // An index above groupCount gives marker text instead of an exception. For example, index
        // 3 with two groups gives "<INDEX 3 OUT OF BOUNDS>".
        if (index > matcher.groupCount()) {
            return "<INDEX " + index + " OUT OF BOUNDS>";
        } else {
            return matcher.group(index);
        }
    }

    public Expression<?>[] argumentParsers() {
        return new Expression<?>[] {ParsingUtils.integerParser};
    }

    public RegexGroupFunction(Matcher matcher) {
        this.matcher = matcher;
    }
}
