package com.nordedex.fileimportexport.sequenceduplicatetracking;

/**
 * One sequence as an importer has read it: its name, description and residues, from which
 * {@link DuplicateNameTracker#createDocument} builds the sequence document.
 */
public abstract class SequenceDocumentFactory {

    public abstract String getName();

    /**
     * @return the description text, or null if the sequence has none.
     */
    public abstract String getDescription();

    public abstract CharSequence getSequence();

    /**
     * A sequence with a name and residues but no description.
     */
    public static SequenceDocumentFactory create(final String name, final CharSequence sequence) {
        return new SequenceDocumentFactory() {
            public String getName() {
                return name;
            }

            public String getDescription() {
                return null;
            }

            public CharSequence getSequence() {
                return sequence;
            }
        };
    }
}
