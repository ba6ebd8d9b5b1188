/*
 * Names a JVM options file and whether it is the custom or in-use file rather than a default.
 */
package com.nordedex.iseek.application.vmoptions;

import java.io.File;

public class VmOptionsLocation {
    public final File file;
    public final boolean inUse;

    public VmOptionsLocation(File file, boolean inUse) {
        this.file = file;
        this.inUse = inUse;
    }
}
