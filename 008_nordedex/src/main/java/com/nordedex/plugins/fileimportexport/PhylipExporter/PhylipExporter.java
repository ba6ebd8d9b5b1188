/*
 * Plugs a single PHYLIP file exporter into the host application, and it accepts exactly one
 * sequence alignment. Export first asks the alignment to write itself if it implements Exportable.
 * The jebl PHYLIPExporter, writing through a FileWriter, runs only when that call returns false or
 * the alignment is not Exportable.
 */
package com.nordedex.plugins.fileimportexport.PhylipExporter;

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

import jebl.evolution.io.PHYLIPExporter;

public class PhylipExporter extends NordedexGeneiousPlugin {

    public String getName() {
        return "PHYLIP exporter";
    }

    public String getDescription() {
        return "Provides Phylip export";
    }

    public DocumentFileExporter[] getFileExporters() {
        return new DocumentFileExporter[]{
                new DocumentFileExporter(){
                    // The arguments 1, 1 limit the exporter to a selection of exactly one
                    // SequenceAlignment, and export relies on that by reading only index 0.
                    public DocumentSelectionSignature[] selectionSignatures = {new DocumentSelectionSignature(SequenceAlignment.class, 1, 1)};

                    public String getFileTypeDescription() {
                        // The description is built from getDefaultExtension, so the advertised
                        // extension and the default one cannot drift apart.
                        return Utilities.fileTypeDescriptionWithExtensions("Phylip", new String[]{getDefaultExtension()});
                    }

                    public String getDefaultExtension() {
                        return ".phy";
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return selectionSignatures;
                    }

                    public void export(File file, PluginDocument[] pluginDocuments) throws IOException {
                        SequenceAlignment alignment = (SequenceAlignment)pluginDocuments[0];
                        boolean exported=false;
                        if(alignment instanceof Exportable) {
                            FileOutputStream fos = new FileOutputStream(file);
                            // The document's own writer gets the first chance, and its boolean
                            // result decides whether the fallback below runs.
                            exported = ((Exportable)alignment).export(Exportable.Format.PHYLIP,fos);
                            if(exported) {
                                fos.close();
                            }
                        }
                        if(!exported) {
                            // FileWriter recreates the file, so any output from an unsuccessful
                            // Exportable attempt is overwritten rather than appended to.
                            FileWriter out = new FileWriter(file);
                            PHYLIPExporter exporter = new PHYLIPExporter(out);
                            exporter.exportAlignment(alignment.getALignment());
                            out.close();
                        }
                    }
                }
        };
    }
}
