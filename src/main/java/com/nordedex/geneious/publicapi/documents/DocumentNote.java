package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * A note attached to a document: values for the fields of one {@link DocumentNoteType}.
 * Notes are created with {@link DocumentNoteType#createDocumentNote()} and attached through
 * {@link AnnotatedPluginDocument#getDocumentNotes(boolean)}. Plugins don't implement this.
 */
public interface DocumentNote {

    /**
     * @return the code of the note type this note belongs to
     */
    String getNoteTypeCode();

    /**
     * @return the name of the note type this note belongs to
     */
    String getName();

    /**
     * @return the fields of the note type
     */
    List<DocumentNoteField> getFields();

    /**
     * @return the value of the field with the given code, or null if it isn't set
     */
    Object getFieldValue(String fieldCode);

    /**
     * Sets a field's value; null clears it.
     *
     * @return false if the value doesn't meet the field's constraints, in which case nothing changes
     */
    boolean setFieldValue(String fieldCode, Object value);
}
