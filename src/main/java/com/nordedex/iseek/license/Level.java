/*
 * Ranks license levels. Each constant's description, and so its toString, is the same
 * Program.name() value.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;

enum Level {
    Standard(Program.name()),
    Pro(Program.name()),
    Premium(Program.name()),
    ;
    private final String description;

    Level(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
