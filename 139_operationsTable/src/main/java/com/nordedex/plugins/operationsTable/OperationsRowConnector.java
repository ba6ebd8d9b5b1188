/*
 * Connects OperationsRow change events to a Glazed Lists ObservableElementList by giving every row
 * one shared listener that passes the changed row to elementChanged. The list must be set before
 * any row fires.
 */
package com.nordedex.plugins.operationsTable;

import ca.odell.glazedlists.ObservableElementList;

import java.util.EventListener;

public class OperationsRowConnector implements ObservableElementList.Connector<OperationsRow> {
    private ObservableElementList<OperationsRow> elementList;

    final OperationsRow.RowChangedListener rowChangedListener = new OperationsRow.RowChangedListener() {
        public void rowChanged(OperationsRow row) {
            elementList.elementChanged(row);
        }
    };

    public EventListener installListener(OperationsRow element) {
        element.setRowChangedListener(rowChangedListener);
        return rowChangedListener;
    }

    public void uninstallListener(OperationsRow element, EventListener listener) {
        // Clearing is enough because a row holds only one listener.
        element.setRowChangedListener(null);
    }

    public void setObservableElementList(ObservableElementList<OperationsRow> observableElementList) {
        this.elementList = observableElementList;
    }
}
