/*
 * Reports cancellation once owner.val$captured is no longer the same object that
 * ViewersPanel.access$1500 returns for owner.this$0.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentLoader;

class ViewerChangeCondition extends DocumentLoader.CancelCondition {
    final ViewersPanel$9 owner;

    ViewerChangeCondition(ViewersPanel$9 owner) {
        this.owner = owner;
    }

    @Override
    public boolean isCancelled() {
        return owner.val$captured != ViewersPanel.access$1500(owner.this$0);
    }
}
