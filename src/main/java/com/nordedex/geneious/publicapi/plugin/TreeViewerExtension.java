package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import javax.swing.JPanel;

import jebl.evolution.trees.TreeChangeEvent;
import jebl.evolution.trees.TreeChangeListener;
import jebl.evolution.trees.TreeSelectionChangeEvent;

/**
 * A panel added to the tree viewer's controls, told when the tree or the selected part of it
 * changes. Plugins return factories of extensions from
 * {@link GeneiousPlugin#getTreeViewerExtensionFactories()}.
 */
public abstract class TreeViewerExtension extends TreeChangeListener {

    /**
     * @return the title of the extension's panel.
     */
    public abstract String getPanelTitle();

    /**
     * @return the extension's panel.
     */
    public abstract JPanel getPanel();

    public void treeChanged(TreeChangeEvent e) {
    }

    public void selectionChanged(TreeSelectionChangeEvent event) {
    }

    /**
     * Makes an extension for each tree viewer.
     */
    public static abstract class Factory {
        /**
         * @param viewer   the tree viewer the extension is added to.
         * @param document the document it shows.
         * @return the extension, or null if there is none for this document.
         */
        public abstract TreeViewerExtension createTreeViewerExtension(DocumentViewer viewer, AnnotatedPluginDocument document);
    }
}
