/*
 * Reads refFlat files as a gene-prediction import with the type given by its factory. It differs
 * from its parent only in which column name it reports for index 11.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.BedParser;
import com.nordedex.utilities.ImportContext;

import java.util.Collection;

class RefFlatImporter extends GenePredImporter {

    /**
     * The factory that created this importer.
     */
    final RefFlatImporterFactory owner;

    RefFlatImporter(RefFlatImporterFactory owner, BedParser parser, Collection files, ImportContext context, int type) throws DocumentImportException {
        super(parser, files, context, type);
        this.owner = owner;
    }

    // column 11 is looked up as -1
    @Override
    protected String getColumnName(int index) {
        // Every other index reaches the parent unchanged.
        if(index == 11) {
            index = -1;
        } 
        return super.getColumnName(index);
    }
}
