/*
 * Defines a one-column "Tasks" table model whose row count and cell values are read live from the
 * TaskScheduler singleton, so each row holds a Task object. The constructor also builds a
 * status-provider helper whose button handler does nothing.
 */
package com.nordedex.iseek.standard.tasks;

import com.nordedex.core.tasks.Task;
import com.nordedex.core.tasks.TaskScheduler;

import javax.swing.table.AbstractTableModel;

import org.virion.jam.panels.StatusProvider;

public class TasksServiceModel {

    public TasksServiceModel() {
        new AbstractTableModel(){
            public int getColumnCount() { return 1; }
            public String getColumnName(int columnIndex) { return "Tasks"; }
            public int getRowCount() { return TaskScheduler.getInstance().getTaskCount(); }
            public Object getValueAt(int rowIndex, int columnIndex) { return TaskScheduler.getInstance().getTask(rowIndex); }
            public Class getColumnClass(int columnIndex) { return Task.class; }
        };
        new StatusProvider.Helper() {
            public void statusButtonPressed() {
            }
        };
    }
}
