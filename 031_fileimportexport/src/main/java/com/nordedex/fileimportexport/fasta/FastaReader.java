/*
 * Reads a FASTA file line by line through a progress-reporting stream and groups the lines into
 * entries, each a defline plus its concatenated residue lines. It hands each finished entry to a
 * SequenceHandler one at a time, in file order. Each entry takes its name from the defline text up
 * to the first space and its description from the rest.
 */
package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.sequenceduplicatetracking.SequenceRecord;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import jebl.util.ProgressListener;

class FastaReader {
    interface SequenceHandler {
        void accept(FastaEntry fastaEntry) throws DocumentImportException;
    }

    /**
     * Keeps the defline with its leading '>' and references the residue builder directly. For
     * ">seq1 human gene", the name is "seq1" and the description is "human gene". Without a space,
     * the description is null.
     */
    class FastaEntry extends SequenceRecord {

        private final String defline;
        private final StringBuilder residues;

        FastaEntry(String defline, StringBuilder residues) {
            this.defline = defline;
            this.residues = residues;
        }

        @Override
        public CharSequence getSequence() {
            return residues;
        }

        @Override
        public String getName() throws DocumentImportException {
            // substring(1) drops the '>', and trim removes surrounding whitespace before the first
            // space is located.
            String fastaName = defline.substring(1).trim();
            int endOfLongName = fastaName.indexOf(" ");
            endOfLongName = endOfLongName == -1 ? fastaName.length() : endOfLongName;
            return fastaName.substring(0, endOfLongName);
        }

        @Override
        public String getDescription() throws DocumentImportException {
            String fastaName = defline.substring(1).trim();
            int endOfLongName = fastaName.indexOf(" ");
            return endOfLongName == -1 ? null : fastaName.substring(endOfLongName + 1);
        }
    }

    /**
     * Blank lines are skipped. Residues before any defline throw, and so does a file without any
     * defline. A defline followed by no residues is never emitted.
     */
    void readFasta(File file, SequenceHandler handler, ProgressListener progressListener) throws IOException, DocumentImportException {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(new BufferedInputStream(new ProgressInputStream(progressListener, file)));

            BufferedReader reader = new BufferedReader(inputStreamReader);
            String defline = null;
            StringBuilder sequenceString = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {

                if (line.length() == 0) {
                    continue;
                }

                if (line.startsWith(">")) {
                    // For ">a", ">b", "ACGT", entry a has no residues when b starts, so only b
                    // reaches the handler.
                    if (sequenceString.length() > 0) {
                        if (defline == null) {
                            throw new DocumentImportException("Each sequence in a fasta file must be introduced with a defline (\">\" followed by the sequence name)");
                        }

                        handler.accept(new FastaEntry(defline, sequenceString));
                        // A new builder is needed because the entry just handed off still
                        // references the old one.
                        sequenceString = new StringBuilder();
                    }
                    defline = line;
                } else {
                    try {
                        sequenceString.append(line);
                    } catch(OutOfMemoryError e) {
                        throw new DocumentImportException(e.getMessage(), e);
                    }
                }
            }

            if (defline == null) {
                throw new DocumentImportException("A fasta file must include a defline (\">\" followed by the sequence name)");
            }

            if (sequenceString.length() > 0) {
                handler.accept(new FastaEntry(defline, sequenceString));
            }
        } finally {
            // inputStreamReader is null if opening the file failed before it was assigned.
            GeneralUtilities.attemptClose(inputStreamReader);
        }
    }
}
