package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * A kind of note that can be attached to documents, with its fields. Note types are created with
 * {@link DocumentNoteUtilities#createNewNoteType} and registered with {@link DocumentNoteUtilities#setNoteType}.
 * Plugins don't implement this.
 */
public interface DocumentNoteType {

    String getName();

    /**
     * @return the code identifying this type; it contains no '.'
     */
    String getCode();

    String getDescription();

    /**
     * @return the field with the given code, or null
     */
    DocumentNoteField getField(String fieldCode);

    /**
     * @return the fields, in order
     */
    List<DocumentNoteField> getFields();

    /**
     * Adds the field, or replaces the field with the same code.
     */
    void setField(DocumentNoteField field);

    void removeField(String fieldCode);

    void setName(String name);

    void setDescription(String description);

    /**
     * @return a new note of this type with no values set
     */
    DocumentNote createDocumentNote();

    /**
     * @return whether the user sees this note type (false once it has been deleted by the user)
     */
    boolean isVisible();

    void setVisible(boolean visible);

    /**
     * @return whether the fields of this note type are shown as document table columns by default
     */
    boolean isDefaultVisibleInTable();

    void setDefaultVisibleInTable(boolean defaultVisibleInTable);

    /**
     * @return when this note type was last changed, in milliseconds since 1970; the newer of two versions wins
     */
    long getModifiedDate();
}
