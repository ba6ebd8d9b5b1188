/*
 * Finds every match of one site type across the given documents by driving an external fuzz
 * annotation generator, which is looked up by id. Each motif spec fills one numbered slot of that
 * generator's options with the site's pattern, a mismatch allowance and a name. The generator then
 * runs over all documents. Per document, the output is split into hits with their trailing
 * mismatch annotations. Hits with a mismatch inside their full site are dropped, and the rest are
 * keyed by the full site interval.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import unnamed.MotifSpec;
import unnamed.SiteMotif;

public class AttSiteFinder {
    /**
     * Looked up once when the class loads. It stays null if that generator is not installed, which
     * findSites checks on every call.
     */
    private static final SequenceAnnotationGenerator fuzzGenerator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.emboss.fuzz.FuzzAnnotationGenerator");
    /**
     * A one-base placeholder sequence, used only so that the fuzz generator can build its options.
     */
    private static final List<AnnotatedPluginDocument> dummyDocuments = DocumentUtilities.createAnnotatedPluginDocuments(new DefaultNucleotideSequence("dummy", "A"));

    public static List<Map<SequenceAnnotationInterval, SequenceAnnotation>> findSites(AnnotatedPluginDocument[] annotatedPluginDocuments, Site site, boolean singleSiteOnly, ProgressListener progressListener) throws DocumentOperationException {
        if (fuzzGenerator == null) {
            throw new DocumentOperationException("This operation requires the Emboss plugin to be enabled.");
        }

        Options options = fuzzGenerator.getOptions(null, dummyDocuments);

        // Both strands are searched, so reverse-strand hits carry rightToLeft intervals, which
        // mapSiteIfUncovered and the generator read.
        options.setValue("forward", true);
        options.setValue("reverse", true);

        List<MotifSpec> motifSpecs = getMotifSpecs(singleSiteOnly);

        // Spec i fills motif slot i; for example, the first spec writes keys beginning
        // "motifs_fuzznuc.0.".
        for (int i = 0; i < motifSpecs.size(); i++) {
            MotifSpec spec = motifSpecs.get(i);
            SiteMotif motif = new SiteMotif(site, spec);

            String prefix = "motifs_fuzznuc." + i + ".";

            String pattern = motif.getPattern(true);
            setOption(options, prefix + "motif", pattern);
            // Integer division: a 25-character pattern allows 2 mismatches, and any pattern under
            // 10 characters allows none.
            setOption(options, prefix + "mismatches", "" + (pattern.length() / 10));
            String name = motif.toString();
            // The motif name serves as both name and type, and mapSiteIfUncovered rebuilds a
            // SiteMotif from that name.
            setOption(options, prefix + "annotationName", name);
            setOption(options, prefix + "annotationType", name);
        }

        // A null selection range is passed; the result holds one list per document, in input
        // order.
        List<List<SequenceAnnotation>> motifDocumentResults = fuzzGenerator.generateAnnotations(annotatedPluginDocuments, null, progressListener, options);

        List<Map<SequenceAnnotationInterval, SequenceAnnotation>> results = new ArrayList<Map<SequenceAnnotationInterval, SequenceAnnotation>>();
        for (int i = 0; i < motifDocumentResults.size(); i++) {
            List<SequenceAnnotation> motifResults = motifDocumentResults.get(i);
            results.add(indexAnnotations(motifResults));
        }

        return results;
    }

    private static void setOption(Options options, String key, String value) {
        if(!options.setStringValue(key, value)) {
            validateOptionPath(key, options);
        }
    }

    private static void validateOptionPath(String optionPath, Options options) {
        String[] steps = optionPath.split(".");
        for (String step : steps) {
            Map<String, Options> childOptions = options.getChildOptions();
            options = childOptions.get(step);
            if (step == null) {
                throw new IllegalArgumentException("No " + step + ". Values were: " + StringUtilities.join(", ", childOptions.keySet()));
            }
        }
    }

    /**
     * Relies on the fuzz output listing each hit followed by its own mismatch annotations.
     * Mismatches that come before the first hit are discarded. If two hits yield equal full-site
     * intervals, the later one replaces the earlier.
     */
    private static Map<SequenceAnnotationInterval, SequenceAnnotation> indexAnnotations(List<SequenceAnnotation> motifResults) {
        Map<SequenceAnnotationInterval, SequenceAnnotation> indexed = new HashMap<SequenceAnnotationInterval, SequenceAnnotation>();
        SequenceAnnotation previousAnnotation = null;
        List<SequenceAnnotation> mismatchesThisAnnotation = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation result : motifResults) {
            if (result.getType().equals("mismatch")) {
                mismatchesThisAnnotation.add(result);
            } else {
                // A new hit closes the previous one, which is judged against the mismatches
                // gathered since it appeared.
                indexed.putAll(mapSiteIfUncovered(previousAnnotation, mismatchesThisAnnotation));
                previousAnnotation = result;
                mismatchesThisAnnotation.clear();
            }
        }
        // The last hit has no successor to close it, so it is flushed here.
        indexed.putAll(mapSiteIfUncovered(previousAnnotation, mismatchesThisAnnotation));
        return indexed;
    }

    private static Map<SequenceAnnotationInterval, SequenceAnnotation> mapSiteIfUncovered(SequenceAnnotation previousAnnotation, List<SequenceAnnotation> mismatchesThisAnnotation) {
        if (previousAnnotation == null) {
            return Collections.emptyMap();
        }
        // The strand is read from the hit's first interval and picks the orientation of the
        // full-site interval.
        boolean siteIsOnReverse = previousAnnotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;

        // The template interval for this motif and strand is shifted by the hit's minimum index
        // minus one; for example, a hit starting at 101 shifts it by 100.
        SequenceAnnotationInterval fullSite = new SiteMotif(previousAnnotation.getName()).getInterval(false, siteIsOnReverse).offsetBy(previousAnnotation.getIntervals().get(0).getMinimumIndex() - 1);
        // a site with a mismatch inside it is dropped
        for (SequenceAnnotation mismatchAnnotation : mismatchesThisAnnotation) {
            SequenceAnnotationInterval mismatchInterval = mismatchAnnotation.getIntervals().get(0);
            // Only a mismatch lying wholly within the full site counts. For a site spanning
            // 101..125, a mismatch at 110 drops it, while one at 130 does not.
            if(mismatchInterval.getMinimumIndex() >= fullSite.getMinimumIndex() && mismatchInterval.getMaximumIndex() <= fullSite.getMaximumIndex()) {
                return Collections.emptyMap();
            }
        }

        // Keying by the full site rather than the hit's own interval lets the generator merge hits
        // from different sites that cover the same span.
        return Collections.singletonMap(fullSite, previousAnnotation);
    }

    /**
     * When true, every spec from MotifSpec.getAll is used; otherwise exactly two specs are built,
     * numbered 1 and 2.
     */
    private static List<MotifSpec> getMotifSpecs(boolean singleSiteOnly) {
        if(singleSiteOnly) {
            return MotifSpec.getAll();
        } else {
            return Arrays.asList(new MotifSpec(1, true), new MotifSpec(2, false));
        }
    }
}
