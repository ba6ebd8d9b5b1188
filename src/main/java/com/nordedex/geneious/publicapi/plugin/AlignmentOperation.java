package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * An alignment algorithm. The program turns each into alignment operations (for nucleotides and
 * proteins) that prepare the sequences, call {@link #align} and build the alignment document.
 */
public abstract class AlignmentOperation {

    /**
     * What is known about the sequences to be aligned when the options are made.
     */
    public static final class InputProperties {
        private final OperationLocationOptions locationOptions;
        private final SequenceDocument.Alphabet alphabet;
        private final boolean pairwise;
        private final boolean singleAlignment;

        public InputProperties(OperationLocationOptions locationOptions, SequenceDocument.Alphabet alphabet, boolean pairwise, boolean singleAlignment) {
            this.locationOptions = locationOptions;
            this.alphabet = alphabet;
            this.pairwise = pairwise;
            this.singleAlignment = singleAlignment;
        }

        /**
         * @return where the alignment runs, or null if only on this computer.
         */
        public OperationLocationOptions getLocationOptions() {
            return locationOptions;
        }

        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }

        /**
         * @return true if exactly two different sequences are aligned.
         */
        public boolean isPairwise() {
            return pairwise;
        }

        /**
         * @return true if the sequences all come from one existing alignment (so it can be refined).
         */
        public boolean isSingleAlignment() {
            return singleAlignment;
        }
    }

    public abstract String getName();

    public abstract String getDescription();

    /**
     * @return help shown with the options, or null.
     */
    public String getHelp() {
        return null;
    }

    /**
     * @return the start of the unique ids of the operations made from this aligner.
     */
    public abstract String getUniqueIdPrefix();

    /**
     * @return the options for aligning, or null if there are none. Defaults to
     * {@link #getOptions(SequenceDocument.Alphabet, boolean, boolean)}.
     */
    public Options getOptions(InputProperties inputProperties) throws DocumentOperationException {
        return getOptions(inputProperties.getAlphabet(), inputProperties.isPairwise(), inputProperties.isSingleAlignment());
    }

    /**
     * @return the options for aligning sequences of the alphabet, or null (the default) if there
     * are none.
     */
    public Options getOptions(SequenceDocument.Alphabet alphabet, boolean pairwise, boolean isSingleAlignment) {
        return null;
    }

    /**
     * @return true (the default) if this aligner can align sequences of the alphabet.
     */
    public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
        return true;
    }

    /**
     * @return the sequences aligned (with gaps '-'), in the order given unless
     * {@link #preserveSequenceOrder(Options)} is false; null if cancelled.
     */
    public abstract List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options options, ProgressListener progressListener) throws DocumentOperationException;

    public Icons getIcons() {
        return null;
    }

    /**
     * @return where the operations go in the Tools menu.
     */
    public double getTabPosition() {
        return GeneiousActionOptions.DEFAULT_POSITION;
    }

    public boolean isProOnly() {
        return false;
    }

    public boolean canRunOnLocalGeneious() {
        return true;
    }

    public boolean canRunOnGeneiousServer() {
        return false;
    }

    /**
     * @return the residues the aligner accepts (others are replaced before aligning), or null if
     * it accepts every residue.
     */
    public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
        return null;
    }

    /**
     * @return true if the aligned sequences come back in the order they were given.
     */
    public boolean preserveSequenceOrder(Options options) {
        return true;
    }

    /**
     * @return true if the options ask to refine an existing alignment (its gaps are kept).
     */
    public boolean isRefine(Options options) {
        return false;
    }

    /**
     * @return a description of the alignment and the options used, stored with the result.
     */
    public String getAlignmentOptionsDescription(List<CharSequence> alignedSequences, Options options) throws DocumentOperationException {
        return getName() + " alignment";
    }

    /**
     * @return the aligner's score for the result, or null if it doesn't score alignments.
     */
    public Double getScore(List<CharSequence> alignedSequences, Options options) {
        return null;
    }
}
