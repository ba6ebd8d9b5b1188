package com.nordedex.iseek.gui;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A scrolling tree whose nodes are added and removed while it is shown. Children are kept in the
 * order given by compareNodes, and listeners may veto a change of selection.
 */
public abstract class DynamicTreePanel extends JPanel {

    /**
     * Asked before the selection of the tree changes; any listener returning false keeps the
     * current selection.
     */
    public interface AllowSelectionToChangeListener {
        boolean allowSelectionToChange();
    }

    protected final JTree tree;

    private final List<AllowSelectionToChangeListener> allowSelectionToChangeListeners = new CopyOnWriteArrayList<AllowSelectionToChangeListener>();

    /**
     * @param tree the tree to show; its model is replaced by one rooted at rootObject.
     * @param rootObject the user object of the root node.
     */
    public DynamicTreePanel(JTree tree, Object rootObject) {
        super(new BorderLayout());
        this.tree = tree;
        tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode(rootObject)));
        DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel() {
            @Override
            public void setSelectionPaths(TreePath[] paths) {
                if (allowSelectionToChange()) {
                    super.setSelectionPaths(paths);
                }
            }

            @Override
            public void addSelectionPaths(TreePath[] paths) {
                if (allowSelectionToChange()) {
                    super.addSelectionPaths(paths);
                }
            }
        };
        selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setSelectionModel(selectionModel);
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    public void addAllowSelectionToChangeListener(AllowSelectionToChangeListener listener) {
        allowSelectionToChangeListeners.add(listener);
    }

    private boolean allowSelectionToChange() {
        for (AllowSelectionToChangeListener listener : allowSelectionToChangeListeners) {
            if (!listener.allowSelectionToChange()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders the children of a node.
     */
    abstract int compareNodes(TreeNode n1, TreeNode n2);

    /**
     * Adds a node for child under parent, at the place compareNodes gives it among its siblings.
     *
     * @return the new node.
     */
    protected DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child) {
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
        int index = 0;
        while (index < parent.getChildCount() && compareNodes(parent.getChildAt(index), childNode) <= 0) {
            index++;
        }
        ((DefaultTreeModel) tree.getModel()).insertNodeInto(childNode, parent, index);
        return childNode;
    }

    /**
     * Removes the node and its subtree; the root is never removed.
     */
    protected void removeNode(DefaultMutableTreeNode node) {
        if (node != null && node.getParent() != null) {
            ((DefaultTreeModel) tree.getModel()).removeNodeFromParent(node);
        }
    }
}
