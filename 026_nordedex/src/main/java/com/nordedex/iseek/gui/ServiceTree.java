/*
 * Shows database services as a tree and lets the user drag, drop, copy, move and delete folders
 * and documents in it. The tree is its own drop target: dragEnter, dragOver and dropActionChanged
 * all go through dragChanged, which picks move, copy or reject and highlights the node under the
 * pointer through ServiceRenderer. drop then carries out document moves, file imports, folder
 * moves or CopyFolderThread copies. A multi-selection is organised around a primary service, the
 * one last selected alone, which rendering, the delete actions and transfers all start from.
 * dragOver and DragScrollThread share the dragScrolling flag that keeps edge scrolling running.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentDestination;
import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions.DeleteFolderAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.iseek.application.ServiceActions;
import com.nordedex.iseek.plugin.ImportManager;
import com.nordedex.utilities.ImageColorKey;
import com.nordedex.utilities.ThreadChecks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import unnamed.ImportCallback;
import unnamed.ImportOperation;

/**
 * Nodes must be DefaultMutableTreeNode objects whose user object is a ServiceNode, because the
 * lookups below cast without checking.
 */
public class ServiceTree extends JTree implements DocumentDestination, DropTargetListener {

    /**
     * Handles document data for the Swing transfer handler's importData and canImport, separately
     * from the DropTarget listener methods below.
     */
    private final DocumentTransferHandler documentTransferHandler = new DocumentTransferHandler();
    /**
     * Set by dragOver when the pointer enters the top or bottom edge margin, and read by
     * DragScrollThread as its loop condition; clearing it ends that thread's loop.
     */
    boolean dragScrolling = false;

    /**
     * Creates a ServiceTree with the default configuration
     */
    public ServiceTree() {
        // The leaf icon is swapped for the closed-folder icon, so services without children still
        // look like folders.
        final ServiceRenderer renderer = new ServiceRenderer();
        renderer.setLeafIcon(renderer.getClosedIcon());
        setCellRenderer(renderer);
        ToolTipManager.sharedInstance().registerComponent(this);

        setDragEnabled(true);
        setTransferHandler(new TransferHandler("folder") {
            public int getSourceActions(JComponent c) {
                return TransferHandler.MOVE | TransferHandler.COPY;
            }

            // A folder drag starts only for a writable, non-root primary selection whose selected
            // folders, nested ones removed, all share its database root object; every other case
            // returns null, so no drag begins.
            protected Transferable createTransferable(JComponent c) {
                final ServiceNode serviceNode = getSelectedService();
                if (serviceNode == null) {
                    return null;
                }
                final GeneiousService service = serviceNode.getService();
                if (service instanceof WritableDatabaseService) {
                    WritableDatabaseService writableDatabaseService = (WritableDatabaseService)service;
                    final List<WritableDatabaseService> extraServices = getSelectedWritableDatabaseServices(true);
                    for (WritableDatabaseService dbService : extraServices) {
                        if (dbService.getParentService() == null) {
                            return null; // can't move the root
                        }
                        if (dbService.getDatabaseRoot() != writableDatabaseService.getDatabaseRoot()) {
                            return null; // can't move folders between different database roots
                        }
                    }
                    if (writableDatabaseService.getParentService() == null) {
                        return null; // can't move the root
                    } else {
                        // The transferable carries the primary plus the extra top-level folders,
                        // which drop reads back as the service list.
                        return new ServiceListTransferable(extraServices);
                    }
                } else {
                    return null;
                }
            }

            public boolean importData(JComponent c, Transferable t) {
                return documentTransferHandler.importData(c, t);
            }

            @Override
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                // Documents can be pasted only into a writable primary selection.
                if (documentTransferHandler.canImport(comp, transferFlavors)) {
                    final GeneiousService geneiousService = getSelectedService().getService();
                    return (geneiousService instanceof WritableDatabaseService);
                }
                return false;
            }
        });

        // Drops the Shift+Delete binding from the parent of the focused input map; that parent can
        // be null, hence the check.
        final InputMap tooltipParent = getInputMap(WHEN_FOCUSED).getParent();
        if (tooltipParent != null) {
            tooltipParent.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
        }
        // The delete and restore actions are field initialisers, which run before this constructor
        // body, so they are already set here; "delete" and "deleteDocumentOrFolder" share the same
        // non-permanent action.
        ActionMap actionMap = getActionMap();
        actionMap.put("delete", deleteAction);
        actionMap.put("deleteDocumentOrFolder", deleteAction);
        actionMap.put("deleteDocumentOrFolderPermanently", deletePermanentlyAction);
        actionMap.put("restoreFromDeletedItems", restoreAction);
        actionMap.put("paste-from-clipboard", TransferHandler.getPasteAction());

