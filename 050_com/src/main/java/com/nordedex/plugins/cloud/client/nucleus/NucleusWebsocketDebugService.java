/*
 * Exposes websocket messages received through AuthTokenHolder as a browsable list of documents for
 * debugging. Each message becomes a text document, pretty-printed when it parses as JSON and
 * tagged with its description, classifier and kind. Documents are appended to a history capped at
 * 1000 entries. Open retrieve callbacks receive each new document as it arrives and are told of
 * those dropped from the front of the history. The message listener and retrieve share the
 * callbacks lock, which guards both the history and the callback list.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloud.client.nucleus.websocket.AuthTokenHolder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class NucleusWebsocketDebugService extends DatabaseService {

    /**
     * The oldest documents beyond this count are removed, so the 1001st message drops the first.
     */
    private static final int MAX_DOCUMENTS = 1000;
    private static final DocumentField CLASSIFIER_FIELD = DocumentField.createStringField("Classifier", "", "class");
    private static final DocumentField KIND_FIELD = DocumentField.createStringField("Kind", "", "kind");

    private final AuthTokenHolder client;

    /**
     * The oldest message sits at the head and the newest at the tail. It is read and written only
     * while holding the callbacks lock.
     */
    private final ArrayDeque<AnnotatedPluginDocument> documents = new ArrayDeque<>();
    /**
     * Callbacks still listening for changes. This list also serves as the lock for documents.
     */
    private final List<RetrieveCallback> callbacks = new ArrayList<>();

    public NucleusWebsocketDebugService(AuthTokenHolder client) {
        Preconditions.checkNotNull(client);
        this.client = client;
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        // Registered once during initialize, so messages that arrive before then are not recorded.
        client.addMessageListener(message -> {
            TextDocument document;
            try {
                String messageText = message.text;
                try { // Try to pretty print the text
                    // Text that is not valid JSON is kept raw. The description field always keeps
                    // the raw text either way.
                    JsonNode tree = NucleusCloudConnection.MAPPER.readTree(message.text);
                    messageText = NucleusCloudConnection.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(tree);
                } catch (JsonProcessingException ex) {
                    // If we can't pretty-print just go with the raw string
                }
                document = new TextDocument(messageText, LocalDateTime.now().toString(), TextDocument.Format.Plain);
            } catch (DocumentOperationException e) {
                // If the document cannot be built, the error escapes the listener unchecked and
                // that message is not recorded.
                throw new RuntimeException(e);
            }


            AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(document, ProgressListener.EMPTY);
            doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, message.text);
            doc.setFieldValue(CLASSIFIER_FIELD, message.classifier);
            doc.setFieldValue(KIND_FIELD, message.kind);

            synchronized (callbacks) {
                // Cancelled callbacks are pruned before each delivery, so they receive no further
                // documents.
                callbacks.removeIf(RetrieveCallback::isCanceled);
                callbacks.forEach(retrieveCallback -> retrieveCallback.add(doc, Map.of()));
                documents.addLast(doc);
                // Each listening callback is told of every evicted document, so its view stays the
                // same size as the history.
                while(documents.size() > MAX_DOCUMENTS) {
                    final AnnotatedPluginDocument removed = documents.removeFirst();
                    callbacks.forEach(retrieveCallback -> retrieveCallback.remove(removed));
                }
            }
        });
    }

    /**
     * Nested under the parent's ID in the same way as the debug actions service.
     */
    @Override
    public String getUniqueID() {
        if (getParentService() != null) {
            return getParentService().getUniqueID() + "/websocket_debug";
        }
        return "websocket_debug";
    }

    @Override
    public String getName() {
        return "Websocket Debug (dev)";
    }

    @Override
    public String getNameForSorting() {
        // Same key as the debug actions service, so the two sort next to each other.
        return "  3-Debug";
    }

    @Override
    public String getDescription() {
        return "History of websocket traffic.";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.agent.getIcons();
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    @Override
    public QueryField[] getSearchFields() {
        // No search fields, so the service is browsed rather than searched. retrieve ignores both
        // the query and urnsToNotRetrieve.
        return new QueryField[0];
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        synchronized (callbacks) {
            // A callback that accepts later changes is registered for live updates and removed by
            // the runnable passed here. Either way, it first receives the whole current history.
            // Everything runs under the lock, so no message is missed or delivered twice between
            // replay and registration.
            if(callback.acceptsChangesAfterRetrieveCompletes(() -> {
                synchronized (callbacks) {
                    callbacks.remove(callback);
                }
            })) {
                callbacks.add(callback);
            }
            documents.forEach(doc -> callback.add(doc, Map.of()));
        }
    }
}
