/*
 * Describes each key that primer3 output may contain, and turns a raw key and value pair into a
 * typed Result. Every known tag is built once in the static list tags. Each tag has a base name, a
 * value type, an optional category, and optional rules for splicing a type marker (LEFT, RIGHT,
 * INTERNAL or PAIR) and an index number into its name. parse walks that list in order and builds a
 * regular expression per tag from those rules. It returns the first tag whose expression matches
 * the whole key, together with the marker, the number and the value parsed by the tag's type. Tags
 * compare and hash by name alone.
 */
package com.nordedex.plugins.primerDesign.primer3io;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.CategoryNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All  the output tags available from primer3.
 */
public class OutputTag <F, E extends TagValueType<F>> {

    /**
     * Says how a tag's name may vary: TYPE_ONLY splices in a type marker, NUMBER_ONLY an index
     * number, and BOTH a marker followed by a number.
     */
    enum Markers {
        TYPE_ONLY,
        NUMBER_ONLY,
        BOTH
    }

    /**
     * True only for NUMBER_ONLY and BOTH, so a null markers value counts as no number; parse uses
     * this to decide whether to add the digit group to the pattern.
     */
    public boolean acceptsNumber() {
        return markers == Markers.BOTH || markers == Markers.NUMBER_ONLY;
    }

    /**
     * Never null: the constructor stores an empty list when none is given and otherwise an
     * unmodifiable copy, so callers cannot change it.
     */
    public List<TypeMarker> getTypeMarkers() {
        return typeMarkers;
    }

    /**
     * Name of the tag.
     */
    public String getName() {
        return name;
    }

    /**
     * The {@link TagValueType} object specifying the type of the value that Primer3 will return for this tag.
     *
     * @return The {@link TagValueType} object specifying the type of the value that Primer3 will return for this tag.
     */
    public E getType() {
        return type;
    }

    /**
     * Category of this output tag.  May be null.
     *
     * @return Category of this output tag.
     */
    public String getCategory() {
        return category;
    }

    /**
     * Each constant is assigned inside the tags initializer below, so it is the same instance that
     * parse puts into a Result.
     */
    public static final OutputTag<String, TagValueType.StringType> error;
    public static final OutputTag<String, TagValueType.StringType> warning;
    public static final OutputTag<Integer, TagValueType.IntegerType> numReturned;
    public static final OutputTag<String, TagValueType.StringType> problems;
    public static final OutputTag<String, TagValueType.StringType> explain;
    public static final OutputTag<List<Integer>, TagValueType.IntegerListType> primer;
    public static final OutputTag<String, TagValueType.StringType> sequence;
    public static final OutputTag<Integer, TagValueType.SizeType> pairProductSize;
    public static final OutputTag<Double, TagValueType.DoubleType> penalty;
    public static final OutputTag<Double, TagValueType.DoubleType> tm;
    public static final OutputTag<Double, TagValueType.DoubleType> pairProductTm;
    public static final OutputTag<Double, TagValueType.DoubleType> pairProductTmOligoTmDiff;
    public static final OutputTag<Double, TagValueType.DoubleType> pairTOptA;
    public static final OutputTag<Double, TagValueType.DoubleType> gcPercent;
    public static final OutputTag<Double, TagValueType.DoubleType> selfAny;
    public static final OutputTag<Double, TagValueType.DoubleType> selfAnyTh;
    public static final OutputTag<Double, TagValueType.DoubleType> hairpinTh;
    public static final OutputTag<Double, TagValueType.DoubleType> pairComplAny;
    public static final OutputTag<Double, TagValueType.DoubleType> pairComplAnyTh;
    public static final OutputTag<Double, TagValueType.DoubleType> selfEnd;
    public static final OutputTag<Double, TagValueType.DoubleType> selfEndTh;
    public static final OutputTag<Double, TagValueType.DoubleType> pairComplEnd;
    public static final OutputTag<Double, TagValueType.DoubleType> pairComplEndTh;
    public static final OutputTag<Double, TagValueType.DoubleType> endStability;
    public static final OutputTag<Double, TagValueType.DoubleType> templateMispriming;
    public static final OutputTag<Double, TagValueType.DoubleType> templateMisprimingTh;
    public static final OutputTag<List<String>, TagValueType.StringListType> libraryMispriming;
    public static final OutputTag<List<String>, TagValueType.StringListType> internalLibraryMishyb;
    public static final OutputTag<Integer, TagValueType.IntegerType> minSeqQuality;
    public static final OutputTag<Integer, TagValueType.IntegerType> stopCodonPosition;
    public static final OutputTag<Double, TagValueType.DoubleType> positionPenalty;

