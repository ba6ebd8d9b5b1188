package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.utilities.VersionNumberUtilities;

import java.util.prefs.Preferences;

/**
 * Remembers the highest version of the program that has been run by this user, so that an older
 * version can warn before it is started and a newer one can tell that it is running for the first
 * time.
 */
public class VersionsOfGeneiousRunManager {
    private static final String HIGHEST_VERSION_RUN_KEY = "highestVersionRun";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(VersionsOfGeneiousRunManager.class);
    }

    private static String getHighestVersionRun() {
        return getPreferences().get(HIGHEST_VERSION_RUN_KEY, null);
    }

    /**
     * When a newer version has already been run, the user is asked whether to carry on with this
     * one. Returns true when the user chooses to quit. Without a user interface this never
     * cancels.
     */
    public static boolean shouldWeCancelBecauseNewerVersionIsInstalled() {
        String highest = getHighestVersionRun();
        if (highest == null || VersionNumberUtilities.compare(highest, Program.version()) <= 0 || !Geneious.isClient()) {
            return false;
        }
        String quit = "Quit";
        Object choice = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue", quit},
                "Newer Version Installed", null, Dialogs.DialogIcon.WARNING),
                "A newer version of " + Program.name() + " (" + highest + ") has been run on this computer. " +
                        "Running this older version " + Program.version() + " may not be able to read data saved by the newer version.");
        return quit.equals(choice);
    }

    /**
     * True when no version at least as high as this one has been recorded.
     */
    public static boolean isThisHigherThanAnyPriorVersionRun() {
        String highest = getHighestVersionRun();
        return highest == null || VersionNumberUtilities.compare(Program.version(), highest) > 0;
    }

    /**
     * Records this version if it is the highest run so far.
     */
    public static void recordThisRunOfGeneious() {
        if (isThisHigherThanAnyPriorVersionRun()) {
            getPreferences().put(HIGHEST_VERSION_RUN_KEY, Program.version());
        }
    }
}
