/*
 * Keeps one shared cache of restriction enzymes from enzyme set documents, and supplies the option
 * values for choosing an enzyme set. The private constructor registers a listener with the
 * document search cache. Whenever documents are updated, that listener rebuilds the combined
 * EnzymeSet and a map keyed by name, then points both fields at the new objects. Until the
 * listener first runs, getAllEnzymes returns a placeholder set named "Uninitialized". The
 * getGeneiousEnzymes method in RestrictionEnzymeDuplicationHandler throws if this set is empty.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.q;
import com.nordedex.geneious.privateApi.DocumentOption;
import com.nordedex.geneious.privateApi.DocumentOptionValue;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public class EnzymeSetDocumentCache extends DocumentOption.DocumentCache<EnzymeSetDocument, EnzymeSetDocumentOptionValue> {

    /**
     * The single shared instance; building it registers the listener, so the cache starts
     * following document updates as soon as the class initialises.
     */
    public static final EnzymeSetDocumentCache INSTANCE = new EnzymeSetDocumentCache();
    private final SimpleListener documentsListener;
    /**
     * The listener replaces this field rather than changing it, so readers see whichever set was
     * last assigned.
     */
    private EnzymeSet allEnzymes = new EnzymeSet("Uninitialized");
    private Map<String, RestrictionEnzyme> enzymesByName = new HashMap<>();

    private EnzymeSetDocumentCache() {
        super(DocumentSearchCache.getDocumentSearchCacheFor(EnzymeSetDocument.b_3));

        documentsListener = createDocumentsListener();

        // Both fields are assigned only inside this listener, so without this registration they
        // would keep their initial values.
        getDocumentSearchCache().addDocumentsUpdatedListener(documentsListener);
    }

    protected EnzymeSetDocumentOptionValue toOptionValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        return EnzymeSetDocumentOptionValue.fromDocument(document, (EnzymeSetDocument) document.getDocument());
    }

    @Override
    protected List<EnzymeSetDocumentOptionValue> addOptionValuesNotFromDatabaseDocuments(List<EnzymeSetDocumentOptionValue> values) {
        // The list is copied so the caller's list is left unchanged. The separator goes in only
        // when there are database values ahead of it, so an empty input gets no leading separator.
        values = new ArrayList<>(values);
        if (!values.isEmpty()) {
            values.add(EnzymeSetDocumentOptionValue.SEPARATOR);
        }
        values.addAll(q.b());
        return values;
    }

    public EnzymeSet getAllEnzymes() {
        return allEnzymes;
    }

    private SimpleListener createDocumentsListener() {
        return () -> {
            final EnzymeSet enzymesFromDocuments = new EnzymeSet("Temporary");
            // The rebuild starts from every collection returned by q.e(), then adds the enzymes
            // merged from the cached documents.
            q.e().forEach(  enzymesFromDocuments::addAll );
            addNonDatabaseEnzymes(enzymesFromDocuments);
            // create a temporary map to store the
            // enzymes to be cached.
            Map<String, RestrictionEnzyme> enzymes = new HashMap<>(enzymesFromDocuments.size());
            // Enzymes are keyed by f(). A repeated name is allowed only when its n() equals the
            // earlier copy's n(); otherwise the rebuild throws before either field is assigned.
            for (RestrictionEnzyme next : enzymesFromDocuments) {
                String name = next.f();
                if (enzymes.containsKey(name)) {
                    RestrictionEnzyme originalEnzyme = enzymes.get(name);
                    if (!originalEnzyme.n().equals(next.n())) {
                        throw new IllegalStateException("Duplicate enzyme after non-duplicate resolution: " +
                                "name=" + name + ", copy1=" + next.n() + ", copy2=" + originalEnzyme.n());

                    }
                }
                enzymes.put(name, next);
            }
            // Both fields are assigned at the very end, so a rebuild that throws leaves the
            // previous set and map in place.
            allEnzymes = new EnzymeSet("All Enzymes", enzymesFromDocuments);
            enzymesByName = enzymes;
        };
    }

    /**
     * The view wraps the map that is current at call time; after a later rebuild, a view obtained
     * earlier still shows the old map.
     */
    public Map<String, RestrictionEnzyme> getEnzymesByName() {
        return Collections.unmodifiableMap(enzymesByName);
    }

    private void addNonDatabaseEnzymes(EnzymeSet enzymes) {
        // When p.g() is true, only the q.e() enzymes are used and no duplicate dialog is
        // scheduled.
        if (p.g()) {
            return;
        }
        // mergeDocumentEnzymes keeps one copy per name, preferring a copy already in the passed
        // set, and returns the kept copies to be added.
        enzymes.addAll(
                RestrictionEnzymeDuplicationHandler.mergeDocumentEnzymes(
                        getDocumentSearchCache().getDocuments(),
                        enzymes
                )
        );
    }

    @Override
    protected DocumentOptionValue getOptionValue(AnnotatedPluginDocument document) throws DocumentOperationException {
        return toOptionValue(document);
    }
}
