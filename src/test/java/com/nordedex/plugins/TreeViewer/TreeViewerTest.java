/*
 * Loads only the tree viewer plugin, then wraps a single parsed tree and a two-tree set in
 * documents. For each document, shownTaxa finds the factory named Tree View among those offered,
 * builds its viewer and locates the TreePane inside its component. It gathers the taxon names into
 * a sorted set, so only the names are compared and not their order.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jebl.evolution.io.NewickImporter;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Tree View tab the plugin adds draws the tree of a tree document and of a tree set.
 */
class TreeViewerTest {

    /**
     * Parses each semicolon-terminated tree in the Newick text into its own Tree, in input order.
     */
    private static List<Tree> trees(String newick) throws Exception {
        return new NewickImporter(new StringReader(newick), false).importTrees();
    }

    private static Set<String> shownTaxa(AnnotatedPluginDocument document) {
        DocumentViewerFactory treeView = null;
        // The last factory named Tree View wins; if there is none, the next assertion fails.
        for (DocumentViewerFactory factory : PluginUtilities.getDocumentViewerFactories(document)) {
            if (factory.getName().equals("Tree View")) {
                treeView = factory;
            }
        }
        assertNotNull(treeView);
        DocumentViewer viewer = treeView.createViewer(new AnnotatedPluginDocument[] {document});
        // The viewer must offer a printable form as well as its component.
        assertNotNull(viewer.getExtendedPrintable());
        figtree.treeviewer.TreePane pane = find(viewer.getComponent());
        assertNotNull(pane);
        Set<String> names = new TreeSet<String>();
        for (Taxon taxon : pane.getTree().getTaxa()) {
            names.add(taxon.getName());
        }
        return names;
    }

    /**
     * Depth-first search that returns the first TreePane found, or null if the component tree
     * holds none.
     */
    private static figtree.treeviewer.TreePane find(Component component) {
        if (component instanceof figtree.treeviewer.TreePane) {
            return (figtree.treeviewer.TreePane) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                figtree.treeviewer.TreePane pane = find(child);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }

    @Test
    void treeViewShowsTheTaxaOfATreeAndOfATreeSet() throws Exception {
        TestGeneious.initializePlugins("com.nordedex.plugins.TreeViewer.TreeViewerPlugin");
        // A sorted set, so equality ignores the order in which the pane lists its taxa.
        Set<String> expected = new TreeSet<String>(List.of("Alpha", "Beta", "Gamma", "Delta"));

        AnnotatedPluginDocument single = DocumentUtilities.createAnnotatedPluginDocument(new DefaultTreeDocument(
                trees("((Alpha:0.1,Beta:0.2):0.05,(Gamma:0.3,Delta:0.1):0.05);").get(0), "tree", "", new Date()));
        assertEquals(expected, shownTaxa(single));

        // The second tree pairs the same four taxa differently, so the set shows the same names as
        // the single tree.
        AnnotatedPluginDocument set = DocumentUtilities.createAnnotatedPluginDocument(new DefaultSameTaxaTreesDocument(
                trees("((Alpha:0.1,Beta:0.2):0.05,(Gamma:0.3,Delta:0.1):0.05);\n((Alpha:0.1,Gamma:0.2):0.05,(Beta:0.3,Delta:0.1):0.05);"),
                "trees", new Date()));
        assertEquals(expected, shownTaxa(set));
    }
}
