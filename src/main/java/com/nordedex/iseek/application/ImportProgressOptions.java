/*
 * Mutable option holder for an import's progress display; each public setter returns this so calls
 * can be chained. The fields are package-private and read directly by code in the same package.
 * Defaults are the title "Importing Documents", a null subfolder filter and all flags false.
 */
package com.nordedex.iseek.application;

import java.util.Set;

public class ImportProgressOptions {
    /**
     * Unlike the other options, name has only a package-private setter that does not return this.
     */
    private String name;
    boolean showProgress;
    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    Set<String> subfolderFilter = null;
    String title = "Importing Documents";
    boolean allowCancel;
    boolean openAfterImport;
    boolean selectAfterImport;

    public ImportProgressOptions setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    public ImportProgressOptions setAllowCancel(boolean allowCancel) {
        this.allowCancel = allowCancel;
        return this;
    }

    public ImportProgressOptions setOpenAfterImport(boolean openAfterImport) {
        this.openAfterImport = openAfterImport;
        return this;
    }

    public ImportProgressOptions setSelectAfterImport(boolean selectAfterImport) {
        this.selectAfterImport = selectAfterImport;
        return this;
    }

    public ImportProgressOptions setSubfolderFilter(Set<String> subfolderFilter) {
        this.subfolderFilter = subfolderFilter;
        return this;
    }

    public ImportProgressOptions setTitle(String title) {
        this.title = title;
        return this;
    }
}
