package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * One entry of a {@link DocumentHistory}: a list of fields (date, user, what was done...).
 */
public abstract class DocumentHistoryEntry implements XMLSerializable {

    /**
     * @return the fields of this entry, in order
     */
    public abstract List<DocumentHistoryEntryField> getFields();

    /**
     * Adds a field.
     *
     * @param fieldIdentifier a code that is a valid XML element name and not one of the reserved codes
     * @param fieldName       the name shown for the field, may be empty
     * @param fieldValue      the value
     */
    public abstract void addField(String fieldIdentifier, String fieldName, String fieldValue);
}
