/*
 * Stand-in for com.install4j.api.screens.InstallerScreen, part of the installer host (install4j)
 * that no registry serves: a screen of the installer, handed to its condition scripts.
 */
package com.install4j.api.screens;

public interface InstallerScreen {
}
