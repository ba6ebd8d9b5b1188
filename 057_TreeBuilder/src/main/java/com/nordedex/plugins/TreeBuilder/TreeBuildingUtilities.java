/*
 * Builds a phylogenetic tree document from selected sequence documents and sequence lists.
 * buildOptions sets up alignment and tree-building child options from the same inputs.
 * createTreeDocuments then resolves duplicate names by renaming or throwing, and converts the
 * inputs to JEBL sequences. It aligns them pairwise with Needleman–Wunsch, builds the tree, copies
 * sequence attributes onto its nodes, optionally reroots at an outgroup and wraps the result. The
 * options must hold the "alignment" and "treeBuilding" children that buildOptions adds, because
 * buildTreeFromOptions fetches them by those keys and casts them.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.distances.CannotBuildDistanceMatrixException;
import jebl.evolution.graphs.Node;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.MutableRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.ProgressListener;

/**
 * Static helpers only; each call works from its arguments and keeps no state between calls.
 */
class TreeBuildingUtilities {

    /**
     * Returns options object given a list of documents. This will add taxa options based on the names of the documents.
     * @param alphabet the type of sequence to base tree on
     * @param seqDocs the sequence documents to use in compiling taxa options
     * @return a new options object with tree building taxa options.
     */
    static Options buildOptions(SequenceDocument.Alphabet alphabet, AnnotatedPluginDocument... seqDocs) throws DocumentOperationException {
        Options options = new Options(TreeBuilderPlugin.class);

        // Sequence lists are expanded into their member sequences of the given alphabet, so the
        // tree options see every individual sequence and not just the selected documents.
        List<SequenceDocument> sequenceDocuments = collectSequenceDocuments(alphabet, seqDocs);
        options.addChildOptions("alignment", "Tree Alignment Options", "", new AlignmentOptions(alphabet, true, "Tree Alignment Options", false, false, false));
        options.addChildOptions("treeBuilding", "Tree Builder Options", "", new TreeBuilderOptions(sequenceDocuments, false, null));

        return options;
    }

