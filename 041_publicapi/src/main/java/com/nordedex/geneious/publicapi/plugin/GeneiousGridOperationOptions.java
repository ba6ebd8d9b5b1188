/*
 * Builds the options dialog content for a grid operation: the operation's own program options are
 * nested under "programOptions". When the operation names an executable, an optional
 * custom-executable checkbox with a file chooser and an optional help button are added on one row.
 * The row is wired to the location options, so that choosing a location disables the checkbox.
 * toXML and the Element constructor carry the location options alongside the base Options XML.
 * verifyOptionsAreValid checks that a chosen executable file exists, but only for local runs
 * outside the server.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;

import org.jdom.Element;

final class GeneiousGridOperationOptions extends Options {
    /**
     * Key of the file-selection option; verifyOptionsAreValid reads its value back.
     */
    static final String EXECUTABLE_LOCATION_KEY = "executableLocation";
    /**
     * Matches the literal "programOptions" passed to addChildOptions, which is how
     * getProgramOptions finds the child.
     */
    static final String PROGRAM_OPTIONS_KEY = "programOptions";
    private final String LOCATION_KEY = "location";

    /**
     * Null means no location choice exists; isRemoteRun then returns false.
     */
    private OperationLocationOptions locationOptions;


    GeneiousGridOperationOptions(GeneiousGridDocumentOperation operation, final OperationLocationOptions locationOptions, boolean showCustomExecutableOption, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        super(operation.getClass(), operation.getProgramName());

        this.locationOptions = locationOptions;

        Options programOptions = operation.getProgramOptions(documents);
        // Forwards listeners only when location options exist and the program options implement
        // the provider interface, so that the program options can react to location changes.
        if(locationOptions != null && programOptions instanceof GeneiousGridDocumentOperation.LocationChangedListenerProvider) {
            for (OperationLocationOptions.LocationChangedListener listener : ((GeneiousGridDocumentOperation.LocationChangedListenerProvider)programOptions).getLocationChangedListeners()) {
                locationOptions.addLocationChangedListener(listener);
            }
        }
        addChildOptions("programOptions", null, null, programOptions);
        // When any program option is advanced, the executable controls and help button are also
        // marked advanced so they group with them; otherwise they are left normal.
        boolean showingAtLeastOneAdvancedOption = false;
        for (Option option : programOptions.getOptions()) {
            if(option.isAdvanced()) {
                showingAtLeastOneAdvancedOption = true;
                break;
            }
        }

        if(operation.getExecutableName() != null) {
            beginAlignHorizontally(null, false);
            String executableName = operation.getExecutableName();
            // Keeps only the part after the last "/" and then after the last "\". Example:
            // "bin/tool" becomes "tool", while "tool/" stays unchanged because its only slash is
            // the final character.
            int index = executableName.indexOf("/");
            if(index >= 0 && index < executableName.length() - 1) {
                executableName = executableName.substring(executableName.lastIndexOf("/") + 1);
            }
            index = executableName.indexOf("\\");
            if(index >= 0 && index < executableName.length() - 1) {
                executableName = executableName.substring(executableName.lastIndexOf("\\") + 1);
            }

            final BooleanOption customExecutableOption;
            if(showCustomExecutableOption){
                // The file option is enabled only while the checkbox is ticked. Its disabled value
                // is the full executable name, and restore-default does not reset it.
                customExecutableOption = addBooleanOption("useCustomLocation", "Custom " + operation.getProgramName() + " executable:", false);
                customExecutableOption.setAdvanced(showingAtLeastOneAdvancedOption);
                final ExecutableFileSelectionOption executableOption = addExecutableFileSelectionOption(EXECUTABLE_LOCATION_KEY, "", executableName, operation.getExecutableName());
                executableOption.setDisabledValue(operation.getExecutableName());
                customExecutableOption.addDependent(executableOption, true);
                customExecutableOption.setDisabledValue(false);
                executableOption.setRestoreDefaultApplies(false);
                executableOption.setAdvanced(showingAtLeastOneAdvancedOption);
            }else{
                customExecutableOption = null;
            }

            if(operation.getHelpForFindingProgram() != null) {
                // The returned custom option receives the same advanced flag as the executable
                // controls.
                addCustomComponent(() -> {
                    JButton button = GuiUtilities.createHelpButton();
                    button.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            operation.a();
                        }
                    });
                    return button;
                }).setAdvanced(showingAtLeastOneAdvancedOption);
            }
            endAlignHorizontally();
            
            // The checkbox is enabled only when the new location is null, meaning a local run.
            if(locationOptions != null && customExecutableOption != null) {
                locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                    @Override
                    public void locationChanged(GeneiousService newLocation) {
                        customExecutableOption.setEnabled(newLocation == null);
                    }
                });
            }
        } 
        else if(operation.b().isEmpty()) {
            throw new DocumentOperationException("You have no Grid services installed capable of running " + operation.getProgramName());
        }
    }

    /**
     * The base class restores the options. locationOptions stays null when the "location" child is
     * absent.
     */
    GeneiousGridOperationOptions(Element element) throws XMLSerializationException {
        super(element);
        Element locationElement = element.getChild(LOCATION_KEY);
        if(locationElement != null) {
            locationOptions = XMLSerializer.classFromXML(locationElement, OperationLocationOptions.class);
        }
    }

    /**
     * Appends the location element after the base content, which is the form the Element
     * constructor reads.
     */
    @Override
    public Element toXML() {
        Element root = super.toXML();
        if(locationOptions != null) {
            root.addContent(XMLSerializer.classToXML(LOCATION_KEY, locationOptions));
        }
        return root;
    }

    /**
     * Null is possible only if no child was registered under PROGRAM_OPTIONS_KEY.
     */
    Options getProgramOptions() {
        return getChildOptions().get(PROGRAM_OPTIONS_KEY);
    }

    Options getLocationSpecificOptions() {
        if(locationOptions == null) {
            return null;
        }
        return locationOptions.a();
    }

    /**
     * Remote means a location object exists and a location is selected.
     */
    public boolean isRemoteRun() {
        return locationOptions != null && locationOptions.getSelectedLocation() != null;
    }

    OperationLocationOptions getOperationLocationOptions() {
        return locationOptions;
    }

    private static final String ON_GENEIOUS_SERVER = "OnGeneiousServer";

    @Override
    public String verifyOptionsAreValid() {
        OperationLocationOptions locationOptions = getOperationLocationOptions();
        // The file check runs only off the server and for local runs; a null executable value
        // skips it. Example: a value "/opt/x" that does not exist returns the error message, and
        // base validation is not reached.
        if(!Geneious.isServer() && (locationOptions == null || locationOptions.getSelectedLocation() == null)) {
            String executableLocation = getValueAsString(EXECUTABLE_LOCATION_KEY);
            if(executableLocation != null) {
                File executableFile = new File(executableLocation);
                if(!executableFile.exists()) {
                    return "Executable at " + executableLocation + " does not exist.  Please double check the executable location";
                }
            }
        }

        return super.verifyOptionsAreValid();
    }
}
