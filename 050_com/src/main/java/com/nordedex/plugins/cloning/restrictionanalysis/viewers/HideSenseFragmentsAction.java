package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;

/**
 * Toggle action that stores the inverse of its toggle state in the viewer and refreshes the viewer.
 */
class HideSenseFragmentsAction extends GeneiousAction.ToggleAction {
    private final SenseFragmentsViewer viewer;

    HideSenseFragmentsAction(SenseFragmentsViewer viewer, GeneiousActionOptions options) {
        super(options);
        this.viewer = viewer;
    }

    public void actionToggled(ActionEvent e, boolean isToggled) {
        // Being toggled on stores false in hideSenseFragments, and toggled off stores true. The
        // refresh comes after the set so the viewer redraws using the new value.
        viewer.hideSenseFragments.set(!isToggled);
        viewer.refresh();
    }
}
