/*
 * Declares an empty class with no fields or methods.
 */
package com.nordedex.utilities;

public class MemoryBlock {
}
