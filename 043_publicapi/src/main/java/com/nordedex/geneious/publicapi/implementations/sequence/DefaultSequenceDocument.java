/*
 * Holds a named sequence: a character sequence with its cached length, an optional description and
 * an annotation list that is created on first use and guarded by the lock on this. State leaves
 * and returns in two ways. toXML and fromXML write and read name, description, annotations and a
 * renamed char-sequence element. writeObject and readObject use a compact binary form led by a
 * flag byte that records which optional parts follow and which of three concrete classes to
 * rebuild, and they must write and read those parts in the same order. createCopy picks a concrete
 * class from the document's type, then copies the name, annotations, fields and circularity.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class DefaultSequenceDocument extends AbstractPluginDocument implements Renamable, EditableSequenceDocument, SequenceDocument {

    /**
     * Cached length of charSequence. setCharSequence keeps it in step, so getSequenceLength never
     * has to touch the char sequence.
     */
    private int sequenceLength;
    private String name = null;
    private String description = null;
    private SequenceCharSequence charSequence = null;
    /**
     * Null means no annotations. It is volatile so the unlocked null check in
     * getSequenceAnnotations sees the latest list. addSequenceAnnotation and setAnnotations change
     * it under the lock on this.
     */
    private volatile List<SequenceAnnotation> sequenceAnnotations = null;

    /**
     * Passed to charSequence.toXML to choose its XML encoding.
     */
    static boolean preferBinary = true;

    /**
     * Delegates with a null URN.
     */
    protected DefaultSequenceDocument(String name, String description, CharSequence sequence, Date date) {
        this(name, description, sequence, date, null);
    }


    /**
     * The name is required, while the description may be null.
     */
    protected DefaultSequenceDocument(String name, String description, CharSequence sequence, Date date, URN urn) {
        super(date, urn);
        if(name == null) {
            throw new IllegalArgumentException("Sequence name cannot be null");
        }
        this.name = name;
        this.description = description;
        setCharSequence(SequenceCharSequence.valueOf(sequence));
    }

    /**
     * Constructs a DefaultSequenceDocument with the same attributes as the given SequenceDocument but with the given
     * creation date
     *
     * @param doc The SequenceDocument to create from
     * @param date The creation date for the DefaultSequenceDocument
     */
    protected DefaultSequenceDocument(final SequenceDocument doc, final Date date) {
        this(doc.getName(), doc.getDescription(), doc.getCharSequence(), date);
        // Each annotation goes through the SequenceAnnotation constructor rather than being added
        // as is, and each is added through addSequenceAnnotation so the list is created on first
        // use.
        for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
            addSequenceAnnotation(new SequenceAnnotation(annotation));
        }
    }

    @Override
    public List<SequenceAnnotation> getSequenceAnnotations() {
        // This null check is outside the lock. When there are no annotations it returns the shared
        // immutable empty list, so callers must not add to the result.
        if (null == sequenceAnnotations) {
            return Collections.emptyList();
        }
        synchronized (this) {
            //this is so that annotations can be added from another thread to one that is iterating through annotations
            return new ArrayList<SequenceAnnotation>(sequenceAnnotations);
        }
    }

    /**
     * Creates the list on the first add, so a document with no annotations never holds an empty
     * list.
     */
    public synchronized void addSequenceAnnotation(final SequenceAnnotation annotation) {
        if(sequenceAnnotations == null) {
            sequenceAnnotations = new ArrayList<SequenceAnnotation>();
        }
        sequenceAnnotations.add(annotation);
    }


    /**
     * Leaves every field null or zero. readObject uses it and then fills charSequence, name,
     * description and annotations directly.
     */
    protected DefaultSequenceDocument() {
    }

    protected DefaultSequenceDocument(Sequence sequence) {
        // The taxon name serves as both name and description.
        name = sequence.getTaxon().getName();
        description = name;
        setCharSequence(SequenceCharSequence.valueOf(sequence.getString()));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    @Override
    public final int getSequenceLength() {
        return sequenceLength;
    }

    @Override
    public SequenceCharSequence getCharSequence() {
        return charSequence;
    }
    
    private void setCharSequence(SequenceCharSequence charSequence) {
        // The length is read from the new value once here, so getSequenceLength stays in step with
        // whichever char sequence was last set.
        this.charSequence = null;
        sequenceLength = charSequence.length();
        this.charSequence = charSequence;
    }

    @Override
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        // The sequence is replaced before the annotations, and both go through the same paths used
        // elsewhere, so the cached length is updated too.
        setCharSequence(SequenceCharSequence.valueOf(sequence));
        setAnnotations(annotations);
    }

    @Override
    public synchronized void setAnnotations(List<SequenceAnnotation> annotations) {
        // An empty list resets the field to null, which keeps the rule that null means no
        // annotations.
        if(annotations.isEmpty()) {
            sequenceAnnotations = null;
            return;
        }
        if(this.sequenceAnnotations == null) {
            this.sequenceAnnotations = new ArrayList<SequenceAnnotation>();
        }
        // The existing list is reused and cleared, then filled with a new SequenceAnnotation built
        // from each given one.
        sequenceAnnotations.clear();
        for(SequenceAnnotation a : annotations) {
            sequenceAnnotations.add(new SequenceAnnotation(a));
        }
    }

    @Override
    public String toHTML(){
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return super.getDisplayableFields();
    }

    @Override
    public Element toXML() {
        // The name is always written, the description only when non-null, the annotations only
        // when present and non-empty, and the char sequence last.
        Element doc = super.toXML();
        final Element nameElement = new Element("name");
        nameElement.setText(getName());
        doc.addContent(nameElement);
        if (description != null) {
            final Element descEl = new Element("description");
            descEl.setText(description);
            doc.addContent(descEl);
        }
        if(sequenceAnnotations != null) {
            synchronized (this) {
                // Emptiness is checked again inside the lock, because another thread may change
                // the list between the unlocked null check and this point.
                if(!sequenceAnnotations.isEmpty()) {
                    doc.addContent(sequenceAnnotationsToXML("sequenceAnnotations", sequenceAnnotations));
                }
            }
        }
        Element charSequenceElement;
        try {
            charSequenceElement = charSequence.toXML(preferBinary);
        } catch (XMLSerializationException e) {
            // The checked serialization failure is rethrown unchecked, since toXML declares no
            // exceptions.
            throw new RuntimeException(e);
        }
        // The element must arrive with this root name. It is renamed to "charSequence", the child
        // that fromXML looks up.
        if(!"XMLSerialisableRootElement".equals(charSequenceElement.getName())) {
            throw new RuntimeException("We expect SequenceCharSequence to always use ROOT_ELEMENT_NAME");
        }
        charSequenceElement.setName("charSequence");
        doc.addContent(charSequenceElement);

        return doc;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);

        // Name lookup falls back in order: a "name" child, then the "name" text under a "fields"
        // child, then the literal "name".
        Element nameEl = element.getChild("name");
        if (nameEl != null) {
            name = nameEl.getText();
        } else {
            Element fieldsEl = element.getChild("fields");
            if (fieldsEl != null) {
                name = fieldsEl.getChildText("name");
            } else {
                name = "name";
            }
        }

        // Description uses the same fallback, but ends at null instead of a default.
        Element descEl = element.getChild("description");
        if (descEl != null) {
            description = descEl.getText();
        } else {
            Element fieldsEl = element.getChild("fields");
            if (fieldsEl != null) {
                description = fieldsEl.getChildText("description");
            } else {
                description = null;
            }
        }

        // annotationsFromXML returns an immutable empty list when the element is missing. Setting
        // that to null keeps the rule that null means none and ensures that list is never kept.
        sequenceAnnotations = annotationsFromXML(element.getChild("sequenceAnnotations"));
        if(sequenceAnnotations.isEmpty()) {
            sequenceAnnotations = null;
        }
        
        // A "charSequence" child is preferred. Without one, the sequence comes from the
        // "sequenceString" field, and if that is also missing an exception naming the document is
        // thrown.
        Element charSequenceElement = element.getChild("charSequence");
        if(charSequenceElement != null) {
            SequenceCharSequence charSequence = SequenceCharSequence.fromXml(charSequenceElement);
            setCharSequence(charSequence);
        }
        else {
            String sequenceString = (String)getFieldValue("sequenceString");//This needs to handle old files
            if(sequenceString == null) {
                throw new XMLSerializationException("No sequence data found for " + name);
            }
            setCharSequence(SequenceCharSequence.valueOf(sequenceString));
        }
        // The field is cleared in both branches, so the sequence is held only in charSequence and
        // not also as a field value.
        setFieldValue("sequenceString", null);
    }

    /**
     * Takes a list of SequenceAnnotations and wraps copies of them in an XML element.
     *
     * @param elementList The name of the element to create.
     * @param annotationsList The list of annotations.
     * @return The element containing the XML of each annotation.
     */
    public static Element sequenceAnnotationsToXML(String elementList, List<SequenceAnnotation> annotationsList){
        // Each annotation is passed through the SequenceAnnotation constructor before toXML, so
        // the caller's objects are not serialized directly.
        Element doc = new Element(elementList);
        for (SequenceAnnotation a : annotationsList) {
            doc.addContent(new SequenceAnnotation(a).toXML());
        }
        return doc;
    }

    /**
     * Recreates the annotations from the XML of an sequenceAnnotations Element.
     * @param sequenceAnnotationsElement The sequence annotations element.
     * @return The is a List of SequenceAnnotation objects, which is empty if the element is null.
     * @throws XMLSerializationException
     */
    public static List<SequenceAnnotation> annotationsFromXML(Element sequenceAnnotationsElement) throws XMLSerializationException{
        if (sequenceAnnotationsElement != null) {
            List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>();
            List<?> list = sequenceAnnotationsElement.getChildren();

            // i counts only Element children. Memory is checked before the 1st, 101st, 201st and
            // so on, so 250 annotations give three checks, at indices 0, 100 and 200.
            int i = 0;
            for (Object o : list) {
                if (o instanceof Element) {
                    if(i++ % 100 == 0) {
                        //check memory every so often rather than failing only at the very end
                        XMLSerializer.ensureMemoryAvailable(0);
                    }
                    SequenceAnnotation annotation = new SequenceAnnotation((Element)o);
                    sequenceAnnotations.add(annotation);
                }
            }
            return sequenceAnnotations;
        } else {
            // The empty list is immutable, so callers that want to add must make their own list.
            return Collections.emptyList();
        }
    }

    @Override
    public boolean isCircular() {
        // Circularity is stored as whether the field is present. setCircular stores "true" or
        // removes the value, so any non-null value reads as circular.
        return getFieldValue("isCircular") != null;
    }

    @Override
    public void setCircular(boolean circular) {
        setFieldValue("isCircular", circular ? "true" : null);
    }

    public final boolean isStandardImplementation() {
        Class<?> currentClass = getClass();
        // The classes are compared exactly, so a subclass of any of the three concrete classes
        // returns false.
        return currentClass == DefaultNucleotideSequence.class ||
                currentClass == DefaultNucleotideGraphSequence.class ||
                currentClass == DefaultAminoAcidSequence.class;

    }


    public void writeObject(GeneiousObjectOutputStream doos, ProgressListener progressListener) throws IOException {
        writeObject((DataOutput)doos, progressListener);
    }

    /**
     * Only the three exact classes can be written, because readObject can only rebuild those
     * three.
     */
    public void writeObject(DataOutput output, ProgressListener progressListener) throws IOException {
        if (!isStandardImplementation()) {
            throw new IllegalStateException("Can't call writeObject on extended SequenceDocument implementations");
        }

        boolean isGraph = getClass() == DefaultNucleotideGraphSequence.class;
        boolean isAmino = getClass() == DefaultAminoAcidSequence.class;
        // Flag byte layout: the low two bits hold the format version, written as 0. Bit 4 means
        // amino acid, 8 graph, 16 annotations, 32 properties, 64 non-empty name and 128
        // description. For example, a graph sequence with a name and annotations but no properties
        // or description gives 8+16+64 = 88.
        boolean hasAnnotations = sequenceAnnotations != null && !sequenceAnnotations.isEmpty();
        // An empty name is not written, and readObject restores it as "".
        boolean hasName = name.length() > 0;
        int flags = 0;
        if (isAmino) {
            flags |= 4;
        }
        if (isGraph) {
            flags |= 8;
        }
        if (hasAnnotations) {
            flags |= 16;
        }

        if (hasName) {
            flags |= 64;
        }
        if (hasProperties()) {
            flags |= 32;
        }
        if (description != null) {
            flags |= 128;
        }
        // writeByte keeps the low eight bits, so all flags up to 128 fit in one byte.
        output.writeByte(flags);

        // Parts follow the flag byte in a fixed order: char sequence, name, description,
        // annotation count and annotations, properties XML, graph. readObject reads them in
        // exactly this order.
        charSequence.writeObject(output, progressListener);
        
        if (hasName) {
            DataInputOutputUtilities.writeUTF(output, name);
        }

        if (description != null) {
            DataInputOutputUtilities.writeUTF(output, description);
        }

        if (hasAnnotations) {
            output.writeInt(sequenceAnnotations.size());
            for (SequenceAnnotation sequenceAnnotation : sequenceAnnotations) {
                sequenceAnnotation.writeObject(output);
            }
        }

        if (hasProperties()) {
            DataInputOutputUtilities.writeUTF(output, StringUtilities.formatElement(super.toXML())); //super.toXML() returns the field values of this extended class
        }

        if (isGraph) {
            // The graph data comes last, and only for the graph class.
            DefaultNucleotideGraph.writeObject(output, ((DefaultNucleotideGraphSequence)this).graph);
        }
    }

    public static DefaultSequenceDocument readObject(GeneiousObjectInputStream dois) throws XMLSerializationException {
        return readObject((DataInput)dois);
    }
    
    public static DefaultSequenceDocument readObject(DataInput input) throws XMLSerializationException {
        try {
            byte flags = input.readByte();
            // The low two bits hold the format version. Anything above 0 is rejected before
            // reading further.
            int version = flags & 3;
            if(version > 0) {
                throw new RuntimeException("Document from future version " + version + ". Core Geneious should have filtered this out already");
            }

            boolean isAmino = (flags & 4) != 0;
            boolean isGraph = (flags & 8) != 0;
            boolean hasName = (flags & 64) != 0;
            boolean hasMetadata = (flags & 32) != 0;
            boolean hasDescription = (flags & 128) != 0;
            boolean hasAnnotations = (flags & 16) != 0;
            DefaultSequenceDocument sd;
            // The amino bit is tested first, so it wins if both type bits are set. writeObject
            // never sets both, because a document has exactly one class.
            if(isAmino) {
                sd = new DefaultAminoAcidSequence();
            }
            else if(isGraph) {
                sd = new DefaultNucleotideGraphSequence();
            }
            else {
                sd = new DefaultNucleotideSequence();
            }
            // setCharSequence is used rather than a direct assignment so the cached length is set.
            sd.setCharSequence(SequenceCharSequence.readObject(input));

            sd.name = hasName ? DataInputOutputUtilities.readUTF(input) : "";

            sd.description = hasDescription ? DataInputOutputUtilities.readUTF(input) : null;

            if (hasAnnotations) {
                int size = input.readInt();
                // A count of zero leaves the annotations null. writeObject only sets the flag when
                // the list is non-empty.
                if (size > 0) {
                    List<SequenceAnnotation> sequenceAnnotations = new ArrayList<SequenceAnnotation>(size);
                    for (int i = 0; i < size; i++) {
                        sequenceAnnotations.add(SequenceAnnotation.readObject(input));
                    }
                    sd.sequenceAnnotations = sequenceAnnotations;
                }
            }

            if (hasMetadata) {
                String metadataElement = DataInputOutputUtilities.readUTF(input);
                // Only the superclass part of fromXML runs, restoring the stored field values.
                // This class's fromXML would reset the name and description and demand sequence
                // data that this XML does not carry.
                sd.superFromXML(parseXml(metadataElement));
            }

            if (isGraph) {
                ((DefaultNucleotideGraphSequence)sd).graph = DefaultNucleotideGraph.readObject(input);
            }

            return sd;
        }
        catch (IOException e) {
            // Stream failures reach the caller as XMLSerializationException.
            throw new XMLSerializationException(e);
        }
    }

    /**
     * Lets the static readObject reach the superclass fromXML, bypassing the override in this
     * class.
     */
    private void superFromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
    }

    /**
     * Shared by all instances. Every use is inside the synchronized block in parseXml.
     */
    private static final FastSaxBuilder saxBuilder = new FastSaxBuilder();

    /**
     * Malformed XML becomes XMLSerializationException, while an IOException while reading the
     * in-memory string is rethrown unchecked.
     */
    private static Element parseXml(String xml) throws XMLSerializationException {
        try {
            synchronized (saxBuilder) {
                return saxBuilder.build(new StringReader(xml)).getRootElement();
            }
        }
        catch (JDOMException e) {
            throw new XMLSerializationException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DefaultSequenceDocument createCopy() {
        DefaultSequenceDocument copy;
        // The exact class DefaultNucleotideGraphSequence is tested before the general graph
        // interface, so it is copied with its immutable graph. Other graph documents go through
        // the document-based constructor. Any type not matched here throws
        // UnsupportedOperationException.
        if(this instanceof AminoAcidSequenceDocument) {
            copy = new DefaultAminoAcidSequence("", getDescription(), getCharSequence(), getCreationDate());
        }
        else if(this instanceof DefaultNucleotideGraphSequence) {
            DefaultNucleotideGraphSequence graphDoc = (DefaultNucleotideGraphSequence)this;
            copy = new DefaultNucleotideGraphSequence("", getDescription(), getCharSequence(), getCreationDate(), graphDoc.getImmutableGraph());
        }
        else if(this instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphDoc = (NucleotideGraphSequenceDocument)this;
            copy = new DefaultNucleotideGraphSequence(graphDoc, getCreationDate());
        }
        else if(this instanceof NucleotideSequenceDocument){
            copy = new DefaultNucleotideSequence("", getDescription(), getCharSequence(), getCreationDate());
        }
        else {
            throw new UnsupportedOperationException();
        }

        // Copies are built with an empty name, and the real name is set afterwards.
        copy.setName(getName());
        if(sequenceAnnotations != null) {
            // Assigning a fresh list first discards any annotations the chosen constructor may
            // have added. The copy then holds exactly one new SequenceAnnotation built from each
            // of this document's annotations.
            copy.sequenceAnnotations = new ArrayList<SequenceAnnotation>(sequenceAnnotations.size());
            for(SequenceAnnotation a : sequenceAnnotations) {
                copy.addSequenceAnnotation(new SequenceAnnotation(a));
            }
        }
        if(hasProperties()) {
            // Document fields are copied only when this document has properties.
            SequenceExtractionUtilities.copyDocumentFields(this, copy, false);
        }
        // Circularity is applied last, after any field copy, so the copy's flag matches this
        // document's.
        copy.setCircular(isCircular());
        return copy;
    }
}
