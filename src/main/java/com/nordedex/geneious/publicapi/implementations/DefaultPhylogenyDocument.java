/*
 * Keeps a set of phylogenetic trees together with the alignment whose rows are their taxa, and
 * keeps a Nexus text of sequences, an optional distance matrix and the trees in step with both.
 * Construction and fromXML build the alignment, a per-row taxon list and the trees.
 * setTreesInternal then stores the trees, optionally renames tree taxa to match the rows through
 * syncTaxa, and records revisions of referenced sequences. refreshNexusSource regenerates the
 * stored text from the current rows and trees; construction, setTrees, row renaming and fromXML
 * each end with it. The distance matrix lives as an attribute of the first tree and is renamed or
 * reordered when rows change, because Nexus generation throws if its taxa stop matching the tree
 * taxa.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.EditableSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.evolution.distances.BasicDistanceMatrix;
import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.graphs.Node;
import jebl.evolution.io.NexusExporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Rows can be renamed, edited or reordered but not added or removed, because taxonList must keep
 * one entry per alignment row.
 */
public class DefaultPhylogenyDocument extends PhylogenyDocument implements ExportableDocument, XMLSerializable.OldVersionCompatible, EditableSameTaxaTreesDocument {

    /**
     * Attribute key on the first tree under which an optional DistanceMatrix is stored;
     * exportNexus writes it before the trees, and several methods rename, reorder or clear it.
     */
    public static final String KEY_NEXUS_TREE_DISTANCE_MATRIX = "&DistanceMatrix";
    /**
     * Current trees; setTreesInternal asserts that they all share one taxon set, and the code
     * reads taxa and the distance matrix only from the element at index 0.
     */
    private List<? extends Tree> trees;
    /**
     * Reported by areAllTreesWritable and written to XML only when true, so an absent element
     * reads back as false.
     */
    private boolean allTreesWritable;

    /**
     * Preference key for the taxon count below which toHTML draws a single tree as text.
     */
    private static final String MAX_NODES_PREFERENCE = "maximumNodesToDisplayInTreeTextView";

    /**
     * User preference node shared by every instance; toHTML seeds it with 50 the first time the
     * value is missing.
     */
    private static Preferences getPreferences() {
        return Preferences.userRoot().node("com").node("nordedex").node("geneious").node("userEditablePreferences");
    }

    private String summary;
    /**
     * One taxon per alignment row, in row order; syncTaxa compares row i with element i, so
     * reorderSequences permutes this list together with the rows.
     */
    private List<Taxon> taxonList;
    /**
     * List of taxa in order such that first (n+1) alignment entries correspond to first (n+1) taxa in taxonNames
     */
    private List<String> taxonNames = null;
    /**
     * Stored Nexus text; canExport, export and toXML all depend on it, and toXML throws when it is
     * null.
     */
    private ImportedFileOriginalText originalText = null;

    public static final String KEY_DOCUMENT_SIZE = "document_size";
    public static final String KEY_SEQUENCE_RESIDUES = "sequence_residues";
    /**
     * Parallel to getReferencedSequences(): element i holds the last recorded revision of
     * referenced document i, or null when that row has no standalone referenced document.
     */
    private List<Integer> referencedRevisions = null;

    /**
     * Starts with an empty, non-null tree list.
     */
    public DefaultPhylogenyDocument() {
        this.trees = new ArrayList<Tree>(0);
    }

    /**
     * Rebuilds the document from an element in the layout that toXML writes.
     */
    public DefaultPhylogenyDocument(Element xmlItem) throws XMLSerializationException {
        this.trees = new ArrayList<Tree>(0);
        fromXML(xmlItem);
    }

    /**
     * Delegates with allTreesWritable set to false.
     */
    public DefaultPhylogenyDocument(List<? extends Tree> trees, List<Sequence> sequences, String documentName,
                                    String summary, AnnotatedPluginDocument linkedAlignmentDocument,
                                    boolean hasNumberedTaxa) {
        this(trees, sequences, documentName, summary, linkedAlignmentDocument, hasNumberedTaxa, false);
    }

