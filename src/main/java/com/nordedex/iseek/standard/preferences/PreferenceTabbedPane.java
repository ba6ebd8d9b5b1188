package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.geneious.common.logs.Logs;

import java.awt.Component;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTabbedPane;

/**
 * Tabbed container with one tab per preference pane, each tab identified by its title.
 * selectService picks the tab whose title matches the given service or its nearest ancestor. If
 * none matches, it falls back to the title that saveSelectedPage last stored in user preferences
 * under "selectedPage". Every pane passed in must also be a Swing Component.
 */
public class PreferenceTabbedPane extends JTabbedPane {
    /**
     * Static, so all instances read and write the same remembered page.
     */
    private static Preferences prefs = Preferences.userNodeForPackage(PreferenceTabbedPane.class);

    public PreferenceTabbedPane() {
        super();
        // Wrapping puts overflowing tabs on extra rows instead of scrolling them.
        setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
    }

    public PreferenceTabbedPane(List<PreferencePane> panes) {
        this();
        populateTabs(panes);
    }

    public final void populateTabs(List<PreferencePane> panes) {
        // Clearing first lets the same pane be repopulated without duplicate tabs.
        removeAll();
        for (PreferencePane pane : panes) {
            // Each pane is cast to Component, so every pane passed in must also be a Swing
            // component.
            addTab(pane.getTitle(), pane.getIcon(), (Component) pane);
        }
    }

    public final void selectService(ServiceWrapper currentService) {
        //robust routine to figure out which pane to display
        ServiceWrapper sw = currentService;
        // The nearest service up the parent chain wins. Example: a service without its own tab,
        // whose parent is named General, selects the General tab.
        while(sw != null) {
            //select the corresponding tab
            for(int i = 0; i < getTabCount(); i++) {
                if(getTitleAt(i).equals(sw.getName())) {
                    Logs.logFineSilently("select service ="+sw.getName());
                    setSelectedIndex(i);
                    return;
                }
            }

            sw = sw.getParent();
        }

        //if it isn't possible to choose a tab from the current service, choose the one chosen in the last session
        String lastPaneName = prefs.get("selectedPage", "");
        for(int i = 0; i < getTabCount(); i++) {
            if(getTitleAt(i).equals(lastPaneName)) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    public final void saveSelectedPage() {
        int i = getSelectedIndex();
        // getSelectedIndex returns -1 when there are no tabs, and then nothing is stored.
        if(i >= 0) {
            String pageTitle = getTitleAt(i);
            prefs.put("selectedPage", pageTitle);
        }
    }
}
