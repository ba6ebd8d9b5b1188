/*
 * The constructor does all the work. It asks the user for a file to save to, offering one filter
 * for .xml files. It then exports the preferences to the path of the first file returned, or does
 * nothing when the prompt returns null.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.preferences.PreferencesManager;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.utilities.Utilities;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class ExportPreferenceDialog {
    public ExportPreferenceDialog(){
        ArrayList fileSelectors = new ArrayList();

        fileSelectors.add(new FileUtils.SaveFileNameFilter(){
            public final String getDescription(){
                return Utilities.fileTypeDescriptionWithExtensions(Program.getInternalName() +
                        " preferences", new String[]{getDefaultExtension()});
            }
            public final boolean accept(File dir, String name) {
                // The suffix test is case-sensitive, so "prefs.XML" is not matched.
                return name.endsWith(getDefaultExtension());
            }
            public final String getDefaultExtension(){
                return ".xml";
            }
        });
        FileUtils.UserSelectedFiles selectedFile = FileUtils.promptForSaveFile(fileSelectors, true, ".xml", null, "Export", null);
        if(selectedFile != null){
            PreferencesManager.exportPreferences(selectedFile.getFiles()[0].getPath());
        }

    }
}
