package com.nordedex.geneious.common;

/**
 * Declares no fields or methods of its own.
 */
class AlignmentColumnProperties$EmptyMarker {
}
