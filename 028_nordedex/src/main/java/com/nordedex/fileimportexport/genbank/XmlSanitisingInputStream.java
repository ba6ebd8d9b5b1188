/*
 * Wraps an XML input stream so that text inside known INSD and GB sequence-record elements is
 * escaped before an XML parser sees it. The constructor starts a background thread running
 * SanitisingConverter. That converter reads the source line by line, copies markup unchanged,
 * escapes the contents of each listed element with escapeXml according to the chosen Filter, and
 * writes into a pipe. read() pulls decoded characters from the other end of that pipe. An
 * IOException on the converter thread is held in conversionError and surfaces only when a caller
 * invokes checkError.
 */
package com.nordedex.fileimportexport.genbank;

import com.nordedex.geneious.common.Maps;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.Cancelable;

public class XmlSanitisingInputStream extends InputStream {
    /**
     * ANGLES_AND escapes only angle brackets and stray ampersands, REMOVE_NON_ASCII also turns
     * each non-ASCII character into '?', and REMOVE_OTHER_ESCAPES does that too and drops existing
     * entities such as "&amp;" entirely.
     */
    public enum Filter {
        ANGLES_AND,
        REMOVE_NON_ASCII,
        REMOVE_OTHER_ESCAPES
    }

    private final Reader sanitisedReader;
    private final Filter filter;

