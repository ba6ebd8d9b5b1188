package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The document list panel is responsible for allowing the user to select documents.
 * Superclass holding some common variables and methods for this class and {@link FolderDocumentPanel}
 *
 * @see FolderDocumentPanel
 * @see FlatDocumentPanel
 *
 */
public abstract class DocumentListPanel {
    /**
     * The list of documents being shown in the table.
     */
    List<AnnotatedPluginDocument> documents;
    /**
     * The list of documents that should first be shown in the selected columns.
     */
    List<AnnotatedPluginDocument> secondaryDocuments;
    /**
     * True if folders are allowed to be selected.
     */
    boolean allowFolders;
    /**
     * The type of document being dealt with.
     */
    DocumentType documentType;
    /**
     * The document fields to show as columns in the table, once the initial columns
     * like selection and name are taken care of.
     */
    protected List<DocumentField> fields;

    /**
     * Column width to use for specific field codes.
     */
    protected static Map<String, Integer> columnWidths = new HashMap<String, Integer>();

    static {
        // Fixed column widths for these field codes.
        columnWidths.put("meltingPoint", 50);
        columnWidths.put("percentGc", 50);
        columnWidths.put("hairpin", 50);
    }

    /**
     * Constructor.
     *
     * @param documents Documents being shown in the table
     * @param secondaryDocuments Documents that should be the initial selected list.
     * @param allowFolders True if the user is allowed to select folders.
     * @param documentType Type of document being looked at
     * @param fields Fields to show columns for in the table
     */
    public DocumentListPanel(List<AnnotatedPluginDocument> documents,
                             List<AnnotatedPluginDocument> secondaryDocuments,
                             boolean allowFolders, DocumentType documentType, List<DocumentField> fields) {
        // The copies drop nulls and are never null, so callers can iterate without checks. Later
        // changes to the caller's lists don't reach the panel. fields is stored as given.
        this.documents = nonNullCopy(documents);
        this.secondaryDocuments = nonNullCopy(secondaryDocuments);
        this.allowFolders = allowFolders;
        this.documentType = documentType;
        this.fields = fields;
    }


    /**
     * Creates a copy of the list without null elements
     * @param documents Existing list to copy
     * @param <T> Type of list
     * @return Null safe version of the list (can be empty list still)
     */
    public static <T> List<T> nonNullCopy(List<T> documents) {
        // For example, [a, null, b] gives [a, b], and a null list gives an empty list.
        List<T> out = new ArrayList<T>();
        if(documents != null) {
            for (T d : documents) {
                if(d != null) {
                    out.add(d);
                }
            }
        }
        return out;
    }


    /**
     * Selects a specific document in the dialog by index
     *
     * @param index index of document
     */
    public abstract void selectIndex(int index);


    public abstract void refresh();

    /**
     * The documents are copied without nulls, and then the subclass rebuilds its display.
     */
    public void setDocuments(List<AnnotatedPluginDocument> documents) {
        this.documents = nonNullCopy(documents);
        refresh();
    }

    /**
     * Sets if the document selection should select folders and/or documents.
     *
     * @param option One of the FolderOrDocuments constants from {@link DocumentSelectionOption}
     */
    public abstract void setSelectionOption(DocumentSelectionOption.FolderOrDocuments option);

    /**
     * Gets the folders or documents the user has selected.
     *
     * @return a FolderOrDocuments based on the user's selection in the UI.
     */
    public abstract DocumentSelectionOption.FolderOrDocuments getSelectionOption();

    /**
     * Gets the main GUI component
     *
     * @return JComponent to show in dialog
     */
    public abstract JComponent createComponent();

    /**
     * Styles a table making it look nice and fitting well into a dialog
     *
     * @param table Table to style
     */
    static void styleTable(JTable table) {
        // One renderer for each listed column class. Columns of other classes keep JTable's
        // default renderers and get no alternate row colours.
        table.setDefaultRenderer(String.class, new DocumentListPanel.JobStatusTableCellRenderer());
        table.setDefaultRenderer(Integer.class, new DocumentListPanel.JobStatusTableCellRenderer());
        table.setDefaultRenderer(Double.class, new DocumentListPanel.JobStatusTableCellRenderer());
        table.setDefaultRenderer(Number.class, new DocumentListPanel.JobStatusTableCellRenderer());
        table.setDefaultRenderer(Date.class, new DocumentListPanel.JobStatusTableCellRenderer());
        table.setGridColor(Color.lightGray);
        // With this set, JTable rebuilds its columns from the model whenever the model's structure
        // changes.
        table.setAutoCreateColumnsFromModel(true);
    }

    /**
     * Cell renderer that looks nice in tables. Provides alternate row colours
     */
    private static class JobStatusTableCellRenderer extends DefaultTableCellRenderer {
        //Alternate colors
        public static final Color BG1 = new Color(237,243,254);
        public static final Color BG2 = Color.WHITE;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass sets the value and its default colours first. The code below then
            // overrides the colours.
            Component rendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if(isSelected) {
                rendererComponent.setBackground(table.getSelectionBackground());
                rendererComponent.setForeground(table.getSelectionForeground());
            }
            else {
                // Even view rows (0, 2, 4 ...) get BG1 and odd rows get BG2.
                if(row % 2 == 0) {
                    rendererComponent.setBackground(BG1);
                }
                else {
                    rendererComponent.setBackground(BG2);
                }
                // The foreground is reset every time because one renderer component is reused for
                // all cells, including formerly selected ones.
                rendererComponent.setForeground(table.getForeground());
            }
            return rendererComponent;
        }
    }


    /**
     * Finds the default button for the dialog that the dialog is contained in.
     *
     * @param documentChooser dialog being looked at
     * @return The default JButton
     */
    static JButton findDefaultButton(JComponent documentChooser) {
        JRootPane rootPane = documentChooser.getRootPane();
        if(rootPane != null) {
            JButton defaultButton = rootPane.getDefaultButton();
            if(defaultButton != null) {
                return defaultButton;
            }
        }
        // When there is no root pane or no default button, an unattached button is returned, so
        // callers need no null check.
        return new JButton();
    }   
    static final Comparator<AnnotatedPluginDocument> nameComparator = new Comparator<AnnotatedPluginDocument>() {
        @Override
        public int compare(AnnotatedPluginDocument o1, AnnotatedPluginDocument o2) {
            // The comparison ignores case, so "abc" sorts before "Abd".
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    };
}
