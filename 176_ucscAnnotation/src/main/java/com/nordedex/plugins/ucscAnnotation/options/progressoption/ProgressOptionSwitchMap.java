/*
 * Builds a table that maps each progress-state constant's ordinal to a fixed index from 1 to 4.
 */
package com.nordedex.plugins.ucscAnnotation.options.progressoption;

/**
 * Maps each {@link ProgressState.StateEnum} constant to a fixed switch index.
 */
class ProgressOptionSwitchMap {

    /**
     * Sized to the number of enum constants when the class loads; any constant not assigned below
     * keeps the default 0.
     */
    static final int[] stateOrdinals = new int[ProgressState.StateEnum.values().length];

    static {
        // Each assignment has its own try, so a constant missing from the enum at run time
        // (NoSuchFieldError) skips only that entry and the rest of the table is still filled.
        try {
            stateOrdinals[ProgressState.StateEnum.NotStarted.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }


        try {
            stateOrdinals[ProgressState.StateEnum.IndeterminateProgress.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }


        try {
            stateOrdinals[ProgressState.StateEnum.KnownProgress.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }


        try {
            stateOrdinals[ProgressState.StateEnum.Finished.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

    }
}
