/*
 * Checks on its own thread whether a data directory matches either of two FileLocations checks,
 * then shows or hides a warning label on the event thread with matching text. The label's window
 * is re-packed only when the label's visibility actually changes, so repeated checks that keep the
 * same outcome do not resize the dialog.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileLocations;

import java.awt.Window;
import java.io.File;

import javax.swing.JLabel;

final class DataLocationWarningThread extends Thread {
    final String path;
    final JLabel label;

    DataLocationWarningThread(String name, String path, JLabel label) {
        super(name);
        this.path = path;
        this.label = label;
    }

    public void run() {
        File dir = new File(path);
        // The network-drive check wins when both match; a null type means no warning is shown.
        String type;
        if (FileLocations.isOnNetworkDrive(dir))
            type = "on a network drive";
        else
         if (FileLocations.isInDropboxFolder(dir))
            type = "in a Dropbox folder";
        else
         type = null;

        ThreadUtilities.invokeNowOrLater(
                new Runnable() {
                    final String locationType;

                    {
                        locationType = type;
                    }

                    public void run() {
                        boolean needsPacking;
                        if (locationType != null) {
                            String string = "<html>Data location appears to be " + locationType + ".<br>This can lead to poor performance and/or data loss</html>";
                            label.setText(string);
                            // Example: a hidden label plus a network path gives needsPacking true,
                            // so the window is packed to fit the new text; an already visible
                            // label only has its text replaced.
                            needsPacking = !label.isVisible();
                            label.setVisible(true);
                        } else {
                            needsPacking = label.isVisible();
                            label.setVisible(false);
                        }
                        if (needsPacking && (label.getTopLevelAncestor() instanceof Window))
                            ((Window) label.getTopLevelAncestor()).pack();
                    }

                }
        );
    }

}
