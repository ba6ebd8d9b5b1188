/*
 * Sets up the annotation table's shared column layout: row heights, a pixel width for each column
 * keyed by the viewer's column names, an ordered set of default special columns, and a list of
 * annotation type names. The nested SpecialColumn enum pairs each column's display name and lookup
 * code with a getter that computes one cell for a wrapped annotation. That getter uses the
 * property retriever to reach the sequence, its gaps and its ungapped coordinates. Each getter
 * returns a CellValue that is either a known value, null for no value, or a shared marker meaning
 * the value is still being calculated. getValue turns these into text, an empty string or "...".
 * When the wrapper's sequence index is -1, the position columns fall back to raw interval bounds
 * computed by the private helpers.
 */
package com.nordedex.plugins.annotationTableShared;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTableViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.virion.jam.util.SimpleListener;

/**
 * Holds only static members: layout defaults plus the SpecialColumn enum with its cell logic.
 */
public class AnnotationTableConstants {

    public final static int DEFAULT_ROW_HEIGHT = 60;
    public static final int MAX_ROW_HEIGHT = 200;

    /**
     * Width shared by the minimum, maximum, intervals and direction columns: 90 on macOS and 68
     * elsewhere. It is not a compile-time constant, so it must stay declared above the static
     * block that reads it.
     */
    private static final int DEFAULT_WIDTH = SystemUtilities.isMac() ? 90 : 68;
    /**
     * Preferred width per column, keyed by the viewer's column-name constants and filled once by
     * the static block below. A column that is not put here has no entry, and get() returns null
     * for it.
     */
    public static final Map<String, Integer> COLUMN_WIDTHS = new HashMap<String, Integer>();
    static {
        COLUMN_WIDTHS.put(AnnotationTableViewer.DOCUMENT_NAME_COLUMN, 100);
        COLUMN_WIDTHS.put(AnnotationTableViewer.SEQUENCE_NAME_COLUMN, 140);
        COLUMN_WIDTHS.put(AnnotationTableViewer.TYPE_COLUMN, 75);
        COLUMN_WIDTHS.put(AnnotationTableViewer.NAME_COLUMN, 120);
        COLUMN_WIDTHS.put(AnnotationTableViewer.MINIMUM_COLUMN, DEFAULT_WIDTH);
        COLUMN_WIDTHS.put(AnnotationTableViewer.MAXIMUM_COLUMN, DEFAULT_WIDTH);
        // Length gets its own narrower width: 68 on macOS and 44 elsewhere.
        COLUMN_WIDTHS.put(AnnotationTableViewer.LENGTH_COLUMN, SystemUtilities.isMac() ? 68 : 44);
        COLUMN_WIDTHS.put(AnnotationTableViewer.INTERVALS_COLUMN, DEFAULT_WIDTH);
        COLUMN_WIDTHS.put(AnnotationTableViewer.DIRECTION_COLUMN, DEFAULT_WIDTH);
    }
    /**
     * The LinkedHashSet keeps the insertion order shown, which puts TYPE before NAME unlike the
     * enum's declaration order. It holds 9 of the 18 SpecialColumn constants and leaves out the
     * sequence, gapped, track and original-sequence columns.
     */
    public static final Set<SpecialColumn> SPECIAL_COLUMNS = new LinkedHashSet<SpecialColumn>(Arrays.asList(
            SpecialColumn.DOCUMENT_NAME,
            SpecialColumn.SEQUENCE_NAME,
            SpecialColumn.TYPE,
            SpecialColumn.NAME,
            SpecialColumn.START,
            SpecialColumn.STOP,
            SpecialColumn.LENGTH,
            SpecialColumn.NUMBER_OF_INTERVALS,
            SpecialColumn.DIRECTION
    ));
    /**
     * Fixed-size list from Arrays.asList: set() works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> KNOWN_ANNOTATION_TYPES = Arrays.asList("trimmed", "primer_bind", "primer_bind_reverse", "ORF", "motif");

    /**
     * Smallest minimum index over every interval from a.a(), used when there is no sequence index;
     * for intervals 5..9 and 20..24 it yields 5. The local named max holds the running minimum. An
     * empty interval list returns null, so the cell renders empty.
     */
    private static SpecialColumn.KnownValue<Integer> minimumIndex(SequenceViewerExtension.SequenceAnnotationWrapper a) {
        if(a.a().isEmpty()) {
            return null;
        }

        int max = Integer.MAX_VALUE;
        for (SequenceAnnotationInterval interval : a.a()) {
            max = Math.min(max, interval.getMinimumIndex());
        }
        return new SpecialColumn.KnownValue<Integer>(max);
    }

