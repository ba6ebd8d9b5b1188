/*
 * Top-level account settings holding two child option pages, direct SQL and database server, keyed
 * by DIRECT and SERVER, plus a page chooser that picks between them and a connect-on-startup flag.
 * Every per-connection getter looks up the chosen child through getActiveOptions and reads from it
 * or delegates to it, so its result changes when the chooser value changes.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.serverDatabase.webservice.client.ServerConnectionOptions;
import com.nordedex.utilities.ResultListener;

import java.io.File;
import java.util.Collections;

class ConnectionOptions extends Options {

    public static final String SERVER = "server";
    public static final String DIRECT = "direct";

    final Option methodOption;
    private final BooleanOption connectOnInitialisationOption;

    ConnectionOptions(String nameForDatabase, File dir) {
        this(nameForDatabase, dir, null);
    }

    /**
     * The listener is handed only to the direct SQL page; the two-argument constructor passes
     * null.
     */
    ConnectionOptions(String nameForDatabase, File dir, ResultListener<String> listener) {
        super(ServerDatabasePlugin.class, nameForDatabase);

        Options directOptions = new DirectConnectionOptions(nameForDatabase, dir, listener);

        Options serverOptions = new ServerConnectionOptions(nameForDatabase);

        addChildOptions(DIRECT, "Direct SQL Connection", "", directOptions);
        addChildOptions(SERVER, "Geneious Database Server", "", serverOptions);

        methodOption = addChildOptionsPageChooser("method", "Connection Method:",
                Collections.<String>emptyList(),
                PageChooserType.BUTTONS, false);

        connectOnInitialisationOption = addBooleanOption("connectOnStartup", "Connect account on start up", true);
    }

    ConnectionMethodOptions getActiveOptions() {
        // The chooser's value is used as the child key, so it must equal DIRECT or SERVER for a
        // page to be found.
        Options options = getChildOptions().get(methodOption.getValue().toString());
        if(options != null && options instanceof ConnectionMethodOptions) {
            return (ConnectionMethodOptions)options;
        }
        // Reached when no child matches the key or the matching child is not a
        // ConnectionMethodOptions.
        throw new IllegalStateException("At least one ConnectionMethodOptions should have been chosen");
    }

    String getDatabaseUniqueId() {
        return getActiveOptions().getDatabaseUniqueId();
    }

    String getUserName() {
        return (String)getActiveOptions().userNameOption.getValue();
    }

    String getNiceNameForUsers() {
        return getActiveOptions().getNiceNameForUsers();
    }

    String getHost() {
        return (String)getActiveOptions().hostOption.getValue();
    }

    boolean isConnectOnInitialisation() {
        // Defaults to true, as set in the constructor.
        return (Boolean)connectOnInitialisationOption.getValue();
    }

    RemoteDatabaseApi createAccessorForOptions(ServiceExceptionHandler handler) throws DatabaseServiceException {
        return getActiveOptions().createAccessorForOptions(handler);
    }
}
