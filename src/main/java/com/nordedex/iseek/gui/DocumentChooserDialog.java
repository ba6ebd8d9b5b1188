/*
 * Builds and shows a modal "Select Documents" dialog that switches between a flat table and a
 * folder tree-table of the documents held in a DocumentSearchCache. A cache listener keeps the
 * sorted document list current and pushes it into whichever views exist. Until the cache has
 * searched the whole database, an animated waiting label stands in for the table. The folder
 * checkbox state and tree expansion are saved per document class in user preferences, and the
 * chosen button is turned into selectedOption. showDialog creates the views, so setSelectedOption
 * only updates them after the dialog has been shown.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.virion.jam.util.SimpleListener;

/**
 * A container for all the components that are used to select a set of documents.
 */

public class DocumentChooserDialog {
    /**
     * Starts empty and is replaced by the cache's list each time the cache reports an update.
     */
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

    private DocumentType documentType;
    
    private List<AnnotatedPluginDocument> preselectedDocuments;

    private List<DocumentField> documentFields;

    /**
     * "Use All" is offered only when both this flag and allowEmpty are true.
     */
    private boolean allowUseAll;

    private final boolean allowEmpty;

    /**
     * Stays null until a "Select" or "Use All" result or a call to setSelectedOption.
     */
    private DocumentSelectionOption.FolderOrDocuments selectedOption;

    private DocumentChooserTreeTable treeTable;
    private DocumentChooserComponent tableComponent;

    private JCheckBox showInFoldersCheckBox;

    private final DocumentSearchCache<OligoSequenceDocument> documentCache;

    /**
     * Twelve animation frames, loaded once by numbered file name.
     */
    private static Image[] activityIcons = new Image[12];

    static {
        for (int i = 0; i < activityIcons.length; i++) {
            activityIcons[i] = IconUtilities.getImage("activity_large" + (i+1) + ".gif");
        }
    }

