/*
 * Swing panel that downloads every file of the database one at a time, smallest local size first,
 * with a progress viewer per file. Each file's FileSetup gets the viewer's listener plus one more.
 * On the finished status text, that listener advances an iterator to the next setup and tells the
 * parent panel the file is present. The panel is the Pausable passed to each started setup, so its
 * Start/Pause/Resume button controls every transfer. When the iterator runs out, the parent is
 * asked on the Swing event thread to replace the internal panel.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * A panel which shows the progress of downloading the files automatically
 */
class GeneiousManagedDownloadPanel extends FileSetupInternalPanel implements Pausable {

    private List<FileSetup> fileSetups;
    private Iterator<FileSetup> activeDownloadIterator = null;
    private FileSetup activeFileSetup = null;
    private final SimpleListener displayChangedListener;
    /**
     * Starts true, so nothing transfers until the user presses Start, unless the database was
     * already initialized.
     */
    boolean paused = true;

    GeneiousManagedDownloadPanel(final FileSetupPanel fileSetupPanel, SimpleListener displayChangedListener,
                                 String fileDatabaseNameAndDescription, boolean alreadyInitializedTheDatabase) {
        super(fileSetupPanel, fileDatabaseNameAndDescription);
        if (alreadyInitializedTheDatabase) {
            paused = false;
        }
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        this.displayChangedListener = displayChangedListener;
        fileSetups = new ArrayList<FileSetup>();
        JPanel topMargin = new JPanel();
        addComponentToWhiten(topMargin);
        topMargin.setMinimumSize(new Dimension(0, 20));
        add(topMargin);
        List<FileDatabaseFile> theFiles = new ArrayList<FileDatabaseFile>(fileSetupPanel.getFileDatabase().list());
        Collections.sort(theFiles, new Comparator<FileDatabaseFile>() {
            public int compare(FileDatabaseFile fileDatabaseFile, FileDatabaseFile fileDatabaseFile1) {
                // Ascending by local size, e.g. a 2 MB file is queued before a 50 MB one.
                return (int)(fileDatabaseFile.getLocalSize() - fileDatabaseFile1.getLocalSize());
            }
        });
        //order the downloads so the smaller ones start first.
        for (final FileDatabaseFile file : theFiles) {            
            final FileSetup fileSetup = file.getSetup();
            DownloadProgressViewer downloadProgressViewer = new DownloadProgressViewer(file);
            addComponentToWhiten(downloadProgressViewer);
            addComponentToWhiten(downloadProgressViewer.getTopPanel());
            fileSetup.addListener(downloadProgressViewer.getListener());
            fileSetup.addListener(new FileSetup.TaskListener() {
                protected void update(String progressString, double fractionCompleted) {
                    if (progressString.equals(FileSetup.FINISHED_STATUS_TEXT)) {
                        // Only the active setup advances the queue. A setup that reports finished
                        // without being active still sends its presence notification.
                        if (fileSetup == activeFileSetup) {
                            nextDownload();
                        }
                        fileSetupPanel.presenceNotification(file, true);
                    }
                    GeneiousManagedDownloadPanel.this.displayChangedListener.objectChanged();
                }
            });
            fileSetups.add(fileSetup);
            add(downloadProgressViewer);
            JPanel spacerView = new JPanel();
            addComponentToWhiten(spacerView);
            spacerView.setMinimumSize(new Dimension(0, 10));
            add(spacerView);
        }
        activeDownloadIterator = fileSetups.iterator();
        // Starts the first setup at once. A task that polls this panel's isPaused() waits until
        // the user presses Start.
        nextDownload();
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.PAGE_AXIS));
        addComponentToWhiten(buttonPanel);
        final String pauseText = "Pause";
        final String resumeText = "Resume";
        final JButton startStopButton = new GButton(paused ? "Start" : pauseText);
        startStopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The label is chosen from the state before the flip: a running panel shows Resume
                // and a paused one shows Pause.
                startStopButton.setText(!paused ? resumeText : pauseText);
                paused = !paused;
            }
        });
        startStopButton.setAlignmentX(0.5f);
        buttonPanel.add(startStopButton);
        JPanel spacerView = new GPanel();
        addComponentToWhiten(spacerView);
        spacerView.setMinimumSize(new Dimension(0, 10));
        buttonPanel.add(spacerView);

        if (!alreadyInitializedTheDatabase) {
            JButton button = new GButton("Tell me how to download the files myself");
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    parent.doItMyself();
                }
            });
            button.setAlignmentX(0.5f);
            buttonPanel.add(button);
        }
        add(buttonPanel);
    }

    //starts the next queued download, or hands back to the parent panel once all are done
    private void nextDownload() {
        if (activeDownloadIterator.hasNext()) {
            activeFileSetup = activeDownloadIterator.next();
            // Holding the setup's lock during start keeps it from overlapping with other code
            // synchronized on the same setup.
            synchronized (activeFileSetup) {
                activeFileSetup.start(this);
            }
        } else {
            activeFileSetup = null;
            // Deferred to the event thread because this can run from a listener fired by the
            // download rather than from Swing.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    parent.setInternalPanel();
                }
            });
        }
    }

    @Override
    void shutdown() {
        // Only the setup currently in progress is shut down; queued setups have not been started
        // by this panel.
        if (activeFileSetup != null) {
            activeFileSetup.shutdown();
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
