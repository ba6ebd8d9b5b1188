package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import jebl.util.Cancelable;

/**
 * A utility class for parsing EMBL format files.  Each sequence parsed will be turned into a
 * DefaultSequenceDocument, and added to the ImportCallback instance.  EMBL files often contain
 * very long-length sequences, so parsing is done in a streaming mode, with only one sequence
 * at a time being parsed from the Reader.
 */
public class EmblParser {

    public static final String LOOKS_LIKE_GCG = "EMBL import failed because the file appears to be in GCG format.  Try importing the file as an GCG file.";

    private EmblParser() {
    }

    public static void importDocuments(Reader reader, DocumentFileImporter.ImportCallback callback, Cancelable cancelable)
            throws IOException, DocumentImportException {
        // Marking before every line keeps the latest line available to reset(). That needs lines
        // shorter than 999 characters.
        BufferedReader bufferedReader = new BufferedReader(reader) {
                    @Override
                    public String readLine() throws IOException {
                        //we need to keep old lines around so that when we scan the lines up until the sequence,
                        //we can reset and put the lines back into the buffer.
                        mark(999);
                        return super.readLine();
                    }
                };

        String currentLine = bufferedReader.readLine();

        // Empty input, or a first line reading "No entries found. ", imports nothing.
        if(currentLine == null || currentLine.equals("No entries found. "))
            return;

        // null lets the sequence parser decide from the first sequence line whether lines end with
        // a count.
        Boolean endsWithResidueCount = null;

        while(currentLine != null) {
            StringBuilder individualMetaDataText = new StringBuilder();
            // Metadata runs up to the SQ line. The SQ line is then appended too, because the
            // metadata parser reads the molecule type and length from it.
            while(currentLine != null && !currentLine.startsWith(EmblMetaDataParser.SEQUENCE)) {
                if(individualMetaDataText.length() > 0)
                    individualMetaDataText.append("\n");
                individualMetaDataText.append(currentLine);
                currentLine = bufferedReader.readLine();
            }

            if(currentLine == null) {
                // At end of input, trailing text is allowed only when it is empty or is a "No
                // entries found." notice.
                if(individualMetaDataText.length() == 0) {
                    return;
                }
                else if(individualMetaDataText.toString().contains("No entries found.")) {
                    return;
                }
                else {
                    throw new DocumentImportException("File ends with metadata but no sequence");
                }
            }

            individualMetaDataText.append("\n").append(currentLine);
            EmblMetaDataParser.EmblMetaData metaData = null;
            try {
                metaData = new EmblMetaDataParser().getMetaData(individualMetaDataText.toString());
            }
            catch(DocumentImportException e) {
                throw new DocumentImportException("Problem parsing metadata: " + e.getMessage(), e);
            }

            // Peeks at the first sequence line, then reset() puts it back for the sequence parser.
            String nextLineToPeekAt = bufferedReader.readLine();
            //some files look like GCG files even though they also have the sequence lengths in
            //the SQ line...  In these cases it tries to parse all the sequence lines as metadata, and they end with ..
            //so make sure you don't import an EMBL file as GCG by accident.
            if(nextLineToPeekAt != null && nextLineToPeekAt.endsWith("..")) {
                throw new DocumentImportException(LOOKS_LIKE_GCG);
            }
            else {
                bufferedReader.reset();
            }

            EmblSequenceParser parser = new EmblSequenceParser(bufferedReader, endsWithResidueCount);
            StringBuilder seqBuilder = parser.getSequence();
            endsWithResidueCount = parser.endsWithResidueCount;

            // Cancellation is checked once per entry. Documents already passed to the callback
            // stay added.
            if(cancelable.isCanceled()) {
                return;
            }

            DefaultSequenceDocument sequence;
            try {
                sequence = Utilities.createSequenceDocument(metaData, seqBuilder.toString(), new URN("uniprot", "aminoacid", metaData.getAccession()));
            }
            catch(IllegalArgumentException e) {
                throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
            }
            sequence.addDisplayableField(DocumentField.ACCESSION_FIELD);
            sequence.setFieldValue(DocumentField.ACCESSION_FIELD.getCode(), metaData.getAccession());
            sequence.addDisplayableField(DocumentField.ORGANISM_FIELD);

            String organism = metaData.getOrganism();
            if(organism != null) {
                // For example "Mus musculus (Mouse) (House mouse)." gives the common name "Mouse,
                // House mouse" and the organism "Mus musculus". The common name runs from the
                // first '(' to the last ')'.
                if(organism.contains("(") && (organism.endsWith(")") || organism.endsWith(")."))) {
                    //there is a common name in brackets on the end, so separate out the common name as a separate
                    //field.
                    String normalName = organism.substring(0, organism.indexOf("("));
                    String commonName = organism.substring(organism.indexOf("(") + 1, organism.lastIndexOf(")"));
                    commonName = commonName.replace(") (", ", ");

                    sequence.addDisplayableField(DocumentField.COMMON_NAME_FIELD);
                    sequence.setFieldValue(DocumentField.COMMON_NAME_FIELD.getCode(), commonName);

                    organism = normalName.trim();
                }
                // For example "Escherichia coli." becomes "Escherichia coli".
                if(organism.endsWith(".")) {
                    organism = organism.substring(0, organism.length() - 1);
                }
            }
            sequence.setFieldValue(DocumentField.ORGANISM_FIELD.getCode(), organism);

            sequence.setFieldValue(SWISS_PROT_ACCESSION_FIELD, metaData.getSwissProtAccession());
            callback.addDocument(sequence);
        }
    }

