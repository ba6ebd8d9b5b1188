/*
 * Callback that SearchModel's notifyListeners invokes on each registered listener.
 */
package com.nordedex.iseek.databasepanel;

public interface SearchModelListener {
    public void onModelChanged();
}
