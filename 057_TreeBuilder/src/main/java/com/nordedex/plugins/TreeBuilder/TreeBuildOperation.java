/*
 * Infers phylogenetic trees from sequences or an alignment, with one instance per alphabet and
 * alphabet-specific flag. Unless exactly one alignment is selected, both options and execution are
 * handed to TreeBuildingUtilities. For one alignment, getOptions places a TreeBuilderOptions child
 * under "treeBuilding". buildTreeDocument reads that child and either builds a single tree or
 * resamples the alignment and summarises the sample trees. In both cases the result is wrapped in
 * a new phylogeny document.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultPhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.AlignmentUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BootstrappedAlignment;
import jebl.evolution.alignments.JackknifedAlignment;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.ConsensusTreeBuilder;
import jebl.evolution.trees.MostProbableTopology;
import jebl.evolution.trees.MutableRootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.evolution.trees.TreeBuilderFactory.DistanceModel;
import jebl.evolution.trees.TreeBuilderFactory.Method;
import jebl.util.ProgressListener;

/**
 * A plugin operation that runs the GeneiousTreeBuilder jebl.
 *
 */
class TreeBuildOperation extends AbstractTreeBuildOperation {
    /**
     * Used both for the selection signatures and for the unique id.
     */
    private final SequenceDocument.Alphabet alphabet;
    /**
     * Controls whether the unique id and the action name carry the alphabet.
     */
    private final boolean alphabetSpecific;

    TreeBuildOperation(SequenceDocument.Alphabet alphabet, boolean alphabetSpecific) {
        this.alphabet = alphabet;
        this.alphabetSpecific = alphabetSpecific;
    }

