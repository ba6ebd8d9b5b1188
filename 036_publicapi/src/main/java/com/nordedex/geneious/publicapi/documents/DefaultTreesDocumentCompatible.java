/*
 * Holds a named set of rooted trees. It saves them to XML either as recorded source text or as a
 * list of Newick strings, restores from either form, lists each tree as HTML with its weight, and
 * exports the recorded NEXUS text unchanged.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

public class DefaultTreesDocumentCompatible implements PluginDocument, CompatibleTreeSetDocument, Exportable {

    /**
     * Filled by the constructor, from the recorded source, or by parsing stored Newick strings.
     */
    private List<RootedTree> trees;
    private LocalCreated mandatory = null;
    private String treeSetName;
    private ImportedFileOriginalText source = null;

    public DefaultTreesDocumentCompatible() {

    }


    public DefaultTreesDocumentCompatible(List<RootedTree> trees, String treeName, Date created)
    {
        this.trees = trees;
        treeSetName = treeName;
        mandatory = new LocalCreated(created);
    }

    /**
     * Records text of any format here; canExport still requires NEXUS.
     */
    public void setSource(String format, String fileText, int nexusBlockNumber) {
        source = new ImportedFileOriginalText(format, fileText, nexusBlockNumber);
    }

    public boolean canExport(Format format) {
        return source != null && format == Format.NEXUS && source.equals("nexus");
    }

    /**
     * Flushes without closing, leaving the caller's stream open.
     */
    public boolean export(Format format, OutputStream to) throws IOException {
        if (!canExport(format)) return false;
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(to);
        outputStreamWriter.write(source.sourceText);
        outputStreamWriter.flush();
        return true;
    }

    /**
     * Without a source, the trees are written as one "tree" element per tree inside a "trees"
     * element.
     */
    public Element toElement() {
        Element root = new Element("CompatibleTreeSetDocument");
        Utilities.addTextElement(root, "name", treeSetName);
        mandatory.add(root);
        if (source != null) {
            source.add(root);
        } else {
            // write in oldnewick format
            Element etrees = new Element("trees");
            for (RootedTree tree : trees) {
                Utilities.addTextElement(etrees, "tree", jebl.evolution.trees.Utils.toNewick(tree));
            }
            root.addContent(etrees);
        }
        return root;
    }


    public void fromElement(Element doc) {
        treeSetName = doc.getChildText("name");
        mandatory = new LocalCreated(doc);
        // A null result means no source was stored, so the trees come from the "trees" element. If
        // that element is also absent, getChildren throws NullPointerException.
        source = ImportedFileOriginalText.get(doc);
        if (source != null) {
            trees = source.getTrees();
        } else {
            trees = new ArrayList<RootedTree>();
            Element etrees = doc.getChild("trees");
            for (Element t : etrees.getChildren("tree")) {
                try {
                    RootedTree r = new NewickImporter(new StringReader(t.getText()), true).importNextTree();
                    trees.add(r);
                } catch (Exception e) {
                    // A tree that fails to parse is left out, so the restored list can be shorter
                    // than the one saved.
                    assert false;
                }
            }
        }
    }

    /**
     * No columns: callers receive null rather than an empty list.
     */
    public List<DocumentField> getDisplayableFields() {
        return null;
    }

    public Object getFieldValue(String code) {
        return null;
    }


    public String getName() {
        return treeSetName;
    }

    public URN getURN() {
        return null;
    }

    public Date creationDate() {
        return mandatory.created;
    }

    /**
     * For example, "Bootstrap (100 Trees)".
     */
    public String getSummary() {
        return treeSetName + " (" + trees.size() + " Trees)";
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder();
        int n = 0;
        // Trees are numbered from 1. A "weight" attribute, when present, must be a Float or the
        // cast fails.
        for (RootedTree tree : trees) {
            n++;
            html.append("" + n + ") ");
            Float w = (Float) tree.getAttribute("weight");
            if (w != null) {
                html.append(" [weight " + w + "] ");
            }
            String[] t = Utils.asText(tree, 100);
            html.append("<br><pre>");
            for (String s : t) {
                html.append(s);
                html.append("<br>");
            }
            html.append("</pre>");
        }
        return html.toString();
    }

    /**
     * Returns the internal list itself, so changes made by callers reach the document.
     */
    public List<? extends Tree> getTrees() {
        return trees;
    }
}
