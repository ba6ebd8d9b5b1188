/*
 * Registers a plugin with one document viewer that draws either a single tree document or a single
 * compatible tree set document. fromSelection reads the first selected document and gets its tree,
 * or its list of trees. It returns a multi-tree viewer when there is more than one tree, and
 * otherwise a single-tree viewer. Both viewers share one preferences-backed control palette.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.components.ExpandableOptionsControlPalette;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.CompatibleTreeSetDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.TreeDocument;
import com.nordedex.geneious.publicapi.plugin.AbstractGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer.ViewPrecedence;

import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

import jebl.evolution.trees.Tree;
import jebl.gui.trees.treeviewer.MultipleTreeViewer;
import jebl.gui.trees.treeviewer.TreeViewer;

/**
 * Plugin that provides a graphical viewer for tree and tree set documents.
 */
public class TreeViewerPlugin extends AbstractGeneiousPlugin {

    public String getAuthors() {
        return "Jordan Ellis";
    }

    public String getVersion() {
        return "1.0";
    }

    public String getName() {
        return "Graphical Tree View";
    }

    public String getDescription() {
        return "Provides a graphical view of a tree(s) document";
    }

    public String getHelp() {
        return null;
    }

    /**
     * Returns the DocumentViewers that this plugin implements.
     *
     * @return the viewers this plugin supports.
     */
    public DocumentViewer[] getViewers() {
        // Anonymous viewer; getViewers builds a new instance on each call and returns it in a
        // one-element array.
        DocumentViewer documentViewer = new DocumentViewer() {


            public String getName() {
                return "Graphical Tree View";
            }

            public String getDescription() {
                return "Provides a tree view of a selected tree or tree set document";
            }

            public String getHelp() {
                return null;
            }

            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.HIGH;
            }

            /**
		     * Returns the document types this viewer can open: a single tree document or a single
		     * compatible tree set document.
		     *
		     * @return the selection signatures for a single tree or tree set document
		     */
            public DocumentSelectionSignature[] getSelectionSignatures() {
                DocumentSelectionSignature treeSignature = new DocumentSelectionSignature(TreeDocument.class, 1, 1);
                DocumentSelectionSignature treeSetSignature = new DocumentSelectionSignature(CompatibleTreeSetDocument.class, 1, 1);
                return new DocumentSelectionSignature[] {
                        treeSignature, treeSetSignature
                };
            }


            public JComponent fromSelection(AnnotatedPluginDocument[] selectedDocuments) {

                // Only the first entry of the selection is read.
                PluginDocument selectedDocument = selectedDocuments[0].getDocument();

                // The palette is backed by the preferences node of the jebl TreeViewer package, so
                // its settings are shared by every viewer built here.
                Preferences prefs = Preferences.userNodeForPackage(TreeViewer.class);
                ExpandableOptionsControlPalette controlPalette = new ExpandableOptionsControlPalette(true, prefs);

                Tree tree = null;
                // Anything that is not a TreeDocument is cast to CompatibleTreeSetDocument, the
                // only other type in the selection signatures.
                if (selectedDocument instanceof TreeDocument) {
                    tree = ((TreeDocument)selectedDocument).getTree();
                } else {
                    List<Tree> trees = ((CompatibleTreeSetDocument)selectedDocument).getTrees();
                    // Three trees give a MultipleTreeViewer. A single tree falls through and is
                    // shown with the plain TreeViewer below.
                    if (trees.size() > 1) {
                        // Takes the same constructor argument 4 and set argument 11 as the
                        // single-tree path, so both kinds of viewer are configured alike.
                        MultipleTreeViewer multipleTreeViewer = new MultipleTreeViewer(controlPalette, 4);
                        multipleTreeViewer.setTrees(trees, 11);
                        return multipleTreeViewer;
                    }
                    tree = trees.get(0);
                }
                // Reached for a TreeDocument or a tree set holding one tree.
                TreeViewer treeViewer = new TreeViewer(controlPalette, 4);

                treeViewer.setTree(tree, 11);
                return treeViewer;
            }
        };

        return new DocumentViewer[] {
                documentViewer
        };
    }
}
// end of TreeViewerPlugin class
