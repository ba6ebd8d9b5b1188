/*
 * Lists the license types this code issues itself: a free restricted type and a trial. Each
 * carries a display name, a subtype, a limit on clock tampering and a flag for commercial use.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;

public enum LicenseTypeIssuedByGeneious implements LicenseDetails {
    /**
     * FREE allows Integer.MAX_VALUE clock tampers and forbids commercial use. The trial allows 4
     * tampers and permits commercial use.
     */
    FREE(Geneious.getName() + "(" + License.restrictedName(true) + ")", "Non-commercial", Integer.MAX_VALUE, false),
    TRIAL_7_DAYS(Geneious.getName() + " Trial", "Trial", 4, true)
    ;

    public static final int TRIAL_DURATION = 14;

    private final String name;
    private final String subtype;
    private final int maxDateTampers;
    private final boolean commercialAllowed;

    LicenseTypeIssuedByGeneious(String name, String subtype, int maxDateTampers, boolean commercialAllowed) {
        this.name = name;
        this.subtype = subtype;
        this.maxDateTampers = maxDateTampers;
        this.commercialAllowed = commercialAllowed;
    }

    @Override
    public String getLicenseLevelDescription() {
        return name;
    }

    @Override
    public Level getLevel() {
        // FREE maps to Standard and TRIAL_7_DAYS maps to Pro. The default branch throws only for a
        // constant that has no case here.
        switch(this) {
            case FREE:
                return Level.Standard;
            case TRIAL_7_DAYS:
                return Level.Pro;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public boolean isTrialLicense() {
        // Every constant other than FREE counts as a trial.
        return !this.equals(FREE);
    }

    @Override
    public boolean isForCommercialUse() {
        return commercialAllowed;
    }

    @Override
    public String getSubtype() {
        return subtype;
    }

    @Override
    public int getMaxDateTampers() {
        return maxDateTampers;
    }
}
