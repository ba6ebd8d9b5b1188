/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.nordedex.geneious.common.documents;

class QueryCentricAlignmentBuilderHelper {

}
