/*
 * Imports files into the local database for command-line runs and returns the documents created.
 * Files ending in .geneious go through LocalDatabaseExporterImporter; other files go through
 * PluginUtilities in importFiles, or through FileImporterManager in importDocumentsWithAction.
 * importFiles can also rewrite old URNs in a given XML file to the URNs assigned on import, using
 * the URN map of the single .geneious import, and then leaves the selected URNs' documents out of
 * its result. importDocumentsWithAction instead tags every document with its folder path and class
 * name and saves it.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.common.logging.GeneiousLog;
import com.nordedex.geneious.common.privateapi.DatabaseServices;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class DocumentImporter {

    /**
     * Holds a document's folder path relative to the local database, written by setRelativePath.
     */
    private
    static DocumentField relativePathField = new DocumentField("Relative Path", "The relative path of this document against the root database service it resides in", "rootDatabaseRelativePath", String.class, true, false);
    /**
     * Holds the fully qualified class name of the document, written by setDocumentClass.
     */
    private static DocumentField documentClassField = new DocumentField("Document Class", "", "documentClass", String.class, false, false);

    /**
     * Only static helpers, so this class is not instantiated.
     */
    private DocumentImporter() {
    }

    /**
     * Fails if more than one .geneious file is given, or if selected URNs come with an XML file
     * but no .geneious file. Without the XML file the selected URNs are ignored and every imported
     * document is returned.
     */
    public static ImportOutcome importFiles(List<File> inputFiles, URN[] selectedUrns, @Nullable File systemGeneratedXml) throws IOException {

        ImportBatch importBatch = importFilesToDatabase(inputFiles);
        LocalImportResult importResult = importBatch.result;
        BiMap<URN, URN> newUrns = null;
        if(systemGeneratedXml != null) {
            newUrns = replaceUrns(importResult, systemGeneratedXml, selectedUrns);
        }

        List<URN> modifiedUrns = new ArrayList<URN>();
        if(newUrns != null) {
            // replaceUrns returns the map keyed by new URNs. Inverting it gives old to new, so
            // each selected (old) URN looks up its new one.
            newUrns = newUrns.inverse();
            for(URN selectedUrn : selectedUrns) {
                URN modifiedUrn = newUrns.get(selectedUrn);
                if(modifiedUrn == null) {
                    // A selected URN missing from the map is logged and skipped, so its document
                    // stays in the returned list.
                    GeneiousLog.logError("Couldn't find new Urn for old Urn: " + selectedUrn + ", map was " + newUrns);
                }
                else {
                    modifiedUrns.add(modifiedUrn);
                }
            }
        }

        // Only the documents whose URNs are not among the selected URNs are returned
        List<AnnotatedPluginDocument> matchingDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> nonMatchingDocs = new ArrayList<AnnotatedPluginDocument>();
        // The lists from all input files are viewed as one combined list for partitioning.
        partition(ListFromCombinationOfLists.of(importBatch.documentLists),
                matchingDocuments,
                nonMatchingDocs,
                new Function<AnnotatedPluginDocument, Boolean>() {
                    @Override
                    public Boolean apply(AnnotatedPluginDocument input) {
                        return modifiedUrns.contains(input.getURN());
                    }
                });

        return new ImportOutcome(nonMatchingDocs, importResult);
    }

    /**
     * Imports files in order. A failed .geneious import or any importer exception becomes a
     * RuntimeException that stops the remaining files, with no rollback of earlier imports done
     * here. The result keeps the one .geneious LocalImportResult, or null when none was given.
     */
    private static ImportBatch importFilesToDatabase(List<File> inputFiles) {
        List<List<AnnotatedPluginDocument>> documentLists = new ArrayList<List<AnnotatedPluginDocument>>();
        WritableDatabaseService db = DatabaseServices.getLocalDatabase();
        LocalImportResult importResult = null;
        for(File f : inputFiles) {
            if(f.getName().endsWith(".geneious")) {
                // A second .geneious file is rejected because ImportBatch keeps only one URN map.
                if(importResult != null) {
                    throw new IllegalStateException("Can't import multiple '.geneious' format files. The ImportedFilesAndGeneiousInfo structure urn maps are not compatible with files that may use the same URN. Consider using importDocumentsFromFiles instead.");
                }
                List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
                importResult = LocalDatabaseExporterImporter.importDatabaseFile(f, db, null, documents, false, ProgressListener.EMPTY);
                if(!importResult.isSuccessful()) {
                    throw new RuntimeException(importResult.getError());
                }
                documentLists.add(documents);
            }
            else {
                try {
                    documentLists.add(PluginUtilities.importDocumentsToDatabase(f, db, ProgressListener.EMPTY));
                } catch (DocumentImportException | IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return new ImportBatch(documentLists, importResult);
    }

    /**
     * Same as importDocumentsWithAction with AskUser as the sequence-list action.
     */
    public static List<List<AnnotatedPluginDocument>> importDocuments(List<File> inputFiles) {
        return importDocumentsWithAction(inputFiles, SequenceListBuilder.CreateSequenceListAction.AskUser);
    }

    /**
     * Imports the documents from the given files, passing the given {@link SequenceListBuilder.CreateSequenceListAction}
     * to the importer, and records each document's relative path and document class in its fields.
     */
    public static List<List<AnnotatedPluginDocument>> importDocumentsWithAction(List<File> inputFiles, SequenceListBuilder.CreateSequenceListAction createSequenceListAction) {
        List<List<AnnotatedPluginDocument>> documentLists = new ArrayList<List<AnnotatedPluginDocument>>();
        WritableDatabaseService db = DatabaseServices.getLocalDatabase();
        for(File f : inputFiles) {
            List<AnnotatedPluginDocument> documents;
            // Unlike importFilesToDatabase, any number of .geneious files is allowed here, since
            // no URN map is kept.
            if(f.getName().endsWith(".geneious")) {
                documents = new ArrayList<AnnotatedPluginDocument>();
                LocalImportResult importResult = LocalDatabaseExporterImporter.importDatabaseFile(f, db, null, documents, false, ProgressListener.EMPTY);
                if(!importResult.isSuccessful()) {
                    throw new RuntimeException(importResult.getError());
                }
            }
            else {
                try {
                    documents = FileImporterManager.importFiles(Collections.singletonList(f), db, createSequenceListAction);
                } catch (DocumentImportException | DatabaseServiceException e) {
                    throw new RuntimeException(e);
                }
            }
            // Each field change is saved right away, so every document is saved twice.
            for(AnnotatedPluginDocument document : documents) {
                setRelativePath(document, db);
                setDocumentClass(document);
            }
            documentLists.add(documents);
        }
        return documentLists;
    }

    private static void setRelativePath(AnnotatedPluginDocument document, WritableDatabaseService db) {
        // e.g. database path /Local and document folder /Local/Runs/A give Runs/A, while a
        // document in the root folder gets an empty path.
        String documentFullPath = document.getDatabase().getFullPath();
        String databaseFullPath = db.getFullPath();
        String relativePath = Paths.get(databaseFullPath).relativize(Paths.get(documentFullPath)).toString();
        // Use forward slashes as the separator on every platform
        relativePath = relativePath.replace('\\', '/');
        document.setFieldValue(relativePathField, relativePath);
        document.save();
    }

    private static void setDocumentClass(AnnotatedPluginDocument document) {
        document.setFieldValue(documentClassField, document.getDocumentClass().getName());
        document.save();
    }

    @Nullable
    private static BiMap<URN, URN> replaceUrns(LocalImportResult importResult, File systemGeneratedXml, URN[] selectedUrns) throws IOException {
        // importResult is null when no .geneious file was imported.
        BiMap<URN, URN> newUrns = null;
        if(importResult != null) {
            newUrns = importResult.getUrnMap();
            // Maps each old URN string to its new URN string, the form replaceStringsInTextFile
            // takes to rewrite the XML file.
            Map<String, String> repMap = new HashMap<String, String>(newUrns.size());
            BiMap<URN, URN> oldToNewUrns = newUrns.inverse();
            for(Map.Entry<URN, URN> urnEntry : oldToNewUrns.entrySet()) {
                repMap.put(urnEntry.getKey().toString(), urnEntry.getValue().toString());
            }

            if(systemGeneratedXml != null) {
                GeneiousServerOperationUtilities.replaceStringsInTextFile(systemGeneratedXml, repMap);
            }
        }
        else {
            // With no URN map, URNs referenced by the options cannot be translated, so the run is
            // refused.
            if(selectedUrns != null && selectedUrns.length > 0) {
                throw new IllegalArgumentException("Documents are referenced by URN in options but there are no URNs from geneious format input files, exiting");
            }
        }
        return newUrns;
    }

    /**
     * A null predicate result counts as no match, so a predicate returning null sends every item
     * to doNotMatchPredicate.
     */
    private static <T> void partition(List<T> input, List<T> matchesPredicate, List<T> doNotMatchPredicate, Function<T, Boolean> predicate) {
        for(T t : input) {
            Boolean result = predicate.apply(t);
            if(result != null && result) {
                matchesPredicate.add(t);
            }
            else {
                doNotMatchPredicate.add(t);
            }
        }
    }

    /**
     * Pairs each input file's document list, in input order, with the result of the one .geneious
     * import, or null if there was none.
     */
    public static class ImportBatch {
        public final List<List<AnnotatedPluginDocument>> documentLists;
        public final LocalImportResult result;

        public ImportBatch(List<List<AnnotatedPluginDocument>> documentLists, LocalImportResult result) {
            this.documentLists = documentLists;
            this.result = result;
        }
    }
}
