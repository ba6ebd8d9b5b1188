package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.trees.RootedTree;

import org.jdom.Element;

/**
 * Saves the original text of imported nexus, newick and clustal files.
 *
 * Attached to the XMLElement of PluginDocument via the methods get(Element) and add(Element)
 *
 * To extract single alignments and trees in multi documents, use the get(BlockReaderCallback) method.
 *
 */
public class ImportedFileOriginalText {

    public static final String NEXUS_FORMAT = "nexus";

    public static final String NEWICK_FORMAT = "newick";

    public static final String CLUSTAL_FORMAT = "clustal";

    public final String sourceText;
    public final String sourceFormat;
    public final int ordinalNumber;  // position in the file where document is located

    ImportedFileOriginalText(String format, String fileText, int ordinalNumber) {
        this.sourceText = fileText;
        this.sourceFormat = format;
        this.ordinalNumber = ordinalNumber;
    }

    ImportedFileOriginalText(Element origElement) {
        sourceFormat = origElement.getChildText("format");
        // Throws NumberFormatException when the "ordinal" child is missing or is not a whole
        // number.
        ordinalNumber = new Integer(origElement.getChildText("ordinal")).intValue();
        sourceText = origElement.getChildText("text");
    }

    /** i.e. get from a document */
    static ImportedFileOriginalText get(Element doc) {
        Element origElement = doc.getChild("OriginalSource");
        if (origElement != null) {
            return new ImportedFileOriginalText(origElement);
        } else {
            return null;  // not imported orig file
        }
    }

    /** i.e. add to a document */
    public void add(Element root) {
        Element src = new Element("OriginalSource");
        Utilities.addTextElement(src, "format", sourceFormat);
        // Written as decimal text so the Element constructor can parse it back with Integer.
        Utilities.addTextElement(src, "ordinal", "" + ordinalNumber);
        Utilities.addTextElement(src, "text", sourceText);
        root.addContent(src);
    }

    List<RootedTree> getTrees() {
        if (sourceFormat.equals(NEXUS_FORMAT)) {
            // One-slot array lets the anonymous callback pass its result out, since captured
            // locals must be final. It stays null if no trees block is delivered.
            final Object tA[] = new Object[] { null };
            NexusDocumentImporter.getBlock(new StringReader(sourceText), ordinalNumber, new BlockReaderCallback() {
                public boolean wantTrees() { return true; }
                public boolean wantAlign() { return false; }
                public void setTrees(List<RootedTree> trees) { tA[0] = trees; }
                public void setAlignments(List<Sequence> alignments) { }
            });
            return (List<RootedTree>)tA[0];
        } else if (sourceFormat.equals(NEWICK_FORMAT)) {
            // Only the first tree of the text is returned, even if the text holds several.
            List<RootedTree> l = new ArrayList<RootedTree>(1);
            l.add(NewickDocumentImporter.getTree(sourceText));
            return l;
        } else {
            return null;
        }
    }

    public List<Sequence> getAlignments() {
        if (sourceFormat.equals(NEXUS_FORMAT)) {
            final Object aA[] = new Object[] { null };
            NexusDocumentImporter.getBlock(new StringReader(sourceText), ordinalNumber, new BlockReaderCallback() {
                public boolean wantTrees() { return false; }
                public boolean wantAlign() { return true; }
                public void setTrees(List<RootedTree> trees) { }
                public void setAlignments(List<Sequence> alignments) { aA[0] = alignments; }
            });
            return (List<Sequence>)aA[0];
        } else {
            // Clustal alignments are only reachable through get(BlockReaderCallback).
            return null;
        }
    }

    /**
     * Do your best to only read in text to get what you need.
     * It's a callback so the code (Reader Block) that we might be calling doesn't have to be rewritten.
     */
    public void get(BlockReaderCallback callback) {
        if (sourceFormat.equals(NEXUS_FORMAT)) {
            NexusDocumentImporter.getBlock(new StringReader(sourceText), ordinalNumber, callback);
        } else if (sourceFormat.equals(CLUSTAL_FORMAT)) {
            // Clustal text yields only alignments, so setTrees is never called for it.
            if (callback.wantAlign()) {  // this is what clustal supports
                try {
                    List<Sequence> seqs = ClustalDocumentImporter.getAlignmentSequences(sourceText);
                    callback.setAlignments(seqs);
                } catch (DocumentImportException e) {
                    // With assertions off a parse failure is ignored and the callback receives
                    // nothing.
                    assert false : "bug";
                }
            }
        }
    }

    /**
     * wantTrees and wantAlign may be asked several times while one block is read, so they should
     * give the same answer each time.
     */
    public interface BlockReaderCallback {
        boolean wantTrees();
        boolean wantAlign();
        void setTrees(List<RootedTree> trees);
        void setAlignments(List<Sequence> alignments);
    }

}
