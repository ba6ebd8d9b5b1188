package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jdom.Element;

/**
 * A named, typed region of a sequence, made of one or more intervals, with qualifiers (name and value
 * pairs) giving more information about it.
 * <p>
 * Residue indices in the intervals are 1-based and inclusive.
 */
public class SequenceAnnotation implements XMLSerializable {

    /**
     * Annotations of a type with this prefix are stored for internal use and are not shown to the user.
     */
    private static final String INVISIBLE_TYPE_PREFIX = "invisible_";

    private static final String NAME_ELEMENT = "description";
    private static final String TYPE_ELEMENT = "type";
    private static final String INTERVALS_ELEMENT = "intervals";
    private static final String INTERVAL_ELEMENT = "interval";
    private static final String QUALIFIERS_ELEMENT = "qualifiers";
    private static final String QUALIFIER_ELEMENT = "qualifier";
    private static final String QUALIFIER_NAME_ELEMENT = "name";
    private static final String QUALIFIER_VALUE_ELEMENT = "value";

    private String name;
    private String type;
    private final List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(1);
    private final List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>(0);

    /**
     * Creates an annotation without intervals or qualifiers.
     *
     * @param name the name shown for this annotation
     * @param type the type of this annotation, such as "CDS" or "gene"
     */
    public SequenceAnnotation(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Creates an annotation with the given intervals and no qualifiers.
     *
     * @param name the name shown for this annotation
     * @param type the type of this annotation
     * @param intervals the intervals this annotation covers
     */
    public SequenceAnnotation(String name, String type, SequenceAnnotationInterval... intervals) {
        this(name, type);
        this.intervals.addAll(Arrays.asList(intervals));
    }

    /**
     * Creates an annotation with the given intervals and no qualifiers.
     *
     * @param name the name shown for this annotation
     * @param type the type of this annotation
     * @param intervals the intervals this annotation covers
     */
    public SequenceAnnotation(String name, String type, List<SequenceAnnotationInterval> intervals) {
        this(name, type);
        this.intervals.addAll(intervals);
    }

    /**
     * Copy constructor. Intervals and qualifiers are immutable, so they are shared with the copy, but the
     * lists holding them are not.
     *
     * @param annotation the annotation to copy
     */
    public SequenceAnnotation(SequenceAnnotation annotation) {
        this(annotation.getName(), annotation.getType());
        intervals.addAll(annotation.getIntervals());
        qualifiers.addAll(annotation.getQualifiers());
    }

    /**
     * Creates an annotation from the element written by {@link #toXML()}.
     *
     * @param element the element to read
     * @throws XMLSerializationException if the element is not a valid annotation
     */
    public SequenceAnnotation(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    /**
     * @return the name of this annotation
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the new name of this annotation
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type of this annotation
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the new type of this annotation
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the intervals of this annotation, in the order they were added. The list can't be modified.
     */
    public List<SequenceAnnotationInterval> getIntervals() {
        return Collections.unmodifiableList(intervals);
    }

    /**
     * @return the number of intervals of this annotation
     */
    public int getNumberOfIntervals() {
        return intervals.size();
    }

    /**
     * @param interval the interval to add
     */
    public void addInterval(SequenceAnnotationInterval interval) {
        intervals.add(interval);
    }

    /**
     * Adds an interval from start to end; its direction is right to left if end is before start.
     *
     * @param start 1-based index of the first residue
     * @param end 1-based index of the last residue
     */
    public void addInterval(int start, int end) {
        intervals.add(new SequenceAnnotationInterval(start, end));
    }

    /**
     * Adds an interval from start to end with the given direction.
     */
    public void addInterval(int start, int end, SequenceAnnotationInterval.Direction direction) {
        intervals.add(new SequenceAnnotationInterval(start, end, direction));
    }

    /**
     * @param intervalsToAdd intervals to add after the existing ones
     */
    public void addIntervals(List<SequenceAnnotationInterval> intervalsToAdd) {
        intervals.addAll(intervalsToAdd);
    }

    /**
     * Replaces all intervals of this annotation.
     *
     * @param newIntervals the new intervals
     */
    public void setIntervals(List<SequenceAnnotationInterval> newIntervals) {
        intervals.clear();
        intervals.addAll(newIntervals);
    }

    /**
     * @param interval the interval to remove
     * @return true if this annotation had the interval
     */
    public boolean removeInterval(SequenceAnnotationInterval interval) {
        return intervals.remove(interval);
    }

    /**
     * @return the qualifiers of this annotation, in the order they were added. The list can't be modified.
     */
    public List<SequenceAnnotationQualifier> getQualifiers() {
        return Collections.unmodifiableList(qualifiers);
    }

    /**
     * @param qualifierName the name of a qualifier
     * @return the value of the first qualifier with the given name, or null if there is none
     */
    public String getQualifierValue(String qualifierName) {
        for(SequenceAnnotationQualifier qualifier : qualifiers) {
            if(qualifier.getName().equals(qualifierName)) {
                return qualifier.getValue();
            }
        }
        return null;
    }

    /**
     * Adds a qualifier, keeping any existing qualifiers of the same name.
     *
     * @param qualifierName the name of the qualifier
     * @param value the value of the qualifier
     */
    public void addQualifier(String qualifierName, String value) {
        qualifiers.add(new SequenceAnnotationQualifier(qualifierName, value));
    }

    /**
     * @param qualifier the qualifier to add
     */
    public void addQualifier(SequenceAnnotationQualifier qualifier) {
        qualifiers.add(qualifier);
    }

    /**
     * Sets the value of the first qualifier with the given name, or adds the qualifier if there is none.
     *
     * @param qualifierName the name of the qualifier
     * @param value the new value
     */
    public void setQualifier(String qualifierName, String value) {
        for(int i = 0; i < qualifiers.size(); i++) {
            if(qualifiers.get(i).getName().equals(qualifierName)) {
                qualifiers.set(i, new SequenceAnnotationQualifier(qualifierName, value));
                return;
            }
        }
        addQualifier(qualifierName, value);
    }

    /**
     * @param qualifiersToAdd qualifiers to add after the existing ones
     */
    public void addQualifiers(List<SequenceAnnotationQualifier> qualifiersToAdd) {
        qualifiers.addAll(qualifiersToAdd);
    }

    /**
     * Replaces all qualifiers of this annotation.
     *
     * @param newQualifiers the new qualifiers
     */
    public void setQualifiers(List<SequenceAnnotationQualifier> newQualifiers) {
        qualifiers.clear();
        qualifiers.addAll(newQualifiers);
    }

    /**
     * @param qualifier the qualifier to remove
     * @return true if this annotation had the qualifier
     */
    public boolean removeQualifier(SequenceAnnotationQualifier qualifier) {
        return qualifiers.remove(qualifier);
    }

    /**
     * @return true if this annotation is stored for internal use and is not shown to the user
     */
    public boolean isInvisible() {
        return isInvisibleAnnotationType(type);
    }

    /**
     * @param annotationType an annotation type
     * @return true if annotations of this type are stored for internal use and are not shown to the user
     */
    public static boolean isInvisibleAnnotationType(String annotationType) {
        return annotationType != null && annotationType.startsWith(INVISIBLE_TYPE_PREFIX);
    }

    /**
     * Creates the annotation that covers the same residues once the sequence is reversed (for proteins) or
     * reverse complemented (for nucleotides). Each interval is mirrored, so index i becomes
     * sequenceLength + 1 - i, and its direction and truncation ends are swapped. The intervals keep their
     * order.
     *
     * @param sequenceLength the length of the annotated sequence
     * @param alphabet the alphabet of the annotated sequence
     * @return the reversed annotation; this annotation is not changed
     */
    public SequenceAnnotation reverse(int sequenceLength, SequenceDocument.Alphabet alphabet) {
        SequenceAnnotation result = new SequenceAnnotation(this);
        result.intervals.clear();
        for(SequenceAnnotationInterval interval : intervals) {
            result.intervals.add(new SequenceAnnotationInterval(
                    sequenceLength + 1 - interval.getMaximumIndex(),
                    sequenceLength + 1 - interval.getMinimumIndex(),
                    interval.getDirection().reverse(),
                    interval.isTruncatedAtMaximumIndex(),
                    interval.isTruncatedAtMinimumIndex(),
                    interval.getMaxAdjustmentWhenRestoringGaps(),
                    interval.isTruncatedAtMaximumIndexWhenRestoringGaps(),
                    interval.getMinAdjustmentWhenRestoringGaps(),
                    interval.isTruncatedAtMinimumIndexWhenRestoringGaps()));
        }
        return result;
    }

    /**
     * Writes the name, type, intervals (in the form read by {@link SequenceAnnotationInterval#SequenceAnnotationInterval(String)})
     * and qualifiers.
     */
    public Element toXML() {
        Element element = new Element("annotation");
        element.addContent(new Element(NAME_ELEMENT).setText(name));
        element.addContent(new Element(TYPE_ELEMENT).setText(type));
        Element intervalsElement = new Element(INTERVALS_ELEMENT);
        for(SequenceAnnotationInterval interval : intervals) {
            intervalsElement.addContent(new Element(INTERVAL_ELEMENT).setText(interval.toString(false, false)));
        }
        element.addContent(intervalsElement);
        if(!qualifiers.isEmpty()) {
            Element qualifiersElement = new Element(QUALIFIERS_ELEMENT);
            for(SequenceAnnotationQualifier qualifier : qualifiers) {
                Element qualifierElement = new Element(QUALIFIER_ELEMENT);
                qualifierElement.addContent(new Element(QUALIFIER_NAME_ELEMENT).setText(qualifier.getName()));
                qualifierElement.addContent(new Element(QUALIFIER_VALUE_ELEMENT).setText(qualifier.getValue()));
                qualifiersElement.addContent(qualifierElement);
            }
            element.addContent(qualifiersElement);
        }
        return element;
    }

    /**
     * Replaces the contents of this annotation with those of an element written by {@link #toXML()}.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        String typeText = element.getChildText(TYPE_ELEMENT);
        if(typeText == null) {
            throw new XMLSerializationException("Annotation has no type");
        }
        String nameText = element.getChildText(NAME_ELEMENT);
        name = nameText != null ? nameText : "";
        type = typeText;
        intervals.clear();
        qualifiers.clear();
        Element intervalsElement = element.getChild(INTERVALS_ELEMENT);
        if(intervalsElement != null) {
            for(Object child : intervalsElement.getChildren(INTERVAL_ELEMENT)) {
                String text = ((Element) child).getText();
                try {
                    intervals.add(new SequenceAnnotationInterval(text));
                } catch(NumberFormatException e) {
                    throw new XMLSerializationException("Invalid interval '" + text + "' in annotation " + name, e);
                }
            }
        }
        Element qualifiersElement = element.getChild(QUALIFIERS_ELEMENT);
        if(qualifiersElement != null) {
            for(Object child : qualifiersElement.getChildren(QUALIFIER_ELEMENT)) {
                Element qualifierElement = (Element) child;
                qualifiers.add(new SequenceAnnotationQualifier(qualifierElement.getChildText(QUALIFIER_NAME_ELEMENT),
                        qualifierElement.getChildText(QUALIFIER_VALUE_ELEMENT)));
            }
        }
    }

    /**
     * Binary form: name and type, the interval count and intervals, then the qualifier count and each
     * qualifier's name and value. {@link #readObject} reads the same order.
     */
    public void writeObject(GeneiousObjectOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(type);
        out.writeInt(intervals.size());
        for(SequenceAnnotationInterval interval : intervals) {
            interval.writeObject(out);
        }
        out.writeInt(qualifiers.size());
        for(SequenceAnnotationQualifier qualifier : qualifiers) {
            out.writeUTF(qualifier.getName());
            out.writeUTF(qualifier.getValue());
        }
    }

    /**
     * Reads an annotation written by {@link #writeObject}.
     */
    public static SequenceAnnotation readObject(GeneiousObjectInputStream in) throws IOException {
        SequenceAnnotation annotation = new SequenceAnnotation(in.readUTF(), in.readUTF());
        int intervalCount = in.readInt();
        for(int i = 0; i < intervalCount; i++) {
            annotation.intervals.add(SequenceAnnotationInterval.readObject(in));
        }
        int qualifierCount = in.readInt();
        for(int i = 0; i < qualifierCount; i++) {
            annotation.qualifiers.add(new SequenceAnnotationQualifier(in.readUTF(), in.readUTF()));
        }
        return annotation;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof SequenceAnnotation)) {
            return false;
        }
        SequenceAnnotation other = (SequenceAnnotation) o;
        return Objects.equals(name, other.name) && Objects.equals(type, other.type)
                && intervals.equals(other.intervals) && qualifiers.equals(other.qualifiers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, intervals, qualifiers);
    }

    @Override
    public String toString() {
        return name + " (" + type + ") " + intervals;
    }
}
