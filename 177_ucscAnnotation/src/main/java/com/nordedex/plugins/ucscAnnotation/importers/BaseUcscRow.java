package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.k;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Handles rows in GenePred, UCSC gene, refFlat and related formats. This class makes the assumption that all rows in these
 * files can be represented as an array of strings, though this does not have to be their internal format, and the
 * descendants of this class are free to choose the storage of the columns.
 */
abstract class BaseUcscRow extends k {
    private String[] columns = null;
    private boolean parsed = false;
    /**
     * @param bedImporter   The supervising importer class.
     * @param existingNames The names of the documents that annotations are generated for.
     */
    BaseUcscRow(com.nordedex.plugins.bedimporter.i bedImporter, Collection<String> existingNames) {
        super(bedImporter, existingNames);
    }

    /**
     * True if this row has enough fields to be parsed.
     */
    @Override
    protected boolean a_3() {
        // Rows with fewer than a_4() visible columns fail this check. The column count is taken
        // after any leading columns are skipped.
        return columnCount() >= a_4();
    }

    /**
     * The minimum number of columns this file must have.
     * @return The minimum number.
     */
    @Override
    protected int a_4() {
        return 10;
    }

    /**
     * The name of this row: column 11 when present, otherwise column 0.
     */
    @Override
    public String a_5() {
        // The check uses "greater than 11" so that index 11 exists before it is read. Subclasses
        // remap index 11 to point at another cell.
        if (columnCount() > 11)
            return getColumn(11);
        else
            return getColumn(0);
    }

    /**
     * Return the column at position i, note the indexing is against the most complete GenePred format,
     * where 0 is the name, not an identifier.
     */
    protected abstract String getColumn(int i);

    @Override
    protected String b_4() {
        return getColumn(3);
    }

    @Override
    protected String c() {
        return getColumn(4);
    }

    @Override
    protected String d_2() {
        return getColumn(5);

    }

    @Override
    protected String e() {
        return getColumn(6);
    }

    @Override
    protected Collection<SequenceAnnotationQualifier> a_6() {
        // A column count above 10 means index 10 exists. Shorter rows get an empty qualifier list
        // rather than a missing column.
        if (columnCount() <= 10)
            return Collections.emptyList();
        else
            return Collections.singletonList(new SequenceAnnotationQualifier("identifier", getColumn(10)));
    }

    /**
     * How many columns are in the array?
     */
    protected abstract int columnCount();

    @Override
    protected boolean b() {
        // Comment rows answer true before the superclass is consulted.
        return isCommentLine() || super.b();
    }

    /**
     * True if the first column starts with "#".
     */
    protected abstract boolean isCommentLine();

    /**
     * Provides the exon intervals stored on this line.
     */
    @Override
    public k.a[] a_8(SequenceAnnotationInterval interval) throws DocumentImportException {
        int exonCount = Integer.parseInt(getColumn(7));
        // String.split drops trailing empty strings, so a list such as "100,300," yields 2
        // entries. A trailing comma does not break the count check.
        String[] exonStarts = getColumn(8).split(",");
        String[] exonEnds = getColumn(9).split(",");
        // The count in column 7 must agree with both lists. Otherwise the loop below would index
        // past the shorter list.
        if (exonStarts.length != exonCount) {
            throw new DocumentImportException("Number of exons does not match number of exon starts");
        }
        if (exonEnds.length != exonCount) {
            throw new DocumentImportException("Number of exons does not match number of exon ends");
        }
        k.a[] exons = new k.a[exonCount];
        for (int i = 0; i < exons.length; i++) {
            exons[i] = exonInterval(exonStarts[i], exonEnds[i]);
        }
        return exons;
    }

    private static k.a exonInterval(String start, String end) {
        int s = Integer.parseInt(start);
        int e = Integer.parseInt(end);
        // Passes end - start and start + 1. For example, "100" and "250" give 150 and 101.
        return new k.a(e - s, s + 1);
    }

    /**
     * Is the transcript on the Complement strand?
     */
    @Override
    protected boolean d() {
        return getColumn(3).equals("-");
    }

    /**
     * The name of the transcript, this is not trimmed of anything.
     */
    @Override
    protected String f() {
        return getColumn(1);
    }

    /**
     * The representative identifier for this row, taken from column 0.
     */
    @Override
    protected String g() {
        return getColumn(0);
    }
    /**
     * Accepts the i-th interval only when column 14 is present and its i-th entry is not -1.
     */
    @Override
    protected boolean a(List<SequenceAnnotationInterval> intervals, int i, SequenceAnnotationInterval chr) {
        if (!super.a(intervals, i, chr))
            return false;
        // Column 14 is split once per row and cached, so later intervals of the same row reuse the
        // parsed list.
        if(!parsed) {
            parsed = true;
            if(columnCount() > 14) {
                columns = getColumn(14).split(",");
            } else {
                columns = null;
            }
        }

        // An interval is accepted only when column 14 was present and its i-th entry is not "-1".
        return columns != null && !columns[i].equals("-1");

    }

}
