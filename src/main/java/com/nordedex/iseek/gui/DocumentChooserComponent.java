/*
 * Holds the state shared by the document chooser's views (full and filtered document lists, folder
 * flag, document type and displayed fields) and defines the operations each view must supply.
 * setDocuments swaps the list and asks the subclass to rebuild its rows. Static helpers configure
 * striped table rendering, find a dialog's default button and sort documents by name without
 * regard to case.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.awt.Color;
import java.awt.Component;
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
 * A basic component used to allow users to select documents from a tree or a table control.
 */
public abstract class DocumentChooserComponent {
    /**
     * Fields are package-private, so subclasses and other classes in this package read and replace
     * these lists directly.
     */
    List<AnnotatedPluginDocument> documents;
    List<AnnotatedPluginDocument> filteredDocuments;
    boolean showFolders;
    DocumentType documentType;
    protected List<DocumentField> documentFields;

    /**
     * One map is shared by every chooser. Keys not listed here return null from get.
     */
    protected static Map<String, Integer> defaultColumnWidths = new HashMap<String, Integer>();

    static {
        defaultColumnWidths.put("meltingPoint", 50);
        defaultColumnWidths.put("percentGc", 50);
        defaultColumnWidths.put("hairpin", 50);
    }

    public DocumentChooserComponent(List<AnnotatedPluginDocument> documents, List<AnnotatedPluginDocument> filteredDocuments, boolean showFolders, DocumentType documentType, List<DocumentField> documentFields) {
        this.documents = documents;
        this.filteredDocuments = filteredDocuments;
        this.showFolders = showFolders;
        this.documentType = documentType;
        this.documentFields = documentFields;
    }

    public abstract void setViewMode(int i);

    public abstract void refreshRows();

    /**
     * The list is stored as given, not copied, and refreshRows then rebuilds the view from it.
     */
    public void setDocuments(List<AnnotatedPluginDocument> documents){
        this.documents = documents;
        refreshRows();
    }

    public abstract void setSelectionOption(DocumentSelectionOption.FolderOrDocuments selectedOption);

    public abstract DocumentSelectionOption.FolderOrDocuments getSelectionOption();

    public abstract JComponent getView();

    /**Configures a table with renderers etc. for our document choosers.*/
    static void configureTable(final JTable table) {
        // Every listed column class gets its own striped renderer instance. Classes not listed
        // keep the table's existing renderers.
        table.setDefaultRenderer(String.class, new JobStatusTableCellRenderer());
        table.setDefaultRenderer(Integer.class, new JobStatusTableCellRenderer());
        table.setDefaultRenderer(Double.class, new JobStatusTableCellRenderer());
        table.setDefaultRenderer(Number.class, new JobStatusTableCellRenderer());
        table.setDefaultRenderer(Date.class, new JobStatusTableCellRenderer());
        table.setGridColor(Color.lightGray);
        // With this flag set, the table rebuilds its columns whenever the model's structure
        // changes.
        table.setAutoCreateColumnsFromModel(true);
    }

    /**
     * Gets the default button from a dialog being shown with the given content pane.
     * @param contentPane The dialogs content pane.
     * @return A JButton that can be activated.
     */
    static JButton findDefaultButton(JComponent contentPane) {
        // A component not yet placed in a root pane, or a dialog without a default button, falls
        // through to the fallback below.
        JRootPane rootPane = contentPane.getRootPane();
        if (rootPane != null) {
            JButton defaultButton = rootPane.getDefaultButton();
            if (defaultButton != null) {
                return defaultButton;
            }
        }
        // A new unattached button lets callers enable or disable the result without checking for
        // null. Changes to it affect nothing on screen.
        return new JButton();
    }

    /**
     * Stripes alternate by view row index, so the pattern follows the displayed order after
     * sorting.
     */
    private static class JobStatusTableCellRenderer extends DefaultTableCellRenderer{
        public final static Color BG1 = new Color(237, 243, 254);
        public final static Color BG2 = Color.WHITE;
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The superclass call prepares this reused label for the cell. Its colours are then
            // overridden on every call so that settings from a previous cell never carry over.
            Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (isSelected) {
                component.setBackground(table.getSelectionBackground());
                component.setForeground(table.getSelectionForeground());
            }
            else {

                // Row 0 and every even row get the light blue shade, and odd rows get white.
                if (row % 2 ==0){
                    component.setBackground(BG1);
                }else{
                    component.setBackground(BG2);
                }
                component.setForeground(table.getForeground());
            }

            return component;
        }
    }

    /**
     * A comparator used to sort documents by name.
     */
    final static Comparator<AnnotatedPluginDocument> NAME_COMPARATOR = new Comparator<AnnotatedPluginDocument>(){
        public int compare(AnnotatedPluginDocument annotatedPluginDocument, AnnotatedPluginDocument annotatedPluginDocument1) {
            // Names are lowercased in the default locale before comparing, so "Alpha" sorts before
            // "beta" even though uppercase letters come first in plain String order.
            return annotatedPluginDocument.getName().toLowerCase().compareTo(annotatedPluginDocument1.getName().toLowerCase());
        }
    };
}
