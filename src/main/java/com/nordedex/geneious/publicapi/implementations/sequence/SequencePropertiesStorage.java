package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Holds the residues, annotations and graph (chromatogram traces, positions and qualities) of a nucleotide
 * sequence, and stores the graph in XML. Also stores int and byte arrays in XML for other classes.
 * <p>
 * The graph element holds "leadingGapsLength", "trailingGapsLength", "sequenceLength" and
 * "chromatogramLength", then "qualities" and "chromatogramPositions" for the residues between the end gaps,
 * and "chromatogramValues0" to "chromatogramValues3" for the traces; each array only if the graph has it.
 */
public class SequencePropertiesStorage implements NucleotideGraph {

    private static final String LEADING_GAPS = "leadingGapsLength";
    private static final String TRAILING_GAPS = "trailingGapsLength";
    private static final String SEQUENCE_LENGTH = "sequenceLength";
    private static final String CHROMATOGRAM_LENGTH = "chromatogramLength";
    private static final String QUALITIES = "qualities";
    private static final String POSITIONS = "chromatogramPositions";
    private static final String VALUES = "chromatogramValues";

    private CharSequence sequence;
    private List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    private ExtendedNucleotideGraph graph;

    public SequencePropertiesStorage() {
    }

    /**
     * Reads the graph from an element written by {@link #toXML(String)}.
     */
    public SequencePropertiesStorage(Element element) {
        graph = deserializeGraph(element, null);
    }

    /**
     * @param sequence the residues
     * @param annotations the annotations
     * @param graph the graph of the residues; it is copied
     */
    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph) {
        this.sequence = sequence;
        this.annotations = new ArrayList<SequenceAnnotation>(annotations);
        this.graph = graph != null ? (ExtendedNucleotideGraph) DefaultNucleotideGraph.createNucleotideGraph(graph) : null;
    }

    /**
     * @return the residues, or null if none were set
     */
    public CharSequence getSequence() {
        return sequence;
    }

    /**
     * @return the annotations
     */
    public List<SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    /**
     * @param elementName the name of the element to create
     * @return an element holding the graph
     */
    public Element toXML(String elementName) {
        Element element = new Element(elementName);
        if(graph != null) {
            serializeGraph(element, graph);
        }
        return element;
    }

    /**
     * Adds the children describing the graph to the element.
     */
    public static void serializeGraph(Element element, NucleotideGraph graph) {
        int leadingGaps = graph instanceof ExtendedNucleotideGraph ? ((ExtendedNucleotideGraph) graph).getLeadingGapsLength() : 0;
        int trailingGaps = graph instanceof ExtendedNucleotideGraph ? ((ExtendedNucleotideGraph) graph).getTrailingGapsLength() : 0;
        int sequenceLength = graph.getSequenceLength();
        element.addContent(new Element(LEADING_GAPS).setText(Integer.toString(leadingGaps)));
        element.addContent(new Element(TRAILING_GAPS).setText(Integer.toString(trailingGaps)));
        element.addContent(new Element(SEQUENCE_LENGTH).setText(Integer.toString(sequenceLength)));
        element.addContent(new Element(CHROMATOGRAM_LENGTH).setText(Integer.toString(graph.getChromatogramLength())));
        if(graph.hasSequenceQualities()) {
            element.addContent(integerArrayToXML(QUALITIES, DefaultNucleotideGraph.getSequenceQualities(graph, leadingGaps, sequenceLength - trailingGaps)));
        }
        if(graph.hasChromatogramPositionsForResidues()) {
            element.addContent(integerArrayToXML(POSITIONS, DefaultNucleotideGraph.getChromatogramPositionsForResidues(graph, leadingGaps, sequenceLength - trailingGaps)));
        }
        for(int channel = 0; channel < 4; channel++) {
            if(graph.hasChromatogramValues(channel)) {
                element.addContent(integerArrayToXML(VALUES + channel, DefaultNucleotideGraph.getChromatogramValues(graph, channel)));
            }
        }
    }

    /**
     * Reads a graph from the children written by {@link #serializeGraph}.
     *
     * @param element the element holding the graph
     * @param graphIfNone returned when the element holds no graph
     * @return the graph
     */
    public static ExtendedNucleotideGraph deserializeGraph(Element element, ExtendedNucleotideGraph graphIfNone) {
        String sequenceLengthText = element.getChildText(SEQUENCE_LENGTH);
        if(sequenceLengthText == null) {
            return graphIfNone;
        }
        int[][] values = new int[4][];
        boolean hasValues = false;
        for(int channel = 0; channel < 4; channel++) {
            values[channel] = integerArrayFromXML(element.getChild(VALUES + channel));
            hasValues |= values[channel] != null;
        }
        return (ExtendedNucleotideGraph) DefaultNucleotideGraph.createNucleotideGraph(hasValues ? values : null,
                integerArrayFromXML(element.getChild(POSITIONS)),
                integerArrayFromXML(element.getChild(QUALITIES)),
                Integer.parseInt(sequenceLengthText),
                Integer.parseInt(element.getChildText(CHROMATOGRAM_LENGTH)),
                Integer.parseInt(element.getChildText(LEADING_GAPS)),
                Integer.parseInt(element.getChildText(TRAILING_GAPS)));
    }

    /**
     * @return an element of the given name holding the values separated by commas
     */
    public static Element integerArrayToXML(String elementName, int[] values) {
        StringBuilder text = new StringBuilder(values.length * 3);
        for(int i = 0; i < values.length; i++) {
            if(i > 0) {
                text.append(',');
            }
            text.append(values[i]);
        }
        return new Element(elementName).setText(text.toString());
    }

    /**
     * @return the values of an element written by {@link #integerArrayToXML}, or null if the element is null
     */
    public static int[] integerArrayFromXML(Element element) {
        if(element == null) {
            return null;
        }
        String text = element.getTextTrim();
        if(text.length() == 0) {
            return new int[0];
        }
        String[] parts = text.split(",");
        int[] values = new int[parts.length];
        for(int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    /**
     * @return an element of the given name holding the values separated by commas
     */
    public static Element byteArrayToXML(String elementName, byte[] values) {
        int[] ints = new int[values.length];
        for(int i = 0; i < values.length; i++) {
            ints[i] = values[i];
        }
        return integerArrayToXML(elementName, ints);
    }

    /**
     * @return the values of an element written by {@link #byteArrayToXML}, or null if the element is null
     */
    public static byte[] byteArrayFromXML(Element element) {
        int[] ints = integerArrayFromXML(element);
        if(ints == null) {
            return null;
        }
        byte[] values = new byte[ints.length];
        for(int i = 0; i < ints.length; i++) {
            values[i] = (byte) ints[i];
        }
        return values;
    }

    public int getChromatogramValue(int channel, int chromatogramPos) {
        return graph.getChromatogramValue(channel, chromatogramPos);
    }

    public boolean hasChromatogramValues(int channel) {
        return graph.hasChromatogramValues(channel);
    }

    public int getChromatogramPositionForResidue(int sequencePos) {
        return graph.getChromatogramPositionForResidue(sequencePos);
    }

    public boolean hasChromatogramPositionsForResidues() {
        return graph.hasChromatogramPositionsForResidues();
    }

    public int getSequenceQuality(int sequencePos) {
        return graph.getSequenceQuality(sequencePos);
    }

    public boolean hasSequenceQualities() {
        return graph.hasSequenceQualities();
    }

    public int getSequenceLength() {
        return graph.getSequenceLength();
    }

    public int getChromatogramLength() {
        return graph.getChromatogramLength();
    }
}
