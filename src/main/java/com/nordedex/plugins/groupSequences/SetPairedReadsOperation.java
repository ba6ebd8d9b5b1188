/*
 * Links reads in one or more sequence lists as mate pairs, in one of several modes chosen in the
 * options. The modes are: pair two lists into one interleaved list, clear pairing, treat each list
 * as interlaced with mates alternating, or reapply distances to an existing pairing.
 * performOperation picks one path. Each path loads lists through getSequenceListDocument, may
 * check mate names with verifyMateNames, may add /1 and /2 with makeMateNamesUnique, then sets
 * mates and hands either the saved input or a new document to the callback. PairingState carries
 * the options, the callback and the dialog answers across every document of one run, so each of
 * its two dialogs is shown at most once per run.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Pairs sequences or sequences lists as paired reads
 */
public class SetPairedReadsOperation extends DocumentOperation {

    /**
     * Builds the menu entry with chained setters that place it in the Sequence main menu at
     * position 0.41 and set the pro-only flag.
     */
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Set Paired Reads...",
                "Select 2 or more sequences or sets of sequences to group them together as paired end reads."
        ).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.41).setProOnly(true);
    }

    public String getHelp() {
        return "Select one or more sequence list documents to link their reads as paired end reads.";
    }

    /**
     * The single signature accepts one or more SequenceListDocuments, with Integer.MAX_VALUE as
     * the upper bound, so every path below can cast loaded documents to SequenceListDocument.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * The options receive the whole selection, so they are built for these specific documents.
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new SetPairedReadsOptions(Arrays.asList(documents));
    }

    public void performOperation(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options options,
            SequenceSelection sequenceSelection, OperationCallback callback
    ) throws DocumentOperationException {
        // The cast assumes the options object came from getOptions above.
        SetPairedReadsOptions o = (SetPairedReadsOptions)options;
        PairingState state = new PairingState(callback, o);

        // The modes are tested in this order, so if several flags were true the earliest one wins;
        // the don't-pair mode adds no documents to the callback, and any other combination throws.
        if (o.isBySequenceList()) {
            pairBySequenceListName(annotatedDocuments, progressListener, state);
        } else if (o.isUnpair()) {
            unpairDocuments(annotatedDocuments, progressListener, state);
        } else if(o.isInterlaced()) {
            pairInterlacedDocuments(annotatedDocuments, progressListener, state);
        } else if (o.isUseExistingPairing()) {
            pairExistingDocuments(annotatedDocuments, progressListener, state);
        } else if (o.isDontPair()) {
            // nothing to do!
        } else {
            throw new IllegalStateException("Unknown option values "+ o.getDescriptionAndState());
        }
    }

    /**
     * Holds the state for one run of performOperation, shared by every document and every pair
     * processed in that run.
     */
    private static class PairingState {
        /**
         * Set by warnMismatchedNames just before its dialog appears; once true, verifyMateNames
         * returns at once, so the remaining pairs in the run go unchecked.
         */
        boolean dialogShown = false;
        /**
         * Null until the duplicate-names dialog has been answered; after that the stored true or
         * false is reused for every later duplicate pair without asking again.
         */
        Boolean makeNamesUnique;
        SetPairedReadsOptions options;
        OperationCallback callback;

        private PairingState(OperationCallback callback, SetPairedReadsOptions options) {
            this.options = options;
            this.callback = callback;
        }
    }

    private void pairExistingDocuments(
            AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, PairingState state
    )
            throws DocumentOperationException
    {
        // One progress subtask per document, with cancellation checked before each one starts.
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            splitProgress.beginSubtask();
            if(splitProgress.isCanceled()) throw new DocumentOperationException.Canceled();
            pairSingleDocument(state, splitProgress, doc);
        }
    }

    private void pairSingleDocument(
            PairingState state, ProgressListener progressListener, AnnotatedPluginDocument doc
    ) throws DocumentOperationException {
        // Four subtasks: loading, setting mates, renaming, then saving or creating the result
        // document.
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, 4);
        SequenceListDocument seqListDoc = getSequenceListDocument(doc, splitProgress);
        // The cast requires the loaded list to implement PairedReads; the existing mate indexes
        // and distances are read from it.
        PairedReads reads = (PairedReads)seqListDoc;

        splitProgress.beginNextSubtask();
        List<NucleotideSequenceDocument> seqs = seqListDoc.getNucleotideSequences();
        int count = seqs.size();

        DefaultSequenceListDocument newSeqList = toDefaultSequenceListDocument(seqListDoc);
        // True only when toDefaultSequenceListDocument had to copy, in which case a new document
        // is created at the end instead of saving the input.
        boolean changedSeqList = newSeqList != seqListDoc;

        // In mixed-direction mode every read with a mate is set again, keeping the sign of its old
        // distance. For example, an old distance of -300 with an option value of 500 becomes -500,
        // and an old 300 becomes 500.
        if(state.options.isMixedDirection()) {
            int distance = state.options.getExpectedDistance();
            for (int i = 0; i < count; i++) {
                checkCancelAndReportProgress(splitProgress, i, count);

                final int mateIndex = reads.getMateIndex(i);
                if(mateIndex >= 0) {
                    verifyMateNames(seqs, i, mateIndex, state);
                    newSeqList.setMates(i, mateIndex, reads.getMateExpectedDistance(i) < 0 ? -distance : distance);
                }
            }
        } else {
            int distance1 = state.options.getExpectedDistanceForFirstMate();
            int distance2 = state.options.getExpectedDistanceForSecondMate();
            for (int i = 0; i < count; i++) {
                checkCancelAndReportProgress(splitProgress, i, count);

                final int mateIndex = reads.getMateIndex(i);
                // Handling only the case mateIndex > i visits each pair once, with the lower index
                // always taking the first-mate distance and the higher index the second.
                if(mateIndex >= 0 && mateIndex > i) {
                    verifyMateNames(seqs, i, mateIndex, state);
                    newSeqList.setMates(i, mateIndex, distance1);
                    newSeqList.setMates(mateIndex, i, distance2);
                }
            }
        }
        splitProgress.beginNextSubtask();
        // Each pair is visited twice here, once from each side; after a rename the stripped names
        // differ by /1 and /2, so the second visit returns without changes.
        for (int i = 0; i < count; i++) {
            checkCancelAndReportProgress(splitProgress, i, count);

            final int mateIndex = reads.getMateIndex(i);
            if(mateIndex >= 0) {
                makeMateNamesUnique(seqs, i, mateIndex, state, changedSeqList);
            }
        }

        splitProgress.beginNextSubtask();
        // A copied list becomes a new document, and a null result from
        // createAnnotatedPluginDocument is treated as cancellation. Otherwise the mates were set
        // on the loaded document itself, so it is saved and passed back.
        if (newSeqList != seqListDoc) {
            AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(newSeqList, splitProgress);
            if (newDoc == null) {
                throw new DocumentOperationException.Canceled();
            }
            state.callback.addDocument(newDoc, false, ProgressListener.EMPTY);
        } else {
            doc.saveDocument();
            newSeqList.getName();
            state.callback.addDocument(doc, false, ProgressListener.EMPTY);
        }

    }

    /**
     * If the doc is already a {@link DefaultSequenceListDocument} it will be returned unchanged.
     * Otherwise a copy of the sequences will be made into a new {@code DefaultSequenceListDocument} and returned.
     * The name will be copied if possible.
     *
     * @param doc the doc that should be copied
     * @return a {@code DefaultSequenceListDocument} that may contain a copy of the sequences or may be the same as the input sequence list
     */
    private static DefaultSequenceListDocument toDefaultSequenceListDocument(SequenceListDocument doc) {
        // Returning the same instance means later setMates calls change the loaded document
        // directly.
        if(doc instanceof DefaultSequenceListDocument) {
            return (DefaultSequenceListDocument)doc;
        }
        DefaultSequenceListDocument newSeqList = DefaultSequenceListDocument.forNucleotideSequences(doc.getNucleotideSequences());
        copyDocumentName(doc, newSeqList);
        return newSeqList;
    }

    /**
     * The name is only copied when the source is also a PluginDocument; otherwise the new list
     * keeps whatever name forNucleotideSequences gave it.
     */
    private static void copyDocumentName(SequenceListDocument doc, DefaultSequenceListDocument newSeqList) {
        if(doc instanceof PluginDocument) {
            PluginDocument pd = (PluginDocument)doc;
            newSeqList.setName(pd.getName());
        }
    }

    private static void checkCancelAndReportProgress(ProgressListener progressListener, int complete, int total) throws DocumentOperationException.Canceled {
        // Progress is reported, and cancellation checked, only when complete is a multiple of 1024
        // (0, 1024, 2048...), which keeps the cost low on large lists. A true return from
        // setProgress is treated as a cancel request.
        if(complete % 1024 == 0 && progressListener.setProgress(complete/(double)total)) {
            throw new DocumentOperationException.Canceled();
        }
    }

    private void pairInterlacedDocuments(
            AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, PairingState state
    ) throws DocumentOperationException {
        // One progress subtask per document, with cancellation checked before each one.
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            splitProgress.beginSubtask();
            if(splitProgress.isCanceled()) throw new DocumentOperationException.Canceled();
            pairInterlacedDocument(state, splitProgress, doc);
        }
    }

    private void pairInterlacedDocument(
            PairingState state, ProgressListener progressListener, AnnotatedPluginDocument doc
    ) throws DocumentOperationException {
        // Three subtasks: loading, name checks and renaming, then setting mates and storing the
        // result.
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, 3);
        SequenceListDocument seqListDoc = getSequenceListDocument(doc, splitProgress);
        splitProgress.beginNextSubtask();
        int count = seqListDoc.getNucleotideSequences().size();
        // Interlaced lists hold each pair as adjacent entries (0,1), (2,3) and so on, so an odd
        // count such as 7 cannot be split into pairs and is rejected.
        if(count % 2 != 0) {
            throw new DocumentOperationException("The number of sequences must be even, but is "+count+" in "+doc.getName());
        }

        // we might have to copy the sequences (if the input document is not a DefaultSequenceListDocument) before changing the names
        DefaultSequenceListDocument newSeqList = toDefaultSequenceListDocument(seqListDoc);
        boolean changedSeqList = newSeqList != seqListDoc;

        // Taken from the list that will be stored, so sequences replaced by makeMateNamesUnique
        // end up in the result.
        List<NucleotideSequenceDocument> seqs = newSeqList.getNucleotideSequences();
        final int mate1Offset = 0;
        final int mate2Offset = 1;
        // All pairs are verified before any is renamed, so a mismatch that aborts the run does so
        // before any names change.
        for (int i = 0; i < count; i += 2) {
            verifyMateNames(seqs, i+mate1Offset, i+mate2Offset, state);
        }

        for (int i = 0; i < count; i += 2) {
            makeMateNamesUnique(seqs, i+mate1Offset, i+mate2Offset, state, changedSeqList);
        }
        ImmutableSequence.compactNucleotideSequences(seqs, splitProgress);
        splitProgress.beginNextSubtask();

        int distance1 = state.options.getExpectedDistanceForFirstMate();
        int distance2 = state.options.getExpectedDistanceForSecondMate();
        // For 6 sequences this links (0,1), (2,3) and (4,5); the even entry gets the first-mate
        // distance and the odd entry the second-mate distance.
        for (int i = 0; i < count; i += 2) {
            newSeqList.setMates(i, i + 1, distance1);
            newSeqList.setMates(i + 1, i, distance2);
        }
        if(changedSeqList) {
            AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(newSeqList, splitProgress);
            if (newDoc == null) {
                throw new DocumentOperationException.Canceled();
            }
            state.callback.addDocument(newDoc, false, ProgressListener.EMPTY);
        } else {
            doc.saveDocument();
            newSeqList.getName();
            state.callback.addDocument(doc, false, ProgressListener.EMPTY);
        }
    }

    private void unpairDocuments(
            AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, PairingState state
    )
            throws DocumentOperationException
    {
        // Two subtasks per document: loading, then clearing the pairing and storing the result.
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length*2);
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            splitProgress.beginSubtask();
            if(splitProgress.isCanceled()) throw new DocumentOperationException.Canceled();
            SequenceListDocument seqDoc = getSequenceListDocument(doc, splitProgress);
            splitProgress.beginSubtask();
            // A DefaultSequenceListDocument has each read's mate set to -1 with distance 0 in
            // place and is then saved. Any other list type is copied into a new default list built
            // from just its sequences and name, with no setMates calls.
            if(seqDoc instanceof DefaultSequenceListDocument) {
                DefaultSequenceListDocument dsld = (DefaultSequenceListDocument) seqDoc;
                final List<NucleotideSequenceDocument> nucleotideSequences = dsld.getNucleotideSequences();
                for (int i = 0; i < nucleotideSequences.size(); i++) {
                    dsld.setMates(i, -1, 0);
                }
                doc.saveDocument();
                dsld.getName();
                state.callback.addDocument(doc, false, ProgressListener.EMPTY);
            } else {
                DefaultSequenceListDocument newSeqList = DefaultSequenceListDocument.forNucleotideSequences(
                        seqDoc.getNucleotideSequences());
                copyDocumentName(seqDoc, newSeqList);
                AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(newSeqList, splitProgress);
                if (newDoc == null) {
                    throw new DocumentOperationException.Canceled();
                }
                state.callback.addDocument(newDoc, false, ProgressListener.EMPTY);
            }
        }

    }

    /**
     * Exactly two selected lists are paired directly, whatever their names. With more, the names
     * must differ only at the 0-based option position, and only by one of two characters, which
     * the messages report as a 1-based position.
     */
    private void pairBySequenceListName(
            AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, PairingState state
    ) throws DocumentOperationException {
        if(annotatedDocuments.length == 2) {
            pairTwoDocuments(annotatedDocuments[0], annotatedDocuments[1], progressListener, state);
            return;
        }

        final int position = state.options.getListNamePosition();
        // One subtask per expected pair; an odd number of lists leaves one without a partner,
        // which fails in the loop below.
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length/2);
        Map<String, AnnotatedPluginDocument> map = new TreeMap<String, AnnotatedPluginDocument>();
        // c1 is the first character seen at the position and c2 the first one that differs from
        // it; a third distinct character aborts the run.
        Character c1 = null;
        Character c2 = null;
        for (AnnotatedPluginDocument doc : annotatedDocuments) {
            String name = doc.getName();
            if(name.length() <= position) {
                throw new DocumentOperationException("Sequence list "+name+" is not long enough to pair reads by sequence list name at position "+(position+1));
            }
            char c = name.charAt(position);
            if(c1 == null) {
                c1 = c;
            } else if(c1 != c) {
                if(c2 == null) {
                    c2 = c;
                } else if(c != c2){
                    throw new DocumentOperationException("There are more than 2 different characters in sequence list names at position "+(position+1)+" Characters are "+c1+","+c2+","+c);
                }
            }

            // The map is keyed by name, so two lists with the same name could not both be paired
            // and are rejected.
            if(map.containsKey(name)) {
                throw new DocumentOperationException("There are 2 different sequence lists called "+name);
            }
            map.put(name, doc);
        }

        // If every name has the same character at the position, there are no two groups to pair.
        if(c1 == null || c2 == null) {
            throw new DocumentOperationException("There are not 2 different characters in the sequence list names at position "+(position+1));
        }

        while(!map.isEmpty()) {
            // TreeMap keys are sorted, so pairs are taken in name order. For example, with
            // position 5, c1 '1' and c2 '2', the key "s01_R1" has its character swapped to give
            // "s01_R2" as its partner.
            String name1 = map.keySet().iterator().next();
            char c = name1.charAt(position) == c1 ? c2 : c1;
            String name2 = name1.substring(0, position) + c + name1.substring(position + 1);
            AnnotatedPluginDocument doc1 = map.get(name1);
            AnnotatedPluginDocument doc2 = map.get(name2);
            if(doc2 == null) {
                throw new DocumentOperationException("There is no matching sequence list for "+name1+". Can't find "+name2);
            }
            // Both names are removed, so the loop ends once every list has been paired; a list
            // without a partner throws instead.
            map.remove(name1);
            map.remove(name2);
            splitProgress.beginSubtask();
            pairTwoDocuments(doc1, doc2, splitProgress, state);
        }
    }

    private static SequenceListDocument getSequenceListDocument(AnnotatedPluginDocument doc, ProgressListener progressListener) throws DocumentOperationException {
        // The cast relies on the selection signature admitting only sequence lists.
        return (SequenceListDocument)doc.getDocumentOrThrow(false, progressListener,
                DocumentOperationException.class);
    }

    private void pairTwoDocuments(
            AnnotatedPluginDocument doc1,
            AnnotatedPluginDocument doc2,
            ProgressListener progressListener,
            PairingState state
    ) throws DocumentOperationException
    {
        // Orders the two lists by name, so the sequences of the lexicographically smaller name
        // always become first mates; for example "x_R2" and "x_R1" are swapped.
        if(doc1.getName().compareTo(doc2.getName()) > 0) {
            AnnotatedPluginDocument temp = doc1;
            doc1 = doc2;
            doc2 = temp;
        }
        // Five subtasks: load the first list, load the second, verify names, rename, then set
        // mates and create the document.
        CompositeProgressListener splitProgress = new CompositeProgressListener(progressListener, 5);
        final SequenceListDocument list1 = getSequenceListDocument(doc1, splitProgress);
        splitProgress.beginNextSubtask();
        final SequenceListDocument list2 = getSequenceListDocument(doc2, splitProgress);
        splitProgress.beginNextSubtask();

        final List<NucleotideSequenceDocument> seqs1 = list1.getNucleotideSequences();
        final List<NucleotideSequenceDocument> seqs2 = list2.getNucleotideSequences();
        if(seqs1.size() != seqs2.size()) {
            throw new DocumentOperationException(doc1.getName() + " and " + doc2.getName() + " have different numbers of sequences so can't be paired");
        }
        final int count = seqs1.size()*2;

        // An unmodifiable view that interleaves the two lists without copying them; even indexes
        // map to seqs1 and odd ones to seqs2. For example, index 5 reads seqs2.get(2).
        AbstractList<NucleotideSequenceDocument> combinedList = new AbstractList<NucleotideSequenceDocument>() {
            @Override
            public NucleotideSequenceDocument get(int index) {
                return index%2 == 0 ? seqs1.get(index/2) : seqs2.get(index/2);
            }

            @Override
            public int size() {
                return count;
            }
        };

        int distance1 = state.options.getExpectedDistanceForFirstMate();
        int distance2 = state.options.getExpectedDistanceForSecondMate();

        AnnotatedPluginDocument newDoc;
        {
            DefaultSequenceListDocument asld = DefaultSequenceListDocument.forNucleotideSequences(combinedList);
            List<NucleotideSequenceDocument> nucSeqs = asld.getNucleotideSequences();
            for (int i = 0; i < count; i += 2) {
                checkCancelAndReportProgress(splitProgress, i, count);
                verifyMateNames(nucSeqs, i, i + 1, state);
            }
            splitProgress.beginNextSubtask();
            for (int i = 0; i < count; i += 2) {
                checkCancelAndReportProgress(splitProgress, i, count);
                // Passing true means duplicate names are always fixed by writing renamed copies
                // into the new list, and the source sequences are never renamed.
                makeMateNamesUnique(nucSeqs, i, i + 1, state, true);
            }
            splitProgress.beginNextSubtask();
            // Each even entry gets the first-mate distance to the next entry, and each odd entry
            // gets the second-mate distance back to it.
            for(int i = 0; i < count; i+=2) {
                asld.setMates(i, i+1, distance1);
                asld.setMates(i+1, i, distance2);
            }
            asld.setName(pairedDocumentName(doc1, doc2));
            newDoc = DocumentUtilities.createAnnotatedPluginDocument(asld, splitProgress);
            if (newDoc == null) {
                throw new DocumentOperationException.Canceled();
            }
        }
        // The description is set on the created document and names both source lists in sorted
        // order.
        newDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD,
                "Paired reads created from " + doc1.getName() + " and " + doc2.getName());
        state.callback.addDocument(newDoc, false, ProgressListener.EMPTY);
    }

    /**
     * Derives the name of a combined list. Equal-length names differing in at most one position
     * give the name with that character dropped, so "run_R1" and "run_R2" give "run_R". Otherwise
     * a common prefix of at least 3 characters is used, so "sampleA_fwd" and "sampleA_rev" give
     * "sampleA_". Failing both, a unique name based on "Paired Reads" is used.
     */
    private static String pairedDocumentName(AnnotatedPluginDocument doc1, AnnotatedPluginDocument doc2) {
        String name1 = doc1.getName();
        String name2 = doc2.getName();
        if(name1.length() == name2.length()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < name1.length(); i++) {
                if(name1.charAt(i) == name2.charAt(i)) {
                    sb.append(name1.charAt(i));
                }
            }
            // sb holds only the matching characters, so a length of at least name length minus one
            // means no more than one position differed.
            if(sb.length() >= name1.length()-1) { // matches except for one character
                return sb.toString();
            }
        }

        // then do prefixes
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name1.length() && i < name2.length(); i++) {
            if(name1.charAt(i) == name2.charAt(i)) {
                sb.append(name1.charAt(i));
            } else {
                break;
            }
        }
        if(sb.length() >= 3) {
            return sb.toString();
        }
        return DocumentUtilities.getUniqueNameForDocument("Paired Reads");
    }

    /**
     * Skipped when the option is off or a mismatch dialog has already been shown. After stripping
     * suffixes, equal names pass and different lengths warn. Otherwise all but the last character
     * must match, and the last two characters must be 1 and 2 or 0 and 1, in either order. So
     * "readA1" and "readA2" pass, while "readA1" and "readA3" warn. Differing one-character names
     * reach no check and pass.
     */
    private void verifyMateNames(List<NucleotideSequenceDocument> seqs, int i, int mateIndex, PairingState state) throws DocumentOperationException {
        if(!state.options.isVerifySequenceNames()) {
            return;
        }

        if(state.dialogShown) {
            return;
        }

        NucleotideSequenceDocument mate1 = seqs.get(i);
        NucleotideSequenceDocument mate2 = seqs.get(mateIndex);
        String name1 = mate1.getName();
        String name2 = mate2.getName();
        String f1 = stripNameSuffix(name1);
        String f2 = stripNameSuffix(name2);
        if(f1.length() != f2.length()) {
            warnMismatchedNames(name1, name2, state);
            return;
        }
        if(f1.equals(f2)) {
            // any suffixes are the same
            return;
        }
        if(f1.length() > 1) {

            if(!f1.regionMatches(0, f2, 0, f1.length() - 1)) {
                warnMismatchedNames(name1, name2, state);
                return;
            }

            char c1 = f1.charAt(f1.length() - 1);
            char c2 = f2.charAt(f2.length() - 1);
            if(c1 == '1' && c2 == '2') {
                return;
            } else if(c1 == '2' && c2 == '1') {
                return;
            } else if(c1 == '0' && c2 == '1') {
                return;
            } else if(c1 == '1' && c2 == '0') {
                return;
            } else {
                warnMismatchedNames(name1, name2, state);
            }
        }
    }

    /**
     * Runs only until a dialog has been shown. With prompting turned off, a mismatch throws and
     * ends the whole operation instead of asking.
     */
    private void warnMismatchedNames(String name1, String name2, PairingState state) throws DocumentOperationException {
        if(state.dialogShown) {
            return;
        } // otherwise we may have already shown a dialog

        String message = "'"+name1+"' does not have a name that looks like it should be paired with '"+name2+"'.";
        final boolean prompt = state.options.isPromptToVerifyNamesAndMakeNamesUnique();
        if(!prompt) {
            throw new DocumentOperationException(message);
        }
        // Set before the dialog appears, so every later pair in this run skips both the check and
        // the warning.
        state.dialogShown = true;

        String message2 = message+"<br><br>Do you want to continue to pair these sequences anyway?";
        String cancel = "Cancel";
        String ok = "Continue";
        Object ret = Dialogs.showDialogWithDontShowAgain(
                new Dialogs.DialogOptions(new String[] {ok, cancel}, "Sequence Names Don't Match"),
                message2, "PairReadsSequenceNamesDontMatch",
                "Don't show this again");
        // Continue or a null result lets pairing go on; any other answer cancels the operation.
        if(ret == null || ok.equals(ret)) {
            // do nothing
        } else {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Acts only when both names are equal after stripNameSuffix, and only if the append-suffix
     * option is on. When prompting is on, the first duplicate pair decides, through the dialog,
     * for the rest of the run; when it is off, names are made unique without asking.
     */
    private void makeMateNamesUnique(List<NucleotideSequenceDocument> seqs, int i, int mateIndex, PairingState state, boolean changedSeqList) {
        if(!state.options.isAppendSuffixToMakeNamesUnique()) {
            return;
        }

        NucleotideSequenceDocument doc1 = seqs.get(i);
        NucleotideSequenceDocument doc2 = seqs.get(mateIndex);
        String name1 = doc1.getName();
        String name2 = doc2.getName();
        if(!stripNameSuffix(name1).equals(stripNameSuffix(name2))) {
            return;
        }
        if(state.options.isPromptToVerifyNamesAndMakeNamesUnique()) {
            if(state.makeNamesUnique == null) {
                // ask once
                String cancel = "Make names unique";
                Dialogs.DialogOptions opts = new Dialogs.DialogOptions(
                        new String[]{cancel, "Leave as duplicates"},
                        "Duplicate Names");
                String message = "Sequences being paired have identical names ('" + name1 + "' and '" + name2 + "').<br><br>";
                Object ret = Dialogs.showDialogWithRememberMyPreference(
                        opts,
                        message + "Would you like to append /1 and /2 to all duplicate names in order to make them unique?",
                        "appendNameSuffixIfMateNamesAreNotUnique",
                        "Remember my preference");
                // Only the "Make names unique" button stores true; any other result, including
                // dismissal, stores false.
                state.makeNamesUnique = cancel.equals(ret);
            } // otherwise use previous

            if(!state.makeNamesUnique) {
                return;
            }
        }

        // sequences are renamed in place only when the list is the original one and both mates are renamable
        boolean doCopy = !(!changedSeqList && doc1 instanceof Renamable && doc2 instanceof Renamable);
        // Renamed copies are written back into seqs at the same indexes, so the list passed in
        // must accept set calls.
        if(doCopy) {
            doc1 = (NucleotideSequenceDocument) SequenceUtilities.createSequenceCopy(doc1);
            doc2 = (NucleotideSequenceDocument) SequenceUtilities.createSequenceCopy(doc2);
        }

        // For sequences that are not ImmutableSequence, two mates both named "read7 length=150"
        // become "read7/1" and "read7/2".
        NucleotideSequenceDocument newDoc1 = appendNameSuffix(doc1, "/1");
        NucleotideSequenceDocument newDoc2 = appendNameSuffix(doc2, "/2");
        if(doCopy) {
            seqs.set(i, newDoc1);
            seqs.set(mateIndex, newDoc2);
        }
    }

    /**
     * ImmutableSequence supplies its own suffixed copy. Other documents must be Renamable: their
     * name is stripped of the length and reversed parts, the suffix is added, and " (reversed)" is
     * restored, so "r5 length=100 (reversed)" with "/1" becomes "r5/1 (reversed)".
     */
    private static NucleotideSequenceDocument appendNameSuffix(NucleotideSequenceDocument doc, String suffix) {
        if(doc instanceof ImmutableSequence) {
            return (NucleotideSequenceDocument) ((ImmutableSequence) doc).createCopyWithNameSuffix(suffix);
        }
        String oldName = doc.getName();
        String fName = stripNameSuffix(oldName);
        String newName = fName+suffix;
        if(oldName.endsWith(" (reversed)")) {
            newName += " (reversed)";
        }
        ((Renamable)doc).setName(newName);
        return doc;
    }

    /**
     * Removes a trailing " (reversed)", then cuts at " length=" or, failing that, at "length=";
     * for example "abc length=50 (reversed)" gives "abc". A match at index 0 is not cut, so
     * "length=5" comes back unchanged.
     */
    private static String stripNameSuffix(String name) {
        if(name.endsWith(" (reversed)")) {
            name = name.substring(0, name.length()-" (reversed)".length());
        }
        int i = name.indexOf(" length=");
        if(i > 0){
            return name.substring(0, i);
        }

        i = name.indexOf("length=");
        if(i > 0){
            return name.substring(0, i);
        }
        return name;
    }

    /**
     * Returning false leaves loading to the operation itself; each path loads its lists through
     * getSequenceListDocument and reports the loading on its own progress subtask.
     */
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
