package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A search option a database service offers besides its search fields (see
 * {@link DatabaseService#getExtendedSearchOptions(boolean)}). The value the user picks reaches the service
 * through {@link Query#getExtendedOptionValue(String)} under the option's code.
 */
public abstract class ExtendedSearchOption {
    private final String code;
    private final String label;
    private final String description;

    /**
     * @param code        the id the option's value is stored under in the query
     * @param label       the label shown beside the option
     * @param description a longer description, shown as a tool tip
     */
    protected ExtendedSearchOption(String code, String label, String description) {
        this.code = code;
        this.label = label;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
