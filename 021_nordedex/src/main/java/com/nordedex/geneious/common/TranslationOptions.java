/*
 * Builds an options set with a genetic-code choice and a translation-frame choice, and gives typed
 * access to both plus a change hook for the frame. FrameOptionValue supplies the frame choices:
 * three forward frames, three reverse frames and an ALL_SIX marker. Callers assemble these through
 * getValues and pass the list to the constructor. Frames are stored 1-based and turned into
 * 0-based offsets on request.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

public class TranslationOptions extends Options {
    private final ComboBoxOption<GeneticCodeOption> codes;
    final ComboBoxOption<FrameOptionValue> frames;

    public TranslationOptions(GeneticCode defaultCode, List<FrameOptionValue> possibleFrames) {
        codes = GeneticCodeOption.addComboBoxOptionTo(this, "geneticCode");
        if(defaultCode != null) {
            // Only a non-null code overrides the combo's initial value; with null the value chosen
            // by addComboBoxOptionTo stays.
            codes.setValue(new GeneticCodeOption(defaultCode));
        }
        // The first entry of possibleFrames becomes the default, so an empty list fails here with
        // IndexOutOfBoundsException.
        frames = addComboBoxOption("translationFrame", "Translation frame:", possibleFrames, possibleFrames.get(0));
    }

    public static class FrameOptionValue extends OptionValue {

        private final int frame;
        private final boolean reverse;

        private FrameOptionValue() {
            super("all", "All six frames");
            // ALL_SIX has no single frame, so Integer.MAX_VALUE fills the field, and both
            // accessors below throw rather than expose it.
            frame = Integer.MAX_VALUE;
            reverse = false;
        }

        private FrameOptionValue(int frame, boolean reverse, String description) {
            // The value name is the label with spaces removed, e.g. frame 2 reverse has label "2
            // reverse" and name "2reverse".
            super(getName(frame, reverse).replace(" ", ""), getName(frame, reverse), description);
            this.frame = frame;
            this.reverse = reverse;
        }

        private static String getName(int frame, boolean reverse) {
            return frame + (reverse ? " reverse" : "");
        }

        public static final FrameOptionValue ALL_SIX = new FrameOptionValue();
        public static final List<FrameOptionValue> FORWARD_FRAMES = Collections.unmodifiableList(Arrays.asList(
                new FrameOptionValue(1, false, null),
                new FrameOptionValue(2, false, "(Discard one base from left end)"),
                new FrameOptionValue(3, false, "(Discard two bases from left end)")));

        public static final List<FrameOptionValue> REVERSE_FRAMES = Collections.unmodifiableList(Arrays.asList(
                new FrameOptionValue(1, true, null),
                new FrameOptionValue(2, true, "(Discard one base from right end)"),
                new FrameOptionValue(3, true, "(Discard two bases from right end)")));

        public static List<FrameOptionValue> getFramesInDirection(boolean reverseComplemented) {
            return reverseComplemented ? REVERSE_FRAMES : FORWARD_FRAMES;
        }

        /**
         * Returns a new modifiable list in a fixed order: forward 1 to 3, then reverse 1 to 3 if
         * asked, then ALL_SIX last; with both flags false only the three forward frames come back.
         */
        public static List<FrameOptionValue> getValues(boolean includeReverseFrames, boolean includeAllSix) {
            List<FrameOptionValue> defaultValues = new ArrayList<FrameOptionValue>();
            defaultValues.addAll(FORWARD_FRAMES);
            if(includeReverseFrames) defaultValues.addAll(REVERSE_FRAMES);
            if(includeAllSix) defaultValues.add(ALL_SIX);
            return defaultValues;
        }

        public int getFrameBetweenZeroAndTwo() {
            // An identity check is enough because the private no-argument constructor is used only
            // for ALL_SIX.
            if(this == ALL_SIX) {
                throw new IllegalStateException("Shouldn't call this method on ALL_SIX");
            }
            // Frame 1 gives offset 0 and frame 3 gives 2, matching the number of bases the
            // descriptions say are discarded.
            return frame - 1;
        }

        public boolean isReverse() {
            if(this == ALL_SIX) {
                throw new IllegalStateException("Shouldn't call this method on ALL_SIX");
            }
            return reverse;
        }
    }

    public void setFrame(FrameOptionValue frame) {
        frames.setValue(frame);
    }

    public FrameOptionValue getFrame() {
        return frames.getValue();
    }

    public void addFrameChangeListener(SimpleListener listener) {
        frames.addChangeListener(listener);
    }

    public GeneticCode getGeneticCode() {
        return codes.getValue().getGeneticCode();
    }
}
