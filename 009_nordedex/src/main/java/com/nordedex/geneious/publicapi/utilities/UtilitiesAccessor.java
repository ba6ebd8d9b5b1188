package com.nordedex.geneious.publicapi.utilities;

import java.util.function.Function;

/**
 * This class exists to facilitate access to some required internal utility methods.
 */
public class UtilitiesAccessor {
    /**
     * The key text is matched exactly, so code that looks this value up must use the same string.
     */
    public static final String POPUP_MAXIMUM_ROW_COUNT_KEY = "Popup.maximumRowCount";

    /**
     * @see CallSoon#freeUpMemory()
     * @see GarbageCollectionNotifier#freeUpMemory()
     */
    public static void freeUpMemory() {
        // The two calls are independent, and both are made on every call, whatever either one
        // does.
        CallSoon.freeUpMemory();
        GarbageCollectionNotifier.freeUpMemory();
    }

    /**
     * @see SystemUtilities#setAvailableMemoryTooLowThreshold(int)
     */
    public static void setAvailableMemoryTooLowThreshold(final int value) {
        SystemUtilities.setAvailableMemoryTooLowThreshold(value);
    }

    /**
     * @see SystemUtilities#getAvailableMemoryTooLowThreshold()
     */
    public static int getAvailableMemoryTooLowThreshold() {
        return SystemUtilities.getAvailableMemoryTooLowThreshold();
    }

    /**
     * @see SystemUtilities#getInstalledOSArchitecture()
     */
    public static String getInstalledOSArchitecture() {
        return SystemUtilities.getInstalledOSArchitecture();
    }

    /**
     * Returns a constant. Any code that names or recognises these threads by this prefix relies on
     * the exact text, including the trailing space.
     */
    public static String getDelayDialogBackgroundThreadNamePrefix() {
        return "Delay Dialog Background Thread: ";
    }

    public static boolean isInvokeAndWaitingFromDelayDialogBackgroundThread() {
        return ThreadUtilities.isInvokeAndWaitingFromDelayDialogBackgroundThread();
    }

    /**
     * Clear the cache of loaded icon URLs.
     *
     * @see IconUtilities#clearIconUrlCache()
     */
    public static void clearIconUrlCache() {
        IconUtilities.clearIconUrlCache();
    }

    /**
     * @see SystemUtilities#disableGarbageCollectionMonitor()
     */
    public static boolean disableGarbageCollectionMonitor() {
        return SystemUtilities.disableGarbageCollectionMonitor();
    }

    /**
     * @see SystemUtilities#hasSetupGarbageCollectionMonitor()
     */
    public static boolean hasSetupGarbageCollectionMonitor() {
        return SystemUtilities.hasSetupGarbageCollectionMonitor();
    }

    /**
     * @see FileUtilities#deleteTempFilesToBeDeletedWhenNoLongerReferenced()
     */
    public static void deleteTempFilesToBeDeletedWhenNoLongerReferenced() {
        FileUtilities.deleteTempFilesToBeDeletedWhenNoLongerReferenced();
    }

    /**
     * Sets the Runnable decorator
     *
     * @param runnableWrapper a wrapper function to wrap Runnables in
     */
    public static void setRunnableDecorator(Function<Runnable, Runnable> runnableWrapper) {
        // The wrapper is passed straight through. ThreadUtilities decides how it is applied and
        // whether null is accepted.
        ThreadUtilities.setRunnableDecorator(runnableWrapper);
    }
}
