package com.nordedex.core.documents;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.IntegerDisplayedAsBytes;
import com.nordedex.utilities.XmlUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.trees.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Builds the standard and hidden field lists shown for documents and checks that documents are
 * valid.
 */
public class DefaultDocumentFields {

    public static final DocumentField DOCUMENT_SIZE =  DocumentField.createCustomField("Size", "Size of the document in bytes", "document_size", IntegerDisplayedAsBytes.class, false, false);

    /**
     * A null documentClass means any type, so every field is included. The modified date always
     * comes first and the binning fields always come last.
     */
    public static List<DocumentField> getStandardFields(Class<? extends PluginDocument> documentClass) {
        List<DocumentField> standardFields = new ArrayList<DocumentField>();

        standardFields.add(PluginDocument.MODIFIED_DATE_FIELD);

        // Summary documents get no size field. This matches getFields, which skips the size
        // calculation for SummaryDocument.
        if (documentClass == null || !SummaryDocument.class.isAssignableFrom(documentClass)) {
            standardFields.add(DOCUMENT_SIZE);
        }

        // Sequence length applies both to single sequences and to alignments.
        if (documentClass == null || SequenceAlignmentDocument.class.isAssignableFrom(documentClass) || SequenceDocument.class.isAssignableFrom(documentClass)) {
            standardFields.add(DocumentField.SEQUENCE_LENGTH);
        }

        if (documentClass == null || SequenceDocument.class.isAssignableFrom(documentClass)) {
            standardFields.add(DocumentField.FIRST_SEQUENCE_RESIDUES);
            standardFields.add(DocumentField.TOPOLOGY_FIELD);
        }

        if (documentClass == null || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            standardFields.add(DocumentField.SEQUENCE_COUNT);
            standardFields.add(DocumentField.ALIGNMENT_SIMILARITY);
            standardFields.add(DocumentField.ALIGNMENT_PERCENTAGE_IDENTICAL);
        }

        standardFields.addAll(BinningFields.getDisplayableFields(documentClass));
        return standardFields;
    }

