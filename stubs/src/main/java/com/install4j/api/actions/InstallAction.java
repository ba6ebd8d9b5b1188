/*
 * Stand-in for com.install4j.api.actions.InstallAction, part of the installer host (install4j)
 * that no registry serves: a step the installer runs, and undoes when the installation fails.
 */
package com.install4j.api.actions;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

public interface InstallAction {

    /**
     * @return false if the step failed
     */
    boolean install(InstallerContext context) throws UserCanceledException;

    void rollback(InstallerContext context);
}
