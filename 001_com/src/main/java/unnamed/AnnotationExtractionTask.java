/*
 * Extracts the regions covered by one annotation on one input sequence into new documents, either
 * as one joined document or one document per interval. The constructor wraps the caller's callback
 * in a DirectionFlipper whose reverse flag is set for any reverse-complement mode other than None.
 * populate asks the callback to prepare the annotation's intervals, then hands them to
 * extractAnnotation. extractAnnotation returns null for empty extractions or a missing primer
 * document, and the results are collected into a NullIgnoringList.
 */
package unnamed;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class AnnotationExtractionTask extends ExtractionJob {
    private final int sequenceIndex;
    private final SequenceAnnotation annotation;

    AnnotationExtractionTask(int sequenceIndex, SequenceAnnotation annotation, ExtractionSettings settings, Map<Integer, ExtractionInput> inputs, ExtractType extractType, Component contextComponent, ExtractionCallback callback) {
        // The original callback becomes the flipper's delegate; the flipper itself is what reaches
        // the superclass.
        super(extractType, settings, inputs, contextComponent, new DirectionFlipper(settings.getReverseComplement() != ExtractionSettings.ReverseComplement.None, callback));
        this.sequenceIndex = sequenceIndex;
        this.annotation = annotation;
    }

    @Override
    public void populate() {
        final String basename = settings.getName();
        // Interval order and directions used below are whatever the callback's prepareIntervals
        // returns, not the annotation's raw list.
        final List<SequenceAnnotationInterval> regions = callback.prepareIntervals(annotation.getIntervals());
        final SequenceDocument document = getSequenceDocument(sequenceIndex);
        documents = new NullIgnoringList<AnnotatedPluginDocument>();
        // Single output joins every interval into one document named exactly basename.
        if(settings.isSingleOutput()) {
            documents.add(extractAnnotation(basename, regions, document));
        } else {
            for(int i = 0; i < regions.size(); i++) {
                SequenceAnnotationInterval interval = regions.get(i);
                // With three intervals the second is named "basename interval 2"; with one
                // interval no suffix is added.
                String name = basename + (regions.size() == 1 ? "" : (" interval " + (i+1)));
                documents.add(extractAnnotation(name, Collections.singletonList(interval), document));
            }
        }
    }

    /**
     * Extracts the regions with gaps removed and runs the primer step on the result; returns null
     * when nothing is extracted or the primer step gives no document.
     */
    private AnnotatedPluginDocument extractAnnotation(String name, List<SequenceAnnotationInterval> regions, SequenceDocument document) {
        SequenceDocument extracted = extractIntervals(document, settings, name, regions, true);
        // A zero-length extraction is dropped here, before any primer processing.
        if(extracted.getSequenceLength() == 0) {
            return null;
        }

        ExtractionFromPrimerAnnotation extractor = new ExtractionFromPrimerAnnotation();
        // The whole annotation is passed even when regions holds a single interval from it.
        SequenceDocument primerDoc = extractor.getPrimerDocumentIfNecessary(extracted, annotation, primerOptions);
        if(primerDoc == null) {
            return null;
        }
        AnnotatedPluginDocument asAnnotated = toPluginDocument(primerDoc);
        // The chosen name is applied to the wrapped result, so per-interval names such as
        // "basename interval 2" survive.
        asAnnotated.setName(name);
        return asAnnotated;
    }

    /**
     * Builds extraction options from the given regions, the translation on/off flag and frame from
     * settings, the override name and the gap-removal flag.
     */
    protected static DefaultSequenceDocument extractIntervals(SequenceDocument document, ExtractionSettings settings, String overrideName, List<SequenceAnnotationInterval> regions, boolean removeGaps) {
        return SequenceExtractionUtilities.extractIntervals(document, new SequenceExtractionUtilities.ExtractionOptions(regions)
                .setTranslation(settings.isTranslated(), settings.getTranslation().getFrameBetweenZeroAndTwo())
                .setOverrideName(overrideName)
                .setRemoveGaps(removeGaps));
    }

    /**
     * Callback that reverses interval order and inverts interval directions when reverse is set,
     * and otherwise leaves order alone.
     */
    private static class DirectionFlipper extends ExtractionCallback {
        private final boolean reverse;
        private final ExtractionCallback delegate;

        DirectionFlipper(boolean reverse, ExtractionCallback delegate) {
            super(-1);
            this.reverse = reverse;
            this.delegate = delegate;
        }

        @Override
        protected List<SequenceAnnotationInterval> reorderIntervals(List<SequenceAnnotationInterval> regions) {
            if(!reverse) {
                return regions;
            }
            List<SequenceAnnotationInterval> reordered = new ArrayList<SequenceAnnotationInterval>(regions);
            Collections.reverse(reordered);
            return reordered;
        }

        @Override
        List<SequenceAnnotationInterval> flipIntervals(List<SequenceAnnotationInterval> regions) {
            if(allSameDirection(regions)) {
                return delegate.flipIntervals(regions);
            }
            // New intervals keep the bounds and truncation flags but carry the normalised
            // direction. With reverse, [rightToLeft, leftToRight] becomes [leftToRight,
            // rightToLeft].
            List<SequenceAnnotationInterval> flipped = new ArrayList<SequenceAnnotationInterval>();

            for(SequenceAnnotationInterval interval : regions) {
                SequenceAnnotationInterval.Direction d = directionOf(interval);
                if(reverse) {
                    d = d == SequenceAnnotationInterval.Direction.rightToLeft ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft;
                }
                flipped.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), d, interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
            }

            return flipped;
        }

        /**
         * Any direction other than rightToLeft, including none or null, counts as leftToRight.
         */
        private static SequenceAnnotationInterval.Direction directionOf(SequenceAnnotationInterval interval) {
            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            if(direction != SequenceAnnotationInterval.Direction.rightToLeft) {
                direction = SequenceAnnotationInterval.Direction.leftToRight;
            }
            return direction;
        }

        /**
         * True for empty and one-element lists. Returns false at the first interval whose
         * direction differs from the first one's.
         */
        private static boolean allSameDirection(List<SequenceAnnotationInterval> regions) {
            SequenceAnnotationInterval.Direction lastDirection = null;

            for(SequenceAnnotationInterval interval : regions) {
                SequenceAnnotationInterval.Direction next = directionOf(interval);
                if(lastDirection == null) {
                    lastDirection = next;
                } else if(lastDirection != next) {
                    return false;
                }
            }

            return true;
        }
    }
}
