/*
 * Gives access to a document's notes through a working list, with every read and change done under
 * the document's lock. When editing is allowed, the working list starts as a copy made by
 * serializing the notes to XML and reading them back, so changes stay out of the original list
 * until saveNotes copies them over and saves the document. If that copy fails, the collection uses
 * the original list and refuses changes.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class NoteCollection implements AnnotatedPluginDocument.DocumentNotes {
    private boolean editable;

    public NoteCollection(List<Note> notes, boolean editable, AnnotatedDocumentImplementation doc) {
        this.notes = notes;
        if(editable) {
            Element elementResult;
            synchronized(doc.getLock()) {
                elementResult = com.nordedex.core.io.ListSerializer.toElement("notes", "note", notes);
            }
            try {
                // Assigns the parameter, not the field, so the field keeps the original list while
                // workingNotes gets the copy.
                notes = com.nordedex.core.io.ListSerializer.fromElement(elementResult, Note.class);
            } catch (XMLSerializationException e) {
                // A failed copy turns editing off, so setNote, removeNote and saveNotes then
                // throw.
                editable = false;
                ErrorReporter.report(e);
            }
        }
        this.editable = editable;
        this.document = doc;
        this.workingNotes = notes;
    }
    private List<Note> notes;

    private AnnotatedDocumentImplementation document;

    private List<Note> workingNotes;
    /**
     * Set by setNote and by any removeNote that finds a note; saveNotes does nothing while it is
     * false.
     */
    boolean dirty = false;

    public DocumentNote getNote(String code) {
        synchronized(document.getLock()) {
            for (Note note : workingNotes) {
                if (note.getNoteTypeCode().equals(code)) {
                    return note;
                }
            }
            return null;
        }
    }

    public void setNote(DocumentNote documentNote) {
        if (!editable) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        if (!(documentNote instanceof Note)) {
            throw new IllegalArgumentException("unrecognized implementation of DocumentNote. Plugins should not implement DocumentNote");
        }
        dirty = true;
        synchronized(document.getLock()) {
            // Removing first means setNote leaves at most one note per type code; the synchronized
            // block in removeNote re-enters the lock already held here.
            removeNote(documentNote.getNoteTypeCode());
            workingNotes.add((Note)documentNote);
        }
    }

    public void removeNote(String code) {
        if (!editable) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        synchronized(document.getLock()) {
            Note note = (Note)getNote(code);
            if (note != null) {
                dirty = true;
                workingNotes.remove(note);
            }
        }
    }

    public List<DocumentNote> getAllNotes() {
        synchronized(document.getLock()) {
            // A copy is returned so callers can iterate after the lock is released.
            return new ArrayList<DocumentNote>(workingNotes);
        }
    }

    public void saveNotes() {
        if (!editable) {
            throw new IllegalArgumentException("document notes were not obtained with editing permission");
        }
        if (!dirty) {
            return;
        }

        dirty = false;

        // The original list is emptied and refilled in place rather than reassigned;
        // document.save() runs after the lock is released.
        synchronized(document.getLock()) {
            notes.clear();
            notes.addAll(workingNotes);
        }
        document.save();
    }
}
