/*
 * Counts how many selected sequences have each length and shows the counts as a bar graph. All
 * counting happens once, in the constructor. It walks the documents, expanding each list document
 * into its sequences of the viewer's alphabet. It tallies lengths in a hash map, then copies them
 * into a sorted map. createPanel later reads the sorted counts and the total to build a titled
 * graph coloured by alphabet.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SequenceLengthsGraphViewer extends DocumentViewer {
    SequenceDocument.Alphabet alphabet;
    /**
     * Maps sequence length to the number of sequences with that length, with keys in ascending
     * order.
     */
    TreeMap<Integer, Integer> lengthCounts;

    /**
     * Total number of sequences counted, including each sequence inside a list document; equals
     * the sum of the lengthCounts values.
     */
    int sequenceCount = 0;

    public SequenceLengthsGraphViewer(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument[] docs) {
        this.alphabet = alphabet;
        HashMap<Integer, Integer> unsortedLengthMap = new HashMap<Integer, Integer>();

        for(AnnotatedPluginDocument doc : docs){
            // A list document adds one length per sequence of the chosen alphabet; any other
            // document adds the single value of its sequence_length field.
            if( SequenceListDocument.class.isAssignableFrom( doc.getDocumentClass() ) ){
                SequenceListDocument seqListDoc = (SequenceListDocument) doc.getDocumentOrCrash();

                List<SequenceDocument> seqs;

                // Only NUCLEOTIDE and PROTEIN are handled here; any other alphabet stops
                // construction with a RuntimeException once a list document is met.
                switch(alphabet) {
                    case NUCLEOTIDE:
                        seqs = seqListDoc.getNucleotideSequences();
                        break;
                    case PROTEIN:
                        seqs = seqListDoc.getAminoAcidSequences();
                        break;
                    default:
                        throw new RuntimeException("Unkown type of SequenceListDocument");
                }

                for(SequenceDocument seq : seqs){
                    addLength(unsortedLengthMap, seq.getSequenceLength());
                    sequenceCount++;
                }
            }
            else{
                // Assumes the field holds an Integer, since it is unboxed to int for addLength.
                addLength(unsortedLengthMap, (Integer)doc.getFieldValue("sequence_length"));
                sequenceCount++;
            }
        }
        // Copying into a TreeMap orders the graph's x axis from shortest to longest; lengths 300,
        // 120, 300 give {120=1, 300=2}.
        lengthCounts = new TreeMap<Integer, Integer>(unsortedLengthMap);
    }

    /**
     * Adds one to the count for this length, starting from zero when absent; two calls with 500
     * leave 500 mapped to 2.
     */
    private void addLength(AbstractMap<Integer, Integer> unsortedLengthMap, int length){
        Integer occurrenceCount = unsortedLengthMap.get( length );
        if( occurrenceCount == null ){
            occurrenceCount = 0;
        }
        unsortedLengthMap.put( length, occurrenceCount + 1 );
    }


    public JPanel createPanel(){


        // Turns an enum name such as PROTEIN into "Protein" for the title, e.g. "Sequence Lengths
        // for 12 Protein Sequences".
        String typeString = alphabet.toString().toLowerCase();
        typeString = Character.toUpperCase( typeString.charAt( 0 ) ) + typeString.substring( 1 );
        String seqCountString = StringUtilities.commaFormat(sequenceCount);
        String title = "Sequence Lengths for " + seqCountString + " " + typeString + " Sequences";
        ContiguousBarGraphPanel barGraph = new ContiguousBarGraphPanel(lengthCounts, title, "Sequence Length", "Number of Sequences");

        // Each outline channel is half the fill channel, e.g. 255, 127, 63 becomes 127, 63, 31;
        // any other alphabet keeps the panel's default colours.
        switch(alphabet){
            case NUCLEOTIDE:
                barGraph.barFillColor = new Color( 255, 127, 63 );
                barGraph.barOutlineColor = new Color( 127, 63, 31 );
                break;
            case PROTEIN:
                barGraph.barFillColor = new Color( 63, 127, 255 );
                barGraph.barOutlineColor = new Color( 31, 63, 127 );
                break;
        }

        return barGraph;
    }

    /**
     * Builds a new panel on every call from the counts computed in the constructor.
     */
    public JComponent getComponent(){
        return createPanel();
    }

}
