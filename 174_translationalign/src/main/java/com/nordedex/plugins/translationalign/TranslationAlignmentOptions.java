/*
 * Builds the settings for translation alignment in two sections: translation settings limited to
 * forward frames, and an alignment section. The alignment section holds one child page per
 * installed alignment operation that accepts as many amino acid sequences as the selection
 * contains. The operation reads back the chosen aligner and its settings through
 * getAlignmentOperation and getAlignmentOptions. Both of these treat the page chooser's current
 * value as an operation unique id. When exactly one aligner qualifies, a divider names it; a combo
 * box chooser is added only for two or more.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.plugins.alignment.AlignmentSequences;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JRootPane;

import org.virion.jam.util.SimpleListener;

public class TranslationAlignmentOptions extends Options{

    /**
     * Only forward frames are offered, which matches backTranslate reading codons left to right
     * from the frame offset.
     */
    private TranslationOptions translationOptions = new TranslationOptions(null, TranslationOptions.FrameOptionValue.FORWARD_FRAMES);
    private Options alignmentOptions;

    /**
     * Throws DocumentOperationException when no protein aligner accepts the selection.
     */
    TranslationAlignmentOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        addChildOptions("translationOptions", "", null, translationOptions);
        alignmentOptions = getAlignmentOptions(documents);
        addChildOptions("alignmentOptions", "", null, alignmentOptions);
    }

    TranslationOptions getTranslationOptions() {
        return translationOptions;
    }

    /**
     * Returns the child options page registered under the chooser's current unique id, which holds
     * the settings for the operation getAlignmentOperation returns.
     */
    Options getAlignmentOptions() {
        String alignmentPluginName = alignmentOptions.getChildOptionsPageChooser().getValue().toString();
        assert alignmentPluginName != null;
        DocumentOperation selectedOp = null;
        List<DocumentOperation> operations = (List) PluginUtilities.getDocumentOperations();
        for (DocumentOperation operation : operations) {
            if(alignmentPluginName.equals(operation.getUniqueId())) {
                selectedOp = operation;
            }
        }
        assert selectedOp != null;
        return (Options) alignmentOptions.getChildOptions().get(alignmentPluginName);
    }

    /**
     * Searches every installed operation for the chooser's unique id; the last match found wins.
     * The result is null if none matches, which only the assert checks.
     */
    DocumentOperation getAlignmentOperation() {
        String alignmentPluginName = alignmentOptions.getChildOptionsPageChooser().getValue().toString();
        assert alignmentPluginName != null;
        DocumentOperation selectedOp = null;
        List<DocumentOperation> operations = (List) PluginUtilities.getDocumentOperations();
        for (DocumentOperation operation : operations) {
            if(alignmentPluginName.equals(operation.getUniqueId())) {
                selectedOp = operation;
            }
        }
        assert selectedOp != null;
        return selectedOp;
    }

    /**
     * Finds the applicable aligners by testing them against placeholder amino acid documents, one
     * per sequence. Selection signatures with count limits are therefore judged against the real
     * selection size.
     */
    private Options getAlignmentOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        AlignmentSequences alignmentSequences = TranslationAlignmentOperation.createAlignmentSequences(documents);

        Options alignmentOptions = new Options(TranslationAlignmentPlugin.class);
        int numSequences = alignmentSequences.getSequenceCount();
        AnnotatedPluginDocument[] dummyDocs = new AnnotatedPluginDocument[numSequences];
        for (int i = 0; i < numSequences; i++) {
            dummyDocs[i] = DocumentUtilities.createAnnotatedPluginDocument(new DefaultAminoAcidSequence("", "", "dmmy", new Date()));
        }
        
        //the operation representing the Alignment category itself is excluded from the list below
        DocumentOperation databaseRetrievalOperation = PluginUtilities.getCategoryOperation(GeneiousActionOptions.Category.Alignment);

        List<DocumentOperation> applicableOperations = new ArrayList<DocumentOperation>();
        //find applicable protein alignment plugins
        List<DocumentOperation> operations = (List) PluginUtilities.getDocumentOperations();
        for (DocumentOperation operation : operations) {
            // An operation qualifies if it is not the Alignment category operation, belongs to the
            // Alignment category, and accepts the placeholder protein documents.
            if(databaseRetrievalOperation != operation && operation.getActionOptions().getCategory() == GeneiousActionOptions.Category.Alignment && DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Arrays.asList(dummyDocs))) {
                applicableOperations.add(operation);
            }
        }
        if(applicableOperations.isEmpty()) {
            throw new DocumentOperationException("Could not find any protein alignment plugins for translation alignment");
        }
        if(applicableOperations.size() == 1) {
            alignmentOptions.addDivider(applicableOperations.get(0).getActionOptions().getName() + " Protein Alignment Options");
        }
        List<String> uniqueIds = new ArrayList<String>();
        for (DocumentOperation operation : applicableOperations) {
            GeneiousActionOptions actionOps = operation.getActionOptions();
            String actionOpsName = actionOps.getName();
            // Options are requested for the placeholder documents, and a null answer becomes an
            // empty Options so that every aligner still gets a page.
            Options optionsForOperation = operation.getOptions(dummyDocs);
            if(optionsForOperation == null) {
                optionsForOperation = new Options(operation.getClass());
            }
            uniqueIds.add(operation.getUniqueId());
            alignmentOptions.addChildOptions(operation.getUniqueId(), actionOpsName, actionOps.getDescription(), optionsForOperation);
        }
        if(applicableOperations.size() >= 2) {
            alignmentOptions.addChildOptionsPageChooser("trans_operation", "Protein alignment options:", new ArrayList<Object>(), Options.PageChooserType.COMBO_BOX, false);
            // Changing the chosen aligner swaps in a page of different size, so the enclosing
            // dialog is repacked to fit.
            alignmentOptions.getChildOptionsPageChooser().addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    JRootPane rootPane = getPanel().getRootPane();
                    // The root pane is null until the panel is shown, and repacking only applies
                    // when the panel sits directly in a JDialog.
                    if(rootPane != null) {
                        if(rootPane.getParent() instanceof JDialog) {
                            ((JDialog)rootPane.getParent()).pack();
                        }
                    }
                }
            });
        }

        return alignmentOptions;
    }
}
