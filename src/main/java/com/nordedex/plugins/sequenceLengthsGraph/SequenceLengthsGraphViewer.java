/*
 * Builds a histogram of sequence lengths from the selected documents and shows it as a bar graph.
 * The constructor walks every document once, counting sequences per length and keeping a running
 * total; createPanel later reads only those two results. Sequence lists and alignments contribute
 * one count per contained sequence, and any other document contributes its single stored length.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SequenceLengthsGraphViewer extends DocumentViewer {

    /**
     * Chooses which sequences are read from a sequence list, and sets the title word and bar
     * colours.
     */
    SequenceDocument.Alphabet alphabet;
    /**
     * Maps each length to how many sequences have it, with keys in ascending length order.
     */
    TreeMap<Integer, Integer> sequenceLengthCounts;
    /**
     * Total sequences counted, equal to the sum of the map's values.
     */
    int sequenceCount = 0;

    public SequenceLengthsGraphViewer(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] documents) {
        this.alphabet = alphabet;

        // This local map shadows the field; it is filled unsorted here and copied into the sorted
        // field at the end.
        HashMap<Integer, Integer> sequenceLengthCounts = new HashMap<Integer, Integer>();
        for(AnnotatedPluginDocument document : documents) {
            if(DocumentType.isSequenceList(document)) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)document.getDocumentOrCrash();
                List<? extends SequenceDocument> sequences;
                switch (alphabet) {
                    case NUCLEOTIDE:
                        sequences = sequenceListDocument.getNucleotideSequences();
                        break;
                    case PROTEIN:
                        sequences = sequenceListDocument.getAminoAcidSequences();
                        break;
                    // Alphabets other than nucleotide and protein stop construction with an
                    // exception.
                    default:
                        throw new RuntimeException("Unknown type of SequenceListDocument");
                }
                for(SequenceDocument sequence : sequences) {
                    addToCount(sequenceLengthCounts, sequence.getSequenceLength());
                    sequenceCount++;
                }

            } else if(DocumentType.isAlignment(document)) {
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)document.getDocumentOrCrash();
                // The assertions here only run when the JVM has assertions enabled.
                assert alignmentDocument.isContig();
                // Position of the reference row, which the loop below skips.
                int startIndex = alignmentDocument.getContigReferenceSequenceIndex();
                List<SequenceDocument> sequences = alignmentDocument.getSequences();
                for(int i = 0; i < sequences.size(); i++) {
                    // the contig's reference sequence is not counted
                    if(i == startIndex) continue;
                    SequenceDocument sequence = sequences.get(i);
                    assert SequenceUtilities.getSequenceType(sequence) == SequenceUtilities.getSequenceType(alphabet);
                    SequenceCharSequence bases = sequence.getCharSequence();
                    // Gap characters are excluded, so an aligned row "AC--GT" counts as length 6 -
                    // 2 = 4.
                    addToCount(sequenceLengthCounts, bases.length() - bases.count('-'));
                    sequenceCount++;
                }

            } else {
                // Any other document counts as one sequence using its stored sequence_length
                // field; unboxing a null field value would throw a NullPointerException.
                addToCount(sequenceLengthCounts, (Integer)document.getFieldValue("sequence_length"));
                sequenceCount++;
            }
        }

        // Copying into a TreeMap orders the lengths ascending.
        this.sequenceLengthCounts = new TreeMap<Integer, Integer>(sequenceLengthCounts);
    }

    /**
     * Increments the count for a length, treating an absent key as 0; for example, lengths 100,
     * 100 and 250 give {100=2, 250=1}.
     */
    private void addToCount(AbstractMap<Integer, Integer> sequenceLengthCounts, int length) {
        Integer count = sequenceLengthCounts.get(length);
        if (count == null) {
            count = 0;
        }
        sequenceLengthCounts.put(length, count + 1);
    }

    public JPanel createPanel() {
        String alphabetPrefix = alphabet.toString().toLowerCase();
        // Capitalises only the first letter, so NUCLEOTIDE becomes "Nucleotide" and the title
        // reads "Sequence Lengths for <count> Nucleotide Sequences".
        String typeString = Character.toUpperCase(alphabetPrefix.charAt(0)) + alphabetPrefix.substring(1);
        String numSequencesString = StringUtilities.commaFormat(sequenceCount);
        String title = "Sequence Lengths for " + numSequencesString + " " + typeString + " Sequences";
        ContiguousBarGraphPanel panel = new ContiguousBarGraphPanel(sequenceLengthCounts, title, "Sequence Length", "Number of Sequences");

        // Each outline colour is the fill colour with its components halved; alphabets other than
        // these two keep the panel's default colours.
        switch (alphabet) {
            case NUCLEOTIDE:
                panel.barFillColor = new Color(255, 127, 63);
                panel.barOutlineColor = new Color(127, 63, 31);
                break;
            case PROTEIN:
                panel.barFillColor = new Color(63, 127, 255);
                panel.barOutlineColor = new Color(31, 63, 127);
        }
        return panel;
    }

    /**
     * A new panel is built on each call, reusing the counts computed in the constructor.
     */
    public JComponent getComponent() {
        return createPanel();
    }
}
