/*
 * Presents one row of a nucleotide alignment whose source sequence also carries graph data such as
 * chromatogram traces and per-residue qualities. When the inherited cache is rebuilt from a source
 * sequence, a second graph is derived from that sequence and the row's aligned characters and kept
 * in gappedGraph. Every graph accessor first calls rebuildCacheIfNecessary and then delegates to
 * that derived graph, so its answers come from the graph built against the row's aligned string,
 * not from the source sequence directly.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;

import org.jdom.Element;

class NucleotideGraphAlignmentSequence extends NucleotideAlignmentSequence implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {

    /**
     * Assigned only in buildCacheFrom within this class and null before that, so every accessor
     * calls rebuildCacheIfNecessary before reading it.
     */
    private ExtendedNucleotideGraph gappedGraph;

    public NucleotideGraphAlignmentSequence(DefaultNucleotideGraphSequence sequenceStoredInAlignmentDocument, CharSequence alignmentSequence, URN referencedDocumentUrn, int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, boolean isReferencingDocumentReversed, int sequenceIndexInReferencedSequenceListDocument) {
        super(sequenceStoredInAlignmentDocument, alignmentSequence, referencedDocumentUrn,
                referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencingDocumentReversed,
                sequenceIndexInReferencedSequenceListDocument);
    }

    public NucleotideGraphAlignmentSequence(Element e) throws XMLSerializationException {
        super(e);
    }

    /**
     * Runs the parent's cache building first, then derives the gapped graph; the source must be a
     * NucleotideGraphSequenceDocument or the cast throws ClassCastException.
     */
    protected void buildCacheFrom(SequenceDocument sequenceDocument) {
        super.buildCacheFrom(sequenceDocument);
        NucleotideGraphSequenceDocument sequence = (NucleotideGraphSequenceDocument)sequenceDocument;

        // Pairs the source graph with the aligned string, so the result can account for gap
        // columns that the source sequence lacks.
        gappedGraph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(sequence, alignmentSequence);
    }
    
    // ****** Delegate methods all below here (we use a graph with inserted gap columns to implement them) ******

    public int getChromatogramLength() {
        // Each method below follows this order: bring the cache up to date, then delegate.
        rebuildCacheIfNecessary();
        return gappedGraph.getChromatogramLength();
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        rebuildCacheIfNecessary();
        return gappedGraph.hasChromatogramValues(nucleotideStateNumber);
    }

    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition){
        rebuildCacheIfNecessary();
        return gappedGraph.getChromatogramValue(nucleotideStateNumber, graphPosition);
    }

    public boolean hasChromatogramPositionsForResidues() {
        rebuildCacheIfNecessary();
        return gappedGraph.hasChromatogramPositionsForResidues();
    }

    public int getChromatogramPositionForResidue(int residueIndex) {
        rebuildCacheIfNecessary();
        return gappedGraph.getChromatogramPositionForResidue(residueIndex);
    }

    public boolean hasSequenceQualities() {
        rebuildCacheIfNecessary();
        return gappedGraph.hasSequenceQualities();
    }

    public int getSequenceQuality(int residueIndex) {
        rebuildCacheIfNecessary();
        return gappedGraph.getSequenceQuality(residueIndex);
    }

    /**
     * Leading and trailing gap counts are taken from the derived graph rather than computed by the
     * parent class.
     */
    public int getLeadingGapsLength() {
        rebuildCacheIfNecessary();
        return gappedGraph.getLeadingGapsLength();
    }

    public int getTrailingGapsLength() {
        rebuildCacheIfNecessary();
        return gappedGraph.getTrailingGapsLength();
    }
}
