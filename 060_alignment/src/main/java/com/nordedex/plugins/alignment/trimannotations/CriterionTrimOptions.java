/*
 * Defines one reusable trim criterion: a checkbox, off by default, and a non-negative integer
 * limit, both keyed by the code given to the constructor. It never lays itself out. A parent
 * options object fetches the two components and places them, then reads shouldUse and getLimit, or
 * the summary from getDescription.
 */
package com.nordedex.plugins.alignment.trimannotations;

import com.nordedex.geneious.publicapi.plugin.Options;

import javax.swing.JComponent;
import javax.swing.JPanel;

class CriterionTrimOptions extends TrimChildOptions{
    private final IntegerOption limit;
    private final BooleanOption use;

    private final String descriptionType;

    CriterionTrimOptions(String code, String descriptionType, int dfault) {
        this.descriptionType = descriptionType;
        String description = "Finds the shortest possible trims where the rest of the sequence has no more than this number of " + descriptionType;
        String label = "Maximum " + descriptionType + ":";
        this.use = addBooleanOption(code, label, false);
        use.setDisabledValue(false);
        use.setDescription(description);
        // The limit's key is the checkbox key with "Limit" appended, so code "x" yields the keys
        // "x" and "xLimit".
        this.limit = addIntegerOption(code + "Limit", label, dfault, 0, Integer.MAX_VALUE);
        limit.setDescription(description);
        use.addDependent(limit, true);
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
        return use.getValue();
    }

    int getLimit() {
        return limit.getValue();
    }

    @Override
    String getDescription() {
        // Returns null while the checkbox is unticked. With descriptionType "ambiguities" and a
        // limit of 2, the text is "Max ambiguities: 2".
        if(shouldUse()) {
            return "Max " + descriptionType + ": " + getLimit();
        }
        return null;
    }
}
