/*
 * Holds the settings for trimming by a count of 'N' bases. These are a checkbox, on by default,
 * and a whole-number limit, default 2, that the checkbox controls. Unlike the other criterion
 * classes it builds its own panel, which puts both controls on one row. Callers read the choice
 * through the two package-private getters.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JPanel;

class AmbiguityTrimOptions extends Options {

    private final BooleanOption trimByAmbiguity;
    private final IntegerOption ambiguityLimit;

    AmbiguityTrimOptions() {
        String ambiguityMethodDescription = "Finds the shortest possible low quality ends where the rest of the sequence has no more than this number of 'N' characters";

        String ambigLabel = "Maximum Ambiguous Bases:";
        trimByAmbiguity = addBooleanOption("ambiguity", ambigLabel, true);
        trimByAmbiguity.setDescription(ambiguityMethodDescription);
        ambiguityLimit = addIntegerOption("ambiguityLimit", "Maximum ambiguous bases:", 2, 0, Integer.MAX_VALUE);
        ambiguityLimit.setDescription(ambiguityMethodDescription);
        // Ties the limit to the checkbox, so the limit field is active only while ambiguity
        // trimming is ticked.
        trimByAmbiguity.addDependent(ambiguityLimit, true);
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, true);
        panel.addTwoComponents(trimByAmbiguity.getComponent(), ambiguityLimit.getComponent(), false, false);
        return panel;
    }

    boolean shouldTrimByAmbiguities() {
        return trimByAmbiguity.getValue();
    }

    int getAmbiguityLimit() {
        return ambiguityLimit.getValue();
    }
}
