/*
 * Concatenates sequences that share a name across several input documents into one sequence per
 * name, then hands the list to a subclass to wrap as one result. The constructor converts the
 * inputs once through the subclass, and concatenate() runs two passes over them. The first pass
 * checks names and types and records each name in first-seen order. The second pass builds one
 * document per name and pads inputs that lack that name with an empty sequence. Progress is
 * reported across both passes against twice the total residue count.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * The logic needed to concatenate {@link SequenceDocument}s and {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument}s
 * is the same, but there is a small difference in the API that is provided by a {@link SequenceDocument} and a {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument}.
 * 
 * The job of this class is to neatly separate out the code common to both
 */
public abstract class ConcatenationByNameConstructor<T> {

    private final T[] convertedInputs;
    private ProgressListener progressListener;

    ConcatenationByNameConstructor(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener) throws DocumentOperationException {
        this.progressListener = progressListener;
        // Runs at construction, so the subclass must be able to convert the documents before any
        // other method is called on it.
        convertedInputs = convertDocuments(annotatedDocuments);
    }

    T concatenate() throws DocumentOperationException {
        return combine(buildConcatenatedDocuments(convertedInputs));
    }

    protected abstract T[] convertDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException;
    protected abstract List<? extends SequenceDocument> getSequenceDocuments(T toGetSequencesFrom);
    protected abstract SequenceDocument createEmptySequence(SequenceType type, int length);
    protected abstract int getLeadingGap(T document);
    protected abstract T combine(List<SequenceDocument> concatenatedSequences);

    /**
     * Only inputs with more than index sequences are checked. With no inputs, or none long enough,
     * the result is true.
     */
    protected boolean hasOnlyNucleotidesAt(T[] documents, int index) {

        for (T t : documents) {
            List<? extends SequenceDocument> sequenceDocuments = getSequenceDocuments(t);
            if(sequenceDocuments.size() > index && !(sequenceDocuments.get(index) instanceof NucleotideGraphSequenceDocument)) {
                return false;
            }
        }
        return true;
    }

    protected List<SequenceDocument> buildConcatenatedDocuments(T[] inputDocuments) throws DocumentOperationException {
        // Each residue is counted once per pass. With 300 residues in total, the first pass ends
        // at 300/600 = 0.5 and the second at 1.0.
        int progressDivisor = totalSequenceLength(inputDocuments);
        int totalDone = 0;
        // Insertion order fixes the order of the output sequences: the order in which names are
        // first met across the inputs.
        Map<String, SequenceType> sequenceNamesAndType = new LinkedHashMap<String, SequenceType>();
        for (T document : inputDocuments) {
            Set<String> namesInThisDocument = new HashSet<String>();
            for (SequenceDocument sequenceDocument : getSequenceDocuments(document)) {
                String sequenceName = stripExtractionSuffix(sequenceDocument.getName());
                // Names are compared after suffix stripping, so "ITS extraction" and "ITS
                // extraction 1" in the same input clash as two copies of "ITS".
                if(!namesInThisDocument.add(sequenceName)) {
                    throw new DocumentOperationException("Sequence "+sequenceName+" occurs more than once in "+((PluginDocument) document).getName());
                }
                SequenceType type = sequenceNamesAndType.get(sequenceName);
                SequenceType sequenceType = SequenceUtilities.getSequenceType(sequenceDocument);
                // The first input that holds a name fixes its type, and any later input with
                // another type for that name is rejected.
                if(type == null) {
                    sequenceNamesAndType.put(sequenceName, sequenceType);
                }
                else if (type != sequenceType) {
                    throw new DocumentOperationException("Name " + sequenceName + " appears in both protein and nucleotide sequences.  These cannot be concatenated.");
                }
                totalDone += sequenceDocument.getSequenceLength();
                progressListener.setProgress(totalDone/(double)(progressDivisor*2));
            }
        }

        List<SequenceDocument> concatenatedSequences = new ArrayList<SequenceDocument>();
        for (String sequenceName : sequenceNamesAndType.keySet()) {
            SequenceDocument[] toConcatenate = new SequenceDocument[inputDocuments.length];
            // This flag is overwritten at each match, so the position of the name in the last
            // input that contains it decides the nucleotide or protein factory.
            boolean containsOnlyNucleotides = false;
            for (int j = 0; j < inputDocuments.length; j++) {
                T document = inputDocuments[j];
                SequenceDocument sequenceFromDocument = null;
                // Fetched for every input but only used to size the filler when the name is absent
                // from this input.
                int leadingGap = getLeadingGap(document);
                List<? extends SequenceDocument> sequenceDocuments = getSequenceDocuments(document);
                for (int i1 = 0; i1 < sequenceDocuments.size(); i1++) {
                    SequenceDocument sequenceDocument = sequenceDocuments.get(i1);
                    if(sequenceName.equals(stripExtractionSuffix(sequenceDocument.getName()))) {
                        sequenceFromDocument = sequenceDocument;
                        containsOnlyNucleotides = hasOnlyNucleotidesAt(inputDocuments, i1);
                        totalDone += sequenceDocument.getSequenceLength();
                        progressListener.setProgress(totalDone/(double)(progressDivisor*2));
                    }
                }
                if(sequenceFromDocument == null) {
                    // A filler keeps every output built from one part per input, in input order,
                    // so parts line up across names.
                    sequenceFromDocument = createEmptySequence(sequenceNamesAndType.get(sequenceName), leadingGap);
                }
                toConcatenate[j] = sequenceFromDocument;
            }
            boolean allRna = isAllRna(toConcatenate);
            // Passing -1 and false builds the parts with no origin and not circular.
            ConcatenatedSequence[] concatenatedSequences1 = ConcatenatedSequenceBuilder.concatenate(toConcatenate, -1, false);
            EditableSequenceDocument newDocument = getSequenceFactory(containsOnlyNucleotides).createDocument(toConcatenate.length, concatenatedSequences1, sequenceName);
            if(allRna) {
                // Resetting the residues clears annotations. The concatenation annotations are
                // therefore set afterwards, on the next line.
                newDocument.setSequenceAndAnnotations(SequenceUtilities.asRna(newDocument.getCharSequence()), Collections.<SequenceAnnotation>emptyList());
            }
            newDocument.setAnnotations(new AnnotationBuilder(concatenatedSequences1, -1, null, false).build());
            concatenatedSequences.add(newDocument);
        }
        return concatenatedSequences;
    }

