/*
 * Carries hidden-parent information from an original sequence document onto its revised version.
 * Annotations of type invisible_Parent, or marked as added to an actively linked child of the
 * original's URN, are copied with their intervals remapped onto the revised sequence. Annotations
 * holding .hidden_Parent qualifiers instead have missing qualifiers added to their matching
 * annotation in the revised document. Remapping finds a single edit from the two sequences' common
 * prefix and suffix, then shifts, stretches or trims each interval, raising
 * HiddenAnnotationCopyFailureException when the edit is ambiguous or can't be placed.
 * copyHiddenAnnotations does the main annotations, then the tracks, and saves once if anything
 * changed.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless: every method is static and works only on the documents and annotations passed in.
 */
class HiddenAnnotationCopier {
    /**
     * The revised document must also be a sequence document, and one with editable annotations
     * whenever something is copied, because it is cast without checks.
     */
    static void copyHiddenAnnotations(AnnotatedPluginDocument annotatedOriginalDocument, AnnotatedPluginDocument annotatedRevisedDocument) throws DocumentOperationException {
        if (!SequenceDocument.class.isAssignableFrom(annotatedOriginalDocument.getDocumentClass())) {
            return;
        }
        SequenceDocument originalDocument = (SequenceDocument) annotatedOriginalDocument.getDocument();
        SequenceDocument updatedDocument = (SequenceDocument) annotatedRevisedDocument.getDocument();
        boolean documentChanged = false;

        List<SequenceAnnotation> annotations = new ArrayList<>();

        for (SequenceAnnotation annotation : originalDocument.getSequenceAnnotations()) {
            try {
                // The continue means an annotation carrying hidden-parent qualifiers only gets its
                // qualifiers merged and is never also copied as a whole annotation.
                if (getHiddenParentQualifiers(annotation).size() > 0) {
                    boolean changed = copyMissingQualifiers(originalDocument, updatedDocument, annotation);
                    if (changed) {
                        documentChanged = true;
                    }
                    continue;
                }

                SequenceAnnotation newAnnotation = copyHiddenAnnotation(originalDocument, annotatedOriginalDocument.getURN(), updatedDocument, annotation);
                if (newAnnotation != null) {
                    annotations.add(newAnnotation);
                }
            } catch (HiddenAnnotationCopyFailureException e) {
                Logs.info("Failed to copy propagation annotations/qualifiers: " + e);
                // A failure on any main annotation ends the call before the revised document is
                // saved, though qualifiers merged earlier have already been set on the in-memory
                // document.
                throw new DocumentOperationException("Failed to copy propagation annotations/qualifiers: " + e.getMessage(), e);
            }
        }

        if (!annotations.isEmpty()) {
            // The copies are appended after every annotation already on the revised document; that
            // combined list goes through applyHiddenAnnotationsForDeletingFromActivelyLinkedChild
            // together with the copies, and its result replaces all of the revised document's
            // annotations.
            List<SequenceAnnotation> qualifiersToAdd = new ArrayList<>(updatedDocument.getSequenceAnnotations());
            qualifiersToAdd.addAll(annotations);
            qualifiersToAdd = SequenceAnnotation.applyHiddenAnnotationsForDeletingFromActivelyLinkedChild(
                    annotatedOriginalDocument.getURN(), annotations, qualifiersToAdd);

            ((SequenceDocumentWithEditableAnnotations) updatedDocument).setAnnotations(qualifiersToAdd);
            documentChanged = true;
        }

        // Runs even when no main annotation was copied; the main copies are passed as
        // deletedAnnotations so that they are also applied to every track.
        if (copyTrackAnnotations(originalDocument, annotatedOriginalDocument.getURN(), updatedDocument, annotations)) {
            documentChanged = true;
        }

        if (documentChanged) {
            // Saved once, only if qualifiers, main annotations or tracks changed.
            annotatedRevisedDocument.saveDocument();
        }
    }

