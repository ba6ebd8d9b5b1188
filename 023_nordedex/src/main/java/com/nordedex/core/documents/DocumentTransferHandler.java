/*
 * Moves document selections between Swing components by drag-and-drop and clipboard copy. It also
 * keeps reference documents in a hidden folder of each local database, recording which local
 * document URNs are on the clipboard. Exporting asks a DocumentExporter component for a
 * Transferable that carries a DocumentListSelection, and importing hands that selection to a
 * DocumentImporter together with a duplicate-name policy. A clipboard copy from a local database
 * adds a ReferenceDocument of its URNs, and losing clipboard ownership removes it again. The first
 * handler constructed starts a thread that empties every local hidden folder, and each add or
 * remove waits for that sweep first. A static counter and listener list tell observers whether the
 * clipboard holds documents.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FilePreferences;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import jebl.util.ProgressListener;

/**
 * TransferHandler for documents
 */
public class DocumentTransferHandler extends TransferHandler {

    /**
     * Clipboard exports minus ownership losses, shared by all handler instances; any non-zero
     * value is reported to listeners as documents being on the clipboard.
     */
    private static int documentsOnClipboard = 0;
    private static List<DocumentFlavourListener> listeners = new ArrayList<DocumentFlavourListener>();
    /**
     * Name of the hidden folder in each local database that holds the ReferenceDocuments; it is
     * created on demand.
     */
    private static final String HIDDEN_FOLDER_NAME = "copyAndPasteTemporaryReferenceDocuments";

    /**
     * Locking on the shared PREFS node makes the check and set of referencesClearedOnStartup
     * atomic, so only the first handler constructed in the process starts the cleanup thread.
     */
    public DocumentTransferHandler() {
        // clear the temporary document references from the hidden folder (after a restart of Geneious)
        synchronized (PREFS) {
            if(!referencesClearedOnStartup) {
                referencesClearedOnStartup = true;
                clearOriginalDocumentReferencesInBackgroundThread();
            }
        }

    }

