/*
 * Registers Vector NTI support as a plugin by supplying descriptive metadata, two document
 * operations (a database import and a point ligation operation) and four file importers for
 * sequences, alignments, contigs and aggregate archives.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter.VectorNtiAlignmentImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.alignmentimporter.VectorNtiContigImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.DatabaseImportOperation;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.VectorNtiAggregateArchiveImporter;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter.VectorNtiSequenceImporter;
import com.nordedex.plugins.pointligation.PointLigationOperation;

public class VectorNtiImporterPlugin extends NordedexGeneiousPlugin {

    private static final String VECTOR_NTI_NAME = "Vector NTI";
    /**
     * Passed as the identifier of the point ligation operation built in getDocumentOperations.
     */
    public static final String POINT_LIGATION_ID = "PointLigation";

    // Get description
    @Override
    public String getDescription() {
        return "Provides Vector NTI import";
    }


    // Get short name of plugin
    public String getName() {
        return "Vector NTI importer";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds new operation instances on every call; the ligation operation's label becomes
        // "Vector NTI Operation".
        return new DocumentOperation[]{new DatabaseImportOperation(), new PointLigationOperation(VECTOR_NTI_NAME + " Operation", POINT_LIGATION_ID)};
    }

    // Get version of plugin
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum is a string with a minor part, while the maximum below is an int holding
        // only the major number.
        return "4.818";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    // Return DocumentFileImporters supplied by this plugin
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Delegates to the static method so the same importer list can be obtained without a
        // plugin instance.
        return getFileImporters();
    }

    public static DocumentFileImporter[] getFileImporters() {
        // Returns a new array with new importer instances on each call.
        return new DocumentFileImporter[]{
                new VectorNtiSequenceImporter(),
                new VectorNtiAlignmentImporter(),
                new VectorNtiContigImporter(),
                new VectorNtiAggregateArchiveImporter()
        };
    }
}
