/*
 * Builds the pair of combo boxes that let the user pick a restriction enzyme set and then one
 * enzyme from it. A LinkedHashMap ties each set's option value to its EnzymeSetDocument, and the
 * built-in commercial set is inserted first so that it becomes the default. Database sets from the
 * search cache follow it, keyed by URN. A change listener on the set combo rebuilds the enzyme
 * combo from the map, and enzymesUpdated rebuilds the map and the set list from a newer cache.
 * ExtensionOptions reads the chosen enzyme through getCurrentlySelectedEnzyme.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.restrictionAnalysis.CommerciallyAvailableEnzymes;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

class EnzymeOptions extends Options {

    //used as the only enzyme set option if we have to search the database to find enzyme sets 
    private static OptionValue stillSearchingForEnzymeSets = new OptionValue("stillSearching", "Still searching your database for enzymes...", null, false);

    /**
     * Insertion order sets the order of the set combo; enzymesUpdated rebuilds the map from
     * scratch.
     */
    private Map<OptionValue, EnzymeSetDocument> optionValueToEnzymeSet = new LinkedHashMap<OptionValue, EnzymeSetDocument>();
    private ComboBoxOption<OptionValue> enzymeListOption;
    /**
     * Package-private so that ExtensionOptions can listen for changes of enzyme.
     */
    ComboBoxOption<RestrictionEnzymeOptionValue> enzymeOption;

    EnzymeOptions(DocumentSearchCache<EnzymeSetDocument> enzymeSetCache) {
        super(AddExtensionGenerator.class);
        beginAlignHorizontally(null, false);

        mapEnzymesToOptionValues(enzymeSetCache);

        // A size of 1 means only the commercial set was found; while the cache has not searched
        // the whole database, the placeholder tells the user more sets may still appear.
        if(optionValueToEnzymeSet.size() == 1 && !enzymeSetCache.hasSearchedEntireDatabase()) {
            optionValueToEnzymeSet.put(stillSearchingForEnzymeSets, null);
        }
        List<OptionValue> enzymesPossibleValues = new ArrayList<OptionValue>(optionValueToEnzymeSet.keySet());
        enzymeListOption = addComboBoxOption("enzymeList", "Enzyme Set:", enzymesPossibleValues, enzymesPossibleValues.get(0));

        List<RestrictionEnzymeOptionValue> possibleEnzymeOptionValues = getOptionValuesForEnzymes(optionValueToEnzymeSet, enzymeListOption.getValue());
        // Defaults to the first enzyme, so the default set must contain at least one enzyme.
        enzymeOption = addComboBoxOption("enzyme", "Enzyme:", possibleEnzymeOptionValues, possibleEnzymeOptionValues.get(0));

        setupEnzymeSetChangeListener();

        endAlignHorizontally();
    }

    private void setupEnzymeSetChangeListener() {
        enzymeListOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Reads the current selection each time, so the enzyme list follows whichever set
                // is chosen.
                List<RestrictionEnzymeOptionValue> possibleEnzymeOptionValues = getOptionValuesForEnzymes(optionValueToEnzymeSet, enzymeListOption.getValue());
                enzymeOption.setPossibleValues(possibleEnzymeOptionValues);
            }
        });
    }

    void enzymesUpdated(DocumentSearchCache<EnzymeSetDocument> documentSearchCacheFor) {
        // Clearing first drops the placeholder and any sets no longer in the cache before the list
        // is rebuilt.
        optionValueToEnzymeSet.clear();
        mapEnzymesToOptionValues(documentSearchCacheFor);
        enzymeListOption.setPossibleValues(new ArrayList<OptionValue>(optionValueToEnzymeSet.keySet()));
    }

    private void mapEnzymesToOptionValues(DocumentSearchCache<EnzymeSetDocument> cache) {
        //add the commercial enzyme set
        EnzymeSetDocument commercial = CommerciallyAvailableEnzymes.getEnzymeSetDocument();
        optionValueToEnzymeSet.put(new OptionValue(COMMERCIALLY_AVAILABLE, commercial.getName(), commercial.getDescription()), commercial);
        //iterate over the enzyme set documents in the database and create an option value for each
        for (AnnotatedPluginDocument annotatedPluginDocument : cache.getDocuments()) {
            EnzymeSetDocument enzymeSetDocument = (EnzymeSetDocument)annotatedPluginDocument.getDocumentOrCrash();
            // The URN string becomes the option value's name, which keeps database sets apart from
            // each other and from the commercial key.
            optionValueToEnzymeSet.put(new OptionValue(annotatedPluginDocument.getURN().toString(), enzymeSetDocument.getName(), enzymeSetDocument.getDescription()), enzymeSetDocument);
        }
    }

    private List<RestrictionEnzymeOptionValue> getOptionValuesForEnzymes(Map<OptionValue, EnzymeSetDocument> map, OptionValue selectedEnzymeSetOption) {
        EnzymeSetDocument docForCurrentList = map.get(selectedEnzymeSetOption);
        List<RestrictionEnzymeOptionValue> enzymeOptionValues = new ArrayList<RestrictionEnzymeOptionValue>();
        for(RestrictionEnzyme enzyme : docForCurrentList.enzymes()) {
            enzymeOptionValues.add(new RestrictionEnzymeOptionValue(enzyme));
        }
        return enzymeOptionValues;
    }

    private static final String COMMERCIALLY_AVAILABLE = "commercially_available_enzyme_set";

    private static class RestrictionEnzymeOptionValue extends OptionValue {
        RestrictionEnzyme enzyme;

        public RestrictionEnzymeOptionValue(RestrictionEnzyme enzyme) {
            // The enzyme name serves as both the stored name and the label, and toString supplies
            // the description.
            super(enzyme.getName(), enzyme.getName(), enzyme.toString());
            this.enzyme = enzyme;
        }
    }

    RestrictionEnzyme getCurrentlySelectedEnzyme() {
        // Unwraps the enzyme carried by the selected option value.
        return (enzymeOption.getValue()).enzyme;
    }

}
