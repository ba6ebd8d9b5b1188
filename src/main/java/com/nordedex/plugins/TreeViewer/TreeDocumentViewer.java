package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;

import javax.swing.JComponent;

import jebl.gui.trees.treeviewer.TreeViewer;

/**
 * The Tree View of one tree or tree set document: the tree viewer, printed by TreeViewerPrintable.
 */
class TreeDocumentViewer extends DocumentViewer {

    private final TreeViewer treeViewer;

    TreeDocumentViewer(TreeViewer treeViewer, AnnotatedPluginDocument document) {
        this.treeViewer = treeViewer;
    }

    public JComponent getComponent() {
        return treeViewer;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return new TreeViewerPrintable(treeViewer);
    }
}
