/*
 * Turns a search Query into one SQL string whose subqueries each select annotated_document_id, and
 * fills a caller-supplied list with the values for its ? placeholders. buildQuerySql dispatches on
 * query type: basic text goes to the LIKE builder, an advanced term is typed and mapped to an
 * operator, and a compound query recurses into its children. Values are appended in the same order
 * their ? marks appear in the text, so the list must be bound positionally in that order.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

final class SearchQueryTranslator {

    private SearchQueryTranslator() {}

    /**
     * Most basic search implementation. Any space separated keywords match "like" '%%' style
     *
     * @param searchText the search text to match
     * @return the query string and remain blank parameter slots ('?')
     */
    private static String buildTextSearch(String searchText, List<Object> standardValues) {
        // Uses the ALL field code and a positive LIKE, so each keyword is matched as a substring.
        return buildLikeClause(searchText, DocumentField.ALL.getCode(), true, standardValues);
    }

    private static String buildLikeClause(String searchText, String fieldCode, boolean or, List<Object> standardValues) {
        // TODO: escape chars, for reals
        String query = null;
        // The aliases passed to joinSubqueries are offset+1 and offset+2, and offset grows by 2
        // before each join, so the joins get R4/R5, then R6/R7, and so on.
        int offset = 1;
        // Splits on single whitespace characters, and each keyword becomes its own subquery. The
        // joins are INNER JOINs, so the result holds only documents returned by every keyword's
        // subquery.
        String[] keywords = searchText.split("\\s");
        for (String keyword : keywords) {
            String clause = "SELECT annotated_document_id FROM " + SearchFieldType.STRING.getSearchFieldValueName() + " WHERE " +
                    "search_field_code = '" + fieldCode + "' AND value " + (or ? "" : "NOT ") + "LIKE ?";
            if (query == null) {
                query = clause;
            } else {
                offset += 2;
                query = joinSubqueries(query, clause, offset);
            }
            // Values are upper-cased and wrapped in %, so foo bar yields the parameters %FOO% and
            // %BAR% for the two ? marks, in order.
            standardValues.add("%" + keyword.toUpperCase() + "%");
        }
        return query;
    }

    /**
     * @param term the term to translate to a SQL subquery
     * @return the query string with blank parameter slots
     */
    private static String buildAdvancedTermSql(AdvancedSearchQueryTerm term, List<Object> standardValues) throws DatabaseServiceException {
        DocumentField field = term.getField();
        Class fieldValueType = field.getValueType();
        Object[] values = term.getValues();
        SearchFieldType searchFieldType = SearchFieldType.forJavaClass(fieldValueType);

        if (searchFieldType == null) {
            throw new DatabaseServiceException("Document Field of type " + fieldValueType + " not supported", false);
        }

        for (int i = 0; i < values.length; i++) {
            // Each value is converted to the column type's built-in form before quote stripping
            // and wildcards are applied.
            values[i] = searchFieldType.toBuiltInValue(values[i]);
            // Strip surrounding double quotes from string values
            if(values[i] instanceof String && ((String)values[i]).length() >= 2 && ((String)values[i]).startsWith("\"") && ((String)values[i]).endsWith("\"")) {
                // A string such as "abc", with its quotes, becomes abc; a single " is kept because
                // the check needs two characters.
                values[i] = ((String)values[i]).substring(1, ((String)values[i]).length()-1);
            }
        }

        Condition condition = term.getCondition();
        String sqlOperator = " = ";
        if(condition.equals(Condition.EQUAL)) {
            // EQUAL maps to LIKE, so % or _ inside the value act as wildcards.
            sqlOperator = " LIKE ";
        }else if(condition.equals(Condition.NOT_EQUAL)) {
            sqlOperator = " NOT LIKE ";
        }else if(condition.equals(Condition.BEGINS_WITH) || condition.equals(Condition.ENDS_WITH)) {
            sqlOperator = " LIKE ";
            if (condition.equals(Condition.BEGINS_WITH)) {
                // Only the first value gets the wildcard: abc becomes abc% for BEGINS_WITH and
                // %abc for ENDS_WITH.
                values[0] = values[0] + "%";
            }
            else {
                values[0] = "%" + values[0];
            }
        }else if(condition.equals(Condition.DATE_AFTER) || condition.equals(Condition.GREATER_THAN)
                || condition.equals(Condition.STRING_LENGTH_GREATER_THAN)) {
            sqlOperator = " > ";
        }else if(condition.equals(Condition.DATE_BEFORE) || condition.equals(Condition.LESS_THAN)
                || condition.equals(Condition.STRING_LENGTH_LESS_THAN)) {
            sqlOperator = " < ";
        }else if(condition.equals(Condition.DATE_AFTER_OR_ON) || condition.equals(Condition.GREATER_THAN_OR_EQUAL_TO)) {
            sqlOperator = " >= ";
        }else if(condition.equals(Condition.DATE_BEFORE_OR_ON) || condition.equals(Condition.LESS_THAN_OR_EQUAL_TO)) {
            sqlOperator = " <= ";
        }else if(condition.equals(Condition.IN_RANGE) || condition.equals(Condition.CONTAINS) || condition.equals(Condition.NOT_CONTAINS)) {
            // These three conditions build their own SQL below, so no single operator is used.
            sqlOperator = "";
        }
        else {
            throw new DatabaseServiceException("Condition: "+condition.toString()+" not supported", false);
        }

        String searchFieldValueName = searchFieldType.getSearchFieldValueName();
        String firstValue = values[0].toString();
        if (condition.equals(Condition.IN_RANGE)) {
            // Values are sorted before binding, so a range given as 10 then 5 binds 5 and 10 and
            // tests value > 5 AND value < 10; both bounds are exclusive.
            LinkedList<Comparable> inRangeValues = new LinkedList<Comparable>(Arrays.asList((Comparable[])(Comparable[])values));
            Collections.sort(inRangeValues);
            standardValues.addAll(inRangeValues);
            assert inRangeValues.size() == 2 : "# values != 2: " + inRangeValues;
            return "SELECT annotated_document_id FROM " + searchFieldValueName + " WHERE search_field_code = '"+field.getCode()+"' AND " +
                    "value > ? AND value < ?";
        }
        else if (condition.equals(Condition.CONTAINS)) {
            // CONTAINS reuses the keyword builder, so a multi-word value needs every word matched.
            return buildLikeClause(firstValue, field.getCode(), true, standardValues);
        }
        else if (condition.equals(Condition.NOT_CONTAINS)) {
            return buildLikeClause(firstValue, field.getCode(), false, standardValues);
        }
        standardValues.add(values[0]);
        // The remaining conditions bind only the first value; for example, GREATER_THAN 3 gives
        // value > ? with 3 bound.
        return "SELECT annotated_document_id FROM " + searchFieldValueName + " WHERE search_field_code = '"+field.getCode()+"' AND value" + sqlOperator + "?";
    }

    /**
     * Intersects two subqueries on annotated_document_id with aliases R(counter+1) and
     * R(counter+2). subquery1's placeholders come before subquery2's in the text, which matches
     * the order the values were added.
     */
    private static String joinSubqueries(String subquery1, String subquery2, int counter) {
        String alias1 = "R" + (counter + 1);
        String alias2 = "R" + (counter + 2);
        return "SELECT DISTINCT " + alias1 + ".annotated_document_id FROM (" + subquery1 + ") " + alias1 + " INNER JOIN (" + subquery2 + ") " + alias2 + " " +
                "ON " + alias1 + ".annotated_document_id = " + alias2 + ".annotated_document_id ";
    }
    
    static String buildQuerySql(Query query, List<Object> standardValues) throws DatabaseServiceException {
        if(query instanceof BasicSearchQuery) {
            return buildTextSearch(((BasicSearchQuery)query).getSearchText(), standardValues);
        } else if(query instanceof AdvancedSearchQueryTerm) {
            return buildAdvancedTermSql(((AdvancedSearchQueryTerm)query), standardValues);

        } else if(query instanceof CompoundSearchQuery) {
            // A compound query with no children returns this empty string.
            String stringQuery = "";
            CompoundSearchQuery compoundSearchQuery = (CompoundSearchQuery)query;
            boolean isAndOperator = compoundSearchQuery.getOperator().equals(CompoundSearchQuery.Operator.AND);
            boolean first = true;
            // AND joins use counter 0, 2, 4, giving aliases R1/R2, R3/R4 and so on.
            int counter = 0;
            for(Query childQueryTerm : compoundSearchQuery.getChildren()) {
                if(first) {
                    stringQuery = buildQuerySql(childQueryTerm, standardValues);
                    first = false;
                }
                else {
                    if(isAndOperator) {
                        stringQuery = joinSubqueries(stringQuery, buildQuerySql(childQueryTerm, standardValues), counter);
                        counter += 2;
                    }
                    else {
                        // OR children are combined with UNION, which also removes duplicate
                        // document ids.
                        stringQuery += " UNION " + buildQuerySql(childQueryTerm, standardValues);
                    }
                }
            }
            return stringQuery;
        } else {
            throw new DatabaseServiceException("The server database plugin does not support queries of type "+query.getClass(), false);
        }
    }
}
