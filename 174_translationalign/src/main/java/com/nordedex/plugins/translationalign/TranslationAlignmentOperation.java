/*
 * Aligns nucleotide sequences by way of their protein translations. performOperation gathers the
 * selection into an AlignmentSequences, which is either several separate sequences or the rows of
 * one nucleotide alignment. translateSequences turns each sequence into amino acids in the chosen
 * frame, and alignTranslations hands those to whichever protein alignment operation the options
 * select. Each aligned protein row is matched back to its source sequence by its ungapped string,
 * and backTranslate expands every residue or gap into three nucleotides. The options passed in
 * must be the TranslationAlignmentOptions built by getOptions for the same documents, since they
 * are cast to that type.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.plugins.alignment.AlignmentSequences;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.AlignmentUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Performs translation alignments from the user options (defined in {@link TranslationAlignmentOptions}).
 */
class TranslationAlignmentOperation extends DocumentOperation {
    Map<String, NucleotideSequenceDocument> documentCache = new HashMap<String, NucleotideSequenceDocument>();

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Translation Align", "Align the protein translation of sequences then back-translate",
                StandardIcons.alignment.getIcons(), GeneiousActionOptions.Category.Alignment)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, 0.4).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Aligns nucleotide sequences by translating them into amino acid sequences, aligning them and then mapping that alignment back onto the original sequences.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Two selection shapes are accepted, a nucleotide alignment or separate nucleotide
        // sequences, and createAlignmentSequences tells them apart.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAlignment(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents)
            throws DocumentOperationException
    {
        // Building the options already scans the installed protein aligners, so this throws when
        // none fits the selection.
        return new TranslationAlignmentOptions(documents);
    }

    /**
     * Shared with TranslationAlignmentOptions so that the options and the operation see the same
     * sequence count. A lone alignment document is unpacked into its rows; any other selection is
     * treated as a list of individual sequences.
     */
    static AlignmentSequences createAlignmentSequences(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        if(documents.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            return new AlignmentSequences(documents[0], SequenceDocument.Alphabet.NUCLEOTIDE);
        }
        return new AlignmentSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    /**
     * Rebuilds a gapped nucleotide row from an aligned protein row. The first frame-offset bases
     * are copied as they are, then each residue consumes the next codon and each '-' becomes
     * "---". For example, codons "AATGGCTT" with offset 1 and aligned translation "M-A" give
     * "A"+"ATG"+"---"+"GCT"+"T" = "AATG---GCTT". The number of residues must not exceed the whole
     * codons available after the offset, which the asserts check.
     */
    private static String backTranslate(AminoAcidSequenceDocument trans, NucleotideSequenceDocument codonsSequence, TranslationOptions op) {
        String codons = codonsSequence.getSequenceString();
        String translation = trans.getSequenceString();
        // An empty translation has nothing to splice, so the ungapped sequence is returned
        // unchanged.
        if(translation.equals("")) {
            return codonsSequence.getSequenceString();
        }
        int start = op.getFrame().getFrameBetweenZeroAndTwo();
        assert start+3 <= codons.length(); //this is guaranteed to be true because frames only shift to the right
        StringBuilder spliceOntoNucleotides = new StringBuilder(codons.substring(0, start));
        int codonIndex = start;
        for (int i = 0; i < translation.length(); i++) {
            char c = translation.charAt(i);
            if(c == '-') {
                spliceOntoNucleotides.append("---");
            } else {
                assert codonIndex + 3 <= codons.length() : codonIndex + " + 3 > " + codons.length();
                spliceOntoNucleotides.append(codons.substring(codonIndex, codonIndex+3));
                codonIndex += 3;
            }
        }
        // Bases after the last consumed codon, such as a partial final codon, are kept so the row
        // still spells out the whole sequence.
        spliceOntoNucleotides.append(codons.substring(codonIndex));
        return spliceOntoNucleotides.toString();
    }

    /**
     * Sequences that have the same sequence string go in the same list.  Integers are the index in the original list of the sequences
     * @param translations the sequences you want to group
     * @return a map from sequence string to any sequences that share that sequence string
     */
    private static Map<String, List<Integer>> groupIndicesBySequence(List<? extends SequenceDocument> translations) {
        // Identical translations share one key. For example, translations ["MK","MA","MK"] give
        // {"MK":[0,2], "MA":[1]}. LinkedList lets the caller cheaply remove the head index.
        Map<String, List<Integer>> translationToOriginalIndex = new HashMap<String, List<Integer>>();
        for (int i = 0; i < translations.size(); i++) {
            String trans = translations.get(i).getSequenceString();
            List<Integer> matchingSequences = translationToOriginalIndex.get(trans);
            if(matchingSequences == null) {
                matchingSequences = new LinkedList<Integer>();
                translationToOriginalIndex.put(trans, matchingSequences);
            }
            matchingSequences.add(i);
        }
        return translationToOriginalIndex;
    }

    /**
     * Translates, aligns the proteins with the chosen operation, then maps each aligned row back
     * onto its ungapped nucleotide source. Returns null when the aligner returns null. Throws when
     * a sequence yields no amino acids, when the aligner returns nothing, or when an aligned row
     * matches no input translation.
     */
    private static SequenceAlignmentDocument alignTranslations(AlignmentSequences alignmentSequences, ProgressListener progressListener, TranslationAlignmentOptions options) throws DocumentOperationException {
        List<SequenceDocument> nucleotideSequenceDocuments = (List) alignmentSequences.getSequenceDocuments();
        TranslationOptions translationOptions = options.getTranslationOptions();
        List<AminoAcidSequenceDocument> translations = translateSequences(nucleotideSequenceDocuments, translationOptions);

        // Check no sequences have a length of less than 3 nucleotides
        for (AminoAcidSequenceDocument translation : translations) {
            // A sequence with fewer than three bases after the frame offset gives a zero-length
            // translation, which could be neither aligned nor back-translated.
            if (translation.getSequenceLength() == 0) {
                throw new DocumentOperationException("One or more sequences had fewer than 3 bases.  It cannot be translated.");
            }
        }

        // The aligner may reorder its output rows, so this map from translation string to original
        // index is how each aligned row finds its nucleotide source.
        Map<String, List<Integer>> sequencesToIndices = groupIndicesBySequence(translations);
        int numSequences = alignmentSequences.getSequenceCount();
        List<AnnotatedPluginDocument> translationsDocs = DocumentUtilities.createAnnotatedPluginDocuments(translations);
        DocumentOperation onlineAlignment = options.getAlignmentOperation();
        // A null result is passed straight up as null, and performOperation then returns null too.
        List<AnnotatedPluginDocument> results = onlineAlignment.performOperation(translationsDocs, progressListener, options.getAlignmentOptions());
        if (results == null) {
            return null;
        }
        if(results.isEmpty()) {
            throw new DocumentOperationException(onlineAlignment.getUniqueId() + " returned no documents");
        }
        // Only the first result document is used, and it must be a sequence alignment.
        SequenceAlignmentDocument retVal = (SequenceAlignmentDocument) results.get(0).getDocument();
        List<? extends SequenceDocument> alignedTranslations = retVal.getSequences();

        String[] alignmentStrings = new String[numSequences];
        NucleotideSequenceDocument[] codonsSequenceDocuments = new NucleotideSequenceDocument[numSequences];
        SequenceAlignmentDocument.ReferencedSequence[] referencedSequenceDocuments = new SequenceAlignmentDocument.ReferencedSequence[numSequences];
        int count = 0;
        int longestAlignmentString = 0;
        List<SequenceAlignmentDocument.ReferencedSequence> originalReferencedSequenceDocs = alignmentSequences.getReferencedDocuments();
        for (SequenceDocument alignedTranslation : alignedTranslations) {
            AminoAcidSequenceDocument aligned = (AminoAcidSequenceDocument) alignedTranslation;
            String degapped = aligned.getSequenceString().replace("-", "");
            List<Integer> originalSequenceLocations = sequencesToIndices.get(degapped);
            if(originalSequenceLocations == null || originalSequenceLocations.isEmpty()) {
                if(degapped.length() > 200) {
                    degapped = degapped.substring(0, 200) + "...";
                }

                throw new DocumentOperationException("Translation alignment contained unexpected sequence: " + degapped);
            }
            // Taking the head index means two aligned rows with the same translation go to
            // distinct originals, in input order. A copy beyond those recorded leaves an empty
            // list and triggers the error above.
            int originalSequenceIndex = originalSequenceLocations.remove(0);
            // Gaps are stripped because the source may be a row of an existing alignment, and
            // backTranslate needs the codons contiguous.
            NucleotideSequenceDocument originalSequenceDocument = (NucleotideSequenceDocument)
                    SequenceExtractionUtilities.removeGaps((NucleotideSequenceDocument) nucleotideSequenceDocuments.get(originalSequenceIndex));
            // These arrays are filled in the aligner's row order, indexed by count rather than by
            // the original index.
            codonsSequenceDocuments[count] = originalSequenceDocument;
            referencedSequenceDocuments[count] = originalReferencedSequenceDocs.get(originalSequenceIndex);
            String alignedString = backTranslate(aligned, originalSequenceDocument, translationOptions);
            alignmentStrings[count] = alignedString;
            longestAlignmentString = Math.max(longestAlignmentString, alignedString.length());
            count++;
        }

        // Rows can differ only by an untranslated tail of at most two bases, so shorter rows are
        // padded with '-' to the longest length. For example, rows of 11 and 10 characters give
        // the second one trailing '-'.
        for (int i = 0; i < numSequences; i++) {
            int diff = longestAlignmentString - alignmentStrings[i].length();
            assert (diff >= 0 && diff <= 2) : "Untranslated suffix encountered, length=" + diff;
            StringBuilder toAppend = new StringBuilder();
            for (int j = 0; j < diff; j++) {
                toAppend.append("-");
            }
            alignmentStrings[i] = alignmentStrings[i] + toAppend.toString();
        }

        // The score is kept only when the aligner's result is a DefaultAlignmentDocument;
        // otherwise it stays null.
        Double score = null;
        if(retVal instanceof DefaultAlignmentDocument) {
            score = ((DefaultAlignmentDocument) retVal).getScore();
        }

        String name = "Translation alignment of " + numSequences + " sequences";
        // The aligner's "alignment_options" field is carried over as the new document's metadata.
        String metadata = (String) retVal.getFieldValue("alignment_options");
        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = Arrays.asList(referencedSequenceDocuments);
        AlignmentUtilities.removeNonMatchingReferencedSequences(referencedSequences, codonsSequenceDocuments);
        // The protein alignment is replaced by a nucleotide alignment built from the ungapped
        // originals and their back-translated gapped strings.
        retVal = new DefaultAlignmentDocument(
                codonsSequenceDocuments,
                referencedSequences,
                alignmentStrings,
                metadata,
                score,
                name,
                ProgressListener.EMPTY
        );

        return retVal;

    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        AlignmentSequences sequences = createAlignmentSequences(annotatedDocuments);
        SequenceAlignmentDocument alignment = alignTranslations(sequences, progressListener, (TranslationAlignmentOptions) options);
        if(alignment == null) {
            return null;
        }

        AnnotatedPluginDocument results = DocumentUtilities.createAnnotatedPluginDocument(alignment);
        // When a single alignment was selected, the result is named after it plus " by
        // translation", made unique among existing documents.
        if(annotatedDocuments.length == 1) {
            String translatedName = getTranslatedAlignmentName(annotatedDocuments[0]);
            results.setName(translatedName);
        }
        return Collections.singletonList(results);
    }

    private static String getTranslatedAlignmentName(AnnotatedPluginDocument annotatedDocument) {
        String alignmentName = SequenceAlignmentUtilities.getAlignmentName(annotatedDocument);
        return DocumentUtilities.getUniqueNameForDocument(alignmentName + " by translation");
    }

    /**
     * Returns null when the options are null. Otherwise each document is extracted over its full
     * range, positions 1 to its length, and translated with the genetic code starting at the frame
     * offset. The result list keeps the input order, which groupIndicesBySequence relies on.
     */
    public static List<AminoAcidSequenceDocument> translateSequences(List<SequenceDocument> documents, TranslationOptions options) {
        if (options == null) {
            return null;
        }
        List<AminoAcidSequenceDocument> translations = new ArrayList<AminoAcidSequenceDocument>();
        GeneticCode code = options.getGeneticCode();
        int start = options.getFrame().getFrameBetweenZeroAndTwo();
        for (SequenceDocument document1 : documents) {
            translations.add((AminoAcidSequenceDocument) SequenceExtractionUtilities.extractIntervals(document1, new SequenceExtractionUtilities.ExtractionOptions(1, document1.getSequenceLength()).setTranslation(code, start)));
        }
        return translations;
    }
}
