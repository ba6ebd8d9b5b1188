/*
 * Packs strings into bit streams held in one, two or three int fields or in an int array, and
 * decodes them through a shared Pattern of elements: constants, number ranges, single characters
 * from a set, zero-terminated runs from a set, or raw 16 bit characters.
 * Pattern.createPatternCharSequence writes the reversed flag and then each element's bits most
 * significant first, and packs bit i into offset i % 32 of int i / 32. The per-size subclasses
 * read them back through a PatternDataSource cursor in the same order. Builder learns a custom
 * pattern from sample strings and falls back to the standard patterns when learning fails.
 * Serialization writes the pattern, then the int count, then the ints.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CompactString stores a string as bits packed into integers according to a {@link Pattern}. A pattern is built
 * from constant strings, number ranges, single characters and runs of characters shared by a set of strings.
 * <p/>
 * Only the 16 bit standard pattern can store characters outside the range 1 to 127. Creating a compact string from a
 * pattern that does not fit the string returns null.
 * <p/>
 * A trailing " (reversed)" suffix is not stored as text but as a single flag bit.
 */
abstract class CompactString {

    /**
     * Matched as a whole string, which maps to EMPTY_STRING_REVERSED, and also as an ending, which
     * is cut off before encoding and kept as the first bit of the stream (bit 0 of the first
     * stored int); decoding appends it again.
     */
    private static final String REVERSED_SUFFIX = " (reversed)";

    private static final int MAX_CHAR = 128;

    /**
     * The key that decodes this instance's bits; many instances can share one Pattern, and the
     * stored ints mean nothing without it. getReversedName keeps the same pattern because only the
     * flag bit changes.
     */
    final Pattern pattern;

    /**
     * Holds only the 31 bit number pattern and the 7 bit string pattern, because it is filled
     * before the 16 bit pattern is appended in the static block.
     */
    static final List<Pattern> STANDARD_PATTERNS_VERSION_2 = new ArrayList<Pattern>();
    /**
     * After the static block the order is 0 number, 1 seven bit string, 2 sixteen bit string, 3
     * empty, 4 empty reversed, and each pattern's standardPatternIndex equals its position here.
     */
    static final List<Pattern> STANDARD_PATTERNS = new ArrayList<Pattern>();
    /**
     * The three patterns that can encode non-empty strings, tried in this order by
     * createCompactStringFromStandardPatterns.
     */
    static final List<Pattern> STANDARD_VARIABLE_PATTERNS = new ArrayList<Pattern>();
    private static Pattern STRING_PATTERN_7_BIT;
    static Pattern STRING_PATTERN_16_BIT;
    private static Pattern NUMBER_PATTERN_31_BIT;

    /**
     * These must stay declared above the static block: static initializers run in text order, and
     * the block reads their patterns.
     */
    public static CompactString EMPTY_STRING = new CompactStringEmpty();
    public static CompactString EMPTY_STRING_REVERSED = new CompactStringEmptyReversed();

    static {
        {
            // The range 0 to Integer.MAX_VALUE gives a 31 bit field, so a number plus the flag bit
            // fits exactly one int.
            NUMBER_PATTERN_31_BIT = new Pattern(Collections.singletonList(new PatternElement(0, Integer.MAX_VALUE)));
            STANDARD_PATTERNS.add(NUMBER_PATTERN_31_BIT);

            // Marks every code from 0 to 127, so the 7 bit index of each character equals its
            // code, and code 0 is present to end the run.
            boolean[] allChars = new boolean[128];
            Arrays.fill(allChars, true);
            PatternElement variableElement = new PatternElement(true, allChars);
            STRING_PATTERN_7_BIT = new Pattern(Collections.singletonList(variableElement));
            STANDARD_PATTERNS.add(STRING_PATTERN_7_BIT);

            STANDARD_PATTERNS_VERSION_2.addAll(STANDARD_PATTERNS);

            // The no-argument element stores a 31 bit length and then 16 bits per char, so this
            // pattern accepts any string.
            STRING_PATTERN_16_BIT = new Pattern(Collections.singletonList(new PatternElement()));
            STANDARD_PATTERNS.add(STRING_PATTERN_16_BIT);

            STANDARD_VARIABLE_PATTERNS.addAll(STANDARD_PATTERNS);
            // The two empty patterns get standard indices but stay out of
            // STANDARD_VARIABLE_PATTERNS, since empty input is handled before any pattern is
            // tried.
            STANDARD_PATTERNS.add(EMPTY_STRING.getPattern());
            STANDARD_PATTERNS.add(EMPTY_STRING_REVERSED.getPattern());
            int size = STANDARD_PATTERNS.size();
            for(int i = 0; i < size; i++) {
                Pattern standardPattern = STANDARD_PATTERNS.get(i);
                standardPattern.setStandardPatternIndex(i);
            }
        }
    }

    /**
     * The first non-null result wins. Example: "4711" fits the number pattern; "ab" fails it
     * because letters are left over and gets the 7 bit pattern; a string with a char of code 128
     * or more falls through to the 16 bit pattern. Because that pattern accepts every string,
     * non-empty input ends there at the latest.
     */
    public static CompactString createCompactStringFromStandardPatterns(String string) {
        if(string.length() == 0) {
            return EMPTY_STRING;
        }
        if(REVERSED_SUFFIX.equals(string)) {
            return EMPTY_STRING_REVERSED;
        }
        for(Pattern standardPattern : STANDARD_VARIABLE_PATTERNS) {
            CompactString compactString = standardPattern.createPatternCharSequence(string);
            if(compactString != null) {
                return compactString;
            }
        }
        return null;
    }

