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
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * This {@link com.nordedex.geneious.publicapi.documents.Document} represents one or more {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument}
 * combined into one document.  It can be used to group multiple {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument}s
 * into one {@link com.nordedex.geneious.publicapi.documents.Document} without losing the identity of each 'sub-sequence'.
 */
public abstract class ConcatenationSequence extends DocumentCollection implements SequenceDocument {
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    /**
     * Whenever this array is assigned, annotations is rebuilt from it.
     */
    private ConcatenatedSequence[] concatenatedSequences;

    //only relevant to circular documents
    private boolean isCircular;
    /**
     * True when the builder returned one more piece than there were inputs.
     */
    private boolean wasOverOrigin;
    private String nameOfSequenceOverOrigin;

    /**
     * Creates a new ConcatenationSequence with no concatenation annotations, and not circular
     * @param documentsToConcatenate the documents to concatenate
     * @param name the name of the new document to create
     * @param description the description of the new document
     */
    protected ConcatenationSequence(SequenceDocument[] documentsToConcatenate, String name, String description) {
        // Offsets accumulate piece lengths. Lengths 100, 50 and 30 give offsets 0, 100 and 150.
        int currentOffset = 0;
        concatenatedSequences = new ConcatenatedSequence[documentsToConcatenate.length];
        for (int i = 0; i < documentsToConcatenate.length; i++) {
            SequenceDocument document = documentsToConcatenate[i];
            concatenatedSequences[i] = new ConcatenatedSequence(currentOffset, document, 0, 0, Collections.emptyList());
            currentOffset = currentOffset + document.getSequenceLength();
        }
        isCircular = false;
        wasOverOrigin = false;
        nameOfSequenceOverOrigin = null;
        // wasOverOrigin is false here, so the origin position passed is always -1.
        annotations = new AnnotationBuilder(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1, null, isCircular);

        setFieldValue(KEY_NAME, name);
        setFieldValue(KEY_DESCRIPTION, description);
    }

    /**
     * Creates a new ConcatenationSequence concatenating the passed documents, constructing concatenated sequence annotations if possible.
     * @param sequencesToConcatenate the sequences to concatenate.  These must be in concatenation order.  This constructor assumes that the documents are viable for concatenation
     * @param overOriginResult whether the new result document is circular
     * @param indexOfGivenOrigin the index of the document in {@code sequencesToConcatenate} to take the origin annotation from. Should be -1 if it should not have an origin.
     * @throws DocumentOperationException if there's an issue getting the document from {@code sequencesToConcatenate}
     */
    protected ConcatenationSequence(AnnotatedPluginDocument[] sequencesToConcatenate, boolean overOriginResult, int indexOfGivenOrigin) throws DocumentOperationException {
        // Referencing the inputs lets fromXML rebuild the pieces from them when the
        // concatenatedSequences element is absent.
        for (AnnotatedPluginDocument sequenceDocument : sequencesToConcatenate) {
            addReferencedDocument(sequenceDocument);
        }
        this.concatenatedSequences = ConcatenatedSequenceBuilder.concatenateAnnotated(sequencesToConcatenate, indexOfGivenOrigin, overOriginResult);
        isCircular = overOriginResult;
        // For example, 3 inputs that produce 4 pieces mark the result as crossing the origin.
        wasOverOrigin = this.concatenatedSequences.length == sequencesToConcatenate.length+1;

        String name = DocumentUtilities.getUniqueNameForDocument("Concatenated sequences");
        String description = "Concatenation of "+sequencesToConcatenate.length+" sequences";

        setFieldValue(KEY_NAME, name);
        setFieldValue(KEY_DESCRIPTION, description);

        // An index of -1 means no origin sequence name.
        nameOfSequenceOverOrigin = indexOfGivenOrigin == -1? null : sequencesToConcatenate[indexOfGivenOrigin].getName();

        // getSequenceLength reads concatenatedSequences, so this must follow the assignment above.
        annotations = new AnnotationBuilder(concatenatedSequences, wasOverOrigin ? getSequenceLength() : -1, nameOfSequenceOverOrigin, isCircular);
    }

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    /**
     * For deserialization. annotations stays null until fromXML runs.
     */
    public ConcatenationSequence() {}

