/*
 * Lists the sense-strand fragments that digestion at a sequence's annotated cut positions would
 * produce. getFragments turns the cut positions into sorted fragment boundaries and walks
 * consecutive pairs of boundaries. Each pair becomes a FragmentRow carrying the enzyme names at
 * both ends. FragmentTableFormat maps each row onto five table columns for a TableDocumentViewer.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.plugins.TableDocumentViewer;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.range.Range;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionAnalysisUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SenseFragmentsViewerFactory extends DocumentViewerFactory {

    public DocumentViewer createViewer(AnnotatedPluginDocument[] selectedDocuments) {
        NucleotideSequenceDocument seq = (NucleotideSequenceDocument) selectedDocuments[0].getDocumentOrNull();
        // The selection signature guarantees exactly one document, so only index 0 is read.
        return new TableDocumentViewer(selectedDocuments, new FragmentTableFormat(), getFragments(seq));
    }
    
    public String getName() {
        return "Fragments";
    }

    public String getDescription() {
        return "Length of sense strand fragments after digestion";
    }

    public String getHelp() {
        StringBuilder helpText = new StringBuilder();
        helpText.append("This viewer displays a table of the sense fragments that would result from digestion with the ");
        helpText.append("annotated restriction enzymes.<br><br>");
        helpText.append("The fragments can be sorted by their properties by clicking on the table headers. ");
        helpText.append("Use the \"Export table...\" button to save all of the fragments and their ");
        helpText.append("properties to a CSV (comma-separated values) file.<br><br>");
        helpText.append("For a table of the annotated restriction enzymes, see the \"Restriction sites\" viewer.");
        return helpText.toString();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    protected static class FragmentTableFormat implements TableFormat<FragmentRow> {
        private static final String[] COLUMN_NAMES = {
                "Start enzyme", "End enzyme", "Fragment start position", "Fragment end position (inclusive)", "Fragment length"
        };

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        /**
         * Column indices follow the order of COLUMN_NAMES; start, end and length are returned as
         * boxed integers.
         */
        public Object getColumnValue(FragmentRow row, int column) {
            switch(column) {
                case 0:
                    return row.getStartEnzymes();
                case 1:
                    return row.getEndEnzymes();
                case 2:
                    return row.getStart();
                case 3:
                    return row.getEnd();
                case 4:
                    return row.getLength();
            }
            // Any index outside 0 to 4 reaches this line, and the exception message is the index
            // itself.
            throw new IllegalArgumentException(""+column);
        }
    }

    /**
     * With no cut positions the result is empty, even for a circular sequence.
     */
    protected Collection<FragmentRow> getFragments(NucleotideSequenceDocument seq) {
        List<FragmentRow> fragments = new LinkedList<FragmentRow>();
        Map<CutPosition, List<SequenceAnnotation>> cutPositions = RestrictionAnalysisUtilities.getCutPositions(seq);
        List<CutPosition> keys = new ArrayList<CutPosition>(cutPositions.keySet());
        int seqLength = seq.getSequenceLength();

        if(!keys.isEmpty()) {
            boolean circular = seq.isCircular();

            // A linear sequence needs a 'virtual' offset to be at 0 just so the logic below works properly
            if(!circular) {
                // For a linear sequence, for example of length 100 with one cut at 40, the keys
                // become 0 and 40. The 0 is later moved to the end as 100, giving fragments 1 to
                // 40 and 41 to 100.
                keys.add(new CutPosition(0, 0)); // This will end up being removed by the move below after the entries are sorted
            }
            keys = normaliseAll(keys, seqLength);

            // Move the first key/position to the end, shifted by one sequence length. Keys now represent fragment boundaries, not single annotations.
            Collections.sort(keys, CutPosition.FORWARD_INDEX_COMPARATOR);
            // Worked example for a circular sequence of length 100 with cuts at 10 and 40: the
            // sorted keys 10, 40 become 40, 110, and lastKey starts at 10.
            CutPosition firstKey = keys.remove(0);
            keys.add(new CutPosition(firstKey.forwardIndex + seqLength, firstKey.backwardIndex + seqLength));
            CutPosition lastKey = firstKey;

            // lastKey advances only when a fragment is emitted. A key that yields no fragment
            // therefore leaves the next fragment starting after the earlier key.
            for(CutPosition currentKey : keys) {
                // In the circular example this gives the ranges 11 to 40 and then 41 to 110.
                Range range = new Range(lastKey.forwardIndex + 1, currentKey.forwardIndex);
                // Skips ranges whose length is not positive, such as when two keys share a forward
                // index.
                if(range.getLength() > 0) {
                    String startEnzymes = joinNames(cutPositions.get(lastKey));
                    // The appended shifted key is found by reference identity. For a circular
                    // sequence it is looked up as firstKey, so in the example the last fragment
                    // ends with the enzymes at 10. For a linear sequence the lookup usually finds
                    // no entry, and joinNames gives an empty string.
                    String endEnzymes = joinNames(cutPositions.get(circular && currentKey == keys.get(keys.size() - 1) ? firstKey : currentKey));
                    // In the circular example, range end 110 exceeds 100, so the offset is 100 and
                    // FragmentRow reports an end position of 10.
                    int wrapOffset = range.getEnd() > seqLength ? seqLength : -1;
                    fragments.add(new FragmentRow(range, startEnzymes, endEnzymes, wrapOffset));
                    lastKey = currentKey;
                }
            }
        }
        return fragments;
    }

    /**
     * A null list, which occurs when the map has no entry for a key, yields an empty string.
     * Otherwise the annotation names are joined with ", " in list order.
     */
    String joinNames(List<SequenceAnnotation> annotations) {
        if(annotations == null) {
            return "";
        }
        List<String> names = new ArrayList<String>();
        for(SequenceAnnotation annotation : annotations) {
            names.add(annotation.getName());
        }
        return StringUtilities.join(", ", names);
    }

    /**
     * Builds a new list rather than replacing elements in place.
     */
    private static List<CutPosition> normaliseAll(List<CutPosition> positions, int seqLength) {
        List<CutPosition> normalisedPositions = new LinkedList<CutPosition>();
        for(CutPosition cut : positions) {
            normalisedPositions.add(cut.normaliseForCircularSequence(seqLength));
        }
        return normalisedPositions;
    }
}
