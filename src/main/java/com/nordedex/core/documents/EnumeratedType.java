/*
 * Declares an empty public class with no fields or methods.
 */
package com.nordedex.core.documents;

public class EnumeratedType {
}
