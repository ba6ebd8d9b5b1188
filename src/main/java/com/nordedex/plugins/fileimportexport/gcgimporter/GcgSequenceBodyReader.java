package com.nordedex.plugins.fileimportexport.gcgimporter;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.List;

/**
 * Reads every remaining line, since no line ends the block, and joins the residues with all
 * whitespace removed.
 */
public class GcgSequenceBodyReader extends LineBlockReader {
    private StringBuilder text = new StringBuilder();

    GcgSequenceBodyReader(BufferedReader reader) {
        super(reader);
    }

    protected void processLine(String line) {
        int indexLineNumbers = 10;
        // The first 10 columns hold the position number; shorter lines add nothing. "       1
        // ACGTACGTAC GTACGTACGT" yields "ACGTACGTACGTACGTACGT".
        if(line.length() >= indexLineNumbers) {
            String subLine = line.substring(indexLineNumbers).trim();
            for(String part : subLine.split("\\s+")) {
                text.append(part);
            }
        }
    }

    protected boolean isEndOfBlock() {
        return false;
    }

    String getSequence() {
        return stripTags(text.toString());
    }

    /**
     * Strips <i>matched</i> instances of "<" ">" from the supplied text.
     *
     * This method is fairly liberal in what it parses, for example it doesn't care if there are different
     * numbers of left angle brackets and right angle brackets, or if left angle brackets come after right ones.
     *
     * @param text The text to strip
     * @return The text with the matched occurrences of '<' and '>' stripped out.
     */
    @SuppressWarnings("SameParameterValue")
    public static String stripTags(String text) {
        StringBuilder out = new StringBuilder();
        // Starting at -1 makes the first kept segment begin at index 0. For "AC<x>GT", "AC" is
        // kept, "<x>" is skipped and "GT" is appended after the loop, giving "ACGT".
        int lastTag = -1;
        List<Character> tagsToStrip = Arrays.asList('>', '<');
        int newTag = findNextTag(tagsToStrip, text, lastTag);
        while(newTag != -1) {
            out.append(text.substring(lastTag+1, newTag).trim());
            lastTag = findNextTag(tagsToStrip, text, newTag);
            if(lastTag == -1) {
                // Unmatched tag: drop only the tag character itself
                lastTag = newTag;
                break;
            }
            newTag = findNextTag(tagsToStrip, text, lastTag);
        }
        out.append(text.substring(lastTag+1).trim());

        return out.toString();
    }

    /**
     *
     * @param characters The tags to search for, i.e. < and >
     * @param string The string to find tags in
     * @param lastTagIndex The position that the previous tag was found at
     * @return The position of the next tag in the string. If no more tags are found then -1 is returned.
     */
    private static int findNextTag(List<Character> characters, String string, int lastTagIndex) {
        // indexOf never returns the string length, so the length serves as the not-found mark.
        int index = string.length();

        for (Character character : characters) {
            int next = string.indexOf(character, lastTagIndex + 1);
            if (next != -1) {
                index = Math.min(next, index);
            }
        }
        return index == string.length() ? -1 : index;
    }
}
