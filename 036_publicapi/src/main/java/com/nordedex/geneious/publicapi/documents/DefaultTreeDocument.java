/*
 * Wraps one rooted tree as a document that can be saved to XML, restored, shown as HTML and
 * summarised by tip count, node count and height columns. When source text was recorded, toElement
 * saves that text. Otherwise it saves the tree as a Newick string, and fromElement restores
 * whichever form it finds. Export writes the recorded text unchanged.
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

public class DefaultTreeDocument implements PluginDocument, TreeDocument, Exportable {

    /**
     * Always rooted: the Tree constructor roots its argument with rootTheTree before delegating.
     */
    private RootedTree tree;
    LocalCreated mandatoryFields;
    private String treeName;
    private String summary;
    /**
     * Set by setSource or by fromElement when the XML carries original source.
     */
    private ImportedFileOriginalText source = null;

    /**
     * Newick text used for the older "tree" element when no source is recorded.
     */
    private String asText() {
        return jebl.evolution.trees.Utils.toNewick(tree);
    }

    /**
     * Leaves all fields null until fromElement fills them.
     */
    public DefaultTreeDocument() {
    }

    public DefaultTreeDocument(RootedTree tree, String treeName, String summary, Date created) {
        this.tree = tree;
        this.treeName = treeName;
        this.summary = summary;
        mandatoryFields = new LocalCreated(created);
    }

    public DefaultTreeDocument(Tree tree, String treeName, String summary, Date created) {
        this(jebl.evolution.trees.Utils.rootTheTree(tree), treeName, summary, created);
    }

    public void setSource(String format, String fileText) {
        // Records text of any format, with -1 as the block number.
        source = new ImportedFileOriginalText(format, fileText, -1);
    }

    public boolean canExport(Format format) {
        return source != null && format == Format.NEWICK && source.equals("newick");
    }

    /**
     * Flushes but does not close, so the caller's stream stays open for more output.
     */
    public boolean export(Format format, OutputStream to) throws IOException {
        if (!canExport(format)) return false;
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(to);
        outputStreamWriter.write(source.sourceText);
        outputStreamWriter.flush();
        return true;
    }

    /**
     * The form stored here decides which branch fromElement takes when reading it back.
     */
    public Element toElement() {
        Element root = new Element("TreeDocument");
        Utilities.addTextElement(root, "name", treeName);
        Utilities.addTextElement(root, "summary", summary);
        mandatoryFields.add(root);
        // we can store the tree the old way, or using the OriginalSource mechanism.
        if (source != null) {
            source.add(root);
        } else {
            Utilities.addTextElement(root, "tree", asText());
        }
        return root;
    }


    public void fromElement(Element doc) {
        treeName = doc.getChildText("name");
        summary = doc.getChildText("summary");
        mandatoryFields = new LocalCreated(doc);

        // The presence of an OriginalSource child chooses the path. The first tree of that source
        // is taken and cast, so it must be a RootedTree.
        Element origElement = doc.getChild("OriginalSource");
        if (origElement != null) {
            source = ImportedFileOriginalText.get(doc);
            tree = (RootedTree) source.getTrees().get(0);
        } else {            // ye olde method
            String treeText = doc.getChildText("tree");
            try {
                // If parsing throws, the exception is only reported by the assertion, and tree
                // keeps its previous value.
                tree = new NewickImporter(new StringReader(treeText), true).importNextTree();
            } catch (Exception e) {
                assert false;
            }
        }
    }


    /**
     * Built on the first call; every later call returns this same list instance.
     */
    private List<DocumentField> fields = null;

    public List<DocumentField> getDisplayableFields() {
        if (fields == null) {
            fields = new ArrayList<DocumentField>();
            fields.add(DocumentField.createIntegerField("No. tips", "Number of tips", "ntips"));
            fields.add(DocumentField.createIntegerField("No. nodes", "Number of Nodes", "nnodes"));
            fields.add(DocumentField.createDoubleField("Height", "Tree Height", "height"));
        }
        return fields;
    }

    /**
     * Codes match those in getDisplayableFields, and the results autobox to Integer, Integer and
     * Double to fit the field types. An unknown code returns null.
     */
    public Object getFieldValue(String code) {
        if (code.equals("ntips"))
            return tree.getExternalNodes().size();
        else if (code.equals("nnodes"))
            return tree.getNodes().size();
        else if (code.equals("height"))
            return tree.getHeight(tree.getRootNode());
        return null;
    }

    public String getName() {
        return treeName;
    }

    public URN getURN() {
        return null;
    }

    public Date creationDate() {
        return mandatoryFields.created;
    }

    /**
     * Without a summary, the result counts tips, e.g. "Tree A (12 tips)".
     */
    public String getSummary() {
        if (summary != null) return summary;
        int nTips = tree.getExternalNodes().size();
        return treeName + " (" + nTips + " tips)";
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder();
        String[] t = Utils.asText(tree, 100);
        html.append("Tree:");
        html.append("<pre>");
        for (String s : t) {
            html.append("<br>");
            html.append(s);
        }
        html.append("</pre>");
        return html.toString();
    }

    public RootedTree getTree() {
        return tree;
    }
}
