/*
 * Wraps a ProgressListener for a ServiceTree$6 owner; _setMessage has an empty body, while other
 * calls go to the Wrapper base.
 */
package com.nordedex.iseek.gui;

import jebl.util.ProgressListener;

class ServiceTreeProgressListener extends ProgressListener.Wrapper {
    final ServiceTree$6 owner;

    ServiceTreeProgressListener(ServiceTree$6 owner, ProgressListener progressListener) {
        super(progressListener);
        this.owner = owner;
    }

    // Messages from the wrapped listener are ignored
    protected void _setMessage(String m) {
    }
}
