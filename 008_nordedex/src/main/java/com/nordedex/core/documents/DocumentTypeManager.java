/*
 * Keeps a static registry that maps human-readable document type names to the classes that
 * represent them, plus an optional icon per class. A static initializer seeds ten built-in types
 * without icons. add(DocumentType) registers more types and records their icons. getAll and
 * getNames read the name map, and getIcon reads the icon map. All state is static and shared by
 * every caller.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.core.Icons;
import com.nordedex.geneious.publicapi.documents.JournalArticle;
import com.nordedex.geneious.publicapi.documents.PhylogenyDocument;
import com.nordedex.geneious.publicapi.documents.Publication;
import com.nordedex.geneious.publicapi.documents.TaxonomyDocument;
import com.nordedex.geneious.publicapi.documents.TreeDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.sequence.AminoAcidSequence;
import com.nordedex.geneious.publicapi.sequence.NucleotideSequence;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.geneious.publicapi.sequence.structure.MolecularStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages all the knowledge of the different Document types that are known.  These are stored as Strings,
 * e.g. "Nucleotide Sequence" and are mapped to the classes representing them, NucleotideSequence.class.
 */
public class DocumentTypeManager {
    /**
     * Maps name to class. A repeated name replaces the earlier class, while one class may be
     * stored under several names.
     */
    private static Map all = new HashMap();
    /**
     * Cached read-only view of all. Every add clears it, and the next getAll rebuilds it.
     */
    private static Map forGetter = null;

    /**
     * Maps class to Icons. Only add(DocumentType) fills it, and only when the type supplies an
     * icon.
     */
    private static Map documentIcons = new HashMap();

    //init the map
    static {
        add(Sequence.class, "Sequence");
        add(NucleotideSequence.class, "Nucleotide Sequence");
        add(AminoAcidSequence.class, "Amino Acid Sequence");
        add(MolecularStructure.class, "3D structure");
        add(SequenceAlignment.class, "Alignment");
        add(TreeDocument.class, "Tree");
        add(PhylogenyDocument.class, "Phylogeny");
        add(TaxonomyDocument.class, "Taxonomy");
        add(JournalArticle.class, "Article");
        add(Publication.class, "Publication");
    }

    /**
     * Icons are keyed by class, so registering a second type with an icon for the same class
     * replaces the first icon.
     */
    public static void add(DocumentType docType) {
        add(docType.classOfDocument, docType.humanReadableName);
        if(docType.documentIcon != null) {
            documentIcons.put(docType.classOfDocument, docType.documentIcon);
        }
    }

    private static void add(Class docType, String s) {
        all.put(s, docType);
        forGetter = null;
    }

    /**
     * The returned map is a view over all, so callers can't modify it but do see later
     * registrations.
     */
    public static Map getAll() {
        if(forGetter == null) {
            forGetter = Collections.unmodifiableMap(all);
        }
        return forGetter;
    }

    /**
     * Builds a new array on each call, sorted ignoring case.
     */
    public static String[] getNames() {
        List n = new ArrayList(all.keySet());
        Collections.sort(n, String.CASE_INSENSITIVE_ORDER);
        return (String[]) n.toArray(new String[0]);
    }

    /**
     * Returns null for a class with no registered icon, which includes each of the ten built-in
     * types unless it is added again with one.
     */
    public static Icons getIcon(Class documentClass) {
        return (Icons) documentIcons.get(documentClass);
    }
}
