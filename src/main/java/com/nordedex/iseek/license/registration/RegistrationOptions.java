/*
 * Builds the registration form. It holds a radio choice among the registration types, licensee and
 * multi-line activation ID fields tied to the key choice, and side-by-side server and port fields
 * tied to the server choice. The radio starts at the type matching the preferred licensing method,
 * and the server fields are prefilled from FlexnetServerLicenseSource. verifyOptionsAreValid
 * checks the fields the chosen type needs, and the package-private getters pass normalised values
 * to the register implementations.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.license.FlexnetServerLicenseSource;

import java.awt.Container;
import java.awt.Window;
import java.util.List;

import javax.swing.JComponent;

public class RegistrationOptions extends Options {
    private final RadioOption<RegistrationTypeOptionValue> typeOption;
    private final StringOption licenseeOption; 
    private final MultipleLineStringOption keyOption; 
    private final StringOption portOption; 
    private final StringOption serverOption;
    /**
     * Any component inside the dialog's owner, used to find the owner Window; it may be null.
     */
    private JComponent anyComponentInOwnerWindow;

    RegistrationOptions(JComponent anyComponentInOwnerWindow) {
        this.anyComponentInOwnerWindow = anyComponentInOwnerWindow;
        List<RegistrationTypeOptionValue> values = RegistrationTypeOptionValue.getAll();
        // The first value is only an initial default; it is replaced further down by the type for
        // the preferred licensing method.
        typeOption = addRadioOption("type", "", values, values.get(0), Alignment.VERTICAL_ALIGN);
        licenseeOption = addStringOption("licensee", "Licensee name: ", "");

        keyOption = addMultipleLineStringOption("key", "Activation ID:", "", 5, true);

        typeOption.addDependent(RegistrationTypeOptionValue.KEY_VALUE,
                licenseeOption, true);
        typeOption.addDependent(RegistrationTypeOptionValue.KEY_VALUE, keyOption, true);

        beginAlignHorizontally("", false);
        serverOption = addStringOption("server", "Server: ", "");
        portOption = addStringOption("port", "Port: ", "");
        endAlignHorizontally();
        
        typeOption.addDependent(RegistrationTypeOptionValue.SERVER_VALUE, serverOption, true);
        typeOption.addDependent(RegistrationTypeOptionValue.SERVER_VALUE, portOption, true);

        typeOption.setValue(RegistrationTypeOptionValue.getTypeForPreferredMethod());

        keyOption.setValue("");

        serverOption.setValue(FlexnetServerLicenseSource.getHost());
        portOption.setValue(FlexnetServerLicenseSource.getPort());
    }

    public JComponent getComponentInOwnerWindow() {
        return anyComponentInOwnerWindow;
    }

    /**
     * Goes from the component's root pane to that pane's parent; returns null when no component
     * was given, or when the parent is not a Window, as with a JInternalFrame.
     */
    public Window getOwnerWindow() {
        Container ownerContainer = anyComponentInOwnerWindow == null ? null : anyComponentInOwnerWindow.getRootPane().getParent();
        return ownerContainer instanceof Window ? (Window) ownerContainer : null;
    }

    public RegistrationTypeOptionValue getRegistrationType() {
        return typeOption.getValue();
    }

    /**
     * Returns an error text, or null when the form is valid. Emptiness is tested on the raw value,
     * so a licensee or key made only of spaces passes here, although the getters later reduce it
     * to empty. Any nonzero result from KeyInitLib counts as KeyClient being absent. Every type
     * other than key or Sassafras is validated as the server type, and the port is never checked.
     */
    public String verifyOptionsAreValid() {
        if(typeOption.getValue() == RegistrationTypeOptionValue.KEY_VALUE) {
            if(emptyField(licenseeOption)) {
                return "Licensee name cannot be empty";
            }
            if(emptyField(keyOption)) {
                return "Key cannot be empty";
            }
        } else if (typeOption.getValue() == RegistrationTypeOptionValue.SASSAFRAS_VALUE) {
            if (com.sassafras.ksapi.KeyInitLib() != 0) {
                return "KeyClient is not installed on this computer";
            }
        } else {
            if(emptyField(serverOption)) {
                return "Server name cannot be empty";
            }
        }

        return null;
    }


    String getLicensee() {
        return licenseeOption.getValue().trim();
    }

    /**
     * Removes every whitespace character, not only at the ends, so a key wrapped over lines in the
     * multi-line field, such as "ABCD-\n1234", becomes "ABCD-1234".
     */
    String getLicenseKey() {
        return keyOption.getValue().replaceAll("\\s", "");
    }

    /**
     * Returned untrimmed, unlike the host and the licensee.
     */
    String getPort() {
        return portOption.getValue();
    }

    String getHost() {
        return serverOption.getValue().trim();
    }

    private static boolean emptyField(Option option) {
        return "".equals(option.getValue());
    }
}
