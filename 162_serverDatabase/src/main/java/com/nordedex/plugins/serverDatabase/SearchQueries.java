/*
 * Static helpers that read a search Query and decide how server-database searches are scoped. They
 * answer whether a query is advanced, whether it includes subfolders and whether it is empty, and
 * they work out which extra result columns to show and which folder ids to search. Browse queries
 * never include subfolders and always count as empty. The private constructor prevents instances.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.ArrayList;
import java.util.List;

final class SearchQueries {
    private SearchQueries() {
    }

    /**
     * Adds the e-value column for advanced searches, and the folder column when child folders are
     * searched or the caller asks for it always. A browse without alwaysIncludeFolder therefore
     * gets an empty list.
     */
    protected static java.util.List<DocumentField> getSearchDocumentFields(GeneiousService serviceRef, Query searchQuery, boolean alwaysIncludeFolder) {
        List<DocumentField> defaultFields = new ArrayList<DocumentField>();
        if(isAdvancedSearch(searchQuery)) {
            defaultFields.add(BlastSearch.eValueField);
        }
        if(shouldSearchChildServices(searchQuery, serviceRef) || alwaysIncludeFolder) {
            defaultFields.add(ServerDatabaseService.folderField);
        }
        return defaultFields;
    }

    static boolean isAdvancedSearch(Query query) {
        // Any searchType value other than "Text Search" counts as advanced; a missing value means
        // a text search.
        return query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search");
    }

    public static boolean shouldSearchChildServices(Query query, GeneiousService service) {
        // A service without children never searches them, whatever the query says.
        if(service.getChildServices().size() == 0) {
            return false;
        }
        return !query.isBrowse() && includesSubfolders(query);
    }

    public static boolean includesSubfolders(Query searchQuery) {
        if(searchQuery.isBrowse()) {
            return false;
        }
        Object includeSubfolders = searchQuery.getExtendedOptionValue("includeSubfolders");
        // An explicit includeSubfolders value wins and must be a Boolean; without one, a
        // non-browse query includes subfolders by default.
        if(includeSubfolders != null) {
            return (Boolean)includeSubfolders;
        }
        return true;
    }

    public static DocumentField getAdvancedSearchField(Query searchQuery) {
        if(isAdvancedSearch(searchQuery)) {
            return BlastSearch.eValueField;
        }
        return null;
    }

    /**
     * A browse is empty, and a basic query is empty when its text has zero length. An advanced
     * term is empty only when it is a contains search on all fields with one blank value. Any
     * other query type is not empty.
     */
    public static boolean isEmptySearch(final Query query) {
        if(query.isBrowse()) {
            return true;
        }
        if(query instanceof BasicSearchQuery) {
            return ((BasicSearchQuery)query).getSearchText().length() == 0;
        }
        if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm queryTerm = (AdvancedSearchQueryTerm)query;
            return queryTerm.getField().equals(DocumentField.ALL) &&
                    queryTerm.getValues().length == 1 &&
                    queryTerm.getValues()[0].toString().length() == 0 &&
                    queryTerm.getCondition().equals(Condition.CONTAINS);
        }
        return false;
    }

    /**
     * The service's own folder id always comes first, followed by its child ids when subfolders
     * are included. For example, folder 5 with children 7 and 9 gives [5, 7, 9], or just [5] for a
     * browse.
     */
    static List<Integer> getSearchGroupIds(ServerDatabaseService service, Query query) {
        List<Integer> groupIds = new ArrayList<Integer>();
        groupIds.add(service.getFolderId());
        if (SearchQueries.includesSubfolders(query)) {
            groupIds.addAll(service.getChildIds());
        }
        return groupIds;
            
    }
}
