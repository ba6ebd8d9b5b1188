/*
 * Offers a single exporter that writes one sequence alignment as a MEGA file. Export first asks
 * the document to write itself if it implements Exportable. Only when that interface is absent, or
 * the call returns false, does it fall back to the jebl MEGAExporter on a FileWriter. A new
 * exporter array is built on each getFileExporters call rather than kept in a field.
 */
package com.nordedex.plugins.fileimportexport.MegaExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.Exportable;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import jebl.evolution.io.MEGAExporter;

public class MegaExporter extends NordedexGeneiousPlugin {

    public String getName() {
        return "MEGA exporter";
    }

    public String getDescription() {
        return "Provides MEGA export";
    }


    public final DocumentFileExporter[] getFileExporters() {
        return new DocumentFileExporter[]{
                new DocumentFileExporter() {
                    // Exactly one SequenceAlignment is accepted, so export relies on
                    // exportDocuments[0] being present and of that type.
                    public DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                            new DocumentSelectionSignature(SequenceAlignment.class, 1, 1)
                    };

                    public final String getFileTypeDescription() {
                        return Utilities.fileTypeDescriptionWithExtensions("MEGA", new String[]{this.getDefaultExtension()});
                    }

                    public final String getDefaultExtension() {
                        return ".meg";
                    }

                    public final DocumentSelectionSignature[] getSelectionSignatures() {
                        return selectionSignatures;
                    }

                    public final void export(File file, PluginDocument[] exportDocuments) throws IOException {
                        // todo deal with multiple documents and other file formats

                        SequenceAlignment align = (SequenceAlignment)exportDocuments[0];

                        boolean exported = false;
                        if(align instanceof Exportable) {
                            // use native methods
                            OutputStream out = new FileOutputStream(file);
                            // A false result means the document declined to produce MEGA output,
                            // which sends control to the fallback below.
                            exported = ((Exportable)align).export(Exportable.Format.MEGA, out);
                            if(exported) {
                                out.close();
                            }
                        }
                        if(!exported) {
                            // do our own thing
                            FileWriter writer = new FileWriter(file);
                            MEGAExporter exporter = new MEGAExporter(writer, null);
                            // Converts through the document's jebl alignment, so the fallback
                            // depends only on getALignment.
                            exporter.exportAlignment(align.getALignment());
                            writer.close();
                        }
                    }
                }
            };
    }
}
