/*
 * Static helpers save and restore Swing view state in a java.util.prefs Preferences node. For a
 * table, column order, widths and the primary sort column are stored under keys built from a
 * caller-chosen name plus each column's header text. For a tree, each node is keyed by the
 * slash-joined text of its path from the root. Expansion flags go into child nodes under the tree
 * name, and the selected path goes into a "<name>.selected" key. Saving walks the whole tree,
 * while restoreTreeState handles one node per call.
 */
package com.nordedex.iseek.gui;

import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Container;
import java.util.Enumeration;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This class contains static functions used to preserve the GUI state of various compoments
 */
public class GuiPreferences {

    /**
     * Reorders the columns by a selection sort on their saved positions, applies saved widths,
     * widens the expansion column into spare parent width, then reapplies the saved sort; it
     * always returns true. Saved entries for headers the table lacks are ignored.
     */
    public static boolean restoreTablePreferences(Preferences preferences,String name,JTable table,TableComparatorChooser sortChooser,String expansionColumn) {
        TableColumnModel columnModel = table.getColumnModel();
        int count = columnModel.getColumnCount();
        int best_i;
        String best_name;
        int best_position;

        Logs.logFineSilently("restoring table preferences");
        Logs.logFineSilently("arranging "+count+" columns");
        int sort_s = -1;
        boolean sorted_reversed = false;

        int total = 0;
        String sorted = preferences.get(name+".sort","");
        TableColumn expansion_column = null;
        Logs.logFineSilently("sorted column ="+sorted);
        for (int i = 0; i < count; i++) {
            best_i = -1;
            best_position = -99;
            best_name = "";

            // Picks, among the columns not yet placed (view index i onward), the one with the
            // lowest saved position; ties keep the leftmost because the comparison is strict.
            for (int j = i; j < count; j++) {

                String column_name = table.getColumnName(j);
                // Unsaved columns default to 9999999+j, so they follow every saved one and keep
                // their relative order. Example: A saved at 2, B at 0 and C unsaved end up as B,
                // A, C.
                int position = preferences.getInt(name+"."+column_name+".position",9999999+j);
                if ((position<best_position) || (best_i==-1)){
                    best_position = position;
                    best_i = j;
                    best_name = column_name;
                }
            }

            // Moving the winner to i shifts the others right, which is why each pass reads
            // getColumnName(j) by current view index.
            columnModel.moveColumn(best_i, i);
            Logs.logFineSilently("best_name ="+best_name+" sorted ="+sorted);
            // Records the view index of the saved sort column; it becomes a model index only after
            // all moves.
            if ((!best_name.equals(""))&& best_name.equals(sorted)) {
                sort_s = i;

            }
                
            int this_size = preferences.getInt(name+"."+best_name+".size",0);
            TableColumn column = columnModel.getColumn(i);
            // A missing or non-positive saved width, or a blank or single-space header, keeps the
            // current width, and such a column can never become the expansion column.
            if ((this_size<=0)||best_name.equals("")||best_name.equals(" ")) {
                this_size = column.getWidth();
            } else {
                if ((expansionColumn.length()>0)&&best_name.equals(expansionColumn)) {
                    expansion_column = column;
                    Logs.logFineSilently("found column "+best_name+" size ="+this_size);
                }
                if (column.getResizable()){
                    column.setWidth(this_size);
                    column.setPreferredWidth(this_size);
                }
            }

            total+=this_size;

        }
        Logs.logFineSilently("total ="+total);
        Logs.logFineSilently("total width ="+table.getWidth());
        Logs.logFineSilently("preferred size ="+table.getPreferredSize());
        int current_size = table.getPreferredSize().width;
        if ((expansion_column!=null)) {
            Container component = table.getParent();
            if (component!=null) {
                int actual = component.getWidth();
                // Only grows the column: a parent 800 pixels wide around a table preferring 650
                // gives the expansion column 150 more; a narrower parent changes nothing.
                if ((actual>0)&&(actual>current_size)) {
                    // increase the extension column to fill the space
                    int extension = actual-current_size;
                    int this_width = expansion_column.getWidth();
                    Logs.logFineSilently("increasing expansion column "+extension+" +"+this_width);
                    expansion_column.setWidth(this_width+extension);
                    expansion_column.setPreferredWidth(this_width+extension);
                }
            }
        }

        Logs.logFineSilently("new preferred size ="+table.getPreferredSize());

        if ((sortChooser!=null)&&(sort_s>=0)&&(sort_s<count)) {
            Logs.logFineSilently("old sort of index ="+sort_s);
            int column = table.convertColumnIndexToModel(sort_s);
            Logs.logFineSilently("new sort of index ="+column);
            Logs.logFineSilently("table count ="+count);
            sorted_reversed = preferences.getBoolean(name+".sort-reversed",false);
            Logs.logFineSilently("setting sort column to be "+column);
            List list = sortChooser.getComparatorsForColumn(column);
            // appendComparator uses the column's first comparator, so a column with none stays
            // unsorted.
            if (list.size()>0) {
                sortChooser.appendComparator(column, 0, sorted_reversed);
            }
        }
        return true;
    }