    /**
     * Order matters, because parse returns the first tag whose pattern matches. Each insertion
     * index is the last name character kept before the spliced groups: 5 is the final R of PRIMER,
     * so numReturned matches keys like PRIMER_LEFT_NUM_RETURNED, and 10 is the final R of
     * PRIMER_PAIR.
     */
    public static final List<OutputTag<?, ? extends TagValueType<?>>> tags = Arrays.asList(
            error=new OutputTag<String, TagValueType.StringType>("PRIMER_ERROR", TagValueType.STRING),
            warning=new OutputTag<String, TagValueType.StringType>("PRIMER_WARNING", TagValueType.STRING),

            numReturned=new OutputTag<Integer, TagValueType.IntegerType>(
                    "PRIMER_NUM_RETURNED", TagValueType.INTEGER, Integer.valueOf(5),
                    Markers.TYPE_ONLY, TypeMarker.ALL
            ),

            problems = new OutputTag<String, TagValueType.StringType>(
                    "PRIMER_PROBLEMS", TagValueType.STRING, Integer.valueOf(5),
                    Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            explain = new OutputTag<String, TagValueType.StringType>(
                    "PRIMER_EXPLAIN", TagValueType.STRING, Integer.valueOf(5),
                    Markers.TYPE_ONLY, TypeMarker.ALL
            ),

            primer = new OutputTag<List<Integer>, TagValueType.IntegerListType>(
                    "PRIMER", TagValueType.INTEGER_LIST, Integer.valueOf(5),
                    Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            sequence = new OutputTag<String, TagValueType.StringType>(
                    "PRIMER_SEQUENCE", CategoryNames.SEQUENCE, TagValueType.STRING,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            pairProductSize=new OutputTag<Integer, TagValueType.SizeType>(
                    "PRIMER_PAIR_PRODUCT_SIZE", CategoryNames.PRODUCT_SIZE, TagValueType.SIZE,
                    Integer.valueOf(10), Markers.NUMBER_ONLY, null
            ),

            penalty=new OutputTag<Double, TagValueType.DoubleType>("PRIMER_PENALTY", TagValueType.DOUBLE, Integer.valueOf(5), Markers.BOTH, TypeMarker.ALL),

            tm=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_TM", CategoryNames.TM, TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            pairProductTm=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_PAIR_PRODUCT_TM", TagValueType.DOUBLE,
                    Integer.valueOf(10), Markers.NUMBER_ONLY, null
            ),

            pairProductTmOligoTmDiff=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_PAIR_PRODUCT_TM_OLIGO_TM_DIFF", TagValueType.DOUBLE,
                    Integer.valueOf(10), Markers.NUMBER_ONLY, null
            ),
            pairTOptA=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_PAIR_T_OPT_A", TagValueType.DOUBLE,
                    Integer.valueOf(10), Markers.NUMBER_ONLY, null
            ),

            gcPercent=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_GC_PERCENT", CategoryNames.GC_PERCENT, TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            selfAny=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_SELF_ANY", TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            selfAnyTh=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_SELF_ANY_TH", TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            hairpinTh=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_HAIRPIN_TH", TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            pairComplAny=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_PAIR_COMPL_ANY", TagValueType.DOUBLE, Integer.valueOf(10), Markers.NUMBER_ONLY, null
            ),

