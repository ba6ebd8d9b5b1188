/*
 * Parses a GCG header that does not start with "ID". A first line of "!!AA_SEQUENCE 1.0" or
 * "!!NA_SEQUENCE 1.0" fixes the type as amino acid or nucleotide, and the rest of the header is
 * kept. Any other header is kept whole, and the user is asked for the type. The kept text goes
 * into a "GCG Header" note, which getHeaderNote returns once parseSequence has run.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.fileimportexport.SequenceHeaderReader;
import com.nordedex.fileimportexport.SequenceImportUtilities;
import com.nordedex.fileimportexport.SequenceInfo;
import com.nordedex.geneious.common.privateapi.GeneiousEnvironment;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public class GcgSequenceReader implements SequenceHeaderReader {

    /**
     * Null until parseSequence runs; each call replaces it.
     */
    private DocumentNote headerNote;
    private final File file;

    GcgSequenceReader(File file) {
        this.file = file;
    }

    public SequenceInfo parseSequence(String infoBlockText) throws DocumentImportException, IOException {
        SequenceType type;
        String sequence;
        if(infoBlockText.startsWith("!!AA_SEQUENCE 1.0")) {
            type = SequenceType.AMINO_ACID;
            sequence = readSequenceText(infoBlockText);
        } else if(infoBlockText.startsWith("!!NA_SEQUENCE 1.0")) {
            type = SequenceType.NUCLEOTIDE;
            sequence = readSequenceText(infoBlockText);
        } else {
            sequence = infoBlockText;
            // Tests and non-interactive runs cannot show a prompt, so the import fails here
            // instead.
            if(TestGeneious.isRunningTest() || GeneiousEnvironment.isNonInteractive()) {
                throw new DocumentImportException("Unknown sequence type");
            }
            try {
                type = SequenceImportUtilities.askUserForSequenceType(file);
            } catch (InterruptedException e) {
                throw new DocumentImportException("Unknown sequence type");
            } catch (InvocationTargetException e) {
                throw new DocumentImportException("Unknown sequence type");
            }
        }
        headerNote = createHeaderNote(sequence);
        // GcgImporter replaces the name set here and keeps only the description, comments, type
        // and circular flag. The description and comments are null here.
        return new SequenceInfo(FileUtilities.getFileNameExtension(file), null, null, type, Collections.<String>emptyList(), false);        
    }

    DocumentNote getHeaderNote() {
        return headerNote;
    }

    // Collects every line of the header except the first one.
    static class SequenceTextReader extends LineBlockReader {
        StringBuilder text = new StringBuilder();
        boolean firstLineSeen = false;
        SequenceTextReader(Reader reader) {
            super(reader);
        }

        @Override
        protected void processLine(String line) {
           // Skips the first line, which is the "!!..._SEQUENCE 1.0" marker. A three-line header
           // therefore yields its last two lines joined by a newline.
           if(firstLineSeen) {
               if(text.length() != 0) {
                    text.append("\n");
                }
                text.append(line);
            }
            firstLineSeen = true;
        }

        @Override
        protected boolean isEndOfBlock() {
            // Never ends early, so readBlock consumes the whole string.
            return false;
        }
    }

    private static String readSequenceText(String infoBlockText) {
        SequenceTextReader reader = new SequenceTextReader(new StringReader(infoBlockText));
        try {
            reader.readBlock();
        } catch (IOException e ) {
            // Never happens
        }
        return reader.text.toString();
    }

    /**
     * Builds a note type with one text field, "header", and fills that field. The type is
     * registered only if none exists under "gcgHeader", so later imports keep the first
     * registration while each note still comes from a freshly built type.
     */
    private static DocumentNote createHeaderNote(String infoBlockText) {
        List<DocumentNoteField> headerFields = Collections.singletonList(DocumentNoteField.createTextNoteField("Header", "Header from GCG file", "header", new ArrayList<String>(), false));
        DocumentNoteType type = DocumentNoteUtilities.createNewNoteType("GCG Header", "gcgHeader", "Header from GCG file", headerFields, true);
        DocumentNote note = type.createDocumentNote();
        note.setFieldValue("header", infoBlockText);
        if(DocumentNoteUtilities.getNoteType("gcgHeader") == null) {
            DocumentNoteUtilities.setNoteType(type);
        }
        return note;
    }

}
