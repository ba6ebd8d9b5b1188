/*
 * Imports a batch of files, grouped by importer, into a writable database service and adds what it
 * produces to a results object supplied by the caller. For each importer, the entries are sorted
 * by path and the options are fetched once, with a dialog only when the sequence-list action is to
 * ask the user. Each file then goes through one shared DocumentAggregatingImportCallback. When
 * paired-read options apply to whole lists, the imported lists are first placed in a hidden
 * temporary folder and paired before copies go to the destination. Save failures, per-file
 * failures and files that gave no documents are gathered during the loop and turned into
 * exceptions or reports once every importer has run.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.ExistingDocumentsAware;
import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.fileimportexport.SourceFiles;
import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Directories;
import com.nordedex.utilities.OptionValueSetter;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Handles importing a batch of files
 */
class BatchFileImporter {

    /**
     * Shared by every call and thread in the process, and guarded by synchronizing on the set
     * itself. It holds the unique IDs of hidden temporary folders that have already been emptied,
     * so leftover content is cleared only the first time a folder is used.
     */
    private static final Set<String> cleanedTempFolderIds = new HashSet<String>();

    /**
     * The object returned is the same importCallbackWrapper that was passed in, after documents
     * from every importer have been added or merged into it. Cancellation throws
     * DocumentImportException.Canceled at once. A save failure is thrown only after all importers
     * have run, and so is the case of any file producing no documents.
     */
    static DocumentAggregatingImportCallback.ImportResults importDocuments(WritableDatabaseService destination,
                                                               SequenceListBuilder.CreateSequenceListAction createSequenceListAction, ImportUtilities.ImportDocumentType importDocumentType,
                                                               SequenceDocument.Alphabet fastaAlphabetToUse, boolean gffImportIntoExisting, DocumentFileImporter.ImportCallback importCallback,
                                                               ListMultimap<DocumentFileImporter, ImportEntry> entriesToImport, boolean inBackgroundThread,
                                                               CompositeProgressListener progressListener, DocumentAggregatingImportCallback.ImportResults importCallbackWrapper, Map<String, String> providedOptions, ImportUtilities.ImportSource importSource
    ) throws DocumentImportException {
        // Only when this is true are the options dialogs shown and the paired-read options looked
        // up.
        boolean isCreateSequenceListActionAskUser = createSequenceListAction == SequenceListBuilder.CreateSequenceListAction.AskUser;
        DatabaseServiceException saveException = null;
        // Failures for single files are gathered here so they can be reported together after the
        // loop, rather than stopping the batch.
        List<ImportFailure> failedImports = new ArrayList();
        List<File> filesWithNoDocuments = new ArrayList<File>();
        // The cast to List further down depends on ListMultimap.asMap values being Lists.
        Map<DocumentFileImporter, Collection<ImportEntry>> entriesForEachImporter = entriesToImport.asMap();
        // Keyed by the multimap's importer, so options are fetched, and any dialog shown, once per
        // importer and then reused for each of its files.
        Map<DocumentFileImporter, Options> importerToOptions = new HashMap<DocumentFileImporter, Options>();

        Logs.fine("Import " + entriesForEachImporter.size() + " importer entries");

        for (Map.Entry<DocumentFileImporter, Collection<ImportEntry>> entriesForImporter : entriesForEachImporter.entrySet()) {
            final DocumentFileImporter currentImporter = entriesForImporter.getKey();
            final List<ImportEntry> entriesWithImporter = (List<ImportEntry>) entriesForImporter.getValue();

            // This copy is switched to CreateSequenceList when paired reads apply to whole lists.
            // That keeps the change local to this importer's files.
            SequenceListBuilder.CreateSequenceListAction createSequenceListActionForThisImporter = createSequenceListAction;
            // May be null when the operation is not available, which turns off every paired-read
            // path below.
            DocumentOperation pairedReadOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.groupSequences.SetPairedReadsOperation");
            // Lists stored in the hidden temporary folder for pairing. They are removed from that
            // folder after this importer's files are done.
            List<AnnotatedPluginDocument> importedTempDocuments = new ArrayList<AnnotatedPluginDocument>();
            // Stays null unless paired-read options were found and the operation exists, and it is
            // this null check that picks the temporary-folder pairing path.
            WritableDatabaseService tempDocumentFolder = null;

            //order the files
            Collections.sort(entriesWithImporter, new Comparator<ImportEntry>() {
                public int compare(ImportEntry a, ImportEntry b) {
                    return a.file.getPath().compareToIgnoreCase(b.file.getPath());
                }
            });

            //one import callback is shared by all files of this importer
            DocumentAggregatingImportCallback thisTypeOfFilesImportCallback = null;

            // Holds the left half of a file pair until the next file is imported. Its source file
            // is later taken from entry i - 1.
            AnnotatedPluginDocument unpairedLeftFileDoc = null;
            SetPairedReadOptionsDuringImport pairedReadOptions = null;

            boolean pairOfFiles = false;

            Logs.fine("Import " + entriesWithImporter.size() + " file entries");

            // GFF results are merged into the existing results instead of being added as new
            // documents.
            boolean isGff = currentImporter.getUniqueId().equals("gff");

            // Importing files
            for (int i = 0; i < entriesWithImporter.size(); i++) {
                // Each entry opens one subtask of the overall progress, and it does so before the
                // save-failure check.
                progressListener.beginSubtask();
                // After a save failure, the remaining entries are skipped. Later importers also
                // stop at their first entry, but their flush step still runs.
                if (saveException != null) {
                    break;
                }
                ImportEntry currentEntry = entriesWithImporter.get(i);

                // Called before the entry's file and importer are read.
                currentEntry.prepare();

                File currentFile = currentEntry.file;
                Logs.fine("Importing file " + i + " of " + entriesWithImporter.size() + ": " + currentFile.getName());

                int importedFromThisFile = 0;
                boolean cancelImport = false;

                DocumentFileImporter importer2 = currentEntry.importer;

                //fasta files are imported with the requested alphabet
                if (importer2 instanceof FastaImporter) {
                    FastaImporter _importer = (FastaImporter) importer2;
                    if (fastaAlphabetToUse == SequenceDocument.Alphabet.NUCLEOTIDE) {
                        importer2 = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, importDocumentType);
                    } else if (fastaAlphabetToUse == SequenceDocument.Alphabet.PROTEIN) {
                        importer2 = new FastaImporter(SequenceDocument.Alphabet.PROTEIN, importDocumentType);
                    } else if (currentFile.getName().toLowerCase().endsWith(".nt")) {
                        importer2 = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, importDocumentType);
                    } else if (currentFile.getName().toLowerCase().endsWith(".aa")) {
                        importer2 = new FastaImporter(SequenceDocument.Alphabet.PROTEIN, importDocumentType);
                    } else {
                        importer2 = _importer.withDocumentType(importDocumentType);
                    }
                }

                // Internal importers write straight into the destination through the caller's
                // callback and the results' document list. Their count is the rise in the results'
                // document count across the call, and their files are never listed as empty.
                if (importer2 instanceof InternalDocumentFileImporter) {
                    InternalDocumentFileImporter internalImporter = (InternalDocumentFileImporter) importer2;
                    assert currentEntry.files.size() == 1;
                    int docCountBefore = importCallbackWrapper.getDocumentCount();
                    internalImporter.importFile(currentFile, destination, importCallback, importCallbackWrapper.documents, inBackgroundThread, progressListener);
                    importedFromThisFile += importCallbackWrapper.getDocumentCount() - docCountBefore;
                } else {
                    try {
                        // Snapshot of the shared callback's added plus pending count before this
                        // file. For example, 5 added plus 2 pending gives 7; if it reaches 10
                        // afterwards and the direct results hold 0, this file counts 3.
                        int callbackCount = thisTypeOfFilesImportCallback == null ? 0 : (thisTypeOfFilesImportCallback.getAddedDocumentCount() + thisTypeOfFilesImportCallback.getPendingDocumentCount());

                        long startTime = Logs.start();

                        // Two subtasks weighted 1 and 98. The first covers fetching options and
                        // the second, begun further down, covers the import itself.
                        CompositeProgressListener currentFileProgressListener = new CompositeProgressListener(progressListener, 1.0, 98.0);
                        currentFileProgressListener.beginSubtask();

                        // Gives importers that can take them the documents already held by the
                        // results.
                        if (importer2 instanceof ExistingDocumentsAware) {
                            ExistingDocumentsAware geneiousImporter = (ExistingDocumentsAware) importer2;
                            geneiousImporter.setExistingDocuments(importCallbackWrapper.existingDocuments);
                        }

                        Options importOptions = importerToOptions.get(currentImporter);
                        // If the importer returns null options, nothing is cached, so the options
                        // are fetched again for each later file of this importer.
                        if (importOptions == null) { //options are only fetched once per importer and then reused
                            // Options are built from the files of every entry of this importer,
                            // not only the current one, so any dialog describes the whole group.
                            List<File> files = new ArrayList<File>();
                            List<ImportEntry> entries2 = entriesToImport.get(currentImporter);
                            for (ImportEntry entry : entries2) {
                                files.addAll(entry.files);
                            }

                            // The instanceof test passes whenever destination is non-null, so in
                            // practice this depends on whether the paired-read operation exists.
                            boolean pairedReadsPossible = pairedReadOperation != null && destination instanceof WritableDatabaseService;
                            importOptions = getFileImportOptions(isCreateSequenceListActionAskUser, (DocumentFileImporter) importer2, files, currentFileProgressListener, pairedReadsPossible);
                            importerToOptions.put(currentImporter, importOptions);
                            pairedReadOptions = isCreateSequenceListActionAskUser ? getPairedReadOptions(importOptions) : null;
                            if (pairedReadOptions != null && pairedReadsPossible) {
                                try {
                                    // Synchronized so two imports running at once cannot both
                                    // clean the same folder. add returns true only for a new ID,
                                    // so each folder is emptied at most once per process.
                                    synchronized (cleanedTempFolderIds) {
                                        tempDocumentFolder = destination.getHiddenFolder("pairedImportTemporaryStorageHiddenFolder", true);
                                        if (cleanedTempFolderIds.add(tempDocumentFolder.getUniqueID())) {
                                            //clear out anything left in the temp folder the first time it is used
                                            try {
                                                tempDocumentFolder.removeDocuments(tempDocumentFolder.retrieve(""), ProgressListener.EMPTY);
                                            } catch (DatabaseServiceException e) {
                                                // A failure to clean up is only logged and the
                                                // import carries on.
                                                Logs.info("can't clean up temp files: " + e.getMessage());
                                            }
                                        }
                                    }
                                } catch (DatabaseServiceException e) {
                                    // Failing to get the hidden folder aborts the whole import.
                                    throw new DocumentImportException(e.getMessage(), e);
                                }
                                // Pairing applied to whole lists needs the imported sequences
                                // gathered into sequence lists, which is why the action is forced
                                // here.
                                if (!pairedReadOptions.isAppliedPerDocument()) {
                                    createSequenceListActionForThisImporter = SequenceListBuilder.CreateSequenceListAction.CreateSequenceList;
                                }
                                // When this is true, consecutive files are paired with each other
                                // instead of each file being paired on its own.
                                pairOfFiles = pairedReadOptions.isPairsOfFiles();
                            }
                        }

                        currentFileProgressListener.beginSubtask();

                        // The callback is created lazily on the first non-internal file and shared
                        // by the rest, with the entry count as the expected number of files.
                        if (thisTypeOfFilesImportCallback == null) {
                            Logs.fine("Create Import Callback. pairsOfFiles=" + pairOfFiles + " createSequenceListActionForThisImporter=" + createSequenceListActionForThisImporter + " destination=" + destination + " filesToImportAndImporters.size=" + entriesWithImporter.size());
                            thisTypeOfFilesImportCallback = new DocumentAggregatingImportCallback(importCallback, destination, new DocumentValidator(null), createSequenceListActionForThisImporter, entriesWithImporter.size(), importSource, currentImporter.supportsAddingDocumentsInBackgroundThread(), progressListener);
                        }

                        // Values supplied by the caller override the dialog or default values.
                        // They are applied again before every file because the options object is
                        // reused.
                        OptionValueSetter.setValues(importOptions, providedOptions);

                        // The import!
                        DocumentAggregatingImportCallback.ImportResults resultsOfImport = thisTypeOfFilesImportCallback.importFile(importOptions, (DocumentFileImporter) importer2, currentFile, FileImporterManager.getSourceName(currentFile), currentEntry.files, currentFileProgressListener);
                        Logs.duration(startTime, 1000L, "Import part 1");
                        // The file's count adds the documents returned directly to the rise in the
                        // callback's added and pending documents since the snapshot.
                        importedFromThisFile += resultsOfImport.getDocumentCount() + (thisTypeOfFilesImportCallback.getAddedDocumentCount() + thisTypeOfFilesImportCallback.getPendingDocumentCount() - callbackCount);

                        // False only for the last entry of this importer.
                        boolean moreFiles = i < entriesWithImporter.size() - 1;

                        startTime = Logs.start();
                        // Lists are redirected into the temporary folder for pairing. The finally
                        // block restores the real destination even if processing throws, so the
                        // flush after the loop saves to the destination.
                        if (tempDocumentFolder != null) {
                            //import into the temporary folder
                            thisTypeOfFilesImportCallback.setDestination(tempDocumentFolder);
                        }
                        List<AnnotatedPluginDocument> sequenceListsJustImported;
                        try {
                            // The third argument is true only on the temporary-folder pairing
                            // path.
                            sequenceListsJustImported = thisTypeOfFilesImportCallback.processImportedDocuments(moreFiles, currentImporter, tempDocumentFolder != null && !pairedReadOptions.isAppliedPerDocument());
                            if (tempDocumentFolder != null) {
                                importedTempDocuments.addAll(sequenceListsJustImported);
                            }
                        } finally {
                            thisTypeOfFilesImportCallback.setDestination(destination);
                        }
                        if (isGff) {
                            importCallbackWrapper.mergeDocuments(resultsOfImport.documents);
                        } else {
                            importCallbackWrapper.add(resultsOfImport);
                        }
                        // On the pairing path, only the first list imported from the file takes
                        // part.
                        if (tempDocumentFolder != null && !pairedReadOptions.isAppliedPerDocument()) {
                            // A file with no lists gets an empty list named after it, so a pair
                            // still gets two halves. That list is never added to the temporary
                            // folder, so it is not in the removal list.
                            if (sequenceListsJustImported.isEmpty()) {
                                DefaultSequenceListDocument emptySequenceList = DefaultSequenceListDocument.forBothSequenceTypes(new SequenceDocument[0]);
                                emptySequenceList.setName(currentFile.getName());
                                sequenceListsJustImported = Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(emptySequenceList));
                            }
                            AnnotatedPluginDocument importedDoc = sequenceListsJustImported.get(0);
                            if (pairOfFiles) {
                                if (unpairedLeftFileDoc != null) {
                                    try {
                                        // The operation must return exactly one paired document,
                                        // otherwise an IllegalStateException is thrown. Its copy
                                        // in the destination records the previous entry's file and
                                        // this file as its sources.
                                        List<AnnotatedPluginDocument> pairedDocs = pairedReadOperation.performOperation(ProgressListener.EMPTY, pairedReadOptions, new AnnotatedPluginDocument[]{unpairedLeftFileDoc, importedDoc});
                                        if (pairedDocs.size() != 1) {
                                            throw new IllegalStateException();
                                        }
                                        AnnotatedPluginDocument pairedDoc = pairedDocs.get(0);
                                        SourceFiles.attach(pairedDoc, SourceFiles.create(null, Arrays.asList(entriesWithImporter.get(i - 1).file, currentFile)));
                                        importCallbackWrapper.addDocument(destination.addDocumentCopy(pairedDoc, ProgressListener.EMPTY));
                                    } catch (DocumentOperationException e) {
                                        throw new DocumentImportException("Failed to pair " + unpairedLeftFileDoc.getName() + " with " + importedDoc.getName() + ": " + e.getMessage(), e);
                                    } finally {
                                        // Cleared even when pairing fails, so a later file never
                                        // pairs with a stale left half.
                                        unpairedLeftFileDoc = null;
                                    }
                                } else {
                                    //wait for the second file of the pair
                                    unpairedLeftFileDoc = importedDoc;
                                }
                            } else {
                                try {
                                    // Single-file pairing: each result is copied into the
                                    // destination with this file as its source, and then the
                                    // imported list is removed through the destination.
                                    for (AnnotatedPluginDocument pairedDoc : pairedReadOperation.performOperation(ProgressListener.EMPTY, pairedReadOptions, new AnnotatedPluginDocument[]{importedDoc})) {
                                        SourceFiles.attach(pairedDoc, SourceFiles.create(currentFile, null));
                                        importCallbackWrapper.addDocument(destination.addDocumentCopy(pairedDoc, ProgressListener.EMPTY));
                                    }
                                    destination.removeDocument(importedDoc, ProgressListener.EMPTY);
                                } catch (DocumentOperationException e) {
                                    throw new DocumentImportException(e.getMessage(), e);
                                } finally {
                                    unpairedLeftFileDoc = null;
                                }
                            }
                        } else if (pairedReadOptions != null && pairedReadOptions.isAppliedPerDocument()) {
                            // With per-document options, each imported document has the options
                            // applied before a copy is saved to the destination.
                            for (AnnotatedPluginDocument importedDoc : sequenceListsJustImported) {
                                pairedReadOptions.applyTo(importedDoc);
                                importCallbackWrapper.addDocument(destination.addDocumentCopy(importedDoc, ProgressListener.EMPTY));
                            }
                        } else {
                            importCallbackWrapper.mergeDocuments(sequenceListsJustImported);
                        }
                        Logs.duration(startTime, 1000L, "Import part 2");
                        // Cancellation raised inside the callback is checked after each file, as
                        // well as the listener's state below.
                        cancelImport = thisTypeOfFilesImportCallback.isCanceled();
                    } catch (DatabaseServiceException saveException1) {
                        // A save failure zeroes this file's count and makes the next iteration
                        // break out of the loop.
                        importedFromThisFile = 0;
                        saveException = saveException1;
                    } catch (DocumentImportException.Canceled canceled) {
                        Logs.info("Import DatabaseServiceException.Canceled: " + canceled.getMessage());
                        importedFromThisFile = 0;
                        cancelImport = true;
                    } catch (DocumentImportException e) {
                        Logs.info("Import DocumentImportException: " + e.getMessage());
                        importedFromThisFile = 0;
                        failedImports.add(new ImportFailure(currentFile, (DocumentFileImporter) importer2, e));
                        long usableSpace = Directories.getStorageDirectory().getUsableSpace();
                        // The collected failures are reported at once when the error is
                        // out-of-disk-space, or when usable space is above 0 but under 10,000,000
                        // bytes. For example, 5,000,000 bytes reports, while 0 is not treated as
                        // low by this size test.
                        if (ErrorUtilities.isOutOfDiskSpace(e) || usableSpace > 0L && usableSpace < 10000000L) {
                            Logs.warning(String.format("Out of disk space, so failing entire import batch: %s diskSpace=%,d", e.getMessage(), usableSpace));
                            ImportFailure.reportFailures(failedImports);
                        }
                    }
                }
                if (cancelImport || progressListener.isCanceled()) {
                    // Cancellation ends the whole batch right away, skipping the flush and the
                    // removal of temporary documents.
                    throw new DocumentImportException.Canceled();
                }
                if (importedFromThisFile == 0 && !(importer2 instanceof InternalDocumentFileImporter)) {
                    filesWithNoDocuments.addAll(currentEntry.files);
                }
            }
            // A left half still waiting after the last file is treated as a broken state, unless
            // some file produced no documents.
            if (unpairedLeftFileDoc != null && filesWithNoDocuments.isEmpty()) {
                throw new IllegalStateException();
            }
            try {
                if (thisTypeOfFilesImportCallback != null) {
                    // Flushes what the callback still holds, with moreFiles false, into the real
                    // destination that was restored earlier.
                    List<AnnotatedPluginDocument> importedDocs = thisTypeOfFilesImportCallback.getRemainingDocuments();
                    List<AnnotatedPluginDocument> outstandingDocs = thisTypeOfFilesImportCallback.processImportedDocuments(false, currentImporter, false);
                    importCallbackWrapper.addDocuments(outstandingDocs);
                    if (isGff) {
                        importCallbackWrapper.mergeDocuments(importedDocs);
                    } else {
                        importCallbackWrapper.addDocuments(importedDocs);
                    }
                }
            } catch (DatabaseServiceException e) {
                // A save failure during the flush is kept and thrown after all importers have run.
                saveException = e;
            }

            if (importedTempDocuments.size() > 0) {
                try {
                    // Removes the temporary lists once this importer is done. Removal failures do
                    // not affect the result.
                    tempDocumentFolder.removeDocuments(importedTempDocuments, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    // Ignore
                }
            }
            //next importer
        }

        if (saveException != null) {
            // A save failure is thrown before the collected failures are reported.
            throw new DocumentImportException("Import failed to save document: " + saveException.getMessage(), saveException);
        }

        ImportFailure.reportFailures(failedImports);

        if (filesWithNoDocuments.size() > 0) {
            // Raised after the failures are reported, whenever any non-internal file produced no
            // documents.
            throw new DocumentImportException(describeFailedImports(filesWithNoDocuments));
        }

        return importCallbackWrapper;
    }

    /**
     * Returns the first child options of the paired-read type, or null when the options are null
     * or have no such child.
     */
    private static SetPairedReadOptionsDuringImport getPairedReadOptions(Options options) {
        if (options != null) {
            for (Options pairedReadOptions : options.getChildOptions().values()) {
                if (pairedReadOptions instanceof SetPairedReadOptionsDuringImport) {
                    return (SetPairedReadOptionsDuringImport) pairedReadOptions;
                }
            }
        }
        return null;
    }

    static Options getDatabaseImportOptions(DatabaseFolderImporter importer, File db, WritableDatabaseService destination, CompositeProgressListener progressListener) throws DocumentImportException {
        // Database imports always show the dialog and never offer paired reads.
        Options options = importer.getOptions(db, destination, progressListener);
        return showImportOptionsDialog(true, importer.getDatabaseTypeDescription(), false, options);
    }

    /**
     * Gets the import options for the given files and optionally prompts the user with them.
     *
     * @param showDialog       whether to show the options to the user
     * @param importer         the importer to get options from
     * @param files            the files being imported
     * @param progressListener
     * @param isPairedRead     whether paired reads can be set during this import
     * @return import options.
     */
    private static Options getFileImportOptions(boolean showDialog, DocumentFileImporter importer, List<File> files, CompositeProgressListener progressListener, boolean isPairedRead) throws DocumentImportException {
        // The options that come back are the importer's own object, possibly changed by the
        // dialog. Null options skip the dialog and come back as null.
        Options options = importer.getOptions(files, progressListener);
        return showImportOptionsDialog(showDialog, importer.getFileTypeDescription(), isPairedRead, options);
    }

    /**
     * Paired-read options are made available only when pairing is possible. The dialog runs
     * through ThreadUtilities.invokeNowOrWait, and the AtomicBoolean carries its answer out of the
     * Runnable. A false answer throws Canceled.
     */
    private static Options showImportOptionsDialog(boolean showDialog, String importerName, boolean isPairedRead, final Options options) throws DocumentImportException.Canceled {
        if (showDialog && options != null) {
            if (isPairedRead) {
                SetPairedReadOptionsDuringImport pairedReadOptions = getPairedReadOptions(options);
                if (pairedReadOptions != null) {
                    pairedReadOptions.setUnavailable(false);
                }
            }
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    cancelled.set(!Dialogs.showOptionsDialog(options, importerName + " Import", true));
                }
            });
            if (cancelled.get()) {
                throw new DocumentImportException.Canceled();
            }
        }
        return options;
    }

    /**
     * File names are listed, one per line, only when there are fewer than 11 files. For example, 3
     * files give the count line and three names, while 11 or more give only the count.
     */
    private static String describeFailedImports(List<File> filesWithNoDocuments) {
        String error;
        error = "No documents were imported successfully from " + filesWithNoDocuments.size() + " file(s):\n";
        if (filesWithNoDocuments.size() < 11) {
            for (File file : filesWithNoDocuments) {
                error += ("\n" + file.getName());
            }
        }
        error += "\n\n The file type(s) may not be supported.";
        return error;
    }
}
