package com.nordedex.geneious.publicapi.documents;

import java.util.Date;
import java.util.List;

/**
 * A condition the value of a {@link DocumentNoteField} must meet, e.g. "greater than 0" or "begins with ABC".
 */
public class Constraint {
    private final Class valueType;
    private final Condition condition;
    private final Object operand;

    private Constraint(Class valueType, Condition condition, Object operand) {
        this.valueType = valueType;
        this.condition = condition;
        this.operand = operand;
    }

    /**
     * @param valueType the value type of the field constrained
     * @param condition the condition the value must meet
     * @param operand   what the value is compared with: a number for length conditions, otherwise a value of valueType
     */
    public static Constraint createConstraint(Class valueType, Condition condition, Object operand) {
        if (condition == null) {
            throw new IllegalArgumentException("condition may not be null");
        }
        return new Constraint(valueType, condition, operand);
    }

    public Condition getCondition() {
        return condition;
    }

    public Object getOperand() {
        return operand;
    }

    public Class getValueType() {
        return valueType;
    }

    /**
     * @return true if the value meets this constraint; an unset (null) value always does
     */
    public boolean isSatisfiedBy(Object value) {
        if (value == null) {
            return true;
        }
        switch (condition) {
            case EQUAL:
                return compare(value) == 0;
            case NOT_EQUAL:
                return compare(value) != 0;
            case GREATER_THAN:
            case DATE_AFTER:
                return compare(value) > 0;
            case GREATER_THAN_OR_EQUAL_TO:
            case DATE_AFTER_OR_ON:
                return compare(value) >= 0;
            case LESS_THAN:
            case DATE_BEFORE:
                return compare(value) < 0;
            case LESS_THAN_OR_EQUAL_TO:
            case DATE_BEFORE_OR_ON:
                return compare(value) <= 0;
            case CONTAINS:
                return value.toString().contains(String.valueOf(operand));
            case NOT_CONTAINS:
                return !value.toString().contains(String.valueOf(operand));
            case BEGINS_WITH:
                return value.toString().startsWith(String.valueOf(operand));
            case ENDS_WITH:
                return value.toString().endsWith(String.valueOf(operand));
            case STRING_LENGTH_GREATER_THAN:
                return value.toString().length() > ((Number) operand).intValue();
            case STRING_LENGTH_LESS_THAN:
                return value.toString().length() < ((Number) operand).intValue();
            default:
                throw new IllegalStateException("Condition " + condition + " can't be used as a constraint");
        }
    }

    /**
     * Compares the value with the operand: numbers by value, dates by time, anything else as text.
     */
    private int compare(Object value) {
        if (value instanceof Number && operand instanceof Number) {
            return Double.compare(((Number) value).doubleValue(), ((Number) operand).doubleValue());
        }
        if (value instanceof Date && operand instanceof Date) {
            return ((Date) value).compareTo((Date) operand);
        }
        return value.toString().compareTo(String.valueOf(operand));
    }

    @Override
    public String toString() {
        return condition.name + " " + operand;
    }

    /**
     * @return the constraints, one a line, as shown to the user
     */
    public static String constraintsToString(List<Constraint> constraints) {
        StringBuilder text = new StringBuilder();
        for (Constraint constraint : constraints) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(constraint);
        }
        return text.toString();
    }
}
