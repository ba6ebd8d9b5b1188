/*
 * An abstract Swing panel that shows a JTree inside a vertical scroll pane, backed by a
 * DefaultTreeModel whose root holds the object passed to the constructor. Subclasses supply
 * compareNodes, and addObject uses it to keep each parent's children in order by inserting a new
 * node before the first existing child that sorts after it. All inserts and removals go through
 * treeModel, so the JTree is notified and redraws. Only one node can be selected: addObject(child)
 * adds under that node, or under the root when nothing is selected, and the root itself can never
 * be removed.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.GridLayout;
import java.awt.Toolkit;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public abstract class DynamicTree extends JPanel {
    public DefaultMutableTreeNode rootNode;
    public DefaultTreeModel treeModel;
    public JTree tree;
    private Toolkit toolkit = Toolkit.getDefaultToolkit();

    /**
     * Wraps a freshly created JTree.
     */
    public DynamicTree(Object rootObject) {
        this(new JTree(), rootObject);
    }

    /**
     * @param jTree    JTree that you want to wrap
     * @param rootObject Root Object / Node
     */
    public DynamicTree(JTree jTree, Object rootObject) {
        rootNode = new DefaultMutableTreeNode(rootObject);
        // The model built here is the one insertNodeInto and removeNodeFromParent act on, so the
        // view learns of every change made through this class.
        treeModel = new DefaultTreeModel(rootNode);
        treeModel.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
                DefaultMutableTreeNode node;
                node = (DefaultMutableTreeNode)(e.getTreePath().getLastPathComponent());

                /*
                 * If the event lists children, then the changed
                 * node is a child of the node we've already gotten.
                 */

                try {
                    int index = e.getChildIndices()[0];
                    node.getChildAt(index);
                } catch (NullPointerException exc) {}
            }
            public void treeNodesInserted(TreeModelEvent e) {
            }
            public void treeNodesRemoved(TreeModelEvent e) {
            }
            public void treeStructureChanged(TreeModelEvent e) {
            }
        });

        tree = jTree;
        // Replaces whatever model the passed JTree had, so nodes it held before are no longer
        // shown.
        tree.setModel(treeModel);
        tree.setEditable(false);
        // With single selection, getSelectionPath returns the one node that addObject(Object) and
        // removeCurrentNode act on.
        tree.getSelectionModel().setSelectionMode
                (TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(true);

        //Wrap the tree in a scroll pane.
        JScrollPane scrollPane = new JScrollPane(tree,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // One row and any number of columns, so the single scroll pane fills the whole panel.
        this.setLayout(new GridLayout(1, 0));
        this.add(scrollPane);
    }

    /** Remove all nodes except the root node. */
    public void clear() {
        rootNode.removeAllChildren();
        // removeAllChildren changes the nodes without firing model events, so reload is needed or
        // the JTree keeps drawing the old children.
        treeModel.reload();
    }

    /** Remove the currently selected node. */
    public void removeCurrentNode() {
        TreePath currentSelection = tree.getSelectionPath();
        if (currentSelection != null) {
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)
                    (currentSelection.getLastPathComponent());
            removeNode(currentNode);
            return;
        }
        // Nothing is selected, so nothing is removed and the user only hears a beep.
        toolkit.beep();
    }

    public void removeNode(DefaultMutableTreeNode node) {
        // The parent is null for the root, or for a node not attached to any parent.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)(node.getParent());

        if (parent != null) {
            treeModel.removeNodeFromParent(node);
        } else {
            //attempted to remove root node
            toolkit.beep();
        }
    }

    /** Add child to the currently selected node. */
    public DefaultMutableTreeNode addObject(Object child) {
        DefaultMutableTreeNode parentNode = null;
        TreePath parentPath = tree.getSelectionPath();

        if (parentPath == null) {
            // With no selection, the new child goes directly under the root.
            parentNode = rootNode;
        } else {
            parentNode = (DefaultMutableTreeNode)
                    (parentPath.getLastPathComponent());
        }

        // Passing true scrolls the new node into view, because this is the user-facing path.
        return addObject(parentNode, child, true);
    }

    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parentNode,
                                            Object child) {
	    // Same insert as the user-facing form, but it does not scroll, which suits adding many
	    // nodes from code.
	    return addObject(parentNode, child, false);
    }

    /** Return negative if child comes before secondChild, positive if after. */
    public abstract int compareNodes(TreeNode child, TreeNode secondChild);

    /** Add child to parent. */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
                                            Object child,
                                            boolean scrollPathsToVisible) {
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

        // A null parent is treated as the root.
        if (parent == null) {
            parent = rootNode;
        }

        // The index starts at the child count, so the node is appended when no existing child
        // sorts after it. For example, with children B and D, adding C gives compareNodes(C,B) >=
        // 0 and then compareNodes(C,D) < 0, so C is inserted at index 1. A result of 0 does not
        // stop the loop, so equal nodes keep their insertion order. The order only stays sorted if
        // the children were already sorted.
        int childIndex = parent.getChildCount();
        for(int i = 0; i < childIndex; i++) {
            int comparison = compareNodes(childNode, parent.getChildAt(i));
            if(comparison < 0) {
                childIndex = i;
                break;
            }
        }

        // The parent's user object must not be null here, or toString throws before the insert
        // happens.
        Logs.logFineSilently("inserting node: at " + childIndex + " under " + parent.getUserObject().toString());
        // insertNodeInto fires the insertion event that makes the JTree show the new node.
        treeModel.insertNodeInto(childNode, parent, childIndex);

        if (scrollPathsToVisible) {
            // scrollPathToVisible also expands any collapsed ancestors of the new node.
            tree.scrollPathToVisible(new TreePath(childNode.getPath()));
        }

        return childNode;
    }
}
