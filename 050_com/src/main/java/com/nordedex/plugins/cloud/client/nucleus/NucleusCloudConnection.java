/*
 * Connects the cloud plugin to a REST document server by holding one login session at a time: a
 * REST client, a websocket holder, the last server status, a document connector, a metadata schema
 * manager and a user-info cache. A session is opened by restoreSession, loginFlow or
 * loginWithServers through initializeSession, and is torn down by logout or by clearSession. Each
 * of these transitions is guarded by a compare-and-set on the shared ConnectionStateManager. Most
 * server work runs through callOrWrap or callOrThrow, which turn transport, HTTP, document and XML
 * failures into the ClientException hierarchy, and which end the session on a 401. Listings come
 * back as ResultIterators over streamed JSON or over bulk fetches of up to 100 documents. The
 * per-user and shared workspace folders are found or created once and then cached.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.nucleus.DocumentUnavailableException;
import com.nordedex.geneious.nucleus.NoStorageCanReadException;
import com.nordedex.geneious.nucleus.NoSuchBlobException;
import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.nucleus.RetryAlgorithm;
import com.nordedex.geneious.nucleus.RetryOptions;
import com.nordedex.geneious.nucleus.publicapi.AnnotatedPluginDocumentParts;
import com.nordedex.geneious.nucleus.publicapi.DocumentInfo;
import com.nordedex.geneious.nucleus.publicapi.DownloadConfiguration;
import com.nordedex.geneious.nucleus.publicapi.ExporterFactory;
import com.nordedex.geneious.nucleus.publicapi.ImportStatus;
import com.nordedex.geneious.nucleus.publicapi.MetadataProcessingException;
import com.nordedex.geneious.nucleus.publicapi.NucleusWritableDatabaseServiceConnector;
import com.nordedex.geneious.nucleus.publicapi.UpdateConfiguration;
import com.nordedex.geneious.nucleus.publicapi.UpdatedAnnotatedPluginDocumentParts;
import com.nordedex.geneious.nucleus.publicapi.UploadConfiguration;
import com.nordedex.geneious.nucleus.publicapi.metadata.NucleusMetadataSchemaManager;
import com.nordedex.geneious.privateApi.BulkDocumentOperationProgressListenerUtilities;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.nucleus.rest.client.NucleusClient;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.client.internal.ApiException;
import com.nordedex.nucleus.rest.client.internal.JSON;
import com.nordedex.nucleus.rest.model.AccessControlList;
import com.nordedex.nucleus.rest.model.BulkDocumentGetError;
import com.nordedex.nucleus.rest.model.BulkDocumentGetRequest;
import com.nordedex.nucleus.rest.model.BulkDocumentGetResponse;
import com.nordedex.nucleus.rest.model.CurrentUserInfo;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeySelector;
import com.nordedex.nucleus.rest.model.DocumentAdditionalXmlKeyValue;
import com.nordedex.nucleus.rest.model.DocumentDeletionStatus;
import com.nordedex.nucleus.rest.model.DocumentDetails;
import com.nordedex.nucleus.rest.model.DocumentRevisionAndID;
import com.nordedex.nucleus.rest.model.DocumentUpdates;
import com.nordedex.nucleus.rest.model.FolderDetails;
import com.nordedex.nucleus.rest.model.FolderDetailsResponse;
import com.nordedex.nucleus.rest.model.FolderUpdates;
import com.nordedex.nucleus.rest.model.GetDocumentAdditionalXmlKeysRequest;
import com.nordedex.nucleus.rest.model.GroupPrincipal;
import com.nordedex.nucleus.rest.model.Item;
import com.nordedex.nucleus.rest.model.ItemSearchQuery;
import com.nordedex.nucleus.rest.model.MetadataDetailsResponse;
import com.nordedex.nucleus.rest.model.MetadataUpdates;
import com.nordedex.nucleus.rest.model.NewFolder;
import com.nordedex.nucleus.rest.model.NewUser;
import com.nordedex.nucleus.rest.model.NewUserSetting;
import com.nordedex.nucleus.rest.model.OrganizationDetails;
import com.nordedex.nucleus.rest.model.OrganizationProfileInfo;
import com.nordedex.nucleus.rest.model.OrganizationStorageQuotaDetails;
import com.nordedex.nucleus.rest.model.PrincipalPermissions;
import com.nordedex.nucleus.rest.model.SaveDocumentAdditionalXmlRequest;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.nucleus.rest.model.UserPrincipal;
import com.nordedex.nucleus.rest.model.UserSetting;
import com.nordedex.nucleus.rest.model.UserSettingResponse;
import com.nordedex.nucleus.rest.model.UserUpdates;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.client.ConnectionListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.ConnectionRetryState;
import com.nordedex.plugins.cloud.client.ConnectionStateManager;
import com.nordedex.plugins.cloud.client.Result;
import com.nordedex.plugins.cloud.client.ResultIterator;
import com.nordedex.plugins.cloud.client.UrnResolver;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.DocumentNotFoundException;
import com.nordedex.plugins.cloud.client.exceptions.FolderAlreadyExistsException;
import com.nordedex.plugins.cloud.client.exceptions.InvalidAclException;
import com.nordedex.plugins.cloud.client.exceptions.RemoteObjectCorrupted;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.exceptions.RequestForbiddenException;
import com.nordedex.plugins.cloud.client.exceptions.SameLocationException;
import com.nordedex.plugins.cloud.client.exceptions.UnauthorizedException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.websocket.AuthTokenHolder;
import com.nordedex.plugins.cloud.database.ServiceKey;
import com.nordedex.plugins.cloud.login.AuthenticationManager;
import com.nordedex.plugins.cloud.login.LoginCallback;
import com.nordedex.plugins.cloud.login.LoginEndpoint;
import com.nordedex.plugins.cloud.login.LoginFlow;
import com.nordedex.plugins.cloud.login.LoginManifest;
import com.nordedex.plugins.cloud.login.LoginManifestLoader;
import com.nordedex.plugins.cloud.login.LoginServer;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.login.ServerStatus;
import com.nordedex.plugins.cloud.login.SsoProvider;
import com.nordedex.plugins.cloud.primitives.CloudItem;
import com.nordedex.plugins.cloud.primitives.DeactivateUserBehaviour;
import com.nordedex.plugins.cloud.primitives.DocumentElements;
import com.nordedex.plugins.cloud.primitives.DocumentLocation;
import com.nordedex.plugins.cloud.primitives.FolderColor;
import com.nordedex.plugins.cloud.primitives.FolderInfo;
import com.nordedex.plugins.cloud.primitives.FolderName;
import com.nordedex.plugins.cloud.primitives.LoginResult;
import com.nordedex.plugins.cloud.primitives.LoginResults;
import com.nordedex.plugins.cloud.primitives.OrganisationInfo;
import com.nordedex.plugins.cloud.primitives.Principal;
import com.nordedex.plugins.cloud.primitives.QuotaInfo;
import com.nordedex.plugins.cloud.primitives.SharingPermissions;
import com.nordedex.plugins.cloud.primitives.UserAccount;
import com.nordedex.plugins.cloud.primitives.UserListing;
import com.nordedex.plugins.cloud.profiling.ProfilingContext;
import com.nordedex.plugins.cloud.workspace.Workspace;
import com.nordedex.plugins.cloud.workspace.model.DocumentDeletion;
import com.nordedex.plugins.cloud.workspace.model.DocumentSaveRequest;
import com.nordedex.plugins.cloud.workspace.model.FolderChildEntry;
import com.nordedex.plugins.cloud.workspace.model.FolderKey;
import com.nordedex.plugins.cloud.workspace.model.MoveResult;
import com.nordedex.plugins.cloud.workspace.model.NewFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.CreateFolderRequest;
import com.nordedex.plugins.cloud.workspace.requests.ListWorkflowsRequest;
import com.nordedex.plugins.cloud.workspace.service.FetchLevel;
import com.nordedex.plugins.cloud.workspace.service.SearchQueryFactory;
import com.nordedex.plugins.cloud.workspace.service.WorkspaceServiceFactory;
import com.nordedex.plugins.cloud.workspace.update.FolderAttributesUpdate;
import com.nordedex.plugins.jsonimportexport.JsonSequenceViewerExporter;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.net.ssl.SSLException;
import javax.swing.SwingUtilities;
import javax.websocket.DeploymentException;
import javax.ws.rs.ProcessingException;

import jebl.util.Cancelable;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.glassfish.hk2.api.MultiException;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListener;

/**
 * @see CloudClient
 */
public final class NucleusCloudConnection implements CloudClient {
    /**
     * Role representing a super user.
     */
    @SuppressWarnings("unused")
    public static final String NUCLEUS_ADMIN_ROLE = "nucleusAdmin";
    /**
     * Role representing an administrative user of an organization.
     */
    public static final String ORG_ADMIN_ROLE = "orgAdmin";
    /**
     * Role representing a regular user with no special privileges
     */
    public static final String REGULAR_USER_ROLE = "regularUser";
    /**
     * Shared object mapper used to parse server responses
     */
    public static final ObjectMapper mapper = new JSON().getMapper();
    /**
     * Name of top-level folder under which all plugin data will be stored
     */
    private static final String CLOUD_PLUGIN_FOLDER_NAME = "GeneiousCloudPlugin";
    /**
     * Name of the folder in the plugin folder that holds the per-user documents
     */
    private static final String PER_USER_FOLDER_NAME = "PerUser";
    /**
     * Name of the folder in the plugin folder that holds the shared documents
     */
    private static final String SHARED_FOLDER_NAME = "Shared";
    /**
     * Name by which workflows are stored as user settings
     */
    private static final String WORKFLOW_SETTING_KEY = "geneious_prime_workflow_v2";
    /**
     * Manages {@link SimpleListener} instances and notifies them when user information changes.
     */
    private final WeakSimpleListenerManager listenerManager;
    /**
     * The description of this session.
     */
    private String sessionDescription;
    /**
     * The active client instance
     */
    private NucleusClient client;
    /**
     * Websocket connection of the current session.
     */
    private AuthTokenHolder webSocketConnector;
    /**
     * The most recently retrieved status information.
     */
    private ServerStatus serverStatus;
    /**
     * Interface to server actions
     */
    private NucleusWritableDatabaseServiceConnector databaseConnector;
    /**
     * Interface to metadata schema
     */
    private NucleusMetadataSchemaManager metadataManager;
    /**
     * Cache of the current user's and organization's details, created per session in
     * initializeSession and set to null on logout or clearSession. The refresh listener built in
     * the constructor writes into whichever instance is current.
     */
    private UserInfoCache userInfoProvider;
    /**
     * Operating-system callbacks supplied at construction, passed to the AuthenticationManager and
     * returned unchanged by getHindrances.
     */
    private final ClientHindrances hindrances;
    /**
     * Performs the actual credential, flow and multi-server logins and restores stored sessions.
     * It is given this connection and the refresh listener, so it can push updated user details
     * back into the current session.
     */
    private final AuthenticationManager authenticationManager;
    /**
     * Fixed for the lifetime of the connection; loaded once in the constructor from either the
     * default location or the override URL.
     */
    private final LoginManifest loginManifest;
    /**
     * Holds the login and retry state. Every session transition in this class is a compare-and-set
     * on it, and connection listeners are registered on it rather than on this class.
     */
    private final ConnectionStateManager stateManager;
    /**
     * Returned as is by getWorkspaceService; it is created with the connection, not per session.
     */
    private final WorkspaceServiceFactory serviceFactory = new NucleusWorkspaceServiceFactory();
    /**
     * Turns a FetchLevel into the ItemSearchQuery that listDocuments sends to the folder-children
     * search.
     */
    private final SearchQueryFactory<ItemSearchQuery> searchFetcher = new NucleusSearchQueryFactory();

    /**
     * Constructs a new connection that will communicate with Nucleus. Will not complete a connection until {@link #restoreSession()}
     * or one of the login methods is called.
     *
     * @param hindrances        interface to operating system behavior that will be invoked as callbacks.
     * @param loggingType       what server requests and responses should be logged
     * @param userAgentVersion  the name of the user agent version.
     * @param signpostSession   session used to measure login time stats
     * @param overrideManifest  if supplied, the login manifest will be loaded from this source rather than the standard location
     * @throws MalformedManifestException if the manifest cannot be read
     */
    public NucleusCloudConnection(ClientHindrances hindrances,
                                  NucleusClientConfig.LoggingType loggingType,
                                  String userAgentVersion,
                                  ProfilingContext signpostSession,
                                  URL overrideManifest)
            throws MalformedManifestException
    {
        // Created first, because the refresh listener below captures it and fires it on every
        // details refresh.
        listenerManager = new WeakSimpleListenerManager();
        this.hindrances = hindrances;
        stateManager = new ConnectionStateManager();
        // Refresh callback: it copies userInfoProvider into a local once, so a logout that nulls
        // the field between the check and the call cannot cause a NullPointerException. Details
        // that arrive while no session exists are dropped.
        UserDetailsRefreshListener refresh = userDetails -> {
            final UserInfoCache provider = userInfoProvider;
            if (provider != null) {
                provider.setUserDetails(userDetails);
                // Listeners are fired later on the Swing event dispatch thread, not on the thread
                // that delivered the refresh.
                SwingUtilities.invokeLater(listenerManager::fire);
            }
        };
        // Loading happens during construction, so a malformed manifest makes the constructor
        // itself throw MalformedManifestException, and no half-built connection exists.
        loginManifest = overrideManifest == null ? LoginManifestLoader.loadDefault() : LoginManifestLoader.load(overrideManifest);
        // Built last because it needs the hindrances and the refresh callback defined above. It
        // receives this connection before the constructor returns.
        authenticationManager = new AuthenticationManager(this, hindrances, loggingType, userAgentVersion, signpostSession, refresh);
    }

    /**
     * @return The authentication manifest that will be used to display the login dialog
     */
    public LoginManifest getLoginManifest() {
        return loginManifest;
    }

