/*
 * Describes the plugin and supplies one document viewer factory that turns a single selected tree
 * document or same-taxa tree set into a tree viewer. For a set, createViewer roots every unrooted
 * tree and declines the set if any tree is marked as a Linnaeus tree. A set of more than one tree
 * goes to a MultipleTreeViewer. A lone tree is checked again for that mark and for duplicate taxon
 * names before a copy of it is shown in a TreeViewer. Both viewers build their control palette
 * from the preferences node of the TreeViewer class.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.components.ExpandableOptionsControlPalette;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.gui.trees.treeviewer.MultipleTreeViewer;
import jebl.gui.trees.treeviewer.TreeViewer;
import jebl.gui.trees.treeviewer.decorators.RgbBranchDecorator;

import org.virion.jam.controlpanels.ControlPalette;

public class TreeViewerPlugin extends GeneiousPlugin {

    /**
     * Gets the authors of this plugin
     *
     * @return authors
     */
    public String getAuthors() {
        return "Jane Doe and Example Software";
    }

    /**
     * gets the version of this plugin
     *
     * @return version
     */
    public String getVersion() {
        return "5.1.7";
    }

    /**
     * The maximum API version is an int and the minimum is a string; together they bound the API
     * versions this plugin accepts.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    /**
     * @return the Name of this plugin.
     *         Plugins should never return null from this function.
     */
    public String getName() {
        return "Tree View";
    }

    /**
     * @return a short description of this Plugin.
     *         Plugins should never return null from this function.
     */
    public String getDescription() {
        return "Provides a graphical view of a tree(s) document";
    }

    /**
     * @return a description of how to use this plugin.
     *         Return <code>null</code> to indicate that no help is available.
     */
    public String getHelp() {
        // The plugin as a whole offers no help; the viewer factory below supplies its own help
        // text.
        return null;
    }

     /**
     * @return the Document Viewers supported by this plugin.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {

        // Anonymous factory kept in a local so it can be returned in the array at the end of the
        // method.
        final DocumentViewerFactory treeViewerFactory = new DocumentViewerFactory() {

        public String getName() {
            return "Tree View";
        }

        /**
         * @return a short description of this Plugin.
         *         Plugins should never return null from this function.
         */
        public String getDescription() {
            return "Provides a tree view of a selected tree or tree set document";
        }

        /**
         * @return a description of how to use this plugin.
         *         Plugins should never return null from this function.
         */
        public String getHelp() {
            // The help is HTML assembled in order; only the pan instruction varies, Cmd-click on
            // Mac and right-click elsewhere.
            StringBuilder sb = new StringBuilder();
            sb.append("The tree view provides a graphical view of a phylogenetic tree.<br><br>");
            sb.append("<h3>Controls</h3>");
            sb.append("The tree view can be zoomed to view areas of a tree in greater detail. To do ");
            sb.append("this use the Zoom slider under General in the options panel to the right of the ");
            sb.append("tree viewer. Once zoomed in, you can view different areas of the tree by ");
            if(SystemUtilities.isMac()) {
                sb.append("holding the Cmd key then clicking ");
            } else {
                sb.append("right clicking ");
            }
            sb.append("and dragging in the tree view to pan.<br><br>");
            sb.append("Nodes in the tree can be selected by clicking on the small circles. Double ");
            sb.append("clicking one of these circles will hide the subtree below that node. ");
            sb.append("When a node is selected in the Tree View, the associated sequences will be ");
            sb.append("selected automatically in the Sequence View if available.<br><br>");
            sb.append("<h3>Formatting</h3>");
            sb.append("Font sizes, line weight and other visual attributes can all be customized using ");
            sb.append("the options available to the right of the tree view. The tree view can then be saved ");
            sb.append("to a high quality format such as PDF by selecting File -> Save as Image File.<br><br>");
            sb.append("<h3>Consensus trees</h3>");
            sb.append("If the tree you are viewing is a consensus tree, the consensus support can be ");
            sb.append("displayed on the tree by going to the \"Show branch labels\" section on the right ");
            sb.append("(or \"Show node labels\" for a rooted tree) and changing \"Display\" to ");
            sb.append("\"Consensus support (%)\"");
            return sb.toString();
        }

        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.HIGH;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Each signature accepts exactly one document (minimum 1, maximum 1), so a selection
            // of several documents matches neither.
            DocumentSelectionSignature singleTree = new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1);
            DocumentSelectionSignature multipleTree = new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1);
            return new DocumentSelectionSignature[] { singleTree, multipleTree };
        }

        // Only a rooted tree whose root node has a non-null "isLinnaeusTree" attribute counts; any
        // other tree is never treated as one.
        private boolean isLinnaeusTree(Tree tree) {
            if (tree instanceof RootedTree && ((RootedTree)tree).getRootNode().getAttribute("isLinnaeusTree") != null) return true;
            return false;
        }

        @Override
        public DocumentViewer createViewer(final AnnotatedPluginDocument[] documents) {
            // Only the first document is used; the selection signatures allow exactly one.
            final AnnotatedPluginDocument annotatedDocument = documents[0];
            final PluginDocument document = annotatedDocument.getDocumentOrNull();
            // The preferences node is keyed to the package of the TreeViewer class, so the palette
            // reads and writes settings shared across viewers created here.
            final Preferences prefs = Preferences.userNodeForPackage(TreeViewer.class);
            ControlPalette controlPalette = new ExpandableOptionsControlPalette(prefs);

            final RootedTree tree;
            boolean treesAreWritable = false;
            // A RootedTreeDocument yields its tree directly; any other document is cast to
            // SameTaxaTreesDocument.
            if ( document instanceof RootedTreeDocument) {
                tree = ((RootedTreeDocument)document).getTree();
            } else {
                List trees = ((SameTaxaTreesDocument)document).getTrees();
                // Writability is known only for DefaultPhylogenyDocument; for any other set it
                // stays false, so only the first tree is copied below.
                if (document instanceof DefaultPhylogenyDocument)
                {
                    treesAreWritable = ((DefaultPhylogenyDocument)document).areAllTreesWritable();
                }
                Tree[] treeArray = (Tree[])trees.toArray(new Tree[0]);
                java.util.List<RootedTree> rootedTrees = new ArrayList<RootedTree>();
                // The loop stops at the first Linnaeus tree and returns no viewer. A tree that is
                // conceptually unrooted or not a RootedTree at all is rooted through rootTree, and
                // rootedTrees keeps the original order.
                for (int i = 0; i < treeArray.length; i++) {
                    Tree t = treeArray[i];
                    if (isLinnaeusTree(t)) {
                        return null;
                    }
                    if ((t instanceof RootedTree && ((RootedTree)t).conceptuallyUnrooted()) || !(t instanceof RootedTree)) {
                        // unrooted tree - so root it
                        RootedTree rt = rootTree(t);
                        treeArray[i] = rt;
                        rootedTrees.add(rt);
                    } else {
                        rootedTrees.add((RootedTree)t);
                    }
                }
                // For example, a non-writable set of three trees has only index 0 replaced by a
                // copy; indices 1 and 2 remain the tree objects taken from the document.
                if (rootedTrees.size() > 1) {
                    final MultipleTreeViewer treeViewer = new MultipleTreeViewer(controlPalette, 4);
                    if(treesAreWritable) { // copy every tree
                        for(int i = 0; i < rootedTrees.size(); i++) {
                            rootedTrees.set(i, (RootedTree)Utils.copyTree(rootedTrees.get(i)));
                        }
                    } else { // copy only the first tree
                        rootedTrees.set(0, (RootedTree)Utils.copyTree(rootedTrees.get(0)));
                    }
                    treeViewer.setTrees(rootedTrees, 11);
                    treeViewer.setBranchDecorator(new RgbBranchDecorator());
                    // This branch returns before the Linnaeus and duplicate-name checks further
                    // down.
                    return new TreeDocumentViewer(treeViewer, annotatedDocument);
                } else {
                    // An empty tree set reaches here and get(0) throws. Entries in rootedTrees
                    // were already rooted in the loop, so the check below normally picks the else
                    // branch.
                    Tree t = rootedTrees.get(0);
                    if ((t instanceof RootedTree && ((RootedTree)t).conceptuallyUnrooted()) || !(t instanceof RootedTree)) {
                        // unrooted tree - so root it
                        tree = rootTree(t);
                    } else {
                        tree = (RootedTree)t;
                    }
                }
            }
            // For a RootedTreeDocument this is the only Linnaeus check; a tree set was already
            // checked in the loop.
            if (isLinnaeusTree(tree)) {
                return null;
            }

            // A taxon counts as a duplicate when it is met again by Taxon equality, and each
            // duplicate name is listed only once. For example, leaves A, B, A, A give seen {A, B}
            // and duplicates [A].
            Set<Taxon> seen = new HashSet<Taxon>(); 
            List<String> duplicates = new ArrayList<String>();
            for(Node leaf : tree.getExternalNodes()) {
                Taxon taxon = tree.getTaxon(leaf);
                if(!seen.add(taxon) && !duplicates.contains(taxon.getName())) {
                    duplicates.add(taxon.getName());
                }
            }
            // The names become HTML list items joined by "<li>", and no viewer is returned, so the
            // tree is not shown.
            if(!duplicates.isEmpty()) {
                Dialogs.showMessageDialog("<html><b>This tree can not be loaded because it contains sequences with duplicate names.</b><br><br>Rename the following sequences to have unique names:" +
                                          "<br><ul><li>" +
                                          StringUtilities.join("<li>", duplicates) +
                                          "</ul></html>"
                );
                return null;
            }



            final TreeViewer treeViewer = new TreeViewer(controlPalette, 4);
            treeViewer.setBranchDecorator(new RgbBranchDecorator());
			// show a copy of the tree
            treeViewer.setTree(Utils.copyTree(tree), 11);

            // Controls are set up only after the tree has been set on the viewer.
            controlPalette.setupControls();


            final TreeDocumentViewer treeDocumentViewer;
            treeDocumentViewer = new TreeDocumentViewer(treeViewer,annotatedDocument);

            return treeDocumentViewer;
        }

        // No icons are supplied for this viewer.
        public Icons getIcons() {
            return null;
        }
    };

        // The second factory, the distance matrix view (DistanceMatrixViewerFactory), is still missing.
        return new DocumentViewerFactory[] { treeViewerFactory };
    }

    /**
     * Used for both conceptually unrooted RootedTrees and plain Trees; the rooting itself happens
     * in Utils.rootTheTree.
     */
    private RootedTree rootTree(Tree t) {
        return Utils.rootTheTree(t);
    }

}
