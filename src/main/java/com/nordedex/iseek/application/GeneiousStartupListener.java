package com.nordedex.iseek.application;

import com.exe4j.Controller;
import com.nordedex.iseek.plugin.FileImporterManager;

import java.io.File;

/**
 * Receives the arguments of a second launch from the launcher and imports the file it names into
 * the running program.
 */
class GeneiousStartupListener implements Controller.StartupListener {
    public void startupPerformed(String parameters) {
        if (parameters == null || parameters.length() == 0) {
            return;
        }
        // The launcher may pass the path in surrounding quotes.
        if (parameters.startsWith("\"")) {
            parameters = parameters.substring(1);
        }
        if (parameters.endsWith("\"")) {
            parameters = parameters.substring(0, parameters.length() - 1);
        }
        File file = new File(parameters);
        if (file.exists()) {
            FileImporterManager.openFile(file);
        }
    }
}
