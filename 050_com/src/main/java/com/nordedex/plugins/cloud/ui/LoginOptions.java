/*
 * Builds the cloud login panel and drives sign-in from it: an email and password form, a button
 * that signs in with a stored session token, an alert strip and a loading overlay. All view state
 * lives in one State object, and every change goes through updateState, which fires refreshView so
 * the widgets are redrawn from that state in one place. A login builds a LoginRequest for the
 * chosen server plus a LoginFlow and runs it on a SwingWorker guarded by a process-wide semaphore.
 * The result comes back through a callback that writes the alert text into State. A connection
 * listener mirrors the connection's login state into the loading indicator and closes the dialog
 * opened by showLoginDialog once the connection reports LOGGED_IN.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.privateApi.components.GSeparatedPanel;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GScrollPane;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudFeatures;
import com.nordedex.plugins.cloud.CloudPlugin;
import com.nordedex.plugins.cloud.HyperlinkOpener;
import com.nordedex.plugins.cloud.client.ConnectionListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.login.EmailPasswordFlow;
import com.nordedex.plugins.cloud.login.FlowResolver;
import com.nordedex.plugins.cloud.login.LoginFlow;
import com.nordedex.plugins.cloud.login.LoginFlows;
import com.nordedex.plugins.cloud.login.MaintenanceChecker;
import com.nordedex.plugins.cloud.login.ServerOption;
import com.nordedex.plugins.cloud.login.SessionTokenFlow;
import com.nordedex.plugins.cloud.primitives.LoginResult;
import com.nordedex.plugins.cloud.ui.components.GHeaderLabel;
import com.nordedex.plugins.cloud.ui.forms.CheckBoxField;
import com.nordedex.plugins.cloud.ui.forms.ComboBoxField;
import com.nordedex.plugins.cloud.ui.forms.FormPanel;
import com.nordedex.plugins.cloud.ui.forms.TextField;

import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Holds the widgets and State for one login panel; createLoginPanel attaches the widgets to this
 * instance's mainPanel, so use one instance per panel.
 */
public final  class LoginOptions {

    // only allow one login request at a time!
    private static final Semaphore loginSemaphore = new Semaphore(1);

    private final TextField emailField;
    private final TextField passwordField;
    private final ComboBoxField<LoginComponents.ServerChoice> serverSelector;
    private final CheckBoxField keepLoggedInBox;
    private final JPanel loginFormPanel;
    private final JPanel loggedInPanel;
    private final JButton loggedInButton;
    private final JButton loginButton;
    private final AlertPanel alertPanel;
    private GTextPane infoPane;
    private GSeparatedPanel mainPanel;
    private final GPanel loadingPanel;
    private final FormPanel formPanel;
    private final NucleusCloudConnection connection;
    /**
     * Mutable view model read by refreshView and getInfoMessage and changed only through
     * updateState, so every change is followed by a refresh.
     */
    private static class State {
        enum LicenseType {
            PERSONAL,
            FLOATING,
            GROUP,
            RESTRICTED,
            OTHER
        }
        /**
         * Set by licenseListener from the current license; getInfoMessage picks the plan text from
         * it.
         */
        private LicenseType licenseType = LicenseType.OTHER;
        private boolean commercialUser = false;

        /**
         * True while the connection is logging in or out; it disables the login button, shows the
         * loading overlay and keeps focus out of the form.
         */
        private boolean loggingIn = false;
        /**
         * Null hides the alert panel; otherwise the text is HTML-escaped and shown with
         * alertLevel.
         */
        private String alertMessage = null;
        private AlertPanel.AlertLevel alertLevel = null;

        public String accountName = null;
        public boolean showLoggedIn = false;
        /**
         * Mirrors the debug-build flag; when false the server combo is hidden and
         * getSelectedServer falls back to the manifest's server.
         */
        private boolean serverVisible = false;
    }
    private final State state = new State();

    private final SimpleListenerManager listenerManager = new SimpleListenerManager();

    private final SimpleListener licenseListener;
    private final SimpleListener loginListener;
    private final ConnectionListener connectionListener;

    /**
     * Set after the modal dialog is shown so that a successful login can dispose it; stays null
     * when the panel is used outside showLoginDialog.
     */
    private Dialog dialog;

