/*
 * Imports Newick tree files as documents, accepting files whose text starts with an opening
 * parenthesis once leading whitespace is trimmed. Importing reads every tree in the file with a
 * jebl NewickImporter, using the user's rooting flag and internal-node label from the options. A
 * file with one tree becomes a single tree document, and a file with several trees becomes one
 * document holding all of them. Parse failures, empty files and illegal arguments all reach the
 * caller as DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

public class NewickDocumentImporter extends DocumentFileImporter {

    @Override
    public final String getFileTypeDescription() {
        return "Newick";
    }

    public String getUniqueId() {
        return "newick";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {
                ".newick",
                ".tree",
                ".dnd"
        };                                          
    }

    @Override
    public final AutoDetectStatus tentativeAutoDetect(File file, String start) {
        // Leading whitespace is ignored, so "  (A,B);" is accepted while anything else, including
        // a blank start, is rejected.
        if(start.trim().startsWith("(")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Defaults mean a rooted import with internal-node values labelled "Value".
        importDocuments(new NewickImporterOptions(), file, callback, progressListener);
    }

    public final void importDocuments(Options options, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The cast needs options built by getOptions; any other Options subclass fails here with
        // ClassCastException.
        NewickImporterOptions o = (NewickImporterOptions)options;
        PluginDocument[] result = readTrees(file, o.importAsUnrooted.getValue(), o.internalNodeLabel.getValue());
        for(PluginDocument doc : result) {
            callback.addDocument(doc);
        }
    }

    @Override
    public Options getOptions(List<File> files, ProgressListener progressListener) throws DocumentImportException {
        return new NewickImporterOptions();
    }

    private static class NewickImporterOptions extends Options {

        private final BooleanOption importAsUnrooted;
        private final StringOption internalNodeLabel;

        private NewickImporterOptions() {
            // Each option sits in its own horizontal row.
            this.beginAlignHorizontally(null, false);
            this.importAsUnrooted = this.addBooleanOption("importAsUnrooted", "Import as unrooted rather than rooted tree", false);
            this.endAlignHorizontally();
            this.beginAlignHorizontally(null, false);
            this.internalNodeLabel = this.addStringOption("internalNodeLabel", "Label for internal node values:", "Value");
            this.internalNodeLabel.setDescription("The label to assign to values attached to internal nodes.");
            this.endAlignHorizontally();
        }
    }

    private static PluginDocument[] readTrees(File file, boolean importAsUnrooted, String internalNodeLabel) throws IOException, DocumentImportException {
        FileReader fr = new FileReader(file);
        NewickImporter importer = new NewickImporter(fr, true);
        importer.setInternalNodeLabel(internalNodeLabel);
        try {
            List<Tree> foundTrees;
            try {
                foundTrees = importer.importTrees();
            } catch (ImportException e) {
                // Rewraps the parser error so callers see the importer's exception type with the
                // same message and cause.
                throw new DocumentImportException(e.getMessage(), e);
            }
            if(foundTrees.isEmpty()) {
                // The file is read a second time only to quote its start; a 250-character file
                // shows its first 100 characters followed by " [...]".
                String fileContents = FileUtilities.getTextFromFile(file);
                if(fileContents.length() > 100) {
                    fileContents = fileContents.substring(0, 100) + " [...]";
                }
                throw new DocumentImportException("Newick file contains no trees; file starts with: " + fileContents);
            }
            // The rooting flag is only passed through Utils.rootTheTree on this single-tree path;
            // the document's date comes from the file's modification time.
            if(foundTrees.size() == 1) {
                return new PluginDocument[] { new DefaultTreeDocument(Utils.rootTheTree(foundTrees.get(0), importAsUnrooted), file.getName(), null, new Date(file.lastModified())) };
            }
            // Two or more trees go into one document as parsed, with no rooting step.
            return new PluginDocument[] {
                    new DefaultSameTaxaTreesDocument(foundTrees, file.getName(), new Date(file.lastModified()))
            };
        } catch (IllegalArgumentException e) {
            // Illegal arguments from parsing or from building the documents are reported with
            // their message only, without the cause.
            throw new DocumentImportException(e.getMessage());
        } finally {
            // Runs on every exit from the try, including the exceptions thrown above, so the
            // reader is closed.
            fr.close();
        }

    }
}
