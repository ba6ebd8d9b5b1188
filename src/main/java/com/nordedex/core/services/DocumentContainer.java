package com.nordedex.core.services;

/**
 * A panel that shows documents, and so can filter them.
 */
public interface DocumentContainer extends FilterTarget {
}