    /**
     * @param sequences          List<Sequence> of sequences to embed in this Document. Unless numericNodeNames is set,
     *                           their names must match the taxon names of the trees.
     * @param trees              List<Tree> of trees to include in this document
     * @param name               Name to use for document created
     * @param summary            Description for document created
     * @param alignmentDoc       Optionally an AlignmentDocument to use instead of the sequences.
     * @param numericNodeNames   Use this to indicate that the tree taxon names don't match the names of the sequences,
     *                           and instead the numbers 1..n are used to refer to the
     *                           taxa in the order of their corresponding sequences. Names will be generated.
     * @param allTreesWritable   Whether all trees in this document are writable.
     */
    public DefaultPhylogenyDocument(List<? extends Tree> trees, List<Sequence> sequences, String name,
                                    String summary,
                                    AnnotatedPluginDocument alignmentDoc,
                                    boolean numericNodeNames, boolean allTreesWritable) {
        // The superclass receives either the alignment held by alignmentDoc or one built from
        // sequences; alignmentFor decides which one wins.
        super(alignmentFor(sequences, alignmentDoc));
        this.allTreesWritable = allTreesWritable;
        setName(name);
        setCreationDate(new Date());
        // Trees are required, since the first tree supplies the taxon set that rows are matched
        // against.
        if (trees == null || trees.isEmpty()) {
            throw new IllegalArgumentException("Trees may not be null or empty: " + trees);
        }
        this.summary = summary;
        taxonList = new ArrayList<Taxon>();
        taxonNames = new ArrayList<String>();
        // With numeric names, row i (counting from 0) gets the taxon named i+1, so three rows give
        // taxa "1", "2" and "3" whatever the sequences are called.
        if (numericNodeNames) {
            for (int i = 1; i <= getNumberOfSequences(); i++) {
                taxonList.add(Taxon.getTaxon("" + i));
                taxonNames.add("" + i);
            }
        } else {
            //sanity check
            Set<String> taxaNameInTree = taxonNames(trees.get(0));
            // Row names in alignment order; taxonList and taxonNames are filled from these, so
            // index i refers to row i.
            List<String> sequenceNames = sequenceNames(getSequences());
            Set<String> sequenceNamesThatAreNotTaxaInTree = new HashSet<String>();
            for (String sequenceName : sequenceNames) {
                taxonList.add(Taxon.getTaxon(sequenceName));
                taxonNames.add(sequenceName);
                // Rows whose name is not a taxon of the first tree are collected for the mismatch
                // message below.
                if (!taxaNameInTree.contains(sequenceName)) {
                    sequenceNamesThatAreNotTaxaInTree.add(sequenceName);
                }
            }
            // Every taxon of the first tree must name some row; the first one that does not aborts
            // construction with both name lists in the message.
            Set<Taxon> treeTaxa = trees.get(0).getTaxa();
            for (Taxon taxon : treeTaxa) {
                int index = taxonNames.indexOf(taxon.getName());
                if (index < 0) {
                    throw new IllegalArgumentException("Taxon '" + taxon + "' from tree of " + treeTaxa.size() + " taxa is not present in sequence taxa of size " + taxonNames.size() + ". Tree taxa=" + treeTaxa + ". Sequence taxa=" + taxonNames);
                }
                // For each attribute of the sequence taxon, its value is copied onto the tree's
                // own taxon object, and that object is stored at the row's index in taxonList.
                Taxon newTaxon = taxonList.get(index);
                final Set<String> attributeNames = newTaxon.getAttributeNames();
                for (String attribute : attributeNames) {
                    taxon.setAttribute(attribute, newTaxon.getAttribute(attribute));
                    taxonList.set(index, taxon);
                }
            }
            // Reached only when every tree taxon names a row but some rows are not tree taxa; a
            // differing count gets its own message, otherwise the extra names on both sides are
            // listed, at most 20 each, through joinNames.
            if (!sequenceNamesThatAreNotTaxaInTree.isEmpty()) {
                if (taxaNameInTree.size() != sequenceNames.size()) {
                    throw new IllegalArgumentException("Number of taxa in tree did not match number of sequences in alignment");
                }
                Set<String> taxaNamesInTreeThatAreNotSequences = new HashSet<String>(taxaNameInTree);
                taxaNamesInTreeThatAreNotSequences.removeAll(sequenceNames);
                final int missCount = taxaNamesInTreeThatAreNotSequences.size();
                assert missCount == sequenceNamesThatAreNotTaxaInTree.size();
                throw new IllegalArgumentException("tellUser:" +
                        "Taxa in sequences and trees did not match.\n" +
                        "Sequence names contained: " + joinNames(sequenceNamesThatAreNotTaxaInTree) +
                        "\nTaxa contained: " + joinNames(taxaNamesInTreeThatAreNotSequences) +
                        "\n\nIf you would like to see this issue resolved, please use the Support button in the Geneious toolbar to contact us"
                );
            }

        }
        // Stores and syncs the trees, then refreshNexusSource builds the initial Nexus text that
        // toXML and export need.
        setTreesInternal(trees, false, true);
        refreshNexusSource(false, true);
    }

    private static String joinNames(Collection<String> names) {
        // Shows at most the first 20 names in the collection's iteration order; with 25 names only
        // 20 appear, separated by ", ".
        return StringUtilities.join(", ", new ArrayList<String>(names).subList(0, Math.min(20, names.size())));
    }

    /**
     * Names of the tree's taxa as a set, so duplicates collapse and order is lost.
     */
    private Set<String> taxonNames(Tree tree) {
        Set<String> result = new HashSet<String>();
        for (Taxon taxon : tree.getTaxa()) {
            result.add(taxon.getName());
        }
        return result;
    }

