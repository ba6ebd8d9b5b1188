/*
 * Extracts the selected region from each chosen input sequence. In single-output mode it builds
 * one document from the selected region and names it from the settings. Otherwise it walks each
 * region group's sequences, skips those where the selection spans the whole sequence, and extracts
 * the rest. Each group's results are added to the shared results object under keys built from
 * global index, interval and sequence. Afterwards the results' documents and extra documents are
 * appended, a lone output takes the settings name, and skipped sequences are reported.
 */
package unnamed;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.RegionSelection;

import java.awt.Component;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class WholeSequenceExtractionTask extends ExtractionTask {
    private final RegionSelection regions;
    /**
     * Shared with the caller; it gathers each group's results and is read back at the end of
     * populate.
     */
    ExtractionResults results;

    WholeSequenceExtractionTask(ExtractionContext extractionContext, ExtractionSettings config, ExtractType extractType, ExtractionResults results, Component contextComponent, ExtractionCallback callback) {
        super(extractType, config, extractionContext.getInputs(), contextComponent, callback);
        this.results = results;
        regions = extractionContext.getRegionSelection();
    }

    @Override
    public void populate() {
        int wholeSeqs = 0;
        int total = 0;

        if(settings.isSingleOutput()) {
            RegionSelection.SingleSelection selectedRegion = regions.getSelectedRegion();
            documents = Collections.singletonList(
                    extractRegion(getSequenceDocument(selectedRegion.getSequenceIndex()),
                            selectedRegion.getInterval(), settings.getName()));
        } else {
            documents = new NullIgnoringList<AnnotatedPluginDocument>();
            for(RegionSelection.RegionGroup group : regions.getRegionGroups()) {
                // LinkedHashMap keeps the group's sequences in index order.
                Map<ExtractionResults.RegionKey, DefaultSequenceDocument> resultsMap = new LinkedHashMap<ExtractionResults.RegionKey, DefaultSequenceDocument>();
                for(int index : group.getIndices()) {
                    ++total;
                    SequenceDocument document = getSequenceDocument(index);
                    Interval interval = group.getInterval();
                    CharSequence synchronizedSequence = document.getCharSequence();
                    // A selection covering the whole sequence produces no document and is only
                    // counted.
                    if(isWholeSequence(synchronizedSequence, interval)) {
                        ++wholeSeqs;
                        continue;
                    }
                    List<Interval> selectedIntervals = Collections.singletonList(group.getInterval());
                    // A custom name is only possible when the group holds exactly one sequence.
                    String name = chooseName(document, selectedIntervals, group.getIndices().size() == 1);
                    DefaultSequenceDocument extractedDoc = extractSequence(document, selectedIntervals, name);
                    // The document is recorded before the null check, so this call can receive
                    // null.
                    recordDocument(index, extractedDoc);
                    if(extractedDoc != null) {
                        // The key uses the input's global index rather than the local map key.
                        int globalIndex = inputs.get(index).getIndex();
                        resultsMap.put(new ExtractionResults.RegionKey(globalIndex, interval, document.getCharSequence()), extractedDoc);
                    }
                }
                results.addResults(resultsMap, settings);
            }
        }

        documents.addAll(results.getDocuments());
        extraDocuments.addAll(results.getExtraDocuments());

        renameIfSingle();
        // With three sequences all whole, reportSkipped(3) runs. With one of three whole,
        // reportPartial runs. With none processed, nothing is reported.
        if(total != 0 && wholeSeqs == total) {
            reportSkipped(total);
        } else if(wholeSeqs > 0) {
            reportPartial();
        }
    }

    /**
     * Uses the settings name and calls updateName only for a one-sequence group in a single-region
     * selection. Otherwise the name comes from nameFor on the first interval.
     */
    private String chooseName(SequenceDocument document, List<Interval> selectedIntervals, boolean wantCustomName) {
        if(wantCustomName && regions.isSingleRegion()) {
            String name = settings.getName();
            updateName(name);
            return name;
        }
        return nameFor(document, selectedIntervals.get(0), wantCustomName);
    }

    /**
     * When Maps.list over documents and extraDocuments gives exactly one document, that document
     * takes the settings name.
     */
    private void renameIfSingle() {
        List<AnnotatedPluginDocument> docs = Maps.list(documents, extraDocuments);
        if(docs.size() == 1) {
            updateName(settings.getName());
            docs.get(0).setName(settings.getName());
        }
    }
}
