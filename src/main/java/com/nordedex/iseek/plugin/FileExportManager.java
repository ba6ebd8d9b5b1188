/*
 * Keeps a registry of file exporters and offers one shared Export action for the selected
 * documents. addExporter and removeExporter keep the exporters and exportFilters lists aligned by
 * index and reset the cached selection signatures. When the action runs, only exporters whose
 * signatures match the selection are offered in a save dialog on the Swing event thread. The
 * chosen filter is then mapped back to its exporter, which writes the file.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class FileExportManager {

  /**
   * Position i here always matches position i in exportFilters, because both lists are appended
   * and removed together.
   */
  public static List exporters = new ArrayList();
  public static List exportFilters = new ArrayList();

  public static DocumentAction exportAction = null;
  /**
   * Union of all exporters' selection signatures, built on demand; it is set to null whenever an
   * exporter is added or removed so it is rebuilt.
   */
  public static List cachedSelectionSignatures = null;

  public static void addExporter(final DocumentFileExporter exporter) {
    exporters.add(exporter);
    FileUtils.SaveFileNameFilter filter = new FileUtils.SaveFileNameFilter() {
      public final String getDescription() {
        return exporter.getFileTypeDescription();
      }

      public final boolean accept(File file, String name) {
        // Files are accepted by extension alone, using the normalised extension below.
        return name.endsWith(getDefaultExtension());
      }

      public final String getDefaultExtension() {
        String e = exporter.getDefaultExtension();
        // Adds a leading dot when missing, so an exporter returning "fasta" yields ".fasta" and
        // one returning ".fasta" is left as is.
        if(e.charAt(0) != '.') {
          e = "." + e;
        }
        return e;
      }
    };
    exportFilters.add(filter);
    cachedSelectionSignatures = null;
    
    if (exportAction == null) {
      // Created once, on the first addExporter call; later exporters are picked up through the
      // shared lists and cache.
      exportAction = new DocumentAction() {
        public GeneiousActionOptions getActionOptions() {
          return new GeneiousActionOptions("Selected Documents...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.1);
        }

        public String getHelp() {
          return null;
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
          // Walks every exporter's signatures and adds each one not already present by equals, so
          // duplicates across exporters appear once.
          if (cachedSelectionSignatures == null) {
            cachedSelectionSignatures = new ArrayList();
            for(Iterator it = exporters.iterator(); it.hasNext();) {
              DocumentFileExporter ex = (DocumentFileExporter)it.next();
              DocumentSelectionSignature[] signatures = ex.getSelectionSignatures();
              for(int j=0; j<signatures.length; j++) {
                DocumentSelectionSignature s = signatures[j];
                int index = cachedSelectionSignatures.indexOf(s);
                if (index < 0) {
                  cachedSelectionSignatures.add(s);
                }
              }
            }
          }
          return (DocumentSelectionSignature[]) cachedSelectionSignatures.toArray(new DocumentSelectionSignature[0]);
        }

        public void actionPerformed(final AnnotatedPluginDocument[] selectedDocuments) {
          final PluginDocument[] pluginDocs = new PluginDocument[selectedDocuments.length];
          Class[] classes = new Class[pluginDocs.length];
          for (int i = 0; i < pluginDocs.length; i++) {
            pluginDocs[i] = selectedDocuments[i].getDocumentOrCrash();
            classes[i] = pluginDocs[i].getClass();
          }

          final List list = new ArrayList();
          // list ends up holding only the filters of matching exporters, in registration order,
          // and is what the save dialog offers.
          for (int i=0; i<exporters.size(); i++) {
            DocumentFileExporter obj = (DocumentFileExporter) exporters.get(i);

            // Only exporters whose signatures match the selected documents (sequence counts too) are
            // offered. The filter at the same index is the one added to the list.
            if (DocumentSelectionSignature.matches(obj.getSelectionSignatures(), java.util.Arrays.asList(selectedDocuments))) {
              list.add(exportFilters.get(i));
            }
          }

          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // Runs on the Swing event thread; a null result means nothing is exported.
              FileUtils.UserSelectedFiles selectedFile = FileUtils.promptForSaveFile(list, true, null, null, "Export", null);
              if (selectedFile != null) {
                File f = selectedFile.getFiles()[0];
                int filterIndex = selectedFile.fileType();
                // fileType is a position in the reduced list, so the filter object is looked up in
                // exportFilters to recover the exporter's global index.
                int exporterIndex = exportFilters.indexOf((FileUtils.SaveFileNameFilter)list.get(filterIndex));
                DocumentFileExporter exporter = (DocumentFileExporter) exporters.get(exporterIndex);

                try {
                  // Export options come from the exporter for these documents, and
                  // ProgressListener.EMPTY means no progress is shown; an IOException shows an
                  // error message.
                  exporter.export(f, selectedDocuments, ProgressListener.EMPTY, exporter.getOptions(selectedDocuments));
                } catch(IOException e) {
                  GuiUtils.showMessage(null, "Error in saving file: " + e.getMessage(),
                                        "Unable to save file",
                                        JOptionPane.ERROR_MESSAGE);
                }
              }
            }
          });
        }
      };
      OperationManager.addDocumentAction(exportAction);
    }
  }

  /**
   * Removes at the same index from both lists and clears the signature cache; an exporter that was
   * never added only logs a warning.
   */
  public static void removeExporter(DocumentFileExporter importer) {
    int index = exporters.indexOf(importer);
    if (index == -1) {
      Logs.logWarning("trying to remove file exporter action that hasn't been added");
      return;
    }

    exporters.remove(index);
    exportFilters.remove(index);
    cachedSelectionSignatures = null;
  }
}
