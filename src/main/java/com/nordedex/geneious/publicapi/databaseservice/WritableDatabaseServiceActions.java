/*
 * Supplies the folder actions offered for a writable database service: new, delete, move, rename,
 * export and mark contents read, plus a bulk document generator that is included only when
 * Program.isRunningFromADistribution returns false. Each action keeps the service it was built for
 * and does its work in actionDone. It asks the user through dialogs, then calls service methods on
 * the calling thread, on a new Thread, or inside a DelayDialog task. Outcomes and failures are
 * reported with message dialogs. setImplemtation registers an instance with
 * WritableDatabaseServiceActionsProvider, and the private constructor makes that the only way an
 * instance is created.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.ImportSession;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.gui.ServiceTreeComboBox;
import com.nordedex.utilities.Utils;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;

public class WritableDatabaseServiceActions implements WritableDatabaseServiceActionsProvider.Implementation {
    private WritableDatabaseServiceActions() {
    }

    /**
     * Builds a fresh list on each call, in a fixed order, with every action bound to the given
     * service, so no action object is shared between services.
     */
    public List<GeneiousAction> getActions(WritableDatabaseService service) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(new NewFolderAction(service));
        actions.add(new DeleteFolderAction(service));
        actions.add(new MoveFolderAction(service));
        actions.add(new RenameFolderAction(service));
        actions.add(new ExportFolderAction(service));
        actions.add(new MarkContentsUnreadFolderAction(service));
        if(!Program.isRunningFromADistribution()) {
            actions.add(new CreateLotsOfDocuments(service));
        }
        return actions;
    }


    public static void setImplemtation() {
        WritableDatabaseServiceActionsProvider.setImplementation(new WritableDatabaseServiceActions());
    }

    /**
     * Adds numDocs copies of a single template document to the folder, on a background thread with
     * a cancellable progress frame.
     */
    public static class CreateLotsOfDocuments extends NordedexAction {
        private WritableDatabaseService service;
        public CreateLotsOfDocuments(WritableDatabaseService service)  {
            super(new GeneiousActionOptions("Create lots of documents (dev only)").setInPopupMenu(true));
            this.service = service;
        }

        public void actionDone(ActionEvent e) {
            Options options = new Options(getClass());
            // The IntegerOptions bound the input: 1 to 99999999 documents, a sequence length of at
            // least 1, and an annotation count of at least 0.
            final Options.IntegerOption numDocsOption = options.addIntegerOption("numDocs", "Number of documents", 100, 1, 99999999);
            options.addLabel("If the folder contains a single document it will be duplicated. Otherwise a new document will be created");
            final Options.IntegerOption sequenceLength = options.addIntegerOption("sequenceLength", "Sequence Length", 10, 1, Integer.MAX_VALUE);
            final Options.IntegerOption annotationCountOption = options.addIntegerOption("annotationCount", "Annotation Count", 0, 0, Integer.MAX_VALUE);

            // Nothing is created unless the options dialog returns true.
            if(Dialogs.showOptionsDialog(options, "Create lots of documents", true)) {
                final int numDocs = numDocsOption.getValue();
                final ProgressFrame progressFrame = new ProgressFrame("Creating lots of documents", "", 1000, true);
                // There is one subtask per document, so progress advances by 1/numDocs per copy;
                // for example, 100 documents gives 1% each.
                final CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressFrame, numDocs);
                final List<AnnotatedPluginDocument> documents = service.retrieve("");
                AnnotatedPluginDocument template;
                // If the retrieved list holds exactly one document, a duplicate of it becomes the
                // template; otherwise a random nucleotide sequence is generated.
                if(documents.size() == 1) {
                    template = DocumentUtilities.duplicateDocument(documents.get(0), false);
                }
                else {
                    // The fixed seed 0 makes the bases and annotation positions identical on every
                    // run for the same length and count.
                    Random random = new Random(0);
                    int length = sequenceLength.getValue();
                    StringBuilder sequenceString = new StringBuilder(length);
                    char[] bases = new char[]{'A','G','C','T'};
                    for (int i = 0; i < length; i++) {
                        sequenceString.append(bases[random.nextInt(4)]);
                    }
                    CharSequence sequence = StringUtilities.extract(sequenceString);
                    DefaultNucleotideSequence nucleotideSequence = new DefaultNucleotideSequence("Doc", null, sequence, null);
                    int annotationCount = annotationCountOption.getValue();
                    for (int i = 0; i < annotationCount; i++) {
                        // intervalLength is drawn from 0 to min(10000, length) - 1 and start from
                        // 0 to length - intervalLength - 1, so start + intervalLength never
                        // exceeds length - 1; for example, length 10 with intervalLength 4 gives
                        // start 0..5 and an end of at most 9.
                        int intervalLength = random.nextInt(Math.min(10000, sequence.length()));
                        int start = random.nextInt(sequence.length() - intervalLength);
                        nucleotideSequence.addSequenceAnnotation(new SequenceAnnotation("Anno " + (i + 1), "TestAnnotation", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(start, start + intervalLength)}));
                    }
                    template = DocumentUtilities.createAnnotatedPluginDocument(nucleotideSequence);
                }
                // The base name is captured before the loop because setName below overwrites the
                // template's name on every iteration.
                final String baseName = template.getName();
                final AnnotatedPluginDocument templateDocument = template;
                Runnable runnable = new Runnable() {
                    public void run() {
                        // The same template object is renamed "base 1", "base 2" and so on, and is
                        // passed to addDocumentCopy after each rename, so each added copy carries
                        // the current name.
                        for (int i = 0; i < numDocs; i++) {
                            compositeProgressListener.beginSubtask("Creating document " + (i + 1) + " of " + (numDocs));
                            // Cancellation is checked at the start of each subtask, so a copy
                            // already in progress finishes before the loop stops.
                            if(compositeProgressListener.isCanceled()) {
                                break;
                            }
                            templateDocument.setName(baseName + " " + (i + 1));
                            try {
                                service.addDocumentCopy(templateDocument, compositeProgressListener);
                            } catch (DatabaseServiceException e1) {
                                // One failed copy ends the whole run; the frame is still marked
                                // complete below.
                                e1.printStackTrace();
                                break;
                            }
                        }
                        // Reached after a normal finish, a cancel or a failure alike.
                        progressFrame.setComplete();
                    }
                };
                new Thread(runnable).start();
            }
        }
    }

    /**
     * Exports the folder to a .geneious file chosen by the user, on a separate thread.
     */
    public static class ExportFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public ExportFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Export Folder...", "Export folder and subfolders", null, null, GeneiousActionOptions.MainMenu.Export, true, false, null, false, 0.47));
            this.service = service;
        }

        public void actionDone(ActionEvent e) {
            final File file = LocalDatabaseExporterImporter.getSaveFile("Export Folder...", "Select Export Location", null, ".geneious", "Geneious (*.geneious)");
            // Nothing is exported when the save dialog returns no file.
            if (file != null) {
                // The export runs on its own named thread, and a DatabaseServiceException is shown
                // as an error dialog from that thread.
                new Thread("export document folder") {
                    @Override
                    public void run() {
                        try {
                            LocalDatabaseExporterImporter.exportFolder(file, service);
                        } catch (DatabaseServiceException ex) {
                            Dialogs.showMessageDialog(ex.getMessage(), "Failed to Export Documents", null, Dialogs.DialogIcon.ERROR);
                        }
                    }
                }.start();

            }
        }
    }

    public static class NewFolderAction extends NordedexAction {
        private WritableDatabaseService service;

        public NewFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("New Folder...", "Create a new local folder", StandardIcons.folder.getIcons(), null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.41));
            this.service = service;
        }

        public void actionDone(ActionEvent e) {
            // A null name from the prompt ends the action without creating anything.
            final String name = askUserForNewFolderName(service, null);
            if (name != null) {
                DelayDialog.executeTask("Creating Folder", new Runnable() {
                    public void run() {
                        // The existence check and the creation both run inside the DelayDialog
                        // task; an existing child with that name produces a warning the user can
                        // suppress under the warn_folder_exists_on_create key, instead of an
                        // error.
                        if (service.getChildService(name) == null) {
                            try {
                                service.createChildFolder(name);
                            } catch (DatabaseServiceException e) {
                                e.printStackTrace();
                                // Dialogs are shown through invokeLater, so they run on the Swing
                                // event thread whichever thread runs this task.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        Dialogs.showMessageDialog("can't create folder: " + e.getMessage());
                                    }
                                });

                            }
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    Dialogs.showOkDialogWithDontShowAgain(null, "warn_folder_exists_on_create", "Folder " + name + " already exists", "Folder already exists");
                                }
                            });
                        }
                    }
                });
            }
        }

        /**
         * Proposes a default name not already used by a writable child folder and returns whatever
         * the text field dialog returns, so the user can still type a clashing name, which
         * NewFolderAction then catches.
         */
        public static String askUserForNewFolderName(WritableDatabaseService service, Dialog parent) {
            String baseName = "New Folder";

            // A null child list skips the uniqueness step and offers "New Folder" unchanged.
            List<GeneiousService> services = service.getChildServices();
            if (services != null) {// Get a list of existing folders to avoid duplicate names
                List<String> childServiceNames = new ArrayList<String>();
                for (GeneiousService childService : services) {
                    if (childService instanceof WritableDatabaseService) {
                        childServiceNames.add(((WritableDatabaseService) childService).getFolderName());
                    }
                }

                int count = 1;
                while (childServiceNames.contains(baseName)) {
                    // "New Folder" is exactly 10 characters long, so substring(0, 10) strips any
                    // earlier counter: "New Folder" becomes "New Folder 1", and if that also
                    // exists, "New Folder 2", and so on.
                    baseName = baseName.substring(0, 10) + " " + count;
                    count++;
                }
            }

            return Dialogs.showTextFieldDialog("New Folder Name:", baseName, "Create New Folder", parent);
        }
    }

    /**
     * Removes a folder through its parent service after the user confirms.
     */
    public static class DeleteFolderAction extends NordedexAction {

        private WritableDatabaseService service;

        public DeleteFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Delete Folder", "Delete this local folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, getMenuPosition()));
            this.service = service;
            // The enabled state is computed once here; it is updated only when checkEnabled is
            // called again.
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {
            deleteFolder(service);
        }

        /**
         * @return the position of Delete Folder in its menus
         */
        public static double getMenuPosition() {
            return 0.43;
        }

        public void checkEnabled() {
            setEnabled(canDeleteFolder(service));
        }

        /**
         * Deletion is possible only when the parent is itself a WritableDatabaseService and agrees
         * to remove a child of this name; a folder whose parent is null or not writable never
         * qualifies.
         */
        public static boolean canDeleteFolder(WritableDatabaseService service) {
            WritableDatabaseService parent = getParent(service);
            return parent != null && parent.canRemoveChildFolder(service.getFolderName());
        }

        public static void deleteFolder(final WritableDatabaseService service) {
            // Checked again because this public static method can be called without going through
            // the action's enabled state.
            if (!canDeleteFolder(service)) {
                Dialogs.showMessageDialog("Can't delete folder " + service.getFolderName());
                return;
            }
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Confirm delete?", null, Dialogs.DialogIcon.WARNING);
            // No is the default button, so accepting the default keeps the folder.
            options.setDefaultButton(Dialogs.NO);
            String message = "Are you sure you want to delete the folder " + service.getFolderName() + "?" + "\n\n" + "<b>All contents of this folder will be lost and cannot be recovered.</b>";
            // Search result folders are deleted without confirmation
            if ("SearchResults".equals(service.getRootUniqueId()) || Dialogs.showDialog(options, message) == Dialogs.YES) {
                // The Runnable cannot throw the checked DatabaseServiceException, so a failure is
                // stored here and read after the DelayDialog constructor returns.
                final AtomicReference<DatabaseServiceException> exception = new AtomicReference<DatabaseServiceException>();
                Runnable delete = new Runnable() {
                    public void run() {
                        try {
                            getParent(service).removeChildFolder(service.getFolderName());
                        } catch (DatabaseServiceException ex) {
                            exception.set(ex);
                        }
                    }
                };
                new DelayDialog(GuiUtilities.getMainFrame(), delete, "Deleting folder " + service.getFolderName(), false);


                if (exception.get() != null) {
                    Dialogs.showMessageDialog("Can't delete folder: " + exception.get().getMessage());

                }
            }
        }

        /**
         * Returns null when the parent is missing or not writable, which canDeleteFolder treats as
         * not deletable.
         */
        private static WritableDatabaseService getParent(WritableDatabaseService service) {
            GeneiousService parent = service.getParentService();
            if (parent instanceof WritableDatabaseService) {
                return (WritableDatabaseService) parent;
            }
            return null;
        }
    }

    /**
     * Moves the folder under another folder that the user picks from a tree rooted at the database
     * root.
     */
    public static class MoveFolderAction extends NordedexAction {


        private WritableDatabaseService service;

        public MoveFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Move Folder...", "Move this folder to another folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.45));
            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {
            GeneiousService[] services = new GeneiousService[]{service.getDatabaseRoot()};
            // The parameter named service shadows the field, so the folder being moved is reached
            // as MoveFolderAction.this.service; the getter answers true only for writable services
            // the folder canMoveTo.
            ServiceTreeComboBox.BooleanGetter getter = new ServiceTreeComboBox.BooleanGetter() {
                public boolean isTrue(GeneiousService service) {
                    if (!(service instanceof WritableDatabaseService)) {
                        return false;
                    }
                    WritableDatabaseService writableDatabaseService = (WritableDatabaseService) service;
                    return MoveFolderAction.this.service.canMoveTo(writableDatabaseService);
                }
            };
            ServiceTreeComboBox combo = new ServiceTreeComboBox(services, getter, null, true);

            JComponent[] components = new JComponent[]{combo};
            if (Dialogs.showInputDialog("Select folder to move to:", "Move Folder", null, components)) {
                WritableDatabaseService serviceToMoveTo = (WritableDatabaseService) combo.getSelectedService();
                try {
                    // A target that already has a child with this folder's name is refused before
                    // moveTo is called; service failures are shown through ErrorUtilities.
                    if (serviceToMoveTo.getChildService(service.getFolderName()) != null) {
                        Dialogs.showMessageDialog("Cannot move to folder " + service.getFolderName() + "because it already contains a folder named " + serviceToMoveTo.getFolderName());
                        return;
                    }
                    service.moveTo(serviceToMoveTo);
                } catch (DatabaseServiceException e1) {
                    ErrorUtilities.displayExceptionMessage(null, e1);
                }
            }
        }

        public void checkEnabled() {
            // Disabled for the database root itself, compared by reference, and for folders whose
            // properties cannot be changed.
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties());
        }

    }

    public static class RenameFolderAction extends NordedexAction {

        private WritableDatabaseService service;

        public RenameFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Rename Folder...", "Rename this local folder", null, null, GeneiousActionOptions.MainMenu.File, true, false, null, false, 0.44));
            this.service = service;
            checkEnabled();
        }

        public void actionDone(ActionEvent e) {
            // The dialog is prefilled with the current name; a null result means it was cancelled,
            // and nothing changes.
            final String n = (String) JOptionPane.showInputDialog(null, "New folder name:", "Rename Folder", JOptionPane.PLAIN_MESSAGE, null, null, service.getFolderName());

            if (n != null) {
                // A non-null result is shown as the reason the name is rejected; an empty name
                // sets its own reason.
                String result = FileUtilities.isFileNameAllowed(n);
                if (n.equals("")) {
                    result = "Folder name cannot be empty";
                }
                if (result != null) {
                    Dialogs.showMessageDialog(result, "Invalid Name", null, Dialogs.DialogIcon.INFORMATION);
                } else {
                    final GeneiousService parent = service.getParentService();
                    List<GeneiousService> existingNames = parent.getChildServices();
                    for (GeneiousService s : existingNames) {
                        // Names are compared with writable siblings ignoring case, so "Reads" is
                        // refused when a sibling "reads" exists.
                        if (s instanceof WritableDatabaseService && ((WritableDatabaseService) s).getFolderName().equalsIgnoreCase(n)) {
                            Dialogs.showMessageDialog("Could not rename folder because the name already exists", "Rename Failed", null, Dialogs.DialogIcon.INFORMATION);
                            return;
                        }
                    }
                    try {
                        // The folder is renamed to the trimmed text; for example, " Reads "
                        // becomes "Reads".
                        final String trimmedName = n.trim();
                        service.renameFolder(trimmedName);
                        // Selection is scheduled through Utils.invokeLaterReal instead of being
                        // done here; it scans the parent's children and selects, by unique ID, the
                        // last one whose tree label or name equals the trimmed name.
                        Utils.invokeLaterReal(new Runnable() {
                            public void run() {
                                WritableDatabaseService service = null;
                                for (GeneiousService s : parent.getChildServices()) {
                                    if (trimmedName.equals(s.getServiceTreeLabel(false, false)) || trimmedName.equals(s.getName())) {
                                        service = (WritableDatabaseService)s;
                                    }
                                }
                                assert service != null;
                                ImportSession.getInstance().setSelectedService(ImportSession.findService(service.getUniqueID()), null);
                            }
                        });

                    } catch (DatabaseServiceException e1) {
                        ErrorUtilities.displayExceptionMessage("Failed to rename folder", e1);
                    }
                }
            }
        }

        public void checkEnabled() {
            setEnabled(service.getDatabaseRoot() != service && service.allowChangingFolderProperties());
        }

    }

    /**
     * Marks the unread documents the folder retrieves as read, on a background thread with a
     * progress frame whose cancel button reads Stop.
     */
    public static class MarkContentsUnreadFolderAction extends NordedexAction {

        private WritableDatabaseService service;

        public MarkContentsUnreadFolderAction(WritableDatabaseService service) {
            super(new NordedexActionOptions("Mark All as Read", "Mark all documents in this folder and any subfolders as read", null, null, GeneiousActionOptions.MainMenu.NotPresent, true, false, null, false, 0.46));
            this.service = service;
        }

        public void actionDone(ActionEvent e) {
            final ProgressFrame progress = new ProgressFrame("Marking documents read", "Marking documents as read...", 0, false);
            progress.setCancelButtonLabel("Stop");
            new Thread("Marking contents of " + service.getFolderName() + " as read") {
                @Override
                public void run() {
                    progress.setMessage("Collecting unread documents");
                    progress.setIndeterminateProgress();

                    // Collection also runs on the worker thread, with indeterminate progress
                    // because the count is unknown until retrieve returns.
                    List<AnnotatedPluginDocument> unreadDocs = getUnreadDocuments();

                    if (unreadDocs.size() > 0) {
                        progress.setMessage("Marking " + unreadDocs.size() + " documents as read...");

                        String firstFailedToMarkUnread = null;
                        int numberFailedToMarkUnread = 0;
                        // There is one subtask per unread document; once setComplete reports a
                        // cancel, the loop ends and later documents stay unread.
                        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, unreadDocs.size());
                        for (AnnotatedPluginDocument doc : unreadDocs) {
                            compositeProgressListener.beginSubtask();
                            // A false return from setUnread(false) counts as a failure; the stored
                            // name is overwritten on each failure but is shown only when exactly
                            // one failed.
                            if (!doc.setUnread(false)) {
                                firstFailedToMarkUnread = doc.getName();
                                numberFailedToMarkUnread++;
                            }
                            if (compositeProgressListener.setComplete()) {
                                // cancelled
                                break;
                            }
                        }

                        // Failures counted before a Stop are still reported.
                        if (numberFailedToMarkUnread > 0) {
                            String message;
                            if (numberFailedToMarkUnread == 1) {
                                message = "Could not mark " + firstFailedToMarkUnread + " as read";
                            } else {
                                message = "Failed to mark " + numberFailedToMarkUnread + " documents as read.";
                            }
                            Dialogs.showMessageDialog(message, numberFailedToMarkUnread > 1 ? "Some documents" : "Document could not be marked read", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    } else {
                        // With nothing to mark, the frame is completed at once, before the dialog
                        // appears.
                        progress.setComplete();
                        Dialogs.showMessageDialog("No unread documents found in " + service.getFolderName(), "No unread documents", null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            }.start();
        }

        /**
         * Filters the retrieved documents by isUnread, keeping their order; the result is empty
         * when none are unread.
         */
        private List<AnnotatedPluginDocument> getUnreadDocuments() {
            final List<AnnotatedPluginDocument> unread = new ArrayList<AnnotatedPluginDocument>();
            List<AnnotatedPluginDocument> allDocs = service.retrieve("");
            for (AnnotatedPluginDocument document : allDocs) {
                if (document.isUnread()) {
                    unread.add(document);
                }
            }
            return unread;
        }
    }


}
