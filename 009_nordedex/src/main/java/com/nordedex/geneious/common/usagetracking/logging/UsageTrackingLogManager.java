/*
 * Starts and stops the usage tracking log, which is written through an encrypting rolling file
 * appender, and finds and deletes its files on disk. A shared lock serializes adding, removing and
 * checking that appender with deleting the files, so deleteLogFiles, which refuses to run while
 * the appender is attached, has to follow stopLogging. startLogging also attaches a second
 * appender that copies each usage tracking message into the general log.
 */
package com.nordedex.geneious.common.usagetracking.logging;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.utilities.ApplicationDirectories;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.ErrorHandler;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.DefaultErrorHandler;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;

/**
 * Manages the usage tracking log files and the appenders writing to them.
 */
public class UsageTrackingLogManager {
    /**
     * Passed to the file appender as its size limit.
     */
    private static final String MAX_FILE_SIZE = "200K";
    /**
     * The same name is used to add, remove and look up the appender, so all three calls must keep
     * using it.
     */
    private static final String APPENDER_NAME = "UsageTrackingEncryptingRollingFileAppender";
    private static final Object lock = new Object();
    private static final String LOG_FILE_NAME = "usageTracking.log";

    public static void startLogging() {
        // getLogDirectory() is a File, so its path text is joined to the file name.
        String logFileName = getLogDirectory() + "/" + LOG_FILE_NAME;
        synchronized (lock) {
            // The key is read from the UsageTrackingEncryption singleton at the moment logging
            // starts.
            UsageTrackingConstants.addEncryptingFileAppender(APPENDER_NAME, logFileName, MAX_FILE_SIZE, UsageTrackingEncryption.getInstance().getEncryptionKey());
        }
        attachTalkbackAppender();
    }


    /**
     * Removes the usage tracking fileAppender.
     */
    public static void stopLogging() {
        // The removal message is logged before the appender is removed.
        UsageTrackingConstants.log("removing usage tracking fileAppender");
        synchronized (lock) {
            UsageTrackingConstants.removeAppender(APPENDER_NAME);
        }
    }


    /**
     * Deletes all existing usage tracking log files.
     * Throws {@link IllegalStateException} if called when there is an attached usage tracking fileAppender
     */
    public static void deleteLogFiles() {
        synchronized (lock) {
            // Checked under the same lock that guards adding the appender, so it cannot be
            // attached between this check and the deletions.
            if (UsageTrackingConstants.hasAppender(APPENDER_NAME)) {
                throw new IllegalStateException("deleteLogFiles called with attached fileAppender!");
            }
            for (File logFile : getLogFiles()) {
                logFile.delete();
            }
        }
    }

    /**
     * For checking whether a file is an usage tracking log file.
     * Does not perform actual existence checks.
     *
     * @param file File to check
     * @return {@code true} if this is probably one of our log files
     */
    public static boolean isLogFile(File file) {
        // Accepts a file only if its parent equals the log directory and its name both starts with
        // the log file name and ends in ".log"; for example usageTracking.log passes.
        return file.getParentFile().equals(getLogDirectory()) &&
                file.getName().startsWith(LOG_FILE_NAME) &&
                file.getName().endsWith(".log");
    }

    public static File[] getLogFiles() {
        // Matches regular files whose names start with the log file name, so names that extend it
        // with a suffix are included.
        FileFilter fileFilter = pathname -> pathname.isFile() && pathname.getName().startsWith(LOG_FILE_NAME);
        // listFiles returns null when the directory cannot be listed, for example when it does not
        // exist, and that becomes an empty array.
        return Objects.requireNonNullElseGet(getLogDirectory().listFiles(fileFilter), () -> new File[0]);
    }

    private static File getLogDirectory() {
        return ApplicationDirectories.getUsageTrackingLogDirectory();
    }

    /**
     * Forwards usage tracking log entries to the general log (but not to standard out) so they can be included in talkback reports
     */
    public static void attachTalkbackAppender() {
         // An inline appender that forwards each message's formatted text to
         // Logs.infoButNotToStandardOut; null events or messages are dropped.
         UsageTrackingConstants.addAppender(new Appender() {

            @Override
            public void append(LogEvent event) {
                if(event != null) {
                    Message message = event.getMessage();
                    if(message != null) {
                        Logs.infoButNotToStandardOut(message.getFormattedMessage());
                    }
                }
            }

            @Override
            public LifeCycle.State getState() {
                return LifeCycle.State.STARTED;
            }

            @Override
            public void initialize() {

            }

            // Starts true, so the appender counts as started as soon as it is built; start and
            // stop only flip this flag.
            private final AtomicBoolean started = new AtomicBoolean(true);

            @Override
            public void start() {
                started.set(true);
            }

            @Override
            public void stop() {
                started.set(false);
            }

            @Override
            public boolean isStarted() {
                return started.get();
            }

            @Override
            public boolean isStopped() {
                return !started.get();
            }

            @Override
            public String getName() {
                return "UsageTrackingLogsForTalkbacks";
            }

            @Override
            public Layout<? extends Serializable> getLayout() {
                return PatternLayout.createDefaultLayout();
            }

            @Override
            public boolean ignoreExceptions() {
                // Tells the logging framework to ignore exceptions from this appender rather than
                // propagate them.
                return true;
            }

            // Created once per appender; setHandler below ignores replacements, so this handler is
            // the one getHandler returns.
            private final ErrorHandler errorHandler = new DefaultErrorHandler(this);

            @Override
            public ErrorHandler getHandler() {
                return errorHandler;
            }

            @Override
            public void setHandler(ErrorHandler handler) {
            }
        });
    }
}
