package com.nordedex.geneious.publicapi.documents.types;

import java.util.List;

import jebl.evolution.trees.Tree;

/**
 * A document holding one or more trees over the same taxa, e.g. the trees of a bootstrap analysis.
 */
public interface SameTaxaTreesDocument extends TreeDocument {

    /**
     * @return the trees, at least one
     */
    List<? extends Tree> getTrees();
}