    /**
     * This class uses heuristics to determine the format of the sequence.  Sometimes sequence lines have the
     * length of the sequence up to that point at the end of the line.  Sometimes there are spaces between
     * sets of residues (old style).  If the last token of the first sequence line is a number, the last token
     * of each line is treated as a residue count; otherwise it is read as residues.
     */
    public static class EmblSequenceParser  {

        private Boolean endsWithResidueCount;
        private StringBuilder sequence;

        public EmblSequenceParser(BufferedReader bufferedReader, Boolean endsWithResidueCount) throws IOException {
            String currentLine = bufferedReader.readLine();
            this.endsWithResidueCount = endsWithResidueCount;

            sequence = new StringBuilder();
            // Reads until a "//" line or the end of input. Each line is trimmed and its tokens are
            // joined without spaces.
            while(currentLine != null && !currentLine.equals("//") && !currentLine.equals("//")) {
                currentLine = currentLine.trim();
                String tokens[] = currentLine.split("\\s+");
                int i = 0;
                for(String token : tokens) {
                    // Only the last token on a line may be a residue count. For example
                    // "MKTAYIAKQR QISFVKSHFS 20" adds 20 residues and drops the "20".
                    if(i == tokens.length - 1) {
                        // With no value passed in, the first line's last token decides for every
                        // following line. A blank first line decides "no count".
                        if(endsWithResidueCount == null) {
                            try {
                                Integer.parseInt(token);
                                endsWithResidueCount = Boolean.TRUE;
                            }
                            catch(NumberFormatException e) {
                                //ok.  not an integer so it must be a residue
                                endsWithResidueCount = Boolean.FALSE;
                                sequence.append(token);
                            }
                        }
                        else if(!endsWithResidueCount) {
                            sequence.append(token);
                        }
                    }
                    else {
                        sequence.append(token);
                    }
                    i++;
                }
                currentLine = bufferedReader.readLine();
            }
        }

        public Boolean getSequenceLinesEndWithResidueCount() {
            return endsWithResidueCount;
        }

        public StringBuilder getSequence() {
            return sequence;
        }
    }

    public static final String SWISS_PROT_ACCESSION_FIELD = "SwissProtAccession";
}