    public LoginOptions(final NucleusCloudConnection connection) {
        this.connection = connection;

        // The manifest supplies the server choices and the one to preselect.
        LoginComponents.ServerSetup config = LoginComponents.buildServerSetup(connection.getLoginManifest());
        serverSelector = ComboBoxField.createComboBox("Server", config.options);
        serverSelector.setSelectedItem(config.selected);

        emailField = TextField.createTextField("Email", true);
        passwordField = TextField.createPasswordField("Password", true);

        mainPanel = new GSeparatedPanel(GSeparatedPanel.Style.INVISIBLE);

        // Fill in credentials and server from the environment:
        if(CloudFeatures.isDebugBuild()) {
            emailField.setValue(System.getenv("CLOUD_USERNAME"));
            passwordField.setValue(System.getenv("CLOUD_PASSWORD"));
            String chosenServer = System.getenv("CLOUD_SERVER");
            String maintenancePage = System.getenv("CLOUD_MAINTENANCE_PAGE");
            if(chosenServer != null) {
                LoginComponents.ServerChoice item = new LoginComponents.ServerChoice(new ServerOption(
                        chosenServer, "Environment", "URL from CLOUD_SERVER environment variable", LoginFlows.DEFAULT_LOGIN, maintenancePage));
                serverSelector.addItem(item);
                serverSelector.setSelectedItem(item);
            }

        }

        loadingPanel = LoginComponents.createLoadingPanel();

        alertPanel = new AlertPanel(AlertPanel.TextAlign.LEFT);
        String keepLoggedInMessage;
        // The checkbox label depends on whether the code runs from a distribution.
        if (PrivateApiUtilities.isRunningFromADistribution()) {
            keepLoggedInMessage = "Keep me logged in";
        }
        else {
            keepLoggedInMessage = "☁ Keep me on the cloud ☁";
        }
        keepLoggedInBox = CheckBoxField.createCheckBox(keepLoggedInMessage);

        loggedInButton = new GButton();
        loginButton = createLoginButton();

        // Order matters here: the form needs loginButton and the fields above, and
        // createFormSection wraps formPanel with alertPanel and loadingPanel, so all of these must
        // already exist.
        formPanel = createForm();
        formPanel.setDefaultButton(loginButton);
        loginFormPanel = createFormSection();
        loggedInPanel = createLoggedInPanel();


        infoPane = GTextPane.createHtmlPane(getInfoMessage());

        connectionListener = new ConnectionListener() {
            @Override
            public void onLoginStateChanged(ConnectionLoginState state) {
                // LOGGED_IN disposes the dialog and then shares LOGGED_OUT's branch, so both end
                // with loggingIn false; the two transitional states set it true.
                switch (state) {
                    case LOGGED_IN:
                        if (dialog != null) {
                            // Automatically close the login option dialog if it is opened
                            dialog.dispose();
                        } // intentionally fall through
                    case LOGGED_OUT:
                        updateState(s -> s.loggingIn = false);
                        break;
                    case LOGGING_OUT: // intentionally fall through
                    case LOGGING_IN:
                        updateState(s -> s.loggingIn = true);
                        break;
                }
            }
        };
        connection.addConnectionListener(connectionListener);

        // The checks run in order, so a license that is not pro is RESTRICTED even if it is also
        // personal, group or floating. Any license change also resets showLoggedIn, returning the
        // panel to the form.
        licenseListener = () -> updateState(s -> {
            s.commercialUser = License.isCommercialUser();
            if(!License.isProVersion()) {
                s.licenseType = State.LicenseType.RESTRICTED;
            } else if(CloudPlugin.isPersonalLicense()) {
                s.licenseType = State.LicenseType.PERSONAL;
            } else if(CloudPlugin.isGroupLicense()) {
                s.licenseType = State.LicenseType.GROUP;
            } else if(CloudPlugin.isFloatingLicense()) {
                s.licenseType = State.LicenseType.FLOATING;
            } else {
                s.licenseType = State.LicenseType.OTHER;
            }
            s.showLoggedIn = false;
        });
        // The listener is kept in a field, which keeps it reachable for as long as this object is,
        // and it is run once right away to seed State.
        License.addWeakLicenseTypeChangeListener(licenseListener);
        // refreshView is not registered yet, so these early updateState calls change State without
        // touching the widgets; the fire at the end of the constructor draws the first view.
        licenseListener.objectChanged();
        
        // Tracks the debug-build flag so the server combo shows or hides when feature flags
        // change; it is also run once to seed State before registration.
        loginListener = () -> updateState(s -> s.serverVisible = CloudFeatures.isDebugBuild());
        loginListener.objectChanged();
        CloudFeatures.addListener(loginListener);

        listenerManager.add(this::refreshView);
        listenerManager.fire();
    }


