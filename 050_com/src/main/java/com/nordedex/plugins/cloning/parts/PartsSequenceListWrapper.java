/*
 * Adapts the shared cloning list wrapper to parts assembly, where each reaction is of the Parts
 * type and carries a PartsOverhang instead of an overhang taken from annotations or restriction
 * sites. Overhang, restriction and enzyme hooks are switched off: they return null specs, empty
 * lists or no-ops, or throw when restriction info or a non-empty enzyme list reaches them.
 * Per-sequence wrappers are built by wrapSequence as PartsSequenceWrapper instances and cached by
 * index in partSequences, and getSequenceWrapper is routed through that cache. Warnings are
 * computed on each call by scanning the wrapped document's sequences for empty, circular and
 * overhang-annotated entries. Reaction types are stored in XML as a "type" attribute on
 * reactionLeft/reactionRight elements.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceListWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhangSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;

public class PartsSequenceListWrapper extends CloningSequenceListWrapper {

    /**
     * Cache of per-index sequence wrappers; a null slot means the wrapper for that index has not
     * been fetched yet.
     */
    @SuppressWarnings("unchecked")
    private List<PartsSequenceWrapper> partSequences;

    /**
     * Prefix handed to the superclass through getIdPrefix.
     */
    private static final String idPrefix = "gab-";

    public PartsSequenceListWrapper(AnnotatedPluginDocument document) {
        super(document, Collections.emptyList());
        // Filled with one null per sequence so that getPartsWrapper can call set(i) and get(i) on
        // any index below the count taken at construction.
        partSequences = new ArrayList<PartsSequenceWrapper>(Collections.<PartsSequenceWrapper>nCopies(getSequenceCount(), null));
    }

    // disable all the overhang stuff as it isn't used in Parts

    @Override
    protected CloningReaction createReaction(boolean leftReaction, Pair inferredBackboneType, Pair inferredDirection, @Nullable CloningReaction.Type inferredType) {
        // Every reaction uses the Parts type with a PartsOverhang for the requested side, whatever
        // inferred type or direction the caller passes.
        CloningReaction reaction = new CloningReaction(CloningReaction.Type.Parts, new PartsOverhang(this, leftReaction), null);
        if(!isVector()) {
            // The left reaction gets the end primer and the right reaction gets the start primer
            // as its direction primer; vectors get no direction primer.
            SequenceAnnotation primer = leftReaction ? getEndPrimer() : getStartPrimer();
            reaction.setDirectionPrimer(primer);
        }
        return reaction;
    }

    @Override
    protected CloningOverhangSpec annotationOverhang(SequenceAnnotation annotation) {
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getOverhangPair() {
        return new Pair<CloningOverhang, CloningOverhang>(null, null);
    }

    @Override
    protected String getOperationName() {
        return PartsOperation.getOperationName();
    }

    @Override
    public JMenuItem[] getMenuItems() {
        return new JMenuItem[] {createMenuItem()};
    }

    @Override
    protected String getIdPrefix() {
        return idPrefix;
    }

    @Override
    protected boolean isPartsAssembly() {
        return true;
    }

    @Override
    protected boolean usesEnzymes() {
        return false;
    }

    @Override
    protected List<CloningWarning> getWarnings() {
        // A new list is built on each call, so warnings reflect the document's current contents.
        List<CloningWarning> warnings = new ArrayList<CloningWarning>();
        addWarnings(document, warnings);
        return warnings;
    }

    /**
     * The document parameter hides the field of the same name; getWarnings passes the field
     * itself.
     */
    private void addWarnings(AnnotatedPluginDocument document, List<CloningWarning> warnings) {
        List<SequenceDocument> sequenceLists = new ArrayList<SequenceDocument>();
        // A list document contributes both its nucleotide and amino acid sequences, while any
        // other document is cast and checked as a single sequence.
        if (document.getDocumentOrNull() instanceof SequenceListDocument) {
            sequenceLists.addAll(((SequenceListDocument) document.getDocumentOrNull()).getNucleotideSequences());
            sequenceLists.addAll(((SequenceListDocument) document.getDocumentOrNull()).getAminoAcidSequences());
        }
        else {
            sequenceLists.add((SequenceDocument)document.getDocumentOrNull());
        }
        int emptySequenceCount = 0;
        int circularSequenceCount = 0;
        int overhangCount = 0;
        for (SequenceDocument s : sequenceLists) {
            if (s.getSequenceLength() == 0) {
                emptySequenceCount++;
            }
            if (s.isCircular()) {
                circularSequenceCount++;
            }
            // A sequence counts once toward overhangCount however many overhang annotations it
            // has.
            boolean hasOverhang = !SequenceUtilities.getAnnotationsOfType(s, "overhang", true).isEmpty();
            overhangCount += hasOverhang ? 1 : 0;
        }
        // The all-or-some split picks the message. With 3 sequences and 1 empty, 1 != 3, so the
        // "contains empty sequences" warning with flag false is added. With all 3 empty, the "only
        // empty sequences" warning with flag true is added. With no sequences at all, 0 == 0 takes
        // the first branch.
        if (emptySequenceCount == sequenceLists.size()) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_EMPTY_SEQUENCES, String.format("Parts cloning requires at least one sequence per part, but %s contains only empty sequences.", document.getName()), true));
        } else if (emptySequenceCount > 0) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_EMPTY_SEQUENCES, String.format("%s contains empty sequences. These will not be assembled when the operation is run.", document.getName()), false));
        }
        if (circularSequenceCount > 0) {
            warnings.add(new CloningWarning(GroupLabels.CONTAINS_CIRCULAR_SEQUENCES, String.format("%s contains circular sequences. These will not be assembled when the operation is run.", document.getName()), false));
        }
        // Same all-or-some split as for empty sequences: overhangs on every sequence add the
        // warning with flag true, and overhangs on only some add it with flag false.
        if (overhangCount == sequenceLists.size()) {
            warnings.add(new CloningWarning(GroupLabels.OVERHANGS_DETECTED, String.format("Overhangs on all sequences of %s. Overhangs are not allowed in sequences for Parts cloning.", document.getName()), true));
        } else if (overhangCount > 0) {
            warnings.add(new CloningWarning(GroupLabels.OVERHANGS_DETECTED, String.format("Overhangs detected on sequences in %s. Overhangs are not allowed in sequences for Parts cloning. These will not be assembled when the operation is run.", document.getName()), false));
        }

    }

    @Override
    protected CloningOverhang createOverhangFromRestriction(RestrictionInformation restrictionInfo) {
        // Parts assembly never derives overhangs from restriction sites, so any call here fails at
        // once.
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Parts doesn't use Restriction info!");
    }

    /**
     * No-op: annotations never become reaction overhangs in parts assembly.
     */
    @Override
    public void addReactionOverhang(@Nullable SequenceAnnotation annotation, CloningReaction reaction) {
    }

    @Override
    public List<CloningOverhang> getLeftOverhangs() {
        return Collections.emptyList();
    }

    @Override
    public List<CloningOverhang> getRightOverhangs() {
        return Collections.emptyList();
    }

    @Override
    protected JLabel createLabel() {
        JLabel ret = super.createLabel();
        // Adds 4 pixels of right padding to the label the superclass creates.
        ret.setBorder(new EmptyBorder(0, 0, 0, 4));
        return ret;
    }

    @Override
    protected CloningReaction.Type readReactionType(Element element, boolean leftSide) {
        // Reads the counterpart of createReactionElement. A missing reactionLeft/reactionRight
        // child gives a null-pointer failure, and a type name unknown to the enum makes valueOf
        // throw IllegalArgumentException.
        return CloningReaction.Type.valueOf(element.getChild("reaction" + (leftSide ? "Left" : "Right")).getAttributeValue("type"));
    }

    @Override
    protected Element createReactionElement(boolean leftSide) {
        Element ret = new Element("reaction" + (leftSide ? "Left" : "Right"));
        // Only the reaction type's enum name is written, taken from the leftReaction or
        // rightReaction field for the requested side.
        ret.setAttribute("type", (leftSide ? leftReaction : rightReaction).getType().name());
        return ret;
    }

    @Override
    public Element toXML() {
        return super.toXML();
    }

    /**
     * Rebuilds the wrapper from XML, and finishLoading runs only after the superclass has read the
     * element. This path does not fill partSequences, so getPartsWrapper creates it on first use.
     */
    public PartsSequenceListWrapper(Element element) throws XMLSerializationException {
        super(element);
        finishLoading();
    }

    @SuppressWarnings("unchecked")
    public PartsSequenceWrapper getPartsWrapper(int i) {
        // Covers instances built from XML, where the constructor that fills the cache did not run.
        if(partSequences == null) {
            partSequences = new ArrayList<PartsSequenceWrapper>(Collections.<PartsSequenceWrapper>nCopies(getSequenceCount(), null));
        }
        if(partSequences.get(i) == null) {
            // Calls the superclass directly because this class's getSequenceWrapper delegates back
            // here, and calling it would recurse. The cast relies on the wrapper coming from
            // wrapSequence, which here builds PartsSequenceWrapper.
            CloningSequenceWrapper cw = super.getSequenceWrapper(i);
            partSequences.set(i, (PartsSequenceWrapper)cw);
        }

        return partSequences.get(i);
    }

    protected PartsSequenceWrapper createSequenceWrapper(SequenceDocument sequence) {
        // Each sequence gets its own new AnnotatedPluginDocument and inherits this list's vector
        // flag.
        return new PartsSequenceWrapper(DocumentUtilities.createAnnotatedPluginDocument(sequence), isVector());
    }

    @Override
    protected void checkNoEnzymes(List enzymes) {
        // A null or empty enzyme list is accepted, and any enzyme at all is rejected.
        if(enzymes != null && !enzymes.isEmpty()) {
            throw new IllegalStateException("Parts Assembly doesn't use enzymes.");
        }
    }

    @Override
    protected CloningSequenceWrapper wrapSequence(SequenceDocument sequence) {
        return createSequenceWrapper(sequence);
    }

    @Override
    public CloningSequenceWrapper getSequenceWrapper(int i) {
        // All wrapper lookups go through the parts cache, so repeated calls for the same index
        // return the same PartsSequenceWrapper.
        return getPartsWrapper(i);
    }
}
