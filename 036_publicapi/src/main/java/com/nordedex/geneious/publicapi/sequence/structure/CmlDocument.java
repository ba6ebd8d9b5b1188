package com.nordedex.geneious.publicapi.sequence.structure;

/**
 * TODO: implement this
 */
public class CmlDocument extends DefaultMolecularStructureDocument
{

}
