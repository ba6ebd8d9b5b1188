/*
 * Shows a modal note editor that either adds a note of a chosen type to each selected document or
 * replaces one note on a single document, and lets the user create, edit and hide note types. Each
 * note type gets one AnnotationFieldsPanel, kept in annotationPanels in name order. The one-column
 * table lists their names, and refreshRightPanel swaps the selected panel into rightPanel.
 * saveNote reads that panel's field inputs, validates and normalises them into a map keyed by
 * field code, writes notes built from it to the documents, and then notifies registered listeners.
 * The table selection and split divider position are kept in Java Preferences between openings.
 */
package com.nordedex.iseek.gui.annotation;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * Modal dialog that either adds a note of a chosen type to every selected document, or edits one
 * existing note of editDocument. The constructors build and show it.
 */
public class AddNoteDialog extends javax.swing.JDialog {
    /**
     * Component 0 of this panel is always the centre content that refreshRightPanel removes and
     * replaces; the button strip is added after it, so it stays at a later index.
     */
    public JPanel rightPanel = new JPanel(new BorderLayout());
    private JSplitPane splitPane;
    private JTable annotationTypesTable;
    private JButton btnAddNote;
    private JButton btnEditNoteType;
    private JButton btnDeleteNoteType;
    /**
     * User preference node for this package, read and written under the keys "selectedAnnotation"
     * and "dividerLocation".
     */
    private Preferences PREFERENCES = Preferences.userNodeForPackage(AddNoteDialog.class);
    /**
     * Set only by the add constructor; it stays null in edit mode, which is why refreshRightPanel
     * checks it for null.
     */
    private DocumentList selectedDocuments;
    private Icon addIcon = GuiUtils.getIcon("plus").getIcon16();
    private Icon removeIcon = GuiUtils.getIcon("delete").getIcon16();
    private Icon editIcon = GuiUtils.getIcon("edit").getIcon16();
    /**
     * Set only by the edit constructor; it is the single document whose note saveNote replaces.
     */
    private AnnotatedDocument editDocument;
    /**
     * Row i of the table is element i of this list, so every insert or remove here shifts the
     * table rows to match.
     */
    private ArrayList annotationPanels = new ArrayList();
    /**
     * Maps a note type code to the last panel built for it; updateNoteType uses it to find the
     * panel it must replace.
     */
    private HashMap annotationCodePanels = new HashMap();
    private ArrayList listeners = new ArrayList();

    private Action deleteAnnoAction = new AbstractAction("Delete Note Type") {
        public final void actionPerformed(ActionEvent ee) {
            deleteNoteType();
        }
    };

    private Action createNewAnnoAction = new AbstractAction("Create Note Type") {
        public final void actionPerformed(ActionEvent ee) {
            showCreateNoteType();
        }
    };

    private Action editAnnoAction = new AbstractAction("Edit Note Type") {
        public final void actionPerformed(ActionEvent ee) {
            editNoteType();
        }
    };

    /**
     * Add mode. buildDialog ends with setVisible(true) on a modal dialog, so the constructor
     * returns only after the dialog has closed.
     */
    public AddNoteDialog(DocumentList selectedDocuments) {
        super(GuiUtils.getMainFrame());
        this.selectedDocuments = selectedDocuments;
        buildDialog(null);
    }

    /**
     * Edit mode for one existing note; selectedDocuments stays null, and the note's fields are
     * prefilled from existingAnnotation.
     */
    public AddNoteDialog(DocumentNote existingAnnotation, AnnotatedDocument currentDoc) {
        super(GuiUtils.getMainFrame());
        this.editDocument = currentDoc;
        buildDialog(existingAnnotation);
    }

    /**
     * Builds the whole UI for either mode (null existingAnnotation means add mode), sets the
     * button states and then shows the dialog.
     */
    private void buildDialog(final DocumentNote existingAnnotation) {
        this.setModal(true);
        int selectedRow = PREFERENCES.getInt("selectedAnnotation", 0);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);

