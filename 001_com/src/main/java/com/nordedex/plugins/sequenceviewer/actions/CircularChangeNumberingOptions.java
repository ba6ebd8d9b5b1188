/*
 * Dialog options holding a single rotation amount for the rotation path of ChangeNumberingAction.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

class CircularChangeNumberingOptions extends Options {

    private final IntegerOption offset;

    CircularChangeNumberingOptions(SequenceViewerModel manager) {
        // The range runs from 0 to the length of sequence 0 minus one; for example, length 100
        // allows 0 to 99.
        offset = addIntegerOption("offset", "Rotate origin clockwise by this many " + manager.getResiduesName() + ":", 0, 0, manager.sequenceStore.getLength(0) - 1);
    }

    int getOffset() {
        return offset.getValue();
    }
}
