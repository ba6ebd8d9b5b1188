/*
 * Shows Swing file choosers for opening, saving and importing files, and remembers the last
 * directory visited in user preferences under the key currentDirectoryPath. Each method builds a
 * fresh JFileChooser at the stored directory and wraps the caller's FilenameFilter objects as
 * Swing FileFilter objects that always let directories through. It then shows the dialog over the
 * focused window and stores the chooser's current directory again, whether or not the user
 * approved. Save and import return the chosen file or files with the index of the chosen filter in
 * the caller's list, or -1 when there were no filters, and null when the user cancels.
 */
package com.nordedex.utilities;

import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class FileUtils {

    /**
     * Per-user preference node shared by all three dialogs, so the stored directory persists
     * between runs of the program.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(FileUtils.class);
    /**
     * Fallback start directory, used only by selectFilesToImport when no directory has been stored
     * yet; null lets JFileChooser pick its own default.
     */
    private static String defaultDirectory = null;

    public static void setDefaultDirectory(String defaultDirectory) {FileUtils.defaultDirectory = defaultDirectory;}

    public static File selectOpenFile(String title, String extensionsDescription, final FilenameFilter filter) {
        String lastPath = preferences.get("currentDirectoryPath", null);
        JFileChooser fileChooser;
        switch (Utils.getPlatform()) {
            default:
                fileChooser = new JFileChooser(lastPath);
                fileChooser.setVisible(true);
                if (filter != null) {
                    fileChooser.setFileFilter(new FileFilter() {
                        public boolean accept(File f) {
                            // Directories are accepted so the user can still navigate into them;
                            // other files go to the caller's filter as parent directory plus name.
                            return f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
                        }

                        public String getDescription() {
                            return extensionsDescription;
                        }
                    });
                }
                fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                // The dialog is modal: showDialog returns only after the user approves or cancels,
                // and the string passed becomes the approve button's text.
                int result = fileChooser.showDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(), title);
                // Stored even when the user cancels, so browsing alone changes where the next
                // dialog opens.
                preferences.put("currentDirectoryPath", fileChooser.getCurrentDirectory().getPath());
                if (result == JFileChooser.APPROVE_OPTION) {
                    return fileChooser.getSelectedFile();
                }
                return null;
        }
    }

    /**
     * Each element of filtersList must be a SaveFileNameFilter, or the cast in the loop throws
     * ClassCastException. When checkSave is true and the chosen file already exists, the user is
     * asked to confirm replacing it.
     */
    public static FileUtils$UserSelectedFile selectSaveFile(List filtersList, boolean checkSave, String windowTitle) {
        String lastPath = preferences.get("currentDirectoryPath", null);
        JFileChooser fileChooser;
        List fileFilterList = null;

        switch (Utils.getPlatform()) {
            default:
                fileChooser = new JFileChooser(lastPath);
                fileChooser.setVisible(true);
                if (filtersList != null) {
                    // Built in the same order as filtersList, so an index into this list is also
                    // an index into filtersList.
                    fileFilterList = new ArrayList();
                    for (Object aFiltersList : filtersList) {
                        final FileUtils$SaveFileNameFilter filter = (FileUtils$SaveFileNameFilter) aFiltersList;
                        FileFilter fileFilter = new FileFilter() {
                            public boolean accept(File f) {
                                return f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
                            }

                            public String getDescription() {
                                return filter.getDescription();
                            }
                        };
                        fileFilterList.add(fileFilter);
                        fileChooser.addChoosableFileFilter(fileFilter);
                    }
                    // With the accept-all filter removed, the chooser offers only the caller's
                    // filters.
                    fileChooser.setAcceptAllFileFilterUsed(false);
                }
                fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                int result = fileChooser.showDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(), windowTitle);
                preferences.put("currentDirectoryPath", fileChooser.getCurrentDirectory().getPath());
                if (result == JFileChooser.APPROVE_OPTION) {

                    File selectedSaveFile = fileChooser.getSelectedFile();

                    final int filterIndex;

                    if (fileFilterList != null) {
                        FileFilter selectedFilter = fileChooser.getFileFilter();
                        // When the chooser reports no filter, the wrapper whose description equals
                        // a fixed string is chosen; failing that, the first wrapper is used.
                        if (selectedFilter == null) {
                            for (Object aFileFilterList : fileFilterList) {
                                FileFilter thisFileFilter = (FileFilter) aFileFilterList;
                                if (thisFileFilter.getDescription().equals("Geneious (*.geneious)")) {
                                    selectedFilter = thisFileFilter;
                                }
                            }
                            if (selectedFilter == null) {
                                selectedFilter = (FileFilter) fileFilterList.get(0);
                            }
                        }
                        // Position in the caller's list, used below to fetch the default
                        // extension.
                        filterIndex = fileFilterList.indexOf(selectedFilter);
                        // A typed name that the selected filter rejects gets the default extension
                        // only if it contains no dot at all. With a default extension of ".txt",
                        // notes becomes notes.txt, while data.v2 stays as typed. The extension is
                        // appended directly, with no dot added.
                        if (selectedFilter != null && !selectedFilter.accept(selectedSaveFile)) {
                            //check that the name has a '.' in it somewhere
                            int dotLocation = selectedSaveFile.getName().lastIndexOf(".");
                            if (dotLocation < 0) {
                                //if not, add the default extension of the selected filter
                                String extension = ((FileUtils$SaveFileNameFilter) filtersList.get(filterIndex)).getDefaultExtension();

                                selectedSaveFile = new File(selectedSaveFile.getPath() + extension);
                            }
                        }
                    } else {
                        filterIndex = -1;   //indicates no file filters
                    }

                    // Returns without asking when checkSave is false or no file of that name
                    // exists yet.
                    if (!checkSave || !(selectedSaveFile.exists())) {
                        final File finalSaveFile = selectedSaveFile;
                        return new FileUtils$UserSelectedFile() {
                            public File getFile() {
                                return finalSaveFile;
                            }

                            public int getFilterIndex() {
                                return filterIndex;
                            }
                        };
                    }

                    //ask about overwriting...
                    int overwriteChoice = JOptionPane.showConfirmDialog(null, selectedSaveFile.getName() + " already exists, do you want to replace it?", "Replace File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null);
                    // An OK_CANCEL_OPTION dialog reports OK as 0, the same value as YES_OPTION, so
                    // only OK continues; cancelling or closing the dialog returns null.
                    if(overwriteChoice != JOptionPane.YES_OPTION) {
                        return null;
                    }

                    final File finalSaveFile = selectedSaveFile;
                    return new FileUtils$UserSelectedFile() {
                        public File getFile() {
                            return finalSaveFile;
                        }

                        public int getFilterIndex() {
                            return filterIndex;
                        }
                    };
                } else {
                    return null;
                }
        }
    }

    /**
     * preselectedIdx picks which of the caller's filters is shown first, and values outside 0 to
     * size-1 select the accept-all filter. Each element of filtersList must be a
     * LoadFileNameFilter.
     */
    public static FileUtils$UserSelectedFiles selectFilesToImport(List filtersList, int preselectedIdx, boolean multiSelect) {
        // Falls back to the directory set through setDefaultDirectory when no directory has been
        // stored.
        String lastPath = preferences.get("currentDirectoryPath", FileUtils.defaultDirectory);
        JFileChooser fileChooser;
        List fileFilterList = null;

        switch (Utils.getPlatform()) {
            default:
                fileChooser = new JFileChooser(lastPath);
                fileChooser.setVisible(true);
                if(multiSelect) {
                    fileChooser.setMultiSelectionEnabled(true);
                }
                if (filtersList != null) {
                    fileFilterList = new ArrayList();
                    for (Object aFiltersList : filtersList) {
                        final FileUtils$LoadFileNameFilter filter = (FileUtils$LoadFileNameFilter) aFiltersList;
                        FileFilter fileFilter = new FileFilter() {
                            public boolean accept(File f) {
                                return f.isDirectory() || filter.accept(f.getParentFile(), f.getName());
                            }

                            public String getDescription() {
                                return filter.getDescription();
                            }
                        };
                        fileFilterList.add(fileFilter);
                        fileChooser.addChoosableFileFilter(fileFilter);
                    }
                    FileFilter preselectedFileFilter;
                    if (preselectedIdx >= 0 && preselectedIdx < fileFilterList.size()) {
                        preselectedFileFilter = (FileFilter) fileFilterList.get(preselectedIdx);
                    } else {
                        preselectedFileFilter = fileChooser.getAcceptAllFileFilter();
                    }
                    fileChooser.setFileFilter(preselectedFileFilter);
                }
                fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
                int result = fileChooser.showDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow(), "Import");
                preferences.put("currentDirectoryPath", fileChooser.getCurrentDirectory().getPath());
                if (result == JFileChooser.APPROVE_OPTION) {
                    final int filterIndex;
                    if (fileFilterList != null) {
                        // indexOf gives -1 when the user left the accept-all filter selected,
                        // because that filter is not in the list.
                        filterIndex = fileFilterList.indexOf(fileChooser.getFileFilter());
                    } else {
                        filterIndex = -1;
                    }
                    // Without multi-selection the single chosen file is still wrapped in a
                    // one-element array, so callers handle both modes the same way.
                    final File[] files = multiSelect ? fileChooser.getSelectedFiles() : new File[] {fileChooser.getSelectedFile()};
                    return new FileUtils$UserSelectedFiles() {
                        public File[] getFiles() {
                            return files;
                        }

                        public int getFilterIndex() {
                            return filterIndex;
                        }
                    };
                } else {
                    return null;
                }
        }
    }
}
