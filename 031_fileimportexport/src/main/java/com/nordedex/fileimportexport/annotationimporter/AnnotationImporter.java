package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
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

public class AnnotationImporter {
    private final boolean createBlankSequences;

    public AnnotationImporter() {
        this(true);
    }

    public AnnotationImporter(boolean createBlankSequences) {
        this.createBlankSequences = !createBlankSequences;
    }

    /**
     * Import a series of files that specify annotations for multiple sequences.
     *
     * @param files             Files to be imported.
     *                          At present there is an assumption that they all specify
     *                          the same set of sequences.
     * @param matchedFiles      Files which have been found that match files in {@code files}.
     *                          That is they are intended to contain sequence data for the files in {@code files}.
     *                          If this is nonempty then the user will not need to be asked what source to use.
     * @param session           Import session that tracks the sequence names required by the files
     * @param progressListener  The listener to use to display progress updates
     * @throws IOException If file IO fails
     * @throws DocumentImportException If the files are in an unsupported format or are malformed
     */
    public void importFiles(List<File> files, List<File> matchedFiles, ImportSession session, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The count of names required before resolving is kept, so that afterwards a remaining
        // count equal to it means no required sequence was found.
        List<String> missingNames = session.getNames();

        CompositeProgressListener compositeProgressListener;
        SourceOptionValue source;
        // Matched files are used without asking. Otherwise the user is asked, and with nothing
        // required there is nothing to ask about.
        if(matchedFiles.isEmpty()) {
            if (missingNames.isEmpty()) {
                return;
            }

            // Weights follow the three steps below: the match search and dialog, the source
            // options, then resolving the chosen source.
            compositeProgressListener = new CompositeProgressListener(progressListener, new double[] {0.1, 0.1, 0.8});
            compositeProgressListener.beginSubtask();

            source = askMatchingFiles(files, missingNames, compositeProgressListener);
            compositeProgressListener.beginSubtask();

            // A null result means some selected file had no FASTA file with the same base name.
            // skipOption means the user turned down the offered files. Either way SourceOptions
            // decides, and skipOption also forces the blank-sequence option on.
            if (source == null || source == skipOption) {
                SourceOptions options = new SourceOptions(files, missingNames, this.createBlankSequences || source == skipOption);
                runOptions(compositeProgressListener, options);

                source = options.getValue();
            }
        } else {
            compositeProgressListener = new CompositeProgressListener(progressListener, 1);
            source = matchedFilesOption(missingNames, matchedFiles);
        }

        // With matched files this starts the only subtask. Otherwise it starts the third, the 0.8
        // share.
        compositeProgressListener.beginSubtask();
        String sourceDescription = resolveOption(session, compositeProgressListener, source);
        session.close();

        // A null description from the resolved source skips the missing-sequence warning.
        if (sourceDescription != null) {
            // For example, three files give the target "3 files".
            String target = files.size() == 1 ? files.get(0).getName() : "" + files.size() + " files";
            checkMissingSequences(session.getNames(), target, missingNames.size());
        }
    }

