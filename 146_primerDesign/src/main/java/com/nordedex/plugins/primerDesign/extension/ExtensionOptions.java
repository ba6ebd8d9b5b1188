/*
 * Lets the user build a 5' extension as an ordered list of tagged parts, shown between 5' and 3'
 * labels. Buttons for specified bases, restriction sites and Gateway sites each open their own
 * options dialog, and the non-empty parts it returns are appended to the list. The parts' bases
 * are joined into the extension string. Their annotations are shifted into whole-extension
 * coordinates, either forward or mirrored from the far end. toSequence uses these to build an
 * annotated nucleotide sequence, or returns null when nothing is present or the options are
 * disabled.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.TagOption;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Used to allow users to choose a sequence to use as a 5' extension on a primer pair.
 *
 */
public class ExtensionOptions extends Options {
    private final TagOption<ExtensionPart> extensionParts;
    /**
     * When false, verifyOptionsAreValid refuses an empty extension; ExtensionButtonOption sets it
     * to true for its editing dialog.
     */
    private boolean allowEmpty = false;

    public ExtensionOptions() {
        super(ExtensionOptions.class);
        extensionParts = new TagOption<ExtensionPart>("extensions", ExtensionPart.class, "<html><font color=gray><i>No extension (use controls above to add elements)</i></font></html>");
        extensionParts.setPrefixLabel("<html><font color=gray>5'-</font></html>");
        extensionParts.setSuffixLabel("<html><font color=gray>-3' [Binding region]</font></html>");

        beginAlignHorizontally("Add:", false);
        addExtensionTypeButton(new SpecifiedBasesExtensionTypeOptions());
        addExtensionTypeButton(new RestrictionExtensionTypeOptions(DocumentSearchCache.getDocumentSearchCacheFor(EnzymeSetDocument.DOCUMENT_TYPE)));
        addExtensionTypeButton(new GatewayExtensionTypeOptions());
        endAlignHorizontally();


        addCustomOption(extensionParts);
    }

    /**
     * Each type's options start from their saved preferences and are saved again only when the
     * dialog is accepted. Parts with an empty sequence are skipped.
     */
    private void addExtensionTypeButton(final ExtensionTypeOptions extensionTypeOptions) {
        extensionTypeOptions.restorePreferences();
        ButtonOption button = addButtonOption("add" + extensionTypeOptions.getTypeName(), "", extensionTypeOptions.getTypeName() + "...");
        button.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if(Dialogs.showOptionsDialog(extensionTypeOptions, "Add " + extensionTypeOptions.getTypeName(), true, getPanel())) {
                            extensionTypeOptions.savePreferences();
                            for(ExtensionPart part : extensionTypeOptions.getExtensionParts()) {
                                if(!part.getSequence().isEmpty()) {
                                    extensionParts.addTag(part);
                                }
                            }
                        }
                    }
                }
        );
    }

    public String getExtensionString() {
        StringBuilder extensionString = new StringBuilder();
        for(ExtensionPart part : extensionParts.getValue()) {
            extensionString.append(part.getSequence());
        }
        return extensionString.toString();
    }

    /**
     * Collects every part's annotations with their intervals moved by the total length of the
     * parts before it. totalOffset, the sum of all part lengths plus extraOffset, is used only
     * when mirroring from the end.
     */
    public List<SequenceAnnotation> getAnnotations(boolean offsetToTheEndOfTheSequence, int extraOffset) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        int extensionIndex = 0;
        int totalOffset = 0;
        for(ExtensionPart part : extensionParts.getValue()) {
            totalOffset += part.getSequence().length();
        }
        totalOffset += extraOffset;

        for(ExtensionPart part : extensionParts.getValue()) {
            for(SequenceAnnotation annotation : part.getAnnotations()) {
                for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    annotation.removeInterval(interval);
                    annotation.addInterval(offsetInterval(interval, offsetToTheEndOfTheSequence, totalOffset, extensionIndex));
                }
                annotations.add(annotation);
            }
            extensionIndex += part.getSequence().length();
        }
        return annotations;
    }

    /**
     * Forward, the 1-based interval moves by extensionIndex: 1..4 in a part that follows 6 bases
     * becomes 7..10. Mirrored, positions are counted back from totalOffset and the direction
     * flips: with totalOffset 20 and extensionIndex 6, interval 1..4 becomes 20-4-6+1=11 to
     * 20-1-6+1=14.
     */
    private SequenceAnnotationInterval offsetInterval(SequenceAnnotationInterval interval, boolean offsetToTheEndOfTheSequence, int totalOffset, int extensionIndex) {
        SequenceAnnotationInterval.Direction direction = interval.getDirection();
        int min;
        int max;
        if(offsetToTheEndOfTheSequence) {
            min = totalOffset - interval.getMaximumIndex() - extensionIndex + 1;
            max = totalOffset - interval.getMinimumIndex() - extensionIndex + 1;
            if(direction.equals(SequenceAnnotationInterval.Direction.leftToRight)) {
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
            } else if(direction.equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                direction = SequenceAnnotationInterval.Direction.leftToRight;
            }
        } else {
            min = interval.getMinimumIndex() + extensionIndex;
            max = interval.getMaximumIndex() + extensionIndex;
        }

        return new SequenceAnnotationInterval(min, max, direction, interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
    }

    public DefaultNucleotideSequence toSequence() {
        String extensionSequence = getExtensionString();
        // Disabled options or an empty extension give null rather than an empty sequence.
        if(isEnabled() && !extensionSequence.equals("")) {
            DefaultNucleotideSequence sequence = new DefaultNucleotideSequence("extension", extensionSequence);

            // Forward shifting uses only each part's running start, so the sequence length passed
            // here does not change the result.
            List<SequenceAnnotation> annotations = getAnnotations(false, sequence.getSequenceLength());
            sequence.setAnnotations(annotations);

            return sequence;
        }
        return null;
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    @Override
    public String verifyOptionsAreValid() {
        if (!allowEmpty && getExtensionString().isEmpty()) {
            return "No extension elements have been selected.";
        }
        return null;
    }

    public void addPart(ExtensionPart part) {
        extensionParts.addTag(part);
    }

    public void addParts(List<ExtensionPart> parts) {
        for(ExtensionPart part : parts) {
            extensionParts.addTag(part);
        }
    }
}
