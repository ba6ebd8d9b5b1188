/*
 * Finds the sequences that imported annotation files refer to by name and feeds them into a
 * SequenceSource. getSourceOptionValue picks where they come from: files passed alongside the
 * primary files, FASTA files found next to them and confirmed by the user, or a choice made in the
 * SourceOptions dialog. addUserSelectedSequences then runs the chosen SourceOptionValue, which
 * adds documents and counts names in a SequenceNameTracker. It then checks the tracker for
 * duplicated names and warns when required names are still missing. The prompts sit in protected
 * methods, so a subclass can override them.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SequenceImporter {
    /**
     * Inverse of the constructor's noAutoFind flag, used only to pick the dialog wording: when
     * true the sources dialog asks "What sequences do you want to use?" rather than saying the
     * sequences can't be found.
     */
    private final boolean allowAutoFind;
    private final boolean allowContigs;
    private final ImportUtilities.ImportDocumentType importType;
    /**
     * The field alphabet is used for automatically found files and for files passed alongside; the
     * sources dialog instead gets the alphabet argument of getSourceOptionValue.
     */
    private final SequenceDocument.Alphabet alphabet;

    public SequenceImporter(boolean noAutoFind, boolean allowContigs) {
        this(noAutoFind, allowContigs, ImportUtilities.ImportDocumentType.AskUser, null);
    }

    public SequenceImporter(boolean noAutoFind, boolean allowContigs, ImportUtilities.ImportDocumentType importType, SequenceDocument.Alphabet alphabet) {
        this.allowContigs = allowContigs;
        this.importType = importType;
        this.alphabet = alphabet;
        allowAutoFind = !noAutoFind;
    }

    /**
     * Returns null when no files were passed alongside and the source requires no names. Files
     * passed alongside are used directly, with no search or dialog. Otherwise progress is split
     * evenly between the automatic search and the dialog, and the dialog's selected radio value is
     * returned; dismissing it throws Canceled.
     */
    public SourceOptionValue getSourceOptionValue(List<File> primaryFiles, List<File> nonPrimaryFiles, SequenceSource sequences, ProgressListener progress, SequenceDocument.Alphabet alphabet) throws DocumentImportException.Canceled {
        List<String> requiredNames = sequences.getRequiredNames();
        if (nonPrimaryFiles.isEmpty()) {
            if (requiredNames.isEmpty()) {
                return null;
            }

            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[]{.5, .5});
            compositeProgress.beginSubtask();
            SourceOptionValue automaticsource = chooseAutomaticSource(primaryFiles, requiredNames, compositeProgress);
            compositeProgress.beginSubtask();
            // Null means nothing was found and noMatchValue means the user rejected the found
            // files; both fall through to the dialog.
            if (automaticsource != null && automaticsource != noMatchValue) {
                return automaticsource;
            }
            // After the user has answered "No" to found files, the dialog always uses its "What
            // sequences do you want to use?" wording.
            SourceOptions sourceDocumentOptions = new SourceOptions(primaryFiles, requiredNames, allowAutoFind || automaticsource == noMatchValue, alphabet, allowContigs, importType);
            setSourceOptions(compositeProgress, sourceDocumentOptions);
            return sourceDocumentOptions.getSelected();
        } else {
            return sequenceFilesSource(requiredNames, nonPrimaryFiles);
        }
    }

    /**
     * Progress is split 10% for choosing a source and 90% for importing. A null source means
     * nothing is required, so nothing is imported and finishImport is not called.
     */
    public void addUserSelectedSequences(List<File> primaryFiles, List<File> nonPrimaryFiles, SequenceSource sequences, ProgressListener progress, SequenceDocument.Alphabet alphabet) throws IOException, DocumentImportException {
        List<String> requiredNames = sequences.getRequiredNames();
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[]{.1, .9});
        compositeProgress.beginSubtask();
        SourceOptionValue sourceDocumentOptionsResult = getSourceOptionValue(primaryFiles, nonPrimaryFiles, sequences, compositeProgress, alphabet);
        if (sourceDocumentOptionsResult == null) {
            return;
        }
        compositeProgress.beginSubtask();
        // The tracker starts from the names required before import; addSequencesAndReport throws
        // Canceled if any name matched more than one sequence.
        String missingName = addSequencesAndReport(sequences, compositeProgress, sourceDocumentOptionsResult, new SequenceNameTracker(sequences.getRequiredNames()));
        // Any non-null description from the source leads to the missing-sequences check; the
        // string itself is not used here.
        if (missingName != null) {
            String fileName = primaryFiles.size() == 1 ? primaryFiles.get(0).getName() : "" + primaryFiles.size() + " files";
            // The names are re-read after import, while "before" is the size of the list fetched
            // at the start; warnIfSomeMissing treats equal sizes as nothing having been found.
            warnIfSomeMissing(sequences.getRequiredNames(), fileName, requiredNames.size(), compositeProgress);
        }

    }

    /**
     * Tries two lookups and asks the user to confirm the one that succeeds: first a FASTA file
     * beside every primary file, and only if that fails one file per required name. Returns null
     * when neither covers everything, a FileSourceOptionValue over the found files on "Yes" and
     * noMatchValue on "No". Throws Canceled on "Cancel".
     */
    private SourceOptionValue chooseAutomaticSource(List<File> primaryFiles, List<String> requiredNames, ProgressListener progress) throws DocumentImportException.Canceled {
        String question;
        List<File> fastas = findFastaFiles(primaryFiles);
        List<File> filesToUse;
        boolean isSequenceNameBased;
        int fastaCount;
        if (fastas != null) {
            filesToUse = fastas;
            isSequenceNameBased = false;
            String x = requiredNames.size() == 1 ? "sequence that is" : "sequences that are";
            fastaCount = filesToUse.size();
            if (fastaCount == 1) {
                String s = "Geneious found a FASTA file matching the name of the selected file";
                String name = filesToUse.get(0).getName();
                // File names of 100 characters or more are not shown, and primary file names
                // longer than 30 are replaced by generic wording.
                if (name.length() < 100) {
                    s += ":<p><b>" + name + "</b>";
                }
                String alnName = primaryFiles.get(0).getName();
                if (alnName.length() > 30) {
                    alnName = "the selected file";
                }
                s += "<p>Does this file contain the " + x + " referred to in " + alnName + "?";
                question = s;
            } else {
                question = "For each file selected, Geneious found a FASTA file with a matching name.<p>Do these " + fastaCount + " FASTA files contain the " + x + " referred to in the " + primaryFiles.size() + " selected files?";
            }
        } else {
            // Only the folder of the first primary file is searched for files named after the sequences
            filesToUse = requiredNames.size() > 100 ? Collections.<File>emptyList() : findFilesForNames(primaryFiles.get(0).getParentFile(), requiredNames);
            // More than 100 names skips the search by using an empty list, which then fails this
            // check. A missing file or a null name makes the count fall short, so the lookup gives
            // up rather than use a partial set: 3 names with 2 files found returns null.
            if (filesToUse.size() != requiredNames.size()) {
                return null;
            }

            isSequenceNameBased = true;
            fastaCount = filesToUse.size();
            if (fastaCount == 1) {
                // With one file found there is exactly one required name, so the first name is the
                // one shown; names over 30 characters are replaced by generic wording.
                String x = requiredNames.iterator().next();
                if (x.length() > 30) {
                    x = "from the selected file";
                }
                String s = "Geneious found a FASTA file matching the name of " + ("the sequence in the selected file");
                String alnName = filesToUse.get(0).getName();
                if (primaryFiles.size() != 1) {
                    s = "Geneious found a FASTA file matching the name of the missing sequence in the selected files";
                }
                if (alnName.length() < 100) {
                    s += ":<p><b>" + alnName + "</b>";
                }
                s += "<p>Does this file contain the sequence " + x + "?";
                question = s;
            } else {
                boolean singular = primaryFiles.size() == 1;
                String s = "";
                s += "For each sequence in the selected file" + (singular ? "" : "s") + ", Geneious found a FASTA file with a matching name.";
                s += "<p>Do these " + fastaCount + " files contain the sequences that are referred to in ";
                if (singular) {
                    String alnName = primaryFiles.get(0).getName();
                    s += alnName.length() < 30 ? alnName : "this file";
                } else {
                    s += "the " + primaryFiles.size() + " selected files";
                }
                s += "?";
                question = s;
            }
        }
        if (queryUserWhetherToUseAutomaticallyFoundDocuments(question, fastaCount, requiredNames.size(), progress)) {
            // The first argument is the default directory, left null here. The found files are set
            // directly and flagged as name-based when they came from the per-name lookup.
            FileSourceOptionValue fileOption = new FileSourceOptionValue(null, requiredNames.size(), alphabet, allowContigs, importType);
            fileOption.setFiles(filesToUse.toArray(new File[filesToUse.size()]), isSequenceNameBased);
            return fileOption;
        } else {
            return noMatchValue;
        }
    }

    /**
     * Sentinel returned when the user declines found files. getSourceOptionValue compares against
     * it by reference and never returns it, so its addSequences is not reached through that
     * method.
     */
    private final static SourceOptionValue noMatchValue = new SourceOptionValue("this", "doesn't", "show up") {
        @Override
        public String addSequences(SequenceSource sequences, ProgressListener progress, SequenceNameTracker nameTracker) throws DocumentImportException, IOException {
            throw new DocumentImportException("Don't call me");
        }
    };

    /**
     * Shows a three-button dialog through DialogPrompt with the given progress listener. Returns
     * true only for the "Yes" button, throws Canceled for "Cancel" and returns false for anything
     * else.
     */
    protected boolean queryUserWhetherToUseAutomaticallyFoundDocuments(final String message, final int fileCount, final int sequenceCount, ProgressListener progress) throws DocumentImportException.Canceled {
        DialogPrompt prompt = new DialogPrompt() {
            @Override
            protected boolean showPrompt(JComponent owner) throws DocumentImportException.Canceled {
                String yes = "Yes, import " + (fileCount == 1 ? "this file" : "these files");
                String no = "No, select " + (sequenceCount == 1 ? "a different sequence" : "different sequences");
                String cancel = "Cancel";
                final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{yes, no, cancel}, "Found Matching File" + (fileCount == 1 ? "" : "s"), owner, Dialogs.DialogIcon.INFORMATION);
                dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width+50);
                Object option = Dialogs.showDialog(dialogOptions,
                    message);
                if (option == cancel) {
                    throw new DocumentImportException.Canceled();
                }
                return yes.equals(option);
            }
        };
        return prompt.prompt(progress);
    }

    /**
     * Wraps files passed alongside as a source that imports each file in turn with an equal share
     * of progress; four files get a quarter each. Each FileImporter is told whether the file's
     * name without extension is a required name and whether it is the only file.
     */
    private SourceOptionValue sequenceFilesSource(final List<String> requiredNames, final List<File> files) {
        return new SourceOptionValue("this", "doesn't", "show up") {
            @Override
            public String addSequences(SequenceSource sequences, ProgressListener progress, SequenceNameTracker nameTracker) throws DocumentImportException, IOException {
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, files.size());
                for (File file : files) {
                    compositeProgressListener.beginSubtask();
                    new FileSourceOptionValue.FileImporter(requiredNames.contains(FileUtilities.getFileNameWithoutExtension(file)), files.size() == 1 , allowContigs, importType, alphabet).importFile(sequences, compositeProgressListener, file, nameTracker);
                }
                return "selected files";
            }
        };
    }

    /**
     * checkDuplicates runs after _addSequences has already called finishImport, and throws
     * Canceled when duplicates exist.
     */
    private String addSequencesAndReport(SequenceSource sequences, ProgressListener progress, SourceOptionValue sourceDocumentOptions, SequenceNameTracker nameTracker) throws DocumentImportException, IOException {
        String missingName = _addSequences(sequences, progress, sourceDocumentOptions, nameTracker);
        nameTracker.checkDuplicates();
        return missingName;
    }

    /**
     * SequencesCallback's addDocument overrides declare no checked exceptions, so they wrap them
     * in RuntimeException; a DocumentImportException cause is unwrapped here so callers see the
     * original. finishImport runs only when addSequences returns normally.
     */
    public String _addSequences(SequenceSource sequences, ProgressListener progress, SourceOptionValue sourceDocumentOptions, SequenceNameTracker nameTracker) throws DocumentImportException, IOException {
        String missingName;
        try {
            missingName = sourceDocumentOptions.addSequences(sequences, progress, nameTracker);
        } catch (RuntimeException ex) {
            if (ex.getCause() instanceof DocumentImportException) {
                throw (DocumentImportException) ex.getCause();
            }
            throw ex;
        }
        sequences.finishImport();
        return missingName;
    }

    /**
     * Does nothing when no names are missing or when running headless. Otherwise it builds an HTML
     * message and throws Canceled unless the user chooses to import blank sequences. Example:
     * before 12 and after 12 gives "No Sequences Found" with "All 12 sequences are missing";
     * before 5 and after 3 lists the three names.
     */
    public void warnIfSomeMissing(Collection<String> requiredNames, String sourceName, int before, ProgressListener progress) throws DocumentImportException, IOException {
        if (requiredNames.isEmpty()) {
            return;
        }
        if (Geneious.isHeadless()) {
            return;
        }
        String title = "Not All Sequences Found";
        String message = "<html><b>";
        int after = requiredNames.size();
        boolean initiallyAllMissing = before == after;
        if (after == 1) {
            message += "The sequence " + requiredNames.iterator().next() + " cannot be found</b><br><br>";
            if (initiallyAllMissing) {
                title = "Sequence Not Found";
            }
        } else {
            if (initiallyAllMissing) {
                message += "None of the sequences required by " + sourceName + " can be found";
                title = "No Sequences Found";
            } else {
                message += "Some sequences required by " + sourceName + " could not be found";
            }
            message += ".</b><br><br>";
            // Fewer than 10 missing names are listed by name; 10 or more are only counted.
            if (after < 10) {
                message += "The following sequences are missing: " + StringUtilities.humanJoin(requiredNames);
            } else {
                if (initiallyAllMissing) {
                    message += "All ";
                }
                message += "" + after + " sequences are missing";
            }
        }

        if (!showNotAllSequencesFoundWarning(message, title, after > 1)) {
            throw new DocumentImportException.Canceled();
        }
    }

    /**
     * Protected hook around the sources dialog; SourceOptions.showDialog throws Canceled if the
     * user dismisses it.
     */
    protected void setSourceOptions(ProgressListener progress, SourceOptions sourceDocumentOptions) throws DocumentImportException.Canceled {
        sourceDocumentOptions.showDialog(progress);
    }

    /**
     * Returns true only when the user picks the import-blank button; any other result, including
     * Cancel, returns false.
     */
    protected boolean showNotAllSequencesFoundWarning(String message, String title, boolean multipleSequences) {
        String sequences = "Import to blank sequence" + (multipleSequences ? "s" : "");
        return sequences.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{sequences, "Cancel"}, title, null, Dialogs.DialogIcon.INFORMATION), message));
    }

    /**
     * Returns null as soon as one primary file has no FASTA partner, so either every primary file
     * is matched or none is used.
     */
    private static List<File> findFastaFiles(List<File> primaryFiles) {
        List<File> fastas = new ArrayList<File>();
        for (File file : primaryFiles) {
            File result = findFastaFile(file);
            if (result == null) {
                return null;
            }
            fastas.add(result);
        }
        return fastas;
    }

    /**
     * Each name is turned into a legal file name with "_" as the replacement before lookup. Null
     * or unmatched names are left out, so the list can be shorter than the input.
     */
    private static List<File> findFilesForNames(File parentDir, Collection<String> requiredNames) {
        List<File> files = new ArrayList<File>();
        for (String name : requiredNames) {
            if (name == null) {
                continue;
            }
            File result = findFileNamed(parentDir, FileUtilities.getLegalFileName(name, "_"));
            if (result != null) {
                files.add(result);
            }
        }
        return files;
    }

    /**
     * Strips the last extension, then tries the bare name, .fa, .fasta, .fas and .fna in the same
     * folder and returns the first that exists; for reads.aln it tries reads, then reads.fa and so
     * on. The primary file itself is skipped, so a file named reads with no extension never
     * matches itself.
     */
    private static File findFastaFile(File primaryFile) {
        String primaryFileName = stripExtension(primaryFile.getName());
        for (String ext : Arrays.asList("", ".fa", ".fasta", ".fas", ".fna")) {
            File f = new File(primaryFile.getParent(), primaryFileName + ext);
            if (f.exists() && !f.equals(primaryFile)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Cuts from the last dot onward: "a.b.nex" gives "a.b", and a name without a dot is unchanged.
     */
    private static String stripExtension(String primaryFileName) {
        return primaryFileName.substring(0, primaryFileName.contains(".") ? primaryFileName.lastIndexOf(".") : primaryFileName.length());
    }

    private static File findFileNamed(File parentDir, String fileName) {
        for (String ext : new String[]{"", ".fa", ".fasta", ".fas", ".fna"}) {
            File f = new File(parentDir, fileName + ext);
            if (f.exists()) {
                return f;
            }
        }
        return null;
    }

}
