/*
 * Stand-in for org.virion.jam.controlpanels.ControlPalette: Debian's
 * jam.controlpalettes.ControlPalette (jam.jar) under the old jam name, plus setupControls().
 */
package org.virion.jam.controlpanels;

public interface ControlPalette extends jam.controlpalettes.ControlPalette {

    /**
     * Sets up the controls of the controllers added so far; done by jam's initialize().
     */
    default void setupControls() {
        initialize();
    }
}
