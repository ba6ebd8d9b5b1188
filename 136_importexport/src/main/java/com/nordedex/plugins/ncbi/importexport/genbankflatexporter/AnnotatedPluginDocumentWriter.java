/*
 * Builds GenBank flat-format lines for a document wrapper. The accession, modified date, organism,
 * common name and taxonomy come from the wrapper's stored fields. Every other section is delegated
 * to a SequenceDocumentWriter built over the wrapped sequence document. The constructor loads that
 * document straight away, so a document that cannot be loaded fails with IOException at
 * construction rather than during writing. A String accession field also replaces the caller's
 * locus name for feature locations. Both contig flags are false, and getContig always throws
 * GenBankDocumentException.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.io.IOException;
import java.util.Date;

/**
 * Generates GenBank top-level elements as strings in GenBank flat format for an AnnotatedPluginDocument using its document fields
 *
 */
class AnnotatedPluginDocumentWriter extends GenBankFlatWriterBase{

    private final AnnotatedPluginDocument annotatedDocument;
    private final SequenceDocumentWriter writer;

    AnnotatedPluginDocumentWriter(AnnotatedPluginDocument annotatedDocument, String locusName) throws IOException {
        this.annotatedDocument = annotatedDocument;
        // This relies on annotatedDocument having been assigned on the line above. An absent or
        // non-String accession gives null, and the caller's locusName is used instead.
        String locusNameToUse = getAccessionField();
        if(locusNameToUse == null) {
            locusNameToUse = locusName;
        }
        // The cast assumes the loaded document is a SequenceDocument; any other type raises
        // ClassCastException here.
        SequenceDocument document = (SequenceDocument)annotatedDocument.getDocumentOrThrow(IOException.class);
        writer = new SequenceDocumentWriter(document, locusNameToUse);
    }

    @Override
    boolean isContigFull2() {
        return false;
    }

    @Override
    boolean isContigSummary2() {
        return false;
    }

    @Override
    String getAccession() {
        StringBuilder result = new StringBuilder("ACCESSION   ");
        String accessionValue = getAccessionField();
        if(accessionValue != null) {
            String accession = accessionValue;
            // Example: "AB123456.2 (modified)" loses the suffix to give "AB123456.2", then loses
            // the version below to give "AB123456".
            if (accession.endsWith(" (modified)")) {
                accession = accession.substring(0, accession.length() - " (modified)".length());
            }
            int dotIndex = accession.lastIndexOf('.');
            // Requiring index > 0 keeps a dot in the first position, so only a real version suffix
            // is removed.
            if(dotIndex > 0) { //remove the ".something" at the end of the accession number
                accession = accession.substring(0, dotIndex);
            }
            result.append(accession);
        }
        // Trimming drops the label's padding when there is no accession, leaving a bare
        // "ACCESSION".
        return result.toString().trim();
    }

    private String getAccessionField() {
        Object accessionObject = annotatedDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        String accessionValue = null;
        if(accessionObject instanceof String) {
            accessionValue = (String)accessionObject;
        }
        return accessionValue;
    }

    @Override
    String getDefinition() {
        return writer.getDefinition();
    }

    @Override
    String getFeatures(boolean forExport) {
        return writer.getFeatures(forExport);
    }

    @Override
    String getLocus() {
        // A Date-valued modified field wins. Otherwise the delegate's getLocus uses the sequence
        // document's creation date.
        Object modifiedDateObj = annotatedDocument.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
        Date modifiedDate = null;
        if(modifiedDateObj instanceof Date) {
            modifiedDate = (Date)modifiedDateObj;
            return writer.formatLocus(modifiedDate);
        }
        return writer.getLocus();
    }

    @Override
    String getKeywords() {
        return writer.getKeywords();
    }

    @Override
    String getOrigin() {
        return writer.getOrigin();
    }

    @Override
    String getComment() {
        return writer.getComment();
    }

    @Override
    String getSequence() {
        return writer.getSequence();
    }


    @Override
    String getContig() throws GenBankDocumentException{
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    @Override
    String getSource() {
        // These values come from the wrapper's fields rather than the inner document's fields, and
        // non-String values are converted with toString.
        Object organism = annotatedDocument.getFieldValue(DocumentField.ORGANISM_FIELD.getCode());
        Object commonName = annotatedDocument.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode());
        Object taxonomy = annotatedDocument.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode());
        return formatSource(stringValue(organism), stringValue(commonName), stringValue(taxonomy));
    }

    @Override
    String getDblink() {
        return writer.getDblink();
    }

    @Override
    String getVersion() {
        StringBuilder result = new StringBuilder("VERSION     ");
        // Unlike getAccession, the full field value is written here. "AB123456.2" gives "VERSION
        // AB123456.2", while "AB123456" gives just "VERSION".
        String accession = getAccessionField();
        if(accession != null && accession.indexOf('.') != -1) { //only an accession with a version is written to the VERSION line
            result.append(accession);
        }
        return result.toString().trim();
    }
}
