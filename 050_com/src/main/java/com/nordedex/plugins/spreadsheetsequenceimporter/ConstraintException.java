/*
 * Signals that a cell value broke a constraint of a note type; it keeps the note type and passes
 * the value's text and column up through NoteException.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.documents.DocumentNoteType;

class ConstraintException extends NoteException {
    private final DocumentNoteType noteType;
    ConstraintException(DocumentNoteType noteType, Object value, int column) {
        super("The value " + value + " violated a constraint for note type " + noteType.getName(), value.toString(), column);
        this.noteType = noteType;
    }

    public DocumentNoteType getNoteType() {
        return noteType;
    }
}
