/*
 * Presents several sequence documents as one sequence document that is also a document collection.
 * The sequence string, length and character sequence are rebuilt on every call by joining the
 * members in order, while annotations come from a ConcatenationAnnotations object made once from
 * the concatenatedSequences array and the circular flags. Both constructors and fromXML first fill
 * that array and then rebuild the annotations, so any new path that changes the array must
 * reassign annotations after it. Name and description are kept as document field values. The
 * no-argument constructor leaves everything unset, so fromXML must run before
 * getSequenceAnnotations or the sequence getters are used.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentCollection;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Sequence document that concatenates several other sequences.
 */
public abstract class ConcatenationSequence extends DocumentCollection implements SequenceDocument {

    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";

    /**
     * One entry per member sequence, each holding its start offset in the joined sequence; the
     * builder path may add one extra entry (see wasOverOrigin).
     */
    private ConcatenatedSequence[] concatenatedSequences;

    private boolean isCircular;
    private boolean wasOverOrigin;
    private String nameOfSequenceOverOrigin;

    /**
     * Construct a new instance.
     *
     * @param sequences The sequences to concatenate
     * @param name Name for the concatenated sequences.
     * @param description Description for the concatenated sequences.
     */
    protected ConcatenationSequence(SequenceDocument[] sequences, String name, String description) {
        // Offsets accumulate from member lengths: members of length 10 and 5 start at 0 and 10,
        // giving a total length of 15.
        concatenatedSequences = new ConcatenatedSequence[sequences.length];
        int startPosition = 0;
        for (int i = 0; i < sequences.length; i++) {
            concatenatedSequences[i] = new ConcatenatedSequence(startPosition, sequences[i], 0, 0,
                Collections.<SequenceAnnotation>emptyList());
            startPosition += sequences[i].getSequenceLength();
        }
        // This constructor never builds a circular result, so no sequence is recorded as lying
        // over the origin.
        isCircular = false;
        wasOverOrigin = false;
        nameOfSequenceOverOrigin = null;

        // Because wasOverOrigin is false here, ConcatenationAnnotations always receives -1 instead
        // of a length.
        annotations = new ConcatenationAnnotations(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1,
                null, isCircular);

        setFieldValue(KEY_NAME, name);
        setFieldValue(KEY_DESCRIPTION, description);
    }

    /**
     * The documents are registered as referenced documents first, which lets fromXML rebuild the
     * members from them when the saved XML has no concatenatedSequences element.
     */
    protected ConcatenationSequence(AnnotatedPluginDocument[] sequences, boolean isCircular, int originSequenceIndex) throws DocumentOperationException {
        for(AnnotatedPluginDocument apd : sequences) {
            this.addReferencedDocument(apd);
        }
        concatenatedSequences = ConcatenatedSequenceBuilder.build(sequences, originSequenceIndex, isCircular);

        this.isCircular = isCircular;
        // The flag is set only when the builder returns one more entry than there were inputs, for
        // example 4 entries from 3 documents.
        this.wasOverOrigin = concatenatedSequences.length == (sequences.length + 1);

        String name = DocumentUtilities.getUniqueNameForDocument("Concatenated sequences");
        String description = "Concatenation of " + sequences.length + " sequences";

        setFieldValue(KEY_NAME, name);
        setFieldValue(KEY_DESCRIPTION, description);
        // An index of -1 means no origin sequence; any other value must be a valid index into
        // sequences.
        nameOfSequenceOverOrigin = (originSequenceIndex == -1) ? null : sequences[originSequenceIndex].getName();

        // getSequenceLength works here only because concatenatedSequences was assigned earlier in
        // this constructor.
        annotations = new ConcatenationAnnotations(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1,
                nameOfSequenceOverOrigin, isCircular);
    }



