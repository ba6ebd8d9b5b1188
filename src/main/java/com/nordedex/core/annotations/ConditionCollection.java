/*
 * Holds a fixed table, built once at class load, of the search conditions offered for each
 * annotation value class. It is read by class to get the conditions or their display names, and a
 * condition can be looked up by display name across all conditions.
 */
package com.nordedex.core.annotations;

import com.nordedex.geneious.publicapi.documents.Condition;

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
     * Keyed by the value classes used in `AnnotationTypes`, plus `Float`.
     */
    private static Map conditionsByType = new HashMap();

    static {
        Condition[] numericConditions = new Condition[]{
                Condition.GREATER_THAN,
                Condition.LESS_THAN,
                Condition.GREATER_THAN_OR_EQUAL_TO,
                Condition.LESS_THAN_OR_EQUAL_TO
        };
        // `Integer`, `Double` and `Float` share one array instance.
        conditionsByType.put(Integer.class, numericConditions);
        conditionsByType.put(Double.class, numericConditions);
        conditionsByType.put(Float.class, numericConditions);

        Condition[] dateConditions = new Condition[]{
                Condition.DATE_AFTER,
                Condition.DATE_BEFORE,
                Condition.DATE_AFTER_OR_ON,
                Condition.DATE_BEFORE_OR_ON
        };
        conditionsByType.put(Date.class, dateConditions);

        Condition[] stringConditions = new Condition[]{
                Condition.BEGINS_WITH,
                Condition.ENDS_WITH,
                Condition.STRING_LENGTH_GREATER_THAN,
                Condition.STRING_LENGTH_LESS_THAN,
        };
        conditionsByType.put(String.class, stringConditions);

        Condition[] listConditions = new Condition[]{
                Condition.CONTAINS
        };
        conditionsByType.put(List.class, listConditions);

        // `Boolean` maps to an empty array, so it yields no conditions rather than null.
        Condition[] booleanConditions = new Condition[]{
        };
        conditionsByType.put(Boolean.class, booleanConditions);
    }

    public static Condition[] getConditions(Class cls) {
        // Returns null for a class with no entry, such as `ArrayList`.
        return (Condition[])conditionsByType.get(cls);
    }

    public static String[] getConditionNames(Class cls) {
        Condition[] conditions = (Condition[])conditionsByType.get(cls);
        List strings = new ArrayList();
        // Names come back in the same order as the array for that class.
        for (Condition condition : conditions) {
            strings.add(condition.name);

        }
        return (String[])strings.toArray(new String[0]);
    }

    public static Condition getCondition(String conditionName) {
        // Matched against the shown names; an unknown name gives null.
        for (Condition condition : Condition.values()) {
            if (condition.name.equals(conditionName)) {
                return condition;
            }
        }
        return null;
    }
}
