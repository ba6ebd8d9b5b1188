package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Exposes the agent feature as a plugin. The agents themselves are kept and scheduled by the
 * {@link AgentStore}.
 */
public class AgentPlugin extends NordedexGeneiousPlugin
{
    public String getName() { return  "Agents"; }
    public String getDescription() { return "Scheduled searches that run automatically and retrieve new documents"; }
    public String getVersion() { return "5.1.7"; }
    public int getMaximumApiVersion() { return 4; }
    public String getMinimumApiVersion() { return "4.0"; }

    /**
     * The dialog that agent dialogs open over: the active dialog, or null when the active window is
     * not a dialog. Call on the event dispatch thread.
     */
    public static Dialog getOwnerDialog() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return window instanceof Dialog ? (Dialog) window : null;
    }
}
