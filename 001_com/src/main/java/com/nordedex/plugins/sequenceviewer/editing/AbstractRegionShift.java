/*
 * Shifts the columns selected in the undo manager one position per pass, for count passes, and
 * leaves the selection on where each region ended up. Each pass maps the selection through the
 * edit state, moves each region's rows with replaceColumns and records the result as a
 * single-column mapping. A move can displace later mappings on the same rows, so shiftMapping
 * corrects both the pending sources and the mappings already recorded. The de-duplicated list then
 * becomes the selection for the next pass.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.IntervalMapping;

/**
 * a region left or right shift
 *
 */
abstract class AbstractRegionShift extends EditCommand {

    final int count;
    final boolean gapAware;

    public AbstractRegionShift(boolean gapAware, int count) {
        this.gapAware = gapAware;
        this.count = count;
    }

    protected EditCommand applyShift(SequenceViewerModel model, boolean refreshView) {
        int shift = count;
        assert !model.undoManager.isEmpty();

        // Each pass re-reads the selection, so it sees what setRegions wrote at the end of the
        // previous pass.
        for (int move = 0; move < shift; ++move) {
            List<IntervalMapping> sources = model.editState.mapRegions(model.undoManager.getSelectedRegions());
            List<IntervalMapping> mappedSources = new ArrayList<IntervalMapping>();

            for (int i = 0; i < sources.size(); ++i) {
                IntervalMapping source = sources.get(i);
                IntervalMapping intervalMapping = source.getParent();

                final Interval alignmentRange = source.getInterval();
                // Example: a source mapped to column 6 targets column 5 when refreshView is true,
                // and column 6 otherwise.
                int target = source.getMapped().getMin();
                if (refreshView) {
                    target -= 1;
                }

                int destination = 0;
                if (target >= 0) {
                    int min = alignmentRange.getMin();
                    int maxInclusive = alignmentRange.getMaxInclusive();

                    // Only rows getMin() to getMaxInclusive() at column target change; a returned
                    // destination of 1 is what shiftMapping treats as the region having shrunk.
                    destination = model.editState.replaceColumns(min, maxInclusive, target, target, model.consensusCount, gapAware);
                    // shift the remaining mappings to account for the move
                    for (int updating = i + 1; updating < sources.size(); ++updating) {
                        IntervalMapping update = sources.get(updating);
                        update = shiftMapping(update, alignmentRange, target, destination == 1);
                        sources.set(updating, update);
                    }

                    for (int erase = 0; erase < mappedSources.size(); ++erase) {
                        IntervalMapping erased = mappedSources.get(erase);
                        erased = shiftMapping(erased, alignmentRange, target, destination == 1);
                        mappedSources.set(erase, erased);
                    }
                } else {
                    // A negative target skips the move entirely and records the region at column 0
                    // with destination still 0.
                    target = 0;
                }
                // Mappings whose parent is a placeholder get a row interval of -1 instead of the
                // real row range.
                if (intervalMapping != null && intervalMapping.isPlaceholder()) {
                    mappedSources.add(new IntervalMapping(new Interval(-1), new Interval(target + destination, target + destination)));
                } else {
                    mappedSources.add(new IntervalMapping(alignmentRange, new Interval(target + destination, target + destination)));
                }
            }

            // remove duplicate mappings
            LinkedHashSet<IntervalMapping> mappingSet = new LinkedHashSet<IntervalMapping>(mappedSources);
            // The LinkedHashSet drops repeats by IntervalMapping equality while keeping first-seen
            // order, so selection order follows source order.
            model.undoManager.setRegions(new ArrayList<IntervalMapping>(mappingSet));

        }
        return null;
    }

    /**
     * Only mappings on the same rows as alignmentRange, in either orientation, are moved. Without
     * shrinking, a mapping past target moves one column left; with shrinking, one at or before
     * target moves one column right. Example: target 5, no shrink, a mapping at column 7 becomes
     * 6. The new mapping's parent is the old parent, or the old mapping itself if it had none.
     */
    private static IntervalMapping shiftMapping(IntervalMapping testTug, final Interval alignmentRange, int target, boolean shrank) {
        boolean tugging = alignmentRange.equals(testTug.getInterval()) || alignmentRange.reverse().equals(testTug.getInterval());
        IntervalMapping parent = testTug.getParent();
        if (parent == null) {
            parent = testTug;
        }
        if (tugging && testTug.getMapped().getMin() > target && !shrank) {
            int min = testTug.getMapped().getMin() - 1;
            testTug = new IntervalMapping(testTug.getInterval(), new Interval(min, min), parent);
        } else if (tugging && testTug.getMapped().getMin() <= target && shrank) {
            int min = testTug.getMapped().getMin() + 1;
            testTug = new IntervalMapping(testTug.getInterval(), new Interval(min, min), parent);
        }
        return testTug;
    }
}
