/*
 * Splits a NEXUS file into documents and can later re-read one block of it. importDocuments walks
 * the blocks in order and passes the latest taxa list to each data, characters or trees parse. A
 * pending alignment and tree set are merged into one phylogeny document, and a lone one is emitted
 * when a newer block of its kind replaces it or the file ends. Each document stores the whole file
 * text plus a block ordinal, which getBlock uses to skip to that block and hand the parsed result
 * to a callback.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NexusImporter;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;
import jebl.util.ProgressListener;

public class NexusDocumentImporter implements DocumentFileImporter {

    private static final String defaultExtension = ".nex";

    /**
     * Pull out one block from the file.  For example, 3rd alignment or 2nd tree block.
     * The given number of blocks is skipped first; a taxa block found there is used for the block after it.
     */
    public static void getBlock(Reader reader, int ordinal, ImportedFileOriginalText.BlockReaderCallback caller) {  // ordinal is from the position in the nexus file, not length
        try {
            NexusImporter importer = new NexusImporter(reader);            
            // Skips exactly ordinal blocks, so an ordinal of 0 starts at the first block; this
            // matches the 0-based block index that importDocuments records.
            while (ordinal > 0) {
                importer.findNextBlock();
                --ordinal;
            }
            List<Taxon> tax = null;
            NexusImporter.NexusBlock b = importer.findNextBlock();
            // When the ordinal points at a taxa block, its taxa are parsed and used for the blocks
            // read after it.
            if (b == NexusImporter.NexusBlock.TAXA) {
                tax = importer.parseTaxaBlock();
                b = importer.findNextBlock();
            }

            // need counts the kinds still wanted, for example 2 when both trees and alignments are
            // wanted; each delivered block lowers it, and further blocks are read until it reaches
            // 0.
            int need = (caller.wantTrees() ? 1:0) + (caller.wantAlign() ? 1:0);
            while (need > 0) {
                switch (b) {
                    case TREES:
                        if (caller.wantTrees()) {
                            caller.setTrees(importer.parseTreesBlock(tax));
                            --need;
                        }
                        break;
                    case DATA: case CHARACTERS:
                        if (caller.wantAlign()) {
                            caller.setAlignments(b == NexusImporter.NexusBlock.CHARACTERS ? importer.parseCharactersBlock(tax) : importer.parseDataBlock(tax));
                            --need;
                        }
                        break;
                }
                if (need > 0) b = importer.findNextBlock();
            }
        } catch (IOException e) {
            // Errors, including running out of blocks before the wanted ones appear, only trigger
            // an assertion; with assertions off, the callback simply receives nothing.
            assert false : e.getMessage();
        } catch (ImportException e) {
            assert false : e.getMessage();
        }
    }

    public static PluginDocument[] importDocuments(Reader reader, String name, Date modified)
            throws IOException, ImportException {

        List<PluginDocument> docs = new ArrayList<PluginDocument>();

        List<RootedTree> trees = null;
        List<Sequence> alignments = null;
        List<Taxon> tax = null;
        boolean theEnd = false;

        // read the whole file so its text can be stored with the documents
        String fileText = Utilities.readerToString(reader);
        reader = new StringReader(fileText);

        NexusImporter importer = new NexusImporter(reader);

        int nexusBlockNumber = -1;   // keep track of relevant NEXUS block number
        int taxaBlockNumber = -1;    // block number of the last taxa block
        while (!theEnd) {
            try {
                // Incremented before each read, so the counter equals the 0-based index of the
                // block just found; the read that hits the end of the file increments it too.
                ++nexusBlockNumber;
                NexusImporter.NexusBlock b = importer.findNextBlock();

                switch (b) {
                    case DATA: case CHARACTERS:
                        if (alignments != null) {
                            AlignmentDocumentContainingSequences d = new AlignmentDocumentContainingSequences(alignments, name, modified);
                            d.setSource("nexus", fileText, taxaBlockNumber >= 0 ? taxaBlockNumber : nexusBlockNumber);
                            docs.add(d);
                        }
                        // Receives the taxa from the latest taxa block, or null if none has been
                        // seen yet.
                        alignments = b == NexusImporter.NexusBlock.CHARACTERS ? importer.parseCharactersBlock(tax) : importer.parseDataBlock(tax);
                        break;
                    case TREES:
                        if (trees != null) {
                            DefaultTreesDocumentCompatible d = new DefaultTreesDocumentCompatible(trees, name, modified);
                            d.setSource("nexus", fileText, taxaBlockNumber >= 0 ? taxaBlockNumber : nexusBlockNumber);
                            docs.add(d);
                        }
                        trees = importer.parseTreesBlock(tax);
                        break;
                    case TAXA:
                        tax = importer.parseTaxaBlock();
                        // Once a taxa block has been seen, documents created afterwards record its
                        // index instead of their own, so getBlock re-parses the taxa before
                        // reaching the wanted block.
                        taxaBlockNumber = nexusBlockNumber;
                        break;
                    default:    // other blocks (e.g., SETS, CSETS) are ignored
                    
                }
            } catch (EOFException e) {
                // EOFException from findNextBlock is the only way this loop ends; any other
                // exception propagates to the caller.
                theEnd = true;
            }
            // Checked after every block and after the end is reached, so at most one of trees or
            // alignments is still pending when the loop exits, which is why the leftover check
            // below uses else-if.
            if (trees != null && alignments != null) { // associate alignments and trees
                DefaultPhylogenyDocument d = new DefaultPhylogenyDocument(trees, alignments,  name, null);
                d.setSource("nexus", fileText, taxaBlockNumber >= 0 ? taxaBlockNumber : nexusBlockNumber);
                docs.add(d);
                trees = null;
                alignments = null;
            }            
        }
        // trees or alignments may be left over
        if (trees != null) {
            DefaultTreesDocumentCompatible d = new DefaultTreesDocumentCompatible(trees, name, modified);
            // The minus one undoes the increment made for the final read that hit the end of the
            // file: a single trees block with no taxa is read as block 0, the read of block 1
            // fails, and ordinal 0 is stored.
            d.setSource("nexus", fileText, taxaBlockNumber >= 0 ? taxaBlockNumber : nexusBlockNumber - 1);
            docs.add(d);
        } else if (alignments != null) {
            AlignmentDocumentContainingSequences d = new AlignmentDocumentContainingSequences(alignments, name, modified);
            d.setSource("nexus", fileText, taxaBlockNumber >= 0 ? taxaBlockNumber : nexusBlockNumber - 1);
            docs.add(d);
        }
        return (PluginDocument[])docs.toArray(new PluginDocument[0]);
    }

    public String getFileTypeDescription() {
        return Utilities.fileTypeDescriptionWithExtensions("Nexus", defaultExtension);
    }

    public FilenameFilter getFilenameFilter() {
        return Utilities.simpleFileTypeFilter(defaultExtension);
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Case and leading whitespace are ignored, so text beginning "  #nexus" is accepted;
        // anything else is rejected outright rather than marked as maybe.
        return fileContentsStart.toUpperCase().trim().startsWith("#NEXUS") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public PluginDocument[] importDocuments(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        Reader reader = new FileReader(file);
        try {
            return importDocuments(reader, file.getName(), new Date(file.lastModified()));
        } catch (ImportException e) {
            throw new DocumentImportException(e.userMessage());
        }
    }
}
