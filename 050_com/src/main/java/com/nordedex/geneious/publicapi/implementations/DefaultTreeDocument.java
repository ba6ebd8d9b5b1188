/*
 * Holds one or more phylogenetic trees with a name, description and creation date, and converts
 * them to and from the XML element used to save the document. Saving goes through originalText,
 * which writes the current trees, plus any distance matrix attached to the first tree, as Nexus
 * text and embeds it in the element. Loading reads that embedded source back, or, when it is
 * absent, parses each "tree" child as Nexus or Newick. getTree, the field values and the generated
 * description all read the first tree of the shared list, so an empty list makes them throw.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.io.NexusExporter;
import jebl.evolution.io.NexusImporter;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SimpleRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class DefaultTreeDocument implements ExportableDocument,
        XMLSerializable.OldVersionCompatible, EditableSameTaxaTreesDocument, RootedTreeDocument {
    private List<Tree> trees;
    private Date creationDate;
    private String name;
    private String description;

    private List<DocumentField> displayableFields = null;

    /**
     * Leaves every field null until fromXML fills them; toXML on such an object fails on the null
     * creation date.
     */
    public DefaultTreeDocument() {
    }

    public DefaultTreeDocument(RootedTree tree, String name, String description, Date date) {
        this.trees = new ArrayList<Tree>();
        trees.add(tree);

        this.name = name;
        this.description = description;
        // A null date is replaced by the current time, so a document built here always has a
        // creation date.
        this.creationDate = date != null ? date : new Date();
        
    }

    public DefaultTreeDocument(Tree tree, String name, String description, Date date) {
        // An unrooted tree is rooted with Utils.rootTheTree before the rooted-tree constructor
        // stores it.
        this(Utils.rootTheTree(tree), name, description, date);

    }

    public DefaultTreeDocument(Element e) throws XMLSerializationException {
        this.fromXML(e);
    }

    public void setSource(String source, String sourceType) {
    }

    public boolean canExport(ExportableDocument.Format format) {
        return false;
    }

    public boolean export(ExportableDocument.Format format, OutputStream stream) throws IOException {
        return false;
    }

    public Element toXML() {
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType supportType) {
        Geneious.MajorVersion v6to7 = Geneious.MajorVersion.Version6_0;
        // The result is never below 6.0. For example, if the Nexus text reports an older version,
        // max still returns Version6_0.
        return Geneious.MajorVersion.max(v6to7, originalText().getVersionSupport(supportType));
    }

    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        Element e = new Element("TreeDocument");

        e.addContent(new Element("name").setText(name));
        e.addContent(new Element("summary").setText(description));
        // Stored as milliseconds since the epoch, which fromXML parses back with Long.parseLong.
        e.addContent(new Element("date").setText("" + creationDate.getTime()));

        // The trees are saved as Nexus text instead of per-tree children; fromXML rebuilds them
        // through ImportedFileOriginalText.Factory.create when an OriginalSource child exists.
        this.originalText().addTo(version, e);

        return e;
    }

    private ImportedFileOriginalText originalText() {
        // Rebuilt from the current trees on every call, so both toXML and getVersionSupport
        // re-export the whole tree list.
        return ImportedFileOriginalText.Factory.create("nexus", nexusText(getTrees()), -1);
    }

    private static String nexusText(List<? extends Tree> treesIn) {
        StringWriter sw = new StringWriter();
        NexusExporter nexusExporter = new NexusExporter(sw);
        assert (treesIn != null && treesIn.size() > 0);
        // When assertions are off, a null or empty list still gets past the assert, and the method
        // then returns an empty string.
        if (treesIn != null && treesIn.size() > 0) {

            // Only the first tree's attribute is checked. The matrix is exported before the trees,
            // so it comes first in the Nexus text.
            Object matrixObj = treesIn.get(0).getAttribute("&DistanceMatrix");
            if (matrixObj != null) {
                DistanceMatrix dm = (DistanceMatrix)matrixObj;
                // Taxa are compared as sets. On a mismatch the message gives both sizes and both
                // taxon lists in sorted order.
                if (!new HashSet<Taxon>(dm.getTaxa()).equals(treesIn.get(0).getTaxa())) {
                    throw new IllegalArgumentException("Trees and distance matrix did not contain the same taxa. distanceMatrix taxa.size="+dm.getTaxa().size()+ " tree taxa.size="+treesIn.get(0).getTaxa().size()+"\ndistanceMatrix taxa="+new TreeSet<Taxon>(dm.getTaxa())+"\ntree taxa="+new TreeSet<Taxon>(treesIn.get(0).getTaxa())+"\nThe tree in question is a "+treesIn.get(0).getClass().getSimpleName());
                }
                nexusExporter.exportMatrix(dm);
            }

            try {
                nexusExporter.exportTrees(treesIn);
            } catch (IOException e) {
                // Wrapped as unchecked because nexusText declares no checked exceptions.
                throw new RuntimeException(e);
            }

        }
        // Windows line endings are normalised to "\n", so the same trees give the same text on
        // every platform.
        return sw.toString().replace("\r\n", "\n");
    }

    public void fromXML(Element e) throws XMLSerializationException {
        name = e.getChildText("name");
        description = e.getChildText("summary");
        String dateText = e.getChildText("date");
        try {
            // Long.parseLong(null) also throws NumberFormatException, so a missing or non-numeric
            // date leaves creationDate unchanged, which is null on a fresh object.
            creationDate = new Date(Long.parseLong(dateText));
        } catch (NumberFormatException e1) {/* Just break out if we don't have a date */}

        if (e.getChild("OriginalSource") != null) {
            ImportedFileOriginalText originalText = ImportedFileOriginalText.Factory.create(e);
            try {
                trees = (List<Tree>) originalText.getTrees();
            } catch (DocumentImportException e1) {
                throw new XMLSerializationException(e1);
            }
        } else {

            // Without an OriginalSource child, each "tree" child holds the text of one tree.
            List children = e.getChildren("tree");
            trees = new ArrayList<Tree>();
            for (Object child : children) {
                String treeText = ((Element)child).getText();
                try {
                    // The check ignores case and surrounding whitespace, so "  #nexus ..." is read
                    // as Nexus; any other text goes to the Newick importer.
                    boolean isNexus = treeText.toUpperCase().trim().startsWith( "#NEXUS");
                    Tree tree;
                    if (isNexus) {
                        // Only the first tree in each child's text is imported.
                        NexusImporter importer = new NexusImporter(new StringReader(treeText), true, 0L);
                        tree = importer.importNextTree();
                        trees.add(tree);

                    } else {
                        NewickImporter importer = new NewickImporter(new StringReader(treeText), true);
                        tree = importer.importNextTree();
                        trees.add(tree);

                    }
                    // Boolean.valueOf returns false for a missing attribute, so such trees stay
                    // rooted.
                    boolean isUnrooted = Boolean.valueOf(((Element)child).getAttributeValue("isunrooted"));
                    if (isUnrooted) {
                        if (isNexus) {
                            // the nexus importer is expected to have kept the unrootedness already
                            assert(!(tree instanceof RootedTree) || ((RootedTree)tree).conceptuallyUnrooted() == isUnrooted);
                        } else {
                            ((SimpleRootedTree)tree).setConceptuallyUnrooted(true);
                        }
                    }

                } catch (Exception e1) {
                    // A child whose text fails to parse is not added. The error is printed and
                    // loading goes on with the next child; with assertions enabled, an
                    // AssertionError is raised instead.
                    e1.printStackTrace();
                    assert(false);
                }
            }
        }

    }

    public List<DocumentField> getDisplayableFields() {
        if(displayableFields == null) {
            displayableFields = new ArrayList<DocumentField>();
            // The third argument of each field is the key that getFieldValue matches.
            displayableFields.add(DocumentField.createIntegerField("No. tips", "Number of tips", "ntips"));
            displayableFields.add(DocumentField.createIntegerField("No. nodes", "Number of Nodes", "nnodes"));
            displayableFields.add(DocumentField.createDoubleField("Height", "Tree Height", "height"));
        }
        return displayableFields;
    }

    public Object getFieldValue(String s) {
        if(s.equals("ntips")) {
            // Every value is computed from getTree, which means the first tree only, re-rooted on
            // each call.
            return getTree().getExternalNodes().size();
        }
        if(s.equals("nnodes")) {
            return getTree().getNodes().size();
        }
        if(s.equals("height")) {
            if(getTree().hasHeights()) {
                return getTree().getHeight(getTree().getRootNode());
            }else{
                // A tree without heights reports 0.0 rather than null.
                return 0.0;
            }
        }
        // Any key other than the three listed above returns null.
        return null;
    }

    public String getName() {
        return name;
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDescription() {
        if(description != null) {
            return description;
        }
        int ntips = getTree().getExternalNodes().size();
        int nTrees = getTrees().size();

        // The tip count comes from the first tree. For example, 3 trees whose first has 12 tips
        // gives "3 trees with 12 tips", and a single tree gives "Tree with 12 tips".
        return (nTrees > 1 ? nTrees + " trees" : "Tree") + " with " + ntips + " tips";
    }

    public String toHTML() {

        StringBuilder html = new StringBuilder();
        // At most the first 10 trees are shown. A tree with 1000 or more nodes gets no text
        // drawing but still appears in the Newick list below.
        for (int i = 0; i < Math.min(trees.size(), 10); i++) {
            Tree tree = trees.get(i);
            if (tree.getNodes().size() < 1000) {
                String[] treeLines = Utils.asText(tree, 100);
                html.append("Tree:");
                html.append("<pre>");
                for (String line : treeLines) {
                    html.append("<br>");
                    html.append(line);
                }
                html.append("</pre><br>");
            }
        }
        html.append("<p>In Newick format:</p>");
        html.append("<pre>");
        for (int i = 0; i < Math.min(trees.size(), 10); i++) {
            // Each tree is rooted before conversion because Utils.toNewick is given a RootedTree.
            RootedTree tree = Utils.rootTheTree(trees.get(i));
            html.append("  ");
            html.append(Utils.toNewick(tree));
            html.append("<br>");
        }
        if(trees.size() > 10) {
            // For example, 13 trees print the first 10 and then "3 more...".
            html.append(trees.size() - 10).append(" more...<br>");
        }
        html.append("</pre><br>");
        return html.toString();
    }

    public RootedTree getTree() {
        // Throws if the list is empty.
        Tree aRootedTree = getTrees().get(0);
        if (aRootedTree instanceof RootedTree) {
            // pass the conceptual unrootedness through so it is kept
            return Utils.rootTheTree(aRootedTree, ((RootedTree)aRootedTree).conceptuallyUnrooted());
        } else {
            return Utils.rootTheTree(aRootedTree);
        }
    }

    public void setTrees(List<? extends Tree> newtrees) {
        // Copies the caller's list, so later changes to it do not reach this document.
        this.trees = new ArrayList<Tree>(newtrees);
    }

    public List<? extends Tree> getTrees() {
        // Returns a copy, so callers must go through setTrees to change the stored trees.
        return new ArrayList<Tree>(trees);
    }
}
