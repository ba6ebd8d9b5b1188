package com.nordedex.components;

import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Shows a list of objects by name, one a row; moving a row reorders the given list.
 */
public abstract class ObjectOrderingList<T> implements ObjectOrderingComponent {
    private final List<T> objects;
    private final JList<String> list;
    private final SimpleListenerManager contentsChangedListeners = new SimpleListenerManager();
    private final NamesModel model = new NamesModel();

    /**
     * @param visibleRows the number of rows shown without scrolling
     * @param objects the list to reorder
     */
    public ObjectOrderingList(int visibleRows, List<T> objects) {
        this.objects = objects;
        list = new JList<String>(model);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(visibleRows);
    }

    /**
     * @return the name shown for the object at index
     */
    protected abstract String getItemName(int index);

    public void addContentsChangedListener(SimpleListener listener) {
        contentsChangedListeners.add(listener);
    }

    public JComponent getComponent() {
        return list;
    }

    public void moveSelected(int places) {
        int index = list.getSelectedIndex();
        int newIndex = index + places;
        if (index < 0 || newIndex < 0 || newIndex >= objects.size()) {
            return;
        }
        Collections.swap(objects, index, newIndex);
        model.changed();
        list.setSelectedIndex(newIndex);
        contentsChangedListeners.fire();
    }

    private class NamesModel extends AbstractListModel<String> {
        public int getSize() {
            return objects.size();
        }

        public String getElementAt(int index) {
            return getItemName(index);
        }

        void changed() {
            fireContentsChanged(this, 0, objects.size());
        }
    }
}