            pairComplAnyTh=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_PAIR_COMPL_ANY_TH", TagValueType.DOUBLE, Integer.valueOf(10), Markers.NUMBER_ONLY, null
            ),

            selfEnd=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_SELF_END", TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            selfEndTh=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_SELF_END_TH", TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            pairComplEnd=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_PAIR_COMPL_END", TagValueType.DOUBLE, Integer.valueOf(10), Markers.NUMBER_ONLY, null
            ),

            pairComplEndTh=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_PAIR_COMPL_END_TH", TagValueType.DOUBLE, Integer.valueOf(10), Markers.NUMBER_ONLY, null
            ),

            endStability=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_END_STABILITY", TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT
            ),

            templateMispriming=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_TEMPLATE_MISPRIMING", TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PAIR
            ),

            templateMisprimingTh=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_TEMPLATE_MISPRIMING_TH", TagValueType.DOUBLE,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PAIR
            ),

            libraryMispriming=new OutputTag<List<String>, TagValueType.StringListType>(
                    "PRIMER_LIBRARY_MISPRIMING", TagValueType.STRING_LIST,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PAIR
            ),


            internalLibraryMishyb=new OutputTag<List<String>, TagValueType.StringListType>(
                    "PRIMER_INTERNAL_LIBRARY_MISHYB", TagValueType.STRING_LIST,
                    Integer.valueOf(14), Markers.NUMBER_ONLY, null
            ),

            minSeqQuality=new OutputTag<Integer, TagValueType.IntegerType>(
                    "PRIMER_MIN_SEQ_QUALITY", TagValueType.INTEGER,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT_PROBE
            ),

            stopCodonPosition=new OutputTag<Integer, TagValueType.IntegerType>(
                    "PRIMER_STOP_CODON_POSITION", TagValueType.INTEGER
            ),

            positionPenalty=new OutputTag<Double, TagValueType.DoubleType>(
                    "PRIMER_POSITION_PENALTY", TagValueType.DOUBLE ,
                    Integer.valueOf(5), Markers.BOTH, TypeMarker.LEFT_RIGHT
            )
    );

    private String name;
    private E type;
    private String category;
    /**
     * Must be non-null whenever markers or type markers are given, since parse unboxes it as soon
     * as any group is added; plain tags leave it null and it is never read.
     */
    private Integer insertionIndex;
    /**
     * Null for plain tags such as PRIMER_ERROR, which parse then matches by their literal name.
     */
    private Markers markers;
    private List<TypeMarker> typeMarkers;

    private OutputTag(
            String name,
            E type
    ) {
        this(name, null, type);
    }

    private OutputTag(
            String name,
            String category,
            E type
    ) {
        this(name, category, type, null, null, null);
    }

    private OutputTag(
            String name,
            E type,
            Integer insertionIndex,
            Markers markers,
            List<TypeMarker> typeMarkers
    ) {
        this(name, null, type, insertionIndex, markers, typeMarkers);
    }

    /**
     * @param name The Name of the tag
     * @param category The category of this tag. May be null
     * @param type The primer3 type returned with this output tag
     * @param insertionIndex The index to enter the left, right or number and left or right into
     * @param markers Whether the number and type or just the type or neither can be included
     * @param typeMarkers The list of valid type markers. Can not be null or empty if markers includes type
     */
    private OutputTag(
            String name,
            String category,
            E type,
            Integer insertionIndex,
            Markers markers,
            List<TypeMarker> typeMarkers
    ) {
        // Rejects a tag that promises a type marker without listing which ones, because parse
        // builds its marker group only from typeMarkers and would otherwise never match a marker.
        if((markers == Markers.TYPE_ONLY || markers == Markers.BOTH) && (typeMarkers == null || typeMarkers.isEmpty())) {
            throw new IllegalArgumentException("You specified that this output tag takes a type marker, you must give which types of type marker it takes. Ie can't be null or empty.");
        }
        this.name = name;
        this.category = category;
        this.type = type;
        this.insertionIndex = insertionIndex;
        this.markers = markers;
        // The copy keeps later changes to the caller's list, such as the shared TypeMarker lists,
        // from altering this tag.
        this.typeMarkers = typeMarkers == null ? Collections.<TypeMarker>emptyList() : Collections.unmodifiableList(new ArrayList<TypeMarker>(typeMarkers));
    }

    /**
     * Holds one matched key: the tag, the value returned by the tag type's parseValue, and the
     * marker and number read from the key, each null when the tag's pattern has no such group.
     */
    public static class Result<F, E extends TagValueType<F>> {
        public final OutputTag<F, E> tag;
        public final Object value;
        public final TypeMarker marker;
        public final Integer number;
        public Result(OutputTag<F, E> tag, Object value, TypeMarker marker, Integer number) {
            this.tag = tag;
            this.value = value;
            this.marker = marker;
            this.number = number;
        }
    }

    /**
     * Returns null when no tag matches the key; the value string is parsed only once a tag has
     * been chosen, by that tag's type.
     */
    public static <F, E extends TagValueType<F>> Result<F, E> parse(String unparsed, String value) {
        for(OutputTag<?, ? extends TagValueType<?>> tag : tags) {
            // builds a pattern with the type marker and/or number inserted after insertionIndex
            String markerGroup = tag.typeMarkers.isEmpty() ? "" : "(" + StringUtilities.join("|", tag.getTypeMarkers()) + ")";
            String numberGroup = !tag.acceptsNumber() ? "" : "([0-9]*)";
            // The underscore joins the two groups only when both exist, and the next line adds the
            // leading underscore that separates them from the name prefix.
            String groupText = markerGroup + (!markerGroup.isEmpty() && !numberGroup.isEmpty() ? "_" : "") + numberGroup;
            groupText = groupText.isEmpty() ? "" : "_" + groupText;
            String regex;
            if(!groupText.isEmpty()) {
                // For PRIMER (index 5, BOTH, LEFT/RIGHT/INTERNAL) this yields
                // PRIMER_(LEFT|RIGHT|INTERNAL)_([0-9]*), which matches PRIMER_LEFT_0 with marker
                // LEFT and number 0. For PRIMER_PAIR_PRODUCT_SIZE (index 10, number only) it
                // yields PRIMER_PAIR_([0-9]*)_PRODUCT_SIZE.
                regex = tag.getName().substring(0, tag.insertionIndex + 1) + groupText + tag.getName().substring(tag.insertionIndex + 1);
            }
            else {
                // Tags with no groups match their name literally, and insertionIndex is not read
                // here.
                regex = tag.getName();
            }
            // matches() requires the whole key to match, so a tag does not claim a longer key that
            // merely starts with its name, such as PRIMER_ERROR against PRIMER_ERROR_X.
            Matcher matcher = Pattern.compile(regex).matcher(unparsed);
            if(matcher.matches()) {
                TypeMarker typeMarker = null;
                Integer number = null;
                if(!markerGroup.isEmpty()) {
                    // The marker is always group 1 when a marker group exists, since the tag names
                    // carry no parentheses of their own.
                    String markerName = matcher.group(1);
                    // Maps the matched text back to its constant through the insertion string, so
                    // INTERNAL resolves to PROBE.
                    for(TypeMarker m : TypeMarker.values()) {
                        if(m.getInsertionString().equals(markerName)) {
                            typeMarker = m;
                            break;
                        }
                    }
                    if(typeMarker == null) {
                        throw new IllegalStateException("Marker name " + markerName + " unknown!");
                    }
                }
                if(!numberGroup.isEmpty()) {
                    // The number is group 2 after a marker group and group 1 otherwise.
                    number = Integer.valueOf(matcher.group(markerGroup.isEmpty() ? 1 : 2));
                }
                Object parsed;
                try {
                    // A NumberFormatException from the value is rethrown unchecked with the tag
                    // name attached, so the failing key can be identified.
                    parsed = tag.type.parseValue(value);
                } catch(NumberFormatException e) {
                    throw new RuntimeException("Error for tag " + tag.getName(), e);
                }
                // Uses the raw Result type because the loop variable's wildcard types cannot be
                // tied to F and E; the caller's type arguments are therefore unchecked.
                return new Result(tag, parsed, typeMarker, number);
            }
        }
        return null;
    }

    /**
     * Equality and hash use only the name, so two tags with the same name but different types or
     * markers count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        OutputTag tag = (OutputTag) o;

        if(name != null ? !name.equals(tag.name) : tag.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getName();
    }
}
