package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * A query on one field: the field's value must meet a condition with the given values.
 */
public interface AdvancedSearchQueryTerm extends Query {

    DocumentField getField();

    Condition getCondition();

    /**
     * @return the values the condition compares with (two for {@link Condition#IN_RANGE})
     */
    Object[] getValues();
}
