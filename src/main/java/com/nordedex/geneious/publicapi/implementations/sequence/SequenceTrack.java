package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A named set of annotations kept on a sequence apart from the sequence's own annotations, e.g. the
 * annotations transferred from another sequence or imported from a genome browser track.
 * <p/>
 * A track read from XML keeps its annotations as XML until {@link #getSequenceAnnotations(ProgressListener)}
 * is first called; its annotation count and the count of each annotation type are stored beside them so
 * they can be read without loading the annotations.
 *
 * @param <T> the type of the track's annotations
 */
public class SequenceTrack<T extends SequenceAnnotation> implements XMLSerializable {

    private static final String NAME = "name";
    private static final String QUALIFIERS = "qualifiers";
    private static final String QUALIFIER = "qualifier";
    private static final String QUALIFIER_VALUE = "value";
    private static final String ANNOTATIONS = "annotations";
    private static final String TYPE_COUNTS = "typeCounts";
    private static final String TYPE = "type";
    private static final String COUNT = "count";

    private String name;
    private List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
    /**
     * The loaded annotations, or null while they are still only in annotationsElement.
     */
    private List<T> annotations = new ArrayList<T>();
    private Element annotationsElement;
    /**
     * The number of annotations of each type, in the order the types first occur.
     */
    private Map<String, Integer> typeCounts = new LinkedHashMap<String, Integer>();

    /**
     * An empty track.
     *
     * @param name the track's name, unique among the tracks of one sequence
     */
    public SequenceTrack(String name) {
        this.name = name;
    }

    /**
     * Reads a track written by {@link #toXML()}.
     */
    public SequenceTrack(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the qualifiers describing the track itself (not its annotations)
     */
    public List<SequenceAnnotationQualifier> getQualifiers() {
        return Collections.unmodifiableList(qualifiers);
    }

    public void setQualifiers(List<SequenceAnnotationQualifier> qualifiers) {
        this.qualifiers = new ArrayList<SequenceAnnotationQualifier>(qualifiers);
    }

    /**
     * Loads the annotations if they are still only stored as XML.
     *
     * @param progressListener reports progress while the annotations are read
     * @return a copy of the track's annotations
     * @throws RuntimeException with an {@link XMLSerializationException} cause if stored annotations can't be read
     */
    @SuppressWarnings("unchecked")
    public synchronized List<T> getSequenceAnnotations(ProgressListener progressListener) {
        if (annotations == null) {
            List<Element> children = annotationsElement.getChildren();
            List<T> loaded = new ArrayList<T>(children.size());
            for (int i = 0; i < children.size(); i++) {
                if (progressListener.setProgress(i, children.size())) {
                    return Collections.emptyList();
                }
                try {
                    loaded.add((T) new SequenceAnnotation(children.get(i)));
                } catch (XMLSerializationException e) {
                    throw new RuntimeException("Failed to read the annotations of track " + name, e);
                }
            }
            annotations = loaded;
            annotationsElement = null;
        }
        return new ArrayList<T>(annotations);
    }

    /**
     * Replaces the track's annotations by copies of the given ones.
     */
    @SuppressWarnings("unchecked")
    public synchronized void setAnnotations(List<? extends T> annotations) {
        List<T> copies = new ArrayList<T>(annotations.size());
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (T annotation : annotations) {
            copies.add((T) new SequenceAnnotation(annotation));
            Integer count = counts.get(annotation.getType());
            counts.put(annotation.getType(), count == null ? 1 : count + 1);
        }
        this.annotations = copies;
        this.annotationsElement = null;
        this.typeCounts = counts;
    }

    /**
     * @return the number of annotations on this track, without loading them
     */
    public synchronized int getSequenceAnnotationCount() {
        int count = 0;
        for (int typeCount : typeCounts.values()) {
            count += typeCount;
        }
        return count;
    }

    /**
     * @return the types of the annotations on this track, without loading them
     */
    public synchronized Set<String> getSequenceAnnotationTypes() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(typeCounts.keySet()));
    }

    /**
     * @param type an annotation type, e.g. "CDS"
     * @return the number of annotations of that type on this track, without loading them
     */
    public synchronized int getSequenceAnnotationTypeCount(String type) {
        Integer count = typeCounts.get(type);
        return count == null ? 0 : count;
    }

    /**
     * @return a track with the same name, qualifiers and annotations, sharing nothing with this one
     */
    public SequenceTrack<T> createCopy() {
        SequenceTrack<T> copy = createCopyWithoutAnnotations();
        copy.setAnnotations(getSequenceAnnotations(ProgressListener.EMPTY));
        return copy;
    }

    /**
     * @return an empty track with the same name and qualifiers as this one
     */
    public SequenceTrack<T> createCopyWithoutAnnotations() {
        SequenceTrack<T> copy = new SequenceTrack<T>(name);
        copy.setQualifiers(qualifiers);
        return copy;
    }

    public synchronized Element toXML() {
        Element element = new Element(ROOT_ELEMENT_NAME);
        element.addContent(new Element(NAME).setText(name));
        Element qualifiersElement = new Element(QUALIFIERS);
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            qualifiersElement.addContent(new Element(QUALIFIER).setAttribute(NAME, qualifier.getName())
                    .addContent(new Element(QUALIFIER_VALUE).setText(qualifier.getValue())));
        }
        element.addContent(qualifiersElement);
        Element countsElement = new Element(TYPE_COUNTS);
        for (Map.Entry<String, Integer> entry : typeCounts.entrySet()) {
            countsElement.addContent(new Element(TYPE).setAttribute(NAME, entry.getKey()).setAttribute(COUNT, entry.getValue().toString()));
        }
        element.addContent(countsElement);
        if (annotations == null) {
            element.addContent((Element) annotationsElement.clone());
        } else {
            element.addContent(DefaultSequenceDocument.sequenceAnnotationsToXML(ANNOTATIONS, new ArrayList<SequenceAnnotation>(annotations)));
        }
        return element;
    }

    public synchronized void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText(NAME);
        if (name == null) {
            throw new XMLSerializationException("A sequence track has no name");
        }
        qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        Element qualifiersElement = element.getChild(QUALIFIERS);
        if (qualifiersElement != null) {
            for (Element qualifier : (List<Element>) qualifiersElement.getChildren(QUALIFIER)) {
                qualifiers.add(new SequenceAnnotationQualifier(qualifier.getAttributeValue(NAME), qualifier.getChildText(QUALIFIER_VALUE)));
            }
        }
        typeCounts = new LinkedHashMap<String, Integer>();
        Element countsElement = element.getChild(TYPE_COUNTS);
        if (countsElement != null) {
            for (Element type : (List<Element>) countsElement.getChildren(TYPE)) {
                try {
                    typeCounts.put(type.getAttributeValue(NAME), Integer.parseInt(type.getAttributeValue(COUNT)));
                } catch (NumberFormatException e) {
                    throw new XMLSerializationException("Invalid annotation count in track " + name, e);
                }
            }
        }
        Element stored = element.getChild(ANNOTATIONS);
        if (stored == null) {
            annotations = new ArrayList<T>();
            annotationsElement = null;
        } else {
            annotations = null;
            annotationsElement = (Element) stored.clone();
        }
    }

    /**
     * @return the document's track manager, or null if it has no tracks or can't hold any
     */
    public static Manager<SequenceAnnotation> getTrackManager(PluginDocument document) {
        return getTrackManager(document, true);
    }

    /**
     * @param document   any document
     * @param nullIfNone true to get null where the document holds no tracks yet, false to get a manager
     *                   that tracks can be added to
     * @return the document's track manager, or null if the document can't hold tracks, or holds none and
     *         nullIfNone is true
     */
    public static Manager<SequenceAnnotation> getTrackManager(PluginDocument document, boolean nullIfNone) {
        if (!(document instanceof Manager.Provider)) {
            return null;
        }
        return ((Manager.Provider) document).getTrackManager(nullIfNone);
    }

    /**
     * @return the document's tracks; empty if it has none or can't hold any
     */
    public static List<SequenceTrack<SequenceAnnotation>> getTracks(PluginDocument document) {
        Manager<SequenceAnnotation> manager = getTrackManager(document, true);
        return manager == null ? Collections.<SequenceTrack<SequenceAnnotation>>emptyList() : manager.getTracks();
    }

    /**
     * @return the document's track of that name, or null if it has none
     */
    public static SequenceTrack<SequenceAnnotation> getTrack(PluginDocument document, String name) {
        Manager<SequenceAnnotation> manager = getTrackManager(document, true);
        return manager == null ? null : manager.getTrack(name);
    }

    /**
     * The tracks of one document, in the order they were added. Adding a track with the name of one
     * already held replaces it.
     */
    public static class Manager<T extends SequenceAnnotation> implements XMLSerializable {

        private static final String TRACK = "track";

        private final List<SequenceTrack<T>> tracks = new ArrayList<SequenceTrack<T>>();

        /**
         * A document that can hold sequence tracks.
         */
        public interface Provider {

            /**
             * @param nullIfNone true to get null where the document holds no tracks yet, false to get a
             *                   manager that tracks can be added to
             * @return the document's track manager
             */
            Manager<SequenceAnnotation> getTrackManager(boolean nullIfNone);
        }

        public Manager() {
        }

        /**
         * Reads a manager written by {@link #toXML()}.
         */
        public Manager(Element element) throws XMLSerializationException {
            fromXML(element);
        }

        /**
         * @return a copy of the list of tracks
         */
        public synchronized List<SequenceTrack<T>> getTracks() {
            return new ArrayList<SequenceTrack<T>>(tracks);
        }

        public synchronized SequenceTrack<T> getTrack(String name) {
            for (SequenceTrack<T> track : tracks) {
                if (track.getName().equals(name)) {
                    return track;
                }
            }
            return null;
        }

        public synchronized void addTrack(SequenceTrack<T> track) {
            SequenceTrack<T> existing = getTrack(track.getName());
            if (existing != null) {
                tracks.set(tracks.indexOf(existing), track);
            } else {
                tracks.add(track);
            }
        }

        public synchronized void removeTrack(SequenceTrack<T> track) {
            tracks.remove(track);
        }

        public synchronized boolean isEmpty() {
            return tracks.isEmpty();
        }

        public synchronized Element toXML() {
            Element element = new Element(ROOT_ELEMENT_NAME);
            for (SequenceTrack<T> track : tracks) {
                element.addContent(track.toXML().setName(TRACK));
            }
            return element;
        }

        public synchronized void fromXML(Element element) throws XMLSerializationException {
            tracks.clear();
            for (Element track : (List<Element>) element.getChildren(TRACK)) {
                tracks.add(new SequenceTrack<T>(track));
            }
        }
    }
}
