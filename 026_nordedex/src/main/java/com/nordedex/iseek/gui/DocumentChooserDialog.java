/*
 * Builds a document-selection dialog over the documents held by a DocumentSearchCache and returns
 * once the user presses a button. It offers a flat list view and a folder view that share one
 * selection. A cache update listener reloads and name-sorts the documents and pushes them into
 * whichever views exist. showDialog creates both views and shows a waiting label until the cache
 * has searched the whole database. Toggling "Show in folders" swaps the views and copies the
 * selection across; after closing, the folder expansion state and checkbox choice are saved, and
 * getSelection returns what the pressed button produced.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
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
 * Creates a dialog for the user to choose a set of documents, possibly including documents and/or folders.
 */
public class DocumentChooserDialog {
    /**
     * Passed to both views as their initially selected documents.
     */
    private java.util.List<AnnotatedPluginDocument> initialDocuments;
    private final DocumentSearchCache searchCache;

    /**
     * Reassigned on every reload; the list object returned by the cache is sorted in place.
     */
    private List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

    private DocumentType documentType;
    private List<DocumentField> fields;
    private boolean allowFolders;
    private final boolean allowUseAll;

    /**
     * Null until setSelection or a Select/Use All press; if set when showDialog starts, both views
     * are seeded with it, and Cancel leaves it unchanged.
     */
    private DocumentSelectionOption.FolderOrDocuments selection;

    /**
     * Both views are null until showDialog, which is why reloadDocuments and setSelection check
     * for null.
     */
    private com.nordedex.iseek.gui.FolderDocumentPanel folderView;
    private DocumentListPanel flatView;

    private JCheckBox showInFoldersCheckBox;
    private SimpleListener indexingListener;
    /**
     * Twelve frames loaded once by the static initializer and shared by every instance for the
     * waiting animation.
     */
    private static Image[] waitIcons = new Image[12];

