/*
 * Turns tree text that the jebl Newick parser can read into documents. The static importDocuments
 * buffers the whole input and parses every tree from it. It wraps the result in a single-tree or
 * multi-tree document that keeps the raw text under the "newick" format. The File overload opens
 * the file and delegates to it, and getTree parses only the first tree of a string.
 */
package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import jebl.evolution.io.ImportException;
import jebl.evolution.io.NewickImporter;
import jebl.evolution.trees.RootedTree;
import jebl.util.ProgressListener;

/**
 * Imports Newick, or rather any trees that NewickImporter() can read.
 */
public final class NewickDocumentImporter implements DocumentFileImporter {
    
    public static PluginDocument[] importDocuments(Reader reader, String name, Date modified)  throws IOException, ImportException {
        // The full text is read up front because it is stored in the resulting document; parsing
        // then runs on a fresh StringReader because the original reader has already been consumed.
        String fileText = Utilities.readerToString(reader);
        reader = new StringReader(fileText);
        NewickImporter newick = new NewickImporter(reader, true);
        List<RootedTree> trees = newick.importTrees();

        // One tree gives a tree document, two or more give a tree-set document stored with ordinal
        // -1, and input with no trees gives null rather than an empty array.
        if (trees.size() == 1) {
            DefaultTreeDocument t = new DefaultTreeDocument(trees.get(0), name, null, modified);
            t.setSource("newick", fileText);
            return new PluginDocument[] { t };
        } else if (trees.size() > 1) {
            DefaultTreesDocumentCompatible t = new DefaultTreesDocumentCompatible(trees, name, modified);
            t.setSource("newick", fileText, -1);
            return new PluginDocument[] { t };
        } else {
            return null;
        }
    }

    public static RootedTree getTree(String text) {
        NewickImporter newick = new NewickImporter(new StringReader(text), true);
        try {
            return (RootedTree)newick.importTrees().get(0);
        } catch (IOException e) {
        } catch (ImportException e) {
        }
        // Reached only when parsing threw IOException or ImportException; with assertions off, the
        // caller gets null.
        assert false;
        return null;
    }

    public static final String defaultExtensions[] = new String[] { ".newick", ".tree" };

    public final String getFileTypeDescription() {
        return Utilities.fileTypeDescriptionWithExtensions("Newick", defaultExtensions);
    }

    public final FilenameFilter getFilenameFilter() {
        return Utilities.simpleFileTypeFilter(defaultExtensions);
    }

    public final AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // This file type is hard to auto-detect accurately, so we only reject files that contain
        // none of the characters a tree needs ('(' or ':') and otherwise leave it open.
        if (fileContentsStart.indexOf('(') < 0 && fileContentsStart.indexOf(':') < 0) {
            return AutoDetectStatus.REJECT_FILE;
        } else {
            return AutoDetectStatus.MAYBE;
        }
    }

    public final PluginDocument[] importDocuments(File file, ProgressListener progressListener) 
                throws IOException, DocumentImportException {
        Reader reader = new FileReader(file);
        try {
            return importDocuments(reader, file.getName(), new Date(file.lastModified()));
        } catch (ImportException e) {
            // Parser errors are rethrown carrying only their message, while an IOException from
            // opening or reading the file passes through unchanged.
            throw new DocumentImportException(e.getMessage());
        }
    }

}
