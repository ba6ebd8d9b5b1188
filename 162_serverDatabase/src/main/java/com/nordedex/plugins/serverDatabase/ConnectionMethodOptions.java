/*
 * Base for one connection method's options page: it adds user name, password and host fields, and
 * subclasses supply the connection string, a name for users and the accessor built from these
 * settings.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.PasswordOption;

import java.util.regex.Pattern;

public abstract class ConnectionMethodOptions extends Options {
    protected final StringOption userNameOption;
    protected final PasswordOption passwordOption;
    protected final StringOption hostOption;

    protected ConnectionMethodOptions(String nameForDatabase) {
        super(ServerDatabasePlugin.class, nameForDatabase);

        userNameOption = addStringOption("user", "Username:", "");
        passwordOption = addCustomOption(new PasswordOption("password", "Password:", false));
        hostOption = addStringOption("host", "Host:", "");
    }

    /**
     * Example: user admin with connection string db1:5432/main,x gives admin@db1:5432_mainx,
     * because slashes become underscores and commas are dropped.
     */
    public final String getDatabaseUniqueId() {
        return ((String) userNameOption.getValue() + "@" + getConnectionString()).replaceAll("/", "_").replaceAll(Pattern.quote(","), "");
    }

    protected abstract String getConnectionString();

    protected abstract String getNiceNameForUsers();

    protected abstract RemoteDatabaseApi createAccessorForOptions(ServiceExceptionHandler handler) throws DatabaseServiceException;
}
