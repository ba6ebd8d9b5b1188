package com.nordedex.core.services;

import com.nordedex.core.documents.SearchQuery;

/**
 * A panel whose contents can be filtered, e.g. by the filter box of the main frame.
 */
public interface FilterTarget {

    public void filterBy(SearchQuery query);

    public void clearFilter();
}
