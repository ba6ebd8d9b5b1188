package com.nordedex.security.gui;

/**
 * Classes implementing this interface and registered with the
 * SplashWindow will be notified of progress made during the
 * start up process.
 * @see SplashWindow
 */
public interface StartupProcessListener
{
    /**
     * Called by {@link SplashWindow} to notify the implementation
     * of a status message produced during start up.
     * @param statusMessage The status message containing information about current startup progress.
     */
    void onStatusUpdate( String statusMessage );
}
