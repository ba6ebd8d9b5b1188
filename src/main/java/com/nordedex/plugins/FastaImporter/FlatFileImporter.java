/*
 * Imports a file of bare sequence text as a single sequence document. All whitespace is dropped
 * and letters are upper-cased, and the sequence type is guessed from the result. The document is
 * named after the file without its last extension and is created with the file's modification
 * time.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class FlatFileImporter extends DocumentFileImporter {

    public String getFileTypeDescription() {
        return "Unformatted sequence";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".seq", ".txt"};
    }

    @Override
    public String getUniqueId() {
        return "flatfile";
    }

    /**
     * Accepts only text whose trimmed start holds letters, '?' and whitespace; for example "ACGT
     * NNNN" is a maybe, while ">seq1" is rejected for both the '>' and the digit.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileStart) {
        fileStart = fileStart.trim();
        if (fileStart.matches("[A-Za-z\\?\\s]+")) {
            return AutoDetectStatus.MAYBE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }

    }

    /**
     * Reads one character at a time and reports progress every 1000 characters as characters read
     * over file length; "ac gt\n" becomes "ACGT".
     */
    private String readSequenceText(File file, ProgressListener progress) throws IOException {
        Reader reader = new BufferedReader(new FileReader(file));
        boolean done = false;
        long fileLength = file.length();
        long totalRead = 0;
        StringBuilder s = new StringBuilder();
        do {
            int nextChar = reader.read();
            done = nextChar == -1;
            if (!done) {
                char c = (char)nextChar;
                totalRead++;
                if (totalRead % 1000 == 0) {
                    progress.setProgress(((double)totalRead) / fileLength);
                }
                if (!Character.isWhitespace(c)) {
                    c = Character.toUpperCase(c);
                    s.append(c);
                }
            }

        } while (!done);
        reader.close();
        return s.toString();
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        String seq = readSequenceText(file, progress);
        SequenceType type = Utilities.guessSequenceType(seq);
        String fileName = file.getName();
        // Cuts at the last dot only, so "sample.v2.seq" is named "sample.v2"; a name with no dot
        // is kept whole.
        int lastIndex = fileName.lastIndexOf('.');
        if (lastIndex >= 0) fileName =fileName.substring(0, lastIndex);
        SequenceDocument created = SequenceUtilities.createSequenceDocument(type, fileName, "", seq, new Date(file.lastModified()));
        callback.addDocument(created);
    }
}
