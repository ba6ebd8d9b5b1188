/*
 * Turns a GenBank contig summary into a full sequence by downloading its parts from NCBI and
 * joining them. Three strategies share the fetch and getAnnotations contract.
 * JoinedContigRetriever follows a join expression of accession slices and gaps.
 * ScaffoldContigRetriever downloads the single accession named by a WGS_SCAFLD entry, and
 * WgsRangeContigRetriever expands a WGS first/last accession range and concatenates every record
 * in it. The static helpers page through Entrez search results, pass each page to the GenBank
 * service and walk the record's XML alternative-sequence data, while byte progress from nested
 * requests is summed through ProgressAggregatingCallback and ProgressTrackingCallback.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.NCBIServices;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.UrlFetcher;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezSearch;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class ContigRetriever {

    /**
     * Retrieves the contig sequence
     */
    public abstract void fetch(GenBankContigSummarySequence contigSummary, NCBIGenBankService service, RetrieveCallback callback, int callbackIndex) throws IOException, DatabaseServiceException;
    /**
     * Each implementation chooses which accession annotations describe its parts; the scaffold
     * version returns none.
     */
    public abstract List<SequenceAnnotation> getAnnotations();

    public static class JoinedContigRetriever extends ContigRetriever {
        /**
         * Parsed join entries in contig order; each entry's index is also the index of its
         * subsequence and annotations in the collector.
         */
        private final List<ContigInterval> regions;

        JoinedContigRetriever(List<ContigInterval> regions) {
            this.regions = regions;
        }

        /**
         * Sum of every part's length, gaps included, which is the length of the assembled contig
         * used to size the buffer.
         */
        public int getLength() {
            int length = 0;
            for(ContigInterval region : regions) {
                length += region.getLength();
            }
            return length;
        }

        private List<String> fetchGis(String accession, RetrieveCallback callback) throws IOException, DatabaseServiceException {
            // Requests the contig record from efetch in text mode; the response is parsed as ASN
            // to find the GI of each part.
            String urlString = NCBIServices.getBaseUrl() + "entrez/eutils/efetch.fcgi?tool=geneious&email=dev@mail.example&db=nucleotide&retmode=text&id=" + accession;

            CharSequence result = UrlFetcher.fetch(new URL(urlString), createProgressListener(callback));
            // The condition increments i only while the response still contains Error, so the loop
            // ends at the first clean response or after 11 requests in total.
            for (int i = 0; result.toString().contains("Error") && i++ < 10; result = UrlFetcher.fetch(new URL(urlString), createProgressListener(callback))) {
                ThreadUtilities.sleep(1000); // Retry up to 10 times, sleeping 1s in between
            }

            // A response that still contains the word Error anywhere after the retries aborts the
            // fetch.
            if(result.toString().contains("Error")) {
                throw new DatabaseServiceException("NCBI is returning an error: " + result, false);
            }

            AsnContigParser parser = new AsnContigParser(result);
            try {
                // Parser failures signalled as IllegalStateException become
                // DatabaseServiceException, so callers deal with one checked error type.
                return parser.parseGids(accession, regions);
            } catch(IllegalStateException e) {
                throw new DatabaseServiceException(e, "Could not retrieve contig gis from sequence: " + accession, false);
            }
        }

        protected com.nordedex.geneious.plugins.a createProgressListener(final RetrieveCallback callback) {
            // The listener's two-argument method forwards its first argument to the callback as
            // current progress, a_4 returns the callback's cancel state, and the no-argument
            // method does nothing.
            return new com.nordedex.geneious.plugins.a() {
                public void a(long byteLength, long bytesRead) {
                    callback.setStatus("", -1, false, -1, byteLength, -1);
                }

                public boolean a_4() {
                    return callback.isCanceled();
                }

                public void a() {
                }
            };
        }
        public static JoinedContigRetriever fromSequence(GenBankContigSequence seq) throws IllegalArgumentException {
            try {
                // Reads the contig field, which must hold a join(...) expression; parse errors are
                // rethrown unchecked with the sequence name.
                return new JoinedContigRetriever(ContigRegion.parseJoin(seq.getFieldValue("contig")));
            } catch (ContigRegion.DodgyContentException e) {
                throw new IllegalArgumentException("Error getting contigs for " + seq.getName() + ": " + e.getMessage(), e);
            }
        }

        public List<SequenceAnnotation> getAnnotations() {
            List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
            for (ContigInterval region : regions) {
                if (region instanceof GapRegion) {
                    continue; // gaps have no accession
                }
                // One annotation per real region, named by its accession and placed at its contig
                // interval with its strand.
                SequenceAnnotation contigAccession = new SequenceAnnotation(region.getAccession(), annotationType);
                contigAccession.addInterval(region.toInterval());
                result.add(contigAccession);
            }
            return result;
        }

        public void fetch(final GenBankContigSummarySequence contigSummary, NCBIGenBankService service, RetrieveCallback callback, int callbackIndex) throws IOException, DatabaseServiceException {
            // The collector receives the per-region subsequences; the tracking wrapper lets bytes
            // read by fetchGis count toward the same progress total.
            ContigSequenceCollector collector = new ContigSequenceCollector(callback, regions, callbackIndex);
            ProgressTrackingCallback collectorCallback = new ProgressTrackingCallback(collector);
            List<String> gis = fetchGis(contigSummary.getContigAccession(), collectorCallback);
            // Spans are listed for non-gap regions only, in join order; gaps need no download.
            List<SequenceRange> intervalTargets = new NullIgnoringList<SequenceRange>();
            for (ContigInterval region : regions) {
                if (region instanceof ContigRegion) {
                    intervalTargets.add(((ContigRegion) region).toSpan());
                }
            }
            service.retrieveSequences(gis, intervalTargets, collector);
            // A cancelled retrieval ends quietly without adding a result.
            if (callback.isCanceled()) return;
            List<CharSequence> subsequences = collector.getSubsequences();
            // Fallback annotations are those already on the summary plus one accession annotation
            // per region, gathered in a set so equal annotations appear once.
            Set<SequenceAnnotation> oldAnnotations = new HashSet<SequenceAnnotation>(contigSummary.getSequenceAnnotations());
            oldAnnotations.addAll(getAnnotations());
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

            StringBuilder concatenatedSequence;
            // The buffer is preallocated to the full contig length; if that allocation fails, the
            // OutOfMemoryError is reported as a service error.
            try {
                concatenatedSequence = new StringBuilder(getLength());
            } catch (OutOfMemoryError oom) {
                throw new DatabaseServiceException(oom, oom.getMessage(), false);
            }
            for(int i=0; i < regions.size(); i++) {
                ContigInterval region = regions.get(i);
                if(region instanceof GapRegion) {
                    // Gaps become runs of '?' of the gap's length, so later parts still start at
                    // the positions their intervals give.
                    concatenatedSequence.append(CharSequenceUtilities.repeatedCharSequence("?", region.getLength()));
                    continue;
                }
                // subsequences is indexed by region, gaps included, so i selects the download for
                // this region.
                CharSequence sequence = subsequences.get(i);
                if (sequence == null) {
                    // A missing subsequence after cancellation ends quietly; otherwise it is
                    // reported as an error.
                    if(callback.isCanceled()) {
                        return;
                    }
                    throw new DatabaseServiceException("null subsequence [" + i + ", " + regions.get(i) + "] in " + contigSummary.getName() + ". This problem can happen intermittently due to issues at NCBI's end.  If it happens persistently, please contact bugs@support.example", true);
                }
                if (region.isComplement()) {
                    // Complement parts are reverse-complemented before appending, so they read in
                    // contig orientation.
                    sequence = SequenceUtilities.reverseComplement(sequence);
                }
                concatenatedSequence.append(sequence);
                // release each subsequence once it has been appended
                subsequences.set(i, null);
                // Each part's annotations are shifted by the region's offset: a region starting at
                // contig position 501 passes 500.
                for (SequenceAnnotation annotation : collector.getAnnotations(i)) {
                    if (!("source".equals(annotation.getType()))) {
                        // source annotations are not copied
                        annotations.add(new SequenceAnnotation(annotation, region.toInterval().getMinimumIndex() - 1));
                    }
                }
            }

            // The fallback annotations are used only if no part supplied any non-source
            // annotation.
            if (annotations.isEmpty()) {
                annotations.addAll(oldAnnotations);
            }
            // A cancel during assembly still stops the result from being added.
            if (callback.isCanceled()) {
                return;
            }
            GenBankContigFullSequence result = new GenBankContigFullSequence(contigSummary, concatenatedSequence, annotations);
            callback.add(result, null);
        }
    }

    /**
     * Reads one page of accessions and reports the bytes read so far as current progress;
     * retrieveAccessions treats an empty page as the end.
     */
    protected static List<String> readAccessionList(EntrezSearch request, RetrieveCallback callback) throws IOException, DatabaseServiceException {
        try {
            List<String> accessions = request.fetchNextPage().getAccessions();
            callback.setStatus("", -1, false, -1, request.getBytesRead(), -1);
            return accessions;
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Builds an OR of exact accession-field matches, one per accession; each '-' becomes ':'
     * first, so ABC-1 is searched as ABC:1.
     */
    private static Query buildAccessionQuery(List<String> accessions) {
        List<Query> q = new ArrayList<Query>();
        for(String s : accessions) {
            s = s.replace("-", ":");
            q.add(Query.Factory.createFieldQuery(DocumentField.ACCESSION_FIELD, Condition.EQUAL, new Object[] { s }, Collections.emptyMap()));
        }
        return Query.Factory.createOrQuery(q.toArray(new Query[q.size()]), Collections.emptyMap());
    }

    /**
     * Pages through the Entrez search for the given accessions and asks the service for each
     * page's records in full.
     */
    protected static void retrieveAccessions(NCBIGenBankService service, List<String> accessions, ProgressAggregatingCallback callback) throws DatabaseServiceException, IOException {
        ProgressTrackingCallback progressTracker = new ProgressTrackingCallback(callback);
        // Reused for every page: cleared and refilled with one FULL range per accession, so ranges
        // and accessions always have the same count.
        List<SequenceRange> pointles = new ArrayList<SequenceRange>();
        EntrezSearch request = new EntrezSearch(buildAccessionQuery(accessions), "nucleotide");
        // The first page is read before the loop test; each later page is read only after the
        // previous one has been retrieved.
        for(List<String> someAccessions = readAccessionList(request, progressTracker); !someAccessions.isEmpty(); someAccessions = readAccessionList(request, progressTracker)) {
            pointles.clear();
            for(int i=0; i < someAccessions.size(); i++) {
                pointles.add(SequenceRange.FULL);
            }
            service.retrieveSequences(someAccessions, pointles, callback);
            // Committing after each page moves that page's progress into the base before the next
            // page starts reporting.
            callback.commitProgress();
        }

    }

    public static class ScaffoldContigRetriever extends ContigRetriever {
        private final String accession;

        ScaffoldContigRetriever(String accession) {
            this.accession = accession;
        }

        public List<SequenceAnnotation> getAnnotations() {
            return Collections.emptyList();
        }

        public static ContigRetriever fromSequence(GenBankContigSequence seq) throws IllegalArgumentException {
            // Without a WGS_SCAFLD entry the record is handled as a WGS accession range instead.
            Element scaffold = findAltSeqData(seq, "WGS_SCAFLD");
            if(scaffold == null) {
                return new WgsRangeContigRetriever(seq);
            }
            // Only the first accession of the scaffold item is used.
            String accession = scaffold.getChildText(seq.getNamespacePrefix() + "AltSeqItem_first-accn");
            return new ScaffoldContigRetriever(accession);
        }

        private static void fetchWithNames(final GenBankContigSummarySequence contigSummary, NCBIGenBankService service, RetrieveCallback callback, int callbackIndex, List<String> accessions) throws DatabaseServiceException, IOException {
            // Each retrieved record is renamed to the summary's name and linked to the summary
            // through its URN before being passed up.
            retrieveAccessions(service, accessions, new ProgressAggregatingCallback(callback, callbackIndex) {
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    GenBankSequenceDocument doc = (GenBankSequenceDocument) document;
                    doc.setName(contigSummary.getName());
                    doc.setContigUrn(contigSummary.getURN());
                    super._add(document, searchResultProperties);
                }

                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    // Only plain PluginDocument results are expected here; an annotated document
                    // throws.
                    throw new UnsupportedOperationException();
                }
            });
        }

        public void fetch(GenBankContigSummarySequence contigSummary, NCBIGenBankService service, RetrieveCallback callback, int callbackIndex) throws IOException, DatabaseServiceException {
            // The scaffold is fetched as a single accession rather than assembled from parts.
            fetchWithNames(contigSummary, service, callback, callbackIndex, Collections.singletonList(accession));
        }
    }

    public static class WgsRangeContigRetriever extends ContigRetriever {
        /**
         * The record whose WGS alternative-sequence data gives the accession range; it is cast to
         * a summary when the result is built.
         */
        private final GenBankSequenceDocument sourceDocument;

        WgsRangeContigRetriever(GenBankSequenceDocument sourceDocument) {
            this.sourceDocument = sourceDocument;
        }

        /**
         * Reuses the accession annotations already present on the source record.
         */
        public List<SequenceAnnotation> getAnnotations() {
            List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : sourceDocument.getSequenceAnnotations()) {
                if (annotationType.equals(annotation.getType())) result.add(annotation);
            }
            return result;
        }

        public void fetch(GenBankContigSummarySequence contigSummary, NCBIGenBankService service, RetrieveCallback callback, int callbackIndex) throws IOException, DatabaseServiceException {
            List<String> accessions = getAccessionRange(contigSummary);
            fetchAndAssemble(service, callback, callbackIndex, accessions);
        }

        private void fetchAndAssemble(NCBIGenBankService service, RetrieveCallback callback, int callbackIndex, List<String> accessions) throws DatabaseServiceException, IOException {
            // Filled by the collector as records arrive, so parts are appended in the order the
            // service delivers them.
            final StringBuilder concatenatedSequence = new StringBuilder();
            final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            ProgressAggregatingCallback collector = new ProgressAggregatingCallback(callback, callbackIndex) {
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    appendDocument((GenBankSequenceDocument) document);
                }

                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    appendDocument((GenBankSequenceDocument) document.getDocumentOrThrow(IllegalStateException.class));
                }

                private void appendDocument(GenBankSequenceDocument document) {
                    int start = concatenatedSequence.length();

                    for (SequenceAnnotation annotation : (List<SequenceAnnotation>)document.getSequenceAnnotations()) {
                        if (!("source".equals(annotation.getType()))) {
                            // source annotations are not copied
                            annotations.add(new SequenceAnnotation(annotation, start));
                        }
                    }


                    // The interval is 1-based and inclusive: with 1000 residues already appended,
                    // a 250-residue record gets 1001..1250 and its annotations are shifted by
                    // 1000.
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(concatenatedSequence.length() + 1,  concatenatedSequence.length() + document.getSequenceLength());
                    SequenceAnnotation contigAccession = new SequenceAnnotation(new SequenceAnnotation(document.getAccessionNumber(), annotationType, new SequenceAnnotationInterval[]{interval}));
                    annotations.add(contigAccession);
                    // Appending has to come after the offsets and interval are taken from the old
                    // length, or every position would be off by this record's length.
                    concatenatedSequence.append(document.getCharSequence());
                }
            };
            try {
                retrieveAccessions(service, accessions, collector);
                // The full sequence is built only after every page has been retrieved.
                callback.add(new GenBankContigFullSequence((GenBankContigSummarySequence) sourceDocument, concatenatedSequence, annotations), Collections.<String, Object>emptyMap());
            } catch(IllegalStateException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }

        private static List<String> getAccessionRange(GenBankContigSequence cs) {
            // Reads the first and last accessions of the WGS item; a missing one throws
            // IllegalArgumentException.
            Element wgs = findAltSeqData(cs, "WGS");
            Element firstAccession = requireChildElement(cs, "AltSeqItem_first-accn", wgs);
            Element lastAccession = requireChildElement(cs, "AltSeqItem_last-accn", wgs);
            return expandAccessionRange(firstAccession.getText(), lastAccession.getText());
        }
        
        /**
         * Expands the pair into every accession between them, keeping the shared prefix and
         * zero-padding the varying digits. Example: XY0098 and XY0102 share the prefix XY0, so the
         * numbers 98 to 102 are padded to three digits, giving XY0098 through XY0102. Both
         * accessions must have the same length, and a first number above the last gives an empty
         * list.
         */
        private static List<String> expandAccessionRange(String first, String last) {
            int accessionLength = first.length();
            if(accessionLength != last.length()) {
                throw new IllegalArgumentException("Accessions do not match: " + first + ", " + last);
            }
            // length of the prefix shared by both accessions
            int numZeroes = 0;
            for(int i=0; i < accessionLength; i++) {
                if(first.charAt(i) != last.charAt(i)) {
                    break;
                }
                numZeroes++;
            }
            String prefix = first.substring(0, numZeroes);
            int firstNumber = Integer.parseInt(first.substring(numZeroes));
            int lastNumber = Integer.parseInt(last.substring(numZeroes));
            List<String> result = new ArrayList<String>();
            int numDigits = accessionLength - prefix.length();
            for (int i = firstNumber; i <= lastNumber; i++) {
                String nStr = Integer.toString(i);
                while (nStr.length() < numDigits) nStr = "0" + nStr;
                result.add(prefix + nStr);
            }
            return result;
        }

        /**
         * Returns the first match and throws IllegalArgumentException when there is none, unlike
         * findChildElement, which returns null.
         */
        private static Element requireChildElement(GenBankContigSequence seq, String elementName, Element sourceElement) {
            List<Element> foundElements = seq.findChildren(sourceElement, elementName);
            if(foundElements.isEmpty()) {
                throw new IllegalArgumentException("no " + elementName + " element");
            }
            return foundElements.get(0);
        }
    }

    /**
     * Type given to annotations that mark each part's accession and position in the contig.
     */
    protected final String annotationType = "accession";

    /**
     * Retrieves the alternative source sequence data for the specified element
     * @param seq the full sequence summary
    * @param altSeqItemName the AltSeqData name to look for
    * @return the element, or null if none is found
    */
    public static Element  findAltSeqData(GenBankContigSequence seq, String altSeqItemName) {
        // The path runs from the root through Seq_alt-seq to an AltSeqData with a matching name,
        // then through AltSeqData_items to AltSeqItem, taking the first element at each step.
        Element scaffoldList = findChildElement(seq, "Seq_alt-seq", seq.getRootElement());
        if(scaffoldList == null) {
            return null;
        }
        List<Element> scaffolds = scaffoldList.getChildren(seq.getNamespacePrefix() + "AltSeqData");
        for(Element scaffold : scaffolds) {
            // The first entry with a matching name decides the result; later entries are never
            // checked.
            if(altSeqItemName.equals(scaffold.getChildText(seq.getNamespacePrefix() + "AltSeqData_name"))) {
                for(String childElement : Arrays.asList("AltSeqData_items", "AltSeqItem")) {
                    scaffold = findChildElement(seq, childElement, scaffold);
                    if(scaffold == null) {
                        return null;
                    }
                }
                return scaffold;
            }
        }
        return null;
    }

    /**
     * Shortcut method for finding a child element with the specified name.
     *
     * @param elementName The name of the child element to find
     * @param sourceElement The element of which we want to retrieve the child
     * @return The found element, or <code>null</code> if none was found.
     */
    private static Element findChildElement(GenBankContigSequence seq, String elementName, Element sourceElement) {
        List<Element> foundElements = seq.findChildren(sourceElement, elementName);
        if(foundElements.isEmpty()) {
            return null;
        }
        return foundElements.get(0);
    }

}
