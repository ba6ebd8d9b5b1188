package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import java.util.Date;
import java.util.List;

import jebl.evolution.trees.Tree;
import jebl.evolution.trees.Utils;

import org.jdom.Element;

/**
 * Document holding several trees over the same taxa, e.g. the trees of one nexus trees block or of a
 * bootstrap analysis. Stored in XML as {@link DefaultTreeDocument} stores its trees.
 */
public class DefaultSameTaxaTreesDocument extends DefaultTreeDocument {

    /**
     * For restoring from XML through {@link #fromXML(Element)}.
     */
    public DefaultSameTaxaTreesDocument() {
    }

    public DefaultSameTaxaTreesDocument(Element element) throws XMLSerializationException {
        super(element);
    }

    /**
     * @param trees the trees, at least one, all over the same taxa
     * @param name the document name
     * @param created the creation date, or null for now
     * @throws IllegalArgumentException if there are no trees or they are not all over the same taxa
     */
    public DefaultSameTaxaTreesDocument(List<? extends Tree> trees, String name, Date created) {
        super(firstOfSameTaxa(trees), name, null, created);
        setTrees(trees);
    }

    private static Tree firstOfSameTaxa(List<? extends Tree> trees) {
        if (trees == null || trees.isEmpty()) {
            throw new IllegalArgumentException("No trees");
        }
        Utils.assertAllTreesHaveTheSameTaxa(trees);
        return trees.get(0);
    }
}
