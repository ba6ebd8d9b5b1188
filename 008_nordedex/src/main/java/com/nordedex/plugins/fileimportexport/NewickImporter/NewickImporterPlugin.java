/*
 * Adds Newick tree support. Imports go through a fresh NewickDocumentImporter on each call, and
 * exports come from one exporter held in a field. That exporter writes a single selected tree
 * document: it lets the document produce Newick text itself when it implements Exportable and
 * succeeds, and otherwise writes the jebl Newick string of its tree.
 */
package com.nordedex.plugins.fileimportexport.NewickImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.Exportable;
import com.nordedex.geneious.publicapi.documents.NewickDocumentImporter;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.TreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import jebl.evolution.trees.Utils;

/**
 * Provides Newick importing facilities
 *
 */
public class NewickImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Newick importer";
    }

    public String getDescription() {
        return "Provides Newick importing facilities";
    }

    /**
     * A new importer instance is handed out on each call.
     */
    public final DocumentFileImporter[] getFileImporters() {
        return new DocumentFileImporter[]{
                new NewickDocumentImporter()
        };
    }

    public final DocumentFileExporter[] getFileExporters() {
        return exporters;
    }

    /**
     * Built once per plugin instance, and getFileExporters returns this same array each time. It
     * is declared after the getter, but field initializers run during construction, before any
     * call.
     */
    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
        new DocumentFileExporter() {
            // Exactly one TreeDocument may be selected, so export handles only the first entry.
            public DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(TreeDocument.class, 1, 1)
            };

            public final String getFileTypeDescription() {
                return Utilities.fileTypeDescriptionWithExtensions("Newick", new String[]{this.getDefaultExtension()});
            }

            public final String getDefaultExtension() {
                return ".newick";
            }

            public final DocumentSelectionSignature[] getSelectionSignatures() {
                return selectionSignatures;
            }

            public final void export(File file, PluginDocument[] exportDocuments) throws IOException {
                // todo allow multiple trees to be exported
                TreeDocument document = (TreeDocument) exportDocuments[0];

                boolean exported = false;
                if(document instanceof Exportable) {
                    OutputStream out = new FileOutputStream(file);
                    // Returns false when the document will not write Newick, and the fallback
                    // below then takes over.
                    exported = ((Exportable)document).export(Exportable.Format.NEWICK, out);
                    if(exported) {
                        out.close();
                    }
                }

                if(!exported) {
                    FileWriter writer = new FileWriter(file);
                    // The tree string is ended with a semicolon and a newline, the terminator of a
                    // Newick tree; for example, "(A,B)" is written as "(A,B);" followed by a line
                    // break.
                    writer.write(Utils.toNewick(document.getTree()) + ";" + "\n");
                    writer.close();
                }

            }
        }
    };
}
