/*
 * Joins the selected nucleotide sequences through the concatenation options built by t.a.
 * getOptions returns null when the selection holds exactly one nucleotide sequence, and
 * performOperation reads that null as the single-fragment case. In that case it builds its own
 * options, names the result after the input and adds "(Circularized)" to the description. When
 * options are present, the result is named "Ligated sequences" and its description is left
 * unchanged.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.t;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Ligates nucleotide fragments together, or a single fragment into a circle.
 *
 */
public class LigateOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions,
                new GeneiousActionOptions("Ligate Sequences...", "Ligate two or more fragments")
                        .setProOnly(true).setInPopupMenu(true, 0.61));
    }

    @Override
    public String getHelp() {
        return "Select two or more nucleotide fragments to ligate, or a single linear fragment with overhangs to ligate into a circle";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one nucleotide sequence or any larger number; the count decides between ligation
        // and circularization.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options optionsO) throws DocumentOperationException {
        // A null optionsO passes this cast and is handled below.
        ConcatenationOptions options = (ConcatenationOptions)optionsO;

        String fileName;
        // no options means a single sequence was selected, which is circularized
        if (optionsO == null) {
            fileName = annotatedDocuments[0].getName();
            // Options are rebuilt here from the documents because getOptions returned none;
            // a(true) and a(ProgressListener.EMPTY) are then called on them before they run.
            options = t.a(Arrays.asList(annotatedDocuments), false);
            ((SequenceConcatenationOptions) (Object) options).a(true);
            options.a(ProgressListener.EMPTY);
        } else {
            fileName = "Ligated sequences";
        }               

        // Running the options yields the joined sequence, which is cast to DefaultSequenceDocument
        // so that its name and description can be set.
        DefaultSequenceDocument result = (DefaultSequenceDocument)options.a(progress);
        result.setName(fileName);
        if (optionsO == null) {
            // Example: a fragment described as "linear insert" gets "linear insert
            // (Circularized)".
            result.setDescription(annotatedDocuments[0].getDocument().getDescription() + " (Circularized)");
        }

        return DocumentUtilities.createAnnotatedPluginDocuments(result);

    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Counts only nucleotide sequences among the selected documents; ProgressListener.EMPTY
        // means no progress is reported.
        List sequenceDocs = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        ConcatenationOptions o = t.a(Arrays.asList(documents), false);
        // Returning null for one sequence is the signal that performOperation checks to
        // circularize instead of ligating.
        if (sequenceDocs.size() == 1) {
            return null;
        }
        return o;
    }
}
