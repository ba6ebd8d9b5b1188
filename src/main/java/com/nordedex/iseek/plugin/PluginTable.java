/*
 * Lists the plugin versions the download feed offers in a two-column table: a check box column
 * headed by the control's label, and the plugin's name, optionally with version and description.
 * downloadAvailablePluginInformation reads and filters the feed on a new thread, then hands the
 * result to setPlugins on the Swing event thread. setPlugins replaces the rows and resets every
 * pick to false. The plugins list fixes row order, and the states map holds the picks in that same
 * order. The inner model reads both, and its check box edits update states and notify the state
 * listeners.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.virion.jam.util.SimpleListener;

/**
 * A table of the plugins offered by the plugin feed, each with a check box to pick it.
 */
public class PluginTable extends GPanel {

    /**
     * What is done with the picked plugins; its name heads the check box column.
     */
    public enum PluginControl {
        /**
         * The only constant; its label becomes the heading of column 0 through getColumnName.
         */
        INSTALL("Install");

        private final String label;

        PluginControl(String label) {
            this.label = label;
        }
    }

    private final boolean showDescriptions;
    private final PluginControl control;
    private final boolean hideInstalled;
    private final boolean includeBetas;
    private final PluginDownloadManager.AnnouncementType announcementType;
    private final boolean newestFirst;
    /**
     * Row i of the table is plugins.get(i); setPlugins fills states from the same list, so both
     * keep the same order and descriptors.
     */
    private final List<DownloadablePlugins.PluginDescriptor> plugins = new ArrayList<DownloadablePlugins.PluginDescriptor>();
    private final Map<DownloadablePlugins.PluginDescriptor, Boolean> states = new LinkedHashMap<DownloadablePlugins.PluginDescriptor, Boolean>();
    private final List<SimpleListener> stateChangedListeners = new ArrayList<SimpleListener>();
    private final AbstractTableModel model = new PluginTableModel();
    private final JLabel status = new JLabel();

    /**
     * @param showDescriptions each row shows the plugin's version and description under its name
     * @param hideInstalled    plugins already loaded are not offered
     * @param includeBetas     beta versions may be offered
     * @param announcementType CHECK_FOR_EXCITING_ONLY offers only noteworthy plugins, anything else all of them
     * @param newestFirst      the newest plugins come first, else they are sorted by name
     */
    public PluginTable(boolean showDescriptions, PluginControl control, boolean hideInstalled, boolean includeBetas,
                       PluginDownloadManager.AnnouncementType announcementType, boolean newestFirst) {
        super(new BorderLayout(5, 5));
        this.showDescriptions = showDescriptions;
        this.control = control;
        this.hideInstalled = hideInstalled;
        this.includeBetas = includeBetas;
        this.announcementType = announcementType;
        this.newestFirst = newestFirst;
        JTable table = new JTable(model);
        if (showDescriptions) {
            // Makes room for the two-line HTML cell built in getValueAt; a default height of 16
            // pixels becomes 48.
            table.setRowHeight(table.getRowHeight() * 3);
        }
        // Caps the check box column at 60 pixels so the name column gets the rest of the width.
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
    }

