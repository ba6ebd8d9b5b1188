/*
 * Exposes one document operation that takes two or more nucleotide or amino acid sequence
 * documents and returns whatever HmmAlignmentImplementation.alignDocuments builds from them. The
 * icons for that operation are fetched lazily on the first getOperations call and cached in a
 * field. The operation reads them through the static getIcons accessor, and because the operation
 * is created inside getOperations after that assignment, it finds the value set there.
 */
package com.nordedex.plugins.hmmAlignment;

import com.nordedex.geneious.publicapi.core.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.AbstractGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.SingleDocumentOperation;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.utilities.GuiUtils;

import jebl.util.ProgressListener;

public class HmmAlignmentPlugin extends AbstractGeneiousPlugin {
    /**
     * Null until the first getOperations call, then reused by every later call on this instance.
     */
    private Icons icons = null;

    public HmmAlignmentPlugin() {
    }

    public String getName() {
        return "HMM Sequence Alignment";
    }

    public String getHelp() {
        return null;
    }

    public String getDescription() {
        return "Provides Hidden Markov Model pairwise and multiple sequence alignment algorithms";
    } 

    public String getAuthors() {
        return "Chris";
    }

    public String getVersion() {
        return "0.1a";
    }

    public DocumentOperation[] getOperations() {

        // Icons
        if (icons == null) {
            icons = GuiUtils.a("alignment");
        }

           SingleDocumentOperation alignmentOp = new SingleDocumentOperation(){
               public GeneiousActionOptions getActionOptions() {
                   return new GeneiousActionOptions("HMM Alignment", "Align seleceted sequences using HMM", getIcons(HmmAlignmentPlugin.this), GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.MenuLocation.Tools, 0.05, true, true, null);
               }

               public String getHelp() {
                   return null;
               }

               public DocumentSelectionSignature[] getSelectionSignatures() {
                   // Two alternative signatures, one per sequence type, each need at least two
                   // documents, and Integer.MAX_VALUE leaves no practical upper limit.
                   DocumentSelectionSignature nucleotideSignatures = new DocumentSelectionSignature( NucleotideSequence.class, 2, Integer.MAX_VALUE);
                   DocumentSelectionSignature aminoAcidSignature = new DocumentSelectionSignature( AminoAcidSequence.class, 2, Integer.MAX_VALUE);
                   return new DocumentSelectionSignature[] {nucleotideSignatures, aminoAcidSignature};
            }

               public PluginDocument fromSelection(AnnotatedPluginDocument[] selectedDocuments, ProgressListener progress) throws DocumentOperationException {
                   // Passes the listener through unchanged, and a null from alignDocuments after
                   // setProgress returns true is returned as is.
                   return HmmAlignmentImplementation.alignDocuments(selectedDocuments, progress);
               }
           };
        return new DocumentOperation[]{alignmentOp};
    }

    /**
     * Returns the cached icons of the given instance, which stay null until getOperations has run
     * on it.
     */
    public static Icons getIcons(HmmAlignmentPlugin plugin) {
        return plugin.icons;
    }
}
