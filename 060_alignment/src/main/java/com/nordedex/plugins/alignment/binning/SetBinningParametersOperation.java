/*
 * Stores one set of binning parameters, as an XML element named "binningOptions", either on each
 * chosen document or on the selected folder. The options object from getOptions supplies both the
 * target choice and the parameter XML, and performOperation reads them back in that order. For a
 * folder target, the XML is first written as a hidden element on the folder. Every document the
 * folder returns is then saved again if it carries no parameters of its own. For a document
 * target, each document gets the XML and is saved. No new documents are produced, so every path
 * returns null.
 */
package com.nordedex.plugins.alignment.binning;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.io.IOException;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class SetBinningParametersOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Set Binning Parameters...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence);
    }

    @Override
    public String getHelp() {
        return "Select a set of sequences or a local folder to set some binning parameters which apply to the selected folder or sequences only.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum of zero lets the operation start with no documents selected; the options
        // constructor then throws unless a usable folder is selected.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public Options getOptions(final AnnotatedPluginDocument... docs) throws DocumentOperationException {
        return new SetBinningParametersOptions(docs);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                          ProgressListener progressListener, Options options) throws DocumentOperationException {
        SetBinningParametersOptions binningOptions = (SetBinningParametersOptions) options;
        Element binningOptionsElement = binningOptions.getBinningOptions();
        boolean applyingToDocuments = true;
        // The folder is looked up again here rather than taken from the options, and the same
        // validity check is repeated. If the selection has since become read-only, non-browsable
        // or not a writable service, the run stops before anything is written.
        if (binningOptions.isApplyToFolder()) {
            applyingToDocuments = false;
            GeneiousService selectedService = ServiceUtilities.getSelectedService();
            WritableDatabaseService folder = null;
            if (SetBinningParametersOptions.isValidTargetFolder(selectedService)) {
                folder = (WritableDatabaseService)selectedService;
            }
            if (folder == null) {
                throw new DocumentOperationException("The selected folder is no longer writable");
            }
            try {
                folder.addHiddenElement("binningOptions", binningOptionsElement, progressListener);
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException("Failed to write binning parameters to the database", e);
            }
            // From here the selected documents are replaced by the folder's contents, so the loop
            // below works on those documents and not on the selection.
            progressListener.setIndeterminateProgress();
            progressListener.setMessage("Scanning folders");
            annotatedDocuments = getAllDocuments(folder);
        }
        progressListener.setMessage("Saving binning parameters");
        // The run is split into one subtask per document; with an empty array the loop does
        // nothing and the method returns null.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        if(progress.getRootProgressListener() instanceof ProgressFrame) {
            ((ProgressFrame)progress.getRootProgressListener()).setCancelButtonLabel("Stop");
        }
        for(AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            try {
                progress.beginSubtask();
                // Cancelling stops between documents. Documents saved so far keep their new
                // parameters, and in folder mode the hidden element stays written.
                if(progress.isCanceled()) {
                    return null;
                }
                if(applyingToDocuments) {
                    annotatedDocument.setAdditionalXml("binningOptions", false, binningOptionsElement);
                    annotatedDocument.saveDocument();
                } else {
                    // In folder mode, a document's own stored parameters are left untouched; only
                    // documents without a "binningOptions" element are saved again.
                    if(annotatedDocument.getAdditionalXml("binningOptions", false) == null) {
                        annotatedDocument.saveDocument();
                    }
                }
            } catch (IOException e) {
                // An IOException on any one document aborts the whole run, and documents handled
                // before it stay changed.
                throw new DocumentOperationException("Failed to save binning options to document " + annotatedDocument.getName(), e);
            }
        }

        return null;
    }

    private static AnnotatedPluginDocument[] getAllDocuments(WritableDatabaseService folder) {
        List<AnnotatedPluginDocument> docList = folder.retrieve("");
        return docList.toArray(new AnnotatedPluginDocument[docList.size()]);
    }
}