    private static SequenceAnnotation copyHiddenAnnotation(
            SequenceDocument originalDocument, URN originalDocumentUrn,
            SequenceDocument updatedDocument,
            SequenceAnnotation annotation
    ) throws HiddenAnnotationCopyFailureException {
        // Only invisible_Parent annotations, or those marked as added to an actively linked child
        // of this URN, are copied; every other annotation yields null, which callers skip.
        if (annotation.getType().equals("invisible_Parent")
                || annotation.isAddedToActivelyLinkedChild(originalDocumentUrn)
        ) {
            return copyWithMappedIntervals(originalDocument, updatedDocument, annotation);
        }
        return null;
    }

    /**
     * Copy track features that are marked as hidden parent annotations or active subsequences from the original document to the revised document.
     * @param originalDocument The document to copy track features from
     * @param originalDocumentURN The URN of the original document
     * @param updatedDocument The document to copy annotations into.
     * @param deletedAnnotations Hidden annotations copied from the original document, applied to the revised document's
     *                           tracks for deleting from actively linked children
     * @return Whether the revised document was changed.
     */
    private static boolean copyTrackAnnotations(SequenceDocument originalDocument, URN originalDocumentURN, SequenceDocument updatedDocument, List<SequenceAnnotation> deletedAnnotations) {
        SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(originalDocument, true /* create*/);
        // Skips track handling when the original document has no track manager and no main
        // annotations were copied.
        if(trackManager == null && deletedAnnotations.isEmpty()) {
            return false;
        }

        boolean documentChanged = false;

        SequenceTrack.Manager updatedTrackManager = SequenceTrack.getTrackManager(updatedDocument, false /* create*/);

        // Union of the track names of both documents, original first and without duplicates, so a
        // track that exists only in the revised document still gets deletedAnnotations applied.
        Set<String> trackNames = new LinkedHashSet<>(getTrackNames(trackManager));
        trackNames.addAll(getTrackNames(updatedTrackManager));

        for (String trackName : trackNames) {
            SequenceTrack track = SequenceTrack.getTrack(originalDocument, trackName);
            // A track missing from the original contributes no annotations of its own, but its
            // revised counterpart is still processed below.
            List<SequenceAnnotation> trackAnnotations = track != null ? track.getSequenceAnnotations(ProgressListener.EMPTY) : Collections.emptyList();
            List<SequenceAnnotation> annotations = new ArrayList<>();
            for (SequenceAnnotation annotation : trackAnnotations) {
                try {
                    SequenceAnnotation newAnnotation = copyHiddenAnnotation(originalDocument, originalDocumentURN, updatedDocument, annotation);
                    if (newAnnotation != null) {
                        annotations.add(newAnnotation);
                    }
                } catch (HiddenAnnotationCopyFailureException e) {
                    // Unlike main annotations, a failed track annotation is only logged and
                    // skipped, so the other track annotations are still copied.
                    Logs.warning("Failed to copy hidden or active child track annotations: " + e);
                }
            }

            // A track is rewritten when it gained copies or when main annotations were copied,
            // because those copies are applied to every track.
            if(!annotations.isEmpty() || !deletedAnnotations.isEmpty()) {
                SequenceTrack updatedTrack = SequenceTrack.getTrack(updatedDocument, trackName);

                if (updatedTrack == null) {
                    // The name came from one of the two managers, so at least one of the tracks is
                    // expected to exist.
                    if (track == null) {
                        throw new IllegalStateException("Both tracks can't be null");
                    }
                    // A track missing from the revised document is created from the original track
                    // without its annotations, and the copies are then added to it.
                    updatedTrack = track.createCopyWithoutAnnotations();
                    updatedTrackManager.addTrack(updatedTrack);
                }

                List<SequenceAnnotation> updatedAnnotationsForUpdatedTrack = new ArrayList<>(updatedTrack.getSequenceAnnotations(ProgressListener.EMPTY));
                updatedAnnotationsForUpdatedTrack.addAll(annotations);

                updatedAnnotationsForUpdatedTrack = SequenceAnnotation.applyHiddenAnnotationsForDeletingFromActivelyLinkedChild(originalDocumentURN, deletedAnnotations, updatedAnnotationsForUpdatedTrack);

                if (updatedAnnotationsForUpdatedTrack.isEmpty()) {
                    // Remove the track rather than leave it empty
                    SequenceTrack.getTrackManager(updatedDocument, false).removeTrack(updatedTrack);
                } else {
                    updatedTrack.setAnnotations(updatedAnnotationsForUpdatedTrack);
                }

                // Reported as a change whenever the track was rewritten or removed, even if its
                // annotations ended up the same.
                documentChanged = true;
            }
        }

        return documentChanged;
    }

