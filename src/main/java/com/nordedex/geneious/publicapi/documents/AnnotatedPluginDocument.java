package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The handle through which the program and plugins reach a document: it wraps a {@link PluginDocument}, which
 * it loads on demand, and keeps the document's URN, fields, notes, history and location.
 * Instances are created by the program (see {@link DocumentUtilities#createAnnotatedPluginDocument(PluginDocument)}),
 * not by plugins.
 */
public abstract class AnnotatedPluginDocument implements XMLSerializable {

    /**
     * The notes attached to a document. Changes take effect once {@link #saveNotes()} is called.
     */
    public interface DocumentNotes {

        /**
         * @param noteTypeCode the code of a {@link DocumentNoteType}
         * @return the note of that type on this document, or null if there is none
         */
        DocumentNote getNote(String noteTypeCode);

        /**
         * Adds the note, replacing any note of the same type.
         */
        void setNote(DocumentNote note);

        /**
         * @param noteTypeCode the code of the {@link DocumentNoteType} whose note is removed
         */
        void removeNote(String noteTypeCode);

        /**
         * @return all notes on this document
         */
        List<DocumentNote> getAllNotes();

        /**
         * Saves the changes made to the notes to the document.
         */
        void saveNotes();
    }

    /**
     * @return the name of the document
     */
    public abstract String getName();

    /**
     * @param name the new name of the document
     */
    public abstract void setName(String name);

    /**
     * @return the description of the document
     */
    public abstract String getDescription();

    /**
     * @return the URN that identifies this document
     */
    public abstract URN getURN();

    /**
     * @return the date on which the document was created
     */
    public abstract Date getCreationDate();

    /**
     * @return the class of the wrapped PluginDocument, known without loading it
     */
    public abstract Class<? extends PluginDocument> getDocumentClass();

    /**
     * Loads the wrapped PluginDocument if needed.
     *
     * @return the wrapped PluginDocument
     * @throws DocumentOperationException if the document can't be loaded
     */
    public abstract PluginDocument getDocument() throws DocumentOperationException;

    /**
     * @return the wrapped PluginDocument, or null if it can't be loaded
     */
    public abstract PluginDocument getDocumentOrNull();

    /**
     * @return the wrapped PluginDocument
     * @throws RuntimeException if the document can't be loaded
     */
    public abstract PluginDocument getDocumentOrCrash() throws RuntimeException;

    /**
     * @param exceptionClass the kind of exception thrown if the document can't be loaded
     * @return the wrapped PluginDocument
     * @throws T if the document can't be loaded
     */
    public abstract <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> exceptionClass) throws T;

    /**
     * @param displayErrorDialogIfInLocalRepository whether a failure to load is also shown to the user
     * @param progress                              reports progress and cancellation of the load
     * @param exceptionClass                        the kind of exception thrown if the document can't be loaded
     * @return the wrapped PluginDocument
     * @throws T if the document can't be loaded
     */
    public abstract <T extends Exception> PluginDocument getDocumentOrThrow(boolean displayErrorDialogIfInLocalRepository, ProgressListener progress, Class<T> exceptionClass) throws T;

    /**
     * @param progress reports progress and cancellation
     * @return the XML of the wrapped PluginDocument
     * @throws IOException if it can't be read
     */
    public abstract Element getPluginDocumentXml(ProgressListener progress) throws IOException;

    /**
     * @return the fields shown for this document
     */
    public abstract List<DocumentField> getDisplayableFields();

    /**
     * @return the displayable fields together with the document's standard and note fields
     */
    public abstract List<DocumentField> getExtendedDisplayableFields();

    /**
     * @return each searchable field with its values in this document
     * @throws IOException if the document can't be read
     */
    public abstract Map<DocumentField, List<Object>> getSearchableFieldsAndValues() throws IOException;

    /**
     * @param fieldCode the code of a field
     * @return the value of that field, or null
     */
    public abstract Object getFieldValue(String fieldCode);

    /**
     * @return the value of the given field, or null
     */
    public abstract Object getFieldValue(DocumentField field);

    /**
     * Sets the value of a field and saves the document.
     */
    public abstract void setFieldValue(DocumentField field, Object value);

    /**
     * Sets the value of a field that isn't displayed.
     */
    public abstract void setHiddenFieldValue(DocumentField field, Object value);

    /**
     * @return whether the user hasn't yet viewed this document
     */
    public abstract boolean isUnread();

    /**
     * @param unread whether the document is to be shown as unread
     * @return whether the change was made
     */
    public abstract boolean setUnread(boolean unread);

    /**
     * @param canAddNote whether the returned notes may be changed
     * @return the notes of this document
     */
    public abstract DocumentNotes getDocumentNotes(boolean canAddNote);

    /**
     * @return the history of changes made to this document
     * @throws IOException if it can't be read
     */
    public abstract DocumentHistory getDocumentHistory() throws IOException;

    /**
     * @return the URNs of the documents this document refers to
     */
    public abstract Set<URN> getReferencedDocuments();

    /**
     * Points this document's references at other documents.
     *
     * @param urnReplacements maps old referenced URNs to new ones
     */
    public abstract void changeReferencedDocumentURNs(Map<URN, URN> urnReplacements);

    /**
     * @return the revision number of this document, increased on each save
     */
    public abstract int getRevisionNumber();

    /**
     * @return the approximate size of the document in bytes
     */
    public abstract long getSize();

    /**
     * @return the database service holding this document, or null
     */
    public abstract DatabaseService getDatabase();

    /**
     * @param databaseService the database service now holding this document
     */
    public abstract void setDatabase(DatabaseService databaseService);

    /**
     * @param service the service this document was retrieved from
     */
    public abstract void setSourceService(DatabaseService service);

    /**
     * @return whether this document is stored in a local database
     */
    public abstract boolean isInLocalRepository();

    /**
     * Saves changes made to the wrapped PluginDocument, setting the modified date.
     */
    public abstract void saveDocument();

    /**
     * Saves changes made to this document's fields.
     */
    public abstract void save();

    /**
     * Replaces the wrapped PluginDocument by the one the element holds.
     */
    public abstract void documentChanged(Element newPluginDocumentElement);

    /**
     * @return null if the document is valid, or a description of what is wrong
     */
    public abstract String confirmDocumentValid();

    /**
     * @return the XML of this document without the wrapped PluginDocument
     */
    public abstract Element toXMLExcludingInternalPluginDocument();

    /**
     * @return a summary copy of this document, with its fields but not its PluginDocument
     */
    public abstract AnnotatedPluginDocument toSummaryDocument();

    /**
     * @param forCurrentUserOnly whether the keys of the current user's XML or of the shared XML are listed
     * @return the keys of additional XML that may be stored with this document
     * @throws IOException if they can't be read
     */
    public abstract List<String> getPotentialAdditionalXmlKeys(boolean forCurrentUserOnly) throws IOException;

    /**
     * @return the additional XML stored with this document under the key, or null
     * @throws IOException if it can't be read
     */
    public abstract Element getAdditionalXml(String key, boolean forCurrentUserOnly) throws IOException;

    /**
     * Stores additional XML with this document under the key; null removes it.
     *
     * @throws IOException if it can't be written
     */
    public abstract void setAdditionalXml(String key, boolean forCurrentUserOnly, Element xml) throws IOException;

    /**
     * Adds a listener told of changes to this document, held through a weak reference.
     */
    public abstract void addWeakReferenceDocumentListener(DocumentListener listener);

    public abstract void removeWeakReferenceDocumentListener(DocumentListener listener);
}
