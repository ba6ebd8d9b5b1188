/*
 * Stand-in for com.install4j.api.context.UserCanceledException, part of the installer host
 * (install4j) that no registry serves: the user cancelled the installation.
 */
package com.install4j.api.context;

public class UserCanceledException extends Exception {

    public UserCanceledException() {
        super("Canceled by the user");
    }
}
