/*
 * Holds the chosen files plus the index of the chosen filter.
 */
package com.nordedex.utilities;

import java.io.File;

public interface FileUtils$UserSelectedFiles {
        File[] getFiles();

        int getFilterIndex();
    }
