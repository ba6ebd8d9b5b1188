package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.PasswordOption;

import java.util.regex.Pattern;

/**
 * Base class for the different connection settings.
 *
 */
public abstract class ConnectionMethodOptions extends Options {

    /**
     * Option for selecting a username to be used to connect to the server
     */
    protected final StringOption usernameOption = addStringOption("user", "Username:", "");
    /**
     * Option for selecting a password to be used to connect to the server
     */
    protected final PasswordOption passwordOption = addCustomOption(new PasswordOption("password", "Password:", false));

    /**
     * Every subclass must supply the advanced key. The option values are registered under the
     * plugin class.
     */
    protected ConnectionMethodOptions(String advancedKey) {
        super(ServerDatabasePlugin.class, advancedKey);
    }

    /**
     * Constructs a connection key in the form of {user}@{address} where {user} is the value returned from {@link #usernameOption}
     * and {address} is from {@link #getServerAddress()}.  All forward slashes ("/") are replaced with
     * underscores ("_") and any commas are removed.
     *
     * @return a key that uniquely identifies this database connection.
     */
    public final String getConnectionKey() {
        // Both replaceAll calls take regular expressions. The comma is quoted, so it is matched
        // literally. For example, user "bob" with address "host/db,1" gives "bob@host_db1".
        return (usernameOption.getValue() + "@" + getServerAddress()).replaceAll("/", "_").replaceAll(Pattern.quote(","), "");
    }

    /**
     * @return a string that names this connection method.
     */
    protected abstract String getTypeName();

    /**
     * The address of the server.
     *
     * @return the address of the server that these settings connect to.
     */
    protected abstract String getServerAddress();

    /**
     * The name of the database.
     *
     * @return the name of the database that these settings connect to, or null if a database name is not required
     */
    protected abstract String getDatabaseName();

    /**
     * Connects to the database with the current settings.
     *
     * @return a {@link G} to the database specified by this connection method.
     * @param settings
     * @throws DatabaseServiceException
     */
    protected abstract G connect(ad settings) throws DatabaseServiceException;
}
