package com.nordedex.utilities;

import com.nordedex.components.GeneiousListRenderer;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Static helpers that build file-name filters and show save, load and folder dialogs. On Mac an
 * AWT FileDialog is used where possible, and a JFileChooser elsewhere. The last used directory and
 * the last save format are kept in user preferences.
 */
public class FileUtils {
    private FileUtils() {
    }

    /**
     * Generates a SaveFileNameFilter that accepts files with the given extensions.
     *
     * @param caseSensitive - whether the given extensions are case sensitive
     * @param description the description of the filter
     * @param defaultSaveExtension the extension to add when saving with this filter
     * @param extensions the extensions to accept (e.g. {".txt" ".doc" ...})
     * @return a SaveFileNameFilter
     */
    public static SaveFileNameFilter getSimpleSaveFileFilter(boolean caseSensitive, String description, String defaultSaveExtension, String... extensions) {

        final String defaultExtension = defaultSaveExtension;
        // The extension check is built once and shared by every call to the returned filter's
        // accept.
        final FilenameFilter extensionFilter = createExtensionFilter(caseSensitive, extensions);

        return new SaveFileNameFilter() {
            public String getDefaultExtension() {
                return defaultExtension;
            }

            public String getDescription() {
                return description;
            }

            public boolean accept(File dir, String name) {
                return extensionFilter.accept(dir, name);
            }
        };
    }

