package com.nordedex.geneious.publicapi.utilities;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class for general utilities.
 */
public class GeneralUtilities {
    /**
     * The class has only static members and cannot be instantiated.
     */
    private GeneralUtilities(){}

    /**
     * Checks equality but handles nulls correctly.
     * @param a one of the objects to compare. Can be null.
     * @param b the other object to compare. Can be null.
     * @return true if a.equals(b), or if a and be are both null. Will return false if above conditions are not met.
     * @param <T> the type of object to compare
     */
    public static <T> boolean safeEquals(T a, T b) {
        // The result depends on a's equals, so it may differ from safeEquals(b, a) when equals is
        // not symmetric.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Attempts to close the closeable.
     * @param closeable the closeable to close
     * @return true if the closeable was closed successfully or it was null, false if an IOException was thrown when attempting to close
     */
    public static boolean attemptClose(Closeable closeable) {
        // Only IOException is caught, so runtime exceptions from close propagate.
        try {
            if(closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Sorts elements in the list using the natural ordering of those elements.
     * @param list the list to sort
     * @param <T> The element type.
     */
    public static <T extends Comparable<? super T>> void sort(List<T> list) {
        // Lists of 0 or 1 elements are returned untouched.
        if(list.isEmpty() || list.size() <= 1) {
            return;
        }
        if(list.size() == 2) {
            T element1 = list.get(0);
            T element2 = list.get(1);
            if(element1.compareTo(element2) > 0) {
                list.set(0, element2);
                list.set(1, element1);
            }
        }
        else {
            Collections.sort(list);
        }
    }

    /**
     * Sorts elements in the list using the given comparator.
     * @param list the list to sort
     * @param comparator for comparing elements
     * @param <T> the element type
     */
    public static <T> void sort(List<T> list, Comparator<? super T> comparator) {
        if(list.isEmpty() || list.size() <= 1) {
            return;
        }
        // A null comparator skips the two-element swap, and Collections.sort then uses natural
        // ordering.
        if(list.size() == 2 && comparator != null) {
            T element1 = list.get(0);
            T element2 = list.get(1);

            if(comparator.compare(element1, element2) > 0) {
                list.set(0, element2);
                list.set(1, element1);
            }
        }
        else {
            Collections.sort(list, comparator);
        }
    }

    /**
     * Sorts elements in the array using the natural ordering of those elements. This is similar to Arrays.sort but
     * is more efficient for sorting arrays of length 2.
     * @param arrayToSort the array to sort. This is modified in place.
     */
    public static void sort(Object[] arrayToSort) {
        // Two elements take one compareTo and at most one swap.
        if(arrayToSort.length < 2) {
            return;
        }
        if(arrayToSort.length == 2) {
            Object a = arrayToSort[0];
            Object b = arrayToSort[1];
            if(((Comparable)a).compareTo(b) > 0) {
                arrayToSort[0] = b;
                arrayToSort[1] = a;
            }
        }
        else {
            Arrays.sort(arrayToSort);
        }
    }

    /**
     * Used when no comparator is given for lengths 3 to 5. Elements that are not Comparable throw
     * ClassCastException when compared.
     */
    private static Comparator comparableComparator = new Comparator<Comparable>()  {
        public int compare(Comparable o1, Comparable o2) {
            return o1.compareTo(o2);
        }
    };

    /**
     * Sorts the given array using the given comparator. If the comparator is null then natural ordering is assumed.
     * This is similar to Arrays.sort but is more efficient for sorting arrays of length 2, 3, 4 or 5.
     * @param arrayToSort The array to sort. Modified in place.
     * @param comparator The comparator to use for comparing elements
     * @param <T> The type of the elements in the array
     */
    public static <T> void sort(T[] arrayToSort, Comparator<? super T> comparator) {
        if(arrayToSort.length < 2) {
            return;
        }
        if(arrayToSort.length == 2) {
            T a = arrayToSort[0];
            T b = arrayToSort[1];
            // A null comparator means natural ordering. The cast throws ClassCastException for
            // elements that are not Comparable.
            if(comparator == null) {
                if(((Comparable)a).compareTo(b) > 0) {
                    arrayToSort[0] = b;
                    arrayToSort[1] = a;
                }
            }
            else if(comparator.compare(a, b) > 0) {
                arrayToSort[0] = b;
                arrayToSort[1] = a;
            }
        }
        else if (arrayToSort.length == 3) {
            if(comparator == null) {
                comparator = comparableComparator;
            }
            // At most three comparisons are made, and when a <= b <= c nothing is written.
            T a = arrayToSort[0];
            T b = arrayToSort[1];
            T c = arrayToSort[2];
            if(comparator.compare(a, b) <= 0) {
                if(comparator.compare(b, c) > 0) {
                    // Here a <= c < b.
                    if(comparator.compare(a, c) <= 0) {
                        arrayToSort[1] = c;
                        arrayToSort[2] = b;
                    }
                    else {
                        // Here c < a <= b.
                        arrayToSort[0] = c;
                        arrayToSort[1] = a;
                        arrayToSort[2] = b;
                    }
                }
            }
            else {
                if(comparator.compare(a, c) <= 0) {
                    // Here b < a <= c.
                    arrayToSort[0] = b;
                    arrayToSort[1] = a;
                    arrayToSort[2] = c;
                }
                else {
                    // Here a is the largest of the three.
                    arrayToSort[2] = a;
                    if(comparator.compare(b, c) <= 0) {
                        arrayToSort[0] = b;
                        arrayToSort[1] = c;
                    }
                    else {
                        arrayToSort[0] = c;
                        arrayToSort[1] = b;
                    }
                }
            }
        }
        else if(arrayToSort.length == 4 || arrayToSort.length == 5) {
            // The first four elements are split into two pairs; min1, min2, max1 and max2 are the indexes of
            // the smaller and larger element of each pair, from which the overall minimum and maximum are found.


            if(comparator == null) {
                comparator = comparableComparator;
            }

            T a = arrayToSort[0];
            T b = arrayToSort[1];
            T c = arrayToSort[2];
            T d = arrayToSort[3];

            // max1 is the index of the larger of a and b, and min1 is the other index. A tie makes
            // b the larger. For example, a=5 and b=2 give max1=0 and min1=1.
            int max1 = comparator.compare(a, b) > 0 ? 0 : 1;
            int max2 = comparator.compare(c, d) > 0 ? 2 : 3;
            int min1 = 1 - max1;
            // This maps max2=2 to min2=3 and max2=3 to min2=2, so min2 is always the other index
            // of the (c, d) pair.
            int min2 = (3 - max2) + 2;

            // maxIndex is always max1 or max2, and minIndex is always min1 or min2, so the two
            // never name the same slot. Ties pick max2 and min1.
            int maxIndex = comparator.compare(arrayToSort[max1], arrayToSort[max2]) > 0 ? max1 : max2;
            int minIndex = comparator.compare(arrayToSort[min1], arrayToSort[min2]) > 0 ? min2 : min1;

            // These are read before the writes below, which may overwrite any of slots 0 to 3. min
            // and max are stored back last.
            T min = arrayToSort[minIndex];
            T max = arrayToSort[maxIndex];

            T first;
            T second;
            // Both extremes came from the (c, d) pair, so a and b are the middle two, already
            // ordered by the first comparison.
            if(maxIndex >= 2 && minIndex >= 2) {
                // minima and maxima are in the same pairs
                first = arrayToSort[min1];
                second = arrayToSort[max1];
                arrayToSort[1] = first;
                arrayToSort[2] = second;
            }
            else if(minIndex <= 1 && maxIndex <= 1) {
                // minima and maxima are in the same pairs
                first = arrayToSort[min2];
                second = arrayToSort[max2];
                arrayToSort[1] = first;
                arrayToSort[2] = second;
            }
            else {
                // minima and maxima are in different pairs.
                // we need to perform a third comparison to see which of the two middle values are greater
                if(minIndex <= 1) {
                    first = arrayToSort[max1];
                    second = arrayToSort[min2];
                } else {
                    first = arrayToSort[max2];
                    second = arrayToSort[min1];
                }
                // The middle values come from different pairs, so this third comparison orders
                // them. That makes five comparisons for four elements, against four in the
                // branches above.
                if(comparator.compare(first, second) > 0) {
                    arrayToSort[1] = second;
                    arrayToSort[2] = first;
                } else {
                    arrayToSort[1] = first;
                    arrayToSort[2] = second;
                }
            }

            arrayToSort[0] = min;
            arrayToSort[3] = max;

            // The first four slots are sorted by now, and e is inserted with at most three more
            // comparisons.
            if(arrayToSort.length == 5) {
                // an array of length 5 is easy enough to do the slow way after the first step:
                T e = arrayToSort[4];
                // If e is equal to or above the current maximum, it stays last and nothing moves.
                if(comparator.compare(e, arrayToSort[3]) >= 0) {
                    return;
                }
                int assignTo;
                if(comparator.compare(e, arrayToSort[1]) <= 0) {
                    assignTo = comparator.compare(e, arrayToSort[0]) < 0 ? 0 : 1;
                }
                else {
                    // Example: for [1, 3, 5, 7] with e=4, e is above 3 and below 5, so assignTo is
                    // 2 and the result is [1, 3, 4, 5, 7].
                    assignTo = comparator.compare(e, arrayToSort[2]) >= 0 ? 3 : 2;
                }
                // Shifts slots assignTo to 3 one place right, overwriting slot 4, whose value is
                // held in e.
                for(int i=4; i>assignTo; i--) {
                    arrayToSort[i] = arrayToSort[i-1];
                }
                arrayToSort[assignTo] = e;
            }

        }
        else {
            // Arrays.sort treats a null comparator as natural ordering, which matches the short
            // paths above.
            Arrays.sort(arrayToSort, comparator);
        }
    }


    /**
     * Reorders the contents of a List according to the order array.
     * If the ordering array is shorter than the list element from the end of the list will be "forgotten".
     * @param list the list to reorder. It is modified in place.
     * @param ordering ordering[i] specifies the index of the element that goes to position i in the final List.
     * @throws IllegalArgumentException if the list length is less than the ordering length
     */
    public static <T> void reorder(List<T> list, int[] ordering) {
        // A null list is ignored, but a null ordering still throws NullPointerException.
        if (list == null) {
            return;
        }
        if (list.size() < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length");
        }

        // Values are copied out first because writing in place would overwrite elements that later
        // positions still read. For example, [x, y, z] with {2, 0, 1} becomes [z, x, y].
        Object[] temporary = new Object[ordering.length];
        Set<Integer> indices = new HashSet<Integer>();
        for (int i=0;i<ordering.length;i++) {
            // An index outside the list throws here, before anything is written.
            temporary[i] = list.get(ordering[i]);
            indices.add(ordering[i]);
        }
        // Only distinctness is checked, so indices at or beyond ordering.length are accepted: {2}
        // on [x, y, z] gives [z, y, z]. This check runs before any write, so a rejected ordering
        // leaves the list unchanged.
        if (indices.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }

        // Positions from ordering.length onward are left untouched.
        for (int i=0; i<ordering.length; i++) {
            list.set(i, (T)temporary[i]);
        }
    }

    /**
     * Reorders the contents of an int array according to the order array.
     * The first ordering.length elements from the list should be reordered.
     * @param list the list to reorder. It is modified in place.
     * @param ordering ordering[i] specifies the index of the element that goes to position i in the final List.
     * @throws IllegalArgumentException if the list length is less than the ordering length
     */
    public static void reorder(int[] list, int[] ordering) {
        if (list == null) {
            return;
        }
        if (list.length < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length");
        }

        // This follows the same rules as the List version: every read and the duplicate check
        // happen before any write, and only the first ordering.length slots change.
        int[] temporary = new int[ordering.length];
        Set<Integer> indices = new HashSet<Integer>();
        for (int i=0;i<ordering.length;i++) {
            temporary[i] = list[ordering[i]];
            indices.add(ordering[i]);
        }
        if (indices.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }

        System.arraycopy(temporary, 0, list, 0, ordering.length);
    }

    /**
     * Reorders the contents of a char array according to the order array.
     * The first ordering.length elements from the list should be reordered.
     * @param list the list to reorder. It is modified in place.
     * @param ordering ordering[i] specifies the index of the element that goes to position i in the final List.
     * @throws IllegalArgumentException if the list length is less than the ordering length
     */
    public static void reorder(char[] list, int[] ordering) {
        if (list == null) {
            return;
        }
        if (list.length < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length");
        }

        char[] temporary = new char[ordering.length];
        Set<Integer> indices = new HashSet<Integer>();
        for (int i=0;i<ordering.length;i++) {
            temporary[i] = list[ordering[i]];
            indices.add(ordering[i]);
        }
        if (indices.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }

        System.arraycopy(temporary, 0, list, 0, ordering.length);
    }

    /**
     * Reorders the contents of a boolean array according to the order array.
     * The first ordering.length elements from the list should be reordered.
     * @param list the list to reorder. It is modified in place.
     * @param ordering ordering[i] specifies the index of the element that goes to position i in the final List.
     * @throws IllegalArgumentException if the list length is less than the ordering length
     */
    public static void reorder(boolean[] list, int[] ordering) {
        if (list == null) {
            return;
        }
        if (list.length < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length");
        }

        boolean[] temporary = new boolean[ordering.length];
        Set<Integer> indices = new HashSet<Integer>();
        for (int i=0;i<ordering.length;i++) {
            temporary[i] = list[ordering[i]];
            indices.add(ordering[i]);
        }
        if (indices.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }

        System.arraycopy(temporary, 0, list, 0, ordering.length);
    }

    /**
     * Reorders the contents of a byte array according to the order array.
     * The first ordering.length elements from the list should be reordered.
     * @param list the list to reorder. It is modified in place.
     * @param ordering ordering[i] specifies the index of the element that goes to position i in the final List.
     * @throws IllegalArgumentException if the list length is less than the ordering length
     */
    public static void reorder(byte[] list, int[] ordering) {
        if (list == null) {
            return;
        }
        if (list.length < ordering.length) {
            throw new IllegalArgumentException("List length cannot be less than the ordering array length. List.length=" + list.length + " ordering.length=" + ordering.length);
        }

        byte[] temporary = new byte[ordering.length];
        Set<Integer> indices = new HashSet<Integer>();
        for (int i=0;i<ordering.length;i++) {
            temporary[i] = list[ordering[i]];
            indices.add(ordering[i]);
        }
        if (indices.size() != ordering.length) {
            throw new IllegalArgumentException("ordering array must specify each index exactly once");
        }

        System.arraycopy(temporary, 0, list, 0, ordering.length);
    }


    private static String currentTimeString() {
        long time = SystemUtilities.currentTimeMillis();
        Date date = new Date(time);
        Formatter format = new Formatter();
        // %tk is the hour 0 to 23 without padding, and %< reuses the same Date, giving for example
        // "9:05:03.007".
        format.format("%tk:%<tM:%<tS.%<tL", date);
        return format.toString();
    }

    /**
     * Prints a line with the time and message. This is provided as a convenience for quickly printing messages for debugging
     * purposes and is thread-safe.
     *
     * <p>The message uses the {@link java.util.Formatter#format(String, Object...)} syntax. If you want to just print
     * something quickly you can call this with a single argument such as:
     *
     * <pre>{@code
     * GeneralUtilities.println("My debugging message");
     * }</pre>
     *
     *
     * @param format a format specifier
     * @param arguments other arguments depending on the format specifier
     */
    public static void println(String format, Object... arguments) {
        Formatter formatter = new Formatter();
        // With no arguments the message is still parsed as a format, so a literal '%' must be
        // written as "%%", or Formatter throws.
        formatter.format(format, arguments);
        StringBuilder message = new StringBuilder().append(currentTimeString()).append(' ').append(formatter).append(' ');
        // Offset 0 selects the nearest frame outside this class, which is the code that called
        // println.
        String extra = getTrailingMessage(0);
        int extraLength = extra.length();
        if(extraLength > 0) {
            int length = message.length();
            // Pads so the location ends near column CONSOLE_WIDTH. For example, with width 165, a
            // 40-character message and a 60-character location get 65 spaces. There are never
            // fewer than 3 spaces, so long messages still keep a gap.
            int spaces = CONSOLE_WIDTH - length - extraLength;
            if(spaces < 3) {
                spaces =3;
            }
            for(int i=0; i < spaces; i++) {
                message.append(" ");
            }
            message.append(extra);
        }
        // The line is built as one string, so it is written in a single println call.
        System.out.println(message);
    }

    private static String getTrailingMessage(int trailingMessageStackFrameOffset) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int index = 0;
        for (; index < stack.length; index++) {
            StackTraceElement frame = stack[index];
            String cname = frame.getClassName();
            // Frames are matched by this literal name, so it must equal this class's fully
            // qualified name or no location is found.
            if (cname.equals("com.nordedex.geneious.publicapi.utilities.GeneralUtilities")) {
                break;
            }
        }
        // Frames of this class are skipped. Each unit of the offset skips one further frame
        // outside it.
        for (; index < stack.length; index++) {
            StackTraceElement frame = stack[index];
            String cname = frame.getClassName();
            if(!cname.equals("com.nordedex.geneious.publicapi.utilities.GeneralUtilities")) {
                if(trailingMessageStackFrameOffset > 0) {
                    trailingMessageStackFrameOffset--;
                }
                else {
                    return formatAsClickableLinkInIntelliJ(frame);
                }
            }
        }
        // If no frame outside this class is found, the result is empty, and println then adds no
        // padding.
        return "";
    }

    private static String formatAsClickableLinkInIntelliJ(StackTraceElement frame) {
        // The method name is left empty. getFileName may be null and getLineNumber negative when
        // that information is unavailable.
        return "at "+frame.getClassName()+".("+frame.getFileName()+":"+frame.getLineNumber()+")";
    }
    
    private static final int CONSOLE_WIDTH;
    static {
        int width = 0;
        try {
            // A missing property makes parseInt throw NumberFormatException, so it falls back the
            // same way as an unparsable value.
            width = Integer.parseInt(System.getProperty("consoleWidth"));
        } catch (NumberFormatException e) {}
        // Zero, missing and non-numeric values all give 165. A negative width is kept, and
        // println's 3-space minimum still applies.
        if(width == 0) {
            width = 165;
        }
        CONSOLE_WIDTH = width;
    }
}
