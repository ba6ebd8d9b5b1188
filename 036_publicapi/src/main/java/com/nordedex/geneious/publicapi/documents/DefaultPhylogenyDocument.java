/*
 * Holds a phylogenetic result made of trees plus the aligned sequences they were built from, and
 * keeps the NEXUS text it came from so that text can be exported unchanged. toElement saves the
 * name, summary, creation data and source text. When no source was recorded, it first generates
 * NEXUS from the sequences and trees. fromElement reads those back and hands the document itself
 * to the stored source as a block-reader callback, whose tree and alignment setters refill it.
 * getSequences wraps the library sequences as plain nucleotide or amino-acid sequences, and
 * similarity, HTML rendering and the displayable column all work from that list.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.core.Percentage;
import com.nordedex.geneious.publicapi.core.URN;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.geneious.publicapi.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.io.NexusExporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;

import org.jdom.Element;

public class DefaultPhylogenyDocument implements PluginDocument, PhylogenyDocument, Exportable, ImportedFileOriginalText.BlockReaderCallback {

    /**
     * Leaves every field null. toElement, creationDate and getSequences dereference them, so
     * fromElement has to run before those.
     */
    public DefaultPhylogenyDocument() {
    }

    /**
     * Trees as given to the constructor or delivered through setTrees.
     */
    private List<? extends Tree> trees;
    private List<Sequence> alignedSequences;
    private String name;
    private String summary;
    /**
     * Holds the creation date that creationDate returns; it is rebuilt from the XML in
     * fromElement.
     */
    private LocalCreated mandatory;
    /**
     * Original file text, null until setSource records NEXUS text. canExport stays false while it
     * is null.
     */
    private ImportedFileOriginalText source = null;

    public DefaultPhylogenyDocument(List<? extends Tree> trees, List<Sequence> alignments,
                                    String name, String summary) {
        this.trees = trees;
        this.alignedSequences = alignments;
        this.name = name;
        this.summary = summary;
        mandatory = new LocalCreated();
    }

    /**
     * Only NEXUS text is kept: any other format string leaves source as it was, and a null format
     * throws NullPointerException. toElement passes -1 as the block number when the text was
     * generated here rather than imported.
     */
    public void setSource(String format, String fileText, int nexusBlockNumber) {
        if (format.equals("nexus")) {
            source = new ImportedFileOriginalText(format, fileText, nexusBlockNumber);
        }
    }

    public List<? extends Tree> getTrees() {
        return trees;
    }

    public boolean canExport(Format format) {
        return source != null && format == Format.NEXUS;
    }

    /**
     * Writes the stored text verbatim, not a fresh export of the current trees. Closing the writer
     * also closes the caller's stream, so nothing more can be written to it afterwards.
     */
    public boolean export(Format format, OutputStream to) throws IOException {
        if (!canExport(format)) return false;
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(to);
        outputStreamWriter.write(source.sourceText);
        outputStreamWriter.close();
        return true;
    }


    /**
     * Minimal read-only sequence: the description is always empty and the annotation list is null,
     * so consumers must handle a null list.
     */
    class SimpleSequence implements com.nordedex.geneious.publicapi.sequence.Sequence {
        private String seq;
        private String name;

        SimpleSequence(String name, String seq) {
            this.name = name;
            this.seq = seq;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return "";
        }

        public String getSequenceString() {
            return seq;
        }

        public List<SequenceAnnotation> getSequenceAnnotations() {
            return null;
        }
    }

    /**
     * Adds nothing but the interface, so consumers can tell nucleotide from amino-acid sequences
     * with instanceof.
     */
    class SimpleSeqNuc extends SimpleSequence implements NucleotideSequence {
        SimpleSeqNuc(String name, String seq) {
            super(name, seq);
        }
    }

    class SimpleSeqAmino extends SimpleSequence implements AminoAcidSequence {
        SimpleSeqAmino(String name, String seq) {
            super(name, seq);
        }
    }

    public List<com.nordedex.geneious.publicapi.sequence.Sequence> getSequences() {

        List<com.nordedex.geneious.publicapi.sequence.Sequence> seqs =
                new ArrayList<com.nordedex.geneious.publicapi.sequence.Sequence>(alignedSequences.size());
        for (jebl.evolution.sequences.Sequence jeblSequence : alignedSequences) {
            String name = null;
            // Uses the taxon name when there is one. Otherwise it combines the document name with
            // the position indexOf reports, which is zero-based and is the first equal entry. For
            // example, a taxonless third sequence in document "Primates" becomes "Primates
            // sequence 2".
            if (jeblSequence.getTaxon() != null) {
                name = jeblSequence.getTaxon().getName();
            } else {
                name = this.name + " sequence " + alignedSequences.indexOf(jeblSequence);
            }
            // Any sequence type other than AMINO_ACID, including null, is treated as nucleotide.
            if (jeblSequence.getSequenceType() == SequenceType.AMINO_ACID) {
                seqs.add(new SimpleSeqAmino(name, jeblSequence.getString()));
            } else {
                seqs.add(new SimpleSeqNuc(name, jeblSequence.getString()));
            }

        }
        return seqs;
    }


    /**
     * Builds a new alignment over the current sequence list on every call.
     */
    public Alignment getALignment() {
        return new BasicAlignment(alignedSequences);
    }

    public String getDescription() {
        return "";
    }

    /**
     * Writes name, summary, creation fields and then the source text. Without a source, NEXUS is
     * generated with the sequences first and the trees second, then recorded through setSource.
     * Later calls and export reuse it, and canExport becomes true for NEXUS.
     */
    public Element toElement() {
        Element root = new Element("PhylogenyDocument");
        Utilities.addTextElement(root, "name", name);
        Utilities.addTextElement(root, "summary", summary);
        mandatory.add(root);
        if (source == null) {
            try {
                StringWriter writer = new StringWriter();
                NexusExporter exporter = new NexusExporter(writer);
                exporter.exportSequences(alignedSequences);
                exporter.exportTrees(trees);
                setSource("nexus", writer.toString(), -1);
            } catch (IOException e) {
                assert false : e.getMessage();
            }
        }
        source.add(root);
        return root;

    }

    /**
     * Tells the stored source to deliver trees; wantAlign below does the same for alignments, so
     * both are always restored.
     */
    public boolean wantTrees() {
        return true;
    }

    /**
     * Receives the rooted trees parsed from the stored block.
     */
    public void setTrees(List<RootedTree> trees) {
        this.trees = trees;
    }

    public boolean wantAlign() {
        return true;
    }

    public void setAlignments(List<Sequence> alignments) {
        this.alignedSequences = alignments;
    }


    /**
     * source.get(this) re-parses the stored text and delivers trees and sequences through the
     * callback methods. With no stored source, trees and alignedSequences keep their previous
     * values, which are null on a new instance.
     */
    public void fromElement(Element doc) {

        name = doc.getChildText("name");
        summary = doc.getChildText("summary");
        mandatory = new LocalCreated(doc);
        source = ImportedFileOriginalText.get(doc);
        if (source != null) {
            source.get(this);
        } else {
            assert false : "no source is a bug";
        }
    }

    /**
     * Offers one column, and its code has to match the "percentage_similarity" string that
     * getFieldValue tests.
     */
    public List<DocumentField> getDisplayableFields() {
        ArrayList<DocumentField> fields = new ArrayList<DocumentField>();
        fields.add(SequenceAlignment.Utils.getPercentageSimilarityField());
        return fields;
    }

    /**
     * Scales the helper's fraction by 100, so 0.875 becomes 87.5.
     */
    private Percentage getPercentageSimilarity() {
        double similarity = SequenceAlignment.Utils.getPercentageSimilarity(getSequences());
        return new Percentage(100 * similarity, 1);
    }

    public Object getFieldValue(String code) {

        // Any other code gives null; a null code throws NullPointerException.
        if (code.equals("percentage_similarity")) {
            return getPercentageSimilarity();
        }

        return null;
    }


    public String getName() {
        return this.name;
    }

    public URN getURN() {
        return null;
    }

    public Date creationDate() {
        return mandatory.created;
    }

    /**
     * Falls back to the name when no summary was given.
     */
    public String getSummary() {
        return summary != null ? summary : name;
    }

    public String toHTML() {
        StringBuilder html = new StringBuilder();
        // The text drawing appears only for exactly one tree, so the loop below runs once. 100 is
        // passed to asText as the width.
        if (trees.size() == 1) {
            for (Tree tree : trees) {
                String[] t = jebl.evolution.trees.Utils.asText(tree, 100);
                html.append("Tree:");
                html.append("<pre>");
                for (String s : t) {
                    html.append("<br>");
                    html.append(s);
                }
                html.append("</pre><br>");
            }
        }
        // simple newick list too.
        html.append("<pre>");
        // Every tree is rooted with rootTheTree before its Newick string is written, one per line.
        // An empty tree list leaves an empty block.
        for (Tree tree : trees) {
            RootedTree rtree = jebl.evolution.trees.Utils.rootTheTree(tree);
            html.append("  ");
            html.append(jebl.evolution.trees.Utils.toNewick(rtree));
            html.append("<br>");
        }
        html.append("</pre><br>");

        html.append("Sequences:");
        html.append(SequenceAlignment.Utils.toHTMLFragment(this));
        return html.toString();
    }
}
