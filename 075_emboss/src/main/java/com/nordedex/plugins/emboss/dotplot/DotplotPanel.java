/*
 * Shows a dotplot in a scroll pane, with axis rulers that scroll along with it, and lets the user
 * select a region, pan, zoom and print it. The constructor builds the layout and wires the mouse
 * and zoom listeners. Each listener converts renderer pixels to sequence coordinates by dividing
 * by the current ZoomPanel level. It then pushes the selection or mouse position into the renderer
 * and both axis components. setZoom keeps the renderer, the axes and the viewport position in step
 * whenever the zoom level changes. The printable temporarily resizes and restyles the whole panel,
 * paints it onto one page and then restores the on-screen state.
 */
package com.nordedex.plugins.emboss.dotplot;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.emboss.dotplot.data.TileManager;
import com.nordedex.utilities.VTextIcon;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.PrintUtilities;

import unnamed.ColorScheme;

public class DotplotPanel extends JPanel {
    /**
     * This scroll pane contains the views: dotplotRenderer, horizontalAxisComponent & verticalAxisComponent.
     * All three views are always scrolled together
     */
    protected final JScrollPane dotplotScrollPane;
    /**
     * Built in the constructor and handed out by getExtendedPrintable; it always reports exactly
     * one page.
     */
    protected final ExtendedPrintable extendedPrintable;
    private final DotplotRenderer dotplotRenderer;
    private final AxisComponent horizontalAxisComponent;
    private final AxisComponent verticalAxisComponent;
    private final TileManager tileManager;
    private final ZoomPanel zoomPanel;

    /**
     * Zoom level at the previous setZoom call. It is used to compute the scale ratio that keeps
     * the old view centre in view after zooming.
     */
    private double oldZoom;

    /**
     * Lays out the labels, scroll pane and filler panels before registering the listeners, because
     * the listeners and the printable capture those components.
     */
    public DotplotPanel(final ZoomPanel zoomPanel, ColorScheme colorScheme, TileManager tileManager) {
        this.zoomPanel = zoomPanel;
        this.oldZoom = zoomPanel.getZoomLevel();
        this.tileManager = tileManager;

        setLayout(new BorderLayout());
        setBackground(Color.white);

        // Only a 1-pixel gray line on the right edge; print removes this border while painting and
        // puts it back afterwards.
        Border border = new MatteBorder(0,0,0,1, Color.gray);
        setBorder(border);

        final JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(Color.white);

        JLabel northLabel = new JLabel("   " + tileManager.getXAxisName(), JLabel.CENTER);
        contentPanel.add(northLabel, BorderLayout.NORTH);
        JLabel westLabel = new JLabel(new VTextIcon(contentPanel, tileManager.getYAxisName(), 2));
        // A zero minimum size lets BorderLayout shrink the vertical label instead of letting it
        // force the panel wider.
        westLabel.setMinimumSize(new Dimension(0,0));
        contentPanel.add(westLabel, BorderLayout.WEST);

        this.dotplotRenderer = new DotplotRenderer(zoomPanel.getZoomLevel(), colorScheme, tileManager);
        // Both axis components start at the same zoom as the renderer; setZoom must update all
        // three together or the rulers drift out of alignment with the plot.
        horizontalAxisComponent = new AxisComponent(zoomPanel.getZoomLevel(), tileManager.getXAxisSequence2(), true);
        verticalAxisComponent = new AxisComponent(zoomPanel.getZoomLevel(), tileManager.getYAxisSequence2(), false);
        horizontalAxisComponent.setBackground(Color.white);
        verticalAxisComponent.setBackground(Color.white);

        dotplotScrollPane = new JScrollPane(dotplotRenderer);
        dotplotScrollPane.setColumnHeaderView(horizontalAxisComponent);
        dotplotScrollPane.setRowHeaderView(verticalAxisComponent);
        dotplotScrollPane.setBorder(null);
        dotplotScrollPane.setBackground(Color.white);
        // Always draws the top and left edges. The bottom and right edges are drawn only when the
        // matching scroll bar is hidden, so no line is drawn against a visible scroll bar. The
        // insets reserve one pixel on every side for these lines.
        dotplotScrollPane.setViewportBorder(new Border() {
            public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
                Graphics2D g2 = (Graphics2D)graphics;
                g2.setColor(Color.black);

                g2.drawLine(x, y, x + width -1, y);
                g2.drawLine(x, y, x, y + height -1);
                if(!dotplotScrollPane.getHorizontalScrollBar().isVisible()) {
                    g2.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
                }
                if(!dotplotScrollPane.getVerticalScrollBar().isVisible()) {
                    g2.drawLine(x + width -1, y, x + width - 1, y + height - 1);
                }
            }

            public Insets getBorderInsets(Component component) {
                return new Insets(1,1,1,1);
            }

            public boolean isBorderOpaque() {
                return false;
            }
        });
        // SIMPLE_SCROLL_MODE repaints the whole viewport on every scroll instead of copying
        // pixels.
        dotplotScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        contentPanel.add(dotplotScrollPane, BorderLayout.CENTER);

