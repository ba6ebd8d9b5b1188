/*
 * Runs a similarity search over the selected sequences as a document operation, doing the work on
 * a background thread and returning null at once. performOperation reads its settings from
 * SequenceSearchOptions, creates a child folder under the SearchResults service and may copy the
 * queries into that service. It then picks one of three callback classes and registers the
 * callback with the shared resumption object. Finally it calls either sequenceSearch on a
 * SequenceSearchDatabaseService or batchSequenceSearch with documents built per query. Setup and
 * search failures go to handleSearchFailure, while confirmNonResumable warns when queries sit
 * outside local writable databases.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.common.r;
import com.nordedex.geneious.common.y;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.SequenceSearchOptions;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.inputmethodoptionvalue.ProfileOptionValue;
import com.nordedex.utilities.T;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class SequenceSearchOperation extends DocumentOperation {

    /**
     * Key of a boolean user preference; the value read from it at search time is passed to
     * options1.a when the query selection is built.
     */
    private static final String REMOVE_TRIM_REGIONS_SETTING = "SequenceSearchOperation.removeTrimRegions";

    static {
        // Make sure the setting has its default value
        UserEditablePreferences.getBooleanSettingIfNotPresent(REMOVE_TRIM_REGIONS_SETTING, true);
    }

    /**
     * The same instance is handed to every callback this operation creates, and each callback is
     * registered with it through b before the search starts.
     */
    final b resumptionIdentifier;
    private final GeneiousActionOptions actionOptions;
    private final String serviceName;
    private final String uniqueId;

    /**
     * @param resumptionIdentifier The object that manages persistence of searches to resume.
     * @param actionOptions        The options to use for this action.
     * @param uniqueId             The unique ID for this operation.
     * @param serviceName          The name of the service passed on to the search options.
     */
    public SequenceSearchOperation(b resumptionIdentifier, GeneiousActionOptions actionOptions, String uniqueId, String serviceName) {
        this.resumptionIdentifier = resumptionIdentifier;
        this.actionOptions = actionOptions;
        this.uniqueId = uniqueId;
        this.serviceName = serviceName;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    public String getHelp() {
        return "";
    }

    /**
     * A minimum of zero means the operation is offered even when nothing is selected, with no
     * upper limit on PluginDocuments.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    /**
     * Results are written to the database by the callback rather than returned, which matches
     * performOperation returning null.
     */
    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * The options argument must be a SequenceSearchOptions, otherwise the cast throws
     * ClassCastException. Everything after the cast runs on the thread, so callers get null before
     * any result exists.
     */
    public List<AnnotatedPluginDocument> performOperation(final AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener progressListener, final Options options) throws DocumentOperationException {
        final SequenceSearchOptions options1 = (SequenceSearchOptions)options;
        final Thread blastThread = new Thread("Sequence search") {
            public void run() {
                SequenceSearchRetrieveCallback callback = null;
                try {
                    // Both the query copies and the per-search child folder live under this
                    // SearchResults service.
                    final WritableDatabaseService folder = (WritableDatabaseService)PluginUtilities.getGeneiousService("SearchResults");
                    // Filled only when queries are copied into the folder, then given to the
                    // callback through callback.a(addedQueries).
                    final List<AnnotatedPluginDocument> addedQueries = new ArrayList<AnnotatedPluginDocument>();

                    DatabaseService database = options1.a_8();
                    String program = options1.b_3();
                    boolean separateHitAndNoHits = options1.b();
                    boolean queryCentricOnly = options1.a();
                    Options databaseSpecificSearchOptions = options1.a_9();
                    String resultFolderName = options1.a_6();

                    // Reads the setting, inserting true if it is absent, so the static block's
                    // default also holds here.
                    final boolean remove = UserEditablePreferences.getBooleanSettingIfNotPresent(REMOVE_TRIM_REGIONS_SETTING, true);

                    SequenceSelectionWithDocuments queries = options1.a(remove);
                    // A Cancel answer throws DocumentOperationException.Canceled while callback is
                    // still null, so handleSearchFailure neither touches a callback nor reports
                    // it.
                    confirmNonResumable(queries);

                    List<SequenceDocument> sequences = queries.getSequences();
                    List<String> resultFolderNames;

                    // The child folder's name comes from T.a applied to the chosen result folder
                    // name and the parent folder.
                    WritableDatabaseService resultFolder = folder.createChildFolder(T.a(resultFolderName, folder));
                    // With more than one query, each gets a zero-padded 1-based index plus its
                    // sequence name; for 12 queries the names run from "01 name" to "12 name".
                    // With one or zero queries the single result folder name is used.
                    if (sequences.size() > 1) {
                        resultFolderNames = new ArrayList<String>();
                        for (int i = 0; i < sequences.size(); i++) {
                            resultFolderNames.add(padWithZeros(i + 1, sequences.size()) + " " + sequences.get(i).getName());
                        }

                    } else {
                        resultFolderNames = Collections.singletonList(resultFolderName);
                    }
                    // The copies go into the SearchResults service itself, and the selection is
                    // rebuilt over them with the trimming strategy so that later steps refer to
                    // the copies rather than the originals.
                    if (options1.b_2()) {
                        List<AnnotatedPluginDocument> queriesInFolder = new ArrayList<AnnotatedPluginDocument>(queries.getDocuments().size());
                        for (AnnotatedPluginDocument query : queries.getDocuments()) {
                            queriesInFolder.add(folder.addDocumentCopy(query, ProgressListener.EMPTY));
                        }
                        queries = new SequenceSelectionWithDocuments(queriesInFolder, queries.getSequenceSelection(), SequenceSelectionWithDocuments.TRIMMING_EXTRACTION_STRATEGY);
                        addedQueries.addAll(queriesInFolder);
                    }
                    
                    //this callback listens for new results and deals with them
                    if (options1.a()) {
                        // When options1.a() is true, the query-centric-only callback is used
                        // regardless of hit count or binning.
                        callback = new SequenceSearchRetrieveCallbackForQueryCentricOnly(resultFolder, resultFolderNames, queries, database, resumptionIdentifier);
                    } else if (options1.a_3() == 1 || separateHitAndNoHits) {
                        // options1.a_3() is the value later passed to setMaxHits, so the
                        // folder-free callback is chosen for a single hit or when hits and no-hits
                        // are binned separately.
                        callback = new NonFolderCreatingSequenceSearchRetrieveCallback(resultFolder, resultFolderNames, queries, database, resumptionIdentifier);
                    } else {
                        callback = new SequenceSearchRetrieveCallback(resultFolder, resultFolderNames, queries, database, resumptionIdentifier);
                    }

                    // The callback is configured with options and operation id and with the added
                    // queries, and is registered for resumption before any search call is made.
                    callback.a(options1, getUniqueId());
                    callback.a(addedQueries);

                    resumptionIdentifier.b(callback);

                    // Only SequenceSearchDatabaseService receives max hits, binning and
                    // query-centric flags; other services get batchSequenceSearch with none of
                    // these.
                    if(database instanceof SequenceSearchDatabaseService) {
                        SequenceSearchDatabaseService.SequenceSearchInput searchInput = new SequenceSearchDatabaseService.SequenceSearchInput(queries, program, databaseSpecificSearchOptions, callback);
                        searchInput.setMaxHits(options1.a_3());
                        searchInput.setBinIntoHitsAndNoHits(separateHitAndNoHits);
                        searchInput.setReturnQueryCentricDocumentOnly(queryCentricOnly);
                        ((SequenceSearchDatabaseService)database).sequenceSearch(searchInput);
                    }
                    else {
                        List<AnnotatedPluginDocument> searchableDocuments;
                        // A profile search sends the documents exactly as selected, skipping the
                        // per-sequence handling below.
                        if(options1.a_7() instanceof ProfileOptionValue) {
                            // A profile search uses the originally selected documents
                            searchableDocuments = Arrays.asList(annotatedDocuments);
                        }
                        else {
                            searchableDocuments = new ArrayList<AnnotatedPluginDocument>();
                            for(int i = 0, length = sequences.size(); i < length; i++) {
                                SequenceDocument sequence = sequences.get(i);
                                AnnotatedPluginDocument sequenceDocument = queries.getContainingDocument(i);
                                // This is an identity comparison: the containing document is
                                // searched directly only when it wraps this exact sequence object.
                                // Documents not yet in the local repository are copied into
                                // SearchResults.
                                if(sequenceDocument.getDocument() == sequence) {
                                    searchableDocuments.add(sequenceDocument);
                                    if(!sequenceDocument.isInLocalRepository()) {
                                        folder.addDocumentCopy(sequenceDocument, ProgressListener.EMPTY);
                                    }
                                }
                                else {
                                    // Otherwise the sequence is passed through y.a when a.a
                                    // rejects it, wrapped in a new annotated document, and its
                                    // containing document is copied into SearchResults.
                                    if(!(a.a(sequence))) {
                                        sequence = y.a(sequence);
                                    }
                                    searchableDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(sequence));
                                    folder.addDocumentCopy(sequenceDocument, ProgressListener.EMPTY);
                                }
                            }
                        }
                        database.batchSequenceSearch(searchableDocuments, program, databaseSpecificSearchOptions, callback);
                    }
                    // Reached only when the search call returns without one of the caught
                    // exceptions.
                    callback.a(true);
                }
                catch (DatabaseServiceException e) {
                    // Three exception types share one handler, and exceptions of any other type
                    // are not caught by this thread.
                    handleSearchFailure(callback, e);
                }
                catch (DocumentOperationException e) {
                    handleSearchFailure(callback, e);
                }
                catch (SequenceSearchRetrieveCallback.CallbackException e) {
                    handleSearchFailure(callback, e);
                }
            }
        };
        // Priority 3 is below Thread.NORM_PRIORITY (5), so the search yields to normal-priority
        // threads.
        blastThread.setPriority(3);
        blastThread.start();

        return null;
    }

    /**
     * Lists.transform yields a lazy view of the names. Any non-null answer other than the same
     * "Continue" string object throws Canceled, because answers are compared by reference; a null
     * answer lets the search proceed.
     */
    static void confirmNonResumable(SequenceSelectionWithDocuments queries) throws DocumentOperationException.Canceled {
        List<String> notLocalDocNames = Lists.transform(getNonLocalDocuments(queries.getDocuments()), new Function<AnnotatedPluginDocument, String>() {
            @Override
            public String apply(AnnotatedPluginDocument annotatedPluginDocument) {
                return annotatedPluginDocument.getName();
            }
        });
        if(!notLocalDocNames.isEmpty()) {
            String continueAnswer = "Continue";
            Object answer = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{continueAnswer, "Cancel"}, "Non-resumable Search", null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>If you shutdown Geneious this search will not be resumable.</b><p>This is because some of the queries are not stored in your local folders: " + StringUtilities.humanJoin(notLocalDocNames) + "</p></html>",
                    "queriesNotLocalDialog", "Don't show again");
            if(answer != null && continueAnswer != answer) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * A document with no database, or one stored in a local writable database, counts as local.
     * Every other document counts as non-local, including those in read-only services.
     */
    static List<AnnotatedPluginDocument> getNonLocalDocuments(List<AnnotatedPluginDocument> docs) {
        List<AnnotatedPluginDocument> notLocalDocs = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument doc : docs) {
            DatabaseService database = doc.getDatabase();
            if(database == null || (database instanceof WritableDatabaseService && ((WritableDatabaseService)database).isLocal())) {
                continue;
            }
            notLocalDocs.add(doc);
        }
        return notLocalDocs;
    }

    /**
     * A DocumentRetrievalCanceledException leads to callback.b_3() and then callback.a(true);
     * other failures call callback.a(false). Neither kind of cancellation reaches r.a. When
     * callback is null, only the reporting step can run.
     */
    private static void handleSearchFailure(final SequenceSearchRetrieveCallback callback, Exception e) {
        boolean cancelled = e instanceof DocumentRetrievalCanceledException;
        boolean canceledDuringSetup = e instanceof DocumentOperationException.Canceled;
        if (callback != null) {
            if (cancelled) {
                callback.b_3();
            }
            callback.a(cancelled);
        }
        if (!cancelled && !canceledDuringSetup) {
            r.a("Search failed.", e);
        }
    }

    /**
     * Creates the search options for the given documents and sequence selection.
     */
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... docs) throws DocumentOperationException {
        return new SequenceSearchOptions(Arrays.asList(docs), sequenceSelection, serviceName);
    }

    /**
     * The width is floor(log10(total) + 1): a total of 100 gives 3 digits, so query 7 becomes
     * "007", while a total of 9 gives "7". Longer numbers are never truncated. performOperation
     * only calls this with at least two queries, so log10 never sees zero.
     */
    private static String padWithZeros(int query, int totalQueries) {
        int nDigitsInRequestCount = (int)(Math.log10(totalQueries) + 1);
        String queryString = Integer.toString(query);
        StringBuilder toReturn = new StringBuilder();
        for(int j = 0; j < nDigitsInRequestCount - queryString.length(); j++) {
            toReturn.append("0");
        }
        toReturn.append(queryString);
        return toReturn.toString();
    }

}
