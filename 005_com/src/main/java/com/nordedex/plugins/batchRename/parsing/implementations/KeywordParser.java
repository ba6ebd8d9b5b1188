/*
 * Reads characters while at least one keyword in the set still matches, using KeywordMatcher,
 * which ignores case by default. It returns the alphabetically first surviving keyword, spelled as
 * in the set, only if that keyword's length equals the number of characters consumed.
 */
package com.nordedex.plugins.batchRename.parsing.implementations;

import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.ParsingUtils;

import java.util.Set;

public class KeywordParser extends Parser<String> {

    private Set<String> keywords;

    public KeywordParser(Set<String> keywords) {
        this.keywords = keywords;
    }

    public String parse(TextCursor source) throws ParsingFailedException {

        ParsingUtils.skipWhitespace(source);

        KeywordMatcher keywordMatcher = new KeywordMatcher(keywords);

        int pos = 0;
        int c;
        while ((c = source.read()) != -1) {
            keywordMatcher.filterByCharacter((char)c);
            if (keywordMatcher.isDone()) {
                // The character that would eliminate every candidate is pushed back, so the caller
                // can read it next.
                source.unread();
                break;
            }
            pos++;
        }

        // With keywords {name, number} and input "na}", only "name" survives and pos is 2. Its
        // length is 4, so parsing fails.
        if (keywordMatcher.getMatches().length == 0 || keywordMatcher.getMatches()[0].length() != pos) {
            throw new ParsingFailedException("No keywords matched this one");
        } else {
            return keywordMatcher.getMatches()[0];
        }
    }
}
