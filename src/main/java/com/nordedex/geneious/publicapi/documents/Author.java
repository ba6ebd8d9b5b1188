package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

/**
 * The author of a publication, as the value of an author field. Shown and searched as its name.
 */
public class Author implements XMLSerializable {
    private String name;

    public Author(String name) {
        this.name = name;
    }

    /**
     * For restoring with {@link #fromXML(Element)}.
     */
    public Author() {
    }

    public String getName() {
        return name;
    }

    public Element toXML() {
        return new Element(ROOT_ELEMENT_NAME).addContent(new Element("name").setText(name));
    }

    public void fromXML(Element element) throws XMLSerializationException {
        name = element.getChildText("name");
        if (name == null) {
            throw new XMLSerializationException("Author element has no name");
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Author && name != null && name.equals(((Author) o).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
