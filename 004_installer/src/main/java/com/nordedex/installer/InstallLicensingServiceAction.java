/*
 * Installs the licensing service into the installation directory only when the platform is neither
 * macOS nor Windows. Uninstall and rollback leave the service in place.
 */
package com.nordedex.installer;

import com.nordedex.activation.LicensingServiceInstallation;
import com.nordedex.utilities.Utils;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

public class InstallLicensingServiceAction extends AbstractInstallOrUninstallAction {

    public InstallLicensingServiceAction() {
    }

    @Override
    public boolean install(InstallerContext context) throws UserCanceledException {
        Utils.Platform osPlatform = Utils.getPlatform();
        // Every other value from Utils.getPlatform() falls through to the service installation.
        if (osPlatform == Utils.Platform.MacOS || osPlatform == Utils.Platform.Windows) {
            return true;
        }
        File installDir = context.getInstallationDirectory();
        LicensingServiceInstallation.install(installDir);
        return true;
    }

    @Override
    public boolean uninstall(UninstallerContext context) throws UserCanceledException {
        // Reports success to install4j even though nothing is removed.
        return true;
    }

    @Override
    public void rollback(InstallerContext context) {

    }
}
