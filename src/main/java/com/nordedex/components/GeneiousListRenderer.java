package com.nordedex.components;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;

/**
 * A list cell renderer that shows each value as the text its {@link StringFactory} gives, or its toString() when none is set.
 */
public class GeneiousListRenderer extends DefaultListCellRenderer {

    /**
     * Turns a list value into the text shown for it.
     */
    public interface StringFactory {
        String asString(Object value);
    }

    private StringFactory stringFactory;

    public void setStringFactory(StringFactory stringFactory) {
        this.stringFactory = stringFactory;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Object shown = (stringFactory != null && value != null) ? stringFactory.asString(value) : value;
        return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
    }
}
