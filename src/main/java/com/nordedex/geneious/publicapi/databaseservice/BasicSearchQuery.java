package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A query for some text, in any field.
 */
public interface BasicSearchQuery extends Query {

    /**
     * @return the text searched for
     */
    String getSearchText();
}
