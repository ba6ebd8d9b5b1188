/*
 * Builds the sequence documents produced by extracting selected regions. When the extraction
 * inputs mark a single region, one document is made from that region's sequence and interval with
 * the entered name. Otherwise, for each region the selected sequences are gathered into an ordered
 * map keyed by index, interval and source characters, and a per-region ExtractionResults turns
 * that map into documents. On either path, a run that yields exactly one document ends with that
 * document renamed to the entered name.
 */
package unnamed;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class RegionDocumentsTask extends ExtractionJob {
    private final SelectedRegions selection;
    /**
     * Passed to every ExtractionResults; it also makes every region count as single-sequence when
     * naming.
     */
    private final boolean mergeSequences;

    RegionDocumentsTask(SelectedRegions selection, ExtractionOptions inputs, Map<Integer,
                        ExtractionInput> theInputs, Component component, ExtractType type,
                        ExtractionCallback callback, boolean mergeSequences) {

        super(type, inputs, theInputs, component, callback);
        this.selection = selection;
        this.mergeSequences = mergeSequences;
    }

    @Override
    public void buildDocuments() {
        documents = new ArrayList<>();
        // Decided by the extraction inputs, not by the selection; this branch uses only the
        // selection's single region.
        if(input.isSingleRegion()) {
            SelectedRegions.SingleRegion region1 = selection.getSingleRegion();
            SequenceDocument document = getDocument(region1.getSequenceIndex());
            documents.add(createDocument(document, region1.getInterval(), input.getName()));
        } else {
            for (SelectedRegions.Region region : selection.getRegions()) {
                // collect sequences for region
                ExtractionResults extractor = createExtractor(region);

                Logs.temp("building extractor");
                extractor.extract(collectRegionDocuments(region), input);
                Logs.temp("getting documents");
                documents.addAll(extractor.getDocuments());
                Logs.temp("done");
            }
        }

        nameSingleDocument();
    }

    /**
     * With region names in use, a single-sequence region gets an empty name and the others get a
     * built region name; otherwise every region gets the entered name.
     */
    private ExtractionResults createExtractor(SelectedRegions.Region region) {
        // create appropriate type of document
        boolean hasPrefix = selection.usesRegionNames();

        String name;
        if (hasPrefix) {
            name = isSingleSequence(region) ? "" : buildRegionName(region);
        } else {
            name = input.getName();
        }

        return new ExtractionResults(name, mergeSequences, hasPrefix);
    }

    private Map<ExtractionResults.RegionKey, SequenceDocument> collectRegionDocuments(SelectedRegions.Region region) {
        // Insertion order follows the region's sequence indices, so output order matches selection
        // order.
        Map<ExtractionResults.RegionKey, SequenceDocument> regionDocuments = new LinkedHashMap<>();
        for (Integer documentIndex : region.getSequenceIndices()) {
            SequenceDocument document = getDocument(documentIndex);

            Interval extractionInterval = region.getInterval();
            // A gap-free sequence taken whole, with no translation or reverse complement, is
            // reused as is; otherwise a new document is extracted for the interval.
            SequenceDocument regionRemover = coversWholeSequence(document, extractionInterval)
                    ? document
                    : extractRegion(document, Collections.singletonList(extractionInterval),
                                    nameForRegion(document, Collections.singletonList(extractionInterval),
                                                  isSingleSequence(region)));

            // Sequences for which extractRegion returns null are left out of the map.
            if (regionRemover != null) {
                ExtractionResults.RegionKey key = new ExtractionResults.RegionKey(
                        documentIndex, extractionInterval, document.getCharSequence());
                regionDocuments.put(key, regionRemover);
            }
        }
        return regionDocuments;
    }

    private boolean coversWholeSequence(SequenceDocument document, Interval extractionInterval) {
        // Example: a 100-residue sequence with no '-', interval min 0 and max exclusive 100 or
        // more, and no translation or reverse complement counts as covered whole.
        return isPlainExtraction()
                && !CharSequenceUtilities.contains(document.getCharSequence(), '-')
                && extractionInterval.getMin() == 0
                && extractionInterval.getMaxExclusive() >= document.getSequenceLength();
    }

    private boolean isSingleSequence(SelectedRegions.Region region) {
        return region.getSequenceIndices().size() == 1 || mergeSequences;
    }

    private boolean isPlainExtraction() {
        return input.getTranslation() == null &&
                input.getReverseComplement() == ExtractionOptions.ReverseComplement.None;
    }

    private String nameForRegion(SequenceDocument document, List<Interval> intervals, boolean singleSequence) {
        // The entered name is used only when the selection prefers it and there is one region;
        // otherwise chooseName picks the name from the first interval.
        boolean nameRegionsFromMetadata = selection.prefersInputName() && (selection.hasSingleRegion() || input.isSingleRegion());
        return nameRegionsFromMetadata
                ? input.getName()
                : chooseName(document, intervals.get(0), singleSequence);
    }

    private String buildRegionName(SelectedRegions.Region region) {
        String regionName = ExtractionUtilities.getRegionName(
                new ExtractionUtilities.DocumentProvider() {
                    @Override
                    public AnnotatedPluginDocument getDocument(int index) {
                        return inputs.get(index).getDocument();
                    }
                }, region);

        // When no shared region name is found, the name falls back to one built from the number of
        // selected sequences and the prefix.
        return regionName == null
                ? RegionNames.buildCountName(region.getSequenceIndices().size(), regionPrefix)
                : RegionNames.buildName(false, regionName,
                                      regionPrefix, input.getNamingPattern(), true);
    }

    private void nameSingleDocument() {
        // Runs after both branches of buildDocuments, so a multi-region run that yields one
        // document is renamed as well.
        if(documents.size() == 1) {
            String name = input.getName();
            showMessage(name);
            documents.get(0).setName(name);
        }
    }
}
