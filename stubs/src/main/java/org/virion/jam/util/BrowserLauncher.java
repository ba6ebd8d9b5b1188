/*
 * Stand-in for org.virion.jam.util.BrowserLauncher: hands on to Debian's jam.util.BrowserLauncher
 * (jam.jar), whose constructor is private, so this holds the one static call.
 */
package org.virion.jam.util;

import java.io.IOException;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openURL(String url) throws IOException {
        jam.util.BrowserLauncher.openURL(url);
    }
}
