/*
 * Stand-in for com.install4j.api.context.InstallerContext, part of the installer host (install4j)
 * that no registry serves: what the host tells an installer action or script.
 */
package com.install4j.api.context;

import java.io.File;

public interface InstallerContext {

    File getInstallationDirectory();

    boolean getBooleanVariable(String variableName);

    boolean isUnattended();
}
