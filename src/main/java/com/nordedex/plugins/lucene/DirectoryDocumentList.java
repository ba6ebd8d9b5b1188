/*
 * Keeps an in-memory, observable list of documents drawn from a directory repository, filled
 * either by listing the repository's XML document files or, when a query is given, by searching
 * the repository's index and resolving each hit to the sub-repository holding it. Documents reach
 * the underlying list in timed batches through addPendingDocument and flushPendingDocuments, and
 * each one gets this list as its listener so edits are written back to the repository that owns
 * it. In query mode documentRepositories maps each document to its owning repository; otherwise
 * every operation uses the single repository field. Removals write through to the repository
 * unless suppressRepositoryRemoval is set, and completion listeners fire when population finishes.
 */
package com.nordedex.plugins.lucene;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentListener;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.repository.LocalRepository;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryDocumentListener;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.repository.TransferableDocumentList;
import com.nordedex.geneious.common.GeneiousUtils;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.databaseservice.Query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Implements a list of documents from the one level of a directory (including sub-directories).
 */
public class DirectoryDocumentList extends MemoryDocumentList implements LiveDocumentList, DocumentListener, TransferableDocumentList {

    /**
     * Shared counter giving each list a distinct instanceId for the creation and finalize log
     * lines; it is not synchronized.
     */
    private static int instanceCount = 0;
    public DirectoryRepository repository;

    /**
     * Set to POPULATING when population starts and to POPULATED or INTERRUPTED at the end; an
     * IOException while listing returns it to UNPOPULATED.
     */
    private Status status = Status.UNPOPULATED;
    /**
     * Set by interrupt() or when the repository reports its documents changed; population loops
     * stop at their next check, and pending documents are then dropped rather than flushed.
     */
    private boolean interrupted = false;
    private int instanceId = instanceCount++;
    /**
     * Null means list the whole directory; non-null switches population, removal, transfer and
     * change handling to a per-document repository lookup.
     */
    private Query query;
    /**
     * Stays -1 until population sets it; removals subtract from it and a repository reset sets it
     * to 0.
     */
    private int predictedSize = -1;
    /**
     * Set only around the removeAll call in transferDocuments, so documents already moved are
     * dropped from the list without being deleted from their repository.
     */
    private boolean suppressRepositoryRemoval = false;

    /**
     * Filled only by query population, mapping each loaded document to the DirectoryRepository it
     * was found in.
     */
    public Map documentRepositories = new ConcurrentHashMap();

    public DirectoryDocumentList(DirectoryRepository repository, Query query) {
        this(repository);
        this.query = query;
    }

    public DirectoryDocumentList(DirectoryRepository repository) {
        this.repository = repository;

        Logs.logFineSilently("creating DocumentList " + instanceId);
    }

    /**
     * Logs the instance id when the list is garbage-collected, pairing with the constructor's log
     * line.
     */
    public void finalize() throws Throwable {
        super.finalize();

        Logs.logFineSilently("deleting DocumentList " + instanceId);
    }

    public LiveDocumentList.Status getStatus() {
        return status;
    }


    /**
     * Removes documents from the list and then, unless suppressed, deletes each from its
     * repository; a failed deletion is reported and the loop goes on with the next document.
     */
    public boolean removeAll(Collection objectsToRemove) {

        synchronized (this){            
            // The predicted size drops by the full collection size, whether or not each document
            // was in the list.
            predictedSize -= objectsToRemove.size();
        }
        boolean result = super.removeAll(objectsToRemove);

        if (suppressRepositoryRemoval) {
            return result;
        }

        Iterator itt = objectsToRemove.iterator();
        while (itt.hasNext()) {
            // Every element must be an AnnotatedDocument or this cast throws.
            AnnotatedDocument doc = (AnnotatedDocument) itt.next();
            try {
                if(query != null) {
                    Repository repository = (Repository) documentRepositories.get(doc);
                    if (repository != null) {
                        repository.removeDocument(doc);
                    }
                    else {
                        Logs.logWarning("failed to find repository for document that was removed");
                    }
                }
                else {
                    this.repository.removeDocument(doc);
                }
                


            } catch (RepositoryException e) {
                GeneiousUtils.handleException("Failed to remove folder", e);
            }
        }

        return result;
    }

