/*
 * Resolves a license through the FlexLM client, with each subclass supplying the checkout and the
 * shared reference that holds it. Type maps a requested license kind to the feature names that
 * checkout uses. resolveLicense turns each FlexlmException major code into one of four results: a
 * null license, a renewal retry, a fallback to an activated or trial license, or an
 * InvalidLicenseException carrying a user-facing message. obtainLicenseFor wraps the result in a
 * LicenseState. obtainLicense never activates: it shows any error in a dialog and returns null,
 * but rethrows QueuingException so callers can still see a queued checkout.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.OsSpecificDirectory;
import com.nordedex.geneious.common.Build;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseLicenseSource {

    /**
     * Floating and Borrowed ask for the same feature, so they differ only in how callers record
     * the licensing method. TrialOrLocal lists the single-user feature before the trial feature.
     */
    public enum Type{
        TrialOnly(Collections.singletonList(ApplicationActivationTypes.trialType.feature)),
        TrialOrLocal(Arrays.asList(ApplicationActivationTypes.singleUserType.feature, ApplicationActivationTypes.trialType.feature)),
        LocalOnly(Collections.singletonList(ApplicationActivationTypes.singleUserType.feature)),
        Floating(Collections.singletonList(ApplicationActivationTypes.floatingTypeAlt.feature)),
        Borrowed(Collections.singletonList(ApplicationActivationTypes.floatingTypeAlt.feature));

        private List<String> features;

        Type(List<String> featureType) {
            this.features = featureType;
        }


        public List<String> getFeatures() {
            return features;
        }
    }

    /**
     * A null license gives a null state rather than an error. A LicenseLoadException raised while
     * building the state is rethrown keeping only its message.
     */
    static LicenseState wrapLicense(License2 license) throws InvalidLicenseException {
        if(license != null) {
            try {
                return new LicenseState(true, new LicenseClockGuard(), license, UserLicenseProcessor.getStorage());
            }
            catch (LicenseProcessor.LicenseLoadException e) {
                throw new InvalidLicenseException(e.getMessage());
            }
        }
        return null;
    }

    License2 resolveLicense(boolean allowActivation, Type type) throws InvalidLicenseException {
        // Trusted-storage libraries are prepared from the working directory and the OS-specific
        // directory before every checkout, including the retry after a renewal.
        TrustedStorageLibManager.getCopier(System.getProperty("user.dir"), OsSpecificDirectory.getOsSpecificDirectory()).manageTrustedStorageLibs();
        try{

            License license = checkoutLicense(type);
            // The subclass's isFloating flag and shared reference travel with the wrapped license,
            // so a server source and a local source produce differently configured information
            // objects.
            return license == null ? null : new ActiveFlexNetLicenseInformation(license, isFloating(), false, getLicenseReference());
        }catch (FlexlmException e) {
            License2 activatedLicense = null;
            int major = e.getMajor();
            // For major 0 the message is read only to test whether reading it throws. If it does
            // not, the exception falls through every branch below and ends as a generic
            // InvalidLicenseException.
            if(major == 0) {
                try {
                    e.getMessage();
                }
                catch (RuntimeException unreadable) {
                    throw new InvalidLicenseException("FLEXnet threw an unreadable exception.  This is known to happen when an attempt to connect to a FLEXnet license server fails because the Geneious vendor daemon is not running.  Check with your system administrator.");
                }
            }

            // This code is not an error here: resolveLicense returns null, so obtainLicenseFor
            // returns a null state without any dialog.
            if (major == -532) {
                return null;
            }
            else if (major == -530) {
                String message = "Failed to launch FLEXnet licensing service.  Try reinstalling Geneious.  If the problem persists, contact support@vendor.example.";
                throw new InvalidLicenseException(message);
            } else if (major == -531) {
                String message = "Trusted Storage libraries are absent or do not match your version of Java. Try reinstalling " +
                        "Geneious.  If the problem persists, contact support@vendor.example.";
                throw new InvalidLicenseException(message);
            } else if (major == -88) {
                String message = "Your license has been disabled because Geneious has detected that your system clock has been set back";
                throw new InvalidLicenseException(message);
            }
            else if (Arrays.asList(-10, -31, -5, -999).contains(major)) {
                boolean expired = major == -10;
                boolean unlicensed = major == -5;
                boolean notActivated = expired || unlicensed || major == -999;
                // After a successful renewal the whole resolution runs again, trusted-storage
                // setup included, keeping the caller's allowActivation.
                if(notActivated && type == Type.TrialOrLocal && Activation.tryRenewLicense()) {
                    return resolveLicense(allowActivation, Type.TrialOrLocal);
                }
                // The activated license is looked up before branching because it feeds both the
                // not-licensed message and the fallback return value.
                activatedLicense = BaseLicenseSource.getActivationLicense();
                // With activation allowed every path in this block throws, so the caller always
                // sees why no license was found.
                if(allowActivation) {
                    if(expired) {
                        throw new InvalidLicenseException(LicenseDialogs.expiredLicenseMessage(false));
                    }
                    if(unlicensed) {
                        String desiredPackage = com.nordedex.geneious.publicapi.plugin.License.proVersionSuffix();
                        throw new InvalidLicenseException(getNotLicensedMessage(activatedLicense, desiredPackage));
                    }
                    else {
                        throw new InvalidLicenseException(LicenseDialogs.notUsableYetMessage(null));
                    }
                }
                else {
                    // Without activation a plain trial checkout is tried next. A null result or a
                    // failed trial returns the activated license, which may itself be null.
                    try {
                        License license = checkoutLicense(Type.TrialOnly);
                        return license == null ? activatedLicense : new ActiveFlexNetLicenseInformation(license, isFloating(), false, getLicenseReference());
                    }
                    catch (FlexlmException trialError) {
                        return activatedLicense;
                    }
                }
            }
            // The FlexlmException is kept as the cause, which getErrorMessage relies on to build
            // its text.
            throw new InvalidLicenseException(e);
        }
    }


    protected abstract String getNotLicensedMessage(License2 activatedLicense, String desiredPackage);

    public static License2 getActivationLicense() throws InvalidLicenseException {
        return Activation.findActiveLicense();
    }

    /**
     * QueuingException must be caught before InvalidLicenseException, which it is a subtype of, or
     * the general handler would swallow it and return null.
     */
    LicenseState obtainLicense(Type licenseType)  throws ActiveFlexNetLicenseInformation.QueuingException {
        try{
            return obtainLicenseFor(false, licenseType);
        }catch (ActiveFlexNetLicenseInformation.QueuingException e){
            throw e;
        }catch (InvalidLicenseException ex) {
            Dialogs.showMessageDialog(getErrorMessage(ex), "Could Not Obtain License", null, Dialogs.DialogIcon.INFORMATION);
            return null;
        }
    }

    LicenseState obtainLicenseFor(boolean allowActivation, Type type) throws InvalidLicenseException {
        License2 license = resolveLicense(allowActivation, type);
        return wrapLicense(license);
    }


    /**
     * When the cause is a FlexlmException, the text from the first '(' through the first ')' is
     * cut out. For example "No such feature (-5,357) exists" becomes "No such feature  exists",
     * with two spaces left behind.
     */
    public static String getErrorMessage(InvalidLicenseException ex1) {
        String string;
        if (ex1.getCause() instanceof FlexlmException) {
            FlexlmException flexlmException = (FlexlmException) ex1.getCause();
            string = flexlmException.getMessage();
            int pos = string.indexOf("(");
            string = string.substring(0, pos) + string.substring(string.indexOf(")") + 1);
        } else {
            string = ex1.getMessage();
        }
        return string;
    }

    protected abstract boolean isFloating();

    /**
     * May return null, which resolveLicense passes on as no license. Any FlexlmException thrown
     * here is interpreted by its major code.
     */
    protected abstract License checkoutLicense(final Type licenseType) throws FlexlmException, InvalidLicenseException;

    protected abstract AtomicReference<License> getLicenseReference();

    /**
     * Formats the build's major release date as a four-digit year, a dot, then two-digit month and
     * day. The server source uses this string as the feature version in its checkout.
     */
    protected static String getReleaseVersionString() throws InvalidLicenseException {
        try {
            return getReleaseDateFormat().format(Build.majorReleaseDate());
        } catch (ParseException e1) {
            throw new InvalidLicenseException(e1.getMessage());
        }
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe and must
     * not be shared.
     */
    protected static SimpleDateFormat getReleaseDateFormat() {
        return new SimpleDateFormat("yyyy.MMdd");
    }
}
