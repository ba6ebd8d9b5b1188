/*
 * Wraps one static search cache of enzyme set documents and turns its contents into combo box
 * values for EnzymeSetDocumentOption. getOptionValues returns null until the cache reports that it
 * has searched the whole database. After that it returns the database sets that are not deleted,
 * then the divider if any were found, then the built-in values.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;

import java.util.LinkedList;
import java.util.List;

/**
 * Loads and caches all available {@link EnzymeSetDocument}s
 */
public class EnzymeSetCache {

    private static DocumentSearchCache<EnzymeSetDocument> searchCache = DocumentSearchCache.getDocumentSearchCacheFor(EnzymeSetDocument.a);

    public static DocumentSearchCache<EnzymeSetDocument> getSearchCache(){
        return searchCache;
    }

    private EnzymeSetCache(){

    }

    public static List<EnzymeSetDocumentOptionValue> getOptionValues(){
        List<EnzymeSetDocumentOptionValue> optionBeans = new LinkedList<EnzymeSetDocumentOptionValue>();
        if(searchCache.hasSearchedEntireDatabase()){
            // The raw double cast lets the typed cache contents be read as AnnotatedPluginDocument
            // wrappers.
            List<AnnotatedPluginDocument> databaseSets = (List<AnnotatedPluginDocument>) (List) searchCache.getDocuments();
            for(AnnotatedPluginDocument apd : databaseSets){
                if(!apd.isDeletedFromWritableDatabaseService()) {
                    optionBeans.add(EnzymeSetDocumentOptionValue.valueFor(apd, (EnzymeSetDocument) apd.getDocumentOrCrash()));
                }
            }
            // Example: two database sets give [set1, set2, divider, built-ins...]; with none, the
            // list is only the built-ins, with no leading divider.
            if(!optionBeans.isEmpty()){
                optionBeans.add(EnzymeSetDocumentOptionValue.dividerValue);
            }
            optionBeans.addAll(EnzymeSetDocumentOptionValue.allValues);
            return optionBeans;
        }
        // A null result tells callers the database search is not complete; createDefault then
        // falls back to the built-in values alone.
        return null;
    }
}
