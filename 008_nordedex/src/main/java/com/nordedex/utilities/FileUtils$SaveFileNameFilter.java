/*
 * Extends the load filter with an extension to append when saving.
 */
package com.nordedex.utilities;

public interface FileUtils$SaveFileNameFilter extends FileUtils$LoadFileNameFilter {
        String getDefaultExtension();
    }
