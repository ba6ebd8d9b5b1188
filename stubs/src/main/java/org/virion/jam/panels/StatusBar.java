/*
 * Stand-in for org.virion.jam.panels.StatusBar: hands on to Debian's jam.panels.StatusBar
 * (jam.jar).
 */
package org.virion.jam.panels;

public class StatusBar extends jam.panels.StatusBar {

    public StatusBar(String initialText) {
        super(initialText);
    }
}
