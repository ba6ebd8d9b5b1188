/*
 * Builds the field and value pairs that describe a document, and checks documents for consistency.
 * getStandardFields lists which fields a class of document can carry. getFields computes their
 * values from the parsed document and its XML form, and getHiddenFields adds nucleotide and
 * protein counts. getFields picks helpers by instanceof, so a document that implements several
 * interfaces gets fields from each of getSequenceFields and getAlignmentFields. All methods are
 * static and keep no state between calls.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.IntegerDisplayedAsBytes;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Utility class for getting fields and values about a document.
 * <p/>
 * The methods that generate the values require a parsed version of the document in
 * order to generate this information.
 */
public class DefaultDocumentFields {

    /**
     * Field whose value getFields fills from the length of the document's serialized XML, wrapped
     * as IntegerDisplayedAsBytes.
     */
    public static final DocumentField DOCUMENT_SIZE =
            DocumentField.createCustomField("Size", "Size of the document in bytes", "document_size", IntegerDisplayedAsBytes.class, false, false);


    /**
     * @param documentClass The document class. Optional (specify <code>null</code> to indicate unknown)
     * @return the list of {@link DocumentField}s which are standard for any document of the given class.
     */
    public static List<DocumentField> getStandardFields(Class<? extends PluginDocument> documentClass) {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        fields.add(PluginDocument.MODIFIED_DATE_FIELD);
        // A null class means the type is unknown, so each optional block is included. Summary
        // documents leave out size because getFields never computes a size for them.
        if(documentClass == null || !SummaryDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DOCUMENT_SIZE);
        }
        // Length applies to both plain sequences and alignments, since both have a single residue
        // length.
        if(documentClass == null || SequenceAlignmentDocument.class.isAssignableFrom(documentClass) || SequenceDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.SEQUENCE_LENGTH);
        }
        if(documentClass == null || SequenceDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.FIRST_SEQUENCE_RESIDUES);
            fields.add(DocumentField.TOPOLOGY_FIELD);
        }
        if(documentClass == null || SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
            fields.add(DocumentField.SEQUENCE_COUNT);
            fields.add(DocumentField.ALIGNMENT_SIMILARITY);
            fields.add(DocumentField.ALIGNMENT_PERCENTAGE_IDENTICAL);
        }
        // Binning fields come last, after all the built-in ones.
        fields.addAll(BinningFields.getDisplayableFields(documentClass));
        return fields;
    }

    /**
     * Returns any fields that should not be shown to the user but which need value to be added to the table.
     *
     * @param document The document
     * @return The hidden fields for the document.
     * @see DocumentField#isHidden()
     */
    public static List<DocumentFieldAndValue> getHiddenFields(PluginDocument document) {
        List<DocumentFieldAndValue> standards = new ArrayList<DocumentFieldAndValue>();

        // Counts add up across both branches below, because one document can be both an alignment
        // and a sequence list.
        int nucCount = 0;
        int aaCount = 0;
        boolean addedField = false;
        if(document instanceof SequenceAlignmentDocument) {
            addedField = true;
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            int sequenceCount = alignment.getNumberOfSequences();
            // Only the first sequence's type is checked, and every sequence is counted as that
            // type. For example, an alignment of 5 whose first sequence is nucleotide gives
            // nucCount 5 and aaCount 0; an empty alignment adds 0 to both.
            if(sequenceCount > 0) {
                SequenceDocument sequence = alignment.getSequence(0);
                if(sequence instanceof NucleotideSequenceDocument) {
                    nucCount += sequenceCount;
                }
                else {
                    aaCount += sequenceCount;
                }
            }
        }
        if(document instanceof SequenceListDocument) {
            addedField = true;
            SequenceListDocument list = (SequenceListDocument)document;
            nucCount += list.getNucleotideSequences().size();
            aaCount += list.getAminoAcidSequences().size();
        }
        // Both count fields are added together only when the document was an alignment or a list;
        // for any other document the returned list is empty.
        if(addedField) {
            standards.add(new DocumentFieldAndValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT, nucCount));
        }
        if(addedField) {
            standards.add(new DocumentFieldAndValue(DocumentField.PROTEIN_SEQUENCE_COUNT, aaCount));
        }
        return standards;
    }

    /**
     * Returns the standard document fields, and if applicable some additional fields specific to the document for the specified document.
     *
     * @param annotatedDocument The annotated document
     * @param document The parsed document
     * @param maxSequencePreviewLength The maximum number of sequence residues to preview in {@link com.nordedex.geneious.publicapi.documents.DocumentField#FIRST_SEQUENCE_RESIDUES}
     * @param xmlElement The Jdom representation of the document. See {@link com.nordedex.geneious.publicapi.documents.PluginDocument#toXML()}
     * @param progressListener A progress listener which may be canceled
     * @return a list of {@link DocumentFieldAndValue}
     */
    public static List<DocumentFieldAndValue> getFields(AnnotatedPluginDocument annotatedDocument, PluginDocument document, int maxSequencePreviewLength, Element xmlElement, ProgressListener progressListener) {
        // Progress is split into two subtasks: measuring the XML size, then computing alignment
        // statistics.
        CompositeProgressListener progressLogger = new CompositeProgressListener(progressListener, 2);
        List<DocumentFieldAndValue> standards = new ArrayList<DocumentFieldAndValue>();

        Object modified = document.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
        // Throws RuntimeException if the stored value is not a Date. A null value passes, and the
        // creation date is used instead.
        assertValueIsCorrectType(modified, PluginDocument.MODIFIED_DATE_FIELD, document);
        Date modDate = (Date)modified;
        if(modDate == null) {
            modDate = document.getCreationDate();
        }
        standards.add(new DocumentFieldAndValue(PluginDocument.MODIFIED_DATE_FIELD, modDate));

        if(!(document instanceof SummaryDocument)) {
            // The size is the length of the XML written by XMLOutputter, narrowed from long to int
            // before it is wrapped. Summary documents skip this step and never call
            // beginNextSubtask, so for them alignment statistics report into the first subtask.
            int size = (int)Utils.getXmlStringSize(xmlElement, new XMLOutputter(), progressLogger);
            standards.add(new DocumentFieldAndValue(DOCUMENT_SIZE, new IntegerDisplayedAsBytes(size)));
            progressLogger.beginNextSubtask();
        }


        if(document instanceof SequenceDocument) {
            standards.addAll(getSequenceFields((SequenceDocument)document, maxSequencePreviewLength));
        }
        // A document that is both a sequence and an alignment reaches both helpers.
        // getAlignmentFields then leaves out SEQUENCE_LENGTH, so that field is not added twice.
        if(document instanceof SequenceAlignmentDocument) {
            standards.addAll(getAlignmentFields((SequenceAlignmentDocument)document, progressLogger));
        }

        int sequenceCount = 0;
        if(document instanceof SequenceListDocument) {
            SequenceListDocument list = (SequenceListDocument)document;
            sequenceCount += list.getNucleotideSequences().size() + list.getAminoAcidSequences().size();
        }
        // A list's count is added only when it is positive. Alignments always report
        // SEQUENCE_COUNT themselves, even when it is zero.
        if(sequenceCount > 0) {
            standards.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, sequenceCount));
        }

        standards.addAll(BinningFields.getDisplayableFieldsAndValues(annotatedDocument, document));

        return standards;
    }

    /**
     * Always reports the sequence count. Length and similarity statistics are added only for two
     * or more sequences of equal length.
     */
    private static List<DocumentFieldAndValue> getAlignmentFields(SequenceAlignmentDocument alignment, ProgressListener progressListener) {
        List<DocumentFieldAndValue> fields = new ArrayList<DocumentFieldAndValue>();
        List<SequenceDocument> sequences = alignment.getSequences();
        int sequenceCount = sequences.size();
        fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_COUNT, sequenceCount));
        // With zero or one sequence there is nothing to compare pairwise, so only the count is
        // returned.
        if(sequenceCount < 2) {
            return fields;
        }

        int length = sequences.get(0).getSequenceLength();
        for (SequenceDocument sequenceDocument : sequences) {
            // A length mismatch, such as lengths 100, 100 and 98, stops here with only the count
            // and no statistics.
            if (sequenceDocument.getSequenceLength() != length) {
                return fields;
            }
        }

        // An alignment that is also a non-summary sequence document already got SEQUENCE_LENGTH
        // from getSequenceFields, so it is skipped here.
        boolean isMultiSequence = alignment instanceof SequenceDocument && !(alignment instanceof SummaryDocument);
        if(!isMultiSequence) {
            fields.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_LENGTH, length));
        }

        SequenceAlignmentStatistics.PairwiseSimilarity similarity = SequenceAlignmentStatistics.getSimilarity(alignment, progressListener);
        // On cancellation all fields are dropped, the count included, and an immutable empty list
        // is returned.
        if(progressListener.isCanceled()) {
            return Collections.emptyList();
        }
        // Fractions are scaled to percentages, so a similarity fraction of 0.873 becomes 87.3.
        fields.add(new DocumentFieldAndValue(DocumentField.ALIGNMENT_SIMILARITY, new Percentage(similarity.getSimilarityFraction() * 100, 1)));
        fields.add(new DocumentFieldAndValue(DocumentField.ALIGNMENT_PERCENTAGE_IDENTICAL, new Percentage(similarity.getFractionIdenticalSites() * 100, 1)));

        return fields;
    }

    private static List<DocumentFieldAndValue> getSequenceFields(SequenceDocument sequence, int maxSequencePreviewLength) {
        List<DocumentFieldAndValue> standards = new ArrayList<DocumentFieldAndValue>();

        // length
        CharSequence residues = sequence.getCharSequence();
        // Length counts every character of the residue sequence, gaps included if the sequence has
        // any.
        int length = residues.length();
        standards.add(new DocumentFieldAndValue(DocumentField.SEQUENCE_LENGTH, length));

        // topology
        String[] topologyEnums = DocumentField.TOPOLOGY_FIELD.getEnumerationValues();
        // Depends on the order of the topology enumeration: index 1 is used for circular sequences
        // and index 0 otherwise.
        String topology = topologyEnums[sequence.isCircular() ? 1 : 0];
        standards.add(new DocumentFieldAndValue(DocumentField.TOPOLOGY_FIELD, topology));

        // first residues
        String firstResidues = residues.subSequence(0, Math.min(length, maxSequencePreviewLength)).toString().toUpperCase();
        firstResidues = new String(firstResidues);   // copy the preview string
        standards.add(new DocumentFieldAndValue(DocumentField.FIRST_SEQUENCE_RESIDUES, firstResidues));

        return standards;
    }

    /**
     * Checks the document for internal consistency.
     *
     * @param document the document to check for consitency
     * @return an error string, or null if there are no error
     */
    @SuppressWarnings("deprecation")
    public static String confirmDocumentValid(PluginDocument document) {
        // Checks run in order and stop at the first problem found. A null return means every check
        // passed.
        if (document.getName() == null) {
            return document.getClass().getName() + ".getName() should not the null";
        }

        if (document instanceof SequenceDocument) {
            // Plain sequences and list members are checked with the first flag false, while
            // alignment members are checked with it true.
            String error = SequenceUtilities.containsInvalidResidues((SequenceDocument)document, false, true);
            if (error != null) return error;
        }

        if (document instanceof SequenceListDocument) {
            SequenceListDocument listDocument = (SequenceListDocument)document;
            
            for (NucleotideSequenceDocument sequence : listDocument.getNucleotideSequences()) {
               String error = SequenceUtilities.containsInvalidResidues(sequence, false, true);
               if (error != null) return error;
            }
            for (AminoAcidSequenceDocument sequence : listDocument.getAminoAcidSequences()) {
               String error = SequenceUtilities.containsInvalidResidues(sequence, false, true);
               if (error != null) return error;
            }
        }

        if (document instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document;
            // -1 marks that no reference length is set yet, so the first sequence sets it and each
            // later one is compared to it. For lengths 10, 10, 9 the third sequence fails, and the
            // message names 9 and 10.
            int seqLength = -1;
            for (SequenceDocument sequence : alignment.getSequences()) {
                int nextLength = sequence.getSequenceLength();
                if (seqLength == -1) seqLength = nextLength;
                else if (seqLength != nextLength) {
                    return "in alignment " + alignment.getName() + ", sequence " + sequence.getName() +
                            " has length " + nextLength + " which is not the same length as the first sequence in the " +
                            "alignment which has length " + seqLength;
                }
                // The residue check runs only after that sequence's length matched, and its
                // message is prefixed with the alignment and sequence names.
                String error = SequenceUtilities.containsInvalidResidues(sequence, true, true);
                if (error != null) return "in alignment " + alignment.getName() + ", sequence " + sequence.getName() + ": " + error;
            }
        }
        
        if (document instanceof SameTaxaTreesDocument) {
            SameTaxaTreesDocument treesDocument = (SameTaxaTreesDocument)document;
            try {
                // The library reports taxa mismatches as IllegalArgumentException, which is turned
                // into an error string here rather than thrown.
                jebl.evolution.trees.Utils.assertAllTreesHaveTheSameTaxa(treesDocument.getTrees());
            } catch (IllegalArgumentException ex) {
                return "in document " + document.getName() + ", " + ex.getMessage();
            }
        }
        return null;
    }

    /**
     * Asserts that the object passed in var value is of the correct type
     *
     * @param value The value to check
     * @param field the field that the value is for
     * @param document the document that the value and field are from
     * @throws RuntimeException if the value is not of the correct type
     */
    public static void assertValueIsCorrectType(Object value, DocumentField field, PluginDocument document) throws RuntimeException{
        // Null always passes. isAssignableFrom also accepts instances of subclasses of the field's
        // declared value type.
        if(value == null || field.getValueType().isAssignableFrom(value.getClass())) {
            return;
        }
        // The message gives the document name, its URN, the field, and the expected and actual
        // value classes, so the bad document can be traced.
        String helpfulMessage = "An invalid document has been created:\n" + "Name: " + document.getName() + "\nURN: " + document.getURN()
                + "\n\n" + "Details: Field: " + field + "\nExpected value class: " + field.getValueType().getName()
                + "\nActual value class: " + value.getClass().getName();
        throw new RuntimeException(helpfulMessage);
    }
}
