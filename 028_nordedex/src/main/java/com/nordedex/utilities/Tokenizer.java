/*
 * Splits a line into tokens separated by spaces or tabs, reading either from the front or from the
 * back. The fields start and end mark the current token. The subclass supplies the step direction
 * (advance), the stop position beyond the outermost non-whitespace character (getLimit) and how
 * start and end map onto a substring (getToken). Index walks positions with that step until it
 * reaches the limit. Running out of tokens raises DocumentOperationException.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.LinkedList;
import java.util.List;

public abstract class Tokenizer {
    final String text;

    int start;
    int end;

    public static Tokenizer forward(String text) throws DocumentOperationException {
        return new ForwardTokenizer(text);
    }

    public static Tokenizer reverse(String text) throws DocumentOperationException {
        return new ReverseTokenizer(text);
    }

    abstract String getToken();

    abstract int getLimit();

    abstract int advance(int i);

    Tokenizer(String text, int start, int end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public String nextToken() throws DocumentOperationException {
        return nextToken(false);
    }

    /**
     * A token that runs up to the limit with no whitespace after it is returned only when
     * remainder is true; otherwise the call throws. For example, forward on "a b" gives "a" first;
     * a second nextToken() then throws, while nextToken(true) gives "b".
     */
    public String nextToken(boolean remainder) throws DocumentOperationException {
        skipWhitespace();
        scanToken(remainder);
        return getToken();
    }

    private Index createIndex(int start) {
        return new Index(start, getLimit()) {
            @Override
            int nextValue() {
                return advance(current);
            }
        };
    }

    private boolean isAtEnd() {
        return getLimit() == end;
    }

    /**
     * Only space and tab separate tokens; newlines and other whitespace count as token characters.
     */
    boolean isWhitespace(char c) {
        return c == ' ' || c == '\t';
    }

    /**
     * Returns the unread tokens in scan order, so the reverse tokenizer gives the last token
     * first: reverse on "x y z" with nothing read yet yields ["z", "y", "x"].
     */
    public String[] remainder() throws DocumentOperationException {
        if (isAtEnd()) {
            return new String[0];
        }
        List<String> allTokens = new LinkedList<String>();
        while (!isAtEnd()) {
            allTokens.add(nextToken(true));
        }
        return allTokens.toArray(new String[allTokens.size()]);
    }

    private void scanToken(boolean remainder) throws DocumentOperationException {
        Index index = createIndex(start);
        while (index.hasNext()) {
            int i = index.next();
            if (isWhitespace(text.charAt(i))) {
                end = i;
                return;
            }
        }
        if (remainder) {
            end = getLimit();
            return;
        }
        throw new DocumentOperationException(text + " does not have enough tokens");
    }

    private void skipWhitespace() throws DocumentOperationException {
        // Starts one step past the previous token's end. For the forward tokenizer the initial end
        // of -1 makes this 0; for the reverse one the initial end of text.length() makes it the
        // last index.
        Index index = createIndex(advance(end));
        while (index.hasNext()) {
            int i = index.next();
            if (!isWhitespace(text.charAt(i))) {
                start = i;
                return;
            }
        }
        throw new DocumentOperationException(text + " does not have enough tokens");
    }

    private static class ForwardTokenizer extends Tokenizer {
        private final int limit;

        private ForwardTokenizer(String text) throws DocumentOperationException {
            super(text, 0, -1);
            this.limit = findLimit(text);
        }

        /**
         * The limit is one past the last non-whitespace character, so trailing whitespace is never
         * scanned; for text that is all whitespace the limit is 0 and the first read throws.
         */
        private int findLimit(String text) throws DocumentOperationException {
            for (int i = text.length() - 1; i >= 0; i--) {
                if (!isWhitespace(text.charAt(i))) {
                    return i + 1;
                }
            }
            return 0; //nothing but whitespace in the string
        }

        @Override
        String getToken() {
            return text.substring(start, end);
        }

        @Override
        int getLimit() {
            return limit;
        }

        @Override
        int advance(int i) {
            return ++i;
        }
    }

    private static class ReverseTokenizer extends Tokenizer {
        private final int limit;

        private ReverseTokenizer(String text) throws DocumentOperationException {
            super(text, text.length() - 1, text.length());
            this.limit = findLimit(text);
        }

        /**
         * The limit is the index just before the first non-whitespace character, which is -1 when
         * the text starts with a token; empty or all-whitespace text throws here, at construction.
         */
        private int findLimit(String text) throws DocumentOperationException {
            int limit = text.length();
            for (int i = 0; i < limit; i++) {
                if (!isWhitespace(text.charAt(i))) {
                    return i - 1;
                }
            }
            throw new DocumentOperationException("nothing but whitespace on the line");
        }

        @Override
        String getToken() {
            // Here end sits on the whitespace before the token (or on the limit) and start sits on
            // the token's last character, hence both shift by one: for "ab cd", end 2 and start 4
            // give "cd".
            return text.substring(end + 1, start + 1);
        }

        @Override
        int advance(int i) {
            return --i;
        }

        @Override
        int getLimit() {
            return limit;
        }
    }


    /**
     * Steps from a start position toward an exclusive end and tests with !=, so the same check
     * works counting up or down; it relies on the steps landing exactly on end.
     */
    private static abstract class Index {
        protected int current;
        protected final int end;

        Index(int start, int end) {
            this.current = start;
            this.end = end;
        }

        int next() {
            int index = current;
            current = nextValue();
            return index;
        }

        boolean hasNext() {
            return current != end;
        }

        abstract int nextValue();
    }


}
