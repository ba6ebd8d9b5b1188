/*
 * Keeps a registry of file importers and turns chosen or dropped files into imported documents.
 * addImporter and removeImporter keep the importers list and the importFilters list aligned by
 * index, and the first importer added also registers one shared Import action that prompts for
 * files and calls importFiles. importFiles picks an importer for each file from the chosen filter,
 * from filename and content detection, or by asking the user. It then either queues the file for
 * an internal importer or parses it at once with a plugin importer. A background thread stores
 * everything in a repository, or in the temporary service, and shows the results in the selected
 * service panel.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.AnnotatedDocument;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.repository.Repository;
import com.nordedex.core.repository.RepositoryException;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.core.GeneiousAction;
import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.GetAnnotatedDocument;
import com.nordedex.geneious.publicapi.plugin.SpecialDocumentFileImporter;
import com.nordedex.iseek.application.ActionsManager;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.InternalDocumentFileImporter;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.plugins.local.LocalDatabaseService;
import com.nordedex.plugins.local.TemporaryDatabaseService;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

public final class FileImporterManager {

  /**
   * Holds the registered DocumentFileImporter objects; position i here always matches position i
   * in importFilters, because both lists are appended and removed together.
   */
  private static final List importers = new ArrayList();
  /**
   * One LoadFileNameFilter per importer, in the same order, so a filter index chosen in a file
   * dialog is also an index into importers.
   */
  private static final List importFilters = new ArrayList();

  /**
   * Created once, on the first addImporter call, and shared by all later importers; it reads the
   * filter list afresh each time it runs.
   */
  private static GeneiousAction importAction = null;
  /**
   * Remembers the filter index of the last import so the next file dialog can preselect it; it is
   * -1 before any import and after a drop import, which always reports -1.
   */
  private static int importTypeIndex = -1;

  public static void addImporter(final DocumentFileImporter importer) {
    importers.add(importer);
    // The filter only delegates its description and its accept test to the importer, so it stays
    // in step with whatever the importer reports at dialog time.
    FileUtils.LoadFileNameFilter filter = new FileUtils.LoadFileNameFilter() {
      public final String getDescription() {
        return importer.getFileTypeDescription();
      }

      public final boolean accept(File file, String name) {
        return importer.getFilenameFilter().accept(file, name);
      }
    };
    importFilters.add(filter);

    if (importAction == null) {
      // Built only when no action exists yet, so registering further importers widens the file
      // dialog's filter list without adding more menu entries.
      importAction = new GeneiousAction("From File ...", null, GeneiousActionOptions.MenuLocation.Import, 0.1, false) {
        @Override
        public final void actionPerformed(ActionEvent e) {
          // A caller can pass files it already has by making the event source a UserSelectedFiles;
          // any other source opens the import file dialog with every registered filter and the
          // last used type preselected.
          FileUtils.UserSelectedFiles selectedFiles = e.getSource() instanceof FileUtils.UserSelectedFiles
                  ? (FileUtils.UserSelectedFiles) e.getSource()
                  : FileUtils.selectFilesToImport(getImportFilters(), getImportTypeIndex(), true);
          importFiles(selectedFiles,null);
        }
      };
      ActionsManager.addAction(importAction);
    }
  }

    /**
     * Runs on the calling thread up to the point of storage: it resolves an importer per file,
     * showing dialogs where needed, and runs plugin importers directly. Repository work then
     * continues on a new thread, so the method returns before documents are stored. A null
     * repository means the main frame's repository is used, or the temporary service if that is
     * also null.
     */
    public static void importFiles(FileUtils.UserSelectedFiles selectedFiles, Repository repository) {
        // A null selection does nothing and leaves importTypeIndex unchanged.
        if (selectedFiles != null) {
            importTypeIndex = selectedFiles.getFilterIndex();


            //get the main frame...
            final JFrame frame = GuiUtils.getMainFrame();

            //this will keep all of the files that will be imported directly into the database
            final List documentFiles = new ArrayList();

            //this will keep all of the AnnotatedDocuments that have been created by external plugins
            final List documents = new ArrayList();

            //iterate over each file and import
            InternalDocumentFileImporter docImporter = null;

            File[] files = selectedFiles.getFiles();
            for (File file : files) {
                // A non-negative filter index means the user chose a file type, so that importer
                // is used for every file and detection is skipped.
                int importerIndex = selectedFiles.getFilterIndex();
                if (importerIndex < 0) {
                    //try and assign default (importer can handle it)
                    List candidateImporters = new ArrayList();
                    for (final Object importer1 : importers) {
                        DocumentFileImporter potentialImporter = (DocumentFileImporter) importer1;
                        // The filename test runs first; for example, with three importers where
                        // importers 0 and 2 accept the name, candidateImporters becomes [0, 2].
                        if (potentialImporter.getFilenameFilter().accept(file.getParentFile(), file.getName())) {
                            candidateImporters.add(importers.indexOf(potentialImporter));
                        }
                    }
                    // Exactly one filename match is taken as is; zero or several matches lead to
                    // reading the file's start for content-based detection.
                    if (candidateImporters.size() != 1) {
                        try {
                            // Only the first 512 characters are read and passed to each importer
                            // as a sample. An empty file (nothing read) or an IOException skips
                            // detection and keeps the filename candidates.
                            FileReader fr = new FileReader(file);
                            char[] firstBytes = new char[512];
                            int bytesRead = fr.read(firstBytes, 0, firstBytes.length);
                            if (bytesRead > 0) {
                                String contents = new String(firstBytes, 0, bytesRead);
                                List maybeImporters = new ArrayList();

                                // With no filename match every importer is probed; otherwise only
                                // the filename matches are, and the list is cleared so it can
                                // collect the detection results.
                                List importersToTry = importers;

                                if (candidateImporters.size() > 0) {
                                    importersToTry = new ArrayList();
                                    for (Integer aCandidateImporter : (List<Integer>) candidateImporters) {
                                        int aInt = (Integer) aCandidateImporter;
                                        importersToTry.add(importers.get(aInt));
                                    }
                                    candidateImporters.clear();
                                }

                                for (Object importer : importersToTry) {
                                    DocumentFileImporter importer1 = (DocumentFileImporter) importer;
                                    DocumentFileImporter.AutoDetectStatus autoDetectResult = importer1.tentativeAutoDetect(file, contents);
                                    DocumentFileImporter potentialImporter = (DocumentFileImporter) importer;
                                    int index = (Integer) importers.indexOf(potentialImporter);

                                    switch (autoDetectResult) {
                                        case ACCEPT_FILE:
                                            // The indexOf check keeps an importer from being added
                                            // twice. For example, probing [0, 2] where 2 gives
                                            // ACCEPT_FILE and 0 gives MAYBE leaves candidates [2]
                                            // and maybes [0].
                                            if (candidateImporters.indexOf(index) < 0)
                                                candidateImporters.add(index);
                                            break;
                                        case MAYBE:
                                            maybeImporters.add(index);
                                            break;
                                    }
                                }

                                //nothing accepted the file outright, so fall back to the importers that might
                                if (candidateImporters.size() == 0) {
                                    // MAYBE answers are used only when no importer accepted
                                    // outright; any other status adds nothing.
                                    candidateImporters = maybeImporters;
                                }
                            }
                        } catch (IOException ioe) {
                        }
                    }

                    // A single remaining candidate is chosen without asking; otherwise the user
                    // picks from the candidates.
                    if (candidateImporters.size() == 1) {
                        importerIndex = (Integer) candidateImporters.get(0);
                    } else {
                        int returnIndex;

                        // When neither filename nor content narrowed the choice, every registered
                        // importer is offered, in registration order.
                        if (candidateImporters.size() == 0)  {
                            //got to get a type from the user
                            //send list of all the importers to the user
                            for (int i = 0; i < importers.size(); i++) {
                                candidateImporters.add(i);
                            }
                        }

                        // options[k] describes candidateImporters.get(k), so a position in options
                        // maps straight back to an importer index.
                        String[] options = new String[candidateImporters.size()];
                        int index = 0;
                        for (Integer candidateImporter : (List<Integer>) candidateImporters) {
                            int i = (Integer) candidateImporter;
                            options[index] = ((DocumentFileImporter) importers.get(i)).getFileTypeDescription();
                            index++;
                        }

                        String ask = "Please select import type for " + file.getName() + ":";
                        String title = "File type of " + file.getName();
                        // With several files the dialog offers a combo box plus Skip file and
                        // Cancel all. A single file gets a plain choice dialog, where cancelling
                        // ends the whole import.
                        if (files.length > 1) {
                            JPanel panel = new JPanel();
                            panel.setOpaque(false);
                            JLabel label = new JLabel(ask);
                            panel.setOpaque(false);
                            JComboBox optionList = new JComboBox(options);
                            optionList.setOpaque(false);
                            panel.add(label);
                            panel.add(optionList);

                            Object[] buttons = new Object[3];
                            buttons[0] = "OK";
                            buttons[1] = "Skip file";
                            buttons[2] = "Cancel all";

                            returnIndex = JOptionPane.showOptionDialog(null, panel, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]);

                            //cancels all
                            if (returnIndex == 2) {
                                // Returning here also drops documents that plugin importers
                                // already produced for earlier files, because the storing thread
                                // is never started.
                                return;
                            }
                            //skips this file
                            else if (returnIndex == 1) {
                                continue;
                            }

                            Object o = optionList.getSelectedItem();

                            // The chosen label is matched back by text, so if two importers share
                            // a description the first one in the list is picked.
                            returnIndex = Arrays.asList(options).indexOf(o);
                        } else {
                            String inputValue = (String)JOptionPane.showInputDialog(null, ask, title, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                            if (inputValue == null) {
                                return;
                            }
                            returnIndex = Arrays.asList(options).indexOf(inputValue);
                        }

                        importerIndex = (Integer) candidateImporters.get(returnIndex);
                    }
                }

                // From here the importer is fixed, whether it came from the filter, from detection
                // or from the user.
                DocumentFileImporter importer = (DocumentFileImporter) importers.get(importerIndex);
                if (importer instanceof InternalDocumentFileImporter) {
                    // All files routed to an internal importer in one call are expected to share
                    // the same importer instance, since only one is kept and used for the whole
                    // batch.
                    assert (docImporter == null || docImporter == importer);

                    // Internal importers do not parse here; their files are collected and handed
                    // to the repository on the background thread.
                    docImporter = (InternalDocumentFileImporter)importer;
                    //add the file to the list
                    documentFiles.add(file);
                } else {
                    AnnotatedPluginDocument[] annotatedDocs = null;
                    try  {
                        // Special importers create the annotated documents themselves through the
                        // callback, which wraps each PluginDocument in an
                        // AnnotatedDocumentImplementation.
                        if (importer instanceof SpecialDocumentFileImporter) {
                            annotatedDocs = ((SpecialDocumentFileImporter)importer).importDocuments(file, new GetAnnotatedDocument() {
                                public AnnotatedPluginDocument get(PluginDocument doc)  {
                                    return new AnnotatedDocumentImplementation(doc);
                                }
                            });
                        } else {
                            if (file.exists()) {
                                // The progress listener ignores every report and returns false, so
                                // the import runs without any progress display.
                                PluginDocument[] doc = importer.importDocuments(file, new ProgressListener()  {
                                    public final boolean setProgress(double d) {
                                        return false;
                                    }

                                    public final boolean setMessage(String message)  {
                                        return false;
                                    }
                                });
                                // A null or empty result shows a warning and adds nothing for this
                                // file; the loop then moves on to the next file.
                                if ((doc != null) && (doc.length > 0)) {
                                    annotatedDocs = new AnnotatedPluginDocument[doc.length];

                                    int cnt = 0;
                                    for(PluginDocument pd : doc){
                                        annotatedDocs[cnt++] = new AnnotatedDocumentImplementation(pd);
                                    }
                                } else  {
                                    GuiUtils.showMessage(frame, "No documents were imported succesfully from "+file.getName()+".\n The file type(s) may not be supported.", "Import Error", JOptionPane.WARNING_MESSAGE);
                                }
                            } else {
                                GuiUtils.showMessage(null, "File was not found.", " Import failed", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                        // annotatedDocs stays null after a warning or a missing file, so failed
                        // files add no documents.
                        if (annotatedDocs != null) {
                            documents.addAll(Arrays.asList(annotatedDocs));
                        }

                    } catch(FileNotFoundException e)  {
                        GuiUtils.showMessage(frame, "Unable to open file: File not found", "Unable to open file", JOptionPane.WARNING_MESSAGE);
                    } catch(IOException e) {
                        GuiUtils.showMessage(frame, "Unable to read file: " + e.getMessage(),"Unable to read file", JOptionPane.WARNING_MESSAGE);
                    } catch(DocumentImportException e) {
                        GuiUtils.showMessage(frame, "Import error: " + e.getMessage(),"Import Error", JOptionPane.WARNING_MESSAGE);
                    }
                }
            }

            // The thread below reads this final copy, which is null when no file went to an
            // internal importer.
            final InternalDocumentFileImporter finalDocImporter = docImporter;


            Runnable runnable = new Runnable() {
                public void run()  {
                    try {
                // add the documents to the database, let the database do the importing
                        Repository repository1;
                        // An explicit repository wins; otherwise the main frame's repository is
                        // used.
                        if(repository != null){
                            repository1 = repository;
                        } else{
                            repository1 = ISeekFrame.getInstance().getRepository();
                        }
                        List docns = new ArrayList();
                        TemporaryDatabaseService tempService = TemporaryDatabaseService.getInstance();
                        boolean selectTempService = false;
                        if (documentFiles.size() > 0)  {
                            // With no repository at all, internal files go into the temporary
                            // service's repository, and that service is selected at the end so the
                            // user sees them.
                            if (repository1 == null) {
                                //use temporary data service explicitly
                                repository1 = ((LocalDatabaseService) tempService).repository;
                                selectTempService = true;
                            }

                            // docns collects the documents the importer creates, so they can be
                            // shown below.
                            finalDocImporter.importDocumentsToRepository(documentFiles, repository1, docns);
                        }

                        // import documents from external importers
                        final MemoryDocumentList memoryDocs = new MemoryDocumentList();

                        if (documents.size() > 0) {
                            for (Object document : documents) {
                                AnnotatedPluginDocument doc = (AnnotatedPluginDocument) document;
                                memoryDocs.add(doc);
                            }

                            // If the temporary repository was chosen above, repository1 is no
                            // longer null, so external documents are stored there as well.
                            if (repository1 != null) {
                                //put them in the database
                                repository1.addDocuments(memoryDocs);
                            } else  {
                                //import temporarily
                                tempService.importDocuments(new DocumentListSelection(memoryDocs));
                                selectTempService = true;
                            }
                        }

                        // Repository-imported documents are added to memoryDocs only after the
                        // external ones were stored, so they are displayed but not added a second
                        // time.
                        for (Object docn : docns) {
                            AnnotatedDocument doc = (AnnotatedDocument) docn;
                            memoryDocs.add(doc);
                        }

                        if (selectTempService) {
                            ISeekFrame.getInstance().selectService2(tempService);
                        }

                        // Showing documents touches the selected service panel, so this step is
                        // posted through Utils.invokeLater rather than run on the import thread.
                        Runnable runnable = new Runnable()  {
                            public final void run()  {
                                DatabaseServicePanel panel = (DatabaseServicePanel)ISeekFrame.getInstance().selectedServicePanel;
                                panel.showDocuments(memoryDocs, true, false, true);
                            }
                        };
                        Utils.invokeLater(runnable);

                    } catch(RepositoryException e1) {
                        GuiUtils.showMessage((Frame) frame, "Import failed to save document: " + e1.getMessage(), "Import Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            Thread t = new Thread(runnable);
            t.start();
        }
    }
  
  /**
   * Removes at the same index from both lists to keep them aligned; an importer that was never
   * added only logs a warning.
   */
  public static void removeImporter(DocumentFileImporter importer) {
    int index = importers.indexOf(importer);
    if (index == -1) {
      Logs.logWarning("trying to remove file importer action that hasn't been added");
      return;
    }

    importers.remove(index);
    importFilters.remove(index);
  }

    /**
     * Only drags that carry a Java file list are accepted, as a copy.
     */
    public static void importDroppedFiles(DropTargetDropEvent event, Repository repository) {
        final Transferable tr = event.getTransferable();

        if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            event.rejectDrop();
        } else {
            event.acceptDrop(DnDConstants.ACTION_COPY);
            try {
                final List files = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);

                FileUtils.UserSelectedFiles selectedFiles = new FileUtils.UserSelectedFiles() {
                    public final File[] getFiles() {
                        // The filter index is always -1, so each dropped file goes through
                        // filename and content detection.
                        return (File[]) files.toArray(new File[0]);
                    }

                    public final int getFilterIndex() {
                        return -1;
                    }
                };
                // Without a target repository the drop is reported as failed and nothing is
                // imported.
                if(repository == null){
                    event.dropComplete(false);
                }else{
                    importFiles(selectedFiles,repository);
                    // importFiles returns once dialogs and plugin parsing finish, so success here
                    // means the files were taken, not that storage has finished.
                    event.dropComplete(true);
                }

            } catch (UnsupportedFlavorException e) {
                Logs.logWarning("Unsupported flavour: this shouldnt happen because the drag should have been rejected by the drop listener.");
                e.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

  /**
   * Returns the list itself, in importer order, for the file dialog.
   */
  public static List getImportFilters() {
    return importFilters;
  }

  public static int getImportTypeIndex() {
    return importTypeIndex;
  }
}
