/*
 * Registers the Newick importer and a Newick exporter with Geneious. The importer array is built
 * fresh on each call, while the exporter array is created once per plugin instance and returned as
 * is. The exporter writes only the first selected document. It first asks that document to export
 * itself as Newick, and if that is unavailable or reports failure, it formats the tree with jebl's
 * utilities.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Utils;
import jebl.util.ProgressListener;

public class NewickImporterExporterPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "Newick importer/exporter";
    }

    public String getDescription() {
        return "Provides Newick importing and exporting facilities";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
                new NewickDocumentImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        return exporters;
    }

    /**
     * Holds a single anonymous exporter whose unique id and file type description match the
     * importer's, so both use "newick".
     */
    private DocumentFileExporter[] exporters = new DocumentFileExporter[]{
            new DocumentFileExporter() {

                // Two signatures with count bounds of 1 and 1: one for a rooted tree document and
                // one for a phylogeny document.
                DocumentSelectionSignature[] signatures = new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1),
                        new DocumentSelectionSignature(PhylogenyDocument.class, 1, 1)};

                public String getFileTypeDescription() {
                    return "Newick";
                }

                public String getDefaultExtension() {
                    return ".newick";
                }

                @Override
                public String getUniqueId() {
                    return "newick";
                }

                public DocumentSelectionSignature[] getSelectionSignatures() {
                    return signatures;
                }

                public void export(File file, PluginDocument[] plugin, ProgressListener progress, Options options) throws IOException {
                    // Only the first element of the array is exported; any further documents are
                    // ignored.
                    PluginDocument firstDocument = plugin[0];

                    boolean tryOldExport = true;
                    // Self-export is preferred when the document reports it can produce Newick.
                    // tryOldExport stays true if it cannot, or if its export call returns false.
                    if(firstDocument instanceof ExportableDocument && ((ExportableDocument) firstDocument).canExport(ExportableDocument.Format.NEWICK)) {
                        OutputStream out = new FileOutputStream(file);
                        if (((ExportableDocument) firstDocument).export(ExportableDocument.Format.NEWICK, out)) {
                            out.close();
                            tryOldExport = false;
                        }
                    }

                    // Fall back to writing the tree directly when the document could not export itself
                    if(tryOldExport) {
                        // Opening the FileWriter replaces whatever the file already held,
                        // including any output from a self-export that returned false.
                        FileWriter writer = new FileWriter(file);
                        RootedTree newickTree = null;

                        if (firstDocument instanceof RootedTreeDocument) {
                            newickTree = ((RootedTreeDocument)firstDocument).getTree();
                        } else {
                            // A document that is not a RootedTreeDocument is taken to be a
                            // phylogeny document, as the signatures allow. Its first tree is
                            // rooted before formatting because toNewick is given a RootedTree.
                            assert(firstDocument instanceof PhylogenyDocument);
                            newickTree = Utils.rootTheTree(((PhylogenyDocument)firstDocument).getTrees().get(0));
                        }
                        String treeString = Utils.toNewick(newickTree);
                        // The terminating semicolon and a newline are appended, so "((A,B),C)" is
                        // written as "((A,B),C);\n".
                        String resultsString = treeString + ";"+ '\n';

                        writer.write(resultsString);

                        writer.close();

                    }
                }
            }
    };
}
