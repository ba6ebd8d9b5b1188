/*
 * Imports FASTQ reads, either plain or gzip-compressed, as nucleotide sequences that carry
 * per-base quality graphs. Auto-detection looks at the first characters of the file, decompressing
 * them first for gzip files. It accepts the file when the text starts with "@" and the second line
 * holds valid nucleotide residues. Import wraps the file in a progress-reporting stream and adds
 * gzip decompression when needed. It then reads each record in turn: a "@" header, sequence lines
 * up to a "+" line, that "+" line, and then quality values parsed for exactly the sequence length.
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
import com.nordedex.importers.QualityParserForFastQ;
import com.nordedex.utilities.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class FastqImporter extends DocumentFileImporter {



    public String[] getPermissibleExtensions() {
        return new String[]{".fastq", ".txt", ".fastq.gz"};
    }

    public String getFileTypeDescription() {
        return "FASTQ";
    }

    public boolean isProOnly() {
        return true;
    }

    private static String readStart(File file) throws IOException {
        // Decompresses the file so that sniffing works on FASTQ text rather than gzip bytes; a
        // single read call returns at most 512 characters and may return fewer.
        InputStream in = new GZIPInputStream(new FileInputStream(file), 4096);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        char[] buffer = new char[512];
        int charsRead = reader.read(buffer, 0, buffer.length);
        in.close();
        // An empty archive yields an empty string, which the caller then rejects because it does
        // not start with "@".
        if (charsRead <= 0) {
            return "";
        }
        return new String(buffer, 0, charsRead);
    }

    private static boolean isGzipped(File file) {
        // Both the extension and the gzip header must match, so a plain file named .gz, or a gzip
        // file with another name, is read as plain text.
        return (file.getName().toLowerCase().endsWith(".gz") && FileUtils.hasGzipFileHeader(file));
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String firstCharacters) {
        if (isGzipped(file)) {
            try {
                firstCharacters = readStart(file);
            } catch (IOException e) {
                // An archive that cannot be read is not rejected outright, which leaves the
                // decision open.
                return AutoDetectStatus.MAYBE;
            }
        }
        if (!firstCharacters.startsWith("@")) {
            return AutoDetectStatus.REJECT_FILE;
        }
        BufferedReader reader = new BufferedReader(new StringReader(firstCharacters));
        try {
            reader.readLine();
            if (!reader.ready()) {
                return AutoDetectStatus.MAYBE;
            }
            // The second line of a record holds the bases; a null result from
            // containsInvalidResidues means every character passed the nucleotide check.
            boolean validSequence = null == SequenceUtilities.containsInvalidResidues(reader.readLine(), SequenceType.NUCLEOTIDE, false, false);

            return validSequence ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progress) throws IOException, DocumentImportException {
        InputStream in = null;
        try {
            in = new ProgressInputStream(progress, file);
            if (isGzipped(file)) {
                in = new GZIPInputStream(in, 4096);
            }
            importSequences(new BufferedReader(new InputStreamReader(in)), importCallback, progress);
        } finally {
            GeneralUtilities.attemptClose(in);
        }
    }

    private static void importSequences(BufferedReader inputStream, ImportCallback importCallback, ProgressListener progress)
            throws IOException, DocumentImportException {
        QualityParserForFastQ qualityParser = new QualityParserForFastQ();
        int sequencesImportedSoFar = 0;
        while (inputStream.ready()) {
            String name = readHeaderLine(inputStream, "@");
            // Drops a trailing " length=..." annotation, so "read1 length=150" becomes "read1";
            // index 0 is excluded, which keeps a name that starts with the marker intact.
            int lengthMarkerIndex = name.indexOf(" length=");

            if (lengthMarkerIndex > 0) {
                name = name.substring(0, lengthMarkerIndex);
            }

            CharSequence sequence = SequenceBuilder.createCompactCharSequence(readSequenceLines(inputStream));

            // Consumes the "+" separator line; any text after the "+" is ignored.
            readHeaderLine(inputStream, "+");

            // The sequence length tells the parser how many quality values to read for this
            // record.
            CompactQualityOnlyGraph qualityChart = new CompactQualityOnlyGraph(qualityParser.getPhredQualities(name, inputStream, sequence.length()));

            sequencesImportedSoFar++;
            // Reports progress for every record below 1000 and then for every thousandth, so
            // records 999 and 2000 report but 1500 does not. A true result from setMessage ends
            // the import before this record is added.
            if (sequencesImportedSoFar < 1000 || sequencesImportedSoFar % 1000 == 0) {
                if(progress.setMessage(String.format("Imported %,d sequences", sequencesImportedSoFar))) {
                    return;
                }
            }
            importCallback.addDocument(new DefaultNucleotideGraphSequence(
                    name,
                    null,
                    sequence,null, qualityChart));
        }
    }
    private static String readHeaderLine(BufferedReader inputStream, String startChar) throws IOException, DocumentImportException {
        String line = inputStream.readLine();
        if(line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
        if(!line.startsWith(startChar)) {
            throw new DocumentImportException("Line should have started with " + startChar + ": " + line);
        }
        // Strips only the single prefix character, so "@read1" returns "read1".
        return line.substring(1);
    }

    private static CharSequence readSequenceLines(BufferedReader inputStream) throws IOException {
        StringBuilder sequence = new StringBuilder();
        while(true) {
            // Marking before each line lets reset rewind to the start of the line that ended the
            // loop; a line longer than 999999 characters exceeds the mark limit.
            inputStream.mark(999999);
            String line = inputStream.readLine();
            if(line == null || line.startsWith("+")) {
                break;
            }
            sequence.append(line);
        }
        // Puts the "+" line back on the reader so that readHeaderLine can check and consume it.
        inputStream.reset();
        return sequence;
    }

}
