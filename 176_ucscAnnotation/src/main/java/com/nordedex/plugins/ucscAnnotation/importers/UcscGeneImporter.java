/*
 * Reads UCSC gene files as a gene-prediction import with the type given by its factory. It differs
 * from its parent only by reporting index 11 under the name of column 10.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.bedimporter.BedParser;
import com.nordedex.utilities.ImportContext;

import java.util.Collection;

class UcscGeneImporter extends GenePredImporter {

    /**
     * The factory that created this importer.
     */
    final UcscGeneImporterFactory owner;

    UcscGeneImporter(UcscGeneImporterFactory owner, BedParser parser, Collection files, ImportContext context, int type) throws DocumentImportException {
        super(parser, files, context, type);
        this.owner = owner;
    }

    // column 11 is looked up as column 10
    @Override
    protected String getColumnName(int index) {
        // All other indices reach the parent unchanged, so indices 10 and 11 resolve to the same
        // column name.
        if(index == 11) {
            index = 10;
        }
        return super.getColumnName(index);
    }
}
