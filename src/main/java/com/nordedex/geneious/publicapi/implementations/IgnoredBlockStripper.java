/*
 * Filters Nexus text by dropping each block whose type NexusImporter does not recognise, and keeps
 * all other text. The nested iterator splits the contents into semicolon-terminated statements and
 * trims each one. strip tests every statement for a BEGIN header, looks the block type up in
 * NexusImporter.NexusBlock, and for an unknown type consumes statements up to END;. Kept
 * statements are rejoined with one newline after each, so the original line layout is not
 * preserved.
 */
package com.nordedex.geneious.publicapi.implementations;

import java.util.Iterator;

import jebl.evolution.io.NexusImporter;

/**
 * Removes Nexus blocks which are not in the NexusImporter's list of valid block types.
 */
class IgnoredBlockStripper {

    private IgnoredBlockStripper(){}

    private static final String BEGIN_TOKEN = "BEGIN ";
    private static final String END_TOKEN = "END;";

    static String strip(String contents) {
        StringBuilder builder = new StringBuilder();
        LineIterator lineIterator = new LineIterator(contents);

        while(lineIterator.hasNext()) {
            String line = lineIterator.next();
            if(startsWithToken(line, BEGIN_TOKEN)) {
                // Drops the header's final character, the semicolon: "BEGIN TREES;" gives "TREES".
                String blockType = line.substring(BEGIN_TOKEN.length(), line.length() - 1);
                if(!isValidBlock(blockType)) {
                    String blockLine;
                    // Discards the block's statements up to and including END;, or to the end of
                    // input if END; never appears.
                    do {
                        if(!lineIterator.hasNext()) {
                            break;
                        }
                        blockLine = lineIterator.next();
                    } while(!startsWithToken(blockLine, END_TOKEN));

                    continue; // skip the block
                }
                builder.append(line + "\n");
            } else {
                builder.append(line + "\n");
            }
        }
        return builder.toString();
    }

    private static boolean startsWithToken(String line, String token) {
        // Matching ignores case, so "begin trees;" is also recognised, but exactly one space must
        // follow BEGIN.
        return line.toUpperCase().startsWith(token);
    }

    private static class LineIterator implements Iterator<String> {
        private int nextTokenStart = 0;
        private final String fileContents;

        LineIterator(String fileContents) {
            this.fileContents = fileContents;
        }

        @Override
        public boolean hasNext() {
            return nextTokenStart < fileContents.length();
        }

        @Override
        public String next() {
            if(!hasNext()) {
                throw new IllegalStateException("unexpected end of file");
            }

            int semiColonIndex = fileContents.indexOf(";", nextTokenStart);
            // Text after the last semicolon becomes a final statement of its own.
            if (semiColonIndex == -1) {
                semiColonIndex = fileContents.length() - 1;
            }

            String line = fileContents.substring(nextTokenStart, semiColonIndex + 1);
            nextTokenStart = semiColonIndex + 1;
            return line.trim();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private static boolean isValidBlock(String blockType) {
        try {
            // valueOf throws IllegalArgumentException for an unknown name, which marks the block
            // as one to strip.
            NexusImporter.NexusBlock.valueOf(blockType.toUpperCase());
            return true;
        } catch(IllegalArgumentException ignore) {
            return false;
        }
    }
}
