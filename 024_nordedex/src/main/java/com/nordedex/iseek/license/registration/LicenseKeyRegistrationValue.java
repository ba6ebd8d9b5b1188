/*
 * Registers a license from an activation ID typed into the registration dialog. register first
 * rejects text that still holds email labels, then sends completed activation options and IDs
 * starting with "G", "H" or "I" to ValidActivationID, and runs a FLEXnet activation for anything
 * else. The FLEXnet path loads each activated feature: the main product through loadFlexnetLicense
 * and the others through PluginLicenses. It builds a per-feature status map (null means loaded,
 * empty means failed with no message, other text is the error), which showActivationResult turns
 * into a dialog and a RegistrationResult.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.activation.ActivationType;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.MapUtilities;
import com.nordedex.geneious.common.UltraVersionCheck;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.license.ActivationOptions;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseInfo;
import com.nordedex.iseek.license.LicenseInformation;
import com.nordedex.iseek.license.LicenseManager;
import com.nordedex.iseek.license.LicenseStorage;
import com.nordedex.iseek.license.LicenseUsageLogger;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.TrialChecker;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.macrovision.flexlm.FlexlmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseKeyRegistrationValue extends RegistrationTypeOptionValue {
    public LicenseKeyRegistrationValue() {
        super("key", "License Key: ", null);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // Two methods are offered: the Geneious licensing method and local FLEXnet.
        return Arrays.asList(
                new LicensingMethod[]{
                        LicensingMethod.Geneious,
                        LicensingMethod.Flexnet_local
        });
    }

    /**
     * Joins the fixed explanation with the hint for the marker that was found, and shows it as an
     * information dialog over the registration dialog's parent component.
     */
    private static void showExtraContentWarning(String details, RegistrationOptions ro) {
        String supportMessage = "<html>It looks like you've copied and pasted some extra content out of the email you received containing the activation ID."
                + "<br><br><b>Licensee Name</b> should contain the text following \"Licensee:\" in the email you received."
                + "<br><br>" + details
                + "</html>";

        Dialogs.showMessageDialog(supportMessage, "Extra Content in Activation Dialog", ro.getParentComponent(), Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Keys are the email labels as they appear when pasted. Matching is a literal, case-sensitive
     * substring test, so "RegistrationNumbers:" does not also match "RegistrationNumber:", because
     * an "s", not a colon, follows "Number".
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, String> helpMessages = MapUtilities.combine(new Map[]{
            MapUtilities.mapOf("RegistrationNumber:","<b>Activation ID</b> should contain the text following \"Registration Number:\".")
            , MapUtilities.mapOf("RegistrationNumbers:", "<b>Activation ID</b> should contain one of the keys that follow \"Registration Numbers:\".")
            , MapUtilities.mapOf("ActivationID:", "<b>Activation ID</b> should contain the text following \"Activation ID:\".")
            , MapUtilities.mapOf("ActivationIDs:", "<b>Activation ID</b> should contain one of the the activation IDs that follow \"Activation IDs:\".")
    });

    @Override
    RegistrationResult register(RegistrationOptions ro, String preferredLicensingMethod, String preferredLicensingMethodName) throws InvalidLicenseException {

        // The pasted-content check runs first, so a warning is shown and no validation or
        // activation is tried for that input.
        if(containsExtraContent(ro)) {
            return RegistrationResult.DidntRegister;
        }

        String id = ro.getActivationId();

        ActivationOptions ao = ro.getActivationOptions();

        // Completed activation options skip the ID prefix checks entirely.
        if (ao != null && ao.complete) {
            return ValidActivationID.activate(ao, true);
        }

        // The prefix tests are case-sensitive: "G12" and "H12" are validated locally, while "g12"
        // or "X12" fall through to the FLEXnet activation. Registered is returned only if validate
        // returns without throwing.
        if (id.startsWith("G")) {
            ValidActivationID.validate(id, false);
            return RegistrationResult.Registered;
        } else if (isFlexnetActivationId(id)) {
            ValidActivationID.validate(id, false);
            return RegistrationResult.Registered;
        } else {
            return activateFlexnet(ro, preferredLicensingMethod, preferredLicensingMethodName);
        }
    }

    /**
     * Public so other code can classify IDs the same way; only an uppercase leading "H" or "I"
     * counts.
     */
    public static boolean isFlexnetActivationId(String id) {
        return id.startsWith("H") || id.startsWith("I");
    }

    /**
     * Stops at the first label found, so at most one warning dialog is shown even if several
     * labels are present.
     */
    private static boolean containsExtraContent(RegistrationOptions ro) {
        String id = ro.getActivationId();
        for (String key : helpMessages.keySet()) {
            if (id.contains(key)) {
                showExtraContentWarning(helpMessages.get(key), ro);
                return true;
            }
        }
        return false;
    }

    /**
     * Activates the ID against the FLEXnet service, then loads each returned feature and reports
     * the outcome. The progress frame is completed in the finally block, so it is closed on every
     * return and exception.
     */
    private static RegistrationResult activateFlexnet(RegistrationOptions ro, String preferredLicensingMethod, String preferredLicensingMethodName) throws InvalidLicenseException {
        ProgressFrame progressFrame = new ProgressFrame("Activating FLEXnet license", "", ro.getParentComponent());
        // The frame cannot be cancelled and shows indeterminate progress, since the activation
        // call gives no step count.
        progressFrame.setCancelable(false);
        progressFrame.setMessage("Activating license");
        progressFrame.setIndeterminateProgress();
        String serverKey = ro.getActivationId();
        List<String> featureNamesToReactivate = new ArrayList<String>();
        // The single-user feature is asked for again only when no non-trial FLEXnet single-user
        // license is already active.
        if (GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense() == null) {
            featureNamesToReactivate.add("single_user_license");
        }
        try {
            Activation.ActivationResult activationResult;
            try {
                // A DocumentOperationException is wrapped so that callers only have to handle
                // InvalidLicenseException.
                activationResult = Activation.activate(serverKey, featureNamesToReactivate, progressFrame.getWindow());
            } catch (DocumentOperationException e) {
                throw new InvalidLicenseException(e);
            }
            Map<String, String> licensesLoadingStatusMap = new HashMap<String, String>();
            // A null result returns DidntRegister without showing any dialog here.
            if (activationResult == null) {
                return RegistrationResult.DidntRegister;
            }
            // Reaching this point means the activation succeeded but no features came back, so an
            // error dialog quotes the activation ID for support.
            if (activationResult.featureNames.isEmpty()) {
                Dialogs.showMessageDialog("Although " + Geneious.getName() + " reported successful activation, nothing was found in Trusted Storage; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + "\n" +
                        "Activation ID: " + serverKey + "\n", "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                return RegistrationResult.DidntRegister;
            }

            boolean restartRequired = activationResult.installStatus == InstallFlexnetAction.FlexNetInstalled.ItIsNowButRestartRequired;
            for (String featureName : activationResult.featureNames) {
                // The two main product features record this ID as the most recently activated.
                // When a restart is needed they only switch the preferred method to local FLEXnet,
                // because the license cannot be loaded yet.
                if (featureName.equals("single_user_license") || featureName.equals("group_license")) {
                    Activation.setMostRecentlyActivated(serverKey);
                    if (restartRequired) {
                        LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                    } else {
                        // Show a loading message
                        String message = loadFlexnetLicense(progressFrame, serverKey);
                        licensesLoadingStatusMap.put(featureName, message);
                    }
                } else {
                    // Any other feature name is treated as a plugin license and marked as local
                    // FLEXnet, even when a restart is pending.
                    PluginLicenses.setLicenseType(featureName, PluginLicenses.PluginLicenseType.flexNetLocal);
                    if (restartRequired) {
                        // Don't do anything... show restart required dialog instead of a loading message (since it can't be loaded yet)
                    } else {
                        //try to load up plugin
                        String message = PluginLicenses.loadLicense(featureName) ? null : "";
                        licensesLoadingStatusMap.put(featureName, message);
                    }
                }
            }

            // Trial use is logged before the restart check, so it is logged on the restart path
            // too.
            if (TrialChecker.isTrial(serverKey)) {
                LicenseUsageLogger.recordTrial(ApplicationInfo.getMajorVersion());
            }

            // The restart path returns before showActivationResult, so the status map is not
            // shown. This dialog appears before the finally block completes the progress frame.
            if (restartRequired) {
                Dialogs.showMessageDialog("<html><b>License activated successfully.</b>" +
                        "<br><br>" +
                        "Because the licensing service was just installed, you will need to restart " + Geneious.getName() + " to use the license." +
                        "</html>", "Restart Required");
                return RegistrationResult.RegisteredButRestartRequired;
            }

            // The frame is completed here so it is gone before the result dialogs open; the
            // finally block calls setComplete again.
            progressFrame.setComplete();

            return showActivationResult(licensesLoadingStatusMap, preferredLicensingMethod, preferredLicensingMethodName);
        } finally {
            progressFrame.setComplete();
        }
    }

    /**
     * Returns null when the main license loaded, or a message saying why it could not. The checks
     * run in order: missing, expired, too old an ultra version, then the actual load. Only a
     * successful load makes local FLEXnet the preferred method.
     */
    private static String loadFlexnetLicense(ProgressFrame progressFrame, String serverKey) {
        String licensesLoadingStatusMap;
        try {
            LicenseInfo licenseInfo = LicenseStorage.findGeneiousLicense();
            if (licenseInfo == null) {
                licensesLoadingStatusMap = "Although " + Geneious.getName() + " reported successful activation, no " + Geneious.getName() + " license was found in Trusted Storage; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + "\n" +
                        "Activation ID: " + serverKey + "\n";
            } else if (isExpired(licenseInfo)) {
                licensesLoadingStatusMap = "You cannot use this license because it has expired.";
            } else if (isUltraVersionIncompatible(licenseInfo)) {
                licensesLoadingStatusMap = licenseInfo.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
            } else {
                progressFrame.setMessage("Loading license");
                try {
                    licensesLoadingStatusMap = GeneiousLicenseImplementation.tryToGetFlexNetLocalLicense(licenseInfo.getActivationType()) ? null : "Invalid license";
                } catch (InvalidLicenseException e) {
                    if (e.getCause() instanceof FlexlmException) {
                        String rawMessage = ((FlexlmException) e.getCause()).getBasicMessage();
                        // Keeps only the text before the first "(": for example "License expired
                        // (code 5)" becomes "License expired ".
                        licensesLoadingStatusMap = rawMessage.substring(0, rawMessage.indexOf("("));
                    } else {
                        licensesLoadingStatusMap = e.getMessage();
                    }
                } catch (IllegalStateException e) {
                    // Rethrown with the activation ID added so the failure can be traced to the
                    // key being loaded.
                    throw new IllegalStateException("Could not obtain data for license " + serverKey, e);
                }
                if (licensesLoadingStatusMap == null) {
                    LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
                }
            }
        } catch (InvalidLicenseException e) {
            // An InvalidLicenseException from the license lookup is rethrown unchecked, since this
            // method declares no checked exceptions.
            throw new RuntimeException(e);
        }
        return licensesLoadingStatusMap;
    }

    /**
     * A null expiry date means the license never expires. Otherwise the license counts as expired
     * when that date is before the current time.
     */
    private static boolean isExpired(LicenseInformation licenseInfo) {
        return (licenseInfo.getExpiryDate() != null) && licenseInfo.getExpiryDate().before(new Date());
    }

    /**
     * An ultra version of -1 means no limit. For example, ultra version 10 with major version 11
     * is incompatible unless the check is disabled.
     */
    private static boolean isUltraVersionIncompatible(LicenseInformation li) {
        return li.getUltraVersion() != -1 && !UltraVersionCheck.isDisabled() && li.getUltraVersion() < ApplicationInfo.getMajorVersion();
    }

    /**
     * allAreEmpty stays true only if every status is a non-null empty string, or the map is empty.
     * didntFailLoadingAnyPlugLicenses stays true only if every status is null.
     */
    private static RegistrationResult showActivationResult(Map<String, String> plugLicenseStatusesMap, String preferredLicensingMethod, String preferredLicensingMethodName) {
        boolean allAreEmpty = true;
        boolean didntFailLoadingAnyPlugLicenses = true;
        for (Map.Entry<String, String> plugLicenseStatusEntry : plugLicenseStatusesMap.entrySet()) {
            if (plugLicenseStatusEntry.getValue() != null)
                didntFailLoadingAnyPlugLicenses = false;

            if (plugLicenseStatusEntry.getValue() == null || plugLicenseStatusEntry.getValue().length() > 0) {
                allAreEmpty = false;
            }
        }

        if (allAreEmpty) {
            // With no entries both flags are true and the result is Registered. With at least one
            // empty status the result is DidntRegister, and no dialog is shown.
            return didntFailLoadingAnyPlugLicenses ? RegistrationResult.Registered : RegistrationResult.DidntRegister;
        } else {
            // With a single feature the dialog speaks about that feature alone.
            if (plugLicenseStatusesMap.size() == 1) {
                String statusMessage = plugLicenseStatusesMap.values().iterator().next();
                String featureName = plugLicenseStatusesMap.keySet().iterator().next();

                String displayName = toDisplayName(featureName);
                if (statusMessage != null) {
                    // A future license is recognised by matching the text LicenseManager returns
                    // for a future license. It is reported as RegisteredForFuture instead of an
                    // error.
                    if (statusMessage.equals(LicenseManager.getFutureLicenseMessage(null))) {
                        Dialogs.showMessageDialog(statusMessage, "Future License Activated", null, Dialogs.DialogIcon.INFORMATION);
                        return RegistrationResult.RegisteredForFuture;
                    }
                    Dialogs.showMessageDialog(statusMessage, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
                    return RegistrationResult.DidntRegister;
                } else {
                    // If we were only trying to activate a single feature, make sure the activation matches the type trying to be activated
                    if (preferredLicensingMethod != null && !preferredLicensingMethod.equals(featureName)) {
                        Dialogs.showMessageDialog("<html><b>" + preferredLicensingMethodName + " has not been activated." +
                                "</b><br><br>This license activated " + displayName + " instead.</html>", "Wrong License Activated");
                        return RegistrationResult.DidntRegister;
                    } else if (!isFeatureInstalled(featureName)) {
                        Dialogs.showMessageDialog("<html><b>This license has activated a feature which is not currently installed: " +
                                displayName + "." +
                                "</b><br><br>You may need to install the associated plugin using Tools / Plugins from the menu.</html>", "License Activated");
                        return RegistrationResult.DidntRegister;
                    } else {
                        String message;
                        // The main product gets the shared activation message from
                        // ValidActivationID; plugins get a short one-line confirmation.
                        if (ApplicationInfo.getProductName().equals(displayName)) {
                            message =  ValidActivationID.getActivatedMessage("activation of " + displayName);
                        } else {
                            message = displayName + " has been successfully activated.";
                        }
                        Dialogs.showMessageDialog(message, "License Activated");
                        return RegistrationResult.Registered;
                    }
                }
            } else {
                // With several features, one summary dialog lists each feature with its install
                // state and any load error.
                StringBuilder message = new StringBuilder("<html>");
                if (!didntFailLoadingAnyPlugLicenses) {
                    message.append("<b>Your package license was activated but there were problems loading it:</b><br><br>");
                } else {
                    // If the asked-for feature is absent from the package, the flag is cleared so
                    // the method returns DidntRegister even though every load succeeded.
                    if (preferredLicensingMethod != null && !plugLicenseStatusesMap.containsKey(preferredLicensingMethod)) {
                        didntFailLoadingAnyPlugLicenses = false;
                        message.append("<b>Your package license was activated successfully but it doesn't include access to ")
                                .append(preferredLicensingMethodName)
                                .append(".</b><br><br>These are the features enabled by this license:<br><br>");
                    } else {
                        message.append("<b>Your package license was activated successfully, enabling the following features:</b><br><br>");
                    }
                }
                for (Map.Entry<String, String> plugLicenseStatusEntry : plugLicenseStatusesMap.entrySet()) {
                    String displayName = toDisplayName(plugLicenseStatusEntry.getKey());
                    message.append(displayName);

                    // "Not installed" takes priority over a load error for the same feature.
                    if (!isFeatureInstalled(plugLicenseStatusEntry.getKey())) {
                        message.append(" (Not installed)");
                    } else if (plugLicenseStatusEntry.getValue() != null) {
                        // An empty status carries no reason, so a generic failure text is shown in
                        // its place.
                        String s = plugLicenseStatusEntry.getValue().length() == 0 ? "Failed to load license" : plugLicenseStatusEntry.getValue();
                        message.append(": ").append(s);
                    }
                    message.append("<br>");
                }
                message.append("</html>");
                Dialogs.showMessageDialog(message.toString(), "Package License Activated");
                return didntFailLoadingAnyPlugLicenses ? RegistrationResult.Registered : RegistrationResult.DidntRegister;
            }
        }
    }

    /**
     * A feature counts as installed when any ActivationType from Activation has the same
     * featureName; the list is scanned from the start on each call.
     */
    private static boolean isFeatureInstalled(final String featureName) {
        boolean installed = false;
        for (ActivationType activation : Activation.getActivationTypes()) {
            if (activation.featureName.equals(featureName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }

    /**
     * The single-user and group features are shown under the product name; any other feature shows
     * its raw name.
     */
    private static String toDisplayName(String featureName) {
        return (featureName.equals("single_user_license")
                || featureName.equals("group_license")) ? ApplicationInfo.getProductName() : featureName;
    }

}
