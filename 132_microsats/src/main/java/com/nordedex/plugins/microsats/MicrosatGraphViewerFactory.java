/*
 * Builds the viewer shown for a single MicrosatsDocument. createViewer wraps the document's int
 * arrays in one MicrosatGraphPanel, which the export-image action, the scroll pane and the
 * printable component all share. getComponent places the graph in a scroll pane and adds a side
 * panel with an expander, a zoom control and a Y-axis scale slider. The expander's state is stored
 * in user Preferences under "expanded" and shows or hides the scale controls. A zoom listener
 * keeps the same graph point in the middle of the view, and a resize adapter keeps the
 * fit-to-screen zoom matched to the viewport width.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.components.ExpanderPanel;
import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.SimpleListener;

public class MicrosatGraphViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Raw Trace";
    }

    public String getDescription() {
        return "Raw Trace";
    }

    public String getHelp() {
        return "We are investigating the posibility of adding Microsatellite analysis to Geneious.  If you would like to help shape this feature, you can fill out <a href=\"http://www.surveymonkey.com/s/2PTG72B\">this survey</a>.";
    }

    /**
     * The 1, 1 bounds go with createViewer, which reads only index 0 and casts it to
     * MicrosatsDocument.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(MicrosatsDocument.class, 1, 1)
        };
    }

    public boolean isProOnly() {
        return true;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        // A single panel is built per viewer and captured by every inner class below, so zoom,
        // scale, export and printing all act on the same graph.
        final MicrosatGraphPanel graphPanel = new MicrosatGraphPanel(((MicrosatsDocument) annotatedDocuments[0].getDocumentOrCrash()).getValues());

        return new DocumentViewer() {
            public ActionProvider getActionProvider() {
                return new ActionProvider() {
                    public List<GeneiousAction> getProcessingActions() {
                        return Collections.emptyList(); 
                    }

                    public List<GeneiousAction> getPrintingActions() {
                        // Export is offered through the printing actions and works on the same
                        // graph panel that is on screen.
                        return Arrays.asList((GeneiousAction)new ExportImageAction(graphPanel));
                    }

                    public List<GeneiousAction> getGlobalSelectionActions() {
                        return Collections.emptyList();
                    }
                };
            }

            public JComponent getComponent() {
                JPanel root = new JPanel(new BorderLayout());

                // The expander starts in the state saved by the listener below; true is used when
                // nothing has been saved yet.
                final ExpanderPanel expander = new ExpanderPanel(Preferences.userNodeForPackage(MicrosatGraphViewerFactory.class).getBoolean("expanded", true));
                root.add(expander, BorderLayout.EAST);

                JPanel sidePanel = new JPanel();
                sidePanel.setLayout(new BorderLayout());

                final ZoomPanel zoomPanel = new ZoomPanel(true, true, false, 10);
                zoomPanel.setMaximumSize(zoomPanel.getPreferredSize());
                zoomPanel.setMaximumZoomLevel(8);
                
                final JScrollPane scrollPane = new JScrollPane(graphPanel);
                scrollPane.getHorizontalScrollBar().setUnitIncrement(15);
                scrollPane.getVerticalScrollBar().setUnitIncrement(15);

                final JPanel scalePanel = new JPanel();
                scalePanel.setLayout(new BoxLayout(scalePanel, BoxLayout.Y_AXIS));

                // The adapter is registered on the scroll pane near the end of this method, once
                // the zoom panel and scroll pane exist.
                ViewerResizeAdapter resizeAdapter = new ViewerResizeAdapter(graphPanel, zoomPanel, scrollPane);

                SimpleListener expansionListener = new SimpleListener() {
                    final JPanel togglePanel;
                    final ExpanderPanel expanderPanel;

                    {
                        this.expanderPanel = expander;
                        this.togglePanel = scalePanel;
                    }

                    // Each expand or collapse writes the new state back to Preferences, so the
                    // next viewer opens the same way, and then shows or hides the zoom and scale
                    // controls to match.
                    public void objectChanged() {
                        Preferences.userNodeForPackage(MicrosatGraphViewerFactory.class).putBoolean("expanded", expanderPanel.isExpanded());
                        togglePanel.setVisible(expanderPanel.isExpanded());
                    }
                };
                expander.addExpansionListener(expansionListener);
                // Called once by hand so the saved state is applied to the scale panel before the
                // user touches the expander.
                expansionListener.objectChanged();

                // A Swing component has only one parent, so adding the expander here takes it out
                // of root; it ends up on the left of the side panel, beside the scale controls.
                sidePanel.add(expander, BorderLayout.WEST);

                final JSlider scaleSlider = new JSlider(0, 200, 50);
                scaleSlider.setToolTipText("Y-axis scale");
                scaleSlider.addChangeListener(new ChangeListener() {
                    final JSlider slider;
                    {
                        this.slider = scaleSlider;
                    }
                    public void stateChanged(ChangeEvent e) {
                        // The slider's 0 to 200 range maps to a scale of 0.0 to 0.2; the starting
                        // value of 50 stands for 0.05.
                        graphPanel.setScale(slider.getValue()/1000.0);
                    }
                });
                scaleSlider.setPaintTicks(true);
                scalePanel.setLayout(new BoxLayout(scalePanel, BoxLayout.Y_AXIS));
                scalePanel.setBorder(new MatteBorder(0,1,0,0,Color.GRAY));
                scalePanel.add(zoomPanel);
                scalePanel.add(scaleSlider);
                scalePanel.add(Box.createVerticalGlue());

                sidePanel.add(scalePanel, BorderLayout.CENTER);

                // Keep the view centred on the same graph point when the zoom level changes
                zoomPanel.addChangeListener(new ChangeListener() {
                    
                    final JScrollPane viewScrollPane;
                    final ZoomPanel zoomControl;
                    {
                        this.viewScrollPane = scrollPane;
                        this.zoomControl = zoomPanel;
                    }
                   
                  // The zoom and view rectangle are read before setZoom because the centre has to
                  // be worked out at the old zoom.
                  public void stateChanged(ChangeEvent e) {
                      double zoom = graphPanel.getZoom();
                      Rectangle viewRect = viewScrollPane.getViewport().getViewRect();
                      System.out.println(viewRect);
                      // The view centre is divided by the old zoom to get graph coordinates; for
                      // example, at zoom 2 with x 100 and width 200 the centre is (100+100)/2 =
                      // 100.
                      Point2D d = new Point2D.Double((viewRect.x+viewRect.width/2)/zoom, (viewRect.y+viewRect.height/2)/zoom);
                      graphPanel.setZoom(zoomControl.getZoomLevel());
                      double zoomLevel = zoomControl.getZoomLevel();
                      // The graph point is multiplied by the new zoom and half the view size is
                      // taken away; at zoom 4 the new x is 100*4-100 = 300, so the same point
                      // stays in the middle.
                      viewScrollPane.getViewport().setViewPosition(new Point((int)(d.getX()*zoomLevel-viewRect.width/2),((int)(d.getY()*zoomLevel-viewRect.getHeight()/2))));
                      System.out.println(viewScrollPane.getViewport().getViewRect());
                      System.out.println("-------------");
                  } 
                });

                scrollPane.addComponentListener(resizeAdapter);
                // Called once with null so the fit-to-screen zoom is set before the first real
                // resize event; the adapter does not read its event.
                resizeAdapter.componentResized(null);

                root.add(scrollPane, BorderLayout.CENTER);
                root.add(sidePanel, BorderLayout.EAST);

                return root;
            }

            // Printing uses the bare graph panel, without the scroll pane or side controls.
            public JComponent getPrintableComponent() {
                return graphPanel;
            }
        };
    }
}