    /**
     * Fills the table in the background with the plugins the feed offers.
     */
    public void downloadAvailablePluginInformation() {
        // Set on the calling thread before the read starts; setPlugins clears it unless nothing is
        // offered.
        status.setText("Reading the available plugins...");
        new Thread("Available plugins") {
            public void run() {
                // The feed read and filtering run here, off the event thread, so the table stays
                // responsive meanwhile.
                final List<DownloadablePlugins.PluginDescriptor> offered = getOfferedPlugins(PluginDownloadManager.getDownloadablePlugins());
                // setPlugins changes the lists the model reads and fires table events, so it must
                // run on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setPlugins(offered);
                    }
                });
            }
        }.start();
    }

    private List<DownloadablePlugins.PluginDescriptor> getOfferedPlugins(DownloadablePlugins available) {
        // Stays empty when hideInstalled is false, so the contains check below then never skips a
        // plugin.
        Set<String> installed = new HashSet<String>();
        if (hideInstalled) {
            for (GeneiousPlugin plugin : PluginManager.getLoadedPlugins()) {
                // Loaded plugins are matched by class name against each feed entry's getClassName.
                installed.add(plugin.getClass().getName());
            }
        }
        // Sorts a copy, so the order here affects only the offered list.
        List<DownloadablePluginInformation> sorted = new ArrayList<DownloadablePluginInformation>(available.getPlugins());
        Collections.sort(sorted, new Comparator<DownloadablePluginInformation>() {
            public int compare(DownloadablePluginInformation a, DownloadablePluginInformation b) {
                // Newest first compares b to a, giving descending release dates; otherwise names
                // compare case-insensitively, so "alpha" comes before "Beta", where a plain
                // compareTo would put "Beta" first.
                return newestFirst ? b.getReleaseDate().compareTo(a.getReleaseDate()) : a.getName().compareToIgnoreCase(b.getName());
            }
        });
        List<DownloadablePlugins.PluginDescriptor> offered = new ArrayList<DownloadablePlugins.PluginDescriptor>();
        for (DownloadablePluginInformation plugin : sorted) {
            if (installed.contains(plugin.getClassName())
                    || (announcementType == PluginDownloadManager.AnnouncementType.CHECK_FOR_EXCITING_ONLY && !plugin.isNoteWorthy())) {
                continue;
            }
            // A plugin with no version to offer under these settings (null) is left out of the
            // table.
            DownloadablePluginInformation.PluginVersion version = plugin.findLatestVersion(includeBetas, false);
            if (version != null) {
                offered.add(new DownloadablePlugins.PluginDescriptor(version));
            }
        }
        return offered;
    }

    private void setPlugins(List<DownloadablePlugins.PluginDescriptor> offered) {
        // Replacing rather than merging drops any picks made before a reload.
        plugins.clear();
        plugins.addAll(offered);
        states.clear();
        for (DownloadablePlugins.PluginDescriptor plugin : offered) {
            states.put(plugin, false);
        }
        // An empty string clears the "Reading..." message once plugins are shown.
        status.setText(offered.isEmpty() ? "No plugins are available." : "");
        // The table is redrawn before listeners run, so a listener reading the states sees the new
        // rows.
        model.fireTableDataChanged();
        fireStateChanged();
    }

    /**
     * The listener is notified whenever a plugin is picked or unpicked, or the plugins change.
     */
    public void addStateChangedListener(SimpleListener listener) {
        stateChangedListeners.add(listener);
    }

    /**
     * Listeners run in the order they were added, on the thread that changed the state; here that
     * is always the event thread.
     */
    private void fireStateChanged() {
        for (SimpleListener listener : stateChangedListeners) {
            listener.objectChanged();
        }
    }

    /**
     * @return each offered plugin, in table order, and whether it is picked
     */
    public Map<DownloadablePlugins.PluginDescriptor, Boolean> getDownloadablePluginStates() {
        // A copy, so callers cannot change the table's picks; LinkedHashMap keeps table order. The
        // map is empty until the first load finishes.
        return new LinkedHashMap<DownloadablePlugins.PluginDescriptor, Boolean>(states);
    }

    private class PluginTableModel extends AbstractTableModel {
        public int getRowCount() {
            return plugins.size();
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? control.label : "Plugin";
        }

        public Class<?> getColumnClass(int column) {
            // Boolean.class makes JTable draw and edit column 0 as a check box.
            return column == 0 ? Boolean.class : String.class;
        }

        public boolean isCellEditable(int row, int column) {
            // Only the pick is editable, so setValueAt only ever receives column 0.
            return column == 0;
        }

        public Object getValueAt(int row, int column) {
            DownloadablePlugins.PluginDescriptor plugin = plugins.get(row);
            DownloadablePluginInformation information = plugin.getVersion().getPlugin();
            if (column == 0) {
                return states.get(plugin);
            }
            if (!showDescriptions) {
                return information.getName();
            }
            // With showDescriptions, a plugin "Aligner" at version "1.2" shows "Aligner" in bold
            // followed by 1.2, with its description on a second line.
            return "<html><b>" + information.getName() + "</b> " + plugin.getVersion().getVersion() + "<br>" + information.getDescription() + "</html>";
        }

        public void setValueAt(Object value, int row, int column) {
            // The value is the Boolean the check box editor produced; listeners are told after the
            // map changes.
            states.put(plugins.get(row), (Boolean) value);
            fireStateChanged();
        }
    }
}