    @Override
    public Element toXML() {
        Element root = super.toXML();

        Element sequencesElement = new Element("concatenatedSequences");
        for (ConcatenatedSequence sequence : concatenatedSequences) {
            sequencesElement.addContent(sequence.toXML());
        }
        root.addContent(sequencesElement);
        // Circular flags are written only for circular documents. fromXML treats the presence of
        // wasOverOrigin as circular.
        if(isCircular) {
            Utils.addTextElement(root, "wasOverOrigin", ""+wasOverOrigin);
            if(wasOverOrigin) {
                Utils.addTextElement(root, "nameOfSequenceOverOrigin", nameOfSequenceOverOrigin);
            }
        }

        return root;
    }

    @Override
    public void fromXML(Element elem) throws XMLSerializationException {
        super.fromXML(elem);
        Element sequencesElement = elem.getChild("concatenatedSequences");
        if(sequencesElement != null) {
            List<Element> concatenatedChildren = sequencesElement.getChildren();
            concatenatedSequences = new ConcatenatedSequence[concatenatedChildren.size()];
            for (int i = 0; i < concatenatedSequences.length; i++) {
                concatenatedSequences[i] = new ConcatenatedSequence();
                concatenatedSequences[i].fromXML(concatenatedChildren.get(i));
            }
        } else {
            // no concatenated sequences element, so rebuild them from the referenced sequence documents
            List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
            for (AnnotatedPluginDocument referencedDocument : (List<AnnotatedPluginDocument>) (List) getReferencedDocuments()) {
                PluginDocument document = referencedDocument.getDocumentOrNull();
                if(DocumentType.isSequence(document)) {
                    sequenceDocuments.add((SequenceDocument)document);
                }
            }

            concatenatedSequences = new ConcatenatedSequence[sequenceDocuments.size()];
            int currentOffset = 0;
            for (int i = 0; i < sequenceDocuments.size(); i++) {
                concatenatedSequences[i] = new ConcatenatedSequence(currentOffset, sequenceDocuments.get(i), 0, 0, Collections.emptyList());
                currentOffset = currentOffset + sequenceDocuments.get(i).getSequenceLength();
            }
        }

        // When the element is absent, isCircular and wasOverOrigin keep their current values.
        String wasOverOrigin = elem.getChildText("wasOverOrigin");
        if(wasOverOrigin != null) {
            isCircular = true;
            this.wasOverOrigin = "true".equals(wasOverOrigin);
        }
        // Null when the element is absent.
        nameOfSequenceOverOrigin = elem.getChildText("nameOfSequenceOverOrigin");

        annotations = new AnnotationBuilder(concatenatedSequences, this.wasOverOrigin ? getSequenceLength() : -1, nameOfSequenceOverOrigin, isCircular);
    }

    private SequenceDocument[] getSequencesFromConcatenatedSequences() {
        SequenceDocument[] sequenceDocuments = new SequenceDocument[concatenatedSequences.length];
        for (int i = 0; i < sequenceDocuments.length; i++) {
            sequenceDocuments[i] = concatenatedSequences[i].getSequenceDocument();
        }
        return sequenceDocuments;
    }

    /**
     * Fetches the sequences that will be combined into this {@link ConcatenationSequence}
     * @return the sequences
     */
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
     * Rebuilt from the pieces on every call.
     */
    public final String getSequenceString() {
        StringBuilder toReturn = new StringBuilder();
        SequenceDocument[] sequences = getSequences();
        for (SequenceDocument sequence : sequences) {
            toReturn.append(sequence.getSequenceString());
        }
        return toReturn.toString();
    }

    public final int getSequenceLength() {
        int total = 0;
        for (SequenceDocument sequence : getSequences()) {
            total = total + sequence.getSequenceLength();
        }
        return total;
    }

    public final SequenceCharSequence getCharSequence() {
        List<SequenceCharSequence> charSequenceList = new ArrayList<SequenceCharSequence>();

        SequenceDocument[] sequences = getSequences();
        for (SequenceDocument sequence : sequences) {
            charSequenceList.add(sequence.getCharSequence());
        }

        return SequenceCharSequence.valueOf(CharSequenceUtilities.concatenate(charSequenceList));
    }

    private AnnotationBuilder annotations = null;
    /**
     * Annotations are rebuilt on every call.
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        return annotations.build();
    }

    public boolean isCircular() {
        return isCircular;
    }

}
