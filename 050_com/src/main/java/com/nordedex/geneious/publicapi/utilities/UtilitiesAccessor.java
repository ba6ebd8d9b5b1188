package com.nordedex.geneious.publicapi.utilities;

/**
 * Accesses low-level package protected methods and classes in the com.nordedex.geneious.publicapi.utilities package.
 *
 * @see com.nordedex.geneious.publicapi.utilities.SystemUtilities
 */
public class UtilitiesAccessor {

    /**
     * Tries to free up memory by flushing pending work and triggering a garbage collection.
     */
    public static void freeUpMemory() {
        CallSoon.d();
        GarbageCollectionNotifier.a();
    }

    /**
     * Sets the threshold of available memory for out of memory warnings.
     *
     * @param threshold The amount of available memory when the warning will be displayed
     */
    public static void setAvailableMemoryTooLowThreshold(int threshold) {
        // The threshold is passed through as given; no range check is made here.
        SystemUtilities.a(threshold);
    }

    /**
     * @return The amount of available memory when the warning will be displayed
     */
    public static int getAvailableMemoryTooLowThreshold() {
        // Returns whatever SystemUtilities currently holds, including a value set through the
        // setter above.
        return SystemUtilities.a();
    }

}
