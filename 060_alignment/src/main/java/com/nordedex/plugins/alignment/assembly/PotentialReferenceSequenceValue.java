/*
 * An option value that stands for one choice of reference sequences for assembly: none, one
 * sequence in a document, every sequence in a sequence list, or several such values merged into
 * one. Each value keeps two lists that line up by index: the reference sequences, and the
 * properties for the rest of each reference's source document.
 * getPropertiesForNonReferenceSequences finds a source document in the first list and returns the
 * matching entry from the second. Each value also stores its longest single sequence length and
 * its total length, and compareTo puts longer values first.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

class PotentialReferenceSequenceValue extends Options.OptionValue implements Comparable<PotentialReferenceSequenceValue> {
    /**
     * Entry i here belongs with entry i of propertiesOfRemainderOfDocument, so every constructor
     * and setter must grow both lists together.
     */
    private List<AssemblerInput.ReferenceSequence> refSeqs = new ArrayList<AssemblerInput.ReferenceSequence>();
    private final int sequenceLength;
    static final String NONE = "none";
    private boolean isNone;
    /**
     * The sum of all reference lengths; for a single sequence it equals sequenceLength.
     */
    private long totalLengthOfReferenceSequences;
    private List<AssemblyInputPropertiesForSingleDocument> propertiesOfRemainderOfDocument = new ArrayList<AssemblyInputPropertiesForSingleDocument>();

    public void setPropertiesOfRemainderOfDocument(AssemblyInputPropertiesForSingleDocument propertiesOfRemainderOfDocument) {
        // Only a value that wraps exactly one reference may take properties this way, so that the
        // entry lines up with refSeqs index 0; a "none" value with an empty refSeqs throws, and so
        // does a multi-sequence value.
        if(refSeqs.size() != 1) {
            throw new IllegalStateException();
        }
        this.propertiesOfRemainderOfDocument.add(propertiesOfRemainderOfDocument);
    }

    /**
     * @param name null for "none"
     */
    public PotentialReferenceSequenceValue(final String name, final int sequenceLength, final AnnotatedPluginDocument annotatedPluginDocument, int indexInDocument) {
        // A null name gives the key "none", the label "None" and a help hint; otherwise the
        // description shows the formatted length, or is empty when the length is zero or negative.
        super(
                name == null ? NONE : name,
                name == null ? "None" : name,
                name == null ? "To be able to choose a reference sequence, select both the reads and the reference sequence in the document table first" : (sequenceLength > 0 ? "(length " + StringUtilities.commaFormat(sequenceLength) + ")" : ""));
        isNone = name == null;
        // A "none" value keeps refSeqs empty, so getReferenceSequences returns an empty list for
        // it.
        if(!isNone()) {
            refSeqs.add(new AssemblerInput.ReferenceSequence(annotatedPluginDocument, indexInDocument));
        }
        this.sequenceLength = sequenceLength;
        this.totalLengthOfReferenceSequences = sequenceLength;
    }

    public PotentialReferenceSequenceValue(AnnotatedPluginDocument sequenceListDocumentContainingMultipleReferenceSequences, int numberOfSequences) throws DocumentOperationException {
        super(sequenceListDocumentContainingMultipleReferenceSequences.getName(), getDescriptionForMultipleReferenceSequences(sequenceListDocumentContainingMultipleReferenceSequences, numberOfSequences));
        isNone = false;
        Object maxSequenceLengthObject = sequenceListDocumentContainingMultipleReferenceSequences.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
        Object totalNucleotidesObject = sequenceListDocumentContainingMultipleReferenceSequences.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);

        int maxSequenceLength = 0;
        // The cached document fields are used only when both are present with the expected types;
        // otherwise the list is loaded and every nucleotide sequence is scanned for the maximum
        // and the sum.
        if(maxSequenceLengthObject instanceof Integer && totalNucleotidesObject instanceof Long) {
            maxSequenceLength = (Integer) maxSequenceLengthObject;
            totalLengthOfReferenceSequences = (Long) totalNucleotidesObject;
        }
        else {
            SequenceListDocument sequenceList = (SequenceListDocument) sequenceListDocumentContainingMultipleReferenceSequences.getDocument();
            for (NucleotideSequenceDocument sequenceDocument : sequenceList.getNucleotideSequences()) {
                int length = sequenceDocument.getSequenceLength();
                if(length > maxSequenceLength) {
                    maxSequenceLength = length;
                }

                totalLengthOfReferenceSequences += length;
            }
        }
        this.sequenceLength = maxSequenceLength;

        // A single properties object is added once per sequence, so all entries share one instance
        // and both lists reach numberOfSequences; for 3 sequences that gives refSeqs indices 0, 1
        // and 2 of this document, each paired with the same properties.
        AssemblyInputPropertiesForSingleDocument properties = new AssemblyInputPropertiesForSingleDocument();

        for (int i = 0; i < numberOfSequences; i++) {
            refSeqs.add(new AssemblerInput.ReferenceSequence(sequenceListDocumentContainingMultipleReferenceSequences, i));
            propertiesOfRemainderOfDocument.add(properties);
        }
    }

    public PotentialReferenceSequenceValue(List<PotentialReferenceSequenceValue> sequences) {
        super("allSelectedContigs", getDescriptionForMultipleReferenceSequences(sequences));
        isNone = false;
        int maxLength = 0;
        // Takes the maximum of the longest lengths and the sum of the totals; inputs of 1000 and
        // 2500 give sequenceLength 2500 and total 3500.
        int totalLength = 0;
        for (PotentialReferenceSequenceValue referenceSequencesInInputContig : sequences) {
            maxLength = Math.max(maxLength, referenceSequencesInInputContig.getSequenceLength());
            totalLength += referenceSequencesInInputContig.totalLengthOfReferenceSequences;
        }
        this.sequenceLength = maxLength;
        this.totalLengthOfReferenceSequences = totalLength;
        
        // Both lists are appended in input order, so each input's index pairing carries over into
        // the merged value.
        for (PotentialReferenceSequenceValue sequence : sequences) {
            refSeqs.addAll(sequence.getReferenceSequences());
            propertiesOfRemainderOfDocument.addAll(sequence.propertiesOfRemainderOfDocument);
        }
    }

    /**
     * Returns null for "none" or when no reference comes from this document. The match is by
     * object identity, so the caller must pass the same AnnotatedPluginDocument instance, and the
     * first match wins.
     */
    public AssemblyInputPropertiesForSingleDocument getPropertiesForNonReferenceSequences(AnnotatedPluginDocument document) {
        if(isNone()) {
            return null;
        }
        if(refSeqs.size() != propertiesOfRemainderOfDocument.size()) {
            throw new IllegalStateException("refSeqs=" + refSeqs.size() + " propertiesOfRemainderOfDocument.size=" + propertiesOfRemainderOfDocument.size());
        }
        int refSeqsSize = refSeqs.size();

        for (int i = 0; i < refSeqsSize; i++) {
            AssemblerInput.ReferenceSequence refSeq = refSeqs.get(i);
            if(refSeq.getSourceAnnotatedPluginDocument() == document) {
                return propertiesOfRemainderOfDocument.get(i);
            }
        }
        return null;
    }

    private static String getDescriptionForMultipleReferenceSequences(List<PotentialReferenceSequenceValue> sequences) {
        // With exactly two values their labels are joined with " & "; any other count, 0 and 1
        // included, gives the "All N" text.
        return sequences.size() == 2 ? sequences.get(0).getLabel() + " & " + sequences.get(1).getLabel() : "All " + sequences.size() + " reference sequences in selected contigs";
    }
    private static String getDescriptionForMultipleReferenceSequences(AnnotatedPluginDocument sequenceList, int numberOfSequences) {
        if(numberOfSequences == 2) {
            return "Both sequences in " + sequenceList.getName();
        }
        return "All " + numberOfSequences + " sequences in " + sequenceList.getName();
    }

    public boolean isNone() {
        return isNone;
    }

    public List<AssemblerInput.ReferenceSequence> getReferenceSequences() {
        return refSeqs;
    }

    /**
     * Descending by sequenceLength: if this is 500 and o is 800 the result is 300, so this sorts
     * after o.
     */
    public int compareTo(PotentialReferenceSequenceValue o) {
        return o.sequenceLength - sequenceLength;
    }

    public int getSequenceLength() {
        return sequenceLength;
    }

    public long getTotalLengthOfReferenceSequences() {
        return totalLengthOfReferenceSequences;
    }
}
