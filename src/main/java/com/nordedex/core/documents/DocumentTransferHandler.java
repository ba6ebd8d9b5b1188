/*
 * Connects Swing drag-and-drop and clipboard transfers to components that export or import
 * document lists, which travel as a DocumentListSelection under DOCUMENT_LIST_FLAVOR. An export
 * asks a DocumentExporter component for the transferable and puts it on the clipboard, with the
 * selection as owner when it can be read. It then records whether the action was a move. An import
 * hands the selection to a DocumentImporter. A static counter and listener list, shared by every
 * instance, track clipboard changes: exports raise the counter, while clipboard flavour changes
 * and lost ownership lower it, and every change is announced to the listeners.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Manages the flavours the documents come in
 */
public class DocumentTransferHandler extends TransferHandler {
    /**
     * Net count: plus one for each clipboard export, minus one for each flavour change or lost
     * ownership.
     */
    private static int documentsOnClipboard = 0;
    private static List listeners = new ArrayList();

    public DocumentTransferHandler() {
        // Each new handler adds its own listener to the system clipboard, so with two handlers one
        // flavour change lowers the counter twice.
        Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(new FlavorListener() {
            public void flavorsChanged(FlavorEvent e) {
                fireDocumentFlavourChanged(false);
    }
    });

    }

    /**
     * Returns null for components that are not a DocumentExporter, which makes exportToClipboard
     * skip the copy.
     */
    public Transferable createTransferable(JComponent c) {
        if(c instanceof DocumentExporter) {
            return ((DocumentExporter)c).exportDocuments();
        }
        return null;
    }

    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        super.exportAsDrag(comp, e, action);
    }

    public void exportToClipboard(JComponent comp, Clipboard clip, int action)
        throws IllegalStateException {
        // Keeps only the requested actions that the component allows. For example, a component
        // without TABLE_IS_LOCAL offers COPY, so a MOVE request gives NONE and nothing is copied.
        int clipboardAction = getSourceActions(comp) & action;
        if (clipboardAction != NONE) {
            Transferable transferable = createTransferable(comp);
            if (transferable != null) {
                try {
                    // The selection is passed as clipboard owner so that lostOwnership reaches it
                    // when other contents replace it. If the selection can't be read, the contents
                    // go on with no owner.
                    clip.setContents(transferable, (DocumentListSelection) transferable.getTransferData(
                        DocumentListSelection.DOCUMENT_LIST_FLAVOR));
                }
                catch (UnsupportedFlavorException e) {
                    clip.setContents(transferable, null);
                }
                catch (IOException e) {
                    clip.setContents(transferable, null);
                }
                exportDone(comp, transferable, clipboardAction);
                // The counter is raised only after a real export; the path below, with no
                // transferable, does not raise it.
                fireDocumentFlavourChanged(true);
                return;
            }

        }
        // exportDone returns at once for null data, so nothing is marked as moved.
        exportDone(comp, null, NONE);
    }

    public int getSourceActions(JComponent c) {
        Logs.logFineSilently("Drag component: " + c);
        // Any non-null value of the TABLE_IS_LOCAL client property enables moves; otherwise only
        // copies are offered.
        if(c.getClientProperty(TABLE_IS_LOCAL)!= null) {
            return COPY_OR_MOVE;
        }
        return COPY;
    }

    public boolean importData(JComponent comp, Transferable t) {
        if(t == null) {
            return false;
        }
        DataFlavor[] flavors = t.getTransferDataFlavors();
        if(canImport(comp, flavors) ) {
            if(comp instanceof DocumentImporter) {
                // If reading the selection fails, the trace is printed and importDocuments
                // receives null. True is still returned once the component is a DocumentImporter.
                DocumentListSelection s = null;
                try {
                    s = (DocumentListSelection) t.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
                }
                catch(UnsupportedFlavorException e) {
                    e.printStackTrace();
                } catch( IOException e ) {
                    e.printStackTrace();
                }
                ((DocumentImporter)comp).importDocuments(s, DocumentImporter.DuplicateNamePolicy.promptAndReplace);
                return true;
            }
        }
        return false;
    }

    public void exportDone(JComponent source, Transferable data, int action) {
        if(data == null) {
            return;
        }
        try {
            DocumentListSelection s = (DocumentListSelection)data.getTransferData(DocumentListSelection.DOCUMENT_LIST_FLAVOR);
            // The MOVE bit decides. COPY_OR_MOVE (3) & MOVE (2) is non-zero, so the selection is a
            // move; COPY (1) & MOVE is 0, so it is a copy.
            s.setMove((action & TransferHandler.MOVE) != 0);
        }
        catch(UnsupportedFlavorException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }

    }

    public static final String TABLE_IS_LOCAL = "tableIsLocal";

    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        Logs.logFineSilently("can import: " + comp);
        for(DataFlavor flavor : transferFlavors)
    {
        // Compares by identity, so only the DOCUMENT_LIST_FLAVOR instance itself matches, not an
        // equal DataFlavor built elsewhere.
        if (flavor == DocumentListSelection.DOCUMENT_LIST_FLAVOR)
        {
            return true;
        }
    }
        return false;
    }

    public static void addDocumentFlavourListener(DocumentFlavourListener l) {
        listeners.add(l);
    }

    public static void removeDocumentFlavourListener(DocumentFlavourListener l) {
        listeners.remove(l);
    }

    /**
     * Listeners are called on the caller's thread, in the order they were added.
     */
    private static void fireDocumentFlavourChanged(boolean added) {
        if(added) {
            documentsOnClipboard++;
        }
        else {
            documentsOnClipboard--;
        }
        for(Object l : listeners) {
            ((DocumentFlavourListener)l).flavourChanged(added);
        }
    }

    public static boolean isClipboardContentDocuments() {
        // True whenever exports and removals don't cancel out; for example, one export with no
        // later change leaves the count at 1.
        return documentsOnClipboard != 0;
    }

    /**
     * Lowers the counter and notifies listeners in the same way as a clipboard flavour change.
     */
    public static void documentLostOwnershipOfClipbaord() {
        fireDocumentFlavourChanged(false);
    }

    /**
     * Receives true after each clipboard export, and false on each flavour change or lost
     * ownership.
     */
    public interface DocumentFlavourListener {
        /**
         *
         * @param fullTransfer - true if we have a document flavour, false if we don't.
         */
        public void flavourChanged(boolean fullTransfer);
    }

}