        this.add(contentPanel, BorderLayout.CENTER);

        final DotplotPanel dotplotPanel = this;
        // Takes up the height left below the scroll pane so the plot stays pinned to the top. For
        // example, a panel 500 high with a 300 scroll pane and a 20 label gives 180, or 165 with a
        // 15-pixel horizontal scroll bar; the result is clamped at 0.
        final JPanel southPanel = new JPanel() {
            public Dimension getPreferredSize() {
                int height = dotplotPanel.getHeight() - dotplotScrollPane.getPreferredSize().height - northLabel.getPreferredSize().height;
                JScrollBar horizontalScrollBar = dotplotScrollPane.getHorizontalScrollBar();
                if(horizontalScrollBar.isVisible()) {
                    height -= horizontalScrollBar.getHeight();
                }
                height = Math.max(height, 0);
                return new Dimension(dotplotPanel.getWidth(), height);
            }
        };
        southPanel.setBackground(Color.white);
        southPanel.setOpaque(false);
        this.add(southPanel, BorderLayout.SOUTH);

        // Takes up the width left right of the scroll pane, also subtracting the panel border
        // insets (one pixel on the right) and any visible vertical scroll bar, clamped at 0. Its
        // height reuses southPanel's current height, so it depends on the last layout pass.
        final JPanel eastPanel = new JPanel() {
            public Dimension getPreferredSize() {
                int width = dotplotPanel.getWidth() - dotplotScrollPane.getPreferredSize().width - westLabel.getPreferredSize().width;
                if(dotplotPanel.getBorder() != null) {
                    Insets borderInsets = dotplotPanel.getBorder().getBorderInsets(dotplotPanel);
                    width -= borderInsets.left + borderInsets.right;
                }
                JScrollBar verticalScrollBar = dotplotScrollPane.getVerticalScrollBar();
                if(verticalScrollBar.isVisible()) {
                    width -= verticalScrollBar.getWidth();
                }
                width = Math.max(width, 0);
                return new Dimension(width, dotplotPanel.getHeight() - southPanel.getHeight() - northLabel.getPreferredSize().height);
            }
        };
        eastPanel.setBackground(Color.white);
        eastPanel.setOpaque(false);
        this.add(eastPanel, BorderLayout.EAST);

