/*
 * Drives a combo box of enzyme sets whose choices can grow once the database search finishes.
 * createDefault starts from the EnzymeSetCache values; when the search is incomplete it uses only
 * the built-in values and switches preference restoring off. Callers must then call
 * startListening, which registers an UpdateListener on the shared search cache. Each cache update
 * rebuilds the list on the Swing event thread and drops database sets whose name matches one from
 * g.b(). If the combo box held exactly as many entries as the built-in list, the update also sets
 * the default and restores the saved preference. createFromValues and createForDocument build
 * fixed lists that never listen.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.g;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * ComboBoxOption manager that listens for updates to the {@link com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument}s.
 * @see EnzymeSetDocumentOptionValue
 */
public class EnzymeSetDocumentOption extends Options.ComboBoxOption<EnzymeSetDocumentOptionValue>{

    /**
     * True only for options made by createDefault; startListening does nothing when it is false.
     */
    private final boolean listensForUpdates;

    private EnzymeSetDocumentOption(String name, String label, List<EnzymeSetDocumentOptionValue> possibleValues, boolean loadEnzymeSetsOnStartup, boolean supportSavingPreference){
        // The initial default is the entry right after the divider, or the first entry when there
        // is no divider.
        super(name, label, possibleValues, possibleValues.get(findDefaultIndex(possibleValues)));
        this.listensForUpdates = loadEnzymeSetsOnStartup;
        // When false, the stored preference is not restored; the update listener turns restoring
        // back on once the full list arrives.
        if(!supportSavingPreference) {
            setRestorePreferenceApplies(false);
        }
        setAlwaysUsesDefaultPreferenceLocation(true);
    }

    /**
     * Returns the index just past the last divider, which it finds by the divider's empty label.
     * Example: [dbA, dbB, divider, builtin1, ...] gives 2 + 1 = 3, which points at builtin1. With
     * no divider, -1 + 1 gives 0.
     */
    private static int findDefaultIndex(List<EnzymeSetDocumentOptionValue> values) {
        int defaultIndex = -1;
        for (int i = 0; i < values.size(); i++) {
            EnzymeSetDocumentOptionValue value = values.get(i);
            if (value.getLabel().equals("")) { //the divider value has an empty label
                defaultIndex = i;
            }
        }
        return defaultIndex + 1;
    }

    /**
     * Builds an option that offers exactly one set. A null apd makes valueFor look the set up
     * among the built-in values by identity, and valueFor throws IllegalArgumentException if the
     * set is not one of them.
     */
    public static EnzymeSetDocumentOption createForDocument(String name, String label, AnnotatedPluginDocument apd, EnzymeSetDocument enzymeSetDocument) throws DocumentOperationException {
        Map.Entry<AnnotatedPluginDocument, EnzymeSetDocument> entry = singleEntry(apd, enzymeSetDocument);
        return createFromValues(name, label, Collections.singletonList(EnzymeSetDocumentOptionValue.valueFor(entry.getKey(), entry.getValue())));
    }


    private static Map.Entry<AnnotatedPluginDocument, EnzymeSetDocument> singleEntry(AnnotatedPluginDocument apd, EnzymeSetDocument enzymeSetDocument) {
        if (enzymeSetDocument == null) return null;
        Map<AnnotatedPluginDocument, EnzymeSetDocument> pair = Collections.singletonMap(apd, enzymeSetDocument);
        return pair.entrySet().iterator().next();
    }

    public static EnzymeSetDocumentOption createFromValues(String name, String label, List<EnzymeSetDocumentOptionValue> values) {
        // An empty list falls back to the listening default option rather than a combo box with no
        // choices.
        if(values.isEmpty()) {
            return createDefault(name, label);
        }else {
            return new EnzymeSetDocumentOption(name, label, values, false, true);
        }
    }


