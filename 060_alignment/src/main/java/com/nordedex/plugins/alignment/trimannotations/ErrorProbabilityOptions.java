/*
 * Defines the error-probability trim criterion. It is a checkbox, ticked by default, with a
 * decimal limit from 0.0 upward that defaults to 0.05 and steps by 0.001. The checkbox is enabled
 * only when the constructor is told at least one quality sequence is present. As with the other
 * child criteria, a parent places the two components itself.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JComponent;
import javax.swing.JPanel;

class ErrorProbabilityOptions extends TrimChildOptions{

    private final BooleanOption use;
    private final DoubleOption limit;

    ErrorProbabilityOptions(boolean atLeastOneQualitySequence) {
        String errorMethodDescription = "Finds the shortest possible trims where the probability of an error in the rest of the sequence is not above this limit";

        String errorLabel = "Error Probability Limit:";
        use = addBooleanOption("errorProbability", errorLabel, true);

        use.setEnabled(atLeastOneQualitySequence);
        use.setDescription(errorMethodDescription);
        limit = addDoubleOption("errorLimit", "Error probability limit:", 0.05, 0.0, Double.MAX_VALUE);
        limit.setIncrement(0.001);
        use.addDependent(limit, true);
        limit.setDescription(errorMethodDescription);
        use.setDisabledValue(false);
    }

    JComponent getUseComponent() {
        return use.getComponent();
    }

    JComponent getLimitComponent() {
        return limit.getComponent();
    }

    @Override
    protected JPanel createPanel() {
        throw new UnsupportedOperationException("Components of these options should be added directly to parent options");
    }

    boolean shouldUse() {
        // Checks the enabled state as well as the value because the checkbox defaults to ticked.
        // When it is disabled by the constructor flag, this returns false even if getValue is
        // still true.
        return use.isEnabled() && use.getValue();
    }

    double getLimit() {
        return limit.getValue();
    }

    @Override
    String getDescription() {
        if(use.getValue()) {
            return "Error probability: " + limit.getValue();
        }
        return null;
    }
}
