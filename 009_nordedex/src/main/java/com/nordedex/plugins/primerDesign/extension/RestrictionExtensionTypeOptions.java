/*
 * Offers a restriction-enzyme extension: the user picks an enzyme from a sorted combo box and may
 * reverse it. getExtensionPart turns that choice into one part holding the enzyme's recognition
 * bases plus a restriction-site annotation. A change listener set up in the constructor keeps the
 * reverse checkbox and a red warning label in step with the selection. Reversing is offered only
 * for non-palindromic enzymes, and the warning shows when the enzyme is in the excluded list.
 * While the database search cache is unfinished, a placeholder entry is appended to the list.
 * verifyOptionsAreValid rejects an excluded enzyme with the label's text.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloning.CloningPlugin;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;

/**
 * Extension options panel for restriction sites
 */
public class RestrictionExtensionTypeOptions extends ExtensionTypeOptions {
    @SuppressWarnings("unchecked")
    private final Options.ComboBoxOption<Options.OptionValue> enzymeOption;
    private final Options.BooleanOption reverseOption;
    @Nullable
    private final List<RestrictionEnzyme> excludedEnzymes;
    private final Options.LabelOption overhangLabel;

    public RestrictionExtensionTypeOptions() {
        this(null);
    }

    public RestrictionExtensionTypeOptions(@Nullable List<RestrictionEnzyme> enzymeToExclude) {
        this.excludedEnzymes = enzymeToExclude;

        List<Options.OptionValue> enzymeOptions = createEnzymeOptions();
        // Index 0 is the alphabetically first enzyme. It is the still-searching entry only when no
        // enzymes were collected and the search is unfinished.
        enzymeOption = addComboBoxOption("enzyme", "Enzyme:", enzymeOptions, enzymeOptions.get(0));
        enzymeOption.setPreferredWidth(300);
        enzymeOption.setPrototypeDisplayValue(enzymeOptions.get(0));

        reverseOption = addBooleanOption("reverse", "Reverse (relative to primer)", false);
        // The still-searching entry holds no enzyme, so it is treated as palindromic here; this
        // keeps reverse disabled and avoids the cast in getSelectedEnzyme.
        boolean palindromicEnzyme = enzymeOptions.get(0).equals(stillSearchingOption) ? true :
                getSelectedEnzyme().getSite().isPalindromic();
        reverseOption.setEnabled(!palindromicEnzyme);
        // Sets the value the reverse option takes while disabled to false.
        reverseOption.setDisabledValue(false);

        overhangLabel = addLabelWithIcon("<html><div style='width:250px;text-wrap-style: balance;'>" +
                "<font color='red'>A cut site will be added to the insert automatically to create an overhang, you do " +
                "not need to select one here.</font></div></html>", StandardIcons.error.getIcons());
        overhangLabel.setVisible(isSelectedEnzymeExcluded());

        this.enzymeOption.addChangeListener(() -> {
            // The search placeholder holds no enzyme, so it is tested before getSelectedEnzyme is
            // called.
            if (enzymeOption.getValue().equals(stillSearchingOption)) {
                reverseOption.setEnabled(false);
            } else {
                boolean palindrome = getSelectedEnzyme().getSite().isPalindromic();
                // Reversing is blocked for a palindromic enzyme and also for an enzyme on the
                // excluded list.
                reverseOption.setEnabled(!palindrome && !isSelectedEnzymeExcluded());
            }

            overhangLabel.setVisible(isSelectedEnzymeExcluded());
        });
    }

