/*
 * Builds the Import menu actions (from files, from one file, from the clipboard) and registers
 * them with AnnotationGeneratorListenerHub. Subclasses supply getFileSource, and the chosen files
 * are handed to FileImporter.importSource. Clipboard import, whether from the menu or from
 * DocumentTransferHandler's paste hook, tries clipboard files first, then a URL, and finally plain
 * text written to a temporary file. Each of these ends in a FileImportDialog.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.core.documents.DocumentTransferHandler;
import com.nordedex.geneious.common.ErrorHandler;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.AnnotationGeneratorListenerHub;
import com.nordedex.utilities.ClipboardUtilities;
import com.nordedex.utilities.FileSelector;
import com.nordedex.utilities.TransferableUtilities;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.KeyStroke;

abstract class ImportActions {

    ImportActions() {
        // On Mac the multi-file action is named "From Multiple Files..." with no icon or shortcut,
        // and the separate single-file action gets them. Elsewhere only the multi-file action is
        // registered, named "From File...".
        final String fileActionName = SystemUtilities.isMac() ? "From Multiple Files..." : "From File...";

        Icons fileActionIcons = IconUtilities.getIcons("import_16.png", "import_24.png");
        // Headless sessions use Ctrl as the modifier, because querying the toolkit's menu shortcut
        // mask needs a display.
        KeyStroke keyStroke = KeyStroke.getKeyStroke('I',
                Geneious.isHeadless() ? InputEvent.CTRL_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        GeneiousAction multipleFilesAction = new GeneiousAction(new GeneiousActionOptions(fileActionName, "Import documents into Geneious from files on your computer",
                SystemUtilities.isMac() ? null : fileActionIcons)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.11)
                .setShortcutKey(SystemUtilities.isMac() ? null : keyStroke)
                .setToolbarName("Import")
                .setInMainToolbar(false, 0.09)
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A null destination makes importDocuments ask for the destination folder itself.
                FileImporter.importSource(getFileSource(true), null);
            }

        };

        GeneiousAction singleFileAction = new GeneiousAction(new GeneiousActionOptions("From File...", "Import documents into Geneious from a file on your computer",
                SystemUtilities.isMac() ? fileActionIcons : null)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.1)
                .setShortcutKey(SystemUtilities.isMac() ? keyStroke : null)
                .setToolbarName("Import")
                .setInMainToolbar(false, 0.09)
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileImporter.importSource(getFileSource(false), null);
            }
        };

        GeneiousAction clipboardAction = new GeneiousAction(new GeneiousActionOptions("From Clipboard", "Import documents into Geneious from the system clipboard (copy/paste system)")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Import, 0.12)
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                importClipboard();
            }
        };
        if (SystemUtilities.isMac()) {
            multipleFilesAction.getOptions().setToolbarName("Import Multiple Files");
            AnnotationGeneratorListenerHub.registerAction(singleFileAction);
        }
        AnnotationGeneratorListenerHub.registerAction(multipleFilesAction);
        AnnotationGeneratorListenerHub.registerAction(clipboardAction);
        
        // Paste into the document area reuses the same clipboard import as the menu action.
        DocumentTransferHandler.setImportFromClipboardAction(new Runnable() {
            public void run() {
                importClipboard();
            }
        });
    }

    /**
     * Called with true for the multi-file action and false for the single-file one; the source it
     * returns goes straight to FileImporter.importSource.
     */
    protected abstract FileSelector.Source getFileSource(boolean multiple);

    /**
     * Shared across instances, so each text paste gets a new name: the first is "Clipboard
     * Contents", the second "Clipboard Contents 2", and so on.
     */
    private static AtomicInteger clipboardCounter = new AtomicInteger(1);

    private void importClipboard() {
        List<File> clipboardFiles = getClipboardFiles();
        if (FileImportDialog.containsFiles(clipboardFiles)) {
            importFiles(clipboardFiles);
        } else {
            URL url = getClipboardUrl();
            if(url == null) {
                String text = ClipboardUtilities.getText();
                try {
                    // A clipboard without files, URL or text imports nothing and reports nothing.
                    if (text != null) {
                        final int i = clipboardCounter.getAndAdd(1);
                        String name = "Clipboard Contents";
                        if (i > 1) {
                            name += " " + i;
                        }
                        File clipboardFile = FileUtilities.createTempFile(name, true);
                        clipboardFiles = Collections.singletonList(clipboardFile);
                        FileUtilities.writeTextToFile(clipboardFile, text);
                        importFiles(clipboardFiles);
                    }
                } catch (IOException e1) {
                    ErrorHandler.handleException(e1, true);
                }
            } else {
                // The URL is handed to UrlImportTask, and the file it gives back goes into the
                // same dialog as other clipboard content.
                new UrlImportTask(null, url) {
                    @Override
                    protected void onFileReady(File file) {
                        importFiles(Collections.singletonList(file));
                    }
                }.start();
            }
        }

    }

    private void importFiles(List<File> files) {
        FileImportDialog dialog = new FileImportDialog(null, true, true);
        dialog.show(files, false);
    }

    /**
     * Returns null when the clipboard is empty or its content is not importable.
     */
    private static List<File> getClipboardFiles() {
        Transferable contents = ClipboardUtilities.getContents();
        if (contents != null && TransferableUtilities.canImport(contents)) {
            TransferableReader transferableReader = new TransferableReader(contents);
            return transferableReader.readFiles();
        }
        return null;
    }

    private static URL getClipboardUrl() {
        Transferable contents = ClipboardUtilities.getContents();
        if (contents != null && TransferableUtilities.canImport(contents)) {
            TransferableReader transferableReader = new TransferableReader(contents);
            return transferableReader.readUrl();
        }
        return null;
    }
}
