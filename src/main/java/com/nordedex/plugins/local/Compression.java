/*
 * Package-private set of three compression choices: none, ZIP or GZIP.
 */
package com.nordedex.plugins.local;

enum Compression {
    NONE,
    ZIP,
    GZIP
}
