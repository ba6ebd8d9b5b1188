/*
 * Asks the user, from its constructor, to pick a single .xml preferences file and passes it to
 * PreferencesManager.importPreferences, showing an error if the chosen file does not exist.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.preferences.PreferencesManager;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.utilities.Utilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ImportPrefsDialog {

    public ImportPrefsDialog() {
        ArrayList<FileUtils.LoadFileNameFilter> filters = new ArrayList<FileUtils.LoadFileNameFilter>();
        filters.add(new FileUtils.LoadFileNameFilter() {
            public String getDescription() {
                return Utilities.fileTypeDescriptionWithExtensions(Program.getInternalName() + " preferences", new String[] {".xml"});
            }

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });

        FileUtils.UserSelectedFiles result = FileUtils.promptForLoadFile(filters, 0, false, false, FileUtils.FileSelectionType.FILES_ONLY, "Import Preferences", "Import", null);
        // A null result means the user cancelled the prompt, so nothing is imported.
        if (result == null) {
            return;
        }
        // Only the first selected file is used.
        File file = result.getFiles()[0];
        if (file == null) {
            return;
        }

        if (file.exists()) {
            PreferencesManager.importPreferences(file);
        } else {
            GuiUtils.showMessage(null, "The specified file does not exist", "Error", JOptionPane.ERROR_MESSAGE);
        }

    }
}
