/*
 * Stand-in for org.virion.jam.panels.SearchPanel: hands on to Debian's jam.panels.SearchPanel
 * (jam.jar), a search text field that tells its listeners of the text typed.
 */
package org.virion.jam.panels;

import javax.swing.JPopupMenu;

public class SearchPanel extends jam.panels.SearchPanel {

    public SearchPanel(String emptyLabel, JPopupMenu popup, boolean continuousSearch) {
        super(emptyLabel, popup, continuousSearch);
    }
}
