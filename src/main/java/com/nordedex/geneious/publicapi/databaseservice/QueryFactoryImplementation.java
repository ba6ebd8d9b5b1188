/*
 * Backs Query.Factory with the program's own queries, each builder passing its arguments straight
 * to SearchQuery.Utils. Query.Factory's static methods reach these builders only after
 * setImplementation has installed an instance. Until then they throw IllegalStateException, so
 * installation must come before the first query is built.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Map;

/**
 * The program's {@link Query.Factory}: builds the queries of {@link SearchQuery}.
 */
public class QueryFactoryImplementation extends Query.Factory {

    /**
     * Installs this factory; called once at start-up.
     */
    public static void setImplementation() {
        // A later call replaces the installed factory; it does not add a second one.
        Query.Factory.setImplementation(new QueryFactoryImplementation());
    }

    protected BasicSearchQuery _createExtendedQuery(String searchText, Map<String, Object> extendedOptions) {
        return SearchQuery.Utils.createQuery(searchText, extendedOptions);
    }

    protected BasicSearchQuery _createBrowseQuery() {
        return SearchQuery.Utils.createBrowseQuery();
    }

    protected AdvancedSearchQueryTerm _createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
        // The DocumentField is wrapped in a Field before it reaches SearchQuery.Utils, while the
        // values and extendedOptions pass through as given.
        return SearchQuery.Utils.createQuery(new Field(field), condition, values, extendedOptions);
    }

    protected Query _createAndQuery(Query[] children, Map<String, Object> extendedOptions) {
        return SearchQuery.Utils.createAndQuery(children, extendedOptions);
    }

    protected Query _createOrQuery(Query[] children, Map<String, Object> extendedOptions) {
        return SearchQuery.Utils.createOrQuery(children, extendedOptions);
    }
}
