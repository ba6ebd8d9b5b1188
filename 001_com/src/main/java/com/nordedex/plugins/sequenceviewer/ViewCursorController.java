/*
 * Picks the mouse cursor for the viewer's canvases and applies it to the window's root pane. Mouse
 * listeners on each canvas track whether the pointer is inside, and every mouse event calls
 * refreshCursor. updateCursor then picks a cursor through a fixed priority chain based on the
 * viewer's selection, layout, undo and renderer state. It hides the pointer only when the renderer
 * asks for that, and it records this in cursorHidden.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.GuiUtils;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

import javax.swing.JComponent;
import javax.swing.JRootPane;

public class ViewCursorController
{
    private SequenceViewerModel viewer;
    /**
     * Set by the enter and exit listeners. While it is false, the default cursor is always shown.
     */
    private boolean mouseInside = false;
    private Cursor zoomInCursor;
    private Cursor zoomOutCursor;
    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    /**
     * Custom hand cursors shared by all instances, with their hotspot at (8, 8) of the 16-pixel
     * icon.
     */
    private static final Cursor openHandCursor =
            GuiUtils.createCustomCursor(IconUtilities.getIcons("openHand16.png").getOriginalIcon(), "open hand", 8, 8);
    private static final Cursor closedHandCursor =
            GuiUtils.createCustomCursor(IconUtilities.getIcons("closedHand16.png").getOriginalIcon(), "closed hand", 8, 8);
    private static final Cursor invisibleCursor;
    private boolean cursorHidden = false;

    static
    {
        // fully transparent 16x16 image
        int[] pixels = new int[16 * 16];
        Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(16, 16, pixels, 0, 16));
        invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), "invisibleCursor");
    }

    public ViewCursorController(SequenceViewerModel viewer)
    {
        this.viewer = viewer;

        // Every press, release, click, enter and exit on any canvas re-evaluates the cursor.
        for (JComponent canvasComponent : viewer.panel.getCanvasComponents())
        {
            canvasComponent.addMouseListener(new MouseAdapter()
            {
                public void mouseEntered(MouseEvent e)
                {
                    mouseInside = true;
                    refreshCursor();
                }

                public void mouseExited(MouseEvent e)
                {
                    mouseInside = false;
                    refreshCursor();
                }

                public void mouseClicked(MouseEvent e)
                {
                    refreshCursor();
                }

                public void mousePressed(MouseEvent e)
                {
                    refreshCursor();
                }

                public void mouseReleased(MouseEvent e)
                {
                    refreshCursor();
                }

            });
        }

        // The zoom cursors are built per instance with their hotspot at (9, 5).
        zoomInCursor =
                GuiUtils.createCustomCursor(IconUtilities.getIcons("zoominCursor.png").getIcon16(), "zoom in", 9, 5);
        zoomOutCursor =
                GuiUtils.createCustomCursor(IconUtilities.getIcons("zoomoutCursor.png").getIcon16(), "zoom out", 9, 5);
    }

    public void refreshCursor()
    {
        updateCursor(false);
    }

    public boolean isCursorHidden()
    {
        return cursorHidden;
    }

    public void updateCursor(boolean forceDefault)
    {
        Cursor cursor;
        cursorHidden = false;
        // forceDefault overrides every mode and target check.
        if (!mouseInside || forceDefault)
        {
            cursor = defaultCursor;
        }
        else
        {
            // Earlier branches win, so pan and zoom modes take priority over resize borders, hand
            // targets and text editing.
            if (viewer.selectionHelper.isPanMode())
            {
                if(viewer.layoutHelper.isDragging()) {
                    cursor = closedHandCursor;
                } else {
                    cursor = openHandCursor;
                }
            }
            else if (viewer.selectionHelper.isZoomOutMode())
            {
                cursor = zoomOutCursor;
            }
            else if (viewer.selectionHelper.isZoomInMode())
            {
                cursor = zoomInCursor;
            }
            else if (viewer.layoutHelper.isResizing())
            {
                cursor = resizeCursor;
            }
            else if (viewer.undoManager.wantsHandCursor())
            {
                cursor = handCursor;
            }
            else if(viewer.layoutHelper.isOverResizeBorder()) {
                cursor = resizeCursor;
            }
            else if (viewer.layoutHelper.getHandCursorTarget() != -2)
            {
                cursor = handCursor;
            }
            else if (viewer.layoutHelper.getDefaultCursorTarget() != -2)
            {
                cursor = defaultCursor;
            }
            else if (!viewer.layoutHelper.isOverSequences())
            {
                cursor = defaultCursor;
            }
            else if (!viewer.currentRenderer.hidesMouseCursor())
            {
                cursor = textCursor;
            }
            else
            {
                // The last branch is reached only over sequences whose renderer hides the mouse
                // pointer. It is the only place cursorHidden becomes true.
                cursor = invisibleCursor;
                cursorHidden = true;
            }
        }
        JRootPane rootPane = viewer.canvas.getRootPane();
        // Without a root pane, as when the canvas is not yet in a window, no cursor is set, though
        // cursorHidden has already been updated.
        if (rootPane != null)
        {
            // Comparing by identity skips the set and the repaint when the cursor is already in
            // place.
            if (rootPane.getCursor() != cursor)
            {
                rootPane.setCursor(cursor);
                viewer.repaintNoRefresh();
            }
        }
    }
}
