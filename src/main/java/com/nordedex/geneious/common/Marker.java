/*
 * Declares an empty package-private interface with no members.
 */
package com.nordedex.geneious.common;

interface Marker {}
