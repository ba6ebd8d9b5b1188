package com.nordedex.iseek.gui.annotation;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;

/**
 * What callers read from a row: the chosen condition and its value.
 */
public interface NewConstraintsPanel$Term {
    public Object getValue();

    public AdvancedSearchQueryTerm.Condition getCondition();
}
