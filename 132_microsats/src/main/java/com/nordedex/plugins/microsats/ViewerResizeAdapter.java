/*
 * Keeps the zoom control's lowest zoom equal to the zoom at which the whole graph fits across the
 * scroll pane.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.publicapi.components.ZoomPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

class ViewerResizeAdapter extends ComponentAdapter {
    final ZoomPanel zoomPanel;
    final JScrollPane scrollPane;
    final MicrosatGraphPanel graphPanel;
    ViewerResizeAdapter(MicrosatGraphPanel graphPanel, ZoomPanel zoomPanel, JScrollPane scrollPane) {
        this.graphPanel = graphPanel;
        this.zoomPanel = zoomPanel;
        this.scrollPane = scrollPane;
    }
    @Override
    public void componentResized(ComponentEvent e) {
        // Usable width is the width minus the left and right insets, never below 0, divided by the
        // graph length; for example (820-10-10)/4000 gives 0.2. The event is not read.
        zoomPanel.setMinimumAndFitToScreenZoomLevel(Math.max(scrollPane.getWidth()-scrollPane.getInsets().left-scrollPane.getInsets().right,0)/((double)graphPanel.getLength()));
    }
}
