/*
 * Registration choice for Sassafras KeyServer: it covers only the Sassafras method and registers
 * by asking LicenseFacade to switch to it.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Collections;
import java.util.List;

public class SassafrasRegistrationValue extends RegistrationTypeOptionValue {
    public SassafrasRegistrationValue() {
        super("sassafras", "Use Sassafras KeyServer", "Select this option if your computer is configured to use Sassafras KeyServer " +
                                                      "and your organisation has purchased a license which works under KeyServer");
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        return Collections.singletonList(LicensingMethod.Sassafras);
    }

    @Override
    boolean register(RegistrationOptions registrationDetails) {
        // The form fields are not read; only the switch result is returned.
        return LicenseFacade.switchToSassafras(false);
    }
}
