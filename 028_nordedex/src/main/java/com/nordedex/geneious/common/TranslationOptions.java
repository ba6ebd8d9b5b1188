/*
 * Builds an options set with two combo boxes, one for a genetic code and one for a translation
 * frame. The constructor adds the genetic-code box first, preselecting a code if one is given,
 * then adds the frame box from the caller's list. Callers build that list with getValues or
 * getFramesInDirection and read the choice with getFrame. getFrameBetweenZeroAndTwo and isReverse
 * turn a single frame into an offset and a strand, but throw for the ALL_SIX sentinel, so callers
 * must check for it first.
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

/**
 * A reusable set of Options to allowing the user to choose a genetic code and the frame to translate in.
 *
 */
public class TranslationOptions extends Options {
    private final ComboBoxOption<GeneticCodeOption> codes;
    final ComboBoxOption<FrameOptionValue> frames;

    public TranslationOptions(GeneticCode defaultCode, List<FrameOptionValue> framesToShow) {
        codes = GeneticCodeOption.addComboBoxOptionTo(this, "geneticCode", "Genetic code:");
        // With a null default the box keeps the value chosen by addComboBoxOptionTo.
        if(defaultCode != null) {
            codes.setValue(new GeneticCodeOption(defaultCode));
        }
        // framesToShow must not be empty, because get(0) throws on an empty list; its first entry
        // becomes the default frame.
        frames = addComboBoxOption("translationFrame", "Translation frame:", framesToShow, framesToShow.get(0));
    }

    public static class FrameOptionValue extends OptionValue {
        private final int frame;
        private final boolean reverse;

        private FrameOptionValue(int frame, boolean reverse, String description) {
            // The name is the label with spaces removed, e.g. frame 2 reverse gives the label "2
            // reverse" and the name "2reverse".
            super(getName(frame, reverse).replace(" ", ""), getName(frame, reverse), description);
            this.frame = frame;
            this.reverse = reverse;
        }

        private FrameOptionValue() {
            super("all", "All six frames");
            // MAX_VALUE is never read, since both accessors throw for ALL_SIX before reaching the
            // field.
            this.frame = Integer.MAX_VALUE;
            this.reverse = false;
        }

        private static String getName(int frame, boolean reverse) {
            return frame + (reverse ? " reverse" : "");
        }

        public static final FrameOptionValue ALL_SIX = new FrameOptionValue();
        /**
         * Frame N discards N-1 bases from the left end, matching getFrameBetweenZeroAndTwo
         * returning N-1.
         */
        public static final List<FrameOptionValue> FORWARD_FRAMES = Collections.unmodifiableList(Arrays.asList(new FrameOptionValue(1, false, null), new FrameOptionValue(2, false, "(Discard one base from left end)"), new FrameOptionValue(3, false, "(Discard two bases from left end)")));
        public static final List<FrameOptionValue> REVERSE_FRAMES = Collections.unmodifiableList(Arrays.asList(new FrameOptionValue(1, true, null), new FrameOptionValue(2, true, "(Discard one base from right end)"), new FrameOptionValue(3, true, "(Discard two bases from right end)")));

        public static List<FrameOptionValue> getFramesInDirection(boolean reverse) {
            return reverse ? REVERSE_FRAMES : FORWARD_FRAMES;
        }

        /**
         * Builds a new list each call, ordered as forward 1-3, then reverse 1-3, then ALL_SIX
         * last; e.g. (true, false) gives six values.
         */
        public static List<FrameOptionValue> getValues(boolean showReverseFrames, boolean showAllSix) {
            List<FrameOptionValue> vals = new ArrayList<FrameOptionValue>();
            vals.addAll(FrameOptionValue.FORWARD_FRAMES);
            if(showReverseFrames) {
                vals.addAll(FrameOptionValue.REVERSE_FRAMES);
            }
            if(showAllSix) {
                vals.add(FrameOptionValue.ALL_SIX);
            }
            return vals;
        }

        public int getFrameBetweenZeroAndTwo() {
            // An identity check is enough because the constructors are private and ALL_SIX is the
            // only instance built with the no-argument constructor.
            if(this == ALL_SIX) {
                throw new IllegalStateException("Shouldn't call this method on ALL_SIX");
            }
            // Converts the one-based frame to an offset, e.g. frame 3 gives 2.
            return frame - 1;
        }

        public boolean isReverse() {
            if(this == ALL_SIX) {
                throw new IllegalStateException("Shouldn't call this method on ALL_SIX");
            }
            return reverse;
        }
    }

    public void setFrame(FrameOptionValue value) {
        frames.setValue(value);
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
