/*
 * Adds a human-readable description to a file name filter.
 */
package com.nordedex.utilities;

import java.io.FilenameFilter;

public interface FileUtils$LoadFileNameFilter extends FilenameFilter {
        String getDescription();
    }
