/*
 * Shows a dialog that lets the user either type the location of a named file or search the disk
 * for it and pick one of the hits; the chosen path is stored when OK is pressed. The outer class
 * builds the two radio-button modes and wires a shared listener that enables OK only when
 * getChosenPath yields a path. The nested search panel runs a resumable search behind a
 * pause/resume button: on non-Windows systems it first asks 'which' and 'locate', then walks
 * directories depth-first from a set of platform roots. Hits go into a duplicate-free list model,
 * and selecting one feeds back into OK's enabled state.
 */
package com.nordedex.components;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.util.Cancelable;

import org.virion.jam.util.SimpleListener;

public class FindFileDialog {
    /**
     * Stays null until OK is pressed, and is set to null there too when the current mode has no
     * valid choice; Cancel leaves it untouched.
     */
    private String fileLocation = null;

    public String getFileLocation() {
        return fileLocation;
    }

    static class AutomatedSearchPanel extends Box {
        /**
         * Shown whenever the search stops before every queued directory has been listed.
         */
        static final String searchPausedMessage = "Search paused. Click 'Resume' to resume the search.";

        final JLabel statusLabel;
        final JLabel resultsLabel;
        final JLabel infoLabel;

        final PausableRunButton actionButton;

        final JList hitList;
        final String filename;
        final boolean executable;
        final AppendableListModel<File> listModel;
        /**
         * Notified after each change of the hit-list selection; the dialog uses this to recompute
         * whether OK is enabled.
         */
        private List<SimpleListener> listSelectionChangedListener = new LinkedList<SimpleListener>();
        /**
         * @param filename Name of the file that you are searching for
         * @param executable Whether it is an executable application
         */
        AutomatedSearchPanel(String filename, boolean executable) {
            super(BoxLayout.PAGE_AXIS);
            this.filename = filename;
            this.executable = executable;
            setBorder(new EmptyBorder(5,5,0,5));

            listModel = new AppendableListModel<File>();
            // searchRunnable is a field initializer, and Java runs those before the rest of the
            // constructor body, so it is already non-null when handed to the button here.
            actionButton = new PausableRunButton("Search", "Pause", "Resume", searchRunnable);

            actionButton.setAlignmentX(0);
            add(actionButton);
            add(Box.createVerticalStrut(5));
            hitList = new JList(listModel);
            hitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            hitList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Records the new selection before notifying listeners, so any listener that
                    // calls getSelectedFile sees the current value; it is null when the selection
                    // is cleared.
                    selectedFile = (File)hitList.getSelectedValue();                    
                    for (Iterator< SimpleListener > it = listSelectionChangedListener.iterator(); it.hasNext(); ) {
                        SimpleListener listener = it.next();
                        listener.objectChanged();
                    }
                }
            } );
            JScrollPane listScrollPane = new JScrollPane(hitList);
            listScrollPane.setAlignmentX(0);
            add(listScrollPane);
            statusLabel = new JLabel("");
            statusLabel.setAlignmentX(0);
            add(statusLabel);
            resultsLabel = new JLabel("");

            resultsLabel.setAlignmentX(0);
            add(resultsLabel);
            infoLabel = new JLabel("");
            infoLabel.setAlignmentX(0);
            add(infoLabel);
        }

        /**
         * Adds a listener that is notified when the selection in the results list changes
         */
        public void addListSelectionChangeListener(SimpleListener simpleListener){
            listSelectionChangedListener.add(simpleListener);
        }

        /**
         *
         * @return true if the panel has found one or more matches of the file name.  False otherwise
         */
        public boolean hasHits(){
            return listModel.getSize() > 0;
        }

        /**
         * Its fields persist between runs, which is what makes pause/resume work: a later run
         * continues from pendingDirectories instead of starting over, until a completed search
         * resets them to null.
         */
        Runnable searchRunnable = new Runnable() {
            private LinkedList<File> pendingDirectories;
            private File currentFile;
            private boolean locateRan = false;
            private final Runnable updateLabelsTask = new Runnable() {
                public void run() {
                    updateResultsAndInfoLabels();
                    if(currentFile != null) {
                        statusLabel.setText("Searching " + currentFile.getPath());    
                    }else {
                        statusLabel.setText("");
                    }
                    
                }
            };
            // Synchronized on the runnable, so two runs cannot walk the shared pendingDirectories
            // queue at the same time.
            public synchronized void run() {
                // Sanity check
                if(!actionButton.isRunning()) {
                    statusLabel.setText(searchPausedMessage);
                    return;
                }
                setStatus("Searching...");
                List<File> roots = getSearchRootFiles();

                // A null queue means no search is in progress (first run, or the last one
                // completed), so hits are cleared and the queue is seeded with the roots.
                if(pendingDirectories == null) {
                    listModel.clear();
                    ThreadUtilities.invokeNowOrLater(new Runnable() {
                        public void run() {
                            statusLabel.setText("");
                            infoLabel.setText("");
                            resultsLabel.setText("");
                        }
                    });
                    pendingDirectories = new LinkedList<File>(roots);
                }else if(currentFile != null) {
                    // On resume, re-queues the directory that was current when the search stopped
                    // so it is listed again; repeated file hits are dropped by append.
                    pendingDirectories.add(currentFile);
                }

                // 'which' and 'locate' are only tried off Windows, and locateRan is not reset
                // after a completed search, so they run at most once per panel.
                if(!SystemUtilities.isWindows() && !locateRan) {
                    // Try to use 'locate'
                    Cancelable canceler = new Cancelable() {
                        public boolean isCanceled() {
                            return !actionButton.isRunning();
                        }
                    };
                    List<File> hits = new ArrayList<File>();
                    setStatus("Running 'which'");
                    if(executable) {
                        hits.add(runWhich(canceler));
                    }
                    setStatus("Running 'locate'");
                    hits.addAll(runLocate(canceler));
                    // A pause during the commands returns before locateRan is set and before any
                    // hit is added, so both commands run again on resume.
                    if(!actionButton.isRunning()) {
                        statusLabel.setText(searchPausedMessage);
                        return;
                    }
                    for (File hit : hits) {
                        addHit(hit);
                    }
                    locateRan = true; // Never run locate & which again
                    setStatus("Searching...");
                }

                // removeLast takes the most recently queued directory, and children are appended
                // at the end, so the walk is depth-first; with roots ["/", home], the home root is
                // listed first.
                while(!pendingDirectories.isEmpty() && actionButton.isRunning()) {
                    currentFile = pendingDirectories.removeLast();
                    boolean canItemBeCanonicalized;

                    try {
                        // A directory reached through a symbolic link, or given in a non-canonical
                        // form, has a canonical path different from its path and is skipped, which
                        // keeps the walk from following link cycles; an IOException skips it as
                        // well.
                        canItemBeCanonicalized = currentFile.getCanonicalPath().equals(currentFile.getPath());
                    }
                    catch (IOException e) {
                        canItemBeCanonicalized = false;
                    }

                    if (canItemBeCanonicalized) {
                        // Hands updateLabelsTask to CallSoon so the status line shows the
                        // directory now being listed.
                        CallSoon.add(updateLabelsTask, 0, true);
                        File[] children = currentFile.listFiles(new FileFilter() {
                            // Children equal to a search root are rejected, so for example the
                            // home directory met while walking "/" is not queued a second time.
                            final List seen = roots;

                            public boolean accept(File file) {
                                return isCandidate(file) && !seen.contains(file);
                            }
                        });
                        // listFiles returns null when the directory cannot be read; it is skipped.
                        if (children == null) continue;
                        for (File child : children) {
                            if (child.isDirectory()) {
                                pendingDirectories.add(child);
                            } else {
                                addHit(child);
                            }
                        }
                    }
                }

                // Posted to the event thread once the loop ends. If completed() is true, the
                // search state is reset so the next click starts from the roots again; otherwise
                // the run was paused and its queue is kept.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateResultsAndInfoLabels();
                        actionButton.waitForTermination(1000);
                        if(actionButton.completed()) {
                            statusLabel.setText("Search complete.");
                            pendingDirectories = null;
                            currentFile = null;
                        }else {
                            statusLabel.setText(searchPausedMessage);
                        }
                    }
                });
            }

            private void addHit(File hit) {
                // runWhich returns null when 'which' printed nothing.
                if(hit == null) {
                    return;
                }
                // Duplicates are ignored here, so a file found by 'locate' and again by the
                // directory walk is listed once.
                listModel.append(hit);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateResultsAndInfoLabels();
                    }
                });
            }
        };

        /**
         * Can be called from the search thread; the label change is run on the event thread.
         */
        final void setStatus(final String status) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    statusLabel.setText(status);
                }
            });
        }
        final void updateResultsAndInfoLabels() {
            // Must run on the event thread; callers on the search thread post it with invokeLater.
            Utils.assertIsDispatchThread();

            // Wording follows the hit count: 0 gives "No matches found.", 1 gives "One match
            // found.", and 3 gives "3 matches found.".
            switch(listModel.getSize()) {
                case 0:
                    resultsLabel.setText("No matches found.");
                    infoLabel.setText("");
                    break;
                case 1:
                    resultsLabel.setText("One match found.  ");
                    infoLabel.setText("Select the file above if you wish to use it.");
                    break;
                default:
                    resultsLabel.setText(listModel.getSize() + " matches found.  ");
                    infoLabel.setText("Select one of the files in the list above if you wish to use it.");
                    break;
            }

        }

        private File selectedFile = null;
        File getSelectedFile() {
            return selectedFile;
        }

        /**
         * Only interrupts when a search is running, so it can be called freely from OK, Cancel,
         * Escape and setEnabled(false).
         */
        public void stopSearchAction() {
            if (actionButton.isRunning()) {
                actionButton.interrupt();
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Disabling the panel, as happens when the user switches to the manual mode, also
            // stops any running search.
            if (!enabled) {
                stopSearchAction();
            }
            statusLabel.setEnabled(enabled);
            resultsLabel.setEnabled(enabled);
            infoLabel.setEnabled(enabled);
            actionButton.setEnabled(enabled);
            hitList.setEnabled(enabled);
        }

        /**
         * Roots are tried in reverse order by the depth-first walk; the executable-only roots add
         * program locations that sit outside the home directory.
         */
        private List<String> getSearchRoots() {
            List<String> roots = new LinkedList<String>();
            if(SystemUtilities.isWindows()) {
                roots.add("C:\\");
                roots.add(System.getProperty("user.home"));
                if(executable) {
                    // Add the parent of the working directory and the entries of the $PATH variable
                    roots.add(new File(System.getProperty("user.dir")).getParent());
                    // Each entry of the PATH variable, split on the Windows separator ';', becomes
                    // a root of its own.
                    roots.addAll(Arrays.asList(System.getenv("PATH").split(";")));
                }
            }else {
                // Unix
                roots.add("/");
                roots.add(System.getProperty("user.home"));
                if(executable) {
                    if(SystemUtilities.isMac()) {
                        roots.add("/Applications");
                    }else {
                        // Neither Windows nor Mac: add a few likely paths
                        roots.addAll(Arrays.asList("/usr/share/bin", "/opt", "/bin", "/alternatives", "/usr/bin", "/usr/local/bin"));
                    }
                }
            }
            return roots;
        }

        private List<File> getSearchRootFiles() {
            List<File> files = new ArrayList<File>();
            for (String root : getSearchRoots()) {
                files.add(new File(root));
            }
            return files;
        }

        /**
         * A file passes if it is a visible directory worth descending into (Mac ".app" bundles are
         * excluded), or if it is a regular file whose name equals the searched name ignoring case,
         * e.g. "Tool.EXE" for "tool.exe".
         */
        private boolean isCandidate(File file) {
            boolean isSearchDirectory = file.isDirectory() &&
                                        !file.isHidden() &&
                                        !(SystemUtilities.isMac() && file.getName().endsWith(".app"));

            boolean isMatchingFile = file.isFile() && file.getName().equalsIgnoreCase(filename);

            return isSearchDirectory || isMatchingFile;
        }

        /**
         * Only the first line of 'which' output is used; an empty result gives null.
         */
        private File runWhich(Cancelable canceler) {
            List<File> files = runCommand("which", canceler);
            return files.isEmpty() ? null : files.get(0);
        }

        private List<File> runLocate(Cancelable canceler) {
            List<File> results = runCommand("locate", canceler);
            // Keep only hits that are candidates themselves and whose parent directories are all candidates.
            for (int i = results.size() - 1; i >= 0; i--) {
                File file = results.get(i);
                while(file != null) {
                    if(!isCandidate(file)) {
                        results.remove(i);
                        break;
                    }
                    file = file.getParentFile();
                }
            }
            return results;
        }

        /**
         * Runs the command with the file name as its only argument; any exception is printed and
         * whatever was collected so far, possibly nothing, is returned.
         */
        private List<File> runCommand(String command, Cancelable canceler) {
            List<File> files = new ArrayList<File>();
            FileListOutputListener listener = new FileListOutputListener(files);
            try {
                new Execution(new String[]{command, filename}, canceler, listener, null, false).execute();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return files;
        }

        /**
         * List model whose append skips items already present, using equals; clear empties the
         * backing list.
         */
        static class AppendableListModel<T> extends AbstractListModel {
            private List<T> list = new LinkedList<T>();
            public Object getElementAt(int index) {
                return list.get(index);
            }

            public int getSize() {
                return list.size();
            }

            /**
             * The backing list is changed on the calling thread, which may be the search thread,
             * while the interval-added event is fired on the event thread.
             */
            public void append(final T item) {
                if(list.contains(item)) {
                    return;
                }
                list.add(item);
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        fireIntervalAdded(this, list.size() - 1, list.size() - 1);
                    }
                });
            }

            public T get(int index) {
                return list.get(index);
            }

            public void clear() {
                list.clear();
            }
        }
    }

    private Box contentBox = Box.createVerticalBox();
    private Dialogs.DialogOptions dialogOptions;

    private final JRadioButton specifyLocationButton;
    private final JRadioButton locateAutomaticallyButton;

    private final FileSelectionPanel filePanel;
    private final AutomatedSearchPanel searchPanel;

    /**
     *
     * @param filename Just the filename
     * @param initialFolder Initial value for the file selection panel
     * @param executable Whether it is an executable program
     */
    public FindFileDialog(String filename,  String initialFolder, boolean executable) {
        // Built before the radio buttons because the listeners and getChosenPath below refer to
        // both panels.
        filePanel = new FileSelectionPanel(initialFolder, 0);
        searchPanel = new AutomatedSearchPanel(filename, executable);

        ButtonGroup group = new ButtonGroup();
        specifyLocationButton = new JRadioButton("I want to specify the location of " + filename, true);
        group.add(specifyLocationButton);
        locateAutomaticallyButton = new JRadioButton("I want " + Program.name() + " to tell me where " + filename + " is located ", false);
        group.add(locateAutomaticallyButton);

        specifyLocationButton.setAlignmentX(0);

        contentBox.add(specifyLocationButton);

        filePanel.setAlignmentX(0);

        Dimension preferredSize = filePanel.getPreferredSize();
        // Pinning the maximum height to the preferred height stops the vertical box from
        // stretching the file panel, leaving spare height to the search panel.
        filePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, (int)preferredSize.getHeight()));
        contentBox.add(filePanel);

        locateAutomaticallyButton.setAlignmentX(0);
        contentBox.add(locateAutomaticallyButton);
        searchPanel.setAlignmentX(0);
        contentBox.add(searchPanel);
        // Starts disabled because the manual-location button is selected by default.
        searchPanel.setEnabled(false);
        
        final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
            public boolean performed(GDialog dialog) {
                searchPanel.stopSearchAction();
                // Both actions stop the search first so the search thread does not keep running
                // after the dialog is dismissed.
                fileLocation = getChosenPath();
                return true;
            }
        };

        Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
            public boolean performed(GDialog dialog) {
                searchPanel.stopSearchAction();
                return true;
            }
        };

        // While the dialog window has focus, Escape stops a running search through
        // stopSearchAction.
        contentBox.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeFindDialog");
        contentBox.getActionMap().put("closeFindDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                searchPanel.stopSearchAction();
            }
        });  

        // listens to when the selection in the results area or the file name changes so that an appropriate value for
        // the state of the okAction can be set.
        final SimpleListener selectionListener = new SimpleListener() {
            public void objectChanged() {
                ThreadUtilities.invokeNowOrLater(new Runnable(){
                    public void run(){
                        okAction.setEnabled(getChosenPath() != null);
                    }
                });
            }
        };
        searchPanel.addListSelectionChangeListener(selectionListener);
        filePanel.addFilenameChangeListener(selectionListener);
        
        // Listeners for when the different radio box is clicked.
        specifyLocationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filePanel.setEnabled(true);
                searchPanel.setEnabled(false);
                okAction.setEnabled(getChosenPath() != null);
            }
        });

        locateAutomaticallyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filePanel.setEnabled(false);
                searchPanel.setEnabled(true);
                okAction.setEnabled(getChosenPath() != null);
            }
        });

        // OK and Cancel are the dialog's actions, titled after the file name and parented on the
        // main frame.
        dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, cancelAction},"Locate " + filename, GuiUtilities.getMainFrame());
    }

    /**
     *
     * @return The currently selected path by the user, or null if a valid selection has not been made.
     */
    final String getChosenPath() {
        // In manual mode an empty text field counts as no choice; in search mode the selected
        // hit's absolute path is used, or null when nothing is selected.
        String path = null;
        if(specifyLocationButton.isSelected()) {
            path = filePanel.getText();
            if(path.length() == 0) {
                path = null;
            }
        }else if(locateAutomaticallyButton.isSelected()) {
            File file = searchPanel.getSelectedFile();
            if(file != null) {
                path = file.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * The result is read afterwards through getFileLocation.
     */
    public void show() {
        Dialogs.showDialog(dialogOptions, contentBox, null);
    }
}