    /**
     * Returns a new empty list on each call, so no fields are offered for display.
     */
    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    /**
     * Needed for deserialisation; fields stay unset until fromXML runs.
     */
    public ConcatenationSequence() {
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        Element concatenatedSequencesElement = new Element("concatenatedSequences");
        for (ConcatenatedSequence cs : concatenatedSequences)
            concatenatedSequencesElement.addContent(cs.toXML());
        root.addContent(concatenatedSequencesElement);
        // wasOverOrigin is written only for circular results, and fromXML treats the presence of
        // that element as the circular marker, so these two methods must stay in step.
        if(isCircular) {
            Utils.addTextElement(root, "wasOverOrigin", wasOverOrigin + "");
            if(wasOverOrigin) {
                Utils.addTextElement(root, "nameOfSequenceOverOrigin", nameOfSequenceOverOrigin);
            }
        }
        return root;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fromXML(Element xml) throws XMLSerializationException {
        super.fromXML(xml);

        Element concatenatedSequencesElement = xml.getChild("concatenatedSequences");
        // Saved members are restored in document order, one per child element.
        if (concatenatedSequencesElement != null) {
            List childElements = concatenatedSequencesElement.getChildren();

            concatenatedSequences = new ConcatenatedSequence[childElements.size()];
            for (int i = 0; i < concatenatedSequences.length; i++) {
                concatenatedSequences[i] = new ConcatenatedSequence();
                concatenatedSequences[i].fromXML((Element)childElements.get(i));
            }
        }
        else {
            // No concatenatedSequences element - build them from the referenced documents.
            List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
            // Only referenced documents that load as SequenceDocument are used; others are
            // skipped, and the offsets are rebuilt cumulatively with no origin information.
            for (AnnotatedPluginDocument referencedDocument : (List<AnnotatedPluginDocument>)getReferencedDocuments()) {
                PluginDocument doc = referencedDocument.getDocumentOrNull();
                if (doc instanceof SequenceDocument) {
                    sequences.add((SequenceDocument)doc);
                }
            }
            concatenatedSequences = new ConcatenatedSequence[sequences.size()];
            int position =0;
            for (int i =0; i < sequences.size(); i++) {
                concatenatedSequences[i] = new ConcatenatedSequence(position, sequences.get(i), 0, 0, Collections.<SequenceAnnotation>emptyList());
                position += sequences.get(i).getSequenceLength();
            }
        }

        String wasOverOriginString = xml.getChildText("wasOverOrigin");
        // When the element is absent, isCircular and wasOverOrigin keep their current values,
        // which are false on a new instance.
        if(wasOverOriginString != null) {
            isCircular = true;
            wasOverOrigin = "true".equals(wasOverOriginString);
        }

        // Null when the element was not written, meaning no origin sequence.
        nameOfSequenceOverOrigin = xml.getChildText("nameOfSequenceOverOrigin");

        // Rebuilt last because it depends on the restored array and both flags.
        annotations = new ConcatenationAnnotations(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1,
                nameOfSequenceOverOrigin, isCircular);
    }

    private SequenceDocument[] getSequencesFromConcatenatedSequences() {
        SequenceDocument[] sequenceDocuments = new SequenceDocument[concatenatedSequences.length];
        for (int i = 0; i < sequenceDocuments.length; i++) {
            sequenceDocuments[i] = concatenatedSequences[i].getSequenceDocument();

        }
        return sequenceDocuments;
    }

    protected SequenceDocument[] getSequences() {
        return getSequencesFromConcatenatedSequences();
    }

    public String getName() {
        return (String)getFieldValue(KEY_NAME);
    }

    public String getDescription() {
        return (String)getFieldValue(KEY_DESCRIPTION);
    }

    /**
     * Built afresh on each call by appending every member's string, so repeated calls repeat the
     * full copy.
     */
    public final String getSequenceString() {
        StringBuilder sb = new StringBuilder();
        for (SequenceDocument s : getSequences()) {
            sb.append(s.getSequenceString());
        }
        return sb.toString();
    }

    /**
     * Sum of member lengths, recomputed on each call; for example, 10 + 5 = 15.
     */
    public final int getSequenceLength() {
        int length = 0;
        for (SequenceDocument s : getSequences()) {
            length += s.getSequenceLength();
        }
        return length;
    }

    public final SequenceCharSequence getCharSequence() {
        List<CharSequence> charSequences = new ArrayList<CharSequence>();
        for (SequenceDocument s : getSequences()) {
            charSequences.add(s.getCharSequence());
        }
        return SequenceCharSequence.valueOf(CharSequenceUtilities.concatenate(charSequences));
    }

    /**
     * Assigned by both constructors that take arguments and by fromXML; it stays null after the
     * no-argument constructor until fromXML runs.
     */
    private ConcatenationAnnotations annotations = null;

    /**
     * @return the annotations of the concatenated sequence.
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return annotations.getAnnotations();
    }

    public boolean isCircular() {
        return isCircular;
    }



}
