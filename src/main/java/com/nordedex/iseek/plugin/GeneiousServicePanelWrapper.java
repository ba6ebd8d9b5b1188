/*
 * Puts a service's panel inside a ServicePanel and forwards filter requests to it when the panel
 * is a FilterTarget; otherwise the panel is shown but filtering does nothing.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Wrapper for the panel supplied by a {@link GeneiousServiceWithPanel}.
 */
public class GeneiousServicePanelWrapper extends ServicePanel {

    /**
     * Set only when the wrapped panel is a FilterTarget, and null otherwise.
     */
    private FilterTarget filterTarget;

    public GeneiousServicePanelWrapper(GeneiousServiceWithPanel service) {
        JPanel servicePanel = service.getPanel();
        if (servicePanel instanceof FilterTarget) {
            filterTarget = (FilterTarget)servicePanel;
        }
        setLayout(new BorderLayout());
        add(servicePanel);
    }

    @Override
    public final boolean isInputValid() {
        // Input counts as valid only when a filter target exists, which also guards filterBy and
        // clearFilter against a null target.
        if (filterTarget != null) {
            return true;
        } else {
            return false;
        }
    }

    public final void filterBy(SearchQuery query) {
        if (isInputValid()) {
            filterTarget.filterBy(query);
        }
    }

    public final void clearFilter() {
        if (isInputValid()) {
            filterTarget.clearFilter();
        }
    }
}
