package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.core.URN;

import java.util.Date;
import java.util.List;

import org.jdom.Element;

/**
 * Interface for all documents in Geneious.
 */
public interface PluginDocument {

    /**
     * Produces an XML representation of the document used for serialization.
     * @return the XML serialization of this document.
     */
    Element toElement();

    /**
     * (Re)Populates the document fields with the contents of the given XML element.
     * For example, calling a TreeDocument's {@link TreeDocument#getTree() getTree()} method
     * must return exactly the same tree after passing that tree's document to this method.
     * @param element data that will set internal state at the conclusion of this call.
     */
    void fromElement(Element element);
    
    /**
     * Returns the fields that should be displayed for this document when displaying in a table.
     * The returned fields here should be identical to the fields returned by {@link #getFieldValue}, meaning that if a field is
     * in this list, then {@link #getFieldValue} should give the value for that field.  If a field is not here,
     * then {@link #getFieldValue} should return null.
     * 
     * @return a List of DocumentField objects, each of which must be backed by a field in the document.
     */
    List<DocumentField> getDisplayableFields();

    /**
     * Returns the value of the requested field as defined by its code key, or null if the 
     * field does not exist in this document.
     * 
     * @param propertyName the XMLSerializable object code corresponding to the requested field value.
     * Examples include "topology", "librarySize", etc.
     * @return the field value for the give document, or null
     */
    Object getFieldValue(String propertyName);

    /**
     * A human-consumable name for the document (e.g., "Bisulfite_TreatedExampleDNA").  This
     * must not be a filename as in "Bisulfite_TreatedExampleDNA.sb", but might be derived from
     * a filename by removing extensions.  One of the major reasons for this is so that carriage
     * returns and other untypables can be put into a name.
     * @return the name for the document
     */
    String getName();

    /**
     * URN locatable resource identifier for the document.
     * @return a URN for the document
     */
    URN getURN();

    /**
     * The creation date of the document
     * @return the creation date
     */
    Date creationDate();

    /**
     * Developer-friendly rendering of this document's fields.  This should include
     * the fields as returned in {@link #getDisplayableFields()} at the very least,
     * but including other fields also makes sense.
     * @return a developer-friendly rendering of the document
     */
    String getSummary();

    /**
     * HTML representation for the document, to be rendered in document info view
     * of the Workbench.
     * @return HTML representation of this document
     */
    String toHTML();
}
