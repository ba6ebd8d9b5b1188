/*
 * Builds phylogenetic trees through a single document operation offered on the Tools menu. The
 * operation accepts exactly one sequence alignment, three or more nucleotide or protein sequences,
 * or exactly one compatible tree set, and fromSelection routes each kind to its own builder. An
 * alignment goes through an options dialog and yields either one tree or a consensus of resampled
 * trees. Loose sequences are checked for matching alphabet and distinct taxa, then
 * pairwise-aligned and turned into a tree. A tree set is reduced to a greedy consensus without any
 * dialog. Each result is wrapped by the caller's GetAnnotatedDocument, and a cancelled dialog
 * yields null.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.CombinedGeneiousOptionsPanel;
import com.nordedex.geneious.common.GeneiousOptionsPanel;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.CompatibleTreeSetDocument;
import com.nordedex.geneious.publicapi.documents.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.documents.DefaultTreesDocumentCompatible;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GetAnnotatedDocument;
import com.nordedex.geneious.publicapi.plugin.SingleAnnotatedDocumentOperation;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.plugins.TreeViewer.TreeBuildOptions;
import com.nordedex.utilities.GuiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BootrappedAlignment;
import jebl.evolution.alignments.JackknifedAlignment;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.MutableRootedTree;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilder;
import jebl.util.ProgressListener;


public class TreeBuilderPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Tree builder";
    }

    @Override
    public String getDescription() {
        return "Provides methods for building trees from alignments";
    }

    /**
     * Two signatures take exactly one document and two take three or more, so the single-document
     * branch in fromSelection only ever sees an alignment or a tree set.
     */
    private static DocumentSelectionSignature[] createSelectionSignatures() {
        DocumentSelectionSignature alignment = new DocumentSelectionSignature(SequenceAlignment.class, 1, 1);
        DocumentSelectionSignature dna = new DocumentSelectionSignature(NucleotideSequence.class, 3, Integer.MAX_VALUE);
        DocumentSelectionSignature protein = new DocumentSelectionSignature(AminoAcidSequence.class, 3, Integer.MAX_VALUE);
        DocumentSelectionSignature trees = new DocumentSelectionSignature(CompatibleTreeSetDocument.class, 1, 1);

        return new DocumentSelectionSignature[]{alignment, dna, protein, trees};
    }


    /**
     * The returned listener forwards both calls unchanged to the given listener and returns
     * whatever that listener returns.
     */
    private ProgressListener wrapListener(final ProgressListener listener) {
        return new ProgressListener() {
            @Override
            public boolean setProgress(double fractionComplete) {
                return listener.setProgress(fractionComplete);
            }

            @Override
            public boolean setMessage(String message) {
                return listener.setMessage(message);
            }
        };
    }
    /**
     * Every call returns the same single operation instance held in the field below.
     */
    public final DocumentOperation[] getOperations() {
        return new DocumentOperation[]{operation};
    }

    private DocumentOperation operation = new SingleAnnotatedDocumentOperation() {
        public GeneiousActionOptions getActionOptions() {
            return new GeneiousActionOptions("Build Tree",
                    "Build tree from the selected sequences or sequence alignment",
                    GuiUtils.getIcon("treeOrange.png"), GeneiousActionOptions.Category.TreeBuilding,
                    GeneiousActionOptions.MenuLocation.Tools, 0.31, true, true, null);
        }

        public String getHelp() {
            return null;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            return createSelectionSignatures();
        }

        // The number of selected documents picks the branch: one means an alignment or a tree set,
        // more than one means loose sequences.
        public AnnotatedPluginDocument fromSelection(AnnotatedPluginDocument[] documents, final GetAnnotatedDocument getAnnotatedDocument, final ProgressListener listener) throws DocumentOperationException {

            if (documents.length == 1) {
                AnnotatedPluginDocument annotatedDocument = documents[0];
                PluginDocument document = annotatedDocument.getDocument();
                if (document instanceof SequenceAlignment) {
                    return buildPhylogenyFromAlignment((SequenceAlignment) document, annotatedDocument, getAnnotatedDocument, listener);
                } else if (document instanceof CompatibleTreeSetDocument) {
                    return buildConsensusFromTrees((CompatibleTreeSetDocument)document, annotatedDocument, getAnnotatedDocument);
                } else
                    throw new DocumentOperationException("signature bug");
            } else {
                // Taxa are collected in a set so that a repeat is caught before any alignment work
                // starts.
                Set<Taxon> unique = new HashSet<Taxon>();
                List<jebl.evolution.sequences.Sequence> sequences = new ArrayList<jebl.evolution.sequences.Sequence>(documents.length);
                Sequence.Alphabet alphabet = null;
                for (AnnotatedPluginDocument annotatedDocument : documents) {
                    Sequence sequence = (Sequence) annotatedDocument.getDocument();
                    Sequence.Alphabet alpha = Sequence.Utils.getAlphabet(sequence);
                    // The first document fixes the alphabet; any later document with a different
                    // alphabet ends the operation with null and no error message.
                    if (alphabet == null)
                        alphabet = alpha;
                    else if (alphabet != alpha)
                        return null;

                    jebl.evolution.sequences.Sequence jeblSequence = Sequence.Utils.asJeblSequence(sequence);
                    // Duplicates are detected through Taxon equality in the HashSet, so two
                    // documents yielding equal taxa abort the whole selection.
                    if (unique.contains(jeblSequence.getTaxon())) {
                        throw new DocumentOperationException("Tree cannot be built from selected sequences because\n" +
                                "they contain duplicate sequences.");
                    }
                    unique.add(jeblSequence.getTaxon());
                    sequences.add(jeblSequence);
                }

                // Returns null when the user cancels the dialog, which falls through to the final
                // null return.
                PluginDocument treeDocument = buildTreeFromSequences(sequences, alphabet, listener);

                if (treeDocument != null)
                    return getAnnotatedDocument.get(treeDocument);
            }
            return null;
        }
    };

    /**
     * Uses the alignment's own sequence list for the dialog, the outgroup lookup and the resulting
     * document. The options object is read again after the dialog, including for the annotation
     * copy at the end.
     */
    private AnnotatedPluginDocument buildPhylogenyFromAlignment(SequenceAlignment sequenceAlignment, AnnotatedPluginDocument annotatedDocument,
                                   GetAnnotatedDocument getAnnotatedDocument, ProgressListener listener) throws DocumentOperationException {
            DefaultPhylogenyDocument doc = null;
            Alignment alignment = sequenceAlignment.getALignment();
            int taxonCount = alignment.getSequences().size();
            // The jebl alignment can hold fewer sequences than the document, and that shortfall is
            // reported as duplicate sequences.
            if(taxonCount != sequenceAlignment.getSequences().size()){
                throw new DocumentOperationException("Tree cannot be built because selected alignment contains " +
                        "duplicate sequences");
            }
            // Three sequences are the minimum, matching the minimum count in the sequence
            // selection signatures.
            if (taxonCount < 3) {
                throw new DocumentOperationException("Tree cannot be built because selected alignment doesn't contain " +
                        "at least 3 sequences");
            }

            AnnotatedPluginDocument.DocumentAnnotations annotations = annotatedDocument.getDocumentAnnotations();
            // The third argument tells the options whether the source carries any document
            // annotations that could be copied to the result.
            TreeBuildOptions op = new TreeBuildOptions(alignment.getSequenceList(), true, annotations.size() > 0);

            // If the dialog is cancelled, doc stays null and the method returns null below.
            if (op.showDialog()) {
                Taxon outgroup = null;
                // An outgroup is applied only for unrooted methods, since rooted methods already
                // produce a root.
                boolean rooted = TreeBuilder.isRootedMethod(op.buildMethod);
                if (op.outgroupIndex >= 0 && !rooted) {
                    // if outgroup specified, the built trees get re-rooted on it
                    jebl.evolution.sequences.Sequence seq = alignment.getSequenceList().get(op.outgroupIndex);
                    outgroup = seq.getTaxon();
                }
                listener = wrapListener(listener);

                String name = annotatedDocument.getName();
                if (op.resamplingMethod == TreeBuildOptions.ReSamplingMethod.NONE) {
                    Tree tree = TreeBuilder.build(alignment, op.buildMethod, op.distanceModel, listener);
                    if (outgroup != null) {
                        // Re-roots the single tree on the node of the chosen outgroup taxon.
                        tree = new MutableRootedTree(tree, tree.getNode(outgroup));
                    }
                    List<Tree> trees = new ArrayList<Tree>(1);
                    trees.add(tree);
                    String treeName = null;
                    // For a source named "cox1" this gives the tree name "tree of cox1" and a kind
                    // of the method's nice name followed by " tree of cox1". An unnamed source
                    // keeps treeName null and uses its summary in the kind.
                    String kind = TreeBuilder.niceName(op.buildMethod) + " tree of ";
                    if(name != null){
                        treeName = "tree of "+name;
                        kind += name;
                    }else {
                        kind += annotatedDocument.getSummary();
                    }
                    doc = new DefaultPhylogenyDocument(trees, alignment.getSequenceList(), treeName, kind);
                } else {


                    // Unrooted consensus is refused when there are three taxa or fewer, even
                    // though three passed the earlier minimum check.
                    if (alignment.getTaxa().size() <= 3 && !TreeBuilder.isRootedMethod(op.buildMethod)) {
                        throw new DocumentOperationException("Cannot build unrooted consensus tree for 3 sequences.\n" +
                                "Please select an alignment with 4 or more sequences.");
                    }


                    Tree[] trees = new Tree[op.sampleCount];

                    Tree tree;

                    for (int i = 0; i < op.sampleCount; i++) {
                        // Progress advances once per replicate, so with 100 samples the start of
                        // sample 25 reports 0.25. The same listener is also handed to each inner
                        // build.
                        listener.setProgress(1.0 * i / op.sampleCount);
                        Alignment sampled = null;
                        switch (op.resamplingMethod) {
                            case JACKKNIFE:
                                // Jackknifing keeps half of the alignment for each replicate,
                                // while bootstrapping resamples it; NONE was handled in the branch
                                // above.
                                sampled = new JackknifedAlignment(alignment, 0.5);
                                break;
                            case BOOTSTRAP:
                                sampled = new BootrappedAlignment(alignment);
                                break;
                        }

                        trees[i] = TreeBuilder.build(sampled, op.buildMethod, op.distanceModel, listener);
                        // Replicates are named sample_tree_0 through sample_tree_(sampleCount-1).
                        trees[i].setAttribute("name", "sample_tree_" + i);
                    }
                    ConsensusTreeBuilder ctb;

                    // Rooted consensus ignores the outgroup, while unrooted consensus receives it,
                    // which may be null if none was chosen.
                    if (rooted) {
                        ctb = TreeBuilder.buildRooted(trees, op.supportThreshold, op.consensusMethod);
                    } else {
                        ctb = TreeBuilder.buildUnRooted(trees, outgroup, op.supportThreshold, op.consensusMethod);
                    }
                    tree = ctb.build();
                    tree.setAttribute("name", "consensus");
                    List<Tree> treeList = new ArrayList<Tree>(1);
                    treeList.add(tree);

                    // Sample trees are appended after the consensus, so the consensus is always
                    // the first tree in the list.
                    if (op.saveTrees) {
                        if (!rooted && outgroup != null) {
                            // Re-rooting happens after the consensus is built, so the consensus
                            // input is the unrooted sample trees.
                            for (int i = 0; i < op.sampleCount; i++) {
                                trees[i] = new MutableRootedTree(trees[i], trees[i].getNode(outgroup));
                            }
                        }

                        treeList.addAll(Arrays.asList(trees));
                    }

                    String treeName = null;
                    // Naming follows the single-tree case, with "consensus tree of" in place of
                    // "tree of".
                    String kind = TreeBuilder.niceName(op.buildMethod) + " consensus tree of ";
                    if(name != null){
                        treeName = "consensus tree of "+name;
                        kind += name;
                    }else {
                        kind += annotatedDocument.getSummary();
                    }
                    doc = new DefaultPhylogenyDocument(treeList, alignment.getSequenceList(), treeName, kind);
                }
            }
            if (doc == null) {
                return null;
            }
            AnnotatedPluginDocument treeDoc = getAnnotatedDocument.get(doc);

            // Copies the source document's annotations onto the new tree document only when the
            // user chose that option.
            if (op.saveAnnotations)
                treeDoc.getDocumentAnnotations().add(annotations);
            return treeDoc;
        }

        /**
         * Shows alignment and tree options together in one dialog. Returns null on cancel;
         * otherwise it returns a TreeBuilderDocument built from the aligned sequences.
         */
        private PluginDocument buildTreeFromSequences(List<jebl.evolution.sequences.Sequence> sequences, Sequence.Alphabet alphabet, ProgressListener listener) {

            // The alignment options are set up for the alphabet found in fromSelection, so scoring
            // matches nucleotides or amino acids.
            AlignmentOptions alignmentOptions = new AlignmentOptions(alphabet, false, "Tree Alignment Options", false);
            TreeBuildOptions op = new TreeBuildOptions(sequences, false, false);
            CombinedGeneiousOptionsPanel panel = new CombinedGeneiousOptionsPanel("Tree from non-aligned sequences", new GeneiousOptionsPanel[]{alignmentOptions, op});
            if (!panel.showDialog()) {
                return null;
            } else {
                // The penalties are narrowed to float because the Needleman-Wunsch aligner is
                // constructed with float gap costs.
                float gapOpen = (float)alignmentOptions.gapOpenPenalty;
                float gapExtend = (float)alignmentOptions.gapExtensionPenalty;
                boolean freeEndGaps = alignmentOptions.freeEndGaps;
                Scores scores = alignmentOptions.getScores();
                NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(scores, gapOpen, gapExtend, freeEndGaps);
                listener = wrapListener(listener);
                // TreeBuilder aligns the unaligned sequences with the supplied aligner and builds
                // the tree in one call, and only the result's tree is used here.
                TreeBuilder.Result tr = TreeBuilder.build(sequences, op.buildMethod, aligner, listener);
                Tree tree = tr.tree;
                if (op.outgroupIndex >= 0 && !TreeBuilder.isRootedMethod(op.buildMethod)) {
                    // if outgroup specified
                    jebl.evolution.sequences.Sequence seq = sequences.get(op.outgroupIndex);
                    Taxon outgroup = seq.getTaxon();
                    // The outgroup node is looked up in the result's tree, which is the same tree
                    // object at this point.
                    tree = new MutableRootedTree(tree, tr.tree.getNode(outgroup));
                }

                // For three sequences A, B and C the name becomes "tree of 3 sequences: A B C".
                String treeName = "tree of " + sequences.size() + " sequences:";
                for (jebl.evolution.sequences.Sequence seq : sequences)
                    treeName += " " + seq.getTaxon().getName();

                // The document keeps both option sets along with the tree.
                return new TreeBuilderDocument(tree, treeName, op, alignmentOptions);

            }
        }
    /**
     * Builds one greedy consensus tree from a tree set without showing a dialog. It returns it as
     * a new trees document.
     */
    private static AnnotatedPluginDocument buildConsensusFromTrees(CompatibleTreeSetDocument trees,  AnnotatedPluginDocument source , GetAnnotatedDocument getAnnotatedDocument) {

        // No dialog is shown, so the support threshold is whatever value the options object starts
        // with.
        TreeBuildOptions op = new TreeBuildOptions(null, true, false);

        final List<Tree> treeList = trees.getTrees();

        Tree[] treeArray = treeList.toArray(new Tree[0]);

        // Only the first tree decides whether rooted or unrooted consensus is used for the whole
        // set.
        boolean rooted = treeArray[0] instanceof RootedTree;

        ConsensusTreeBuilder ctb;

        if (rooted) {
            ctb = TreeBuilder.buildRooted(treeArray, op.supportThreshold, TreeBuilder.ConsensusMethod.GREEDY);
        } else {
            // Unrooted consensus here uses no outgroup.
            ctb = TreeBuilder.buildUnRooted(treeArray, null, op.supportThreshold, TreeBuilder.ConsensusMethod.GREEDY);
        }
        Tree tree = ctb.build();
        // The consensus is cast to RootedTree below because the trees document takes a list of
        // rooted trees.
        assert tree instanceof RootedTree ;
        tree.setAttribute("name", "consensus");
        List<RootedTree> treeList2 = new ArrayList<RootedTree>(1);
        treeList2.add((RootedTree) tree);

        String name = source.getName();
        // A source named "run1" holding 100 trees gives the title "Consensus Tree constructed from
        // trees run1 (100 trees)". A null name leaves the name part empty.
        DefaultTreesDocumentCompatible newDoc = new DefaultTreesDocumentCompatible(treeList2,"Consensus Tree constructed from trees "+ (name != null ? name : "")+" ("+treeArray.length+" trees)", null);
        AnnotatedPluginDocument treeDoc = getAnnotatedDocument.get(newDoc);
        return treeDoc;

    }


}
