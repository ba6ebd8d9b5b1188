/*
 * Groups several single-table documents and combines the biologics metadata attached to each
 * table. The chain-name and analysis-type methods walk getTables() in order and skip any table for
 * which BiologicsTableMetaData.getMetaData returns null. Names of newly added tables and columns
 * are stored as document field values under private keys and read back through matching getter and
 * setter pairs.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AntibodyAnnotatorDocument extends MultipleTableDocument {

    public static final String IS_GENE_CLUSTER = "isGeneCluster";
    public static final String CLUSTERED_REGIONS = "clusteredRegions";
    public static final String INEXACT_CLUSTER_PERCENT = "inexactClusterPercent";
    public static final String VALUE_TYPE = "valueType";
    public static final String VALUE_TYPE_NUCLEOTIDE = "nucleotide";
    public static final String VALUE_TYPE_PROTEIN = "protein";
    public static final String VALUE_TYPES_GENE = "gene";
    public static final String VALUE_TYPE_NAME = "name";
    public static final String VALUE_TYPE_MIXED = "mixed";

    /**
     * Keys for the stored field values; each getter must read the same key its setter writes.
     */
    private static final String NEWLY_ADDED_TABLES = "newlyAddedTables";
    private static final String NEWLY_ADDED_COLUMNS = "newlyAddedColumns";

    public AntibodyAnnotatorDocument(String description, List<SingleTableDocument> tables, String selectedTableName) {
        super(description, tables, selectedTableName, "Region:", "Table:");
    }

    public AntibodyAnnotatorDocument() {

    }

    /**
     * Collects into a LinkedHashSet so names shared by several tables appear once, in first-seen
     * order: tables giving [H, L] then [L, K] yield [H, L, K]; with no metadata the list is empty.
     */
    public List<String> getChainNamesPossiblyPresent() {
        Set<String> chainNames = new LinkedHashSet<String>();
        for(SingleTableDocument table : getTables()) {
            BiologicsTableMetaData meta = BiologicsTableMetaData.getMetaData(table);
            if(meta != null) {
                chainNames.addAll(meta.getChainNamesPossiblyPresent());
            }
        }
        return new ArrayList<>(chainNames);
    }

    public void setAllTablesAnalysisType(BiologicsTableMetaData.AnalysisType analysisType) {
        for(SingleTableDocument table : getTables()) {
            BiologicsTableMetaData meta = BiologicsTableMetaData.getMetaData(table);
            if(meta != null) {
                meta.setAnalysisType(analysisType);
            }
        }
    }

    /**
     * Returns the first non-null type in table order without checking the rest, so tables with
     * differing types report only the first; null when no table has one.
     */
    public BiologicsTableMetaData.AnalysisType getAnalysisType() {
        for(SingleTableDocument table : getTables()) {
            BiologicsTableMetaData meta = BiologicsTableMetaData.getMetaData(table);
            if(meta != null && meta.getAnalysisType() != null) {
                return meta.getAnalysisType();
            }
        }
        return null;
    }

    /**
     * Only the List part of this cast is checked at runtime; element types are not.
     */
    public List<String> getNewlyAddedTableNames() {
        return (List<String>)getFieldValue(NEWLY_ADDED_TABLES);
    }

    public void setNewlyAddedTableNames(List<String> newlyAddedTables) {
        setFieldValue(NEWLY_ADDED_TABLES, newlyAddedTables);
    }

    public Map<String,List<String>> getNewlyAddedColumnsInExistingTables() {
        return (Map<String,List<String>>)getFieldValue(NEWLY_ADDED_COLUMNS);
    }

    public void setNewlyAddedColumnsInExistingTables(Map<String,List<String>> newlyAddedColumns) {
        setFieldValue(NEWLY_ADDED_COLUMNS, newlyAddedColumns);
    }
}
