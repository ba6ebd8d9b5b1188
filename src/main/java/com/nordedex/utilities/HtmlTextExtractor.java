/*
 * Converts HTML to plain text in one left-to-right pass over the characters. Flags record whether
 * the scan is inside pre, style or script content, and whether a space or line break is owed
 * before the next visible character. Tags are never copied: some only set those flags or emit
 * newlines, and then the scan jumps to the tag's closing '>'. Entities are decoded in place, and
 * runs of whitespace outside pre collapse into one space.
 */
package com.nordedex.utilities;

/**
 * A very simple HTML -> plain text extractor. 
 */
public class HtmlTextExtractor {

    /**
     * Same as {@link #extractText(String)}.
     */
    public static String extract(String html) {
        return extractText(html);
    }

    /**
     * Extract some plain text from some HTML, doing basic stuff like inserting newlines for paragraphs,
     * Removing the contents of "style" tags, etc.
     * @param html the HTML to extract text from.
     * @return text extracted from the HTML.
     */
    public static String extractText(String html) {
        char[] chars = html.toCharArray();
        int length = chars.length;
        StringBuilder out = new StringBuilder();

        boolean readingStyleData = false;
        boolean readingScriptData = false;
        boolean inPre = false;

        // handlingCr owes a newline and spacePending owes a space before the next text or entity.
        // lastWasText records whether text was the last thing written, so div tags break lines
        // only after text.
        boolean handlingCr = false;
        boolean lastWasText = false;
        boolean spacePending = false;

        for (int i = 0; i < length; i++) {
            char c = chars[i];

            // Inside pre, characters are copied verbatim, whitespace included, until a closing pre
            // tag. Only br tags are translated: i += 3 leaves i on the '>' of "<br>", and the loop
            // step then moves past it.
            if (inPre && (c != '<' || !matchesIgnoreCaseAt(chars, i + 1, "/pre>"))) {
                if (chars[i] == '<' && matchesIgnoreCaseAt(chars, i + 1, "br>")) {
                    out.append('\n');
                    i += 3;
                } else {
                    out.append(c);
                }
                continue;
            }

            if (c == '<') {
                // a closing tag separates the text around it with a space
                if (i < length - 1 && chars[i+1] == '/') {
                    spacePending = true;
                }

                if (matchesIgnoreCaseAt(chars, i + 1, "br>")) {
                    out.append('\n');
                    lastWasText = false;
                }

                // Matching "p>" or "p " rather than just "p" keeps tags such as pre from counting
                // as paragraphs.
                if (matchesIgnoreCaseAt(chars, i + 1, "p>") || matchesIgnoreCaseAt(chars, i + 1, "p ")) {
                    out.append('\n');
                    out.append('\n');
                    lastWasText = false;
                }

                if (matchesIgnoreCaseAt(chars, i + 1, "style>") || matchesIgnoreCaseAt(chars, i + 1, "style ")) {
                    readingStyleData = true;
                }

                if (matchesIgnoreCaseAt(chars, i + 1, "script>") || matchesIgnoreCaseAt(chars, i + 1, "script ")) {
                    readingScriptData = true;
                }

                // A div opening or closing after text sets handlingCr, which turns into a newline
                // only when more text follows, so trailing divs add no blank lines.
                if ((matchesIgnoreCaseAt(chars, i + 1, "div>") || matchesIgnoreCaseAt(chars, i + 1, "div ")) && lastWasText) {
                    handlingCr= true;
                }
                if (matchesIgnoreCaseAt(chars, i + 1, "/div>") && lastWasText) {
                    handlingCr= true;
                }

                if (matchesIgnoreCaseAt(chars, i + 1, "/style>")) {
                    readingStyleData = false;
                }
                if (matchesIgnoreCaseAt(chars, i + 1, "/script>")) {
                    readingScriptData = false;
                }

                if (matchesIgnoreCaseAt(chars, i + 1, "pre>") || matchesIgnoreCaseAt(chars, i + 1, "pre ")) {
                    inPre = true;
                }

                if (matchesIgnoreCaseAt(chars, i + 1, "/pre>")) {
                    inPre = false;
                }

                // Skips to the tag's '>' so attributes are dropped; if no '>' remains, the rest of
                // the input is discarded.
                int next = indexOfChar(chars, i, '>');
                if (next >= 0) {
                    i = next;
                } else {
                    break; // couldn't find a close tag
                }
            } else if (c == '&') {
                if (handlingCr) {
                    out.append('\n');
                } else if (spacePending && out.length() > 0) {
                    out.append(' ');
                }
                handlingCr = false;
                spacePending = false;
                lastWasText = true;
                int next = indexOfChar(chars, i, ';');
                if (next >= 0) {
                    // Numeric references are read as decimal: "&#233;" gives char 233 (é),
                    // "&#8217;" gives an apostrophe, and any other value above 255 gives a space.
                    if (chars[i + 1] == '#') {
                        String number = new String(chars, i + 2, next - i - 2);
                        int parsed = Integer.parseInt(number);
                        
                        char toAppend;
                        
                        if(parsed > 255) {
                            switch (parsed) {
                                case 8217: // right single quotation mark
                                    toAppend = '\'';
                                    break;
                                default:
                                    toAppend = ' ';
                            }
                                
                            
                        }
                        else {
                            toAppend = (char) parsed;
                        }

                        out.append(toAppend);
                    } else {
                        boolean matched = false;
                        // Names are compared case-insensitively as a prefix starting just after
                        // '&', and the first match in table order wins.
                        for (int j = 0, htmlEntityNamesLength = htmlEntityNames.length; j < htmlEntityNamesLength; j++) {
                            if (matchesIgnoreCaseAt(chars, i + 1, htmlEntityNames[j])) {
                                out.append(htmlEntityChars[j]);
                                matched = true;
                                break;
                            }
                        }
                        if(!matched) {
                            // Example: "&copy;" becomes "copy".
                            out.append(new String(chars, i+1, next-i-1));   //unknown entity: append its name
                        }
                    }
                    // Jumps to the ';' so the loop resumes after the entity.
                    i = next;
                } else if (!readingStyleData && !readingScriptData) {
                    // no ';' follows, so the '&' is plain text
                    out.append(c);
                }
            } else {
                // Text inside style or script is dropped, and the flags are cleared only by the
                // matching closing tag.
                if (readingStyleData || readingScriptData) {
                    // ignore contents
                    continue;
                }

                if (c == '\r') {
                    // carriage returns are ignored
                } else if (c == '\n' || c == ' ' || c == '\t') {
                    // Whitespace is not written here. One space is written before the next visible
                    // character, and only if output is non-empty, so "a", two spaces, a newline,
                    // then "b" yields "a b", and leading whitespace is dropped.
                    spacePending = true;
                } else {
                    if (handlingCr) {
                        out.append('\n');
                    } else if (spacePending && out.length() > 0) {
                        out.append(' ');
                    }
                    out.append(c);
                    handlingCr= false;
                    spacePending = false;
                    lastWasText = true;
                }

            }
        }
        String html2 = out.toString();
        return html2;
    }

    /**
     * Parallel arrays: the name at index j decodes to the char at index j, so both arrays must
     * keep the same length and order.
     */
    private static String[] htmlEntityNames = new String[] {"nbsp", "quot", "gt", "lt", "amp", "lt"};
    private static char[] htmlEntityChars = new char[] {' ', '"', '>', '<', '&', '<'};


    /**
     * Returns false, instead of reading past the end, when fewer than against.length() characters
     * remain from pos.
     */
    private static boolean matchesIgnoreCaseAt(char[] chars, int pos, String against) {
        int length = against.length();
        if(pos + length > chars.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c = chars[pos+i];
            char compare = against.charAt(i);
            if (Character.toLowerCase(c) != Character.toLowerCase(compare)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan from startPos inclusive; returns -1 when the char does not occur.
     */
    private static int indexOfChar(char[] chars, int startPos, char toFind) {
        for (int i = startPos; i < chars.length; i++) {
            if (chars[i] == toFind) {
                return i;
            }
        }
        return -1;
    }

}
