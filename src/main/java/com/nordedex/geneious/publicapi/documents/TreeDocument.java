/*
 * Declares one accessor that returns a single rooted tree.
 */
package com.nordedex.geneious.publicapi.documents;

import jebl.evolution.trees.RootedTree;

public interface TreeDocument {

    RootedTree getTree();

}