    CompactString(Pattern pattern) {
        this.pattern = pattern;
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public String toString() {
        // Each call decodes through a fresh data source, starting again at bit 0.
        return pattern.toString(getDataSource());
    }

    public abstract PatternDataSource getDataSource();

    /**
     * Runs the pattern over a fresh source without building text, so the count is the exact number
     * of meaningful bits, without the padding of the last int. Example: "ab" in the 7 bit pattern
     * gives 22. The empty singletons have no source and give 0.
     */
    public int getNumberOfBits() {
        PatternDataSource dataSource = getDataSource();
        if(dataSource == null) {
            return 0;
        }
        // The return value is not needed: the source has counted every bit read from 0, which is
        // the same number.
        pattern.getBitsRequired(dataSource);
        return dataSource.getNumberOfBitsRead();
    }

    int getNumberOfBitsUpperBound() {
        // Includes padding: for "ab" above this gives 32 against the exact 22.
        return getNumberOfIntegersStored() * 32;
    }

    abstract int getNumberOfIntegersStored();

    abstract int getIntegerAtIndex(int index);

    /**
     * The layout is the pattern, then, for non-empty strings, an int count followed by the ints in
     * index order, which readObject reads back in the same order. The empty singletons write only
     * their pattern.
     */
    public void writeObject(GeneiousObjectOutputStream out) throws IOException {
        out.writePattern(pattern);
        if(this == EMPTY_STRING || this == EMPTY_STRING_REVERSED) {
            return;
        }
        int numberOfIntegers = getNumberOfIntegersStored();
        out.writeInt(numberOfIntegers);
        for(int i = 0; i < numberOfIntegers; i++) {
            out.writeInt(getIntegerAtIndex(i));
        }
    }

    /**
     * The empty singletons are recognised only by identity, so those branches are taken only when
     * readPattern returns the very pattern instances of EMPTY_STRING and EMPTY_STRING_REVERSED.
     * Counts 1 to 3 get the field-backed classes, as Pattern.create does.
     */
    public static CompactString readObject(GeneiousObjectInputStream in) throws IOException {
        Pattern pattern = in.readPattern();
        if(pattern == EMPTY_STRING.getPattern()) {
            return EMPTY_STRING;
        } else if(pattern == EMPTY_STRING_REVERSED.getPattern()) {
            return EMPTY_STRING_REVERSED;
        }
        int numberOfIntegers = in.readInt();
        if(numberOfIntegers == 1) {
            return new CompactStringBackedBy1Integer(pattern, in.readInt());
        } else if(numberOfIntegers == 2) {
            return new CompactStringBackedBy2Integers(pattern, in.readInt(), in.readInt());
        } else if(numberOfIntegers == 3) {
            return new CompactStringBackedBy3Integers(pattern, in.readInt(), in.readInt(), in.readInt());
        }
        if(numberOfIntegers < 0) {
            throw new IOException("Invalid number of integers " + numberOfIntegers);
        }
        // Starts with at most 1024 slots and doubles as ints actually arrive, so a huge count is
        // not allocated in full before its data is read. Example: a count of 3000 grows 1024,
        // 2048, then 3000, capped by the min. A count of 0 gives an empty array.
        int[] data = new int[Math.min(numberOfIntegers, 1024)];
        for(int i = 0; i < numberOfIntegers; i++) {
            if(i == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(numberOfIntegers, data.length * 2L));
            }
            data[i] = in.readInt();
        }
        return new CompactStringBackedByIntArray(pattern, data);
    }

    public abstract CompactString getReversedName();

    public abstract boolean isReversedName();

    /**
     * Singleton for "", with its own empty pattern; it has no bits, so it has no data source and
     * writes nothing after its pattern.
     */
    static class CompactStringEmpty extends CompactString {
        private CompactStringEmpty() {
            super(new Pattern(Collections.<PatternElement>emptyList()));
        }

        @Override
        public PatternDataSource getDataSource() {
            return null;
        }

        @Override
        int getNumberOfIntegersStored() {
            return 0;
        }

        @Override
        int getIntegerAtIndex(int integerIndex) {
            // It stores no integers, so every index is invalid.
            throw new IllegalArgumentException();
        }

        @Override
        public CompactString getReversedName() {
            return EMPTY_STRING_REVERSED;
        }

