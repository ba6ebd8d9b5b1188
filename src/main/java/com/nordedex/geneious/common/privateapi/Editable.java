package com.nordedex.geneious.common.privateapi;

/**
 * Marks a service whose documents the user may change in place.
 */
public interface Editable {
}