    public String getUniqueId() {
        return AlignmentUtilities.getUniqueId("Build_Tree_From_Alignment", alphabet, alphabetSpecific);
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(buildActionName(), "Build tree from the selected sequences or sequence alignment", StandardIcons.tree.getIcons(), GeneiousActionOptions.Category.TreeBuilding).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.37).setInPopupMenu(true).setInMainToolbar(true);
    }

    private String buildActionName() {
        // e.g. an alphabet-specific PROTEIN instance is named "<program name> Protein Tree
        // Builder", while non-specific instances have no alphabet word.
        String alphabetName = alphabetSpecific ? " " + alphabetLabel(alphabet) : "";
        return Program.name() + alphabetName + " Tree Builder";
    }

    private static String alphabetLabel(SequenceDocument.Alphabet alphabet) {
        // Any alphabet other than NUCLEOTIDE is labelled Protein.
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein";
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return AlignmentUtilities.getSelectionSignatures(alphabet, alphabetSpecific, 3);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {


        // The alignment path is taken only for exactly one document whose class is a
        // SequenceAlignmentDocument; zero or several documents, or one non-alignment, go to
        // TreeBuildingUtilities.
        boolean selectedDocumentsContainMoreThanAnOrganism = annotatedDocuments.length != 1;
        boolean selectedDocumentIsAnAlignment = annotatedDocuments.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass());
        if (selectedDocumentsContainMoreThanAnOrganism || !selectedDocumentIsAnAlignment) {
            return TreeBuildingUtilities.createTreeDocuments(alphabet, annotatedDocuments, progressListener, options);
        } else {
            progressListener.setIndeterminateProgress();
            progressListener.setMessage("Preparing Data");
            AnnotatedPluginDocument annotatedDocument = annotatedDocuments[0];
            AnnotatedPluginDocument treeDocument = buildFromAlignment((SequenceAlignmentDocument) annotatedDocument.getDocument(), annotatedDocument, progressListener, options);
            // A null result or the input document itself yields no new document; only in the
            // second case is the input saved.
            if (treeDocument == null || treeDocument == annotatedDocument) {
                if (treeDocument != null) {
                    annotatedDocument.saveDocument();
                }
                return null;
            }
            return Collections.singletonList(treeDocument);
        }
    }

    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        boolean selectedDocumentsContainMoreThanAnOrganism = annotatedDocuments.length != 1;
        boolean selectedDocumentIsAnAlignment = annotatedDocuments.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass());
        if (selectedDocumentsContainMoreThanAnOrganism || !selectedDocumentIsAnAlignment) {
            return TreeBuildingUtilities.buildOptions(alphabet, annotatedDocuments);
        } else {
            PluginDocument document = annotatedDocuments[0].getDocument();
            final Options options = new Options(TreeBuilderPlugin.class);

            // getSequences2 supplies the alignment's sequences; getTreeNames yields names only for
            // a trees document with more than one tree and null otherwise.
            TreeBuilderOptions treeBuilderOptions = new TreeBuilderOptions(
                    getSequences2(document)
                    , true
                    , getTreeNames(document)
            );

            options.addChildOptions("treeBuilding", "", "", treeBuilderOptions);

            return options;
        }
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    private static List<SequenceDocument> getSequences2(PluginDocument document) {
        if (document instanceof SequenceAlignmentDocument) {
            return ((SequenceAlignmentDocument)document).getSequences();
        }
        return null;
    }

    private static List<String> getTreeNames(PluginDocument document) {
        if (document instanceof SameTaxaTreesDocument) {
            List<Tree> trees = ((SameTaxaTreesDocument)document).getTrees();
            if (trees.size() > 1) {
                List<String> treeNames = new ArrayList<String>(trees.size());
                for (Tree tree : trees) {
                    treeNames.add((String) tree.getAttribute("name"));
                }
                return treeNames;
            }
        }
        return null;
    }

    private static AnnotatedPluginDocument buildFromAlignment(SequenceAlignmentDocument doc, AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Duplicate names are resolved in the alignment in place, and the change is saved before
        // conversion so it persists.
        boolean modified = SequenceAlignmentUtilities.checkForDuplicateNamesAndDocuments(Collections.singletonList((SequenceAlignmentDocument)annotatedDocument.getDocument()), false, null);
        if (modified) {
            annotatedDocument.saveDocument();
        }

        Alignment al = doc.asJeblAlignment(true);
        // Fewer than three sequences cannot form a tree, so the operation fails early.
        if (al.getSequences().size() < 3) {
            throw new DocumentOperationException("Tree cannot be built because selected alignment doesn't contain at least 3 sequences");
        }

        PluginDocument treePluginDocument;
        try {
            treePluginDocument = buildTreeDocument(annotatedDocument, progressListener, options, al);
            // Cancellation is checked after building, so a cancelled run returns null rather than
            // a partial document.
            if(progressListener.isCanceled()) {
                return null;
            } else {
                return DocumentUtilities.createAnnotatedPluginDocument(treePluginDocument);
            }
        } catch (IllegalArgumentException ex) {
            throw new DocumentOperationException(ex.getMessage());
        }
    }

    /**
     * Returns the taxon of the first sequence with the given name; a null name or no match returns
     * null, which means no rerooting.
     */
    private static Taxon findTaxon(Alignment alignment, String taxonName) {
        if (taxonName != null) {
            for (Sequence sequence : alignment.getSequenceList()) {
                if(sequence.getTaxon().getName().equals(taxonName)) {
                     return sequence.getTaxon();
                }
            }
        }
        return null;
    }

    private static PluginDocument buildTreeDocument(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener, Options options, Alignment alignment) throws DocumentOperationException {
        TreeBuilderOptions treeOptions = (TreeBuilderOptions) options.getChildOptions().get("treeBuilding");

        DistanceModel model = treeOptions.getDistanceModel();
        Method method = getMethod(options);
        String outgroup = treeOptions.getOutgroupName();
        Taxon rootPoint = findTaxon(alignment, outgroup);

        if (!treeOptions.isResampling()) {
        	return buildSingleTree(annotatedDocument, progressListener, alignment, model, method, rootPoint);
        } else {
        	// Rooting is allowed when the method itself is rooted or an outgroup name is set, even
        	// if that name matched no taxon.
        	boolean allowRooting = TreeBuilderFactory.isRootedMethod(method) || outgroup != null;
			return buildResampledTree(annotatedDocument, progressListener, alignment, model, method, treeOptions, rootPoint, allowRooting, options);
        }
    }

    private static PluginDocument buildResampledTree(
            AnnotatedPluginDocument annotatedDocument,
            ProgressListener progressListener,
			Alignment alignment,
			DistanceModel model,
			Method method,
			TreeBuilderOptions treeOptions,
			Taxon rootPoint,
			boolean allowRooting,
            Options options) throws DocumentOperationException {
        
        // Unrooted methods need at least four taxa for a consensus.
        if(alignment.getTaxa().size() <= 3 && !TreeBuilderFactory.isRootedMethod(method)) {
            throw new DocumentOperationException("Cannot build unrooted consensus tree for 3 sequences.\nPlease select an alignment with 4 or more sequences.");
        }

        double lastProgressUpdate = 0;
        progressListener.setMessage("generating sample trees");
        // Overall progress starts at 1%, and generateSampleTrees continues from there.
        progressListener.setProgress(lastProgressUpdate += 0.01);


        //gather tree topology samples
        progressListener.setMessage("building consensus tree");

        Tree[] inputTrees = generateSampleTrees(progressListener, alignment, model, method, treeOptions, rootPoint);
        // A null array means the user cancelled during sampling, which is passed on as null.
        if(inputTrees == null) {
            return null;
        }

        List<Tree> finalTrees = collectTrees(progressListener, treeOptions, rootPoint, allowRooting, options, inputTrees);

        // named true makes the document name end in " consensus tree".
        return createPhylogenyDocument(annotatedDocument, alignment, method, finalTrees, true);
    }

    private static List<Tree> collectTrees(ProgressListener progressListener, TreeBuilderOptions treeOptions, Taxon rootPoint, boolean allowRooting, Options options, Tree[] inputTrees) {
        // Copied into a new list because summarizeTrees may return an immutable singleton list.
        List<Tree> finalTrees = new ArrayList<Tree>(summarizeTrees(progressListener, treeOptions, rootPoint, allowRooting, inputTrees));
        // With raw trees saved, the sample trees follow the summary, e.g. 100 samples with a
        // consensus give 101 trees.
        if (treeOptions.isSaveRawTrees()) {
            if (!allowRooting && rootPoint != null) {
                int samples = Integer.parseInt(options.getValueAsString("treeBuilding.numberOfSamples"));
                for (int i = 0; i < samples; i++) {
                    finalTrees.add(new MutableRootedTree(inputTrees[i], inputTrees[i].getNode(rootPoint)));
                }
            }
            finalTrees.addAll(Arrays.asList(inputTrees));
        }
        return finalTrees;
    }

    private static Tree[] generateSampleTrees(ProgressListener progressListener, Alignment alignment, DistanceModel model, Method method, TreeBuilderOptions treeOptions, Taxon rootPoint) {
        // Per-sample builds get a listener that drops progress and messages but forwards
        // cancellation, so they cannot overwrite the overall progress bar.
        ProgressListener slaveProgressListener = delegatingListener(progressListener);

        int samples = treeOptions.getNumberOfSamples();
        Tree[] inputTrees = new Tree[samples];
        // A seeded Random makes the resampled alignments repeatable for the same seed.
        Random random = new Random(treeOptions.getRandomSeed());

        for(int i=0; i<samples; i++) {
            Alignment resampled = resampleAlignment(alignment, treeOptions, random);
            AlignmentTreeBuilderFactory.Result treeResult = AlignmentTreeBuilderFactory.build(resampled, method, model, slaveProgressListener, true);
            inputTrees[i] = treeResult.tree;
            if(rootPoint != null) {
                // Each sample is rerooted at the outgroup so all samples share the same root.
                inputTrees[i] = new MutableRootedTree(inputTrees[i], inputTrees[i].getNode(rootPoint));
            }
            // Samples are named sample_tree_0, sample_tree_1 and so on.
            inputTrees[i].setAttribute("name", "sample_tree_" + i);

            // Progress runs from 0.01 up to 0.96, e.g. with 100 samples the first step sets
            // 0.0195; a true return means cancelled, and the samples built so far are discarded.
            if(progressListener.setProgress((0.95 * (i+1) / samples) + 0.01)) {
                return null;
            }
        }

        return inputTrees;
    }

    /**
     * Only isCanceled reaches the wrapped listener; the three setter hooks do nothing.
     */
    private static ProgressListener delegatingListener(final ProgressListener progressListener) {
        return new ProgressListener() {
            @Override
            protected void _setProgress(double percent) {}

            @Override
            protected void _setIndeterminateProgress() {}

            @Override
            protected void _setMessage(String message) {}

            @Override
            public boolean isCanceled() {
                return progressListener.isCanceled();
            }
        };
    }

    private static List<Tree> summarizeTrees(ProgressListener progressListener, TreeBuilderOptions treeOptions, Taxon rootPoint, boolean allowRooting, Tree[] inputTrees) {
        // Either the most probable topologies above the topology threshold are kept and
        // normalised, or a single greedy consensus tree is built using the support percentage
        // divided by 100.
        if (treeOptions.isSortTopologies()) {
            MostProbableTopology topologies = new MostProbableTopology(Arrays.asList(inputTrees));
            double topologyThreshold = treeOptions.getTopologyThreshold() / 100d;
            List<Tree> finalTrees = topologies.get(0, topologyThreshold);
            normalizeTrees(finalTrees);
            return finalTrees;
        } else {
            ConsensusTreeBuilder consensusTreeBuilder = buildConsensusBuilder(allowRooting, rootPoint, inputTrees, treeOptions.getSupportThreshold().doubleValue() / 100d, TreeBuilderFactory.ConsensusMethod.GREEDY);

            // Progress is set to complete before the consensus tree is computed.
            progressListener.setProgress(1.0);

            return Collections.singletonList(getConsensusTree(consensusTreeBuilder));
        }
    }

    private static Alignment resampleAlignment(Alignment alignment, TreeBuilderOptions treeOptions, Random random) {
        return treeOptions.isBootstrap() ? new BootstrappedAlignment(alignment, random) : new JackknifedAlignment(alignment, 0.5, random);
    }

    /**
     * e.g. a document named "primates" with named true gives the name "primates consensus tree"
     * and the description "<method> consensus tree primates"; without a name, the name stays null
     * and the description uses the description field.
     */
    private static PluginDocument createPhylogenyDocument(AnnotatedPluginDocument annotatedDocument, Alignment alignment, Method method, List<Tree> trees, boolean named) {
        String dname = annotatedDocument.getName();
        String docName = null;
        
        String stringToAppend = named ? " consensus tree" : " tree";
        String baseDescriptionString = method.getName() + stringToAppend + " ";
        
        String description;
        if (dname != null) {
            docName = dname + stringToAppend;
            dname = baseDescriptionString + dname;
            description = dname;
        } else {
            Object o = annotatedDocument.getFieldValue(DocumentField.DESCRIPTION_FIELD);
            description = baseDescriptionString + o;
        }

        // A unique name avoids clashing with existing document names.
        String uniqueNameForDocument = DocumentUtilities.getUniqueNameForDocument(docName);
        DefaultPhylogenyDocument treeDocument = new DefaultPhylogenyDocument(
                trees,
                alignment.getSequenceList(),
                uniqueNameForDocument,
                description,
                annotatedDocument,
                false
        );
        return treeDocument;
    }

    private static PluginDocument buildSingleTree(AnnotatedPluginDocument annotatedDocument, ProgressListener progressListener, Alignment alignment, DistanceModel model, Method method, Taxon rootPoint) {
        // Builds directly on the full alignment with the caller's listener, so progress and
        // cancellation are reported.
        AlignmentTreeBuilderFactory.Result result = AlignmentTreeBuilderFactory.build(alignment, method, model, progressListener, true);

        Tree tree = result.tree;
        // The tree is rerooted at the outgroup only when one was found.
        if (rootPoint != null) {
            tree = new MutableRootedTree(tree, tree.getNode(rootPoint));
        }
        // The distance matrix from the build is stored on the tree as an attribute.
        tree.setAttribute("&DistanceMatrix", result.distance);

        return createPhylogenyDocument(annotatedDocument, alignment, method, Collections.singletonList(tree), false);
    }
}
