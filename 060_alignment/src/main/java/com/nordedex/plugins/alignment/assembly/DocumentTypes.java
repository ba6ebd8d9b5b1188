/*
 * Scans the documents chosen for assembly once, in the constructor. It records their kinds (single
 * sequences, alignments, sequence lists), whether any carry qualities or trim annotations, and
 * each document's counts. During the scan it builds a capped, sorted list of candidate reference
 * sequences, adds whole sequence lists and contig references as further candidates, and picks a
 * most likely reference by a fixed priority. Callers then read the flags and candidates, and
 * getPropertiesForReferenceSequence combines the stored counts with a chosen candidate to describe
 * what the assembler would receive. All state is filled before the constructor returns, and
 * getPotentialReferenceSequences is the only getter that may reorder it.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentTypes {
    /**
     * Upper bound on individual sequences kept in potentialReferenceSequences by
     * possibleAddAsReferenceSequence. Once it is reached, a new sequence gets in only by being
     * longer than the current shortest entry, which then drops out.
     */
    private static final int MAX_NUM_POSSIBLE_REF_SEQS_TO_SHOW = 60;

    /**
     * Length of the last entry after the most recent sort, which is the entry evicted next; each
     * new candidate is compared against it once the list is full.
     */
    private int shortestPotentialReferenceSequence;


    private List<PotentialReferenceSequenceValue> potentialReferenceSequences = new ArrayList<PotentialReferenceSequenceValue>();

    /**
     * Set by the first non-chromatogram sequence seen and cleared for good when a second one
     * appears, so it is non-null only when exactly one was found.
     */
    private PotentialReferenceSequenceValue onlyNonChromatogramFound = null;

    // This is like to be the only non chromatogram, or maybe the first in a batch
    private PotentialReferenceSequenceValue mostLikelyReferenceSequence = null;
    /**
     * Once true, later non-chromatogram sequences no longer touch onlyNonChromatogramFound, so a
     * third one cannot be taken for the only one.
     */
    private boolean foundMoreThanOneNonChromatogram = false;

    private boolean hasAtLeastOneSequenceWithQualities = false;



    /**
     * isAllSequences and isAllAlignments start true and are cleared by any document of another
     * kind. isAnyAlignments is reset to false in the constructor and set again only by an
     * alignment.
     */
    private boolean isAllSequences = true, isAllAlignments = true, isAnyAlignments = true;


    private boolean hasTrimAnnotations = false;
    private boolean canTrimAllDocuments = true;
    /**
     * Besides recording the finding, this keeps the low quality dialog to one showing per scan.
     */
    private boolean foundLowQualityAnnotation = false;

    private final AnnotatedPluginDocument[] documents;

    public boolean hasAtLeastOneSequenceWithQualities() {
        return hasAtLeastOneSequenceWithQualities;
    }

    boolean isAllSequences() {
        return isAllSequences;
    }

    boolean isAllAlignments() {
        return isAllAlignments;
    }

    public boolean isAnyAlignments() {
        return isAnyAlignments;
    }

    public boolean hasTrimAnnotations() {
        return hasTrimAnnotations;
    }


    /**
     * Reads only the stored trimmed-sequence count field, so no document has to be loaded. A
     * missing or non-Integer value counts as no trim annotations.
     */
    private boolean hasTrimAnnotations(AnnotatedPluginDocument annotatedPluginDocument) {
        Object value = annotatedPluginDocument.getFieldValue(DocumentField.TRIMMED_SEQUENCES_COUNT);
        if(value instanceof Integer) {
            return ((Integer)value).intValue() > 0;
        }
        return false;
    }

    List<PotentialReferenceSequenceValue> getPotentialReferenceSequences() {
        // A lone non-chromatogram sequence can become onlyNonChromatogramFound without entering
        // the full list (see possibleAddAsReferenceSequence). In that case the last entry is
        // dropped and this sequence is put first, so the size is unchanged. After the first call
        // it is in the list, and later calls return the list as is; the returned list is the field
        // itself.
        if(onlyNonChromatogramFound != null && !potentialReferenceSequences.contains(onlyNonChromatogramFound)) {
            potentialReferenceSequences.remove(potentialReferenceSequences.size() - 1);
            potentialReferenceSequences.add(0, onlyNonChromatogramFound);
        }
        return potentialReferenceSequences;
    }

    public PotentialReferenceSequenceValue getMostLikelyReferenceSequence() {
        return mostLikelyReferenceSequence;
    }

    /**
     * One entry per input document, holding its whole-document counts.
     * getPropertiesForReferenceSequence falls back to these when a candidate supplies none for a
     * document.
     */
    private Map<AnnotatedPluginDocument, AssemblyInputPropertiesForSingleDocument> propertiesByDocument = new HashMap<AnnotatedPluginDocument, AssemblyInputPropertiesForSingleDocument>();

    @SuppressWarnings({"ConstantConditions"})
    /**
     * Initializes OptionValues based on selected documents
     * @param documents the documents to be assembled
     */
    public DocumentTypes(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        this.documents = documents;
        int numberOfSequenceListDocuments = 0;
        AnnotatedPluginDocument sequenceListWithFewestSequences = null;
        List<AnnotatedPluginDocument> allSequenceLists = new ArrayList<AnnotatedPluginDocument>();
        boolean areThereSingleSequences = false;

        // Starts at Long.MAX_VALUE so the first sequence list scanned always becomes the fewest.
        long numberOfSequencesInSequenceListWithFewestSequences = Long.MAX_VALUE;
        long numberOfSequencesInSequenceListWithMostSequences = 0;

        isAnyAlignments = false;

        List<PotentialReferenceSequenceValue> referenceSequencesInInputContigs = new ArrayList<PotentialReferenceSequenceValue>();

        for(AnnotatedPluginDocument selectedDocument : documents) {
            if(hasTrimAnnotations(selectedDocument)) {
                hasTrimAnnotations = true;
            }

            // Built with index -1, unlike the remainder properties below, which pass a reference
            // index. Stored in propertiesByDocument as this document's fallback counts.
            AssemblyInputPropertiesForSingleDocument properties =
                    new AssemblyInputPropertiesForSingleDocument(selectedDocument, -1);
            if(properties.numberOfSequencesWithQuality > 0) {
                hasAtLeastOneSequenceWithQualities = true;
            }

            propertiesByDocument.put(selectedDocument, properties);


            if(!Trimmer.canTrim(selectedDocument)) {
                canTrimAllDocuments = false;
            }

            if(DocumentType.isSequence(selectedDocument)) {
                areThereSingleSequences = true;

                PluginDocument pluginDocument = selectedDocument.getDocument();
                SequenceDocument seq = ((SequenceDocument) pluginDocument);

                // A single sequence is offered with index -1; the graph flag decides whether it
                // can become the lone non-chromatogram.
                PotentialReferenceSequenceValue refSeq = possibleAddAsReferenceSequence(seq.getName(), seq.getSequenceLength(), seq instanceof NucleotideGraphSequenceDocument, selectedDocument, -1);
                if(refSeq != null) {
                    // When the sequence is kept as a candidate, its remainder is a no-argument
                    // properties object, since the document holds only this one sequence.
                    refSeq.setPropertiesOfRemainderOfDocument(new AssemblyInputPropertiesForSingleDocument());
                }

                isAllAlignments = false;
                identifyAnnotations(pluginDocument);

            } else if(DocumentType.isAlignment(selectedDocument)) {
                isAllSequences = false;
                isAnyAlignments = true;

                // The reference index is read from the stored field first; the alignment itself is
                // loaded only when that field is absent. A negative index means the contig has no
                // reference.
                Object indexValue = selectedDocument.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
                int refIndex = -1;
                PotentialReferenceSequenceValue refSeqValue = null;
                if(indexValue instanceof Integer) {
                    refIndex = (Integer) indexValue;
                    if(refIndex >= 0) {
                        Object lengthValue = selectedDocument.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
                        int refLength = (Integer)lengthValue;
                        refSeqValue = new PotentialReferenceSequenceValue(selectedDocument.getName()+ "'s Reference Sequence", refLength, selectedDocument, refIndex);
                    }
                } else {
                    SequenceAlignmentDocument contig = (SequenceAlignmentDocument)selectedDocument.getDocument();
                    refIndex = contig.getContigReferenceSequenceIndex();
                    if(refIndex >= 0) {
                        new AssemblyInputPropertiesForSingleDocument(selectedDocument, refIndex);
                        SequenceDocument refSeq = contig.getSequence(refIndex);
                        // Only non-gap characters are counted. For example, a reference row of
                        // 1,200 columns with 200 '-' characters gives 1,000.
                        refSeqValue = new PotentialReferenceSequenceValue(refSeq.getName(), refSeq.getSequenceLength() - refSeq.getCharSequence().count('-'), selectedDocument, refIndex);
                    }
                }
                if(refSeqValue != null) {
                    // The remainder is built from this contig with the reference index and
                    // attached to the candidate, which getPropertiesForReferenceSequence consults
                    // before the fallback map.
                    refSeqValue.setPropertiesOfRemainderOfDocument(new AssemblyInputPropertiesForSingleDocument(selectedDocument, refIndex));
                    // Contig references are held aside and put at the front of the candidates only
                    // after all other ordering and the most likely choice are done.
                    referenceSequencesInInputContigs.add(refSeqValue);
                }

            } else {
                assert DocumentType.isSequenceList(selectedDocument);
                // Deal with a sequence list
                isAllAlignments = false;

                // The count comes from AssemblerInput without walking the list. It drives both the
                // fewest and most tracking and the 100000 cutoff below.
                long sequenceCount = AssemblerInput.getNumberOfNucleotideSequences(selectedDocument);
                numberOfSequenceListDocuments++;
                allSequenceLists.add(selectedDocument);

                if(sequenceCount < numberOfSequencesInSequenceListWithFewestSequences) {
                    sequenceListWithFewestSequences = selectedDocument;
                    numberOfSequencesInSequenceListWithFewestSequences = sequenceCount;
                }
                if(sequenceCount > numberOfSequencesInSequenceListWithMostSequences) {
                    numberOfSequencesInSequenceListWithMostSequences = sequenceCount;
                }


                // Lists of 100000 or more sequences are not opened, so none of their sequences
                // become candidates and their annotations are not examined.
                if(sequenceCount < 100000L) {
                    // There wouldn't be much point putting too many different possible reference sequences in the list, and could make for a lot of extra document retrievals.
                    PluginDocument pluginDocument = selectedDocument.getDocument();
                    SequenceListDocument sequenceList = (SequenceListDocument) pluginDocument;
                    List<NucleotideSequenceDocument> nucleotideSequences = sequenceList.getNucleotideSequences();

                    int nucleotideSequencesSize = nucleotideSequences.size();
                    for(int i = 0; i < nucleotideSequencesSize; i++) {
                        SequenceDocument document = nucleotideSequences.get(i);
                        PotentialReferenceSequenceValue refSeq = possibleAddAsReferenceSequence(document.getName(), document.getSequenceLength(), document instanceof NucleotideGraphSequenceDocument, selectedDocument, i);
                        if(refSeq != null) {
                            // With several input documents the remainder is a no-argument
                            // properties object; with one list document it is built with this
                            // sequence's index i.
                            if(documents.length > 1) {
                                refSeq.setPropertiesOfRemainderOfDocument(new AssemblyInputPropertiesForSingleDocument());
                            } else {
                                refSeq.setPropertiesOfRemainderOfDocument(new AssemblyInputPropertiesForSingleDocument(selectedDocument, i));
                            }
                        }
                        // Annotations are checked for every nucleotide sequence in an opened list,
                        // whether or not that sequence became a candidate.
                        identifyAnnotations(document);
                    }
                }
            }
        }
        PotentialReferenceSequenceValue sequenceListWithMuchFewerSequencesThanOtherSequenceLists = null;
        AnnotatedPluginDocument sequenceListAddedAsPotentialReferenceSequence = null;
        // The smallest list becomes a candidate only if there are at least two lists and it holds
        // between 2 and 999 sequences, fewer than the largest. For example, lists of 50 and 10,000
        // qualify, so 50 goes to index 0, and because 50 <= 10,000/100 = 100 it is also marked
        // much fewer. Lists of 500 and 10,000 qualify, but 500 > 100, so there is no mark.
        if(numberOfSequenceListDocuments > 1 && sequenceListWithFewestSequences != null && numberOfSequencesInSequenceListWithFewestSequences < 1000 && numberOfSequencesInSequenceListWithFewestSequences > 1 && numberOfSequencesInSequenceListWithFewestSequences < numberOfSequencesInSequenceListWithMostSequences) {
            PotentialReferenceSequenceValue value = new PotentialReferenceSequenceValue(sequenceListWithFewestSequences, (int)numberOfSequencesInSequenceListWithFewestSequences);

            potentialReferenceSequences.add(0, value);
            sequenceListAddedAsPotentialReferenceSequence = sequenceListWithFewestSequences;
            if(numberOfSequencesInSequenceListWithFewestSequences <= numberOfSequencesInSequenceListWithMostSequences/100) {
                sequenceListWithMuchFewerSequencesThanOtherSequenceLists = value;
            }
        }

        // Whole lists are offered only when there are 1 to 99 of them and either single sequences
        // were also selected or the lists differ in size. Three equal-sized lists with no single
        // sequences add nothing here.
        if(allSequenceLists.size() < 100 && allSequenceLists.size() > 0 && (areThereSingleSequences || numberOfSequencesInSequenceListWithFewestSequences != numberOfSequencesInSequenceListWithMostSequences)) {
            // There wouldn't be much point putting too many different possible reference sequences in the list, and could make for a lot of extra document retrievals.
            for(AnnotatedPluginDocument sequenceList : allSequenceLists) {
                int numberOfSequences = (int)AssemblerInput.getNumberOfNucleotideSequences(sequenceList);
                // The list already placed at index 0 is skipped, as are lists of 10,000 or more.
                // Inserting each at index 1 keeps entry 0 in place and leaves these lists in
                // reverse order of input.
                if(sequenceList != sequenceListAddedAsPotentialReferenceSequence && numberOfSequences < 10000) {
                    PotentialReferenceSequenceValue value = new PotentialReferenceSequenceValue(sequenceList, numberOfSequences);
                    potentialReferenceSequences.add(1, value);
                }
            }
        }


        // Priority, highest first: a lone non-chromatogram sequence; then a list holding at most
        // 1% of the largest list's count; then, with more than two candidates, a first entry over
        // ten times the length of the second. Contig references below override all of these.
        if(onlyNonChromatogramFound != null) {
            // If there is only one non chromatogram sequence, chances are that is our reference sequence
            mostLikelyReferenceSequence = onlyNonChromatogramFound;
        } else if(sequenceListWithMuchFewerSequencesThanOtherSequenceLists != null) {
            // If there is a list with much fewer sequences than other lists, chances are that contains our reference sequences
            mostLikelyReferenceSequence = sequenceListWithMuchFewerSequencesThanOtherSequenceLists;
        } else if(potentialReferenceSequences.size() > 2 && potentialReferenceSequences.get(0).getSequenceLength() > potentialReferenceSequences.get(1).getSequenceLength() * 10) {
            // If there is a list that is 10x longer than any other sequences, chances are this is our reference sequence if the user has included it
            mostLikelyReferenceSequence = potentialReferenceSequences.get(0);
        }

        // Contig references go to the front in input order. With two or more, a value combining
        // them all is placed before them and becomes the most likely choice; for example, three
        // contigs with references add four entries, headed by the combined one.
        if(referenceSequencesInInputContigs.size() > 0) {
            potentialReferenceSequences.addAll(0, referenceSequencesInInputContigs);

            if(referenceSequencesInInputContigs.size() > 1) {
                PotentialReferenceSequenceValue allReferences = new PotentialReferenceSequenceValue(referenceSequencesInInputContigs);
                potentialReferenceSequences.add(0, allReferences);
                mostLikelyReferenceSequence = allReferences;
            } else {
                mostLikelyReferenceSequence = referenceSequencesInInputContigs.get(0);
            }
        }
    }

    /**
     * @param sequenceName
     * @param sequenceLength
     * @param isNucleotideGraphSequence
     * @param selectedDocument                       The document containing the sequence.
     * @param indexInAnnotationDocument The index of the sequence within the document if it's a sequence list, otherwise -1 if the document is a single sequence.
     * @return The {@link PotentialReferenceSequenceValue} that was created if it was added to the list of potential reference sequences, otherwise null
     */
    private PotentialReferenceSequenceValue possibleAddAsReferenceSequence(String sequenceName, int sequenceLength, boolean isNucleotideGraphSequence, AnnotatedPluginDocument selectedDocument, int indexInAnnotationDocument) {
        PotentialReferenceSequenceValue result = new PotentialReferenceSequenceValue(sequenceName, sequenceLength, selectedDocument, indexInAnnotationDocument);
        boolean consideringIt = false;
        // A candidate is added while the list is below the cap, or once it is full only if it is
        // longer than the current shortest. A full list first loses its last entry; the list is
        // then re-sorted and the threshold refreshed. For example, with 60 entries and a shortest
        // of 1,200, a sequence 5,000 long evicts the last entry, while one 800 long is not added.
        if(potentialReferenceSequences.size() < MAX_NUM_POSSIBLE_REF_SEQS_TO_SHOW || sequenceLength > shortestPotentialReferenceSequence) {
            if(potentialReferenceSequences.size() == MAX_NUM_POSSIBLE_REF_SEQS_TO_SHOW) {
                potentialReferenceSequences.remove(potentialReferenceSequences.size()-1);
            }
            potentialReferenceSequences.add(result);
            Collections.sort(potentialReferenceSequences);
            consideringIt = true;
            shortestPotentialReferenceSequence = potentialReferenceSequences.get(potentialReferenceSequences.size()-1).getSequenceLength();
        }

        // Separately from the cap, non-chromatogram sequences are tracked. The first becomes
        // onlyNonChromatogramFound and counts as considered even if the list rejected it; the
        // second clears it and sets foundMoreThanOneNonChromatogram.
        if(!isNucleotideGraphSequence && !foundMoreThanOneNonChromatogram) {
            if(onlyNonChromatogramFound == null) {
                onlyNonChromatogramFound = result;
                consideringIt = true;
            } else {
                onlyNonChromatogramFound = null;
                foundMoreThanOneNonChromatogram = true;
            }
        }

        // Null means the sequence is neither in the list nor the lone non-chromatogram, so callers
        // attach no remainder properties.
        return consideringIt ? result : null;
    }

    private boolean hasQuality(PluginDocument pluginDocument) {
        return pluginDocument instanceof NucleotideGraphSequenceDocument && ((NucleotideGraph)pluginDocument).hasSequenceQualities();
    }


    private void identifyAnnotations(PluginDocument pluginDocument) {
        for(SequenceAnnotation annotation : ((SequenceDocument)pluginDocument).getSequenceAnnotations()) {
            if(annotation.getType().equals("trimmed")) {
                hasTrimAnnotations = true;
            } else if(annotation.getType().equals("low quality")) {
                // The warning runs before the flag is set because warnAboutLowQualityAnnotations
                // returns early once the flag is true; swapping these lines would suppress the
                // first and only dialog.
                warnAboutLowQualityAnnotations();
                foundLowQualityAnnotation = true;
            }
        }
    }

    private void warnAboutLowQualityAnnotations() {
        if(foundLowQualityAnnotation || CommonUtilities.isRunningFromScript()) {
            return;  // Already warned, or no dialog when running from a script
        }

        String msg =
                "<html>One or more of the selected sequences contain \"low quality\" annotations. These are no longer used by " + Program.name() + " Assembly and will be ignored.\n\n"+
                "Use the <i>Sequence</i> -> <i>Trim Ends...</i> to create new <i>Trimmed</i> annotations.</html>";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY,"Trim Annotations",null, Dialogs.DialogIcon.INFORMATION);
        // The dialog's don't-show-again choice is keyed by the "oldLowQualities" string.
        Dialogs.showDialogWithDontShowAgain(dialogOptions,msg, "oldLowQualities", "Don't show again");

    }

    /**
     * For each input document, uses the candidate's properties for that document if it has any,
     * otherwise the whole-document counts from the constructor. It then sums sequence and
     * nucleotide counts and keeps the overall minimum and maximum lengths. With a null candidate
     * every document uses the fallback, and the reference count and total length are left unset.
     */
    public AssemblerInput.Properties getPropertiesForReferenceSequence(PotentialReferenceSequenceValue referenceSequenceValue) {
        long numberOfSequences = 0;
        long numberOfPairedSequences = 0;
        long numberOfSequencesWithQuality = 0;
        long numberOfNucleotides = 0;
        long maximumSequenceLength = 0;
        // Starts at Integer.MAX_VALUE, held in a long, so any document's minimum replaces it; with
        // no input documents it stays at that value.
        long minimumSequenceLength = Integer.MAX_VALUE;

        for(AnnotatedPluginDocument document : documents) {
            AssemblyInputPropertiesForSingleDocument properties = (referenceSequenceValue != null ? referenceSequenceValue.getPropertiesForNonReferenceSequences(document) : null);
            if(properties == null) {
                properties = propertiesByDocument.get(document);
            }

            numberOfSequences += properties.numberOfSequences;
            numberOfPairedSequences += properties.numberOfPairedSequences;
            numberOfSequencesWithQuality += properties.numberOfSequencesWithQuality;
            numberOfNucleotides += properties.numberOfNucleotides;
            if(properties.maximumSequenceLength > maximumSequenceLength) {
                maximumSequenceLength = properties.maximumSequenceLength;
            }
            if(properties.minimumSequenceLength < minimumSequenceLength) {
                minimumSequenceLength = properties.minimumSequenceLength;
            }
        }

        AssemblerInput.Properties results = new AssemblerInput.Properties(numberOfSequences);
        results.setNumberOfPairedSequences(numberOfPairedSequences);
        results.setNumberOfSequencesWithQuality(numberOfSequencesWithQuality);
        results.setNumberOfNucleotidesInAllSequences(numberOfNucleotides);
        results.setMinimumSequenceLength(minimumSequenceLength);
        results.setMaximumSequenceLength(maximumSequenceLength);

        if(referenceSequenceValue != null) {
            results.setLengthOfReferenceSequences(referenceSequenceValue.getTotalLengthOfReferenceSequences());
            results.setNumberOfReferenceSequences(referenceSequenceValue.getReferenceSequences().size());
        }

        return results;
    }

    public boolean canTrimAllDocuments() {
        return canTrimAllDocuments;
    }
}
