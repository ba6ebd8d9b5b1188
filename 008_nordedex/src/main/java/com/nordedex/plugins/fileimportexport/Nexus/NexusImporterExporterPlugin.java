/*
 * Adds Nexus support. Imports go through a fresh NexusDocumentImporter on each call, and one
 * exporter held in a field writes either a single sequence alignment or a single compatible tree
 * set. For an alignment it first tries the document's own Nexus export through Exportable. A tree
 * set, or an alignment that declines, is written with the jebl NexusExporter instead, sequences
 * first and then trees. The same exporter array is returned on every call.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.CompatibleTreeSetDocument;
import com.nordedex.geneious.publicapi.documents.Exportable;
import com.nordedex.geneious.publicapi.documents.NexusDocumentImporter;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jebl.evolution.io.NexusExporter;

/**
 * Provides Nexus importing/exporting facilities
 *
 */
public class NexusImporterExporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Nexus importer";
    }

    public String getDescription() {
        return "Provides Nexus importing/exporting facilities";
    }

    public final DocumentFileImporter[] getFileImporters() {
        return new DocumentFileImporter[]{
                new NexusDocumentImporter()
        };
    }

    public final DocumentFileExporter[] getFileExporters() {
        return exporters;
    }

    private DocumentFileExporter[] exporters = new DocumentFileExporter[] {
        new DocumentFileExporter() {
            // Two signatures: the selection is one alignment or one tree set, and export looks
            // only at the first document.
            public DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                    new DocumentSelectionSignature(SequenceAlignment.class, 1, 1),
                    new DocumentSelectionSignature(CompatibleTreeSetDocument.class, 1, 1)
            };

            public final String getFileTypeDescription() {
                return Utilities.fileTypeDescriptionWithExtensions("Nexus", new String[]{this.getDefaultExtension()});
            }

            public final String getDefaultExtension() {
                return ".nex";
            }

            public final DocumentSelectionSignature[] getSelectionSignatures() {
                return selectionSignatures;
            }

            public final void export(File file, PluginDocument[] exportDocuments) throws IOException {
                // todo deal with multiple documents and other file formats

                SequenceAlignment align = null;

                // align stays null for a tree set, which also makes the instanceof test below
                // false and sends tree sets straight to the fallback.
                if(exportDocuments[0] instanceof SequenceAlignment) {
                    align = (SequenceAlignment)exportDocuments[0];
                }

                boolean exported = false;
                if(align instanceof Exportable) {
                    // use native methods
                    OutputStream out = new FileOutputStream(file);
                    // A false result means the alignment declined to produce Nexus output, and the
                    // fallback writes it instead.
                    exported = ((Exportable)align).export(Exportable.Format.NEXUS, out);
                    if(exported) {
                        out.close();
                    }
                }
                if(!exported) {
                    // do our own thing
                    FileWriter writer = new FileWriter(file);
                    NexusExporter exporter = new NexusExporter(writer);
                    if(align != null) {
                        // The sequences are copied into an ArrayList before they are handed to the
                        // exporter.
                        exporter.exportSequences(new ArrayList<>(align.getALignment().getSequences()));
                    }
                    if(exportDocuments[0] instanceof CompatibleTreeSetDocument) {
                        exporter.exportTrees(((CompatibleTreeSetDocument)exportDocuments[0]).getTrees());
                    }
                    writer.close();
                }
            }
        }
    };
}