    private void refreshView() {
        // Invoked on every change to state, to keep all UI components consistent with it.

        final boolean showLoggedIn = state.showLoggedIn;
        // Exactly one of the form and the logged-in panel is visible at a time.
        loginFormPanel.setVisible(!showLoggedIn);
        loggedInPanel.setVisible(showLoggedIn);

        // The account name is escaped because the button text is HTML, so a name such as a<b shows
        // literally instead of opening a tag.
        if(state.accountName != null) {
            loggedInButton.setText("<html>Log in as <b>" + StringUtilities.escapeHtmlCharacters(state.accountName) + "</b></html>");
        }

        if(state.alertMessage != null) {
            String message = StringUtilities.escapeHtmlCharacters(state.alertMessage);
            alertPanel.showAlert("<html>" + message + "</html>", null, state.alertLevel);
        }
        // Visibility follows the message alone, so setting alertMessage to null hides the last
        // alert without resetting its text.
        alertPanel.setVisible(state.alertMessage != null);

        // These three follow loggingIn together: while it is true the button cannot be pressed
        // again and the overlay covers the form.
        loginButton.setEnabled(!state.loggingIn);
        loadingPanel.setVisible(state.loggingIn);
        formPanel.setFocusable(!state.loggingIn);

        serverSelector.getComponent().setVisible(state.serverVisible);

        final String info = getInfoMessage();
        // Only a changed message is written, and the panel is revalidated because the new text may
        // need a different height.
        if(!infoPane.getText().equals(info)) {
            infoPane.setText(info);
            mainPanel.revalidate();
        }
    }

    /**
     * The single way to change State: it applies the modifier and then fires refreshView on
     * whatever thread called it.
     */
    private void updateState(Consumer<State> modifier) {
        modifier.accept(state);
        listenerManager.fire();
    }

    private JButton createLoginButton() {
        JButton loginButton = new JButton("Login");
        // Each click first clears any old alert, then starts a login whose callback writes the
        // outcome; a success passes null, which keeps the alert hidden.
        loginButton.addActionListener(e -> {
            updateState(s -> s.alertMessage = null);
            loginWithCredentials((message, level) -> updateState(s -> {
                s.alertMessage = message;
                s.alertLevel = level;
            }));
        });
        return loginButton;
    }

    private JComponent createForgotPasswordLink() {
        HyperlinkButton forgotButton = new HyperlinkButton("Forgot Password", e -> {
            // The reset link depends on the selection: a server choice uses its own flow's URL, a
            // bare flow equal to the manifest default goes to the production reset page, and
            // anything else gets the default login URL.
            final LoginComponents.ServerChoice selectedServer = getSelectedServer();
            final String url;
            if (selectedServer.hasServer()){
                url = selectedServer.getServer().flow.url;
            } else if(selectedServer.hasFlow() && selectedServer.getFlow() == connection.getLoginManifest().getDefaultFlow()) {
                url = LoginFlows.PRODUCTION_RESET.url;
            } else {
                url = LoginFlows.DEFAULT_LOGIN.url;
            }
            HyperlinkOpener.open(url);
        }, false, true);
        forgotButton.setHorizontalAlignment(SwingConstants.RIGHT);
        return forgotButton;
    }

    public static void showLoginDialog(final NucleusCloudConnection connection) {
        LoginOptions options = new LoginOptions(connection);
        // Cancel is the only dialog button; login happens through the panel's own button, and the
        // dialog is disposed once the connection reports LOGGED_IN.
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {"Cancel"}, "Login");
        dialogOptions.setMaxWidth(400);
        dialogOptions.setMaxHeight(800);
        JPanel loginPanel = options.createLoginPanel();
        // The single column grows, with a minimum of 0 and a preferred size of 360 pixels.
        GPanel wrapperPanel = new GPanel(new MigLayout(new LC(), new AC().grow().size("0:360")));
        wrapperPanel.add(loginPanel);
        GScrollPane scrollPane = new GScrollPane(wrapperPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        scrollPane.setMaximumSize(new Dimension(380, 600));

        // Queued on the event thread so that it runs once showDialog has begun showing the modal
        // dialog; the lookup then stores that dialog for the LOGGED_IN handler.
        SwingUtilities.invokeLater(() -> options.dialog = Dialogs.getCurrentModalDialog());
        Dialogs.showDialog(dialogOptions, scrollPane);
    }

