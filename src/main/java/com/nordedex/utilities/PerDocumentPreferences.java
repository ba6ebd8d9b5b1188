package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jebl.util.ProgressListener;
import org.jdom.Element;

/**
 * Settings (as XML) kept for one set of documents, such as how their viewers were split, so the same
 * documents open again the way they were left. They are stored with the first document, in its
 * database; documents outside a writable database keep none. Saves run in order on a background thread.
 */
public class PerDocumentPreferences {

    private static final ExecutorService saver = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Per document preferences saver");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String key;
    private final AnnotatedPluginDocument[] documents;

    public PerDocumentPreferences(String key, AnnotatedPluginDocument[] documents) {
        this.key = key;
        this.documents = documents;
    }

    /**
     * The id depends on every document of the set (in any order), so another set sharing the first
     * document keeps its own settings.
     */
    private String getId(String subKey) {
        List<String> urns = new ArrayList<String>();
        for (AnnotatedPluginDocument document : documents) {
            urns.add(String.valueOf(document.getURN()));
        }
        Collections.sort(urns);
        return key + subKey + (urns.size() > 1 ? ":" + Integer.toHexString(urns.hashCode()) : "");
    }

    private WritableDatabaseService getDatabase() {
        if (documents.length == 0 || !(documents[0].getDatabase() instanceof WritableDatabaseService)) {
            return null;
        }
        return (WritableDatabaseService) documents[0].getDatabase();
    }

    /**
     * Stores the settings in the background (see {@link #waitForAllSaves()}).
     */
    public void save(final Element xml, String subKey) {
        final WritableDatabaseService database = getDatabase();
        if (database == null) {
            return;
        }
        final String id = getId(subKey);
        final AnnotatedPluginDocument document = documents[0];
        saver.execute(new Runnable() {
            public void run() {
                try {
                    database.saveAdditionalPerDocumentXml(document, id, true, xml, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    Logs.logWarning("Failed to save " + id + " for " + document.getName() + ": " + e.getMessage());
                }
            }
        });
    }

    /**
     * @return the settings last saved for these documents, or null if there are none
     */
    public Element load(String subKey) {
        WritableDatabaseService database = getDatabase();
        if (database == null) {
            return null;
        }
        try {
            return database.getAdditionalPerDocumentXml(documents[0], getId(subKey), true, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            Logs.logWarning("Failed to load " + getId(subKey) + " for " + documents[0].getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Waits until every save started so far has finished, e.g. before the program exits.
     */
    public static void waitForAllSaves() {
        try {
            saver.submit(new Runnable() {
                public void run() {
                }
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
