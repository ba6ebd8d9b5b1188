/*
 * Wraps a list of annotated documents as clipboard and drag-and-drop content, offering it either
 * as this selection object itself or as pretty-printed XML text. When a source list is given,
 * setMove(true) marks every document for deletion so the transfer becomes a move, and losing
 * clipboard ownership or finishing a transfer turns that back off. The two transferDocuments
 * methods each build a background task that stores the documents in a repository or a writable
 * database folder, queue it on the TaskScheduler and return it at once. In a copy-based move the
 * documents leave the source list after being stored, and the move flag is cleared when the task's
 * work returns.
 */
package com.nordedex.core.documents;

import com.nordedex.components.ProgressFrame;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.core.repository.TransferableDocumentList;
import com.nordedex.core.tasks.Task;
import com.nordedex.core.tasks.TaskScheduler;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import jebl.util.ProgressListener;
import unnamed.DocumentImportOperation;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DocumentListSelection implements Transferable, ClipboardOwner {

    /**
     * Flavor under which getTransferData returns this selection object itself, so a receiver in
     * the same application can reach the source list and the move flag instead of parsing text.
     */
    public static final DataFlavor DOCUMENT_LIST_FLAVOR = new DataFlavor(DocumentList.class, "AnnotatedDocumentList");

    /**
     * List the documents came from; null when built with the one-argument constructor, in which
     * case setMove(true) throws and canMoveTo returns false.
     */
    private DocumentList sourceDocumentList;
    /**
     * Are the documents in the list contained in the source. If false they will just be copied.
     */
    private boolean isMove;
    private DocumentList documentList;
    /**
     * Fixed order, list flavor first and plain text second; getTransferDataFlavors hands out this
     * same array.
     */
    private DataFlavor[] flavors;

    public DocumentListSelection(DocumentList documentList) {
        this.documentList = documentList;
        this.flavors = new DataFlavor[] {DOCUMENT_LIST_FLAVOR, DataFlavor.stringFlavor};
    }

    public DocumentListSelection(DocumentList sourceDocumentList, DocumentList documentList) {
        this(documentList);
        this.sourceDocumentList = sourceDocumentList;
    }

    /**
     * Sets or clears the deletion mark on each document to match the flag. Calling with the
     * current value returns early and fires no events, and asking to move with no source list
     * throws IllegalArgumentException before any state changes.
     */
    public void setMove(boolean move) {
        if(move && sourceDocumentList == null) {
            throw new IllegalArgumentException("cannot move documents with no source");
        }
        if(isMove == move) {
            return;
        }
        this.isMove = move;
        for(Object item : documentList) {
            AnnotatedDocument document = (AnnotatedDocument) item;
            document.setMarkedForDeletion(move);
        }
        // A second pass, so every document's mark is already set before any listener hears that
        // changes are complete.
        for(Object item : documentList) {
            ((AnnotatedDocument)item).fireAllDocumentChangesComplete(false);
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }   

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for(DataFlavor f : flavors) {
            if(flavor.equals(f)) {                
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if(flavor.equals(DOCUMENT_LIST_FLAVOR)) {
            return this;
        } else if (flavor.equals(DataFlavor.stringFlavor)) {
            // Text is rebuilt on every call: the documents root element is wrapped in a JDOM
            // Document and printed with pretty format.
            Element xml = DocumentSerializer.convertToXML(documentList);
            Document doc = new Document(xml);
            XMLOutputter out = new XMLOutputter();
            out.setFormat(Format.getPrettyFormat());
            return out.outputString(doc);
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    @Override
    public String toString() {
        return "DocumentListFlavour: " + documentList.size();
    }

    /**
     * Once another owner takes the clipboard a pending move becomes a plain copy, so the deletion
     * marks are cleared before DocumentTransferHandler is told.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        setMove(false);
        DocumentTransferHandler.documentLostOwnershipOfClipbaord();
    }

    /**
     * Creates a high-priority task titled with the repository's name, schedules it and returns
     * without waiting; callers see the outcome only through the returned Task.
     */
    public Task transferDocuments(final Repository repository) {

        Task newTask = new Task(repository.getName(), "Importing", Task.HIGH) {
            @Override
            public Task.TaskStatus performTask() {
                TaskStatus taskStatus = performTaskDo();
                // Clears the move flag after the work returns, whether it completed or was
                // interrupted, so the documents lose their deletion marks.
                setMove(false);
                return taskStatus;
            }

            public TaskStatus performTaskDo() {
                int count = 0;
                String moveOrCopy = isMove ? "Moving documents" : "Copying documents";
                ProgressFrame progressFrame = new ProgressFrame(moveOrCopy, moveOrCopy, 1000L);
                // A move out of a TransferableDocumentList is handed entirely to that list, which
                // drives the same progress frame; cancelling the frame during it makes the task
                // report INTERRUPTED.
                if(isMove && sourceDocumentList instanceof TransferableDocumentList) {
                    ((TransferableDocumentList) sourceDocumentList).transferDocuments(documentList, repository, progressFrame);
                    if(progressFrame.cancelled) {
                        interrupt();
                        return INTERRUPTED;
                    }
                    progressFrame.close();
                    return COMPLETED;
                }

                int numDocuments = documentList.size();
                try {
                    for(int ii = 0; ii < numDocuments; ii++) {
                        // Progress is reported before each store, so with 4 documents the fraction
                        // runs 0, 0.25, 0.5, 0.75. A true return from updateProgress is taken as
                        // cancel and stops before the next document, leaving those already stored
                        // in place.
                        if(progressFrame.updateProgress(count / (double)numDocuments, "Copying document " + ii + " of " + numDocuments)) {
                            interrupt();
                            return INTERRUPTED;
                        }
                        count++;
                        repository.storeDocument(documentList.getDocument(ii), false);
                    }
                    // Checked once after the loop, so a scheduler interrupt does not stop the
                    // copying itself but does skip afterAddDocuments and the removal from the
                    // source list.
                    if(interruptRequested) {
                        interrupt();
                        return INTERRUPTED;
                    }
                    repository.afterAddDocuments();
                } catch (RepositoryException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to import documents", e);
                } 

                progressFrame.close();
                if(isMove) {
                    sourceDocumentList.removeAll(documentList);
                }
                return COMPLETED;
            }

        };

        // Scheduling happens before the return, so the caller may receive a task that is already
        // running.
        TaskScheduler.scheduleTask(newTask);
        return newTask;
    }

    /**
     * Builds the task that copies the documents into a database folder, or moves them there when
     * setMove(true) was called, queues it on the scheduler, and returns it. A document whose name is
     * already in the folder is stored beside it (noAction), under a new unique name (giveUniqueName),
     * or replaces it when the user agrees (promptAndReplace).
     */
    public DocumentImportOperation transferDocuments(final WritableDatabaseService destination, final DocumentImporter.DuplicateNamePolicy policy) {
        DocumentImportOperation operation = new DocumentImportOperation(destination.getName(), "Importing", Task.HIGH) {
            @Override
            public TaskStatus performTask() {
                // The finally block clears the move flag even when the transfer ends by an
                // unchecked exception.
                try {
                    return performTransfer();
                } finally {
                    setMove(false);
                }
            }

            private TaskStatus performTransfer() {
                String moveOrCopy = isMove ? "Moving documents" : "Copying documents";
                ProgressFrame progressFrame = new ProgressFrame(moveOrCopy, moveOrCopy, 1000L);
                // Name-to-document index of the destination, filled once before the loop and
                // updated as copies are added, so later documents in the same batch also count as
                // duplicates; when the destination holds one name twice, the last one retrieved
                // wins.
                final Map<String, AnnotatedPluginDocument> existingByName = new HashMap<String, AnnotatedPluginDocument>();
                int numDocuments = documentList.size();
                try {
                    // With noAction the destination is not browsed and the index stays empty, so
                    // no document is treated as a duplicate.
                    if (policy != DocumentImporter.DuplicateNamePolicy.noAction) {
                        // Browses the whole destination; only annotated documents are indexed, and
                        // the plain plugin document callback ignores what it receives.
                        destination.retrieve(Query.Factory.createBrowseQuery(), new RetrieveCallback() {
                            @Override
                            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                            }

                            @Override
                            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                                existingByName.put(document.getName(), document);
                            }
                        }, new URN[0]);
                    }
                    for (int ii = 0; ii < numDocuments; ii++) {
                        // Checks both a scheduler interrupt and the frame's cancel before each
                        // document; the message counts from 1, so the third of 5 documents shows 3
                        // of 5 at fraction 0.4.
                        if (interruptRequested || progressFrame.updateProgress(ii / (double) numDocuments, moveOrCopy + ": " + (ii + 1) + " of " + numDocuments)) {
                            interrupt();
                            return INTERRUPTED;
                        }
                        AnnotatedPluginDocument document = documentList.getDocument(ii);
                        AnnotatedPluginDocument previous = existingByName.get(document.getName());
                        // The identity check skips the case where this document is itself the one
                        // already stored under that name.
                        if (previous != null && previous != document) {
                            if (policy == DocumentImporter.DuplicateNamePolicy.promptAndReplace) {
                                // Answering no keeps the existing document; either way control
                                // falls through to add or move the new one under the same name.
                                if (Dialogs.showYesNoDialog("A document named '" + document.getName() + "' already exists in " + destination.getName() + ". Replace it?",
                                        "Replace Document", null, Dialogs.DialogIcon.QUESTION)) {
                                    destination.removeDocument(previous, ProgressListener.EMPTY);
                                }
                            } else if (policy == DocumentImporter.DuplicateNamePolicy.giveUniqueName) {
                                String name = document.getName();
                                // Tries the name with (2), (3) and so on until one is absent from
                                // the index; with Seq and Seq (2) present, the copy becomes Seq
                                // (3).
                                for (int copy = 2; existingByName.containsKey(name); copy++) {
                                    name = document.getName() + " (" + copy + ")";
                                }
                                // The copy is made under the original name, then renamed and
                                // saved, and the new name is indexed so a later clash picks the
                                // next number.
                                document = destination.addDocumentCopy(document, ProgressListener.EMPTY);
                                document.setName(name);
                                document.save();
                                existingByName.put(name, document);
                                if (isMove) {
                                    // Removes the original document, not the copy now held in
                                    // document, from the source list; this branch always copies,
                                    // even within one database.
                                    sourceDocumentList.remove(documentList.getDocument(ii));
                                }
                                continue;
                            }
                        }
                        // A move is done in place only when the document already lives in a
                        // writable database whose root is the same object as the destination's
                        // root; otherwise the document is copied and, for a move, then dropped
                        // from the source list.
                        if (isMove && document.getDatabase() instanceof WritableDatabaseService
                                && ((WritableDatabaseService) document.getDatabase()).getDatabaseRoot() == destination.getDatabaseRoot()) {
                            destination.moveDocument(document, ProgressListener.EMPTY);
                        } else {
                            existingByName.put(document.getName(), destination.addDocumentCopy(document, ProgressListener.EMPTY));
                            if (isMove) {
                                sourceDocumentList.remove(document);
                            }
                        }
                    }
                } catch (DatabaseServiceException e) {
                    // A database error ends the loop at the failing document; it is shown to the
                    // user and the task still reports COMPLETED.
                    ErrorUtilities.displayExceptionMessage("Failed to import documents", e);
                }
                progressFrame.close();
                return COMPLETED;
            }
        };
        TaskScheduler.scheduleTask(operation);
        return operation;
    }

    /**
     * @return true if the documents can be moved (rather than copied) to the destination: they have a
     * source list to leave and the destination can be written to
     */
    public boolean canMoveTo(WritableDatabaseService destination) {
        return sourceDocumentList != null && !destination.isReadOnly();
    }
}
