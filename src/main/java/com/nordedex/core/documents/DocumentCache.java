/*
 * Loads into memory the underlying documents of a list of annotated documents, plus the documents
 * they reference, and holds strong references to them until cleared. A private helper walks the
 * references depth first from each requested document. As it goes, it records which annotated
 * documents to keep and which to load. The public method then loads that list in reverse order
 * under a progress window. Progress is split between finding references and loading. Loading stops
 * early on abort, on cancel, or at the first document that fails to load.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.ArchiveDocument;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class DocumentCache {

    /**
     * Retrieves and holds in memory all documents that are required to load documents in the provided list.
     * <p/>
     * This means that documents that are referenced by the catalogue documents in the doclist and those that are
     * referenced by those documents (and so on) are loaded as well.
     *
     * @param documentsToLoadPluginDocumentsFor The catalog documents for which we wish to load plugin documents. The
     *                                          catalog documents that these depend on are also loaded.
     * @param checker                           An optional checker to provide a way to 'abort' loading.
     * @return true if loading finished without problems or was aborted. False if one of the documents failed to load.
     */
    public boolean loadInternalDocuments(List<AnnotatedPluginDocument> documentsToLoadPluginDocumentsFor, AbortChecker checker) {
        // An empty list needs no progress window and counts as success.
        if (documentsToLoadPluginDocumentsFor.isEmpty()) {
            return true;
        }
        // Loading blocks while documents are read, so it must be called off the Swing event
        // thread.
        assert !SwingUtilities.isEventDispatchThread();

        // A new helper is made for each call, so its set of considered URNs starts empty every
        // time. The kept-document lists on this cache keep growing across calls until clear().
        ReferencesManager referencesManager = new ReferencesManager();

        String title = documentsToLoadPluginDocumentsFor.size() > 1 ? "Loading documents" : "Loading document";
        ProgressFrame loadFrame = new ProgressFrame(title, title, 1000, true, GuiUtilities.getMainFrame());
        ProgressListener loadListener = loadFrame;
        // Counts the distinct URNs referenced directly by the requested documents, not deeper
        // levels. The count only decides whether a reference-finding stage is shown and how it is
        // worded.
        int linkedDocumentCount = referencesManager.getNumberOfAnnotatedDocumentsToFind(documentsToLoadPluginDocumentsFor);
        if (linkedDocumentCount > 0) {
            // When there are references to find, 20% of the bar goes to finding them and 80% to
            // loading; otherwise loading gets the whole bar.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(loadListener, new double[]{0.2, 0.8});
            if (linkedDocumentCount > 1) {
                compositeProgressListener.beginSubtask("Finding " + linkedDocumentCount + " referenced documents");
            } else {
                compositeProgressListener.beginSubtask("Finding referenced document");
            }
            referencesManager.addDocumentsToLoadPluginDocumentsFor(documentsToLoadPluginDocumentsFor, compositeProgressListener);
            // Moves on to the second subtask, which the loading loop below then divides among the
            // documents.
            compositeProgressListener.beginSubtask();
            loadListener = compositeProgressListener;
        } else {
            referencesManager.addDocumentsToLoadPluginDocumentsFor(documentsToLoadPluginDocumentsFor, ProgressListener.EMPTY);
        }

        // Reverse so that least dependent are loaded first
        documentsToLoadPluginDocumentsFor = new ArrayList<AnnotatedPluginDocument>(referencesManager.documentsToLoadPluginDocumentsFor);
        Collections.reverse(documentsToLoadPluginDocumentsFor);
        
        long startTime = System.currentTimeMillis();
        // Each document's share of the loading bar is weighted by its size. Example: sizes 3000
        // and unknown give weights 3000 and 1000.
        double[] fractionsForProgress = new double[documentsToLoadPluginDocumentsFor.size()];
        for(int i = 0; i < documentsToLoadPluginDocumentsFor.size(); i++) {
            AnnotatedPluginDocument document = documentsToLoadPluginDocumentsFor.get(i);
            long docSize = document.getSize();
            // A size of zero or less means unknown, and 1000 is used so the document still gets a
            // share.
            if(docSize <= 0) { // Size unknown, so just take a guess
                docSize = 1000;
            }
            fractionsForProgress[i] = docSize;
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(loadListener, fractionsForProgress);
        for (int i = 0; i < documentsToLoadPluginDocumentsFor.size(); i++) {
            compositeProgressListener.beginSubtask("Loading document " + (i + 1) + " of " + documentsToLoadPluginDocumentsFor.size());
            // Checked after the subtask starts, so an abort skips the remaining documents but the
            // method still returns true.
            if (checker != null && checker.shouldAbort()) {
                break;
            }
            try {
                PluginDocument document = documentsToLoadPluginDocumentsFor.get(i).getDocumentOrThrow(true, compositeProgressListener, DocumentOperationException.class);
                // Keeping the loaded plugin document in this cache is what holds it in memory.
                add(document);
            } catch (DocumentOperationException e) {
                // Documents loaded before the failure stay in the cache.
                loadFrame.setComplete();
                return false;
            }
            // Cancelling from the progress window also ends the loop early, and success is still
            // reported.
            if (loadFrame.isCanceled()) {
                break;
            }
        }
        long timeTaken = System.currentTimeMillis() - startTime;
        // Only loads that take longer than one second are logged.
        if(timeTaken > 1000) {
            Logs.temp("took "+timeTaken+" milliseconds to load "+documentsToLoadPluginDocumentsFor.size()+" documents");
        }
        loadFrame.setComplete();
        return true;
    }

    /**
     * Drops all held references so the documents can be reclaimed.
     */
    public void clear() {
        pluginDocumentsToKeepInMemory.clear();
        annotatedPluginDocumentsToKeepInMemory.clear();
    }

    public static abstract class AbortChecker {
        /**
         * Allows the loading of a documents in the DocumentCache to be canceled when this returns true.
         *
         * @return true if loading of documents should abort, otherwise false
         */
        public abstract boolean shouldAbort();
    }

    /**
     * Strong references that keep loaded plugin documents alive; only the loading method adds to
     * this list.
     */
    private List<PluginDocument> pluginDocumentsToKeepInMemory = new ArrayList<PluginDocument>();
    /**
     * Annotated documents reached during the reference walk, including referenced ones whose
     * plugin documents are not loaded.
     */
    private List<AnnotatedPluginDocument> annotatedPluginDocumentsToKeepInMemory = new ArrayList<AnnotatedPluginDocument>();

    /**
     * Adds a plugin document to the cache of plugin documents that are to be kept in memory.
     *
     * @param pluginDocumentToKeepInMemory the document to keep referenced in the cache.
     */
    private void add(PluginDocument pluginDocumentToKeepInMemory) {
        pluginDocumentsToKeepInMemory.add(pluginDocumentToKeepInMemory);
    }

    /**
     * Walks document references for one load call. The set of URNs already considered stops
     * repeated visits and ends reference cycles.
     */
    private class ReferencesManager {
        private Set<URN> annotatedDocumentsAlreadyConsidered = new LinkedHashSet<URN>();
        private List<AnnotatedPluginDocument> documentsToLoadPluginDocumentsFor = new ArrayList<AnnotatedPluginDocument>();

        /**
         * Documents whose class is marked ReferencedDocumentsNotLoaded are skipped, as in the walk
         * below. Example: two documents that both reference URN u, where one also references v,
         * give 2.
         */
        public int getNumberOfAnnotatedDocumentsToFind(List<AnnotatedPluginDocument> annotatedDocuments) {
            Set<URN> documentsToFind = new HashSet<URN>();
            for (AnnotatedPluginDocument document : annotatedDocuments) {
                if (PluginDocument.ReferencedDocumentsNotLoaded.class.isAssignableFrom(document.getDocumentClass())) {
                    continue;
                }
                // Any document not so marked must be an AnnotatedDocumentImplementation; any other
                // type causes a ClassCastException here.
                AnnotatedDocumentImplementation implementation = (AnnotatedDocumentImplementation) document;

                List<UrnWithRevisionNumber> referencedDocumentUrnsWithRevisionNumbers = implementation.getReferencedDocumentUrnsWithRevisionNumbers();
                for (UrnWithRevisionNumber referencedDocumentUrnsWithRevisionNumber : referencedDocumentUrnsWithRevisionNumbers) {
                    documentsToFind.add(referencedDocumentUrnsWithRevisionNumber.getUrn());
                }
            }
            return documentsToFind.size();
        }

        public void addDocumentsToLoadPluginDocumentsFor(List<AnnotatedPluginDocument> annotatedDocuments, ProgressListener progressListener) {
            // Each top-level document gets an equal share of the given progress.
            CompositeProgressListener loadCompositeProgress = new CompositeProgressListener(progressListener, annotatedDocuments.size());
            for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
                loadCompositeProgress.beginSubtask();
                addDocumentToLoadPluginDocumentsFor(annotatedDocument, loadCompositeProgress);
            }
        }


        private void addDocumentToLoadPluginDocumentsFor(AnnotatedPluginDocument annotatedDocumentToLoadPluginDocumentsFor, ProgressListener progressListener) {
            // These are recorded before the class check, so a document whose references are not
            // followed is still kept and loaded.
            annotatedPluginDocumentsToKeepInMemory.add(annotatedDocumentToLoadPluginDocumentsFor);
            // The document is marked as considered before its references are followed, so a
            // reference back to it is skipped.
            annotatedDocumentsAlreadyConsidered.add(annotatedDocumentToLoadPluginDocumentsFor.getURN());
            documentsToLoadPluginDocumentsFor.add(annotatedDocumentToLoadPluginDocumentsFor);

            if (PluginDocument.ReferencedDocumentsNotLoaded.class.isAssignableFrom(annotatedDocumentToLoadPluginDocumentsFor.getDocumentClass())) {
                return;
            }
            // Classes marked ReferencedDocumentsAlwaysLoaded load every reference, whatever its
            // revision.
            boolean includeAllReferencedDocuments = PluginDocument.ReferencedDocumentsAlwaysLoaded.class.isAssignableFrom(annotatedDocumentToLoadPluginDocumentsFor.getDocumentClass());
            AnnotatedDocumentImplementation implementation = (AnnotatedDocumentImplementation) annotatedDocumentToLoadPluginDocumentsFor;
            List<UrnWithRevisionNumber> referencedDocumentUrnsWithRevisionNumbers = implementation.getReferencedDocumentUrnsWithRevisionNumbers();
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, referencedDocumentUrnsWithRevisionNumbers.size());
            for (UrnWithRevisionNumber urnWithRevisionNumber : referencedDocumentUrnsWithRevisionNumbers) {
                compositeProgressListener.beginSubtask();
                // A reference that is already considered still advances progress but is not added
                // again.
                if (annotatedDocumentsAlreadyConsidered.contains(urnWithRevisionNumber.getUrn())) {
                    continue;
                }
                int revisionNumber = urnWithRevisionNumber.getRevisionNumber();

                AnnotatedPluginDocument annotatedDocument = DocumentUtilities.getDocumentByURN(urnWithRevisionNumber.getUrn());
                // A missing referenced document throws in development runs but is silently skipped
                // when running from a distribution.
                if (annotatedDocument == null) {
                    if (!Program.isRunningFromADistribution()) {
                        throw new IllegalStateException("Can't find document " + urnWithRevisionNumber.getUrn() + " referenced by " + annotatedDocumentToLoadPluginDocumentsFor.getName() + ". This shouldn't happen except possibly if the referencing document was created using a very old version of Geneious");
                    } else {
                        continue;
                    }
                }
                // The referenced document is kept in memory even if its plugin document is not
                // loaded below.
                annotatedPluginDocumentsToKeepInMemory.add(annotatedDocument);

                // A reference is not loaded when the document's current revision is not newer than
                // the revision recorded in the reference. Example: recorded revision 3 with
                // current revision 3 skips it; current revision 4 loads it.
                if (!includeAllReferencedDocuments && annotatedDocument.getRevisionNumber() <= revisionNumber) {
                    // We shouldn't need the document corresponding to that revision
                    continue;
                }
                // Archive documents are kept but are never loaded or walked further.
                if (ArchiveDocument.class.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                    continue;
                }
                // Recursion is depth first, so a document is listed before everything it pulls in,
                // and the call depth grows with the length of a reference chain.
                addDocumentToLoadPluginDocumentsFor(annotatedDocument, compositeProgressListener);
            }
        }
    }
}
