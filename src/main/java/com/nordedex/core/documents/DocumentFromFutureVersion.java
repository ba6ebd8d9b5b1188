package com.nordedex.core.documents;

/**
 * Stands in for a document created or modified in a newer version of the program. Like
 * {@link DummyDocument} it keeps the document's XML as it was read.
 */
public class DocumentFromFutureVersion extends DummyDocument {

    @Override
    public String getDescription() {
        return "This document was created or modified in a newer version of the program";
    }
}
