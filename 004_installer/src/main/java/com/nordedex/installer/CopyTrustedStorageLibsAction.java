/*
 * The install path hands the copier the installation directory plus a folder name made of the
 * OS-specific prefix followed by the bit suffix. Uninstall and rollback both go through the
 * private helper, which hands the remover the same directory with only the bare suffix.
 */
package com.nordedex.installer;

import com.nordedex.activation.OsSpecificDirectory;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.TrustedStorageLibManager;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

/**
 * install4j action that copies the trusted storage libraries on install
 * (except on Mac) and removes them on uninstall or rollback (Windows only).
 * The concrete variants are {@link SixtyFourBit} and {@link ThirtyTwoBit}.
 */
public abstract class CopyTrustedStorageLibsAction extends AbstractInstallOrUninstallAction {

    /**
     * Holds "32" or "64", fixed by the subclass constructors and used unchanged by install,
     * uninstall and rollback.
     */
    private String bits;

    public static class ThirtyTwoBit extends CopyTrustedStorageLibsAction {
        public ThirtyTwoBit() {
            super("32");
        }
    }

    public static class SixtyFourBit extends CopyTrustedStorageLibsAction {
        public SixtyFourBit() {
            super("64");
        }
    }

    CopyTrustedStorageLibsAction(String bits) {
        this.bits = bits;
    }

    @Override
    public boolean install(InstallerContext context) throws UserCanceledException {
        if (SystemUtilities.isMac()) {
            return true;
        }
        // For the 64-bit variant the second argument is getOsSpecificPrefix() with "64" appended;
        // no prefix is added on the removal path.
        TrustedStorageLibManager.getCopier(context.getInstallationDirectory().getAbsolutePath(), OsSpecificDirectory.getOsSpecificPrefix() + bits).manageTrustedStorageLibs();
        return true;
    }

    @Override
    public boolean uninstall(UninstallerContext context) throws UserCanceledException {
        return uninstall(context.getInstallationDirectory().getAbsolutePath());
    }

    /**
     * Returns true on every platform, so non-Windows uninstalls and rollbacks report success
     * without touching any files.
     */
    private boolean uninstall (String workingDirectory) {
        if (!SystemUtilities.isWindows()) {
            return true;
        }
        TrustedStorageLibManager.getRemover(workingDirectory, bits).manageTrustedStorageLibs();
        return true;
    }

    /**
     * Rollback reuses the removal path with the installation directory from the installer context.
     */
    @Override
    public void rollback(InstallerContext context) {
        uninstall(context.getInstallationDirectory().getAbsolutePath());
    }
}
