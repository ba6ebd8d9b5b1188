/*
 * Background thread with a name chosen by its caller, holding the ReindexAction that started it.
 */
package com.nordedex.plugins.serverDatabase.admin;

class ReindexThread extends Thread {
    final ReindexAction action;
    ReindexThread(ReindexAction action, String name) {
        super(name);
        this.action =action;
    }

    @Override
    public void run() {
    }
}
