/*
 * Keeps one static, shared list of open windows so that all of them can be refreshed together.
 * Each window passed to addWindow gets a listener that takes it out of the list when it closes and
 * then detaches itself; refreshAll calls refresh on windows that are RefreshHandlers and repaint
 * on the rest.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.gui.RefreshHandler;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds references to all frames and provides some miscellaneous methods dealing with frames
 */
public class FrameManager {
    /**
     * A raw list; getWindows hands out this same list, not a copy.
     */
    private static List windows = new ArrayList();

    public static void addWindow(final Window window){
        windows.add(window);
        window.addWindowListener(new WindowAdapter(){
            @Override
            public final void windowClosed(WindowEvent e) {
                // windowClosed fires only once the window has been disposed, so a window that is
                // merely hidden stays in the list.
                getWindows().remove(window);
                window.removeWindowListener(this);
            }
        });
    }

    public static void refreshAll(){
        for(Window window : (List<Window>)windows){
            if(window instanceof RefreshHandler){
                ((RefreshHandler)window).refresh();
            }
            else{
                window.repaint();
            }
        }
    }

    public static List getWindows() {
        return windows;
    }
}
