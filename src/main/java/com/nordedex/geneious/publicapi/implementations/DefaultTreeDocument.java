/*
 * Holds one or more phylogenetic trees together with a name, a description and a creation date,
 * and converts them to and from a jdom element. toXML writes the name, summary and date, plus all
 * trees as one Nexus text; fromXML reads that stored Nexus source back, or else older per-tree
 * "tree" children written in Nexus or Newick. The displayable fields, the generated description
 * and the HTML preview all read the tree list through getTree or getTrees. getTree roots the first
 * tree on each call. setTrees and getTrees copy the list itself, so a caller's list is never the
 * document's own.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.io.NewickImporter;
import jebl.evolution.io.NexusImporter;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SimpleRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

/**
 * Document class representing a Rooted Tree.
 */
public class DefaultTreeDocument implements RootedTreeDocument, ExportableDocument, EditableSameTaxaTreesDocument {
    /**
     * Stays null after the no-arg constructor until setTrees or fromXML assigns it, and fromXML
     * replaces it whole.
     */
    private List<Tree> trees;
    private Date created;
    private String treeName;
    private String description;
    /**
     * Built lazily by getDisplayableFields and then reused on later calls.
     */
    private List<DocumentField> fields = null;

    /**
     * Leaves every field null, so setTrees or fromXML must run before getTree, toHTML or toXML.
     */
    public DefaultTreeDocument() {
    }

    /**
     * Creates a DefaultTreeDocument using the given rooted tree
     *
     * @param tree the rooted tree
     */
    public DefaultTreeDocument(RootedTree tree, String treeName, String description, Date created) {
        trees = new ArrayList<Tree>();
        trees.add(tree);
        this.treeName = treeName;
        this.description = description;
        // A null date is replaced by the time of construction.
        this.created = created != null ? created : new Date();
    }

    /**
     * Creates a DefaultTreeDocument using the given tree
     *
     * @param tree the tree
     */
    public DefaultTreeDocument(Tree tree, String treeName, String summary, Date created) {
        // Roots the tree first so that the one-tree constructor always receives a RootedTree.
        this(Utils.rootTheTree(tree), treeName, summary, created);
    }

    public DefaultTreeDocument(Element element) throws XMLSerializationException {
        fromXML(element);
    }

    public void setSource(String format, String fileText) {
        // discarded
    }

    public boolean canExport(Format format) {
        return false;
    }

    public boolean export(Format format, OutputStream to) throws IOException {
        return false;
    }




    public Element toXML() {
        Element root = new Element("TreeDocument");
        root.addContent(new Element("name").setText(treeName));
        root.addContent(new Element("summary").setText(description));
        // Stores the date as epoch milliseconds, which fromXML reads back with Long.parseLong.
        root.addContent(new Element("date").setText("" + created.getTime()));

        // Every tree is written as a single Nexus string, and fromXML recognises this form by its
        // OriginalSource child.
        String sourceString = DefaultPhylogenyDocument.getNexusStringFromTrees(getTrees());
        ImportedFileOriginalText source = ImportedFileOriginalText.Factory.create("nexus", sourceString, -1);
        source.addTo(root);
        return root;
    }