    /**
     * Authenticates with the provided credentials, will block the thread and can take time to execute.
     *
     * @param server           The Nucleus server to connect to
     * @param endpoint         the login endpoint that was selected
     * @param organizationName Name of the organization to use
     * @param username         The user name to log in with
     * @param password         The password to log in with
     * @param totp             The user's 2FA TOTP code
     */
    public synchronized void loginWithCredentials(LoginServer server, String endpoint, String organizationName,
                                                  String username, String password, String totp)
            throws ClientException
    {
        // Delegates entirely to the authentication manager. This method itself performs no
        // login-state transition, unlike loginFlow and loginWithServers.
        authenticationManager.login(server, endpoint, organizationName, username, password, totp);
    }

    /**
     * Attempts to restore a session from stored user preferences.
     *
     * @throws UnsupportedClientException  if restoring the session from preferences succeeds but it becomes clear that we
     *                                     can't communicate with the targeted server. This will not happen if the restoration
     *                                     fails.
     */
    public synchronized void restoreSession() throws UnsupportedClientException {
        // Restoration only starts from LOGGED_OUT. The compare-and-set returns the previous state,
        // so a login already in progress or an existing session makes this call a no-op.
        final ConnectionLoginState old = compareAndSetLoginState(ConnectionLoginState.LOGGED_OUT, ConnectionLoginState.LOGGING_IN);
        if (old != ConnectionLoginState.LOGGED_OUT) {
            return;
        }
        
        // Starts pessimistic. Only a fully initialized session changes it to LOGGED_IN, and the
        // finally block reads it to decide both the final state and whether to wipe the stored
        // preferences.
        ConnectionLoginState newState = ConnectionLoginState.LOGGED_OUT;
        try {
            // The stored session is read with the shared mapper. An empty result returns early,
            // which the finally block treats as a failed restore, so the preferences are cleared
            // as well.
            final Optional<NucleusClientBuilder> fromPreferences = NucleusClientBuilder.fromPreferences(mapper);

            if(fromPreferences.isEmpty()) {
                return;
            }
            // Reconnects with the stored details. The server status is stored before the probe
            // below, so findServerDownException can consult its maintenance state if the probe
            // fails.
            LoginSession cloudClientHandle = authenticationManager.restore(fromPreferences.get()).connect();
            final NucleusClient restoredClient = cloudClientHandle.client;
            serverStatus = cloudClientHandle.serverStatus;

            try {
                // Probe call that checks whether the server still accepts this client before the
                // stored session is trusted; its return value is ignored.
                restoredClient.metaApi().getApplicationInformation();
            } catch (ApiException e) {
                // A status code that the server status reports as service-unavailable while
                // maintenance is active leads to a dialog, and a BackendServerDownException
                // carrying the maintenance message is thrown.
                final BackendServerDownException serverDownException = findServerDownException(e.getCode());
                if(serverDownException != null) {
                    Dialogs.showMessageDialog(serverDownException.getMessage(), CloudPlugin.getCloudName() + " is currently unavailable");
                    throw serverDownException;
                } else {
                    // Otherwise the JSON error body is read. Only the code
                    // UnsupportedApiClientVersion aborts the restore; any other API error is
                    // ignored and restoration carries on to the user lookup.
                    Pair<String,String> pair = parseErrorMessage(e);
                    if(Objects.equals(pair.getItemB(), "UnsupportedApiClientVersion")) {
                        throw new UnsupportedClientException(pair.getItemA(), e);
                    }

                }
            } catch (ProcessingException e) {
                // We might be offline
                Logs.warning("Cloud: Could not log in automatically: " + StringUtilities.formatStackTrace(e));
                // Returning here leaves newState at LOGGED_OUT, so the finally block also clears
                // the stored preferences.
                return;
            }

            CurrentUserInfo currentUserInfo;
            // Goes through callOrThrow so that any failure becomes a ClientException, which the
            // catch below logs as a failed restore.
            currentUserInfo = callOrThrow(() -> cloudClientHandle.client.authApi().currentUser().getData());
            // The session summary shown to the user for a restored session is this fixed sentence
            // instead of the HTML server summary built by the login methods.
            initializeSession(cloudClientHandle, currentUserInfo.getUser(), "Session continued from previous run");
            // Reached only after initializeSession returns, so the websocket has connected before
            // the state becomes LOGGED_IN.
            newState = ConnectionLoginState.LOGGED_IN;
        } catch (ClientException e) {
            Logs.warning("An error occurred while restoring session from preferences: " + StringUtilities.formatStackTrace(e));
        } finally {
            // Replaces the LOGGING_IN state set above with the outcome. The returned previous
            // state is asserted to still be LOGGING_IN, which checks that no other transition ran
            // in between.
            final ConnectionLoginState finalState = compareAndSetLoginState(null, newState); // unset the "LOGGING_IN" state and hence allow future login
            if (newState == ConnectionLoginState.LOGGED_OUT) {
                // The stored session could not be restored, so wipe it.
                NucleusClientBuilder.clearPreferences();
            }
            assert finalState == ConnectionLoginState.LOGGING_IN;
        }
    }

    /**
     * Fetches the ID of the temporary folder associated with the current user's login.
     *
     * @return ID of the user's temporary folder. It is up to the caller to create (or return a cached) folder object for this ID.
     */
    public UUID getTempFolderId() throws ClientException {
        // Makes a fresh current-user request on every call; nothing is cached, and failures arrive
        // as mapped ClientExceptions.
        return callOrThrow(() -> client.authApi().currentUser().getData().getTempFolderID());
    }

    /**
     * Forwards to the shared state manager, which holds the retry state alongside the login state.
     */
    public void setAutoRetry(boolean doAutoRetry) {
        stateManager.setAutoRetry(doAutoRetry);
    }

    /**
     * @return The Nucleus client's current login state.
     */
    public ConnectionLoginState getLoginState() {
        return stateManager.getLoginState();
    }

    /**
     * Pairs a chosen login endpoint with its server for loginWithServers. The ServerStatus is
     * created from the server's status URL when the object is constructed.
     */
    public static class LoginRequestDetails {
        /**
         * What authentication endpoint to use to fulfill the request
         */
        public final LoginEndpoint loginEndpoint;
        /**
         * What server should be used
         */
        public final LoginServer server;
        /**
         * Status of the endpoint(s) of the server
         */
        public final ServerStatus serverInfo;

        public LoginRequestDetails(LoginEndpoint loginEndpoint, LoginServer server){
            this.loginEndpoint = loginEndpoint;
            this.server = server;
            // A new ServerStatus per request object, so status gathered for one request is not
            // shared with another request for the same server.
            serverInfo = new ServerStatus(server.getStatusUrl());
        }

        @Override
        public String toString() {
            // Leaves out serverInfo, so the output shows only the endpoint and the server.
            return "LoginRequestDetails{" + "endpoint=" + loginEndpoint + ", server=" + server + '}';
        }
    }

    /**
     * A server call whose failures are converted by {@link #callOrWrap(ThrowingCallable)} and {@link #callOrThrow(ThrowingCallable)}.
     */
    @FunctionalInterface
    public interface ThrowingCallable<V> {
        /**
         * Lambda bodies may throw these checked types. callOrWrap also catches ApiException,
         * ProcessingException, MultiException and any other Exception, so unchecked client errors
         * are mapped as well.
         */
        V run() throws DocumentOperationException, JDOMException, RequestExecutionException;
    }

    /**
     * Authenticates with the provided details, may block the thread and can take time to execute.
     *
     * @param server   The identity provider used for the log in
     * @param flow     The object that controls the step-by-step progression of the log in based on the result of each server request
     * @param callback Receives updates during the log in
     * @return A summary of the result of the log in
     */
    public synchronized LoginResult loginFlow(
            SsoProvider server,
            boolean treatAsInternational,
            LoginFlow flow,
            LoginCallback callback
    ) throws ClientException {
        // Checked only when assertions are enabled. Without them an empty server list goes on to
        // the authentication manager.
        assert !flow.servers.isEmpty() : "Flow provided must contain at least one server";
        // Same guard as restoreSession: only one login at a time, and only while logged out.
        final ConnectionLoginState old = compareAndSetLoginState(ConnectionLoginState.LOGGED_OUT, ConnectionLoginState.LOGGING_IN);
        if (old != ConnectionLoginState.LOGGED_OUT) {
            // When another login or a session is active, the call reports a failure with an empty
            // message rather than throwing.
            return LoginResult.failure("");
        }
        // Read by the finally block to choose between LOGGED_IN and LOGGED_OUT. It is set only for
        // a successful login result.
        boolean okay = false;
        try {
            // Wrapped in callOrThrow, so ApiException and transport failures from the flow reach
            // the caller as ClientException subclasses, and the finally block still restores a
            // settled state.
            final LoginResult info = callOrThrow(() -> authenticationManager.loginWithFlow(server, treatAsInternational, flow, callback));
            if (info.success) {
                okay = true;
                // The HTML summary records the server name and URL, the user and organization ids
                // and the account type. getCurrentUser returns it later as the session
                // description.
                initializeSession(info.session, info.user,
                        String.format("<b>Connected to:</b> %s (%s)<br>" +
                                        "<b>User ID:</b> %s<br>" +
                                        "<b>Org ID:</b> %s<br>" +
                                        "<b>Account type:</b> %s",
                                info.server.name, info.server.getUrl(), info.user.getId(), info.user.getOrganizationID(), info.accountType
                        )
                );
                return info;
            } else {
                // Rewording applies only when several servers were tried, because then a
                // maintenance message may concern just some of the accounts.
                if (flow.servers.size() > 1) {
                    final String reason = info.message;
                    if(reason != null) {
                        // Example: the message "Cloud database is down for planned maintenance
                        // from X to Y." becomes "Some accounts are currently undergoing scheduled
                        // maintenance from X to Y. Login attempts to those accounts will fail."
                        if(reason.startsWith("Cloud database is down for planned maintenance from")) {
                            return LoginResult.failure(reason.replace("Cloud database is down for planned maintenance from", "Some accounts are currently undergoing scheduled maintenance from") + " Login attempts to those accounts will fail.");
                        }
                    }
                }

                return info;
            }
        } finally {
            // Runs on success, on failure and on exception, so the state never stays at LOGGING_IN
            // after this method.
            final ConnectionLoginState newState = compareAndSetLoginState(null, okay ? ConnectionLoginState.LOGGED_IN : ConnectionLoginState.LOGGED_OUT);
            assert newState == ConnectionLoginState.LOGGING_IN;
        }
    }

    /**
     * Authenticates with the provided details, may block the thread and can take time to execute.
     *
     * @param ssoProvider The identity provider used for the log in
     * @param flows       The servers and endpoints to log in to
     * @return A list of results of the log in to each server.
     */
    public synchronized LoginResults loginWithServers(SsoProvider ssoProvider, boolean domain,
            List<LoginRequestDetails> flows) throws ClientException {
        // Checked only with assertions enabled, like the server check in loginFlow.
        assert !flows.isEmpty() : "You must provide at least one server";
        final ConnectionLoginState old = compareAndSetLoginState(ConnectionLoginState.LOGGED_OUT, ConnectionLoginState.LOGGING_IN);
        if (old != ConnectionLoginState.LOGGED_OUT) {
            // A busy or logged-in connection yields an empty result array instead of an exception.
            return new LoginResults(new LoginResult[0]);
        }
        boolean okay = false;
        try {
            // Not wrapped in callOrThrow, so unchecked exceptions from the authentication manager
            // reach the caller unmapped, although the finally block still resets the state.
            final LoginResults info = authenticationManager.loginWithServers(ssoProvider, domain, flows);
            if (info.isSuccess()) {
                okay = true;
                // Only the result that succeeded initializes the session; the others stay in the
                // returned LoginResults for the caller to show.
                final LoginResult infoItem = info.getSuccessful();
                initializeSession(infoItem.session, infoItem.user,
                        String.format("<b>Connected to:</b> %s (%s)<br>" +
                                        "<b>User ID:</b> %s<br>" +
                                        "<b>Org ID:</b> %s<br>" +
                                        "<b>Account type:</b> %s",
                                infoItem.server.name, infoItem.server.getUrl(), infoItem.user.getId(), infoItem.user.getOrganizationID(),
                                infoItem.accountType
                        )
                );
            }
            return info;
        } finally {
            final ConnectionLoginState newState = compareAndSetLoginState(null, okay ? ConnectionLoginState.LOGGED_IN : ConnectionLoginState.LOGGED_OUT);
            assert newState == ConnectionLoginState.LOGGING_IN;
        }
    }

    /**
     * Fills in relevant data about the connection when it is first established
     */
    private void initializeSession(LoginSession loginDetails, @Nullable UserDetails userDetails, String sessionSummary)
            throws ClientException
    {
        // The client is assigned first because the metadata manager, the user-info cache and the
        // document connector are all built from it.
        client = loginDetails.client;
        webSocketConnector = loginDetails.webSocket;
        serverStatus = loginDetails.serverStatus;
        // The schema manager is built from the client's data-management and auth APIs and is
        // replaced on every new session.
        metadataManager = NucleusMetadataSchemaManager.createWithDefaultCache(client.dataManagementApi(), client.authApi());
        sessionDescription = sessionSummary;
        // The cache is given this class's callOrThrow, so its own server calls get the same error
        // mapping, including the session clear on a 401.
        userInfoProvider = new UserInfoCache(client, this::callOrThrow);
        // Seeds the cache with the details from the login. A null value is allowed here, as the
        // parameter's annotation shows.
        userInfoProvider.setUserDetails(userDetails);
        // Tells UI listeners on the Swing thread that user information changed with the new
        // session.
        SwingUtilities.invokeLater(listenerManager::fire);
        // Exporters for the document connector. The assembly report exporter is looked up by class
        // name through PluginUtilities on every call, and the JSON exporter is newly created on
        // every call.
        final ExporterFactory exporterFactory = new ExporterFactory() {
            @Nullable
            @Override
            public DocumentFileExporter getAssemblyReportDocumentHtmlExporter() {
                return PluginUtilities.getDocumentFileExporter("com.nordedex.plugins.alignment.assembly.AssemblyReportDocumentHtmlExporter");
            }

            @Nullable
            @Override
            public DocumentFileExporter getJsonSequenceViewerExporter() {
                return new JsonSequenceViewerExporter();
            }
        };
        // The connector uses ResultIterator's shared executor and the same metadata manager as the
        // note-type methods.
        databaseConnector = new NucleusWritableDatabaseServiceConnector(client, ResultIterator.EXECUTOR, exporterFactory, metadataManager);

        try {
            // Connecting the websocket is the last step, after every session field has been
            // assigned. Its checked failures show a dialog and are rethrown as ClientException,
            // which the login methods pass to their callers.
            loginDetails.webSocket.connect();
        } catch (URISyntaxException | DeploymentException | IOException | NoSuchAlgorithmException ex) {
            Dialogs.showMessageDialog("Failed to initialise websocket connection");
            throw new ClientException("Failed to initialise websocket connection", ex);
        }
    }

