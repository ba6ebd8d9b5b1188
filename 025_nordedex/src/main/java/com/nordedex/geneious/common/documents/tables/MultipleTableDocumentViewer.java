/*
 * Shows one table of a MultipleTableDocument at a time, with a selector panel in the toolbar and
 * actions to export the current table or all of them. The view is built lazily on the first
 * getComponent call. Each table's GTable and scroll component are created the first time that
 * table is selected and cached by name, so switching back reuses them. The action provider reads
 * options, optionsPanel and tables, which only exist once getComponent has run.
 */
package com.nordedex.geneious.common.documents.tables;

import com.nordedex.components.TableComponents;
import com.nordedex.geneious.common.TableExporter;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class MultipleTableDocumentViewer extends DocumentViewer {

    private AnnotatedPluginDocument document;
    private JPanel panel;
    private JPanel optionsPanel;
    private List<SingleTableDocument> tables;
    /**
     * Both caches are keyed by table name; findTable returns the first table with a given name, so
     * tables with equal names share one cache entry.
     */
    private Map<String, GTable> tablesByName = new HashMap<>();
    private Map<String, JComponent> componentsByName = new HashMap<>();
    private MultipleTableDocumentViewerOptions options;

    public MultipleTableDocumentViewer(AnnotatedPluginDocument document) {
        this.document = document;
    }

    public JComponent getComponent() {
        // Built once; later calls return the same panel.
        if (panel == null) {
            MultipleTableDocument doc = (MultipleTableDocument) document.getDocumentOrCrash();
            tables = doc.getTables();
            List<String> names = tables.stream().map(SingleTableDocument::getName).collect(Collectors.toList());

            options = new MultipleTableDocumentViewerOptions(
                    names,
                    doc.getDefaultSelectedTableName(),
                    doc.getTableSelectorLabel(),
                    doc.getSecondaryTableSelectorLabel()
            );

            optionsPanel = options.getPanel();
            panel = new JPanel(new BorderLayout());
            showSelectedTable();
            // The listener is added after the first display, which uses the default selection.
            options.addSelectionListener(this::showSelectedTable);
        }
        return panel;
    }

    private void showSelectedTable() {
        // With no tables the panel is left empty.
        if (!options.hasTables()) {
            return;
        }
        SingleTableDocument tableDoc = findTable(options.getSelectedTableName());
        JComponent component = componentsByName.get(tableDoc.getName());
        if (component == null) {
            GTable table = getTable(tableDoc);
            component = TableComponents.createTableComponent(table);
            componentsByName.put(tableDoc.getName(), component);
        }
        // Replaces whatever table was shown with the selected one.
        panel.removeAll();
        panel.add(component, BorderLayout.CENTER);
        panel.doLayout();
    }

    private GTable getTable(SingleTableDocument tableDoc) {
        // Creates each GTable at most once, so the export actions work on the same instance that
        // is displayed.
        return tablesByName.computeIfAbsent(tableDoc.getName(), k -> tableDoc.createTable());
    }

    private SingleTableDocument findTable(String name) {
        for (SingleTableDocument table : tables) {
            if (table.getName().equals(name)) {
                return table;
            }
        }
        // A selected name that matches no table is a hard error.
        throw new IllegalStateException("Can't find " + name);
    }

    public ActionProvider getActionProvider() {
        return new ActionProvider() {
            @Override
            public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents() {
                List<GeneiousActionToolbar.CustomToolbarComponent> components = new ArrayList<>();
                components.add(
                        new GeneiousActionToolbar.CustomToolbarComponent("tableName",  optionsPanel, 0, false, true)
                );
                return components;
            }

            @Override
            public List<GeneiousAction> getOtherActions() {
                GeneiousAction exportActionCurrent = new GeneiousAction(TableExporter.createExportOptions(false)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        String name = options.getSelectedTableName();
                        // The current table is already cached because showSelectedTable built it.
                        // ':' in the table name becomes '-' in the export name, e.g. document
                        // "Run" with table "A:B" gives "Run-A-B".
                        TableExporter.createExportAction(tablesByName.get(name), document.getName() + "-" + name.replace(':', '-')).actionPerformed(e);
                    }
                };
                GeneiousAction exportActionAll = new GeneiousAction(TableExporter.createExportOptions(true)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // make sure every table has been created before exporting them all
                        for (SingleTableDocument table : tables) {
                            getTable(table);
                        }
                        TableExporter.createExportAction(tablesByName, document.getName()).actionPerformed(e);
                    }
                };

                // With no tables, both export actions are disabled.
                if (!options.hasTables()) {
                    exportActionAll.setEnabled(false);
                    exportActionCurrent.setEnabled(false);
                }

                return Arrays.asList(exportActionAll, exportActionCurrent);
            }
        };
    }
}
