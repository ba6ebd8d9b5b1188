/*
 * Keeps a process-wide list of external viewers, picks the first one whose selection signatures
 * accept a document's class, and opens that document outside the program. exportAndView writes the
 * document to a temporary file through the viewer. launchViewer then starts a platform-specific
 * command on that file and a background thread that waits for it to exit. Registration order
 * decides which viewer wins when several match.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.iseek.plugin.SelectionSignatureUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.Utils.Platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jebl.util.ProgressListener;

public class ExternalViewersManager {
    /**
     * Shared mutable registry scanned by findViewer in insertion order; its entries are cast to
     * DocumentFileExporterAndExternalViewer when read.
     */
    public static List viewers = new ArrayList();

    public ExternalViewersManager() {
    }

    public static void registerViewer(DocumentFileExporterAndExternalViewer viewer) {
        viewers.add(viewer);
    }

    public static DocumentFileExporterAndExternalViewer findViewer(PluginDocument document) {
        // The document is matched as a one-element selection of its runtime class.
        Class[] documentSignature = new Class[] {document.getClass()};

        Iterator i = viewers.iterator();
        while(i.hasNext()) {
            DocumentFileExporterAndExternalViewer viewer = (DocumentFileExporterAndExternalViewer)i.next();
            if(SelectionSignatureUtilities.matchesSignatures(viewer.getSelectionSignatures(), documentSignature)) {
                return viewer;
            }
        }

        // Null means no registered viewer matched, so callers must check before calling
        // exportAndView.
        return null;
    }

    public static void exportAndView(DocumentFileExporterAndExternalViewer viewer, PluginDocument document) throws IOException {
        // The program name is the prefix and the viewer's extension the suffix; createTempFile
        // throws IllegalArgumentException if the prefix is shorter than three characters.
        File exportFile = File.createTempFile(Program.getProgramName(), viewer.getDefaultExtension());
        // Export runs synchronously on this thread with no progress reporting, using the viewer's
        // current options.
        viewer.export(exportFile, new PluginDocument[]{document}, ProgressListener.EMPTY, viewer.getOptions());

        String viewerAppEV = viewer.viewerAppEnvironmentVariableName();
        String[] defaultLinuxViewers = viewer.defaultLinuxViewers();
        String fileTypeDescription = viewer.getFileTypeDescription();
        launchViewer(exportFile, viewerAppEV, defaultLinuxViewers, fileTypeDescription);
    }

    public static void launchViewer(File file, String viewerAppEV, final String[] defaultLinuxViewers, String fileTypeDescription) throws IOException {
        String path = file.getAbsolutePath();
        String[] command = null;


        final Platform platform = Utils.getPlatform();
        switch (platform) {
            case MACOS:
                command = new String[]{"open", path};
                break;
            case LINUX:
                String commandCheck = null;
                // On Linux the named environment variable wins if set; otherwise the first default
                // viewer is used, so defaultLinuxViewers must then hold at least one entry.
                if (viewerAppEV != null) {
                    commandCheck = System.getenv(viewerAppEV);
                }

                if (commandCheck == null) {
                    commandCheck = defaultLinuxViewers[0];
                }

                command = new String[]{commandCheck, path};
                break;
            case WINDOWS:
                command = new String[]{"cmd.exe", "/c", "start", path};
                break;
            // OTHER platforms launch nothing and return without error.
            case OTHER:
                return;
        }

        // exec starts the process without waiting for it; a failure to start surfaces as
        // IOException to the caller.
        final Process process = Runtime.getRuntime().exec(command);

        final Exception[] ex = new Exception[]{null};
        // Waiting on a separate thread lets this method return at once instead of blocking until
        // the viewer exits.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    ex[0] = e;
                }
            }
        });
        t.start();

        if (ex[0] != null) {
            switch (platform) {
                case LINUX:
                    assert command != null;
                    throw new IOException("InterruptedException while launching " + command[0] + ": " + ex[0].getMessage());
                case WINDOWS:
                    throw new IOException("InterruptedException while trying to view a " + fileTypeDescription + " file: " + ex[0].getMessage());
                case MACOS:
                    throw new IOException("InterruptedException while opening a " + fileTypeDescription + " file: " + ex[0].getMessage());
            }
        }
    }

}
