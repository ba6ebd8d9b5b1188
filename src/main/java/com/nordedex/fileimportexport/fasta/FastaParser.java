/*
 * Streams a FASTA file line by line and hands each header-plus-sequence record to a RecordHandler
 * once the next header or the end of file is reached. Sequence lines are joined without separators
 * and empty lines are skipped. Progress is reported by the wrapping ProgressInputStream as bytes
 * are read, and the reader is closed in finally even when the handler throws.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.SequenceDuplicatesTracker;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import jebl.util.ProgressListener;

/**
 * Parses a fasta file
 */
class FastaParser {

    /**
     * The name is the header after '>' and trimming, up to the first space, and the description is
     * the rest. For example, ">s1 human gene" gives "s1" and "human gene", while ">s1" gives a
     * null description.
     */
    class FastaRecord implements SequenceDuplicatesTracker.NameAndSequence {
        private final String header;
        private final StringBuilder sequence;

        FastaRecord(String header, StringBuilder sequence) {
            this.header = header;
            this.sequence = sequence;
        }

        /**
         * Returns the builder itself. The parser gives it up by starting a new builder after each
         * record.
         */
        public CharSequence getSequence() {
            return sequence;
        }

        public String getName() throws DocumentImportException {
            String headerRemainder = header.substring(1).trim();
            int firstSpace = headerRemainder.indexOf(" ");
            if(firstSpace == -1) {
                firstSpace = headerRemainder.length();
            }
            return headerRemainder.substring(0, firstSpace);
        }

        public String getDescription() throws DocumentImportException {
            String headerRemainder = this.header.substring(1).trim();
            int firstSpace = headerRemainder.indexOf(" ");
            if(firstSpace == -1) {
                return null;
            }
            return headerRemainder.substring(firstSpace+1);
        }
    }

    interface RecordHandler {
        void accept(FastaRecord record) throws DocumentImportException;
    }

    void parse(File file, RecordHandler documentConsumer, ProgressListener progressListener) throws IOException, DocumentImportException {
        InputStreamReader reader = null;

        try {
            reader = new InputStreamReader(new BufferedInputStream(new ProgressInputStream(progressListener, file)));
            BufferedReader br = new BufferedReader(reader);
            String headerLine = null;
            StringBuilder sequencePart = new StringBuilder();
            String line;

            while((line = br.readLine()) != null) {
                if(line.length() == 0) {
                    continue;
                }

                if(line.startsWith(">")) {

                    // A header followed directly by another header yields no record and is simply
                    // replaced.
                    if(sequencePart.length() > 0) {
                        // Sequence lines before any header are an error rather than being skipped.
                        if(headerLine == null) {
                            throw new DocumentImportException("Each sequence in a fasta file must be introduced with a defline (\">\" followed by the sequence name)");
                        }
                        documentConsumer.accept(new FastaRecord(headerLine, sequencePart));
                        sequencePart = new StringBuilder();
                    }
                    headerLine = line;
                } else {
                    // For example, lines "ACG" and "TT" become "ACGTT".
                    sequencePart.append(line);
                }
            }
            // A file with no header line, including an empty one, fails here.
            if(headerLine == null) {
                throw new DocumentImportException("A fasta file must include a defline (\">\" followed by the sequence name)");
            }

            // Flushes the last record, which no following header would otherwise emit.
            if(sequencePart.length() > 0) {
                documentConsumer.accept(new FastaRecord(headerLine, sequencePart));
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }
}
