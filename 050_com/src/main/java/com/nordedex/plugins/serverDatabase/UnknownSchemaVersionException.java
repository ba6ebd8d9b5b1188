/*
 * Unchecked error naming the tables missing from a database. The message joins their names, and
 * the field is a read-only view, so later changes to the caller's list still show through.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.Collections;
import java.util.List;

class UnknownSchemaVersionException extends IllegalStateException {
    final List<String> namesOfMissingTables;

    UnknownSchemaVersionException(List<String> namesOfMissingTables) {
        super("Unknown schema: Tables " + StringUtilities.humanJoin(namesOfMissingTables) + " are missing from the database.");
        this.namesOfMissingTables = Collections.unmodifiableList(namesOfMissingTables);
    }
}
