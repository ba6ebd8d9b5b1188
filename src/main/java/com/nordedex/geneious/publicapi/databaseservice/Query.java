package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import java.util.HashMap;
import java.util.Map;

/**
 * A query passed to {@link DatabaseService#retrieve(Query, RetrieveCallback, com.nordedex.geneious.publicapi.documents.URN[])}.
 * Queries are created through {@link Factory}.
 */
public interface Query extends XMLSerializable {

    /**
     * @param optionId the id of an extended search option
     * @return the value the query carries for that option, or null if it carries none
     */
    Object getExtendedOptionValue(String optionId);

    /**
     * @return true if this query asks for every document of the service (browsing) rather than for matches
     */
    boolean isBrowse();

    /**
     * Creates queries. The program installs its implementation at start-up with {@link #setImplementation(Factory)}.
     */
    abstract class Factory {
        private static Factory implementation;

        public static void setImplementation(Factory factory) {
            implementation = factory;
        }

        private static Factory getImplementation() {
            if (implementation == null) {
                throw new IllegalStateException("No Query.Factory implementation has been set");
            }
            return implementation;
        }

        /**
         * A plain text query.
         */
        public static BasicSearchQuery createQuery(String searchText) {
            return getImplementation()._createExtendedQuery(searchText, new HashMap<String, Object>());
        }

        /**
         * A plain text query carrying extended option values, keyed by option id.
         */
        public static BasicSearchQuery createExtendedQuery(String searchText, Map<String, Object> extendedOptions) {
            return getImplementation()._createExtendedQuery(searchText, extendedOptions);
        }

        /**
         * A query that returns every document.
         */
        public static BasicSearchQuery createBrowseQuery() {
            return getImplementation()._createBrowseQuery();
        }

        public static AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object... values) {
            return getImplementation()._createFieldQuery(field, condition, values, new HashMap<String, Object>());
        }

        public static AdvancedSearchQueryTerm createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions) {
            return getImplementation()._createFieldQuery(field, condition, values, extendedOptions);
        }

        /**
         * A query matching documents that match all the children.
         */
        public static Query createAndQuery(Query[] children, Map<String, Object> extendedOptions) {
            return getImplementation()._createAndQuery(children, extendedOptions);
        }

        /**
         * A query matching documents that match any of the children.
         */
        public static Query createOrQuery(Query[] children, Map<String, Object> extendedOptions) {
            return getImplementation()._createOrQuery(children, extendedOptions);
        }

        protected abstract BasicSearchQuery _createExtendedQuery(String searchText, Map<String, Object> extendedOptions);

        protected abstract BasicSearchQuery _createBrowseQuery();

        protected abstract AdvancedSearchQueryTerm _createFieldQuery(DocumentField field, Condition condition, Object[] values, Map<String, Object> extendedOptions);

        protected abstract Query _createAndQuery(Query[] children, Map<String, Object> extendedOptions);

        protected abstract Query _createOrQuery(Query[] children, Map<String, Object> extendedOptions);
    }
}
