/*
 * Re-clusters one region column of antibody annotator documents by inexact identity or similarity
 * and builds new documents that hold the results. performOperation either clusters each selected
 * document alone or clusters all of them together through clusterDocuments. clusterDocuments reads
 * every row of each document's all-sequences table, clusters the kept regions in one pass, then
 * splits the result back per document. For each document it writes a cluster summary table,
 * rebuilds the all-sequences table with cluster ID and primary-sequence columns, and assembles a
 * new document whose tables keep their existing order. Later steps look up per-document region
 * lists and collectors by document index and row index, so those lists must stay aligned with the
 * rows read.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class NextgenBiologicsInexactClusteringOperation extends DocumentOperation {

    /**
     * Keys of the per-cluster row map built by clusterRowValues; the map's insertion order becomes
     * the order of the summary's extra columns.
     */
    public static final String PRIMARY_SEQUENCE_FREQUENCY_HEADER = "Primary Sequence Frequency %";
    public static final String CLUSTER_CONTENTS_PERCENT_HEADER = "Cluster Contents % (Top 100)";
    public static final String CLUSTER_CONTENTS_HEADER = "Cluster Contents (Top 100)";
    public static final String UNIQUE_HEADER = "Unique";
    public static final String EVENNESS_HEADER = "Evenness";
    /**
     * Appended to output document names when the option asks for it; a name that already ends with
     * it is left unchanged.
     */
    public static final String RECLUSTERED_SUFFIX = " (Reclustered)";

    /*
    Field holding a random UUID that identifies the clustering run which produced a summary table.
     */
    public static final String CLUSTERING_RUN_UUID_FIELD = "clusteringRunUUID";


    @Override
    public String getUniqueId() {
        return "BiologicsInexactClustering";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Similarity Clustering", "", com.nordedex.geneious.common.documents.c.e.documentIcon).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts between one and Integer.MAX_VALUE antibody annotator documents, so any nonempty
        // selection of them.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(AntibodyAnnotatorDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(DocumentOperationInput optionsInput) {
        // Built from the selected documents, unlike getGeneralOptions, which builds the options
        // with no input.
        return new NextgenBiologicsInexactClusteringOptions(optionsInput.getInputDocumentsArray());
    }

    @Override
    public Options getGeneralOptions() {
        return new NextgenBiologicsInexactClusteringOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options o) throws DocumentOperationException {
        NextgenBiologicsInexactClusteringOptions options = (NextgenBiologicsInexactClusteringOptions) o;
        // Separate mode calls clusterDocuments once per document, so each document gets its own
        // clustering, its own run UUID and an equal share of the progress bar; otherwise one call
        // clusters the regions of all documents together.
        if (options.isClusterDocumentsSeparately()) {
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, documents.length);
            List<AnnotatedPluginDocument> results = new ArrayList<>();
            for (AnnotatedPluginDocument document : documents) {
                progress.beginSubtask();
                long start = Logs.start();
                results.addAll(clusterDocuments(Collections.singletonList(document), options, progress));
                Logs.duration(start, 0, "inexactCluster on region " + options.getRegionColumn() + " at threshold " + options.getThreshold() + " identity="+options.getClusteringMethod());
            }
            return results;
        } else {
            return clusterDocuments(Arrays.asList(documents), options, progressListener);
        }
    }

    /**
     * Reports whether a name ends with any suffix that clusteringSuffix can produce, trying every
     * method with both suffix styles and both singular and plural forms.
     */
    public static boolean endsWithClusteringSuffix(String name) {
        for(InexactClusteringMethod method : InexactClusteringMethod.values()) {
            for(boolean suffixStyleIsByPercent : new boolean[] {false, true}) {
                // clusteringSuffix throws for this combination, so skipping it keeps the check
                // from failing partway through.
                if(suffixStyleIsByPercent && method == InexactClusteringMethod.ByIdentityCount) {
                    // ByIdentityCount has no percent style suffix
                    continue;
                }
                for (boolean isSingular : new boolean[]{false, true}) {
                    String nameWithSuffix = clusteringSuffix(method, suffixStyleIsByPercent, isSingular);
                    if (name.endsWith(nameWithSuffix)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the text placed after the threshold number in a table name. Bracket style closes the
     * bracket opened by suffixSeparator: count methods give " Mismatch)" or " Mismatches)", and
     * other methods give "% Identity)" or "% Similarity)". Percent style gives "% Identity" or "%
     * Similarity"; outside test runs the "%" becomes " Percent", so the text reads " Percent
     * Identity".
     */
    public static String clusteringSuffix(InexactClusteringMethod method, boolean byPercentStyleSuffix, boolean isSingular) {
        if(byPercentStyleSuffix && method == InexactClusteringMethod.ByIdentityCount) {
            throw new IllegalArgumentException("Identity by count was introduced after we switched style");
        }

        if (byPercentStyleSuffix) {
            String identityOrSimilarity = method.isIdentity() ? "Identity" : "Similarity";
            String percent = "% " + identityOrSimilarity;
            if (!TestGeneious.isRunningTest()) {
                percent = percent.replace("%", " Percent");
            }
            return percent;
        }

        if (method.isByCount()) {
            return isSingular ? " Mismatch)" : " Mismatches)";
        } else {
            String identityOrSimilarity = method.isIdentity() ? "Identity" : "Similarity";
            return "% " + identityOrSimilarity + ")";
        }
    }

    /**
     * Separator placed between the region name and the threshold in cluster table names.
     * @param byPercentStyleSuffix Whether or not we should use " " instead of " ("
     */
    public static String suffixSeparator(boolean byPercentStyleSuffix) {
        return byPercentStyleSuffix ? " " : " (";
    }

    /**
     * Collects the regions of the rows kept for clustering, plus three Yes/No flags per row. The
     * four lists are parallel: index i of each describes the same kept row, so they must only grow
     * together through addRegion.
     */
    static class RegionCollector {
        List<String> regionNames = new ArrayList<String>();
        List<Boolean> fullyAnnotatedFlags = new ArrayList<Boolean>();
        List<Boolean> inFrameFlags = new ArrayList<Boolean>();
        List<Boolean> withoutStopCodonFlags = new ArrayList<Boolean>();
        /**
         * Column indexes of the flag columns, or -1 when the table lacks that column.
         */
        private int fullyAnnotatedColumn, inFrameColumn, withoutStopCodonColumn;

        public RegionCollector(int fullyAnnotatedColumn, int inFrameColumn, int withoutStopColumn) {
            this.fullyAnnotatedColumn = fullyAnnotatedColumn;
            this.inFrameColumn = inFrameColumn;
            this.withoutStopCodonColumn = withoutStopColumn;
        }

        public void addRegion(String regionSequence, Iterable<Object> row) {
            regionNames.add(regionSequence);
            fullyAnnotatedFlags.add(isYes(fullyAnnotatedColumn, row));
            inFrameFlags.add(isYes(inFrameColumn, row));
            withoutStopCodonFlags.add(isYes(withoutStopCodonColumn, row));
        }

        private static boolean isYes(int column, Iterable<Object> row) {
            // A negative column means the header was absent and reads as false. The guard matters
            // because getCellValue with a negative index returns the row's first cell instead of
            // failing. Matching ignores case, so "yes" and "YES" both count.
            return column >= 0 && "Yes".equalsIgnoreCase(getCellValue(row, column).toString());
        }
    }

    /**
     * Cluster more than one Antibody Annotator document
     * @param documents Antibody annotator documents
     * @param options Clustering options
     * @param progress Updated with the status.
     * @return The new documents
     * @throws DocumentOperationException
     */
    private List<AnnotatedPluginDocument> clusterDocuments(List<AnnotatedPluginDocument> documents, NextgenBiologicsInexactClusteringOptions options, ProgressListener progress) throws DocumentOperationException {
        final String regionColumnToCluster = options.getRegionColumn();
        final InexactClusteringMethod method = options.getClusteringMethod();
        final double clusteringThreshold = options.getThreshold();
        // Threshold scaled by 100 and rounded, for use in names and metadata; for example 0.9
        // gives 90 and 0.857 gives 86.
        final int clusteringThreshold100x = (int)Math.round(clusteringThreshold*100);
        boolean byPercentStyleSuffix = false;
        // Bracket style is used because byPercentStyleSuffix is false here, and the singular form
        // is chosen only when the scaled value is exactly 1. For region CDR3 at 0.9 with a
        // non-count identity method, the prefix reads "CDR3 (90% Identity)" and the summary table
        // name is "CDR3 (90% Identity)#Clusters".
        final String tableNamePrefix = regionColumnToCluster + suffixSeparator(byPercentStyleSuffix) + clusteringThreshold100x + clusteringSuffix(method, byPercentStyleSuffix, clusteringThreshold100x==1);
        final String summaryTableName = tableNamePrefix + "#Clusters";
        // Name of the region's existing cluster table; the new summary takes its metadata from
        // that table and is placed right after it.
        final String allClustersTableName = regionColumnToCluster + "#Clusters";

        // Every document's kept regions, concatenated so that they are all clustered together in
        // one pass.
        final List<String> regionNames = new ArrayList<String>();
        final List<RegionCollector> regionCollectors = new ArrayList<RegionCollector>();
        // Each inner list holds the region of every row, skipped rows included, so a position
        // equals the row index in the overview table; mergeAssociatedSequences relies on that.
        final List<List<String>> perDocumentRegionNames = new ArrayList<List<String>>();
        
        // The weights give loading, clustering and saving 20%, 60% and 20% of the progress, used
        // up in that order by the three beginSubtask calls.
        CompositeProgressListener progressOverall = new CompositeProgressListener(progress, new double[]{20,60,20});
        progressOverall.beginSubtask("Loading sequences");

        /*
        Region lists and collectors are kept per document so they can be looked up later by the index of
        the document and the index of the row within the document.
         */
        CompositeProgressListener progressLoadingSequences = new CompositeProgressListener(progressOverall, documents.size());
        for (AnnotatedPluginDocument doc : documents) {
            progressLoadingSequences.beginSubtask();
            List<String> documentRegionNames = new ArrayList<String>();
            perDocumentRegionNames.add(documentRegionNames);
            SingleTableDocument overviewTable = ((AntibodyAnnotatorDocument)doc.getDocument()).a("Overview#All Sequences");
            // Each input must contain the all-sequences overview table; without it the operation
            // stops with an error.
            if(overviewTable == null) {
                throw new DocumentOperationException("Invalid document. It doesn't have a table called Overview#All Sequences Make sure you run the annotator with the option to save all sequences enabled");
            }
            List<String> headers = overviewTable.b();
            int regionColIdx = headers.indexOf(regionColumnToCluster);
            // The optional ID column is named as the region plus " ID", the same naming that
            // createAllSequencesTable uses when it adds cluster columns.
            int regionIdIdx = headers.indexOf(regionColumnToCluster + " ID");
            // When the region column is absent, the error lists the document's headers split into
            // standard region columns and all others, to help the user pick a valid region.
            if(regionColIdx < 0) {
                List<String> suggestedRegions = headers.stream().filter(header -> NextgenBiologicsInexactClusteringOptions.getStandardRegionColumns().contains(header)).collect(Collectors.toList());
                List<String> allHeaders = headers.stream().filter(header -> !NextgenBiologicsInexactClusteringOptions.getStandardRegionColumns().contains(header)).collect(Collectors.toList());
                String errorMessage = "Document '" + doc.getName() + "' does not have a column called '" + regionColumnToCluster + "'.\n\n" +
                        "Standard available columns are:\n" + suggestedRegions + "\n\n" +
                        "Other columns (which may not be suitable for clustering on) are:\n" + allHeaders;
                throw new DocumentOperationException(errorMessage);
            }
            // Each lookup yields -1 when the column is missing, which RegionCollector reads as No
            // for every row.
            int fullyAnnotatedColumn = headers.indexOf("Fully Annotated");
            int inFrameColumn = headers.indexOf("In Frame & Fully Annotated");
            int withoutStopColumn = headers.indexOf("Without Stop Codons & In Frame & Fully Annotated");

            RegionCollector collector = new RegionCollector(fullyAnnotatedColumn, inFrameColumn, withoutStopColumn);

            long startRow = Logs.start();
            int size = overviewTable.e();
            regionCollectors.add(collector);
            for (Iterable<Object> row : overviewTable.d()) {
                // Progress counts the rows read so far; a true return signals cancellation and
                // aborts the whole operation.
                if(progressLoadingSequences.setProgress(documentRegionNames.size(), size)) {
                    throw new DocumentOperationException.Canceled();
                }

                String regionSequence = getCellValue(row, regionColIdx).toString();
                // The region is recorded before the ID check, so skipped rows still hold their row
                // position.
                documentRegionNames.add(regionSequence);
                // When an ID column exists, rows whose ID is null or empty are left out of
                // clustering; without an ID column every row is kept.
                if(regionIdIdx >= 0) {
                    Object idObj = getCellValue(row, regionIdIdx);
                    if(idObj == null || "".equals(idObj)) {
                        continue;
                    }
                }

                collector.addRegion(regionSequence, row);
            }
            // Appending in document order keeps each document's kept regions contiguous in the
            // combined list.
            regionNames.addAll(collector.regionNames);
            Logs.duration(startRow, 0, "Get " + regionColumnToCluster + " regions from " + documentRegionNames.size() + " sequences. Found " + collector.regionNames.size() + " valid regions");
        }

        progressOverall.beginSubtask("Clustering");


        // Stops with an error if no document had a kept region, including when every row was
        // skipped for a missing ID.
        if(regionNames.isEmpty()) {
            throw new DocumentOperationException("No " + regionColumnToCluster + " clusters in document");
        }
        long startClustering = Logs.start();
        // Clusters all documents' regions together at a fixed threshold, using the comparison
        // chosen by the method.
        InexactClusterer.ClusteringResult allClusters = InexactClusterer.cluster(regionNames, new ClusteringThresholds.Fixed(clusteringThreshold), InexactClusterer.comparisonFor(method), progressOverall);
        Logs.duration(startClustering, 0, "Cluster " + regionNames.size() + " sequences into " + allClusters.clusters.size() + " clusters");

        List<AnnotatedPluginDocument> newDocuments = new ArrayList<AnnotatedPluginDocument>();

        progressOverall.beginSubtask("Saving sequences");
        CompositeProgressListener savingSequences = new CompositeProgressListener(progressOverall, documents.size());
        // One UUID per call, so in combined mode every output summary shares it, and in separate
        // mode each document gets its own.
        String clusteringRunUUID= UUID.randomUUID().toString();
        for (int i = 0; i < documents.size(); i++) {
            AnnotatedPluginDocument doc = documents.get(i);
            savingSequences.beginSubtask();

            AntibodyAnnotatorDocument nbd = (AntibodyAnnotatorDocument)doc.getDocument();


            // The region's existing cluster table feeds both the summary writer and the metadata
            // built for the new summary; the threshold is passed in scaled form.
            SingleTableDocument newClusterTableDocument = nbd.a(allClustersTableName);
            SummaryTableWriteHelper summaryTableWriteHelper = new SummaryTableWriteHelper(newClusterTableDocument, clusteringThreshold100x);

            SingleTableDocument overview = nbd.a("Overview#All Sequences");
            List<String> fieldNames = overview.b();
            List<DocumentField> fields = overview.c();
            int uniqueRegionColIdx = fieldNames.indexOf(regionColumnToCluster);


            long startOverview = Logs.start();
            SingleTableDocument.AssociatedSequences associatedSequences = overview.j();
            List<String> regionNamesForDocument = perDocumentRegionNames.get(i);

            // Narrows the shared clustering to this document's kept regions, using the collector
            // stored at the same index i.
            InexactClusterer.ClusteringResult clustersForDocument = InexactClusterer.forDocument(allClusters, regionCollectors.get(i));
            // The summary's associated sequences are rebuilt from this document's row-aligned
            // region list.
            NextgenBiologicsSummary summary = createSummary(clustersForDocument, createClusterMetaData(newClusterTableDocument, tableNamePrefix, method, clusteringThreshold100x), associatedSequences, regionNamesForDocument, clusteringRunUUID);
            summaryTableWriteHelper.apply(summary);
            Logs.duration(startOverview, 0, "Create table " + summaryTableName + " for " + clustersForDocument.clusters.size() + " clusters");

            long startAllSequences = Logs.start();
            // Rebuilt overview table in which the cluster ID and primary-sequence columns are
            // added or overwritten.
            GeneralTableDocument newOverview = createAllSequencesTable(overview, tableNamePrefix, fieldNames, fields, uniqueRegionColIdx, clustersForDocument, savingSequences);
            Logs.duration(startAllSequences, 0, "Create new all sequences table for " + regionNamesForDocument.size() + " sequences");

            List<SingleTableDocument> newTables = new ArrayList<SingleTableDocument>();
            // Rebuilds the table list in its existing order: the new overview takes the old one's
            // place, any old table with the summary's name is dropped, and the summary goes right
            // after the region's cluster table. Setting summary to null records that it was
            // placed, so the check after the loop appends it at the end only when no such cluster
            // table exists.
            for (SingleTableDocument table : nbd.e()) {
                if(table == overview) {
                    // Keep the Tables in the same order as the existing AntibodyAnnotatorDocument
                    newTables.add(newOverview);
                    continue;
                }
                if (!table.getName().equals(summaryTableName)) {
                    // An existing table with the summary's name is replaced by the new summary
                    newTables.add(table);
                }
                if (summary != null && table.getName().equals(allClustersTableName)) {
                    // Place the new summary right after the source cluster table
                    newTables.add(summary);
                    summary = null;
                }
            }
            if(summary != null) {
                newTables.add(summary);
            }

            String newName = doc.getName();
            // The suffix is added only once, so reclustering an already reclustered document keeps
            // a single " (Reclustered)".
            if(!newName.endsWith(RECLUSTERED_SUFFIX) && options.isAddReclusteredSuffix()) {
                newName += RECLUSTERED_SUFFIX;
            }
            AntibodyAnnotatorDocument newAntibodyAnnotatorDocument = new AntibodyAnnotatorDocument(newName, newTables, summaryTableName);

            SequenceListDocument existingSequenceListDocument = nbd.a();
            if(existingSequenceListDocument != null) {
                newAntibodyAnnotatorDocument.a(existingSequenceListDocument);
            }
            // The description is copied onto the new inner document, while the molecule type is
            // set on the wrapping document after it is created.
            newAntibodyAnnotatorDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, doc.getFieldValue(DocumentField.DESCRIPTION_FIELD));
            AnnotatedPluginDocument newAnnotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(newAntibodyAnnotatorDocument);

            newAnnotatedPluginDocument.setFieldValue(DocumentField.MOLECULE_TYPE_FIELD, doc.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD));
            
            newDocuments.add(newAnnotatedPluginDocument);
        }

        return newDocuments;
    }

    /**
     * Builds the metadata for the new cluster summary table, carrying over the regions of the existing clusters where they can be merged.
     */
    private static BiologicsTableMetaData createClusterMetaData(SingleTableDocument overviewDocument, String summaryColumnName, InexactClusteringMethod method, int clusteringThreshold100x) {

        // When the table has no metadata, the defaults apply: the antibody annotator analysis
        // type, no chain names and no cluster regions.
        BiologicsTableMetaData existingMetaData = BiologicsTableMetaData.getMetaData(overviewDocument);
        BiologicsTableMetaData.AnalysisType analysisType = BiologicsTableMetaData.AnalysisType.AntibodyAnnotator;
        List<String> possibleChainNames = Collections.emptyList();
        BiologicsTableMetaData.Clusters clusters = null;

        if (existingMetaData != null) {
            if(existingMetaData.getAnalysisType() != null) {
                analysisType = existingMetaData.getAnalysisType();
            }
            BiologicsTableMetaData.Clusters existingClusters = existingMetaData.getClusters();
            if (existingClusters != null) {
                BiologicsTableMetaData.ClusterGroup mergedClusterGroup = mergeClusterGroups(existingClusters.getClusterGroups());
                if (mergedClusterGroup != null) {
                    BiologicsTableMetaData.DataType dataType = mergedClusterGroup.getRegionOrGenes().get(0).getDataType();
                    BiologicsTableMetaData.ClusterMethod clusterMethod = null;
                    // The data type comes from the first region of the merged group. Only
                    // nucleotide or amino acid regions get a method: count-based identity maps to
                    // the by-count variant for the data type, percent identity maps to the plain
                    // identity variant, and any other method maps only to amino acid similarity.
                    // Nucleotide similarity therefore leaves clusters null.
                    if (dataType == BiologicsTableMetaData.DataType.Nucleotide || dataType == BiologicsTableMetaData.DataType.AminoAcid) {
                        if (method == InexactClusteringMethod.ByIdentityCount) {
                            clusterMethod = dataType == BiologicsTableMetaData.DataType.Nucleotide ? BiologicsTableMetaData.ClusterMethod.IdentityNucleotideByCount : BiologicsTableMetaData.ClusterMethod.IdentityAminoAcidByCount;
                        } else if (method == InexactClusteringMethod.ByIdentityPercent) {
                            clusterMethod = dataType == BiologicsTableMetaData.DataType.Nucleotide ? BiologicsTableMetaData.ClusterMethod.IdentityNucleotide : BiologicsTableMetaData.ClusterMethod.IdentityAminoAcid;
                        } else if (dataType == BiologicsTableMetaData.DataType.AminoAcid) {
                            clusterMethod = BiologicsTableMetaData.ClusterMethod.SimilarityAminoAcid;
                        }
                        if (clusterMethod != null) {
                            BiologicsTableMetaData.ClusterGroup clusterGroup = new BiologicsTableMetaData.ClusterGroup(clusterMethod, clusteringThreshold100x, mergedClusterGroup.getRegionOrGenes());
                            // The Clusters entry is keyed by the new table prefix and carries the
                            // new method and scaled threshold over the existing regions.
                            clusters = new BiologicsTableMetaData.Clusters(summaryColumnName, List.of(clusterGroup));
                        }
                    }
                }
            }
            possibleChainNames = existingMetaData.getChainNamesPossiblyPresent();
        }

        // The table name is the prefix plus "#Clusters", which matches summaryTableName at the one
        // call site.
        return new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.Clusters, analysisType, summaryColumnName, summaryColumnName + "#Clusters", clusters, possibleChainNames);
    }

    /**
     * A single group is returned unchanged. Several groups are merged into one list of regions
     * only when they all share one cluster method and that method is none of the three excluded
     * below. Otherwise the result is null, and the caller then writes no cluster regions.
     */
    private static BiologicsTableMetaData.ClusterGroup mergeClusterGroups(List<BiologicsTableMetaData.ClusterGroup> clusterGroups) {
        if(clusterGroups.size() == 1) {
            return clusterGroups.get(0);
        }
        List<BiologicsTableMetaData.RegionOrGene> regionOrGenes = new ArrayList<BiologicsTableMetaData.RegionOrGene>();
        BiologicsTableMetaData.ClusterGroup first = clusterGroups.get(0);
        for (BiologicsTableMetaData.ClusterGroup clusterGroup : clusterGroups) {
            if (clusterGroup.getClusterMethod() != first.getClusterMethod()) {
                return null;
            }
            BiologicsTableMetaData.ClusterMethod method = clusterGroup.getClusterMethod();
            /*
            Groups clustered by amino acid similarity, amino acid identity or nucleotide identity
            are not merged across regions.
             */
            if(method == BiologicsTableMetaData.ClusterMethod.SimilarityAminoAcid ||
                    method == BiologicsTableMetaData.ClusterMethod.IdentityAminoAcid ||
                    method == BiologicsTableMetaData.ClusterMethod.IdentityNucleotide
                    ) {
                return null;
            }
            regionOrGenes.addAll(clusterGroup.getRegionOrGenes());
        }
        // The merged group keeps the first group's method and percentage.
        return new BiologicsTableMetaData.ClusterGroup(first.getClusterMethod(), first.getPercentage(), regionOrGenes);
    }

    /**
     * Duplicate Source table fields and add the cluster ID and cluster name columns
     * to the output, overwriting an existing column of the same name.
     *
     * @param sourceTable Antibody Annotator table of all sequences
     * @param tableNamePrefix The name to give the new column
     * @param headers The headers of sourceTable
     * @param sourceFields Fields of sourceTable
     * @param uniqueRegionColIdx Index of the column with the region being clustered on
     * @param clusters The new clusters
     * @return New table frame of sourceTable for the new table AntibodyAnnotatorDocument
     * @throws DocumentOperationException if cancelled or the rows can't be written
     */
    private GeneralTableDocument createAllSequencesTable(SingleTableDocument sourceTable, String tableNamePrefix, List<String> headers, List<DocumentField> sourceFields, int uniqueRegionColIdx, InexactClusterer.ClusteringResult clusters, ProgressListener progress) throws DocumentOperationException {

        // New columns go right after "Sequence Length", or at the end when that column is missing.
        int lengthColIndex = headers.indexOf("Sequence Length");

        int afterPosition = lengthColIndex >= 0 ? lengthColIndex + 1 : sourceFields.size();

        /*
        Is there an existing column for this region
         */
        int clusterNameColIndex = headers.indexOf(tableNamePrefix);
        // When the named column already exists, its ID column is taken to be the one just before
        // it, which is where this method places it when inserting.
        int clusterIndexColIndex = clusterNameColIndex - 1;

        ListOnDisk results = new ListOnDisk();
        int size = sourceTable.e();
        try {
            for (Iterable<Object> expandedRow : sourceTable.d()) {
                if(progress.setProgress(results.size(), size)) {
                    throw new DocumentOperationException.Canceled();
                }
                List<Object> resultsRow = Lists.newArrayList(expandedRow);
                String originalRegion = getCellValue(expandedRow, uniqueRegionColIdx).toString();
                // Regions with no cluster in this document, such as rows skipped for an empty ID,
                // get a null ID and an empty primary sequence.
                InexactClusterer.Cluster cluster = clusters.clustersByRegion.get(originalRegion);
                Integer name = cluster != null ? cluster.getClusterId() : null;
                String region = cluster != null ? cluster.getPrimarySequence() : "";
                if(clusterNameColIndex >= 0) {
                    resultsRow.set(clusterIndexColIndex, name);
                    resultsRow.set(clusterNameColIndex, region);
                } else {
                    // Inserting the region first and then the ID at the same position leaves the
                    // ID before the name. Example: with headers Name, Sequence Length, CDR3 the
                    // position is 2, and a row becomes Name, length, ID, primary, CDR3.
                    resultsRow.add(afterPosition, region);
                    resultsRow.add(afterPosition, name);
                }
                results.a(resultsRow);
            }
            results.a();
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }

        // A new list, so inserting fields does not change the source table's field list.
        List<DocumentField> destFields = new ArrayList<DocumentField>(sourceFields);

        List<Integer> newHeaderWidths;
        // The width list must match the column count, so a source that is not a general table gets
        // a zero width for each header.
        if(sourceTable instanceof GeneralTableDocument) {
            newHeaderWidths = new ArrayList<Integer>(((GeneralTableDocument) sourceTable).i());
        } else {
            newHeaderWidths = sourceTable.b().stream().map(header -> 0).collect(Collectors.toCollection(ArrayList::new));
        }

        /*
        Add the new fields and the default widths for them
         */
        if(clusterNameColIndex < 0) {
            destFields.add(afterPosition, DocumentField.createStringField(tableNamePrefix, "", tableNamePrefix));
            destFields.add(afterPosition, DocumentField.createIntegerField(tableNamePrefix + " ID", "", tableNamePrefix + " ID"));
            newHeaderWidths.add(afterPosition, 150);
            newHeaderWidths.add(afterPosition, 150);
        }


        BiologicsTableMetaData.AnalysisType analysisType = getAnalysisType(sourceTable);
        List<String> chainNames = getChainNames(sourceTable);
        // The new table keeps the source's analysis type and chain names and is named as the
        // overview table it replaces.
        BiologicsTableMetaData newTableMetaData = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.AllSequences, analysisType, "All Sequences", "Overview#All Sequences", chainNames);
        BiologicsGeneralTableDocument newOverview = new BiologicsGeneralTableDocument(newTableMetaData, destFields, newHeaderWidths, null, 0, results, false);

        SingleTableDocument.AssociatedSequences associatedSequences = sourceTable.j();
        if(associatedSequences != null) {
            newOverview.a(associatedSequences);
        }

        return newOverview;
    }

    private static BiologicsTableMetaData.AnalysisType getAnalysisType(SingleTableDocument table) {
        BiologicsTableMetaData metaData = BiologicsTableMetaData.getMetaData(table);
        return metaData != null ? metaData.getAnalysisType() : BiologicsTableMetaData.AnalysisType.AntibodyAnnotator;
    }

    public static List<String> getChainNames(SingleTableDocument overviewTable) {
        BiologicsTableMetaData metaData = BiologicsTableMetaData.getMetaData(overviewTable);
        return metaData != null ? metaData.getChainNamesPossiblyPresent() : Collections.<String>emptyList();
    }

    /**
     * Walks the row's iterator to the requested column, which costs one step for each preceding
     * cell on every call. A negative index returns the first cell.
     */
    private static Object getCellValue(Iterable<Object> row, int columnIndex) {
        Iterator<Object> iterator = row.iterator();
        for (int i = columnIndex; i > 0; i--) {
            iterator.next();
        }
        return iterator.next();
    }

    /**
     * Builds one index list per cluster by walking every row of the document, so regions must be
     * row-aligned, which is why skipped rows remain in them. Cluster IDs serve as 1-based
     * positions, so a cluster with ID k must sit at position k-1 of clusters.clusters. Rows whose
     * region has no cluster add nothing.
     */
    private static SingleTableDocument.AssociatedSequences mergeAssociatedSequences(InexactClusterer.ClusteringResult clusters, SingleTableDocument.AssociatedSequences sequences, List<String> regions) {
        List<IntList.Array> newAssociatedMap = new ArrayList<IntList.Array>();
        for (InexactClusterer.Cluster cluster : clusters.clusters) {
             newAssociatedMap.add(new IntList.Array(cluster.getSequenceCount()));
        }
        for (int row = 0; row < regions.size(); row++) {
            String regionSequence = regions.get(row);
            InexactClusterer.Cluster cluster = clusters.clustersByRegion.get(regionSequence);
            if(cluster != null) {
                IntList.Array currentMap = newAssociatedMap.get(cluster.getClusterId() - 1);
                IntList associatedIndicies = sequences.a(row, -1);
                currentMap.addAll(associatedIndicies);
            }
        }
        return SingleTableDocument.AssociatedSequences.a(new ArrayList<IntList>(newAssociatedMap));
    }

    private static NextgenBiologicsSummary createSummary(InexactClusterer.ClusteringResult clusters, BiologicsTableMetaData tableMetaData, SingleTableDocument.AssociatedSequences associatedSequences, List<String> regions, String clusteringRunUUID) throws DocumentOperationException {
        List<InexactClusterer.Cluster> orderedByFreqClusters = clusters.clusters;
        // The total is the sum of cluster sizes, so rows left out of clustering do not count
        // toward the percentages.
        int totalSequences = countSequences(orderedByFreqClusters);
        List<NextgenBiologicsSummary.SingleCluster> clusterList = new ArrayList<NextgenBiologicsSummary.SingleCluster>();
        for (InexactClusterer.Cluster cluster : orderedByFreqClusters) {
            NextgenBiologicsSummary.SingleCluster toAdd = new NextgenBiologicsSummary.SingleCluster(cluster.getPrimarySequence(), cluster.getSequenceCount(), cluster.getClusterId());
            toAdd.withoutStopCodonCount = cluster.getWithoutStopCodonCount();
            toAdd.inFrameCount = cluster.getInFrameCount();
            toAdd.fullyAnnotatedCount = cluster.getFullyAnnotatedCount();
            toAdd.rowValues = clusterRowValues(totalSequences, cluster);
            toAdd.applyFilters(false, false, false);
            clusterList.add(toAdd);
        }
        NextgenBiologicsSummary summary;
        try {
            summary = new NextgenBiologicsSummary(tableMetaData.getDisplayName(), tableMetaData, clusterList, totalSequences);
            // The keys of the first cluster's row values are passed on here in clusterRowValues
            // order; nothing is passed when there are no clusters.
            if(clusterList.size() > 0) {
                summary.b(new ArrayList<String>(clusterList.get(0).rowValues.keySet()));
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        // Associated sequences are merged only when the overview table had them.
        if(associatedSequences != null) {
            SingleTableDocument.AssociatedSequences summaryAssociatedSequences = mergeAssociatedSequences(clusters, associatedSequences, regions);
            summary.a(summaryAssociatedSequences);
        }

        /*
        The summary already contains a row for every cluster.
         */
        summary.setFieldValue("allRowsIncluded", "true");
        // Stamps the run UUID shared by every summary from this call.
        summary.setFieldValue(CLUSTERING_RUN_UUID_FIELD, clusteringRunUUID);
        return summary;
    }

    /**
     * Adds up each cluster's sequence count; an empty list gives 0.
     */
    public static int countSequences(List<InexactClusterer.Cluster> clusters) {
        int totalSequences = 0;
        for (InexactClusterer.Cluster cluster : clusters) {
            totalSequences += cluster.getSequenceCount();
        }
        return totalSequences;
    }

    /**
     * Row values keyed by the header constants, in insertion order. The primary frequency is a
     * percentage of sequencesInTable with two decimals: 25 of 200 gives "12.50". A primary
     * sequence missing from the frequency map counts as 0.
     */
    public static LinkedHashMap<String, String> clusterRowValues(int sequencesInTable, InexactClusterer.Cluster cluster) {
        LinkedHashMap<String, String> toReturn = new LinkedHashMap<String, String>();
        Integer primarySequenceFrequency = cluster.getSequenceFrequencies().get(cluster.getPrimarySequence());
        if (primarySequenceFrequency == null) {
            primarySequenceFrequency = 0;
        }
        toReturn.put(PRIMARY_SEQUENCE_FREQUENCY_HEADER, String.format("%1.2f", 100.0 * primarySequenceFrequency.intValue() / sequencesInTable));
        toReturn.put(UNIQUE_HEADER, ""+cluster.getUniqueCount());
        toReturn.put(EVENNESS_HEADER, cluster.getEvenness());
        toReturn.put(CLUSTER_CONTENTS_PERCENT_HEADER, cluster.getContents(true));
        toReturn.put(CLUSTER_CONTENTS_HEADER, cluster.getContents(false));
        return toReturn;
    }
}
