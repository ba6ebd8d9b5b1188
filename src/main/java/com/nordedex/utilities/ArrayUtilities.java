package com.nordedex.utilities;

/**
 * Some array utilities
 */
public class ArrayUtilities {
    /**
     * Compares two integer pairs.
     * @return less than 0 if (v1,u1) is less than (v2,u2), greater than 0 if (v1,u1) is greater than (v2,u2),
     * 0 if (v1,u1) is equal to (v2,u2)
     */
    private static int compareEntries(int v1, int u1, int v2, int u2) {
        int res = v1 - v2;
        if (res != 0)
            return res;
        else return u1 - u2;
    }
    /**
     * Sorts the _n array positions starting at start according to a.
     * In the case of any ties u is used to break them.
     */
    public static void sort(int a[], int u[], int start, int _n) {
        if (_n < 7) {	//insertion sort for fewer than 7 elements.
            for (int i=start; i<_n+start; i++)
                for (int j=i; j>start && (compareEntries(a[j-1], u[j-1], a[j], u[j])>0); j--)
                    swap(a, u, j, j-1);
            return;
        }

        // Pivot is the middle entry for exactly 7 elements, a median of three for 8 to 40, and a
        // median of three medians above 40; for _n = 50, d = 6.
        int pitch = start + (_n>>1);
        if (_n > 7) {
            int pi = start;
            int pn = start + _n-1;
            if (_n > 40) {	//get median of case for large sets (tukey's 9 point median)
                int d=_n/8;
                pi = medianIndex(a, u, pi, pi + d, pi + 2*d);
                pitch = medianIndex(a, u, pitch - d, pitch, pitch + d);
                pn = medianIndex(a, u, pn - 2*d, pn - d, pn);
            }
            pitch = medianIndex(a, u, pi, pitch, pn);
        }


        // Pivot is copied out because the partition swaps move the entry at pitch.
        int v = a[pitch];	//pivot value
        int val = u[pitch];
        int lowMatch = start;
        int startp = start;
        int n = start + _n-1;
        int endMatch = n;



        // Invariant: [start, lowMatch) equals the pivot, [lowMatch, startp) is smaller, (n,
        // endMatch] is larger and (endMatch, end] equals the pivot.
        while (true) {
            while (startp <= n && compareEntries(a[startp], u[startp], v, val)<=0) {
                if (compareEntries(a[startp], u[startp],v, val)==0)
                    swap(a, u, lowMatch++, startp);
                startp++;
            }
            while (n >= startp && compareEntries(a[n], u[n], v, val)>=0) {
                if (compareEntries(a[n], u[n], v, val)==0)
                    swap(a, u, n, endMatch--);
                n--;
            }
            if (startp > n)
                break; //done
            swap(a, u, startp++, n--);
        }
        int extraSpaceAvail = startp-lowMatch;
        int extraSpaceUsed = endMatch-n;


        n = start+_n;
        // Moves both runs of pivot-equal entries into the middle, swapping only the shorter of
        // each pair of adjacent blocks.
        int len = Math.min(lowMatch-start, startp-lowMatch);
        swapRuns(a, u, start, startp-len, len);

        len = Math.min(extraSpaceUsed, n-endMatch-1);

        swapRuns(a, u, startp, n-len, len);


        // Pivot-equal entries are already in place, so only the smaller and larger parts recurse.
        if (extraSpaceAvail > 1)
            sort(a, u, start, extraSpaceAvail);

        if (extraSpaceUsed > 1)
            sort(a, u, n-extraSpaceUsed, extraSpaceUsed);

    }
    private static void swap(int[] a, int[] u, int i1, int i2) {
        int t = a[i1];
        a[i1]=a[i2];
        a[i2]=t;
        t=u[i1];
        u[i1]=u[i2];
        u[i2]=t;
    }
    //swap len elements starting at i1 and i2
    private static void swapRuns(int[] a, int[] u, int i1, int i2, int len) {
        int i = 0;
        while (i++ < len)
            swap(a, u, i1++, i2++);

    }

    /**
     * Returns the index, not the value, of the median of three entries under the (a, u) order.
     */
    private static int medianIndex(int[] a, int[] u, int i1, int i2, int i3) {
        if (compareEntries(a[i1], u[i1], a[i2], u[i2])<0) {
            if (compareEntries(a[i2], u[i2], a[i3], u[i3])<0)
                return i2;
            else if (compareEntries(a[i1], u[i1], a[i3], u[i3])<0)
                return i3;
            else return i1;
        } else {
            if (compareEntries(a[i2], u[i2], a[i3], u[i3])>0)
                return i2;
            else if (compareEntries(a[i1], u[i1], a[i3], u[i3])>0)
                return i3;
            else return i1;
        }
    }

    /**
     * Sorts the n array positions starting at start according to a, breaking ties by b and then by c.
     * All three arrays are permuted together.
     */
    public static void sortTripleIntArrays(int[] a, int[] b, int[] c, int start, int n) {
        int end = start + n - 1;
        while (end - start >= 7) {
            int mid = start + ((end - start) >> 1);
            int pa = a[mid], pb = b[mid], pc = c[mid];
            int i = start, j = end;
            while (i <= j) {
                while (compareTriple(a, b, c, i, pa, pb, pc) < 0) i++;
                while (compareTriple(a, b, c, j, pa, pb, pc) > 0) j--;
                if (i <= j) {
                    swapTriple(a, b, c, i++, j--);
                }
            }
            // Recurse into the smaller part and loop on the larger, so the stack stays shallow.
            if (j - start < end - i) {
                sortTripleIntArrays(a, b, c, start, j - start + 1);
                start = i;
            } else {
                sortTripleIntArrays(a, b, c, i, end - i + 1);
                end = j;
            }
        }
        for (int i = start + 1; i <= end; i++) {
            for (int j = i; j > start && compareTriple(a, b, c, j - 1, a[j], b[j], c[j]) > 0; j--) {
                swapTriple(a, b, c, j, j - 1);
            }
        }
    }

    private static int compareTriple(int[] a, int[] b, int[] c, int i, int va, int vb, int vc) {
        if (a[i] != va) return a[i] < va ? -1 : 1;
        if (b[i] != vb) return b[i] < vb ? -1 : 1;
        if (c[i] != vc) return c[i] < vc ? -1 : 1;
        return 0;
    }

    private static void swapTriple(int[] a, int[] b, int[] c, int i1, int i2) {
        swap(a, b, i1, i2);
        int t = c[i1];
        c[i1] = c[i2];
        c[i2] = t;
    }

    /**
     * @return a copy of the first length entries of array (padded with nulls if longer), of the same array type
     */
    public static <T> T[] copyOf(T[] array, int length) {
        return java.util.Arrays.copyOf(array, length);
    }
}
