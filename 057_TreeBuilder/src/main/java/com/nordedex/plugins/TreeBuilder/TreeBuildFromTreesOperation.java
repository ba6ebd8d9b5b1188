/*
 * Summarises a document of trees that share the same taxa, either as the most probable topologies
 * or as a greedy consensus tree, and writes the result back into that same document. getOptions
 * offers TreeBuilderOptions built from the tree names only when there is more than one tree;
 * otherwise it shows a label alone. performOperation calls buildFromTrees with createDocument
 * false, so the summary is prepended to the existing trees and the edited document is saved.
 * performOperation always returns null, since no new document is produced.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.MostProbableTopology;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.ProgressListener;

/**
 * A plugin operation that runs the Consensus Tree builder from jebl.
 *
 */
class TreeBuildFromTreesOperation extends AbstractTreeBuildOperation {
    /**
     * Accepts exactly one same-taxa trees document.
     */
    private DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
    };

    public String getUniqueId() {
        return "Build_Tree_From_Trees";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Consensus Tree Builder", "Build consensus tree from a set of trees", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.38).setInPopupMenu(true).setInMainToolbar(true);
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // When getOptions added only the one-tree label there is no treeBuilding child, so this
        // value is null and nothing is done.
        if (options.getValue("treeBuilding.supportThreshold") == null) return null;

        AnnotatedPluginDocument toEditDocument = annotatedDocuments[0];
        AnnotatedPluginDocument consensusDocument = buildFromTrees((SameTaxaTreesDocument)toEditDocument.getDocument(), toEditDocument, progressListener, options, false);
        if(consensusDocument == null) {
            return null; //cancelled
        } else {
            // Saving persists the setTrees call made inside buildFromTrees.
            toEditDocument.saveDocument();
            return null;
        }
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        Options options = new Options(this.getClass());

        TreeBuilderOptions treeBuilderOptions;

        // user has selected trees document
        List<Tree> trees = ((SameTaxaTreesDocument)annotatedDocuments[0].getDocument()).getTrees();
        // A consensus needs at least two trees; each tree's "name" attribute is cast to String to
        // list it in the options.
        if (trees.size() > 1) {

            List<String> treeNames = new ArrayList<String>(trees.size());
            for (Tree tree : trees) {
                treeNames.add((String) tree.getAttribute("name"));
            }
            treeBuilderOptions = new TreeBuilderOptions(
                    null //no sequences
                        , true
                        , treeNames
            );
        } else {
            options.addLabel("Cannot create consensus because this document contains only one tree");
            return options;
        }

        options.addChildOptions("treeBuilding", "", "", treeBuilderOptions);

        return options;
    }

    private static AnnotatedPluginDocument buildFromTrees(
            SameTaxaTreesDocument sameTaxaTreesDocument,
            AnnotatedPluginDocument annotatedDocument,
            ProgressListener progressListener,
            Options options,
            boolean createDocument
    ) throws DocumentOperationException {

        TreeBuilderOptions treeBuilderOptions = (TreeBuilderOptions)options.getChildOptions().get("treeBuilding");

        // Only the range [start, stop) chosen in the options is summarised.
        final List<Tree> trees = sameTaxaTreesDocument.getTrees().subList(treeBuilderOptions.getNTreeStart(), treeBuilderOptions.getNTreeStop());
        if (trees.isEmpty()) {
            throw new DocumentOperationException("This document contains no trees");
        }

        boolean saveRawTrees = treeBuilderOptions.isSaveRawTrees();
         // A range narrower than the whole document means trees outside it will be dropped when
         // setTrees runs, so the user is asked first unless running from a script; anything but OK
         // returns null, which performOperation treats as cancelled.
         if (!createDocument && trees.size() != sameTaxaTreesDocument.getTrees().size()) {
             if (!PrivateApiUtilities.isRunningFromScript()) {
                 // ask user for confirmation
                 Object ret = Dialogs.showDialogWithRememberMyPreference(
                         new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Replace Existing Summary Tree?", null, Dialogs.DialogIcon.WARNING),
                         "A summary tree already exists for this set of trees, which will be replaced if you continue.\n\n" +
                             "You will not be able to recover the summary tree if replaced.",
                         "always_replace_summary_tree",
                         "Always replace summary tree without asking"
                  );
                  if (!Dialogs.OK.equals(ret)) {
                      return null;
                  }
             }
        }

        // Integer burn-in count, e.g. 25% of 10 trees gives 250 / 100 = 2.
        int i = treeBuilderOptions.getBurninPercentage() * trees.size() / 100;
        List<Tree> fullList = trees;
        // discard first N% of trees as burnin
        List<Tree> burninRemoved = trees.subList(i, trees.size() - 1);
        // The kept sublist ends at size - 1, so the last tree is left out too; e.g. 10 trees with
        // burn-in 2 keep indices 2 to 8, seven trees, and a range of one tree is always empty
        // here.
        if (burninRemoved.isEmpty()) {
            throw new DocumentOperationException("<html><b>Burn-in % is too high</b><br><br>The current burn-in setting will mean all trees are discarded. Burn-in must be reduced for this tree set.");
        }

        List<Tree> resultTrees;
        if (treeBuilderOptions.isSortTopologies()) {
            double threshold = treeBuilderOptions.getTopologyThreshold() / 100d;
            // The most probable topologies are computed from the post-burn-in trees with the
            // option percentage turned into a fraction, e.g. 95 becomes 0.95, then normalised.
            List<Tree> topTrees = new MostProbableTopology(burninRemoved).get(0, threshold);

            normalizeTrees(topTrees);

            // With createDocument true a new document named by summaryName is returned instead,
            // with every tree of the source document appended when raw trees are to be saved.
            if(createDocument) {
                if(saveRawTrees) {
                    for(Tree t : sameTaxaTreesDocument.getTrees()) {
                        topTrees.add(t);
                    }
                }
                String documentName = summaryName(annotatedDocument.getName(), "most probable", saveRawTrees, topTrees.size(), burninRemoved.size());
                SameTaxaTreesDocument document = new DefaultSameTaxaTreesDocument(topTrees, documentName, null);
                return DocumentUtilities.createAnnotatedPluginDocument(document);
            }            

            resultTrees = topTrees;
        }
        else {
            // rootTaxon stays null, so no outgroup is given; rooting is allowed only when the
            // first kept tree is already rooted.
            Taxon rootTaxon = null;
            Tree[] trees2 = burninRemoved.toArray(new Tree[burninRemoved.size()]);
            boolean allowRooting = trees2[0] instanceof RootedTree;
            // The support threshold is read as text and scaled, e.g. "50" gives 0.5.
            double threshold = Double.parseDouble(options.getValueAsString("treeBuilding.supportThreshold")) / 100d;
            TreeBuilderFactory.ConsensusMethod consensusMethod = TreeBuilderFactory.ConsensusMethod.GREEDY;

            ConsensusTreeBuilder consensusTreeBuilder = buildConsensusBuilder(allowRooting, rootTaxon, trees2, threshold, consensusMethod);
            // Attaching the listener lets the consensus build report progress through the caller's
            // listener.
            consensusTreeBuilder.addProgressListener(progressListener);
            Tree tree = getConsensusTree(consensusTreeBuilder);

            assert tree instanceof RootedTree;

            if(createDocument) {
                List<Tree> finalDocTrees = new ArrayList<Tree>(1);
                finalDocTrees.add(tree);
                if(saveRawTrees) {
                    for(Tree t : sameTaxaTreesDocument.getTrees()) {
                        finalDocTrees.add(t);
                    }
                }
                String documentName = summaryName(annotatedDocument.getName(), "consensus", saveRawTrees, finalDocTrees.size(), burninRemoved.size());
                SameTaxaTreesDocument document = new DefaultSameTaxaTreesDocument(finalDocTrees, documentName, null);
                return DocumentUtilities.createAnnotatedPluginDocument(document);
            }
            resultTrees = Arrays.asList(tree);
        }

        // The cast requires the selected document to be editable.
        EditableSameTaxaTreesDocument listDocument = (EditableSameTaxaTreesDocument)sameTaxaTreesDocument;

        // Summary trees go first, followed by the whole selected range including burn-in trees,
        // e.g. one consensus tree plus 10 trees gives 11.
        List<Tree> newTrees = new ArrayList<Tree>(fullList);
        newTrees.addAll(0, resultTrees);
        
        listDocument.setTrees(newTrees);

        // Returning the input document signals success, as opposed to the null used for
        // cancellation.
        return annotatedDocument;
    }

}