    /**
     * Returns null when no FASTA file matches every name or every file, skipOption when the user
     * declines, and a file source otherwise. Cancel in the dialog throws Canceled.
     */
    private SourceOptionValue askMatchingFiles(List<File> files, List<String> names, ProgressListener progressListener) throws DocumentImportException.Canceled {

        List<File> matching;
        final boolean namesMatchFiles;
        final String dialogMessage;
        // The name search checks up to five paths per name, so it is only tried for up to 100
        // names.
        if(names.size() <= 100) {
            // Check if we can find matching files
            matching = findFastaForNames(files.get(0).getParentFile(), names);
        }else {
            matching = Collections.emptyList();
        }
        // findFastaForNames drops names with no file, so equal sizes mean every name found its own
        // file.
        if(matching.size() == names.size()) {
            namesMatchFiles = true;
            int numFound = matching.size();

            if (numFound == 1) {
                String name = names.iterator().next();
                // Long names and file names are replaced or left out to keep the dialog readable.
                if(name.length() > 30) name = "from the selected file";
                String fileName = matching.get(0).getName();

                String dialogText = files.size() == 1 ? "Geneious found a FASTA file matching the name of the sequence in the selected file" :
                        "Geneious found a FASTA file matching the name of the missing sequence in the selected files";
                if (fileName.length() < 100) {
                    dialogText += ":<p><b>" + fileName + "</b>";
                }
                dialogText += "<p>Does this file contain the sequence " + name + "?";
                dialogMessage = dialogText;
            } else {
                boolean singleFile = files.size() == 1;
                String dialogText = "For each sequence in the selected file" + (singleFile ? "" : "s") + ", Geneious found a FASTA file with a " +
                        "matching name.<p>Do these " + numFound + " files contain the sequences that are referred to in ";

                if (singleFile) {
                    String name = files.get(0).getName();
                    dialogText += name.length() < 30 ? name : "this file";
                } else {
                    dialogText += "the " + files.size() + " selected files";
                }
                dialogText += "?";
                dialogMessage = dialogText;
            }
        } else {
            // Fallback: match by the base name of each selected file instead of by sequence name.
            matching = findFastaForFiles(files);
            if (matching == null) {
                return null;
            }
            namesMatchFiles = false;
            String sequences = names.size() == 1 ? "sequence that is" : "sequences that are";

            int numFound = matching.size();
            if (numFound == 1) {
                String dialogText = "Geneious found a FASTA file matching the name of the selected file";
                String fileName = matching.get(0).getName();
                if (fileName.length() < 100) {
                    dialogText += ":<p><b>" + fileName + "</b>";
                }

                String name = files.get(0).getName();
                if (name.length() > 30) name = "the selected file";
                dialogText += "<p>Does this file contain the " + sequences + " referred to in " + name + "?";

                dialogMessage = dialogText;
            } else {
                String dialogText = "For each file selected, Geneious found a FASTA file with a matching name.<p>" +
                        "Do these " + numFound + " FASTA files contain the " + sequences + " referred to in the " + files.size() + " selected files?";

                dialogMessage = dialogText;
            }
        }

        if(showMatchDialog(dialogMessage, matching.size(), names.size(), progressListener)) {
            // namesMatchFiles records which of the two searches produced these files.
            FileSourceOptionValue option = new FileSourceOptionValue(null, null);
            option.setFiles(matching.toArray(new File[matching.size()]), namesMatchFiles);
            return option;
        }else {
            return skipOption;
        }
    }

    /**
     * Sentinel compared by identity. importFiles replaces it with the SourceOptions value before
     * resolving, because resolve always throws.
     */
    private static final SourceOptionValue skipOption = new SourceOptionValue("this", "doesn't", "show up") {
        @Override
        String resolve(ImportSession session, ProgressListener progressListener) throws DocumentImportException, IOException {
            throw new DocumentImportException("Don't call me");
        }
    };