        // Paste follows the clipboard: the listener enables it when document flavours become
        // available and disables it when they go away, and it must run on the event thread.
        DocumentTransferHandler.addDocumentFlavourListener(new DocumentTransferHandler.DocumentFlavourListener() {
            public void flavoursAvailableChanged(boolean flavorsAvailable) {
                ThreadChecks.checkEventThread();
                getActionMap().get("paste-from-clipboard").setEnabled(flavorsAvailable);
            }
        });
        addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                final ServiceNode serviceNode = getSelectedService();
                // Delete, permanent delete and restore follow the primary selection; the
                // short-circuit && means isRestorable is never reached when nothing deletable is
                // selected, including a null node.
                boolean enabled = isDeletable(serviceNode);
                deleteAction.setEnabled(enabled);
                deletePermanentlyAction.setEnabled(enabled);
                restoreAction.setEnabled(enabled && ServiceActions.isRestorable(serviceNode.getService()));
            }
        });

        // Paste starts disabled until the flavour listener reports something to paste.
        actionMap.get("paste-from-clipboard").setEnabled(false);
        // The tree is its own DropTarget listener, so the drag methods below receive both copy and
        // move drags.
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this));
    }

    /**
     * Null-safe: returns false for no selection or a non-writable service, otherwise the answer of
     * DeleteFolderAction.canDeleteFolder.
     */
    private static boolean isDeletable(ServiceNode serviceNode) {
        boolean enabled = serviceNode != null && (serviceNode.getService() instanceof WritableDatabaseService);
        if (enabled) {
            enabled = DeleteFolderAction.canDeleteFolder((WritableDatabaseService)serviceNode.getService());
        }
        return enabled;
    }

    /**
     * Moves documents into the primary selection using the caller's duplicate policy; for a
     * non-writable service it shows a message and returns null in place of an operation.
     */
    public ImportOperation importDocuments(com.nordedex.core.documents.DocumentSelection selection, com.nordedex.core.documents.DocumentDestination.DuplicateNamePolicy duplicatePolicy) {
        GeneiousService geneiousService = getSelectedService().getService();
        if (geneiousService instanceof WritableDatabaseService) {
            return selection.moveTo((WritableDatabaseService)geneiousService, duplicatePolicy);
        } else {
            Dialogs.showMessageDialog("You cannot move documents to this service.");
            return null;
        }
    }

    public String getUniqueIdentifier() {
        return getSelectedService().getService().getUniqueID();
    }

    /**
     * Primary service of a multi-selection: the last node that getSelectedService found selected
     * on its own. That method is the only writer.
     */
    private ServiceNode mostRecentServiceSelectedAlone = null;

    /**
     * Resolves the primary selection. A single selected path becomes the new primary; with several
     * paths, the remembered primary wins if it is still selected, otherwise the first path does.
     * Example: select A alone, then add B and C; A is returned whatever order getSelectionPaths
     * reports. The renderer also calls this while painting, so the remembered node updates
     * whenever a single-path selection is seen.
     */
    public ServiceNode getSelectedService() {
        if(getSelectionPath() == null) {
            return null;
        }
        TreePath[] allSelectedNodes = getSelectionPaths();
        if(allSelectedNodes.length == 1) {
            ServiceNode newSelection = getServiceForTreePath(getSelectionPaths()[0]);
            mostRecentServiceSelectedAlone = newSelection;
            return newSelection;
        } else { // find the first selected node that was the most recently 'alone' selected
            for(TreePath treePath : allSelectedNodes) {
                ServiceNode serviceNode = getServiceForTreePath(treePath);
                if(serviceNode == mostRecentServiceSelectedAlone) {
                    return serviceNode;
                }
            }
        }
        return getServiceForTreePath(getSelectionPaths()[0]); // if we're here then no previous servicenode was selected
    }

    /**
     * Casts the last path component and its user object, so it fails on nodes of other types; a
     * null path or node gives null.
     */
    private ServiceNode getServiceForTreePath(TreePath path) {
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)path.getLastPathComponent();
        if (treeNode == null) {
            return null;
        }
        return (ServiceNode)treeNode.getUserObject();
    }

    /**
     * Lists the primary service first, then the extras in selection order. With
     * removeAnyNestedServices, a service is dropped when any of its ancestors is also selected:
     * selecting Projects and Projects/Data keeps only Projects, so callers act on each subtree
     * once. Returns an empty list when the primary is missing or not writable.
     */
    public List<WritableDatabaseService> getSelectedWritableDatabaseServices(boolean removeAnyNestedServices) {
        final ServiceNode serviceNode = getSelectedService();
        if (serviceNode == null || !(serviceNode.getService() instanceof WritableDatabaseService)) {
            return Collections.emptyList();
        }

        List<WritableDatabaseService> selectedOnes = new ArrayList<WritableDatabaseService>();
        selectedOnes.add((WritableDatabaseService)serviceNode.getService());
        selectedOnes.addAll(getExtraSelectedServices());

        if (removeAnyNestedServices) {
            List<WritableDatabaseService> availableSelectedOnes = new ArrayList<WritableDatabaseService>();

            Set<WritableDatabaseService> allSelectedOnes = new HashSet<WritableDatabaseService>();
            allSelectedOnes.addAll(selectedOnes);
            for (WritableDatabaseService dbService : selectedOnes) {
                boolean ignore = false;
                GeneiousService parent = dbService.getParentService();
                // Walks the full ancestor chain, so a selected ancestor at any level, not only the
                // direct parent, excludes the service.
                while (parent != null) {
                    if (allSelectedOnes.contains(parent)) {
                        ignore = true;
                    }
                    parent = parent.getParentService();
                }
                if (!ignore) {
                    availableSelectedOnes.add(dbService);
                }
            }
            selectedOnes = availableSelectedOnes;
        }

        return selectedOnes;
    }

    /**
     * Multi-selection is allowed only among writable services; a change to one path or none is
     * always allowed.
     */
    public boolean allowSelectionToChange(TreePath[] newSelectionPaths) {
        if(newSelectionPaths.length <= 1) {
            return true;
        }
        for(TreePath path : newSelectionPaths) {
            GeneiousService service = getServiceForPath(path);
            if(!(service instanceof WritableDatabaseService)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adding to a selection requires every path already selected and every added path to be
     * writable. The one exception is when nothing was selected and at most one path is added.
     * Example: a read-only service selected alone blocks any addition.
     */
    public boolean allowSelectionToAdd(TreePath[] newSelectionPaths) {
        TreePath[] previousSelectionPaths = getSelectionPaths();
        if((previousSelectionPaths == null || previousSelectionPaths.length == 0) && newSelectionPaths.length <= 1) {
            return true;  // if previous selection was empty and user added only single newSelectionPath, then it's ok.
        }
        if(previousSelectionPaths != null) {
            for(TreePath path : previousSelectionPaths) {
                GeneiousService service = getServiceForPath(path);
                if(!(service instanceof WritableDatabaseService)) {
                    return false;
                }
            }
        }
        for(TreePath path : newSelectionPaths) {
            GeneiousService service = getServiceForPath(path);
            if(!(service instanceof WritableDatabaseService)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects every selected writable service other than the primary, compared by identity;
     * non-writable selections are skipped.
     */
    public List<WritableDatabaseService> getExtraSelectedServices() {
        ServiceNode primarySelectedService = getSelectedService();
        if(primarySelectedService == null) {
            return Collections.emptyList();
        }
        List<WritableDatabaseService> extraSelectedServices = new ArrayList<WritableDatabaseService>();
        for(TreePath path : getSelectionPaths()) {
            GeneiousService serviceForPath = getServiceForPath(path);
            if(serviceForPath != primarySelectedService.getService()) {
                if(serviceForPath instanceof WritableDatabaseService) {
                    extraSelectedServices.add((WritableDatabaseService)serviceForPath);
                }
            }
        }
        return extraSelectedServices;
    }

    /**
     * Same lookup as getServiceForTreePath, going one step further to the service and tolerating a
     * null user object.
     */
    private static GeneiousService getServiceForPath(TreePath path) {
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)path.getLastPathComponent();
        if(treeNode == null) {
            return null;
        }
        ServiceNode node = (ServiceNode)treeNode.getUserObject();
        if(node == null) {
            return null;
        }
        return node.getService();
    }

    /**
     * Compares database roots by unique ID; an empty list yields true.
     */
    private static boolean allHaveSameDatabaseRoot(List<WritableDatabaseService> s1, WritableDatabaseService s2) {
        for(WritableDatabaseService s : s1) {
            if(!s.getDatabaseRoot().getUniqueID().equals(s2.getDatabaseRoot().getUniqueID())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every dragged folder accepts the target in canMoveTo; an empty list yields
     * true.
     */
    private static boolean allCanMoveTo(List<WritableDatabaseService> s1, WritableDatabaseService s2) {
        for(WritableDatabaseService s : s1) {
            if(!s.canMoveTo(s2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides the drag feedback and the highlight. If no writable, non-read-only node is under the
     * pointer, the drag is rejected. A folder drag becomes a move when a move is requested and
     * every folder accepts it. Folders that cannot move but share the target's database root are
     * rejected, and anything else, such as folders from another database, becomes a copy. Any
     * other drag moves only when a move is requested and a document selection allows it; otherwise
     * it is accepted as a copy.
     */
    public void dragChanged(DropTargetDragEvent dtde) {

        Point point = dtde.getLocation();
        TreePath currentPathOver = getPathForLocation(point.x, point.y);
        DefaultMutableTreeNode dragDropNodeUpdated = null;
        if(currentPathOver != null) {
            dragDropNodeUpdated = (DefaultMutableTreeNode)currentPathOver.getLastPathComponent();
        }

        WritableDatabaseService target = getDropOver(point);
        // Bitwise test, since the drop action is a set of flags.
        boolean isMoveAction = (dtde.getDropAction() & DnDConstants.ACTION_MOVE) !=0;

        if(target==null){
            dtde.rejectDrag();
            // A rejected drag leaves no node highlighted.
            dragDropNodeUpdated = null;
        }
        else if (dtde.getCurrentDataFlavorsAsList().contains(ServiceListTransferable.SERVICE_LIST_FLAVOR)) {
            List<WritableDatabaseService> dragServices;
            dragServices = getSourceServices(dtde.getTransferable());
            boolean canMove = allCanMoveTo(dragServices, target);
            if(isMoveAction && canMove) {
                dtde.acceptDrag(DnDConstants.ACTION_MOVE);
            } else if(!canMove && allHaveSameDatabaseRoot(dragServices, target)) {
                dtde.rejectDrag();
                dragDropNodeUpdated = null;
            }else{
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            }
        }
        else if(isMoveAction && isMoveDocumentsAllowed(dtde.getTransferable(), target)) {
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
        }
        else{
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
        }

        addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                dragScrolling = false;
            }
        });

        // Set our active dragged over node
        ((ServiceRenderer)getCellRenderer()).setDragDropNode(dragDropNodeUpdated);

        // Repaint the tree
        repaint();
    }

    /**
     * Flavour and IO failures are rethrown unchecked, so dragChanged needs no checked handling;
     * the caller tests the flavour first.
     */
    private static List<WritableDatabaseService> getSourceServices(Transferable transferable) {
        List<WritableDatabaseService> dragServices;
        try {
            //noinspection unchecked
            dragServices = (List<WritableDatabaseService>)transferable.getTransferData(ServiceListTransferable.SERVICE_LIST_FLAVOR);
        } catch (UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return dragServices;
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        dragChanged(dtde);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        dragChanged(dtde);
    }

    /**
     * Keeps a band of the visible area 20 pixels in from the top and bottom, and a pointer outside
     * it starts scrolling. Example: visible y 100 with height 300 gives the band 120..380, so a
     * pointer at y 390 starts a DragScrollThread and a pointer back at 200 stops it. Only the y
     * coordinate matters because x is fixed at 5, and only one thread starts because the flag is
     * checked first.
     */
    public void dragOver(DropTargetDragEvent dtde) {
        int edgeMargin = 20;
        Rectangle availableBounds = new Rectangle(0, (int)getVisibleRect().getY() + edgeMargin, (int)getVisibleRect().getWidth(), (int)getVisibleRect().getHeight() - (edgeMargin * 2));

        if(availableBounds.contains(5, dtde.getLocation().y)) {
            dragScrolling = false;
        } else {
            if (!dragScrolling) {
                dragScrolling = true;
                new DragScrollThread(this, "Respond to service tree mouse drag").start();
            }
        }
        dragChanged(dtde);
    }

    public void dragExit(DropTargetEvent dte) {
        // Set our active dragged over node
        ((ServiceRenderer)getCellRenderer()).setDragDropNode(null);
        // Repaint the tree
        repaint();
    }

    /**
     * The drop target must be a writable service that is not read-only; any other node, or no
     * node, gives null.
     */
    private WritableDatabaseService getDropOver(Point point) {
        TreePath currentPath = getPathForLocation(point.x, point.y);
        if (currentPath == null) {
            return null;
        }

        DefaultMutableTreeNode clickOn = (DefaultMutableTreeNode)currentPath.getLastPathComponent();
        GeneiousService serviceUnderDrop = ((ServiceNode)clickOn.getUserObject()).getService();
        if(serviceUnderDrop instanceof WritableDatabaseService) {
            WritableDatabaseService target = (WritableDatabaseService)serviceUnderDrop;
            if (!target.isReadOnly()) {
                return target;
            }
        }
        return null;
    }

    /**
     * Unlike getDropOver, returns the node's service whatever its type; used for file drops.
     */
    private ServiceNode getServiceAt(Point point) {
        TreePath currentPath = getPathForLocation(point.x, point.y);
        if (currentPath == null) {
            return null;
        }

        DefaultMutableTreeNode clickOn = (DefaultMutableTreeNode)currentPath.getLastPathComponent();
        return (ServiceNode)clickOn.getUserObject();
    }

    /**
     * False when the data holds no document selection; otherwise the selection decides whether a
     * move to the target is allowed.
     */
    private boolean isMoveDocumentsAllowed(Transferable t, WritableDatabaseService target) {
        try {
            if(t.isDataFlavorSupported(DocumentSelection.DOCUMENT_FLAVOR)) {
                DocumentSelection selection = (DocumentSelection)t.getTransferData(DocumentSelection.DOCUMENT_FLAVOR);
                return selection.isMoveAllowedTo(target);
            }
        } catch (UnsupportedFlavorException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    /**
     * Dispatches on the first matching flavour, checking document selections, then file lists,
     * then dragged folders, and refuses anything else; the drag highlight is cleared up front and
     * the tree repainted.
     */
    public void drop(DropTargetDropEvent dtde) {
        Point point = dtde.getLocation();
        // Set our active dragged over node
        ((ServiceRenderer)getCellRenderer()).setDragDropNode(null);

        // Check if we are doing a move drag
        boolean isMoveAction = (dtde.getDropAction() & DnDConstants.ACTION_MOVE) != 0;

        // Check if we support documents to drop
        if (dtde.isDataFlavorSupported(DocumentSelection.DOCUMENT_FLAVOR)) {
            WritableDatabaseService target = getDropOver(point);
            if (target == null) {
                repaint();
                return;
            }

            // Try and get the drop
            Transferable t = dtde.getTransferable();
            try {
                // Get the documents
                DocumentSelection sel = (DocumentSelection)t.getTransferData(DocumentSelection.DOCUMENT_FLAVOR);
                // A move is requested only if the drop asked for one and the selection permits it;
                // duplicate names prompt the user before replacing.
                sel.setMoveRequested(isMoveAction && isMoveDocumentsAllowed(t, target));
                // The returned operation is run with a callback that ignores every status event.
                sel.moveTo(target, DocumentDestination.DuplicateNamePolicy.promptAndReplace).run(new ImportCallback() {
                    public void started() {
                    }

                    public void finished() {
                    }

                    public void statusChanged(String s) {
                    }

                    public void messageReceived(String s) {
                    }
                });
                // Mark that the drop is done
                dtde.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                dtde.dropComplete(false);
                assert false : "why is this happening!";
            } catch (IOException e) {
                dtde.dropComplete(false);
                assert false : "why is this happening!";
            }
        } else if(dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
            // Files may be dropped on any node; target stays null for a non-writable service and
            // is passed on as is to ImportManager.
            WritableDatabaseService target = null;
            ServiceNode serviceNode = getServiceAt(point);
            if (serviceNode == null) {
                repaint();
                return;
            }
            if (serviceNode.getService() instanceof WritableDatabaseService) {
                target = (WritableDatabaseService)serviceNode.getService();
            }
            ImportManager.handleDrop(dtde, target, true, true);
        } else if (dtde.isDataFlavorSupported(ServiceListTransferable.SERVICE_LIST_FLAVOR)) {
            final WritableDatabaseService dropTarget = getDropOver(point);
            if (dropTarget == null) {
                repaint();
                return;
            }
            // Try and get the drop
            Transferable t = dtde.getTransferable();
            try {
                // Get the services
                //noinspection unchecked
                final List<WritableDatabaseService> dragServices = (List<WritableDatabaseService>)t.getTransferData(ServiceListTransferable.SERVICE_LIST_FLAVOR);

                // Same three-way choice as dragChanged: move, refuse within one database root, or
                // copy.
                boolean canMove = allCanMoveTo(dragServices, dropTarget);
                if(isMoveAction && canMove) {
                    // The task cannot throw checked exceptions, so the first database failure is
                    // stored here and rethrown once executeTask returns, which reaches the catch
                    // below.
                    final AtomicReference<DatabaseServiceException> failure = new AtomicReference<DatabaseServiceException>();
                    DelayDialog.executeTask("Moving Folder" + (dragServices.size() > 1 ? "s" : ""), new Runnable() {
                        public void run() {
                            try {
                                for(WritableDatabaseService dragService : dragServices) {
                                    GeneiousService oldParent = dragService.getParentService();
                                    if(oldParent == null) {
                                        assert false :
                                                "Congratz! You managed to drag a root service. Now tell Morgan how you pulled this off";
                                        return;
                                    }
                                    // The parent ID is read before moveTo, because after the move
                                    // the folder's parent is the drop target.
                                    String originalParentId = oldParent.getUniqueID();
                                    dragService.moveTo(dropTarget);
                                    // When the target's ID equals the root ID from ServiceActions,
                                    // the former parent is recorded for the moved folder, which is
                                    // looked up again by name as a child of the target.
                                    if(dropTarget.getUniqueID().equals(ServiceActions.getRootId())) {
                                        ServiceActions.recordOriginalParent(dropTarget.getChildService(dragService.getFolderName()),
                                                originalParentId);
                                    }
                                }
                            } catch (DatabaseServiceException e) {
                                failure.set(e);
                            }
                        }
                    });
                    if (failure.get() != null) {
                        throw failure.get();
                    }
                }else if(!canMove && allHaveSameDatabaseRoot(dragServices, dropTarget)) {
                    repaint();
                    return;
                }else{
                    // Each folder is copied on its own background thread, so dropComplete(true)
                    // below is signalled before any copy finishes.
                    for (WritableDatabaseService dragService : dragServices) {
                        copyFolder(dragService, dropTarget);
                    }
                }
                // Mark that the drop is done
                dtde.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                dtde.dropComplete(false);
                ErrorReporter.report(e);
            } catch (IOException e) {
                dtde.dropComplete(false);
                ErrorReporter.report("Failed to move folder", e);
            } catch (DatabaseServiceException e) {
                dtde.dropComplete(false);
                ErrorReporter.report("Failed to move folder", e);
            }
        } else {
            dtde.dropComplete(false);
        }

        // Repaint tree (need to remove the rendering)
        repaint();
    }

    /**
     * Refuses the copy with a message when the target already has a child of that name; otherwise
     * it starts a CopyFolderThread and returns at once.
     */
    private void copyFolder(WritableDatabaseService dragService, WritableDatabaseService dropTarget) {
        String folderName = dragService.getFolderName();
        if (dropTarget.getChildService(folderName) != null) {
            Dialogs.showMessageDialog("<html><b>The destination folder already contains a folder called \"" + folderName
                    + "\"</b><br><br>One of the folders must be renamed before copying.</html>");
            return;
        }
        Thread copyThread = new CopyFolderThread(this, "Copy folder", folderName, dragService, dropTarget);
        copyThread.setPriority(Thread.NORM_PRIORITY);
        copyThread.start();
    }

    /**
     * Builds popup actions for a service node: a delete action, labelled in the plural when more
     * than one folder is involved, and a restore action when ServiceActions says the node is
     * restorable. A non-deletable node gets an empty list. The LinkedHashSet drops a primary
     * repeated among the extras and keeps the primary first.
     */
    public static List<GeneiousAction> getPopupActions(final ServiceNode serviceNode, List<WritableDatabaseService> extraServices) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        if (isDeletable(serviceNode)) {
            Set<WritableDatabaseService> selectedOnes = new LinkedHashSet<WritableDatabaseService>();
            selectedOnes.add((WritableDatabaseService)serviceNode.getService());
            selectedOnes.addAll(extraServices);
            GeneiousAction deleteAction = new GeneiousAction("Delete Folder" + (selectedOnes.size() > 1 ? "s" : "")) {
                public void actionPerformed(ActionEvent e) {
                    // A fresh list is built on each click from the set captured when the menu was
                    // created.
                    List<WritableDatabaseService> selectedCopy = new ArrayList<WritableDatabaseService>(selectedOnes);
                    deleteFolders(selectedCopy, false);
                }
            }.setInPopupMenu(true, DeleteFolderAction.getMenuPosition());
            actions.add(deleteAction);
            if (ServiceActions.isRestorable(serviceNode.getService())) {
                actions.add(new GeneiousAction(ServiceActions.RESTORE_LABEL) {
                    public void actionPerformed(ActionEvent e) {
                        ServiceActions.restoreFromDeletedItems((WritableDatabaseService)serviceNode.getService());
                    }
                });
            }
        }

        return actions;
    }

    /**
     * Sorts folders by how they are deleted. All of them when permanently is true, or each one
     * ServiceActions allows to be deleted permanently, go through DeleteFolderAction. The rest go
     * to deleted items after one confirmation for the whole batch. Example: three folders, not
     * permanent, one permanently deletable: the user confirms two, then the third is deleted
     * outright. Declining skips only the moves to deleted items.
     */
    private static void deleteFolders(List<WritableDatabaseService> folderList, boolean permanently) {
        List<WritableDatabaseService> deleteListPermanently = new ArrayList<WritableDatabaseService>();
        List<WritableDatabaseService> deleteListYesNo = new ArrayList<WritableDatabaseService>();
        for (WritableDatabaseService service : folderList) {
            if (permanently || ServiceActions.canDeletePermanently(service)) {
                deleteListPermanently.add(service);
            } else {
                deleteListYesNo.add(service);
            }
        }
        if (deleteListYesNo.size() > 0) {
            if (ServiceActions.confirmDelete(deleteListYesNo.size(), "folder")) {
                for (WritableDatabaseService service : deleteListYesNo) {
                    ServiceActions.moveToDeletedItems(service);
                }
            }
        }
        for (WritableDatabaseService service : deleteListPermanently) {
            // Checked again for each folder, so a folder that DeleteFolderAction refuses is
            // skipped.
            if (DeleteFolderAction.canDeleteFolder(service)) {
                DeleteFolderAction.deleteFolder(service);
            }
        }
    }

    /**
     * Both delete actions act on the selected folders with nested ones removed, so a folder and
     * its selected parent are not deleted separately.
     */
    private Action deletePermanentlyAction = new AbstractAction("Delete Folder Permanently...") {
        public void actionPerformed(ActionEvent e) {
            deleteFolders(getSelectedWritableDatabaseServices(true), true);
        }
    };
    private GeneiousAction deleteAction = new GeneiousAction("Delete Folder") {
        public void actionPerformed(ActionEvent e) {
            deleteFolders(getSelectedWritableDatabaseServices(true), false);
        }
    };

    private GeneiousAction restoreAction = new GeneiousAction(ServiceActions.RESTORE_LABEL) {
        public void actionPerformed(ActionEvent e) {
            // Acts on the primary selection; the selection listener enables this action only when
            // that service is restorable.
            ServiceActions.restoreFromDeletedItems((WritableDatabaseService)getSelectedService().getService());
        }
    };

    /**
     * Renders each ServiceNode with its display name, colour, icon and tooltip, and draws the
     * current drag-over node as if it were selected.
     */
    static class ServiceRenderer extends DefaultTreeCellRenderer {

        /**
         * Selection background used while the tree lacks focus.
         */
        private final static Color NON_FOCUSED_BACKGROUND = new Color(210, 210, 210);

        /**
         * Node under an active drag; the tree's drag handlers set it through setDragDropNode, and
         * it is drawn as selected.
         */
        private DefaultMutableTreeNode dragDropNode;

        public ServiceRenderer() {
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expand, boolean leaf, int row, boolean hasFocus) {

            // Passing true for the drag-over node paints it as selected even when it is not.
            super.getTreeCellRendererComponent(tree, value, (dragDropNode == value) || sel, expand, leaf, row, false); // stop default focus rendering
            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                Object userObject = node.getUserObject();

                // Focus decides both colours: the themed selection colours when focused, a grey
                // background and black text otherwise.
                setBackgroundSelectionColor(tree.hasFocus() ? UIManager.getColor("Tree.selectionBackground") : NON_FOCUSED_BACKGROUND);
                setForeground(tree.hasFocus() && sel ? UIManager.getColor("Tree.selectionForeground") : Color.black);

                if (userObject instanceof ServiceNode) {
                    ServiceNode serviceNode = (ServiceNode)userObject;

                    String displayName = serviceNode.getDisplayName(leaf, true);
                    Color col = serviceNode.getColor();

                    // define the format of the text label (underlined, gray, custom color, or plain)
                    if (sel) {
                        // The primary is underlined only while other folders are selected too,
                        // which marks the folder that actions start from.
                        boolean onlyFirstNodeShouldBeUnderlined = ((ServiceTree)tree).getSelectedService() == serviceNode && !((ServiceTree)tree).getExtraSelectedServices().isEmpty();
                        if (onlyFirstNodeShouldBeUnderlined) {
                            displayName = "<u>" + displayName + "</u>";
                        }
                    } else if (!serviceNode.isAvailable()) {
                        // Colour markup applies only to unselected nodes: unavailable ones are
                        // grey, and the others take the node's own colour.
                        displayName = "<font color=\"gray\">"+displayName+"</font>";
                    } else if (col != null) {
                        displayName = "<font color=\"" + formatColorAsHtml(col) + "\">" + displayName + "</font>";
                    }

                    // Any '<' triggers the HTML wrapping, so a plain name containing one is
                    // rendered as HTML as well.
                    if (displayName.contains("<")) {
                        displayName = "<html>" + displayName + "</html>";
                    }
                    setText(displayName);

                    // set any custom icons or colors that were defined explicitly in the service
                    Icons serviceIcon = serviceNode.getIcon();
                    if (serviceIcon != null) {
                        // Icons are tinted with the node colour unless it is null or black; the
                        // cast assumes getIcon16 returns an ImageIcon.
                        if (col != null && !col.equals(Color.black)) {
                            setIcon(new ImageIcon(getColoredImage(((ImageIcon)serviceIcon.getIcon16()).getImage(), col)));
                        } else {
                            setIcon(serviceIcon.getIcon16());
                        }
                    }
                    setToolTipText(serviceNode.getToolTip());
                }
            }
            return this;
        }

        /**
         * Tinted icons keyed by source image and colour; this class adds entries and never removes
         * them.
         */
        private final static Map<ImageColorKey<Image, Color>, Image> COLORED_IMAGE_CACHE = new HashMap<ImageColorKey<Image, Color>, Image>();

        /**
         * Recolours an image to the hue of the given colour and caches the result for each image
         * and colour pair.
         */
        private static Image getColoredImage(final Image img, final Color colour) {
            ImageColorKey<Image, Color> key = new ImageColorKey<Image, Color>(img, colour);
            Image cachedImage = COLORED_IMAGE_CACHE.get(key);
            if (cachedImage != null) {
                return cachedImage;
            }
            final float[] hsb = new float[3];
            // Convert RGB to HSB.
            hsb[0] = Color.RGBtoHSB(colour.getRed(), colour.getGreen(), colour.getBlue(), hsb)[0];
            final float hue = hsb[0];
            final float saturation = hsb[1];

            RGBImageFilter filter = new RGBImageFilter() {
                // Each pixel keeps its own brightness and saturation but takes the target hue; a
                // grey target (saturation 0) turns the pixel grey. Example: with a target of red,
                // hue 0 and saturation 1, a full-brightness blue pixel becomes full-brightness
                // red.
                public int filterRGB(int x, int y, int rgb) {
                    float[] hsb = new float[3];

                    int red = (rgb >> 16) & 0xff;
                    int green = (rgb >> 8) & 0xff;
                    int blue = rgb & 0xff;

                    // Convert RGB to HSB.
                    Color.RGBtoHSB(red, green, blue, hsb);

                    if(saturation == 0) {
                        hsb[1] = 0;
                    }
                    // HSBtoRGB sets alpha to 0xff, so the alpha is masked off and the pixel's
                    // original alpha is put back.
                    int newRgb = Color.HSBtoRGB(hue, hsb[1], hsb[2]) & 0xffffff;

                    // keep the original alpha
                    return (newRgb & 0xffffff) | (rgb & 0xff000000);
                }
            };

            ImageProducer ip = new FilteredImageSource(img.getSource(), filter);
            Image colourImage = Toolkit.getDefaultToolkit().createImage(ip);
            COLORED_IMAGE_CACHE.put(key, colourImage);
            return colourImage;
        }

        /** formats RGB java color into a 6-digit hex HTML format */
        public static String formatColorAsHtml(Color rgbColor) {
            // format red
            String red = rgbColor.getRed() < 16 ? "0" + Integer.toHexString(rgbColor.getRed()) : Integer.toHexString(rgbColor.getRed());
            // format green
            String green = rgbColor.getGreen() < 16 ? "0" + Integer.toHexString(rgbColor.getGreen()) : Integer.toHexString(rgbColor.getGreen());
            // format blue
            String blue = rgbColor.getBlue() < 16 ? "0" + Integer.toHexString(rgbColor.getBlue()) : Integer.toHexString(rgbColor.getBlue());
            // Each channel is padded to two hex digits: Color(10, 200, 255) gives #0ac8ff.
            return "#" + red + green + blue;
        }

        /**
         * dragExit and drop pass null here to clear the highlight.
         */
        public void setDragDropNode(DefaultMutableTreeNode dragDropNode) {
            this.dragDropNode = dragDropNode;
        }

        protected ServiceNode getService(Object value) {
            DefaultMutableTreeNode mutable = (DefaultMutableTreeNode)value;
            return (ServiceNode)mutable.getUserObject();
        }
    }


    /**
     * Carries a list of dragged folders under a single custom flavour; getTransferData returns the
     * stored list whatever flavour is asked for.
     */
    private static class ServiceListTransferable implements Transferable {
        /**
         * The drag and drop code recognises folder drags by testing for this flavour.
         */
        public static final DataFlavor SERVICE_LIST_FLAVOR = new DataFlavor(WritableDatabaseService.class, "WritableDatabaseService");
        private List<WritableDatabaseService> services;

        public ServiceListTransferable(List<WritableDatabaseService> services) {
            this.services = services;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{SERVICE_LIST_FLAVOR};
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return SERVICE_LIST_FLAVOR.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            return services;
        }
    }
}
