/*
 * Holds shared names for the biologics tables: document fields, table names built from a "#"
 * separator, hidden property keys and the labels used for unknown results.
 * copyHiddenPropertiesForClusteringWithoutAnnotating walks the fixed list of hidden keys and
 * copies each value from one sequence list document to another. isUnknown strips an optional
 * prefix up to the first dash and checks the rest against the unknown labels. Every member is
 * static, and the only state is static final values, so callers need no instance and no call
 * order.
 */
package com.nordedex.geneious.privateApi.biologics;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.util.List;

/**
 * Has only static members and is used through the class name, never as an object.
 */
public class BiologicsTableConstants {
    public static final DocumentField HAS_DATA_FOR_FAB_AND_MAB_PROTEIN_STATISTICS_FIELD = DocumentField.createBooleanField("hasDataForFabAndMabProteinStatistics", "", "hasDataForFabAndMabProteinStatistics", false, false);
    public static final DocumentField NUMBER_OF_BARCODES = DocumentField.createIntegerField("Number of Barcodes", "", "numberOfBarcodes", false, false);

    public static final String CHAIN_NAME_SEPARATOR = ": ";
    public static final String TABLE_SEPARATOR = "#";
    /**
     * Table names are built by joining strings with TABLE_SEPARATOR, so CLUSTERS_TABLE_NAME is
     * "#Clusters" and GENES_TABLE_NAME is "#Genes".
     */
    public static final String CLUSTERS_TABLE_NAME = TABLE_SEPARATOR + "Clusters";
    public static final String GENES_TABLE_NAME = TABLE_SEPARATOR + "Genes";
    public static final String OVERVIEW_NAME = "Overview";
    public static final String OVERVIEW_PREFIX = OVERVIEW_NAME + TABLE_SEPARATOR;
    public static final String ALL_SEQUENCES_SUFFIX = "All Sequences";
    public static final String CHAIN_COMBINATIONS_SUFFIX = "Chain Combinations";

    /**
     * The overview tables join OVERVIEW_PREFIX with a suffix, giving "Overview#All Sequences" and
     * "Overview#Chain Combinations".
     */
    public static final String ALL_SEQUENCES_TABLE = OVERVIEW_PREFIX + ALL_SEQUENCES_SUFFIX;
    public static final String CHAIN_COMBINATIONS_TABLE = OVERVIEW_PREFIX + CHAIN_COMBINATIONS_SUFFIX;



    public static final DocumentField NON_GENE_DATABASE_FIELD = DocumentField.createBooleanField("isNonGeneDatabase", "", "isNonGeneDatabase", false, false);
    public static final DocumentField DATABASE_NAME_FIELD = DocumentField.createStringField("biologicsDatabaseName", "", "biologicsDatabaseName", false, false);

    public static final DocumentField COMBINED_DATA_SETS = DocumentField.createBooleanField("Combined Data Sets", "Whether several data sets were analysed together, giving one row per clone with a count column per data set", "biologicsCombinedDataSets", false, false);
    public static final DocumentField COMPARED_DATA_SETS = DocumentField.createBooleanField("Compared Data Sets", "Whether the combined data sets were also compared against each other", "biologicsComparedDataSets", false, false);
    public static final DocumentField COMBINED_DATA_SET_NAMES = DocumentField.createStringField("Combined Data Set Names", "The names of the data sets that were analysed together, in the order their per-data-set columns appear, encoded with StringUtilities.listToString", "biologicsCombinedDataSetNames", false, false);

