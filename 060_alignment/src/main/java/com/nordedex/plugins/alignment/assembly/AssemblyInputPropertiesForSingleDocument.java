/*
 * Gathers size statistics for one assembly input document: how many sequences it has, their
 * shortest and longest lengths, total nucleotides, and how many carry quality values or paired
 * mates. The constructor picks a source by document type. A single sequence is measured directly.
 * For alignments and other documents, it uses cached document fields when all of them are present
 * with the expected types. Otherwise it loads the document, feeds each sequence through
 * incrementStatistics, and then counts mates with getNumberOfSequencesWithMates.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.List;

class AssemblyInputPropertiesForSingleDocument {
    long numberOfSequences;
    /**
     * Starts at Integer.MAX_VALUE so the first Math.min replaces it; if no sequence is ever
     * counted, it keeps that value rather than 0.
     */
    long minimumSequenceLength = Integer.MAX_VALUE;
    long maximumSequenceLength;
    long numberOfSequencesWithQuality;
    long numberOfPairedSequences;
    long numberOfNucleotides;


    /**
     * Leaves every counter at zero and the minimum at Integer.MAX_VALUE, the same starting state
     * the other constructor builds on.
     */
    AssemblyInputPropertiesForSingleDocument(){
    }

    /**
     * sequenceIndexToExclude skips one sequence by position; any negative value skips none. For a
     * plain sequence document it is ignored.
     */
    @SuppressWarnings({"instanceof"})
    public AssemblyInputPropertiesForSingleDocument(AnnotatedPluginDocument document, int sequenceIndexToExclude) throws DocumentOperationException {
        // Gaps are not removed here (excludeGaps is false), so the full sequence length is
        // counted.
        if(DocumentType.isSequence(document)) {
            PluginDocument pluginDocument = document.getDocument();
            SequenceDocument seq = (SequenceDocument)pluginDocument;
            incrementStatistics(seq, false);
        }
        else if(DocumentType.isAlignment(document)) {
            // All eight fields must be present with the exact boxed types checked below; any
            // missing or differently typed value sends control to the slower path that loads the
            // document.
            Object indexValue = document.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_INDEX);
            Object refSeqLength = document.getFieldValue(DocumentField.CONTIG_REFERENCE_SEQUENCE_LENGTH);
            Object minSequenceLength = document.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH);
            Object maxSequenceLength = document.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            Object totalNucleotideSequences = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            Object totalNucleotides = document.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
            Object totalWithMates = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            Object totalWithQuality = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            // Use the cached field values when they are all present, otherwise load the document
            if(refSeqLength instanceof Integer && indexValue instanceof Integer && minSequenceLength instanceof Integer &&
                    totalNucleotideSequences instanceof Integer && maxSequenceLength instanceof Integer && totalNucleotides instanceof Long &&
                    totalWithMates instanceof Integer && totalWithQuality instanceof Integer) {
                int refIndex = (Integer)indexValue;
                int refLength = (Integer)refSeqLength;

                // At construction the fields still hold 0 and Integer.MAX_VALUE, so these max/min
                // calls simply take the cached values.
                maximumSequenceLength = Math.max((Integer)maxSequenceLength, maximumSequenceLength);
                minimumSequenceLength = Math.min((Integer)minSequenceLength, minimumSequenceLength);
                numberOfNucleotides += (Long)totalNucleotides;
                numberOfSequencesWithQuality += (Integer)totalWithQuality;
                numberOfPairedSequences += (Integer)totalWithMates;
                numberOfSequences += (Integer)totalNucleotideSequences;
                // With cached totals only the reference row can be removed, because no
                // per-sequence lengths are available. Any other index throws
                // IllegalStateException. For example, cached totals of 10 sequences and 5000
                // nucleotides with reference index 0 of length 1200, excluding index 0, give 9
                // sequences and 3800 nucleotides. Min and max are left as cached.
                if(sequenceIndexToExclude >= 0) {
                    // Only the reference sequence can be excluded when using the cached values
                    if(refIndex < 0) {
                        throw new IllegalStateException();
                    }
                    if(refIndex != sequenceIndexToExclude) {
                        throw new IllegalStateException();
                    }
                    numberOfNucleotides -= refLength;
                    numberOfSequences -= 1;
                }
                else {
                    // When nothing is excluded and a reference exists, its length widens the
                    // range. For example, cached min 150 and max 300 with a reference length of
                    // 1200 give a max of 1200.
                    if(refIndex >= 0) {
                        if(refLength < minimumSequenceLength) {
                            minimumSequenceLength = refLength;
                        }
                        if(refLength > maximumSequenceLength) {
                            maximumSequenceLength = refLength;
                        }
                    }
                }
            }
            else {
                PluginDocument pluginDocument = document.getDocument();
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;
                // Aligned rows are measured with gaps removed, so a 100-column row with 4 gaps
                // adds 96 nucleotides.
                int count = alignment.getNumberOfSequences();
                for(int i = 0; i < count; i++) {
                    if(i == sequenceIndexToExclude) {
                        continue;
                    }
                    SequenceDocument seq = alignment.getSequence(i);
                    incrementStatistics(seq, true);
                }
                // Mates are counted over all count rows, including an excluded index.
                numberOfPairedSequences += getNumberOfSequencesWithMates(pluginDocument, count);
            }
        }
        else {

            // Any document that is neither a sequence nor an alignment is handled as a sequence
            // list. Its cached fields have no reference index, so an exclusion index has no effect
            // on the cached totals.
            Object minSequenceLength = document.getFieldValue(DocumentField.MINIMUM_SEQUENCE_LENGTH);
            Object maxSequenceLength = document.getFieldValue(DocumentField.MAXIMUM_SEQUENCE_LENGTH);
            Object totalNucleotides = document.getFieldValue(DocumentField.NUCLEOTIDES_COUNT);
            Object totalWithMates = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
            Object totalWithQuality = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_QUALITY_COUNT);
            Object totalNucleotideSequences = document.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            if(minSequenceLength instanceof Integer && maxSequenceLength instanceof Integer && totalNucleotides instanceof Long &&
                    totalWithMates instanceof Integer && totalWithQuality instanceof Integer &&
                    totalNucleotideSequences instanceof Integer) {
                maximumSequenceLength = Math.max((Integer)maxSequenceLength, maximumSequenceLength);
                minimumSequenceLength = Math.min((Integer)minSequenceLength, minimumSequenceLength);
                numberOfNucleotides += (Long)totalNucleotides;
                numberOfSequencesWithQuality += (Integer)totalWithQuality;
                numberOfPairedSequences += (Integer)totalWithMates;
                numberOfSequences += (Integer)totalNucleotideSequences;
            }
            else {
                PluginDocument pluginDocument = document.getDocument();
                // Throws ClassCastException if the loaded document is not a SequenceListDocument.
                SequenceListDocument sequenceList = (SequenceListDocument)pluginDocument;
                List<NucleotideSequenceDocument> nucleotideSequences = sequenceList.getNucleotideSequences();
                int nucleotideSequencesSize = nucleotideSequences.size();
                for(int i = 0; i < nucleotideSequencesSize; i++) {
                    if(i == sequenceIndexToExclude) {
                        continue;
                    }
                    SequenceDocument seq = nucleotideSequences.get(i);
                    // Sequence-list entries are unaligned, so gaps are not subtracted.
                    incrementStatistics(seq, false);
                }
                // As with alignments, the mate count covers every sequence, including one skipped
                // above.
                numberOfPairedSequences += getNumberOfSequencesWithMates(pluginDocument, nucleotideSequences.size());
            }

        }
    }

    /**
     * Counts positions whose mate index is zero or more. It returns 0 for documents that do not
     * implement PairedReads.
     */
    private static int getNumberOfSequencesWithMates(PluginDocument document, int numberOfSequences) {
        int total = 0;
        if(document instanceof PairedReads) {
            PairedReads pairedReads = (PairedReads)document;
            for (int i = 0; i < numberOfSequences; i++) {
                if(pairedReads.getMateIndex(i) >= 0) {
                    total++;
                }
            }
        }
        return total;
    }

    @SuppressWarnings({"instanceof"})
    private void incrementStatistics(SequenceDocument sequenceDocument, boolean excludeGaps) {
        // A null sequence is skipped entirely, so it affects neither the count nor the length
        // range.
        if(sequenceDocument == null) {
            return;
        }
        numberOfSequences++;

        int sequenceLength = sequenceDocument.getSequenceLength();
        if(excludeGaps){
            // Gaps are counted over the whole sequence, from position 0 to its length.
            sequenceLength -= sequenceDocument.getCharSequence().countGaps(0, sequenceLength);
        }
        
        numberOfNucleotides += sequenceLength;
        minimumSequenceLength = Math.min(minimumSequenceLength, sequenceLength);
        maximumSequenceLength = Math.max(maximumSequenceLength, sequenceLength);
        // Quality is counted only for nucleotide graph sequences that report having qualities; all
        // other sequence types add nothing here.
        if(sequenceDocument instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graph = (NucleotideGraphSequenceDocument)sequenceDocument;
            if(graph.hasSequenceQualities()) {
                numberOfSequencesWithQuality++;
            }
        }
    }
}
