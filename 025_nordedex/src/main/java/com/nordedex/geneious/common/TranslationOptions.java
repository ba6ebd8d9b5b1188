/*
 * Builds the options panel for translating nucleotide sequences to protein. It offers a genetic
 * code choice, an optional reading-frame dropdown with a hidden "(relative to selection)" label, a
 * first-codon switch, and an optional remove-final-stop switch whose value is remembered in user
 * Preferences. FrameOptionValue describes one frame (1 to 3, forward or reverse) or the special
 * all-six choice, and supplies the standard lists passed to the constructor. The getters read the
 * current option values, and the frame-related ones return null or do nothing when no frames were
 * given.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

public class TranslationOptions extends Options {
    /**
     * This is set up before the constructor body runs, so a non-null defaultGeneticCode can
     * replace its default value.
     */
    private final ComboBoxOption<GeneticCodeOption> geneticCodeOption = GeneticCodeOption.addGeneticCodeOption(this, "geneticCode", "Genetic code:");
    final ComboBoxOption<FrameOptionValue> frameOption;
    private final Option frameLabel;
    private BooleanOption translateFirstCodon;
    private BooleanOption removeStopCodon;

    /**
     * The frame dropdown exists only when frameOptions is non-empty, and it starts on the first
     * entry. The stop-codon switch is created only when includeRemoveFinalStopCodonOption is true;
     * otherwise removeStopCodon stays null.
     */
    public TranslationOptions(GeneticCode defaultGeneticCode, List<FrameOptionValue> frameOptions, boolean includeRemoveFinalStopCodonOption) {
        if(defaultGeneticCode != null) {
            geneticCodeOption.setValue(new GeneticCodeOption(defaultGeneticCode));
        }
        if(!frameOptions.isEmpty()) {
            beginAlignHorizontally();
            frameOption = addComboBoxOption("translationFrame", "Translation frame:", frameOptions, frameOptions.get(0));
            frameLabel = addLabel("(relative to selection)");
            // The label starts hidden; callers reach it through getFrameLabel to show it.
            frameLabel.setVisible(false);
            endAlignHorizontally();
        }
        else {
            frameOption = null;
            frameLabel = null;
        }
        translateFirstCodon = addBooleanOption("translateFirstCodonUsingFirstCodonTable", "Treat first codon as start of coding region", true);
        translateFirstCodon.setDescription("<html>Each genetic code specifies a set of codons which are translated differently if they are the " +
                "first codon in the coding sequence<br>even though that codon would be translated differently if it occurs later in the coding sequence. " +
                "This setting causes the first codon to<br>be translated according to this alternative translation table. " +
                "See http://www.ncbi.nlm.nih.gov/Taxonomy/Utils/wprintgc.cgi</html>");
        if(includeRemoveFinalStopCodonOption) {
            removeStopCodon = addBooleanOption("removeStopCodon", "Remove final stop codon", true);
            removeStopCodon.setDescription("If the final codon is a stop codon, exclude it from the translation");
            // The stored preference replaces the default of true, and every change is written
            // back. Later instances therefore start from the last choice made in this package's
            // user node.
            final Preferences preferences = Preferences.userNodeForPackage(getClass());
            removeStopCodon.setValue(preferences.getBoolean("removeFinalStopCodon", true));
            removeStopCodon.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    preferences.putBoolean("removeFinalStopCodon", removeStopCodon.getValue());
                }
            });
        }
    }

    public static class FrameOptionValue extends Options.OptionValue {
        private final int frame;
        private final boolean reverse;

        /**
         * The constructor to use when you want the option to be called "All Six Frames".
         */
        private FrameOptionValue() {
            super("all", "All six frames");
            // No getter reads this value, since both frame getters throw for ALL_SIX.
            this.frame = Integer.MAX_VALUE;
            this.reverse = false;
        }

        public FrameOptionValue(int frame, boolean reverse, String discardString) {
            // The option name is the description with spaces removed, and the label keeps the
            // spaces. Frame 2 reverse gives the name 2reverse and the label "2 reverse"; frame 1
            // forward gives 1 for both.
            super(describeFrame(frame, reverse).replace(" ", ""), describeFrame(frame, reverse), discardString);
            this.frame = frame;
            this.reverse = reverse;
        }

        private static String describeFrame(int frame, boolean reverse) {
            return frame + (reverse ? " reverse" : "");
        }

        /**
         * Special instance to be used when you want to indicate a translation of all six frames at once.
         */
        public final static FrameOptionValue ALL_SIX = new FrameOptionValue();

        public final static List<FrameOptionValue> FORWARD_FRAMES = Collections.unmodifiableList(Arrays.asList(
                new FrameOptionValue(1, false, null),
                new FrameOptionValue(2, false, "(Discard one base from left end)"),
                new FrameOptionValue(3, false, "(Discard two bases from left end)")));

        public final static List<FrameOptionValue> REVERSE_FRAMES = Collections.unmodifiableList(Arrays.asList(
                new FrameOptionValue(1, true, null),
                new FrameOptionValue(2, true, "(Discard one base from right end)"),
                new FrameOptionValue(3, true, "(Discard two bases from right end)")));

        public static List<FrameOptionValue> getFrames(boolean reversed) {
            return reversed ? REVERSE_FRAMES : FORWARD_FRAMES;
        }

        /**
         * Forward frames always come first. Reverse frames are added only when reversed is true,
         * and ALL_SIX goes last when requested. For example, (true, true) gives seven entries, and
         * (false, true) gives the three forward frames plus ALL_SIX. The result is a new mutable
         * list, unlike the single-argument overload.
         */
        public static List<FrameOptionValue> getFrames(boolean reversed, boolean includeAllSixOption) {
            List<FrameOptionValue> frames = new ArrayList<FrameOptionValue>();
            frames.addAll(FORWARD_FRAMES);
            if(reversed) {
                frames.addAll(REVERSE_FRAMES);
            }
            if (includeAllSixOption) {
                frames.add(ALL_SIX);
            }
            return frames;
        }

        /**
         * Converts the 1-based frame to a 0-based one, so frame 3 returns 2.
         */
        public int getZeroBasedFrame() {
            if(this == ALL_SIX) {
                throw new IllegalStateException("Shouldn't call this method on ALL_SIX");
            }
            return frame - 1;
        }

        public boolean isReverse() {
            if(this == ALL_SIX) {
                throw new IllegalStateException("Shouldn't call this method on ALL_SIX");
            }
            return reverse;
        }
    }

    /**
     * Needs the frame dropdown, which exists only when the constructor was given frames.
     */
    public void setFrame(FrameOptionValue frame) {
        if(frameOption == null) {
            throw new IllegalStateException("Cannot set frame when no frame dropdown");
        }
        this.frameOption.setValue(frame);
    }

    public FrameOptionValue getFrame() {
        return frameOption == null ? null : frameOption.getValue();
    }

    public boolean isTranslateFirstCodon() {
        return translateFirstCodon.getValue();
    }

    /**
     * Valid only when the constructor's includeRemoveFinalStopCodonOption was true; otherwise
     * removeStopCodon is null.
     */
    public boolean isRemoveStopCodon() {
        return removeStopCodon.getValue();
    }

    /**
     * Does nothing when there is no frame dropdown.
     */
    public void addFrameChangeListener(SimpleListener frameOptionListener) {
        if(frameOption != null) {
            frameOption.addChangeListener(frameOptionListener);
        }
    }

    public GeneticCode getGeneticCode() {
        return geneticCodeOption.getValue().getGeneticCode();
    }

    /**
     * Returns null when the options were built without frames.
     */
    public Option getFrameLabel() {
        return frameLabel;
    }
}
