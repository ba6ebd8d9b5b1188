/*
 * Wraps one choice of reference sequence for an assembly as a selectable option value. The "none"
 * choice holds no sequences, a single sequence holds one, and a whole sequence list document holds
 * one entry per nucleotide sequence. A combined value merges several others for the "all selected
 * contigs" choice. Each value keeps two parallel lists, reference sequences and per-entry
 * properties, so getPropertiesForDocument can find a document's properties by position. compareTo
 * orders candidates for display.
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

/**
 * Represents a choice of reference sequence for an assembly
 */
@SuppressWarnings({"JavaDoc"})
class PotentialReferenceSequenceValue extends Options.OptionValue implements Comparable<PotentialReferenceSequenceValue>{
    // Kept parallel to propertiesOfRemainderOfDocument: the properties for the entry at index i
    // sit at index i of that list.
    private List<AssemblerInput.ReferenceSequence> referenceSequences = new ArrayList<AssemblerInput.ReferenceSequence>();

    private final int maxLength;
    private boolean noneOption;
    // Summed as a long because a multi-sequence document can exceed the int range.
    private long totalNucleotides;

    private List<ReferenceSequenceProperties> propertiesOfRemainderOfDocument = new ArrayList<ReferenceSequenceProperties>();

    // Allowed only while exactly one reference sequence is held, so a single-sequence value can
    // gain the one properties entry that keeps the two lists the same size; any other count throws
    // IllegalStateException.
    public void addPropertiesOfRemainderOfDocument(ReferenceSequenceProperties referenceSequenceProperties) {

        if(referenceSequences.size() != 1) {
            throw new IllegalStateException();
        }
        propertiesOfRemainderOfDocument.add(referenceSequenceProperties);
    }


    // A null contigName builds the "None" option, whose description tells the user how to make a
    // reference selectable; it holds no reference sequence, and a zero maxLength leaves the
    // description empty.
    public PotentialReferenceSequenceValue(String contigName, int maxLength, AnnotatedPluginDocument doc, int sequenceIndex) {
        super((contigName == null) ? "none" : contigName,
                (contigName == null) ? "None" : contigName,
                contigName == null ? "To be able to choose a reference sequence, select both the reads and the reference sequence in the document table first" : (maxLength > 0 ? "(length " + StringUtilities.commaFormat(maxLength) + ")" : ""));

        noneOption = (contigName == null);
        if(!isNone()) {
            referenceSequences.add(new AssemblerInput.ReferenceSequence(doc, sequenceIndex));
        }
        this.maxLength = maxLength;
        // For a single sequence the total equals its length.
        this.totalNucleotides = maxLength;
    }

    // Covers every nucleotide sequence in a sequence list document, so the reference count equals
    // numNucleotideSequences.
    public PotentialReferenceSequenceValue(AnnotatedPluginDocument doc, int numNucleotideSequences) throws DocumentOperationException {
        super(doc.getName(), sequencesLabel(doc, numNucleotideSequences));
        noneOption = false;
        int globalMax = 0;
        Object cachedMaxLength = doc.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
        Object cachedTotalLength = doc.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
        // The cached document fields are used only when both have the expected types; otherwise
        // both values are recomputed by walking every nucleotide sequence.
        if(cachedMaxLength instanceof Integer && cachedTotalLength instanceof Long) {
            globalMax = (Integer)cachedMaxLength;
            totalNucleotides = ((Long) cachedTotalLength);
        }
        else {
            List<NucleotideSequenceDocument> nucSeqs = ((SequenceListDocument)doc.getDocument()).getNucleotideSequences();
            for(NucleotideSequenceDocument ns : nucSeqs) {
                int seqLength = ns.getSequenceLength();
                if(seqLength > globalMax) {
                    globalMax = seqLength;
                }
                totalNucleotides += seqLength;
            }
        }
        this.maxLength = globalMax;
        // One shared default properties instance is added once per sequence, so all entries from
        // this document refer to the same object.
        ReferenceSequenceProperties defaultProperties = new ReferenceSequenceProperties();
        for(int sequenceIndex = 0; sequenceIndex < numNucleotideSequences; sequenceIndex++) {
            referenceSequences.add(new AssemblerInput.ReferenceSequence(doc, sequenceIndex));
            propertiesOfRemainderOfDocument.add(defaultProperties);
        }
    }

