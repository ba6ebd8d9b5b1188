/*
 * Builds the options a grid operation shows and later reads back: the operation's own program
 * options nested under a fixed child key, an executable path when the operation can run locally,
 * and a reference to the location options that decide whether the run is remote. The location
 * options are held in a field rather than in the option tree, so toXML writes them as an extra
 * child element and the Element constructor reads that element back. Static accessors in
 * GeneiousGridDocumentOperation cast to this type to reach the program options, the selected
 * location and its configuration.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;

import org.jdom.Element;

/**
 * Options for a grid operation, holding the program options together with the
 * executable location and the location options.
 */
final class GeneiousGridOperationOptions extends Options {

    /**
     * Element name for the serialized location options; toXML and the Element constructor must use
     * the same name.
     */
    private final String LOCATION = "location";

    private OperationLocationOptions locationOptions;

    /**
     * Fails with DocumentOperationException when the operation has no executable name and no
     * supported service, since neither a local nor a remote run is then possible.
     */
    GeneiousGridOperationOptions(final GeneiousGridDocumentOperation operation, OperationLocationOptions locationOptions, AnnotatedPluginDocument ... documents) throws DocumentOperationException {
        super(operation.getClass(), operation.getProgramName());
        this.locationOptions = locationOptions;
        if(operation.getExecutableName() != null) {
            // When at least one remote service can run the operation, the executable row and its
            // help button are shown only among the advanced options.
            boolean isAdvanced = !operation.getSupportedServices().isEmpty();
            beginAlignHorizontally("Executable Location: ", false);
            final ExecutableFileSelectionOption executable = addExecutableFileSelectionOption(EXEC_LOCATION, "", operation.getExecutableName());
            executable.setRestoreDefaultApplies(false);
            executable.setAdvanced(isAdvanced);
            if(operation.getHelpForFindingProgram() != null) {
                JButton helpButton = new JButton(IconUtilities.getIcons("help16.png").getIcon16());
                helpButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        operation.showHelpForFindingProgram();
                    }
                });
                Option buttonOption = addCustomComponent(helpButton);
                buttonOption.setAdvanced(isAdvanced);
            }
            endAlignHorizontally();
            // A null new location means a local run, so the executable path can only be edited
            // while no remote location is selected.
            if(locationOptions != null) {
                locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                    @Override
                    public void locationChanged(GeneiousService newLocation) {
                        executable.setEnabled(newLocation == null);
                    }
                });
            }
        }
        else if(operation.getSupportedServices().isEmpty()) {
            throw new DocumentOperationException("You have no Grid services installed capable of running " + operation.getProgramName());
        }
        // Program options are added under PROGRAM_OPTIONS_KEY, which getProgramOptions later uses
        // to find them.
        Options programOptions = operation.getProgramOptions(documents);
        addChildOptions(PROGRAM_OPTIONS_KEY, null, null, programOptions);
    }

    /**
     * Constructs a GeneiousGridOperationOptions object from the XML representation of the object.
     * @param element the xml representation of the GeneiousGridOperationOptions
     */
    GeneiousGridOperationOptions(Element element) throws XMLSerializationException {
        super(element);
        // The location element is absent if locationOptions was null when serialized, so the field
        // stays null after restore.
        Element locationXml = element.getChild(LOCATION);
        if(locationXml != null) {
            locationOptions = (OperationLocationOptions) XMLSerializer.classFromXML(locationXml, OperationLocationOptions.class);
        }
    }

    @Override
    public Element toXML() {
        Element root = super.toXML();
        if(locationOptions != null) {
            root.addContent(XMLSerializer.classToXML(LOCATION, locationOptions));
        }
        return root;
    }

    /**
     * Returns the options for the specific program, without the location selection.
     *
     * @return the program options
     */
    Options getProgramOptions() {
        return getChildOptions().get(PROGRAM_OPTIONS_KEY);
    }



    /**
     * The Configuration options which configure the location that should be used.
     * @return location options
     */
    Options getLocationConfiguration() {
        // Without location options there is no service configuration, so callers get null.
        if(locationOptions == null) {
            return null;
        }
        return locationOptions.getSelectedLocationConfiguration();
    }

    public boolean isRemoteRun() {
        // Remote only when location options exist and a location is selected; every other case
        // runs on the local Geneious.
        return locationOptions != null && locationOptions.getSelectedLocation() != null;
    }

    OperationLocationOptions getLocationOptions() {
        return locationOptions;
    }

    @Override
    public String verifyOptionsAreValid() {
        OperationLocationOptions locationOptions = getLocationOptions();
        // The executable path is only checked for local runs, and a null path skips the file
        // check; the inherited validation always runs afterwards.
        if(locationOptions == null || locationOptions.getSelectedLocation() == null) {
            String path = getValueAsString(EXEC_LOCATION);
            if (path != null && !new File(path).exists()) {
                return "Executable at " + path + " does not exist.  Please double check the executable location";
            }
        }
        return super.verifyOptionsAreValid();
    }

    private final static String ON_GENEIOUS_SERVER = "OnGeneiousServer";


    static final String EXEC_LOCATION = "executableLocation";
    static final String PROGRAM_OPTIONS_KEY = "programOptions";
}
