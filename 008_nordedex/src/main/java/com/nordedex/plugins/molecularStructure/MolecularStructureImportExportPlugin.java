/*
 * Registers one importer and one exporter per listed 3-D structure format, all driven by the
 * supportedTypes list of extension, document class and description entries. The importer accepts a
 * file whose lowercased name ends with a listed extension. It reads the file as text and builds an
 * instance of that entry's document class from the base name, the file's modification time and the
 * contents. Each exporter is bound to one entry and writes the structure text of the single
 * selected document back out. The importer finds its entry through findSupportedTypeIndex, so the
 * list order and its extensions decide which class handles a file.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.sequence.structure.CmlDocument;
import com.nordedex.geneious.publicapi.sequence.structure.DefaultMolecularStructureDocument;
import com.nordedex.geneious.publicapi.sequence.structure.GprDocument;
import com.nordedex.geneious.publicapi.sequence.structure.HinDocument;
import com.nordedex.geneious.publicapi.sequence.structure.MolDocument;
import com.nordedex.geneious.publicapi.sequence.structure.MolecularStructure;
import com.nordedex.geneious.publicapi.sequence.structure.NwoDocument;
import com.nordedex.geneious.publicapi.sequence.structure.PdbDocument;
import com.nordedex.geneious.publicapi.sequence.structure.XyzDocument;
import com.nordedex.geneious.publicapi.utilities.Utilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

public class MolecularStructureImportExportPlugin extends NordedexGeneiousPlugin {
    public String getName() {

        return "3-D structure importer and exporter";
    }

    public String getDescription() {
        return "Provides importing and exporting support for a variety of 3-D structure file formats";
    }


    /**
     * Filled once per plugin instance by the initializer block below. The importer and exporters
     * only read the entries, and an entry's position is the index that findSupportedTypeIndex
     * hands back.
     */
    private List supportedTypes = new ArrayList();
    {
        supportedTypes.add(new SupportedType() {
            {
                documentClass = PdbDocument.class;
                extension = ".pdb";
                description = "pdb 3-D structure documents";
            }
        });
        supportedTypes.add(new SupportedType() {
            {
                documentClass = MolDocument.class;
                extension = ".mol";
                description = "mol 3-D structure documents";
            }
        });
        supportedTypes.add(new SupportedType() {
            {
                documentClass = XyzDocument.class;
                extension = ".xyz";
                description = "xyz 3-D structure documents";
            }
        });
        supportedTypes.add(new SupportedType() {
            {
                documentClass = CmlDocument.class;
                extension = ".cml";
                description = "cml 3-D structure documents";
            }
        });
        supportedTypes.add(new SupportedType() {
            {
                documentClass = GprDocument.class;
                extension = ".gpr";
                description = "ghemical 3-D structure documents";
            }
        });
        supportedTypes.add(new SupportedType() {
            {
                documentClass = HinDocument.class;
                extension = ".hin";
                description = "hin 3-D structure documents";
            }
        });
        supportedTypes.add(new SupportedType() {
            {
                documentClass = NwoDocument.class;
                extension = ".nwo";
                description = "nwchem 3-D structure documents";
            }
        });
    }

    /**
     * Returns the position of the first entry whose extension ends the lowercased name, or -1 when
     * none does. For example, "1ABC.PDB" becomes "1abc.pdb", matches ".pdb" and gives 0. Because
     * matching is by suffix, list order would decide between two extensions where one ends the
     * other.
     */
    private int findSupportedTypeIndex(String filename) {
        String lowercase = filename.toLowerCase();
        for(Object o : supportedTypes) {
            SupportedType st = (SupportedType) o;
            if (lowercase.endsWith(st.extension)) {
                return supportedTypes.indexOf(st);
            }
        }
        return -1;
    }


    public final DocumentFileImporter[] getFileImporters() {
        DocumentFileImporter importer = new DocumentFileImporter() {
            // Joins all listed extensions, in list order, into one description for the single
            // importer.
            public final String getFileTypeDescription() {
                String[] exts = new String[supportedTypes.size()];
                int i = 0;
                for(Object j : supportedTypes) {
                    exts[i++] = ((SupportedType) j).extension;
                }
                return Utilities.fileTypeDescriptionWithExtensions("3-D structure documents", exts);
            }


            public final FilenameFilter getFilenameFilter() {
                FilenameFilter filter = new FilenameFilter() {
                    public final boolean accept(File directory, String name) {
                        if (findSupportedTypeIndex(name) >= 0) return true;
                        return false;
                    }
                };
                return filter;
            }


            // Answers MAYBE for every file, whatever its name or content.
            public final AutoDetectStatus tentativeAutoDetect(File file, String s) {
                return AutoDetectStatus.MAYBE;
            }


            // The file is read before its extension is checked, and an unlisted name yields an
            // empty array. For a listed name, the entry's class is built by reflection through its
            // no-argument constructor and must be a DefaultMolecularStructureDocument, or the cast
            // fails.
            public final PluginDocument[] importDocuments(File contentFile, ProgressListener progressListener) throws DocumentImportException {
                List results = new ArrayList();
                String contents = Utils.readTextFile(contentFile);
                String prefix = Utils.getBaseName(contentFile);
                // File.lastModified gives 0 when the time cannot be read, which becomes a Date at
                // the epoch.
                long fileTimestamp = contentFile.lastModified();
                Date documentTimestamp = new Date(fileTimestamp);
                int importerIndex = findSupportedTypeIndex(contentFile.getName());
                if (importerIndex >= 0) {
                    DefaultMolecularStructureDocument doc;
                    SupportedType st = (SupportedType) supportedTypes.get(importerIndex);
                    try {
                        doc = (DefaultMolecularStructureDocument) st.documentClass.newInstance();
                        doc.setDefaultValues(prefix, documentTimestamp, contents);
                    }
                    catch (InstantiationException e) {
                        throw new DocumentImportException(e.getMessage());
                    }
                    catch (IllegalAccessException e) {
                        throw new DocumentImportException(e.getMessage());
                    }
                    results.add(doc);
                }
                return (PluginDocument[]) results.toArray(new PluginDocument[0]);
            }
        };
        return new DocumentFileImporter[]{importer};
    }


    public final DocumentFileExporter[] getFileExporters() {
        List results = new ArrayList();
        // Each pass captures its own final entry, so every exporter reports and matches only its
        // own format.
        for(Object o : supportedTypes) {
            final SupportedType supportedType = (SupportedType) o;
            DocumentFileExporter exporter = new DocumentFileExporter() {
                // Ties this exporter to its entry's document class; export reads only document[0].
                public DocumentSelectionSignature[] signatures = {new DocumentSelectionSignature(supportedType.documentClass, 1, 1)
                };

                @Override
                public final String getFileTypeDescription() {
                    // Yields, for example, "pdb 3-D structure documents(*.pdb)" for the first
                    // entry.
                    return supportedType.description + "(*" + supportedType.extension + ")";
                }


                public final String getDefaultExtension() {
                    return supportedType.extension;
                }


                public final DocumentSelectionSignature[] getSelectionSignatures() {
                    return signatures;
                }


                public final void export(File destinationFile, PluginDocument[] document) throws IOException {
                    // The document must also implement MolecularStructure, whose getStructure text
                    // is written unchanged in the platform default encoding.
                    MolecularStructure doc = (MolecularStructure) (document[0]);
                    String outputString = doc.getStructure();
                    FileWriter outputStream = new FileWriter(destinationFile);
                    outputStream.write(outputString);
                    outputStream.close();
                }
            };
            results.add(exporter);
        }
        return (DocumentFileExporter[]) results.toArray(new DocumentFileExporter[0]);
    }


    static class SupportedType {
        /**
         * Class the importer instantiates and the exporter's signature names. It needs a
         * no-argument constructor and must extend DefaultMolecularStructureDocument.
         */
        public Class documentClass;
        // shown together with the extension in the exporter's file type description
        public String description;

        // file name suffix including the leading dot, matched against lowercased file names
        public String extension;
    }
}
