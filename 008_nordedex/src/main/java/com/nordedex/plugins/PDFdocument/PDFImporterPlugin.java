/*
 * Adds PDF support to the host application. It registers a PDF document type, an importer that
 * turns a .pdf file into a PDFPluginDocument, and an exporter that writes a selected PDF document
 * back to disk and can pass it to an external viewer. On import, the file goes to the
 * PDFPluginDocument constructor, which parses it with PDFBox. On export, the document writes its
 * own bytes through the Exportable interface that PDFPluginDocument implements. Each
 * getFileImporters call builds a new importer array, while the exporter array is created once per
 * plugin instance and returned every time.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.Exportable;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.Utilities;
import com.nordedex.utilities.GuiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;

import jebl.util.ProgressListener;

public class PDFImporterPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "PDF importer";
    }

    public String getDescription() {
        return "Imports PDF documents";
    }

    public final DocumentFileImporter[] getFileImporters() {
        return new DocumentFileImporter[] {
                new DocumentFileImporter() {

                    public final String getFileTypeDescription() {
                        return Utilities.fileTypeDescriptionWithExtensions("PDF", new String[] {".pdf"});
                    }

                    public final FilenameFilter getFilenameFilter() {
                        return Utilities.simpleFileTypeFilter(".pdf");
                    }


                    @Override
                    public final AutoDetectStatus tentativeAutoDetect(File file, String firstTenKB) {
                        // The file is accepted only when its first ten KB begin with the PDF
                        // header marker "%PDF-". A file with any bytes before that marker is
                        // rejected even if its name ends in .pdf.
                        if(firstTenKB.startsWith("%PDF-")) {
                            return AutoDetectStatus.ACCEPT_FILE;
                        }
                        else {
                            return AutoDetectStatus.REJECT_FILE;
                        }
                    }

                    public final PluginDocument[] importDocuments(File file, ProgressListener progressListener)
                            throws IOException {
                        // Each file yields exactly one document, and any IOException raised while
                        // the constructor loads the file propagates to the caller.
                        return new PluginDocument[] {new PDFPluginDocument(file)};
                    }
                }
        };
    }

    public DocumentType[] getDocumentTypes() {
        // Links the "PDF" label and icon to PDFPluginDocument, the class the importer produces.
        return new DocumentType[] {
                new DocumentType("PDF", PDFPluginDocument.class, GuiUtils.getIcon("pdfDocument.png")) };
    }

    public final DocumentFileExporter[] getFileExporters() {
        return fileExporters;
    }

    private DocumentFileExporter[] fileExporters = new DocumentFileExporter[] {
            new DocumentFileExporterAndExternalViewer() {

                // Limits the exporter to a selection of exactly one PDFPluginDocument, which is
                // why export reads only pluginDocuments[0].
                private final DocumentSelectionSignature[] selectionSignatures =
                        new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(PDFPluginDocument.class, 1, 1)};

                public final String getFileTypeDescription() {
                    return Utilities.fileTypeDescriptionWithExtensions("PDF", new String[] {getDefaultExtension()});
                }

                public final String getDefaultExtension() {
                    return ".pdf";
                }

                public final DocumentSelectionSignature[] getSelectionSignatures() {
                    return selectionSignatures;
                }

                public final void export(File file, PluginDocument[] pluginDocuments)
                        throws IOException {

                    PluginDocument pluginDocument;
                    Exportable exportable;
                    OutputStream out;
                    boolean success;

                    // The file is opened and written only when the first document is Exportable
                    // and reports PDF support. Otherwise the method returns without creating the
                    // file.
                    if ((pluginDocument = pluginDocuments[0]) instanceof Exportable &&
                            (exportable = (Exportable)pluginDocument).canExport(Exportable.Format.PDF)) {
                        out = new FileOutputStream(file);
                        if((success = exportable.export(Exportable.Format.PDF, out))) {
                            out.close();
                        }
                    }
                }

                // Gives the environment variable name tied to the external PDF viewer, and
                // defaultLinuxViewers below gives the program names offered as Linux defaults.
                public final String viewerAppEnvironmentVariableName() {
                    return "PDFViewer";
                }

                public final String[] defaultLinuxViewers() {
                    return new String[] {"kpdf", "evince"};
                }
            }
    };
}
