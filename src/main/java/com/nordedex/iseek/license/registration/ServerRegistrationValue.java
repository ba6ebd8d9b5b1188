/*
 * Registration choice for a FLEXnet license server, covering the server, borrowed and two
 * waiting-for-server methods. register saves the host and port, asks LicenseFacade for a license,
 * and reports the outcome in a dialog, staying silent when the checkout has been queued.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.BaseLicenseSource;
import com.nordedex.iseek.license.FlexnetServerLicenseSource;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Arrays;
import java.util.List;

public class ServerRegistrationValue extends RegistrationTypeOptionValue {
    public ServerRegistrationValue() {
        super("flexnet", "Use license server", "Select this option if your organisation has purchased floating licenses");
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        return Arrays.asList(LicensingMethod.Flexnet_server, LicensingMethod.Geneious_queueing_for_flexnet,
                                LicensingMethod.Geneious_waiting_for_flexnet, LicensingMethod.Flexnet_borrowed);
    }

    @Override
    boolean register(RegistrationOptions registrationDetails) {
        // When saveServerSettings returns false and the server method is already active, no
        // license is requested and registration counts as a success; any other case goes on to
        // activation.
        if (!FlexnetServerLicenseSource.saveServerSettings(registrationDetails.getHost(), registrationDetails.getPort()) && LicenseFacade.getLicensingMethod() == LicensingMethod.Flexnet_server) {
            return true;
        }

        // Default text for a plain false result; an exception replaces it with BaseLicenseSource's
        // message for that exception.
        String errorMessage = "Server does not exist or license not found on the server";

        boolean success;
        try {
            success = LicenseFacade.activateLicense(false);
        } catch (InvalidLicenseException e) {
            errorMessage = BaseLicenseSource.getErrorMessage(e);
            success = false;
        }

        if(success) {
            Dialogs.showMessageDialog("License obtained from FLEXnet server", "License Obtained", null, Dialogs.DialogIcon.INFORMATION);
            return true;
        } else if(FlexnetServerLicenseSource.hasQueuedCheckout()) {
            return false;
        }

        final String message = errorMessage;
        Dialogs.showMessageDialog(message, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
        return false;
    }
}
