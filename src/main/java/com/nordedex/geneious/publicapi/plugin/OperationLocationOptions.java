/*
 * Builds the options shown for choosing whether a document operation runs on this computer or on
 * one of the remote services able to run it, and keeps each service's own configuration options
 * inside a hidden child container so that only the selected service's options are validated. The
 * static factory returns null when no remote service qualifies; otherwise the constructor adds a
 * radio choice (only when the operation can run locally), a service combo box (only when there are
 * several services) or an info label, plus a Configure button. One change listener keeps the
 * hidden container's active key and the button state in step with the selection and passes the
 * resolved service on to registered LocationChangedListeners. The element constructor restores the
 * option references by key, and toXML adds the single-service id that is not stored as an option.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * The hidden service specific options are not really a good example of Geneious Options programming but they
 * ensure that only the active options for the selected service get validated.
 */
public class OperationLocationOptions extends Options {


    /**
     * LOCAL is matched with equals in getSelectedLocation, and REMOTE must equal the name given to
     * the second radio value, because setLocation selects that value by string.
     */
    private static final OptionValue LOCAL = new OptionValue("local", "On my computer");
    private static final String REMOTE = "remote";

    /**
     * runRemoteOption is null when the operation cannot run locally. selectedServiceOption is null
     * when exactly one service is offered. onlyRemoteService is set only in that single-service
     * case.
     */
    private final RadioOption<OptionValue> runRemoteOption;
    private final ComboBoxOption<GeneiousRemoteServiceOptionValue> selectedServiceOption;
    private final GeneiousService onlyRemoteService;

    private final HiddenChildOptions hiddenOptions;

    /**
     * These keys name the stored options; the element constructor finds its options by them, so
     * changing a key stops saved values from being restored.
     */
    private static final String SELECTED_SERVICE = "selectedService";
    private static final String RUN_REMOTE = "runRemoteOption";
    private static final String SERVICE_OPTIONS = "serviceOptions";
    private static final String ONLY_REMOTE_SERVICE = "onlyRemoteServiceId";

    /**
     * Get the options ready for display in the location selection widget if the operation
     * can be run remotely
     *
     * @param operation The operation to be run
     * @param documents The selected documents
     * @return The options to display in the location selection widget or
     * {@code null} if this operation cannot be run remotely
     */
    static OperationLocationOptions getLocationOptionsForOperation(DocumentOperation operation, AnnotatedPluginDocument... documents) {
        // A service's Options value may be null when that service has nothing to configure.
        Map<GeneiousService, Options> services = PluginUtilities.getGeneiousRemoteServicesThatCanRunOperation(operation, documents);
        if (services.isEmpty()) {
            return null;
        }
        return new OperationLocationOptions(operation, services, documents);
    }

