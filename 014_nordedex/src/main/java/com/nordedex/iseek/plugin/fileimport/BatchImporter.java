/*
 * Imports batches of files into a database folder, one group per importer, and returns every
 * document that was created. Within each group the tasks are sorted by path, the import options
 * are built once (optionally through a dialog), and each file passes through one shared
 * DocumentAggregatingImportCallback that collects and flushes its documents. When paired-read
 * options are chosen, flushed documents go first to a hidden temporary folder. The paired-read
 * operation then runs on them, either on consecutive files as pairs or on each file alone, and its
 * results are copied into the folder. Cancellation aborts at once, while save errors, per-file
 * failures and files yielding nothing are reported together after all groups have run.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.SourceFiles;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.Logging;
import com.nordedex.geneious.common.privateapi.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileLocations;
import com.google.common.collect.ListMultimap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class BatchImporter {

    /**
     * Holds the IDs of the hidden temporary folders already purged in this process, so leftover
     * documents are removed only the first time a folder is seen; every access is synchronized on
     * the set itself.
     */
    private static final Set<String> cleanedTempFolderIds = new HashSet<String>();


    /**
     * Works through each importer group in turn and accumulates documents into one result. Errors
     * are thrown in a fixed order: a save error first, then the collected per-file failures, then
     * the list of files that produced nothing.
     */
    static DocumentAggregatingImportCallback.ImportResult importDocuments(WritableDatabaseService folder,
                                                                     SequenceListBuilder.CreateSequenceListAction
                                                                             createSequenceListAction,
                                                                     ImportUtilities.ImportDocumentType
                                                                             importDocumentType,
                                                                     SequenceDocument.Alphabet defaultAlphabet,
                                                                     boolean aboutToImportMore,
                                                                     DocumentFileImporter.ImportCallback
                                                                             optionalImportCallback,
                                                                     ListMultimap<DocumentFileImporter, ImportTask> documentFiles,
                                                                     boolean alwaysOverwrite,
                                                                     CompositeProgressListener progressListener
    ) throws DocumentImportException {
        // AskUser both shows the options dialog and is the only case in which paired-read options
        // are read from the chosen options.
        boolean requestedToAskUser = createSequenceListAction == SequenceListBuilder.CreateSequenceListAction.AskUser;
        DatabaseServiceException savingErrors = null;
        List<ImportFailure> importFailures = new ArrayList<ImportFailure>();
        List<File> notImported = new ArrayList<File>();

        DocumentAggregatingImportCallback.ImportResult result = new DocumentAggregatingImportCallback.ImportResult();
        // Each group holds every task that shares one importer key; the cast to List further down
        // relies on ListMultimap's asMap returning lists.
        Map<DocumentFileImporter, Collection<ImportTask>> map = documentFiles.asMap();
        // Caches options per importer key, so the dialog appears at most once per group, not once
        // per file.
        Map<DocumentFileImporter, Options> importers2Options = new HashMap<DocumentFileImporter, Options>();
        for (Map.Entry<DocumentFileImporter, Collection<ImportTask>> entry : map.entrySet()) {
            DocumentFileImporter wrappedDocumentFileImporter = entry.getKey();
            List<ImportTask> files = (List<ImportTask>) entry.getValue();

        	// This is a per-group copy because choosing paired reads without applying them
        	// directly switches this group to CreateSequenceList.
        	SequenceListBuilder.CreateSequenceListAction createSequenceListActionToUse = createSequenceListAction;
    		// When this operation cannot be found, the paired-read branch is never enabled, so the
    		// temporary folder stays null.
    		DocumentOperation setPairedOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.groupSequences.SetPairedReadsOperation");
        	// Holds the first document of a pending pair until the next file arrives.
        	AnnotatedPluginDocument mostRecentNonPairedReadsDocument = null;
        	List<AnnotatedPluginDocument> allTmpFA = new ArrayList<AnnotatedPluginDocument>();
            WritableDatabaseService tmpFiles = null;
            SetPairedReadOptionsDuringImport importOptions = null;
            boolean pairReads = false;

            // Sorts the group in place, ignoring case, so that related files sit next to each
            // other; for example, "s_R1.fq" comes before "S_R2.fq", which lets consecutive pairing
            // match them.
            files.sort((o1, o2) -> o1.file.getPath().compareToIgnoreCase(o2.file.getPath()));

            DocumentAggregatingImportCallback importCallback = null;
            for (int i = 0; i < files.size(); i++) {

                // A subtask begins for every file, even one skipped by the break below, so
                // progress steps stay aligned with the file count.
                progressListener.beginSubtask();
                // After a save error the remaining files are skipped; later groups also stop at
                // their first file because the error is never cleared.
                if (savingErrors != null) {
                    break;
                }

                ImportTask importTask = files.get(i);
                importTask.prepare();
                File mainImportFile = importTask.file;

                int importedThisFileOrTask = 0;
                boolean cancelled = false;

                DocumentFileImporter importer;
                DocumentFileImporter importerBase = importTask.importer;
                // Chooses the FASTA alphabet by precedence: an explicit default alphabet wins,
                // then the file extension, checked without case (so "READS.AA" means protein), and
                // otherwise the existing importer is reused with only the document type changed.
                if (importerBase instanceof FastaImporter) {
                    FastaImporter importer_nt = (FastaImporter)importerBase;
                    if (defaultAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                        importer = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, importDocumentType);
                    } else if (defaultAlphabet == SequenceDocument.Alphabet.PROTEIN) {
                        importer = new FastaImporter(SequenceDocument.Alphabet.PROTEIN, importDocumentType);
                    } else if (mainImportFile.getName().toLowerCase().endsWith(".nt")) {
                        importer = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, importDocumentType);
                    } else if (mainImportFile.getName().toLowerCase().endsWith(".aa")) {
                        importer = new FastaImporter(SequenceDocument.Alphabet.PROTEIN, importDocumentType);
                    } else {
                        importer = importer_nt.withDocumentType(importDocumentType);
                    }
                } else {
                    importer = importerBase;
                }

                // Internal importers write straight into result.documents, so their count is the
                // change in the result's size; they are also excluded from the not-imported check
                // below.
                if (importer instanceof InternalDocumentFileImporter) {

                	InternalDocumentFileImporter internalImporter = (InternalDocumentFileImporter)importer;

                    assert importTask.importFiles.size() == 1; //Internal one can only have one file at this point
                    List<File> singleFile = new ArrayList<File>();
                    singleFile.add(mainImportFile);
                    int previousTotal = result.getDocumentCount();
                    internalImporter.importFiles(singleFile, folder, optionalImportCallback, result.documents , alwaysOverwrite, progressListener);
                    importedThisFileOrTask = result.getDocumentCount() - previousTotal;
                } else {
                    try {

                        // The callback is shared across the group and its created count is
                        // cumulative, so a snapshot is taken here to get just this file's share
                        // afterwards.
                        int totalExisting = 0;
                        if (importCallback != null) {
                            totalExisting = importCallback.getCreatedDocumentCount();
                        }

                        long startTime = Logging.startTimer();

                        // Weights of 1 and 98 give the options step roughly 1% of this file's
                        // progress and the import itself the rest.
                        CompositeProgressListener childListener = new CompositeProgressListener(progressListener, new double[]{1, 98});
                        childListener.beginSubtask();

                        Options options = importers2Options.get(wrappedDocumentFileImporter);

                        // The first non-internal file in a group builds the options from the files
                        // of every task for this importer key, so the importer sees the whole
                        // batch at once.
                        if(options == null) {

                            List<File> allFiles = new ArrayList<File>();

                            for(ImportTask task : map.get(wrappedDocumentFileImporter)) {
                                allFiles.addAll(task.importFiles);
                            }

                            boolean allowPairingOfReads = setPairedOperation != null && folder instanceof WritableDatabaseService;

                            options = getImportOptions(requestedToAskUser, importer, allFiles, childListener, allowPairingOfReads);

                            importers2Options.put(wrappedDocumentFileImporter, options);

                            // Paired-read options are looked up only when the user was asked;
                            // otherwise the group never uses the temporary folder.
                            importOptions = requestedToAskUser ? getPairedReadOptions(options) : null;
                            if(importOptions != null && allowPairingOfReads) {
                                try {
                                    // Synchronizing makes the check-and-purge atomic, so
                                    // concurrent imports into the same folder cannot both clear
                                    // it.
                                    synchronized (cleanedTempFolderIds) {
                                        tmpFiles = folder.getHiddenFolder("pairedImportTemporaryStorage", true);
                                        if(cleanedTempFolderIds.add(tmpFiles.getUniqueID())) {
                                            //never seen this one before, clean up any old documents.
                                            try {
                                                // Each document returned is removed; a failure here
                                                // is only logged so that the import can go on.
                                                for (AnnotatedPluginDocument oldDoc : tmpFiles.retrieve("")) {
                                                    tmpFiles.removeDocument(oldDoc, ProgressListener.EMPTY);
                                                }
                                            } catch (DatabaseServiceException e) {
                                                Logging.warning("can't clean up temp files: " + e.getMessage());
                                            }
                                        }
                                    }
                                } catch (DatabaseServiceException e) {
                                    throw new DocumentImportException(e.getMessage(), e);
                                }
                                // Documents that are kept in the temporary folder for pairing are
                                // forced into sequence-list form.
                                if(!importOptions.isApplyDirectly()) {
                                    createSequenceListActionToUse = SequenceListBuilder.CreateSequenceListAction.CreateSequenceList;
                                }
                                pairReads = importOptions.isPairConsecutiveFiles();
                            }
                        }

                        childListener.beginSubtask();

                        // Created lazily on the group's first non-internal file and then reused,
                        // which keeps aggregation across files; the group size is passed along
                        // with it.
                        if(importCallback == null) {
                            importCallback = new DocumentAggregatingImportCallback(optionalImportCallback, folder, new DocumentValidator(null), createSequenceListActionToUse, files.size());
                        }
                        DocumentAggregatingImportCallback.ImportResult importResultsForThisFile = importCallback.importFile(options, importer, mainImportFile, importTask.importFiles, childListener);

                        Logging.logIfSlow(startTime, 1000, "Import part 1");

                        result.merge(importResultsForThisFile);
                        importedThisFileOrTask += importResultsForThisFile.getDocumentCount();
                        importedThisFileOrTask += importCallback.getCreatedDocumentCount() - totalExisting;
                        // False on the last file of the group so the flush can finish any
                        // aggregation still pending.
                        boolean moreToCome = (i < files.size() - 1);
                        startTime = Logging.startTimer();
                        // Sends this flush to the hidden folder so the raw imports stay out of
                        // sight; the finally below restores the real folder even when flushing
                        // throws.
                        if(tmpFiles != null) {
                            importCallback.setDestination(tmpFiles);
                        }
                        List<AnnotatedPluginDocument> newDocumentsFromThisFile;
                        try {
                            newDocumentsFromThisFile = importCallback.flushDocuments(moreToCome, wrappedDocumentFileImporter);
                            if (tmpFiles != null) {
                                allTmpFA.addAll(newDocumentsFromThisFile);
                            }
                        } finally {
                            importCallback.setDestination(folder);
                        }
                        // Without a temporary folder, or when options apply directly, documents go
                        // straight to the result, either as options-applied copies in the folder
                        // or unchanged. The temporary originals in the direct case are deleted
                        // after the group finishes.
                        if (tmpFiles == null || importOptions.isApplyDirectly()) {
                            if(importOptions != null && importOptions.isApplyDirectly()) {
                                for(AnnotatedPluginDocument doc : newDocumentsFromThisFile) {
                                    importOptions.applyTo(doc);
                                    result.documents.add(folder.addDocumentCopy(doc, ProgressListener.EMPTY));
                                }
                            }
                            else {
                                result.addDocuments(newDocumentsFromThisFile);
                            }
                        }
                        else {
                            // The paired path works on one document per file, so any other count
                            // is treated as an error.
                            if (newDocumentsFromThisFile.size() != 1) {
                                throw new IllegalStateException("Got " + newDocumentsFromThisFile.size());
                            }

                            AnnotatedPluginDocument newDocument = newDocumentsFromThisFile.get(0);
                        
                            // Pairs documents by position: with files a_R1, a_R2, b_R1, b_R2 the
                            // first of each two is held and the second triggers the operation,
                            // giving (a_R1,a_R2) and (b_R1,b_R2).
                            if(pairReads) {
                            	//pair each document with the one imported just before it
                            	if(mostRecentNonPairedReadsDocument != null) {
                            		try {
	                            		List<AnnotatedPluginDocument> results = setPairedOperation.performOperation(ProgressListener.EMPTY, importOptions, new AnnotatedPluginDocument[]{mostRecentNonPairedReadsDocument, newDocument});
	                            		if(results.size() != 1) {
	                            			throw new IllegalStateException();
	                            		}
	                            		AnnotatedPluginDocument doc = results.get(0);
	    								// Records both source files on the paired result, taking
	    								// the previous file in sorted order as the partner.
	    								SourceFiles.record(doc, SourceFiles.of( null, Arrays.asList(files.get(i - 1).file, mainImportFile)));
	    								result.documents.add(folder.addDocumentCopy(doc, ProgressListener.EMPTY));
                            		}
                            		catch(DocumentOperationException e) {
                            			throw new DocumentImportException("Failed to pair " + mostRecentNonPairedReadsDocument.getName() + " with " + newDocument.getName() + ": " + e.getMessage(), e);
                            		}
	                                finally {
	                                	// Clearing in finally means a failed pairing never leaves
	                                	// a stale partner for the next file.
	                                	mostRecentNonPairedReadsDocument = null;
	                                }
                            	}
                            	else {
                            		mostRecentNonPairedReadsDocument = newDocument;
                            	}
                            }
                            else {
                            	try {
	                            	// Without consecutive pairing, the operation runs on each
	                            	// document alone, and every result is copied into the folder
	                            	// with its single source file recorded.
	                            	for(AnnotatedPluginDocument doc : setPairedOperation.performOperation(ProgressListener.EMPTY, importOptions, new AnnotatedPluginDocument[]{newDocument})) {
	                            		SourceFiles.record(doc, SourceFiles.of(mainImportFile, null));
	                            		result.documents.add(folder.addDocumentCopy(doc, ProgressListener.EMPTY));
	                            	}
	                            	folder.removeDocument(newDocument, ProgressListener.EMPTY);
                            	}
	                            catch(DocumentOperationException e) {
	                            	throw new DocumentImportException(e.getMessage(), e);
	                            }
	                            finally {
	                            	mostRecentNonPairedReadsDocument = null;
	                            }
                            }
                        	
                        }
                        Logging.logIfSlow(startTime, 1000, "Import part 2");
                        // The callback can report cancellation without throwing, so it is checked
                        // after each file.
                        cancelled = importCallback.wasCanceled();
                    } catch (DatabaseServiceException e) {
                        // The save error is stored, not thrown, so the temporary documents can
                        // still be cleaned up before it is reported.
                        savingErrors = e;
                    } catch (DocumentImportException.Canceled canceled) {
                        cancelled = true;
                    } catch (DocumentImportException e) {
                        // A failed file is recorded and the loop goes on, unless the disk looks
                        // full. That means the error says so, or usable space is positive but
                        // under 10,000,000 bytes; for example, 5,000,000 bytes free makes the
                        // batch fail at once. Zero is excluded.
                        importFailures.add(new ImportFailure(mainImportFile, importer, e));
                        long freeSpace = FileLocations.getStorageDirectory().getUsableSpace();
                        if (ErrorUtilities.isOutOfDiskSpace(e) || (freeSpace > 0 && freeSpace < 10000000)) {
                            Logging.error(String.format("Out of disk space, so failing entire import batch: %s diskSpace=%,d", e.getMessage(), freeSpace));
                            ImportFailure.throwCombined(importFailures);
                        }
                    }
                }

                // Cancellation aborts the whole batch immediately, skipping cleanup of the
                // temporary folder and the combined error report.
                if (cancelled || progressListener.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }

                // A file that failed with an exception also lands here, because its count stays
                // zero.
                if (importedThisFileOrTask == 0 && !(importer instanceof InternalDocumentFileImporter)) {
                    notImported.addAll(importTask.importFiles);
                }

            }

            // A leftover unpaired document means the paired group had an odd number of files; this
            // is raised only when no file was otherwise reported as not imported.
            if(mostRecentNonPairedReadsDocument != null && notImported.isEmpty()) {
            	throw new IllegalStateException();
            }
            
            //make sure aggregation from this wrappedDocumentFileImporter is finished.
            try {
            	if(importCallback != null) {
                    // The final flush passes aboutToImportMore, so aggregation can stay open when
                    // the caller is about to import more.
                    result.addDocuments(importCallback.flushDocuments(aboutToImportMore, wrappedDocumentFileImporter));
            	}
            } catch (DatabaseServiceException e) {
                savingErrors = e;
            }

        	// allTmpFA is filled only when tmpFiles is set, so an empty list never touches a null
        	// folder.
        	try {
        		for(AnnotatedPluginDocument badDoc : allTmpFA) {
	        		tmpFiles.removeDocument(badDoc, ProgressListener.EMPTY);
	        	}
        	}
        	catch(DatabaseServiceException e) {
        		//failing to delete the temporary documents is not fatal
        	}
        }

        //errors are only reported once all files have been processed
        if (savingErrors != null) {
            // The save error is reported ahead of any per-file failures.
            throw new DocumentImportException("Import failed to save document: " + savingErrors.getMessage(), savingErrors);
        }

        // The collected per-file failures go to ImportFailure.throwCombined before the
        // not-imported list is considered.
        ImportFailure.throwCombined(importFailures);

        if (notImported.size() > 0) {
            throw new DocumentImportException(describeFailedFiles(notImported));
        }


        return result;
    }

    /**
     * Returns the first direct child options of the paired-read type, or null when the options are
     * null or hold no such child.
     */
    private static SetPairedReadOptionsDuringImport getPairedReadOptions(Options options){
        if(options != null) {
            for(Options childOptions : options.getChildOptions().values()) {
                if(childOptions instanceof SetPairedReadOptionsDuringImport) {
                    return (SetPairedReadOptionsDuringImport)childOptions;
                }
            }
        }
        return null;
    }

    /**
     * Asks the importer for options over the whole file list; a null result skips the dialog and
     * is returned unchanged. The dialog runs through ThreadUtilities.invokeNowOrWait, and a
     * declined dialog becomes a Canceled exception.
     */
    private static Options getImportOptions(boolean askUser, final DocumentFileImporter importer, List<File> files, CompositeProgressListener progressListener, boolean displayPairedReadsOptions) throws DocumentImportException {
        Options options = importer.getOptions(files, progressListener);
        if(askUser && options != null) {
            if(displayPairedReadsOptions) {
                SetPairedReadOptionsDuringImport pairedReadsOption = getPairedReadOptions(options);
                if(pairedReadsOption != null) {
                    pairedReadsOption.setPairingSelected(false); //treat "not pairing" as a choice, will get checked in next step if you decide to pair
                }
            }

            // Carries the dialog's answer out of the Runnable, since a local boolean cannot be
            // assigned from inside it.
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    cancelled.set(!Dialogs.showOptionsDialog(options, importer.getFileTypeDescription() + " Import", true));
                }
            });
            if(cancelled.get()) {
                throw new DocumentImportException.Canceled();
            }
        }
        return options;
    }

    /**
     * Builds the message for files that produced no documents. Names are listed only for fewer
     * than 11 files; with 12 files, for example, the message gives only the count.
     */
    private static String describeFailedFiles(List<File> notImported) {
        String toReturn = "No documents were imported succesfully from " + notImported.size() + " file(s):\n";
        if(notImported.size() < 11) {
            for(File f : notImported) {
                toReturn += "\n" + f.getName();
            }
        }
        toReturn += "\n\n The file type(s) may not be supported.";
        return toReturn;
    }
}