    /**
     * Settings live under a "DocumentChooser" child node of this package's user preferences.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(DocumentChooserDialog.class).node("DocumentChooser");

    public DocumentChooserDialog(DocumentSearchCache cache, List<AnnotatedPluginDocument> preselectedDocuments, List<DocumentField> documentFields, boolean allowUseAll, boolean allowEmpty) {

        this.preselectedDocuments = preselectedDocuments;
        this.documentFields = documentFields;
        this.allowUseAll = allowUseAll;
        this.allowEmpty = allowEmpty;
        this.documentCache = cache;

        this.documentType = cache.getDocumentType();

        // The listener is registered at construction, before any view exists, which is why both
        // views are null-checked.
        documentCache.addDocumentsUpdatedListener(new SimpleListener() {
            public void objectChanged() {
                documents = documentCache.getDocuments();
                // Collections.sort sorts the list returned by the cache in place, then both views
                // receive that same list.
                Collections.sort(documents, DocumentChooserComponent.NAME_COMPARATOR);
                if(treeTable != null) {
                    treeTable.setDocuments(documents);
                }
                if (tableComponent != null) {
                    tableComponent.setDocuments(documents);
                }
            }
        });
    }

    public DocumentSelectionOption.FolderOrDocuments getSelectedOption(){
        return selectedOption;
    }

    /**
     * Shows the dialog as a modal dialog. Blocks until the dialog has been dealt with by the user and
     * then returns true if the dialog was dismissed using "Select" or "Use All".
     */
    public boolean showDialog(JComponent parent) {

        // Both views are rebuilt on every call from the current document list, so earlier view
        // state survives only through selectedOption and preferences.
        treeTable = new DocumentChooserTreeTable(documents, preselectedDocuments, allowUseAll, documentType, documentFields);
        // The key includes the document class's simple name, so each document type keeps its own
        // tree expansion state.
        String propertyKey = "expansion_" + documentType.classOfDocument.getSimpleName();
        treeTable.restoreExpandedState(propertyKey);
        tableComponent = new DocumentChooserTable(documents, preselectedDocuments, allowUseAll, documentType, documentFields);
        // The tree-table's row height is passed so that the flat table matches it.
        tableComponent.setViewMode(treeTable.getRowHeight());

        // A selection kept from an earlier call is pushed into both views so that reopening shows
        // it.
        if(selectedOption != null) {
            treeTable.setSelectionOption(selectedOption);
            tableComponent.setSelectionOption(selectedOption);
        }

        final JPanel parentPanel = new GPanel(new BorderLayout());
        parentPanel.setPreferredSize(new Dimension(700, 580));

        final JPanel checkBoxPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));

        // Defaults to the flat table the first time a document type is shown.
        showInFoldersCheckBox = new GCheckBox("Show in folders", preferences.getBoolean("showInFolders_" + documentType.classOfDocument.getSimpleName(), false));

        checkBoxPanel.add(showInFoldersCheckBox);

        // Once the cache has searched the entire database, the table is shown straight away.
        // Otherwise a placeholder is shown until the cache's next update.
        if (documentCache.hasSearchedEntireDatabase()) {
            JComponent c2 = tableComponent.getView();

            parentPanel.add(checkBoxPanel, BorderLayout.NORTH);
            parentPanel.add(c2, BorderLayout.CENTER);

        }
        else {
            AnimatedIcon activityIcon = new AnimatedIcon(activityIcons, 50, true);
            JLabel activityComponent = new JLabel();
            activityComponent.setOpaque(false);
            activityComponent.setForeground(Color.lightGray);
            activityComponent.setFont(new Font("Sans Serif", Font.BOLD, 24));
            activityComponent.setIcon(activityIcon);
            activityComponent.setText("Waiting for indexing to finish...");
            final JPanel centeredPanel = new JPanel(new GridBagLayout());
            centeredPanel.setBackground(Color.white);
            centeredPanel.add(activityComponent);
            parentPanel.add(centeredPanel, BorderLayout.CENTER);

            SimpleListener showUiListener = new SimpleListener() {
                public void objectChanged() {
                    parentPanel.removeAll();
                    parentPanel.add(checkBoxPanel, BorderLayout.NORTH);
                    parentPanel.add(tableComponent.getView(), BorderLayout.CENTER);
                    parentPanel.revalidate();

                }
            };
            // On the next cache update, this listener replaces the placeholder with the checkbox
            // row and the table view.
            documentCache.addDocumentsUpdatedListener(showUiListener);
        }

        parentPanel.addHierarchyListener(new HierarchyListener(){
            public void hierarchyChanged(HierarchyEvent e) {
                // Runs whenever the panel is added to or removed from a window, and disables the
                // dialog's default button, or a harmless fresh button if there is none.
                JButton button = getDefaultButton(parentPanel);
                button.setEnabled(false);
            }
        });

        // On each toggle, the current selection is copied from the visible view to the other one,
        // then the view in the centre is swapped.
        ItemListener itemListener = new ItemListener(){
            public void itemStateChanged(ItemEvent e) {
                if (showInFoldersCheckBox.isSelected()){

                    treeTable.setSelectionOption(tableComponent.getSelectionOption());
                    treeTable.setSelectionOption(tableComponent.getSelectionOption());
                    parentPanel.remove(tableComponent.getView());
                    parentPanel.add(treeTable.getView(), BorderLayout.CENTER);
                }else{
                    tableComponent.setSelectionOption(treeTable.getSelectionOption());
                    parentPanel.remove(treeTable.getView());
                    // The row height is passed again so the table matches the tree-table before it
                    // is shown.
                    tableComponent.setViewMode(treeTable.getRowHeight());
                    parentPanel.add(tableComponent.getView(), BorderLayout.CENTER);
                }
                parentPanel.revalidate();
                parentPanel.repaint();
            }
        };

        showInFoldersCheckBox.addItemListener(itemListener);
        // Called once by hand, with a null event the listener never reads, so the restored
        // checkbox state picks the first view. Removing a view that is not in the panel does
        // nothing.
        itemListener.itemStateChanged(null);

        JComponent panel = parentPanel;

        String[] buttonAlternatives;
        if (allowEmpty && allowUseAll){
            buttonAlternatives = new String[]{"Select", "Use All", "Cancel"};
        }else{
            buttonAlternatives = new String[]{"Select", "Cancel"};
        }

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttonAlternatives, "Select Documents", parent, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(900);
        options.setMaxHeight(600);
        // Blocks until the user closes the dialog. The result is the chosen button's label.
        Object result = Dialogs.showDialog(options, panel);

        // Expansion and folder mode are saved whatever the outcome, including Cancel.
        treeTable.saveExpandedState(propertyKey);
        preferences.putBoolean("showInFolders_" + documentType.classOfDocument.getSimpleName(), showInFoldersCheckBox.isSelected());

        // "Use All" records the EMPTY option rather than a list of documents.
        if ("Use All".equals(result)){
            selectedOption = DocumentSelectionOption.FolderOrDocuments.EMPTY;
        } else if ("Select".equals(result)) {
            // "Select" takes the selection from whichever view is showing. Cancel leaves
            // selectedOption unchanged.
            selectedOption = showInFoldersCheckBox.isSelected() ? treeTable.getSelectionOption() :  tableComponent.getSelectionOption();
        }

        return "Select".equals(result) || "Use All".equals(result);
    }

    private JButton getDefaultButton(JComponent contentPane) {
        JRootPane rootPane = contentPane.getRootPane();
        if (rootPane != null) {
            JButton defaultButton = rootPane.getDefaultButton();
            if (defaultButton != null) {
                return defaultButton;
            }
        }
        // Callers can disable the result without a null check, since a fresh button is not shown
        // anywhere.
        return new JButton();
    }

    /**
     * Set the selected option. A null option is treated as EMPTY.
     */
    public void setSelectedOption(DocumentSelectionOption.FolderOrDocuments selectedOption) {
        // For example, setSelectedOption(null) stores EMPTY, the same value "Use All" records.
        if (selectedOption == null){
            selectedOption = DocumentSelectionOption.FolderOrDocuments.EMPTY;
        }
        this.selectedOption = selectedOption;
        // Both views are created together in showDialog, so a non-null tree-table means the table
        // exists too.
        if(treeTable != null) {
            treeTable.setSelectionOption(selectedOption);
            tableComponent.setSelectionOption(selectedOption);
        }
    }
}
