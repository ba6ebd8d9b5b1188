package com.nordedex.geneious.publicapi.documents;

/**
 * A condition a field value must meet in a search or a constraint. {@link #name} is the text shown to the user.
 */
public enum Condition {
    CONTAINS("contains"),
    NOT_CONTAINS("does not contain"),
    EQUAL("is"),
    NOT_EQUAL("is not"),
    APPROXIMATELY_EQUAL("is approximately"),
    BEGINS_WITH("begins with"),
    ENDS_WITH("ends with"),
    GREATER_THAN("greater than"),
    GREATER_THAN_OR_EQUAL_TO("greater than or equal to"),
    LESS_THAN("less than"),
    LESS_THAN_OR_EQUAL_TO("less than or equal to"),
    IN_RANGE("in range"),
    DATE_AFTER("after"),
    DATE_AFTER_OR_ON("on or after"),
    DATE_BEFORE("before"),
    DATE_BEFORE_OR_ON("on or before"),
    STRING_LENGTH_GREATER_THAN("length greater than"),
    STRING_LENGTH_LESS_THAN("length less than");

    /**
     * The text shown to the user for this condition.
     */
    public final String name;

    Condition(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
