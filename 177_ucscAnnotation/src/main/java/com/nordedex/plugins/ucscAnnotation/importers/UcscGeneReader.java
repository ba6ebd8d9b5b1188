/*
 * Reads a UCSC gene row as a GenePredRow, with requests for column 11 served from column 10.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.utilities.u;

import java.util.Collection;

class UcscGeneReader extends GenePredRow {

    final GeneReaderFactory factory;

    UcscGeneReader(GeneReaderFactory factory, com.nordedex.plugins.bedimporter.i bedImporter, Collection<String> existingNames,
                   u reader, int offset) {
        super(bedImporter, existingNames, reader, offset);
        this.factory = factory;
    }

    @Override
    protected String getColumn(int i) {
        // With offset 0 and twelve cells read, the name from a_5 and the identifier qualifier both
        // come from cells[10].
        if(i == 11) {
            i = 10;
        }
        return super.getColumn(i);
    }
}
