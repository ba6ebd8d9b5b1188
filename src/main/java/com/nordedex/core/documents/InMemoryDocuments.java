/*
 * Registry of annotated documents currently in memory, looked up by URN. Registering attaches the
 * document to its URN through UrnAccessor and keeps that URN in a weak map, so an entry disappears
 * once its URN is no longer otherwise reachable. Lookups return the document attached to the
 * registered URN equal to the one asked for, and notifyPluginChanged tells each still-attached
 * document that plugins changed.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class InMemoryDocuments {
    /**
     * Maps each URN to a weak reference to itself, so an equal but different URN object can reach
     * the registered instance without the map keeping that instance alive.
     */
    private static final WeakHashMap<URN, WeakReference<URN>> inMemoryDocuments = new WeakHashMap<URN, WeakReference<URN>>();

    public static void addDocumentByURN(AnnotatedPluginDocument doc) {
        synchronized (inMemoryDocuments) {
            URN urn = doc.getURN();
            UrnAccessor.setReferencedDocument(urn, doc);
            inMemoryDocuments.put(urn, new WeakReference<URN>(urn));
        }
    }

    public static AnnotatedPluginDocument getDocumentByUrn(URN urn) {
        AnnotatedPluginDocument document = UrnAccessor.getReferencedDocument(urn);
        if(document != null) {
            return document;
        }

        URN newUrn = urn;
        synchronized (inMemoryDocuments) {
            WeakReference<URN> weakRef = inMemoryDocuments.get(urn);
            if(weakRef != null) {
                newUrn = weakRef.get();
            }
        }
        if(newUrn != null) {
            document = UrnAccessor.getReferencedDocument(newUrn);
        }
        return document;
    }

    public static void notifyPluginChanged() {
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        synchronized (inMemoryDocuments) {
            for (URN urn : inMemoryDocuments.keySet()) {
                 AnnotatedPluginDocument document = UrnAccessor.getReferencedDocument(urn);
                    if(document != null) {
                        docs.add(document);
                    }
            }
        }
        // pluginChanged runs on a snapshot taken under the lock but is called after the lock is
        // released, so no callback runs while the registry lock is held.
        for (AnnotatedPluginDocument doc : docs) {
            ((AnnotatedDocumentImplementation)doc).pluginChanged();
        }
    }

    public static void clearAll() {
        synchronized (inMemoryDocuments) {
            inMemoryDocuments.clear();
        }
    }
}
