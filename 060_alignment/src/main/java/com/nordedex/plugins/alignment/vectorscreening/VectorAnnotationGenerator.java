/*
 * Plugs vector screening into the annotation-generator framework as the Find Vectors... action in
 * the Sequence menu. generateAnnotations pulls the nucleotide sequences out of the selected
 * documents. It hands documents, sequences and VectorScreeningOptions to the chosen
 * VectorDatabase, which runs local blastn and returns one annotation list per document. Help text
 * and accepted selections change when the Custom BLAST top-level service cannot be found.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class VectorAnnotationGenerator extends SequenceAnnotationGenerator {
    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions("Find Vectors...", null, GeneiousActionOptions.MainMenu.Sequence, 0.3);
    }

    public String getHelp() {
        // Without the Custom BLAST top-level service the help only explains how to enable it.
        if(LocalBlastAccess.getInstance().getLocalBlastTopLevelService() == null) {
            return "You will need to turn on the NCBI plugin (via Tools->Plugins) before you can find vectors.";
        }
        return "Select any number of nucleotide sequences to annotate weak, moderate and strong vector hits and segments " +
                "of suspect origin as NCBI's VecScreen tool does.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        if(LocalBlastAccess.getInstance().getLocalBlastTopLevelService() == null) {
            // Without the service, a signature with Integer.MAX_VALUE as both counts takes the
            // place of the nucleotide signature.
            return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, Integer.MAX_VALUE, Integer.MAX_VALUE)};
        }
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    /**
     * Returns fresh default options and ignores the documents and the selection, which is why
     * VectorTrimmer can call this with nulls.
     */
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        return new VectorScreeningOptions();
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options generationOptions) throws DocumentOperationException {
        // The options must be VectorScreeningOptions or the cast throws ClassCastException; the
        // selection range is not used, so whole sequences are screened.
        VectorScreeningOptions options = (VectorScreeningOptions) generationOptions;
        VectorDatabase database = options.getDatabase();
        // Sequence extraction reports to ProgressListener.EMPTY, so only the BLAST run drives the
        // caller's progress.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        // Only the outer list is wrapped unmodifiable; its positions match the documents array.
        return Collections.unmodifiableList(getAnnotations(Arrays.asList(documents), sequences, database, options, progressListener));
    }

    /**
     * A DatabaseServiceException is rewrapped as a DocumentOperationException with an "Error
     * running BLAST" prefix, keeping the cause.
     */
    private static List<List<SequenceAnnotation>> getAnnotations(List<AnnotatedPluginDocument> queries, List<SequenceDocument> sequences, VectorDatabase database, VectorScreeningOptions options, ProgressListener progressListener) throws DocumentOperationException {
        try {
            return database.runLocalBlastn(queries, sequences, options, progressListener);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Error running BLAST: " + e.getMessage(), e);
        }
    }
}