    private static Set<String> getTrackNames(SequenceTrack.Manager manager) {
        if(manager == null) {
            return Collections.emptySet();
        }
        // A null manager gives an empty set; LinkedHashSet keeps the manager's track order and
        // drops duplicate names.
        return manager.getTracks().stream().map(SequenceTrack::getName).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static SequenceAnnotation copyWithMappedIntervals(SequenceDocument originalDocument, SequenceDocument updatedDocument, SequenceAnnotation annotation)
            throws HiddenAnnotationCopyFailureException {
        // Intervals are mapped before the copy is built, so a mapping failure throws without
        // creating a half-built annotation.
        List<SequenceAnnotationInterval> newIntervals = mapIntervals(originalDocument, updatedDocument, annotation.getIntervals());
        SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
        newAnnotation.setIntervals(newIntervals);
        return newAnnotation;
    }

    /**
     * Finds the revised annotation matching the original, then adds each .hidden_Parent qualifier
     * from the original whose value isn't among the match's hidden-parent qualifiers as they stood
     * before the loop. Returns whether at least one qualifier was added.
     */
    private static boolean copyMissingQualifiers(SequenceDocument originalDocument, SequenceDocument updatedDocument, SequenceAnnotation originalAnnotation) throws HiddenAnnotationCopyFailureException {
        boolean documentChanged = false;
        Integer index = findMatchingAnnotationIndex(originalDocument, updatedDocument, originalAnnotation);
        List<SequenceAnnotation> annotations = updatedDocument.getSequenceAnnotations();
        // findMatchingAnnotationIndex throws rather than returning null, so this get only runs
        // with an index taken from this same list.
        SequenceAnnotation newAnnotation = annotations.get(index);

        Set<SequenceAnnotationQualifier> existingQualifiers = getHiddenParentQualifiers(newAnnotation);
        for (SequenceAnnotationQualifier originalQualifier : getHiddenParentQualifiers(originalAnnotation)) {
            boolean found = false;
            // Qualifiers are matched by value only; a qualifier with the same value is treated as
            // already present.
            for (SequenceAnnotationQualifier existing : existingQualifiers) {
                if (existing.getValue().equals(originalQualifier.getValue())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                newAnnotation.addQualifier(originalQualifier);
                ((SequenceDocumentWithEditableAnnotations) updatedDocument).setAnnotations(annotations);
                documentChanged = true;
            }
        }
        return documentChanged;
    }

    /**
     * Collects qualifiers named exactly .hidden_Parent; an empty set means the annotation has
     * none.
     */
    static Set<SequenceAnnotationQualifier> getHiddenParentQualifiers(SequenceAnnotation annotation) {
        Set<SequenceAnnotationQualifier> hiddenParentQualifiers = new HashSet<>();
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equals(".hidden_Parent")) {
                hiddenParentQualifiers.add(qualifier);
            }
        }
        return hiddenParentQualifiers;
    }


