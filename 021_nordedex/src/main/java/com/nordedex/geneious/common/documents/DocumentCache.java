/*
 * Loads the full content of a list of annotated documents off the Swing thread under a progress
 * window, optionally pulling in every document they reference, directly or transitively.
 * loadInternalDocuments first gathers the outside references, resolves them through
 * collectReferencedDocuments, and then loads each document in turn. The results are kept in two
 * lists owned by the cache until clear empties them. Composite progress listeners split one frame
 * so that reference lookup and loading each report into their own share.
 */
package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DocumentCache {
    /**
     * Polled once per document, before that document is loaded; returning true stops the loading
     * loop early.
     */
    public static abstract class AbortChecker {
        public abstract boolean shouldAbort();
    }
    
    private List<PluginDocument> pluginDocuments = new ArrayList<PluginDocument>();
    private List<AnnotatedPluginDocument> annotatedDocuments = new ArrayList<AnnotatedPluginDocument>();

    private void addPluginDocument(PluginDocument document) {
        pluginDocuments.add(document);
    }

    private void addAnnotatedDocument(AnnotatedPluginDocument document) {
        annotatedDocuments.add(document);
    }

    /**
     * Returns false only when loading a document throws DocumentOperationException; an empty
     * input, an abort or a user cancel all return true.
     */
    public boolean loadInternalDocuments(List<AnnotatedPluginDocument> documents, boolean loadReferencedDocuments, final AbortChecker abortChecker) {

        if(documents.isEmpty()) {
            return true;
        }
        // Loading blocks, so it must not run on the Swing event thread; this check only runs when
        // assertions are enabled.
        assert !SwingUtilities.isEventDispatchThread();

        Set<URN> initialURNs = new HashSet<URN>();
        for (AnnotatedPluginDocument doc : documents) {
            initialURNs.add(doc.getURN());
        }
        // Only references that point outside the initial list are kept, and the initial URNs also
        // seed the seen set below, so an initial document is not fetched again as a reference.
        Set<URN> referencedURNs = new HashSet<URN>();
        for(AnnotatedPluginDocument aDoc : documents) {
            if(loadReferencedDocuments) {
                for(URN referencedURN: aDoc.getReferencedDocuments()) {
                    if(initialURNs.contains(referencedURN)) {
                        continue;
                    }
                    referencedURNs.add(referencedURN);
                }
            }
        }
        String title = documents.size() > 1 ? "Loading documents" : "Loading document";

        ProgressFrame progressFrame = new ProgressFrame(title, title, 1000, true, GuiUtilities.getMainFrame());
        final List<AnnotatedPluginDocument> initialDocuments = new ArrayList<AnnotatedPluginDocument>();
        initialDocuments.addAll(documents);
        ProgressListener progress = progressFrame;
        if(!referencedURNs.isEmpty()) {
            // The first fifth of the bar covers finding referenced documents and the remaining
            // four fifths cover loading; the beginSubtask() call below moves to the second share,
            // and progress is swapped so the loading steps report inside it.
            CompositeProgressListener loadReferencedDocumentsPL = new CompositeProgressListener(progress, new double[] {0.2, 0.8});
            if(referencedURNs.size() > 1) {
                loadReferencedDocumentsPL.beginSubtask("Finding " + referencedURNs.size() + " referenced documents");
            }
            else{
                loadReferencedDocumentsPL.beginSubtask("Finding referenced document");
            }

            Set<URN> allSeenURNs = new HashSet<URN>(initialURNs);
            List<AnnotatedPluginDocument> referencedDocs = collectReferencedDocuments(allSeenURNs, referencedURNs, loadReferencedDocumentsPL, this);
            for(AnnotatedPluginDocument doc : referencedDocs) {
                addAnnotatedDocument(doc);
                // Referenced archive documents are kept in the annotated list but are not loaded.
                if(!ArchiveDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    initialDocuments.add(doc);
                }
            }
            loadReferencedDocumentsPL.beginSubtask();
            progress = loadReferencedDocumentsPL;
        }

        // Referenced documents were appended after the requested ones, so after reversing they are
        // loaded first, in reverse order of discovery, followed by the requested documents from
        // last to first.
        Collections.reverse(initialDocuments);

        long start = System.currentTimeMillis();

        // Each document's share of the loading progress is weighted by its size; an unknown or
        // non-positive size counts as 1000, so sizes 1000, 0 and 3000 give weights 1000, 1000 and
        // 3000.
        double[] lengths = new double[initialDocuments.size()];
        for(int i = 0; i < initialDocuments.size(); i++) {
        	long size = initialDocuments.get(i).getSize();
        	if (size <= 0) {
        		size = 1000;
        	}
            lengths[i] = size;
        }
        CompositeProgressListener loadingDocumentsProgress = new CompositeProgressListener(progress, lengths);
        for(int i = 0; i < initialDocuments.size(); i++) {
            loadingDocumentsProgress.beginSubtask("Loading document " + (i + 1) + " of " + initialDocuments.size());
            if(abortChecker != null && abortChecker.shouldAbort()) {
                break;
            }
            try {
                PluginDocument loadedDoc = initialDocuments.get(i).getDocumentOrThrow(true, loadingDocumentsProgress, DocumentOperationException.class);
                addPluginDocument(loadedDoc);
            } catch (DocumentOperationException e) {
                progressFrame.setComplete();
                return false;
            }

            // Cancel is checked only after the current document has loaded, so that document is
            // still added to the cache.
            if(progressFrame.isCanceled()) {
                break;
            }
        }
        long loadTime = System.currentTimeMillis() - start;
        if(loadTime > 1000) {
            Logs.temp("took " + loadTime + " milliseconds to load " + initialDocuments.size() + " documents");
        }
        progressFrame.setComplete();
        return true;
    }

    /**
     * Depth-first walk over references: each URN is marked seen before it is fetched, so cycles
     * end and a document reachable by two paths is returned once. For example, with seen {A} and
     * new {B}, where B references A and C, B is fetched, the recursive call skips A and fetches C,
     * giving [B, C]. URNs that resolve to null stay marked as seen but are left out.
     */
    private static List<AnnotatedPluginDocument> collectReferencedDocuments(Set<URN> allSeenURNs, Set<URN> newURNs,
                                                     ProgressListener progressListener, DocumentCache cache) {
        List<AnnotatedPluginDocument> referencedDocs = new ArrayList<AnnotatedPluginDocument>();

        // One equal subtask per URN, skipped ones included; nested calls report within the current
        // URN's subtask.
        CompositeProgressListener referencedProgressListener = new CompositeProgressListener(progressListener, newURNs.size());

        for(URN refurn: newURNs) {
            referencedProgressListener.beginSubtask();
            if(allSeenURNs.contains(refurn)) {
                continue;
            }
            allSeenURNs.add(refurn);
            AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(refurn);
            if(document == null) {
                continue;
            }
            referencedDocs.add(document);
            cache.addAnnotatedDocument(document);
            Set<URN> newRefDocs = document.getReferencedDocuments();
            if(!newRefDocs.isEmpty()) {
                referencedDocs.addAll(collectReferencedDocuments(allSeenURNs,newRefDocs, referencedProgressListener, cache));
            }
        }

        return referencedDocs;
    }

    public void clear() {
        pluginDocuments.clear();
        annotatedDocuments.clear();
    }
}
