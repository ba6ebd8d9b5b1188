/*
 * Builds the dialog that chooses where binning parameters go and which values they start from. The
 * constructor keeps only documents in the local repository and checks whether the selected service
 * is a writable, browsable folder. It refuses to open when neither target is usable. Starting
 * values come from settings already stored on the documents or on the folder and its ancestors,
 * falling back to the globally saved preferences. SetBinningParametersOperation then reads
 * isApplyToFolder and getBinningOptions, and calls isValidTargetFolder itself to recheck the
 * folder.
 */
package com.nordedex.plugins.alignment.binning;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class SetBinningParametersOptions extends Options {

    /**
     * Radio choice between the document and folder targets; isApplyToFolder compares its value
     * against folderTargetValue.
     */
    private final RadioOption<OptionValue> targetOption;
    private final OptionValue folderTargetValue;

    public SetBinningParametersOptions(AnnotatedPluginDocument[] docs) throws DocumentOperationException {
        super(SetBinningParametersOptions.class);
        List<AnnotatedPluginDocument> localDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument doc : docs) {
            if(doc.isInLocalRepository()) {
                localDocuments.add(doc);
            }
        }
        // Label examples: no local documents gives "Selected documents", one gives Document
        // followed by its quoted name, and three give "3 selected documents".
        String selectedLabel = localDocuments.size() == 0 ? "Selected documents" : (localDocuments.size() == 1 ? "Document \"" + localDocuments.get(0).getName() + "\"" : localDocuments.size() + " selected documents");

        GeneiousService selectedService = ServiceUtilities.getSelectedService();
        WritableDatabaseService folder = null;
        if (isValidTargetFolder(selectedService)) {
            folder = (WritableDatabaseService)selectedService;
        }
        String folderLabel = folder == null ? "Selected folder" : "Folder \"" + folder.getFolderName() + "\" and all subfolders";
        // The last argument is true only when a usable folder was found; the document value gets
        // true only when at least one local document exists.
        folderTargetValue =  new OptionValue("selectedFolder", folderLabel, null, folder != null);
        OptionValue docsTargetValue =  new OptionValue("selectedDocs", selectedLabel, null, localDocuments.size() > 0);

        // Non-local documents were dropped above, so a selection made only of non-local documents,
        // with no usable folder, ends here.
        if(folder == null && localDocuments.size() == 0) {
            throw new DocumentOperationException(
                    "<html><b>Cannot set binning parameters because the selected folder or documents are not local.</b><br><br>" +
                            "When setting binning parameters for documents, they must first be copied to your local folders. " +
                            "Similarly, binning parameters can only be set on local folders.</html>");
        }

        // The document target is the default even when no local documents exist.
        targetOption = addRadioOption("target", "Set parameters for:", new OptionValue[] {docsTargetValue, folderTargetValue}, docsTargetValue, Alignment.HORIZONTAL_ALIGN);

        BinningOptions binningOptions = new BinningOptions("perDocumentBinning");
        binningOptions.setPerDocumentOptions(true);

        // A null result means there is no agreed stored value, so the global preferences are
        // copied in through an XML round trip.
        Element defaultBinningXml = getDefaultBinningOptionsXml(localDocuments, folder);
        if(defaultBinningXml == null) {
            BinningOptions globalBinningOptions = new BinningOptions("");
            globalBinningOptions.restorePreferences();

            binningOptions.valuesFromXML(globalBinningOptions.valuesToXML("binningOptions"));
        } else {
            binningOptions.valuesFromXML(defaultBinningXml);
        }

        addChildOptions("binningOptions", "", null, binningOptions);
    }

    /**
     * Combines the two stored sources. With documents only, the documents' values are used; with
     * folder only, the folder's are used. When both exist, the folder's values are used only if
     * the two string forms match. Any disagreement returns null, so the caller falls back to
     * global preferences.
     */
    private Element getDefaultBinningOptionsXml(List<AnnotatedPluginDocument> localDocuments, WritableDatabaseService folder) {
        Options binningForSelectedDoc = getBinningOptionsForSelectedDocs(localDocuments);
        Options binningForFolder = getBinningOptionsForSelectedFolder(folder);

        Element defaultBinningXml = null;
        if(binningForSelectedDoc != null) {
            if(binningForFolder == null) {
                defaultBinningXml = binningForSelectedDoc.valuesToXML("binningOptions");
            } else if(binningForFolder.toString().equals(binningForSelectedDoc.toString())) {
                defaultBinningXml = binningForFolder.valuesToXML("binningOptions");
            }
        } else if(binningForFolder != null) {
            defaultBinningXml = binningForFolder.valuesToXML("binningOptions");
        }
        return defaultBinningXml;
    }

    public boolean isApplyToFolder() {
        return targetOption.getValue().equals(folderTargetValue);
    }

    public Element getBinningOptions() {
        // The "binningOptions" child was added in the constructor. Its current values are
        // serialised under the same element name that the operation stores on documents and
        // folders.
        return ((Options)getChildOptions().get("binningOptions")).valuesToXML("binningOptions");
    }


    /**
     * Accepts only a non-null writable database service that is not read-only and is browsable.
     */
    static boolean isValidTargetFolder(GeneiousService selectedService) {
        return selectedService != null && selectedService instanceof WritableDatabaseService && !((WritableDatabaseService) selectedService).isReadOnly()
                && ((WritableDatabaseService) selectedService).isBrowsable();
    }

    /**
     * Returns a value only when every readable document has stored binning XML and all of it has
     * the same string form. A document with no XML, or any mismatch, gives null, and an empty list
     * also gives null. Documents whose XML read throws IOException are skipped, so if every read
     * fails the result is null as well.
     */
    private static Options getBinningOptionsForSelectedDocs(List<AnnotatedPluginDocument> documents) {
        BinningOptions binningForSelectedDocs = null;
        for(AnnotatedPluginDocument document : documents) {
            Element binningOptionsXml;
            try {
                binningOptionsXml = document.getAdditionalXml("binningOptions", false);
            } catch (IOException e) {
                continue;
            }
            if(binningOptionsXml == null) {
                binningForSelectedDocs = null;
                break;
            }
            BinningOptions bo = new BinningOptions("temp");
            bo.valuesFromXML(binningOptionsXml);
            if(binningForSelectedDocs == null) {
                binningForSelectedDocs = bo;
            } else {
                if(!bo.toString().equals(binningForSelectedDocs.toString())) {
                    binningForSelectedDocs = null;
                    break;
                }
            }
        }
        return binningForSelectedDocs;
    }

    /**
     * Walks from the given folder up through its parents and returns the first stored hidden
     * binning element found. A null folder, or a chain with no stored element, gives null.
     */
    private static Options getBinningOptionsForSelectedFolder(WritableDatabaseService folder) {
        Options binningForSelectedFolder = null;
        while(folder != null) {
            Element binningXmlForSelectedFolder = null;
            try {
                binningXmlForSelectedFolder = folder.getHiddenElement("binningOptions", ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                // treated as no parameters set on this folder, so the parent is checked next
            }
            if (binningXmlForSelectedFolder != null) {
                binningForSelectedFolder = new BinningOptions("temp");
                binningForSelectedFolder.valuesFromXML(binningXmlForSelectedFolder);
                break;
            } else {
                GeneiousService parent = folder.getParentService();
                // A parent that is not a WritableDatabaseService ends the walk.
                if(parent instanceof WritableDatabaseService) {
                    folder = (WritableDatabaseService)parent;
                } else {
                    folder = null;
                }
            }
        }
        return binningForSelectedFolder;
    }
}