    /**
     @param hiddenAnnotationIntervals The invisible_Parent annotation intervals on the original document.  These will be mapped to intervals
     on the new document.
    @return The intervals mapped to the new document.  List will have same size as hiddenAnnotationIntervals
     */
    static List<SequenceAnnotationInterval> mapIntervals(SequenceDocument originalDocument, SequenceDocument newDocument, List<SequenceAnnotationInterval> hiddenAnnotationIntervals)
            throws HiddenAnnotationCopyFailureException {
        // Mapping is refused when only one of the two sequences is circular.
        if (newDocument.isCircular() != originalDocument.isCircular()) {
            throw new HiddenAnnotationCopyFailureException(
                    "Sequence " + originalDocument.getName() + " was" + (originalDocument.isCircular() ? "" : "n't")
                            + " circular, but new sequence " + newDocument.getName() + " was" + (newDocument.isCircular() ? "" : "n't")
            );
        }

        // An annotation without intervals can't be mapped, so it is treated as a failure rather
        // than copied empty.
        if (hiddenAnnotationIntervals.isEmpty()) {
            throw new HiddenAnnotationCopyFailureException("A invisible_Parent annotation on original document " +
                    originalDocument.getName() + " had no intervals");
        }
        List<SequenceAnnotationInterval> newIntervals = translateIntervals(originalDocument, newDocument, hiddenAnnotationIntervals);

        // The mapped intervals must keep the same ordering of end positions, as given by
        // Utils.getOrdering, as the original ones.
        if (!sameIntervalEnds(hiddenAnnotationIntervals, newIntervals)) {
            // Sanity check
            throw new HiddenAnnotationCopyFailureException("The intervals found in the new document didn't have the same order. Old="
                    + hiddenAnnotationIntervals + "\nNew=" + newIntervals);
        }
        return newIntervals;
    }

