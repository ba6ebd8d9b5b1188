/*
 * Defines the registration choices as shared singleton option values. Each one names the licensing
 * methods it covers and implements register for LicenseRegistrationFlow. getAll fixes their order
 * in the form, and getTypeForPreferredMethod returns the first value whose list contains the
 * preferred method, or null when none does.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Arrays;
import java.util.List;

public abstract class RegistrationTypeOptionValue extends Options.OptionValue {
    public static final RegistrationTypeOptionValue KEY_VALUE = new LicenseKeyRegistrationValue();
    public static final RegistrationTypeOptionValue SERVER_VALUE = new ServerRegistrationValue();
    public static final RegistrationTypeOptionValue SASSAFRAS_VALUE = new SassafrasRegistrationValue();

    public static List<RegistrationTypeOptionValue> getAll() {
        return Arrays.asList(KEY_VALUE, SERVER_VALUE, SASSAFRAS_VALUE);
    }

    static RegistrationTypeOptionValue getTypeForPreferredMethod() {
        LicensingMethod preferredLicensingMethod = LicensingMethod.getPreferredLicensingMethod();
        for(RegistrationTypeOptionValue type : getAll()) {
            if(type.getLicensingMethods().contains(preferredLicensingMethod)) {
                return type;
            }
        }
        return null;
    }

    protected RegistrationTypeOptionValue(String name, String label, String description) {
        super(name, label, description);
    }

    protected abstract List<LicensingMethod> getLicensingMethods();

    /**
     * Called on a worker thread after the form is confirmed; returns whether registration
     * succeeded.
     */
    abstract boolean register(RegistrationOptions options);
}
