/*
 * A rename field for one field of a document note, labelled "note name: field name" and using the
 * field's code as its code.
 */
package com.nordedex.plugins.batchRename.renamefield;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

class NoteRenameField extends RenameField {

    private String noteTypeCode, fieldCode;

    protected NoteRenameField(Element e) throws XMLSerializationException {
        super(e);

    }



    public NoteRenameField(DocumentNoteField field, DocumentNote note) {
        super(field.getCode(), note.getName() + ": " + field.getName());
        // The note type code and field code are set only here. The XML constructor leaves both
        // null.
        noteTypeCode = note.getNoteTypeCode();
        fieldCode = field.getCode();

    }
}
