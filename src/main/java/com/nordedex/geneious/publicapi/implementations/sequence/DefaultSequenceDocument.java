/*
 * Base document for named sequences: it keeps a name, an optional description, a
 * SequenceCharSequence with its cached length, optional annotations, an optional track manager and
 * referenced document URNs. It renders these as XML or as a compact binary stream. fromXML also
 * accepts layouts in which the name, description and sequence sit under fields. The binary form is
 * allowed only for the three standard classes; it starts with one flags byte naming the parts that
 * follow, and readObject reads them in writeObject's order. Annotation and URN lists are guarded
 * by this object's lock and handed out as copies.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class DefaultSequenceDocument extends AbstractPluginDocument implements SequenceDocument, EditableSequenceDocument, Renamable, SequenceTrack.Manager.Provider {

    /**
     * Length of sequenceCharSequence, set together with it in setSequenceCharSequence;
     * getSequenceLength reads only this.
     */
    private int seqLength;
    private String name = null;
    private String description = null;
    private SequenceCharSequence sequenceCharSequence = null;
    /**
     * Null means no annotations. Writers hold this object's lock, and getSequenceAnnotations reads
     * the volatile reference before locking so it can skip the lock when there are none.
     */
    private volatile List<SequenceAnnotation> sequenceAnnotations = null;
    /**
     * The sequence's tracks; null until a track manager is first asked for to add tracks.
     */
    private SequenceTrack.Manager<SequenceAnnotation> trackManager = null;
    /**
     * The URNs of documents this sequence refers to; a document holding the sequence rewrites them when it
     * is copied.
     */
    private final List<URN> referencedDocumentUrns = new ArrayList<URN>();
    /**
     * Found from the sequence on first use; cleared when the sequence or its circularity changes.
     */
    private volatile SequenceGapInformation sequenceGapInformation = null;
    /**
     * Passed to SequenceCharSequence.toXML by toXML; being static and non-final, one setting
     * applies to every document.
     */
    static boolean FILE_SERIALIZATION_ENABLED = true;

    private static final String KEY_SEQUENCE_STRING = "sequenceString";
    private static final String IS_CIRCULAR = "isCircular";
    private static final String TRACKS = "tracks";
    private static final String REFERENCED_DOCUMENT_URN = "referencedDocumentUrn";

    protected DefaultSequenceDocument(String name, String description, CharSequence sequence, Date created) {
        this(name, description, sequence, created, null);
    }

    protected DefaultSequenceDocument(String name, String description, CharSequence sequence, Date created, URN urn) {
        super(created, urn);
        // The name is required; the description may be null.
        if(name == null) {
            throw new IllegalArgumentException("Sequence name cannot be null");
        }
        this.name = name;
        this.description = description;
        setSequenceCharSequence(SequenceCharSequence.valueOf(sequence));
    }

    protected DefaultSequenceDocument(SequenceDocument sequence, Date created) {
        this(sequence.getName(), sequence.getDescription(), sequence.getCharSequence(), created);
        // Each annotation is added as a new SequenceAnnotation, so the source document's list is
        // not shared.
        for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            addSequenceAnnotation(new SequenceAnnotation(annotation));
        }
    }

    /**{@inheritDoc}
     */
    public List<SequenceAnnotation> getSequenceAnnotations()  {
        // Unlocked fast path: a null list gives the immutable empty list. Otherwise the caller
        // gets a copy made under the lock and cannot change the stored list.
        if(sequenceAnnotations == null) {
            return Collections.emptyList();
        }
        synchronized (this) {
            return new ArrayList<SequenceAnnotation>(sequenceAnnotations);
        }
    }

    public synchronized void addSequenceAnnotation(SequenceAnnotation annotation) {
        // The list is created on the first add.
        if(sequenceAnnotations == null) {
            sequenceAnnotations = new ArrayList<SequenceAnnotation>();
        }
        sequenceAnnotations.add(annotation);
    }

    protected DefaultSequenceDocument() {}

    protected DefaultSequenceDocument(Sequence jeblSequence) {
        // The taxon name serves as both name and description, and the implicit no-argument base
        // constructor is used.
        name = jeblSequence.getTaxon().getName();
        description = name;
        setSequenceCharSequence(SequenceCharSequence.valueOf(jeblSequence.getString()));
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @param description the new description, or null for none
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    public final int getSequenceLength() {
        return seqLength;
    }

    public SequenceCharSequence getCharSequence() {
        return sequenceCharSequence;
    }

    private void setSequenceCharSequence(SequenceCharSequence sequence) {
        // Clears the cached gap information, which was built from the old sequence, and keeps
        // seqLength equal to the new length; a null argument throws NullPointerException when its
        // length is read.
        sequenceCharSequence = null;
        sequenceGapInformation = null;
        seqLength = sequence.length();
        sequenceCharSequence = sequence;
    }

    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        // Replaces the sequence first, which also clears the gap cache, and then the annotations.
        this.setSequenceCharSequence(SequenceCharSequence.valueOf(sequence));

        this.setAnnotations(annotations);
    }

    public synchronized void setAnnotations(List<SequenceAnnotation> annotations) {
        // An empty list is stored as null, the same no-annotations state the readers test for; a
        // null argument throws NullPointerException.
        if(annotations.isEmpty()) {
            sequenceAnnotations = null;
            return;
        }
        if(sequenceAnnotations == null) {
            sequenceAnnotations = new ArrayList<SequenceAnnotation>();
        }
        // The stored list object is cleared and refilled, so copies already handed out by
        // getSequenceAnnotations are unaffected.
        this.sequenceAnnotations.clear();
        for(SequenceAnnotation annotation : annotations) {
            sequenceAnnotations.add(new SequenceAnnotation(annotation));
        }
    }

    /**
     * @return the gaps of this sequence, found on first use
     */
    public SequenceGapInformation getSequenceGapInformation() {
        // The volatile field is read once into a local, so this cannot return null even if
        // setSequenceCharSequence or setCircular clears the cache meanwhile. Two threads may each
        // build the information, and the last write is kept.
        SequenceGapInformation information = sequenceGapInformation;
        if(information == null) {
            information = new SequenceGapInformation(getCharSequence(), isCircular());
            sequenceGapInformation = information;
        }
        return information;
    }

    /**
     * @return the URNs of documents this sequence refers to
     */
    public synchronized List<URN> getReferencedDocumentUrns() {
        return new ArrayList<URN>(referencedDocumentUrns);
    }

    public synchronized void addReferencedDocumentUrn(URN urn) {
        referencedDocumentUrns.add(urn);
    }

    public synchronized void clearReferencedDocumentUrns() {
        referencedDocumentUrns.clear();
    }

    /**
     * @return whether the document holds anything besides its sequence, name, description, annotations and
     *         graph: a URN, field values, displayable fields, tracks or referenced document URNs. The binary
     *         form carries these as XML.
     */
    public boolean hasProperties() {
        // getTrackManager(true) returns null when there are no tracks, so this check never creates
        // a manager.
        if(getURN() != null || !super.getDisplayableFields().isEmpty() || getTrackManager(true) != null) {
            return true;
        }
        synchronized (this) {
            if(!referencedDocumentUrns.isEmpty()) {
                return true;
            }
        }
        // Field values appear as children of the fields element in the base class's XML, which is
        // built here just for this check.
        Element fields = super.toXML().getChild("fields");
        return fields != null && !fields.getChildren().isEmpty();
    }

    public synchronized SequenceTrack.Manager<SequenceAnnotation> getTrackManager(boolean nullIfNone) {
        // With nullIfNone, a missing or empty manager yields null; otherwise a manager is created
        // on first request and kept.
        if(nullIfNone && (trackManager == null || trackManager.isEmpty())) {
            return null;
        }
        if(trackManager == null) {
            trackManager = new SequenceTrack.Manager<SequenceAnnotation>();
        }
        return trackManager;
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        return super.getDisplayableFields();
    }

    @Override
    public Element toXML() {
        // Child order: base XML, name, optional description, annotations when non-empty, tracks
        // and URNs, then charSequence.
        Element element = super.toXML();
        Element nameElement = new Element("name");
        nameElement.setText(name);
        element.addContent(nameElement);
        if(description != null) {
            Element descriptionElement = new Element("description");
            descriptionElement.setText(description);
            element.addContent(descriptionElement);
        }
        if(sequenceAnnotations != null) {
            synchronized (this) {
                // Emptiness is tested under the lock, since the list can change after the unlocked
                // null test.
                if(!sequenceAnnotations.isEmpty()) {
                    Element annotations = sequenceAnnotationsToXML("sequenceAnnotations", sequenceAnnotations);
                    element.addContent(annotations);
                }
            }
        }
        addTracksAndReferencedUrns(element);
        Element charSequenceElement;
        try {
            charSequenceElement = sequenceCharSequence.toXML(FILE_SERIALIZATION_ENABLED);
        } catch (XMLSerializationException e) {
            // Not expected to happen
            throw new RuntimeException(e);
        }
        // fromXML finds the sequence under the name charSequence, so the element is renamed; this
        // check ensures the name being replaced is the expected root name.
        if (!"XMLSerialisableRootElement".equals(charSequenceElement.getName())) {
            throw new RuntimeException("We expect SequenceCharSequence to always use ROOT_ELEMENT_NAME");
        }
        charSequenceElement.setName("charSequence");
        element.addContent(charSequenceElement);
        return element;
    }

    @Override
    public void fromXML(Element root) throws XMLSerializationException {
        super.fromXML(root);
        // The name comes from a name child, else from a name entry under fields, else the literal
        // text "name"; when fields exists but has no name entry, getChildText gives null.
        Element child = root.getChild("name");
        if(child != null) {
            name = child.getText();
        }else {
            Element fieldsElement = root.getChild("fields");
            if(fieldsElement != null) {
                name = fieldsElement.getChildText("name");
            }else {
                name = "name";
            }            
        }

        child = root.getChild("description");
        if(child != null) {
            description = child.getText();
        }else {
            // Same fallback as for the name, but with null as the last resort.
            Element fieldsElement = root.getChild("fields");
            if(fieldsElement != null) {
                description = fieldsElement.getChildText("description");
            }else {
                description = null;
            }
        }

        Element annotations = root.getChild("sequenceAnnotations");
        // annotationsFromXML returns an empty list for a missing element, and that is stored as
        // null.
        sequenceAnnotations = annotationsFromXML(annotations);
        if(sequenceAnnotations.isEmpty()) {
            sequenceAnnotations = null;
        }
        // Tracks and URNs are replaced, not merged, so a missing tracks child leaves no track
        // manager.
        readTracksAndReferencedUrns(root);
        Element charSequenceElement = root.getChild("charSequence");
        if(charSequenceElement != null) {
            setSequenceCharSequence(SequenceCharSequence.fromXml(charSequenceElement));
        }else {
            // Without a charSequence child, the sequence must come from the sequenceString field
            // that super.fromXML loaded; otherwise the document is rejected.
            String sequenceString = (String) getFieldValue(KEY_SEQUENCE_STRING);
            if(sequenceString == null) {
                throw new XMLSerializationException("No sequence data found for "+name);
            }
            setSequenceCharSequence(SequenceCharSequence.valueOf(sequenceString));
        }
        // Cleared in both branches so the sequence is kept only in sequenceCharSequence and not
        // also as a field.
        setFieldValue(KEY_SEQUENCE_STRING, null);
    }

    public static Element sequenceAnnotationsToXML(String elementName, List<SequenceAnnotation> annotations) {
        Element annotationsElement = new Element(elementName);
        for(SequenceAnnotation annotation : annotations) {
            // serialize a copy of each annotation
            SequenceAnnotation defaultAnnotation = new SequenceAnnotation(annotation);
            Element child = defaultAnnotation.toXML();
            annotationsElement.addContent(child);
        }
        return annotationsElement;
    }

    public static List<SequenceAnnotation> annotationsFromXML(Element annotationsElement) throws XMLSerializationException {
        if(annotationsElement != null) {
            List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
            int count = 0;
            for (Object object : annotationsElement.getChildren()) {
                // Non-element children are skipped and not counted; count++ % 100 == 0 holds for
                // the 1st, 101st, 201st element and so on, so memory is checked before the first
                // annotation and then after every 100.
                if (object instanceof Element) {
                    // check available memory every 100 annotations
                    if (count++ % 100 == 0) {
                        XMLSerializer.ensureMemoryAvailable(0);
                    }            
                    results.add(new SequenceAnnotation((Element) object));
                }
            }
            return results;
        }
        // Immutable empty list when the element is absent; fromXML turns it into null.
        return Collections.emptyList();
    }

    public boolean isCircular() {
        // Circularity is stored as a field value: any non-null value means circular, and
        // setCircular stores "true" or removes the field with null.
        return getFieldValue(IS_CIRCULAR) != null;
    }

    public void setCircular(boolean isCircular) {
        // The gap information is built with the circular flag, so it must be rebuilt.
        sequenceGapInformation = null;
        setFieldValue(IS_CIRCULAR, isCircular ? "true" : null);
    }

    public final boolean isStandardImplementation() {
        // Exact class comparison: a subclass of any of these three counts as non-standard and
        // cannot use the binary form.
        Class<? extends DefaultSequenceDocument> clazz = getClass();
        return clazz == DefaultNucleotideSequence.class || clazz == DefaultNucleotideGraphSequence.class || clazz == DefaultAminoAcidSequence.class;
    }

    public void writeObject(GeneiousObjectOutputStream out, ProgressListener progressListener) throws IOException {
        if(!isStandardImplementation()) {
            throw new IllegalStateException("Can't call writeObject on extended SequenceDocument implementations");
        }
        boolean isGraph = getClass() == DefaultNucleotideGraphSequence.class;
        boolean isAminoAcid = this.getClass() == DefaultAminoAcidSequence.class;
        boolean hasAnnotations = sequenceAnnotations != null && !sequenceAnnotations.isEmpty();
        // An empty name is not written, and readObject restores it as an empty string; a null name
        // throws NullPointerException here.
        boolean hasName = name.length() > 0;
        // The low two bits carry the format version and each higher bit flags one optional part; a
        // named, described amino-acid sequence with nothing else gives 0x04|0x40|0x80 = 0xC4.
        int flags = BINARY_SERIALIZATION_VERSION;
        if(isAminoAcid) {
            flags |= IS_AMINO_ACID_MASK;
        }
        if(isGraph) {
            flags |= HAS_GRAPH_MASK;
        }
        if(hasAnnotations) {
            flags |= HAS_ANNOTATIONS_MASK;
        }
        if(hasName) {
            flags |= HAS_NAME_MASK;
        }
        if(hasProperties()) {
            flags |= HAS_PROPERTIES_MASK;
        }
        if(description != null) {
            flags |= HAS_DESCRIPTION_MASK;
        }
        out.writeByte(flags);
        // Stream order: flags, sequence, name, description, annotation count and annotations,
        // properties XML, graph; readObject reads exactly this order.
        sequenceCharSequence.writeObject(out, progressListener);
        if(hasName) {
            out.writeUTF(name);
        }
        if(description != null) {
            out.writeUTF(description);
        }
        if(hasAnnotations) {
            out.writeInt(sequenceAnnotations.size());
            for(SequenceAnnotation annotation : sequenceAnnotations) {
                annotation.writeObject(out);
            }
        }
        if(hasProperties()) {
            // Only the base-class fields, tracks and URNs go into this XML; the name, sequence and
            // annotations are already in the stream.
            Element e = super.toXML();
            addTracksAndReferencedUrns(e);
            String xml = StringUtilities.formatElement(e);
            out.writeUTF(xml);
        }
        if(isGraph) {
            DefaultNucleotideGraphSequence g = (DefaultNucleotideGraphSequence)this;
            // Reads the subclass field directly, which works because both classes share a package.
            DefaultNucleotideGraph.writeObject(out, g.graph);
        }
    }

    public static DefaultSequenceDocument readObject(GeneiousObjectInputStream in) throws XMLSerializationException {
        try {
            // readByte is signed, so 0xC4 arrives as -60; the masks still work because sign
            // extension keeps the low eight bits, giving version 0 with the amino-acid, name and
            // description flags set.
            int flags = in.readByte();
            int version = flags & VERSION_MASK;
            // writeObject only writes version 0, so a higher value comes from a newer format and
            // is refused.
            if(version > BINARY_SERIALIZATION_VERSION) {
                throw new RuntimeException("Document from future version "+version+". Core Geneious should have filtered this out already");
            }
            boolean isAminoAcid = (flags & IS_AMINO_ACID_MASK) != 0;
            boolean isGraph = (flags & HAS_GRAPH_MASK) != 0;
            boolean hasName = (flags & HAS_NAME_MASK) != 0;
            boolean hasProperties = (flags & HAS_PROPERTIES_MASK) != 0;
            boolean hasDescription = (flags & HAS_DESCRIPTION_MASK) != 0;
            boolean hasAnnotations = (flags & HAS_ANNOTATIONS_MASK) != 0;

            DefaultSequenceDocument seq;
            // Amino acid is tested before graph; writeObject never sets both flags.
            if(isAminoAcid) {
                seq = new DefaultAminoAcidSequence();
            } else if(isGraph) {
                seq = new DefaultNucleotideGraphSequence();
            } else {
                seq = new DefaultNucleotideSequence();
            }
            seq.setSequenceCharSequence(SequenceCharSequence.readObject(in));
            // Fields are assigned directly rather than through the constructors, so no null-name
            // check applies.
            seq.name = hasName ? in.readUTF() : "";
            seq.description = hasDescription ? in.readUTF() : null;
            if(hasAnnotations) {
                int count = in.readInt();
                // A count of 0 leaves sequenceAnnotations null, the no-annotations state.
                if(count > 0) {
                    List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(count);
                    for(int i = 0; i < count; i++) {
                        annotations.add(SequenceAnnotation.readObject(in));
                    }
                    seq.sequenceAnnotations = annotations;
                }
            }
            if(hasProperties) {
                String xml = in.readUTF();
                // Goes through the base class's fromXML instead of this class's, because the
                // properties XML has no charSequence child or sequenceString field and this
                // class's fromXML would throw.
                seq.callSuperFromXml(parseElement(xml));
            }
            if(isGraph) {
                DefaultNucleotideGraphSequence g = (DefaultNucleotideGraphSequence)seq;
                // The graph comes last in the stream and is assigned without running
                // checkChromatogramValidity.
                g.graph = DefaultNucleotideGraph.readObject(in);
            }
            return seq;
        } catch (IOException e) {
            // Stream errors are reported through the declared XMLSerializationException.
            throw new XMLSerializationException(e);
        }
    }

    private void callSuperFromXml(Element e) throws XMLSerializationException {
        super.fromXML(e);
        readTracksAndReferencedUrns(e);
    }

    private synchronized void addTracksAndReferencedUrns(Element element) {
        // Tracks are written only when non-empty, and each URN becomes its own
        // referencedDocumentUrn element; toXML and the binary properties XML both use this.
        if(trackManager != null && !trackManager.isEmpty()) {
            element.addContent(trackManager.toXML().setName(TRACKS));
        }
        for(URN urn : referencedDocumentUrns) {
            element.addContent(urn.toXML(REFERENCED_DOCUMENT_URN));
        }
    }

    private synchronized void readTracksAndReferencedUrns(Element element) throws XMLSerializationException {
        Element tracksElement = element.getChild(TRACKS);
        // Existing tracks and URNs are dropped first, and one malformed URN aborts the whole read.
        trackManager = tracksElement == null ? null : new SequenceTrack.Manager<SequenceAnnotation>(tracksElement);
        referencedDocumentUrns.clear();
        for(Object urnElement : element.getChildren(REFERENCED_DOCUMENT_URN)) {
            try {
                referencedDocumentUrns.add(URN.fromXML((Element) urnElement));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Invalid referenced document URN", e);
            }
        }
    }

    /**
     * One shared parser; parsing holds its lock, so concurrent readObject calls parse one at a
     * time.
     */
    private static final FastSaxBuilder builder = new FastSaxBuilder();
    private static Element parseElement(String elementText) throws XMLSerializationException {
        try {
            synchronized(builder) {
                Document document = builder.build(new StringReader(elementText));
                return document.getRootElement();
            }
        } catch (JDOMException e) {
            // Malformed XML becomes XMLSerializationException, while an IOException is rethrown
            // unchecked.
            throw new XMLSerializationException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Version held in the low two bits; writeObject writes 0, and readObject refuses anything
     * higher.
     */
    private static final int BINARY_SERIALIZATION_VERSION = 0;
    /**
     * Each mask is a distinct bit of one byte: bits 0 and 1 hold the version, then bits 2 through
     * 7 flag amino acid, graph, annotations, properties, name and description.
     */
    private static final int VERSION_MASK = 0x03;
    private static final int IS_AMINO_ACID_MASK = 0x04;
    private static final int HAS_GRAPH_MASK = 0x08;
    private static final int HAS_ANNOTATIONS_MASK = 0x10;
    private static final int HAS_PROPERTIES_MASK = 0x20;
    private static final int HAS_NAME_MASK = 0x40;
    private static final int HAS_DESCRIPTION_MASK = 0x80;
}
