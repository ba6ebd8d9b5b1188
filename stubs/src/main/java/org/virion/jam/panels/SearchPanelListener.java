/*
 * Stand-in for org.virion.jam.panels.SearchPanelListener: Debian's jam.panels.SearchPanelListener
 * (jam.jar) under the old jam name.
 */
package org.virion.jam.panels;

public interface SearchPanelListener extends jam.panels.SearchPanelListener {
}
