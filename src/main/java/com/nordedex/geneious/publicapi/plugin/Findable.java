package com.nordedex.geneious.publicapi.plugin;

import java.util.concurrent.Callable;

import jebl.util.ProgressListener;

/**
 * Finds text in a viewer, for the Find dialog.
 */
public interface Findable {

    /**
     * @param textSupplier gives the text being searched for.
     * @return options shown in the Find dialog besides the text, or null.
     */
    Options getAdditionalOptions(Callable<String> textSupplier);

    /**
     * Finds and selects the next match.
     *
     * @return true if a match was found.
     */
    boolean find(FindOptions findOptions, ProgressListener progressListener);

    /**
     * What to find and how.
     */
    final class FindOptions {
        private final String text;
        private final boolean caseSensitive;
        private final boolean fromStart;
        private final boolean forwards;
        private final Options additionalOptions;

        public FindOptions(String text, boolean caseSensitive, boolean fromStart, boolean forwards, Options additionalOptions) {
            this.text = text;
            this.caseSensitive = caseSensitive;
            this.fromStart = fromStart;
            this.forwards = forwards;
            this.additionalOptions = additionalOptions;
        }

        public String getText() {
            return text;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        /**
         * @return true to search from the start rather than from the current selection.
         */
        public boolean isFromStart() {
            return fromStart;
        }

        public boolean isForwards() {
            return forwards;
        }

        /**
         * @return the options from {@link Findable#getAdditionalOptions(Callable)}, or null.
         */
        public Options getAdditionalOptions() {
            return additionalOptions;
        }
    }
}
