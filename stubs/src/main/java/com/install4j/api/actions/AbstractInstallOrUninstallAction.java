/*
 * Stand-in for com.install4j.api.actions.AbstractInstallOrUninstallAction, part of the installer
 * host (install4j) that no registry serves: a step run both on installing and on uninstalling.
 */
package com.install4j.api.actions;

import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

public abstract class AbstractInstallOrUninstallAction implements InstallAction {

    /**
     * @return false if the step failed
     */
    public abstract boolean uninstall(UninstallerContext context) throws UserCanceledException;
}
