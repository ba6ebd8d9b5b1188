/*
 * A structure document type that adds nothing to what DefaultMolecularStructureDocument provides.
 */
package com.nordedex.geneious.publicapi.sequence.structure;

public class NwoDocument extends DefaultMolecularStructureDocument
{
}
