/*
 * Builds GenBank flat-format sections for a GenBank-sourced document by combining two helpers that
 * share the same document. A SequenceDocumentWriter supplies the sections derived from residues
 * and annotations: definition, features, origin, sequence, molecule type and topology. A
 * GbSeqXmlWriter over the document's stored GBSeq data supplies keywords, comment, contig, source,
 * DBLINK and the stored VERSION line. The LOCUS line is assembled here from document metadata. The
 * ACCESSION and VERSION lines are derived from the document's accession, and the stored VERSION
 * line is reused when it names the same accession.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;

import java.util.Date;

/**
 * Generates strings in GenBank flat format for AbstractGenbankDocuments
 *
 */
class GenbankDocumentWriter extends GenBankFlatWriterBase{
    private final AbstractGenbankDocument document;
    private final SequenceDocumentWriter sequenceWriter;
    private final GbSeqXmlWriter xmlWriter;

    /**
     * Both helpers are built once here and reused by every section method.
     */
    GenbankDocumentWriter(AbstractGenbankDocument document, String locusName) {
        this.document = document;
        // The locus name is only used by the sequence writer, which needs it to format feature
        // locations.
        sequenceWriter = new SequenceDocumentWriter(document, locusName);
        xmlWriter = new GbSeqXmlWriter(document.getGbseq(), document.getXmlType(), SequenceUtilities.getSequenceType(document));

    }
    @Override
    boolean isContigFull2() {
        return sequenceWriter.isContigFull2();  
    }

    @Override
    boolean isContigSummary2() {
        return sequenceWriter.isContigSummary2();
    }

    @Override
    String getAccession() {
        StringBuilder accessionFormatter = new StringBuilder("ACCESSION   ");
        String accession = document.getAccession();
        if(accession != null) {
            // Example: "NC_000913.3" becomes "NC_000913". A dot in the first position is kept
            // because the index must be above 0.
            int versionIndex = accession.lastIndexOf('.');
            if(versionIndex > 0) {
                accession = accession.substring(0, versionIndex);
            }

            accessionFormatter.append(accession);
        }
        return accessionFormatter.toString().trim();
    }

    @Override
    String getDefinition() {
        return sequenceWriter.getDefinition();
    }

    @Override
    String getFeatures(boolean forExport) {
        return sequenceWriter.getFeatures(forExport);
    }

    /**
     * Gets "ds-", "ms-", or "ss-" depending on the strandedness of this document or three spaces if strandedness
     * is unknown or invalid.
     *
     * @return a prefix for the LOCUS line representing this molecule's strandedness or three spaces if strandedness is unknown or invalid
     */
    private String getStrandPrefix() {
        String strand = document.getStrandedness();
        // The first letter is matched case-insensitively, so "double" gives "ds-" and "Single"
        // gives "ss-". Null, empty or unrecognised values give three spaces, the same width as the
        // prefixes.
        if(startsWithChar(strand, 'd')) {
            return "ds-";
        } else if(startsWithChar(strand, 's')) {
            return "ss-";
        } else if(startsWithChar(strand, 'm')) {
            return "ms-";
        } else {
            return "   ";
        }
    }

    @Override
    String getLocus() {
        // The length counts residues with gaps removed. The nucleotide flag comes from an
        // instanceof check here, whereas SequenceDocumentWriter.formatLocus uses the computed
        // sequence type.
        return LocusLineFormatter.formatLocusLine(
                document.getName(),
                sequenceWriter.getSequenceWithoutGaps().length(),
                (document instanceof NucleotideSequenceDocument),
                getStrandPrefix(),
                sequenceWriter.getMoleculeType(),
                sequenceWriter.getTopology(),
                document.getDivision(),
                getModifiedDateOrNow()
        );
    }

    private Date getModifiedDateOrNow() {
        Date modified = document.getModifiedDate();
        // With no modified date, the current time is used, so the LOCUS date for such a document
        // changes between exports.
        if(modified == null) {
            modified = new Date();
        }
        return modified;
    }

    private boolean startsWithChar(String string, char character) {
        // Null or empty strings never match, which sends them to the blank prefix.
        return string != null && !string.isEmpty() && Character.toUpperCase(string.charAt(0)) == Character.toUpperCase(character);
    }

    @Override
    String getKeywords() {
        return xmlWriter.getKeywords();
    }

    @Override
    String getOrigin() {
        return sequenceWriter.getOrigin();
    }

    @Override
    String getComment() {
        return xmlWriter.getComment();
    }

    @Override
    String getSequence() {
        return sequenceWriter.getSequence();
    }

    @Override
    String getContig() throws GenBankDocumentException {
        return xmlWriter.getContig();
    }

    @Override
    String getSource() {
        return xmlWriter.getSource();
    }

    @Override
    String getDblink() {
        return xmlWriter.getDblink();
    }

    @Override
    String getVersion() {
        StringBuilder result = new StringBuilder("VERSION     ");
        String accession = document.getAccession();
        String existingXml = xmlWriter.getVersion();
        // Example: "VERSION     NC_000913.3" splits into ["VERSION", "NC_000913.3"]. If the
        // accession equals the second token, the stored line is returned unchanged, including any
        // further tokens.
        String[] split = existingXml.split("\\s+");
        if(split.length > 1) {
            if(split[1].equals(accession)){ //the existing VERSION line already names this accession
                return existingXml;
            }
        }
        // Otherwise the line is rebuilt, and only an accession containing a dot is written;
        // without one, the result trims to "VERSION".
        if(accession != null && accession.indexOf('.') != -1) { //only an accession with a version is written to the VERSION line
            result.append(accession);
        }
        return result.toString().trim();
    }
}
