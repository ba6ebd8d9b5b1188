/*
 * Wraps one document in a MemoryDocumentList and hands it to the panel's showDocuments when run,
 * so the display can be passed wherever a Runnable is expected. The panel and document are fixed
 * at construction.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.MemoryDocumentList;

/**
 * Shows a downloaded full document in its panel's table, selected.
 */
class PluginFileOpener implements Runnable {
    private final DatabaseServicePanel panel;
    private final AnnotatedDocument document;

    PluginFileOpener(DatabaseServicePanel panel, AnnotatedDocument document) {
        this.panel = panel;
        this.document = document;
    }

    public void run() {
        panel.showDocuments(new MemoryDocumentList(document), true, true, false);
    }
}
