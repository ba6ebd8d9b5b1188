/*
 * Turns Newick text into Geneious tree documents and tells the import framework which files it
 * handles. importDocuments opens the file and passes its reader, name and last-modified date to
 * parseDocuments. parseDocuments reads all the text and parses it with the jebl Newick parser. A
 * single tree becomes one tree document that keeps the raw text as its source, while several trees
 * become one same-taxa document. Parse failures and input without trees surface as
 * DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.Tree;
import jebl.util.ProgressListener;

import org.jdom.IllegalDataException;

public class NewickDocumentImporter extends DocumentFileImporter {
    private static PluginDocument[] parseDocuments(Reader reader, String documentName, Date documentCreationDate) throws IOException, DocumentImportException {
        // The whole text is read into memory first so it can feed the parser, be stored as the
        // document source, or be quoted in an error message.
        String newickString = StringUtilities.getTextFromReader(reader, true);
        StringReader stringReader = new StringReader(newickString);
        NewickImporter importer = new NewickImporter(stringReader, true);
        try {
            List<Tree> trees;
            try {
                trees = importer.importTrees();
            } catch (ImportException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            // Text that parses but holds no tree is rejected, and the message quotes at most 100
            // characters: a 250-character file shows its first 100 followed by " [...]".
            if (trees.isEmpty()) {
                String fromPart = newickString;
                if (fromPart.length() > 100) fromPart = fromPart.substring(0, 100) + " [...]";
                throw new DocumentImportException("Newick file contains no trees; file starts with: "+fromPart);
            }
            if (trees.size() == 1) {
                DefaultTreeDocument doc = new DefaultTreeDocument(trees.get(0), documentName, null, documentCreationDate);
                try {
                    // Only the single-tree branch keeps the original Newick text. Characters the
                    // storage layer cannot hold are reported here as IllegalDataException.
                    doc.setSource("newick", newickString);
                } catch (IllegalDataException e) {
                    throw new DocumentImportException("This newick file contains characters that cannot be stored by " + Program.name() + "; these must be removed before the document can be imported.", e);
                }
                return new PluginDocument[]{doc};
            }
            DefaultSameTaxaTreesDocument doc = new DefaultSameTaxaTreesDocument(trees, documentName, documentCreationDate);
            return new PluginDocument[]{doc};
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage());
        }
    }

    public final String getFileTypeDescription() {
        return "Newick";
    }

    @Override
    public String getUniqueId() {
        return "newick";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".newick", ".tree"};
    }

    public final AutoDetectStatus tentativeAutoDetect(File file, String headerOfFile) {
        // Leading whitespace is ignored, so a header of "  ((A,B),C);" is accepted. Any header
        // whose first non-blank character is not an opening parenthesis is rejected.
        if (headerOfFile.trim().startsWith("(")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    public final void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        PluginDocument[] docs = parseDocuments(new FileReader(file), file.getName(), new Date(file.lastModified()));
        for (PluginDocument doc : docs) {
            callback.addDocument(doc);
        }
    }
}
