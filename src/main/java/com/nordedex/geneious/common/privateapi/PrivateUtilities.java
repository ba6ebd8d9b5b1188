package com.nordedex.geneious.common.privateapi;

import com.nordedex.components.FindFileDialog;

/**
 * Helpers for the program's own parts that aren't in the public API.
 */
public class PrivateUtilities {

    /**
     * Asks the user where an executable program is, either by choosing it or by searching for it.
     * @param executableName just the file name of the program
     * @param initialLocation the location shown at first; may be null
     * @return the chosen path, or null if the user cancelled or chose nothing
     */
    public static String showFindFileDialog(String executableName, String initialLocation) {
        FindFileDialog dialog = new FindFileDialog(executableName, initialLocation, true);
        dialog.show();
        return dialog.getFileLocation();
    }
}
