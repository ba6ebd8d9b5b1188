/*
 * A Swing tree of service nodes that acts as a drag source, a drop target and a clipboard paste
 * target for documents and folders. Each node holds a ServiceWrapper, and the selected node's
 * wrapped service decides whether paste, delete and document import are allowed. While a drag is
 * in progress, dragChanged decides whether to accept a move, accept a copy or reject, and stores
 * the hovered node in the renderer so it is drawn highlighted; dragExit and drop clear it. drop
 * then handles the data by flavour: document lists are transferred, file lists go to
 * FileImporterManager, and dragged folders are moved directly or copied on a background thread
 * through a temporary export file.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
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
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTree;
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

import unnamed.TransferTask;
import unnamed.TaskListener;

public class ServiceTree extends JTree implements DocumentImporter, DropTargetListener {
    /**
     * Shared by the TransferHandler's importData and canImport, so clipboard pastes follow the
     * same document rules as the other document transfers.
     */
    private final DocumentTransferHandler documentTransferHandler = new DocumentTransferHandler();

    public ServiceTree() {
        ServiceRenderer r = new ServiceRenderer();
        // Leaves get the closed-folder icon, so services without children still look like folders;
        // any node whose wrapper supplies icons overrides this in the renderer.
        r.setLeafIcon(r.getClosedIcon());
        setCellRenderer(r);

        // Without this registration, the tooltip set by ServiceRenderer from each service's
        // description would never be shown.
        ToolTipManager.sharedInstance().registerComponent(this);

        setDragEnabled(true);
        // Handles drags that start in this tree and clipboard paste; drops arriving on the tree go
        // to the DropTarget listener installed at the end of the constructor.
        setTransferHandler(new TransferHandler("folder") {
            @Override
            public int getSourceActions(JComponent c) {
                return DnDConstants.ACTION_COPY_OR_MOVE;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                // Only writable database services can be dragged, as a folder, and the local
                // database service itself returns null so it cannot be dragged.
                GeneiousService service = getSelectedService().getInternalService();
                if (service instanceof WritableDatabaseService) {
                    WritableDatabaseService writableDatabaseService = (WritableDatabaseService)service;
                    if(writableDatabaseService == ISeekServices.getLocalDatabaseService()) {
                        return null;
                    }
                    return new WritableDatabaseServiceTransferable(writableDatabaseService);
                }
                return null;
            }

            @Override
            public boolean importData(JComponent comp, Transferable t) {
                return documentTransferHandler.importData(comp, t);
            }

            @Override
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                if(!documentTransferHandler.canImport(comp, transferFlavors)) {
                    return false;
                }
                // Pasting needs both a document flavour the shared handler accepts and a writable
                // service selected as the destination.
                return getSelectedService().getInternalService() instanceof WritableDatabaseService;
            }

        });
        // Bound to the tree's "delete" key action; it deletes the selected folder only when
        // DeleteFolderAction agrees it can be deleted.
        getActionMap().put("delete", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ServiceWrapper selectedService = getSelectedService();
                if (selectedService != null) {
                    GeneiousService service = selectedService.getInternalService();
                    if (service instanceof WritableDatabaseService) {
                        WritableDatabaseService dbService = (WritableDatabaseService)service;
                        if (WritableDatabaseServiceActions.DeleteFolderAction.canDeleteFolder(dbService)) {
                            WritableDatabaseServiceActions.DeleteFolderAction.deleteFolder(dbService);
                        }
                    }
                }
            }
        });
        getActionMap().put("paste-from-clipboard", TransferHandler.getPasteAction());
        // Keeps the paste action enabled only while document data is available; the listener
        // asserts that it runs on the event dispatch thread.
        DocumentTransferHandler.addDocumentFlavourListener(new DocumentTransferHandler.DocumentFlavourListener() {
            public void flavourChanged(final boolean available) {
                Utils.assertIsDispatchThread();
                getActionMap().get("paste-from-clipboard").setEnabled(available);
            }
        });
        // Enables delete for any writable selection; the stricter canDeleteFolder check still runs
        // when the action fires.
        addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                ServiceWrapper selectedService = getSelectedService();
                boolean canDelete = selectedService != null && selectedService.getInternalService() instanceof WritableDatabaseService;
                getActionMap().get("delete").setEnabled(canDelete);
            }
        });
        // Paste starts disabled until the flavour listener reports that document data is
        // available.
        getActionMap().get("paste-from-clipboard").setEnabled(false);
        // Installed after the transfer handler so this class's DropTargetListener methods receive
        // enter, over, change, exit and drop events for both move and copy.
        setDropTarget(new DropTarget(this , DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, this));
    }

    /**
     * Shows a message and returns null when the selected service is not writable; otherwise the
     * selection carries out the transfer into that service.
     */
    public TransferTask importDocuments(DocumentListSelection selection, final DuplicateNamePolicy duplicateNamePolicy) {
        GeneiousService selectedService = getSelectedService().getInternalService();
        if(!(selectedService instanceof WritableDatabaseService)) {
            Dialogs.showMessageDialog("You cannot move documents to this service.");
            return null;
        }
        return selection.transferDocuments((WritableDatabaseService) selectedService, duplicateNamePolicy);
    }

    public String getUniqueIdentifier() {
        return getSelectedService().getInternalService().getUniqueID();
    }

    /**
     * Returns null when nothing is selected; it assumes every node is a DefaultMutableTreeNode
     * whose user object is a ServiceWrapper.
     */
    public ServiceWrapper getSelectedService() {
        TreePath path = getSelectionPath();
        if(path == null)
            return null;
        DefaultMutableTreeNode n = (DefaultMutableTreeNode)path.getLastPathComponent();
        if(n == null)
            return null;
        return (ServiceWrapper)n.getUserObject();
    }

    /**
     * Computes drag feedback: with no writable, non-read-only service under the pointer the drag
     * is rejected and nothing is highlighted; a dragged folder is moved when a move was asked for
     * and canMoveTo allows it; dragged documents are moved only if isMoveDocumentsAllowed agrees;
     * otherwise a copy is accepted.
     */
    public void dragChanged(DropTargetDragEvent evt) {
        Point location = evt.getLocation();
        TreePath overPath = getPathForLocation(location.x, location.y);
        DefaultMutableTreeNode node = null;
        if (overPath != null)
            node = (DefaultMutableTreeNode)overPath.getLastPathComponent();

        WritableDatabaseService dropOver = getDropOver(location);
        // A move is requested when the move bit is set in the drop action, so ACTION_COPY_OR_MOVE
        // also counts as a move.
        boolean move = (evt.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
        if(dropOver == null) {
            node = null;
            evt.rejectDrag();
        } else {
            List<DataFlavor> flavours = evt.getCurrentDataFlavorsAsList();
            if(flavours.contains(WritableDatabaseServiceTransferable.writableServiceFlavor)) {
                WritableDatabaseService dragService = getSourceService(evt.getTransferable());
                boolean canMove = dragService.canMoveTo(dropOver);
                // Example: a folder dragged with a move onto a folder it cannot move to, and which
                // shares its database root, is rejected; under a different root the same drag is
                // accepted as a copy, which drop carries out with copyFolder.
                if(move && canMove) {
                    evt.acceptDrag(DnDConstants.ACTION_MOVE);
                } else if(!canMove && dragService.getDatabaseRoot().getUniqueID().equals(dropOver.getDatabaseRoot().getUniqueID())) {
                    node = null;
                    evt.rejectDrag();
                } else {
                    evt.acceptDrag(DnDConstants.ACTION_COPY);
                }
            }  else if(move && isMoveDocumentsAllowed(evt.getTransferable(), dropOver)) {
               evt.acceptDrag(DnDConstants.ACTION_MOVE);
            } else {
                evt.acceptDrag(DnDConstants.ACTION_COPY);
            }
        }
        ((ServiceRenderer)getCellRenderer()).setDragDropNode(node);
        repaint();
    }

    /**
     * Turns the checked transfer exceptions into unchecked ones; callers use it only after
     * checking that the folder flavour is present.
     */
    private static WritableDatabaseService getSourceService(Transferable t) {
        try {
            return (WritableDatabaseService)t.getTransferData(WritableDatabaseServiceTransferable.writableServiceFlavor);
        } catch (UnsupportedFlavorException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Entering, moving over and changing the drop action all recompute the same feedback through
     * dragChanged.
     */
    public void dragEnter(DropTargetDragEvent dtde) {
        dragChanged(dtde);
    }

    public void dropActionChanged(DropTargetDragEvent evt) {
        dragChanged(evt);
    }

    public void dragOver(DropTargetDragEvent evt) {
        dragChanged(evt);
    }

    /**
     * Clears the drag highlight when the pointer leaves the tree, then repaints to remove it.
     */
    public void dragExit(DropTargetEvent event) {
       ((ServiceRenderer)getCellRenderer()).setDragDropNode(null);
       repaint();
    }

    /**
     * Returns the service under the point only if it is a writable database service that is not
     * read-only, and null otherwise.
     */
    private WritableDatabaseService getDropOver(Point location) {
        TreePath overPath = getPathForLocation(location.x, location.y);
        if(overPath == null)
            return null;
        DefaultMutableTreeNode iT = (DefaultMutableTreeNode)overPath.getLastPathComponent();
        GeneiousService overService = ((ServiceWrapper)iT.getUserObject()).getInternalService();
        if(overService instanceof WritableDatabaseService) {
            WritableDatabaseService overS = (WritableDatabaseService)overService;
            if(!overS.isReadOnly())
                return overS;
        }

        return null;
    }

    /**
     * Unlike getDropOver, this returns any service under the point, so file drops can land on
     * services that are not writable.
     */
    private ServiceWrapper getServiceAt(Point location) {
        TreePath overPath = getPathForLocation(location.x, location.y);
        if(overPath == null)
            return null;
        DefaultMutableTreeNode iT = (DefaultMutableTreeNode)overPath.getLastPathComponent();
        return (ServiceWrapper)iT.getUserObject();
    }

    /**
     * Moving documents needs the document-list flavour and the selection's own approval for this
     * destination; without the flavour the answer is false.
     */
    private boolean isMoveDocumentsAllowed(Transferable transferable, WritableDatabaseService dest) {
        try {
            if(!transferable.isDataFlavorSupported(DocumentListSelection.DOCUMENT_LIST_FLAVOR)) {
                return false;
            }
            final DocumentListSelection docsToMove = (DocumentListSelection)transferable.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
            return docsToMove.canMoveTo(dest);

        } catch (UnsupportedFlavorException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The order of the flavour checks matters: document lists are tried first, then file lists,
     * then dragged folders; anything else is refused.
     */
    public void drop(DropTargetDropEvent evt) {
        Point location = evt.getLocation();
        ((ServiceRenderer)getCellRenderer()).setDragDropNode(null);
        boolean move = (evt.getDropAction() & DnDConstants.ACTION_MOVE) != 0;
        if(evt.isDataFlavorSupported(DocumentListSelection.DOCUMENT_LIST_FLAVOR)) {
            final WritableDatabaseService doc = getDropOver(location);
            if(doc == null) {
                repaint();
                return;
            }
            final Transferable transferable = evt.getTransferable();
            try {
                final DocumentListSelection docsToCopy = (DocumentListSelection)transferable.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
                // A requested move becomes a copy when the documents may not move to this
                // destination, which matches the feedback from dragChanged.
                docsToCopy.setMove(move && isMoveDocumentsAllowed(transferable, doc));
                // Name clashes in the destination are handled with the promptAndReplace policy.
                final TransferTask refs = docsToCopy.transferDocuments(doc, DuplicateNamePolicy.promptAndReplace);
                refs.addTaskListener(new TaskListener() {
                    public void taskWarning(String warning) {
                    }

                    public void taskInfo(String infoUpdate) {
                    }

                    public void taskStarted() {
                    }

                    public void taskFinished() {
                    }

                    public void taskMessage(String message) {
                    }
                });
                // Completion is reported as soon as the transfer task is created, not when it
                // finishes.
                evt.dropComplete(true);
            } catch (UnsupportedFlavorException ex) {
                evt.dropComplete(false);
                assert false : "why is this happening!";
            } catch (IOException ex) {
                evt.dropComplete(false);
                assert false : "why is this happening!";
            }
        } else if(evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            WritableDatabaseService dropOver;
            // A file drop needs a node under the pointer; if that node's service is not writable,
            // FileImporterManager is given a null destination.
            ServiceWrapper serviceAt = getServiceAt(location);
            if(serviceAt == null) {
                repaint();
                return;
            }
            dropOver = null;
            if(serviceAt.getInternalService() instanceof WritableDatabaseService) {
                dropOver = (WritableDatabaseService)serviceAt.getInternalService();
            }
            FileImporterManager.handleDrop(evt, dropOver, true, true);
        } else if(evt.isDataFlavorSupported(WritableDatabaseServiceTransferable.writableServiceFlavor)) {
            final WritableDatabaseService targetService = getDropOver(location);
            if(targetService == null) {
                repaint();
                return;
            }
            try {
                final WritableDatabaseService sourceService = (WritableDatabaseService)evt.getTransferable().getTransferData(WritableDatabaseServiceTransferable.writableServiceFlavor);
                boolean canMove = sourceService.canMoveTo(targetService);
                if(move && canMove) {
                    // The runnable cannot throw the checked DatabaseServiceException, so the
                    // exception is saved here and rethrown after executeTask returns, which sends
                    // it to the handler below that marks the drop as failed.
                    final AtomicReference<DatabaseServiceException> moveFailure = new AtomicReference<DatabaseServiceException>();
                    DelayDialog.executeTask("Moving Folder", new Runnable() {
                        public void run() {
                            try {
                                sourceService.moveTo(targetService);
                            } catch (DatabaseServiceException e1) {
                                moveFailure.set(e1);
                            }
                        }
                    });
                    if(moveFailure.get() != null) {
                        throw moveFailure.get();
                    }
                } else {
                    // Mirrors the rejection in dragChanged: a folder that cannot move within its
                    // own database root is neither moved nor copied.
                    if(!canMove && sourceService.getDatabaseRoot().getUniqueID().equals(targetService.getDatabaseRoot().getUniqueID())) {
                        repaint();
                        return;
                    }
                    // Used both for copy drops and for moves that canMoveTo does not allow across
                    // different database roots.
                    copyFolder(sourceService, targetService);
                }
                evt.dropComplete(true);
            } catch (UnsupportedFlavorException ex) {
                evt.dropComplete(false);
                ErrorUtilities.handleException(ex);
            } catch (IOException ex) {
                evt.dropComplete(false);
                ErrorUtilities.handleException(ex);
            } catch (DatabaseServiceException ex) {
                evt.dropComplete(false);
                ErrorUtilities.handleException(ex);
            }
        } else {
            evt.dropComplete(false);
        }
        repaint();
    }

    /**
     * Refuses the copy when the target already has a child with the same folder name; otherwise a
     * background thread exports the source to a temporary XML file and then imports that file into
     * the target.
     */
    private void copyFolder(final WritableDatabaseService sourceService, final WritableDatabaseService targetService) {
        final String folderName = sourceService.getFolderName();
        if(targetService.getChildService(folderName) != null) {
            Dialogs.showMessageDialog(
                    "<html><b>The destination folder already contains a folder called \"" +folderName+ "\"</b><br><br>" +
                            "One of the folders must be renamed before copying.</html>"
            );
            return;
        }
        Thread t = new Thread("Copy folder") {
            @Override
            public void run() {
                File tempFile = null;
                try {
                    tempFile = FileUtilities.createTempFile("copyFolder", "xml");
                    ProgressFrame frame = new ProgressFrame("Copy Folder", "Copying Folder \"" +folderName+ "\"", 1000, true);
                    // Messages from the export and import are discarded, so the frame keeps its
                    // own "Copying Folder" text.
                    ProgressListener.Wrapper progressWrapper = new ProgressListener.Wrapper(frame) {
                        protected void _setMessage(String message) {
                        }
                    };
                    // Progress is split into two subtasks, export then import; each beginSubtask
                    // call moves on to the next one.
                    CompositeProgressListener progStrobe = new CompositeProgressListener(progressWrapper, 2);
                    progStrobe.beginSubtask();
                    LocalDatabaseExporterImporter.exportFolder(tempFile, sourceService, progStrobe);
                    // Cancelling during export skips the import; the finally block still deletes
                    // the temporary file.
                    if(progStrobe.isCanceled()) {
                        return;
                    }
                    progStrobe.beginSubtask();
                    LocalDatabaseExporterImporter.importDocumentsFromFiles(Collections.singletonList(tempFile), targetService, null, null, false, progStrobe);
                } catch (IOException ex) {
                    ErrorUtilities.handleException(ex);
                } catch (DatabaseServiceException ex) {
                    ErrorUtilities.handleException(ex);
                } finally {
                    if(tempFile != null) {
                        tempFile.delete();
                    }
                }
            }
        };
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    /**
     * Carries the dragged service object itself within this JVM, under a single custom flavour.
     */
    private static class WritableDatabaseServiceTransferable implements Transferable {
        public static final DataFlavor writableServiceFlavor = new DataFlavor(WritableDatabaseService.class, "WritableDatabaseService");
        private WritableDatabaseService service;

        public WritableDatabaseServiceTransferable(WritableDatabaseService service) {
            this.service = service;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {
                writableServiceFlavor
            };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return writableServiceFlavor.equals(flavor);
        }

        /**
         * Returns the service whatever flavour is requested; callers check isDataFlavorSupported
         * or the flavour list first.
         */
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            return service;
        }
    }


    static class ServiceRenderer extends DefaultTreeCellRenderer  {
        /**
         * The node currently under a drag; it is drawn as if selected so the user can see the drop
         * target.
         */
        private DefaultMutableTreeNode dDnode;
        public ServiceRenderer() {
        }

        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // Passing true for the drag node makes the default renderer paint it with the selection
        // background.
        super.getTreeCellRendererComponent(tree, value, dDnode == value || selected , expanded, leaf, row, hasFocus);
            if (value instanceof DefaultMutableTreeNode) {                        
                // An unfocused selection is drawn light grey with black text, and a focused one
                // uses the look and feel's selection colours.
                if(selected && !hasFocus) {
                    setBackgroundSelectionColor(new Color(220,220,220));
                    setForeground(Color.black);
                } else if(selected) {
                    setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
                    setForeground(UIManager.getColor("Tree.selectionForeground"));
                }
                Object value1 = ((DefaultMutableTreeNode)value).getUserObject();
                if(value1 instanceof ServiceWrapper) {
                    ServiceWrapper sd = (ServiceWrapper)value1;
                    Icons icons = sd.getIcons();
                    if(icons != null)
                        setIcon(icons.getIcon16());
                    // The label text depends on whether the node is expanded; it is wrapped in
                    // HTML when the service is unavailable or the text already contains '<'.
                    String str = sd.getServiceTreeLabel(expanded, true);
                    String col = "black";
                    boolean html = false;
                    if(!sd.isAvailable()) {
                        col = "gray";
                        html = true;
                    }
                    // White text is used only for focused nodes that are selected or under the
                    // drag, to stay readable on the dark selection background.
                    if(hasFocus && (selected || dDnode == value))
                        col = "white";
                    if(str.indexOf('<') >= 0)
                        html = true;
                    if(html) {
                        // Example: an unavailable service labelled Remote becomes "<html> <body>
                        // <font color="gray">Remote</font> </body> </html>"; an available plain
                        // label stays plain, and its colour string is not used.
                        str = "<html> <body> <font color=\""+col+"\">"+str+"</font> </body> </html>";
                    }
                    setText(str);
                    setToolTipText(sd.getDescription());
                }
            }
            return this;
        }

        public void setDragDropNode(DefaultMutableTreeNode dDnode) {
            this.dDnode = dDnode;
        }

        /**
         * Assumes the value is a DefaultMutableTreeNode holding a ServiceWrapper; any other value
         * fails the cast.
         */
        protected ServiceWrapper getService( Object value ) {
            return (ServiceWrapper)((DefaultMutableTreeNode) value).getUserObject();
        }
    }
}
