/*
 * Holds the batch export settings: a format choice listing every installed exporter, a target
 * folder and a file extension, and maps each document to its output file. The constructor rejects
 * selections with repeated document names, since names become file names. A change listener keeps
 * the extension in step with the chosen format until the user edits it. BatchExportOperation reads
 * getExporter, getFolder, getFileName and getFile after the options are set.
 */
package com.nordedex.plugins.fileimportexport.batchexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;

import org.virion.jam.util.SimpleListener;

public class BatchExportOptions extends Options {
    private final ComboBoxOption<FormatOptionValue> fileFormatOption;
    private final FileSelectionOption folderOption;
    private final StringOption extensionOption;

    public BatchExportOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        Set<String> names = new HashSet<String>();
        for (AnnotatedPluginDocument document : documents) {
            // HashSet.add returns false for a name already seen; two documents called seq1 would
            // otherwise both write seq1 plus the extension.
            if (!names.add(document.getName())) {
                throw new DocumentOperationException("Can't batch export these documents because their names are not unique. " + document.getName() + " is duplicated.");
            }
        }
        List<AnnotatedPluginDocument> docList = Arrays.asList(documents);
        List<FormatOptionValue> fileFormats = new ArrayList<FormatOptionValue>();
        // Every exporter is listed, but FormatOptionValue disables those that cannot take each
        // selected document.
        for (DocumentFileExporter exporter : PluginUtilities.getDocumentFileExporters()) {
            fileFormats.add(new FormatOptionValue(exporter, docList));
        }

        fileFormatOption = addComboBoxOption("fileFormat", "File Format:", fileFormats, fileFormats.get(0));

        // The default is a Batch Export folder on the Desktop under the home directory, or
        // directly under home when there is no Desktop folder.
        String defaultExportFolder = System.getProperty("user.home") + File.separator + "Desktop";
        if(!new File(defaultExportFolder).exists()) {
            defaultExportFolder = System.getProperty("user.home");
        }
        defaultExportFolder += File.separator + "Batch Export";
        folderOption = addFileSelectionOption("folder", "Export to Folder:", defaultExportFolder);
        folderOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        extensionOption = addStringOption("extension", "Extension:", "");
        // Holds the format selected before the current change; it is null only before the first
        // listener call.
        final AtomicReference<FormatOptionValue> lastFormat = new AtomicReference<FormatOptionValue>();
        SimpleListener formatListener = new SimpleListener() {
            public void objectChanged() {
                // Overwrites the extension only on the first call or when it still equals the
                // previous format's default, so a typed-in extension survives format changes. For
                // example, switching from a format whose default is fasta to one whose default is
                // gb changes fasta to gb, but a typed txt stays txt.
                if(lastFormat.get() == null || lastFormat.get().getExporter().getDefaultExtension().equals(extensionOption.getValue())) {
                    extensionOption.setValue(fileFormatOption.getValue().getExporter().getDefaultExtension());                    
                }
                lastFormat.set(fileFormatOption.getValue());
            }
        };
        fileFormatOption.addChangeListener(formatListener);
        // Called once directly so the extension starts at the initially selected format's default.
        formatListener.objectChanged();
    }

    public File getFile(AnnotatedPluginDocument document) {
        String fileName = getFileName(document);
        // Illegal characters in the name are replaced with underscores, and the result is resolved
        // inside the chosen folder.
        return new File(folderOption.getValue(), FileUtilities.getLegalFileName(fileName, "_"));
    }

    public String getFileName(AnnotatedPluginDocument document) {
        String documentName = document.getName();
        String extension = extensionOption.getValue();
        // An empty extension leaves the name unchanged. Otherwise a leading dot is added if
        // missing, and the extension is appended only when absent: with extension fa, seq1 becomes
        // seq1.fa and seq1.fa stays as it is.
        if(extension.length() == 0) {
            return documentName;
        }
        if(!extension.startsWith(".")) {
            extension = "." + extension;
        }
        if(!documentName.endsWith(extension)) {
            documentName += extension;
        }
        return documentName;
    }

    public DocumentFileExporter getExporter() {
        return fileFormatOption.getValue().getExporter();
    }

    public File getFolder() {
        return new File(folderOption.getValue());
    }

    @Override
    public String verifyOptionsAreValid() {
        // Rejects a value with no path separator, such as a bare folder name typed without a
        // parent path.
        if(!folderOption.getValue().contains(File.separator)) {
            return "<html><b>Path to folder not specified.</b><br><br>Set the location of the folder by typing a full path or clicking the Browse button.</html>";
        }
        return null;
    }

    /**
     * Combo box entry whose id is the exporter's unique id and whose label is its file type
     * description.
     */
    private static final class FormatOptionValue extends OptionValue {
        private final DocumentFileExporter exporter;

        private FormatOptionValue(DocumentFileExporter exporter, List<AnnotatedPluginDocument> docs) {
            super(exporter.getUniqueId(), exporter.getFileTypeDescription(), null, isEnabled(exporter, docs));
            this.exporter = exporter;
        }

        /**
         * True only when the exporter's selection signatures accept each document on its own,
         * since each document is exported to a separate file.
         */
        private static boolean isEnabled(DocumentFileExporter exporter, List<AnnotatedPluginDocument> docs) {
            for (AnnotatedPluginDocument doc : docs) {
                if (!DocumentSelectionSignature.matches(exporter.getSelectionSignatures(), Collections.singletonList(doc))) {
                    return false;
                }
            }
            return true;
        }

        public String getDefaultExtension() {
            return exporter.getDefaultExtension();
        }

        public DocumentFileExporter getExporter() {
            return exporter;
        }
    }
}
