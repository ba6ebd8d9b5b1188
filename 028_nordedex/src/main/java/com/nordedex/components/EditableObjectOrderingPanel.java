package com.nordedex.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A panel representing a flexible object ordering list that also provides editing operations for the object.  The list
 * takes a list of generic objects as input and provides functionality for editing them via <code>add</code>, <code>remove</code>
 * and <code>edit</code> operations.  A list of objects of type <code>&lt;T&gt;</code> is presented by the list.
 * The add, edit and remove operations are performed by the supplied {@link AddAction}, {@link EditAction} and
 * {@link RemoveAction}.  Double clicking on a list object also performs the edit action on it.
 *
 */
public class EditableObjectOrderingPanel<T> extends ObjectOrderingPanel {

    /**
     * The list's model must be an OrderingPanelListModel, or the casts below fail.
     */
    private static class EditableList<T> extends ObjectOrderingList<T>
    {
        private final SimpleListenerManager listenerManager = new SimpleListenerManager();

        public EditableList(int visibleRowCount, List<T> opList, final EditAction editAction) {
            super(visibleRowCount, opList);
            getComponent().addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e) {
                    // A double click passes only an in-range selected index. The row is refreshed
                    // only when the edit reports success.
                    if (e.getClickCount() == 2) {
                        int index = getSelectedIndex();

                        if (index >= 0 && index < getItemCount() && editAction.editClick(index)) {
                            notifyObjectChanged(index);
                        }
                    }
                }

                public void mousePressed(MouseEvent e) {

                }

                public void mouseReleased(MouseEvent e) {

                }

                public void mouseEntered(MouseEvent e) {

                }

                public void mouseExited(MouseEvent e) {

                }
            });

            getComponent().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    listenerManager.fire();
                }
            });
        }

        public void notifyModelChanged() {
            ((OrderingPanelListModel) getComponent().getModel()).modelChanged();
        }

        public void notifyObjectChanged(int index) {
            ((OrderingPanelListModel)getComponent().getModel()).objectChanged(index);
        }
    }

    /**
     * The interface which performs the edit action on an object in the list.
     */
    public interface EditAction {
        /**
         * Performs the edit action at the list index specified.  If the an edit operation is complete then <code>true</code>
         * is returned. If no edit operation is performed or an error occurs then <code>false</code> is returned
         *
         * @param index The index in the list
         * @return True if an edit operation occurred. False otherwise.
         */
        public boolean editClick(int index);
    }

    /**
     * The interface which performs a remove action on an object in the list
     */
    public interface RemoveAction {
        /**
         * Performs the remove action at the list index specified.  If the an remove operation is complete then <code>true</code>
         * is returned. If no remove operation is performed or an error occurs then <code>false</code> is returned
         *
         * @param index The index in the list
         * @return True if an remove operation occurred. False otherwise.
         */
        public boolean removeClick(int index);
    }

    /**
     * The interface which performs an add action on an object in the list
     */
    public interface AddAction {
        /**
         * Performs the add action on the list. If the an add operation is complete then the position in the list where
         * the object was added is returned (0 for first position). If no add operation is performed or an error occurs then <code>-1</code> is returned
         *
         * @return The position of the newly added object. Returns -1 if no object is added.
         */
        public int addClick();
    }

    private JButton add = new JButton("Add") ;
    private JButton remove = new JButton("Remove");
    private JButton edit = new JButton("Edit");

    public EditableObjectOrderingPanel(List<T> opList, int listFixedHeight, final AddAction addAction, final EditAction editAction,final RemoveAction removeAction, boolean showButtons) {
        // listFixedHeight becomes the list's visible row count.
        super(new EditableList(listFixedHeight, opList, editAction), showButtons);
        // Buttons appear in the order Add, Edit, Remove.
        addButtonToButtonPanel(add);
        addButtonToButtonPanel(edit);
        addButtonToButtonPanel(remove);

        add.addActionListener(new ActionListener() {
            public synchronized void actionPerformed(ActionEvent e) {
                int row = addAction.addClick();
                // Any negative result means nothing was added. The returned row is not otherwise
                // used, and the whole model is refreshed.
                if (row >= 0) {
                    ((EditableList)getObjectOrderingComponent()).notifyModelChanged();
                }
            }
        });

        edit.addActionListener(new ActionListener() {
            public synchronized void actionPerformed(ActionEvent e) {
                // The button is enabled only while a row is selected, so this index is normally at
                // least 0.
                int cIndex = getSelectedIndex();
                if (editAction.editClick(cIndex)) {
                    itemChanged(cIndex);
                }
            }
        });

        remove.addActionListener(new ActionListener() {
            public synchronized void actionPerformed(ActionEvent e) {
                int cIndex = getSelectedIndex();
                // Removal shifts the indexes of later rows, so the whole model is refreshed rather
                // than one row.
                if (removeAction.removeClick(cIndex)) {
                    ((EditableList)getObjectOrderingComponent()).notifyModelChanged();
                }
            }
        });

        // Button states are re-evaluated on every selection change.
        getObjectOrderingComponent().addSelectionListener(new SimpleListener() {
            public void objectChanged() {
                checkEnabled();
            }
        });

        // Sets the initial button states now that the button fields are assigned.
        checkEnabled();
    }

    public void itemChanged(int index) {
        ((EditableList)getObjectOrderingComponent()).notifyObjectChanged(index);
    }

    public void contentsChanged() {
        ((EditableList)getObjectOrderingComponent()).notifyModelChanged();
    }

    @Override
    protected void checkEnabled() {
        super.checkEnabled();
        // If the superclass constructor calls this, the button fields are still null. The buttons
        // are then left for the call at the end of this constructor.
        if (remove != null) {
            // Edit and Remove need a non-empty list and a selected row.
            remove.setEnabled(atLeastOneItem() && getObjectOrderingComponent().getSelectedIndex() != -1);
            edit.setEnabled(atLeastOneItem() && getObjectOrderingComponent().getSelectedIndex() != -1);
        }
    }
}
