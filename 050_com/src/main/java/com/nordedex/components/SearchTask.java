/*
 * Searches the disk for files whose name equals the panel's filename ignoring case, and appends
 * the hits to the panel's list model. run() seeds a stack of root directories; on non-Windows
 * systems it first runs locate once, plus which for executables. It then pops directories
 * depth-first, queuing subdirectories and recording matching files until the stack empties or the
 * panel's button stops running. The pending stack and currentFile are kept across a pause, so a
 * later run() resumes; SearchEndRunnable clears them after a completed pass.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import jebl.util.Cancelable;

class SearchTask implements Runnable {
    /**
     * Used as a stack through removeLast; null means no pass is under way, which makes the next
     * run() start from scratch.
     */
    LinkedList<File> pending;
    /**
     * Re-queued on resume because a pause may have cut its listing short; also shown by the
     * progress status.
     */
    File currentFile;
    /**
     * Set once the which/locate hits are added, so a resumed search does not run them again.
     */
    private boolean rootsSearched;
    private final Runnable statusRunnable;

    final FindFileDialog.AutomatedSearchPanel panel;

    SearchTask(FindFileDialog.AutomatedSearchPanel panel) {
        this.panel = panel;
        rootsSearched = false;
        statusRunnable = new SearchProgressRunnable(this);
    }

    /**
     * synchronized so two starts of this task cannot walk the shared stack at once.
     */
    public synchronized void run() {
        if (!panel.actionButton.isRunning()) {
            // the search was stopped before we even started it
            panel.statusLabel.setText(FindFileDialog.AutomatedSearchPanel.searchPausedMessage);
            return;
        }
        panel.setStatus("Searching...");
        // Recomputed on each run; the directory filter below also uses it to keep roots from being
        // queued twice.
        final List<File> roots = searchRootFiles();
        if (pending == null) {
            // a first search, or the previous search completed
            panel.listModel.clear();
            ThreadUtilities.invokeNowOrLater(new ResetLabelsRunnable(this));
            // Because removeLast is used, the last root is scanned first. For example, on Linux
            // without the executable flag the home directory is walked before '/'.
            pending = new LinkedList<File>(roots);
        } else if (currentFile != null) {
            pending.add(currentFile); // process the current file again
        }

        if (!SystemUtilities.isWindows() && !rootsSearched) {
            PauseCancelable cancelable = new PauseCancelable(this);
            List<File> roots2 = new ArrayList<File>();
            panel.setStatus("Running 'which'");
            if (panel.executable) {
                // whichResult gives null when which prints nothing; addResult ignores that.
                roots2.add(whichResult(cancelable));
            }
            panel.setStatus("Running 'locate'");
            roots2.addAll(locateResults(cancelable));
            // A pause during the commands discards their output and leaves rootsSearched false, so
            // both run again on resume.
            if (!panel.actionButton.isRunning()) {
                // the search was stopped while running which/locate; they are run again on resume
                panel.statusLabel.setText(FindFileDialog.AutomatedSearchPanel.searchPausedMessage);
                return;
            }
            for (File file : roots2) {
                addResult(file);
            }
            rootsSearched = true;
            panel.setStatus("Searching...");
        }

        // Stopping leaves the stack as it is, so the walk can resume from here.
        while (!pending.isEmpty() && panel.actionButton.isRunning()) {
            currentFile = pending.removeLast();
            boolean pathOk;
            try {
                // A directory is listed only if its canonical path equals its given path, so one
                // reached through a symbolic link is skipped; a failed resolution also skips it.
                pathOk = currentFile.getCanonicalPath().equals(currentFile.getPath());
            } catch (IOException e) {
                pathOk = false;
            }
            if (pathOk) {
                CallSoon.add(statusRunnable, 0, true);
                // skip the search roots themselves, they are already queued
                File[] files = currentFile.listFiles(new FileFilter() {
                    // Roots are excluded because they are already queued; isMatch keeps visible
                    // directories and files with the wanted name.
                    public boolean accept(File file) {
                        return !roots.contains(file) && isMatch(file);
                    }
                });
                // listFiles returns null for an unreadable directory, which is then skipped.
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            pending.add(f);
                        } else {
                            addResult(f);
                        }
                    }
                }
            }
        }
        // Posted after a pause too; SearchEndRunnable tells 'complete' from 'paused'.
        SwingUtilities.invokeLater(new SearchEndRunnable(this));
    }

    /**
     * The list model drops duplicates, so a file reported by locate and found again by the walk
     * appears once.
     */
    private void addResult(final File file) {
        if (file == null) return;
        panel.listModel.append(file);
        SwingUtilities.invokeLater(new LabelsUpdateRunnable(this));
    }

    /**
     * On Windows the executable case adds the parent of the working directory and every PATH entry
     * split on ';'.
     */
    private List<String> searchRoots() {
        List<String> roots = new LinkedList<String>();
        if (SystemUtilities.isWindows()) {
            roots.add("C:\\");
            roots.add(System.getProperty("user.home"));
            if (panel.executable) {
                roots.add(new File(System.getProperty("user.dir")).getParent());
                roots.addAll(Arrays.asList(System.getenv("PATH").split(";")));
            }
        } else {
            roots.add("/");
            roots.add(System.getProperty("user.home"));
            if (panel.executable) {
                if (SystemUtilities.isMac()) {
                    roots.add("/Applications");
                } else {
                    roots.addAll(Arrays.asList("/usr/share/bin", "/opt", "/bin", "/alternatives", "/usr/bin", "/usr/local/bin"));
                }
            }
        }
        return roots;
    }

    private List<File> searchRootFiles() {
        List<File> result = new ArrayList<File>();
        for (String s : searchRoots()) {
            result.add(new File(s));
        }
        return result;
    }

    /**
     * A directory is accepted unless it is hidden or, on macOS, a name ending in .app. A file is
     * accepted when its name equals the filename ignoring case, so 'Foo.EXE' matches 'foo.exe'.
     */
    private boolean isMatch(File file) {
        boolean dirOk = file.isDirectory() && !file.isHidden() &&
                        !(SystemUtilities.isMac() && file.getName().endsWith(".app"));
        boolean fileOk = file.isFile()  && file.getName().equalsIgnoreCase(panel.filename);
        return dirOk || fileOk;
    }

    private File whichResult(Cancelable cancelable) {
        List<File> result = runCommand("which", cancelable);
        // Only the first path that which prints is used.
        return result.isEmpty() ? null : result.get(0);
    }

    private List<File> locateResults(Cancelable cancelable) {
        List<File> result = runCommand("locate", cancelable);
        // Walks backwards, so removing index i does not shift the entries still to check.
        for (int i = result.size() - 1; i >= 0; i--) {
            File f = result.get(i);
            if (f.isDirectory()) {
                result.remove(i);
                continue;
            }
            // the file and each of its parent directories must be acceptable
            while (f != null) {
                if (!isMatch(f)) {
                    result.remove(i);
                    break;
                }
                f = f.getParentFile();
            }
        }
        return result;
    }

    private List<File> runCommand(final String command, Cancelable cancelable) {
        final ArrayList<File> output = new ArrayList<File>();
        Execution.OutputListener outputListener = new Execution.OutputListener() {
            // Each message on standard output is taken as one path; standard error is only echoed.
            public void stdoutWritten(String message) {output.add(new File(message));}
            public void stderrWritten(String message) { System.err.println(message); }
        };
        try {
            (new Execution(new String[] {command, panel.filename}, cancelable, outputListener, null, false)).execute();
        } catch (Exception e) {
            // A failed launch leaves the output empty or partial, and the search goes on.
            e.printStackTrace();
        }
        return output;
    }
}