    /**
     * Returns null for a component that is not a DocumentExporter, and exportToClipboard treats
     * that as nothing to export.
     */
    protected Transferable createTransferable(JComponent component) {

        if(component instanceof DocumentExporter) {
            return ((DocumentExporter)component).exportDocuments();
        } else {
            return null;
        }


    }

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        super.exportAsDrag(comp, e, action);
    }

    /**
     * Preferences node for this package, also used by the constructor as its lock object.
     */
    static final Preferences PREFS = FilePreferences.userNodeForPackage(DocumentTransferHandler.class);

    /**
     * Client property key; any non-null value on a component lets it offer MOVE as well as COPY.
     */
    public static final String TABLE_IS_LOCAL = "tableIsLocal";

    /**
     * Copies only when the requested action overlaps the component's source actions; for example,
     * a table without TABLE_IS_LOCAL offers COPY only, so a MOVE request gives clipboardAction
     * NONE and nothing is copied.
     */
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        int actions = getSourceActions(comp);
        int clipboardAction = actions & action;
        if (clipboardAction != NONE) {
            Transferable t = createTransferable(comp);
            if (t != null) {
                try {
                    DocumentListSelection selection = (DocumentListSelection) t.getTransferData(
                            DocumentListSelection.DOCUMENT_LIST_FLAVOR
                    );
                    // An empty selection returns before exportDone and before the listener event,
                    // so the clipboard counter is not incremented.
                    if (selection.isEmpty()) {
                        return;
                    }
                    // Marks this as a clipboard export so that exportDone records the MOVE bit on
                    // the selection.
                    selection.setDragNDrop(false);
                    if(selection.isFromLocalDatabase()) {
                        addOriginalDocumentReferences(selection.getAnnotatedDocumentUrns());
                    }
                    // The selection is registered as clipboard owner, so it is notified when other
                    // content replaces it.
                    clip.setContents(t, selection);

                } catch (UnsupportedFlavorException ufe) {
                    // Without the document flavor the transferable still goes on the clipboard,
                    // but with no owner and no reference document.
                    clip.setContents(t, null);
                } catch (IOException ieo) {
                    clip.setContents(t, null);
                }
                // Every non-empty export reaches this point, including a fallback plain copy, so
                // each one increments the clipboard counter.
                exportDone(comp, t, clipboardAction);
                fireDocumentFlavourChanged(true);
                return;
            }
        }
        // Reached when the action is not allowed or the component yields no transferable.
        exportDone(comp, null, NONE);
    }

    @Override
    public int getSourceActions(JComponent c) {
        Logs.fine("Drag component: " + c);
        if(c.getClientProperty(TABLE_IS_LOCAL) != null) {
            return COPY | MOVE;
        } else {
            return COPY;
        }
    }

    /**
     * Accepts only transferables offering the document-list flavor and only into DocumentImporter
     * components; reading failures show a talkback dialog and return false.
     */
    public boolean importData(JComponent component, Transferable t) {
        //This is the code that will be called when we drag and drop stuff from the document table
        //into a DropTarget

        if (t == null) {
            return false;
        }
        if (canImport(component, t.getTransferDataFlavors())) {
            if (component instanceof DocumentImporter) {
                DocumentListSelection documentListSelection = null;
                try {
                    documentListSelection = (DocumentListSelection) t.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
                } catch (UnsupportedFlavorException e) {
                    ErrorUtilities.displayTalkbackDialog(e);
                    return false;
                } catch (IOException e) {
                    ErrorUtilities.displayTalkbackDialog(e);
                    return false;
                }

                DocumentImporter importer = (DocumentImporter) component;

                // The default policy prompts and replaces on duplicate names when documents come
                // from another source.
                DocumentImporter.DuplicateNamePolicy policy = DocumentImporter.DuplicateNamePolicy.promptAndReplace;

                // if the documents have come in from the same importer, then assume they
                // came in from the clipboard, in which case we should give them a different name
                if(documentListSelection.getSourceUniqueIdentifier().equals(importer.getUniqueIdentifier())) {
                    policy = DocumentImporter.DuplicateNamePolicy.giveUniqueName;
                }

                importer.importDocuments(documentListSelection, policy);

                return true;
            }
        }
        return false;
    }

    /**
     * For clipboard exports, stores on the selection whether MOVE was part of the action;
     * drag-and-drop selections are left as they are, and a null transferable does nothing.
     */
    protected void exportDone(JComponent comp, Transferable t, int act) {
        if (t == null) {
            return;
        }
        try {
            DocumentListSelection selection = (DocumentListSelection) t.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
            if (!selection.isDragNDrop()) {
                //only & with MOVE action instead of checking for movement.
                //the user may drop it on the same window but we still want it to be a move if it was dragged with alt
                //down
                selection.setMove((act & MOVE) != 0);
            }
        } catch (UnsupportedFlavorException ufe) {
            ufe.printStackTrace();
        } catch (IOException ieo) {
            ieo.printStackTrace();
        }
    }

    /**
     * Matches by reference, so only the exact DOCUMENT_LIST_FLAVOR instance counts, not an equal
     * flavor object.
     */
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        //Iterate through the acceptable flavours. We only want the one that has stuff
        //dragged out of the document table. Any others should not be accepted.
        Logs.fine("can import: " + comp);

        for (DataFlavor transferFlavor : transferFlavors) {
            if (transferFlavor == DocumentListSelection.DOCUMENT_LIST_FLAVOR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called after each change of the clipboard counter with whether documents are now considered
     * on the clipboard.
     */
    public static interface DocumentFlavourListener {
        public void flavourChanged(boolean isFromDocumentTable);
    }

    public static void addDocumentFlavourListener(DocumentFlavourListener listener) {
        listeners.add(listener);
    }

    public static void removeDocumentFlavourListener(DocumentFlavourListener listener) {
        listeners.remove(listener);
    }

    /**
     * Moves the counter by one in either direction, then notifies each registered listener on the
     * calling thread.
     */
    private static void fireDocumentFlavourChanged(boolean addToClipboard) {
        if(addToClipboard) {
            documentsOnClipboard++;
        }
        else {
            documentsOnClipboard--;
        }
        for (DocumentFlavourListener listener : listeners) {
            listener.flavourChanged(isClipboardContentDocuments());
        }
    }

    public static boolean isClipboardContentDocuments() {
        return documentsOnClipboard != 0;
    }

    /**
     * Called with the URNs of a replaced clipboard selection; deletes its reference document and
     * decrements the counter.
     */
    public static void documentLostOwnershipOfClipbaord(String[] tempReferenceDocumentUrnStrings) {
        removeOriginalDocumentReferences(tempReferenceDocumentUrnStrings);
        fireDocumentFlavourChanged(false);
    }
    
    /**
     * Uses the hidden folder of the first local database that holds the URN, and falls back to the
     * current local database when none does.
     */
    private static WritableDatabaseService getHiddenFolder(URN urn) throws DatabaseServiceException {
        for(WritableDatabaseService db : CommonUtilities.getLocalDatabaseServices()) {
            if(db.getDocument(urn) != null) {
                // use the hidden folder of the local database that holds the document
                return getHiddenFolder(db);
            }
        }
        return getHiddenFolder(CommonUtilities.getCurrentLocalDatabaseService());
    }

    static WritableDatabaseService getHiddenFolder(WritableDatabaseService db) throws DatabaseServiceException {
        // Passing true lets the database create the hidden folder if it does not exist yet.
        return db.getHiddenFolder(HIDDEN_FOLDER_NAME, true);
    }

    /**
     * Guarded by the PREFS lock in the constructor.
     */
    private static boolean referencesClearedOnStartup = false;
    /**
     * Deletes every reference document whose URN list equals the given one; the folder is chosen
     * from the first URN only, and empty input does nothing.
     */
    static void removeOriginalDocumentReferences(final String[] urnStrings) {
        if(urnStrings.length == 0) {
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // Ensures the removal only starts once the startup sweep of the hidden folders
                    // has finished.
                    waitForClearOriginalDocumentReferencesToFinish();
                    List<URN> urns = new ArrayList<URN>();
                    for(String urnString : urnStrings) {
                        urns.add(new URN(urnString));
                    }

                    WritableDatabaseService hiddenDatabse = getHiddenFolder(urns.get(0));
                    for(AnnotatedPluginDocument doc : hiddenDatabse.retrieve("")) {
                        // Documents whose content loads as null are skipped.
                        ReferenceDocument sequenceListDocument = (ReferenceDocument) doc.getDocumentOrNull();
                        if(sequenceListDocument != null && sequenceListDocument.referencesEqual(urns)) {
                            hiddenDatabse.removeDocument(doc, ProgressListener.EMPTY);
                        }
                    }
                }
                catch(MalformedURNException e) {
                    ErrorUtilities.displayTalkbackDialog(e);
                }
                catch(DatabaseServiceException e) {
                    ErrorUtilities.displayTalkbackDialog(e);
                }
            }
        };

        // On the event dispatch thread the work is handed to a DelayDialog with a wait message; on
        // any other thread it runs directly and blocks the caller.
        if(EventQueue.isDispatchThread()) {
            new DelayDialog((Frame)null, runnable, "Please wait...", false);
        }
        else {
            runnable.run();
        }
    }

    /**
     * Set by the startup cleanup thread once the sweep ends, and polled before each add or remove
     * of references.
     */
    private static AtomicBoolean clearOriginalDocumentReferencesFinished = new AtomicBoolean(false);
    private static void clearOriginalDocumentReferencesInBackgroundThread() {
        new Thread("clearOriginalDocumentReferences") {
            @Override
            public void run() {
                clearOriginalDocumentReferences();
                clearOriginalDocumentReferencesFinished.set(true);
            }
        }.start();
    }
    
    /**
     * Requires a constructor to have started the cleanup thread; until that thread sets the flag,
     * callers sleep in 50 ms steps here.
     */
    private static void waitForClearOriginalDocumentReferencesToFinish() {
        while(!clearOriginalDocumentReferencesFinished.get()) {
            ThreadUtilities.sleep(50L);
        }
    }

    /**
     * Empties the hidden folder of each local database in turn; the first database error stops the
     * rest and shows a talkback dialog.
     */
    static void clearOriginalDocumentReferences() {
        Runnable runnable = new Runnable() {
            public void run() { //clear the hidden folder
                try {
                    for(WritableDatabaseService db : CommonUtilities.getLocalDatabaseServices()) {
                        WritableDatabaseService hiddenFolder = getHiddenFolder(db);
                        for(AnnotatedPluginDocument doc : hiddenFolder.retrieve("")) {
                            hiddenFolder.removeDocument(doc, ProgressListener.EMPTY);
                        }
                    }

                } catch (DatabaseServiceException e) {
                    ErrorUtilities.displayTalkbackDialog(e);
                }
            }
        };

        if(EventQueue.isDispatchThread()) {
            new DelayDialog((Frame)null, runnable, "Loading documents...", false);
        }
        else {
            runnable.run();
        }
    }

    /**
     * Stores one ReferenceDocument listing all given URNs in the folder chosen by the first URN,
     * so a later removal with the same URN list finds it through referencesEqual.
     */
    static void addOriginalDocumentReferences(final String[] urnStrings) {
        if(urnStrings.length == 0) {
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    waitForClearOriginalDocumentReferencesToFinish();
                    List<URN> urns = new ArrayList<URN>();
                    for(String urnString : urnStrings) {
                        urns.add(new URN(urnString));
                    }
                    URN rootUrn = urns.get(0);
                    // The reference is wrapped as an annotated document so the hidden folder can
                    // store a copy of it.
                    AnnotatedPluginDocument annotatedReference = DocumentUtilities.createAnnotatedPluginDocument(new ReferenceDocument(urns));
                    getHiddenFolder(rootUrn).addDocumentCopy(annotatedReference, ProgressListener.EMPTY);
                } catch (MalformedURNException e) {
                    ErrorUtilities.displayTalkbackDialog(e);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.displayTalkbackDialog(e);
                }
            }
        };

        if(EventQueue.isDispatchThread()) {
            new DelayDialog((Frame)null, runnable, "Copying documents...", false);
        }
        else {
            runnable.run();
        }
    }
}
