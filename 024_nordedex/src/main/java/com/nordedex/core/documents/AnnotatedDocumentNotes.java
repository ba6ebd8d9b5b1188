/*
 * Gives a document's notes in one of two modes: read-only over the list passed in, or editable
 * over a deep copy made by writing the notes to XML and reading them back. setNote and removeNote
 * change only the working list and set the modified flag. saveNotes then copies the working list
 * into the original list and either saves the document or only stamps its modified date. Reads and
 * writes of the lists hold the document's lock.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class AnnotatedDocumentNotes implements AnnotatedPluginDocument.DocumentNotes {
    /**
     * Kept as given; saveNotes replaces its contents in place, so whoever holds this list sees the
     * saved notes.
     */
    private List<Note> originalNotes;
    private boolean editable;
    private AnnotatedDocumentImplementation document;
    /**
     * Working list: a deep copy when editing is allowed, or the original list itself when it
     * isn't.
     */
    private List<Note> notes;

    /**
     * Package-visible flag set by edits and cleared by saveNotes; while it is false, saveNotes
     * returns without saving.
     */
    boolean modified = false;

    public AnnotatedDocumentNotes(List<Note> defaultNotes, boolean allowEditing, AnnotatedDocumentImplementation document) {
        this.originalNotes = defaultNotes;
        if(allowEditing) {
            // Editable notes are deep copied so that edits stay separate from the original notes until they are saved
            Element notesElement;
            synchronized (document.getLock()) { // important to avoid ConcurrentModificationExceptions
                notesElement = XMLSerializerImplementation.listToXML(Geneious.getMajorVersion(), "notes", "note", defaultNotes);
            }
            try {
                defaultNotes = XMLSerializerImplementation.listFromXML(notesElement, Note.class);
            } catch (XMLSerializationException e) {
                // A failed copy makes the notes read-only, so the original list, which then serves
                // as the working list, can't be edited through this object.
                allowEditing = false;
                ErrorUtilities.handleException(e);
            }
        }
        this.editable = allowEditing;
        this.document = document;
        this.notes = defaultNotes;
    }

    @Override
    public DocumentNote getNote(String noteTypeCode) {
        DocumentNote note = null;
        synchronized (document.getLock()) {
            // The first note with a matching type code wins; the result is null if none matches.
            for(Note n : notes) {
                if(n.getNoteTypeCode().equals(noteTypeCode)) {
                    note = n;
                    break;
                }
            }
        }

        return note;
    }

    @Override
    public void setNote(DocumentNote note) {
        if(!editable) throw new IllegalArgumentException("document notes were not obtained with editing permission");
        if(!(note instanceof Note)) {
            throw new IllegalArgumentException("unrecognized implementation of DocumentNote. Plugins should not implement DocumentNote");
        }

        modified = true;

        synchronized (document.getLock()) {
            // Removing the old note of the same type first makes setNote a replace; the lock is
            // re-entrant, so the nested locks in removeNote and getNote don't block.
            removeNote(note.getNoteTypeCode());
            notes.add((Note) note);
        }
    }

    @Override
    public void removeNote(String noteTypeCode) {
        if(!editable) throw new IllegalArgumentException("document notes were not obtained with editing permission");
        synchronized (document.getLock()) {
            Note oldNote = (Note) getNote(noteTypeCode);
            if(oldNote != null) {
                modified = true;
                notes.remove(oldNote);
            }
        }

    }

    @Override
    public List<DocumentNote> getAllNotes() {
        List<DocumentNote> notes;
        synchronized (document.getLock()) {
            // Returns a copy so callers can iterate or change it without holding the lock and
            // without touching the working notes.
            notes = new ArrayList<DocumentNote>(this.notes);
        }
        return notes;
    }

    @Override
    public void saveNotes() {
        saveNotes(true);
    }

    public void saveNotes(boolean updateModifiedDate) {
        saveNotes(updateModifiedDate, true);
    }

    /**
     *
     * @param updateModifiedDate Whether to set the modified date to the current date
     * @param saveToDatabase Whether to save the document contents to the database.
     */
    public void saveNotes(boolean updateModifiedDate, boolean saveToDatabase) {
        if(!editable) throw new IllegalArgumentException("document notes were not obtained with editing permission");
        // With no edits since the last save, neither the original list nor the document is
        // touched.
        if(!modified) return;

        modified = false;
        synchronized (document.getLock()) {
            originalNotes.clear();
            originalNotes.addAll(notes);
        }

        if(saveToDatabase) {
            document.save(updateModifiedDate);
        } else if(updateModifiedDate) {
            // without saving, only the modified date is updated
            document.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date());
        }
    }
}
