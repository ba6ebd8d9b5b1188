package com.nordedex.iseek.gui;

/**
 * Why the viewers panel is clearing its current viewers; decides the wording of the prompt to
 * save unsaved changes.
 */
public enum NoLongerViewedReason {
    NO_SPECIFIC_REASON,
    /** A newly generated document is about to be shown in place of the current one. */
    DOCUMENT_GENERATED
}
