/*
 * Wraps one row of an alignment: a gapped residue string, a gapless copy of the sequence stored
 * inline, and an optional URN link to a sequence document held alone or at an index in a sequence
 * list. Reads go through rebuildCacheIfNecessary, which compares the linked document's revision
 * with the last one seen. It then rebuilds the cached name, description, date, gapped characters
 * and gap-adjusted annotations, from the linked sequence when that matches forward or
 * reverse-complemented at more than 90%, and from the stored copy otherwise. Edits through update
 * and setName change the stored copy, try to push the change into the linked document, drop the
 * link when that fails, and force a rebuild on the next read. The same state is written to and
 * read from XML and a flagged binary format.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A sequence within an alignment.  It stores a reference to the sequence that it came from in the database, and overrides the
 * sequence and annotations for the sequence.  If the document that is referenced is updated, due to changes to other members
 * of the alignment, then the values in the sequence for this alignment will still be valid.
 *
 */
abstract class AlignmentSequence implements SequenceDocument {
    /**
     * Gapless copy of this row kept inside the alignment; create requires its residues to equal
     * the alignment with gaps removed, ignoring case. rebuildCacheIfNecessary replaces it with a
     * fresh copy when it adopts the linked sequence.
     */
    private DefaultSequenceDocument sequenceStoredInAlignmentDocument;

    /**
     * Identifies the linked document; null means the row is unlinked, and getReferencedDocument
     * then returns null at once.
     */
    private URN referencedDocumentUrn;
    /**
     * Held weakly so the linked document can be collected; getReferencedDocument looks it up again
     * by URN when the reference is cleared or points to a different URN.
     */
    private WeakReference<AnnotatedPluginDocument> referencedDocument;
    /**
     * Revision of the linked document the cache was built for: a revision of 0 or more, -1 when no
     * linked document was found, or UNSEEN to force the next rebuild.
     */
    private int seenRevisionNumber = UNSEEN;

    /**
     * Gapped row as shown in the alignment, with '-' as the gap character.
     */
    protected SequenceCharSequence alignmentSequence;

    /**
     * alignmentSequence with gaps removed; it must be reset whenever alignmentSequence changes,
     * because the cache builders assert that their source sequence has this length.
     */
    private SequenceCharSequence alignmentWithoutGaps;
    /**
     * Gapped row rebuilt from whichever source the cache was last built from; its non-gap residues
     * may come from the linked sequence rather than from alignmentSequence.
     */
    private SequenceCharSequence cachedSequence = null;
    /**
     * Annotations of the cache source, with intervals moved into gapped coordinates.
     */
    private List<SequenceAnnotation> cacheAnnotations;
    /**
     * True when the cached values are taken to reflect the linked document; false marks the link
     * as discarded, which hasDiscardedReference reports.
     */
    private boolean isReferencingOriginalSequence;
    /**
     * True when the linked sequence matches this row only after reverse complementing, so names
     * and edits must be reversed when passed between the two.
     */
    private boolean isReferencingOriginalSequenceReversed;
    /**
     * Position of this row's sequence in the linked sequence list; a value outside the list's
     * bounds skips the element lookup in getSequenceFromReferencedDocument.
     */
    private int sequenceIndexInReferencedSequenceListDocument;
    /**
     * Sentinel below every real revision and below -1, so it never equals a value computed in
     * rebuildCacheIfNecessary.
     */
    private static final int UNSEEN = -2;

    /**
     * <code>referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom</code> holds
     * the revision number of the referenced document from which the sequence stored in
     * {@link #sequenceStoredInAlignmentDocument} was copied.
     */
    private int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom;

    /**
     * Cached copies of the cache source's name, description and creation date;
     * fetchNameFromReferencedDocument also writes cacheName directly.
     */
    private String cacheName;
    private String cacheDescription;
    private Date cachedCreationDate;
    /**
     * Share of identical positions, compared without regard to case, that must be strictly
     * exceeded to accept a sequence as the same one. With 10 residues, 9 matches give exactly 0.9
     * and are rejected.
     */
    private static final double FRACTION_IDENTICAL_IN_ORDER_TO_MAINTAIN_REFERENCE = 0.9;
    /**
     * Set when a URN lookup returns null; while it is set, lookups return null at once, and
     * setReferencedDocument clears it.
     */
    private boolean failedToFindReferencedDocument;

    /**
     * Validates and stores all state through create; throws IllegalArgumentException when the
     * alignment without gaps differs from the stored sequence.
     */
    public AlignmentSequence(final DefaultSequenceDocument sequenceStoredInAlignmentDocument, CharSequence alignmentSequence, URN referencedDocumentUrn, int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, boolean isReferencingDocumentReversed, int sequenceIndexInReferencedSequenceListDocument) {
        create(sequenceStoredInAlignmentDocument, alignmentSequence, referencedDocumentUrn, referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencingDocumentReversed, sequenceIndexInReferencedSequenceListDocument);
    }

    /**
     * Construct an <code>AlignmentSequence</code> that is stored as the value of an XMLSerialisable object in a document.
     */
    public AlignmentSequence(Element e) throws XMLSerializationException {
        // Restores state through fromXML, which ends in the same create check as the other
        // constructor.
        fromXML(e);
    }

