package com.nordedex.geneious.publicapi.documents.types;

import java.util.List;

import jebl.evolution.trees.Tree;

/**
 * A {@link SameTaxaTreesDocument} whose trees can be replaced, e.g. after the user reroots them in the viewer.
 */
public interface EditableSameTaxaTreesDocument extends SameTaxaTreesDocument {

    /**
     * @param trees the new trees, over the same taxa as before
     */
    void setTrees(List<? extends Tree> trees);
}
