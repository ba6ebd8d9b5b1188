/*
 * Declares a package-private class with no fields or methods.
 */
package com.nordedex.geneious.common.consensusSequence;

class EmptyHolder {
}