    /**
     * Sets up the stored sequence, the alignment and the reference to the original document.
     * Throws if the alignment with gaps removed does not match the stored sequence.
     * @param sequence
     * @param alignmentCharSequence
     * @param referencedDocumentUrn
     * @param referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom
     * @param referencingDocumentReversed
     * @param sequenceIndexInReferencedSequenceListDocument
     */
    private void create(DefaultSequenceDocument sequence, CharSequence alignmentCharSequence,
                        URN referencedDocumentUrn, int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom,
                        boolean referencingDocumentReversed, int sequenceIndexInReferencedSequenceListDocument) {

        // No cache is built here; seenRevisionNumber starts at UNSEEN, so the first read runs a
        // full rebuildCacheIfNecessary.
        this.referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom;
        this.isReferencingOriginalSequenceReversed = referencingDocumentReversed;

        this.sequenceStoredInAlignmentDocument = sequence;

        this.alignmentSequence = SequenceCharSequence.valueOf(alignmentCharSequence);
        // Computed before the check so that the comparison and every later cache build use the
        // same gapless value.
        this.alignmentWithoutGaps = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(alignmentSequence));
        this.referencedDocumentUrn = referencedDocumentUrn;
        this.sequenceIndexInReferencedSequenceListDocument = sequenceIndexInReferencedSequenceListDocument;
        // The comparison ignores case, so 'acgt' in the alignment is accepted against a stored
        // 'ACGT'; any length or residue difference prints the three strings and throws.
        if (!CharSequenceUtilities.equalsIgnoreCase(alignmentWithoutGaps, sequence.getCharSequence())) {
            System.out.println("alignment ="+alignmentSequence);
            System.out.println("sequence ="+sequence.getSequenceString());
            System.out.println("alignmentWithoutGaps ="+alignmentWithoutGaps);
            throw new IllegalArgumentException("sequence stored in the alignment and the alignment with the gaps removed are not identical." +
                                               " Length=" + alignmentWithoutGaps.length() + "/" + sequence.getSequenceLength() + "/" + alignmentSequence.length() +
                                               " alignmentWithoutGaps="+alignmentWithoutGaps.toString() +" seqString="+sequence.getSequenceString() + " alignmentSequence="+alignmentSequence.toString());
        }
    }

    /**
     * Update the cache if any data fields have changed since the cache was last built
     */
    protected void rebuildCacheIfNecessary() {
        // Resolved outside the synchronized block; null means no URN, an earlier failed lookup, or
        // a URN that does not resolve.
        final AnnotatedPluginDocument referenced = getReferencedDocument();

        synchronized (this) {
            int currentRevisionNumber;
            if (referenced != null) {
                currentRevisionNumber = referenced.getRevisionNumber();
                assert currentRevisionNumber >= 0;
            } else {
                // -1 stands for no linked document, so the cache is rebuilt once and then stays
                // fixed until a document appears or UNSEEN is set.
                currentRevisionNumber = -1;
            }
            if (currentRevisionNumber == seenRevisionNumber)  //the cache is up to date
            {
                return;
            }
            // Recorded before the build; every branch below ends in exactly one buildCacheFrom
            // call.
            seenRevisionNumber = currentRevisionNumber;

            //isReferencingOriginalSequence is about whether the sequence value is derived
            //from the referenced document
            isReferencingOriginalSequence = false;
            // The stored copy taken from exactly this revision is current and is used directly.
            // With no URN and a copied-from value of -1, the default after readObject or
            // setReferencedDocument, both sides are -1, so this branch runs and the flag is set
            // true.
            if (referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom == currentRevisionNumber) {
                //the most recent content for the sequence can be found stored inline in the alignment
                isReferencingOriginalSequence = true;
                buildCacheFrom(sequenceStoredInAlignmentDocument);
                return;
            }

            // Reset because the orientation is decided again below; only the reverse-match branch
            // sets it back to true.
            isReferencingOriginalSequenceReversed = false;

            if (referenced != null) {
                SequenceDocument originalSequence = getSequenceFromReferencedDocument(referenced, sequenceIndexInReferencedSequenceListDocument);
                // No sequence of this row's kind was found, as with a link to a whole list without
                // a valid index; the stored copy supplies the values.
                if (originalSequence == null) {
                    //alignments can be referenced to sequence list documents as a whole (e.g. an imported fasta file)
                    //if so, use the data stored in the alignment
                    buildCacheFrom(sequenceStoredInAlignmentDocument);

                    //if this alignment referenced an alignment, then we are still referencing the original sequence
                    if(DocumentType.isAlignment(referenced.getDocumentOrNull())) {
                        isReferencingOriginalSequence = true;
                    }
                } else {
                    SequenceCharSequence originalSequenceCharSequence = originalSequence.getCharSequence();
                    // Matching is tried only at equal lengths, since fractionIdentical compares
                    // position by position; any insertion or deletion on either side falls back to
                    // the stored copy.
                    if (originalSequenceCharSequence.length() == alignmentWithoutGaps.length()) //try to find the sequence in the original document
                    {
                        final double forwardFraction = fractionIdentical(originalSequenceCharSequence, alignmentWithoutGaps);
                        double reverseFraction = 0;
                        // Reverse complement matching applies only to nucleotide rows; for amino
                        // acids reverseFraction stays 0.
                        if (getSequenceType() == SequenceType.NUCLEOTIDE) {
                            final CharSequence reversed = SequenceUtilities.reverseComplement(originalSequenceCharSequence);
                            reverseFraction = fractionIdentical(SequenceCharSequence.valueOf(reversed), alignmentWithoutGaps);
                        }
                        // Example: a 20-residue row identical to the reverse complement of the
                        // linked sequence gives reverseFraction 1.0 against, say, forwardFraction
                        // 0.25, so the reversed branch is taken. Equal fractions go to the forward
                        // branch.
                        if (Math.max(forwardFraction, reverseFraction) > FRACTION_IDENTICAL_IN_ORDER_TO_MAINTAIN_REFERENCE) {
                            //we've found a good match to the sequence from the referenced document, so use the values from that document
                            if (reverseFraction > forwardFraction) {
                                isReferencingOriginalSequence = true;
                                isReferencingOriginalSequenceReversed = true;
                                buildCacheFrom(SequenceExtractionUtilities.reverseComplement(originalSequence));
                            } else {
                                isReferencingOriginalSequence = true;
                                buildCacheFrom(originalSequence);
                            }
                            // The stored copy is refreshed from the linked sequence, in this row's
                            // orientation, and tagged with this revision, so the next rebuild at
                            // the same revision takes the fast path at the top.
                            sequenceStoredInAlignmentDocument = SequenceUtilities.createSequenceCopyEditable(originalSequence);
                            if(isReferencingOriginalSequenceReversed) {
                                sequenceStoredInAlignmentDocument = SequenceExtractionUtilities.reverseComplement(sequenceStoredInAlignmentDocument);
                            }
                            referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = currentRevisionNumber;
                        } else {
                            // Below the threshold the URN is kept, but
                            // isReferencingOriginalSequence stays false, so hasDiscardedReference
                            // reports true and the stored copy supplies every value.
                            buildCacheFrom(sequenceStoredInAlignmentDocument);
                        }
                    } else {
                        buildCacheFrom(sequenceStoredInAlignmentDocument);
                    }
                }
            } else {
                buildCacheFrom(sequenceStoredInAlignmentDocument);
            }
        }
    }

    /**
     * Decides whether reverse complement matching applies in rebuildCacheIfNecessary and update.
     */
    protected abstract SequenceType getSequenceType();

    /**
     * Share of positions holding the same character, ignoring case; both arguments must have equal
     * length. Example: 'ACGT' against 'acGA' gives 3/4 = 0.75. For empty sequences the result is
     * 0/0.0, which is NaN and fails every greater-than test.
     */
    private static double fractionIdentical(SequenceCharSequence s, SequenceCharSequence s2) {
        final int length = s.length();
        assert (length == s2.length());

        int n = 0;
        for (int i = 0; i < length; i++) {
            if (Character.toLowerCase(s.charAt(i)) == (Character.toLowerCase(s2.charAt(i)))) {
                ++n;
            }
        }
        return n / ((double) length);
    }

    /**
     * Character and annotation caches are built from the same source as the name, description and
     * date, so all cached values describe one document. The parameter shadows the field of the
     * same name.
     */
    protected void buildCacheFrom(SequenceDocument sequenceStoredInAlignmentDocument) {
        buildCharSequenceCache(sequenceStoredInAlignmentDocument);
        buildAnnotationCache(sequenceStoredInAlignmentDocument);

        cacheName = sequenceStoredInAlignmentDocument.getName();
        cacheDescription = sequenceStoredInAlignmentDocument.getDescription();
        cachedCreationDate = sequenceStoredInAlignmentDocument.getCreationDate();
    }

    /**
     * Leaves every field at its default, so alignmentSequence and the stored sequence are null
     * until assigned.
     */
    public AlignmentSequence() {
    }

    /**
     * This getter and the others below first call rebuildCacheIfNecessary, so their values follow
     * the linked document's latest revision.
     */
    public String getName() {
        rebuildCacheIfNecessary();
        return cacheName;
    }

    public String getDescription() {
        rebuildCacheIfNecessary();
        return cacheDescription;
    }

    /**
     * Built from getCharSequence, so it includes leading, internal and trailing gaps.
     */
    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    public SequenceCharSequence getCharSequence() {
        rebuildCacheIfNecessary();
        return cachedSequence;
    }

    /**
     * Length of the gapped row, gaps included.
     */
    public final int getSequenceLength() {
        return getCharSequence().length();
    }

    /**
     * Puts the residues of originalSequence back into the gap pattern of alignmentSequence. When
     * they equal the current gapless row, compared with case, alignmentSequence is reused as it
     * is.
     */
    private void buildCharSequenceCache(SequenceDocument originalSequence) {
        final SequenceCharSequence alignmentCharSequence;
        final SequenceCharSequence sequenceCharSequence = originalSequence.getCharSequence();
        if (CharSequenceUtilities.equals(alignmentWithoutGaps, sequenceCharSequence)) {
            alignmentCharSequence = alignmentSequence;
        } else {          
            assert sequenceCharSequence.length() == alignmentWithoutGaps.length();
            // Example: alignment '--A-CG-' with residues 'TCG' walks the columns between the two
            // leading gaps and the final trailing gap: 'A' becomes 'T', '-' is kept, then 'C' and
            // 'G' follow, giving 'T-CG' wrapped in 2 leading gaps and 1 trailing gap.
            StringBuilder sb = new StringBuilder();
            int k = 0;
            for (int i = alignmentSequence.getLeadingGapsLength(); i < alignmentSequence.getTrailingGapsStartIndex(); i++) {
                char c = alignmentSequence.charAt(i);
                // Only '-' counts as a gap here; every other character consumes one residue, so
                // the source must have exactly as many residues as the row has non-gap columns.
                if (c == '-') {
                    sb.append(c);
                } else {
                    sb.append(sequenceCharSequence.charAt(k++));
                }
            }

            alignmentCharSequence = SequenceCharSequence.withTerminalGaps(alignmentSequence.getLeadingGapsLength(), sb.toString(), alignmentSequence.getTrailingGapsLength());
        }
        this.cachedSequence = alignmentCharSequence;
    }

    /**
     * Returns the cached list itself, as built by buildAnnotationCache.
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        rebuildCacheIfNecessary();

        return cacheAnnotations;
    }

    /**
     * Annotation positions are moved from gapless to gapped coordinates using alignmentSequence,
     * so the source must be gapless and exactly as long as alignmentWithoutGaps.
     */
    private void buildAnnotationCache(SequenceDocument sequenceStoredInAlignmentDocument) {
        assert (sequenceStoredInAlignmentDocument.getSequenceLength() == alignmentWithoutGaps.length());
        cacheAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGaps(alignmentSequence,
                                                                                                               sequenceStoredInAlignmentDocument.getSequenceAnnotations());
    }

    //oldString is what the user thought the sequence was.
    //newString is the sequence we want to compare against it.
    static boolean isCloserToReverse(SequenceCharSequence newString, SequenceCharSequence oldString) {
        // Lowercasing both inputs first makes the substring tests further down ignore case as
        // well; fractionIdentical already ignores it.
        newString = (SequenceCharSequence) CharSequenceUtilities.asLowerCase(newString);
        oldString = (SequenceCharSequence) CharSequenceUtilities.asLowerCase(oldString);
        // fractionIdentical requires equal lengths; update calls this method only when the two
        // gapless rows have the same length.
        final double forwardFraction = fractionIdentical(newString, oldString);

        SequenceCharSequence reverseComplement = (SequenceCharSequence) SequenceUtilities.reverseComplement(newString);
        double reverseFraction = fractionIdentical(reverseComplement, oldString);

        // Above the 0.9 threshold the orientation with more identical positions wins, and a tie
        // counts as forward.
        if (Math.max(forwardFraction, reverseFraction) > FRACTION_IDENTICAL_IN_ORDER_TO_MAINTAIN_REFERENCE) {
            return reverseFraction > forwardFraction;
        }

        //otherwise base the answer on whether the reverse complement appears as a substring of the old string
        //while the forward string does not.
        if(oldString.indexOf(newString)< 0) {
            reverseComplement = (SequenceCharSequence) CharSequenceUtilities.asLowerCase(SequenceUtilities.reverseComplement(newString));
            return oldString.indexOf(reverseComplement) >= 0;
        }
        return false;
    }

    //allowModifyingOriginals controls whether the referenced sequence may be updated with the changes.
    protected synchronized void update(SequenceCharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean allowModifyingOriginals) {
        // Rebuilt first so that isReferencingOriginalSequence and the orientation flag reflect the
        // linked document's current revision before they are read below.
        rebuildCacheIfNecessary();
        // Annotations and the graph arrive in the gapped coordinates of the new row and are
        // converted to gapless ones against that same row, before alignmentSequence is replaced.
        final List<SequenceAnnotation> gaplessAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(sequence, annotations);
        NucleotideGraph gaplessGraph = graph == null ? null : removeGaps(sequence, graph);

        // The previous gapless row is kept only to decide whether this edit reversed the sequence.
        final SequenceCharSequence previousAlignmentWithoutGaps = alignmentWithoutGaps;
        alignmentSequence = sequence;
        //need to set alignmentWithoutGaps any time the sequence has changed so that it cached values plus alignmentWithoutGaps
        //will be consistent.
        alignmentWithoutGaps = SequenceCharSequence.valueOf(SequenceUtilities.removeGaps(sequence));

        // A reversal is considered only when the length is unchanged and the row is nucleotide,
        // which also meets fractionIdentical's equal-length requirement.
        boolean isReverseOfPreviousValues = alignmentWithoutGaps.length() == previousAlignmentWithoutGaps.length()
                && getSequenceType() == SequenceType.NUCLEOTIDE && isCloserToReverse(alignmentWithoutGaps, previousAlignmentWithoutGaps);

        // The stored copy is always offered the change with editing allowed, and the result is not
        // checked; a graph must be passed exactly when the stored copy is a graph sequence, or
        // applyChangesTo throws.
        applyChangesTo(sequenceStoredInAlignmentDocument, SequenceCharSequence.valueOf(alignmentWithoutGaps), gaplessAnnotations, gaplessGraph, true);
        if(isReverseOfPreviousValues) {
            // When the edit reverse complemented the row, the stored name is passed through
            // getReversedSequenceName so that it tracks the new orientation.
            sequenceStoredInAlignmentDocument.setName(SequenceExtractionUtilities.getReversedSequenceName(sequenceStoredInAlignmentDocument.getName()));
        }

        boolean reverse;
        // A row whose cache did not come from the linked document has its link dropped here, after
        // the linked document's fields are copied into the stored copy.
        if (hasDiscardedReference()) {
            discardReference();
        } else {

            SequenceDocument nextSequence = sequenceStoredInAlignmentDocument;
            // Changes reach the linked sequence in its own orientation: reverse is true when
            // exactly one of the two holds, the link is reversed or this edit reversed the row.
            // Example: a reversed link plus a reversing edit gives false, so the edited stored
            // copy already matches the linked orientation.
            reverse = isReferencedDocumentReversed() != isReverseOfPreviousValues;
            if (reverse) {
                nextSequence = SequenceExtractionUtilities.reverseComplement(nextSequence);
                if (gaplessGraph != null) {
                    // With a reversed copy, the graph handed on is the reverse-complemented
                    // document itself, cast to NucleotideGraph.
                    gaplessGraph = (NucleotideGraph) nextSequence;
                }
                
            }
            final AnnotatedPluginDocument referenced = getReferencedDocument();
            if (referenced != null) {
                SequenceDocument originalSequenceDocument = getSequenceFromReferencedDocument(referenced,
                        sequenceIndexInReferencedSequenceListDocument);
                // A link that yields no sequence of this row's kind counts as CantChange without
                // any edit being tried.
                ChangesMade changesMade = originalSequenceDocument == null ? ChangesMade.CantChange : applyChangesTo(originalSequenceDocument,
                        nextSequence.getCharSequence(), nextSequence.getSequenceAnnotations(), gaplessGraph,
                        allowModifyingOriginals);

                if (changesMade == ChangesMade.Changed) {
                    referenced.saveDocument();
                    //the referenced document has now been saved with the stored content,
                    //so record its new revision number as the one the stored sequence matches
                    referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = referenced.getRevisionNumber();
                    // After the save, the orientation becomes the one the changes were written in,
                    // and the stored name follows the linked document's name.
                    isReferencingOriginalSequenceReversed = reverse;
                    fetchNameFromReferencedDocument(referenced);

                } else if (changesMade == ChangesMade.CantChange) {
                    // The stored name is taken from the linked document even though the edit was
                    // not applied; the link is then dropped only if a sequence was found but
                    // refused the change.
                    fetchNameFromReferencedDocument(referenced);

                    if (originalSequenceDocument != null) {
                        //the referenced sequence can't take the changes, so discard the reference
                        discardReference();
                    }
                } else if (changesMade == ChangesMade.NoChanges) {
                    // Nothing differed, so only the orientation is updated to match how the
                    // content was compared.
                    isReferencingOriginalSequenceReversed = reverse;
                }
            }
        }

        //Don't call rebuildCacheIfNecessary() here since we already know
        //this method might have changed the revision number of the referenced document.
        //Just flag that the values are invalidated.  Then when they are first requested
        //the seenRevisionNumber will be out of date with respect to what is saved on disk
        //and the cache will be rebuilt.
        seenRevisionNumber = UNSEEN;
    }

    /**
     * Applies the linked document's name, reversed when the link is reversed, to both the stored
     * copy and cacheName, so getName returns it without a rebuild.
     */
    private void fetchNameFromReferencedDocument(AnnotatedPluginDocument referenced) {
        //only if dealing with a referenced sequence should the name be derived from the
        //referenced document, otherwise we want to deal with the copied name
        if(DocumentType.isSequence(referenced)) {
            String newName = referenced.getName();
            if (isReferencingOriginalSequenceReversed) {
                newName = SequenceExtractionUtilities.getReversedSequenceName(newName);
            }
            sequenceStoredInAlignmentDocument.setName(newName);
            //and reset the cache to be consistent with this.
            cacheName = newName;
        }
    }

    /**
     * Resolves the linked document to a single sequence of the same kind as this row. For a list,
     * the index picks among the amino acid or nucleotide sequences according to this row's type;
     * an index outside that list leaves the list document itself for the sequence check below.
     */
    private SequenceDocument getSequenceFromReferencedDocument(AnnotatedPluginDocument referencedDocument, int sequenceIndexInReferencedSequenceListDocument) {
        PluginDocument document = referencedDocument.getDocumentOrNull();
        if (DocumentType.isSequenceList(document)) {
            SequenceListDocument seqListDoc = (SequenceListDocument)document;

            List<? extends SequenceDocument> sequences;
            if(this instanceof AminoAcidSequenceDocument) {
                sequences = seqListDoc.getAminoAcidSequences();
            }
            else {
                sequences = seqListDoc.getNucleotideSequences();
            }
            if(sequenceIndexInReferencedSequenceListDocument >= 0 && sequenceIndexInReferencedSequenceListDocument < sequences.size()) {
                document = sequences.get(sequenceIndexInReferencedSequenceListDocument);
            }
        }

        // The first branch whose interface this row implements decides the result; a sequence of a
        // different kind is never returned, and every mismatch ends in null.
        if(DocumentType.isSequence(document)) {
            SequenceDocument sequence = (SequenceDocument)document;

            //only return the referenced sequence if it is the same kind of sequence as this alignment sequence
            if(this instanceof NucleotideGraphSequenceDocument) {
                if(sequence instanceof NucleotideGraphSequenceDocument) {
                    return sequence;
                }
            }
            else if(this instanceof NucleotideSequenceDocument) {
                if(sequence instanceof NucleotideSequenceDocument) {
                    return sequence;
                }
            }
            else if(this instanceof AminoAcidSequenceDocument) {
                if(sequence instanceof AminoAcidSequenceDocument) {
                    return sequence;
                }
            }
        }
        return null;
    }

    private AnnotatedPluginDocument getReferencedDocument() {
        // Returns null without a lookup when there is no URN or an earlier lookup failed.
        if (referencedDocumentUrn == null) {
            return null;
        }
        if (failedToFindReferencedDocument) {
            return null;
        }
        AnnotatedPluginDocument ref = referencedDocument != null ? referencedDocument.get() : null;
        // The URN check also catches a cached document that no longer matches, as after
        // setReferencedDocumentUrn has changed the URN.
        if (ref == null || !referencedDocumentUrn.equals(ref.getURN())) {
            ref = DocumentUtilities.getDocumentByURN(referencedDocumentUrn);
            if (ref != null) {
                referencedDocument = new WeakReference<AnnotatedPluginDocument>(ref);
            } else {
                // A failed lookup is remembered so later reads do not search again;
                // setReferencedDocument clears it.
                failedToFindReferencedDocument = true;
            }
        }
        return ref;
    }

    private AnnotatedPluginDocument getReferencedDocumentIfValid() {
        // Gives the linked document only while the cache is built from it, so field lookups
        // otherwise fall back to the stored copy.
        return this.isReferencingOriginalSequence ? getReferencedDocument() : null;
    }

    //this will always change the name of the stored sequence,
    // but will update the name of the referenced sequence only if allowModifyingOriginals
    public synchronized void setName(String name, boolean allowModifyingOriginals)
    {
        // Rebuilt first so that the discard and reverse decisions below use current flags.
        rebuildCacheIfNecessary();

        // The stored copy takes the name as given, in this row's orientation.
        sequenceStoredInAlignmentDocument.setName(name);

        if (hasDiscardedReference()) {
            discardReference();
        } else {
            AnnotatedPluginDocument referenced = getReferencedDocument();
            if (referenced != null) {
                // The linked sequence runs in the opposite orientation, so it gets the reversed
                // form of the name.
                if (isReferencedDocumentReversed()) {
                    name = SequenceExtractionUtilities.getReversedSequenceName(name);
                }
                // Compared after any reversal, so a match means the linked document already
                // carries this name.
                if (referenced.getName().equals(name.toString()))
                {
                    return; //no need to set to the same name!
                }
                boolean appliedNameToReferencedSequence = false;
                if(allowModifyingOriginals) {
                    // A whole sequence document is renamed and saved through its annotated
                    // wrapper; for a list, only the indexed sequence is renamed and the list is
                    // saved.
                    if(DocumentType.isSequence(referenced)) {
                        referenced.setName(name);
                        referenced.save();
                        appliedNameToReferencedSequence = true;
                    }
                    else if(DocumentType.isSequenceList(referenced)) {
                        SequenceDocument sequenceDocument =
                                                    getSequenceFromReferencedDocument(referenced,
                                                                                        sequenceIndexInReferencedSequenceListDocument);
                        if (sequenceDocument instanceof Renamable) {
                            ((Renamable) sequenceDocument).setName(name);
                            referenced.saveDocument();
                            appliedNameToReferencedSequence = true;
                        }
                    }
                }
                // A name that did not reach the linked sequence breaks the link, unless the link
                // is to an alignment.
                if (!appliedNameToReferencedSequence &&
                    //if this alignment references another alignment, then the reference is kept
                    !DocumentType.isAlignment(referenced.getDocumentOrNull()))
                {
                    discardReference();
                }
            } else {
                // No resolvable linked document, so the link is dropped.
                discardReference();
            }
        }
        // Same value as UNSEEN, forcing a rebuild on the next read.
        seenRevisionNumber = -2;
    }


    public int getReferencedDocumentIndexInSequenceListDocument() {
        return sequenceIndexInReferencedSequenceListDocument;
    }

     /**
      * Result of applyChangesTo: NoChanges when the target already matches, CantChange when it
      * differs but may not or cannot be edited, Changed after the edit was made.
      */
     enum ChangesMade {NoChanges, CantChange, Changed}
     /**
      * Exact comparison of two graphs: lengths and presence flags first, then the four
      * chromatogram channels value by value, then per-residue qualities and chromatogram positions
      * where present. The same object gives true at once.
      */
     private static boolean equals(NucleotideGraph a, NucleotideGraph b) {
        if(a==b) {
            return true;
        }

        if (a.getChromatogramLength() != b.getChromatogramLength() ||
            a.getSequenceLength() != b.getSequenceLength() ||
            a.hasSequenceQualities() != b.hasSequenceQualities() ||
            a.hasChromatogramPositionsForResidues() != b.hasChromatogramPositionsForResidues()) {
            return false;
        }
        int graphLength = a.getChromatogramLength();
        // Channels 0 to 3 are compared in turn; a channel present in only one graph makes the
        // graphs unequal.
        for (int i = 0; i < 4; i++) {
            if (a.hasChromatogramValues(i) != b.hasChromatogramValues(i)) {
                return false;
            }
            if (a.hasChromatogramValues(i)) {
                for (int j = 0; j < graphLength; j++) {
                    if (a.getChromatogramValue(i, j) != b.getChromatogramValue(i, j)) {
                        return false;
                    }
                }
            }
        }

        // The presence flags were already found equal above, so checking only a's flags is enough
        // here.
        int sequenceLength = a.getSequenceLength();
        if (a.hasSequenceQualities() || a.hasChromatogramPositionsForResidues()) {
            for (int i = 0; i < sequenceLength; i++) {
                if (a.hasSequenceQualities() && a.getSequenceQuality(i) != b.getSequenceQuality(i)) {
                    return false;
                }
                if (a.hasChromatogramPositionsForResidues() && a.getChromatogramPositionForResidue(i) != b.getChromatogramPositionForResidue(i)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the target with the gapless values and, if anything differs and editing is both
     * allowed and possible, writes all of them in one call.
     */
    private ChangesMade applyChangesTo(SequenceDocument sourceSequence, SequenceCharSequence gaplessSequence,
                                       List<SequenceAnnotation> gaplessAnnotations, NucleotideGraph gaplessGraph, boolean allowChanging) {
        final boolean nucleotideGraphSequenceChanged;
        // A graph argument is required for a graph target and forbidden for any other; either
        // mismatch throws IllegalArgumentException instead of returning a result.
        if (sourceSequence instanceof NucleotideGraphSequenceDocument) {
            if (gaplessGraph == null) {
                throw new IllegalArgumentException("Graph must not be null when updating a NucleotideGraphSequenceDocument: " + sourceSequence.getClass());
            }
            NucleotideGraphSequenceDocument original = (NucleotideGraphSequenceDocument) sourceSequence;
            nucleotideGraphSequenceChanged = !equals(original, gaplessGraph);
        } else if (gaplessGraph != null) {
            throw new IllegalArgumentException("Trying to set a graph on a non-graph sequence: " + sourceSequence.getClass());
        } else {
            nucleotideGraphSequenceChanged = false;
        }


        //if we find that we need to update anything, then we just update everything
        if (nucleotideGraphSequenceChanged
                || !CharSequenceUtilities.equalsIgnoreCase(sourceSequence.getCharSequence(), gaplessSequence) //update chars
                || !new HashSet<SequenceAnnotation>(sourceSequence.getSequenceAnnotations()).equals(new HashSet<SequenceAnnotation>(gaplessAnnotations))) //update sequence annotations
        {
             // Residues are compared ignoring case and annotations as sets, so a change only in
             // letter case or annotation order counts as none. Example: target 'acgt' with new
             // 'ACGT' and the same annotations gives NoChanges.
             if (!allowChanging)
                return ChangesMade.CantChange;

            //check whether the sequence document can be edited
            boolean canModifyOriginal = sourceSequence instanceof EditableSequenceDocument;
            // A graph update needs the editable graph interface; a plain EditableSequenceDocument
            // is not enough.
            if(gaplessGraph != null) {
                canModifyOriginal = sourceSequence instanceof EditableNucleotideGraphSequenceDocument;
            }

            if (!canModifyOriginal) {
                return ChangesMade.CantChange;
            }

            EditableSequenceDocument editableDocument = (EditableSequenceDocument) sourceSequence;

            // The target's own type picks the setter; a graph target receives the graph together
            // with the sequence and annotations.
            if (editableDocument instanceof EditableNucleotideGraphSequenceDocument) {
                EditableNucleotideGraphSequenceDocument graphSequence = (EditableNucleotideGraphSequenceDocument) editableDocument;
                graphSequence.setSequenceAndAnnotationsAndGraph(gaplessSequence, gaplessAnnotations, gaplessGraph);
            } else {
                assert !(editableDocument instanceof NucleotideGraphSequenceDocument);
                editableDocument.setSequenceAndAnnotations(gaplessSequence, gaplessAnnotations);
            }
            return ChangesMade.Changed;
        }
        return ChangesMade.NoChanges;
    }

    /**
     * Fields come from the linked document while the cache is built from it: the whole document's
     * fields for a single sequence, the indexed sequence's fields for a list, and the stored
     * copy's fields otherwise.
     */
    public List<DocumentField> getDisplayableFields() {
        rebuildCacheIfNecessary();
        AnnotatedPluginDocument referenced = getReferencedDocumentIfValid();
        if (referenced != null) {
            if (!DocumentType.isSequenceList(referenced)) {
                return referenced.getDisplayableFields();
            }
            SequenceDocument sequenceDocument = getSequenceFromReferencedDocument(referenced,
                    sequenceIndexInReferencedSequenceListDocument);
            if (sequenceDocument != null) {
                return sequenceDocument.getDisplayableFields();
            }
        }
        return sequenceStoredInAlignmentDocument.getDisplayableFields();
    }

    public Object getFieldValue(String fieldCodeName) {
        rebuildCacheIfNecessary();
        AnnotatedPluginDocument referenced = getReferencedDocumentIfValid();
        if (referenced != null) {
            // Same order of sources as getDisplayableFields; here the list case is detected from
            // the document class.
            if (!SequenceListDocument.class.isAssignableFrom(referenced.getDocumentClass())) {
                return referenced.getFieldValue(fieldCodeName);
            }
            SequenceDocument sequenceDocument = getSequenceFromReferencedDocument(referenced,
                    sequenceIndexInReferencedSequenceListDocument);
            if (sequenceDocument != null) {
                return sequenceDocument.getFieldValue(fieldCodeName);
            }
        }
        return sequenceStoredInAlignmentDocument.getFieldValue(fieldCodeName);
    }

    public boolean isCircular() {
        return false;
    }

    /**
     * A row has no URN of its own; getReferencedDocumentUrn gives the linked one.
     */
    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        rebuildCacheIfNecessary();
        return cachedCreationDate;
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    public Element toXML() {
        // Rebuilt first because rebuildCacheIfNecessary may replace the stored copy. The element
        // holds a 'sequence' child, an 'alignmentSequence' child, an optional 'urn' child and the
        // fields from addReferenceFields, all of which fromXML reads back.
        rebuildCacheIfNecessary();
        Element element = new Element("XMLSerialisableRootElement");
        element.addContent(XMLSerializer.classToXML("sequence",sequenceStoredInAlignmentDocument));
        //the alignment is stored in a child named "alignmentSequence"
        element.addContent(alignmentSequence.toXML().setName("alignmentSequence"));
        if (referencedDocumentUrn != null) {
            element.addContent(referencedDocumentUrn.toXML("urn"));
        }
        addReferenceFields(element);
        return element;
    }

    //available version numbers
    private static final int BINARY_SERIALIZATION_VERSION = 0;

    //bit masks
    private static final int VERSION_MASK = 0x0F; //0b00001111
    /**
     * The low four bits of the flags byte hold the format version, and the top bit says a
     * reference block follows.
     */
    private static final int HAS_REFERENCED_DOCUMENT_FLAG = 0x80; //0b10000000

    /**
     * Layout: a flags byte; then, if a URN is set, the URN string, the copied-from revision, the
     * list index and a reversed byte of 1 or 0; then the gapped row and the stored sequence. The
     * version bits are left at 0, and readObject reads in the same order.
     */
    public void writeObject(GeneiousObjectOutputStream out, ProgressListener progressListener) throws IOException {
        int flags = 0x00;
        boolean hasReferencedDocument = referencedDocumentUrn != null;
        if(hasReferencedDocument) {
            flags |= HAS_REFERENCED_DOCUMENT_FLAG;
        }
        out.writeByte(flags);

        if (hasReferencedDocument) { //reference the original sequence
            out.writeUTF(referencedDocumentUrn.toString());
            out.writeInt(referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom);
            out.writeInt(sequenceIndexInReferencedSequenceListDocument);
            out.writeByte(isReferencingOriginalSequenceReversed ? 1 : 0);
        }

        alignmentSequence.writeObject(out, ProgressListener.EMPTY);
        sequenceStoredInAlignmentDocument.writeObject(out, progressListener);
    }

    public DefaultSequenceDocument getSequenceStoredInAlignmentDocument() {
        return sequenceStoredInAlignmentDocument;
    }

    public static AlignmentSequence readObject(GeneiousObjectInputStream in) throws IOException, XMLSerializationException {
        int flags = in.readByte();

        // Example: flags written as 0x80 come back from readByte as -128; in int arithmetic -128 &
        // 0x0F is 0, the version, and -128 & 0x80 is 0x80, so the reference block is read. Any
        // nonzero version throws.
        int version = flags & VERSION_MASK;
        if (version != 0) {
            throw new RuntimeException("Core Geneious should have prevented access to future version document " + version);
        }

        boolean hasReferencedDocument = (flags & HAS_REFERENCED_DOCUMENT_FLAG) != 0;
        URN referencedDocumentUrn = null;
        // Defaults used when no reference block exists: -1 for revision and index, and not
        // reversed.
        int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = -1;
        int sequenceIndexInReferencedSequenceListDocument = -1;
        boolean isReferencingOriginalSequenceReversed = false;
        if (hasReferencedDocument) {
            String urnStr = in.readUTF();
            try {
                referencedDocumentUrn = new URN(urnStr);
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Invalid URN when reading " + urnStr);
            }
            referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = in.readInt();
            sequenceIndexInReferencedSequenceListDocument = in.readInt();
            isReferencingOriginalSequenceReversed = in.readByte()==1;
        }

        SequenceCharSequence alignmentSequence = SequenceCharSequence.readObject(in);
        DefaultSequenceDocument sequenceStoredInAlignment = DefaultSequenceDocument.readObject(in);

        // Rows over 100000 columns check memory first; the argument is twice the length divided by
        // a million with integer division, so 5,000,000 columns give 10 and 300,000 give 0.
        if(alignmentSequence.length() > 100000) {
            DefaultAlignmentDocument.assertSomeMemoryLeft(2*(alignmentSequence.length())/1000/1000);
        }

        // Construction is handed to DefaultAlignmentDocument because this class is abstract.
        return DefaultAlignmentDocument.createAlignmentSequence(sequenceStoredInAlignment,
                alignmentSequence,
                referencedDocumentUrn,
                referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom,
                isReferencingOriginalSequenceReversed,
                sequenceIndexInReferencedSequenceListDocument);
    }

    /**
     * The revision is always written, the index only when it is 0 or more, and the reversed
     * attribute only when true; the readers below turn missing values back into -1 and false.
     */
    public void addReferenceFields(Element element) {
        element.addContent(new Element("referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom").setText(referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom + ""));
        if (sequenceIndexInReferencedSequenceListDocument >= 0) {
            element.addContent(new Element("sequenceIndexInReferencedSequenceListDocument").setText(sequenceIndexInReferencedSequenceListDocument + ""));
        }
        if (isReferencingOriginalSequenceReversed) {
            element.setAttribute("isReferencingOriginalSequenceReversed", "true");
        }
    }

    public static boolean getIsReferencingOriginalSequenceReversed(Element element) {
        // The attribute's presence alone means reversed; its value is never read.
        return element.getAttribute("isReferencingOriginalSequenceReversed") != null;
    }

    /**
     * Missing or non-numeric text gives -1.
     */
    public static int getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(Element element) {
        Element referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFromElement = element.getChild("referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom");
        if (referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFromElement != null) {
            try {
                return Integer.parseInt(referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFromElement.getText());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Same defaults as the revision reader: -1 for missing or non-numeric text.
     */
    public static int getSequenceIndexInReferencedSequenceListDocument(Element element) {
        Element child = element.getChild("sequenceIndexInReferencedSequenceListDocument");
        if (child != null) {
            try {
                return Integer.parseInt(child.getText());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Requires a 'sequence' child. The alignment comes from the text of an 'alignment' child when
     * present, otherwise from an 'alignmentSequence' child; when neither exists it throws.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        Element sequenceElement = element.getChild("sequence");
        if (sequenceElement == null) {
            throw new XMLSerializationException("can't find sequence element");
        }
        CharSequence alignment = element.getChildText("alignment");
        if(alignment == null) {
            Element alignmentElement = element.getChild("alignmentSequence");
            if (alignmentElement == null) {
                throw new XMLSerializationException("can't find alignment element");
            }
            alignment = SequenceCharSequence.fromXml(alignmentElement);
        }
        DefaultSequenceDocument sequence = XMLSerializer.classFromXML(sequenceElement, DefaultSequenceDocument.class);

        Element urnElement = element.getChild("urn");
        // A missing 'urn' child leaves the row unlinked; a malformed one throws.
        if (urnElement != null) {
            try {
                referencedDocumentUrn = URN.fromXML(urnElement);
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e);
            }
        } else {
            referencedDocumentUrn = null;
        }
        // create repeats the gapless check, so XML whose alignment and sequence disagree fails
        // with IllegalArgumentException.
        create(sequence, alignment,
                referencedDocumentUrn,
                getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom(element),
                getIsReferencingOriginalSequenceReversed(element),
                getSequenceIndexInReferencedSequenceListDocument(element)
        );
    }

    public boolean hasDiscardedReference() {
        // Rebuilds first, so the answer reflects whether the current cache came from the linked
        // document.
        rebuildCacheIfNecessary();

        return !isReferencingOriginalSequence;
    }

    public URN getReferencedDocumentUrn() {
        return referencedDocumentUrn;
    }

    /**
     * Replaces only the URN; the cached document is looked up again on the next access because its
     * URN no longer matches, unless an earlier lookup failed.
     */
    public void setReferencedDocumentUrn(URN urn)
    {
        this.referencedDocumentUrn= urn;
    }

    public boolean isReferencedDocumentReversed() {
        // The rebuild may reset the flag to false when it re-evaluates the link.
        rebuildCacheIfNecessary();

        return isReferencingOriginalSequenceReversed;
    }

    public SequenceDocument getStoredSequence() {
        return sequenceStoredInAlignmentDocument;
    }

    /**
     * Remove the gaps from a nucleotide graph, using the gaps in the charSequence.
     *
     * @param charSequence contains the sequence together with any leading or trailing gaps
     * @param graph the graph to run the operation on
     * @return creates a new nucleotide graph with the gaps removed
     */
    private static NucleotideGraph removeGaps(SequenceCharSequence charSequence, NucleotideGraph graph) {
        // Trims the graph to the residue columns of charSequence. Example: '-A-C-' has one leading
        // gap, trailing gaps from index 4 and one '-' between, so the gapless length is 4 - 1 - 1
        // = 2.
        int leadingGaps = charSequence.getLeadingGapsLength();
        int trailingGaps = charSequence.getTrailingGapsStartIndex();

        int gaplessSequenceLength = trailingGaps - leadingGaps - CharSequenceUtilities.count('-', charSequence.subSequence(leadingGaps, trailingGaps));

        int[] gaplessChromatogramPositions;
        if(!graph.hasChromatogramPositionsForResidues()) {
            gaplessChromatogramPositions = null;
        }
        else {
            // Determine chromatogram x value corresponding  to each nucleotide base call
            int j = 0;
            gaplessChromatogramPositions = new int[gaplessSequenceLength];
            for (int i = leadingGaps; i < trailingGaps; i++) {
                if (charSequence.charAt(i) != '-') {
                    // The graph is indexed by column of the gapped row, so column i is read and
                    // written into the next gapless slot j.
                    int x = graph.getChromatogramPositionForResidue(i);
                    gaplessChromatogramPositions[j++] = x;
                }
            }
        }

        int[] gaplessSequenceQualities;
        if(!graph.hasSequenceQualities()) {
            gaplessSequenceQualities = null;
        }
        else {
            // Determine the quality of each nucleotide base call
            int j = 0;
            gaplessSequenceQualities = new int[gaplessSequenceLength];
            for (int i = leadingGaps; i < trailingGaps; i++) {
                if (charSequence.charAt(i) != '-') {
                    int x = graph.getSequenceQuality(i);
                    gaplessSequenceQualities[j++] = x;
                }
            }
        }

        // Chromatogram traces are carried over whole, with the original chromatogram length; only
        // positions and qualities are reduced to the gapless residues.
        int[][] chromatogramValues = DefaultNucleotideGraph.getChromatogramValues(graph);
        return DefaultNucleotideGraph.createNucleotideGraph(chromatogramValues, gaplessChromatogramPositions, gaplessSequenceQualities, gaplessSequenceLength, graph.getChromatogramLength());
    }

    /**
     * Create a copy of {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument} with all gap characters removed.
     *
     * @param originalSequence the original {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument} that we want a gapless
     * copy of
     * @return a new {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument} containing modified sequence string and
     * annotations with any intervals overlapping gaps in the original sequence being chopped or deleted.
     */
    public static DefaultSequenceDocument removeGaps(SequenceDocument originalSequence) {
        // The gapless residues, annotations and, for graph sequences, graph all come from the same
        // gapped sequence so that they stay aligned; the new Date passed on is replaced inside
        // createSequenceCopy.
        SequenceCharSequence charSequence = originalSequence.getCharSequence();
        final CharSequence gaplessSequence = SequenceUtilities.removeGaps(charSequence);
        final List<SequenceAnnotation> gaplessAnnotations = SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(charSequence, originalSequence.getSequenceAnnotations());
        NucleotideGraph gaplessGraph = null;

        if (originalSequence instanceof NucleotideGraphSequenceDocument) {
            gaplessGraph = removeGaps(charSequence, (NucleotideGraphSequenceDocument)originalSequence);
        }

        return createSequenceCopy(originalSequence, gaplessSequence, gaplessAnnotations, gaplessGraph, new Date());
    }

    private static DefaultSequenceDocument createSequenceCopy(SequenceDocument original, CharSequence residues, List<SequenceAnnotation> annotations, NucleotideGraph gaplessGraph, Date creationDate) {
        // The name and creation date come from the original and the description is empty; the
        // result's class follows the original's kind, graph, nucleotide, or amino acid for
        // anything else.
        creationDate = original.getCreationDate();
        String name = original.getName();

        DefaultSequenceDocument result;
        String description = "";
        if (original instanceof NucleotideGraphSequenceDocument) {
            // For a graph original, gaplessGraph must be non-null; removeGaps supplies one in that
            // case.
            NucleotideGraph graph = DefaultNucleotideGraph.createNucleotideGraph(gaplessGraph);
            result = new DefaultNucleotideGraphSequence(name, description, residues, creationDate, graph);
        } else if (original instanceof NucleotideSequenceDocument) {
            result = new DefaultNucleotideSequence(name, description, residues, creationDate);
        } else { // its an amino acid sequence.
            result = new DefaultAminoAcidSequence(name, description, residues, creationDate);
        }


        // Each annotation is copied into the result through the SequenceAnnotation copy
        // constructor.
        for (SequenceAnnotation annotation : annotations) {
            result.addSequenceAnnotation(new SequenceAnnotation(annotation));
        }
        return result;
    }

    private void discardReference() {
        // Fields are copied while the link can still be resolved; clearing it afterwards sets the
        // index to 0 and the copied-from revision to -1.
        copyFieldsFromReferencedDocumentToStoredDocument();
        setReferencedDocument(null, 0);

    }

    private void copyFieldsFromReferencedDocumentToStoredDocument() {
        // Runs only while the cache is built from the linked document; otherwise the stored copy
        // keeps its own fields.
        AnnotatedPluginDocument referencedDocument = getReferencedDocumentIfValid();
        if (referencedDocument != null) {
            SequenceDocument referencedSequenceDocument = getSequenceFromReferencedDocument(referencedDocument,
                    sequenceIndexInReferencedSequenceListDocument);

            if (referencedSequenceDocument != null) {
                Set<DocumentField> storedDocumentFields = new HashSet<DocumentField>(sequenceStoredInAlignmentDocument.getDisplayableFields());
                Object fieldValue;
                // For a single linked sequence the annotated document's fields are copied, and for
                // a list the indexed sequence's fields. Fields missing from the stored copy are
                // declared before their values are set, and the description is copied in both
                // cases.
                if (DocumentType.isSequence(referencedDocument)) {
                    for (DocumentField field : referencedDocument.getDisplayableFields()) {
                        if (!storedDocumentFields.contains(field)) {
                            sequenceStoredInAlignmentDocument.addDisplayableField(field);
                        }
                        fieldValue = referencedDocument.getFieldValue(field.getCode());
                        sequenceStoredInAlignmentDocument.setFieldValue(field.getCode(), fieldValue);
                    }
                } else {
                    List<DocumentField> otherFields = referencedSequenceDocument.getDisplayableFields();
                    if (otherFields != null) {
                        for (DocumentField field : otherFields) {
                            if (!storedDocumentFields.contains(field)) {
                                sequenceStoredInAlignmentDocument.addDisplayableField(field);
                            }

                            fieldValue = referencedSequenceDocument.getFieldValue(field.getCode());
                            sequenceStoredInAlignmentDocument.setFieldValue(field.getCode(), fieldValue);
                        }
                    }
                }
                sequenceStoredInAlignmentDocument.setDescription(referencedSequenceDocument.getDescription());
            }
        }
    }

    public boolean setReferencedDocument(AnnotatedPluginDocument referencedDocument, int sequenceIndexInReferencedDocument) {
        // Links to a new document, or unlinks with null, and clears the failed-lookup flag. The
        // copied-from revision of -1 ties the stored copy to no revision, so with a new document
        // the next rebuild tries to match that document's sequence. It returns true in every case.
        this.failedToFindReferencedDocument = false;
        this.referencedDocumentUrn = referencedDocument == null ? null : referencedDocument.getURN();
        this.referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom = -1;
        this.sequenceIndexInReferencedSequenceListDocument = sequenceIndexInReferencedDocument;
        // force the cached references to be rebuilt
        this.seenRevisionNumber = -2;
        return true;
    }

    /**
     *
     * @return the revision number of the referenced document that the cache was last built for, -1 if there was no referenced document, or -2 if the cache needs rebuilding
     */
    public int getSeenRevision() {
        return seenRevisionNumber;
    }
    /**
     * @see #referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom
     * @return the revision number of the referenced document that the stored sequence was copied from
     */
    public int getReferencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom() {
        return referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom;
    }
}
