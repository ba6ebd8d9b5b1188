package com.nordedex.blast;

/**
 * Asked by a long search whether it should stop.
 */
public interface CancelAction {

    /**
     * @return true once the search should stop
     */
    public boolean getCancel();
}