    public JPanel createLoginPanel() {
        // Each call adds a header and another column to the shared mainPanel, so it should be
        // called once per instance.
        mainPanel.add(createHeaderPanel());
        mainPanel.skipNextSeparator();
        // hideMode 3 gives hidden children no space, so switching between the form and the
        // logged-in panel leaves no gap.
        GPanel rightPanel = new GPanel(new MigLayout(LayoutFactory.create().wrapAfter(1).hideMode(3), new AC().grow()));
        mainPanel.add(rightPanel);

        rightPanel.add(loggedInPanel, new CC().growX());
        rightPanel.add(loginFormPanel, new CC().growX());
        return mainPanel;
    }

    private JComponent createHeaderPanel() {
        JPanel headerPanel = new JPanel(new MigLayout(LayoutFactory.create().wrapAfter(1).gridGapY("16").alignX("center")));

        GHeaderLabel logo = new GHeaderLabel(CloudPlugin.getCloudName());
        headerPanel.add(logo, new CC().alignX("center"));

        // Set again here because State may have changed since infoPane was built.
        infoPane.setText(getInfoMessage());
        headerPanel.add(infoPane);
        return headerPanel;
    }

    private String getInfoMessage() {
        // Without an activation token the text advertises a plan: FLOATING and GROUP get the team
        // text, while PERSONAL, RESTRICTED and OTHER fall to the default personal text. With a
        // token the user is asked to use their account credentials.
        if(PrivateApiUtilities.getIsulActivationToken() == null) {
            switch (state.licenseType) {
                case FLOATING:
                case GROUP:
                    return "Share your data with colleagues easily in the cloud. 50GB of storage is included/user with our Teams Plan. <a href=\"https://www.vendor.example/download/cloud-database/\">Find out more</a>.";
                default:
                    return "Secure access to your data from any computer. 10GB of storage is included with our Personal Plan. <a href=\"https://www.vendor.example/download/cloud-database/\">Find out more</a>.";
            }
        } else {
            return "Please log in using your <a href=\"https://manage.vendor.example/account\">My Account</a> credentials below.";
        }
    }

    private JPanel createLoggedInPanel() {
        GSeparatedPanel panel = new GSeparatedPanel(GSeparatedPanel.Style.INVISIBLE);
        loggedInButton.setIcon(StandardIcons.geneious.getIcons().getIcon16());
        // Hides the logged-in view, clears the alert and tries the stored session token, reporting
        // the outcome through the same alert callback as the form.
        loggedInButton.addActionListener(e -> {
            updateState(s -> {
                s.showLoggedIn = false;
                s.alertMessage = null;
            });
            loginWithSession((message, level) -> updateState(s -> {
                s.alertMessage = message;
                s.alertLevel = level;
            }));
        });
        panel.add(loggedInButton);

        // Only switches back to the form; it does not touch the connection.
        HyperlinkButton logoutLink = new HyperlinkButton("Log in with a different account", e -> updateState(s -> s.showLoggedIn = false),
                false, true);
        panel.add(logoutLink);
        return panel;
    }

    private JPanel createFormSection() {
        GPanel flowPanel = new GPanel(new MigLayout(LayoutFactory.create().wrapAfter(1).hideMode(3)));
        // Minimum 100, preferred and maximum 999 pixels, so the form stretches to the available
        // width.
        flowPanel.add(wrapForm(formPanel), new CC().width("100:999:999"));
        return flowPanel;
    }


