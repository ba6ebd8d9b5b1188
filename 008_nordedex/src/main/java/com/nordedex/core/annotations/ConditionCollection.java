package com.nordedex.core.annotations;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The search conditions available for each annotation value type
 */
public class ConditionCollection {

    /**
     * Maps a value class to its condition array. Integer, Double and Float share one array
     * instance, so a change to it affects all three.
     */
    private static Map conditionsByType = new HashMap();

    static {
        AdvancedSearchQueryTerm.Condition[] numericConditions = new AdvancedSearchQueryTerm.Condition[]{
                AdvancedSearchQueryTerm.Condition.GREATER_THAN,
                AdvancedSearchQueryTerm.Condition.LESS_THAN,
                AdvancedSearchQueryTerm.Condition.GREATER_THAN_OR_EQUAL_TO,
                AdvancedSearchQueryTerm.Condition.LESS_THAN_OR_EQUAL_TO
        };
        conditionsByType.put(Integer.class, numericConditions);
        conditionsByType.put(Double.class, numericConditions);
        conditionsByType.put(Float.class, numericConditions);

        AdvancedSearchQueryTerm.Condition[] dateConditions = new AdvancedSearchQueryTerm.Condition[]{
                AdvancedSearchQueryTerm.Condition.DATE_AFTER,
                AdvancedSearchQueryTerm.Condition.DATE_BEFORE,
                AdvancedSearchQueryTerm.Condition.DATE_AFTER_OR_ON,
                AdvancedSearchQueryTerm.Condition.DATE_BEFORE_OR_ON
        };
        conditionsByType.put(Date.class, dateConditions);

        AdvancedSearchQueryTerm.Condition[] stringConditions = new AdvancedSearchQueryTerm.Condition[]{
                AdvancedSearchQueryTerm.Condition.BEGINS_WITH,
                AdvancedSearchQueryTerm.Condition.ENDS_WITH,
                AdvancedSearchQueryTerm.Condition.STRING_LENGTH_GREATER_THAN,
                AdvancedSearchQueryTerm.Condition.STRING_LENGTH_LESS_THAN,
        };
        conditionsByType.put(String.class, stringConditions);

        AdvancedSearchQueryTerm.Condition[] listConditions = new AdvancedSearchQueryTerm.Condition[]{
                AdvancedSearchQueryTerm.Condition.CONTAINS
        };
        conditionsByType.put(List.class, listConditions);

        // Boolean maps to an empty array, so getConditionNames returns no names rather than
        // failing.
        AdvancedSearchQueryTerm.Condition[] booleanConditions = new AdvancedSearchQueryTerm.Condition[]{
        };
        conditionsByType.put(Boolean.class, booleanConditions);
    }

    /**
     * Returns null for a class with no entry, and getConditionNames then throws
     * NullPointerException in its loop.
     */
    public static AdvancedSearchQueryTerm.Condition[] getConditions(Class cls) {
        return (AdvancedSearchQueryTerm.Condition[])conditionsByType.get(cls);
    }

    public static String[] getConditionNames(Class cls) {
        AdvancedSearchQueryTerm.Condition[] conditions = (AdvancedSearchQueryTerm.Condition[])conditionsByType.get(cls);
        List strings = new ArrayList();
        for (AdvancedSearchQueryTerm.Condition condition : conditions) {
            strings.add(condition.name);

        }
        // Names come back in the same order as getConditions returns the conditions.
        return (String[])strings.toArray(new String[0]);
    }

    public static AdvancedSearchQueryTerm.Condition getCondition(String conditionName) {
        return AdvancedSearchQueryTerm.Util.fromName(conditionName);
    }
}