    private static boolean isAllRna(SequenceDocument[] ofDocuments) {
        for (SequenceDocument document : ofDocuments) {
            // Every part, fillers included, must be predominantly RNA under the threshold of 100
            // for the result to be converted.
            if(!SequenceUtilities.isPredominantlyRna(document.getCharSequence(), 100)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Summed as an int, and used only as the progress divisor.
     */
    private int totalSequenceLength(T[] inputDocuments) {
        int r = 0;
        for (T inputDocument : inputDocuments) {
            for (SequenceDocument sequenceDocument : getSequenceDocuments(inputDocument)) {
                r += sequenceDocument.getSequenceLength();
            }
        }
        return r;
    }

    private static SequenceDocumentFactory getSequenceFactory(boolean isNucleotides) {
        return isNucleotides ? SequenceDocumentFactory.forNucleotides() : SequenceDocumentFactory.forProteins();
    }

    /**
     * Strips trailing " extraction" suffixes, each optionally followed by a space and an integer,
     * until none is left. For example, "ITS extraction 2 extraction" becomes "ITS extraction 2",
     * then "ITS". Anything else after the last " extraction" stops the stripping: "ITS extraction
     * A" and "ITS extractions" are returned unchanged.
     */
    static String stripExtractionSuffix(String sequenceName) {
        while(sequenceName.contains(" extraction")) {
            int index = sequenceName.lastIndexOf(" extraction");
            if(sequenceName.endsWith(" extraction")) {
                sequenceName = sequenceName.substring(0, index);
                continue;
            }
            // The text after the last occurrence must be a single space plus something
            // Integer.parseInt accepts for that occurrence to be removed.
            String suffix = sequenceName.substring(index + " extraction".length());
            if(suffix.startsWith(" ")) { //ignore what follows " extraction" if it isn't a number. e.g  converts "Tardigrada sp. FM2 - BE extractions Tardigrada extraction 1" to "Tardigrada sp. FM2 - BE extractions Tardigrada"
                try {
                    //noinspection ResultOfMethodCallIgnored
                    Integer.parseInt(suffix.substring(1));
                    sequenceName = sequenceName.substring(0, index);
                } catch (NumberFormatException ignored) {
                    return sequenceName;  // don't do any more chopping
                }
            } else {
                return sequenceName;
            }
        }
        return sequenceName;
    }
}
