package com.nordedex.geneious.publicapi.documents;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A document that can write itself in a file format, e.g. the original text it was imported from.
 */
public interface ExportableDocument {

    enum Format {
        NEXUS
    }

    /**
     * @return whether {@link #export(Format, OutputStream)} can write this document in the format
     */
    boolean canExport(Format format);

    /**
     * Writes the document in the format.
     *
     * @return false if the document can't be written in the format
     */
    boolean export(Format format, OutputStream output) throws IOException;
}
