/*
 * Reads FASTQ text into nucleotide sequence documents that carry per-base quality graphs.
 * Auto-detection checks for the '@' header marker and, when another line follows, screens that
 * line for non-nucleotide residues. Import wraps the file in a progress-reporting stream and then
 * loops record by record: the header, the sequence lines up to the '+' line, that separator, and
 * then quality lines read until they cover the sequence length. One QualityParser serves the whole
 * file, so the quality encoding chosen on the first record holds for every later one.
 */
package com.nordedex.plugins.fileimportexport.fastq;

import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class FastqImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".fastq", ".txt"};
    }

    @Override
    public String getFileTypeDescription() {
        return "FASTQ";
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstLine) {
        if(!firstLine.startsWith("@")) {
            return AutoDetectStatus.REJECT_FILE;
        }
        BufferedReader reader = new BufferedReader(new StringReader(firstLine));
        try {
            reader.readLine();
            // If more text follows the header, the next line is treated as sequence and any
            // non-nucleotide residue rejects the file; with nothing after the header the answer is
            // MAYBE.
            if(reader.ready()) {
                String secondLine = reader.readLine();
                boolean hasInvalidResidues = SequenceUtilities.containsInvalidResidues(secondLine, SequenceType.NUCLEOTIDE, false, false) != null;
                return hasInvalidResidues ? AutoDetectStatus.REJECT_FILE : AutoDetectStatus.ACCEPT_FILE;
            } else {
                return AutoDetectStatus.MAYBE;
            }
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public void importDocuments(File file, com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        ProgressInputStream inputStream = null;
        try {
            inputStream = new ProgressInputStream(progressListener, file);
            importRecords(new BufferedReader(new InputStreamReader(inputStream)), callback, progressListener);
        } finally {
            // Closes the stream on every exit path, including when parsing throws.
            GeneralUtilities.attemptClose(inputStream);
        }
    }

    private static void importRecords(BufferedReader reader, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        QualityParser qualityParser = new QualityParser();
        int i = 0;
        while(reader.ready()) {
            String name = readHeaderLine(reader, "@");
            CharSequence sequence = SequenceBuilder.createCompactCharSequence(readSequenceLines(reader));
            // The separator's text after '+' is read and discarded; only its leading marker is
            // checked.
            readHeaderLine(reader, "+");
            byte[] qualities = qualityParser.readQualities(name, reader, sequence.length());
            CompactQualityOnlyGraph quality = new CompactQualityOnlyGraph(qualities);
            i++;
            // Reports progress for each of the first 999 records and then every thousandth, so
            // records 1500 and 1999 are silent while 2000 updates. A true return from setMessage
            // stops the import before the current record is added.
            if((i<1000 || i%1000 == 0) && progressListener.setMessage(String.format("Imported %,d sequences", i))) {
                return;
            }

            callback.addDocument(new DefaultNucleotideGraphSequence(name, null, sequence, null, quality));
        }
    }

    /**
     * Returns the line minus its first character after checking that it starts with the expected
     * marker; reaching end of file here throws.
     */
    private static String readHeaderLine(BufferedReader reader, String expectedChar) throws IOException, DocumentImportException {
        String line = reader.readLine();
        if(line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
        if(!line.startsWith(expectedChar)) {
            throw new DocumentImportException("Line should have started with " + expectedChar + ": " + line);
        }
        return line.substring(1);
    }

    private static CharSequence readSequenceLines(BufferedReader reader) throws IOException {
        StringBuilder sequence = new StringBuilder();
        while(true) {
            // Marks before each line so that reset can step back over the line that ended the
            // loop, leaving the '+' separator for readHeaderLine. A line longer than this limit
            // invalidates the mark, and reset then throws IOException.
            reader.mark(999999);
            String line = reader.readLine();
            // End of file also stops the loop; the readHeaderLine call that follows then reports
            // the unexpected end.
            if(line == null || line.startsWith("+")) {
                break;
            }
            sequence.append(line);
        }
        reader.reset();
        return sequence;
    }

}