    /**
     * Largest maximum index over every interval, or null when there are none; for intervals 5..9
     * and 20..24 it yields 24. Starting at Integer.MIN_VALUE lets the first interval replace it.
     */
    private static SpecialColumn.KnownValue<Integer> maximumIndex(SequenceViewerExtension.SequenceAnnotationWrapper a) {
        if(a.a().isEmpty()) {
            return null;
        }
        int max = Integer.MIN_VALUE;
        for (SequenceAnnotationInterval interval : a.a()) {
            max = Math.max(max, interval.getMaximumIndex());
        }
        return new SpecialColumn.KnownValue<Integer>(max);
    }

    /**
     * Inclusive span from the lowest to the highest index, so stretches between intervals count:
     * intervals 5..9 and 20..24 give 24 - 5 + 1 = 20. The empty check must come first, because
     * both helpers return null on empty input and reading .value would throw.
     */
    private static SpecialColumn.KnownValue<Integer> length(SequenceViewerExtension.SequenceAnnotationWrapper a) {
        if(a.a().isEmpty()) {
            return null;
        }
        return new SpecialColumn.KnownValue<Integer>(maximumIndex(a).value - minimumIndex(a).value + 1);
    }

    /**
     * Each constant carries a display name, a lookup code (see getColumnForCode) and a getter.
     * Getters receive the wrapped annotation, the retriever, an optional cancel listener and the
     * showGaps flag. Only SEQUENCE reads showGaps.
     */
    public enum SpecialColumn {
        DOCUMENT_NAME("Document Name", "documentName", new ValueGetter<String>() {
            public CellValue<String> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                return new KnownValue<String>(seqRetreiver.getAnnotatedPluginDocument(a.a_3()).getName());
            }
        }),
        SEQUENCE_NAME("Sequence Name", "sequenceName", new ValueGetter<String>() {
            public CellValue<String> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                return new KnownValue<String>(seqRetreiver.getSequenceName(a.a_3()));
            }
        }),
        NAME("Name", "annotationName", new ValueGetter<String>() {
            public CellValue<String> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                return new KnownValue<String>(a.a_2().getName());
            }
        }),
        TYPE("Type", "type", new ValueGetter<String>() {
            public CellValue<String> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                return new KnownValue<String>(a.e());
            }
        }),
        SEQUENCE("Sequence", "sequence_1111111111111", new ValueGetter<String>() {
            public CellValue<String> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                int sequenceIndex = a.a_3();
                // Without a sequence index there are no residues to read, so the cell is left
                // empty.
                if(sequenceIndex == -1) {
                    return null;
                }

                SequenceCharSequence sequence = seqRetreiver.getSequenceCharSequence(sequenceIndex);
                // Residues are fetched separately for each interval, with the nucleotide flag set
                // only for a nucleotide alphabet and showGaps passed through. The pieces are then
                // joined in list order with no separator.
                List<CharSequence> charSequences = AnnotationLocationUtils.getIntervalSequences(a.a(), sequence,
                        seqRetreiver.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE, showGaps);
                String toReturn = "";
                for (CharSequence charSequence : charSequences) {
                    toReturn += charSequence.toString();
                }
                return new KnownValue<String>(toReturn);
            }
        }),
        START("Minimum", "minimum", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                int index = a.a_3();
                // Without a sequence index, the raw lowest interval index is shown instead.
                if(index == -1) {
                    return minimumIndex(a);
                }

                int[] minAndMax = AnnotationLocationUtils.getMinAndMax(a.a(), seqRetreiver.isCircularSequence(index), seqRetreiver.getSequenceCharSequence(index));
                // getMinAndMax, given the circular flag, can return null; the cell is then left
                // empty.
                if(minAndMax == null) {
                    return null;
                }
                int min = minAndMax[0];
                // The gapped minimum is converted to an ungapped position through the helper
                // below, which yields the "..." marker while that lookup is not ready.
                return getUngappedIndexOfThisOrPreviousResidue(index, min, seqRetreiver, canceled);

            }
        }),
        STOP("Maximum", "maximum", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                int index = a.a_3();
                if(index == -1) {
                    // Falls back to the raw highest interval index; otherwise mirrors START, using
                    // the gapped maximum.
                    return maximumIndex(a);
                }

                int[] minAndMax = AnnotationLocationUtils.getMinAndMax(a.a(), seqRetreiver.isCircularSequence(index), seqRetreiver.getSequenceCharSequence(index));
                if(minAndMax == null) {
                    return null;
                }
                int max = minAndMax[1];
                return getUngappedIndexOfThisOrPreviousResidue(index, max, seqRetreiver, canceled);
            }
        }),
        /**
         * Counts the positions between the ungapped forms of the gapped min and max, inclusive: if
         * they map to 12 and 30, the cell shows 19. Unlike START and STOP, both lookups pass false
         * as the third argument instead of canceled == null.
         */
        LENGTH("Length", "length", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                int index = a.a_3();
                if(index == -1) {
                    return length(a);
                }

                int[] minAndMax = AnnotationLocationUtils.getMinAndMax(a.a(), seqRetreiver.isCircularSequence(index), seqRetreiver.getSequenceCharSequence(index));
                if(minAndMax == null) {
                    return null;
                }
                int min = minAndMax[0];
                int max = minAndMax[1];
                int firstBase = seqRetreiver.getUngappedIndexOfThisOrPreviousResidue(index, min, false, canceled);
                int lastBase = seqRetreiver.getUngappedIndexOfThisOrPreviousResidue(index, max, false, canceled);
                // Integer.MIN_VALUE from the first lookup, or Integer.MAX_VALUE from the second,
                // is treated as not ready and shown as "...".
                if(firstBase==Integer.MIN_VALUE || lastBase ==Integer.MAX_VALUE) {
                    return valueInCalculation(Integer.class);
                }
                return new KnownValue<Integer>(lastBase-firstBase+1);
            }
        }),
        /**
         * Counts the intervals even when there is no sequence index, so zero intervals show 0
         * rather than an empty cell.
         */
        NUMBER_OF_INTERVALS("# Intervals", "numIntervals", new ValueGetter<Integer>() {
          public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetrieverAndEditor, SimpleListener canceled, boolean f) {
              return new KnownValue<Integer>(a.a().size());
          }
        }),
        DIRECTION("Direction", "direction", new ValueGetter<String>() {

            public CellValue<String> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetrieverAndEditor, SimpleListener canceled, boolean f) {
              return new KnownValue<String>(AnnotationLocationUtils.getDirection(a.a()));
            }
        }),
        /**
         * Same fallback and null handling as START, but it reports the gapped minimum straight
         * from getMinAndMax without converting it, so it never yields the in-calculation marker.
         */
        START_WITH_GAPS("Min (with gaps)", "minWithGaps", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                int index = a.a_3();
                if(index == -1) {
                    return minimumIndex(a);
                }
                int[] minAndMax = AnnotationLocationUtils.getMinAndMax(a.a(), seqRetreiver.isCircularSequence(index), seqRetreiver.getSequenceCharSequence(index));
                if(minAndMax == null) {
                    return null;
                }
                int min = minAndMax[0];
                return new KnownValue<Integer>(min);

            }
        }),
        /**
         * Gapped counterpart of STOP, returning the gapped maximum unchanged.
         */
        STOP_WITH_GAPS("Max (with gaps)", "maxWithGaps", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                int index = a.a_3();
                if(index == -1) {
                    return maximumIndex(a);
                }
                int[] minAndMax = AnnotationLocationUtils.getMinAndMax(a.a(), seqRetreiver.isCircularSequence(index), seqRetreiver.getSequenceCharSequence(index));
                if(minAndMax == null) {
                    return null;
                }
                int max = minAndMax[1];
                return new KnownValue<Integer>(max);
            }
        }),
        /**
         * Reuses START_WITH_GAPS's getter with showGaps false. For an alignment or contig with a
         * real sequence index, it then subtracts that sequence's leading gap count: a gapped
         * minimum of 25 with 5 leading gaps gives 20. In every other case, including a null base
         * value, the base result passes through unchanged. START_WITH_GAPS is read at call time,
         * after all constants exist.
         */
        START_WITH_GAPS_MINUS_LEADING_GAPS("Min (with gaps minus leading gaps)", "minWithGapsMinusLeadingGaps", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                CellValue<Integer> minWithGaps = START_WITH_GAPS.valuePossiblyInCalculationGetter.getCellValue(a, seqRetreiver, canceled, false);
                if(minWithGaps != null && seqRetreiver.isAlignmentOrContig() && a.a_3() >= 0) {
                    return new KnownValue<Integer>(minWithGaps.value - seqRetreiver.getSequenceCharSequence(a.a_3()).getLeadingGapsLength());
                }
                return minWithGaps;
            }
        }),
        /**
         * Same adjustment applied to STOP_WITH_GAPS: a gapped maximum of 40 with 5 leading gaps
         * gives 35.
         */
        STOP_WITH_GAPS_MINUS_LEADING_GAPS("Max (with gaps minus leading gaps)", "maxWithGapsMinusLeadingGaps", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                CellValue<Integer> maxWithGaps = STOP_WITH_GAPS.valuePossiblyInCalculationGetter.getCellValue(a, seqRetreiver, canceled, false);
                if(maxWithGaps != null && seqRetreiver.isAlignmentOrContig() && a.a_3() >= 0) {
                    return new KnownValue<Integer>(maxWithGaps.value - seqRetreiver.getSequenceCharSequence(a.a_3()).getLeadingGapsLength());
                }

                return maxWithGaps;
            }
        }),
        /**
         * Inclusive gapped span, so gap characters inside the range are counted: a gapped min of
         * 10 and max of 19 give 10. LENGTH instead subtracts the converted ungapped positions.
         */
        LENGTH_WITH_GAPS("Length (with gaps)", "lengthWithGaps", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                 int index = a.a_3();
                if(index == -1) {
                    return length(a);
                }

                int[] minAndMax = AnnotationLocationUtils.getMinAndMax(a.a(), seqRetreiver.isCircularSequence(index), seqRetreiver.getSequenceCharSequence(index));
                if(minAndMax == null) {
                    return null;
                }
                int min = minAndMax[0];
                int max = minAndMax[1];
                return new KnownValue<Integer>(max-min+1);
            }
        }),
        /**
         * Looks up the track name by the sequence index and the wrapper's track index. A null name
         * leaves the cell empty. It passes a_3() even when that is -1.
         */
        TRACK_NAME("Track Name", "trackName", new ValueGetter<String>() {
            public CellValue<String> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetrieverAndEditor, SimpleListener canceled, boolean f) {
                String trackName;
                if((trackName = seqRetrieverAndEditor.getTrackName(a.a_3(), a.getTrackIndex())) != null) {
                    return new KnownValue<String>(trackName);
                }
                else {
                    return null;
                }
            }
        }),
        /**
         * Like START, but the gapped minimum goes through getUngappedIndexFromExtractedRegion, so
         * the cell shows "..." until that lookup is ready.
         */
        START_ORIGINAL_SEQUENCE("Min (original sequence)", "minOriginalSequence", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                int index = a.a_3();
                if(index == -1) {
                    return minimumIndex(a);
                }
                int[] minAndMax = AnnotationLocationUtils.getMinAndMax(a.a(), seqRetreiver.isCircularSequence(index), seqRetreiver.getSequenceCharSequence(index));
                if(minAndMax == null) {
                    return null;
                }
                int min = minAndMax[0];
                return getUngappedIndexFromExtractedRegion(index, min, seqRetreiver, canceled);

            }
        }),
        /**
         * Maximum counterpart of START_ORIGINAL_SEQUENCE, using the same fallback and conversion.
         */
        STOP_ORIGINAL_SEQUENCE("Max (original sequence)", "maxOriginalSequence", new ValueGetter<Integer>() {
            public CellValue<Integer> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
                int index = a.a_3();
                if(index == -1) {
                    return maximumIndex(a);
                }
                int[] minAndMax = AnnotationLocationUtils.getMinAndMax(a.a(), seqRetreiver.isCircularSequence(index), seqRetreiver.getSequenceCharSequence(index));
                if(minAndMax == null) {
                    return null;
                }
                int max = minAndMax[1];
                return getUngappedIndexFromExtractedRegion(index, max, seqRetreiver, canceled);
            }
        });

        /**
         * Wraps the retriever lookup. The third argument is true only when no cancel listener was
         * given. A result of Integer.MIN_VALUE becomes the shared in-calculation marker, so the
         * cell reads "...". The parameter named min also receives maximum positions from the STOP
         * columns.
         */
        private static CellValue<Integer> getUngappedIndexFromExtractedRegion(int index, int min, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetriever, SimpleListener canceled) {
            int ungappedIndex = seqRetriever.getUngappedIndexFromExtractedRegion(index, min, canceled == null, canceled);
            if(ungappedIndex == Integer.MIN_VALUE) {
                return valueInCalculation(Integer.class);
            }
            return new KnownValue<Integer>(ungappedIndex);
        }

        /**
         * Same wrapping as above for getUngappedIndexOfThisOrPreviousResidue, used by START and
         * STOP.
         */
        private static CellValue<Integer> getUngappedIndexOfThisOrPreviousResidue(int index, int min, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetriever, SimpleListener canceled) {
            int ungappedIndex = seqRetriever.getUngappedIndexOfThisOrPreviousResidue(index, min, canceled == null, canceled);
            if(ungappedIndex == Integer.MIN_VALUE) {
                return valueInCalculation(Integer.class);
            }
            return new KnownValue<Integer>(ungappedIndex);
        }

        /**
         * Result of one cell. The no-argument constructor marks a value still in calculation and
         * leaves the value null; the other constructor stores a finished value. Both constructors
         * are private, so only nested code such as KnownValue and the anonymous marker can create
         * one.
         */
        private static abstract class CellValue<E> {
            public final boolean inCalculation;
            public final E value;

            private CellValue() {
                inCalculation = true;
                value = null;
            }

            private CellValue(E value) {
                this.inCalculation = false;
                this.value = value;
            }
        }

        /**
         * A finished cell value. It may itself hold null, which getValue's string concatenation
         * renders as the text null.
         */
        private static class KnownValue<E> extends CellValue<E> {

            KnownValue(E value) {
                super(value);
            }
        }

        /**
         * Per-column computation; returning null means there is no value, and the cell shows an
         * empty string.
         */
        private interface ValueGetter<E> {
            CellValue<E> getCellValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetriever, SimpleListener canceled, boolean showGaps);
        }

        // Shared marker for a value that is still being calculated, shown as "..."
        private static final CellValue VALUE_IN_CALCULATION = new CellValue(){};
        /**
         * Returns the one shared marker under any type parameter. The unchecked cast holds because
         * the marker's value is null and callers only inspect it through inCalculation.
         */
        private static <T> CellValue<T> valueInCalculation(Class<T> type) {
            return (CellValue<T>)VALUE_IN_CALCULATION;
        }

        private String name;
        private String code;
        /**
         * Declared as a raw type so one field can hold both String and Integer getters; callers
         * cast or use the raw result.
         */
        private ValueGetter valuePossiblyInCalculationGetter;

        SpecialColumn(String name, String code, ValueGetter valuePossiblyInCalculationGetter) {
            this.name = name;
            this.code = code;
            this.valuePossiblyInCalculationGetter = valuePossiblyInCalculationGetter;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        /**
         * Runs the column's getter and renders the outcome. null gives an empty string, the
         * in-calculation marker gives "...", and anything else gives its string form. A START cell
         * whose ungapped lookup returns Integer.MIN_VALUE therefore shows "...".
         */
        public String getValue(SequenceViewerExtension.SequenceAnnotationWrapper a, SequenceViewerExtension.PropertyRetrieverAndEditor seqRetreiver, SimpleListener canceled, boolean showGaps) {
            CellValue value = ((ValueGetter)valuePossiblyInCalculationGetter).getCellValue(a, seqRetreiver, canceled, showGaps);
            if(value == null) {
                return "";
            }
            if(value.inCalculation) {
                return "...";
            }
            return "" + value.value;
        }


        // Codes of all columns except the "minus leading gaps" ones
        public static final List<String> ALL_VISIBLE;
        static {
            // Built in declaration order, giving 16 of the 18 codes. Enum constants are
            // constructed before this static block runs, so values() is complete here. The result
            // is then wrapped as unmodifiable.
            List<String> list = new ArrayList<String>();
            for (SpecialColumn specialColumn : SpecialColumn.values()) {
                if(specialColumn != SpecialColumn.START_WITH_GAPS_MINUS_LEADING_GAPS && specialColumn != SpecialColumn.STOP_WITH_GAPS_MINUS_LEADING_GAPS) {
                    list.add(specialColumn.getCode());
                }
            }
            ALL_VISIBLE = Collections.unmodifiableList(list);
        }

        /**
         * Linear scan that returns the first constant whose code equals the argument. An unknown
         * code, or null, gives null, because equals(null) is false.
         */
        public static SpecialColumn getColumnForCode(String code) {
            for (SpecialColumn column : SpecialColumn.values()) {
                if(column.getCode().equals(code)) {
                    return column;
                }
            }
            return null;
        }
    }
}