    private JPanel wrapForm(FormPanel form){
        GSeparatedPanel formWrapper = new GSeparatedPanel(GSeparatedPanel.Style.VISIBLE);

        // Alert above form in one column with no insets or gaps; hideMode 3 removes the alert's
        // space while it is hidden.
        GPanel inner = new GPanel(new MigLayout(new LC().insets("0").flowY().hideMode(3), new AC().grow().gap("0")));
        inner.add(alertPanel, new CC().growX());
        inner.add(form, new CC().growX());

        formWrapper.add(inner);

        GPanel loadingOverlay = new GPanel() {
            // The loading panel and the form overlap, so optimized drawing is turned off.
            @Override
            public boolean isOptimizedDrawingEnabled() {
                return false;
            }
        };
        loadingOverlay.setLayout(new OverlayLayout(loadingOverlay));
        // The loading panel is added first, which puts it in front of the form in Swing's paint
        // order, so it covers the form while visible.
        loadingOverlay.add(loadingPanel);
        loadingOverlay.add(formWrapper);

        // Together with formPanel.setFocusable in refreshView, this keeps keyboard focus out of
        // the form during a login.
        loadingOverlay.setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy(){
            @Override
            protected boolean accept(Component component) {
                return !state.loggingIn; // no component takes focus while logging in
            }
        });
        return loadingOverlay;
    }

    private FormPanel createForm() {
        FormPanel form = new FormPanel();
        // Fields are added in display order, top to bottom, with the login button last.
        form.add(serverSelector);
        form.add(emailField);
        form.add(passwordField);
        form.beginRow(); // So we keep the link on the same row as the checkbox
        form.add(keepLoggedInBox);
        form.add(createForgotPasswordLink());
        form.endRow();

        form.add(loginButton);
        return form;
    }

    /**
     * A full server option is resolved into a flow by FlowResolver; a choice with only a flow uses
     * it directly; the last branch falls back to the manifest default flow and logs it.
     */
    private LoginRequest createLoginRequest() {
        LoginComponents.ServerChoice selectedServer = getSelectedServer();
        if (selectedServer.hasServer()) {
            return new LoginRequest(connection, FlowResolver.resolve(selectedServer.getServer()));
        } else if (selectedServer.hasFlow()) {
            return new LoginRequest(connection, selectedServer.getFlow());
        } else {
            // This is a bug - should never happen
            assert false : "Selected server has neither server nor flow associated";
            Logs.severe("Selected server has neither severe nor flow associated. Falling back to production flow.");
            return new LoginRequest(connection, connection.getLoginManifest().getDefaultFlow());
        }
    }

    /**
     * Runs request.login off the event thread and reports through callback from done(), which
     * SwingWorker runs on the event thread; the message is null on success, otherwise text plus a
     * level.
     */
    private void performLogin(LoginRequest request, LoginFlow flow, boolean keepLoggedIn, BiConsumer<String, AlertPanel.AlertLevel> callback) {
        new SwingWorker<LoginResult, Void>() {

            protected LoginResult doLogin() throws ClientException {
                // A non-blocking try: if another login holds the permit, this worker returns null
                // at once, and done treats null as nothing to report.
                if(!loginSemaphore.tryAcquire()) {
                    return null;
                }
                try {
                    return request.login(flow, keepLoggedIn);
                } finally {
                    // Reached only when the permit was taken, on success and on failure alike; the
                    // password is cleared on the event thread, and the worker waits for that
                    // before finishing.
                    loginSemaphore.release();

                    ThreadUtilities.invokeNowOrWait(() -> passwordField.setValue(""));
                }
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a background failure wrapped in ExecutionException, which
                    // handleLoginError unpacks.
                    LoginResult loginResult = get();
                    if(loginResult == null) {
                        return;
                    }
                    // Success reports a null message and level, which refreshView reads as no
                    // alert.
                    if (loginResult.success) {
                        callback.accept(null, null);
                    } else {
                        Logs.warning("Failed to login: " + loginResult.message);
                        callback.accept(loginResult.message, AlertPanel.AlertLevel.ERROR);
                    }
                } catch (CancellationException | InterruptedException e) {
                    callback.accept("Cancelled", AlertPanel.AlertLevel.INFO);
                } catch (ExecutionException e) {
                    handleLoginError(callback, e);
                }
            }

            @Override
            protected LoginResult doInBackground() throws Exception {
                return doLogin();
            }

        }.execute();
    }

    private void loginWithCredentials(BiConsumer<String, AlertPanel.AlertLevel> loginCallback) {
        // Invalid input returns without calling the callback, so the alert stays cleared.
        if (!formPanel.validateForm()) {
            return;
        }

        // The email is trimmed, but the password is passed exactly as typed.
        String username = emailField.getValue().trim();
        String password = passwordField.getValue();

        performLogin(createLoginRequest(), new EmailPasswordFlow(username, password), keepLoggedInBox.getValue(), loginCallback);
    }

    private void loginWithSession(BiConsumer<String, AlertPanel.AlertLevel> loginCallback) {
        String sessionToken = PrivateApiUtilities.getIsulSessionToken();
        String activationToken = PrivateApiUtilities.getIsulActivationToken();
        // A null or blank session token stops here with a warning; the activation token is passed
        // as is and may be null, and session logins never ask to stay logged in.
        if (sessionToken == null || sessionToken.isBlank()) {
            loginCallback.accept("Please activate a Geneious license using email/password first!", AlertPanel.AlertLevel.WARNING);
            return;
        }
        performLogin(createLoginRequest(), new SessionTokenFlow(sessionToken, activationToken), false, loginCallback);
    }

    private LoginComponents.ServerChoice getSelectedServer() {
        // Servers are hidden by default. But if they're visible then we'll allow looking at the combo.
        if(serverSelector.getComponent().isVisible()) {
            return serverSelector.getSelectedItem();
        } else {
            return new LoginComponents.ServerChoice(connection.getLoginManifest().getServer());
        }
    }

    private void handleLoginError(BiConsumer<String, AlertPanel.AlertLevel> callback, ExecutionException e) {
        // Walks from the ExecutionException down its cause chain; the first link that matches a
        // branch decides the message, and at each link the branches are tried in the written
        // order.
        Throwable exception = e;
        do {
            if (exception instanceof UnsupportedClientException) {
                callback.accept("<html><b>Your version of the " + CloudPlugin.getCloudName() + " Plugin is no longer supported</b><br>Please use \"Check for Updates\" in the \"Help\" menu to access your database.</html>", AlertPanel.AlertLevel.WARNING);
                Logs.warning("Cloud: Client login failed -- version is out-of-date:<br>" + exception.getMessage());
                return;
            } else if (exception instanceof BackendServerDownException) {
                // For a server that is down, asks the maintenance checker about the selected
                // server's URL; a scheduled maintenance shows its message, anything else shows
                // Network error.
                MaintenanceChecker checker = new MaintenanceChecker(serverSelector.getSelectedItem().getServer().getUrl());
                MaintenanceChecker.MaintenanceStatus status = checker.check();
                final String message;
                if (status.isMaintenance()) {
                    message = status.getMessage();
                    Logs.info("Nucleus down for scheduled maintenance :<br>" + exception.getMessage());
                } else {
                    message = "Network error";
                    Logs.warning("Unexpected error at login:<br>" + exception.getMessage());
                }
                callback.accept( message, AlertPanel.AlertLevel.WARNING);
                return;
            } else if (exception instanceof ClientException) {
                callback.accept("Network error", AlertPanel.AlertLevel.WARNING);
                Logs.warning("Unexpected error at login: %s", StringUtilities.formatStackTrace(e));
                return;
            } else if(exception instanceof CancellationException) {
                callback.accept("Cancelled", AlertPanel.AlertLevel.INFO);
                Logs.fine("Cloud: Cancelled login swing worker");
                return;
            }
            // For example, an ExecutionException whose cause is a ClientException matches nothing
            // on the first pass and hits the ClientException branch on the second.
            exception = exception.getCause();
        } while (exception != null);

        // Unexpected
        callback.accept("Unexpected Error", AlertPanel.AlertLevel.ERROR);
        // When no link matches, the user has already been shown Unexpected Error and the original
        // exception is rethrown unchecked, so it propagates out of done().
        throw new RuntimeException(e);

    }

    /**
     * A standalone warning dialog with a single OK button; it uses no instance state.
     */
    public static void showUnsupportedMessage() {
        Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"OK"}, "Your Geneious Cloud Database is no longer supported", null, Dialogs.DialogIcon.WARNING),
                "<b>The version of Geneious Cloud Database that you " +
                        "are using is no longer supported.</b><br/><br/>Please use " + "" +
                        "\"Check for Updates\" in the \"Help\" menu to access your database.");
    }
}
