/*
 * A button option that shows a short summary of a 5' extension sequence and opens an
 * ExtensionOptions dialog to edit it when clicked. A supplied default sequence is split into parts
 * by getExtensionParts. Its visible annotations, leaving out editing history, are sorted by start
 * and merged into groups where they overlap, and unannotated stretches become gap fillers, so the
 * parts tile the sequence end to end. Edits are made on a copy of the held ExtensionOptions and
 * written back only when the dialog is accepted. The button's summary is then refreshed from the
 * resulting sequence.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An option that opens the {@link ExtensionOptions} dialog.
 *
 */
public class ExtensionButtonOption extends Options.ButtonOption {
    /**
     * Holds the accepted extension. It is swapped by setExtensionOptions and otherwise changed
     * only by copying values back from an accepted dialog.
     */
    private ExtensionOptions extensionOptions = new ExtensionOptions();

    public ExtensionButtonOption(String name, String optionDialogTitle, String optionDialogDescription) {
        this(name, optionDialogTitle, optionDialogDescription, null);
    }

    public ExtensionButtonOption(String name, final String optionDialogTitle, final String optionDialogDescription, DefaultNucleotideSequence defaultExtension) {
        // The initial value is the description followed by a trimmed view of the default sequence,
        // or by "none" when no default is given.
        super(name, "", optionDialogDescription + describeSequence(defaultExtension));
        if(defaultExtension != null) {
            for(ExtensionPart part : getExtensionParts(defaultExtension)) {
                extensionOptions.addPart(part);
            }
        }

        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A fresh copy is edited, so cancelling leaves extensionOptions untouched. Empty
                // is allowed here so the user can clear the extension.
                ExtensionOptions dialogOptions = new ExtensionOptions();
                dialogOptions.setAllowEmpty(true);
                copyValues(extensionOptions, dialogOptions);
                if(Dialogs.showOptionsDialog(dialogOptions, optionDialogTitle, false)) {
                    copyValues(dialogOptions, extensionOptions);
                    DefaultNucleotideSequence sequence = getExtensionSequence();
                    // Setting "" first means the next setValue always differs from the current
                    // value, even when the summary text is unchanged.
                    setValue("");
                    setValue(optionDialogDescription + describeSequence(sequence));
                }
            }
        });
    }

    /**
     * A run of mutually overlapping annotations, or one gap filler, spanning the 1-based inclusive
     * indices minIndex..maxIndex of the full sequence string.
     */
    private class ExtensionGroup {
        private List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        private String sequenceString;

        int minIndex;
        int maxIndex;
        boolean isGapFiller;

        ExtensionGroup(SequenceAnnotation annotation, String sequenceString, boolean isGapFiller) {
            this(annotation, sequenceString);
            this.isGapFiller = isGapFiller;
        }

        ExtensionGroup(SequenceAnnotation annotation, String sequenceString) {
            this(sequenceString);
            addAnnotation(annotation);
        }
        /**
         * Starts with an empty range (MAX_VALUE..MIN_VALUE), which the first addAnnotation
         * replaces with that annotation's bounds.
         */
        ExtensionGroup(String sequenceString) {
            this.sequenceString = sequenceString;
            minIndex = Integer.MAX_VALUE;
            maxIndex = Integer.MIN_VALUE;
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        boolean overlaps(SequenceAnnotation annotation) {
            if(annotation == null) {
                return false;
            }
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            for(SequenceAnnotationInterval i : annotation.getIntervals()) {
                min = i.getMinimumIndex() < min ? i.getMinimumIndex() : min;
                max = i.getMaximumIndex() > max ? i.getMaximumIndex() : max;
            }
            if(min < minIndex && max < minIndex) {
                return false;
            }
            if(min > maxIndex) {
                return false;
            }
            return true;
        }

        /**
         * Takes the annotation's span from its intervals. The first annotation sets the group
         * range outright; a later one must overlap and widens the range, otherwise an
         * IllegalStateException is thrown.
         */
        void addAnnotation(SequenceAnnotation annotation) {
            int min = Integer.MAX_VALUE;
            for(SequenceAnnotationInterval i : annotation.getIntervals()) {
                min = i.getMinimumIndex() < min ? i.getMinimumIndex() : min;
            }

            int max = Integer.MIN_VALUE;
            for(SequenceAnnotationInterval i : annotation.getIntervals()) {
                max = i.getMaximumIndex() > max ? i.getMaximumIndex() : max;
            }


            if(annotations.isEmpty()) {
                annotations.add(annotation);
                minIndex = min;
                maxIndex = max;
            } else {
                if(overlaps(annotation)) {
                    annotations.add(annotation);
                    minIndex = Math.min(minIndex, min);
                    maxIndex = Math.max(maxIndex, max);
                } else {
                    throw new IllegalStateException("There must be an overlap with the added annotation.");
                }
            }
        }

        /**
         * Cuts the 1-based range out of the sequence as substring(minIndex-1, maxIndex) and shifts
         * copies of the annotations so they start at 1 within that piece. For example, a range
         * 5..8 shifts intervals by -4, so 5..8 becomes 1..4.
         */
        ExtensionPart toExtensionPart() {
            if(annotations.size() == 1) {
                SequenceAnnotation annotation = annotations.get(0);
                String colorString = annotation.getQualifierValue("Color");
                // An empty Color qualifier falls back to white; otherwise the text is parsed with
                // Color.decode.
                Color c = colorString.isEmpty() ? Color.white : Color.decode(colorString);


                SequenceAnnotation ann = annotation.copyWithoutIntervals();
                ann.setIntervals(annotation.getIntervals().stream().map(s -> s.offsetBy(-minIndex+1)).collect(Collectors.toList()));

                String sequence = sequenceString.substring(minIndex - 1, maxIndex);
                // A gap filler uses its own bases as the part label and carries no annotation,
                // while a single real annotation keeps its name and its shifted copy.
                if(isGapFiller) {
                    return new ExtensionPart(c, sequence, sequence);
                } else {
                    return new ExtensionPart(c, sequence, ann.getName(), ann);
                }
            } else if(annotations.size() > 1) {
                List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
                for(SequenceAnnotation ann : annotations) {
                    SequenceAnnotation newAnnotation = ann.copyWithoutIntervals();
                    newAnnotation.setIntervals(ann.getIntervals().stream().map(s -> s.offsetBy(-minIndex+1)).collect(Collectors.toList()));
                    newAnnotations.add(newAnnotation);
                }
                String sequence = sequenceString.substring(minIndex - 1, maxIndex);
                return new ExtensionPart(Color.lightGray, sequence, "merged_annotations", newAnnotations);
            }

            // Reached only by a group with no annotations; every group built in this class is
            // created with one.
            throw new IllegalStateException();
        }
    }

    /**
     * Walks the annotations in order of start, keeping one current group. An overlapping
     * annotation joins it, one starting right after it opens a new group, and one starting further
     * on first adds a gap filler for the bases in between. For example, a 20-base sequence with
     * annotations 3..6 and 10..12 gives gap 1..2, 3..6, gap 7..9, 10..12 and gap 13..20.
     */
    List<ExtensionPart> getExtensionParts(DefaultNucleotideSequence extensionSequence) {
        // Editing-history and invisible annotations are dropped, so they never become parts.
        List<SequenceAnnotation> annotations = extensionSequence.getSequenceAnnotations().stream().filter(s -> !(
                s.getType().equals("Editing History Deletion") || s.getType().equals("Editing History Insertion") || s.getType().equals("Editing History Replacement") ||
                        s.isInvisible())).collect(Collectors.toList());
        String sequenceString = extensionSequence.getSequenceString();
        // Orders annotations by the smallest start among their intervals.
        Comparator<SequenceAnnotation> minIndex = (o1, o2) -> {
            int min1 = Integer.MAX_VALUE;
            for(SequenceAnnotationInterval a : o1.getIntervals()) {
                min1 = Math.min(min1, a.getMinimumIndex());
            }
            int min2 = Integer.MAX_VALUE;
            for(SequenceAnnotationInterval a : o2.getIntervals()) {
                min2 = Math.min(min2, a.getMinimumIndex());
            }
            return min1-min2;
        };
        annotations.sort(minIndex);
        List<ExtensionGroup> extensionGroups = new ArrayList<ExtensionGroup>();
        ExtensionGroup currentGroup = null;
        for(SequenceAnnotation a : annotations) {
            int annotationStart = Integer.MAX_VALUE;
            for(SequenceAnnotationInterval interval : a.getIntervals()) {
                annotationStart = interval.getMinimumIndex() < annotationStart ? interval.getMinimumIndex() : annotationStart;
            }
            if(currentGroup == null) {
                currentGroup = new ExtensionGroup(a, sequenceString);
                // A first annotation that does not start at base 1 gets a leading gap filler, so
                // the parts begin at the start of the sequence.
                if(currentGroup.minIndex != 1) {
                    SequenceAnnotation gapFiller = new SequenceAnnotation("", "");
                    gapFiller.addInterval(1, currentGroup.minIndex - 1);
                    extensionGroups.add(new ExtensionGroup(gapFiller, sequenceString, true));
                }
                extensionGroups.add(currentGroup);
            } else if(currentGroup.overlaps(a)) {
                currentGroup.addAnnotation(a);
            } else {
                // Sorting makes annotationStart at least the group's minIndex, so a
                // non-overlapping annotation cannot start at or before maxIndex.
                if(annotationStart == currentGroup.maxIndex + 1) {
                    currentGroup = new ExtensionGroup(a, sequenceString);
                    extensionGroups.add(currentGroup);
                } else if(annotationStart > currentGroup.maxIndex + 1) {
                    SequenceAnnotation gapFiller = new SequenceAnnotation("", "");
                    gapFiller.addInterval(currentGroup.maxIndex + 1, annotationStart - 1);
                    extensionGroups.add(new ExtensionGroup(gapFiller, sequenceString, true));
                    currentGroup = new ExtensionGroup(a, sequenceString);
                    extensionGroups.add(currentGroup);
                } else {
                    throw new IllegalStateException("Should never happen: if 'annotationStart < currentGroup' then the annotation must be overlapping.");
                }
            }
        }

        // A trailing gap filler covers any bases after the last group. With no usable annotations,
        // the whole sequence becomes one gap-filler part.
        if(currentGroup != null) {
            if(currentGroup.maxIndex < sequenceString.length()) {
                SequenceAnnotation gapFiller = new SequenceAnnotation("", "");
                gapFiller.addInterval(currentGroup.maxIndex + 1, sequenceString.length());
                extensionGroups.add(new ExtensionGroup(gapFiller, sequenceString, true));
            }
        } else {
            SequenceAnnotation annotation = new SequenceAnnotation("", "");
            annotation.addInterval(1, sequenceString.length());
            extensionGroups.add(new ExtensionGroup(annotation, sequenceString, true));
        }
        return extensionGroups.stream().map(ExtensionGroup::toExtensionPart).collect(Collectors.toList());
    }

    /**
     * Summarizes a sequence by trimming its bases to 10 characters, or returns "none" for null.
     */
    public static String describeSequence(DefaultNucleotideSequence sequence) {
        return sequence == null ? "none" : StringUtilities.trimToLength(sequence.getSequenceString(), 10, true);
    }

    /**
     * Swaps in the given options and refreshes the value. Here the value is the summary alone,
     * without the dialog description used elsewhere.
     */
    public void setExtensionOptions(ExtensionOptions options) {
        this.extensionOptions = options;
        setValue(describeSequence(getExtensionSequence()));
    }

    /**
     * A disabled button reports no extension even when the options hold one.
     */
    public DefaultNucleotideSequence getExtensionSequence() {
        return isEnabled() ? extensionOptions.toSequence() : null;
    }

    /**
     * Copies each value by name as a string, skipping selection-grab options, then recurses into
     * the child options under the same key. toOptions must have a matching child for every child
     * key in fromOptions.
     */
    private static void copyValues(Options fromOptions, Options toOptions) {
        for(Options.Option option : fromOptions.getOptions()) {
            if(option instanceof SequenceAnnotationGenerator.SelectionGrabOption) {
                continue;
            }
            toOptions.setValue(option.getName(), fromOptions.getValueAsString(option.getName()));
        }

        for(Map.Entry<String, Options> child : fromOptions.getChildOptions().entrySet()) {
            copyValues(child.getValue(), toOptions.getChildOptions().get(child.getKey()));
        }
    }
}
