package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.iseek.application.ActionsManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <code>DocumentViewers</code> manages the collection of viewers
 * currently added to iSEEK.
 */
public class DocumentViewers {

    /**
     * List of viewers currently added to iSEEK.
     */
    private static ArrayList viewers = new ArrayList();

    /**
     * Add a new viewer to iSEEK and add new actions based on this viewer.
     *
     * @param viewer The <code>DocumentViewer</code> to add.
     */
    public synchronized static void addDocumentViewer(DocumentViewer viewer) {
        // The list is guarded by the class lock, and getViewersForClasses iterates it under the
        // same lock.
        viewers.add(viewer);
        ActionsManager.addViewerActions(viewer);
    }

    /**
     * Remove a viewer from iSEEK and remove viewer-derived actions.
     *
     * @param viewer The <code>DocumentViewer</code> to remove.
     */
    public synchronized static void removeDocumentViewer(DocumentViewer viewer) {
        // Removing a viewer that was never added leaves the list unchanged but still asks
        // ActionsManager to remove its actions.
        viewers.remove(viewer);
        ActionsManager.removeViewerActions(viewer);
    }

    /**
     * Get a list of viewers that can display a set of documents
     *
     * @param docs Array of AnnotatedDocuments
     * @param maxDocsToCheckClassesOf Even if there are more documents, stop checking the class of documents after this many
     * @return List of viewers which could display the given list of documents
     */
    public static DocumentViewer[] getViewersForDocuments(AnnotatedDocument[] docs, int maxDocsToCheckClassesOf)  {
        // Only the first maxDocsToCheckClassesOf documents are examined. For example, 100
        // documents with a limit of 10 give a 10-element class array. A limit of 0 gives an empty
        // array, and a negative limit throws when the array is created.
        int maxDocs = Math.min(maxDocsToCheckClassesOf, docs.length);
        Class[] classes = new Class[maxDocs];
        for(int i = 0; i < maxDocs; ++i) {
            classes[i] = docs[i].getInternalDocumentClass();
        }

        return getViewersForClasses(classes);
    }

    /**
     * Viewers are returned in registration order. When none match, the result is an empty array,
     * never null.
     */
    public synchronized static DocumentViewer[] getViewersForClasses(Class[] classes) {
        ArrayList matchedViewers = new ArrayList();
        for(Iterator it = viewers.iterator(); it.hasNext();) {
            DocumentViewer current = (DocumentViewer) it.next();
            if(SelectionSignatureUtilities.matchesSignatures(current.getSelectionSignatures(), classes)) {
                matchedViewers.add(current);
            }
        }

        return (DocumentViewer[]) matchedViewers.toArray(new DocumentViewer[0]);
    }
}
