/*
 * Holds the user's trimming settings and turns them into the trim of a single nucleotide sequence.
 * The constructor builds one child option group per trimming method plus a radio action, and the
 * action's listener disables the method groups when existing trimmed regions are to be removed.
 * createPanel places the children's components directly in one two-column panel. trim merges
 * error-probability, base-criteria, primer, vector, minimum-end and maximum-length results into
 * one Trimmage. When vector trimming is selected, doVectorTrimming must run before trim, because
 * it creates the vectorTrimmer that trim reads.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.alignment.vectorscreening.VectorDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class TrimOptions extends Options {

    private final ErrorProbabilityOptions errorProbabilityOptions;
    private final CriterionTrimOptions lowQualityTrimOptions;
    private final CriterionTrimOptions ambiguityTrimOptions;
    private final VectorTrimOptions vectorTrimOptions;
    private final PrimerTrimOptions primerTrimOptions;
    private final TrimEndsOptions trimStartOptions;
    private final TrimEndsOptions trimEndOptions;
    private final MaximumLengthOptions maximumLengthOptions;
    private final RadioOption<OptionValue> trimAction;

    /**
     * Stays null until doVectorTrimming is called. Only getTrimmageByVectorIfShould reads it, and
     * only while vector trimming is selected.
     */
    private VectorTrimmer vectorTrimmer = null;

    public static final OptionValue annotate = new OptionValue("annotate", "<html>Annotate new trimmed regions <font size=\"2\" color=\"gray\">(ignored by assembly and consensus)</font></html>", "Calculate new trimmed regions and annotate them; these are then ignored by contig assembly and consensus calculation.");
    public static final OptionValue remove = new OptionValue("remove", "Remove new trimmed regions from sequences", "Calculate new trimmed regions and delete them from the sequence(s)");
    static final OptionValue removeExisting = new OptionValue("removeExisting", "Remove existing trimmed regions from sequences", "Delete the regions already annotated as trimmed from the sequence(s)");

    /**
     * The removeExisting action is offered only when mayTrimExisting is true. annotate always
     * comes first, so the constructor's use of actions[0] makes it the default.
     */
    private static OptionValue[] getActions(boolean mayTrimExisting) {
        if(mayTrimExisting) {
            return new OptionValue[] { annotate, remove, removeExisting };
        } else {
            return new OptionValue[] { annotate, remove };
        }
    }
    public TrimOptions(boolean hasAtLeastOneSequenceWithQualities, boolean mayTrimExisting) {
        this(hasAtLeastOneSequenceWithQualities, mayTrimExisting, null);
    }
    public TrimOptions(boolean hasAtLeastOneSequenceWithQualities, boolean mayTrimExisting, final String suffix) {
        super(TrimOptions.class, suffix);
        OptionValue[] actions = getActions(mayTrimExisting);
        trimAction = this.addRadioOption("action", "", actions, actions[0], Alignment.VERTICAL_ALIGN);
        this.vectorTrimOptions = new VectorTrimOptions();
        addChildOptions("vectorTrim", "", "", this.vectorTrimOptions, true);
        this.primerTrimOptions = new PrimerTrimOptions();
        primerTrimOptions.setHorizontallyCompact(true);
        addChildOptions("primerTrim", "", "", primerTrimOptions, true);

        errorProbabilityOptions = new ErrorProbabilityOptions(hasAtLeastOneSequenceWithQualities);
        addChildOptions("errorProbability", "", "", errorProbabilityOptions, true);

        lowQualityTrimOptions = new CriterionTrimOptions("lowQuality", "low quality bases", 0);
        // Quality trimming cannot be chosen unless at least one input sequence has qualities. The
        // action listener below keeps to the same rule when it re-enables options.
        lowQualityTrimOptions.setEnabled(hasAtLeastOneSequenceWithQualities);
        this.ambiguityTrimOptions = new CriterionTrimOptions("ambiguity", "ambiguities", 2);
        addChildOptions("lowQualityTrim", "", "", lowQualityTrimOptions, true);
        addChildOptions("ambiguityTrim", "", "", ambiguityTrimOptions, true);
        this.trimStartOptions = new TrimEndsOptions(TrimmableEnds.Start);
        this.trimEndOptions = new TrimEndsOptions(TrimmableEnds.End);
        this.maximumLengthOptions = new MaximumLengthOptions();
        addChildOptions("trimStart", "", "", trimStartOptions, true);
        addChildOptions("trimEnd", "", "", trimEndOptions, true);
        addChildOptions("maxLength", "", "", maximumLengthOptions, true);

        // Choosing removeExisting deletes the regions that are already annotated, so no new-trim
        // method applies and every method group is disabled. Switching back re-enables them, but
        // the two quality-based groups come back only if qualities exist.
        trimAction.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                boolean useExisting = trimAction.getValue() == removeExisting;
                //noinspection unchecked
                for (Options options : new NullIgnoringList<Options>(vectorTrimOptions, primerTrimOptions, ambiguityTrimOptions,
                        trimStartOptions, trimEndOptions, maximumLengthOptions)) {
                    options.setEnabled(!useExisting);
                }
                lowQualityTrimOptions.setEnabled(!useExisting && hasAtLeastOneSequenceWithQualities);
                if(errorProbabilityOptions != null) {
                    errorProbabilityOptions.setEnabled(!useExisting && hasAtLeastOneSequenceWithQualities);
                }
            }
        });
    }


    @Override
    protected JPanel createPanel() {

        // Each map entry becomes one panel row, with the key on the left and the value on the
        // right. EMPTY_COMPONENT as the value makes the key span the whole row (see getPanel).
        @SuppressWarnings({"unchecked"})
        Map<JComponent,JComponent> componentMap = Maps.sortedMap(
                Maps.p(getTrimActionPanel(), EMPTY_COMPONENT),
                Maps.p(new JLabel(" "), EMPTY_COMPONENT),

                Maps.p(vectorTrimOptions.getUseComponent(), vectorTrimOptions.getDatabaseComponent()),
                Maps.p(vectorTrimOptions.getMinHitLabel(), vectorTrimOptions.getMinHitComponent()),
                Maps.p(primerTrimOptions.getTrimByPrimersComponent(), primerTrimOptions.getPrimerTrimComponent())
        );

        if(errorProbabilityOptions != null) {
        componentMap.put(errorProbabilityOptions.getUseComponent(), errorProbabilityOptions.getLimitComponent());
        }
        componentMap.putAll(Maps.sortedMap(
                Maps.p(lowQualityTrimOptions.getUseComponent(), lowQualityTrimOptions.getLimitComponent()),
                Maps.p(ambiguityTrimOptions.getUseComponent(), ambiguityTrimOptions.getLimitComponent()),
                Maps.p(trimStartOptions.getLeftComponent(), trimStartOptions.getRightComponent()),
                Maps.p(trimEndOptions.getLeftComponent(), trimEndOptions.getRightComponent()),
                Maps.p(maximumLengthOptions.getLeftComponent(), maximumLengthOptions.getRightComponent())
        ));
        return getPanel(componentMap);
    }


    private Box getTrimActionPanel() {
        Box trimActionPanel = new Box(BoxLayout.PAGE_AXIS);
        for (AbstractButton button : trimAction.getRadioButtons()) {
            // Alignment 0 left-aligns every radio button inside the vertical box.
            button.setAlignmentX(0);
            trimActionPanel.add(button);
        }
        return trimActionPanel;
    }

    private JPanel getPanel(final Map<JComponent, JComponent> components) {
        final OptionsPanel panel = new OptionsPanel(false, false);
        for (Map.Entry<JComponent, JComponent> entry : components.entrySet()) {
            // This is an identity check against the shared sentinel label, not an equality test on
            // content.
            if (entry.getValue() == EMPTY_COMPONENT) {
                panel.addSpanningComponent(entry.getKey(), false, 10);
            } else {
                panel.addTwoComponents(entry.getKey(), entry.getValue(), true, false);
            }
        }
        return panel;
    }


    /**
     * This is a sentinel value and is never shown. It only marks rows whose left component should
     * span both columns.
     */
    private static final JComponent EMPTY_COMPONENT = new JLabel();

    /**
     * Ambiguity criteria apply to any sequence. Quality criteria need a chromatogram that really
     * has qualities, so plain sequences skip quality trimming without any error. With neither
     * method selected the list is empty.
     */
    List<Criterion> getCriteria(NucleotideSequenceDocument document) {
        List<Criterion> criteria = new ArrayList<Criterion>();
        if (shouldTrimByAmbiguities()) {
            criteria.add(new AmbiguityCriterion(document.getCharSequence(), getAmbiguityLimit()));
        }
        if (shouldTrimByLowQuality() && document instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument chromatogram = (NucleotideGraphSequenceDocument) document;
            if (chromatogram.hasSequenceQualities()) {
                criteria.add(new QualityCriterion(chromatogram, getLowQualityLimit()));
            }
        }
        return criteria;
    }

    private boolean shouldTrimByLowQuality() {
        return lowQualityTrimOptions.shouldUse();
    }
    private int getLowQualityLimit() {
        return lowQualityTrimOptions.getLimit();
    }

    private boolean shouldTrimByAmbiguities() {
        return ambiguityTrimOptions.shouldUse();
    }
    private int getAmbiguityLimit() {
        return ambiguityTrimOptions.getLimit();
    }

    /**
     * This is null-tolerant, so an absent error-probability group counts as not selected.
     */
    private boolean shouldTrimByErrorProbability() {
        return errorProbabilityOptions != null && errorProbabilityOptions.shouldUse();
    }

    boolean shouldTrimByVector() {
        return vectorTrimOptions.shouldTrimByVector();
    }

    private boolean shouldTrimByPrimers() {
        return primerTrimOptions.shouldTrimByPrimers();
    }

    private List<AnnotatedPluginDocument> getPrimerDocuments() {
        return primerTrimOptions.getPrimerDocuments();
    }

    VectorDatabase getDatabase() {
        return vectorTrimOptions.getDatabase();
    }

    int getMinHit() {
        return vectorTrimOptions.getMinHit();
    }

    /**
     * The three end-related descriptions are concatenated without any separator.
     */
    String minimumTrimDescription() {
        return trimStartOptions.getDescription() +
               trimEndOptions.getDescription() + maximumLengthOptions.getDescription();
    }

    /**
     * Children whose method is off may return a null description (VectorTrimOptions does). Null
     * children are skipped here, and the remaining descriptions are joined with ", ".
     */
    String getDescription() {
        List<TrimChildOptions> options = Arrays.asList(vectorTrimOptions, primerTrimOptions,
                errorProbabilityOptions,
                lowQualityTrimOptions, ambiguityTrimOptions,
                trimStartOptions, trimEndOptions,
                maximumLengthOptions);
        List<String> descriptions = new NullIgnoringList<String>();
        for (final TrimChildOptions trimChildOptions : options) {
            if (trimChildOptions != null) descriptions.add(trimChildOptions.getDescription());
        }
        return StringUtilities.join(", ", descriptions);
    }

    /**
     * This builds one VectorTrimmer for the whole batch of documents and sequences. The index
     * later passed to trim is handed on to this trimmer.
     */
    void doVectorTrimming(AnnotatedPluginDocument[] documents, List<SequenceDocument> sequences, ProgressListener progressListener) throws DocumentOperationException {
        vectorTrimmer = new VectorTrimmer(this, documents, sequences, progressListener);
    }

    /**
     * A zero-length sequence returns at once with an empty trimmage and no annotations. Otherwise
     * the results are combined in a fixed order: error probability, then criteria, then primers,
     * then vector, then the per-end minimums, then the maximum length.
     */
    public TrimResult trim(final NucleotideSequenceDocument seq, int index, final ProgressListener _progressListener) throws DocumentOperationException {
        if (seq.getSequenceLength() == 0) return new TrimResult(Trimmage.EMPTY);
        Trimmage trimmage = getTrimmageByErrorProbabilityIfShould(seq);

        // The criteria are measured on the extraction that excludes the error-probability trim.
        // That is why they are combined with addTo rather than max.
        trimmage = trimmage.addTo(getTrimmageByCriteria(seq, trimmage));
        TrimResult primerResult = getTrimmageByPrimersIfShould(seq, _progressListener);
        trimmage = trimmage.max(primerResult.getTrimmage());
        // The trim found so far is handed to the vector trimmer. When vector trimming is off, it
        // comes back unchanged inside a TrimResult with no annotations.
        TrimResult vectorResult = getTrimmageByVectorIfShould(trimmage, index);
        trimmage = getMinimumTrimmage(vectorResult.getTrimmage());
        // The primer trimmage is applied again so that the vector step cannot end with less
        // trimmed than the primers require.
        trimmage = trimmage.max(primerResult.getTrimmage());
        trimmage = trimToMaximumLength(seq.getSequenceLength(), maximumLengthOptions.getMaximumLength(), trimmage);
        // Annotations from the vector and primer steps are both returned. The error-probability
        // and criteria steps produce none.
        List<SequenceAnnotation> allAdditional = Maps.list(vectorResult.getAdditionalAnnotations(), primerResult.getAdditionalAnnotations());
        return new TrimResult(trimmage, allAdditional);
    }

    private TrimResult getTrimmageByVectorIfShould(Trimmage trimmageForOtherReasons, int index) throws DocumentOperationException {
        if (shouldTrimByVector()) {
            return vectorTrimmer.getTrimResult(trimmageForOtherReasons, index);
        }
        return new TrimResult(trimmageForOtherReasons);
    }

    private TrimResult getTrimmageByPrimersIfShould(SequenceDocument document, ProgressListener progressListener) throws DocumentOperationException {
        if (shouldTrimByPrimers()) {
            return PrimerTrimmer.getTrimResult(primerTrimOptions.getPrimerAnnotationOptions(), document, progressListener);
        }
        return new TrimResult(Trimmage.EMPTY);
    }

    private Trimmage getTrimmageByErrorProbabilityIfShould(NucleotideSequenceDocument document) throws DocumentOperationException {
        return shouldTrimByErrorProbability() ?
                ErrorProbabilityTrimmer.getTrimmage(document, getTrimmableEnds(), getErrorProbabilityLimit()) :
                Trimmage.EMPTY;
    }

    private double getErrorProbabilityLimit() {
        return errorProbabilityOptions.getLimit();
    }


    private Trimmage getTrimmageByCriteria(NucleotideSequenceDocument document, Trimmage trimmage) throws DocumentOperationException {
        // Criteria are evaluated only on the region still untrimmed, so ambiguity and quality
        // limits count along that remaining part.
        NucleotideSequenceDocument seqToTrimByCriteria = getNonTrimmedExtraction(trimmage, document);
        List<Criterion> criteria = getCriteria(seqToTrimByCriteria);
        return BaseCriteriaTrimmer.getTrimmage(seqToTrimByCriteria, getTrimmableEnds(), criteria);
    }


    private Trimmage getMinimumTrimmage(Trimmage trimmage) {
        // Each end is trimmed by at least the minimum the user set for that end.
        return trimmage.max(new Trimmage(trimStartOptions.minimum(), trimEndOptions.minimum()));
    }


    /**
     * Despite the name, this sets floors for both ends: the left value goes to the start options
     * and the right value to the end options.
     */
    public void setMinStartTrim(final int minLeftHandSideTrim, final int minRightHandSideTrim) {
        trimStartOptions.setAtLeast(minLeftHandSideTrim);
        trimEndOptions.setAtLeast(minRightHandSideTrim);
    }



    /**
     * Example: length 1000, start trim 100, maximum 500 gives 600, which is within 1000. The end
     * trim is then raised to at least 400, leaving 500 bases. If the start trim plus the maximum
     * exceeds the length, the input is returned unchanged.
     */
    static Trimmage trimToMaximumLength(final int sequenceLength, final long maximumLength, final Trimmage trimmage) {
        // The sum is taken as a long because Integer.MAX_VALUE means "no maximum" and would
        // overflow int. After the check, the difference is at most sequenceLength and
        // non-negative, so the int cast is exact.
        final long maximumEndTrimmageStart = trimmage.trimAtStart + maximumLength;
        if(maximumEndTrimmageStart > sequenceLength) return trimmage;
        final long minimumEndTrimmage = sequenceLength - maximumEndTrimmageStart;
        return trimmage.max(new Trimmage(0, (int) minimumEndTrimmage));
    }



    private static NucleotideSequenceDocument getNonTrimmedExtraction(Trimmage trimmage, NucleotideSequenceDocument seq) {
        SequenceAnnotationInterval nonTrimmedInterval = trimmage.getNonTrimmedInterval(seq.getSequenceLength());
        // When everything is already trimmed, this returns an empty sequence with the same name,
        // description and creation date instead of calling extractIntervals with a zero-length
        // interval.
        if(nonTrimmedInterval.getLength() == 0) {
            return new DefaultNucleotideSequence(seq.getName(), seq.getDescription(), "", seq.getCreationDate());
        }
        return (NucleotideSequenceDocument) SequenceExtractionUtilities.extractIntervals(seq, new SequenceAnnotationInterval[] { nonTrimmedInterval });
    }


    public OptionValue getTrimAction() {
        return trimAction.getValue();
    }

    public void setTrimAction(final OptionValue trimAction) {
        this.trimAction.setValue(trimAction);
    }


    /**
     * This returns null when neither end may be trimmed. verifyOptionsAreValid rejects that case.
     */
    TrimmableEnds getTrimmableEnds() {
            if (trimStartOptions.mayTrim()) {
                return trimEndOptions.mayTrim() ? TrimmableEnds.Both : TrimmableEnds.Start;
            } else {
                return trimEndOptions.mayTrim() ? TrimmableEnds.End : null;
            }
        }


    /**
     * Both and null enable both ends, Start enables only the start, and End enables only the end.
     */
    void setTrimmableEnds(TrimmableEnds trimmableEnds) {
        trimStartOptions.setMayTrim(trimmableEnds != TrimmableEnds.End);
        trimEndOptions.setMayTrim(trimmableEnds != TrimmableEnds.Start);
    }



    @Override
    public String verifyOptionsAreValid() {

        // Removing existing trimmed regions needs no trimming method, so any settings of the
        // method groups are accepted.
        if (trimAction.getValue() == removeExisting) return null;

        // Every method off, both minimums 0 and the maximum left at Integer.MAX_VALUE would trim
        // nothing at all.
        if (!vectorTrimOptions.shouldTrimByVector() &&
             !primerTrimOptions.shouldTrimByPrimers() &&
             (errorProbabilityOptions == null || !errorProbabilityOptions.shouldUse()) &&
            !lowQualityTrimOptions.shouldUse() && !ambiguityTrimOptions.shouldUse() &&
            trimStartOptions.minimum() == 0 && trimEndOptions.minimum() == 0 &&
            maximumLengthOptions.getMaximumLength() == Integer.MAX_VALUE) {

            return "No trimming methods are selected";
        }
        if (getTrimmableEnds() == null) {
            return "Trimming is disabled for both the 5' and the 3' end";
        }
        return null;
    }
}
