/*
 * Builds sequence alignments: getAlignmentOptions prepares the options for a selection, align
 * turns a list of residue strings into gapped rows by pairwise global, pairwise local or
 * progressive multiple alignment, and alignTwoAlignmentsViaProfile merges two existing alignments
 * into one new document. When auto-orientation is on, align handles two sequences by also aligning
 * the reverse complement of the second one and keeping the better score. For more than two
 * sequences it first calls determineOrientation, which aligns every sequence together with its
 * reverse complement, builds a neighbour-joining tree and flips the sequences that fall on the
 * minority side of the best splitting edge. Progress listeners are passed down and checked after
 * each long step, and align returns null once the listener reports cancellation.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.align.BartonSternberg;
import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.SmithWatermanLinearSpaceAffine;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.distances.CannotBuildDistanceMatrixException;
import jebl.evolution.graphs.Edge;
import jebl.evolution.graphs.Node;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AlignmentImplementation {

    /**
     * Picks the caption from two facts: more than two sequences means multiple alignment, and
     * alreadyAligned means rebuild. The alphabet comes from the first document only, so the array
     * must hold at least one element.
     */
    public static GeneiousAlignmentOptions getAlignmentOptions(SequenceDocument[] sequences, boolean alreadyAligned) {
        final int numSequences = sequences.length;
        final boolean multipleAlignment = numSequences > 2;
        final SequenceDocument firstSequence = sequences[0];
        final SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(firstSequence);
        // This is only a starting value; every branch below overwrites it.
        String caption = "multiple alignment";
        if (multipleAlignment) {
            if (alreadyAligned) {
                caption = "Rebuild or refine multiple alignment";
            } else {
                caption = "multiple alignment";
            }
        } else {
            if (alreadyAligned) {
                caption = "Rebuild pairwise alignment";
            } else {
                caption = "Pairwise alignment";
            }
        }
        GeneiousAlignmentOptions options = new GeneiousAlignmentOptions (
                alphabet,
                multipleAlignment,
                caption, alreadyAligned,
                multipleAlignment,
                false
        );

        // Example: 1500 sequences are shown as "1,500" by the %,d grouping flag, and the assembly
        // hint is added only when the first document's alphabet is nucleotide.
        if(numSequences >= 1000) {
            String warningMessage = String.format("You have selected %,d sequences. Geneious is unlikely to successfully align them.", numSequences);
            if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE)
                warningMessage += " Maybe you should try assembling them instead.";
            Options.LabelOption label = options.addLabel(warningMessage);
            label.setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
        }

        return options;
    }

    /**
     * Depth-first walk that collects the taxa of the external nodes reachable from root without
     * stepping back into exclude. Each call passes its own node as the next call's exclude, which
     * keeps the walk from returning to its parent, so on a tree each leaf on this side is added
     * once.
     */
    private static void getTaxons(List<Taxon> taxons, Tree t, Node root, Node exclude) {
        if(t.isExternal(root)) {
            taxons.add(t.getTaxon(root));
        } else {
            for(Node n : t.getAdjacencies(root)) {
                if(n != exclude)
                    getTaxons(taxons, t, n, root);
            }
        }
    }

    /**
     * Returns the leaves on the nodes[0] side of edge e, which is one of the two groups the edge
     * splits the tree into; the other group is every remaining leaf.
     */
    private static List<Taxon> getTaxa(Tree t, Edge e) {
        List<Taxon> taxons = new ArrayList<Taxon>();
        Node[] nodes = t.getNodes(e);
        getTaxons(taxons, t, nodes[0], nodes[1]);

        return taxons;

    }

    // seqs is an output parameter (!!), it will contain the (reverse-complemented as neccessary) forward strands
    private static boolean[] determineOrientation(BartonSternberg algorithm, List<Sequence> seqs, ProgressListener progress)
            throws DocumentOperationException
    {
        // Progress is split into two equal parts: the first covers aligning the forward and
        // reverse copies, and the second, started just before the tree build, covers the
        // neighbour-joining tree.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 2);

        int nSeqs = seqs.size();

        // all holds the nSeqs forward sequences at indexes 0 to nSeqs-1, followed by their reverse
        // complements at nSeqs to 2*nSeqs-1. The later index arithmetic (n and nSeqs + n) depends
        // on this layout. The "*r" taxon prefix keeps each copy's name distinct from its original.
        List<Sequence>all = new ArrayList<Sequence>(2*nSeqs);
        all.addAll(seqs);
        for(Sequence s : seqs) {
            // here we duplicate and reverse complement everything...
            BasicSequence rseq = new BasicSequence(s.getSequenceType(), Taxon.getTaxon("*r"+s.getTaxon()), SequenceUtilities.reverseComplement(s.getString()));
            all.add(rseq);
        }

        String[] alignedSeqs;

        try {
            // All 2*nSeqs sequences go into one multiple alignment, so each forward copy and its
            // reverse copy both get a row.
            alignedSeqs = algorithm.align(all, compositeProgressListener, false, false);
        } catch (CannotBuildDistanceMatrixException e) {
            try { Thread.sleep(1500); } catch (InterruptedException ioe) { }
            
            // If the user agrees, every sequence is reported as not reversed and seqs is left
            // unchanged; if the user declines, the method throws DocumentOperationException.
            boolean continueAlignment = Dialogs.showYesNoDialog("Cannot automatically determine sequence direction because at least two sequences do not overlap in the built alignment.  Do you wish to continue without reversing any sequences?", "Cannot automatically determine sequence direction", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
            if(continueAlignment) {
                boolean[] noneReversed = new boolean[nSeqs];
                for(int n=0; n<nSeqs; n++)
                    noneReversed[n] = false;
                return noneReversed;
            }
            
            throw new DocumentOperationException("Did not build an alignment");
        }

        // On cancellation null is returned and seqs is left unchanged; align checks the listener
        // afterwards rather than this result.
        if(progress.isCanceled())
            return null;

        List<Sequence>aSeqs = new ArrayList<Sequence>(alignedSeqs.length);
        for(int i=0; i<all.size(); i++) {
            Sequence sequence = all.get(i);
            // Rows are renamed to their index in all ("0", "1", ...), so the tree's taxa map back
            // by position: index n is forward sequence n and index nSeqs + n is its reverse
            // complement.
            aSeqs.add(new BasicSequence(sequence.getSequenceType(), Taxon.getTaxon(""+i), alignedSeqs[i]));
        }

        BasicAlignment a = new BasicAlignment(aSeqs);

        // now build a neighbor joining tree
        compositeProgressListener.beginNextSubtask();
        // Builds a neighbour-joining tree from the aligned rows using HKY distances.
        AlignmentTreeBuilderFactory.Result rt = AlignmentTreeBuilderFactory.build(a, TreeBuilderFactory.Method.NEIGHBOR_JOINING, TreeBuilderFactory.DistanceModel.HKY, compositeProgressListener, true);
        Tree tree = rt.tree;

        // sep keeps the best split found so far. The entry +(n+1) means forward copy n lies on the
        // collected side of the edge and its reverse copy lies opposite; -(n+1) means the reverse.
        // The 1-based encoding lets sequence 0 carry a sign.
        List<Integer> sep = new ArrayList<Integer>();
        for(Edge e : tree.getEdges()) {
            List<Taxon> taxa = getTaxa(tree, e);
            List<Integer> nsep = new ArrayList<Integer>();
            for(int n=0; n<nSeqs; n++) {
                // Example with nSeqs = 3 and a side holding taxa "0", "4", "2" and "5": sequence 0
                // gives +1 (its copy "3" is outside), sequence 1 gives -2 (only its reverse copy
                // "4" is inside), and sequence 2 has both copies inside, so it is omitted and nsep
                // becomes [+1, -2].
                boolean forwardIn = taxa.contains(aSeqs.get(n).getTaxon());
                boolean reversedIn = taxa.contains(aSeqs.get(nSeqs + n).getTaxon());
                if(forwardIn != reversedIn) {
                    nsep.add(forwardIn ? 1 + n : -(1 + n));
                }
            }
            // An edge replaces the current best only when it separates strictly more pairs, so
            // ties keep the earlier edge. An edge that separates every pair ends the search at
            // once.
            if(sep.size() < nsep.size()) {
               sep = nsep;
               if(nsep.size() == nSeqs)
                   break; // found at least one edge separating all the sequences, so stop
            }
        }

        // Counts the sequences whose forward copy sits on the collected side.
        int nForward = 0;
        for(int aSep : sep) {
            if(aSep > 0)
                nForward += 1;
        }

        // if fewer than half are on the forward side, flip all signs so the majority keeps its orientation
        if(nForward*2 < nSeqs)
            for(int n=0; n<sep.size(); n++)
                sep.set(n, -sep.get(n));

        // After the optional flip, negative entries mark the sequences to reverse, and each of
        // those positions in seqs is replaced by its reverse-complement copy from all. Example:
        // sep = [+1, -2] with nSeqs = 3 gives nForward = 1, and 2 < 3, so the signs flip to [-1,
        // +2] and only sequence 0 is reversed. Sequence 2, which no edge separated, is never
        // reversed.
        boolean []rev = new boolean[nSeqs];
        for(int n=0; n<nSeqs; n++) {
            if(sep.contains(-(n+1))) {
                seqs.set(n, all.get(n+nSeqs));
                rev[n] = true;
            } else {
                rev[n] = false;
            }
        }
        
        return rev;
    }


    /**
     * The options argument must be a GeneiousAlignmentOptions because it is cast directly. The
     * method returns gapped rows for the input, or null once the listener is cancelled. With the
     * don't-align option it only pads the sequences to the same length.
     */
    public static List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options _options, ProgressListener progressListener) throws DocumentOperationException {
        GeneiousAlignmentOptions options = (GeneiousAlignmentOptions)_options;
        if(options.isDontAlign()) {
            return padEndsWithGapsToMakeSameLength(sequences);
        }
        // The memory check runs before any alignment work; DocumentOperationException.Canceled
        // propagates when the memory prompt reports that the run should stop.
        checkForSufficientMemory(sequences);

        // Exactly two sequences take the pairwise branch, which reads only indexes 0 and 1; any
        // larger count takes progressive multiple alignment.
        boolean multipleAlignment = sequences.size() > 2;


        Scores oscores = options.getScores();
        float gapOpen = (float) options.getOpenGapPenalty();
        float gapExtend = (float) options.getExtendGapPenalty();
        boolean freeGapsAtEnds = options.isFreeGapAtEnds();
        boolean isLocal = options.isLocal();
        int refinementsIterations = options.getRefinementIterations();
        Logs.fine("="+gapOpen+","+gapExtend);

        String[] tempmatchResults = null;

        // Collect the set of residues used in the sequences
        Set<Character> characters = new HashSet<Character>();
        // Gaps are removed first, so only residues are added to the character set.
        for(CharSequence sequence : sequences) {
            CharSequence seqNoGaps = SequenceUtilities.removeGaps(sequence);
            for (int i = 0; i < seqNoGaps.length(); i++) {
                characters.add(seqNoGaps.charAt(i));
            }
        }
        StringBuilder builder = new StringBuilder();
        for (Character character : characters) {
            builder.append(character);
        }
        String charactersUsed = builder.toString();
        // Ensure that scores works for the residues used
        Scores scores = Scores.includeAdditionalCharacters(oscores, charactersUsed);

        boolean determineOrientation = options.getAutoOrientation();

        if (multipleAlignment) {
            // Each sequence is wrapped with its list index as its taxon name.
            List<Sequence> seqs = asJeblSequences(SequenceUtilities.getSequenceType(alphabet), sequences);

            if (determineOrientation) {
                assert(options.alphabet == SequenceDocument.Alphabet.NUCLEOTIDE);
                // This aligner uses zero refinement iterations and a fast guide tree. Its result
                // feeds only determineOrientation, and the returned alignment is built by the
                // second aligner below.
                BartonSternberg algorithm = new BartonSternberg(scores, gapOpen, gapExtend, 0, freeGapsAtEnds, true);

                // Progress is weighted 2:1, giving two thirds to orientation and one third to the
                // final alignment; progressListener is then redirected to the second subtask.
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[] { 2, 1 } );
                // Updates seqs in place, replacing sequences with their reverse complements where
                // the tree split calls for it, so the alignment below uses the reoriented strands.
                determineOrientation(algorithm, seqs, compositeProgress);
                if(progressListener.isCanceled()) {
                    return null;
                }
                compositeProgress.beginNextSubtask();
                progressListener = compositeProgress;
            }

            boolean fast = options.getFastGuide();

             BartonSternberg algorithm = new BartonSternberg(scores, gapOpen, gapExtend, refinementsIterations, freeGapsAtEnds, fast);

            try {
                // The refine-only and estimate-costs options are passed straight to the aligner. A
                // distance-matrix failure is rethrown as DocumentOperationException with the
                // original as its cause.
                tempmatchResults = algorithm.align(seqs, progressListener, options.isRefineAlignmentOnly(), options.getEstimateCosts());
            } catch (CannotBuildDistanceMatrixException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            if(progressListener.isCanceled())
                return null;
        } else {
            // saved_tempmatchResults and saved_score hold the forward attempt for comparison with
            // the reversed one.
            String[] saved_tempmatchResults = null;
            Double saved_score = 0.0;
            String saved_matchRegions = null;


            // With orientation on, each of the two attempts gets half of the progress.
            double[] operationDuration = {0.5, 0.5};
            if (determineOrientation) {
                progressListener = new CompositeProgressListener(progressListener, operationDuration);
            }

            Double score = null;


            // There is normally one pass. With orientation on, a second pass (reversed = true)
            // aligns the reverse complement of the second sequence.
            for (int nTimes = 0; nTimes < (determineOrientation ? 2 : 1); nTimes++) {
                final boolean reversed = nTimes == 1;

                // Local mode strips gaps from both inputs and uses Smith-Waterman. Global mode
                // passes the sequences as given to Needleman-Wunsch, which also takes the
                // free-end-gaps option.
                if (isLocal) {
                    CharSequence sequence0 = SequenceUtilities.removeGaps(sequences.get(0));
                    CharSequence sequence1 = SequenceUtilities.removeGaps(sequences.get(1));
                    if (reversed) {
                        sequence1 = SequenceUtilities.reverseComplement(sequence1);
                    }
                    SmithWatermanLinearSpaceAffine algorithm = new SmithWatermanLinearSpaceAffine(scores, gapOpen, gapExtend);
                    String[] sequenceStrings = new String[]{sequence0.toString(), sequence1.toString()};
                    SmithWaterman smithWaterman = new SmithWaterman(sequenceStrings, progressListener, algorithm);
                    tempmatchResults = smithWaterman.getAlignedSequences();
                } else {
                    CharSequence sequence1 = sequences.get(0);
                    CharSequence sequence2 = sequences.get(1);
                    if (reversed) {
                        sequence2 = SequenceUtilities.reverseComplement(sequence2);
                    }

                    NeedlemanWunschLinearSpaceAffine algorithm = new NeedlemanWunschLinearSpaceAffine(scores, gapOpen, gapExtend, freeGapsAtEnds);
                    algorithm.doAlignment(sequence1.toString(), sequence2.toString(), progressListener);
                    if(progressListener.isCanceled()) {
                        return null;
                    }
                    tempmatchResults = algorithm.getMatch();

                    Logs.temp("algorithm score ="+algorithm.getScore());
                }
                assert(!progressListener.isCanceled());

                // Both strands are scored by the same function from their gapped rows. The
                // reversed result is kept unless the forward score is strictly higher. Example:
                // forward 120.0 against reversed 95.0 keeps the forward rows, and a tie keeps the
                // reversed rows.
                score = DefaultAlignmentDocument.calculateScore(scores, tempmatchResults, gapOpen, gapExtend, freeGapsAtEnds, false);
                if (determineOrientation) {
                    if (nTimes == 0) {
                        saved_tempmatchResults = tempmatchResults;
                        saved_score = score;
                        ((CompositeProgressListener)progressListener).beginNextSubtask();
                    } else {
                        if (saved_score > score) {
                            tempmatchResults = saved_tempmatchResults;
                            score = saved_score;
                        }
                    }
                }
            }

        }

        if(progressListener.isCanceled())
            return null;

        // Copies the aligned strings into a list in the aligner's row order.
        return toCharSequenceList(tempmatchResults);
    }

    /**
     * Example: lengths 5, 8 and 8 give the first sequence 3 trailing gaps, and the other two are
     * added unchanged. An empty input gives an empty list.
     */
    private static List<CharSequence> padEndsWithGapsToMakeSameLength(List<CharSequence> sequences) {
        int longestSequenceLength = 0;
        for (CharSequence sequence : sequences) {
            longestSequenceLength = Math.max(longestSequenceLength, sequence.length());
        }
        List<CharSequence> results = new ArrayList<CharSequence>();
        for (CharSequence sequence : sequences) {
            if (sequence.length() < longestSequenceLength) {
                sequence = SequenceCharSequence.withTerminalGaps(0, sequence, longestSequenceLength - sequence.length());
            }
            results.add(sequence);
        }
        return results;
    }

    private static List<CharSequence> toCharSequenceList(String[] strings) {
        List<CharSequence> charSequenceList = new ArrayList<CharSequence>();
        for (int i = 0; i < strings.length; i++) {
            charSequenceList.add(strings[i]);
        }
        return charSequenceList;
    }

    private static List<Sequence> asJeblSequences(SequenceType sequenceType, List<CharSequence> charSequences) {
        List<Sequence> jeblSequences = new ArrayList<Sequence>();
        for (int i = 0; i < charSequences.size(); i++) {
            CharSequence charSequence = charSequences.get(i);
            jeblSequences.add(new BasicSequence(sequenceType, Taxon.getTaxon("" + i), charSequence));
        }
        return jeblSequences;
    }

    /**
     * Collects each sequence's length, gaps included, and delegates to the int[] overload.
     */
    private static void checkForSufficientMemory(List<CharSequence> sequences) throws DocumentOperationException.Canceled {
        int[] lengths = new int[sequences.size()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = sequences.get(i).length();
        }
        checkForSufficientMemory(lengths);
    }

    /**
     * Estimates memory as the larger of two figures: 4 bytes per residue across all sequences, and
     * the linear-space Needleman-Wunsch requirement for the longest sequence. The total is summed
     * into a long so that many long sequences cannot overflow an int. Example: three sequences of
     * 10,000 give 120,000 bytes for residues, which is compared with the pairwise estimate for
     * length 10,000.
     */
    private static void checkForSufficientMemory(int[] lengths) throws DocumentOperationException.Canceled {
        long residuesInAlignment = 0;
        int maxSequenceLength = 0;
        for (int length : lengths) {
            residuesInAlignment += length;
            maxSequenceLength = Math.max(maxSequenceLength, length);
        }

        long memoryRequiredForResidues = residuesInAlignment * 4;
        long memoryRequiredForPairwiseAlignment = Math.max(memoryRequiredForResidues,
                NeedlemanWunschLinearSpaceAffine.getMemoryRequiredForAlignment(maxSequenceLength));


        if(Utils.promptAboutInsufficientMemory(memoryRequiredForPairwiseAlignment, "complete this alignment")) {
            throw new DocumentOperationException.Canceled();
        }
    }

    /**
     * Profile-aligns two alignments into a new document. If any taxon appears twice across both
     * inputs, including twice within one input, the method shows a dialog and returns null.
     * Referenced-sequence links are carried over by keying each original on its ungapped
     * upper-case residues plus its name, then looking up every result row the same way.
     */
    public static DefaultAlignmentDocument alignTwoAlignmentsViaProfile(SequenceAlignmentDocument a1, SequenceAlignmentDocument a2, ProgressListener progress, GeneiousAlignmentOptions options, String alignmentName) throws DocumentOperationException {

        Alignment alignment1 = a1.asJeblAlignment(false);
        Alignment alignment2 = a2.asJeblAlignment(false);

        Set<Taxon> taxa = new HashSet<Taxon>();
        for(Sequence sequence : alignment1.getSequenceList()) {
            Taxon taxon = sequence.getTaxon();
            if(taxa.contains(taxon)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            taxa.add(taxon);

        }
        for(Sequence sequence : alignment2.getSequenceList()) {
            Taxon taxon = sequence.getTaxon();
            if(taxa.contains(taxon)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            taxa.add(taxon);

        }

        // A later entry with the same key, such as one from a2 matching one from a1, overwrites
        // the earlier one. Rows with no referenced sequence are skipped.
        Map<String, SequenceAlignmentDocument.ReferencedSequence> originalDocumentMap = new HashMap<String, SequenceAlignmentDocument.ReferencedSequence>();

        for(int i = 0; i < a1.getNumberOfSequences(); i++) {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = a1.getReferencedSequence(i);
            if(referencedSequence != null) {
                String sequence = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(a1.getSequence(i).getCharSequence())).toString();
                originalDocumentMap.put(sequence + a1.getSequence(i).getName(), referencedSequence);
            }
        }
        for(int i = 0; i < a2.getNumberOfSequences(); i++) {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = a2.getReferencedSequence(i);
            if(referencedSequence != null) {
                String sequence = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(a2.getSequence(i).getCharSequence())).toString();
                originalDocumentMap.put(sequence + a2.getSequence(i).getName(), referencedSequence);
            }
        }

        Scores scores = options.getScores();
        float gapStart = (float)options.getOpenGapPenalty();
        float gapExtension = (float)options.getExtendGapPenalty();
        boolean freeGapsAtEnds = options.isFreeGapAtEnds();
        int refinementsIterations = options.getRefinementIterations();

        // Refinement iterations come from the options, and the fast guide tree is off here.
        BartonSternberg algorithm = new BartonSternberg(scores, gapStart, gapExtension, refinementsIterations, freeGapsAtEnds, false);
        Alignment alignment = algorithm.doAlign(alignment1, alignment2, progress);
        // A null profile result is returned as null without building a document.
        if(alignment == null) {
            return null;
        }
        // This is the description stored with the document, for example the scores text followed
        // by " Gap costs: 12.0,3.0 with free end gaps".
        String optionsText = scores.toString() + " Gap costs: " + gapStart + "," + gapExtension;
        if(freeGapsAtEnds) {
            optionsText += " with free end gaps";
        }
        // The original documents are passed in order, a1's first and then a2's, together with the
        // aligned strings taken from the profile result's sequence list.
        List<SequenceDocument> origSeqs = new ArrayList<SequenceDocument>();
        origSeqs.addAll(a1.getSequences());
        origSeqs.addAll(a2.getSequences());
        SequenceDocument [] sequences = origSeqs.toArray(new SequenceDocument[0]);
        
        List<String> aligned = new ArrayList<String>();
        for(Sequence s : alignment.getSequenceList()) {
            aligned.add(s.getString());
        }

        final DefaultAlignmentDocument document = new DefaultAlignmentDocument(sequences, aligned.toArray(new String[aligned.size()]), optionsText, algorithm.getScore(), alignmentName, ProgressListener.EMPTY);
        document.setFreeEndGapAlignment(freeGapsAtEnds);
        for (int i = 0; i < document.getSequences().size(); i++) {
            SequenceDocument sequenceDocument = document.getSequence(i);

            String sequence = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(sequenceDocument.getCharSequence())).toString();
            SequenceAlignmentDocument.ReferencedSequence orig = originalDocumentMap.get(sequence + sequenceDocument.getName());

            // For a nucleotide row with no direct match, the lookup is retried with the reverse
            // complement of its residues; if that also misses, the reference is set to null.
            if(orig == null && sequenceDocument instanceof NucleotideSequenceDocument) {
                orig = originalDocumentMap.get(SequenceUtilities.reverseComplement(sequence).toString() + sequenceDocument.getName());
            }

            document.setReferencedSequence(i, orig);
        }

        return document;
    }

}
