/*
 * Preference page that lists every available plugin in a sortable table where the user ticks
 * plugins on or off. buildPanel rebuilds the whole panel on each call and snapshots
 * PluginManager's plugins into the plugins array. The table model, the row tooltip and
 * applyChanges all share that array. Edits stay in the PluginSummary objects until applyChanges
 * pushes each flag to PluginManager, so buildPanel must run before applyChanges. The table sits
 * behind a TableSorter, which is why view rows are mapped back to model rows before the array is
 * indexed.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.Program;
import com.nordedex.iseek.gui.xjam.TableSorter;
import com.nordedex.iseek.plugin.InstalledPlugin;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class PluginsPreferencePane extends AbstractPreferencePane {
    private ArrayList checkboxes;
    public PluginSummary[] plugins;


    public PluginsPreferencePane(String name) {
        super(name);
    }

    public final Icon getIcon() {
        return GuiUtils.getIcon("pluginOrange.png").getIcon16();
    }

    public final void buildPanel() {
        // Clearing first stops repeated builds from stacking a second copy of every component.
        removeAll();
        setLayout(new BorderLayout());
        JTextArea instructions = new JTextArea("Plugins are optional modules that are not required in order for "+ Program.getProgramName() +" to function. Plugins may be created by third-party software vendors to provide additional features. Use this page to enable/disable plugins.");
        instructions.setLineWrap(true);
        instructions.setWrapStyleWord(true);
        instructions.setFont(getFont());
        instructions.setEditable(false);
        instructions.setOpaque(false);
        add(instructions, BorderLayout.NORTH);

        Collection plugc = PluginManager.getAvailablePlugins();
        // The array is sized to the collection, and i follows the collection's iteration order.
        plugins = new PluginSummary[plugc.size()];
        int i = 0;
        for(Object plugo : plugc) {
            plugins[i++] = new PluginSummary((InstalledPlugin) plugo);
        }

        PluginTableModel model = new PluginTableModel(plugins);
        TableSorter sorter = new TableSorter(model);

        final JTable table = new JTable(sorter) {
            @Override
            public final JTableHeader createDefaultTableHeader() {
                // The header tooltip repeats the column title, which helps when a narrow column
                // cuts it off.
                return new JTableHeader(columnModel) {
                    @Override
                    public final String getToolTipText(MouseEvent e) {
                        Point p = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(p.x);
                        TableColumn c = columnModel.getColumn(index);
                        return (String)c.getHeaderValue();
                    }
                };
            }

            @Override
            public final String getToolTipText(MouseEvent e) {
                Point p = e.getPoint();
                int row = rowAtPoint(p);
                // map the view row to the model row
                int row2 = sorter.modelIndex(row);
                // Sorting reorders the view, so indexing with the raw view row would describe the
                // wrong plugin.
                PluginSummary plug = plugins[row2];

                String tip = "<html><b>"+plug.name+"</b><br>";
                tip += "Description: "+plug.description+"<br>";
                tip += "Author(s): "+plug.authors+"<br>";
                tip += "Version: "+plug.version+"<br>";
                tip += "Filename: "+plug.pluginClassName+"</html>";
                return tip;
            }
        };
        sorter.setTableHeader((JTableHeader)table.getTableHeader());
        // The table opens sorted on column 1, the plugin name, with sorting status 1.
        sorter.setSortingStatus(1, 1);

        // The loop runs over six columns, matching the model's fixed column count.
        for(int i2 = 0; i2 < 6; i2++) {
            TableColumn c = table.getColumnModel().getColumn(i2);

            if(i2 == 0) {
                c.setPreferredWidth(30);
            } else if(i2 == 1) {
                // The name column gets the widest name in the table font plus 10 px, at least 50
                // and at most 200. Example: names measuring 120 and 260 px give 130 and 270, so
                // the max is 270, which is capped to 200.
                int width = 50;
                for (PluginSummary plugin : plugins) {
                    String name = plugin.name;
                    FontMetrics metrics = table.getFontMetrics(table.getFont());
                    int newWidth = metrics.stringWidth(name) + 10;
                    width = Math.max(newWidth, width);
                }
                if (width > 200) {
                    width = 200;
                }
                // The minimum width keeps the user from shrinking the column below the longest
                // name, up to the cap.
                c.setMinWidth(width);
                c.setWidth(width);
            } else if(i2 == 2) {
                c.setPreferredWidth(400);
            } else if(i2 == 3) {
                c.setPreferredWidth(100);
            } else if(i2 == 4) {
                // sizeWidthToFit sizes the version column to the preferred width of its header
                // renderer.
                table.getColumnModel().getColumn(4).sizeWidthToFit();
            } else {
                c.setPreferredWidth(100);
            }
        }
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public final boolean applyChanges() {
        // Every plugin's flag is written back whether or not it changed.
        for (PluginSummary plugin : plugins) {
            PluginManager.setPluginEnabled(plugin.pluginClassName, plugin.enabled);
        }

        // Always returns true, so this page never keeps the dialog from closing on OK.
        return true;
    }

    @Override
    public final boolean isReadOnly() {
        return false;
    }

}
