/*
 * Keeps a set of key/value properties that starts from a bundled resource, is overlaid by a
 * locally cached file, and is refreshed from an online location. Subclasses supply the resource,
 * online location, cache file, interval and preference-key prefix. The constructor loads the
 * defaults, then the cache, then starts a Timer whose task calls update. update uses user
 * Preferences for the last-check and last-modified timestamps, downloads only newer content,
 * reloads it and notifies listeners. Both get and reloads lock the shared properties table.
 */
package com.nordedex.geneious.common.updatedProperties;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.Utils;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public abstract class UpdatingProperties {
    protected static final long A_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    protected abstract long getDefaultUpdateInterval();

    protected abstract String getFileLocationOnline();

    protected abstract InputStream getDefaultInputStream();

    protected abstract File getUpdatedFile();

    protected abstract String getPreferencePrefix();

    private final Logger logger;

    private long updateInterval = getDefaultUpdateInterval();
    private Timer t = null;
    private boolean running = false;
    private final Properties defaultProperties;
    private final Properties properties;

    protected UpdatingProperties() {
        logger = Logger.getLogger(this.getClass().getName());
        defaultProperties = new Properties();
        try {
            defaultProperties.load(getDefaultInputStream());
        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                logger.severe("Properties resource is missing");
            } else {
                logger.severe("Properties resource is corrupt: " + e.getMessage());
            }
        }
        // Chained to the defaults, so getProperty falls back to the bundled value for any key the
        // cached or downloaded file lacks.
        properties = new Properties(defaultProperties);
        loadProperties();
        startUpdateThread();
    }

    private void loadProperties() {
        try {
            // On first run the cache file is absent; the resulting FileNotFoundException is
            // ignored, leaving only the defaults visible.
            FileInputStream fileStream = new FileInputStream(getUpdatedFile());
            synchronized (properties) {
                // Properties.load adds and replaces keys but never removes them, so a key dropped
                // from a newer file keeps its old value until restart.
                properties.load(fileStream);
            }
        } catch (IOException e) {
            //shouldn't matter
        }
    }

    private SimpleListenerManager listeners = new SimpleListenerManager();

    /**
     * A listener that is called every time the properties get updated.  Will be called even if the properties are not
     * successfully updated.
     */
    public void addUpdateListener(SimpleListener l) {
        listeners.add(l);
    }

    public void removeUpdateListener(SimpleListener l) {
        listeners.remove(l);
    }

    private class UpdateTask extends TimerTask {
        public void run() {
            update();
        }
    }

    public synchronized void startUpdateThread() {
        if (!running) {
            scheduleTask();
        }
        running = true;
    }

    public synchronized void stopUpdateThread() {
        if (running) {
            // A cancelled Timer cannot be rescheduled, which is why scheduleTask creates a new one
            // each time.
            t.cancel();
        }
        running = false;
    }

    /**
     * Gets the value of a property.  If the property cannot be found, {@code null} is returned.
     */
    public String get(String key) {
        synchronized(properties) {
            return properties.getProperty(key);
        }
    }

    /**
     * Holds this object's monitor for the whole check and download, so start, stop and
     * setUpdateInterval wait for it, while get only waits during the reload.
     */
    private synchronized void update() {
        String lastModifiedString = getPreferencePrefix() + "_MODIFIED";
        String lastCheckedString = getPreferencePrefix() + "_CHECKED";
        Preferences preferences = Preferences.userNodeForPackage(UrlStrings.class);
        try {
            //only check if more than the update interval since we last checked
            long time = new Date().getTime();
            long lastCheckTime = preferences.getLong(lastCheckedString, 0);
            // Example: with a day interval, a timer run 23 hours after the last recorded check
            // does nothing but fire the listeners.
            if (time - lastCheckTime > getDefaultUpdateInterval()) {
                if (!getUpdatedFile().exists()) {
                    // Resetting the stored timestamp to 0 makes any positive remote timestamp
                    // count as newer, so a deleted cache is fetched again.
                    preferences.putLong(lastModifiedString, 0);
                }
                assert !EventQueue.isDispatchThread();
                URL url = new URL(getFileLocationOnline());
                long newLastModified = url.openConnection().getLastModified();
                // An empty default set, from a missing or corrupt bundled resource, forces a
                // download whatever the timestamps say.
                if (defaultProperties.isEmpty() || newLastModified > preferences.getLong(lastModifiedString, -1)) {
                    assert !EventQueue.isDispatchThread();
                    Object o = new URL(getFileLocationOnline()).openConnection().getContent();
                    if (o instanceof InputStream) {
                        InputStream inputStream = (InputStream) o;

                        File updatedFile = getUpdatedFile();
                        // Downloading into a sibling .tmp file first means a broken download
                        // leaves the existing cache file intact.
                        File tempFile = new File(updatedFile.getParentFile(), updatedFile.getName() + ".tmp");
                        OutputStream outputStream = new FileOutputStream(tempFile);
                        copyStream(inputStream, outputStream);
                        outputStream.close();
                        inputStream.close();
                        FileUtilities.copyFile(tempFile, updatedFile, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
                        tempFile.delete();
                        loadProperties();
                        preferences.putLong(lastModifiedString, newLastModified);
                    } else {
                        // This exception is not caught by the handlers below, so it leaves update,
                        // though the finally block still fires the listeners.
                        throw new ClassCastException("Expected InputStream, got " + o.getClass());
                    }
                }
                // Reached only when no IOException occurred, so a failed fetch is retried on the
                // next timer run.
                preferences.putLong(lastCheckedString, new Date().getTime());
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so this handler must come first; it turns a
            // bad location into an unchecked failure.
            throw new RuntimeException("Couldn't form file url", e);
        } catch (IOException e) {
            e.printStackTrace();
            logger.severe("Problem getting URL file: " + e.getMessage());
        } finally {
            listeners.fire();
        }
    }

    /**
     * Copies in 1024-byte chunks until end of stream; the caller closes both streams.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int length;
        byte[] bytes = new byte[1024];
        while ((length = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, length);
        }
    }

    /**
     * Change the update interval.  This is the period at which the timer checks the online properties.
     * @param updateInterval               the interval in milliseconds
     */
    public synchronized void setUpdateInterval(long updateInterval) {
        this.updateInterval = updateInterval;
        if (running) {
            t.cancel();
            scheduleTask();
        }
    }

    /**
     * Schedules the task to run now and then every {@code updateInterval} milliseconds.
     */
    private void scheduleTask() {
        // Under performance testing no timer is created, so no updates run.
        if (!Utils.isPerformanceTesting()) {
            t = new Timer("Timer: UpdatingProperties - " + getUpdatedFile().getName());
            t.schedule(new UpdateTask(), 0, updateInterval);
        }
    }
}