    private List<String> sequenceNames(List<SequenceDocument> sequenceDocuments) {
        List<String> result = new ArrayList<String>();
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            result.add(sequenceDocument.getName());
        }
        return result;
    }

    private static String joinTaxa(Collection<Taxon> taxa) {
        List<String> taxonNames = new ArrayList<String>();
        for (Taxon taxon : taxa) {
            taxonNames.add(taxon.getName());
        }
        return StringUtilities.join(", ", taxa);
    }

    /**
     * A document that is an alignment wins over inAlignedSequences; otherwise the sequences are
     * used, and having neither gives IllegalArgumentException.
     */
    private static SequenceAlignmentDocument alignmentFor(List<Sequence> inAlignedSequences,
                                                          AnnotatedPluginDocument alignmentDoc) {
        SequenceAlignmentDocument result = null;

        if (alignmentDoc != null) {
            // When the loaded document is not an alignment, the sequences are the fallback, and an
            // error is raised only if there are none.
            PluginDocument alignmentPD = alignmentDoc.getDocumentOrNull();
            if (DocumentType.isAlignment(alignmentPD)) {
                result = (SequenceAlignmentDocument) alignmentPD;
            } else if (inAlignedSequences == null) {
                throw new IllegalArgumentException("Could not load alignment document for phylogeny document");
            }
        } else if (inAlignedSequences == null) {
            throw new IllegalArgumentException(
                    "Either inAlignedSequences or alignmentDoc must be non-null to construct a DefaultPhylogenyDocument");
        }

        if (result == null) {
            // Built from the jebl sequences with an empty name.
            result = SequenceUtilities.alignmentFromJeblSequences("", inAlignedSequences);
        }
        return result;
    }

    /**
     * Sets the Nexus text describing this document.
     *
     * @param inNexusText The text
     */
    public void setNexusSource(String inNexusText, int annotatedDocForLinkedSequencesRevisionNumber) {
        // The text is stored with newlines normalized; refreshNexusSource passes -1 as the
        // revision number.
        originalText = ImportedFileOriginalText.Factory.create("nexus",
                normalizeNewlines(inNexusText),
                annotatedDocForLinkedSequencesRevisionNumber);
    }

    /**
     * Replace \r with \n and \r\n with \n.
     *
     * @param inNexusText String to normalize
     * @return normalized text
     */
    private static String normalizeNewlines(String inNexusText) {
        // "\r\n" must be replaced before a lone "\r", otherwise "a\r\nb" would become "a\n\nb"
        // instead of "a\nb".
        return inNexusText.replace("\r\n", "\n").replace("\r", "\n");
    }

    /**
     * Get the Trees described in the document.  Annotation etc will be synced as necessary.
     */
    public List<? extends Tree> getTrees() {
        // Every call re-applies the trees with syncing on, so reading the trees can rename tree
        // taxa, clear the distance matrix and regenerate the Nexus text as a side effect.
        return updateAndGetTrees(false, true);
    }

    /**
     * Re-applies the current trees, optionally syncing their taxa with the sequences, and returns them.
     *
     * @return The trees.
     */
    private List<? extends Tree> updateAndGetTrees(boolean keepDistanceMatrix, boolean updateNexusSource) {
        // The field is passed back into setTreesInternal, and the same list object is returned.
        setTreesInternal(trees, keepDistanceMatrix, updateNexusSource);
        return trees;
    }

    public boolean areAllTreesWritable() {
        return allTreesWritable;
    }

    /**
     * Brings tree taxa in line with the current row names and attributes, comparing row by row
     * against taxonList.
     */
    private void syncTaxa(boolean keepDistanceMatrix) {
        if (trees == null) {
            return;
        }
        // Rows beyond taxonList would have no stored taxon to compare with, so more rows than taxa
        // is rejected with IllegalStateException.
        if (getNumberOfSequences() > taxonList.size()) {
            throw new IllegalStateException("Phylogeny has more sequences than taxa in tree, adding and removing sequences is not supported");
        }
        boolean anyChanges = false;
        for (int i = 0; i < getNumberOfSequences(); i++) {
            Taxon oldTaxon = taxonList.get(i);
            // A stored taxon missing from the first tree means tree names and taxonList disagree;
            // the only repair tried is trimming whitespace from tree names, after which the loop
            // stops comparing.
            if (trees.get(0).getNode(oldTaxon) == null) {
                boolean fixedAllTaxa = trimTaxonNames();
                if (!fixedAllTaxa) {
                    // When trimming cannot match, the distance matrix is dropped and the trees are
                    // left unchanged.
                    clearDistanceMatrix();
                    assert false;
                    return; //sequences have been changed, can't sync up taxa
                }
                anyChanges = true;
                break;
            }
            // The row's current taxon, built from the gapped aligned sequence, is what the trees
            // should carry.
            Taxon newTaxon = asJeblSequence(i).getTaxon();
            // Rows whose name and attribute map both equal the stored taxon are skipped.
            if (oldTaxon.getName().equals(newTaxon.getName())
                    && oldTaxon.getAttributeMap().equals(newTaxon.getAttributeMap())) {
                continue; //no change needed
            }
            for (Tree tree : trees) {
                if (tree == null) continue;
                // Each non-null tree gets the rename; only a change of name, not a change of
                // attributes alone, counts as a change that clears the matrix and rewrites the
                // Nexus text.
                renameTaxon(oldTaxon, newTaxon, tree);
                taxonList.set(i, newTaxon);
                if (!oldTaxon.getName().equals(newTaxon.getName())) {
                    anyChanges = true;
                }
            }
        }
        // When keepDistanceMatrix is false the matrix is removed first; refreshNexusSource is then
        // told to keep whatever matrix is left and not to sync in its own setTreesInternal call.
        if (anyChanges) {
            if (!keepDistanceMatrix) {
                clearDistanceMatrix();
            }
            refreshNexusSource(true, false);
        }
    }

    /**
     * Returns whether the trimming worked.
     *
     * @return true if the trimmed tree taxon names match the current taxa
     */
    private boolean trimTaxonNames() {
        // Only the first tree is compared with taxonList; setTreesInternal asserts that the other
        // trees share its taxa.
        Tree references = trees.get(0);
        Set<String> taxonNames = new HashSet<String>();
        for (Taxon taxon : taxonList) {
            taxonNames.add(taxon.getName());
        }

        Set<String> treeTaxonNames = new HashSet<String>();
        for (Taxon taxon : references.getTaxa()) {
            treeTaxonNames.add(taxon.getName().trim());
        }
        // Both tests are needed: trimmed names must equal the row names, and no two tree names may
        // trim to the same string. Tree taxa " A" and "B" against rows A and B give {A, B} of size
        // 2 and succeed; tree taxa "A" and "A " collapse to {A}, size 1 against 2 taxa, and fail.
        if (!treeTaxonNames.equals(taxonNames) || treeTaxonNames.size() != references.getTaxa().size()) {
            return false;
        }
        // Every tree is renamed, not just the first, so all trees keep the same taxon set.
        for (Tree tree : trees) {
            for (Taxon taxon : tree.getTaxa()) {
                if (!taxon.getName().equals(taxon.getName().trim())) {
                    Taxon trimmed = Taxon.getTaxon(taxon.getName().trim());
                    renameTaxon(taxon, trimmed, tree);
                }
            }
        }
        return true;
    }

    /**
     * Renames the taxon in the tree, then copies the new taxon's attributes onto the node that now
     * holds it.
     */
    private void renameTaxon(Taxon oldTaxon, Taxon newTaxon, Tree tree) {
        tree.renameTaxa(oldTaxon, newTaxon);
        final Node newNode = tree.getNode(newTaxon);
        for (String attribute : newTaxon.getAttributeNames()) {
            newNode.setAttribute(attribute, newTaxon.getAttribute(attribute));
        }
    }

    private void clearDistanceMatrix() {
        // Setting the attribute to null removes the matrix; the matrix methods treat a null
        // attribute as having no matrix.
        trees.get(0).setAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX, null);
    }

    public boolean canExport(ExportableDocument.Format format) {
        // Only Nexus is offered, and only when Nexus text exists.
        return (originalText != null) && (format == ExportableDocument.Format.NEXUS);
    }

    public boolean export(ExportableDocument.Format format, OutputStream output) throws IOException {
        if (!canExport(format)) {
            return false;
        }

        // Writes the stored text unchanged using the platform default charset; closing the writer
        // also closes the caller's stream.
        OutputStreamWriter outWriter = new OutputStreamWriter(output);
        outWriter.write(originalText.sourceText);
        outWriter.close();
        return true;
    }

    public Element toXML() {
        // Uses the running major version and a listener that reports nothing.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(final XMLSerializable.VersionSupportType type) {
        // The result is never older than Version6_0 and is raised further if the stored source
        // needs a newer version.
        return Geneious.MajorVersion.max(
                Geneious.MajorVersion.Version6_0, originalText.getVersionSupport(type));
    }

    /**
     * Writes, in order, an optional writable flag, the summary, the Nexus source, the taxon names
     * in row order and the superclass alignment XML wrapped in an "alignment" element; fromXML
     * reads these same element names.
     */
    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        Element element = new Element("PhylogenyDocument");

        if (allTreesWritable) {
            element.addContent(new Element("allTreesAreWritable").setText("true"));
        }

        element.addContent(new Element("summary").setText(summary));
        // Trees are saved only inside the Nexus text, so serialization fails rather than producing
        // a document without trees.
        if (originalText != null) {
            originalText.addTo(version, element);
        } else {
            throw new IllegalStateException("No nexus source");
        }

        Element taxaNamesElement = new Element("taxanames");
        for (String taxonName : taxonNames) {
            taxaNamesElement.addContent(new Element("name").setText(taxonName));
        }

        element.addContent(taxaNamesElement);
        Element alignmentElement = new Element("alignment");
        alignmentElement.addContent(super.toXML(progress));
        element.addContent(alignmentElement);
        return element;
    }

    /**
     * Re-applies the trees, rebuilds the Nexus text from the rows and trees, then rebuilds
     * taxonNames from taxonList so that both lists agree after any renames.
     */
    private void refreshNexusSource(boolean keepDistanceMatrix, boolean syncTaxa) {
        setTreesInternal(trees, keepDistanceMatrix, syncTaxa);
        setNexusSource(exportNexus(), -1);
        taxonNames = new ArrayList<String>();
        for (Taxon taxon : taxonList) {
            taxonNames.add(taxon.getName());
        }
    }

    /**
     * Produces Nexus text holding a sequences block built from the alignment rows, the optional
     * distance matrix and then the trees, with newlines normalized.
     */
    private String exportNexus() {

        StringWriter stringWriter = new StringWriter();
        NexusExporter exporter = new NexusExporter(stringWriter, true, false);

        List<Sequence> sequences = new ArrayList<Sequence>();
        for (int i = 0; i < getNumberOfSequences(); i++) {
            sequences.add(asJeblSequence(i));
        }

        // getTrees re-syncs the trees before they are written.
        List<? extends Tree> trees = getTrees();
        try {
            exporter.exportSequences(sequences);
            exportDistanceMatrix(exporter, trees);
            exporter.exportTrees(trees);

            stringWriter.close();
            // An IOException is wrapped in a RuntimeException; running out of memory becomes a
            // RuntimeException whose cause is an XMLSerializationException carrying the error's
            // message.
            return normalizeNewlines(stringWriter.toString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (OutOfMemoryError err) {
            throw new RuntimeException(new XMLSerializationException(err.getMessage(), err));
        }
    }

    /**
     * The alignment row i, with its gaps, as a jebl sequence.
     */
    private Sequence asJeblSequence(int i) {
        return SequenceUtilities.asJeblSequence(getSequence(i));
    }

    /**
     * @return the Nexus text of the trees, preceded by the distance matrix of the first tree if it has one
     */
    public static String getNexusStringFromTrees(List<? extends Tree> trees) {
        // Static and independent of any document; unlike exportNexus it writes no sequences block.
        StringWriter stringWriter = new StringWriter();
        NexusExporter exporter = new NexusExporter(stringWriter, true, false);
        exportDistanceMatrix(exporter, trees);
        exporter.exportTrees(trees);
        // close() ends the open trees block
        exporter.close();
        return normalizeNewlines(stringWriter.toString());
    }

    /**
     * Only the first tree's matrix is considered, and its taxa, compared as a set, must equal that
     * tree's taxa, otherwise export throws IllegalArgumentException.
     */
    private static void exportDistanceMatrix(NexusExporter exporter, List<? extends Tree> trees) {
        final Object distanceMatrixAttribute = trees.get(0).getAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX);
        if (distanceMatrixAttribute != null) {
            DistanceMatrix distanceMatrix = (DistanceMatrix) distanceMatrixAttribute;
            if (!new HashSet<Taxon>(distanceMatrix.getTaxa()).equals(trees.get(0).getTaxa())) {
                throw new IllegalArgumentException("Trees and distance matrix did not contain the same taxa. " +
                        "distanceMatrix taxa.size=" + distanceMatrix.getTaxa().size() + " tree taxa.size=" + trees.get(0).getTaxa().size() +
                        " distanceMatrix taxa=" + distanceMatrix.getTaxa() + " tree taxa=" + trees.get(0).getTaxa()
                );
            }
            exporter.exportMatrix(distanceMatrix);
        }
    }

    /**
     * Stores the list, asserts equal taxa across trees, optionally syncs taxa with rows, then
     * refreshes referencedRevisions.
     */
    private void setTreesInternal(List<? extends Tree> trees, boolean keepDistanceMatrix, boolean updateNexusSource) {
        this.trees = trees;
        Utils.assertAllTreesHaveTheSameTaxa(trees);
        if (updateNexusSource) {
            syncTaxa(keepDistanceMatrix);
        }
        List<SequenceAlignmentDocument.ReferencedSequence> refs = getReferencedSequences();
        if (referencedRevisions == null) {
            referencedRevisions = new ArrayList<Integer>();
        }
        // Pads referencedRevisions with nulls so it is at least as long as the reference list; it
        // is never shortened here.
        for (int i = referencedRevisions.size(); i < refs.size(); i++) {
            referencedRevisions.add(null);
        }

        // Record revision numbers for any referenced sequences.
        for (int i = 0; i < refs.size(); i++) {
            SequenceAlignmentDocument.ReferencedSequence ref = refs.get(i);
            // Rows with no reference, or whose getIndexInSequenceListDocument is not -1, get null;
            // only the other references have a revision recorded.
            if (ref == null || ref.getIndexInSequenceListDocument() != -1) {
                referencedRevisions.set(i, null);
                continue;
            }

            AnnotatedPluginDocument doc = ref.getReferencedDocument();
            Integer revision = referencedRevisions.get(i);
            int currentRevision = doc.getRevisionNumber();
            // After this check the stored value equals the referenced document's current revision.
            if (revision == null || currentRevision != revision) {
                referencedRevisions.set(i, currentRevision);
            }
        }
    }

    /**
     * A null list leaves the trees unchanged.
     */
    public void setTrees(List<? extends Tree> newTrees) {
        if (newTrees == null) {
            return;
        }

        List<Tree> newTreeList = new ArrayList<Tree>(newTrees.size());
        for (int i = 0; i < newTrees.size(); i++) {
            Tree tree = newTrees.get(i);
            // A null entry keeps the current tree at the same index; the list itself is copied, so
            // later changes to newTrees do not reach this document.
            if (tree == null && trees != null) {
                tree = trees.get(i);
            }
            newTreeList.add(tree);
        }
        trees = newTreeList;
        // Keeps the distance matrix and syncs taxa before rewriting the Nexus text.
        refreshNexusSource(true, true);
    }

    @Override
    public void reorderSequences(int[] reorderedIndexes) {
        // The superclass reorders rows first; taxonNames and taxonList then take the same
        // permutation so index i still names row i, and the matrix is reordered to follow
        // taxonList.
        super.reorderSequences(reorderedIndexes);
        GeneralUtilities.reorder(taxonNames, reorderedIndexes);
        GeneralUtilities.reorder(taxonList, reorderedIndexes);
        reorderDistanceMatrix();
    }

    @Override
    public void setSequenceName(int index, String name, boolean isReverseComplemented) {
        // The old name must be read before the superclass renames the row, so the matrix entry can
        // still be found under it.
        final String previousName = getSequence(index).getName();
        super.setSequenceName(index, name, isReverseComplemented);
        // Through renameTaxonInMatrix this also regenerates the Nexus text, and the taxon sync
        // inside that refresh gives the trees the new name.
        renameTaxonInMatrix(previousName, name);
    }

    private void renameTaxonInMatrix(String previousName, String name) {
        final DistanceMatrix distanceMatrix = (DistanceMatrix) trees.get(0).getAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX);
        if (distanceMatrix != null) {
            Tree tree = trees.get(0);
            // The matrix taxon is renamed before the refresh, so the matrix and the renamed trees
            // carry the same taxa when the text is generated.
            final DistanceMatrix newNameMatrix = renamedMatrix(name, previousName, distanceMatrix);
            tree.setAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX, newNameMatrix);
        }
        refreshNexusSource(true, true);
    }

    @Override
    public void updateSequence(int index, CharSequence newSequence, List<SequenceAnnotation> newAnnotations, NucleotideGraph newGraph, boolean isReverseComplemented) {
        String oldName = getSequence(index).getName();
        super.updateSequence(index, newSequence, newAnnotations, newGraph, isReverseComplemented);
        String newName = getSequence(index).getName();
        // Only a name change touches the matrix and the Nexus text here.
        if (!oldName.equals(newName)) {
            renameTaxonInMatrix(oldName, newName);
        }
    }

    /**
     * Returns a new matrix in which the taxon at previousName's position is replaced by name,
     * keeping the same distances in the same order. Renaming B to D in [A, B, C] gives [A, D, C];
     * an absent previousName gives index -1, so no position matches and the taxa stay the same.
     */
    BasicDistanceMatrix renamedMatrix(String name, String previousName, DistanceMatrix distanceMatrix) {
        List<Taxon> taxa = distanceMatrix.getTaxa();
        int i = taxa.indexOf(Taxon.getTaxon(previousName));
        List<Taxon> newTaxonList = new ArrayList<Taxon>();
        for (int j = 0; j < taxa.size(); j++) {
            Taxon taxon = j == i ? Taxon.getTaxon(name) : taxa.get(j);
            newTaxonList.add(taxon);
        }
        return new BasicDistanceMatrix(newTaxonList, distanceMatrix.getDistances());
    }

    /**
     * Removing a row would break the one-to-one match between rows, taxonList and the tree taxa.
     */
    @Override
    public void removeSequence(int index) {
        throw new UnsupportedOperationException("DefaultPhylogenyDocument does not support removing sequences.");
    }

    @Override
    public void addSequence(SequenceDocument sequence) {
        throw new UnsupportedOperationException("DefaultPhylogenyDocument does not support adding sequences.");
    }

    @Override
    public boolean canAddAndRemoveSequences() {
        return false;
    }

    /**
     * Reads the elements toXML writes: flags and names first, then either the stored alignment or
     * the sequences embedded in the Nexus text, then the trees from that text, and finally
     * regenerates the text.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        final String allTreesWritableString = element.getChildText("allTreesAreWritable");
        // Any text other than "true", including a missing element, gives false.
        allTreesWritable = "true".equals(allTreesWritableString);
        Element taxaNamesElement = element.getChild("taxanames");
        taxonNames = new ArrayList<String>();
        taxonList = new ArrayList<Taxon>();
        // Taxa are restored by name in saved order; rows beyond them are filled from sequence
        // names once the alignment is known.
        if (taxaNamesElement != null) {
            for (Element nameElement : (List<Element>) (List) taxaNamesElement.getChildren()) {
                taxonNames.add(nameElement.getText());
                taxonList.add(Taxon.getTaxon(nameElement.getText()));
            }
        }

        final boolean needAlignment;
        Element alignmentElement = element.getChild("alignment");
        if (alignmentElement != null) {
            // The alignment is read from the first child of the "alignment" wrapper that toXML
            // adds.
            Element defaultElement = (Element)alignmentElement.getChildren().get(0);
            super.fromXML(defaultElement);
            needAlignment = false;
            // Rows not covered by the saved name list get a taxon named after the sequence, so
            // taxonList reaches one entry per row.
            for (int i = taxonNames.size(); i < getNumberOfSequences(); i++) {
                taxonNames.add(getSequence(i).getName());
                taxonList.add(Taxon.getTaxon(getSequence(i).getName()));
            }
        } else {
            needAlignment = true;
        }

        // The name, alignment_options and date are optional top-level children, each applied only
        // when present.
        final String docName = element.getChildText("name");
        if (docName != null) {
            setName(docName);
        }
        summary = element.getChildText("summary");
        final String alignmentOptionsText = element.getChildText("alignment_options");
        if (alignmentOptionsText != null) {
            setAlignmentOptions(alignmentOptionsText);
        }

        // A null result means there is no Nexus source, which fails at the end with "No nexus
        // source in XML".
        originalText = ImportedFileOriginalText.Factory.create(element);

        // The anonymous callback cannot assign a local variable, so the parsed sequences come back
        // through this holder.
        final AtomicReference<List<Sequence>> alignedSequences = new AtomicReference<List<Sequence>>();
        final String help = ".\n\nPlease export this document in Geneious format and use the Support button in the Geneious toolbar to contact us so that we can fix this problem.\n\n";
        if (originalText != null) {
            try {
                // Trees are always requested, the alignment only when the XML had none; parsed
                // trees go straight through setTreesInternal with taxon syncing.
                originalText.get(new ImportedFileOriginalText.BlockReaderCallback() {
                    public boolean wantTrees() {
                        return true;
                    }

                    public boolean wantAlign() {
                        return needAlignment;
                    }

                    public void setTrees(List<Tree> inTrees) {
                        setTreesInternal(inTrees, false, true);
                    }

                    public void setAlignedSequences(List<Sequence> inSequences) {
                        alignedSequences.set(inSequences);
                    }
                });
            } catch (DocumentImportException docIE) {
                // Import errors become XMLSerializationException; a RuntimeException is converted
                // only when its cause is a DocumentOperationException and is otherwise rethrown
                // unchanged.
                throw new XMLSerializationException(docIE.getMessage(), docIE);
            } catch (RuntimeException ex) {
                if (ex.getCause() instanceof DocumentOperationException) {
                    throw new XMLSerializationException(ex.getCause());
                }
                throw ex;
            }
            if (trees == null) {
                throw new XMLSerializationException("Failed to deserialize trees from nexus" + help);
            }
            if (needAlignment) {
                // The alignment was needed, but the Nexus text supplied none.
                if (alignedSequences.get() == null) {
                    throw new XMLSerializationException("Failed to deserialize alignment from nexus" + help);
                }
                List<String> aligns = new ArrayList<String>();
                List<SequenceDocument> seqs = new ArrayList<SequenceDocument>();
                // Each parsed sequence gives its gapped string as an alignment row and an ungapped
                // sequence document named after its taxon; "-" is the only gap character removed.
                for (Sequence seq : alignedSequences.get()) {
                    aligns.add(seq.getString());
                    SequenceDocument doc = SequenceUtilities.createSequenceDocument(
                            seq.getSequenceType(),
                            seq.getTaxon().getName(),
                            null,
                            seq.getString().replace("-", ""),
                            new Date());
                    seqs.add(doc);
                }
                // The alignment is rebuilt inside this document from those rows, using the
                // document name.
                DefaultAlignmentDocument.initialise(this, seqs.toArray(new SequenceDocument[seqs.size()]),
                        aligns.toArray(new CharSequence[aligns.size()]), null, null, getName());
                
                // URN children map by position to rows; an element named "null" leaves its row
                // without a reference but still moves on to the next row.
                Element urnsElement = element.getChild("urns");
                if (urnsElement != null) {
                    List urns = urnsElement.getChildren();
                    int i = 0;
                    for (Object urn : urns) {
                        Element urnElement = (Element)urn;                        
                        try {
                            if (!urnElement.getName().equals("null")) {
                                setReferencedDocument(i, DocumentUtilities.getDocumentByURN(URN.fromXML(urnElement)));
                            }
                            i++;
                        } catch (MalformedURNException e) {
                            assert false;
                        }
                    }
                }

                // Fills taxa for rows beyond the saved names, as the branch that reads a stored
                // alignment does.
                for (int i = taxonNames.size(); i < getNumberOfSequences(); i++) {
                    taxonNames.add(getSequence(i).getName());
                    taxonList.add(Taxon.getTaxon(getSequence(i).getName()));
                }
            }
            final String dateString = element.getChildText("date");
            if (dateString != null) {
                try {
                    // The date is read as milliseconds since the epoch; an unparsable value leaves
                    // the current date.
                    long date = Long.parseLong(dateString);
                    setCreationDate(new Date(date));
                } catch (NumberFormatException ignore) {
                    // Just don't set the date
                }
            }
            // Puts the matrix in taxonList order before regenerating the text; the refresh's
            // exceptions get the same DocumentOperationException conversion as the parse above.
            reorderDistanceMatrix();
            try {
                refreshNexusSource(false, true);
            } catch (RuntimeException ex) {
                if (ex.getCause() instanceof DocumentOperationException) {
                    throw new XMLSerializationException(ex.getCause());
                }
                throw ex;
            }
        } else {
            throw new XMLSerializationException("No nexus source in XML" + help);
        }
    }

    /**
     * Rewrites the first tree's matrix so that row and column i belong to taxonList element i.
     * Matrix taxa [B, A] with taxonList [A, B] give newIndexes [1, 0], and new[0][1] = old[1][0],
     * the A–B distance.
     */
    private void reorderDistanceMatrix() {
        DistanceMatrix distanceMatrix = (DistanceMatrix) trees.get(0).getAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX);
        if (distanceMatrix == null) {
            return;
        }
        List<Taxon> taxa = distanceMatrix.getTaxa();
        // There is one index per matrix taxon, so taxonList must be at least that long, and each
        // of those entries must appear in the matrix or IllegalStateException is thrown.
        int[] newIndexes = new int[taxa.size()];
        for (int i = 0; i < newIndexes.length; i++) {
            Taxon currentTaxon = taxonList.get(i);
            int index = taxa.indexOf(currentTaxon);
            if (index == -1) {
                Set<Taxon> firstTreeTaxa = trees.get(0).getTaxa();
                throw new IllegalStateException("Can't find taxon " + i + ":'" + currentTaxon + "' in taxaInDistanceMatrix. taxaInDistanceMatrix.size=" + taxa.size() + " currentTaxa.size=" + taxonList.size() + "firstTreeTaxa.size=" + firstTreeTaxa.size() + " taxaInDistanceMatrix=" + taxa + " currentTaxa=" + taxonList + " firstTreeTaxa=" + firstTreeTaxa);
            }
            newIndexes[i] = index;
        }
        double[][] oldMatrix = distanceMatrix.getDistances();
        double[][] newMatrix = new double[oldMatrix.length][];
        for (int i = 0; i < oldMatrix.length; i++) {
            newMatrix[i] = new double[oldMatrix.length];
            for (int j = 0; j < oldMatrix.length; j++) {
                newMatrix[i][j] = oldMatrix[newIndexes[i]][newIndexes[j]];
            }
        }
        Tree refs = trees.get(0);
        // The stored matrix takes a copy of taxonList as its taxon order.
        refs.setAttribute(KEY_NEXUS_TREE_DISTANCE_MATRIX, new BasicDistanceMatrix(new ArrayList<Taxon>(taxonList), newMatrix));
    }

    public String getDescription() {
        return summary;
    }

    /**
     * Builds HTML from a text drawing of a single small tree, Newick for up to ten trees, then the
     * superclass HTML.
     */
    public String toHTML() {
        StringBuilder html = new StringBuilder();

        // With no trees only the superclass HTML is shown.
        if (trees == null || trees.size() == 0)
            return super.toHTML();

        if (trees.size() == 1) {
            final Preferences userPrefs = getPreferences();
            // A missing value is stored as 50 so the setting exists for later reads; the fallback
            // on the next read is also 50.
            if (userPrefs.get(MAX_NODES_PREFERENCE, null) == null) {
                //if it has never been set, set it to something sensible
                userPrefs.putInt(MAX_NODES_PREFERENCE, 50);
            }
            int maxNodes = userPrefs.getInt(MAX_NODES_PREFERENCE, 50);

            for (Tree tree : trees) {
                // Drawn only when the tree has fewer taxa than the limit, so with the limit at 50
                // a tree of exactly 50 taxa is not drawn.
                if (tree.getTaxa().size() < maxNodes) {
                    String[] lines = Utils.asText(tree, 100);
                    html.append("Tree:");

                    html.append("<pre>");
                    for (String line : lines) {
                        html.append("<br>");
                        html.append(line);
                    }
                    html.append("</pre><br>");
                }
            }
        }

        html.append("<p>In Newick format:</p>");
        html.append("<pre>");
        for (int i = 0; i < Math.min(trees.size(), 10); i++) {
            // Each tree is rooted before its Newick output.
            RootedTree tree = Utils.rootTheTree(trees.get(i));
            html.append("  ");
            html.append(Utils.toNewick(tree));
            html.append("<br>");
        }
        // With 13 trees, 10 Newick lines are printed, followed by "3 more...".
        if (trees.size() > 10) {
            html.append(trees.size() - 10).append(" more...<br>");
        }
        html.append("</pre><br>");
        html.append("Sequences:");
        html.append(super.toHTML());
        return html.toString();
    }
}