    /**
     * These keys are used as field codes, and most of them also appear in HIDDEN_PROPERTY_FIELDS,
     * which is the list the copy method reads.
     */
    public static final String SOURCE_HAD_PAIRED_READS = "biologics_sourceHadPairedReads";
    public static final String SOURCE_HAD_UNPAIRED_READS = "biologics_sourceHadUnPairedReads";
    public static final String LIABILITY_OPTIONS = "biologics_liabilityOptions";
    public static final String FEATURE_TYPES = "biologics_featureTypes";
    public static final String NON_DATABASE_OPTIONS = "biologics_nonDatabaseOptions";
    public static final String UNPAIRED_READS_CHAIN = "biologics_unpairedReadsChain";
    public static final String CHAINS_FOUND = "biologics_chainsFound";
    public static final String IS_PROTEIN_DATABASE = "biologics_isProteinDatabase";
    public static final String DATABASE_TYPE = "biologics_databaseType";
    public static final String IS_FIND_GENES = "biologics_findGenes";
    public static final String ANNOTATION_OPERATION_TYPE = "biologics_operationType";
    public static final String HAS_BEFORE_COLLAPSING_FREQUENCIES = "biologics_hasBeforeCollapsingFrequencies";
    public static final String USE_BEFORE_COLLAPSING_FREQUENCIES = "biologics_useBeforeCollapsingFrequencies";
    public static final String COMPARISON_PARAMETERS = "biologics_comparisonParameters";
    public static final String COMPARISON_NORMALIZATION = "biologics_comparisonNormalization";
    public static final String IS_GENERIC_NON_ANTIBODY_SEQUENCE = "biologics_isGenericNonAntibodySequence";
    public static final String ADDED_FULL_SEQUENCE_ANNOTATIONS = "biologics_addedFullSequenceAnnotations";
    public static final String HAS_DATABASE = "biologics_hasDatabase";
    public static final String HAS_LINKER_DATABASE = "biologics_hasLinkerDatabase";
    /**
     * This is the only key here without the "biologics_" prefix, and it is not in
     * HIDDEN_PROPERTY_FIELDS, so the copy method never carries it over.
     */
    public static final String DO_NOT_PREFIX = "DO_NOT_PREFIX_THIS_FIELD_SHARED_BETWEEN_HEAVY_AND_LIGHT_CHAINS";
    public static final String POST_ANNOTATION_AFTER_FILTER_BY_COUNT = "biologics_postAnnotationAfterFilterByCount";
    public static final String POST_ANNOTATION_AFTER_FILTER_BY_COUNT_AND_ANNOTATION = "biologics_postAnnotationAfterFilterByCountAndAnnotation";



    public static final String UNKNOWN = "Unknown";
    /**
     * UNKNOWN_CHAIN, UNKNOWN_GENE and UNKNOWN_COMBINATION all hold the same string, "Unknown", so
     * a check against any one of them matches the same values.
     */
    public static final String UNKNOWN_CHAIN = UNKNOWN;
    public static final String UNKNOWN_GENE = UNKNOWN;
    public static final String UNKNOWN_COMBINATION = UNKNOWN;
    /**
     * The "! " prefix marks the specific reasons below. It is private, so other code reaches it
     * only through the derived constants, such as "! Frame Shift".
     */
    private static final String UNKNOWN_PREFIX = "! ";
    public static final String UNKNOWN_NO_DATABASE_MATCH = UNKNOWN_PREFIX + "No Database Match";
    public static final String UNKNOWN_CONFLICT = UNKNOWN_PREFIX + "Conflict";
    public static final String UNKNOWN_NOT_FOUND = UNKNOWN_PREFIX + "Not Found";
    public static final String UNKNOWN_TRUNCATED_INTERNAL = UNKNOWN_PREFIX + "Partially Found";
    public static final String UNKNOWN_TRUNCATED_SEQUENCE = UNKNOWN_PREFIX + "Truncated Sequence";
    public static final String UNKNOWN_NOT_PRESENT = UNKNOWN_PREFIX + "Not Present";
    public static final String UNKNOWN_NOT_MULTIPLE_OF_3 = UNKNOWN_PREFIX + "Length Not Multiple of 3";;
    public static final String UNKNOWN_FRAME_SHIFT = UNKNOWN_PREFIX + "Frame Shift";
    public static final String UNKNOWN_ENTIRE_CHAIN_NOT_FOUND = UNKNOWN_PREFIX + "Entire Chain Not Found";