    private OperationLocationOptions(DocumentOperation operation, Map<GeneiousService, Options> services, AnnotatedPluginDocument... documents) {
        super(operation.getClass());
        boolean canRunLocal = operation.canRunOnLocalGeneious();
        // The map is never empty here because the factory returns early, so next() always yields
        // an entry. Its name and id are used only when it is the sole service.
        GeneiousService firstService = services.keySet().iterator().next();

        // With one service called "Cloud" the remote label reads "On Cloud". With several it reads
        // just "On", and the combo box supplies the rest beside it.
        OptionValue[] values = new OptionValue[]{
                LOCAL,
                new OptionValue("remote", services.size() == 1 ? "On " + firstService.getName() : "On")
        };
        if(canRunLocal) {

            runRemoteOption = addRadioOption(
                    RUN_REMOTE, "Run : ", values, values[0], Alignment.HORIZONTAL_ALIGN);
            runRemoteOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
            runRemoteOption.setRestoreDefaultApplies(false);

        } else {
            runRemoteOption = null;
            // With no radio option, the combo box or label and the Configure button are laid out
            // on one row, which endAlignHorizontally closes further down.
            beginAlignHorizontally("", false);
        }

        // HiddenChildOptions draws an empty panel, so the service options added to it never appear
        // inline and are edited only through the Configure dialog.
        hiddenOptions = new HiddenChildOptions(getClass());
        
        boolean hasConfigurationOptions = false;
        List<GeneiousRemoteServiceOptionValue> serviceValues = new ArrayList<GeneiousRemoteServiceOptionValue>();
        for(Map.Entry<GeneiousService, Options> entry : services.entrySet()) {
            GeneiousService service = entry.getKey();
            serviceValues.add(new GeneiousRemoteServiceOptionValue(service));

            Options options = entry.getValue();
            // A service without options still gets a combo entry but no child options, so looking
            // it up in hiddenOptions later gives null.
            if(options == null) {
                continue;
            }
            hasConfigurationOptions = true;
            hiddenOptions.addChildOptions(service.getUniqueID(), service.getName(), service.getDescription(), options);
        }
        addChildOptions(SERVICE_OPTIONS, "", "", hiddenOptions);
        
        if (services.size() == 1) {
            hiddenOptions.setActiveOptions(firstService.getUniqueID());
            selectedServiceOption = null;
            onlyRemoteService = firstService;
            if(runRemoteOption == null) {
                addLabelWithIcon("This operation is run remotely on " + onlyRemoteService.getName(), IconUtilities.getIcons("info16.png"));
            }

        } else {
            // The "Run on:" label is used only when there is no radio. Otherwise the combo box is
            // a dependent of the remote value and sits to its right.
            selectedServiceOption = addComboBoxOption(
                    SELECTED_SERVICE, runRemoteOption == null ? "Run on:" : "", serviceValues, serviceValues.get(0));
            onlyRemoteService = null;
            //noinspection unchecked
            if(runRemoteOption != null) {
                runRemoteOption.addDependent(values[1], selectedServiceOption, true);
            }
        }

        // The button is shown only if at least one service has options; the listener below enables
        // it only for a selected service that has them.
        final ButtonOption buttonOption = addButtonOption("configureButton", "", "Configure...", null, 2);
        buttonOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Options selectedServiceOptions = hiddenOptions.getChildOptions().get(hiddenOptions.getActiveOptions());
                if (selectedServiceOptions != null) {
                    // The current values are saved before the dialog opens, so that if the dialog
                    // returns false the edits are rolled back to this snapshot.
                    Element oldValues = selectedServiceOptions.valuesToXML("options");
                    if (!Dialogs.showOptionsDialog(selectedServiceOptions, "Configure", true)) {
                        selectedServiceOptions.valuesFromXML(oldValues);
                    }
                }
            }
        });
        buttonOption.setVisible(hasConfigurationOptions);
        if(runRemoteOption != null) {
            runRemoteOption.addDependent(values[1], buttonOption, true);
        } else {
            endAlignHorizontally();
        }

        SimpleListener locationChangedListener = new SimpleListener() {
            public void objectChanged() {
                GeneiousService newLocation = getSelectedLocation();
                // When the local choice is selected the active key is left unchanged, and the
                // button is disabled because getSelectedLocationConfiguration returns null.
                if (newLocation != null) {
                    if(selectedServiceOption != null) {
                        // The combo value's name is the service's unique id (see
                        // GeneiousRemoteServiceOptionValue), which is the same key used when the
                        // child options were added.
                        hiddenOptions.setActiveOptions(selectedServiceOption.getValue().getName());
                    } else {
                        hiddenOptions.setActiveOptions(onlyRemoteService.getUniqueID());
                    }
                }
                buttonOption.setEnabled(getSelectedLocationConfiguration() != null);
                fireLocationChanged(newLocation);
            }
        };
        if(runRemoteOption != null) {
            runRemoteOption.addChangeListener(locationChangedListener);
        }
        if(selectedServiceOption != null) {
            selectedServiceOption.addChangeListener(locationChangedListener);
        }
        // Running the listener once sets the initial active key and button state. No location
        // listeners exist yet, so nothing is notified.
        locationChangedListener.objectChanged();
    }

    @Override
    public Element toXML() {
        Element element = super.toXML();
        // onlyRemoteService is not an option, so its id is written as an attribute to survive the
        // XML round trip.
        if(onlyRemoteService != null) {
            element.setAttribute(ONLY_REMOTE_SERVICE, onlyRemoteService.getUniqueID());
        } 
        return element;
    }

    @SuppressWarnings("unchecked")
    private OperationLocationOptions(Element element) throws XMLSerializationException {
        super(element);
        // getOption returns null when the saved options never had the radio, for an operation that
        // could not run locally. The type check turns mismatched XML into an
        // XMLSerializationException rather than a ClassCastException.
        Option optionToCheck = getOption(RUN_REMOTE);
        if(optionToCheck != null && !(optionToCheck instanceof RadioOption)) {
            throw new XMLSerializationException("Unexpected class for " + RUN_REMOTE + ".  Expected RadioOption, found " + optionToCheck.getClass());
        }
        runRemoteOption = (RadioOption<OptionValue>)optionToCheck;

        optionToCheck = getOption(SELECTED_SERVICE);
        if(optionToCheck != null && !(optionToCheck instanceof ComboBoxOption)) {
            throw new XMLSerializationException("Unexpected class for " + SELECTED_SERVICE + ".  Expected ComboBoxOption, found " + optionToCheck.getClass());
        }
        selectedServiceOption = (ComboBoxOption<GeneiousRemoteServiceOptionValue>)optionToCheck;

        hiddenOptions = (HiddenChildOptions) getChildOptions().get(SERVICE_OPTIONS);

        // A missing attribute means several services, or none saved, so the combo box decides the
        // service.
        String onlyRemoteServiceId = element.getAttributeValue(ONLY_REMOTE_SERVICE);
        if(onlyRemoteServiceId != null) {
            onlyRemoteService = PluginUtilities.getGeneiousService(onlyRemoteServiceId);
        } else {
            onlyRemoteService = null;
        }
    }

    /**
     * Stores the service's unique id as the value name, so the XML constructor can look the
     * service up again from that name alone.
     */
    private static class GeneiousRemoteServiceOptionValue extends OptionValue {
        private GeneiousService service;

        public GeneiousRemoteServiceOptionValue(GeneiousService service) {
            super(service.getUniqueID(), service.getName(), service.getDescription());
            this.service = service;
        }

        protected GeneiousRemoteServiceOptionValue(Element element) throws XMLSerializationException {
            super(element);
            service = PluginUtilities.getGeneiousService(getName());
        }
    }

    private static class HiddenChildOptions extends Options {
        private String activeOptions;

        public HiddenChildOptions(Element e) throws XMLSerializationException {
            super(e);
        }

        public HiddenChildOptions(Class cl) {
            super(cl);
        }

        @Override
        public JPanel createPanel() {
            JPanel panel = new JPanel();
            panel.setOpaque(false);
            return panel;
        }

        @Override
        public JPanel createAdvancedPanel() {
            return null;
        }

        public String getActiveOptions() {
            return activeOptions;
        }

        public void setActiveOptions(String activeOptions) {
            this.activeOptions = activeOptions;
        }

        /**
         * Only the active service's child options are checked. An active service with no options
         * counts as valid, and with no active key all children are verified by the superclass.
         */
        @Override
        public String verifyOptionsAreValid() {
            if(activeOptions != null) {
                Options childOptions = getChildOptions().get(activeOptions);
                if (childOptions != null) {
                    return childOptions.verifyOptionsAreValid();
                }
                return null;
            } else {
                return super.verifyOptionsAreValid();
            }
        }
    }

    public static abstract class LocationChangedListener {
        public abstract void locationChanged(GeneiousService location);
    }

    private final List<LocationChangedListener> locationChangedListeners = new ArrayList<LocationChangedListener>();

    /**
     * The new listener is called straight away with the current selection, so it starts in sync
     * without waiting for a change.
     */
    public void addLocationChangedListener(OperationLocationOptions.LocationChangedListener listener) {
        locationChangedListeners.add(listener);
        listener.locationChanged(getSelectedLocation());
    }

    private void fireLocationChanged(GeneiousService location) {
        for(LocationChangedListener listener : locationChangedListeners) {
            listener.locationChanged(location);
        }
    }

    /**
     * Set the location of this operation
     * @param service null if local or the specific remote service if remote
     */
    void setLocation(GeneiousService service) {
        // A null service selects LOCAL and any other service selects the remote value. When there
        // is no radio only the combo box can change, and a null service then changes nothing.
        if(runRemoteOption != null) {
            if(service == null) {
                runRemoteOption.setValue(LOCAL);
            } else {
                runRemoteOption.setValueFromString(REMOTE);
            }
        }
        if(selectedServiceOption != null && service != null) {
            selectedServiceOption.setValueFromString(service.getUniqueID());
        }
    }

    /**
     * @return {@code null} if local or the GeneiousService user has selected to run on if remote
     */
    public GeneiousService getSelectedLocation() {
        // Example: the radio is on remote and the combo box shows service B, so B is returned.
        // With the radio on local the result is null. Without a radio the result is always the
        // single service.
        if(runRemoteOption == null) {
            return onlyRemoteService;
        }
        if(runRemoteOption.getValue().equals(LOCAL)) {
            return null;
        }
        if(selectedServiceOption != null) {
            return selectedServiceOption.getValue().service;
        } else {
            return onlyRemoteService;
        }

    }

    /**
     * Returns null both for a local run and for a remote service that was registered without
     * options.
     */
    Options getSelectedLocationConfiguration() {
        if(getSelectedLocation() == null) {
            return null;
        }
        return hiddenOptions.getChildOptions().get(hiddenOptions.getActiveOptions());
    }
}
