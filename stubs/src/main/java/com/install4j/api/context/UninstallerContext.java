/*
 * Stand-in for com.install4j.api.context.UninstallerContext, part of the installer host
 * (install4j) that no registry serves: what the host tells an uninstaller action.
 */
package com.install4j.api.context;

import java.io.File;

public interface UninstallerContext {

    File getInstallationDirectory();
}