    private static List<SequenceAnnotationInterval> translateIntervals(SequenceDocument originalDocument, SequenceDocument newDocument,
                                                                       List<SequenceAnnotationInterval> hiddenAnnotationIntervals) throws HiddenAnnotationCopyFailureException {
        int lengthChange = newDocument.getSequenceLength() - originalDocument.getSequenceLength();

        CharSequence newSequence = CharSequenceUtilities.asUpperCase(newDocument.getCharSequence());
        CharSequence oldSequence = CharSequenceUtilities.asUpperCase(originalDocument.getCharSequence());

        // firstDifference is the 1-based position of the first differing base, or 0 when the
        // sequences are equal, since indexOfDifference gives -1 for equal input. The comparison
        // ignores case because both sequences were upper-cased.
        int firstDifference = StringUtils.indexOfDifference(newSequence, oldSequence) + 1;
        if (firstDifference == 0) {
            // Sequences are identical
            return hiddenAnnotationIntervals;
        }

        // This is the length of the common suffix, so lastNewSequenceDifference is the 1-based
        // position in the new sequence just after the last differing base. E.g. old AAAACCCC and
        // new AAAATTCCCC give firstDifference 5, suffix 4 and lastNewSequenceDifference 10-4+1 =
        // 7.
        int lastOldSequenceDifference = StringUtils.indexOfDifference(CharSequenceUtilities.reverse(newSequence), CharSequenceUtilities.reverse(oldSequence));
        int lastNewSequenceDifference = newSequence.length() - lastOldSequenceDifference + 1;

        if (lengthChange == 0) {
            // A same-length change is a substitution and leaves intervals in place, provided the
            // flanks check out. E.g. old AAAACCCC and new AAAGCCCC give a prefix of 3 and a suffix
            // of 4 bases, which passes because the suffix is longer than 3.
            verifyUnchangedRegions(newSequence, oldSequence, firstDifference - 1, lastNewSequenceDifference - 1);
            return hiddenAnnotationIntervals;
        }

        boolean deletion = lengthChange < 0;

        // the edited span is no longer than the change in sequence length
        boolean compact = (lastNewSequenceDifference - firstDifference) <= Math.abs(lengthChange);
        boolean insertion = lengthChange > 0;

        // A span of differences wider than the length change means more than one edit. E.g. one
        // base inserted at 5 plus a changed last base gives firstDifference 5 and
        // lastNewSequenceDifference 12, a span of 7 against a change of 1, so it throws.
        if (Math.abs(lastNewSequenceDifference - firstDifference) > Math.abs(lengthChange)) {
            //multiple or ambiguous edits
            throw new HiddenAnnotationCopyFailureException("Ambiguous or multiple edits");
        }

        SequenceAnnotationInterval changeRegion;
        if (lastNewSequenceDifference - firstDifference == Math.abs(lengthChange)) {
            // The span equals the length change: the change region is the inserted bases in
            // new-sequence positions. In the AAAACCCC to AAAATTCCCC example this is 5..6.
            changeRegion = new SequenceAnnotationInterval(firstDifference, lastNewSequenceDifference - 1);
        } else {
            // A shorter span arises for deletions or where prefix and suffix overlap inside a
            // repeat; the region starts at the smaller position and is as long as the length
            // change. E.g. deleting TT from AAAATTCCCC gives a span of 0 and region 5..6 in old
            // positions; inserting G into ACGT to get ACGGT gives region 4..4.
            int potentialDeletion = Math.min(firstDifference, lastNewSequenceDifference) + Math.abs(lengthChange) - 1;
            changeRegion = new SequenceAnnotationInterval(Math.min(firstDifference, lastNewSequenceDifference), potentialDeletion);
            // On a linear sequence the reconstructed region may not run past the old sequence's
            // end.
            if (oldSequence.length() < potentialDeletion && !originalDocument.isCircular()) {
                throw new HiddenAnnotationCopyFailureException("Change could not be reconstructed accurately");
            } else if (lastNewSequenceDifference - firstDifference != 0) {
                //Check for the following pattern:
                // OLD SEQUENCE
                // ACTGTACGTACGTACGTGTTACTGTAC
                //      ^         ^
                //      |         |
                //      |         + original intervals
                //       \
                //        + appears to be possible deletion
                //
                // NEW SEQUENCE
                // ACTGTACGTACGTGTTACTGTAC
                //      ^    ^
                //      |    |
                //      |    + original intervals
                //       \
                //        + appears to be possible deletion

                for (SequenceAnnotationInterval originalInterval : hiddenAnnotationIntervals) {
                    SequenceAnnotationInterval otherRegion;
                    // otherRegion widens the change region over the stretch where, per the pattern
                    // above, the edit could equally have been placed: deletions extend its end by
                    // the span, and insertions move its start back by the length change minus the
                    // span.
                    if (deletion) {
                        otherRegion = new SequenceAnnotationInterval(changeRegion.getFrom(), changeRegion.getTo() + Math.abs(lastNewSequenceDifference - firstDifference));
                    } else {
                        otherRegion = new SequenceAnnotationInterval(changeRegion.getFrom() - (Math.abs(lengthChange) - (lastNewSequenceDifference - firstDifference)), changeRegion.getTo());
                    }

                    // Intervals clear of that stretch, or enclosing it with neither end shared,
                    // are unaffected; an interval whose edge falls in the stretch can't be placed,
                    // so the code reaches the throw below.
                    if (!originalInterval.intersectsWith(otherRegion) || (originalInterval.contains(otherRegion) && otherRegion.getMinimumIndex() != originalInterval.getMinimumIndex() && otherRegion.getMaximumIndex() != originalInterval.getMaximumIndex())) {
                        continue;
                    }

                    try {
                        // The diagnostic window starts 2 bases before the interval's end, but not
                        // before position 1, and covers 2 plus twice the change length, capped at
                        // the sequence length; bases are read from the old sequence for deletions
                        // and from the new one for insertions.
                        int startPosForCustomInterval = Math.max(1, originalInterval.getMaximumIndex() - 2);
                        int endPosForCustomInterval = Math.min(startPosForCustomInterval + 2 + 2 * changeRegion.getLength(), deletion ? oldSequence.length() : newSequence.length());
                        SequenceAnnotationInterval alternativeInterval = new SequenceAnnotationInterval(startPosForCustomInterval, endPosForCustomInterval);
                        CharSequence alternativeRegion = getIntervalSequence(deletion ? originalDocument : newDocument, alternativeInterval);

                        SequenceAnnotationInterval possibleChangeRegionRepeated = new SequenceAnnotationInterval(startPosForCustomInterval + 2, firstDifference - 1);

                        CharSequence repeatedSection = getIntervalSequence(deletion ? originalDocument : newDocument, possibleChangeRegionRepeated);
                        Logs.warning(String.format("There's a change here that we can't position accurately. \n" +
                                "Sequence at interval %s:\n" +
                                "%s\n" +
                                "Hidden annotation interval: %s\n" +
                                "Interval where we think there's an edit: %s\n" +
                                "Sequence that is likely repeated (at interval %s):\n" +
                                "%s", alternativeInterval, alternativeRegion, originalInterval, changeRegion, possibleChangeRegionRepeated, repeatedSection)
                        );
                    } catch (Exception e) {
                        // Any error while building the diagnostic is only logged, so the failure
                        // below is still thrown.
                        Logs.warning("Oh, there's an error in creating logging \uD83D\uDE13");
                    }

                    throw new HiddenAnnotationCopyFailureException("Change could not be positioned accurately");
                }
            }
        }

        if (!compact) {
            throw new HiddenAnnotationCopyFailureException("The sequence contained multiple or ambiguous edits that could not be reconstructed");
        }

        List<SequenceAnnotationInterval> newIntervals = new ArrayList<>();
        //check for changes that fall inside a hidden annotation
        for (SequenceAnnotationInterval originalInterval : hiddenAnnotationIntervals) {
            final boolean changeReachesInterval;
            // A change counts as reaching an interval if it doesn't end before the interval starts
            // and, for insertions, doesn't start before it either. Changes lying wholly after an
            // interval also count here and are left in place by the branches below.
            changeReachesInterval = changeRegion.getMaximumIndex() >= originalInterval.getMinimumIndex() &&
                    (changeRegion.getMinimumIndex() >= originalInterval.getMinimumIndex() || !insertion) &&
                    // on linear sequence, hidden annotation ::1-2, edit at 2::3 is just moving the sequence to the right
                    // (e.g. when previously hidden annotation was not on linear sequence)
                    (!originalInterval.isBetweenBases() || changeRegion.getMaximumIndex() != originalInterval.getMaximumIndex());

            // Unreached intervals shift by the length change. E.g. interval 20..30 with an
            // insertion at 5..6 (change +2), or at 19..20, which starts before the interval,
            // becomes 22..32.
            if (!changeReachesInterval) {
                //note that we offset by lengthChange instead of length of changeRegion as there might be scenarios where the lengthChange is larger than changeRegion length
                newIntervals.add(originalInterval.offsetBy(lengthChange));
            } else if (insertion) {
                //an insertion inside the interval extends it; on a circular sequence the interval might be spanning the origin
                if (originalInterval.containsOnPotentiallyCircularSequence(changeRegion.getMinimumIndex(), originalDocument.isCircular() ? originalDocument.getSequenceLength() : -1)) {
                    // An insertion starting inside the interval stretches its end: 3..10 with an
                    // insertion at 5..6 becomes 3..12. Circular sequences pass their length so
                    // that intervals spanning the origin are checked; linear ones pass -1.
                    newIntervals.add(new SequenceAnnotationInterval(originalInterval.getMinimumIndex(), originalInterval.getMaximumIndex() + lengthChange, originalInterval.getDirection()));
                } else {
                    // The insertion reaches the interval but doesn't start inside it, such as one
                    // after the interval, so the interval stays put.
                    newIntervals.add(originalInterval);
                }
            } else if (deletion) {
                SequenceAnnotationInterval intersection;
                if (originalInterval.contains(changeRegion)) {
                    // A deletion wholly inside the interval keeps its start and pulls its end back
                    // by the change region's length.
                    intersection = new SequenceAnnotationInterval(originalInterval.getMinimumIndex(), originalInterval.getMaximumIndex() - changeRegion.getLength(), originalInterval.getDirection());

                } else if (originalInterval.contains(changeRegion.getMaximumIndex())) {
                    // A deletion overlapping the interval's start moves the start back to the
                    // deletion's start and pulls the end back by the change region's length.
                    int offsetToRemove = originalInterval.getMinimumIndex() - changeRegion.getMinimumIndex();
                    intersection = new SequenceAnnotationInterval(originalInterval.getMinimumIndex() - offsetToRemove, originalInterval.getMaximumIndex() - changeRegion.getLength(), originalInterval.getDirection());
                } else if (originalInterval.contains(changeRegion.getMinimumIndex())) {
                    // A deletion overlapping the interval's end cuts the interval to end at the
                    // deletion's start.
                    intersection = new SequenceAnnotationInterval(originalInterval.getMinimumIndex(), changeRegion.getMinimumIndex(), originalInterval.getDirection());
                } else if (originalInterval.getMaximumIndex() < changeRegion.getMinimumIndex()) {
                    // A deletion lying after the interval leaves it unchanged.
                    intersection = originalInterval;
                } else if (changeRegion.contains(originalInterval)) {
                    // Propagation stops when the deletion would remove the whole interval, since
                    // the interval can't be remapped.
                    throw new HiddenAnnotationCopyFailureException("These changes would completely remove the child sequence and cannot be propagated.");
                } else {
                    throw new HiddenAnnotationCopyFailureException("Edit cannot be propagated");
                }
                newIntervals.add(intersection);
            } else {
                //neither an insertion nor a deletion, the interval doesn't move
                newIntervals.add(originalInterval);
            }
        }
        return newIntervals;
    }

