/*
 * Stand-in for org.virion.jam.panels.StatusListener: Debian's jam.panels.StatusListener (jam.jar)
 * under the old jam name.
 */
package org.virion.jam.panels;

public interface StatusListener extends jam.panels.StatusListener {
}