    static EnzymeSetDocumentOption createDefault(String name, String label) {
        List<EnzymeSetDocumentOptionValue> optionBean = EnzymeSetCache.getOptionValues();
        // optionBean!=null decides whether the preference is restored: while only the built-ins
        // are shown, restoring waits until the database list arrives.
        return new EnzymeSetDocumentOption(name, label, optionBean == null ? EnzymeSetDocumentOptionValue.allValues : optionBean, true, optionBean!=null);
    }

    /**
     * Must be called after construction to receive cache updates; each call creates and registers
     * another listener.
     */
    public void startListening(){
        if(listensForUpdates){
            EnzymeSetCache.getSearchCache().addDocumentsUpdatedListener(createUpdateListener());
        }
    }

    /**
     * Creates the listener that reloads the values and passes it to connectListener before the
     * cache registers it.
     */
    private UpdateListener createUpdateListener(){
        UpdateListener listener = new UpdateListener();
        connectListener(listener);
        return listener;
    }

    public void connectListener(SimpleListener simpleListener) {
        addChangeListener(new SimpleListener() {
            SimpleListener listener = simpleListener;
            public void objectChanged() {

            }
        });
    }

    @Override
    protected void setValueOnComponent(final JComboBox comboBox, EnzymeSetDocumentOptionValue value) {
        super.setValueOnComponent(comboBox, value);
    }

    private class UpdateListener implements SimpleListener{
        public void objectChanged() {
            reloadValues();
        }

        private void updatePossibleValues(List<EnzymeSetDocumentOptionValue> values){
            // A null list means the cache search is still incomplete, so the current choices are
            // left as they are.
            if(values == null){
                return;
            }
            // The combo box contents are read and replaced inside invokeLater because this touches
            // the Swing component.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The size is read before setPossibleValues, so it reflects the old list.
                    int countBefore = ((JComboBox)getComponent()).getModel().getSize();
                    List<EnzymeSetDocumentOptionValue> itemsToSet = filterValues(values);
                    setPossibleValues(itemsToSet);
                    
                    // only the built-in sets were shown before, so the preference can now be restored
                    if(countBefore == EnzymeSetDocumentOptionValue.allValues.size()){
                        // Example: with 5 built-ins and the combo box showing 5 entries, a new
                        // list [dbA, divider, 5 built-ins] gets default index 1 + 1 = 2, the first
                        // built-in.
                        setDefaultValue(itemsToSet.get(findDefaultIndex(itemsToSet)));
                        setRestorePreferenceApplies(true);
                        getParentOptions().restorePreferences();
                    }
                }
            });
        }

        /**
         * Example with 2 names from g.b() and 6 values: only indices 0 to 3 can be dropped. The
         * divider has a null set, so it is always kept.
         */
        private List<EnzymeSetDocumentOptionValue> filterValues(List<EnzymeSetDocumentOptionValue> values){
            List<EnzymeSetDocumentOptionValue> results = new ArrayList<EnzymeSetDocumentOptionValue>();
            List<String> names = getEnzymeSetNames();
            for(int i = 0; i < values.size(); i++){
                EnzymeSetDocument enzymeSetDocument = values.get(i).getEnzymeSetDocument();
                // database sets named like a built-in set are dropped; the trailing built-in sets are always kept
                if(i < values.size() - names.size() && enzymeSetDocument!= null && names.contains(enzymeSetDocument.a().name())){
                    continue;
                }
                results.add(values.get(i));
            }
            return results;
        }

        private List<String> getEnzymeSetNames(){
            List<String> names = new ArrayList<String>();
            // The raw double cast reads the result of g.b() as a list of EnzymeSet.
            for(EnzymeSet enzymeSet : (List<EnzymeSet>) (List) g.b()){
                names.add(enzymeSet.name());
            }
            return names;
        }

        private void reloadValues(){
            // Fetches a fresh list from EnzymeSetCache on each update rather than reusing earlier
            // values.
            updatePossibleValues(EnzymeSetCache.getOptionValues());
        }
    }
}
