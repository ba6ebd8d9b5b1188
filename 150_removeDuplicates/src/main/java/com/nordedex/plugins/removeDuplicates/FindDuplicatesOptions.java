/*
 * Builds the dialog for Find Duplicates: three match criteria, a search scope, and which duplicate
 * of each pair to select. The available scope choices depend on the documents passed in. A
 * listener disables the recency choice when searching within one document, where no dates are
 * used. The accessors read the current widget values for DuplicateChecker and
 * FindDuplicatesOperation.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.virion.jam.util.SimpleListener;

class FindDuplicatesOptions extends Options {
    private final BooleanOption identicalResidues;
    private final BooleanOption sameDatabaseId;
    private final BooleanOption sameName;
    private final ComboBoxOption<OptionValue> selectOption;

    private final OptionValue selectMostRecent = new OptionValue("mostRecentlyModified", "most recently modified duplicates");

    private final ComboBoxOption<OptionValue> searchInOption;
    private final OptionValue searchWithin;
    private final OptionValue searchFolder = new OptionValue("folder", "current folder");

    public FindDuplicatesOptions(AnnotatedPluginDocument[] documents) {
        super(FindDuplicatesPlugin.class);
        // The selection scope gets a flag that is true only when more than one document is
        // selected. The within scope gets one that is true only for exactly one alignment or
        // sequence list.
        OptionValue searchSelection = new OptionValue("selection", "selected documents", null, documents.length > 1);
        boolean canSearchWithin = documents.length == 1 && (DocumentType.isAlignment(documents[0]) || DocumentType.isSequenceList(documents[0]));
        searchWithin = new OptionValue("sequencesWithin", "sequences within selected alignment or list", null, canSearchWithin);
        identicalResidues = addBooleanOption("identicalResidues", "Find sequences with identical residues",false);
        // Only the ID test is on by default.
        sameDatabaseId = addBooleanOption("sameDatabaseId","Find documents with the same database ID (eg. Accession)", true);
        sameName = addBooleanOption("sameName", "Find documents with the same name",false);
        OptionValue selectLeastRecent = new OptionValue("leastRecentlyModified", "least recently modified duplicates");

        // The defaults are folder scope and selecting the least recently modified duplicates.
        searchInOption = addComboBoxOption("searchIn", "Search Scope:", new OptionValue[]{searchFolder, searchSelection, searchWithin}, searchFolder);
        selectOption = addComboBoxOption("select", "What to Select:", new OptionValue[]{selectMostRecent, selectLeastRecent}, selectLeastRecent);

        SimpleListener searchInListener = new SimpleListener() {
            public void objectChanged() {
                selectOption.setEnabled(searchInOption.getValue() != searchWithin);
            }
        };

        searchInOption.addChangeListener(searchInListener);
        // Runs once immediately so the enabled state matches the default scope before the user
        // changes anything.
        searchInListener.objectChanged();
    }

    public boolean removeDuplicateIds() {return (Boolean)sameDatabaseId.getValue();}

    public boolean removeDuplicateResidues() {return (Boolean)identicalResidues.getValue();}

    public boolean removeDuplicateNames() {return (Boolean)sameName.getValue();}

    /**
     * Compares against the stored OptionValue, so only the most recent choice gives true; any
     * other value means least recent.
     */
    public boolean selectMostRecent() { return selectOption.getValue().equals(selectMostRecent); }

    public boolean searchWithinDocument() {return searchInOption.getValue().equals(searchWithin);}

    public boolean searchInFolder() {return searchInOption.getValue().equals(searchFolder);}
}
