package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes of one annotated document, working on the document's own note list: changes show
 * in the document at once and are stored by {@link #saveNotes()}.
 */
class DocumentNotesImplementation implements AnnotatedPluginDocument.DocumentNotes {

    private final List<Note> notes;
    private final boolean canAddNote;
    private final AnnotatedDocumentImplementation document;

    DocumentNotesImplementation(List<Note> notes, boolean canAddNote, AnnotatedDocumentImplementation document) {
        this.notes = notes;
        this.canAddNote = canAddNote;
        this.document = document;
    }

    @Override
    public DocumentNote getNote(String noteTypeCode) {
        synchronized(notes) {
            for (Note note : notes) {
                if(note.getNoteTypeCode().equals(noteTypeCode)) {
                    return note;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the note of the same type, or adds it when the document has none of that type yet.
     */
    @Override
    public void setNote(DocumentNote note) {
        synchronized(notes) {
            for (int i = 0; i < notes.size(); i++) {
                if(notes.get(i).getNoteTypeCode().equals(note.getNoteTypeCode())) {
                    notes.set(i, (Note) note);
                    return;
                }
            }
            if(!canAddNote) {
                throw new IllegalStateException("Notes were requested without permission to add a note");
            }
            notes.add((Note) note);
        }
    }

    @Override
    public void removeNote(String noteTypeCode) {
        synchronized(notes) {
            for (int i = notes.size() - 1; i >= 0; i--) {
                if(notes.get(i).getNoteTypeCode().equals(noteTypeCode)) {
                    notes.remove(i);
                }
            }
        }
    }

    @Override
    public List<DocumentNote> getAllNotes() {
        synchronized(notes) {
            return new ArrayList<DocumentNote>(notes);
        }
    }

    @Override
    public void saveNotes() {
        document.save();
    }
}