    /**
     * Returns true only for the import button. The "different" button or closing the dialog gives
     * false, and Cancel throws Canceled.
     */
    protected boolean showMatchDialog(String dialogMessage, int numberFound, int found, final ProgressListener progressListener) throws DocumentImportException.Canceled {
        return new ComponentDialog() {
            @Override
            protected boolean confirm(JComponent dialogComponent) throws DocumentImportException.Canceled {
                String importString = "Yes, import " + (numberFound == 1 ? "this file" : "these files");
                String differentString = "No, select " + (found == 1 ? "a different sequence" : "different sequences");
                String canceledString = "Cancel";

                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{importString, differentString, canceledString},
                        "Found Matching File" + (numberFound == 1 ? "" : "s"), dialogComponent, Dialogs.DialogIcon.INFORMATION);
                // Widens the dialog by 50 pixels beyond its computed maximum.
                options.setMaxWidth((int)options.getMaxDimensions().getWidth() + 50);
                Object result = Dialogs.showDialog(options, dialogMessage);
                if(result == canceledString) throw new DocumentImportException.Canceled();
                return importString.equals(result);
            }
        }.show(progressListener);
    }

    /**
     * Each matched file is resolved in order. The flag tells resolveFile whether the file's base
     * name is one of the required names.
     */
    SourceOptionValue matchedFilesOption(final List<String> names, final List<File> files) {
        return new SourceOptionValue("this", "doesn't", "show up") {
            @Override
            String resolve(ImportSession session, ProgressListener progressListener) throws DocumentImportException, IOException {
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, files.size());
                for (File matchedFile : files) {
                    compositeProgressListener.beginSubtask();
                    FileSourceOptionValue.resolveFile(names.contains(FileUtilities.getFileNameWithoutExtension(matchedFile)) ,session, compositeProgressListener, matchedFile);
                }
                // Used as the source description in the duplicate-names dialog.
                return "selected files";
            }
        };
    }

    /**
     * Rethrows a DocumentImportException that a resolve path wrapped in a RuntimeException, so
     * callers see the import failure or cancellation.
     */
    protected String resolveOption(ImportSession session, ProgressListener compositeProgressListener, SourceOptionValue source) throws DocumentImportException, IOException {
        String sourceDescription;
        try {
            sourceDescription = source.resolve(session, compositeProgressListener);
        } catch(RuntimeException e) {
            if(e.getCause() instanceof DocumentImportException) {
                throw (DocumentImportException)e.getCause();
            }
            throw e;
        }

        List<String> duplicateNames = session.getDuplicates();
        // Duplicate names cannot be resolved to one sequence, so the user is told and the import
        // is cancelled.
        if(!duplicateNames.isEmpty()) {
            showDuplicateNamesDialog(duplicateNames, sourceDescription);
            throw new DocumentImportException.Canceled();
        }
        return sourceDescription;
    }

    protected void showDuplicateNamesDialog(List<String> duplicateNames, String sourceDescription) {
        String namesString = "Names which match multiple sequences are: " + StringUtilities.humanJoin(duplicateNames);
        // Long lists are replaced by a count. For example, 12 duplicated names give "12 names are
        // duplicated."
        if(namesString.length() > 100) {
            namesString = "" + duplicateNames.size() + " names are duplicated.";
        }

        String message = "<html><b>Some sequence names required by the file match multiple sequences in the " + sourceDescription + "</b><br><br>" +
                "Select a set of sequences which contains the intended sequences or rename sequences to avoid duplicate names.<br><br>" + namesString +
                "</html>";
        Dialogs.showMessageDialog(message);
    }

    /**
     * Adds a warning dialog telling the user that none or only some of the sequences were found.
     * Allow the user to chose whether to import or cancel.
     *
     * @param missingNames       Sequences we couldn't find
     * @param target             The filename of the file being imported, or the number of files.
     * @param numMissingSequence The number of sequences that were required
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *                             If the user cancels the import
     */
    protected void checkMissingSequences(List<String> missingNames, String target, int numMissingSequence) throws DocumentImportException, IOException {

        // Nothing to report when every required name was found.
        if (missingNames.isEmpty() || com.nordedex.geneious.common.privateapi.a.c()) {
            return;
        }

        String dialogText = "<html><b>";

        String title = "Not All Sequences Found";
        int missing = missingNames.size();
        // noneFound holds when no required sequence was found. For example, 12 required and 12
        // missing with 10 or more gives "All 12 sequences are missing".
        boolean noneFound = numMissingSequence == missing;
        if (missing == 1) {
            dialogText += "The sequence " + missingNames.get(0) + " cannot be found</b><br><br>";

            if (noneFound) {
                title = "Sequence Not Found";
            }
        } else {
            if (noneFound) {
                dialogText += "None of the sequences required by " + target + " can be found";
                title = "No Sequences Found";
            } else {
                dialogText += "Some sequences required by " + target + " could not be found";
            }
            dialogText += ".</b><br><br>";

            // Up to nine names are listed; from ten on only the count is shown.
            if (missing < 10) {
                dialogText += "The following sequences are missing: " + StringUtilities.humanJoin(missingNames);
            } else {
                if (noneFound) {
                    dialogText += "All ";
                }
                dialogText += missing + " sequences are missing";
            }
        }

        // The button label is plural when more than one sequence is missing. Anything but that
        // button cancels.
        if (!(askImportToBlank(dialogText, title, missing > 1))) {
            throw new DocumentImportException.Canceled();
        }
    }

    protected void runOptions(ProgressListener progressListener, SourceOptions sourceOptions) throws DocumentImportException.Canceled {
        sourceOptions.run(progressListener);
    }

    protected boolean askImportToBlank(String dialogMessage, String title, boolean hasAtLeastOneMissingSequence) {
        String importLabel = "Import to blank sequence" + (hasAtLeastOneMissingSequence ? "s" : "");
        Object optionChosen = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{importLabel, "Cancel"},
                title, null, Dialogs.DialogIcon.INFORMATION), dialogMessage);
        return importLabel.equals(optionChosen);
    }

    // Finds a FASTA file with the same base name as each selected file.
    // Returns null if any selected file has no such file.
    public static List<File> findFastaForFiles(List<File> selectedFiles) {
        // The result is in the same order as selectedFiles, one file each.
        List<File> dataFiles = new ArrayList<File>();
        for(File annotationFile : selectedFiles) {
            File data = findFastaFor(annotationFile);
            if(data != null) {
                dataFiles.add(data);
            } else {
                return null;
            }
        }
        return dataFiles;
    }

    /**
     * Find the file that the specified names refer to.
     * Searches for files with the name and no extension or a ".fa", ".fasta", ".fas" or ".fna" extension.
     * @param directory The directory to search in
     * @param names The names of fasta sequences
     * @return A list of files corresponding to the sequences with the specified names.
     * That is if a file is found for a specific name then the file will be in the results list.
     * Names without a corresponding file are ignored.
     */
    public static List<File> findFastaForNames(File directory, Collection<String> names) {
        // The result may be shorter than names and keeps the order of names. Characters not legal
        // in file names are replaced with "_" before searching.
        List<File> dataFiles = new ArrayList<File>();
        for(String name : names) {
            if(name == null) {
                // We can't search for a file with a null name
                continue;
            }
            File fileForSequence = findFastaNamed(directory, FileUtilities.getLegalFileName(name, "_"));
            if(fileForSequence != null) {
                dataFiles.add(fileForSequence);
            }
        }
        return dataFiles;
    }

    private static File findFastaFor(File annotationFile) {
        // The empty extension is tried first, so a file named exactly as the base name wins over
        // .fa and the others.
        List<String> extensions = Arrays.asList("", ".fa", ".fasta", ".fas", ".fna");
        String fileName = annotationFile.getName();
        String filePrefix = stripExtension(fileName);
        for(String extension : extensions) {
            File file = new File(annotationFile.getParent(), filePrefix + extension);
            if(file.exists()) {
                return file;
            }
        }
        return null;
    }

    private static String stripExtension(String fileName) {
        // Only the last extension is removed: "a.b.gff" gives "a.b", and "sample" stays "sample".
        return fileName.substring(0, fileName.contains(".") ? fileName.lastIndexOf(".") : fileName.length());
    }

    private static File findFastaNamed(File directory, String nameWithoutExtension) {
        String[] extensions = {"", ".fa", ".fasta", ".fas", ".fna"};
        for (String extension : extensions) {
            File file = new File(directory, nameWithoutExtension + extension);
            if(file.exists()) {
                return file;
            }
        }
        return null;
    }
}
