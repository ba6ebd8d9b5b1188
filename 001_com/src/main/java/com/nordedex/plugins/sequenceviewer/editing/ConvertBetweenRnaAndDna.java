/*
 * Toggles every sequence between RNA and DNA alphabets, with the direction chosen once from
 * sequence 0. If sequence 0 is predominantly RNA, sequences containing U are converted to DNA;
 * otherwise sequences containing T are converted to RNA. Only converted rows are stored back and
 * marked changed, and the selection is invalidated afterwards.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;

public class ConvertBetweenRnaAndDna extends EditCommand {
    public String toString() {
        return "ConvertBetweenRnaAndDna";
    }

    @Override
    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        model.sequenceStore.beginBatch();
        // The direction depends on row 0 alone, so every other row is converted the same way
        // whatever its own content.
        boolean isRnaAlignment = SequenceUtilities.isPredominantlyRna(model.sequenceStore.getSequenceChars(0), 10000);
        for(int i=0;i<model.getAlignmentCount();i++) {
            SequenceCharSequence seq = model.sequenceStore.getSequence(i);
            boolean sequenceChanged = false;
            if(isRnaAlignment) {
                // Upper-casing first makes the test match both u and U.
                if(CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(seq), 'U')) {
                    seq = (SequenceCharSequence) SequenceUtilities.asDna(seq);
                    sequenceChanged = true;
                }
            } else {
                if(CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(seq), 'T')) {
                    seq = (SequenceCharSequence) SequenceUtilities.asRna(seq);
                    sequenceChanged = true;
                }
            }
            if(sequenceChanged) {
                model.sequenceStore.setSequence(i, seq);
                model.editState.markChanged(i);
            }
        }
        model.invalidateSelection();
        return null;
    }
}
