package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Reads ASN.1 text as whitespace-separated tokens, with position as the read cursor. Braces only
 * count as tokens when whitespace separates them from neighbouring text.
 */
class AsnContigParser {
    private final CharSequence text;
    private final int length;
    int position;

    AsnContigParser(CharSequence text) {
        this.text = text;
        this.length = text.length();

        position = 0;
    }

    /**
     * Parse the GIs from a ASN.1 response to a FASTA Contig query.
     *
     * @param expectedTopLevelGi Expected GI number of the top level sequence (the full sequence, not the contig).
     * @param expectedContigIntervals The intervals we expect the contig to be made up of. This is used to check that the
     * intervals returned exactly match the intervals we were expecting to get.
     * @return The list of contig IDs in order
     * @throws IllegalStateException if parsing fails or any of the expectations do not match.
     */
    public List<String> parseGids(String expectedTopLevelGi, List<? extends ContigInterval> expectedContigIntervals) throws IllegalStateException {
        // Number parse errors and unbalanced braces arrive as IllegalArgumentException and are
        // rewrapped, so callers only need to handle IllegalStateException.
        try {
            List<String> gids = parseContigIds(expectedTopLevelGi, expectedContigIntervals);
            if(gids == null) {
                throw new IllegalStateException("No gids in: " + text);
            }
            return gids;
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> parseContigIds(String expectedTopLevelGi, List<? extends ContigInterval> expectedContigIntervals) {
        // The text must begin with exactly this prefix, with no leading whitespace.
        if(!text.subSequence(0, "Seq-entry ::= ".length()).equals("Seq-entry ::= ")) {
            throw new IllegalStateException("No Seq-entry ::=  at start of ASN");
        }

        position = "Seq-entry ::= ".length();

        String nextToken = nextToken();
        if("set".equals(nextToken)) {
            expectToken("seq-set");

            // Entries in the set are tried in turn until one has the expected GI. The loop only
            // ends by returning or by an exception once the input runs out.
            while(true) {
                expectToken("seq");
                List<String> contigGis = parseSeqEntryIds(expectedTopLevelGi, expectedContigIntervals);
                if(contigGis != null) {
                    return contigGis;
                }
            }
        } else if ("seq".equals(nextToken)) {
            return parseSeqEntryIds(expectedTopLevelGi, expectedContigIntervals);
        } else {
            throw new IllegalStateException("ASN file did not start as expected: " + text.subSequence(0, 50));
        }
    }

    /**
     * Tokens that are not in the list are skipped, not rejected. Returns whichever expected token
     * appears first.
     */
    private String expectToken(String... expectedTokens) {
        List<String> expectedTokenList = Arrays.asList(expectedTokens);
        String token;
        while(true) {
            token = nextToken();
            if(token.length() == 0) {
                throw new IllegalStateException("Unexpected end of file while expecting " + StringUtilities.join("/", expectedTokenList));
            }
            if(expectedTokenList.contains(token)) {
                return token;
            }
        }
    }

    /**
     *
     *
     * @param expectedTopLevelGi Expected GI number of the top level sequence (the full sequence, not the contig).
     * @param expectedContigIntervals The intervals we expect the contig to be made up of. This is used to check that the
     * intervals returned exactly match the intervals we were expecting to get.
     * @return null if the GI does not match.
     */
    private List<String> parseSeqEntryIds(String expectedTopLevelGi, List<? extends ContigInterval> expectedContigIntervals) {
        expectToken("{");
        expectToken("id");
        expectToken("gi");
        String gi = nextToken();
        if(!expectedTopLevelGi.equals(gi)) {
            // This is not the right contig.
            expectToken("}");
            // Nesting starts at 1 because this entry's own brace is still open. If the next
            // character opens a block, the skip runs past the entry's closing brace as well.
            skipBalanced('{', '}', 1);
            return null;
        }
        expectToken("inst");
        expectToken("ext");
        // Delta entries wrap each interval in a "loc" element, but seg entries do not.
        String type = expectToken("delta", "seg");
        List<String> contigGis = new ArrayList<String>();
        // The 0-based offset in the full sequence where the current expected interval starts,
        // counting gaps as well.
        int lengthSoFar = 0;
        Iterator<? extends ContigInterval> expectedIterator = expectedContigIntervals.iterator();
        while(expectedIterator.hasNext()) {
            ContigInterval expectedInterval = expectedIterator.next();
            // Gaps have no interval in the ASN, so they only advance the offset.
            if (expectedInterval instanceof GapRegion) {
                lengthSoFar += expectedInterval.getLength();
                continue;
            }
            if("delta".equals(type)) {
                expectToken("loc");
            }
            expectToken("int");
            expectToken("{");
            expectToken("from");

            // A non-numeric value throws NumberFormatException, which parseGids rewraps.
            final int from = Integer.parseInt(nextToken());
            expectToken("to");
            final int to = Integer.parseInt(nextToken());
            expectToken("gi");
            String contigGi = nextToken();
            expectToken("}");
            // For a 100-base gap followed by an interval starting at 1-based index 101 with length
            // 50, from must be 0 and to must be 49.
            if(lengthSoFar + from != expectedInterval.toInterval().getMinimumIndex() - 1 ||
                    to - from + 1 != expectedInterval.getLength())  {
                throw new IllegalStateException("Contig " + contigGi + " doesn't match");
            }
            contigGis.add(contigGi);
            lengthSoFar += expectedInterval.getLength();

        }
        // GIs come back in expected-interval order with gaps left out. Intervals beyond the
        // expected list are never read.
        return contigGis;
    }

    /**
     * Call with the character position of the start by brace.
     *
     * On exit the position will be on the latest character after the final matching brace.
     */
    private void skipBalanced(char open, char close, int nesting) {
        final char first = peekNonSpace();
        position++;
        if(first == open) {
            nesting++;
            while(position < length && nesting > 0) {
                char c = text.charAt(position);
                position++;
                if(c == close) {
                    nesting--;
                } else if(c == open) {
                    nesting++;
                } else if(c == '"') {
                    skipTo('"');
                    position++;
                }
            }
            if(nesting > 0) {
                throw new IllegalArgumentException("");
            }
        } else if (first == '"') {
            skipTo('"');
            position++;
        } else {
            peekNonSpace();
        }
    }

    /**
     * Leaves position on the target character, not after it.
     */
    void skipTo(char to) {
        while(position < length && text.charAt(position) != to) {
            position++;
        }
        if(position >= length) {
            throw new IllegalArgumentException("could not find " + to + " before end of file.");
        }
    }

    /**
     * Skips whitespace but does not consume the returned character. Throws at end of text.
     */
    private char peekNonSpace() {
        while(position < length && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        if(position == length) {
            throw new IllegalStateException("No more whitespace");
        }
        return text.charAt(position);
    }

    private void skipToken() {
        while(position < length && !Character.isWhitespace(text.charAt(position))) {
            position++;
        }
    }

    /**
     * Get the next token, leaving position after the last character of the token.
     */
    private String nextToken() {
        peekNonSpace();
        if(this.position >= length) {
            return "";
        }
        int startPosition = this.position;
        skipToken();
        return this.text.subSequence(startPosition, this.position).toString();
    }
}
