/*
 * Manages a "Deleted Items" folder inside the primary local database, which serves as a recycle
 * bin for documents and folders. A background start-up thread finds or creates that folder and
 * stores it in a shared static field. Until that field is set, both permanent-deletion checks
 * treat deletion as compulsory for any non-empty input, and erasing does nothing. Deleting records
 * where each item came from: a document field for documents, and a hidden element on a folder and
 * each of its subfolders. The restore methods read that record back, move the item home and clear
 * the record. Folder moves, erasing and restoring run on new threads, while document deletion
 * expects its caller to already be off the UI thread.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Handles moving documents and folders to a "Deleted Items" folder.
 */
public class DeletedItemsManager {
    public static final String DELETE_DOCUMENT_OR_FOLDER_KEY = "deleteDocumentOrFolder";
    public static final String DELETE_DOCUMENT_OR_FOLDER_PERMANENTLY_KEY ="deleteDocumentOrFolderPermanently";
    public static final String RESTORE_FROM_DELETED_ITEMS_KEY = "restoreFromDeletedItems";
    /**
     * On Mac the action is labelled "Put Back from Deleted Items", elsewhere "Restore from Deleted
     * Items".
     */
    public static final String RESTORE_ACTION_NAME = (SystemUtilities.isMac() ? "Put Back" : "Restore") + " from " + "Deleted Items";
    /**
     * The Shift+Delete shortcut sits in the File menu at position 0.48, and
     * promptBeforeMoveToDeletedItems renders this shortcut's text so its message names the key
     * that erases permanently.
     */
    public static final GeneiousActionOptions ERASE_PERMANENTLY_ACTION_OPTIONS =
            new GeneiousActionOptions("Erase Document/Folder Permanently...").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK)).setMainMenuLocation(GeneiousActionOptions.MainMenu.File, 0.48);
    /**
     * Its code doubles as the name of the hidden XML element stored on deleted folders, so
     * documents and folders share one key for their recorded origin; the value is the unique ID of
     * the folder the item left.
     */
    private static final DocumentField ORIGINAL_LOCATION_FIELD = DocumentField.createStringField("Original Location", "The folder from which this document was deleted", "originalLocation", false, false);
    /**
     * Preference holding the size in megabytes above which the next start-up warning appears; when
     * it is absent the default of SIZE_WARNING_INCREMENT_IN_MB applies.
     */
    private static final String NEXT_TRASH_SIZE_WARNING_KEY = "nextTrashSizeWarning";
    /**
     * Serves both as the default threshold and as the step added to the current size when the user
     * dismisses the warning.
     */
    private static final int SIZE_WARNING_INCREMENT_IN_MB = 500;
    /**
     * Stays null until initialize's thread has found or created the folder, or
     * setDeletedItemsService is called; most methods here treat null as "not ready yet".
     */
    private static WritableDatabaseService deletedItemsService = null;
    private static Preferences prefs = Preferences.userNodeForPackage(DeletedItemsManager.class);

    private DeletedItemsManager() {}

    /**
     * Returns at once; the setup runs on its own thread because it waits for the database and
     * scans the whole folder's size. It is skipped entirely during performance testing, which
     * leaves deletedItemsService null.
     */
    public static void initialize() {
        if(Utils.isPerformanceTesting()) {
            return;
        }
        new Thread("Initialize DocumentAndFolderTracker") {
            public void run() {
                WritableDatabaseService localDocuments = CommonUtilities.getPrimaryLocalDatabaseService();
                if(localDocuments == null) {
                    return;
                }
                // Polls every 50 ms until the local database is available, and gives up if the
                // database begins shutting down in the meantime.
                while(localDocuments.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
                    if(localDocuments.hasShutdownOrStartedShuttingDown()) {
                        return;
                    }
                    ThreadUtilities.sleep(50);
                }
                // An existing Deleted Items child folder is reused; a new one is created only when
                // none exists.
                WritableDatabaseService service = localDocuments.getChildService("Deleted Items");
                if(service == null) {
                    try {
                        service = localDocuments.createChildFolder("Deleted Items");
                    } catch (DatabaseServiceException e) {
                        e.printStackTrace();
                        // Errors raised while the database is closing are printed but not shown to
                        // the user.
                        if(!localDocuments.hasShutdownOrStartedShuttingDown()) {
                            ErrorUtilities.displayExceptionMessage("Failed to create Deleted Items folder. Try restarting " + Geneious.getName() + '.', e);
                        }
                        return;
                    }
                }
                // The folder's properties are locked before the service is published to the shared
                // field.
                service.setAllowChangingFolderProperties(false);
                deletedItemsService = service;

                // The overlay icon and the popup "Erase All" action are attached on the UI thread.
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        deletedItemsService.addOverlayIcons(IconUtilities.getIcons("trash16.png"));
                        deletedItemsService.addAdditionalAction(new GeneiousAction("Erase All Deleted Items...", "Erase all documents and folders in the Deleted Items") {
                            public void actionPerformed(ActionEvent e) {
                                eraseDeletedItems();
                            }
                        }.setInPopupMenu(true));
                    }
                });

                // When a document is moved to Deleted Items set its original location field
                deletedItemsService.addDatabaseServiceListener(new DatabaseServiceListener() {
                    public void documentMoved(AnnotatedPluginDocument document, DatabaseService originalLocation) {
                        // Records the same field that moveToDeletedItems sets, so a move that
                        // bypasses that method still records where the document came from; a null
                        // origin leaves the field untouched.
                        if(originalLocation != null) {
                            document.setFieldValue(ORIGINAL_LOCATION_FIELD, originalLocation.getUniqueID());
                            document.save();
                        }
                    }
                });

                try {
                    // Integer division truncates: 734,003,200 bytes gives 700 MB, which exceeds
                    // the default threshold of 500 and triggers the dialog.
                    int sizeInMegabytes = (int) (getSizeOfAllDocuments(deletedItemsService) / 1024 / 1024);
                    if(sizeInMegabytes > prefs.getInt(NEXT_TRASH_SIZE_WARNING_KEY, SIZE_WARNING_INCREMENT_IN_MB)) {
                        String eraseAll = ("Erase All Deleted Items");
                        String choice = Dialogs.showDialogWithDontShowAgain(
                                new Dialogs.DialogOptions(new String[]{"Close", eraseAll}, "Large Deleted Items", null, Dialogs.DialogIcon.INFORMATION),
                                "Deleted Items now contains a large number of documents which are using up hard drive space. Erasing Deleted Items periodically is recommended to keep hard drive space free.",
                                "largeTrashWarning",
                                "Don't show this again"
                        );
                        if(eraseAll.equals(choice)) {
                            eraseDeletedItems();// This will remove the NEXT_TRASH_SIZE_WARNING_KEY preference
                        }
                        else {
                            // Any other answer, including closing the dialog, raises the threshold
                            // to the current size plus 500 MB (700 becomes 1200), so the warning
                            // does not repeat until the folder grows that much further.
                            prefs.putInt(NEXT_TRASH_SIZE_WARNING_KEY, sizeInMegabytes + SIZE_WARNING_INCREMENT_IN_MB);
                        }
                    }
                } catch (DatabaseServiceException e) {
                    // A failed size scan only skips the warning, because setup is already complete
                    // at this point.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns the size in bytes used by all documents within a folder. Includes documents in sub folders.
     * <p/>
     * Blocking call
     *
     * @param folder The folder to get the size of
     * @return The size in bytes
     * @throws DatabaseServiceException
     */
    private static long getSizeOfAllDocuments(WritableDatabaseService folder) throws DatabaseServiceException {
        // A closing database contributes zero instead of being queried.
        if(folder.hasShutdownOrStartedShuttingDown()) {
            return 0;
        }
        // The browse query lists only documents directly in this folder; the recursion below adds
        // the subfolders.
        List<AnnotatedPluginDocument> documents = folder.retrieve(Query.Factory.createBrowseQuery(), ProgressListener.EMPTY);
        long size = 0;
        for (AnnotatedPluginDocument document : documents) {
            size += document.getSize();
        }
        for (GeneiousService child : folder.getChildServices()) {
            // Children are cast to WritableDatabaseService, so every subfolder must be one.
            size += getSizeOfAllDocuments((WritableDatabaseService) child);
        }
        return size;
    }

    /**
     * Set this after creating the Deleted Items service.
     */
    static void setDeletedItemsService(WritableDatabaseService deletedItemsService) {
        DeletedItemsManager.deletedItemsService = deletedItemsService;
    }

    /**
     * Returns true if it is not possible to move the document to the Deleted Items folder.
     * Determines when to show delete vs delete permanently options in the GUI. 
     * @param documentList The documents to check
     */
    public static boolean isDeletingPermanentlyCompulsary(DocumentList documentList) {
        // An empty list needs no permanent deletion, so the plain delete option can still be
        // offered.
        if(documentList.size() == 0) {
            return false;
        }

        // Only the first document is inspected; the whole list is assumed to share its database
        // and location.
        DatabaseService documentsService = documentList.get(0).getDatabase();
        if(deletedItemsService == null) {
            return true; // Can't determine, can't allow "Delete to Deleted Items" during transient state during start up
        }
        else {
            try {
                if(!deletedItemsService.containsDocumentAnywhereWithinDatabase(documentList.get(0).getURN())) {
                    return true; // Database doesn't know about this document so it can't be restored
                }
            } catch (DatabaseServiceException e) {
                return true; //assume you can't
            }
            // Documents already inside Deleted Items, or inside any folder below it, can only be
            // erased permanently.
            return isDeletedItemsOrChildThereof(documentsService);
        }
    }

    /**
     * Folder version of the check. Deleting a folder named "Results" while Deleted Items already
     * holds a "Results" is still allowed when both share one database root, because
     * moveToDeletedItems renames the folder first. Without a name clash, the service's own
     * canMoveTo decides.
     */
    public static boolean isDeletingPermanentlyCompulsary(GeneiousService service) {
        if(deletedItemsService == null) {
            return true;
        }
        else if(isDeletedItemsOrChildThereof(service)) {
            return true;
        }
        else if(service instanceof WritableDatabaseService) {
            WritableDatabaseService writableService = (WritableDatabaseService) service;
            GeneiousService child = deletedItemsService.getChildService(writableService.getFolderName());
            if(child == null) {
                return !writableService.canMoveTo(deletedItemsService);
            }
            else {
                // Check if the databases are the same
                return writableService.getDatabaseRoot() != deletedItemsService.getDatabaseRoot();
            }
        }
        else {
            // Non-writable services fall through to permanent deletion; with assertions enabled
            // this fails loudly instead.
            assert false : "Calling delete for non-WritableDatabaseService";
            return true;
        }
    }

    /**
     * Walks up the parent chain, comparing each service by identity with the Deleted Items
     * service; reaching a root without a match returns false.
     */
    public static boolean isDeletedItemsOrChildThereof(GeneiousService service) {
        if(service == deletedItemsService) {
            return true;
        }
        GeneiousService parent = service.getParentService();

        if(parent == null) {
            return false;
        }
        return isDeletedItemsOrChildThereof(parent);
    }

    /**
     * Pluralises the type by appending 's', so 3 and "document" give "These documents will be
     * moved...". The remembered-preference key embeds the type, so each type keeps its own
     * remembered answer. Returns true only for "Delete"; Cancel or closing the dialog returns
     * false.
     */
    public static boolean promptBeforeMoveToDeletedItems(int numObjects, String type) {//TODO type should have enum of types. Doc/Seq/Chromatogram
        String delete = ("Delete");
        return delete.equals(Dialogs.showDialogWithRememberMyPreference(
                        new Dialogs.DialogOptions(new String[]{delete, "Cancel"}, "Move to Deleted Items", null, Dialogs.DialogIcon.INFORMATION),
                        "<html><b>" + ((numObjects > 1 ? "These " + type + 's' : "This " + type) + " will be moved to " + "Deleted Items" + ".</b><br><br>" +
                                "Deleted " + type + 's' + " can be recovered from the " + "Deleted Items" + " folder in the Sources panel to the left.<br>" +
                                "To delete " + type + 's' + " permanently, use the \"Erase\" actions in the File menu or press " +
                                GuiUtilities.getStringForKeyStroke(ERASE_PERMANENTLY_ACTION_OPTIONS.getShortcut()) + '.'
                        ),
                        "move" + type + "ToDeletedItems", "Don't show this message again"));
    }

    public static void moveToDeletedItems(DocumentList documentList) {
        // Blocking: the moves happen on the calling thread, so the UI thread must not be used.
        Utils.assertIsNotDispatchThread();

        if(documentList.size() == 0) {
            return;
        }
        // Callers must check isDeletingPermanentlyCompulsary first; this method throws instead of
        // falling back to permanent deletion.
        if (isDeletingPermanentlyCompulsary(documentList)) {
            throw new IllegalStateException("These documents cannot be moved to Deleted Items");
        }

        ProgressFrame progressFrame = new ProgressFrame("Deleting Documents", "Deleting " + documentList.size() + " documents", 1000, true, GuiUtilities.getMainFrame());
        try {
            progressFrame.setCancelButtonLabel("Stop");
            // Progress is divided into one equal subtask per document.
            CompositeProgressListener progress = new CompositeProgressListener(progressFrame, documentList.size());
            for(AnnotatedPluginDocument document : documentList) {
                // Stop takes effect between documents, and documents already moved stay in Deleted
                // Items.
                if(progress.isCanceled()) {
                    break;
                }
                progress.beginSubtask();
                DatabaseService originalLocation = document.getDatabase();
                // The origin is recorded and saved before the move, while getDatabase still
                // returns the source folder.
                if(originalLocation != null) {
                    document.setFieldValue(ORIGINAL_LOCATION_FIELD, originalLocation.getUniqueID());
                    document.save();
                }
                // A failure here ends the loop, so later documents stay where they were.
                deletedItemsService.moveDocument(document, progress);
            }

        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to move document to Deleted Items", e);
        }
        finally {
            // Closes the progress frame on success, cancel and error alike.
            progressFrame.setComplete();
        }
    }

    /**
     * Call on UI thread, this method will handle threading
     */
    public static void moveToDeletedItems(final WritableDatabaseService folderToMove) {
        // The check runs on the caller's thread, so an illegal move is reported before any thread
        // starts.
        if(isDeletingPermanentlyCompulsary(folderToMove)) {
            throw new IllegalStateException("This folder cannot be moved to Deleted Items");
        }

        new Thread("Move folder to deleted items") {
            public void run() {
                WritableDatabaseService folder = folderToMove;

                // A same-named folder already in Deleted Items forces a rename, such as to
                // "Results 2", before the move.
                if(deletedItemsService.getChildService(folder.getFolderName()) != null) {
                    folder = renameFolderSoItsUnique(folder, deletedItemsService);
                }
                try {
                    // The parent's ID must be read before moveTo, because afterwards the folder's
                    // parent is Deleted Items.
                    String originalLocation = folder.getParentService().getUniqueID();
                    folder.moveTo(deletedItemsService);
                    // The moved folder is looked up again by name inside Deleted Items, and its
                    // whole subtree is tagged with origin paths.
                    addOriginalLocationElement(
                            deletedItemsService.getChildService(folder.getFolderName()),
                            originalLocation
                    );
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to move folder to Deleted Items", e);
                }
            }
        }.start();
    }

    /**
     * @param folder The folder to rename
     * @param deletedItemsService The folder in which the new name must also be unique
     * @return The new folder
     */
    private static WritableDatabaseService renameFolderSoItsUnique(WritableDatabaseService folder, WritableDatabaseService deletedItemsService) {
        // Blocking: it sleeps while polling, so it must run off the UI thread.
        Utils.assertIsNotDispatchThread();

        final String originalName = folder.getFolderName();

        // Tries "<original> N" from N = 2 upwards; for "Results" with "Results 2" already taken,
        // the post-increment loop settles on "Results 3".
        int version = 2;
        String newName = originalName + ' ' + version++;
        WritableDatabaseService originalParent = (WritableDatabaseService)folder.getParentService();
        // The name must be free in both folders, because the rename happens in the current parent
        // and the folder must then fit into the target.
        while(deletedItemsService.getChildService(newName) != null || originalParent.getChildService(newName) != null) {
            newName = originalName + ' ' + version++;
        }

        try {
            folder.renameFolder(newName);
            WritableDatabaseService newFolder;
            // Polls the current parent every 100 ms until the renamed folder appears, then returns
            // that new service object in place of the old one.
            do {
                newFolder = (WritableDatabaseService) originalParent.getChildService(newName);
                ThreadUtilities.sleep(100);
            } while(newFolder == null);
            return newFolder;
        } catch (DatabaseServiceException e) {
            ErrorUtilities.displayExceptionMessage("Failed to rename folder to \"" + newName + '"', e);
            e.printStackTrace();
        }
        // After a rename error the original folder is returned, so callers carry on with its old
        // name.
        return folder;

    }

    /**
     * Stores originalLocation as a hidden element on this folder, then recurses so each subfolder
     * stores its own parent's path. For a folder "A" deleted from "Root/P" with a child "B", A
     * gets "Root/P" and B gets "Root/P/A", which is where B would be restored. Non-writable
     * children are skipped.
     */
    public static void addOriginalLocationElement(WritableDatabaseService folderToMove, String originalLocation) throws DatabaseServiceException {
        Element originalLocationElement = new Element(ORIGINAL_LOCATION_FIELD.getCode());
        originalLocationElement.addContent(originalLocation);
        folderToMove.addHiddenElement(ORIGINAL_LOCATION_FIELD.getCode(), originalLocationElement, ProgressListener.EMPTY);

        for(GeneiousService child : folderToMove.getChildServices()) {
            if(child instanceof WritableDatabaseService) {
                addOriginalLocationElement((WritableDatabaseService) child, originalLocation + '/' + folderToMove.getFolderName());
            }
        }
    }

    /**
     * Returns silently if Deleted Items is not set up yet; otherwise it confirms and erases on a
     * new thread, so it can be called from any thread, including initialize's.
     */
    public static void eraseDeletedItems() {
        if(deletedItemsService == null) {
            return;
        }
        new Thread("Erase all deleted items") {
            public void run() {
                String message = "<html><b>Are you sure you want to erase all documents in Deleted Items?</b>\n" +
                        "\nThe documents cannot be recovered once erased.</html>";
                String eraseAll = ("Erase All");
                // Any answer but "Erase All", including closing the dialog, cancels the erase.
                String choice = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{eraseAll, "Cancel"}, "Confirm Erase", null, Dialogs.DialogIcon.WARNING), message);
                if(!eraseAll.equals(choice)) {
                    return;
                }
                ProgressFrame progressFrame = new ProgressFrame("Erase All Deleted Items", "Erasing deleted items", 1000, false, GuiUtilities.getMainFrame());
                progressFrame.setCancelButtonLabel("Stop");
                // Progress is split 10% for listing the contents and 90% for erasing.
                CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, new double[]{0.1, 0.9});
                try {
                    progressListener.beginSubtask();
                    progressListener.setIndeterminateProgress();

                    final List<AnnotatedPluginDocument> documents = deletedItemsService.retrieve(Query.Factory.createBrowseQuery(), progressListener);
                    final List<GeneiousService> childFolders = deletedItemsService.getChildServices();

                    // With nothing to erase it returns early; the finally block still closes the
                    // frame, and the size-warning preference is left as it was.
                    if(documents.isEmpty() && childFolders.isEmpty()) {
                        return;
                    }

                    progressListener.beginSubtask("Erasing");
                    // One subtask per top-level document and per top-level child folder; each
                    // folder's whole subtree goes in a single removeChildFolder call.
                    CompositeProgressListener eraseDocumentsProgress = new CompositeProgressListener(progressListener, documents.size() + childFolders.size());
                    for(AnnotatedPluginDocument doc : documents) {
                        // Stopping part way leaves the remaining items in place and skips clearing
                        // the warning threshold.
                        if(eraseDocumentsProgress.isCanceled()) {
                            return;
                        }
                        eraseDocumentsProgress.beginSubtask();
                        deletedItemsService.removeDocument(doc, eraseDocumentsProgress);
                    }
                    for(GeneiousService child : childFolders) {
                        eraseDocumentsProgress.beginSubtask();
                        if(eraseDocumentsProgress.isCanceled()) {
                            return;
                        }
                        deletedItemsService.removeChildFolder(((WritableDatabaseService) child).getFolderName());
                    }

                    // Only a completed erase clears the threshold, so the next start-up warns
                    // again at the default 500 MB.
                    prefs.remove(NEXT_TRASH_SIZE_WARNING_KEY);

                } catch (DatabaseServiceException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to erase all deleted items", e);
                } finally {
                    progressFrame.setComplete();
                }
            }
        }.start();
    }

    /**
     * Moves documents to the location from which they were deleted.
     */
    public static void moveToOriginalLocation(final DocumentList documents) {
        // Runs on its own thread; failures are collected into two lists and reported together in
        // one dialog at the end.
        new Thread("Move to original location"){
            public void run(){
                ProgressFrame progressFrame = new ProgressFrame("Restore Deleted Items", "Restoring deleted items", 1000, false, GuiUtilities.getMainFrame());
                progressFrame.setCancelButtonLabel("Stop");
                CompositeProgressListener progressListener = new CompositeProgressListener(progressFrame, documents.size());
                List<AnnotatedPluginDocument> noOriginalLocation = new ArrayList<AnnotatedPluginDocument>();
                List<AnnotatedPluginDocument> folderMissing = new ArrayList<AnnotatedPluginDocument>();
                try {
                    for(AnnotatedPluginDocument document : documents) {
                        progressListener.beginSubtask();
                        // Documents deleted directly carry this field, but those inside a deleted
                        // folder do not. For them the fallback rebuilds the origin from the
                        // folder's hidden element plus its name: a stored "Root/P" with folder "A"
                        // gives "Root/P/A".
                        Object originalLocation = document.getFieldValue(ORIGINAL_LOCATION_FIELD);
                        if(originalLocation == null) {
                            DatabaseService folder = document.getDatabase();
                            if(folder != null && folder instanceof WritableDatabaseService) {
                                originalLocation = getOriginalLocation((WritableDatabaseService)folder);
                                if(originalLocation != null) {
                                    originalLocation = originalLocation + "/" + ((WritableDatabaseService)folder).getFolderName();
                                }
                            }
                            if(originalLocation == null) {
                                noOriginalLocation.add(document);
                                continue;
                            }
                        }
                        // The origin is resolved as a service unique ID; a folder deleted or
                        // renamed since then yields null.
                        GeneiousService parentService = PluginUtilities.getGeneiousService(originalLocation.toString());
                        if(parentService == null) {
                            folderMissing.add(document);
                            continue;
                        }
                        else if(parentService instanceof WritableDatabaseService) {
                            ((WritableDatabaseService)parentService).moveDocument(document, progressListener);
                            // If the move is successful, we should remove this field so it isn't used again
                            document.setFieldValue(ORIGINAL_LOCATION_FIELD, null);
                            document.save();
                        }
                        else {
                            // When assertions are off, a non-writable origin is counted as a
                            // missing folder.
                            assert false : "Documents original location is not a WritableDatabaseService";
                            folderMissing.add(document);
                            continue;
                        }
                    }

                }
                catch (DatabaseServiceException e) {
                    // An error ends the loop, but documents already moved stay restored, and the
                    // collected failures are still reported below.
                    ErrorUtilities.displayExceptionMessage("Failed to restore documents from Deleted Items", e);
                }
                finally {
                    // Progress is marked complete before the summary dialog is shown.
                    progressListener.setComplete();
                }
                String message = "";
                // Both failure groups can appear in one message, separated by a blank line.
                if(!folderMissing.isEmpty()) {
                    message += "Could not restore " + folderMissing.size() + " documents from " + "Deleted Items" + " because the folders they came from cannot be found. The folders may have been deleted or renamed.\n\n";
                }
                if(!noOriginalLocation.isEmpty()) {
                    message += "Could not restore " + noOriginalLocation.size() + " documents from " + "Deleted Items" + " because their original location was not recorded. " +
                            "The documents may have been moved to " + "Deleted Items" + " without using the Delete function.";
                }
                if(message.length() > 0) {
                    Dialogs.showMessageDialog(message, "Restore Failed", null, Dialogs.DialogIcon.INFORMATION);
                }
            }
        }.start();
    }

    /**
     * Moves a folder back to the location from which it was deleted, creating missing parent folders if the user agrees.
     */
    public static void moveToOriginalLocation(final WritableDatabaseService folderToMove) {
        // Runs on its own thread because it may show several dialogs and create folders.
        new Thread("Move folder to original location") {
            public void run() {
                WritableDatabaseService folder = folderToMove;

                // A missing element and a read error both count as an unrecorded origin.
                String originalLocation = getOriginalLocation(folder);
                if (originalLocation == null) {
                    Dialogs.showMessageDialog("Could not restore \"" + folder.getFolderName() + "\" from " + "Deleted Items" + " because its " +
                            "original location was not recorded.");
                    return;
                } else {
                    GeneiousService parentService = PluginUtilities.getGeneiousService(originalLocation);
                    if (parentService == null) {
                        // When the origin no longer exists, the user may recreate the whole path.
                        String createOriginalFolders = "Create Folder(s)";
                        String choice = Dialogs.showDialog(
                                new Dialogs.DialogOptions(new String[]{createOriginalFolders, "Cancel"}, "Original Folder Not Found"),
                                "Could not restore \"" + folder.getFolderName() + "\" from " + "Deleted Items" + " because its original location " +
                                        "could not be found. The folder it came from may have been deleted or renamed.\n\n" +
                                        "Original location: " + originalLocation.replace("LocalDocuments", "Local")
                        );
                        if (createOriginalFolders.equals(choice)) {
                            // The origin is split on "/" into path segments, and the first segment
                            // is resolved directly as a service. For "Root/P/A" it resolves
                            // "Root", then finds or creates "P" and "A" beneath it.
                            String[] nameOfParents = originalLocation.split("/");

                            WritableDatabaseService parent;
                            //Labs / Folder1 / Folder2
                            parent = (WritableDatabaseService) PluginUtilities.getGeneiousService(nameOfParents[0]);
                            for (int i = 1, nameOfParentsLength = nameOfParents.length; i < nameOfParentsLength; i++) {
                                String nameOfParent = nameOfParents[i];
                                // Existing segments are reused and only missing ones are created;
                                // the first creation failure stops the restore with an error.
                                if (parent.getChildService(nameOfParent) == null) {
                                    try {
                                        parent = parent.createChildFolder(nameOfParent);
                                    } catch (DatabaseServiceException e) {
                                        ErrorUtilities.displayExceptionMessage("Failed to create folder \"" + nameOfParent + '"', e);
                                        return;
                                    }
                                } else {
                                    parent = (WritableDatabaseService) parent.getChildService(nameOfParent);
                                }
                            }
                            // The full path is resolved again after creation; if it still cannot
                            // be found, the thread stops with an IllegalStateException.
                            parentService = PluginUtilities.getGeneiousService(originalLocation);
                            if (parentService == null) {
                                throw new IllegalStateException("originalService is still null after creating it");
                            }
                        } else {
                            return;//user did not click to create folder
                        }
                    }

                    WritableDatabaseService destination = (WritableDatabaseService) parentService;
                    // A same-named folder at the destination blocks the move, so the user may
                    // rename the restored folder to a free name or give up.
                    if (destination.getChildService(folder.getFolderName()) != null) {
                        String rename = "Rename Folder";
                        String choice = Dialogs.showDialog(
                                new Dialogs.DialogOptions(new String[]{rename, "Cancel"}, "Folder Already Exists", null, Dialogs.DialogIcon.INFORMATION),
                                "The folder \"" + folder.getFolderName() + "\" already exists in the original location."
                        );
                        if (rename.equals(choice)) {
                            // The rename happens inside Deleted Items, using a name that is free
                            // both there and at the destination.
                            folder = renameFolderSoItsUnique(folder, destination);
                        } else {
                            return;//user did not click rename
                        }
                    }
                    try {
                        folder.moveTo(destination);
                        // The moved folder is looked up by name at the destination, and the origin
                        // records are stripped from it and each subfolder so they cannot be
                        // reused.
                        removeOriginalLocationElement(destination.getChildService(folder.getFolderName()));
                    } catch (DatabaseServiceException e) {
                        ErrorUtilities.displayExceptionMessage("Failed to move \"" + folder.getFolderName() + "\" to original location", e);
                    }
                }
            }
        }.start();
    }

    /**
     * Recursive counterpart of addOriginalLocationElement; unlike it, this casts every child to
     * WritableDatabaseService without a check.
     */
    private static void removeOriginalLocationElement(WritableDatabaseService folderToMove) throws DatabaseServiceException {
        folderToMove.removeHiddenElement(ORIGINAL_LOCATION_FIELD.getCode());
        for(GeneiousService child : folderToMove.getChildServices()) {
            removeOriginalLocationElement((WritableDatabaseService) child);
        }
    }

    /**
     * Reads the folder's recorded origin path, returning null when the element is absent or
     * reading it throws.
     */
    private static String getOriginalLocation(WritableDatabaseService folderToMove) {
        Element element = null;
        try {
            element = folderToMove.getHiddenElement(ORIGINAL_LOCATION_FIELD.getCode(), ProgressListener.EMPTY);
        }
        catch (DatabaseServiceException ignored) {

        }
        if (element != null) {
            return element.getText();
        }
        return null;
    }
    
    /**
     * @return The unique id of the Deleted Items database service
     */
    public static String getDeletedItemsUniqueId() {
        // Returns null until initialize's thread, or setDeletedItemsService, has set the service.
        if (deletedItemsService == null) {
            return null;
        }
        return deletedItemsService.getUniqueID();
    }
}
