/*
 * Imports GCG-format sequence files as annotated sequence documents. tentativeAutoDetect accepts
 * text that starts with an "!!AA_SEQUENCE 1.0" or "!!NA_SEQUENCE 1.0" line. It also accepts text
 * starting with "ID", but only when a header ending in a ".." line can be read. importDocuments
 * reads the header up to the first line whose last whitespace token is "..". It parses that header
 * with IdHeaderReader for "ID" headers and with GcgSequenceReader otherwise, then reads the
 * sequence body and passes the document to the callback. The header block must be read before the
 * body, since both consume one shared BufferedReader in turn.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.IdHeaderReader;
import com.nordedex.fileimportexport.SequenceHeaderReader;
import com.nordedex.fileimportexport.SequenceImportUtilities;
import com.nordedex.fileimportexport.SequenceInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import jebl.util.ProgressListener;

public class GcgImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[] {".gcg", ".seq"};
    }

    @Override
    public String getFileTypeDescription() {
        return "GCG";
    }

    public String getUniqueId() {
        return "gcg";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewKb) {
        if(firstFewKb.startsWith("!!AA_SEQUENCE 1.0") || firstFewKb.startsWith("!!NA_SEQUENCE 1.0")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        if(firstFewKb.startsWith("ID")) {
            // Only accepted if a header block ending in ".." is present
            return looksLikeGcgFile(file) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Collects header lines, joined with newlines, until a line ending in "..". That end line
     * stays as the current line and is not added to the text.
     */
    private static class GcgBlockReader extends LineBlockReader {
        private StringBuilder text = new StringBuilder();

        GcgBlockReader(BufferedReader reader) {
            super(reader);
        }

        @Override
        protected void processLine(String line) {
            if(text.length() != 0) {
                text.append("\n");
            }
            text.append(line);
        }

        @Override
        protected boolean isEndOfBlock() {
            String[] parts = getCurrentLine().split("\\s+");
            // A whitespace-only line splits to an empty array, hence the length check. For example
            // "seq1 Length: 12 .." ends the block, but "seq1.." does not, because ".." must be its
            // own token.
            return parts.length != 0 && parts[parts.length-1].equals("..");
        }

        String getText() {
            return text.toString();
        }

    }

    /**
     * Returns true only if a header block ends with a ".." line before end of file. An empty file,
     * a header with no such line, or a read error all give false.
     */
    private boolean looksLikeGcgFile(File file) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            GcgBlockReader gcgReader = new GcgBlockReader(bufferedReader);
            gcgReader.readBlock();
            return !gcgReader.isExhausted();
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if(bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Each pass reads one header block and its body. The body reader never ends a block early, so
     * it consumes the rest of the file, and the next pass finds end of stream and stops.
     * firstRecord makes an empty file an error instead of importing nothing.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        FileReader fileReader = new FileReader(file);
        boolean firstRecord = true;
        try {
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            while(true) {
                GcgBlockReader infoBlock = new GcgBlockReader(bufferedReader);
                if(infoBlock.readBlock()) {
                    String infoBlockText = infoBlock.getText();

                    // Reaching end of file with no ".." line means the header never closed, so no
                    // sequence follows it.
                    if(infoBlock.isExhausted()) {
                        throw new DocumentImportException("No line with \"..\" at end found in file");
                    }

                    String idLine = infoBlock.getCurrentLine();

                    SequenceHeaderReader sequenceReader = createReader(infoBlockText, file);

                    // Arguments are evaluated left to right, so the header is parsed first. For
                    // GcgSequenceReader this builds the header note and may ask the user for the
                    // type. Only then does readSequenceBody consume the lines after the ".." line.
                    AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(createSequence(createSequenceInfo(idLine, sequenceReader.parseSequence(infoBlockText)), readSequenceBody(bufferedReader)));
                    if(sequenceReader instanceof GcgSequenceReader) {
                        GcgSequenceReader gcgSequenceReader = (GcgSequenceReader) sequenceReader;
                        attachNote(annotatedPluginDocument, gcgSequenceReader.getHeaderNote());
                    }
                    callback.addDocument(annotatedPluginDocument);
                    firstRecord = false;
                } else {
                    if(firstRecord) {
                        throw new DocumentImportException("No data in file " + file.getName());
                    }
                    break;
                }
            }
        } finally {
            fileReader.close();
        }
    }

    private static SequenceDocument createSequence(SequenceInfo sequenceInfo, String sequence) throws DocumentImportException {
        try {
            return SequenceImportUtilities.createSequenceDocument(sequenceInfo, sequence);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
        }
    }

    /**
     * Takes the name from the first whitespace token of the ".." line, so "  seq1  Length: 12  .."
     * gives "seq1". It keeps the header reader's description, comments, type and circular flag,
     * with a new empty list.
     */
    private static SequenceInfo createSequenceInfo(String idLine, SequenceInfo sequenceInfo) {
        String[] idLineParts = idLine.trim().split("\\s+");
        String accession = idLineParts[0];
        return new SequenceInfo(accession, sequenceInfo.getDescription(), sequenceInfo.getComments(), sequenceInfo.getSequenceType(), new ArrayList<String>(), sequenceInfo.isCircular());
    }

    /**
     * Discards the line right after the ".." line, then lets GcgSequenceBodyReader read to end of
     * file. That reader skips lines shorter than 10 characters, drops the first 10 characters of
     * the others, joins the remaining tokens and strips angle-bracket tags. Hitting end of file at
     * either read is an error.
     */
    private static String readSequenceBody(BufferedReader bufferedReader) throws IOException, DocumentImportException {
       if(bufferedReader.readLine() == null) {
           throw new DocumentImportException("No sequence in file");
       }
       GcgSequenceBodyReader sequenceBodyReader = new GcgSequenceBodyReader(bufferedReader);

        if(!sequenceBodyReader.readBlock()) {
            throw new DocumentImportException("No sequence in file");
        }
        return sequenceBodyReader.getSequence();
    }

    private static SequenceHeaderReader createReader(String infoBlock, File file) {
        if (infoBlock.startsWith("ID")) {
            return new IdHeaderReader();
        }
        return new GcgSequenceReader(file);
    }

    /**
     * Sets the note on the document's notes and saves them, so the header travels with the
     * imported document.
     */
    private static void attachNote(AnnotatedPluginDocument annotatedPluginDocument, DocumentNote note) {
        AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedPluginDocument.getDocumentNotes(true);
        documentNotes.setNote(note);
        documentNotes.saveNotes();
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
