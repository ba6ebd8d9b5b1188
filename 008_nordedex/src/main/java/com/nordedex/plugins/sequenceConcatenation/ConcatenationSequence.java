/*
 * Presents several sequences as one, joining their residue strings end to end and moving each
 * member's annotations to its place in the joined string. Members come either from an explicit
 * array or from remembered documents, which getRememberedSequences resolves on each call.
 * computeOffsets records where each member starts and must run again whenever the members change,
 * as the constructors and fromElement do. getSequenceAnnotations adds one whole-member annotation
 * per real member and wraps each member's own annotations in OffsetedSequenceAnnotation using
 * those starts.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentCollection;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.sequence.DefaultSequenceAnnotation;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * The ConcatenationSequence is made up of multiple Sequences
 */
public class ConcatenationSequence extends DocumentCollection implements Sequence {

    /**
     * Set only by the array constructor; while null, members are read from the remembered
     * documents instead.
     */
    private Sequence[] sequences = null;
    /**
     * offsets[i] is the 0-based start of member i in the joined string, the sum of the lengths of
     * the members before it.
     */
    private int[] offsets;

    public List getDisplayableFields() {
        return new ArrayList();
    }

    public String getSummary() {
        return getDescription();
    }


    public String toHTML() {
        return Sequence.Utils.toHTMLFragment(this);
    }

    public ConcatenationSequence() {
    }

    public ConcatenationSequence(Sequence[] sequences, String name, String description) {
        this.sequences = sequences;

        setFieldValue("name", name);
        setFieldValue("description", description);

        computeOffsets();

    }

    /**
     * Array order is join order; documents whose content is not a Sequence are remembered but
     * skipped when members are resolved.
     */
    public ConcatenationSequence(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument document : documents) {
            rememberDocument(document);
        }

        String name = documents.length + " concatenated sequences";
        String desc = "Concatenation of " + documents.length + " sequences";

        setFieldValue("name", name);
        setFieldValue("description", desc);

        computeOffsets();

    }


    @Override
    public void fromElement(Element element){
        super.fromElement(element);

        // Rebuilds offsets from the members the superclass has just restored, because the offsets
        // are derived from them.
        computeOffsets();
    }


    /**
     * Returns the explicit array when present; otherwise a fresh array of the remembered documents
     * that are Sequences, in remembered order.
     */
    private Sequence[] getRememberedSequences() {
        if (sequences != null) return sequences;
        List<Sequence> seq = new ArrayList();
        for(AnnotatedPluginDocument doc : (List<AnnotatedPluginDocument>) (List) getRememberedDocuments()) {
            PluginDocument document = doc.getDocument();
            if (document instanceof Sequence) {
                seq.add((Sequence)document);
            }
        }
        return seq.toArray(new Sequence[seq.size()]);
    }

    private void computeOffsets() {
        int offset = 0;
        Sequence[] sequences = getRememberedSequences();
        offsets = new int[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            offsets[i] = offset;
            // Example: member lengths 5, 3 and 4 give offsets 0, 5 and 8.
            offset += sequences[i].getSequenceString().length();
        }
    }

    public String getName() {
        return (String) getFieldValue("name");
    }

    public String getDescription() {
        return (String) getFieldValue("description");
    }

    public String getSequenceString() {
        StringBuilder result = new StringBuilder();
        for (Sequence sequence1 : getRememberedSequences()) {
            result.append(sequence1.getSequenceString());
        }
        return result.toString();
    }

    public List getSequenceAnnotations() {
        List result = new ArrayList();
        Sequence[] sequences = getRememberedSequences();
        for (int i = 0; i < sequences.length; i++) {
            Sequence sequence = sequences[i];
            List<SequenceAnnotation> toAdd = sequence.getSequenceAnnotations();

            // Gap fillers get no whole-member annotation, but their own annotation list is still
            // appended.
            if (!(sequence instanceof SequenceOfGaps)) {
                String name = sequence.getName() + " (concatenated sequence " + (i + 1) + ")";
                DefaultSequenceAnnotation whole = new DefaultSequenceAnnotation(name, "Concatenated sequence");
                // Intervals are 1-based and inclusive: with offsets 0 and 5, a 3-residue second
                // member spans 6 to 8.
                whole.addInterval(offsets[i] + 1, offsets[i] + sequence.getSequenceString().length());
                result.add(whole);
            }
            for (SequenceAnnotation annotation : toAdd) {
                result.add(new OffsetedSequenceAnnotation(annotation, offsets[i]));
            }
        }
        return result;
    }

}