    public void fromXML(Element doc) throws XMLSerializationException {
        treeName = doc.getChildText("name");
        description = doc.getChildText("summary");
        String dateText = doc.getChildText("date");
        try {
            // Long.parseLong throws NumberFormatException for missing or non-numeric text, and
            // that case is ignored. created then keeps its earlier value, which is null when the
            // element constructor is used.
            created = new Date(Long.parseLong(dateText));
        } catch (NumberFormatException e) {
            // ignore.
        }
        // The stored original source takes priority, and the per-tree "tree" children are read
        // only when it is absent.
        Element origElement = doc.getChild("OriginalSource");
        if(origElement != null) {
            ImportedFileOriginalText source = ImportedFileOriginalText.Factory.create(doc);
            try {
                trees = (List<Tree>) source.getTrees();

            } catch (DocumentImportException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            List<Element> children = doc.getChildren("tree");
            trees = new ArrayList<Tree>();
            for(Element child: children) {
                String treeText = child.getText();
                try {
                    Tree tree;
                    // The check is case-insensitive after trimming, so "  #nexus" selects the
                    // Nexus importer and anything else is read as Newick.
                    boolean isNexus = treeText.toUpperCase().trim().startsWith("#NEXUS");
                    if(isNexus) {
                        tree = new NexusImporter(new StringReader(treeText), true, 0L).importNextTree();
                        trees.add(tree);
                    } else {
                        tree = new NewickImporter(new StringReader(treeText), true).importNextTree();
                        trees.add(tree);
                    }
                    // A missing attribute gives Boolean.valueOf(null), which is false, so such
                    // trees keep their rooting.
                    boolean isUnrooted = Boolean.valueOf(child.getAttributeValue("isunrooted"));
                    if(isUnrooted) {
                        if(isNexus) {
                            // should be unrooted already due to NexusImporter.
                            assert !(tree instanceof RootedTree) || ((RootedTree)tree).conceptuallyUnrooted();
                        } else {
                            ((SimpleRootedTree)tree).setConceptuallyUnrooted(true);
                        }
                    }
                } catch(Exception e) {
                    // trees that can't be read are skipped rather than failing the whole document
                    e.printStackTrace();
                    assert(false);
                }
            }

        }
    }

    public List<DocumentField> getDisplayableFields() {
        if(fields == null) {
            fields = new ArrayList<DocumentField>();
            // The code names "ntips", "nnodes" and "height" must match the branches in
            // getFieldValue.
            fields.add(DocumentField.createIntegerField("No. tips", "Number of tips", "ntips"));
            fields.add(DocumentField.createIntegerField("No. nodes", "Number of Nodes", "nnodes"));
            fields.add(DocumentField.createDoubleField("Height", "Tree Height", "height"));
        }
        return fields;
    }

    public Object getFieldValue(String fieldCodeName) {
        // Every value is computed from the first tree, rooted, and an unknown code name returns
        // null.
        if(fieldCodeName.equals("ntips")) {
            return getTree().getExternalNodes().size();
        } else if(fieldCodeName.equals("nnodes")) {
            return getTree().getNodes().size();
        } else if(fieldCodeName.equals("height")) {
            if(getTree().hasHeights()) {
                return getTree().getHeight(getTree().getRootNode());
            }
            // Trees without heights report a height of 0.0 rather than null.
            return 0.0;
        }
        return null;
    }

    public String getName() {
        return treeName;
    }

    public URN getURN() {
        return null;
    }

    /**
     * @return the date and time of the document's creation
     */
    public Date getCreationDate() {
        return created;
    }

    public String getDescription() {
        if (description != null) return description;
        // The tip count comes from the first tree only. For example, three trees whose first tree
        // has 5 tips give "3 trees with 5 tips", and a single tree gives "Tree with 5 tips".
        int nTips = getTree().getExternalNodes().size();
        int numberOfTrees = getTrees().size();
        return (numberOfTrees > 1 ? numberOfTrees + " trees" : "Tree") + " with " + nTips + " tips";
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder();
        // At most the first ten trees are drawn, and a tree with 1000 or more nodes gets no text
        // diagram here. It still appears in the Newick list below.
        for(int i=0; i < Math.min(trees.size(), 10); i++) {
            Tree tree = trees.get(i);
            if(tree.getNodes().size() < 1000) {
                String[] t = Utils.asText(tree, 100);
                html.append("Tree:");
                html.append("<pre>");
                for(String s : t) {
                    html.append("<br>");
                    html.append(s);
                }
                html.append("</pre><br>");
            }
        }
        html.append("<p>In Newick format:</p>");
        html.append("<pre>");
        for(int i=0; i < Math.min(trees.size(), 10); i++) {
            // Each tree is rooted before it is passed to Utils.toNewick, which takes a RootedTree.
            RootedTree rtree = Utils.rootTheTree(trees.get(i));
            html.append("  ");
            html.append(Utils.toNewick(rtree));
            html.append("<br>");
        }
        if(trees.size() > 10){
            // For example, 13 trees list ten and then show "3 more...".
            html.append(trees.size() - 10).append(" more...<br>");
        }
        html.append("</pre><br>");
        return html.toString();
    }

    /**
     * @return the first tree of the document, rooted
     */
    public RootedTree getTree() {
        // Rooting happens on every call, and an empty tree list makes get(0) throw
        // IndexOutOfBoundsException.
        return Utils.rootTheTree(getTrees().get(0));
    }

    public void setTrees(List<? extends Tree> trees) {
        // The list is copied so that later changes to the caller's list do not alter the document.
        this.trees = new ArrayList<Tree>(trees);
    }

    public List<? extends Tree> getTrees() {
        return new ArrayList<Tree>(trees);
    }

}
