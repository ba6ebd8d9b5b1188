package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Represents a database service that can be searched.
 */
public abstract class DatabaseService extends GeneiousService {

    /**
     * Walks up the class hierarchy from {@code cls} until {@code stopClass} and reports whether any class on the way
     * declares the given method.
     */
    static boolean isMethodDeclaredBetween(Class<?> cls, Class<?> stopClass, String methodName, Class<?>... parameterTypes) {
        // Walks from cls up to stopClass, but stopClass itself is never checked. Only methods
        // declared directly on each class count, at any visibility, and the parameter types must
        // match exactly. stopClass must be cls or one of its superclasses. If it is not,
        // getSuperclass eventually returns null and getDeclaredMethod is then called on null.
        while (cls != stopClass) {
            try {
                cls.getDeclaredMethod(methodName, parameterTypes);
                return true;
            } catch (NoSuchMethodException e) {
                cls = cls.getSuperclass();
            }
        }
        return false;
    }

    public abstract QueryField[] getSearchFields();

    /**
     * Retrieve database metadata for the given query.
     *
     * @param query                   the query used to filter the documents returned.
     * @param callback                callback used to add documents to Geneious.
     * @param documentsNotToRetrieve  a list of URNs not to retrieve.
     *
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if there is any failure during retrieval.
     */
    public abstract void retrieve(Query query, RetrieveCallback callback, URN[] documentsNotToRetrieve)
            throws DatabaseServiceException;

    /**
     * Retrieves the full documents for the given summary documents.
     * Services that retrieve summary documents must implement this method and
     * {@link #locateSummaryDocument(AnnotatedPluginDocument, AnnotatedPluginDocument[])}.
     *
     * @param annotatedDocuments           {@link AnnotatedPluginDocument}s to be downloaded
     * @param callback                     {@link RetrieveCallback} to add documents to
     * @param documentsWeHaveAlreadyLoaded list of URNs of documents we have already downloaded
     * @throws DatabaseServiceException if there is any failure during retrieval.
     */
    public void retrieve(
            AnnotatedPluginDocument[] annotatedDocuments,
            RetrieveCallback callback,
            URN[] documentsWeHaveAlreadyLoaded
    ) throws DatabaseServiceException {
        // The default throws an unchecked exception, not DatabaseServiceException, so callers that
        // catch only the checked exception will not catch it.
        throw new UnsupportedOperationException("Database services that retrieve AnySummaryDocument must implement " +
                "this method; class is: " + getClass());
    }

    /**
     * If this service retrieves summary documents then implement this method to provide an efficient means of locating
     * the specified summary document in the array of summary documents that are passed to
     * {@link #retrieve(AnnotatedPluginDocument[], RetrieveCallback, URN[])}
     *
     * @param document          The document to locate in the list of summary documents
     * @param summaryDocuments  An array of summary documents for which to find the specified summary document. The results
     *                          in this array must include the results of a query that included the specified summary document
     *                          otherwise behavior is undefined.
     * @return  The index of a document in the summaryDocuments array that corresponds to the specified document
     */
    public int locateSummaryDocument(AnnotatedPluginDocument document, AnnotatedPluginDocument[] summaryDocuments) {
        // Must be overridden together with retrieve(AnnotatedPluginDocument[], ...), because the
        // final retrieve(List, ProgressListener) calls both.
        throw new UnsupportedOperationException("Database services that retrieve AnySummaryDocument must implement " +
                "this method; class is: " + getClass());
    }

