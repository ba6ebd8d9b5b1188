/*
 * Named actions that each hold only a display name; two shared instances are predefined, and
 * Serializable lets instances pass through Java serialization.
 */
package com.nordedex.core.agents;

import java.io.Serializable;

public class NewResultAction implements Serializable {
    private String name;

    public static final NewResultAction SAVE_TO_LOCAL_DATABASE = new NewResultAction("Save to Local Database");

    public static final NewResultAction SHOW_POPUP_NOTIFICATION = new NewResultAction("Popup Notification");

    public NewResultAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
