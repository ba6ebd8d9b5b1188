/*
 * Marks a local BLAST hit document as a summary document; it adds no members of its own.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.documents.SummaryDocument;

public class LocalBlastSummaryDocument extends LocalBlastHitDocument implements SummaryDocument {
}