        @Override
        public boolean isReversedName() {
            return false;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Singleton for exactly " (reversed)". Its own pattern instance, distinct from EMPTY_STRING's,
     * lets readObject and Pattern.create tell the two apart by identity.
     */
    static class CompactStringEmptyReversed extends CompactString {
        private CompactStringEmptyReversed() {
            super(new Pattern(Collections.<PatternElement>emptyList()));
        }

        @Override
        public PatternDataSource getDataSource() {
            return null;
        }

        @Override
        int getNumberOfIntegersStored() {
            return 0;
        }

        @Override
        int getIntegerAtIndex(int integerIndex) {
            throw new IllegalArgumentException();
        }

        @Override
        public CompactString getReversedName() {
            return EMPTY_STRING;
        }

        @Override
        public boolean isReversedName() {
            return true;
        }

        @Override
        public String toString() {
            return " (reversed)";
        }
    }


    /**
     * Holds bits 0 to 31 in one int; bit 0 is the reversed flag.
     */
    static class CompactStringBackedBy1Integer extends CompactString {
        private int data;

        private CompactStringBackedBy1Integer(Pattern pattern, int data) {
            super(pattern);
            this.data = data;
        }

        @Override
        int getNumberOfIntegersStored() {
            return 1;
        }

        @Override
        public PatternDataSource getDataSource() {
            // Each call returns a new reader with its cursor at bit 0, so a string can be decoded
            // repeatedly; a reader's reads must follow the pattern's element order.
            return new PatternDataSource() {
                private int currentBit = 0;

                @Override
                public void skipBits(int numberOfBits) {
                    currentBit += numberOfBits;
                }

                @Override
                public byte nextBit() {
                    // Bit k sits at offset k of the int, least significant first, the order in
                    // which Pattern.createPatternCharSequence packs them.
                    return (byte) ((data & (1 << currentBit++)) != 0 ? 1 : 0);
                }

                @Override
                public int getNumberOfBitsRead() {
                    return currentBit;
                }
            };
        }

        @Override
        int getIntegerAtIndex(int index) {
            assert index == 0;
            return data;
        }

        @Override
        public CompactString getReversedName() {
            // Flips only bit 0, the reversed flag, and leaves the encoded text alone, so "ab"
            // becomes "ab (reversed)".
            return new CompactStringBackedBy1Integer(pattern, data ^ 1);
        }

        @Override
        public boolean isReversedName() {
            return (data & 1) != 0;
        }
    }


    static class CompactStringBackedBy2Integers extends CompactString {
        private int data1;
        private int data2;

        private CompactStringBackedBy2Integers(Pattern pattern, int data1, int data2) {
            super(pattern);
            this.data1 = data1;
            this.data2 = data2;
        }

        @Override
        int getNumberOfIntegersStored() {
            return 2;
        }

        @Override
        public PatternDataSource getDataSource() {

            return new PatternDataSource() {
                private int currentBit = 0;

                @Override
                public void skipBits(int numberOfBits) {
                    currentBit += numberOfBits;
                }

                @Override
                public byte nextBit() {
                    // Bit k lives in int k / 32 at offset k % 32, so bit 40 is offset 8 of data2.
                    // Bits past 63 read as 0.
                    int dataIndex = currentBit / 32;
                    int dataOffset = currentBit % 32;
                    currentBit++;
                    int data = 0;
                    if(dataIndex == 0) {
                        data = data1;
                    } else if(dataIndex == 1) {
                        data = data2;
                    }
                    return (byte) ((data & (1 << dataOffset)) != 0 ? 1 : 0);
                }

                @Override
                public int getNumberOfBitsRead() {
                    return currentBit;
                }
            };
        }

        @Override
        int getIntegerAtIndex(int index) {
            if(index == 0) {
                return data1;
            } else if(index == 1) {
                return data2;
            }
            throw new IllegalArgumentException("index=" + index);
        }

        @Override
        public CompactString getReversedName() {
            // Only data1 holds the flag bit.
            return new CompactStringBackedBy2Integers(pattern, data1 ^ 1, data2);
        }

        @Override
        public boolean isReversedName() {
            return (data1 & 1) != 0;
        }
    }

    static class CompactStringBackedBy3Integers extends CompactString {
        private int data1;
        private int data2;
        private int data3;

        private CompactStringBackedBy3Integers(Pattern pattern, int data1, int data2, int data3) {
            super(pattern);
            this.data1 = data1;
            this.data2 = data2;
            this.data3 = data3;
        }

        @Override
        int getNumberOfIntegersStored() {
            return 3;
        }

        @Override
        public PatternDataSource getDataSource() {

            return new PatternDataSource() {
                private int currentBit = 0;

                @Override
                public void skipBits(int numberOfBits) {
                    currentBit += numberOfBits;
                }

                @Override
                public byte nextBit() {
                    // The same mapping over three ints; bits past 95 read as 0.
                    int dataIndex = currentBit / 32;
                    int dataOffset = currentBit % 32;
                    currentBit++;
                    int data = 0;
                    if(dataIndex == 0) {
                        data = data1;
                    } else if(dataIndex == 1) {
                        data = data2;
                    } else if(dataIndex == 2) {
                        data = data3;
                    }
                    return (byte) ((data & (1 << dataOffset)) != 0 ? 1 : 0);
                }

                @Override
                public int getNumberOfBitsRead() {
                    return currentBit;
                }
            };
        }

        @Override
        int getIntegerAtIndex(int index) {
            if(index == 0) {
                return data1;
            } else if(index == 1) {
                return data2;
            } else if(index == 2) {
                return data3;
            }
            throw new IllegalArgumentException("index=" + index);
        }

        @Override
        public CompactString getReversedName() {
            return new CompactStringBackedBy3Integers(pattern, data1 ^ 1, data2, data3);
        }

        @Override
        public boolean isReversedName() {
            return (data1 & 1) != 0;
        }
    }


    static class CompactStringBackedByIntArray extends CompactString {
        private int[] data;

        private CompactStringBackedByIntArray(Pattern pattern, int[] data) {
            super(pattern);
            this.data = data;
        }

        @Override
        int getNumberOfIntegersStored() {
            return data.length;
        }

        @Override
        public PatternDataSource getDataSource() {
            return new PatternDataSource() {
                private int currentBit = 0;

                @Override
                public void skipBits(int numberOfBits) {
                    currentBit += numberOfBits;
                }

                @Override
                public byte nextBit() {
                    // Has no bounds guard: reading past data.length * 32 bits throws
                    // ArrayIndexOutOfBoundsException.
                    int intIndex = currentBit / 32;
                    int offset = currentBit % 32;
                    currentBit++;
                    return (byte) ((data[intIndex] & (1 << offset)) != 0 ? 1 : 0);
                }

                @Override
                public int getNumberOfBitsRead() {
                    return currentBit;
                }
            };
        }

        @Override
        int getIntegerAtIndex(int index) {
            return data[index];
        }

        @Override
        public CompactString getReversedName() {
            // Copies before flipping, so the original keeps its array unchanged and the two
            // strings stay independent.
            int[] newData = new int[data.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            newData[0] = newData[0] ^ 1;

            return new CompactStringBackedByIntArray(pattern, newData);
        }

        @Override
        public boolean isReversedName() {
            return (data[0] & 1) != 0;
        }

    }

    /**
     * Each add splits a sample into alternating runs, and the i-th run of every sample feeds the
     * i-th PatternBuilderElement. All add calls must come before the first createCompactString or
     * toPattern; the pattern is then fixed and add throws. Once one sample fails, by having a
     * character outside 1 to 127 or a different run count, learning stops and createCompactString
     * uses the standard patterns.
     */
    public static class Builder {

        /**
         * True for codes 0 to 127 that are neither letter nor digit; runs are cut wherever this
         * flag changes. It is only indexed with chars already checked to be below 128.
         */
        static boolean[] patternSplitters = new boolean[128];

        static {
            for(int i = 0; i < 128; i++) {
                patternSplitters[i] = !Character.isLetterOrDigit(i);
            }
        }

        private List<PatternBuilderElement> elements = null;

        private Pattern pattern = null;

        private boolean hasFoundHighAscii = false;
        private boolean hasFailedToFindPattern = false;

        /**
         * Returns false when this sample ends learning. Empty samples and the bare suffix are
         * ignored and return true, since they map to the singletons. Example: "AB12X" then "AB34X"
         * both form one run, but "AB-1" (runs "AB", "-", "1") then "AB" (one run) differ in count,
         * so the second returns false.
         */
        public boolean add(String string) {
            if(string.length() == 0) {
                return true;
            }
            if(REVERSED_SUFFIX.equals(string)) {
                return true;
            }
            if(pattern != null) {
                throw new IllegalStateException("Already converted to a pattern");
            }
            if(hasFoundHighAscii) {
                return false;
            }
            if(hasFailedToFindPattern) {
                return false;
            }
            // Once true it stays true, because the early return above stops later calls from
            // reaching this line.
            hasFoundHighAscii = containsUnusualCharacters(string);
            if(hasFoundHighAscii) {
                return false;
            }

            // The suffix is removed before splitting so that samples with and without it share one
            // shape; the encoder stores it as the flag bit.
            if(string.endsWith(REVERSED_SUFFIX)) {
                string = string.substring(0, string.length() - REVERSED_SUFFIX.length());
            }
            List<String> split = split(string);
            if(split == null) {
                hasFailedToFindPattern = true;
                return false;
            }
            if(elements == null) {
                elements = new ArrayList<PatternBuilderElement>(split.size());
                for(String elementString : split) {
                    elements.add(new PatternBuilderElement(elementString));
                }
            } else {
                if(split.size() != elements.size()) {
                    hasFailedToFindPattern = true;
                    return false;
                }
                for(int i = 0; i < split.size(); i++) {
                    elements.get(i).add(split.get(i));
                }
            }
            return true;
        }

        private boolean containsUnusualCharacters(String string) {
            int length = string.length();
            for(int i = 0; i < length; i++) {
                char c = string.charAt(i);
                // Rejects code 0 as well as codes of 128 and up. Code 0 ends variable-length runs,
                // and higher codes would index past the 128-entry tables used by split and
                // PatternBuilderElement.
                if(c <= 0 || c >= 128) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Throws IllegalStateException when the learned pattern does not fit the string, for
         * example a string never passed to add or one with a different shape.
         */
        public CompactString createCompactString(String string) {
            if(string.length() == 0) {
                return EMPTY_STRING;
            }
            if(REVERSED_SUFFIX.equals(string)) {
                return EMPTY_STRING_REVERSED;
            }
            Pattern pattern = toPattern();
            CompactString result;
            if(pattern == null) {
                result = CompactString.createCompactStringFromStandardPatterns(string);
            } else {
                result = pattern.createPatternCharSequence(string);
            }
            if(result == null) {
                throw new IllegalStateException("Failed to create pattern for '" + string + "' from " + "pattern " + pattern);
            }
            return result;
        }

        /**
         * Builds once and caches the result. At least one learning sample that is neither empty
         * nor the bare suffix must have been added, since elements stays null otherwise. There are
         * three passes: split each run into constant prefix, middle and constant suffix; merge
         * neighbouring constants; then turn each builder element into one or more PatternElements.
         */
        Pattern toPattern() {
            if(pattern != null) {
                return pattern;
            }
            if(hasFoundHighAscii || hasFailedToFindPattern) {
                return null;
            }

            //Decompose into segments of constant strings and code separately
            List<PatternBuilderElement> splitElements = new ArrayList<PatternBuilderElement>();
            for(PatternBuilderElement element : elements) {
                if(element.isConstantString() || element.isAllNumbers) {
                    splitElements.add(element);
                    continue;
                }

                // A variable-length middle becomes a greedy run whose char set includes the
                // suffix's chars, so it would swallow a separate suffix constant. The suffix is
                // therefore split off only when all lengths match.
                if(element.minLength != element.maxLength) {
                    element.commonSuffixLength = 0;
                }

                String firstString = element.firstString;


                if(element.commonPrefixLength > 0) {
                    splitElements.add(new PatternBuilderElement(firstString.substring(0, element.commonPrefixLength), false));
                }

                // Example: runs "AB12X" and "AB34X" give prefix "AB" (2), suffix "X" (1) and
                // middle "12" of length 2. The per-position sets for indices 2 and 3 are copied:
                // {'1','3'} and {'2','4'}.
                PatternBuilderElement middleElement = new PatternBuilderElement(firstString.substring(element.commonPrefixLength, firstString.length() - element.commonSuffixLength), false);
                middleElement.minLength = element.minLength - element.commonPrefixLength - element.commonSuffixLength;
                middleElement.maxLength = element.maxLength - element.commonPrefixLength - element.commonSuffixLength;
                middleElement.commonPrefixLength = 0;
                middleElement.commonSuffixLength = 0;

                if(middleElement.minLength == middleElement.maxLength) {
                    middleElement.fixedLengthCharsPresentByPosition = new boolean[middleElement.minLength][];
                    System.arraycopy(element.fixedLengthCharsPresentByPosition, element.commonPrefixLength, middleElement.fixedLengthCharsPresentByPosition, 0, middleElement.minLength);
                }
                // The middle keeps the whole run's char set, prefix and suffix characters
                // included, a superset of what the middle needs.
                middleElement.allCharsPresent = element.allCharsPresent;
                splitElements.add(middleElement);

                if(element.commonSuffixLength > 0) {
                    splitElements.add(new PatternBuilderElement(firstString.substring(firstString.length() - element.commonSuffixLength), false));
                }
            }

            // Joins neighbouring constants, such as a prefix followed by a constant splitter run
            // "-", into a single constant element.
            List<PatternBuilderElement> mergedElements = new ArrayList<PatternBuilderElement>();
            StringBuilder currentPartial = new StringBuilder();
            for(PatternBuilderElement element : splitElements) {
                if(!element.isConstantString() && currentPartial.length() > 0) {
                    mergedElements.add(new PatternBuilderElement(currentPartial.toString(), false));
                    currentPartial = new StringBuilder();
                }
                if(!element.isConstantString()) {
                    mergedElements.add(element);
                } else {
                    currentPartial.append(element.firstString);
                }
            }
            if(currentPartial.length() > 0) {
                mergedElements.add(new PatternBuilderElement(currentPartial.toString(), false));
            }

            List<PatternElement> patternElements = new ArrayList<PatternElement>();
            // The example above ends as constant "AB", a one-bit char {'1','3'}, a one-bit char
            // {'2','4'} and constant "X". With the flag that is 3 bits, one int.
            for(PatternBuilderElement element : mergedElements) {
                if(element.isConstantString()) {
                    patternElements.add(new PatternElement(element.firstString));
                } else if(element.isAllNumbers) {
                    patternElements.add(new PatternElement(element.minValue, element.maxValue));
                } else if(element.maxLength == element.minLength) {
                    element.initializeFixedLengthCharsPresentByPositionIfNecessary();
                    for(int i = 0; i < element.minLength; i++) {
                        patternElements.add(new PatternElement(false, element.fixedLengthCharsPresentByPosition[i]));
                    }
                } else {
                    element.initializeAllCharsPresentIfNecessary();
                    patternElements.add(new PatternElement(true, element.allCharsPresent));
                }
            }
            pattern = new Pattern(patternElements);
            // A lone number element or a lone 7 bit run is swapped for the shared standard
            // instance, while the field keeps the newly built pattern. Example: numbers seen from
            // 5 to 900 need 10 bits, and the 31 bit number pattern covers them. A run set of 65 to
            // 128 chars needs 7 bits, and the full 7 bit set covers it.
            if(pattern.elements.size() == 1) {
                PatternElement e = pattern.elements.get(0);
                if(e.constantString == null) {
                    if(e.numberBits > 0 && e.numberBits <= 31 && e.minValue >= 0 && e.maxValue <= Integer.MAX_VALUE) {
                        return NUMBER_PATTERN_31_BIT;
                    } else if(e.numberBits == 0 && e.isVariableLength && e.variableCharBits == 7) {
                        return STRING_PATTERN_7_BIT;
                    }
                }
            }
            return pattern;
        }

        /**
         * Cuts wherever the splitter flag changes between neighbours, so no run is empty and
         * letter/digit runs alternate with other runs. Example: "seq_12.b" gives "seq", "_", "12",
         * ".", "b". Returns null only for an empty string; every char must be below 128.
         */
        static List<String> split(String string) {
            List<String> results = new ArrayList<String>();
            int length = string.length();
            if(length == 0) {
                return null;
            }
            int currentElementStart = 0;
            boolean currentElementIsSplitter = patternSplitters[string.charAt(0)];
            for(int i = 1; i < length; i++) {
                char c = string.charAt(i);
                boolean isSplitter = patternSplitters[c];
                if(isSplitter != currentElementIsSplitter) {
                    results.add(string.substring(currentElementStart, i));
                    currentElementIsSplitter = isSplitter;
                    currentElementStart = i;
                }
            }
            results.add(string.substring(currentElementStart));
            return results;
        }
    }

    /**
     * Sums up every string seen at one run position: the prefix and suffix shared with the first
     * string, the length range, the chars present overall and per position while lengths agree,
     * and the numeric range while every string is a decimal number.
     */
    private static class PatternBuilderElement {
        private String firstString;

        private int commonPrefixLength;
        private int commonSuffixLength;

        private int minLength;
        private int maxLength;

        private boolean[][] fixedLengthCharsPresentByPosition;
        private boolean[] allCharsPresent;

        private boolean isAllNumbers = true;
        private long minValue = Long.MAX_VALUE;
        private long maxValue = Long.MIN_VALUE;

        public PatternBuilderElement(String firstString) {
            add(firstString);
        }

        public PatternBuilderElement(String firstString, boolean isAllNumbers) {
            add(firstString);
            // Set after add, so the constants and middles that toPattern builds through this
            // constructor are never treated as number ranges.
            this.isAllNumbers = isAllNumbers;
        }

        public boolean isConstantString() {
            // True only while every string added equals the first one: the prefix spans the whole
            // first string and all lengths agree.
            return commonPrefixLength == firstString.length() && minLength == maxLength;
        }

        /**
         * Prefix and suffix lengths only shrink, to the first mismatch against the first string.
         * The char sets are created lazily on the first non-constant add; every string before that
         * equals the first, so seeding from firstString covers them all. Example: "ab" then "abc"
         * keep prefix 2, but min 2 and max 3 make the element non-constant.
         */
        public void add(String newString) {
            if(newString == null) {
                throw new NullPointerException();
            }
            int newStringLength = newString.length();

            if(firstString != null) {
                int firstStringLength = firstString.length();
                for(int i = 0; i < commonPrefixLength; i++) {
                    if(i >= newStringLength || newString.charAt(i) != firstString.charAt(i)) {
                        commonPrefixLength = i;
                        break;
                    }
                }

                for(int i = 0; i < commonSuffixLength; i++) {
                    if(i >= newStringLength || newString.charAt(newStringLength - 1 - i) != firstString.charAt(firstStringLength - 1 - i)) {
                        commonSuffixLength = i;
                        break;
                    }
                }

                if(newStringLength < minLength) {
                    minLength = newStringLength;
                }
                if(newStringLength > maxLength) {
                    maxLength = newStringLength;
                }

                if(!isConstantString()) {
                    initializeAllCharsPresentIfNecessary();
                    for(int i = 0; i < newStringLength; i++) {
                        char c = newString.charAt(i);
                        allCharsPresent[c] = true;
                    }
                }

                // Per-position sets are filled only while lengths agree. Once lengths differ the
                // arrays stay as they were, and toPattern ignores them because it checks minLength
                // == maxLength.
                if(minLength == maxLength && !isConstantString()) {
                    initializeFixedLengthCharsPresentByPositionIfNecessary();
                    for(int i = 0; i < minLength; i++) {
                        char c = newString.charAt(i);
                        fixedLengthCharsPresentByPosition[i][c] = true;
                    }

                }
            } else {
                firstString = newString;
                commonPrefixLength = newStringLength;
                commonSuffixLength = newStringLength;
                minLength = maxLength = newStringLength;
            }

            // A string that is not all digits, or that overflows a long, turns isAllNumbers off
            // for good. Example: "7" then "42" give the range 7 to 42.
            if(isAllNumbers) {
                try {
                    long newValue = CompactString.parsePositiveLong(newString, 0, newString.length());
                    if(newValue < minValue) {
                        minValue = newValue;
                    }
                    if(newValue > maxValue) {
                        maxValue = newValue;
                    }
                } catch(NumberFormatException e) {
                    isAllNumbers = false;
                }
            }

        }

        private void initializeAllCharsPresentIfNecessary() {
            if(allCharsPresent == null) {
                allCharsPresent = new boolean[128];
                for(int i = 0; i < firstString.length(); i++) {
                    char c = firstString.charAt(i);
                    allCharsPresent[c] = true;
                }
            }
            // Code 0 always joins the set, because variable runs are ended by the index of char 0.
            allCharsPresent[0] = true;
        }

        private void initializeFixedLengthCharsPresentByPositionIfNecessary() {
            if(fixedLengthCharsPresentByPosition == null) {
                // Sized to minLength, which equals every length seen whenever this is called.
                fixedLengthCharsPresentByPosition = new boolean[minLength][128];
                for(int i = 0; i < minLength; i++) {
                    char c = firstString.charAt(i);
                    fixedLengthCharsPresentByPosition[i][c] = true;
                }
            }
        }
    }

    /**
     * A single element in a pattern: a run of 16 bit characters, a constant string, a number range, a single
     * character from a set, or a zero-terminated run of characters from a set.
     */
    private static class PatternElement {
        /**
         * The kind is chosen by testing, in this order, isStandardChars, a non-null
         * constantString, numberBits > 0, then isVariableLength false or true. appendValue,
         * writeObject and createPatternCharSequence all test in this same order.
         */
        private boolean isStandardChars;
        private String constantString;
        private int numberBits;
        private long minValue;
        private long maxValue;

        private boolean isVariableLength;

        private int variableCharBits;
        private char[] variableChars;
        private int[] variableCharsToIndex;

        @Override
        public String toString() {
            return "PatternElement{" +
                    "isStandardChars=" + isStandardChars +
                    ", constantString='" + constantString + '\'' +
                    ", numberBits=" + numberBits +
                    ", minValue=" + minValue +
                    ", maxValue=" + maxValue +
                    ", isVariableLength=" + isVariableLength +
                    ", variableCharBits=" + variableCharBits +
                    ", variableChars=" + variableChars +
                    ", variableCharsToIndex=" + variableCharsToIndex +
                    '}';
        }

        /**
         * Writes a type byte (4 sixteen bit chars, 0 constant, 1 number range, 2 single char, 3
         * run) and then what is needed to rebuild it: the UTF text, the two longs, or 128
         * membership booleans taken from variableCharsToIndex. readObject goes through the same
         * constructors, so bit widths and index tables are derived again.
         */
        public void writeObject(GeneiousObjectOutputStream out) throws IOException {
            byte type;
            if(isStandardChars) {
                type = 4;
            } else if(constantString != null) {
                type = 0;
            } else if(numberBits > 0) {
                type = 1;
            } else if(!isVariableLength) {
                type = 2;
            } else {
                type = 3;
            }
            out.writeByte(type);
            if(type == 0) {
                out.writeUTF(constantString);

            } else if(type == 1) {
                out.writeLong(minValue);
                out.writeLong(maxValue);
            } else if(type == 2 || type == 3) {
                for(int index : variableCharsToIndex) {
                    out.writeBoolean(index >= 0);
                }
            }
        }

        public static PatternElement readObject(GeneiousObjectInputStream in) throws IOException {
            byte type = in.readByte();
            if(type == 0) {
                return new PatternElement(in.readUTF());
            } else if(type == 1) {
                return new PatternElement(in.readLong(), in.readLong());
            } else if(type == 4) {
                return new PatternElement();
            }
            // Every type byte other than 0, 1 and 4 is read as a char set, and only 3 makes it a
            // run.
            boolean isVariable = type == 3;
            boolean[] charsPresent = new boolean[128];
            for(int i = 0; i < 128; i++) {
                charsPresent[i] = in.readBoolean();
            }
            return new PatternElement(isVariable, charsPresent);
        }

        protected PatternElement() {
            isStandardChars = true;
        }

        protected PatternElement(String constantString) {
            this.constantString = constantString;
        }

        protected PatternElement(long minValue, long maxValue) {
            // The width comes from maxValue minus minValue: 5 to 900 gives 895, which needs 10
            // bits. A zero or negative range is refused, since equal values form a constant.
            long valueRange = maxValue - minValue;
            if(valueRange <= 0) {
                throw new IllegalStateException("It should have been treated as a constant string");
            }
            numberBits = getBitsRequiredForRange(valueRange);
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        /**
         * Assigns indices in ascending code order: the set {'1','3'} gives variableChars
         * ['1','3'], with '1' at 0 and '3' at 1, using 1 bit. A set of one char needs 0 bits, so
         * that char costs nothing. Codes outside the set map to -1.
         */
        public PatternElement(boolean isVariableLength, boolean[] variableLengthCharsPresent) {
            this.isVariableLength = isVariableLength;
            int uniqueCharCount = 0;

            for(int i = 0; i < 128; i++) {
                if(variableLengthCharsPresent[i]) {
                    uniqueCharCount++;
                }
            }

            variableCharBits = getBitsRequiredForRange(uniqueCharCount - 1);
            variableChars = new char[uniqueCharCount];
            variableCharsToIndex = new int[128];
            uniqueCharCount = 0;
            for(int i = 0; i < 128; i++) {
                variableCharsToIndex[i] = -1;
                if(variableLengthCharsPresent[i]) {
                    variableCharsToIndex[i] = uniqueCharCount;
                    variableChars[uniqueCharCount++] = (char) i;
                }
            }
        }

        /**
         * Counts shifts until the value reaches 0, which is its bit length: 127 gives 7, 1 gives
         * 1, and 0 gives 0.
         */
        private int getBitsRequiredForRange(long valueRange) {
            int numberOfBits = 0;
            for(; valueRange > 0; valueRange >>>= 1) {
                numberOfBits++;
            }
            return numberOfBits;
        }

        /**
         * @param stringBuilder if non null then this is filled with characters. if null then the data source is only advanced past this element
         */
        public void appendValue(StringBuilder stringBuilder, PatternDataSource dataSource) {
            // Must consume exactly the bits createPatternCharSequence wrote for this element: here
            // a 31 bit length, then 16 bits per char.
            if(isStandardChars) {
                int length = dataSource.nextIntFromBits(31);
                for(int i = 0; i < length; i++) {
                    if(stringBuilder != null) {
                        char c = (char) dataSource.nextIntFromBits(16);
                        stringBuilder.append(c);
                    } else {
                        dataSource.skipBits(16);
                    }
                }
            } else if(constantString != null) {
                if(stringBuilder != null) {
                    stringBuilder.append(constantString);
                }
            } else if(numberBits > 0) {
                if(stringBuilder != null) {
                    long value = dataSource.nextLongFromBits(numberBits);
                    value += minValue;
                    stringBuilder.append(Long.toString(value));
                } else {
                    dataSource.skipBits(numberBits);
                }
            } else if(!isVariableLength) {
                if(stringBuilder != null) {
                    char c = nextChar(dataSource);
                    stringBuilder.append(c);
                } else {
                    // A single char can be skipped by its width, but a run must be decoded char by
                    // char to find its terminator even when only skipping.
                    dataSource.skipBits(variableCharBits);
                }
            } else {
                // Stops at char 0, the terminator the encoder writes after each run.
                for(char c; (c = nextChar(dataSource)) != 0; ) {
                    if(stringBuilder != null) {
                        stringBuilder.append(c);
                    }
                }
            }
        }

        private char nextChar(PatternDataSource dataSource) {
            int characterIndex = dataSource.nextIntFromBits(variableCharBits);
            return variableChars[characterIndex];
        }
    }

    /**
     * A sequential bit reader: every call moves its cursor forward.
     */
    public abstract static class PatternDataSource {
        public abstract byte nextBit();

        public abstract int getNumberOfBitsRead();

        public abstract void skipBits(int numberOfBits);

        /**
         * Reads most significant bit first, matching BitBuilder.addNumber, so bits 1, 0, 1 give 5.
         */
        public long nextLongFromBits(int numberOfBits) {
            long value = 0;
            for(int i = 0; i < numberOfBits; i++) {
                value = (value << 1) + nextBit();
            }
            return value;
        }

        public int nextIntFromBits(int numberOfBits) {
            int value = 0;
            for(int i = 0; i < numberOfBits; i++) {
                value = (value << 1) + nextBit();
            }
            return value;
        }

        /**
         * Reads least significant first: bit i of the stream becomes bit i of the result, which is
         * how stored ints are laid out, so Pattern.create can copy raw bits into ints.
         */
        public int nextInvertedIntFromBits(int numberOfBits) {
            int value = 0;
            for(int i = 0; i < numberOfBits; i++) {
                value |= nextBit() << i;
            }
            return value;
        }

    }

    /**
     * Converts strings to bits and back through its element list. The first bit is the reversed
     * flag, except for the two empty patterns, which use no bits.
     */
    static final class Pattern {
        private List<PatternElement> elements;
        private int standardPatternIndex = -1;
        /**
         * Cache of derived patterns, keyed by the extension text.
         */
        private Map<String, Pattern> nameExtensionPatterns;

        @Override
        public String toString() {
            return "Pattern{" +
                    "standardPatternIndex=" + standardPatternIndex +
                    ", elements=" + (elements != null ? elements.size() : 0) + ": " + elements +
                    ", nameExtensionPatterns=" + (nameExtensionPatterns != null ? nameExtensionPatterns.size() : 0) + ": " + nameExtensionPatterns +
                    '}';
        }

        /**
         * Returns this pattern with one more constant element appended, from the cache on repeat
         * calls; standard patterns are refused. The cache holds at most two extensions: asking for
         * a third clears it first, and with assertions enabled that fails at once.
         */
        public Pattern getNameExtensionPattern(String nameExtension) {
            if(standardPatternIndex >= 0) {
                throw new IllegalStateException("Cannot form name extension patterns from standard patterns");
            }
            if(nameExtensionPatterns == null) {
                nameExtensionPatterns = new HashMap<String, Pattern>();
            }
            Pattern newPattern = nameExtensionPatterns.get(nameExtension);
            if(newPattern == null) {
                List<PatternElement> newElements = new ArrayList<PatternElement>(elements);
                newElements.add(new PatternElement(nameExtension));
                newPattern = new Pattern(newElements);
                if(nameExtensionPatterns.size() > 1) {
                    assert false;
                    nameExtensionPatterns.clear();
                }
                nameExtensionPatterns.put(nameExtension, newPattern);
            }

            return newPattern;
        }

        public void writeObject(GeneiousObjectOutputStream out) throws IOException {
            // The version byte, which readObject accepts only as 0.
            out.writeByte(0);
            out.writeInt(elements.size());
            for(PatternElement element : elements) {
                element.writeObject(out);
            }
        }

        /**
         * Returns a new Pattern with standardPatternIndex -1. The initial capacity is capped so
         * that a huge count is not allocated before its elements are read.
         */
        public static Pattern readObject(GeneiousObjectInputStream in) throws IOException {
            byte version = in.readByte();
            if(version != 0) {
                throw new IOException("Invalid version " + version);
            }
            int elementCount = in.readInt();
            if(elementCount < 0) {
                throw new IOException("Invalid element count " + elementCount);
            }
            List<PatternElement> elements = new ArrayList<PatternElement>(Math.min(elementCount, 1024));

            for(int i = 0; i < elementCount; i++) {
                elements.add(PatternElement.readObject(in));
            }
            return new Pattern(elements);
        }

        private Pattern(List<PatternElement> elements) {
            this.elements = elements;
        }

        public boolean isStandardPattern() {
            return standardPatternIndex >= 0;
        }

        public int getStandardPatternIndex() {
            return standardPatternIndex;
        }

        /**
         * Walks the elements from left to right, appending bits, and returns null as soon as an
         * element fails or if chars remain at the end. Matching is greedy and never backtracks.
         * Example: "ab" with the 7 bit pattern writes flag 0, then 97 and 98 in 7 bits each, then
         * terminator 0: 22 bits, one int.
         */
        public CompactString createPatternCharSequence(String string) {
            if(string.length() == 0) {
                return EMPTY_STRING;
            }
            if(REVERSED_SUFFIX.equals(string)) {
                return EMPTY_STRING_REVERSED;
            }

            boolean hasReversedSuffix = false;
            if(string.endsWith(REVERSED_SUFFIX)) {
                string = string.substring(0, string.length() - REVERSED_SUFFIX.length());
                hasReversedSuffix = true;
            }

            BitBuilder bits = new BitBuilder(64);
            // The flag goes first so that it lands at bit 0 of the first int, where
            // getReversedName and isReversedName look for it.
            bits.addBit(hasReversedSuffix ? 1 : 0);
            int positionInString = 0;
            int stringLength = string.length();
            for(PatternElement element : elements) {
                if(element.isStandardChars) {
                    int lengthLeft = stringLength - positionInString;
                    bits.addNumber(lengthLeft, 31);
                    while(positionInString < stringLength) {
                        char c = string.charAt(positionInString++);
                        bits.addNumber(c, 16);
                    }
                } else if(element.constantString != null) {
                    for(int i = 0; i < element.constantString.length(); i++) {
                        if(positionInString >= stringLength || string.charAt(positionInString) != element.constantString.charAt(i)) {
                            return null;
                        }
                        positionInString++;
                    }
                } else if(element.numberBits > 0) {
                    // Takes the longest run of ASCII digits; a value outside the element's range
                    // fails, and otherwise number minus minValue is stored.
                    int endOfNumber = positionInString;
                    while(endOfNumber < stringLength && string.charAt(endOfNumber) >= '0' && string.charAt(endOfNumber) <= '9') {
                        endOfNumber++;
                    }
                    long number;
                    try {
                        number = parsePositiveLong(string, positionInString, endOfNumber);
                    } catch(NumberFormatException exception) {
                        return null;
                    }
                    if(number < element.minValue || number > element.maxValue) {
                        return null;
                    }
                    number -= element.minValue;
                    bits.addNumber(number, element.numberBits);
                    positionInString = endOfNumber;
                } else if(!element.isVariableLength) {
                    if(positionInString >= stringLength) {
                        return null;
                    }
                    char c = string.charAt(positionInString++);
                    if(c < 0 || c >= 128) {
                        return null;
                    }
                    int charIndex = element.variableCharsToIndex[c];
                    if(charIndex == -1) {
                        return null;
                    }
                    bits.addNumber(charIndex, element.variableCharBits);
                } else {
                    // Greedy: keeps consuming while chars belong to the set, so an element after
                    // the run whose first char is in the set cannot match.
                    while(positionInString < stringLength) {
                        char c = string.charAt(positionInString);
                        if(c <= 0 || c >= 128) {
                            break;
                        }
                        int charIndex = element.variableCharsToIndex[c];
                        if(charIndex < 0) {
                            break;
                        }

                        bits.addNumber(charIndex, element.variableCharBits);
                        positionInString++;
                    }
                    // terminate the variable length run with the index of character 0
                    bits.addNumber(element.variableCharsToIndex[0], element.variableCharBits);
                }
            }

            // Chars left over mean the pattern did not cover the string, e.g. "ab" under the
            // number pattern.
            if(positionInString < stringLength) {
                return null;
            }


            // Rounds up: 22 bits give 1 int and 33 give 2. Bit i goes to offset i % 32 of int i /
            // 32.
            int numberOfIntegers = (bits.numberOfBitsSoFar + 31) / 32;
            int[] data = new int[numberOfIntegers];
            for(int i = 0; i < bits.numberOfBitsSoFar; i++) {
                int dataIndex = i >> 5;
                int dataOffset = i & 0b11111;
                if(bits.bits[i] != 0) {
                    data[dataIndex] |= 1 << dataOffset;
                }
            }

            return create(data);
        }


        /**
         * Picks the class by int count; from the encoder there is always at least one int, thanks
         * to the flag bit.
         */
        private CompactString create(int[] data) {
            int numberOfIntegers = data.length;
            if(numberOfIntegers == 1) {
                return new CompactStringBackedBy1Integer(this, data[0]);
            } else if(numberOfIntegers == 2) {
                return new CompactStringBackedBy2Integers(this, data[0], data[1]);
            } else if(numberOfIntegers == 3) {
                return new CompactStringBackedBy3Integers(this, data[0], data[1], data[2]);
            } else {
                return new CompactStringBackedByIntArray(this, data);
            }
        }

        /**
         * Reads numberOfBits from the source into ints, 32 at a time, with the last int taking the
         * remainder: 40 bits give 32, then 8 with the high bits left 0.
         */
        public CompactString create(int numberOfBits, PatternDataSource dataSource) {
            if(this == EMPTY_STRING.getPattern()) {
                return EMPTY_STRING;
            } else if(this == EMPTY_STRING_REVERSED.getPattern()) {
                return EMPTY_STRING_REVERSED;
            }
            int numberOfIntegers = (numberOfBits + 31) / 32;
            int[] data = new int[numberOfIntegers];
            for(int i = 0; i < numberOfIntegers; i++) {
                data[i] = dataSource.nextInvertedIntFromBits(Math.min(numberOfBits, 32));
                numberOfBits -= 32;
            }
            return create(data);
        }

        /**
         * Calculates a lower bound for the number of bits required.
         *
         * @return a nonzero number.
         */
        int getNumberOfBitsLowerBound() {
            // One bit for the flag plus the fixed widths. Constants add nothing, a run counts one
            // char width, and the 16 bit element's length field is not counted, so real streams
            // can be longer. For the "AB12X" pattern it gives 3, which is exact.
            int bits = 1;
            for(PatternElement element : elements) {
                bits += element.numberBits;
                bits += element.variableCharBits;
            }
            return bits;
        }

        /**
         * Skips the flag and every element without building text. The result counts from where the
         * source started, which for a fresh source is the encoded length.
         */
        public int getBitsRequired(PatternDataSource dataSource) {
            if(this == EMPTY_STRING.getPattern() || this == EMPTY_STRING_REVERSED.getPattern()) {
                return 0;
            }
            dataSource.nextBit();
            for(PatternElement element : elements) {
                element.appendValue(null, dataSource);
            }
            return dataSource.getNumberOfBitsRead();
        }

        public String toString(PatternDataSource dataSource) {
            if(this == EMPTY_STRING.getPattern()) {
                return "";
            } else if(this == EMPTY_STRING_REVERSED.getPattern()) {
                return REVERSED_SUFFIX;
            }
            StringBuilder result = new StringBuilder();
            // The flag is read before any element, matching its position in the stream.
            boolean isReversed = dataSource.nextBit() > 0;
            for(PatternElement element : elements) {
                element.appendValue(result, dataSource);
            }
            if(isReversed) {
                result.append(REVERSED_SUFFIX);
            }
            return result.toString();
        }

        public void setStandardPatternIndex(int standardPatternIndex) {
            this.standardPatternIndex = standardPatternIndex;
        }

        /**
         * Stores one byte per bit and grows by doubling from its initial capacity, e.g. 64, then
         * 128, then 256.
         */
        private static class BitBuilder {
            private byte[] bits;

            private int numberOfBitsSoFar;

            private BitBuilder(int initialCapacity) {
                bits = new byte[initialCapacity];
            }

            public void addBit(int x) {
                if(x != 0 && x != 1) {
                    throw new IllegalArgumentException("x=" + x);
                }
                if(bits.length == numberOfBitsSoFar) {
                    byte[] newBits = new byte[bits.length * 2];
                    System.arraycopy(bits, 0, newBits, 0, bits.length);
                    bits = newBits;
                }
                bits[numberOfBitsSoFar++] = (byte) x;
            }

            /**
             * Writes numberBits bits, most significant first: (5, 3) gives 1, 0, 1. A value
             * needing more bits leaves a top "bit" above 1 and addBit throws; (9, 3) first yields
             * 2.
             */
            public void addNumber(long number, int numberBits) {
                int multiplier = numberBits - 1;
                for(int i = 0; i < numberBits; i++) {
                    long bit = (number >>> multiplier);
                    number -= bit << multiplier;
                    multiplier--;
                    addBit((int) bit);
                }
            }


            /**
             * Does the same for ints; chars and the 31 bit length go through this overload.
             */
            public void addNumber(int number, int numberBits) {
                int multiplier = numberBits - 1;
                for(int i = 0; i < numberBits; i++) {
                    int bit = (number >>> multiplier);
                    number -= bit << multiplier;
                    multiplier--;
                    addBit(bit);
                }
            }
        }
    }

    /**
     * The largest value that can be multiplied by 10 without overflow.
     */
    private static final long MAX_LONG_DIV_10 = Long.MAX_VALUE / 10;

    /**
     * Parses the characters between the indices as a non-negative decimal number. Only digits are allowed, so
     * there is no need to check for signs or blanks. Throws a NumberFormatException on any other character
     * or on overflow.
     */
    private static long parsePositiveLong(String s, int startIndex, int endIndexExclusive) throws NumberFormatException {
        long value = 0;
        for(int i = startIndex; i < endIndexExclusive; i++) {
            char c = s.charAt(i);
            if(c < '0' || c > '9') {
                throw new NumberFormatException(s);
            }
            // Passing this check can still overflow: 922337203685477580 * 10 + 8 wraps negative,
            // and the check below catches that. An empty range returns 0.
            if(value > MAX_LONG_DIV_10) {
                throw new NumberFormatException(s);
            }
            value = value * 10 + c - '0';
            if(value < 0) {
                throw new NumberFormatException(s);
            }
        }
        return value;
    }

}
