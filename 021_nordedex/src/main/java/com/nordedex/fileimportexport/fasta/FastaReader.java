/*
 * Reads a FASTA text file line by line and passes each completed record, a defline plus its joined
 * residue lines, to a SequenceHandler in file order. The importer uses this reader for both its
 * analysis pass and its document-building pass. FastaRecord splits the defline into a name and a
 * description on demand.
 */
package com.nordedex.fileimportexport.fasta;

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
 * A class that reads FASTA records in text files
 */
class FastaReader {

    interface SequenceHandler {
        void handleRecord(FastaRecord fastaRecord) throws DocumentImportException;
    }

    class FastaRecord {
        final String defline;
        /**
         * Residue lines are joined with no separator, and each record owns its own builder.
         */
        final StringBuilder sequence;

        FastaRecord(String defline, StringBuilder sequence) {
            this.defline = defline;
            this.sequence = sequence;
        }

        String getName() throws DocumentImportException {
            // Drops the ">" and trims: ">seq1 human gene" gives name "seq1" and description "human
            // gene", and ">seq1" gives "seq1" with a null description.
            String text = defline.substring(1).trim();
            int index = text.indexOf(" ");
            if(index == -1) {
                index = text.length();
            }
            return text.substring(0, index);
        }

        String getDescription() throws DocumentImportException {
            String text = defline.substring(1).trim();
            int index = text.indexOf(" ");
            if(index == -1) {
                return null;
            }
            return text.substring(index + 1);
        }
    }

    void readRecords(File file, SequenceHandler sequenceHandler, ProgressListener progress) throws IOException, DocumentImportException {
        InputStreamReader inputReader = null;
        try {
            // Progress follows the bytes read from the file.
            ProgressInputStream progressStream = new ProgressInputStream(progress, file);
            BufferedInputStream bufferedStream = new BufferedInputStream(progressStream);
            inputReader = new InputStreamReader(bufferedStream);
            BufferedReader reader =  new BufferedReader(inputReader);
            String line;
            String defline = null;

            StringBuilder sequence = new StringBuilder();
            while((line = reader.readLine()) != null) {
                // Blank lines are skipped anywhere, including between residue lines.
                if(line.length() == 0) {
                    continue;
                }
                if(line.startsWith(">")) {
                    // A defline with no residue lines before the next defline yields no record;
                    // the new defline simply replaces it.
                    if(sequence.length() > 0) {
                        // Residue lines that come before any defline are rejected here.
                        if(defline == null) {
                            throw new DocumentImportException("Each sequence in a fasta file must be introduced with a defline (\">\" followed by the sequence name)");
                        }
                        sequenceHandler.handleRecord(new FastaRecord(defline, sequence));
                        // A fresh builder is needed because the record just handed over keeps a
                        // reference to the old one.
                        sequence = new StringBuilder();
                    }
                    defline = line;
                } else {
                    sequence.append(line);
                }
            }
            // A file with no defline at all is rejected, even if it has residue lines.
            if(defline == null) {
                throw new DocumentImportException("A fasta file must include a defline (\">\" followed by the sequence name)");
            }
            if(sequence.length() > 0) {
                // The last record has no following defline to trigger it, so it is passed on here.
                sequenceHandler.handleRecord(new FastaRecord(defline, sequence));
            }
        } finally {
            // Closing the reader also closes the buffered and progress streams it wraps.
            GeneralUtilities.attemptClose(inputReader);
        }
    }
}