    /**
     * Requires the common start (up to index beginningUnchangedRegionEnd) and the common end (from
     * index endUnchangedRegionStart) to match, and at least one of them to be longer than 3 bases.
     * A substitution with almost no unchanged flank is therefore refused.
     */
    private static void verifyUnchangedRegions(CharSequence newSequence, CharSequence oldSequence, int beginningUnchangedRegionEnd, int endUnchangedRegionStart) throws HiddenAnnotationCopyFailureException {
        CharSequence beginning1 = newSequence.subSequence(0, beginningUnchangedRegionEnd);
        CharSequence beginning2 = oldSequence.subSequence(0, beginningUnchangedRegionEnd);
        CharSequence end1 = newSequence.subSequence(endUnchangedRegionStart, newSequence.length());
        CharSequence end2 = oldSequence.subSequence(endUnchangedRegionStart, oldSequence.length());

        if (beginning1.equals(beginning2) && end1.equals(end2) && (beginning1.length() > 3 || end1.length() > 3)) {
            return;
        }
        throw new HiddenAnnotationCopyFailureException("The child sequence deviates from the parent sequence in unexpected ways. Stopping propagation to avoid wrong data.");
    }

    /**
     * This method gets the sequence contents of the specified interval. This method will behave sensibly with intervals that span the origin.
     *
     * @param document the document to use
     * @param origin   An interval
     * @return The sequence contained in the interval.
     */
    private static CharSequence getIntervalSequence(SequenceDocument document, SequenceAnnotationInterval origin) {
        CharSequence sequenceChars = document.getCharSequence();
        if (document.isCircular()) {
            // Circular sequences are doubled so that an interval running past the end reads on
            // from the start. E.g. circular ACGT with interval 3..6 reads indices 2..5 of
            // ACGTACGT, giving GTAC.
            sequenceChars = CharSequenceUtilities.repeatedCharSequence(sequenceChars, 2);
        }

        // Converts the 1-based inclusive interval to 0-based indices, then clips them to the
        // available characters.
        int start = origin.getMinimumIndex() - 1;
        int end = origin.getMaximumIndex() - 1;

        int actualStart = Math.max(0, start);
        int actualEnd = Math.min(sequenceChars.length() - 1, end);

        // An interval lying wholly outside the sequence gives an empty sequence instead of
        // throwing.
        if (actualStart >= sequenceChars.length() || actualEnd < 0) {
            return SequenceCharSequence.EMPTY;
        }

        return sequenceChars.subSequence(actualStart, actualEnd + 1);
    }

