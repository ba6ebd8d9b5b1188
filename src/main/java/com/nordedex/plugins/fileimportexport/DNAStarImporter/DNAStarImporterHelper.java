/*
 * Declares an empty class that is visible only within this package.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

class DNAStarImporterHelper {

    }
