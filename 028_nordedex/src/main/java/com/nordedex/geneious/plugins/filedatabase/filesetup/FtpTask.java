/*
 * Downloads one database file by anonymous FTP, trying each host and remote directory pair until
 * one transfer completes. Bytes go to a sidecar file named with the -downloading suffix,
 * optionally through gzip decompression. The sidecar is renamed to the final name only after the
 * stream ends, and a per-path preference flag is set false when an attempt starts and true when it
 * completes. Progress comes from the sizes of those files on disk against the file's local size,
 * and the Pausable and the abort flag are polled between 1024-byte reads. If no host succeeds, the
 * task returns FAILED and reports a halted state.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.common.NetworkException;
import com.nordedex.geneious.plugins.filedatabase.Utilities;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

import jebl.util.ProgressListener;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public class FtpTask extends FileSetupTask {
    public static final String DOWNLOAD_FINISHED_PREFIX = "DOWNLOAD_FINISHED_";
    private static final String DOWNLOADING_FILE_SUFFIX = "-downloading";
    /**
     * The key is DOWNLOAD_FINISHED_PREFIX plus the full local path. The value is false while a
     * transfer is in progress and true once the sidecar has been fully written.
     */
    private final Preferences preferences = Preferences.
            userNodeForPackage(this.getClass()); //I am using this to remember what was only partially downloaded on startup
    private final Map<String, String> hostDirectories;
    private final boolean unzip;
    private final boolean binary;
    /**
     * Accumulates time only while bytes are being transferred, so the remaining-time estimate
     * leaves out pauses.
     */
    private TimeMeasurer timeMeasurer = new TimeMeasurer();
    /**
     * Set after a run in which no host succeeded. It is cleared as soon as any bytes are written,
     * or when update() runs while paused.
     */
    private boolean halted = false;

    public FtpTask(FileDatabaseFile fileDatabaseFile, Map<String, String> hostDirectories,
                   boolean unzip, boolean binary, Pausable pausable) {
        super(fileDatabaseFile, pausable);
        // The copy is a HashMap, so hosts are tried in its iteration order rather than in the
        // caller's order.
        this.hostDirectories = Collections.unmodifiableMap(new HashMap<String, String>(hostDirectories));
        this.binary = binary;
        this.unzip = unzip;
        new File(fileDatabaseFile.getPathExcludingName()).mkdirs();
        //delete the file if its not "empty" (==it has nonzero bytes) but is not being downloaded.
        //it probably is the result of a crash where we failed to delete an incomplete download.
        File theFile = new File(fileDatabaseFile.getPathIncludingName() + DOWNLOADING_FILE_SUFFIX);
        // length() is 0 both for an empty file and for a missing one, so only a sidecar with
        // content left from an earlier run is removed.
        if (theFile.length() != 0) {
            theFile.delete();
        }
    }

    @Override
    public synchronized String getProgressString() {
        // Bytes are divided by 1000*1024 to give MB, e.g. 5,120,000 bytes shows as 5. The paused
        // message takes precedence over the halted one.
        double percentDone = getFractionCompleted() * 100;
        if (isPaused()) {
            return "Paused. Downloaded " + (unzip ? "and unzipped " : "") + Utilities.truncateSensibly(
                    getBytesDownloaded() / (1000 * 1024), 100.001) + " of " +
                    Utilities.truncateSensibly(getFileDatabaseFile().getLocalSize() / (1000d * 1024), 100.001) +
                    " MB (" +
                    Utilities.truncateSensibly(percentDone, 100.01) + "%).";
        }

        if (halted) {
            return "Download halted due to network problems";
        }

        return "Downloaded " + (unzip ? "and unzipped " : "") + Utilities.truncateSensibly(
                getBytesDownloaded() / (1000 * 1024), 100.001) + " of " +
                Utilities.truncateSensibly(getFileDatabaseFile().getLocalSize() / (1000d * 1024), 100.001) +
                " MB (" + Utilities.truncateSensibly(percentDone, 100.01) + "%). " +
                Utilities.getTimeRemainingString(timeMeasurer.getDuration(), percentDone);
    }

    /**
     * Counts bytes on disk after any unzipping, e.g. 2,048,000 written of an 8,192,000-byte local
     * size gives 0.25. After the rename, the final file's length is used instead.
     */
    @Override
    public double getFractionCompleted() {
        return getBytesDownloaded() / getFileDatabaseFile().getLocalSize();
    }

    @Override
    protected Status run() {
        timeMeasurer.reset();
        // A file that is already present skips the transfer entirely, and no FTP connection is
        // made.
        if (getFileDatabaseFile().isPresent()) {
            return Status.FINISHED_SUCCESSFULLY;
        }

        // Waits before connecting so that no connection sits idle while paused; an abort also ends
        // the wait.
        while (isPaused() && !isAborted()) {
            ThreadUtilities.sleep(100);
        }//someone may elect to un-pause while waiting for connection
        loop:
        for (Map.Entry<String, String> entry : hostDirectories.entrySet()) {

            // Allowed because start() sets the status to RUNNING before it calls run().
            update();
            while (isPaused() && !isAborted()) {
                ThreadUtilities.sleep(100);
            }

            if (isAborted()) {
                return Status.ABORTED;
            }
            File theFile = new File(getFileDatabaseFile().getPathIncludingName() + DOWNLOADING_FILE_SUFFIX);
            // Leftover bytes from an earlier attempt are discarded, because each host starts the
            // transfer from the beginning and the output stream below overwrites rather than
            // appends.
            if (getBytesDownloaded() != 0) {
                //deletes the old file if we dont know whats in it and we didn't stop and then restart this file
                theFile.delete();
            }
            preferences.putBoolean(DOWNLOAD_FINISHED_PREFIX + getFileDatabaseFile().getPathIncludingName(), false);
            boolean downloaded = false;
            FTPClient ftpClient = new FTPClient();
            OutputStream fileOutputStream = null;
            InputStream ftpInputStream = null;
            InputStream progressInputStream = null;
            try {
                String host = entry.getKey();
                try {
                    ftpClient.connect(host);
                } catch (FTPConnectionClosedException e) {
                    throw new NetworkException(e);
                }

                // The labeled block lets a positive reply fall through to the transfer. Any other
                // reply disconnects and jumps to the next host through the outer label.
                transfered:
                {
                    int reply = ftpClient.getReplyCode();

                    if (FTPReply.isPositiveCompletion(reply)) {
                        break transfered;
                    }
                    ftpClient.disconnect();
                    continue loop;
                }
                fileOutputStream = new BufferedOutputStream(new FileOutputStream(theFile, false));
                ftpClient.login("anonymous", "anonymous@mirror.example");
                ftpClient.enterLocalPassiveMode();
                // Without the binary flag, the commons-net default ASCII transfer type is used.
                if (binary) {
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                }
                String remoteDir = entry.getValue();
                ftpClient.changeWorkingDirectory(remoteDir);
                // Shared by both callbacks, so progress and message events together trigger
                // update() at most once per 100 ms.
                final AtomicLong lastUpdate = new AtomicLong(0L);
                ProgressListener progressListener = new ProgressListener() {
                    public void _setProgress(double v) {
                        long newTime = System.currentTimeMillis();
                        if (newTime > lastUpdate.get() + 100) {
                            lastUpdate.set(newTime);
                            update();
                        }
                    }

                    protected void _setIndeterminateProgress() {
                    }

                    protected void _setMessage(String message) {
                        long newTime = System.currentTimeMillis();
                        if (newTime > lastUpdate.get() + 100) {
                            lastUpdate.set(newTime);
                            update();
                        }
                    }

                    // Reporting cancellation here ties the stream's reads to the abort flag; the
                    // read loop treats ProgressInterruptedIOException as an abort.
                    @Override
                    public boolean isCanceled() {
                        return isAborted();
                    }
                };
                ftpInputStream = ftpClient.retrieveFileStream(getFileDatabaseFile().getFilename());

                if (ftpInputStream == null) {//commons-net returns null instead of throwing an exception when file not found
                    throw new NetworkException("File not found: (host " + host + ", path " + remoteDir + ", file " +
                            getFileDatabaseFile().getFilename() + ")");
                }

                // Wrapping before the progress stream means progress and written bytes are counted
                // after decompression.
                if (unzip) {
                    ftpInputStream = new GZIPInputStream(ftpInputStream);
                }

                progressInputStream = new ProgressInputStream(progressListener, ftpInputStream, 0);
                timeMeasurer.startMeasuring();

                while (true) {
                    // The measurer is stopped for the whole pause, so elapsed time covers only
                    // transfer time. An abort during the pause is handled by the check right
                    // after.
                    if (isPaused()) {
                        update();
                        timeMeasurer.stopMeasuring();
                        while (isPaused() && !isAborted()) {
                            ThreadUtilities.sleep(100);
                        }
                        timeMeasurer.startMeasuring();
                    }
                    if (isAborted()) {
                        break;
                    }

                    byte[] buffer = new byte[1024];
                    int readCount;
                    try {
                        readCount = progressInputStream.read(buffer, 0, 1024);

                    } catch (ProgressInputStream.ProgressInterruptedIOException ignored) {
                        assert isAborted(); //we were aborted
                        break;
                    }
                    // -1 means end of stream, which is the only way downloaded becomes true.
                    if (readCount == -1) {
                        downloaded = true;
                        break;
                    }
                    fileOutputStream.write(buffer, 0, readCount);
                    halted = false; // to indicate that something actually got downloaded and this is not a connection problem
                }

                // Both streams are closed before the rename so the buffered output is flushed into
                // the sidecar. After the rename the sidecar is gone, and getBytesDownloaded falls
                // back to the final file.
                if (downloaded) {
                    preferences.putBoolean(DOWNLOAD_FINISHED_PREFIX + getFileDatabaseFile().getPathIncludingName(),
                            true);
                    progressInputStream.close();
                    fileOutputStream.close();
                    theFile.renameTo(new File(getFileDatabaseFile().getPathIncludingName()));
                    if (!isAborted()) {
                        update();
                    }
                    return Status.FINISHED_SUCCESSFULLY;
                } else {
                    //it was aborted, so the partial download is deleted
                    new File(getFileDatabaseFile().getPathIncludingName() + DOWNLOADING_FILE_SUFFIX).delete();
                    // Reached only on abort, because otherwise the loop exits only at end of
                    // stream or through an exception; the partial sidecar has just been deleted.
                    return Status.ABORTED;
                }

            } catch (IOException e) {
                // halted is still false unless the previous run ended with every host failing, so
                // within a fresh run each failure prints its trace.
                if (!halted) {
                    e.printStackTrace(); // we only want to print if its a new problem (the first one)
                }
                //If we get an IOException this is something like the host took too long to respond
                //but we only throw real exceptions when in test mode. Ignore those in normal mode.
                if (TestGeneious.isRunningTest()) {
                    // Under tests the failure surfaces as a RuntimeException and ends the run.
                    throw new RuntimeException(e);
                } else {
                    //delete the partial download
                    new File(getFileDatabaseFile().getPathIncludingName() + DOWNLOADING_FILE_SUFFIX).delete();
                    // In normal mode the exception is swallowed here and the outer loop goes on to
                    // the next host.
                    update();
                }
            } finally {
                GeneralUtilities.attemptClose(fileOutputStream);
                GeneralUtilities.attemptClose(ftpInputStream);
                GeneralUtilities.attemptClose(progressInputStream);
                // Also reached through the continue after a non-positive reply, where disconnect
                // has already run; the isConnected check avoids logging out of a closed
                // connection.
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } catch (IOException ignored) {
                        //we are cleaning up
                    }
                }
                if (timeMeasurer.isMeasuring()) {
                    timeMeasurer.stopMeasuring();
                }
            }
        }
        // Reached only after the loop has gone through every host without returning.
        halted = true;
        return Status.FAILED;
    }

    @Override
    protected void update() {
        // Clearing halted while paused means a resumed task shows normal progress text instead of
        // the network-problem message.
        if (isPaused()) {
            halted = false; // This halted tells the user there are network problems so if they are not watching it
            // they dont see it again when they restart
        }
        super.update();
    }

    //returns 0 if the directory for the file doesn't exist yet
    private synchronized double getBytesDownloaded() {
        // Before the constructor's mkdirs the directory can be missing, and nothing has been
        // written yet.
        if (!new File(getFileDatabaseFile().getPathExcludingName()).exists()) {
            return 0;
        }

        long bytesDownloaded = new File(getFileDatabaseFile().getPathIncludingName() + DOWNLOADING_FILE_SUFFIX).length();
        // A sidecar that is missing or empty, e.g. after the rename on completion, sends the count
        // to the final file's length.
        if (bytesDownloaded == 0) { // the download is complete
            bytesDownloaded = new File(getFileDatabaseFile().getPathIncludingName()).length();
        }
        return bytesDownloaded;
    }
}
