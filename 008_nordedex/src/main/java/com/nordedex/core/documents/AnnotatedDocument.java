package com.nordedex.core.documents;

import ca.odell.glazedlists.TextFilterable;

import com.nordedex.geneious.publicapi.core.Percentage;
import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Date;
import java.util.List;

import javax.swing.Icon;

import org.jdom.Element;

/**
 * Repository-backed document that adds annotations, extended fields, listeners and a similarity
 * score to the public plugin document API, and can be matched by Glazed Lists text filters.
 */
public interface AnnotatedDocument extends TextFilterable, AnnotatedPluginDocument
{

    /**
     * If we were to retrieve the internal document from the repository again at this point, would the version
     * it returned differ from this version?
     *
     * @return true if the document has changed
     */
    boolean hasVersionChanged();

    /**
     * @return The identifier of this document in its repository.
     */
    public String getRepositoryID();
    
    /**
     * Sets the identifier of this document in its repository.
     * @param id The identifier to set.
     */
    public void setRepositoryID(String id);

    /**
     * @return the URN as a String.
     */
    public String getURNAsText();

    /** Gives the document a URN that uniquely identifies it. */
    public void setToUniqueURN();


    void setURN(URN urn);

    public Date getCreated();

    public boolean getUnread();
    public boolean setUnread(boolean unread);

    /**
     * DocumentListBlast sets this after each finished search. The value is null for documents
     * whose sequence type differs from the query and 0% for same-type documents with no match.
     * Matched documents get their score as a percentage of the best match.
     */
    public void setSimilarityScore(Percentage value);


    public String getSummary();
    public Object getExtendedFieldValue(String fieldCode);

    public String toHTML(PluginDocument document);
    /**
     * @return internal document class.
     */
    public Class getInternalDocumentClass();

    /**
     * @return The internal document.
     */
    public PluginDocument getInternalDocument();

    /** Add an annotation to a document.
     *  @param annotationDocument A document containing the details of the annotation .
     *  @param replaceExisting Set to true if any existing annotation with the same class should be replaced.
     * @return true if the annotation was added
     */
    public boolean annotate(Annotation annotationDocument, boolean replaceExisting);

    /** Removes an annotation from this document, if present.
     *  @param annotationDocument The annotation to remove.
     * @return true if the annotation was removed
     */
    public boolean removeAnnotation(Annotation annotationDocument);


    public boolean updateAnnotation(Annotation oldAnnotationDocument, Annotation newAnnotationDocument);

    /**
     * Checks if this document has an annotation of the type specified.
     *
     * @param documentDefinitionCode identifies the type of annotation
     * @return true if the annotation was found, false otherwise
     */
    public boolean hasAnnotation(String documentDefinitionCode);


    /**
     * @param fieldName: the name of an extended field
     * @param value: the value to set
     * @return true if the field changed as a result of this call.
     */
    public boolean updateAnnotationField(String fieldName, Object value);


    /**
     * Updates the value in the override map of the specified field.
     */
    public boolean updateOverrideField(Field field, Object newValue);

    /**
     * @return the original document as XML, or null if there is no original document.
     */
    public Element getOriginalDocument();

    /**
     * Adds a tag with the given value to the original document element.
     */
    public void addOriginalDocumentTag(Element original, String value);

    public Element toElement(boolean downsize);


    public void fromElement(Element documentElement);


    public Annotation[] getAnnotations();

    public List getAnnotationsList();

    public void addDocumentListener(DocumentListener listener);
    /**
     * Narrows Object.clone to this type, so callers need no cast.
     */
    public AnnotatedDocument clone();
    public void removeDocumentListener(DocumentListener listener);

    /**
     * Sets the repository ID that future automatic registrations give this document.
     */
    void setOriginalDocumentRepositoryID(String string);


    public List getExtendedDisplayableFields();

    public List getAnnotationFields();
    

    public Field getAnnotationDefinitionField(String fieldCode);

    public DocumentDefinition getAnnotationDefinition(String annotationDocumentTypeCode);

    public String getOriginalDocumentRepositoryID();

    /**
     * @return the icon.
     */

    public Icon getIcon();

    public void fireAllDocumentChangesComplete(boolean siteAnnotationsChanged);

    /**
     * @return the name of the document.
     */
    public String getName();

    void setTemporaryField(Field field, Object value);

    /**
     * @param marked - whether to mark or unmark the document
     */
    public void setMarkedForDeletion(boolean marked);
    public boolean isMarkedForDeletion();
    
    /*
     * Copies the value of each field in {@code document} into the field of this document with the same code.
     */
    void copyFieldValuesFrom(AnnotatedDocument document, boolean skipMissingFields);


}
