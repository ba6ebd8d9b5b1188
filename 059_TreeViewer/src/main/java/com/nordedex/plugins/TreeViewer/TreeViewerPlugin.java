/*
 * Plugs tree tools into the host application: it reports plugin details and the supported API
 * range, supplies two document viewer factories, and adds a tree viewer extension that shows node
 * and tip counts. The extension keeps the latest tree from change events. On each selection change
 * it counts the selected nodes and the tips among them, or uses whole-tree totals when nothing is
 * selected. Until a tree change has arrived, the label stays blank.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeChangeEvent;
import jebl.evolution.trees.TreeSelectionChangeEvent;

/**
 * Plugin for geneious
 */
public class TreeViewerPlugin extends GeneiousPlugin {

    public String getAuthors() {
        return "Jane Doe and Example Software";
    }

    public String getVersion() {
        return "6.0.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.606";
    }

    public String getName() {
        return "Tree View";
    }

    public String getDescription() {
        return "Provides a graphical view of a tree(s) document";
    }

    public String getHelp() {
        return null;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new array with fresh factory instances is built on every call.
        return new DocumentViewerFactory[]{
                new TreeDocumentViewerFactory(),
                new DistanceMatrixViewerFactory()};
    }

    @Override
    public TreeViewerExtension.Factory[] getTreeViewerExtensionFactories() {
        // Each call to createTreeViewerExtension builds a separate extension with its own label
        // and tree, so viewers never share counts.
        return new TreeViewerExtension.Factory[]{new TreeViewerExtension.Factory() {
            public TreeViewerExtension createTreeViewerExtension(DocumentViewer viewer, AnnotatedPluginDocument document) {
                return new TreeViewerExtension() {
                    // One label is kept for the extension's life, so text set in selectionChanged
                    // shows in whichever panel last received it.
                    private final JLabel label = new JLabel();
                    private Tree tree;

                    public String getPanelTitle() {
                        return "Statistics";
                    }

                    public JPanel getPanel() {
                        JPanel panel = new JPanel(new BorderLayout());
                        panel.setBorder(new EmptyBorder(8, 15, 10, 10));
                        panel.add(label, BorderLayout.CENTER);
                        return panel;
                    }

                    @Override
                    public void treeChanged(TreeChangeEvent e) {
                        // The stored tree is needed later for the whole-tree totals used when the
                        // selection is empty.
                        tree = e.getTree();
                    }

                    @Override
                    public void selectionChanged(TreeSelectionChangeEvent event) {
                        if (tree == null) {
                            label.setText("");
                        } else {
                            Set<Node> selectedNodes = event.getSelectedNodes();
                            int nodes = selectedNodes.size();
                            int tips = 0;
                            for (Node node : selectedNodes) {
                                // Only a node with exactly one edge counts as a tip.
                                if (node.getDegree() == 1) {
                                    tips++;
                                }
                            }

                            String prefix = "";
                            // With an empty selection on a tree of 9 nodes and 5 taxa, the label
                            // reads Nodes: 9 and Tips: 5. Selecting 3 nodes, 2 of degree one,
                            // gives Selected Nodes: 3 and Selected Tips: 2.
                            if (nodes == 0) {
                                nodes = tree.getNodes().size();
                                tips = tree.getTaxa().size();
                            } else {
                                prefix = "Selected ";
                            }
                            // The HTML wrapper lets the JLabel break the line, and %,d groups
                            // digits by locale, so 1234 shows as 1,234.
                            label.setText(String.format("<html>%sNodes: %,d<br>%sTips: %,d</html>", prefix, nodes, prefix, tips));
                        }
                    }
                };
            }
        }};
    }
}
