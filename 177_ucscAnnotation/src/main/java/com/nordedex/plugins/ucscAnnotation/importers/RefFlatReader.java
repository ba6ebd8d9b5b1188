/*
 * Reads a refFlat row the way GenePredRow does, except that column 11 is redirected to the first
 * raw cell, which other indexes skip.
 */
package com.nordedex.plugins.ucscAnnotation.importers;

import com.nordedex.utilities.u;

import java.util.Collection;

class RefFlatReader extends GenePredRow {

    final RefFlatReaderFactory factory;

    RefFlatReader(RefFlatReaderFactory factory, com.nordedex.plugins.bedimporter.i bedImporter, Collection<String> existingNames,
                  u reader, int offset) {
        super(bedImporter, existingNames, reader, offset);
        this.factory = factory;
    }

    @Override
    protected String getColumn(int i) {
        // With the factory's offset of 1, getColumn(11) becomes cells[-1 + 1], which is cells[0].
        if(i == 11) {
            i = -1;
        }
        return super.getColumn(i);
    }
}
