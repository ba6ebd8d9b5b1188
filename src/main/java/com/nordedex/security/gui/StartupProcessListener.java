package com.nordedex.security.gui;

/**
 * Accepts notification of application startup status from a SplashWindow.
 *
 */
public interface StartupProcessListener
{
  /**
   * Called by the SplashWindow to report its startup status.
   *
   * @param status the status message. It is typically used to update a statusbar text component
   * or similar.
   */
  public void statusUpdated(String status);

}
