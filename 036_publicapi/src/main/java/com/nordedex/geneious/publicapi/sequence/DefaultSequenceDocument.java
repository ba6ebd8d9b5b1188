/*
 * Base for sequence documents. The name and description are kept in fields, the residue string
 * sits in the inherited field store under KEY_SEQUENCE_STRING, and annotations are kept in a list.
 * toElement adds the name, description and a sequenceAnnotations list to the parent's element.
 * fromElement reads the parent's content first, then takes the name and description from top-level
 * children, or from a fields child, or falls back to fixed text. It then appends the annotations
 * it can read.
 */
package com.nordedex.geneious.publicapi.sequence;

import com.nordedex.geneious.publicapi.documents.DefaultDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SequenceDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/** A basic implementation of a SequenceDocument.
 * 
 */
public abstract class DefaultSequenceDocument extends DefaultDocument implements SequenceDocument {

    private String name = null;
    private String description = null;
    /**
     * The field store key for the residues. getSequenceString casts the stored value to String.
     */
    public static final String KEY_SEQUENCE_STRING = "sequenceString";


    protected DefaultSequenceDocument(String name, String description, String string, Date creationDate) {
        super(creationDate);
        this.name = name;
        this.description = description;
        // The residues go into the inherited field store, while the name and description stay in
        // this class's fields.
        setFieldValue(KEY_SEQUENCE_STRING, string);
    }

    protected DefaultSequenceDocument(Sequence sequence, Date creationDate) {
        this(sequence.getName(), sequence.getDescription(), sequence.getSequenceString(), creationDate);
    }

    /**
     * getSequenceAnnotations copies this list into a new one, so changes to the returned list do
     * not reach the document.
     */
    List<DefaultSequenceAnnotation> sequenceAnnotations = new ArrayList<DefaultSequenceAnnotation>();

    public List<SequenceAnnotation> getSequenceAnnotations() {
        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
        for (DefaultSequenceAnnotation annotation : sequenceAnnotations) {
            results.add(annotation);
        }
        return results;
    }

    public void addSequenceAnnotation(DefaultSequenceAnnotation annotation) {
        sequenceAnnotations.add(annotation);
    }

    /**
     * Constructs an empty sequence document.
     */
    protected DefaultSequenceDocument() {
    }

    protected DefaultSequenceDocument(Map<String, Object> fieldValues) {
        setFieldValues( fieldValues );

    }

    /**
     * The taxon name is used as both name and description, and no creation date is passed on.
     */
    protected DefaultSequenceDocument(jebl.evolution.sequences.Sequence jeblSequence) {
        name = jeblSequence.getTaxon().getName();
        description = jeblSequence.getTaxon().getName();
        setFieldValue(KEY_SEQUENCE_STRING, jeblSequence.getString());
    }

    /**
     * @see PluginDocument#getName
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @see PluginDocument#getDescription
     */
    public String getDescription() {
        return description;
    }

    /**
     * @see Sequence#getSequenceString
     */
    public String getSequenceString() {
        return (String)getFieldValue(KEY_SEQUENCE_STRING);
    }

    public void setSequenceString(String sequence) {
        setFieldValue(KEY_SEQUENCE_STRING, sequence);
    }

    public String toHTML() {
        return Sequence.Utils.toHTMLFragment(this);
    }

    public List<DocumentField> getDisplayableFields() {
        // Returns null rather than an empty list.
        return null;
    }

    public String getSummary() {
        return Sequence.Utils.toSummary(this);
    }

    @Override
    public Element toElement()
    {
        // get parent element
        Element element = super.toElement();

        // add name
        Element nameElement = new Element("name");
        nameElement.setText( name );
        element.addContent(nameElement);

        // add description
        Element descriptionElement = new Element("description");
        descriptionElement.setText( description );
        element.addContent(descriptionElement);


        Element annotations = new Element("sequenceAnnotations");
        for (DefaultSequenceAnnotation annotation : sequenceAnnotations) {
            Element child = annotation.toXML();

            annotations.addContent(child);
        }
        element.addContent(annotations);
        return element;
    }

    @Override
    public void fromElement( Element root )
    {
        // The parent is read first so that the field store, including the residues, is filled.
        super.fromElement(root);
        Element child = root.getChild("name");
        if(child != null) {
            name = child.getText();
        }
        else {
            // With no top-level name child, the name comes from a fields child. If that is also
            // absent, the literal "name" is used.
            Element fields = root.getChild("fields");
            if (fields != null) {
                name = fields.getChildText("name");
            } else {
                name = "name";
            }
        }

        child = root.getChild("description");
        if(child != null) {
            description = child.getText();
        }
        else {
            // The description uses the same fallback order, ending in the literal "description".
            Element fields = root.getChild("fields");
            if (fields != null) {
                description = fields.getChildText("description");
            } else {
                description = "description";
            }
        }
        // Annotations are appended to the existing list, and entries fromXML rejects are skipped.
        Element annotations = root.getChild("sequenceAnnotations");
        if (annotations != null) {
            for (Object object : annotations.getChildren()) {
                if (!(object instanceof Element)) continue;
                Element element = (Element)object;
                DefaultSequenceAnnotation annotation = DefaultSequenceAnnotation.fromXML(element);
                if (annotation != null) {
                    sequenceAnnotations.add(annotation);
                }
            }
        }
    }
}