    /**
     * Runs the index search and makes two passes over the hits: the first counts hits under this
     * repository's path to set predictedSize, the second loads each one, records its folder and
     * owning repository and queues it.
     */
    private void populateFromQuery() {
        LocalRepository.adjustDepth(true);
        status = Status.POPULATING;

        List<Pair<String,String>> docIds;
        docIds = (List<Pair<String, String>>) repository.searchIndex.search(repository, query);

        String repositoryPath = repository.getTypeName();

        int offset = 0;
        for (Pair<String, String> docId : docIds) {
            DirectoryRepository repo = findRepository(docId.getItemB(), repositoryPath);
            if (repo != null) {
                offset++;
            }
        }

        predictedSize = offset;
        int actualDocCount = 0;
        for (Pair<String, String> docId : docIds) {
            DirectoryRepository repo = findRepository(docId.getItemB(), repositoryPath);
            if (repo == null) {
                // Not a document under this repository's path
                continue;
            }

            AnnotatedDocument doc;

            try {
                // ItemA of each hit is used as the document id and ItemB as the folder path.
                doc = repo.findDocument(docId.getItemA());
            }
            catch (RepositoryException e) {
                // A document that cannot be loaded is skipped without counting or reporting.
                continue;
            }

            if (doc == null) {
                continue;
            }

            // The folder is stored relative to this repository. For example, repositoryPath "R"
            // with docId.getItemB() "R/a/b" gives "a/b", and a document directly in "R" gives "".
            String folder = docId.getItemB();
            if (folder.startsWith(repositoryPath)) {
                folder = folder.substring(repositoryPath.length());
                if (folder.startsWith("/")) {
                    folder = folder.substring(1);
                }
            }

            // Records the relative folder on the document as a temporary field so it can be shown
            // without being saved.
            doc.setTemporaryField(folderField, folder);

            documentRepositories.put(doc, repo);
            addPendingDocument(doc);

            // When interrupted, addPendingDocument has already ignored this document, so the loop
            // leaves before counting it.
            if (interrupted) {
                break;
            }
            actualDocCount++;
        }

        // Replaces the first-pass estimate with the number actually queued, which is lower when
        // documents failed to load.
        predictedSize = actualDocCount;
        flushPendingDocuments();

        status = interrupted ? Status.INTERRUPTED : Status.POPULATED;
        completionListeners.fire();
        LocalRepository.adjustDepth(false);
    }

    /**
     * Moves each document to newParentRepository from the repository holding it, then takes the
     * moved ones out of this list without deleting them from any repository.
     */
    public final void transferDocuments(DocumentList documents, Repository newParentRepository, ProgressListener progressListener) {
        LocalRepository.adjustDepth(true);
        MemoryDocumentList movedDocuments = new MemoryDocumentList();
        try {

            AnnotatedDocument doc;

            int totalDocs = documents.size();

            int counter = 0;
            Iterator itt = documents.iterator();
            while (itt.hasNext()) {                
                // Progress is the share done before this document, so three documents report 0,
                // 1/3 and 2/3; the loop stops when either listener call returns true.
                if (progressListener.setProgress((double) counter / (double) totalDocs)
                        || progressListener.setMessage("moving document " + (counter + 1) + " of " + totalDocs)) {
                    break;
                }

                counter++;
                doc = (AnnotatedDocument) itt.next();
                DirectoryRepository currRepository = null;
                if(query != null) {
                    currRepository = (DirectoryRepository) documentRepositories.get(doc);
                }
                else {
                    currRepository = repository;
                }

                // Documents with no known repository, or already in the target repository, are
                // left alone and stay in the list.
                if(currRepository != null && newParentRepository != currRepository) {
                    currRepository.moveDocument(doc, newParentRepository);
                    movedDocuments.addDocument(doc);
                }
            }
            suppressRepositoryRemoval = true;
            removeAll(movedDocuments);
            suppressRepositoryRemoval = false;
        } catch (RepositoryException e) {
            GeneiousUtils.handleException("Failed to update Local Documents", e);
        }
        LocalRepository.adjustDepth(false);
    }


