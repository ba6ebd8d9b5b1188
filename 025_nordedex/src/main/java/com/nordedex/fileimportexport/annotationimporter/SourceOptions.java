/*
 * Builds the dialog that asks where missing sequences should come from. The constructor adds a
 * heading, a vertical radio group of the available sources and a note about blank sequences.
 * showDialog displays it, and getSelected returns the chosen SourceOptionValue for the importer to
 * run. select can preset the choice and, for the file source, its location.
 */
package com.nordedex.fileimportexport.annotationimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import jebl.util.ProgressListener;

public class SourceOptions  extends Options {

    public final SourceOptionValue noSourceOption;
    public final SourceOptionValue folderSourceOption;
    public final SourceOptionValue documentsSourceOption;
    public final SourceOptionValue fileSourceOption;

    private final List<SourceOptionValue> availableValues;
    private final RadioOption<SourceOptionValue> sourceRadio;

    /**
     * Preconditions: primaryFiles and missingSequenceNames are non-empty, since the first file's
     * folder is the default directory and a single name is read with get(0).
     */
    public SourceOptions(List<File> primaryFiles, List<String> missingSequenceNames, boolean couldHaveBeenInFile,
                         SequenceDocument.Alphabet alphabet, boolean allowContigs, ImportUtilities.ImportDocumentType importDocumentType)
    {
        super(SourceOptions.class);
        boolean areMultiple = missingSequenceNames.size() > 1;
        addLabel(missingMessage(couldHaveBeenInFile, primaryFiles.size() > 1, areMultiple));

        noSourceOption = new NoSourceOptionValue(areMultiple);
        folderSourceOption = new SelectedFolderSourceOptionValue(areMultiple);
        documentsSourceOption = new SelectedDocumentsSourceOptionValue(areMultiple, allowContigs);

        File defaultDir = primaryFiles.get(0).getParentFile();
        // One missing name gives the file source that name; several give it only the count.
        fileSourceOption = !areMultiple ?
                new FileSourceOptionValue(defaultDir, missingSequenceNames.get(0), alphabet, allowContigs, importDocumentType) :
                new FileSourceOptionValue(defaultDir, missingSequenceNames.size(), alphabet, allowContigs, importDocumentType);

        availableValues = new ArrayList<SourceOptionValue>();
        // This order sets the radio order, and the first available value becomes the default.
        for (SourceOptionValue value : new SourceOptionValue[]{noSourceOption, documentsSourceOption, folderSourceOption, fileSourceOption}) {
            if (value.isAvailable()) {
                availableValues.add(value);
            }
        }
        // Needs at least one available value, because the default is taken from index 0.
        sourceRadio = addRadioOption("searchOption", "", availableValues, availableValues.get(0), Alignment.VERTICAL_ALIGN);

        addLabel(blankImportNote(areMultiple));
    }

    private String blankImportNote(boolean areMultiple) {
        return areMultiple ?
                "Any sequences that Geneious still can't find will be imported as blank sequences." :
                "If Geneious still can't find the sequence, it will be imported as a blank sequence";
    }

    private static String missingMessage(boolean couldHaveBeenInFile, boolean areMultipleSelected, boolean areMultipleNames) {
        // Everything after the colon is the false branch; false with one file and two names gives
        // "Geneious can't find all the sequences it needs in the selected file."
        return couldHaveBeenInFile ? "What sequence" + (areMultipleNames ? "s" : "") + " do you want to use?" : "" +
                "Geneious can't find " + (areMultipleNames ? "all the sequences" : "the sequence") +
                " it needs in the selected file" + (areMultipleSelected ? "s" : "") + ".";
    }

    /**
     * A non-null location requires the chosen value to be a FileSourceOptionValue, which is then
     * given that one file, not flagged as name-based.
     */
    public void select(SourceOptionValue sourceOptionValue, File location) {
        File[] locations = (location == null ? null : new File[]{location});
        sourceRadio.setValue(sourceOptionValue);
        if (locations != null) {
            ((FileSourceOptionValue)sourceRadio.getValue()).setFiles(locations, false);
        }
    }

    boolean hasFolderOption() {
        for (SourceOptionValue availableValue : availableValues) {
            if (availableValue instanceof SelectedFolderSourceOptionValue) {
                return true;
            }
        }
        return false;
    }

    SourceOptionValue getSelected() {
        return sourceRadio.getValue();
    }

    /**
     * Throws Canceled when the options dialog returns false.
     */
    void showDialog(ProgressListener progress) throws DocumentImportException.Canceled {
        DialogPrompt prompt = new DialogPrompt() {
            @Override
            protected boolean showPrompt(JComponent component) {
                return Dialogs.showOptionsDialog(SourceOptions.this, "Find sequence(s)", true, component);
            }
        };
        if (!prompt.prompt(progress)) {
            throw new DocumentImportException.Canceled();
        }
    }
}
