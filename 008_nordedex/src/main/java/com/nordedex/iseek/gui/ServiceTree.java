/*
 * Shows services as a tree whose nodes carry ServiceWrapper user objects, draws each with the
 * wrapper's icon, description and an id tooltip, and acts as its own drop target. Drag callbacks
 * look up the service under the pointer. A node whose service is a DocumentImporter accepts the
 * drag: a LocalDatabaseService keeps the user's action, and any other importer is limited to copy.
 * The renderer's dDnode field is the state shared between the drag callbacks and painting, so the
 * hovered node paints as selected. A drop hands document-list data to the importer, or dropped
 * files to FileImporterManager.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentImporter;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.ServiceWrapper$ServiceStatus;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.plugin.FileImporterManager;
import com.nordedex.plugins.local.LocalDatabaseService;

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
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class ServiceTree extends JTree implements DropTargetListener{
    public ServiceTree(){
        DefaultTreeCellRenderer renderer = new ServiceRenderer();
        // Leaves get the closed-folder icon, so service nodes without children look like folders
        // unless the wrapper supplies its own icon.
        renderer.setLeafIcon(renderer.getClosedIcon());
        setCellRenderer(renderer);
        // A JTree shows per-cell tooltips only once it is registered with the shared
        // ToolTipManager; the renderer's id tooltip depends on this.
        ToolTipManager.sharedInstance().registerComponent(this);

        //-- set up drop
        //Create a new DropTarget, with its DropTargetListener being this object
        setDropTarget(new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this));
    }

    /**
     * Returns null when nothing is selected. Otherwise it assumes the selected node's user object
     * is a ServiceWrapper; any other type fails the cast.
     */
    public ServiceWrapper getSelectedService() {
        TreePath path = getSelectionPath();
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node == null) {
            return null;
        }
        return (ServiceWrapper) node.getUserObject();
    }

        /**
         * Cell renderer that reads the ServiceWrapper from each node and highlights the node
         * currently targeted by a drag.
         */
        private class ServiceRenderer extends DefaultTreeCellRenderer {

            // node currently under a drag, drawn as selected
            public DefaultMutableTreeNode dDnode;
                @Override
                public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                    // The node under a drag is painted as if selected, which gives drop feedback
                    // without changing the real selection.
                    super.getTreeCellRendererComponent(tree, value, dDnode == value || sel, expanded, leaf, row, hasFocus);
                    if (value instanceof DefaultMutableTreeNode) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                        Object userObject = node.getUserObject();
                        if (userObject instanceof ServiceWrapper) {
                            ServiceWrapper wrapper = (ServiceWrapper) userObject;
                            Icons icon = wrapper.getIcon();
                            if (icon != null) {
                                setIcon(icon.getIcon16());
                            }
                            // The description depends on whether the node is expanded, so
                            // expanding a node can change its label.
                            String text = wrapper.getDescription(expanded, true);
                            String color = "black";
                            boolean isHtml = false;
                            // Any status other than AVAILABLE switches to HTML so the label can be
                            // drawn in gray.
                            if ((wrapper.getStatus()) != ServiceWrapper$ServiceStatus.AVAILABLE) {
                                isHtml = true;
                                color = "gray";
                            }
                            // Text containing '<' is wrapped in HTML as well, in black when
                            // available. For example, "a<b" becomes "<html> <body> <font
                            // color="black">a<b</font> </body> </html>".
                            if (text.indexOf('<') >= 0) {
                                isHtml = true;
                            }
                            if (isHtml) {
                                text = "<html> <body> <font color=\"" + color + "\">" + text + "</font> </body> </html>";
                            }

                            setText(text);
                            // The unique id becomes the hover tooltip, which works through the
                            // ToolTipManager registration in the constructor.
                            setToolTipText(wrapper.getUniqueId());
                        }
                    }
                    return this;
                }
        }


    /**
     * Records the node under the pointer, or null over empty space, in the renderer and repaints
     * so the highlight follows the pointer.
     */
    public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
        Point location = dropTargetDragEvent.getLocation();
        TreePath path = getPathForLocation(location.x, location.y);
        // The cast holds because the constructor installs a ServiceRenderer; replacing the cell
        // renderer would break every drag callback.
        ServiceRenderer renderer = (ServiceRenderer)getCellRenderer();
        renderer.dDnode = path != null ? (DefaultMutableTreeNode)path.getLastPathComponent() : null;
        repaint();
    }

    /**
     * Rejects the drag when no DocumentImporter is under the pointer. Importers other than the
     * local database only allow copy, and the local database accepts whatever action the user
     * chose.
     */
    public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
        DocumentImporter di = getDocumentImporterAt(dropTargetDragEvent.getLocation());
        if (di == null) {
            dropTargetDragEvent.rejectDrag();
        } else if (!(di instanceof LocalDatabaseService)) {
            dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            dropTargetDragEvent.acceptDrag(dropTargetDragEvent.getDropAction());
        }
        // Reuses dragEnter to move the highlight as the pointer passes over different nodes.
        dragEnter(dropTargetDragEvent);
    }


    /**
     * Re-evaluates acceptance when the user changes the drag action, for example by pressing a
     * modifier key.
     */
    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
        DocumentImporter di = getDocumentImporterAt(dropTargetDragEvent.getLocation());
        if (di == null) {
            dropTargetDragEvent.rejectDrag();
            return;
        } else if (!(di instanceof LocalDatabaseService)) {
            dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);
        }
        // Copy is preferred when both bits are set: for ACTION_COPY_OR_MOVE (3), 3 & ACTION_COPY
        // is non-zero, so copy is accepted.
        if ((dropTargetDragEvent.getDropAction() & DnDConstants.ACTION_COPY) != 0) {
            dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);
        } else if ((dropTargetDragEvent.getDropAction() & DnDConstants.ACTION_MOVE) != 0) {
            dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_MOVE);
        }
        Logs.logFineSilently("accept3");
    }


    /**
     * Clears the drag highlight once the pointer leaves the tree.
     */
    public void dragExit(DropTargetEvent dropTargetEvent) {
        ServiceRenderer renderer = (ServiceRenderer)getCellRenderer();
        renderer.dDnode = null;
        repaint();
    }

    /**
     * Maps a point to the service of the node there, returning null over empty space or for
     * services that are not DocumentImporters. Every node is assumed to hold a ServiceWrapper.
     */
    private DocumentImporter getDocumentImporterAt(Point location) {
        TreePath path = getPathForLocation(location.x, location.y);
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        ServiceWrapper wrapper = (ServiceWrapper) node.getUserObject();
        GeneiousService service = wrapper.getService();
        if (service instanceof DocumentImporter) {
            return (DocumentImporter) service;
        } else {
            return null;
        }
    }

    /**
     * Gives the repository only when the node's service is a LocalDatabaseService, and null
     * otherwise; file drops pass this value on.
     */
    private Repository getRepositoryAt(Point location){
        TreePath path = getPathForLocation(location.x, location.y);
        if (path == null) {
            return null;
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        ServiceWrapper wrapper = (ServiceWrapper) node.getUserObject();
        GeneiousService service = wrapper.getService();
        if (service instanceof LocalDatabaseService) {
            return ((LocalDatabaseService)service).repository;
        } else {
            return null;
        }
    }
    /**
     * Called when the user has finished the drop operation of dragged items
     */

    public void drop(DropTargetDropEvent event) {
        Point location = event.getLocation();
        // Drops outside any importer node end here without taking any transfer data.
        DocumentImporter importerAt = getDocumentImporterAt(location);
        if(importerAt == null){
            repaint();
            return;
        }
        ServiceRenderer renderer = (ServiceRenderer) getCellRenderer();
        // Clears the drag highlight before the import runs; the repaint at the end redraws the
        // node normally.
        renderer.dDnode = null;

        // The document-list flavor is checked first, so when a transfer also offers a file list,
        // the documents are imported rather than the files.
        if(event.isDataFlavorSupported(DocumentListSelection.DOCUMENT_LIST_FLAVOR))  {
            Transferable trans = event.getTransferable();
            try {
                DocumentListSelection transData = (DocumentListSelection)trans.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
                // The transfer is marked as a move only when the drop action has the MOVE bit.
                // ACTION_MOVE (2) gives true, and ACTION_COPY (1) gives false.
                transData.setMove((event.getDropAction() & DnDConstants.ACTION_MOVE) != 0);
                importerAt.importDocuments(transData);
                event.dropComplete(true);
            } catch (UnsupportedFlavorException e) {
                event.dropComplete(false);
                assert false: "why is this happening!";
            } catch (IOException e) {
                event.dropComplete(false);
                assert false: "why is this happening!";
            }
        }else if(event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
            // Dropped files go to FileImporterManager with the event itself. The repository is
            // null unless the target is a local database node.
            FileImporterManager.importDroppedFiles(event, getRepositoryAt(location));
        }else{           
            // Neither supported flavor is present, so the drop is reported as failed.
            event.dropComplete(false);
        }
        repaint();
    }
}
