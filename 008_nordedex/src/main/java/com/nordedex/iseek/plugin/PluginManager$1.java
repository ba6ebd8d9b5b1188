package com.nordedex.iseek.plugin;

/**
 * Runnable that re-checks the menu actions' enabled state against the stored selection.
 */
public class PluginManager$1 implements Runnable {
    public void run() {
        OperationManager.refreshEnabledState();
    }
    
}