    /**
     * Temporary field holding a document's folder relative to this list's repository.
     */
    private static Field folderField = new Field("Folder", "The folder this document is in", "document_folder", String.class);

    /**
     * Writes a document back to its repository only once the change is finished; a false result
     * from updateDocument is turned into an exception so it is reported through the same handler.
     */
    public void documentChanged(AnnotatedDocument document, boolean isFinished) {
        if (!isFinished) {
            return;
        }
        Logs.logFineSilently("document changed");
        DirectoryRepository repository;

        if(query != null) {
            repository = (DirectoryRepository) documentRepositories.get(document);
        }
        else {
            repository = this.repository;
        }
        
        if (repository == null) {
            Logs.logWarning("failed to find repository for document that changed");
            return;
        }

        try {
            boolean updateSucceeded = repository.updateDocument(document);
            if (!updateSucceeded) {
                throw new RepositoryException("Failed to update local document! ID =" + document.getRepositoryID());
            }
        } catch (RepositoryException e) {
            GeneiousUtils.handleException("Failed to update local document", e);
        }
    }

    /**
     * Flushes the owning repository's pending changes whether or not the document was changed.
     */
    public void allDocumentChangesComplete(AnnotatedDocument document, boolean changed) {
        DirectoryRepository repository = null;
        if(query != null) {
            repository = (DirectoryRepository) documentRepositories.get(document);
        }
        else {
            repository = this.repository;
        }
        
        if (repository == null) {
            Logs.logWarning("failed to find repository for document that changed");
            return;
        }
        try {
            repository.flushChanges();
        } catch (RepositoryException e) {
            GeneiousUtils.handleException("Failed to update local document", e);
        }
    }

    /**
     * Returns the repository for a folder path under repositoryPath, or null when the path lies
     * outside it or does not resolve. With repositoryPath "R", "R" and "R/" give this repository,
     * "R/a" asks for the existing sub-repository "a", and "X/a" gives null.
     */
    private DirectoryRepository findRepository(String docPath, String repositoryPath) {
        if (!docPath.startsWith(repositoryPath)) {
            return null;
        }

        String subPath = docPath.substring(repositoryPath.length());
        if (subPath.length() > 0 && subPath.charAt(0)=='/') {
            subPath = subPath.substring(1);
        }

        if (subPath.length()==0) {
            return repository;
        }

        try {
            return (DirectoryRepository) repository.getExistingRepository(subPath);
        } catch (RepositoryException e) {
            return null;
        }
    }


    /*
    Everything below here is to stagger the addition of documents to the list.
     */

    public ArrayList pendingDocuments = new ArrayList();
    /**
     * Queued documents are released to the list roughly every batchIntervalMillis, with the first
     * batch released batchOffsetMillis after the first document arrives.
     */
    public long batchIntervalMillis = 500;
    public long batchOffsetMillis = 200;
    public long nextBatchTime = 0;