    /**
     * Writes the primary sort column, widths and a position for every column in current view
     * order; a table with no columns writes nothing, and true is always returned.
     */
    public static boolean saveTablePreferences(Preferences preferences,String name,JTable table,TableComparatorChooser sortChooser,String expansionColumn) {
        TableColumnModel columnModel = table.getColumnModel();
        int count = columnModel.getColumnCount();
        Logs.logFineSilently("saving table preferences");
        if (count>0) {

            Container component = table.getParent();
            if (component!=null) {
                int size = table.getPreferredSize().width;
                int actual = component.getWidth();
                Logs.logFineSilently("size ="+size+" actual ="+actual);
                // The expansion column's width goes unwritten only when the table's preferred
                // width exactly equals its parent's; otherwise it is saved like any other.
                if (actual!=size) {

                    expansionColumn = "";

                }
            }
            int biggest = 0;
            
            Logs.logFineSilently("saving "+count+"positions");
            if (sortChooser!=null) {
                List<Integer> things = sortChooser.getSortingColumns();
                if (things.size()>0) {
                    Logs.logFineSilently("this size ="+things.size());
                    // Only the first sorting column is kept; its index is a model index, so the
                    // name comes from the model, not the view.
                    int sort_column = things.get(0);
                    String sort_name = table.getModel().getColumnName(sort_column);
                    boolean reverse = sortChooser.isColumnReverse(sort_column);
                    Logs.logFineSilently("sort of column is "+sort_column+" "+sort_name+" reverse ="+reverse);
                    preferences.put(name+".sort", sort_name);
                    preferences.putBoolean(name+".sort-reversed",reverse);
                }

            }
            for (int i = 0; i < count; i++) {
                boolean ignore_size = false;
                TableColumn column = columnModel.getColumn(i);
                String column_name =table.getColumnName(i);
                if ((column_name.length()>0)&&column_name.equals(expansionColumn)) {
                    ignore_size = true;
                }
                int size = column.getWidth();

                String name2 = name+"."+column_name;
                String position_name = name2+".position";
                // Each written position is the larger of biggest and the stored value, then
                // biggest is incremented, so positions rise strictly in view order and never fall.
                // Example: stored A=5, B=1 in view order A, B write A=5, B=6.
                int position = preferences.getInt(position_name,-1);
                if (biggest<position) biggest = position;

                preferences.putInt(position_name, biggest);
                Logs.logFineSilently("saving "+name2+" at position "+i);
                if (!ignore_size) {
                   preferences.putInt(name2+".size", size); 
                }
                if (i==1) {
                    Logs.logFineSilently("saving column "+name2+" size ="+size);

                }
                biggest++;

            }
        }
        return true;
    }
    /**
     * Position -1 puts sort_name ahead of every position saveTablePreferences writes (those start
     * at 0), so the next restore places it first and sorts on it.
     */
    public static void overrideTableSort(Preferences preferences,String name,String sort_name,boolean reverse) {
        preferences.put(name+".sort", sort_name);
        preferences.putInt(name+"."+sort_name+".position",-1);
        preferences.putBoolean(name+".sort-reversed", reverse);
        Logs.logFineSilently("override for:"+sort_name);
    }
    /**
     * The name is a slash path relative to preferences: a leading slash is dropped, the part
     * before the last slash selects a child node and the rest is the key; setBooleanPreference
     * splits identically. Example: "tree/Root/Data" is key "Data" in node "tree/Root". An empty
     * name throws StringIndexOutOfBoundsException.
     */
    private static boolean getBooleanPreference(Preferences preferences,String name,boolean def) {
        if (name.charAt(0)=='/') name = name.substring(1);
        int child_index = name.lastIndexOf('/');
        if (child_index>0) {
            String parent = name.substring(0,child_index);
            String child = name.substring(child_index+1);
            preferences = preferences.node(parent);
            name = child;
        }
        return preferences.getBoolean(name, def);
    }
    private static void setBooleanPreference(Preferences preferences,String name,boolean value) {
        if (name.charAt(0)=='/') name = name.substring(1);
        int child_index = name.lastIndexOf('/');
        if (child_index>0) {
            String parent = name.substring(0,child_index);
            String child = name.substring(child_index+1);
            preferences = preferences.node(parent);
            name = child;
        }
        preferences.putBoolean(name,value);
    }
    /**
     * Joins each node's toString() from the root down with '/', e.g. "Library" then "Local" gives
     * "Library/Local"; sibling nodes with equal text therefore share one path.
     */
    public static String getNodePath(DefaultMutableTreeNode node) {
        TreePath treePath = new TreePath(node.getPath());
        String path ="";
        for (Object path_node:(treePath).getPath()) {
            if (path_node instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode path_component = (DefaultMutableTreeNode)path_node;
                if (path.length()>0) path+="/";
                path+=path_component;
            }
        }
        return path;
    }

