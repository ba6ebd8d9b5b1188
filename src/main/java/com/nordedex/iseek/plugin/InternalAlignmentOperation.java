/*
 * Wraps one AlignmentOperation as plugin document operations, one per alphabet variant, and runs
 * the full alignment around the wrapped aligner. performOperation cleans each input by replacing
 * unaccepted characters and, unless refining, dropping gaps. It sends only the distinct cleaned
 * sequences to the aligner, then maps every input back to its aligned row through matchSequences,
 * which copes with rows that were trimmed, reverse-complemented or changed in case. Each input
 * then gets its original residues restored into its row and, when only part of it was aligned, a
 * document cut down to that part. Options, score, description and ordering come from the wrapped
 * operation, except when getOptions found all inputs identical and returned OnlyOneSequenceOptions
 * instead.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.plugins.NordedexAlignmentOperation;
import com.nordedex.geneious.plugins.alignment.AlignmentSequences;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.plugins.alignment.UnacceptedCharacterManager;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class InternalAlignmentOperation extends DocumentOperation {

    private final AlignmentOperation alignmentOperation;
    private final Alphabet alphabet;

    /**
     * Passed into the unique id and the selection signatures; when true, the alphabet name is
     * appended to the action name. The single-alphabet variants are created with it set.
     */
    private final boolean reverse;
    /**
     * Added to the wrapped operation's tab position so variants sort just after the primary entry
     * in the Tools menu. For example, position 5 gives 5, 5.001, 5.002 and 5.003.
     */
    private final double tabOffset;

    /**
     * Builds the alphabet variants. When the operation is a NordedexAlignmentOperation, the list
     * goes through its getOperations and that result is returned; otherwise the variants are
     * returned as built.
     */
    static List<? extends DocumentOperation> createOperations(AlignmentOperation alignment) {
        List<? extends DocumentOperation> operations = createAlphabetVariants(alignment);

        if(alignment instanceof NordedexAlignmentOperation) {
            return ((NordedexAlignmentOperation)alignment).getOperations(operations);
        }

        return operations;
    }

    /**
     * Yields four variants when both alphabets are supported, else one variant for the single
     * supported alphabet. An operation supporting neither alphabet fails with
     * IllegalStateException.
     */
    private static List<? extends DocumentOperation> createAlphabetVariants(AlignmentOperation alignment) {
        if(alignment.supportsAlphabet(Alphabet.NUCLEOTIDE)) {
            if(alignment.supportsAlphabet(Alphabet.PROTEIN)) {
                //for operations that support both nucleotide and protein, we do nucleotide, protein, reverse nucleotide, reverse protein
                return Arrays.asList(
                        //we give the primary instance of each alignment type a tab offset of 0.  the other variants get small increasing offsets
                        new InternalAlignmentOperation(alignment, Alphabet.NUCLEOTIDE,false, 0),
                        new InternalAlignmentOperation(alignment, Alphabet.PROTEIN,false, 0.001),
                        new InternalAlignmentOperation(alignment, Alphabet.NUCLEOTIDE,true, 0.002),
                        new InternalAlignmentOperation(alignment, Alphabet.PROTEIN,true, 0.003)
                );
            }
            return Collections.singletonList(new InternalAlignmentOperation(alignment, Alphabet.NUCLEOTIDE, true, 0));
        }
        else if(alignment.supportsAlphabet(Alphabet.PROTEIN)) {
            return Collections.singletonList(new InternalAlignmentOperation(alignment, Alphabet.PROTEIN, true, 0));
        }
        throw new IllegalStateException("Must match at least one alphabet");
    }

    InternalAlignmentOperation(AlignmentOperation alignmentOperation, Alphabet alphabet, boolean reverse, double tabOffset) {
        this.alignmentOperation = alignmentOperation;
        this.alphabet = alphabet;
        this.reverse = reverse;
        this.tabOffset = tabOffset;
    }


    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(buildActionName(), alignmentOperation.getDescription(), alignmentOperation.getIcons(), GeneiousActionOptions.Category.Alignment);
        actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, alignmentOperation.getTabPosition() + tabOffset);
        
        actionOptions.setInMainToolbar(true).setInPopupMenu(true).setProOnly(alignmentOperation.isProOnly());
        return actionOptions;
    }

    @Override
    public String getUniqueId() {
        // Combining prefix, alphabet and flag keeps the ids of the four variants of one operation
        // distinct.
        return AlignmentUtilities.getUniqueId(alignmentOperation.getUniqueIdPrefix(), alphabet, reverse);
    }

    public boolean canRunOnLocalGeneious() {
        return alignmentOperation.canRunOnLocalGeneious();
    }

    @Override
    public boolean canRunOnGeneiousServer() {
        return alignmentOperation.canRunOnGeneiousServer();
    }
    
    protected String buildActionName() {
        // Example: an operation named X gives "X Alignment" with the flag false, and "X Protein
        // Alignment" for a protein variant with it true.
        String alphabetName = reverse ? " " + (alphabet == Alphabet.NUCLEOTIDE ? "Nucleotide" : "Protein") : "";
        return MessageFormat.format("{0} Alignment", alignmentOperation.getName() + alphabetName);
    }

    public String getHelp() {
        return alignmentOperation.getHelp();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return AlignmentUtilities.getSelectionSignatures(alphabet, reverse, 2);
    }

    /**
     * Counts the distinct cleaned inputs before asking the wrapped operation for its options. The
     * count is capped at 2 for a single alignment document and at 100 otherwise, so large
     * selections stop counting early.
     */
    public Options getOptions(DocumentOperationInput documentSelection) throws DocumentOperationException {
        AnnotatedPluginDocument[] sequences = documentSelection.getInputDocumentsArray();

        AlignmentSequences alignmentSequences = new AlignmentSequences(sequences, alphabet);
        boolean allFromAlignment = sequences.length == 1 && DocumentType.isAlignment(sequences[0]);
        // Past the cap the count is Integer.MAX_VALUE, so the pairwise flag is false and the
        // duplicate warning below cannot fire. Example: one alignment with three distinct rows
        // stops at the third row and reports MAX_VALUE.
        int uniqueSequenceCount = countUniqueSequences(alignmentSequences, allFromAlignment ? 2 : 100);
        Options ret = alignmentOperation.getOptions(new AlignmentOperation.InputProperties(documentSelection.getLocationOptions(), alphabet, uniqueSequenceCount == 2, allFromAlignment));
        // The wrapped operation's options are still built first, then replaced by a label-only
        // set, because identical inputs need no settings.
        if(uniqueSequenceCount == 1) {
            return new OnlyOneSequenceOptions(alignmentOperation);
        }
        // Example: five selected sequences of which three are distinct add the label "5 sequences
        // are selected but only 3 are unique".
        if(alignmentSequences.getSequenceCount() > uniqueSequenceCount) {
            ret.addLabel(alignmentSequences.getSequenceCount() + " sequences are selected but only " + uniqueSequenceCount + " are unique").setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
        }
        return ret;
    }

    /**
     * A set of options we give for when all the sequences sent in for alignment are identical.
     * We don't ask for any options because none of the options will affect the result.
     * However, adding a message here will give the user an indication as to why no options are needed
     */
    private static class OnlyOneSequenceOptions extends Options {
        OnlyOneSequenceOptions(AlignmentOperation operation) {
            super(operation.getClass());
            addLabel("All sequences are identical.  Options will not affect the result of the alignment");
        }
    }

    /**
     * Returns the number of unique sequences in the alignmentSequences or Integer.MAX_VALUE if it was > limit
     */
    private int countUniqueSequences(AlignmentSequences alignmentSequences, int limit) {
        // The gap character is added to the supported set so gaps are not treated as unaccepted. A
        // null set means no character manager, and sequences are compared unchanged.
        String supportedCharacters = alignmentOperation.getSupportedCharacters(alphabet);
        if(supportedCharacters != null && !supportedCharacters.contains("-")){
            supportedCharacters += "-";
        }
        UnacceptedCharacterManager characterManager = supportedCharacters != null ? UnacceptedCharacterManager.getUnacceptedCharacterManager(alphabet, supportedCharacters) : null;

        List<CharSequence> sequences = alignmentSequences.getSequences();
        Set<CharSequence> uniqueSequences = new LinkedHashSet<CharSequence>();
        // Gaps are always removed here, so inputs differing only in gap placement count as one;
        // equality is that of SequenceCharSequence.
        for (CharSequence sequence : sequences) {
            uniqueSequences.add(prepareSequence(characterManager, false, sequence));
            if(uniqueSequences.size() > limit) {
                return Integer.MAX_VALUE;
            }
        }
        return uniqueSequences.size();
    }

    /**
     * True because getOptions reads the residues of the selected documents.
     */
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }

    /**
     * Produces a single alignment document holding one row per non-empty input, including inputs
     * that were identical to others.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] unalignedSequences, ProgressListener progressListener, Options options) throws DocumentOperationException {
        final String supportedCharacters = alignmentOperation.getSupportedCharacters(alphabet);

        // When refining, existing gaps are kept in the prepared sequences so the aligner starts
        // from the current columns.
        boolean local = shouldRefine(options);
        //make sure the gap character is among the supported characters
        String added = supportedCharacters == null || supportedCharacters.contains("-") ? supportedCharacters : supportedCharacters + "-";
        UnacceptedCharacterManager uc = added != null ? UnacceptedCharacterManager.getUnacceptedCharacterManager(alphabet, added) : null;
        AlignmentSequences alignmentSequences = new AlignmentSequences(unalignedSequences, alphabet);
        // A zero count is reported as every input being empty. Otherwise, empty inputs are only
        // announced in a dialog and left out.
        if(alignmentSequences.getSequenceCount() == 0) {
            throw new DocumentOperationException("Cannot align because all sequences are empty");
        }
        reportEmptySequences(alignmentSequences.emptySequenceCount());
        List<CharSequence> unalignedSeqStrings = alignmentSequences.getSequences();
        // prepared keeps the input order and any duplicates, so prepared.get(i) belongs to input i
        // from here on.
        List<CharSequence> prepared = prepareSequences(unalignedSeqStrings, uc, local);

        
        // Create a unique list of prepared sequences so we can introduce gap characters into only a subset of equivalent sequences
        final Set<CharSequence> preparedSetForUniqueSequences = new LinkedHashSet<CharSequence>(prepared);
        final List<CharSequence> preparedUniqueSequences = new ArrayList<CharSequence>(preparedSetForUniqueSequences);

        // Two subtasks (matching, building) when no alignment is needed, three when the aligner
        // runs first.
        CompositeProgressListener aProgress = new CompositeProgressListener(progressListener, preparedUniqueSequences.size()==1 ? 2 : 3);
        List<CharSequence> alignedSequences;
        if(preparedUniqueSequences.size()==1) {
            // All the sequences are the same, so they are already aligned
            alignedSequences = preparedUniqueSequences;
        } else {
            aProgress.beginSubtask();
            alignedSequences = alignmentOperation.align(alphabet, preparedUniqueSequences, options, aProgress);
        }
        // A null result from the aligner is taken as cancellation.
        if(alignedSequences == null) {
            throw new DocumentOperationException.Canceled();
        }

        aProgress.beginSubtask();
        // matches[i] gives, for input i, the aligned row it landed in and, if only part of the
        // input was aligned, that part.
        SequenceMatch[] matches = matchSequences(prepared, alignedSequences, aProgress);

        aProgress.beginSubtask();
        int sequenceCount = alignmentSequences.getSequenceCount();

        CharSequence[] unpreparedAlignedSequences = new CharSequence[sequenceCount];
        List<SequenceAlignmentDocument.ReferencedSequence> referencedDocuments = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>(sequenceCount);
        SequenceDocument[] aligned = new SequenceDocument[sequenceCount];

        if(shouldPreserveOrder(options)) {
            // Just walk the sequences in the order they came in and move on
            for(int seqNumber = 0; seqNumber < sequenceCount; seqNumber++) {
                aProgress.setProgress((double)seqNumber / sequenceCount);
                unpreparedAlignedSequences[seqNumber] = restoreOriginalSequence(uc, unalignedSeqStrings, alignedSequences, matches, seqNumber);
                referencedDocuments.add(alignmentSequences.getReferencedDocument(seqNumber));
                aligned[seqNumber] = createDocument(alignmentSequences, unpreparedAlignedSequences[seqNumber], seqNumber);
            }
        }
        else {
            // The preparedSequences will not necessarily be in the same order as unalignedSeqStrings

            int alignedSeqNumber = 0;
            for(int i=0; i<alignedSequences.size(); i++) {
                aProgress.setProgress((double)i/alignedSequences.size());
                // seqNumber indexes inputs, while alignedSeqNumber indexes output slots; they
                // differ whenever the aligner reordered rows or inputs repeat.
                int seqNumber = findNextIndex(matches, i, 0);
                while(seqNumber != -1) {
                    unpreparedAlignedSequences[alignedSeqNumber] = restoreOriginalSequence(uc, unalignedSeqStrings, alignedSequences, matches, seqNumber);
                    referencedDocuments.add(alignmentSequences.getReferencedDocument(seqNumber));
                    aligned[alignedSeqNumber] = createDocument(alignmentSequences, unpreparedAlignedSequences[alignedSeqNumber], seqNumber);
                    seqNumber = findNextIndex(matches, i, seqNumber + 1);
                    alignedSeqNumber++;
                }
            }
        }

        AlignmentUtilities.removeNonMatchingReferencedSequences(referencedDocuments, aligned);

        Double score = computeScore(options, unpreparedAlignedSequences);
        String alignmentDescription = getAlignmentDescription(options, unpreparedAlignedSequences);
        String alignmentName = AlignmentUtilities.getAlignmentName(local, unalignedSequences);
        DefaultAlignmentDocument ret = new DefaultAlignmentDocument(aligned, referencedDocuments, unpreparedAlignedSequences, alignmentDescription, score, alignmentName, ProgressListener.EMPTY);
        // For a pairwise alignment, each input that matched only in part contributes a region such
        // as "3-10 (in name)", joined with spaces.
        if(sequenceCount == 2) {
            List<String> matchingSubsequenceIntervals = new ArrayList<String>();
            for(int i=0; i<2; i++) {
                if(matches[i].interval != null) {
                    matchingSubsequenceIntervals.add(describeInterval(matches[i].interval, aligned[i]));
                }
            }
            if(!matchingSubsequenceIntervals.isEmpty()) {
                ret.setMatchRegions(StringUtilities.join(" ", matchingSubsequenceIntervals));
            }
        }
        return Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(ret));
    }

    /**
     * Tells the user how many empty sequences will be left out of the alignment
     * @param emptySequenceCount number of empty sequences
     */
    private void reportEmptySequences(int emptySequenceCount){
        if(emptySequenceCount != 0){
            String message =
                emptySequenceCount == 1 ?
                    "One sequence will not be included in the alignment because it is empty" :
                    "" + emptySequenceCount + " sequences will not be included in the alignment because they are empty";
            Dialogs.showMessageDialog(message,"Empty Sequence(s) Found",null,Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Returns the input's own document or, when the aligned row covers only part of it, a document
     * extracted for that part.
     */
    private SequenceDocument createDocument(AlignmentSequences alignmentSequences, CharSequence alignedSeq, int seqNumber) {
        SequenceDocument sequence = alignmentSequences.getSequenceDocument(seqNumber);
        return extractAlignedDocument(sequence, alignedSeq);
    }

    /**
     * i is an input index, and its row comes via matches[i]. Example: with interval 3-10, the
     * gapless original is cut with subSequence(2, 10), giving the eight residues the manager
     * restores into the gapped row.
     */
    private CharSequence restoreOriginalSequence(UnacceptedCharacterManager uc,
                                                 List<CharSequence> unpreparedSequences,
                                                 List<CharSequence> alignedSequences,
                                                 SequenceMatch[] matches, int i) {

        CharSequence aligned = alignedSequences.get(matches[i].sequenceIndex);
        if(uc == null) { // No need to restore original residues
            return aligned;
        }

        SequenceAnnotationInterval interval = matches[i].interval;
        CharSequence unaligned = unpreparedSequences.get(i);
        if(interval != null) {
            unaligned = SequenceUtilities.removeGaps(unaligned).subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        }

        return uc.restoreOriginalResiduesInAlignmentSequence(aligned, unaligned);
    }


    /**
     * These four helpers short-circuit for OnlyOneSequenceOptions, which holds none of the wrapped
     * operation's settings. They give no reordering, a fixed description, no score and no
     * refinement.
     */
    private boolean shouldPreserveOrder(Options options) {
        return options instanceof OnlyOneSequenceOptions ? false : alignmentOperation.preserveSequenceOrder(options);
    }

    private String getAlignmentDescription(Options options, CharSequence[] aligned) throws DocumentOperationException {
        return options instanceof OnlyOneSequenceOptions ? "Identical sequences" : alignmentOperation.getAlignmentOptionsDescription(Arrays.asList(aligned), options);
    }

    private Double computeScore(Options options, CharSequence[] aligned) {
        return options instanceof OnlyOneSequenceOptions ? null : alignmentOperation.getScore(Arrays.asList(aligned), options);
    }

    private boolean shouldRefine(Options options) {
        return !(options instanceof OnlyOneSequenceOptions) && alignmentOperation.isRefine(options);
    }

    /**
     * Scans linearly for the first input at or after startFrom that matched aligned row i, or
     * returns -1. Calling it again with the last hit plus one walks every input of that row in
     * input order.
     */
    private static int findNextIndex(SequenceMatch[] matches, int i, int startFrom) {
        for(int j=startFrom; j<matches.length; j++) {
            if(matches[j].sequenceIndex == i) {
                return j;
            }
        }
        return -1;
    }

    private static String describeInterval(SequenceAnnotationInterval interval, SequenceDocument sequence) {
        return interval.getMinimumIndex() + "-" + interval.getMaximumIndex() + " (in " + sequence.getName() + ")";
    }

    /**
     * The output list is index-aligned with the input list.
     */
    private static List<CharSequence> prepareSequences(List<CharSequence> unalignedSecStrings, UnacceptedCharacterManager uc, boolean local) {
        List<CharSequence> ret = new ArrayList<CharSequence>();
        for (CharSequence sequence : unalignedSecStrings) {
            ret.add(prepareSequence(uc, local, sequence));
        }
        return ret;
    }

    /**
     * Unaccepted characters are swapped for accepted ones when a manager exists. Gaps are kept
     * only when refining, so a fresh alignment starts from plain residues.
     */
    private static SequenceCharSequence prepareSequence(UnacceptedCharacterManager uc, boolean local, CharSequence sequence) {
        //make the sequence with accepted characters
        CharSequence unalignedWithGaps = uc != null ? uc.getSequenceWithAcceptedCharacters(sequence) : sequence;
        //remove gaps unless refining
        return SequenceCharSequence.valueOf(local ? unalignedWithGaps : SequenceUtilities.removeGaps(unalignedWithGaps));
    }

    /**
     * Links an input to a row of the aligner output. interval is null when the whole row equals
     * the input; otherwise it is the 1-based inclusive range of the input, or of its reverse
     * complement, that the row covers.
     */
    private static class SequenceMatch {
        private final int sequenceIndex;
        private final SequenceAnnotationInterval interval;

        private SequenceMatch(int sequenceIndex, SequenceAnnotationInterval interval) {
            this.sequenceIndex = sequenceIndex;
            this.interval = interval;
        }
    }

    /**
     * Both sides are stripped of gaps and upper-cased first. If the lists are then equal element
     * by element, input i is row i; this needs no duplicate inputs and an aligner that kept their
     * order. Otherwise each input is searched for, and the progress weights 0.2, 0.2 and 0.6 give
     * that search most of the bar.
     */
    private SequenceMatch[] matchSequences(List<CharSequence> prepared, List<CharSequence> aligned, ProgressListener progressListener) {
        CompositeProgressListener aProgress = new CompositeProgressListener(progressListener, new double[] {0.2, 0.2, 0.6});
        aProgress.beginSubtask();
        List<CharSequence> unalignedWithoutGaps = normalizeSequences(prepared, aProgress);
        aProgress.beginSubtask();
        List<CharSequence> alignedWithoutGaps = normalizeSequences(aligned, aProgress);

        aProgress.beginSubtask();
        if(unalignedWithoutGaps.equals(alignedWithoutGaps)) {
            return createIdentityMatches(unalignedWithoutGaps.size());
        }

        return findMatches(unalignedWithoutGaps, alignedWithoutGaps, aProgress);
    }

    private SequenceMatch[] createIdentityMatches(int count) {
        SequenceMatch[] sequenceMatches = new SequenceMatch[count];
        for(int i = 0; i < count; i++) {
            sequenceMatches[i] = new SequenceMatch(i, null);
        }
        return sequenceMatches;
    }

    /**
     * Any input not found, even after DNA conversion, aborts with IllegalArgumentException listing
     * all rows.
     */
    private SequenceMatch[] findMatches(List<CharSequence> unaligned, List<CharSequence> aligned, CompositeProgressListener aProgress) {
        List<CharSequence> alignedAsDna = null;

        int matchCount = unaligned.size();
        SequenceMatch[] sequenceMatches = new SequenceMatch[matchCount];

        for(int i=0; i < matchCount; i++) {
            CharSequence unalignedSeq = unaligned.get(i);
            aProgress.setProgress((double)i / matchCount);
            SequenceMatch match = findMatch(unalignedSeq, aligned);
            // The DNA retry runs only for nucleotides and only when conversion changes the input.
            // The aligned rows are converted once, lazily, and reused.
            if(match == null && Alphabet.NUCLEOTIDE == alphabet) {
                CharSequence asDna = SequenceUtilities.asDna(unalignedSeq);
                if(!CharSequenceUtilities.equals(asDna, unalignedSeq)) {
                    if(alignedAsDna == null) {
                        alignedAsDna = toDnaSequences(aligned);
                    }
                    match = findMatch(asDna, alignedAsDna);
                }
            }
            if(match == null) {
                throw new IllegalArgumentException("couldn't find " + unaligned.get(i) + " in:\n" + StringUtilities.join("\n", aligned));
            }
            sequenceMatches[i] = match;
        }
        return sequenceMatches;
    }

    /**
     * For nucleotides the reverse complement is tried next, covering rows the aligner returned on
     * the other strand.
     */
    private SequenceMatch findMatch(CharSequence sequence, List<CharSequence> toSearch) {
        SequenceMatch match = findMatchWithDirection(sequence, toSearch, false);
        if(match == null  && Alphabet.NUCLEOTIDE == alphabet) {
            match = findMatchWithDirection(SequenceUtilities.reverseComplement(sequence).toString(), toSearch, true);
        }
        return match;
    }

    /**
     * Exact equality is checked across all rows before containment, so a full match beats a
     * trimmed row at a lower index. Example: input AACGTT and row CGT give indexOf 2 and interval
     * 3-5.
     */
    private SequenceMatch findMatchWithDirection(CharSequence sequence, List<CharSequence> toSearch, boolean reverse) {
        for(int i = 0; i < toSearch.size(); i++) {
            if(CharSequenceUtilities.equals(toSearch.get(i), sequence)) {
                return new SequenceMatch(i, null);
            }
        }

        String sequenceString = sequence.toString();
        for(int i = 0; i < toSearch.size(); i++) {
            if(sequenceString.contains(toSearch.get(i))) {
                int firstIndex = sequenceString.indexOf(toSearch.get(i).toString());
                SequenceAnnotationInterval.Direction direction = reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(firstIndex + 1, firstIndex + toSearch.get(i).length(), direction);
                return new SequenceMatch(i, interval);
            }
        }

        return null;
    }

    /**
     * Removing gaps and case lets rows match inputs whatever gaps or letter case the aligner
     * produced.
     */
    private static List<CharSequence> normalizeSequences(List<CharSequence> sequences, ProgressListener aProgress) {
        List<CharSequence> ret = new ArrayList<CharSequence>();
        int n = sequences.size();
        for(int i = 0; i < n; i++) {
            aProgress.setProgress((double)i / n);
            CharSequence normalised = sequences.get(i);
            normalised = SequenceUtilities.removeGaps(normalised);
            normalised = CharSequenceUtilities.asUpperCase(normalised);
            ret.add(SequenceCharSequence.valueOf(normalised));
        }
        return ret;
    }

    private static List<CharSequence> toDnaSequences(List<CharSequence> sequences) {
        List<CharSequence> ret = new ArrayList<CharSequence>();
        for(CharSequence s : sequences) {
            ret.add(SequenceUtilities.asDna(s));
        }
        return ret;
    }

    /**
     * Equal gapless lengths are taken to mean the row covers the whole input, and the document is
     * returned unchanged. Otherwise the row is a local piece, and the matching region is extracted
     * from a gap-free copy, with a reversed name when it was found on the opposite strand.
     */
    private SequenceDocument extractAlignedDocument(SequenceDocument unalignedDoc, CharSequence final_seq) {
        SequenceDocument ret = unalignedDoc;
        if(SequenceUtilities.removeGaps(unalignedDoc.getCharSequence()).length() == SequenceUtilities.removeGaps(final_seq).length()) {
            return ret;
        }
        
        SequenceDocument unalignedDocWithoutGaps = SequenceExtractionUtilities.removeGaps(unalignedDoc);
        SequenceAnnotationInterval interval = findInterval(unalignedDocWithoutGaps.getCharSequence(), final_seq);

        if(interval == null) {
            throw new IllegalArgumentException("the result of the local alignment is not a sequence of residues from the original sequence");
        }

        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(Collections.singletonList(interval));
        String name = unalignedDocWithoutGaps.getName();
        if(SequenceAnnotationInterval.Direction.rightToLeft == interval.getDirection()) {
            name = SequenceExtractionUtilities.getReversedSequenceName(name);
        }

        options.setOverrideName(name).setRemoveGaps(false);
        ret = SequenceExtractionUtilities.extractIntervals(unalignedDocWithoutGaps, options);
        
        return ret;
    }


    /**
     * Example: unaligned ggACGTcc and row -AC-GT become GGACGTCC and ACGT, found at index 2,
     * giving interval 3-6 left to right. For nucleotides, a miss is retried with the reverse
     * complement and marked right to left; the result is null if neither is found.
     */
    private SequenceAnnotationInterval findInterval(CharSequence unalignedDocWithoutGaps, CharSequence final_seq) {
        String unaligned = unalignedDocWithoutGaps.toString().toUpperCase();
        String subsequence = SequenceUtilities.removeGaps(final_seq).toString().toUpperCase();

        // An all-gap row would need an empty interval, which cannot be built, so it fails here.
        if(subsequence.equals("")) {
            throw new IllegalArgumentException("subsequence contains only gaps, but we cannot construct and therefore cannot extract an empty interval");
        }

        boolean reverseDirection = false;
        int firstIndex = unaligned.indexOf(subsequence);

        if(firstIndex < 0 && Alphabet.NUCLEOTIDE == alphabet) {
            firstIndex = unaligned.indexOf(SequenceUtilities.reverseComplement(subsequence).toString());
            reverseDirection = true;
        }

        if(firstIndex < 0) {
            return null;
        }

        return new SequenceAnnotationInterval(firstIndex + 1, firstIndex + subsequence.length(), reverseDirection ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * Returns the unique id, which tells the variants apart.
     */
    public String toString() {
        return getUniqueId();
    }
}