    /**
     * Keys below are suffixed with the document class's simple name, so each document type
     * remembers its own checkbox and expansion state.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(DocumentChooserDialog.class).node("DocumentChooser");
    private SimpleListener documentsUpdatedListener;

    /**
     * Constructor.
     *
     * @param searchCache the documents to display in the dialog
     * @param selectedDocuments the documents that will be initially selected
     * @param fields The fields to provide columns for
     * @param allowFolders true if the user is allowed to select folders
     * @param allowUseAll true if the user is allowed to select "Use all"
     */
    public DocumentChooserDialog(DocumentSearchCache searchCache, List<AnnotatedPluginDocument> selectedDocuments, List<DocumentField> fields, boolean allowFolders, boolean allowUseAll) {
        this.initialDocuments = selectedDocuments;
        this.fields = fields;
        this.allowFolders = allowFolders;
        this.allowUseAll = allowUseAll;
        this.searchCache = searchCache;

        this.documentType = searchCache.getDocumentType();

        // Each time the cache reports new documents, the views are refreshed through
        // reloadDocuments.
        documentsUpdatedListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                reloadDocuments();
            }
        };
        this.searchCache.addDocumentsUpdatedListener(documentsUpdatedListener);
    }

    /**
     * Sorts case-insensitively by name, e.g. "beta", "Alpha" becomes "Alpha", "beta"; each view's
     * setDocuments copies the list without nulls and refreshes.
     */
    private void reloadDocuments() {
        this.documents = searchCache.getDocuments();
        Collections.sort(this.documents, DocumentListPanel.nameComparator);
        if(folderView != null) {
            folderView.setDocuments(documents);
        }
        if(flatView != null) {
            flatView.setDocuments(documents);
        }
    }

    /**
     * After showDialog returns, this will return the FolderOrDocument selected by the user when they clicked the select button.
     *
     * @return The selected FolderOrDocuments code
     */
    public DocumentSelectionOption.FolderOrDocuments getSelection() {
        return selection;
    }

    /**
     * Show the dialog
     *
     * @param parent The parent component of the dialog
     * @return true if the user clicked the Select or Use All button, false otherwise
     */
    public boolean showDialog(JComponent parent) {
        // Reloads first so both views are built from the cache's current documents.
        reloadDocuments();
        folderView = new FolderDocumentPanel(documents, initialDocuments, allowFolders, documentType, fields);
        // For a document class whose simple name is Foo the key is "expansion_Foo"; it is restored
        // here and saved after the dialog closes.
        String preferenceForExpansions = "expansion_" + documentType.classOfDocument.getSimpleName();
        folderView.restoreExpansionState(preferenceForExpansions);

        flatView = new FlatDocumentPanel(documents, initialDocuments, allowFolders, documentType, fields);
        // The flat view starts on the row the folder view restored, so both views agree.
        flatView.selectIndex(folderView.getSelectedIndex());
        if(selection != null) {
            folderView.setSelectionOption(selection);
            flatView.setSelectionOption(selection);
        }

        final JPanel mainPanel = new GPanel(new BorderLayout());
        mainPanel.setPreferredSize(new Dimension(700, 580));

        final JPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
        showInFoldersCheckBox = new GCheckBox("Show in folders", preferences.getBoolean("showInFolders_" + documentType.classOfDocument.getSimpleName(), false));
        buttonPanel.add(showInFoldersCheckBox);
        // If the cache is complete the flat view is shown at once; otherwise a waiting label fills
        // the panel until the next documents-updated event swaps in the checkbox and the flat
        // view.
        if (searchCache.hasSearchedEntireDatabase()) {
            JComponent mainContent = flatView.createComponent();
            mainPanel.add(buttonPanel, BorderLayout.NORTH);
            mainPanel.add(mainContent, BorderLayout.CENTER);
        } else {
            AnimatedIcon icon = new AnimatedIcon(waitIcons, 50, true);

            JLabel waitingLabel = new JLabel();
            waitingLabel.setOpaque(false);
            waitingLabel.setForeground(Color.lightGray);
            waitingLabel.setFont(new Font("Sans Serif", Font.BOLD, 24));
            waitingLabel.setIcon(icon);
            waitingLabel.setText("Waiting for indexing to finish...");

            JPanel waitingLabelPanel = new JPanel(new GridBagLayout());
            waitingLabelPanel.setBackground(Color.white);
            waitingLabelPanel.add(waitingLabel);
            mainPanel.add(waitingLabelPanel, BorderLayout.CENTER);

            // Replaces the waiting label with the checkbox bar and flat view, then revalidates so
            // the layout updates.
            indexingListener = new SimpleListener() {
                public void objectChanged() {
                    mainPanel.removeAll();
                    mainPanel.add(buttonPanel, BorderLayout.NORTH);
                    mainPanel.add(flatView.createComponent(), BorderLayout.CENTER);
                    mainPanel.revalidate();
                }
            };
            searchCache.addDocumentsUpdatedListener(indexingListener);
        }

        
        mainPanel.addHierarchyListener(new HierarchyListener() {
            //this disables the default button of the dialog the panel is in
            public void hierarchyChanged(HierarchyEvent e) {
                // findDefaultButton returns a detached new JButton when the panel has no root pane
                // or default button, so this call never hits null.
                JButton defaultButton = findDefaultButton(mainPanel);
                defaultButton.setEnabled(false);
            }
        });

        // Swaps the visible view and copies the selection from the view being hidden into the one
        // being shown; going back to the flat view also copies the selected row.
        ItemListener listener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if(showInFoldersCheckBox.isSelected()) {
                    folderView.setSelectionOption(flatView.getSelectionOption());
                    folderView.setSelectionOption(flatView.getSelectionOption());
                    mainPanel.remove(flatView.createComponent());
                    mainPanel.add(folderView.createComponent(), BorderLayout.CENTER);
                } else {
                    flatView.setSelectionOption(folderView.getSelectionOption());
                    mainPanel.remove(folderView.createComponent());
                    flatView.selectIndex(folderView.getSelectedIndex());
                    mainPanel.add(flatView.createComponent(), BorderLayout.CENTER);
                }
                mainPanel.revalidate();
                mainPanel.repaint();
            }
        };
        showInFoldersCheckBox.addItemListener(listener);
        // Called once with a null event, which the listener never reads, to show the view matching
        // the checkbox's restored state.
        listener.itemStateChanged(null);
        String[] buttonOptions;
        // "Use All" is offered only when both folders and "Use all" are allowed.
        if(allowUseAll && allowFolders) {
            buttonOptions = new String[] {"Select", "Use All", "Cancel"};
        } else {
            buttonOptions = new String[] {"Select", "Cancel"};
        }
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttonOptions, "Select Documents", parent, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(900);
        options.setMaxHeight(600);
        // Returns the pressed button's label, compared as a string below.
        Object buttonPressed = Dialogs.showDialog(options, mainPanel);
        // Saved whichever button was pressed, including Cancel.
        folderView.saveExpansionState(preferenceForExpansions);
        preferences.putBoolean("showInFolders_" + documentType.classOfDocument.getSimpleName(), showInFoldersCheckBox.isSelected());
        // Use All gives EMPTY, Select takes the visible view's choice, and any other result leaves
        // selection unchanged and returns false.
        if ("Use All".equals(buttonPressed)) {
            selection = DocumentSelectionOption.FolderOrDocuments.EMPTY;
        } else if ("Select".equals(buttonPressed)) {
            selection = showInFoldersCheckBox.isSelected() ? folderView.getSelectionOption() : flatView.getSelectionOption();
        }
        return "Select".equals(buttonPressed) || "Use All".equals(buttonPressed);
    }

    private JButton findDefaultButton(JComponent documentChooser) {
        JRootPane rootPane = documentChooser.getRootPane();
        if(rootPane != null) {
            JButton defaultButton = rootPane.getDefaultButton();
            if(defaultButton != null) {
                return defaultButton;
            }
        }
        return new JButton();
    }

    /**
     * Sets the new Selection
     *
     * @param folderOrDocuments the new selection
     */
    public void setSelection(DocumentSelectionOption.FolderOrDocuments folderOrDocuments) {
        // Null becomes EMPTY, so getSelection does not return null after this call.
        if(folderOrDocuments == null) {
            folderOrDocuments = DocumentSelectionOption.FolderOrDocuments.EMPTY;
        }
        this.selection = folderOrDocuments;
        // Before showDialog the views do not exist; the stored selection is applied when
        // showDialog builds them.
        if(folderView != null) {
            folderView.setSelectionOption(folderOrDocuments);
            flatView.setSelectionOption(folderOrDocuments);
        }
    }


    static {
        // Loads frames "activity_large1.gif" through "activity_large12.gif", one per slot.
        for (int i = 0; i < waitIcons.length; i++) {
            waitIcons[i] = IconUtilities.getImage("activity_large" + (i + 1) + ".gif");
        }
    }


}
