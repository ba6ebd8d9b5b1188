package com.nordedex.iseek.license.registration;

import com.nordedex.activation.TrustedStorageOutputListener;
import com.nordedex.activation.TrustedStorageOutputListenerByType;
import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.license.BaseLicenseSource;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.flexnetactivation.ApplicationActivationTypes;
import com.macrovision.flexlm.FlexlmException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LicenseKeyRegistrationValue extends RegistrationTypeOptionValue {
    public LicenseKeyRegistrationValue() {
        super("key", "Use license key", null);
    }

    @Override
    protected List<LicensingMethod> getLicensingMethods() {
        // getTypeForPreferredMethod preselects this choice when the preferred licensing method is
        // either of these.
        return Arrays.asList(LicensingMethod.Geneious, LicensingMethod.Flexnet_local);
    }

    /**
     * The details text from extraContentMap is placed inside the HTML body as is, so its own <b>
     * markup renders.
     */
    private static void showExtraContentDialog(final String details, RegistrationOptions registrationDetails) {
        Dialogs.showMessageDialog("<html>It looks like you've copied and pasted some extra content out of the email you received containing the activation ID.<br>" +
                "<br><b>Licensee Name</b> should contain the text following \"Licensee:\" in the email you received.<br>" +
                "<br>" + details + "</html>",
                "Extra Content in Activation Dialog", registrationDetails.getOwnerWindow(), Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Keys are email labels with their spaces removed, matching keys that getLicenseKey has
     * already stripped of all whitespace: "Activation ID:" pasted along with the ID is found as
     * "ActivationID:". Each value is the hint shown for that label.
     */
    private static final Map<String, String> extraContentMap = Maps.map(Maps.p("RegistrationNumber:", "<b>Activation ID</b> should contain the text following \"Registration Number:\"."),
                Maps.p("RegistrationNumbers:", "<b>Activation ID</b> should contain one of the keys that follow \"Registration Numbers:\"."),
                Maps.p("ActivationID:", "<b>Activation ID</b> should contain the text following \"Activation ID:\"."),
                Maps.p("ActivationIDs:", "<b>Activation ID</b> should contain one of the the activation IDs that follow \"Activation IDs:\"."));

    @Override
    boolean register(RegistrationOptions registrationDetails) {
        boolean success;
        if (showExtraContentDialogifNecessary(registrationDetails)) {
            return false;
        }
        final String key = registrationDetails.getLicenseKey();
        if (key.startsWith("G") || key.startsWith("H") || key.startsWith("I")) {
            success = LicenseRegistrationFlow.tryActivate(key, registrationDetails.getLicensee());
            if (success) {
                List<String> activatedEntitlements = Activation.readActivatedEntitlements();
                // Releasing is offered only when some entitlement is already activated, and it
                // happens only after Activation.confirmRelease returns true.
                if(!activatedEntitlements.isEmpty() && Activation.confirmRelease()) {
                    ProgressFrame progressFrame = new ProgressFrame("Releasing License", "Releasing license", 0, true);
                    progressFrame.setIndeterminateProgress();
                    Activation.returnAllLicenses();
                    progressFrame.setComplete();
                }
            }
        } else {
            success = registerFlexNetLocalLicense(registrationDetails);
        }
        return success;
    }

    /**
     * Stops at the first label found in the key, so at most one hint is shown; when several labels
     * are present, the one reported depends on the map's iteration order.
     */
    private static boolean showExtraContentDialogifNecessary(RegistrationOptions registrationDetails) {
        final String key = registrationDetails.getLicenseKey();
        for (String s : extraContentMap.keySet()) {
            if (key.contains(s)) {
                showExtraContentDialog(extraContentMap.get(s), registrationDetails);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when Activation.activate succeeds and tryToGetFlexNetLocalLicense reports
     * no error. A failed activation returns at once, with no dialog from this method. After a
     * reported success with no activation license in Trusted Storage, it builds a diagnostic
     * message listing the key, the recorded entitlements, Activation's description of the key and
     * the single-user IDs actually in storage.
     */
    private static boolean registerFlexNetLocalLicense(final RegistrationOptions registrationDetails) {
        String errorMessage;
        final String key = registrationDetails.getLicenseKey();

        final ProgressFrame progressFrame = new ProgressFrame("Activating FLEXnet license", "", 0, true, registrationDetails.getOwnerWindow());
        progressFrame.setMessage("Activating license");
        progressFrame.setIndeterminateProgress();
        boolean success = Activation.activate(key);

        if(!success) {
            progressFrame.setComplete();
            return false;
        }

        try {
            if(BaseLicenseSource.getActivationLicense() == null) {
                errorMessage = "Although Geneious reported successful activation, nothing was found in Trusted Storage. Please report to bugs@support.example.\n Details:" +
                        "\nActivation ID: " + registrationDetails.getLicenseKey() +
                        "\nActivation ID in preferences: " + StringUtilities.humanJoin(Activation.readActivatedEntitlements()) +
                        "\nActivation specification: " + Activation.describeActivation(registrationDetails.getLicenseKey()) +
                        "\nActivation ID in TS: " + getActivatedIds();
            } else {
                progressFrame.setMessage("Loading license");
                errorMessage = tryToGetFlexNetLocalLicense();
            }
        } catch (InvalidLicenseException e) {
            // An InvalidLicenseException here ends the method with a RuntimeException wrapping it,
            // before any result dialog is shown.
            throw new RuntimeException(e);
        }

        progressFrame.setComplete();

        notifyOfResult(errorMessage);
        return errorMessage == null;
    }

    /**
     * Queries storage for entries of the single-user activation type and joins their entitlement
     * IDs for the diagnostic text.
     */
    private static String getActivatedIds() {
        List<TrustedStorageOutputListener.TrustedStorageEntry> activatedIds = Activation.queryStorage(new TrustedStorageOutputListenerByType(ApplicationActivationTypes.singleUserType));
        List<String> ids = new ArrayList<String>();
        for (TrustedStorageOutputListener.TrustedStorageEntry activatedId : activatedIds) {
            ids.add(activatedId.getEntitlementId());
        }
        return StringUtilities.humanJoin(ids);
    }

    /**
     * Returns null on success, or a short error text. For a FlexlmException cause, the basic
     * message is cut at the first '(', so "Feature expired (details)" becomes "Feature expired "
     * with its trailing space kept; a message without '(' is used whole.
     */
    private static String tryToGetFlexNetLocalLicense() {
        try {
            Boolean activate = LicenseFacade.activateWithType(BaseLicenseSource.Type.LocalOnly);
            if(activate) {
                return null;
            }
            return "Invalid license";
        } catch (InvalidLicenseException e) {
            if(e.getCause() instanceof FlexlmException) {
                final String fullMessage = ((FlexlmException) e.getCause()).getBasicMessage();
                int bracketIndex = fullMessage.indexOf("(");
                return bracketIndex < 0 ? fullMessage : fullMessage.substring(0, bracketIndex);
            }
            return e.getMessage();
        }
    }

    /**
     * On success, also records Flexnet_local as the preferred method, so a later form preselects
     * the key choice.
     */
    private static void notifyOfResult(final String errorMessage) {
        if (errorMessage == null) {
            Dialogs.showMessageDialog(LicenseRegistrationFlow.buildSuccessMessage("activation"), "License Activated",
                    null, Dialogs.DialogIcon.INFORMATION);
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Flexnet_local);
        } else {
            Dialogs.showMessageDialog(errorMessage, "Could Not Obtain License", null, Dialogs.DialogIcon.ERROR);
        }
    }
}
