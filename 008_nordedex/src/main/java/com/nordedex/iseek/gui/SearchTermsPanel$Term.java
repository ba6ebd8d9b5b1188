/*
 * Declares what a search term exposes: the field it queries, its condition, its value and the
 * input component that supplies the value.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm$Condition;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;

public interface SearchTermsPanel$Term {
    QueryField getQueryField();
    
    AdvancedSearchQueryTerm$Condition getCondition();
    
    Object getValue();

    SearchInputComponent getInputComponent();    
}
