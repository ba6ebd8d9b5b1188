/*
 * Joins several alignments column-wise into one alignment, where each result row is a concatenated
 * sequence built from the rows with the same name in every remembered alignment. Where an
 * alignment has no row of that name, a run of gaps of that alignment's length stands in, so every
 * result row spans all alignments. computeOffsets must run after the members are set, as the
 * constructor and fromElement do, because getSequences reads both the per-alignment lengths and
 * the amino acid flag it stores.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentCollection;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.alignments.Alignment;

import org.jdom.Element;

/**
 * The SequenceAlignment is made up of multiple SequenceAlignments
 */
public class ConcatenationSequenceAlignment extends DocumentCollection implements SequenceAlignment {

    /**
     * After computeOffsets, offsets[i] holds the length of the first row of alignment i, which
     * getSequences uses as the gap-run length for absent rows.
     */
    private int[] offsets;
    /**
     * True when the first row of any remembered alignment is an amino acid sequence; it picks the
     * class of every result row.
     */
    private boolean aminoAcids = false;

    public List getDisplayableFields() {
        return new ArrayList();
    }

    public String getSummary() {
        return getDescription();
    }


    public String toHTML() {
        return SequenceAlignment.Utils.toHTMLFragment(this);
    }


    public ConcatenationSequenceAlignment() {
    }

    public ConcatenationSequenceAlignment(AnnotatedPluginDocument[] documents) {
        String name = documents.length + " concatenated sequence alignments";
        String desc = "Concatenation of " + documents.length + " sequence alignments";
        setFieldValue("name", name);
        setFieldValue("description", desc);
        for (AnnotatedPluginDocument document : documents) {
            rememberDocument(document);
        }
        computeOffsets();

    }

    @Override
    public void fromElement(Element element) {
        super.fromElement(element);
        computeOffsets();
    }

    /**
     * Resolves remembered documents afresh on each call, in remembered order, skipping any that
     * are not alignments.
     */
    private SequenceAlignment[] getRememberedAlignments() {
        List<SequenceAlignment> seq = new ArrayList();
        for(AnnotatedPluginDocument doc : (List<AnnotatedPluginDocument>) (List) getRememberedDocuments()) {
            PluginDocument document = doc.getDocument();
            if (document instanceof SequenceAlignment) {
                seq.add((SequenceAlignment)document);
            }
        }
        return seq.toArray(new SequenceAlignment[seq.size()]);
    }

    public List getSequences() {
        // The LinkedHashSet keeps each row name once, in order of first appearance across the
        // alignments, which fixes the row order of the result.
        Set allSequenceNames = new LinkedHashSet();
        SequenceAlignment[] alignments = getRememberedAlignments();
        for (SequenceAlignment alignment : alignments) {
            for (Object seq2 : alignment.getSequences()) {
                Sequence sequence = (Sequence) seq2;
                allSequenceNames.add(sequence.getName());
            }
        }
        List result = new ArrayList();
        for (Object allSequenceName : allSequenceNames) {
            String name = (String) allSequenceName;

            Sequence[] seqs = new Sequence[alignments.length];
            for (int i = 0; i < alignments.length; i++) {
                Sequence sequence = null;
                SequenceAlignment alignment = alignments[i];
                int offset = offsets[i];
                // If an alignment holds several rows with the same name, the last one found is
                // used.
                for (Object seq2 : alignment.getSequences()) {
                    Sequence thingy = (Sequence) seq2;
                    if (name.equals(thingy.getName())) {
                        sequence = thingy;
                    }
                }

                // Example: with names A and B and alignments of lengths 10 and 6, where B appears
                // only in the first, B's row becomes its 10 residues followed by a 6-gap filler.
                if (sequence == null) sequence = new SequenceOfGaps(offset, "", "");

                seqs[i] = sequence;
            }

            // The row name serves as both name and description of each result row.
            result.add(aminoAcids ? (Sequence)
                    new ConcatenationAminoAcidSequence(seqs, name, name) :
                    new ConcatenationNucleotideSequence(seqs, name, name));
        }

        return result;
    }

    /**
     * Rebuilds the rows and converts them to a jebl alignment on each call.
     */
    public Alignment getALignment() {
        return Sequence.Utils.asJeblAlignment(getSequences());
    }

    private void computeOffsets() {
        int offset = 0;
        SequenceAlignment[] alignments = getRememberedAlignments();
        offsets = new int[alignments.length];
        aminoAcids = false;
        for (int i = 0; i < alignments.length; i++) {
            offsets[i] = offset;
            // Only the first row is read, both for the length and for the residue type.
            Sequence sequenceOfAlignment = (Sequence)alignments[i].getSequences().get(0);
            if (sequenceOfAlignment instanceof AminoAcidSequence) aminoAcids = true;
            offsets[i] = sequenceOfAlignment.getSequenceString().length();
            offset += offsets[i];
        }
    }

    public String getName() {
        return (String) getFieldValue("name");
    }

    public String getDescription() {
        return (String) getFieldValue("description");
    }
}
