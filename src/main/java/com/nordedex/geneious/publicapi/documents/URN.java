package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

/**
 * The identifier of a document, written as urn:namespace:assigner:element, for example
 * "urn:local:nucleus:abc". The namespace and the assigner hold no colons; the element is the rest of the string.
 * Two URNs are equal when their three parts are equal. A URN can also carry the in-memory document it
 * refers to (see {@link UrnAccessor}); that reference takes no part in equality and is not copied.
 */
public final class URN {

    private static final String PREFIX = "urn:";
    private static final String LOCAL_NAMESPACE = "local";

    private static long unique = 0;

    public final String namespace;
    public final String assigner;
    public final String element;

    private transient volatile AnnotatedPluginDocument referencedDocument;

    public URN(String namespace, String assigner, String element) {
        if (namespace == null || assigner == null || element == null) {
            throw new IllegalArgumentException("URN parts can't be null: " + namespace + ", " + assigner + ", " + element);
        }
        this.namespace = namespace;
        this.assigner = assigner;
        this.element = element;
    }

    /**
     * Parses a URN from its text form urn:namespace:assigner:element.
     *
     * @param urn the text form, as returned by {@link #toString()}
     * @throws MalformedURNException if the text is not of that form
     */
    public URN(String urn) throws MalformedURNException {
        if (urn == null) {
            throw new MalformedURNException("URN is null");
        }
        String text = urn.trim();
        if (!text.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            throw new MalformedURNException("URN must start with \"" + PREFIX + "\": " + urn);
        }
        text = text.substring(PREFIX.length());
        int namespaceEnd = text.indexOf(':');
        int assignerEnd = namespaceEnd < 0 ? -1 : text.indexOf(':', namespaceEnd + 1);
        if (namespaceEnd <= 0 || assignerEnd <= namespaceEnd + 1 || assignerEnd == text.length() - 1) {
            throw new MalformedURNException("URN must have the form urn:namespace:assigner:element: " + urn);
        }
        this.namespace = text.substring(0, namespaceEnd);
        this.assigner = text.substring(namespaceEnd + 1, assignerEnd);
        this.element = text.substring(assignerEnd + 1);
    }

    /**
     * A copy of the given URN that refers to no in-memory document.
     */
    public URN(URN urn) {
        this(urn.namespace, urn.assigner, urn.element);
    }

    /**
     * @param element an element written by {@link #toXML(String)}
     * @return the URN it holds
     * @throws MalformedURNException if the element's text is not a URN
     */
    public static URN fromXML(Element element) throws MalformedURNException {
        return new URN(element.getTextTrim());
    }

    /**
     * @return a new URN in the local namespace, unique within this run of the program
     */
    public static URN generateUniqueLocalURN() {
        return generateUniqueLocalURN(".");
    }

    /**
     * @param assigner the assigner of the new URN; null or empty gives "."
     * @return a new URN in the local namespace, unique within this run of the program
     */
    public static synchronized URN generateUniqueLocalURN(String assigner) {
        String address = System.currentTimeMillis() + "." + unique;
        unique++;
        if (assigner == null || assigner.length() == 0) {
            assigner = ".";
        }
        return new URN(LOCAL_NAMESPACE, assigner, address);
    }

    void setReferencedDocument(AnnotatedPluginDocument document) {
        this.referencedDocument = document;
    }

    AnnotatedPluginDocument getReferencedDocument() {
        return referencedDocument;
    }

    /**
     * @param elementName the name of the element
     * @return an element of the given name holding this URN as text
     */
    public Element toXML(String elementName) {
        return new Element(elementName).setText(toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof URN)) {
            return false;
        }
        URN other = (URN) o;
        return namespace.equals(other.namespace) && assigner.equals(other.assigner) && element.equals(other.element);
    }

    @Override
    public int hashCode() {
        return (namespace.hashCode() * 31 + assigner.hashCode()) * 31 + element.hashCode();
    }

    @Override
    public String toString() {
        return PREFIX + namespace + ":" + assigner + ":" + element;
    }
}
