package com.nordedex.iseek.databasepanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * UI model for performing searches and other interactions with a Search panel
 */
public class SearchModel {

    /**
     * Public raw list; notifyListeners casts every entry to SearchModelListener.
     */
    public List listeners = new ArrayList();

    public SearchModel() {
    }

    public final void addListener(SearchModelListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners run in the order they were added, on the calling thread.
     */
    public final void notifyListeners() {
        for(Iterator iter = listeners.iterator(); iter.hasNext();) {
            SearchModelListener listener = (SearchModelListener)iter.next();
            listener.onModelChanged();
        }
    }

    /**
     * Ends the current search state, e.g. when a search was not run; listeners are told.
     */
    public final void clear() {
        notifyListeners();
    }

    public final void checkListeners() {
        for(Iterator iter = listeners.iterator(); iter.hasNext();) {
            iter.next();
        }
    }
}