    /**
     * For tallying all the options for "Use all selected contigs"
     * @param options The list of PotentialReferenceSequenceValue to combine (can be individual sequences or contigs)
     */
    public PotentialReferenceSequenceValue(List<PotentialReferenceSequenceValue> options) {
        // Combines maxima by Math.max and totals by summation; for example, options of 500 and 800
        // bases give maxLength 800 and total 1,300.
        super("allSelectedContigs", combinedLabel(options));
        noneOption = false;
        int globalMax = 0;
        long globalTotal = 0;
        for(PotentialReferenceSequenceValue option : options) {
            globalMax = Math.max(globalMax, option.getMaxLength());
            globalTotal += option.totalNucleotides;
        }
        this.maxLength = globalMax;
        this.totalNucleotides = globalTotal;

        // Both lists are appended in the same order for each option, which keeps them parallel.
        for(PotentialReferenceSequenceValue option : options) {
            this.referenceSequences.addAll(option.getReferenceSequences());
            this.propertiesOfRemainderOfDocument.addAll(option.propertiesOfRemainderOfDocument);
        }
    }

    // Returns the properties of the first entry whose source document is the same object as the
    // argument, compared with ==; null for the none option or when no entry matches.
    public ReferenceSequenceProperties getPropertiesForDocument(AnnotatedPluginDocument document) {
        if(isNone()) {
            return null;
        }
        // A size mismatch means the parallel lists cannot be paired, so this fails with both sizes
        // in the message.
        if(referenceSequences.size() != propertiesOfRemainderOfDocument.size()) {
            throw new IllegalStateException("refSeqs=" + referenceSequences.size() + " propertiesOfRemainderOfDocument.size=" + propertiesOfRemainderOfDocument.size());
        }
        for(int i = 0, refSeqsSize = referenceSequences.size(); i < refSeqsSize; i++) {
            if(referenceSequences.get(i).getSourceAnnotatedPluginDocument() == document) {
                return propertiesOfRemainderOfDocument.get(i);
            }
        }
        return null;
    }

    // For two options the labels are joined, as in "A & B"; for any other count, such as three,
    // the label reads "All 3 reference sequences in selected contigs".
    private static String combinedLabel(java.util.List<PotentialReferenceSequenceValue> options) {
        if (options.size() == 2){
            return options.get(0).getLabel() + " & " + options.get(1).getLabel();
        }
        return "All " + options.size() + " reference sequences in selected contigs";
    }

    private static String sequencesLabel(AnnotatedPluginDocument doc, int numNucleotideSequences) {
        if(numNucleotideSequences == 2) {
            return "Both sequences in " + doc.getName();
        }
        return "All " + numNucleotideSequences + " sequences in " + doc.getName();
    }

    public boolean isNone() {
        return noneOption;
    }

    public List<AssemblerInput.ReferenceSequence> getReferenceSequences() {
        return referenceSequences;
    }

    // Values with more reference sequences sort first. At equal counts, a value whose first entry
    // has a non-negative index within its document sorts after one whose first entry does not. The
    // remaining ties put the longer maxLength first.
    public int compareTo(PotentialReferenceSequenceValue o) {
        int countDifference = o.getReferenceCount() - getReferenceCount();
        if(countDifference != 0) {
            return countDifference;
        }
        if(hasDocumentSequence() && !o.hasDocumentSequence()) {
            return 1;
        }
        if(o.hasDocumentSequence() && !hasDocumentSequence()) {
            return -1;
        }
        else {
            return o.maxLength - maxLength;
        }
    }

    private int getReferenceCount() {
        return referenceSequences.size();
    }

    private boolean hasDocumentSequence() {
        return this.referenceSequences.size() > 0 && this.referenceSequences.get(0).getIndexOfSequenceInDocument() >= 0;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public long getTotalLength() {
        return totalNucleotides;
    }
}
