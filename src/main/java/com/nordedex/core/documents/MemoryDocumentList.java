/*
 * Observable in-memory list of annotated documents that refuses a second document with the same
 * URN text. It is a Glazed Lists TransformedList over a BasicEventList: every add goes through
 * addDocuments, which appends to the source under the write lock and records each document in
 * documentsByURN, and listChanged forwards source events unchanged. Removal looks documents up by
 * URN text, so any object with the same URN removes the stored one. Separate DocumentListListeners
 * hear about removals and document changes after the lock is released, and per-document properties
 * and search result property fields are kept beside the list.
 */
package com.nordedex.core.documents;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.TransformedList;
import ca.odell.glazedlists.event.ListEvent;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class MemoryDocumentList extends TransformedList<AnnotatedDocument, AnnotatedDocument> implements DocumentList {

    public MemoryDocumentList() {
        // Registering on the source is what lets listChanged forward its events to this list's own
        // listeners.
        super(new BasicEventList<AnnotatedDocument>());
        source.addListEventListener(this);
    }

    public MemoryDocumentList(AnnotatedPluginDocument doc) {
        this();
        addDocument((AnnotatedDocument) doc);
    }

    public MemoryDocumentList(List<? extends AnnotatedPluginDocument> docs) {
        this();
        addDocuments(docs);
    }

    public MemoryDocumentList(AnnotatedDocument ... docs) {
       this();
        for(AnnotatedDocument annotatedDocument: docs) {
            addDocument(annotatedDocument);
        }

    }

    public MemoryDocumentList(AnnotatedPluginDocument[] docs) {
        this();
        for(AnnotatedPluginDocument doc: docs) {
            addDocument((AnnotatedDocument) doc);
        }
    }

    @Override
    protected final boolean isWritable() {
        return true;
    }

    public AnnotatedDocument getDocument(int i) {
        return get(i);
    }

    public boolean addDocument(AnnotatedDocument document) {
        List<AnnotatedDocument> documents = new LinkedList<AnnotatedDocument>();
        documents.add(document);
        return addDocuments(documents);
    }

    @Override
    public void clear() {
        getReadWriteLock().writeLock().lock();
        try {
            // DocumentListListeners are not told about documents removed by clear, unlike with
            // remove and removeAll, and stored properties are kept.
            super.clear();
            documentsByURN.clear();
        }
        finally {
            getReadWriteLock().writeLock().unlock();
        }
    }

    @Override
    public boolean remove(Object o) {
        boolean remove;
        getReadWriteLock().writeLock().lock();

        try {
            // The stored instance with the same URN text is removed, not necessarily the object
            // passed in; a document whose URN text is not in the map, including a null URN text,
            // returns false and leaves the list unchanged.
            if (o instanceof AnnotatedDocument) {
                AnnotatedDocument document = (AnnotatedDocument) o;
                AnnotatedDocument removed = documentsByURN.get(document.getURNAsText());
                if (removed == null) {
                    return false;
                }
                o = removed;
                documentsByURN.remove(document.getURNAsText());
            }
            // Objects that are not AnnotatedDocuments go straight to the underlying list.
            remove = super.remove(o);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        // Listeners are called after the write lock is released, so they never run while it is
        // held.
        if (o instanceof AnnotatedDocument) {
            AnnotatedDocument document = (AnnotatedDocument) o;
            for (DocumentListListener listener : listeners) {
                listener.documentRemoved(document);
            }
        }
        return remove;
    }

    @Override
    public boolean removeAll(Collection c) {
        ArrayList<AnnotatedDocument> toRemove = new ArrayList<AnnotatedDocument>();
        boolean removeAll;
        getReadWriteLock().writeLock().lock();
        try {
            // Only AnnotatedDocuments whose URN text is present are collected and everything else
            // in c is ignored; each match is taken out of documentsByURN, so a URN repeated in c
            // is removed once.
            for (Object o : c) {
                if(o instanceof AnnotatedDocument) {
                    AnnotatedDocument document = (AnnotatedDocument)o;
                    AnnotatedDocument removed = documentsByURN.get(document.getURNAsText());
                    if(removed != null) {
                        toRemove.add(removed);
                        documentsByURN.remove(document.getURNAsText());
                    }
                }
            }
            removeAll = super.removeAll(toRemove);
        } finally {
            getReadWriteLock().writeLock().unlock();
        }
        for (AnnotatedDocument o : toRemove) {
            for (DocumentListListener listener : listeners) {
                listener.documentRemoved(o);
            }
        }
        return removeAll;
    }

    /**
     * URN text to stored document, changed together with the list under the write lock; documents
     * whose URN text is null are in the list but never in this map.
     */
    private Map<String, AnnotatedDocument> documentsByURN = new HashMap<String, AnnotatedDocument>();
    /**
     * Returns false if any document was skipped as a duplicate URN or refused by the underlying
     * list, but still adds the rest; for example adding [A, B, A2], where A2 shares A's URN, adds
     * A and B and returns false.
     */
    public boolean addDocuments(List<? extends AnnotatedPluginDocument> list) {
        boolean success = true;
        getReadWriteLock().writeLock().lock();
        try {
            for (AnnotatedPluginDocument document : list) {
                AnnotatedDocument annotatedDocument = (AnnotatedDocument) document;
                String urn = annotatedDocument.getURNAsText();
                if(urn != null && documentsByURN.containsKey(urn)) {
                    success = false;
                    continue;
                }
                if(!super.add(annotatedDocument)) {
                    success = false;
                } else if(urn != null) {
                    documentsByURN.put(urn, annotatedDocument);
                }
            }
        }finally {
            getReadWriteLock().writeLock().unlock();
           
        }
        // Every document in the argument gets the change listener, including skipped duplicates,
        // and this happens outside the lock.
        for (AnnotatedPluginDocument doc : list) {
            doc.addWeakReferenceDocumentListener(listener);
        }
        return success;
    }

    /**
     * Relays each document change to the DocumentListListeners; kept in a field so it stays
     * reachable as long as this list does, since documents receive it through
     * addWeakReferenceDocumentListener.
     */
    DocumentListener listener = new DocumentListener() {
        public void documentChanged(AnnotatedPluginDocument document, boolean isMajorChange) {
            for (DocumentListListener listener1 : listeners) {
                listener1.documentChanged(document, isMajorChange);
            }
        }
    };

    Vector<DocumentListListener> listeners = new Vector<DocumentListListener>();

    public void addDocumentListener(DocumentListListener listener) {
        listeners.add(listener);
    }

    public void removeDocumentListener(DocumentListListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean add(AnnotatedDocument annotatedDocument) {
        return addDocument(annotatedDocument);
    }

    @SuppressWarnings({"unchecked"})
    public boolean addAll(Collection c) {
        List<AnnotatedDocument> ads = new ArrayList<AnnotatedDocument>();
        for (Object o : c) {
            if(o instanceof AnnotatedDocument) {
                ads.add((AnnotatedDocument)o);
            }else {
                throw new IllegalArgumentException("Can only add AnnotatedDocuments");
            }
        }
        return addDocuments(ads);
    }

    public void listChanged(ListEvent listChanges) {
        updates.forwardEvent(listChanges);
    }

    /**
     * Compares by URN text, ignoring order, with a null other matching only an empty list. Sizes
     * must match and each URN set must contain the other, so {a, b} against {b, a} is true and {a,
     * b} against {a, c} is false.
     */
    public boolean sameDocumentsAs(DocumentList other) {
        if(other == null) {
            return size() == 0;
        }
        if(other.size() != size()) {
            return false;
        }
        Set<String> urnsOfOther = new HashSet<String>();
        for (AnnotatedDocument annotatedDocument : other) {
            if(annotatedDocument instanceof AnnotatedDocument) {
                AnnotatedDocument ad = (AnnotatedDocument)annotatedDocument;
                urnsOfOther.add(ad.getURNAsText());
            }
        }
        if(!documentsByURN.keySet().containsAll(urnsOfOther)) {
            return false;
        }
        if(!urnsOfOther.containsAll(documentsByURN.keySet())) {
            return false;
        }
        return true;
    }

    public AnnotatedDocument getDocumentByURN(URN urn) {
        // Linear scan comparing URN objects rather than using the URN text map; returns null if
        // nothing matches.
        for(int i=0; i<size(); i++) {
            AnnotatedDocument doc = getDocument(i);
            if(doc.getURN().equals(urn)) {
                return doc;
            }
        }
        return null;
    }

    @Override
    public AnnotatedDocument get(int index) {
        // Reads take the read lock so they cannot interleave with changes made under the write
        // lock.
        getReadWriteLock().readLock().lock();
        try {
            return super.get(index);
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    @Override
    public int size() {
        getReadWriteLock().readLock().lock();
        try {
            return super.size();
        } finally {
            getReadWriteLock().readLock().unlock();
        }
    }

    public Object getProperty(AnnotatedDocument doc, String key) {
        Map<String, Object> propertiesForDoc = properties.get(doc.getURN());
        if(propertiesForDoc == null) {
            return null;
        }
        return propertiesForDoc.get(key);
    }

    public void setProperties(AnnotatedDocument doc, Map<String, Object> props) {
        // Replaces all properties of the document with the given map, storing it without a copy
        // and without notifying listeners.
        properties.put(doc.getURN(), props);
    }

    public void setPropertyFields(List<DocumentField> searchResultPropertyFields, DocumentField defaultSortingField) {
        this.searchResultPropertyFields = searchResultPropertyFields;
        this.defaultSortingField = defaultSortingField;
        // Listeners are fired after both values are set, so they see the new pair.
        searchResultPropertyFieldsListeners.fire();
    }

    public List<DocumentField> getSearchResultPropertyFields() {
        return searchResultPropertyFields;
    }

    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    SimpleListenerManager searchResultPropertyFieldsListeners = new SimpleListenerManager();

    public void addPropertyFieldsChangedListener(SimpleListener listener) {
        searchResultPropertyFieldsListeners.add(listener);
    }

    public void removePropertyFieldsChangedListener(SimpleListener listener) {
       searchResultPropertyFieldsListeners.remove(listener);
    }

    public Map<String,Object> getProperties(AnnotatedDocument document) {
        Map<String, Object> objectMap = properties.get(document.getURN());
        // An empty properties map is reported as null, the same as having no properties.
        if(objectMap != null && objectMap.size() == 0) {
            return null;
        }
        return objectMap;
    }

    /**
     * Keyed by URN and untouched by remove or clear, so a document's properties outlive its
     * membership in this list.
     */
    private Map<URN, Map<String, Object>> properties = new HashMap<URN, Map<String, Object>>();
    private List<DocumentField> searchResultPropertyFields = Collections.emptyList();
    private DocumentField defaultSortingField;

    public void addDocumentWithProperties(AnnotatedDocument ad, Map<String, Object> propertiesOfDoc) {
        if(propertiesOfDoc != null) {
            // The map is copied before storing, and the properties are in place before the
            // document is added.
            properties.put(ad.getURN(), new HashMap<String, Object>(propertiesOfDoc));
        }
        addDocument(ad);
    }

    public void setProperty(AnnotatedDocument doc, String key, Object value) {
        Map<String, Object> propertiesForDoc = properties.get(doc.getURN());
        if(propertiesForDoc == null) {
            propertiesForDoc = new HashMap<String, Object>();
            properties.put(doc.getURN(), propertiesForDoc);
        }
        // Listeners are notified of a minor change whether or not the document is in this list.
        propertiesForDoc.put(key, value);
        for (DocumentListListener listener : listeners) {
            listener.documentChanged(doc, false);
        }
    }

    public void addDocumentsWithProperties(List<? extends AnnotatedDocument> docs, List<Map<String, Object>> properties) {
        // Pairs docs and properties by index; the loop runs over properties, so docs must have at
        // least as many entries, and a null map leaves that document's stored properties
        // unchanged.
        for (int i = 0; i < properties.size(); i++) {
           Map<String, Object> stringObjectMap = properties.get(i);
            if(stringObjectMap != null) {
                this.properties.put(docs.get(i).getURN(), new HashMap<String, Object>(stringObjectMap));
            }
        }
        addDocuments(docs);
    }
}
