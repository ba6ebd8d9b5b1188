/*
 * Shows database services as a navigable Swing tree that acts both as a drag source and as a drop
 * target for folders, documents and files. The selection sets the enabled state of the delete,
 * permanent delete and restore actions bound in the action map. A TransferHandler packages the
 * selected writable folder for dragging and hands document pastes to a shared
 * DocumentTransferHandler. Drag events go through dragChanged, which accepts MOVE or COPY and
 * highlights the hovered node through the renderer's drag-drop node; drop then dispatches on
 * flavor to document transfer, file import, or a folder move or copy. Near the top or bottom edge,
 * dragOver starts a background scroll loop that runs until the shared dragscroll flag is cleared.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.tasks.TaskListener;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DocumentImportOperation;

/**
 * A JTree which shows all the databases in the ISeek database list, and allows them to be navigated to find folders
 * and documents.
 */
public class ServiceTree extends JTree implements DocumentImporter, DropTargetListener {

    /**
     * Shared handler for document flavors; the tree's TransferHandler delegates canImport and
     * importData to it, so pasted document lists go through the common document path.
     */
    private final DocumentTransferHandler documentTransferHandler = new DocumentTransferHandler();

    /**
     * Set true by dragOver when the pointer enters the edge margin and a scroll thread starts;
     * that thread loops while it stays true, and it is cleared when the pointer returns inside the
     * margins or the mouse is released.
     */
    private boolean dragscroll = false;
    /**
     * Sends the selected folder to deleted items, or deletes it outright when deleteFolder finds
     * that compulsory. It is enabled only when isDeletable passed for the selection, so the
     * selection is expected to be a non-null writable service when it fires.
     */
    private GeneiousAction deleteAction = new GeneiousAction("Delete Folder") {
        public void actionPerformed(ActionEvent e) {
            ServiceHandle selectedService = getSelectedService();
            deleteFolder((WritableDatabaseService)selectedService.getInternalService(), false);
        }
    };
    /**
     * Same as deleteAction, but passes true so the folder is deleted permanently rather than moved
     * to deleted items.
     */
    private Action deletePermanentlyAction = new AbstractAction("Delete Folder Permanently...") {
        public void actionPerformed(ActionEvent e) {
            ServiceHandle selectedService = getSelectedService();
            deleteFolder((WritableDatabaseService)selectedService.getInternalService(), true);
        }
    };

    /**
     * Puts the selected folder back where it was before deletion; the selection listener enables
     * it only for deletable folders in or under deleted items.
     */
    private GeneiousAction restoreAction = new GeneiousAction(DeletedItemsManager.RESTORE_ACTION_NAME) {
        public void actionPerformed(ActionEvent e) {
            ServiceHandle selectedService = getSelectedService();
            DeletedItemsManager.moveToOriginalLocation((WritableDatabaseService)selectedService.getInternalService());
        }
    };

