package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers only. The private constructor stops instances.
 */
public class OligoDocumentSearch {
    /**
     * One shared cache of oligo documents, created when the class loads.
     */
    private static DocumentSearchCache<OligoSequenceDocument> oligoSearchCache = DocumentSearchCache.getDocumentSearchCacheFor(DocumentType.OLIGO_DOC_TYPE);

    public static DocumentSearchCache<OligoSequenceDocument> getOligoSearchCache() {
        return oligoSearchCache;
    }

    private OligoDocumentSearch() {
    }


    /**
     * Gets a list of options for oligos that are present in the local database.  If the contents of the
     * local database is not known, returns null;
     *
     * @return a list of {@link ExistingOligoOptionValue}
     *         or null if the contents of the local database is not currently known.
     */
    public static List<ExistingOligoOptionValue> getExistingOligoOptions() {
        // Null means "not yet known". An empty list means the whole database was searched and no
        // oligo option was built.
        if (!oligoSearchCache.hasSearchedEntireDatabase()) {
            return null;  //entire database not searched yet
        }
        List<AnnotatedPluginDocument> docs = oligoSearchCache.getDocuments();
        List<ExistingOligoOptionValue> options = new ArrayList<ExistingOligoOptionValue>();
        for (AnnotatedPluginDocument doc : docs) {
            addExistingOligoOption(options, doc);
        }
        return options;
    }

    /**
     * Appends to the caller's list. Documents for which create returns null are skipped.
     */
    public static void addExistingOligoOption(List<ExistingOligoOptionValue> options, AnnotatedPluginDocument doc) {
        try {
            ExistingOligoOptionValue oligo = ExistingOligoOptionValue.create(doc.getName(), new AnnotatedDocumentWrapper(doc), null);
            if (oligo != null) {
                options.add(oligo);
            }
        } catch (DocumentOperationException e) {
            // Fails only with assertions enabled. Otherwise the document is skipped without
            // notice.
            assert false; //should never happen
        }
    }
}