    private static boolean sameIntervalEnds(List<SequenceAnnotationInterval> oldIntervals, List<SequenceAnnotationInterval> newIntervals) {
        // Only the getTo position of each interval is compared, so reordered ends show up even
        // when the interval count is unchanged.
        List<Integer> oldIntervalEnds = oldIntervals.stream().map(SequenceAnnotationInterval::getTo).collect(Collectors.toList());
        List<Integer> newIntervalEnds = newIntervals.stream().map(SequenceAnnotationInterval::getTo).collect(Collectors.toList());

        return Utils.getOrdering(oldIntervalEnds).equals(Utils.getOrdering(newIntervalEnds));
    }

    private static final double similarityThreshold = 0.3;

    /**
     * Tries to find the match for the passed in annotation in the new document. The following cases are handled:
     * <p/>
     * 1. Is there an annotation with the same name/interval list in the new document? If so this is our guess as to what we should be propagating to
     * 2. If there are multiple annotations with the same name (but not the same invisible_Parent annotation intervals) - we check that those annotations cover
     * the same sequence
     *
     * @param originalDocument the document the passed in annotation comes from
     * @param revisedDocument  the document we want to find the corresponding annotation in
     * @param annotation       the annotation to find a corresponding annotation for
     * @return the index of the matching annotation
     * @throws HiddenAnnotationCopyFailureException if no matching annotation could be found.
     */
    static Integer findMatchingAnnotationIndex(SequenceDocument originalDocument, SequenceDocument revisedDocument, SequenceAnnotation annotation) throws HiddenAnnotationCopyFailureException {
        List<SequenceAnnotation> annotations = revisedDocument.getSequenceAnnotations();
        List<Integer> possibleIndices = findAnnotationIndices(annotation, annotations);

        if (possibleIndices.isEmpty()) {
            throw new HiddenAnnotationCopyFailureException("Couldn't find a matching annotation for " + annotation +
                    ". No annotations with same name or intervals");
        } else if (possibleIndices.size() == 1) {
            return possibleIndices.get(0);
        } else {
            // With several candidates, they are tried in document order; the first one with the
            // same number of intervals whose every interval reads the same bases, ignoring case,
            // as the original's interval at the same index is chosen.
            Integer bestIndex = null;
            for (Integer index : possibleIndices) {
                SequenceAnnotation potentialAnnotation = annotations.get(index);
                List<SequenceAnnotationInterval> newIntervals = potentialAnnotation.getIntervals();
                // A candidate with a different number of intervals can't match interval by
                // interval, so it is skipped.
                if (newIntervals.size() != annotation.getIntervals().size()) continue;
                boolean foundMatch = true;
                for (int i = 0; i < newIntervals.size(); i++) {
                    SequenceAnnotationInterval newInterval = newIntervals.get(i);
                    SequenceAnnotationInterval oldInterval = annotation.getIntervals().get(i);
                    if (!CharSequenceUtilities.equalsIgnoreCase(getIntervalSequence(revisedDocument, newInterval), getIntervalSequence(originalDocument, oldInterval))) {
                        foundMatch = false;
                        break;
                    }
                }
                if (foundMatch) {
                    bestIndex = index;
                    break;
                }
            }

            // Candidates were found by name or by intervals, but none covered the same sequence,
            // so no guess is made.
            if (bestIndex == null) {
                throw new HiddenAnnotationCopyFailureException("Annotations similar to the given annotation were found, but none covered the same sequence");
            }

            return bestIndex;
        }
    }

    private static List<Integer> findAnnotationIndices(SequenceAnnotation annotation, List<SequenceAnnotation> annotations) {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < annotations.size(); i++) {
            SequenceAnnotation annotation2 = annotations.get(i);
            // A candidate needs either the same name or an equal interval list, so a renamed
            // annotation at the same intervals is still found; indices come back in ascending
            // order.
            if (annotation.getName().equals(annotation2.getName()) || annotation.getIntervals().equals(annotation2.getIntervals())) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Checked failure used within this class: copyHiddenAnnotations turns it into a
     * DocumentOperationException for main annotations and only logs it for track annotations.
     */
    static class HiddenAnnotationCopyFailureException extends Exception {
        public HiddenAnnotationCopyFailureException(String s) {
            super(s);
        }
    }
}