    public XmlSanitisingInputStream(InputStream inputStream, Filter filter, Cancelable cancelable) throws IOException {
        // filter and cancelable must be set before startConversion, since the converter thread
        // reads both.
        this.filter = filter;
        this.cancelable = cancelable;
        PipedInputStream pipedInputStream = new PipedInputStream();
        PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);
        sanitisedReader = new InputStreamReader(pipedInputStream, "UTF-8");
        InputStream buffered = new BufferedInputStream(inputStream);
        // The thread starts writing at once, and the pipe blocks it whenever its buffer is full
        // until read() drains it.
        startConversion(new SanitisingConverter(new InputStreamReader(buffered), pipedOutputStream));
    }

    private final Cancelable cancelable;

    private static List<String> prefixAll(String base, String... suffixes) {
        List<String> result = new ArrayList<String>();
        for (String suffix : suffixes) {
            result.add(base + "_" + suffix);
        }
        return result;
    }

    /**
     * Element names without the INSD or GB prefix whose text content gets escaped, e.g.
     * "Seq_locus" or "Qualifier_value".
     */
    private static final List<String> escapedRawTags = Maps.list(
            prefixAll("Seq",
                    "locus", "strandedness", "moltype", "topology", "division", "update-date", "create-date",
                    "update-release", "create-release", "definition", "primary-accession", "entry-version",
                    "accession-version", "project", "segment", "source", "organism", "taxonomy", "comment",
                    "primary", "source-db", "database-reference", "sequence", "contig"
            ),
            prefixAll("Reference", "reference", "position", "consortium", "title", "journal", "remark"),
            prefixAll("Xref", "dbname", "id"),
            prefixAll("Feature", "key", "location", "operator"),
            prefixAll("Qualifier", "name", "value"),
            Arrays.asList("Seqid", "Secondary-accn", "Keyword", "Author", "Interval_accession")
    );

    private static String[] makeTagPair(String tag) {
        return new String[] {"<" + tag + ">", "</" + tag + ">"};
    }

    /**
     * Holds two tag pairs per raw name, the first half with the INSD prefix and the second half
     * with GB, so "Seq_locus" yields "<INSDSeq_locus>" at index i and "<GBSeq_locus>" at i plus
     * the list size.
     */
    private static final String[][] escapedTags = new String[escapedRawTags.size() * 2][];

    static {
        for (int i = 0; i < escapedRawTags.size(); i++) {
            // tag pairs for both the INSD and the GB element names
            escapedTags[i] = makeTagPair("INSD" + escapedRawTags.get(i));
            escapedTags[i + escapedRawTags.size()] = makeTagPair("GB" + escapedRawTags.get(i));
        }
    }

    /**
     * Builds a fresh list of every opening tag, and convert calls it each time it searches outside
     * an escaped element.
     */
    private List<String> openingTags() {
        List<String> result = new ArrayList<String>();
        for (String[] strings : escapedTags) {
            result.add(strings[0]);
        }
        return result;
    }

    /**
     * Derives the closing form by inserting a slash after '<', e.g. "<GBSeq_topology>" becomes
     * "</GBSeq_topology>".
     */
    private String closingTag(String openingTag) {
        return "</" + openingTag.substring(1);
    }


    /**
     * Rethrows any IOException the converter thread recorded; errors raised after the Cancelable
     * reports cancellation are never recorded.
     */
    public void checkError() throws IOException {
        if (conversionError != null) {
            throw conversionError;
        }
    }

    private void startConversion(final SanitisingConverter converter) {
        Thread thread = new Thread("convert to sanitised") {
            @Override
            public void run() {
                try {
                    converter.convert();
                } catch (IOException e) {
                    if (!cancelable.isCanceled()) {
                        conversionError = e;
                    }
                }
            }
        };
        thread.start();
    }

    private IOException conversionError = null;

    /**
     * Writes the text with '<' and '>' turned into entities, and keeps '&' only when it starts
     * what looks like an existing entity, otherwise writing "&amp;".
     */
    public static void escapeXml(CharSequence unescaped, Writer result, Filter filter) throws IOException {
        int size = unescaped.length();
        for (int i = 0; i < size; i++) {
            char c = unescaped.charAt(i);
            if (c == '<') {
                result.write("&lt;");
            } else if (c == '>') {
                result.write("&gt;");
            } else if (c == '&') {
                boolean terminatedEntity = false;
                // '&' counts as an existing entity when ';' appears at offset 3, 4 or 5 before any
                // whitespace. For example "&lt;" has ';' at offset 3 and "&quot;" at offset 5.
                // "R&D" at the end of the text has fewer than 3 following chars, so it becomes
                // "R&amp;D".
                for (int j = 3; j < Math.min(6, size - i); j++) {
                    char d = unescaped.charAt(i + j);
                    if (d == ' ' || d == '\n' || d == '\t' || d == '\r') {
                        break;
                    } else if (d == ';') {
                        terminatedEntity = true;
                        if (filter == Filter.REMOVE_OTHER_ESCAPES) {
                            // Under REMOVE_OTHER_ESCAPES the index jumps to the ';' and the loop
                            // increment passes it, so "a&lt;b" comes out as "ab".
                            i += j;
                        }
                        break;
                    }
                }
                if (terminatedEntity) {
                    if (filter != Filter.REMOVE_OTHER_ESCAPES) {
                        result.write('&');
                    }
                } else {
                    result.write("&amp;");
                }
            } else if (filter != Filter.ANGLES_AND){
                // Each non-ASCII character becomes '?', e.g. "é" is written as "?".
                String s = "" + c;
                result.write(s.replaceAll("[^\\p{ASCII}]", "?"));
            } else {
                result.write(c);
            }
        }
    }

    /**
     * Returns the next decoded character from the pipe, or -1 once the converter has closed its
     * end.
     */
    public int read() throws IOException {
        return sanitisedReader.read();
    }

    /**
     * Accumulates a copy of everything the converter writes, through the overridden write methods
     * below.
     */
    private StringBuilder outputText = new StringBuilder();

    protected static final String lineSeparator = System.getProperty("line.separator");

    class SanitisingConverter {
        private final BufferedReader input;
        private final PrintWriter output;

        SanitisingConverter(Reader input, OutputStream output) {
            // Strips a leading XML declaration or DOCTYPE up to its first '>' and skips blank
            // lines; the recursive readLine calls apply the same stripping to the lines that
            // follow.
            this.input = new BufferedReader(input) {
                @Override
                public String readLine() throws IOException {
                    String line = super.readLine();
                    if (line != null && (line.startsWith("<?xml") || line.startsWith("<!DOCTYPE"))) {
                        line = line.substring(line.indexOf(">") + 1);
                        if (line.length() == 0) {
                            line = readLine();
                        }
                    }
                    while (line != null && line.length() == 0) {
                        line = readLine();
                    }
                    return line;
                }
            };
            this.output = new PrintWriter(output) {
                @Override
                public void write(String s) {
                    super.write(s);
                    outputText.append(s);
                }

                @Override
                public void write(int c) {
                    super.write(c);
                    outputText.append((char)c);
                }
            };
        }

        /**
         * Works as a two-state scan. Outside an escaped element it looks for any opening tag and
         * copies text verbatim. Inside one it looks only for the matching closing tag and buffers
         * the contents, which may span several lines, until that tag turns up.
         */
        void convert() throws IOException {
            try {
                TagMatch openingTag = null;
                StringBuilder contents = null;
                String line = input.readLine();
                while (line != null) {
                    TagMatch currentTag = null;
                    while (true) {
                        int copyFrom = currentTag == null ? 0 : currentTag.end();
                        // Searching resumes after the previous match, so several elements on one
                        // line are handled; e.g. "<GBSeq_locus>A<B</GBSeq_locus>" writes the
                        // opening tag, then escapes "A<B" to "A&lt;B", then writes the closing
                        // tag.
                        currentTag = findTag(line, currentTag == null ? 0 : currentTag.end(), openingTag == null ? openingTags() : Collections.singletonList(closingTag(openingTag.tag)));
                        if (currentTag == null) {
                            String text = line.substring(copyFrom);
                            if (openingTag == null) {
                                output.write(text);
                            } else {
                                contents.append(text);
                            }
                            line = input.readLine();
                            if (line != null) {
                                // A line separator is written only between lines, so none follows
                                // the last line.
                                output.write(lineSeparator);
                            }
                            break;
                        } else if (openingTag == null) {
                            output.write(line.substring(copyFrom, currentTag.end()));
                            openingTag = currentTag;
                            contents = new StringBuilder();
                        } else {
                            // Contents are escaped only once the whole element has been collected.
                            contents.append(line.substring(copyFrom, currentTag.index));
                            escapeXml(contents, output, filter);
                            output.write(currentTag.tag);
                            openingTag = null;
                        }
                    }
                }

            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError is wrapped as an IOException carrying the error as its
                // cause, so the thread's catch records it for checkError.
                throw new IOException(e.getMessage()) {
                    @Override
                    public Throwable getCause() {
                        return e;
                    }
                };
            } finally {
                // Closing the pipe is what lets read() report end of stream, even after a failure.
                output.close();
            }

        }

        /**
         * Returns the candidate found at the lowest index at or after searchStart; on a tie the
         * first in list order wins, and null means none occurs.
         */
        private TagMatch findTag(String text, int searchStart, List<String> openingTags) {
            TagMatch earliestMatch = null;
            for (String openingTag : openingTags) {
                int currentTagStart = text.indexOf(openingTag, searchStart);
                if (currentTagStart != -1 && (earliestMatch == null || currentTagStart < earliestMatch.index)) {
                    earliestMatch = new TagMatch(currentTagStart, openingTag);
                }
            }
            return earliestMatch;
        }

        private class TagMatch {
            private final int index;
            private final String tag;

            public TagMatch(int index, String tag) {
                this.index = index;
                this.tag = tag;
            }

            public int end() {
                return index + tag.length();
            }
        }
    }
}
