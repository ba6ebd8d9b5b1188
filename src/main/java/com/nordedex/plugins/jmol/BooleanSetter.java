/*
 * A callback through which option checkboxes pass their new state to a preference setter.
 */
package com.nordedex.plugins.jmol;

public interface BooleanSetter {
    void setValue(boolean value);
}