    /**
     * Strong listeners stay alive as long as this service does; weak ones can be collected. Each
     * list is guarded by synchronizing on itself.
     */
    private final List<DatabaseServiceListener> listeners = new ArrayList<DatabaseServiceListener>();
    private final WeakReferenceList<DatabaseServiceListener> weakListeners = new WeakReferenceList<DatabaseServiceListener>();

    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void addWeakDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (weakListeners) {
            weakListeners.add(listener);
        }
    }

    /**
     * Removes the listener from both lists, so the caller does not need to remember how it was
     * added. ArrayList.remove drops only the first occurrence of a listener added twice.
     */
    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        synchronized (weakListeners) {
            weakListeners.remove(listener);
        }
    }

    /**
     * Returns a snapshot, strong listeners first, so callers can notify without holding either
     * lock. A listener added both ways appears twice.
     */
    protected List<DatabaseServiceListener> getDatabaseServiceListeners() {
        List<DatabaseServiceListener> results = new ArrayList<DatabaseServiceListener>();
        synchronized (listeners) {
            results.addAll(listeners);
        }
        synchronized (weakListeners) {
            results.addAll(weakListeners.toList());
        }
        return results;
    }

    /**
     * Whether this service can be browsed directly.
     *
     * @return true if this service can be browsed directly
     */
    public boolean isBrowsable() {
        return false;
    }

    /**
     * Returns an empty array, never null.
     */
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvancedSearch) {
        return new ExtendedSearchOption[0];
    }

    /**
     * Retrieves the Documents referred by the specified array of URNs.
     *
     * @param urns      Urns to be retrieved
     * @param callback  Callback to which documents should be added
     * @throws DatabaseServiceException If there is any failure during retrieval
     */
    @SuppressWarnings("unused")
    public void retrieve(URN[] urns, RetrieveCallback callback) throws DatabaseServiceException {
        throw new UnsupportedOperationException(
                "retrieve(URN[], RetrieveCallback) not implemented by " + this.getClass() + ". " +
                        "Database services that return documents that reference other documents must implement this");
    }

    /**
     * The alignment types share an alphabet with the single-sequence types, so the alphabet alone
     * cannot tell them apart.
     */
    public static enum SequenceSearchQueryType {
        PROTEIN(SequenceDocument.Alphabet.PROTEIN), NUCLEOTIDE(SequenceDocument.Alphabet.NUCLEOTIDE),
        PROTEIN_ALIGNMENT(SequenceDocument.Alphabet.PROTEIN), NUCLEOTIDE_ALIGNMENT(SequenceDocument.Alphabet.NUCLEOTIDE);

        private SequenceDocument.Alphabet alphabet;

        SequenceSearchQueryType(SequenceDocument.Alphabet alphabet) {
            this.alphabet = alphabet;
        }

        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }
    }

    /**
     * Performs a sequence search on the DatabaseService and adds the results to the callback.
     *
     * @param querySequence The sequence document to query for
     * @param program       The program to query with (one of the values returned from getSequenceSearchPrograms(...))
     * @param searchOptions Options for the search program.
     * @param callback      Callback to which retrieved documents are added
     * @throws DatabaseServiceException If there is any failure during retrieval
     */
    @SuppressWarnings("unused")
    public void sequenceSearch(AnnotatedPluginDocument querySequence, String program, Options searchOptions, RetrieveCallback callback
    ) throws DatabaseServiceException {
        throw new UnsupportedOperationException("sequenceSearch(...) not implemented. Sequence databases must implement this method");
    }

    /**
     * Performs a sequence search on the DatabaseService and adds the results to the callback.
     *
     * @param querySequences The sequence documents to query for
     * @param program       The program to query with (one of the values returned from getSequenceSearchPrograms(...))
     * @param searchOptions Options for the search program.
     * @param callback      Callback to which retrieved documents are added
     * @throws DatabaseServiceException If there is any failure during retrieval
     */
    public void batchSequenceSearch(List<AnnotatedPluginDocument> querySequences, String program, Options searchOptions, RetrieveCallback callback
    ) throws DatabaseServiceException {

    	/* Simple implementation just does each sequence one by one - services are free to change this */

        CompositeRetrieveCallback callbacks = new CompositeRetrieveCallback(callback, querySequences.size());

        // Searches run one after another on this thread. beginSubTask must be called before each
        // sequenceSearch, and an exception from one search stops the remaining ones.
        for(AnnotatedPluginDocument query : querySequences) {
            callbacks.beginSubTask();
            this.sequenceSearch(query, program, searchOptions, callbacks);
        }
    }

    /**
     * Returns a list of programs accepting the specified alphabet. The map is in the form (Program Name, Human Readable Program Name).
     *
     * @param queryType The sequence search query type
     * @return A list of programs with this alphabet
     */
    public Map<String, String> getSequenceSearchPrograms(SequenceSearchQueryType queryType) {
        // An empty map, never null, means the service offers no sequence search programs.
        return Collections.emptyMap();
    }

    /**
     * Allows sub classes to specify additional options for searches on this service.
     *
     * @param program The program which will be used for the search. One of the values returned by getSequenceSearchPrograms(...)
     * @return An Options object containing user-selectable options to configure the search.
     */
    public Options getSequenceSearchOptions(String program) {
        // Null means the program has no extra options.
        return null;
    }

    /**
     * Returns the type of documents this service retrieves in a sequence search.
     *
     * @param searchOptions Options used for the search - program and other parameters that may affect the result.
     * @param returnSummary If true returns the document types for summary documents, otherwise returns document types
     *                      for full documents.
     * @return An array of document selection signatures
     */
    public DocumentSelectionSignature[] getDocumentTypesForSequenceSearch(SequenceSearchQueryType queryType,
                                                                          String program,
                                                                          Options searchOptions,
                                                                          boolean returnSummary) {
        // Full documents are described by a single signature accepting 0 to Integer.MAX_VALUE
        // documents of any PluginDocument type. Summary documents get an empty array.
        if (!returnSummary) {
            return new DocumentSelectionSignature[]{
                    new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
            };
        }
        return new DocumentSelectionSignature[0];
    }

    @Deprecated
    public void resumeSearch(String uniqueIdentifier, RetrieveCallback callback) throws DatabaseServiceException {
        // Unlike the other unimplemented defaults, this one throws the checked
        // DatabaseServiceException.
        throw new DatabaseServiceException("resumeSearch is not supported by this database (" + getName() + ")", false);
    }

    /**
     * Only DatabaseServiceException is caught. It becomes an empty list, so a failed search looks
     * the same as a search with no matches.
     */
    public final List<AnnotatedPluginDocument> retrieve(String query) {
        try {
            return retrieve(Query.Factory.createQuery(query), ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            return Collections.emptyList();
        }
    }

    public final List<AnnotatedPluginDocument> retrieve(final Query query, final ProgressListener progressListener)
            throws DatabaseServiceException
    {
        final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        // Set once the service's retrieve returns. A later add throws instead of changing a list
        // already handed to the caller, consistent with acceptsChangesAfterRetrieveCompletes
        // returning false.
        final AtomicBoolean finished = new AtomicBoolean(false);
        retrieve(query, new RetrieveCallback(progressListener) {
            private boolean messageSet = false;
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                if(finished.get()) {
                    throw new IllegalStateException("callback.add called after retrieve finished. uniqueId=" + DatabaseService.this.getUniqueID() + ", query=" + query + ", documentName=" + document.getName() + ", isCanceled=" + progressListener.isCanceled());
                }
                // Results are guarded because a service may add from several threads.
                synchronized (results) {
                    results.add(document);
                }
            }

            @Override
            protected void _setStatus(String message, long expectedNumberOfTotalResults, boolean wereAllResultsRetrieved, long expectedDownloadTime, long documentsAdded, long totalDocumentsToAdd) {
                // Once _setMessage has been called, status updates stop overwriting the progress
                // message.
                if (!messageSet) {
                    progressListener.setMessage(message);
                }
            }

            protected void _setMessage(String message) {
                super._setMessage(message);
                messageSet = true;
            }

            public boolean acceptsChangesAfterRetrieveCompletes(SimpleListener noLongerWantsChangesListener) {
                return false;
            }
        }, new URN[0]);
        // This is reached only on a normal return; if retrieve throws, results are discarded.
        finished.set(true);
        // Because finished now rejects further adds, this view stays fixed.
        return Collections.unmodifiableList(results);
    }

    public final List<AnnotatedPluginDocument> retrieve(
            List<AnnotatedPluginDocument> documentsNotRetrieved,
            final ProgressListener progressListener)
            throws DatabaseServiceException
    {
        final AnnotatedPluginDocument[] summaryDocuments = documentsNotRetrieved.toArray(new AnnotatedPluginDocument[0]);
        // One slot per summary document, all starting as null. A slot still null afterwards means
        // no full document arrived for that summary.
        final List<List<AnnotatedPluginDocument>> resultsList = new ArrayList<List<AnnotatedPluginDocument>>(Collections.nCopies(documentsNotRetrieved.size(), null));
        final AtomicReference<DatabaseServiceException> failed = new AtomicReference<DatabaseServiceException>(null);
        retrieve(summaryDocuments, new RetrieveCallback(progressListener){
            private AtomicBoolean cancelled = new AtomicBoolean(false);

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                _add(DocumentUtilities.createAnnotatedPluginDocument(document), searchResultProperties);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                //more than one full doc for one summary doc is an error, unless it's a wgs_list since there might be multiple wgs_lists for one summary doc
                int index = DatabaseService.this.locateSummaryDocument(document, summaryDocuments);
                // A failure is recorded and signalled through _isCanceled rather than thrown
                // inside the service's callback. A later failure overwrites an earlier one.
                if(index < 0 || index >= summaryDocuments.length) {
                    failed.set(new DatabaseServiceException("Can't locate summary document for " + document.getURN(), false));
                    cancelled.set(true);
                } else {
                    // A second full document is accepted only if the first one stored for the slot
                    // has is_wgs_list true. The new document's own flag is not checked, and an
                    // unloaded first document (getDocumentOrNull returns null) counts as a
                    // duplicate. A non-Boolean field value throws ClassCastException.
                    if(resultsList.get(index) != null) {
                        PluginDocument firstDoc = resultsList.get(index).get(0).getDocumentOrNull();
                        boolean current = firstDoc != null && firstDoc.getFieldValue("is_wgs_list") != null && (Boolean)firstDoc.getFieldValue("is_wgs_list");
                        if(!current) {
                            failed.set(new DatabaseServiceException("Found duplicate full documents for " + summaryDocuments[index].getURN(), false));
                            cancelled.set(true);
                            return;
                        }
                    } else {
                        resultsList.set(index, new ArrayList<AnnotatedPluginDocument>());
                    }
                    resultsList.get(index).add(document);
                }
            }

            @Override
            protected boolean _isCanceled() {
                // Cancels on user request or after an internal failure.
                return progressListener.isCanceled() || cancelled.get();
            }
        }, new URN[0]);

        // After a user cancel, neither a recorded failure nor a missing document throws, and
        // partial results are returned. An internal cancel alone does not cancel progressListener,
        // so its failure is still thrown.
        if(!progressListener.isCanceled()) {
            if(failed.get() != null) {
                throw failed.get();
            }

            // Every summary document must have at least one full document. For example, with 3
            // summaries and slot 1 empty, the message reads "Document 1 <urn> failed".
            for (int i = 0; i < resultsList.size(); i++) {
                List<AnnotatedPluginDocument> urnList = resultsList.get(i);
                if(urnList == null) {
                    throw new DatabaseServiceException("Failed to download all documents. Document " + i + " " + summaryDocuments[i].getURN() + " failed", false);
                }
            }
        }

        // Results are ordered by summary document, not by arrival. Null slots, possible only after
        // a user cancel, are skipped.
        return resultsList.stream().filter(Objects::nonNull).flatMap(List::stream).collect(Collectors.toList());
    }

    /**
     * Specifies whether by default the advanced search form is shown for this service.
     *
     * @return whether or not advanced search is shown by default for this service
     */
    public boolean showAdvancedSearchByDefault() {
        return false;
    }
}