    /**
     * Matching is a plain suffix test, so ".txt" accepts "a.txt", but an extension given without
     * its dot, such as "txt", also accepts "atxt". With no extensions the filter accepts nothing.
     * In case-insensitive mode both sides are lowercased on every call.
     */
    private static FilenameFilter createExtensionFilter(final boolean caseSensitive, final String... extensions) {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                for (String extension: extensions) {
                    if (caseSensitive) {
                        if (name.endsWith(extension)) {
                            return true;
                        }
                    } else if(name.toLowerCase().endsWith(extension.toLowerCase())){
                         return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Generates a LoadFileNameFilter that accepts files with the given extensions.
     *
     * @param caseSensitive - whether the given extensions are case sensitive
     * @param description the description of the filter
     * @param extensions the extensions to accept (e.g. {".txt" ".doc" ...})
     * @return a LoadFileNameFilter
     */
    public static LoadFileNameFilter getSimpleLoadFileFilter(boolean caseSensitive, String description, String... extensions) {
        final FilenameFilter extensionFilter = createExtensionFilter(caseSensitive, extensions);
        return new LoadFileNameFilter() {
            public String getDescription() {
                return description;
            }

            public boolean accept(File dir, String name) {
                return extensionFilter.accept(dir, name);
            }
        };
    }

    public static LoadFileNameFilter getSimpleLoadFileFilter(DocumentFileImporter importer) {
        // The description lists the importer's extensions, e.g. "FASTA (*.fa; *.fasta)", and is
        // marked Pro only when the importer is.
        String description = verboseFileTypeDescription(importer.isProOnly(), importer.getFileTypeDescription(), importer.getPermissibleExtensions());
        return getSimpleLoadFileFilter(importer.arePermissibleExtensionsCaseSensitive(), description, importer.getPermissibleExtensions());
    }

    /**
     * Returns a valid subfolder name given a suggested name and a parent database service. If the suggested name is
     * illegal, it will make slight modifications to it until it is legal.
     * @param suggested the name you would like to create the folder with
     * @param parent the database service the folder will be created in
     * @return a name that can legally be used for the folder
     */
    public static String getLegalSubFolderName(String suggested, WritableDatabaseService parent) {
        String folderName = suggested;
        int counter = 2;
        // A name is rejected if it ends in "." or is already used by a child service. Candidates
        // are tried in the order suggested + " 2", " 3" and so on, so "Data." becomes "Data. 2".
        // The loop checks unsanitized names, and the result is made legal only afterwards, with
        // "_" as the replacement.
        while (folderName.endsWith(".") || parent.getChildService(folderName) != null) {
            folderName = suggested + " " + (counter++);
        }
        return FileUtilities.getLegalFileName(folderName, "_");
    }

    /**
     * Sorts the filters by description, rearranging originalUnsortedPositions in the same way so that
     * it keeps the original position of each filter.
     */
    private static  List<LoadFileNameFilter> sortFilters(List<LoadFileNameFilter> list, int[] originalUnsortedPositions) {
        // Insertion sort is stable, so filters whose descriptions are equal ignoring case keep
        // their input order. originalUnsortedPositions needs at least list.size() entries and is
        // permuted in place. Callers fill it with 0..n-1, so afterwards entry i holds the input
        // index of sorted filter i. The input list itself is left unchanged.
        List<LoadFileNameFilter> sorted = new ArrayList<LoadFileNameFilter>();

        LoadFileNameFilter[] filters = list.toArray(new LoadFileNameFilter[list.size()]);

        // Insertion sort by description
        for (int i = 1; i < filters.length; ++i) {
            LoadFileNameFilter current = filters[i];
            // Saved before the shift loop, because slot i is overwritten by the first shift.
            int originalPosition = originalUnsortedPositions[i];
            int j = i;
            // The strict > stops at an equal description, and that is what keeps the sort stable.
            while (j > 0 && compareDescriptions(filters[j - 1], current) > 0) {
                filters[j] = filters[j-1];
                originalUnsortedPositions[j] = originalUnsortedPositions[j-1];
                --j;
            }
            filters[j] = current;
            originalUnsortedPositions[j] = originalPosition;
        }

        sorted.addAll(Arrays.asList(filters));

        return sorted;
    }

    private static int compareDescriptions(LoadFileNameFilter o1, LoadFileNameFilter o2) {
        // A null description on either filter throws here.
        return o1.getDescription().compareToIgnoreCase(o2.getDescription());
    }

    /**
     * Keys used: "currentDirectoryPath" for the last directory, and the keys from buildFilterKey
     * for the last save extension of each set of formats.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(FileUtils.class);
    /**
     * Fallback start directory for load dialogs when no directory is passed and none is stored in
     * preferences.
     */
    private static String defaultDirectory = null;

    public static void setDefaultSaveAndLoadDirectory(String s) {
        defaultDirectory = s;
    }

    public interface SaveFileNameFilter extends LoadFileNameFilter {

        /**
         * This value is appended as-is to a typed name that has no dot, so it must include its
         * leading dot, e.g. ".geneious".
         */
        public String getDefaultExtension();

    }

    public interface LoadFileNameFilter extends FilenameFilter {
        public String getDescription();
    }

    public interface UserSelectedFiles {
        public File[] getFiles();
        /**
         * This is an index into the formats passed to the prompt, or -1 when there are no formats
         * or auto detect was chosen.
         */
        public int fileType();
    }

    /**
     * A file chosen to save to, with the index of its format in the formats offered.
     */
    public interface UserSelectedFile {
        public File getFile();
        public int getFilterIndex();
    }

    /**
     * Asks for one file to save to, in one of the formats (the first one preselected unless one is remembered).
     * @param buttonText the text of the dialog's title and save button
     * @return the file and the index of its format, or null if the user cancelled
     */
    public static UserSelectedFile selectSaveFile(List<? extends SaveFileNameFilter> formats, boolean remember, String buttonText) {
        String extension = formats == null || formats.isEmpty() ? "" : formats.get(0).getDefaultExtension();
        final UserSelectedFiles selected = promptForSaveFile(formats, remember, extension, buttonText, buttonText, null);
        if (selected == null) {
            return null;
        }
        return new UserSelectedFile() {
            public File getFile() {
                return selected.getFiles()[0];
            }

            public int getFilterIndex() {
                return selected.fileType();
            }
        };
    }

    /**
     * Asks for files (not folders) to import, in one of the formats or any file.
     * @return the selected files and the index of the selected format, or null if the user cancelled
     */
    public static UserSelectedFiles selectFilesToImport(List<LoadFileNameFilter> formats, int defaultFormatIndex, boolean multiSelect) {
        return promptForLoadFile(formats, defaultFormatIndex, multiSelect, true, FileSelectionType.FILES_ONLY, "Import", "Import", null);
    }

    /**
     * @return true if the file starts with the two bytes that begin every gzip stream, false also when it cannot be read
     */
    public static boolean hasGzipFileHeader(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                return in.read() == 0x1f && in.read() == 0x8b;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * This is the AWT save path. The FileDialog offers no format choice, so the format is picked
     * first in a separate list dialog.
     */
    static UserSelectedFiles promptForSaveFileWithAwt(final List<? extends SaveFileNameFilter> formats, boolean remember, String defaultExtension, final String title, final String defaultFilename) {
        String proposedFileName = defaultFilename;

        String filterName = null;

        String extension = defaultExtension;

        List<LoadFileNameFilter> formatsToShow = new ArrayList<LoadFileNameFilter>();
        if (formats != null) {
            formatsToShow.addAll(formats);
        }

        // This is the index into formats to preselect. It stays 0 when the remembered extension
        // matches no format.
        int previouslySelectedFormat = 0;
        if (formats != null && formats.size() > 1) {

            // The key depends on every format's extension, in order, so the remembered choice is
            // kept separately for each set of formats.
            filterName = buildFilterKey(formats);

            if (remember) {
                extension = preferences.get(filterName, defaultExtension);
            }

            for (int i = 0; i < formats.size(); i++) {
                // The comparison ignores case here, unlike the JFileChooser path.
                if (formats.get(i).getDefaultExtension().equalsIgnoreCase(extension)) {
                    previouslySelectedFormat = i;
                    break;
                }
            }
        } else if (formats != null && formats.size() == 1) {
            // With a single format the key is built but nothing is looked up, and
            // showFormatChooser returns 0 without showing its list.
            filterName = buildFilterKey(formats);
        }

        int saveFormat = showFormatChooser(formatsToShow, previouslySelectedFormat, false, "Select a format to save as:");
        // -666 is the cancel value returned by showFormatChooser.
        if (saveFormat == -666) {
            return null; // User cancelled the format chooser, so abort save...
        }

        final SaveFileNameFilter filter;
        // -1 means there were no formats to choose from.
        if (saveFormat == -1 || formats == null) {
            filter = null;
        } else {
            filter = formats.get(saveFormat);
        }

        FileDialog chooser = null;
        Window parentWindow = getParentWindow();
        // The FileDialog constructor needs the owner's type, so any window that is not a Frame is
        // cast to Dialog.
        if (parentWindow instanceof Frame) {
            chooser = new FileDialog((Frame) parentWindow, title, FileDialog.SAVE);
        } else {
            chooser = new FileDialog((Dialog) parentWindow, title, FileDialog.SAVE);
        }
        // The dialog starts in the last used directory, or in the user's home directory if none is
        // stored.
        chooser.setDirectory(preferences.get("currentDirectoryPath", System.getProperty("user.home")));
        chooser.setFile(proposedFileName);
        Dialogs.setCurrentModalDialog(chooser);
        chooser.setVisible(true);

        String filename = chooser.getFile();

        if (filename == null) {
            return null;
        }

        boolean needToAddExtension = false;
        // The extension is added only when the name has no dot at all, so "seq.v2" is kept exactly
        // as typed.
        if (filter != null && !filename.contains(".")) {
            needToAddExtension = true;
            filename += filter.getDefaultExtension();
        }

        filename = chooser.getDirectory() + File.separator + filename;

        // The format is remembered only when it came from a keyed set of formats. The directory is
        // stored in every case.
        if (remember && filterName != null && filter != null) {
            preferences.put(filterName, filter.getDefaultExtension());
        }
        preferences.put("currentDirectoryPath", chooser.getDirectory());
        final File selectedFile = new File(filename);
        if (needToAddExtension) { // They didn't type an extension, so we add one, so we need to check it
            if (selectedFile.exists() && !confirmOverwrite(selectedFile)) {
                return null;
            }
        }
        final File[] filesToReturn = new File[] {selectedFile};
        return new UserSelectedFiles() {

            public File[] getFiles() {
                return filesToReturn;
            }

            public int fileType() {
                // This is the index into formats, or -1 when no formats were given.
                return saveFormat;
            }
        };
    }

    private static Window getParentWindow() {
        // The dialog's parent is the focused window, or JOptionPane's shared root frame if nothing
        // has focus.
        Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
        return activeWindow != null ? activeWindow : JOptionPane.getRootFrame();
    }

    private static String buildFilterKey(List<? extends SaveFileNameFilter> formats) {
        // For example, formats with extensions ".geneious" and ".fasta" give the key
        // "filter.geneious.fasta".
        StringBuilder buffy = new StringBuilder("filter");
        for (SaveFileNameFilter format : formats) {
            buffy.append(format.getDefaultExtension());
        }
        return buffy.toString();
    }

    /**
     * Create a JFileChooser/FileDialog and returns the user's selected file.
     *
     * @param formats
     *            List of formats that the user can select in a combobox.If
     *            formats is empty then no combobox is shown on the dialog.
     * @param prefEnable
     *            Set this to true if you want the function to save the last
     *            selected format and default to that the next time the dialog
     *            opens
     * @param extension
     *            Extension that the file will default to if it doesn't already
     *            have an acceptable extension
     * @param specialDialogText
     *            Text for lower right button.
     * @param dialogTitle
     *            Text to appear in the title bar of the dialog
     * @param defaultName
     *            Default filename that will appear in the name box.
     * @return the selected file and the index of the selected format, or null if user cancels
     */
    public static UserSelectedFiles promptForSaveFile(final List<? extends SaveFileNameFilter> formats, boolean prefEnable,
            String extension, String specialDialogText, String dialogTitle, String defaultName) {
        final Window parentWindow = getParentWindow();
        // On Mac the AWT dialog is always used for saving, and parentWindow is used only on the
        // other path.
        if (SystemUtilities.isMac()) {
            return promptForSaveFileWithAwt(formats, prefEnable, extension, dialogTitle, defaultName);
        } else {
            JFileChooser fileChooser = GuiUtils.createFileChooser(preferences.get("currentDirectoryPath", null), defaultName, JFileChooser.SAVE_DIALOG, JFileChooser.FILES_ONLY, dialogTitle, null);
            final List<FileFilter> choosableFilters;
            String filterName = null;
            if (formats != null && formats.size() > 0) {

                filterName = buildFilterKey(formats);

                if (prefEnable) {
                    // The remembered extension replaces the passed one only when an entry exists
                    // for this set of formats.
                    extension = preferences.get(filterName, extension);
                }

                choosableFilters = new ArrayList<FileFilter>();
                FileFilter filter = null;
                for (final SaveFileNameFilter format : formats) {
                    FileFilter fileFilter = new FileFilter() {

                        @Override
                        public boolean accept(File file) {
                            // Directories always pass, so the user can still navigate into them.
                            return file.isDirectory() || format.accept(file.getParentFile(), file.getName());
                        }

                        @Override
                        public String getDescription() {
                            return format.getDescription();
                        }

                    };
                    choosableFilters.add(fileFilter);
                    fileChooser.addChoosableFileFilter(fileFilter);

                    // This is an exact, case-sensitive match. An empty extension preselects
                    // nothing, and extension must not be null.
                    if (extension.length() > 0 && format.getDefaultExtension().equals(extension)) {
                        filter = fileFilter;
                    }
                }

                // Without the all-files filter, any selected filter maps to a format index.
                fileChooser.setAcceptAllFileFilterUsed(false);
                if (filter != null) {
                    fileChooser.setFileFilter(filter);
                }
            } else {
                choosableFilters = null;
            }
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
            if (fileChooser.showDialog(parentWindow, specialDialogText) == JFileChooser.APPROVE_OPTION) {
                // The directory is stored only when the user approves; a cancelled save leaves the
                // stored directory unchanged.
                preferences.put("currentDirectoryPath", fileChooser.getCurrentDirectory().getPath());
                File selectedFile = fileChooser.getSelectedFile();
                final int fileType;
                if (choosableFilters != null) { // format has been selected
                    FileFilter filter = fileChooser.getFileFilter();
                    // If no filter is reported, the compressed Geneious format is preferred, and
                    // failing that the first format.
                    if (filter == null) {
                        for (FileFilter f : choosableFilters) {
                            if (f.getDescription().equals(GENEIOUS_FILE_DESCRIPTION_COMPRESSED)) {
                                filter = f;
                            }
                        }
                        if (filter == null) {
                            filter = choosableFilters.get(0);
                        }
                    }
                    // Filters were added in the same order as formats, so the index here is also
                    // the index into formats.
                    fileType = choosableFilters.indexOf(filter);
                    SaveFileNameFilter format = formats.get(fileType);
                    extension = format.getDefaultExtension();
                    if (prefEnable && filterName != null) {
                        preferences.put(filterName, extension);
                    }
                    if (filter != null) {
                        if (!filter.accept(selectedFile)) {
                            // The extension is appended only when the filter rejects the name and
                            // the name has no dot. "a.b" is kept even if the filter rejects it.
                            if (selectedFile.getName().lastIndexOf(".") < 0) {
                                selectedFile = new File(selectedFile.getPath() + extension);
                            }
                        }
                    }
                } else {
                    fileType = -1;
                }
                // This check runs after the extension is added, so it tests the file that will
                // actually be written.
                if (selectedFile.exists() && !confirmOverwrite(selectedFile)) {
                    return null;
                }
                final File[] files = { selectedFile };
                return new UserSelectedFiles() {

                    public File[] getFiles() {
                        return files;
                    }

                    public int fileType() {
                        return fileType;
                    }
                };
            } else {
                return null;
            }
        }
    }

    private static boolean confirmOverwrite(File selectedFile) {
        String message = selectedFile.getName() + " already exists, do you want to replace it?";
        return Dialogs.showYesNoDialog(message, "Replace File?", null, Dialogs.DialogIcon.QUESTION);
    }

    /**
     * This is the AWT load path. previouslyUsedIndex is an index into formats. For FOLDERS_ONLY a
     * Mac system property makes the FileDialog pick directories instead of files.
     */
    static UserSelectedFiles promptForLoadFileWithAwt(final List<LoadFileNameFilter> formats, int previouslyUsedIndex, boolean autodetect, FileSelectionType selectionType, final String title, final String initialDirectory) {

        int loadFormat = showFormatChooser(formats, previouslyUsedIndex, autodetect, "Select a format you wish to open:");

        if (loadFormat == -666) {
            return null; // User cancelled the format chooser, so abort load...
        }

        if (selectionType == FileSelectionType.FOLDERS_ONLY) {
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
        }
        final LoadFileNameFilter filter;
        // -1 means there are no formats or auto detect was chosen, and a null filter lets the
        // dialog show every file.
        if (loadFormat == -1 || formats == null) {
            filter = null;
        } else {
            filter = formats.get(loadFormat);
        }

        Window parentWindow = getParentWindow();
        FileDialog chooser;
        if (parentWindow instanceof Frame) {
            chooser = new FileDialog((Frame) parentWindow, title, FileDialog.LOAD);
        } else {
            chooser = new FileDialog((Dialog) parentWindow, title, FileDialog.LOAD);
        }
        chooser.setFilenameFilter(filter);
        String directory = initialDirectory != null ? initialDirectory : preferences.get("currentDirectoryPath", System.getProperty("user.home"));
        chooser.setDirectory(directory);

        Dialogs.setCurrentModalDialog(chooser);
        chooser.setVisible(true);

        // Reset after the modal dialog returns, so later FileDialogs pick files again. It is reset
        // even when it was never set.
        System.setProperty("apple.awt.fileDialogForDirectories", "false");

        String filename = chooser.getFile();

        if (filename == null) {
            return null;
        }

        filename = chooser.getDirectory() + filename;
        preferences.put("currentDirectoryPath", chooser.getDirectory());
        final File[] filesToReturn = new File[] {new File(filename)};
        return new UserSelectedFiles() {

            public File[] getFiles() {
                return filesToReturn;
            }

            public int fileType() {
                // This is an index into formats, or -1 for none or auto detect.
                return loadFormat;
            }
        };
    }

    /**
     *
     * @param formats the list of available formats to choose from
     * @param previouslyUsedIndex the index of the most recently used format
     * @param autodetect whether an item in the list should be included as the
     * first list item, which represents autodetecting the file type from the
     * selected file
     * @param statusLabelText the text to show in the status label at the top of
     * the dialog
     * @return the index of the selected format in formats, -1 if there are no formats or
     * auto detect was chosen, or -666 if the user cancels
     */
    static int showFormatChooser(List<LoadFileNameFilter> formats, int previouslyUsedIndex, boolean autodetect, String statusLabelText) {
        int loadFormat;
        // Returns an index into formats, -1 for no formats or auto detect, or -666 on cancel.
        if (formats == null || formats.size() == 0) {
            loadFormat = -1;
        } else if (formats.size() == 1 && !autodetect) {
            // A single format without auto detect is used directly, and no list is shown.
            loadFormat = 0; // -1 means auto-detect, 0 means the only loader we have.
        } else {
            // Once sorted, originalPositions maps each displayed row to its index in formats.
            int[] originalPositions = new int[formats.size()];
            for (int i = 0; i < originalPositions.length; i++) {
                originalPositions[i] = i;
            }
            List<LoadFileNameFilter> filtersToShow = sortFilters(formats,originalPositions);

            filtersToShow = new ArrayList<LoadFileNameFilter>(filtersToShow);
            // The auto-detect row goes first, which shifts every format row down by one. The
            // selection code below accounts for this.
            if (autodetect) {
                filtersToShow.add(0, new LoadFileNameFilter() {

                    public String getDescription() {
                        return "<html><b>Auto Detect Format</b></html>";
                    }

                    public boolean accept(File dir, String name) {
                        return true;
                    }
                });
            }

            final List<LoadFileNameFilter> newFilters = filtersToShow;

            AbstractListModel listModel = new AbstractListModel() {

                public int getSize() {
                    return newFilters.size();
                }

                public Object getElementAt(int index) {
                    return newFilters.get(index);
                }
            };

            final JList list = new JList(listModel);
            GeneiousListRenderer renderer = new GeneiousListRenderer();
            renderer.setStringFactory(new GeneiousListRenderer.StringFactory() {

                public String asString(Object value) {
                    return ((LoadFileNameFilter) value).getDescription();
                }
            });
            list.setCellRenderer(renderer);

            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            list.addMouseListener(new MouseAdapter() {

                public void mouseClicked(MouseEvent e) {
                    // A double-click acts like pressing the dialog's default button.
                    if (e.getClickCount() == 2) {
                        list.getRootPane().getDefaultButton().doClick();
                    }
                }

            });

            JScrollPane scrollPane = new JScrollPane(list,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            Window parent = getParentWindow();

            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Select Format", parent, Dialogs.DialogIcon.QUESTION);
            dialogOptions.setMaxWidth(450);
            JComponent labelComponent = Dialogs.createTextComponentForDialog(statusLabelText, true, dialogOptions);

            GPanel mainPanel = new GPanel(new BorderLayout(0, 3));
            mainPanel.add(labelComponent, BorderLayout.NORTH);
            mainPanel.add(scrollPane, BorderLayout.CENTER);
            mainPanel.setBorder(new EmptyBorder(0, 0, 0, 8));

            // Selects the last selected item. If there is no last selected then set to the first item
            if (previouslyUsedIndex != -1) {
                for (int i = 0; i < originalPositions.length; i++) {
                    if (originalPositions[i] == previouslyUsedIndex) {
                        previouslyUsedIndex = i;
                        if (autodetect) {
                            previouslyUsedIndex++;
                        }
                        break;
                    }
                }
            } else {
                // -1 selects the first row, which is the auto-detect row when it is present.
                previouslyUsedIndex = 0;
            }
            list.setSelectedIndex(previouslyUsedIndex);

            // Deferred rather than called now, because the list is not yet in a displayed window.
            Utils.invokeLaterReal(new Runnable() {
                public void run() {
                    list.requestFocusInWindow();
                }
            });

            Object choice = Dialogs.showDialog(dialogOptions, mainPanel);
            if (choice.equals(Dialogs.CANCEL)) {
                loadFormat = -666;
            } else {
                int selectedIndex = list.getSelectedIndex();

                if (autodetect) {
                    // This undoes the auto-detect offset, so that row becomes -1.
                    selectedIndex--;
                }

                if (selectedIndex >= 0) {
                    // The sorted row is mapped back to an index in formats. For example,
                    // descriptions ["b", "A", "c"] sort to ["A", "b", "c"] with positions [1, 0,
                    // 2], so choosing row 0 returns 1.
                    loadFormat = originalPositions[selectedIndex];
                } else {
                    // -1 here means auto detect was chosen.
                    loadFormat = selectedIndex;
                }
            }
        }

        return loadFormat;
    }

    public static final String GENEIOUS_FILE_EXTENSION = ".geneious";
    public static final String GENEIOUS_FILE_DESCRIPTION_UNCOMPRESSED_BASE = "Geneious Uncompressed ";
    public static final String GENEIOUS_FILE_DESCRIPTION_COMPRESSSED_BASE = "Geneious ";
    /**
     * This gives "Geneious Uncompressed (*.geneious)".
     */
    public static final String GENEIOUS_FILE_DESCRIPTION_UNCOMPRESSED = GENEIOUS_FILE_DESCRIPTION_UNCOMPRESSED_BASE + "(*" + GENEIOUS_FILE_EXTENSION + ")";
    /**
     * This gives "Geneious (*.geneious)". Save dialogs compare filter descriptions against this
     * value, so it must match the description text exactly.
     */
    public static final String GENEIOUS_FILE_DESCRIPTION_COMPRESSED = GENEIOUS_FILE_DESCRIPTION_COMPRESSSED_BASE + "(*" + GENEIOUS_FILE_EXTENSION + ")";

    /**
     * Describes what type of selections can be made in a file dialog.
     */
    public static enum FileSelectionType {
        /**
         * Each constant holds the matching JFileChooser selection mode, which is passed straight
         * to setFileSelectionMode.
         */
        FILES_AND_FOLDERS(JFileChooser.FILES_AND_DIRECTORIES),
        FILES_ONLY(JFileChooser.FILES_ONLY),
        FOLDERS_ONLY(JFileChooser.DIRECTORIES_ONLY);
        private final int fileSelectionType;
        FileSelectionType(int type) {
            this.fileSelectionType = type;
        }

        /**
         * This overloads the generated valueOf(String) and maps a JFileChooser mode int back to a
         * constant. Any other int throws.
         */
        public static FileSelectionType valueOf(int fileSelectionType) {
            if(fileSelectionType == JFileChooser.FILES_AND_DIRECTORIES) {
                return FILES_AND_FOLDERS;
            } else if(fileSelectionType == JFileChooser.FILES_ONLY) {
                return FILES_ONLY;
            } else if(fileSelectionType == JFileChooser.DIRECTORIES_ONLY) {
                return FOLDERS_ONLY;
            }
            throw new IllegalArgumentException("Unknown file selection type: " + fileSelectionType);
        }
    }

    /**
     * Creates a JFileChooser/FileDialog with the given settings
     *
     *
     * @param formats List of formats that the user can select in a combobox.
     *
     *                Note: if formats is empty or null then no combobox is shown on the dialog.
     * @param defaultFormatIndex index of the filter that should be initially selected
     * @param multiSelect whether to enable multiple selection
     * @param showAcceptAllOption whether to show a "Accept All" option in the format list
     * @param fileSelectionType whether the user should select files, folders or both
     * @param title Text to appear in the title of the dialog.
     * @param buttonText the text that will appear on the button for performing the action
     * @param deafultDirectory the directory that will be initially shown in the dialog
     *
     * @return the selected files and the index of the selected format, or null if user cancels
     */
    public static UserSelectedFiles promptForLoadFile(List<LoadFileNameFilter> formats, int defaultFormatIndex, boolean multiSelect, boolean showAcceptAllOption, FileSelectionType fileSelectionType, String title, String buttonText, String deafultDirectory) {

        // An explicit directory wins, then the remembered one, then the value set by
        // setDefaultSaveAndLoadDirectory.
        String defaultDirectory = deafultDirectory != null ? deafultDirectory : preferences.get("currentDirectoryPath", FileUtils.defaultDirectory);


        // On Mac the AWT dialog is used only for a single selection of files only or folders only.
        // Other combinations use JFileChooser.
        if (SystemUtilities.isMac() && !multiSelect && fileSelectionType != FileSelectionType.FILES_AND_FOLDERS) {
            return promptForLoadFileWithAwt(formats, defaultFormatIndex, showAcceptAllOption, fileSelectionType, title, deafultDirectory);
        } else {
            JFileChooser fileChooser = GuiUtils.createFileChooser(defaultDirectory, null, JFileChooser.FILES_ONLY, JFileChooser.OPEN_DIALOG, title, null);

            fileChooser.setAcceptAllFileFilterUsed(showAcceptAllOption);
            fileChooser.setFileSelectionMode(fileSelectionType.fileSelectionType);

            if (multiSelect) {
                fileChooser.setMultiSelectionEnabled(true);
            }

            final List<FileFilter> choosableFilters;
            // Positions start as the identity, and the sort permutes them alongside the filters.
            int[] originalPositions = new int[formats != null ? formats.size() : 0];
            for (int i = 0; i < originalPositions.length; i++) {
                originalPositions[i] = i;
            }
            if (formats != null) {
                // Filters are shown sorted by description. Afterwards originalPositions[i] gives
                // the formats index of shown filter i.
                List<LoadFileNameFilter> fileFormats = sortFilters(new ArrayList<LoadFileNameFilter>(formats), originalPositions);
                // This is the sorted row of defaultFormatIndex, or -1 if that index is not found.
                int defaultFormatLessInitialCombo = -1;
                for(int i=0; i < originalPositions.length;i++) {
                    if(originalPositions[i] == defaultFormatIndex) {
                        defaultFormatLessInitialCombo = i;
                        break;
                    }
                }
                
                choosableFilters = new ArrayList<FileFilter>();

                int i = 0;
                for (final LoadFileNameFilter format : fileFormats) {
                    Logs.fine(originalPositions[i] + " " + format.getDescription());
                    FileFilter fileFilter = new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.isDirectory() || format.accept(file.getParentFile(), file.getName());
                        }

                        public String getDescription() {
                            return format.getDescription();
                        }

                    };
                    choosableFilters.add(fileFilter);
                    fileChooser.addChoosableFileFilter(fileFilter);
                    i++;
                }

                // An in-range index always appears in the permutation, so the row looked up above
                // is valid here.
                if(defaultFormatIndex >= 0 && defaultFormatIndex < choosableFilters.size()) {
                    fileChooser.setFileFilter(choosableFilters.get(defaultFormatLessInitialCombo));                
                } else {
                    fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
                }
            } else {
                choosableFilters = null;
            }

            int result = fileChooser.showDialog(getParentWindow(), buttonText);


            // The directory is stored even when the dialog is cancelled.
            preferences.put("currentDirectoryPath", fileChooser.getCurrentDirectory().getPath());

            if (result != JFileChooser.APPROVE_OPTION) {
                return null;
            }

            final int fileType;
            if (choosableFilters != null) {
                // The all-files filter is not in choosableFilters, so choosing it gives -1.
                if(choosableFilters.indexOf(fileChooser.getFileFilter()) != -1) {
                    fileType = originalPositions[choosableFilters.indexOf(fileChooser.getFileFilter())];
                } else {
                    fileType = -1;
                }
            } else {
                fileType = -1;
            }
            // A single selection is wrapped in a one-element array, so getFiles always returns an
            // array.
            final File[] files = multiSelect ? fileChooser.getSelectedFiles() : new File[]{fileChooser.getSelectedFile()};
            for (File file : files) {
                // Any file that does not exist, such as a typed name, aborts the whole selection
                // after showing a message.
                if (!file.exists()) {
                    Dialogs.showMessageDialog(file.getName() + " does not exist.");
                    return null;
                }
            }
            return new UserSelectedFiles() {
                public File[] getFiles() {
                    return files;
                }

                public int fileType() {
                    return fileType;
                }
            };
        }
    }

    /**
     * Prompts the user for a file to load
     * @param title the title of the dialog / FileDialog
     * @param filter the filter to use (without any description)
     * @param selectionType the type of file that can be selected from the dialog
     * @return the file that was selected by the user or null if the user cancelled
     *
     * Note: since the filter is an AWT FilenameFilter its not possible to display the format of the supported extensions
     */
    public static File promptForLoadFile(String title, final FilenameFilter filter, int selectionType) {
        final List<LoadFileNameFilter> filters;
        // An empty list means no format list is shown, and the file type is -1.
        if(filter == null) {
            filters = Collections.emptyList();
        } else {
            filters = Collections.<LoadFileNameFilter>singletonList(
                    new LoadFileNameFilter() {
                        public String getDescription() {
                            return "Supported files only";
                        }

                        public boolean accept(File dir, String name) {
                            return filter.accept(dir, name);
                        }
                    }
            );
        }
        // Index 0 preselects the single filter, and the all-files option is shown too.
        // selectionType must be a JFileChooser mode, or valueOf throws.
        UserSelectedFiles userSelectedFiles = promptForLoadFile(filters, 0, false, true, FileSelectionType.valueOf(selectionType), title, "Select", null);
        // Multi-select is off, so exactly one file is returned.
        return userSelectedFiles == null ? null : userSelectedFiles.getFiles()[0];
    }

    /**
     * Creates a String description of a file type including the extensions to display to the user
     * @param shortDescription a short description of the files (e.g. "FASTA files")
     * @param extensions the extensions for the file type
     * @return the verbose description
     */
    public static String verboseFileTypeDescription(String shortDescription, String... extensions) {
        return verboseFileTypeDescription(false, shortDescription, extensions);
    }

    /**
     * Creates a String description of a file type including the extensions to display to the user
     * @param proOnly if true the description is indicated as Pro only
     * @param shortDescription a short description of the files (e.g. "FASTA files")
     * @param extensions the extensions for the file type
     * @return the verbose description
     */

    public static String verboseFileTypeDescription(boolean proOnly, String shortDescription, String... extensions) {
        // For example, ("FASTA files", ".fa", ".fasta") gives "FASTA files (*.fa; *.fasta)". With
        // no extensions the result is "FASTA files ()".
        StringBuffer buf = new StringBuffer(shortDescription);
        buf.append(" (");
        boolean first = true;
        for (String extension: extensions) {
            if(!first) {
                buf.append("; ");
            }
            first = false;
            buf.append("*");
            buf.append(extension);
        }
        buf.append(")");
        return proOnly ? License.proOnlyName(buf.toString()) : buf.toString();
    }

    /**
     * Returns the extension used when saving Geneious Documents
     */
    public static String defaultSaveExtension() {
        return GENEIOUS_FILE_EXTENSION;
    }

    /**
     * Shows a dialog for selecting a folder, in a platform dependent way
     *
     * @param initialDirectory The initial directory for the dialog, or null for no initial directory
     * @param title The title for the dialog
     * @return The folder that the user selected, or null if the cancelled
     */
    public static File promptForDirectory(String initialDirectory, String title) {
        if(SystemUtilities.isMac()) {
            // This property makes the Mac FileDialog pick folders, and it is reset once the dialog
            // closes.
            System.setProperty("apple.awt.fileDialogForDirectories","true");
            Window parentWindow = getParentWindow();
            FileDialog chooser;
            if (parentWindow instanceof Frame) {
                chooser = new FileDialog((Frame) parentWindow, title, FileDialog.LOAD);
            } else {
                chooser = new FileDialog((Dialog) parentWindow, title, FileDialog.LOAD);
            }
            chooser.setDirectory(initialDirectory);

            Dialogs.setCurrentModalDialog(chooser);
            chooser.setVisible(true);

            System.setProperty("apple.awt.fileDialogForDirectories","false");


            String filename = chooser.getFile();
            if(filename == null) {
                return null;
            } else {
                // The file is built from the dialog's own directory, not from initialDirectory.
                return new File(chooser.getDirectory(), filename);
            }
        } else {
            JFileChooser directoryChooser = GuiUtils.createFileChooser(initialDirectory, null, JFileChooser.OPEN_DIALOG, JFileChooser.DIRECTORIES_ONLY, "Choose", title);
            directoryChooser.setVisible(true);
            if(directoryChooser.showDialog(getParentWindow(),"Select") == JFileChooser.APPROVE_OPTION) {
                return directoryChooser.getSelectedFile();
            } else {
                return null;
            }
        }        
    }
}
