/*
 * Lets the user pick their own splash image by control-clicking the custom image label, and shows
 * that label while the pointer enters it with control held. A chosen file's absolute path is saved
 * under the "splashScreenImage" preference and shown through SplashWindow.setCustomImage. The
 * drawMe flag is shared with the label's paint code in SplashWindow, so each change here is
 * followed by a repaint.
 */
package com.nordedex.security.gui;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

class CustomImageMouseListener extends MouseAdapter {

    final Preferences prefs;
    final AtomicBoolean drawMe;

    final SplashWindow splash;


    CustomImageMouseListener(SplashWindow splash, Preferences prefs, AtomicBoolean drawMe) {
        this.splash = splash;
        this.prefs = prefs;
        this.drawMe = drawMe;
    }

    public void mouseClicked(MouseEvent e) {
        // Ignored once a downloaded image has set overrideSplash, and for clicks without control
        // held.
        if(!splash.overrideSplash && e.isControlDown()) {
            JFileChooser jfc = new JFileChooser(System.getProperty("user.dir"));
            jfc.setFileFilter(new ImageFileFilter(CustomImageMouseListener.this));
            jfc.setDialogTitle("Choose a custom image");
            int returnVal = jfc.showOpenDialog(splash.statusLabel);

            if(returnVal == JFileChooser.APPROVE_OPTION) {
                splash.customSplash = true;
                prefs.put("splashScreenImage", jfc.getSelectedFile().getAbsolutePath());
                Icon icon = new Icons(new ImageIcon(jfc.getSelectedFile().getAbsolutePath())).getOriginalIcon();

                splash.setCustomImage(icon);
                splash.repaint();
            } else {
                splash.customSplash = false;
                prefs.remove("splashScreenImage");
                splash.setCustomImage(IconUtilities.getIcons("splashole.png").getOriginalIcon());
                splash.repaint();
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
        if(e.isControlDown()) {
            drawMe.set(true);
            splash.repaint();
        }
    }

    public void mouseExited(MouseEvent e) {
        drawMe.set(false);
        splash.repaint();
    }
}
