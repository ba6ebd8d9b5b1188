package com.nordedex.iseek.application;

import javax.swing.Icon;

import org.virion.jam.framework.SingleDocApplication;

/**
 * This concrete implementation of the SingleDocApplication class provides
 * the standard mechanism for opening the preferences.
 */
public class ISeekApplication extends SingleDocApplication {

    public ISeekApplication(String helpURL, String updateURL, Icon aboutIcon, String appName, String version){
        super(null, helpURL, updateURL, aboutIcon, appName, version);
    }

    /**
     * Opening preferences is left to StandardActions.
     */
    public final void doPreferences() {
        StandardActions.openPreferences();
    }
}
