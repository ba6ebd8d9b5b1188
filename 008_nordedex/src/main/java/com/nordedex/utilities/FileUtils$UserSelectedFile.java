/*
 * Holds one chosen file plus the index of its filter.
 */
package com.nordedex.utilities;

import java.io.File;

public interface FileUtils$UserSelectedFile {
        File getFile();

        int getFilterIndex();
    }
