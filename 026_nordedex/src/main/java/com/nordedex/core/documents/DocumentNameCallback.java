/*
 * Receives retrieved documents and keeps in documentsByName only those whose name has so far
 * arrived exactly once. A name's second arrival removes it from the map and records it in
 * addedNames, and later arrivals are ignored. Cancellation follows the progress frame, and plain
 * PluginDocuments are refused with an exception.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DocumentNameCallback extends RetrieveCallback {
    List<String> addedNames = new ArrayList<String>();
    final ProgressFrame frame;
    final Map documentsByName;
    final DuplicateNameFinder$1 outer;

    DocumentNameCallback(DuplicateNameFinder$1 outer, ProgressFrame frame, Map documentsByName) {
        this.outer = outer;
        this.frame = frame;
        this.documentsByName = documentsByName;
    }

    protected boolean _isCanceled() {
        return frame.isCanceled();
    }

    protected void _add(PluginDocument document, Map<String, Object> m) {
        throw new UnsupportedOperationException("Can't add a PluginDocument");
    }

    protected void _add(AnnotatedPluginDocument document, Map<String, Object> map) {
        // For names a, b, a, a the map ends as {b}: the second a is removed and listed, the third
        // is skipped.
        if(documentsByName.containsKey(document.getName())) {
            addedNames.add(document.getName());
            documentsByName.remove(document.getName());
        } else if(!addedNames.contains(document.getName())) {// names already seen more than once are not added again
            documentsByName.put(document.getName(), document);
        }
    }
}
