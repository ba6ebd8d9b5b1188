/*
 * Wraps one sequence for parts assembly. On construction it locates "Gibson Primer Extension"
 * annotations that cover the first or last residue as start and end primers. These primers then
 * feed the reactions, the primer residues, binding labels and multiple-binding-site checks. During
 * the flanking check, non-vector sequences run the shared check, warn about missing neighbours and
 * may shift their interval. Vectors instead check binding sites and re-anchor their overhangs to
 * the sequence ends. Overhang, restriction and enzyme hooks are switched off as in the list
 * wrapper, and reaction types are saved and read through reactionLeft/reactionRight XML elements.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;
import com.nordedex.plugins.cloning.sharedCloning.CloningWarning;
import com.nordedex.plugins.cloning.sharedCloning.GroupLabels;
import com.nordedex.plugins.cloning.sharedCloning.CloningPairing;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhangSpec;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.JMenuItem;

import org.jdom.Element;

public class PartsSequenceWrapper extends CloningSequenceWrapper<CloningOverhang> {
    /**
     * Prefix handed to the superclass through getIdPrefix.
     */
    private static final String idPrefix = "pc-";

    /**
     * Primer covering the last residue, or null; set only by findPrimers.
     */
    private SequenceAnnotation endPrimer;
    /**
     * Primer covering residue 1, or null; set only by findPrimers.
     */
    private SequenceAnnotation startPrimer;

    /**
     * Amount added to both ends of the interval by shiftInterval; the shift is applied only when
     * this is positive.
     */
    private int offset = 0;

    public PartsSequenceWrapper(AnnotatedPluginDocument document, boolean isVector) {
        super(document, Collections.emptyList());
        // findPrimers reads sequenceDocument, so it has to run after the superclass constructor
        // has set that field.
        findPrimers();
        setVector(isVector);
    }

    @Override
    protected boolean checkFlankingSequences(CloningSequenceWrapper<?> leftWrapper, CloningSequenceWrapper<?> rightWrapper, Map<String, SequenceAnnotationInterval> included) throws DocumentOperationException {
        // Because of the short-circuit, vectors never reach the shared flanking check. A
        // non-vector sequence whose shared check returns false takes neither branch below and
        // returns false.
        boolean checkBinding = !isVector() && super.checkFlankingSequences(leftWrapper, rightWrapper, included);

        if (checkBinding) {
            if (leftWrapper == null) {
                addWarning(new CloningWarning(GroupLabels.NO_EXTENSION_NEEDED, "No flanking sequence on left", false));
            }
            if (rightWrapper == null) {
                addWarning(new CloningWarning(GroupLabels.NO_EXTENSION_NEEDED, "No flanking sequence on right", false));
            }

            if(offset > 0) {
                shiftInterval();
            }
        }

        else if (isVector()) {
            // The offsets are read before the binding-site check, though this class's
            // adjustOverhangs works out its offsets from the sequence length instead of the array.
            int[] offsets = getOverhangOffsets();
            checkBindingSites(leftWrapper, rightWrapper);
            adjustOverhangs(offsets);
        }
        return checkBinding;
    }

    @Override
    protected String getAnnotationLabel(String type, SequenceAnnotation sa) {
        // The label is the annotation's own name; the type argument is not used.
        return sa.getName();
    }

    @Override
    protected void checkBindingSites(CloningSequenceWrapper<?> leftWrapper, CloningSequenceWrapper<?> rightWrapper) throws DocumentOperationException {
        super.checkBindingSites(leftWrapper, rightWrapper);
        // The extra primer checks apply only to non-vector sequences; vectors get just the shared
        // check.
        if(!isVector()) {
            if(getStartPrimer() != null) {
                String primerSequence = getStartPrimer().getQualifierValue("Sequence");
                String targetSequence = SequenceUtilities.asDna(sequenceDocument.getCharSequence()).toString();
                // findPrimers treats intervals as 1-based, so starting the 0-based search at the
                // interval's from skips the match at index from-1. For a start primer at 1..20,
                // the search begins at index 1, and any later match gives a positive index and a
                // warning.
                int nextBindingSite = targetSequence.indexOf(primerSequence, getStartPrimer().getInterval().getFrom());
                if (nextBindingSite > 0) {
                    addWarning(new CloningWarning(GroupLabels.MULTIPLE_BINDING_SITES,
                            String.format("%s can bind at multiple locations and can't be correctly mapped to the product. Please check manually:<br>Primer binding site: %s<br>",
                                    getStartPrimer().getName(),
                                    primerSequence), false));
                }
            }
            if (getEndPrimer() != null) {
                // The reverse primer is stored in primer orientation, so it is
                // reverse-complemented before being looked for on the forward DNA string.
                String primerSequence = SequenceUtilities.reverseComplement(getEndPrimer().getQualifierValue("Sequence")).toString();
                String targetSequence = SequenceUtilities.asDna(sequenceDocument.getCharSequence()).toString();
                int nextBindingSite = targetSequence.indexOf(primerSequence);
                // The 0-based start of the first match is compared with the primer interval's end
                // minus one.
                if (nextBindingSite < getEndPrimer().getInterval().getTo() - 1) {
                    addWarning(new CloningWarning(GroupLabels.MULTIPLE_BINDING_SITES,
                            String.format("%s can bind at multiple locations and can't be correctly mapped to the product. Please check manually:<br>Primer binding site: %s<br>",
                                    getEndPrimer().getName(),
                                    primerSequence), false));
                }
            }
        }
    }

    @Override
    protected CloningPairing createPairing(CloningSequenceWrapper<?> leftWrapper, CloningSequenceWrapper<?> rightWrapper) {
        // The pairing receives the neighbours on both sides, this wrapper, both labels and the
        // link flag.
        return new PartsCloningPair(leftWrapper, this, rightWrapper, leftLabel, rightLabel, linkFlag);
    }

    private void shiftInterval() {
        // Both ends move by the same amount; for example, offset 5 turns 10..30 into 15..35.
        interval = new SequenceAnnotationInterval(interval.getFrom() + offset, interval.getTo() + offset);
    }

    private void findPrimers() {
        // Resetting first means a later call cannot keep a primer that is no longer annotated.
        startPrimer = null;
        endPrimer = null;
        List<SequenceAnnotation> primers = SequenceUtilities.getAnnotationsOfType(sequenceDocument, "Gibson Primer Extension", true);
        for (SequenceAnnotation primer : primers) {
            // The single-interval and at-most-one-primer-per-end rules are checked only when
            // assertions are enabled; otherwise a later match overwrites an earlier one.
            assert primer.getIntervals().size() == 1;
            SequenceAnnotationInterval interval = primer.getInterval();
            // A primer that spans the whole sequence covers residue 1 and so becomes the start
            // primer only.
            if (interval.contains(1)) {
                assert startPrimer == null;
                startPrimer = primer;
            }
            else if (interval.contains(sequenceDocument.getSequenceLength())) {
                assert endPrimer == null;
                endPrimer = primer;
            }
        }

    }

    @Override
    public SequenceAnnotation getPrimer(boolean leftReaction) {
        return leftReaction ? startPrimer : endPrimer;
    }

    @Override
    public CharSequence getPrimerResidues(boolean leftReaction) {
        SequenceAnnotation primer = getPrimer(leftReaction);
        // Without a primer on that side the result is an empty string rather than null.
        if(primer == null) {
            return "";
        }
        SequenceDocument sequence = (SequenceDocument) document.getDocumentOrCrash();
        return primer.getInterval().getResidues(sequence.getCharSequence(), primer.getInterval().getLength(), true);
    }

    @Override
    protected void checkNoEnzymes(List<RestrictionEnzyme> enzymes) {
        if(enzymes != null && !enzymes.isEmpty()) {
            throw new IllegalStateException("Parts Assembly doesn't use enzymes.");
        }
    }

    @Override
    protected boolean isPartsAssembly() {
        return true;
    }

    @Override
    protected List<CloningWarning> getWarnings() {
        return Collections.emptyList();
    }

    @Override
    protected String getOperationName() {
        return PartsOperation.getOperationName();
    }

    @Override
    protected String getIdPrefix() {
        return idPrefix;
    }

    @Override
    protected CloningReaction createReaction(boolean leftReaction, Pair<CloningOverhang, CloningOverhang> inferredBackboneType, Pair<SequenceAnnotation, SequenceAnnotation> inferredDirection, @Nullable CloningReaction.Type inferredType) {
        // Same reaction construction as the list wrapper, with the left side taking the end primer
        // and the right side taking the start primer as the direction primer.
        CloningReaction reaction = new CloningReaction(CloningReaction.Type.Parts, new PartsOverhang(this, leftReaction), null);
        if(!isVector()) {
            SequenceAnnotation primer = leftReaction ? getEndPrimer() : getStartPrimer();
            reaction.setDirectionPrimer(primer);
        }
        return reaction;
    }

    @Override
    public SequenceDocument getSequenceDocument() throws DocumentOperationException {
        // Returns the field held by the superclass and never throws, despite the declared
        // exception.
        return sequenceDocument;
    }

    // disable all the overhang stuff as it isn't used in Parts

    @Override
    protected CloningOverhangSpec annotationOverhang(SequenceAnnotation annotation) {
        return null;
    }

    @Override
    protected Pair<CloningOverhang, CloningOverhang> getOverhangPair() {
        return new Pair<CloningOverhang, CloningOverhang>(null, null);
    }

    @Override
    public String getBindingLabel(SequenceAnnotation insertPrimer, CloningSequenceWrapper leftWrapper, boolean leftReaction) {
        // For a wrapper named A with a forward primer from residue 12 and left neighbour B, this
        // gives "A (12 F) - B".
        String label = String.format("%s (%d %c)", getName(), insertPrimer.getInterval().getFrom(), leftReaction ? 'F' : 'R');
        if(leftWrapper != null) {
            label += " - " + leftWrapper.getName();
        }
        return label;
    }

    @Override
    public String getExtensionDescription(SequenceAnnotation annotation, CloningSequenceWrapper neighbour, boolean left) {
        // The left side gives "Forward primer on A with extension to B 3' end", and the right side
        // gives "Reverse ... 5' end".
        String description = String.format("%s primer on %s", left ? "Forward" : "Reverse",  getName());
        if(neighbour != null) {
            description +=  String.format(" with extension to %s %d' end", neighbour.getName(), left ? 3 : 5);
        }
        return description;
    }

    @Override
    protected CloningOverhang createOverhangFromRestriction(RestrictionInformation restrictionInfo) {
        throw new UnsupportedOperationException("Can't create overhang from restriction info, Parts doesn't use Restriction info!");
    }

    @Override
    public void adjustOverhangs(int[] offsets) throws DocumentOperationException {
        PartsOverhang leftRo = (PartsOverhang) getLeftReaction().getOverhang();
        // The left overhang is re-anchored with offset 0.
        getLeftReaction().setOverhang(PartsOverhang.withOffset(leftRo, 0));

        PartsOverhang rightRo = (PartsOverhang) getRightReaction().getOverhang();
        Interval rightInterval = rightRo.getInterval();
        // The right offset is the distance from the overhang's end to the sequence end. For
        // example, a length of 5000 and a max exclusive of 4980 give 20.
        int rightOffset = getDocument().getSequenceLength() - rightInterval.getMaxExclusive();
        getRightReaction().setOverhang(PartsOverhang.withOffset(rightRo, rightOffset));
    }

    @Override
    public void addReactionOverhang(@Nullable SequenceAnnotation annotation, CloningReaction reaction) {
        // no overhang
    }

    public void addUtrOverhang(SequenceAnnotationInterval interval, CloningReaction reaction) {
        // Replaces the reaction's overhang with a PartsOverhang built on an annotation named
        // "5'UTR'" of type "overhang" over the given interval.
        CloningOverhang overhang = new PartsOverhang(this, new SequenceAnnotation("5'UTR'", "overhang", new SequenceAnnotationInterval[]{interval}));
        reaction.setOverhang(overhang);
    }

    @Override
    public boolean isExtendable() {
        // Only non-vector sequences can receive primer extensions.
        return !vector;
    }

    @Override
    public List<CloningOverhang> getLeftOverhangs() {
        return Collections.<CloningOverhang>emptyList();
    }

    @Override
    public List<CloningOverhang> getRightOverhangs() {
        return Collections.<CloningOverhang>emptyList();
    }

    @Override
    public JMenuItem[] getMenuItems() {
        // Returns null, whereas the list wrapper returns a single menu item.
        return null;
    }

    @Override
    public Element toXML() {
        return super.toXML();
    }

    @Override
    protected Element createReactionElement(boolean leftSide) {
        Element ret = new Element("reaction" + (leftSide ? "Left" : "Right"));
        ret.setAttribute("type", (leftSide ? leftReaction : rightReaction).getType().name());
        return ret;
    }

    public PartsSequenceWrapper(Element element) throws XMLSerializationException {
        super(element);
        // finishLoading runs only after the superclass has read the element.
        finishLoading();
    }

    @Override
    protected CloningReaction.Type readReactionType(Element element, boolean leftSide) {
        // A missing child element gives a null-pointer failure, and an unknown type name makes
        // valueOf throw IllegalArgumentException.
        return CloningReaction.Type.valueOf(element.getChild("reaction" + (leftSide ? "Left" : "Right")).getAttributeValue("type"));
    }

}
