/*
 * Stand-in for com.install4j.runtime.util.PrimitiveWrapper, part of the installer host (install4j)
 * that no registry serves: boxes a script's result.
 */
package com.install4j.runtime.util;

public class PrimitiveWrapper {

    private PrimitiveWrapper() {
    }

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