    /**
     * Retrieves the factory for creating components of a Workspace.
     *
     * @see WorkspaceServiceFactory
     */
    @Override
    public WorkspaceServiceFactory getWorkspaceService() {
        return serviceFactory;
    }

    /**
     * Saves provided additional XML data for a particular document. Any keys already present in the document with name equal to
     * additional data keys in the provided map will be replaced.
     *
     * @param perUser    Whether the XML should be saved for this user only (true) or for all users (false).
     */
    @Override
    public void saveAdditionalXml(ProgressListener l, UUID documentRevisionId, Map<String, ElementProvider> additionalXmlData, boolean perUser) throws ClientException {
        // An empty map is a no-op, with no server call and no progress updates.
        if(additionalXmlData.isEmpty()) return;

        // The whole serialize-and-save runs inside callOrThrow, so API errors from the save are
        // mapped like every other server call.
        callOrThrow(() -> {
            List<DocumentAdditionalXmlKeyValue> items = new ArrayList<>();
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat());
            // Progress is split in two halves: serializing the elements, then the single save
            // request.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(l, 2);
            // The first half is divided evenly across the keys. For example, with 4 keys each
            // key's element covers one eighth of the total progress.
            CompositeProgressListener serializeListener  = new CompositeProgressListener(compositeProgressListener, additionalXmlData.size());
            compositeProgressListener.beginSubtask();
            for(String key : additionalXmlData.keySet()) {
                serializeListener.beginSubtask();
                Element element = null;
                try {
                    // Elements are pulled from each provider with its own progress subtask. An
                    // IOException is logged together with the key and the document id.
                    element = additionalXmlData.get(key).getElement(serializeListener);
                } catch (IOException e) {
                    Logs.warning("Cloud: Failed to load additionalXML key to save! key=" + key + ", documentId=" + documentRevisionId + ". Reason: " + e.getMessage());
                }

                assert element != null;
                // The raw format adds no indentation or line breaks, so the stored XML is the
                // element's content exactly as built.
                String serializedXml = xmlOutputter.outputString(element);
                items.add(new DocumentAdditionalXmlKeyValue().key(key).xml(serializedXml));
            }
            compositeProgressListener.beginSubtask();
            // Every key goes into one request. The perUser flag is inverted into isGlobal, so
            // perUser=true sends isGlobal=false.
            client.dataManagementApi().saveDocumentAdditionalXml(
                    documentRevisionId,
                    new SaveDocumentAdditionalXmlRequest().additionalXml(items).clientVersion(getClientVersion()).isGlobal(!perUser));
            return null;
        });
    }

    /**
     * Deletes additional XML for a document.
     *
     * @param perUser    Whether the XML to delete is this user's (true) or shared by all users (false).
     */
    @Override
    public void deleteAdditionalXml(ProgressListener l, UUID documentId, List<String> keysToDelete, boolean perUser) throws ClientException {
        // An empty key list makes no request.
        if(keysToDelete.isEmpty()) return;

        callOrThrow(() -> {
            // Same scope inversion as the save: perUser=true deletes from the non-global,
            // user-specific set.
            client.dataManagementApi().deleteDocumentAdditionalXml(documentId, new DocumentAdditionalXmlKeySelector().keys(keysToDelete).clientVersion(getClientVersion()).isGlobal(!perUser));
            return null;
        });
    }

    @Override
    /**
     * Fetches additional xml attached to a document.
     *
     * @param searchKeys    If not null, only key-value pairs matching the provided keys will be returned. If empty, an empty map will be returned. If null, all key-value pairs will be returned.
     * @param perUser       Whether to fetch XML that is specific to this user (true) or XML that is common across users (false)
     */
    public Map<String, ElementProvider> getAdditionalXml2(ProgressListener l, UUID documentUuid, @Nullable List<String> searchKeys, boolean perUser) throws ClientException {
        try {
            // The fetch itself runs in fetchAdditionalXml inside callOrThrow, so its API calls are
            // mapped and a 403 becomes RequestForbiddenException.
            return callOrThrow(() -> fetchAdditionalXml(l, documentUuid, searchKeys, perUser));
        } catch (RequestForbiddenException e) {
            Logs.info("Cloud: Server forbade additional XML lookup for " + documentUuid + " -- perhaps the document does not exist?");
            return Map.of();
        }
    }

    @Override
    public Map<String, DocumentNoteType> getNoteTypes(ProgressListener l) throws ClientException {
        // The schema manager exists only between initializeSession and logout, so this check
        // reports a missing session as a ClientException and does not let a NullPointerException
        // occur.
        if(metadataManager == null) {
            throw new ClientException("Cannot fetch NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        return callOrThrow(() -> {
            try {
                // Converts the organization's schema groups, as fetched by the manager, into note
                // types keyed by string.
                return NucleusMetadataSchemaManager.convertToNoteTypes(metadataManager.getOrganizationSchemaGroups());
            } catch (MetadataProcessingException e) {
                // Rethrown as ClientException, which callOrWrap passes through unchanged, so the
                // caller sees this message.
                throw new ClientException("Retrieval/coercion of metadata schema from Nucleus failed: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public Map<DocumentNoteType, String> saveNoteTypes(ProgressListener l, List<DocumentNoteType> noteTypes) throws ClientException {
        // Same session check as getNoteTypes, done before any work.
        if(metadataManager == null) {
            throw new ClientException("Cannot save NoteTypes because metadata management is not initialized (is used logged in?)", false);
        }
        return callOrThrow(() -> {
            // Copying the list into a HashSet means duplicate note types are sent only once. The
            // manager returns a map from each note type to a string.
            return metadataManager.createOrUpdateSchemaGroups(new HashSet<>(noteTypes), null);
        });
    }

    @Override
    public void updateNoteTypes(ProgressListener l, Map<DocumentNoteType, String> noteTypes) throws ClientException {
        if(metadataManager == null) {
            throw new ClientException("Cannot update NoteTypes because metadata management is not initialized (is user logged in?)", false);
        }
        callOrThrow(() -> {
            // The map is passed to the manager as is; the method itself returns nothing.
            metadataManager.updateSchemaGroups(noteTypes);
            return null;
        });
    }

    /**
     * Called only from getAdditionalXml2 inside callOrThrow, so API exceptions thrown here are
     * mapped there. The returned providers parse lazily.
     */
    private Map<String, ElementProvider> fetchAdditionalXml(ProgressListener l, UUID id, @Nullable List<String> searchKeys, boolean perUser) {
        Map<String, ElementProvider> output = new HashMap<>();
        // Two progress phases: finding the keys, then fetching their XML.
        CompositeProgressListener progress  = new CompositeProgressListener(l, 2);
        // A listener already cancelled on entry gets no server call, and the listener is marked
        // complete.
        if(progress.isCanceled()) {
            progress.setComplete();
            return Map.of();
        }
        progress.beginSubtask();
        List<String> keys = new ArrayList<String>();
        // Explicit keys are used as given. A null list asks the server for every key in the chosen
        // scope, which costs one extra request.
        if(searchKeys != null) {
            keys.addAll(searchKeys);
        } else {
            keys.addAll(client.dataManagementApi().getDocumentAdditionalXmlKeys(id, new GetDocumentAdditionalXmlKeysRequest().clientVersion(getClientVersion()).isGlobal(!perUser)).getData().getAdditionalXml());
        }
        // No keys, whether an empty list was passed or the server has none, means an empty
        // immutable map without the second request.
        if(keys.isEmpty()) {
            progress.setComplete();
            return Map.of();
        }
        // A cancel between the two phases returns an empty map before the XML is requested.
        if(progress.isCanceled()) {
            return Map.of();
        }
        progress.beginSubtask();
        long start = Logs.start();
        // All keys are fetched in one request; the scope is again perUser inverted into isGlobal.
        for (DocumentAdditionalXmlKeyValue pair : client.dataManagementApi().getDocumentAdditionalXml(id, new DocumentAdditionalXmlKeySelector().keys(keys).isGlobal(!perUser).clientVersion(getClientVersion())).getData().getAdditionalXml()) {
            String key = pair.getKey();
            String xml = pair.getXml();
            // Each value is kept as a string, and its provider parses it anew on every getElement
            // call. A bad document therefore fails only when it is read, not during this fetch.
            output.put(key, new ElementProvider() {
                @Override
                public Element getElement(ProgressListener l) throws IOException {
                    final FastSaxBuilder fastSaxBuilder = new FastSaxBuilder();
                    // Serialized XML is turned back into bytes as UTF-8 for the SAX builder.
                    InputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
                    try {
                        return fastSaxBuilder.build(inputStream).getRootElement();
                    } catch (JDOMException e) {
                        // Parse errors are wrapped in IOException because that is the only checked
                        // exception getElement may throw.
                        throw new IOException(e);
                    }
                }
            });
        }
        // Logs the elapsed time of the fetch through Logs.duration, using the document id and
        // scope in the label.
        Logs.duration(start, 2_000, "fetching all additional per-document XML for document " + id + " (perUser=" + perUser + ")");

        // Unlike the early exits, which return immutable Map.of(), this map is a mutable HashMap.
        return output;
    }

    private String getClientVersion() {
        // Every additional-XML request sends the running application's major version, converted to
        // a string.
        return Geneious.getMajorVersion().toString();
    }

    /**
     * Attempts to atomically set the state to {@link ConnectionLoginState#LOGGING_OUT}. If successful, will
     * proceed to clear the active client instance.
     */
    private synchronized void clearSession() {
        // Only a LOGGED_IN session can be cleared. callOrWrap calls this on any 401, and repeated
        // 401s or a 401 during login or logout hit the guard and return.
        final ConnectionLoginState old = compareAndSetLoginState(ConnectionLoginState.LOGGED_IN, ConnectionLoginState.LOGGING_OUT);
        if (old != ConnectionLoginState.LOGGED_IN) {
            return;
        }
        try {
            // The field is read into a local once before it is closed.
            final NucleusClient localClient = client;

            if (localClient != null) {
                localClient.close();
            }
            // Unlike logout, this neither calls the server's logout nor clears stored preferences;
            // it only drops the session objects.
            client = null;
            webSocketConnector = null;
            databaseConnector = null;
            metadataManager = null;
            serverStatus = null;
            userInfoProvider = null;
        } finally {
            // Always settles to LOGGED_OUT, even when closing the client throws.
            final ConnectionLoginState newState = compareAndSetLoginState(null, ConnectionLoginState.LOGGED_OUT);
            assert newState == ConnectionLoginState.LOGGING_OUT;
        }
    }

    /**
     * Logs out of the Nucleus server. Further requests will result in errors.
     */
    @Override
    public synchronized void logout() {
        // Same guard as clearSession, so a double logout or a logout during login does nothing.
        final ConnectionLoginState old = compareAndSetLoginState(ConnectionLoginState.LOGGED_IN, ConnectionLoginState.LOGGING_OUT);
        if (old != ConnectionLoginState.LOGGED_IN) {
            return;
        }
        try {
            try {
                // If the server answers 401, callOrWrap calls clearSession. Its compare-and-set
                // then finds LOGGING_OUT and returns, so the cleanup below still runs here.
                callOrThrow(() -> {
                    client.logout();
                    return null;
                });
            } catch (ClientException e) {
                // A failed server logout is only logged, so the local session is always dropped.
                Logs.warning("Cloud: Failed to logout from server");
                e.printStackTrace();
            } finally {
                // Close and clear the client, even if the logout above fails.
                client.close();
                client = null;
                webSocketConnector = null;
                serverStatus = null;
                databaseConnector = null;
                userInfoProvider = null;
                metadataManager = null;
            }

            // Remove stored credentials.
            NucleusClientBuilder.clearPreferences();
        } finally {
            // Ends in LOGGED_OUT, which allows the next login or restore.
            final ConnectionLoginState newState = compareAndSetLoginState(null, ConnectionLoginState.LOGGED_OUT);
            assert newState == ConnectionLoginState.LOGGING_OUT;
        }
    }

    public void addListener(SimpleListener listener) {
        // Registered listeners are fired on the Swing thread when a session is initialized and
        // each time the user details are refreshed.
        listenerManager.add(listener);
    }

    /**
     * Retrieves organization and user details from the server.
     * This operation may involve multiple round trips to the server.
     *
     * @return {@link UserAccount} containing the logged in user information.
     */
    public UserAccount getCurrentUser() throws ClientException {

        // Both lookups go through the session's cache; the first call in a session may need round
        // trips to the server.
        final UserDetails details = callOrThrow(() -> userInfoProvider.getUserDetails());
        final OrganizationDetails orgDetails = callOrThrow(() -> userInfoProvider.getOrganizationDetails());

        // The admin flag shown for the account comes only from whether the roles include
        // ORG_ADMIN_ROLE.
        final String email = details.getEmail();
        // The session description is whatever summary the login or restore path stored, HTML in
        // the login-method case.
        return new UserAccount(
            orgDetails.getName(),
            email,
            NucleusConversions.toDisplayName(details.getGivenName(), details.getFamilyName()),
            sessionDescription,
            details.getRoles().contains(NucleusCloudConnection.ORG_ADMIN_ROLE)
        );
    }

    public QuotaInfo getStorageQuota() throws ClientException {

        // The organization id has to be fetched first because the storage metrics endpoint is
        // keyed by it.
        final OrganizationDetails orgDetails = callOrThrow(() -> userInfoProvider.getOrganizationDetails());
        final OrganizationStorageQuotaDetails response = callOrThrow(() -> client.dataManagementApi().getStorageMetrics(orgDetails.getId()).getData());

        final long consumedStorageBytes = response.getConsumedStorageBytes();
        // The effective quota is kept boxed and passed to QuotaInfo unchanged.
        final Long quotaBytes = response.getEffectiveStorageQuotaBytes();
        return new QuotaInfo(consumedStorageBytes, quotaBytes);
    }

    /**
     * Creates a hierarchy of nested folders.
     *
     * @param l  Provides user feedback on the request progress
     * @param creationTree    Names to give the new folders, as well as their parents. The list must be structured as a tree, with child collections listed below parents. Each inner list represents a group of siblings -- child folders of the same parent.
     * @return The results of each folder creation.
     */
    @Override
    public ResultIterator<NewFolderRequest> createFolders(ProgressListener l, List<List<CreateFolderRequest.CreatedFolderInfo>> creationTree) throws ClientException {
        // A local class whose counters are shared by the lazy pipeline below. The counts change
        // only as the caller consumes results, not when this method returns.
        final class FolderCreator {
            int totalFolders = 0;
            int createdFolders = 0;

            /**
             * Carries the server's reply together with the request it answered, so the map step
             * can write the new id back into that request.
             */
            public final class CreatedFolder {
                private final FolderDetails details;
                private final CreateFolderRequest.CreatedFolderInfo detailsRequest;

                public CreatedFolder(FolderDetails details, CreateFolderRequest.CreatedFolderInfo detailsRequest) {
                    this.details = details;
                    this.detailsRequest = detailsRequest;
                }
            }

            /**
             * One create request per folder in a tier, each in callOrWrap, so a failed folder
             * becomes a failed Result rather than an exception. The parent id is read from
             * folder.parent.createdId, which the map step fills in when the parent's result is
             * consumed.
             */
            public ResultIterator<CreatedFolder> createBatch(final List<CreateFolderRequest.CreatedFolderInfo> folders) {
                return ResultIterator.fromCollection(folders).flatMapResult(folder -> callOrWrap(() -> client.dataManagementApi().createFolder(new NewFolder().folderType(NewFolder.FolderTypeEnum.FOLDER).name(folder.name).parentID(folder.parent.createdId)).getData()).map(details -> new CreatedFolder(details, folder)));
            }
        }

        final FolderCreator folderCreator = new FolderCreator();

        final ArrayList<List<CreateFolderRequest.CreatedFolderInfo>> toCreate = new ArrayList<>();

        // Only folders that have not been created yet are requested
        for (List<CreateFolderRequest.CreatedFolderInfo> tier : creationTree) {
            // Folders that already have a createdId are left out, so entries already filled in,
            // for example by an earlier run over the same tree, are not requested again.
            toCreate.add(tier.stream().filter(info -> info.createdId == null).collect(Collectors.toList()));
        }

        // The total counts only the folders actually requested. For example, tiers [[root], [a, b,
        // c]] with root already created give a total of 3.
        for (List<CreateFolderRequest.CreatedFolderInfo> foldersToCreate : toCreate) {
            folderCreator.totalFolders += foldersToCreate.size();
        }

        // Tiers are flattened in list order, which is what allows a child tier to read parent ids
        // written while an earlier tier's results are consumed.
        return ResultIterator.fromCollection(toCreate)
                .flatMap(folderCreator::createBatch)
                .map(folder -> {
                    FolderDetails details = folder.details;
                    CreateFolderRequest.CreatedFolderInfo originalRequest = folder.detailsRequest;
                    // Counts only successful results that reach the map step.
                    folderCreator.createdFolders++;
                    FolderChildEntry newFolder = NucleusConversions.folderEntryFromDetails(details, originalRequest.metadata);
                    // Writing the id back into the request object is what the next tier's
                    // createBatch reads as its parent id.
                    originalRequest.createdId = newFolder.id;
                    // For example, after the second success out of 3 the message reads "Created 2
                    // of 3 folders" and progress is set to 2 of 3.
                    l.setMessage("Created " + folderCreator.createdFolders + " of " + folderCreator.totalFolders + " folders");
                    l.setProgress(folderCreator.createdFolders, folderCreator.totalFolders);
                    return new NewFolderRequest(newFolder, originalRequest.context);
                });
    }

    /**
     * @param targetFolderId folder to delete
     */
    @Override
    public void deleteFolder2(ProgressListener l, UUID targetFolderId) throws ClientException {
        callOrThrow(() -> {
            // Runs in callOrThrow, so a 403 arrives as RequestForbiddenException and a maintenance
            // code as BackendServerDownException.
            client.dataManagementApi().deleteFolder(targetFolderId, true);
            return null;
        });
    }

    /**
     * @param folderId    folder to move
     * @param newParentId new parent for the folder
     */
    @Override
    public void moveFolder(ProgressListener l, UUID folderId, UUID newParentId) throws ClientException {
        callOrThrow(() -> {
            // Only the new parent is set on the update, so the folder's name and other attributes
            // are left unchanged.
            client.dataManagementApi().updateFolderInfo(folderId, new FolderUpdates().newParentID(newParentId));
            return null;
        });
    }

    @Override
    public FolderAttributesUpdate renameFolder(ProgressListener l, UUID folderId, String name) throws ClientException {
        // The returned name is read from the server's response, not taken from the argument.
        final FolderDetailsResponse folderDetailsResponse = callOrThrow(() -> client.dataManagementApi().updateFolderInfo(folderId, new FolderUpdates().name(name)));
        return FolderAttributesUpdate.builder()
                .name(new FolderName(folderDetailsResponse.getData().getName()))
                .build(folderId, false);
    }

    /**
     * Updates the color applied to the folder. If null is supplied, removes any existing color.
     *
     * @param l progress
     * @param targetFolderId ID of the folder to apply the color
     * @param newColor    color to be applied.
     * @return The folder's attributes after the change.
     */
    @Override
    public FolderAttributesUpdate setFolderColor(ProgressListener l, UUID targetFolderId, Color newColor) throws ClientException {
        MetadataDetailsResponse post = callOrThrow(() -> {
            MetadataUpdates metadataUpdates = new MetadataUpdates();
            // A null color removes the folderColor metadata key instead of storing an empty value.
            if(newColor == null) {
                metadataUpdates.addRemoveItem("folderColor");
            } else {
                metadataUpdates.putUpdateItem("folderColor", new FolderColor(newColor).toMetadataValue());
            }
            return client.dataManagementApi().updateMetadata(targetFolderId, metadataUpdates);
        });
        // The color in the result is read back from the metadata the server returned, so it
        // reflects the stored value.
        final FolderAttributesUpdate update = FolderAttributesUpdate.builder()
                .color(NucleusConversions.folderColorFromMetadata(post.getData().getData()))
                .build(targetFolderId, false);
        return update;
    }

    @Override
    public void pingServer() throws ClientException {
        // Used only for its side effects: a successful call returns nothing, and failures arrive
        // as mapped ClientExceptions.
        callOrThrow(() -> client.metaApi().getApplicationInformation());
    }

    /**
     * Gets the id of the "shared folder" for this user (from the user account).
     */
    @Override
    public UUID getSharedWorkspaceFolderId(ProgressListener l) throws ClientException {
        // A fresh current-user request on every call, like getTempFolderId.
        return callOrThrow(() -> client.authApi().currentUser().getData().getSharedWorkspaceFolderID());
    }

    @Override
    public Map<UUID, Collection<FolderChildEntry>> getFolderTree(ProgressListener l, UUID rootFolderId, int maxTreeDepth) throws ClientException {
        // Lists only items of type folder, down to maxTreeDepth below the root.
        final ResultIterator<Item> items = listFolderChildren(rootFolderId, List.of("folder"), List.of(), maxTreeDepth);

        // Drained eagerly. The first failed item throws from getOrThrow and aborts the whole tree.
        final List<Item> collection = new ArrayList<>();
        while(items.hasNext()) {
            collection.add(items.next().getOrThrow());
        }
        final Map<UUID, Collection<FolderChildEntry>> itemMap = new LinkedHashMap<>();

        // add the root to the top of the item map
        itemMap.put(rootFolderId, new ArrayList<>());

        for (Item item : collection) {
            assert item.getType() == Item.TypeEnum.FOLDER;
            // Every folder gets its own key, so leaf folders map to empty lists instead of being
            // absent.
            itemMap.computeIfAbsent(item.getId(), ignored -> new ArrayList<>());
            UUID parentId = item.getParentID();
            final FolderChildEntry entry = NucleusConversions.folderEntryFromItem(item);
            // Children are attached under their parent id, whichever of parent or child arrives
            // first. For example, root R holding A holding B gives {R:[A], A:[B], B:[]}.
            itemMap.computeIfAbsent(parentId, ignored -> new ArrayList<>()).add(entry);
        }
        return itemMap;
    }

    @Override
    public List<DocumentSaveRequest> listDocuments(ProgressListener l, FetchLevel fetchLevel, UUID folderId) throws ClientException {
        // Two subtasks weighted 11 to 1, so the first one covers eleven twelfths of the progress.
        final CompositeProgressListener compositeProgress = new CompositeProgressListener(l, 11, 1);
        compositeProgress.beginSubtask("Loading documents");
        // The search request is sent when this is built, because streamItems calls the server
        // immediately. Recursive fetch levels pass depth 0 and others pass 1, which is direct
        // children only.
        final ResultIterator<DocumentSaveRequest> documents = searchFolderChildren(
                searchFetcher.createQuery(fetchLevel), folderId, fetchLevel.isRecursive() ? 0 : 1)
                .mapResult((Item item) -> documentFromItem(ProgressListener.forCancelable(compositeProgress), item))
                .filter(Optional::isPresent).map(Optional::get);
        compositeProgress.beginSubtask();
        final ArrayList<DocumentSaveRequest> items = new ArrayList<>();
        // Documents are actually downloaded while this loop drains the iterator.
        while(documents.hasNext()) {
            final Result<DocumentSaveRequest> next = documents.next();
            // Failed results are skipped without notice, so the returned list holds only documents
            // that loaded.
            if(next.isSuccess()) {
                items.add(next.getValue());
            }
        }
        return items;
    }

    /**
     * Begins a streamed server search for the items under a particular folder that are not folders.
     *
     * @param request  the search query
     * @param folderId the folder whose contents need to be searched
     * @param maxDepth the maximum depth of the search
     * @return the found items
     */
    private ResultIterator<Item> searchFolderChildren(ItemSearchQuery request, UUID folderId, int maxDepth) throws ClientException {
        // Searches for non-folder items by excluding the folder type; the query built from the
        // FetchLevel is sent as the request body.
        return streamItems(() -> client.dataManagementApi().searchFolderChildrenStreamed(folderId, maxDepth, Collections.emptyList(), List.of("folder"), "", true, false, false, request));
    }

    @Override
    public ResultIterator<DocumentSaveRequest> downloadDocuments(ProgressListener l, UUID parentFolder) throws ClientException {
        // Progress is indeterminate because the number of children is unknown until the stream has
        // been read.
        l.setIndeterminateProgress();
        l.setMessage("Downloading documents");
        // Direct children only (depth 1), excluding folders. Failures stay in the iterator as
        // failed Results for the caller.
        final ResultIterator<DocumentSaveRequest> documents = listFolderChildren(parentFolder, List.of(), List.of("folder"), 1)
                .mapResult((Item item) -> documentFromItem(ProgressListener.forCancelable(l), item))
                .filter(Optional::isPresent).map(Optional::get);
        return documents;
    }

    /**
     * Reads documents through legacy document URNs.
     */
    @Override
    public ResultIterator<DocumentSaveRequest> getDocumentsByUrn(ProgressListener l, URN[] urns) {
        final UrnResolver resolver = getUrnResolver();
        // URNs that carry no document id are dropped without notice, and collecting to a Set means
        // a document named twice is fetched once.
        return fetchDocumentsBulk(l, Arrays.stream(urns).flatMap(urn -> resolver.getDocumentId(urn).stream()).collect(Collectors.toSet()));
    }

    @Override
    public ResultIterator<DocumentSaveRequest> getDocumentsByUuid(ProgressListener l, Set<UUID> set) {
        return fetchDocumentsBulk(l, set);
    }

    private ResultIterator<DocumentSaveRequest> fetchDocumentsBulk(ProgressListener l, Set<UUID> set) {
        // Each entry carries only a document id, with no revision set.
        final List<DocumentRevisionAndID> ids = set.stream().map(id -> new DocumentRevisionAndID().documentID(id)).collect(Collectors.toUnmodifiableList());
        // A hand-written iterator in which hasNext performs the fetch of the next batch and stores
        // it, and next hands that batch out. hasNext must therefore be called before every next,
        // or next returns a Result holding null.
        final ResultIterator<BulkDocumentGetResponse> responses = new ResultIterator<BulkDocumentGetResponse>() {
            private BulkDocumentGetResponse current;
            int offset = 0;
            @Override
            public boolean hasNext() throws ClientException {
                if(offset >= ids.size()) {
                    return false;
                }
                // Batches hold at most 100 ids. For example, 250 ids give batches of 100, 100 and
                // 50 as offset goes 0, 100, 200, 250, and the next hasNext returns false.
                final List<DocumentRevisionAndID> ids2 = ids.stream().skip(offset).limit(100).collect(Collectors.toUnmodifiableList());
                offset += ids2.size();
                final BulkDocumentGetRequest request = new BulkDocumentGetRequest().documents(ids2).includeXml(true);
                // A failed batch request throws out of hasNext as a mapped ClientException, ending
                // the iteration.
                current = callOrThrow(() -> client.dataManagementApi().getDocumentBulk(request).getData());
                return true;
            }

            @Override
            public Result<BulkDocumentGetResponse> next() {
                final Result<BulkDocumentGetResponse> result = new Result<>(current);
                // Cleared so that a batch is never handed out twice.
                current = null;
                return result;
            }
        };
        return responses.flatMap(bulkDocumentGetResponse -> {
            final ArrayList<Result<DocumentSaveRequest>> outputSet = new ArrayList<>();
            for(DocumentDetails details : bulkDocumentGetResponse.getDocuments()) {
                // Each returned document is built with includeXml set on the request, through the
                // same loading path as folder listings.
                final Result<Optional<DocumentSaveRequest>> result = documentFromDetails(ProgressListener.forCancelable(l), details);
                // Unlike listDocuments, an empty Optional, meaning not fully imported, missing or
                // corrupted, becomes a DocumentNotFoundException failure, so every requested id
                // yields a result.
                outputSet.add(result.mapChecked(opt -> opt.orElseThrow(() -> new DocumentNotFoundException(details.getDocumentID().toString()))));
            }
            for(BulkDocumentGetError error : bulkDocumentGetResponse.getErrors()) {
                // 403 (forbidden) and 409 (conflict) are the expected per-document codes. Any
                // other code trips the assertion only when assertions are enabled, and every code
                // ends up as the same not-found failure.
                switch (error.getCode()) {
                    case 403:
                        break;
                    case 409:
                        break;
                    default:
                        assert false : "Unexpected and unhandled Nucleus error response code";
                        break;
                }
                outputSet.add(new Result<>(new DocumentNotFoundException(error.getError())));
            }
            return ResultIterator.fromResults(outputSet);
        });
    }

    @Override
    public DocumentSaveRequest uploadDocument(ProgressListener l, UUID parentFolderId, UUID desiredId, AnnotatedPluginDocument document, boolean systemDocument) throws ClientException {
        // Upload settings: the caller's desired id, progress listener and system-document flag,
        // plus the shared retry options.
        UploadConfiguration uploadConfig = new UploadConfiguration();
        uploadConfig.setDesiredUuid(desiredId);
        uploadConfig.setProgressListener(l);
        uploadConfig.setSystemDocument(systemDocument);
        uploadConfig.setRetryOptions(getRetryOptions());
        // IOException from the connector is wrapped here because ThrowingCallable does not declare
        // it; callOrWrap then passes the ClientException through unchanged.
        final AnnotatedPluginDocumentParts parts = callOrThrow(() -> {
            try {
                return databaseConnector.uploadDocument(parentFolderId, document, uploadConfig);
            } catch (IOException e) {
                throw new ClientException("There was a problem uploading the document", e);
            }
        });
        // The location comes from the DocumentInfo the server returned, and the element provider
        // is wrapped so that runtime failures during later reads surface as IOException.
        return new DocumentSaveRequest(
                new DocumentLocation(parts.getDocumentInfo().getParentID(), parts.getDocumentInfo().getDocumentID(), parts.getDocumentInfo().getRevision(), parts.getDocumentInfo().isSystemDocument()),
                parts.getSummaryElement(),
                new IoRethrowingElementProvider(parts.getElementProvider()),
                buildDocumentUpdater(parts.getDocumentInfo()));
    }

    private Result<Optional<DocumentSaveRequest>> documentFromItem(ProgressListener l, Item d) {
        // Adapts a streamed listing item into DocumentInfo for loadDocument.
        return loadDocument(l, DocumentInfo.fromNonFolderItem(d));
    }

    private Result<Optional<DocumentSaveRequest>> documentFromDetails(ProgressListener l, DocumentDetails details) {
        // Adapts a bulk-fetch response entry into DocumentInfo for loadDocument.
        return loadDocument(l, DocumentInfo.fromDocumentDetails(details));
    }

    private Result<Optional<DocumentSaveRequest>> loadDocument(Cancelable l, DocumentInfo documentInfo) {
        // Documents whose importStatus metadata is missing or not Complete are reported as absent
        // (an empty Optional), not as errors.
        final String importStatus = documentInfo.getMetadata().get("importStatus");
        if(!Objects.equals(importStatus, ImportStatus.Complete.getMetadataValue())) {
            return new Result<>(Optional.empty());
        }

        AnnotatedPluginDocumentParts post;
        final DownloadConfiguration downloadConfig = new DownloadConfiguration();
        // The connector is asked first for parts it can supply without a download. An empty
        // Optional means a download is needed, and a failure is returned as is.
        final Result<Optional<AnnotatedPluginDocumentParts>> cached = callOrWrap(() -> databaseConnector.getAnnotatedPluginDocumentParts(documentInfo));
        if(cached.isFailure()) {
            return cached.castFailure();
        }
        Optional<AnnotatedPluginDocumentParts> maybeParts = cached.getValue();
        if(maybeParts.isPresent()) {
            post = maybeParts.get();
        } else {
            // The download reports to the caller's cancelable through a listener, and
            // setTryOtherBlobsIfNoGeneiousData(false) is set on the configuration.
            downloadConfig.setProgressListener(ProgressListener.forCancelable(l));
            downloadConfig.setTryOtherBlobsIfNoGeneiousData(false);
            try {
                post = callOrThrow(() -> databaseConnector.downloadDocument(documentInfo.getDocumentID(), downloadConfig));
            } catch (DocumentNotFoundException | RemoteObjectCorrupted ignored) {
                return new Result<>(Optional.empty());
            } catch (ClientException e) {
                // Any other mapped failure is returned as a failed Result instead of being thrown,
                // so one bad document does not stop the listing.
                return new Result<>(e);
            }
        }
        // The location comes from the listing's info, while the updater is bound to the
        // DocumentInfo of the parts that were actually loaded.
        final DocumentSaveRequest output = new DocumentSaveRequest(
                new DocumentLocation(documentInfo.getParentID(), documentInfo.getDocumentID(), documentInfo.getRevision(), documentInfo.isSystemDocument()),
                post.getSummaryElement(),
                new IoRethrowingElementProvider(post.getElementProvider()),
                buildDocumentUpdater(post.getDocumentInfo())
        );
        return new Result<>(Optional.of(output));
    }

    /**
     * @param listener
     * @param documents Documents to delete
     */
    @Override
    public ResultIterator<DocumentDeletion> deleteDocuments(ProgressListener listener, Collection<AnnotatedPluginDocument> documents) {
        // The counter is based on the documents the user would see, and the progress message
        // reports completion against it.
        final BulkDocumentOperationProgressListenerUtilities.Counter counter = BulkDocumentOperationProgressListenerUtilities.getUserFacingDocumentCount(documents);
        return ResultIterator.fromCollection(documents).flatMapResult(document -> {
            // The document id is taken from each document's URN, which must carry one, since
            // orElseThrow has no fallback.
            final UUID documentId = getUrnResolver().getDocumentId(document.getURN()).orElseThrow();

            return callOrWrap(() -> {
                // One delete request per document, each in callOrWrap, so a failure becomes that
                // document's failed Result.
                final DocumentDeletionStatus status = client.dataManagementApi().deleteDocument(documentId, true).getData();
                // Records whether referenced documents were deleted too and whether the deletion
                // was permanent, both as reported by the server.
                return new DocumentDeletion(document, documentId, status.getReferencedDocumentsDeleted(), status.getPermanent());
            });
        }).onEach(deletion -> {
            // Progress advances as the caller iterates the results, not when this method returns.
            counter.completeOneDocumentOperation(deletion.document);

            listener.setMessage("Deleted " + counter.getFormattedCompletionString(false));
        });
    }

    /**
     * @param annotatedPluginDocuments Documents to update. This must correspond to revisions.
     * @param revisions The revision of each document. This must correspond to annotatedPluginDocuments.
     */
    @Override
    public ResultIterator<DocumentSaveRequest> updateDocuments(ProgressListener l, List<AnnotatedPluginDocument> annotatedPluginDocuments, boolean metadataOnlyUpdate, List<Long> revisions) throws ClientException {
        // The same user-facing counter as deleteDocuments, used for the "Saved ..." message.
        final BulkDocumentOperationProgressListenerUtilities.Counter counter = BulkDocumentOperationProgressListenerUtilities.getUserFacingDocumentCount(annotatedPluginDocuments);
        // Pairs each document with its revision and carries the built result from the update step,
        // through onEach, to the final map.
        final class PendingUpdate {
            private final AnnotatedPluginDocument document;
            private final Long revision;
            private DocumentSaveRequest result;

            public PendingUpdate(AnnotatedPluginDocument document, Long revision) {
                this.document = document;
                this.revision = revision;
            }
        }

        final ArrayList<PendingUpdate> zipResult = new ArrayList<>();
        // Documents and revisions are paired by index, so revisions must be at least as long as
        // the document list, or building the pairs throws before any server call.
        for(int i = 0; i < annotatedPluginDocuments.size(); i++) {
            final AnnotatedPluginDocument d = annotatedPluginDocuments.get(i);
            final Long revision = revisions.get(i);
            zipResult.add(new PendingUpdate(d, revision));
        }
        return ResultIterator.fromCollection(zipResult).flatMapResult(update -> {
            final AnnotatedPluginDocument d = update.document;
            final Long revision = update.revision;
            final UpdateConfiguration config = new UpdateConfiguration();
            // Per-document progress is discarded; progress is reported only through the counter
            // message.
            config.setProgressListener(ProgressListener.EMPTY);
            config.setUpdateMetadataOnly(metadataOnlyUpdate);
            config.setRetryOptions(getRetryOptions());
            // The checked IOException and DocumentOperationException from the connector become
            // ClientException, which callOrWrap passes through unchanged.
            final UpdatedAnnotatedPluginDocumentParts parts = callOrThrow(() -> {
                try {
                    return databaseConnector.updateDocument(d, revision, config);
                } catch (IOException | DocumentOperationException e) {
                    throw new ClientException("Failed to update document", e);
                }
            });

            final DocumentInfo info = parts.getDocumentInfo();
            final DocumentLocation location = new DocumentLocation(info.getParentID(), info.getDocumentID(), info.getRevision(), info.isSystemDocument());
            // An absent element provider becomes null in the save request; a present one is
            // wrapped to rethrow runtime failures as IOException.
            update.result = new DocumentSaveRequest(location, parts.getSummaryElement(), parts.getElementProvider().map(e -> (DocumentElements)new IoRethrowingElementProvider(e)).orElse(null), buildDocumentUpdater(info));
            return new Result<>(update);
        })
        .onEach(update -> {
                // Runs per update as the caller iterates, before the pair is reduced to its
                // result.
                counter.completeOneDocumentOperation(update.document);
                l.setMessage("Saved " + counter.getFormattedCompletionString(false));
        }).map(update -> update.result);
    }

    /**
     * Retry options used for uploading and updating documents.
     */
    private RetryOptions getRetryOptions() {
        // A new instance per call, using the constant retry algorithm, shared by uploads and
        // updates.
        return new RetryOptions(RetryAlgorithm.Constant, 2, 0);
    }

    private UrnResolver urnResolver = new UrnResolver() {
        @Override
        public Optional<UUID> getDocumentId(URN urn) {
            // Needs no session, because the id is taken from the URN alone.
            return NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn);
        }

        @Override
        public URN getUrn(UUID documentId) {
            // Reads the current connector, so creating a URN only works while a session exists.
            return databaseConnector.makeAUrn(documentId);
        }
    };

    static {
        // Runs when the class is initialized, after the mapper field above, so every parse with
        // the shared mapper ignores JSON properties that the model classes do not know.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Factory for a resolver that can be used to convert between {@link java.util.UUID} and old format {@link URN}s.
     *
     * @return a resolver for converting between UUID and URN.
     */
    @Override
    public UrnResolver getUrnResolver() {
        return urnResolver;
    }

    /**
     * Move the provided document into the target location.
     */
    @Override
    public MoveResult moveDocument(ProgressListener l, URN documentURN, UUID targetFolderId) throws ClientException {
        // The URN's element is parsed directly as a UUID, so a non-UUID element throws
        // IllegalArgumentException before any request is made.
        final UUID documentId = UUID.fromString(documentURN.element);
        try {
            return callOrThrow(() -> {
                final DocumentUpdates documentUpdates = new DocumentUpdates().newParentID(targetFolderId);
                // Only the new parent is sent in the update; the revision argument is null.
                final DocumentDetails details = client.dataManagementApi().updateDocument(documentId, null, documentUpdates).getData();
                final DocumentLocation wsDocumentInfo = new DocumentLocation(details.getParentID(), details.getDocumentID(), details.getRevision(), details.getIsSystemDocument());

                final DocumentInfo info = DocumentInfo.fromDocumentDetails(details);
                return new MoveResult(true, wsDocumentInfo, buildDocumentUpdater(info));
            });
        } catch (SameLocationException e) {
            return new MoveResult(false, null, null);
        }
    }

    /**
     * @param folderId       id of the folder to change
     * @param documentId id of the document to set as the folder's "view document"
     */
    @Override
    public void setFolderViewDocument(ProgressListener l, UUID folderId, @Nullable UUID documentId) throws ClientException {
        callOrThrow(() -> {
            final MetadataUpdates metadataUpdates = new MetadataUpdates();
            // A null id removes the view-document metadata key; otherwise the id is stored as a
            // string.
            if(documentId == null) {
                metadataUpdates.addRemoveItem("FOLDER_VIEW_DOCUMENT_ID");
            } else {
                metadataUpdates.putUpdateItem("FOLDER_VIEW_DOCUMENT_ID", documentId.toString());
            }
            client.dataManagementApi().updateMetadata(folderId, metadataUpdates);
            return null;
        });
    }

    @Override
    public void clearCachedWorkspace() {
        // The next ensureWorkspaceFolders call reloads the folders from the server, creating any
        // that are missing.
        cachedWorkspace = null;
    }

    @Override
    public void addConnectionListener(ConnectionListener listener) {
        // Listeners are held by the state manager, which owns the login and retry state they
        // observe.
        stateManager.addListener(listener);
    }

    @Override
    public void removeConnectionListener(ConnectionListener listener) {
        stateManager.removeListener(listener);
    }

    @Override
    public ConnectionLoginState compareAndSetLoginState(@Nullable ConnectionLoginState expectedState, ConnectionLoginState newState) {
        // All login-state changes in this class go through here. The previous state is returned,
        // and the methods above compare it with the state they expected.
        return stateManager.compareAndSetLoginState(expectedState, newState);
    }

    @Override
    public ConnectionRetryState compareAndSetRetryState(@Nullable ConnectionRetryState expectedState, ConnectionRetryState newState) {
        // Forwards to the state manager in the same way as the login-state variant.
        return stateManager.compareAndSetRetryState(expectedState, newState);
    }

    /**
     * Performs the creation of a lazy query to fetch streamed results from the list API.
     */
    private ResultIterator<Item> listFolderChildren(UUID parentId, List<String> types, List<String> excludedTypes, int maxDepth) throws ClientException {
        // Results are sorted by creation. The types list restricts which item types are included,
        // and excludedTypes removes types.
        return streamItems(() -> client.dataManagementApi().listFolderChildrenStreamed(parentId, maxDepth, types, excludedTypes, "created", true, false, false));
    }

    /**
     * Use a JSON streaming parser to iterate over items
     */
    private ResultIterator<Item> streamItems(ThrowingCallable<InputStream> slowInputStreamGetter) throws ClientException {
        // The request runs now, inside callOrThrow, so connection and HTTP errors surface when
        // this method is called. Only the parsing of the response is deferred.
        final InputStream stream = callOrThrow(slowInputStreamGetter);

        final JsonFactory jsonFactory = new JsonFactory();

        final JsonParser parser;
        try {
            parser = jsonFactory.createParser(stream);
        } catch (IOException e) {
            // A parser that cannot be created ends the call with a ClientException instead of
            // returning an iterator.
            throw new ClientException(e, "Failed to create parser");
        }

        // readValueAs needs a codec; the shared mapper also ignores unknown properties.
        parser.setCodec(mapper);

        // As with the bulk iterator, hasNext does the work, reading the next Item and storing it,
        // so it must be called before each next.
        return new ResultIterator<Item>() {

            private Item current;

            @Override
            public boolean hasNext() throws ClientException {
                // A parser already closed by an earlier end of input or error ends the iteration
                // at once.
                if(parser.isClosed()) {
                    return false;
                }
                try {
                    while( true) {
                        // Tokens are skipped until an object starts. readValueAs consumes the
                        // whole object, so an enclosing array or other wrapper tokens are passed
                        // over and nested objects are never treated as separate items.
                        if(JsonToken.START_OBJECT == parser.nextToken()) {
                            current = parser.readValueAs(Item.class);
                            return true;
                        }
                        // At end of input nextToken returns null and Jackson closes the parser,
                        // which ends the loop here.
                        if (parser.isClosed()) {
                            return false;
                        }
                    }
                } catch (IOException e) {
                    // The parser is closed on a read error, so a later hasNext returns false.
                    GeneralUtilities.attemptClose(parser);
                    throw new ClientException(e, "Failed to read document");
                }
            }

            @Override
            public Result<Item> next() {
                final Result<Item> result = new Result<>(current);
                current = null;
                return result;
            }
        };
    }

    /**
     * Executes the provided {@link ThrowingCallable}, capturing any exceptions that occur.
     *
     * @see #callOrThrow(ThrowingCallable)
     */
    public <V> Result<V> callOrWrap(ThrowingCallable<V> callable) {
        // A successful call becomes a successful Result. The catches below map each failure type
        // to the ClientException subclass the callers check for.
        try {
            return new Result<>(callable.run());
        } catch (ClientException e) {
            // ClientExceptions thrown inside the callable, including those from nested callOrThrow
            // calls, pass through unchanged.
            return new Result<>(e);
        } catch(ProcessingException e) {
            final Throwable cause = e.getCause();
            // ProcessingException is mapped by its cause. SocketTimeoutException is not a
            // SocketException subclass, so the first branch does not catch it.
            if (cause instanceof SocketException) {
                return new Result<>(new ClientException("Operation timed out", cause));
            } else if (cause instanceof SocketTimeoutException) {
                return new Result<>(new ClientException("Connection timed out", cause));
            } else if (cause instanceof UnknownHostException) {
                return new Result<>(new ClientException("Unknown host", cause));
            } else if (cause instanceof SSLException) {
                return new Result<>(new ClientException("SSL issue communicating with the server", cause));
            }
            // Any other transport cause keeps the cause but gets a generic message.
            return new Result<>(new ClientException("Unexpected exception", cause));
        } catch (ApiException e) {
            // Maintenance is checked before the status switch, so a service-unavailable code
            // during maintenance becomes BackendServerDownException with the server's maintenance
            // message.
            final BackendServerDownException serverDownException = findServerDownException(e.getCode());

            if (serverDownException != null) {
                return new Result<>(serverDownException);
            }

            switch(e.getCode()) {
                case 400:
                    // 400 responses are sorted by the code in the JSON error body. For example,
                    // {"error":{"message":"m","code":"SameNameAsSibling"}} becomes
                    // FolderAlreadyExistsException("m").
                    final Pair<String, String> pair = parseErrorMessage(e);
                    final String message = pair.getItemA();
                    final String errorCode = pair.getItemB();
                    if(Objects.equals(errorCode, "UnsupportedApiClientVersion")) {
                        return new Result<>(new UnsupportedClientException(message, e));
                    }
                    if(Objects.equals(errorCode, "SameNameAsSibling")) {
                        return new Result<>(new FolderAlreadyExistsException(message, e));
                    }
                    if(Objects.equals(errorCode, "SameLocation")) {
                        return new Result<>(new SameLocationException(message, e));
                    }
                    // Any other 400 code falls through to the generic exception at the end.
                    break;
                case 401: {
                    // Any 401 ends the local session through clearSession, so later calls fail
                    // until the user logs in again.
                    clearSession();
                    return new Result<>(UnauthorizedException.sessionExpired(e));
                }
                case 403:
                    // Keeps the server's message, which getAdditionalXml2 treats as "nothing to
                    // show".
                    return new Result<>(new RequestForbiddenException(parseErrorMessage(e).getItemA(), e));
                case 502:
                    return new Result<>(new ClientException("Bad gateway", true));
                case 503:
                    return new Result<>(new ClientException("Server unavailable", true));
                case 504:
                    return new Result<>(new ClientException("Server gateway timed out", true));
            }

            // Any unmapped status gets a generic ClientException carrying the body's message,
            // which may be null when the body has none.
            return new Result<>(new ClientException(e, parseErrorMessage(e).getItemA()));
        } catch(DocumentUnavailableException e) {
            // The connector's unavailable-document error becomes not-found, which loadDocument
            // turns into an absent document.
            return new Result<>(new DocumentNotFoundException(e));
        } catch(MultiException e) {
            // An HK2 MultiException whose first error is an IllegalStateException saying the
            // service locator was shut down is reported as invalid credentials.
            if(!e.getErrors().isEmpty() && e.getErrors().get(0) instanceof IllegalStateException) {
                final Throwable error = e.getErrors().get(0);
                if(error.getMessage().contains("ServiceLocatorImpl") && error.getMessage().contains("has been shut down")) {
                    return new Result<>(UnauthorizedException.invalidCredentials(e));
                }
            }
            return new Result<>(new ClientException("An unknown error occurred", e));
        } catch(DocumentOperationException e) {
            // A missing blob and a store that cannot be read both mean the remote object is
            // corrupted. Other document failures keep a generic message.
            final Throwable cause = e.getCause();
            if(cause instanceof NoSuchBlobException) {
                return new Result<>(new RemoteObjectCorrupted(cause));
            }
            if(cause instanceof NoStorageCanReadException) {
                return new Result<>(new RemoteObjectCorrupted(cause));
            }
            return new Result<>(new ClientException("There was a problem with the document", e));
        } catch(JDOMException e) {
            // XML that cannot be parsed is treated as a corrupted remote object, like a missing
            // blob.
            return new Result<>(new RemoteObjectCorrupted(e));
        } catch(Exception e) {
            // The final catch covers any other exception, including unchecked ones such as
            // NullPointerException, so callOrWrap never throws from the callable.
            return new Result<>(new ClientException("There was a problem communicating with the server", e));
        }
    }

    /**
     * @return If the code indicates that the error is not recoverable because one of the services is down, the
     * exception to be returned back to the client; otherwise, null
     */
    private BackendServerDownException findServerDownException(int responseStatusCode) {
        // Without a session there is no server status, so no status code counts as server-down.
        // During a session, maintenance must be active and the code must be one the status class
        // counts as service-unavailable.
        if(serverStatus != null && ServerStatus.isServiceUnavailableCode(responseStatusCode)) {
            final ServerStatus.MaintenanceState maintenanceMode = serverStatus.getMaintenanceState();
            if (maintenanceMode.isActive()) {
                return new BackendServerDownException(maintenanceMode.getMessage());
            }
        }
        return null;
    }

    /**
     * Executes the provided {@link ThrowingCallable}, capturing any exceptions that occur and rethrowing them as
     * {@link ClientException}. More specific errors in the {@link ClientException} hierarchy can be understood by
     * whatever is calling into the connection (e.g. a way to know that permissions were wrong).
     *
     * @param callable what to run
     * @param <V>      return type
     * @throws ClientException if there was a problem executing the {@link ThrowingCallable}.
     */
    public <V> V callOrThrow(ThrowingCallable<V> callable) throws ClientException {
        // Same mapping as callOrWrap, but the mapped failure is thrown instead of returned.
        return callOrWrap(callable).getOrThrow();
    }

    /**
     * Gets the organisation information
     */
    @Override
    public OrganisationInfo getOrganisationInfo(ProgressListener l) throws ClientException {
        // Uses the session's cache directly, not through callOrThrow.
        final OrganizationDetails organizationInfo = userInfoProvider.getOrganizationDetails();
        // Only an organization whose profile category is not the personal-workspace category is
        // passed as true.
        return new OrganisationInfo(organizationInfo.getOrganizationProfile().getCategory() != OrganizationProfileInfo.CategoryEnum.PRIMEPERSONALWORKSPACE);
    }

    @Override
    public FolderInfo getAccessControl(ProgressListener l, UUID folderId) throws ClientException {

        // Four lookups run in sequence: organization, the folder's ACL, user principals and group
        // principals. Any one failing throws at once.
        final OrganizationDetails organizationInfo = callOrThrow(() -> userInfoProvider.getOrganizationDetails());
        final AccessControlList data = callOrThrow(() -> client.dataManagementApi().listAccessControls(folderId)).getData();

        final List<UserPrincipal> userPrincipals = callOrThrow(() -> client.dataManagementApi().listUserPrincipals(organizationInfo.getId())).getData();
        final List<GroupPrincipal> groupPrincipals = callOrThrow(() -> client.dataManagementApi().listGroupPrincipals(organizationInfo.getId())).getData();

        // Lists every user of the organization eagerly, capturing the outcome with callOrWrap, so
        // a failure only disables the fallback lookup below instead of failing the whole call.
        final var userLookup = new Object() {
            boolean canLookUp;
            Result<List<UserDetails>> allUsers = callOrWrap(() -> client.userManagementApi().listUsers(organizationInfo.getId(), true).getData());
            {
                // canLookUp is set from the outcome of that listing.
                canLookUp = allUsers.isSuccess() && !(allUsers.getError() instanceof RequestForbiddenException);
            }
        };

        // The organization principal has no email and is marked as active.
        final Principal organization = new Principal(organizationInfo.getId(), organizationInfo.getName(), "", Principal.PrincipalType.ORG, true);

        final List<Principal> groups = new ArrayList<>();
        for(GroupPrincipal group : groupPrincipals) {
            // Known groups and users are marked active; principals found only through the fallback
            // are marked inactive.
            groups.add(new Principal(group.getPrincipalId(), group.getPrincipalData().getGroupName(), "", Principal.PrincipalType.GROUP, true));
        }
        final List<Principal> users = new ArrayList<>();
        for(UserPrincipal user : userPrincipals) {
            final String displayName = NucleusConversions.toDisplayName(user.getPrincipalData().getGivenName(), user.getPrincipalData().getFamilyName());
            users.add(new Principal(user.getPrincipalId(), displayName, user.getPrincipalData().getEmail(), Principal.PrincipalType.USER, true));
        }

        final Map<Principal, SharingPermissions> itemMap = new LinkedHashMap<>();

        final List<PrincipalPermissions> entries = data.getEntries();
        // An ACL without entries yields empty group and user lists as well, not the lists fetched
        // above.
        if(entries == null) {
            return new FolderInfo(organization, List.of(), List.of(), Map.of());
        }
        for(PrincipalPermissions permissions : entries) {

            if(permissions == null) {
                continue;
            }
            final UUID principalID = permissions.getPrincipalID();
            // A principal type with no known mapping throws IllegalArgumentException, which is
            // unchecked and not a ClientException.
            final Principal.PrincipalType type = NucleusConversions.PRINCIPAL_TYPES.get(permissions.getPrincipalType());
            if(type == null) {
                throw new IllegalArgumentException("Unknown principal type: " + permissions.getPrincipalType());
            }
            final Principal principal;
            switch(type) {
                case USER:
                    // Users are first matched against the principal list fetched above.
                    final Optional<Principal> knownUser = users.stream().filter(u -> u.id.equals(principalID)).findAny();
                    if(knownUser.isPresent()) {
                        principal = knownUser.get();
                    } else if (userLookup.canLookUp) {
                        final Optional<UserDetails> lookedUpUser = userLookup.allUsers.getOrThrow().stream().filter(u -> u.getId().equals(principalID)).findAny();
                        if(lookedUpUser.isPresent()) {
                            final UserDetails deactivatedUser = lookedUpUser.get();
                            principal = new Principal(
                                    principalID,
                                    NucleusConversions.toDisplayName(deactivatedUser.getGivenName(), deactivatedUser.getFamilyName()),
                                    deactivatedUser.getEmail(),
                                    Principal.PrincipalType.USER,
                                    false
                            );
                        } else {
                            // A user found in neither list appears with placeholder text and
                            // marked inactive, so the ACL entry stays visible.
                            principal = new Principal(principalID, "Unknown user", "This user has been deactivated", type, false);
                        }
                    } else {
                        // Without the full listing, users missing from the principal list are left
                        // out of the result altogether.
                        continue;
                    }
                    break;
                case ORG:
                    principal = organization;
                    break;
                case GROUP:
                    final Optional<Principal> knownGroup = groups.stream().filter(g -> g.id.equals(principalID)).findAny();
                    if(knownGroup.isPresent()) {
                        principal = knownGroup.get();
                    } else {
                        // Unknown groups get placeholder text in the same way, but with no
                        // fallback listing.
                        principal = new Principal(principalID, "Unknown group", "This group has been deactivated", type, false);
                    }
                    break;
                default: assert false : "Unknown principal type: " + type;
                    continue;
            }
            // Entries are put in ACL order, so a later entry for an equal principal replaces an
            // earlier one.
            itemMap.put(principal, NucleusConversions.toPermissions(permissions));
        }
        return new FolderInfo(organization, groups, users, itemMap);
    }

    @Override
    public FolderAttributesUpdate setAccessControl(ProgressListener l, UUID folderId, Map<Principal, SharingPermissions> acl) throws ClientException {
        final AccessControlList aclModel = new AccessControlList();
        // Validation happens before any request, so an ACL without full access never reaches the
        // server.
        boolean atLeastOneFullPermission = false;
        for(Map.Entry<Principal, SharingPermissions> entry : acl.entrySet()) {
            final Principal principal = entry.getKey();
            final SharingPermissions permissions = entry.getValue();
            final List<PrincipalPermissions.PermissionsEnum> data = new ArrayList<>();
            // Each flag maps to its own permission independently. Full access adds only FULL, and
            // write and read are added only if they are also reported.
            if(permissions.hasFullAccess()) {
                data.add(PrincipalPermissions.PermissionsEnum.FULL);
                atLeastOneFullPermission = true;
            }
            if(permissions.canWrite()) {
                data.add(PrincipalPermissions.PermissionsEnum.WRITE);
            }
            if(permissions.canRead()) {
                data.add(PrincipalPermissions.PermissionsEnum.READ);
            }
            aclModel.addEntriesItem(new PrincipalPermissions()
                    .permissions(data)
                    .principalID(principal.id)
                    .principalType(NucleusConversions.PRINCIPAL_TYPES.inverse().get(principal.type))
            );
        }
        if(!atLeastOneFullPermission) {
            // Thrown before the replace call, so the folder's existing ACL is left unchanged.
            throw new InvalidAclException("At least one user or group must have full permissions");
        }
        assert !aclModel.getEntries().isEmpty() : "ACL should not be empty as there must be a user or group with full permissions";
        callOrThrow(() -> {
            client.dataManagementApi().replaceAccessControls(folderId, aclModel);
            return null;
        });
        // A folder counts as shared when the ACL has more than one entry or its single entry is
        // not a user. For example, [ORG] is shared, [USER] alone is not, and [USER, USER] is
        // shared.
        final boolean shared = aclModel.getEntries().size() > 1 || aclModel.getEntries().get(0).getPrincipalType() != PrincipalPermissions.PrincipalTypeEnum.USER;
        return FolderAttributesUpdate.builder()
                .shared(shared)
                .build(folderId, true);
    }

    /**
     * Checked exception built by toLoginException to carry a message meant for the login dialog.
     */
    public static class LoginException extends Exception {
        public LoginException(String message) {
            super(message);
        }
    }

    @Override
    public UserListing listUsers2(ProgressListener l) throws ClientException {
        final UserDetails currentUser = callOrThrow(() -> userInfoProvider.getUserDetails());
        // Lists the users of the current user's organization; each entry is built relative to the
        // current user.
        final List<UserDetails> users = callOrThrow(() -> client.userManagementApi().listUsers(currentUser.getOrganizationID(), true)).getData();
        final List<UserListing.Entry> accounts = new ArrayList<>();
        for(UserDetails user : users) {
            accounts.add(NucleusConversions.toUserEntry(user, currentUser));
        }
        return new UserListing(accounts);
    }

    @Override
    public UserListing.Entry createUser2(ProgressListener l, String email, String firstName, String lastName, boolean admin) throws ClientException {
        final UserDetails currentUser = callOrThrow(() -> userInfoProvider.getUserDetails());
        final UUID currentUserOrganizationId = currentUser.getOrganizationID();

        final NewUser newUser = new NewUser();
        // New users are created with activation by email.
        newUser.activation(NewUser.ActivationEnum.ACTIVATEWITHEMAIL);
        newUser.email(email);
        newUser.givenName(firstName);
        newUser.familyName(lastName);
        newUser.organizationID(currentUserOrganizationId);
        if(admin) {
            // Admins get both the admin and the regular role; everyone else gets only the regular
            // role.
            newUser.roles(List.of(ORG_ADMIN_ROLE, REGULAR_USER_ROLE));
        } else {
            newUser.roles(List.of(REGULAR_USER_ROLE));
        }

        final UserDetails data = callOrThrow(() -> client.userManagementApi().createUser(newUser).getData());
        final UserListing.Entry creation = NucleusConversions.toUserEntry(data, currentUser);
        return creation;
    }

    @Override
    public UserListing.Entry updateUser2(ProgressListener l, UUID id, String firstName, String lastName, boolean admin) throws ClientException {
        final UserDetails currentUser = callOrThrow(() -> userInfoProvider.getUserDetails());

        final UserUpdates updates = new UserUpdates();
        updates.givenName(firstName);
        updates.familyName(lastName);
        // Roles are replaced as a whole, so clearing admin drops ORG_ADMIN_ROLE and keeps
        // REGULAR_USER_ROLE.
        if(admin) {
            updates.roles(List.of(ORG_ADMIN_ROLE, REGULAR_USER_ROLE));
        } else {
            updates.roles(List.of(REGULAR_USER_ROLE));
        }

        final UserDetails data = callOrThrow(() -> client.userManagementApi().updateUser(id, updates).getData());
        final UserListing.Entry creation = NucleusConversions.toUserEntry(data, currentUser);
        return creation;
    }

    @Override
    public UserListing.Entry deactivateUser(ProgressListener l, UUID id, DeactivateUserBehaviour behaviour) throws ClientException {
        // Read directly from the cache, not through callOrThrow.
        final UserDetails currentUser = userInfoProvider.getUserDetails();

        final String claimOption;
        final UUID claimId;

        switch (behaviour) {
            // CLAIM_NONE sends "none" with no claimant. The two transfer options send the current
            // user's id as the claimant, with "transferShared" or "transferAll".
            case CLAIM_NONE: {
                claimOption = "none";
                claimId = null;
                break;
            }
            case CLAIM_SHARED_OWNERSHIP: {
                claimOption = "transferShared";
                claimId = userInfoProvider.getUserDetails().getId();
                break;
            }
            case CLAIM_ALL_OWNERSHIP: {
                claimOption = "transferAll";
                claimId = userInfoProvider.getUserDetails().getId();
                break;
            }
            default: assert false : "Unhandled option: " + behaviour;
            claimOption = "transferAll";
            claimId = userInfoProvider.getUserDetails().getId();
        }

        final UserDetails data = callOrThrow(() -> {
            // The user is fetched again after the delete request, so the returned entry reflects
            // the state after deactivation.
            client.userManagementApi().deleteUser(id, true, claimOption, claimId);
            return client.userManagementApi().getUser(id).getData();
        });
        return NucleusConversions.toUserEntry(data, currentUser);
    }

    public static LoginException toLoginException(ApiException jsce, ServerStatus serverStatus) {
        // Static, so the caller supplies the server status used for the maintenance check.
        final int code = jsce.getCode();
        // Service-unavailable codes never reach the message parsing below: they give either the
        // maintenance message or a generic connection error.
        if(ServerStatus.isServiceUnavailableCode(code)) {
            final ServerStatus.MaintenanceState maintenanceMode = serverStatus.getMaintenanceState();
            if (maintenanceMode.isActive()) {
                return new LoginException(maintenanceMode.getMessage());
            }
            return new LoginException("Unexpected error connecting to cloud service");
        }

        final Pair<String, String> errorMessage = parseErrorMessage(jsce);
        final String message;
        // A missing or blank message from the body is replaced by a generic sign-in message. The
        // assertion expects this only for server errors above 500.
        if(errorMessage.getItemA() == null || errorMessage.getItemA().isBlank()) {
            final String unknownErrorMessage = "An unknown error occurred while signing in";
            assert code > 500 : "Got a null or blank message during log in exception";
            message = unknownErrorMessage;
        } else {
            message = errorMessage.getItemA();
        }

        // For 400, only the code InvalidJsonBody is turned into a credentials message. Other 400
        // codes fall through to the rethrow.
        if(jsce.getCode() == 400) {
            final String type = errorMessage.getItemB();
            assert type != null && !type.isBlank();
            if(type.equals("InvalidJsonBody")) {
                return new LoginException("Invalid username or password");
            }
        } else if(jsce.getCode() == 401) {
            // Only 401 is logged, using the exception's error text, before the server's message is
            // returned.
            Logs.warning("Login attempt failed: %s", jsce.getError().toString());
            return new LoginException(message);
        } else if (jsce.getCode() == 403) {
            // The server's message is appended after "Login is disabled: ".
            return new LoginException("Login is disabled: " + errorMessage.getItemA());
        }
        // Every case not handled above rethrows the original ApiException, so callers see it
        // unmapped.
        throw jsce;
    }

    @Override
    public ResultIterator<CloudItem> listWorkflows(ProgressListener l, ListWorkflowsRequest.Filter filter) throws ClientException {
        // The user id scopes the setting lookup, so workflows are listed relative to the current
        // user.
        final UserDetails currentUser = callOrThrow(() -> userInfoProvider.getUserDetails());

        String settingName = null;
        // Exactly one requested name is filtered by the server; zero or several names are filtered
        // locally below.
        if(filter.workflowNames != null && filter.workflowNames.size() == 1) {
            settingName = filter.workflowNames.get(0);
        }
        final String finalSettingName = settingName;

        ResultIterator<UserSetting> settings = ResultIterator.fromCollection(
                callOrThrow(
                        () -> client.userSettingsApi()
                        .listUserSettings(
                                currentUser.getId(),
                                WORKFLOW_SETTING_KEY,
                                finalSettingName,
                                filter.sharingFilter != ListWorkflowsRequest.Filter.SharingFilter.PRIVATE,
                                0,
                                Integer.MAX_VALUE,
                                false
                        ).getData()));

        // Settings with null data are dropped before any filtering or parsing.
        settings = settings.filter(userSetting -> userSetting.getData() != null);

        final ResultIterator<UserSetting> filterSharedType;
        if(filter.sharingFilter == ListWorkflowsRequest.Filter.SharingFilter.ALL) {
            filterSharedType = settings;
        } else {
            // SHARED keeps READONLY settings and PRIVATE keeps NOTSHARED ones; ALL skips this
            // filter.
            final UserSetting.ShareTypeEnum st = filter.sharingFilter == ListWorkflowsRequest.Filter.SharingFilter.SHARED ? UserSetting.ShareTypeEnum.READONLY : UserSetting.ShareTypeEnum.NOTSHARED;
            filterSharedType = settings.filter(setting -> setting.getShareType() == st);
        }

        final ResultIterator<UserSetting> filterByName;
        if(filter.workflowNames == null) {
            filterByName = filterSharedType;
        } else {
            // A set gives constant-time name checks. An empty name list keeps nothing, while a
            // null list keeps everything.
            final Set<String> nameSet = new HashSet<>(filter.workflowNames);

            filterByName = filterSharedType.filter(setting -> nameSet.contains(setting.getName()));
        }

        final ResultIterator<CloudItem> outputGenerator = filterByName.mapResult(userSetting -> {
            try {
                // The setting's data is parsed as XML from its string form. A parse failure
                // becomes a failed Result that names the setting id, and the remaining workflows
                // are still returned.
                final Element element = new FastSaxBuilder().build(new StringReader(userSetting.getData().toString())).getRootElement();
                // A workflow counts as shared when its share type is anything other than
                // NOTSHARED.
                final CloudItem item = new CloudItem(userSetting.getUserID(), userSetting.getName(), element, userSetting.getShareType() != UserSetting.ShareTypeEnum.NOTSHARED);
                return new Result<>(item);
            } catch (JDOMException | IOException e) {
                return new Result<CloudItem>(new ClientException("Failed to parse workflow " + userSetting.getId(), e));
            }
        });
        return outputGenerator;
    }

    @Override
    public ResultIterator<CloudItem> saveWorkflows(ProgressListener l, Collection<CloudItem> workflows) throws ClientException {
        final UserDetails currentUser = callOrThrow(() -> userInfoProvider.getUserDetails());
        final ResultIterator<CloudItem> workflowsSaved = ResultIterator.fromCollection(workflows).mapResult((CloudItem item) -> {
            final NewUserSetting settingRequest = new NewUserSetting();
            // The organization id and share type are set on each request; shared workflows are
            // stored read-only.
            settingRequest.setOrganizationID(currentUser.getOrganizationID());
            settingRequest.setShareType(item.shared ? NewUserSetting.ShareTypeEnum.READONLY : NewUserSetting.ShareTypeEnum.NOTSHARED);
            XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
            // Serialized in raw format, the same format listWorkflows parses back.
            String data = outputter.outputString(item.element);
            settingRequest.setData(data);

            // A workflow with no owner is saved under the current user. Saving under an existing
            // name goes through the create-or-update call, so the setting with that name is
            // overwritten.
            final Result<CloudItem> returned = callOrWrap(
                    () -> client.userSettingsApi().createOrUpdateUserSetting(
                            item.userId == null ? currentUser.getId() : item.userId,
                            WORKFLOW_SETTING_KEY,
                            item.name,
                            settingRequest
                    )
            ).map(UserSettingResponse::getData).map(setting -> new CloudItem(setting.getUserID(), setting.getName(), item.element, item.shared));
            return returned;
        });
        return workflowsSaved;
    }

    @Override
    public void deleteWorkflow(ProgressListener l, String name) throws ClientException {
        final UserDetails currentUser = callOrThrow(() -> userInfoProvider.getUserDetails());
        callOrThrow(() -> {
            // The setting is looked up by name to get its id, and then deleted by id. A missing
            // name fails at the lookup with a mapped ClientException.
            final UserSettingResponse setting = client.userSettingsApi().getUserSetting(currentUser.getId(), WORKFLOW_SETTING_KEY, name);
            client.userSettingsApi().deleteUserSetting(setting.getData().getId());
            return null;
        });
    }

    private static JsonNode parseErrorNode(ApiException e) {
        final String body = e.getResponseBody();
        // An empty body or one that is not JSON yields null instead of an error.
        if(body == null || body.isBlank()) {
            return null;
        }
        final JsonNode root;
        try {
            root = mapper.reader().readTree(body);
        } catch (IOException ioException) {
            return null;
        }
        // Only the top-level "error" member is used; it is null when absent.
        return root.get("error");
    }

    public static Pair<String, String> parseErrorMessage(ApiException e) {
        final JsonNode error = parseErrorNode(e);

        // Without an error node both parts are null, which callers compare safely with
        // Objects.equals.
        if(error == null) {
            return new Pair<>(null, null);
        }

        String message = null;
        final JsonNode messageNode = error.get("message");
        // Non-text message and code values are ignored. For example,
        // {"error":{"message":"m","code":7}} gives ("m", null).
        if(messageNode != null && messageNode.isTextual()) {
            message = messageNode.asText();
        }

        String errorCode = null;
        final JsonNode code = error.get("code");
        if(code != null && code.isTextual()) {
            errorCode = code.asText();
        }

        return new Pair<>(message, errorCode);
    }

    /**
     * @see DocumentSaveRequest.DocumentUpdater
     */
    private DocumentSaveRequest.DocumentUpdater buildDocumentUpdater(DocumentInfo wrappedInfo) {
        // The updater strips every DocumentElements wrapper, including
        // IoRethrowingElementProvider, so the connector receives the provider that was wrapped.
        return (document, e) -> {
            ElementProvider provider = e;
            while(provider instanceof DocumentElements) {
                provider = ((DocumentElements) provider).getDelegate();
            }

            // The connector is read when the updater runs, not when it is built, so an update
            // after logout does nothing.
            final NucleusWritableDatabaseServiceConnector connector = databaseConnector;
            if(connector != null) {
                connector.applyUpdatesToDocument(document, provider, wrappedInfo);
            }
        };
    }

    public ClientHindrances getHindrances() {
        return hindrances;
    }

    /**
     * Package-private access to the current client; it is null while logged out.
     */
    NucleusClient getClient() {
        return client;
    }

    @Override
    public FolderKey fetchWorkspace(ProgressListener l, final ServiceKey serviceKey) throws ClientException {
        // Null arguments fail at once, before any server call.
        Preconditions.checkNotNull(l);
        Preconditions.checkNotNull(serviceKey);
        final FolderIds workspace = ensureWorkspaceFolders(l);

        // The service key selects the per-user or the shared workspace root.
        final UUID workspaceRoot = serviceKey.isPerUser() ? workspace.perUserFolderId : workspace.sharedFolderId;

        // Always requests a new folder named after the service key. If the server rejects a
        // sibling with the same name, the FolderAlreadyExistsException reaches the caller through
        // getOrThrow.
        final FolderChildEntry entry = createFolder2(l, serviceKey.getName().getValue(), workspaceRoot);
        return new FolderKey(serviceKey, entry);
    }

    /**
     * Ensures the plugin workspace folders exist, loading them lazily on first use.
     *
     * @return ids for the base workspace folders
     */
    private FolderIds ensureWorkspaceFolders(final ProgressListener l) throws ClientException {
        // Double-checked locking on the volatile cache, so concurrent first callers load the
        // folders once and later calls take no lock.
        if(cachedWorkspace == null) {
            synchronized (this) {
                if(cachedWorkspace == null) {
                    l.setIndeterminateProgress();
                    cachedWorkspace = loadWorkspaceFolders(l);
                }
            }
        }
        // The cache is cleared only by clearCachedWorkspace, so the returned value could differ if
        // that runs concurrently.
        return Objects.requireNonNull(cachedWorkspace);
    }

    private FolderIds loadWorkspaceFolders(ProgressListener l) throws ClientException {
        // Five equal progress steps: temporary folder, plugin folder lookup, subfolder lookup,
        // per-user creation, shared creation.
        final CompositeProgressListener c = new CompositeProgressListener(l, 5);
        UUID topLevelWorkflowPluginFolder = null;
        UUID perUserWorkspaceId=null, sharedWorkspaceId=null;
        // Hit the "get or create temporary folder" endpoint so the temporary folder exists
        c.beginSubtask();
        // Uses the get-or-create endpoint, so the temporary folder exists before it is searched.
        final UUID temporaryFolderId = callOrThrow(() -> client.dataManagementApi().createOrGetTemporaryFolder().getData().getFolderID());
        // Look for "GeneiousCloudPlugin" folder in temp folder
        c.beginSubtask();
        final Map<UUID, Collection<FolderChildEntry>> pluginTree = getFolderTree(c, temporaryFolderId, 1);
        // Only direct children are scanned. If several have the plugin folder's name, the last one
        // in the listing wins.
        for(FolderChildEntry child : pluginTree.get(temporaryFolderId)) {
            if(CLOUD_PLUGIN_FOLDER_NAME.equals(child.attributes.name.getValue())) {
                topLevelWorkflowPluginFolder = child.id;
            }
        }
        // Look for "PerUser" or "Shared" inside "GeneiousCloudPlugin"
        c.beginSubtask();
        // A newly created plugin folder has no children, so both subfolder ids stay null and are
        // created in the next steps.
        if(topLevelWorkflowPluginFolder == null) {
            // The folder did not exist. So lazily create it
            final FolderChildEntry t = createFolder2(c, CLOUD_PLUGIN_FOLDER_NAME, temporaryFolderId);
            topLevelWorkflowPluginFolder = t.id;
        } else {
            final Map<UUID, Collection<FolderChildEntry>> workspaceTree = getFolderTree(c,
                    topLevelWorkflowPluginFolder, 1);
            // Children whose names match neither subfolder name are ignored.
            for(FolderChildEntry child : workspaceTree.get(topLevelWorkflowPluginFolder)) {
                final String name = child.attributes.name.getValue();
                if(PER_USER_FOLDER_NAME.equals(name)) {
                    perUserWorkspaceId = child.id;
                } else if(SHARED_FOLDER_NAME.equals(name)) {
                    sharedWorkspaceId = child.id;
                }
            }
        }
        assert topLevelWorkflowPluginFolder != null;
        c.beginSubtask();
        // Each subfolder is created only if the lookup did not find it, so a partly built
        // workspace is completed.
        if(perUserWorkspaceId == null) {
            // The folder did not exist. So lazily create it
            final FolderChildEntry t = createFolder2(c, PER_USER_FOLDER_NAME, topLevelWorkflowPluginFolder);
            perUserWorkspaceId = t.id;
        }
        assert perUserWorkspaceId != null;
        c.beginSubtask();
        if(sharedWorkspaceId == null) {
            // The folder did not exist. So lazily create it
            final FolderChildEntry t = createFolder2(c, SHARED_FOLDER_NAME, topLevelWorkflowPluginFolder);
            sharedWorkspaceId = t.id;
        }
        assert sharedWorkspaceId != null;
        // FolderIds rejects nulls, so a missing id fails here and is never cached.
        return new FolderIds(topLevelWorkflowPluginFolder, perUserWorkspaceId, sharedWorkspaceId);
    }

    private FolderChildEntry createFolder2(ProgressListener l, String name, UUID parentId) throws ClientException {
        // A one-tier creation tree holding a single folder under parentId; the false argument is
        // passed to the request constructor as given.
        final ResultIterator<NewFolderRequest> created = createFolders(l, List.of(List.of(new CreateFolderRequest.CreatedFolderInfo(name, parentId, false))));
        final boolean hasNext = created.hasNext();
        // The creation iterator yields one result per requested folder, so there is one here.
        assert hasNext;
        // A failed creation, such as a same-name conflict, is thrown here as its mapped
        // ClientException.
        return created.next().getOrThrow().folder;
    }

    /**
     * @see #getWorkspaceService()
     */
    @Override
    public Collection<FolderKey> listWorkspaceDocuments(ProgressListener l) throws ClientException {
        final FolderIds folders = ensureWorkspaceFolders(l);
        // Two equal progress halves, one per workspace root.
        final CompositeProgressListener c = new CompositeProgressListener(l, 2);

        final List<FolderKey> documents = new ArrayList<>();
        c.beginSubtask();
        // Per-user entries are collected before shared ones, so the returned list keeps that
        // order.
        collectDocuments(c, folders.perUserFolderId, true, documents); // PerUser
        c.beginSubtask();
        collectDocuments(c, folders.sharedFolderId, false, documents); // Shared
        return documents;
    }

    private void collectDocuments(ProgressListener l, UUID folderId, boolean perUser, Collection<FolderKey> documents) throws ClientException {
        final CompositeProgressListener c = new CompositeProgressListener(l, 2);
        c.beginSubtask();
        // Only direct children are read; each child folder of a root is one workspace entry.
        Collection<FolderChildEntry> children = getFolderTree(c, folderId, 1).get(folderId);
        assert children != null;
        c.beginSubtask();
        // One progress subtask per child; with no children, setComplete simply finishes this step.
        final CompositeProgressListener c2 = new CompositeProgressListener(c, children.size());
        for (FolderChildEntry child : children) {
            c2.beginSubtask();
            // The folder's name becomes the service key name, and the flag records which root it
            // came from.
            final ServiceKey serviceKey = new ServiceKey(child.attributes.name.getValue(), perUser);
            documents.add(new FolderKey(serviceKey, child));
        }
        c2.setComplete();
    }

    public List<GeneiousService> getWorkspaceServices(Workspace workspace) {
        // The fields are copied to locals once, so a logout that runs concurrently cannot null
        // them between the check and their use.
        final AuthTokenHolder localSocket = webSocketConnector;
        final NucleusClient localClient = client;

        // No services are supplied while the user is logged out
        if(workspace != null && localSocket != null && localClient != null) {
            // Both debug services are returned only when a workspace, a websocket and a client are
            // all present.
            return List.of(
                    new NucleusWebsocketDebugService(localSocket),
                    new NucleusActionDebugService(workspace)
            );
        }
        return List.of();
    }

    /*
        Used to cache the workspace folders.
     */
    private volatile @Nullable FolderIds cachedWorkspace = null;

    /**
     * Stores folder ids for the workspace base folders.
     */
    private static final class FolderIds {
        /**
         * The id of the plugin's top-level folder.
         */
        public final UUID pluginFolderId;
        /**
         * The id of the per-user folder.
         */
        public final UUID perUserFolderId;
        /**
         * The id of the shared folder.
         */
        public final UUID sharedFolderId;

        /**
         * Every id is required, so a FolderIds only exists once all three workspace folders have
         * been found or created.
         */
        public FolderIds(UUID pluginFolderId, UUID perUserFolderId, UUID sharedFolderId) {
            Preconditions.checkNotNull(pluginFolderId);
            Preconditions.checkNotNull(perUserFolderId);
            Preconditions.checkNotNull(sharedFolderId);
            this.pluginFolderId = pluginFolderId;
            this.perUserFolderId = perUserFolderId;
            this.sharedFolderId = sharedFolderId;
        }
    }

    /**
     * Rethrows runtime failures of the wrapped provider as IOExceptions.
     */
    private class IoRethrowingElementProvider extends DocumentElements {
        /**
         * Wraps the given provider; the superclass keeps it as the delegate that
         * buildDocumentUpdater unwraps again.
         */
        public IoRethrowingElementProvider(ElementProvider e) {
            super(e);
        }

        @Override
        protected void handleRuntimeException(RuntimeException cause) throws IOException {

            // When the runtime exception wraps an IOException, that IOException is rethrown, with
            // the wrapper attached as suppressed for diagnosis.
            if(cause.getCause() instanceof IOException) {
                cause.getCause().addSuppressed(cause);
                throw (IOException) cause.getCause();
            }
            // Any other runtime exception is passed through callOrWrap's mapping. For example, a
            // NullPointerException lands in its catch-all and becomes "There was a problem
            // communicating with the server", carried as the IOException's cause.
            throw new IOException(callOrWrap(() -> {
                throw cause;
            }).getError());
        }
    }
}