        JButton btnCloseDialog = new JButton("Done");
        btnCloseDialog.setMnemonic(KeyEvent.VK_C);
        btnCloseDialog.setOpaque(false);

        // Placeholder at index 0 so that the first refreshRightPanel has a component 0 to remove.
        rightPanel.add(new JPanel(), BorderLayout.CENTER, 0);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JPanel southPanel = new JPanel(new BorderLayout());
        annotationTypesTable = new JTable();

        // Read-only one-column view over annotationPanels; because the rows come straight from the
        // list, changes show up after the table is revalidated and repainted.
        AbstractTableModel tableModel = new AbstractTableModel() {
            public int getRowCount() {
                return annotationPanels.size();
            }

            public int getColumnCount() {
                return 1;
            }

            public Object getValueAt(int row, int col) {
                return ((AnnotationFieldsPanel) annotationPanels.get(row)).definitionName;
            }

            public String getColumnName(int col) {
                return "Note Types";
            }
        };
        annotationTypesTable.setModel(tableModel);

        JButton btnCreateNewType = new JButton(createNewAnnoAction);
        btnDeleteNoteType = new JButton(deleteAnnoAction);
        btnEditNoteType = new JButton(editAnnoAction);

        if (existingAnnotation == null) {
            JPanel leftPanel = new JPanel(new java.awt.BorderLayout());

            annotationTypesTable.setGridColor(Color.WHITE);
            annotationTypesTable.setSelectionModel(new javax.swing.DefaultListSelectionModel() {
                public final int getSelectionMode() {
                    return SINGLE_SELECTION;
                }
            });

            annotationTypesTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {
                public final void valueChanged(javax.swing.event.ListSelectionEvent ee) {
                    refreshRightPanel();
                }
            });
            btnAddNote = new JButton("Add Note");
            btnAddNote.setMnemonic(KeyEvent.VK_A);
            btnAddNote.setOpaque(false);
            btnAddNote.addActionListener(new java.awt.event.ActionListener() {
                public final void actionPerformed(java.awt.event.ActionEvent ee) {
                    saveNote(null);
                }
            });

            // The warning label sits next to Add Note, which stays disabled in this case both
            // below and in refreshRightPanel.
            if (selectedDocuments.size() < 1) {
                buttonPanel.add(new JLabel("Cannot add note because no documents are selected."));
            }

            JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            JPanel innerPanel = new JPanel(new GridLayout());
            innerPanel.setBackground(Color.white);
            innerPanel.add(annotationTypesTable);
            scrollPane.setBackground(Color.white);
            scrollPane.setViewportView(innerPanel);
            btnDeleteNoteType.setIcon(removeIcon);

            btnCreateNewType.setIcon(addIcon);
            btnEditNoteType.setIcon(editIcon);

            btnAddNote.setEnabled(false);
            btnEditNoteType.setEnabled(false);

