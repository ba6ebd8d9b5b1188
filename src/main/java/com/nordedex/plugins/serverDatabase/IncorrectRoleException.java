package com.nordedex.plugins.serverDatabase;

/**
 * Exception denoting that the user does not have the role required for an action.
 * 
 */
public class IncorrectRoleException extends Exception {
    /**
     * A checked exception, so callers must handle or declare a missing role.
     */
    public IncorrectRoleException(String message) {
        super(message);
    }
}
