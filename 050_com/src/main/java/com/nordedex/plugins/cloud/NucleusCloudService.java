/*
 * Builds the cloud client when the service starts, restores any saved session, and then reacts to
 * login and logout events by creating or disposing a single cloud workspace and its child
 * services. During initialize, the raw connection is wrapped in several client layers, and a
 * connection listener is registered on the outermost layer. On login, that listener schedules
 * setupWorkspace through BackoffScheduler; on logout, it disposes the workspace and removes every
 * child service. License state that arrives before a workspace exists is held until login and
 * applied afterwards. A separate listener on the raw connection adds or removes the administration
 * child service according to the current user's admin flag, and the status field decides what
 * getPanel shows.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GScrollPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.plugins.cloud.profiling.ActivityLogEvent;
import com.nordedex.plugins.cloud.profiling.ProfileDocumentBuilder;
import com.nordedex.plugins.cloud.profiling.ProfileRecorder;
import com.nordedex.plugins.cloud.profiling.ProfilingContext;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.CloudClientDecorator;
import com.nordedex.plugins.cloud.client.CloudClientProxy;
import com.nordedex.plugins.cloud.client.CloudLicenseState;
import com.nordedex.plugins.cloud.client.ConnectionListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.RetryingAndCircuitBreakerWrapper;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.client.CloudClient;
import com.nordedex.plugins.cloud.database.CloudWorkspaceService;
import com.nordedex.plugins.cloud.login.LicenseTypeChangeListener;
import com.nordedex.plugins.cloud.login.MalformedManifestException;
import com.nordedex.plugins.cloud.primitives.UserAccount;
import com.nordedex.plugins.cloud.ui.CloudServicePanel;
import com.nordedex.plugins.cloud.ui.LoginOptions;
import com.nordedex.plugins.cloud.ui.usermanagement.CloudAdministrationService;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import jebl.util.ProgressListener;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.virion.jam.util.SimpleListener;

public final class NucleusCloudService extends GeneiousServiceWithPanel {
    public static final String SERVICE_ID = "CloudDocuments";
    /**
     * Only initialize changes the status; getPanel switches on it to choose between the service
     * panel, an error message and a waiting message.
     */
    private enum SERVICE_STATUS {INITIALISING, INITIALISED, CRASHED}

    public static final Icons ICONS = IconUtilities.getIconsFromPrefix("cloud");
    public static final String ADMIN_TAB_LABEL = "  1-Administration";
    public static final String WORKSPACE_TAB_LABEL = "  2-Workspace";
    public static final String DEBUG_TAB_LABEL = "  3-Debug";
    public static final String POLLING_TAB_LABEL = "  4-Polling";

    /**
     * This is the switch for the Single Workspace MVP
     */
    public static boolean useDefaultWorkspace = true;

    /**
     * Non-null only between a successful setupWorkspace and the next logout; the listeners and
     * actions below check for null before touching it.
     */
    @Nullable
    private CloudWorkspace workspace;
    /**
     * Raw connection, kept for connection-specific calls such as restoreSession, getOwnerId,
     * getCurrentUser and addListener.
     */
    private NucleusCloudConnection connection;
    /**
     * Outermost client wrapper built in initialize; it stays null if construction fails before the
     * assignment, which getActionsEnabledWhenServiceSelected checks for.
     */
    private CloudClient cloudClient;
    private ConnectionListener connectionListener;
    private SimpleListener workspaceListener;
    /**
     * Assigned, and a new listener registered on cloudClient, each time setupWorkspace completes
     * its setup.
     */
    private ConnectionListener licenseListener;
    private SimpleListener loginListener;

    /**
     * Shared profiling data passed to every workspace created.
     */
    public final ProfilingContext context;

    /**
     * Starts as INITIALISING so a panel requested before initialize finishes shows the waiting
     * message.
     */
    private SERVICE_STATUS status = SERVICE_STATUS.INITIALISING;

    NucleusCloudService() {
        // Created here, before initialize, because the same context is passed to the connection
        // and to every workspace.
        context = new ProfilingContext();
    }

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);

        // Logging stays null unless full logging is enabled or a test is running; FULL takes
        // precedence when both apply.
        NucleusClientConfig.LoggingType logging = null;
        if (CloudFeatures.isFullLoggingEnabled()) {
            logging = NucleusClientConfig.LoggingType.FULL;
        } else if (TestGeneious.isRunningTest()) {
            logging = NucleusClientConfig.LoggingType.BRIEF;
        }

        String sessionName = CloudFeatures.getSessionName();
        // A blank session name falls back to the plugin version string.
        if (sessionName.isBlank()) {
            sessionName = CloudPlugin.version;
        }
        try {
            URL adminConfiguredCloudDb = PrivateApiUtilities.getAdminConfiguredCloudDb();
            // The chained assignment keeps the raw connection in its own field, while cloudClient
            // is replaced by successive wrappers below.
            cloudClient = connection = new NucleusCloudConnection(new ClientHindrances(), logging, sessionName, context,
                    adminConfiguredCloudDb);
            cloudClient = new CloudClientDecorator(cloudClient);
            cloudClient = new CloudClientProxy(cloudClient);
            // Each layer receives the previous one, so after this line cloudClient refers to the
            // RetryingAndCircuitBreakerWrapper and connection still refers to the unwrapped
            // object.
            cloudClient = new RetryingAndCircuitBreakerWrapper(cloudClient);

            connectionListener = createConnectionListener();
            // Login and license events are observed on the wrapped client, while workspace change
            // events are observed on the raw connection.
            cloudClient.addConnectionListener(connectionListener);
            workspaceListener = createWorkspaceListener();
            connection.addListener(workspaceListener);

            // Tests skip session restoration, so no automatic login happens there; an unsupported
            // client shows a message but still lets initialization reach INITIALISED.
            if (!TestGeneious.isRunningTest()) {
                try {
                    connection.restoreSession();
                } catch (UnsupportedClientException e) {
                    LoginOptions.showUnsupportedMessage();
                }
            }
            if (!TestGeneious.isRunningTest()) {
                // Held in a field so the service keeps a reference to the listener it registered.
                loginListener = new LicenseTypeChangeListener(connection);
                License.addWeakLicenseTypeChangeListener(loginListener);
            }
            // Reached only if every step above completed without throwing.
            status = SERVICE_STATUS.INITIALISED;
        }
        catch (MalformedManifestException ex) {
            // A malformed manifest marks the service CRASHED without writing the stack trace to
            // the log, unlike the general case below.
            status = SERVICE_STATUS.CRASHED;
        }catch (Exception ex) {
            String message = StringUtilities.formatStackTrace(ex);
            Logs.severe("Fatal exception occurred during NucleusCloudService" +
                    " initialisation: %s", message);

            status = SERVICE_STATUS.CRASHED;
        }

    }

    private ConnectionListener createConnectionListener() {
        return new ConnectionListener() {
            // Buffers the most recent license state received while no workspace exists, so it can
            // be applied once login finishes.
            CloudLicenseState licenseState = null;

            @Override
            public void loginStateChanged(ConnectionLoginState state) {
                if (state == ConnectionLoginState.LOGGED_IN) {
                    // The lambda reads the licenseState field when BackoffScheduler runs it, not
                    // when it is scheduled.
                    BackoffScheduler.execute(() -> setupWorkspace(licenseState));
                }
                else if (state == ConnectionLoginState.LOGGING_OUT) {
                    // The buffered license state is cleared only when a workspace was actually
                    // disposed.
                    if (workspace != null) {
                        workspace.dispose();
                        workspace = null;
                        licenseState = null;
                    }
                    // Reports every current child service as removed, covering the workspace,
                    // administration and debug services added after login.
                    for (GeneiousService service : getChildServices()) {
                        getGeneiousServiceListener().childServiceRemoved(service);
                    }
                }
            }

            @Override
            public void licenseStateChanged(CloudLicenseState state) {
                // After a workspace exists, license changes are handled by the listener registered
                // in setupWorkspace instead of being buffered here.
                if (workspace == null) {
                    licenseState = state; // Save the state for when we're logged in
                }
            }
        };
    }

    /**
     * Maps the state to an inactive flag: INACTIVE gives true, and any other state gives false.
     * The refresh and the dialog happen only when setLicenseInactive returns true.
     */
    private void onLicenseStateChanged(CloudLicenseState state) {
        if (workspace == null) {
            return;
        }
        boolean inactive = state == CloudLicenseState.INACTIVE;
        if (workspace.setLicenseInactive(inactive)) {
            workspace.getWorkspaceService().refresh();
            if (inactive) {
                // The dialog is shown only for the INACTIVE case and is scheduled through
                // BackoffScheduler rather than called directly.
                BackoffScheduler.execute(()-> Dialogs.showMessageDialog("<html><strong>You do not have a valid license type for " + CloudPlugin.getCloudName() + "</strong><br/><p>To continue using your data you can either export it or move it to your local folder. Please <a href=\"https://help.vendor.example/hc/en-us/requests/new?ticket_form_id=360001541672\">contact us </a>if you have questions about your license.</p></html>", "You no longer have access to " + CloudPlugin.getCloudName(), null, Dialogs.DialogIcon.INFORMATION));
            }
        }
    }

    /**
     * Creates the single workspace for the logged in user and registers its services.
     */
    private void setupWorkspace(CloudLicenseState state) {
        ProfileRecorder p = this.context.profileRecorder;
        ActivityLogEvent eid = p.createEvent("setupTheOnlyWorkspaceForMvp", "init");
        p.startEvent(eid);

        final UUID userEntryPoint;
        final UUID userOwnerId;
        try {
            // The root folder id comes through the wrapped client, while the owner id comes from
            // the raw connection. If either call fails, the method returns with workspace still
            // null and no child services added.
            userEntryPoint = cloudClient.getRootFolderId(ProgressListener.EMPTY);
            userOwnerId = connection.getOwnerId();
        } catch (BackendServerDownException e) {
            // A server-down error only shows its message, whereas other client errors are also
            // logged with a stack trace.
            Dialogs.showMessageDialog(e.getMessage());
            return;
        } catch (ClientException e) {
            Logs.severe("Failed to initialize " + CloudPlugin.getCloudName() + "\n" +
                    StringUtilities.formatStackTrace(e));
            Dialogs.showMessageDialog("Failed to initialize " + CloudPlugin.getCloudName() + "\n" + e.getMessage());
            return;
        }


        eid.putAttribute("rootFolderId", userEntryPoint.toString());
        // Assigned before the listener call below, because the workspace listener returns
        // immediately while workspace is null.
        workspace = new CloudWorkspace(cloudClient, userEntryPoint, context, userOwnerId, useDefaultWorkspace);
        // Invoked directly so the administration service is added for an admin user right after
        // login, without waiting for a change event.
        workspaceListener.objectChanged();  // Admin config can trigger from this listener
        // In dev mode, the connection's debug services and the workspace's dev service are added
        // as children before the database service.
        if (CloudFeatures.isDevModeEnabled()) {
            connection.createDebugServices(workspace)
                    .forEach(getGeneiousServiceListener()::childServiceAdded);
            getGeneiousServiceListener().childServiceAdded(workspace.getDevService());
        }
        if(state != null) {
            // Applies the license state buffered before login, now that a workspace exists to
            // receive it.
            onLicenseStateChanged(state);
        }

        licenseListener = new ConnectionListener() {
            @Override
            public void licenseStateChanged(CloudLicenseState state) {
                // Null license states are ignored rather than passed to onLicenseStateChanged.
                if(state != null) {
                    onLicenseStateChanged(state);
                }
            }
        };
        cloudClient.addConnectionListener(licenseListener);

        CloudWorkspaceService dbService = workspace.getWorkspaceService();
        getGeneiousServiceListener().childServiceAdded(dbService); // ONLY if Workspace access succeeded on backend
        // The database service is registered as a child first and then activated.
        dbService.activate();

        this.context.profileRecorder.endEvent(eid);
    }


    @Override
    public String getUniqueID() {
        return SERVICE_ID;
    }

    @Override
    public String getName() {
        return "Cloud";
    }

    @Override
    public String getNameForSorting() { return " AAA" + getName(); }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return getName();
    }

    @Override
    public String getDescription() {
        return "Store your documents in "+ CloudPlugin.getCloudName()  + " instead of on your hard drive";
    }

    @Override
    public String getHelp() {
        return "A folder in "+CloudPlugin.getCloudName()+" stores your documents securely on a server hosted by "+ Geneious.getName()
                +".<br><br>For more information on "+CloudPlugin.getCloudName()+", please refer to the <a href=\"https://help.vendor.example/hc/en-us/articles/10809028854548\">online help</a>.";
    }

    @Override
    public Icons getIcons() {
        return ICONS;
    }

    @Override
    public JPanel getPanel() {
        // A new panel is built on every call. In the INITIALISED case, setupWorkspace is passed as
        // the callback used by the service panel.
        GPanel panel = new GPanel(new MigLayout(new LC()));
        switch(status) {
            case INITIALISED: {
                CloudServicePanel servicePanel = new CloudServicePanel(connection, panel, this::setupWorkspace);
                panel.add(new GScrollPane(servicePanel), new CC().width("100%").height("100%"));
                break;
            }
            case CRASHED: {
                panel.add(new JLabel("Geneious Cloud has experienced an unrecoverable error. Please try again by relaunching Prime, or contact support for assistance"), "wrap");
                try {
                    // The admin-configured database URL is read again here so the error panel can
                    // show it; if the URL is malformed, the exception message is shown instead.
                    URL adminConfiguredCloudDb = PrivateApiUtilities.getAdminConfiguredCloudDb();
                    if(adminConfiguredCloudDb != null) {
                        panel.add(new JLabel("Cloud database is configured in : " + adminConfiguredCloudDb));
                    }
                } catch (MalformedURLException e) {
                    panel.add(new JLabel(e.getMessage()));
                }
                break;
            }
            case INITIALISING:
            default:
                panel.add(new JLabel("Initialising, please wait..."));
        }

        return panel;
    }

    @Override
    public List<GeneiousAction> getActionsEnabledWhenServiceSelected() {
        // No actions are offered while cloudClient is null, that is, before initialize has run or
        // when it failed before the wrappers were built.
        if (cloudClient == null) return Collections.emptyList();

        List<GeneiousAction> actions = new ArrayList<>();

        // Captured when the action list is built, so the label and the branch taken in
        // actionPerformed reflect the workspace state at that moment.
        boolean hasLoadedWorkspace = workspace != null;
        String label = hasLoadedWorkspace ? "Logout" : "Login";
        GeneiousAction act = new GeneiousAction(label) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(hasLoadedWorkspace) {
                    BackoffScheduler.execute(()->workspace.logout());
                } else {
                    LoginOptions.showLoginDialog(connection);
                }
            }
        };
        act.setInPopupMenu(true);
        actions.add(act);

        if (CloudFeatures.isDevModeEnabled()) {

            GeneiousAction profile = new GeneiousAction("Profile (Dev only)") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (getLoadedWorkspace().isEmpty()) {
                        Dialogs.showMessageDialog("You must be signed in to profile " + CloudPlugin.getCloudName());
                    } else {
                        final ProfileRecorder recorder = NucleusCloudService.this.context.profileRecorder;
                        // Asks for confirmation only when more than two minutes of activity have
                        // been recorded.
                        if (recorder.getRecordedDuration().compareTo(Duration.ofMinutes(2)) > 0) {
                            if (!Dialogs.showYesNoDialog("Generating this profile may take some time," +
                                    " do you wish to continue?", "Large Profile", null, Dialogs.DialogIcon.QUESTION)) {
                                return;
                            }
                        }
                        // Builds the profile document on a SwingWorker background thread and opens
                        // it in done(), which Swing runs on the event dispatch thread; failures
                        // are rethrown there as RuntimeException.
                        new SwingWorker<AnnotatedPluginDocument, Void>() {
                            @Override
                            protected AnnotatedPluginDocument doInBackground() throws Exception {
                                return new ProfileDocumentBuilder().createDocument(recorder);
                            }

                            @Override
                            protected void done() {
                                try {
                                    DocumentUtilities.openDocumentsInNewWindow(List.of(get()));
                                } catch (InterruptedException | ExecutionException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        }.execute();
                    }
                }
            };
            profile.setInPopupMenu(true);
            actions.add(profile);
        }
        return actions;
    }

    private SimpleListener createWorkspaceListener() {
        return () -> {
            // With no workspace there is nothing to administer, so no user lookup is made.
            if(workspace==null) {
                return;
            }
            // Adds or removes the administration service depending on the current user's rights
            final UserAccount user;
            try {
                user = connection.getCurrentUser();
            } catch (BackendServerDownException ex) {
                Dialogs.showMessageDialog("<html><b>Failed to get user details</b><br><br>" +
                        ex.getMessage() +"</html>", "Failed to get user details");
                return;
            } catch (ClientException ex) {
                Dialogs.showMessageDialog("<html><b>Failed to get user details</b><br><br>" +
                        "Please contact support if this issue persists</html>", "Failed to get user details");
                return;
            }

            GeneiousService previousAdmin = null;
            // Finds any existing administration child so the checks below neither add a second one
            // nor remove one that does not exist.
            for (GeneiousService child : getChildServices()) {
                if (child instanceof CloudAdministrationService) {
                    previousAdmin = child;
                    break;
                }
            }
            // An admin with no existing administration service gets one added; a non-admin with an
            // existing one has it removed; all other cases leave the children unchanged.
            if (user.admin) {
                if (previousAdmin == null) {
                    getGeneiousServiceListener().childServiceAdded(new CloudAdministrationService(workspace));
                }
            } else if (previousAdmin != null){
                getGeneiousServiceListener().childServiceRemoved(previousAdmin);
            }
        };
    }

    NucleusCloudConnection getConnection() {
        return connection;
    }

    /**
     * Empty whenever no user is logged in or setupWorkspace has not yet succeeded.
     */
    Optional<CloudWorkspace> getLoadedWorkspace() { return Optional.ofNullable(workspace);}
}