    /**
     * The list is fixed by List.of and is the full set of codes the copy method carries over. A
     * new hidden key is copied only once it is added here, and the order here is the order of the
     * copy.
     */
    private static final List<String> HIDDEN_PROPERTY_FIELDS = List.of(
            POST_ANNOTATION_AFTER_FILTER_BY_COUNT,
            POST_ANNOTATION_AFTER_FILTER_BY_COUNT_AND_ANNOTATION,
            SOURCE_HAD_PAIRED_READS,
            SOURCE_HAD_UNPAIRED_READS,
            LIABILITY_OPTIONS,
            UNPAIRED_READS_CHAIN,
            CHAINS_FOUND,
            FEATURE_TYPES,
            NON_DATABASE_OPTIONS,
            ADDED_FULL_SEQUENCE_ANNOTATIONS,
            IS_PROTEIN_DATABASE,
            DATABASE_TYPE,
            IS_FIND_GENES,
            ANNOTATION_OPERATION_TYPE,
            HAS_BEFORE_COLLAPSING_FREQUENCIES,
            USE_BEFORE_COLLAPSING_FREQUENCIES,
            COMPARISON_PARAMETERS,
            COMPARISON_NORMALIZATION,
            HAS_DATABASE,
            HAS_LINKER_DATABASE,
            IS_GENERIC_NON_ANTIBODY_SEQUENCE
    );

    /**
     * Does nothing unless the source is a DefaultSequenceListDocument: any other type, or null,
     * fails the instanceof check. In that case the destination is never touched, not even
     * dereferenced.
     */
    public static void copyHiddenPropertiesForClusteringWithoutAnnotating(SequenceListDocument sourceDocumentAssociatedSequences, DefaultSequenceListDocument destinationDocument) {
        if(sourceDocumentAssociatedSequences instanceof DefaultSequenceListDocument) {
            DefaultSequenceListDocument defaultSequenceListDocument = (DefaultSequenceListDocument)sourceDocumentAssociatedSequences;
            for (String fieldCode : HIDDEN_PROPERTY_FIELDS) {
                // Each value is passed on exactly as read from the source, with no check that the
                // source holds a value for that code.
                destinationDocument.setFieldValue(fieldCode, defaultSequenceListDocument.getFieldValue(fieldCode));
            }
        }
    }

    /**
     * A null resultString throws a NullPointerException at indexOf.
     */
    public static boolean isUnknown(String resultString) {
        int indexOfDash = resultString.indexOf('-'); //only the part after the first dash is compared
        // The test is greater than zero, so a dash in the very first position is not stripped. For
        // example, "IGHV-Unknown" becomes "Unknown" and returns true, while "-Unknown" is kept
        // whole and returns false. "IGHV1-2" is reduced to "2", which returns false.
        if(indexOfDash > 0) {
            resultString = resultString.substring(indexOfDash + 1);
        }
        // Only the Conflict label is compared case-insensitively: "! conflict" matches, but
        // "unknown" does not match "Unknown". Labels without a dash, such as "! Not Present", are
        // compared whole.
        return resultString.equals(UNKNOWN) ||
                resultString.equals(UNKNOWN_CHAIN) ||
                resultString.equals(UNKNOWN_COMBINATION) ||
                resultString.equals(UNKNOWN_GENE) ||
                resultString.equals(UNKNOWN_ENTIRE_CHAIN_NOT_FOUND) ||
                resultString.equals(UNKNOWN_FRAME_SHIFT) ||
                resultString.equals(UNKNOWN_TRUNCATED_SEQUENCE) ||
                resultString.equals(UNKNOWN_TRUNCATED_INTERNAL) ||
                resultString.equals(UNKNOWN_NOT_FOUND) ||
                resultString.equals(UNKNOWN_NOT_PRESENT) ||
                resultString.equalsIgnoreCase(UNKNOWN_CONFLICT) ||
                resultString.equals(UNKNOWN_NOT_MULTIPLE_OF_3);
    }

    /**
     * These are plain labels, without the "biologics_" prefix the hidden keys use, and no code in
     * this class reads them.
     */
    public static final String START_RELATIVE_TO_IMGT = "Start Position Relative To IMGT";
    public static final String END_RELATIVE_TO_IMGT = "End Position Relative To IMGT";
}
