/*
 * Turns mouse events on the sequence canvas into selection, zoom, popup-menu and tooltip
 * behaviour. A left press starts a drag that feeds press and current points to the canvas
 * selection; drag events and a self-rescheduling timer keep extending it and scroll the view near
 * the edges, and the release commits it and tells the zoom handler. Clicks are sorted by button
 * and count, and a single right click schedules the popup 250 ms later so a following multi-click
 * can cancel it. The dragging flag is shared by press, release, hover and the auto-scroll timer.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.CallSoon;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollBar;
import javax.swing.ToolTipManager;

public class SequenceCanvasMouseListener implements MouseListener, MouseMotionListener {

    private SequenceCanvas canvas;
    private Point pressPoint;
    private Point currentPoint;
    /**
     * True from a left press until its release; while set, mouseMoved skips hover updates and
     * autoScroll keeps rescheduling.
     */
    public boolean dragging = false;
    /**
     * Shows the popup at the pointer position read when it runs, not where the click happened.
     */
    private Runnable clickRunnable = new Runnable() {
        public void run() {
            canvas.actions.showPopupMenu(getPointerLocation());
        }
    };

    private int savedDismissDelay = 0;
    private int scrollMargin = 20;
    private int scrollStep = 10;

    /**
     * Registers itself for both mouse and motion events, so constructing it is enough to attach
     * it.
     */
    public SequenceCanvasMouseListener(SequenceCanvas canvas) {
        this.canvas = canvas;

        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
    }

    /**
     * Ctrl with button 1 counts as a right click, so it is rejected here and accepted by
     * isRightButtonEvent.
     */
    private static boolean isLeftButtonEvent(MouseEvent event) {
        if (event.getButton() != MouseEvent.BUTTON1) {
            return false;
        }
        if ((event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK) {
            return false;
        }
        return true;
    }

    private static boolean isRightButtonEvent(MouseEvent event) {
        if (event.getButton() == MouseEvent.BUTTON3) {
            return true;
        }
        if (event.getButton() == MouseEvent.BUTTON1 && (event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK) {
            return true;
        }
        return false;
    }

    private static boolean isMiddleButtonEvent(MouseEvent event) {
        if (event.getButton() == MouseEvent.BUTTON2){
            return true;
        }
        return false;
    }

    public final void mouseClicked(MouseEvent event) {
        Logs.logFineSilently("mouseclick " + event.getClickCount());

        canvas.requestFocusInWindow();

        // A middle-button triple click passes both tests and calls doubleClicked and then
        // tripleClicked; each multi-click first cancels any pending popup.
        if (!isLeftButtonEvent(event)) {
            //left button zoom is handled as a click-drag only
            if (event.getClickCount() > 1) {
                CallSoon.cancel(clickRunnable);
                canvas.zoom.doubleClicked(isMiddleButtonEvent(event));
            }
        }
        if(!isRightButtonEvent(event)) {
            if (event.getClickCount() > 2) {
                CallSoon.cancel(clickRunnable);
                canvas.zoom.tripleClicked(isMiddleButtonEvent(event));
            }
        }
        // The 250 ms delay gives a second click time to arrive and cancel the popup above.
        if (event.getClickCount() == 1 && isRightButtonEvent(event)) {
            CallSoon.callAfter(clickRunnable, 250, true);
        }
    }

    public final void mousePressed(MouseEvent event) {
        canvas.requestFocusInWindow();
        // Every button marks the selection as in progress, but only a left press goes on to start
        // a drag.
        canvas.selection.setSelecting(true);
        
        Logs.logFineSilently("mouse pressed " + event.getClickCount());

        if (!isLeftButtonEvent(event)) {
            return;
        }

        dragging = true;
        pressPoint = event.getPoint();
        currentPoint = event.getPoint();

        // A zero-length, non-final selection at the press point.
        canvas.selection.select(pressPoint, currentPoint, false);
       
    }

    public final void mouseReleased(MouseEvent event) {
        Logs.logFineSilently("Mouse released=" + event.getClickCount());

        if (!isLeftButtonEvent(event)) {
            return;
        }
        if(event.getClickCount() > 2) {
            // clicks beyond a double click are handled in mouseClicked
            return;
        }
        if (!dragging) {
            return;
        }
        
        currentPoint = event.getPoint();

        // Passing true commits the selection; the returned flag tells the zoom handler whether
        // anything was selected.
        boolean selectionMade = canvas.selection.select(pressPoint, currentPoint, true);
        if (event.getClickCount() > 1) {
            canvas.selection.setSelecting(false);
        }

        canvas.zoom.selectionFinished(event.getClickCount() == 2, selectionMade);

        dragging = false;
    }

    public final void mouseEntered(MouseEvent event) {
        // ToolTipManager is shared by every component, so the old delay is saved here and restored
        // in mouseExited; while over the canvas, tooltips stay up indefinitely.
        savedDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
    }

    public final void mouseExited(MouseEvent event) {
        if (savedDismissDelay > 0) {
            ToolTipManager.sharedInstance().setDismissDelay(savedDismissDelay);
        }
    }

    public final void mouseDragged(MouseEvent event) {
        // autoScroll reads the live pointer position rather than the event's point.
        autoScroll();
    }

    public final void mouseMoved(MouseEvent event) {
        if (dragging) {
            return;
        }
        // Hover needs a computed layout; events arriving before it are logged and dropped.
        if (!canvas.hasCalculatedDefaultZoomLevel) {
            Logs.logWarning("shouldn't receive a mouse move before first invalidate");
            return;
        }
        boolean redraw = canvas.selection.updateHover(getPointerLocation());
        if (redraw) {
            canvas.repaint();
        }
    }

    /**
     * Converts the screen pointer position into canvas coordinates; any failure, such as the
     * canvas not being on screen, yields (-1, -1).
     */
    public final Point getPointerLocation() {
        try {
            Point mouseLoc = MouseInfo.getPointerInfo().getLocation();
            mouseLoc.translate(-1 * (int) canvas.getLocationOnScreen().getX(), -1 * (int) canvas.getLocationOnScreen().getY());
            return mouseLoc;
        } catch (Exception e) {
            return new Point(-1, -1);
        }
    }

    private void autoScroll() {
        Point p = getPointerLocation();
      
        // Once the button is released this returns without rescheduling, which ends the timer
        // chain.
        if (!dragging) {
            return;
        }
        currentPoint = (Point) p;
        int x = (int) p.getX();
        int y = (int) p.getY();
        canvas.selection.select(pressPoint, currentPoint, false);

        Rectangle r = canvas.getVisibleRect();
        // Inner rectangle inset by scrollMargin on each side; only a pointer outside it can
        // scroll.
        r.setBounds((int) r.getX() + scrollMargin, (int) r.getY() + scrollMargin, (int) r.getWidth() - 2 * scrollMargin, (int) r.getHeight() - 2 * scrollMargin);
        if (!r.contains(p)) {
            int dx = 0;
            int dy = 0;
            if (x > r.getX() + r.getWidth()) {
                // Speed grows with distance past the inner edge: 45 px beyond the right edge gives
                // 45/20 = 2 steps, so 20 px per tick, while under 20 px gives 0.
                dx = ((int) (x - ((int) r.getX() + (int) r.getWidth()))) / scrollMargin;
            } else if (x < r.getX()) {
                dx = ((int) (x - ((int) r.getX()))) / scrollMargin;
            }
            if (y > r.getY() + r.getHeight()) {
                dy = ((int) (y - ((int) r.getY() + (int) r.getHeight()))) / scrollMargin;
            } else if (y < r.getY()) {
                dy = ((int) (y - ((int) r.getY()))) / scrollMargin;
            }

            r = canvas.getVisibleRect();
            r.translate(dx * scrollStep, dy * scrollStep);
            JScrollBar xScrollBar = canvas.scroll.getHorizontalScrollBar();
            JScrollBar yScrollBar = canvas.scroll.getVerticalScrollBar();
            // Scroll bars clamp out-of-range values to their limits.
            xScrollBar.setValue(xScrollBar.getValue() + dx * scrollStep);
            yScrollBar.setValue(yScrollBar.getValue() + dy * scrollStep);

            // Repeats every 100 ms, so scrolling continues while the mouse is held still near an
            // edge.
            CallSoon.callAfter(new Runnable() {
                public void run() {
                    autoScroll();
                }
            }, 100, true);
        }
    }
}
