/*
 * Stand-in for org.virion.jam.panels.ActionPanel: hands on to Debian's jam.panels.ActionPanel
 * (jam.jar), a row of add / remove / action buttons.
 */
package org.virion.jam.panels;

public class ActionPanel extends jam.panels.ActionPanel {

    public ActionPanel() {
        super();
    }
}