    private boolean isSelectedEnzymeExcluded() {
        Options.OptionValue selected = enzymeOption.getValue();
        if(excludedEnzymes == null || selected == null) {
            return false;
        }

        for(RestrictionEnzyme excludedEnzyme : excludedEnzymes) {
            // Matching is by text: the selected value's string form is compared with each excluded
            // enzyme's name.
            if(selected.toString().equals(excludedEnzyme.getName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public String verifyOptionsAreValid() {
        // Superclass checks run first, so their message takes precedence over the exclusion
        // message.
        String superMessage = super.verifyOptionsAreValid();
        if(superMessage != null) {
            return superMessage;
        }

        if(isSelectedEnzymeExcluded()) {
            return "A cut site will be added to the insert automatically to create an overhang, you do not need to " +
                    "select one here.";
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    protected List<Options.OptionValue> createEnzymeOptions() {
        // The set relies on the option values' equals and hashCode to drop duplicates before the
        // list is built.
        Set<RestrictionEnzymeOptionValue> enzymeValueSet = new HashSet<>();
        for (RestrictionEnzyme enzyme : EnzymeSet.getAllEnzymes()) {
            enzymeValueSet.add(new RestrictionEnzymeOptionValue(enzyme));
        }
        List<RestrictionEnzymeOptionValue> enzymeValues = new ArrayList<>(enzymeValueSet);
        // The set gives no order, so the values are sorted by enzyme name to list them
        // alphabetically.
        enzymeValues.sort(Comparator.comparing(o -> o.enzyme.getName()));
        List<Options.OptionValue> options = new ArrayList<Options.OptionValue>(enzymeValues);

        // The still-searching entry goes after every real enzyme, and only while the cache reports
        // the database search as incomplete.
        if (!CloningPlugin.instance.getDocumentSearchCache().hasSearchedEntireDatabase()) {
            options.add(stillSearchingOption);
        }

        return options;
    }

    protected static class RestrictionEnzymeOptionValue extends Options.OptionValue {
        final RestrictionEnzyme enzyme;

        public RestrictionEnzymeOptionValue(RestrictionEnzyme enzyme) {
            // The option name is the enzyme name, and the label appends the recognition pattern
            // after a colon.
            super(enzyme.getName(), enzyme.getName() + ": " + enzyme.getRecognitionPattern());
            this.enzyme = enzyme;
        }

        private String getRecognitionBases() {
            // Strips characters that are not nucleotides from the recognition pattern. The length
            // of the result sizes both the part's bases and its annotation interval.
            return SequenceUtilities.removeInvalidResidues(enzyme.getRecognitionPattern(), SequenceType.NUCLEOTIDE, false).toString();
        }
        private SequenceAnnotation createAnnotation() {
            SequenceAnnotation annotation = new SequenceAnnotation(enzyme.getName(), "restriction site");
            annotation.addQualifier("Recognition pattern", enzyme.getRecognitionPattern());
            // Palindromic sites get no direction; all other sites point leftToRight from base 1.
            annotation.addInterval(1, getRecognitionBases().length(), enzyme.getSite().isPalindromic() ?
                    SequenceAnnotationInterval.Direction.none : SequenceAnnotationInterval.Direction.leftToRight);
            return annotation;
        }
    }

    private static final Options.OptionValue stillSearchingOption = new Options.OptionValue("stillSearching", "Still searching your database for enzymes...", null, false);
    private static final Color restrictionColor = new Color(235, 184, 178);

    @Override
    public String getTypeName() {
        return "Restriction Site";
    }

    public ExtensionPart getExtensionPart() {
        // The cast requires a real enzyme to be selected rather than the still-searching entry.
        RestrictionEnzymeOptionValue selectedEnzymeValue = (RestrictionEnzymeOptionValue) enzymeOption.getValue();
        String spacerBases = selectedEnzymeValue.getRecognitionBases();
        String name = selectedEnzymeValue.enzyme.getName();
        SequenceAnnotation annotation = selectedEnzymeValue.createAnnotation();
        String description = selectedEnzymeValue.enzyme.getRecognitionPattern();
        // Reversing replaces the bases with their reverse complement and mirrors the annotation
        // over the same length. It then tags the name with " (rev)" and the description with "
        // (reversed)".
        if(reverseOption.getValue()) {
            spacerBases = SequenceUtilities.reverseComplement(spacerBases).toString();
            annotation = annotation.reverse(spacerBases.length(), SequenceDocument.Alphabet.NUCLEOTIDE);
            name = name + " (rev)";
            description = description + " (reversed)";
        }
        // The colour is added after any reversal, so it lands on the annotation object that goes
        // into the part.
        annotation.addQualifier("Color", String.valueOf(restrictionColor.getRGB()));
        ExtensionPart part = new ExtensionPart(restrictionColor, spacerBases, name, annotation);
        part.setDescription(description);
        return part;
    }

    @Override
    public List<ExtensionPart> getExtensionParts() {
        // The result is always a single part built from the current selection.
        return Collections.singletonList(getExtensionPart());
    }

    public RestrictionEnzyme getSelectedEnzyme() {
        return ((RestrictionEnzymeOptionValue)enzymeOption.getValue()).enzyme;
    }
}
