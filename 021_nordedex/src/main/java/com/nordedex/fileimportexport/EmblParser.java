/*
 * Reads EMBL-style text from a reader and passes sequence documents to the import callback. Each
 * pass gathers lines until one starting with SQ and gives them, with that line, to
 * EmblMetaDataParser. It then gathers the following lines up to "//" as sequence data with
 * whitespace, and optionally trailing position numbers, removed. The document is given accession,
 * organism, common name and cross-referenced accession fields before it is added. Import returns
 * early on empty input, on a "No entries found." marker, or when the cancelable reports
 * cancellation.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.Cancelable;

/**
 * Imports EMBL format into the Geneious document model.
 */
public class EmblParser {

    public static final String LOOKS_LIKE_GCG = "EMBL import failed because the file appears to be in GCG format.  Try importing the file as an GCG file.";
    public static final String SWISS_PROT_ACCESSION_FIELD = "SwissProtAccession";

    private EmblParser() { /* not extendable */ }

    public static void importDocuments(Reader reader, DocumentFileImporter.ImportCallback callback, Cancelable cancelable) throws IOException, DocumentImportException {

        BufferedReader bufReader = new BufferedReader(reader);
        String line = bufReader.readLine();
        // Set once, from the first sequence line read, and kept for every later line and pass;
        // null means not yet decided.
        AtomicBoolean lastItemIsNumber = null;
        // Only an exact match, including the trailing space, counts as the no-results marker here.
        if(line == null || line.equals("No entries found. ")) {
            return;
        }

        while(line != null) {
            StringBuilder metaDataBuilder = new StringBuilder();
            while(line != null && !line.startsWith(EmblMetaDataParser.SEQUENCE)) {
                if(metaDataBuilder.length() > 0) {
                    metaDataBuilder.append("\n");
                }
                metaDataBuilder.append(line);
                line = bufReader.readLine();
            }
            if(line == null) {
                // Running out of input with nothing gathered, or with a no-entries message, ends
                // import quietly; any other leftover text is an error.
                if(metaDataBuilder.length() == 0) {
                    return;
                }
                if(metaDataBuilder.toString().contains("No entries found.")) {
                    return;
                } 
                throw new DocumentImportException("File ends with metadata but no sequence");
            }
            // The SQ line is included because the metadata parser takes the sequence length and
            // type from it.
            metaDataBuilder.append("\n").append(line);
            EmblMetaDataParser.EmblMetaData metaData;
            try {
                metaData = new EmblMetaDataParser().getMetaData(metaDataBuilder.toString());
            } catch (DocumentImportException e) {
                throw new DocumentImportException("Problem parsing metadata: "+e.getMessage(), e);
            }

            StringBuilder sequenceBuffer = new StringBuilder();
            line = bufReader.readLine();
            // Only the first data line after SQ is checked for a trailing "..".
            if(line != null && line.endsWith("..")) {
                throw new DocumentImportException(LOOKS_LIKE_GCG);
            }
            while(line != null && !line.equals("//")) {
                String trimmed = line.trim();
                String[] tokens = trimmed.split("\\s+");
                for(int i = 0; i < tokens.length; i++) {
                    String token = tokens[i];
                    // Every token except the last is residue text; the last one is either a
                    // position number or residue text.
                    if (i != tokens.length - 1) {
                        sequenceBuffer.append(token);
                    } else {
                        if(lastItemIsNumber == null) {
                            //test it.
                            try {
                                // For "MKTAYIAKQR QISFVKSHFS 20" the last token parses as a
                                // number, so that token and the last token of every later line are
                                // dropped. For "MKTAY QISFV" the flag is false and last tokens are
                                // always kept.
                                Integer.parseInt(token);
                                lastItemIsNumber = new AtomicBoolean(true);
                            } catch (NumberFormatException ex) {
                                lastItemIsNumber = new AtomicBoolean(false);
                                sequenceBuffer.append(token);
                            }
                        } else {
                            if(!lastItemIsNumber.get()) {
                                sequenceBuffer.append(token);
                            }
                        }
                    }
                }
                line = bufReader.readLine();
            }
            // Cancellation is checked only after a record's sequence is read, and that record is
            // not added.
            if(cancelable.isCanceled()) {
                return;
            }
            DefaultSequenceDocument doc;
            try {
                doc = Utilities.createSequenceDocument(
                        metaData, sequenceBuffer.toString(),
                        new URN("uniprot", "aminoacid", metaData.getAccession()));
            } catch(IllegalArgumentException e) {
                throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
            }
            doc.addDisplayableField(DocumentField.ACCESSION_FIELD);
            doc.setFieldValue(DocumentField.ACCESSION_FIELD.getCode(), metaData.getAccession());
            doc.addDisplayableField(DocumentField.ORGANISM_FIELD);
            String organism = metaData.getOrganism();
            if(organism != null) {
                // The text between the first "(" and the last ")" becomes the common name; "A b
                // (c) (d)." gives common name "c, d" and organism "A b".
                if(organism.contains("(") && (organism.endsWith(")") || organism.endsWith(")."))) {
                    String commonName = organism.substring(organism.indexOf("(")+1, organism.lastIndexOf(")")).replace(") (", ", ");
                    doc.addDisplayableField(DocumentField.COMMON_NAME_FIELD);
                    doc.setFieldValue(DocumentField.COMMON_NAME_FIELD.getCode(), commonName);
                    organism = organism.substring(0, organism.indexOf("(")).trim();
                }
                // A trailing period left without parentheses is dropped, so "Homo sapiens."
                // becomes "Homo sapiens".
                if(organism.endsWith(".")) {
                    organism = organism.substring(0, organism.length() - 1);
                }
            }
            // Organism stays null when the record had no OS line.
            doc.setFieldValue(DocumentField.ORGANISM_FIELD.getCode(), organism);
            doc.setFieldValue(SWISS_PROT_ACCESSION_FIELD, metaData.getSwissProtAccession());
            callback.addDocument(doc);
        }
    }
}