        // Any zoom change, from buttons, wheel or zoomToSelection, comes back through setZoom.
        zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                setZoom();
            }
        });
        zoomPanel.addZoomToSelectionActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                zoomToSelection();
            }
        });

        this.extendedPrintable = new ExtendedPrintable() {

            private final int margin = 10;

            // Paints the live panel itself, so every change made here (scroll bar policy, border,
            // size, double buffering, visible-rect override) must be undone before returning.
            public int print(Graphics2D g2, Dimension dimension, int pageIndex, Options options) throws PrinterException {
                // Only page 0 exists, matching getPagesRequired.
                if(pageIndex > 0) {
                    return Printable.NO_SUCH_PAGE;
                }
                PrintUtilities.disableDoubleBuffering(dotplotPanel);

                // Hides the scroll bars so they are not painted onto the page.
                dotplotScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                dotplotScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

                Border border = dotplotPanel.getBorder();
                dotplotPanel.setBorder(null);
                // Fits the panel to the page less the margin, then validates so the new layout
                // applies before paint.
                dotplotPanel.setSize(dimension.width - margin, dimension.height - margin);

                dotplotPanel.validate();

                // Enlarge the renderer's visible area to the page size while painting
                Rectangle visibleRect = dotplotRenderer.getVisibleRect();
                visibleRect.setSize(dimension);
                // Without the override the renderer would paint only the part visible on screen.
                dotplotRenderer.setVisibleRectOverride(visibleRect);

                (g2).setColor(Color.white);
                g2.fillRect(0,0,dimension.width,dimension.height);
                dotplotPanel.paint(g2);
                
                // Restores scrolling, double buffering and the border, then revalidates so the
                // on-screen layout returns to the real panel size.
                dotplotRenderer.setVisibleRectOverride(null);
                dotplotScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                dotplotScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

                PrintUtilities.enableDoubleBuffering(dotplotPanel);

                dotplotPanel.setBorder(border);

                dotplotPanel.revalidate();
                dotplotPanel.repaint();
                
                return Printable.PAGE_EXISTS;
            }

            public int getDefaultWidth(Options options) {
                // Sums the on-screen label and scroll pane widths plus the margin; for example, 20
                // + 415 + 10 = 445, less 15 for a visible vertical scroll bar, gives 430.
                int width = westLabel.getWidth() + dotplotScrollPane.getWidth() + margin;  //add padding margins

                // Scroll bars are not printed, so leave out the space of a visible scroll bar.
                if (dotplotScrollPane.getVerticalScrollBar().isVisible()) {
                    width -= dotplotScrollPane.getVerticalScrollBar().getWidth();
                }
                
                return width;
            }

            public int getDefaultHeight(int pageIndex, Options options) {
                // Same sum as getDefaultWidth, on the vertical axis, using the north label and the
                // horizontal scroll bar.
                int height = northLabel.getHeight() + dotplotScrollPane.getHeight() + margin; //add padding margins

                // Scroll bars are not printed, so leave out the space of a visible scroll bar.
                if (dotplotScrollPane.getHorizontalScrollBar().isVisible()) {
                    height -= dotplotScrollPane.getHorizontalScrollBar().getHeight();
                }
                
                return height;
            }

            public int getPagesRequired(Dimension dimension, Options options) {
                return 1;
            }
        };

       
        // Screen point of the last pan event, or null when no pan is in progress. It is kept in
        // screen coordinates because the renderer itself moves while panning. The AtomicReference
        // lets the separate anonymous listeners share and replace it.
        final AtomicReference<Point> pressedScreenPoint = new AtomicReference<Point>();
        dotplotRenderer.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
                // Meta on Mac, or Ctrl elsewhere, together with Alt starts panning. Alt alone
                // zooms in, or out when Shift is also held. Any other press starts a new selection
                // and clears its end point.
                final int metaDownMask = SystemUtilities.isMac() ? MouseEvent.META_DOWN_MASK : MouseEvent.CTRL_DOWN_MASK;
                if((e.getModifiersEx() & metaDownMask) > 0 && (e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) >0 ) {
                    Point point = (Point)e.getPoint().clone();
                    SwingUtilities.convertPointToScreen(point, dotplotRenderer);
                    pressedScreenPoint.set(point);
                } else if((e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) > 0) {
                    if((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) > 0) {
                        zoomPanel.zoomOut();
                    } else {
                        zoomPanel.zoomIn();
                    }
                    // getMousePosition can return null when the pointer is off the renderer, which
                    // updateMousePosition treats as clearing the position.
                    updateMousePosition(dotplotRenderer.getMousePosition());
                } else {
                    Point p = convertRendererToSequenceCoordinate(e.getPoint());
                    dotplotRenderer.setSelectionStartPointInSequenceCoordinates(p);
                    dotplotRenderer.setSelectionEndPointInSequenceCoordinates(null);
                    repaint();
                }
            }

            public void mouseReleased(MouseEvent e) {
                // Ends any pan; the selection end point stays as last dragged.
                pressedScreenPoint.set(null);
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
                updateMousePosition(null);
            }
        });
        dotplotRenderer.addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
                if(pressedScreenPoint.get() != null) {
                    Point point1 = pressedScreenPoint.get();
                    Point point2 = (Point)e.getPoint().clone();
                    SwingUtilities.convertPointToScreen(point2, dotplotRenderer);

                    // Previous minus current, so dragging the mouse left by 10 pixels moves the
                    // view 10 pixels to the right. Holding Shift multiplies the step by 5.
                    int xOffsetChange = point1.x - point2.x;
                    int yOffsetChange = point1.y - point2.y;
                    if((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) > 0) {
                        xOffsetChange = xOffsetChange * 5;
                        yOffsetChange = yOffsetChange * 5;
                    }

                    JViewport viewport = dotplotScrollPane.getViewport();
                    Point viewPosition = viewport.getViewPosition();
                    Point newPoint = new Point(viewPosition.x + xOffsetChange, viewPosition.y + yOffsetChange);
                    Dimension dim = viewport.getViewSize();
                    // Clamps the new position to the view. When the view is smaller than the
                    // viewport, the first clamp goes negative and the second brings it back to 0.
                    if(newPoint.x + viewport.getWidth() > dim.getWidth()) {
                        newPoint.x = (int)dim.getWidth() - viewport.getWidth();
                    }
                    if(newPoint.x < 0) {
                        newPoint.x = 0;
                    }
                    if(newPoint.y + viewport.getHeight() > dim.getHeight()) {
                        newPoint.y = (int)dim.getHeight() - viewport.getHeight();
                    }
                    if(newPoint.y < 0) {
                        newPoint.y = 0;
                    }
                    viewport.setViewPosition(newPoint);
                    // The next drag event measures its delta from this point.
                    pressedScreenPoint.set(point2);
                } else {
                    // Selection drag: the point is clamped to the view and the viewport scrolls
                    // just enough to keep it visible. For example, with the view rect at x 100 to
                    // 400 and the mouse at x 450, location.x becomes 150.
                    final JViewport viewport = dotplotScrollPane.getViewport();
                    // Keep the point within the bounds of the view
                    Point point = (Point)e.getPoint().clone();
                    if(point.x < 0) {
                        point.x = 0;
                    } else if(point.x > viewport.getViewSize().width) {
                        point.x = viewport.getViewSize().width;
                    }
                    if(point.y < 0) {
                        point.y = 0;
                    } else if(point.y > viewport.getViewSize().height) {
                        point.y = viewport.getViewSize().height;
                    }
                    Rectangle rect = viewport.getViewRect();
                    // Scroll so that the mouse is in view
                    final Point location = rect.getLocation();
                    if(point.x < rect.x) {
                        location.x = point.x;
                    } else if(point.x > rect.x + rect.width) {
                        location.x = point.x - rect.width;
                    }
                    if(point.y < rect.y) {
                        location.y = point.y;
                    } else if(point.y > rect.y + rect.height) {
                        location.y = point.y - rect.height;
                    }
                    viewport.setViewPosition(location);

                    // The clamped pixel point becomes the selection end point, in sequence
                    // coordinates.
                    Point point1 = convertRendererToSequenceCoordinate(point);
                    dotplotRenderer.setSelectionEndPointInSequenceCoordinates(point1);
                    updateMousePosition(point);
                }
            }

            public void mouseMoved(MouseEvent e) {
                updateMousePosition(e.getPoint());
            }
        });
        dotplotRenderer.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Alt or Ctrl with the wheel zooms in on upward rotation (negative) and out
                // otherwise; plain wheel scrolls vertically, and Shift+wheel scrolls horizontally.
                if((e.getModifiersEx() & (MouseEvent.ALT_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK)) > 0) {
                    if(e.getWheelRotation() < 0) {
                        zoomPanel.zoomIn();
                    } else {
                        zoomPanel.zoomOut();
                    }
                    updateMousePosition(dotplotRenderer.getMousePosition());

                } else {
                    JScrollBar scrollBar;
                    if((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) > 0) {
                        scrollBar = dotplotScrollPane.getHorizontalScrollBar();
                    } else {
                        scrollBar = dotplotScrollPane.getVerticalScrollBar();
                    }
                    // The renderer's unit increment is multiplied by the rotation so that both the
                    // direction and the number of notches apply. For example, an increment of 12
                    // with rotation -2 scrolls by -24.
                    int unitIncrement = dotplotRenderer.getScrollableUnitIncrement(dotplotScrollPane.getViewport().getViewRect(), scrollBar.getOrientation(), e.getWheelRotation());
                    unitIncrement = unitIncrement * e.getWheelRotation();
                    scrollBar.setValue(scrollBar.getValue() + unitIncrement);
                    Point point;
                    // The view has moved under a stationary pointer, so the reported position is
                    // shifted by the same amount to match the content now under the mouse.
                    if(scrollBar.getOrientation() == Adjustable.HORIZONTAL) {
                        point = new Point(e.getPoint().x + unitIncrement, e.getPoint().y);
                    } else {
                        point = new Point(e.getPoint().x, e.getPoint().y + unitIncrement);
                    }
                    updateMousePosition(point);
                }
            }
        });
    }

    

    /**
     * A null point clears the hover position in the renderer and both axes; otherwise all three
     * get the same sequence coordinate, so they stay consistent.
     */
    private void updateMousePosition(Point point) {
        if(point == null) {
            dotplotRenderer.setMousePositionInSequenceCoordinates(null);
            horizontalAxisComponent.setMousePositionInSequenceCoordinates(null);
            verticalAxisComponent.setMousePositionInSequenceCoordinates(null);
        } else {
            Point p = convertRendererToSequenceCoordinate(point);
            dotplotRenderer.setMousePositionInSequenceCoordinates(p);
            horizontalAxisComponent.setMousePositionInSequenceCoordinates(p);
            verticalAxisComponent.setMousePositionInSequenceCoordinates(p);
        }
        repaint();
    }

    /**
     * Divides by the zoom and truncates, so at zoom 2.5 the pixel x 101 maps to sequence position
     * 40.
     */
    private Point convertRendererToSequenceCoordinate(Point point) {
        return new Point((int)(point.x / zoomPanel.getZoomLevel()), (int)(point.y / zoomPanel.getZoomLevel()));
    }

    /**
     * Forces the underlying graphics classes to re-render themselves
     */
    public void notifyRenderingOptionsChanged() {
        dotplotRenderer.notifyRenderingOptionsChanged();
    }

    /**
     * Repaints immediately because the renderer draws with the scheme on the next paint.
     */
    public void setColorScheme(ColorScheme colorScheme) {
        dotplotRenderer.setColorScheme(colorScheme);
        this.repaint();
    }

    /**
     * The view rect is read before validate, in old pixels, and after it, so the centring uses the
     * viewport size under the new layout.
     */
    public void setZoom() {
        // Try to center view on the same point before zoom
        double zoom = zoomPanel.getZoomLevel();
        // ratio scales old pixel positions to new ones; for example, oldZoom 1 and zoom 2 give 2.
        double ratio = zoom/oldZoom;
        oldZoom = zoom;

        dotplotRenderer.setZoom(zoom);
        horizontalAxisComponent.setZoom(zoom);
        verticalAxisComponent.setZoom(zoom);

        final JViewport viewport = dotplotScrollPane.getViewport();
        Rectangle before = viewport.getViewRect();
        dotplotScrollPane.validate();
        Rectangle after = viewport.getViewRect();

        int yPos;
        int xPos;
        // If a selection exists we want to zoom around the center of the selection
        if(dotplotRenderer.getSelectionStartPointInSequenceCoordinates() !=null && dotplotRenderer.getSelectionEndPointInSequenceCoordinates() != null) {
            Point selectionStartPointInSequenceCoordinates = dotplotRenderer.getSelectionStartPointInSequenceCoordinates();
            Point selectionEndPointInSequenceCoordinates = dotplotRenderer.getSelectionEndPointInSequenceCoordinates();
            final int rectTopLeftX = Math.min(selectionStartPointInSequenceCoordinates.x,selectionEndPointInSequenceCoordinates.x);
            final int rectTopLeftY = Math.min(selectionStartPointInSequenceCoordinates.y,selectionEndPointInSequenceCoordinates.y);
            int rectWidth = Math.abs(selectionStartPointInSequenceCoordinates.x - selectionEndPointInSequenceCoordinates.x);
            int rectHeight = Math.abs(selectionStartPointInSequenceCoordinates.y - selectionEndPointInSequenceCoordinates.y);
            xPos = (int)(zoom * (rectTopLeftX + (rectWidth/2)));
            yPos = (int)(zoom * (rectTopLeftY + (rectHeight/2)));
        } else {
            // Otherwise the old view centre is scaled; for example, a view at x 100 and 200 wide
            // at ratio 2 gives (100+100)*2 = 400.
            yPos = (int)(ratio*(before.y +before.getHeight()/2));
            xPos = (int)(ratio*(before.x +before.getWidth()/2));
        }

        // Translate this back to the center of the view
        xPos = Math.max(0, xPos - (after.width / 2));
        yPos = Math.max(0, yPos - (after.height / 2));
        dotplotScrollPane.getViewport().setViewPosition(new Point(xPos, yPos));
        this.revalidate();
        this.repaint();
    }

    /**
     * Zooms to fit the selection in the view.
     */
    public void zoomToSelection() {
        // Does nothing unless both selection points are set.
        Point selectionStartPointInSequenceCoordinates = dotplotRenderer.getSelectionStartPointInSequenceCoordinates();
        Point selectionEndPointInSequenceCoordinates = dotplotRenderer.getSelectionEndPointInSequenceCoordinates();
        if(selectionStartPointInSequenceCoordinates == null || selectionEndPointInSequenceCoordinates == null) {
            return;
        }
        // Calculate rect width & height

        int rectWidth = Math.abs(selectionStartPointInSequenceCoordinates.x - selectionEndPointInSequenceCoordinates.x);
        int rectHeight = Math.abs(selectionStartPointInSequenceCoordinates.y - selectionEndPointInSequenceCoordinates.y);
        Rectangle viewRect = dotplotScrollPane.getViewport().getViewRect();
        // Double division: a selection with zero width gives an infinite fit on that axis, so the
        // other axis decides. For example, a 400x300 view and a 100x50 selection give min(4, 6) =
        // 4.
        double xZoomToFitX = viewRect.getWidth() / (double) rectWidth;
        double xZoomToFitY = viewRect.getHeight() / (double) rectHeight;
        double finalZoom = Math.min(xZoomToFitX, xZoomToFitY);
        // setZoomLevel fires the change listener, which runs setZoom and centres the view on the
        // selection.
        zoomPanel.setZoomLevel(finalZoom);
    }

    /**
     * Gives the zoom at which the whole plot fits the viewport, adding back space taken by a
     * showing scroll bar since none would be needed at that zoom. For example, a 385 view plus a
     * 15 bar over a sequence of length 800 gives 0.5; the smaller axis ratio wins.
     */
    public double getMinimumZoom() {
        Rectangle viewRect = dotplotScrollPane.getViewport().getViewRect();
        JScrollBar scrollBar = dotplotScrollPane.getVerticalScrollBar();
        double minX = (viewRect.getWidth() + (scrollBar.isShowing() ? scrollBar.getWidth() : 0)) /
                tileManager.getXAxisSequence2().length();
        scrollBar = dotplotScrollPane.getHorizontalScrollBar();
        double minY = (viewRect.getHeight() + (scrollBar.isShowing() ? scrollBar.getHeight() : 0)) /
                tileManager.getYAxisSequence2().length();
        return Math.min(minX, minY);
    }

    /**
     * Returns the single instance built in the constructor, which prints this live panel.
     */
    public ExtendedPrintable getExtendedPrintable() {
        return extendedPrintable;
    }

}
