package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.Objects;

/**
 * A name and value pair attached to a {@link SequenceAnnotation}, such as "gene" = "lacZ".
 * Qualifiers are immutable.
 */
public final class SequenceAnnotationQualifier {

    /**
     * Qualifiers whose name starts with this prefix are kept with the annotation but not shown to the user.
     */
    private static final String HIDDEN_PREFIX = ".hidden_";

    private final String name;
    private final String value;

    /**
     * @param name the qualifier name
     * @param value the qualifier value
     */
    public SequenceAnnotationQualifier(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name of this qualifier
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value of this qualifier
     */
    public String getValue() {
        return value;
    }

    /**
     * @return true if this qualifier is stored for internal use and is not shown to the user
     */
    public boolean isHidden() {
        return name != null && name.startsWith(HIDDEN_PREFIX);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof SequenceAnnotationQualifier)) {
            return false;
        }
        SequenceAnnotationQualifier other = (SequenceAnnotationQualifier) o;
        return Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