    /**
     * The duplicate-name check runs before the sequences are collected, so any renaming it does
     * has happened by the time the names are read. A null tree result gives null rather than an
     * empty list.
     */
    static List<AnnotatedPluginDocument> createTreeDocuments(SequenceDocument.Alphabet alphabetType,
                                     AnnotatedPluginDocument[] rawInputDocuments,
                                     ProgressListener progressListener,
                                     Options options
    ) throws DocumentOperationException {

        checkDuplicateNames(alphabetType, rawInputDocuments);

        List<Sequence> sequences = collectJeblSequences(alphabetType, rawInputDocuments);
        PluginDocument result = buildTreeDocument(sequences, progressListener, options);
        return result == null ? null : Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(result));
    }

    private static PluginDocument buildTreeDocument(List<Sequence> jeblSequences,
                                                   ProgressListener progress, Options options) throws DocumentOperationException {
        try {
            return buildTreeFromOptions(options, progress, jeblSequences);
        } catch (CannotBuildDistanceMatrixException ex) {
            throw new DocumentOperationException(ex.getMessage(), ex);
        }
    }

    private static List<Sequence> collectJeblSequences(SequenceDocument.Alphabet alphabetType, AnnotatedPluginDocument[] rawInputDocuments) throws DocumentOperationException {
        List<Sequence> jeblSequences = new ArrayList<Sequence>();
        for(AnnotatedPluginDocument annotatedPluginDocument : rawInputDocuments) {
            PluginDocument document = annotatedPluginDocument.getDocument();
            // Inputs are expected to be either single sequences or sequence lists; anything that
            // is not a SequenceDocument is cast to SequenceListDocument.
            if(document instanceof SequenceDocument) {
                Sequence sequence = SequenceUtilities.asJeblSequence((SequenceDocument) document);
                // Each displayable field value is stored as a sequence attribute so that
                // copyAttributesToNodes can later put it on the matching tree node.
                for(DocumentField field : annotatedPluginDocument.getDisplayableFields()) {
                    sequence.setAttribute(field.getName(), annotatedPluginDocument.getFieldValue(field));
                }
                jeblSequences.add(sequence);
            }
            else {
                // Sequences taken from a list carry no field attributes, unlike standalone
                // sequence documents.
                for(SequenceDocument sequence : selectSequences((SequenceListDocument)document, alphabetType)) {
                    jeblSequences.add(SequenceUtilities.asJeblSequence(sequence));
                }
            }
        }

        return jeblSequences;
    }

    private static List<SequenceDocument> collectSequenceDocuments(SequenceDocument.Alphabet alphabetType, AnnotatedPluginDocument[] rawInputDocuments) throws DocumentOperationException {
        List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>();
        for(AnnotatedPluginDocument annotatedPluginDocument : rawInputDocuments) {
            PluginDocument document = annotatedPluginDocument.getDocument();
            if(document instanceof SequenceDocument) {
                sequenceDocuments.add((SequenceDocument)document);
            } else {
                for(SequenceDocument sequence : selectSequences((SequenceListDocument)document, alphabetType)) {
                    sequenceDocuments.add(sequence);
                }
            }
        }
        return sequenceDocuments;
    }

    static List<? extends SequenceDocument> selectSequences(SequenceListDocument alignment, SequenceDocument.Alphabet alphabet) {
        // Any alphabet other than NUCLEOTIDE, null included, selects the amino-acid sequences.
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? alignment.getNucleotideSequences() : alignment.getAminoAcidSequences();
    }

    private static void checkDuplicateNames(SequenceDocument.Alphabet alphabetType, AnnotatedPluginDocument[] rawInputDocuments) throws DocumentOperationException {
        DocumentNameDeduplicator documentNameDeduplicator = new DocumentNameDeduplicator(rawInputDocuments, alphabetType);

        // With no duplicates the inputs are left untouched and no dialog is shown.
        if(!documentNameDeduplicator.hasDuplicates()) {
            return;
        }

        // The exception is built up front so that both refusal paths below throw the same message
        // listing the duplicated names.
        DocumentOperationException ex = new DocumentOperationException("Operation cannot be performed because some of the selected sequences have identical names (" +
                StringUtilities.humanJoin(documentNameDeduplicator.getDuplicateNames()) + ")." +
                    " Please rename the sequence(s) and try again.");

        // Scripts rename without asking; otherwise the user must agree, and duplicates within lists cannot be renamed
        if(!PrivateApiUtilities.isRunningFromScript() && (documentNameDeduplicator.hasListDuplicates() || !confirmRenameSequences())) {
           throw ex;
        }

        documentNameDeduplicator.renameDuplicates();

    }

    private static boolean confirmRenameSequences() {
        // Returns true only when the user chooses Yes; No leads checkDuplicateNames to throw.
        return Dialogs.showYesNoDialog("Some of these sequences have identical names. In order to perform this operation, there must be no duplicate names. Do you wish rename the original sequences to contain no duplicates?",
                "Duplicate Names Encountered", null, Dialogs.DialogIcon.QUESTION);
    }

    private static PluginDocument buildTreeFromOptions(Options options, ProgressListener listener, List<Sequence> sequences) throws CannotBuildDistanceMatrixException {
        // These casts rely on the child option keys and types that buildOptions registers.
        AlignmentOptions alignmentOptions = (AlignmentOptions)options.getChildOptions().get("alignment");
        final Scores alignmentScores = alignmentOptions.getScores();
        final Boolean FREE_END_GAPS = alignmentOptions.isFreeGapAtEnds();
        TreeBuilderOptions treeOptions = (TreeBuilderOptions)options.getChildOptions().get("treeBuilding");
        // Gap penalties are cast to float for the linear-space affine aligner, and end gaps cost
        // nothing when the free-end-gaps option is on.
        final NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(alignmentScores,
                (float)alignmentOptions.getOpenGapPenalty(), (float)alignmentOptions.getExtendGapPenalty(), FREE_END_GAPS);
        TreeBuilderFactory.Method treeMethod = AbstractTreeBuildOperation.getTreeBuildingMethod(options);

        // The result carries both the built tree and the distance matrix computed from the
        // pairwise alignments under the chosen distance model.
        AlignmentTreeBuilderFactory.Result tree = AlignmentTreeBuilderFactory.build(sequences, treeMethod, aligner, listener, treeOptions.getDistanceModel());

        final Tree rawTree = tree.tree;
        // Attributes are copied onto the unrooted tree's nodes before any rerooting, so the
        // outgroup tree is built from nodes that already carry them.
        copyAttributesToNodes(sequences, rawTree);
        final Tree rootedTree = rootTreeAtOutgroup(options, sequences, treeMethod, tree, rawTree);
        // The distance matrix travels with the tree as an attribute under "&DistanceMatrix".
        rootedTree.setAttribute("&DistanceMatrix", tree.distance);
        StringBuilder description = describeSequences(sequences);
        return new TreeBuilderDocument(rootedTree, description.toString(), options);
    }

    private static StringBuilder describeSequences(List<Sequence> sequences) {
        // For sequences named A and B this gives "tree of 2 sequences: A B".
        StringBuilder description = new StringBuilder("tree of " + sequences.size() + " sequences:");
        for(Sequence s : sequences) {
            description.append(" ").append(s.getTaxon().getName());
        }
        return description;
    }

    private static Tree rootTreeAtOutgroup(Options options, List<Sequence> sequences, TreeBuilderFactory.Method treeMethod, AlignmentTreeBuilderFactory.Result tree, Tree rawTree) {
        final String outgroup = options.getValueAsString("treeBuilding.outgroup");
        final int outgroupIndex = indexOfTaxon(sequences, outgroup);
        final Tree rootedTree;
        // Rooted methods keep their own root, and a missing or unknown outgroup (index -1) also
        // leaves the tree as built.
        if(outgroupIndex < 0 || TreeBuilderFactory.isRootedMethod(treeMethod)) {
            rootedTree = rawTree;
        }
        else {
            final Taxon rootTaxon = sequences.get(outgroupIndex).getTaxon();
            // tree.tree is the same object as rawTree; the new rooted tree is rooted at the
            // outgroup taxon's node.
            rootedTree = new MutableRootedTree(rawTree, tree.tree.getNode(rootTaxon));
        }
        return rootedTree;
    }

    private static void copyAttributesToNodes(List<Sequence> sequences, Tree rawTree) {
        for(Sequence s : sequences) {
            final Node node = rawTree.getNode(s.getTaxon());
            // Taxa with no node in the tree are skipped instead of failing.
            if(node != null) {
                for(String attrName : s.getAttributeNames()) {
                    node.setAttribute(attrName, s.getAttribute(attrName));
                }
            }
        }
    }

    /**
     * Returns the index of the last sequence whose taxon name matches, or -1 for a null or
     * unmatched name; for names [x, y, x] and "x" the result is 2.
     */
    private static int indexOfTaxon(List<Sequence> sequences, String nameOfTaxon) {
        int index = -1;
        if(nameOfTaxon != null) {
            int counter = 0;
            for(Sequence s : sequences) {
                if(s.getTaxon().getName().equals(nameOfTaxon)) {
                    index = counter;
                }
                counter++;
            }
        }
        return index;
    }

}
