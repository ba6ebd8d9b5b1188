package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Build;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.plugin.FileImporterManager;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.Icon;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.SingleDocApplication;

public class ISeekApplication extends SingleDocApplication {
    public ISeekApplication(String defaultTitle, Icon downArrowIcon, String aboutText, String helpUrl) {
        super(null, defaultTitle, "", downArrowIcon, aboutText, helpUrl);
    }

    public static String getAboutString() {
        // " (64 bit)" is appended only when sun.arch.data.model is exactly "64"; any other value,
        // or none, adds nothing.
        String result = "<html> " + GuiUtilities.getHtmlHead() + Program.fullNameAndVersion() + "<br>Build " + Program.buildDate() + "<br>Java Version " + System.getProperty("java.runtime.version") + ("64".equals(System.getProperty("sun.arch.data.model")) ? " (64 bit)" : "") + "<br><br>" +
                LicenseFacade.getLicenseInfo() +
                "<br><br>";

        // Everything after the license information goes in a 12-point span, which is closed just
        // before the closing html tag.
        result += "<span style=\"font-size:12\">";

        // Exactly one of three paragraphs is added, tested in order: hasPro gives the upgrade
        // notice, otherwise isValidPro gives the thank-you, and otherwise the community appeal is
        // shown. A license for which both hasPro and isValidPro hold gets only the upgrade notice.
        if(LicenseFacade.hasPro()) {
            Date upgradeEligibilityDate = LicenseFacade.getUpgradeEligibilityDate();
            DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            // The date is formatted below, so it must be non-null; the assert checks this only
            // when assertions are enabled.
            assert upgradeEligibilityDate != null;
            try {
                result += "<b>" + License.proVersionSuffix() + " Upgrades</b><br>" +
                        "Your license included free " + License.proVersionSuffix() + " upgrades only until " + shortDateFormat.format(upgradeEligibilityDate) + ",<br>" +
                        "however " + Program.name() + " " + Program.majorVersion() + " was released on " + shortDateFormat.format(Build.majorReleaseDate()) + ". You can<br>" +
                        "<a href=\"" + Program.URLs.store() + "\">purchase a " + License.proVersionSuffix() + " upgrade</a> " +
                        "for a fraction of the normal license cost.<br><br>";
            }
            catch (ParseException e) {
                // Rethrown unchecked so getAboutString needs no throws clause.
                throw new RuntimeException(e);
            }
        }
        else if(LicenseFacade.isValidPro()) {
            // The sentence about home and work use is added only when isUserLicensed is also true.
            result += "<b>Thank you for purchasing " + Program.name() + "</b><br>" +
                    "Without the support of our paying users (you!), it would have been impossible for us<br>" +
                    "to develop " + Program.name() + ", and to continue improving and supporting it.<br>";
            if(LicenseFacade.isUserLicensed()) {
                result += " You may use this license both at home and at work, but <i>please</i> do not share it with other people.<br><br>";
            }
        }
        else{
            result += "<b>Community Appeal</b><br>" +
                    "Although " + License.freeVersionName() + " is free for academic use, we have already invested<br>" +
                    "many person-years of effort making this software comprehensive and easy to use. This is<br>" +
                    "what we do for our living, and we can only continue to do so with the support of our users.<br>" +
                    "We take pride in advancing the scientific community, but can only survive if the community<br>" +
                    "gives something back to us. So please, consider " + "<a href=\"" + Program.URLs.store() + "\">buying a " + License.proVersionName() + " license</a>.<br><br>";
        }

        result +=   "Website: <a href=\"http://www.product.example\">www.product.example</a><br>" +
                "User forum: <a href=\"http://www.vendor.example/userforum/\">www.vendor.example/userforum/</a><br>" +
                "Email: <a href=\"mailto:feedback@product.example\">feedback@product.example</a><br>" +
                "Created by the Example Labs development team<br>" +
                "Copyright &copy; 2005-2010 Example Labs Ltd. All rights reserved.<br><br>";
        
        result +=
                "This software contains intellectual property for information classification and artificial<br>" +
                        "intelligence licensed from Reel Two (<a href=\"http://www.reeltwo.com\">www.reeltwo.com</a>), and is covered by both NZ Patent<br>" +
                        "513249 and international patent applications. Patents pending.<br>";

        result +=
                "This software contains features relating to Gateway® cloning.<br>" +
                        "Gateway is a registered trademark of Invitrogen Corporation.<br>";

        result += "</span>";

        result += "</html>";

        return result;
    }

    public void doPreferences() {
        // Handled by the shared StandardActions preferences code.
        StandardActions.doPreferences();
    }

    public void doAbout() {
        // A new AboutFrame, owned by the main frame, is created on each call.
        AboutFrame aboutFrame = new AboutFrame(GuiUtilities.getMainFrame());
        aboutFrame.initialise();
    }

    /**
     * The file is handed to FileImporterManager; returning null gives the framework no
     * DocumentFrame for it.
     */
    public DocumentFrame doOpenFile(File file) {
        FileImporterManager.openFile(file);
        return null;
    }
}
