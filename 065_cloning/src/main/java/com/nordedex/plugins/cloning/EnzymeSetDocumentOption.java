/*
 * A combo-box option whose choices are enzyme set documents. Callers build it through getInstance.
 * A non-empty map of documents to enzyme sets gives one choice per entry. An empty map, or a null
 * enzyme set in the single-document form, makes the option take its choices from c.a_2(), falling
 * back to the single ALL_VALUE when that returns null. addEnzymesUpdatedListener registers a
 * listener that, on each update, re-reads the choices on the Swing event thread and replaces them.
 * A no-op change listener on this option holds a field reference to that refresh listener.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.CommerciallyAvailableEnzymes;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * ComboBoxOption for selecting which  {@link EnzymeSetDocument} to use from a selected document.
 * <p/>
 * This option can auto-refresh its values when enzyme set documents change, see
 * {@link #addEnzymesUpdatedListener()}.
 */
public class EnzymeSetDocumentOption extends Options.ComboBoxOption<EnzymeSetDocumentOptionValue> {

    /**
     * The commercially available enzymes
     */
    static final EnzymeSetDocument ALL_ENZYMES_DOCUMENT = CommerciallyAvailableEnzymes.getEnzymeSetDocument();

    /**
     * values[0] becomes the default, so the array must have at least one element; an empty array
     * throws ArrayIndexOutOfBoundsException here.
     */
    private EnzymeSetDocumentOption(String name, String label, EnzymeSetDocumentOptionValue[] values) {
        super(name, label, values, values[0]);
        setAlwaysUsesDefaultPreferenceLocation(true);
    }

    public static EnzymeSetDocumentOption getInstance(String name, String label, AnnotatedPluginDocument document, EnzymeSetDocument possibleEnzymesDocument) throws DocumentOperationException {
        return getInstance(name, label, getDocumentMap(document, possibleEnzymesDocument));
    }

    /**
     * A null enzyme set yields an empty map, which getInstance turns into an option filled from
     * the local database rather than one with no choices.
     */
    private static Map<AnnotatedPluginDocument, EnzymeSetDocument> getDocumentMap(AnnotatedPluginDocument document, EnzymeSetDocument possibleEnzymesDocument) {
        if(possibleEnzymesDocument != null) {
            return Collections.singletonMap(document, possibleEnzymesDocument);
        } else {
            return Collections.emptyMap();
        }
    }

    public static EnzymeSetDocumentOption getInstance(String name, String label, Map<AnnotatedPluginDocument, EnzymeSetDocument> possibleEnzymesDocumentsMap) {
        // For example, {docA→setA, docB→setB} gives two values in the map's iteration order, and
        // the first becomes the default. A singleton map gives exactly one value.
        if(possibleEnzymesDocumentsMap.isEmpty()) {
            return getInstanceSearchingLocalDatabase(name, label);
        } else {
            EnzymeSetDocumentOptionValue[] valueArray = new EnzymeSetDocumentOptionValue[possibleEnzymesDocumentsMap.size()];
            int i = 0;
            for (Map.Entry<AnnotatedPluginDocument, EnzymeSetDocument> entry : possibleEnzymesDocumentsMap.entrySet()) {
                valueArray[i++] = EnzymeSetDocumentOptionValue.getInstance(entry.getKey(), entry.getValue());
            }
            return new EnzymeSetDocumentOption(name, label, valueArray);
        }
    }

    static EnzymeSetDocumentOption getInstanceSearchingLocalDatabase(String name, String label) {
        return new EnzymeSetDocumentOption(name, label, getInitialValues());
    }

    /**
     * This ensures that the values for this option will be updated if new enzymes are imported
     */
    public void addEnzymesUpdatedListener() {
        // Registers the listener from getEnzymeSetDocumentAddedListener, which is also pinned to
        // this option before it is handed over.
        c.a().addDocumentsUpdatedListener(getEnzymeSetDocumentAddedListener());
    }

    private static EnzymeSetDocumentOptionValue[] getInitialValues() {
        List<EnzymeSetDocumentOptionValue> values = c.a_2();
        // Null means c.a_2() gave no list. A single ALL_VALUE keeps values[0] valid for the
        // constructor's default.
        if(values == null) {
            return new EnzymeSetDocumentOptionValue[]{EnzymeSetDocumentOptionValue.ALL_VALUE};
        } else {
            return values.toArray(new EnzymeSetDocumentOptionValue[values.size()]);
        }

    }

    private SimpleListener getEnzymeSetDocumentAddedListener() {
        SimpleListener refreshListener = new EnzymesUpdatedListener();
        // Pins the new listener to this option so that it stays referenced alongside the option.
        keepReferenceToListenerUntilOptionsGarbageCollected(refreshListener);
        return refreshListener;
    }

    /**
     * The anonymous listener does nothing when the option changes. Its only role is the field
     * referencing listenerToKeep, which keeps that listener reachable for as long as this option
     * keeps its change listeners.
     */
    public void keepReferenceToListenerUntilOptionsGarbageCollected(final SimpleListener listenerToKeep) {
        addChangeListener(new SimpleListener() {
            SimpleListener listener = listenerToKeep;

            public void objectChanged() {
            }
        });
    }

    @Override
    protected void setValueOnComponent(JComboBox component, EnzymeSetDocumentOptionValue value) {
        super.setValueOnComponent(component, value);
    }

    private class EnzymesUpdatedListener implements SimpleListener {

        public void objectChanged() {
            scheduleRefresh();
        }

        private void scheduleRefresh() {
            // Deferred with invokeLater so the combo box is read and changed only on the Swing
            // event thread, whichever thread delivered the update.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshValues();
                }
            });
        }

        private void refreshValues() {
            List<EnzymeSetDocumentOptionValue> updatedValues = c.a_2();

            JComboBox component = (JComboBox)getComponent();

            // Measured before setPossibleValues replaces the model. A combo with exactly one entry
            // means the option held only a single initial choice, such as the ALL_VALUE fallback.
            // In that case the first refreshed value becomes the default, and the parent options'
            // saved preferences are re-applied against the new list.
            boolean previouslyDefaultWasDisabled = component.getModel().getSize() == 1;
            setPossibleValues(updatedValues);
            if(previouslyDefaultWasDisabled) {
                setDefaultValue(updatedValues.get(0));
                getParentOptions().restorePreferences();
            }
        }
    }
}