    /**
     * Counts are emitted only for alignments and sequence lists. For any other document the
     * returned list is empty. A document that is both an alignment and a list adds to the same
     * counters.
     */
    public static List<DocumentFieldAndValue> getHiddenFields(PluginDocument pluginDocument) {
        List<DocumentFieldAndValue> hiddenFields = new ArrayList<DocumentFieldAndValue>();

        int numNucleotideSequences = 0;
        int numAminoAcidSequences = 0;
        long numNucleotides = 0;
        // If no sequence is measured, the minimum stays at Integer.MAX_VALUE and the maximum stays
        // at 0. An empty sequence list reports both values that way.
        int minSeqLength = Integer.MAX_VALUE;
        int maxSeqLength = 0;
        int numSequencesWithMates = 0;
        int numSequencesWithQuality = 0;
        int numSequencesWithTrimming = 0;

        boolean gatherStats = false;
        if (DocumentType.isAlignment(pluginDocument)) {
            gatherStats = true;
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
            int numSequences = alignment.getNumberOfSequences();
            // The alignment type is decided from the first sequence only. An empty alignment takes
            // the amino acid branch and adds 0.
            boolean isNucleotideAlignment = numSequences > 0 && alignment.getSequence(0) instanceof NucleotideSequenceDocument;
            if (isNucleotideAlignment) {
                numNucleotideSequences += numSequences;
            } else {
                numAminoAcidSequences += numSequences;
            }

            // The contig reference is left out of the min/max lengths but still counts towards
            // nucleotides, quality and trimming. A negative index never matches i, so then every
            // sequence is measured.
            int contigReferenceSequenceIndex = alignment.getContigReferenceSequenceIndex();

            for (int i = 0; i < numSequences; i++) {
                SequenceDocument sequence = alignment.getSequence(i);
                SequenceCharSequence sequenceString = sequence.getCharSequence();
                // This is the ungapped residue count. For example, a 6-character row with 2 gaps
                // gives 4.
                int numNonGaps = sequenceString.length() - sequenceString.countGaps(0, sequenceString.length());
                if (i != contigReferenceSequenceIndex) {
                    if (numNonGaps < minSeqLength) {
                        minSeqLength = numNonGaps;
                    }
                    if (numNonGaps > maxSeqLength) {
                        maxSeqLength = numNonGaps;
                    }
                }
                if (isNucleotideAlignment) {
                    numNucleotides += numNonGaps;
                }

                if(hasQuality(sequence)) {
                    numSequencesWithQuality++;
                }

                if(hasTrimAnnotations(sequence)) {
                    numSequencesWithTrimming++;
                }
            }
            // Mates are counted only for nucleotide alignments.
            if(isNucleotideAlignment) {
                numSequencesWithMates += getNumberOfSequencesWithMates(alignment, numSequences);
            }
        }

        if (DocumentType.isSequenceList(pluginDocument)) {
            gatherStats = true;
            SequenceListDocument seqListDoc = (SequenceListDocument) pluginDocument;

            List<NucleotideSequenceDocument> nucleotideSequences = seqListDoc.getNucleotideSequences();
            for (NucleotideSequenceDocument nucleotideSequence : nucleotideSequences) {
                numNucleotideSequences++;
                int seqLength = nucleotideSequence.getSequenceLength();
                numNucleotides += seqLength;
                if (seqLength < minSeqLength) {
                    minSeqLength = seqLength;
                }
                if (seqLength > maxSeqLength) {
                    maxSeqLength = seqLength;
                }

                if(hasQuality(nucleotideSequence)) {
                    numSequencesWithQuality++;
                }
                if(hasTrimAnnotations(nucleotideSequence)) {
                    numSequencesWithTrimming++;
                }
            }
            // Only mate indices 0 to nucleotide count minus 1 are queried.
            numSequencesWithMates += getNumberOfSequencesWithMates(seqListDoc, nucleotideSequences.size());

            // Amino acid lengths feed min/max only. They add nothing to the nucleotide count and
            // are not checked for quality.
            for(AminoAcidSequenceDocument aminoAcidSequence : seqListDoc.getAminoAcidSequences()) {
                numAminoAcidSequences++;
                int seqLength = aminoAcidSequence.getSequenceLength();
                if (seqLength < minSeqLength) {
                    minSeqLength = seqLength;
                }
                if (seqLength > maxSeqLength) {
                    maxSeqLength = seqLength;
                }
                if(hasTrimAnnotations(aminoAcidSequence)) {
                    numSequencesWithTrimming++;
                }

            }
        }

        // Single sequences increment this count too, but it is emitted only when the document is
        // also an alignment or a sequence list.
        if(DocumentType.isSequence(pluginDocument) && hasTrimAnnotations((SequenceDocument) pluginDocument)) {
            numSequencesWithTrimming++;
        }


        if (gatherStats) {
            hiddenFields.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT, numNucleotideSequences));
            hiddenFields.add(new DocumentFieldAndValue(DocumentField.PROTEIN_SEQUENCE_COUNT, numAminoAcidSequences));
            hiddenFields.add(new DocumentFieldAndValue(DocumentField.MINIMUM_SEQUENCE_LENGTH, minSeqLength));
            hiddenFields.add(new DocumentFieldAndValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH, maxSeqLength));
            hiddenFields.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDES_COUNT, (int) numNucleotides));
            hiddenFields.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT, numSequencesWithQuality));
            hiddenFields.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT, numSequencesWithMates));
            hiddenFields.add(new DocumentFieldAndValue(DocumentField.TRIMMED_SEQUENCES_COUNT, numSequencesWithTrimming));
        }
        return hiddenFields;
    }

    /**
     * Only annotations whose type equals "trimmed" exactly count, so the match is case-sensitive.
     */
    private static boolean hasTrimAnnotations(SequenceDocument sequence) {
        for(SequenceAnnotation sequenceAnnotation : sequence.getSequenceAnnotations()) {
            if("trimmed".equals(sequenceAnnotation.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fields are added in this order: date, size, sequence, alignment, list, binning. Progress is
     * split into two subtasks, XML size and alignment statistics. docElement is used only to
     * measure size.
     */
    public static List<DocumentFieldAndValue> getFields(AnnotatedPluginDocument annotatedDocument, PluginDocument pluginDocument, int residuesLength, Element docElement, ProgressListener progress) {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
        List<DocumentFieldAndValue> fieldAndValues = new ArrayList<DocumentFieldAndValue>();

        Object value = pluginDocument.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
        // Throws RuntimeException if the value is non-null and not a Date. A null value falls back
        // to the creation date.
        assertValueIsCorrectType(value, PluginDocument.MODIFIED_DATE_FIELD, pluginDocument);

        Date date = (Date) value;
        if(date == null) {
            date = pluginDocument.getCreationDate();
        }
        fieldAndValues.add(new DocumentFieldAndValue(PluginDocument.MODIFIED_DATE_FIELD, date));

        if(!(pluginDocument instanceof SummaryDocument)) {
            // The size is the length of the serialised XML, cast to int.
            int size = (int)XmlUtilities.getXmlStringSize(docElement, new XMLOutputter(), compositeProgress);
            IntegerDisplayedAsBytes sizeWrapper = new IntegerDisplayedAsBytes(size);
            fieldAndValues.add(new DocumentFieldAndValue(DOCUMENT_SIZE, sizeWrapper));
            // This advances only when the size was computed. For summary documents, the alignment
            // statistics report into the first subtask.
            compositeProgress.beginNextSubtask();
        }

        if(DocumentType.isSequence(pluginDocument)) {
            SequenceDocument sequenceDoc = (SequenceDocument)pluginDocument;
            fieldAndValues.addAll(getSequenceFields(sequenceDoc, residuesLength));
        }

        if(DocumentType.isAlignment(pluginDocument)) {
            SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument)pluginDocument;
            fieldAndValues.addAll(getAlignmentFields(alignmentDoc, compositeProgress));
        }

        if(DocumentType.isSequenceList(pluginDocument)) {
            SequenceListDocument listDoc = (SequenceListDocument)pluginDocument;
            fieldAndValues.addAll(getSequenceListFields(listDoc));
        }

        fieldAndValues.addAll(BinningFields.getDisplayableFieldsAndValues(annotatedDocument, pluginDocument));
        return fieldAndValues;
    }

    /**
     * Only graph sequences can carry qualities. Any other sequence counts as having none.
     */
    private static boolean hasQuality(SequenceDocument nucleotideSequence) {
        if(nucleotideSequence instanceof NucleotideGraphSequenceDocument) {
            return ((NucleotideGraphSequenceDocument) nucleotideSequence).hasSequenceQualities();
        } else {
            return false;
        }
    }

    /**
     * A negative mate index means the sequence has no mate. Documents that are not PairedReads
     * always give 0.
     */
    private static int getNumberOfSequencesWithMates(PluginDocument pluginDocument, int numSequences) {
        int numSequencesWithMates = 0;
        if(pluginDocument instanceof PairedReads) {
            PairedReads alignment = (PairedReads)pluginDocument;
            for(int i = 0; i < numSequences;i++) {
                if(alignment.getMateIndex(i) >= 0) {
                    numSequencesWithMates++;
                }
            }
        }
        return numSequencesWithMates;
    }

    private static List<DocumentFieldAndValue> getSequenceListFields(SequenceListDocument listDoc) {
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();
        int numSequences = 0;
        numSequences += listDoc.getNucleotideSequences().size();
        numSequences += listDoc.getAminoAcidSequences().size();

        // An empty list adds no count field.
        if (numSequences > 0) {
            fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, numSequences));
        }

        return fields;
    }

    private static List<DocumentFieldAndValue> getAlignmentFields(SequenceAlignmentDocument alignmentDoc, ProgressListener progress) {
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();
        List<SequenceDocument> sequences = alignmentDoc.getSequences();
        int numSequences = sequences.size();

        fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, numSequences));

        // A negative index means there is no contig reference, and its length is then reported as
        // 0.
        int contigRefIndex = alignmentDoc.getContigReferenceSequenceIndex();
        fields.add(new DocumentFieldAndValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX, contigRefIndex));

        if(contigRefIndex >= 0) {
            SequenceCharSequence contigRefSequence = alignmentDoc.getSequence(contigRefIndex).getCharSequence();
            // Only '-' characters are removed here. For example, "A-CG-" gives 3.
            int contigRefLength = contigRefSequence.length() - contigRefSequence.count('-');
            fields.add(new DocumentFieldAndValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH, contigRefLength));
        } else {
            fields.add(new DocumentFieldAndValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH, 0));
        }


        // Similarity needs at least two sequences of equal length. Otherwise only the count and
        // contig fields are returned.
        if (numSequences < 2) {
            return fields;
        }
        int firstSequenceLength = sequences.get(0).getSequenceLength();
        for (SequenceDocument sequence : sequences) {
            if (sequence.getSequenceLength() != firstSequenceLength) {
                return fields;
            }
        }

        // When the alignment is also a non-summary sequence, the length field comes from
        // getSequenceFields instead.
        boolean isNonContig = DocumentType.isSequence(alignmentDoc) && !(alignmentDoc instanceof SummaryDocument);
        if(!isNonContig) {
            fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_LENGTH, firstSequenceLength));
        }
        SequenceAlignmentStatistics.PairwiseSimilarity similarity = SequenceAlignmentStatistics.getSimilarity(alignmentDoc, progress);
        // Cancelling discards every alignment field, including the count already added.
        if(progress.isCanceled()) {
            return Collections.emptyList();
        }
        // Fractions are scaled to percentages. For example, 0.9876 becomes 98.76.
        fields.add(new DocumentFieldAndValue(DocumentField.ALIGNMENT_SIMILARITY, new Percentage(similarity.getSimilarityFraction() * 100.0, 1)));
        fields.add(new DocumentFieldAndValue(DocumentField.ALIGNMENT_PERCENTAGE_IDENTICAL, new Percentage(similarity.getFractionIdenticalSites()*100.0, 1)));

        return fields;
    }


    private static List<DocumentFieldAndValue> getSequenceFields(SequenceDocument sequenceDoc, int residuesLength) {
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();

        CharSequence sequence = sequenceDoc.getCharSequence();
        int length = sequence.length();
        fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_LENGTH, length));

        // A circular sequence picks the second enumeration value and a linear one picks the first.
        int topologyFieldIndex = sequenceDoc.isCircular() ? 1 : 0;
        String topology = DocumentField.TOPOLOGY_FIELD.getEnumerationValues()[topologyFieldIndex];
        fields.add(new DocumentFieldAndValue(DocumentField.TOPOLOGY_FIELD, topology));

        // Takes at most residuesLength characters. For example, length 3 with residuesLength 10
        // keeps all 3.
        CharSequence startResidues = sequence.subSequence(0, Math.min(length, residuesLength));
        startResidues = startResidues.toString().toUpperCase(); 
        String residueField = new String(startResidues.toString());//change from CharSequence object to String

        fields.add(new DocumentFieldAndValue(DocumentField.FIRST_SEQUENCE_RESIDUES, residueField));

        return fields;
    }


    /**
     * Checks that a document is valid. Specifically, checks sequences, alignments and other sequence containing documents
     * to ensure they do not contain invalid nucleotides, amino acids or gaps
     * @param document The document to check
     * @return null if there are no invalid or missing fields, or a message describing the missing field
     */
    public static String confirmDocumentValid(PluginDocument document) {

        if(document.getName() == null) {
            return document.getClass().getName() + ".getName() should not the null";
        }

        // Standalone and list sequences pass false as the first flag. Alignment rows pass true.
        if(DocumentType.isSequence(document)) {
            String message = SequenceUtilities.containsInvalidResidues((SequenceDocument)document, false, true);
            if(message != null) {
                return message;
            }
        }

        if(DocumentType.isSequenceList(document)) {
            SequenceListDocument listDoc = (SequenceListDocument)document;
            for(NucleotideSequenceDocument sequence : listDoc.getNucleotideSequences()) {
                String message = SequenceUtilities.containsInvalidResidues(sequence, false, true);
                if(message != null) {
                    return message;
                }
            }
            for(AminoAcidSequenceDocument sequence : listDoc.getAminoAcidSequences()) {
                String message = SequenceUtilities.containsInvalidResidues(sequence, false, true);
                if(message != null) {
                    return message;
                }
            }
        }

        if(DocumentType.isAlignment(document)) {
            // -1 means no length has been seen yet, so the first sequence sets the reference
            // length. Only the first failure is reported.
            int length = -1;
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
            for(SequenceDocument sequence : alignment.getSequences()) {
                int currentLength = sequence.getSequenceLength();
                if(length == -1) {
                    length = currentLength;
                } else if(length != currentLength) {
                    return "in alignment " + alignment.getName() + ", sequence " + sequence.getName() + " has length " + currentLength + " which is not the same length as the " +
                            "first sequence in the alignment which has length " + length;
                }
                String message = SequenceUtilities.containsInvalidResidues(sequence, true, true);
                if(message != null) {
                    return "in alignment " + alignment.getName() + ", sequence " + sequence.getName() +  ": " + message;
                }
            }
        }
        
        if(document instanceof SameTaxaTreesDocument) {
            SameTaxaTreesDocument alignmentDoc = (SameTaxaTreesDocument)document;
            // A validation failure becomes a returned message instead of propagating.
            try { //jebl.Utils will throw an IllegalArgumentException if validation fails
                Utils.assertAllTreesHaveTheSameTaxa(alignmentDoc.getTrees());
            } catch(IllegalArgumentException e) {
                return "in document " + document.getName() + ", " + e.getMessage();
            }
        }

        return null;
    }
    
    /**
     * Null passes for any field. Instances of subclasses of the expected type also pass.
     */
    public static void assertValueIsCorrectType(Object value, DocumentField field, PluginDocument document) {
        if(value != null && !field.getValueType().isAssignableFrom(value.getClass())) {
            String message = "An invalid document has been created:" +
                    "\nName: " + document.getName() +
                    "\nURN: " + document.getURN() +
                    "\n\nDetails: Field: " + field +
                    "\nExpected value class: " + field.getValueType().getName() +
                    "\nActual value class: " + value.getClass().getName();
            throw new RuntimeException(message);
        }
    }
}
