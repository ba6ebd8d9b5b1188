/*
 * Lets a document report which listed formats it supports and write itself to a stream in one.
 */
package com.nordedex.geneious.publicapi.documents;

import java.io.IOException;
import java.io.OutputStream;

public interface Exportable {
    enum Format {
        FASTA, NEXUS, PHYLIP, MEGA, NEWICK, ENDNOTE, PDF;
    }

    boolean canExport(Format forFormat);
    boolean export(Format forFormat, OutputStream toStream) throws IOException;
}