    /**
     * Queues a document and releases the whole queue once enough time has passed. The first call
     * sets nextBatchTime to t0 - 500 + 200 = t0 - 300, so the first release happens after t0 + 200
     * and later ones 500 ms after the previous release.
     */
    private synchronized void addPendingDocument(AnnotatedDocument doc) {
        if (interrupted) {
            return;
        }

        if (nextBatchTime == 0) {
            nextBatchTime = System.currentTimeMillis() - batchIntervalMillis + batchOffsetMillis;
        }

        doc.addDocumentListener(this);
        pendingDocuments.add(doc);
        // Time is only checked when a document arrives, so leftovers wait for
        // flushPendingDocuments.
        if (System.currentTimeMillis() > nextBatchTime + batchIntervalMillis) {
            addDocuments(pendingDocuments);
            pendingDocuments.clear();
            nextBatchTime = System.currentTimeMillis();
        }
    }

    /**
     * Releases whatever is still queued at the end of population, unless the list was interrupted.
     */
    private void flushPendingDocuments() {
        if (interrupted) {
            return;
        }
        addDocuments(pendingDocuments);
        pendingDocuments.clear();
    }


    /**
     * Clears any earlier interruption and fills the list, either from the query or by loading
     * every XML document file in the repository.
     */
    public void populateList() {
        interrupted = false;
        status = Status.POPULATING;

        if(query != null) {
            populateFromQuery();
            return;
        }
        
        LocalRepository.adjustDepth(true);

        long t0 = System.currentTimeMillis();

        Logs.logFineSilently("populating list");
        int counter = 0;
        try {
            // repositoryListener lets the repository add documents, update them or reset this
            // list.
            String[] paths = repository.listDocumentFiles(".xml", repositoryListener);
            synchronized (this) {
                // Counts every file listed, including any that later fail to load.
                predictedSize = paths.length;
            }
            for (String path : paths) {
                AnnotatedDocument doc = repository.loadDocument(path);
                if (doc != null) { // null if the document could not be loaded
                    addPendingDocument(doc);
                    counter++;
                }

                if (interrupted) {
                    break;
                }
            }
            flushPendingDocuments();

            long t1 = System.currentTimeMillis();

            // Only loads taking over one second are logged.
            if ((t1 - t0) > 1000L) {
                Logs.logFineSilently("took " + (t1 - t0) + " milliseconds to load " + counter + " documents");
            }

            status = interrupted ? Status.INTERRUPTED : Status.POPULATED;
            completionListeners.fire();

        } catch (IOException e) {
            status = Status.UNPOPULATED;
            e.printStackTrace();
            GeneiousUtils.handleException("Failed to load contents of folder", e);
        }
        LocalRepository.adjustDepth(false);
    }

    private RepositoryDocumentListener repositoryListener = new RepositoryDocumentListener() {
        public final void documentAdded(AnnotatedDocument annotatedDocument) {
            annotatedDocument.addDocumentListener(DirectoryDocumentList.this);
            addDocument(annotatedDocument);
        }

        // Stops any population in progress and empties the list, with a predicted size of zero.
        public final void documentsChanged() {
            interrupted = true;
            predictedSize = 0;
            clear();
        }

        // Rather than removing anything, copies the removed document's field values into the
        // listed document with the same URN, if there is one.
        public final void documentRemoved(AnnotatedDocument doc) {
            AnnotatedDocument replaced = getDocumentByURN(doc.getURN());
            if(replaced == null) return;
            replaced.copyFieldValuesFrom(doc, false);
        }
    };


    /**
     * Only sets the flag; population loops check it between documents.
     */
    public void interrupt() {
        Logs.logFine("interrupts called");
        interrupted = true;
    }


    public long getPredictedPopulatedSize() {
        return predictedSize;
    }

    /**
     * No time estimate is given; the result is always -1.
     */
    public long getPredictedTimeToPopulate() {
        return -1;
    }

    /**
     * Fired once when either population path finishes without an IOException, including after an
     * interruption.
     */
    public SimpleListenerManager completionListeners = new SimpleListenerManager();

    public void addCompletionListener(SimpleListener simpleListener) {
        completionListeners.add(simpleListener);
    }

    public void removeCompletionListener(SimpleListener simpleListener) {
        completionListeners.remove(simpleListener);
    }
}
