/*
 * Turns NEXUS text, parsed by jebl's NexusImporter, into documents: DATA and CHARACTERS blocks
 * become alignments, TREES blocks become tree documents, and a tree list paired with a sequence
 * list becomes a phylogeny document. The Reader-based importDocuments walks blocks until an
 * EOFException, holding at most one pending tree list and one pending sequence list, and calls
 * unifyAttributes so taxa, sequences and tree nodes share attributes before each document is
 * built. The File-based importDocuments checks memory, reads through readDocuments, and hands each
 * result to the callback stamped with the file's modification date. getBlock lets a callback take
 * one alignment and/or one tree list from a chosen block.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.io.ImportException;
import jebl.evolution.io.NexusImporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.SimpleRootedTree;
import jebl.evolution.trees.Tree;
import jebl.util.Attributable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

public class NexusDocumentImporter extends DocumentFileImporter {

    /**
     * Serves both as the extensions offered to the host and as the suffixes stripped from file
     * names in readDocuments; all are lowercase because they are matched against the lowercased
     * name.
     */
    private static final String[] EXTENSIONS = new String[] {".nex", ".nx", ".nexus", ".nxs"};

    public static void getBlock(String text, int blockIndex, ImportedFileOriginalText.BlockReaderCallback blockReaderCallback) throws DocumentImportException {
        try {
            StringReader stringReader = new StringReader(text);
            NexusImporter importer = new NexusImporter(stringReader, true, text.length());

            // blockIndex counts from zero: an index of 2 skips two blocks, so the third block is
            // the one examined next.
            for(int i = blockIndex; i > 0; i--) {
                importer.findNextBlock();
            }

            List<Taxon> taxa = null;
            DistanceMatrix distances = null;

            NexusImporter.NexusBlock block = importer.findNextBlock();
            // Only a TAXA block at the chosen position is parsed; otherwise taxa stays null and
            // later blocks are parsed without a taxa list.
            if (block == NexusImporter.NexusBlock.TAXA) {
                taxa = importer.parseTaxaBlock();
                block = importer.findNextBlock();
            }

            boolean wantTrees = blockReaderCallback.wantTrees();
            boolean wantAlign = blockReaderCallback.wantAlign();

            // The two flags are read from the callback once and each is cleared only after its
            // data has been delivered, so the loop runs until every wanted kind has been handed
            // over; if the callback wants neither, no block after the first is read.
            while(wantTrees || wantAlign) {
                switch (block) {
                    case DATA:
                    case CHARACTERS:
                        // The callback is asked again here rather than relying on the local flag,
                        // so its current answer decides whether this block is parsed.
                        if(blockReaderCallback.wantAlign()) {
                            List<Sequence> sequences;
                            if (block == NexusImporter.NexusBlock.CHARACTERS) {
                                sequences = importer.parseCharactersBlock(taxa);
                            } else {
                                sequences = importer.parseDataBlock(taxa);
                            }
                            blockReaderCallback.setAlignedSequences(sequences);
                            wantAlign = false;
                        }
                        break;
                    case DISTANCES:
                        if(blockReaderCallback.wantTrees()) {
                            // Distances are held until a TREES block is parsed, and only while the
                            // callback still wants trees.
                            distances = importer.parseDistancesBlock(taxa);
                        }
                        break;
                    case TREES:
                        if(blockReaderCallback.wantTrees()) {
                            List<Tree> trees = importer.parseTreesBlock(taxa);
                            if(distances != null) {
                                // The held matrix goes onto the first tree of the list under the
                                // key "&DistanceMatrix", then is dropped so no later tree list
                                // receives it as well.
                                trees.get(0).setAttribute("&DistanceMatrix", distances);
                                distances = null;
                            }
                            blockReaderCallback.setTrees(trees);
                            wantTrees = false;
                        }
                        break;
                }
                // No further block is requested once both kinds have been delivered, so the reader
                // stops at the last block it used.
                if(wantTrees || wantAlign) {
                    block = importer.findNextBlock();
                }
            }
        } catch (IOException e) {
            // Both failure kinds go to reportImportFailure, which always throws, so getBlock never
            // returns normally after an error.
            reportImportFailure(text, e);
        } catch (ImportException e) {
            reportImportFailure(text, e);
        }
    }

    /**
     * Writes the text being imported to a temporary ".NEX" file so the user can send it along, and
     * throws a DocumentImportException naming that file's path plus the original error message; if
     * the temporary file cannot be written, the exception carries only the original message.
     * Either way the original error is kept as the cause.
     */
    private static void reportImportFailure(String importedText, Exception error) throws DocumentImportException {
        File t = null;
        try {
            t = File.createTempFile("tree", ".NEX");
            FileUtilities.writeTextToFile(t, importedText);
            String message = "NEXUS import failed; please use the Support button in the Geneious toolbar to contact us " +
                    "and send the file " + t.getAbsolutePath() + " and these details to us.\n" + error.getMessage();
            throw new DocumentImportException(message, error);
        } catch (IOException ex) {
            throw new DocumentImportException(error.getMessage(), error);
        }
    }

    public static List<PluginDocument> readDocuments(File file, ProgressListener progress) throws IOException, ImportException {
        String name = file.getName();
        // The first matching extension is removed, case-insensitively: "Primates.NEX" lowercases
        // to "primates.nex", which ends with ".nex" (4 characters), so substring(0, 12 - 4) gives
        // "Primates".
        for (String extension : EXTENSIONS) {
            if (name.toLowerCase().endsWith(extension)) {
                name = name.substring(0, name.length() - extension.length());
                break;
            }
        }
        // The file is read through a ProgressInputStream tied to the given listener, so progress
        // follows the bytes consumed.
        return importDocuments(name, new InputStreamReader(new ProgressInputStream(progress, file)));
    }

    /**
     * @param name The name given to the resulting documents.
     * @param nexusString The reader of Nexus encoded data.
     * @return List of PluginDocuments resulting from the import.
     * @throws IOException If there was trouble reading from the reader.
     * @throws ImportException If there was a parsing problem.
     */
    public static List<PluginDocument> importDocuments(String name, Reader nexusString) throws IOException, ImportException {
        List<PluginDocument> results = new ArrayList<PluginDocument>();
        List<Sequence> sequences = null;
        List<Tree> trees = null;
        NexusImporter importer;

        List<Taxon> taxa = null;

        // The loop ends only when findNextBlock or a block parser throws EOFException; any other
        // IOException or ImportException propagates to the caller.
        boolean finished = false;
        importer = new NexusImporter(nexusString, true, 0);
        while (!finished) {
            try {
                NexusImporter.NexusBlock block;
                block = importer.findNextBlock();
                switch (block) {
                    case TREES:
                        // A second TREES block arriving while an earlier tree list is still
                        // unpaired flushes that earlier list as a standalone trees document.
                        if(trees != null) {
                            unifyAttributes(sequences, trees);
                            results.add(new DefaultSameTaxaTreesDocument(trees, name, null));
                        }
                        // Parsing uses the taxa from the most recent TAXA block, or null if none
                        // has been seen yet.
                        trees = importer.parseTreesBlock(taxa);
                        for (Tree tree : trees) {
                            if (tree instanceof SimpleRootedTree) {
                                SimpleRootedTree tr = (SimpleRootedTree) tree;
                                // A rooted tree without a root node stops the whole import rather
                                // than being skipped.
                                if (tr.getRootNode() == null) {
                                    throw new ImportException("Tree has no root");
                                }
                            }
                        }
                        break;
                    case DATA:
                    case CHARACTERS:
                        // Likewise, a second DATA or CHARACTERS block flushes the unpaired earlier
                        // sequences as a standalone alignment.
                        if(sequences != null) {
                            unifyAttributes(sequences, trees);
                            results.add(SequenceUtilities.alignmentFromJeblSequences(name, sequences));
                        }
                        if (block == NexusImporter.NexusBlock.CHARACTERS) {
                            sequences = importer.parseCharactersBlock(taxa);
                        } else {
                            sequences = importer.parseDataBlock(taxa);
                        }
                        break;
                    // DISTANCES blocks produce no document in this path.
                    case DISTANCES:
                        break;
                    case TAXA:
                        taxa = importer.parseTaxaBlock();
                        break;
                }
            } catch (EOFException ex) {
                finished = true;
            }

            // Runs after every block, including the pass that hits end of file, so a tree list and
            // a sequence list are paired as soon as both are pending, and both are then cleared so
            // later blocks start fresh.
            if (trees != null && sequences != null) {
                // verify # tips == # sequences
                for (Tree tr : trees) {
                    // Every tree must have exactly one external node per sequence: a tree with 5
                    // tips beside 4 sequences raises an ImportException.
                    if (tr.getExternalNodes().size() != sequences.size()) {
                        throw new ImportException(
                                " Number of taxa in tree (" + tr.getExternalNodes().size() +
                                        ") != number of sequences (" + sequences.size() + ")");
                    }
                }
                unifyAttributes(sequences, trees);
                results.add(new DefaultPhylogenyDocument(trees, sequences, name, null, null, false));
                trees = null;
                sequences = null;
            }
        } // while not finished

        // none in single file?  Add independent alignments and trees
        unifyAttributes(sequences, trees);
        if (trees != null) {
            try {
                results.add(new DefaultSameTaxaTreesDocument(trees, name, null));
            } catch (IllegalArgumentException e) {
                throw new ImportException(e.getMessage(), e);
            }
        } else {
            if (sequences != null) {
                results.add(SequenceUtilities.alignmentFromJeblSequences(name, sequences));
            }
        }
        // Callers receive a read-only view of the documents in the order they were created.
        return Collections.unmodifiableList(results);
    }

    /**
     * Sometimes taxon descriptions, sequence descriptions and node descriptions have different attributes.  To deal with this we add all
     * attributes to a single map for each taxon and then add the resulting attributes to the sequences and trees.
     * @param sequences The sequences that contain mappings to taxa
     * @param trees the trees that contain mappings between taxa and nodes
     */
    public static void unifyAttributes(@Nullable List<Sequence> sequences, @Nullable List<Tree> trees) {
        AttributeUnifier unifier = new AttributeUnifier();

        if(trees!=null) {
            for (Tree tree : trees) {
                for (Taxon taxon : tree.getTaxa()) {
                    unifier.addAttributes(taxon, tree.getNode(taxon));
                }
            }
        }

        if(sequences != null) {
            for (Sequence sequence : sequences) {
                Taxon taxon = sequence.getTaxon();

                unifier.addAttributes(taxon, sequence);
                unifier.addAttributes(taxon, taxon);

                unifier.applyAttributes(taxon, sequence);
                unifier.applyAttributes(taxon, taxon);
            }
        }

        if(trees!=null) {
            for (Tree tree : trees) {
                for (Taxon taxon : tree.getTaxa()) {
                    unifier.applyAttributes(taxon, tree.getNode(taxon));
                }
            }
        }
    }

    /**
     * Just implements a clean abstraction used by unifyAttributes.
     */
    private static class AttributeUnifier {
        /**
         * Merged attribute name/value pairs for each taxon; taxa are told apart by Taxon's equals
         * and hashCode.
         */
        private final Map<Taxon, Map<String, Object>> attributesByTaxon = new HashMap<Taxon, Map<String, Object>>();

        /**
         * Creates the taxon's map on first use; a name already present has its value replaced by
         * the one from this source.
         */
        void addAttributes(Taxon taxon, Attributable attributes) {
            Map<String, Object> map = attributesByTaxon.get(taxon);
            if(map == null) {
                map = new HashMap<String, Object>();
                attributesByTaxon.put(taxon, map);
            }
            for (String name : attributes.getAttributeNames()) {
                map.put(name, attributes.getAttribute(name));
            }
        }

        /**
         * The taxon must already have been passed to addAttributes, because a missing map makes
         * this loop fail with a NullPointerException; unifyAttributes always adds before it
         * applies.
         */
        void applyAttributes(Taxon taxon, Attributable attributable) {
            for (Map.Entry<String, Object> entry : attributesByTaxon.get(taxon).entrySet()) {
                attributable.setAttribute(entry.getKey(), entry.getValue());
            }
        }
    }


    @Override
    public String getFileTypeDescription() {
        return "Nexus";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return EXTENSIONS;
    }

    @Override
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String text) {
        // The check ignores case and leading whitespace, so text beginning "  #nexus" is accepted;
        // any other start rejects the file.
        text=text.toUpperCase();
        if(text.trim().startsWith("#NEXUS")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Imports Taxa, Characters, Data, Trees and Distances blocks - associated ones
     *
     * @param fileToImport        the file to import
     * @param documentImportCallback receives the imported documents
     * @param progressListener    keeps watch on progress
     * @throws java.io.IOException         for i/o issues
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *                             for import problems
     */
    @Override
    public void importDocuments(File fileToImport, DocumentFileImporter.ImportCallback documentImportCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The first subtask covers scanning (30% of progress) and the second covers importing
        // (70%).
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.3, 0.7); // scanning 30%, importing 70%.
        compositeProgressListener.setMessage("Scanning file");
        // The file size is passed in whole megabytes: a 5,000,000-byte file becomes 5,000,000 /
        // 1024 / 1024 = 4.
        if(SystemUtilities.isAvailableMemoryLessThan(fileToImport.length() / 1024 / 1024)) {
            throw new DocumentImportException("There is not enough free memory to import this nexus file. Try restarting " + Geneious.getName() + " or increasing the amount of memory in the Preferences under the General tab.");
        }
        Reader reader = new InputStreamReader(new BufferedInputStream(new ProgressInputStream(compositeProgressListener, fileToImport)));
        try {
            // readDocuments opens the file again and reports through the importing subtask's share
            // of progress.
            compositeProgressListener.beginNextSubtask("Importing documents");
            try {
                // The date is taken once so every document from this file gets the same
                // modification date.
                Date lastModified = new Date(fileToImport.lastModified());
                List<PluginDocument> results = readDocuments(fileToImport, compositeProgressListener);
                for (PluginDocument d : results) {
                    AnnotatedPluginDocument generatedDocument = DocumentUtilities.createAnnotatedPluginDocument(d);
                    generatedDocument.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, lastModified);
                    documentImportCallback.addDocument(generatedDocument);
                }
            } catch (IllegalDataException e) {
                throw new DocumentImportException(
                        "This nexus file contains characters that cannot be stored. " +
                                "These characters must be removed before importing.", e);
            }
        } catch (ImportException e) {
            // import failed
            throw new DocumentImportException(e.userMessage());
        } finally {
            // The reader opened above is closed on every exit path, including the exception paths.
            reader.close();
        }
    }

}
