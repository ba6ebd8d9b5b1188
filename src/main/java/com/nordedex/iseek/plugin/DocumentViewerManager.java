package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.iseek.application.ActionsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <code>DocumentViewerManager</code> manages the collection of viewers
 * currently added to iSEEK.
 */
public class DocumentViewerManager {

    /**
     * List of viewers currently added to iSEEK.
     */
    private static ArrayList<DocumentViewerFactory> viewers = new ArrayList<DocumentViewerFactory>();

    /**
     * Add a new viewer to iSEEK and add new actions based on this viewer.
     *
     * @param viewer The <code>DocumentViewerFactory</code> to add.
     */
    public synchronized static void addFactory(DocumentViewerFactory viewer) {
        // The list is guarded by the class lock, and getViewerFactories iterates it under the
        // same lock.
        viewers.add(viewer);
        ActionsManager.addViewer(viewer);
    }

    /**
     * Remove a viewer from iSEEK and remove viewer-derived actions.
     *
     * @param viewer The <code>DocumentViewerFactory</code> to remove.
     */
    public synchronized static void removeFactory(DocumentViewerFactory viewer) {
        viewers.remove(viewer);
        ActionsManager.removeViewer(viewer);
    }

    /**
     * Get a list of viewers that can display a set of documents
     *
     * @param docs the documents
     * @param maxDocsToCheckClassesOf Even if there are more documents, stop checking the class of documents after this many; -1 checks them all
     * @return List of viewers which could display the given list of documents
     */
    public static DocumentViewerFactory[] getViewerFactories(List<? extends AnnotatedPluginDocument> docs, int maxDocsToCheckClassesOf) {
        // Only the first maxDocsToCheckClassesOf documents are examined. For example, 100
        // documents with a limit of 10 give a 10-element list.
        int maxDocs = maxDocsToCheckClassesOf < 0 ? docs.size() : Math.min(maxDocsToCheckClassesOf, docs.size());
        List<AnnotatedPluginDocument> checked = new ArrayList<AnnotatedPluginDocument>(docs.subList(0, maxDocs));
        List<DocumentViewerFactory> matchedViewers = new ArrayList<DocumentViewerFactory>();
        synchronized (DocumentViewerManager.class) {
            for (DocumentViewerFactory current : viewers) {
                if (DocumentSelectionSignature.matches(current.getSelectionSignatures(), checked)) {
                    matchedViewers.add(current);
                }
            }
        }
        return matchedViewers.toArray(new DocumentViewerFactory[0]);
    }

    public static DocumentViewerFactory[] getViewerFactories(AnnotatedPluginDocument[] docs, int maxDocsToCheckClassesOf) {
        return getViewerFactories(Arrays.asList(docs), maxDocsToCheckClassesOf);
    }

    /**
     * Viewers are returned in registration order. When none match, the result is empty, never
     * null.
     */
    public static List<DocumentViewerFactory> getViewerFactories(AnnotatedPluginDocument... docs) {
        return Arrays.asList(getViewerFactories(Arrays.asList(docs), -1));
    }
}
