/*
 * Builds the ordered setup steps for the custom BLAST archive. One FTP download is followed by a
 * platform-specific unpack step. The download is given a single mapping from the database's domain
 * to its versioned directory.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetup;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FtpTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalBlastFileSetup extends FileSetup{
    public LocalBlastFileSetup(FileDatabaseFile databaseFile) {
        super(databaseFile);
    }

    protected List<FileSetupTask> getTaskList(FileDatabaseFile databaseFile, Pausable pausable) {
        List<FileSetupTask> tasks = new ArrayList<FileSetupTask>();
        Map<String, String> domainsToDirectories = new HashMap<String, String>();
        domainsToDirectories.put(LocalBlastFileDatabase.getInstance().getDomain(), LocalBlastFileDatabase.getInstance().getDirectory());
        boolean isWindows = Utils.getPlatform().equals(Utils.Platform.Windows);
        // The third argument is true on every platform except Windows.
        tasks.add(new FtpTask(databaseFile, domainsToDirectories, !isWindows, true, pausable));
        // Windows runs the downloaded file to inflate it, while other platforms extract it with
        // tar.
        if(isWindows) {
            tasks.add(new WindowsInflateTask(databaseFile, pausable));
        } else {
            tasks.add(new UnixExtractTask(databaseFile, pausable));
        }
        return tasks;
    }
}