            southPanel.add(new JPanel(), BorderLayout.WEST);
            leftPanel.add(new javax.swing.JLabel("Existing Note Types:", JLabel.CENTER), BorderLayout.NORTH);
            leftPanel.add(scrollPane, BorderLayout.CENTER);
            JPanel buttonsPanel = new JPanel(new java.awt.GridLayout(3, 1, 5, 5));
            buttonsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 0, 0));
            buttonsPanel.add(btnCreateNewType);
            buttonsPanel.add(btnDeleteNoteType);
            buttonsPanel.add(btnEditNoteType);
            leftPanel.add(buttonsPanel, BorderLayout.SOUTH);
            leftPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // Done stores the divider position and selected row before closing; a note is saved
            // only through the Add button.
            btnCloseDialog.addActionListener(new java.awt.event.ActionListener() {
                public final void actionPerformed(java.awt.event.ActionEvent ee) {
                    saveAndClose();
                }
            });

            // The left panel's minimum width is used only when no divider position has been stored
            // yet.
            int DEFAULT_DIV_LOC = (int) leftPanel.getMinimumSize().getWidth();
            int fromPrefs = PREFERENCES.getInt("dividerLocation", DEFAULT_DIV_LOC);
            splitPane.setDividerLocation(fromPrefs);
            splitPane.setLeftComponent(leftPanel);

            // The stored row is clamped to the last existing row, e.g. a stored 5 with three note
            // types selects row 2; this selection fires the listener, which fills the right panel.
            loadNoteTypes();
            if (selectedRow >= annotationTypesTable.getRowCount()) {
                selectedRow = annotationTypesTable.getRowCount() - 1;
            }
            annotationTypesTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);

            setTitle("Add Note");
        } else {

            // Here the close button becomes Cancel and only disposes, without storing preferences.
            btnCloseDialog.setText("Cancel");
            // This "Save" label does not last: refreshRightPanel resets the text to "Update Note"
            // or "Add Note".
            btnAddNote = new JButton("Save");
            btnAddNote.setMnemonic(KeyEvent.VK_A);
            btnAddNote.setOpaque(false);
            btnAddNote.addActionListener(new java.awt.event.ActionListener() {
                public final void actionPerformed(java.awt.event.ActionEvent ee) {
                    saveNote(existingAnnotation);
                }
            });
            btnCloseDialog.addActionListener(new java.awt.event.ActionListener() {
                public final void actionPerformed(java.awt.event.ActionEvent ee) {
                    AddNoteDialog.this.dispose();
                }
            });
            // No left component and a zero-width divider, so only the single field panel is shown.
            splitPane.setDividerSize(0);
            // A one-element array holding the existing note, so every field is prefilled with its
            // current value.
            annotationPanels.add(createFieldsPanel(DocumentNoteUtilities.getNoteType(existingAnnotation.getNoteTypeCode()), new DocumentNote[]{existingAnnotation}));
            annotationTypesTable.getSelectionModel().setLeadSelectionIndex(0);
            setTitle("Edit Note");
        }

        southPanel.add(buttonPanel, BorderLayout.CENTER);

        rightPanel.add(southPanel, BorderLayout.SOUTH);
        rightPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 1, 0, 0, Color.gray));

        buttonPanel.setOpaque(false);
        buttonPanel.add(btnAddNote);
        buttonPanel.add(btnCloseDialog);
        buttonPanel.add(Box.createHorizontalStrut(10));

        splitPane.setRightComponent(rightPanel);

        getContentPane().add(splitPane);

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        // Add mode is wider to make room for the note type list.
        setSize(existingAnnotation == null ? 750 : 600, 400);
        int x = (int) (d.getWidth() - 750) / 2;
        int y = (int) (d.getHeight() - 400) / 2;
        setLocation(x, y);
        setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        // refreshRightPanel disables Add whenever selectedDocuments is null, so the lines below
        // set the final button state for each mode afterwards.
        refreshRightPanel();
        if (existingAnnotation == null) {
            if (annotationTypesTable.getSelectedRow() == -1) {
                btnAddNote.setEnabled(false);
            } else if (selectedDocuments.size() < 1) {
                btnAddNote.setEnabled(false);
            } else {
                btnAddNote.setEnabled(true);
                getRootPane().setDefaultButton(btnAddNote);
            }
        } else {
            btnAddNote.setEnabled(true);
            getRootPane().setDefaultButton(btnAddNote);

        }
        // Blocks until the modal dialog is closed.
        this.setVisible(true);

    }

    /**
     * Collects and validates the field values of the shown panel, then either replaces the single
     * edited note or writes a new note of the selected type to the selected documents. Any invalid
     * input shows a message and returns with nothing written.
     */
    private void saveNote(DocumentNote existingAnnotation) {
        Map value = new HashMap();
        DocumentNoteType definition = null;
        AnnotationFieldsPanel currentPanel = null;
        if (existingAnnotation == null) {
            definition = getSelectedDefinition();
            AnnotationFieldsPanel panel = getSelectedPanel();
            currentPanel = panel;
            // No selected type means there is nothing to save.
            if (panel == null) {
                return;
            }
        } else {
            definition = DocumentNoteUtilities.getNoteType(existingAnnotation.getNoteTypeCode());
            currentPanel = (AnnotationFieldsPanel) annotationPanels.get(0);
        }

        // A type with no fields never gets an input list, so saving it returns without any
        // message.
        List panels = currentPanel.fieldInputList;
        if (panels == null) {
            return;
        }

        Iterator iter = panels.iterator();
        while (iter.hasNext()) {
            AnnotationFieldInputPanel afPanel = (AnnotationFieldInputPanel) iter.next();

            DocumentNoteField currentField = afPanel.field;

            Object inputValue = null;

            try {
                // Parse errors from an input are shown with the field name, and the whole save
                // stops at the first bad field.
                inputValue = afPanel.getInputValue();
            } catch (Exception ex) {

                GuiUtils.showMessage(this, "Please check input for '" + currentField.getName() + "'\n" + ex.getMessage(), "Invalid Input", 2);
                return;
            }
            // Empty fields are left out of the map, so the note stores only the fields the user
            // filled in.
            if (inputValue == null || inputValue.equals("")) {
                continue;
            }
            // A date is formatted and parsed back through the XML date format, so it keeps only
            // the precision that format holds; if parsing fails, the original Date is used.
            if (inputValue instanceof Date) {

                String norm = DocumentSerializer.xmlDateFormat.format((Date) inputValue);
                try {
                    inputValue = DocumentSerializer.xmlDateFormat.parse(norm);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }

            // Checked against the normalized value, which is the form that gets stored.
            if (!currentField.isValueAllowed(inputValue)) {
                GuiUtils.showMessage(this, "The following constraints don't hold for '" + currentField.getName() + "':\n" +
                        Constraint.constraintsToString(currentField.getConstraints()), "Invalid Input", 2);
                return;
            }


            // Keyed by field code; createNote copies these entries into the note.
            value.put(currentField.getCode(), inputValue);
        }

        // A note needs at least one value, so a form that is all blank is refused.
        if (value.size() == 0) {
            GuiUtils.showMessage(this, "All fields have no value. Please enter atleast one value.", "Invalid Input", 2);
            return;
        }

        DocumentNote newAnnoDoc = null;

        // Edit mode writes one new note of the same type to editDocument and closes with dispose,
        // which leaves the stored preferences unchanged.
        if (existingAnnotation != null) {
            newAnnoDoc = createNote(definition, value);
            AnnotatedPluginDocument.DocumentNotes notes = editDocument.getDocumentNotes(true);
            notes.setNote(newAnnoDoc);
            notes.saveNotes();
            editDocument.fireAllDocumentChangesComplete(true);
            notifyListeners();
            dispose();
            return;
        } else {
            try {
                // Counts the selected documents that already carry a note of this type's code;
                // this count is used only for the prompt text.
                int overwriteCount = 0;
                for (int i = 0; i < selectedDocuments.size(); i++) {
                    AnnotatedDocument doc = selectedDocuments.getDocument(i);
                    if (doc.getDocumentNotes(false).getNote(definition.getCode()) != null) {
                        overwriteCount++;
                    }
                }
                // 0 equals JOptionPane.YES_OPTION, so when no prompt is shown every selected
                // document gets the new note.
                int overwrite = 0; // JOptionPane.YES_OPTION;
                // A panel marked isEditingThisNote skips the prompt and replaces existing notes
                // directly.
                if (currentPanel.isEditingThisNote == false && overwriteCount > 0) {
                    overwrite = javax.swing.JOptionPane.showConfirmDialog(this, overwriteCount + " documents already have this note type, do you wish to replace these",
                            "Replace?",
                            javax.swing.JOptionPane.YES_NO_CANCEL_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE);
                }

                // Cancel or closing the prompt (CANCEL_OPTION, CLOSED_OPTION) aborts the save.
                // NO_OPTION continues, but then only documents without a note of this type get one.
                if (currentPanel.isEditingThisNote == false && overwrite != JOptionPane.YES_OPTION && overwrite != JOptionPane.NO_OPTION) {
                    return;
                }

                for (int i = 0; i < selectedDocuments.size(); i++) {
                    // A fresh note per document, so no two documents share one note.
                    newAnnoDoc = createNote(definition, value);

                    AnnotatedDocument doc = selectedDocuments.getDocument(i);
                    AnnotatedPluginDocument.DocumentNotes notes = doc.getDocumentNotes(true);
                    // Under NO only documents without this type get a note; e.g. with 3 documents
                    // of which 2 already have it, just 1 is written.
                    if (overwrite == JOptionPane.YES_OPTION || notes.getNote(definition.getCode()) == null) {
                        notes.setNote(newAnnoDoc);
                        notes.saveNotes();
                    }
                }
                // Change events fire for every selected document, including those that were left
                // unchanged under NO.
                for (int i = 0; i < selectedDocuments.size(); i++) {
                    AnnotatedDocument doc = selectedDocuments.getDocument(i);
                    doc.fireAllDocumentChangesComplete(true);
                }

            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        notifyListeners();
        saveAndClose();
    }

    /**
     * A new note of the type holding the given field values (keyed by field code).
     */
    private static DocumentNote createNote(DocumentNoteType noteType, Map value) {
        DocumentNote note = noteType.createDocumentNote();
        // Entry keys are field codes, as put into the map by saveNote.
        for (Object entry : value.entrySet()) {
            note.setFieldValue((String) ((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
        }
        return note;
    }

    /*
    *   returns the definition of the currently selected annotation
    */
    private DocumentNoteType getSelectedDefinition() {
        // The definition is fetched from DocumentNoteUtilities by the panel's code, not held by the
        // panel.
        AnnotationFieldsPanel currentPanel = getSelectedPanel();
        // Assumes a row is selected; getSelectedPanel returns null when none is.
        String code = currentPanel.definitionCode;
        DocumentNoteType definition = DocumentNoteUtilities.getNoteType(code);
        return definition;
    }

    /*
    *   returns the currently selected panel for the currently selected annotation
    */
    private AnnotationFieldsPanel getSelectedPanel() {
        // -1 means no row is selected.
        int index = annotationTypesTable.getSelectedRow();

        if (index == -1) {
            return null;
        }

        AnnotationFieldsPanel currentPanel = (AnnotationFieldsPanel) annotationPanels.get(index);
        return currentPanel;
    }

    /*
    *   stores the dialog preferences and closes the dialog
    */
    private void saveAndClose() {

        savePreferences();
        dispose();
    }

    private void savePreferences() {

        // Read back by buildDialog the next time the dialog opens.
        PREFERENCES.putInt("dividerLocation", splitPane.getDividerLocation());
        PREFERENCES.putInt("selectedAnnotation", annotationTypesTable.getSelectedRow());

    }

    private void deleteNoteType() {

        // The row is stored before the confirmation, so it is recorded even when the user
        // declines.
        PREFERENCES.putInt("selectedAnnotation", annotationTypesTable.getSelectedRow());

        int choice = javax.swing.JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the selected note type?\n" +
                "You will not be able to edit existing notes of this type.",
                "Confirm Delete",
                JOptionPane.YES_NO_OPTION);

        if (choice != JOptionPane.YES_OPTION) {
            return;
        }

        // A deleted note type is hidden from the user; existing notes keep their type.
        DocumentNoteType deletedType = getSelectedDefinition();
        // The type is kept but marked invisible and stored again, so loadNoteTypes skips it from
        // then on.
        deletedType.setVisible(false);
        DocumentNoteUtilities.setNoteType(deletedType);
        // Removing the panel shifts every later row up by one.
        annotationPanels.remove(annotationTypesTable.getSelectedRow());

        // If the deleted row was the last one, the selection moves to the new last row; e.g.
        // deleting row 2 of 3 leaves a size of 2 and selects row 1.
        if (annotationTypesTable.getSelectedRow() == annotationPanels.size()) {
            annotationTypesTable.getSelectionModel().setLeadSelectionIndex(annotationPanels.size() - 1);
        }
        refreshRightPanel();
    }

    private void showCreateNoteType() {

        PREFERENCES.putInt("selectedAnnotation", annotationTypesTable.getSelectedRow());
        // The definition dialog gets this dialog as its owner and no definition, i.e. it creates a
        // new type.
        AnnotationDefinitionDialog addAnnotation = new AnnotationDefinitionDialog(this, null);
        addAnnotation.setVisible(true);
    }

    /**
     * Stores the type, builds its panel without existing notes (so nothing is prefilled), inserts
     * it in name order and selects the new row.
     */
    public final void addNoteType(DocumentNoteType newDefinition) {

        DocumentNoteUtilities.setNoteType(newDefinition);
        AnnotationFieldsPanel newPanel = createFieldsPanel(newDefinition, null);
        int newIndex = insertPanelSorted(newPanel);

        annotationTypesTable.getSelectionModel().setSelectionInterval(newIndex, newIndex);
        refreshRightPanel();
    }

    public final void updateNoteType(DocumentNoteType updateDefinition) {
        DocumentNoteUtilities.setNoteType(updateDefinition);
        // The old panel is found by type code; if the code has no panel, nothing is removed.
        annotationPanels.remove(annotationCodePanels.get(updateDefinition.getCode()));
        // The rebuilt panel is prefilled from the selected documents' notes; the table selection
        // index is not moved.
        AnnotationFieldsPanel newPanel = createFieldsPanel(updateDefinition, this.getSelectedAnnotations());
        insertPanelSorted(newPanel);

        refreshRightPanel();
    }

    /**
     * Collects every annotation of every selected document. createFieldsPanel keeps only those
     * whose definition code matches.
     */
    private DocumentNote[] getSelectedAnnotations() {
        // Notes of every type are included here, not only the type being shown.
        List list = new ArrayList();
        for (int i = 0; i < selectedDocuments.size(); i++) {
            AnnotatedDocument doc = selectedDocuments.getDocument(i);
            list.addAll(doc.getDocumentNotes(false).getAllNotes());
        }
        return (DocumentNote[]) list.toArray(new DocumentNote[0]);
    }

    /**
     * Inserts before the first panel whose name is equal or later by String.compareTo and returns
     * that index; e.g. ["Alpha", "Gamma"] plus "Beta" gives index 1, and "Zeta" is appended at
     * index 2.
     */
    private int insertPanelSorted(AnnotationFieldsPanel newPanel) {
        if (annotationPanels.size() < 1) {
            annotationPanels.add(newPanel);
            return 0;
        }
        int index = 0;
        while (index < annotationPanels.size()) {
            // Case-sensitive comparison; on equal names the new panel goes before the existing
            // one.
            if (((AnnotationFieldsPanel) annotationPanels.get(index)).definitionName.compareTo(newPanel.definitionName) >= 0) {
                break;
            }
            index++;
        }
        annotationPanels.add(index, newPanel);
        return index;
    }

    private void editNoteType() {

        // Opens the definition dialog on the selected type, so a row must be selected.
        DocumentNoteType definition = getSelectedDefinition();
        AnnotationDefinitionDialog addAnnotation = new AnnotationDefinitionDialog(this, definition);
        addAnnotation.setVisible(true);
    }

    /**
     * Builds a panel with one label/value/constraint row for each field of the type, registers it
     * in annotationCodePanels and returns it. Values are prefilled from existingNotes of the same
     * type code, and isEditingThisNote is set from them.
     */
    private AnnotationFieldsPanel createFieldsPanel(DocumentNoteType definition, DocumentNote[] existingNotes) {

        final JPanel innerPanel = new JPanel(new GridBagLayout());

        innerPanel.setBackground(Color.white);

        final GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 0.0;

        c.insets = new Insets(3, 3, 3, 3);

        final Font commonFont = this.getFont();
        final AnnotationFieldsPanel defFieldsPanel = new AnnotationFieldsPanel(this, definition.getName(), definition.getCode());
        defFieldsPanel.setLayout(new BorderLayout());
        defFieldsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        String name = definition.getName();

        JLabel lblName = new JLabel("Field Name", JLabel.LEFT);
        lblName.setFont(new Font(commonFont.getName(), Font.BOLD, commonFont.getSize()));

        JLabel lblValue = new JLabel("Field Value", JLabel.LEFT);
        lblValue.setFont(new Font(commonFont.getName(), Font.BOLD, commonFont.getSize()));

        // Each field takes one grid row: the label and value cells use gridwidth 1, and the
        // constraint cell uses REMAINDER to end the row.
        c.gridwidth = GridBagConstraints.REMAINDER;
        Iterator<DocumentNoteField> it = definition.getFields().iterator();
        ArrayList list = new ArrayList();
        int editableFields = 0;
        while (it.hasNext()) {
            DocumentNoteField field = it.next();
            String fCode = field.getCode();

            Object value = null;

            // With null or empty existingNotes no value is prefilled and editableFields stays 0.
            if (existingNotes != null && existingNotes.length > 0) {

                // a field value is only prefilled when all existing notes of this type agree on it
                boolean defined = false;
                // Only notes of this type count. The first one's value is taken, even if it is
                // null, and any later non-null value that differs clears it; e.g. "A", null, "A"
                // gives "A", "A", "B" gives null, and null, "A" gives null.
                for (DocumentNote note : existingNotes) {
                    if (note.getNoteTypeCode().equals(definition.getCode())) {
                        Object val = note.getFieldValue(fCode);
                        if (!defined) {
                            value = val;
                            defined = true;
                        }
                        if (val != null && !val.equals(value)) {
                            value = null;
                            break;
                        }

                    }
                }
                // This is counted for every field whenever existingNotes is non-empty, whatever
                // the notes' types.
                editableFields++;

            }
            AnnotationFieldInputPanel inputPanel = new AnnotationFieldInputPanel(field, value);

            c.gridwidth = 1;
            c.weightx = 0.0;
            innerPanel.add(inputPanel.labelPanel, c);

            c.weightx = 1.0;
            c.insets = new Insets(3, 3, 3, 0);
            innerPanel.add(inputPanel.valuePanel, c);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 0.0;
            c.insets = new Insets(3, 0, 3, 3);
            innerPanel.add(inputPanel.constraintPanel, c);

            list.add(inputPanel);
            // The same list is assigned on every pass, so a type with no fields leaves
            // fieldInputList null.
            defFieldsPanel.fieldInputList = list;
            // A new scroll pane around the shared innerPanel is added to CENTER on each pass;
            // BorderLayout lays out the one added last.
            JScrollPane scroll = new JScrollPane(innerPanel);
            scroll.setBorder(GuiUtils.defaultBorder);

            defFieldsPanel.add(scroll, BorderLayout.CENTER);
        }
        // The flag is true when existingNotes was non-empty, or when the type has no fields (0
        // equals 0); it turns the button into "Update Note" and skips the replace prompt in
        // saveNote.
        if (editableFields == definition.getFields().size()) {
            defFieldsPanel.isEditingThisNote = true;
        }
        JLabel lblTitle = new JLabel(name);
        lblTitle.setFont(new Font(commonFont.getFontName(), Font.BOLD, 18));

        titlePanel.add(lblTitle);
        defFieldsPanel.add(titlePanel, BorderLayout.NORTH);
        deleteAnnoAction.setEnabled(true);

        // A later panel for the same code replaces this entry.
        annotationCodePanels.put(definition.getCode(), defFieldsPanel);
        return defFieldsPanel;
    }

    /**
     * Fills annotationPanels in name order from all stored note types.
     */
    private void loadNoteTypes() {

        // Note types deleted by the user are hidden.
        for (DocumentNoteType doc : DocumentNoteUtilities.getAllNoteTypes()) {
            if (!doc.isVisible()) {
                continue;
            }
            // Each panel is prefilled from the notes of the selected documents.
            insertPanelSorted(createFieldsPanel(doc, this.getSelectedAnnotations()));
        }
    }

    /**
     * Puts the panel of the selected type, or an empty panel, into rightPanel and sets the button
     * states to match.
     */
    private void refreshRightPanel() {
        // The old centre content is hidden before removal; index 0 always holds it because every
        // refresh inserts at 0.
        rightPanel.getComponent(0).setVisible(false);
        rightPanel.remove(0);
        annotationTypesTable.revalidate();

        int selectedIndex = -1;
        // A single panel is shown even when no row is selected, which is how edit mode displays
        // its only panel.
        if (annotationPanels.size() < 1) {
            selectedIndex = -1;
        } else if (annotationPanels.size() == 1) {
            selectedIndex = 0;
        } else {
            selectedIndex = annotationTypesTable.getSelectedRow();
        }

        if (selectedIndex == -1) {
            JPanel defaultRight = new JPanel();
            rightPanel.add(defaultRight, BorderLayout.CENTER, 0);
            btnAddNote.setEnabled(false);
            btnEditNoteType.setEnabled(false);
            btnDeleteNoteType.setEnabled(false);
        } else {
            final AnnotationFieldsPanel currentPanel = (AnnotationFieldsPanel) annotationPanels.get(selectedIndex);
            currentPanel.setVisible(true);
            rightPanel.add(currentPanel, BorderLayout.CENTER, 0);

            btnAddNote.setEnabled(true);
            // The text follows the panel's isEditingThisNote flag.
            btnAddNote.setText(currentPanel.isEditingThisNote ? "Update Note" : "Add Note");
            btnEditNoteType.setEnabled(true);
            btnDeleteNoteType.setEnabled(true);
            final List inputs = currentPanel.fieldInputList;

            // Focus on the first field's selected input component is requested later through
            // Utils.invokeLater; a type without inputs gets no focus request.
            Utils.invokeLater(new Runnable() {

                public void run() {
                    if (inputs == null || inputs.size() <= 0) {
                        return;
                    }
                    AnnotationFieldInputPanel inputPanel = (AnnotationFieldInputPanel) inputs.get(0);
                    inputPanel.inputComponent.getSelectedComponent().requestFocusInWindow();

                }
            });

        }
        // Without documents Add stays disabled, overriding the enabling above; edit mode turns it
        // back on in buildDialog.
        if (selectedDocuments == null || selectedDocuments.size() < 1) {
            btnAddNote.setEnabled(false);
        }
        rightPanel.repaint();
        annotationTypesTable.repaint();
    }

    /**
     * Listeners receive a null event after each successful save.
     */
    public final void addListener(java.awt.event.ActionListener newListener) {
        this.listeners.add(newListener);
    }

    public final void removeListener(java.awt.event.ActionListener existingListener) {
        listeners.remove(existingListener);
    }

    private void notifyListeners() {
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        ArrayList cloned = (ArrayList) listeners.clone();
        Iterator iter = cloned.iterator();
        while (iter.hasNext()) {
            java.awt.event.ActionListener listener = (java.awt.event.ActionListener) iter.next();
            listener.actionPerformed(null);
        }
    }
}