    /**
     * Sets up rendering, drag support, key and action bindings, and selection-driven action
     * states. The drop target is installed last, with this tree as its listener.
     */
    public ServiceTree() {
        final ServiceRenderer renderer = new ServiceRenderer();
        // Leaves get the closed-folder icon so childless services still look like folders;
        // ServiceRenderer replaces it with the service's own icon when one exists.
        renderer.setLeafIcon(renderer.getClosedIcon());
        setCellRenderer(renderer);
        // Registration is needed for the per-node tooltips that ServiceRenderer sets from each
        // service's description to appear.
        ToolTipManager.sharedInstance().registerComponent(this);

        setDragEnabled(true);
        this.setTransferHandler(new TransferHandler("folder") {
            public int getSourceActions(JComponent c) {
                return COPY_OR_MOVE;
            }

            // Only writable database folders can be dragged. The local database root and any
            // non-writable service return null, so no transfer begins for them.
            protected Transferable createTransferable(JComponent comp) {
                ServiceHandle selectedService = getSelectedService();
                GeneiousService service = selectedService.getInternalService();
                if (service instanceof WritableDatabaseService) {
                    WritableDatabaseService wd = (WritableDatabaseService)service;
                    if (wd == ISeekServices.getLocalDatabaseService()) {
                        return null; // This shouldn't be able to be moved or copied.
                    }
                    return new WritableDatabaseServiceTransferable((WritableDatabaseService)wd);
                }
                return null;
            }

			public boolean importData(JComponent comp, Transferable t) {
                return documentTransferHandler.importData(comp, t);
            }

            // A paste is allowed only when the shared handler accepts the flavors and the current
            // selection is a writable database; this expects something to be selected.
            public boolean canImport(JComponent comp, DataFlavor[] flavors) {
                if (documentTransferHandler.canImport(comp, flavors)) {
                    return getSelectedService().getInternalService() instanceof WritableDatabaseService;
                } else {
                    return false;
                }
            }
        });
        
        // Use our own action to delete filed folders
        InputMap parent = getInputMap(JComponent.WHEN_FOCUSED).getParent();
        // Dropping Shift+Delete from the inherited input map keeps the default binding from
        // handling it; the delete key names below are then routed to this tree's own actions.
        if(parent != null) {
            parent.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
        }
        ActionMap actionMap = getActionMap();
        // Several key names map to the same delete action, so whichever name an input binding
        // uses, deletion goes through deleteFolder.
        actionMap.put("delete", deleteAction);
        actionMap.put("deleteDocumentOrFolder", deleteAction);
        actionMap.put("deleteDocumentOrFolderPermanently", deletePermanentlyAction);
        actionMap.put("restoreFromDeletedItems", restoreAction);
        // The standard Swing paste action calls this tree's TransferHandler; it is toggled by the
        // flavour listener below and starts disabled.
        actionMap.put("paste-from-clipboard", TransferHandler.getPasteAction());
        // Enables paste when the shared handler reports that document flavours became available,
        // and disables it otherwise; the assertion requires this to run on the event dispatch
        // thread.
        DocumentTransferHandler.addDocumentFlavourListener(new DocumentTransferHandler.DocumentFlavourListener() {
            public void flavourChanged(boolean isChanged) {
                Utils.assertIsDispatchThread();
                ActionMap actionMap1 = ServiceTree.this.getActionMap();
                actionMap1.get("paste-from-clipboard").setEnabled(isChanged);
            }
        });
        // Recomputes all three action states on every selection change; restore also requires the
        // selected service to be deleted items or inside it.
        this.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                ServiceHandle service = getSelectedService();
                boolean deleteEnabled = isDeletable(service);
                deleteAction.setEnabled(deleteEnabled);
                deletePermanentlyAction.setEnabled(deleteEnabled);
                restoreAction.setEnabled(deleteEnabled && DeletedItemsManager.isDeletedItemsOrChildThereof(service.getInternalService()));
            }
        });
        // Paste stays off until the first flavour notification turns it on.
        actionMap.get("paste-from-clipboard").setEnabled(false);

        // With this DropTarget the listener methods below (dragEnter, dragOver, drop and so on)
        // handle drops on the tree, while paste still goes through the TransferHandler.
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this));
    }

    /**
     * Deletes permanently when asked to, or when DeletedItemsManager says this folder must be
     * deleted permanently, and then only if the folder can be deleted. Otherwise it asks the user
     * about one "folder" and moves it to deleted items only if the prompt returns true.
     */
    private static void deleteFolder(WritableDatabaseService database, boolean permanently) {
        if(permanently | DeletedItemsManager.isDeletingPermanentlyCompulsary(database)) {
            if(WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder(database)) {
                WritableDatabaseServiceActions.DeleteFolderAction.deleteFolder(database);
            }
        } else if(DeletedItemsManager.promptBeforeMoveToDeletedItems(1, "folder")){
            DeletedItemsManager.moveToDeletedItems(database);
        }
    }

    /**
     * Returns false for null, for non-writable services, and for writable folders that
     * DeleteFolderAction reports cannot be deleted. It drives both the keyed actions and the popup
     * actions.
     */
    private static boolean isDeletable(ServiceHandle selectedService) {
        boolean deleteEnabled = (selectedService != null && selectedService.getInternalService() instanceof WritableDatabaseService);
        if(deleteEnabled) {
            deleteEnabled = WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder((WritableDatabaseService)
                    selectedService.getInternalService());
        }
        return deleteEnabled;
    }

    /**
     * {@inheritDoc}
     * @param selection {@inheritDoc}
     * @param policy {@inheritDoc}
     * @return {@inheritDoc}
     */
    public DocumentImportOperation importDocuments(DocumentListSelection selection, DuplicateNamePolicy policy) {
        // Transfers into the currently selected service using the caller's duplicate-name policy.
        // A non-writable target shows a message and returns null, so callers get no operation to
        // track.
        ServiceHandle selectedService = getSelectedService();
        GeneiousService internalService = selectedService.getInternalService();
        if (!(internalService instanceof WritableDatabaseService)) {
            Dialogs.showMessageDialog("You cannot move documents to this service.");
            return null;
        } else {
            return selection.transferDocuments((WritableDatabaseService)internalService, policy);
        }
    }

    /**
     * Identifies this importer by the selected service's ID, so a selection must exist.
     */
    public String getUniqueIdentifier() {
        return getSelectedService().getInternalService().getUniqueID();
    }

    /**
     * Returns null when nothing is selected; otherwise returns the last node's user object, which
     * is expected to be a ServiceHandle.
     */
    public ServiceHandle getSelectedService() {
        TreePath path = getSelectionPath();
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node == null) {
            return null;
        }
        return (ServiceHandle)node.getUserObject();
    }

    /**
     * Decides for each drag event whether to reject it, accept it as a move, or accept it as a
     * copy, and which node to highlight. Example: a folder dragged with move intent over a
     * writable folder it can move to is accepted as MOVE. Over a folder it cannot move to in the
     * same database it is rejected. Over another database it is accepted as COPY. Documents get
     * MOVE only if their selection can move there, and COPY otherwise.
     */
    public void dragChanged(DropTargetDragEvent dtde) {
        Point draggedOverPoint = dtde.getLocation();
        DefaultMutableTreeNode dnode = null;
        TreePath path = getPathForLocation(draggedOverPoint.x, draggedOverPoint.y);

        if (path != null) {
            dnode = (DefaultMutableTreeNode)path.getLastPathComponent();
        }

        // Null means empty space, a non-writable service or a read-only one; rejecting also clears
        // the highlight node.
        WritableDatabaseService dropOver = getDropOver(draggedOverPoint);
        boolean isMove = (dtde.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
        if (dropOver == null) {
            dtde.rejectDrag();
            dnode = null;
        } else {
            List<DataFlavor> flavours = dtde.getCurrentDataFlavorsAsList();
            // The dragged item is a folder from this tree rather than a document list.
            if (flavours.contains(WritableDatabaseServiceTransferable.databaseServiceFlavor)) {
                WritableDatabaseService oldService = getSourceService(dtde.getTransferable());
                boolean canMoveFolderToFolder = oldService.canMoveTo(dropOver);
                if (isMove && canMoveFolderToFolder) {
                    dtde.acceptDrag(DnDConstants.ACTION_MOVE);
                } else {
                    // Database roots are compared by unique ID: a disallowed move inside the same
                    // database is rejected outright, while one across databases falls back to
                    // COPY.
                    if (!canMoveFolderToFolder && oldService.getDatabaseRoot().getUniqueID().equals(dropOver.getDatabaseRoot().getUniqueID())) {
                        dtde.rejectDrag(); //provide user feedback if they are trying to drag it to a child of the source.
                        dnode = null;
                    } else {
                        dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    }
                }
            } else {
                if (isMove && isMoveDocumentsAllowed(dtde.getTransferable(), dropOver)) {
                    dtde.acceptDrag(DnDConstants.ACTION_MOVE);
                } else {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                }
            }
        }
        // Releasing the mouse clears dragscroll, which ends any running scroll thread at its next
        // check.
        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                dragscroll = false;
            }
        });
        (((ServiceRenderer)getCellRenderer())).setDragDropNode(dnode);
        // The repaint shows the newly set highlight, or clears it.
        repaint();
    }

    /**
     * Reads the dragged folder from a transferable expected to carry databaseServiceFlavor; flavor
     * or I/O failures are rethrown as unchecked exceptions.
     */
    private static WritableDatabaseService getSourceService(Transferable aTransferable) {
        try {
            return (WritableDatabaseService)aTransferable.getTransferData(WritableDatabaseServiceTransferable.databaseServiceFlavor);
        } catch (UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        // Entering uses the same accept and highlight logic as every later drag event.
        dragChanged(dtde);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        // A modifier change can switch between move and copy, so acceptance is decided again.
        dragChanged(dtde);
    }

    /**
     * Scrolls while the pointer is within the margin of the visible top or bottom edge. The x
     * coordinate is fixed at 5, so only the vertical position is tested. Example: with the visible
     * area at y=100 and height 300, the inner band spans y 120 to 380; a pointer at y=390 falls
     * outside it and starts scrolling.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        int margin = 20;
        // Scroll when the drag is near the top or bottom edge of the visible area
        if (!new Rectangle(0, getVisibleRect().y + margin, getVisibleRect().width, getVisibleRect().height - margin * 2).contains(5, dtde.getLocation().y)) {
            // The flag is set before the thread starts, so repeated dragOver events in the margin
            // never start a second scroll thread.
            if (!this.dragscroll) {
                this.dragscroll = true;
                new Thread("Respond to service tree mouse drag") {
                    // Slow down the scroll and check mouse location before scrolling
                    // every event does.

                    public void run() {
                        // Nested thread construct to force delay
                        while (dragscroll) {
                            // The 100 ms sleep limits scrolling to about ten steps a second. Each
                            // step reads the live pointer position instead of the event's, so it
                            // keeps scrolling while the pointer rests outside the tree.
                            ThreadUtilities.sleep(100);
                            ThreadUtilities.invokeNowOrLater(new Runnable() {
                                public void run() {
                                    PointerInfo pointer = MouseInfo.getPointerInfo();
                                    if (pointer == null) return;// null pointer if off the screen
                                    Point mouseloc = pointer.getLocation();
                                    // Converts screen coordinates to tree coordinates so they can
                                    // be compared with the visible rectangle.
                                    SwingUtilities.convertPointFromScreen(mouseloc, ServiceTree.this);
                                    Rectangle currentView = ServiceTree.this.getVisibleRect();
                                    int height;
                                    // Below the view, the rectangle to reveal starts at the
                                    // pointer and is twice the overshoot tall; above it, the
                                    // height is the distance up to the view's top. Example: with
                                    // the view at y=100 and height 300, a pointer at y=420 gives a
                                    // height of (420-400)*2=40. A pointer at y=90 gives a height
                                    // of 10.
                                    if (mouseloc.getY() > currentView.getY() + currentView.getHeight()) {
                                        height = (int)(mouseloc.getY() - (currentView.getY() + currentView.getHeight())) * 2;
                                    } else {
                                        height = (int)(currentView.getY() - mouseloc.getY());
                                    }
                                    ServiceTree.this.scrollRectToVisible(new Rectangle((int)currentView.getX(), (int)mouseloc.getY(), (int)currentView.getWidth(), height));

                                }
                            }
                            );
                        }
                    }
                }.start();
            }
        } else {
            // Back inside the margins; the scroll thread stops at its next check.
            this.dragscroll = false;
        }
        // Scrolling does not replace the normal accept and highlight decision.
        dragChanged(dtde);
    }

    public void dragExit(DropTargetEvent dte) {
        (((ServiceRenderer)getCellRenderer())).setDragDropNode(null);
        repaint();
    }

    /**
     * @param draggedOverPoint The point (x,y) we are dragging over.
     * @return The actual WritableDatabaseService representing the drop target at point <code>draggedOverPoint</code>.
     */
    private WritableDatabaseService getDropOver(Point draggedOverPoint) {
        // Returns null for empty space, non-writable services and read-only writable ones, so
        // callers read null as "cannot drop here".
        TreePath path = getPathForLocation(draggedOverPoint.x, draggedOverPoint.y);
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode dnode = (DefaultMutableTreeNode)path.getLastPathComponent();
        ServiceHandle dropOverHandle = ((ServiceHandle)dnode.getUserObject());
        GeneiousService internalService = dropOverHandle.getInternalService();
        if (internalService instanceof WritableDatabaseService) {
            WritableDatabaseService service = (WritableDatabaseService)internalService;
            if (!service.isReadOnly()) {
                return service;
            }
        }
        return null;
    }

    /**
     * @param draggedOverPoint The point (x, y) we are dragging over.
     * @return The actual ServiceHandle representing the drop target at point <code>draggedOverPoint</code>
     */
    private ServiceHandle getServiceAt(Point draggedOverPoint) {
        // Unlike getDropOver, returns the handle whatever its service type or read-only state;
        // file drops use it.
        TreePath path = getPathForLocation(draggedOverPoint.x, draggedOverPoint.y);
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode dnode = (DefaultMutableTreeNode)path.getLastPathComponent();
        return (ServiceHandle)dnode.getUserObject();
    }

    /**
     * Carries a writable folder for drags inside the tree. Both dragChanged and drop recognise a
     * folder drag by databaseServiceFlavor.
     */
    private static class WritableDatabaseServiceTransferable implements Transferable {

        public final static DataFlavor databaseServiceFlavor = new DataFlavor(WritableDatabaseService.class, "WritableDatabaseService");

        private WritableDatabaseService service;

        public WritableDatabaseServiceTransferable(WritableDatabaseService aService) {
            service = aService;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{databaseServiceFlavor};
        }

        public boolean isDataFlavorSupported(DataFlavor aFlavor) {
            return (databaseServiceFlavor.equals(aFlavor));
        }

        /**
         * Returns the held folder for any requested flavor.
         */
        public Object getTransferData(DataFlavor aFlavor) throws UnsupportedFlavorException, IOException {
            return service;
        }
    }

    /**
     * Checks if the selection can be moved to <code>service</code>
     *
     * @param selection                         The selection to be moved.
     * @param service                           The destination service.
     * @return True if the Documents in the selection can legitimately be moved to <code>service</code>.
     *         False otherwise.
     */
    private boolean isMoveDocumentsAllowed(Transferable selection, WritableDatabaseService service) {
        // Returns false when the transferable has no document-list flavor; otherwise the
        // selection's own canMoveTo decides.
        try {
            if (!selection.isDataFlavorSupported(DocumentListSelection.DOCUMENT_LIST_FLAVOR)) {
                return false;
            }
            return ((DocumentListSelection)(selection.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR))).canMoveTo(service);
        } catch (UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the highlight, then checks three flavors in turn: document lists, file lists and
     * folders. Anything else is refused with dropComplete(false). Each branch returns early when
     * the target under the pointer is missing or unusable, and the method ends by repainting.
     */
    public void drop(DropTargetDropEvent dtde) {
        Point draggedOverPoint = dtde.getLocation();

        (((ServiceRenderer)getCellRenderer())).setDragDropNode(null);

        // True when the user's chosen drop action includes move.
        boolean isMove = (dtde.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
        if (dtde.isDataFlavorSupported(DocumentListSelection.DOCUMENT_LIST_FLAVOR)) {
            WritableDatabaseService dropOver = getDropOver(draggedOverPoint);

            if (dropOver == null) { //the destination doesn't exist or is read-only
                repaint();
                return;
            }

            Transferable t = dtde.getTransferable();
            try {
                DocumentListSelection selection = (DocumentListSelection)(t.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR));
                // Documents are moved only if move was requested and allowed for this target;
                // otherwise they are copied.
                selection.setMove(isMove && isMoveDocumentsAllowed(t, dropOver));

                // Name clashes in the target ask the user and replace.
                DocumentImportOperation operation = selection.transferDocuments(dropOver, DocumentImporter.DuplicateNamePolicy.promptAndReplace);
                operation.addTaskListener(new TaskListener() {
                    public void statusChanged(String message) {
                    }

                    public void descriptionChanged(String message) {
                    }

                    public void taskStarted() {
                    }

                    public void taskFinished() {
                    }

                    public void taskFailed(String s) {
                    }
                });
                // The drop is reported successful once transferDocuments has returned an
                // operation.
                dtde.dropComplete(true);
            } catch (UnsupportedFlavorException ufe) {
                dtde.dropComplete(false); //tell the drop source we failed
                assert false : "why is this happening!";
            } catch (IOException ioe) {
                dtde.dropComplete(false); //tell the drop source we failed
                assert false : "why is this happening!";
            }
        } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            // For file drops the target may be any service. dropOver stays null unless the target
            // is writable, and is passed to the file importer as is.
            WritableDatabaseService dropOver = null;
            ServiceHandle target = getServiceAt(draggedOverPoint);
            if (target == null) {
                repaint();
                return;
            }
            if (target.getInternalService() instanceof WritableDatabaseService) {
                dropOver = (WritableDatabaseService)target.getInternalService();
            }
            FileImporterManager.importFilesFromFileList(dtde, dropOver, true, true);
        } else if (dtde.isDataFlavorSupported(WritableDatabaseServiceTransferable.databaseServiceFlavor)) {
            // Folder drop: the target must be a writable, non-read-only folder.
            final WritableDatabaseService dropOver = getDropOver(draggedOverPoint);
            if (dropOver == null) {
                repaint();
                return;//dragged to something or somewhere we can't drop
            }

            try {
                final WritableDatabaseService oldService = (WritableDatabaseService)dtde.getTransferable().getTransferData(WritableDatabaseServiceTransferable.databaseServiceFlavor);
                boolean canMoveTo = oldService.canMoveTo(dropOver);
                if (isMove && canMoveTo) {
                    // Holds a DatabaseServiceException raised inside the task, so it can be
                    // rethrown after executeTask returns and reported by the catch below.
                    final AtomicReference<DatabaseServiceException> exception = new AtomicReference<DatabaseServiceException>();
                    DelayDialog.executeTask("Moving Folder", new Runnable() {
                        public void run() {
                            try {
                                // The old parent's ID must be read before moveTo, because
                                // afterwards the folder sits under dropOver. A folder without a
                                // parent raises an exception naming both IDs.
                                GeneiousService parent = oldService.getParentService();
                                if(parent == null) {
                                    throw new NullPointerException("Service " + oldService.getUniqueID() +
                                            " has no parent. Trying to move to " + dropOver.getUniqueID());
                                }
                                String oldParentId = parent.getUniqueID();
                                oldService.moveTo(dropOver);

                                // When the target is deleted items, the moved folder is looked up
                                // there by name and its old parent ID is recorded so restore can
                                // return it.
                                if(dropOver.getUniqueID().equals(DeletedItemsManager.getDeletedItemsUniqueId())){
                                    DeletedItemsManager.addOriginalLocationElement(dropOver.getChildService(oldService.getFolderName()), oldParentId);
                                }
                            } catch (DatabaseServiceException e) {
                                exception.set(e);
                            }
                        }
                    });
                    if (exception.get() != null) {
                        throw exception.get();
                    }
                } else if (!canMoveTo && oldService.getDatabaseRoot().getUniqueID().equals(dropOver.getDatabaseRoot().getUniqueID())) {
                        repaint();
                        return;//We are not allowed to move a folder to a child of its self, or into a read only service
                } else {
                    // Copy path: either a copy was requested, or a move was refused across
                    // databases. Example: dragging with copy intent onto any writable folder, or
                    // moving into another database whose folder canMoveTo refuses.
                    copyFolder(oldService, dropOver);
                }
                dtde.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                // Flavor errors open a talkback dialog, while I/O and database errors show a
                // "Failed to move folder" message.
                dtde.dropComplete(false);
                ErrorUtilities.displayTalkbackDialog(e);
            } catch (IOException e) {
                dtde.dropComplete(false);
                ErrorUtilities.displayExceptionMessage("Failed to move folder", e);
            } catch (DatabaseServiceException e) {
                dtde.dropComplete(false);
                ErrorUtilities.displayExceptionMessage("Failed to move folder", e);
            }
         } else dtde.dropComplete(false);
        repaint();
    }

    /**
     * Refuses, with a message, when the destination already has a child folder of the same name.
     * Otherwise it exports the source to a temporary XML file and imports that file into the
     * destination on a separate thread.
     */
    private void copyFolder(final WritableDatabaseService source, final WritableDatabaseService destination) {
        final String folderName = source.getFolderName();
        if(destination.getChildService(folderName) != null) {
            Dialogs.showMessageDialog("<html><b>The destination folder already contains a folder called \"" + folderName + "\"" +
                "</b><br><br>One of the folders must be renamed before copying.</html>");
            return;
        }

        Thread copyFolderThread = new Thread("Copy folder") {
            public void run() {
                File foldersFile = null;
                ProgressFrame progressFrame = null;
                try {
                    foldersFile = FileUtilities.createTempFile("copyFolder", "xml", true);
                    progressFrame = new ProgressFrame("Copy Folder", "Copying Folder \"" + folderName + "\"", 1000L, true);
                    // The wrapper drops status messages from the export and import, so the frame
                    // keeps its own "Copying Folder" text while still showing progress.
                    ProgressListener progress = new ProgressListener.Wrapper(progressFrame) { protected void _setMessage(String message) {} };
                    // Two subtasks split the progress in half: export, then import. Example: when
                    // the export finishes, the frame is at half.
                    CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
                    composite.beginSubtask();
                    LocalDatabaseExporterImporter.exportFolder(foldersFile, source, composite);
                    // Cancelling during the export skips the import; the finally block still
                    // deletes the temporary file and completes the progress frame.
                    if(composite.isCanceled()) {
                        return;
                    }
                    composite.beginSubtask();
                    List<File> descriptions = Collections.singletonList(foldersFile);
                    LocalDatabaseExporterImporter.importDocumentsFromFiles(descriptions, destination, null, null, false, composite);
                } catch (IOException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to copy folder", e);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.displayExceptionMessage("Failed to copy folder", e);
                }
                finally {
                    // Runs on success, failure and cancel, so the temporary file is removed and
                    // the progress frame closed in every case.
                    if(foldersFile != null) {
                        foldersFile.delete();
                    }
                    if(progressFrame != null) {
                        progressFrame.setComplete();
                    }
                }
            }
        };
        copyFolderThread.setPriority(Thread.NORM_PRIORITY);
        copyFolderThread.start();
    }

    /**
     * Builds popup actions for a given service rather than for the selection. Returns an empty
     * list when the service is not deletable. Otherwise it holds a delete action placed where
     * DeleteFolderAction's menu position puts it, plus restore when the service is in or under
     * deleted items.
     */
    public static List<GeneiousAction> getPopupActions(final ServiceHandle service) {
        List<GeneiousAction> results = new ArrayList<GeneiousAction>();
        if(isDeletable(service)) {
            results.add(new GeneiousAction("Delete Folder") {
                public void actionPerformed(ActionEvent e) {
                    deleteFolder((WritableDatabaseService)service.getInternalService(), false);
                }
            }.setInPopupMenu(true, WritableDatabaseServiceActions.DeleteFolderAction.getMenuPosition()));
            if(DeletedItemsManager.isDeletedItemsOrChildThereof(service.getInternalService())) {
                results.add(new GeneiousAction(DeletedItemsManager.RESTORE_ACTION_NAME) {
                    public void actionPerformed(ActionEvent e) {
                        DeletedItemsManager.moveToOriginalLocation((WritableDatabaseService)service.getInternalService());
                    }
                });
            }
        }
        return results;
    }

    /**
     * Draws each node with its service icon, label and description tooltip, and paints the node
     * under a drag as if it were selected.
     */
    static class ServiceRenderer extends DefaultTreeCellRenderer {

        /**
         * The node under the current drag, compared by identity; dragChanged sets it, while
         * dragExit and drop clear it.
         */
        private DefaultMutableTreeNode dDnode;

        public ServiceRenderer() {
        }

        public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {

            // Passing true for the drag node makes the default renderer paint it with selection
            // colors.
            super.getTreeCellRendererComponent(
                    tree, value, ((dDnode == value) || sel), expanded, leaf, row,
                    hasFocus);
            if (value instanceof DefaultMutableTreeNode) {
                // A selected row without focus gets a light gray background and black text, while
                // a focused selection uses the look-and-feel colors. The color is set again on
                // each selected row because the renderer is shared by all rows.
                if (sel == true && !hasFocus) {
                    setBackgroundSelectionColor(new Color(0xDC, 0xDC, 0xDC));
                    setForeground(Color.black);
                } else if (sel == true) {
                    setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
                    setForeground(UIManager.getColor("Tree.selectionForeground"));
                }
                Object uo = ((DefaultMutableTreeNode)value).getUserObject();
                if (uo instanceof ServiceHandle) {
                    ServiceHandle serv = (ServiceHandle)uo;
                    Icons icons = serv.getIcons();
                    if (icons != null) {
                        setIcon(icons.getIcon16());
                    }
                    String text = serv.getServiceTreeLabel(expanded, true);
                    String color = "black";
                    boolean html = false;
                    // Unavailable services are grayed, which needs HTML. Rows that have focus and
                    // are selected or under the drag use white for contrast.
                    if (!serv.isAvailable()) {
                        html = true;
                        color = "gray";
                    }
                    if (hasFocus && (sel || (dDnode == value))) {
                        color = "white";
                    }
                    // The chosen color only applies when the text is wrapped, that is when the
                    // service is unavailable or the label already contains '<'. Example: an
                    // unavailable "Remote" becomes "<html> <body> <font color="gray">Remote</font>
                    // </body> </html>".
                    if (text.indexOf('<') >= 0) {
                        html = true;
                    }
                    if (html) {
                        text = "<html> <body> <font color=\"" + color + "\">" + text
                                + "</font> </body> </html>";
                    }
                    setText(text);
                    setToolTipText(serv.getDescription());
                }
            }
            return this;
        }

        /**
         * Passing null removes the drag highlight; callers repaint afterwards.
         */
        public void setDragDropNode(DefaultMutableTreeNode aDDnode) {
            dDnode = aDDnode;
        }

        /**
         * Expects value to be a DefaultMutableTreeNode whose user object is a ServiceHandle.
         */
        protected ServiceHandle getService(Object value) {
            return (ServiceHandle)((ServiceHandle)((DefaultMutableTreeNode)value).getUserObject());
        }

    }
}
