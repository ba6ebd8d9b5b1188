package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.common.privateapi.DatabaseServices;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.ImportOutcome;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

/**
 * Utility methods for loading many documents at once. Errors must be handled by the calling code.
 *
 */
public class CliDocumentLoader {
    private CliDocumentLoader() {}

    public static class ImportedDocuments {
        /**
         * Grouped by input file so that you can reason about the documents by their file structure if you need to
         */
        public final List<List<AnnotatedPluginDocument>> documents;
        public final ImportOutcome importOutcome;

        public ImportedDocuments(List<List<AnnotatedPluginDocument>> documents, ImportOutcome importOutcome) {
            this.documents = documents;
            this.importOutcome = importOutcome;
        }
    }
    /**
     * Load the input files. Some considerations in here are:
     * <ul>
     *     <li>Documents that were referenced by URN in the options file are left out of the returned list; all other
     *     imported documents are returned.</li>
     *     <li>Non-Geneious format files are imported directly to the DB</li>
     *     <li>Geneious-format files are imported after all conversions are completed, because we need to map all the new URNs in all of the XMLs to the new URNs when we import them</li>
     * </ul>
     * @param inputFiles The input files
     * @param urns A list of the documents that were reference by URN in the options file. URNs are also handled
     * @param optionsFile A file for which all instances of the old URNs will be replaced by the new ones.
     * @return the equivalent to the given files in the DB.
     * @throws IOException if reading or replacing URNs in the given optionsFile fails
     */
    public static LoadedDocuments loadDocuments(List<File> inputFiles, URN[] urns, @Nullable File optionsFile)
            throws IOException {
        // The import has to finish first, because the URN map used to rewrite the options file
        // comes from its outcome.
        ImportedDocuments importedDocuments = importFiles(inputFiles);
        ImportOutcome importOutcome = importedDocuments.importOutcome;
        // Stays null when there is no options file. In that case no document is excluded and every
        // imported document is returned.
        BiMap<URN, URN> urnMap = null;
        
        if(optionsFile != null) {
            urnMap = replaceUrnsInFile(importOutcome, optionsFile, urns);
        }
        List<URN> behaviouralUrns = new ArrayList<URN>();
        if(urnMap != null) {
            // The options-file URNs are old URNs, and the inverse map goes from old to new, so
            // each lookup yields the URN of the freshly imported document.
            BiMap<URN, URN> urnMapInverse = urnMap.inverse();
            for(URN documentURN : urns) {
                URN documentDbURN = urnMapInverse.get(documentURN);
                // An options URN with no imported counterpart is logged and skipped rather than
                // failing the load.
                if (documentDbURN == null) {
                    Log.error("Couldn't find new Urn for old Urn: " + documentURN + ", map was " + urnMapInverse);
                    continue;
                }
                behaviouralUrns.add(documentDbURN);
            }
        }

        List<AnnotatedPluginDocument> matches = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> nonMatches = new ArrayList<AnnotatedPluginDocument>();

        // Flattens the per-file lists in input-file order. Only the non-matching documents are
        // returned, so anything referenced from the options file is dropped from the result.
        partition(ListFromCombinationOfLists.of(importedDocuments.documents), matches, nonMatches, new Function<AnnotatedPluginDocument, Boolean>() {
            @Override
            public Boolean apply(AnnotatedPluginDocument input) {
                return behaviouralUrns.contains(input.getURN());
            }
        });
        return new LoadedDocuments(nonMatches, importOutcome);
    }

    /**
     * Returns one list per input file, in the same order as inputFiles. Non-".geneious" files are
     * imported one at a time as they are met. ".geneious" files are collected and imported
     * together in one call afterwards. Any import failure is rethrown as a RuntimeException.
     */
    public static ImportedDocuments importFiles(List<File> inputFiles) {
        List<List<AnnotatedPluginDocument>> documentsPerFile = new ArrayList<List<AnnotatedPluginDocument>>();

        WritableDatabaseService databaseService = DatabaseServices.getWritableDatabaseService();

        List<File> filesRequiringImport = new ArrayList<File>();
        List<Integer> filesRequiringImportIndices = new ArrayList<Integer>();
        int fileIndex = 0;
        for (File inputFile : inputFiles) {
            // The suffix check is case-sensitive, so "x.GENEIOUS" goes through the per-file
            // importer.
            if(inputFile.getName().endsWith(".geneious")) {
                filesRequiringImport.add(inputFile);
                filesRequiringImportIndices.add(fileIndex);
                // Placeholder that keeps positions aligned with inputFiles. It is replaced by the
                // loop after the batch import.
                documentsPerFile.add(null);
            } else {
                try {
                    documentsPerFile.add(PluginUtilities.importDocumentsToDatabase(inputFile, databaseService, ProgressListener.EMPTY));
                } catch (DocumentImportException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            fileIndex++;
        }

        List<List<AnnotatedPluginDocument>> importedGeneiousFiles = new ArrayList<List<AnnotatedPluginDocument>>();
        // The loop below assumes importedGeneiousFiles ends up with one list per entry of
        // filesRequiringImport, in the same order.
        ImportOutcome importOutcome = LocalDatabaseExporterImporter.importDocuments(filesRequiringImport,
                databaseService, null, importedGeneiousFiles, false, ProgressListener.EMPTY);
        if(!importOutcome.isSuccess()) {
            String errorMessage = importOutcome.getErrorMessage();
            Exception exception = importOutcome.getException();
            // Keeps the original exception as the cause when the outcome carries one.
            if (exception != null) {
                throw new RuntimeException(new DocumentImportException(errorMessage, exception));
            }
            throw new RuntimeException(new DocumentImportException(errorMessage));
        }

        for (int i = 0; i < filesRequiringImportIndices.size(); i++) {
            Integer index = filesRequiringImportIndices.get(i);
            documentsPerFile.set(index, importedGeneiousFiles.get(i));
        }

        return new ImportedDocuments(documentsPerFile, importOutcome);
    }
    /**
     * Replaces the URNs in some options with references to the newly imported documents.
     */
    @Nullable
    private static BiMap<URN, URN> replaceUrnsInFile(ImportOutcome importOutcome, File optionsFile, URN[] urns)
            throws IOException {
        // With no import outcome there is no URN map, so options that reference URNs cannot be
        // resolved and are rejected.
        if(importOutcome != null) {
            BiMap<URN, URN> urnMap = importOutcome.getUrnMap(); // handle URNs
            // The rewrite works on plain text, so both sides are stringified and keyed old to new.
            Map<String, String> urnStringMap = new HashMap<String, String>(urnMap.size());
            for (Map.Entry<URN,URN> e : urnMap.inverse().entrySet()) {
                //from (old) -> to (new)
                urnStringMap.put(e.getKey().toString(), e.getValue().toString());
            }
            if(optionsFile != null) {
                GeneiousServerOperationUtilities.replaceStringsInTextFile(optionsFile, urnStringMap);
            }
            return urnMap;
        } else if(urns != null && urns.length > 0) {
            throw new IllegalArgumentException("Documents are referenced by URN in options but there are no URNs from geneious format input files, exiting");
        }
        return null;
    }
    /**
     * Preserves input order. A null result from the function counts as a non-match.
     */
    private static <T> void partition(List<T> targetList, List<T> match, List<T> nonMatch, Function<T, Boolean> function) {
        for(T annotatedPluginDocument : targetList) {
            Boolean isMatch = function.apply(annotatedPluginDocument);
            if(isMatch != null && isMatch) {
                match.add(annotatedPluginDocument);
            } else {
                nonMatch.add(annotatedPluginDocument);
            }
        }
    }
}
