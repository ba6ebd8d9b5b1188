/*
 * Builds GenBank flat-format sections directly from a SequenceDocument's own data: its description
 * or name, annotations, residues and organism fields. The other two writers use it as a delegate.
 * getFeatures works on a copy of the annotations. It removes contig annotations for GenBank
 * documents, shifts intervals for gap removal and maps them for export. It then formats them with
 * a FeatureLocationFormatter keyed by the locus name. The LOCUS length and the sequence block use
 * the ungapped residues. Accession and version throw UnsupportedOperationException, and getContig
 * throws GenBankDocumentException.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.fileimportexport.genbank.FeatureLocationFormatter;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.importexport.AnnotationExportConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Generates GenBank flat format strings for SequenceDocuments
 *
 */
class SequenceDocumentWriter extends GenBankFlatWriterBase{
    private final SequenceDocument document;
    /**
     * Read only when building the FeatureLocationFormatter for feature locations.
     */
    private final String locusName;

    SequenceDocumentWriter(SequenceDocument document, String locusName) {
        this.document = document;
        this.locusName = locusName;
    }

    @Override
    boolean isContigFull2() {
        // Only a GenBank-sourced document can report contig status; every other sequence document
        // gives false.
        return document instanceof AbstractGenbankDocument && ((AbstractGenbankDocument)document).isContigFull();
    }

    @Override
    boolean isContigSummary2() {
        return document instanceof AbstractGenbankDocument && ((AbstractGenbankDocument)document).isContigSummary();
    }

    @Override
    String getAccession() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    String getDefinition() {
        StringBuilder result = new StringBuilder("DEFINITION  ");
        String definition = document.getDescription();
        // A null description falls back to the name. An empty description is kept, which gives
        // "DEFINITION  .".
        if(definition == null) definition = document.getName();
        result.append(definition.toString().trim());
        // Example: "Homo sapiens gene" becomes "DEFINITION  Homo sapiens gene.", wrapped at column
        // 79 with continuation lines indented 12 spaces.
        if(result.charAt(result.length()-1) != '.') {
            result.append('.');
        }
        return wrapLines(result.toString(), 12);
    }

    @Override
    String getFeatures(boolean forExport) {
        FeatureLocationFormatter flatBuilder = new FeatureLocationFormatter(locusName, document.getSequenceLength(), document.isCircular());
        // Copying the list lets removeAll drop contig annotations without changing the document's
        // own annotation list.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(document.getSequenceAnnotations());
        if(document instanceof AbstractGenbankDocument) {
            // contig annotations are left out of the exported features
            annotations.removeAll(((AbstractGenbankDocument)document).getContigAnnotations());
        }
        // The order matters: intervals are adjusted for gaps first, then mapped for export, and
        // only then formatted, with each failing feature logged and skipped.
        return formatFeatures(AnnotationExportConverter.mapForExport(adjustAnnotations(document.getCharSequence(), annotations), forExport, true), flatBuilder, forExport);
    }

    @Override
    String getLocus() {
        // Uses the creation date; AnnotatedPluginDocumentWriter calls formatLocus directly with a
        // modified date instead.
        return formatLocus(document.getCreationDate());
    }

    private boolean isNucleotide() {
        return SequenceUtilities.getSequenceType(document) == SequenceType.NUCLEOTIDE;
    }

    String getMoleculeType() {
        SequenceType sequenceType = SequenceUtilities.getSequenceType(document);
        String moleculeType = "";
        // Non-nucleotide sequences leave the molecule type empty.
        if(SequenceType.NUCLEOTIDE.equals(sequenceType)) {
            if(SequenceUtilities.isPredominantlyRna(document.getCharSequence(), Integer.MAX_VALUE)) {
                moleculeType = "RNA";
            } else {
                moleculeType = "DNA";
            }
        }
        return moleculeType;
    }

    String getTopology() {
        return document.isCircular() ? "circular" : "linear";
    }

    String formatLocus(Date modifiedDate) {
        // Here the strand prefix is always blank and the division code is fixed, unlike
        // GenbankDocumentWriter, which reads both from the document.
        return LocusLineFormatter.formatLocusLine(document.getName(), getSequenceWithoutGaps().length(), isNucleotide(), "   ", getMoleculeType(), getTopology(), "UNA", modifiedDate);
    }

    @Override
    String getKeywords() {
        return "KEYWORDS    .";
    }

    @Override
    String getOrigin() {
        return "ORIGIN      ";
    }

    @Override
    String getComment() {
        return null;
    }

    @Override
    String getSequence() {
        StringBuilder result = new StringBuilder();
        CharSequence sequence = SequenceUtilities.asDna(getSequenceWithoutGaps());
        int numColumns = 6; //number of 10 column blocks after the line number
        for(int line = 0; line < sequence.length(); line += numColumns*10) {
            // Right-aligns the position; a position longer than 9 digits keeps only its last 9
            // digits.
            result.append(padOrTruncate(line+1, 9, true));
            for(int col = line, i = 0; i < numColumns && col < sequence.length(); col+= 10, i++) {
                result.append(' ');
                // The last block may be shorter than 10. Breaking here stops the loop from reading
                // past the end when the length is an exact multiple of 10.
                if(col+10 >= sequence.length()) {
                    result.append(sequence.subSequence(col, sequence.length()).toString().toLowerCase());
                    break;
                }
                result.append(sequence.subSequence(col, col+10).toString().toLowerCase());
            }
            // A separator is added only when more residues follow, so there is no trailing line
            // break, and an empty sequence gives "".
            if(line + (numColumns*10) < sequence.length()) {
                result.append(lineSeparator);
            }
        }
        return result.toString();
    }

    CharSequence getSequenceWithoutGaps() {
        return SequenceUtilities.removeGaps(document.getCharSequence());
    }

    @Override
    String getContig() throws GenBankDocumentException{
        throw new GenBankDocumentException("No contig element in contig");
    }

    @Override
    String getSource() {
        // Read from the sequence document's own fields, with non-String values converted through
        // toString.
        Object organism = document.getFieldValue(DocumentField.ORGANISM_FIELD.getCode());
        Object commonName = document.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode());
        Object taxonomy = document.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode());
        return formatSource(stringValue(organism), stringValue(commonName), stringValue(taxonomy));
    }

    @Override
    String getDblink() {
        return null;
    }

    @Override
    String getVersion() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Adjusts the annotation intervals to exclude any gaps in the sequence.
     *
     * @param sequence       The sequence to use for adjusting the annotations
     * @param annotations     The annotations to adjust
     * @return               The adjusted annotations
     */
    @SuppressWarnings({"UnusedDeclaration", "MethodMayBeStatic", "WeakerAccess"})
    protected List<SequenceAnnotation> adjustAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        // Delegates gap adjustment to SequenceExtractionUtilities, using the gapped sequence to
        // locate the gaps.
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(sequence, annotations);
    }
}
