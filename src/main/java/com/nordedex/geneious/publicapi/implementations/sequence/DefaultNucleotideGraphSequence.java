/*
 * Keeps a nucleotide sequence together with a chromatogram graph of per-state trace values,
 * residue qualities and trace positions for residues, and answers every graph query through the
 * held graph. The constructors and setSequenceAndAnnotationsAndGraph build the held graph from the
 * supplied one through createGraphCopy, while getImmutableGraph hands out the held graph itself.
 * The XML form adds a graphProperties child to the base sequence XML, and the binary form in
 * DefaultSequenceDocument reads and writes the graph field directly. checkChromatogramValidity is
 * a static probe that any NucleotideGraphSequenceDocument can be run through to enforce length,
 * index-bound and trace-position rules.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ChromatogramDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class DefaultNucleotideGraphSequence extends DefaultNucleotideSequence implements ChromatogramDocument, EditableNucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

    /**
     * The graph that chromatogram queries go to. It is null after the no-argument constructor
     * until fromXML finds a graphProperties child or DefaultSequenceDocument.readObject assigns
     * it, and the directly delegating methods throw NullPointerException while it stays null.
     */
    ExtendedNucleotideGraph graph;

    /**
     * Leaves graph null; DefaultSequenceDocument.readObject uses this and then sets the fields
     * itself.
     */
    public DefaultNucleotideGraphSequence() {
    }

    public DefaultNucleotideGraphSequence(NucleotideGraphSequenceDocument sequence, Date created) {
        super(sequence, created);
        // The base constructor has already taken the name, description, sequence and annotations,
        // so only the graph is left to set.
        graph = createGraphCopy(sequence);
    }

    public DefaultNucleotideGraphSequence(String name, String description, CharSequence charSequence, Date created, NucleotideGraph graph) {
        super(name, description, charSequence, created);
        // Checked after the base constructor has run, so a 120-residue sequence paired with a
        // graph of sequence length 119 throws here.
        if(charSequence.length() != graph.getSequenceLength()) {
            throw new IllegalArgumentException("charSequence.length()="+charSequence.length()+" graph.getSequenceLength()="+graph.getSequenceLength());
        }
        this.graph = createGraphCopy(graph);
    }

    /**
     * Adds "graphProperties" element
     * @return xml with graphProperties element
     */
    @Override
    public Element toXML() {
        Element result = super.toXML();
        // Written only when a graph is held, so a document without one produces plain nucleotide
        // XML, and fromXML then keeps its current graph.
        if(graph != null) {
            Element element = new Element(STORAGE_KEY);
            SequencePropertiesStorage.serializeGraph(element, graph);
            result.addContent(element);
        }
        return result;
    }

    @Override
    public void fromXML(Element root) throws XMLSerializationException {
        // The graph is read from its own child before the base class reads the rest; without a
        // graphProperties child the current graph, null for a fresh instance, is kept.
        Element graphElement = root.getChild(STORAGE_KEY);
        if(graphElement != null) {
            graph = SequencePropertiesStorage.deserializeGraph(graphElement, null);
        }
        super.fromXML(root);
    }

    // DEFER TO GRAPH FOR ALL THESE METHODS

    public int getChromatogramLength() {
        return graph.getChromatogramLength();
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return graph.hasChromatogramValues(nucleotideStateNumber);
    }

    public int getChromatogramValue(int nucleotideStateNumber, int chromatogramOrderPosition) {
        return graph.getChromatogramValue(nucleotideStateNumber, chromatogramOrderPosition);
    }

    public boolean hasChromatogramPositionsForResidues() {
        return graph.hasChromatogramPositionsForResidues();
    }

    public int getChromatogramPositionForResidue(int residueIndex) {
        return graph.getChromatogramPositionForResidue(residueIndex);
    }

    public boolean hasSequenceQualities() {
        return graph.hasSequenceQualities();
    }

    public int getSequenceQuality(int residueIndex) {
        return graph.getSequenceQuality(residueIndex);
    }

    /**
     * Unlike the direct delegates, these go through the static helpers, which return 0 for a null
     * graph because instanceof is false for null.
     */
    public int getLeadingGapsLength() {
        return getLeadingGapsLength(graph);
    }

    public int getTrailingGapsLength() {
        return getTrailingGapsLength(graph);
    }

    /**
     * Only graphs implementing ExtendedNucleotideGraph report leading gaps; a plain
     * NucleotideGraph, or null, counts as having none, so checkChromatogramValidity then scans
     * from index 0.
     */
    private static int getLeadingGapsLength(NucleotideGraph nucleotideGraph) {
        if(nucleotideGraph instanceof ExtendedNucleotideGraph) {
            ExtendedNucleotideGraph extendedNucleotideGraph = (ExtendedNucleotideGraph)nucleotideGraph;
            return extendedNucleotideGraph.getLeadingGapsLength();
        } else {
            return 0;
        }
    }

    /**
     * Same rule as the leading case; 0 makes the position scan run to the last residue.
     */
    private static int getTrailingGapsLength(NucleotideGraph nucleotideGraph) {
        if(nucleotideGraph instanceof ExtendedNucleotideGraph) {
            ExtendedNucleotideGraph extendedNucleotideGraph = (ExtendedNucleotideGraph)nucleotideGraph;
            return extendedNucleotideGraph.getTrailingGapsLength();
        } else {
            return 0;
        }
    }

    /**
     * Probes the graph only through its public accessors and throws IllegalArgumentException at
     * the first broken rule. For each kind of data, the first and last valid index must answer,
     * and one step outside on each end must throw IndexOutOfBoundsException.
     */
    public static void checkChromatogramValidity(NucleotideGraphSequenceDocument graph) throws IllegalArgumentException {
        SequenceCharSequence charSequence = graph.getCharSequence();
        int sequenceLength = charSequence.length();
        int leadingEndGapsLength = getLeadingGapsLength(graph);
        int trailingEndGapsLength = getTrailingGapsLength(graph);
        checkLength: {
            // Lengths must agree only when per-residue data exists; a graph with trace values
            // alone may report a different sequence length.
            if(sequenceLength !=graph.getSequenceLength() && (graph.hasSequenceQualities() || graph.hasChromatogramPositionsForResidues())) {
                throw new IllegalArgumentException(sequenceLength + " != "+graph.getSequenceLength()+": " + graph);
            }
            break checkLength;
        }

        checkHasChromatogramValues: {
            int graphLength = graph.getChromatogramLength();
            // Only the four nucleotide states 0 to 3 are probed.
            for(int nucleotideStateNumber = 0; nucleotideStateNumber < 4; nucleotideStateNumber++) {
                if(graph.hasChromatogramValues(nucleotideStateNumber)) {
                    // With graphLength 0 there is no valid index, so only the out-of-range probes
                    // run, and both -1 and 0 must throw.
                    if(graphLength > 0) {
                        graph.getChromatogramValue(nucleotideStateNumber, 0);
                        graph.getChromatogramValue(nucleotideStateNumber, graphLength-1);
                    }
                    // The IllegalArgumentException raised inside this try is not an
                    // IndexOutOfBoundsException, so it escapes the catch; only an accessor that
                    // throws counts as passing.
                    try {
                        graph.getChromatogramValue(nucleotideStateNumber,-1);
                        throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramValue("+nucleotideStateNumber+", -1): "+graph);
                    }catch(IndexOutOfBoundsException ignored) {
                        //this is OK
                    }
                    try {
                        graph.getChromatogramValue(nucleotideStateNumber,graphLength);
                        throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramValue("+nucleotideStateNumber+", "+graphLength+"): "+graph);
                    }catch(IndexOutOfBoundsException ignored) {
                        //this is OK
                    }
                }
            }
        }

        checkHasPositionsAndQualities: {
            // An UnsupportedOperationException from any accessor in this block is rethrown as
            // IllegalArgumentException by the outer catch.
            try {
                if(graph.hasChromatogramPositionsForResidues()) {
                    if(sequenceLength > 0) {
                        graph.getChromatogramPositionForResidue(0);
                        graph.getChromatogramPositionForResidue(sequenceLength-1);
                    }
                    try {
                        graph.getChromatogramPositionForResidue(-1);
                        throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramPositionForResidue(-1): "+graph);
                    }catch(IndexOutOfBoundsException ignored) {
                        //this is OK
                    }
                    try {
                        graph.getChromatogramPositionForResidue(sequenceLength);
                        throw new IllegalArgumentException("Graph didn't throw exception for getChromatogramValue("+sequenceLength+"): "+graph);
                    }catch(IndexOutOfBoundsException ignored) {
                        //this is OK
                    }
                }
                if(graph.hasSequenceQualities()) {
                    if(sequenceLength > 0) {
                        graph.getSequenceQuality(0);
                        graph.getSequenceQuality(sequenceLength-1);
                    }
                    try {
                        graph.getSequenceQuality(-1);
                        throw new IllegalArgumentException("Graph didn't throw exception for getSequenceQuality(-1): "+graph);
                    }catch(IndexOutOfBoundsException ignored) {
                        //this is OK
                    }
                    try {
                        graph.getSequenceQuality(sequenceLength);
                        throw new IllegalArgumentException("Graph didn't throw exception for getSequenceQuality("+sequenceLength+"): "+graph);
                    }catch(IndexOutOfBoundsException ignored) {
                        //this is OK
                    }
                }
                // Scans residues between the leading and trailing end gaps. A gap character must
                // map to Integer.MIN_VALUE and does not take part in the ordering. Any other
                // residue must lie in 0 to getChromatogramLength()-1 (0 passes even for an empty
                // chromatogram) and must never decrease. With length 1000, positions 10, 25, 25
                // pass, while 30 followed by 20, or a position of 1000, throws.
                if(graph.hasChromatogramPositionsForResidues()) {
                    int currentValue = 0;
                    for(int i = leadingEndGapsLength; i < sequenceLength-trailingEndGapsLength; i++) {
                        int position;
                        try {
                            position = graph.getChromatogramPositionForResidue(i);
                        }catch(IndexOutOfBoundsException e) {
                            throw new IllegalArgumentException(e);
                        }catch(UnsupportedOperationException e) {
                            throw new IllegalArgumentException(e);
                        }

                        if(charSequence.charAt(i) == '-') {
                            // gaps must have the position Integer.MIN_VALUE
                            if(position != Integer.MIN_VALUE) {
                                throw new IllegalArgumentException("Chromatogram contains invalid position data for gap character at index "+i+" value="+position);
                            }
                        }else {
                            // position == 0 is OK
                            if(position != 0 && (position < 0 || position >= graph.getChromatogramLength())) {
                                throw new IllegalArgumentException("Chromatogram contains invalid data. The graph position of base call "+i+" is not within the range of the graph (0->"+graph.getChromatogramLength()+", position="+position+")");
                            }
                            // currentValue starts at 0 and only non-gap residues update it, so a 0
                            // after any positive position fails here.
                            if(position < currentValue) {
                                throw new IllegalArgumentException("Chromatogram contains invalid data. The graph position of base call "+i+" is less than the previous base call (position="+position+", previous="+currentValue+")");
                            }
                            currentValue = position;
                        }
                    }
                }
            }catch(UnsupportedOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Override
    public final void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        // Final so subclasses cannot bypass it: the held graph covers a fixed number of residues,
        // so a 500-residue document rejects a 501-character sequence.
        // setSequenceAndAnnotationsAndGraph is the way to change the length.
        if(sequence.length() != getSequenceLength()) {
            throw new IllegalArgumentException("Can't change sequence length without updating graph for "+getClass());
        }
        super.setSequenceAndAnnotations(sequence, annotations);
    }

    public void setSequenceAndAnnotationsAndGraph(CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph) {
        // Calls the base setter directly, skipping this class's length check, since the graph is
        // replaced as well; the new sequence and graph are stored first, so the checks below
        // examine this document with its new contents.
        super.setSequenceAndAnnotations(sequence, annotations);
        this.graph = createGraphCopy(graph);
        if(graph.getSequenceLength() != sequence.length()) {
            throw new IllegalArgumentException("charSequence and graph length are not identical ("+sequence.length()+"!="+graph.getSequenceLength()+")");
        }
        checkChromatogramValidity(this);
    }


    /**
     * Returns the internal graph without copying it. Callers should not call any of the modifier methods on
     * this graph. You can use this method if you need NucleotideGraph methods but don't want a copy of the graph
     * @return The graph, without making a copy
     */
    public ExtendedNucleotideGraph getImmutableGraph() {
        return graph;
    }

    static ExtendedNucleotideGraph createGraphCopy(NucleotideGraph graphToCopy) {
        // The cast requires DefaultNucleotideGraph.createNucleotideGraph to return an
        // ExtendedNucleotideGraph; otherwise a ClassCastException is thrown.
        return (ExtendedNucleotideGraph)DefaultNucleotideGraph.createNucleotideGraph(graphToCopy);
    }

    /**
     * Name of the child element that holds the graph in toXML and fromXML.
     */
    private static final String STORAGE_KEY = "graphProperties";
}
