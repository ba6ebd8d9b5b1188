/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.nordedex.iseek.application;

class PlaceholderResult {
}
