package com.nordedex.geneious.publicapi.documents;

/**
 * A named value of a {@link DocumentHistoryEntry}. Fields can't be changed once made.
 */
public abstract class DocumentHistoryEntryField implements XMLSerializable {

    public abstract String getFieldCode();

    public abstract String getFieldName();

    public abstract String getFieldValue();
}
