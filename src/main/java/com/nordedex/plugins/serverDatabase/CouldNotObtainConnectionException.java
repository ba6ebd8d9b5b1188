package com.nordedex.plugins.serverDatabase;

import java.sql.SQLException;

/**
 * Exception that denotes a SQL connection could not be obtained.
 *
 */
public class CouldNotObtainConnectionException extends SQLException {
    /**
     * Only the message of e is kept. e is not attached as the cause.
     */
    CouldNotObtainConnectionException(Exception e) {
        this(e.getMessage());
    }

    CouldNotObtainConnectionException(String message) {
        super(message);
    }

}
