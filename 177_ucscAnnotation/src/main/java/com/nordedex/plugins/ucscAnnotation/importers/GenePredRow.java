package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.u;

import java.util.Collection;

/**
* Row of a GenePred-style file, read into at most MAX_COLUMNS cells, with the first offset columns skipped.
*/
class GenePredRow extends BaseUcscRow {
    /** Maximum number of columns that we will read. */
    private static final int MAX_COLUMNS = 12;
    /** The cells read from the current row. */
    private final String[] cells = new String[MAX_COLUMNS];
    /** The number of leading columns skipped. */
    private int offset;
    /**
     * The number of cells read.
     */
    private int count = 0;

    /**
     * Reads the cells of the next record from the reader.
     *
     * @param bedImporter   The supervising importer class.
     * @param existingNames The names of the documents that annotations are generated for.
     */
    public GenePredRow(com.nordedex.plugins.bedimporter.i bedImporter, Collection<String> existingNames, u reader, int offset) throws DocumentImportException {
        super(bedImporter, existingNames);
        try {
            // Reading stops at end of record or after MAX_COLUMNS cells. Any further cells of the
            // row are not read into this row.
            while (!reader.a() && count < MAX_COLUMNS) {
                cells[count++] = reader.a(true);
            }
        }
        catch (DocumentOperationException e) {
            // Rewrapped so the constructor only declares DocumentImportException.
            throw new DocumentImportException(e.getMessage(), e);
        }
        this.offset = offset;
    }

    /**
     * Returns column i of this row, shifted by the skipped columns.
     */
    @Override
    protected String getColumn(int i) {
        // With offset 1, column 0 is the second raw cell.
        return cells[i + offset];
    }

    /**
     * Tell the super class the number of visible columns.
     */
    @Override
    protected int columnCount() {
        // With offset 1 and 12 cells read, 11 columns are visible.
        return count - offset;
    }

    /**
     * Comment lines start with '#'.
     */
    @Override
    protected boolean isCommentLine() {
        // Reads the raw first cell, ignoring the offset.
        return cells[0].startsWith("#");
    }
}