    /**
     * Pre-order walk storing a flag only for nodes with children; every child must be a
     * DefaultMutableTreeNode or the cast fails.
     */
    private static void saveTreeExpansion(JTree tree,String tree_name,Preferences preferences,DefaultMutableTreeNode node) {
        TreePath treePath = new TreePath(node.getPath());


        if (node.getChildCount()>0) {
            String path_name = getNodePath(node);
            boolean expanded = tree.isExpanded(treePath);
            setBooleanPreference(preferences, tree_name + "/" + path_name, expanded);
        }

        Enumeration child_enum = node.children();
         while (child_enum.hasMoreElements()) {
             DefaultMutableTreeNode child_node = (DefaultMutableTreeNode)child_enum.nextElement();
             saveTreeExpansion(tree, tree_name, preferences, child_node);
         }
    }
    /**
     * When remember_selections is true, the node is expanded if its stored flag (default
     * default_expanded) is set, and the root always is. It is selected if its path equals the
     * stored selection; with nothing selected or stored, select_if_no_selections selects row 0.
     */
    public static void restoreTreeState(JTree tree,Preferences preferences,String tree_name,DefaultMutableTreeNode node,boolean remember_selections,boolean select_if_no_selections,boolean default_expanded) {
        
        TreePath treePath = new TreePath(node.getPath());
        String node_name = getNodePath(node);
            if (remember_selections) {
                if ((getBooleanPreference(preferences,tree_name + "/" + node_name,default_expanded))||node.isRoot()) {
                    tree.expandPath(treePath);
                }
        }
        String selected_name = preferences.get(tree_name+".selected","");
        Logs.logFineSilently("selected name ="+node_name+" selected ="+selected_name);
        if (node_name.equals(selected_name)) {
            // getRowForPath gives -1 when the path is hidden under a collapsed parent.
            int index = tree.getRowForPath(treePath);
            tree.setSelectionInterval(index, index);
            Logs.logFineSilently("selecting index"+index);
        }

        if (select_if_no_selections&&(tree.getSelectionCount()==0)&&selected_name.equals("")) {
            tree.setSelectionInterval(0, 0);

        }
    }
    /**
     * With no selection, the previously stored selection key is left untouched.
     */
    public static void saveTreeState(JTree tree,Preferences preferences,String prefix) {
        saveTreeExpansion(tree,prefix, preferences, (DefaultMutableTreeNode)tree.getModel().getRoot());
        String selected_name = "";
        TreePath selection = tree.getSelectionPath();

        if (selection!=null) {
            DefaultMutableTreeNode selected_node = (DefaultMutableTreeNode)selection.getLastPathComponent();
            selected_name = getNodePath(selected_node);

        }
        if (!selected_name.equals("")) {
            preferences.put(prefix + ".selected", selected_name);
        }
    }
    /** Prefix of the tree keys written by the methods that take no tree name. */
    private static final String TREE_NAME = "tree";

    /** Stores the selected node's path; the expansion state is left as it is. */
    public static void saveSelectionPreferences(JTree tree, Preferences preferences) {
        TreePath selection = tree.getSelectionPath();
        if (selection != null) {
            preferences.put(TREE_NAME + ".selected", getNodePath((DefaultMutableTreeNode) selection.getLastPathComponent()));
        }
    }

    /** Stores which nodes of the tree are expanded; the selection is left as it is. */
    public static void saveExpansionPreferences(JTree tree, Preferences preferences) {
        saveTreeExpansion(tree, TREE_NAME, preferences, (DefaultMutableTreeNode) tree.getModel().getRoot());
    }

    /** restoreTreeState under the key prefix of the methods above. */
    public static void restorePreferences(JTree tree, Preferences preferences, DefaultMutableTreeNode node, boolean rememberSelections, boolean selectIfNoSelections, boolean defaultExpanded) {
        restoreTreeState(tree, preferences, TREE_NAME, node, rememberSelections, selectIfNoSelections, defaultExpanded);
    }
}
