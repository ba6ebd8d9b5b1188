/*
 * Hooks a built-in aligner into the NordedexAlignmentOperation framework: it reports identity and
 * capabilities, builds GeneiousAlignmentOptions, hands the alignment itself to
 * AlignmentImplementation.align, scores small results and describes the chosen options. Nearly
 * every method casts the incoming Options to GeneiousAlignmentOptions, so they expect options
 * created by getOptions. getDocumentOperation wraps the base operation so that, after it runs with
 * these options, the first result records the free-end-gap setting and is saved again.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.BartonSternberg;
import jebl.evolution.align.scores.Scores;
import jebl.util.ProgressListener;

public class GeneiousAlignmentOperation extends NordedexAlignmentOperation {

    @Override
    public boolean supportsAlphabet(SequenceDocument.Alphabet alphabet) {
        return true;
    }

    @Override
    public String getUniqueIdPrefix() {
        return "Geneious";
    }

    @Override
    public String getLegacyUniqueId() {
        return "Geneious_Alignment";
    }

    @Override
    public String getName() {
        return Program.name();
    }

    @Override
    public String getDescription() {
        return "Align sequences using the implementation built in to " + Program.name();
    }

    @Override
    public boolean isProOnly() {
        return false;
    }

    @Override
    public double getTabPosition() {
        return 0.1;
    }

    @Override
    public boolean isRefine(Options options) {
        // The cast throws ClassCastException if options come from a different operation.
        return ((GeneiousAlignmentOptions)options).isRefineAlignmentOnly();
    }

    @Override
    public String getSupportedCharacters(SequenceDocument.Alphabet alphabet) {
        return null;
    }

    @Override
    public Double getScore(List<CharSequence> alignedSequences, Options baseOptions) {
        // Only inputs of at most two rows are scored; three or more aligned sequences yield null
        // rather than a score.
        if(alignedSequences.size() > 2) {
            return null;
        }
        GeneiousAlignmentOptions options = (GeneiousAlignmentOptions)baseOptions;
        CharSequence[] alignedSequenceArray = alignedSequences.toArray(new CharSequence[alignedSequences.size()]);
        // The configured score matrix is extended with every ungapped character actually present
        // in the rows, as gathered by getCharactersUsed, so scoring covers the input's full
        // character set.
        Scores scores = Scores.includeAdditionalCharacters(options.getScores(), getCharactersUsed(alignedSequences));
        // Gap penalties and end-gap freedom come from the same options object that drove the
        // alignment, so the score reflects the settings the user chose.
        return DefaultAlignmentDocument.calculateScore(
                scores,
                alignedSequenceArray,
                options.getOpenGapPenalty(),
                options.getExtendGapPenalty(),
                options.isFreeGapAtEnds(),
                false
        );

    }

    /**
     * Collects each distinct non-gap character across all sequences; duplicates collapse and the
     * HashSet gives no fixed order. For example, "AC-A" and "CG" give A, C and G once each in some
     * order, and an empty list gives "".
     */
    private static String getCharactersUsed(List<CharSequence> sequences) {
        Set<Character> characters = new HashSet<Character>();
        for(CharSequence sequence : sequences) {
            sequence = SequenceUtilities.removeGaps(sequence);
            for(int i = 0; i < sequence.length(); i++) {
                characters.add(sequence.charAt(i));
            }
        }
        StringBuilder builder = new StringBuilder();
        for(Character character : characters) {
            builder.append(character);
        }
        return builder.toString();
    }

    @Override
    public String getAlignmentOptionsDescription(List<CharSequence> alignedSequences, Options baseOptions) {
        GeneiousAlignmentOptions options = (GeneiousAlignmentOptions) baseOptions;
        Scores estimatedScores = null;
        // The BartonSternberg instance is built only to read its estimated scores; when cost
        // estimation is off, toString receives null instead.
        if (options.getEstimateCosts()) {
            Scores scores = Scores.includeAdditionalCharacters(options.getScores(), getCharactersUsed(alignedSequences));
            BartonSternberg algorithm = new BartonSternberg(scores,
                    (float)options.getOpenGapPenalty(), (float)options.getExtendGapPenalty(),
                    options.getRefinementIterations(), options.isFreeGapAtEnds(), options.getFastGuide());
            estimatedScores = algorithm.getEstimatedScores();
        }
        return options.toString(estimatedScores);
    }

    
    /**
     * The pairwise flag is inverted, and the resulting multiple-alignment value is passed in two
     * argument positions of the options constructor.
     */
    public Options getOptions(SequenceDocument.Alphabet alphabet, boolean pairwise, boolean isSingleAlignment) {
        boolean multipleAlignment = !pairwise;
        return new GeneiousAlignmentOptions(alphabet, multipleAlignment, isSingleAlignment, multipleAlignment, false);
    }


    
    public List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options options, ProgressListener progressListener) throws DocumentOperationException {
        return AlignmentImplementation.align(alphabet, sequences, options, progressListener);
    }


    @Override
    public DocumentOperation getDocumentOperation(final DocumentOperation operation) {
        return new DocumentOperationWrapper(operation){
            
            public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
                List<AnnotatedPluginDocument> result = super.performOperation(annotatedDocuments, progressListener, options);
                // Post-processing runs only for this class's options and expects the first result
                // to hold a DefaultAlignmentDocument.
                if(options instanceof GeneiousAlignmentOptions) {
                    DefaultAlignmentDocument alignment = (DefaultAlignmentDocument) result.get(0).getDocument();
                    alignment.setFreeEndGapAlignment(((GeneiousAlignmentOptions)options).isFreeGapAtEnds());
                    // The document is saved after the free-end-gap flag is set so the flag is
                    // stored with it.
                    saveDocument(result.get(0));
                }
                return result;
            }

            @Override
            public boolean canRunOnLocalGeneious() {
                // Both capability checks defer to the wrapped operation, so the wrapper can run in
                // exactly the places the original can.
                return operation.canRunOnLocalGeneious();
            }

            @Override
            public boolean canRunOnGeneiousServer() {
                return operation.canRunOnGeneiousServer();
            }
        };
    }

    /**
     * Saves first, then strips one trailing " (modified)" from the name, so "Alignment (modified)"
     * becomes "Alignment"; names without that suffix are left unchanged.
     */
    private static void saveDocument(AnnotatedPluginDocument doc) {
        doc.saveDocument();
        String modifiedSuffix = " (modified)";
        String name = doc.getName();
        if(name.endsWith(modifiedSuffix)) {
            doc.setName(name.substring(0, name.length()-modifiedSuffix.length()));
        }        
    }

    @Override
    public boolean preserveSequenceOrder(Options options) {
        return true;
    }

    
}
