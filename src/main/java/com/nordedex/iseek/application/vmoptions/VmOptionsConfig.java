/*
 * Pairs the lines read from a JVM options file with the location they were read from.
 */
package com.nordedex.iseek.application.vmoptions;

import java.util.List;

/**
 * Represents a set of JVM options.
 */
public class VmOptionsConfig {

    public final VmOptionsLocation location;
    public final List<String> options;

    public VmOptionsConfig(VmOptionsLocation location, List<String> options) {
        this.location = location;
        this.options = options;
    }
}
