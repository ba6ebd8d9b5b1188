/*
 * Renders each task table cell by reusing one panel. For every cell it records the table and
 * selection state, then swaps in a fresh component from the subclass's createCellComponent. The
 * panel paints the table's selection or normal background, then a cyan rounded box with a blue
 * outline inset by one pixel.
 */
package com.nordedex.iseek.standard.tasks;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public abstract class TaskCellRenderer implements TableCellRenderer {

    /**
     * A single panel is returned for every cell, so it holds no per-cell state beyond what
     * getTableCellRendererComponent sets just before painting.
     */
    private final JPanel panel = new JPanel(new BorderLayout()) {
        public final void paintComponent(Graphics g) {
            if(selected) {
                g.setColor(table.getSelectionBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(table.getSelectionForeground());
            } else {
                g.setColor(table.getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(table.getForeground());
            }


            g.setColor(Color.CYAN);
            g.fillRoundRect(1, 1, getWidth()-1, getHeight()-1, 6, 6);
            g.setColor(Color.BLUE);
            g.drawRoundRect(1, 1, getWidth()-1, getHeight()-1, 6, 6);
        }

        // Renderer component: layout, repaint and property change notifications are suppressed
        public final void revalidate() {}
        public final void repaint(long a, int b, int c, int d, int e) {}
        public final void repaint(Rectangle r) {}
        public final void firePropertyChange(String a, Object b, Object c) {}
        public final void firePropertyChange(String a, short b, short c) {}
        public final void firePropertyChange(String a, int b, int c) {}
        public final void firePropertyChange(String a, long b, long c) {}
        public final void firePropertyChange(String a, float b, float c) {}
        public final void firePropertyChange(String a, double b, double c) {}
        public final void firePropertyChange(String a, boolean b, boolean c) {}
    };
    /**
     * Written on each render call and read by paintComponent. Both fields are public, so
     * subclasses can see which table and selection state the cell is drawn for.
     */
    public boolean selected = false;
    public JTable table;

    public TaskCellRenderer() {
        panel.setOpaque(true);
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    public final Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
        this.selected = selected;
        this.table = table;

        panel.setEnabled(table.isEnabled());
        panel.setFont(table.getFont());
        panel.removeAll();
        // Removing the previous child first keeps exactly one cell component in the panel. The
        // subclass builds a new one on each call.
        panel.add(createCellComponent());

        return panel;
    }

    public abstract Component createCellComponent();
}
