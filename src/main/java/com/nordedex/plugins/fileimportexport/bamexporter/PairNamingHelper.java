/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

class PairNamingHelper {

}
